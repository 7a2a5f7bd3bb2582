package unnamed;

/**
 * The state a match shares with the competition and the screens.
 */
public final class MatchState {
    /** Home and away goals. */
    public static int homeGoals;
    public static int awayGoals;
    /** Home and away penalties scored in a shoot-out. */
    public static int homePenalties;
    public static int awayPenalties;
    /** A knockout match: a draw goes to penalties. */
    public static boolean knockout;
    /** The return leg of a two-legged tie. */
    public static boolean returnLeg;
    /** Goals of the first leg. */
    public static int firstLegGoals;
    /** Pitch level, 0 to 2. */
    public static int pitchLevel;
    /** Short names of the home and away teams. */
    public static String homeName;
    public static String awayName;
    /** Each side's formation: size, x, y and shirt number of each player. */
    public static short[] homeFormation = new short[44];
    /**
     * 11 players of four shorts each make 44.
     */
    public static short[] awayFormation = new short[44];
    public static int difficulty;
    /** The match has kicked off. */
    public static boolean kickedOff;
    public static UnitData[] units;

    /** The user's side: 1 home, 2 away. */
    public static int getUserSide() {
        // userSide is 0 for home and 1 for away.
        return SaveStore.userSide + 1;
    }
}
