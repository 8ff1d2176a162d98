import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * One test a job of the game, driven as a user does, against the stand-in server. The lobby lists
 * places 1 and 3 of stubs/places; place 3 spawns at 60,200 with blocks at y 140..160 above and at
 * x 140..160 to the right.
 */
public class GameJobsTest extends Phone {

    @Test
    public void guestLoginLeadsToLobby() throws Exception {
        startWithStub();
        waitFor("the login screen", () -> screen() != null);
        ((LoginForm) screen()).paint(midpGraphics());
        waitFor("the lobby", () -> screen() instanceof LobbyForm);
        assertEquals(server.sessions.get(midlet.getSessionKey()), midlet.getUsername());
    }

    @Test
    public void lobbyListsOnlySandboxPlacesInOrder() throws Exception {
        startWithStub();
        LobbyForm lobby = lobby();
        assertEquals(Arrays.asList("Песочница", "Крепость"), get(lobby, "placeNames"));
        // midpGraphics throws on a VCENTER text anchor, so this paint fails if any lobby text uses
        // one.
        lobby.paint(midpGraphics());
    }

    @Test
    public void lobbyChoiceByKeysAndByTap() throws Exception {
        startWithStub();
        // enterSecondPlace moves down with 8 and selects with 5, so exactly one map request for
        // place 3 has been made at this point.
        GameCanvas game = enterSecondPlace();
        assertEquals(1, received("place_map place=3"));
        game.commandAction((Command) get(game, "backCmd"), game);
        LobbyForm lobby = lobby();
        // Row heights stay 0 until the lobby has been drawn, and a tap before that could miss
        // every row.
        waitFor("drawn rows", () -> ((int[]) get(lobby, "itemH"))[1] > 0);
        // A tap 2 pixels below the second row's top must pick that row, which shows up as a second
        // place_map request for place 3.
        lobby.pointerPressed(40, ((int[]) get(lobby, "itemY"))[1] + 2);
        waitFor("the second row's map", () -> received("place_map place=3") == 2);
    }

    @Test
    public void musicFollowsTheScreens() throws Exception {
        startWithStub();
        LobbyForm lobby = lobby();
        assertEquals(Player.STARTED, ((Player) get(lobby, "musicPlayer")).getState());
        GameCanvas game = enterSecondPlace();
        // Entering a place must release the lobby's player, not merely pause it, while the game
        // starts a player of its own.
        assertNull(get(lobby, "musicPlayer"));
        assertEquals(Player.STARTED, ((Player) get(game, "musicPlayer")).getState());
    }

    @Test
    public void mapLoadStartsAtSpawn() throws Exception {
        startWithStub();
        enterSecondPlace();
        settle();
        synchronized (server) {
            String first = server.received.stream().filter(r -> r.startsWith("join ")).findFirst().get();
            // The surrounding ampersands pin the exact numbers, so a first join at x=600 or y=2000
            // would not match.
            assertTrue(first, first.contains("&x=60&y=200&"));
        }
    }

    @Test
    public void walkingStopsAtBlocksAndPlayers() throws Exception {
        startWithStub();
        GameCanvas game = enterSecondPlace();
        waitFor("the spawn", () -> position("3").equals("60,200"));
        game.keyPressed(Canvas.KEY_NUM6);
        waitFor("steps right", () -> !position("3").equals("60,200"));
        // The walk must end at 120, short of the block that begins at x 140.
        waitFor("the block", () -> position("3").equals("120,200"));
        settle();
        // Three more joins after the stop prove that holding the key does not push the player into
        // the block.
        assertEquals("120,200", position("3"));
        game.keyReleased(Canvas.KEY_NUM6);

        game.pointerPressed(48, 140); // the pad's up cell
        // Any y from 100 to 199 passes, since this checks only that the player rose from 200 and
        // not how far.
        waitFor("a step up", () -> position("3").startsWith("120,1"));
        game.pointerReleased(48, 140);
        settle();
        String[] bob = guest();
        int y = Integer.parseInt(position("3").split(",")[1]);
        game.keyPressed(Canvas.KEY_NUM4);
        waitFor("Bob in the way", () -> {
            join(bob, "3", 60, y);
            // Bob stands at x 60, so walking left must stop at 80, 20 pixels to his right.
            return position("3").equals("80," + y);
        });
        settle();
        // Bob joins again before the check so that he is still listed after settle's wait.
        join(bob, "3", 60, y);
        assertEquals("80," + y, position("3"));
    }

