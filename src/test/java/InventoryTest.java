import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 20 and 21: the bag (ItemGrid screen mode 0) and its item menu, the equipment grid. */
public class InventoryTest {
  private static final int CELL = 43;

  /** Taps the bag cell at (column, row) of its 6 x 4 grid at (262, 103). */
  private static void tapCell(int column, int row) throws Throwable {
    GameHarness.tap(262 + column * CELL + 5, 103 + row * CELL + 5);
  }

  private static int[] options() throws Exception {
    return (int[]) GameHarness.get("ItemGrid", "menuOptions");
  }

  /** Job 20: equipment is used from the bag's menu; part of a stack is discarded through the amount prompt. */
  @Test(timeout = 120000)
  public void bagMenuSendsUseAndDiscard() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      Object bag = ItemSetup.bag(30);
      GameHarness.setOn(ItemSetup.put(bag, 5001, 0, 1), "kind", (byte) 1);
      ItemSetup.put(bag, 6002, 1, 5);
      GameHarness.call("Game", "openBag", 0, true);
      assertEquals(47, GameHarness.call("Game", "getState"));
      GameHarness.key(ItemSetup.fire());
      assertEquals(1, ItemSetup.popup());
      assertArrayEquals(new int[] {62, 225, 291, 227, 63, 44}, options());
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.Packet use = server.next(20);
      assertEquals(425, use.code);
      assertEquals(5001, use.s32());
      assertEquals(0, use.u8());
      GameHarness.call("ItemGrid", "refreshFocus"); // what the server's item update calls

      // a tap selects the second cell, a second tap on it opens its menu
      tapCell(1, 0);
      assertEquals(0, ItemSetup.popup());
      tapCell(1, 0);
      assertEquals(1, ItemSetup.popup());
      GameHarness.key(Canvas.KEY_NUM4); // 63 discard
      assertEquals(3, ItemSetup.popup());
      int right = GameHarness.action(Canvas.RIGHT);
      GameHarness.key(right);
      GameHarness.key(right);
      GameHarness.key(ItemSetup.fire());
      GameHarness.Packet discard = server.next(20);
      assertEquals(413, discard.code);
      assertEquals(6002, discard.s32());
      assertEquals(3, discard.u8());
      assertEquals(1, discard.u8());
      ItemSetup.noErrors();
    }
  }

  /**
   * Rules of the item menu: a level the hero lacks refuses use; the amount prompt wraps below 1 to
   * the stack and back closes it unsent; a single item is discarded after a confirm; attribute 2
   * adds compose before the closing entry; arrange; the equipment grid equips; an empty cell of a
   * bag below its maximum offers expansion.
   */
  @Test(timeout = 120000)
  public void itemMenuRules() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      Object bag = ItemSetup.bag(30);
      Object high = ItemSetup.put(bag, 5001, 0, 1);
      GameHarness.setOn(high, "kind", (byte) 1);
      GameHarness.setOn(high, "requiredLevel", 50);
      ItemSetup.put(bag, 6002, 1, 5);
      GameHarness.setOn(ItemSetup.put(bag, 6003, 2, 1), "flags", 2);
      Object worn = ItemSetup.item(7001, 7, 1);
      GameHarness.callOn(GameHarness.call("ItemGrid", "obtainGrid", (byte) 1, false, 0), "putItem", worn, 7);
      GameHarness.call("Game", "openBag", 0, true);
      int fire = ItemSetup.fire();
      int right = GameHarness.action(Canvas.RIGHT);

      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 62 use: level 50 > 10, refused (its message is closed at once)
      assertEquals(GameHarness.call("Game", "text", 969), GameHarness.get("ItemGrid", "messageText"));

      GameHarness.key(right);
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM4); // 63 discard, stack of 5
      GameHarness.key(GameHarness.action(Canvas.LEFT));
      assertEquals(5, GameHarness.get("ItemGrid", "promptValue"));
      GameHarness.key(-7);
      assertEquals(0, ItemSetup.popup());

      GameHarness.key(right);
      GameHarness.key(fire);
      assertArrayEquals(new int[] {67, 225, 227, 63, 474, 44}, options());
      GameHarness.key(Canvas.KEY_NUM4); // 63 discard, single item: confirm
      assertEquals(4, ItemSetup.popup());
      GameHarness.key(fire);
      GameHarness.Packet discard = server.next(20);
      assertEquals(413, discard.code); // the refused use above sent nothing
      assertEquals(6003, discard.s32());
      assertEquals(1, discard.u8());
      assertEquals(2, discard.u8());
      GameHarness.call("ItemGrid", "refreshFocus");
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM5); // 474 compose
      GameHarness.Packet compose = server.next(20);
      assertEquals(439, compose.code);
      assertEquals(6003, compose.s32());
      assertEquals(2, compose.u8());
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM3); // 227 arrange
      assertEquals(433, server.next(20).code);

      // left from the first cell moves to the equipment grid
      GameHarness.key(GameHarness.action(Canvas.LEFT));
      GameHarness.key(GameHarness.action(Canvas.LEFT));
      GameHarness.key(GameHarness.action(Canvas.LEFT));
      assertEquals(GameHarness.get("Game", "equipGrid"), GameHarness.get("Game", "focusGrid"));
      GameHarness.key(fire);
      assertArrayEquals(new int[] {65, 225, 44}, options());
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.Packet equip = server.next(20);
      assertEquals(428, equip.code);
      assertEquals(7001, equip.s32());
      assertEquals(7, equip.u8());
      GameHarness.call("ItemGrid", "refreshFocus");

      // an empty bag cell: buy 2 more slots
      GameHarness.set("Game", "focusGrid", bag);
      tapCell(4, 0);
      tapCell(4, 0);
      assertEquals(3, ItemSetup.popup());
      GameHarness.key(right);
      GameHarness.key(fire);
      GameHarness.Packet expand = server.next(20);
      assertEquals(422, expand.code);
      assertEquals(0, expand.s32());
      assertEquals(2, expand.s32());
      ItemSetup.noErrors();
    }
  }

  /** Job 21: the hero's own stats panel (screen mode 1) shows his values, and its tabs switch the rows. */
  @Test(timeout = 120000)
  public void ownStatsPanel() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      Object hero = GameHarness.get("Game", "hero");
      GameHarness.setOn(hero, "nickname", "Hero");
      GameHarness.setOn(hero, "maxHealth", 150);
      ((int[]) GameHarness.getOn(hero, "attributes"))[14] = 200;
      GameHarness.call("Game", "openPanel", 1, true);
      GameHarness.frames(2);
      assertEquals(47, GameHarness.call("Game", "getState"));
      String[] rows = (String[]) GameHarness.get("ItemGrid", "labels");
      assertEquals(16, rows.length);
      assertEquals("Hero", rows[2]);
      assertEquals("10", rows[3]);
      GameHarness.tap(65, 135); // second tab: attributes
      rows = (String[]) GameHarness.get("ItemGrid", "labels");
      assertEquals(31, rows.length);
      assertEquals("150/200", rows[0]);
      ItemSetup.noErrors();
    }
  }
}
