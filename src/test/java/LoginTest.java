import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job: log in with a typed account from the title screen. */
public class LoginTest {
  @Test(timeout = 120000)
  public void typedAccountIsSentToTheLoginServer() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      GameHarness.set("MenuScreen", "focusIndex", 0);
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.submitForm("tester");
      GameHarness.set("MenuScreen", "focusIndex", 1);
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.submitForm("secret1");
      GameHarness.set("MenuScreen", "focusIndex", 3);
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.Packet login = server.next(100);
      assertEquals(103, login.code);
      assertEquals("tester", login.str());
      assertEquals("secret1", login.str());
    }
    GameHarness.noErrors();
  }
}
