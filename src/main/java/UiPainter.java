/*
 * Draws the game's menus and dialogs onto a 640x360 Graphics surface. It covers tiled or scene
 * backgrounds, title bars, framed panels, option lists, choice and reward dialogs, tab bars and
 * scrolling or typed text. Borders mostly go through drawFramedRect and text through MarkupText,
 * and dialogs report what they drew back to Game (setDialogArea, setListArea, setArrowArea,
 * setSpinArea) so input can be matched to it. Animation state lives in static fields that persist
 * between calls: scroll, marquee, float and typing offsets move on each call, or once until
 * scrollUpdated or marqueeUpdated is cleared elsewhere. A button list is built by setupScrollList,
 * then drawScrollList and updateScrollList are called each frame on that same static state.
 */
import javax.microedition.lcdui.Graphics;

public final class UiPainter {
  /**
   * 0 draws dialog options as a text list with a highlighted row; 1 puts the first two options on
   * Game.yesButton and Game.noButton in drawUnitDialog. drawMessageBox and drawChoiceDialogSimple
   * set it to 0, and drawIndexedDialog chooses between the two.
   */
  public static int buttonMode = 0;

  private static boolean isDialogUpdate = false;

  private static long lastUpdateTime = 0L;

  /**
   * Vertical offset subtracted from y in drawScrollingText, so a negative value pushes the text
   * below its box and a positive one lifts it up.
   */
  static int scrollOffset = 0;

  /**
   * Set to true once drawScrollingText has moved scrollOffset. Nothing in this class sets it back,
   * so the offset stays put until another part of the program clears the flag.
   */
  public static boolean scrollUpdated;

  /**
   * Horizontal ticker position shared by drawTextAligned and drawScrollingLabel. Two tickers drawn
   * in one frame therefore move the same value.
   */
  static int labelScrollX = 0;

  /**
   * Bounce position for drawClippedText, in pixels, running between 0 and about textWidth - width.
   * It can pass the far end by less than one 3-pixel step before it turns back.
   */
  private static int marqueeOffset = 0;

  private static boolean marqueeForward = true;

  /**
   * Set once drawClippedText has moved the marquee. While it stays true, further calls reuse the
   * same marqueeOffset.
   */
  public static boolean marqueeUpdated;

  /**
   * drawLabelRow lifts its text by floatOffset, which grows by floatStep per call until it reaches
   * floatMax and then drops back to 0. With 1 and 20 the cycle shows offsets 0 to 20, so it
   * repeats every 21 calls.
   */
  private static int floatStep = 1;

  public static int floatOffset = 0;

  private static int floatMax = 20;

  public static String currentText;

  public static String[] slotLabels;
  // Currency and resource names by slot (drawSlotPanel, shop messages).
  static {
    // drawSlotPanel checks slot against this array's length, so the entry count read here sets
    // which slots get a label.
    slotLabels = Labels.fromTable(Labels.CURRENCY_TABLE, 0, 16);
  }

  /**
   * Number of characters typeText reveals. It carries over between calls so the text grows by one
   * character per call, and it goes back to 0 once the whole string has been shown.
   */
  static int charIndex = 0;

  /**
   * Only element 0 is read in this class: it is the per-level cost factor in drawRewardDialog's
   * reward mode 1.
   */
  public static int[] primaryCosts;

  /**
   * Only element 0 is read in this class: it is the per-level cost factor in reward mode 2, where
   * it is also multiplied by the hero's level.
   */
  public static int[] secondaryCosts;

  /**
   * Scroll list state is filled by setupScrollList and read by drawScrollList and
   * updateScrollList. listButtons and listLabels are parallel arrays with listCount entries each.
   */
  private static Button[] listButtons;

  private static String[] listLabels = null;

  private static int listX;

  private static int listY;

  /**
   * One fewer than the number of ids given to setupScrollList, so the last id never gets a button.
   */
  private static int listCount;

  /**
   * Rows shown in the list window: 4, or listCount if that is smaller. The arrow buttons and drag
   * scrolling are active only while this is below listCount.
   */
  private static int visibleRows;

  /**
   * Vertical gap between list buttons. The row pitch used throughout is buttonHeight + rowGap.
   */
  private static int rowGap;

  /**
   * Most negative scroll offset, (visibleRows - listCount) row pitches. Example: 6 items, 4
   * visible and a 52-pixel pitch give -104; it is 0 when every item fits.
   */
  private static int minScroll;

  private static int buttonWidth;

  private static int buttonHeight;

  /**
   * setupScrollList rebuilds both arrow buttons only when the list needs scrolling, giving the
   * down button sprites 192 and 193.
   */
  private static Button upButton = new Button(190, 191);

  private static Button downButton = new Button(190, 191);

  /**
   * Change in the scroll target per update, in pixels, above which all list buttons lose their
   * pressed state, so a drag is not read as a tap. setupScrollList sets it to 2.
   */
  private static int dragThreshold = 0;

  // Pointer position packed as x + (y << 16), or -1 when no drag is active.
  private static int dragAnchor;

  private static int dragX = 0;

  /**
   * Scroll offset the list is moving toward, snapped to whole rows and kept between minScroll and
   * 0. currentScroll eases toward it on each updateScrollList call.
   */
  private static int targetScroll = 0;

  /**
   * Scroll offset actually applied to the button positions.
   */
  private static int currentScroll = 0;

  /**
   * Darkens the rectangle with Clock's alpha fill, using a fill value that sets only the top byte
   * (128 << 24).
   */
  public static void drawDimmedRect(Graphics g, int x, int y, int width, int height, int style) {
    Clock.setFillColor(128 << 24);
    Clock.fillAlphaRect(g, x, y, width, height);
  }

  /**
   * With tiled set, covers the 640x360 surface with tiles of sprite 226. Otherwise the game scene
   * is drawn, into Game.bufferGraphics rather than g. In both cases sprite 40 is then drawn along
   * the top (y 0) and at y 345.
   */
  public static void drawBackground(Graphics g, boolean tiled) {
    if (tiled) {
      g.setClip(0, 0, 640, 360);
      int tileSize = Game.sprites.frameWidth(226);
      int cols = 640 / tileSize;
      int rows = 360 / tileSize;
      // One extra column and row fill the part of the screen that whole tiles leave uncovered.
      // Example: a 64-pixel tile gives 640/64 = 10 columns plus 1, and 360/64 = 5 rows plus 1.
      for (int col = 0; col < cols + 1; col++) {
        for (int row = 0; row < rows + 1; row++)
          Game.sprites.draw(g, 226, col * tileSize, row * tileSize, 0);
      } 
    } else {
      // Draws into Game.bufferGraphics, not into the g passed in.
      Game.drawScene(Game.bufferGraphics, false);
    } 
    Game.sprites.draw(g, 40, 0, 0, 0);
    Game.sprites.draw(g, 40, 0, 345, 0);
  }

  /**
   * Shadowed titles go through drawShadowedText. Otherwise the title is stamped four times: twice
   * at x 319 and 320 with the first font setup, then twice at 320 and 321 with the second, so each
   * layer is one pixel wider than a single draw.
   */
  public static void drawTitle(Graphics g, String title, boolean shadowed) {
    Game.sprites.draw(g, 194, 319, 7, 0);
    if (shadowed) {
      drawShadowedText(g, title, 320, 3, -5041, -6924519);
    } else {
      MarkupText.useImageFont(g, -6924519, -6924519, 4);
      MarkupText.drawAligned(g, title, 319, 9, 17);
      MarkupText.drawAligned(g, title, 320, 9, 17);
      MarkupText.useImageFont(g, -5041, -6924519, -1);
      MarkupText.drawAligned(g, title, 320, 9, 17);
      MarkupText.drawAligned(g, title, 321, 9, 17);
    } 
  }

  /**
   * Same dialog chrome as drawDialogWithTitle, with the title unshadowed.
   */
  public static void drawDialog(Graphics g, boolean tiled, int particles, int helpIcon, String title) {
    drawDialogWithTitle(g, tiled, particles, helpIcon, title, false);
  }

  /**
   * The order sets the layering: background first, then the title bar, then the overlay and menu
   * button on top.
   */
  public static void drawDialogWithTitle(Graphics g, boolean tiled, int particles, int helpIcon, String title, boolean shadowed) {
    drawBackground(g, tiled);
    drawTitle(g, title, shadowed);
    drawOverlay(g, particles, helpIcon);
  }

  /**
   * Stores the particle and help-icon settings on Game, then draws the menu button unless Game
   * reports one of the listed states.
   */
  public static void drawOverlay(Graphics g, int particles, int helpIcon) {
    Game.showParticles = particles;
    Game.showHelpIcon = helpIcon;
    if (!Game.isState(31) && !Game.isState(31) && !Game.isState(35) && !Game.isState(30) && 
      !Game.isState(Game.STATE_WAIT) && !Game.isState(Game.STATE_LOGIN) && !Game.isState(10) && !Game.isState(23) && 
      !Game.isState(24) && !Game.isState(20) && !Game.isState(29) && 
      !Game.isState(26) && !Game.isState(27) && !Game.isState(72) && !Game.isState(33) && 
      !Game.isState(34) && !Game.isState(36) && !Game.isState(45) && 
      !Game.isState(46) && !Game.isState(68) && !Game.isState(69) && !Game.isState(71) && 
      !Game.isState(74) && !Game.isState(73) && !Game.isState(77) && !Game.isState(17)) {
      // The bounds are set again on every call, so the button always sits at x 560 to 639 and y 0
      // to 52 before it is drawn.
      Game.menuButton.setBounds(560, 0, 80, 53);
      Game.menuButton.draw(g);
    } 
  }

  public static void resetScroll() {
    // Because the offset is subtracted from y, -30 starts the text 30 pixels below its box so it
    // scrolls in from under the top line.
    scrollOffset = -30;
  }

