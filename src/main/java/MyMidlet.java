/*
 * Owns the Display, the login results and the server base URL. On first start it loads Settings,
 * applies the optional Server-URL application property and shows LoginForm, which later stores the
 * session key, username and id here.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * JavaBlox MIDlet.
 * Формат успешного ответа сервера на вход: SUCCESS|sk|un|jbid
 */
public class MyMidlet extends MIDlet {

    private Display display;
    private String sessionKey = "";
    private String username = "";
    private String javabloxId = "";
    /**
     * Keeps startApp from building a new login screen when the app resumes after a pause.
     */
    private boolean isInitialized = false;

    private static final String BACKUP_SERVER = "https://game.example/";
    private String serverUrl = "https://game.example/";

    public MyMidlet() {
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        if (!isInitialized) {
            Settings.load();
            setServerUrl(getAppProperty("Server-URL"));
            display.setCurrent(new LoginForm(this));
            isInitialized = true;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void log(Object msg) {
        System.out.println("[JB] " + msg);
    }

    public Display getDisplay() {
        return display;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String k) {
        sessionKey = k;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String u) {
        username = u;
    }

    public String getJavabloxId() {
        return javabloxId;
    }

    public void setJavabloxId(String id) {
        javabloxId = id;
    }

    /**
     * Uses the built-in address when the URL is unset and adds a slash if one is missing, so
     * callers can append a path directly.
     */
    public String getServerUrl() {
        if (serverUrl == null || serverUrl.length() == 0) {
            return "https://game.example/";
        }
        return serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
    }

    /**
     * Null or blank input is ignored and the current URL stays; other input is trimmed and given a
     * trailing slash, so x/api becomes x/api/.
     */
    public void setServerUrl(String url) {
        if (url == null) {
            return;
        }
        url = url.trim();
        if (url.length() == 0) {
            return;
        }
        if (!url.endsWith("/")) {
            url += "/";
        }
        serverUrl = url;
    }

    public static String getBackupServer() {
        return BACKUP_SERVER;
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
