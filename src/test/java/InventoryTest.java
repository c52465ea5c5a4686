import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 21 (the bag: use, equipment, discard, compose, arrange, expand) and 22 (the stats pane). */
public class InventoryTest {
  /**
   * Item records as ItemSetup.item reads them: {type, slot, count, kind, flags, level, price}.
   * WEAPON is kind 1, the only kind given the worn tail, and HIGH needs level 50 against the
   * hero's 10.
   */
  private static final int[] POTION = {3001, 0, 5, 0, 0, 1, 10};
  private static final int[] WEAPON = {3002, 1, 1, 1, 0x100, 1, 120};
  private static final int[] MATERIAL = {3004, 2, 6, 2, 6, 1, 2};
  private static final int[] HIGH = {3003, 3, 1, 1, 0x100, 50, 90};

  /**
   * The bag through its shortcut (command 6), with a potion, a weapon, material and an armour for
   * level 50; the shortcut editor (command 12) was open before, which lays the bag out its own way.
   */
  private static int openBag() throws Throwable {
    ItemSetup.grid(0, 30, POTION, WEAPON, MATERIAL, HIGH);
    // The editor's save sends 444, which must be read here or the next check of a packet code
    // would meet it.
    GameHarness.call("InventoryMenu", "runCommand", 12);
    GameHarness.tap(525, 95); // its save button
    ItemSetup.next(444);
    assertEquals(3, ItemSetup.state());
    GameHarness.call("InventoryMenu", "runCommand", 6);
    assertEquals(47, ItemSetup.state());
    // The FIRE key code, reused by every later step.
    return ItemSetup.fire();
  }