  /**
   * Scrolls only when layout[0], the wrapped line count, exceeds maxLines; shorter text is drawn
   * in place. The clip is left at the full screen afterwards, not at the caller's previous clip.
   */
  public static void drawScrollingText(Graphics g, String text, int[] layout, int x, int y, int width, int height, int maxLines, int anchor, boolean animated) {
    // The clip gets a 1-pixel margin on each side so glyph edges on the box border are not cut.
    g.setClip(x - 1, y - 1, width + 2, height + 2);
    if (layout[0] > maxLines) {
      if (!scrollUpdated) {
        // Moves 3 pixels per update until the offset reaches (layout[0] - 1) * 14, then jumps to
        // -height so the text comes back in from below. Example: 6 lines and height 80 scroll up
        // to 70, then restart at -80.
        scrollOffset = scrollOffset >= (layout[0] - 1) * 14 ? -height : scrollOffset + 3;
        scrollUpdated = true;
      } 
      y -= scrollOffset;
    } 
    TextLayout.drawText(g, text, layout, x, y, 0, -1, anchor, false);
    g.setClip(0, 0, 640, 360);
  }

  /**
   * Limits drawing to where the caller's clip and the box overlap. Both rectangles are turned into
   * corner pairs for Clock.intersectRects, and an empty overlap sets a zero-size clip, so nothing
   * is drawn. Text that fits is centred in the box; wider text uses the bouncing marquee. The
   * caller's clip is put back at the end.
   */
  public static void drawClippedText(Graphics g, String text, int textWidth, int x, int y, int width, int height) {
    int[] savedClip = saveClip(g);
    // The saved clip is x, y, width, height, so adding width and height gives the right and bottom
    // edges that intersectRects compares.
    int[] clip = Clock.intersectRects(new int[] { savedClip[0], savedClip[1], savedClip[0] + savedClip[2], savedClip[1] + savedClip[3] }, new int[] { x, y, x + width, y + height });
    if (clip[2] > clip[0] && clip[3] > clip[1]) {
      g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
    } else {
      g.setClip(0, 0, 0, 0);
    } 
    int anchor;
    int textY;
    int textX;
    if (textWidth <= width) {
      anchor = 3;
      textY = y + (height >> 1);
      textX = x + (width >> 1);
    } else {
      textY = y + (height >> 1);
      anchor = 2;
      // Text wider than the box bounces back and forth once per frame.
      if (!marqueeUpdated) {
        marqueeUpdated = true;
        // The direction flips at either end before the step is applied. Example: textWidth 200 and
        // width 150 give a limit of 50: the offset climbs 0, 3, ... 48, 51, then turns back to 48
        // and falls to 0 before heading forward again.
        if (marqueeForward && marqueeOffset >= textWidth - width) {
          marqueeForward = false;
        } else if (!marqueeForward && marqueeOffset <= 0) {
          marqueeForward = true;
        } 
        marqueeOffset = marqueeForward ? marqueeOffset + 3 : marqueeOffset - 3;
      } 
      // Moving the draw point left by the offset slides the text through the box from its left
      // edge.
      textX = x - marqueeOffset;
    } 
    MarkupText.drawAligned(g, text, textX, textY, anchor);
    restoreClip(g, savedClip);
  }

