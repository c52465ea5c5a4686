// Stand-in for the game's server: the Items group's requests, and the item catalogue.
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The Items group: one method per request. Besides the bag, equipment and gold (the world's
 * fields of Hero) it keeps per character a Kit (warehouse, buy-back page, owned entries, the NPC
 * menu last offered), the trades and their invitations, and the auction's lots.
 */
final class Items {
  static final int ITEM_SET = 1501;
  static final int ITEM_REMOVE = 1502;
  static final int MONEY = 1505;
  static final int ITEM_SCREEN = 1508;
  static final int SLOTS = 1509;
  static final int HERO_STATS = 1510;
  static final int SHOP_OPEN = 1520;
  static final int SHOP_PAGE = 1521;
  static final int FORGE_OPEN = 1530;
  static final int FORGE_RESULT = 1531;
  static final int TRADE_OPEN = 1551;
  static final int TRADE_PARTNER = 1552;
  static final int TRADE_END = 1553;
  static final int ENTRY_LIST = 1570;
  static final int ENTRY_SHOW = 1572;
  static final int LOT_PAGE = 1717;
  static final int SEARCH_FORM = 1718;
  static final int RENT_OFFER = 1730;
  /** Item flags: worn items the forge takes, the forge's material, composed from, entry upgrade. */
  static final int FORGEABLE = 0x100;
  static final int MATERIAL = 0x4;
  static final int COMPOSE = 0x2;
  static final int UPGRADE = 0x200000;
  /** A companion's (owned entry's) gear; an item used on one (the client asks which). */
  static final int COMPANION = 0x10000000;
  static final int FOR_ENTRY = 0x4000;
  /** An item bought back from a shop: its flags are this alone (the client's buy-back test). */
  static final int BOUGHT_BACK = 0x40000000;
  /** The NPC menus: the trader's and the auction's (ACTION 115-118 mean what the last one offered). */
  static final int TRADER = 1;
  static final int AUCTION = 2;
  /** The trader NPC (World's Map 1). */
  static final int TRADER_NPC = 10004;
  static final int MAX_SLOTS = 60;
  /** The entry (Companion) slot prices the client shows, by slot. */
  static final int[] ENTRY_SLOT_COSTS = {0, 0, 400, 2000, 8000, 15000, 30000, 50000};

  /** What the group keeps per character. */
  static final class Kit {
    int storageMoney;
    int storageSize = 20;
    final Map<Integer, Item> storage = new TreeMap<>();
    /** What the shop bought from the character: its buy-back page. */
    final List<Item> sold = new ArrayList<>();
    final List<Pet> pets = new ArrayList<>();
    int activePet = -1;
    /** The NPC menu last offered (TRADER, AUCTION, 0 none) and whose it is. */
    int menu;
    Npc npc;
  }

  /** An owned entry (a companion): its figure, name, rank, kind, level and gear (slot -> item). */
  static final class Pet {
    final int sprite;
    String name;
    int rank;
    final int kind;
    int level = 1;
    final Map<Integer, Item> gear = new TreeMap<>();

    Pet(int sprite, String name, int rank, int kind) {
      this.sprite = sprite;
      this.name = name;
      this.rank = rank;
      this.kind = kind;
    }
  }

  /** A trade between two characters: what each offers (null until offered) and confirmed. */
  static final class Trade {
    final Hero[] sides;
    final Offer[] offers = new Offer[2];
    final boolean[] confirmed = new boolean[2];

    Trade(Hero a, Hero b) {
      sides = new Hero[] {a, b};
    }

    int side(Hero h) {
      return sides[0] == h ? 0 : 1;
    }
  }

  /** An offer: money and {bag slot, amount} pairs. */
  record Offer(int money, List<int[]> items) {
  }

  /** An auction lot: the item (with its count), the seller, prices, bids and the end (s). */
  static final class Lot {
    final int id;
    final Hero seller;
    final Item item;
    int price;
    final int buyout;
    int bids;
    Hero bidder;
    final List<Hero> bidders = new ArrayList<>();
    final long end;

    Lot(int id, Hero seller, Item item, int price, int buyout, long end) {
      this.id = id;
      this.seller = seller;
      this.item = item;
      this.price = price;
      this.buyout = buyout;
      this.end = end;
    }
  }

  static final Map<Hero, Kit> kits = new java.util.HashMap<>();
  static final Map<Hero, Trade> trades = new java.util.HashMap<>();
  /** Asked to trade -> who asked. */
  static final Map<Hero, Hero> invites = new java.util.HashMap<>();
  static final List<Lot> lots = new ArrayList<>();
  static int nextLot = 1;

  private Items() {
  }

  static boolean handle(Session s, int code, In in) {
    if (s.hero == null || !s.inWorld) {
      return false;
    }
    switch (code) {
      case 400:
        info(s, in.i());
        return true;
      case 402:
        kit(s.hero).menu = 0;
        return true;
      case 403:
        return menuCommand(s, in);
      case 404:
        offer(s, in);
        return true;
      case 405:
        forge(s, in);
        return true;
      case 406:
        repair(s, in);
        return true;
      case 407:
        cancelTrade(s);
        return true;
      case 408:
        confirmTrade(s);
        return true;
      case 409:
        shopPage(s, in);
        return true;
      case 410:
        rent(s, in);
        return true;
      case 411:
        buy(s, in);
        return true;
      case 412:
        sell(s, in);
        return true;
      case 413:
        discard(s, in);
        return true;
      case 415:
        storageTransfer(s, in);
        return true;
      case 420:
        return acceptTrade(s);
      case 421:
        return rejectTrade(s);
      case 422:
        expand(s, in);
        return true;
      case 423:
        entrySlots(s, in);
        return true;
      case 425:
        wear(s, in);
        return true;
      case 426:
        entries(s);
        return true;
      case 427:
        entryWear(s, in);
        return true;
      case 428:
        takeOff(s, in);
        return true;
      case 429:
        entryTakeOff(s, in);
        return true;
      case 433:
        arrange(s);
        return true;
      case 434:
        arrangeStorage(s);
        return true;
      case 435:
        bind(s, in);
        return true;
      case 439:
        compose(s, in);
        return true;
      case 606:
        search(s, in);
        return true;
      case 607:
        ownLots(s, in);
        return true;
      case 608:
        bidLots(s, in);
        return true;
      case 620:
        viewLot(s, in);
        return true;
      case 621:
        cancelLot(s, in);
        return true;
      case 622:
        give(s, in);
        return true;
      case 623:
        sellTo(s, in);
        return true;
      case 634:
        buyOut(s, in);
        return true;
      case 637:
        requestTrade(s, in);
        return true;
      case 851:
        entryGear(s, in);
        return true;
      case 852:
        entryDetail(s, in);
        return true;
      case 853:
        activate(s, in, true);
        return true;
      case 854:
        activate(s, in, false);
        return true;
      case 856:
        train(s, in);
        return true;
      case 857:
        upgrade(s, in);
        return true;
      case 858:
        release(s, in);
        return true;
      case 900:
        storageMoney(s, in);
        return true;
      case 901:
        rename(s, in);
        return true;
      case 908:
        putUp(s, in);
        return true;
      case 909:
        bid(s, in);
        return true;
      default:
        return false;
    }
  }

