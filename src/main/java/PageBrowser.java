/*
 * Drives a paged list browser through static state: screen picks what paint draws and how
 * handleInput reacts, and update reacts to state set from outside. Screen 0 offers to open an
 * input dialog, screen 1 shows title and text and sends them on confirm, screen 2 lists five
 * entries per page and fetches unloaded pages over Game.net, and screen 3 is an option menu for
 * the selected entry. Screen 5 shows a dialog or message box and screen 4 only returns to the
 * list. Screen changes made through setScreen schedule a redraw; reset clears the loaded pages
 * when the list is closed with the back key.
 */
import javax.microedition.lcdui.Graphics;

public final class PageBrowser {
    /**
     * -1 means nothing pending; update opens the input dialog while it is 0 and moves to the list
     * once when it is 1.
     */
    public static int state = -1;
    /**
     * Loaded pages indexed [page][row]; a null page slot means that page has not arrived yet and
     * is requested when the user pages to it.
     */
    public static GuildEntry[][] entries;
    private static int pageIndex;
    public static int pageCount;
    static String title;
    static String text;
    /**
     * Selected row on the current page, kept in 0..4 by the list's keys.
     */
    private static int selection;
    /**
     * Highlighted entry of the option menu, an index into optionIds.
     */
    private static int optionIndex = 0;
    private static int screen = 0;
    private static int panelLeft;
    private static int panelWidth;
    private static int panelTopOffset;
    static int cursorX;
    static int cursorY;
    static int guildId;
    static int onlineCount;
    static String guildName;
    static String leaderName;
    static String declaration;
    static String notice;
    static int countA;
    static int capacity;
    static int guildLevel;
    static int contribution;
    static int[] optionIds;
    
    static {
        panelLeft = 176;
        panelWidth = 187;
        // Subtraction binds tighter than the shift, so this is (360 - 187) >> 1 = 86.
        panelTopOffset = 360 - panelWidth >> 1;
        // The three option labels of screen 3, in the order handleInput's menu cases 0, 1 and 2
        // act on them.
        PageBrowser.optionIds = new int[] { 342, 256, 44 };
    }
    
    /**
     * Null-safe lookup that returns null when no pages are loaded, the page is out of range or not
     * loaded yet, or the row lies outside that page.
     */
    static GuildEntry getEntry(final int page, final int row) {
        if (PageBrowser.entries == null) {
            return null;
        }
        if (page < 0 || page >= PageBrowser.entries.length) {
            return null;
        }
        if (PageBrowser.entries[page] == null) {
            return null;
        }
        if (row >= 0 && row < PageBrowser.entries[page].length) {
            return PageBrowser.entries[page][row];
        }
        return null;
    }
    
    /**
     * Drops every loaded page, so the next visit starts on the first screen (create) at page 0
     * with row 0 selected.
     */
    static void reset() {
        PageBrowser.screen = 0;
        // optionIndex is not touched here; leaving the menu with back or any of its three options
        // already sets it to 0.
        PageBrowser.selection = 0;
        PageBrowser.pageCount = (PageBrowser.pageIndex = 0);
        PageBrowser.entries = null;
    }
    
    public static void update() {
        if (PageBrowser.state == 0) {
            // state is not cleared here, so the dialog is opened again on every update while it
            // stays 0.
            InputForm.showDialog((byte)18);
        }
        else if (PageBrowser.state == 1) {
            // once, so that the list's option menu (screen 3) can follow it
            PageBrowser.state = -1;
            setScreen(2);
        }
    }
    
    private static void setScreen(final int screen) {
        PageBrowser.screen = screen;
        // Routing screen changes through here is what schedules the redraw; assigning screen
        // directly skips it.
        Game.redraw = 3;
    }
    
