import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** One test a job of the game, driven as a user does, against the stand-in server. */
public class GameJobsTest extends Phone {

    @Test
    public void guestLoginLeadsToLobby() throws Exception {
        startWithStub();
        waitFor("the lobby", () -> screen() instanceof LobbyForm);
        assertTrue(server.sessions.containsKey(midlet.getSessionKey()));
        assertEquals(server.sessions.get(midlet.getSessionKey()), midlet.getUsername());
    }
}
