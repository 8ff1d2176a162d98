/*
 * Shows a scrollable lobby list of places fetched over HTTP, plays looping menu music, and opens a
 * GameCanvas for the place picked by key or tap. The constructor starts the music, the first load
 * and two threads: one repaints every 80 ms while running is true, the other only sleeps. A load
 * runs the request on its own thread and parses it into fresh id and name vectors. It then hands
 * the result to the UI thread through callSerially, which swaps the vectors in, retries, or moves
 * the midlet to the backup server once. paint draws the list and records each visible row's
 * position, which pointerPressed reads to map a tap to a place.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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

public class LobbyForm extends Canvas implements Runnable, CommandListener {

    private MyMidlet midlet;
    /**
     * The two vectors are parallel: element i of each belongs to the same place. They are only
     * replaced together on the UI thread, which paint relies on when it reads a name for each id
     * index.
     */
    private Vector placeIds, placeNames;
    /**
     * Index into placeIds of the highlighted place; keys clamp it to the list, and a successful
     * load pulls it back inside a shorter list.
     */
    private int selectedIndex;
    /**
     * Index of the first place drawn; paint recomputes it every frame so the selection stays
     * visible.
     */
    private int scrollOffset = 0;
    /**
     * Volatile because the repaint and sleep threads read it while the UI thread clears it on
     * entering a place or exiting; once it is false, both threads end and failed loads are no
     * longer retried.
     */
    private volatile boolean running = true;
    private String statusMsg = "Загрузка...";
    /**
     * Guards against overlapping loads: it is set before the network thread starts and cleared
     * only in the callSerially result handler. It also drives the loading row in paint.
     */
    private boolean loadingPlaces = false;

    private Command cmdExit;

    // Для тап-преобразования: ми запам'ятовуємо y-позиції видимих рядків
    private int[] itemY = new int[0];
    /**
     * Row heights matching itemY by place index; zero marks a place not drawn in the last frame,
     * so taps ignore it.
     */
    private int[] itemH = new int[0];

    // Автоматична зміна на резервний сервер
    private boolean switchedToBackup = false;
    /**
     * Consecutive failed loads since the last success or server switch, compared against
     * MAX_LOAD_RETRIES.
     */
    private int loadRetryCount = 0;
    private static final int MAX_LOAD_RETRIES = 3;

    // Фонова музика меню
    private Player musicPlayer = null;

    public LobbyForm(MyMidlet m, String ignored) {
        midlet = m;
        placeIds = new Vector();
        placeNames = new Vector();
        selectedIndex = 0;

        setFullScreenMode(true);
        cmdExit = new Command("Выход", Command.EXIT, 1);
        addCommand(cmdExit);
        setCommandListener(this);

        // Запускаем фоновую музыку
        startMenuMusic();

        loadPlacesFromServer();
        new Thread(this).start();

        // Окремий потік лише для перемальовування;
        // основний run() нічого не робить — завантаження йде через callSerially
        new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        // serviceRepaints makes the queued repaint finish before the sleep, so the
                        // list is redrawn about 12 times a second; any exception, such as an
                        // interrupt, ends the loop.
                        LobbyForm.this.repaint();
                        LobbyForm.this.serviceRepaints();
                        Thread.sleep(80);
                    } catch (Exception e) { return; }
                }
            }
        }).start();
    }

    /**
     * Only keeps a thread alive until running turns false, checking every 5 seconds, so it can
     * outlive the lobby by up to that long; it does no loading or drawing.
     */
    public void run() {
        while (running) {
            try { Thread.sleep(5000); } catch (Exception e) { }
        }
    }

    private void startMenuMusic() {
        // Stopping first releases any player left from an earlier call, so only one menu track
        // plays.
        stopMenuMusic();
        try {
            InputStream is = getClass().getResourceAsStream("/menu.mid");
            if (is != null) {
                musicPlayer = Manager.createPlayer(is, "audio/midi");
                musicPlayer.realize();
                musicPlayer.prefetch();
                // A loop count of -1 repeats the MIDI indefinitely, and realize and prefetch
                // acquire resources before start. Any failure is only logged, and the lobby then
                // works without sound.
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            } else {
                MyMidlet.log("menu.mid not found in JAR");
            }
        } catch (Exception e) {
            MyMidlet.log("menu music err: " + e);
        }
    }

    private void stopMenuMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                // Stop, deallocate, then close releases the player fully; clearing the field makes
                // hideNotify and showNotify skip it afterwards.
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception e) { }
    }

    protected void hideNotify() {
        // Pauses the music while another screen covers the canvas, stopping only a player in
        // STARTED state; showNotify resumes the same player.
        try { if (musicPlayer != null) { if (musicPlayer.getState() == Player.STARTED) musicPlayer.stop(); } }
        catch (Exception e) { }
    }

    protected void showNotify() {
        try { if (musicPlayer != null) musicPlayer.start(); }
        catch (Exception e) { }
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        // getGameAction can throw for a key code with no game action, in which case action stays 0
        // and only the number keys match.
        try { action = getGameAction(keyCode); } catch (Exception e) { }
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            // Вверх к предыдущему элементу
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = 0;
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            // Вниз к следующему элементу
            selectedIndex++;
            // On an empty list size()-1 is -1, so the index is pinned to 0, and enterSelectedPlace
            // then returns without doing anything.
            if (selectedIndex > placeIds.size() - 1) selectedIndex = Math.max(0, placeIds.size() - 1);
        } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
            enterSelectedPlace();
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        // The hit test uses positions from the last paint, and a tap both selects and enters the
        // place. Bounds are inclusive, so a y on a row's bottom edge counts for that row.
        for (int i = 0; i < itemY.length; i++) {
            if (itemH[i] > 0 && y >= itemY[i] && y <= itemY[i] + itemH[i]) {
                selectedIndex = i;
                enterSelectedPlace();
                return;
            }
        }
    }
    protected void pointerDragged(int x, int y) { }
    protected void pointerReleased(int x, int y) { }

    private void enterSelectedPlace() {
        // Both checks keep a stale index from reaching elementAt after the list has shrunk.
        if (placeIds.size() == 0) return;
        if (selectedIndex < 0 || selectedIndex >= placeIds.size()) return;
        String selectedId = (String) placeIds.elementAt(selectedIndex);
        // Clearing running ends the repaint and sleep threads and stops load retries before
        // control passes to the GameCanvas, which receives the place id string as read from the
        // server.
        running = false;
        stopMenuMusic();
        midlet.getDisplay().setCurrent(new GameCanvas(midlet, selectedId));
    }

    private void loadPlacesFromServer() {
        // A second call while a request is pending is dropped; the retry paths first clear
        // loadingPlaces in the result handler, then call here again.
        if (loadingPlaces) return;
        loadingPlaces = true;
        statusMsg = "Загрузка...";

        // Мережа — у фоновому потоці; модифікація UI — через callSerially
        new Thread(new Runnable() {
            public void run() {
                final Vector newIds = new Vector();
                final Vector newNames = new Vector();
                String errorText = null;
                boolean shouldSwitchBackup = false;
                try {
                    // The places path is appended to the midlet's current server URL, so after a
                    // switch the backup server is queried.
                    String resp = get(midlet.getServerUrl() + "places");
                    MyMidlet.log("[PLACES] " + resp);

                    if (resp == null || resp.length() == 0) {
                        errorText = "Пустой ответ";
                    } else if (isBeginZero(resp)) {
                        // A response containing begin 0, begin0 or begin null in any case requests
                        // the backup server instead of being parsed or shown.
                        shouldSwitchBackup = true;
                    } else if (resp.startsWith("OK|")) {
                        // Expected body: OK| followed by records split on ';', each record
                        // id|name|mode split on '|'. Example: "OK|7|Castle|Sandbox;8|Race|obby"
                        // keeps only id 7 with name Castle, because only a trimmed, lower-cased
                        // mode of sandbox is listed; empty records and those with fewer than three
                        // fields are skipped.
                        String data = resp.substring(3);
                        if (data.trim().length() > 0) {
                            String[] placesArr = split(data, ';');
                            for (int i = 0; i < placesArr.length; i++) {
                                if (placesArr[i].length() == 0) continue;
                                String[] parts = split(placesArr[i], '|');
                                if (parts.length >= 3) {
                                    String mode = parts[2].trim().toLowerCase();
                                    if ("sandbox".equals(mode)) {
                                        newIds.addElement(parts[0]);
                                        newNames.addElement(parts[1]);
                                    }
                                }
                            }
                        }
                        // This runs on the network thread, unlike the other counter updates; an OK
                        // reply resets the failure count even when it lists no places.
                        loadRetryCount = 0;
                    } else if (resp.startsWith("ERROR|")) {
                        String errMsg = resp.substring(6);
                        errorText = (errMsg.length() > 0) ? errMsg : "Ошибка сервера";
                    } else {
                        errorText = "Неверный ответ";
                    }
                } catch (Throwable e) {
                    String emsg = e.getMessage();
                    if (emsg == null) emsg = "нет соединения";
                    errorText = "Сеть: " + emsg;
                    // The same begin-0 test is applied to the exception text, so a network error
                    // mentioning it also triggers the switch.
                    if (isBeginZero(errorText) && !switchedToBackup) shouldSwitchBackup = true;
                }

                final boolean switchBackup = shouldSwitchBackup;
                final String finalErr = errorText;

                // Every field change that paint reads happens inside this handler on the UI
                // thread, so the list vectors are never replaced mid-draw.
                midlet.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        loadingPlaces = false;
                        // The backup switch happens at most once per lobby, because
                        // switchedToBackup is never reset. It also zeroes the failure count, then
                        // reloads from the new URL after a 300 ms pause taken on the UI thread.
                        if (switchBackup && !switchedToBackup) {
                            switchedToBackup = true;
                            loadRetryCount = 0;
                            midlet.setServerUrl(MyMidlet.getBackupServer());
                            statusMsg = "Смена сервера...";
                            repaint();
                            try { Thread.sleep(300); } catch (Exception e2) { }
                            loadPlacesFromServer();
                            return;
                        }
                        if (finalErr != null) {
                            loadRetryCount++;
                            // Failed loads are retried, and the third consecutive one switches to
                            // the backup server; after that, errors are only shown.
                            if (loadRetryCount >= MAX_LOAD_RETRIES && !switchedToBackup) {
                                switchedToBackup = true;
                                loadRetryCount = 0;
                                midlet.setServerUrl(MyMidlet.getBackupServer());
                                statusMsg = "Смена сервера...";
                                repaint();
                                try { Thread.sleep(300); } catch (Exception e2) { }
                                loadPlacesFromServer();
                                return;
                            }
                            statusMsg = finalErr;
                            repaint();
                            // Before the switch, each error waits 300 ms and reloads; after it,
                            // the message stays on screen with no further attempts.
                            if (running && !switchedToBackup) {
                                try { Thread.sleep(300); } catch (Exception e2) { }
                                loadPlacesFromServer();
                            }
                            return;
                        }
                        // Fresh vectors replace the old ones rather than being merged, so places
                        // the server no longer lists disappear.
                        placeIds = newIds;
                        placeNames = newNames;
                        statusMsg = (placeIds.size() == 0) ? "Плейсов пока нет" : ("Плейсов: " + placeIds.size());
                        // Example: selectedIndex 5 with 3 new places becomes 2, and an empty list
                        // gives 0.
                        if (selectedIndex >= placeIds.size()) {
                            selectedIndex = Math.max(0, placeIds.size() - 1);
                        }
                        repaint();
                    }
                });
            }
        }).start();
    }

    /**
     * Case-insensitive substring test; null gives false.
     */
    private boolean isBeginZero(String text) {
        if (text == null) return false;
        String low = text.toLowerCase();
        return (low.indexOf("begin 0") != -1
             || low.indexOf("begin0") != -1
             || low.indexOf("begin null") != -1);
    }

    private String get(String urlText) throws Exception {
        HttpConnection conn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            // The connection, stream and buffer are closed in finally on every path, in reverse
            // order of opening, with close failures ignored. Exceptions from opening or reading
            // propagate to the caller.
            conn = (HttpConnection) Connector.open(urlText);
            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "JavaBlox");
            is = conn.openInputStream();
            baos = new ByteArrayOutputStream();
            int ch;
            while ((ch = is.read()) != -1) baos.write(ch);
            // Bytes are read one at a time until end of stream, decoded as UTF-8 and trimmed, so
            // surrounding whitespace or a trailing newline never reaches the prefix checks.
            return new String(baos.toByteArray(), "UTF-8").trim();
        } finally {
            if (baos != null) { try { baos.close(); } catch (Exception e) { } }
            if (is != null) { try { is.close(); } catch (Exception e) { } }
            if (conn != null) { try { conn.close(); } catch (Exception e) { } }
        }
    }

    private String[] split(String str, char delim) {
        // Keeps empty fields: "a;;b" gives three parts, and "a;" gives "a" and an empty string.
        // Null or empty input gives a zero-length array.
        if (str == null || str.length() == 0) return new String[0];
        Vector parts = new Vector();
        int start = 0;
        int idx;
        while ((idx = str.indexOf(delim, start)) != -1) {
            parts.addElement(str.substring(start, idx));
            start = idx + 1;
        }
        parts.addElement(str.substring(start));
        String[] arr = new String[parts.size()];
        parts.copyInto(arr);
        return arr;
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Font fontN   = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fontB   = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_SMALL);

        // Row height is the small font height plus 6; with a 14-pixel font, rows are 20 pixels
        // tall and the footer is 18.
        int rowH    = fontN.getHeight() + 6;
        int headerH = fontB.getHeight() + 6;
        int footerH = fontN.getHeight() + 4;

        // ── Фон ──────────────────────────────────────────────────
        g.setColor(0x1a1a2e);
        g.fillRect(0, 0, w, h);

        // ── Хедер ────────────────────────────────────────────────
        g.setColor(0x16213e);
        g.fillRect(0, 0, w, headerH);
        g.setColor(0x00A2E8);
        g.fillRect(0, headerH - 2, w, 2);

        g.setFont(fontB);
        g.setColor(0xFFD54F);
        g.drawString("ЛОББИ", w / 2, headerH / 2 - fontB.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

        // ── Имя пользователя ─────────────────────────────────────
        int y = headerH + 3;
        g.setFont(fontN);
        g.setColor(0x1E2A4A);
        g.fillRect(3, y, w - 6, rowH - 2);
        g.setColor(0xFFFFFF);
        String nm = midlet.getUsername();
        if (nm == null) nm = "—";
        // Characters are dropped from the end until the name plus "..." fits within w minus 40
        // pixels, keeping at least 3 characters, and then the ellipsis is appended; the margin
        // leaves room for the skin square.
        if (fontN.stringWidth(nm) > w - 40) {
            while (nm.length() > 3 && fontN.stringWidth(nm + "...") > w - 40)
                nm = nm.substring(0, nm.length() - 1);
            nm = nm + "...";
        }
        g.drawString(nm, 6, y + (rowH - 2) / 2 - fontN.getHeight() / 2, Graphics.LEFT | Graphics.TOP);

        // Цветная точка-квадрат с цветом текущего скина справа
        int sqSize = rowH - 6;
        // The square is the row height minus 6, at least 8 pixels, filled with the colour
        // GameCanvas maps from the saved skin.
        if (sqSize < 8) sqSize = 8;
        g.setColor(GameCanvas.colorForSkinStatic(Settings.getSkin()));
        g.fillRect(w - sqSize - 6, y + 2, sqSize, sqSize);
        g.setColor(0x000000);
        g.drawRect(w - sqSize - 6, y + 2, sqSize, sqSize);

        y += rowH;

        // ── Индикатор загрузки ───────────────────────────────────
        if (loadingPlaces) {
            g.setColor(0x1E3A4A);
            g.fillRect(3, y, w - 6, rowH);
            g.setColor(0x00A2E8);
            g.drawString("Загрузка плейсов...", 6, y + rowH / 2 - fontN.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            y += rowH + 2;
        }

        // ── Список плейсов ───────────────────────────────────────
        y += 4;
        int listTop = y;
        int listBottom = h - footerH - 2;
        int listH = listBottom - listTop;
        if (listH < rowH) listH = rowH;
        // Each row takes rowH plus a 2-pixel gap. Example: rowH 20, listTop 60, h 320 and footer
        // 18 give listBottom 300, listH 240 and 240/22 = 10 visible rows; at least one row is
        // always counted.
        int maxVisible = listH / (rowH + 2);
        if (maxVisible < 1) maxVisible = 1;

        // Автоскролл
        if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
        // Scrolling follows the selection: with 10 visible rows, selecting index 12 from offset 0
        // moves the offset to 3. The offset is then clamped to 0..size-maxVisible, so the end of
        // the list fills the view.
        if (selectedIndex >= scrollOffset + maxVisible) scrollOffset = selectedIndex - maxVisible + 1;
        if (scrollOffset < 0) scrollOffset = 0;
        int maxScroll = placeIds.size() - maxVisible;
        if (maxScroll < 0) maxScroll = 0;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;

        // Регистрируем позиции пунктов для тач
        itemY = new int[placeIds.size()];
        // Both arrays are rebuilt every frame, sized to the whole list and indexed by place index;
        // only rows drawn below get a non-zero height.
        itemH = new int[placeIds.size()];

        int drawY = listTop;
        for (int i = scrollOffset; i < placeIds.size() && i < scrollOffset + maxVisible; i++) {
            boolean sel = (i == selectedIndex);

            // Запам'ятовуємо позицію для тапа
            itemY[i] = drawY;
            itemH[i] = rowH;

            if (sel) {
                g.setColor(0x00A2E8);
                g.fillRect(3, drawY, w - 6, rowH);
                g.setColor(0xFFD54F);
                g.fillRect(3, drawY, 3, rowH);
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x252540);
                g.fillRect(3, drawY, w - 6, rowH);
                g.setColor(0xDDDDDD);
            }
            g.setFont(fontN);
            // Обрезаем имя если не влезает
            String dispName = (String) placeNames.elementAt(i);
            if (fontN.stringWidth(dispName) > w - 40) {
                while (dispName.length() > 3 && fontN.stringWidth(dispName + "...") > w - 40)
                    dispName = dispName.substring(0, dispName.length() - 1);
                dispName = dispName + "...";
            }
            g.drawString(dispName, 10, drawY + rowH / 2 - fontN.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
            drawY += rowH + 2;
        }

        // Пусто
        if (placeIds.size() == 0 && !loadingPlaces) {
            // statusMsg is drawn only when the list is empty and no load is pending, so it shows
            // errors, the switching message or the empty-list text.
            g.setColor(0x888888);
            g.setFont(fontN);
            g.drawString(statusMsg, w / 2, listTop + 20 - fontN.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        }

        // ── Скроллбар ────────────────────────────────────────────
        if (placeIds.size() > maxVisible) {
            int sbX = w - 4;
            int sbY = listTop;
            int sbH = maxVisible * (rowH + 2);
            if (sbH > listBottom - listTop) sbH = listBottom - listTop;
            g.setColor(0x333355);
            g.fillRect(sbX - 2, sbY, 3, sbH);
            // The thumb is sized by the visible share, at least 6 pixels. Example: with sbH 220
            // and 10 of 20 places visible, thumbH is 110, and offset 5 of a maximum of 10 places
            // it 55 pixels down.
            int thumbH = sbH * maxVisible / placeIds.size();
            if (thumbH < 6) thumbH = 6;
            int thumbY = sbY + (sbH - thumbH) * scrollOffset / Math.max(1, placeIds.size() - maxVisible);
            g.setColor(0x00A2E8);
            g.fillRect(sbX - 2, thumbY, 3, thumbH);
        }

        // ── Подсказка внизу ──────────────────────────────────────
        g.setColor(0x16213e);
        g.fillRect(0, h - footerH, w, footerH);
        g.setColor(0xCCCCCC);
        g.setFont(fontN);
        g.drawString("Тап по плейсу — играть", w / 2, h - footerH / 2 - fontN.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }

    public void commandAction(Command c, Displayable d) {
        // Exit clears running and stops the music before the midlet quits, which ends the repaint
        // and sleep threads.
        if (c == cmdExit) {
            running = false;
            stopMenuMusic();
            midlet.exit();
        }
    }
}
