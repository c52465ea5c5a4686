import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Jobs 8 (entering and leaving the world), 9 (walk the map by keys and taps, path-find, the units
 * the server shows and a new map) and 31 (map events, world-map travel, the tutorial).
 */
public class WorldTest {
  /**
   * The key code bound to the RIGHT game action, looked up through the harness on every call.
   */
  private static int right() throws Throwable {
    return GameHarness.action(Canvas.RIGHT);
  }

  /**
   * The Game state as an Integer; 3 is the world, as asserted right after entering.
   */
  private static int state() throws Throwable {
    return (Integer) GameHarness.call("Game", "getState");
  }

  private static Object at(Object unit, String field) throws Exception {
    return GameHarness.getOn(unit, field);
  }

  /**
   * The snapshot makes the chosen card the controlled hero on its map (its HP no longer a byte: a
   * later HERO's 300 stays 300). The system menu (a shortcut of command 1) goes back to the world
   * while the session's flag 43 is set, and leaves for the title otherwise.
   */
  @Test(timeout = 120000)
  public void enteringShowsTheHeroAndTheMenuLeavesToTheTitle() throws Throwable {
    // The hero enters on tile (3, 3). leave runs in finally, so it also runs after a failed
    // assertion.
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      Object hero = WorldSetup.hero();
      assertEquals(3, state());
      assertEquals(true, at(hero, "controlled"));
      assertEquals(WorldSetup.MAP, at(hero, "mapId"));
      assertEquals(WorldSetup.px(3), WorldSetup.heroX());
      assertEquals(hero, GameHarness.get("ItemGrid", "player"));
      // The HP of 300 does not fit in a byte, so the wait ends only when getHealth gives 300
      // unchanged.
      server.send(1101, WorldSetup.hero(300));
      WorldSetup.await(() -> GameHarness.callOn(hero, "getHealth").equals(300));
      // A 1 x 1 shortcut bar whose only code puts the system menu on key 1.
      server.send(1104, new GameHarness.Body().b(1).b(1).i(0x20000001));
      // The first pass runs with flag 43 set and the second with no flags. The title check after
      // the loop depends on the cleared pass running last.
      for (long flags : new long[] {1L << 43, 0}) {
        server.send(1100, new GameHarness.Body().l(flags).i(0).i(0).b(0).i(0));
        // Wait until the client holds the new flags before the menu is opened.
        WorldSetup.await(() -> GameHarness.call("Game", "hasFlag", 43).equals(flags != 0));
        GameHarness.key(Canvas.KEY_NUM1);
        assertEquals(5, state());
        // Key -7 leaves the menu. One frame runs before the state is read.
        GameHarness.key(-7);
        GameHarness.frame();
        // With the flag the menu goes back to the world (3). Without it, the menu leaves for the
        // title, checked after the loop.
        assertEquals(flags != 0, state() == 3);
      }
      assertTrue(GameHarness.isTitleScreen());
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /** A manual step cancels any skill order, then MOVE reports the new place at most every 2 s. */
  @Test(timeout = 120000)
  public void walkingSendsMoveEveryTwoSeconds() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      // a freezing buff (BUFFS, flag 16) holds the hero until its time is up
      server.send(1001, new GameHarness.Body().i(WorldSetup.HERO_ID).b(1).b(5).i(300).str("").s(0).b(1)
          .b(1).b(16));
      Object hero = WorldSetup.hero();
      // Wait for the buff so that the first step meets a hero already frozen.
      WorldSetup.await(() -> GameHarness.callOn(hero, "hasBuff", 16));
      GameHarness.key(right());
      // The freezing buff keeps the hero on tile 3.
      assertEquals(WorldSetup.px(3), WorldSetup.heroX());
      // Sleep the 300 the buff was sent with, so the frame after it finds the buff over.
      Thread.sleep(300);
      GameHarness.frame();
      // the server learnt the hero's place just now: for 2 s a step sends only the skill stop
      GameHarness.call("MapUnit", "markPositionSent");
      GameHarness.key(right());
      GameHarness.key(right());
      assertEquals(WorldSetup.px(5), WorldSetup.heroX());
      // Two steps send two stops: SKILL 304 with all four fields -1, and no MOVE while the 2 s
      // run.
      for (int i = 0; i < 2; i++) {
        GameHarness.Packet stop = server.next(10);
        assertEquals(304, stop.code);
        assertEquals(-1, stop.s32());
        assertEquals(-1, stop.s32());
        assertEquals(-1, stop.s16());
        assertEquals(-1, stop.s16());
      }
      // 2 s after the last report the new place goes out by itself
      GameHarness.set("Game", "lastSendTime", System.currentTimeMillis() - 2001);
      GameHarness.Packet move = server.next(10);
      assertEquals(305, move.code);
      // MOVE carries x, then y: column 5 across, still row 3.
      assertEquals(WorldSetup.px(5), move.s16());
      assertEquals(WorldSetup.px(3), move.s16());
      // at a dead end (walls, tile 0, ahead, above and below) the hero stays on its tile
      WorldSetup.wall(6, 3);
      WorldSetup.wall(5, 2);
      WorldSetup.wall(5, 4);
      GameHarness.key(right());
      GameHarness.key(right());
      // The check is by tile (x / 24), not by pixel.
      assertEquals(5, WorldSetup.heroX() / 24);
      assertEquals(WorldSetup.px(3), WorldSetup.heroY());
      // The blocked step leaves the hero in the world (3) and opens no other screen.
      assertEquals(3, GameHarness.call("Game", "getState"));
      // a MOVE the server refused: UNIT_MOVE puts the hero back where the server keeps it
      server.send(1114, new GameHarness.Body().i(WorldSetup.HERO_ID).s(WorldSetup.px(3)).s(WorldSetup.px(3)).s(0));
      WorldSetup.await(() -> WorldSetup.heroX() == WorldSetup.px(3));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Talking to a distant NPC path-finds around a wall (tiles of 24 px, A* over Game.tileMap), walks
   * the path tile centre by tile centre and, on arrival, asks the server for the NPC's dialog.
   */
  @Test(timeout = 120000)
  public void talkingToDistantNpcWalksThePathThere() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(2, 2);
    try {
      // A wall on column 6 from row 1 to row 8, so the only way from (2, 2) to (10, 2) passes row
      // 9.
      for (int y = 1; y <= 8; y++) {
        WorldSetup.wall(6, y);
      }
      Object npc = WorldSetup.npc(500, 10, 2);
      int fire = GameHarness.action(Canvas.FIRE);
      // The first FIRE makes the NPC the target, and the second acts on it.
      GameHarness.key(fire);
      assertEquals(npc, GameHarness.get("MapUnit", "hoverTarget"));
      GameHarness.key(fire);
      // The deepest row reached; the path must go down to row 9, one row past the wall.
      int lowest = 0;
      // At most 60 frames; the loop ends as soon as the dialog request has set currentNpc.
      for (int i = 0; i < 60 && GameHarness.get("Game", "currentNpc") == null; i++) {
        GameHarness.frame();
        lowest = Math.max(lowest, WorldSetup.heroY() / 24);
        // On every frame the hero stays out of column 6 above row 9 and on a column centre (x % 24
        // == 12).
        assertTrue("walked through the wall", WorldSetup.heroX() / 24 != 6 || WorldSetup.heroY() / 24 > 8);
        assertEquals("off the tile centres", 12, WorldSetup.heroX() % 24);
      }
      assertEquals(9, lowest);
      Object hero = WorldSetup.hero();
      // Arrival means within 48 px of the NPC, not on its tile.
      assertTrue((Boolean) GameHarness.callOn(hero, "isWithin", WorldSetup.px(10), WorldSetup.px(2), 48));
      GameHarness.Packet talk = WorldSetup.next(server);
      assertEquals(314, talk.code);
      assertEquals(500, talk.s32());
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * A tap on the map walks the hero there along a path around the walls, the destination marked
   * until arrival. A tap on a unit makes it the target; a second tap acts on it: a distant NPC is
   * walked to and, on arrival, talked to (NPC_DIALOG). A walk past a wall takes a shortest path.
   */
  @Test(timeout = 120000)
  public void tapWalksThereOrTargetsAndActsOnAUnit() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(2, 2);
    try {
      // A wall on column 4 from row 1 to row 3, so the walk from (2, 2) to (7, 2) must reach row
      // 4.
      for (int y = 1; y <= 3; y++) {
        WorldSetup.wall(4, y);
      }
      GameHarness.tap(WorldSetup.px(7), WorldSetup.px(2));
      // The marker is set by the tap itself, before any frame runs.
      assertEquals(WorldSetup.px(7), GameHarness.get("Game", "markerX"));
      int lowest = 0;
      for (int i = 0; i < 30 && WorldSetup.heroX() != WorldSetup.px(7); i++) {
        GameHarness.frame();
        lowest = Math.max(lowest, WorldSetup.heroY() / 24);
      }
      // One more frame after the hero reaches the column, before its row and the cleared marker
      // are checked.
      GameHarness.frame();
      assertEquals(WorldSetup.px(2), WorldSetup.heroY());
      assertEquals("around the wall", 4, lowest);
      assertEquals(-1, GameHarness.get("Game", "markerX"));
      // past a wall on column 11, rows 1 to 4: 9 tiles, both ends counted
      for (int y = 1; y <= 4; y++) {
        WorldSetup.wall(11, y);
      }
      GameHarness.tap(WorldSetup.px(14), WorldSetup.px(2));
      // pathLength is known right after the tap, before any frame runs.
      assertEquals(9, GameHarness.get("MapUnit", "pathLength"));
      for (int i = 0; i < 40 && WorldSetup.heroX() != WorldSetup.px(14); i++) {
        GameHarness.frame();
      }
      GameHarness.frame();
      assertEquals(WorldSetup.px(2), WorldSetup.heroY());
      Object npc = WorldSetup.npc(500, 16, 8);
      GameHarness.tap(WorldSetup.px(16), WorldSetup.px(8));
      assertEquals(npc, GameHarness.get("MapUnit", "hoverTarget"));
      // The second tap on the target acts on it; the NPC is 6 rows down, so a walk comes first.
      GameHarness.tap(WorldSetup.px(16), WorldSetup.px(8));
      WorldSetup.await(() -> GameHarness.get("Game", "currentNpc"));
      GameHarness.Packet talk = WorldSetup.next(server);
      assertEquals(314, talk.code);
      assertEquals(500, talk.s32());
      assertTrue((Boolean) GameHarness.callOn(WorldSetup.hero(), "isWithin", WorldSetup.px(16), WorldSetup.px(8), 48));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Units the server shows (PLAYER_ADD, MONSTER_ADD) walk where UNIT_MOVE says over its time, frame
   * by frame, seen or not; UNIT_ACTION sets a player's action; UNIT_REMOVE takes a unit away, and
   * the target with it.
   */
  @Test(timeout = 120000)
  public void unitsMoveActAndLeave() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      Object monster = WorldSetup.monster(600, 5, 3);
      Object player = WorldSetup.player(700, 5, 6);
      // UNIT_MOVE carries id, x, y, then the time field; both moves here take 300.
      server.send(1114, new GameHarness.Body().i(600).s(WorldSetup.px(9)).s(WorldSetup.px(3)).s(300));
      server.send(1114, new GameHarness.Body().i(700).s(WorldSetup.px(5)).s(WorldSetup.px(9)).s(300));
      // UNIT_ACTION for player 700: action 10 with flags 0x40.
      server.send(1116, new GameHarness.Body().i(700).s(10).s(0x40));
      WorldSetup.await(() -> at(player, "flags").equals(0x40));
      assertEquals((byte) 10, at(player, "action"));
      // The walking monster shows action 1; after arrival it shows 0, asserted below.
      assertEquals((byte) 1, at(monster, "action"));
      boolean between = false;
      // Up to 100 frames 10 ms apart while the monster moves. At least one frame must find it
      // between columns 5 and 9, so the move is spread over frames and is not a jump.
      for (int i = 0; i < 100 && (Boolean) GameHarness.callOn(monster, "isMoving"); i++) {
        Thread.sleep(10);
        GameHarness.frame();
        int x = (Integer) at(monster, "offsetX");
        between |= x > WorldSetup.px(5) && x < WorldSetup.px(9);
      }
      // One more frame once isMoving is false, before the end places are checked.
      GameHarness.frame();
      assertTrue(between);
      assertEquals(WorldSetup.px(9), at(monster, "offsetX"));
      assertEquals((byte) 0, at(monster, "action"));
      assertEquals(WorldSetup.px(9), at(player, "offsetY"));
      assertEquals((byte) 0, at(player, "state"));
      // Make the player the target, so its removal has to clear hoverTarget as well.
      GameHarness.tap(WorldSetup.px(5), WorldSetup.px(9));
      assertEquals(player, GameHarness.get("MapUnit", "hoverTarget"));
      server.send(1115, new GameHarness.Body().i(700));
      WorldSetup.await(() -> GameHarness.call("Entity", "getPlayer", 700) == null);
      assertEquals(null, GameHarness.get("MapUnit", "hoverTarget"));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * A new map (MAP: the server's answer to a walk through a portal) drops the last map's units,
   * events and walk, puts the hero where the server says, and builds the minimap the world screen
   * paints; the new map's units follow.
   */
  @Test(timeout = 120000)
  public void aNewMapReplacesTheLastOne() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      WorldSetup.monster(600, 5, 3);
      // An event on (8, 8), which the new map must drop.
      event(2, 71, "", 8, 8);
      // The tap starts an automatic walk that the new map must stop.
      GameHarness.tap(WorldSetup.px(12), WorldSetup.px(8));
      assertEquals(true, GameHarness.get("MapUnit", "autoMove"));
      // Map 8, with the hero put on (5, 5).
      WorldSetup.map(8, 5, 5);
      WorldSetup.await(() -> GameHarness.get("Game", "currentMapId").equals(8));
      assertEquals(WorldSetup.px(5), WorldSetup.heroX());
      assertEquals(false, GameHarness.get("MapUnit", "autoMove"));
      assertEquals(-1, GameHarness.get("Game", "markerX"));
      assertEquals(null, GameHarness.call("Entity", "getMonster", 600));
      assertEquals(0, ((Vector<?>) GameHarness.get("Game", "eventObjects")).size());
      assertEquals(0, at(GameHarness.get("Game", "mapScreen"), "state"));
      // A unit of the new map arrives after it; three frames later the hero is still where MAP put
      // it.
      WorldSetup.monster(601, 7, 5);
      GameHarness.frames(3);
      assertEquals(WorldSetup.px(5), WorldSetup.heroX());
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /** A map event (EVENT_ADD: StatusEntry in Game.eventObjects) on tile (tx, ty). */
  private static void event(int kind, int id, String name, int tx, int ty) throws Throwable {
    WorldSetup.server.send(1113, new GameHarness.Body().i(id).b(kind).bstr(name).s(WorldSetup.px(tx))
        .s(WorldSetup.px(ty)).bool(true).bool(true).b(0));
    Vector<?> events = (Vector<?>) GameHarness.get("Game", "eventObjects");
    // Wait until the new event is the last one in eventObjects, because callers take lastElement
    // right after.
    WorldSetup.await(() -> events.size() > 0 && GameHarness.getOn(events.lastElement(), "eventId").equals(id));
  }

  /**
   * Walking within 48 px of a map event: type 1 enters it (EVENT_ENTER), type 2 triggers it
   * (EVENT_TRIGGER), another type with a plain name asks first (state 20) and triggers once
   * confirmed, one named in 【】 at once; the next event is looked for only after leaving the last
   * one's reach.
   */
  @Test(timeout = 120000)
  public void eventsOnTheWayEnterTriggerOrAsk() throws Throwable {
    // The hero starts on (1, 2) with every event ahead on row 2.
    GameHarness.Server server = WorldSetup.enter(1, 2);
    try {
      event(1, 71, "", 3, 2);
      event(2, 72, "", 8, 2);
      Object triggered = ((Vector<?>) GameHarness.get("Game", "eventObjects")).lastElement();
      event(3, 73, "gate", 13, 2);
      GameHarness.key(right());
      // Take the next packet that is not a 304; each step also sends its stop.
      GameHarness.Packet p = WorldSetup.next(server, 304);
      assertEquals(301, p.code);
      assertEquals(71, p.s32());
      // Steps to column 8. On the way event 71 drops out of reach, so 72 can be looked for.
      for (int x = 3; x <= 7; x++) {
        GameHarness.key(right());
      }
      p = WorldSetup.next(server, 304);
      assertEquals(302, p.code);
      assertEquals(72, p.s32());
      // the server switches it off and says so (EVENT_STATE)
      server.send(1117, new GameHarness.Body().i(72).bool(false).bool(true).str("Event 72 triggered"));
      PacketTest.until(() -> GameHarness.getOn(triggered, "enabled").equals(false));
      assertEquals("Event 72 triggered", GameHarness.get("Game", "message"));
      // Close the message before the next keys are pressed.
      GameHarness.set("Game", "messageOpen", false);
      for (int x = 8; x <= 12; x++) {
        GameHarness.key(right());
      }
      // State 20 asks for confirmation of the plainly named event 73.
      assertEquals(20, GameHarness.call("Game", "getState"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(3, GameHarness.call("Game", "getState"));
      // The trigger for 73 is read after one more step; that step's 304 is skipped.
      GameHarness.key(right());
      p = WorldSetup.next(server, 304);
      assertEquals(302, p.code);
      assertEquals(73, p.s32());
      // a name wholly in 【】 needs no confirmation
      event(3, 74, "\u3010x\u3011", 18, 2);
      for (int x = 14; x <= 17; x++) {
        GameHarness.key(right());
      }
      assertEquals(3, GameHarness.call("Game", "getState"));
      p = WorldSetup.next(server, 304);
      assertEquals(302, p.code);
      assertEquals(74, p.s32());
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * World map (shortcut command 0 opens state 57 on the node of the current region): moving to a
   * neighbour node and confirming travel sends TRAVEL with that node's region and back to the
   * world (state 3).
   */
  @Test(timeout = 120000)
  public void worldMapNodeTravelsToItsRegion() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      ((int[][]) GameHarness.get("InventoryMenu", "slotGrid"))[0][5] = 0x20000000;
      GameHarness.key(Canvas.KEY_NUM6); // key 6 is RIGHT on the map too: not taken there
      assertEquals(57, GameHarness.call("Game", "getState"));
      // Node 10, the node of the current region.
      assertEquals(10, GameHarness.get("MapScreen", "selectedNode"));
      // node 10 (region 313) has node 21 (region 308, sub-region 2) to its right
      GameHarness.key(right());
      int fire = GameHarness.action(Canvas.FIRE);
      // The first FIRE chooses the node and the second confirms travel.
      GameHarness.key(fire);
      GameHarness.key(fire);
      GameHarness.Packet travel = WorldSetup.next(server);
      assertEquals(313, travel.code);
      assertEquals(308, travel.s32());
      // TRAVEL carries the region, then the sub-region.
      assertEquals(2, travel.s32());
      assertEquals(3, GameHarness.call("Game", "getState"));
      // a refused travel: the server's text
      server.send(1700, new GameHarness.Body().b(0).str("No map in region 308").bool(true));
      PacketTest.until(() -> "No map in region 308".equals(GameHarness.get("Game", "message")));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Back on the map, travel while locked (message 710, by the menu or the travel soft key) and to
   * the own region send nothing.
   */
  @Test(timeout = 120000)
  public void worldMapBackLockAndOwnRegion() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      GameHarness.call("Game", "setScreen", 57);
      // Key -7 leaves the world map back to the world (3).
      GameHarness.key(-7);
      assertEquals(3, GameHarness.call("Game", "getState"));
      int fire = GameHarness.action(Canvas.FIRE);
      GameHarness.set("Game", "locked", true);
      GameHarness.call("Game", "setScreen", 57);
      GameHarness.key(right());
      GameHarness.key(fire);
      GameHarness.key(fire);
      assertEquals(57, GameHarness.call("Game", "getState"));
      // While locked, confirming travel switches to mode 4 instead of sending TRAVEL. FIRE goes
      // back to mode 1.
      assertEquals(4, GameHarness.get("MapScreen", "mode"));
      GameHarness.key(fire);
      assertEquals(1, GameHarness.get("MapScreen", "mode"));
      GameHarness.key(right());
      Object sprites = GameHarness.get("Game", "sprites");
      // The centre of sprite frame 205 drawn at (540, 280), which is the travel soft key.
      GameHarness.tap(540 + (Integer) GameHarness.callOn(sprites, "frameWidth", 205) / 2,
          280 + (Integer) GameHarness.callOn(sprites, "frameHeight", 205) / 2);
      assertEquals(57, GameHarness.call("Game", "getState"));
      assertEquals(4, GameHarness.get("MapScreen", "mode"));
      GameHarness.key(fire);
      assertEquals(1, GameHarness.get("MapScreen", "mode"));
      GameHarness.set("Game", "locked", false);
      GameHarness.key(fire);
      GameHarness.key(fire);
      // Unlocked, the selection is confirmed again and the world returns. The packet check below
      // shows that no TRAVEL went out.
      assertEquals(3, GameHarness.call("Game", "getState"));
      // nothing went out: the next packet is the stop of a step
      GameHarness.key(right());
      assertEquals(304, WorldSetup.next(server).code);
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * A map of a region with no world-map node (MAP: region 330, map index 11) loads with its
   * decorations, one of them with no sprite (-1); the world map opens on the map index's node.
   */
  @Test(timeout = 120000)
  public void worldMapOfARegionWithNoNodeOpensOnTheMapIndex() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      GameHarness.Body b = new GameHarness.Body().i(9).s(330).b(11).b(0).i(0).bool(false)
          .bool(false).s(WorldSetup.W).s(WorldSetup.H);
      for (int i = 0; i < WorldSetup.W * WorldSetup.H; i++) {
        int x = i % WorldSetup.W;
        int y = i / WorldSetup.W;
        // Tile 0 on the border, a wall as in these tests, and -1 inside.
        b.b(x == 0 || y == 0 || x == WorldSetup.W - 1 || y == WorldSetup.H - 1 ? 0 : -1);
      }
      b.s(WorldSetup.px(3)).s(WorldSetup.px(3)).b(2).s(2);
      // Two decorations that differ only in the sprite, -1 and 0. Only the one with a sprite is
      // kept, so staticActors holds 1.
      for (int sprite : new int[] {-1, 0}) {
        b.s(0).s(0).s(WorldSetup.px(6)).s(WorldSetup.px(6)).s(sprite).s(0).s(0).s(0).s(0).s(0);
      }
      server.send(1102, b);
      WorldSetup.await(() -> GameHarness.get("Game", "currentMapId").equals(9));
      assertEquals(1, ((Vector<?>) GameHarness.get("Game", "staticActors")).size());
      GameHarness.call("Game", "setScreen", 57);
      assertEquals(57, state());
      // With no node for region 330, the world map opens on map index 11.
      assertEquals(11, GameHarness.get("MapScreen", "selectedNode"));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * A new character's tutorial (TUTORIAL active): left, right, up and down each step once, then
   * TUTORIAL_STEP 2 ends it; the server's next TUTORIAL shows the guide's item-use step (4).
   */
  @Test(timeout = 120000)
  public void tutorialArrowStepsThenTheGuide() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(5, 5);
    try {
      // TUTORIAL with the first field true turns the tutorial on.
      server.send(1735, new GameHarness.Body().bool(true).b(0).bool(false));
      PacketTest.until(() -> GameHarness.get("Game", "tutorialActive").equals(true));
      assertEquals(0, GameHarness.get("Game", "tutorialArrow"));
      for (int key : new int[] {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN}) {
        GameHarness.key(GameHarness.action(key));
      }
      // Skip the 304 and 310 packets that the four steps send.
      GameHarness.Packet p = WorldSetup.next(server, 304, 310);
      assertEquals(303, p.code);
      assertEquals(2, p.s32());
      assertEquals(false, GameHarness.get("Game", "tutorialActive"));
      // The next TUTORIAL is inactive and carries guide step 4.
      server.send(1735, new GameHarness.Body().bool(false).b(4).bool(true));
      PacketTest.until(() -> GameHarness.get("Game", "guideStep").equals(4));
      assertEquals(4, GameHarness.get("Game", "guideHint"));
      assertEquals(false, GameHarness.get("Game", "guideFinished"));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }
}