  static Kit kit(Hero h) {
    return kits.computeIfAbsent(h, k -> {
      Kit kit = new Kit();
      kit.pets.add(new Pet(82, "Pet 1", 100, 0));
      kit.pets.add(new Pet(82, "Pet 2", 500, 1));
      // the server's idle players carry something to trade, and gold to buy with
      if (h.account == null && h.bag.isEmpty()) {
        h.bag.put(0, make(3004, 0, 5));
        h.gold += 500;
      }
      return kit;
    });
  }

  // ---- replies ----

  static void set(Hero h, int grid, Item it) {
    Out o = new Out().b(grid);
    it.write(o);
    send(h, ITEM_SET, o);
  }

  /** The bag slot as it is now: ITEM_SET, or ITEM_REMOVE when empty. */
  static void slot(Hero h, int slot) {
    Item it = h.bag.get(slot);
    if (it == null) {
      send(h, ITEM_REMOVE, new Out().b(0).b(slot).s(0));
    } else {
      set(h, 0, it);
    }
  }

  static void slots(Hero h, List<Integer> slots) {
    for (int slot : slots) {
      slot(h, slot);
    }
  }

  static void money(Hero h, int kind, int value) {
    send(h, MONEY, new Out().b(kind).i(value).bool(false));
  }

  /** Gold, and the shop's funds (what a buy may spend: the same gold). */
  static void gold(Hero h) {
    money(h, 0, h.gold);
    money(h, 2, h.gold);
  }

  /** Gold changed by someone else (a trade, a sale, a bid): the client shows the change. */
  static void goldShown(Hero h) {
    send(h, MONEY, new Out().b(0).i(h.gold).bool(true));
  }

  static void stats(Hero h) {
    Out o = new Out();
    World.stats(o, h);
    send(h, HERO_STATS, o);
  }

  static void message(Hero h, String text) {
    if (h.session != null) {
      Entry.message(h.session, text);
    }
  }

  /** To the character's client; an idle player or an offline character has none. */
  static void send(Hero h, int code, Out body) {
    if (h.session != null) {
      h.session.send(code, body);
    }
  }

  // ---- the bag ----

  /** The bag's item of that type in that slot, or null. */
  static Item at(Map<Integer, Item> grid, int slot, int type) {
    Item it = grid.get(slot);
    return it != null && it.type == type ? it : null;
  }

  /** Room in the grid (of that size) for count of the item: stacks of its type, then free slots. */
  static boolean room(Map<Integer, Item> grid, int size, Item proto, int count) {
    for (int i = 0; i < size && count > 0; i++) {
      Item it = grid.get(i);
      if (it == null) {
        count -= proto.stack;
      } else if (it.type == proto.type && it.flags == proto.flags) {
        count -= proto.stack - it.count;
      }
    }
    return count <= 0;
  }

  /**
   * Puts count of the item into the grid (check room first): onto stacks of its type, then into
   * free slots, each a copy keeping its durability and make; returns the slots it changed.
   */
  static List<Integer> add(Map<Integer, Item> grid, int size, Item proto, int count) {
    List<Integer> changed = new ArrayList<>();
    for (int i = 0; i < size && count > 0; i++) {
      Item it = grid.get(i);
      if (it != null && it.type == proto.type && it.flags == proto.flags && it.count < it.stack) {
        int n = Math.min(count, it.stack - it.count);
        it.count += n;
        count -= n;
        changed.add(i);
      }
    }
    for (int i = 0; i < size && count > 0; i++) {
      if (grid.get(i) == null) {
        int n = Math.min(count, proto.stack);
        Item c = proto.copy(i, n);
        c.dur = proto.dur;
        grid.put(i, c);
        count -= n;
        changed.add(i);
      }
    }
    return changed;
  }

  /** Takes count from the slot's stack (the whole stack when count covers it). */
  static void take(Map<Integer, Item> grid, int slot, int count) {
    Item it = grid.get(slot);
    if (it.count <= count) {
      grid.remove(slot);
    } else {
      it.count -= count;
    }
  }

  /** Takes count of the type from the bag's stacks, last slots first; the slots it changed. */
  static List<Integer> takeType(Hero h, int type, int count) {
    List<Integer> changed = new ArrayList<>();
    List<Integer> keys = new ArrayList<>(h.bag.keySet());
    java.util.Collections.reverse(keys);
    for (int slot : keys) {
      Item it = h.bag.get(slot);
      if (count > 0 && it.type == type) {
        int n = Math.min(count, it.count);
        take(h.bag, slot, n);
        count -= n;
        changed.add(slot);
      }
    }
    return changed;
  }

  static int countOf(Hero h, int type) {
    int n = 0;
    for (Item it : h.bag.values()) {
      if (it.type == type) {
        n += it.count;
      }
    }
    return n;
  }

  /** The stacks merged and sorted by type, from slot 0. */
  static void sort(Map<Integer, Item> grid, int size) {
    List<Item> all = new ArrayList<>(grid.values());
    all.sort((a, b) -> a.type - b.type);
    grid.clear();
    for (Item it : all) {
      for (int slot : add(grid, size, it, it.count)) {
        grid.get(slot).dur = it.dur;
      }
    }
  }

  /** The price of `added` slots past `base` (ItemGrid.expansionCost): price + step for each bought. */
  static int expansionCost(int size, int base, int price, int step, int added) {
    int cost = 0;
    for (int k = size - base; k < size - base + added; k++) {
      cost += price + k * step;
    }
    return cost;
  }

  // ---- item info, use, equipment, discard, arrange, compose, bind, expand ----

  /** 400 ITEM_INFO: the type's label and text (DETAIL_TEXT kind 1). */
  private static void info(Session s, int type) {
    Item it = CATALOGUE.get(type);
    if (it != null) {
      Misc.detail(s, 1, type, it.label, it.text);
    }
  }

  /** 425 USE of a worn item: worn if the level and class allow, what was worn goes to its slot. */
  private static void wear(Session s, In in) {
    Hero h = s.hero;
    int type = in.i();
    int slot = in.b();
    Item it = at(h.bag, slot, type);
    if (it == null || it.kind != 1 || (it.flags & COMPANION) != 0) {
      message(h, "That cannot be worn");
    } else if (it.level > h.level) {
      message(h, "Level " + it.level + " is needed for " + it.name);
    } else if (it.tier != 4 && it.tier != h.tier) {
      message(h, it.name + " is not for your class");
    } else {
      Item worn = h.equipment.remove(it.equipSlot);
      h.bag.remove(slot);
      it.slot = it.equipSlot;
      h.equipment.put(it.equipSlot, it);
      if (worn != null) {
        worn.slot = slot;
        h.bag.put(slot, worn);
      }
      set(h, 1, it);
      slot(h, slot);
      stats(h);
    }
  }

  /** 428 EQUIP from the equipment: the worn item back into the first free bag slot. */
  private static void takeOff(Session s, In in) {
    Hero h = s.hero;
    int type = in.i();
    int from = in.b();
    Item it = at(h.equipment, from, type);
    int slot = free(h.bag, h.bagSize);
    if (it == null) {
      message(h, "Nothing is worn there");
    } else if (slot < 0) {
      message(h, "The bag is full");
    } else {
      h.equipment.remove(from);
      it.slot = slot;
      h.bag.put(slot, it);
      send(h, ITEM_REMOVE, new Out().b(1).b(from).s(0));
      set(h, 0, it);
      stats(h);
    }
  }

