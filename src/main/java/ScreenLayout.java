/**
 * Fixed pixel positions of the equipment and companion screens (top-left of 37 x 37 cells).
 */
public final class ScreenLayout {
    /**
     * Equipment cells by display index. Cells 0..5 are the column left of the figure panel
     * (83, 104, 90 x 123) and 7..12 the column right of it; 14 and 6 sit under the panel, 14 above
     * 6, as equipNav moves between them. Cell 13 is never drawn or tapped.
     */
    public static int[][] equipSlotPositions = {
        {40, 58}, {40, 101}, {40, 144}, {40, 187}, {40, 230}, {40, 273},
        {110, 273},
        {179, 58}, {179, 101}, {179, 144}, {179, 187}, {179, 230}, {179, 273},
        {110, 230}, {110, 230}
    };
    /**
     * Companion cells: 2, 0, 1 top to bottom left of the preview panel (93, 157, 86 x 81) and 3, 4
     * right of it, as companionNav moves between them.
     */
    public static int[][] companionSlotPositions = {
        {50, 157}, {50, 202}, {50, 112}, {185, 112}, {185, 157}
    };
    /** Figure position on the equipment screen by tier, at the hero's own spot (128, 67). */
    public static int[] figureX = {128, 128, 128, 128, 128};
    /**
     * All five tiers share (128, 67), so the figure stays in place whatever the tier. figureX and
     * figureY are indexed together and must stay the same length.
     */
    public static int[] figureY = {67, 67, 67, 67, 67};
}
