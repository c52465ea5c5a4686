/**
 * Static tables and selection state shared by the menus.
 */
public final class GameTables {

    // Age range menu entries (e.g. "1~29")
    public static String[] ageRanges;
    public static String[] levelNames;
    public static String[] typeNames;
    public static String[] modeNames;
    public static String[] sideNames;
    public static String[] stateNames;
    // Search filter choices; entry 0 is "any", the same text as ageRanges[0].
    static {
        levelNames = filterNames(Labels.LEVEL_TABLE, 8);
        typeNames = filterNames(Labels.TYPE_TABLE, 5);
        modeNames = filterNames(Labels.MODE_TABLE, 7);
        stateNames = filterNames(Labels.STATE_TABLE, 3);
        sideNames = filterNames(Labels.SIDE_TABLE, 5);
    }
    public static byte currentMode = 0;
    public static String currentName = "";
    public static byte stageIndex = 0;
    public static byte pageIndex = 0;
    public static byte rowIndex = 0;
    public static byte colIndex = 0;
    public static byte phase = 0;
    public static byte subPhase = 0;
    public static int[] lotIds;
    public static String[] lotSellers;
    public static long[] lotEndTimes;
    public static int[] lotBids;
    public static int[] lotPrices;
    public static int[] lotBuyouts;
    public static String[] lotNames;
    public static short[] lotIcons;
    public static byte[] lotCounts;
    public static byte[] lotQualities;
    public static byte[] lotColorSets;

    private static String[] filterNames(int table, int count) {
        String[] names = Labels.fromTable(table, 0, count);
        names[0] = Game.text(153);
        return names;
    }


    /**
     * Initializes age range names; the first entry comes from the localized string table.
     */
    public static void initAgeRanges() {
        ageRanges = new String[5];
        // Entry 0 is the localized string with id 153, and it takes menu index 0.
        ageRanges[0] = Game.text(153);
        ageRanges[1] = "1~29";
        ageRanges[2] = "30~39";
        ageRanges[3] = "40~49";
        ageRanges[4] = "50~59";
    }

    /**
     * Maps menu index (1..7) to its code.
     * Index 0 and unknown indices -> -1.
     */
    public static byte mapAgeIndex(int menuIndex) {
        // Shifts the index down by one: 1..7 becomes 0..6. Index 0 and anything else give -1,
        // which callers can treat as no selection.
        switch (menuIndex) {
            case 0:
                return -1;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Maps menu index (1..4) to its code.
     * Index 0 and unknown indices -> -1.
     */
    public static byte mapLevelIndex(int menuIndex) {
        // Shifts the index down by one: 1..4 becomes 0..3.
        switch (menuIndex) {
            case 0:
                return -1;
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Maps menu index (1..6) to its code.
     * Index 0 and unknown indices -> -1.
     */
    public static byte mapTypeIndex(int menuIndex) {
        // The codes do not follow the menu order: 1→3, 2→0, 3→1, 4→9, 5→2, 6→6. Reordering the
        // menu means changing these cases to match.
        switch (menuIndex) {
            case 0:
                return -1;
            case 1:
                return 3;
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 9;
            case 5:
                return 2;
            case 6:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * Maps menu index (1..4) to its code.
     * Index 0 and unknown indices -> -1.
     */
    public static byte mapModeIndex(int menuIndex) {
        // The codes are not contiguous: 1→4, 2→5, 3→11, 4→10.
        switch (menuIndex) {
            case 0:
                return -1;
            case 1:
                return 4;
            case 2:
                return 5;
            case 3:
                return 11;
            case 4:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Maps menu index (1..2) to its code.
     * 1 -> 0, 2 -> 1, 0 and unknown indices -> -1.
     */
    public static byte mapSideIndex(int menuIndex) {
        switch (menuIndex) {
            case 0:
                return -1;
            case 1:
                return 0;
            case 2:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Resets the current selection state back to defaults.
     */
    public static void resetState() {
        // Unlike the field initializers, which are all 0, pageIndex, colIndex, phase and subPhase
        // reset to -1 while stageIndex and rowIndex reset to 0.
        currentName = "";
        stageIndex = 0;
        pageIndex = -1;
        rowIndex = 0;
        colIndex = -1;
        phase = -1;
        subPhase = -1;
    }
}
