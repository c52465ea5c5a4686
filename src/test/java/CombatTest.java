import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 9 (fight: targets, skills, death) and 11 (auto-potion). */
public class CombatTest {
  private static final int BASIC = 16;

  private static int fire() throws Throwable {
    return GameHarness.action(Canvas.FIRE);
  }

  /** The next packet other than a stop (SKILL with all -1) or the idle action that follows it. */
  private static GameHarness.Packet nextAction(GameHarness.Server server) throws Throwable {
    while (true) {
      GameHarness.Packet p = WorldSetup.next(server);
      if (p.code == 310 || p.code == 304 && p.s32() == -1 && p.s32() == -1) {
        continue;
      }
      p.pos = 0;
      return p;
    }
  }

  private static Object target() throws Exception {
    return GameHarness.get("MapUnit", "hoverTarget");
  }

  /** Key 0 picks the nearest monster; FIRE attacks it with the basic attack: SKILL to the server. */
  @Test(timeout = 120000)
  public void fireAttacksTheNearestMonster() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      WorldSetup.skill(7, BASIC, 60);
      WorldSetup.monster(601, 8, 3);
      Object near = WorldSetup.monster(600, 5, 3);
      GameHarness.key(Canvas.KEY_NUM0);
      assertEquals(near, target());
      GameHarness.key(fire());
      GameHarness.Packet skill = nextAction(server);
      assertEquals(304, skill.code);
      assertEquals(600, skill.s32());
      assertEquals(7, skill.s32());
      assertEquals(-1, skill.s16());
      assertEquals(-1, skill.s16());
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Key 0 cycles the targets nearest first, by the attack mode that shortcut command 8 cycles:
   * 0 everything (NPC, monster, hostile player), 1 monsters only, 2 players only.
   */
  @Test(timeout = 120000)
  public void keyZeroCyclesTargetsByMode() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      ((int[][]) GameHarness.get("InventoryMenu", "slotGrid"))[0][0] = 0x20000008;
      GameHarness.set("Game", "modeFlags", 16);
      GameHarness.setOn(WorldSetup.hero(), "extraKind", (byte) 3);
      Object npc = WorldSetup.npc(700, 4, 3);
      Object monster = WorldSetup.monster(701, 5, 3);
      Object player = WorldSetup.player(702, 6, 3);
      GameHarness.setOn(player, "extraKind", (byte) 3);
      Object[] all = {npc, monster, player, npc};
      for (Object expected : all) {
        GameHarness.key(Canvas.KEY_NUM0);
        assertEquals(expected, target());
      }
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals((byte) 1, GameHarness.get("MapUnit", "modeId"));
      for (int i = 0; i < 2; i++) {
        GameHarness.key(Canvas.KEY_NUM0);
        assertEquals(monster, target());
      }
      GameHarness.key(Canvas.KEY_NUM1);
      for (int i = 0; i < 2; i++) {
        GameHarness.key(Canvas.KEY_NUM0);
        assertEquals(player, target());
      }
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals((byte) 0, GameHarness.get("MapUnit", "modeId"));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Out of the skill's range the hero path-finds to the target (order mode 1) and casts on
   * arrival, sending the place it cast from.
   */
  @Test(timeout = 120000)
  public void outOfRangeAttackWalksThenCasts() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(2, 3);
    try {
      WorldSetup.skill(7, BASIC, 30);
      WorldSetup.monster(600, 10, 3);
      GameHarness.key(Canvas.KEY_NUM0);
      GameHarness.key(fire());
      GameHarness.Packet skill = nextAction(server);
      assertEquals(304, skill.code);
      assertEquals(600, skill.s32());
      assertEquals(7, skill.s32());
      int x = skill.s16();
      assertEquals(WorldSetup.heroX(), x);
      assertEquals(WorldSetup.heroY(), skill.s16());
      assertTrue("cast from " + x, Math.abs(WorldSetup.px(10) - x) <= 30 && x > WorldSetup.px(7));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /** The server's death of the hero: the dying animation ends in dialog 23 and the death time. */
  @Test(timeout = 120000)
  public void heroDeathOpensDialog23() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      GameHarness.set("Game", "deathTime", 0L);
      GameHarness.callOn(WorldSetup.hero(), "updateState");
      for (int i = 0; i < 50 && (Integer) GameHarness.call("Game", "getState") != 23; i++) {
        GameHarness.frame();
      }
      assertEquals(23, GameHarness.call("Game", "getState"));
      assertEquals((byte) 6, GameHarness.getOn(WorldSetup.hero(), "state"));
      assertNotEquals(0L, GameHarness.get("Game", "deathTime"));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  private static byte[] spawnTable(int[][][] lists) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(b);
    for (int[][] player : lists) {
      for (int[] list : player) {
        out.writeByte(list.length);
        for (int id : list) {
          out.writeInt(id);
        }
      }
    }
    return b.toByteArray();
  }

