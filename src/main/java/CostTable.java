public final class CostTable
{
  public static final int costs[];

  static
  {
    costs = new int[] {
                       2, 2, 0, 1, 0, 0, 0, 1, 1, 0
    };
  }
}
