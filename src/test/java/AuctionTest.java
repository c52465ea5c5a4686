import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 28: the auction house (lot lists 11/13/14, InputForms 52/53/54, the sale screen 9). */
public class AuctionTest {
  /** LOT_PAGE of list type with lots {id, price, buy-out}, the first of Player 1, the rest the hero's. */
  private static void lots(int type, int[]... lots) throws Throwable {
    // Each lot row that follows is an id, the item's name and fields, the seller's name, a long,
    // an int, then the lot's price and buy-out.
    GameHarness.Body b = new GameHarness.Body().b(type).i(0).i(1).b(lots.length);
    for (int i = 0; i < lots.length; i++) {
      // Only row 0 has "Player 1" as its seller. Every later row has the hero as seller, as the
      // javadoc describes.
      b.i(lots[i][0]).str("Item 3004").s(3).b(0).b(2).b(0).str(i == 0 ? "Player 1" : "hero").l(2000000000L).i(0)
          .i(lots[i][1]).i(lots[i][2]);
    }
    // The reply waits until the client shows this list type with as many lot ids as were sent, so
    // the taps and keys after it act on this list.
    ItemSetup.reply(1717, b, () -> GameHarness.get("PlayerMenu", "menuType").equals((byte) type)
        && ((int[]) GameHarness.get("GameTables", "lotIds")).length == lots.length);
  }

  /**
   * Job 28: 2 of the bag's material are put up from the sale screen (908); the search form (52)
   * finds lots (606, LOT_PAGE); one is viewed (620, its text over the list), a bid below its price
   * refused by the server's text, one bought out (634); the hero's own lot is cancelled (621)
   * from its list (13).
   */
  @Test(timeout = 120000)
  public void auction() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(1000);
    try {
      // The bag holds item 3004, the material that the sale packet 908 must name below.
      ItemSetup.grid(0, 30, new int[] {3004, 0, 5, 2, 6, 1, 2});
      ItemSetup.reply(1508, new GameHarness.Body().b(9).s(0), () -> GameHarness.get("Game", "screenMode").equals(9));
      // The tap comes after the screen-9 reply is confirmed, so it lands on the sale screen's bag.
      ItemSetup.tapBag(262, 0, 0); // the sale screen has the bag alone: a tap selects the cell
      int fire = ItemSetup.fire();
      GameHarness.key(fire);
      assertArrayEquals(new int[] {438, 225, 44}, ItemSetup.options());
      GameHarness.key(Canvas.KEY_NUM1);
      // The fields are quantity 2, price 10 and buy-out 50, and 908 carries them in that order
      // after the item id.
      GameHarness.submitForm("2", "10", "50");
      GameHarness.Packet sale = ItemSetup.next(908);
      assertArrayEquals(new int[] {3004, 2, 10, 50}, new int[] {sale.s32(), sale.s32(), sale.s32(), sale.s32()});
      GameHarness.key(-7);
      ItemSetup.next(402);

      ItemSetup.reply(1718, new GameHarness.Body().b(0), () -> GameHarness.form());
      GameHarness.submitForm("item");
      GameHarness.Packet search = ItemSetup.next(606);
      // The search packet is a byte 0 followed by the typed text.
      assertEquals(0, search.u8());
      assertEquals("item", search.str());
      lots(11, new int[] {1, 10, 50}, new int[] {2, 20, 0});
      // Tapping the second row first proves that taps move the cursor. The tap on the first row
      // then leaves lot 1 selected, so 620, 909 and 634 all carry id 1.
      GameHarness.tap(200, 150); // the second row
      assertEquals(1, GameHarness.get("Game", "rowIndex"));
      GameHarness.tap(200, 110); // the first row

      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 121: view
      assertEquals(1, ItemSetup.next(620).s32());
      ItemSetup.reply(1711, new GameHarness.Body().b(3).i(1).str("Item 3004").str("2 x Item 3004"),
          () -> GameHarness.get("PlayerMenu", "state").equals(4));
      assertEquals("2 x Item 3004", GameHarness.get("GameItem", "detailText"));
      GameHarness.key(-7);

      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM3); // 123: bid
      GameHarness.submitForm("8");
      GameHarness.Packet bid = ItemSetup.next(909);
      // A bid of 8 is below lot 1's price of 10. The client still sends it, and only the server's
      // text refuses it.
      assertArrayEquals(new int[] {1, 8}, new int[] {bid.s32(), bid.s32()});
      // After a bid the client asks for the list again.
      ItemSetup.next(606);
      ItemSetup.reply(1700, new GameHarness.Body().b(0).str("A bid must be above 10").bool(false),
          () -> "A bid must be above 10".equals(GameHarness.get("Game", "message")));
      GameHarness.key(fire);
      // The list is sent again so the next FIRE has lot 1 to act on.
      lots(11, new int[] {1, 10, 50}, new int[] {2, 20, 0});

      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM4); // 124: buy out, the confirm starting on "no"
      // UP moves the confirm from "no" to "yes", so FIRE buys.
      GameHarness.key(GameHarness.action(Canvas.UP));
      GameHarness.key(fire);
      GameHarness.Packet buy = ItemSetup.next(634);
      // The buy-out sends the lot id and its buy-out of 50, not its price of 10.
      assertArrayEquals(new int[] {1, 50}, new int[] {buy.s32(), buy.s32()});
      ItemSetup.next(606);

      lots(13, new int[] {3, 10, 50}, new int[] {4, 10, 50});
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM3); // 129: cancel
      // Cancel sends the lot id of the row under the cursor, here the first row's 3, and the
      // client then asks for list 607.
      assertEquals(3, ItemSetup.next(621).s32());
      ItemSetup.next(607);
      ItemSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }
}
