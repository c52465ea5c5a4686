/**
 * Label tables read by index. Every entry is looked up through Game's text tables. Lists the code
 * gives no text ids for are text tables of their own (the *_TABLE numbers): entry i of the array
 * is entry i of that table.
 */
public final class Labels {
    /**
     * Text table numbers for Game.text(table, index). Each list is read from entry 0 of its table,
     * so list index i is table entry i.
     */
    static final int SLOT_TABLE = 10;
    static final int STANCE_TABLE = 11;
    static final int RANK_TABLE = 12;
    static final int TOKEN_TABLE = 13;
    static final int AREA_TABLE = 14;
    static final int COMPANION_TABLE = 15;
    static final int CURRENCY_TABLE = 16;
    static final int LEVEL_TABLE = 17;
    static final int TYPE_TABLE = 18;
    static final int MODE_TABLE = 19;
    static final int STATE_TABLE = 20;
    static final int SIDE_TABLE = 21;
    static final int SETTING_TABLE = 22;
    static final int CHOICE_TABLE = 23;
    static final int HINT_TABLE = 24;

    // Table-2 ids of the 37 item stats, taken from the character sheet rows (ItemGrid.buildStats).
    // Stats 16, 22 and 32 have no row there and so no label.
    private static final int[] statTextIds = {
        1337, 1338, 1339, 1340, 1341, 1342, 1343, 1344, 1345, 1346, 1347, 1348, 1349, 1350,
        1328, 1329, -1, 1354, 1355, 1352, 1351, 1353, -1, 1356, 1357, 1358,
        1333, 1334, 1335, 1336, 1331, 1332, -1, 1361, 1360, 1359, 1362
    };

    /** Empty equipment slot names, by display index (ItemGrid.paint). */
    public static String[] slotNames = fromTable(SLOT_TABLE, 0, 15);
    /** Item stat names, by stat index (ItemGrid.statDiff). */
    public static String[] statNames = statLabels();
    /** Stance names (0 and 1), for character slots, creation and the character sheet. */
    public static String[] stanceNames = fromTable(STANCE_TABLE, 0, 2);
    /** Quest text tokens, by Quest.iconId: they replace text 712 in a quest description. */
    public static String[] questTokens = fromTable(TOKEN_TABLE, 0, 16);

    /**
     * Reads count entries of one table in a row, starting at entry first: fromTable(SLOT_TABLE, 0,
     * 15) gives entries 0..14. The arrays are filled once, when Labels initializes, not on each
     * lookup.
     */
    static String[] fromTable(int table, int first, int count) {
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = Game.text(table, first + i);
        }
        return out;
    }

    /**
     * Runs while statNames initializes. statTextIds is declared above statNames, so it is already
     * set here; declared below it, it would still be null.
     */
    private static String[] statLabels() {
        String[] out = new String[statTextIds.length];
        for (int i = 0; i < out.length; i++) {
            // A -1 id gives "", so the array stays 37 long and is still indexed by stat number.
            out[i] = statTextIds[i] < 0 ? "" : Game.text(2, statTextIds[i]);
        }
        return out;
    }
}