  static int free(Map<Integer, Item> grid, int size) {
    for (int i = 0; i < size; i++) {
      if (grid.get(i) == null) {
        return i;
      }
    }
    return -1;
  }

  /** 413 DISCARD: count of the slot's stack thrown away. */
  private static void discard(Session s, In in) {
    Hero h = s.hero;
    int type = in.i();
    int count = in.b() & 255;
    int slot = in.b();
    if (at(h.bag, slot, type) != null && count > 0) {
      take(h.bag, slot, count);
    }
    slot(h, slot);
  }

  /** 433 ARRANGE: the bag's stacks merged and sorted (ITEM_GRID). */
  private static void arrange(Session s) {
    sort(s.hero.bag, s.hero.bagSize);
    sendGrid(s, 0, s.hero.bagSize, s.hero.bag);
  }

  /** 439 COMPOSE: so many of a type make one of another (its recipe), if the bag holds them. */
  private static void compose(Session s, In in) {
    Hero h = s.hero;
    Item it = CATALOGUE.get(in.i());
    Item made = it == null ? null : CATALOGUE.get(it.makes);
    if (made == null) {
      message(h, "Nothing is composed from that");
    } else if (countOf(h, it.type) < it.makesFrom) {
      message(h, it.makesFrom + " of " + it.name + " are needed for " + made.name);
    } else if (!room(h.bag, h.bagSize, made, 1)) {
      message(h, "The bag is full");
    } else {
      List<Integer> changed = takeType(h, it.type, it.makesFrom);
      changed.addAll(add(h.bag, h.bagSize, made, 1));
      slots(h, changed);
      message(h, made.name + " composed");
    }
  }

  /** 435 BIND_OPTION: one worn or bag item bound or loosed (its grade), or every worn one bound. */
  private static void bind(Session s, In in) {
    Hero h = s.hero;
    if (in.bool()) {
      in.b();
      for (Item it : h.bag.values()) {
        it.grade = it.kind == 1 ? 1 : it.grade;
      }
      for (Item it : h.equipment.values()) {
        it.grade = 1;
      }
      sendGrid(s, 0, h.bagSize, h.bag);
      sendGrid(s, 1, 15, h.equipment);
      return;
    }
    int grid = in.b();
    Map<Integer, Item> items = grid == 1 ? h.equipment : h.bag;
    int type = in.i();
    Item it = at(items, in.b(), type);
    if (it != null && it.kind == 1) {
      it.grade = 1 - it.grade;
      set(h, grid, it);
      message(h, it.name + (it.grade == 1 ? " is bound" : " is no longer bound"));
    }
  }

  /** 422 EXPAND: slots bought for the bag (kind 0) or the warehouse (2), at the client's prices. */
  private static void expand(Session s, In in) {
    Hero h = s.hero;
    int kind = in.i();
    int n = in.i();
    Kit kit = kit(h);
    int size = kind == 0 ? h.bagSize : kit.storageSize;
    int cost = kind == 0 ? expansionCost(size, 30, 50, 20, n) : expansionCost(size, 20, 20, 15, n);
    if (n <= 0 || size + n > MAX_SLOTS) {
      message(h, "No more slots can be bought");
    } else if (h.gold < cost) {
      message(h, cost + " gold is needed");
    } else {
      h.gold -= cost;
      if (kind == 0) {
        h.bagSize += n;
      } else {
        kit.storageSize += n;
      }
      send(h, SLOTS, new Out().b(kind).s(size + n));
      gold(h);
    }
  }

  // ---- the trader: shop, forge, warehouse, binding, auction ----

  /**
   * 314 NPC_DIALOG (Quests.talk, the NPC in reach) with the trader: its shop (SHOP_OPEN and the
   * first page) and its menu of the shop (421), the forge (115), the warehouse (116), binding
   * (117) and the auction (118). Other NPCs are not the Items group's.
   */
  static boolean talk(Session s, Npc npc) {
    if (npc.id != TRADER_NPC) {
      return false;
    }
    Out o = new Out().b(3).s(0).bool(true).bool(false).bool(false).i(0).str("Not enough gold").b(SHOP.length);
    for (int i = 0; i < SHOP.length; i++) {
      o.str(i < SHOP.length - 1 ? "Page " + (i + 1) : "Buy back").i(i + 1).b(0);
    }
    s.send(SHOP_OPEN, o);
    shopPage(s.hero, 1);
    kit(s.hero).menu = TRADER;
    kit(s.hero).npc = npc;
    Misc.commandMenu(s, npc.id, npc.name, 0, new int[0], 421, 115, 116, 117, 118);
    return true;
  }

  /** 403 ACTION 115-118: a command of the NPC menu last offered. */
  private static boolean menuCommand(Session s, In in) {
    Kit kit = kit(s.hero);
    int action = in.peekInt();
    if (kit.menu == 0 || action < 115 || action > 118) {
      return false;
    }
    in.i();
    Hero h = s.hero;
    if (kit.menu == AUCTION) {
      switch (action) {
        case 115:
          s.send(SEARCH_FORM, new Out().b(0));
          break;
        case 116:
          s.send(ITEM_SCREEN, new Out().b(9).s(0));
          break;
        case 117:
          lotPage(s, 13, 0, ownLots(h));
          break;
        default:
          lotPage(s, 14, 0, bidLots(h));
          break;
      }
      return true;
    }
    switch (action) {
      case 115: {
        Out o = new Out().b(1).b(0).b(0).str("An item that can be forged goes in the first slot, up to 10 material in the second");
        for (int i = 0; i < 10; i++) {
          int key = i == 0 ? FORGEABLE : i == 1 ? CATALOGUE.get(3004).flags : -1;
          o.i(key).i(0).s(i == 0 ? 1 : 10);
        }
        s.send(FORGE_OPEN, o);
        break;
      }
      case 116:
        sendGrid(s, 2, kit.storageSize, kit.storage);
        money(h, 1, kit.storageMoney);
        s.send(ITEM_SCREEN, new Out().b(6).s(0));
        break;
      case 117:
        s.send(ITEM_SCREEN, new Out().b(4).s(0));
        break;
      default:
        kit.menu = AUCTION;
        Misc.commandMenu(s, kit.npc.id, kit.npc.name, 0, new int[0], 115, 116, 117, 118);
        break;
    }
    return true;
  }

  /**
   * The shop's pages (SHOP_OPEN's tabs 1, 2 ...): the types each sells, whole stacks at a time;
   * the page after them is the character's buy-back page. Item 3003 is rented, not sold.
   */
  static final int[][] SHOP = {{3001, 3006, 3004}, {3002, 3003, 3005, 30029}, {}};
  static final int RENTED = 3003;

