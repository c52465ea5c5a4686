import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Jobs 1 (log in from the title screen), 2 (the alternative login form on screen 9 with its
 * NET/WAP choice) and 5 (remembered login in record 1).
 */
public class LoginTest {
  @Test(timeout = 120000)
  public void typedAccountIsSentToTheLoginServer() throws Throwable {
    // Back to the title first, then the server is opened for this test's login.
    title();
    try (GameHarness.Server server = new GameHarness.Server()) {
      // Focus 0 is the user field, 1 the password and 3 the login button.
      focus(0);
      fire();
      GameHarness.submitForm("tester");
      focus(1);
      fire();
      GameHarness.submitForm("secret1");
      focus(3);
      fire();
      // The login packet carries the user name, then the password.
      GameHarness.Packet login = server.next(100);
      assertEquals(103, login.code);
      assertEquals("tester", login.str());
      assertEquals("secret1", login.str());
      assertEquals(1, GameHarness.get("Game", "loadingState"));
      assertEquals(true, GameHarness.get("Game", "loginRequested"));
      // the reply: the room list, the login connection closed
      server.send(1010, RoomTest.rooms(4, "R4", 0, 9, "R9", 2));
      // The room reply closes the login connection, so net going null marks it handled.
      PacketTest.until(() -> GameHarness.get("Game", "net") == null);
      assertEquals(2, GameHarness.call("Game", "getState"));
      assertEquals(13, GameHarness.get("RoomScreen", "state"));
      assertEquals(0, GameHarness.get("Game", "loadingState"));
      assertEquals(2, ((java.util.Vector<?>) GameHarness.get("Game", "rooms")).size());
    }
    GameHarness.noErrors(RoomTest.CLOSED);
  }

  /** By touch: a second tap on a field opens its form; a tap on list item 42 logs in. */
  @Test(timeout = 120000)
  public void touchOpensFieldsAndLogsInFromTheList() throws Throwable {
    title();
    try (GameHarness.Server server = new GameHarness.Server()) {
      // Row 0 selected, so the later tap on that row runs item 42 instead of only moving there.
      GameHarness.set("MenuScreen", "selectedIndex", 0);
      GameHarness.tap(300, 125); // the user field: focus
      assertEquals(0, GameHarness.get("MenuScreen", "focusIndex"));
      // The first tap on a field focuses it; the second opens its form.
      GameHarness.tap(300, 125); // again: open
      GameHarness.submitForm("toucher1");
      GameHarness.tap(300, 170);
      GameHarness.tap(300, 170);
      GameHarness.submitForm("touchpw1");
      GameHarness.tap(50, 210); // list row 0, already selected: item 42
      assertEquals(4, GameHarness.get("MenuScreen", "focusIndex"));
      GameHarness.Packet login = server.next(100);
      assertEquals(103, login.code);
      assertEquals("toucher1", login.str());
      assertEquals("touchpw1", login.str());
    }
    GameHarness.noErrors();
  }

