/**
 * Plain data holder for one guild, with fields only and no methods.
 */
public final class GuildEntry
{
  int id;
  String name;
  int level;
  int capacity;
  int members;
}