  /**
   * With clipToParent, the vertical clip is cut to the current clip reported by Clock, and that
   * clip is restored afterwards. Otherwise the box clip is used and the full 640x360 clip is set
   * at the end. Text that is too wide ticks left by 3 pixels per call, with no once-per-frame
   * gate.
   */
  public static void drawTextAligned(Graphics g, String text, int textWidth, int x, int y, int width, int height, boolean clipToParent, int anchor) {
    int clipX = 0;
    int clipY = 0;
    int clipWidth = 640;
    int clipHeight = 360;
    if (clipToParent) {
      clipX = Clock.clipX();
      clipY = Clock.clipY();
      clipWidth = Clock.clipWidth();
      clipHeight = Clock.clipHeight();
      int clippedY = y;
      int clippedHeight = height;
      // Clamps the top into the parent clip and trims the height when the box runs past the
      // parent's bottom. Example: a parent at y 100 with height 200 and a box at y 250 with height
      // 80 gives y 250 and height 50.
      if (y <= clipY)
        clippedY = clipY; 
      if (y >= clipY + clipHeight)
        clippedY = clipY + clipHeight; 
      if (y + height >= clipY + clipHeight)
        clippedHeight = clipY + clipHeight - clippedY; 
      g.setClip(x - 1, clippedY - 1, width + 2, clippedHeight + 2);
    } else {
      g.setClip(x - 1, y - 1, width + 2, height + 2);
    } 
    if (textWidth <= width) {
      // Only anchor 16 is centred: it becomes 17 and x moves to the box middle. Other anchors are
      // kept as given.
      if (anchor == 16) {
        anchor = 17;
        x += width >> 1;
      } 
    } else {
      // Once the text has fully left on the left, the ticker restarts at the box's right edge.
      // Example: textWidth 120 and width 100 run labelScrollX from 100 down past -120, then reset
      // to 100.
      if (labelScrollX <= -textWidth) {
        labelScrollX = width;
      } else {
        labelScrollX -= 3;
      } 
      x += labelScrollX;
    } 
    MarkupText.drawAligned(g, text, x, y, anchor);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Uses the full-surface clip and anchor 16, which drawTextAligned centres when the text fits and
   * turns into a ticker when it does not.
   */
  public static void drawTextAlignedDefault(Graphics g, String text, int textWidth, int x, int y, int width, int height, boolean clipToParent) {
    drawTextAligned(g, text, textWidth, x, y, width, height, false, 16);
  }

  /**
   * Same ticker as drawTextAligned, but the step per call is given by speed and text is drawn with
   * the platform drawString in Game.font. Fitting text uses TOP|HCENTER (17) at the box centre;
   * wider text uses TOP|LEFT (20) at the scrolled position.
   */
  public static void drawScrollingLabel(Graphics g, String text, int textWidth, int x, int y, int width, int height, int speed) {
    g.setClip(x - 1, y - 1, width + 2, height + 2);
    int anchor;
    int textX;
    if (textWidth <= width) {
      anchor = 17;
      textX = x + (width >> 1);
    } else {
      anchor = 20;
      if (labelScrollX <= -textWidth) {
        labelScrollX = width;
      } else {
        labelScrollX -= speed;
      } 
      textX = x + labelScrollX;
    } 
    g.setFont(Game.font);
    g.drawString(text, textX, y, anchor);
    g.setClip(0, 0, 640, 360);
  }

  /**
   * Draws up to 8 visible rows of 30 pixels in a fixed 273-wide column at x 344. Rows are shifted
   * by Game.optionPanel.offset, so the panel's scroll state sets which rows fall inside the clip.
   * The caller's clip is restored at the end.
   */
  public static void drawOptionList(Graphics g, String[] options, int selectedIndex, int offsetX, int offsetY, int spacing, boolean animated) {
    int iconMode = 0;
    int rowHeight = 30;
    int width = 273;
    int top = 85;
    int left = 344;
    if (options != null) {
      int[] savedClip = saveClip(g);
      // + binds tighter than <<, so the height is (30 + 2) << 3 = 256 pixels, room for 8 rows.
      g.setClip(left, top, width, rowHeight + 2 << 3);
      int rowTop = top + Game.optionPanel.offset;
      Game.optionPanel.paint(g);
      Game.optionPanel.drawScrollBar(g);
      // Replaces the last entry of the caller's array with Game.text(252) on every call.
      options[options.length - 1] = Game.text(252);
      int scrollBarWidth = width;
      // With more than 8 options, 20 pixels of width are held back for the scroll bar.
      if (options.length > 8)
        scrollBarWidth -= 20; 
      for (int row = 0; row < options.length; row++) {
        MarkupText.useImageFont(g, -4426732, -13032703, 4);
        String suffix;
        if (iconMode != 0 && Game.itemValues[row] > 0 && Game.itemValues[row] < 20000) {
          suffix = ((Game.itemFlags[row] & 0x40) == 64) ? Game.text(1137) : Game.text(1138);
          int icon;
          switch (Game.itemFlags[row] & 0x7F) {
            case 0:
              Game.sprites.setColorSet(0);
              icon = 68;
              break;
            case 1:
              Game.sprites.setColorSet(0);
              icon = 67;
              break;
            case 2:
              icon = 183;
              break;
            case 4:
              icon = 182;
              break;
            default:
              icon = 182;
              break;
          } 
          Game.sprites.draw(g, icon, -16, rowTop + row * 30 + 7, 0);
          Game.sprites.setColorSet(0);
        } else {
          suffix = "";
        } 
        String label = new StringBuffer().append(options[row]).append(suffix).toString();
        drawClippedText(g, label, MarkupText.measureWidth(label), left, rowTop + row * rowHeight, width, rowHeight);
        Game.drawScrollBar(g, left, rowTop, rowHeight, scrollBarWidth, options.length);
      } 
      restoreClip(g, savedClip);
    } 
  }

  /**
   * Draws the text bold with anchor 3 through drawLabelRow.
   */
  public static void drawTextDefault(Graphics g, String text, int x, int y, int style, int anchor) {
    drawLabelRow(g, text, x, y, style, 3, true);
  }

  /**
   * Draws text lifted by the shared floatOffset, which steps forward on every call, so several
   * labels drawn in one frame move it several steps. Style 0 also draws sprite 112 40 pixels to
   * the left and uses anchor 4. Style 5 uses anchor 4 with no sprite. Style 4 switches to bitmap
   * font 4. Any other style uses the given anchor.
   */
  public static void drawLabelRow(Graphics g, String text, int x, int y, int style, int anchor, boolean bold) {
    MarkupText.useBitmapFont(3);
    int textAnchor;
    if (style == 0) {
      textAnchor = 4;
      Game.sprites.draw(g, 112, x - 40, y - floatOffset - 5, 8);
    } else if (style == 5) {
      textAnchor = 4;
    } else {
      if (style == 4)
        MarkupText.useBitmapFont(4); 
      textAnchor = anchor;
    } 
    if (bold) {
      MarkupText.setMode((byte)2);
      MarkupText.drawAligned(g, text, x, y - floatOffset, textAnchor);
    } else {
      MarkupText.setMode((byte)1);
      MarkupText.drawAligned(g, text, x, y - floatOffset, textAnchor);
    } 
    // Returns to mode 1 after drawing so bold mode does not carry over into later text.
    MarkupText.setMode((byte)1);
    if (floatOffset < floatMax) {
      floatOffset += floatStep;
      return;
    } 
    floatOffset = 0;
  }

  /**
   * Centres a panel sized at 32 pixels per line plus 4, and at least 256 wide. Example: 3 lines at
   * width 300 give height 100, left 170 and top 130 + offsetY. The list and dialog areas are
   * passed to Game so input can be matched to the rows drawn.
   */
  public static void drawMessageBox(Graphics g, String[] lines, int offsetY, int width, int selected, boolean gridLines, boolean animated) {
    int count = lines.length;
    int height = (count << 5) + 4;
    if (width < 256)
      width = 256; 
    int left = 640 - width >> 1;
    int top = (360 - height >> 1) + offsetY;
    drawPanelBasic(g, left, top, width, height, false, "", true);
    if (gridLines)
      drawGridLines(g, left, top, width, 32, count); 
    int innerWidth = width - 4;
    // The highlight sits at selected * 32 from the top and is 4 pixels narrower than the panel,
    // centred on the screen.
    drawRoundedBox(g, 640 - innerWidth >> 1, top + (selected << 5), innerWidth, 30);
    MarkupText.useImageFont(g, 0, -13870883, -1);
    for (int row = 0; row < count; row++) {
      MarkupText.useImageFont(g, 16179625, -13032703, 4);
      MarkupText.drawAligned(g, lines[row], 320, top + 6 + (row << 5), 1);
    } 
    Game.setListArea(640 - innerWidth >> 1, top, innerWidth, height);
    Game.setDialogArea(left, top, width, height);
    buttonMode = 0;
  }

  /**
   * Numbers the entries 1., 2., and so on, but the last entry always gets 0. Example: three ids
   * read "1.", "2.", "0.". Id 11 shows entry 17 of the text group instead while Game flag 2048 is
   * set.
   */
  public static void drawNumberedList(Graphics g, int textGroup, int[] ids, int width, int selected, boolean gridLines, boolean animated) {
    int count = ids.length;
    String[] lines = new String[count];
    for (int index = 0; index < count; index++) {
      if (ids[index] == 11 && Game.hasFlag(2048)) {
        lines[index] = Game.text(textGroup, 17);
      } else {
        lines[index] = Game.text(textGroup, ids[index]);
      } 
      lines[index] = (index == count - 1) ? new StringBuffer().append("0.").append(lines[index]).toString() : new StringBuffer().append(index + 1).append(".").append(lines[index]).toString();
    } 
    drawMessageBoxDefault(g, lines, width, selected, gridLines, true);
  }

  /**
   * Draws the box with no vertical offset.
   */
  public static void drawMessageBoxDefault(Graphics g, String[] lines, int width, int selected, boolean gridLines, boolean animated) {
    drawMessageBox(g, lines, 0, width, selected, gridLines, false);
  }

  /**
   * Forwards to drawChoiceDialog with a translucent panel and no left alignment or page arrows.
   */
  private static void drawChoiceDialogInternal(Graphics g, String message, String[] options, int selected, int width, boolean titled, String title, boolean modal, boolean translucent) {
    drawChoiceDialog(g, message, options, selected, width, titled, title, modal, true, false, false, false);
  }

  /**
   * Lays out a centred dialog from the bottom up. Option rows of 40 pixels end at the panel's
   * bottom edge, a cycling choice row sits one row above them, and the unit line and message fill
   * the space at the top. Size is clamped to at least 256x128. The list, dialog and arrow areas
   * are then passed to Game for input.
   */
  public static void drawUnitDialog(Graphics g, GameItem unit, String message, String[] options, int selected, String[] choices, int choiceIndex, int width, boolean titled, String title, boolean modal, boolean translucent, boolean leftAligned, boolean arrowUp, boolean arrowDown) {
    int count = options.length;
    int hasOptions = options != null && count > 0 ? 1 : 0;
    boolean hasChoices = choices != null && choices.length > 0;
    int optionsHeight = 0;
    int visibleCount = 0;
    if (hasOptions != 0) {
      // Only non-null options count toward the reserved height and the position of the first row,
      // while drawing below loops over every entry.
      for (int index = 0; index < count; index++) {
        if (options[index] != null)
          visibleCount++; 
      } 
      optionsHeight = visibleCount * 40;
    } 
    // With choices, the reserved height becomes count + 1 rows so the choice row fits above the
    // options.
    if (choices != null && choices.length > 0)
      optionsHeight = (count + 1) * 40; 
    int height;
    if (message != null && message.trim().length() != 0) {
      // Text height is 18 plus the wrapped line count times (line height + 1). Example: 3 lines of
      // 16-pixel text give 18 + 3 * 17 = 69; with 2 options and a title the panel is 69 + 80 + 40
      // + 5 = 194 high.
      int textHeight = 18 + TextLayout.wrapText(message, width - 20)[0] * (MarkupText.textHeight(message) + 1);
      height = textHeight + optionsHeight + (titled ? 1 : 0) * 40 + 5;
    } else {
      // Without a message, three rows are reserved, or four with a title. Example: 2 options
      // untitled give 80 + 120 = 200.
      height = optionsHeight + (3 + (titled ? 1 : 0)) * 40;
    } 
    if (unit != null)
      height += 36; 
    if (width < 256)
      width = 256; 
    if (height < 128)
      height = 128; 
    int left = 640 - width >> 1;
    int top = 360 - height >> 1;
    int innerWidth = width - 4;
    drawPanelInternal(g, left, top, width, height, titled, title, modal, translucent);
    if (unit != null) {
      // Precedence makes this (10 + 640 - innerWidth) >> 1. Example: width 300 gives innerWidth
      // 296 and unitX 177.
      int unitX = 10 + (640 - innerWidth) >> 1;
      int unitY = top + 23 + 20;
      GameItem.drawIcon(g, unitX, unitY, unit.icon, unit.iconSet, 1, false, false, -1);
      // Wraps the name in ^ plus colorIndex markers for MarkupText, then adds +bonusLevel when it
      // is positive.
      String line = new StringBuffer().append("^").append(unit.colorIndex).append(unit.name).append("^").append(unit.colorIndex).toString();
      if (unit.bonusLevel > 0)
        line = new StringBuffer().append(line).append("+").append(unit.bonusLevel).toString(); 
      String tierName = Game.text(0, DrawingConstants.tierNameIds[unit.tier]);
      String levelText = new StringBuffer().append(unit.requiredLevel).append(Game.text(321)).toString();
      // For kind 1, a visible unit gets its tier name, marked with ^r when the tier is neither the
      // hero's tier nor 4. The required level is marked with ^r when it is above the hero's level.
      if (unit.kind == 1) {
        if (!unit.isHidden())
          if (unit.tier != Game.hero.tier && unit.tier != 4) {
            line = new StringBuffer().append(line).append(" ^r").append(tierName).append("^r").toString();
          } else {
            line = new StringBuffer().append(line).append(" ").append(tierName).toString();
          }  
        if (unit.requiredLevel > Game.hero.level && !unit.isHidden()) {
          line = new StringBuffer().append(line).append("^r").append(levelText).append("^r").toString();
        } else {
          line = new StringBuffer().append(line).append("").append(levelText).toString();
        } 
      } 
      String trimmed = line.trim();
      MarkupText.useImageFont(g, 16179625, 0, -1);
      drawTextAlignedDefault(g, trimmed, MarkupText.measureWidth(trimmed), unitX, unitY, width, 25, false);
    } 
    if (message != null && message.trim().length() != 0) {
      MarkupText.useImageFont(g, 16179625, -13870883, -1);
      int[] lines = TextLayout.wrapText(message, width - 20);
      int textY;
      // Titled text starts 43 pixels below the top. Untitled single-line text whose height
      // (lines[1]) is under 128 is centred vertically. Other untitled text starts at top + 23, or
      // at top + 3 when it wraps to more than one line.
      if (titled) {
        textY = top + 23 + 20 - ((!titled && lines[0] > 1) ? 20 : 0);
      } else if (lines[1] < 128) {
        if (lines[0] < 2) {
          textY = (height - lines[1] >> 1) - 3 - MarkupText.heightFor(MarkupText.currentMode()) + top + 20 - ((!titled && lines[0] > 1) ? 20 : 0);
        } else {
          textY = top + 3 + 20 - ((!titled && lines[0] > 1) ? 20 : 0);
        } 
      } else if (lines[1] >= 128) {
        textY = top + 3 + 20 - ((!titled && lines[0] > 1) ? 20 : 0);
      } else {
        textY = top + 3 + 20 - ((!titled && lines[0] > 1) ? 20 : 0);
      } 
      if (unit != null)
        textY += 36; 
      // Text starts 10 pixels inside the panel's left edge.
      TextLayout.drawText(g, message, lines, 10 + (640 - width >> 1), textY, 0, height, 20);
    } 
    // The grid and highlight are drawn only in list mode. The grid is left out for left-aligned
    // options, while the highlight still marks row selected, counted from the first option row.
    if (hasOptions != 0 && buttonMode == 0) {
      if (!leftAligned)
        drawGridLines(g, left, top + height - visibleCount * 40, width, 40, count); 
      drawRoundedBox(g, 640 - innerWidth >> 1, top + height - visibleCount * 40 + selected * 40, innerWidth, 40);
    } 
    MarkupText.useImageFont(g, -4426732, -13032703, 4);
    if (buttonMode == 1) {
      if (options.length > 0) {
        // Centres the two buttons on the quarter and three-quarter points of the inner width,
        // using yesButton's width for both. options[1] is read here, so this mode needs at least
        // two options.
        Game.yesButton.drawLabeledAt(g, left + (innerWidth >> 2) - (Game.yesButton.getWidth() >> 1), top + height - visibleCount * 40 + 20, options[0]);
        Game.noButton.drawLabeledAt(g, left + (innerWidth >> 1) + (innerWidth >> 2) - (Game.yesButton.getWidth() >> 1), top + height - visibleCount * 40 + 20, options[1]);
      } 
    } else {
      for (int index = 0; index < count; index++) {
        if (!leftAligned) {
          MarkupText.drawAligned(g, options[index], 320, top + height - visibleCount * 40 + 20 + index * 40, 3);
        } else {
          // Left-aligned options start at the same x as the unit icon.
          MarkupText.drawAligned(g, options[index], 10 + (640 - innerWidth) >> 1, top + height - visibleCount * 40 + 20 + index * 40, 6);
        } 
      } 
    } 
    // Vertical middle of the row just above the options, 5 pixels higher.
    int choiceY = top + height - (visibleCount + 1) * 40 + 20 - 5;
    if (hasChoices) {
      MarkupText.useImageFont(g, -4426732, -13032703, 4);
      // Adding the length before % keeps the result from going negative. Example: 3 choices at
      // index 0 give previous 2 and next 1.
      int previous = (choiceIndex - 1 + choices.length) % choices.length;
      int next = (choiceIndex + 1 + choices.length) % choices.length;
      MarkupText.drawAligned(g, choices[choiceIndex], 320, choiceY, 3);
      g.setColor(7035466);
      // Each neighbour sits half the current choice's width plus one glyphHeight away from x 320,
      // on its own side.
      MarkupText.drawAligned(g, choices[previous], 320 - ((MarkupText.measureWidth(choices[choiceIndex]) >> 1) + MarkupText.glyphHeight), choiceY, 10);
      MarkupText.drawAligned(g, choices[next], 320 + ((MarkupText.measureWidth(choices[choiceIndex]) >> 1) + MarkupText.glyphHeight), choiceY, 6);
      Game.leftArrow.advance();
      Game.leftArrow.drawWithFlags(g, 140, choiceY - 20 + 3, 0);
      Game.rightArrow.advance();
      Game.rightArrow.drawWithFlags(g, 621, choiceY - 20 + 3, 0);
    } 
    // The page arrow is drawn flipped (flag 2) on the top edge of the options and plain on their
    // bottom edge. It advances once per frame even when both are shown.
    if (arrowUp || arrowDown) {
      Game.pageArrow.advance();
      if (arrowUp)
        Game.pageArrow.drawWithFlags(g, 310, top + height - visibleCount * 40, 2); 
      if (arrowDown)
        Game.pageArrow.drawWithFlags(g, 310, top + height - visibleCount * 40 + options.length * 40, 0); 
    } 
    Game.setListArea(640 - innerWidth >> 1, top + height - visibleCount * 40, innerWidth, count * 40);
    Game.setDialogArea(left, top, width, height);
    Game.setArrowArea(hasChoices, choiceY - 20 + 3, choiceY - 20 + 3);
  }

  /**
   * Dialog with no unit line and no choice row.
   */
  public static void drawChoiceDialog(Graphics g, String message, String[] options, int selected, int width, boolean titled, String title, boolean modal, boolean translucent, boolean leftAligned, boolean arrowUp, boolean arrowDown) {
    drawUnitDialog(g, null, message, options, selected, null, 0, width, titled, title, modal, translucent, leftAligned, arrowUp, arrowDown);
  }

  /**
   * Forces list mode before drawing.
   */
  public static void drawChoiceDialogSimple(Graphics g, String message, String[] options, int selected, int width, boolean titled, String title, boolean modal) {
    buttonMode = 0;
    drawChoiceDialogInternal(g, message, options, selected, width, titled, title, modal, true);
  }

  /**
   * Arrays compare by reference with equals, so the yes/no buttons appear only when ids is the
   * very array Game.confirmOptions. A copy with the same contents gets list mode. Labels come from
   * text group 0, and the dialog is always titled.
   */
  public static void drawIndexedDialog(Graphics g, String message, int[] ids, int selected, int width, boolean titled, String title, boolean modal) {
    if (ids.equals(Game.confirmOptions)) {
      buttonMode = 1;
    } else {
      buttonMode = 0;
    } 
    int count = ids.length;
    String[] labels = new String[count];
    for (int index = 0; index < count; index++)
      labels[index] = Game.text(0, ids[index]); 
    drawChoiceDialogInternal(g, message, labels, selected, width, true, title, true, true);
  }

  /**
   * Draws with a fixed translucent fill value through drawPanelWithTitle.
   */
  public static void drawPanel(Graphics g, int x, int y, int width, int height, boolean titled, String title, boolean modal, boolean translucent, int[] bounds) {
    drawPanelWithTitle(g, x, y, width, height, titled, title, translucent, -1207959552);
  }

  /**
   * Resets the clip to the full screen first so the panel is never cut by an earlier clip. The
   * body is filled with Clock's alpha fill in color, or opaque black when not translucent. The
   * border uses corner sprite 204, a title box 36 pixels high is inset by 1 pixel, and the area is
   * passed to Game.
   */
  public static void drawPanelWithTitle(Graphics g, int x, int y, int width, int height, boolean titled, String title, boolean translucent, int color) {
    g.setClip(0, 0, 640, 360);
    if (translucent) {
      Clock.setFillColor(color);
      Clock.fillAlphaRect(g, x, y, width, height);
    } else {
      g.setColor(0);
      g.fillRect(x, y, width, height);
    } 
    drawBox(g, x, y, width, height, 204, false, -1);
    if (titled)
      drawTitledBox(g, x + 1, y + 1, width - 2, 36, title); 
    Game.setDialogArea(x, y, width, height);
  }

  /**
   * Always uses the translucent body.
   */
  public static void drawPanelBasic(Graphics g, int x, int y, int width, int height, boolean titled, String title, boolean modal) {
    drawPanelInternal(g, x, y, width, height, titled, title, modal, true);
  }

  private static void drawPanelInternal(Graphics g, int x, int y, int width, int height, boolean titled, String title, boolean modal, boolean translucent) {
    drawPanel(g, x, y, width, height, titled, title, modal, translucent, null);
  }

  /**
   * Clamps the size to at least 256x128 and centres the panel, wrapping text to width - 28. Titled
   * text starts at top + 45 with anchor 1 at x 320; untitled text is placed at the screen centre
   * (320, 180) with anchor 3.
   */
  public static void drawMessageDialog(Graphics g, String text, int width, int height, boolean titled, String title, boolean modal) {
    if (width < 256)
      width = 256; 
    if (height < 128)
      height = 128; 
    int left = 640 - width >> 1;
    int top = 360 - height >> 1;
    drawPanelBasic(g, left, top, width, height, titled, title, modal);
    MarkupText.useImageFont(g, 16179625, -13870883, -1);
    if (titled) {
      TextLayout.drawText(g, text, TextLayout.wrapText(text, width - 28), 320, top + 45, 0, height, 1, false);
      return;
    } 
    TextLayout.drawText(g, text, TextLayout.wrapText(text, width - 28), 320, 180, 0, height, 3, false);
  }

  public static void drawTitledBox(Graphics g, int x, int y, int width, int height, String title) {
    // The box is widened by 3 pixels on each side and uses a translucent fill.
    drawBox(g, x - 3, y, width + 6, height, 204, true, -1476395008);
    // Resets the clip so the title text is not cut by the clip left from drawing the box.
    g.setClip(0, 0, 640, 360);
    MarkupText.useImageFont(g, -597591, -10663380, 4);
    drawTextAlignedDefault(g, title, MarkupText.measureWidth(title), x, y + 7, width, height, false);
  }

  /**
   * Draws one separator at the top of each row, inset 3 pixels from both sides. No line is drawn
   * under the last row.
   */
  private static void drawGridLines(Graphics g, int x, int y, int width, int rowHeight, int rows) {
    g.setColor(7035466);
    for (int row = 0; row < rows; row++)
      g.drawLine(x + 3, y + row * rowHeight, x + width - 3, y + row * rowHeight); 
  }

  /**
   * Checks Game.pressX and pressY against a vertical stack of items the size of sprite 211, with a
   * pitch of item height + 15. The selected item is 15 pixels taller, and items before it are
   * shifted 15 down. Example: height 40 and selected 1 give item 0 at y+15 to y+70 and item 1 at
   * y+55 to y+125. Where the rectangles overlap the lower index wins, and -1 means no hit.
   */
  public static int findHitIndex(int style, int x, int y, int width, int selected, int count, int spacing) {
    int hit = -1;
    int itemWidth = Game.sprites.frameWidth(211);
    int itemHeight = Game.sprites.frameHeight(211);
    int[] rect = new int[4];
    for (int index = 0; index < count; index++) {
      if (selected < index) {
        rect[0] = x;
        rect[1] = y + index * (itemHeight + 15);
        rect[2] = itemWidth;
        rect[3] = itemHeight + 15;
      } else if (selected == index) {
        rect[0] = x;
        rect[1] = y + index * (itemHeight + 15);
        rect[2] = itemWidth;
        rect[3] = itemHeight + 15 + 15;
      } else if (selected > index) {
        rect[0] = x;
        rect[1] = y + 15 + index * (itemHeight + 15);
        rect[2] = itemWidth;
        rect[3] = itemHeight + 15;
      } 
      if (Game.pointInRect(Game.pressX, Game.pressY, rect[0], rect[1], rect[2], rect[3])) {
        hit = index;
        break;
      } 
    } 
    return hit;
  }

  /**
   * Orientation 4 stacks items vertically and 16 lays them out horizontally. The selected item
   * uses the next sprite (sprite + 1), and each item is preceded by one spacing gap. Example:
   * spacing 10 and height 40 place rows at y + 10, y + 60 and y + 110.
   */
  public static void drawSelectableList(Graphics g, int sprite, int x, int y, int spacing, int selected, String[] items, int orientation, boolean animated) {
    int count = items.length;
    int itemWidth = Game.sprites.frameWidth(sprite);
    int itemHeight = Game.sprites.frameHeight(sprite);
    int total = items.length;
    if (items.length < count)
      count = items.length; 
    if (orientation == 4) {
      for (int row = 0; row < count; row++) {
        int index = row;
        // When selected is at or past the visible count, rows are offset so the selected entry is
        // the last one shown.
        if (selected >= count)
          index = row + (selected + 1) - count; 
        Game.sprites.draw(g, (index == selected) ? (sprite + 1) : sprite, x, y + (row + 1) * spacing + row * itemHeight, 0);
        MarkupText.useImageFont(g, 16777215, 16773327, 0);
        MarkupText.drawAligned(g, items[index], x + (itemWidth >> 1), y + (row + 1) * spacing + row * itemHeight + (itemHeight >> 1), 3);
      } 
    } else if (orientation == 16) {
      // The animation frame changes once every 4 ticks and wraps over the frames of sprite 3.
      int frame = (Clock.tick >> 2) % Game.sprites.getFrameCount(3);
      for (int col = 0; col < count; col++) {
        int index = col;
        if (count < total) {
          if (selected >= count)
            index = col + (selected + 1) - count; 
          if (selected > 0)
            Game.sprites.drawFrame(g, 3, frame, x + (count + 2) * spacing + count * itemWidth, y + (itemHeight >> 3), 1); 
          if (selected < total - 1)
            Game.sprites.drawFrame(g, 3, frame, x - spacing, y + (itemHeight >> 3), 0); 
        } 
        Game.sprites.draw(g, (index == selected) ? (sprite + 1) : sprite, x + (col + 1) * spacing + col * itemWidth, y, 0);
        MarkupText.useImageFont(g, 16777215, 16773327, 0);
        MarkupText.drawAligned(g, items[index], x + (col + 1) * spacing + col * itemWidth + (itemWidth >> 1), y + (itemHeight >> 1), 3);
      } 
    } 
  }

  /**
   * side sets where the tabs go: 16 above the panel, 32 below it (drawn flipped with flag 2), 4 on
   * the left, 8 on the right. The panel is shrunk by one tab size on that side. The selected tab
   * uses sprite 212 and the others 211. Any other side draws nothing.
   */
  public static void drawTabBar(Graphics g, int style, int x, int y, int width, int height, int spacing, int selected, String[] tabs, int side) {
    int tabWidth = Game.sprites.frameWidth(211);
    int tabHeight = Game.sprites.frameHeight(211);
    int count = 0;
    if (tabs != null)
      count = tabs.length; 
    if (side == 16) {
      drawPanelBasic(g, x, y + tabHeight, width, height - tabHeight, false, "", false);
      MarkupText.useImageFont(g, -5041, 16179625, -1);
      for (int tab = 0; tab < count; tab++) {
        Game.sprites.draw(g, (tab == selected) ? 212 : 211, x + (tab + 1) * spacing + tab * tabWidth, y, 0);
        MarkupText.drawAligned(g, tabs[tab], x + (tab + 1) * spacing + tab * tabWidth + (tabWidth >> 1), y + (tabHeight >> 1), 3);
      } 
    } else if (side == 32) {
      drawPanelBasic(g, x, y, width, height - tabHeight - 1, false, "", false);
      MarkupText.useImageFont(g, -5041, 16179625, -1);
      for (int tab = 0; tab < count; tab++) {
        Game.sprites.draw(g, (tab == selected) ? 212 : 211, x + (tab + 1) * spacing + tab * tabWidth, y + height, 2);
        MarkupText.drawAligned(g, tabs[tab], x + (tab + 1) * spacing + tab * tabWidth + (tabWidth >> 1), y + height - tabHeight + (tabHeight >> 1), 3);
      } 
    } else if (side == 4) {
      drawPanelBasic(g, x + tabWidth, y, width - tabWidth, height, false, "", false);
      MarkupText.useImageFont(g, -5041, 16179625, -1);
      for (int tab = 0; tab < count; tab++) {
        Game.sprites.draw(g, (tab == selected) ? 212 : 211, x, y + (tab + 1) * spacing + tab * tabHeight, 0);
        MarkupText.drawAligned(g, tabs[tab], x + (tabWidth >> 1), y + (tab + 1) * spacing + tab * tabHeight + (tabHeight >> 1), 3);
      } 
    } else if (side == 8) {
      drawPanelBasic(g, x, y, width - tabWidth - 1, height, false, "", false);
      MarkupText.useImageFont(g, -5041, 16179625, -1);
      for (int tab = 0; tab < count; tab++) {
        Game.sprites.draw(g, (tab == selected) ? 212 : 211, x + width, y + (tab + 1) * spacing + tab * tabHeight, 1);
        MarkupText.drawAligned(g, tabs[tab], x + width - (tabWidth >> 1), y + (tab + 1) * spacing + tab * tabHeight + (tabHeight >> 1), 3);
      } 
    } 
  }

  /**
   * Lays tabs left to right from x 25 at fixed screen rows, each as wide as its text plus 25 with
   * a 10-pixel gap. Example: text 60 wide gives an 85-wide tab, and the next starts 95 further on.
   * The selected tab is left open at the bottom and joined into a frame spanning x 5 to 635 and y
   * 85 to 365.
   */
  public static void drawItemRow(Graphics g, int x, int y, int width, int height, int spacing, int style, int offset, int selected, int[] ids) {
    int count = ids.length;
    int tabX = 0;
    for (int index = 0; index < count; index++) {
      int tabWidth = MarkupText.measureWidth(Game.text(0, ids[index])) + 25;
      if (index == selected) {
        g.setColor(16702595);
        g.drawLine(tabX + 25, 55, tabX + 25 + tabWidth, 55);
        g.drawLine(tabX + 25, 55, tabX + 25, 85);
        g.drawLine(tabX + 25 + tabWidth, 55, tabX + 25 + tabWidth, 85);
        g.drawLine(5, 85, tabX + 25, 85);
        g.drawLine(tabX + 25 + tabWidth, 85, 635, 85);
        g.drawLine(5, 365, 635, 365);
        g.drawLine(5, 85, 5, 365);
        g.drawLine(635, 85, 635, 365);
        MarkupText.useImageFont(g, -9080, -13032703, 4);
      } else {
        // Clock's drawing target is switched to g for the gradient, then set back to
        // Game.bufferGraphics.
        Clock.setGraphics(g);
        Clock.fillGradient(tabX + 25, 57, tabWidth, 28, 1512467, 2953219, 16);
        Clock.setGraphics(Game.bufferGraphics);
        g.setColor(6968095);
        g.drawLine(tabX + 25, 56, tabX + 25 + tabWidth, 56);
        g.drawLine(tabX + 25, 56, tabX + 25, 84);
        g.drawLine(tabX + 25 + tabWidth, 56, tabX + 25 + tabWidth, 84);
        MarkupText.useImageFont(Game.bufferGraphics, 6902561, -13032703, -1);
      } 
      MarkupText.drawAligned(g, Game.text(0, ids[index]), tabX + 25 + 12, 60, 0);
      tabX += tabWidth + 10;
    } 
  }

  /**
   * Draws count card tabs, each 60 wide, every 80 pixels from x 80. The selected one opens into a
   * frame spanning x 60 to 570 and y 194 to 304; the others get a gradient fill and outline.
   */
  public static void drawCardRow(Graphics g, int x, int y, int width, int height, int spacing, int style, int offset, int rows, int selected, int count) {
    int cardX = 0;
    for (int index = 0; index < count; index++) {
      if (index == selected) {
        g.setColor(16702595);
        g.drawLine(cardX + 80, 166, cardX + 80 + 60, 166);
        g.drawLine(cardX + 80, 166, cardX + 80, 194);
        g.drawLine(cardX + 80 + 60, 166, cardX + 80 + 60, 194);
        g.drawLine(60, 194, cardX + 80, 194);
        g.drawLine(cardX + 80 + 60, 194, 570, 194);
        g.drawLine(60, 304, 570, 304);
        g.drawLine(60, 194, 60, 304);
        g.drawLine(570, 194, 570, 304);
      } else {
        Clock.setGraphics(g);
        Clock.fillGradient(cardX + 80, 168, 60, 26, 1512467, 2953219, 16);
        Clock.setGraphics(Game.bufferGraphics);
        g.setColor(6968095);
        g.drawLine(cardX + 80, 167, cardX + 80 + 60, 167);
        g.drawLine(cardX + 80, 167, cardX + 80, 193);
        g.drawLine(cardX + 80 + 60, 167, cardX + 80 + 60, 193);
      } 
      cardX += 80;
    } 
  }

  public static void drawFilledRect(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor) {
    g.setColor(fillColor);
    g.fillRect(x, y, width, height);
    g.setColor(borderColor);
    // The platform drawRect covers width + 1 by height + 1 pixels, so the border extends one pixel
    // past the fill on the right and bottom.
    g.drawRect(x, y, width, height);
  }

  /**
   * Repeats drawMessageBox's height rule (32 per row plus 4, at least 128) to find the top, then
   * draws the cursor at x 216 on row selected. Example: count 3 gives height 128 and top 116, so
   * selected 1 is at y 148. selected -1 draws nothing.
   */
  public static void drawSelectionMarker(Graphics g, int count, int column, int selected) {
    if (selected == -1)
      return; 
    int height;
    if ((height = (count << 5) + 4) < 128)
      height = 128; 
    int top = 360 - height >> 1;
    // Two-row boxes move the marker down by 31.
    if (count == 2)
      top += 31; 
    drawSlotFrame(g, 216, top + (selected << 5), 208, 30, 0);
  }

  /**
   * Any style other than -1 draws the animated selection cursor 15 pixels above y. Style -1 draws
   * a framed translucent rectangle instead.
   */
  public static void drawSlotFrame(Graphics g, int x, int y, int width, int height, int style) {
    if (style != -1) {
      Game.selectionCursor.advance();
      Game.selectionCursor.drawWithFlags(g, x, y - 15, 0);
      return;
    } 
    drawFramedRect(g, x, y, width, height, -1, 1644306, 1640201, 9668973, 5658709, true, -1738007531);
  }

  /**
   * The row highlight used by the dialogs: the framed style -1 of drawSlotFrame.
   */
  private static void drawRoundedBox(Graphics g, int x, int y, int width, int height) {
    drawSlotFrame(g, x, y, width, height, -1);
  }

  public static void drawRoundedFrame(Graphics g, int x, int y, int width, int height, boolean filled) {
    if (filled) {
      drawRoundedBox(g, x, y, width, height);
    } else {
      drawRoundedBorder(g, x, y, width, height);
    } 
  }

  /**
   * The platform setColor(int) ignores the high byte, so only the low 24 bits of this value set
   * the colour.
   */
  public static void drawRoundedBorder(Graphics g, int x, int y, int width, int height) {
    g.setColor(-1737949419);
    g.drawRoundRect(x, y, width, height, 10, 10);
  }

  public static void drawMain(Graphics g) {
    Game.prepareScreen();
    Game.sprites.draw(g, 83, 0, 0, 0);
  }

  public static void drawPanelSimple(Graphics g, int value, int slot, int x, int y, int width, boolean boxed, boolean selected) {
    drawSlotPanel(g, value, slot, x, y, width, true, selected, true);
  }

  /**
   * The label comes from slotLabels when slot is in range, otherwise it stays empty. The icon
   * sprite is slot + 48, and slot 14 shares slot 13's icon. Example: slot 3 uses sprite 51. Boxed
   * mode draws the label, then an info row showing the value, with the icon 2 pixels inside it.
   * Unboxed mode puts the icon 34 pixels left of x and the value to its right.
   */
  public static void drawSlotPanel(Graphics g, int value, int slot, int x, int y, int width, boolean boxed, boolean selected, boolean withLabel) {
    String label = "";
    if (slot >= 0 && slot < slotLabels.length)
      label = slotLabels[slot]; 
    if (slot == 14)
      slot--; 
    int icon = slot + 48;
    int iconWidth = 0;
    // The value is shifted right by sprite 48's width plus 5, whatever icon is actually drawn.
    if (icon >= 0)
      iconWidth = Game.sprites.frameWidth(48) + 5; 
    if (boxed) {
      MarkupText.useImageFont(g, 16179625, -16777216, -1);
      int labelWidth = MarkupText.measureWidth(label);
      int labelOffset = 0;
      if (withLabel) {
        MarkupText.drawAligned(g, label, x + 1, y + 5, 20);
        labelOffset = labelWidth;
      } 
      drawInfoRow(g, x + labelOffset, y, width - labelWidth, 25, iconWidth, "", new StringBuffer().append(value).append("").toString());
      if (icon >= 0) {
        Game.sprites.draw(g, icon, x + labelOffset + 2, y + 5, 0);
        return;
      } 
    } else {
      if (icon >= 0)
        Game.sprites.draw(g, icon, x - 34, y + 2, 0); 
      MarkupText.useImageFont(g, 16179625, 0, -1);
      MarkupText.drawAligned(g, new StringBuffer().append(value).append("").toString(), x + iconWidth, y + 2, 0);
    } 
  }

  /**
   * Draws rows * 9 cells, nine per row on a 43-pixel pitch from x 32, each 37 pixels square with a
   * 6-pixel gap. Example: cell 10 falls in column 1, row 1, at x 75 and y + 43.
   */
  public static void drawGridCells(Graphics g, int x, int y, int width, int rows, int selected, int style) {
    for (int cell = 0; cell < rows * 9; cell++)
      drawGridCell(g, 32 + cell % 9 * 43, y + cell / 9 * 43); 
  }

  public static void drawGridCell(Graphics g, int x, int y) {
    drawFramedRect(g, x, y, 37, 37, -1, 1644306, 1640201, 9668973, 5658709, false, -1);
  }

  public static void drawSmallPanel(Graphics g, int x, int y, int width, int height) {
    // Always 158x49 with corner sprite 203, whatever width and height are passed.
    drawFramedRect(g, x, y, 158, 49, 203, 1644306, 1640201, 9668973, 5658709, false, -1);
  }

  /**
   * Same frame palette as drawBox, with the label centred in the box using anchor 3.
   */
  public static void drawLabeledBox(Graphics g, int x, int y, int width, int height, int corner, boolean translucent, int fillColor, String label) {
    drawFramedRect(g, x, y, width, height, 204, 262144, 12762279, 262144, 7563081, translucent, fillColor);
    MarkupText.useImageFont(g, -4426732, -13032703, 4);
    MarkupText.drawAligned(g, label, x + (width >> 1), y + (height >> 1), 3);
  }

  public static void drawBox(Graphics g, int x, int y, int width, int height, int corner, boolean translucent, int fillColor) {
    drawFramedRect(g, x, y, width, height, corner, 262144, 12762279, 262144, 7563081, translucent, fillColor);
  }

  /**
   * Fills first, translucent through Clock or opaque when fillColor is not -1, then draws up to
   * four nested 1-pixel outlines at offsets -1, 0, +1 and +2. Each outline is skipped when its
   * colour is -1. A non-negative corner sprite is then drawn at all four corners with transforms 0
   * to 3, placed on the outer ring when it exists.
   */
  public static void drawFramedRect(Graphics g, int x, int y, int width, int height, int corner, int outerColor, int frameColor, int innerColor, int innermostColor, boolean translucent, int fillColor) {
    if (translucent) {
      Clock.setFillColor(fillColor);
      Clock.fillAlphaRect(g, x, y, width, height);
    } else if (!translucent && fillColor != -1) {
      g.setColor(fillColor);
      g.fillRect(x, y, width, height);
    } 
    if (outerColor != -1) {
      g.setColor(outerColor);
      // Because drawRect spans width + 1 pixels, this ring runs from x - 1 to x + width, just
      // outside the box. The next ring covers exactly x to x + width - 1.
      g.drawRect(x - 1, y - 1, width + 1, height + 1);
    } 
    if (frameColor != -1) {
      g.setColor(frameColor);
      g.drawRect(x, y, width - 1, height - 1);
    } 
    if (innerColor != -1) {
      g.setColor(innerColor);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
    } 
    if (innermostColor != -1) {
      g.setColor(innermostColor);
      g.drawRect(x + 2, y + 2, width - 5, height - 5);
    } 
    if (corner < 0)
      return; 
    int left = x;
    int top = y;
    int right = x + width;
    int bottom = y + height;
    if (outerColor != -1) {
      left = x - 1;
      top = y - 1;
      right = x + width + 1;
      bottom = y + height + 1;
    } 
    Game.sprites.draw(g, corner, left, top, 0);
    Game.sprites.draw(g, corner, right, top, 1);
    Game.sprites.draw(g, corner, left, bottom, 2);
    Game.sprites.draw(g, corner, right, bottom, 3);
  }

  /**
   * Joins four Game.random(0, 9) results as decimal text, so the code can start with 0.
   */
  public static String randomCode(int type, int level) {
    String str = new String();
    for (int digit = 0; digit < 4; digit++)
      str = new StringBuffer().append(str).append(Game.random(0, 9)).toString(); 
    return str;
  }

  /**
   * Typewriter effect: each call shows one more character and returns true on the call that shows
   * the whole string, resetting charIndex for the next text. Example: "Hi" draws "", then "H",
   * then "Hi" and returns true on that third call. Null is treated as empty.
   */
  public static boolean typeText(Graphics g, String text, int x, int y, int width, int color, boolean bitmap, int anchor) {
    if (text == null)
      text = ""; 
    // Clamps a count carried over from a longer earlier string.
    if (text.length() <= charIndex)
      charIndex = text.length(); 
    // Anchor 8 right-aligns by moving x left by the full text width, so the growing text ends at
    // the final right edge.
    if (anchor == 8)
      x -= MarkupText.measureWidth(text); 
    String shown = text.substring(0, charIndex);
    if (bitmap) {
      MarkupText.useBitmapFont(3);
      MarkupText.setBitmapGap(1);
      MarkupText.drawAligned(g, shown, x, y, 4);
      // Puts the bitmap gap and text mode back so later text is not affected.
      MarkupText.setBitmapGap(0);
      MarkupText.setMode((byte)1);
    } else {
      MarkupText.useImageFont(g, color, -1, -1);
      MarkupText.drawAligned(g, shown, x, y, 4);
    } 
    if (text.length() == charIndex) {
      charIndex = 0;
      return true;
    } 
    charIndex++;
    return false;
  }

  /**
   * Places the unit at the fixed screen position for its tier, then resets the clip to the full
   * screen.
   */
  public static void drawQueueEntry(Graphics g, MapUnit mapUnit) {
    mapUnit.drawUnit(g, ScreenLayout.figureX[mapUnit.tier], ScreenLayout.figureY[mapUnit.tier], false);
    g.setClip(0, 0, 640, 360);
  }

  /**
   * Centred label. drawLabelInternal places text by x and y alone.
   */
  public static void drawLabelLeft(Graphics g, String text, int x, int top, int width, int height, int y) {
    drawLabelInternal(g, text, x, top, width, 22, y, false, true);
  }

  /**
   * Same label drawn with anchor 6 instead of centred.
   */
  public static void drawLabelWide(Graphics g, String text, int x, int top, int width, int height, int y, boolean bold) {
    drawLabelInternal(g, text, x, top, 22, 440, y, false, false);
  }

  private static void drawLabelInternal(Graphics g, String text, int x, int top, int width, int height, int y, boolean bold, boolean centered) {
    MarkupText.useImageFont(g, 16179625, 16179625, -1);
    int anchor = 17;
    if (!centered)
      anchor = 6; 
    MarkupText.drawAligned(g, text, x, y, anchor);
  }

  /**
   * Shadow version with anchor 1.
   */
  public static void drawShadowedText(Graphics g, String text, int x, int y, int color, int shadowColor) {
    drawOutlinedText(g, text, x, y, color, shadowColor, 1);
  }

  /**
   * Draws the shadow twice, one pixel down and one pixel right, then the text on top. Mode 0 is
   * set for the duration and mode 1 restored afterwards.
   */
  public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int shadowColor, int anchor) {
    MarkupText.setMode((byte)0);
    g.setColor(shadowColor);
    MarkupText.drawAligned(g, text, x, y + 1, anchor);
    MarkupText.drawAligned(g, text, x + 1, y, anchor);
    g.setColor(color);
    MarkupText.drawAligned(g, text, x, y, anchor);
    MarkupText.setMode((byte)1);
  }