  /** SHOP_PAGE of page (1 ...): the funds, the page's currency (12: buy-back), its items. */
  static void shopPage(Hero h, int page) {
    List<Item> items = new ArrayList<>();
    if (page == SHOP.length) {
      items.addAll(kit(h).sold);
    } else {
      for (int type : SHOP[page - 1]) {
        Item it = CATALOGUE.get(type);
        items.add(it.copy(items.size(), it.stack));
      }
    }
    Out o = new Out().i(h.gold).b(page == SHOP.length ? 12 : 0).s(12).b(items.size());
    for (int i = 0; i < items.size(); i++) {
      items.get(i).slot = i;
      items.get(i).write(o);
    }
    send(h, SHOP_PAGE, o);
  }

  /** 409 SHOP_PAGE: another tab's page. */
  private static void shopPage(Session s, In in) {
    in.i();
    int page = in.i();
    if (page >= 1 && page <= SHOP.length) {
      shopPage(s.hero, page);
    }
  }

  /**
   * 411 BUY: count of a type from the tab's page, for its price in gold, if the gold and the bag
   * hold it; on the buy-back page, a sold item back for what the shop paid.
   */
  private static void buy(Session s, In in) {
    Hero h = s.hero;
    int type = in.i();
    int count = in.b() & 255;
    int page = (in.b() & 255) + 1;
    Item it = null;
    if (page == SHOP.length) {
      for (Item sold : kit(h).sold) {
        it = it == null && sold.type == type ? sold : it;
      }
    } else if (page >= 1 && page < SHOP.length) {
      for (int t : SHOP[page - 1]) {
        it = t == type ? CATALOGUE.get(type) : it;
      }
    }
    if (it == null || count <= 0 || count > it.count && page == SHOP.length) {
      message(h, "That is not for sale here");
    } else if (type == RENTED) {
      send(h, RENT_OFFER, new Out().i(type).str("Rent " + it.name).i(5).str(" gold").i(24).i(14).i(8));
    } else if (h.gold < it.price * count) {
      message(h, "Not enough gold: " + it.price * count + " is needed");
    } else if (!room(h.bag, h.bagSize, page == SHOP.length ? bought(it) : it, count)) {
      message(h, "The bag is full");
    } else {
      h.gold -= it.price * count;
      if (page == SHOP.length) {
        slots(h, add(h.bag, h.bagSize, bought(it), count));
        it.count -= count;
        kit(h).sold.removeIf(sold -> sold.count <= 0);
        shopPage(h, page);
      } else {
        slots(h, add(h.bag, h.bagSize, it, count));
      }
      gold(h);
    }
  }

  /** An item as bought back: marked so, and it sells again for what it was bought back for. */
  static Item bought(Item sold) {
    Item it = sold.copy(0, sold.count);
    it.dur = sold.dur;
    it.flags = BOUGHT_BACK;
    it.sell = sold.price;
    return it;
  }

  /** 412 SELL: count of the slot's stack to the shop; it goes onto the buy-back page. */
  private static void sell(Session s, In in) {
    Hero h = s.hero;
    int type = in.i();
    int count = in.b() & 255;
    int slot = in.b();
    Item it = at(h.bag, slot, type);
    if (it == null || it.sell == 0 || count <= 0 || count > it.count) {
      message(h, "The shop does not buy that");
      return;
    }
    Item sold = it.copy(0, count);
    sold.dur = it.dur;
    sold.price = it.sell;
    sold.flags = CATALOGUE.get(type).flags;
    kit(h).sold.add(0, sold);
    if (kit(h).sold.size() > 12) {
      kit(h).sold.remove(12);
    }
    h.gold += it.sell * count;
    take(h.bag, slot, count);
    slot(h, slot);
    gold(h);
    shopPage(h, SHOP.length);
  }

  /** 410 RENT: the rented type for count of the mode's time units, at 5 gold a unit. */
  private static void rent(Session s, In in) {
    Hero h = s.hero;
    Item it = CATALOGUE.get(in.i());
    int count = in.i();
    int mode = in.i();
    int[] max = {24, 14, 8};
    if (it == null || it.type != RENTED || count <= 0 || mode < 0 || mode > 2 || count > max[mode]) {
      message(h, "Nothing is rented");
    } else if (h.gold < 5 * count) {
      message(h, "Not enough gold: " + 5 * count + " is needed");
    } else if (!room(h.bag, h.bagSize, it, 1)) {
      message(h, "The bag is full");
    } else {
      h.gold -= 5 * count;
      slots(h, add(h.bag, h.bagSize, it, 1));
      gold(h);
      message(h, it.name + " rented for " + count + new String[] {" hours", " days", " weeks"}[mode]);
    }
  }

  /**
   * 622 GIVE_ITEM: count of a shop type bought for a player, into that player's bag; 623
   * SELL_ITEM: the same paid by that player, the price going to the seller.
   */
  private static void give(Session s, In in) {
    Hero h = s.hero;
    int type = in.i();
    int count = in.i();
    Hero to = Store.hero(in.i());
    deliver(h, to, h, CATALOGUE.get(type), count);
  }

  private static void sellTo(Session s, In in) {
    Hero h = s.hero;
    int type = in.i();
    int count = in.i();
    Hero to = Store.hero(in.i());
    deliver(h, to, to, CATALOGUE.get(type), count);
  }

  /** count of a sold type into to's bag, paid by payer (the price to from when to pays). */
  private static void deliver(Hero from, Hero to, Hero payer, Item it, int count) {
    boolean sold = false;
    for (int[] page : SHOP) {
      for (int t : page) {
        sold |= it != null && t == it.type && t != RENTED;
      }
    }
    if (!sold || to == null || to == from || count <= 0) {
      message(from, "That cannot be sent");
    } else if (payer.gold < it.price * count) {
      message(from, payer == from ? "Not enough gold" : to.name + " has not enough gold");
    } else if (!room(to.bag, to.bagSize, it, count)) {
      message(from, to.name + "'s bag is full");
    } else {
      payer.gold -= it.price * count;
      if (payer == to) {
        from.gold += it.price * count;
        goldShown(to);
        goldShown(from);
      } else {
        gold(from);
      }
      slots(to, add(to.bag, to.bagSize, it, count));
      message(to, (payer == to ? "Bought " : "A gift: ") + count + " " + it.name + " from " + from.name);
      message(from, count + " " + it.name + (payer == to ? " sold to " : " given to ") + to.name);
    }
  }

