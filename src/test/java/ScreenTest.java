import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/**
 * The screen state machine and the input latch as the title screen (MenuScreen screenMode 0) and
 * the other screens use them: device key codes to key masks across frames, injected keys, pointer
 * latching and taps, modal messages, the back-stack, and the clock around a native form.
 */
public class ScreenTest {
  /**
   * Key masks: FIRE is bit 16, the soft keys bits 17 and 18; all masks fit in 0x7ffff.
   */
  private static final int FIRE = 65536;
  private static final int LEFT_SOFT = 131072;
  private static final int RIGHT_SOFT = 262144;

  private static void press(int code) throws Throwable {
    GameHarness.callOn(GameHarness.canvas(), "keyPressed", code);
  }

  private static void release(int code) throws Throwable {
    GameHarness.callOn(GameHarness.canvas(), "keyReleased", code);
  }

  private static boolean pressed(int mask) throws Throwable {
    return (Boolean) GameHarness.call("Game", "isKeyPressed", mask);
  }

  private static boolean down(int mask) throws Throwable {
    return (Boolean) GameHarness.call("Game", "isKeyDown", mask);
  }

  private static Object focus() throws Exception {
    return GameHarness.get("MenuScreen", "focusIndex");
  }

  private static Object remember() throws Exception {
    return GameHarness.get("LoginMenu", "rememberLogin");
  }

  /**
   * Each device key gives its mask: pressed in the first frame after the press only, held until
   * the release, repeated once held two frames; the title screen moves focus on UP/DOWN and
   * toggles the remember box on FIRE and the left soft key, and ignores the other keys.
   */
  @Test(timeout = 120000)
  public void deviceKeysGiveTheirMasksAcrossFrames() throws Throwable {
    GameHarness.takeOver();
    // Focus 1 is the password field, where the keys tested below do nothing on the title.
    GameHarness.set("MenuScreen", "focusIndex", 1);
    int[][] keys = {
        {Canvas.KEY_NUM0, 1}, {Canvas.KEY_NUM1, 2}, {Canvas.KEY_NUM5, 32}, {Canvas.KEY_NUM9, 512},
        {Canvas.KEY_POUND, 1024}, {Canvas.KEY_STAR, 2048},
        {GameHarness.action(Canvas.LEFT), 4096}, {GameHarness.action(Canvas.RIGHT), 8192},
        {-7, RIGHT_SOFT}};
    for (int[] k : keys) {
      String what = "key " + k[0];
      press(k[0]);
      // A press is only latched; it shows from the next frame.
      assertFalse(what, pressed(k[1]));
      GameHarness.frame();
      assertTrue(what, pressed(k[1]) && down(k[1]));
      // No other mask bit may be set by this key.
      assertFalse(what, pressed(0x7ffff & ~k[1]) || down(0x7ffff & ~k[1]));
      // Keys 1..9 (masks 2..512) give their digit, e.g. mask 32 gives 5; KEY_NUM0 and the rest
      // give 0.
      int digit = k[1] >= 2 && k[1] <= 512 ? Integer.numberOfTrailingZeros(k[1]) : 0;
      assertEquals(what, digit, GameHarness.call("Game", "numberKey"));
      GameHarness.frame();
      // Second frame: no longer newly pressed and not yet repeating.
      assertFalse(what, pressed(k[1]) || (Boolean) GameHarness.call("Game", "isKeyRepeated", k[1]));
      assertTrue(what, down(k[1]));
      GameHarness.frame();
      // Third frame: held two frames, so it repeats.
      assertTrue(what, (Boolean) GameHarness.call("Game", "isKeyRepeated", k[1]));
      release(k[0]);
      GameHarness.frame();
      assertFalse(what, pressed(k[1]) || down(k[1]));
    }
    assertEquals(5, GameHarness.call("Game", "getState"));
    assertEquals(1, focus());
    assertEquals(0, GameHarness.get("MenuScreen", "screenMode"));

    GameHarness.key(GameHarness.action(Canvas.UP));
    assertEquals(0, focus());
    GameHarness.key(GameHarness.action(Canvas.DOWN));
    GameHarness.key(GameHarness.action(Canvas.DOWN));
    assertEquals(2, focus());
    Object before = remember();
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals(!(Boolean) before, remember());
    // The left soft key toggles the box back.
    GameHarness.key(-6);
    assertEquals(before, remember());
    // a press and release between two frames still counts once
    press(GameHarness.action(Canvas.FIRE));
    release(GameHarness.action(Canvas.FIRE));
    GameHarness.frame();
    assertEquals(!(Boolean) before, remember());
    // The second frame does not count the same press again.
    GameHarness.frame();
    assertEquals(!(Boolean) before, remember());
    GameHarness.key(-6);
    assertEquals(before, remember());

    // a key a screen injects counts in that frame only; a pending key counts in the next frame
    GameHarness.set("Game", "injectedKey", FIRE);
    GameHarness.frame();
    assertEquals(!(Boolean) before, remember());
    assertFalse(pressed(FIRE));
    GameHarness.frame();
    assertEquals(!(Boolean) before, remember());
    // A pending key acts in the next frame, moving focus from 2 to 1, and only once.
    GameHarness.set("Game", "pendingKey", 16388);
    GameHarness.frame();
    assertEquals(1, focus());
    GameHarness.frame();
    assertEquals(1, focus());
    GameHarness.noErrors();
  }

