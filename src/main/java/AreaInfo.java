/**
 * Area names, by Game.areaIndex (the world map title prefix).
 */
public final class AreaInfo {
    /**
     * Sixteen consecutive names from the area table, starting at entry 0.
     */
    public static String[] names = Labels.fromTable(Labels.AREA_TABLE, 0, 16);
}
