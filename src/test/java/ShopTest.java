import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/**
 * Jobs 22-24: shop (screen mode 2), forge (3) and warehouse (6). The server opens these screens
 * (no receiver yet), so each test sets up what that reply fills: the screen's statics and grids,
 * its buttons, then shows ItemGrid's screen; the rest goes through keys, taps and forms.
 */
public class ShopTest {
  /** What a shop-open reply fills: two tabs, a priced list on the right, the bag on the left. */
  private static Object openShop(int phase) throws Throwable {
    GameHarness.set("ItemGrid", "shopType", 3);
    GameHarness.set("ItemGrid", "phase", phase);
    GameHarness.set("ItemGrid", "tabNames", new String[] {"a", "b"});
    GameHarness.set("ItemGrid", "itemIds", new int[] {11, 12});
    GameHarness.set("ItemGrid", "itemFlags", new int[] {0, 0});
    GameHarness.set("ItemGrid", "optionCount", 2);
    GameHarness.set("ItemGrid", "selectedIdx", 0);
    Object shop = GameHarness.create("ItemGrid", 0, 6, 1);
    GameHarness.callOn(shop, "layout", 6, 1, 132, 52);
    Object item = ItemSetup.put(shop, 8001, 0, 10);
    GameHarness.setOn(item, "price", 30);
    GameHarness.setOn(item, "slotCount", (short) 10);
    GameHarness.set("Game", "leftGrid", GameHarness.get("Game", "bag"));
    GameHarness.set("Game", "rightGrid", shop);
    GameHarness.set("Game", "focusGrid", null);
    GameHarness.call("ItemGrid", "createButtons", 3);
    GameHarness.call("Game", "openStore");
    return shop;
  }

  /** Types into the open InputForm's fields and presses OK (also after an alert replaced the form). */
  private static void submit(String... texts) throws Throwable {
    TextField[] fields = (TextField[]) GameHarness.get("InputForm", "inputFields");
    for (int i = 0; i < texts.length; i++) {
      fields[i].setString(texts[i]);
    }
    GameHarness.command("okCommand");
  }

  private static void tapBagCell(int column) throws Throwable {
    GameHarness.tap(262 + column * 43 + 5, 108);
  }

  /** Job 22: buy a counted stack from the list, change tab, sell from the bag, leave the shop. */
  @Test(timeout = 120000)
  public void buySellAndLeave() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      Object sold = ItemSetup.put(ItemSetup.bag(30), 9001, 0, 1);
      GameHarness.setOn(sold, "capacity", 7);
      openShop(0);
      GameHarness.set("ItemGrid", "pendingCount", 100); // the phase's currency: 3 at 30 each
      GameHarness.set("MapUnit", "lastTotal", 1000);
      GameHarness.key(GameHarness.action(Canvas.DOWN)); // into the list
      GameHarness.key(ItemSetup.fire());
      assertArrayEquals(new int[] {200, 203, 204, 225, 44}, (int[]) GameHarness.get("ItemGrid", "menuOptions"));
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals(3, ItemSetup.popup());
      int right = GameHarness.action(Canvas.RIGHT);
      for (int i = 0; i < 4; i++) {
        GameHarness.key(right);
      }
      assertEquals(3, GameHarness.get("ItemGrid", "promptValue")); // held at what the currency affords
      GameHarness.key(ItemSetup.fire());
      GameHarness.Packet buy = server.next(20);
      assertEquals(411, buy.code);
      assertEquals(8001, buy.s32());
      assertEquals(3, buy.u8());
      assertEquals(0, buy.u8());
      GameHarness.call("ItemGrid", "refreshFocus");

      GameHarness.key(Canvas.KEY_STAR); // previous tab wraps to the last
      GameHarness.Packet page = server.next(20);
      assertEquals(409, page.code);
      assertEquals(0, page.s32());
      assertEquals(12, page.s32());

      // a shop that buys (its reply set hasDiscount) in phase 1
      GameHarness.set("ItemGrid", "phase", 1);
      GameHarness.set("ItemGrid", "hasDiscount", true);
      tapBagCell(0);
      tapBagCell(0);
      assertArrayEquals(new int[] {265, 225, 44}, (int[]) GameHarness.get("ItemGrid", "menuOptions"));
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals(4, ItemSetup.popup());
      GameHarness.key(ItemSetup.fire());
      GameHarness.Packet sell = server.next(20);
      assertEquals(412, sell.code);
      assertEquals(9001, sell.s32());
      assertEquals(1, sell.u8());
      assertEquals(0, sell.u8());
      GameHarness.call("ItemGrid", "refreshFocus");