  /**
   * Joins the four points radius away on each axis, giving a diamond outline. Example: radius 5 at
   * (10, 10) links (10, 5), (5, 10), (10, 15) and (15, 10).
   */
  public static void drawCross(Graphics g, int centerX, int centerY, int radius) {
    int left = centerX - radius;
    int right = centerX + radius;
    int top = centerY - radius;
    int bottom = centerY + radius;
    g.drawLine(centerX, top, left, centerY);
    g.drawLine(left, centerY, centerX, bottom);
    g.drawLine(centerX, bottom, right, centerY);
    g.drawLine(right, centerY, centerX, top);
  }

  /**
   * A non-empty label is drawn first and the box starts one pixel past it. The box is filled dark,
   * framed with corner sprite 223 and no outer ring, and the value is drawn textOffset + 2 pixels
   * in and 5 down.
   */
  public static void drawInfoRow(Graphics g, int x, int y, int width, int height, int textOffset, String label, String value) {
    if (label != null && label != "") {
      MarkupText.useImageFont(g, -4426732, -13032703, 4);
      MarkupText.drawAligned(g, label, x, y + 5, 16);
      x += MarkupText.measureWidth(label) + 1;
    } 
    g.setClip(x, y, width, height);
    g.setColor(526344);
    g.fillRect(x, y, width, height);
    int frameColor = 262144;
    int innerColor = 8351853;
    int innermostColor = 262144;
    // The clip is reset before framing so the corner sprites outside the box are not cut.
    g.setClip(0, 0, 640, 360);
    drawFramedRect(g, x, y, width, height, 223, -1, frameColor, innerColor, innermostColor, false, -1);
    if (value != null && value != "") {
      MarkupText.useImageFont(g, 16777215, -13032703, -1);
      MarkupText.drawText(g, value, x + textOffset + 2, y + 5);
    } 
  }

