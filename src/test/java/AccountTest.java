import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Jobs 3 (register an account, both routes) and 4 (account operations: change password, activate,
 * the account forms 61/62/63, enter and leave the world). Each request opens a new login
 * connection and closes the one before, which ends that connection's blocked read with a
 * SocketException: the tests expect that one.
 */
public class AccountTest {
  /**
   * Closing a login connection ends its read with this exception. noErrors allows it.
   */
  private static final String CLOSED = "java.net.SocketException";

  /** Title item 16 opens InputForm 2; its rules refuse bad input; a good one sends 101. */
  @Test(timeout = 120000)
  public void registerFromTheTitleMenu() throws Throwable {
    LoginTest.title();
    try (GameHarness.Server server = new GameHarness.Server()) {
      chooseItem(16);
      // A refused input leaves the form open, so each okWith refills the same form.
      LoginTest.okWith("abcde", "passw1", "passw1");
      assertEquals(text(660), LoginTest.alert()); // name under 6 characters
      LoginTest.okWith("abcdef", "passw1", "passw2");
      assertEquals(GameHarness.call("Game", "text", 0, 80), LoginTest.alert()); // no match
      LoginTest.okWith("abc.def", "passw1", "passw1");
      assertEquals(text(658), LoginTest.alert()); // letters and digits only
      LoginTest.okWith("abcdef", "pass1", "pass1");
      assertEquals(text(659), LoginTest.alert()); // password under 6 characters
      LoginTest.okWith("abcdef", "passw1", "passw1");
      assertEquals(true, GameHarness.get("Clock", "running")); // the form is closed
      GameHarness.Packet p = server.next(100);
      assertEquals(101, p.code);
      assertEquals("abcdef", p.str());
      assertEquals("passw1", p.str());
      // The client waits for the account result after sending 101.
      assertEquals(5, GameHarness.call("Game", "getState"));
      assertEquals(2, GameHarness.get("LoginMenu", "state"));
      // the result: the new account on the login screen's result page (state 6), then the form
      result(server, 1, 0, "abcdef", "passw1");
      // The result is handled on the connection's thread, so the test waits for it rather than
      // reading it at once.
      PacketTest.until(() -> Integer.valueOf(6).equals(GameHarness.get("LoginMenu", "state")));
      assertEquals(9, GameHarness.call("Game", "getState"));
      assertEquals("abcdef", GameHarness.get("LoginMenu", "userName"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(2, GameHarness.get("LoginMenu", "state"));
    }
    GameHarness.noErrors(CLOSED);
  }

  /** Account menu item 18 opens InputForm 60 (4 fields, none blank); OK sends 112. */
  @Test(timeout = 120000)
  public void registerFromTheAccountMenu() throws Throwable {
    LoginTest.title();
    try (GameHarness.Server server = new GameHarness.Server()) {
      accountItem(0); // 18
      // A blank fourth field is refused before anything is sent.
      LoginTest.okWith("acct01", "pw1234", "pw1234", "");
      assertEquals(text(650), LoginTest.alert());
      // A quote in the password is refused.
      LoginTest.okWith("acct01", "pw'234", "pw'234", "01234567890");
      assertEquals(text(1131), LoginTest.alert());
      LoginTest.okWith("acct01", "pw1234", "pw1234", "01234567890");
      GameHarness.Packet p = server.next(100);
      assertEquals(112, p.code);
      assertEquals("acct01", p.str());
      assertEquals("pw1234", p.str());
      assertEquals("pw1234", p.str());
      assertEquals("01234567890", p.str());
      // After 112 the account menu stays shown.
      assertEquals(6, GameHarness.get("MenuScreen", "screenMode"));
      result(server, 12, 1, "Account acct01 is taken", "");
      PacketTest.until(() -> "Account acct01 is taken".equals(GameHarness.get("Game", "message")));
      // A refused registration ends the loading and shows A as the message.
      assertEquals(0, GameHarness.get("Game", "loadingState"));
    }
    GameHarness.noErrors(CLOSED);
  }

  /** Account menu: change password (InputForm 6, 102) and the forms 61 (113), 62 (114), 63 (115). */
  @Test(timeout = 120000)
  public void accountFormsSendTheirRequests() throws Throwable {
    LoginTest.title();
    try (GameHarness.Server server = new GameHarness.Server()) {
      accountItem(2); // 10
      LoginTest.okWith("acct01", "oldpw1", "newpw1", "newpw2");
      assertEquals(GameHarness.call("Game", "text", 0, 80), LoginTest.alert()); // new pair differs
      LoginTest.okWith("acct01", "oldpw1", "newpw1", "newpw1");
      GameHarness.Packet p = nextOnNewSocket(server);
      assertEquals(102, p.code);
      assertEquals("acct01", p.str());
      assertEquals("oldpw1", p.str());
      assertEquals("newpw1", p.str());
      result(server, 2, 0, "acct01", "newpw1");
      PacketTest.until(() -> Integer.valueOf(7).equals(GameHarness.get("LoginMenu", "state")));
      assertEquals("newpw1", GameHarness.get("LoginMenu", "password"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      // Key -7 is the soft key that leaves the login form.
      GameHarness.key(-7); // the login form's back: the title

      accountItem(1); // 19
      // Forms 61, 62 and 63 send their fields in form order, with no checks asserted here.
      GameHarness.submitForm("acct02", "pw1", "pw2");
      p = nextOnNewSocket(server);
      assertEquals(113, p.code);
      assertEquals("acct02", p.str());
      assertEquals("pw1", p.str());
      assertEquals("pw2", p.str());

      accountItem(3); // 22
      GameHarness.submitForm("acct03");
      p = nextOnNewSocket(server);
      assertEquals(114, p.code);
      assertEquals("acct03", p.str());

      accountItem(4); // 23
      GameHarness.submitForm("acct04");
      p = nextOnNewSocket(server);
      assertEquals(115, p.code);
      assertEquals("acct04", p.str());
      // The account menu is still shown, so the next accountItem does not reopen it.
      assertEquals(6, GameHarness.get("MenuScreen", "screenMode"));

      accountItem(5); // 43: back to the title
      assertEquals(0, GameHarness.get("MenuScreen", "screenMode"));
    }
    GameHarness.noErrors(CLOSED);
  }

  /**
   * A login refused as not activated opens InputForm 3 (activation code), which sends 104; the
   * result page follows (8 done, 9 refused).
   */
  @Test(timeout = 120000)
  public void activationSendsTheCode() throws Throwable {
    LoginTest.title();
    GameHarness.set("LoginMenu", "userName", "acct01");
    GameHarness.set("LoginMenu", "password", "pw1234");
    try (GameHarness.Server server = new GameHarness.Server()) {
      GameHarness.call("LoginMenu", "connect", 3);
      assertEquals(103, server.next(100).code);
      result(server, 3, 2, "acct01", "");
      PacketTest.until(() -> GameHarness.form() != null);
      GameHarness.submitForm("CODE4567");
      GameHarness.Packet p = nextOnNewSocket(server);
      assertEquals(104, p.code);
      assertEquals("acct01", p.str());
      assertEquals("pw1234", p.str());
      assertEquals("CODE4567", p.str());
      assertEquals(5, GameHarness.call("Game", "getState"));
      result(server, 4, 1, "acct01", "");
      PacketTest.until(() -> Integer.valueOf(9).equals(GameHarness.get("LoginMenu", "state")));
      assertEquals(9, GameHarness.call("Game", "getState"));
    }
    GameHarness.noErrors(CLOSED);
  }

  /** Title item 3 sends enter-world (116) and marks the return from the menu; item 15 sends 105. */
  @Test(timeout = 120000)
  public void enterAndLeaveWorldAreSent() throws Throwable {
    LoginTest.title();
    try (GameHarness.Server server = new GameHarness.Server()) {
      chooseItem(3);
      GameHarness.Packet p = nextOnNewSocket(server);
      assertEquals(116, p.code);
      assertEquals(0, p.body.length);
      assertEquals(true, GameHarness.get("Game", "fromMenu"));
      assertEquals(false, GameHarness.get("LoginMenu", "altMode"));
      // a guest account: the rooms, and the account shown (text 652)
      server.send(1010, new GameHarness.Body().str("guest1").str("pw9").b(0));
      PacketTest.until(() -> Integer.valueOf(2).equals(GameHarness.call("Game", "getState")));
      assertEquals(GameHarness.call("GameUtils", "formatTwo", text(652), "guest1", "pw9"), GameHarness.get("Game", "message"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      // FIRE dismisses the message, and the test waits for the title before choosing again.
      LoginTest.title();
      chooseItem(15);
      p = nextOnNewSocket(server);
      assertEquals(105, p.code);
      assertEquals(0, p.body.length);
      assertEquals(true, GameHarness.get("LoginMenu", "altMode"));
      result(server, 5, 0, "1 session(s) left the world", "");
      PacketTest.until(() -> "1 session(s) left the world".equals(GameHarness.get("Game", "message")));
    }
    GameHarness.noErrors(CLOSED);
  }

  /**
   * Job 38: RemoteService sends REG, ACTIVE and LOGIN as JSON (120) on the open connection; each
   * reply (120) goes to the handler stored under its OP, which applies it as an account result.
   */
  @Test(timeout = 120000)
  public void jsonRequestsAndTheirRepliesByOp() throws Throwable {
    LoginTest.title();
    try (GameHarness.Server server = new GameHarness.Server()) {
      Object service = GameHarness.call("RemoteService", "getInstance");
      open(server);
      // The request has to name REG with the version and spcode the server expects.
      GameHarness.callOn(service, "connectSecure", "acct05", "pw1234", "imei", 0, 7, 9, null, null,
          GameHarness.create("RegisterReplyHandler", GameHarness.get("Game", "net")), op("REG"));
      String sent = sent(server);
      assertTrue(sent, sent.contains("\"OP\":[\"REG\",\"DKM\"]") && sent.contains("\"username\":\"acct05\"")
          && sent.contains("\"version\":10400") && sent.contains("\"spcode\":9"));
      jsonReply(server, "REG", 0, "acct05", "pw1234");
      PacketTest.until(() -> Integer.valueOf(6).equals(GameHarness.get("LoginMenu", "state")));
      assertEquals("acct05", GameHarness.get("LoginMenu", "userName"));

      open(server);
      GameHarness.callOn(service, "sendRequest", "acct05", "pw1234", "1234", null, null,
          GameHarness.create("ActivateReplyHandler", GameHarness.get("Game", "net")), op("ACTIVE"));
      sent = sent(server);
      assertTrue(sent, sent.contains("\"OP\":[\"ACTIVE\",\"DKM\"]") && sent.contains("\"activecode\":\"1234\""));
      // a reply whose OP has no handler changes nothing; the ACTIVE one shows the refusal (9)
      jsonReply(server, "LOGIN", 1, "refused", "");
      jsonReply(server, "ACTIVE", 1, "acct05", "");
      PacketTest.until(() -> Integer.valueOf(9).equals(GameHarness.get("LoginMenu", "state")));

      open(server);
      GameHarness.callOn(service, "connect", "acct05", "bad", "imei", 0, 7, 9, null, null,
          GameHarness.create("LoginReplyHandler", GameHarness.get("Game", "net")), op("LOGIN"));
      sent = sent(server);
      assertTrue(sent, sent.contains("\"OP\":[\"LOGIN\",\"DKM\"]") && sent.contains("\"userpwd\":\"bad\""));
      jsonReply(server, "LOGIN", 1, "Wrong account or password", "");
      // State 10 is the login refusal page, showing A.
      PacketTest.until(() -> Integer.valueOf(10).equals(GameHarness.get("LoginMenu", "state")));
    }
    GameHarness.noErrors(CLOSED);
  }

  /**
   * Job 38, JSON as written by hand: a quote in the LOGIN password is sent escaped; a reply laid out
   * on lines with tabs, holding true, false, null, an empty object and an empty array, is parsed
   * and its text (with an escaped quote and line break) shown.
   */
  @Test(timeout = 120000)
  public void jsonPasswordWithAQuoteAndAPrettyPrintedReply() throws Throwable {
    LoginTest.title();
    try (GameHarness.Server server = new GameHarness.Server()) {
      Object service = GameHarness.call("RemoteService", "getInstance");
      open(server);
      GameHarness.callOn(service, "connect", "acct05", "pw\"234", "imei", 0, 7, 9, null, null,
          GameHarness.create("LoginReplyHandler", GameHarness.get("Game", "net")), op("LOGIN"));
      String sent = sent(server);
      // In JSON this is "pw\"234". The Java literal escapes each quote and backslash once more.
      assertTrue(sent, sent.contains("\"userpwd\":\"pw\\\"234\""));
      // Whitespace, nested values and literals in the reply must not stop the OP lookup or the
      // reading of A.
      server.send(120, new GameHarness.Body().str("{\n\t\"OP\": [\"LOGIN\", \"DKM\"],\n\t\"RESULT\": 0,\n"
          + "\t\"A\": \"Account \\\"acct05\\\"\\nlogged in\",\n\t\"B\": \"\",\n\t\"ACTIVE\": true,\n\t\"GUEST\": false,\n"
          + "\t\"MAIL\": null,\n\t\"DATA\": {},\n\t\"ROOMS\": []\n}\n"));
      PacketTest.until(() -> "Account \"acct05\"\nlogged in".equals(GameHarness.get("Game", "message")));
    }
    GameHarness.noErrors(CLOSED);
  }

  // ---- helpers ----

  /** A JSON OP as AccountRequests writes it: [name, "DKM"]. */
  private static Object op(String name) throws Throwable {
    Object parser = GameHarness.create("JsonParser");
    GameHarness.callOn(parser, "parse", "[\"" + name + "\",\"DKM\"]");
    return GameHarness.callOn(GameHarness.getOn(parser, "root"), "findValue", "[0]");
  }

  /** Opens a login connection with no request of its own (pending action 0) and waits until it is up. */
  private static void open(GameHarness.Server server) throws Throwable {
    // The old socket is closed first, so accept takes the new connection and not a stale one.
    if (server.socket != null) {
      server.socket.close();
      server.socket = null;
    }
    GameHarness.call("LoginMenu", "connect", 0);
    server.accept(100);
    Object c = GameHarness.getOn(GameHarness.get("Game", "net"), "connection");
    // State 2 means the connection is up. Sending before then would not reach the server.
    PacketTest.until(() -> Integer.valueOf(2).equals(GameHarness.getOn(c, "state")));
  }

  /** The JSON request's text (120). */
  private static String sent(GameHarness.Server server) throws Throwable {
    GameHarness.Packet p = server.next(100);
    assertEquals(120, p.code);
    return p.str();
  }

  private static void jsonReply(GameHarness.Server server, String op, int result, String a, String b) throws Throwable {
    // a and b are inserted without escaping, so callers pass text with no quotes or backslashes.
    server.send(120, new GameHarness.Body().str("{\"OP\":[\"" + op + "\",\"DKM\"],\"RESULT\":" + result
        + ",\"A\":\"" + a + "\",\"B\":\"" + b + "\"}"));
  }

  /** ACCOUNT_RESULT 1011 on the login connection. */
  private static void result(GameHarness.Server server, int action, int result, String a, String b) throws Throwable {
    // Action and result are single bytes, followed by the two strings.
    server.send(1011, new GameHarness.Body().b(action).b(result).str(a).str(b));
  }

  private static String text(int id) throws Throwable {
    return (String) GameHarness.call("Game", "text", id);
  }

  /** Confirms a title menu item; every item the title handles is in its list. */
  static void chooseItem(int item) throws Throwable {
    LoginTest.waitShown(GameHarness.canvas());
    int[] items = (int[]) GameHarness.get("MenuScreen", "menuItems");
    int at = -1;
    // If an item appears twice, its last position is used.
    for (int i = 0; i < items.length; i++) {
      if (items[i] == item) {
        at = i;
      }
    }
    assertTrue("title item " + item, at >= 0);
    // Focus and selection are set directly, not by keys, so the item is confirmed no matter where
    // it sits in the list.
    GameHarness.set("MenuScreen", "focusIndex", 4);
    GameHarness.set("MenuScreen", "selectedIndex", at);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  /**
   * Confirms row i of the account menu (MenuScreen screen 6: 18, 19, 10, 22, 23, 43), opened by
   * title item 17.
   */
  private static void accountItem(int row) throws Throwable {
    LoginTest.waitShown(GameHarness.canvas());
    // The menu opens only when it is not already shown, so calls can follow each other inside it.
    if (!Integer.valueOf(6).equals(GameHarness.get("MenuScreen", "screenMode"))) {
      chooseItem(17);
    }
    // Starting from row 0 means the number of DOWN presses equals the row.
    GameHarness.set("MenuScreen", "optionIndex", 0);
    for (int i = 0; i < row; i++) {
      GameHarness.key(GameHarness.action(Canvas.DOWN));
    }
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  private static GameHarness.Packet nextOnNewSocket(GameHarness.Server server) throws Throwable {
    // Closing the previous connection lets server.next read the request sent on the new one.
    if (server.socket != null) {
      server.socket.close();
      server.socket = null;
    }
    return server.next(100);
  }
}
