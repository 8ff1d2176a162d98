import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules and error paths that the game's jobs rest on. */
public class RulesTest extends Phone {

    private static final String LOGGED_IN = "SUCCESS|k1|Гость|7";

    @Test
    public void loginRetriesThenBeginZeroSwitchesServer() throws Exception {
        // Requests to port 1 fail, so the login screen counts its retries out of 4.
        start("http://127.0.0.1:1/");
        waitFor("the login screen", () -> screen() instanceof LoginForm);
        LoginForm login = (LoginForm) screen();
        waitFor("retry 1", () -> "Ошибка, повтор 1/4".equals(get(login, "statusMsg")));
        waitFor("retry 2", () -> "Ошибка, повтор 2/4".equals(get(login, "statusMsg")));

        // Set before startScripted so that the very first auth request gets "begin 0".
        replies.put("auth", "begin 0");
        startScripted();
        waitFor("the backup server", () -> MyMidlet.getBackupServer().equals(midlet.getServerUrl()));
        // The switch must happen after one auth request, with no retries.
        assertEquals(1, asked.size());
    }

    @Test
    public void serverUrlIgnoresBlankAndEndsInSlash() throws Exception {
        startScripted();
        String url = midlet.getServerUrl();
        // Blank and null values must both leave the URL unchanged.
        midlet.setServerUrl("   ");
        midlet.setServerUrl(null);
        assertEquals(url, midlet.getServerUrl());
        midlet.setServerUrl(" http://127.0.0.1:9/game ");
        // Spaces are trimmed and a missing final slash is added.
        assertEquals("http://127.0.0.1:9/game/", midlet.getServerUrl());
    }

    @Test
    public void lobbyShowsServerErrorRetriesAndShowsEmptyList() throws Exception {
        replies.put("auth", LOGGED_IN);
        replies.put("places", "ERROR|Сервер занят");
        startScripted();
        // The lobby shows the text after "ERROR|" as its status.
        waitFor("the error", () -> screen() instanceof LobbyForm
                && "Сервер занят".equals(get(screen(), "statusMsg")));
        // Changed while the lobby is still retrying, so its next attempt gets an empty list.
        replies.put("places", "OK|");
        LobbyForm lobby = (LobbyForm) screen();
        waitFor("the empty list after a retry", () -> "Плейсов пока нет".equals(get(lobby, "statusMsg")));
        lobby.paint(midpGraphics());
    }

    @Test
    public void threeFailedLobbyLoadsSwitchServer() throws Exception {
        replies.put("auth", LOGGED_IN);
        replies.put("places", "ERROR|Сервер занят");
        startScripted();
        waitFor("the backup server", () -> MyMidlet.getBackupServer().equals(midlet.getServerUrl()));
        // Exactly three failed places requests lead to the switch, not two and not four.
        assertEquals(3, asked.stream().filter("places"::equals).count());
    }

    @Test
    public void mapTextSkipsBadLines() throws Exception {
        replies.put("auth", LOGGED_IN);
        // Only the BLOCK line with four numbers survives. The commented line, the blank line, the
        // two-number line, the line with a letter, JUNK and SPAWN=x are all skipped, while the
        // lowercase spawn line still sets the spawn to 5,6.
        replies.put("place_map", "MODE=sandbox\n# BLOCK=0,0,5,5\n\nBLOCK=1,2\nBLOCK=a,2,3,4\nJUNK\n"
                + "BLOCK=10,20,30,40\nSPAWN=x\nspawn=5,6\n");
        startScripted();
        // Built directly, without the lobby, so only this test's scripted map reaches it.
        GameCanvas game = new GameCanvas(midlet, "9");
        waitFor("the map", () -> Boolean.TRUE.equals(get(game, "mapLoaded")));
        assertArrayEquals(new int[][] {{10, 20, 30, 40}}, (int[][]) get(game, "blocks"));
        assertEquals(5, get(game, "playerX"));
        assertEquals(6, get(game, "playerY"));
    }

    @Test
    public void threeFailedSyncsSwitchServer() throws Exception {
        replies.put("auth", LOGGED_IN);
        replies.put("place_map", "MODE=sandbox");
        replies.put("join", "ERROR|нет");
        startScripted();
        new GameCanvas(midlet, "9");
        waitFor("the backup server", () -> MyMidlet.getBackupServer().equals(midlet.getServerUrl()));
        // Each of three failed joins counts toward the switch; no map or chat error is needed.
        assertEquals(3, asked.stream().filter("join"::equals).count());
    }

