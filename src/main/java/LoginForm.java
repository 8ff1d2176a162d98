/*
 * Logs in as a guest over HTTP while a full-screen splash shows progress, then opens the lobby on
 * success. The constructor starts a repaint loop and, through autoLogin, a login thread whose
 * reply goes to handleAuth. Failures go to handleFailure, which starts a new attempt after a pause
 * and switches once to the backup server after repeated failures or certain reply text. statusMsg,
 * running, retryCount and switchedToBackup are shared by these threads and the exit command.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoginForm extends Canvas implements CommandListener {

    private MyMidlet midlet;
    /**
     * Written by the login thread at each stage and read by paint on the repaint thread.
     */
    private String statusMsg = "Подключение к серверу...";
    /**
     * Cleared on success or exit; this ends the repaint loop and stops further login attempts from
     * being scheduled.
     */
    private boolean running = true;
    private Command cmdExit;
    /**
     * Failures against the current server; reset to 0 on success and when switching servers.
     */
    private int retryCount = 0;
    /**
     * Set only in switchToBackup, and every caller checks it first, so the switch happens at most
     * once per form.
     */
    private boolean switchedToBackup = false;
    /**
     * With the check in handleFailure, each server gets four attempts: failures 1 to 3 retry, and
     * the fourth switches servers or gives up.
     */
    private static final int MAX_RETRIES = 4;

    public LoginForm(MyMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);

        cmdExit = new Command("Выйти", Command.EXIT, 1);
        addCommand(cmdExit);
        setCommandListener(this);

        autoLogin();

        // serviceRepaints makes each frame finish before the 80 ms sleep, so there are at most
        // about 12 frames a second; the loop ends when running is false or the sleep throws.
        new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        repaint();
                        serviceRepaints();
                        Thread.sleep(80);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * The request runs on its own thread so the constructor and UI thread do not block; any
     * exception from post becomes a failure with its message after a network prefix.
     */
    private void autoLogin() {
        statusMsg = "Вход как гость...";
        repaint();
        new Thread(new Runnable() {
            public void run() {
                try {
                    String response = post(midlet.getServerUrl() + "auth", "action=guest");
                    handleAuth(response);
                } catch (Exception e) {
                    handleFailure("Сеть: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * A reply such as SUCCESS|k|name|42 splits into four fields that become the session key,
     * username and id; any other reply is an error whose text is the second field when that field
     * is not blank.
     */
    private void handleAuth(String response) {
        // ключ сессии в лог не пишем
        MyMidlet.log("[LOGIN] " + (response != null && response.startsWith("SUCCESS") ? "SUCCESS" : response));

        if (response == null || response.length() == 0) {
            handleFailure("Пустой ответ");
            return;
        }

        // Text containing begin 0, begin0 or begin null moves to the backup server without using a
        // retry; once on the backup, such replies go through normal parsing.
        if (isBeginZero(response) && !switchedToBackup) {
            switchToBackup();
            return;
        }

        String[] parts = split(response, '|');

        if (parts.length >= 4 && parts[0].trim().equals("SUCCESS")) {
            retryCount = 0;
            midlet.setSessionKey(parts[1].trim());
            midlet.setUsername(parts[2].trim());
            midlet.setJavabloxId(parts[3].trim());
            statusMsg = "Успех!";
            repaint();
            try {
                // Short pause so the success message can be drawn before the screen changes.
                Thread.sleep(200);
            } catch (Exception e) {
            }
            // Cleared before the screen switch so that the repaint loop ends.
            running = false;
            midlet.getDisplay().setCurrent(new LobbyForm(midlet, midlet.getUsername()));
        } else {
            String err = (parts.length >= 2 && parts[1].trim().length() > 0)
                    ? parts[1].trim() : "Ошибка сервера";
            handleFailure(err);
        }
    }

    /**
     * Returns at once when running is false, so no retry follows an exit or success. Trace:
     * failures 1 to 3 show retry n/4 and try again after 2 s; failure 4 switches to the backup and
     * resets the count; the fourth failure on the backup leaves the can't-connect message, for
     * eight attempts in all.
     */
    private void handleFailure(String error) {
        if (!running) {
            return;
        }

        if (isBeginZero(error) && !switchedToBackup) {
            switchToBackup();
            return;
        }

        retryCount++;
        if (retryCount >= MAX_RETRIES) {
            if (!switchedToBackup) {
                switchToBackup();
                return;
            }
            statusMsg = "Не удалось подключиться";
            repaint();
            return;
        }

        statusMsg = "Ошибка, повтор " + retryCount + "/" + MAX_RETRIES;
        repaint();
        try {
            // The wait runs on the thread that just failed; the next attempt starts a fresh
            // thread, and this one ends after returning.
            Thread.sleep(2000);
        } catch (Exception e) {
        }
        // Checked again because exit may be chosen during the wait.
        if (running) {
            autoLogin();
        }
    }

    /**
     * Resetting the count gives the backup its own four attempts, and later getServerUrl calls
     * return the backup address.
     */
    private void switchToBackup() {
        switchedToBackup = true;
        retryCount = 0;
        statusMsg = "Смена сервера...";
        repaint();
        midlet.setServerUrl(MyMidlet.getBackupServer());
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
        if (running) {
            autoLogin();
        }
    }

    /**
     * Case-insensitive search across the whole text, so the phrase counts anywhere in a reply or
     * an error message.
     */
    private boolean isBeginZero(String text) {
        if (text == null) {
            return false;
        }
        String lower = text.toLowerCase();
        return lower.indexOf("begin 0") != -1
                || lower.indexOf("begin0") != -1
                || lower.indexOf("begin null") != -1;
    }

    /**
     * Sends data as a UTF-8 form body and returns the full reply decoded as UTF-8 and trimmed;
     * exceptions from opening, writing or reading reach the caller.
     */
    private String post(String url, String data) throws Exception {
        HttpConnection conn = null;
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        try {
            conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("User-Agent", "JavaBlox");
            os = conn.openOutputStream();
            os.write(data.getBytes("UTF-8"));
            os.flush();
            is = conn.openInputStream();
            bos = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                bos.write(b);
            }
            return new String(bos.toByteArray(), "UTF-8").trim();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Keeps empty fields: a|b| gives a, b and an empty string, while null or empty input gives no
     * elements.
     */
    private String[] split(String s, char ch) {
        if (s == null || s.length() == 0) {
            return new String[0];
        }
        Vector v = new Vector();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(ch, start)) != -1) {
            v.addElement(s.substring(start, pos));
            start = pos + 1;
        }
        v.addElement(s.substring(start));
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * With a 20 px bold font the header is 30 px tall, the title's top is at 15 − 10 = 5 so the
     * title is centred, and the accent line fills rows 28 and 29.
     */
    protected void paint(Graphics g) {
        int W = getWidth();
        int H = getHeight();

        Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        int headerH = fontLarge.getHeight() + 10;

        g.setColor(0x1A1A2E);
        g.fillRect(0, 0, W, H);

        g.setColor(0x16213E);
        g.fillRect(0, 0, W, headerH);

        g.setColor(0xA2E8);
        g.fillRect(0, headerH - 2, W, 2);

        g.setFont(fontLarge);
        g.setColor(0xFFD54F);
        g.drawString("JAVABLOX WEB", W / 2, headerH / 2 - fontLarge.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

        g.setFont(fontLarge);
        g.setColor(0xFFD54F);
        // The name's baseline sits 20 px above the middle and the status line's baseline 4 px
        // below it, so the two stay stacked at any screen height.
        g.drawString("JavaBlox", W / 2, H / 2 - 20,
                Graphics.HCENTER | Graphics.BASELINE);

        g.setFont(fontSmall);
        g.setColor(0xCCCCCC);
        g.drawString(statusMsg, W / 2, H / 2 + 4,
                Graphics.HCENTER | Graphics.BASELINE);

        g.setColor(0x16213E);
        // The footer is a fixed 14 px strip; text whose top is at H − 7 minus half the font height
        // is centred on it.
        g.fillRect(0, H - 14, W, 14);
        g.setColor(0xCCCCCC);
        g.setFont(fontSmall);
        g.drawString("Автовход гостем...", W / 2, H - 7 - fontSmall.getHeight() / 2,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Clearing running first stops the repaint loop and makes any pending retry or server switch
     * return without starting a new login.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == cmdExit) {
            running = false;
            midlet.exit();
        }
    }
}