  /**
   * Auto-potion: with the spawn table (packet 1002) naming the potions, health at or under
   * (30 + 10 x setting)% of the maximum uses the first potion in the bag the hero's level allows
   * (USE_ON on the hero); none while one is cooling down, above the threshold, or set to off.
   */
  @Test(timeout = 120000)
  public void lowHealthUsesAPotion() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      server.send(1002, spawnTable(new int[][][] {{{}, {9001, 9002, 9003}}, {{}, {}}}));
      WorldSetup.bagItem(9001, 2, 0, 50);
      Object potion = WorldSetup.bagItem(9002, 4, 0, 0);
      Object hero = WorldSetup.hero();
      byte[] settings = (byte[]) GameHarness.get("MenuScreen", "savedSelections");
      settings[1] = 2;
      int right = GameHarness.action(Canvas.RIGHT);
      // each step's skill stop (304) shows that no potion went out before it
      GameHarness.callOn(hero, "setHealth", 51);
      GameHarness.key(right);
      assertEquals("51 of 100 is above 50%", 304, WorldSetup.next(server).code);
      GameHarness.callOn(hero, "setHealth", 50);
      GameHarness.setOn(potion, "cooldown", 60000);
      GameHarness.setOn(potion, "lastTime", System.currentTimeMillis());
      GameHarness.key(right);
      assertEquals("cooling down", 304, WorldSetup.next(server).code);
      GameHarness.setOn(potion, "cooldown", 0);
      settings[1] = 6;
      GameHarness.key(right);
      assertEquals("set to off", 304, WorldSetup.next(server).code);
      settings[1] = 2;
      GameHarness.Packet use = WorldSetup.next(server);
      assertEquals(432, use.code);
      assertEquals(9002, use.s32());
      assertEquals(4, use.u8());
      assertEquals(WorldSetup.HERO_ID, use.s32());
      WorldSetup.noErrors();
    } finally {
      ((byte[]) GameHarness.get("MenuScreen", "savedSelections"))[1] = 0;
      WorldSetup.leave(server);
    }
  }

  /**
   * Duel (started by the server through MapUnit.startDuel): no attack during the countdown; once it
   * ends the opponent is the target; leaving the 300 px arena starts a 10 s forfeit countdown, at
   * whose end DUEL_TIMEOUT names both duelists.
   */
  @Test(timeout = 120000)
  public void duelCountdownAndForfeitTimeout() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(1, 2);
    try {
      WorldSetup.skill(7, BASIC, 60);
      Object hero = WorldSetup.hero();
      Object rival = WorldSetup.player(800, 3, 2);
      GameHarness.callOn(hero, "startDuel", hero, rival, WorldSetup.HERO_ID, 800,
          WorldSetup.px(1), WorldSetup.px(2), 3000);
      ((int[][]) GameHarness.get("InventoryMenu", "slotGrid"))[0][0] = 0x80000000 | 7;
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.frames(2);
      // the countdown ends (3 s on)
      GameHarness.set("MapUnit", "eventDeadline", System.currentTimeMillis() - 1);
      GameHarness.call("MapUnit", "clearTarget");
      GameHarness.frame();
      assertEquals(rival, target());
      for (int x = 2; x <= 14; x++) {
        GameHarness.key(GameHarness.action(Canvas.RIGHT));
      }
      // 10 s outside the arena
      GameHarness.set("MapUnit", "eventDeadline", System.currentTimeMillis() - 1);
      GameHarness.Packet p = nextAction(server);
      assertEquals(309, p.code);
      assertEquals(WorldSetup.HERO_ID, p.s32());
      assertEquals(800, p.s32());
      WorldSetup.noErrors();
    } finally {
      GameHarness.callOn(WorldSetup.hero(), "resetDuel");
      WorldSetup.leave(server);
    }
  }
}
