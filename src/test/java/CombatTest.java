import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 10 (fight: targets, skills, hits, death), 12 (auto-use), 30 (duel) and 34 (timed effects). */
public class CombatTest {
  /**
   * This is passed as the skill kind for the basic attack that FIRE uses.
   */
  private static final int BASIC = 16;
  private static final int HERO = WorldSetup.HERO_ID;

  private static int fire() throws Throwable {
    return GameHarness.action(Canvas.FIRE);
  }

  /** The next packet other than a stop (SKILL with all -1) or the idle action that follows it. */
  private static GameHarness.Packet nextAction(GameHarness.Server server) throws Throwable {
    while (true) {
      GameHarness.Packet p = WorldSetup.next(server);
      // && binds tighter than ||: 310 is always skipped, and 304 only when its first two ints are
      // -1. The reads for that check move the packet's cursor.
      if (p.code == 310 || p.code == 304 && p.s32() == -1 && p.s32() == -1) {
        continue;
      }
      // The cursor is rewound so the caller reads the packet from its start.
      p.pos = 0;
      return p;
    }
  }

  private static Object target() throws Exception {
    return GameHarness.get("MapUnit", "hoverTarget");
  }

  private static int state() throws Throwable {
    return (Integer) GameHarness.call("Game", "getState");
  }

  /** SKILL_EFFECT: the caster's skill hit the target for amount (plain), leaving it hp. */
  private static GameHarness.Body hit(int caster, int skill, int target, int amount, int hp) {
    // The layout is caster, skill, target, a 0 kind byte, amount, HP left, and a trailing 0 byte.
    return new GameHarness.Body().i(caster).i(skill).i(target).b(0).i(amount).i(hp).b(0);
  }

  /** UNIT_HP of the hero. */
  private static GameHarness.Body vitals(int hp, int mp) {
    return new GameHarness.Body().i(HERO).i(hp).i(mp);
  }

  /** Key 0 (which also picks a target) stops: the SKILL of all -1 that shows nothing went before. */
  private static void assertNothingSent(GameHarness.Server server, String what) throws Throwable {
    // Key 0 forces a stop. After skipping 310 and 443, a first 304 that is not the all -1 stop
    // means something else went out before it.
    GameHarness.key(Canvas.KEY_NUM0);
    GameHarness.Packet p = WorldSetup.next(server, 310, 443);
    assertEquals(what, 304, p.code);
    assertEquals(what, -1, p.s32());
  }

