import javax.microedition.lcdui.Canvas;

/**
 * Set-up shared by the item, shop, trade, auction and entry tests: the world entered through the
 * stand-in's snapshot (WorldSetup), then the state those screens rest on brought in by the
 * replies the stand-in sends (the bag by ITEM_GRID, gold by MONEY, the screens by their openers).
 */
final class ItemSetup {
  private ItemSetup() {
  }

  /** Enters the world (the hero, level 10, on tile (5, 5)) holding that much gold. */
  static GameHarness.Server enter(int gold) throws Throwable {
    GameHarness.Server server = WorldSetup.enter(5, 5);
    // The wait on lastTotal ensures the gold has been read before a test uses it.
    server.send(1505, new GameHarness.Body().b(0).i(gold).bool(false));
    WorldSetup.await(() -> GameHarness.get("MapUnit", "lastTotal").equals(gold));
    return server;
  }

  /**
   * An item record as the stand-in writes it: {type, slot, count, kind, flags, level, price}; a
   * stack of 20, sold for half its price, full durability 100, attribute 0 +10 for a worn item
   * (kind 1, its equipment slot 0).
   */
  static GameHarness.Body item(GameHarness.Body b, int... it) {
    // The stack limit is 1 for kind 1 and 20 otherwise. The sell price is half the price by
    // integer division (120 gives 60, 10 gives 5), and durability is 100 of 100.
    b.i(it[0]).b(it[1]).s(it[2]).s(it[3] == 1 ? 1 : 20).str("Item " + it[0]).b(it[3]).i(it[4]).s(0)
        .i(it[6]).i(it[6] / 2).s(it[5]).b(4).b(0).b(0).b(0).b(0).b(0).s(100).s(100).b(0).b(0).s(0).b(0)
        .i(0).b(0);
    // Only kind 1 gets the tail byte 1, byte 0 and int 10; every other kind ends with byte 0.
    return it[3] == 1 ? b.b(1).b(0).i(10) : b.b(0);
  }

  /** ITEM_GRID: the grid's whole contents (items as {@link #item}); run until the client has it. */
  static void grid(int which, int slots, int[]... items) throws Throwable {
    // The grid id, its slot count and the item count, each item then written with item.
    GameHarness.Body b = new GameHarness.Body().b(which).s(slots).b(items.length);
    for (int[] it : items) {
      item(b, it);
    }
    WorldSetup.server.send(1500, b);
    Object grid = GameHarness.call("ItemGrid", "obtainGrid", (byte) which, false, 0);
    WorldSetup.await(() -> {
      // Every item's slot must hold its type and count, and the total must match. Count is
      // compared as a short because the field is a short.
      boolean all = GameHarness.callOn(grid, "itemCount").equals(items.length);
      for (int[] it : items) {
        Object u = GameHarness.callOn(grid, "getItem", it[1], true);
        all &= u != null && GameHarness.getOn(u, "count").equals((short) it[2]) && GameHarness.getOn(u, "typeId").equals(it[0]);
      }
      return all;
    });
  }

  /** ITEM_SET of one item into the grid; run until the client has it. */
  static Object set(int which, int... it) throws Throwable {
    WorldSetup.server.send(1501, item(new GameHarness.Body().b(which), it));
    Object grid = GameHarness.call("ItemGrid", "obtainGrid", (byte) which, false, 0);
    return WorldSetup.await(() -> {
      Object u = GameHarness.callOn(grid, "getItem", it[1], true);
      // Returning null keeps await waiting until the count matches.
      return u != null && GameHarness.getOn(u, "count").equals((short) it[2]) ? u : null;
    });
  }

  /** The item in that slot of the grid (stored slot for the equipment). */
  static Object at(int which, int slot) throws Throwable {
    return GameHarness.callOn(GameHarness.call("ItemGrid", "obtainGrid", (byte) which, false, 0), "getItem", slot, true);
  }

  /** Sends a packet and runs frames until the check holds. */
  static Object reply(int code, GameHarness.Body body, WorldSetup.Check check) throws Throwable {
    WorldSetup.server.send(code, body);
    return WorldSetup.await(check);
  }

  /** The next packet the client sends but MOVE and the item info it asks for (400), its code checked. */
  static GameHarness.Packet next(int code) throws Throwable {
    // 400 is skipped as well as MOVE, so code is checked against the next other packet.
    GameHarness.Packet p = WorldSetup.next(WorldSetup.server, 400);
    org.junit.Assert.assertEquals(code, p.code);
    return p;
  }

  /**
   * A trader's reply as the stand-in sends it: the shop (SHOP_OPEN: it buys, three tabs), its first
   * page (potions at 10) and the trader's menu offering the shop (421).
   */
  static void trader() throws Throwable {
    GameHarness.Body open = new GameHarness.Body().b(3).s(0).bool(true).bool(false).bool(false).i(0).str("poor").b(3);
    for (int i = 1; i <= 3; i++) {
      open.str("Page " + i).i(i).b(0);
    }
    WorldSetup.server.send(1520, open);
    page(0, new int[] {3001, 0, 20, 0, 0, 1, 10});
    ItemSetup.reply(1706, new GameHarness.Body().i(10002).str("Trader 2").i(0).b(0).b(2).s(421).s(115),
        () -> ItemSetup.state() == 72);
  }

  /** SHOP_PAGE: the gold held, the page's currency (0 gold, 12 buy-back) and items. */
  static void page(int phase, int[]... items) throws Throwable {
    // The gold is taken from lastTotal, so a shop page never changes the gold the test expects.
    GameHarness.Body b = new GameHarness.Body().i((Integer) GameHarness.get("MapUnit", "lastTotal")).b(phase).s(12).b(items.length);
    for (int[] it : items) {
      ItemSetup.item(b, it);
    }
    Object old = GameHarness.get("Game", "rightGrid");
    // Waits for a new rightGrid object; a reply that kept the same object would never end the
    // wait.
    ItemSetup.reply(1521, b, () -> GameHarness.get("Game", "rightGrid") != old);
  }

  /** A tap on cell (column, row) of the bag, laid out 6 x 4 at (x, 103). */
  static void tapBag(int x, int column, int row) throws Throwable {
    // Cells are 43 px apart, and +5 lands inside one: (262, 2, 0) taps (353, 108).
    GameHarness.tap(x + column * 43 + 5, 103 + row * 43 + 5);
  }

  /** Two taps on the bag's cell: the second opens its menu. */
  static void bagMenu(int x, int column, int row) throws Throwable {
    tapBag(x, column, row);
    tapBag(x, column, row);
  }

  static int fire() throws Throwable {
    return GameHarness.action(Canvas.FIRE);
  }

  static int popup() throws Exception {
    return (Integer) GameHarness.get("Game", "popupMode");
  }

  static int[] options() throws Exception {
    return (int[]) GameHarness.get("ItemGrid", "menuOptions");
  }

  static int state() throws Throwable {
    return (Integer) GameHarness.call("Game", "getState");
  }

  /**
   * GameHarness.noErrors, less the read time-outs of the harness's own Server.next (logged as
   * thrown in GameHarness$Server; see /work/coord/requests.md).
   */
  static void noErrors(String... alsoExpected) throws Exception {
    // One slot is added at the end for SocketTimeoutException; the caller's names come first.
    String[] all = java.util.Arrays.copyOf(alsoExpected, alsoExpected.length + 1);
    all[alsoExpected.length] = "java.net.SocketTimeoutException";
    GameHarness.noErrors(all);
  }
}
