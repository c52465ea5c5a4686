/**
 * Stores a marker's x, y and color; makeKey joins two ints around a 'c', so makeKey(3, 7) gives
 * "3c7".
 */
final class MapMarker {

    int x;

    int y;

    int color;

    public MapMarker(int x, int y, byte kind, int color) {
        this.x = x;
        this.y = y;

        this.color = color;
    }

    public static String makeKey(int first, int second) {
        return Integer.toString(first) + "c" + Integer.toString(second);
    }
}
