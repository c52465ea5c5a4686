/**
 * Holds a single shared static int counter, starting at zero.
 */
public final class Counter {
  public static int value = 0;

  public Counter() {
  }
}
