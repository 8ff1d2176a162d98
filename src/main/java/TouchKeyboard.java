/*
 * Draws an on-screen keyboard in the lower part of a touch screen and turns taps into text edits.
 * layout() must run first, since paint() and pointerPressed() both read the geometry it stores.
 * paint() and pointerPressed() derive key positions with the same arithmetic, so drawn keys and
 * hit areas match. Taps append to the text (up to 100 characters), switch layout or shift, or call
 * the Listener. Pressed-key highlighting is kept in the hover fields between press and release.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TouchKeyboard {

    /**
     * onSend receives the whole current text when OK is tapped, and onCancel fires from the close
     * button; both calls are skipped while no listener is set.
     */
    public interface Listener {
        void onSend(String text);
        void onCancel();
    }

    // Три раскладки — переключаются кнопкой
    // 0 = Русский, 1 = English, 2 = Цифры/Символы
    private static final String[][] LAYOUTS = {
        { "ёйцукенгшщзхъ", "фывапролджэ", "ячсмитьбю" },
        { "qwertyuiop",   "asdfghjkl",   "zxcvbnm"    },
        { "1234567890",   "-=!@#$%^&*", "_+()[]{}:;" }
    };
    /**
     * Indexed exactly like LAYOUTS, so currentRows() can swap tables by the shift flag alone
     * without changing the row or column arithmetic.
     */
    private static final String[][] LAYOUTS_SHIFT = {
        { "ЁЙЦУКЕНГШЩЗХЪ", "ФЫВАПРОЛДЖЭ", "ЯЧСМИТЬБЮ" },
        { "QWERTYUIOP",   "ASDFGHJKL",   "ZXCVBNM"    },
        { "!@#$%^&*()",   "_+{}[]<>?/", "|\\~`\"'.,;" }
    };

    private int layoutIdx = 0;   // текущая раскладка (0/1/2)
    private boolean shift = false;

    /**
     * Set only by layout(); until it runs they are zero.
     */
    private int kbHeight, kbTop, rowH, specH, inputH;
    private String text = "";
    /**
     * Bumped once per paint() call, so the cursor's on/off rhythm is counted in frames, not time.
     */
    private int cursorBlink = 0;
    private Listener listener;
    /**
     * Row 0–2 means a character row, 3 means the special row, and -1 means no key is highlighted.
     */
    private int hoverRow = -1, hoverCol = -1;

    // Кнопки управления (X, 123)
    private int closeX, closeY, closeW, closeH;
    private int langX,  langY,  langW,  langH;

    public void setListener(Listener l) { this.listener = l; }

    public void setText(String t) { text = t == null ? "" : t; }
    public String getText()       { return text; }

    /**
     * Example for a 240×320 screen: kbHeight = 176 (within 150..280), kbTop = 144, inputH = 29,
     * rowH = (176-29-4)/4 = 35, closeW = 24 raised to 28, closeX = 208, langW = 40 raised to 44,
     * langX = 160.
     */
    public void layout(int sw, int sh) {
        kbHeight = sh * 55 / 100;
        if (kbHeight < 150) kbHeight = 150;
        if (kbHeight > sh - 40) kbHeight = sh - 40;
        kbTop = sh - kbHeight;

        inputH = kbHeight / 6;
        if (inputH < 24) inputH = 24;

        // Three character rows plus the special row share the height below the input strip, hence
        // the division by 4.
        rowH = (kbHeight - inputH - 4) / 4;
        if (rowH < 20) rowH = 20;
        specH = rowH;

        // Кнопка закрытия — справа
        closeW = sw / 10;
        if (closeW < 28) closeW = 28;
        closeH = inputH - 6;
        closeX = sw - closeW - 4;
        closeY = kbTop + 4;

        // Кнопка смены раскладки — левее кнопки закрытия
        langW = sw / 6;
        if (langW < 44) langW = 44;
        langH = inputH - 6;
        langX = closeX - langW - 4;
        langY = kbTop + 4;
    }

    private String[] currentRows() { return shift ? LAYOUTS_SHIFT[layoutIdx] : LAYOUTS[layoutIdx]; }
    private int specialKeyCount()  { return 4; }

    public void paint(Graphics g, int sw, int sh) {
        g.setColor(0x1A1A2E);
        g.fillRect(0, kbTop, sw, kbHeight);
        g.setColor(0x00A2E8);
        g.fillRect(0, kbTop, sw, 2);

        int iy = kbTop + 4;

        // ── Поле ввода ──
        int inputW = langX - 8;
        if (inputW < 40) inputW = 40;
        g.setColor(0x252540);
        g.fillRect(4, iy, inputW, inputH - 6);
        g.setColor(0x00A2E8);
        g.drawRect(4, iy, inputW, inputH - 6);

        Font fIn = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(fIn);
        g.setColor(0xFFFFFF);
        String disp = text;
        int maxW = inputW - 12;
        // Leading characters are dropped until "..." plus the rest fits, so the end of the text,
        // where the cursor is drawn, stays visible.
        if (fIn.stringWidth(disp) > maxW) {
            while (disp.length() > 1 && fIn.stringWidth("..." + disp) > maxW)
                disp = disp.substring(1);
            disp = "..." + disp;
        }
        g.drawString(disp, 8, iy + (inputH - 6) / 2 - fIn.getHeight() / 2, Graphics.LEFT | Graphics.TOP);

        cursorBlink++;
        // Visible for 20 paints, then hidden for 20.
        if ((cursorBlink / 20) % 2 == 0) {
            int cx = 8 + fIn.stringWidth(disp) + 1;
            if (cx < inputW - 2) {
                g.setColor(0x00A2E8);
                g.fillRect(cx, iy + 4, 2, inputH - 14);
            }
        }

        // ── Кнопка смены раскладки ──
        String langLabel = layoutIdx == 0 ? "РУС" : layoutIdx == 1 ? "ENG" : "123";
        if (shift) langLabel += "↑";

        g.setColor(0x16213E);
        g.fillRect(langX, langY, langW, langH);
        g.setColor(0xFFD54F);
        g.drawRect(langX, langY, langW, langH);
        g.setFont(fIn);
        g.drawString(langLabel, langX + langW / 2, langY + langH / 2 - fIn.getHeight() / 2,
                Graphics.HCENTER | Graphics.TOP);

        // ── Кнопка закрыть "X" ──
        g.setColor(0x16213E);
        g.fillRect(closeX, closeY, closeW, closeH);
        g.setColor(0xFF6B6B);
        g.drawRect(closeX, closeY, closeW, closeH);
        g.setColor(0xFF6B6B);
        int dp = closeW / 4;
        if (dp < 4) dp = 4;
        g.drawLine(closeX + dp, closeY + dp,
                   closeX + closeW - dp, closeY + closeH - dp);
        g.drawLine(closeX + closeW - dp, closeY + dp,
                   closeX + dp, closeY + closeH - dp);

        // ── Символьные ряды ──
        String[] rows = currentRows();
        int ky = iy + inputH;
        for (int r = 0; r < 3; r++) {
            String row = rows[r];
            int y = ky + r * rowH;
            int n = row.length();
            // Integer division: with sw = 240 and a 13-key row each key is 18 px wide, so the keys
            // cover only 234 px.
            int kw = sw / n;
            for (int c = 0; c < n; c++) {
                int x = c * kw;
                boolean hot = (hoverRow == r && hoverCol == c);
                drawKey(g, x, y, kw, rowH, String.valueOf(row.charAt(c)), hot);
            }
        }

        // ── Спец-ряд: [Shift][Пробел][←][ОК], по четверти ширины ──
        int sy = ky + 3 * rowH;
        // specialKeyCount() gives the four equal slots of the special row; the hit test uses the
        // same q.
        int q = sw / specialKeyCount();
        drawKey(g, 0,    sy, q, specH, "Shift", hoverRow==3 && hoverCol==0);
        drawKey(g, q,    sy, q, specH, "Пробел",hoverRow==3 && hoverCol==1);
        drawKey(g, q*2,  sy, q, specH, "←",     hoverRow==3 && hoverCol==2);
        drawKey(g, q*3,  sy, q, specH, "ОК",    hoverRow==3 && hoverCol==3);
    }

    private void drawKey(Graphics g, int x, int y, int w, int h,
                         String label, boolean hot) {
        // Keys narrower or shorter than 2 px would give non-positive rectangle sizes.
        if (w < 2 || h < 2) return;
        g.setColor(hot ? 0x00A2E8 : 0x252540);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(hot ? 0xFFFFFF : 0xDDDDDD);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(f);
        g.setColor(hot ? 0xFFFFFF : 0xDDDDDD);
        String lbl = label;
        // Cuts characters from the end until the label fits inside the key, always keeping at
        // least one character.
        while (lbl.length() > 1 && f.stringWidth(lbl) > w - 6)
            lbl = lbl.substring(0, lbl.length() - 1);
        g.drawString(lbl, x + w / 2, y + h / 2 - f.getHeight() / 2,
                Graphics.HCENTER | Graphics.TOP);
    }

    public void pointerPressed(int px, int py, int sw, int sh) {
        // Taps above the keyboard area are ignored.
        if (py < kbTop) return;
        int iy = kbTop + 4;

        // Кнопка закрыть
        if (px >= closeX && px <= closeX + closeW && py >= closeY && py <= closeY + closeH) {
            if (listener != null) listener.onCancel();
            hoverRow = -1; hoverCol = -1;
            return;
        }

        // Кнопка смены раскладки
        if (px >= langX && px <= langX + langW && py >= langY && py <= langY + langH) {
            nextLayout();
            return;
        }

        int ky = iy + inputH;
        // The strip between the input field and the first key row does nothing.
        if (py < ky) return;

        // Символьные ряды
        if (py < ky + 3 * rowH) {
            // With ky = 177 and rowH = 35, a tap at py = 220 gives r = 1.
            int r = (py - ky) / rowH;
            if (r >= 0 && r <= 2) {
                String row = currentRows()[r];
                int n = row.length();
                if (n < 1) return;
                int kw = sw / n;
                int col = px / kw;
                // Rejects the leftover pixels at the right edge, e.g. px 234..239 gives col 13 in
                // a 13-key row.
                if (col < 0 || col >= n) return;
                hoverRow = r; hoverCol = col;
                // The key stays highlighted even when the 100-character limit blocks the append.
                if (text.length() < 100) text += row.charAt(col);
            }
            return;
        }

        // Спец-ряд
        int sy = ky + 3 * rowH;
        if (py >= sy && py <= sy + specH) {
            // Same quarter width as paint(), so the column matches the drawn Shift/Space/←/OK
            // slots.
            int q = sw / specialKeyCount();
            int col = px / q;
            hoverRow = 3; hoverCol = col;
            if (col == 0) {
                shift = !shift;
            } else if (col == 1) {
                if (text.length() < 100) text += " ";
            } else if (col == 2) {
                backspace();
            } else if (col == 3) {
                // The text is not cleared here; reset() does that.
                if (listener != null) listener.onSend(text);
                hoverRow = -1; hoverCol = -1;
            }
        }
    }

    /**
     * Only clears the highlight; all editing happens on press.
     */
    public void pointerReleased() { hoverRow = -1; hoverCol = -1; }

    // Публичные методы (для ручного управления, если нужно)
    public void nextLayout()           { layoutIdx = (layoutIdx + 1) % 3; hoverRow = -1; hoverCol = -1; }
    public void toggleShift()          { shift = !shift; hoverRow = -1; hoverCol = -1; }
    public void backspace()            { if (text.length() > 0) text = text.substring(0, text.length() - 1); }
    public void addSpace()             { if (text.length() < 100) text += " "; }
    public void addChar(char c)        { if (text.length() < 100) text += c; }
    public void reset()                { text = ""; hoverRow = -1; hoverCol = -1; }
}
