package unnamed;

/**
 * One player of a match.
 */
public final class UnitData {
    /** How much of its speed the ball keeps an update on the current pitch, out of 256. */
    public static int rollRetention;
    /** How much of its speed the ball keeps when it bounces, out of 256. */
    public static int bounceRetention;

    /** 1 home, 2 away. */
    public int side;
    /** Shirt number, 1 (the keeper) to 11. */
    public int number;
    /** Position in pixels << 8. */
    public int posX;
    public int posY;
    /** 0x40: not movable on the tactics screen. */
    public int flags;

    public UnitData(int side, int number) {
        // Position starts at 0, 0 and flags at 0.
        this.side = side;
        this.number = number;
    }

    /**
     * The player of a side with a shirt number, or null.
     */
    public static UnitData find(int side, int number) {
        for (int i = 0; i < MatchState.units.length; i++) {
            // The first match is returned; prepareMatch makes each side and number only once.
            // units must be made before this is called.
            if (MatchState.units[i].side == side && MatchState.units[i].number == number) {
                return MatchState.units[i];
            }
        }
        return null;
    }
}