  /**
   * Key 0 picks the nearest monster; FIRE attacks it with the basic attack: SKILL to the server.
   * The server's hits show on it (its HP in percent, the damage risen above it); the last one
   * kills it, and the hero's experience (a level more) comes with HERO. A skill with a cast time
   * chants first.
   */
  @Test(timeout = 120000)
  public void fireAttacksTheNearestMonster() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      WorldSetup.skill(7, BASIC, 60);
      WorldSetup.monster(601, 8, 3);
      // At x 5 against 8, with the hero at 3, this monster is the nearest and is what key 0 picks.
      Object near = WorldSetup.monster(600, 5, 3);
      GameHarness.key(Canvas.KEY_NUM0);
      assertEquals(near, target());
      GameHarness.key(fire());
      GameHarness.Packet skill = nextAction(server);
      assertEquals(304, skill.code);
      assertEquals(600, skill.s32());
      assertEquals(7, skill.s32());
      // A position of -1, -1 means the skill was cast where the hero stood. The out-of-range test
      // gets real coordinates instead.
      assertEquals(-1, skill.s16());
      assertEquals(-1, skill.s16());
      server.send(1120, hit(HERO, 7, 600, 30, 20));
      WorldSetup.await(() -> (Byte) GameHarness.getOn(near, "health") == 20);
      assertEquals(1, GameHarness.getOn(near, "effectCount"));
      // The damage, 30, is the effect shown above the monster.
      assertEquals(30L, ((long[]) GameHarness.getOn(near, "effectIds"))[0]);
      // a skill with a cast time: its key chants (ACTION); the skill goes out once the time passed
      WorldSetup.skill(10, 0, 150, 0, 0, 1000);
      // The high bit marks a skill slot on the bar. 0x20000000 marks a command, as the other tests
      // use.
      WorldSetup.setBar(0x80000000 | 10);
      long chant = System.currentTimeMillis();
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.Packet cast;
      // This skips the chant's packets and stops, and reading the first int consumes it, so the
      // cursor is rewound below.
      do {
        cast = server.next(30);
      } while (cast.code != 304 || cast.s32() == -1);
      cast.pos = 0;
      assertEquals(600, cast.s32());
      assertEquals(10, cast.s32());
      // The skill's last argument is a 1000 ms cast time, so the packet cannot come earlier than
      // that.
      assertTrue(System.currentTimeMillis() - chant >= 1000);
      server.send(1120, hit(HERO, 7, 600, 30, 0));
      WorldSetup.await(() -> GameHarness.callOn(near, "isDead"));
      // An action of 3 or more counts as dying or dead.
      assertTrue("dying or dead", (Byte) GameHarness.getOn(near, "action") >= 3);
      server.send(1101, WorldSetup.hero(11, 100, 20));
      WorldSetup.await(() -> (Integer) GameHarness.getOn(WorldSetup.hero(), "experience") == 20);
      assertEquals((byte) 11, GameHarness.getOn(WorldSetup.hero(), "level"));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * The client refuses what the server would: a skill cooling down since the server's hit sends
   * nothing, and one the hero lacks the MP for (MP from UNIT_HP) shows the no-MP sign instead.
   */
  @Test(timeout = 120000)
  public void skillCoolingDownOrWithoutMpIsRefused() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      // Skill 8 costs 10 MP and cools down for 60000 ms. Skill 9 costs 30 MP, more than the 20
      // that UNIT_HP leaves.
      WorldSetup.skill(8, 0, 60, 10, 60000, 0);
      WorldSetup.skill(9, 0, 60, 30, 0, 0);
      WorldSetup.monster(600, 4, 3);
      WorldSetup.setBar(0x80000000 | 8, 0x80000000 | 9);
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.Packet p = nextAction(server);
      assertEquals(304, p.code);
      assertEquals(600, p.s32());
      assertEquals(8, p.s32());
      // The cooldown starts from the server's hit, so the second press of key 1 must send nothing.
      server.send(1120, hit(HERO, 8, 600, 25, 25));
      server.send(1121, vitals(100, 20));
      WorldSetup.await(() -> (Integer) GameHarness.getOn(WorldSetup.hero(), "mp") == 20);
      GameHarness.key(Canvas.KEY_NUM1);
      assertNothingSent(server, "skill 8 cooling down");
      GameHarness.key(Canvas.KEY_NUM2);
      assertTrue("no-MP sign", (Integer) GameHarness.get("MapUnit", "shakeTicks") > 0);
      assertNothingSent(server, "20 MP for a skill of 30");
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
      WorldSetup.setBar(0x20000008);
      GameHarness.set("Game", "modeFlags", 16);
      // pkMode 3 on both the hero and the player makes the player a hostile target that mode 0
      // includes.
      GameHarness.setOn(WorldSetup.hero(), "pkMode", (byte) 3);
      Object npc = WorldSetup.npc(700, 4, 3);
      Object monster = WorldSetup.monster(701, 5, 3);
      Object player = WorldSetup.player(702, 6, 3);
      GameHarness.setOn(player, "pkMode", (byte) 3);
      // Targets go nearest first, at x 4, 5 and 6, then wrap back to the NPC.
      Object[] all = {npc, monster, player, npc};
      for (Object expected : all) {
        GameHarness.key(Canvas.KEY_NUM0);
        assertEquals(expected, target());
      }
      // Key 1 is command 8 on the bar, which steps the attack mode 0, 1, 2 and back to 0.
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals((byte) 1, GameHarness.get("MapUnit", "modeId"));
      // With only one unit of the mode's kind, key 0 stays on it.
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
    // The hero starts at tile 2 and the monster is at tile 10, out of the skill's 30 px range.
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
      // The cast position is within 30 px of the monster and past tile 7, so the hero walked
      // before casting.
      assertTrue("cast from " + x, Math.abs(WorldSetup.px(10) - x) <= 30 && x > WorldSetup.px(7));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * A monster's hit to 0 HP kills the hero: the dying animation ends in dialog 23 and the death
   * time. The server's revive (UNIT_HP) leaves the dialog and stands the hero up.
   */
  @Test(timeout = 120000)
  public void heroDiesAndRevives() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      Object hero = WorldSetup.hero();
      WorldSetup.monster(600, 4, 3);
      // Zeroing the death time makes the assert below prove that death set it.
      GameHarness.set("Game", "deathTime", 0L);
      server.send(1120, hit(600, 0, HERO, 100, 0));
      WorldSetup.await(() -> state() == 23);
      // A state of 6 is the hero lying dead. The revive below must bring it back to 0.
      assertEquals((byte) 6, GameHarness.getOn(hero, "state"));
      assertNotEquals(0L, GameHarness.get("Game", "deathTime"));
      server.send(1121, vitals(100, 100));
      WorldSetup.await(() -> state() == 3 && (Byte) GameHarness.getOn(hero, "state") == 0);
      assertEquals(100, GameHarness.callOn(hero, "getHealth"));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /** Which of the buffs' skills 26 and 27 (looping) the unit's slots hold, in slot order. */
  private static java.util.List<Integer> grantedSkills(Object unit) throws Exception {
    java.util.List<Integer> held = new java.util.ArrayList<>();
    for (int id : (int[]) GameHarness.getOn(unit, "skillIds")) {
      // The low 16 bits of a slot hold the skill id.
      if ((id & 0xffff) == 26 || (id & 0xffff) == 27) {
        held.add(id & 0xffff);
      }
    }
    return held;
  }

