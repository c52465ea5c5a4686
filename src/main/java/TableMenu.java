/*
 * Holds one on-screen table as static state: rows of text cells, a column layout, a popup action
 * menu and a side panel with help text for the selected row. A caller sets listKind and calls
 * setLayout to fix the geometry and column boundaries, then adds rows whose cell count must match,
 * and needs scrollBar set (buildSkillRows creates one) before paint and handleInput run each
 * frame. state switches between browsing the table (0) and the popup menu (1). type decides which
 * column shows an icon and what confirming a menu entry does. Skill tables (type 0) build their
 * rows locally, while other tables request data through Game.net.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TableMenu {
    /**
     * 0 draws skill icons, 2, 3 and 5 draw sprite icons from the frame number in the cell, 4 draws
     * its icon in column 1 from cell 1, and 1 draws no icon; type also selects the confirm
     * handling in handleInput.
     */
    public static int type;
    public static int columnCount;
    public static Vector rows;
    /**
     * Holds columnCount + 1 x positions; columnX[i] and columnX[i + 1] bound column i.
     */
    private static int[] columnX;
    /**
     * The relative widths passed to setLayout, stored as the caller's own array.
     */
    private static int[] columnWidths;
    public static String title;
    public static String headerText;
    public static int listId;
    /**
     * Chooses the geometry in setLayout and is passed with help requests; kind 25 asks for help
     * through requestList instead.
     */
    public static int listKind;
    /**
     * Index of the selected tab in tabLabels (type 0) or altTabLabels (type 5); type 0 also uses
     * it as the skill stage filter.
     */
    public static int selectedIndex;
    public static String[] tabLabels;
    public static String[] altTabLabels;
    /**
     * 0 browses the table, and 1 shows the popup built from menuItems.
     */
    public static int state;
    /**
     * Parallel to menuItems: for types other than 0, the entry at cursor is the code sent or
     * switched on when a menu entry is confirmed.
     */
    public static int[] actionCodes;
    public static String[] menuItems;
    /**
     * Highlighted popup entry, wrapping between 0 and menuItems.length - 1.
     */
    private static int cursor;
    public static ScrollList scrollBar;
    public static int originX;
    public static int originY;
    /**
     * Table width in pixels; the table shows six rows of rowHeight each.
     */
    public static int width;
    public static int rowHeight;
    /**
     * Skill whose popup is open; it is set on confirm in a type 0 table and used by the popup
     * actions.
     */
    private static HeroSkill selectedSkill;
    /**
     * Last row for which help was requested, so each change of selection triggers at most one
     * request.
     */
    private static TableRow helpAsked;

    static {
        rows = new Vector();
        scrollBar = null;
        originX = 0;
        originY = 0;
        width = 0;
        rowHeight = 0;
    }

    /**
     * Empties the rows and drops the popup entries and titles. Layout, type and scrollBar are
     * kept, and columnCount is unchanged, so rows with the same cell count are still accepted
     * without calling setLayout again.
     */
    public static void clear() {
        rows.removeAllElements();
        actionCodes = null;
        menuItems = null;
        title = null;
        headerText = null;
    }

    /**
     * Searches the rows in order and skips null entries. When ids repeat, the first matching row
     * wins; null is returned when none match.
     */
    public static TableRow findRowById(int id) {
        for (int i = 0; i < rows.size(); i++) {
            TableRow row = (TableRow) rows.elementAt(i);
            if (row != null && row.id == id) {
                return row;
            }
        }
        return null;
    }

    /**
     * Sets the geometry from listKind first, then the column count and boundaries. Each width unit
     * gets width / total pixels, and each column also gets an equal share of the leftover pixels.
     * Example: widths {1, 2, 1} at width 246 and originX 98 give total 4, unitWidth 61 and
     * remainder 2 / 3 = 0, so columnX is 98, 159, 281, 342. Up to columnCount - 1 leftover pixels
     * stay unused.
     */
    public static void setLayout(String[] headers, int[] widths, int type) {
        // Any other listKind keeps the previous geometry.
        switch (listKind) {
            case 1:
            case 2:
            case 3:
            case 4:
                width = 0xf6; // 246
                rowHeight = 0x26; // 38
                originX = 0x62; // 98
                originY = 0x52; // 82
                break;
            case 6:
                width = 0xf6; // 246
                rowHeight = 0x26; // 38
                // Centres twice the width plus a 20-pixel gap within 640 pixels. Subtraction binds
                // before the shift, so (640 - 512) >> 1 = 64.
                originX = 0x280 - ((width << 1) + 20) >> 1;
                originY = 0x52; // 82
                break;
            case 20:
                originX = (Game.sprites.frameWidth(0xd3) + 8); // 211
                originY = 0x52; // 82
                width = 480;
                rowHeight = 0x24; // 36
                break;
            case 25:
                width = 0xf6; // 246
                rowHeight = 0x26; // 38
                originX = 0x62; // 98
                originY = 0x52; // 82
                break;
            default:
                break;
        }
        columnCount = headers.length;
        // On a mismatch the geometry and columnCount are already changed, but columnWidths, type
        // and columnX keep their earlier values. Later addRow calls are checked against the new
        // count.
        if (widths.length != columnCount) {
            GameUtils.print("row incorrect" + columnCount);
            return;
        }
        columnWidths = widths;
        TableMenu.type = type;
        columnX = new int[columnCount + 1];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            total += widths[i];
        }
        // An all-zero widths array makes total 0, and this division throws ArithmeticException.
        int unitWidth = width / total;
        int remainder = (width % total) / columnCount;
        int x = originX;
        columnX[0] = x;
        for (int i = 1; i < columnCount + 1; i++) {
            x += (widths[i - 1] * unitWidth) + remainder;
            columnX[i] = x;
        }
    }

    /**
     * Adds a row without help; the side panel requests the help when the row is selected.
     */
    public static void addRow(String[] cells, int id) {
        addRowWithHelp(cells, id, null);
    }

    public static void addRowWithHelp(String[] cells, int id, String help) {
        // Rows are accepted only with exactly columnCount cells, so setLayout must have run for
        // the same column count.
        if (cells.length != columnCount) {
            GameUtils.print("LINE DOES NOT MATCH!" + cells.length);
            return;
        }
        TableRow row = new TableRow();
        row.cells = cells;
        row.id = id;
        row.help = help;
        rows.addElement(row);
    }

    public static void refreshScroll() {
        // Six matches the number of rows the table area shows at once (rowHeight * 6 high).
        Game.initPaging(rows.size(), 6);
    }

    /**
     * State 1 draws the popup over the table, so the table stays visible behind it.
     */
    public static void paint(Graphics g) {
        switch (state) {
            case 0:
                paintContent(g);
                return;
            case 1:
                paintContent(g);
                UiPainter.drawMessageBoxDefault(g, menuItems, 200, cursor, true, true);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the dialog, header, row stripes and scroll bar, then every row's cells shifted by
     * scrollBar.offset and clipped to the six-row area. Afterwards, unless Game is in state 82 or
     * 83, it draws the side panel with two value panels and the selected row's help text.
     */
    private static void paintContent(Graphics g) {
        UiPainter.drawDialog(g, true, 4, 5, title);
        int selectedRow = scrollBar.selectedIndex;
        MarkupText.useImageFont(g, 16179625, 16772818, -1);
        UiPainter.drawLabeledBox(g, originX, originY - 33, width + 2, 33,
                204, true, -2013265920, headerText);
        UiPainter.drawBox(g, originX, originY, width + 2, rowHeight * 6, 204, true, 1207959552);
        g.setClip(originX, originY, width + 2, (rowHeight * 6) + 2);
        UiPainter.drawSegmentedBar(g, originX, originY + scrollBar.offset,
                width, rows.size() * rowHeight, rows.size(), columnWidths);
        scrollBar.paint(g);
        scrollBar.drawScrollBar(g);
        // column that shows an icon instead of text
        int iconColumn = 0;
        if (type == 4) {
            iconColumn = 1;
        }
        // Every row is drawn, including rows scrolled out of view; the clip set above hides them.
        for (int i = 0; i < rows.size(); i++) {
            TableRow row;
            if (i < rows.size() && (row = (TableRow) rows.elementAt(i)) != null) {
                for (int col = 0; col < columnCount; col++) {
                    // Type 1 has no icon column, so all of its columns are drawn as text.
                    if (col == iconColumn && type != 1) {
                        int iconX = originX + 6;
                        int iconY = originY + i * rowHeight + 3 + scrollBar.offset;
                        if (type == 0) {
                            HeroSkill item;
                            if ((item = HeroSkill.get(row.id)) != null) {
                                item.drawIcon(g, iconX, iconY, false);
                            }
                        } else if (type == 2) {
                            // The cell text must be a decimal number, or Integer.parseInt throws
                            // NumberFormatException out of paint.
                            int frame = Integer.parseInt(row.cells[col], 10);
                            Game.drawSprite(ImageCache.getSprite(25), g, frame, iconX, iconY, 0);
                        } else if (type == 3) {
                            int frame = Integer.parseInt(row.cells[col], 10);
                            ImageCache.getSprite(27).draw(g, frame, iconX, iconY, 0);
                        } else if (type == 4) {
                            // The icon is placed 12 pixels left of the midpoint of column 1.
                            int iconCenterX = columnX[iconColumn] + (columnX[iconColumn + 1] - columnX[iconColumn]) / 2;
                            // The frame is twice the number in cell 1 plus 8, so "3" selects frame
                            // 14.
                            int frame = (Integer.parseInt(row.cells[1], 10) << 1) + 8;
                            Game.drawSprite(ImageCache.getSprite(15), g, frame, iconCenterX - 12, iconY + 3, 0);
                        } else if (type == 5) {
                            int frame = Integer.parseInt(row.cells[col], 10);
                            Game.drawSprite(ImageCache.getSprite(33), g, frame, iconX, iconY, 0);
                        }
                    } else {
                        int centerX = columnX[col] + ((columnX[col + 1] - columnX[col]) / 2);
                        // Column 0 of a type 4 table uses the plain colour mode when
                        // Game.socialMode is 0, 2 or 3.
                        if (col == 0 && type == 4
                                && (Game.socialMode == 0 || Game.socialMode == 3 || Game.socialMode == 2)) {
                            MarkupText.setMode((byte) 0);
                            g.setColor(16772818);
                        } else {
                            MarkupText.setMode((byte) 1);
                            MarkupText.useImageFont(g, 16179625, 16772818, -1);
                        }
                        int sumWidths = 0;
                        for (int k = 0; k < columnWidths.length; k++) {
                            sumWidths += columnWidths[k];
                        }
                        // With all-zero widths, painting stops here, leaving the clip unchanged
                        // and the side panel undrawn.
                        if (sumWidths == 0) {
                            return;
                        }
                        // The second term is always 0 because the remainder is smaller than
                        // sumWidths. colWidth is therefore widths[col] * (width / sumWidths), the
                        // column width from setLayout without its share of leftover pixels.
                        int colStepWidth = (width / sumWidths) + ((width % sumWidths) / sumWidths);
                        int colWidth = columnWidths[col] * colStepWidth;
                        // The selected row's text goes through drawClippedText inside its column
                        // box, 18 pixels high; other rows are drawn directly.
                        if (scrollBar.selectedIndex == i) {
                            UiPainter.drawClippedText(g, row.cells[col],
                                    MarkupText.measureWidth(row.cells[col]),
                                    columnX[col], originY + (i * rowHeight) + 9 + scrollBar.offset,
                                    colWidth, 18);
                        } else {
                            g.setClip(columnX[col], originY + (i * rowHeight) + scrollBar.offset,
                                    colWidth, rowHeight);
                            // Text wider than its column starts at the column's left edge (anchor
                            // 6, the value of Graphics LEFT | VCENTER) instead of being centred
                            // (anchor 3, HCENTER | VCENTER).
                            if (MarkupText.measureWidth(row.cells[col]) > colWidth) {
                                g.setClip(originX, originY, width + 2,
                                        (rowHeight * 6) + 2);
                                MarkupText.drawAligned(g, row.cells[col],
                                        columnX[col],
                                        originY + (i * rowHeight) + (rowHeight >> 1) + scrollBar.offset, 6);
                            } else {
                                g.setClip(originX, originY, width + 2,
                                        (rowHeight * 6) + 2);
                                MarkupText.drawAligned(g, row.cells[col],
                                        centerX,
                                        originY + (i * rowHeight) + (rowHeight >> 1) + scrollBar.offset, 3);
                            }
                        }
                    }
                }
            }
        }
        // Resets the clip to the full 672 by 384 area before drawing the tabs and the side panel.
        g.setClip(0, 0, 672, 384);
        if (type == 0) {
            UiPainter.drawSelectableList(g, 0xd3, 10, 82, 15, selectedIndex, tabLabels, 4, false);
        } else if (type != 1 && type != 2 && type == 5) {
            UiPainter.drawSelectableList(g, 0xd3, 10, 82, 15, selectedIndex, altTabLabels, 4, false);
        }
        // State 82 redraws only the header and table frames, and state 83 only the table frame.
        // Other states add the side panel to the right, at originX + width + 20.
        if (Game.getState() == 82) {
            UiPainter.drawLabeledBox(g, originX, originY - 33, width + 2, 33, 204, false, -1, headerText);
            UiPainter.drawBox(g, originX, originY, width + 2, rowHeight * 6, 204, false, -1);
        } else if (Game.getState() == 83) {
            UiPainter.drawBox(g, originX, originY, width + 2, rowHeight * 6, 204, false, -1);
        } else {
            UiPainter.drawLabeledBox(g, originX, originY - 33, width + 2, 33, 204, false, -1, headerText);
            UiPainter.drawBox(g, originX, originY, width + 2, rowHeight * 6, 204, false, -1);
            UiPainter.drawBox(g, originX + width + 20, originY, width + 10, rowHeight * 6, 204, true, 1207959552);
            if (type == 5) {
                UiPainter.drawLabeledBox(g, originX + width + 20, originY - 33, width + 10, 33, 204, true, -2013265920, Game.text(0x615)); // 1557
            } else {
                UiPainter.drawLabeledBox(g, originX + width + 20, originY - 33, width + 10, 33, 204, true, -2013265920, Game.text(0x4ea)); // 1258
            }
            if (type == 5) {
                UiPainter.drawPanelSimple(g, Game.hero.panelValue + Game.hero.panelBonus, 14, 152, 314, 160, true, false);
                UiPainter.drawPanelSimple(g, MapUnit.lastTotalAlt, 2, 152 + width + 20, 314, 160, true, false);
            } else {
                UiPainter.drawPanelSimple(g, MapUnit.leftPanelValue, 13, 152, 314, 160, true, false);
                UiPainter.drawPanelSimple(g, MapUnit.rightPanelValue, 9, 152 + width + 20, 314, 160, true, false);
            }
            // selectedRow was read from scrollBar before the rows were drawn. An index past the
            // end or a null row ends painting here, so the overlay below is skipped too.
            if (selectedRow >= 0) {
                if (selectedRow >= rows.size()) {
                    return;
                }
                TableRow row = (TableRow) rows.elementAt(selectedRow);
                if (row == null) {
                    return;
                }
                // Placeholder shown until the row's help text is set.
                String helpText = Game.text(0x10a)
                        + "...";
                // A row without its help asks for it once, when it is selected.
                if (row.help != null) {
                    helpText = row.help;
                } else if (listKind == 25 && row != helpAsked) {
                    helpAsked = row;
                    Game.net.requestList(row.id, 0);
                } else if (row != helpAsked) {
                    helpAsked = row;
                    Game.net.requestHelp(listKind, row.id);
                }
                // The help text wraps to width and scrolls in the side panel, 8 pixels in from the
                // panel's left edge.
                UiPainter.drawScrollingText(g, helpText,
                        TextLayout.wrapText(helpText, width),
                        originX + width + 28, 84,
                        width + 15, rowHeight * 6, 12, 16, false);
            }
            // The overlay appears only when the hovered unit is valid and is the active entity.
            if (MapUnit.hoverTarget != null
                    && MapUnit.hoverTarget.isValid()
                    && MapUnit.hoverTarget.entityId == Game.activeId) {
                UiPainter.drawOverlay(g, Game.showParticles, Game.showHelpIcon);
            }
        }
    }

    /**
     * In state 0 it handles touches, row confirm, close and tab changes; in state 1 it moves the
     * popup cursor and runs the chosen entry. Key mask 196608 opens or runs the popup, and 262144
     * closes the table or cancels the popup.
     */
    public static void handleInput() {
        switch (state) {
            case 0: {
                // update returns the touched row index or -1. A touch sets Game.rowIndex and
                // raises touchFire for this frame; otherwise touchFire is cleared.
                int touchedRow = scrollBar.update();
                Game.touchFire = false;
                if (touchedRow != -1) {
                    Game.touchFire = true;
                    Game.rowIndex = touchedRow;
                }
                if (Game.isKeyPressed(196608)) {
                    TableRow row;
                    // Confirm on a row index past the end, or on a null row, does nothing.
                    if (Game.getSelectedRow() < rows.size()
                            && (row = (TableRow) rows.elementAt(Game.getSelectedRow())) != null) {
                        if (type == 0) {
                            selectedSkill = HeroSkill.get(row.id);
                            if (selectedSkill == null) {
                                return;
                            }
                            // Skill 3001 and innate skills get the shorter four-entry menu, which
                            // keeps only the first, second, sixth and last labels of the full one.
                            if (selectedSkill.id != 3001 && !selectedSkill.isInnate()) {
                                menuItems = new String[8];
                                menuItems[0] = Game.text(0, 399);
                                menuItems[1] = Game.text(0, 0xf3);
                                menuItems[2] = Game.text(0, 400);
                                menuItems[3] = Game.text(0, 401);
                                menuItems[4] = Game.text(0, 402);
                                menuItems[5] = Game.text(0, 456);
                                menuItems[6] = Game.text(0, 462);
                                menuItems[7] = Game.text(0, 5);
                            } else {
                                menuItems = new String[4];
                                menuItems[0] = Game.text(0, 399);
                                menuItems[1] = Game.text(0, 0xf3);
                                menuItems[2] = Game.text(0, 456);
                                menuItems[3] = Game.text(0, 5);
                            }
                        }
                        // For types other than 0, the popup opens only if menuItems was set
                        // beforehand; after clear it is null, and no popup opens.
                        if (menuItems != null) {
                            state = 1;
                        }
                        // Records Game.rowIndex as the selected row, which the popup actions read
                        // back through getSelectedRow.
                        Game.setSelectedRow(Game.rowIndex);
                        cursor = 0;
                    }
                } else if (Game.isKeyPressed(262144)) {
                    // Closing clears the table and resets the selection to -1.
                    clear();
                    Game.redraw = 1;
                    Game.closeScreen();
                    Game.setSelectedRow(-1);
                }
                if (type == 0) {
                    // A tab hit in a type 0 table rebuilds the rows locally and returns at once.
                    int tab = UiPainter.findHitIndex(0xd3, 10, 82, 15, selectedIndex, tabLabels.length, 4);
                    if (!(tab == -1 || selectedIndex == tab)) {
                        selectedIndex = tab;
                        buildSkillRows();
                        return;
                    }
                } else {
                    int tab;
                    // The condition reduces to type == 5. The new tab's list is requested at
                    // listBase + index * 1000, so tab 2 asks for listBase + 2000.
                    if (type != 2 && type != 4 && type == 5
                            && (tab = UiPainter.findHitIndex(0xd3, 10, 82, 15, selectedIndex, altTabLabels.length, 4)) != -1
                            && selectedIndex != tab) {
                        selectedIndex = tab;
                        Game.net.requestList(Game.listBase + selectedIndex * 1000, 1);
                        Game.redraw = 3;
                        refreshScroll();
                    }
                }
                return;
            }
            case 1: {
                int optionCount = menuItems.length;
                // Touching the highlighted option fires it, while touching another option only
                // moves the cursor.
                int selectedOption = Game.touchedOption(optionCount, 0);
                if (selectedOption != -1) {
                    if (cursor == selectedOption) {
                        Game.touchFire = true;
                    } else {
                        cursor = selectedOption;
                        Game.redraw = 3;
                    }
                }
                int maxIndex = optionCount - 1;
                if (Game.isKeyPressed(16384)) {
                    // 16384 moves back and 32768 forward, both wrapping: with four entries, back
                    // from 0 goes to 3 and forward from 3 returns to 0.
                    cursor = cursor - 1 < 0 ? maxIndex : cursor - 1;
                } else if (Game.isKeyPressed(32768)) {
                    cursor = cursor + 1 > maxIndex ? 0 : cursor + 1;
                }
                if (Game.isKeyPressed(196608)) {
                    // Types 0 and 4 have their own handling, and types 1, 2, 3 and 5 use the
                    // generic action below. Any other type only closes the popup.
                    if (type != 1 && type != 2 && type != 3 && type != 5) {
                        if (type == 0) {
                            if (menuItems != null && menuItems.length >= 2 && cursor >= 0 && cursor < menuItems.length) {
                                String selected = menuItems[cursor];
                                // Entries are matched by reference with ==, which succeeds only
                                // when Game.text returns the same String object that was stored in
                                // menuItems.
                                if (selected == Game.text(0, 0xf3)) {
                                    clear();
                                    Game.setScreen(Game.STATE_EDITOR);
                                    InventoryMenu.open(true);
                                } else if (selected == Game.text(0, 400)) {
                                    Game.setScreen(Game.STATE_EDITOR);
                                    InventoryMenu.setup(false, true, false);
                                } else if (selected == Game.text(0, 401)) {
                                    // Acts only on an equipped skill: it becomes unequipped and
                                    // the server is told.
                                    if (selectedSkill.isEquipped()) {
                                        selectedSkill.setEquipped(!selectedSkill.isEquipped());
                                        Game.net.sendToggle(selectedSkill.id);
                                    }
                                } else if (selected == Game.text(0, 399)) {
                                    if (selectedSkill == null) {
                                        return;
                                    }
                                    // When the hero's state is neither 0 nor 7, the skill is
                                    // queued on MapUnit if its mp cost is covered and it is not
                                    // cooling down, and is otherwise ignored. In states 0 and 7 it
                                    // goes to team targeting, to the confirm on the bag screen, or
                                    // is used at once.
                                    if (Game.hero.state != 0 && Game.hero.state != 7) {
                                        if (selectedSkill.mpCost <= Game.hero.mp && !selectedSkill.isCoolingDown()) {
                                            MapUnit.queuedSkill = selectedSkill;
                                        }
                                    } else if (HeroSkill.isTeamSkill(selectedSkill) && Game.teamList.size() != 0) {
                                        HeroSkill.pendingSkill = selectedSkill.id;
                                        HeroSkill.setPendingTarget(MapUnit.hoverTarget);
                                        Game.setScreen(71);
                                    } else if (selectedSkill.needsConfirm()) {
                                        // the confirm runs on the bag screen (state 47) only
                                        Game.openBag(0, true);
                                        ItemGrid.openConfirm(Game.text(481), 21, selectedSkill.id);
                                    } else {
                                        Game.hero.useSkill(selectedSkill);
                                    }
                                } else if (selected == Game.text(0, 402)) {
                                    Game.net.sendListRequest();
                                } else if (selected == Game.text(0, 456)) {
                                    Game.net.sendItemDetail(selectedSkill.id, selectedSkill.typeCode);
                                    Game.updateItems();
                                } else if (selected == Game.text(0, 462)) {
                                    Game.net.sendItemDelete(selectedSkill.id);
                                    Game.updateItems();
                                }
                            }
                        } else if (type == 4) {
                            TableRow row = (TableRow) rows.elementAt(Game.getSelectedRow());
                            // actionCodes needs an entry for every popup position; the code at
                            // cursor picks the action on this row.
                            switch (actionCodes[cursor]) {
                                case 1:
                                    Game.rowIndex = scrollBar.selectedIndex;
                                    // Modes 0 and 2 send the action with the current scroll row.
                                    // Mode 3 opens the hero's own panel for the hero's row and
                                    // requests another entity's profile otherwise.
                                    if (Game.socialMode == 0) {
                                        Game.net.sendAction(listId, listKind, row.id, actionCodes[cursor], Game.rowIndex);
                                        break;
                                    }
                                    if (Game.socialMode == 2) {
                                        Game.net.sendAction(listId, listKind, row.id, actionCodes[cursor], Game.rowIndex);
                                        break;
                                    }
                                    if (Game.socialMode == 3) {
                                        if (row.id == Game.hero.entityId) {
                                            Game.openPanel(1, true);
                                            break;
                                        }
                                        Game.net.requestProfile(row.id);
                                        Game.setScreen(Game.STATE_WORLD);
                                    }
                                    break;
                                case 2:
                                    if (row.id == Game.hero.entityId) {
                                        Game.openPanel(1, true);
                                    } else {
                                        Game.net.requestProfile(row.id);
                                        Game.setScreen(Game.STATE_WORLD);
                                    }
                                    break;
                                case 3:
                                    // Refusing the hero's own row returns before the state reset
                                    // below, so the popup stays open.
                                    if (row.id == Game.hero.entityId) {
                                        Game.showMessage(Game.text(183));
                                        return;
                                    }
                                    Game.net.sendInvite(row.id);
                                    break;
                                case 4:
                                    if (row.id == Game.hero.entityId) {
                                        Game.showMessage(Game.text(0xb2));
                                        return;
                                    }
                                    // The previous chat category is saved before category 5 is set
                                    // for the dialog.
                                    ChatScreen.previousCategory = ChatScreen.category;
                                    ChatScreen.category = 5;
                                    InputForm.showDialog((byte) 14, row.id);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        TableRow row;
                        // The generic action is sent only for a non-zero code, with
                        // Companion.selectedId as its last argument.
                        if ((row = (TableRow) rows.elementAt(Game.getSelectedRow())) != null && actionCodes[cursor] != 0) {
                            Game.net.sendAction(listId, listKind, row.id, actionCodes[cursor], Companion.selectedId);
                        }
                    }
                    // Every confirm that reaches here redraws and returns to browsing the table.
                    Game.redraw = 3;
                    state = 0;
                    return;
                } else if (Game.isKeyPressed(262144)) {
                    Game.redraw = 3;
                    state = 0;
                    return;
                } else {
                    return;
                }
            }
            default:
                return;
        }
    }

    /**
     * The skill list's rows: the hero's skills (HeroSkill.entries) of the selected tab.
     */
    static void buildSkillRows() {
        // Rows are rebuilt from scratch; entries that are null, unlisted or of another stage are
        // skipped.
        rows.removeAllElements();
        for (int i = 0; i < HeroSkill.entries.size(); i++) {
            HeroSkill opponent = (HeroSkill) HeroSkill.entries.elementAt(i);
            if (opponent != null && !opponent.isUnlisted()
                    && opponent.stage == selectedIndex) {
                String[] cells = new String[3];
                // Each row has three cells, so the table must be laid out with three columns or
                // addRowWithHelp drops every row. Cell 0 sits in the icon column, which type 0
                // draws from the row id instead of text.
                cells[0] = opponent.subType + "";
                cells[2] = opponent.typeCode + Game.text(1259);
                cells[1] = opponent.label + "";
                addRowWithHelp(cells, opponent.id, opponent.detail);
            }
        }
        // A new ScrollList replaces the old one so that its row count matches the rebuilt rows.
        scrollBar = new ScrollList(originX, originY, width, rowHeight, rows.size(), 6, 2);
    }

    /**
     * Requests help for the selected row when it has none; an empty table does nothing.
     */
    public static void loadSelectedItem() {
        if (rows.size() == 0) {
            return;
        }
        TableRow row = (TableRow) rows.elementAt(Game.getSelectedRow());
        if (row == null) {
            return;
        }
        if (row.help == null) {
            Game.net.requestHelp(listKind, row.id);
        }
    }
}
