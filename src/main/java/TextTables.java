/**
 * Guild rank labels. Rank r (1..5) is entry r of the rank text table; entry 0 is unused.
 */
public final class TextTables {
    /** Rank names by rank 0..5 (PlayerMenu member list, MapUnit rank change message). */
    public static String[] rankNames = Labels.fromTable(Labels.RANK_TABLE, 0, 6);
    /** rankTitles[k] is the title of rank k + 1 (the set-rank picker sends index + 1). */
    public static String[] rankTitles = Labels.fromTable(Labels.RANK_TABLE, 1, 5);
}
