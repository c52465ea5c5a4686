final class CacheKey {

    int primary;

    int secondary;

    int extra;

    public CacheKey(int primary, int secondary, byte kind, int extra) {
        this.primary = primary;
        this.secondary = secondary;

        this.extra = extra;
    }

    public static String makeKey(int first, int second) {
        return Integer.toString(first) + "c" + Integer.toString(second);
    }
}