  public static void drawSingleSegment(Graphics g, int x, int y, int width, int height, int rows) {
    // A single zero-width column gives a total of 0, so only the border and row lines are drawn.
    drawSegmentedBar(g, x, y, width, height, rows, new int[] { 0 });
  }

  public static void drawSegmentedBar(Graphics g, int x, int y, int width, int height, int rows, int[] columns) {
    if (rows <= 0)
      return; 
    g.setColor(7035466);
    g.drawRect(x, y, width, height);
    // Integer division makes the second term 0, so rows use the floor of height / rows. Example:
    // height 100 and 3 rows put lines at y + 33 and y + 66.
    int rowHeight = height / rows + height % rows / rows;
    for (int row = 1; row < rows; row++)
      g.drawLine(x, y + row * rowHeight, x + width, y + row * rowHeight); 
    int total = 0;
    for (int col = 0; col < columns.length; col++)
      total += columns[col]; 
    // Returning here avoids dividing by zero when all column weights are 0.
    if (total == 0)
      return; 
    // Width per unit of column weight. Example: width 200 and columns {1, 2, 1} give a unit of 50
    // and dividers at x + 50 and x + 150, with none after the last column.
    int unit = width / total + width % total / total;
    int offset = 0;
    for (int col = 1; col < columns.length; col++) {
      g.drawLine(x + offset + columns[col - 1] * unit, y, x + offset + columns[col - 1] * unit, y + height);
      offset += columns[col - 1] * unit;
    } 
  }