      GameHarness.key(-7);
      GameHarness.Packet leave = server.next(20);
      assertEquals(402, leave.code);
      assertEquals(3, leave.s32());
      assertEquals(3, GameHarness.call("Game", "getState"));
      ItemSetup.noErrors();
    }
  }

  /**
   * Shop refusals send nothing: too little gold for a single item, too little currency for a
   * stack, an item the shop does not buy. In buy-back (phase 12) an item marked bought back sells
   * at the shop's price.
   */
  @Test(timeout = 120000)
  public void shopRefusalsAndBuyBack() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      Object bag = ItemSetup.bag(30);
      ItemSetup.put(bag, 9002, 0, 1); // capacity 0: not bought
      Object back = ItemSetup.put(bag, 8001, 1, 1);
      GameHarness.setOn(back, "flags", 1073741824);
      Object shop = openShop(0);
      GameHarness.setOn(ItemSetup.put(shop, 8002, 1, 1), "price", 50);
      GameHarness.set("ItemGrid", "pendingCount", 10);
      GameHarness.set("MapUnit", "lastTotal", 10);
      GameHarness.set("ItemGrid", "errorText", "poor");
      int fire = ItemSetup.fire();
      int down = GameHarness.action(Canvas.DOWN);
      GameHarness.key(down);
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // stack: currency 10 < 30
      assertEquals(0, ItemSetup.popup());
      GameHarness.key(down); // single item: a confirm, then gold 10 < 50
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals(4, ItemSetup.popup());
      GameHarness.key(fire);
      assertEquals("poor", GameHarness.get("Game", "toastText"));

      GameHarness.set("ItemGrid", "phase", 12);
      GameHarness.set("ItemGrid", "hasDiscount", true);
      tapBagCell(0);
      tapBagCell(0);
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals(GameHarness.call("Game", "text", 1507), GameHarness.get("Game", "toastText"));
      tapBagCell(1);
      tapBagCell(1);
      GameHarness.key(Canvas.KEY_NUM1);
      assertEquals(30, GameHarness.getOn(back, "capacity"));
      GameHarness.key(fire);
      GameHarness.Packet sell = server.next(20);
      assertEquals(412, sell.code); // the first packet: nothing before it
      assertEquals(8001, sell.s32());
      ItemSetup.noErrors();
    }
  }

  /**
   * Job 23: an item placed from the bag goes into the forge slot its attribute fits (one at a
   * time), and a repair shop repairs that slot's item by key with the cost of the missing
   * durability.
   */
  @Test(timeout = 120000)
  public void forgePlaceAndRepair() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      Object item = ItemSetup.put(ItemSetup.bag(30), 9101, 0, 3);
      GameHarness.setOn(item, "flags", 4);
      GameHarness.setOn(item, "price", 100);
      GameHarness.setOn(item, "durability", 5);
      GameHarness.setOn(item, "maxDurability", 10);
      // the forge-open reply: slot 0 takes attribute 4, one at a time; the other slots are closed
      int[] keys = (int[]) GameHarness.get("ItemGrid", "slotKeys");
      java.util.Arrays.fill(keys, -1);
      keys[0] = 4;
      ((short[]) GameHarness.get("ItemGrid", "slotCosts"))[0] = 1;
      GameHarness.set("ItemGrid", "shopType", 1);
      GameHarness.set("Game", "screenMode", 3);
      GameHarness.set("Game", "leftGrid", GameHarness.get("Game", "bag"));
      GameHarness.set("Game", "rightGrid", GameHarness.get("Game", "forgeGrid"));
      GameHarness.set("Game", "focusGrid", GameHarness.get("Game", "bag"));
      GameHarness.call("ItemGrid", "createButtons", 3);
      GameHarness.call("Game", "pushScreen", 47);
      GameHarness.call("ItemGrid", "refreshFocus");

      GameHarness.key(Canvas.KEY_STAR); // repair with an empty forge: a notice, nothing sent
      GameHarness.key(ItemSetup.fire());
      assertArrayEquals(new int[] {196, 225, 44}, (int[]) GameHarness.get("ItemGrid", "menuOptions"));
      GameHarness.key(Canvas.KEY_NUM1); // place
      Object placed = GameHarness.callOn(GameHarness.get("Game", "forgeGrid"), "getItem", 0, false);
      assertEquals((short) 1, GameHarness.getOn(placed, "strength"));
      assertEquals(1, GameHarness.getOn(item, "reserve"));
      GameHarness.key(Canvas.KEY_STAR);
      GameHarness.Packet repair = server.next(20);
      assertEquals(406, repair.code);
      assertEquals(1, repair.s32());
      assertEquals(9101, repair.s32());
      assertEquals(5, repair.s32());
      assertEquals(50, repair.s16());
      ItemSetup.noErrors();
    }
  }

  /**
   * Job 24: store part of a stack, take an item back, and move money through InputForm 11, whose
   * check refuses an empty field.
   */
  @Test(timeout = 120000)
  public void warehouseItemsAndMoney() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      ItemSetup.put(ItemSetup.bag(30), 9201, 0, 5);
      Object store = GameHarness.call("ItemGrid", "obtainGrid", (byte) 2, true, 30);
      GameHarness.callOn(store, "layout", 4, 5, 20, 103);
      ItemSetup.put(store, 9202, 0, 1);
      GameHarness.set("Game", "screenMode", 6);
      GameHarness.set("Game", "leftGrid", GameHarness.get("Game", "bag"));
      GameHarness.set("Game", "rightGrid", store);
      GameHarness.set("Game", "focusGrid", null);
      GameHarness.call("Game", "pushScreen", 47);
      int fire = ItemSetup.fire();

      GameHarness.key(GameHarness.action(Canvas.UP)); // to the warehouse
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 195 take
      GameHarness.Packet out = server.next(20);
      assertEquals(415, out.code);
      assertEquals(0, out.u8());
      assertEquals(9202, out.s32());
      assertEquals(0, out.u8());
      assertEquals(1, out.s32());
      GameHarness.call("ItemGrid", "refreshFocus");

      GameHarness.tap(200, 330); // the money bar
      GameHarness.key(fire);
      GameHarness.key(fire); // 198: deposit form
      assertNotNull(GameHarness.form());
      submit("");
      assertEquals(false, GameHarness.get("InputForm", "submitted"));
      submit("500");
      GameHarness.Packet money = server.next(20);
      assertEquals(900, money.code);
      assertEquals(1, money.u8());
      assertEquals(500, money.s32());

      GameHarness.key(GameHarness.action(Canvas.DOWN)); // to the bag
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 194 store: amount
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(fire);
      GameHarness.Packet in = server.next(20);
      assertEquals(415, in.code);
      assertEquals(1, in.u8());
      assertEquals(9201, in.s32());
      assertEquals(0, in.u8());
      assertEquals(2, in.s32());
      ItemSetup.noErrors();
    }
  }
}
