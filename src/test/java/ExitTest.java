import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Job 35, exit: title item 74 asks to confirm; the second choice (the default) returns to the
 * title, the first ends the MIDlet. A class of its own, since the MIDlet is gone afterwards.
 */
public class ExitTest {
  @Test(timeout = 120000)
  public void exitAsksThenEndsTheMidlet() throws Throwable {
    LoginTest.title();
    AccountTest.chooseItem(74);
    assertEquals(4, GameHarness.get("MenuScreen", "screenMode"));
    // The second choice is preselected, so FIRE alone returns to the title.
    assertEquals(1, GameHarness.get("MenuScreen", "selectedIndex"));
    int fire = GameHarness.action(Canvas.FIRE);
    GameHarness.key(fire);
    assertEquals(0, GameHarness.get("MenuScreen", "screenMode"));

    AccountTest.chooseItem(74);
    GameHarness.key(GameHarness.action(Canvas.UP));
    assertEquals(0, GameHarness.get("MenuScreen", "selectedIndex"));
    // the game's own loop runs the last frame, so its end after the exit is covered too
    Thread loop = (Thread) GameHarness.create("GameThread");
    loop.start();
    GameHarness.callOn(GameHarness.canvas(), "keyPressed", fire);
    // The loop has 5 s to notice the exit; a thread still alive afterwards fails the test.
    loop.join(5000);
    assertFalse(loop.isAlive());
    // The exit clears s_game and stops the Clock, which is how the loop learns to end.
    assertNull(GameHarness.get("CMidlet", "s_game"));
    assertEquals(false, GameHarness.get("Clock", "running"));
    GameHarness.noErrors();
  }
}
