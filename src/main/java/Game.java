import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Game extends Clock {
  // ---- state ids the dispatcher knows ----
  static final int STATE_ROOMS = 2;      // RoomScreen: room list and character screens
  static final int STATE_WORLD = 3;      // in-game world (also "back to the world after a request")
  static final int STATE_TITLE = 5;      // MenuScreen title/login/settings
  static final int STATE_WAIT = 7;       // wait for the server while the room screens stay shown
  static final int STATE_LOGIN = 9;      // LoginMenu
  static final int STATE_PAGES = 12;     // PageBrowser (PlayerMenu openPage(12))
  static final int STATE_ITEMS = 47;     // ItemGrid screens by screenMode/popupMode
  static final int STATE_FACTIONS = 52; // FactionScreen (shortcut command 4)
  static final int STATE_ENTRIES = 54;   // Companion (shortcut command 7)
  static final int STATE_MAP = 57;       // MapScreen (shortcut command 0)
  static final int STATE_EDITOR = 59;    // InventoryMenu shortcut/equip editor
  static final int STATE_EVENTS = 61;    // TimedEvent list (shortcut command 2)

  // ---- life cycle ----

  static String version;
  static MapScreen mapScreen;
  static GlyphFont charTable;
  static boolean showFps;
  static boolean showPing;
  /**
   * The next tick switches to nextMode before any input is handled.
   */
  static boolean resumeRequested;
  static int nextMode;
  static boolean fromMenu;
  static boolean loginRequested;

  Game(CMidlet m, Display d) {
    setFullScreenMode(true);
    version = m.getAppProperty("MIDlet-Version");
  }

  void initGame() {
    ImageCache.allocateSlots();
    SaveStore.ensureRecords();
    SaveStore.syncRecord(false, 6);
    SoundManager.init();
    GlyphFont glyph = new GlyphFont();
    openPack("/g");
    // Entry 0 has to be read between openPack and closePack.
    glyph.load(readEntry(0));
    closePack();
    charTable = glyph;
    MarkupText.init(Game.font, glyph, 0);
    // The same text ids (table 0, 4 and 44) as confirmOptions.
    yesNoOptions = new String[] { text(0, 4), text(0, 44) };
    LoginMenu.loadServerList();
    MapScreen.initNodes();
    // initWorld needs the image slots allocated above.
    Game.initWorld();
    // the settings and chat settings saved last time (records 3 and 4)
    SaveStore.syncRecord(false, 3);
    SaveStore.syncRecord(false, 4);
    MenuScreen.applySettings(false);
    setScreen(STATE_TITLE);
    running = true;
    // Set just before the thread starts, so the first frameTime does not include start-up.
    lastFrameTime = System.currentTimeMillis();
    thread = new GameThread();
    thread.start();
  }

  static void resumeGame() {
    CMidlet.s_game.resume();
    redraw = 3;
  }

  static void resumeSound() {
    SoundManager.playQueued();
  }

  /**
   * Keys held while the canvas was hidden are dropped, so none stays set in keyBits.
   */
  protected void showNotify() {
    redraw = 3;
    clearKeys();
  }

  static boolean isTouchDisabled() {
    return !CMidlet.s_game.hasPointerEvents();
  }

  // Before a native Form replaces the canvas: input pending for the canvas is dropped.
  static void prepareDialog() {
    clearKeys();
    redraw = 3;
  }

  // ---- frame ----

  static void tick(int steps) {
    // frameTime is measured even while stopped. When running is set again, the first frame's time
    // does not include the pause.
    long time = System.currentTimeMillis();
    frameTime = (int) (time - lastFrameTime);
    lastFrameTime = time;
    if (!running) {
      return;
    }
    // Animation counter. drawCursor blinks on its bit 1, and the waiting overlay lights dot tick %
    // 8.
    Clock.tick += steps;
    latchInput();
    // A requested screen switch is applied before the update, so the new screen already gets this
    // frame's input.
    if (resumeRequested) {
      resumeRequested = false;
      setScreen(nextMode);
    }
    // While a message is open no screen is updated. FIRE, either soft key (458752) or any tap
    // moves on to the next queued message.
    if (messageOpen) {
      if (isKeyPressed(458752) || pressX != -1) {
        nextMessage();
      }
    } else {
      updateScreen();
    }
    if (CMidlet.s_game == null) {
      return; // Clock.exit ran in this frame
    }
    SoundManager.onTick();
    // serviceRepaints returns only after paint has run. This frame's picture is therefore drawn
    // with the same one-shot input the update saw, and endFrame clears that input afterwards.
    CMidlet.s_game.repaint();
    CMidlet.s_game.serviceRepaints();
    endFrame();
  }

  public void paint(Graphics g) {
    // paintOverlay() without arguments draws on this Graphics.
    Game.screenGraphics = g;
    setGraphics(Game.bufferGraphics);
    paintScreen(g);
    // For screen 72 paintScreen has already drawn PlayerMenu.
    if (PlayerMenu.visible && screenId != 72) {
      PlayerMenu.paint(g);
    }
    // Overlay, then popups: messages, notices, toasts and the loading overlay end up on top of
    // everything.
    Game.paintOverlay(g);
    paintPopups(g);
  }

  // ---- screen state machine ----

  static int screenId = -1;
  static int lastScreen = -1;
  private static int[] screenStack = new int[16];
  private static int screenDepth;
  static int screenMode;
  static int popupMode;
  static int screenState;
  static int socialMode;
  static int rewardMode;
  static int menuFlag;
  static boolean actionLocked;
  private static int[] menuPath = new int[8];
  private static int menuDepth;

  static void setScreen(int state) {
    // lastScreen changes only on a real change. Re-entering the same state keeps the screen it
    // came from for isFromScreen.
    if (state != screenId) {
      lastScreen = screenId;
    }
    screenId = state;
    redraw = 3;
    // Touch areas registered by the previous screen (list, dialog, arrows, spin) are dropped, so a
    // tap on the new screen never hits an old rectangle. The new screen registers its own.
    keyRepeat = false;
    touchFire = false;
    listW = 0;
    dialogW = 0;
    arrowAreaOn = false;
    spinW = 0;
    switch (state) {
      case STATE_MAP:
        mapScreen = null;
        mapScreen = new MapScreen(1);
        break;
      case STATE_PAGES:
        PageBrowser.reset();
        break;
      // Title and login empty the screen stack, so a later pop never leads back into the game.
      case STATE_TITLE:
      case STATE_LOGIN:
        screenDepth = 0;
        break;
    }
  }

  static void pushScreen(int state) {
    // Only 16 screens are recorded. When the stack is full the current screen is not pushed, but
    // the screen still changes.
    if (screenDepth < screenStack.length) {
      screenStack[screenDepth++] = screenId;
    }
    setScreen(state);
  }

  static void popScreen() {
    // An empty stack falls back to the world.
    if (screenDepth > 0) {
      setScreen(screenStack[--screenDepth]);
    } else {
      setScreen(STATE_WORLD);
    }
  }

  static int getScreenDepth() {
    return screenDepth;
  }

  // A dialog screen opened over the current one; closing it returns there.
  static void showDialog(int id) {
    pushScreen(id);
  }

  static void closeScreen() {
    popScreen();
  }

  static void leaveScreen() {
    screenDepth = 0;
    setScreen(STATE_WORLD);
  }

  static void leaveScreen(boolean keepStack, boolean toWorld) {
    if (!keepStack) {
      screenDepth = 0;
    }
    // With keepStack false the stack is emptied first, so toWorld false then pops straight into
    // the world.
    if (toWorld) {
      setScreen(STATE_WORLD);
    } else {
      popScreen();
    }
  }

  static void returnToMain() {
    popupMode = 0;
    screenMode = 0;
    leaveScreen();
  }

  static void closeShop() {
    popupMode = 0;
    // what the forge held goes back to the bag
    bag.clearReserved();
    returnToMain();
  }

  static void closeMenus() {
    PlayerMenu.reset();
    if (screenId == 72) {
      closeScreen();
    }
    redraw = 3;
  }

  static void closePopup() {
    PageBrowser.state = -1;
    redraw = 3;
  }

  /**
   * screenId is left as it is; the caller sets the next screen.
   */
  static void resetScreen() {
    screenDepth = 0;
    lastScreen = -1;
    menuDepth = 0;
    PlayerMenu.reset();
    clearPopups();
    loadingState = 0;
    popupMode = 0;
    screenMode = 0;
  }

  static boolean isState(int state) {
    return screenId == state;
  }

  static int getState() {
    return screenId;
  }

  static int previousScreen() {
    return lastScreen;
  }

  static boolean isFromScreen(int state) {
    return lastScreen == state;
  }

  // Character panel: ItemGrid screen mode tab (1 = stats) of the own character.
  static void openPanel(int tab, boolean self) {
    openBag(tab, self);
  }

  static void openBag(int mode, boolean push) {
    screenMode = mode;
    popupMode = 0;
    // right of the equipment, forge, warehouse and entry panels; right of both trade panels
    bag.layout(4, 6, mode == 5 ? 330 : 262, 103);
    // Modes other than 0 and 1 keep the grids their opener assigned.
    if (mode == 0) {
      // the bag beside the equipment (ItemGrid paints the equipment grid outside screen mode 1)
      leftGrid = focusGrid = bag;
      rightGrid = equipGrid;
    } else if (mode == 1) {
      // the hero's stats list alone (paintItemScreen draws no grid in mode 1)
      rightGrid = focusGrid = null;
      ItemGrid.buildStats(hero, ItemGrid.tabMode);
    }
    // push records the current screen so closeScreen returns there; otherwise the current screen
    // is replaced.
    if (push) {
      pushScreen(STATE_ITEMS);
    } else {
      setScreen(STATE_ITEMS);
    }
    // Run after the grids are assigned and the screen is set.
    ItemGrid.refreshFocus();
  }

  static void openStore() {
    openBag(2, true);
  }

  static void openItemMenu() {
    pushScreen(STATE_EDITOR);
    InventoryMenu.open(true);
  }

  // The settings list of MenuScreen (title item 73), opened from the game.
  static void openSystemMenu() {
    // Going through setScreen(STATE_TITLE) also empties the screen stack.
    setScreen(STATE_TITLE);
    MenuScreen.screenMode = 3;
    MenuScreen.enterMode(0);
  }

  // Team list of PlayerMenu back to its list state and first page before a new team request.
  static void resetTeamMenu() {
    PlayerMenu.state = 0;
    Game.resetPaging();
    redraw = 3;
  }

  // QuestMenu menu path: entering a menu level remembers the entry chosen, back restores it.
  static void onItemSelected(int index) {
    // Only 8 levels are recorded; deeper selections leave the path as it is.
    if (menuDepth < menuPath.length) {
      menuPath[menuDepth++] = index;
    }
  }

  static void onBack() {
    // At depth 0 menuIndex is left unchanged.
    if (menuDepth > 0) {
      Game.menuIndex = menuPath[--menuDepth];
    }
    redraw = 3;
  }

  static void updateMenuTouch() {
    int hit = touchedOption(3, 0);
    if (hit != -1) {
      // The first tap on a row selects it; a second tap on the selected row confirms it, because
      // isKeyPressed counts touchFire as FIRE.
      if (Game.menuIndex == hit) {
        touchFire = true;
      } else {
        Game.menuIndex = hit;
        redraw = 3;
      }
    }
  }

  static void updateItems() {
    TableMenu.menuItems = null;
    TableMenu.refreshScroll();
    redraw = 3;
  }

  // ---- per-frame dispatch ----

  private static void updateScreen() {
    // A visible PlayerMenu takes all input over any screen except 72, which is PlayerMenu's own
    // screen. The screen under it is not updated.
    if (PlayerMenu.visible && screenId != 72) {
      PlayerMenu.update();
      return;
    }
    // Every id handled here needs a matching case in paintScreen; both fall back to the world.
    switch (screenId) {
      case STATE_ROOMS:
      case STATE_WAIT:
        RoomScreen.update();
        break;
      case STATE_TITLE:
        MenuScreen.updateScreen();
        break;
      case STATE_LOGIN:
        LoginMenu.update();
        break;
      case 4:
      case 27:
        QuestMenu.update();
        break;
      case STATE_ITEMS:
        updateItemScreen();
        break;
      case 49:
        ChatScreen.update();
        break;
      case 50:
        ChatScreen.updateKeypad();
        break;
      case 51:
        ChatScreen.updateDialog();
        break;
      case STATE_EDITOR:
        InventoryMenu.update();
        break;
      case 63:
      case 64:
      case 79:
        MailScreen.update();
        break;
      case 71:
      case 82:
      case 83:
        TableMenu.handleInput();
        break;
      case 72:
        PlayerMenu.update();
        break;
      case STATE_PAGES:
        PageBrowser.update();
        PageBrowser.handleInput();
        break;
      case STATE_FACTIONS:
        FactionScreen.update();
        break;
      case STATE_ENTRIES:
        Companion.update();
        break;
      case STATE_MAP:
        if (mapScreen != null) {
          mapScreen.update();
        }
        break;
      case STATE_EVENTS:
        // FIRE, either soft key or any tap leaves the event list.
        if (isKeyPressed(458752) || pressX != -1) {
          TimedEvent.handleBack();
        }
        break;
      case 20:
        Game.updateEventPrompt();
        break;
      default:
        // Ids without their own case keep the world running underneath. The hero reads input only
        // in STATE_WORLD with no loading, and the 262144 key closes any such screen.
        updateWorld(screenId == STATE_WORLD && loadingState == 0);
        if (screenId != STATE_WORLD && isKeyPressed(262144)) {
          closeScreen();
        }
        break;
    }
  }

  private static void updateWorld(boolean inputEnabled) {
    // The hero is updated here, once, with inputEnabled. The loop below never calls MapUnit.update
    // for it.
    if (Game.hero != null) {
      MapUnit.updateHero(inputEnabled);
      Game.hero.updateDuel();
    }
    // every unit of the map, seen or not, moves, animates and ends its timed effects
    Vector[] lists = {Entity.players, Entity.monsters, Entity.npcs};
    for (int l = 0; l < lists.length; l++) {
      for (int i = 0; i < lists[l].size(); i++) {
        Entity unit = (Entity) lists[l].elementAt(i);
        unit.updateTimers();
        if (unit instanceof MapUnit && unit != Game.hero) {
          ((MapUnit) unit).update();
        } else if (unit instanceof MonsterUnit) {
          ((MonsterUnit) unit).update();
        } else if (unit instanceof UnitSprite) {
          ((UnitSprite) unit).advance();
        }
      }
    }
  }

  private static void updateItemScreen() {
    // An open popup takes the input; the buttons and grids below it are not handled that frame.
    switch (popupMode) {
      case 1:
        ItemGrid.handleMenuInput();
        return;
      case 2:
        ItemGrid.handleDetailInput();
        return;
      case 3:
        ItemGrid.handleAmountPrompt();
        return;
      case 4:
        ItemGrid.handleConfirm();
        return;
      case 6:
        ItemGrid.handleRental();
        return;
    }
    // on-screen buttons of the shop, forge, trade and sale screens (created by their opener)
    if (ItemGrid.buttons != null) {
      ItemGrid.handleButtons();
    }
    // Every screen mode other than 5 and 6 (0..4, 7) uses the shop input.
    switch (screenMode) {
      case 5:
        ItemGrid.handleTradeInput();
        break;
      case 6:
        ItemGrid.handleStorageInput();
        break;
      default:
        ItemGrid.handleShopInput();
        break;
    }
  }

  private static void paintScreen(Graphics g) {
    switch (screenId) {
      case STATE_ROOMS:
      case STATE_WAIT:
        RoomScreen.paint(g);
        break;
      case STATE_TITLE:
        MenuScreen.paintScreen(g);
        break;
      case STATE_LOGIN:
        LoginMenu.paint(g);
        break;
      case 4:
      case 27:
        QuestMenu.paint(g);
        break;
      case STATE_ITEMS:
        paintItemScreen(g);
        break;
      case 49:
        ChatScreen.paint(g);
        break;
      case 50:
        ChatScreen.paintKeypad(g);
        break;
      case 51:
        ChatScreen.paintDialog(g);
        break;
      case STATE_EDITOR:
        InventoryMenu.paint(g);
        break;
      case 63:
      case 64:
      case 79:
        MailScreen.paint(g);
        break;
      case 71:
      case 82:
      case 83:
        TableMenu.paint(g);
        break;
      case 72:
        PlayerMenu.paint(g);
        break;
      case STATE_PAGES:
        PageBrowser.paint(g);
        break;
      case STATE_FACTIONS:
        FactionScreen.paint(g);
        break;
      case STATE_ENTRIES:
        Companion.paint(g);
        break;
      case STATE_MAP:
        if (mapScreen != null) {
          mapScreen.paint(g);
        }
        break;
      case STATE_EVENTS:
        TimedEvent.paint(g);
        break;
      case 20:
        Game.paintEventPrompt(g);
        break;
      default:
        paintWorld(g);
        break;
    }
  }

  private static void paintWorld(Graphics g) {
    Game.drawScene(g, true);
    if (mapScreen != null) {
      mapScreen.paint(g);
    }
    if (Game.hero != null) {
      Game.hero.drawArena(g);
      Game.hero.drawDuelText(g);
      // the hero's cast or channel bar, and its timed buffs' icons
      Game.hero.drawCastBar(g);
      Game.hero.drawBuffIcons(-1);
    }
    ChatScreen.paintBubbles(g);
    ParticleEffect.renderAll(g, !running);
    Quest.paintList(g, 0, 0);
    // shortcut bar of the current page, paired with its byte as in the editor (InventoryMenu.paint)
    InventoryMenu.drawQuickSlots(g, InventoryMenu.slotGrid[InventoryMenu.page], (byte) (1 - InventoryMenu.page), true);
    Game.drawSlotHighlight(g);
    if (alerts != 0) {
      // badge on the menu button (560, 0, 80, 53)
      g.setColor(0xff0000);
      g.fillArc(622, 4, 12, 12, 0, 360);
    }
  }

  private static void paintItemScreen(Graphics g) {
    switch (screenMode) {
      case 1:
        ItemGrid.paintStats(g);
        break;
      case 2:
        ItemGrid.paintShopTabs(g);
        ItemGrid.paintShop(g);
        break;
      case 5:
        // Modes 5 and 6 paint leftGrid without a null check, so their opener has to set it.
        ItemGrid.paintTrade(g);
        Game.leftGrid.paint(g);
        break;
      case 6:
        ItemGrid.paintStorage(g);
        Game.leftGrid.paint(g);
        break;
      case 7:
        ItemGrid.paintStatsTable(g);
        break;
      default:
        if (Game.leftGrid != null) {
          Game.leftGrid.paint(g);
        }
        if (Game.rightGrid != null) {
          Game.rightGrid.paint(g);
        }
        break;
    }
    // Buttons are drawn over the grids and under the popups.
    ItemGrid.paintButtons(g);
    switch (popupMode) {
      case 1:
        ItemGrid.paintMenu(g);
        break;
      case 2:
        ItemGrid.paintDetail(g, 0, 0, -1, false);
        break;
      case 3:
        ItemGrid.paintAmountPrompt(g);
        break;
      case 4:
        ItemGrid.paintConfirm(g);
        break;
      case 6:
        ItemGrid.paintRental(g);
        break;
    }
  }

  // ---- messages, notices, toasts, waiting overlay ----

  static boolean messageOpen;
  static String message;
  private static Vector messageQueue = new Vector();
  static String statusLine = "";
  private static Vector notices = new Vector();
  private static long noticeTime;
  private static String toastText;
  private static int toastY;
  private static long toastEnd;
  static int loadingState;
  static String infoText = "";
  private static int infoWidth = 600;
  private static int infoLines = 12;
  static String[] yesNoOptions;

  static void showMessage(String s) {
    // Replaces any open message; queued messages still follow it.
    message = s;
    messageOpen = true;
    redraw = 3;
  }

  // Queued: shown after the message that is open now.
  static void showMessage(String s, boolean queue) {
    // With nothing open the message is shown at once, even when queue is set.
    if (queue && messageOpen) {
      messageQueue.addElement(s);
    } else {
      showMessage(s);
    }
  }

  // Status text for the map screen, which draws statusLine in its title bar (at x, y = 170, 10).
  static void showMessage(String s, int x, int y) {
    statusLine = s;
    redraw = 3;
  }

  private static void nextMessage() {
    if (messageQueue.size() > 0) {
      message = (String) messageQueue.elementAt(0);
      messageQueue.removeElementAt(0);
    } else {
      messageOpen = false;
      message = null;
    }
    // The press that dismissed the message is used up, so nothing else in this frame, painting
    // included, reacts to it.
    pressX = -1;
    pressY = -1;
    pressedKeys = 0;
    redraw = 3;
  }

  static boolean isMessageDismissed() {
    return !messageOpen;
  }

  static void showNotice(String s) {
    notices.addElement(s);
  }

  // Urgent notices go to the front of the queue.
  static void showNotice(String s, boolean urgent) {
    if (urgent) {
      notices.insertElementAt(s, 0);
      // Resetting noticeTime gives the new front notice a full 3000 ms.
      noticeTime = 0;
    } else {
      notices.addElement(s);
    }
  }

  static void showNotice(String s, int icon, int sel, short anchor, short focus, int flags, String title) {
    notices.addElement(title != null && title.length() > 0 ? title + ": " + s : s);
  }

  static void showToast(String s) {
    showToast(s, -1, 2000);
  }

  static void showToast(String s, int y, int ms) {
    toastText = s;
    toastY = y;
    toastEnd = System.currentTimeMillis() + ms;
  }

  static void clearPopups() {
    messageQueue.removeAllElements();
    notices.removeAllElements();
    toastText = null;
    messageOpen = false;
  }

  static void showLoading() {
    setLoadingState(3);
  }

  static void setLoadingState(int s) {
    loadingState = s;
    redraw = 3;
  }

  static boolean isLoading() {
    return loadingState != 0;
  }

  static void finishLoading() {
    setLoadingState(0);
  }

  private static int alerts;

  static void setAlert(int bit) {
    alerts |= bit;
  }

  static void clearAlert(int bit) {
    alerts &= ~bit;
  }

  // Text for the info panel: wrapped to width, lines rows visible.
  static void setTicker(String s, int width, int lines) {
    infoText = s;
    infoWidth = width;
    infoLines = lines;
    Game.textScroll = 0;
    redraw = 3;
  }

  static void updateInfo(boolean keys) {
    int lineCount = TextLayout.wrapText(infoText, infoWidth)[0];
    if (keys && isKeyPressed(16388) && Game.textScroll > 0) {
      Game.textScroll--;
      redraw = 3;
    } else if (keys && isKeyPressed(33024) && Game.textScroll + infoLines < lineCount) {
      Game.textScroll++;
      redraw = 3;
    }
  }

  static void drawMessageBox(Graphics g, String title, String msg) {
    UiPainter.drawMessageDialog(g, msg, 300, 128, true, title, true);
  }

  static void drawDialog(Graphics g, String title, String line1, String line2) {
    drawMessageBox(g, title, line1 + "\n" + line2);
  }

  private static void paintPopups(Graphics g) {
    // The clip is reset so that a clip left by a screen's paint does not cut off the popups.
    g.setClip(0, 0, 640, 360);
    if (messageOpen && message != null) {
      drawMessageBox(g, text(0, 177), message);
    }
    long now = System.currentTimeMillis();
    // Notices expire during painting. Each one stays 3000 ms from its first paint, and noticeTime
    // 0 means the front notice has not been shown yet.
    if (notices.size() > 0) {
      if (noticeTime == 0) {
        noticeTime = now;
      }
      if (now - noticeTime > 3000) {
        notices.removeElementAt(0);
        // The next notice's 3000 ms start now.
        noticeTime = notices.size() > 0 ? now : 0;
      }
    }
    if (notices.size() > 0) {
      String s = (String) notices.elementAt(0);
      setFillColor(0x80000000);
      fillAlphaRect(g, 0, 60, 640, 30);
      MarkupText.drawAligned(g, s, 320, 75, 3);
    }
    // A toast expires on the first paint after toastEnd. A negative y draws it at 300.
    if (toastText != null) {
      if (now > toastEnd) {
        toastText = null;
      } else {
        int y = toastY < 0 ? 300 : toastY;
        setFillColor(0xa0000000);
        fillAlphaRect(g, 120, y - 15, 400, 30);
        MarkupText.drawAligned(g, toastText, 320, y, 3);
      }
    }
    // The screen is dimmed while loading or in STATE_WAIT, with 8 dots 12 px apart. Example: tick
    // 13 lights dot 5, at x 332.
    if (loadingState != 0 || screenId == STATE_WAIT) {
      setFillColor(0x60000000);
      fillAlphaRect(g, 0, 0, 640, 360);
      int lit = Clock.tick % 8;
      for (int i = 0; i < 8; i++) {
        g.setColor(i == lit ? 0xffffff : 0x808080);
        g.fillRect(272 + i * 12, 174, 8, 8);
      }
    }
    if (showFps) {
      g.setColor(0xffffff);
      // 1000 / frameTime, e.g. 40 ms gives 25. A 0 ms frame shows "-" to avoid a division by zero.
      g.drawString(frameTime > 0 ? Integer.toString(1000 / frameTime) : "-", 2, 2, Graphics.TOP | Graphics.LEFT);
    }
    if (showPing && Game.net != null) {
      // round trip of the last time-sync echo (ServerConnection)
      g.setColor(0xffffff);
      g.drawString(Long.toString(Game.serverTimeOffset), 638, 2, Graphics.TOP | Graphics.RIGHT);
    }
  }

  // ---- text tables (placeholders) ----

  // Loaded with the class, so that static initialisers of other classes can already look text up.
  private static String[][] tables = loadText();

  // The resource "/text" lists "table count" per line; entry id of table t reads "t:id".
  // Table 1 is the main table used by the one-argument lookup.
  private static String[][] loadText() {
    // Table ids must be 0..24. Lines starting with '#' or without a space are skipped. Each byte
    // is taken as one char.
    String[][] tables = new String[25][];
    try {
      InputStream in = Game.class.getResourceAsStream("/text");
      StringBuffer line = new StringBuffer();
      int c;
      do {
        // If "/text" is missing, getResourceAsStream returns null. The exception then leaves every
        // table null, and text() answers "table:id" for every lookup.
        c = in.read();
        if (c == '\n' || c == -1) {
          String s = line.toString().trim();
          line.setLength(0);
          int space = s.indexOf(' ');
          if (space > 0 && s.charAt(0) != '#') {
            // A number that does not parse, or a table id of 25 or more, throws and stops the
            // reading. Tables read before it are kept.
            int t = Integer.parseInt(s.substring(0, space));
            int n = Integer.parseInt(s.substring(space + 1).trim());
            tables[t] = new String[n];
            for (int i = 0; i < n; i++) {
              tables[t][i] = t + ":" + i;
            }
          }
        } else {
          line.append((char) c);
        }
      } while (c != -1);
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return tables;
  }

  static String text(int id) {
    return text(1, id);
  }

  static String text(int table, int id) {
    // An unknown table or id gives the same "table:id" form as a loaded entry, e.g. text(0, 177)
    // is "0:177" in both cases.
    String[] t = table >= 0 && table < tables.length ? tables[table] : null;
    if (t != null && id >= 0 && id < t.length) {
      return t[id];
    }
    return table + ":" + id;
  }

  // ---- keys (bit masks) ----

  static int keyBits;                 // held
  private static int pressLatch;
  private static int repeatLatch;
  private static int pressedKeys;     // pressed this frame
  private static int repeatedKeys;    // pressed or auto-repeated this frame
  private static int heldFrames;
  private static boolean keyRepeat;
  private static boolean keyMode = true;
  static int injectedKey;
  static boolean simulatedKey;
  static int pendingKey;
  static int[] keyCodes = { 0, 2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024 };
  private static long lockedUntil;

  private int keyMask(int code) {
    // Digits are tested before getGameAction, so 2, 4, 6 and 8 always give their digit bit and
    // never a direction. The masks are: digit n is 1 << n (KEY_NUM5 gives 32), '#' is 1024, '*' is
    // 2048, codes -6/-21/21 give 131072 and -7/-22/22 give 262144, then LEFT 4096, RIGHT 8192, UP
    // 16384, DOWN 32768 and FIRE 65536. The sums used in this file are 458752 = FIRE | 131072 |
    // 262144, 196608 = FIRE | 131072, 16388 = UP | '2', 33024 = DOWN | '8', 4112 = LEFT | '4' and
    // 8256 = RIGHT | '6'.
    if (code >= KEY_NUM0 && code <= KEY_NUM9) {
      return 1 << (code - KEY_NUM0);
    }
    if (code == KEY_POUND) {
      return 1024;
    }
    if (code == KEY_STAR) {
      return 2048;
    }
    if (code == -6 || code == -21 || code == 21) {
      return 131072;
    }
    if (code == -7 || code == -22 || code == 22) {
      return 262144;
    }
    int action;
    try {
      // MIDP getGameAction throws IllegalArgumentException for a code that is not a valid key
      // code; such a key maps to no bit.
      action = getGameAction(code);
    } catch (Exception e) {
      return 0;
    }
    switch (action) {
      case LEFT:
        return 4096;
      case RIGHT:
        return 8192;
      case UP:
        return 16384;
      case DOWN:
        return 32768;
      case FIRE:
        return 65536;
    }
    return 0;
  }

  protected void keyPressed(int code) {
    int mask = keyMask(code);
    // Key and pointer events come in on the event thread, while latchInput reads and resets the
    // latches on the game thread. Both sides lock Game.class.
    synchronized (Game.class) {
      keyBits |= mask;
      // The latch is read and cleared by latchInput at the start of the next frame.
      pressLatch |= mask;
      keyMode = true;
    }
  }

  protected void keyReleased(int code) {
    int mask = keyMask(code);
    synchronized (Game.class) {
      // A release only clears the held bit; a press already latched still counts in the next
      // frame.
      keyBits &= ~mask;
    }
  }

  protected void keyRepeated(int code) {
    int mask = keyMask(code);
    synchronized (Game.class) {
      repeatLatch |= mask;
    }
  }

  // A confirming tap (touchFire, or touchRepeat: a second tap on the selected cell) counts as FIRE.
  static boolean isKeyPressed(int mask) {
    // injectedKey counts as pressed as well, and endFrame clears it after one frame.
    return ((pressedKeys | injectedKey | (touchFire || touchRepeat ? 65536 : 0)) & mask) != 0;
  }

  static boolean isKeyDown(int mask) {
    return (keyBits & mask) != 0;
  }

  static boolean isKeyRepeated(int mask) {
    return ((repeatedKeys | injectedKey) & mask) != 0;
  }

  static void setKeyRepeat(boolean on) {
    keyRepeat = on;
  }

  // Digit pressed this frame, 1..9; 0 when none.
  static int numberKey() {
    // Digit 0 (bit 0) is never reported. With several digits down, the lowest one wins.
    for (int d = 1; d <= 9; d++) {
      if ((pressedKeys & (1 << d)) != 0) {
        return d;
      }
    }
    return 0;
  }

  static void clearKeys() {
    synchronized (Game.class) {
      keyBits = 0;
      pressLatch = 0;
      repeatLatch = 0;
      pressedKeys = 0;
      repeatedKeys = 0;
      injectedKey = 0;
      pendingKey = 0;
      heldFrames = 0;
      pressLatchX = -1;
      pressLatchY = -1;
      releaseLatchX = -1;
      releaseLatchY = -1;
      pressX = -1;
      pressY = -1;
      releaseX = -1;
      releaseY = -1;
      pointerDown = false;
      pointerReleased = false;
      touchFire = false;
      touchRepeat = false;
    }
  }

  static void lockInput() {
    // isInputReady is false for 500 ms from now.
    lockedUntil = System.currentTimeMillis() + 500;
  }

  static boolean isInputLocked() {
    return System.currentTimeMillis() < lockedUntil;
  }

  static boolean isInputReady() {
    // Also false while any loading state is set.
    return !isInputLocked() && loadingState == 0;
  }

  static boolean isKeyMode() {
    return keyMode;
  }

  // ---- pointer ----

  static int pressX = -1;
  static int pressY = -1;
  static int pointerX = -1;
  static int pointerY = -1;
  static int releaseX = -1;
  static int releaseY = -1;
  static boolean pointerDown;
  static boolean pointerReleased;
  static boolean touchFire;
  static boolean touchRepeat;
  private static int pressLatchX = -1;
  private static int pressLatchY = -1;
  private static int releaseLatchX = -1;
  private static int releaseLatchY = -1;
  private static int listX, listY, listW, listH;
  private static int dialogX, dialogY, dialogW, dialogH;
  private static boolean arrowAreaOn;
  private static int arrowLeftY, arrowRightY;
  private static int spinLX, spinLY, spinRX, spinRY, spinW, spinH;
  /**
   * 120 x 60 areas in the bottom corners of the 640 x 360 screen.
   */
  private static final int[] LEFT_SOFT_AREA = { 0, 300, 120, 60 };
  private static final int[] RIGHT_SOFT_AREA = { 520, 300, 120, 60 };

  protected void pointerPressed(int x, int y) {
    synchronized (Game.class) {
      pressLatchX = x;
      pressLatchY = y;
      pointerX = x;
      pointerY = y;
      pointerDown = true;
      // keyMode tells which input was used last: keys set it, a pointer press clears it.
      keyMode = false;
    }
  }

  protected void pointerDragged(int x, int y) {
    synchronized (Game.class) {
      pointerX = x;
      pointerY = y;
    }
  }

  protected void pointerReleased(int x, int y) {
    synchronized (Game.class) {
      releaseLatchX = x;
      releaseLatchY = y;
      // no pointer once it is lifted: Button fires when its held touch ends (pointer off it)
      pointerX = -1;
      pointerY = -1;
      pointerDown = false;
    }
  }

  // Start of a frame: take this frame's key presses and pointer events.
  private static void latchInput() {
    synchronized (Game.class) {
      // pressLatch keeps a press even when the key was released before this frame, so a short tap
      // is never lost. pendingKey counts as a press for exactly one frame.
      pressedKeys = pressLatch | pendingKey;
      pendingKey = 0;
      // heldFrames counts frames with a key held and no new press. Example: pressed in frame 0
      // (heldFrames 0), still held in frame 1 (1), and from frame 2 (2) the held keys join
      // repeatedKeys every frame.
      if (keyBits != 0 && pressLatch == 0) {
        heldFrames++;
      } else {
        heldFrames = 0;
      }
      repeatedKeys = pressedKeys | repeatLatch | (heldFrames >= 2 ? keyBits : 0);
      // With keyRepeat on, repeated and held keys count as presses too. setScreen turns it off, so
      // each screen has to ask for it again.
      if (keyRepeat) {
        pressedKeys = repeatedKeys;
      }
      pressLatch = 0;
      repeatLatch = 0;
      pressX = pressLatchX;
      pressY = pressLatchY;
      releaseX = releaseLatchX;
      releaseY = releaseLatchY;
      // pointerReleased is true only in the frame that latched the release.
      pointerReleased = releaseLatchX != -1;
      pressLatchX = -1;
      pressLatchY = -1;
      releaseLatchX = -1;
      releaseLatchY = -1;
    }
    // Taps on the registered choice arrows or spin buttons become LEFT (4096) or RIGHT (8192)
    // presses. The arrow hit boxes are x 120..179 and x 600..639, 50 px high, starting 5 px above
    // the given y.
    if (pressX != -1) {
      // choice arrows of UiPainter's dialogs sit at x 140 (left) and 621 (right)
      if (arrowAreaOn && pointInRect(pressX, pressY, 120, arrowLeftY - 5, 60, 50)) {
        pressedKeys |= 4096;
      } else if (arrowAreaOn && pointInRect(pressX, pressY, 600, arrowRightY - 5, 40, 50)) {
        pressedKeys |= 8192;
      }
      if (spinW > 0 && pointInRect(pressX, pressY, spinLX, spinLY, spinW, spinH)) {
        pressedKeys |= 4096;
      } else if (spinW > 0 && pointInRect(pressX, pressY, spinRX, spinRY, spinW, spinH)) {
        pressedKeys |= 8192;
      }
    }
  }

  // End of a frame: one-shot input is used up.
  private static void endFrame() {
    UiPainter.scrollUpdated = false;
    UiPainter.marqueeUpdated = false;
    injectedKey = 0;
    simulatedKey = false;
    touchFire = false;
    touchRepeat = false;
    pressX = -1;
    pressY = -1;
    releaseX = -1;
    releaseY = -1;
    pointerReleased = false;
  }

  static boolean isScreenTapped() {
    return pressX != -1;
  }

  static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
    return px >= x && py >= y && px < x + w && py < y + h;
  }

  static boolean pointInBox(int px, int py, int[] rect) {
    return pointInRect(px, py, rect[0], rect[1], rect[2], rect[3]);
  }

  static boolean tappedIn(int x, int y, int w, int h) {
    return pressX != -1 && pointInRect(pressX, pressY, x, y, w, h);
  }

  static boolean isTouched(int[] rect) {
    return tappedIn(rect[0], rect[1], rect[2], rect[3]);
  }

  static boolean confirmTouched() {
    return isTouched(LEFT_SOFT_AREA);
  }

  static boolean backTouched() {
    return isTouched(RIGHT_SOFT_AREA);
  }

  // A tap outside the dialog drawn last (or on the back area) dismisses it.
  static boolean cancelTouched() {
    // A tap counts as cancel when it falls outside a registered dialog (dialogW > 0), or on the
    // back area whether or not a dialog is registered.
    return pressX != -1 && (dialogW > 0 && !pointInRect(pressX, pressY, dialogX, dialogY, dialogW, dialogH) || backTouched());
  }

  static void setListArea(int x, int y, int w, int h) {
    listX = x;
    listY = y;
    listW = w;
    listH = h;
  }

  static void setDialogArea(int x, int y, int w, int h) {
    dialogX = x;
    dialogY = y;
    dialogW = w;
    dialogH = h;
  }

  static void setArrowArea(boolean on, int leftY, int rightY) {
    arrowAreaOn = on;
    arrowLeftY = leftY;
    arrowRightY = rightY;
  }

  static void setSpinArea(int lx, int ly, int rx, int ry, int w, int h) {
    spinLX = lx;
    spinLY = ly;
    spinRX = rx;
    spinRY = ry;
    spinW = w;
    spinH = h;
  }

  // Row tapped in the option list last registered with setListArea, counted from start; -1 none.
  static int touchedOption(int count, int start) {
    // Rows are listH / count pixels high (at least 1). Example: listH 96, count 3 gives 32 px
    // rows; a tap 70 px below listY is row 2, so start + 2 is returned.
    if (count <= 0 || listW <= 0 || !tappedIn(listX, listY, listW, listH)) {
      return -1;
    }
    int row = (pressY - listY) / (listH / count > 0 ? listH / count : 1);
    return row < count ? start + row : -1;
  }

  // 1-based row of the 32-pixel option rows tapped; 0 when none.
  static int getTouchedOption() {
    if (listW <= 0 || !tappedIn(listX, listY, listW, listH)) {
      return 0;
    }
    // Fixed 32 px rows, counted from 1 and not capped at a row count. A tap 70 px below listY
    // gives 3.
    return (pressY - listY) / 32 + 1;
  }

  static void touchDialog(int count, int start) {
    int hit = touchedOption(count, start);
    if (hit != -1) {
      // Same two-tap rule as updateMenuTouch: a tap on the current option confirms, a tap on
      // another one moves the cursor.
      if (Game.dialogCursor == hit) {
        touchFire = true;
      } else {
        Game.dialogCursor = hit;
        redraw = 3;
      }
    }
  }

  static int getTouchedRow(int rows, int x, int y, int w, int rowH) {
    if (!tappedIn(x, y, w, rows * rowH)) {
      return -1;
    }
    // Row 0..rows-1; the tappedIn test keeps it in range.
    return (pressY - y) / rowH;
  }

  // ---- network: net object and processPending ----
  static PacketHandler net;

  /**
   * Called by GameThread every tick: lets the handler watch its connection, then hands every
   * received packet to it. A handler may replace or drop Game.net while dispatching.
   */
  static void processPending() {
    // The handler is read once, so a replacement of Game.net during update() is seen by the loop
    // condition below.
    PacketHandler handler = net;
    if (handler == null || handler.connection == null) {
      return;
    }
    handler.update();
    byte[] packet;
    // Dispatch stops as soon as a packet has replaced Game.net or closed the connection. Packets
    // still queued on the old connection are not handed to the old handler.
    while (net == handler && handler.connection != null
        && (packet = handler.connection.pollPacket()) != null) {
      handler.handlePacket(packet);
    }
  }

  // ---- off-screen buffers, graphics targets, fonts ----

  static Image bufferImage = Image.createImage(640, 360);
  static Graphics bufferGraphics = bufferImage.getGraphics();
  static Image backImage = Image.createImage(640, 360);
  static Graphics backGraphics = backImage.getGraphics();
  /** Graphics of the frame being painted; paint(Graphics) replaces it every frame. */
  static Graphics screenGraphics = bufferGraphics;
  static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  // ---- sprite sheets and animations (set by initWorld) ----

  static SpriteSheet sprites;
  static SpriteSheet ebtnFont;
  static SpriteSheet iconSheet;
  static SpriteSheet iconSet;
  static SpriteSheet hud;
  static AnimationPlayer[] icons;
  static AnimationPlayer arrowSprite;
  static AnimationPlayer digitCursor;
  static AnimationPlayer hintAnim;
  static AnimationPlayer arrows;
  static AnimationPlayer leftArrow;
  static AnimationPlayer rightArrow;
  static AnimationPlayer pageArrow;
  static AnimationPlayer spinArrow;
  static AnimationPlayer selectionCursor;
  static Button menuButton;
  static Button okButton;
  static Button yesButton;
  static Button noButton;
  static Button actionButton;
  static Button pagerPrevImage;
  static Button pagerNextImage;
  static ScrollList optionPanel;

  // ---- redraw requests ----

  /** Full-redraw counter: 3 asks a screen to rebuild its buffered static layer; screens reset it. */
  static int redraw = 3;
  static boolean redrawNeeded;
  static boolean needsRedraw;
  static boolean needsRefresh;
  static int skillBarDirty;
  static int guildDirty;
  static int highlightTimer;
  static int showParticles = -1;
  static int showHelpIcon = -1;
  static int cursorX = -100;
  static int cursorY = -100;
  private static int softKeyLeft = -1;
  private static int softKeyRight = -1;

  // ---- session and network state (the connection itself is Game.net) ----

  static String serverUrl;
  static boolean wapMode;
  static boolean httpMode;
  static boolean proxyMode;
  static long lastPingTime;
  static long lastSyncTime;
  static int serverTimeOffset;
  static long timeOffset;
  static boolean actionPending;
  static int channel;
  static boolean inRoom;
  static boolean requestPending;

  // ---- world and player state ----

  static MapUnit hero;
  static int companionMode;
  static Entity focusedUnit;
  static UnitSprite currentNpc;
  static String targetName;
  static Entity interactTarget;
  static StatusEntry nearbyEvent;
  static int eventMode;
  static boolean eventReady;
  private static boolean eventConfirmed;
  private static int eventCursor;
  static int guildId;
  static String guildName = "";
  static String leaderName = "";
  static Vector eventObjects = new Vector();
  static Vector animatedActors = new Vector();
  static Vector staticActors = new Vector();
  static Vector visibleUnits = new Vector();
  static Vector nearbyUnits = new Vector();
  static Vector teamList = new Vector();
  static Vector guildList = new Vector();
  static Vector friendList = new Vector();
  static Vector trackedEntities = new Vector();
  static Vector eventQueue = new Vector();
  static Vector questList = new Vector();
  static Vector itemList = new Vector();
  static Vector rooms = new Vector();
  static byte[] types = new byte[0];
  static byte typeCount;
  static int cameraX;
  static int cameraY;
  static int mapWidth;
  static int mapHeight;
  static byte[] tileMap = new byte[0];
  static int currentMapId = -1;
  static int homeMapId = -1;
  static int currentRegion = -1;
  static int areaIndex = -1;
  static int mapIndex;
  static boolean mapActive;
  static boolean resetFlag;
  static boolean pendingEnd;
  static boolean locked;
  static int blinkCounter;
  static PathFinder path = new PathFinder();
  static int pathMapId = -1;
  static boolean pathPending;
  static int markerX = -1;
  static int markerY = -1;
  static boolean autoAttack;
  static boolean autoTarget;
  static boolean autoEnabled;
  static boolean autoPlay;
  static boolean walkToTarget;
  static boolean keepTarget;
  static boolean cancelRequested;
  static boolean teleporting;
  static boolean tracking;
  static long lastSendTime;
  static int[] lastSentPos = new int[2];
  static int sendCounter;
  static long deathTime;
  static boolean notifyTeamJoin = true;
  static boolean tutorialActive;
  static boolean tutorialDone;
  static boolean[] tutorialSteps = new boolean[4];
  /** Direction the tutorial asks for next: 0 left, 1 right, 2 up, 3 down, -1 none. */
  static int tutorialArrow;
  static int guideHint = -1;
  static int guideStep;
  static boolean guideFinished;
  static int highlightedSlot = -1;
  static long highlightTime;
  static int nameOffset;
  static boolean overlayOpen;
  static int activeId = -1;

  // ---- item grids and lists ----

  static ItemGrid bag;
  static ItemGrid focusGrid;
  static ItemGrid leftGrid;
  static ItemGrid rightGrid;
  static ItemGrid filterGrid;
  static ItemGrid forgeGrid;
  static ItemGrid tradeGrid;
  static ItemGrid partnerGrid;
  static ItemGrid equipGrid;
  static ItemGrid companionGrid;
  static ItemGrid warehouse;
  static ScrollList detailList;
  static ScrollList scrollList;
  static ScrollList listScroll;
  static ScrollList roomScroller;
  static boolean detailOpen;
  static int pageIndex;
  static int pageCount = 1;
  static int rowsPerPage = 1;
  static int rowIndex;
  static int scrollbarX;
  static int scrollbarY;
  static int scrollbarWidth;
  static int scrollbarHeight;
  static int scrollbarRange;
  static int scrollbarPos;
  static int pagerX = 590;
  static int pagerY = 180;
  static int gridScroll;
  static int textScroll;
  static int scrollInput = -1;
  static int menuIndex;
  static int dialogCursor;
  static int listBase;
  static int[] itemFlags = new int[0];
  static int[] itemValues = new int[0];
  private static int gridDragY = -1;
  private static int trackStartOffset;

  // ---- misc: options, flags, settings ----

  /** Text ids (table 0) of the yes/no pair; UiPainter tells confirm dialogs by this array's identity. */
  static int[] confirmOptions = {4, 44};
  static long gameFlags;
  static int optionMask;
  static int permissionMask;
  static int modeFlags;
  static boolean teamMode;
  static int[] configValues = new int[0];
  static int[] indexedValues = new int[0];
  /** Choices of the recent-contacts limit (MenuScreen setting 0); [0] is the default. */
  static int[] settingValues = {10, 20, 30};
  static int settingValue;
  private static final byte[] SCRAMBLE_KEY = {0x5a, 0x13, 0x6c, 0x2e, 0x71, 0x09, 0x44, 0x3b};

  /**
   * One-time set-up of the sprite fields, animations, buttons and shared lists. Runs from initGame
   * after ImageCache.allocateSlots() and the pack/text set-up, before the first screen is shown.
   */
  static void initWorld() {
    sprites = ImageCache.getSprite(1);
    ebtnFont = ImageCache.getSprite(0);
    iconSheet = ImageCache.getSprite(0);
    iconSet = ImageCache.getSprite(0);
    hud = ImageCache.getSprite(0);
    icons = new AnimationPlayer[2];
    for (int i = 0; i < icons.length; i++) {
      icons[i] = new AnimationPlayer(iconSet, i);
      icons[i].loop = true;
    }
    arrows = newLoop(0);
    arrowSprite = newLoop(1);
    digitCursor = newLoop(2);
    leftArrow = newLoop(3);
    rightArrow = newLoop(4);
    pageArrow = newLoop(5);
    spinArrow = newLoop(6);
    selectionCursor = newLoop(7);
    // the marker under the targeted unit in the world (Entity.drawSelection)
    Entity.animator = newLoop(7);
    hintAnim = new AnimationPlayer(sprites, 8);
    hintAnim.loop = false;
    menuButton = new Button(207, 208);
    actionButton = new Button(205, 206);
    yesButton = new Button(205, 206);
    noButton = new Button(205, 206);
    pagerPrevImage = new Button(190, 191);
    pagerNextImage = new Button(192, 193);
    optionPanel = new ScrollList(344, 85, 273, 30, 0, 8, 2);
    detailList = new ScrollList(116, 65, 450, 30, 0, 8, 2);
    scrollList = new ScrollList(98, 82, 522, 30, 0, 8, 2);
    listScroll = new ScrollList(98, 82, 444, 50, 0, 4, 2);
    roomScroller = new ScrollList(93, 100, 450, 41, 0, 5, 2);
    ItemGrid.obtainGrid((byte) 0, true, 30);
    ItemGrid.obtainGrid((byte) 1, true, 15);
    ItemGrid.obtainGrid((byte) 2, true, 30);
    ItemGrid.obtainGrid((byte) 3, true, 3);
    forgeGrid = new ItemGrid(2, 10, 0);
    forgeGrid.buildHitBoxes();
    // layout modes 5 and 6: offered items are taken back (193), and the left and right edges lead
    // from one trade grid to the other
    tradeGrid = new ItemGrid(0, 6, 5);
    partnerGrid = new ItemGrid(0, 6, 6);
    // 3 x 2 cells where ItemGrid.paintTrade draws them
    tradeGrid.layout(2, 3, 171, 68);
    partnerGrid.layout(2, 3, 24, 68);
    leftGrid = bag;
  }

  private static AnimationPlayer newLoop(int sequence) {
    AnimationPlayer a = new AnimationPlayer(sprites, sequence);
    a.loop = true;
    return a;
  }

  // ---- drawing helpers ----

  /** Resets the buffer's clip and makes it the target of Clock's fill helpers. */
  static void prepareScreen() {
    bufferGraphics.setClip(0, 0, 640, 360);
    Clock.setGraphics(bufferGraphics);
  }

  /** Centres the camera on the hero, kept inside the map (tiles are 24 px). */
  static void updateCamera() {
    if (hero == null) {
      return;
    }
    // Tiles are 24 px. Example: a 40 x 30 tile map is 960 x 720 px, so maxX 320 and maxY 360. The
    // lower clamp comes last, so a map smaller than the screen keeps the camera at 0.
    int maxX = mapWidth * 24 - 640;
    int maxY = mapHeight * 24 - 360;
    cameraX = hero.offsetX - 320;
    cameraY = hero.offsetY - 180;
    if (cameraX > maxX) {
      cameraX = maxX;
    }
    if (cameraY > maxY) {
      cameraY = maxY;
    }
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
  }

  /** Rebuilds visibleUnits (on-screen actors and units) and nearbyUnits (on-screen players). */
  static void updateVisibleUnits() {
    visibleUnits.removeAllElements();
    nearbyUnits.removeAllElements();
    addVisible(animatedActors);
    addVisible(eventObjects);
    addVisible(Entity.npcs);
    addVisible(Entity.monsters);
    addVisible(Entity.players);
    for (int i = 0; i < Entity.players.size(); i++) {
      Object o = Entity.players.elementAt(i);
      // Only players already on screen, in Entity.players order, never the hero.
      if (o != hero && o != null && visibleUnits.contains(o)) {
        nearbyUnits.addElement(o);
      }
    }
  }

  private static void addVisible(Vector list) {
    for (int i = 0; i < list.size(); i++) {
      SpriteActor a = (SpriteActor) list.elementAt(i);
      // contains() keeps a unit listed in two lists from being drawn twice.
      if (a != null && a.isOnScreen() && !visibleUnits.contains(a)) {
        visibleUnits.addElement(a);
      }
    }
  }

  /**
   * Draws the world: static decorations, then every visible actor and unit ordered by depth and,
   * with full set (not behind a dialog), the destination marker.
   */
  static void drawScene(Graphics g, boolean full) {
    updateCamera();
    g.setClip(0, 0, 640, 360);
    g.setColor(0);
    g.fillRect(0, 0, 640, 360);
    for (int i = 0; i < staticActors.size(); i++) {
      SpriteActor a = (SpriteActor) staticActors.elementAt(i);
      if (a.isOnScreen()) {
        a.render(g, a.offsetX - cameraX, a.offsetY - cameraY);
      }
    }
    updateVisibleUnits();
    if (visibleUnits.size() > 1) {
      // mode 2: by layer (extraValue), then by y, so nearer actors are drawn last
      GameUtils.quickSort(visibleUnits, 0, visibleUnits.size() - 1, 2);
    }
    for (int i = 0; i < visibleUnits.size(); i++) {
      SpriteActor a = (SpriteActor) visibleUnits.elementAt(i);
      a.render(g, a.offsetX - cameraX, a.offsetY - cameraY);
      // names over the units (a player's colour tells how it stands to the hero)
      if (a instanceof MapUnit && hero != null) {
        ((MapUnit) a).drawName(g, a.offsetX - cameraX, a.offsetY - cameraY);
      } else if (a instanceof UnitSprite) {
        ((UnitSprite) a).drawPopups(g, a.offsetX - cameraX, a.offsetY - cameraY);
      }
    }
    // The marker is shown while markerX >= 0; clearPathMarker sets it to -1.
    if (full && markerX >= 0 && sprites != null) {
      sprites.draw(g, 34, markerX - cameraX, markerY - cameraY, 0);
    }
    if (full && tutorialActive && tutorialArrow >= 0 && hero != null && arrowSprite != null) {
      // tutorialArrow & 3 keeps the index in 0..3. Example: 2 (up) draws the arrow 110 px above
      // the hero with flags 4.
      int[] dx = {-60, 60, 0, 0};
      int[] dy = {-40, -40, -110, 20};
      int[] flags = {0, 1, 4, 6};
      arrowSprite.advance();
      arrowSprite.drawWithFlags(g, hero.offsetX - cameraX + dx[tutorialArrow & 3], hero.offsetY - cameraY + dy[tutorialArrow & 3], flags[tutorialArrow & 3]);
    }
    blinkCounter++;
  }

  /**
   * Flashes the frame of the shortcut slot last used by key (highlightSlot) for 300 ms; drawn over
   * the quick-slot bar (InventoryMenu.drawQuickSlots positions).
   */
  static void drawSlotHighlight(Graphics g) {
    if (highlightedSlot < 0 || GameThread.now() - highlightTime > 300L) {
      return;
    }
    // Seven slots per shortcut page. Example: slot 9 on page 1 is slot 2.
    int slot = highlightedSlot - InventoryMenu.page * 7;
    if (slot < 0 || slot > 7) {
      return;
    }
    int size = sprites.frameWidth(22);
    drawCursor(g, InventoryMenu.slotX(slot), InventoryMenu.slotY(slot), size, size);
  }

  /** Draws popups and the soft-key labels over the current screen. */
  static void paintOverlay(Graphics g) {
    g.setClip(0, 0, 640, 360);
    PopupBox.drawAll(g);
    if (sprites == null) {
      return;
    }
    if (softKeyLeft >= 0) {
      sprites.draw(g, softKeyLeft, 0, 360 - sprites.frameHeight(softKeyLeft), 0);
    }
    if (softKeyRight >= 0) {
      sprites.draw(g, softKeyRight, 640 - sprites.frameWidth(softKeyRight), 360 - sprites.frameHeight(softKeyRight), 0);
    }
  }

  static void paintOverlay() {
    paintOverlay(screenGraphics);
  }

  /** Sets the soft-key label frames; -1 hides a key. */
  static void setSoftKeys(int left, int right) {
    softKeyLeft = left;
    softKeyRight = right;
  }

  static void drawTitle(Graphics g, String title, int x, int y, int anchor) {
    MarkupText.useImageFont(g, -5041, -6924519, -1);
    MarkupText.drawAligned(g, title, x, y, anchor);
  }

  /** Blinking two-pixel selection frame around the given rectangle. */
  static void drawCursor(Graphics g, int x, int y, int w, int h) {
    // The colour changes every two ticks: ticks 0 and 1 light, ticks 2 and 3 dark.
    g.setColor((Clock.tick & 2) == 0 ? 0xfff3a1 : 0xc89b3c);
    g.drawRect(x - 1, y - 1, w + 1, h + 1);
    g.drawRect(x - 2, y - 2, w + 3, h + 3);
  }

  static void drawIcon(Graphics g, int id, int x, int y) {
    sprites.draw(g, id, x, y, 0);
  }

  static void drawSprite(SpriteSheet sheet, Graphics g, int frame, int x, int y, int flags) {
    if (sheet != null) {
      sheet.draw(g, frame, x, y, flags);
    }
  }

  /** Portrait of a unit: its figure drawn as a preview, clipped to a 60 (style 1) or 40 pixel box below (x, y). */
  static void drawUnitIcon(Graphics g, MapUnit unit, int x, int y, int style) {
    if (unit == null) {
      return;
    }
    // The caller's clip is saved and restored around the portrait.
    int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    int size = style == 1 ? 60 : 40;
    g.clipRect(x - size / 2, y, size, size);
    // The figure's base is 4 px above the bottom of the box.
    unit.drawUnit(g, x, y + size - 4, true);
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
  }

  /** Map compass: a ring with the north needle; with heading set, a second needle shows the hero's facing. */
  static void drawCompass(Graphics g, int x, int y, boolean heading) {
    g.setColor(0xc8b48c);
    g.drawArc(x - 14, y - 14, 28, 28, 0, 360);
    g.setColor(0xd03020);
    g.fillTriangle(x - 4, y, x + 4, y, x, y - 12);
    g.setColor(0xf0f0f0);
    g.fillTriangle(x - 4, y, x + 4, y, x, y + 12);
    if (heading && hero != null) {
      // dx, dy pairs by direction: 0 up, 1 down, 2 left, 3 right.
      int[] d = {0, -10, 0, 10, -10, 0, 10, 0};
      int dir = hero.direction & 3;
      g.setColor(0x40e040);
      g.drawLine(x, y, x + d[dir * 2], y + d[dir * 2 + 1]);
    }
  }

  /**
   * The info text setTicker set, wrapped to infoWidth: infoLines rows from textScroll (as
   * updateInfo scrolls it). Above it the version line ("v" + MIDlet-Version) when showVersion is
   * set and the text does not hold it.
   */
  static void drawInfo(Graphics g, int x, int y, boolean showVersion, int anchor) {
    if (showVersion && Game.version != null && infoText.indexOf("v" + Game.version) < 0) {
      MarkupText.drawAligned(g, "v" + Game.version, x, y, anchor);
      // The gap is the height of infoText plus 1.
      y += MarkupText.textHeight(infoText) + 1;
    }
    TextLayout.drawText(g, infoText, TextLayout.wrapText(infoText, infoWidth), x, y, Game.textScroll, infoLines, anchor);
  }

  /** Backdrop of a list with the given number of 30-pixel rows (quest menus). */
  static void drawListFrame(Graphics g, int rows) {
    UiPainter.drawBox(g, 98, 82, 522, rows * 30, 204, true, 0x48000000);
  }

  /** Page arrows of a paged grid: the first button when a previous page exists, the second for a next one. */
  static void drawArrows(Graphics g, Button prev, Button next, int count, int page, int[] posX, int[] posY, boolean compact) {
    if (count <= 1) {
      return;
    }
    if (page > 0) {
      prev.drawAt(g, posX[0], posY[0]);
    }
    if (page < count - 1) {
      next.drawAt(g, posX[1], posY[1]);
    }
    if (!compact) {
      MarkupText.useImageFont(g, 16179625, -13032703, -1);
      // The page label is 1-based, e.g. page 0 of 3 is "1/3".
      MarkupText.drawAligned(g, (page + 1) + "/" + count, posX[0], (posY[0] + posY[1]) / 2, 1);
    }
  }

  /** Positions of the two page arrows of a grid: previous above (ax, ay), next below it. */
  static void layoutArrows(int ax, int ay, int[] posX, int[] posY, boolean compact) {
    int gap = compact ? 30 : 45;
    posX[0] = ax;
    posY[0] = ay - gap;
    posX[1] = ax;
    posY[1] = ay;
  }

  /** Pager of the lists: arrows above and below (x, y) with "page/count" between them. */
  static void drawPager(Graphics g, Button prev, Button next, int count, int page, int x, int y, boolean compact) {
    int[] px = {x, x};
    // These offsets (-45, +15) are the ones updatePaging hit-tests from pagerX and pagerY; change
    // both together.
    int[] py = {y - 45, y + 15};
    drawArrows(g, prev, next, count, page, px, py, compact);
  }

  /** Vertical scrollbar: track with a thumb for position pos of range steps. */
  static void drawScrollbar(Graphics g, int x, int y, int range, int pos, int w, int h, boolean flat) {
    g.setColor(0x3c2814);
    g.fillRect(x, y, w, h);
    if (range < 1) {
      range = 1;
    }
    // Example: h 100 and range 5 give a 20 px thumb. pos 2 puts its top at y + 2 * 80 / 4 = y +
    // 40. The thumb is never under 8 px.
    int thumb = h / range;
    if (thumb < 8) {
      thumb = 8;
    }
    int top = range > 1 ? y + pos * (h - thumb) / (range - 1) : y;
    g.setColor(flat ? 0xa08050 : 0xe0c080);
    g.fillRect(x, top, w, thumb);
  }

  /** Scrollbar of an option list drawn right of the rows; shown only past 8 rows. */
  static void drawScrollBar(Graphics g, int x, int y, int rowHeight, int width, int count) {
    if (count <= 8) {
      return;
    }
    int h = rowHeight * 8;
    // Example: 16 rows of 30 px give h 240 and a 120 px thumb. An offset of -240 puts its top at y
    // + 240 * 240 / 480 = y + 120.
    int thumb = h * 8 / count;
    int pos = optionPanel == null ? 0 : -optionPanel.offset;
    int top = y + pos * h / (rowHeight * count);
    g.setColor(0x3c2814);
    g.fillRect(x + width + 4, y, 12, h);
    g.setColor(0xe0c080);
    g.fillRect(x + width + 4, top, 12, thumb);
  }

  static void setClip(Graphics g, int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  /** Scrollbar geometry of the bag list: range steps, bar at x and ending at y. */
  static void layoutScrollbar(int range, int x, int y, boolean flat) {
    scrollbarRange = range;
    scrollbarPos = 0;
    scrollbarWidth = 10;
    scrollbarHeight = 86;
    // A 10 x 86 bar whose right edge is at x and whose bottom is at y.
    scrollbarX = x - scrollbarWidth;
    scrollbarY = y - scrollbarHeight;
  }

  /** Dragging on the scrollbar moves scrollbarPos; with keys set, '*' and '#' step it. */
  static void updateScrollbar(boolean keys) {
    if (keys) {
      if (Game.isKeyPressed(2048) && scrollbarPos > 0) {
        scrollbarPos--;
      } else if (Game.isKeyPressed(1024) && scrollbarPos < scrollbarRange - 1) {
        scrollbarPos++;
      }
    }
    // The drag area is 10 px wider on each side than the bar. Example: range 5 with the pointer 43
    // px below the top gives pos 2.
    if (Game.pointerDown && scrollbarRange > 0
        && Game.pointInRect(Game.pointerX, Game.pointerY, scrollbarX - 10, scrollbarY, scrollbarWidth + 20, scrollbarHeight)) {
      int pos = (Game.pointerY - scrollbarY) * scrollbarRange / scrollbarHeight;
      if (pos >= scrollbarRange) {
        pos = scrollbarRange - 1;
      }
      scrollbarPos = pos < 0 ? 0 : pos;
    }
  }

  /** Moves the selection cursor to (x, y) at once (-100 hides it). */
  static void setCursor(int x, int y) {
    cursorX = x;
    cursorY = y;
  }

  /** Eases the selection cursor halfway toward (x, y); called every update. */
  static void moveCursor(int x, int y) {
    // Example from 0 toward 100: 50, 75, 87, 93, 96, 98, then snaps to 100.
    cursorX += (x - cursorX) / 2;
    cursorY += (y - cursorY) / 2;
    if (Math.abs(x - cursorX) < 2) {
      cursorX = x;
    }
    if (Math.abs(y - cursorY) < 2) {
      cursorY = y;
    }
  }

  /**
   * One step of a smooth scroll of offset[0] toward target, moving speed percent of the distance
   * (at least a pixel). state[0] is 1 while moving and 0 once the target is reached.
   */
  static void animateScroll(int[] offset, byte[] state, int speed, int target) {
    int diff = target - offset[0];
    if (diff == 0) {
      state[0] = 0;
      return;
    }
    // Example: speed 25 and a distance of 10 give a step of 2. At a distance of 3 the step
    // truncates to 0 and becomes 1, so the target is always reached.
    int step = diff * speed / 100;
    if (step == 0) {
      step = diff > 0 ? 1 : -1;
    }
    offset[0] += step;
    state[0] = 1;
  }

  static void resetScroll(int[] offset, byte[] state) {
    offset[0] = 0;
    state[0] = 0;
  }

  /**
   * Drag scrolling of the focused grid inside (x, y, w, h): once the pointer has moved step
   * pixels the grid follows it; on release it snaps to the nearest page (clamped when set).
   */
  static void trackScrollArea(int x, int y, int w, int h, int step, boolean clamp) {
    ItemGrid grid = focusGrid;
    if (grid == null || grid.rows == 0) {
      return;
    }
    // Cell rows are 43 px high.
    int pageHeight = 43 * grid.rows;
    if (Game.pointInRect(Game.pressX, Game.pressY, x, y, w, h)) {
      gridDragY = Game.pressY;
      trackStartOffset = grid.scrollOffset[0];
    }
    // A drag starts only with a press inside the area; after that it continues wherever the
    // pointer goes.
    if (gridDragY < 0) {
      return;
    }
    if (Game.pointerDown) {
      int delta = Game.pointerY - gridDragY;
      if (Math.abs(delta) >= step) {
        grid.scrollOffset[0] = trackStartOffset - delta;
      }
      return;
    }
    // Rounds to the nearest page. Example: rows 2 (86 px pages) and offset 150 give (150 + 43) /
    // 86 = 2. Without clamp the page may lie outside 0..pageCount-1.
    int page = (grid.scrollOffset[0] + pageHeight / 2) / pageHeight;
    if (clamp) {
      if (page < 0) {
        page = 0;
      } else if (page > grid.pageCount - 1) {
        page = grid.pageCount - 1;
      }
    }
    grid.scrollRow = page * grid.rows;
    gridDragY = -1;
  }

  /** Hit rectangles {x, y, w, h} of n cells in a row, gap pixels apart. */
  static int[][] arrowButtons(int n, int x, int y, int w, int h, int gap) {
    int[][] r = new int[n][4];
    for (int i = 0; i < n; i++) {
      r[i][0] = x + i * (w + gap);
      r[i][1] = y;
      r[i][2] = w;
      r[i][3] = h;
    }
    return r;
  }

  /** Hit rectangles {x, y, w, h} of n tabs in a column, gap pixels apart. */
  static int[][] tabButtons(int n, int x, int y, int w, int h, int gap) {
    int[][] r = new int[n][4];
    for (int i = 0; i < n; i++) {
      r[i][0] = x;
      r[i][1] = y + i * (h + gap);
      r[i][2] = w;
      r[i][3] = h;
    }
    return r;
  }

  /** n centred list rows of width w and height h starting at y, gap pixels apart. */
  static int[][] buildHitAreas(int n, int y, int w, int h, int gap) {
    // Example: width 400 gives x 120.
    return tabButtons(n, (640 - w) / 2, y, w, h, gap);
  }

  /** ImageCache id of a map decoration sprite: decoration sheets sit at 100.., below the unit sheets (291..). */
  static int spriteResourceId(short spriteId) {
    return spriteId < 0 ? -1 : 100 + spriteId;
  }

  // ---- session ----

  /** An account request went out; wait for the reply. */
  static void onRequestSent() {
    requestPending = true;
    Game.showLoading();
  }

  /** The login request went out (the caller already set loading state 1); a reply is awaited. */
  static void onLoginSent() {
    requestPending = true;
  }

  /** Before a list request whose reply starts a fresh list. */
  static void prepareRequest() {
    requestPending = true;
    resetPaging();
  }

  static void clearPending() {
    requestPending = false;
  }

  /** Cancels a connection attempt: the handler is closed and dropped. */
  static void abortConnection() {
    if (net != null) {
      // With net null, processPending does nothing from the next tick on.
      net.disconnect();
      net = null;
    }
    loadingState = 0;
    requestPending = false;
  }

  /** Forgets everything that belonged to the game-server session. */
  static void clearSession() {
    inRoom = false;
    interactTarget = null;
    focusedUnit = null;
    currentNpc = null;
    nearbyEvent = null;
    eventReady = false;
    eventConfirmed = false;
    teamList.removeAllElements();
    guildList.removeAllElements();
    friendList.removeAllElements();
    visibleUnits.removeAllElements();
    nearbyUnits.removeAllElements();
    eventObjects.removeAllElements();
    animatedActors.removeAllElements();
    staticActors.removeAllElements();
    trackedEntities.removeAllElements();
    questList.removeAllElements();
    guildId = 0;
    guildName = "";
    leaderName = "";
    currentMapId = -1;
    pathMapId = -1;
    markerX = -1;
    autoAttack = false;
    autoTarget = false;
    autoPlay = false;
    walkToTarget = false;
    actionPending = false;
    requestPending = false;
    loadingState = 0;
    lastSentPos[0] = 0;
    lastSentPos[1] = 0;
    sendCounter = 0;
  }

  // ---- world ----

  /**
   * Computes a path for the hero to pixel (x, y) on the current tile map. On success the hero
   * follows it (MapUnit.pathRemaining counts the nodes down); with marker set the destination is
   * marked.
   */
  static boolean findPath(int x, int y, boolean marker) {
    if (hero == null || mapWidth <= 0 || mapHeight <= 0) {
      return false;
    }
    path.init(mapWidth, mapHeight, tileMap, 0, 1, 1, 0, 8);
    // Pixels to tiles, e.g. 100 / 24 is tile 4.
    path.search(hero.offsetX / 24, hero.offsetY / 24, 0, x / 24, y / 24);
    int length = path.getPathLength();
    if (length <= 0) {
      MapUnit.pathRemaining = -1;
      return false;
    }
    MapUnit.pathLength = length;
    // pathRemaining counts the nodes after the start node.
    MapUnit.pathRemaining = length - 1;
    MapUnit.autoMove = true;
    if (marker) {
      markerX = x;
      markerY = y;
    }
    return true;
  }

  static void clearPathMarker() {
    markerX = -1;
    markerY = -1;
    pathMapId = -1;
  }

  static boolean isSameTile(int x1, int y1, int x2, int y2) {
    return x1 / 24 == x2 / 24 && y1 / 24 == y2 / 24;
  }

  /** Auto-walk to (x, y) of map mapId; on the current map the walk starts at once. */
  static void moveTo(int mapId, int x, int y) {
    pathMapId = mapId;
    if (mapId == currentMapId && findPath(x, y, true)) {
      MapUnit.autoMove = true;
      pathPending = false;
    } else {
      // For another map, or when no path is found, the walk stays pending with pathMapId.
      pathPending = true;
    }
  }

  static void stopAutoPlay() {
    autoPlay = false;
    tracking = false;
    MapUnit.autoMove = false;
    clearPathMarker();
  }

  /** The hero died: automatic actions stop and the revive timer restarts. */
  static void onHeroDeath() {
    deathTime = GameThread.now();
    autoTarget = false;
    walkToTarget = false;
    cancelRequested = false;
    MapUnit.autoMove = false;
    clearPathMarker();
  }

  /** Starts a conversation with the NPC in interactTarget and waits for its dialog. */
  static void startTalk() {
    if (!(interactTarget instanceof UnitSprite) || net == null) {
      return;
    }
    currentNpc = (UnitSprite) interactTarget;
    net.requestNpcDialog(currentNpc.entityId);
    // Back to the world while the dialog reply is awaited.
    Game.setScreen(STATE_WORLD);
  }

  /** Opens the command menu for the player in interactTarget. */
  static void openPlayerMenu(int menu) {
    if (!(interactTarget instanceof MapUnit)) {
      return;
    }
    PlayerMenu.selectedPlayer = (MapUnit) interactTarget;
    // the player's commands come from the server: COMMAND_MENU answers ACTION 460 on the player
    net.sendAction(460);
    showLoading();
  }

  /** Enters the nearby event without asking the server first (eventMode != 0). */
  static void enterEvent() {
    if (nearbyEvent != null && net != null) {
      net.sendEventEnter(nearbyEvent.eventId);
    }
  }

  static void triggerEvent() {
    if (nearbyEvent != null && net != null) {
      net.sendEventTrigger(nearbyEvent.eventId);
    }
  }

  /** True once the player confirmed the event prompt (state 20). */
  static boolean confirmEvent() {
    return eventConfirmed;
  }

  /** Consumes the confirmation before the event is triggered. */
  static void prepareEvent() {
    eventConfirmed = false;
    eventReady = false;
  }

  /** State 20: asks whether to start the nearby event (OK / Cancel). */
  static void updateEventPrompt() {
    int touched = Game.touchedOption(2, 0);
    if (touched != -1) {
      eventCursor = touched;
    }
    // Up or down ('2' or '8' included) toggles between option 0 and option 1.
    if (Game.isKeyPressed(16388) || Game.isKeyPressed(33024)) {
      eventCursor = 1 - eventCursor;
    }
    // A tap both selects and confirms. Confirm keys are FIRE or the 131072 key (196608); 262144
    // cancels.
    boolean confirm = Game.isKeyPressed(196608) || touched != -1;
    if (Game.isKeyPressed(262144) || confirm && eventCursor == 1) {
      eventReady = false;
      eventConfirmed = false;
      Game.closeScreen();
    } else if (confirm) {
      eventReady = true;
      eventConfirmed = true;
      // checkEvents only looks for events again once nearbyEvent is cleared
      nearbyEvent = null;
      Game.closeScreen();
    }
  }

  static void paintEventPrompt(Graphics g) {
    // full false: no destination marker or tutorial arrow under the dialog.
    drawScene(g, false);
    String label = nearbyEvent != null && nearbyEvent.name != null ? nearbyEvent.name : "";
    String[] options = {Game.text(0, confirmOptions[0]), Game.text(0, confirmOptions[1])};
    UiPainter.drawChoiceDialogSimple(g, label, options, eventCursor, 300, true, Game.text(0, 177), true);
  }

  static void highlightSlot(int slot) {
    highlightedSlot = slot;
    highlightTime = GameThread.now();
  }

  /** Tutorial guide: shows hint step (or hides it when show is false). */
  static void showGuideStep(int step, boolean show) {
    guideHint = show ? step : -1;
    guideFinished = !show;
  }

  /** Clears targets and walking before a travel. */
  static void resetWorld() {
    MapUnit.hoverTarget = null;
    interactTarget = null;
    nearbyEvent = null;
    autoTarget = false;
    walkToTarget = false;
    clearPathMarker();
    visibleUnits.removeAllElements();
    nearbyUnits.removeAllElements();
  }

  /** Back to the world view (the map screen's exit), camera re-centred and fully redrawn. */
  static void refreshView() {
    setScreen(STATE_WORLD);
    // the minimap of the world screen (the world map, state 57, is another MapScreen)
    mapScreen = new MapScreen(0);
    updateCamera();
    redraw = 3;
  }

  /** The server already ended the travel: leave the waiting screen. */
  static void finishTravel() {
    pendingEnd = false;
    mapActive = false;
    resetFlag = true;
    Game.closeScreen();
  }

  // ---- paging ----

  /** Touch dragging over a grid pages it: a vertical drag over 18 pixels turns one page. */
  static void scrollGrid(ItemGrid grid) {
    if (grid == null || grid.rows == 0) {
      return;
    }
    // A press outside the grid cancels a drag.
    if (Game.pointInRect(Game.pressX, Game.pressY, grid.originX, grid.originY, 43 * grid.columns, 43 * grid.rows)) {
      gridDragY = Game.pressY;
    } else if (Game.pressX != -1) {
      gridDragY = -1;
    }
    // only a release ends a drag (a release seen by a popup instead leaves no page move)
    if (gridDragY < 0 || Game.pointerDown || Game.releaseY < 0) {
      return;
    }
    int delta = Game.releaseY - gridDragY;
    gridDragY = -1;
    int page = grid.scrollRow / grid.rows;
    // An upward drag of more than 18 px shows the next page. Example: press at 200, release at 170
    // gives -30, so the next page opens. The cursor moves to the first cell of the new page.
    if (delta < -18 && page < grid.pageCount - 1) {
      grid.scrollRow += grid.rows;
      grid.cursor = grid.scrollRow * grid.columns;
    } else if (delta > 18 && page > 0) {
      grid.scrollRow -= grid.rows;
      grid.cursor = grid.scrollRow * grid.columns;
    }
  }

  /** Absolute index of the selected row. */
  static int getSelectedRow() {
    // Example: page 2 of 5 rows, row 3, is row 13.
    return pageIndex * rowsPerPage + rowIndex;
  }

  /** Selects absolute row (-1 for none), moving to its page. */
  static void setSelectedRow(int row) {
    if (row < 0 || rowsPerPage <= 0) {
      // A negative row keeps the current page.
      rowIndex = row;
      return;
    }
    pageIndex = row / rowsPerPage;
    rowIndex = row % rowsPerPage;
  }

  /** Paging over count rows shown rows per page; starts on the first row of page 0. */
  static void initPaging(int count, int rows) {
    rowsPerPage = rows;
    // Example: 11 rows at 5 per page give 3 pages. 0 rows still give 1 page.
    pageCount = rows > 0 ? (count + rows - 1) / rows : 1;
    if (pageCount < 1) {
      pageCount = 1;
    }
    pageIndex = 0;
    rowIndex = 0;
  }

  static void setupPager(int count, int rows, int x, int y, boolean flat) {
    initPaging(count, rows);
    pagerX = x;
    pagerY = y;
  }

  static void resetPaging() {
    pageIndex = 0;
    rowIndex = 0;
  }

  /** Per-frame paging: left/right (or '*'/'#') with keys, the pager arrows with touch. */
  static void updatePaging(boolean keys, boolean touch) {
    int page = pageIndex;
    if (keys) {
      // Left, '4' or '*' goes back; right, '6' or '#' goes forward.
      if (Game.isKeyPressed(4112 | 2048)) {
        page--;
      } else if (Game.isKeyPressed(8256 | 1024)) {
        page++;
      }
    }
    if (touch && sprites != null) {
      int w = sprites.frameWidth(pagerPrevImage.frame);
      int h = sprites.frameHeight(pagerPrevImage.frame);
      if (Game.isTouched(new int[] {pagerX, pagerY - 45, w, h})) {
        page--;
      } else if (Game.isTouched(new int[] {pagerX, pagerY + 15, w, h})) {
        page++;
      }
    }
    // Moves past either end are ignored. A page change selects its first row.
    if (page != pageIndex && page >= 0 && page < pageCount) {
      pageIndex = page;
      rowIndex = 0;
      redraw = 3;
    }
  }

  /** Up/down move dialogCursor over count options, wrapping at both ends. */
  static void moveDialogCursor(int count) {
    if (count <= 0) {
      return;
    }
    if (Game.isKeyPressed(16388)) {
      // Wraps around, e.g. up from 0 of 3 gives 2.
      dialogCursor = (dialogCursor + count - 1) % count;
    } else if (Game.isKeyPressed(33024)) {
      dialogCursor = (dialogCursor + 1) % count;
    }
  }

  // ---- misc ----

  private static final java.util.Random rng = new java.util.Random();

  /** Random int in [min, max] (min when the range is empty). */
  static int random(int min, int max) {
    if (max <= min) {
      return min;
    }
    // The mask clears the sign bit of nextInt before the modulo. Example: random(1, 6) is 1 + n %
    // 6.
    return min + (rng.nextInt() & 0x7fffffff) % (max - min + 1);
  }

  static void debugLog(boolean show, String message) {
    if (show) {
      GameUtils.print(message);
    }
  }

  /** Integer square root by Newton's method, at most iterations steps. */
  static long sqrt(long value, int iterations) {
    if (value <= 0L) {
      return 0L;
    }
    long x = value;
    for (int i = 0; i < iterations; i++) {
      // Starts at value and stops once a step no longer shrinks x. Example: sqrt(10, 8) goes 10,
      // 5, 3. With too few steps the result stays above the root, e.g. sqrt(100, 1) is 50.
      long next = (x + value / x) >> 1;
      if (next >= x) {
        break;
      }
      x = next;
    }
    return x;
  }

  /** XOR with a fixed key; applying it twice gives the input back (SaveStore uses it both ways). */
  static byte[] scramble(byte[] data) {
    // A new array; the 8-byte key repeats along the data.
    byte[] out = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      out[i] = (byte) (data[i] ^ SCRAMBLE_KEY[i % SCRAMBLE_KEY.length]);
    }
    return out;
  }

  /** Game option n (bit n of the server's option word). */
  static boolean hasFlag(int n) {
    // n outside 0..63 is false.
    return n >= 0 && n < 64 && (gameFlags >> n & 1L) != 0L;
  }

  static boolean hasOption(int mask) {
    return (optionMask & mask) != 0;
  }

  static boolean hasPermission(int mask) {
    return (permissionMask & mask) != 0;
  }

  /** Flag of the current map's mode (PK rules and similar). */
  static boolean hasModeFlag(int mask) {
    return (modeFlags & mask) != 0;
  }

  static boolean isTeamMode() {
    return teamMode;
  }

  static int getValue(int key) {
    // Keys outside the array give 0.
    return key >= 0 && key < configValues.length ? configValues[key] : 0;
  }

  static int getIndexedValue(int key) {
    return key >= 0 && key < indexedValues.length ? indexedValues[key] : 0;
  }

  /** Quest progress changed since the last check. */
  static boolean isDirty() {
    return needsRefresh;
  }

  static void clearDirty() {
    needsRefresh = false;
  }

  /** Vibration feedback of duration * repeat * 100 ms while sound effects are on. */
  static void playFeedback(int kind, int duration, int strength, int repeat) {
    if (CMidlet.s_display != null && SoundManager.sfxEnabled) {
      // Example: duration 2, repeat 3 gives 600 ms.
      CMidlet.s_display.vibrate(duration * repeat * 100);
    }
  }
}
