import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** Job 27: the auction house (MenuScreen5 list 11, InputForms 52/53/54, ItemGrid screen mode 9). */
public class AuctionTest {
  private static void submit(String... texts) throws Throwable {
    TextField[] fields = (TextField[]) GameHarness.get("InputForm", "inputFields");
    for (int i = 0; i < texts.length; i++) {
      fields[i].setString(texts[i]);
    }
    GameHarness.command("okCommand");
  }

  /** What the list reply does: the lot list (type 11) shown again from its first row. */
  private static void listReply() throws Throwable {
    GameHarness.call("MenuScreen5", "setMenuType", (byte) 11);
    GameHarness.set("Game", "rowIndex", 0);
    GameHarness.call("Game", "finishLoading");
  }

  /**
   * Search through InputForm 52 (name trimmed), then on the listed lots: view, bid through
   * InputForm 54 (proposing the price plus a tenth of the bid count; the list is asked again), buy out after a confirm; a lot of the hero's own
   * refuses a bid.
   */
  @Test(timeout = 120000)
  public void searchViewBidAndBuyOut() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      GameHarness.set("GameTables", "currentMode", (byte) 0);
      GameHarness.call("InputForm", "showDialog", (byte) 52);
      submit(" axe ");
      GameHarness.Packet search = server.next(20);
      assertEquals(606, search.code);
      assertEquals(0, search.u8());
      assertEquals("axe", search.str());

      // the list reply: two lots, the second one the hero's own
      GameHarness.set("GameTables", "scores", new int[] {9001, 9002});
      GameHarness.set("GameTables", "hints", new String[] {"Seller", "Hero"});
      GameHarness.set("GameTables", "ids", new int[] {500, 700});
      GameHarness.set("GameTables", "offsets", new int[] {120, 90});
      GameHarness.set("GameTables", "counts", new int[] {57, 0});
      GameHarness.set("GameTables", "captions", new String[] {"lot1", "lot2"});
      GameHarness.set("GameTables", "widths", new short[] {1, 2});
      GameHarness.set("GameTables", "buffer", new byte[] {0, 0});
      GameHarness.set("GameTables", "tileData", new byte[] {1, 1});
      GameHarness.set("GameTables", "flags", new byte[] {0, 0});
      GameHarness.set("GameTables", "timestamps", new long[] {0, 0});
      GameHarness.set("MenuScreen5", "visible", true);
      listReply();
      int fire = ItemSetup.fire();

      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 121 view
      GameHarness.Packet view = server.next(20);
      assertEquals(620, view.code);
      assertEquals(9001, view.s32());

      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM3); // 123 bid, proposed: price 120 + 57 bids / 10
      assertEquals("125", ((TextField[]) GameHarness.get("InputForm", "inputFields"))[0].getString());
      submit("150");
      GameHarness.Packet bid = server.next(20);
      assertEquals(909, bid.code);
      assertEquals(9001, bid.s32());
      assertEquals(150, bid.s32());
      assertEquals(606, server.next(20).code);
      listReply();

      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM4); // 124 buy out: the confirm starts on "no"
      GameHarness.key(GameHarness.action(Canvas.UP));
      GameHarness.key(fire);
      GameHarness.Packet buy = server.next(20);
      assertEquals(634, buy.code);
      assertEquals(9001, buy.s32());
      assertEquals(500, buy.s32());
      assertEquals(606, server.next(20).code);
      listReply();

      GameHarness.set("Game", "rowIndex", 1);
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM3); // bid on the hero's own lot
      assertNull(GameHarness.form());
      assertEquals(GameHarness.call("Game", "text", 1487), GameHarness.get("Game", "message"));
      ItemSetup.noErrors();
    }
  }

  /**
   * Selling from the bag (screen mode 9, option 438): a bound item (grade 1) is refused; InputForm
   * 53 refuses a start price not below the buy-out, and 0 means no buy-out.
   */
  @Test(timeout = 120000)
  public void sellThroughForm53() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      Object bag = ItemSetup.bag(30);
      ItemSetup.put(bag, 9401, 0, 5);
      GameHarness.setOn(ItemSetup.put(bag, 9402, 1, 1), "grade", 1);
      GameHarness.set("Game", "screenMode", 9);
      GameHarness.set("Game", "leftGrid", bag);
      GameHarness.set("Game", "rightGrid", null);
      GameHarness.set("Game", "focusGrid", bag);
      GameHarness.call("ItemGrid", "createButtons", 2);
      GameHarness.call("Game", "pushScreen", 47);
      GameHarness.call("ItemGrid", "refreshFocus");
      int fire = ItemSetup.fire();

      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1); // 438 sell a bound item
      assertNull(GameHarness.form());
      assertEquals(GameHarness.call("Game", "text", 802), GameHarness.get("Game", "toastText"));

      GameHarness.key(GameHarness.action(Canvas.LEFT));
      GameHarness.key(fire);
      GameHarness.key(Canvas.KEY_NUM1);
      assertNotNull(GameHarness.form());
      submit("2", "100", "100");
      assertEquals(false, GameHarness.get("InputForm", "submitted"));
      submit("2", "100", "0");
      GameHarness.Packet sell = server.next(20);
      assertEquals(908, sell.code);
      assertEquals(9401, sell.s32());
      assertEquals(2, sell.s32());
      assertEquals(100, sell.s32());
      assertEquals(0, sell.s32());
      ItemSetup.noErrors();
    }
  }
}