  /** Blank credentials (the start state with remember off) show text 0x4c9 and open nothing. */
  @Test(timeout = 120000)
  public void blankCredentialsShowTextAndSendNothing() throws Throwable {
    title();
    // With remember off, the account fields start empty.
    GameHarness.call("MenuScreen", "applySettings", false);
    assertEquals("", GameHarness.get("LoginMenu", "userName"));
    // Kept to show that no refused login opens a new connection: net must stay the same object.
    Object net = GameHarness.get("Game", "net");
    String blank = (String) GameHarness.call("Game", "text", 0x4c9);
    focus(3); // the login button
    fire();
    assertEquals(true, GameHarness.get("Game", "messageOpen"));
    assertEquals(blank, GameHarness.get("Game", "message"));
    assertEquals(false, GameHarness.get("Game", "loginRequested"));
    fire(); // dismisses the message
    assertEquals(false, GameHarness.get("Game", "messageOpen"));
    // Focus 4 with selectedIndex 0 is list item 42.
    focus(4); // menu item 42 (log in), first of defaultItems
    GameHarness.set("MenuScreen", "selectedIndex", 0);
    fire();
    assertEquals(blank, GameHarness.get("Game", "message"));
    fire();
    assertSame(net, GameHarness.get("Game", "net"));

    // the user name form refuses a blank name and the characters ^ ' \ %
    focus(0);
    fire();
    // Only spaces counts as blank and gives text 650. '%' gives 1131, and the form stays open
    // after each.
    okWith("  ");
    assertEquals(GameHarness.call("Game", "text", 650), alert());
    okWith("ab%cd");
    assertEquals(GameHarness.call("Game", "text", 1131), alert());
    GameHarness.command("backCommand");
    // A running clock is the sign the form was closed.
    assertEquals(true, GameHarness.get("Clock", "running")); // the form is closed
    assertEquals("", GameHarness.get("LoginMenu", "userName"));
    assertSame(net, GameHarness.get("Game", "net"));
    GameHarness.noErrors();
  }

  /** With no login server listening, the wait ends and the connection is dropped. */
  @Test(timeout = 120000)
  public void unreachableServerEndsTheWait() throws Throwable {
    title();
    GameHarness.set("LoginMenu", "userName", "tester");
    GameHarness.set("LoginMenu", "password", "secret1");
    focus(3);
    fire();
    // At most 200 frames about 20 ms apart (some 4 s); if net is still set then, the assertNull
    // fails.
    for (int i = 0; i < 200 && GameHarness.get("Game", "net") != null; i++) {
      GameHarness.frame();
      Thread.sleep(20); // the connection thread's refused open
    }
    assertNull(GameHarness.get("Game", "net"));
    assertEquals(0, GameHarness.get("Game", "loadingState"));
    assertEquals(false, GameHarness.get("LoginMenu", "connectRequested"));
    // the refused socket open is what this job expects
    GameHarness.noErrors("java.net.ConnectException");
  }

  /** Screen 9 (LoginMenu state 2): rows 0 and 1 take the account, row 3 logs in. */
  @Test(timeout = 120000)
  public void alternativeFormLogsIn() throws Throwable {
    title();
    try (GameHarness.Server server = new GameHarness.Server()) {
      openLoginScreen();
      fire(); // row 0: user name
      // A name with a space is dropped without a message, so the field stays empty and FIRE opens
      // the form again.
      GameHarness.submitForm("al ice");
      GameHarness.frame();
      assertEquals("", GameHarness.get("LoginMenu", "userName")); // only letters and digits
      fire();
      GameHarness.submitForm("alice77");
      down();
      fire(); // row 1: password
      GameHarness.submitForm("pw7777");
      down();
      // Compared with its value before, so the toggle is seen whatever the start value.
      Object remember = GameHarness.get("LoginMenu", "rememberLogin");
      fire(); // row 2: remember
      assertNotEquals(remember, GameHarness.get("LoginMenu", "rememberLogin"));
      down();
      fire(); // row 3: log in
      GameHarness.Packet login = server.next(100);
      assertEquals(103, login.code);
      assertEquals("alice77", login.str());
      assertEquals("pw7777", login.str());
      // a refused login: text 647, then any key shows the form again
      server.send(1011, new GameHarness.Body().b(3).b(1).str("Wrong password").str(""));
      // The refusal gives LoginMenu state 10 on screen 9 and drops the connection; FIRE returns to
      // state 2 and -7 to screen 5.
      PacketTest.until(() -> Integer.valueOf(10).equals(GameHarness.get("LoginMenu", "state")));
      assertEquals(9, GameHarness.call("Game", "getState"));
      assertNull(GameHarness.get("Game", "net"));
      fire();
      assertEquals(2, GameHarness.get("LoginMenu", "state"));
      GameHarness.key(-7); // back
      assertEquals(5, GameHarness.call("Game", "getState"));
      assertNull(GameHarness.get("Game", "net"));
    }
    // back closes the open socket under the connection's blocked reader
    GameHarness.noErrors("java.net.SocketException");
  }

