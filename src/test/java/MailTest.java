import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Job 20, mail (MailScreen, state 63; list panel 0, compose 1, read 2): the checks before sending
 * and SEND_MAIL 506 {int recipientId, str recipient, byte n, n x str line, int gold, int gems,
 * int giftId, byte giftSlot, byte giftCount} with a gift from the bag; the list (MAIL_LIST 1330)
 * and its read (MAIL_CONTENT 1331), reply, friend, claims and delete.
 */
public class MailTest {
  private static final int BOB = 7002;

  /**
   * MAIL_LIST 1330 as the stand-in sends it (box 64; mails as {id, senderId, sender, subject,
   * flags}); runs until the client has it: the list, screen 63 entered from 64.
   */
  private static void mailList(Object... mails) throws Throwable {
    // The reference is taken before sending because the wait below compares identity, so the
    // client must store a new list object.
    Object before = GameHarness.get("MailScreen", "allMails");
    // Each mail takes five arguments, so the count byte is mails.length / 5; a call with no
    // arguments sends an empty list.
    GameHarness.Body b = new GameHarness.Body().b(64).b(mails.length / 5);
    for (int i = 0; i < mails.length; i += 5) {
      b.i((Integer) mails[i]).i((Integer) mails[i + 1]).str((String) mails[i + 2]).str((String) mails[i + 3]).b((Integer) mails[i + 4]);
    }
    SocialSetup.server.send(1330, b);
    WorldSetup.await(() -> GameHarness.get("MailScreen", "allMails") != before);
    assertTrue((Boolean) GameHarness.call("Game", "isState", 63));
    assertEquals(64, GameHarness.call("Game", "previousScreen"));
  }

  /** MAIL_CONTENT 1331: a mail from bob with that gold and (count > 0) that many Item 3001. */
  private static void content(int id, int gold, int count) throws Throwable {
    GameHarness.Body b = new GameHarness.Body().i(id).i(BOB).str("bob").str("a gift for you").i(gold).i(0);
    // A count of 0 sends an item count byte of 0. Any other count sends one Item 3001 entry
    // holding that many.
    SocialSetup.server.send(1331, count == 0 ? b.b(0) : ItemSetup.item(b.b(1), 3001, 0, count, 0, 0, 1, 10));
    // Both fields are waited on, so the mail's gold and its items are both applied. The quantity
    // is compared as a byte, so count must fit in one.
    WorldSetup.await(() -> GameHarness.get("MailScreen", "pendingCoins").equals(gold)
        && GameHarness.get("MailScreen", "itemQuantity").equals((byte) count));
    assertEquals((byte) 2, GameHarness.get("MailScreen", "panelMode"));
  }

  /** FIRE on the list row (0-based) opens the mail menu; picks option n (1-based). */
  private static void listMenu(int row, int n) throws Throwable {
    GameHarness.set("Game", "rowIndex", row);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    // Option n maps to digit key n, so this only reaches options 0 to 9.
    GameHarness.key(Canvas.KEY_NUM0 + n);
  }