  /**
   * Centres the text on a sprite-205-sized tile. The selected state draws sprite 206 at the same
   * spot, measured by 205's size.
   */
  public static void drawIconLabel(Graphics g, String text, int x, int y, boolean selected) {
    int width = Game.sprites.frameWidth(205);
    int height = Game.sprites.frameHeight(205);
    int textWidth = MarkupText.measureWidth(text);
    if (selected) {
      Game.sprites.draw(g, 206, x, y, 0);
    } else {
      Game.sprites.draw(g, 205, x, y, 0);
    } 
    MarkupText.drawText(g, text, x + (width - textWidth >> 1), y + (height - MarkupText.glyphHeight >> 1));
  }

  /**
   * Draws a fixed 300-wide panel at x 170, centred vertically. Height is a 36-pixel header, twice
   * (text height + half a line), and 40 per option plus one spare row, with more added for the
   * unit and amount rows. Example: glyph height 16, text height 48 and 2 options give 36 + 112 +
   * 120 = 268, so top is 46.
   */
  public static void drawRewardDialog(Graphics g, String[] options, int selected, String message, String title, String unitLabel, int unitPower, int unitFacing, int amount) {
    int lineHeight = MarkupText.glyphHeight;
    int halfLine = MarkupText.glyphHeight >> 1;
    int contentWidth = 300 - lineHeight;
    int[] lines;
    // lines[1] from wrapText serves as the message's pixel height.
    int textHeight = (lines = TextLayout.wrapText(message, contentWidth))[1];
    int height = 36 + ((textHeight + halfLine << 1) + (options.length + 1) * 40);
    if (unitPower != -1)
      height += halfLine + 36; 
    if (amount != -1)
      height += lineHeight * 2; 
    int top = 360 - height >> 1;
    drawPanel(g, 170, top, 300, height, true, title, true, true, null);
    Game.setDialogArea(170, top, 300, height);
    int textX = 170 + (MarkupText.glyphHeight >> 1);
    int textY = top + 36 + (MarkupText.glyphHeight >> 1);
    TextLayout.drawText(g, message, lines, textX, textY, 0, -1, 20, false);
    int rowY = textY + (halfLine + textHeight);
    if (unitPower != -1) {
      // Centres the unit row: a 36-pixel icon, a one-line gap, then the label.
      int unitX = 640 - (36 + MarkupText.measureWidth(unitLabel) + lineHeight) >> 1;
      GameItem.drawIcon(g, unitX, rowY, unitPower, unitFacing, 1, true, false, 0);
      int labelX = unitX + (lineHeight + 36);
      MarkupText.useImageFont(g, -597591, -10663380, 4);
      drawTextAlignedDefault(g, unitLabel, MarkupText.measureWidth(unitLabel), labelX, rowY, 131, 25, false);
      rowY += halfLine + 36;
      // Re-measured so the amount row below is centred on its own contents. Without a unit it
      // keeps the message width of 300 - lineHeight.
      contentWidth = MarkupText.measureWidth(Game.text(0, 69)) + 20 + 40 + (lineHeight << 1);
    } 
    String amountText = Integer.toString(amount);
    // Amount row: text 69, left spin arrow, framed number box, right spin arrow. Two 70x70 touch
    // areas next to the arrows are passed to Game.setSpinArea.
    if (amount != -1) {
      int boxWidth = MarkupText.measureWidth(amountText) + lineHeight;
      int boxHeight = lineHeight + halfLine;
      int rowX = 640 - contentWidth >> 1;
      MarkupText.drawText(g, Game.text(0, 69), rowX, rowY);
      int leftArrowX = rowX + (MarkupText.measureWidth(Game.text(0, 69)) + lineHeight);
      int leftArrowY = rowY;
      Game.spinArrow.drawWithFlags(g, leftArrowX, leftArrowY, 0);
      int boxX = leftArrowX + lineHeight;
      drawFramedRect(g, boxX, rowY - (halfLine >> 1), boxWidth, boxHeight, 223, -1, 262144, 8351853, 262144, false, -1743778807);
      MarkupText.useImageFont(g, 16179625, 5385734, 4);
      MarkupText.drawText(g, amountText, boxX + halfLine, rowY);
      int rightArrowX = boxX + (lineHeight + boxWidth);
      int rightArrowY = rowY;
      Game.spinArrow.drawWithFlags(g, rightArrowX, rightArrowY, 1);
      Game.setSpinArea(leftArrowX + 10 - 70, leftArrowY - 35, rightArrowX - 10, rightArrowY - 35, 70, 70);
      rowY += lineHeight * 2;
    } 
    MarkupText.useImageFont(g, -597591, -10663380, 4);
    // Cost sums (level + 1) times the factor for each level from MapUnit.coins up to coins +
    // amount - 1. Example: coins 2, amount 3 and factor 10 give 30 + 40 + 50 = 120. Mode 2 also
    // multiplies each term by the hero's level.
    if (Game.rewardMode == 1) {
      int first = MapUnit.coins;
      int last = amount + MapUnit.coins;
      int cost = 0;
      for (int level = first; level < last; level++)
        cost += (level + 1) * primaryCosts[0]; 
      MarkupText.drawText(g, new StringBuffer().append(Game.text(1265)).append(cost).toString(), 170 + (MarkupText.glyphHeight >> 1), rowY);
      rowY += halfLine + textHeight;
    } else if (Game.rewardMode == 2) {
      int first = MapUnit.coins;
      int last = amount + MapUnit.coins;
      int cost = 0;
      for (int level = first; level < last; level++)
        cost += (level + 1) * secondaryCosts[0] * Game.hero.level; 
      MarkupText.drawText(g, new StringBuffer().append(Game.text(1266)).append(cost).toString(), 170 + (MarkupText.glyphHeight >> 1), rowY);
      rowY += halfLine + textHeight;
    } 
    // Option rows start below everything above them, and the highlight follows selected.
    drawGridLines(g, 170, rowY, 300, 40, options.length);
    Game.setListArea(170, rowY, 300, options.length * 40);
    for (int index = 0; index < options.length; index++) {
      if (index == selected)
        drawRoundedBox(g, 170, rowY + index * 40, 300, 40); 
      int optionX = 640 - MarkupText.measureWidth(options[index]) >> 1;
      MarkupText.useImageFont(g, -597591, -10663380, 4);
      MarkupText.drawText(g, options[index], optionX, rowY + index * 40 + (40 - lineHeight >> 1));
    } 
    // The spin arrow advances once per draw, after both arrows have been drawn with the same
    // frame.
    Game.spinArrow.advance();
  }