  /**
   * 405 FORGE: the item of forge slot 0 (from its bag slot) made one better with the material of
   * slot 1, all of it used; forging wears the item by a tenth. The bag's changes, then
   * FORGE_RESULT puts the item back into the forge.
   */
  private static void forge(Session s, In in) {
    Hero h = s.hero;
    in.i();
    in.b();
    int itemSlot = -1;
    int itemType = 0;
    List<int[]> material = new ArrayList<>();
    for (int n = in.b(); n > 0; n--) {
      int type = in.i();
      for (int m = in.b(); m > 0; m--) {
        int slot = in.b();
        int amount = in.b() & 255;
        int forgeSlot = in.b();
        in.b();
        if (forgeSlot == 0) {
          itemSlot = slot;
          itemType = type;
        } else {
          material.add(new int[] {slot, type, amount});
        }
      }
    }
    Item it = at(h.bag, itemSlot, itemType);
    boolean enough = !material.isEmpty();
    for (int[] m : material) {
      Item have = at(h.bag, m[0], m[1]);
      enough &= have != null && (have.flags & MATERIAL) != 0 && have.count >= m[2];
    }
    if (it == null || (it.flags & FORGEABLE) == 0) {
      message(h, "Put an item that can be forged in the first slot");
    } else if (!enough) {
      message(h, "Put material from the bag in the second slot");
    } else {
      List<Integer> changed = new ArrayList<>();
      for (int[] m : material) {
        take(h.bag, m[0], m[2]);
        changed.add(m[0]);
      }
      it.plus++;
      for (Map.Entry<Integer, Integer> e : it.stats.entrySet()) {
        e.setValue(e.getValue() + 2);
      }
      it.dur = Math.max(0, it.dur - it.maxDur / 10);
      changed.add(itemSlot);
      slots(h, changed);
      send(h, FORGE_RESULT, new Out().b(itemSlot).b(0).b(1).b(0).str(it.name + " is now +" + it.plus));
    }
  }

  /** 406 REPAIR: the bag's worn-down item of that type made whole, for its share of the price. */
  private static void repair(Session s, In in) {
    Hero h = s.hero;
    in.i();
    int type = in.i();
    in.i();
    in.s();
    Item it = null;
    for (Item b : h.bag.values()) {
      it = it == null && b.type == type && b.dur < b.maxDur ? b : it;
    }
    int cost = it == null ? 0 : (it.maxDur - it.dur) * it.price / it.maxDur;
    if (it == null) {
      message(h, "Nothing needs repair");
    } else if (h.gold < cost) {
      message(h, "Not enough gold: " + cost + " is needed");
    } else {
      h.gold -= cost;
      it.dur = it.maxDur;
      set(h, 0, it);
      gold(h);
      message(h, it.name + " repaired for " + cost + " gold");
    }
  }

  /** 415 STORAGE_TRANSFER: count of a slot's stack from the bag to the warehouse (1) or back. */
  private static void storageTransfer(Session s, In in) {
    Hero h = s.hero;
    Kit kit = kit(h);
    boolean store = in.b() == 1;
    int type = in.i();
    int slot = in.b();
    int count = in.i();
    Map<Integer, Item> from = store ? h.bag : kit.storage;
    Map<Integer, Item> to = store ? kit.storage : h.bag;
    int toSize = store ? kit.storageSize : h.bagSize;
    Item it = at(from, slot, type);
    if (it == null || count <= 0 || count > it.count) {
      message(h, "That is not there");
    } else if (!room(to, toSize, it, count)) {
      message(h, store ? "The warehouse is full" : "The bag is full");
    } else {
      List<Integer> changed = add(to, toSize, it, count);
      take(from, slot, count);
      for (int i : store ? changed : List.of(slot)) {
        storageSlot(h, i);
      }
      slots(h, store ? List.of(slot) : changed);
    }
  }

  /** A warehouse slot as it is now. */
  static void storageSlot(Hero h, int slot) {
    Item it = kit(h).storage.get(slot);
    if (it == null) {
      send(h, ITEM_REMOVE, new Out().b(2).b(slot).s(0));
    } else {
      set(h, 2, it);
    }
  }

  /** 434 ARRANGE_ALL: the warehouse's stacks merged and sorted. */
  private static void arrangeStorage(Session s) {
    Kit kit = kit(s.hero);
    sort(kit.storage, kit.storageSize);
    sendGrid(s, 2, kit.storageSize, kit.storage);
  }

  /** 900 NUMBER: gold into the warehouse (kind 1) or out of it (0). */
  private static void storageMoney(Session s, In in) {
    Hero h = s.hero;
    Kit kit = kit(h);
    boolean store = in.b() == 1;
    int value = in.i();
    if (value <= 0 || value > (store ? h.gold : kit.storageMoney)) {
      message(h, store ? "You do not hold that much gold" : "The warehouse does not hold that much gold");
    } else {
      h.gold += store ? -value : value;
      kit.storageMoney += store ? value : -value;
      money(h, 1, kit.storageMoney);
      money(h, 0, h.gold);
    }
  }

  // ---- trade ----

  /**
   * 637 TRADE_REQUEST: the player is asked (QUESTION kind 23, its yes is ACCEPT); an idle player
   * says yes at once.
   */
  private static void requestTrade(Session s, In in) {
    Hero h = s.hero;
    Hero to = Store.hero(in.i());
    if (to == null || to == h || to.session == null && !World.idle.contains(to)) {
      message(h, "No one to trade with");
    } else if (trades.containsKey(to) || trades.containsKey(h)) {
      message(h, to.name + " is trading already");
    } else if (to.session == null) {
      startTrade(to, h);
    } else {
      invites.put(to, h);
      Entry.question(to.session, 23, h.id, h.name + " asks to trade with you");
      message(h, to.name + " is asked to trade");
    }
  }

  /** 420 ACCEPT of a trade invitation: the trade opens for both. */
  private static boolean acceptTrade(Session s) {
    Hero from = invites.remove(s.hero);
    if (from == null) {
      return false;
    }
    if (trades.containsKey(from) || from.session == null) {
      message(s.hero, from.name + " cannot trade now");
      return true;
    }
    startTrade(s.hero, from);
    return true;
  }

  /** 421 REJECT of a trade invitation: the one who asked is told. */
  private static boolean rejectTrade(Session s) {
    Hero from = invites.remove(s.hero);
    if (from == null) {
      return false;
    }
    message(from, s.hero.name + " does not want to trade");
    return true;
  }

  static void startTrade(Hero a, Hero b) {
    kit(a);
    kit(b);
    Trade t = new Trade(a, b);
    trades.put(a, t);
    trades.put(b, t);
    send(a, TRADE_OPEN, new Out());
    send(b, TRADE_OPEN, new Out());
  }

  /**
   * 404 TRADE_OFFER: money and bag stacks, checked against the gold and the bag; an idle partner
   * offers its first stack. Once both offered, each sees the other's offer (TRADE_PARTNER).
   */
  private static void offer(Session s, In in) {
    Hero h = s.hero;
    Trade t = trades.get(h);
    if (t == null) {
      return;
    }
    int money = in.i();
    List<int[]> items = new ArrayList<>();
    boolean held = money >= 0 && money <= h.gold;
    for (int n = in.b(); n > 0; n--) {
      int type = in.i();
      int slot = in.b();
      int amount = in.i();
      Item it = at(h.bag, slot, type);
      held &= it != null && amount > 0 && amount <= it.count && it.grade == 0;
      items.add(new int[] {slot, amount});
    }
    if (!held) {
      message(h, "That offer is not in your bag");
      endTrade(t);
      return;
    }
    int side = t.side(h);
    t.offers[side] = new Offer(money, items);
    Hero other = t.sides[1 - side];
    if (other.session == null) {
      List<int[]> its = new ArrayList<>();
      if (!other.bag.isEmpty()) {
        int slot = other.bag.keySet().iterator().next();
        its.add(new int[] {slot, other.bag.get(slot).count});
      }
      t.offers[1 - side] = new Offer(0, its);
    }
    if (t.offers[1 - side] != null) {
      send(t.sides[0], TRADE_PARTNER, partner(t.sides[1], t.offers[1]));
      send(t.sides[1], TRADE_PARTNER, partner(t.sides[0], t.offers[0]));
    }
  }

