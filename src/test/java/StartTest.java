import static org.junit.Assert.assertEquals;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * The start: the MIDlet, started through MicroEmulator as a user starts it, builds Game, runs
 * initGame and resumeGame, has GameThread ticking and reaches the title screen (state 5, MenuScreen
 * screenMode 0) on a 640 x 360 canvas, with no exception in the MIDlet's code.
 */
public class StartTest {
  @Test(timeout = 120000)
  public void startsToTitleScreen() throws Throwable {
    GameHarness.start();
    Canvas game = GameHarness.canvas();
    assertEquals(640, game.getWidth());
    assertEquals(360, game.getHeight());
    saveScreen(new File("target/start-screen.png"));
  }

  private static void saveScreen(File file) throws Exception {
    BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, 0, 0, 640, 360);
    g.dispose();
    ImageIO.write(img, "png", file);
  }
}