  /**
   * Screen 9 row 6: the network picker sets WAP or NET mode and keeps it in record 6; a WAP login
   * goes out without the cipher's little-endian header.
   */
  @Test(timeout = 120000)
  public void networkChoiceIsSavedInRecord6() throws Throwable {
    title();
    openLoginScreen();
    // Row 6 is set directly; FIRE opens the picker (state 5), and DOWN then FIRE takes the second
    // choice.
    GameHarness.set("LoginMenu", "selected", 6);
    fire();
    assertEquals(5, GameHarness.get("LoginMenu", "state"));
    down();
    fire(); // the second choice: WAP
    assertEquals(2, GameHarness.get("LoginMenu", "state"));
    assertEquals(true, GameHarness.get("Game", "wapMode"));
    assertArrayEquals(new byte[] {1}, record(6));
    // Cleared first, so the true that follows can only come from reading record 6.
    GameHarness.set("Game", "wapMode", false);
    GameHarness.call("SaveStore", "syncRecord", false, 6); // read back as the start does
    assertEquals(true, GameHarness.get("Game", "wapMode"));

    // in WAP mode the login goes out with the plain big-endian header (no cipher)
    GameHarness.set("LoginMenu", "userName", "bob123");
    GameHarness.set("LoginMenu", "password", "pw1234");
    GameHarness.set("LoginMenu", "selected", 3);
    try (GameHarness.Server server = new GameHarness.Server()) {
      fire();
      server.accept(100);
      // Waits for the whole 4-byte header. Read as two big-endian shorts it gives 20 and then 103,
      // the login code.
      PacketTest.until(() -> server.in.available() >= 4); // the client's frames queue the login
      byte[] head = new byte[4];
      server.in.readFully(head);
      assertArrayEquals(new byte[] {0, 20, 0, 103}, head);
    }

    GameHarness.set("LoginMenu", "selected", 6);
    fire();
    fire(); // the first choice: NET
    assertEquals(false, GameHarness.get("Game", "wapMode"));
    assertArrayEquals(new byte[] {0}, record(6));
    // The picker is opened again and left with -7, which must leave record 6 at 0.
    fire();
    GameHarness.key(-7); // back out of the picker without choosing
    assertEquals(2, GameHarness.get("LoginMenu", "state"));
    assertArrayEquals(new byte[] {0}, record(6));
    GameHarness.call("LoginMenu", "closeConnection");
    GameHarness.noErrors("java.net.SocketException"); // the closed WAP connection's reader
  }

