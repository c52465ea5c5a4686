/*
 * Keeps chat and message history for seven categories in fixed-size rings, shows it on a tabbed
 * list screen with a player menu and a settings view, and paints chat lines over the game as
 * bubbles and a scrolling marquee. addMessage files each entry in its category ring and in ring 0,
 * then routes a copy to a chat channel. addChat queues the copy by raising that channel's pending
 * count, and paintBubbles takes the oldest pending line. The keypad and item picker append "/NN"
 * and "/-1" tokens to keypadPath, which drawMessageLine and wrappedHeight draw and measure by the
 * same rules.
 */
import javax.microedition.lcdui.Graphics;

public final class ChatScreen implements DrawingConstants
{

    public static long lastTickTime = 0L;
    /**
     * Bag cursor seen when the picker opened or when the detail was last hidden; updateDialog
     * compares against it to hide a detail once the cursor moves.
     */
    private static int lastBagCursor = 0;
    /**
     * Row pitch for every wrapped line: 35 px for fonts under 30 px tall, otherwise the font
     * height plus 5, so a 32 px font gives 37. Heights from wrappedHeight are multiples of it, and
     * callers divide by it to get row counts.
     */
    private static int lineHeight = Game.screenGraphics.getFont().getHeight() < 30 ? 35 : Game.screenGraphics.getFont().getHeight() + 5;
    /**
     * Text that the keypad and item picker append tokens to: "/NN" for an emoticon key and "/-1"
     * for the picked item.
     */
    public static String keypadPath = "";
    /**
     * Index of the first entry painted in the list. The key handlers in update keep it at or below
     * selectedIndex, and setCategory resets it to 0.
     */
    private static byte scrollOffset = 0;
    /**
     * Index into entries of the highlighted message; entries are newest first, so 0 is the latest.
     */
    public static byte selectedIndex = 0;
    /**
     * Focused key of the 3 x 4 keypad, 0..11 in row-major order.
     */
    private static byte keypadCursor = 0;
    /**
     * Sub-state that update and paint branch on: 0 list, 1 option menu, 3 item detail, 4 chat
     * settings.
     */
    public static byte mode = 0;
    /**
     * Shown tab 0..6, which also indexes messageLists and categoryCodes.
     */
    public static int category;
    /**
     * Tab that open restores; it is set before an input dialog opens, so the same tab comes back
     * afterwards.
     */
    public static int previousCategory;
    /**
     * Marquee scroll position. The text is drawn at x = -marqueeOffset, so it starts at -640 (the
     * right edge) and grows by 7 each frame.
     */
    private static int marqueeOffset = 0;
    /**
     * Split fields of the line now in the marquee, or null when no line is running.
     */
    private static String[] marqueeParts;
    /**
     * Measured pixel width of the whole marquee line. It is also drawMessageLine's width limit,
     * which keeps the line on one row.
     */
    private static int marqueeWidth;
    /**
     * Set by addMessage when a category 5 message arrives that the hero did not write while tab 5
     * is not on screen; setCategory clears it on a switch to tab 5. friendNotified follows the
     * same rule for category 4.
     */
    public static boolean groupNotified = false;
    public static boolean friendNotified = false;
    /**
     * Scroll list over the wrapped display rows of the current tab, not over the entries; open
     * creates it and setCategory rebuilds or resizes it.
     */
    private static ScrollList entryList;
    static byte[] limits;
    /**
     * Highlighted settings row. Selectable rows are 1..5, which is why it starts at 1.
     */
    private static byte settingsCursor;

    static
    {
        (limits = new byte[3])[0] = 30;
        limits[1] = 1;
        limits[2] = 10;
        settingsCursor = 1;
    }

    /**
     * Seven message rings of 30, one per category; ring 0 also receives a copy of every other
     * category's entries.
     */
    public static String[][] messageLists;

    /**
     * Seven overlay channels of 10 lines each: 3, 4 and 0 feed the speech bubble in that order, 1
     * the chat bubble, and 6 then 5 the marquee.
     */
    public static String[][] chatLists;

    /**
     * Per ring, the next slot to write; until the ring wraps it is also the number of entries.
     */
    public static int[] messageCounts;
    /**
     * Per ring, the slot of the oldest entry once wrapped, 0 before that.
     */
    public static int[] messageStarts;
    /**
     * The same start and write-index pairs for the chat channels, advanced with capacity 10.
     */
    public static int[] chatStarts;
    public static int[] chatCounts;
    /**
     * True once a ring has filled; from then on it is read newest first across the array end.
     */
    public static boolean[] messageWrapped;
    public static boolean[] chatWrapped;
    /**
     * Lines per channel that were added but not yet shown. addChat caps it at the ring length, and
     * each finished bubble or marquee line lowers it by one. getRingEntry with this count as nth
     * yields the oldest unshown line.
     */
    private static int[] chatPending;
    /**
     * Countdown per channel for the bubble now on screen. It is set from the line's row count and
     * lowered by 2 each frame.
     */
    private static int[] bubbleTicks;

    static
    {

        messageLists = new String[7][30];
        chatLists = new String[7][10];
        messageCounts = new int[7];
        messageStarts = new int[7];
        chatStarts = new int[7];
        chatCounts = new int[7];
        messageWrapped = new boolean[7];
        chatWrapped = new boolean[7];
        chatPending = new int[7];
        bubbleTicks = new int[7];

    }

    /**
     * Item chosen in the picker: slot, icon, sheet, color, name, type id, kind and count. -1, an
     * empty name and 0 mean nothing is picked, and resetPicked restores these values.
     */
    public static byte pickedSlot;
    public static int pickedIcon;
    public static byte pickedSheet;
    public static int pickedColor;
    public static String pickedName;
    public static int pickedId;
    public static byte pickedKind;
    public static byte pickedCount;

    /**
     * Entries of the current tab, newest first, as getRingEntries returns them; null when the tab
     * shows nothing. Each is a caret-separated record: 0 author id, 1 category, 2 author name, 3
     * text, 4 to 7 item draw values, 8 item text, 9 item id (-1 for none), 10 timestamp.
     */
    public static String[] entries;

    /**
     * Channel 1 line in the upper bubble; null while that bubble is free.
     */
    private static String chatBubble;
    /**
     * Line in the lower bubble, taken from channel 3, 4 or 0.
     */
    private static String speechBubble;
    private static int bubbleStep;
    private static int bubbleLimit;
    /**
     * Pixels that each bubble's text has scrolled up inside its band.
     */
    private static int speechOffset;
    private static int chatOffset;
    /**
     * Channel that the speech bubble came from; its pending count and timer are the ones used.
     */
    private static int speechSource;

    /**
     * Channel (6 or 5) of the running marquee line.
     */
    private static int marqueeSource;

    /**
     * Text ids of the seven tab labels, indexed by category; they also form the "[label]" prefix
     * of each line.
     */
    private static int[] categoryCodes;
    /**
     * Action code lists handed to PlayerMenu.setOptions; activateSelected dispatches on the chosen
     * code. tradeCodes, friendCodes and groupAltCodes are fullCodes, chatCodes and groupCodes with
     * 102 inserted before 103.
     */
    private static int[] emptyCodes;
    private static int[] systemCodes;
    private static int[] fullCodes;
    private static int[] chatCodes;
    private static int[] groupCodes;
    private static int[] selfCodes;
    private static int[] tradeCodes;
    private static int[] friendCodes;
    private static int[] groupAltCodes;
    /**
     * Text color per category 0..6, used when drawMessageLine is given -1 as its color.
     */
    private static int[] colors;

    /**
     * Label ids of the settings rows. Row 0 is never drawn or selected; rows 1..5 are.
     */
    private static int[] tabCodes;

    /**
     * Per row, the text ids of each setting value, indexed by MenuScreen.chatSettings[row]. Rows
     * 1..5 have two values, so the fire key toggles between 0 and 1.
     */
    private static int[][] tabTextCodes;

    public static int[] labelCodes;

    static
    {
        pickedSlot = -1;
        pickedIcon = -1;
        pickedSheet = -1;
        pickedColor = 0;
        pickedName = "";
        pickedId = -1;
        pickedKind = -1;
        pickedCount = 0;
        // A bubble row lasts bubbleStep ticks, and the text scrolls during bubbleLimit of them.
        // With lineHeight 35 that is 62 ticks, 35 of them scrolling.
        bubbleStep = lineHeight + 27;
        bubbleLimit = lineHeight;
        categoryCodes = new int[]{48, 47, 436, 53, 50, 49, 52};
        emptyCodes = new int[]{90};
        systemCodes = new int[]{88};
        fullCodes = new int[]{94, 89, 96, 97, 95, 98, 103, 92};
        chatCodes = new int[]{94, 89, 97, 95, 98, 103, 92};
        groupCodes = new int[]{94, 89, 96, 97, 98, 103, 92};
        selfCodes = new int[]{89, 90, 92};
        tradeCodes = new int[]{94, 89, 96, 97, 95, 98, 102, 103, 92};
        friendCodes = new int[]{94, 89, 97, 95, 98, 102, 103, 92};
        groupAltCodes = new int[]{94, 89, 96, 97, 98, 102, 103, 92};
        colors = new int[]{0, 13683249, 15032576, 2408192, 1998333, 15162562, 16711680};
        tabCodes = new int[]{139, 140, 141, 142, 143, 146};
        tabTextCodes = new int[][]{{76, 76}, {76, 75}, {76, 75}, {76, 75}, {76, 75}, {76, 75}};
        labelCodes = new int[]{388, 389, 390, 391, 392};
    }

