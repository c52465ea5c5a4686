/*
 * Holds GameItems keyed by slot and serves as bag, warehouse, shop, trade, filter, equipment,
 * companion and forge grid, with `kind` choosing the layout (1 equipment, 2 forge, 3 companion,
 * other values a paged grid). Screen handlers route touches and keys to Game.focusGrid, whose
 * handleInput returns edge codes that move focus or, on confirm, picks a menu from menuSets by
 * Game.screenMode. runMenuOption acts on the chosen text id, often through openAmountPrompt or
 * openConfirm, whose executeAction sends the request over Game.net. Shared static state
 * (currentItem, info lines, menu and prompt values) is refreshed by updateSelection, and
 * Game.popupMode selects the active popup.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid {
    /**
     * Layout and behavior selector: 1 is the equipment panel (cursor indexes remapped through
     * equipOrder), 2 the ten forge slots, 3 the five companion cells; any other value is a paged
     * rectangular grid, though handleInput gives key navigation only to kind 0.
     */
    public int kind;
    /**
     * Shop currency mode. Phases 0, 2, 5 and 6 each compare item.price with a different balance
     * (MapUnit.lastTotal, MapUnit.lastTotalAlt, honorPoints) in buildInfoLines, phases 0, 5 and 6
     * also in executeAction; phase 12 is buy-back, and paintSlots draws the price icon as sprite
     * frame 48 + phase.
     */
    public static int phase = 2;
    /**
     * Balance that limits buying: handleAmountPrompt caps a buy at shopFunds / price, and option
     * 200 refuses a stackable item priced above it.
     */
    public static int shopFunds;
    /**
     * In shop screen 2, a layoutMode 0 grid outside phase 0 gets menuSets[1], which adds option
     * 265 (sell), when this is true; otherwise it offers details only.
     */
    public static boolean shopBuys = false;
    /**
     * When true, items in shop grids other than layoutMode 0 offer only menuSets[0] (details and
     * close), before any other shop rule is tried.
     */
    public static boolean readOnly = false;
    /**
     * Together with bit 1 of tabFlags[selectedTab] this swaps the buy menu for details only and
     * makes shop button 2 send action 4000; with bit 1 clear, button 0 buys directly, and bit 2
     * forces single-item buying in option 200.
     */
    public static boolean hasBadge = false;
    /**
     * Shown in the shop footer instead of the bag fill count when subMode is 888.
     */
    public static int totalScore = 0;
    /**
     * Balance checked against the price in phases 5 and 6.
     */
    public static int honorPoints = 0;
    public static Vector pendingList = new Vector();
    /**
     * Shop sub mode; 888 makes phase 2 a shop list and changes the footer and the menu rules.
     */
    public static int subMode = 0;
    public static boolean refreshPending = false;
    public static long lastUpdate;
    /**
     * Occupied slots only, keyed by Integer slot number; an empty slot has no key, so itemCount()
     * counts stacks, not slotCount. For kind 1 the keys are equipment slot numbers, not cursor
     * indexes.
     */
    private Hashtable items = new Hashtable();
    /**
     * Visible index to real slot map built by applyFilter; null means each visible index is its
     * own slot, and an index missing from a non-null map shows as empty.
     */
    public Hashtable indexMap = null;
    /**
     * Per-grid mode: 1 and 4 are price modes (isPriceMode) that draw a per-unit count, 5 and 6 let
     * the left and right edges return codes 3 and 4 from handleGridKeys, and shop screen 2 treats
     * layoutMode 0 apart in handleInput.
     */
    private int layoutMode;
    /**
     * Usable cells. The bag and warehouse page and draw up to bagMaxSlots and warehouseMaxSlots;
     * cells from slotCount up to those are drawn locked.
     */
    public int slotCount;
    public int originX;
    public int originY;
    public int columns;
    public int rows;
    /**
     * First visible row. It moves in steps of `rows`, so scrollRow / rows is the page index that
     * drawArrows and trackDrag use.
     */
    public int scrollRow = 0;
    /**
     * Visible index of the selected cell, passed through indexMap when set. For kind 1 it indexes
     * equipOrder and equipPositions, for kind 2 the forge slots, for kind 3 the companion cells.
     */
    public int cursor = 0;
    private boolean visible = true;
    /**
     * In price modes, draws a stack's whole count instead of 1.
     */
    public boolean multiSelect = false;
    /**
     * Draws a highlight panel behind the cells in paintSlots.
     */
    public boolean showHighlight;
    /**
     * When set, cells and selection use count - reserve, so stacks partly moved into the forge or
     * a trade show what is left; clearReserved turns it off.
     */
    public boolean partialSell;
    /**
     * Number of pages, computed in layoutWithArrows; trackDrag keeps scrollRow / rows below it.
     */
    public int pageCount;
    /**
     * Page arrow button positions, filled by Game.layoutArrows.
     */
    public int[] posX = new int[4];
    public int[] posY = new int[4];
    /**
     * Chooses the smaller arrow button frames.
     */
    private boolean compact;
    public Button prevButton;
    public Button nextButton;
    public static boolean paused;
    public static boolean showItemNames;
    private String title;
    /**
     * Pixel scroll offset held in a one-element array so Game.animateScroll and trackDrag can
     * update it in place; scrollBytes carries the animation state that Game.resetScroll clears.
     */
    public int[] scrollOffset = new int[1];
    public byte[] scrollBytes = new byte[1];
    /**
     * Only its length is read: it is the starting bound for the lowest rank shown on the equipment
     * panel.
     */
    public static byte[] rawData;
    /**
     * Bag and warehouse sizing: base slots are the count that needs no payment, max slots bound
     * paging, drawing and expansion, and the price plus step per slot already bought feed
     * expansionCost.
     */
    public static int bagBaseSlots = 30;
    public static int bagMaxSlots = 60;
    public static int bagSlotPrice = 50;
    public static int bagSlotPriceStep = 20;
    public static int warehouseBaseSlots = 20;
    public static int warehouseMaxSlots = 60;
    public static int warehouseSlotPrice = 20;
    public static int warehouseSlotPriceStep = 15;
    /**
     * 0 makes applyFilter match filterIds by attribute; any other value matches by category.
     */
    public static byte filterMode;
    /**
     * Companion whose sprite paintCompanion draws and animates.
     */
    public static Companion statsPanel;
    /**
     * Drag state for trackDrag: dragStartY and dragStartOffset are the press Y and the scroll
     * offset when the press landed, and dragging stays true until the release is handled.
     */
    private boolean dragging = false;
    private int dragStartY = 0;
    private int dragStartOffset = 0;
    /**
     * Equipment key navigation by cursor index; the columns are up, down, left, right as
     * readDirection numbers them, and -1 makes handleInput return 2 to leave the panel.
     */
    private static int[][] equipNav = {{0, 1, 0, 7}, {0, 2, 1, 8}, {1, 3, 2, 9}, {2, 4, 3, 10}, {3, 5, 4, 14}, {4, 5, 5, 6},
            {14, 6, 5, 12}, {7, 8, 0, -1}, {7, 9, 1, -1}, {8, 10, 2, -1}, {9, 11, 3, -1}, {10, 12, 14, -1},
            {11, 12, 6, -1}, {0, 6, 4, 14}, {7, 6, 4, 11}};
    /**
     * Cursor index to equipment slot number: cursor 0 reads slot 7, cursor 2 reads slot 0. Index
     * 13 maps to slot 13, which paint and handleTouch skip.
     */
    private static int[] equipOrder = {7, 3, 0, 1, 9, 2, 12, 4, 5, 10, 11, 8, 6, 13, 14};
    /**
     * Companion key navigation in the same column order as equipNav; -1 resets the cursor to 0 and
     * returns 2.
     */
    private static int[][] companionNav = {{2, 1, 0, 3}, {0, -1, 1, 4}, {2, 0, 0, 3}, {2, 4, 0, 3}, {3, -1, 1, 4}};
    /**
     * Item under the focused cursor, set by updateSelection and read by menus, prompts and
     * executeAction.
     */
    public static GameItem currentItem;
    /**
     * Item chosen with option 67 (type 30108) that option 66 later applies to the picked bag slot.
     */
    public static GameItem pendingItem;
    /**
     * Unit whose equipment and stats are shown; set by buildStats.
     */
    public static MapUnit player;
    /**
     * Two status lines about currentItem, rebuilt by updateSelection and buildInfoLines with ^
     * color markers.
     */
    public static String infoLine1;
    public static String infoLine2;
    // Cleared when the bag screen opens (InventoryMenu.setup).
    public static boolean isBusy;
    /**
     * Returned by equippedCounterpart when the matching slot is empty, so buildInfoLines always
     * has an item to compare against.
     */
    private static GameItem emptyItem = new GameItem();
    /**
     * Detail popup text: total wrapped lines, lines shown (at most 7) and the first shown line.
     */
    private static int detailLineCount;
    private static int detailVisibleLines;
    private static int detailScroll;
    /**
     * True when the detail shows GameItem.detailText under a fixed title rather than with
     * currentItem's header.
     */
    private static boolean inDialog;
    /**
     * Touch scroll list for the detail text; paintDetail moves it onto the panel each frame.
     */
    private static ScrollList listView = new ScrollList(328, 115, 305, 18, 19, 9, 2);
    /**
     * dragAnchor packs a pointer position as x + (y << 16) and is -1 when no drag is under way;
     * dragDeltaX and dragDeltaY accumulate movement and are reset with dragOffset by option 225.
     */
    private static int dragAnchor;
    private static int dragOffset;
    private static int dragDeltaX;
    private static int dragDeltaY;
    /**
     * Selected stats tab, an index into tabIds.
     */
    public static byte tabMode;
    /**
     * Text ids of the three stats tab titles.
     */
    private static int[] tabIds = {504, 1312, 1313};
    /**
     * Parallel arrays from buildStats: row caption text ids and the value strings beside them.
     */
    private static int[] rowLabelIds;
    private static String[] labels;
    /**
     * Stats panel rectangle set by paintStats, wider when there is no right grid.
     */
    private static int panelX = 0;
    private static int panelY = 0;
    private static int panelW = 0;
    private static int panelH = 0;
    /**
     * Screen buttons from createButtons; handleButtons and paintButtons use them by index at fixed
     * positions per screen.
     */
    public static Button[] buttons;
    public static String[] extraLabels;
    /**
     * Trade progress: in 0 items and money can be edited and the button sends the offer, moving to
     * 1; in 2 the button opens the final confirm, which sets 3. The partner grid takes touches
     * only outside 0 and 1.
     */
    public static int tradeState;
    /**
     * Own trade money, set by action 4 and sent with the offer; partnerMoney is shown on the
     * partner's money row.
     */
    public static int offerMoney;
    public static int partnerMoney;
    /**
     * True while the money row, not a grid, has focus on the trade and storage screens; a second
     * tap on the row opens its input.
     */
    public static boolean panelOpen;
    public static int storageMoney;
    /**
     * Shop tabs: names, page ids sent by requestShopPage, flag bits read together with hasBadge,
     * the selected tab and how many tabs are touchable.
     */
    public static String[] tabNames;
    public static int[] tabPages;
    public static int[] tabFlags;
    public static int selectedTab;
    public static int tabCount;
    /**
     * Sent with action 22.
     */
    public static int craftLevel;
    public static boolean confirmed = false;
    /**
     * Action kind run by executeAction when the amount prompt or confirm is accepted; 0 is a plain
     * message.
     */
    private static int promptKind;
    /**
     * Upper bound for the amount prompt unless handleAmountPrompt derives a lower one.
     */
    private static int promptMax;
    /**
     * Amount being chosen; openConfirm resets it to 1, so actions confirmed without a prompt send
     * 1.
     */
    public static int promptValue;
    private static String promptText;
    /**
     * Digit entry mode of the amount prompt: each entered digit and how many are drawn.
     */
    private static boolean inputMode;
    private static byte[] digits;
    private static int digitCount;
    /**
     * Makes the prompt show price × amount instead of sellPrice × amount.
     */
    private static boolean showBuyTotal = false;
    /**
     * Rental limits per mode; handleRental floors the chosen one at 0.
     */
    public static int rentMax2 = 0;
    public static int rentMax1 = 0;
    public static int rentMax0 = 0;
    /**
     * Rental count, its current limit and the mode 0..2.
     */
    private static int rentTime;
    private static int rentMax;
    private static int rentMode = 0;
    /**
     * Rental price per unit and its suffix, shown as count × unitPrice followed by unitLabel.
     */
    public static int unitPrice;
    public static String unitLabel;
    public static String rentHeading;
    /**
     * Text of the open confirm; null means paintConfirm and handleConfirm do nothing.
     */
    public static String messageText;
    /**
     * Extra value for the confirm's action; action 21 reads it as a skill id.
     */
    private static int messageArg;
    /**
     * Toast shown in phase 0 when MapUnit.lastTotal is below the price.
     */
    public static String errorText;
    /**
     * Top-left of each equipment cell by cursor index, taken from ScreenLayout when a kind 1 grid
     * is built; it is static, so every equipment grid shares it.
     */
    private static int[][] equipPositions;
    /**
     * Ids that applyFilter matches; null leaves the filtered view empty.
     */
    public static int[] filterIds;
    /**
     * Forge slot state indexed by forge slot 0..9. A slotKeys value of -1 marks the slot closed,
     * and clear() on a kind 2 grid resets all ten. slotMasks holds an attribute that excludes an
     * item (0 means no exclusion). slotCapacities is the slot's stack capacity.
     */
    public static int[] slotKeys = new int[10];
    public static int[] slotMasks = new int[10];
    public static short[] slotCapacities = new short[10];
    /**
     * Forge slot top-left pairs (x at 2i, y at 2i + 1) from frame rects of sprite 104; paintForge
     * and updateSelection add 20 and 83.
     */
    public static int[] slotPositions = new int[20];
    /**
     * When 1, placing in or taking from the forge locks input and sends the forge state.
     */
    public static byte slotFlag;
    /**
     * Forge slot flagged in writeItems' per-entry byte; -1 marks none. Option 226 toggles it on
     * the forge cursor.
     */
    public static int selectedSlot = -1;
    /**
     * Message shown by the forge help button.
     */
    public static String helpText;
    /**
     * Caption of the forge repair button, set by paintForge for shop type 1.
     */
    public static String labelText;
    /**
     * While true, paintForge plays Game.hintAnim over the first slot until the animation finishes.
     */
    public static boolean waitingTouch;
    /**
     * Forge or shop variant; it picks menus, button layout and which checks handleButtons and
     * placeInForge apply.
     */
    public static int shopType;
    /**
     * When positive, placing an item with attribute 8192 first takes out one already in the forge.
     */
    public static int boughtCount;
    /**
     * Forge key navigation by slot, in the same column order as equipNav.
     */
    private static int[][] forgeNav = {{8, 3, 1, 5}, {9, 2, -1, 0}, {1, 3, 1, 4}, {0, -1, 2, 4}, {5, 3, 2, 5},
            {6, 4, 0, -1}, {7, 5, 9, 5}, {-1, 6, 8, 6}, {-1, 9, 9, 7}, {8, 1, 1, 6}};
    /**
     * Where back leaves the menu: 18 returns to popup 5 (the slot picking started by option 67),
     * anything else closes it.
     */
    private static int menuReturn;
    private static int defaultMenuReturn = -1;
    /**
     * Menu option lists of text ids, picked by handleInput per screen and context and dispatched
     * by runMenuOption; 44, present in most, closes the menu and 225 opens the detail. Indexes 27
     * and 28 are empty.
     */
    private static int[][] menuSets = {{225, 44}, {265, 225, 44}, {200, 225, 44}, {65, 225, 44}, {67, 225, 44},
            {67, 225, 63, 44}, {62, 225, 291, 227, 63, 44}, {67, 225, 227, 63, 44}, {225, 227, 63, 44},
            {238, 239, 225, 44}, {314, 225, 44}, {193, 225, 44}, {194, 225, 44}, {195, 228, 225, 44}, {198, 199, 44},
            {196, 225, 44}, {197, 225, 44}, {200, 203, 204, 225, 44}, {66, 44}, {438, 225, 44}, {200, 225, 44},
            {294, 293, 44}, {226, 225, 44}, {225, 44}, {225, 439, 63, 227, 44}, {196, 225, 291, 44},
            {197, 225, 291, 44}, new int[0], new int[0], {67, 225, 227, 63, 439, 44}, {225, 227, 63, 439, 44}};
    /**
     * Options of the open menu and the highlighted one.
     */
    public static int[] menuOptions;
    public static int menuIndex;
    /**
     * Type of the item whose detail is open, 0 when closed.
     */
    public static int detailItemId;
    /**
     * Item acted on by options 287, 288, 293 and 294.
     */
    public static GameItem lastUsed;
    /**
     * Touch rectangles {x, y, w, h} per cell, built once by buildHitBoxes for kinds 1, 3 and 2.
     */
    private int[][] equipHitBoxes = null;
    private int[][] companionHitBoxes = null;
    private int[][] forgeHitBoxes = null;

    /**
     * Builds a grid with no title.
     */
    public ItemGrid(int kind, int slotCount, int layoutMode) {
        this(kind, slotCount, layoutMode, null);
    }

    /**
     * Stores size and modes; the grid has no rows or columns until layout is called. A forge grid
     * reads its ten slot positions from frame rects of sprite 104, and an equipment grid takes
     * ScreenLayout's cell positions, which buildHitBoxes and paint need.
     */
    public ItemGrid(int kind, int slotCount, int layoutMode, String title) {
        partialSell = false;
        this.layoutMode = layoutMode;
        this.kind = kind;
        this.slotCount = slotCount;
        this.title = title;
        if (kind == 2) {
            for (int i = 0; i < 10; i++) {
                int[] rect = new int[4];
                Game.sprites.getFrameRect(104, i, rect, 0);
                slotPositions[i << 1] = rect[0];
                slotPositions[(i << 1) + 1] = rect[1];
            }
        } else if (kind == 1) {
            equipPositions = ScreenLayout.equipSlotPositions;
        }
    }

    /**
     * Lays out with the default arrow position (592, 180) and full-size arrows.
     */
    public final void layout(int rows, int columns, int originX, int originY) {
        layoutWithArrows(rows, columns, originX, originY, 592, 180, false);
    }

    /**
     * Positions the grid, resets cursor and scroll, computes the page count and rebuilds the arrow
     * buttons; call it again after slotCount changes so the pages follow.
     */
    public final void layoutWithArrows(int rows, int columns, int originX, int originY, int arrowX, int arrowY, boolean compact) {
        Game.resetScroll(scrollOffset, scrollBytes);
        Game.setCursor(this.originX, this.originY);
        cursor = 0;
        scrollRow = 0;
        this.columns = columns;
        this.rows = rows;
        this.originX = originX;
        this.originY = originY;
        // A grid with neither rows nor columns counts as one page.
        if ((this.columns | this.rows) == 0) {
            pageCount = 1;
        } else {
            // Pages round up: 30 slots in 6 columns by 4 rows give 30 / 6 / 4 = 1, plus 1 for the
            // 6 left over, so 2.
            pageCount = slotCount / this.columns / this.rows;
            if (slotCount % (this.columns * this.rows) != 0) {
                pageCount++;
            }
            // The bag and warehouse page over their maximum instead, so locked cells get pages
            // too: 60 bag slots in 6 × 4 give 2 full pages plus one for the 12 left, so 3.
            if (this == Game.bag) {
                pageCount = bagMaxSlots / this.columns / this.rows;
                if (bagMaxSlots % (this.columns * this.rows) != 0) {
                    pageCount++;
                }
            } else if (this == Game.warehouse) {
                pageCount = warehouseMaxSlots / this.columns / this.rows;
                if (warehouseMaxSlots % (this.columns * this.rows) != 0) {
                    pageCount++;
                }
            }
        }
        Game.layoutArrows(arrowX, arrowY, posX, posY, compact);
        this.compact = compact;
        if (!this.compact) {
            prevButton = new Button(190, 191);
            nextButton = new Button(192, 193);
        } else {
            prevButton = new Button(186, 187);
            nextButton = new Button(188, 189);
        }
        // Only kinds 1, 2 and 3 get hit boxes; paged grids hit-test from origin and cell metrics.
        buildHitBoxes();
    }

    /**
     * Stores the item under the raw slot key, replacing any previous one, and returns true. The
     * GameItem object itself is stored, so the same object may sit in the bag and in the filter
     * grid.
     */
    public final boolean putItem(GameItem item, int slot) {
        // The redraw matters only on the item screen.
        if (Game.isState(Game.STATE_ITEMS)) {
            Game.redraw = 3;
        }
        Integer key = new Integer(slot);
        if (items.containsKey(key)) {
            items.remove(key);
        }
        items.put(key, item);
        // Bag changes resync the shop price of the type, report the type's new total to Quest and
        // repack the filter grid; the filter grid's own putItem calls skip this branch, so
        // refreshFilterGrid does not recurse.
        if (this == Game.bag) {
            InventoryMenu.syncItemPrice(item.typeId);
            Quest.updateItemCount(item.typeId, Game.bag.countOfType(item.typeId));
            refreshFilterGrid();
        }
        return true;
    }

    /**
     * Only forge slots can be closed (slotKeys -1); every slot of another kind is open.
     */
    private boolean isSlotOpen(int slot) {
        if (kind == 2 && slotKeys[slot] == -1) {
            return false;
        }
        return true;
    }

    /**
     * Counts open, empty slots from 0 to slotCount - 1, through equipOrder for kind 1. The shop
     * footer shows slotCount minus this as the bag's used count.
     */
    public final int freeSlotCount() {
        int free = 0;
        for (int i = 0; i < slotCount; i++) {
            if (isSlotOpen(i) && getItem(i, false) == null) {
                free++;
            }
        }
        return free;
    }

    /**
     * Returns the first open slot that holds a partial stack of the same type (count below its
     * maxStack); failing that, the first empty slot. An empty forge slot qualifies only if the
     * item has that slot's key attribute. Returns -1 when nothing fits. The scan is in slot order,
     * so a partial stack later in the grid loses to an earlier empty slot.
     */
    private int findSlotFor(GameItem item) {
        for (int i = 0; i < slotCount; i++) {
            if (isSlotOpen(i)) {
                GameItem stack;
                if ((stack = getItem(i, false)) != null) {
                    if (item.typeId == stack.typeId && stack.maxStack > stack.count) {
                        return i;
                    }
                } else {
                    if (kind != 2) {
                        return i;
                    }
                    if (item.hasAttribute(slotKeys[i])) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Calls addToSlot with the amount on every stack of the type.
     */
    public final void addToSlotsOfType(int typeId, int amount) {
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null && item.typeId == typeId) {
                item.addToSlot(amount);
            }
        }
    }

    /**
     * Wire format: a count byte, then typeId, slot and reserve for each item with a positive
     * reserve. The count goes out as a byte, so more than 255 entries would wrap.
     */
    public final void writeReserved() {
        // The first pass counts so the count byte can lead; both passes use the same test, so the
        // count matches the entries that follow.
        int count = 0;
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null && item.reserve > 0) {
                count++;
            }
        }
        Game.net.write((byte) count);
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null && item.reserve > 0) {
                Game.net.write(item.typeId);
                Game.net.write(item.slot);
                Game.net.write(item.reserve);
            }
        }
    }

    /**
     * Writes the header, a byte with the number of occupied slots, then per stack its typeId and,
     * if it has slot entries, an entry count byte followed by four bytes per nonzero entry: its
     * high and low byte, the grid slot and 1 if that slot is selectedSlot. A stack with no entries
     * writes only its typeId. Always returns true.
     */
    public final boolean writeItems(byte header) {
        int count = 0;
        for (int i = 0; i < slotCount; i++) {
            if (getItem(i, false) != null) {
                count++;
            }
        }
        Game.net.write(header);
        Game.net.write((byte) count);
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null) {
                Game.net.write(item.typeId);
                int entries;
                if ((entries = item.slotEntryCount()) > 0) {
                    Game.net.write((byte) entries);
                    for (int j = 0; j < item.slots.length; j++) {
                        if (item.slots[j] != 0) {
                            Game.net.write((byte) (item.slots[j] >> 8));
                            Game.net.write((byte) item.slots[j]);
                            Game.net.write((byte) i);
                            Game.net.write((byte) (i == selectedSlot ? 1 : 0));
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Zeroes every reserve and turns partialSell off, so cells show whole counts again; the forge
     * selection calls it before moving items in.
     */
    public final void clearReserved() {
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null && item.reserve > 0) {
                item.reserve = 0;
            }
        }
        partialSell = false;
    }

    /**
     * Removes the stack at a slot (remapped through equipOrder for kind 1 unless raw) and returns
     * true whether or not anything was there. Bag removals run the same price, quest and filter
     * refresh as putItem, for the removed item's type.
     */
    public final boolean removeItem(int slot, boolean raw) {
        if (kind == 1 && !raw) {
            slot = equipOrder[slot];
        }
        Integer key = new Integer(slot);
        if (items.containsKey(key)) {
            GameItem item = (GameItem) items.get(key);
            items.remove(key);
            if (this == Game.bag) {
                InventoryMenu.syncItemPrice(item.typeId);
                Quest.updateItemCount(item.typeId, Game.bag.countOfType(item.typeId));
                refreshFilterGrid();
            }
        }
        return true;
    }

    /**
     * A stack with no more than `amount` left is removed whole; otherwise its count is reduced.
     * The bag refreshes the filter grid in both cases. Always returns true.
     */
    public final boolean removeCount(int slot, int amount, boolean unused) {
        GameItem item;
        if ((item = getItem(slot, false)) != null) {
            if (item.count <= amount) {
                removeItem(slot, true);
            } else {
                item.count -= amount;
                // The bag's filter refresh below runs for both branches, so this branch adds only
                // the price and quest update.
                if (this == Game.bag) {
                    InventoryMenu.syncItemPrice(item.typeId);
                    Quest.updateItemCount(item.typeId, Game.bag.countOfType(item.typeId));
                }
            }
            if (this == Game.bag) {
                refreshFilterGrid();
            }
        }
        return true;
    }

    public final int itemCount() {
        return items.size();
    }

    /**
     * Empties the grid; a forge grid also closes all ten slots until slotKeys are set again.
     * Cursor, scroll and slotCount are kept.
     */
    public final void clear() {
        items.clear();
        if (kind == 2) {
            for (int i = 0; i < 10; i++) {
                slotKeys[i] = -1;
            }
        }
    }

    /**
     * Sets label and description on every stack of the type; updateSelection requests them for an
     * item whose label is null.
     */
    public final void setLabel(int typeId, String label, String text) {
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null && item.typeId == typeId) {
                item.label = label;
                item.description = text;
            }
        }
    }

    /**
     * Rebuilds the filter grid only while it is the left grid. Bag items with flag 0x4000, or
     * hidden items, with count above zero are packed into slots 0, 1, 2… regardless of their
     * bag slot. Focus and selection move to the filtered grid.
     */
    public static void refreshFilterGrid() {
        if (Game.leftGrid == Game.filterGrid) {
            int size = Game.bag.slotCount;
            if (Game.filterGrid == null) {
                // Created with layoutMode 2 and the bag's slot count and cell layout.
                Game.filterGrid = new ItemGrid(0, size, 2);
                Game.filterGrid.layout(4, 6, 262, 103);
            } else {
                Game.filterGrid.clear();
                Game.filterGrid.items.clear();
            }
            int next = 0;
            for (int i = 0; i < size; i++) {
                GameItem item;
                // Example: bag slots 3 and 9 qualify, so they become filter slots 0 and 1; the
                // stored objects are the bag's own, so counts stay in step.
                if ((item = Game.bag.getItem(i, false)) != null && ((item.flags & 0x4000) == 16384 || item.isHidden()) && item.count > 0) {
                    Game.filterGrid.putItem(item, next);
                    next++;
                }
            }
            ItemGrid filtered = Game.filterGrid;
            Game.leftGrid = filtered;
            Game.focusGrid = filtered;
            filtered.updateSelection();
        }
    }

    /**
     * Maps a visible index to its item. Example: after applyFilter matched slots 3 and 7, index 1
     * gives slot 7 and index 2 gives null.
     */
    private GameItem visibleItem(int index) {
        int slot = -1;
        if (indexMap == null) {
            slot = index;
        } else if (indexMap.get(new Integer(index)) != null) {
            slot = (Integer) indexMap.get(new Integer(index));
        }
        if (slot == -1) {
            return null;
        }
        return getItem(slot, false);
    }

    /**
     * Looks up a slot, remapping through equipOrder for kind 1 unless raw, so a non-raw kind 1
     * index must be 0..14. Returns null for an empty slot.
     */
    public final GameItem getItem(int slot, boolean raw) {
        if (kind == 1 && !raw) {
            slot = equipOrder[slot];
        }
        Integer key = new Integer(slot);
        if (items.containsKey(key)) {
            return (GameItem) items.get(key);
        }
        return null;
    }

    /**
     * Same as getItem with remapping.
     */
    public final GameItem getItemAt(int slot) {
        return getItem(slot, false);
    }

    /**
     * First stack of the type in slot order, or null.
     */
    public final GameItem findByType(int typeId) {
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null && item.typeId == typeId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sums counts over every stack of the type; a typeId of 0 or below always gives 0. putItem and
     * removeItem report this total to Quest.
     */
    public final int countOfType(int typeId) {
        int total = 0;
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null && item.typeId == typeId && typeId > 0) {
                total += item.count;
            }
        }
        return total;
    }

    /**
     * Stamps the cooldown start on every stack of the type; paintSlots passes it to
     * drawCooldownOverlay.
     */
    public final void setLastTime(int typeId, long time) {
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null && item.typeId == typeId && typeId > 0) {
                item.lastTime = time;
            }
        }
    }

    /**
     * Sums counts of the stacks having the attribute.
     */
    public final int countWithAttribute(int attribute) {
        int total = 0;
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null && item.hasAttribute(attribute)) {
                total += item.count;
            }
        }
        return total;
    }

    /**
     * Resets cursor and scroll and sets Game.screenMode back to 0.
     */
    public final void resetCursor() {
        cursor = 0;
        scrollRow = 0;
        Game.screenMode = 0;
    }

    /**
     * Refreshes the shared selection state (currentItem, infoLine1, infoLine2, soft keys) and
     * moves the on-screen cursor to the cursor cell. An item counts as selected only if some of
     * its count is not reserved.
     */
    public final void updateSelection() {
        UiPainter.labelScrollX = 18;
        infoLine1 = "";
        infoLine2 = "";
        // A stack whose reserve covers its count counts as empty: the confirm soft key is dropped
        // and the info lines stay blank.
        if ((currentItem = visibleItem(cursor)) != null && currentItem.count - currentItem.reserve > 0) {
            // A null label triggers one info request; the empty string marks it as asked, so later
            // selections do not ask again.
            if (currentItem.label == null) {
                currentItem.label = "";
                Game.net.requestItemInfo(currentItem.typeId);
            }
            // Rank label plus the name wrapped in ^n markers for color n; buildInfoLines rewrites
            // it for equipment.
            infoLine2 = currentItem.getRankLabel(true) + "^" + currentItem.colorIndex + currentItem.name + "^" + currentItem.colorIndex;
            buildInfoLines();
            // Items whose flags equal exactly 536870912 append two fractions from subUnits, the
            // first marked ^g and the second ^r.
            if (currentItem.flags == 536870912) {
                infoLine2 = infoLine2 + " " + currentItem.subUnits[0] + "/" + "^g" + currentItem.subUnits[1] + "^g" + " "
                        + currentItem.subUnits[2] + "/" + "^r" + currentItem.subUnits[3] + "^r";
            }
            Game.setSoftKeys(4, 5);
        } else {
            Game.setSoftKeys(-1, 5);
        }
        // Kind 1 places the cursor from equipPositions and leaves it where it was at index 13.
        if (kind == 1) {
            if (cursor != 13) {
                Game.setCursor(equipPositions[cursor][0], equipPositions[cursor][1]);
                return;
            }
        } else {
            if (kind == 2) {
                // Forge cells use slotPositions plus the 20, 83 offset paintForge draws with, less
                // 2 pixels.
                if (cursor < 0) {
                    cursor = 0;
                }
                Game.setCursor(slotPositions[cursor << 1] + 20 - 2, slotPositions[(cursor << 1) + 1] + 83 - 2);
                return;
            }
            if (kind == 3) {
                if (cursor < 0) {
                    cursor = 0;
                }
                Game.setCursor(ScreenLayout.companionSlotPositions[cursor][0], ScreenLayout.companionSlotPositions[cursor][1]);
                return;
            }
            // Paged grids use the cell pitch from cellMetrics: with 6 columns and the default 37 +
            // 6 metrics, cursor 8 is row 1, column 2, placed at originX + 86, originY + 43.
            int row = cursor / columns;
            int column = cursor % columns;
            int[] metrics = cellMetrics();
            Game.setCursor(originX + column * (metrics[0] + metrics[2]), originY + row * (metrics[1] + metrics[3]));
        }
    }

    public final void setSlotCount(int slotCount) {
        this.slotCount = slotCount;
    }

    /**
     * Draws nothing when not visible; kind 1 draws the equipment panel here, kinds 2 and 3 use
     * their own painters, and any other kind the paged grid.
     */
    public final void paint(Graphics graphics) {
        if (!visible) {
            return;
        }
        if (kind == 1) {
            // The level figure is shown only if every required slot is filled. It shows the lowest
            // rank among them, starting from the rawData length as the upper bound.
            int allEquipped = 1;
            int lowest = 0;
            if (rawData != null) {
                lowest = rawData.length;
            }
            // The hero figure is left out in screen mode 1.
            if (Game.screenMode != 1) {
                Game.hero.drawUnit(graphics, 128, 67, false);
            }
            // Title text 1535 + titleId - 1 shows only for actorType 0 with a title.
            if (player.actorType == 0 && player.titleId > 0) {
                MarkupText.useImageFont(graphics, 16179625, 16777215, -1);
                MarkupText.drawAligned(graphics, Game.text(1535 + player.titleId - 1), 128, 86, 17);
            }
            UiPainter.drawBox(graphics, 83, 104, 90, 123, 224, true, 942557518);
            ImageCache.getSprite(23);
            for (int i = 0; i < slotCount; i++) {
                int slot;
                // Cursor index 13 maps to slot 13 and is skipped entirely.
                if ((slot = equipOrder[i]) != 13) {
                    GameItem item = getItem(i, false);
                    int frameColor = 1640201;
                    int fillColor = 9668973;
                    if (item != null) {
                        // Slot 14 shows frame 89 of sprite 23 centered in its 37-pixel cell
                        // whether filled or not.
                        if (slot == 14) {
                            ImageCache.getSprite(23).draw(graphics, 89, equipPositions[i][0] + 18 - (ImageCache.getSprite(23).frameWidth(89) >> 1),
                                    equipPositions[i][1] + 18 - (ImageCache.getSprite(23).frameHeight(89) >> 1), 0);
                        } else {
                            item.draw(graphics, equipPositions[i][0] + 3, equipPositions[i][1] + 3, false, false);
                        }
                        // A colored item replaces the default frame and fill colors.
                        if (item.colorIndex > 0) {
                            frameColor = item.frameColor();
                            fillColor = item.fillColor();
                        }
                        // Example: all ten required slots filled, ranks including 5, 3 and 7 with
                        // 3 the least, leave lowest 3, drawn as "(3)" beside cell 14.
                        if (isRequiredSlot(slot) && item.rank < lowest) {
                            lowest = item.rank;
                        }
                    } else {
                        // One empty required slot hides the rank figure.
                        if (isRequiredSlot(slot)) {
                            allEquipped = 0;
                        }
                        if (slot == 14) {
                            ImageCache.getSprite(23).draw(graphics, 89, equipPositions[i][0] + 18 - (ImageCache.getSprite(23).frameWidth(89) >> 1),
                                    equipPositions[i][1] + 18 - (ImageCache.getSprite(23).frameHeight(89) >> 1), 0);
                        } else {
                            MarkupText.useImageFont(graphics, 7820825, 0, -1);
                            MarkupText.drawAligned(graphics, Labels.slotNames[i], equipPositions[i][0] + 18, equipPositions[i][1] + 18, 3);
                        }
                    }
                    // Cell 14 gets no frame.
                    if (i != 14) {
                        UiPainter.drawFramedRect(graphics, equipPositions[i][0], equipPositions[i][1], 37, 37, -1, 1644306, frameColor, fillColor, 5658709, false, -1);
                    }
                }
            }
            // With rawData null, lowest starts at 0 and only a negative rank could lower it, so
            // nothing is drawn.
            if (allEquipped != 0 && lowest > 0) {
                MarkupText.useImageFont(graphics, -4426732, -13032703, -1);
                MarkupText.drawAligned(graphics, "(" + lowest + ")", equipPositions[14][0] + 18 + 9, equipPositions[14][1] + 18, 20);
            }
            if (player.actorType == 0) {
                UiPainter.drawQueueEntry(graphics, player);
            }
            return;
        }
        if (kind == 2) {
            paintForge(graphics);
            return;
        }
        if (kind == 3) {
            paintCompanion(graphics);
            return;
        }
        paintGrid(graphics);
    }

    /**
     * Draws Companion.labels against formatted Companion.stats, one 30-pixel row each, shifted by
     * detailList's scroll offset and clipped to the 580 × 270 panel. Row 0 shows a tier name, row
     * 2 text 1279 + value, rows 24 to 28 percentages (1205 gives 12.05%), row 32 stats[33] /
     * stats[32], and the rest raw values.
     */
    public static void paintStatsTable(Graphics graphics) {
        int y = 65 + Game.detailList.offset;
        MarkupText.useImageFont(graphics, 0, -13870883, -1);
        int[] stripe = {1, 1};
        graphics.setClip(30, 65, 580, 270);
        UiPainter.drawSegmentedBar(graphics, 30, y, 580, 30 * Companion.labels.length, Companion.labels.length, stripe);
        y += 15;
        for (int i = 0; i < Companion.labels.length; i++) {
            MarkupText.useImageFont(graphics, 16179625, -13032703, -1);
            MarkupText.drawAligned(graphics, Companion.labels[i], 175, y + i * 30, 3);
            if (i == 0) {
                MarkupText.drawAligned(graphics, Companion.tierName((int) Companion.stats[i]), 465, y + i * 30, 3);
            } else if (i == 2) {
                MarkupText.drawAligned(graphics, Game.text(1279 + (int) Companion.stats[i]), 465, y + i * 30, 3);
            } else if (i >= 24 && i < 29) {
                MarkupText.drawAligned(graphics, percent((int) Companion.stats[i]), 465, y + i * 30, 3);
            } else if (i == 32) {
                // Row 32 reads index 33, so stats needs at least 34 entries whenever labels reach
                // row 32.
                MarkupText.drawAligned(graphics, "" + Companion.stats[i + 1] + "/" + Companion.stats[i], 465, y + i * 30, 3);
            } else {
                MarkupText.drawAligned(graphics, "" + Companion.stats[i], 465, y + i * 30, 3);
            }
        }
        graphics.setClip(0, 0, 640, 360);
        Game.detailList.drawScrollBar(graphics);
        UiPainter.drawBox(graphics, 30, 65, 580, 270, 204, false, -1);
    }

    /**
     * Draws the companion title, its sprite and five cells; the sprite's frame advances once per
     * paint.
     */
    private void paintCompanion(Graphics graphics) {
        UiPainter.drawBox(graphics, 93, 157, 86, 81, 224, true, 942557518);
        MarkupText.setMode((byte) 0);
        graphics.setColor(16179625);
        MarkupText.drawAligned(graphics, Companion.title, 136, 240, 1);
        MarkupText.setMode((byte) 1);
        if (statsPanel != null && statsPanel.sprite != null) {
            statsPanel.drawSprite(graphics, 136, 218);
            statsPanel.advanceFrame();
            graphics.setClip(0, 0, 640, 360);
        }
        // Always five cells, whatever slotCount is.
        for (int i = 0; i < 5; i++) {
            GameItem item;
            // A companion item is drawn at the position given by its own slot (0..4), not by
            // the loop index. The empty-slot label is drawn only when the loop slot itself is
            // empty.
            if ((item = getItem(i, false)) != null && item.slot >= 0 && item.slot < 5) {
                item.draw(graphics, ScreenLayout.companionSlotPositions[item.slot][0] + 3,
                        ScreenLayout.companionSlotPositions[item.slot][1] + 1, false, false);
            } else if (item == null) {
                MarkupText.useImageFont(graphics, 7820825, 0, -1);
                MarkupText.drawAligned(graphics, Game.text(i + 587), ScreenLayout.companionSlotPositions[i][0] + 18,
                        ScreenLayout.companionSlotPositions[i][1] + 18, 3);
            }
            UiPainter.drawGridCell(graphics, ScreenLayout.companionSlotPositions[i][0], ScreenLayout.companionSlotPositions[i][1]);
        }
    }

    /**
     * True for screen 2 in phases 0, 5 or 6, or in phase 2 with subMode 888 (&& binds before ||).
     * Shop lists draw the right grid as wide rows over the bag's area.
     */
    public static boolean isShopList() {
        return Game.screenMode == 2 && (phase == 0 || phase == 5 || phase == 6 || phase == 2 && subMode == 888);
    }

    /**
     * Screen 2 in phase 12 shows buy-back prices copied from the shop.
     */
    private static boolean isBuyBackMode() {
        return Game.screenMode == 2 && phase == 12;
    }

    /**
     * The ten slots whose ranks count toward the equipment figure and whose emptiness hides it.
     */
    private static boolean isRequiredSlot(int slot) {
        return slot == 0 || slot == 1 || slot == 2 || slot == 3 || slot == 4 || slot == 5 || slot == 6 || slot == 7 || slot == 9 || slot == 11;
    }

    /**
     * Shop lists draw only the right grid as 158 × 49 rows with a footer; other shop screens draw
     * both grids as plain cells.
     */
    public static void paintShop(Graphics graphics) {
        if (isShopList()) {
            UiPainter.drawPanelBasic(graphics, 126, 51, 498, 241, false, "", false);
            // Gaps 119 and 18 give a 156 × 55 pitch, the same as cellMetrics for shop lists (158 -
            // 2, 49 + 6), so touches land on the drawn rows.
            Game.rightGrid.paintSlots(graphics, 132, 52, 492, 240, 119, 18, 1, 6);
            Game.drawArrows(graphics, Game.rightGrid.prevButton, Game.rightGrid.nextButton, Game.rightGrid.pageCount,
                    Game.rightGrid.scrollRow / Game.rightGrid.rows, Game.rightGrid.posX, Game.rightGrid.posY, Game.rightGrid.compact);
            MarkupText.useImageFont(graphics, 16179625, 16179625, -1);
            String caption = Game.text(918) + ":";
            // Footer shows used over total bag slots, e.g. 30 slots with 12 free gives 18/30.
            String value = (Game.bag.slotCount - Game.bag.freeSlotCount()) + "/" + Game.bag.slotCount;
            if (subMode == 888) {
                caption = Game.text(1530) + ":";
                value = totalScore + "";
            }
            int width = MarkupText.measureWidth(caption);
            MarkupText.drawAligned(graphics, caption, 132, 325, 20);
            MarkupText.drawAligned(graphics, value, width + 132, 325, 20);
            return;
        }
        Game.rightGrid.paintGrid(graphics);
        Game.leftGrid.paintGrid(graphics);
    }

    /**
     * Cells are 37 pixels with 6-pixel gaps, so 43 per cell; the arrows are hidden in state 51.
     */
    private void paintGrid(Graphics graphics) {
        paintSlots(graphics, originX, originY, 43 * columns, 43 * rows, 6, 6, 1, 0);
        if (Game.getState() != 51) {
            Game.drawArrows(graphics, prevButton, nextButton, pageCount, scrollRow / rows, posX, posY, compact);
        }
    }

    /**
     * Draws the title band (screens 2, 5 and 6), then every row of cells clipped to the grid and
     * moved by scrollOffset. Cells below slotCount get frames, bag or warehouse cells up to their
     * maximum get a marker and frame, later cells nothing.
     */
    private void paintSlots(Graphics graphics, int x, int y, int width, int height, int gapX, int gapY, int titleStyle, int inset) {
        if (title != null && (Game.screenMode == 2 || Game.screenMode == 6 || Game.screenMode == 5)) {
            // Computes (width + 6) >> 1, since + binds before >>.
            int centerX = x + (width + 6 >> 1);
            int titleHeight = MarkupText.textHeight(title);
            int titleY = y - 6 - titleHeight;
            UiPainter.drawFramedRect(graphics, x - 6, titleY, width + gapX, titleHeight, -1, -1, 262144, 8351853, 262144, true, -1738007531);
            if (titleStyle == 1) {
                MarkupText.useImageFont(graphics, 16179625, 16179625, -1);
                MarkupText.drawAligned(graphics, title, centerX, titleY, 17);
            } else if (titleStyle == 0) {
                UiPainter.drawShadowedText(graphics, title, centerX - 6, titleY, 15794032, 0);
            }
        }
        if (showHighlight) {
            UiPainter.drawPanelWithTitle(graphics, x - 6, y - 6, width + 6, height + 6, false, "", true, 1744830464);
        }
        graphics.setClip(x, y, width, height - 3);
        // While the pointer is up the offset eases toward the page top, scrollRow × (gapY + 37);
        // during a drag trackDrag sets it directly.
        if (!Game.pointerDown) {
            Game.animateScroll(scrollOffset, scrollBytes, 27, scrollRow * (gapY + 37));
        }
        // Rows round up: 30 slots in 6 columns give 5; the bag and warehouse use their maximum
        // instead.
        int rowCount = slotCount / columns;
        if (slotCount % columns > 0) {
            rowCount++;
        }
        if (this == Game.bag) {
            rowCount = bagMaxSlots / columns;
            if (bagMaxSlots % columns > 0) {
                rowCount++;
            }
        } else if (this == Game.warehouse) {
            rowCount = warehouseMaxSlots / columns;
            if (warehouseMaxSlots % columns > 0) {
                rowCount++;
            }
        }
        int drawn = 0;
        ImageCache.getSprite(23);
        for (int row = 0; row < rowCount; row++) {
            for (int column = 0; column < columns; column++) {
                int cellX = x + 3 + column * (gapX + 37) + inset;
                int cellY = y + 3 + row * (gapY + 37) + inset - scrollOffset[0];
                int index = row * columns + column;
                int frameColor = 1640201;
                int fillColor = 9668973;
                GameItem item;
                if (index < slotCount && (item = visibleItem(index)) != null) {
                    // Under partialSell only the unreserved part counts, so a fully reserved stack
                    // keeps the default frame colors.
                    int available = partialSell ? item.count - item.reserve : item.count;
                    int drawX = cellX;
                    int drawY = cellY;
                    // Ordinary grids show the stack count (unreserved under partialSell); price
                    // modes show the full count with multiSelect, else 1, with the number drawn
                    // only for stackable items.
                    if (layoutMode != 1 && layoutMode != 4) {
                        if (partialSell) {
                            item.drawWithCount(graphics, drawX, drawY, item.count - item.reserve, false, true);
                        } else {
                            item.draw(graphics, drawX, drawY, false, true);
                        }
                    } else if (multiSelect) {
                        item.drawWithCount(graphics, drawX, drawY, item.count, false, item.maxStack > 1);
                    } else {
                        item.drawWithCount(graphics, drawX, drawY, 1, false, item.maxStack > 1);
                    }
                    if (item.colorIndex > 0 && available > 0) {
                        frameColor = item.frameColor();
                        fillColor = item.fillColor();
                    }
                    InventoryMenu.drawCooldownOverlay(graphics, drawX, drawY, System.currentTimeMillis(), item.lastTime, item.cooldown);
                    int textX = drawX + 37 + 6;
                    MarkupText.useImageFont(graphics, -597591, -10663380, 4);
                    String coloredName = "^" + item.colorIndex + item.name + "^" + item.colorIndex;
                    int nameWidth = MarkupText.charWidth(' ') << 3;
                    int nameHeight = MarkupText.textHeight(item.name);
                    // Names and prices appear only on non-left grids with showItemNames on; the
                    // selected item gets its full measured name width, others 8 space widths.
                    if (showItemNames && this != Game.leftGrid) {
                        if (item == currentItem) {
                            UiPainter.drawTextAligned(graphics, coloredName, MarkupText.measureWidth(item.name), textX, drawY, nameWidth, nameHeight, true, 0);
                        } else {
                            UiPainter.drawTextAligned(graphics, coloredName, nameWidth, textX, drawY, nameWidth, nameHeight, true, 0);
                        }
                        int priceY = drawY + nameHeight;
                        // Trade screen 5 shows a count for stacks above 1; other screens show a
                        // currency icon (frame 48 + phase) and the price.
                        if (Game.screenMode == 5 && item.count > 1) {
                            MarkupText.drawAligned(graphics, Game.text(1102) + item.count, textX, priceY, 0);
                        } else if (Game.screenMode != 5) {
                            int iconWidth = Game.sprites.frameWidth(48);
                            Game.sprites.draw(graphics, 48 + phase, textX, priceY, 0);
                            MarkupText.drawAligned(graphics, "" + item.price, textX + iconWidth, priceY, 0);
                        }
                    }
                }
                // drawn counts every cell in order, so it equals the index: cells below slotCount
                // get a frame, and the following ones up to the bag or warehouse maximum a marker
                // and frame.
                if (drawn < slotCount) {
                    // Frames sit 3 pixels up and left of the item image.
                    cellX -= 3;
                    cellY -= 3;
                    drawn++;
                    if (isShopList()) {
                        UiPainter.drawSmallPanel(graphics, cellX - inset, cellY - inset, 158, 49);
                    }
                    UiPainter.drawFramedRect(graphics, cellX, cellY, 37, 37, -1, 1644306, frameColor, fillColor, 5658709, false, -1);
                } else if (this == Game.bag && drawn < bagMaxSlots || this == Game.warehouse && drawn < warehouseMaxSlots) {
                    cellX -= 3;
                    cellY -= 3;
                    drawn++;
                    MarkupText.useImageFont(graphics, -5041, -6924519, -1);
                    MarkupText.drawAligned(graphics, "\u9501", cellX + 18, cellY + 18, 3);
                    UiPainter.drawFramedRect(graphics, cellX, cellY, 37, 37, -1, 1644306, frameColor, fillColor, 5658709, false, -1);
                }
            }
        }
        graphics.setClip(0, 0, 640, 360);
    }

    /**
     * Processes one frame of input. Without confirm it navigates and returns 0 to stay, 1 past the
     * start or top row, 2 past the end or on leaving a fixed panel, 3 or 4 off the left or right
     * edge in layoutModes 5 and 6. On confirm it opens the detail or a context menu for
     * currentItem, or offers expansion on an empty bag or warehouse cell, and returns 0.
     */
    private int handleInput(boolean unused) {
        // a tap on a screen's button (some lie in the left soft-key area) confirms nothing
        if (!Game.isKeyPressed(196608) && !(Game.confirmTouched() && !Button.anyActive) && !Game.touchFire) {
            if (kind == 1) {
                // With no left grid, a tap in any of these three rectangles returns 2.
                if (Game.leftGrid == null && (Game.tappedIn(485, 105, 40, 40) || Game.tappedIn(485, 345, 40, 40) || Game.tappedIn(335, 120, 350, 250))) {
                    return 2;
                }
                int direction;
                if ((direction = readDirection()) == -1) {
                    return 0;
                }
                int next;
                if ((next = equipNav[cursor][direction]) == -1) {
                    return 2;
                }
                cursor = next;
                updateSelection();
                return 0;
            }
            if (kind == 2) {
                int direction;
                if ((direction = readDirection()) == -1) {
                    return 0;
                }
                int next;
                if ((next = forgeNav[cursor][direction]) == -1) {
                    cursor = 0;
                    return 2;
                }
                cursor = next;
                updateSelection();
                return 0;
            }
            if (kind == 3) {
                if (Game.leftGrid == null && (Game.tappedIn(490, 115, 40, 40) || Game.tappedIn(490, 395, 40, 40) || Game.tappedIn(340, 140, 345, 265))) {
                    return 2;
                }
                // A negative cursor is clamped to 0 before it indexes companionNav.
                if (cursor <= 0) {
                    cursor = 0;
                }
                int direction;
                if ((direction = readDirection()) == -1) {
                    return 0;
                }
                int next;
                if ((next = companionNav[cursor][direction]) == -1) {
                    cursor = 0;
                    return 2;
                }
                cursor = next;
                updateSelection();
                return 0;
            }
            if (kind == 0) {
                return handleGridKeys();
            }
            return 0;
        }
        // Confirm does nothing on an empty stack, or on a fully reserved one under partialSell.
        if (currentItem != null) {
            if (currentItem.count <= 0) {
                return 0;
            }
            if (partialSell && currentItem.count - currentItem.reserve <= 0) {
                return 0;
            }
            menu: {
                // Items of kind 3 skip the menu and open their detail directly.
                if (currentItem.kind == 3) {
                    openDetail(false, true);
                } else if (visibleItem(cursor) != null) {
                    menuOptions = null;
                    menuReturn = defaultMenuReturn;
                    switch (Game.screenMode) {
                        // Outside shops, equipment cells get set 3 and bag items a set by kind,
                        // use and attributes; sets 29 and 30 add option 439 for the same two
                        // attributes that runMenuOption checks for it.
                        case 0:
                            if (kind == 1) {
                                menuOptions = menuSets[3];
                            } else if (kind == 0) {
                                // Popup 5 is the slot picking started by option 67; its only
                                // action is 66, and back returns to popup 5.
                                if (Game.popupMode != 5) {
                                    if (currentItem.kind == 1) {
                                        menuOptions = menuSets[6];
                                    } else if (currentItem.hasUse((short) 1)) {
                                        if (!currentItem.hasAttribute(67108864) && !currentItem.hasAttribute(32768)) {
                                            menuOptions = menuSets[8];
                                        } else {
                                            menuOptions = menuSets[30];
                                        }
                                    } else if (!currentItem.hasAttribute(67108864) && !currentItem.hasAttribute(32768)) {
                                        menuOptions = menuSets[7];
                                    } else {
                                        menuOptions = menuSets[29];
                                    }
                                } else {
                                    menuOptions = menuSets[18];
                                    menuReturn = 18;
                                }
                            }
                            // Attribute 2 adds option 474 second to last: set 8 {225, 227, 63, 44}
                            // becomes {225, 227, 63, 474, 44}.
                            if (currentItem.hasAttribute(2)) {
                                // An empty set opens no menu: leaving the labeled block skips the
                                // popup.
                                if (menuOptions.length < 1) {
                                    break menu;
                                }
                                int[] extended = new int[menuOptions.length + 1];
                                for (int i = 0; i < extended.length; i++) {
                                    if (i < menuOptions.length) {
                                        extended[i] = menuOptions[i];
                                    } else {
                                        extended[i] = 474;
                                    }
                                }
                                // the added option goes before the last entry
                                int swap = extended[extended.length - 1];
                                extended[extended.length - 1] = extended[extended.length - 2];
                                extended[extended.length - 2] = swap;
                                menuOptions = extended;
                            }
                            // Attribute 65536 adds option 473 the same way, after any 474.
                            if (currentItem.hasAttribute(65536)) {
                                if (menuOptions.length < 1) {
                                    break menu;
                                }
                                int[] extended = new int[menuOptions.length + 1];
                                for (int i = 0; i < extended.length; i++) {
                                    if (i < menuOptions.length) {
                                        extended[i] = menuOptions[i];
                                    } else {
                                        extended[i] = 473;
                                    }
                                }
                                int swap = extended[extended.length - 1];
                                extended[extended.length - 1] = extended[extended.length - 2];
                                extended[extended.length - 2] = swap;
                                menuOptions = extended;
                            }
                            break;
                        case 1:
                            if (kind == 1) {
                                menuOptions = menuSets[0];
                            }
                            break;
                        // Shop: layoutMode 0 grids get details only, or set 1 with sell (265) when
                        // shopBuys is on outside phase 0; other grids get read-only details, the
                        // badge tab rule, set 17 with buy and options 203 and 204 in phase 0, or
                        // set 2 with buy.
                        case 2:
                            if (layoutMode == 0) {
                                if (phase == 0) {
                                    menuOptions = menuSets[0];
                                    break;
                                }
                                if (shopBuys) {
                                    menuOptions = menuSets[1];
                                    break;
                                }
                                menuOptions = menuSets[0];
                                break;
                            }
                            if (readOnly) {
                                menuOptions = menuSets[0];
                                break;
                            }
                            if (subMode == 888) {
                                if (hasBadge && (tabFlags[selectedTab] & 1) == 1) {
                                    menuOptions = menuSets[0];
                                    break;
                                }
                                menuOptions = menuSets[2];
                                break;
                            }
                            if (phase == 0) {
                                menuOptions = menuSets[17];
                                break;
                            }
                            menuOptions = menuSets[2];
                            break;
                        // Forge: bag items get set 15 (place, 196) unless attribute 134217728, or
                        // 67108864 in shop type 9, limits them to details; forge items get set 16
                        // (take out, 197), set 26 with 291 for attribute 67108864, or details only
                        // when locked in shop types 7, 8 and 9.
                        case 3:
                            if (Game.focusGrid == Game.bag) {
                                if (currentItem.hasAttribute(67108864)) {
                                    if (shopType == 9) {
                                        menuOptions = menuSets[0];
                                        break;
                                    }
                                    menuOptions = menuSets[15];
                                    break;
                                }
                                if (currentItem.hasAttribute(134217728)) {
                                    menuOptions = menuSets[0];
                                    break;
                                }
                                menuOptions = menuSets[15];
                                break;
                            }
                            if (Game.focusGrid == Game.bag) {
                                if (currentItem.hasAttribute(67108864)) {
                                    menuOptions = menuSets[25];
                                    break;
                                }
                                if (currentItem.hasAttribute(134217728)) {
                                    menuOptions = menuSets[0];
                                    break;
                                }
                                menuOptions = menuSets[15];
                                break;
                            }
                            if (shopType == 9) {
                                if (getItem(cursor, false).isLocked()) {
                                    menuOptions = menuSets[23];
                                    break;
                                }
                                if (currentItem.hasAttribute(67108864)) {
                                    menuOptions = menuSets[26];
                                    break;
                                }
                                menuOptions = menuSets[16];
                                break;
                            }
                            if (shopType != 8 && shopType != 7) {
                                if (currentItem.hasAttribute(67108864)) {
                                    menuOptions = menuSets[26];
                                    break;
                                }
                                menuOptions = menuSets[16];
                                break;
                            }
                            if (getItem(cursor, false).isLocked()) {
                                menuOptions = menuSets[23];
                                break;
                            }
                            if (currentItem.hasAttribute(67108864)) {
                                menuOptions = menuSets[26];
                                break;
                            }
                            menuOptions = menuSets[16];
                            break;
                        // Bind screen: equipment gets set 9 (238, 239); anything else shows a
                        // message and no menu.
                        case 4:
                            if (currentItem.kind == 1) {
                                menuOptions = menuSets[9];
                                break;
                            }
                            openConfirm(Game.text(0, 237), 0, -1);
                            break menu;
                        // Trade: while tradeState is 0, a layoutMode 5 grid offers 193 and other
                        // grids 314; afterwards only details.
                        case 5:
                            if (tradeState == 0) {
                                if (layoutMode == 5) {
                                    menuOptions = menuSets[11];
                                    break;
                                }
                                menuOptions = menuSets[10];
                                break;
                            }
                            menuOptions = menuSets[0];
                            break;
                        // Storage: bag items get 194, warehouse items 195 with 228.
                        case 6:
                            if (Game.focusGrid == Game.bag) {
                                menuOptions = menuSets[12];
                                break;
                            }
                            menuOptions = menuSets[13];
                            break;
                        case 7:
                            if (kind == 3) {
                                menuOptions = menuSets[0];
                            }
                            break;
                        // Companion screen: the companion grid gets 65; bag items follow screen 0
                        // without the attribute extras.
                        case 8:
                            if (kind == 3) {
                                menuOptions = menuSets[3];
                                break;
                            }
                            if (kind == 0) {
                                if (currentItem.kind == 1) {
                                    menuOptions = menuSets[6];
                                    break;
                                }
                                if (currentItem.hasUse((short) 1)) {
                                    menuOptions = menuSets[8];
                                    break;
                                }
                                menuOptions = menuSets[7];
                            }
                            break;
                        // Screen 9 gives bag items 438.
                        case 9:
                            if (Game.focusGrid == Game.bag) {
                                menuOptions = menuSets[19];
                            }
                            break;
                        default:
                            break;
                    }
                    menuIndex = 0;
                    Game.setSoftKeys(4, 5);
                    // Popup 1 opens only when a set was chosen; unlisted screens leave menuOptions
                    // null.
                    if (menuOptions != null) {
                        Game.popupMode = 1;
                    }
                }
            }
            Game.redraw = 3;
        } else if (Game.focusGrid.kind == 1) {
            if (cursor == 14) {
                Game.showToast(Game.text(999));
            }
        } else if (this == Game.bag && Game.bag.slotCount < bagMaxSlots) {
            openAmountPrompt(Game.text(1275), 27, 1, bagMaxSlots - Game.bag.slotCount, false, true);
        } else if (this == Game.warehouse && Game.warehouse.slotCount < warehouseMaxSlots) {
            openAmountPrompt(Game.text(1276), 28, 1, warehouseMaxSlots - Game.warehouse.slotCount, false, true);
        }
        return 0;
    }

    /**
     * After the cursor moved back, pages up by `rows` when its row is above scrollRow. Example:
     * rows 4, scrollRow 4, cursor 23 (row 3) gives scrollRow 0.
     */
    private void scrollUp() {
        if (cursor < 0) {
            cursor = 0;
            scrollRow = 0;
        }
        int row;
        if ((row = cursor / columns) < scrollRow) {
            Game.redraw = 3;
            scrollRow -= rows;
            if (scrollRow < 0) {
                scrollRow = 0;
            }
        }
        updateSelection();
    }

    /**
     * After the cursor moved forward, clamps it to the last slot and pages down when its row
     * passes the page. Example: 30 slots, 6 columns, 4 rows: cursor 24 is row 4, past rows 0 to 3
     * and below the 5 rows, so scrollRow becomes 4.
     */
    private void scrollDown() {
        if (cursor >= slotCount) {
            cursor = slotCount - 1;
            // Past the end the page is first set from the last row, then paged below as usual.
            scrollRow = (slotCount - 1) / columns - rows;
            if (scrollRow < 0) {
                scrollRow = 0;
            }
        }
        int row = cursor / columns;
        int totalRows = slotCount / columns + (slotCount % columns == 0 ? 0 : 1);
        if (row >= scrollRow + rows && row < totalRows) {
            Game.redraw = 3;
            scrollRow += rows;
            if (scrollRow > slotCount / columns) {
                scrollRow = slotCount / columns;
            }
        }
        updateSelection();
    }

    /**
     * Turns a touch drag over the given area into a scroll offset. While the pointer is down it
     * returns the press-time offset minus the drag distance; otherwise it returns the focus grid's
     * current offset, after flipping a page if a drag just ended.
     */
    private int trackDrag(int threshold, int x, int y, int width, int height) {
        // A grid with no rows never drags.
        if (rows == 0) {
            return Game.focusGrid.scrollOffset[0];
        }
        if (Game.tappedIn(x, y, width, height)) {
            // Press position packed as x + (y << 16); & 0xffff and >> 16 unpack it for coordinates
            // below 65536.
            dragAnchor = Game.pressX + (Game.pressY << 16);
            dragStartY = Game.pressY;
            dragStartOffset = Game.focusGrid.scrollOffset[0];
        }
        if (dragAnchor != -1 && Game.pointInRect(Game.releaseX, Game.releaseY, 0, 0, 640, 360)) {
            dragAnchor = -1;
        }
        // Movement counts within a 672 × 384 area, a little beyond the 640 × 360 screen.
        if (Game.pointerDown && Game.pointInRect(Game.pointerX, Game.pointerY, 0, 0, 672, 384) && dragAnchor != -1
                && dragAnchor != Game.pointerX + (Game.pointerY << 16)) {
            dragDeltaX += Game.pointerX - (dragAnchor & 0xffff);
            dragDeltaY += Game.pointerY - (dragAnchor >> 16);
            dragAnchor = Game.pointerX + (Game.pointerY << 16);
        }
        if (Game.pointerDown && dragAnchor != -1) {
            dragging = true;
            int delta = Game.pointerY - dragStartY;
            // Overscroll is limited to 18 pixels on the first and last pages: pulling page 0 down
            // by 50 gives delta 18, so the offset becomes start - 18.
            if (scrollRow / rows == 0 && Game.pointerY - dragStartY > 18) {
                delta = 18;
            } else if (scrollRow / rows == pageCount - 1 && Game.pointerY - dragStartY < -18) {
                delta = -18;
            }
            return dragOffset = dragStartOffset - delta;
        }
        if (dragging) {
            // a release far enough from the press flips one page
            if (Math.abs(Game.releaseY - dragStartY) > 18) {
                if (Game.releaseY - dragStartY < 0 && scrollRow / rows < pageCount - 1) {
                    scrollRow += rows;
                } else if (Game.releaseY - dragStartY > 0 && scrollRow / rows > 0) {
                    scrollRow -= rows;
                }
            }
            dragging = false;
        }
        return Game.focusGrid.scrollOffset[0];
    }

    /**
     * Key and drag navigation for a paged grid; returns 0 normally, 1 moving left from cell 0 or
     * up from the top row, 2 moving down from the last slot, 3 and 4 off the left and right edges
     * in layoutModes 5 and 6.
     */
    public final int handleGridKeys() {
        cellMetrics();
        // The editor state uses its own scroll area, padded 24 by 11 around the cells; elsewhere
        // the focus grid's drag is tracked.
        if (Game.getState() == Game.STATE_EDITOR) {
            Game.trackScrollArea(originX - 24, originY - 11, 43 * columns + 48, 43 * rows + 22, 8, true);
        } else {
            ItemGrid focused;
            if ((focused = Game.focusGrid) != null) {
                int x = focused.originX;
                int y = focused.originY;
                int width = 43 * focused.columns;
                int height = 43 * focused.rows;
                // The offset is replaced only while pressed; the call on release still flips
                // pages.
                if (Game.pointerDown) {
                    focused.scrollOffset[0] = focused.trackDrag(18, x, y, width, height);
                } else {
                    focused.trackDrag(18, x, y, width, height);
                }
            }
        }
        if (Game.isKeyPressed(4112)) {
            if (cursor == 0) {
                return 1;
            }
            if (layoutMode == 5 && cursor % columns == 0) {
                return 3;
            }
            cursor--;
            scrollUp();
        } else if (Game.isKeyPressed(8256)) {
            if (layoutMode == 6 && cursor % columns == columns - 1) {
                return 4;
            }
            cursor++;
            scrollDown();
        } else if (Game.isKeyPressed(16388)) {
            if (cursor < columns) {
                return 1;
            }
            cursor -= columns;
            scrollUp();
            Game.redraw = 3;
        } else if (Game.isKeyPressed(33024)) {
            if (cursor == slotCount - 1) {
                return 2;
            }
            // Moving down past the end is clamped by scrollDown: with 30 slots in 6 columns,
            // cursor 27 goes to 33, then to 29.
            cursor += columns;
            scrollDown();
            Game.redraw = 3;
        }
        return 0;
    }

    /**
     * Maps keys to 0 up, 1 down, 2 left, 3 right, -1 for none; a horizontal key wins over a
     * vertical one pressed in the same frame.
     */
    private static int readDirection() {
        int direction = -1;
        if (Game.isKeyPressed(16388)) {
            direction = 0;
        } else if (Game.isKeyPressed(33024)) {
            direction = 1;
        }
        if (Game.isKeyPressed(4112)) {
            direction = 2;
        } else if (Game.isKeyPressed(8256)) {
            direction = 3;
        }
        return direction;
    }

    /**
     * Returns a shared grid by `which` (0 bag, 1 equipment, 2 warehouse, 3 companion, 4 filter).
     * With reset, it creates the grid or clears it and sets the new size. Bag, warehouse,
     * companion and filter take `size`; equipment is fixed at 15 slots.
     */
    public static ItemGrid obtainGrid(byte which, boolean reset, int size) {
        if (which == 0) {
            // Without reset the bag is reused; with no bag yet it is created even without reset.
            // The other grids return their field, possibly null, when not reset.
            if (!reset && Game.bag != null) {
                return Game.bag;
            }
            if (Game.bag == null) {
                Game.bag = new ItemGrid(0, size, 0, Game.text(918));
                // The bag is laid out as 6 × 4 cells from (262, 103); the warehouse is not laid
                // out here.
                Game.bag.layout(4, 6, 262, 103);
            } else {
                Game.bag.clear();
                Game.bag.slotCount = size;
            }
            return Game.bag;
        }
        if (which == 1) {
            if (!reset) {
                return Game.equipGrid;
            }
            if (Game.equipGrid == null) {
                Game.equipGrid = new ItemGrid(1, 15, 0);
                Game.equipGrid.buildHitBoxes();
            } else {
                Game.equipGrid.clear();
            }
            return Game.equipGrid;
        }
        if (which == 2) {
            if (!reset) {
                return Game.warehouse;
            }
            if (Game.warehouse == null) {
                Game.warehouse = new ItemGrid(0, size, 7, Game.text(639));
            } else {
                Game.warehouse.clear();
                Game.warehouse.slotCount = size;
            }
            return Game.warehouse;
        }
        if (which == 3) {
            if (!reset) {
                return Game.companionGrid;
            }
            if (Game.companionGrid == null) {
                Game.companionGrid = new ItemGrid(3, size, 0);
                Game.companionGrid.buildHitBoxes();
            } else {
                Game.companionGrid.clear();
                Game.companionGrid.slotCount = size;
            }
            return Game.companionGrid;
        } else if (which == 4) {
            if (!reset) {
                return Game.filterGrid;
            }
            if (Game.filterGrid == null) {
                Game.filterGrid = new ItemGrid(0, size, 0);
                Game.filterGrid.layout(4, 6, 262, 103);
            } else {
                Game.filterGrid.clear();
                Game.filterGrid.slotCount = size;
            }
            return Game.filterGrid;
        }
        return null;
    }

    /**
     * Redraws, refreshes the focus grid's selection and ends a pending load on the item screen,
     * closing any popup.
     */
    public static void refreshFocus() {
        Game.redraw = 3;
        if (Game.focusGrid != null) {
            Game.focusGrid.updateSelection();
        }
        if (Game.isLoading() && Game.isState(Game.STATE_ITEMS)) {
            Game.finishLoading();
            Game.popupMode = 0;
        }
    }

    /**
     * True when the focus grid is in layoutMode 1 or 4, which adds prices to the info lines.
     */
    public static boolean isPriceMode() {
        boolean priced = false;
        if (Game.focusGrid != null && (Game.focusGrid.layoutMode == 1 || Game.focusGrid.layoutMode == 4)) {
            priced = true;
        }
        return priced;
    }

    /**
     * Fills the info lines for currentItem after updateSelection has set infoLine2 and blanked
     * infoLine1. Non-equipment gets a label, required level and prices; equipment (kind 1) gets
     * rank, group count, tier and level in infoLine2 and stat changes against the equipped item in
     * infoLine1.
     */
    private static void buildInfoLines() {
        if (currentItem == null) {
            return;
        }
        if (currentItem.kind != 1) {
            // Kind 0 items with attribute 32 and a single sub-unit show it after text 1001 instead
            // of the label.
            if (currentItem.kind == 0 && currentItem.hasAttribute(32) && currentItem.subUnits.length == 1) {
                infoLine1 = Game.text(1001) + currentItem.subUnits[0];
            } else {
                infoLine1 = currentItem.label;
            }
            if (currentItem.requiredLevel > 0) {
                String levelText = currentItem.requiredLevel + Game.text(321);
                // Levels above the hero's are wrapped in ^r.
                if (currentItem.requiredLevel > Game.hero.level) {
                    infoLine2 = infoLine2 + " ^r" + levelText + "^r";
                } else {
                    infoLine2 = infoLine2 + " " + levelText;
                }
            }
            if (isPriceMode()) {
                // The price turns red when the phase's balance falls short: phase 0, lastTotal
                // 100, price 150 appends ^r, text 1002, 150 and ^r.
                if (phase == 0 && MapUnit.lastTotal < currentItem.price || phase == 5 && honorPoints < currentItem.price
                        || phase == 6 && honorPoints < currentItem.price || phase == 2 && MapUnit.lastTotalAlt < currentItem.price) {
                    infoLine2 = infoLine2 + "^r" + Game.text(1002) + currentItem.price + "^r";
                } else {
                    infoLine2 = infoLine2 + Game.text(1002) + currentItem.price;
                }
                // The sell price shows only on the left grid and not for items whose flags equal
                // 1073741824.
                if (currentItem.sellPrice > 0 && currentItem.flags != 1073741824 && Game.focusGrid == Game.leftGrid) {
                    infoLine2 = infoLine2 + Game.text(1003) + currentItem.sellPrice;
                }
            }
            // Buy-back items first copy the shop's price for the same type into sellPrice.
            if (isBuyBackMode() && currentItem.flags == 1073741824 && Game.focusGrid == Game.leftGrid) {
                GameItem shopItem;
                if ((shopItem = Game.rightGrid.findByType(currentItem.typeId)) != null) {
                    currentItem.sellPrice = shopItem.price;
                }
                if (currentItem.sellPrice > 0) {
                    infoLine2 = infoLine2 + Game.text(1003) + currentItem.sellPrice;
                }
            }
            return;
        }
        // Equipment rebuilds infoLine2, adding +bonus, rank, group count and tier.
        infoLine2 = currentItem.getRankLabel(true) + "^" + currentItem.colorIndex + currentItem.name + "^" + currentItem.colorIndex;
        if (currentItem.bonusLevel > 0) {
            infoLine2 = infoLine2 + "+" + currentItem.bonusLevel;
        }
        if (currentItem.rank > 0) {
            infoLine2 = infoLine2 + " " + Game.text(1161) + "^r" + currentItem.rank + "^r";
        }
        infoLine2 = infoLine2 + " ^b" + currentItem.groupCount + "^b" + Game.text(1163);
        String tierText = Game.text(0, DrawingConstants.tierNameIds[currentItem.tier]);
        String levelText = " " + currentItem.requiredLevel + Game.text(321);
        // Hidden items skip the tier, and tier 4 matches any hero tier.
        if (!currentItem.isHidden()) {
            if (currentItem.tier != Game.hero.tier && currentItem.tier != 4) {
                infoLine2 = infoLine2 + " ^r" + tierText + "^r";
            } else {
                infoLine2 = infoLine2 + " " + tierText;
            }
        }
        if (currentItem.requiredLevel > Game.hero.level && !currentItem.isHidden()) {
            infoLine2 = infoLine2 + "^r" + levelText + "^r";
        } else {
            infoLine2 = infoLine2 + "" + levelText;
        }
        GameItem equipped;
        // Each of the 37 stats that differs adds a colored entry from statDiff.
        if ((equipped = equippedCounterpart(currentItem)) != null) {
            for (int i = 0; i < 37; i++) {
                infoLine1 = infoLine1 + statDiff(equipped, currentItem, i, true);
            }
        }
        if (isPriceMode()) {
            if (phase == 0 && MapUnit.lastTotal < currentItem.price || phase == 5 && honorPoints < currentItem.price
                    || phase == 6 && honorPoints < currentItem.price || phase == 2 && MapUnit.lastTotalAlt < currentItem.price) {
                infoLine2 = infoLine2 + "^r" + Game.text(1002) + currentItem.price + "^r";
            } else {
                infoLine2 = infoLine2 + Game.text(1002) + currentItem.price;
            }
            if (currentItem.sellPrice > 0 && currentItem.flags != 1073741824 && Game.focusGrid == Game.leftGrid) {
                infoLine2 = infoLine2 + Game.text(1003) + currentItem.sellPrice;
            }
        }
        if (isBuyBackMode() && currentItem.flags == 1073741824 && Game.focusGrid == Game.leftGrid) {
            GameItem shopItem;
            if ((shopItem = Game.rightGrid.findByType(currentItem.typeId)) != null) {
                currentItem.sellPrice = shopItem.price;
            }
            if (currentItem.sellPrice > 0) {
                infoLine2 = infoLine2 + Game.text(1003) + currentItem.sellPrice;
            }
        }
    }

    /**
     * Formats one stat's change from equipped to candidate, treating a null item as 0; no change
     * gives "". Example: 10 to 14 gives ^g, the optional name and colon, the `arrow` character
     * 8593, 4, ^g and a space; a drop uses 8595 and ^r.
     */
    static String statDiff(GameItem equipped, GameItem candidate, int stat, boolean withName) {
        int oldValue = 0;
        int newValue = 0;
        if (equipped != null) {
            oldValue = equipped.statValue(stat);
        }
        if (candidate != null) {
            newValue = candidate.statValue(stat);
        }
        int diff;
        if ((diff = newValue - oldValue) == 0) {
            return "";
        }
        int arrow = diff > 0 ? 8593 : 8595;
        String prefix = "";
        if (withName) {
            prefix = Labels.statNames[stat] + ":";
        }
        if (diff > 0) {
            return "^g" + prefix + (char) arrow + Math.abs(diff) + "^g ";
        }
        return "^r" + prefix + (char) arrow + Math.abs(diff) + "^r ";
    }

    /**
     * Returns the item in the same slot (raw equipSlot) of the equipment grid, or of the companion
     * grid for hidden items, and emptyItem when that grid or slot is empty. Non-equipment gives
     * null, as do hidden items outside screen 8 and visible ones outside screen 0.
     */
    static GameItem equippedCounterpart(GameItem item) {
        if (item != null && item.kind == 1) {
            if (currentItem.isHidden() && Game.screenMode != 8 || !currentItem.isHidden() && Game.screenMode != 0) {
                return null;
            }
            byte slot = item.equipSlot;
            ItemGrid source = Game.equipGrid;
            if (item.isHidden()) {
                source = Game.companionGrid;
            }
            if (source == null) {
                return emptyItem;
            }
            GameItem equipped;
            if ((equipped = source.getItem(slot, true)) == null) {
                return emptyItem;
            }
            return equipped;
        }
        return null;
    }

    /**
     * Sets alert 1 at the first stack with 10% durability or less, adding a popup below hero level
     * 30, and otherwise clears it. Integer math: 10 of 99 gives 1000 / 99 = 10, which alerts.
     * Stacks with maxDurability 1 or less are never checked.
     */
    public final void checkDurability() {
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null && item.maxDurability > 1 && item.durability * 100 / item.maxDurability <= 10) {
                Game.setAlert(1);
                if (Game.hero.level < 30) {
                    PopupBox.create(29, 75, 100, 1, 5000, Game.text(0, 393));
                }
                return;
            }
        }
        Game.clearAlert(1);
    }

    /**
     * Rebuilds indexMap so that visible index n points at the n-th item matching any filter id, by
     * attribute (filterMode 0) or by category. The map is replaced before the null check, so a null
     * filter list leaves an empty map and the grid shows nothing.
     */
    public final void applyFilter() {
        boolean matched = false;
        indexMap = new Hashtable();
        int next = 0;
        if (filterIds == null) {
            return;
        }
        // Example: filterIds {4} in attribute mode, slots 2 and 5 having attribute 4, gives
        // indexMap 0 → 2 and 1 → 5.
        for (int i = 0; i < slotCount; i++) {
            GameItem item;
            if ((item = getItem(i, false)) != null) {
                for (int j = 0; j < filterIds.length; j++) {
                    if (filterMode == 0) {
                        matched = item.hasAttribute(filterIds[j]);
                    } else {
                        matched = item.hasCategory(filterIds[j]);
                    }
                    if (matched) {
                        break;
                    }
                }
                if (matched) {
                    indexMap.put(new Integer(next++), new Integer(i));
                }
            }
        }
    }

    /**
     * Opens currentItem's detail without switching the popup.
     */
    public static void showItemDetail(boolean unused, GameItem first, GameItem second) {
        openDetail(false, false);
    }

    /**
     * Opens the detail text. `generic` measures GameItem.detailText at 295 pixels wide; otherwise the
     * line count comes from currentItem. At most 7 lines are visible at once.
     */
    public static void openDetail(boolean generic, boolean showPopup) {
        inDialog = generic;
        detailScroll = 0;
        if (inDialog) {
            detailLineCount = TextLayout.wrapText(GameItem.detailText, 295)[0];
        } else {
            if (currentItem == null) {
                return;
            }
            detailLineCount = currentItem.detailLineCount();
        }
        // Example: 12 lines show 7 and can scroll by 5.
        detailVisibleLines = detailLineCount > 7 ? 7 : detailLineCount;
        if (showPopup) {
            Game.popupMode = 2;
            Game.setSoftKeys(4, 5);
        }
        listView.reset();
        Game.redraw = 3;
    }

    /**
     * Panel height is 21 × (visible + 1) + 54, so 7 lines give 222 and, when y is -1, y = (360 -
     * 222) >> 1 = 69; x 0 means 167. Text is rewrapped at 290 pixels and moved 18 pixels per
     * detailScroll step, plus the touch list's offset when it overflows.
     */
    public static void paintDetail(Graphics graphics, int x, int headerOffset, int y, boolean unused) {
        int height = 21 * (detailVisibleLines + 1) + 54;
        if (x == 0) {
            x = 167;
        }
        if (y == -1) {
            y = 360 - height >> 1;
        }
        if (inDialog) {
            UiPainter.drawPanelBasic(graphics, x, y, 305, height, true, Game.text(1018), true);
        } else {
            // Records which item's detail is open.
            detailItemId = currentItem.typeId;
            UiPainter.drawPanelBasic(graphics, x, y, 305, height, true, "", true);
            currentItem.drawHeader(graphics, x + headerOffset, y + 3, 305, 36);
        }
        int textX = x + 5;
        int textY = y + 36 + 9;
        MarkupText.useImageFont(graphics, 16179625, 0, -1);
        graphics.setClip(x, textY, 305, height - 45 + 2);
        int[] size = TextLayout.wrapText(GameItem.detailText, 290);
        int shift = 0;
        if (size[1] > height - 45) {
            listView.x = x;
            listView.y = textY;
            listView.setItemCount(size[0]);
            listView.update();
            shift = listView.offset;
        }
        TextLayout.drawText(graphics, GameItem.detailText, size, textX, textY + shift + (0 - detailScroll) * 18, 0, 100, 4, false);
        graphics.setClip(0, 0, 640, 360);
        if (detailVisibleLines < detailLineCount) {
            listView.drawScrollBarAt(graphics, -3, -2, 0, 10);
        }
    }

    /**
     * Confirm closes the detail; back or cancel also clears Game.detailOpen. Key scrolling still
     * runs in the closing frame.
     */
    public static void handleDetailInput() {
        if (Game.isKeyPressed(196608)) {
            Game.popupMode = 0;
            detailItemId = 0;
        } else if (Game.isKeyPressed(262144) || Game.cancelTouched()) {
            Game.popupMode = 0;
            detailItemId = 0;
            Game.detailOpen = false;
        }
        scrollDetail(false);
    }

    /**
     * Scrolls the detail a line: with touch, two other keys or 50-pixel buttons placed by whether
     * state is 51; without, the up and down keys. Up stops at 0, down at lineCount - visible, e.g.
     * 12 and 7 give 5.
     */
    public static void scrollDetail(boolean touch) {
        int buttonX;
        int upY;
        int downY;
        if (Game.getState() == 51) {
            buttonX = 503;
            upY = 120;
            downY = 310;
        } else {
            buttonX = 304;
            upY = 65;
            downY = 235;
        }
        boolean up = touch ? Game.isKeyPressed(2048) || Game.tappedIn(buttonX, upY, 50, 50) : Game.isKeyPressed(16388);
        boolean down = touch ? Game.isKeyPressed(1024) || Game.tappedIn(buttonX, downY, 50, 50) : Game.isKeyPressed(33024);
        if (up) {
            if (detailScroll > 0 && --detailScroll < 0) {
                detailScroll = 0;
                return;
            }
        } else if (down && detailVisibleLines < detailLineCount && ++detailScroll + detailVisibleLines > detailLineCount) {
            detailScroll = detailLineCount - detailVisibleLines;
        }
    }

    /**
     * Builds caption ids and values for a stats tab of the unit, then a scroll list sized to them
     * (narrower when a right grid exists). Tab 0 has 16 rows, tab 1 has 31 and tab 2 has 4; any
     * other tab keeps the previous arrays.
     */
    public static void buildStats(MapUnit unit, byte tab) {
        player = unit;
        int row = 0;
        switch (tab) {
            case 0: {
                rowLabelIds = new int[16];
                labels = new String[16];
                for (int i = 0; i < rowLabelIds.length - 2; i++) {
                    rowLabelIds[i] = i + 1314;
                }
                rowLabelIds[14] = 1528;
                rowLabelIds[15] = 1529;
                row++;
                labels[0] = Labels.stanceNames[unit.stance];
                // Tiers 0 to 3 take row 1; any other tier moves the later rows up one, leaving
                // labels[15] null.
                switch (unit.tier) {
                    case 0:
                        row++;
                        labels[1] = Game.text(0, 152);
                        break;
                    case 1:
                        row++;
                        labels[1] = Game.text(0, 153);
                        break;
                    case 2:
                        row++;
                        labels[1] = Game.text(0, 154);
                        break;
                    case 3:
                        row++;
                        labels[1] = Game.text(0, 155);
                        break;
                    default:
                        break;
                }
                labels[row++] = unit.nickname;
                labels[row++] = unit.level + "";
                labels[row++] = unit.experience + "";
                labels[row++] = unit.factionName;
                labels[row++] = unit.honor + "";
                labels[row++] = unit.fame + "";
                labels[row++] = unit.prestige + "";
                labels[row++] = unit.kills + "";
                labels[row++] = unit.wins + "";
                labels[row++] = unit.losses + "";
                labels[row++] = unit.rank + "";
                labels[row++] = unit.points + "";
                labels[row++] = unit.vipLevel + "";
                // Title 0 shows a fixed string; other titles show text 1535 + titleId - 1.
                if (unit.titleId == 0) {
                    labels[row] = "\u65e0";
                    break;
                }
                labels[row] = Game.text(1535 + unit.titleId - 1) + "";
                break;
            }
            case 1: {
                rowLabelIds = new int[31];
                labels = new String[31];
                for (int i = 0; i < rowLabelIds.length; i++) {
                    rowLabelIds[i] = i + 1328;
                }
                // HP and MP are capped by their maximums in attributes 14 and 15.
                int hp = unit.hp > unit.attributes[14] ? unit.attributes[14] : unit.hp;
                int mp = unit.mp > unit.attributes[15] ? unit.attributes[15] : unit.mp;
                labels[0] = hp + "/" + unit.attributes[14];
                labels[1] = mp + "/" + unit.attributes[15];
                labels[2] = unit.energy + "/" + unit.energyMax;
                labels[3] = "" + unit.attributes[30];
                labels[4] = "" + unit.attributes[31];
                labels[5] = "" + unit.attributes[26];
                labels[6] = "" + unit.attributes[27];
                labels[7] = "" + unit.attributes[28];
                labels[8] = "" + unit.attributes[29];
                labels[9] = "" + unit.attributes[0];
                labels[10] = "" + unit.attributes[1];
                labels[11] = "" + unit.attributes[2];
                labels[12] = "" + unit.attributes[3];
                labels[13] = "" + unit.attributes[4];
                labels[14] = "" + unit.attributes[5];
                labels[15] = "" + unit.attributes[6];
                labels[16] = "" + unit.attributes[7];
                labels[17] = "" + unit.attributes[8];
                labels[18] = "" + unit.attributes[9];
                labels[19] = "" + unit.attributes[10];
                labels[20] = "" + unit.attributes[11];
                labels[21] = "" + unit.attributes[12];
                labels[22] = "" + unit.attributes[13];
                // Rows 23 to 30 are hundredths shown as percentages.
                labels[23] = percent(unit.attributes[20]);
                labels[24] = percent(unit.attributes[19]);
                labels[25] = percent(unit.attributes[21]);
                labels[26] = percent(unit.attributes[17]);
                labels[27] = percent(unit.attributes[18]);
                labels[28] = percent(unit.attributes[23]);
                labels[29] = percent(unit.attributes[24]);
                labels[30] = percent(unit.attributes[25]);
                break;
            }
            case 2:
                rowLabelIds = new int[4];
                labels = new String[4];
                for (int i = 0; i < rowLabelIds.length; i++) {
                    rowLabelIds[i] = i + 1359;
                }
                labels[0] = "" + unit.attributes[35];
                labels[1] = "" + unit.attributes[34];
                labels[2] = "" + unit.attributes[33];
                labels[3] = "" + unit.attributes[36];
                break;
            default:
                break;
        }
        if (Game.rightGrid != null) {
            Game.detailList = new ScrollList(255, 65, 280, 30, rowLabelIds.length, 9, 2);
            return;
        }
        Game.detailList = new ScrollList(116, 65, 450, 30, rowLabelIds.length, 8, 2);
    }

    /** A value in hundredths as a percentage with two decimals: 1205 gives "12.05%". */
    private static String percent(int hundredths) {
        return hundredths / 100 + "." + (hundredths % 100 < 10 ? "0" : "") + hundredths % 100 + "%";
    }

    /**
     * Draws the tab bar and rows: caption at a quarter of the panel width, value at three
     * quarters, 30 pixels apart and moved by detailList's offset.
     */
    public static void paintStats(Graphics graphics) {
        String[] tabTitles = new String[tabIds.length];
        for (int i = 0; i < tabTitles.length; i++) {
            tabTitles[i] = Game.text(tabIds[i]);
        }
        if (Game.rightGrid != null) {
            panelX = 255;
            panelY = 65;
            panelW = 280;
            panelH = 270;
            UiPainter.drawTabBar(graphics, 211, 250, 60, 380, 280, 15, tabMode, tabTitles, 8);
        } else {
            panelX = 116;
            panelY = 65;
            panelW = 450;
            panelH = 241;
            UiPainter.drawTabBar(graphics, 211, 20, 60, 600, 250, 15, tabMode, tabTitles, 4);
        }
        graphics.setClip(panelX, panelY, panelW + 2, panelH + 2);
        int row = 0;
        if (Game.rightGrid == null) {
            Game.detailList.paint(graphics);
        }
        Game.detailList.drawScrollBar(graphics);
        for (int i = 0; i < labels.length; i++) {
            MarkupText.useImageFont(graphics, 16179625, -13870883, -1);
            MarkupText.drawAligned(graphics, Game.text(2, rowLabelIds[i]), panelX + (panelW >> 2), panelY + row * 30 + 15 + Game.detailList.offset, 3);
            MarkupText.drawAligned(graphics, labels[i], panelX + panelW - (panelW >> 2), panelY + row * 30 + 15 + Game.detailList.offset, 3);
            row++;
        }
        int[] stripe = {1, 1};
        UiPainter.drawSegmentedBar(graphics, panelX, panelY + Game.detailList.offset, panelW, 30 * labels.length, labels.length, stripe);
        graphics.setClip(0, 0, 640, 360);
    }

    /**
     * Tapping a row shows a toast for it (text 1363, 1377 or 1408 plus the row, by tab); touching
     * a tab switches and rebuilds. Returns false.
     */
    private static boolean handleStatsInput() {
        if (Game.detailList.update() != -1) {
            if (tabMode == 0) {
                Game.showToast(Game.text(1363 + Game.detailList.selectedIndex));
            } else if (tabMode == 1) {
                Game.showToast(Game.text(1377 + Game.detailList.selectedIndex));
            } else if (tabMode == 2) {
                Game.showToast(Game.text(1408 + Game.detailList.selectedIndex));
            }
        }
        int[][] tabs;
        if (Game.rightGrid != null) {
            tabs = Game.tabButtons(tabIds.length, 540, 75, 90, 30, 15);
        } else {
            tabs = Game.tabButtons(tabIds.length, 20, 75, 90, 30, 15);
        }
        for (byte i = 0; i < tabIds.length; i++) {
            if (Game.isTouched(tabs[i])) {
                tabMode = i;
                buildStats(player, tabMode);
            }
        }
        return false;
    }

    /**
     * Per-frame shop input: tab changes request the new page; back leaves and tells the server;
     * otherwise taps choose a grid and the focus grid's result codes move focus among the right
     * grid, the left grid and the tab list (null focus).
     */
    public static void handleShopInput() {
        if (2 == Game.screenMode) {
            int top = 115;
            // From six tabs the list moves up one tab height per tab beyond five, e.g. 7 tabs of
            // height h start at 115 - 2h.
            if (tabNames.length >= 6) {
                int tabHeight = Game.sprites.frameHeight(212);
                top = 115 - (tabNames.length - 5) * tabHeight;
            }
            int[][] tabs = Game.tabButtons(tabCount, 20, top, 104, 32, 4);
            for (int i = 0; i < tabCount; i++) {
                if (Game.isTouched(tabs[i]) && selectedTab != i) {
                    selectedTab = i;
                    requestShopPage();
                    Game.redraw = 3;
                }
            }
            // Previous and next wrap: from tab 0 back to tabCount - 1, and from the last to 0.
            if (Game.isKeyPressed(2048) || Game.isKeyPressed(4096) && Game.focusGrid == null) {
                if (--selectedTab < 0) {
                    selectedTab = tabCount - 1;
                }
                requestShopPage();
                Game.redraw = 3;
            }
            if (Game.isKeyPressed(1024) || Game.isKeyPressed(8192) && Game.focusGrid == null) {
                if (++selectedTab >= tabCount) {
                    selectedTab = 0;
                }
                requestShopPage();
                Game.redraw = 3;
            }
            // With the tab list focused, this key enters the right grid.
            if (Game.isKeyPressed(32768) && Game.focusGrid == null) {
                (Game.focusGrid = Game.rightGrid).updateSelection();
                return;
            }
        }
        if (!Game.isKeyPressed(262144) && !Game.backTouched()) {
            // a shop list covers the bag's cells: the bag is not shown there
            if (Game.leftGrid != null && !paused && Game.screenMode != 1 && !isShopList()) {
                Game.scrollGrid(Game.leftGrid);
                if (Game.leftGrid.handleTouch()) {
                    if (Game.rightGrid != null) {
                        Game.rightGrid.cursor = 0;
                    }
                    Game.focusGrid = Game.leftGrid;
                    Game.leftGrid.updateSelection();
                }
            }
            if (Game.rightGrid != null) {
                Game.scrollGrid(Game.rightGrid);
                // A tap already taken as a fire is not passed on to the right grid.
                if (!Game.touchFire && Game.rightGrid.handleTouch()) {
                    if (Game.leftGrid != null) {
                        Game.leftGrid.cursor = 0;
                    }
                    Game.focusGrid = Game.rightGrid;
                    Game.rightGrid.updateSelection();
                }
            }
            if (Game.focusGrid != null) {
                int result;
                if ((result = Game.focusGrid.handleInput(true)) > 0) {
                    if (Game.leftGrid != null && Game.rightGrid != null) {
                        // Result 1 goes from the left grid to the right one and from the right to
                        // the tab list; 2 goes right to left unless paused; 3 and 4 toggle between
                        // the grids.
                        if (result == 1) {
                            if (Game.focusGrid == Game.rightGrid) {
                                Game.focusGrid = null;
                                return;
                            }
                            (Game.focusGrid = Game.rightGrid).updateSelection();
                            return;
                        }
                        if (result == 2) {
                            if (Game.focusGrid == Game.rightGrid) {
                                if (!paused) {
                                    (Game.focusGrid = Game.leftGrid).updateSelection();
                                    return;
                                }
                                Game.focusGrid = null;
                            }
                            return;
                        }
                        (Game.focusGrid = Game.focusGrid == Game.rightGrid ? Game.leftGrid : Game.rightGrid).updateSelection();
                        return;
                    }
                    // A lone grid leaving its edge drops the selection in screen 1 and hides the
                    // cursor in screen 7.
                    if (Game.screenMode == 1) {
                        currentItem = null;
                        Game.focusGrid = null;
                    } else if (Game.screenMode == 7) {
                        Game.setCursor(-100, -100);
                        Game.focusGrid = null;
                    }
                }
            } else if (Game.screenMode == 7) {
                Game.detailList.update();
            }
            if (Game.screenMode == 1) {
                if (Game.rightGrid == null) {
                    handleStatsInput();
                    return;
                }
                handleStatsInput();
            }
            return;
        }
        Game.menuFlag = 0;
        Game.closeShop();
        Game.net.sendLeaveShop(shopType);
    }

    /**
     * Creates count buttons with frames 205 and 206; handleButtons reads indexes up to 2.
     */
    public static void createButtons(int count) {
        buttons = new Button[count];
        for (int i = 0; i < count; i++) {
            buttons[i] = new Button(205, 206);
        }
    }

    public static void releaseButtons() {
        buttons = null;
    }

    /**
     * Hit-tests the screen's buttons at the positions paintButtons draws them and acts on the
     * first hit.
     */
    public static void handleButtons() {
        if (isShopList()) {
            // Shop list buttons: on a badge tab with bit 1, button 2 sends action 4000; without
            // bit 1, button 0 buys the selection through option 200; in phase 0, button 1 sends
            // action 3101.
            if (buttons[2].hitTestPos(512, 300) && hasBadge && (tabFlags[selectedTab] & 1) == 1) {
                Game.net.sendAction(4000);
            } else if (hasBadge && (tabFlags[selectedTab] & 1) == 0 && buttons[0].hitTestPos(512, 300)) {
                if (currentItem != null && Game.focusGrid != null) {
                    runMenu(menuSets[2], 0);
                } else {
                    Game.showToast(Game.text(1158));
                }
            } else if (phase == 0 && buttons[1].hitTestPos(12, 295)) {
                Game.net.sendAction(3101);
            }
        } else if (Game.screenMode == 9) {
            // Screen 9: button 0 runs option 438 on the selection, button 1 opens its detail; with
            // nothing selected a toast shows.
            if (buttons[0].hitTestPos(520, 90)) {
                if (currentItem != null && Game.focusGrid != null) {
                    runMenu(menuSets[19], 0);
                } else {
                    Game.showToast(Game.text(1158));
                }
            } else if (buttons[1].hitTestPos(520, 150)) {
                if (currentItem != null && Game.focusGrid != null) {
                    openDetail(false, true);
                } else {
                    Game.showToast(Game.text(1158));
                }
            }
        } else if (Game.screenMode == 5 && buttons[0].hitTestPos(104, 309)) {
            // Trade button: in state 0 sends the offer and moves to 1; in state 2 asks to confirm
            // (action 9).
            if (tradeState == 0) {
                tradeState = 1;
                // the offer is the bag's reserved stacks (the trade grid holds unreserved copies)
                Game.net.sendTradeOffer(offerMoney, Game.bag);
            } else if (tradeState != 1 && tradeState == 2) {
                openConfirm(Game.text(1054), 9, -1);
            }
        }
        // Forge screen: the confirm button sits at x 9 for shop type 1, which also has a repair
        // button, and at x 76 otherwise.
        if (Game.screenMode == 3) {
            GameItem first = Game.forgeGrid.getItem(0, false);
            int confirmX = 76;
            if (shopType == 1) {
                confirmX = 9;
            }
            if (buttons[2].hitTestPos(confirmX, 308)) {
                // Shop types 3, 4, 6 and 11 may run without an item in slot 0.
                if (first == null && shopType != 4 && shopType != 6 && shopType != 3 && shopType != 11) {
                    Game.showNotice(Game.text(641));
                    return;
                }
                if (Game.forgeGrid.items.size() > 0) {
                    selectedSlot = -1;
                    // selectedSlot was just set to -1, so for shop type 9 any cursor above 0
                    // becomes the selection.
                    if (shopType == 9 && Game.forgeGrid.cursor > 0) {
                        selectedSlot = selectedSlot == Game.forgeGrid.cursor ? -1 : Game.forgeGrid.cursor;
                    }
                    Game.net.sendForge(shopType);
                    Game.setLoadingState(6);
                    Game.hintAnim.restart();
                    return;
                }
                Game.showNotice(Game.text(642));
                return;
            }
            if (Game.isKeyPressed(1024) || buttons[0].hitTestPos(76, 40)) {
                openConfirm(helpText, 0, -1);
                return;
            }
            if (shopType == 1 && (Game.isKeyPressed(2048) || buttons[1].hitTestPos(137, 308))) {
                if (first == null && shopType != 4) {
                    Game.showNotice(Game.text(643));
                    return;
                }
                // Repair sends the type, repair value and cost of the item in slot 0.
                Game.net.sendRepair(shopType, first.typeId, first.repairValue(), (short) first.repairCost());
                return;
            }
        } else {
            Game.isKeyPressed(1);
        }
    }

    /** The buttons of the sale, trade and forge screens, where handleButtons reads them. */
    public static void paintButtons(Graphics graphics) {
        if (buttons == null) {
            return;
        }
        if (Game.screenMode == 9) {
            buttons[0].drawLabeledAt(graphics, 520, 90, Game.text(0, 438));
            buttons[1].drawLabeledAt(graphics, 520, 150, Game.text(0, 122));
        } else if (Game.screenMode == 5) {
            buttons[0].drawLabeledAt(graphics, 104, 309, Game.text(1068));
        } else if (Game.screenMode == 3) {
            buttons[0].drawLabeledAt(graphics, 76, 40, Game.text(0, 225));
            buttons[2].drawLabeledAt(graphics, shopType == 1 ? 9 : 76, 308, Game.text(1068));
            if (shopType == 1) {
                buttons[1].drawLabeledAt(graphics, 137, 308, labelText);
            }
        }
    }

    /**
     * Draws the partner panel on the left and the own offer on the right, each with its money row
     * and grid; the own money row is highlighted while panelOpen. The partner side is dimmed until
     * tradeState passes 1.
     */
    public static void paintTrade(Graphics graphics) {
        if (panelOpen) {
            Game.setSoftKeys(4, 5);
        }
        UiPainter.drawPanelBasic(graphics, 165, 62, 144, 209, false, "", false);
        UiPainter.drawPanelBasic(graphics, 18, 62, 144, 209, false, "", false);
        UiPainter.drawSlotPanel(graphics, partnerMoney, 2, 24, 241, 152, true, false, false);
        UiPainter.drawSlotPanel(graphics, offerMoney, 2, 171, 241, 152, true, panelOpen, false);
        Game.partnerGrid.paintSlots(graphics, 24, 68, 138, 209, 6, 6, 0, 0);
        Game.tradeGrid.paintSlots(graphics, 171, 68, 138, 209, 6, 6, 0, 0);
        UiPainter.drawBox(graphics, 18, 62, 144, 209, 204, false, -1);
        UiPainter.drawBox(graphics, 165, 62, 144, 209, 204, false, -1);
        Clock.setFillColor(Integer.MIN_VALUE);
        if (tradeState == 0 || tradeState == 1) {
            Clock.fillAlphaRect(graphics, 18, 62, 144, 209);
        }
        MarkupText.useImageFont(graphics, -4426732, -13032703, 4);
    }

    /**
     * Trade input: taps pick the bag, the trade grid, the money row (a second tap in state 0 opens
     * money entry) or, after state 1, the partner grid. Back asks to cancel (action 10). Result
     * codes and the up and down keys move focus among bag, trade grid, partner grid and money row.
     */
    public static void handleTradeInput() {
        if (Game.leftGrid != null) {
            Game.scrollGrid(Game.leftGrid);
            if (Game.leftGrid.handleTouch()) {
                Game.focusGrid = Game.leftGrid;
                panelOpen = false;
            }
        }
        if (Game.tradeGrid != null && !Game.touchFire && Game.tradeGrid.handleTouch()) {
            Game.focusGrid = Game.tradeGrid;
            panelOpen = false;
        }
        if (!Game.touchFire && Game.tappedIn(171, 241, 127, 25)) {
            if (panelOpen && tradeState == 0) {
                InputForm.showDialog((byte) 22);
            } else {
                panelOpen = true;
                Game.focusGrid = null;
                Game.setCursor(-100, -100);
            }
        }
        if (tradeState != 0 && tradeState != 1 && Game.partnerGrid != null && !Game.touchFire && Game.partnerGrid.handleTouch()) {
            Game.focusGrid = Game.partnerGrid;
            panelOpen = false;
        }
        if (!Game.isKeyPressed(262144) && !Game.backTouched()) {
            if (Game.focusGrid != null) {
                int result;
                if ((result = Game.focusGrid.handleInput(true)) > 0) {
                    // Trade grid: 2 goes to the money row; 1 or 3 reach the partner grid only in
                    // state 2.
                    if (Game.focusGrid == Game.tradeGrid) {
                        if (result == 2) {
                            panelOpen = true;
                            Game.focusGrid = null;
                            Game.setCursor(-100, -100);
                        } else if ((result == 3 || result == 1) && tradeState == 2) {
                            Game.focusGrid = Game.partnerGrid;
                        }
                    } else if (Game.focusGrid == Game.partnerGrid) {
                        // Partner grid: 2 goes to the bag, 4 to the trade grid.
                        if (result == 2) {
                            Game.focusGrid = Game.bag;
                        } else if (result == 4) {
                            Game.focusGrid = Game.tradeGrid;
                        }
                    } else if (Game.focusGrid == Game.bag && result == 1) {
                        panelOpen = true;
                        Game.focusGrid = null;
                        Game.setCursor(-100, -100);
                    }
                    if (Game.focusGrid != null) {
                        Game.focusGrid.updateSelection();
                        return;
                    }
                }
            } else {
                if ((Game.isKeyPressed(196608) || Game.confirmTouched() && !Button.anyActive) && tradeState == 0) {
                    InputForm.showDialog((byte) 22);
                    return;
                }
                if (Game.isKeyPressed(16388)) {
                    (Game.focusGrid = Game.tradeGrid).updateSelection();
                    panelOpen = false;
                    return;
                }
                if (Game.isKeyPressed(33024)) {
                    (Game.focusGrid = Game.bag).updateSelection();
                    panelOpen = false;
                }
            }
            return;
        }
        openConfirm(Game.text(1052), 10, -1);
    }

    /**
     * With both trade grids present it empties them and zeroes both money values; keepItems gives
     * the same result either way.
     */
    public static void resetTrade(boolean keepItems) {
        if (Game.tradeGrid != null && Game.partnerGrid != null) {
            if (!keepItems) {
                Game.tradeGrid.clear();
                Game.partnerGrid.clear();
                offerMoney = 0;
                partnerMoney = 0;
                return;
            }
            Game.tradeGrid.clear();
            Game.partnerGrid.clear();
            offerMoney = 0;
            partnerMoney = 0;
        }
    }

    /**
     * Only on the item screen in trade mode: tells the server and returns to the main view.
     */
    public static void cancelTrade() {
        if (Game.isState(Game.STATE_ITEMS) && Game.screenMode == 5) {
            Game.net.sendTradeCancel(Game.hero.entityId);
            Game.returnToMain();
        }
    }

    /**
     * Draws the warehouse grid and the storage money row below it.
     */
    public static void paintStorage(Graphics graphics) {
        if (Game.warehouse != null) {
            Game.warehouse.paintGrid(graphics);
        }
        UiPainter.drawPanelSimple(graphics, storageMoney, 2, 80, 315, 152, true, panelOpen);
    }

    /**
     * Storage input in the pattern of handleTradeInput: taps pick the bag, the warehouse or the
     * money row, whose second tap opens menu set 14 (198, 199); back leaves the screen.
     */
    public static void handleStorageInput() {
        touch: {
            if (Game.leftGrid != null) {
                Game.scrollGrid(Game.leftGrid);
                if (Game.leftGrid.handleTouch()) {
                    Game.focusGrid = Game.leftGrid;
                    panelOpen = false;
                    break touch;
                }
            }
            if (Game.rightGrid != null) {
                Game.scrollGrid(Game.rightGrid);
                if (!Game.touchFire && Game.rightGrid.handleTouch()) {
                    Game.focusGrid = Game.rightGrid;
                    panelOpen = false;
                    break touch;
                }
            }
            if (!Game.touchFire && Game.tappedIn(80, 315, 152, 33)) {
                if (panelOpen) {
                    menuIndex = 0;
                    Game.setSoftKeys(4, 5);
                    menuOptions = menuSets[14];
                    Game.popupMode = 1;
                } else {
                    panelOpen = true;
                    Game.focusGrid = null;
                    Game.setCursor(-100, -100);
                }
            }
        }
        if (Game.isKeyPressed(262144)) {
            Game.leaveScreen();
            return;
        }
        if (Game.focusGrid != null) {
            int result;
            if ((result = Game.focusGrid.handleInput(true)) > 0) {
                // Warehouse result 2 and bag result 1 move focus to the money row.
                if (Game.focusGrid == Game.warehouse) {
                    if (result == 2) {
                        panelOpen = true;
                        Game.focusGrid = null;
                        Game.setCursor(-100, -100);
                    }
                } else if (Game.focusGrid == Game.bag && result == 1) {
                    panelOpen = true;
                    Game.focusGrid = null;
                    Game.setCursor(-100, -100);
                }
                if (Game.focusGrid != null) {
                    Game.focusGrid.updateSelection();
                    return;
                }
            }
        } else {
            if (Game.isKeyPressed(196608)) {
                menuIndex = 0;
                Game.setSoftKeys(4, 5);
                menuOptions = menuSets[14];
                Game.popupMode = 1;
                return;
            }
            if (Game.isKeyPressed(16388)) {
                (Game.focusGrid = Game.warehouse).updateSelection();
                panelOpen = false;
                return;
            }
            if (Game.isKeyPressed(33024)) {
                (Game.focusGrid = Game.bag).updateSelection();
                panelOpen = false;
            }
        }
    }

    /**
     * Raw slot lookup for 0 to 12 only; any other value gives null.
     */
    public static GameItem itemAtRawSlot(ItemGrid grid, int slot) {
        switch (slot) {
            case 0:
                return grid.getItem(0, true);
            case 1:
                return grid.getItem(1, true);
            case 2:
                return grid.getItem(2, true);
            case 3:
                return grid.getItem(3, true);
            case 4:
                return grid.getItem(4, true);
            case 5:
                return grid.getItem(5, true);
            case 6:
                return grid.getItem(6, true);
            case 7:
                return grid.getItem(7, true);
            case 8:
                return grid.getItem(8, true);
            case 9:
                return grid.getItem(9, true);
            case 10:
                return grid.getItem(10, true);
            case 11:
                return grid.getItem(11, true);
            case 12:
                return grid.getItem(12, true);
            default:
                return null;
        }
    }

    /**
     * Draws the tab list, moved up one tab height per tab beyond five from six tabs.
     */
    public static void paintShopTabs(Graphics graphics) {
        int count = tabNames.length;
        int top = 108;
        if (count >= 6) {
            top = 108 - (count - 5) * Game.sprites.frameHeight(212);
        }
        UiPainter.drawSelectableList(graphics, 211, 37, top, 7, selectedTab, tabNames, 4, false);
    }

    /**
     * Requests the selected tab's page; the last flag is set in phase 9.
     */
    private static void requestShopPage() {
        if (Game.screenMode == 2) {
            Game.net.requestShopPage(subMode, tabPages[selectedTab], false, phase == 9);
        }
    }

    /**
     * Opens the amount prompt (popup 3) in arrow mode at value, bounded by max, to run actionKind
     * on confirm.
     */
    public static void openAmountPrompt(String text, int actionKind, int value, int max, boolean unused, boolean showTotal) {
        inputMode = false;
        promptText = text;
        promptValue = value;
        promptMax = max;
        showBuyTotal = showTotal;
        menuIndex = 0;
        promptKind = actionKind;
        Game.popupMode = 3;
    }

    /**
     * Digit mode centers the digits 12 pixels apart, e.g. 3 digits start at x 302, with the cursor
     * above and below the active one. Arrow mode shows the item and a total (price × amount for
     * buys, sellPrice × amount otherwise) or, with no item, the cost of expansion kinds 27, 28 and
     * 29.
     */
    public static void paintAmountPrompt(Graphics graphics) {
        if (inputMode) {
            UiPainter.drawPanelBasic(graphics, 160, 80, 320, 200, true, promptText, true);
            int startX = 640 - digitCount * 12 >> 1;
            for (int i = 0; i < digitCount; i++) {
                MarkupText.useImageFont(graphics, 16179625, 0, -1);
                MarkupText.drawText(graphics, "" + digits[i], startX + i * 12, 180);
            }
            Game.digitCursor.advance();
            Game.digitCursor.drawWithFlags(graphics, startX + menuIndex * 12, 194, 0);
            Game.digitCursor.drawWithFlags(graphics, startX + menuIndex * 12, 174, 2);
            return;
        }
        UiPainter.drawIndexedDialog(graphics, "", Game.confirmOptions, menuIndex, 300, true, promptText, true);
        graphics.setColor(0);
        graphics.drawRect(249, 119, 39, 39);
        if (currentItem != null) {
            currentItem.draw(graphics, 250, 120, true, false);
            String name = currentItem.name;
            MarkupText.useImageFont(graphics, 16179625, 0, -1);
            UiPainter.drawTextAlignedDefault(graphics, name, MarkupText.measureWidth(name), 300, 120, 105, 25, false);
            if (showBuyTotal) {
                MarkupText.drawText(graphics, Game.text(451) + ":" + currentItem.price * promptValue, 300, 145);
            } else if (currentItem.sellPrice != 0) {
                MarkupText.drawText(graphics, Game.text(451) + ":" + currentItem.sellPrice * promptValue, 300, 145);
            }
        } else {
            MarkupText.useImageFont(graphics, 16179625, 0, -1);
            if (promptKind == 27) {
                MarkupText.drawText(graphics, Game.text(1278), 300, 120);
                // Example: 30 of 30 base slots, adding 2 costs 50 + 70 = 120, as expansionCost
                // works out.
                MarkupText.drawText(graphics, Game.text(495) + ":" + expansionCost(Game.bag, bagBaseSlots, bagSlotPrice, bagSlotPriceStep, promptValue), 300, 145);
            } else if (promptKind == 28) {
                MarkupText.drawText(graphics, Game.text(1278), 300, 120);
                MarkupText.drawText(graphics, Game.text(495) + ":" + expansionCost(Game.warehouse, warehouseBaseSlots, warehouseSlotPrice, warehouseSlotPriceStep, promptValue), 300, 145);
            } else if (promptKind == 29) {
                MarkupText.drawText(graphics, Game.text(1278), 300, 120);
                MarkupText.drawText(graphics, Game.text(495) + ":" + Companion.sumRange(promptValue), 300, 145);
            }
        }
        UiPainter.drawFramedRect(graphics, 330, 180, 40, 30, 223, -1, 262144, 8351853, 262144, false, -1743778807);
        graphics.setColor(2066687);
        MarkupText.drawText(graphics, promptValue + "", 344, 185);
        MarkupText.useImageFont(graphics, 16179625, 0, -1);
        MarkupText.drawText(graphics, Game.text(0, 69), 256, 187);
        Game.arrowSprite.advance();
        Game.arrowSprite.drawWithFlags(graphics, 312, 183, 0);
        Game.arrowSprite.drawWithFlags(graphics, 392, 183, 1);
    }

    /**
     * Reads the amount prompt: back closes, digits or arrows set promptValue within the context
     * limit, and confirm runs promptKind.
     */
    public static void handleAmountPrompt() {
        if (Game.isKeyPressed(262144)) {
            Game.popupMode = 0;
            return;
        }
        // The upper bound depends on context. Buying from the right grid is limited by what
        // shopFunds affords, e.g. 250 / 30 = 8, then capped at promptMax and floored at 0.
        // Trade (screen 5) uses tokens; storage and forge use promptMax.
        int limit = 0;
        if (Game.focusGrid == Game.rightGrid && currentItem != null) {
            if (Game.screenMode == 5) {
                limit = MapUnit.lastTotalAlt;
            } else if (Game.screenMode == 6) {
                limit = promptMax;
            } else if (Game.screenMode == 3 && promptMax > 1) {
                limit = promptMax;
            } else if (currentItem.price > 0) {
                limit = shopFunds / currentItem.price;
            }
            // A limit above promptMax is capped; a negative one becomes 0.
            if (limit <= promptMax) {
                if (limit < 0) {
                    limit = 0;
                }
            } else {
                limit = promptMax;
            }
        } else {
            limit = promptMax;
        }
        if (inputMode) {
            if (Game.isKeyPressed(16388)) {
                digits[menuIndex]++;
                if (digits[menuIndex] > 9) {
                    digits[menuIndex] = 0;
                    return;
                }
            } else if (Game.isKeyPressed(33024)) {
                digits[menuIndex]--;
                if (digits[menuIndex] < 0) {
                    digits[menuIndex] = 9;
                    return;
                }
            } else if (Game.isKeyDown(8256)) {
                if (++menuIndex >= digitCount) {
                    menuIndex = digitCount - 1;
                    return;
                }
            } else if (Game.isKeyDown(4112)) {
                if (--menuIndex < 0) {
                    menuIndex = 0;
                    return;
                }
            } else if (Game.isKeyPressed(196608)) {
                // Digits combine most significant first: {1, 0, 5} gives 105. Over the limit a
                // message shows instead of the action.
                byte[] entered = digits;
                int total = 0;
                for (int i = 0; i < entered.length; i++) {
                    int factor = 1;
                    for (int j = 0; j < entered.length - i - 1; j++) {
                        factor *= 10;
                    }
                    total += factor * entered[i];
                }
                promptValue = total;
                if (total > limit) {
                    openConfirm(Game.text(1040), 0, -1);
                    return;
                }
                executeAction(promptKind);
                return;
            }
        } else {
            int choiceCount;
            touchMenu(choiceCount = Game.confirmOptions.length, 0);
            handleAmountArrows(limit);
            moveMenuCursor(choiceCount);
            // Left below 1 wraps to the limit.
            if (Game.isKeyDown(4112)) {
                if (--promptValue <= 0) {
                    promptValue = limit;
                    return;
                }
            } else if (Game.isKeyDown(8256)) {
                // Right past the limit wraps to 1 for items that default to max and when there is
                // no item; other items stay at the limit.
                if (++promptValue > limit) {
                    if (currentItem != null) {
                        if (currentItem.defaultsToMax()) {
                            promptValue = 1;
                            return;
                        }
                        promptValue = limit;
                        return;
                    }
                    promptValue = 1;
                    return;
                }
            } else if (Game.isKeyPressed(196608)) {
                // Only option 0 runs the action, but either option closes the prompt.
                if (menuIndex == 0) {
                    executeAction(promptKind);
                }
                Game.popupMode = 0;
                if (promptKind == 29) {
                    Companion.setMode(1);
                }
            }
        }
    }

    /**
     * Opens the rental popup in mode 2 with count 0; the popup is set only on the item screen.
     */
    public static void openRental() {
        rentTime = 0;
        rentMode = 2;
        rentMax = rentMax2;
        if (Game.getState() == Game.STATE_ITEMS) {
            Game.popupMode = 6;
        }
    }

    /**
     * Draws the rental dialog: mode and count boxes with arrows, and the total count × unitPrice
     * followed by unitLabel.
     */
    public static void paintRental(Graphics graphics) {
        UiPainter.drawIndexedDialog(graphics, "", Game.confirmOptions, menuIndex, 300, true, Game.text(0, 473), true);
        MarkupText.useImageFont(graphics, 16179625, -6924519, -1);
        MarkupText.drawAligned(graphics, Game.text(0, 477), 184, 132, 20);
        MarkupText.drawAligned(graphics, Game.text(0, 478), 184, 164, 20);
        MarkupText.drawAligned(graphics, Game.text(0, 479), 184, 196, 20);
        MarkupText.drawAligned(graphics, rentHeading, 320, 100, 17);
        int labelWidth = MarkupText.measureWidth(Game.text(0, 479));
        MarkupText.drawAligned(graphics, rentTime * unitPrice + unitLabel, labelWidth + 184, 196, 20);
        UiPainter.drawFramedRect(graphics, 320, 130, 92, 30, 223, -1, 262144, 8351853, 262144, false, -1743778807);
        UiPainter.drawFramedRect(graphics, 320, 162, 92, 30, 223, -1, 262144, 8351853, 262144, false, -1743778807);
        graphics.setColor(2066687);
        MarkupText.drawAligned(graphics, Game.text(0, 480 + rentMode), 366, 133, 1);
        MarkupText.drawAligned(graphics, rentTime + "", 366, 165, 1);
        Game.arrowSprite.advance();
        Game.arrowSprite.drawWithFlags(graphics, 297, 134, 0);
        Game.arrowSprite.drawWithFlags(graphics, 435, 134, 1);
        Game.arrowSprite.drawWithFlags(graphics, 297, 166, 0);
        Game.arrowSprite.drawWithFlags(graphics, 435, 166, 1);
    }

    /**
     * Two arrow rows: the first cycles rentMode 0..2 and resets the count, and the second cycles
     * the count within 0..rentMax. Mode 0 uses rentMax0, 1 rentMax1, 2 rentMax2, each floored at 0.
     */
    public static void handleRental() {
        if (Game.isKeyPressed(262144)) {
            Game.popupMode = 0;
            return;
        }
        int choiceCount;
        touchMenu(choiceCount = Game.confirmOptions.length, 0);
        int[][] modeArrows = Game.arrowButtons(2, 270, 130, 50, 32, 92);
        int i = 0;
        // The first arrow under the pointer wins: left steps back, right forward, wrapping within
        // 0..2; then the mode's limit applies and the count restarts at 0.
        while (i < 2) {
            if (!Game.pointInBox(Game.pointerX, Game.pointerY, modeArrows[i])) {
                i++;
                continue;
            }
            if (0 == i) {
                if (--rentMode < 0) {
                    rentMode = 2;
                }
            } else if (++rentMode > 2) {
                rentMode = 0;
            }
            if (rentMode == 0) {
                rentMax = rentMax0;
            } else if (rentMode == 1) {
                rentMax = rentMax1;
            } else if (rentMode == 2) {
                rentMax = rentMax2;
            }
            if (rentMax < 0) {
                rentMax = 0;
            }
            rentTime = 0;
            break;
        }
        int max = rentMax;
        int[][] countArrows = Game.arrowButtons(2, 270, 162, 50, 32, 92);
        int j = 0;
        // Example: rentMax 3 steps 0, 1, 2, 3, 0 forward and 0, 3 backward.
        while (j < 2) {
            if (!Game.pointInBox(Game.pointerX, Game.pointerY, countArrows[j])) {
                j++;
                continue;
            }
            if (0 == j) {
                if (--rentTime < 0) {
                    rentTime = max;
                }
            } else if (++rentTime > max) {
                rentTime = 0;
            }
            break;
        }
        moveMenuCursor(choiceCount);
        // Option 0 sends the rental for currentItem; either option closes.
        if (Game.isKeyPressed(196608)) {
            if (menuIndex == 0) {
                Game.net.sendRent(currentItem.typeId, rentTime, rentMode);
            }
            Game.popupMode = 0;
        }
    }

    /**
     * Opens the confirm popup (4) with text, action kind and arg; kind 0 is a plain message whose
     * confirm only closes it.
     */
    public static void openConfirm(String text, int actionKind, int arg) {
        messageArg = arg;
        promptKind = actionKind;
        promptValue = 1;
        messageText = text;
        Game.popupMode = 4;
        Game.redraw = 3;
        Game.setSoftKeys(4, 5);
        menuIndex = 0;
    }

    public static void showConfirm(String text, int actionKind) {
        openConfirm(text, actionKind, -1);
    }

    /**
     * Kind 0 draws a message box, other kinds the option dialog.
     */
    public static void paintConfirm(Graphics graphics) {
        if (messageText == null) {
            return;
        }
        if (promptKind == 0) {
            Game.drawMessageBox(graphics, Game.text(0, 177), messageText);
            return;
        }
        UiPainter.drawIndexedDialog(graphics, messageText, Game.confirmOptions, menuIndex, 300, true, Game.text(0, 177), true);
    }

    /**
     * Confirm with option 0 closes, runs the action and then clears the text; other options or
     * back answer no.
     */
    public static void handleConfirm() {
        if (messageText == null) {
            return;
        }
        if (promptKind != 0) {
            int choiceCount;
            touchMenu(choiceCount = Game.confirmOptions.length, 0);
            moveMenuCursor(choiceCount);
        }
        if (Game.isKeyPressed(196608)) {
            if (promptKind == 0) {
                Game.popupMode = 0;
                Game.redraw = 3;
                executeAction(promptKind);
                messageText = null;
                return;
            }
            if (menuIndex == 0) {
                Game.popupMode = 0;
                executeAction(promptKind);
                messageText = null;
                return;
            }
            answerNo();
            return;
        }
        if (Game.isKeyPressed(262144) || Game.cancelTouched()) {
            answerNo();
        }
    }

    /** The confirm closed with no: a server's question (kind 23) is answered REJECT. */
    private static void answerNo() {
        if (promptKind == 23) {
            Game.net.sendReject();
        }
        messageText = null;
        Game.popupMode = 0;
        Game.redraw = 3;
    }

    /**
     * Runs an action kind from the prompt or confirm dialog. Cases that return directly skip the
     * shared tail that shows progress and closes the popup. Buy, sell and discard counts go out as
     * one byte each (up to 255, read unsigned).
     */
    private static void executeAction(int action) {
        if (action == 0) {
            return;
        }
        switch (action) {
            case 1:
                // Buy is refused with a toast when the phase's balance is below the unit price.
                if (phase == 0 && MapUnit.lastTotal < currentItem.price) {
                    Game.showToast(errorText);
                    return;
                }
                if (phase == 5 && honorPoints < currentItem.price) {
                    Game.showToast(Game.text(1043));
                    return;
                }
                if (phase == 6 && honorPoints < currentItem.price) {
                    Game.showToast(Game.text(1044));
                    return;
                }
                // Amount and tab go out as bytes.
                Game.net.sendBuy(currentItem.typeId, (byte) promptValue, (byte) selectedTab);
                break;
            case 2:
                Game.net.sendSell(currentItem.typeId, (byte) promptValue, currentItem.slot);
                break;
            case 3:
                Game.net.sendDiscard(currentItem.typeId, (byte) promptValue, currentItem.slot);
                break;
            case 4:
                // Sets the trade money locally; the offer sends it later.
                offerMoney = promptValue;
                Game.popupMode = 0;
                return;
            case 5:
                // Release from the equipment grid sends flag 1, from elsewhere 0.
                if (Game.focusGrid == Game.equipGrid) {
                    Game.net.sendRelease(currentItem, false, (byte) 1);
                    break;
                }
                Game.net.sendRelease(currentItem, false, (byte) 0);
                break;
            case 6:
                Game.net.sendRelease(null, true, (byte) 0);
                break;
            case 7:
                // Puts promptValue into the trade grid as a reserved part of the bag stack; action
                // 8 takes it back.
                transfer(true, Game.tradeGrid, currentItem, promptValue);
                return;
            case 8:
                transfer(false, Game.tradeGrid, currentItem, promptValue);
                return;
            case 9:
                // Final trade confirm moves to state 3.
                Game.net.sendTradeConfirm(Game.hero.entityId);
                tradeState = 3;
                break;
            case 10:
                // Cancel shows loading state 4 and returns before the shared tail.
                Game.net.sendTradeCancel(Game.hero.entityId);
                Game.setLoadingState(4);
                return;
            case 11:
                // Storage transfer direction 1 for option 194 and 0 for 195, with promptValue.
                Game.net.sendStorageTransfer((byte) 1, currentItem.typeId, currentItem.slot, promptValue);
                break;
            case 12:
                Game.net.sendStorageTransfer((byte) 0, currentItem.typeId, currentItem.slot, promptValue);
                break;
            case 13:
                Game.net.sendMoneyTransfer((byte) 1, promptValue);
                Game.popupMode = 0;
                return;
            case 14:
                Game.net.sendMoneyTransfer((byte) 0, promptValue);
                Game.popupMode = 0;
                return;
            case 15:
                // Forge placement and removal go through transfer.
                transfer(true, Game.forgeGrid, currentItem, promptValue);
                return;
            case 16:
                transfer(false, Game.forgeGrid, currentItem, promptValue);
                return;
            case 18:
                // Route 18 checks funds in phase 0, then opens PlayerMenu's list in sub mode 2;
                // route 19 does the same in sub mode 1 without the check.
                if (phase == 0 && MapUnit.lastTotal < currentItem.price) {
                    Game.showToast(errorText);
                    return;
                }
                PlayerMenu.setSubMode(2);
                Game.resetTeamMenu();
                Game.net.requestList((byte) 2, 0, PlayerMenu.rowCounts[0]);
                Game.lockInput();
                return;
            case 19:
                PlayerMenu.setSubMode(1);
                Game.resetTeamMenu();
                Game.net.requestList((byte) 2, 0, PlayerMenu.rowCounts[0]);
                Game.lockInput();
                return;
            case 20:
                Game.net.sendForgeState(shopType, false, (byte) 1);
                return;
            case 21: {
                HeroSkill skill;
                // Action 21 uses the skill whose id came as messageArg, unless it is cooling down.
                if ((skill = HeroSkill.get(messageArg)) != null) {
                    if (!skill.isCoolingDown()) {
                        Game.hero.useSkill(skill);
                    } else {
                        Game.showNotice(Game.text(214));
                    }
                    Game.returnToMain();
                }
                return;
            }
            case 22:
                Game.net.sendCraft(currentItem.typeId, currentItem.slot, craftLevel);
                return;
            case 23:
                Game.net.sendAccept();
                break;
            case 24:
                Game.net.sendReject();
                break;
            case 27:
                // Expands the bag (0) or warehouse (2) by promptValue slots.
                Game.net.sendExpand(0, promptValue);
                return;
            case 28:
                Game.net.sendExpand(2, promptValue);
                return;
            case 29:
                Game.net.sendStatsExpand(promptValue);
                return;
            default:
                break;
        }
        // Shared tail for the cases that break: loading state 3 and the popup closed.
        Game.setLoadingState(3);
        Game.popupMode = 0;
        Game.redraw = 3;
    }

    /**
     * With `add`, moves `amount` of the item into `grid`. Without it, takes `amount` of the item
     * back out of grid through its slot entries in the bag; the copy goes once nothing is left.
     */
    public static boolean transfer(boolean add, ItemGrid grid, GameItem item, int amount) {
        return transferTo(add, grid, item, amount, false, -1);
    }

    /**
     * Add: reserves amount on the source, fills partial stacks of the type, then new slots
     * (targetSlot when given), each recording item.slot with addSlotEntry, and unreserves what did
     * not fit; clearSlot records -1. Remove: hands back through slotIn and drops the grid stack
     * once its count is 0. Always closes the popup and refreshes the focus selection; any add
     * returns true.
     */
    public static boolean transferTo(boolean add, ItemGrid grid, GameItem item, int amount, boolean clearSlot, int targetSlot) {
        boolean done = false;
        if (add) {
            if (clearSlot) {
                item.slot = -1;
            }
            item.reserve += amount;
            if (Game.isState(Game.STATE_ITEMS)) {
                Game.redraw = 3;
            }
            // amount is narrowed to a byte here, so only 0..127 keep their value.
            int remaining = (byte) amount;
            int left;
            // fill existing stacks first, then new slots, until nothing is left or no slot fits
            while (true) {
                int result;
                fill: {
                    if (targetSlot == -1) {
                        for (int i = 0; i < grid.slotCount; i++) {
                            GameItem stack;
                            short maxStack;
                            if ((stack = grid.getItem(i, false)) != null && stack.typeId == item.typeId && (maxStack = stack.maxStack) > stack.count) {
                                int total;
                                // Example: a stack of 7 with maxStack 10 and 5 to place takes 3
                                // and leaves 2 for the next pass.
                                if ((total = stack.count + remaining) > maxStack) {
                                    stack.addSlotEntry(item.slot, maxStack - stack.count);
                                    stack.count = maxStack;
                                    result = total - stack.maxStack;
                                    break fill;
                                }
                                stack.addSlotEntry(item.slot, remaining);
                                stack.count = (short) total;
                                result = 0;
                                break fill;
                            }
                        }
                    }
                    // Example: forge slot capacity 5, 8 to place and no second slot: a stack of 5
                    // is made, then no slot fits, and 3 is unreserved.
                    int slot;
                    if (targetSlot == -1) {
                        slot = grid.findSlotFor(item);
                    } else {
                        slot = targetSlot;
                        if (grid.kind == 2 && !item.hasAttribute(slotKeys[targetSlot])) {
                            slot = -1;
                        }
                    }
                    if (slot == -1) {
                        result = -1;
                    } else if (grid.getItem(slot, false) != null) {
                        result = -1;
                    } else {
                        short capacity;
                        // Forge slots hold at most their slotCapacities value; other grids use the
                        // item's own stack size.
                        if (grid.kind == 2) {
                            capacity = slotCapacities[slot];
                        } else {
                            capacity = item.maxStack;
                        }
                        GameItem stack = new GameItem();
                        stack.copyFrom(item);
                        stack.maxStack = capacity;
                        stack.resetSlots();
                        stack.slot = (byte) slot;
                        if (remaining <= capacity) {
                            stack.count = (short) remaining;
                            grid.putItem(stack, stack.slot);
                            stack.addSlotEntry(item.slot, remaining);
                            result = 0;
                        } else {
                            stack.count = capacity;
                            grid.putItem(stack, stack.slot);
                            stack.addSlotEntry(item.slot, capacity);
                            result = remaining - capacity;
                        }
                    }
                }
                if (result == -1) {
                    left = remaining;
                    break;
                }
                if (result == 0) {
                    left = 0;
                    break;
                }
                remaining = result;
            }
            // When nothing was placed at all, message 1038 is shown.
            if (left == amount) {
                openConfirm(Game.text(1038), 0, -1);
            }
            if (left > 0) {
                item.reserve -= left;
            }
            done = true;
        } else {
            int slot;
            // A negative slot from slotIn leaves done false.
            if ((slot = item.slotIn(Game.bag, amount)) >= 0) {
                if (item.count <= 0) {
                    grid.removeItem(slot, false);
                }
                done = true;
            }
        }
        Game.popupMode = 0;
        if (Game.focusGrid != null) {
            Game.focusGrid.updateSelection();
        }
        return done;
    }

    /**
     * Draws each forge slot (closed ones as frame 217, open ones with their item), the frame 104
     * overlay, and the touch hint while waitingTouch.
     */
    private void paintForge(Graphics graphics) {
        for (int i = 0; i < 10; i++) {
            int[] rect = new int[4];
            Game.sprites.getFrameRect(104, i, rect, 0);
            int x = 20 + slotPositions[i << 1];
            int y = 83 + slotPositions[(i << 1) + 1];
            if (slotKeys[i] == -1) {
                Game.sprites.draw(graphics, 217, x, y, 0);
            } else {
                MarkupText.useImageFont(graphics, -4426732, 0, -1);
                GameItem item;
                if ((item = getItem(i, false)) != null) {
                    item.draw(graphics, x, y, false, true);
                }
            }
        }
        // With no popup, repair shop type 1 sets the repair button's caption.
        if (Game.popupMode == 0) {
            switch (shopType) {
                case 1:
                    labelText = Game.text(1015);
                    break;
                default:
                    break;
            }
        }
        Game.sprites.draw(graphics, 104, 20, 83, 0);
        if (waitingTouch) {
            Game.hintAnim.advance();
            Game.hintAnim.drawWithFlags(graphics, 20 + slotPositions[0] + 18, 58 + slotPositions[1] + 18, 0);
            if (Game.hintAnim.isFinished()) {
                waitingTouch = false;
            }
        }
    }

    /**
     * Empties the forge, drops every bag reserve and, on the forge screen, turns on partialSell
     * and places the bag item at forgeSlot with amount.
     */
    public static void selectForForge(int bagSlot, int forgeSlot, int amount) {
        GameItem item = Game.bag.getItem(bagSlot, false);
        Game.forgeGrid.items.clear();
        Game.bag.clearReserved();
        if (Game.isState(Game.STATE_ITEMS) && 3 == Game.screenMode) {
            Game.bag.partialSell = true;
            if (item != null) {
                placeInForge(item, forgeSlot, amount);
            }
        }
    }

    /**
     * As selectForForge, but a mode other than 0 keeps what is already placed.
     */
    public static void selectForForgeKeep(int bagSlot, int forgeSlot, int amount, int mode) {
        GameItem item = Game.bag.getItem(bagSlot, false);
        if (mode == 0) {
            Game.forgeGrid.items.clear();
            Game.bag.clearReserved();
        }
        if (Game.isState(Game.STATE_ITEMS) && 3 == Game.screenMode) {
            Game.bag.partialSell = true;
            if (item != null) {
                placeInForge(item, forgeSlot, amount);
            }
        }
    }

    /**
     * On the forge screen, empties the forge, drops the reserves and leaves.
     */
    public static void clearForge() {
        if (Game.isState(Game.STATE_ITEMS) && 3 == Game.screenMode) {
            Game.forgeGrid.items.clear();
            Game.bag.clearReserved();
            Game.leaveScreen();
        }
    }

    /**
     * Draws the open menu as numbered lines "1.", "2." from the option text ids.
     */
    public static void paintMenu(Graphics graphics) {
        if (menuOptions != null) {
            int count;
            String[] lines = new String[count = menuOptions.length];
            for (int i = 0; i < count; i++) {
                lines[i] = (i + 1) + "." + Game.text(0, menuOptions[i]);
            }
            UiPainter.drawMessageBoxDefault(graphics, lines, 200, menuIndex, true, true);
        }
    }

    /**
     * Number keys pick and run an option at once (key 1 is index 0); otherwise arrows or touch
     * move the highlight, confirm runs it, and back closes or returns to popup 5.
     */
    public static void handleMenuInput() {
        if (menuOptions == null) {
            return;
        }
        int count = menuOptions.length;
        int digit;
        if ((digit = Game.numberKey() - 1) >= 0 && digit < count) {
            menuIndex = digit;
            runMenuOption();
            return;
        }
        touchMenu(count, 0);
        moveMenuCursor(count);
        if (Game.isKeyPressed(196608)) {
            runMenuOption();
            Game.touchFire = false;
            // The storage money menu has no grid to return to, so it closes.
            if (Game.screenMode == 6 && Game.focusGrid == null) {
                Game.popupMode = 0;
            }
            Game.redraw = 3;
            return;
        }
        if (Game.isKeyPressed(262144)) {
            if (menuReturn == 18) {
                Game.popupMode = 5;
            } else {
                Game.popupMode = 0;
            }
            Game.redraw = 3;
        }
    }

    /**
     * Moves the highlight with wrap-around: up from 0 goes to count - 1, down from the last to 0.
     */
    public static void moveMenuCursor(int count) {
        int last = count - 1;
        if (Game.isKeyPressed(16384)) {
            menuIndex = menuIndex - 1 < 0 ? last : menuIndex - 1;
            return;
        }
        if (Game.isKeyPressed(32768)) {
            menuIndex = menuIndex + 1 > last ? 0 : menuIndex + 1;
        }
    }

    /**
     * Runs the first option of a set at once.
     */
    private static void runMenu(int[] options, int unused) {
        menuOptions = options;
        menuIndex = 0;
        runMenuOption();
    }

    /**
     * Acts on the highlighted option; an index past the end does nothing. The focus selection is
     * refreshed first, so currentItem matches the cursor.
     */
    private static void runMenuOption() {
        if (menuIndex > menuOptions.length - 1) {
            return;
        }
        Game.redraw = 3;
        if (Game.focusGrid != null) {
            Game.focusGrid.updateSelection();
        }
        switch (menuOptions[menuIndex]) {
            case 44:
                if (menuReturn == 18) {
                    Game.popupMode = 5;
                    return;
                }
                Game.popupMode = 0;
                return;
            case 62:
                // Use: outside screen 8, visible items are checked for usability and level, then
                // sent; hidden items open the companion view. In screen 8, hidden items are used
                // on the selected companion.
                if (Game.screenMode != 8) {
                    if (!currentItem.isHidden()) {
                        int allowed;
                        if (!currentItem.isUsable()) {
                            openConfirm(Game.text(968), 0, -1);
                            allowed = 0;
                        } else if (currentItem.requiredLevel > Game.hero.level) {
                            openConfirm(Game.text(969), 0, -1);
                            allowed = 0;
                        } else {
                            allowed = 1;
                        }
                        if (allowed != 0) {
                            // At guide step 4 the guide progress is reported first.
                            if (Game.guideStep == 4 && !Game.guideFinished) {
                                Game.net.sendGuideStep(4);
                            }
                            Game.net.sendUse(currentItem.typeId, currentItem.slot);
                            Game.setLoadingState(3);
                        }
                    } else {
                        Game.net.sendOpenCompanion();
                        Companion.setSubMode(2);
                    }
                    // a refusal's message (popup 4) stays open
                    if (Game.popupMode == 1) {
                        Game.popupMode = 0;
                    }
                    Game.redraw = 3;
                    return;
                }
                if (currentItem.isHidden()) {
                    Game.net.sendCompanionUse(Companion.selectedId, currentItem.typeId, currentItem.slot);
                }
                Game.popupMode = 0;
                Game.redraw = 3;
                return;
            case 63:
                // Discard: a stack asks the amount (action 3), a single item confirms.
                if (currentItem.count > 1) {
                    openAmountPrompt(Game.text(1025), 3, 1, currentItem.count, false, false);
                    return;
                }
                openConfirm(Game.text(1026), 3, -1);
                return;
            case 65:
                // Equip; in screen 8 it equips the selected companion.
                if (Game.screenMode != 8) {
                    Game.net.sendEquip(currentItem.typeId, currentItem.slot);
                    Game.setLoadingState(3);
                    // the item leaves its cell, as a worn one does (62): its menu closes
                    Game.popupMode = 0;
                    return;
                }
                Game.net.sendCompanionEquip(Companion.selectedId, currentItem.typeId, currentItem.slot);
                return;
            case 66:
                // Applies pendingItem to the picked slot and, from the filtered view, returns
                // focus to the bag.
                if (pendingItem != null && currentItem != null) {
                    Game.net.sendApply(pendingItem, currentItem.slot);
                    if (Game.leftGrid == Game.filterGrid) {
                        Game.focusGrid = Game.leftGrid = Game.bag;
                        Game.popupMode = 0;
                    }
                    Game.redraw = 3;
                    return;
                }
                break;
            case 67:
                if (currentItem == null) {
                    return;
                }
                // Items with flag 0x4000 go to the companion: in screen 8 directly (type 30029
                // opens dialog 13), elsewhere by opening the companion view.
                if ((currentItem.flags & 0x4000) == 16384) {
                    if (Game.screenMode == 8) {
                        if (currentItem.typeId == 30029) {
                            InputForm.showDialog((byte) 13);
                            return;
                        }
                        Game.net.sendCompanionItem(currentItem, Companion.selectedId);
                        Game.popupMode = 0;
                        return;
                    }
                    Game.net.sendOpenCompanion();
                    Companion.setSubMode(1);
                    return;
                }
                // Type 30108 starts picking a target: popup 5 with option 66, and the left grid
                // shows bag consumables of grade 1 with a count, packed from slot 0. Later bag
                // changes repack it through refreshFilterGrid, which uses a different rule.
                if (currentItem.typeId == 30108) {
                    Game.popupMode = 5;
                    Game.leftGrid = Game.filterGrid;
                    menuOptions = menuSets[18];
                    menuReturn = 18;
                    pendingItem = currentItem;
                    if (Game.leftGrid == Game.filterGrid) {
                        int size = Game.bag.slotCount;
                        if (Game.filterGrid == null) {
                            Game.filterGrid = new ItemGrid(0, size, 2);
                            Game.filterGrid.layout(4, 6, 262, 103);
                        } else {
                            Game.filterGrid.clear();
                            Game.filterGrid.items.clear();
                        }
                        int next = 0;
                        for (int i = 0; i < size; i++) {
                            GameItem item;
                            if ((item = Game.bag.getItem(i, false)) != null && item.isConsumable() && item.grade == 1 && item.count > 0) {
                                Game.filterGrid.putItem(item, next);
                                next++;
                            }
                        }
                        ItemGrid filtered = Game.filterGrid;
                        Game.leftGrid = filtered;
                        Game.focusGrid = filtered;
                        filtered.updateSelection();
                    }
                    return;
                }
                // Any other item is used on Game.interactTarget.
                Game.net.sendUseOn(currentItem, Game.interactTarget);
                Game.popupMode = 0;
                return;
            case 193:
                // Trade take-back: stacks of grade 0 ask the amount (action 8); anything else
                // returns 1.
                if (currentItem.count > 1 && currentItem.grade == 0) {
                    openAmountPrompt(Game.text(1030), 8, 1, currentItem.count, false, false);
                    return;
                }
                transfer(false, Game.tradeGrid, currentItem, 1);
                return;
            case 194:
                // Storage transfer direction 1; stacks ask the amount (action 11).
                if (currentItem.count > 1) {
                    openAmountPrompt(Game.text(1031), 11, 1, currentItem.count, false, false);
                    return;
                }
                Game.net.sendStorageTransfer((byte) 1, currentItem.typeId, currentItem.slot, 1);
                Game.popupMode = 0;
                Game.setLoadingState(3);
                return;
            case 195:
                if (currentItem.count > 1) {
                    openAmountPrompt(Game.text(1032), 12, 1, currentItem.count, false, false);
                    return;
                }
                Game.net.sendStorageTransfer((byte) 0, currentItem.typeId, currentItem.slot, 1);
                Game.popupMode = 0;
                Game.setLoadingState(3);
                return;
            case 196:
                // Forge place and take-out.
                placeInForge(currentItem, -1, -1);
                return;
            case 197:
                takeFromForge(currentItem);
                return;
            case 198:
                InputForm.showDialog((byte) 11);
                return;
            case 199:
                InputForm.showDialog((byte) 12);
                return;
            case 200: {
                // On a badge tab with bit 2 the item is bought one at a time.
                if (isShopList() && hasBadge && (tabFlags[selectedTab] & 2) == 2) {
                    currentItem.maxStack = 1;
                }
                if (currentItem.maxStack <= 1) {
                    openConfirm(GameUtils.formatTwo(Game.text(1019), String.valueOf(currentItem.price), currentItem.name), 1, -1);
                    return;
                }
                // Stackable buys need at least one unit affordable; the prompt starts at the full
                // count for items that default to max, else 1, with currentItem.count as the
                // limit.
                if (shopFunds < currentItem.price) {
                    Game.showToast(Game.text(1505) + UiPainter.slotLabels[phase] + Game.text(1506));
                    Game.popupMode = 0;
                    return;
                }
                short initial = currentItem.defaultsToMax() ? currentItem.count : (short) 1;
                openAmountPrompt(Game.text(1020) + currentItem.price, 1, initial, currentItem.count, false, true);
                return;
            }
            case 201:
                Game.net.sendReject();
                Game.lockInput();
                Game.popupMode = 0;
                Game.redraw = 3;
                return;
            case 202:
                Game.net.sendAccept();
                Game.lockInput();
                Game.popupMode = 0;
                Game.redraw = 3;
                return;
            case 203:
                // Routes 18 and 19: equipment confirms, other items ask the amount.
                if (currentItem.kind == 1) {
                    openConfirm(GameUtils.formatTwo(Game.text(1023), String.valueOf(currentItem.price), currentItem.name), 18, -1);
                    return;
                }
                openAmountPrompt(Game.text(1020) + currentItem.price, 18, 1, currentItem.count, false, true);
                return;
            case 204:
                if (currentItem.kind == 1) {
                    openConfirm(GameUtils.formatTwo(Game.text(1024), String.valueOf(currentItem.price), currentItem.name), 19, -1);
                    return;
                }
                openAmountPrompt(Game.text(1020) + currentItem.price, 19, 1, currentItem.count, false, true);
                return;
            case 225:
                openDetail(false, true);
                // Opening the detail also resets the drag offsets.
                dragOffset = 0;
                dragDeltaY = 0;
                return;
            case 226:
                // Toggles the forge cursor's slot as selectedSlot.
                selectedSlot = selectedSlot == Game.forgeGrid.cursor ? -1 : Game.forgeGrid.cursor;
                Game.popupMode = 0;
                System.out.println("s_ItemBeChoose = " + selectedSlot);
                return;
            case 227:
                Game.net.sendArrange();
                Game.popupMode = 0;
                Game.redraw = 3;
                return;
            case 228:
                Game.net.sendArrangeAll();
                Game.popupMode = 0;
                Game.redraw = 3;
                return;
            case 238:
                if (Game.focusGrid == Game.equipGrid) {
                    Game.net.sendBindOption(currentItem, false, (byte) 1);
                    return;
                }
                Game.net.sendBindOption(currentItem, false, (byte) 0);
                return;
            case 239:
                Game.net.sendBindOption(null, true, (byte) 0);
                return;
            case 265: {
                GameItem shopItem;
                // Sell: buy-back takes the shop's price; sellPrice 0 refuses with a toast; stacks
                // ask the amount (action 2), single items confirm with price, currency label and
                // name.
                if (isBuyBackMode() && currentItem.flags == 1073741824 && (shopItem = Game.rightGrid.findByType(currentItem.typeId)) != null) {
                    currentItem.sellPrice = shopItem.price;
                }
                if (currentItem.sellPrice == 0) {
                    Game.showToast(Game.text(1507));
                    Game.popupMode = 0;
                    return;
                }
                if (currentItem.count > 1) {
                    openAmountPrompt(Game.text(1021) + currentItem.sellPrice, 2, 1, currentItem.count, false, false);
                    return;
                }
                openConfirm(GameUtils.formatThree(Game.text(1022), String.valueOf(currentItem.sellPrice),
                        UiPainter.slotLabels[currentItem.currency], currentItem.name), 2, -1);
                return;
            }
            case 287:
                Game.net.sendAction(2);
                lastUsed = currentItem;
                return;
            case 288:
                Game.net.sendAction(1);
                lastUsed = currentItem;
                return;
            case 291:
                PlayerMenu.selectedPlayer = Game.hero;
                Game.net.sendMenu(291);
                Game.popupMode = 0;
                return;
            case 293:
                if (currentItem != null) {
                    Game.net.sendAction(4);
                    lastUsed = currentItem;
                    return;
                }
                break;
            case 294:
                if (currentItem != null) {
                    Game.net.sendAction(3);
                    lastUsed = currentItem;
                    return;
                }
                break;
            case 314: {
                // Offer in trade: grade 1 is refused; more than one unreserved asks the amount
                // (action 7); a single item needs a free trade slot.
                if (currentItem.grade == 1) {
                    openConfirm(Game.text(1027), 0, -1);
                    return;
                }
                int available;
                if ((available = currentItem.count - currentItem.reserve) > 1) {
                    openAmountPrompt(Game.text(1028), 7, 1, available, false, false);
                    return;
                }
                if (Game.tradeGrid.findSlotFor(currentItem) == -1) {
                    openConfirm(Game.text(1029), 0, -1);
                    return;
                }
                transfer(true, Game.tradeGrid, currentItem, 1);
                return;
            }
            case 438:
                // Grade 1 is refused with a toast; anything else opens dialog 53.
                if (currentItem.grade == 1) {
                    Game.showToast(Game.text(802));
                } else {
                    InputForm.showDialog((byte) 53);
                }
                Game.popupMode = 0;
                return;
            case 439:
                // Special request 1 or 2, by the same attributes that added option 439.
                if (currentItem.hasAttribute(67108864)) {
                    Game.net.sendSpecial((byte) 1);
                    return;
                }
                if (currentItem.hasAttribute(32768)) {
                    Game.net.sendSpecial((byte) 2);
                    return;
                }
                break;
            case 473:
                System.out.println("s_ItemBeChoose = " + Game.text(0, 473) + "   \u53d1\u9001\u6279\u91cf\u5408\u6210\u8bf7\u6c42");
                Game.net.sendBatchCompose(currentItem.typeId);
                return;
            case 474:
                Game.net.sendCompose(currentItem);
                Game.popupMode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Returns {cell width, cell height, gap x, gap y}: 37, 37, 6, 6, or 158, 49, -2, 6 for shop
     * lists, matching what paintSlots draws.
     */
    public final int[] cellMetrics() {
        int[] metrics = new int[]{37, 37, 6, 6};
        if (Game.screenMode == 5 && this != Game.leftGrid) {
            metrics[3] = 6;
        } else if (isShopList()) {
            metrics[0] = 158;
            metrics[1] = 49;
            metrics[2] = -2;
            metrics[3] = 6;
        }
        return metrics;
    }

    /**
     * Places a bag item in the forge: checks that some open slot accepts it (key attribute, not
     * masked) and still has room, works out how many fit the first slot whose key holds all the
     * item's flag bits, asks the amount when more than one could go and none was given, then moves
     * it with transferTo.
     */
    public static void placeInForge(GameItem item, int targetSlot, int amount) {
        // Only one attribute 8192 item is kept: the first one found is taken out first.
        if (shopType != 4 && item.hasAttribute(8192) && boughtCount > 0) {
            ItemGrid forge = Game.forgeGrid;
            int i = 0;
            GameItem existing;
            while (true) {
                if (i >= forge.slotCount) {
                    existing = null;
                    break;
                }
                GameItem candidate;
                if ((candidate = forge.getItem(i, false)) != null && candidate.hasAttribute(8192)) {
                    existing = candidate;
                    break;
                }
                i++;
            }
            if (existing != null) {
                takeFromForge(existing);
            }
        }
        ItemGrid forgeGrid = Game.forgeGrid;
        int[] fill = new int[2];
        fill[0] = 0;
        fill[1] = 0;
        if (item != null) {
            for (int i = 0; i < forgeGrid.slotCount; i++) {
                // Example: two accepting slots of capacity 5, one holding 5, give fill {5, 10}, so
                // there is room.
                if (slotKeys[i] >= 0 && item.hasAttribute(slotKeys[i]) && (slotMasks[i] == 0 || !item.hasAttribute(slotMasks[i]))) {
                    GameItem stack;
                    if ((stack = forgeGrid.getItem(i, false)) != null) {
                        fill[0] += stack.count;
                    }
                    fill[1] += slotCapacities[i];
                }
            }
        }
        if (fill[1] == 0) {
            openConfirm(Game.text(1035), 0, -1);
            return;
        }
        if (fill[0] >= fill[1]) {
            openConfirm(Game.text(1036), 0, -1);
            return;
        }
        int flags = item.flags;
        int space;
        int slot = 0;
        while (true) {
            if (slot >= forgeGrid.slotCount) {
                space = 0;
                break;
            }
            // Example: key 0x1F accepts flags 0x12, since 0x1F & 0x12 = 0x12; key 0x10 does not.
            if (slotKeys[slot] < 0 || (slotKeys[slot] & flags) != flags) {
                slot++;
                continue;
            }
            short used = 0;
            GameItem stack;
            if ((stack = forgeGrid.getItem(slot, false)) != null) {
                used = stack.count;
            }
            space = slotCapacities[slot] - used;
            break;
        }
        // The count is capped by the unreserved part: space 5, count 9, reserve 6 gives 3.
        int count = space;
        int available = item.count - item.reserve;
        if (count > available) {
            count = available;
        }
        if (count > 1 && amount == -1) {
            openAmountPrompt(Game.text(1037), 15, 1, count, false, false);
            return;
        }
        // A given amount is moved as is; with none given only one can go, so 1 is moved.
        int toMove = amount == -1 ? 1 : amount;
        if (Game.forgeGrid.findSlotFor(item) == -1) {
            openConfirm(Game.text(1038), 0, -1);
            return;
        }
        if (transferTo(true, Game.forgeGrid, item, toMove, false, targetSlot) && slotFlag == 1) {
            Game.lockInput();
            Game.net.sendForgeState(shopType, false, (byte) 0);
        }
    }

    /**
     * Takes an item out of the forge, asking the amount for stacks (action 16). For shop types 7,
     * 8 and 9, removing a single item with groupCount above 0 also returns every other forge
     * stack.
     */
    public static void takeFromForge(GameItem item) {
        if (item.count > 1) {
            openAmountPrompt(Game.text(1039), 16, 1, item.count, false, false);
            return;
        }
        if (transfer(false, Game.forgeGrid, item, 1)) {
            if ((shopType == 7 || shopType == 8 || shopType == 9) && item.groupCount > 0) {
                for (int i = 0; i < Game.forgeGrid.slotCount; i++) {
                    GameItem other;
                    if ((other = Game.forgeGrid.getItem(i, false)) != null) {
                        transfer(false, Game.forgeGrid, other, other.count);
                    }
                }
            }
            if (slotFlag == 1) {
                Game.lockInput();
                Game.net.sendForgeState(shopType, false, (byte) 0);
            }
        }
    }

    /**
     * Builds touch boxes once per grid: equipment and companion cells are squares with the height
     * of frame 154 (equipment ones 2 pixels up and left of the cell), forge boxes are frame rects
     * of sprite 104 moved by 20, 83 as paintForge draws them.
     */
    public final void buildHitBoxes() {
        if (kind == 1) {
            if (equipHitBoxes == null) {
                equipHitBoxes = new int[15][4];
                for (int i = 0; i < 15; i++) {
                    equipHitBoxes[i][0] = equipPositions[i][0] - 2;
                    equipHitBoxes[i][1] = equipPositions[i][1] - 2;
                    equipHitBoxes[i][2] = Game.sprites.frameHeight(154);
                    equipHitBoxes[i][3] = equipHitBoxes[i][2];
                }
            }
            return;
        }
        if (kind == 3) {
            if (companionHitBoxes == null) {
                companionHitBoxes = new int[5][4];
                for (int i = 0; i < 5; i++) {
                    companionHitBoxes[i][0] = ScreenLayout.companionSlotPositions[i][0];
                    companionHitBoxes[i][1] = ScreenLayout.companionSlotPositions[i][1];
                    companionHitBoxes[i][2] = Game.sprites.frameHeight(154);
                    companionHitBoxes[i][3] = companionHitBoxes[i][2];
                }
            }
            return;
        }
        if (kind == 2) {
            if (forgeHitBoxes == null) {
                forgeHitBoxes = new int[10][4];
                for (int i = 0; i < 10; i++) {
                    Game.sprites.getFrameRect(104, i, forgeHitBoxes[i], 0);
                    forgeHitBoxes[i][0] += 20;
                    forgeHitBoxes[i][1] += 83;
                }
            }
        }
    }

    /**
     * Moves the cursor to a tapped cell and returns true when a tap landed on this grid; false
     * when input is locked or nothing was hit. Tapping the focused cursor again sets
     * Game.touchRepeat (equipment and paged grids) or Game.touchFire (forge and companion)
     * instead.
     */
    public final boolean handleTouch() {
        if (Game.isInputLocked()) {
            return false;
        }
        if (kind == 1) {
            if (equipHitBoxes == null) {
                return false;
            }
            for (int i = 0; i < 15; i++) {
                if (i != 13 && Game.isTouched(equipHitBoxes[i])) {
                    if (cursor == i && Game.focusGrid == this) {
                        Game.touchRepeat = true;
                    } else {
                        cursor = i;
                    }
                    Game.redraw = 3;
                    updateSelection();
                    return true;
                }
            }
        }
        if (kind == 3) {
            if (companionHitBoxes == null) {
                return false;
            }
            for (int i = 0; i < 5; i++) {
                if (Game.isTouched(companionHitBoxes[i])) {
                    if (cursor == i && Game.focusGrid == this) {
                        Game.touchFire = true;
                    } else {
                        cursor = i;
                    }
                    Game.redraw = 3;
                    updateSelection();
                    return true;
                }
            }
        } else {
            if (kind == 2) {
                for (int i = 0; i < 10; i++) {
                    if (Game.isTouched(forgeHitBoxes[i])) {
                        if (cursor == i && Game.focusGrid == this) {
                            Game.touchFire = true;
                        } else {
                            // Closed forge slots cannot be selected.
                            if (!isSlotOpen(i)) {
                                return false;
                            }
                            cursor = i;
                        }
                        updateSelection();
                        Game.redraw = 3;
                        return true;
                    }
                }
                return false;
            }
            int[] metrics = cellMetrics();
            if (Game.tappedIn(originX, originY, columns * (metrics[0] + metrics[2]), rows * (metrics[1] + metrics[3]))) {
                int column = (Game.pressX - originX) / (metrics[0] + metrics[2]);
                int row = (Game.pressY - originY) / (metrics[1] + metrics[3]);
                // Example: 6 columns, scrollRow 4, tap on row 1 column 2: 24 + 6 + 2 = 32.
                int index = scrollRow * columns + row * columns + column;
                // Taps beyond the maximum are swallowed. The bag's locked cells below bagMaxSlots
                // can be selected, and confirming one offers expansion.
                if (this == Game.warehouse) {
                    if (index > warehouseMaxSlots - 1) {
                        return true;
                    }
                } else if (this == Game.bag) {
                    if (index > bagMaxSlots - 1) {
                        return true;
                    }
                } else if (index > slotCount - 1) {
                    return true;
                }
                if (cursor == index && Game.focusGrid == this) {
                    Game.touchRepeat = true;
                } else {
                    cursor = index;
                }
                Game.redraw = 3;
                updateSelection();
                return true;
            }
        }
        return false;
    }

    /**
     * Touch arrows for the amount: left below 1 wraps to the limit, right past it to 1.
     */
    public static void handleAmountArrows(int limit) {
        int[][] arrows = Game.arrowButtons(2, 288, 183, 58, 22, 16);
        for (int i = 0; i < 2; i++) {
            if (Game.pointInBox(Game.pointerX, Game.pointerY, arrows[i])) {
                if (0 == i) {
                    if (--promptValue <= 0) {
                        promptValue = limit;
                        return;
                    }
                } else if (++promptValue > limit) {
                    promptValue = 1;
                }
                return;
            }
        }
    }

    /**
     * Clears Game.touchFire, then on a touched option either highlights it or, when it is already
     * highlighted, sets touchFire.
     */
    public static void touchMenu(int count, int unused) {
        Game.touchFire = false;
        int touched;
        if ((touched = Game.touchedOption(count, 0)) != -1) {
            if (menuIndex == touched) {
                Game.touchFire = true;
                return;
            }
            menuIndex = touched;
            Game.redraw = 3;
        }
    }

    /**
     * end and start count the slots bought beyond the base after and before the purchase. Example:
     * bag at 30 of base 30, price 50, step 20, adding 2: end 2, start 0, so 2 × 50 + (4 - 2) × 20
     * / 2 = 120, that is 50 + 70.
     */
    private static int expansionCost(ItemGrid grid, int baseSlots, int basePrice, int priceStep, int added) {
        int end = grid.slotCount + added - baseSlots;
        int start = grid.slotCount - baseSlots;
        // each extra slot costs basePrice plus priceStep for every slot already bought
        return (end - start) * basePrice + (end * end - end - start * start + start) * priceStep / 2;
    }
}