  /** TRADE_PARTNER: an offer as the other side sees it. */
  static Out partner(Hero h, Offer offer) {
    Out o = new Out().i(offer.money()).b(offer.items().size());
    int i = 0;
    for (int[] e : offer.items()) {
      Item it = h.bag.get(e[0]);
      Item shown = it.copy(i++, e[1]);
      shown.dur = it.dur;
      shown.write(o);
    }
    return o;
  }

  /**
   * 408 TRADE_CONFIRM: once both confirmed (an idle partner does at once), the offers change bags
   * if both bags hold them and have room; the trade ends.
   */
  private static void confirmTrade(Session s) {
    Trade t = trades.get(s.hero);
    if (t == null || t.offers[0] == null || t.offers[1] == null) {
      return;
    }
    t.confirmed[t.side(s.hero)] = true;
    for (int i = 0; i < 2; i++) {
      t.confirmed[i] |= t.sides[i].session == null;
    }
    if (!t.confirmed[0] || !t.confirmed[1]) {
      return;
    }
    List<List<Item>> moving = new ArrayList<>();
    boolean ok = true;
    for (int i = 0; i < 2; i++) {
      Hero h = t.sides[i];
      List<Item> its = new ArrayList<>();
      ok &= t.offers[i].money() <= h.gold;
      for (int[] e : t.offers[i].items()) {
        Item it = h.bag.get(e[0]);
        ok &= it != null && it.count >= e[1];
        if (it != null) {
          Item part = it.copy(0, e[1]);
          part.dur = it.dur;
          its.add(part);
        }
      }
      moving.add(its);
    }
    for (int i = 0; i < 2 && ok; i++) {
      Map<Integer, Item> bag = new TreeMap<>();
      for (Map.Entry<Integer, Item> e : t.sides[1 - i].bag.entrySet()) {
        Item c = e.getValue().copy(e.getKey(), e.getValue().count);
        bag.put(e.getKey(), c);
      }
      for (Item it : moving.get(i)) {
        ok &= room(bag, t.sides[1 - i].bagSize, it, it.count);
        add(bag, t.sides[1 - i].bagSize, it, it.count);
      }
    }
    if (!ok) {
      for (Hero h : t.sides) {
        message(h, "The trade failed: the offers or the room changed");
      }
      endTrade(t);
      return;
    }
    for (int i = 0; i < 2; i++) {
      Hero h = t.sides[i];
      Hero other = t.sides[1 - i];
      for (int[] e : t.offers[i].items()) {
        take(h.bag, e[0], e[1]);
      }
      for (Item it : moving.get(i)) {
        add(other.bag, other.bagSize, it, it.count);
      }
      h.gold -= t.offers[i].money();
      other.gold += t.offers[i].money();
    }
    endTrade(t);
    for (Hero h : t.sides) {
      if (h.session != null) {
        sendGrid(h.session, 0, h.bagSize, h.bag);
        goldShown(h);
        message(h, "The trade is done");
      }
    }
  }

  /** 407 TRADE_CANCEL: the trade ends for both, the other one is told. */
  static void cancelTrade(Session s) {
    Trade t = trades.get(s.hero);
    if (t == null) {
      send(s.hero, TRADE_END, new Out());
      return;
    }
    endTrade(t);
    message(t.sides[1 - t.side(s.hero)], s.hero.name + " cancelled the trade");
  }

  static void endTrade(Trade t) {
    for (Hero h : t.sides) {
      trades.remove(h);
      send(h, TRADE_END, new Out());
    }
  }

  // ---- the auction ----

  /** Lots still running. */
  static List<Lot> running() {
    long now = System.currentTimeMillis() / 1000;
    List<Lot> list = new ArrayList<>();
    for (Lot l : lots) {
      if (l.end > now) {
        list.add(l);
      }
    }
    return list;
  }

  static Lot lot(int id) {
    for (Lot l : running()) {
      if (l.id == id) {
        return l;
      }
    }
    return null;
  }

  /** LOT_PAGE: page of the lots, 5 a page, as list type 11, 13 or 14. */
  static void lotPage(Session s, int type, int page, List<Lot> list) {
    int pages = Math.max(1, (list.size() + 4) / 5);
    page = Math.max(0, Math.min(page, pages - 1));
    List<Lot> shown = list.subList(page * 5, Math.min(list.size(), page * 5 + 5));
    Out o = new Out().b(type).i(page).i(pages).b(shown.size());
    for (Lot l : shown) {
      Item it = l.item;
      o.i(l.id).str(it.name + (it.plus > 0 ? " +" + it.plus : "")).s(it.icon).b(it.iconSet).b(it.count).b(it.color)
          .str(l.seller.name).l(l.end).i(l.bids).i(l.price).i(l.buyout);
    }
    s.send(LOT_PAGE, o);
  }

  /**
   * 606 RANKING (the lot search): running lots whose name holds the text, sorted by command 125
   * (price), 126 (end) or 127 (bids), else by age; list 11.
   */
  private static void search(Session s, In in) {
    in.b();
    String name = in.str().toLowerCase();
    in.b();
    in.b();
    int page = in.i();
    in.b();
    in.b();
    in.b();
    in.b();
    in.b();
    int cmd = in.i();
    List<Lot> found = new ArrayList<>();
    for (Lot l : running()) {
      if (l.item.name.toLowerCase().contains(name)) {
        found.add(l);
      }
    }
    if (cmd == 125) {
      found.sort((a, b) -> a.price - b.price);
    } else if (cmd == 126) {
      found.sort((a, b) -> Long.compare(a.end, b.end));
    } else if (cmd == 127) {
      found.sort((a, b) -> b.bids - a.bids);
    }
    lotPage(s, 11, page, found);
  }

  static List<Lot> ownLots(Hero h) {
    List<Lot> list = running();
    list.removeIf(l -> l.seller != h);
    return list;
  }

  static List<Lot> bidLots(Hero h) {
    List<Lot> list = running();
    list.removeIf(l -> !l.bidders.contains(h));
    return list;
  }

  /** 607 SALE_LIST: the hero's own lots (list 13). */
  private static void ownLots(Session s, In in) {
    lotPage(s, 13, in.i(), ownLots(s.hero));
  }

  /** 608 BID_LIST: the lots the hero bid on (list 14). */
  private static void bidLots(Session s, In in) {
    lotPage(s, 14, in.i(), bidLots(s.hero));
  }

  /** 620 VIEW_ITEM: a lot's text (DETAIL_TEXT kind 3). */
  private static void viewLot(Session s, In in) {
    Lot l = lot(in.i());
    if (l == null) {
      message(s.hero, "That lot has ended");
      return;
    }
    Item it = l.item;
    Misc.detail(s, 3, l.id, it.name, l.item.count + " x " + it.name + (it.plus > 0 ? " +" + it.plus : "") + ", level "
        + it.level + ", from " + l.seller.name + ". " + it.text + " Price " + l.price + (l.buyout > 0 ? ", buy-out " + l.buyout : "")
        + ", " + l.bids + " bids, " + (l.end - System.currentTimeMillis() / 1000) / 3600 + " h left.");
  }

