import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;

/**
 * Runs the MIDlet once per test JVM the way a user starts it, through MicroEmulator's no-window
 * mode on the resizable device set to 640 x 360 with the JAD's properties, and lets tests drive it.
 * MicroEmulator loads the MIDlet's classes through its own class loader, so tests reach them by
 * name (get, set, call). After {@link #takeOver()} the GameThread is stopped and each
 * {@link #frame()} runs one game frame (Game.tick, then Game.processPending) on the test's thread,
 * so a test sees every frame it causes.
 */
final class GameHarness {
  /**
   * Exceptions a run may meet (a name, or name@method for one thrown by that method): no saved
   * data yet, an interrupted sleep, and the outer close of a nested open of a record store, since
   * MicroEmulator's record store does not count opens as MIDP says.
   */
  static final List<String> EXPECTED = Arrays.asList(
      "javax.microedition.rms.RecordStoreNotFoundException", "java.lang.InterruptedException",
      "javax.microedition.rms.RecordStoreNotOpenException@closeRecordStore");
  /**
   * The JVM writes this log through -Xlog; midletExceptions reads it from the mark on.
   */
  static final File LOG = new File("target/exceptions.log");
  /**
   * Synchronized because MicroEmulator's threads add to it through the appender.
   */
  static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
  static ClassLoader loader;
  /**
   * The number of log lines present at the last mark.
   */
  private static int logMark;

  private GameHarness() {
  }

  /** Starts the MIDlet (first call only) and waits for the title screen with GameThread ticking. */
  static synchronized void start() throws Throwable {
    // A failed start is rethrown on every later call, so each later test fails at once instead of
    // starting the MIDlet again.
    if (startFailure != null) {
      throw startFailure;
    }
    if (started) {
      return;
    }
    try {
      startMidlet();
      started = true;
    } catch (Throwable t) {
      startFailure = t;
      throw t;
    }
  }

  private static boolean started;
  private static Throwable startFailure;

