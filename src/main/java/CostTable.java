public final class CostTable
{
  public static final int costs[];

  static
  {
    byte table[][] =
    {
      { 3, 2, 0, 2, 2, 0, 2, 1, 1, 0 },
      { 2, 1, 0, 1, 2, 0, 0, 1, 1, 0 },
      { 1, 0, 0, 0, 0, 0, 0, 1, 1, 0 }
    };
    // Only this flat row is kept; the local table is built and dropped.
    costs = new int[] {
                       2, 2, 0, 1, 0, 0, 0, 1, 1, 0
    };
  }
}