    @Test
    public void chatLinesKeepBarsAndRefreshOwnBubble() throws Exception {
        startWithStub();
        GameCanvas game = enterSecondPlace();
        waitFor("the first chat fetch", () -> Boolean.TRUE.equals(get(game, "initialChatFetched")));
        String[] bob = guest();
        say(bob[1], "3", "a|b");
        say(midlet.getSessionKey(), "3", "моё");
        // The game's own message goes to myMessage rather than to playerMessages. By the time it
        // appears, the earlier message from Bob has been fetched too.
        waitFor("both messages", () -> "моё".equals(get(game, "myMessage")));
        assertEquals("a|b", ((MessageData) ((Hashtable) get(game, "playerMessages")).get(bob[2])).text);
    }

    @Test
    public void keypadKeysInChat() throws Exception {
        startWithStub();
        GameCanvas game = enterSecondPlace();
        game.pointerPressed(140, 158); // Чат
        // The star key switches to English and the pound key turns on shift, so the first key
        // gives Q.
        game.keyPressed(Canvas.KEY_STAR); // English
        game.keyPressed(Canvas.KEY_POUND); // shift
        game.pointerPressed(5, 110); // the first key of the first row
        int[] keys = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM0};
        for (int k : keys) {
            game.keyPressed(k);
        }
        // In chat, key 5 sends the text and closes the keyboard.
        game.keyPressed(Canvas.KEY_NUM5);
        assertFalse((Boolean) get(game, "chatMode"));
        waitFor("the message", () -> server.chat.size() == 1);
        // After Q, the keys 1, 3, 7, 9 and 0 add a space, "!", "?", "." and "," in that order.
        assertEquals("Q !?.,", server.chat.get(0)[3]);
    }

    @Test
    public void touchControlsLayoutAndHits() {
        TouchControls t = new TouchControls();
        t.layout(240, 320);
        // buttons 60x32 at 172,214, edges inclusive
        assertEquals(TouchControls.BTN_CHAT, t.pointerPressed(172, 214));
        assertEquals(TouchControls.BTN_CHAT, t.pointerPressed(232, 246));
        // The Menu button begins at y 250, below Chat's last row at 246.
        assertEquals(TouchControls.BTN_MENU, t.pointerPressed(232, 250));
        assertEquals(TouchControls.BTN_EXIT, t.pointerPressed(172, 318));
        assertEquals(TouchControls.BTN_NONE, t.pointerPressed(233, 214));
        // pad 106 at 8,204: cells of 35, half-open
        assertEquals(TouchControls.BTN_UP, t.pointerPressed(43, 204));
        // 78,204 is the pad's top-right corner cell, which is no button.
        assertEquals(TouchControls.BTN_NONE, t.pointerPressed(78, 204));
        assertEquals(TouchControls.BTN_LEFT, t.pointerPressed(8, 239));
        assertEquals(TouchControls.BTN_RIGHT, t.pointerPressed(112, 273));
        assertEquals(TouchControls.BTN_DOWN, t.pointerPressed(43, 308));
        // Three cells of 35 cover 105 of the pad's 106 pixels, so y 309 = 204+105 falls outside
        // every cell.
        assertEquals(TouchControls.BTN_NONE, t.pointerPressed(43, 309));
        // A press that hits nothing leaves the previous button held.
        assertTrue(t.isPressed(TouchControls.BTN_DOWN));

        // A drag reports no new press but moves the held button to the cell under it.
        assertEquals(TouchControls.BTN_NONE, t.pointerDragged(8, 239));
        assertTrue(t.isPressed(TouchControls.BTN_LEFT));
        t.pointerDragged(172, 214);
        // Dragging onto the Chat button does not change the held pad button.
        assertTrue(t.isPressed(TouchControls.BTN_LEFT));
        t.pointerReleased();
        assertEquals(TouchControls.BTN_NONE, t.getPressedBtn());
    }

    @Test
    public void touchKeyboardLayoutsShiftBackspaceAndCap() {
        TouchKeyboard kb = new TouchKeyboard();
        kb.layout(176, 220);
        String[] sent = new String[1];
        kb.setListener(new TouchKeyboard.Listener() {
            public void onSend(String text) {
                sent[0] = text;
            }

            public void onCancel() {
                sent[0] = null;
            }
        });
        // From the starting layout, the first key gives ё.
        kb.pointerPressed(5, 110, 176, 220); // the first key of the first row
        kb.pointerPressed(100, 80, 176, 220); // РУС to ENG
        kb.pointerPressed(5, 110, 176, 220);
        kb.pointerPressed(5, 200, 176, 220); // Shift
        kb.pointerPressed(5, 110, 176, 220);
        // Two layout steps from English lead to a layout whose first key gives Ё, with shift still
        // on from before.
        kb.nextLayout();
        kb.nextLayout();
        kb.pointerPressed(5, 110, 176, 220);
        kb.pointerPressed(60, 200, 176, 220); // Пробел
        assertEquals("ёqQЁ ", kb.getText());
        // ← removes the trailing space, so ОК sends "ёqQЁ" to onSend.
        kb.pointerPressed(100, 200, 176, 220); // ←
        kb.pointerPressed(160, 200, 176, 220); // ОК
        assertEquals("ёqQЁ", sent[0]);

        for (int i = 0; i < 101; i++) {
            kb.addChar('x');
        }
        kb.pointerPressed(5, 110, 176, 220);
        kb.pointerPressed(60, 200, 176, 220);
        // Text is capped at 100 characters, whether typed with addChar or with keys, including
        // Пробел.
        assertEquals(100, kb.getText().length());
        // X calls onCancel, which here clears sent.
        kb.pointerPressed(160, 80, 176, 220); // X
        assertEquals(null, sent[0]);
    }

    @Test
    public void settingsRecords() throws Exception {
        startScripted();
        try {
            Settings.setKey("up", 35);
            Settings.setSkin(9);
            Settings.toggleSound();
            Settings.save();
            Settings.setKey("up", 50);
            Settings.setSkin(0);
            Settings.toggleSound();
            // load must bring back the saved key 35, skin 9 and the toggled sound, undoing the
            // three unsaved changes.
            Settings.load();
            assertEquals(35, Settings.getKeyUp());
            assertEquals(9, Settings.getSkin());
            assertFalse(Settings.isSoundOn());

            // An eight-field record sets the fields it has and leaves the skin from before, 9.
            store("1|2|3|4|5|6|1|1");
            Settings.load();
            assertEquals(1, Settings.getKeyUp());
            assertFalse(Settings.isChatVisible());
            assertEquals(9, Settings.getSkin());
            // A nine-field record adds the fps field, and the skin is still left at 9.
            store("1|2|3|4|5|6|1|0|0");
            Settings.load();
            assertFalse(Settings.isFpsVisible());
            assertEquals(9, Settings.getSkin());

            // The unparsable "x" keeps the up key at its previous 1, while the others parse. Skin
            // 64 is clamped to 63, and setSkin(-1) below is raised to 0.
            store("x|8|3|4|5|6|1|0|1|64");
            Settings.load();
            assertEquals(1, Settings.getKeyUp());
            assertEquals(8, Settings.getKeyDown());
            assertEquals(63, Settings.getSkin());
            Settings.setSkin(-1);
            assertEquals(0, Settings.getSkin());
        } finally {
            Settings.resetToDefaults();
        }
    }

    @Test
    public void onlyWallsAndFloorsAreSolid() {
        assertTrue(new BuildBlock(BuildBlock.TYPE_WALL, 0, 0, 5, 5).isSolid());
        assertTrue(new BuildBlock(BuildBlock.TYPE_FLOOR, 0, 0, 5, 5).isSolid());
        int[] open = {BuildBlock.TYPE_DECOR, BuildBlock.TYPE_SPAWN, BuildBlock.TYPE_KILLZONE,
            BuildBlock.TYPE_FINISH};
        for (int type : open) {
            assertFalse(new BuildBlock(type, 0, 0, 5, 5).isSolid());
        }
        // The three-argument form gives a TYPE_WALL block, 20 by 20, at 3,4; none of the checked
        // fields holds the 99.
        BuildBlock b = new BuildBlock(3, 4, 99);
        assertArrayEquals(new int[] {BuildBlock.TYPE_WALL, 3, 4, 20, 20},
                new int[] {b.type, b.x, b.y, b.w, b.h});
    }
}
