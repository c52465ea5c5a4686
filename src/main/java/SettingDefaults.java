/**
 * Ten default setting values, indexed by position, set once at class load.
 */
public final class SettingDefaults
{
  public static final int values[];

  static
  {
    values = new int[] {
                       2, 2, 0, 1, 0, 0, 0, 1, 1, 0
    };
  }
}
