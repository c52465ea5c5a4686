import static org.junit.Assert.assertEquals;

import java.net.BindException;

/**
 * Puts the game into the world (Game.STATE_WORLD) the way the program gets there, with the parts
 * the missing world-snapshot handler would fill set through the program's own hooks: the game
 * connection is opened by RoomScreen.connectTo (to the loopback server), the character is taken
 * by RoomScreen.addCard, then the tile map, the hero's place and stats, and the units are set.
 *
 * The map is W x H tiles of 24 px: row and column 0 and the last row and column are walls (0),
 * every other tile is open floor (-1); {@link #wall} adds walls.
 */
final class WorldSetup {
  static final int MAP = 7;
  static final int HERO_ID = 1000;
  static final int W = 20;
  static final int H = 12;

  private WorldSetup() {
  }

  /** Tile centre in pixels. */
  static int px(int tile) {
    return tile * 24 + 12;
  }

  /**
   * Enters the world with the hero on tile (tx, ty), 100 of 100 hp and a character that may use
   * skills (appearance 7 as a character card gets it). Returns the server after the game login
   * (200) and the enter-game request (204) were read.
   */
  static GameHarness.Server enter(int tx, int ty) throws Throwable {
    GameHarness.Server server = listen();
    GameHarness.takeOver();
    reset();
    GameHarness.connectToRoom(server);

    Object hero = GameHarness.create("MapUnit");
    GameHarness.callOn(hero, "setupFull", "hero", HERO_ID, (byte) 0, (byte) 0, true);
    GameHarness.callOn(hero, "applyAppearance", 7, 549);
    GameHarness.call("RoomScreen", "addCard", hero, 0);
    assertEquals(204, server.next(50).code);

    byte[] tiles = new byte[W * H];
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        tiles[y * W + x] = (byte) (x == 0 || y == 0 || x == W - 1 || y == H - 1 ? 0 : -1);
      }
    }
    GameHarness.set("Game", "tileMap", tiles);
    GameHarness.set("Game", "mapWidth", W);
    GameHarness.set("Game", "mapHeight", H);
    GameHarness.set("Game", "currentMapId", MAP);
    GameHarness.callOn(hero, "configure", MAP, px(tx), px(ty), 2);
    GameHarness.callOn(hero, "setHealth", 100);
    int[] stats = (int[]) GameHarness.getOn(hero, "attributes");
    stats[14] = 100;
    stats[15] = 100;
    GameHarness.setOn(hero, "stamina", 100);
    GameHarness.setOn(hero, "level", (byte) 10);
    // the server knows where the hero stands
    GameHarness.call("MapUnit", "markPositionSent");
    GameHarness.call("Game", "setScreen", 3);
    GameHarness.frame();
    return server;
  }

  /**
   * The next packet but MOVE (305, which goes out whenever 2 s passed since the last one, so its
   * place in the stream depends on the machine's speed) and the codes given.
   */
  static GameHarness.Packet next(GameHarness.Server server, int... skip) throws Throwable {
    while (true) {
      GameHarness.Packet p = server.next(10);
      boolean skipped = p.code == 305;
      for (int code : skip) {
        skipped |= p.code == code;
      }
      if (!skipped) {
        return p;
      }
    }
  }

  static Object hero() throws Exception {
    return GameHarness.get("Game", "hero");
  }

  static int heroX() throws Exception {
    return (Integer) GameHarness.getOn(hero(), "offsetX");
  }

  static int heroY() throws Exception {
    return (Integer) GameHarness.getOn(hero(), "offsetY");
  }

  static void wall(int tx, int ty) throws Exception {
    ((byte[]) GameHarness.get("Game", "tileMap"))[ty * W + tx] = 0;
  }

  /** A monster (StyledPanel, Entity.units) on tile (tx, ty), hostile outside team mode. */
  static Object monster(int id, int tx, int ty) throws Throwable {
    return unit("StyledPanel", "units", id, tx, ty);
  }

  /** An NPC (UnitSprite, Entity.projectiles) on tile (tx, ty). */
  static Object npc(int id, int tx, int ty) throws Throwable {
    return unit("UnitSprite", "projectiles", id, tx, ty);
  }

  /** Another player (MapUnit, Entity.buildings) on tile (tx, ty). */
  static Object player(int id, int tx, int ty) throws Throwable {
    Object p = GameHarness.create("MapUnit");
    GameHarness.callOn(p, "setupFull", "p" + id, id, (byte) 0, (byte) 0, false);
    place(p, "buildings", tx, ty);
    return p;
  }

  private static Object unit(String cls, String list, int id, int tx, int ty) throws Throwable {
    Object u = GameHarness.create(cls);
    GameHarness.setOn(u, "sprite", GameHarness.call("ImageCache", "getSprite", 84));
    GameHarness.callOn(u, "setup", "u" + id, id, 0);
    place(u, list, tx, ty);
    return u;
  }

  private static void place(Object u, String list, int tx, int ty) throws Throwable {
    GameHarness.callOn(u, "configure", MAP, px(tx), px(ty), 2);
    GameHarness.callOn(u, "setHealth", 50);
    GameHarness.callOn(u, "updateBounds");
    GameHarness.callOn(GameHarness.get("Entity", list), "addElement", u);
  }

  /** A skill the hero knows (Opponent.entries): level 1, no cost, cooldown or cast time, detail "". */
  static Object skill(int id, int flags, int range) throws Throwable {
    Object s = GameHarness.create("Opponent");
    GameHarness.setOn(s, "id", id);
    GameHarness.setOn(s, "level", (byte) 1);
    GameHarness.setOn(s, "flags", flags);
    GameHarness.setOn(s, "range", range);
    // its description came with it (the editor asks for a missing one on every paint)
    GameHarness.setOn(s, "detail", "");
    GameHarness.callOn(GameHarness.get("Opponent", "entries"), "addElement", s);
    return s;
  }

  /** A bag item (Game.bag through ItemGrid.putItem) of that type in that bag slot. */
  static Object bagItem(int typeId, int slot, int flags) throws Throwable {
    Object item = GameHarness.create("Unit");
    GameHarness.setOn(item, "typeId", typeId);
    GameHarness.setOn(item, "remainder", (byte) slot);
    GameHarness.setOn(item, "flags", flags);
    GameHarness.setOn(item, "strength", (short) 1);
    GameHarness.callOn(GameHarness.get("Game", "bag"), "putItem", item, slot);
    return item;
  }

  /**
   * Leaves the world: the connection is dropped (Game.abortConnection) and the server closed.
   * Check GameHarness.noErrors() before: the reader's SocketException on the close is expected.
   */
  static void leave(GameHarness.Server server) throws Throwable {
    Object net = GameHarness.get("Game", "net");
    Thread conn = net == null ? null : (Thread) GameHarness.getOn(net, "connection");
    Thread reader = conn == null ? null : (Thread) GameHarness.getOn(conn, "readerThread");
    GameHarness.call("Game", "abortConnection");
    server.close();
    // the closed socket ends both threads before the next test marks the exception log
    for (Thread t : new Thread[] {reader, conn}) {
      if (t != null) {
        t.join(3000);
      }
    }
  }

  private static void reset() throws Throwable {
    // MenuScreen.sharedValues (the auto-potion threshold labels, settings list type 1) is never
    // filled, so Entity.tryAutoAction throws on every world frame. Reported; until the table
    // exists, 7 labels stand in (the last one, 6, is "off", as resetSelections' defaults imply).
    if (GameHarness.get("MenuScreen", "sharedValues") == null) {
      GameHarness.set("MenuScreen", "sharedValues", new String[] {"", "", "", "", "", "", ""});
    }
    // Entity.animator (the target marker drawn by Entity.drawSelection) is never set either, so
    // painting a selected target throws. Reported; the UI's selection marker stands in.
    if (GameHarness.get("Entity", "animator") == null) {
      GameHarness.set("Entity", "animator", GameHarness.get("Game", "selectionCursor"));
    }
    GameHarness.call("Game", "clearSession");
    GameHarness.call("Entity", "clearAll", true);
    GameHarness.call("MapUnit", "clearTarget");
    GameHarness.call("MapUnit", "clearPath");
    GameHarness.call("Game", "clearPathMarker");
    GameHarness.callOn(GameHarness.get("Opponent", "entries"), "removeAllElements");
    GameHarness.call("ItemGrid", "obtainGrid", (byte) 0, true, 30);
    GameHarness.set("MapUnit", "modeId", (byte) 0);
    GameHarness.set("Game", "lastSendTime", 0L);
    GameHarness.set("Game", "walkToTarget", false);
    int[][] bar = (int[][]) GameHarness.get("InventoryMenu", "slotGrid");
    for (int[] row : bar) {
      java.util.Arrays.fill(row, -1);
    }
    GameHarness.set("InventoryMenu", "page", 0);
  }

  /**
   * GameHarness.noErrors(), but for the harness's own read timeouts while Server.next waits (its
   * class filter lets GameHarness$Server through; requested in requests.md).
   */
  static void noErrors() throws Exception {
    GameHarness.noErrors("java.net.SocketTimeoutException");
  }

  /** The loopback server; waits while another test run still holds the port. */
  private static GameHarness.Server listen() throws Exception {
    for (int i = 0;; i++) {
      try {
        return new GameHarness.Server();
      } catch (BindException e) {
        if (i == 100) {
          throw e;
        }
        Thread.sleep(200);
      }
    }
  }
}