  /**
   * Another player's death (SKILL_EFFECT to 0 HP) ends its buffs (BUFFS) and takes the skills they
   * granted out of its slots.
   */
  @Test(timeout = 120000)
  public void aPlayerDyingLosesItsBuffsAndTheirSkills() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      Object player = WorldSetup.player(700, 5, 3);
      // two buffs, each granting a looping skill (26, 27)
      server.send(1001, new GameHarness.Body().i(700).b(2).b(40).i(0).str("Buff 40").s(1).b(1)
          .b(0x10).b(26).b(41).i(0).str("Buff 41").s(1).b(1).b(0x10).b(27));
      java.util.Vector<?> buffs = (java.util.Vector<?>) GameHarness.getOn(player, "buffs");
      WorldSetup.await(() -> buffs.size() == 2);
      assertEquals(2, grantedSkills(player).size());
      server.send(1120, hit(0, 0, 700, 100, 0));
      WorldSetup.await(() -> (Byte) GameHarness.getOn(player, "state") == 6);
      assertEquals(0, buffs.size());
      assertEquals(java.util.Collections.emptyList(), grantedSkills(player));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Auto-use: the default bar's command 10 (key 9 to its second row, then key 7) opens the
   * auto-use settings; the HP row set to 60% and confirmed, the auto fight is on. With the spawn
   * table (1002) naming the potion, HP at 60 uses it (USE_ON on the hero); while the server's
   * cooldown runs (ITEM_COOLDOWN) it is not used again.
   */
  @Test(timeout = 120000)
  public void autoUseSettingsAndPotion() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      // the stand-in's flags: in-game settings return to the world (43)
      server.send(1100, new GameHarness.Body().l(1L << 43).i(0).i(0).b(0).i(0));
      WorldSetup.skill(7, BASIC, 60);
      server.send(1104, new GameHarness.Body().b(0).b(0));
      int[][] bar = (int[][]) GameHarness.get("InventoryMenu", "slotGrid");
      // This waits for the default bar, with command 10 at row 1 column 6, before keys 9 and 7
      // reach it.
      WorldSetup.await(() -> bar[1][6] == (0x20000000 | 10));
      GameHarness.key(Canvas.KEY_NUM9);
      GameHarness.key(Canvas.KEY_NUM7);
      assertEquals(5, state());
      assertEquals(1, GameHarness.get("MenuScreen", "listType"));
      // DOWN moves to the HP row and FIRE picks 60%. The left soft key confirms, and the choice is
      // saved as 3 in slot 1.
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(fire());
      GameHarness.key(-6);
      WorldSetup.await(() -> state() == 3);
      assertEquals((byte) 3, ((byte[]) GameHarness.get("MenuScreen", "savedSelections"))[1]);
      assertEquals(true, GameHarness.get("Game", "autoAttack"));
      assertEquals(true, GameHarness.get("Game", "autoTarget"));

