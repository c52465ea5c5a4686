/**
 * Set-up shared by the item, shop, trade, auction and pet tests: the game connection opened the
 * way RoomScreen.connectTo opens it (a room record pointing at the test server), a hero, and item
 * records put into grids through the program's own hooks (what the missing item receiver would do).
 */
final class ItemSetup {
  private ItemSetup() {
  }

  /** Takes over the frames, opens the game connection to the test server and sets Game.hero. */
  static GameHarness.Server connect() throws Throwable {
    GameHarness.start();
    Object old = GameHarness.get("Game", "net");
    if (old != null) {
      // the previous test's connection, whose server is gone
      GameHarness.callOn(old, "disconnect");
      Thread.sleep(200);
    }
    GameHarness.takeOver();
    GameHarness.Server server = new GameHarness.Server();
    GameHarness.connectToRoom(server);
    Object hero = GameHarness.create("MapUnit");
    GameHarness.callOn(hero, "setup", "Hero", 77, (byte) 0, (byte) 0);
    GameHarness.setOn(hero, "level", (byte) 10);
    GameHarness.set("Game", "hero", hero);
    GameHarness.set("ItemGrid", "player", hero);
    GameHarness.set("Game", "popupMode", 0); // nothing left open by an earlier test
    return server;
  }

  /** An item record (its label set, so selecting it asks for no item info). */
  static Object item(int typeId, int slot, int count) throws Throwable {
    Object u = GameHarness.create("Unit");
    GameHarness.setOn(u, "typeId", typeId);
    GameHarness.setOn(u, "remainder", (byte) slot);
    GameHarness.setOn(u, "strength", (short) count);
    GameHarness.setOn(u, "name", "item" + typeId);
    GameHarness.setOn(u, "label", "");
    return u;
  }

  /** Puts a new item into the grid at that slot and returns it. */
  static Object put(Object grid, int typeId, int slot, int count) throws Throwable {
    Object u = item(typeId, slot, count);
    GameHarness.callOn(grid, "putItem", u, slot);
    return u;
  }

  /** The bag (obtainGrid 0), reset to that size. */
  static Object bag(int size) throws Throwable {
    Object bag = GameHarness.call("ItemGrid", "obtainGrid", (byte) 0, true, size);
    GameHarness.setOn(bag, "cursor", 0);
    return bag;
  }

  /**
   * GameHarness.noErrors, less the read time-outs of the harness's own Server.next (logged as
   * thrown in GameHarness$Server; see /work/coord/requests.md).
   */
  static void noErrors(String... alsoExpected) throws Exception {
    String[] all = java.util.Arrays.copyOf(alsoExpected, alsoExpected.length + 1);
    all[alsoExpected.length] = "java.net.SocketTimeoutException";
    GameHarness.noErrors(all);
  }

  static int fire() throws Throwable {
    return GameHarness.action(javax.microedition.lcdui.Canvas.FIRE);
  }

  static int popup() throws Exception {
    return (Integer) GameHarness.get("Game", "popupMode");
  }
}
