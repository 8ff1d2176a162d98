/*
 * Runs a networked top-down game scene. It loads a block map over HTTP, moves the local character
 * from held keys and touch directions with rectangle collision, reports its position to the server
 * about every 300 ms and polls chat, then draws everything around a camera that eases toward the
 * player. The constructor starts three loops that share this object's fields: run() moves the
 * player and repaints every 40 ms, a network loop triggers networkSync and getChatMessages, and a
 * third loop eases remote players toward their reported targets and advances their limb animation.
 * Input callbacks only record keys or route taps, so movement is applied on the loop, not in the
 * event handler. The three loops end when running becomes false, which the back command and the
 * exit button set before the lobby is shown.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Игровой экран.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Supplies the username, session key, server URL and display; networkSync and getChatMessages
     * may replace its server URL with the backup one.
     */
    private MyMidlet midlet;
    /**
     * Sent unchanged with every map, join and chat request.
     */
    private String place;

    /**
     * Local position in world pixels. playerSize is the side of the square used for collision,
     * camera centring and label centring. A SPAWN line in the map overwrites X and Y.
     */
    private int playerX = 50, playerY = 50, playerSize = 20;
    /**
     * World coordinate of the viewport's top-left corner; paint shifts drawing by its negation.
     */
    private int camX = 0, camY = 0;
    /**
     * Set by the loading thread even when the request fails, so the game then starts on an empty
     * map. Until it is set, the loops do no game work and paint shows only the loading text.
     */
    private boolean mapLoaded = false;

    // Направления: 0=вверх, 1=вниз, 2=влево, 3=вправо
    private static final int DIR_UP    = 0;
    private static final int DIR_DOWN  = 1;
    private static final int DIR_LEFT  = 2;
    private static final int DIR_RIGHT = 3;

    // Моё состояние
    private int myDirection = DIR_DOWN;
    /**
     * myIsMoving is sent to the server with each sync; myAnimTick drives the limb swing and
     * returns to 0 while standing.
     */
    private boolean myIsMoving = false;
    private int myAnimTick = 0;

    /**
     * Maps a name to its PlayerData. Each successful sync replaces the whole table, so a player
     * missing from the latest reply disappears at once; interpolatePlayers also drops entries that
     * have not been updated for 2500 ms.
     */
    private Hashtable otherPlayers = new Hashtable();
    /**
     * Volatile because it is read by the three loops and written from command and touch handlers.
     */
    private volatile boolean running = true;
    private Command backCmd;

    /**
     * Highest chat id seen so far. It is sent as last_id, and only ids above it are processed.
     */
    private int lastChatId = 0;
    /**
     * The first fetch only advances lastChatId, so chat history that already exists when the scene
     * opens is never shown as bubbles.
     */
    private boolean initialChatFetched = false;
    /**
     * Holds the latest MessageData per other user; paint shows a bubble for 3000 ms after it
     * arrives.
     */
    private Hashtable playerMessages = new Hashtable();
    private String myMessage = null;
    private long myMessageTime = 0;

    /**
     * Each row is x, y, width, height. It stays empty until the map is parsed, and while empty
     * nothing blocks movement.
     */
    private int[][] blocks = new int[0][0];
    /**
     * Stops a second join request from starting while one is still outstanding.
     */
    private boolean syncInProgress = false;
    /**
     * Read once at construction. When false, chat is neither fetched nor sent, and paint draws no
     * bubbles.
     */
    private boolean chatVisible = Settings.isChatVisible();

    /**
     * Used as a set of held key codes, with key and value the same Integer.
     */
    private Hashtable pressedKeys = new Hashtable();

    private static final Font FONT_SMALL = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font FONT_BOLD = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Laid out once, on the first frame painted after the map loads.
     */
    private TouchControls touch = new TouchControls();
    private boolean touchLayoutDone = false;

    /**
     * While true, the keyboard takes over input and the whole screen, and both movement and
     * network sync pause.
     */
    private boolean chatMode = false;
    private TouchKeyboard keyboard = new TouchKeyboard();

    /**
     * Toggled by the menu button; any tap closes it.
     */
    private boolean menuVisible = false;

    /**
     * One-way flag: once the backup server is chosen, no further switch happens.
     */
    private boolean switchedToBackup = false;
    /**
     * Counts failed syncs since the last success; reaching MAX_NET_FAILS switches to the backup
     * server.
     */
    private int netFailCount = 0;
    private static final int MAX_NET_FAILS = 3;

    private Player musicPlayer;
    /**
     * Read once; showNotify restarts the music only when it is true.
     */
    private boolean soundOn = Settings.isSoundOn();

    private static final int COL_BG          = 0x121212;
    private static final int COL_GOLD        = 0xFFD54F;
    private static final int COL_NAME_BG     = 0x212121;
    private static final int COL_DOT         = 0xBDBDBD;
    private static final int COL_FRIEND      = 0x00FF00;
    private static final int COL_WHITE       = 0xFFFFFF;
    private static final int COL_BLACK       = 0x000000;

    // Палитра скинов
    private static final int[] SKIN_COLORS = {
        0xF44336, 0xE91E63, 0x9C27B0, 0x673AB7, 0x3F51B5, 0x2196F3, 0x03A9F4, 0x00BCD4,
        0x009688, 0x4CAF50, 0x8BC34A, 0xCDDC39, 0xFFEB3B, 0xFFC107, 0xFF9800, 0xFF5722,
        0x795548, 0x9E9E9E, 0x607D8B, 0x000000, 0xFFFFFF, 0xFFCDD2, 0xF8BBD0, 0xE1BEE7,
        0xD1C4E9, 0xC5CAE9, 0xBBDEFB, 0xB3E5FC, 0xB2EBF2, 0xB2DFDB, 0xC8E6C9, 0xDCEDC8,
        0xF0F4C3, 0xFFF9C4, 0xFFECB3, 0xFFE0B2, 0xFFCCBC, 0xD7CCC8, 0xF5F5F5, 0x212121,
        0xEF9A9A, 0xF48FB1, 0xCE93D8, 0xB39DDB, 0x9FA8DA, 0x90CAF9, 0x81D4FA, 0x80DEEA,
        0x80CBC4, 0xA5D6A7, 0xC5E1A5, 0xE6EE9C, 0xFFF59D, 0xFFE082, 0xFFCC80, 0xFFAB91,
        0xBCAAA4, 0xB0BEC5, 0xE0E0E0, 0x424242, 0x8D6E63, 0xA1887F, 0xD4A373, 0xFFF176
    };

    /**
     * Returns the palette entry for an index from 0 to 63; any other value, negative included,
     * gives one fixed fallback colour. For example, skin 64 is one past the 64 entries and gets
     * the fallback.
     */
    public static int colorForSkinStatic(int skin) {
        if (skin >= 0 && skin < SKIN_COLORS.length) return SKIN_COLORS[skin];
        return 0x00A2E8;
    }

    private int colorForSkin(int skin) {
        return GameCanvas.colorForSkinStatic(skin);
    }

    // =============================================
    //  КОНСТРУКТОР
    // =============================================

    public GameCanvas(final MyMidlet midlet, final String place) {
        // The camera is set from the current canvas size here, set again when the map finishes
        // loading, and eased on every paint.
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.place = place;

        backCmd = new Command("Назад", Command.BACK, 1);
        addCommand(backCmd);
        setCommandListener(this);

        // Centres the view on the default position; loadMapFromServer repeats this after a SPAWN
        // may have moved the player.
        camX = playerX - getWidth() / 2 + playerSize / 2;
        camY = playerY - getHeight() / 2 + playerSize / 2;

        // The touch keyboard's send path does the same as pressing FIRE or 5 in handleChatKey.
        // Non-empty text is posted and also shown at once as the local bubble, and both send and
        // cancel leave chat mode with a cleared keyboard.
        keyboard.setListener(new TouchKeyboard.Listener() {
            public void onSend(String text) {
                if (text.length() > 0) {
                    sendChat(text);
                    myMessage = text;
                    myMessageTime = System.currentTimeMillis();
                }
                chatMode = false;
                keyboard.reset();
                repaint();
            }
            public void onCancel() {
                chatMode = false;
                keyboard.reset();
                repaint();
            }
        });

        if (soundOn) startGameMusic();

        // Loading runs on its own thread, so the constructor returns before the map is ready.
        loadMapFromServer(place);

        // Поток 1: движение (каждые ~40 мс)
        new Thread(this).start();

        // Поток 2: сеть и чат
        new Thread(new Runnable() {
            public void run() {
                // Both timestamps start at 0, so the first sync and chat fetch happen on the first
                // pass after the map loads.
                long lastSync = 0, lastChatFetch = 0;
                while (running) {
                    try {
                        // While chat is open no sync runs, so remote players stop receiving
                        // updates and are removed by the 2500 ms timeout in interpolatePlayers.
                        if (mapLoaded && !chatMode) {
                            long now = System.currentTimeMillis();
                            // networkSync returns at once and does its request on its own thread,
                            // so this loop is not held up by the sync.
                            if (now - lastSync > 300) { networkSync(); lastSync = now; }
                            // getChatMessages makes its request on this thread, so a slow chat
                            // reply delays the next sync.
                            if (chatVisible && now - lastChatFetch > 2000) {
                                getChatMessages(); lastChatFetch = now;
                            }
                        }
                        // With a 30 ms pause, syncs come at least 300 ms apart and in practice a
                        // little more.
                        Thread.sleep(30);
                    } catch (Throwable e) {}
                }
            }
        }).start();

        // Поток 3: интерполяция и анимация других игроков
        new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        if (mapLoaded) {
                            // Both steps run every 50 ms, so easing and remote animation speed
                            // follow this thread's pace, not the paint rate.
                            interpolatePlayers();
                            updateOtherPlayersAnimation();
                        }
                        Thread.sleep(50);
                    } catch (Throwable e) {}
                }
            }
        }).start();
    }

    // =============================================
    //  МУЗЫКА
    // =============================================

    private void startGameMusic() {
        // Releases any player that is already running, so two tracks never play at once.
        stopGameMusic();
        try {
            // The tune is read from the application JAR; if it is missing, the failure is logged
            // and the game runs silently.
            InputStream is = getClass().getResourceAsStream("/game.mid");
            if (is != null) {
                musicPlayer = Manager.createPlayer(is, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                // A loop count of -1 repeats the track indefinitely.
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            } else { MyMidlet.log("game.mid not found in JAR"); }
        } catch (Exception e) { MyMidlet.log("game music err: " + e); }
    }

    private void stopGameMusic() {
        try {
            if (musicPlayer != null) {
                // Stops, frees and closes the player, then drops the reference so showNotify has
                // nothing to resume; exceptions are ignored.
                musicPlayer.stop(); musicPlayer.deallocate();
                musicPlayer.close(); musicPlayer = null;
            }
        } catch (Exception e) {}
    }

    protected void hideNotify() {
        // Keys released while the canvas is hidden may never report a release, so held keys are
        // cleared to keep the player from walking on alone.
        pressedKeys.clear();
        try { if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) musicPlayer.stop(); }
        catch (Exception e) {}
    }

    protected void showNotify() {
        // The player exists only if music was started, so with sound off nothing resumes.
        try { if (musicPlayer != null && soundOn) musicPlayer.start(); }
        catch (Exception e) {}
    }

    // =============================================
    //  ВВОД
    // =============================================

    protected void keyPressed(int keyCode) {
        // In chat mode, key presses edit the message and are not recorded as movement keys.
        if (chatMode) { handleChatKey(keyCode); return; }
        // Hashtable needs objects, so the code is wrapped in an Integer; a repeated press simply
        // overwrites the same entry.
        pressedKeys.put(new Integer(keyCode), new Integer(keyCode));
    }

    protected void keyReleased(int keyCode) {
        if (chatMode) return;
        pressedKeys.remove(new Integer(keyCode));
    }

    protected void pointerPressed(int x, int y) {
        if (chatMode) {
            // The keyboard is laid out against the current size before the tap is forwarded, so
            // hit areas match the screen.
            keyboard.layout(getWidth(), getHeight());
            keyboard.pointerPressed(x, y, getWidth(), getHeight());
            repaint();
            return;
        }
        if (menuVisible) {
            // While the menu is open, a tap only closes it and never reaches the touch buttons.
            menuVisible = false;
            repaint();
            return;
        }
        // Direction presses are read later by the movement loop through isTouchDir; only the
        // returned action code is handled here.
        handleTouchButton(touch.pointerPressed(x, y));
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        if (chatMode) return;
        touch.pointerDragged(x, y);
        repaint();
    }

    protected void pointerReleased(int x, int y) {
        // Drags are ignored in chat mode; a release only goes to the keyboard.
        if (chatMode) { keyboard.pointerReleased(); return; }
        touch.pointerReleased();
        repaint();
    }

    // Коды кнопок: 4 — чат, 6 — меню, 5 — выход в лобби
    private void handleTouchButton(int btn) {
        // The button codes come from TouchControls. Only chat, menu and exit act here.
        if (btn == TouchControls.BTN_CHAT) {
            // Chat opens with an empty, freshly laid-out keyboard before the next paint.
            chatMode = true;
            keyboard.reset();
            keyboard.layout(getWidth(), getHeight());
            repaint();
        } else if (btn == TouchControls.BTN_MENU) {
            menuVisible = !menuVisible;
            repaint();
        } else if (btn == TouchControls.BTN_EXIT) {
            // Clearing running ends all three loops; the music is stopped before the lobby
            // replaces this screen.
            running = false;
            stopGameMusic();
            midlet.getDisplay().setCurrent(
                new LobbyForm(midlet, midlet.getUsername()));
        }
    }

    private void handleChatKey(int keyCode) {
        // If getGameAction throws for a code it does not know, ga stays 0, so only KEY_NUM5 can
        // send the message.
        int ga = 0;
        try { ga = getGameAction(keyCode); } catch (Exception e) {}
        // Star and pound change the keyboard mode, and keys 1, 3, 7, 9 and 0 insert fixed
        // characters. Any other key whose game action is not FIRE does nothing.
        if (keyCode == Canvas.KEY_STAR) { keyboard.nextLayout(); repaint(); return; }
        if (keyCode == Canvas.KEY_POUND) { keyboard.toggleShift(); repaint(); return; }
        if (keyCode == Canvas.KEY_NUM1) { keyboard.addChar(' '); repaint(); return; }
        if (keyCode == Canvas.KEY_NUM3) { keyboard.addChar('!'); repaint(); return; }
        if (keyCode == Canvas.KEY_NUM7) { keyboard.addChar('?'); repaint(); return; }
        if (keyCode == Canvas.KEY_NUM9) { keyboard.addChar('.'); repaint(); return; }
        if (keyCode == Canvas.KEY_NUM0) { keyboard.addChar(','); repaint(); return; }
        // Sending follows the same steps as the touch keyboard's onSend: post non-empty text, show
        // it as the local bubble, then leave chat mode.
        if (keyCode == Canvas.KEY_NUM5 || ga == Canvas.FIRE) {
            String text = keyboard.getText();
            if (text.length() > 0) {
                sendChat(text);
                myMessage = text;
                myMessageTime = System.currentTimeMillis();
            }
            chatMode = false;
            keyboard.reset();
            repaint();
        }
    }

    private boolean isPressed(int keyCode) {
        // A code of 0 never counts as pressed, so a key setting of 0 matches nothing.
        if (keyCode == 0) return false;
        return pressedKeys.containsKey(new Integer(keyCode));
    }
    private boolean isTouchDir(int dir) { return touch.isPressed(dir); }

    // =============================================
    //  ЗАГРУЗКА КАРТЫ
    // =============================================

    private void loadMapFromServer(final String p) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String response = get(midlet.getServerUrl() + "place_map?place=" + p);
                    // A reply is used only if it contains "MODE=" somewhere. Otherwise the map
                    // stays empty and the default position is kept.
                    if (response != null && response.length() > 0 && response.indexOf("MODE=") != -1)
                        parseMapData(response);
                } catch (Throwable t) {}
                // The camera jumps to the spawn position before mapLoaded is set, so the first
                // frame does not ease in from the default spot. This also runs after a failed
                // request.
                camX = playerX - getWidth() / 2 + playerSize / 2;
                camY = playerY - getHeight() / 2 + playerSize / 2;
                mapLoaded = true;
            }
        }).start();
    }

    private void parseMapData(String data) {
        // Reads key=value lines, skipping blank lines and lines that start with '#'. Keys are
        // case-insensitive, and only BLOCK and SPAWN are used.
        String[] lines = split(data, '\n');
        Vector tempBlocks = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            // Only the text between the first and second '=' is used as the value.
            String[] kv = split(line, '=');
            if (kv.length < 2) continue;
            String key = kv[0].trim().toUpperCase();
            try {
                if (key.equals("BLOCK")) {
                    // For example, "BLOCK=0,300,400,20" gives {0,300,400,20}; extra fields are
                    // ignored, and a bad number drops only that line.
                    String[] p = split(kv[1], ',');
                    if (p.length >= 4)
                        tempBlocks.addElement(new int[]{
                            Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                            Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim())});
                } else if (key.equals("SPAWN")) {
                    String[] p = split(kv[1], ',');
                    if (p.length >= 2) {
                        // A later SPAWN line overrides an earlier one.
                        playerX = Integer.parseInt(p[0].trim());
                        playerY = Integer.parseInt(p[1].trim());
                    }
                }
            } catch (Exception e) {}
        }
        // The array is built in full before it is stored in the field, so readers on other threads
        // see either the old array or the new one.
        blocks = new int[tempBlocks.size()][4];
        for (int i = 0; i < tempBlocks.size(); i++) blocks[i] = (int[]) tempBlocks.elementAt(i);
    }

    // =============================================
    //  КОЛЛИЗИИ
    // =============================================

    private boolean hitsMap(int px, int py) {
        // Strict comparisons mean that touching edges do not collide. For example, a player at
        // x=80 with size 20 next to a block at x=100 gives 80+20 > 100, which is false, so there
        // is no hit.
        for (int i = 0; i < blocks.length; i++)
            if (px < blocks[i][0] + blocks[i][2] && px + playerSize > blocks[i][0] &&
                py < blocks[i][1] + blocks[i][3] && py + playerSize > blocks[i][1]) return true;
        return false;
    }

    private boolean hitsOtherPlayer(int px, int py, String myName) {
        try {
            Enumeration keys = otherPlayers.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                // networkSync already leaves the local name out of the table; this check skips it
                // again.
                if (name.equals(myName)) continue;
                PlayerData pd = (PlayerData) otherPlayers.get(name);
                if (pd == null) continue;
                // Collision uses the eased, truncated position, which matches where the player is
                // drawn, not the last reported target.
                int ox = (int) pd.currentX, oy = (int) pd.currentY;
                if (px < ox + playerSize && px + playerSize > ox &&
                    py < oy + playerSize && py + playerSize > oy) return true;
            }
        } catch (Throwable t) {}
        // If enumeration throws, the position counts as free.
        return false;
    }

    private boolean canBeAt(int px, int py, String myName) {
        // The map check runs first and is cheaper, so a wall hit skips the scan over players.
        if (hitsMap(px, py)) return false;
        if (hitsOtherPlayer(px, py, myName)) return false;
        return true;
    }

    // =============================================
    //  КОМАНДЫ
    // =============================================

    public void commandAction(Command c, Displayable d) {
        if (c == backCmd) {
            // In chat mode, Back only closes the keyboard; otherwise it leaves to the lobby just
            // as the exit button does.
            if (chatMode) { chatMode = false; keyboard.reset(); repaint(); return; }
            running = false;
            stopGameMusic();
            midlet.getDisplay().setCurrent(new LobbyForm(midlet, midlet.getUsername()));
        }
    }

    // =============================================
    //  ОСНОВНОЙ ЦИКЛ — ДВИЖЕНИЕ
    // =============================================

    public void run() {
        while (running) {
            try {
                if (!mapLoaded) {
                    // Until the map loads, or while chat is open, this loop only repaints every 80
                    // ms and moves nothing.
                    repaint(); serviceRepaints(); Thread.sleep(80); continue;
                }
                if (chatMode) {
                    repaint(); serviceRepaints(); Thread.sleep(80); continue;
                }

                int dx = 0, dy = 0;
                // Each direction is active if its bound key is held or its touch direction is
                // pressed.
                boolean left  = isPressed(Settings.getKeyLeft()) || isTouchDir(DIR_LEFT);
                boolean right = isPressed(Settings.getKeyRight()) || isTouchDir(DIR_RIGHT);
                boolean up    = isPressed(Settings.getKeyUp()) || isTouchDir(DIR_UP);
                boolean down  = isPressed(Settings.getKeyDown()) || isTouchDir(DIR_DOWN);

                // Left wins over right and up over down. Facing is set vertically last, so a
                // diagonal faces up or down. The step is 5 px per 40 ms pass, about 125 px per
                // second.
                if (left)       { dx = -5; myDirection = DIR_LEFT; }
                else if (right) { dx =  5; myDirection = DIR_RIGHT; }
                if (up)         { dy = -5; myDirection = DIR_UP; }
                else if (down)  { dy =  5; myDirection = DIR_DOWN; }

                // moved reflects input, not whether the position changed, so walking into a wall
                // still animates and reports moving.
                boolean moved = (dx != 0 || dy != 0);

                String myName = midlet.getUsername();
                // The full step is tried first, then the horizontal part alone, then the vertical
                // part alone. For example, moving right and down onto a floor fails the diagonal
                // but passes x only, so the player slides along the floor.
                if (canBeAt(playerX + dx, playerY + dy, myName)) {
                    playerX += dx; playerY += dy;
                } else if (dx != 0 && canBeAt(playerX + dx, playerY, myName)) {
                    playerX += dx;
                } else if (dy != 0 && canBeAt(playerX, playerY + dy, myName)) {
                    playerY += dy;
                }

                // Анимация
                myIsMoving = moved;
                if (myIsMoving) { myAnimTick++; } else { myAnimTick = 0; }

                // serviceRepaints waits for the paint to finish, then the 40 ms pause paces the
                // loop.
                repaint(); serviceRepaints(); Thread.sleep(40);
            } catch (Throwable t) {}
        }
    }

    // =============================================
    //  ИНТЕРПОЛЯЦИЯ + АНИМАЦИЯ ДРУГИХ
    // =============================================

    private void interpolatePlayers() {
        try {
            Enumeration keys = otherPlayers.keys();
            long now = System.currentTimeMillis();
            Vector toRemove = new Vector();

            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                PlayerData pd = (PlayerData) otherPlayers.get(name);
                if (pd == null) continue;

                // Таймаут
                if (now - pd.lastUpdate > 2500) { toRemove.addElement(name); continue; }

                // Интерполяция позиции
                pd.currentX += (pd.targetX - pd.currentX) * 0.15;
                pd.currentY += (pd.targetY - pd.currentY) * 0.15;
            }

            // Removal waits until enumeration has finished.
            for (int i = 0; i < toRemove.size(); i++)
                otherPlayers.remove(toRemove.elementAt(i));
        } catch (Throwable t) {}
    }

    // Анимация других игроков — отдельный поток
    private void updateOtherPlayersAnimation() {
        try {
            Enumeration keys = otherPlayers.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                PlayerData pd = (PlayerData) otherPlayers.get(name);
                if (pd == null) continue;
                // The tick advances only while the server says the player is moving; networkSync
                // resets it to 0 when they stop.
                if (pd.isMoving) pd.animTick++;
            }
        } catch (Throwable t) {}
    }

    // =============================================
    //  СЕТЬ
    // =============================================

    private void networkSync() {
        // Only one sync request is in flight at a time; the finally block clears the flag.
        if (syncInProgress) return;
        syncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A form body built from the current position and state; jumping is always
                    // sent as 0.
                    String data = "key=" + midlet.getSessionKey() +
                        "&place=" + place + "&x=" + playerX + "&y=" + playerY +
                        "&dir=" + myDirection + "&moving=" + (myIsMoving ? "1" : "0") +
                        "&jumping=0";

                    String response = post(midlet.getServerUrl() + "join", data);

                    // A reply containing one of the begin markers switches to the backup server
                    // once and skips parsing; the next sync uses the new URL.
                    if (response != null && isBeginZero(response) && !switchedToBackup) {
                        switchedToBackup = true;
                        netFailCount = 0;
                        midlet.setServerUrl(MyMidlet.getBackupServer());
                        return;
                    }

                    // The body after "OK|" holds ';'-separated entries of
                    // name,x,y,dir,moving,vertState, then optional friend and skin fields. For
                    // example, "OK|bob,120,80,3,1,0,1,5" gives bob at target (120,80), facing
                    // right, moving, marked as a friend, with skin 5.
                    if (response != null && response.startsWith("OK|")) {
                        netFailCount = 0;
                        // A new table is filled and then swapped in, so players missing from this
                        // reply vanish. Existing PlayerData objects are reused so their eased
                        // position and animation carry over.
                        Hashtable newPlayers = new Hashtable();
                        if (response.length() > 3) {
                            String playersData = response.substring(3);
                            String[] entries = split(playersData, ';');
                            for (int i = 0; i < entries.length; i++) {
                                String[] parts = split(entries[i], ',');
                                if (parts.length >= 6) {
                                    String name = parts[0].trim();
                                    // The local player is listed by the server too, but is drawn
                                    // from local state instead.
                                    if (name.equals(midlet.getUsername())) continue;

                                    int x = Integer.parseInt(parts[1].trim());
                                    int y = Integer.parseInt(parts[2].trim());

                                    PlayerData old = (PlayerData) otherPlayers.get(name);
                                    PlayerData pd;

                                    if (old != null) {
                                        pd = old;
                                    } else {
                                        // A newcomer appears at the reported spot at once instead
                                        // of gliding in from the origin.
                                        pd = new PlayerData();
                                        pd.currentX = x;
                                        pd.currentY = y;
                                    }

                                    pd.targetX = x;
                                    pd.targetY = y;
                                    pd.direction = Integer.parseInt(parts[3].trim());
                                    pd.isMoving = Integer.parseInt(parts[4].trim()) == 1;
                                    pd.vertState = Integer.parseInt(parts[5].trim());
                                    pd.isFriend = parts.length >= 7 && parts[6].trim().equals("1");
                                    // A missing skin gives 0. A number that fails to parse throws
                                    // to the catch below, which counts as a failure and leaves
                                    // otherPlayers as it was.
                                    pd.skin = parts.length >= 8 ? Integer.parseInt(parts[7].trim()) : 0;
                                    pd.lastUpdate = System.currentTimeMillis();

                                    // Сброс анимации если стоит
                                    if (!pd.isMoving) pd.animTick = 0;

                                    newPlayers.put(name, pd);
                                }
                            }
                        }
                        otherPlayers = newPlayers;
                        return;
                    }

                    // Ошибка подключения
                    netFailCount++;
                    if (netFailCount >= MAX_NET_FAILS && !switchedToBackup) {
                        switchedToBackup = true; netFailCount = 0;
                        midlet.setServerUrl(MyMidlet.getBackupServer());
                    }
                } catch (Throwable t) {
                    netFailCount++;
                    if (netFailCount >= MAX_NET_FAILS && !switchedToBackup) {
                        switchedToBackup = true; netFailCount = 0;
                        midlet.setServerUrl(MyMidlet.getBackupServer());
                    }
                } finally {
                    // Always cleared, so the next tick of the network loop can start a new sync.
                    syncInProgress = false;
                }
            }
        }).start();
    }

    private void getChatMessages() {
        // Also called only from the network loop, which already checks both flags; this guard
        // covers other callers.
        if (!chatVisible || chatMode) return;
        try {
            String response = post(midlet.getServerUrl() + "chat",
                "action=get&place=" + place + "&last_id=" + lastChatId);
            // A null reply or a begin marker leaves initialChatFetched unchanged, so history still
            // stays hidden on the next fetch.
            if (response == null) return;
            if (isBeginZero(response) && !switchedToBackup) {
                switchedToBackup = true;
                midlet.setServerUrl(MyMidlet.getBackupServer());
                return;
            }
            // A reply that is neither an error nor an "OK|" reply is read as lines of
            // id|user|text. A text containing '|' is joined back together from the remaining
            // fields.
            if (response.length() > 0 && !response.startsWith("ERROR") && !response.startsWith("OK|")) {
                String[] msgs = split(response, '\n');
                for (int i = 0; i < msgs.length; i++) {
                    String[] parts = split(msgs[i], '|');
                    if (parts.length < 3) continue;
                    try {
                        int msgId = Integer.parseInt(parts[0].trim());
                        // On the first fetch, ids 10 to 12 for example only raise lastChatId to
                        // 12, and nothing is shown; later fetches show only ids above it.
                        if (msgId > lastChatId) {
                            lastChatId = msgId;
                            if (!initialChatFetched) continue;
                            String user = parts[1].trim();
                            StringBuffer sb = new StringBuffer(parts[2]);
                            for (int k = 3; k < parts.length; k++) sb.append("|").append(parts[k]);
                            String message = sb.toString();
                            // The server's copy of the local user's message restarts the local
                            // bubble's 3000 ms timer.
                            if (user.equals(midlet.getUsername())) {
                                myMessage = message; myMessageTime = System.currentTimeMillis();
                            } else {
                                playerMessages.put(user, new MessageData(message, System.currentTimeMillis()));
                            }
                        }
                    } catch (Exception e) {}
                }
            }
            // Set after any reply that reached parsing, even an empty or error reply.
            initialChatFetched = true;
        } catch (Throwable t) {}
    }

    private void sendChat(final String msg) {
        if (!chatVisible) return;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Only the message is percent-encoded; the reply is ignored, and any failure
                    // is dropped quietly.
                    post(midlet.getServerUrl() + "chat",
                        "action=send&key=" + midlet.getSessionKey() +
                        "&place=" + place + "&message=" + urlEncode(msg));
                } catch (Throwable t) {}
            }
        }).start();
    }

    private boolean isBeginZero(String s) {
        if (s == null) return false;
        // Checks case-insensitively for the markers anywhere in the text.
        String lower = s.toLowerCase();
        return (lower.indexOf("begin 0") != -1 || lower.indexOf("begin0") != -1 ||
                lower.indexOf("begin null") != -1);
    }

    private String urlEncode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        // If the UTF-8 encoding is refused, the platform's default encoding is used instead.
        try { bytes = s.getBytes("UTF-8"); } catch (Exception e) { bytes = s.getBytes(); }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Letters, digits and - _ . * pass through; every other byte becomes %XX. For example,
            // "hi!" becomes "hi%21", and a space becomes %20 rather than '+'.
            if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') ||
                b == '-' || b == '_' || b == '.' || b == '*') {
                sb.append((char) b);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt((b >> 4) & 0xF));
                sb.append("0123456789ABCDEF".charAt(b & 0xF));
            }
        }
        return sb.toString();
    }

    private String post(String urlStr, String data) throws Exception {
        HttpConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream buf = null;
        try {
            // Sends the body as UTF-8, reads the whole reply byte by byte, decodes it as UTF-8 and
            // trims it. Exceptions reach the caller, and every stream and the connection are
            // closed in the finally block.
            conn = (HttpConnection) Connector.open(urlStr);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "JavaBlox");
            os = conn.openOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.flush();
            is = conn.openInputStream();
            buf = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) buf.write(b);
            return new String(buf.toByteArray(), "UTF-8").trim();
        } finally {
            try { if (os != null) os.close(); } catch (Exception e) {}
            try { if (is != null) is.close(); } catch (Exception e) {}
            try { if (buf != null) buf.close(); } catch (Exception e) {}
            try { if (conn != null) conn.close(); } catch (Exception e) {}
        }
    }

    private String get(String urlStr) throws Exception {
        HttpConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream buf = null;
        try {
            // Same reading, decoding and clean-up as post, but with no request body.
            conn = (HttpConnection) Connector.open(urlStr);
            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "JavaBlox");
            is = conn.openInputStream();
            buf = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) buf.write(b);
            return new String(buf.toByteArray(), "UTF-8").trim();
        } finally {
            try { if (buf != null) buf.close(); } catch (Exception e) {}
            try { if (is != null) is.close(); } catch (Exception e) {}
            try { if (conn != null) conn.close(); } catch (Exception e) {}
        }
    }

    private String[] split(String s, char sep) {
        // Empty fields are kept: "a,,b" gives {"a","","b"}, a trailing separator adds a final
        // empty field, and null or empty input gives no fields.
        if (s == null || s.length() == 0) return new String[0];
        Vector parts = new Vector();
        int start = 0, idx;
        while ((idx = s.indexOf(sep, start)) != -1) {
            parts.addElement(s.substring(start, idx));
            start = idx + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private void drawFriendIcon(Graphics g, int x, int y) {
        // Three overlapping rectangles form a small 5-by-5 mark with (x,y) as its top-left corner.
        g.setColor(COL_FRIEND);
        g.fillRect(x + 2, y, 1, 5);
        g.fillRect(x, y + 2, 5, 1);
        g.fillRect(x + 1, y + 1, 3, 3);
    }

    // =============================================
    //  РИСОВАНИЕ
    // =============================================

    private void drawPlayer(Graphics g, int x, int y, int dir,
                            boolean moving, int animTick, boolean isFriend, int skin) {
        // (x,y) is the top-left of the playerSize square. Arms reach one pixel left of it and one
        // pixel past its right edge, and the shadow drops three pixels below it, so the figure is
        // slightly larger than its collision box.
        int headAndArmsColor = COL_GOLD;  // цвет рук и головы
        int skinColor  = colorForSkin(skin);  // цвет тела и ног по скину

        // === Тень под персонажем ===
        g.setColor(0x606060);
        g.fillArc(x + 2, y + 18, 16, 5, 0, 360);

        // === РУКИ ===
        // Левая рука
        int lArmX = x - 1, lArmY = y + 6;
        int armH = 8, armW = 4;
        // Правая рука
        int rArmX = x + 17, rArmY = y + 6;

        // Анимация рук при движении
        if (moving) {
            // The phase is animTick/3 mod 4, so ticks 0 to 2 raise one arm, 3 to 5 are neutral, 6
            // to 8 raise the other arm and 9 to 11 are neutral again: a 12-tick cycle, about 480
            // ms at the local 40 ms pace.
            int swing = (animTick / 3) % 4;
            if (swing == 0) { lArmY += 2; rArmY -= 2; }
            else if (swing == 2) { lArmY -= 2; rArmY += 2; }
        }

        // Рисуем руки с контуром
        g.setColor(headAndArmsColor);
        g.fillRect(lArmX, lArmY, armW, armH);
        g.setColor(COL_BLACK);
        g.drawRect(lArmX, lArmY, armW, armH);
        g.setColor(headAndArmsColor);
        g.fillRect(rArmX, rArmY, armW, armH);
        g.setColor(COL_BLACK);
        g.drawRect(rArmX, rArmY, armW, armH);

        // === ТЕЛО ===
        g.setColor(skinColor);
        g.fillRect(x + 3, y + 6, 14, 9);
        g.setColor(COL_BLACK);
        g.drawRect(x + 3, y + 6, 14, 9);

        // Голова
        g.setColor(headAndArmsColor);
        g.fillRect(x + 5, y + 1, 10, 6);
        g.setColor(COL_BLACK);
        g.drawRect(x + 5, y + 1, 10, 6);

        // Волосы
        g.setColor(0x4E342E);
        g.fillRect(x + 4, y, 12, 2);
        // Black stays set for the eyes. Facing down shows two, facing left or right shows one on
        // that side, and facing up shows none.
        g.setColor(COL_BLACK);
        // === ГЛАЗА ===
        if (dir == DIR_DOWN) {
            // Глаз 1
            g.fillRect(x + 7, y + 2, 2, 2);
            // Глаз 2
            g.fillRect(x + 11, y + 2, 2, 2);
        } else if (dir == DIR_LEFT) {
            // Глаз
            g.fillRect(x + 6, y + 2, 2, 2);
        } else if (dir == DIR_RIGHT) {
            // Глаз
            g.fillRect(x + 12, y + 2, 2, 2);
        }
        // === НОГИ ===
        int lLegX = x + 3, lLegY = y + 15;
        int rLegX = x + 11, rLegY = y + 15;
        int legW = 6, legH = 5;

        // Анимация ног при движении
        if (moving) {
            // The legs use the same phase as the arms but swing the opposite way, so each arm
            // rises while the leg on its side drops.
            int swing = (animTick / 3) % 4;
            if (swing == 0) { lLegY -= 2; rLegY += 1; }
            else if (swing == 2) { lLegY += 1; rLegY -= 2; }
        }

        g.setColor(skinColor);
        g.fillRect(lLegX, lLegY, legW, legH);
        g.setColor(COL_BLACK);
        g.drawRect(lLegX, lLegY, legW, legH);

        g.setColor(skinColor);
        g.fillRect(rLegX, rLegY, legW, legH);
        g.setColor(COL_BLACK);
        g.drawRect(rLegX, rLegY, legW, legH);

        // Дружеская иконка
        if (isFriend) {
            // The mark sits above the right shoulder; the local player always passes false, so it
            // never gets one.
            drawFriendIcon(g, x + 18, y - 12);
        }
    }

    private void drawName(Graphics g, String name, int x, int y) {
        g.setFont(FONT_SMALL);
        int nw = FONT_SMALL.stringWidth(name);
        // The label is centred on the square with 3 px of padding and ends 3 px above the player's
        // top.
        int nx = x + playerSize / 2 - nw / 2;
        int ny = y - FONT_SMALL.getHeight() - 3;
        g.setColor(COL_NAME_BG);
        g.fillRect(nx - 3, ny, nw + 6, FONT_SMALL.getHeight() + 1);
        g.setColor(COL_WHITE);
        g.drawString(name, x + playerSize / 2, ny + 1, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawMessage(Graphics g, String message, int x, int y) {
        if (message == null || message.length() == 0) return;
        g.setFont(FONT_SMALL);
        // The bubble is at most the screen width minus 20.
        int maxW = getWidth() - 20;
        int textW = FONT_SMALL.stringWidth(message);
        if (textW > maxW) textW = maxW;
        int textH = FONT_SMALL.getHeight();
        int bx = x + playerSize / 2 - textW / 2 - 5;
        // The bubble sits 18 px above the player so it clears the name label.
        int by = y - textH - 18;
        g.setColor(COL_WHITE);
        g.fillRoundRect(bx, by, textW + 10, textH + 6, 8, 8);
        g.setColor(COL_BLACK);
        g.drawRoundRect(bx, by, textW + 10, textH + 6, 8, 8);
        g.setColor(COL_BLACK);
        g.drawString(message, x + playerSize / 2, by + 3, Graphics.HCENTER | Graphics.TOP);
    }

    // =============================================
    //  ОТРИСОВКА
    // =============================================

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();

        // The chat keyboard replaces the whole scene, and no world drawing happens.
        if (chatMode) {
            g.setColor(0x0D0D15);
            g.fillRect(0, 0, w, h);
            keyboard.layout(w, h);
            keyboard.paint(g, w, h);
            return;
        }

        if (!mapLoaded) {
            g.setColor(COL_BG);
            g.fillRect(0, 0, w, h);
            g.setColor(COL_WHITE);
            g.setFont(FONT_SMALL);
            g.drawString("Загрузка карты...", w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
            return;
        }

        // Камера — плавное следование за игроком
        int targetCamX = playerX - w / 2 + playerSize / 2;
        int targetCamY = playerY - h / 2 + playerSize /2;
        camX += (targetCamX - camX) / 3;
        camY += (targetCamY - camY) / 3;

        g.setColor(0xE0E0E0);
        g.fillRect(0, 0, w, h);

        // Точки-сетка
        g.setColor(COL_DOT);
        // Dots are spaced 20 px apart and shifted by the camera remainder. Starting one cell
        // further out covers the negative remainders that Java's % gives for negative camera
        // values.
        int startX = -(camX % 20) - 20;
        int startY = -(camY % 20) - 20;
        for (int tx = startX; tx < w + 20; tx += 20)
            for (int ty = startY; ty < h + 20; ty += 20)
                g.fillRect(tx, ty, 2, 2);

        // From here on, drawing uses world coordinates; the translation is undone before the
        // on-screen controls.
        g.translate(-camX, -camY);

        // Блоки
        for (int i = 0; i < blocks.length; i++) {
            int bx = blocks[i][0], by = blocks[i][1];
            int bw = blocks[i][2], bh = blocks[i][3];
            // Основной прямоугольник блока
            g.setColor(0x6D4C41);
            // Each block gets a fill, a 4 px bottom strip, a 5 px top strip and an outline.
            g.fillRect(bx, by, bw, bh);
            g.setColor(0x4E342E);
            g.fillRect(bx, by + bh - 4, bw, 4);
            g.setColor(0x4CAF50);
            g.fillRect(bx, by, bw, 5);
            g.setColor(COL_BLACK);
            g.drawRect(bx, by, bw, bh);
        }

        // Другие игроки
        try {
            // Remote players are drawn before the local player, so the local player ends up on
            // top.
            Enumeration keys = otherPlayers.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                PlayerData pd = (PlayerData) otherPlayers.get(name);
                if (pd == null) continue;
                int px = (int) pd.currentX, py = (int) pd.currentY;
                drawPlayer(g, px, py, pd.direction, pd.isMoving, pd.animTick, pd.isFriend, pd.skin);
                drawName(g, name, px, py);
                if (chatVisible) {
                    MessageData md = (MessageData) playerMessages.get(name);
                    // Bubbles older than 3000 ms are skipped but stay in playerMessages until that
                    // user sends again.
                    if (md != null && System.currentTimeMillis() - md.time < 3000)
                        drawMessage(g, md.text, px, py);
                    
                }
            }
        } catch (Throwable t) {}

        // Я
        drawPlayer(g, playerX, playerY, myDirection, myIsMoving, myAnimTick, false, Settings.getSkin());
        drawName(g, midlet.getUsername(), playerX, playerY);
        if (chatVisible && myMessage != null &&
            System.currentTimeMillis() - myMessageTime < 3000)
            drawMessage(g, myMessage, playerX, playerY);

        // Restores screen coordinates so the controls and menu stay fixed while the world scrolls.
        g.translate(camX, camY);

        // === СЕНСОРНЫЕ КНОПКИ ===
        if (!touchLayoutDone) {
            // Layout happens only once, so a later change in screen size is not reflected in the
            // buttons.
            touch.layout(w, h);
            touchLayoutDone = true;
        }
        touch.paint(g, w, h);

        // === МЕНЮ ===
        if (menuVisible) {
            // The menu box is centred, two thirds of the width and half the height. It only shows
            // text; a tap anywhere closes it through pointerPressed.
            int mw = w * 2 / 3, mh = h / 2;
            int mx = (w - mw) / 2, my = (h - mh) / 2;
            g.setColor(0x16213E);
            g.fillRect(mx, my, mw, mh);
            g.setColor(0x00A2E8);
            g.drawRect(mx, my, mw, mh);
            g.setFont(FONT_BOLD);
            g.setColor(COL_GOLD);
            g.drawString("Меню", mx + mw / 2, my + 15 - FONT_BOLD.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            g.setFont(FONT_SMALL);
            g.setColor(0xDDDDDD);
            g.drawString("Чат — открыть чат", mx + 10, my + 40, Graphics.LEFT | Graphics.TOP);
            g.drawString("Выход — в лобби", mx + 10, my + 60, Graphics.LEFT | Graphics.TOP);
            g.drawString("Тап — закрыть", mx + 10, my + 80, Graphics.LEFT | Graphics.TOP);
        }
    }
}