  /**
   * A pointer press is seen from the next frame on; on the title a first tap on a field or menu
   * row focuses it and a second confirms it; the exit dialog's options are picked by
   * touchedOption the same way.
   */
  @Test(timeout = 120000)
  public void tapsFocusThenConfirmOnTheTitleMenu() throws Throwable {
    GameHarness.takeOver();
    GameHarness.set("MenuScreen", "focusIndex", 0);
    Object before = remember();
    // the remember box row (140, 199, 360, 40)
    GameHarness.callOn(GameHarness.canvas(), "pointerPressed", 300, 215);
    assertEquals(0, focus());
    GameHarness.frame();
    assertEquals(2, focus());
    assertEquals(before, remember());
    // A pointer press leaves key mode.
    assertEquals(false, GameHarness.call("Game", "isKeyMode"));
    GameHarness.callOn(GameHarness.canvas(), "pointerReleased", 300, 215);
    GameHarness.frame();
    assertEquals(2, focus());
    // A tap on the row already focused confirms it and toggles the box.
    GameHarness.tap(300, 215);
    assertEquals(!(Boolean) before, remember());
    // a press and release between two frames is still a tap
    GameHarness.callOn(GameHarness.canvas(), "pointerPressed", 300, 215);
    GameHarness.callOn(GameHarness.canvas(), "pointerReleased", 300, 215);
    GameHarness.frame();
    assertEquals(before, remember());
    GameHarness.frame();
    assertEquals(before, remember());

    // menu rows are 32 pixels high from (16, 199); row 3 is item 71, help
    GameHarness.tap(40, 199 + 3 * 32 + 10);
    assertEquals(4, focus());
    assertEquals(3, GameHarness.get("MenuScreen", "selectedIndex"));
    assertEquals(0, GameHarness.get("MenuScreen", "screenMode"));
    GameHarness.tap(40, 199 + 3 * 32 + 10);
    assertEquals(1, GameHarness.get("MenuScreen", "screenMode"));
    GameHarness.key(-7);
    // Closes help first so the exit item can be chosen.
    AccountTest.chooseItem(74); // exit, the last row, below the four shown
    assertEquals(4, GameHarness.get("MenuScreen", "screenMode"));
    assertEquals(1, GameHarness.get("MenuScreen", "selectedIndex"));

    // the exit dialog lists its two options in the list area its paint registered
    int x = (Integer) GameHarness.get("Game", "listX") + 20;
    int y = (Integer) GameHarness.get("Game", "listY");
    // Two options share the list height, so each row is listH / 2 high and taps aim at row
    // centres.
    int row = (Integer) GameHarness.get("Game", "listH") / 2;
    GameHarness.tap(x, y + row / 2);
    assertEquals(0, GameHarness.get("MenuScreen", "selectedIndex"));
    assertEquals(4, GameHarness.get("MenuScreen", "screenMode"));
    GameHarness.tap(x, y + row + row / 2);
    assertEquals(1, GameHarness.get("MenuScreen", "selectedIndex"));
    // A second tap on option 1 confirms it and returns to the title menu.
    GameHarness.tap(x, y + row + row / 2);
    assertEquals(0, GameHarness.get("MenuScreen", "screenMode"));
    assertEquals(5, GameHarness.call("Game", "getState"));
    GameHarness.noErrors();
  }

  /**
   * A message blocks the screen under it until FIRE, a soft key or a tap; other keys leave it
   * open; queued messages follow one another.
   */
  @Test(timeout = 120000)
  public void messagesCloseOnFireSoftKeyOrTapAndQueue() throws Throwable {
    GameHarness.takeOver();
    GameHarness.set("MenuScreen", "focusIndex", 1);
    GameHarness.set("Game", "redraw", 0);
    GameHarness.call("Game", "showMessage", "first");
    // Showing a message asks for a full redraw.
    assertEquals(3, GameHarness.get("Game", "redraw"));
    GameHarness.call("Game", "showMessage", "second", true);
    GameHarness.call("Game", "showMessage", "third", true);
    assertEquals("first", GameHarness.get("Game", "message"));
    // Neither key closes the message or moves the focus under it.
    GameHarness.key(GameHarness.action(Canvas.DOWN));
    GameHarness.key(Canvas.KEY_NUM5);
    assertEquals("first", GameHarness.get("Game", "message"));
    assertEquals(1, focus());
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals("second", GameHarness.get("Game", "message"));
    GameHarness.tap(320, 180);
    assertEquals("third", GameHarness.get("Game", "message"));
    GameHarness.key(-7);
    assertEquals(true, GameHarness.call("Game", "isMessageDismissed"));
    assertNull(GameHarness.get("Game", "message"));
    GameHarness.call("Game", "showMessage", "alone", true);
    assertEquals("alone", GameHarness.get("Game", "message"));
    GameHarness.key(-6);
    assertEquals(true, GameHarness.call("Game", "isMessageDismissed"));
    // none of the closing presses reached the title screen (FIRE on the password field opens a form)
    assertNull(GameHarness.form());
    assertEquals(1, focus());
    GameHarness.noErrors();
  }