  private static void confirm() throws Throwable {
    // The confirm dialog (state 3) must be up before FIRE, so a missing confirmation fails here
    // instead of the key landing on the list.
    assertEquals((byte) 3, GameHarness.get("MailScreen", "state"));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  private static void composeTab(int tab) throws Throwable {
    // This loop never ends if tabIndex never reaches tab; only the test timeout stops it.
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
    // The flag is cleared before and after, so each check starts and ends with no message shown.
    GameHarness.set("Game", "messageOpen", false);
    // Tab 6 is the send control, as in the real send below.
    composeTab(6);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals(message, GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
  }

  @Test(timeout = 120000)
  public void composeChecksThenSendsMail() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    GameHarness.call("MailScreen", "resetCompose");
    // Money packet: 100 gold held, which the 1:307 check measures against.
    server.send(1505, new GameHarness.Body().b(0).i(100).bool(false));
    // a bag with one worn item (the gift); the compose panel opened from its tab has no
    // recipient yet
    ItemSetup.grid(0, 30, new int[] {3002, 0, 1, 1, 0, 1, 120});
    mailList();
    // The tap's y follows frame 211's height, so it keeps hitting the compose tab if that sprite
    // changes size.
    GameHarness.tap(20, 110 + ((Number) GameHarness.callOn(GameHarness.get("Game", "sprites"), "frameHeight", 211)).intValue());
    assertEquals((byte) 1, GameHarness.get("MailScreen", "panelMode"));
    // The refusals come one field at a time (recipient, then text, then amounts), so the fields
    // are filled in this order.
    sendExpecting("1:305");
    fill(0, "bob");
    sendExpecting("1:306");
    fill(2, "hello bob");
    fill(4, "500");
    sendExpecting("1:307"); // more gold than the 100 held
    fill(4, "50");
    fill(5, "3");
    sendExpecting("1:308"); // gold and gems together
    // Gems go back to 0 so that only gold is sent and 1:308 no longer applies.
    fill(5, "0");
    // the gift: the picker (51) takes the bag's item under the cursor (at once, the first) and
    // compose shows again
    composeTab(3);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertTrue((Boolean) GameHarness.call("Game", "isState", 51));
    GameHarness.key(-7); // back: compose again, nothing picked
    assertTrue((Boolean) GameHarness.call("Game", "isState", 63));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertTrue((Boolean) GameHarness.call("Game", "isState", 51));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertTrue((Boolean) GameHarness.call("Game", "isState", 63));
    assertEquals(64, GameHarness.call("Game", "previousScreen"));
    assertEquals((byte) 1, GameHarness.get("ChatScreen", "pickedCount"));
    composeTab(6);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.Packet p = server.next(20);
    while (p.code == 400) { // the picker asked for the item's text
      p = server.next(20);
    }
    assertEquals(506, p.code);
    // recipientId stays 0 for a typed name; the name alone identifies the recipient.
    assertEquals(0, p.s32());
    assertEquals("bob", p.str());
    assertEquals(1, p.u8());
    assertEquals("hello bob", p.str());
    assertEquals(50, p.s32());
    assertEquals(0, p.s32());
    assertEquals(3002, p.s32());
    assertEquals(0, p.u8()); // the gift's bag slot, not -1
    assertEquals(1, p.u8());
    // After sending, the client leaves the mail screen and clears the compose name and the picked
    // gift.
    assertEquals(3, GameHarness.call("Game", "getState"));
    assertEquals("", GameHarness.get("MailScreen", "recipientName"));
    assertEquals((byte) 0, GameHarness.get("ChatScreen", "pickedCount"));
    // no character of that name: the refusal shows
    server.send(1700, new GameHarness.Body().b(0).str("No character is named bob").bool(false));
    WorldSetup.await(() -> "No character is named bob".equals(GameHarness.get("Game", "message")));
    SocialSetup.noErrors();
  }

  @Test(timeout = 120000)
  public void listReadReplyFriendClaimAndDelete() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    // Flags: 7 is unread with more bits set, 66 carries the no-reply bit 64, and the third mail is
    // the hero's own.
    mailList(10, BOB, "bob", "hi", 7, 11, 0, "system", "gift", 66, 12, SocialSetup.HERO, "hero", "copy", 0);
    // friend: the sender, but not oneself
    listMenu(0, 3);
    GameHarness.Packet p = server.next(20);
    assertEquals(611, p.code);
    assertEquals(BOB, p.s32());
    // Row 2 is from the hero, so this shows 1:183 and sends no packet.
    listMenu(2, 3);
    assertEquals("1:183", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    // reply: refused for mail flagged 64 (no reply)
    listMenu(1, 2);
    assertEquals("1:303", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    // claim the item of mail 11 (confirmed), then delete it (confirmed; the refreshed list follows)
    listMenu(1, 4);
    confirm();
    p = server.next(20);
    assertEquals(502, p.code);
    assertEquals(11, p.s32());
    // Delete sends 504 and then asks for the list again (505).
    listMenu(1, 5);
    confirm();
    p = server.next(20);
    assertEquals(504, p.code);
    assertEquals(11, p.s32());
    assertEquals(505, server.next(20).code);
    mailList(10, BOB, "bob", "hi", 7, 12, SocialSetup.HERO, "hero", "copy", 0);
    assertEquals(2, ((Vector<?>) GameHarness.get("MailScreen", "mailEntries")).size());
    // read: clears the unread bit 1 and asks for the mail, which the reply shows (30 gold, 2 items)
    listMenu(0, 1);
    p = server.next(20);
    assertEquals(500, p.code);
    assertEquals(10, p.s32());
    // Entries are stored as id^senderId^sender^subject^flags; reading turns flags 7 into 6.
    assertEquals("10^" + BOB + "^bob^hi^6", ((Vector<?>) GameHarness.get("MailScreen", "mailEntries")).get(0));
    content(10, 30, 2);
    // its menu: option 4 takes the gold at once; the money, the list and the mail come back
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM4);
    p = server.next(20);
    assertEquals(501, p.code);
    assertEquals(10, p.s32());
    // Money after the claim: 100 + 30 = 130 gold.
    server.send(1505, new GameHarness.Body().b(0).i(130).bool(true));
    // Flags drop from 6 to 2 once the gold is taken, and to 0 after the item.
    mailList(10, BOB, "bob", "hi", 2, 12, SocialSetup.HERO, "hero", "copy", 0);
    content(10, 0, 2);
    assertEquals(130, GameHarness.get("MapUnit", "lastTotal"));
    GameHarness.set("Game", "messageOpen", false);
    // option 6 takes the item (confirmed): it goes into the bag
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM6);
    confirm();
    p = server.next(20);
    assertEquals(502, p.code);
    assertEquals(10, p.s32());
    ItemSetup.set(0, 3001, 0, 2, 0, 0, 1, 10);
    mailList(10, BOB, "bob", "hi", 0, 12, SocialSetup.HERO, "hero", "copy", 0);
    content(10, 0, 0);
    assertEquals("10^" + BOB + "^bob^hi^0", ((Vector<?>) GameHarness.get("MailScreen", "mailEntries")).get(0));
    // back leaves the mail; the list again, and reply: compose to the sender
    GameHarness.key(-7);
    // Only mail 10 is left, so reply targets row 0.
    mailList(10, BOB, "bob", "hi", 0);
    listMenu(0, 2);
    assertEquals((byte) 1, GameHarness.get("MailScreen", "panelMode"));
    assertEquals("bob", GameHarness.get("MailScreen", "recipientName"));
    assertEquals(BOB, GameHarness.get("MailScreen", "recipientId"));
    assertTrue((Boolean) GameHarness.call("Game", "isState", 63));
    SocialSetup.noErrors();
  }
}
