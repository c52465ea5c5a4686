// Stand-in for the game's server: the Faction group's requests (the faction screen, FactionScreen).
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Faction group: one method per request. Three factions (`Faction 1` to `3`), each with its
 * banner colours; a character belongs to one or none, and its banner (the faction's name) shows
 * over it to everyone on its map (PLAYER_ADD's banner, World.player).
 */
final class Faction {
  static final int FACTION_LIST = 1725;
  /** FACTION_LIST kinds: the factions, the factions ranked, the hero's faction, the banner alone. */
  static final int LIST = 0;
  static final int RANKED = 1;
  static final int OWN = 2;
  static final int BANNER = 3;

  /** A faction: its id, name (the banner) and the banner's colour and outline. */
  record Group(int id, String name, int colour, int outline) {
  }

  static final List<Group> groups = List.of(new Group(1, "Faction 1", 0xff6040, 0x401000),
      new Group(2, "Faction 2", 0x40a0ff, 0x002040), new Group(3, "Faction 3", 0x60ff60, 0x004000));
  /** Character -> its faction. */
  static final Map<Hero, Group> members = new HashMap<>();

  static {
    // two of the server's idle players belong to a faction
    for (Hero h : World.idle) {
      if (h.tier < 2) {
        members.put(h, groups.get(h.tier));
      }
    }
  }

  private Faction() {
  }

  static boolean handle(Session s, int code, In in) {
    if (s.hero == null || !s.inWorld) {
      return false;
    }
    switch (code) {
      case 870 -> list(s, in.b());
      case 871 -> request(s, in.i());
      case 872 -> view(s, in.i());
      default -> {
        return false;
      }
    }
    return true;
  }

  /** The character's banner in PLAYER_ADD: bstr name ("" none), int colour, int outline. */
  static void banner(Out o, Hero h) {
    Group g = members.get(h);
    o.bstr(g == null ? "" : g.name).i(g == null ? 0 : g.colour).i(g == null ? 0 : g.outline);
  }

  /** At world entry: the hero's own banner (FACTION_LIST kind 3). */
  static void enter(Session s) {
    s.send(FACTION_LIST, head(s.hero, BANNER));
  }

  private static Out head(Hero h, int kind) {
    Group g = members.get(h);
    return new Out().str(g == null ? "" : g.name).i(g == null ? 0 : g.colour).i(g == null ? 0 : g.outline).b(kind);
  }

  private static List<Hero> of(Group g) {
    List<Hero> list = new ArrayList<>();
    for (Map.Entry<Hero, Group> e : members.entrySet()) {
      if (e.getValue() == g) {
        list.add(e.getKey());
      }
    }
    list.sort((a, b) -> b.level - a.level);
    return list;
  }

  private static int levels(Group g) {
    int sum = 0;
    for (Hero h : of(g)) {
      sum += h.level;
    }
    return sum;
  }

  static Group group(int id) {
    for (Group g : groups) {
      if (g.id == id) {
        return g;
      }
    }
    return null;
  }

  /**
   * 870 GROUP_LIST: kind 0 the factions with their members' count, 1 the factions ranked by
   * their members' levels added up, 2 the hero's faction: its members and their levels.
   */
  private static void list(Session s, int kind) {
    Out o = head(s.hero, kind == RANKED || kind == OWN ? kind : LIST);
    if (kind == OWN) {
      Group g = members.get(s.hero);
      List<Hero> in = g == null ? List.of() : of(g);
      o.i(in.size()).b(in.size());
      for (Hero h : in) {
        o.str(h.name).str("Level " + h.level);
      }
    } else {
      List<Group> sorted = new ArrayList<>(groups);
      if (kind == RANKED) {
        sorted.sort((a, b) -> levels(b) - levels(a));
      }
      o.b(sorted.size());
      for (Group g : sorted) {
        o.i(g.id).str(g.name).i(kind == RANKED ? levels(g) : of(g).size()).i(g.colour).i(g.outline);
      }
    }
    s.send(FACTION_LIST, o);
  }

  /**
   * 871 GROUP_REQUEST: join that faction (not while in another), or -1 leave it. The hero's
   * banner and the list come back; everyone on the map sees the banner change.
   */
  private static void request(Session s, int id) {
    Hero h = s.hero;
    Group now = members.get(h);
    Group g = group(id);
    if (id == -1 && now == null) {
      Entry.message(s, "You belong to no faction");
      return;
    } else if (id != -1 && g == null) {
      Entry.message(s, "No such faction");
      return;
    } else if (id != -1 && now != null) {
      Entry.message(s, "Leave " + now.name + " first");
      return;
    }
    if (id == -1) {
      members.remove(h);
    } else {
      members.put(h, g);
    }
    list(s, LIST);
    Entry.message(s, 3, id == -1 ? "You left " + now.name : "You joined " + g.name, false);
    World.toMap(h.map, s, 1110, World.player(h));
  }

  /** 872 GROUP_ENTRY: a faction's members and their levels, as a text. */
  private static void view(Session s, int id) {
    Group g = group(id);
    if (g == null) {
      Entry.message(s, "No such faction");
      return;
    }
    List<String> names = new ArrayList<>();
    for (Hero h : of(g)) {
      names.add(h.name + " (level " + h.level + ")");
    }
    Entry.message(s, g.name + ": " + names.size() + " member(s)" + (names.isEmpty() ? "" : ": " + String.join(", ", names)));
  }
}