  /**
   * Shows remaining time as minutes:seconds in a fixed box at (185, 68). Under a minute the prefix
   * is "00:". Example: 125000 ms left reads "2:05" and 45000 ms reads "00:45". Nothing is drawn
   * once endTime has passed.
   */
  public static void drawCountdown(Graphics g, int x, int y, int width, int height, long endTime, String label, boolean compact) {
    long minutes = (endTime - GameThread.now()) / 60000L;
    long seconds = (endTime - GameThread.now()) / 1000L - minutes * 60L;
    String prefix = new StringBuffer().append("").append((minutes > 0L) ? new StringBuffer().append(minutes).append(":").toString() : "00:").toString();
    String time = new StringBuffer().append(prefix).append((seconds < 10L) ? "0" : "").append(seconds).toString();
    int running;
    if (endTime - GameThread.now() < 0L) {
      running = 0;
    } else {
      running = 1;
    } 
    if (running != 0) {
      g.setColor(7035466);
      g.drawRect(185, 68, 50, 25);
      Clock.setFillColor(Integer.MIN_VALUE);
      Clock.fillAlphaRect(g, 186, 69, 49, 24);
      MarkupText.useImageFont(g, 16179625, 5385734, 0);
      MarkupText.drawText(g, label, 188, 70);
      MarkupText.drawText(g, time, 188, 82);
    } 
  }