  /** 908 ITEM_RANGE: count of a bag type put up, at a start price and a buy-out (0 none), for 24 h. */
  private static void putUp(Session s, In in) {
    Hero h = s.hero;
    Item proto = CATALOGUE.get(in.i());
    int count = in.i();
    int price = in.i();
    int buyout = in.i();
    Item first = null;
    for (Item it : h.bag.values()) {
      first = first == null && proto != null && it.type == proto.type ? it : first;
    }
    if (first == null || count <= 0 || count > countOf(h, proto.type) || count > 127) {
      message(h, "You do not hold that many");
    } else if (first.grade == 1) {
      message(h, first.name + " is bound");
    } else if (price <= 0 || buyout != 0 && buyout <= price) {
      message(h, "The buy-out must be above the start price");
    } else {
      Item it = first.copy(0, count);
      it.dur = first.dur;
      slots(h, takeType(h, proto.type, count));
      lots.add(new Lot(nextLot++, h, it, price, buyout, System.currentTimeMillis() / 1000 + 24 * 3600));
      message(h, count + " " + it.name + " put up for " + price);
    }
  }

  /** 909 AMOUNT (a bid): above the price, not on one's own lot; the gold is held, the last bidder's returned. */
  private static void bid(Session s, In in) {
    Hero h = s.hero;
    Lot l = lot(in.i());
    int amount = in.i();
    if (l == null) {
      message(h, "That lot has ended");
    } else if (l.seller == h) {
      message(h, "That lot is your own");
    } else if (amount <= l.price) {
      message(h, "A bid must be above " + l.price);
    } else if (amount > h.gold) {
      message(h, "Not enough gold");
    } else {
      refund(l);
      h.gold -= amount;
      l.price = amount;
      l.bids++;
      l.bidder = h;
      if (!l.bidders.contains(h)) {
        l.bidders.add(h);
      }
      money(h, 0, h.gold);
      message(h, "You bid " + amount + " on " + l.item.name);
    }
  }

  /** The last bid's gold back to its bidder. */
  static void refund(Lot l) {
    if (l.bidder != null) {
      l.bidder.gold += l.price;
      goldShown(l.bidder);
      message(l.bidder, "You were outbid on " + l.item.name);
      l.bidder = null;
    }
  }

  /** 634 BUY_ITEM: a lot bought at its buy-out: the item to the buyer, the gold to the seller. */
  private static void buyOut(Session s, In in) {
    Hero h = s.hero;
    Lot l = lot(in.i());
    in.i();
    if (l == null || l.buyout == 0) {
      message(h, "That lot cannot be bought out");
    } else if (l.seller == h) {
      message(h, "That lot is your own");
    } else if (h.gold < l.buyout) {
      message(h, "Not enough gold: " + l.buyout + " is needed");
    } else if (!room(h.bag, h.bagSize, l.item, l.item.count)) {
      message(h, "The bag is full");
    } else {
      refund(l);
      lots.remove(l);
      h.gold -= l.buyout;
      l.seller.gold += l.buyout;
      slots(h, add(h.bag, h.bagSize, l.item, l.item.count));
      money(h, 0, h.gold);
      goldShown(l.seller);
      message(l.seller, l.item.name + " sold for " + l.buyout);
      message(h, "You bought " + l.item.name);
    }
  }

  /** 621 CANCEL_SALE: one's own lot taken back into the bag, a bid returned. */
  private static void cancelLot(Session s, In in) {
    Hero h = s.hero;
    Lot l = lot(in.i());
    if (l == null || l.seller != h) {
      message(h, "That lot is not yours");
    } else if (!room(h.bag, h.bagSize, l.item, l.item.count)) {
      message(h, "The bag is full");
    } else {
      refund(l);
      lots.remove(l);
      slots(h, add(h.bag, h.bagSize, l.item, l.item.count));
      message(h, l.item.name + " taken back");
    }
  }

  // ---- owned entries (companions) ----

  /** ENTRIES (the world's 1105) and ENTRY_LIST: the character's entries, shown as the list. */
  static void entries(Session s) {
    s.send(1105, entryList(s.hero));
    s.send(ENTRY_LIST, new Out());
  }

  /** At world entry: ENTRIES 1105, and the entry out shown beside the hero. */
  static void enter(Session s) {
    Hero h = s.hero;
    Kit kit = kit(h);
    s.send(1105, entryList(h));
    if (kit.activePet >= 0) {
      Pet p = kit.pets.get(kit.activePet);
      s.send(ENTRY_SHOW, new Out().i(h.id).s(p.sprite).str(p.name).b(30).b(0).b(0));
    }
  }

  /** ENTRIES 1105: the unlocked slots, the entry out (-1 none) and the owned entries. */
  private static Out entryList(Hero h) {
    Kit kit = kit(h);
    Out o = new Out().b(h.entrySlots).b(kit.activePet).b(kit.pets.size());
    for (Pet p : kit.pets) {
      o.i(p.sprite).bstr(p.name).s(p.rank).b(p.kind).s(p.level);
    }
    return o;
  }

  static Pet pet(Session s, int entry) {
    List<Pet> pets = kit(s.hero).pets;
    return entry >= 0 && entry < pets.size() ? pets.get(entry) : null;
  }

  /** 852 ENTRY_OPEN: an entry's values (ENTRY_DETAIL, Companion.load). */
  private static void entryDetail(Session s, In in) {
    in.i();
    Pet p = pet(s, in.s());
    if (p == null) {
      return;
    }
    Out o = new Out().bstr(p.name).b(0).s(p.level).b(p.kind).s(p.rank);
    for (int i = 4; i <= 29; i++) {
      o.cs(i < 24 ? 3 * p.level + p.rank / 100 : 100 * p.level);
    }
    o.i(p.level * 100).i(p.level * 100 + 100).cs(50 + 10 * p.level).cs(50 + 10 * p.level).b(0);
    s.send(1003, o);
  }

  /** 851 ENTRY_SELECT: an entry's gear (ITEM_GRID 3) on its screen beside the bag. */
  private static void entryGear(Session s, In in) {
    int entry = in.s();
    Pet p = pet(s, entry);
    if (p != null) {
      sendGrid(s, 3, 5, p.gear);
      s.send(ITEM_SCREEN, new Out().b(8).s(entry));
    }
  }

  /** 853/854 ENTRY_ACTIVATE/DEACTIVATE: the entry out beside the hero, or back; the map sees it. */
  private static void activate(Session s, In in, boolean on) {
    Hero h = s.hero;
    Kit kit = kit(h);
    int entry = in.s();
    Pet p = pet(s, entry);
    if (p == null) {
      return;
    }
    kit.activePet = on ? entry : -1;
    entries(s);
    Out o = new Out().i(h.id).s(on ? p.sprite : -1).str(p.name).b(30).b(0).b(0);
    s.send(ENTRY_SHOW, o);
    World.toMap(h.map, s, ENTRY_SHOW, o);
  }

