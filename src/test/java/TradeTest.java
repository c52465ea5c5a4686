import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 26 (trading with a player, ItemGrid screen 5) and 27 (giving or selling to a player). */
public class TradeTest {
  /**
   * Job 26: a player's invitation (QUESTION 23) answered yes (420) opens the trade (TRADE_OPEN); 2
   * potions go into the trade and one comes back, then 1 and 30 gold are offered (404); the partner's offer shown (TRADE_PARTNER), the button
   * confirms (408); the trade's end closes it and the bag comes swapped. A second trade is
   * cancelled by back (407).
   */
  @Test(timeout = 120000)
  public void trade() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(100);
    try {
      // The bag starts with one stack of item 3001. After the trade it holds 3 of them plus item
      // 3004.
      ItemSetup.grid(0, 30, new int[] {3001, 0, 5, 0, 0, 1, 10});
      ItemSetup.reply(1702, new GameHarness.Body().b(23).i(2001).str("Player 1 asks to trade with you"), () -> ItemSetup.popup() == 4);
      int fire = ItemSetup.fire();
      GameHarness.key(fire);
      ItemSetup.next(420);
      // Keys are sent only once the trade screen is on (screenMode 5), or they would reach the
      // previous screen.
      ItemSetup.reply(1551, new GameHarness.Body(), () -> GameHarness.get("Game", "screenMode").equals(5));

      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 314: offer, how many
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(fire);
      Object offered = GameHarness.callOn(GameHarness.get("Game", "tradeGrid"), "getItem", 0, false);
      assertEquals((short) 2, GameHarness.getOn(offered, "count"));
      // These are canvas coordinates on the 640 x 360 screen. Both taps go to the same stack
      // before its options appear.
      GameHarness.tap(176, 73); // the offered stack, twice: take one back (faults 4 and 5)
      GameHarness.tap(176, 73);
      assertArrayEquals(new int[] {193, 225, 44}, ItemSetup.options());
      GameHarness.key(Canvas.KEY_NUM1);
      GameHarness.key(fire);
      // The count of the same offered item drops from 2 to 1.
      assertEquals((short) 1, GameHarness.getOn(offered, "count"));
      GameHarness.tap(200, 250); // the money bar, twice: how much
      GameHarness.tap(200, 250);
      GameHarness.submitForm("30");
      GameHarness.tap(107, 312); // the button: offer
      GameHarness.Packet offer = ItemSetup.next(404);
      // The offer reads: 30 gold, one entry, item 3001 from slot 0, count 1 (the 2 put in less the
      // one taken back).
      assertArrayEquals(new int[] {30, 1, 3001, 0, 1}, new int[] {offer.s32(), offer.u8(), offer.s32(), offer.u8(), offer.s32()});
      GameHarness.Body partner = ItemSetup.item(new GameHarness.Body().i(0).b(1), 3004, 0, 1, 2, 6, 1, 2);
      ItemSetup.reply(1552, partner, () -> GameHarness.get("ItemGrid", "tradeState").equals(2));
      GameHarness.tap(107, 312); // the button: confirm
      GameHarness.key(fire);
      // The confirm (408) carries the hero's id.
      assertEquals(WorldSetup.HERO_ID, ItemSetup.next(408).s32());
      ItemSetup.reply(1553, new GameHarness.Body(), () -> ItemSetup.state() == 3);
      ItemSetup.grid(0, 30, new int[] {3001, 0, 3, 0, 0, 1, 10}, new int[] {3004, 1, 1, 2, 6, 1, 2});

      ItemSetup.reply(1551, new GameHarness.Body(), () -> ItemSetup.state() == 47);
      // Key -7 is the back that starts the cancel, confirmed by fire.
      GameHarness.key(-7);
      GameHarness.key(fire); // yes, cancel
      assertEquals(WorldSetup.HERO_ID, ItemSetup.next(407).s32());
      ItemSetup.reply(1553, new GameHarness.Body(), () -> ItemSetup.state() == 3);
      assertEquals(false, GameHarness.call("Game", "isLoading"));
      ItemSetup.noErrors();
    } finally {
      // This runs in finally, so the server's port is freed even when an assertion fails.
      WorldSetup.leave(server);
    }
  }

  /**
   * Job 27: from the shop's list, "give" (203) and "sell to a player" (204) ask for the friends
   * (LIST 600 kind 2); the friend picked from the list (LIST_PAGE) gets the count (622, 623); the
   * gold comes back changed.
   */
  @Test(timeout = 120000)
  public void giveAndSellToPlayer() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(100);
    try {
      ItemSetup.trader();
      GameHarness.key(Canvas.KEY_NUM1); // the shop
      int fire = ItemSetup.fire();
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      int gold = 100;
      for (int option : new int[] {2, 3}) { // 203 give, 204 sell
        GameHarness.key(fire);
        // option 2 presses key 2 (give) and option 3 presses key 3 (sell).
        GameHarness.key(Canvas.KEY_NUM0 + option);
        GameHarness.key(GameHarness.action(Canvas.RIGHT)); // 2 of them
        GameHarness.key(fire);
        assertEquals(2, ItemSetup.next(600).u8());
        server.send(1715, new GameHarness.Body().b(0).i(0).i(1).b(1).i(2001).str("Player 1").b(0).b(0).b(5).bool(true).str(""));
        WorldSetup.await(() -> GameHarness.get("PlayerMenu", "optionItems") != null);
        GameHarness.key(fire); // Player 1
        GameHarness.key(GameHarness.action(Canvas.UP)); // from the close entry to the action
        GameHarness.key(fire);
        GameHarness.Packet sent = ItemSetup.next(option == 2 ? 622 : 623);
        // The request carries the item 3001, the count 2 and the friend 2001.
        assertArrayEquals(new int[] {3001, 2, 2001}, new int[] {sent.s32(), sent.s32(), sent.s32()});
        // Gold goes 100 to 80 after giving, then back to 100 after selling. now is a final copy
        // for the lambda.
        int now = gold += option == 2 ? -20 : 20;
        ItemSetup.reply(1505, new GameHarness.Body().b(0).i(now).bool(false), () -> GameHarness.get("MapUnit", "lastTotal").equals(now));
      }
      ItemSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }
}
