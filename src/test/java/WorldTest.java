import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 9 (walk the map, path-find) and 31 (map events, world-map travel, the tutorial). */
public class WorldTest {
  private static int right() throws Throwable {
    return GameHarness.action(Canvas.RIGHT);
  }

  /** A manual step cancels any skill order, then MOVE reports the new place at most every 2 s. */
  @Test(timeout = 120000)
  public void walkingSendsMoveEveryTwoSeconds() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      // the server learnt the hero's place just now: for 2 s a step sends only the skill stop
      GameHarness.call("MapUnit", "markPositionSent");
      GameHarness.key(right());
      GameHarness.key(right());
      assertEquals(WorldSetup.px(5), WorldSetup.heroX());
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
      assertEquals(WorldSetup.px(5), move.s16());
      assertEquals(WorldSetup.px(3), move.s16());
      // at a dead end (walls, tile 0, ahead, above and below) the hero stays on its tile
      WorldSetup.wall(6, 3);
      WorldSetup.wall(5, 2);
      WorldSetup.wall(5, 4);
      GameHarness.key(right());
      GameHarness.key(right());
      assertEquals(5, WorldSetup.heroX() / 24);
      assertEquals(WorldSetup.px(3), WorldSetup.heroY());
      assertEquals(3, GameHarness.call("Game", "getState"));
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
      for (int y = 1; y <= 8; y++) {
        WorldSetup.wall(6, y);
      }
      Object npc = WorldSetup.npc(500, 10, 2);
      int fire = GameHarness.action(Canvas.FIRE);
      GameHarness.key(fire);
      assertEquals(npc, GameHarness.get("MapUnit", "hoverTarget"));
      GameHarness.key(fire);
      int lowest = 0;
      for (int i = 0; i < 60 && GameHarness.get("Game", "currentNpc") == null; i++) {
        GameHarness.frame();
        lowest = Math.max(lowest, WorldSetup.heroY() / 24);
        assertTrue("walked through the wall", WorldSetup.heroX() / 24 != 6 || WorldSetup.heroY() / 24 > 8);
        assertEquals("off the tile centres", 12, WorldSetup.heroX() % 24);
      }
      assertEquals(9, lowest);
      Object hero = WorldSetup.hero();
      assertTrue((Boolean) GameHarness.callOn(hero, "isWithin", WorldSetup.px(10), WorldSetup.px(2), 48));
      GameHarness.Packet talk = WorldSetup.next(server);
      assertEquals(314, talk.code);
      assertEquals(500, talk.s32());
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  private static Object event(int kind, int id, String name, int tx, int ty) throws Throwable {
    Object e = GameHarness.create("StatusEntry");
    GameHarness.setOn(e, "kind", (byte) kind);
    GameHarness.setOn(e, "count", id);
    GameHarness.setOn(e, "name", name);
    GameHarness.setOn(e, "enabled", true);
    GameHarness.setOn(e, "offsetX", WorldSetup.px(tx));
    GameHarness.setOn(e, "offsetY", WorldSetup.px(ty));
    GameHarness.callOn(GameHarness.get("Game", "eventObjects"), "addElement", e);
    return e;
  }

  /**
   * Walking within 48 px of a map event: type 1 enters it (EVENT_ENTER), type 2 triggers it
   * (EVENT_TRIGGER), another type with a plain name asks first (state 20) and triggers once
   * confirmed, one named in 【】 at once; the next event is looked for only after leaving the last
   * one's reach.
   */
  @Test(timeout = 120000)
  public void eventsOnTheWayEnterTriggerOrAsk() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(1, 2);
    try {
      event(1, 71, "", 3, 2);
      Object triggered = event(2, 72, "", 8, 2);
      event(3, 73, "gate", 13, 2);
      GameHarness.key(right());
      GameHarness.Packet p = WorldSetup.next(server, 304);
      assertEquals(301, p.code);
      assertEquals(71, p.s32());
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
      GameHarness.set("Game", "messageOpen", false);
      for (int x = 8; x <= 12; x++) {
        GameHarness.key(right());
      }
      assertEquals(20, GameHarness.call("Game", "getState"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(3, GameHarness.call("Game", "getState"));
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
      ((int[][]) GameHarness.get("InventoryMenu", "slotGrid"))[0][0] = 0x20000000;
      GameHarness.set("Game", "currentRegion", 313);
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals(57, GameHarness.call("Game", "getState"));
      // node 10 (region 313) has node 21 (region 308, sub-region 2) to its right
      GameHarness.key(right());
      int fire = GameHarness.action(Canvas.FIRE);
      GameHarness.key(fire);
      GameHarness.key(fire);
      GameHarness.Packet travel = WorldSetup.next(server);
      assertEquals(313, travel.code);
      assertEquals(308, travel.s32());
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

  /** Back on the map, travel while locked (message 710) and to the own region send nothing. */
  @Test(timeout = 120000)
  public void worldMapBackLockAndOwnRegion() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      GameHarness.set("Game", "currentRegion", 313);
      GameHarness.call("Game", "setScreen", 57);
      GameHarness.key(-7);
      assertEquals(3, GameHarness.call("Game", "getState"));
      int fire = GameHarness.action(Canvas.FIRE);
      GameHarness.set("Game", "locked", true);
      GameHarness.call("Game", "setScreen", 57);
      GameHarness.key(right());
      GameHarness.key(fire);
      GameHarness.key(fire);
      assertEquals(57, GameHarness.call("Game", "getState"));
      assertEquals(4, GameHarness.get("MapScreen", "mode"));
      GameHarness.key(fire);
      assertEquals(1, GameHarness.get("MapScreen", "mode"));
      GameHarness.set("Game", "locked", false);
      GameHarness.key(fire);
      GameHarness.key(fire);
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
   * A new character's tutorial (TUTORIAL active): left, right, up and down each step once, then
   * TUTORIAL_STEP 2 ends it; the server's next TUTORIAL shows the guide's item-use step (4).
   */
  @Test(timeout = 120000)
  public void tutorialArrowStepsThenTheGuide() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(5, 5);
    try {
      server.send(1735, new GameHarness.Body().bool(true).b(0).bool(false));
      PacketTest.until(() -> GameHarness.get("Game", "tutorialActive").equals(true));
      assertEquals(0, GameHarness.get("Game", "tutorialArrow"));
      for (int key : new int[] {Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN}) {
        GameHarness.key(GameHarness.action(key));
      }
      GameHarness.Packet p = WorldSetup.next(server, 304, 310);
      assertEquals(303, p.code);
      assertEquals(2, p.s32());
      assertEquals(false, GameHarness.get("Game", "tutorialActive"));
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