    public static void paint(final Graphics graphics) {
        switch (PageBrowser.screen) {
            case 0: {
                drawHeader(graphics);
                UiPainter.drawPanelBasic(graphics, 230, 90, 180, 75, false, "", false);
                Game.sprites.draw(44, 222, 166, 0);
                UiPainter.drawPanelBasic(graphics, 230, 190, 180, 105, false, "", false);
                MarkupText.useImageFont(graphics, 16577506, 16577506, -1);
                MarkupText.drawAligned(graphics, Game.text(0, 252), 320, 70, 1);
                MarkupText.drawAligned(graphics, Game.text(0, 254), 320, 170, 1);
                break;
            }
            case 1: {
                drawHeader(graphics);
                Game.sprites.draw(44, 180, 170, 0);
                MarkupText.setMode((byte)1);
                MarkupText.useImageFont(graphics, 16179625, 0, -1);
                MarkupText.drawAligned(graphics, Game.text(0, 254), 320, 178, 17);
                // With a font height of 20, text starts at x = 200, wraps once x reaches 465, and
                // each later line starts at x = 165, 20 pixels lower.
                int x = 180 + Game.font.getHeight();
                int y = 220;
                graphics.setColor(16179625);
                graphics.setFont(Game.font);
                graphics.drawString(PageBrowser.title, 320, 140, 17);
                // Draws one character at a time and wraps to a new line once x reaches 485 minus
                // one font height; remaining counts the characters still to draw.
                for (int remaining = PageBrowser.text.length(); remaining > 0; --remaining) {
                    if (x >= 485 - Game.font.getHeight()) {
                        x = 145 + Game.font.getHeight();
                        y += Game.font.getHeight();
                    }
                    graphics.drawSubstring(PageBrowser.text, PageBrowser.text.length() - remaining, 1, x, y, 20);
                    x += Game.font.substringWidth(PageBrowser.text, PageBrowser.text.length() - remaining, 1);
                }
                break;
            }
            case 2: {
                drawHeader(graphics);
                UiPainter.drawSingleSegment(graphics, 195, 135, 410, 200, 5);
                // Always draws five row slots 40 pixels high from y = 135, outlining the selected
                // one; slots without an entry stay empty.
                for (int i = 0; i < 5; ++i) {
                    if (PageBrowser.selection == i) {
                        UiPainter.drawRoundedBorder(graphics, 195, 135 + i * 40, 410, 40);
                    }
                    // getEntry returns null for pages not yet loaded, so such a page draws as five
                    // empty rows.
                    final GuildEntry entry = getEntry(PageBrowser.pageIndex, i);
                    if (entry != null) {
                        graphics.setColor(16179625);
                        MarkupText.setMode((byte)0);
                        MarkupText.drawAligned(graphics, entry.name, 320, 135 + i * 40 + 2, 1);
                        MarkupText.setMode((byte)1);
                    }
                }
                MarkupText.useImageFont(graphics, 16179625, 0, -1);
                // The page label and arrows appear only with more than one page; page index 0 of 3
                // is formatted with 1 and 3.
                if (PageBrowser.pageCount > 1) {
                    UiPainter.drawLabelLeft(graphics, GameUtils.formatTwo(Game.text(0, 284), String.valueOf(PageBrowser.pageIndex + 1), String.valueOf(PageBrowser.pageCount)), 100, 330, 440, 22, 333);
                    Game.sprites.draw(42, 220, 330, 1);
                    Game.sprites.draw(42, 420, 330, 0);
                    break;
                }
                break;
            }
            case 3: {
                UiPainter.drawNumberedList(graphics, 0, PageBrowser.optionIds, 200, PageBrowser.optionIndex, true, true);
                break;
            }
            case 5: {
                // Hero phase 0 picks the dialog with two extra texts; any other phase gets a plain
                // message box.
                if (Game.hero.phase == 0) {
                    Game.drawDialog(graphics, Game.text(0, 177), Game.text(0, 260), Game.text(0, 261));
                    break;
                }
                Game.drawMessageBox(graphics, Game.text(0, 177), Game.text(0, 262));
                break;
            }
        }
    }
    
