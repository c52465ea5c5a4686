// Stand-in for the game's server: the Items group's requests, and the item catalogue.
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** The Items group: one method per request. */
final class Items {
  private Items() {
  }

  static boolean handle(Session s, int code, In in) {
    switch (code) {
      default:
        return false;
    }
  }

  /** The item catalogue by type id: a potion, a weapon, an armour and a material. */
  static final Map<Integer, Item> CATALOGUE = new LinkedHashMap<>();

  static {
    Item potion = type(3001, 0, 20, 10);
    potion.flags = 0x4000; // used on the hero (USE_ITEM 306)
    Item weapon = type(3002, 1, 1, 120);
    weapon.equipSlot = 0;
    weapon.maxDur = 100;
    weapon.stats.put(0, 12);
    Item armour = type(3003, 1, 1, 90);
    armour.equipSlot = 1;
    armour.maxDur = 100;
    armour.stats.put(1, 8);
    type(3004, 2, 50, 2);
  }

  private static Item type(int id, int kind, int stack, int price) {
    Item it = new Item();
    it.type = id;
    it.name = "Item " + id;
    it.kind = kind;
    it.stack = stack;
    it.price = price;
    it.sell = price / 2;
    it.icon = id - 3001;
    CATALOGUE.put(id, it);
    return it;
  }

  /** A new stack of a catalogue type in that slot, at full durability. */
  static Item make(int type, int slot, int count) {
    return CATALOGUE.get(type).copy(slot, count);
  }

  /** ITEM_GRID 1500: a grid's whole contents (0 bag, 1 equipment, 2 warehouse, 3 companion). */
  static void sendGrid(Session s, int grid, int slots, Map<Integer, Item> items) {
    Out o = new Out().b(grid).s(slots).b(items.size());
    for (Item it : items.values()) {
      it.write(o);
    }
    s.send(1500, o);
  }
}

/**
 * An item stack, as the client's item record carries it (PacketHandler's table: item). The
 * catalogue holds one per type; a bag or equipment slot holds a copy with its slot and count.
 */
final class Item implements Cloneable {
  int type;
  String name;
  /** 0 consumable, 1 equipment, 2 material. */
  int kind;
  int flags;
  int use;
  int stack = 1;
  int price;
  int sell;
  int level = 1;
  /** 4: any tier. */
  int tier = 4;
  int color;
  int plus;
  int grade;
  int set;
  int currency;
  int dur;
  int maxDur;
  int equipSlot = -1;
  int rank;
  int icon;
  int iconSet;
  int cooldown;
  /** The sub values (4 for flags 0x20000000). */
  int[] sub = {};
  /** Attribute index -> bonus while worn. */
  Map<Integer, Integer> stats = new TreeMap<>();
  int slot;
  int count = 1;

  Item copy(int slot, int count) {
    try {
      Item c = (Item) clone();
      c.slot = slot;
      c.count = count;
      c.dur = maxDur;
      c.stats = new TreeMap<>(stats);
      return c;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  void write(Out o) {
    o.i(type).b(slot).s(count).s(stack).str(name).b(kind).i(flags).s(use).i(price).i(sell).s(level)
        .b(tier).b(color).b(plus).b(grade).b(set).b(currency).s(dur).s(maxDur).b(equipSlot).b(rank)
        .s(icon).b(iconSet).i(cooldown).b(sub.length);
    for (int v : sub) {
      o.i(v);
    }
    o.b(stats.size());
    for (Map.Entry<Integer, Integer> e : stats.entrySet()) {
      o.b(e.getKey()).i(e.getValue());
    }
  }
}
