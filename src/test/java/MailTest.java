import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Job 19, mail (MailScreen, state 63; list panel 0, compose 1, read 2): the checks before sending
 * and SEND_MAIL 506 {int recipientId, str recipient, byte n, n x str line, int gold, int gems,
 * int giftId, byte giftSlot, byte giftCount}; the list's read, reply, friend, claim and delete.
 */
public class MailTest {
  private static final int BOB = 7002;

  /** The mail list as the list reply leaves it: entries "id^uid^name^subject^flags", shown in 63. */
  private static void showMailList(String... mails) throws Throwable {
    Vector<String> all = new Vector<>(java.util.Arrays.asList(mails));
    GameHarness.set("MailScreen", "allMails", all);
    GameHarness.set("MailScreen", "mailEntries", new Vector<>(all));
    GameHarness.set("MailScreen", "panelMode", (byte) 0);
    GameHarness.call("Game", "setScreen", 64);
    GameHarness.call("MailScreen", "initMailPaging");
    GameHarness.call("Game", "setScreen", 63);
  }

  /** FIRE on the list row (0-based) opens the mail menu; picks option n (1-based). */
  private static void listMenu(int row, int n) throws Throwable {
    GameHarness.set("Game", "rowIndex", row);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM0 + n);
  }

  private static void confirm() throws Throwable {
    assertEquals((byte) 3, GameHarness.get("MailScreen", "state"));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  private static void composeTab(int tab) throws Throwable {
    while (((Byte) GameHarness.get("MailScreen", "tabIndex")) != tab) {
      GameHarness.key(GameHarness.action(Canvas.DOWN));
    }
  }

  /** FIRE on the compose field (tab) and the dialog it opens gets this text. */
  private static void fill(int tab, String text) throws Throwable {
    composeTab(tab);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    SocialSetup.submit(text);
  }

  private static void sendExpecting(String message) throws Throwable {
    GameHarness.set("Game", "messageOpen", false);
    composeTab(6);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals(message, GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
  }

  @Test(timeout = 120000)
  public void composeChecksThenSendsMail() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    GameHarness.call("MailScreen", "resetCompose");
    GameHarness.set("MapUnit", "lastTotal", 100);
    // the compose panel opened from its tab has no recipient yet
    showMailList();
    GameHarness.tap(20, 110 + ((Number) GameHarness.callOn(GameHarness.get("Game", "sprites"), "frameHeight", 211)).intValue());
    assertEquals((byte) 1, GameHarness.get("MailScreen", "panelMode"));
    sendExpecting("1:305");
    fill(0, "bob");
    sendExpecting("1:306");
    fill(2, "hello bob");
    fill(4, "500");
    sendExpecting("1:307"); // more gold than the 100 held
    fill(4, "50");
    fill(5, "3");
    sendExpecting("1:308"); // gold and gems together
    fill(5, "0");
    composeTab(6);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.Packet p = server.next(20);
    assertEquals(506, p.code);
    assertEquals(0, p.s32());
    assertEquals("bob", p.str());
    assertEquals(1, p.u8());
    assertEquals("hello bob", p.str());
    assertEquals(50, p.s32());
    assertEquals(0, p.s32());
    assertEquals(-1, p.s32());
    assertEquals(255, p.u8());
    assertEquals(0, p.u8());
    assertEquals(3, GameHarness.call("Game", "getState"));
    assertEquals("", GameHarness.get("MailScreen", "recipientName"));
    SocialSetup.noErrors();
  }

  @Test(timeout = 120000)
  public void listReadReplyFriendClaimAndDelete() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    String mine = "12^" + SocialSetup.HERO + "^hero^copy^0";
    showMailList("10^" + BOB + "^bob^hi^1", "11^0^system^gift^66", mine);
    // read: clears the unread bit 1 and asks for the mail
    listMenu(0, 1);
    GameHarness.Packet p = server.next(20);
    assertEquals(500, p.code);
    assertEquals(10, p.s32());
    assertEquals("10^" + BOB + "^bob^hi^0", ((Vector<?>) GameHarness.get("MailScreen", "mailEntries")).get(0));
    // friend: the sender, but not oneself
    listMenu(0, 3);
    p = server.next(20);
    assertEquals(611, p.code);
    assertEquals(BOB, p.s32());
    listMenu(2, 3);
    assertEquals("1:183", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    // claim the item of mail 11 (confirmed), then delete it (confirmed; the list is refreshed)
    listMenu(1, 4);
    confirm();
    p = server.next(20);
    assertEquals(502, p.code);
    assertEquals(11, p.s32());
    listMenu(1, 5);
    confirm();
    p = server.next(20);
    assertEquals(504, p.code);
    assertEquals(11, p.s32());
    assertEquals(505, server.next(20).code);
    // reply: refused for mail flagged 64 (no reply), else compose to the sender
    listMenu(1, 2);
    assertEquals("1:303", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    listMenu(0, 2);
    assertEquals((byte) 1, GameHarness.get("MailScreen", "panelMode"));
    assertEquals("bob", GameHarness.get("MailScreen", "recipientName"));
    assertEquals(BOB, GameHarness.get("MailScreen", "recipientId"));
    assertTrue((Boolean) GameHarness.call("Game", "isState", 63));
    // an open mail with 30 coins (the read reply's fields): option 3 claims the gold at once
    showMailList("10^" + BOB + "^bob^hi^0");
    GameHarness.set("MailScreen", "senderName", "bob");
    GameHarness.set("MailScreen", "messageBody", "coins for you");
    GameHarness.set("MailScreen", "selectedUid", BOB);
    GameHarness.set("MailScreen", "itemIndex", 10);
    GameHarness.set("MailScreen", "pendingCoins", 30);
    GameHarness.set("MailScreen", "panelMode", (byte) 2);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM3);
    p = server.next(20);
    assertEquals(501, p.code);
    assertEquals(10, p.s32());
    SocialSetup.noErrors();
  }
}
