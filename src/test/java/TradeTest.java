import static org.junit.Assert.assertEquals;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 25 and 26: trading with a player (ItemGrid screen mode 5), giving or selling an item to one. */
public class TradeTest {
  /**
   * Job 25: the trade screen the server opens after an accepted invitation. Part of a stack goes
   * into the trade grid, money is offered through InputForm 22 (more than the hero holds resets it),
   * the offer button sends both; once the partner has offered, the button confirms; back cancels.
   */
  @Test(timeout = 120000)
  public void offerConfirmAndCancel() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      GameHarness.setOn(ItemSetup.put(ItemSetup.bag(30), 9301, 0, 5), "slotCount", (short) 10);
      GameHarness.set("MapUnit", "lastTotal", 1000);
      GameHarness.call("ItemGrid", "resetTrade", false);
      GameHarness.set("ItemGrid", "tradeState", 0);
      GameHarness.set("Game", "screenMode", 5);
      GameHarness.set("Game", "leftGrid", GameHarness.get("Game", "bag"));
      GameHarness.set("Game", "focusGrid", null);
      GameHarness.call("ItemGrid", "createButtons", 1);
      GameHarness.call("Game", "pushScreen", 47);
      int fire = ItemSetup.fire();

      GameHarness.key(fire); // the money bar has the focus: offer money
      GameHarness.submitForm("5000");
      assertEquals(0, GameHarness.get("ItemGrid", "offerMoney"));
      GameHarness.key(fire); // the message
      GameHarness.key(fire);
      GameHarness.submitForm("300");
      assertEquals(300, GameHarness.get("ItemGrid", "offerMoney"));

      GameHarness.key(GameHarness.action(Canvas.DOWN)); // to the bag
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 314 offer: how many
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(fire);
      Object offered = GameHarness.callOn(GameHarness.get("Game", "tradeGrid"), "getItem", 0, false);
      assertEquals((short) 2, GameHarness.getOn(offered, "strength"));

      // focus an empty trade cell (the offer button lies in the left soft-key area, which confirms
      // the focused cell first)
      GameHarness.key(GameHarness.action(Canvas.LEFT)); // off the bag: the money bar
      GameHarness.key(GameHarness.action(Canvas.UP)); // the trade grid
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.tap(110, 312);
      GameHarness.Packet offer = server.next(20);
      assertEquals(404, offer.code);
      assertEquals(300, offer.s32());
      assertEquals(1, offer.u8());
      assertEquals(9301, offer.s32());
      assertEquals(0, offer.u8());
      assertEquals(2, offer.s32());
      assertEquals(1, GameHarness.get("ItemGrid", "tradeState"));

      GameHarness.set("ItemGrid", "tradeState", 2); // the partner's offer arrived
      GameHarness.tap(110, 312);
      assertEquals(4, ItemSetup.popup());
      GameHarness.key(fire);
      GameHarness.Packet confirm = server.next(20);
      assertEquals(408, confirm.code);
      assertEquals(77, confirm.s32());
      assertEquals(3, GameHarness.get("ItemGrid", "tradeState"));

      GameHarness.key(-7);
      GameHarness.key(fire);
      GameHarness.Packet cancel = server.next(20);
      assertEquals(407, cancel.code);
      assertEquals(77, cancel.s32());
      ItemSetup.noErrors();
    }
  }

  /**
   * Job 26: from a shop list, "give" (203) and "sell to a player" (204) ask for the friend list,
   * then the player picked from it gets the item and count.
   */
  @Test(timeout = 120000)
  public void giveAndSellToPlayer() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      Object shop = GameHarness.create("ItemGrid", 0, 6, 1);
      GameHarness.callOn(shop, "layout", 6, 1, 132, 52);
      Object item = ItemSetup.put(shop, 8101, 0, 10);
      GameHarness.setOn(item, "price", 20);
      GameHarness.setOn(item, "slotCount", (short) 10);
      GameHarness.set("ItemGrid", "phase", 0);
      GameHarness.set("ItemGrid", "tabNames", new String[] {"a"});
      GameHarness.set("ItemGrid", "itemIds", new int[] {11});
      GameHarness.set("ItemGrid", "itemFlags", new int[] {0});
      GameHarness.set("ItemGrid", "optionCount", 1);
      GameHarness.set("ItemGrid", "selectedIdx", 0);
      GameHarness.set("MapUnit", "lastTotal", 1000);
      GameHarness.set("ItemGrid", "pendingCount", 1000);
      GameHarness.set("Game", "leftGrid", GameHarness.get("Game", "bag"));
      GameHarness.set("Game", "rightGrid", shop);
      GameHarness.set("Game", "focusGrid", shop);
      GameHarness.call("Game", "openStore");
      Object friend = GameHarness.create("MapUnit");
      GameHarness.callOn(friend, "setup", "Bob", 555, (byte) 0, (byte) 0);
      int fire = ItemSetup.fire();
      int up = GameHarness.action(Canvas.UP);

      for (int option : new int[] {2, 3}) { // 203 give, 204 sell
        GameHarness.key(fire);
        GameHarness.key(Canvas.KEY_NUM0 + option);
        GameHarness.key(GameHarness.action(Canvas.RIGHT)); // count 2
        GameHarness.key(fire);
        GameHarness.Packet ask = server.next(20);
          assertEquals(417, ask.code); // TEAM_REQUEST 2: the friend list
        assertEquals(2, ask.u8());
        // the friend-list reply
        Vector<Object> friends = new Vector<>();
        friends.addElement(friend);
        GameHarness.set("MenuScreen5", "optionItems", friends);
        GameHarness.set("MenuScreen5", "visible", true);
        GameHarness.call("MenuScreen5", "setMenuType", (byte) 0);
        GameHarness.key(fire); // pick Bob
        GameHarness.key(up); // from the close entry to the action
        GameHarness.key(fire);
        GameHarness.Packet sent = server.next(20);
        assertEquals(option == 2 ? 622 : 623, sent.code);
        assertEquals(8101, sent.s32());
        assertEquals(2, sent.s32());
        assertEquals(555, sent.s32());
        GameHarness.call("Game", "finishLoading");
      }
      ItemSetup.noErrors();
    }
  }
}
