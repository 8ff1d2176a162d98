public class BuildBlock {
    public static final int TYPE_WALL     = 0;
    public static final int TYPE_FLOOR    = 1;
    public static final int TYPE_DECOR    = 2;
    public static final int TYPE_SPAWN    = 3;
    public static final int TYPE_KILLZONE = 4;
    public static final int TYPE_FINISH   = 5;

    public int type;
    public int x, y, w, h;

    // The third argument is ignored; blocks made this way are always 20x20.
    public BuildBlock(int x2, int y2, int size) {
        this(TYPE_WALL, x2, y2, 20, 20);
    }

    /**
     * Always builds a wall with the given size.
     */
    public BuildBlock(int x2, int y2, int ww, int hh) {
        this(TYPE_WALL, x2, y2, ww, hh);
    }

    public BuildBlock(int t, int x2, int y2, int ww, int hh) {
        this.type = t;
        this.x = x2; this.y = y2; this.w = ww; this.h = hh;
    }

    /**
     * Only walls and floors count as solid; decor, spawn, kill-zone and finish blocks do not.
     */
    public boolean isSolid() {
        return type == TYPE_WALL || type == TYPE_FLOOR;
    }
}
