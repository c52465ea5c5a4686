import static org.junit.Assert.assertEquals;

import java.net.BindException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Puts the game into the world (Game.STATE_WORLD) the way the program gets there: the game
 * connection is opened by RoomScreen.connectTo (to the loopback server), the character card taken
 * by RoomScreen.enterGame (ENTER_GAME), then the test plays the stand-in's world snapshot: HERO, MAP,
 * SKILLS, SHORTCUTS, ENTRIES, ITEM_GRID (bag, equipment), WORLD_READY. Walls, units, skills, the
 * bar and bag items come through their messages too (MAP, PLAYER_ADD, MONSTER_ADD, NPC_ADD,
 * SKILLS, SHORTCUTS, ITEM_GRID).
 *
 * The map is W x H tiles of 24 px in region REGION: row and column 0 and the last row and column
 * are walls (0), every other tile is open floor (-1); {@link #wall} adds walls.
 */
final class WorldSetup {
  static final int MAP = 7;
  static final int REGION = 313;
  static final int HERO_ID = 1000;
  static final int W = 20;
  static final int H = 12;
  static GameHarness.Server server;
  private static final Set<Integer> walls = new HashSet<>();
  private static final List<int[]> bag = new ArrayList<>();
  private static final List<int[]> skills = new ArrayList<>();

  private WorldSetup() {
  }

  /** Tile centre in pixels. */
  static int px(int tile) {
    // Tile 3 has its centre at 3 * 24 + 12 = 84 px.
    return tile * 24 + 12;
  }

  /**
   * Enters the world with the hero on tile (tx, ty): level 10, 100 of 100 HP and MP, a character
   * that may use skills (appearance 7 as a character card gets it), the default attack mode, no
   * skills, an empty bag of 30 and an empty shortcut bar. Returns the server after the game login
   * (200), the enter-game request (204) and the snapshot.
   */
  static GameHarness.Server enter(int tx, int ty) throws Throwable {
    server = listen();
    GameHarness.takeOver();
    reset();
    GameHarness.connectToRoom(server);
    Object hero = GameHarness.create("MapUnit");
    GameHarness.callOn(hero, "setupFull", "hero", HERO_ID, (byte) 0, (byte) 0, false);
    GameHarness.call("RoomScreen", "enterGame", hero, 0);
    assertEquals(204, server.next(50).code);
    // These lists are cleared before the snapshot because map, bagItem and skill send their whole
    // content again on every call.
    walls.clear();
    bag.clear();
    skills.clear();
    // The snapshot is sent in this order: HERO, MAP, SKILLS, SHORTCUTS, ENTRIES, two ITEM_GRIDs
    // (bag of 30, equipment of 15), then WORLD_READY last.
    server.send(1101, hero(100));
    map(MAP, tx, ty);
    server.send(1103, new GameHarness.Body().s(0).i(0));
    server.send(1104, bar(new int[0]));
    server.send(1105, new GameHarness.Body().b(2).b(-1).b(0));
    server.send(1500, new GameHarness.Body().b(0).s(30).b(0));
    server.send(1500, new GameHarness.Body().b(1).s(15).b(0));
    server.send(1100, new GameHarness.Body().l(0).i(0).i(0).b(0).i(0));
    // reset() set actionButton to null, so a value left by an earlier test cannot end this wait.
    await(() -> GameHarness.get("Game", "actionButton"));
    return server;
  }

  /** HERO: level 10, hp of hp HP, 100 of 100 MP, appearance 7 = 549. */
  static GameHarness.Body hero(int hp) {
    return hero(10, hp, 0);
  }

  /** HERO as {@link #hero(int)}, of that level and with that much experience. */
  static GameHarness.Body hero(int level, int hp, int exp) {
    GameHarness.Body b = new GameHarness.Body().b(level).b(0).str("hero").str("").i(exp);
    for (int i = 0; i < 10; i++) {
      b.i(0);
    }
    b.i(hp).i(100).i(0).i(0).b(16);
    for (int i = 0; i < 16; i++) {
      // Of the 16 values, index 14 is the HP and index 15 the MP of 100; all the others are 0.
      b.i(i == 14 ? hp : i == 15 ? 100 : 0);
    }
    return b.i(0).i(0).b(0).b(0).i(0).s(0).i(0).b(1).b(7).s(549);
  }

  /** Sends MAP: map id with the walls, the hero on tile (tx, ty); the client drops all units. */
  static void map(int id, int tx, int ty) throws Throwable {
    GameHarness.Body b = new GameHarness.Body().i(id).s(REGION).b(10).b(0).i(0).bool(false)
        .bool(false).s(W).s(H);
    // Tiles go row by row: i = 21 is (1, 1), which is open floor. The border is always wall, and
    // walls uses the same index ty * W + tx.
    for (int i = 0; i < W * H; i++) {
      int x = i % W;
      int y = i / W;
      b.b(x == 0 || y == 0 || x == W - 1 || y == H - 1 || walls.contains(i) ? 0 : -1);
    }
    server.send(1102, b.s(px(tx)).s(px(ty)).b(2).s(0));
  }

  /** A check the frames run until: its value once not null nor false. */
  interface Check {
    Object get() throws Throwable;
  }

  /**
   * Runs frames until the client took what the server sent (the check holds), and one more, which
   * draws it (Game.visibleUnits); the check's value.
   */
  static Object await(Check check) throws Throwable {
    // The check gets at most 100 frames. A frame is also run after it holds, so what was taken is
    // drawn before returning.
    for (int i = 0; i < 100; i++) {
      Object value = check.get();
      // FALSE means not yet; any other non-null value ends the wait and is returned.
      if (value != null && !Boolean.FALSE.equals(value)) {
        GameHarness.frame();
        return value;
      }
      GameHarness.frame();
    }
    throw new AssertionError("the client did not take the server's packet");
  }

  /**
   * The next packet but MOVE (305, which goes out whenever 2 s passed since the last one, so its
   * place in the stream depends on the machine's speed) and the codes given.
   */
  static GameHarness.Packet next(GameHarness.Server server, int... skip) throws Throwable {
    while (true) {
      GameHarness.Packet p = server.next(10);
      // 305 is always skipped, whatever skip holds.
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

  /** A wall on tile (tx, ty): the map again (MAP), with the hero where it stands. */
  static void wall(int tx, int ty) throws Throwable {
    walls.add(ty * W + tx);
    // The hero's tile comes from its pixel offset (84 / 24 = 3). MAP makes the client drop all
    // units, so add walls before monsters, NPCs or players.
    map((Integer) GameHarness.get("Game", "currentMapId"), heroX() / 24, heroY() / 24);
    await(() -> ((byte[]) GameHarness.get("Game", "tileMap"))[ty * W + tx] == 0);
  }

  /** A monster (MONSTER_ADD: MonsterUnit, Entity.monsters) on tile (tx, ty), of group 0: hostile. */
  static Object monster(int id, int tx, int ty) throws Throwable {
    server.send(1111, new GameHarness.Body().i(id).s(0).bstr("u" + id).s(px(tx)).s(px(ty)).b(2).b(50).i(0));
    return await(() -> GameHarness.call("Entity", "getMonster", id));
  }

  /** An NPC (NPC_ADD: UnitSprite, Entity.npcs) on tile (tx, ty), one to talk to. */
  static Object npc(int id, int tx, int ty) throws Throwable {
    server.send(1112, new GameHarness.Body().i(id).s(0).bstr("u" + id).s(px(tx)).s(px(ty)).b(2)
        .b(0).b(0).b(0).b(-1).s(0).i(0));
    return await(() -> GameHarness.call("Entity", "getNpc", id));
  }

  /** Another player (PLAYER_ADD: MapUnit, Entity.players) on tile (tx, ty). */
  static Object player(int id, int tx, int ty) throws Throwable {
    server.send(1110, new GameHarness.Body().i(id).bstr("p" + id).b(0).b(0).b(0).b(1).s(px(tx))
        .s(px(ty)).b(2).b(50).b(0).i(0).i(0).s(0).s(-1).bstr("").i(0).i(0).b(0));
    return await(() -> GameHarness.call("Entity", "getPlayer", id));
  }

  /** A learned enemy skill (level 1, no cast time) with no cost or cooldown. */
  static Object skill(int id, int flags, int range) throws Throwable {
    return skill(id, flags, range, 0, 0, 0);
  }

  /**
   * A learned enemy skill (level 1) of that MP cost, cooldown and cast time (ms): the skills again
   * (SKILLS, with those sent so before, no global cooldown); the HeroSkill.
   */
  static Object skill(int id, int flags, int range, int cost, int cooldown, int cast) throws Throwable {
    // Skills add up across calls; each call sends the whole list again, and enter clears it.
    skills.add(new int[] {id, flags, range, cost, cooldown, cast});
    GameHarness.Body b = new GameHarness.Body().s(skills.size());
    for (int[] k : skills) {
      b.i(k[0]).b(1).s(k[2]).s(k[5]).b(0).s(k[3]).bstr("skill" + k[0]).b(0).s(0).i(0).s(0).i(k[4])
          .i(k[1]).b(0).b(0);
    }
    server.send(1103, b.i(0));
    return await(() -> GameHarness.call("HeroSkill", "get", id));
  }

  /** SHORTCUTS of 2 rows of 8: the first row's codes given, every other slot empty (-1). */
  static GameHarness.Body bar(int... row) {
    GameHarness.Body b = new GameHarness.Body().b(2).b(8);
    for (int i = 0; i < 16; i++) {
      // Slots past the given codes, the whole second row, and codes past 16 all become -1.
      b.i(i < row.length ? row[i] : -1);
    }
    return b;
  }

  /** The saved bar (SHORTCUTS) with these codes in its first row; the client's bar (slotGrid). */
  static int[][] setBar(int... row) throws Throwable {
    server.send(1104, bar(row));
    int[][] grid = (int[][]) GameHarness.get("InventoryMenu", "slotGrid");
    await(() -> java.util.Arrays.equals(java.util.Arrays.copyOf(grid[0], row.length), row));
    return grid;
  }

  /**
   * A bag item of that type, attribute flags and required level in that bag slot: the bag again
   * (ITEM_GRID 0, with the items put so before); the item (Game.bag's GameItem).
   */
  static Object bagItem(int typeId, int slot, int flags, int level) throws Throwable {
    bag.add(new int[] {typeId, slot, flags, level});
    // The bag always has 30 slots, and each call sends every item put so far.
    GameHarness.Body b = new GameHarness.Body().b(0).s(30).b(bag.size());
    for (int[] it : bag) {
      b.i(it[0]).b(it[1]).s(1).s(1).str("item" + it[0]).b(0).i(it[2]).s(0).i(0).i(0).s(it[3])
          .b(4).b(0).b(0).b(0).b(0).b(0).s(0).s(0).b(-1).b(0).s(0).b(0).i(0).b(0).b(0);
    }
    server.send(1500, b);
    Object grid = GameHarness.get("Game", "bag");
    return await(() -> GameHarness.callOn(grid, "getItem", slot, false));
  }

  /**
   * Leaves the world: the connection is dropped (Game.abortConnection) and the server closed.
   * Check GameHarness.noErrors() before: the reader's SocketException on the close is expected.
   */
  static void leave(GameHarness.Server server) throws Throwable {
    // The threads are fetched before abortConnection so they can still be joined after it.
    Object net = GameHarness.get("Game", "net");
    Thread conn = net == null ? null : (Thread) GameHarness.getOn(net, "connection");
    Thread reader = conn == null ? null : (Thread) GameHarness.getOn(conn, "readerThread");
    GameHarness.call("Game", "abortConnection");
    server.close();
    // the closed socket ends both threads before the next test marks the exception log
    for (Thread t : new Thread[] {reader, conn}) {
      if (t != null) {
        // Each join waits at most 3 s and does not fail if the thread is still alive.
        t.join(3000);
      }
    }
  }

  /** What the client keeps across a session of its own: the session, mode, bar page. */
  private static void reset() throws Throwable {
    GameHarness.call("Game", "clearSession");
    GameHarness.set("Game", "actionButton", null);
    // Mode 0 is the default attack mode that enter promises.
    GameHarness.set("MapUnit", "modeId", (byte) 0);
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
    // This tries up to 101 times, 200 ms apart (about 20 s), then throws the last BindException.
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
