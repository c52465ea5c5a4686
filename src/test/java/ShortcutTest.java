import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 11: the shortcut bar, its editor (state 59) and the number-key hotkeys. */
public class ShortcutTest {
  /**
   * The high bits mark the kind and the low bits carry the id. An empty bar slot is -1, and an
   * empty equip slot is 0.
   */
  private static final int SKILL = 0x80000000;
  private static final int ITEM = 0x40000000;
  private static final int COMMAND = 0x20000000;

  private static int[][] bar() throws Exception {
    return (int[][]) GameHarness.get("InventoryMenu", "slotGrid");
  }

  private static void keys(int key, int times) throws Throwable {
    for (int i = 0; i < times; i++) {
      GameHarness.key(key);
    }
  }

  private static int state() throws Throwable {
    return (Integer) GameHarness.call("Game", "getState");
  }

  /**
   * Key 8 runs command 12 (item menu: the editor, state 59). There command 8 goes on slot 1 (FIRE,
   * STAR to the commands tab, RIGHT x 8, FIRE), and the menu's save sends SHORTCUTS (2 rows of 8
   * slot codes); key 1 then runs it (attack mode 0 -> 1). Cancel instead restores the bar.
   */
  @Test(timeout = 120000)
  public void editorPutsACommandOnTheBarAndSavesIt() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      WorldSetup.setBar(-1, -1, -1, -1, -1, -1, -1, COMMAND | 12);
      int fire = GameHarness.action(Canvas.FIRE);
      GameHarness.key(Canvas.KEY_NUM8);
      assertEquals(59, state());
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_STAR);
      // The command list starts at command 0, so eight rights land on command 8.
      keys(GameHarness.action(Canvas.RIGHT), 8);
      GameHarness.key(fire);
      GameHarness.key(-7);
      GameHarness.key(fire);
      assertEquals(3, state());
      GameHarness.Packet p = WorldSetup.next(server);
      assertEquals(444, p.code);
      // Two rows of 8 slot codes follow, and the second row is still all -1.
      assertEquals(2, p.u8());
      assertEquals(8, p.u8());
      int[] expected = {COMMAND | 8, -1, -1, -1, -1, -1, -1, COMMAND | 12};
      for (int i = 0; i < 16; i++) {
        assertEquals("slot " + i, i < 8 ? expected[i] : -1, p.s32());
      }
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals((byte) 1, GameHarness.get("MapUnit", "modeId"));

      GameHarness.key(Canvas.KEY_NUM8);
      // The editor starts on key 1's slot, so one right picks key 2's slot (bar()[0][1]). Command
      // 0 is put there.
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_STAR);
      GameHarness.key(fire);
      assertEquals(COMMAND, bar()[0][1]);
      GameHarness.key(-7);
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(fire);
      assertEquals(3, state());
      // Cancel drops the unsaved change and restores the saved -1.
      assertEquals(-1, bar()[0][1]);
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * With no saved bar (SHORTCUTS of 0 rows) after the skills, the client builds its default bar:
   * key 5 the basic attack. Key 9 turns to the bar's second row, whose key 1 runs command 2 (the
   * timed effects list), and back.
   */
  @Test(timeout = 120000)
  public void defaultBarAndItsSecondRow() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      WorldSetup.skill(7, 16, 60);
      WorldSetup.monster(600, 4, 3);
      server.send(1104, new GameHarness.Body().b(0).b(0));
      // Key 5 is index 4 of row 0.
      WorldSetup.await(() -> bar()[0][4] == (SKILL | 7));
      GameHarness.key(Canvas.KEY_NUM5);
      GameHarness.Packet p = WorldSetup.next(server);
      assertEquals(304, p.code);
      assertEquals(600, p.s32());
      assertEquals(7, p.s32());
      GameHarness.key(Canvas.KEY_NUM9);
      // Key 9 switches the number keys to row 1, and pressing it again switches back to row 0.
      assertEquals(1, GameHarness.get("InventoryMenu", "page"));
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals(61, state());
      GameHarness.key(-7);
      GameHarness.key(Canvas.KEY_NUM9);
      assertEquals(0, GameHarness.get("InventoryMenu", "page"));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Keys 1-8 by the slot's kind bit: a skill (0x80000000) is used on the nearest hostile target
   * (SKILL), a bag item (0x40000000) with attribute 0x4000 is used on the hero (USE_ITEM), another
   * item on the target (ITEM_ON_TARGET), an empty slot does nothing, a command (0x20000000) runs.
   * A skill that asks first (flag 4) asks on the item screen, where its confirm runs (F5).
   */
  @Test(timeout = 120000)
  public void numberKeysUseSlotsByKind() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      WorldSetup.skill(7, 16, 60);
      WorldSetup.skill(8, 4, 60);
      WorldSetup.monster(600, 5, 3);
      // Item 9002 sits in bag cell 4 with attribute 0x4000. Item 9003 sits in cell 5 without it.
      WorldSetup.bagItem(9002, 4, 0x4000, 0);
      WorldSetup.bagItem(9003, 5, 0, 0);
      WorldSetup.setBar(SKILL | 7, ITEM | 9002, ITEM | 9003, -1, COMMAND | 5, SKILL | 8);
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.Packet p = WorldSetup.next(server);
      assertEquals(304, p.code);
      assertEquals(600, p.s32());
      assertEquals(7, p.s32());
      GameHarness.key(Canvas.KEY_NUM2);
      p = WorldSetup.next(server, 304, 310);
      assertEquals(306, p.code);
      assertEquals(9002, p.s32());
      assertEquals(4, p.u8());
      GameHarness.key(Canvas.KEY_NUM3);
      p = WorldSetup.next(server, 304, 310);
      assertEquals(307, p.code);
      assertEquals(9003, p.s32());
      assertEquals(5, p.u8());
      assertEquals(600, p.s32());
      // a tap on a slot of the bar (drawn at 289 + 60 i, 293) runs it as its key does
      GameHarness.tap(289 + 60 + 8, 293 + 8);
      assertEquals(306, WorldSetup.next(server, 304, 310).code);
      assertEquals(1, GameHarness.get("Game", "highlightedSlot"));
      GameHarness.key(Canvas.KEY_NUM6);
      // Skill 8 has flag 4, so it waits for confirmation in state 47 before sending.
      assertEquals(47, state());
      assertEquals(4, GameHarness.get("Game", "popupMode"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      p = WorldSetup.next(server, 310);
      assertEquals(304, p.code);
      assertEquals(600, p.s32());
      assertEquals(8, p.s32());
      assertEquals(3, state());
      GameHarness.key(Canvas.KEY_NUM4);
      // Key 4's slot is empty and sends nothing, so the next packet comes from key 5's command.
      GameHarness.key(Canvas.KEY_NUM5);
      p = WorldSetup.next(server, 304, 310);
      assertEquals(600, p.code);
      assertEquals(2, p.u8());
      assertEquals(0, p.s32());
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * The equip editor (the skill list's entry: state 59 in equip mode) puts a learned skill in a
   * slot, moves it when put in another, refuses skill 3001, and saves with EQUIPMENT (8 codes).
   */
  @Test(timeout = 120000)
  public void equipEditorSendsTheEquippedSkills() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      WorldSetup.skill(3001, 0, 60);
      WorldSetup.skill(7, 16, 60);
      GameHarness.call("Game", "setScreen", 59);
      GameHarness.call("InventoryMenu", "setup", false, true, false);
      int fire = GameHarness.action(Canvas.FIRE);
      int right = GameHarness.action(Canvas.RIGHT);
      // slot 1: the first skill, 3001, is refused; the second, 7, goes in
      GameHarness.key(fire);
      GameHarness.key(fire);
      GameHarness.key(right);
      GameHarness.key(fire);
      // slot 3: skill 7 again, which empties slot 1
      keys(right, 2);
      GameHarness.key(fire);
      GameHarness.key(right);
      GameHarness.key(fire);
      GameHarness.key(-7);
      GameHarness.key(fire);
      // the skills' texts the editor asks for (401) while no DETAIL_TEXT came
      GameHarness.Packet p = WorldSetup.next(server, 401);
      assertEquals(443, p.code);
      assertEquals(8, p.u8());
      for (int i = 0; i < 8; i++) {
        // Only index 2 holds skill 7. Putting the skill there emptied slot 1, and an empty slot is
        // sent as 0.
        assertEquals("slot " + i, i == 2 ? SKILL | 7 : 0, p.s32());
      }
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /** In the equip editor's list (four to a row) Up on the second row moves up a row, not out. */
  @Test(timeout = 120000)
  public void equipEditorUpMovesARowInItsList() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      // Four skills fill the list's first row, so skill 11 sits alone on the second row.
      for (int id = 7; id <= 11; id++) {
        WorldSetup.skill(id, 16, 60);
      }
      GameHarness.call("Game", "setScreen", 59);
      GameHarness.call("InventoryMenu", "setup", false, true, false);
      int fire = GameHarness.action(Canvas.FIRE);
      GameHarness.key(fire); // slot 1: into the list
      GameHarness.key(GameHarness.action(Canvas.DOWN)); // skill 11, the second row
      GameHarness.key(GameHarness.action(Canvas.UP)); // skill 7
      GameHarness.key(fire);
      GameHarness.key(-7);
      GameHarness.key(fire);
      GameHarness.Packet p = WorldSetup.next(server, 401);
      assertEquals(443, p.code);
      assertEquals(8, p.u8());
      assertEquals(SKILL | 7, p.s32());
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }
}
