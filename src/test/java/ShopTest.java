import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 23 (the shop, opened from a trader's menu), 24 (the forge) and 25 (the warehouse). */
public class ShopTest {
  /** The page the client asks for (409: its mode, then the tab's page id). */
  private static int pageAsked() throws Throwable {
    // A mode other than 0 fails here, before the page id is read.
    GameHarness.Packet p = ItemSetup.next(409);
    assertEquals(0, p.s32());
    return p.s32();
  }

  /**
   * Job 23: the trader's menu shows the shop; the next page is asked for (409), its weapon too dear
   * is refused unsent; 3 potions bought on the first page (411, a row over the hidden bag: fault
   * 9) come into the bag for their gold;
   * on the buy-back page one is sold (412) and bought back (411).
   */
  @Test(timeout = 120000)
  public void shop() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(100);
    try {
      ItemSetup.trader();
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals(47, ItemSetup.state());
      assertEquals(2, GameHarness.get("Game", "screenMode"));
      int fire = ItemSetup.fire();
      int right = GameHarness.action(Canvas.RIGHT);

      GameHarness.key(Canvas.KEY_POUND); // the next tab
      // '#' moves one tab on and '*' one back. Tab order: 1, then 2, with 3 before 1.
      assertEquals(2, pageAsked());
      ItemSetup.page(0, new int[] {3002, 0, 1, 1, 0x100, 1, 120});
      GameHarness.key(GameHarness.action(Canvas.DOWN)); // into the list
      GameHarness.key(fire);
      assertArrayEquals(new int[] {200, 203, 204, 225, 44}, ItemSetup.options());
      GameHarness.key(Canvas.KEY_NUM1);
      // The item costs 120 and the hero has 100, so it is refused with a toast.
      GameHarness.key(fire); // yes: 120 gold of 100
      assertEquals("poor", GameHarness.get("Game", "toastText"));

      GameHarness.key(Canvas.KEY_STAR);
      assertEquals(1, pageAsked());
      ItemSetup.page(0, new int[] {3001, 4, 20, 0, 0, 1, 10});
      // The first tap selects the row and the second opens its menu.
      GameHarness.tap(300, 120); // the potions (fifth in the list, over the hidden bag), twice
      GameHarness.tap(300, 120);
      GameHarness.key(Canvas.KEY_NUM1); // 200: how many
      // The count starts at 1 and each right adds one, so two rights give 3.
      GameHarness.key(right);
      GameHarness.key(right);
      GameHarness.key(fire);
      GameHarness.Packet buy = ItemSetup.next(411);
      assertEquals(3001, buy.s32());
      assertEquals(3, buy.u8());
      assertEquals(0, buy.u8());
      ItemSetup.set(0, 3001, 0, 3, 0, 0, 1, 10);
      // 100 gold less 3 potions at 10 each leaves 70.
      ItemSetup.reply(1505, new GameHarness.Body().b(0).i(70).bool(false), () -> GameHarness.get("MapUnit", "lastTotal").equals(70));

      GameHarness.key(Canvas.KEY_STAR); // back past the first tab: the buy-back page
      // '*' from the first tab wraps to page 3, the buy-back page.
      assertEquals(3, pageAsked());
      ItemSetup.page(12);
      ItemSetup.bagMenu(262, 0, 0);
      assertArrayEquals(new int[] {265, 225, 44}, ItemSetup.options());
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.key(fire); // one of 3
      GameHarness.Packet sell = ItemSetup.next(412);
      assertEquals(3001, sell.s32());
      assertEquals(1, sell.u8());
      assertEquals(0, sell.u8());
      // After selling one of the 3, two are left in bag cell 0.
      ItemSetup.set(0, 3001, 0, 2, 0, 0, 1, 10);
      ItemSetup.page(12, new int[] {3001, 0, 1, 0, 0, 1, 5});
      GameHarness.tap(137, 57); // the bought item, twice: its menu
      GameHarness.tap(137, 57);
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.key(fire);
      GameHarness.Packet back = ItemSetup.next(411);
      assertEquals(3001, back.s32());
      assertEquals(1, back.u8());
      // The last byte is 2 here but 0 for the buy on the first page.
      assertEquals(2, back.u8());
      ItemSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * The rental offer (RENT_OFFER) on the shop's rented type: its dialog starts in mode 2 with that
   * mode's count, counts by its arrows and sends them (410).
   */
  @Test(timeout = 120000)
  public void rental() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(100);
    try {
      ItemSetup.trader();
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.key(Canvas.KEY_POUND);
      pageAsked();
      ItemSetup.page(0, new int[] {3003, 0, 1, 1, 0x100, 5, 90});
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(ItemSetup.fire());
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.key(ItemSetup.fire());
      assertEquals(3003, ItemSetup.next(411).s32());
      ItemSetup.reply(1730, new GameHarness.Body().i(3003).str("Rent Item 3003").i(5).str(" gold").i(24).i(14).i(8),
          () -> ItemSetup.popup() == 6);
      // Each tap on the dialog's arrow adds one to the count sent below.
      GameHarness.tap(430, 175); // count + 1, twice
      GameHarness.tap(430, 175);
      GameHarness.key(ItemSetup.fire());
      GameHarness.Packet rent = ItemSetup.next(410);
      assertArrayEquals(new int[] {3003, 2, 2}, new int[] {rent.s32(), rent.s32(), rent.s32()});
      ItemSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Job 24: the forge (FORGE_OPEN, shop 1: an item in slot 0, up to 10 material in slot 1) takes
   * the weapon and 3 of the material from the bag; its button forges (405), the result puts the
   * better weapon back and shows its text; * repairs it (406).
   */
  @Test(timeout = 120000)
  public void forge() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(100);
    try {
      ItemSetup.grid(0, 30, new int[] {3002, 0, 1, 1, 0x100, 1, 120}, new int[] {3004, 1, 5, 2, 6, 1, 2});
      GameHarness.Body open = new GameHarness.Body().b(1).b(0).b(0).str("help");
      for (int i = 0; i < 10; i++) {
        // Slot 0 takes type 0x100 (the weapon's fifth field) and holds at most 1. Slot 1 takes
        // type 6 (the material's) and holds up to 10. The other slots take nothing (-1).
        open.i(i == 0 ? 0x100 : i == 1 ? 6 : -1).i(0).s(i == 0 ? 1 : 10);
      }
      ItemSetup.reply(1530, open, () -> ItemSetup.state() == 47);
      int fire = ItemSetup.fire();
      int right = GameHarness.action(Canvas.RIGHT);
      GameHarness.key(fire);
      assertArrayEquals(new int[] {196, 225, 44}, ItemSetup.options());
      GameHarness.key(Canvas.KEY_NUM1); // the weapon into slot 0
      GameHarness.key(right);
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // the material: how many
      GameHarness.key(right);
      GameHarness.key(right);
      GameHarness.key(fire);
      Object forge = GameHarness.get("Game", "forgeGrid");
      // The material's count starts at 1, and two rights make it 3.
      assertEquals((short) 3, GameHarness.getOn(GameHarness.callOn(forge, "getItem", 1, false), "count"));
      GameHarness.tap(12, 311); // the forge's button
      GameHarness.Packet forged = ItemSetup.next(405);
      assertEquals(1, forged.s32());
      assertEquals(1, forged.u8());
      assertEquals(2, forged.u8());
      // Each entry gives the bag cell, the count moved and the forge slot: 3 of 3004 go from cell
      // 1 into slot 1.
      int[][] entries = {{3002, 0, 1, 0}, {3004, 1, 3, 1}};
      for (int[] e : entries) {
        assertEquals(e[0], forged.s32());
        assertEquals(1, forged.u8());
        assertArrayEquals(new int[] {e[1], e[2], e[3], 0}, new int[] {forged.u8(), forged.u8(), forged.u8(), forged.u8()});
      }
      // The material left in the bag is 5 - 3 = 2.
      ItemSetup.set(0, 3004, 1, 2, 2, 6, 1, 2);
      ItemSetup.reply(1531, new GameHarness.Body().b(0).b(0).b(1).b(0).str("Item 3002 is now +1"),
          () -> "Item 3002 is now +1".equals(GameHarness.get("ItemGrid", "messageText")));
      assertEquals(false, GameHarness.call("Game", "isLoading"));
      assertNotNull(GameHarness.callOn(forge, "getItem", 0, false));
      // After the result, the better weapon stays in slot 0 and the used material is gone from
      // slot 1.
      assertNull(GameHarness.callOn(forge, "getItem", 1, false));
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_STAR);
      GameHarness.Packet repair = ItemSetup.next(406);
      assertEquals(1, repair.s32());
      assertEquals(3002, repair.s32());
      ItemSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Job 25: the warehouse (its grid, money and screen from the server) takes 2 potions (415 in)
   * and gives an item back (415 out); gold goes in through InputForm 11 (900).
   */
  @Test(timeout = 120000)
  public void warehouse() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(100);
    try {
      ItemSetup.grid(0, 30, new int[] {3001, 0, 5, 0, 0, 1, 10});
      ItemSetup.grid(2, 20, new int[] {3004, 0, 1, 2, 6, 1, 2});
      // Money marked 1 goes to the warehouse, unlike the bag's 0 in the shop test.
      server.send(1505, new GameHarness.Body().b(1).i(50).bool(false));
      ItemSetup.reply(1508, new GameHarness.Body().b(6).s(0), () -> ItemSetup.state() == 47);
      assertEquals(50, GameHarness.get("ItemGrid", "storageMoney"));
      int fire = ItemSetup.fire();
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 194: store, how many
      // One right raises the count from 1 to 2.
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(fire);
      GameHarness.Packet in = ItemSetup.next(415);
      // Direction 1 stores: the id, bag cell 0 and the count of 2.
      assertArrayEquals(new int[] {1, 3001, 0, 2}, new int[] {in.u8(), in.s32(), in.u8(), in.s32()});
      ItemSetup.set(0, 3001, 0, 3, 0, 0, 1, 10);
      // Three potions stay in the bag, and the warehouse now holds 2 in its cell 1.
      ItemSetup.set(2, 3001, 1, 2, 0, 0, 1, 10);

      GameHarness.tap(25, 108); // the warehouse's first cell, twice: its menu
      GameHarness.tap(25, 108);
      GameHarness.key(Canvas.KEY_NUM1); // 195: take
      GameHarness.Packet out = ItemSetup.next(415);
      // Direction 0 takes back: 1 of 3004 from warehouse cell 0.
      assertArrayEquals(new int[] {0, 3004, 0, 1}, new int[] {out.u8(), out.s32(), out.u8(), out.s32()});

      GameHarness.tap(100, 330); // the money bar, twice: its menu
      GameHarness.tap(100, 330);
      GameHarness.key(Canvas.KEY_NUM1); // 198: deposit
      GameHarness.submitForm("30");
      GameHarness.Packet money = ItemSetup.next(900);
      assertEquals(1, money.u8());
      assertEquals(30, money.s32());
      // 50 stored plus the 30 deposited gives 80.
      ItemSetup.reply(1505, new GameHarness.Body().b(1).i(80).bool(false), () -> GameHarness.get("ItemGrid", "storageMoney").equals(80));
      ItemSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }
}