      server.send(1002, new GameHarness.Body().b(0).b(1).i(9002).b(0).b(0));
      // The potion sits in bag slot 4, which USE_ON carries as its byte.
      Object potion = WorldSetup.bagItem(9002, 4, 0x4000, 0);
      server.send(1121, vitals(60, 100));
      // USE_ON is item 9002, slot 4 and the hero as target. Stops and other actions are skipped.
      GameHarness.Packet use = WorldSetup.next(server, 304, 310, 443);
      assertEquals(432, use.code);
      assertEquals(9002, use.s32());
      assertEquals(4, use.u8());
      assertEquals(HERO, use.s32());
      // the server's answer: healed, the potion cooling down; what went out before is drained
      server.send(1121, vitals(100, 100));
      server.send(1122, new GameHarness.Body().i(9002).i(60000));
      WorldSetup.await(() -> GameHarness.callOn(potion, "isRecent"));
      // Packets are read with a 2 ms wait until server.next fails, which empties what the first
      // use sent.
      for (boolean more = true; more;) {
        try {
          server.next(2);
        } catch (AssertionError e) {
          more = false;
        }
      }
      // HP of 50 is below the 60% threshold, so only the running cooldown keeps the potion from
      // being used.
      server.send(1121, vitals(50, 100));
      WorldSetup.await(() -> (Integer) GameHarness.callOn(WorldSetup.hero(), "getHealth") == 50);
      assertNothingSent(server, "the potion cooling down");
      WorldSetup.noErrors();
    } finally {
      GameHarness.call("MenuScreen", "resetSelections");
      WorldSetup.leave(server);
    }
  }

  /**
   * The timed effects list (state 61, the bar's command 2; any list's page left behind is reset):
   * BUFFS puts the hero's buffs in it; BUFF_END takes one out, and one whose time ran out goes
   * (the list shows only running ones; the world's frames drop it).
   */
  @Test(timeout = 120000)
  public void timedEffectsListShowsBuffsUntilTheyEnd() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      WorldSetup.setBar(0x20000000 | 2);
      GameHarness.Body buffs = new GameHarness.Body().i(HERO).b(3);
      // The durations are 60000, 0 and 300 ms. The last asserts show that the 0-duration buff 5
      // outlasts the 300 ms buff 6.
      int[][] list = {{4, 60000}, {5, 0}, {6, 300}};
      for (int[] b : list) {
        buffs.b(b[0]).i(b[1]).str("Buff " + b[0]).s(b[0]).b(1).b(0);
      }
      server.send(1001, buffs);
      java.util.Vector<?> held = (java.util.Vector<?>) GameHarness.getOn(WorldSetup.hero(), "buffs");
      WorldSetup.await(() -> held.size() == 3);
      // A nonzero page shows that opening the list resets it to 0.
      GameHarness.set("Game", "pageIndex", 2);
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals(61, state());
      assertEquals(0, GameHarness.get("Game", "pageIndex"));
      server.send(1123, new GameHarness.Body().i(HERO).b(4));
      WorldSetup.await(() -> held.size() == 2 && GameHarness.callOn(WorldSetup.hero(), "findBuff", 4) == null);
      GameHarness.key(-7);
      assertEquals(3, state());
      // The sleep lets buff 6's 300 ms run out, and the world's frames then drop it.
      Thread.sleep(300);
      WorldSetup.await(() -> held.size() == 1);
      assertEquals(5, GameHarness.getOn(held.get(0), "id"));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Job 30, duel: the player menu's duel command (permission 16) sends DUEL; DUEL_START counts down
   * (no attack meanwhile), then the rival is the target; leaving the 300 px arena starts a 10 s
   * forfeit countdown, at whose end DUEL_TIMEOUT names both duelists, once; DUEL_END names the
   * winner.
   */
  @Test(timeout = 120000)
  public void duelFromThePlayerMenuCountsDownAndEnds() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(1, 2);
    try {
      WorldSetup.skill(7, BASIC, 60);
      Object hero = WorldSetup.hero();
      Object rival = WorldSetup.player(800, 3, 2);
      // the duel permission (16) comes with WORLD_READY
      server.send(1100, new GameHarness.Body().l(0).i(0).i(16).b(0).i(0));
      WorldSetup.await(() -> GameHarness.call("Game", "hasPermission", 16));
      // Command 100 is the only one listed, so KEY_NUM1 picks the duel.
      GameHarness.call("PlayerMenu", "openList", rival, new int[] {100});
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.Packet p = nextAction(server);
      assertEquals(615, p.code);
      assertEquals(WorldSetup.HERO_ID, p.s32());
      assertEquals(800, p.s32());
      assertEquals("0:304", GameHarness.get("Game", "message"));
      GameHarness.set("Game", "messageOpen", false);
      // DUEL_START carries both ids, the arena centre at tile 2 and a 3000 ms countdown, which
      // shows as "3".
      server.send(1140, new GameHarness.Body().i(WorldSetup.HERO_ID).i(800).s(WorldSetup.px(2))
          .s(WorldSetup.px(2)).i(3000));
      PacketTest.until(() -> "3".equals(GameHarness.getOn(hero, "duelText")));
      WorldSetup.setBar(0x80000000 | 7);
      // An attack pressed during the countdown must not go out. The next action read has to be
      // 309, not a 304.
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.frames(2);
      // the countdown ends (3 s on)
      GameHarness.set("MapUnit", "eventDeadline", System.currentTimeMillis() - 1);
      GameHarness.call("MapUnit", "clearTarget");
      GameHarness.frame();
      assertEquals(rival, target());
      for (int x = 2; x <= 15; x++) {
        GameHarness.key(GameHarness.action(Canvas.RIGHT));
      }
      // 10 s outside the arena
      GameHarness.set("MapUnit", "eventDeadline", System.currentTimeMillis() - 1);
      p = nextAction(server);
      assertEquals(309, p.code);
      assertEquals(WorldSetup.HERO_ID, p.s32());
      assertEquals(800, p.s32());
      // The read times out, leaving 0, which proves DUEL_TIMEOUT was sent only once.
      int again = 0;
      try {
        again = nextAction(server).code;
      } catch (AssertionError none) {
        // nothing more until the server ends the duel
      }
      assertEquals(0, again);
      server.send(1141, new GameHarness.Body().i(800));
      PacketTest.until(() -> "1:551".equals(GameHarness.getOn(hero, "duelText")));
      // A duel state of 4 follows DUEL_END.
      assertEquals(4, GameHarness.get("MapUnit", "duelState"));
      // the harness's own "no packet" above passed through WorldSetup.next
      GameHarness.noErrors("java.net.SocketTimeoutException", "java.lang.AssertionError@next");
    } finally {
      // The duel is reset in finally so a failed test does not leave the hero in a duel for later
      // tests.
      GameHarness.callOn(WorldSetup.hero(), "resetDuel");
      WorldSetup.leave(server);
    }
  }
}
