import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Jobs 34 (settings: MenuScreen screen 3, storeSelections, record 3, applySettings; the in-game
 * settings send) and 35 (help and about; exit is ExitTest), from the title's list.
 */
public class SettingsTest {
  /** Stored setting values in row order (keys 0, 5, 3, 4, 1, 2, 6) as they start: SettingDefaults. */
  private static final byte[] DEFAULTS = {2, 0, 1, 0, 2, 0, 0};

  /** OK stores the edited rows in record 3 and applies them; back drops the edits. */
  @Test(timeout = 120000)
  public void settingsAreStoredInRecord3() throws Throwable {
    // Record 3 is read before any edit, so each expected byte below is derived from what was
    // stored.
    LoginTest.title();
    byte[] saved = LoginTest.record(3);
    AccountTest.chooseItem(73);
    assertEquals(3, GameHarness.get("MenuScreen", "screenMode"));
    // Each row steps through three choices and wraps, so one FIRE on a row holding 2 leaves 0.
    fire(); // row 0 (key 0): the next of its three choices
    key(Canvas.DOWN);
    key(Canvas.DOWN);
    key(Canvas.DOWN);
    fire(); // row 3 (key 4: the slots)
    key(Canvas.DOWN);
    key(Canvas.DOWN);
    fire(); // row 5 (key 2: sound)
    GameHarness.key(-6); // OK
    assertEquals(0, GameHarness.get("MenuScreen", "screenMode"));
    // These are the rows FIRE was pressed on. Rows 0, 3 and 5 hold keys 0, 4 and 2 in the DEFAULTS
    // order.
    saved[0] = (byte) ((saved[0] + 1) % 3);
    saved[3] = (byte) ((saved[3] + 1) % 3);
    saved[5] = (byte) ((saved[5] + 1) % 3);
    assertArrayEquals(saved, LoginTest.record(3));
    assertEquals(saved[0], stored(0));
    assertEquals(saved[3], stored(4));
    // applied: sound on (0) or off (1), slots hidden on 1, the key-0 value
    if (saved[5] != 2) {
      assertEquals(saved[5] == 0, GameHarness.get("SoundManager", "sfxEnabled"));
    }
    assertEquals(saved[3] != 1, GameHarness.get("Entity", "showSlots"));
    // Row 0's value indexes settingValues, so a stored 1 applies settingValues[1].
    assertEquals(((int[]) GameHarness.get("Game", "settingValues"))[saved[0]], GameHarness.get("Game", "settingValue"));

    AccountTest.chooseItem(73);
    fire();
    // The FIRE above changed row 0 in memory only, so back must leave both record 3 and stored(0)
    // unchanged.
    GameHarness.key(-7); // back: nothing stored
    assertEquals(0, GameHarness.get("MenuScreen", "screenMode"));
    assertArrayEquals(saved, LoginTest.record(3));
    assertEquals(saved[0], stored(0));

    // opening the settings reads record 3 back over the values in memory
    GameHarness.call("MenuScreen", "putStored", 4, (saved[3] + 1) % 3);
    AccountTest.chooseItem(73);
    assertArrayEquals(saved, (byte[]) GameHarness.get("MenuScreen", "rowSelections"));
    GameHarness.key(-7);
    GameHarness.noErrors();
  }

  /**
   * A stored value outside its row's choices resets every row to SettingDefaults'; a record 3 of the
   * wrong size is written again from the values in memory.
   */
  @Test(timeout = 120000)
  public void badStoredValuesFallBackToDefaults() throws Throwable {
    LoginTest.title();
    GameHarness.call("MenuScreen", "putStored", 0, 1);
    // One out-of-range value resets every row, including key 0's valid 1, which comes back as 2.
    GameHarness.call("MenuScreen", "putStored", 5, 3); // row 1 has three choices: 0..2
    assertArrayEquals(DEFAULTS, (byte[]) GameHarness.call("MenuScreen", "loadSelections"));
    assertEquals(2, stored(0));

    GameHarness.call("MenuScreen", "putStored", 0, 1);
    // Record 3 is written from memory with key 0 at 1, then replaced by a 2-byte record.
    GameHarness.call("SaveStore", "syncRecord", true, 3);
    RecordStore rs = RecordStore.openRecordStore("TDOL10006", false);
    rs.setRecord(3, new byte[] {1, 1}, 0, 2);
    rs.closeRecordStore();
    GameHarness.call("SaveStore", "syncRecord", false, 3);
    // Reading a record of the wrong size rewrites it from memory: key 0 keeps 1 and the other rows
    // keep their defaults.
    assertArrayEquals(new byte[] {1, 0, 1, 0, 2, 0, 0}, LoginTest.record(3));
    assertEquals(1, stored(0));
    GameHarness.noErrors();
  }

