import static org.junit.Assert.assertTrue;

/**
 * Shared set-up of the social tests: the game connection open to the loopback server and the hero
 * in the world, once per test JVM (a game connection reconnects until it is closed, so it is kept).
 */
final class SocialSetup {
  static final int HERO = WorldSetup.HERO_ID;
  static GameHarness.Server server;

  private SocialSetup() {
  }

  /**
   * Enters the world (WorldSetup.enter: game connection through RoomScreen.connectTo, character
   * through RoomScreen.enterGame) on the first call of the test JVM; later calls only clear what the
   * tests change (screen, menus, a pending wait or message).
   */
  static GameHarness.Server connect() throws Throwable {
    // The server is kept in a static field, so only the first test of the JVM enters the world and
    // later tests reuse the same connection and hero.
    if (server == null) {
      server = WorldSetup.enter(3, 3);
    }
    GameHarness.takeOver();
    GameHarness.call("PlayerMenu", "reset");
    GameHarness.call("Game", "setScreen", 3);
    GameHarness.call("Game", "finishLoading"); // the reply a previous test waited for
    GameHarness.set("Game", "messageOpen", false);
    return server;
  }

  /** A player record (MapUnit) with this id and name, as list and chat replies carry them. */
  static Object player(int id, String name) throws Throwable {
    Object p = GameHarness.create("MapUnit");
    GameHarness.setOn(p, "entityId", id);
    GameHarness.setOn(p, "name", name);
    return p;
  }

  /** COMMAND_MENU: the server's commands on this player; run until the menu is open (state 72). */
  static void menu(int id, String name, int... commands) throws Throwable {
    // The command count is written as one byte and each command as a short, after the id, the name
    // and two zero fields.
    GameHarness.Body b = new GameHarness.Body().i(id).str(name).i(0).b(0).b(commands.length);
    for (int c : commands) {
      b.s(c);
    }
    server.send(1706, b);
    // All three must hold together, so a menu still open from an earlier send with other commands
    // does not end the wait.
    PacketTest.until(() -> Integer.valueOf(72).equals(GameHarness.call("Game", "getState"))
        && GameHarness.get("PlayerMenu", "state").equals(1)
        && java.util.Arrays.equals(commands, (int[]) GameHarness.get("PlayerMenu", "currentCommands")));
  }

  /** TEAM: the hero's team (no ids: none); run until the client has it. */
  static void team(int leader, int... ids) throws Throwable {
    GameHarness.Body b = new GameHarness.Body().i(leader).b(ids.length);
    for (int id : ids) {
      b.i(id);
    }
    server.send(1310, b);
    // index ends as the position of HERO in ids, or -1 if the hero is not in the team; team(5, 7,
    // 1000) waits for teamIndex 1.
    int index = -1;
    for (int i = 0; i < ids.length; i++) {
      index = ids[i] == HERO ? i : index;
    }
    // This is a final copy of index for the lambda.
    int hero = index;
    PacketTest.until(() -> ((java.util.Vector<?>) GameHarness.get("Game", "teamList")).size() == ids.length
        && GameHarness.get("MapUnit", "teamIndex").equals(hero));
  }

  /**
   * GameHarness.noErrors, but the harness counts the 100 ms read timeouts of its own Server.next
   * as MIDlet exceptions (requests.md, item tests -> build), so those are let through.
   */
  static void noErrors() throws Exception {
    GameHarness.noErrors("java.net.SocketTimeoutException");
  }

  /** True while an InputForm dialog holds the game (it halts the clock until it is closed). */
  static boolean dialogOpen() throws Exception {
    // The clock stops while a dialog is open, so a stopped clock is what marks an open dialog.
    return !(Boolean) GameHarness.get("Clock", "running");
  }

  /**
   * Types these texts into the open dialog's fields and presses OK. MicroEmulator switches
   * displayables asynchronously (and a refused entry puts an Alert in front of the form), so this
   * waits for the switches instead of reading the form from the display.
   */
  static void submit(String... texts) throws Throwable {
    awaitDialog();
    javax.microedition.lcdui.TextField[] fields =
        (javax.microedition.lcdui.TextField[]) GameHarness.get("InputForm", "inputFields");
    // Fields after the given texts keep their text, and more texts than fields throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < texts.length; i++) {
      fields[i].setString(texts[i]);
    }
    GameHarness.command("okCommand");
    awaitCanvas();
  }

  /** Presses the open dialog's back command. */
  static void back() throws Throwable {
    awaitDialog();
    GameHarness.command("backCommand");
    awaitCanvas();
  }

  /** Waits (at most 2 s) for the open dialog to take the display from the game canvas. */
  private static void awaitDialog() throws Throwable {
    assertTrue("no dialog open", dialogOpen());
    javax.microedition.lcdui.Canvas game = GameHarness.canvas();
    // This polls every 5 ms, 400 times at most (2 s), and does not fail if the canvas is still
    // shown then.
    for (int i = 0; i < 400 && game.isShown(); i++) {
      Thread.sleep(5);
    }
  }

  /**
   * After a dialog closes, MicroEmulator shows the game canvas again asynchronously, and the
   * canvas's showNotify then clears the keys: a key pressed before that is lost. So this waits
   * (at most 2 s) until the canvas is back on the display.
   */
  private static void awaitCanvas() throws Throwable {
    // If a dialog is still open after the command (a refused entry), the canvas will not come
    // back, so there is nothing to wait for.
    if (dialogOpen()) {
      return;
    }
    javax.microedition.lcdui.Canvas game = GameHarness.canvas();
    for (int i = 0; i < 400 && !game.isShown(); i++) {
      Thread.sleep(5);
    }
  }
}