    /**
     * Draws one record as "[label]name:" and then its text, wrapping at maxWidth onto rows
     * lineHeight lower that start at originX. lineWidth holds the width used on the current row,
     * prefix included. On overflow it resets to 0, and --position makes the loop retry the same
     * character or token on the new row. "/NN" draws a 30 px emoticon frame from sprite 24; "/-1"
     * draws the item icon and the field 8 text when field 9 is not -1.
     */
    private static void drawMessageLine(Graphics graphics, String[] strings, int originX, int originY, int maxWidth, int baseColor)
    {
        int drawX = originX;
        int drawY = originY;
        int categoryIndex = Integer.parseInt(strings[1]);
        // A baseColor of -1 selects the category color; the chat bubble passes a fixed color
        // instead.
        int color = baseColor == -1 ? colors[categoryIndex] : baseColor;
        GameUtils.drawText(graphics, color, new StringBuffer().append("[").append(Game.text(0, categoryCodes[categoryIndex])).append("]").toString(), drawX, drawY, 0);
        drawX += Game.font.stringWidth(new StringBuffer().append("[").append(Game.text(0, categoryCodes[categoryIndex])).append("]").toString());
        int lineWidth = Game.font.stringWidth(new StringBuffer().append("[").append(Game.text(0, categoryCodes[categoryIndex])).append("]").toString());
        GameUtils.drawText(graphics, color, new StringBuffer().append(strings[2]).append(":").toString(), drawX, drawY, 0);
        drawX += Game.font.stringWidth(new StringBuffer().append(strings[2]).append(":").toString());
        lineWidth += Game.font.stringWidth(new StringBuffer().append(strings[2]).append(":").toString());
        for (int position = 0; position < strings[3].length(); ++position)
        {
            char currentChar = strings[3].charAt(position);
            int checkValue;
            // A "/" followed by two digits is an emoticon token; a "/" in one of the text's last
            // two positions is drawn as a plain character.
            if (strings[3].charAt(position) == '/' && position + 2 < strings[3].length() && strings[3].charAt(position + 1) >= '0' && strings[3].charAt(position + 1) <= '9' && strings[3].charAt(position + 2) >= '0' && strings[3].charAt(position + 2) <= '9')
            {
                checkValue = Integer.parseInt(strings[3].substring(position + 1, position + 3));
                if (checkValue >= 12)
                {
                    checkValue = 1;
                }
                // The 30 px is added before the fit test. After a wrap the count restarts at 0,
                // and the retry adds the width again on the new row.
                lineWidth += 30;
                if (lineWidth < maxWidth)
                {
                    ImageCache.getSprite(24).draw(graphics, checkValue, drawX, drawY, 0);
                    drawX += 30;
                    // Skips the two digits; the loop's ++ then steps past the token.
                    position += 2;
                    continue;
                }
                lineWidth = 0;
                drawX = originX;
                --position;
                drawY += lineHeight;
                continue;
            }
            if (strings[3].charAt(position) == '/' && position + 2 < strings[3].length() && strings[3].charAt(position + 1) == '-' && strings[3].charAt(position + 2) == '1' && Integer.parseInt(strings[9]) != -1)
            {
                lineWidth += 36;
                String itemText = strings[8];
                lineWidth += Game.font.stringWidth(itemText);
                if (lineWidth < maxWidth)
                {
                    GameItem.drawIcon(graphics, drawX, drawY, Integer.parseInt(strings[5]), Integer.parseInt(strings[6]), 1, false, false, Integer.parseInt(strings[4]));
                    drawX += 36;
                    GameUtils.drawText(graphics, Integer.parseInt(strings[7]), itemText, drawX, drawY, 0);
                    drawX += Game.font.stringWidth(itemText);
                    position += 2;
                    // Marks the item as drawn, so a later "/-1" in the same text is drawn as plain
                    // characters. This changes the caller's array: the marquee restores field 9
                    // after each call, and the list splits each entry afresh every frame.
                    strings[9] = "-1";
                    continue;
                }
                lineWidth = 0;
                drawX = originX;
                --position;
                drawY += lineHeight;
                continue;
            }
            checkValue = Game.font.charWidth(currentChar);
            lineWidth += checkValue;
            if (lineWidth <= maxWidth)
            {
                graphics.setColor(color);
                // Characters left of x 0 are skipped but still advance drawX, which lets the
                // marquee start off screen and slide in.
                if (drawX >= 0)
                {
                    graphics.drawChar(currentChar, drawX, drawY, 0);
                }
                drawX += checkValue;
                // Drawing stops at the right screen edge, x 640.
                if (drawX >= 640)
                {
                    break;
                }
                continue;
            }
            lineWidth = 0;
            drawX = originX;
            --position;
            drawY += lineHeight;
        }
    }

    /**
     * Shows the list screen (49) on the tab last used. The scroll list must exist before
     * setCategory runs, because setCategory only rebuilds a list that is not null. This first list
     * has no items and 220 / lineHeight visible rows, for example 6 with lineHeight 35.
     */
    public static void open()
    {
        selectedIndex = 0;
        category = previousCategory;
        Game.setScreen(49);
        mode = 0;
        Game.setSoftKeys(4, 5);
        entryList = new ScrollList(110, 35 + lineHeight, 470, lineHeight, 0, 220 / lineHeight, 2);
        setCategory(category, true);
    }

    /**
     * Switches to screen 50 and leaves category and the stored lists as they are.
     */
    public static void close()
    {
        Game.setScreen(50);
        Game.setSoftKeys(4, 5);
    }

    /**
     * Opens screen 51, the item picker, with the bag laid out as a grid and its scroll, cursor,
     * reservations and detail reset. Recording the cursor lets updateDialog notice later moves.
     */
    public static void enterFriendView()
    {
        Game.setScreen(51);
        Game.setSoftKeys(4, 5);
        if (Game.bag != null)
        {
            Game.bag.layout(4, 6, 10, 80);
            Game.resetScroll(Game.bag.scrollOffset, Game.bag.scrollBytes);
            Game.bag.resetCursor();
            Game.bag.clearReserved();
            Game.bag.indexMap = null;
            Game.gridScroll = 0;
            ItemGrid.showItemDetail(false, null, null);
            lastBagCursor = Game.bag.cursor;
        }
    }