  /**
   * Job 21: a potion is used (one less, its cooldown running), the weapon worn and taken off, the
   * armour above the hero's level refused unsent, material discarded and composed, the bag
   * arranged and a slot bought.
   */
  @Test(timeout = 120000)
  public void bag() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(500);
    try {
      int fire = openBag();
      GameHarness.key(fire);
      // The menu codes in their order, so KEY_NUM1 is 67, the first.
      assertArrayEquals(new int[] {67, 225, 227, 63, 44}, ItemSetup.options());
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.Packet use = ItemSetup.next(432);
      assertEquals(3001, use.s32());
      assertEquals(0, use.u8());
      // The grid is sent again with 4 potions. 1122 then sets the cooldown, seen as lastTime above
      // 0.
      ItemSetup.grid(0, 30, new int[] {3001, 0, 4, 0, 0, 1, 10}, WEAPON, MATERIAL, HIGH);
      Object potion = ItemSetup.at(0, 0);
      ItemSetup.reply(1122, new GameHarness.Body().i(3001).i(10000), () -> (Long) GameHarness.getOn(potion, "lastTime") > 0);

      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 62: wear
      GameHarness.Packet wear = ItemSetup.next(425);
      assertEquals(3002, wear.s32());
      assertEquals(1, wear.u8());
      // After this reply and the weapon set into grid 1 at slot 0, bag slot 1 must be empty.
      server.send(1502, new GameHarness.Body().b(0).b(1).s(0));
      ItemSetup.set(1, 3002, 0, 1, 1, 0x100, 1, 120);
      assertNull(ItemSetup.at(0, 1));
      assertEquals(false, GameHarness.call("Game", "isLoading"));
      // Tap (44, 148) is the equipment cell; the first tap selects it and the second opens its
      // menu.
      GameHarness.tap(44, 148); // the equipment's cell of stored slot 0, twice: its menu
      GameHarness.tap(44, 148);
      assertArrayEquals(new int[] {65, 225, 44}, ItemSetup.options());
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.Packet off = ItemSetup.next(428);
      // The menu is closed as soon as 428 goes out, before any reply.
      assertEquals(0, ItemSetup.popup()); // its menu closes, as the item leaves the cell
      assertEquals(3002, off.s32());
      assertEquals(0, off.u8());
      server.send(1502, new GameHarness.Body().b(1).b(0).s(0));
      ItemSetup.set(0, 3002, 1, 1, 1, 0x100, 1, 120);
      assertNull(ItemSetup.at(1, 0));

      // Column 3, row 0 is slot 3, the armour: x 262 + 3 * 43 + 5 = 396.
      ItemSetup.bagMenu(262, 3, 0);
      GameHarness.key(Canvas.KEY_NUM1); // 62 on the armour for level 50
      // Refused on the client. The next packet checked is 413, so a wear packet sent here would
      // fail that check.
      assertEquals(GameHarness.call("Game", "text", 969), GameHarness.get("ItemGrid", "messageText"));
      assertEquals(4, ItemSetup.popup());
      GameHarness.key(fire);

      ItemSetup.bagMenu(262, 2, 0);
      // Material adds 474 (compose) before the last option.
      assertArrayEquals(new int[] {67, 225, 227, 63, 474, 44}, ItemSetup.options());
      GameHarness.key(Canvas.KEY_NUM4); // 63: discard 2 of 6
      // RIGHT raises the amount from 1 to 2, sent with the type and slot 2.
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(fire);
      GameHarness.Packet discard = ItemSetup.next(413);
      assertEquals(3004, discard.s32());
      assertEquals(2, discard.u8());
      assertEquals(2, discard.u8());
      ItemSetup.set(0, 3004, 2, 4, 2, 6, 1, 2);
      ItemSetup.tapBag(262, 2, 0); // the selected cell: its menu
      GameHarness.key(GameHarness.action(Canvas.UP)); // 474, before the last: compose
      GameHarness.key(GameHarness.action(Canvas.UP));
      GameHarness.key(fire);
      assertEquals(3004, ItemSetup.next(439).s32());
      server.send(1502, new GameHarness.Body().b(0).b(2).s(0));
      // Composing yields 3005 in slot 4 and empties slot 2.
      ItemSetup.set(0, 3005, 4, 1, 1, 0x10000000, 1, 60);
      assertNull(ItemSetup.at(0, 2));

      ItemSetup.bagMenu(262, 0, 0);
      GameHarness.key(Canvas.KEY_NUM3); // 227: arrange
      ItemSetup.next(433);
      // The arranged grid packs the weapon into slot 1 and the armour into slot 2, leaving slot 4
      // empty.
      ItemSetup.grid(0, 30, POTION, new int[] {3002, 1, 1, 1, 0x100, 1, 120}, new int[] {3003, 2, 1, 1, 0x100, 50, 90});
      assertNull(ItemSetup.at(0, 4));

      // Column 5, row 3 is the last of the 6 x 4 cells and holds nothing, so it opens popup 3 to
      // buy a slot; the reply raises slotCount from 30 to 31.
      ItemSetup.bagMenu(262, 5, 3); // an empty cell: a slot bought
      assertEquals(3, ItemSetup.popup());
      GameHarness.key(fire);
      GameHarness.Packet expand = ItemSetup.next(422);
      assertEquals(0, expand.s32());
      assertEquals(1, expand.s32());
      Object bag = GameHarness.get("Game", "bag");
      ItemSetup.reply(1509, new GameHarness.Body().b(0).s(31), () -> GameHarness.getOn(bag, "slotCount").equals(31));
      ItemSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Job 21: a worn item at 5 of 100 durability raises the alert popup (text 393, 5 s), which is
   * dropped once its time has passed.
   */
  @Test(timeout = 120000)
  public void wornOutAlertPopupExpires() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(0);
    try {
      java.util.Vector<?> boxes = (java.util.Vector<?>) GameHarness.get("PopupBox", "boxes");
      // Counted first, so popups left by earlier tests do not change the expected totals.
      int before = boxes.size();
      // ITEM_SET into the equipment: WEAPON as ItemSetup.item writes it, durability 5 of 100
      server.send(1501, new GameHarness.Body().b(1).i(3002).b(0).s(1).s(1).str("Item 3002").b(1).i(0x100).s(0)
          .i(120).i(60).s(1).b(4).b(0).b(0).b(0).b(0).b(0).s(5).s(100).b(0).b(0).s(0).b(0).i(0).b(0)
          .b(1).b(0).i(10));
      WorldSetup.await(() -> boxes.size() == before + 1);
      GameHarness.frame();
      assertEquals(before + 1, boxes.size());
      // Just past the popup's 5 s. The two frames let the expired box be dropped.
      Thread.sleep(5100);
      GameHarness.frames(2);
      assertEquals(before, boxes.size());
      ItemSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Job 22: the stats pane (command 3) shows the hero's sheet; the weapon worn, the new sheet
   * (HERO_STATS) shows its bonus, the equipment its weapon.
   */
  @Test(timeout = 120000)
  public void statsPane() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(0);
    try {
      int fire = openBag();
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 62: wear the weapon
      ItemSetup.next(425);
      server.send(1502, new GameHarness.Body().b(0).b(1).s(0));
      ItemSetup.set(1, 3002, 0, 1, 1, 0x100, 1, 120);
      // the sheet again: HP 150 of 200, attribute 0 at 22
      GameHarness.Body stats = new GameHarness.Body().b(0).str("hero").str("").i(0);
      for (int i = 0; i < 10; i++) {
        stats.i(0);
      }
      stats.i(150).i(100).i(0).i(0).b(16);
      for (int i = 0; i < 16; i++) {
        // Attribute 0 is 22 and attribute 14 is 200; the pane shows 150/200 from these.
        stats.i(i == 0 ? 22 : i == 14 ? 200 : 0);
      }
      Object hero = WorldSetup.hero();
      ItemSetup.reply(1510, stats, () -> ((int[]) GameHarness.getOn(hero, "attributes"))[0] == 22);
      // Key -7 closes the bag before the stats command runs.
      GameHarness.key(-7);
      GameHarness.call("InventoryMenu", "runCommand", 3);
      String[] rows = (String[]) GameHarness.get("ItemGrid", "labels");
      assertEquals("hero", rows[2]);
      // "10" is the hero's level from WorldSetup.enter.
      assertEquals("10", rows[3]);
      GameHarness.tap(65, 135); // second tab: attributes
      rows = (String[]) GameHarness.get("ItemGrid", "labels");
      assertEquals("150/200", rows[0]);
      assertEquals("22", rows[9]);
      assertTrue(ItemSetup.at(1, 0) != null);
      ItemSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }
}
