/*
 * Companion list screen and the per-companion sprite actor share this class. Static state holds
 * the list (items, activeIndex and the stats block read by load) and a small mode machine: mode 1
 * is the slot list, mode 4 an options menu over it, modes 5, 7 and 8 yes/no confirmations, and
 * mode 9 an amount prompt for unlocking slots. update reads keys and touches for the current mode
 * and then either switches mode through setMode or sends a request through Game.net. paint draws
 * the list and, for each mode, the overlay on top of it. Instances are list entries whose sprite,
 * offsets and style drive drawing and animation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Companion extends SpriteActor implements DrawingConstants {
    public int id;
    public int count;
    public int rank;
    public int kind;
    public String name;
    public byte shiftX;
    public byte shiftY;
    public byte style;
    public static String title;
    public static int state;
    /**
     * Filled by load; indices 0 to 33 are all written.
     */
    public static long[] stats = new long[34];
    /**
     * Companion entries in slot order; a row index below items.size() is an occupied slot.
     */
    public static Vector items = new Vector();
    /**
     * Row of the active entry, or -1 when none is active.
     */
    public static int activeIndex = -1;

    /**
     * Per-slot values indexed by slot number, which sumRange adds up for slots not yet unlocked.
     */
    public static int[] slotCosts = new int[]{0, 0, 400, 2000, 8000, 15000, 30000, 50000};
    public static int minCount = 2;
    public static int maxCount = 8;
    /**
     * Facing that step reads to pick the animation offset; starts at 4.
     */
    int direction = 4;
    /**
     * Last step passed to step, which tick reapplies.
     */
    int pendingStep = 0;

    // Sums the values of up to `slotCount` slots beginning at the first locked one.
    public static int sumRange(int slotCount) {
        // With unlockedSlots 2 and slotCount 2 the sum is 400 + 2000 = 2400. The count check comes
        // after the addition, so a slotCount of 0 or less still adds one slot, and the result is 0
        // once every slot is unlocked.
        int sum = 0;
        int count = 0;
        for (int i = MapUnit.unlockedSlots; i < maxCount; i++) {
            sum += slotCosts[i];
            count++;
            if (count >= slotCount) {
                break;
            }
        }
        return sum;
    }
    /**
     * Current screen mode; paint and update handle 1, 4, 5, 7, 8 and 9, and any other value draws
     * and does nothing.
     */
    private static int mode = 0;
    /**
     * Chosen by callers of setSubMode: in the list, 0 manages slots, 1 applies
     * ItemGrid.currentItem to the row and 2 sends a select request.
     */
    private static int subMode = 0;
    /**
     * Highlighted option in the menu or yes/no dialog; setMode resets it to 0.
     */
    private static int cursor = 0;
    /**
     * Option text ids for the entry menu. The two arrays differ only in the third entry, 95
     * against 102. Input handling always reads activeOptions.
     */
    private static int[] activeOptions = new int[]{94, 103, 95, 104, 96, 98, 100, 101};
    private static int[] idleOptions = new int[]{94, 103, 102, 104, 96, 98, 100, 101};
    /**
     * Row that requests act on; drawList overwrites it with Game.getSelectedRow() on every paint.
     */
    static short selectedId = (short) 0;
    /**
     * First row of the current page, pageIndex * rowsPerPage.
     */
    static int scrollOffset = 0;
    static String[] labels;
    // Companion stat row labels 0..32 (ItemGrid.paintStatsTable).
    static {
        labels = Labels.fromTable(Labels.COMPANION_TABLE, 0, 33);
    }

    /**
     * Each mode switch restarts the cursor at the first option and sets redraw to 3.
     */
    public static void setMode(int type) {
        mode = type;
        cursor = 0;
        Game.redraw = 3;
    }

    public static void setSubMode(int type) {
        subMode = type;
    }

    /**
     * Every handled mode draws the list first and then its own overlay, so the list stays visible
     * beneath menus and dialogs.
     */
    public static void paint(Graphics g) {
        switch (mode) {
            case 1:
                drawList(g);
                return;
            case 4:
                drawList(g);
                // activeOptions is shown when the highlighted row is the active entry, and
                // idleOptions otherwise. The two share a length, so cursor movement stays valid for
                // both.
                UiPainter.drawNumberedList(g, 2, activeIndex != -1 && selectedId == activeIndex ? activeOptions : idleOptions, 200, cursor, true, true);
                Game.redraw = 0;
                return;
            case 5:
                drawList(g);
                UiPainter.drawChoiceDialogSimple(g, Game.text(1489), Game.yesNoOptions, cursor, 140, true, "", true);
                return;
            case 7:
                drawList(g);
                UiPainter.drawChoiceDialogSimple(g, Game.text(531), Game.yesNoOptions, cursor, 140, true, "", true);
                return;
            case 8:
                drawList(g);
                UiPainter.drawChoiceDialogSimple(g, Game.text(1490), Game.yesNoOptions, cursor, 140, true, "", true);
                return;
            case 9:
                drawList(g);
                ItemGrid.paintAmountPrompt(g);
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing until Game.isInputReady(). Each mode handles its own keys; mask 262144 leads
     * back (closing the screen from the list), and the masks 196640 and 196608 act on the current
     * row or cursor.
     */
    public static void update() {
        int i;
        if (Game.isInputReady()) {
            int index;
            switch (mode) {
                case 1:
                    // touchFire is cleared each frame and set again only when the scroll list
                    // reports a touched row, so it holds just for that frame.
                    Game.touchFire = false;
                    if ((index = Game.listScroll.update()) != -1) {
                        Game.rowIndex = index;
                        selectedId = (short) index;
                        Game.touchFire = true;
                    }
                    // up and down step through the rows, wrapping at both ends
                    if (Game.isKeyPressed(16388) || Game.isKeyPressed(33024)) {
                        Game.pageIndex = 0;
                        // Adding maxCount - 1 under the modulo steps back one row: with maxCount
                        // 8, up from row 0 gives 7 and down from 7 gives 0.
                        Game.rowIndex = (Game.rowIndex + (Game.isKeyPressed(16388) ? maxCount - 1 : 1)) % maxCount;
                        Game.listScroll.selectedIndex = Game.rowIndex;
                    }
                    if (Game.isKeyPressed(262144)) {
                        subMode = 0;
                        Game.closeScreen();
                    } else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
                        switch (subMode) {
                            case 0:
                                // An occupied row opens the options menu; an empty row opens the
                                // amount prompt while locked slots remain.
                                if (Game.getSelectedRow() < items.size()) {
                                    setMode(4);
                                    break;
                                }
                                if (MapUnit.unlockedSlots < maxCount) {
                                    // The amount runs from 1 to the number of locked slots, for
                                    // example 1 to 6 with 2 of 8 unlocked.
                                    ItemGrid.openAmountPrompt(Game.text(1277), 29, 1, maxCount - MapUnit.unlockedSlots, false, true);
                                    ItemGrid.currentItem = null;
                                    setMode(9);
                                    break;
                                }
                                break;
                            case 1:
                                // Only occupied rows accept an item. Type 30029 opens input dialog
                                // 13, type 6012 asks for confirmation in mode 8, and any other
                                // type is sent at once; with no item held, a message is shown.
                                if (Game.getSelectedRow() < items.size()) {
                                    if (ItemGrid.currentItem != null) {
                                        if (ItemGrid.currentItem.typeId != 30029) {
                                            if (ItemGrid.currentItem.typeId != 6012) {
                                                Game.net.useItemOn(ItemGrid.currentItem, selectedId);
                                                break;
                                            } else {
                                                setMode(8);
                                                break;
                                            }
                                        } else {
                                            InputForm.showDialog((byte) 13);
                                            break;
                                        }
                                    } else {
                                        Game.showMessage(Game.text(1488));
                                        break;
                                    }
                                }
                                break;
                            case 2:
                                Game.net.selectEntry(selectedId);
                                break;
                        }
                    }
                    // The list is marked for redraw after every input frame, even when nothing
                    // changed.
                    Game.redraw = 3;
                    return;
                case 4:
                    // Touch is checked before the up and down keys move the cursor.
                    selectIndex(activeOptions.length, 0);
                    moveCursor(activeOptions.length);
                    if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
                        // The option id, not the cursor position, picks the action.
                        switch (activeOptions[cursor]) {
                            case 94:
                                Game.net.openEntry(0, selectedId);
                                break;
                            case 95:
                                // The same option activates any other row and deactivates the row
                                // that is already active.
                                if (selectedId != activeIndex) {
                                    Game.net.activateEntry(selectedId);
                                    break;
                                } else {
                                    Game.net.deactivateEntry(selectedId);
                                    break;
                                }
                            case 96:
                                Game.net.resetEntry(selectedId);
                                break;
                            case 98:
                                Game.net.trainEntry(selectedId);
                                break;
                            case 99:
                                InputForm.showDialog((byte) 13);
                                break;
                            case 100:
                                setMode(7);
                                break;
                            case 101:
                                setMode(1);
                                break;
                            case 103:
                                Game.net.selectEntry(selectedId);
                                break;
                            case 104:
                                setMode(5);
                                break;
                        }
                    } else if (Game.isKeyPressed(262144)) {
                        setMode(1);
                    }
                    Game.redraw = 3;
                    return;
                case 5:
                    // Modes 5, 7 and 8 share one pattern: cursor 0 confirms, cursor 1 returns to
                    // the options menu, and back returns to the list.
                    selectIndex(Game.yesNoOptions.length, 0);
                    moveCursor(Game.yesNoOptions.length);
                    if (Game.isKeyPressed(262144)) {
                        setMode(1);
                        return;
                    } else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
                        if (cursor == 0) {
                            // Upgrading needs a positive amount of hero resource 2097152; without
                            // it a message is shown and the dialog stays open.
                            if (Game.hero.getResource(2097152) > 0) {
                                Game.net.upgradeEntry(selectedId, 0);
                                setMode(1);
                                return;
                            }
                            Game.showMessage(Game.text(1251));
                            return;
                        } else if (cursor == 1) {
                            setMode(4);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                case 7:
                    selectIndex(Game.yesNoOptions.length, 0);
                    moveCursor(Game.yesNoOptions.length);
                    if (Game.isKeyPressed(262144)) {
                        setMode(1);
                        return;
                    } else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
                        if (cursor == 0) {
                            Game.net.releaseEntry(selectedId);
                            setMode(1);
                            return;
                        } else if (cursor == 1) {
                            setMode(4);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                case 8:
                    selectIndex(Game.yesNoOptions.length, 0);
                    moveCursor(Game.yesNoOptions.length);
                    if (Game.isKeyPressed(262144)) {
                        setMode(1);
                        return;
                    } else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
                        if (cursor == 0) {
                            Game.net.resetEntry(selectedId);
                            setMode(1);
                            return;
                        } else if (cursor == 1) {
                            setMode(4);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                case 9:
                    // The amount prompt handles its own input and results.
                    ItemGrid.handleAmountPrompt();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Draws the slot table: headers, then one 56-pixel row for each slot up to maxCount inside a
     * 403 by 225 clip at (119, 82), shifted by listScroll.offset.
     */
    private static void drawList(Graphics g) {
        UiPainter.drawDialog(g, true, 4, 5, Game.text(0, 454));
        UiPainter.drawPanelBasic(g, 115, 50, 410, 260, false, "", false);
        MarkupText.useImageFont(g, -4426732, -13032703, 4);
        MarkupText.drawAligned(g, Game.text(0, 268), 190, 66, 2);
        MarkupText.drawAligned(g, Game.text(523), 260, 66, 2);
        MarkupText.drawAligned(g, Game.text(279), 450, 66, 2);
        MarkupText.drawAligned(g, Game.text(524), 335, 66, 2);
        int showCount = maxCount;
        int width = 402;
        int height = 225;
        int size = items.size();
        selectedId = (short) Game.getSelectedRow();
        MarkupText.useImageFont(g, 16179625, 16772818, -1);
        // pageCount counts five rows per page of unlocked slots: 2 unlocked gives 1 page, 6 give
        // 2.
        Game.pageCount = ((MapUnit.unlockedSlots + -1) / 5) + 1;
        Game.rowsPerPage = 4;
        scrollOffset = Game.pageIndex * Game.rowsPerPage;
        g.setClip(119, 82, width + 1, height);
        // Every row is placed from baseY, so scrolling only changes listScroll.offset.
        int baseY = 82 + Game.listScroll.offset;
        UiPainter.drawSegmentedBar(g, 119, baseY, 402, 56 * showCount, showCount, new int[]{1, 0});
        Game.listScroll.paint(g);
        Game.listScroll.drawScrollBar(g);
        int i = 0;
        while (true) {
            int row = i;
            // Every slot up to maxCount gets a row. Filled rows draw the item details, and rows
            // past unlockedSlots get the locked text in place of a box.
            if (row < showCount) {
                if (row < size) {
                    SpriteSheet sheet = lookupItem(((Companion) items.elementAt(row)).id);
                    ((Companion) items.elementAt(row)).offsetX = 147 - (sheet == null ? 0 : sheet.getFrameX(0, 0));
                    ((Companion) items.elementAt(row)).offsetY = baseY + 56 + ((row - scrollOffset) * 56);
                    if (((Companion) items.elementAt(row)).sprite != null) {
                        ((Companion) items.elementAt(row)).drawSprite(g, ((Companion) items.elementAt(row)).offsetX, ((Companion) items.elementAt(row)).offsetY);
                        ((Companion) items.elementAt(row)).advanceFrame();
                    }
                    String tier = tierName(((Companion) items.elementAt(row)).rank);
                    MarkupText.useImageFont(g, -597591, -10663380, 4);
                    // Text sits 33 pixels below its row top; row 1 on page 0 with no scroll gives
                    // y = 82 + 5 + 56 + 28 = 171.
                    MarkupText.drawAligned(g, tier, 260, (baseY + 5) + ((row - scrollOffset) * 56) + 28, 2);
                    MarkupText.drawAligned(g, Game.text(((Companion) items.elementAt(row)).kind + 1279), 335, (baseY + 5) + ((row - scrollOffset) * 56) + 28, 2);
                    MarkupText.drawAligned(g, ((Companion) items.elementAt(row)).count + Game.text(321), 450, (baseY + 5) + ((row - scrollOffset) * 56) + 28, 2);
                    // The active entry's name gets its own colour.
                    if (row == activeIndex) {
                        MarkupText.useImageFont(g, 48401, -10663380, 4);
                    } else {
                        MarkupText.useImageFont(g, -597591, -10663380, 4);
                    }
                    MarkupText.drawAligned(g, ((Companion) items.elementAt(row)).name, 190, (baseY + 5) + ((row - scrollOffset) * 56) + 28, 2);
                    MarkupText.setMode((byte) 1);
                }
                if (row < MapUnit.unlockedSlots) {
                    UiPainter.drawBox(g, 119, baseY + ((row - scrollOffset) * 56), 52, 52, 224, true, 942557518);
                } else {
                    MarkupText.drawText(g, Game.text(1491), 119, baseY + ((row - scrollOffset) * 56));
                }
                i = row + 1;
            } else {
                // Marks the screen as drawn once every row is painted.
                Game.redraw = 0;
                return;
            }
        }
    }

    /**
     * -1 marks an entry with no sprite; any other id is looked up in ImageCache.
     */
    private static SpriteSheet lookupItem(int id) {
        if (id == -1) {
            return null;
        }
        return ImageCache.getSprite(id);
    }

    /**
     * Wraps at both ends: up from 0 goes to len - 1, and down from len - 1 goes to 0.
     */
    private static void moveCursor(int len) {
        int last = len - 1;
        if (Game.isKeyPressed(16388)) {
            cursor = cursor - 1 < 0 ? last : cursor - 1;
        } else if (Game.isKeyPressed(33024)) {
            cursor = cursor + 1 > last ? 0 : cursor + 1;
        }
    }

    public Companion() {
        // Tags every instance with actor type 3.
        actorType = (byte) 3;
    }

    /**
     * The field order must match the stream exactly. stats[0] copies stats[3], indices 4 to 29 are
     * compact shorts, and 30 to 33 fill the rest of the 34-slot array. The final byte is read only
     * to keep the stream position.
     */
    public static void load(ByteReader reader) {
        // The title is a string whose length is given by the byte before it.
        title = reader.readString(0, reader.readByte());
        state = reader.readByte();
        // i starts at 2 but is incremented twice before the loop, so the loop begins at stats[4]
        // after slots 1 to 3 are read one by one.
        int i = 1 + 1;
        stats[1] = reader.readShort();
        i++;
        stats[2] = reader.readByte();
        i++;
        stats[3] = reader.readShort();
        stats[0] = stats[3];
        while (i <= 29) {
            stats[i] = reader.readCompactShort();
            i++;
        }
        // The loop leaves i at 30, so the last four reads fill slots 30 to 33.
        stats[i] = reader.readUnsignedInt();
        i++;
        stats[i] = reader.readUnsignedInt();
        i++;
        stats[i] = reader.readCompactShort();
        i++;
        stats[i] = reader.readCompactShort();
        reader.readByte();
    }

    /**
     * Ranks 100-499, 500-699, 700-899, 900-990 and 991-1000 each have their own text; any other
     * rank, such as 50, gets text 537 followed by the number, giving text 537 plus "50".
     */
    public static String tierName(int rank) {
        if (rank >= 100 && rank <= 499) {
            return Game.text(247);
        }
        if (rank >= 500 && rank <= 699) {
            return Game.text(533);
        }
        if (rank >= 700 && rank <= 899) {
            return Game.text(534);
        }
        if (rank >= 900 && rank <= 990) {
            return Game.text(535);
        }
        if (rank < 991 || rank > 1000) {
            return Game.text(537) + rank;
        }
        return Game.text(536);
    }

    /**
     * direction 0 adds 1 to the animation, direction 4 subtracts 1 and others add 0; with the
     * default direction 4, step 0 plays animation 0 and step 1 plays animation 3. Without a sprite
     * nothing is recorded.
     */
    private void step(int to) {
        if (this.sprite != null) {
            int base = 0;
            if (this.direction == 0) {
                base = 1;
            } else if (this.direction == 4) {
                base = -1;
            }
            this.pendingStep = to;
            switch (to) {
                case 0:
                    setAnim(base + 1);
                    return;
                case 1:
                    setAnim(base + 4);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reapplies the recorded step on each call; values other than 0 and 1 do nothing.
     */
    public final void tick() {
        if (this.pendingStep == 1) {
            step(1);
        } else if (this.pendingStep == 0) {
            step(0);
        }
    }

    /**
     * Loads the sprite for the new id and starts animation 6; id -1 leaves no sprite, so the draw
     * methods skip this entry.
     */
    final void setId(int id) {
        this.id = id;
        this.sprite = lookupItem(id);
        setAnim(6);
    }

    final void drawSelf(Graphics g) {
        if (this.sprite != null) {
            // Converts world offsets to screen coordinates by subtracting the camera.
            int dx = this.offsetX - Game.cameraX;
            int dy = this.offsetY - Game.cameraY;
            // The top bit of style adds an icon, and the low four bits choose the colour set.
            if ((this.style >> 7) != 0) {
                Game.drawIcon(g, 34, dx, dy);
            }
            this.colorSet = this.style & 15;
            // Each drawn companion is counted in the status report, and its id is recorded there.
            StatusReport.counters[5]++;
            StatusReport.addLongSlot(this.id);
            drawSprite(g, dx, dy);
        }
    }

    /**
     * The name is drawn 58 pixels above offsetY less the frame height (18 here plus 40 at the draw
     * call). It is shifted one frame width left when flags is 1 and right otherwise. Any exception
     * while drawing is caught and the label is skipped.
     */
    final void drawLabel(Graphics g, int color, int shadowColor) {
        try {
            if (!(this.name == null || this.sprite == null)) {
                int w = this.sprite.frameWidth(0);
                int h = this.sprite.frameHeight(0);
                int sx = this.offsetX - Game.cameraX;
                int sy = this.offsetY - Game.cameraY - h - 18;
                if (this.flags == 1) {
                    sx -= w;
                } else {
                    sx += w;
                }
                UiPainter.drawShadowedText(g, this.name, sx, sy - 40, color, shadowColor);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A tap on the option already highlighted sets touchFire; a tap on another option only moves
     * the cursor and sets redraw to 3.
     */
    private static void selectIndex(int count, int arg) {
        int touched = Game.touchedOption(count, 0);
        if (touched != -1) {
            if (cursor == touched) {
                Game.touchFire = true;
                return;
            }
            cursor = touched;
            Game.redraw = 3;
        }
    }
}
