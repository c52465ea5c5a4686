public final class TextRecord
{
  /**
   * Plain field holder; the field values are set and read elsewhere.
   */
  int kind;
  String label;
  int px;
  int py;
  int span;
}