  /** 856 ENTRY_TRAIN: a level more, for 20 gold a level. */
  private static void train(Session s, In in) {
    Hero h = s.hero;
    Pet p = pet(s, in.s());
    if (p == null) {
      return;
    }
    int cost = 20 * p.level;
    if (h.gold < cost) {
      message(h, "Training needs " + cost + " gold");
      return;
    }
    h.gold -= cost;
    p.level++;
    money(h, 0, h.gold);
    message(h, p.name + " is now level " + p.level);
    entries(s);
  }

  /** 857 ENTRY_UPGRADE: a rank more (100), for one upgrade material from the bag. */
  private static void upgrade(Session s, In in) {
    Hero h = s.hero;
    Pet p = pet(s, in.s());
    Item material = null;
    for (Item it : h.bag.values()) {
      material = material == null && (it.flags & UPGRADE) != 0 ? it : material;
    }
    if (p == null || material == null || p.rank >= 1000) {
      message(h, "No upgrade is possible");
      return;
    }
    p.rank = Math.min(1000, p.rank + 100);
    slots(h, takeType(h, material.type, 1));
    message(h, p.name + " is upgraded");
    entries(s);
  }

  /** 858 ENTRY_RELEASE: the entry let go, its gear back into the bag. */
  private static void release(Session s, In in) {
    Hero h = s.hero;
    Kit kit = kit(h);
    int entry = in.s();
    Pet p = pet(s, entry);
    if (p == null) {
      return;
    }
    if (h.bagSize - h.bag.size() < p.gear.size()) {
      message(h, "The bag has no room for its gear");
      return;
    }
    for (Item it : p.gear.values()) {
      slots(h, add(h.bag, h.bagSize, it, 1));
    }
    kit.pets.remove(entry);
    if (kit.activePet == entry) {
      kit.activePet = -1;
      Out o = new Out().i(h.id).s(-1).str(p.name).b(0).b(0).b(0);
      s.send(ENTRY_SHOW, o);
      World.toMap(h.map, s, ENTRY_SHOW, o);
    } else if (kit.activePet > entry) {
      kit.activePet--;
    }
    message(h, p.name + " is released");
    entries(s);
  }

  /** 423 STATS_EXPAND: more entry slots, at the prices the client shows. */
  private static void entrySlots(Session s, In in) {
    Hero h = s.hero;
    int n = in.i();
    int cost = 0;
    for (int i = h.entrySlots; i < h.entrySlots + n && i < ENTRY_SLOT_COSTS.length; i++) {
      cost += ENTRY_SLOT_COSTS[i];
    }
    if (n <= 0 || h.entrySlots + n > ENTRY_SLOT_COSTS.length) {
      message(h, "No more slots can be bought");
    } else if (h.gold < cost) {
      message(h, cost + " gold is needed");
    } else {
      h.gold -= cost;
      h.entrySlots += n;
      money(h, 0, h.gold);
      entries(s);
    }
  }

  /** 427 COMPANION_USE: an entry's gear from the bag worn by it (what it wore goes to the bag). */
  private static void entryWear(Session s, In in) {
    Hero h = s.hero;
    Pet p = pet(s, in.i());
    int type = in.i();
    int slot = in.b();
    Item it = at(h.bag, slot, type);
    if (p == null || it == null || (it.flags & COMPANION) == 0) {
      message(h, "That is not gear for it");
      return;
    }
    h.bag.remove(slot);
    Item worn = p.gear.remove(it.equipSlot);
    if (worn != null) {
      worn.slot = slot;
      h.bag.put(slot, worn);
    }
    it.slot = it.equipSlot;
    p.gear.put(it.equipSlot, it);
    slot(h, slot);
    sendGrid(s, 3, 5, p.gear);
  }

  /** 429 COMPANION_EQUIP: an entry's worn gear back into the bag. */
  private static void entryTakeOff(Session s, In in) {
    Hero h = s.hero;
    Pet p = pet(s, in.i());
    int type = in.i();
    int gearSlot = in.b();
    Item it = p == null ? null : at(p.gear, gearSlot, type);
    int slot = free(h.bag, h.bagSize);
    if (it == null || slot < 0) {
      message(h, it == null ? "Nothing is worn there" : "The bag is full");
      return;
    }
    p.gear.remove(gearSlot);
    it.slot = slot;
    h.bag.put(slot, it);
    slot(h, slot);
    sendGrid(s, 3, 5, p.gear);
  }

  /** 901 MENU_TEXT: an entry renamed, for one renaming item (30029) from the bag. */
  private static void rename(Session s, In in) {
    Hero h = s.hero;
    Pet p = pet(s, in.s());
    String name = in.str().trim();
    if (p == null || name.isEmpty() || countOf(h, 30029) == 0) {
      message(h, "Nothing is renamed");
      return;
    }
    p.name = name;
    slots(h, takeType(h, 30029, 1));
    entries(s);
  }

  /**
   * The item catalogue by type id: an HP and an MP potion, a weapon, an armour (level 5, rented in the shop), a
   * material (forged with, composed into an entry's gear, an entry's upgrade), an entry's gear and
   * an entry's renaming item. Each with its label and text (ITEM_INFO).
   */
  static final Map<Integer, Item> CATALOGUE = new LinkedHashMap<>();

  static {
    // used from the bag (USE_ON) or the bar with no target: on the hero (Combat.POTIONS)
    Item potion = type(3001, 0, 20, 10);
    info(potion, "Heals 50 HP", "Item 3001: used, it heals 50 HP.");
    info(type(3006, 0, 20, 10), "Gives 50 MP", "Item 3006: used, it gives 50 MP back.");
    Item weapon = type(3002, 1, 1, 120);
    weapon.flags = FORGEABLE;
    weapon.equipSlot = 0;
    weapon.maxDur = 100;
    weapon.stats.put(0, 12);
    info(weapon, "Attribute 0 +12", "Item 3002: a weapon, worn in slot 0; the forge makes it better.");
    Item armour = type(3003, 1, 1, 90);
    armour.flags = FORGEABLE;
    armour.level = 5;
    armour.equipSlot = 1;
    armour.maxDur = 100;
    armour.stats.put(1, 8);
    info(armour, "Attribute 1 +8", "Item 3003: an armour for level 5, worn in slot 1.");
    Item material = type(3004, 2, 50, 2);
    material.flags = MATERIAL | COMPOSE | UPGRADE;
    material.makes = 3005;
    material.makesFrom = 5;
    info(material, "Material", "Item 3004: forge material; 5 of it compose Item 3005; it upgrades an entry.");
    Item gear = type(3005, 1, 1, 60);
    gear.flags = COMPANION;
    gear.equipSlot = 0;
    gear.stats.put(2, 5);
    info(gear, "Entry's gear", "Item 3005: worn by an entry in its slot 0.");
    Item renamer = type(30029, 0, 5, 30);
    renamer.flags = FOR_ENTRY;
    renamer.icon = 5;
    info(renamer, "Renames an entry", "Item 30029: gives an entry a new name.");
    for (Item it : CATALOGUE.values()) {
      it.dur = it.maxDur;
    }
  }

  private static void info(Item it, String label, String text) {
    it.label = label;
    it.text = text;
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
  /** Its ITEM_INFO label and text; the type so many of it compose into. */
  String label = "";
  String text = "";
  int makes;
  int makesFrom;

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
