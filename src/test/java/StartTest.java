import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Starts the MIDlet the way a user does, through MicroEmulator (its no-window mode), on the
 * resizable device set to 640 x 360 with the JAD's properties, and waits for the title screen.
 * MicroEmulator loads the MIDlet's classes through its own class loader, so they are read by
 * reflection. Exceptions that the MIDlet's code throws or lets pass, caught or not, are read from
 * the JVM's exception log (-Xlog:exceptions, set in pom.xml); MicroEmulator's own errors from its
 * logger.
 */
public class StartTest {
  /**
   * Exceptions a first start may meet (a name, or name@method for one thrown by that method): no
   * saved data yet, an interrupted sleep, and the outer close of a nested open of a record store,
   * since MicroEmulator's record store does not count opens as MIDP says.
   */
  private static final List<String> EXPECTED = Arrays.asList(
      "javax.microedition.rms.RecordStoreNotFoundException", "java.lang.InterruptedException",
      "javax.microedition.rms.RecordStoreNotOpenException@closeRecordStore");
  private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
  private ClassLoader midletLoader;

  @Test(timeout = 120000)
  public void startsToTitleScreen() throws Throwable {
    Logger.addAppender(ev -> {
      Throwable t = ev.getThrowable();
      if (ev.getLevel() == LoggingEvent.ERROR && (t == null || !EXPECTED.contains(t.getClass().getName()))) {
        errors.add(t != null ? t : new Exception(ev.getMessage()));
      }
    });
    Headless.main(new String[] {"--resizableDevice", "640", "360", "CMidlet", "--propertiesjad",
        "src/main/jad/client.jad"});
    noErrors();
    midletLoader = startedMidlet().getClass().getClassLoader();

    int firstTick = -1;
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      noErrors();
      if (get("CMidlet", "s_game") != null && gameThreadAlive() && isTitleScreen()) {
        int tick = ((Number) get("Clock", "tick")).intValue();
        if (firstTick < 0) {
          firstTick = tick;
        } else if (tick >= firstTick + 5) {
          break;
        }
      }
      if (System.currentTimeMillis() > end) {
        fail("no title screen with a ticking GameThread: s_game=" + get("CMidlet", "s_game")
            + " gameThread=" + gameThreadAlive() + " state=" + state() + " screenMode="
            + get("MenuScreen", "screenMode") + " tick=" + get("Clock", "tick"));
      }
      Thread.sleep(200);
    }
    Object game = get("CMidlet", "s_game");
    assertEquals(640, ((javax.microedition.lcdui.Canvas) game).getWidth());
    assertEquals(360, ((javax.microedition.lcdui.Canvas) game).getHeight());
    saveScreen(new File("target/start-screen.png"));
    noErrors();
  }

  /** The CMidlet instance among MicroEmulator's MIDlet contexts (the other one is its launcher). */
  private static MIDlet startedMidlet() throws Exception {
    Field f = MIDletBridge.class.getDeclaredField("midletContexts");
    f.setAccessible(true);
    for (Object c : ((Map<?, ?>) f.get(null)).values()) {
      MIDlet m = ((MIDletContext) c).getMIDlet();
      if (m != null && m.getClass().getName().equals("CMidlet")) {
        return m;
      }
    }
    throw new AssertionError("MicroEmulator did not start CMidlet");
  }

  private void noErrors() throws Exception {
    String thrown = midletExceptions();
    if (thrown != null) {
      fail("exception in the MIDlet: " + thrown);
    }
    if (!errors.isEmpty()) {
      AssertionError e = new AssertionError("exception while starting: " + errors.get(0));
      e.initCause(errors.get(0));
      throw e;
    }
  }

  /**
   * The first exception in the JVM's log that passed through a method of the MIDlet's classes
   * (default package), other than the expected ones; null if none.
   */
  private static String midletExceptions() throws Exception {
    File log = new File("target/exceptions.log");
    if (!log.exists()) {
      throw new AssertionError("no " + log + ": run the test through Maven (pom.xml sets -Xlog)");
    }
    List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1);
    Pattern type = Pattern.compile("Exception <a '([\\w/$]+)'\\{(\\w+)\\}");
    Pattern where = Pattern.compile("thrown in \\w+ method <.* '([^']+)' '.*' in '([\\w/$]+)'>");
    Map<String, String> thrownBy = new HashMap<>();
    for (int i = 0; i + 1 < lines.size(); i++) {
      Matcher t = type.matcher(lines.get(i));
      Matcher w = where.matcher(lines.get(i + 1));
      if (!t.find() || !w.find()) {
        continue;
      }
      String name = t.group(1).replace('/', '.');
      thrownBy.putIfAbsent(t.group(2), w.group(1));
      String cls = w.group(2);
      if (cls.indexOf('/') < 0 && !cls.startsWith("StartTest") && !EXPECTED.contains(name)
          && !EXPECTED.contains(name + "@" + thrownBy.get(t.group(2)))) {
        return name + " in " + cls + "." + w.group(1) + " (" + log + ")";
      }
    }
    return null;
  }

  private boolean isTitleScreen() throws Throwable {
    return Integer.valueOf(5).equals(state()) && Integer.valueOf(0).equals(get("MenuScreen", "screenMode"));
  }

  /** Game's state: Game.currentState(), else 5 if Game.isState(5). */
  private Object state() throws Throwable {
    // through a MethodHandle: Method.invoke would soon define an accessor class in the MIDlet's
    // class loader, which MicroEmulator's loader refuses
    Method m = find("Game", "currentState");
    if (m != null) {
      return MethodHandles.lookup().unreflect(m).invoke();
    }
    m = find("Game", "isState", int.class);
    return Boolean.TRUE.equals(MethodHandles.lookup().unreflect(m).invoke(5)) ? Integer.valueOf(5) : null;
  }

  private boolean gameThreadAlive() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getClass().getName().equals("GameThread") && t.isAlive()) {
        return true;
      }
    }
    return false;
  }

  private Method find(String cls, String name, Class<?>... types) throws Exception {
    for (Class<?> c = Class.forName(cls, true, midletLoader); c != null; c = c.getSuperclass()) {
      try {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
      } catch (NoSuchMethodException e) {
        // look in the superclass
      }
    }
    return null;
  }

  private Object get(String cls, String name) throws Exception {
    for (Class<?> c = Class.forName(cls, true, midletLoader); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(cls + "." + name);
  }

  private static void saveScreen(File file) throws Exception {
    BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).paintDisplayable(g, 0, 0, 640, 360);
    g.dispose();
    ImageIO.write(img, "png", file);
  }
}
