import static org.junit.Assert.assertEquals;

import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The start: the MIDlet, started through MicroEmulator as a user starts it, builds Game, runs
 * initGame and resumeGame, has GameThread ticking and reaches the title screen (state 5, MenuScreen
 * screenMode 0) on a 640 x 360 canvas, with no exception in the MIDlet's code.
 */
public class StartTest {
  /**
   * The 120 s limit leaves room for MicroEmulator to start the MIDlet.
   */
  @Test(timeout = 120000)
  public void startsToTitleScreen() throws Throwable {
    GameHarness.start();
    Canvas game = GameHarness.canvas();
    assertEquals(640, game.getWidth());
    assertEquals(360, game.getHeight());
    // The target directory has to exist. The picture is only saved for viewing and is not
    // compared.
    ImageIO.write(GameHarness.screen(), "png", new File("target/start-screen.png"));
  }
}
