/**
 * Public fields for one player: double current coordinates, int target coordinates, plus flags and
 * counters.
 */
class PlayerData {

    public double currentX;
    public double currentY;
    public int targetX;
    public int targetY;
    public int direction;
    public boolean isMoving;
    public int vertState;
    public long lastUpdate;
    public int animTick;
    public boolean isFriend;
    public int skin;
}
