/*
 * Holds key bindings and option flags in static fields and saves them as one pipe-separated UTF-8
 * record in the JavaBloxSettings record store. The fields are the up, down, left, right, place and
 * break keys, then sound, chat, fps and skin; save writes them in that order and load reads them
 * back in the same order. Setters change memory only, so callers must call save to keep changes;
 * resetToDefaults saves on its own. Storage errors are swallowed, and the values in memory stay as
 * they were.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public class Settings {
    /**
     * Flags use 1 and 0, but chat is inverted: 0 means the chat is visible.
     */
    private static int sound = 1;
    private static int chat = 0;
    private static int fps = 1;
    private static int skin = 0;

    private static int keyUp = Canvas.KEY_NUM2;
    private static int keyDown = Canvas.KEY_NUM8;
    private static int keyLeft = Canvas.KEY_NUM4;
    private static int keyRight = Canvas.KEY_NUM6;
    private static int keyPlace = Canvas.KEY_NUM5;
    private static int keyBreak = Canvas.KEY_NUM0;

    /**
     * Keeps the skin index within 0 to 63: 70 becomes 63 and −3 becomes 0.
     */
    private static int clampSkin(int value) {
        if (value < 0) {
            return 0;
        }
        if (value > 63) {
            return 63;
        }
        return value;
    }

    /**
     * Reads record 1, creating the store if needed; with the defaults that record is
     * 50|56|52|54|53|48|1|0|1|0, because the digit key codes equal their character codes. Each
     * field is parsed on its own, so one bad number leaves only that setting unchanged. Fewer than
     * eight fields loads nothing, eight loads the keys, sound and chat, and fps and skin need nine
     * and ten fields.
     */
    public static void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JavaBloxSettings", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                String str = new String(data, "UTF-8");
                String[] parts = split(str, '|');
                if (parts.length >= 8) {
                    try {
                        keyUp = Integer.parseInt(parts[0].trim());
                    } catch (Exception e) {
                    }
                    try {
                        keyDown = Integer.parseInt(parts[1].trim());
                    } catch (Exception e) {
                    }
                    try {
                        keyLeft = Integer.parseInt(parts[2].trim());
                    } catch (Exception e) {
                    }
                    try {
                        keyRight = Integer.parseInt(parts[3].trim());
                    } catch (Exception e) {
                    }
                    try {
                        keyPlace = Integer.parseInt(parts[4].trim());
                    } catch (Exception e) {
                    }
                    try {
                        keyBreak = Integer.parseInt(parts[5].trim());
                    } catch (Exception e) {
                    }
                    try {
                        sound = Integer.parseInt(parts[6].trim());
                    } catch (Exception e) {
                    }
                    try {
                        chat = Integer.parseInt(parts[7].trim());
                    } catch (Exception e) {
                    }
                }
                if (parts.length >= 9) {
                    try {
                        fps = Integer.parseInt(parts[8].trim());
                    } catch (Exception e) {
                    }
                }
                if (parts.length >= 10) {
                    try {
                        skin = clampSkin(Integer.parseInt(parts[9].trim()));
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Overwrites record 1 when the store already holds a record and otherwise adds one, which gets
     * id 1 in a new store, so load can find it.
     */
    public static void save() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("JavaBloxSettings", true);
            StringBuffer sb = new StringBuffer();
            sb.append(keyUp).append('|');
            sb.append(keyDown).append('|');
            sb.append(keyLeft).append('|');
            sb.append(keyRight).append('|');
            sb.append(keyPlace).append('|');
            sb.append(keyBreak).append('|');
            sb.append(sound).append('|');
            sb.append(chat).append('|');
            sb.append(fps).append('|');
            sb.append(clampSkin(skin));
            byte[] data = sb.toString().getBytes("UTF-8");
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Restores the field initializer values and saves them at once.
     */
    public static void resetToDefaults() {
        keyUp = Canvas.KEY_NUM2;
        keyDown = Canvas.KEY_NUM8;
        keyLeft = Canvas.KEY_NUM4;
        keyRight = Canvas.KEY_NUM6;
        keyPlace = Canvas.KEY_NUM5;
        keyBreak = Canvas.KEY_NUM0;
        sound = 1;
        chat = 0;
        fps = 1;
        skin = 0;
        save();
    }

    /**
     * Unknown names are ignored; a null name throws NullPointerException.
     */
    public static void setKey(String direction, int keyCode) {
        if (direction.equals("up")) {
            keyUp = keyCode;
        } else if (direction.equals("down")) {
            keyDown = keyCode;
        } else if (direction.equals("left")) {
            keyLeft = keyCode;
        } else if (direction.equals("right")) {
            keyRight = keyCode;
        } else if (direction.equals("place")) {
            keyPlace = keyCode;
        } else if (direction.equals("break")) {
            keyBreak = keyCode;
        }
    }

    /**
     * Only a value of exactly 1 turns off, so a stored 5 toggles to 1; toggleChat and toggleFps
     * test for 0 instead, so there a stored 5 becomes 0.
     */
    public static void toggleSound() {
        sound = (sound == 1) ? 0 : 1;
    }

    public static void toggleChat() {
        chat = (chat == 0) ? 1 : 0;
    }

    public static void toggleFps() {
        fps = (fps == 0) ? 1 : 0;
    }

    public static int getKeyUp() {
        return keyUp;
    }

    public static int getKeyDown() {
        return keyDown;
    }

    public static int getKeyLeft() {
        return keyLeft;
    }

    public static int getKeyRight() {
        return keyRight;
    }

    public static int getKeyPlace() {
        return keyPlace;
    }

    public static int getKeyBreak() {
        return keyBreak;
    }

    public static int getSound() {
        return sound;
    }

    public static int getChat() {
        return chat;
    }

    public static int getFps() {
        return fps;
    }

    public static int getSkin() {
        return clampSkin(skin);
    }

    public static boolean isSoundOn() {
        return sound == 1;
    }

    /**
     * True when chat is 0, which matches the 0/1 flip in toggleChat.
     */
    public static boolean isChatVisible() {
        return chat == 0;
    }

    public static boolean isFpsVisible() {
        return fps == 1;
    }

    public static void setFpsVisible(boolean visible) {
        fps = visible ? 1 : 0;
    }

    public static void setSkin(int index) {
        skin = clampSkin(index);
    }

    private static String[] split(String s, char ch) {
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
}