  /**
   * The login reply writes record 1: the account scrambled with Game.scramble and the remember
   * flag; applySettings reads it back at start, and clears the account when remember is off.
   */
  @Test(timeout = 120000)
  public void rememberedLoginIsReadBackAndRememberOffClears() throws Throwable {
    title();
    GameHarness.set("LoginMenu", "rememberLogin", true);
    // The record's closing int comes out as 5, one more than this.
    GameHarness.set("LoginMenu", "saveCount", 4);
    GameHarness.set("LoginMenu", "userName", "keepme1");
    GameHarness.set("LoginMenu", "password", "keeppw1");
    try (GameHarness.Server server = new GameHarness.Server()) {
      // Connects straight with 3, the login button's focus, without going through the screen.
      GameHarness.call("LoginMenu", "connect", 3);
      server.next(100);
      server.send(1010, new GameHarness.Body().str("keepme1").str("keeppw1").b(0));
      PacketTest.until(() -> GameHarness.get("Game", "net") == null);
    }
    title();
    // Record 1 is int 65535, the user's length byte and scrambled bytes, the remember flag, the
    // password's length byte and scrambled bytes, and the count.
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(expected);
    out.writeInt(65535);
    byte[] user = (byte[]) GameHarness.call("Game", "scramble", "keepme1".getBytes());
    // The user name must differ from plain text for the check to show it is scrambled.
    assertNotEquals("keepme1", new String(user));
    out.writeByte(user.length);
    out.write(user);
    out.writeBoolean(true);
    byte[] pwd = (byte[]) GameHarness.call("Game", "scramble", "keeppw1".getBytes());
    out.writeByte(pwd.length);
    out.write(pwd);
    out.writeInt(5);
    assertArrayEquals(expected.toByteArray(), record(1));

    try (GameHarness.Server server = new GameHarness.Server()) {
      // Run with a server open, because the remembered account is then sent as a login.
      restart();
      assertEquals("keepme1", GameHarness.get("LoginMenu", "userName"));
      assertEquals("keeppw1", GameHarness.get("LoginMenu", "password"));
      assertEquals(true, GameHarness.get("LoginMenu", "rememberLogin"));
      focus(3);
      fire();
      GameHarness.Packet login = server.next(100);
      assertEquals(103, login.code);
      assertEquals("keepme1", login.str());
      assertEquals("keeppw1", login.str());
    }

    // Remember is turned off here; the next login reply then leaves the account unsaved, and the
    // start after it has empty fields.
    focus(2); // the remember box
    fire();
    assertEquals(false, GameHarness.get("LoginMenu", "rememberLogin"));
    try (GameHarness.Server server = new GameHarness.Server()) {
      AccountTest.chooseItem(42); // logs in with the account as it is (focus 3 rereads record 1)
      server.next(100);
      server.send(1010, new GameHarness.Body().str("keepme1").str("keeppw1").b(0));
      PacketTest.until(() -> GameHarness.get("Game", "net") == null);
    }
    title();
    restart();
    assertEquals("", GameHarness.get("LoginMenu", "userName"));
    assertEquals("", GameHarness.get("LoginMenu", "password"));
    focus(3);
    fire();
    assertEquals(GameHarness.call("Game", "text", 0x4c9), GameHarness.get("Game", "message"));
    fire();
    GameHarness.noErrors(RoomTest.CLOSED);
  }

  /**
   * A login reply that keeps the account with a blank password: at the next start the list's log
   * in (item 42) shows text 0x4c9 and opens nothing, as the login button does.
   */
  @Test(timeout = 120000)
  public void rememberedBlankPasswordIsRefusedFromTheList() throws Throwable {
    title();
    GameHarness.set("LoginMenu", "rememberLogin", true);
    GameHarness.set("LoginMenu", "userName", "keepme2");
    GameHarness.set("LoginMenu", "password", "keeppw2");
    try (GameHarness.Server server = new GameHarness.Server()) {
      GameHarness.call("LoginMenu", "connect", 3);
      server.next(100);
      // The reply keeps the user name with an empty password.
      server.send(1010, new GameHarness.Body().str("keepme2").str("").b(0));
      PacketTest.until(() -> GameHarness.get("Game", "net") == null);
    }
    title();
    try {
      restart();
      assertEquals("keepme2", GameHarness.get("LoginMenu", "userName"));
      assertEquals("", GameHarness.get("LoginMenu", "password"));
      AccountTest.chooseItem(42);
      assertEquals(GameHarness.call("Game", "text", 0x4c9), GameHarness.get("Game", "message"));
      assertNull(GameHarness.get("Game", "net"));
      fire();
    } finally {
      // Record 1 is written with remember off, so later tests start without a stored account.
      GameHarness.set("LoginMenu", "rememberLogin", false);
      GameHarness.call("SaveStore", "syncRecord", true, 1); // remember off again for the other tests
    }
    GameHarness.noErrors(RoomTest.CLOSED);
  }

  // ---- helpers ----