    /**
     * Runs one frame of input for the current mode. Mode 0 maps touched rows to entries, switches
     * tabs, opens the player menu and moves the selection. Mode 1 drives that menu, mode 3 the
     * item detail and mode 4 the settings rows.
     */
    public static void update()
    {
        String[] message;
        int[][] tabBounds;
        int selectedId;
        if (mode == 0)
        {
            int categoryIndex;
            int height;
            int visibleLines;
            if (entries != null)
            {
                categoryIndex = 0;
                // lineMap[n][0] is the entry shown on wrapped row n, because entryList counts
                // rows, not entries. For example, at lineHeight 35 an entry 0 of 70 px and an
                // entry 1 of 35 px give rows 0, 0, 1. The size of twice the entry count limits how
                // many rows are mapped, and unmapped rows stay 0.
                int[][] lineMap = new int[entries.length << 1][1];
                for (byte entryIndex = 0; entryIndex < entries.length && entries[entryIndex] != null; ++entryIndex)
                {
                    height = wrappedHeight(GameUtils.splitWithCount(entries[entryIndex], "^", 11), 470);
                    for (visibleLines = 0; visibleLines < height / lineHeight && categoryIndex < lineMap.length; ++categoryIndex, ++visibleLines)
                    {
                        lineMap[categoryIndex][0] = entryIndex;
                    }
                }
                // Any result other than -1 from the list counts as a fire touch.
                if (entryList.update() != -1)
                {
                    Game.touchFire = true;
                }
                // The entry on the touched row becomes the selection.
                if (entryList.selectedIndex >= 0 && entryList.selectedIndex < lineMap.length && selectedIndex != lineMap[entryList.selectedIndex][0])
                {
                    selectedIndex = (byte) lineMap[entryList.selectedIndex][0];
                }
            }
            categoryIndex = 0;
            // Bounds of the seven tab buttons; touching the tab already shown changes nothing.
            tabBounds = Game.tabButtons(7, 10, 64, 90, 29, 10);
            message = null;
            for (int index = 0; index < 7; ++index)
            {
                if (!Game.isTouched(tabBounds[index]))
                {
                    continue;
                }
                if (category != index)
                {
                    category = categoryIndex = index;
                    setCategory(categoryIndex, true);
                    selectedIndex = 0;
                }
                break;
            }
            if (Game.isKeyPressed(4112))// Up pressed
            {
                // Steps to the previous tab, wrapping from 0 to 6, and rebuilds entries with the
                // selection at the top.
                --category;
                if (category < 0)
                {
                    category = categoryCodes.length - 1;
                }
                setCategory(category, true);
                selectedIndex = 0;
            }
            else if (Game.isKeyPressed(8256))// down pressed
            {
                // Steps to the next tab, wrapping from 6 to 0.
                ++category;
                if (category >= categoryCodes.length)
                {
                    category = 0;
                }
                setCategory(category, true);
                selectedIndex = 0;
            }
            // Cancel closes the chat and empties every pending chat queue and bubble timer. Bubbles
            // and the marquee therefore stop picking up the lines received so far, although one
            // already on screen still finishes.
            if (Game.isKeyPressed(262144))// cancel pressed
            {
                Game.clearKeys();
                Game.closeScreen();
                chatPending = new int[7];
                for (selectedId = 0; selectedId < 7; ++selectedId)
                {
                    chatPending[selectedId] = 0;
                    bubbleTicks[selectedId] = 0;
                }
            }
            else if (Game.isKeyPressed(196640))
            {
                // Opens the player menu for the selected entry's author. The option list depends
                // on the tab, on whether the author is the hero, and on hero rank 1..3, which sets
                // a second list that adds code 102.
                selectedId = selectedId();
                ItemGrid.menuIndex = 0;
                switch (category)
                {
                    case 0:
                    case 5:
                        // On tabs 0 and 5 no menu opens when no author is selected.
                        if (selectedId != 0)
                        {
                            if (selectedId == Game.hero.entityId)
                            {
                                PlayerMenu.setOptions(selfCodes);
                            }
                            else if (category == 5)
                            {
                                PlayerMenu.setOptions(groupCodes);
                                if (Game.hero.rank > 0 && Game.hero.rank < 4)
                                {
                                    PlayerMenu.setOptions(groupAltCodes);
                                }
                            }
                            else
                            {
                                PlayerMenu.setOptions(fullCodes);
                                if (Game.hero.rank > 0 && Game.hero.rank < 4)
                                {
                                    PlayerMenu.setOptions(tradeCodes);
                                }
                            }
                        }
                        else
                        {
                            return;
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 7:
                        // No menu on tab 3 when hero.groupId is 0, on tab 4 outside a team, or on
                        // tab 7 when guildName equals text 173.
                        if (category == 3 && Game.hero.groupId == 0 || category == 4 && !MapUnit.inTeam() || category == 7 && Game.guildName.equals(Game.text(173)))
                        {
                            return;
                        }
                        // Author id 0 only offers code 90, which opens the input dialog.
                        if (selectedId == 0)
                        {
                            PlayerMenu.setOptions(emptyCodes);
                        }
                        else if (selectedId == Game.hero.entityId)
                        {
                            PlayerMenu.setOptions(selfCodes);
                        }
                        else if (category == 4)
                        {
                            PlayerMenu.setOptions(chatCodes);
                            if (Game.hero.rank > 0 && Game.hero.rank < 4)
                            {
                                PlayerMenu.setOptions(friendCodes);
                            }
                        }
                        else
                        {
                            PlayerMenu.setOptions(fullCodes);
                            // Tab 3 never receives the list that adds 102.
                            if (Game.hero.rank > 0 && Game.hero.rank < 4 && category != 3)
                            {
                                PlayerMenu.setOptions(tradeCodes);
                            }
                        }
                        break;
                    // Category 6 offers the chat filter (88).
                    case 6:
                        PlayerMenu.setOptions(systemCodes);
                        break;
                    default:
                        break;
                }
                // The menu acts on this player and record: field 0 is the id, 2 the name, 9 the
                // record id and 10 its timestamp, all from the selected entry.
                if (entries != null && entries.length > 0)
                {
                    message = GameUtils.splitWithCount(entries[selectedIndex], "^", 11);
                    selectedId = Integer.parseInt(message[0]);
                    PlayerMenu.selectedPlayer = new MapUnit();
                    PlayerMenu.selectedPlayer.entityId = selectedId;
                    PlayerMenu.selectedPlayer.name = message[2];
                    PlayerMenu.selectedRecord = new GameItem();
                    PlayerMenu.selectedRecord.typeId = Integer.parseInt(message[9]);
                    PlayerMenu.selectedRecord.timestamp = Long.parseLong(message[10]);
                }
                PlayerMenu.menuType = -1;
                PlayerMenu.open(0, false);
            }
            // Moves the selection toward newer entries, stopping at 0, and scrolls up when the
            // selection passes above scrollOffset.
            if (Game.isKeyPressed(16388))
            {
                --selectedIndex;
                if (entries != null && selectedIndex < 0)
                {
                    selectedIndex = 0;
                }
                if (selectedIndex < scrollOffset)
                {
                    scrollOffset = selectedIndex;
                }
            }
            else if (Game.isKeyPressed(33024))
            {
                // Moves the selection toward older entries, wrapping to 0 after the last.
                ++selectedIndex;
                if (entries != null && selectedIndex >= entries.length)
                {
                    selectedIndex = 0;
                }
                if (entries != null)
                {
                    // Recomputes scrollOffset so the selected entry ends inside the list clip (y
                    // 70 to 290). Heights are summed from the selected entry backwards, starting
                    // at the list top, and the first entry that pushes the sum past 290 falls just
                    // off screen. For example, with lineHeight 35, one-row entries and entry 7
                    // selected: 70 plus entries 7 to 2 gives 280, and entry 1 gives 315.
                    // scrollOffset becomes 2, so entries 2 to 7 show.
                    height = 35 + lineHeight;
                    if (selectedIndex < scrollOffset)
                    {
                        // A wrap back to 0 leaves the selection above the window, so scrolling
                        // restarts from the top.
                        scrollOffset = 0;
                    }
                    for (byte entryIndex = selectedIndex; entryIndex >= 0; --entryIndex)
                    {
                        if (entryIndex < entries.length && entries[entryIndex] != null && (height += wrappedHeight(GameUtils.splitWithCount(entries[entryIndex], "^", 11), 470)) > 290)
                        {
                            scrollOffset = (byte)(entryIndex + 1);
                            break;
                        }
                    }
                }
            }
        }
        else if (mode == 1)
        {
            // Mode 1 runs the option menu until an option is activated or the menu is cancelled.
            if (ItemGrid.menuOptions != null)
            {
                if (mode == 1)
                {
                    // Taps in the two side areas act as the menu's step keys; simulatedKey is
                    // cleared again right after touchMenu.
                    if (Game.tappedIn(10, 120, 80, 140))
                    {
                        Game.simulatedKey = true;
                        Game.injectedKey = 16384;
                    }
                    if (Game.tappedIn(10, 260, 80, 140))
                    {
                        Game.simulatedKey = true;
                        Game.injectedKey = 32768;
                    }
                }
                int length;
                ItemGrid.touchMenu(length = ItemGrid.menuOptions.length, 0);
                Game.simulatedKey = false;
                ItemGrid.moveMenuCursor(length);
                // getTouchedOption is 1-based. A result of 0 or out of range means no option was
                // touched this frame, so the keys decide.
                if ((selectedId = Game.getTouchedOption() - 1) < 0 || selectedId >= length)
                {
                    if (Game.isKeyPressed(196608))
                    {
                        activateSelected();
                    }
                    else if (Game.isKeyPressed(262144))
                    {
                        // Cancel returns to the list without performing any action.
                        mode = 0;
                    }
                }
                else
                {
                    ItemGrid.menuIndex = selectedId;
                    activateSelected();
                }
            }
        }
        else if (mode == 3)
        {
            // Mode 3 shows an item detail. Back, the listed keys, a tap or a release each close
            // it.
            if (Game.backTouched())
            {
                Game.injectedKey = 262144;
            }
            if (Game.isKeyPressed(393216) || Game.isScreenTapped() || Game.pointerReleased)
            {
                ItemGrid.detailItemId = 0;
                mode = 0;
            }
            else
            {
                ItemGrid.scrollDetail(false);
            }
        }
        else if (mode == 4)
        {
            if (Game.tappedIn(333, 126, 190, 150))
            {
                // The settings rows are 30 px tall starting at y=126, mapped to cursor 1..5.
                // Tapping the row that is already highlighted injects a fire key, which toggles
                // it.
                selectedId = (Game.pointerY - 126) / 30 + 1;
                if (selectedId == settingsCursor)
                {
                    Game.injectedKey = 65536;
                }
                settingsCursor = (byte) selectedId;
            }
            // Rows wrap between 1 and 5, so row 0 is never selected.
            if (Game.isKeyPressed(16388))
            {
                if (settingsCursor == 1)
                {
                    settingsCursor = (byte)(tabCodes.length - 1);
                }
                else
                {
                    --settingsCursor;
                }
            }
            else if (Game.isKeyPressed(33024))
            {
                if (settingsCursor == tabCodes.length - 1)
                {
                    settingsCursor = 1;
                }
                else
                {
                    ++settingsCursor;
                }
            }
            else if (Game.isKeyPressed(65536))
            {
                // The slot index is the row's, the slot paint shows beside it.
                selectedId = settingsCursor;
                // Cycles the row's value through its tabTextCodes entries; with two values, 0
                // becomes 1 and 1 becomes 0.
                if (MenuScreen.chatSettings[selectedId] + 1 == tabTextCodes[settingsCursor].length)
                {
                    MenuScreen.chatSettings[selectedId] = 0;
                }
                else
                {
                    ++MenuScreen.chatSettings[selectedId];
                }
            }
            else if (Game.isKeyPressed(131072))
            {
                // Save returns to tab 0 in list mode, stores the settings record locally, sends
                // the settings, and then confirms with text 174.
                previousCategory = category = 0;
                mode = 0;
                SaveStore.syncRecord(true, 4);
                Game.net.saveChatSettings();
                Game.showMessage(Game.text(174));
            }
            else if (Game.isKeyPressed(262144))
            {
                // Cancel leaves the settings without storing or sending them; values already
                // toggled in memory stay as they are.
                mode = 0;
            }
        }
    }

    /**
     * Paints the dialog, the seven-tab bar, the input box and the visible entries, then the layer
     * for mode 1, 3 or 4. Taps on the input box are read here, not in update. They sit inside the
     * labelled block, so an early exit still reaches the list painting.
     */
    public static void paint(Graphics graphics)
    {
        int color = graphics.getColor();
        Clock.setRegion(0, 0, 640, 360);
        UiPainter.drawDialog(graphics, true, 4, 5, Game.text(0, 36));
        String[] tabLabels = new String[categoryCodes.length];
        for (int tabIndex = 0; tabIndex < tabLabels.length; ++tabIndex)
        {
            tabLabels[tabIndex] = Game.text(0, categoryCodes[tabIndex]);
        }
        UiPainter.drawTabBar(Clock.currentGraphics, 211, 10, 55, 580, 280, 10, category, tabLabels, 4);
        graphics.setColor(color);
        UiPainter.drawRoundedFrame(graphics, 180, 300, 300, 30, true);
        MarkupText.drawText(graphics, Game.text(0, 91), 280, 307);
        notices:
        {
            switch (category)
            {
                case 0:

                case 5:

                    MarkupText.useImageFont(graphics, -5041, 16179625, -1);
                    if (Game.tappedIn(180, 300, 300, 30))
                    {
                        // The selected entry is copied into PlayerMenu so that a tab 5 reply goes
                        // to its author. Replying to oneself is refused with text 178, and the
                        // dialog is skipped.
                        if (entries != null && entries.length > 0)
                        {
                            String[] parts = GameUtils.splitWithCount(entries[selectedIndex], "^", 11);
                            PlayerMenu.selectedPlayer = new MapUnit();
                            PlayerMenu.selectedPlayer.entityId = Integer.parseInt(parts[0]);
                            PlayerMenu.selectedPlayer.name = parts[2];
                            PlayerMenu.selectedRecord = new GameItem();
                            PlayerMenu.selectedRecord.typeId = Integer.parseInt(parts[9]);
                            PlayerMenu.selectedRecord.timestamp = Long.parseLong(parts[10]);
                            if (PlayerMenu.selectedPlayer.entityId == Game.hero.entityId)
                            {
                                Game.showMessage(Game.text(178));
                                break notices;
                            }
                        }
                        if (category == 0)
                        {
                            InputForm.showDialog((byte) 14);
                            previousCategory = category;
                        }
                        else if (category == 5)
                        {
                            // With no entries, or an author id of 0, there is nobody to reply to,
                            // so text 93 is shown instead of the dialog.
                            if (selectedId() == 0)
                            {
                                Game.showMessage(Game.text(0, 93));
                                break notices;
                            }
                            previousCategory = category;
                            category = 5;
                            // Dialog 14 with an id addresses the input to that player; category
                            // stays 5.
                            InputForm.showDialog((byte) 14, PlayerMenu.selectedPlayer.entityId);
                        }
                    }
                    break;
                case 1:

                case 2:

                case 3:

                case 4:

                case 6:
                    // Tab 3 without a group and tab 4 outside a team skip the input box, so no tap
                    // is read on them.
                    if (category == 3 && Game.hero.groupId == 0 || category == 4 && !MapUnit.inTeam())
                    {
                        break;
                    }
                    MarkupText.useImageFont(graphics, -5041, 16179625, -1);
                    if (Game.tappedIn(180, 300, 300, 30))
                    {
                        InputForm.showDialog((byte) 14);
                        previousCategory = category;
                    }
                    break;
            }
            // These notices are chosen by tab text code, not by category index. They show when the
            // guild list or team list is empty, or when the guild name ends with string 173.
            if (categoryCodes[category] == 53 && Game.guildList.size() == 0)
            {
                Game.drawMessageBox(graphics, Game.text(0, 177), Game.text(2, 111));
            }
            if (categoryCodes[category] == 50 && Game.teamList.size() == 0)
            {
                Game.drawMessageBox(graphics, Game.text(0, 177), Game.text(2, 110));
            }
            if (categoryCodes[category] == 55 && Game.guildName.endsWith(Game.text(173)))
            {
                Game.drawMessageBox(graphics, Game.text(0, 177), Game.text(2, 112));
            }
        }
        // Entries are stacked from the list top, starting at scrollOffset. The clip keeps wrapped
        // rows inside the 470 x 220 list area, and entryList.offset adds the touch scroll.
        int lineY = 35 + lineHeight;
        graphics.setClip(110, 70, 470, 220);
        int i;

        if (entries != null)
        {
            i = scrollOffset;
            while (i < entries.length && entries[i] != null)
            {
                int height = wrappedHeight(GameUtils.splitWithCount(entries[i], "^", 11), 470);
                if (selectedIndex == i)
                {
                    // The highlight covers the entry's full wrapped height, starting one pixel
                    // above its first row.
                    entryList.drawAt(graphics, entryList.x, lineY - 1 + entryList.offset, 470, height);
                }
                drawMessageLine(graphics, GameUtils.splitWithCount(entries[i], "^", 11), 110, lineY + entryList.offset, 470, -1);
                lineY += height;
                i++;
            }
        }
        graphics.setClip(0, 0, 640, 360);
        entryList.drawScrollBar(graphics);
        if (mode == 1)
        {
            ItemGrid.paintMenu(graphics);
            return;
        }
        else if (mode == 3)
        {
            ItemGrid.paintDetail(graphics, 0, 0, -1, true);
            return;
        }
        else
        {
            if (mode == 4)
            {
                UiPainter.drawDialog(graphics, true, 4, 5, Game.text(175));
                UiPainter.drawMain(graphics);
                UiPainter.drawLabelLeft(graphics, Game.text(176), 3, 440, 634, 22, 443);
                // A frame at y = 96 + cursor * 30 surrounds the row text at 100 + row * 30; for
                // example, row 1's text is at 130 inside a frame starting at 126.
                UiPainter.drawRoundedFrame(graphics, 333, 96 + settingsCursor * 30, 183, 50, true);

                for (int row = 1; row < tabCodes.length; row++)
                {
                    if (settingsCursor == row)
                    {
                        MarkupText.useImageFont(graphics, -5041, 16179625, -1);
                    }
                    else
                    {
                        MarkupText.useImageFont(graphics, 5385734, 16179625, -1);
                    }
                    // Each row shows its label with text 177 appended and, at x 435, the name of
                    // its current value.
                    MarkupText.drawText(graphics, new StringBuffer().append(Game.text(0, tabCodes[row])).append(Game.text(177)).toString(), 335, 100 + row * 30);
                    MarkupText.drawText(graphics, Game.text(0, tabTextCodes[row][MenuScreen.chatSettings[row]]), 435, 100 + row * 30);
                }
            }
        }
    }

    /**
     * Handles the emoticon keypad. A tap, an arrow, a shortcut or a numeric key moves
     * keypadCursor, and confirming appends that key's two-digit token to keypadPath and returns to
     * the input dialog.
     */
    public static void updateKeypad()
    {
        if (Game.tappedIn(65, 45, 480, 300))
        {
            // Cells are 160 x 75 starting at (65, 45) in three columns; a tap at (300, 200) gives
            // column 1, row 2 and key 7. Tapping the key that already has focus confirms it.
            byte col = (byte)((Game.pointerX - 65) / 160);
            byte row = (byte)((Game.pointerY - 45) / 75);
            byte index = (byte)(col + row * 3);
            if (index == keypadCursor)
            {
                Game.injectedKey = 131072;
            }
            else
            {
                keypadCursor = index;
            }
        }
        // Left and right step by one key, wrapping across 0..11.
        if (Game.isKeyPressed(4096))
        {
            --keypadCursor;
            if (keypadCursor < 0)
            {
                keypadCursor = 11;
            }
        }
        else if (Game.isKeyPressed(8192))
        {
            ++keypadCursor;
            if (keypadCursor >= 12)
            {
                keypadCursor = 0;
            }
        }
        else if (Game.isKeyPressed(16384))
        {
            // Up and down move one row of three, wrapping within the 12 keys: from key 1, up gives
            // -2 + 12 = 10.
            keypadCursor -= 3;
            if (keypadCursor < 0)
            {
                keypadCursor += 12;
            }
        }
        else if (Game.isKeyPressed(32768))
        {
            keypadCursor += 3;
            if (keypadCursor >= 12)
            {
                keypadCursor -= 12;
            }
        }
        else if (Game.isKeyPressed(262144))
        {
            // Cancel reopens the input dialog without adding anything.
            Game.closeScreen();
            InputForm.showDialog((byte) 14);
        }
        else if (Game.isKeyPressed(2048))
        {
            // These two keys pick the "*" cell (9) and the "#" cell (11) and confirm at once.
            keypadCursor = 9;
            Game.injectedKey = 131072;
        }
        else if (Game.isKeyPressed(1024))
        {
            keypadCursor = 11;
            Game.injectedKey = 131072;
        }
        else
        {
            // Game.keyCodes[n] selects key n - 1 and confirms; index 0 is skipped.
            for (byte codeIndex = 1; codeIndex < Game.keyCodes.length; ++codeIndex)
            {
                if (Game.isKeyPressed(Game.keyCodes[codeIndex]))
                {
                    keypadCursor = (byte)(codeIndex - 1);
                    Game.injectedKey = 131072;
                    break;
                }
            }
        }
        // Keys 0..9 become "/00".."/09", and keys 10 and 11 become "/10" and "/11".
        // drawMessageLine reads these as frames of sprite 24, the same frames paintKeypad shows.
        if (Game.isKeyPressed(131072))
        {
            if (keypadCursor < 10)
            {
                keypadPath = new StringBuffer().append(keypadPath).append("/0").append(keypadCursor).toString();
            }
            else
            {
                keypadPath = new StringBuffer().append(keypadPath).append("/").append(keypadCursor).toString();
            }
            // The dialog reopens with the same chat target before the keypad screen closes.
            InputForm.showDialog((byte) 14, InputForm.chatTargetId);
            Game.closeScreen();
        }
    }

    /**
     * Draws the 12 keys as sprite 24 frames 0..11 in a 3 x 4 grid with 150 px columns, labels them
     * 1..9, *, 0 and #, and frames the focused key.
     */
    public static void paintKeypad(Graphics graphics)
    {
        Clock.setRegion(0, 0, 640, 360);
        UiPainter.drawDialog(graphics, true, 4, 5, Game.text(0, 36));
        for (int keyIndex = 0; keyIndex < 12; ++keyIndex)
        {
            String keyText;
            if (keyIndex == 9)
            {
                keyText = "*";
            }
            else if (keyIndex == 10)
            {
                keyText = "0";
            }
            else if (keyIndex == 11)
            {
                keyText = "#";
            }
            else
            {
                keyText = new StringBuffer().append(keyIndex + 1).append("").toString();
            }
            ImageCache.getSprite(24).draw(graphics, keyIndex, 135 + keyIndex % 3 * 150, 60 + keyIndex / 3 * 75, 0);
            MarkupText.drawAligned(graphics, keyText, 150 + keyIndex % 3 * 150, 90 + keyIndex / 3 * 75, 1);
            if (keypadCursor == keyIndex)
            {
                graphics.drawRect(120 + keyIndex % 3 * 150, 60 + keyIndex / 3 * 75 - 15, 60, 65);
            }
        }
    }

    /**
     * Returns the author id (field 0) of the selected entry, or 0 when there are no entries.
     * selectedIndex must lie within entries.
     */
    private static int selectedId()
    {
        int id = 0;
        String[] parts = null;
        if (entries != null && entries.length > 0)
        {
            parts = GameUtils.splitWithCount(entries[selectedIndex], "^", 11);
            id = Integer.parseInt(parts[0]);
        }
        return id;
    }

    /**
     * Performs the chosen menu action on the selected entry's author. mode is set to 0 first, so
     * every action returns to the list except 88, which opens the settings. Most actions that
     * target a player refuse the hero's own id with a message.
     */
    private static void activateSelected()
    {
        mode = 0;
        int action = ItemGrid.menuOptions[ItemGrid.menuIndex];
        String[] entryData = null;
        int targetId = 0;
        if (entries != null && entries.length > 0)
        {
            entryData = GameUtils.splitWithCount(entries[selectedIndex], "^", 11);
            targetId = Integer.parseInt(entryData[0]);
        }
        switch (action)
        {
            case 88:
                mode = 4;
                break;
            case 94:
                if (targetId == Game.hero.entityId)
                {
                    Game.openPanel(1, true);
                }
                else
                {
                    Game.showLoading();
                    Game.net.requestProfile(targetId);
                }
                break;
            case 89:
                // Field 9 is the record id and field 10 its timestamp; -1 means the entry has no
                // record.
                int battleId = Integer.parseInt(entryData[9]);
                long battleTime = Long.parseLong(entryData[10]);
                if (battleId == -1)
                {
                    Game.showMessage(Game.text(182));
                    return;
                }
                else
                {
                    Game.net.requestRecord(targetId, battleId, battleTime);
                    Game.showLoading();
                }
                break;
            case 90:
                // Starting a message is refused on tab 5 when it has no entries (text 180) and on
                // tab 2 below hero level 10 (text 181).
                if (category == 5 && (entries == null || entries.length <= 0))
                {
                    Game.showMessage(Game.text(180));
                    return;
                }
                if (category == 2 && Game.hero.level < 10)
                {
                    Game.showMessage(Game.text(181));
                    return;
                }
                InputForm.showDialog((byte) 14);
                previousCategory = category;
                break;
            case 96:
                if (targetId == Game.hero.entityId)
                {
                    Game.showMessage(Game.text(186));
                }
                else
                {
                    Game.net.addFriend(targetId);
                }
                break;
            case 97:
                if (targetId == Game.hero.entityId)
                {
                    Game.showMessage(Game.text(183));
                }
                else
                {
                    Game.net.sendInvite(targetId);
                }
                break;
            case 95:
                if (targetId == Game.hero.entityId)
                {
                    Game.showMessage(Game.text(178));
                }
                else
                {
                    // A private message switches to tab 5 and addresses the dialog to the target;
                    // previousCategory keeps the tab to return to.
                    previousCategory = category;
                    category = 5;
                    InputForm.showDialog((byte) 14, targetId);
                }
                break;
            case 98:
                if (targetId == Game.hero.entityId)
                {
                    Game.showMessage(Game.text(184));
                }
                else
                {
                    Game.showLoading();
                    Game.net.requestTrade(targetId);
                }
                break;
            case 102:
                if (targetId == Game.hero.entityId)
                {
                    Game.showMessage(Game.text(186));
                }
                else
                {
                    Game.net.sendJoinRequest(targetId);
                }
                break;
            case 103:
                if (targetId == Game.hero.entityId)
                {
                    Game.showMessage(Game.text(185));
                }
                else
                {
                    // Mail opens compose on screen 63 with the author's name and id as recipient.
                    MailScreen.recipientName = entryData[2];
                    MailScreen.recipientId = targetId;
                    MailScreen.panelMode = 1;
                    Game.setScreen(63);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the item picker. While MailScreen.state is 1, it also draws the amount chooser with
     * the current amount between two arrows.
     */
    public static void paintDialog(Graphics graphics)
    {

        UiPainter.drawDialog(graphics, true, 4, 5, Game.text(0, 130));
        Game.bag.paint(graphics);
        Game.focusGrid = Game.bag;
        Game.paintOverlay(graphics);
        if (ItemGrid.currentItem != null)
        {
            ItemGrid.paintDetail(graphics, 328, 0, 75, true);
        }
        if (MailScreen.state == 1)
        {
            UiPainter.drawChoiceDialogSimple(graphics, "", new String[]
            {
                Game.text(0, 4), Game.text(0, 44)
            }, ItemGrid.menuIndex, 300, true, "", true);
            // Position, size and two color values of the box that the chosen item is drawn in.
            int[] uiBounds = {250, 120, 37, 37, 347218, 16707534};
            UiPainter.drawFilledRect(graphics, uiBounds[0], uiBounds[1], uiBounds[2], uiBounds[3], uiBounds[4], uiBounds[5]);
            graphics.setColor(0);
            graphics.drawRect(249, 119, 39, 39);
            if (ItemGrid.currentItem != null)
            {
                ItemGrid.currentItem.draw(graphics, 250, 120, true, false);
                String itemName = ItemGrid.currentItem.name;
                graphics.setColor(ItemGrid.currentItem.getColor());
                MarkupText.drawText(graphics, itemName, 300, 120);
            }
            // The amount box lies between the arrows drawn at x 312 and x 392.
            graphics.setColor(15910705);
            graphics.fillRect(330, 180, 40, 30);
            graphics.setColor(0);
            graphics.drawRect(330, 180, 40, 30);
            MarkupText.useImageFont(graphics, 0, 0, -1);
            MarkupText.drawText(graphics, new StringBuffer().append(ItemGrid.promptValue).append("").toString(), 344, 185);
            MarkupText.drawText(graphics, Game.text(0, 69), 256, 187);
            // The arrow animation advances once per painted frame.
            Game.arrows.advance();
            Game.arrows.drawWithFlags(graphics, 312, 183, 0);
            Game.arrows.drawWithFlags(graphics, 392, 183, 1);
        }
    }

    /**
     * Handles the item picker. State 1 chooses an amount for a stack; otherwise a fire on a grid
     * item picks it. Entered from mail (63, 64), the item is kept for the mail and compose shows
     * again; from anywhere else a "/-1" token is appended to the chat text.
     */
    public static void updateDialog()
    {
        if (MailScreen.state == 1)
        {

            // Options of the amount dialog; menuIndex 1, the second option, backs out.
            int length = Game.confirmOptions.length;
            ItemGrid.handleAmountArrows(ItemGrid.currentItem.count);
            ItemGrid.touchMenu(length, 0);
            ItemGrid.moveMenuCursor(length);
            // The amount wraps within 1..count in both directions.
            if (Game.isKeyDown(4112))
            {
                --ItemGrid.promptValue;
                if (ItemGrid.promptValue <= 0)
                {
                    ItemGrid.promptValue = ItemGrid.currentItem.count;
                }
            }
            else if (Game.isKeyDown(8256))
            {
                ++ItemGrid.promptValue;
                if (ItemGrid.promptValue > ItemGrid.currentItem.count)
                {
                    ItemGrid.promptValue = 1;
                }
            }
            else if (Game.isKeyPressed(262144))
            {
                MailScreen.state = 0;
            }
            else if (Game.isKeyPressed(196608))
            {
                if (ItemGrid.menuIndex == 1)
                {
                    MailScreen.state = 0;
                    return;
                }

                // The item is read from the bag cursor, not from currentItem.
                GameItem item = Game.bag.getItemAt(Game.bag.cursor);
                if (item == null)
                {
                    return;
                }
                // pickedSlot is only written for items with attribute 32768 and at least one
                // sub-unit.
                if (item.hasAttribute(32768) && item.subUnits.length > 0)
                {
                    pickedSlot = (byte) item.subUnits[0];
                }
                pickedIcon = item.icon;
                pickedSheet = item.iconSet;
                pickedColor = item.getColor();
                pickedName = item.name;
                pickedId = item.typeId;
                pickedKind = item.slot;
                // The chosen amount becomes pickedCount, and compose is shown again.
                pickedCount = (byte) ItemGrid.promptValue;
                MailScreen.state = 0;
                MailScreen.showCompose();
            }
            return;
        }

        if (Game.isKeyPressed(262144))
        {
            // From screen 49, the input dialog is reopened with its chat target before the rest of
            // the cancel runs.
            if (Game.getState() == 49)
            {
                InputForm.showDialog((byte) 14, InputForm.chatTargetId);
            }
            if (Game.previousScreen() == 64 || Game.previousScreen() == 63)
            {
                MailScreen.showCompose();
            }
            else
            {
                Game.closeScreen();
            }
            ItemGrid.detailItemId = 0;
        }
        Game.bag.handleGridKeys();
        Game.focusGrid = Game.bag;
        Game.bag.handleTouch();
        // Moving the cursor while a detail is open hides the detail and records the new cursor.
        if (lastBagCursor != Game.bag.cursor && ItemGrid.currentItem != null)
        {
            ItemGrid.showItemDetail(false, null, null);
            lastBagCursor = Game.bag.cursor;
        }
        if (Game.isKeyPressed(196608))
        {
            GameItem item = Game.bag.getItemAt(Game.bag.cursor);
            if (item == null)
            {
                return;
            }
            if (item.hasAttribute(32768) && item.subUnits.length > 0)
            {
                pickedSlot = (byte) item.subUnits[0];
            }
            pickedIcon = item.icon;
            pickedSheet = item.iconSet;
            pickedColor = item.getColor();
            pickedName = item.name;
            pickedId = item.typeId;
            pickedKind = item.slot;
            // the picker (51) was entered from the mail screens (63, 64)
            if (Game.previousScreen() == 64 || Game.previousScreen() == 63)
            {
                // Grade 1 items cannot be added to mail: text 188 is shown and pickedKind returns
                // to -1.
                if (item.grade == 1)
                {
                    pickedKind = -1;
                    Game.showMessage(Game.text(188));
                    return;
                }
                // Stacks larger than 1 go through the amount chooser (it shows the item picked, which
                // is not yet the selection when nothing was moved). Single items are picked with
                // a count of 1.
                ItemGrid.currentItem = item;
                if (ItemGrid.currentItem.count > 1)
                {
                    ItemGrid.promptValue = 1;
                    ItemGrid.menuIndex = 0;
                    MailScreen.state = 1;
                    return;
                }

                pickedCount = 1;
                MailScreen.showCompose();
                return;
            }

            // For chat, "/-1" marks where drawMessageLine places the picked item's icon and text;
            // the input dialog then reopens on the same chat target.
            keypadPath = new StringBuffer().append(keypadPath).append("/-1").toString();
            InputForm.showDialog((byte) 14, InputForm.chatTargetId);
            Game.closeScreen();
            return;
        }

        // When no key was acted on, the detail panel scrolls.
        ItemGrid.scrollDetail(false);
    }

    /**
     * Queues a line on a 10-line chat channel and raises that channel's pending count. The count
     * is capped at the ring length so getRingEntry can always reach the oldest unshown line. For
     * example, three lines added to an empty channel give pending 3, so the first of them is shown
     * first.
     */
    static void addChat(int chatCategory, String text)
    {


        // Channel 1 is dropped entirely when setting slot 1 (the filter's row for category 1, as
        // rows 4 and 5 are categories 4 and 5) is 1, and an exact duplicate of a line already in
        // the ring is ignored.
        if (chatCategory == 1)
        {
            if (MenuScreen.chatSettings[1] == 1)
            {
                return;
            }

            for (byte index = 0; index < chatLists[chatCategory].length; ++index)
            {
                if (text.equals(chatLists[chatCategory][index]))
                {
                    return;
                }
            }
        }
        // The line is written at the write index before advanceRing moves that index on.
        chatLists[chatCategory][chatCounts[chatCategory]] = text;
        advanceRing(chatStarts, chatCounts, chatWrapped, chatCategory, 10);
        ++chatPending[chatCategory];
        int totalLines = ringLength(chatLists[chatCategory], chatStarts[chatCategory], chatCounts[chatCategory]);
        if (chatPending[chatCategory] > totalLines)
        {
            chatPending[chatCategory] = totalLines;

        }
    }

    /**
     * Paints the overlay once per frame: a speech bubble near the bottom, the channel 1 bubble
     * stacked above it, and the marquee band at the top. Each element keeps its line until its
     * timer or scroll runs out, then lowers its channel's pending count by one. A later frame then
     * picks the next oldest line.
     */
    static void paintBubbles(Graphics g)
    {
        // Height of the speech bubble drawn this frame, used to lift the chat bubble above it; 0
        // when no speech bubble is drawn.
        int extraShift = 0;

        if (speechBubble == null)
        {
            speechSource = 3;
            speechBubble = getRingEntry(chatLists[speechSource], chatStarts[speechSource], chatCounts[speechSource], chatWrapped[speechSource], chatPending[speechSource]);
            if (speechBubble == null)
            {
                speechSource = 4;
                speechBubble = getRingEntry(chatLists[speechSource], chatStarts[speechSource], chatCounts[speechSource], chatWrapped[speechSource], chatPending[speechSource]);
            }
            if (speechBubble == null)
            {
                speechSource = 0;
                speechBubble = getRingEntry(chatLists[speechSource], chatStarts[speechSource], chatCounts[speechSource], chatWrapped[speechSource], chatPending[speechSource]);
            }
            if (speechBubble != null)
            {
                int bubbleHeight = wrappedHeight(GameUtils.splitWithCount(speechBubble, "^", 11), 398);
                // The timer gets bubbleStep ticks per wrapped row. At lineHeight 35, a two-row
                // line gets 2 * 62 - 1 = 123.
                bubbleTicks[speechSource] = bubbleHeight / lineHeight * bubbleStep - 1;
            }
        }

        // While getStored(6) is not 0, the speech bubble is neither drawn nor counted down, so it
        // waits.
        if (speechBubble != null && MenuScreen.getStored(6) == 0)
        {
            extraShift = drawBubble(g, 0, speechOffset, speechBubble, -1);
            ++StatusReport.counters[8];
            // Ticks fall by 2 per frame, and the text moves 2 px only while ticks % bubbleStep <
            // bubbleLimit. Each row therefore pauses first and then scrolls. Starting from 123,
            // each 62-tick cycle has 17 odd remainders below 35, which gives 34 px of scrolling
            // per row.
            if (bubbleTicks[speechSource] % bubbleStep < bubbleLimit)
            {
                speechOffset += 2;
            }
            bubbleTicks[speechSource] -= 2;
            if (bubbleTicks[speechSource] <= 0)
            {
                bubbleTicks[speechSource] = 0;
                speechBubble = null;
                // Showing a bubble consumes one pending line from the channel it came from; a count
                // that cancel emptied meanwhile stays at 0.
                chatPending[speechSource] = Math.max(chatPending[speechSource] - 1, 0);
                speechOffset = 0;
            }
        }
        // The channel 1 bubble takes a new line only after the previous one has finished.
        if (chatBubble == null && (chatBubble = getRingEntry(chatLists[1], chatStarts[1], chatCounts[1], chatWrapped[1], chatPending[1])) != null)
        {
            int bubbleHeight = wrappedHeight(GameUtils.splitWithCount(chatBubble, "^", 11), 398);
            bubbleTicks[1] = bubbleHeight / lineHeight * bubbleStep - 1;
        }
        if (chatBubble != null)
        {
            // extraShift lifts this bubble above the speech bubble drawn this frame.
            drawBubble(g, extraShift, chatOffset, chatBubble, 16179625);
            ++StatusReport.counters[8];
            if (bubbleTicks[1] % bubbleStep < bubbleLimit)
            {
                chatOffset += 2;
            }
            bubbleTicks[1] -= 2;
            if (bubbleTicks[1] <= 0)
            {
                chatOffset = 0;
                bubbleTicks[1] = 0;
                chatBubble = null;

                // clear the entry just shown and every older one
                String[] lines = chatLists[1];
                int pending = chatPending[1];
                boolean wrapped = chatWrapped[1];
                // pending - 1 is the shown line's position counted from the newest, so newer
                // unshown lines are kept. Clearing the slots lets addChat accept the same text on
                // channel 1 again, because its duplicate check only sees slots that still hold
                // text.
                if (pending > 0 && lines != null)
                {
                    int start = chatStarts[1];
                    int end = chatCounts[1];
                    int totalLines = ringLength(lines, start, end);
                    if (!wrapped)
                    {
                        int removed = 0;
                        for (int index = end - 1; index >= start && removed < totalLines; index--, removed++)
                        {
                            if (removed >= pending - 1)
                            {
                                lines[index] = null;
                            }
                        }
                    }
                    else
                    {
                        // When wrapped, the walk goes from the last written slot toward older
                        // slots, jumping from slot 0 to the end of the ring.
                        int index = end - 1;
                        for (int position = 0; position < totalLines; position++)
                        {
                            if (index < 0)
                            {
                                index = totalLines - 1;
                            }
                            if (position >= pending - 1)
                            {
                                lines[index] = null;
                            }
                            index--;
                        }
                    }
                }
                chatPending[1] = Math.max(chatPending[1] - 1, 0);
            }
        }

        // The marquee prefers channel 6 over channel 5. The frame that picks a line only measures
        // it and returns, so drawing starts on the next frame.
        if (marqueeParts == null)
        {
            marqueeSource = 6;
            String marqueeText;
            if ((marqueeText = getRingEntry(chatLists[6], chatStarts[6], chatCounts[6], chatWrapped[6], chatPending[6])) == null)
            {
                marqueeSource = 5;
                marqueeText = getRingEntry(chatLists[5], chatStarts[5], chatCounts[5], chatWrapped[5], chatPending[5]);
            }
            if (marqueeText != null)
            {
                marqueeParts = GameUtils.splitWithCount(marqueeText, "^", 11);
                String[] parts = GameUtils.splitWithCount(marqueeText, "^", 11);
                // The marquee width is measured once using the same token rules as
                // wrappedHeight, so the text can scroll until its end has passed.
                int totalWidth = Game.screenGraphics.getFont().stringWidth(new StringBuffer().append("[").append(Game.text(0, categoryCodes[Integer.parseInt(parts[1])])).append("]").toString())
                        + Game.screenGraphics.getFont().stringWidth(new StringBuffer().append(parts[2]).append(":").toString());
                for (int position = 0; position < parts[3].length(); position++)
                {
                    char currentChar;
                    if ((currentChar = parts[3].charAt(position)) == '/' && position + 2 < parts[3].length())
                    {
                        if (parts[3].charAt(position + 1) >= '0' &&
                                parts[3].charAt(position + 1) <= '9' &&
                                parts[3].charAt(position + 2) >= '0' &&
                                parts[3].charAt(position + 2) <= '9')
                        {
                            totalWidth += 30;
                            continue;
                        }
                        if (parts[3].charAt(position + 1) == '-' &&
                                parts[3].charAt(position + 2) == '1' &&
                                Integer.parseInt(parts[9]) != -1)
                        {
                            totalWidth += 36;
                            totalWidth += Clock.currentGraphics.getFont().stringWidth(parts[8]);
                            // This marks the item as counted, like drawMessageLine does, in the
                            // measured copy: marqueeParts keeps it for the draw.
                            parts[9] = "-1";
                            continue;
                        }
                    }
                    totalWidth += Game.font.charWidth(currentChar);
                }
                marqueeWidth = totalWidth;
                // Starting at -640 puts the text's left edge at the right screen edge, x 640.
                marqueeOffset = -640;
                return;
            }
        }
        else
        {
            g.setClip(0, 0, 490, lineHeight);
            Clock.setRegion(0, 5, 640, lineHeight);
            Clock.setFillColor(1879048192);
            Clock.fillAlphaRect(g, 0, 5, 640, lineHeight);
            // drawMessageLine clears field 9 once it drew the item, so it is restored for the next
            // frame.
            String itemId = marqueeParts[9];
            // Passing the measured width as the limit keeps the line on a single row.
            drawMessageLine(g, marqueeParts, -marqueeOffset, 5, marqueeWidth, -1);
            marqueeParts[9] = itemId;
            g.setClip(0, 0, 640, 360);
            ++StatusReport.counters[8];
            // The marquee moves 7 px per frame. Once the offset exceeds the text width, the line
            // is finished and its channel's pending count drops (not below 0).
            if ((marqueeOffset += 7) > marqueeWidth)
            {
                // For a 700 px line the offset climbs from -640 past 700 after 192 frames; by then
                // the text has scrolled off the left side.
                marqueeParts = null;
                marqueeOffset = -640;
                chatPending[marqueeSource] = Math.max(chatPending[marqueeSource] - 1, 0);
            }
        }
    }

    /**
     * Makes newCategory's ring the current entries and sizes the scroll list to their total
     * wrapped rows. With resetData, the tab's notice flag is cleared and a fresh list is built.
     * Without it, the row count is updated in place.
     */
    static void setCategory(int newCategory, boolean resetData)
    {
        if (resetData)
        {
            if (newCategory == 5)
            {
                groupNotified = false;
            }
            else if (newCategory == 4)
            {
                friendNotified = false;
            }
        }
        // The guild tab with no guild, the team tab (4) with no team, and category 7 under the
        // no-guild name all show no entries. In that case entries is null and the scroll list is
        // left as it was.
        if (newCategory == 3 && Game.guildList.size() == 0 ||
                newCategory == 4 && Game.teamList.size() == 0 ||
                newCategory == 7 && Game.guildName.endsWith(Game.text(173)))
        {
            entries = null;
        }
        else
        {
            entries = getRingEntries(messageLists[newCategory], messageStarts[newCategory], messageCounts[newCategory], messageWrapped[newCategory]);
            int lineCount = 0;
            for (byte index = 0; index < entries.length && entries[index] != null; ++index)
            {
                int entryHeight = wrappedHeight(GameUtils.splitWithCount(entries[index], "^", 11), 470);
                // Counts wrapped rows; at lineHeight 35, an entry 105 px high adds 3.
                for (int currentLine = 0; currentLine < entryHeight / lineHeight; ++currentLine)
                {
                    ++lineCount;
                }
            }
            if (entryList != null)
            {
                if (resetData)
                {
                    entryList = new ScrollList(110, 35 + lineHeight, 470, lineHeight, lineCount, 220 / lineHeight, 2);
                }
                else
                {
                    int oldCount = entryList.itemCount;
                    entryList.setItemCount(lineCount);

                    // Entries are newest first, so new rows appear above the old ones. Moving the
                    // selection down by the number of added rows keeps the same row selected.
                    if (lineCount > oldCount)
                    {
                        entryList.selectedIndex += lineCount - oldCount;
                    }
                }
            }
        }
        scrollOffset = 0;
    }

    /**
     * Copies a ring into a new array, newest first. Unwrapped, it reads from count - 1 down to
     * start, so count 4 gives slots 3, 2, 1, 0. Wrapped, it starts one slot before the write index
     * and wraps to the end, so capacity 10 and count 3 give 2, 1, 0, 9, ..., 3. Slots cleared to
     * null are copied as null, and the list loops stop there.
     */
    static String[] getRingEntries(String[] entries, int start, int count, boolean wrapped)
    {
        if (entries == null)
        {
            return null;
        }
        String[] result = new String[ringLength(entries, start, count)];
        int index = 0;
        if (!wrapped)
        {
            int i;
            for (i = count - 1; i >= start && index < result.length; i--, index++)
            {
                result[index] = entries[i];
            }
        }
        else
        {
            int shiftStart = count - 1;
            for (int i = 0; i < result.length; i++)
            {
                if (shiftStart < 0)
                {
                    shiftStart = result.length - 1;
                }
                result[i] = entries[shiftStart--];
            }
        }
        return result;
    }

    /**
     * Stores a message in its category ring and also in ring 0, then routes it to a chat channel
     * for the overlay. Category 10 is filed as 6 and plays a sound. Category 6 goes to marquee
     * channel 5, 10 to channel 6, 5 to channel 3, 4 to channel 4, and every other category to
     * channel 0. Categories 5 and 4 reach the overlay only while their chat setting is 0.
     */
    static void addMessage(int authorId, int category, String authorName, String messageText, long timestamp)
    {
        if (messageText.equals(""))
        {
            return;
        }
        int currentCategory = category;
        if (category == 10)
        {
            currentCategory = 6;
        }
        // The record is the caret-joined author id, category, name, text and timestamp;
        // isValidEntry decides whether it is kept.
        String entry = new StringBuffer().append(authorId).append("^").append(currentCategory).append("^").append(authorName).append("^").append(messageText).append("^").append(timestamp).toString();
        if (!isValidEntry(entry))
        {
            return;
        }

        // ring 0 gathers every category: a category 0 entry is written there once
        if (currentCategory != 0)
        {
            messageLists[currentCategory][messageCounts[currentCategory]] = entry;
            advanceRing(messageStarts, messageCounts, messageWrapped, currentCategory, 30);
        }
        messageLists[0][messageCounts[0]] = entry;
        advanceRing(messageStarts, messageCounts, messageWrapped, 0, 30);
        // Routing tests the original category, so category 10 still takes its own branch after
        // being filed as 6.
        if (category == 6)
        {
            addChat(5, entry);
            return;
        }
        if (category == 10)
        {
            SoundManager.playForced(8, 0, 0);
            addChat(6, entry);
            return;
        }
        if (category == 5)
        {
            groupNotified = true;
            // No notice or sound when the hero is on screen 49 with tab 5 selected, or when the
            // hero wrote the line.
            if (Game.isState(49) && ChatScreen.category == 5 || authorId == Game.hero.entityId)
            {
                groupNotified = false;
            }
            if (groupNotified)
            {
                SoundManager.playForced(8, 0, 0);
            }
            if (MenuScreen.chatSettings[5] == 0)
            {
                addChat(3, entry);
            }
            return;
        }

        if (category == 4)
        {
            // friendNotified follows the same rule for tab 4, but no sound is played.
            friendNotified = true;
            if (Game.isState(49) &&
                    ChatScreen.category == 4 ||
                    authorId == Game.hero.entityId)
            {
                friendNotified = false;
            }
            if (MenuScreen.chatSettings[4] == 0)
            {
                addChat(4, entry);
            }
            return;
        }

        addChat(0, entry);
    }

    /**
     * Moves a ring's write index on after a write. Before the first wrap, start stays 0. When the
     * write index reaches capacity it goes to 0, start becomes 1 and wrapped is set, because slot
     * 0, the oldest, is overwritten next. After that both indices advance together modulo
     * capacity; for example, with capacity 10, write index 3 goes with start 4.
     */
    static void advanceRing(int[] starts, int[] counts, boolean[] wrapped, int index, int capacity)
    {
        if (!wrapped[index])
        {
            if (++counts[index] >= capacity)
            {
                counts[index] = 0;
                starts[index] = 1;
                wrapped[index] = true;
                return;
            }
        }
        else
        {
            if (++counts[index] >= capacity)
            {
                counts[index] = 0;
            }
            if (++starts[index] >= capacity)
            {
                starts[index] = 0;
            }
        }
    }

    /**
     * Measures a record by the rules drawMessageLine uses to draw it and returns rows *
     * lineHeight, for example 105 for three rows at 35. The prefix width counts against the first
     * row. Like drawMessageLine, it sets field 9 to -1 once the item token fits, so callers pass a
     * fresh split.
     */
    private static int wrappedHeight(String[] parts, int maxWidth)
    {
        int height = lineHeight;
        int currentX = Game.screenGraphics.getFont().stringWidth(new StringBuffer().append("[").append(Game.text(0, categoryCodes[Integer.parseInt(parts[1])])).append("]").toString());
        currentX += Game.screenGraphics.getFont().stringWidth(new StringBuffer().append(parts[2]).append(":").toString());

        for (int position = 0; position < parts[3].length(); ++position)
        {
            char currentChar = parts[3].charAt(position);
            if (parts[3].charAt(position) == '/' &&
                    position + 2 < parts[3].length())
            {
                // Tokens "/00".."/99" count as 30 px emoticons here, as drawMessageLine draws them
                // (12 and above as frame 1). Other "/" sequences are measured as characters.
                if (parts[3].charAt(position + 1) >= '0' &&
                        parts[3].charAt(position + 1) <= '9' &&
                        parts[3].charAt(position + 2) >= '0' &&
                        parts[3].charAt(position + 2) <= '9')
                {
                    currentX += 30;
                    if (currentX > maxWidth)
                    {
                        currentX = 0;
                        --position;
                        height += lineHeight;
                    }
                    continue;
                }
                if (parts[3].charAt(position + 1) == '-' &&
                        parts[3].charAt(position + 2) == '1' &&
                        Integer.parseInt(parts[9]) != -1)
                {
                    currentX += 36;
                    // The item takes the 36 px icon plus the field 8 text. If that overflows, the
                    // token is retried on the next row without being marked.
                    currentX += Clock.currentGraphics.getFont().stringWidth(parts[8]);
                    if (currentX > maxWidth)
                    {
                        currentX = 0;
                        --position;
                        height += lineHeight;
                        continue;
                    }
                    parts[9] = "-1";
                    continue;
                }
            }
            currentX += Game.font.charWidth(currentChar);
            if (currentX > maxWidth)
            {
                currentX = 0;
                --position;
                height += lineHeight;
            }
        }
        return height;
    }

    /**
     * Returns a record as plain text "[label]name:text", with any tokens in the text left as
     * typed.
     */
    static String formatEntry(String raw)
    {
        String[] parts = GameUtils.splitWithCount(raw, "^", 11);
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(Game.text(0, categoryCodes[Integer.parseInt(parts[1])]));
        sb.append("]");
        sb.append(new StringBuffer().append(parts[2]).append(":").toString());
        sb.append(parts[3]);
        return sb.toString();
    }

    /**
     * Empties every message ring by resetting its indices. The old strings stay in the arrays, but
     * ringLength now reports 0, so they cannot be read. entries is cleared, so the list shows
     * nothing until setCategory runs again.
     */
    public static void clearLists()
    {
        for (byte index = 0; index < 7; ++index)
        {
            messageCounts[index] = messageStarts[index] = 0;
            messageWrapped[index] = false;
        }
        entries = null;
        lastTickTime = 0L;
    }

    /**
     * Resets the chat channel indices the same way, which makes every channel read as empty.
     */
    public static void clearChatLists()
    {
        for (byte index = 0; index < 7; ++index)
        {
            chatStarts[index] = chatCounts[index] = 0;
            chatWrapped[index] = false;
        }
    }

    /**
     * Restores the no-item values that the static initializer gives the picked fields.
     */
    public static void resetPicked()
    {
        pickedSlot = -1;
        pickedIcon = -1;
        pickedSheet = -1;
        pickedName = "";
        pickedId = -1;
        pickedKind = -1;
        pickedCount = 0;
        pickedColor = 0;
    }

    /**
     * Rebuilds entries and the scroll list for the given tab with a full reset; the category field
     * itself is not changed here.
     */
    static void openCategory(int category)
    {
        setCategory(category, true);
    }

    /**
     * Returns the nth newest entry, where 1 is the newest, or null when nth is 0 or less or
     * when it exceeds the entries available.
     */
    private static String getRingEntry(String[] entries, int start, int count, boolean wrapped, int nth)
    {
        if (nth <= 0)
        {
            return null;
        }

        if (entries == null)
        {
            return null;
        }

        int totalEntries = ringLength(entries, start, count);
        // currentIndex counts entries from the newest, so it equals nth - 1 at the nth newest
        // entry.
        int currentIndex = 0;
        if (!wrapped)
        {
            for (int i = count - 1; i >= start && currentIndex < totalEntries; --i)
            {
                if (currentIndex == nth - 1)
                {
                    return entries[i];
                }
                ++currentIndex;
            }
        }
        else
        {
            int idx = count - 1;
            for (int i = 0; i < totalEntries; ++i)
            {
                if (idx < 0)
                {
                    idx = totalEntries - 1;
                }
                if (i == nth - 1)
                {
                    return entries[idx];
                }
                --idx;
            }
        }
        return null;
    }

    /**
     * Returns the number of readable slots: count - start until the ring wraps, so 7 after seven
     * writes. When the write index is behind start, the ring is full and the array length is
     * returned, for example 10 for count 3 and start 4.
     */
    private static int ringLength(String[] entries, int start, int count)
    {
        int diff = count - start;
        if (diff < 0)
        {
            return entries.length;
        }
        return diff;
    }

    /**
     * Draws a record in a translucent band 398 px wide that ends 72 px above the bottom, raised
     * further by baseOffset, and returns the band's height for stacking. drawOffset moves the text
     * up inside the band so later rows scroll into view. At lineHeight 35, a three-row line gets a
     * 70 px band at y 360 - 70 - 72 = 218.
     */
    private static int drawBubble(Graphics graphics, int baseOffset, int drawOffset, String text, int color)
    {

        int textHeight = wrappedHeight(GameUtils.splitWithCount(text, "^", 11), 398);
        // at most two lines are shown
        int totalHeight = textHeight / lineHeight > 2 ? lineHeight << 1 : textHeight;

        Clock.setRegion(95, 360 - totalHeight - 72 - baseOffset, 398, totalHeight);

        Clock.setFillColor(1879048192);

        Clock.fillAlphaRect(graphics, 95, 360 - totalHeight - 72 - baseOffset, 398, totalHeight);

        drawMessageLine(graphics, GameUtils.splitWithCount(text, "^", 11), 95, 360 - totalHeight - 72 - baseOffset - drawOffset, 398, color);
        Clock.setRegion(0, 0, 640, 360);

        return totalHeight;
    }

    /**
     * An entry is accepted only when fields 0, 4 to 7 and 9 parse as int, field 10 parses as long,
     * and the category is 0..6 (one per ring). Any parse or split error rejects it.
     */
    public static boolean isValidEntry(String entry)
    {
        try
        {
            String[] parts = GameUtils.splitWithCount(entry, "^", 11);
            Integer.parseInt(parts[0]);
            int category = 0;
            if ((category = Integer.parseInt(parts[1])) < 0 || category > 6)
            {
                return false;
            }
            Integer.parseInt(parts[4]);
            Integer.parseInt(parts[5]);
            Integer.parseInt(parts[6]);
            Integer.parseInt(parts[7]);
            Integer.parseInt(parts[9]);
            Long.parseLong(parts[10]);
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

}
