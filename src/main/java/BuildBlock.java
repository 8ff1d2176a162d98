/**
 * Describes a rectangular level block by kind, position and size, with integer constants naming
 * the six kinds. Constructors given no kind make walls. isSolid is true only for wall and floor
 * blocks, so every other kind is non-solid.
 */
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
    public BuildBlock(int x, int y, int size) {
        this(TYPE_WALL, x, y, 20, 20);
    }

    public BuildBlock(int x, int y, int w, int h) {
        this(TYPE_WALL, x, y, w, h);
    }

    public BuildBlock(int type, int x, int y, int w, int h) {
        this.type = type;
        this.x = x; this.y = y; this.w = w; this.h = h;
    }

    public boolean isSolid() {
        return type == TYPE_WALL || type == TYPE_FLOOR;
    }
}
