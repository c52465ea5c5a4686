/**
 * Login screen buttons (labelIds 3..6): a 2 x 2 block of 260 x 55 cells under the three input
 * fields, which end at y = 239.
 */
public final class MenuLayout {
    public static int[] leftX = {50, 330, 50, 330};
    public static int[] topY = {245, 245, 300, 300};
    /**
     * These are the same arrays, not copies: moving a cell also moves its label.
     */
    public static int[] labelX = leftX;
    public static int[] labelY = topY;
}
