import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/**
 * Job 37: the server's dialogs in the world: the report form (REPORT_FORM after REPORT_PLAYER), a
 * typed command (INPUT_TEXT), the fields form (INPUT_FIELDS), the server's question (QUESTION, yes
 * and no) and a kick (KICK: back to the title, no new login).
 */
public class DialogTest {
  /**
   * The id the server names bob by; it is the first int of the 1706 body below.
   */
  private static final int BOB = 7002;

  @Test(timeout = 120000)
  public void reportTypedCommandFieldsQuestionAndKick() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    // the server's commands for bob include the report (98): its reply is the report form
    server.send(1706, new GameHarness.Body().i(BOB).str("bob").i(0).b(0).b(2).s(98).s(44));
    // The key must wait for state 72; KEY_NUM1 then takes the first of the two listed commands,
    // 98, the report.
    PacketTest.until(() -> Integer.valueOf(72).equals(GameHarness.call("Game", "getState")));
    GameHarness.key(Canvas.KEY_NUM1);
    assertEquals(613, WorldSetup.next(server).code);
    server.send(1705, new GameHarness.Body().b(2).str("Cheating").str("Spam"));
    PacketTest.until(SocialSetup::dialogOpen);
    ((ChoiceGroup) GameHarness.get("InputForm", "reportChoice")).setSelectedIndex(1, true);
    SocialSetup.submit("too many offers");
    GameHarness.Packet p = WorldSetup.next(server);
    assertEquals(906, p.code);
    assertEquals(1, p.s32());
    assertEquals("too many offers", p.str());

    // a typed command: the server's title and label, the text goes back (905)
    server.send(1703, new GameHarness.Body().str("Command").str("who or where"));
    PacketTest.until(SocialSetup::dialogOpen);
    assertEquals("Command", GameHarness.form().getTitle());
    SocialSetup.submit("who");
    p = WorldSetup.next(server);
    assertEquals(905, p.code);
    assertEquals("who", p.str());

    // the fields form: one field per label, all of them go back (907)
    server.send(1704, new GameHarness.Body().str("Character").b(2).str("Title").str("Colour"));
    PacketTest.until(SocialSetup::dialogOpen);
    assertEquals("Colour", ((TextField[]) GameHarness.get("InputForm", "inputFields"))[1].getLabel());
    SocialSetup.submit("Chief", "1");
    p = WorldSetup.next(server);
    assertEquals(907, p.code);
    // The field count comes first as one byte, then each text in field order.
    assertEquals(2, p.u8());
    assertEquals("Chief", p.str());
    assertEquals("1", p.str());

    // the question: yes sends ACCEPT and waits for the result; no sends REJECT and closes it
    question(server);
    // FIRE takes the confirm's default choice, yes.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals(420, WorldSetup.next(server).code);
    // Loading state 3 holds while the answer is pending; the 1700 message brings it back to 0.
    assertEquals(3, GameHarness.get("Game", "loadingState"));
    server.send(1700, new GameHarness.Body().b(0).str("2 setting(s) forgotten").bool(false));
    PacketTest.until(() -> "2 setting(s) forgotten".equals(GameHarness.get("Game", "message")));
    assertEquals(0, GameHarness.get("Game", "loadingState"));
    // This closes the message so the second question opens on the bag and not under it.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    question(server);
    // DOWN moves from yes to no.
    GameHarness.key(GameHarness.action(Canvas.DOWN));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals(421, WorldSetup.next(server).code);
    assertNull(GameHarness.get("ItemGrid", "messageText"));
    assertEquals(0, GameHarness.get("Game", "popupMode"));

    // a kick: the game connection ends, the title shows the text, and no new login follows
    server.send(1701, new GameHarness.Body().str("The account logged in elsewhere"));
    PacketTest.until(() -> GameHarness.get("Game", "net") == null);
    assertEquals(5, GameHarness.call("Game", "getState"));
    assertEquals("The account logged in elsewhere", GameHarness.get("Game", "message"));
    // The test drops its side and clears the socket so that accept polls for a new connection; 50
    // frames without one show no new login follows.
    server.socket.close();
    server.socket = null;
    assertFalse(server.accept(50));
    // the reader of the connection the client closed ends on its socket's close
    GameHarness.noErrors("java.net.SocketTimeoutException", "java.net.SocketException");
  }

  /** QUESTION kind 23 opens the confirm over the bag. */
  private static void question(GameHarness.Server server) throws Throwable {
    server.send(1702, new GameHarness.Body().b(23).i(0).str("Forget the settings?"));
    PacketTest.until(() -> "Forget the settings?".equals(GameHarness.get("ItemGrid", "messageText")));
    assertEquals(47, GameHarness.call("Game", "getState"));
  }
}