    @Test
    public void otherPlayersComeAndGo() throws Exception {
        startWithStub();
        GameCanvas game = enterSecondPlace();
        String[] bob = guest();
        join(bob, "3", 200, 40);
        waitFor("Bob", () -> ((Hashtable) get(game, "otherPlayers")).containsKey(bob[2]));
        PlayerData seen = (PlayerData) ((Hashtable) get(game, "otherPlayers")).get(bob[2]);
        // The game stores the position from the join reply as Bob's target, not as his drawn
        // place.
        assertEquals(200, seen.targetX);
        assertEquals(40, seen.targetY);
        waitFor("Bob gone", () -> !((Hashtable) get(game, "otherPlayers")).containsKey(bob[2]));
    }

    @Test
    public void chatShowsOnlyNewMessagesOfOthers() throws Exception {
        startWithStub();
        String[] bob = guest();
        // This message exists before the game enters place 3, so the first chat fetch must skip
        // it.
        say(bob[1], "3", "старое");
        GameCanvas game = enterSecondPlace();
        waitFor("the first chat fetch", () -> Boolean.TRUE.equals(get(game, "initialChatFetched")));
        Hashtable messages = (Hashtable) get(game, "playerMessages");
        assertTrue(messages.isEmpty());
        // Bob joins first so that he is in place 3's join reply when the new message arrives.
        join(bob, "3", 100, 200);
        say(bob[1], "3", "привет");
        waitFor("Bob's message", () -> messages.containsKey(bob[2]));
        assertEquals("привет", ((MessageData) messages.get(bob[2])).text);
    }

    @Test
    public void chatKeyboardSendsTypedText() throws Exception {
        startWithStub();
        GameCanvas game = enterSecondPlace();
        game.pointerPressed(140, 158); // Чат
        assertTrue((Boolean) get(game, "chatMode"));
        game.paint(midpGraphics());
        game.pointerPressed(19, 110); // й
        game.pointerPressed(32, 110); // ц
        game.pointerPressed(160, 200); // ОК
        assertFalse((Boolean) get(game, "chatMode"));
        waitFor("the message", () -> server.chat.size() == 1);
        assertEquals(Arrays.asList("1", "3", midlet.getUsername(), "йц"), Arrays.asList(server.chat.get(0)));

        game.pointerPressed(140, 158);
        // Pressing ОК with empty text must close chat without sending, and settle gives a stray
        // send time to show up.
        game.pointerPressed(160, 200);
        assertFalse((Boolean) get(game, "chatMode"));
        settle();
        assertEquals(1, server.chat.size());
    }

    @Test
    public void menuAndLeaving() throws Exception {
        startWithStub();
        GameCanvas game = enterSecondPlace();
        game.pointerPressed(140, 184); // Меню
        assertTrue((Boolean) get(game, "menuVisible"));
        game.paint(midpGraphics());
        // A tap at 10,10 lies outside the menu and must close it.
        game.pointerPressed(10, 10);
        assertFalse((Boolean) get(game, "menuVisible"));

        Command back = (Command) get(game, "backCmd");
        game.pointerPressed(140, 158);
        // The first back only leaves chat mode and keeps the game screen; the second back returns
        // to the lobby.
        game.commandAction(back, game);
        assertFalse((Boolean) get(game, "chatMode"));
        assertSame(game, screen());
        game.commandAction(back, game);
        lobby();

        game = enterSecondPlace();
        game.pointerPressed(140, 210); // Выход
        lobby();
    }

    @Test
    public void storedSettingsReachTheGame() throws Exception {
        // The file record store outlives this MIDlet, so the second start below reads what is
        // stored here.
        startWithStub("file");
        lobby();
        // keys up, down, left, right (KEY_NUM3), place, break, sound, chat, fps, skin 7
        store("50|56|52|51|53|48|1|0|1|7");
        server.stop();
        try {
            startWithStub("file");
            LobbyForm lobby = lobby();
            Image shot = Image.createImage(lobby.getWidth(), lobby.getHeight());
            lobby.paint(shot.getGraphics());
            int[] rgb = new int[shot.getWidth() * shot.getHeight()];
            shot.getRGB(rgb, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
            // Some pixel of the lobby must have skin 7's color, which shows the stored skin
            // reached the drawing code.
            assertTrue(Arrays.stream(rgb).anyMatch(p -> (p & 0xFFFFFF) == GameCanvas.colorForSkinStatic(7)));

            GameCanvas game = enterSecondPlace();
            waitFor("the spawn", () -> position("3").equals("60,200"));
            // The stored record makes KEY_NUM3 the right key, so it must walk to the block just as
            // KEY_NUM6 does by default.
            game.keyPressed(Canvas.KEY_NUM3);
            waitFor("steps right", () -> position("3").equals("120,200"));
        } finally {
            // Settings is static and outlives this test, so it is reset even when an assertion
            // fails.
            Settings.resetToDefaults();
        }
    }
}
