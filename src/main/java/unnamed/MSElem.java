package unnamed;

/**
 * The state a match shares with the competition and the screens.
 */
public final class MSElem {
    /** Home and away goals. */
    public static int pSc1;
    public static int pSc2;
    /** Home and away penalties scored in a shoot-out. */
    public static int pP4;
    public static int pP5;
    /** A knockout match: a draw goes to penalties. */
    public static boolean pSeleccion;
    /** The return leg of a two-legged tie. */
    public static boolean pTiros;
    /** Goals of the first leg. */
    public static int pActions;
    /** Pitch level, 0 to 2. */
    public static int aut;
    /** Short names of the home and away teams. */
    public static String sName0;
    public static String sName1;
    /** Each side's formation: size, x, y and shirt number of each player. */
    public static short[] aPos102 = new short[44];
    public static short[] aPos112 = new short[44];
    public static int dificultad;
    /** The match has kicked off. */
    public static boolean pPlay;
    public static UnitData[] units;

    /** The user's side: 1 home, 2 away. */
    public static int getUserSide() {
        return SaveStore.userSide + 1;
    }
}