  /**
   * In the world (the snapshot's flag 43) the settings open from shortcut command 1; OK sends them
   * to the game server (445: count, then key << 8 | value) and goes back to the world; record 3
   * keeps them for the next start. The chat settings (ChatScreen mode 4) change the row they show
   * and go out as 635, kept in record 4.
   */
  @Test(timeout = 120000)
  public void inGameSettingsAreSentAndKept() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(3, 3);
    try {
      // The snapshot's first field is a bit mask, and only bit 43 is set.
      server.send(1100, new GameHarness.Body().l(1L << 43).i(0).i(0).b(0).i(0));
      WorldSetup.await(() -> GameHarness.call("Game", "hasFlag", 43));
      GameHarness.call("InventoryMenu", "runCommand", 1);
      assertEquals(5, GameHarness.call("Game", "getState"));
      assertEquals(3, GameHarness.get("MenuScreen", "screenMode"));
      // These are the values before the edit, taken in row order.
      byte[] rows = (byte[]) GameHarness.call("MenuScreen", "loadSelections");
      fire(); // row 0 (key 0) moves on by one
      GameHarness.key(-6); // OK
      GameHarness.frame();
      assertEquals(3, GameHarness.call("Game", "getState"));
      GameHarness.Packet p = WorldSetup.next(server);
      assertEquals(445, p.code);
      int[] keys = {0, 5, 3, 4, 1, 2, 6};
      assertEquals(keys.length, p.u8());
      for (int i = 0; i < keys.length; i++) {
        // Only row 0 was changed. Key 5 with value 1, for example, goes out as 5 << 8 | 1 = 1281.
        int value = i == 0 ? (rows[0] + 1) % 3 : rows[i];
        assertEquals(keys[i] << 8 | value, p.s16());
      }
      // the next start reads record 3 back over what is in memory
      GameHarness.call("MenuScreen", "putStored", 0, (rows[0] + 2) % 3);
      GameHarness.call("SaveStore", "syncRecord", false, 3);
      assertEquals((rows[0] + 1) % 3, stored(0));

      GameHarness.call("ChatScreen", "open");
      GameHarness.set("ChatScreen", "mode", (byte) 4);
      GameHarness.set("ChatScreen", "settingsCursor", (byte) 5);
      byte[] slots = (byte[]) GameHarness.get("MenuScreen", "chatSettings");
      int before = slots[5];
      fire();
      // slots was fetched before FIRE, so this holds only if it is the array MenuScreen keeps. The
      // value flips between 0 and 1.
      assertEquals(1 - before, slots[5]);
      GameHarness.key(-6); // save
      p = WorldSetup.next(server);
      assertEquals(635, p.code);
      assertEquals(slots.length, p.u8());
      for (byte b : slots) {
        assertEquals(b, p.u8());
      }
      assertArrayEquals(slots, LoginTest.record(4));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /** Right (or key 6) jumps five rows down, to the last row where fewer follow; left jumps back. */
  @Test(timeout = 120000)
  public void sideKeysJumpWithinTheRows() throws Throwable {
    LoginTest.title();
    AccountTest.chooseItem(73);
    key(Canvas.DOWN);
    key(Canvas.DOWN);
    key(Canvas.RIGHT);
    // From row 2, five rows down would pass the last row (6), so the cursor stops there.
    assertEquals(6, GameHarness.get("MenuScreen", "cursor"));
    key(Canvas.LEFT);
    // Left goes back five from row 6, landing on row 1.
    assertEquals(1, GameHarness.get("MenuScreen", "cursor"));
    GameHarness.key(-7);
    GameHarness.noErrors();
  }

  /** Help (item 71): five pages, left and right move between them; about (72); back returns. */
  @Test(timeout = 120000)
  public void helpPagesAndAbout() throws Throwable {
    LoginTest.title();
    AccountTest.chooseItem(71);
    assertEquals(1, GameHarness.get("MenuScreen", "screenMode"));
    assertEquals(GameHarness.call("Game", "text", 0, 335), GameHarness.get("Game", "infoText"));
    for (int i = 0; i < 5; i++) {
      // Four presses reach the fifth page (339), and the fifth press does not wrap.
      key(Canvas.RIGHT);
    }
    assertEquals(GameHarness.call("Game", "text", 0, 339), GameHarness.get("Game", "infoText"));
    key(Canvas.LEFT);
    assertEquals(GameHarness.call("Game", "text", 0, 338), GameHarness.get("Game", "infoText"));
    GameHarness.key(-7);
    assertEquals(0, GameHarness.get("MenuScreen", "screenMode"));

    AccountTest.chooseItem(72);
    assertEquals(2, GameHarness.get("MenuScreen", "screenMode"));
    assertEquals(GameHarness.call("Game", "text", 0, 233), GameHarness.get("Game", "infoText"));
    // the about text (placeholder boxes) under the heading and the version line
    GameHarness.frame();
    // Counts pixels of that colour inside the 640 x 360 area starting at y 130.
    assertTrue("about text drawn", GameHarness.pixels(16179625, 0, 130, 640, 360) > 0);
    GameHarness.key(-7);
    assertEquals(0, GameHarness.get("MenuScreen", "screenMode"));
    GameHarness.noErrors();
  }

  private static int stored(int key) throws Throwable {
    return (Integer) GameHarness.call("MenuScreen", "getStored", key);
  }

  private static void fire() throws Throwable {
    key(Canvas.FIRE);
  }

  /**
   * Game actions are turned into the key codes the harness sends.
   */
  private static void key(int gameAction) throws Throwable {
    GameHarness.key(GameHarness.action(gameAction));
  }
}