  /**
   * Must run before drawScrollList or updateScrollList, which index the arrays built here. The
   * list is always placed at x 660, y 140, and both scroll values are reset to the top. Example: 6
   * ids give 5 items and 4 visible rows; with a 40-pixel button the pitch is 52 and minScroll is
   * -52.
   */
  public static void setupScrollList(int x, int y, int width, int height, int selected, int[] ids, int columns, int rows, int style) {
    listX = 660;
    listY = 140;
    currentScroll = 0;
    targetScroll = 0;
    listCount = ids.length - 1;
    visibleRows = 4;
    rowGap = 12;
    if (visibleRows > listCount)
      visibleRows = listCount; 
    dragThreshold = 2;
    buttonWidth = Game.sprites.frameWidth(205);
    buttonHeight = Game.sprites.frameHeight(205);
    minScroll = visibleRows * (buttonHeight + rowGap) - listCount * (buttonHeight + rowGap);
    listLabels = new String[listCount];
    listButtons = new Button[listCount];
    for (int index = 0; index < listCount; index++) {
      int rowY = listY + index * (buttonHeight + rowGap);
      listLabels[index] = Game.text(0, ids[index]);
      listButtons[index] = new Button(listX, rowY, buttonWidth, buttonHeight, 205, 206);
    } 
    if (visibleRows < listCount) {
      upButton = new Button(190, 191);
      downButton = new Button(192, 193);
    } 
  }

  public static void drawScrollList(Graphics g) {
    if (visibleRows < listCount) {
      // Each arrow is centred on a point 26 pixels right of its own x, half the 52-pixel hit box
      // used in updateScrollList.
      upButton.drawAt(g, upButton.x + 26 - (upButton.getWidth() >> 1), upButton.y);
      downButton.drawAt(g, downButton.x + 26 - (downButton.getWidth() >> 1), downButton.y);
    } 
    // Clips to the visible window so buttons scrolled out of it are hidden, then draws the window
    // outline over them.
    g.setClip(listX, listY, buttonWidth, (buttonHeight + rowGap) * visibleRows);
    for (int index = 0; index < listCount; index++)
      listButtons[index].drawLabel(g, listLabels[index]); 
    g.setClip(0, 0, 640, 360);
    g.setColor(16776960);
    g.drawRect(listX, listY, buttonWidth, (buttonHeight + rowGap) * visibleRows);
  }

  /**
   * Runs once per frame. It applies arrow taps and pointer drags to targetScroll, snaps and clamps
   * that target, eases currentScroll toward it, then moves every button and returns the index of a
   * tapped button whose y is inside the window, or -1.
   */
  public static int updateScrollList() {
    if (visibleRows < listCount) {
      // The up button moves the target one pitch more negative, to the next row boundary. Example:
      // pitch 52 and target -20 give -20 - (52 - 20) = -52.
      if (upButton.setAndTest(listX + (buttonWidth >> 1) - 26, listY - 52 - rowGap, 52, 52))
        targetScroll -= buttonHeight + rowGap + targetScroll % (buttonHeight + rowGap); 
      // The down button first snaps back to the current row boundary, e.g. -20 becomes 0, and
      // moves a full pitch only when the target is already on a boundary.
      if (downButton.setAndTest(listX + (buttonWidth >> 1) - 26, listY + (buttonHeight + rowGap) * visibleRows + rowGap, 52, 52)) {
        if (targetScroll % (buttonHeight + rowGap) != 0) {
          targetScroll -= targetScroll % (buttonHeight + rowGap);
        } else {
          targetScroll += buttonHeight + rowGap;
        } 
      } 
    } 
    int clicked = -1;
    // A tap inside the window starts a drag, packing the press point into dragAnchor.
    if (Game.tappedIn(listX, listY, buttonWidth, (buttonHeight + rowGap) * visibleRows))
      dragAnchor = Game.pressX + (Game.pressY << 16); 
    // A release anywhere in the 672x384 area ends the drag.
    if (Game.pointInRect(Game.releaseX, Game.releaseY, 0, 0, 672, 384))
      dragAnchor = -1; 
    // Taken after the arrow handling, so only drag movement below is snapped and can cancel button
    // presses.
    int previousScroll = targetScroll;
    if (visibleRows < listCount && Game.pointInRect(Game.pointerX, Game.pointerY, 0, 0, 672, 384) && Game.pointerDown && dragAnchor != -1 && dragAnchor != Game.pointerX + (Game.pointerY << 16)) {
      dragX += Game.pointerX - (dragAnchor & 0xFFFF);
      // Moves the target by the pointer's vertical change since the last anchor, then re-anchors
      // at the current point.
      targetScroll += Game.pointerY - (dragAnchor >> 16);
      dragAnchor = Game.pointerX + (Game.pointerY << 16);
    } 
    // When the target moved more than dragThreshold, every button loses its active and pressed
    // state, so releasing after a drag selects nothing.
    if (Math.abs(previousScroll - targetScroll) > dragThreshold)
      for (int index = 0; index < listCount; index++) {
        listButtons[index].active = false;
        listButtons[index].pressed = false;
      }  
    // Snap the drag target to whole rows.
    if (previousScroll - targetScroll > 0) {
      targetScroll -= buttonHeight + rowGap + targetScroll % (buttonHeight + rowGap);
    } else if (previousScroll - targetScroll < 0) {
      if (targetScroll % (buttonHeight + rowGap) != 0) {
        targetScroll -= targetScroll % (buttonHeight + rowGap);
      } else {
        targetScroll += buttonHeight + rowGap;
      } 
    } 
    // Step is a quarter of the remaining distance, or 3 pixels when distance / 5 is under 3.
    // Example: 52 pixels away gives 13. It is worked out before the clamp below.
    int step = (Math.abs(currentScroll - targetScroll) / 5 < 3) ? 3 : (Math.abs(currentScroll - targetScroll) / 4);
    if (targetScroll > 0) {
      targetScroll = 0;
    } else if (targetScroll < minScroll) {
      targetScroll = minScroll;
    } 
    // Moves currentScroll by step toward the target and sets it exactly to the target when the
    // move would reach or pass it, so it never overshoots.
    if ((currentScroll > targetScroll) ? ((currentScroll -= step) <= targetScroll) : (currentScroll >= targetScroll || (currentScroll += step) >= targetScroll))
      currentScroll = targetScroll; 
    for (int index = 0; index < listCount; index++) {
      int rowY = listY + index * (buttonHeight + rowGap) + currentScroll;
      // A tap counts only when the button's y lies inside the window, which is shifted up by half
      // a button height.
      if (listButtons[index].setAndTest(listX, rowY, buttonWidth, buttonHeight) && listButtons[index].y > listY - (buttonHeight >> 1) && listButtons[index].y < listY - (buttonHeight >> 1) + (buttonHeight + rowGap) * visibleRows)
        clicked = index; 
    } 
    return clicked;
  }

  /**
   * Draws the text to the right of the sprite, its bottom lined up with the sprite's bottom edge.
   */
  public static void drawIconText(Graphics g, int sprite, int x, int y, String text) {
    int width = Game.sprites.frameWidth(sprite);
    int height = Game.sprites.frameHeight(sprite);
    int textHeight = MarkupText.textHeight(text);
    MarkupText.useImageFont(g, 16179625, -16777216, -1);
    Game.sprites.draw(g, sprite, x, y, 0);
    MarkupText.drawText(g, text, x + width, y + height - textHeight);
  }

  /**
   * Returns the clip as x, y, width, height, the layout restoreClip expects.
   */
  static int[] saveClip(Graphics g) {
    int[] clip = new int[4];
    clip[0] = g.getClipX();
    clip[1] = g.getClipY();
    clip[2] = g.getClipWidth();
    clip[3] = g.getClipHeight();
    return clip;
  }

  static void restoreClip(Graphics g, int[] clip) {
    g.setClip(clip[0], clip[1], clip[2], clip[3]);
  }
}
