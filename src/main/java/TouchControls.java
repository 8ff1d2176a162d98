/*
 * Lays out, draws and hit-tests on-screen controls: a 3×3 direction pad at the bottom left and
 * three stacked buttons at the bottom right. layout must run before paint or any pointer call,
 * because every position comes from it. The pointer methods set pressedBtn, which paint uses for
 * highlighting and callers read through isPressed or getPressedBtn.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TouchControls {
    public static final int BTN_NONE  = -1;
    public static final int BTN_UP    = 0;
    public static final int BTN_DOWN  = 1;
    public static final int BTN_LEFT  = 2;
    public static final int BTN_RIGHT = 3;
    public static final int BTN_CHAT  = 4;
    public static final int BTN_EXIT  = 5;
    public static final int BTN_MENU  = 6;

    private int padX, padY, padSize;
    private int btnX, btnY, btnW, btnH;
    /**
     * Holds one control code at a time, so the controls act as single-touch.
     */
    private int pressedBtn = BTN_NONE;

    /**
     * On a 240×320 screen, padSize is 106 (320/3 is above the 90 minimum and below the 120 cap),
     * padX is 8 and padY is 204; the buttons are 60×32 at x 172. The cap is applied last, so on
     * screens narrower than 180 px it overrides the minimum.
     */
    public void layout(int w, int h) {
        padSize = h / 3;
        if (padSize < 90) padSize = 90;
        if (padSize > w / 2) padSize = w / 2;

        padX = w / 30;
        padY = h - padSize - h / 30;

        btnW = w / 4;
        if (btnW < 60) btnW = 60;
        btnH = h / 10;
        if (btnH < 22) btnH = 22;
        btnX = w - btnW - w / 30;
        // The offset counts three button heights plus the margin; with the two 4 px gaps added,
        // the stack spans y 214 to 318 on the 240×320 screen.
        btnY = h - (btnH * 3 + h / 30);
    }

    public void paint(Graphics g, int w, int h) {
        drawPad(g);
        drawBtn(g, btnX, btnY,              btnW, btnH, "Чат",   pressedBtn == BTN_CHAT);
        drawBtn(g, btnX, btnY + btnH + 4,   btnW, btnH, "Меню",  pressedBtn == BTN_MENU);
        drawBtn(g, btnX, btnY + (btnH+4)*2, btnW, btnH, "Выход", pressedBtn == BTN_EXIT);
    }

    private void drawPad(Graphics g) {
        // The pad uses cells of padSize/3; the centre cell is drawn plain and the four corners are
        // left empty.
        int cell = padSize / 3, cx = padX + cell, cy = padY + cell;
        drawPadCell(g, cx,        cy - cell,   cell, cell, BTN_UP,    "▲");
        drawPadCell(g, cx,        cy + cell,   cell, cell, BTN_DOWN,  "▼");
        drawPadCell(g, cx - cell, cy,           cell, cell, BTN_LEFT,  "◀");
        drawPadCell(g, cx + cell, cy,           cell, cell, BTN_RIGHT, "▶");
        g.setColor(0x16213E);
        g.fillRect(cx, cy, cell, cell);
        g.setColor(0xA2E8);
        g.drawRect(cx, cy, cell, cell);
    }

    private void drawPadCell(Graphics g, int x, int y, int w, int h, int dir, String label) {
        boolean p = (pressedBtn == dir);
        g.setColor(p ? 0xA2E8 : 0x16213E);
        g.fillRect(x, y, w, h);
        g.setColor(0xA2E8);
        g.drawRect(x, y, w, h);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(p ? 0xFFFFFF : 0xFFD54F);
        g.drawString(label, x + w/2, y + h/2 - g.getFont().getHeight()/2, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawBtn(Graphics g, int x, int y, int w, int h, String label, boolean p) {
        g.setColor(p ? 0xA2E8 : 0x16213E);
        g.fillRect(x, y, w, h);
        g.setColor(0xA2E8);
        g.drawRect(x, y, w, h);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(p ? 0xFFFFFF : 0xDDDDDD);
        g.drawString(label, x + w/2, y + h/2 - g.getFont().getHeight()/2, Graphics.HCENTER | Graphics.TOP);
    }

    public int pointerPressed(int px, int py) {
        int btn = hitTest(px, py);
        // A touch outside every control leaves the previous state and returns BTN_NONE.
        if (btn != BTN_NONE) pressedBtn = btn;
        return btn;
    }

    public int pointerDragged(int px, int py) {
        int btn = hitTest(px, py);
        // Only pad directions (up to right) follow a drag, so sliding changes direction without firing a
        // button. Leaving the pad keeps the last direction. Always returns BTN_NONE.
        if (btn >= BTN_UP && btn <= BTN_RIGHT) pressedBtn = btn;
        return BTN_NONE;
    }

    public void pointerReleased() {
        pressedBtn = BTN_NONE;
    }

    public boolean isPressed(int btn) {
        return pressedBtn == btn;
    }

    public int getPressedBtn() {
        return pressedBtn;
    }

    /**
     * Buttons are tested first, with inclusive edges, then the pad, with half-open cell ranges;
     * the corners and the centre cell return BTN_NONE. On the 240×320 screen, a touch at (60, 220)
     * falls in the up cell, which covers x 43 to 77 and y 204 to 238.
     */
    private int hitTest(int x, int y) {
        if (x >= btnX && x <= btnX + btnW) {
            if (y >= btnY && y <= btnY + btnH) return BTN_CHAT;
            if (y >= btnY + btnH + 4 && y <= btnY + btnH*2 + 4) return BTN_MENU;
            if (y >= btnY + (btnH+4)*2 && y <= btnY + (btnH+4)*2 + btnH) return BTN_EXIT;
        }
        int cell = padSize / 3, cx = padX + cell, cy = padY + cell;
        if (x >= cx && x < cx + cell) {
            if (y >= cy - cell && y < cy) return BTN_UP;
            if (y >= cy + cell && y < cy + cell*2) return BTN_DOWN;
        }
        if (y >= cy && y < cy + cell) {
            if (x >= cx - cell && x < cx) return BTN_LEFT;
            if (x >= cx + cell && x < cx + cell*2) return BTN_RIGHT;
        }
        return BTN_NONE;
    }
}