  /**
   * setScreen/pushScreen/closeScreen keep a back-stack and ask for a full redraw (3) on every
   * change; the title and login screens start a new stack; closing with an empty stack goes to the
   * world. The timed-effects list (61) closes back on the right soft key.
   */
  @Test(timeout = 120000)
  public void screensKeepABackStack() throws Throwable {
    GameHarness.takeOver();
    // the timed-effects list shows the hero's effects: a character stands in as the hero
    Object hero = ((Object[]) GameHarness.get("RoomScreen", "characters"))[0];
    GameHarness.callOn(hero, "setup", "H", 1, (byte) 0, (byte) 0);
    GameHarness.set("Game", "hero", hero);
    assertEquals(0, GameHarness.call("Game", "getScreenDepth"));
    GameHarness.set("Game", "redraw", 0);
    GameHarness.call("Game", "pushScreen", 61);
    assertEquals(61, GameHarness.call("Game", "getState"));
    assertEquals(5, GameHarness.call("Game", "previousScreen"));
    assertEquals(3, GameHarness.get("Game", "redraw"));
    GameHarness.frame();
    // The dialog is pushed too, so after 63 the stack holds 5, 61 and 23: depth 3.
    GameHarness.call("Game", "showDialog", 23);
    GameHarness.call("Game", "pushScreen", 63);
    assertEquals(3, GameHarness.call("Game", "getScreenDepth"));
    GameHarness.set("Game", "redraw", 0);
    GameHarness.call("Game", "closeScreen");
    assertEquals(23, GameHarness.call("Game", "getState"));
    assertEquals(3, GameHarness.get("Game", "redraw"));
    GameHarness.call("Game", "closeScreen");
    assertEquals(61, GameHarness.call("Game", "getState"));
    GameHarness.key(-7);
    assertEquals(5, GameHarness.call("Game", "getState"));
    assertEquals(0, GameHarness.call("Game", "getScreenDepth"));

    GameHarness.call("Game", "pushScreen", 61);
    GameHarness.call("Game", "setScreen", 9);
    assertEquals(0, GameHarness.call("Game", "getScreenDepth"));
    GameHarness.call("Game", "setScreen", 5);
    GameHarness.set("Game", "redraw", 0);
    // Setting the screen already shown still asks for a full redraw.
    GameHarness.call("Game", "setScreen", 5);
    assertEquals(3, GameHarness.get("Game", "redraw"));
    // Closing with an empty stack goes to the world screen, state 3.
    GameHarness.call("Game", "closeScreen");
    assertEquals(3, GameHarness.call("Game", "getState"));
    // Back to the title so the last frame runs there.
    GameHarness.call("Game", "setScreen", 5);
    GameHarness.frame();
    GameHarness.noErrors();
  }

  /**
   * A native form halts the clock (frames do nothing while it is shown); its back command brings
   * the canvas back and lets the frames run again, without using the input.
   */
  @Test(timeout = 120000)
  public void nativeFormHaltsTheClockUntilItCloses() throws Throwable {
    GameHarness.takeOver();
    GameHarness.set("MenuScreen", "focusIndex", 0);
    GameHarness.set("LoginMenu", "userName", "before");
    // FIRE on the user field opens a native form and stops the clock.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertNotNull(GameHarness.form());
    assertEquals(false, GameHarness.get("Clock", "running"));
    Object tick = GameHarness.get("Clock", "tick");
    GameHarness.frames(3);
    // Frames while the form is shown do not advance the tick.
    assertEquals(tick, GameHarness.get("Clock", "tick"));

    javax.microedition.lcdui.TextField[] fields =
        (javax.microedition.lcdui.TextField[]) GameHarness.get("InputForm", "inputFields");
    fields[0].setString("ignored");
    // Back keeps the old name; "ignored" is dropped.
    GameHarness.callOn(GameHarness.get("InputForm", "listener"), "commandAction",
        GameHarness.get("InputForm", "backCommand"), GameHarness.form());
    assertEquals(true, GameHarness.get("Clock", "running"));
    // MicroEmulator switches the display on its own event thread: run frames until it has
    int n = 0;
    Display display = Display.getDisplay((MIDlet) GameHarness.get("CMidlet", "s_midlet"));
    // At most 100 frames, so a display that never switches fails below instead of hanging.
    while (display.getCurrent() != GameHarness.canvas() && n < 100) {
      GameHarness.frame();
      n++;
    }
    GameHarness.frame();
    assertSame(GameHarness.canvas(), display.getCurrent());
    // Each of the n + 1 frames after the form closed advanced the tick by exactly one.
    assertEquals((Integer) tick + n + 1, GameHarness.get("Clock", "tick"));
    assertEquals("before", GameHarness.get("LoginMenu", "userName"));
    assertEquals(5, GameHarness.call("Game", "getState"));
    GameHarness.noErrors();
  }
}