  private static void startMidlet() throws Throwable {
    Logger.addAppender(ev -> {
      Throwable t = ev.getThrowable();
      // Only class names are matched here; name@method entries take effect on the JVM log only.
      if (ev.getLevel() == LoggingEvent.ERROR && (t == null || !EXPECTED.contains(t.getClass().getName()))) {
        // An error logged with no throwable is kept as an Exception carrying its message.
        errors.add(t != null ? t : new Exception(ev.getMessage()));
      }
    });
    Headless.main(new String[] {"--resizableDevice", "640", "360", "CMidlet", "--propertiesjad",
        "src/main/jad/client.jad"});
    noErrors();
    // Every later cls() resolves names through this loader.
    loader = startedMidlet().getClass().getClassLoader();
    int firstTick = -1;
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      noErrors();
      // The tick must advance by 5 after the title is first seen, which shows the thread runs and
      // does not merely exist.
      if (get("CMidlet", "s_game") != null && gameThread() != null && isTitleScreen()) {
        int tick = ((Number) get("Clock", "tick")).intValue();
        if (firstTick < 0) {
          firstTick = tick;
        } else if (tick >= firstTick + 5) {
          return;
        }
      }
      if (System.currentTimeMillis() > end) {
        fail("no title screen with a ticking GameThread: s_game=" + get("CMidlet", "s_game")
            + " gameThread=" + gameThread() + " state=" + call("Game", "getState") + " screenMode="
            + get("MenuScreen", "screenMode") + " tick=" + get("Clock", "tick"));
      }
      // Polls every 200 ms for at most 60 s.
      Thread.sleep(200);
    }
  }

  static boolean isTitleScreen() throws Throwable {
    return Integer.valueOf(5).equals(call("Game", "getState"))
        && Integer.valueOf(0).equals(get("MenuScreen", "screenMode"));
  }

  /** Starts the MIDlet if needed, then stops its GameThread so that the test runs the frames. */
  static synchronized void takeOver() throws Throwable {
    start();
    Thread t = gameThread();
    if (t != null) {
      // Clearing the flag ends the thread's loop; it must end within 10 s.
      Field f = t.getClass().getDeclaredField("running");
      f.setAccessible(true);
      f.setBoolean(t, false);
      t.join(10000);
      if (t.isAlive()) {
        fail("GameThread did not stop");
      }
    }
    // A thread object that never runs stands in Clock.thread, so that the game's resume after a
    // native form does not start a new GameThread while the test runs the frames.
    set("Clock", "thread", create("GameThread"));
    set("Clock", "running", true);
    // Exceptions from the start and the takeover are not read again by later checks.
    mark();
  }

  /**
   * Opens the game connection to the loopback server as choosing a room does (RoomScreen.connectTo)
   * and reads its game login (200).
   */
  static void connectToRoom(Server server) throws Throwable {
    Object room = create("RoomInfo");
    setOn(room, "name", "room");
    setOn(room, "host", "127.0.0.1");
    setOn(room, "port", 18800);
    setOn(room, "id", 1);
    call("RoomScreen", "connectTo", room);
    // The game login must arrive within 300 frames.
    org.junit.Assert.assertEquals(200, server.next(300).code);
  }

  /** The native form InputForm shows, or null when the game's canvas is current. */
  static javax.microedition.lcdui.Form form() throws Throwable {
    Object shown = javax.microedition.lcdui.Display.getDisplay(
        (MIDlet) get("CMidlet", "s_midlet")).getCurrent();
    // Null also while an alert is current.
    return shown instanceof javax.microedition.lcdui.Form ? (javax.microedition.lcdui.Form) shown : null;
  }

  /** Types these texts into the open form's text fields, in order, and presses its OK command. */
  static void submitForm(String... texts) throws Throwable {
    awaitForm();
    javax.microedition.lcdui.TextField[] fields =
        (javax.microedition.lcdui.TextField[]) get("InputForm", "inputFields");
    // More texts than fields throw; fewer leave the remaining fields as they are.
    for (int i = 0; i < texts.length; i++) {
      fields[i].setString(texts[i]);
    }
    command("okCommand");
  }

  /** Presses the open form's command held in that InputForm field (okCommand, backCommand...). */
  static void command(String name) throws Throwable {
    // the form, or an alert over it, once MicroEmulator's event thread has shown it (2 s at most)
    long shown = System.currentTimeMillis() + 2000;
    while (canvas().isShown() && System.currentTimeMillis() < shown) {
      Thread.sleep(10);
    }
    // The listener gets the command directly, with whatever form() finds current, which is null
    // while an alert shows.
    callOn(get("InputForm", "listener"), "commandAction", get("InputForm", name), form());
    // the canvas comes back through MicroEmulator's event thread; its showNotify clears the keys
    long end = System.currentTimeMillis() + 2000;
    while (canvas().isShown() == false && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    // One frame lets the game act on the form's result.
    frame();
  }

  /** The form InputForm shows, once MicroEmulator's event thread has made it current (2 s at most). */
  static javax.microedition.lcdui.Form awaitForm() throws Throwable {
    long end = System.currentTimeMillis() + 2000;
    javax.microedition.lcdui.Form f;
    while ((f = form()) == null && System.currentTimeMillis() < end) {
      Thread.sleep(10);
    }
    if (f == null) {
      fail("no form is shown");
    }
    return f;
  }

  /** One game frame, as GameThread runs it. */
  static void frame() throws Throwable {
    call("Game", "tick", 1);
    call("Game", "processPending");
  }

  static void frames(int n) throws Throwable {
    for (int i = 0; i < n; i++) {
      frame();
    }
  }

  static Canvas canvas() throws Throwable {
    return (Canvas) get("CMidlet", "s_game");
  }

  /** A key press and release as the device reports them, with a frame between and after. */
  static void key(int keyCode) throws Throwable {
    callOn(canvas(), "keyPressed", keyCode);
    frame();
    callOn(canvas(), "keyReleased", keyCode);
    frame();
  }

  /** The device key code of a game action (Canvas.FIRE, LEFT, ...). */
  static int action(int gameAction) throws Throwable {
    return canvas().getKeyCode(gameAction);
  }

  /** The device's screen as drawn now. */
  static java.awt.image.BufferedImage screen() {
    // The size matches the 640 x 360 device set at start.
    java.awt.image.BufferedImage img =
        new java.awt.image.BufferedImage(640, 360, java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = img.getGraphics();
    ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice()
        .getDeviceDisplay()).paintDisplayable(g, 0, 0, 640, 360);
    g.dispose();
    return img;
  }

  /** Pixels of that colour (0xRRGGBB) on the screen as drawn now, in [x0, x1) x [y0, y1). */
  static int pixels(int rgb, int x0, int y0, int x1, int y1) {
    java.awt.image.BufferedImage img = screen();
    int n = 0;
    for (int x = x0; x < x1; x++) {
      for (int y = y0; y < y1; y++) {
        // The alpha byte is masked off before comparing.
        n += (img.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
      }
    }
    return n;
  }

  /** A tap: pointer press, a frame, release, a frame. */
  static void tap(int x, int y) throws Throwable {
    callOn(canvas(), "pointerPressed", x, y);
    frame();
    callOn(canvas(), "pointerReleased", x, y);
    frame();
  }

  static Thread gameThread() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // The class is compared by name, since it lives in the MIDlet's loader and is not visible
      // here.
      if (t.getClass().getName().equals("GameThread") && t.isAlive()) {
        return t;
      }
    }
    return null;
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

  // ---- reflection on the MIDlet's classes ----

  static Class<?> cls(String name) throws ClassNotFoundException {
    return Class.forName(name, true, loader);
  }

  private static Field field(Class<?> c, String name) throws NoSuchFieldException {
    // getDeclaredField sees only the class itself, so inherited fields need the walk.
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      try {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(c.getName() + "." + name);
  }

  static Object get(String cls, String name) throws Exception {
    // Static fields only; the target is null.
    return field(cls(cls), name).get(null);
  }

  static void set(String cls, String name, Object value) throws Exception {
    field(cls(cls), name).set(null, value);
  }

  static Object getOn(Object obj, String name) throws Exception {
    return field(obj.getClass(), name).get(obj);
  }

  static void setOn(Object obj, String name, Object value) throws Exception {
    field(obj.getClass(), name).set(obj, value);
  }

  /** Calls the static method of that name whose parameters take these arguments. */
  static Object call(String cls, String name, Object... args) throws Throwable {
    return invoke(cls(cls), null, name, args);
  }

  static Object callOn(Object obj, String name, Object... args) throws Throwable {
    return invoke(obj.getClass(), obj, name, args);
  }

  /** A new instance through the constructor that takes these arguments. */
  static Object create(String cls, Object... args) throws Throwable {
    for (java.lang.reflect.Constructor<?> k : cls(cls).getDeclaredConstructors()) {
      if (fits(k.getParameterTypes(), args)) {
        k.setAccessible(true);
        // through a MethodHandle: reflective calls would soon define an accessor class in the
        // MIDlet's class loader, which MicroEmulator's loader refuses
        return MethodHandles.lookup().unreflectConstructor(k).invokeWithArguments(args);
      }
    }
    throw new NoSuchMethodException("new " + cls + Arrays.toString(args));
  }

  private static Object invoke(Class<?> c, Object obj, String name, Object[] args) throws Throwable {
    for (Class<?> k = c; k != null; k = k.getSuperclass()) {
      for (Method m : k.getDeclaredMethods()) {
        if (m.getName().equals(name) && fits(m.getParameterTypes(), args)
            && (obj == null) == Modifier.isStatic(m.getModifiers())) {
          m.setAccessible(true);
          List<Object> all = new ArrayList<>();
          if (obj != null) {
            all.add(obj);
          }
          all.addAll(Arrays.asList(args));
          // A MethodHandle for the same reason as in create.
          return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
        }
      }
    }
    throw new NoSuchMethodException(c.getName() + "." + name + Arrays.toString(args));
  }

  /**
   * Maps primitive parameter types to their boxes so that isInstance can test boxed arguments.
   */
  private static final Map<Class<?>, Class<?>> BOXES = new HashMap<>();

  static {
    BOXES.put(int.class, Integer.class);
    BOXES.put(long.class, Long.class);
    BOXES.put(short.class, Short.class);
    BOXES.put(byte.class, Byte.class);
    BOXES.put(boolean.class, Boolean.class);
    BOXES.put(char.class, Character.class);
  }

  private static boolean fits(Class<?>[] types, Object[] args) {
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      Class<?> t = types[i].isPrimitive() ? BOXES.get(types[i]) : types[i];
      // A null argument fits any reference parameter but never a primitive.
      if (args[i] != null ? !t.isInstance(args[i]) : types[i].isPrimitive()) {
        return false;
      }
    }
    return true;
  }

  // ---- exceptions ----

  /** From now on, {@link #noErrors()} reads only exceptions thrown after this point. */
  static void mark() throws IOException {
    // ISO_8859_1 maps every byte, so reading never fails on a malformed line.
    logMark = LOG.exists() ? Files.readAllLines(LOG.toPath(), StandardCharsets.ISO_8859_1).size() : 0;
    errors.clear();
  }

  /** Fails on an exception that passed through the MIDlet's code, caught or not, since the mark. */
  static void noErrors(String... alsoExpected) throws Exception {
    String thrown = midletExceptions(Arrays.asList(alsoExpected));
    if (thrown != null) {
      fail("exception in the MIDlet: " + thrown);
    }
    if (!errors.isEmpty()) {
      // The first error is chained as the cause, so its stack trace shows.
      AssertionError e = new AssertionError("exception in MicroEmulator: " + errors.get(0));
      e.initCause(errors.get(0));
      throw e;
    }
  }

  /**
   * The first exception in the JVM's log (-Xlog:exceptions, set in pom.xml) that passed through a
   * method of the MIDlet's classes (default package) after the mark, other than the expected ones.
   */
  private static String midletExceptions(List<String> also) throws Exception {
    if (!LOG.exists()) {
      throw new AssertionError("no " + LOG + ": run the tests through Maven (pom.xml sets -Xlog)");
    }
    List<String> lines = Files.readAllLines(LOG.toPath(), StandardCharsets.ISO_8859_1);
    Pattern type = Pattern.compile("Exception <a '([\\w/$]+)'\\{(\\w+)\\}");
    Pattern where = Pattern.compile("thrown in \\w+ method <.* '([^']+)' '.*' in '([\\w/$]+)'>");
    Map<String, String> thrownBy = new HashMap<>();
    // Each exception takes two lines, its type and then where it was thrown, hence i + 1. Math.min
    // keeps the loop from starting past the end if the log is shorter than at the mark.
    for (int i = Math.min(logMark, lines.size()); i + 1 < lines.size(); i++) {
      Matcher t = type.matcher(lines.get(i));
      Matcher w = where.matcher(lines.get(i + 1));
      if (!t.find() || !w.find()) {
        continue;
      }
      String name = t.group(1).replace('/', '.');
      // Keyed by the id in braces, so an exception passing up the stack is matched against
      // expected names with the method that first threw it.
      thrownBy.putIfAbsent(t.group(2), w.group(1));
      String cls = w.group(2);
      String at = name + "@" + thrownBy.get(t.group(2));
      // MIDlet classes are in the default package, so their names have no '/'; test and harness
      // classes are excluded.
      if (cls.indexOf('/') < 0 && !cls.endsWith("Test") && !cls.startsWith("GameHarness")
          && !EXPECTED.contains(name) && !EXPECTED.contains(at) && !also.contains(name) && !also.contains(at)) {
        return name + " in " + cls + "." + w.group(1) + " (" + LOG + ")";
      }
    }
    return null;
  }

  // ---- a loopback server in the place of the game's servers ----

  /**
   * Listens on 127.0.0.1:18800 (the JAD's Login-Server) and reads the client's packets in
   * ServerConnection's framing: a 2-byte length (counting the 4-byte header) and a 2-byte code,
   * little-endian while the connection's cipher is on (its key is all zeros), then the body.
   * Time-sync packets (-257) are echoed, as a server must.
   */
  static final class Server implements AutoCloseable {
    final ServerSocket listener;
    Socket socket;
    DataInputStream in;

    Server() throws IOException {
      // Bound to loopback only, with a backlog of one connection.
      listener = new ServerSocket(18800, 1, InetAddress.getByName("127.0.0.1"));
      listener.setReuseAddress(true);
    }

    /**
     * Runs frames until the client connects (at most maxFrames); true once it has. The socket reads
     * time out after 100 ms.
     */
    boolean accept(int maxFrames) throws Throwable {
      // Each frame waits at most 100 ms for the client to connect.
      listener.setSoTimeout(100);
      for (int i = 0; i < maxFrames && socket == null; i++) {
        frame();
        try {
          socket = listener.accept();
          socket.setSoTimeout(100);
          in = new DataInputStream(socket.getInputStream());
        } catch (SocketTimeoutException e) {
          // not yet
        }
      }
      return socket != null;
    }

    /** The next packet other than time sync, as {code, body...}; fails after the frames run out. */
    Packet next(int maxFrames) throws Throwable {
      for (int i = 0; i < maxFrames; i++) {
        if (socket == null) {
          if (!accept(1)) {
            continue;
          }
        } else {
          frame();
        }
        try {
          byte[] head = new byte[4];
          in.readFully(head);
          // The low byte comes first, and the length counts the header: a 10-byte body gives 14,
          // written as 0x0E 0x00.
          int len = (head[0] & 255) | (head[1] & 255) << 8;
          short code = (short) ((head[2] & 255) | (head[3] & 255) << 8);
          // Once a header has arrived the body gets 5 s, so a body split across reads is not cut
          // off by the 100 ms timeout.
          socket.setSoTimeout(5000);
          byte[] body = new byte[len - 4];
          in.readFully(body);
          socket.setSoTimeout(100);
          // The time-sync packet goes back unchanged and is not returned.
          if (code == -257) {
            socket.getOutputStream().write(head);
            socket.getOutputStream().write(body);
            continue;
          }
          return new Packet(code, body);
        } catch (SocketTimeoutException e) {
          // nothing yet
        }
      }
      throw new AssertionError("no packet from the client within " + maxFrames + " frames");
    }

    void send(int code, Body body) throws IOException {
      send(code, body.bytes());
    }

    /** Sends a packet to the client in the same framing. */
    void send(int code, byte[] body) throws IOException {
      byte[] p = new byte[4 + body.length];
      // The length keeps only 16 bits, so a packet of 65536 bytes or more would announce a wrong
      // length.
      p[0] = (byte) p.length;
      p[1] = (byte) (p.length >> 8);
      p[2] = (byte) code;
      p[3] = (byte) (code >> 8);
      System.arraycopy(body, 0, p, 4, body.length);
      socket.getOutputStream().write(p);
      socket.getOutputStream().flush();
    }

    @Override
    public void close() throws IOException {
      if (socket != null) {
        socket.close();
      }
      listener.close();
    }
  }

  /** A server packet's body in PacketHandler's notation (big-endian), as the stand-in writes it. */
  static final class Body {
    private final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();

    /**
     * Only the low 8 bits are written.
     */
    Body b(int v) {
      buf.write(v);
      return this;
    }

    Body bool(boolean v) {
      return b(v ? 1 : 0);
    }

    /**
     * Big-endian: s(0x1234) writes 0x12 then 0x34.
     */
    Body s(int v) {
      return b(v >> 8).b(v);
    }

    Body i(int v) {
      return s(v >> 16).s(v);
    }

    Body l(long v) {
      return i((int) (v >> 32)).i((int) v);
    }

    Body str(String t) {
      byte[] u = t.getBytes(StandardCharsets.UTF_8);
      // The length counts UTF-8 bytes, not chars: "é" gives 2.
      s(u.length);
      buf.write(u, 0, u.length);
      return this;
    }

    Body bstr(String t) {
      byte[] u = t.getBytes(StandardCharsets.UTF_8);
      // A one-byte length, so only its low 8 bits are kept.
      b(u.length);
      buf.write(u, 0, u.length);
      return this;
    }

    byte[] bytes() {
      return buf.toByteArray();
    }
  }

  /** A client packet: its code and a big-endian reader over its body. */
  static final class Packet {
    final int code;
    final byte[] body;
    int pos;

    Packet(int code, byte[] body) {
      this.code = code;
      this.body = body;
    }

    int u8() {
      return body[pos++] & 255;
    }

    int s16() {
      // Sign-extended: bytes 0xFF 0xFF read as -1.
      int v = (short) ((body[pos] & 255) << 8 | (body[pos + 1] & 255));
      pos += 2;
      return v;
    }

    int s32() {
      int v = (body[pos] & 255) << 24 | (body[pos + 1] & 255) << 16 | (body[pos + 2] & 255) << 8 | (body[pos + 3] & 255);
      pos += 4;
      return v;
    }

    /** PacketHandler's str: a short byte length, then UTF-8. */
    String str() {
      // The body must hold n more bytes, or the String constructor throws.
      int n = s16();
      String s = new String(body, pos, n, StandardCharsets.UTF_8);
      pos += n;
      return s;
    }
  }
}