    public static void handleInput() {
        if (!Game.isInputReady()) {
            return;
        }
        switch (PageBrowser.screen) {
            case 0: {
                if (Game.isKeyPressed(196608)) {
                    InputForm.showDialog((byte)18);
                    break;
                }
                if (Game.isKeyPressed(262144)) {
                    Game.closeScreen();
                    break;
                }
                break;
            }
            case 1: {
                if (Game.isKeyPressed(196608) || Game.confirmTouched()) {
                    // An empty or "0" title or text is not sent.
                    if (PageBrowser.title != null && !PageBrowser.title.equals("") && !PageBrowser.title.equals("0") && PageBrowser.text != null && !PageBrowser.text.equals("") && !PageBrowser.text.equals("0")) {
                        Game.net.sendTitledText(Game.hero.entityId, PageBrowser.title, PageBrowser.text);
                    }
                    Game.closeScreen();
                }
                else if (Game.isKeyPressed(262144) || Game.backTouched()) {
                    Game.closeScreen();
                }
                break;
            }
            case 2: {
                final int[][] hitAreas = Game.buildHitAreas(5, 135, 410, 40, 0);
                // Cleared first so that it ends up true only when the already selected row is
                // tapped again.
                Game.redrawNeeded = false;
                int i;
                for (i = 0; i < 5; ++i) {
                    if (Game.isTouched(hitAreas[i])) {
                        if (PageBrowser.selection == i) {
                            Game.redrawNeeded = true;
                            break;
                        }
                        // Row taps are ignored while pageIndex is not a valid page, e.g. with
                        // pageCount 0 before any page has loaded.
                        if (PageBrowser.pageIndex >= PageBrowser.pageCount) {
                            break;
                        }
                        PageBrowser.selection = i;
                        break;
                    }
                }
                // page arrows are only checked when no row was tapped
                if (i >= 5) {
                    final boolean nextTapped = Game.tappedIn(340, 325, 150, 32);
                    final boolean prevTapped = Game.tappedIn(150, 325, 150, 32);
                    if (PageBrowser.pageCount > 1) {
                        if (prevTapped) {
                            // Paging wraps: going back from page 0 lands on the last page. The
                            // page is fetched only when the entries array exists and that slot is
                            // still null, and pending requests are cleared first.
                            if (--PageBrowser.pageIndex < 0) {
                                PageBrowser.pageIndex = PageBrowser.pageCount - 1;
                            }
                            if (PageBrowser.entries != null) {
                                if (PageBrowser.entries[PageBrowser.pageIndex] == null) {
                                    Game.clearPending();
                                    Game.net.requestPage(PageBrowser.pageIndex, 5);
                                }
                                PageBrowser.selection = 0;
                                Game.redraw = 3;
                            }
                        }
                        else if (nextTapped) {
                            if (++PageBrowser.pageIndex >= PageBrowser.pageCount) {
                                PageBrowser.pageIndex = 0;
                            }
                            if (PageBrowser.entries != null) {
                                if (PageBrowser.entries[PageBrowser.pageIndex] == null) {
                                    Game.clearPending();
                                    Game.net.requestPage(PageBrowser.pageIndex, 5);
                                }
                                PageBrowser.selection = 0;
                                Game.redraw = 3;
                            }
                        }
                    }
                }
                // 16388 and 33024 move the selection up or down one row, clamped to 0..4 rather
                // than wrapping.
                if (Game.isKeyPressed(16388)) {
                    if (--PageBrowser.selection < 0) {
                        PageBrowser.selection = 0;
                    }
                }
                else if (Game.isKeyPressed(33024)) {
                    if (++PageBrowser.selection >= 5) {
                        PageBrowser.selection = 5 - 1;
                    }
                }
                else if (Game.isKeyPressed(1024)) {
                    PageBrowser.selection = 0;
                    if (++PageBrowser.pageIndex >= PageBrowser.pageCount) {
                        PageBrowser.pageIndex = 0;
                    }
                    if (PageBrowser.entries != null && PageBrowser.entries[PageBrowser.pageIndex] == null) {
                        Game.clearPending();
                        Game.net.requestPage(PageBrowser.pageIndex, 5);
                    }
                }
                else if (Game.isKeyPressed(2048)) {
                    PageBrowser.selection = 0;
                    if (--PageBrowser.pageIndex < 0) {
                        PageBrowser.pageIndex = PageBrowser.pageCount - 1;
                    }
                    if (PageBrowser.entries != null && PageBrowser.entries[PageBrowser.pageIndex] == null) {
                        Game.clearPending();
                        Game.net.requestPage(PageBrowser.pageIndex, 5);
                    }
                }
                else if (Game.isKeyPressed(196608)) {
                    // The option menu opens only when the selected row holds a loaded entry.
                    if (getEntry(PageBrowser.pageIndex, PageBrowser.selection) != null) {
                        setScreen(3);
                    }
                }
                else if (Game.isKeyPressed(262144)) {
                    Game.closeScreen();
                    // Closing with back also drops the loaded pages, so the list starts empty on
                    // the next visit.
                    reset();
                }
                break;
            }
            case 3: {
                final int length = PageBrowser.optionIds.length;
                final int lastOption = length - 1;
                int pointerToIndex;
                // touchedOption gives -1 when no option was touched; touching the highlighted one
                // again only asks for a redraw.
                if ((pointerToIndex = Game.touchedOption(length, 0)) != -1) {
                    if (PageBrowser.optionIndex == pointerToIndex) {
                        Game.redrawNeeded = true;
                    }
                    else {
                        Game.redraw = 3;
                        PageBrowser.optionIndex = pointerToIndex;
                    }
                }
                if (Game.isKeyPressed(16388)) {
                    // Up and down wrap around the three options: moving up from 0 gives 2.
                    PageBrowser.optionIndex = ((PageBrowser.optionIndex - 1 < 0) ? lastOption : (PageBrowser.optionIndex - 1));
                }
                else if (Game.isKeyPressed(33024)) {
                    PageBrowser.optionIndex = ((PageBrowser.optionIndex + 1 > lastOption) ? 0 : (PageBrowser.optionIndex + 1));
                }
                if (Game.isKeyPressed(262144)) {
                    PageBrowser.optionIndex = 0;
                    setScreen(2);
                    break;
                }
                if (Game.isKeyPressed(196608)) {
                    final GuildEntry entry;
                    // Without an entry under the selection, confirm does nothing and the menu
                    // stays open.
                    if ((entry = getEntry(PageBrowser.pageIndex, PageBrowser.selection)) == null) {
                        break;
                    }
                    switch (PageBrowser.optionIndex) {
                        // Option 0 returns to the list and sends selectPage for the entry's id.
                        case 0: {
                            PageBrowser.optionIndex = 0;
                            Game.clearPending();
                            setScreen(2);
                            Game.net.selectPage(entry.id);
                            break;
                        }
                        // Option 1 sends joinPage, shows a message and closes the browser; screen
                        // is set to 5 before closing.
                        case 1: {
                            PageBrowser.optionIndex = 0;
                            setScreen(5);
                            Game.net.joinPage(entry.id);
                            Game.showMessage(Game.text(0, 600));
                            Game.closeScreen();
                            break;
                        }
                        case 2: {
                            PageBrowser.optionIndex = 0;
                            setScreen(2);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 5: {
                // Only the back key leaves screen 5.
                if (Game.isKeyPressed(262144)) {
                    Game.closeScreen();
                    break;
                }
                break;
            }
            case 4: {
                // Both back and confirm return to the list.
                if (Game.isKeyPressed(262144) || Game.backTouched()) {
                    setScreen(2);
                }
                else if (Game.isKeyPressed(196608) || Game.confirmTouched()) {
                    setScreen(2);
                }
                break;
            }
        }
    }
    
    private static void drawHeader(final Graphics graphics) {
        // Screen 5 passes -1 instead of 4 as drawDialog's third argument; the rest of the header
        // is the same on every screen.
        if (PageBrowser.screen == 5) {
            UiPainter.drawDialog(graphics, true, -1, 5, Game.text(0, 85));
        }
        else {
            UiPainter.drawDialog(graphics, true, 4, 5, Game.text(0, 85));
        }
        Game.sprites.draw(82, 0, 0, 0);
        MarkupText.useImageFont(graphics, 16179625, 0, -1);
        MarkupText.drawAligned(graphics, Game.text(0, 601), 320, 97, 17);
    }
}