  /** Takes over the frames and comes back to the title screen, whatever an earlier test left. */
  static void title() throws Throwable {
    // Clears any connection, popup or screen an earlier test left, then draws one frame on screen
    // 5, menu 0.
    GameHarness.takeOver();
    GameHarness.call("LoginMenu", "closeConnection");
    GameHarness.call("Game", "clearPopups");
    GameHarness.call("Game", "setScreen", 5);
    GameHarness.call("MenuScreen", "setScreen", 0);
    GameHarness.frame();
  }

  /** What a new start does with the stored login: the fields are empty, then applySettings. */
  private static void restart() throws Throwable {
    GameHarness.call("LoginMenu", "closeConnection");
    // Emptied first, so whatever applySettings fills in can only come from record 1.
    GameHarness.set("LoginMenu", "userName", null);
    GameHarness.set("LoginMenu", "password", null);
    GameHarness.set("LoginMenu", "rememberLogin", false);
    GameHarness.call("MenuScreen", "applySettings", false);
  }

  /** Nothing opens screen 9 with LoginMenu state 2 yet (jobs.md 2): the test opens it. */
  private static void openLoginScreen() throws Throwable {
    GameHarness.call("Game", "setScreen", 9);
    GameHarness.call("LoginMenu", "setState", 2);
    GameHarness.set("LoginMenu", "selected", 0);
    GameHarness.frame();
  }

  static byte[] record(int id) throws Exception {
    // Opened without creating, so a store that does not exist throws rather than giving an empty
    // record. The store is closed whatever getRecord does.
    RecordStore rs = RecordStore.openRecordStore("TDOL10006", false);
    try {
      return rs.getRecord(id);
    } finally {
      rs.closeRecordStore();
    }
  }

  private static void focus(int i) throws Exception {
    GameHarness.set("MenuScreen", "focusIndex", i);
  }

  private static void fire() throws Throwable {
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  private static void down() throws Throwable {
    GameHarness.key(GameHarness.action(Canvas.DOWN));
  }

  /** Waits until MicroEmulator shows what the game made current (it switches on its own thread). */
  static void waitShown(Object shown) throws Throwable {
    javax.microedition.lcdui.Display d = javax.microedition.lcdui.Display.getDisplay(
        (javax.microedition.midlet.MIDlet) GameHarness.get("CMidlet", "s_midlet"));
    // Up to 200 waits of 10 ms (about 2 s); after that the assertSame fails.
    for (int i = 0; i < 200 && d.getCurrent() != shown; i++) {
      Thread.sleep(10);
    }
    assertSame(shown, d.getCurrent());
  }

  /** Types into the open form's fields and presses OK, staying there (a refused entry). */
  static void okWith(String... texts) throws Throwable {
    GameHarness.awaitForm();
    TextField[] fields = (TextField[]) GameHarness.get("InputForm", "inputFields");
    // Texts fill the fields in order; fields beyond them keep what they hold.
    for (int i = 0; i < texts.length; i++) {
      fields[i].setString(texts[i]);
    }
    // Calls the form's listener with the OK command, as a press of OK would.
    GameHarness.callOn(GameHarness.get("InputForm", "listener"), "commandAction",
        GameHarness.get("InputForm", "okCommand"), GameHarness.form());
  }

  /** The text of the alert InputForm shows over its form after a refused OK. */
  static String alert() throws Throwable {
    Alert a = (Alert) GameHarness.get("InputForm", "alert");
    waitShown(a);
    String s = a.getString();
    // Cleared so a later call does not read this refusal's text again.
    a.setString(null);
    // the alert's timeout brings the form back
    Object form = GameHarness.get("InputForm", "form");
    // The form is made current at once instead of waiting out the alert.
    javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet)
        GameHarness.get("CMidlet", "s_midlet")).setCurrent((javax.microedition.lcdui.Form) form);
    waitShown(form);
    return s;
  }
}
