/*
 * Runs one modal screen that lists players, guild members, guild pages, activity entries and
 * auction lots, and lets the user act on a chosen entry through a numbered command menu. All state
 * is static. Each frame, update reads keys and touches and moves between the list layer and the
 * command, confirm, rank and item layers in state, while paint draws the current layer over the
 * list. A chosen row flows from selectEntry into currentCommands and commandLabels, then to
 * executeCommand. That either acts through Game.net, opens a confirmation that updateSelection
 * later carries out, or switches screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Static screen for the tabbed player, group, guild and activity lists. Every field is static, so
 * only one instance of this menu state exists at a time. The state field picks the layer: 0 is the
 * list, 1 the numbered command menu, 2 a yes/no confirmation, 3 the rank picker and 4 the item
 * picker.
 */
public final class PlayerMenu {
   /**
    * Compared with the id passed to open when force is true, and cleared by open while
    * Game.screenId is 8.
    */
   public static int menuId;
    /**
     * Set by open and cleared on leaving the list or on the back key in a popup layer. reset also
     * clears it. When executeCommand runs with menuType below 0, it clears this so a chat-style
     * command menu closes.
     */
    public static boolean visible = false;
    /**
     * Read and cleared by executeCommand. While it is set, selectEntry skips choosing a command
     * set and opens whatever currentCommands already holds. Command 103 then closes the menus
     * instead of pushing screen 63.
     */
    public static boolean pending = false;
    /**
     * Built by applyMenu for menu types 6 and 7. update steps it and copies its selectedIndex into
     * Game.rowIndex for the menu types that skip the tab and row touch handling.
     */
    public static ScrollList listView;
    /**
     * One button, hit-tested and drawn at (12, 280). The guild panel and activity tab 433 share
     * that spot.
     */
    public static Button[] buttons = {new Button(205, 206)};
    /**
     * 0 is the normal friend list. setSubMode sets 1 or 2, and selectEntry on menuType 0 then
     * offers sellCommands or giveCommands. While it is non-zero the tab keys refuse to switch
     * lists. Commands 203 and 204 put it back to 0.
     */
    private static int subMode = 0;
    /**
     * Picks the list shown. -1 means closed. 0 to 2 follow mainTabs, 6 binds Game.nearbyUnits, 7
     * binds Game.guildList, 11, 13 and 14 draw the GameTables lot arrays, 12 shows one lot's
     * detail and 15 is the activity page. It indexes rowCounts directly, so any value used must
     * stay within 0 to 15.
     */
    public static byte menuType = 0;
    /**
     * The lot list (11, 13 or 14) to return to from detail type 12. It also picks the detail
     * command set and which list the buyout confirmation refreshes.
     */
    public static byte lastMenuType = 0;
    /**
     * Rows that the locally paged lists draw and select from. applyMenu points it at
     * Game.guildList, Game.nearbyUnits or optionItems, so removing nulls from it changes that
     * shared vector.
     */
    private static Vector currentItems = new Vector();
    /**
     * One page of MapUnit rows for server-paged lists (0, 1, 2, 8, 9, 10, 15). paintList and
     * selectEntry index it by on-page row, not by pageIndex times rows.
     */
    public static Vector optionItems = new Vector();
    public static int state = 0;
    
    /**
     * Rows per page, indexed by menuType. With 5 rows of 41 pixels from y 100, a list page spans y
     * 100 to 305, and paintList, getTouchedRow and the paging calls all take their row count from
     * here.
     */
    public final static int[] rowCounts={5,5,5,5,5,5,5,5,5,5,5,5,5,5,5,5};
    /**
     * Index of the active tab in the tab array the current type uses: guildTabs for 7,
     * activityTabs for 15, otherwise mainTabs. For the main tabs it equals menuType, because ids
     * 84, 86 and 447 sit at indexes 0 to 2 and the tab keys copy menuType into it.
     */
    public static byte selectedRow = 0;
    final static int[] factionTabs = new int[] {
        1417, 1418, 1419
    };

    /**
     * Tab text ids of the main list. Touching 84, 86 or 447 switches menuType to 0, 1 or 2 and
     * requests page 0. Touching 448, 449 or 450 only shows text 404 and keeps the current tab.
     */
    private static int[] mainTabs = new int[] {
        84, 86, 447, 448, 449, 450
    };
        
    
    /**
     * Guild panel tabs. 56 lists Game.guildList rows paged locally, 55 lists PageBrowser entries
     * fetched a page at a time, 53 draws guild info text and 1268 draws PageBrowser.notice.
     */
    private static int[] guildTabs = new int[] {
        56, 53, 1268, 55
    };
    
    /**
     * Tab ids for menu type 15. 432 is a list. 433, 434 and 435 are text pages whose text arrives
     * in noticeText, rulesText and rewardsText.
     */
    private static int[] activityTabs = new int[] {
        432, 433, 434, 435
    };
   
    /**
     * Text for activity tab 433. null means it has not been received yet, and touching the tab
     * requests it.
     */
    public static String noticeText = null;
    /**
     * Text for activity tab 434, with null meaning not yet received. Unlike noticeText it is drawn
     * as received, without the ^x and ^t wrapping.
     */
    public static String rulesText = null;
    /**
     * Text for activity tab 435, handled the same way as rulesText.
     */
    public static String rewardsText = null;
    /**
     * Enables the claim button on activity tab 433 and tints that tab's dialog.
     */
    public static boolean hasBonus = false;
    /**
     * Shown on the bottom row of activity tab 433.
     */
    public static int points;
    
    /**
     * Command menu for a row of lot list 11. Like every command array here it ends with 44, which
     * executeCommand handles by returning to the list layer. The label builder in selectEntry
     * numbers that last entry 0 and the rest from 1.
     */
    private static int[] lotCommands = new int[] {
        121, 122, 123, 124, 125, 126, 127, 128, 44
    };
    /**
     * Command menu of lot detail 12 when it was opened from a list other than 13.
     */
    private static int[] lotDetailCommands = new int[] {
        121, 123, 124, 44
    };
    /**
     * Command menu for a row of the sale list, type 13. Id 129 cancels that sale and reloads the
     * list.
     */
    private static int[] saleCommands = new int[] {
        122, 128, 129, 44
    };
    /**
     * Command menu of lot detail 12 when lastMenuType is 13.
     */
    private static int[] saleDetailCommands = new int[] {
        121, 129, 44
    };
    /**
     * Command menu for a row of list type 14. Ids 123 and 124 are refused when the lot's seller
     * name equals the hero's name.
     */
    private static int[] bidCommands = new int[] {
        122, 123, 124, 128, 44
    };
    /**
     * Nearby list, type 6, when the row is the hero and the hero leads a team: 106 opens the leave
     * confirmation and 107 the disband confirmation.
     */
    private static int[] nearbyLeaderSelfCommands = new int[] {
        106, 107, 44
    };
    private static int[] nearbySelfCommands = new int[] {
        106, 44
    };
    /**
     * Nearby list command set for another player's row when the hero leads a team. Id 104 invites
     * and 105 asks to confirm a kick.
     */
    private static int[] nearbyLeaderCommands = new int[] {
        94, 95, 104, 105, 106, 107, 120, 44
    };
    private static int[] nearbyCommands = new int[] {
        94, 95, 106, 120, 44
    };
    /**
     * Row command set of the friend list, type 0, with subMode 0. The scroll-list pick in update
     * also runs it directly, taking selectedIndex as the index into it.
     */
    final static int[] defaultCommands = new int[] {
        94, 95, 113, 96, 118, 44
    };
    /**
     * Command ids of the open command menu, read by executeCommand at selectedIndex. selectEntry,
     * openList and setOptions assign the static arrays by reference, so writing into it would
     * change those arrays.
     */
    public static int[] currentCommands;
    /**
     * One label per entry of currentCommands, built with a number prefix and the command's text.
     * setOptions leaves entries null for ids of 484 and above.
     */
    public static String[] commandLabels;
    /**
     * Highlighted entry of whichever layer is open. openConfirm starts it at 1, command 108 at 0,
     * and the sell and give menus at 1, which is their 44 entry.
     */
    private static int selectedIndex = 0;
    
    private static int[] recordCommands = new int[] {
        94, 114, 44
    };
    private static int[] sellCommands = new int[] {
        204, 44
    };
    private static int[] giveCommands = new int[] {
        203, 44
    };
   
    private static int[] guildRank1Commands = new int[] {
        94, 95, 96, 112, 108, 109, 119, 44
    };
    private static int[] guildRank2Commands = new int[] {
        94, 95, 96, 109, 108, 119, 44
    };
    private static int[] guildRank3Commands = new int[] {
        94, 95, 96, 108, 119, 44
    };
    private static int[] guildMemberCommands = new int[] {
        94, 95, 96, 119, 44
    };
    private static int[] guildRank1SelfCommands = new int[] {
        110, 426, 44
    };
    private static int[] guildSelfCommands = new int[] {
        111, 44
    };
    private static int[] listCommands = new int[] {
        94, 95, 96, 116, 44
    };
    /**
     * Target of executeCommand and of the rank and confirm actions. selectEntry and openList set
     * it, and command 426 and the guild button set it to Game.hero.
     */
    public static MapUnit selectedPlayer;
    /**
     * Read only by command 89, which needs its typeId and timestamp. A typeId of -1 shows text 182
     * instead of a request.
     */
    public static GameItem selectedRecord;
    /**
     * Passed unchanged to sendCommand by executeCommand's default branch, together with targetId.
     */
    public static int[] extraData;
    public static int targetId;
    /**
     * Rank titles drawn by the state 3 picker. Command 108 builds them and updateSelection sizes
     * its wrap range by their count.
     */
    private static String[] subMenuLabels;
    /**
     * Which confirmation state 2 is asking for. It selects both the title in openConfirm and the
     * action in updateSelection.
     */
    private static int confirmKind = 0;
    /**
     * Built by openConfirm and drawn as the state 2 dialog title.
     */
    private static String confirmTitle;
    /**
     * Set by openList and cleared by applyMenu. While it is set, paintMenu draws only
     * Game.paintOverlay, and the list layer calls Game.closeMenus as soon as a popup layer drops
     * back to state 0.
     */
    private static boolean showingList = false;
    /**
     * Only stores the mode. It takes effect on the next selectEntry for menuType 0 and on
     * paintCommands.
     */
    public static void setSubMode(int v) {
        subMode = v;
    }
    /**
     * Switches list type, returns to the list layer and rebuilds bindings without a network
     * request. For types 0 and 1 that reuses whatever page optionItems already holds.
     */
    public static void setMenuType(byte t) {
        PlayerMenu.menuType = t;
        state = 0;
        applyMenu(false);
    }
    /**
     * Drops the held page and hides the menu, leaving menuType, paging and the command arrays as
     * they are.
     */
    public static void reset() {
        optionItems = null;
        state = 0;
        visible = false;
        pending = false;
    }
    /**
     * Layers 1 to 3 draw the whole list first and then their popup on top of it. Layer 4 draws
     * only the item detail, with no list behind it.
     */
    public static void paint(Graphics g) {
        switch (state) {
        case 0:
            paintMenu(g);
            return;
        case 1:
            paintMenu(g);
            paintCommands(g);
            return;
        case 2:
            paintMenu(g);
            // The answers are given in this order so that index 1, the start value openConfirm
            // sets, is the second one, text(0,44).
            UiPainter.drawChoiceDialogSimple(g, confirmTitle, new String[] {
                        Game.text(0,4), Game.text(0,44)
                    }, selectedIndex, 100, true, Game.text(0,177), true);
            return;
        case 3:
            paintMenu(g);
            // Rank picker for command 108, listing subMenuLabels at width 200.
            UiPainter.drawMessageBoxDefault(g, subMenuLabels, 200, selectedIndex, true, true);
            return;
        case 4:
            // Item detail view for layer 4. Its exit and scrolling are handled in update.
            ItemGrid.paintDetail(g, 0, 0, -1, true);
            break;
        }
    }
    /**
     * Opens the command layer at its first entry. With force false it always opens, and with force
     * true only when m matches menuId. It does not set currentCommands, so updateSelection relies
     * on setOptions or another caller having filled it.
     */
    public static void open(int m, boolean force) {
        if (!force || m == PlayerMenu.menuId) {
            if (Game.screenId == 8) {
                PlayerMenu.menuId = 0;
            }
            selectedIndex = 0;
            state = 1;

            visible = true;
        }
    }
    /**
     * Per-frame input for the current layer. Layer 0 handles tabs, row touches, scroll lists, tab
     * keys and paging. Layers 1 to 3 go to updateSelection, and layer 4 drives the item detail.
     */
    public static void update() {
        int i, n;
        int[][] menuRect;
        switch (state) {
        case 0:
            // Lot detail has no list. Key 262144 goes back through setMenuType to the list stored
            // in lastMenuType, and key 196608 opens the detail command set through selectEntry.
            if (menuType == 12) {
                if (Game.isKeyPressed(262144)) {
                    setMenuType(PlayerMenu.lastMenuType);
                    return;
                }
                if (Game.isKeyPressed(196608)) {
                    selectEntry();
                }
            } else {
                // Reached when a menu opened by openList returns to layer 0, so the whole menu
                // stack closes instead of showing a list.
                if (showingList) {
                    Game.closeMenus();
                    return;
                }
                // Leaving the list marks it closed with menuType -1. It pops one screen unless the
                // stack depth is 1, in which case it calls setScreen with that depth.
                if (Game.isKeyPressed(262144)) {
                    PlayerMenu.menuType = -1;
                    visible = false;
                    subMode = 0;
                    if (Game.getScreenDepth() != 1) {
                        Game.popScreen();
                    } else {
                        Game.setScreen(Game.getScreenDepth());
                    }
                    if (PlayerMenu.pending) {
                        PlayerMenu.pending = false;
                    }
                } else if (Game.isKeyPressed(196608)) {
                    selectEntry();
                }
                // The listed types have no tab bar and are driven through listView below. Types 0
                // to 5, 7 and 15 take the tab and row touch path.
                if (PlayerMenu.menuType != 8 && PlayerMenu.menuType != 9 && menuType != 6 && menuType != 10 && menuType != 11 && menuType != 13 && menuType != 14) {
                    if (PlayerMenu.menuType == 7) {
                        // All three tab sets share the same geometry. Only the tab count differs,
                        // and menuRect[i] matches tab i of the array used in the loop below.
                        menuRect = Game.tabButtons(PlayerMenu.guildTabs.length, 20, 60, 90, 30, 14);
                    } else if (PlayerMenu.menuType == 15) {
                        menuRect = Game.tabButtons(PlayerMenu.activityTabs.length, 20, 60, 90, 30, 14);
                    } else {
                        menuRect = Game.tabButtons(PlayerMenu.mainTabs.length, 20, 60, 90, 30, 14);
                    }
                    // Cleared every frame. It is set again only when a second touch on a
                    // highlighted row selects it.
                    Game.touchFire = false;
                    // Any break out of this block skips the row hit test at its end, so touching a
                    // tab or button never also picks a row.
                    touchCheck: {
                        if (PlayerMenu.menuType == 7) {
                            for (i = 0; i < PlayerMenu.guildTabs.length; i++) {
                                if (Game.isTouched(menuRect[i])) {
                                    Game.redraw = 3;
                                    selectedRow = (byte) i;
                                    // Tab 55 fetches page 0 of 5 PageBrowser entries. Tab 56 calls
                                    // setMenuType(7), which rebinds Game.guildList and rebuilds
                                    // the pager and listView. The other tabs only change
                                    // selectedRow.
                                    if (PlayerMenu.guildTabs[i] == 55) {
                                        Game.net.requestPage(0, 5);
                                        Game.showLoading();
                                        break touchCheck;
                                    }
                                    if (PlayerMenu.guildTabs[i] == 56) {
                                        setMenuType((byte) 7);
                                    }
                                    break touchCheck;
                                }
                            }
                            // Only ranks 1 and 2 see this button, and pressing it sends action 426
                            // with the hero as target, the same as command 426 in executeCommand.
                            if (Game.hero.guildRank == 1 || Game.hero.guildRank == 2) {
                                if (buttons[0].hitTestPos(12, 280)) {
                                    selectedPlayer = Game.hero;
                                    Game.net.sendAction(426);
                                    break touchCheck;
                                }
                            }
                            // The info and notice tabs have no rows, so the row hit test is
                            // skipped for them.
                            if (PlayerMenu.guildTabs[selectedRow] == 53 || PlayerMenu.guildTabs[selectedRow] == 1268) {
                                break touchCheck;
                            }
                        } else if (PlayerMenu.menuType == 15) {
                            for (i = 0; i < PlayerMenu.activityTabs.length; i++) {
                                if (Game.isTouched(menuRect[i])) {
                                    Game.redraw = 3;
                                    selectedRow = (byte) i;
                                    // Each text tab requests its text only while the stored string
                                    // is still null, so revisiting a tab after its text arrived
                                    // sends nothing.
                                    if (activityTabs[selectedRow] == 433) {
                                        if (noticeText == null) {
                                            Game.net.requestNotice();
                                        }                                    
                                    } else if (activityTabs[selectedRow] == 434) {
                                        if (rulesText == null) {
                                            Game.net.requestRules();
                                        } 
                                    } else if (activityTabs[selectedRow] == 435) {
                                        if (rewardsText == null) {
                                            Game.net.requestRewards();
                                        } 
                                    }
                                    
                                    break touchCheck;
                                }
                            }
                            // The claim button only exists on tab 433 while hasBonus is true,
                            // matching what paintMenu draws.
                            if (activityTabs[selectedRow] == 433 && hasBonus && buttons[0].hitTestPos(12, 280)) {
                                Game.net.claimBonus();
                                break touchCheck;
                            }
                            // Only activity tab 432 has rows to touch.
                            if (activityTabs[selectedRow] != 432) {
                                break touchCheck;
                            }
                        } else {
                            // Ids 84, 86 and 447 set menuType 0 to 2, and applyMenu(true) then
                            // requests page 0 of that list. Ids 448 to 450 leave through the
                            // labelled break before selectedRow changes.
                            for (i = 0; i < PlayerMenu.mainTabs.length; i++) {
                                if (Game.isTouched(menuRect[i])) {
                                    Game.redraw = 3;
                                    switch (PlayerMenu.mainTabs[i]) {
                                    case 84:
                                        PlayerMenu.menuType = 0;
                                        break;
                                    case 86:
                                        PlayerMenu.menuType = 1;
                                        break;
                                    case 447:
                                        PlayerMenu.menuType = 2;
                                        break;
                                    case 448:
                                    case 449:
                                    case 450:
                                        Game.showMessage(Game.text(0,404));
                                        break touchCheck;
                                    }
                                    selectedRow = (byte) i;
                                    applyMenu(true);
                                    break touchCheck;
                                }
                            }
                        }
                        // A first touch on a row moves the highlight there, and a second touch on
                        // the same row selects it. For example, with rowIndex 2, touching row 2
                        // calls selectEntry, while touching row 3 only moves the highlight to 3.
                        if (PlayerMenu.menuType >= 0) {
                            if (PlayerMenu.menuType == 6) {
                                n = Game.getTouchedRow(rowCounts[PlayerMenu.menuType], 170, 170, 460, 60);
                            } else {
                                n = Game.getTouchedRow(rowCounts[PlayerMenu.menuType], 130, 100, 430, 41);
                            }
                            if (n != -1) {
                                if (Game.rowIndex == n) {
                                    selectEntry();
                                    Game.touchFire = true;
                                } else {
                                    Game.rowIndex = n;
                                    Game.redraw = 3;
                                }
                            }
                        }
                    }
                    // On the friend list the scroll list returns a chosen index, which becomes the
                    // entry of defaultCommands run at once against the highlighted row. An
                    // out-of-range or null row does nothing.
                    switch (PlayerMenu.menuType) {
                    case 0:
                        if ((n = UiPainter.updateScrollList()) != -1) {
                            selectedIndex = n;
                            PlayerMenu.currentCommands = PlayerMenu.defaultCommands;
                            MapUnit p;
                            if (Game.rowIndex >= PlayerMenu.currentItems.size() || (p = (MapUnit) PlayerMenu.currentItems.elementAt(Game.rowIndex)) == null) {
                                return;
                            }
                            PlayerMenu.selectedPlayer = p;
                            executeCommand();
                        }
                        break;
                    }
                    // The tab keys step menuType over the main tabs 0 to 2 and rebuild it. They
                    // are refused while a give or sell action (subMode) is pending. On the guild
                    // panel (7) and the activity page (15) they page its list instead.
                    if (Game.isKeyPressed(4112)) {
                        // Stepping back works only from 1 or 2 and falls through to the paging
                        // code this frame. Stepping forward, below, works only from 0 or 1 and
                        // returns at once.
                        if (PlayerMenu.menuType > 0 && PlayerMenu.menuType < 3) {
                            if (subMode != 0) {
                                Game.showMessage(Game.text(0,subMode == 1 ? 405 : 406));
                                return;
                            }
                            PlayerMenu.menuType--;
                            selectedRow = PlayerMenu.menuType;
                            applyMenu(true);
                        }
                    } else if (Game.isKeyPressed(8256) && PlayerMenu.menuType >= 0 && PlayerMenu.menuType < 2) {
                        if (subMode != 0) {
                            Game.showMessage(Game.text(0,subMode == 1 ? 405 : 406));
                            return;
                        }
                        PlayerMenu.menuType++;
                        selectedRow = PlayerMenu.menuType;
                        applyMenu(true);
                        return;
                    }
                } else if (PlayerMenu.listView != null) {
                    // A non-negative result from listView selects the highlighted entry. rowIndex
                    // then follows listView so selectEntry and the border use the same row.
                    if (PlayerMenu.listView.update() != -1) {
                        selectEntry();
                        Game.touchFire = true;
                    }
                    Game.rowIndex = PlayerMenu.listView.selectedIndex;
                }
                // a page change requests the new page and keeps the old page index until then
                if (PlayerMenu.menuType == 7) {
                    // Only tabs 55 and 56 page. The info and notice tabs return before
                    // updatePaging.
                    if (PlayerMenu.guildTabs[selectedRow] != 55 && PlayerMenu.guildTabs[selectedRow] != 56) {
                        return;
                    }
                    n = Game.pageIndex;
                    Game.updatePaging(true, true);
                    // Tab 56 pages Game.guildList locally, so it returns here and keeps the new
                    // index. Only tab 55 requests the page and falls through to restore the old
                    // one.
                    if (n == Game.pageIndex || PlayerMenu.guildTabs[selectedRow] != 55) {
                        return;
                    }
                    Game.net.requestPage(Game.pageIndex, 5);
                } else if (PlayerMenu.menuType == 15) {
                    if (PlayerMenu.activityTabs[selectedRow] != 432) {
                        return;
                    }
                    n = Game.pageIndex;
                    Game.updatePaging(true, true);
                    if (n == Game.pageIndex) {
                        return;
                    }
                    // Activity tab 432 fetches its page with list code 101, 5 rows per page.
                    Game.net.requestList((byte) 101, Game.pageIndex, 5);
                    Game.showLoading();
                } else {
                    n = Game.pageIndex;
                    Game.updatePaging(true, true);
                    if (n != Game.pageIndex) {
                        // These types are paged by the server and each maps to a request: 8 to
                        // code 0, 9 to 1, 0 to 2, 1 to 3, 2 to 4, 10 to 100, with 11, 13 and 14
                        // using their own lot requests. Other types, such as 6, page locally and
                        // keep the new index.
                        if (PlayerMenu.menuType == 8 || PlayerMenu.menuType == 1 || PlayerMenu.menuType == 0 || PlayerMenu.menuType == 9 || PlayerMenu.menuType == 2 || PlayerMenu.menuType == 10 || menuType == 11 || menuType == 13 || menuType ==14) {
                            i = Game.pageIndex;
                            if (    PlayerMenu.menuType == 8) {
                                Game.net.requestList((byte) 0, i, 5);
                            } else if (    PlayerMenu.menuType == 9) {
                                Game.net.requestList((byte) 1, i, 5);
                            } else if (PlayerMenu.menuType == 1) {
                                Game.net.requestList((byte) 3, i, 5);
                            } else if (PlayerMenu.menuType == 0) {
                                Game.net.requestList((byte) 2, i, 5);
                            } else if (PlayerMenu.menuType == 2) {
                                Game.net.requestList((byte) 4, i, 5);
                            } else if (PlayerMenu.menuType == 10) {
                                Game.net.requestList((byte) 100, i, 5);
                            } else if (menuType == 11) {
                                // Ranking pages repeat the stored GameTables search values with
                                // the new page and 5 rows. The final -1 is the value command 128
                                // also sends for a plain refresh.
                                Game.net.requestRanking(GameTables.currentMode, GameTables.currentName, GameTables.stageIndex, GameTables.rowIndex, i, (byte) 5, GameTables.colIndex, GameTables.phase, GameTables.subPhase, GameTables.pageIndex, -1);
                            } else if (menuType == 13) {
                                Game.net.requestSaleList(i, (byte) 5);
                            } else if (menuType == 14) {
                                Game.net.requestBidList(i, (byte) 5);
                            }
                            Game.showLoading();
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
                // Puts back the index read before updatePaging. For example, paging from 0 to 1
                // sends the request for page 1, and pageIndex stays 0 while the old page stays
                // drawn.
                Game.pageIndex = n;
                return;
            }
            break;
        case 1:
            updateSelection();
            break;
        case 2:
            updateSelection();
            break;
        case 3:
            updateSelection();
            break;
        case 4:
            // Any of the exit inputs clears ItemGrid.detailItemId and returns to the list.
            // Otherwise the detail text scrolls.
            if (Game.isKeyPressed(393216) || Game.confirmTouched() || Game.backTouched()) {
                ItemGrid.detailItemId = 0;
                state = 0;
                return;
            }
            ItemGrid.scrollDetail(false);
            return;
        }
    }
    /**
     * Rebuilds the list bindings for menuType. With sendPacket on a main tab 0 to 2, it instead
     * drops the held page, resets paging, requests page 0 and returns before any of the rebinding
     * below.
     */
    private static void applyMenu(boolean sendPacket) {
        Game.redraw = 3;
        if (sendPacket) {
            int cmd = -1;
            switch (PlayerMenu.menuType) {
            case 0:
                cmd = 2;
                break;
            case 1:
                cmd = 3;
                break;
            case 2:
                cmd = 4;
            }
            if (cmd != -1) {
                optionItems = null;
                Game.resetPaging();
                Game.net.requestList((byte) cmd, 0, 5);
                Game.showLoading();
                return;
            }
        }
        int cnt = 0;
        showingList = false;
        // Server-paged types only need rowsPerPage here, because their rows sit in optionItems or
        // the GameTables arrays.
        if ( PlayerMenu.menuType == 8 || PlayerMenu.menuType == 9 || PlayerMenu.menuType == 15 || PlayerMenu.menuType == 10 || menuType == 11 || menuType== 13 || menuType == 14 ) {
            Game.rowsPerPage = rowCounts[PlayerMenu.menuType];
            return;
        }
        if (menuType == 12) {
            return;
        }
        switch (PlayerMenu.menuType) {
        case 7:
            PlayerMenu.currentItems = Game.guildList;
            // The pager and listView are sized from the shared vector's current size. They stay at
            // that size until the next applyMenu even if the vector changes.
            Game.setupPager(PlayerMenu.currentItems.size(), rowCounts[PlayerMenu.menuType], 590, 180, false);
            listView = new ScrollList(130, 100, 430, 41, PlayerMenu.currentItems.size(), rowCounts[PlayerMenu.menuType], 2);
            break;
        case 6:
            PlayerMenu.currentItems = Game.nearbyUnits;
            Game.setupPager(PlayerMenu.currentItems.size(), rowCounts[PlayerMenu.menuType], 590, 180, false);
            listView = new ScrollList(93, 100, 430, 41, PlayerMenu.currentItems.size(), rowCounts[PlayerMenu.menuType], 2);
            break;
        case 0:
        case 1:
            PlayerMenu.currentItems = PlayerMenu.optionItems;
            break;
        }
        // Null rows are removed in place, and i is stepped back so the element that shifts into
        // slot i is checked too. For [a, null, null, b], cnt ends at 2 and the vector becomes [a,
        // b].
        for (int i = 0; i < PlayerMenu.currentItems.size(); i++) {
            if (PlayerMenu.currentItems.elementAt(i) != null) {
                cnt++;
            } else {
                PlayerMenu.currentItems.removeElementAt(i--);
            }
        }
        if (PlayerMenu.currentItems.size() != 0 && PlayerMenu.menuType == 7) {
            // Only the guild member vector is sorted, using GameUtils.quickSort with key 0 over
            // its whole range.
            GameUtils.quickSort(PlayerMenu.currentItems, 0, PlayerMenu.currentItems.size() - 1, 0);
        }
        
        // Types 0, 1 and 7 keep their existing page count and only set rows per page. Other local
        // lists, such as 6, get Game.initPaging with the non-null count, for example 12 units at 5
        // rows.
        if (menuType == 1 || PlayerMenu.menuType == 0) {
            Game.rowsPerPage = rowCounts[PlayerMenu.menuType];
        } else if (menuType == 7) {
            Game.rowsPerPage = rowCounts[PlayerMenu.menuType];
        } else {
            Game.initPaging(cnt, rowCounts[PlayerMenu.menuType]);
        }
        
        
    }
    /**
     * Draws the list into Game.bufferGraphics and copies Game.bufferImage to g. The button, pager
     * and scroll list are drawn straight onto g afterwards, so they sit above the buffered
     * picture.
     */
    private static void paintMenu(Graphics g) {
        if (showingList) {
            Game.paintOverlay();
            return;
        }
        if (PlayerMenu.menuType < 0) {
            return;
        }
        if (PlayerMenu.menuType == 12) {
            UiPainter.drawDialog(g, true, 0x4, 5, Game.text(458));
            MarkupText.useImageFont(g, -4426732, -13032703, 0x4);
            MarkupText.drawAligned(g, Game.text(459), 80, 70, 0);
            MarkupText.drawAligned(g, Game.text(460), 80, 110, 0);
            MarkupText.drawAligned(g, Game.text(461), 80, 150, 0);
            MarkupText.drawAligned(g, Game.text(462), 80, 190, 0);
            MarkupText.drawAligned(g, Game.text(463), 80, 230, 0);
            MarkupText.drawAligned(g, Game.text(464), 80, 270, 0);
            int width = MarkupText.measureWidth(Game.text(459));
            // The icon sits right after the first label, and the name is drawn 36 pixels further
            // on (116 against 80), coloured by the lot's quality through GameItem.colorPalette.
            GameItem.drawIcon(g, 80 + width, 70, GameTables.lotIcons[Game.rowIndex], GameTables.lotColorSets[Game.rowIndex], GameTables.lotCounts[Game.rowIndex], false, true, 0);
            MarkupText.useImageFont(g, GameItem.colorPalette[GameTables.lotQualities[Game.rowIndex]], -10663380, 0x4);
            MarkupText.drawAligned(g, GameTables.lotNames[Game.rowIndex], width + 116, 70, 0);
            MarkupText.useImageFont(g, 16179625, -10663380, -1);

            MarkupText.drawAligned(g, "^x" + GameTables.lotSellers[Game.rowIndex] + "^t", 80 + MarkupText.measureWidth(Game.text(460)), 110, 0);
            // The end time is multiplied by 1000 into milliseconds before formatting. A value of
            // 60 becomes 60000.
            MarkupText.drawAligned(g, GameUtils.formatDateTime(GameTables.lotEndTimes[Game.rowIndex] * 1000L), 80 + MarkupText.measureWidth(Game.text(461)), 150, 0);
            MarkupText.drawAligned(g, ""+GameTables.lotBids[Game.rowIndex], 80 + MarkupText.measureWidth(Game.text(462)), 190, 0);
            MarkupText.drawAligned(g, ""+GameTables.lotPrices[Game.rowIndex], 80 + MarkupText.measureWidth(Game.text(463)), 230, 0);
            String id = ""+GameTables.lotBuyouts[Game.rowIndex]; 
            // A buyout of 0 is shown as fixed text instead of the number. The confirm action for
            // confirmKind 9 checks the same rule.
            if (GameTables.lotBuyouts[Game.rowIndex] == 0) {
                id = Game.text(173);
            }
            MarkupText.drawAligned(g, id, 80 + MarkupText.measureWidth(Game.text(464)), 270, 0);
            
            
            return;
        }
        int i;
        Game.bufferGraphics.setClip(0, 0, 640, 360);
        int listX = 130;
        // Flat lists get a titled panel with a header band and sit at x 93 instead of 130.
        if (PlayerMenu.menuType == 8 || PlayerMenu.menuType == 9 || PlayerMenu.menuType == 10 || menuType == 6 || menuType == 14 || menuType == 13 || menuType == 11) {
            String menuLabel = Game.text(0,87);
            if (PlayerMenu.menuType == 9) {
                menuLabel = Game.text(222);
            } else if (PlayerMenu.menuType == 2) {
                menuLabel = Game.text(446);
            } else if (menuType == 10) {
                menuLabel = Game.text(447);
            } else if ( menuType == 6 ) {
                menuLabel = Game.text(47);
            }  else if (menuType == 14 || menuType == 13 || menuType == 11  ) {
                menuLabel =  Game.text(449); 
            }
            UiPainter.drawDialog(Game.bufferGraphics, true, 0x4, 5, menuLabel);
            listX = 93;
            UiPainter.drawPanelBasic(Game.bufferGraphics, 86, 45, 468, 280, false, "", false);
            UiPainter.drawBox(Game.bufferGraphics, 86, 45, 468, 41, 0xcc, true, 0x48000000);
            
            MarkupText.useImageFont(Game.bufferGraphics, 16179625, 0, -1);
            // Lot lists show two column headings. The other flat lists show four, or three for
            // type 6, with the third heading depending on whether the type is 10.
            if (menuType != 14 && menuType != 13 && menuType != 11 ) {
                MarkupText.drawAligned(Game.bufferGraphics, Game.text(454), 111, 65, 0);
                MarkupText.drawAligned(Game.bufferGraphics, Game.text(292), 261, 65, 0);
                if (menuType != 6) {
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(282), 481, 65, 0);
                }
            
                if (menuType == 10) {
                        MarkupText.drawAligned(Game.bufferGraphics, Game.text(448), 381, 65, 0);
                } else {
                        MarkupText.drawAligned(Game.bufferGraphics, Game.text(279), 381, 65, 0);
                }
            } else {
                MarkupText.drawAligned(Game.bufferGraphics, Game.text(450), 111, 65, 0);
                MarkupText.drawAligned(Game.bufferGraphics, Game.text(451), 381, 65, 0);
            }
        } else {
            if (PlayerMenu.menuType == 7) {
                UiPainter.drawDialog(Game.bufferGraphics, true, 0x4, 5, Game.text(51));
            } else if (PlayerMenu.menuType == 15) {
                if (PlayerMenu.activityTabs[selectedRow] == 433) {
                    if (hasBonus) {
                        // Only tab 433 with an unclaimed bonus uses the 0x1d6 dialog style. Other
                        // activity tabs use 0x4, and tab 433 without a bonus uses -1.
                        UiPainter.drawDialog(Game.bufferGraphics, true, 0x1d6, 5, Game.text(0,457));
                    } else {
                        UiPainter.drawDialog(Game.bufferGraphics, true, -1, 5, Game.text(0,457));
                    }
                } else {
                    UiPainter.drawDialog(Game.bufferGraphics, true, 0x4, 5, Game.text(0,457));
                }
            } else {
                UiPainter.drawDialog(Game.bufferGraphics, true, 0x4, 5, Game.text(39));
            }
            // Guild tabs are looked up with Game.text(id), while activity and main tabs use
            // Game.text(0, id).
            String[] labels;
            if (PlayerMenu.menuType == 7) {
                labels = new String[PlayerMenu.guildTabs.length];
                for (i = 0; i < labels.length; i++) {
                    labels[i] = Game.text(PlayerMenu.guildTabs[i]);
                }
            } else if (PlayerMenu.menuType == 15) {
                labels = new String[PlayerMenu.activityTabs.length];
                for (i = 0; i < labels.length; i++) {
                    labels[i] = Game.text(0, PlayerMenu.activityTabs[i]);
                }
            } else {
                labels = new String[PlayerMenu.mainTabs.length];
                for (i = 0; i < labels.length; i++) {
                    labels[i] = Game.text(0, PlayerMenu.mainTabs[i]);
                }
            }
            UiPainter.drawTabBar(Game.bufferGraphics, 211, 20, 45, 560, 280, 15, selectedRow, labels, 0x4);
            // The header band starts where the tab frame ends, so it is as wide as 560 minus the
            // tab sprite's frame width.
            UiPainter.drawBox(Game.bufferGraphics, 20 + Game.sprites.frameWidth(211), 45, 560 - Game.sprites.frameWidth(211), 41, 0xcc, true, 0x48000000);
            if (PlayerMenu.menuType == 7) {
                if (guildTabs[selectedRow] == 55) {
                    MarkupText.useImageFont(Game.bufferGraphics, 16179625, 0, -1);
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(613), 150, 65, 0);
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(279), 300, 65, 0);
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(0, 258), 450, 65, 0);
                }else if(guildTabs[selectedRow] == 56) {
                    if (Game.guildList.size() > 0) {
                    MarkupText.useImageFont(Game.bufferGraphics, 16179625, 0, -1);
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(454), 140, 65, 0);
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(292), 250, 65, 0); 
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(488), 380, 65, 0);             
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(279), 480, 65, 0);
                    }
                }else if(guildTabs[selectedRow] == 53) {
                    if (Game.guildList.size() > 0) {
                    MarkupText.useImageFont(Game.bufferGraphics, 16179625, 0, -1);
                    MarkupText.drawAligned(Game.bufferGraphics,"^x" + PageBrowser.guildName + "^t", 345, 65, 1);
                    }
                }else if(guildTabs[selectedRow] == 1268) {
                    if (Game.guildList.size() > 0) {
                        MarkupText.useImageFont(Game.bufferGraphics, 16179625, 0, -1);
                        MarkupText.drawAligned(Game.bufferGraphics, Game.text(0,178), 345, 65, 1);
                    }
                } 
            } else if (PlayerMenu.menuType == 15){
                if (PlayerMenu.activityTabs[selectedRow] == 432) {
                    MarkupText.useImageFont(Game.bufferGraphics, 16179625, 0, -1);
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(454), 140, 65, 0);
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(292), 250, 65, 0);             
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(279), 380, 65, 0);
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(455), 480, 65, 0);
                } else if(PlayerMenu.activityTabs[selectedRow] == 433) {
                    MarkupText.useImageFont(Game.bufferGraphics, 16179625, 0, -1); 
                    MarkupText.drawAligned(Game.bufferGraphics, Game.text(0,178), 345, 65, 1);                
                }
                
            } else {
                MarkupText.useImageFont(Game.bufferGraphics, 16179625, 0, -1);

                MarkupText.drawAligned(Game.bufferGraphics, Game.text(454), 140, 65, 0);
                MarkupText.drawAligned(Game.bufferGraphics, Game.text(292), 250, 65, 0);
                MarkupText.drawAligned(Game.bufferGraphics, Game.text(279), 380, 65, 0);
                MarkupText.drawAligned(Game.bufferGraphics, Game.text(282), 480, 65, 0);
            }
        }
        // Once the rows are in the buffer, redraw is reset to 0 and the buffer is copied to the
        // screen in one draw.
        paintList(Game.bufferGraphics, listX, 100);
        Game.redraw = 0;
        g.drawImage(Game.bufferImage, 0, 0, 0);
        if (PlayerMenu.menuType == 7) {
            if (Game.hero.guildRank == 1 || Game.hero.guildRank == 2) {
                buttons[0].drawLabeledAt(g, 12, 280, Game.text(52));
            }
        } else if (PlayerMenu.menuType == 15) {
            if (hasBonus && activityTabs[selectedRow] == 433) {
                buttons[0].drawLabeledAt(g, 12, 280, Game.text(1415));
            }
        }
        // The pager and scroll bar are drawn only when there is content. Server lists check
        // optionItems or lotIds. Guild tab 55 is let through even with an empty member list, since
        // its rows come from PageBrowser.
        if (PlayerMenu.menuType == 8 || PlayerMenu.menuType == 9 || PlayerMenu.menuType == 10 || PlayerMenu.menuType == 15 || menuType == 11 || menuType == 13 || menuType == 14) {
            if (menuType == 11 || menuType == 13 || menuType == 14) {
                if (GameTables.lotIds == null || GameTables.lotIds.length == 0) {
                    return;
                } 
            } else if (optionItems == null || optionItems.size() == 0) {
                return;
            }
        } else {
            if ((PlayerMenu.menuType != 7 || PlayerMenu.guildTabs[selectedRow] != 55) && PlayerMenu.currentItems.size() == 0) {
                return;
            }
        }
        // The text tabs (guild 53 and 1268, and activity tabs other than 432) show no pager.
        if (!((PlayerMenu.menuType == 7 && (PlayerMenu.guildTabs[selectedRow] == 53 || PlayerMenu.guildTabs[selectedRow] == 1268)) || (PlayerMenu.menuType == 15 && activityTabs[selectedRow] != 432))) {
            Game.drawPager(g, Game.pagerPrevImage, Game.pagerNextImage, Game.pageCount, Game.pageIndex, Game.pagerX, Game.pagerY, false);
        }
        UiPainter.drawScrollList(g);
    }
    /**
     * Draws the rows or text of the current list or tab into g, with x1 as the left edge and rows
     * 41 pixels tall from y 100.
     */
    private static void paintList(Graphics g, int x1, int y1) {
        int[] clip = UiPainter.saveClip(g);
        String text;
        int y_ = 0;
        // The clip spans one page: 431 wide and 41 times 5 plus 1, so 206 pixels tall.
        g.setClip(x1, 100, 431, 41 * rowCounts[PlayerMenu.menuType] + 1);
        // Only types 6 and 7 draw an empty-list message. Guild tab 55 is left out because its rows
        // come from PageBrowser, not currentItems.
        if (PlayerMenu.currentItems.size() == 0) {
            if ( PlayerMenu.menuType == 6) {
                Game.drawMessageBox(g, Game.text(0, 177), Game.text(2,110));           
                return;
            }
            if ( PlayerMenu.menuType == 7 && PlayerMenu.guildTabs[selectedRow] != 55) {
                Game.drawMessageBox(g, Game.text(0, 177), Game.text(2,111));             
                return;
            }
        }
        if (PlayerMenu.menuType == 7 && PlayerMenu.guildTabs[selectedRow] == 53) {
            // The info page is one string of label and value lines joined by newlines. Member
            // count is shown as the guild list size over PageBrowser.capacity.
            String k = Game.text(621)+PageBrowser.leaderName + "\n" + Game.text(622)+Game.guildList.size()+"/"+PageBrowser.capacity+"\n" +
                       Game.text(623) + PageBrowser.guildLevel + "\n" + Game.text(625) + PageBrowser.onlineCount + "\n" +
                       Game.text(598) + PageBrowser.guildId + "\n" + Game.text(627) + PageBrowser.contribution + "\n" +
                       Game.text(629)+"^x"+PageBrowser.declaration+"^t";
            
            MarkupText.useImageFont(g, 16179625, 0, 0x4);
            // The visible line count is 41 times 5 divided by 18, which is 11 lines of text in the
            // 205-pixel area.
            UiPainter.drawScrollingText(g, k, TextLayout.wrapText(k, 430), 130, 100, 430, 41 * rowCounts[PlayerMenu.menuType], 41 * rowCounts[PlayerMenu.menuType] / 18, 0x4, false);
            return;
        }  else if (PlayerMenu.menuType == 7 && PlayerMenu.guildTabs[selectedRow] == 1268) {
            String k = "^x" + PageBrowser.notice + "^t";
            
            MarkupText.useImageFont(g, 16179625, 0, 0x4);
            UiPainter.drawScrollingText(g, k, TextLayout.wrapText(k, 430), 130, 100, 430, 41 * rowCounts[PlayerMenu.menuType], 41 * rowCounts[PlayerMenu.menuType] / 18, 0x4, false);
            return;
        } else if (PlayerMenu.menuType == 15 && PlayerMenu.activityTabs[selectedRow] != 432) {
            String sv = null;
            int finalCount = 41 * rowCounts[PlayerMenu.menuType];
            // Tab 433 gives its last row to the points line at y = 100 + 41*4 = 264. The text area
            // shrinks to 164 pixels.
            if (PlayerMenu.activityTabs[selectedRow] == 433) {
                sv = "^x" + noticeText + "^t";
                MarkupText.drawText(g, Game.text(1414) + ": " + points, 130, 100 + 41 * (rowCounts[PlayerMenu.menuType] - 1));
                finalCount = 41 * (rowCounts[PlayerMenu.menuType] - 1);    
            } else if (PlayerMenu.activityTabs[selectedRow] == 434) {
                sv = rulesText;
            } else if (PlayerMenu.activityTabs[selectedRow] == 435) {
                sv = rewardsText;
            }
            
            if (sv != null) {
                MarkupText.useImageFont(g, 16179625, 0, 0x4);
                // The line count always uses rows minus one, so 41 times 4 divided by 18 gives 9
                // lines for each of the three text tabs. A null text draws nothing.
                UiPainter.drawScrollingText(g, sv, TextLayout.wrapText(sv, 430), 130, 100, 430, finalCount, 41 * (rowCounts[PlayerMenu.menuType] - 1) / 18, 0x4, false);
            }
            return;
        }
        
        UiPainter.drawSingleSegment(Game.bufferGraphics, x1, 100, 430, 41 * rowCounts[PlayerMenu.menuType], rowCounts[PlayerMenu.menuType]);
        MapUnit p = null;
        for (int i = 0; i < rowCounts[PlayerMenu.menuType]; i++) {
            p = null;
            // y_ is the absolute index into a locally paged vector. With pageIndex 2, row 3 reads
            // element 13. Types 0 and 1 hold a single page, so they use the on-page row.
            y_ = Game.pageIndex * rowCounts[PlayerMenu.menuType] + i;
            if( PlayerMenu.menuType == 0 || PlayerMenu.menuType == 1 ) {
                y_ = i;
            }
            
            // Server-paged types read optionItems at the on-page row, and a row past its size is
            // left empty.
            if(PlayerMenu.menuType == 8 || PlayerMenu.menuType == 9 || PlayerMenu.menuType == 2 || PlayerMenu.menuType == 10 ||  PlayerMenu.menuType == 1 || PlayerMenu.menuType == 0 || PlayerMenu.menuType == 15) {
                if (optionItems != null && optionItems.size() > 0 && i < optionItems.size()) {
                    p = (MapUnit) optionItems.elementAt(i);
                }             
            } else if (y_ >= 0 && y_ < PlayerMenu.currentItems.size()) {
                p = (MapUnit) PlayerMenu.currentItems.elementAt(y_);
            }
            
            MarkupText.useImageFont(Game.bufferGraphics, 16179625, -3066322, -1);
            if (PlayerMenu.menuType == 7) {
                if (guildTabs[selectedRow] == 55) {
                    // Guild tab 55 rows come from PageBrowser for the current page, not from
                    // currentItems.
                    GuildEntry pr = PageBrowser.getEntry(Game.pageIndex, i);
                    if (pr != null) {

                        // Text baseline of row i, which is the row top plus 20. Row 2 gives 100
                        // plus 82 plus 20, so 202.
                        int n = 100 + i * 41 + 20;
                        
                        MarkupText.setMode((byte) 0);
                        MarkupText.drawAligned(g, pr.name, 150, n, 2);
                        MarkupText.setMode((byte) 1);
                        MarkupText.drawAligned(g, "" + pr.level, 300, n, 2);
                        MarkupText.drawAligned(g, "" + pr.members + "/" + pr.capacity, 450, n, 2);
                    }
                } else {                  
                    if (p != null) {                        
                        int n = 100 + i * 41 + 20;
                        
                        MarkupText.useImageFont(g, 16179625, 0, 0x4);
                        // Entries with online 0 are drawn in grey. The grey override is repeated
                        // after every colour change so it keeps priority.
                        if (p.online == 0) {
                            MarkupText.useImageFont(g, 7237230, 0, 0x4);
                        }
                        MarkupText.setMode((byte) 0);                                        
                        MarkupText.drawAligned(g, p.name, 140, n, 2);
                        int width = MarkupText.measureWidth(p.name);
                        MarkupText.setMode((byte) 1);
                        text = null;
                        // Ranks 1 to 5 get their title in full-width brackets right after the
                        // name, each rank with its own colour. Rank 0 or above 5 shows no title.
                        if (p.guildRank > 0 && p.guildRank <= 5) {
                            text = TextTables.rankNames[p.guildRank];
                            if (p.guildRank == 1) {
                                MarkupText.useImageFont(g, 16773120, -16777216, 0x4);
                            } else if (p.guildRank == 2) {
                                MarkupText.useImageFont(g, 16773120, -16777216, 0x4);
                            } else if (p.guildRank == 3) {
                                MarkupText.useImageFont(g, -16757082, -16777216, 0x4);
                            } else if (p.guildRank == 4) {
                                MarkupText.useImageFont(g, -16728815, -16777216, 0x4);
                            } else if (p.guildRank == 5) {
                                MarkupText.useImageFont(g, 16179625, 0, 0x4);
                            }
                            if (p.online == 0) {
                                MarkupText.useImageFont(g, 7237230, 0, 0x4);
                            }
                            MarkupText.drawAligned(g, "（" + text + "）", width + 140, n, 2);
                        }
                        MarkupText.useImageFont(g, 16179625, 0, 0x4);
                        if (p.online == 0) {
                            MarkupText.useImageFont(g, 7237230, 0, 0x4);
                        }
                        MarkupText.drawAligned(g, p.level + "", 480, n, 2);
                        MarkupText.useImageFont(g, 8794902, 0, 0x4);
                        if (p.online == 0) {
                            MarkupText.useImageFont(g, 7237230, 0, 0x4);
                        }
                        MarkupText.useImageFont(g, 16179625, 0, 0x4);
                        if (p.online == 0) {
                            MarkupText.useImageFont(g, 7237230, 0, 0x4);
                        }
                        MarkupText.drawAligned(g, "" + p.contribution, 380, n, 2);
                        
                        // The unit icon sits at x 250, at the top edge of the row.
                        Game.drawUnitIcon(g, p, 250, n - 20, 1);
                    }
                }
            } else if (PlayerMenu.menuType == 8 || PlayerMenu.menuType == 9 || menuType == 10 || menuType == 6 ) {
                if (p != null) {
                    MarkupText.setMode((byte) 0);
                    MarkupText.drawAligned(g, p.name, 111, 100 + i * 41 + 20, 2);

                    MarkupText.setMode((byte) 1);
                    if (menuType == 6) {
                        Game.drawUnitIcon(g, p, 261, 100 + i * 41 + 1, 2);
                    } else {
                        Game.drawUnitIcon(g, p, 261, 100 + i * 41 + 1, 2);
                    }
                    
                    int n = 100 + i * 41 + 20;
                    MarkupText.useImageFont(g, 16179625, 0, -1);

                    MarkupText.drawAligned(g, p.level + "", 381, n, 2);
                    text = "";
                    // Types 9 and 10 show online text 263 or 264 from p.online. Other flat lists
                    // show text by p.side 0 to 2, and any other side leaves the column empty.
                    if (PlayerMenu.menuType == 9 || PlayerMenu.menuType == 2 || menuType == 10) {
                        text = Game.text(0,p.online == 0 ? 264 : 263);
                    } else if (p.side == 0) {
                        text = Game.text(465);
                    } else if (p.side == 1) {
                        text = Game.text(0,175);
                    } else if (p.side == 2) {
                        text = Game.text(0,174);
                    } 
                    // Type 6 puts the status in round brackets after the name, measured with
                    // Game.font. The other flat lists draw it in the column at x 481.
                    if (menuType == 6) {
                        MarkupText.drawAligned(g, "(" + text + ")", 111 + Game.font.stringWidth(p.name), n, 2);
                    } else {
                        MarkupText.drawAligned(g, text, 481, n, 2);
                    }
                }
            } else if (menuType == 11 || menuType == 14 || menuType == 13) {
                // The lot arrays hold one page, so row i reads element i directly and rows past
                // lotIds.length stay empty.
                if (i < GameTables.lotIds.length) {
                    GameItem.drawIcon(g, 111, 100 + i * 41 + 4, GameTables.lotIcons[i], GameTables.lotColorSets[i],  GameTables.lotCounts[i], false, true, 0);
                    MarkupText.useImageFont(g, GameItem.colorPalette[GameTables.lotQualities[i]], -10663380, 0x4);
                    // Lot names wrap to 164 pixels from x 147, so a long name can use two lines
                    // inside the 41-pixel row.
                    int[] lines = TextLayout.wrapText(GameTables.lotNames[i], 164);
                    TextLayout.drawText(g, GameTables.lotNames[i], lines, 147, 100 + i * 41 + 4, 0, -1, 0);
                    MarkupText.useImageFont(g, 16750080, -10663380, 0x4);
                    MarkupText.drawAligned(g, Game.text(456), 381, 100 + i * 41 + 4, 0);
                    MarkupText.drawAligned(g, ""+GameTables.lotPrices[i], 381 + MarkupText.measureWidth(Game.text(456)), 100 + i * 41 + 4, 0);
                    
                    String id = ""+GameTables.lotBuyouts[i]; 
                    if (GameTables.lotBuyouts[i] == 0) {
                        id = Game.text(173);
                    }
                    // The buyout line is 18 pixels below the price line, and a buyout of 0 shows
                    // text 173 in place of a number.
                    MarkupText.drawAligned(g, Game.text(457), 381, 100 + i * 41 + 4+18, 0);
                    MarkupText.drawAligned(g, id, 381 + MarkupText.measureWidth(Game.text(457)), 100 + i * 41 + 4+18, 0);
                }
            } else {
                // Default row layout for types 0, 1, 2 and 15. The level gets the text(0,70)
                // suffix, and the last column is p.subtitle on the activity page or online text
                // elsewhere.
                if (p != null) {
                    int n = 100 + i * 41 + 20;
                    MarkupText.setMode((byte) 0);
                    MarkupText.drawAligned(g, p.name, 140, n, 2);
                    MarkupText.setMode((byte) 1);
                    Game.drawUnitIcon(g, p, 250, 100 + i * 41 + 1, 2);

                    MarkupText.drawAligned(g, p.level + Game.text(0,70), 380, n, 2);

                    int labelId = 264;
                    if (p.online != 0) {
                        labelId = 263;
                    }
                    if (menuType == 15) {
                        MarkupText.drawAligned(g, p.subtitle, 480, n, 2);
                    } else {
                        MarkupText.drawAligned(g, Game.text(0,labelId), 480, n, 2);
                    }
                }
            }
        }
        
        UiPainter.restoreClip(g, clip);
        // The highlight border follows Game.rowIndex, and a negative index draws it on the first
        // row. For example, rowIndex 3 puts it at y 223. The info and notice tabs get no border.
        if (!(PlayerMenu.menuType == 7 && (PlayerMenu.guildTabs[selectedRow] == 53 || PlayerMenu.guildTabs[selectedRow] == 1268)))   {
            if (Game.rowIndex < 0) {
                y_ = 100;
            } else {
                y_ = 100 + Game.rowIndex * 41;
            }
            UiPainter.drawRoundedBorder(g, x1 + 1, y_, 429, 41);
        }
    }
    /**
     * Fills the command menu from opts with labels numbered 1 onward, including the last entry,
     * unlike selectEntry's "0." ending. It does not open a layer; open does that.
     */
    public static void setOptions(int[] opts) {
        PlayerMenu.currentCommands = opts;
        PlayerMenu.commandLabels = new String[opts.length];
        for (byte i = 0; i < PlayerMenu.currentCommands.length; i++) {
            if (PlayerMenu.currentCommands[i] < 484) {
                PlayerMenu.commandLabels[i] = (i + 1) + "." + Game.text(0,PlayerMenu.currentCommands[i]);
            }
        }
    }
    /**
     * Finds the entry under the highlighted row and the command set that fits it, then opens layer
     * 1. Some tabs and types act directly instead.
     */
    private static void selectEntry() {
        int row = Game.rowIndex;
        if (PlayerMenu.menuType == 7 && PlayerMenu.guildTabs[selectedRow] == 56) {
            // The member tab pages locally, so the row is made absolute: pageIndex 1 and rowIndex
            // 2 give row 7.
            row = Game.pageIndex * rowCounts[PlayerMenu.menuType] + Game.rowIndex;
        } else if (PlayerMenu.menuType == 7 && PlayerMenu.guildTabs[selectedRow] == 55) {
            // A hero with guild rank 0 gets 256 between 342 and 44. The same array is kept in
            // PageBrowser.optionIds and shared with currentCommands.
            if (Game.hero.guildRank == 0) {
                PageBrowser.optionIds = new int[] {
                    342, 256, 44
                };
            } else {
                PageBrowser.optionIds = new int[] {
                    342, 44
                };
            }
            PlayerMenu.currentCommands = PageBrowser.optionIds;
            if (PlayerMenu.currentCommands != null) {
                PlayerMenu.commandLabels = new String[PlayerMenu.currentCommands.length];
                for (int i = 0; i < PlayerMenu.currentCommands.length; i++) {
                    PlayerMenu.commandLabels[i] = i == PlayerMenu.currentCommands.length - 1 ? ("0." + Game.text(0,PlayerMenu.currentCommands[i])) : ((i + 1) + "." + Game.text(0,PlayerMenu.currentCommands[i]));
                }
                state = 1;
                return;
            }
        } else if ((PlayerMenu.menuType == 7 && PlayerMenu.guildTabs[selectedRow] == 53) || (PlayerMenu.menuType == 7 && PlayerMenu.guildTabs[selectedRow] == 1268)) {
            if (currentItems.size() != 0) {
                selectedPlayer = Game.hero;
                Game.net.sendAction(426);
            }            
            return;
        }
        MapUnit p = null;
        
        // The notice tab's bonus is claimed whether or not the list has rows.
        if (PlayerMenu.menuType == 15 && PlayerMenu.activityTabs[selectedRow] == 433) {
            if (hasBonus) {
                Game.net.claimBonus();
            }
            return;
        }
        // Server-paged rows are taken from optionItems at the on-page row. Picking the hero's own
        // row there does nothing, and on the activity page only tab 432 sends action 460 for the
        // chosen row.
        if (PlayerMenu.menuType == 8 || PlayerMenu.menuType == 9 || PlayerMenu.menuType == 2 || PlayerMenu.menuType == 10 || PlayerMenu.menuType == 15) {
            if (PlayerMenu.optionItems != null && row < PlayerMenu.optionItems.size()) {
                p = (MapUnit) PlayerMenu.optionItems.elementAt(row);
                if (PlayerMenu.menuType == 15) {
                    if (PlayerMenu.activityTabs[selectedRow] == 432) {
                        selectedPlayer = p;
                        Game.net.sendAction(460);
                        return;
                    }
                    return;
                } else {
                    if (p != null && p.entityId == Game.hero.entityId) {
                        return;
                    }
                }
            }
        } else if (menuType == 11 || menuType == 12 || menuType == 13 || menuType == 14) {
            
            // Lot lists store the current type in lastMenuType so detail 12 and the buyout
            // confirmation know where to return. Detail 12 picks the sale detail set only when it
            // came from 13.
            if (GameTables.lotIds == null || GameTables.lotIds.length == 0) {
                return;
            }
            if (row >= GameTables.lotIds.length) {
                return;
            }
          
            selectedIndex = 0;
            if (menuType == 11) {
                PlayerMenu.lastMenuType = PlayerMenu.menuType;
                PlayerMenu.currentCommands = PlayerMenu.lotCommands;
            } else if (menuType == 14) {
                PlayerMenu.lastMenuType = PlayerMenu.menuType;
                PlayerMenu.currentCommands = PlayerMenu.bidCommands;
            } else if (menuType == 13) {
                PlayerMenu.lastMenuType = PlayerMenu.menuType;
                PlayerMenu.currentCommands = PlayerMenu.saleCommands;
            } else if (menuType == 12) {
                if ( PlayerMenu.lastMenuType == 13) {
                    PlayerMenu.currentCommands = PlayerMenu.saleDetailCommands;
                } else {
                    PlayerMenu.currentCommands = PlayerMenu.lotDetailCommands;
                }
            }
            if (PlayerMenu.currentCommands != null) {
                PlayerMenu.commandLabels = new String[PlayerMenu.currentCommands.length];
                for (int i = 0; i < PlayerMenu.currentCommands.length; i++) {
                    PlayerMenu.commandLabels[i] = i == PlayerMenu.currentCommands.length - 1 ? ("0." + Game.text(0,PlayerMenu.currentCommands[i])) : ((i + 1) + "." + Game.text(0,PlayerMenu.currentCommands[i]));
                }
                state = 1;
            }
            return;
            
        } else {
            // Local lists (6, 7 and any others) read currentItems at row, which for tab 56 was
            // made absolute above.
            if (row >= PlayerMenu.currentItems.size()) {
                return;
            }
            p = (MapUnit) PlayerMenu.currentItems.elementAt(row);
        }
        if (p == null) {
            return;
        }
        
        PlayerMenu.selectedPlayer = p;
        selectedIndex = 0;
        // With pending set, the menu reuses the commands already in currentCommands and keeps its
        // labels.
        if (PlayerMenu.pending) {
            state = 1;
            return;
        }
        switch (PlayerMenu.menuType) {
        // Types 2 and 10 also reopen the existing command set, without replacing it.
        case 2:
        case 10:
            state = 1;
            return;
        case 0:
            // On the friend list subMode picks the set. Both sell and give preselect index 1,
            // which is their 44 entry.
            if (subMode == 0) {
                PlayerMenu.currentCommands = PlayerMenu.defaultCommands;
                
                break;
            }
            if (subMode == 1) {
                PlayerMenu.currentCommands = PlayerMenu.sellCommands;
                selectedIndex = 1;
                break;
            }
            if (subMode == 2) {
                PlayerMenu.currentCommands = PlayerMenu.giveCommands;
                selectedIndex = 1;
            }
            break;
        case 1:
            PlayerMenu.currentCommands = PlayerMenu.recordCommands;
            break;
        case 6:
            if (p.entityId == Game.hero.entityId) {
                if (Game.hero.isTeamLeader()) {
                    PlayerMenu.currentCommands = PlayerMenu.nearbyLeaderSelfCommands;
                } else {
                    PlayerMenu.currentCommands = PlayerMenu.nearbySelfCommands;
                }
            } else if (Game.hero.isTeamLeader()) {
                PlayerMenu.currentCommands = PlayerMenu.nearbyLeaderCommands;
            } else {
                PlayerMenu.currentCommands = PlayerMenu.nearbyCommands;
            }
            break;
        case 7:
            // On their own row, rank 1 gets 110 and 426 and everyone else gets 111. On another
            // member's row, rank 2 cannot manage a rank 1 member and rank 3 manages only ranks
            // above 3. A hero rank outside 1 to 5 leaves currentCommands unchanged.
            if (p.entityId == Game.hero.entityId) {
                if (Game.hero.guildRank == 1) {
                    PlayerMenu.currentCommands = PlayerMenu.guildRank1SelfCommands;
                } else {
                    PlayerMenu.currentCommands = PlayerMenu.guildSelfCommands;
                }
            } else {
                switch (Game.hero.guildRank) {
                case 1:
                    PlayerMenu.currentCommands = PlayerMenu.guildRank1Commands;
                    break;
                case 2:
                    if (p.guildRank == 1) {
                        PlayerMenu.currentCommands = PlayerMenu.guildMemberCommands;
                    } else {
                        PlayerMenu.currentCommands = PlayerMenu.guildRank2Commands;
                    }
                    break;
                case 3:
                    if (p.guildRank > 3) {
                        PlayerMenu.currentCommands = PlayerMenu.guildRank3Commands;
                    } else {
                        PlayerMenu.currentCommands = PlayerMenu.guildMemberCommands;
                    }
                    break;
                case 4:
                case 5:
                    PlayerMenu.currentCommands = PlayerMenu.guildMemberCommands;
                    break;
                }
            }
            break;
        case 8:
        case 9:
            PlayerMenu.currentCommands = PlayerMenu.listCommands;
            break;
        }
        // Labels number entries from 1 and give the last entry 0. For defaultCommands that gives 1
        // to 5 and then "0." for 44. updateSelection maps a number key value k to index k minus 1.
        if (PlayerMenu.currentCommands != null) {
            PlayerMenu.commandLabels = new String[PlayerMenu.currentCommands.length];
            for (int i = 0; i < PlayerMenu.currentCommands.length; i++) {
                PlayerMenu.commandLabels[i] = i == PlayerMenu.currentCommands.length - 1 ? ("0." + Game.text(0,PlayerMenu.currentCommands[i])) : ((i + 1) + "." + Game.text(0,PlayerMenu.currentCommands[i]));
            }
            state = 1;
            return;
        }
    }
    /**
     * Runs currentCommands[selectedIndex] against selectedPlayer. The state is set to 0 first, so
     * commands that open a confirm or the rank picker set it again. Cases that break, rather than
     * return, end at showLoading.
     */
    private static void executeCommand() {
        state = 0;
        // a friend picked for the mail compose (pending) fills in its recipient
        boolean picked = PlayerMenu.pending;
        PlayerMenu.pending = false;
        // a command menu over no list (chat, menuType -1) closes with its command
        if (menuType < 0) {
            visible = false;
        }
        int myId=0;
        switch (PlayerMenu.currentCommands[selectedIndex]) {
        case 88:
            ChatScreen.mode = 4;
            return;
        case 89:
            // Record lookups need a real type. A typeId of -1 shows text 182 and sends nothing.
            if (selectedRecord.typeId == -1) {
                Game.showMessage(Game.text(182));
                return;
            }
            Game.net.requestRecord(selectedPlayer.entityId, selectedRecord.typeId, selectedRecord.timestamp);
            break;
        case 90:
            // Sending in category 5 needs at least one entry in ChatScreen.entries. In category 2
            // the level rule applies. In both cases the previous category is saved before the
            // input dialog opens.
            if (ChatScreen.category == 5) {
                if (ChatScreen.entries == null || ChatScreen.entries.length <= 0) {
                    Game.showMessage(Game.text(180));
                    return;
                }
            } else if (ChatScreen.category == 2) {
                // Sending in this category requires level 10 or above.
                if (Game.hero.level < 10) {
                    Game.showMessage(Game.text(181));
                    return;
                }
            }
            InputForm.showDialog((byte) 14);
            ChatScreen.previousCategory = ChatScreen.category;
            return;
            
        case 92:
            ChatScreen.mode = 0;
            return;
            
        case 94:
            // Viewing one's own profile opens panel 1 locally. For anyone else the profile is
            // requested and the screen switches to the world.
            if (selectedPlayer.entityId == Game.hero.entityId) {
                Game.openPanel(1, true);
                return;
            }
            Game.net.requestProfile(selectedPlayer.entityId);
            Game.setScreen(Game.STATE_WORLD);            
            return;
        case 95:
            if (selectedPlayer.entityId == Game.hero.entityId) {
                Game.showMessage(Game.text(178));
                return;
            }
            ChatScreen.previousCategory = ChatScreen.category;
            ChatScreen.category = 5;
            InputForm.showDialog((byte) 14, selectedPlayer.entityId);
            return;
        case 96:
            if (selectedPlayer.entityId == Game.hero.entityId) {
                Game.showMessage(Game.text(186));
                return;
            }
            Game.net.addFriend(selectedPlayer.entityId);
            return;
        case 97:
            if (selectedPlayer.entityId == Game.hero.entityId) {
                Game.showMessage(Game.text(183));
                return;
            }
            Game.net.blockPlayer(selectedPlayer.entityId);
            return;
        case 98:
            if (selectedPlayer.entityId == Game.hero.entityId) {
                Game.showMessage(Game.text(184));
                return;
            }
            Game.net.reportPlayer(selectedPlayer.entityId);
            return;
        case 99:
            // An invite aimed at the hero is dropped without a message, and the menus stay open.
            myId = Game.hero.entityId;
            if (myId != selectedPlayer.entityId) {
                Game.net.sendInvite(myId, selectedPlayer.entityId);
                Game.closeMenus();
            }
            return;
        case 100:
            // A duel needs permission 16 and no duel already running. On success the menus close
            // and keys are cleared.
            if (!Game.hasPermission(16)) {
                Game.showMessage(Game.text(0, 316));
                return;
            }
            if (MapUnit.inDuel()) {
                Game.showMessage(Game.text(471));
                return;
            }
            Game.net.requestDuel(Game.hero, selectedPlayer);
            Game.closeMenus();
            Game.showMessage(Game.text(0, 304));
            Game.clearKeys();
            return;
        case 101: {
            // Only runs when the picked player is on the map. A missing overlay switches the
            // screen but sends no request.
            MapUnit mp = Entity.getPlayer(selectedPlayer.entityId);
            if (mp != null) {
                if (mp.overlay != null) {
                    Game.setScreen(30);
                    Game.net.requestFollow(selectedPlayer.entityId, (short) -1);
                    Game.showNotice(Game.text(0, 304), true);
                    Game.clearKeys();
                } else {
                    Game.setScreen(30);
                    Game.showToast(Game.text(472));
                }
            }
            return;
        }    
        case 102:
            if (selectedPlayer.entityId == Game.hero.entityId) {
                Game.showMessage(Game.text(186));
                return;
            }
            Game.closeMenus();
            Game.net.requestTeamJoin(selectedPlayer.entityId);
            Game.showNotice(Game.text(0, 304), true);
            Game.clearKeys();
            return;
        case 103:
            if (selectedPlayer.entityId == Game.hero.entityId) {
                Game.showMessage(Game.text(185));
                return;
            }
            // Fills the mail recipient from the chosen player. When the list was opened for
            // picking a recipient it just closes back; otherwise it pushes screen 63.
            MailScreen.recipientName = selectedPlayer.name;
            MailScreen.recipientId = selectedPlayer.entityId;
            MailScreen.panelMode = 1;
            if (picked) {
                Game.closeMenus();
                return;
            }
            Game.pushScreen(63);
            return;
        case 104:
            // While Game.actionLocked is set, the invite shows text 469 and closes the menus
            // without sending.
            if (Game.actionLocked) {
                Game.showNotice(Game.text(469), true);
                Game.closeMenus();
                return;
            }
            myId = Game.hero.entityId;
            if (myId == selectedPlayer.entityId) {
                return;
            }
            Game.net.inviteToGroup(selectedPlayer.entityId);
            Game.showToast(Game.text(470));
            Game.closeMenus();
            return;
        case 105:
            if (Game.hero.isTeamLeader()) {
                openConfirm(6);
                return;
            }
            Game.showMessage(Game.text(466));
            return;
        case 106:
            if (Game.actionLocked) {
                Game.showMessage(Game.text(468));
                return;
            }
            // Leaving needs team membership, and disbanding below also needs leadership. Both go
            // through a confirmation instead of acting at once.
            if (MapUnit.inTeam()) {
                openConfirm(7);
                return;
            }
            if (!MapUnit.inTeam()) {
                Game.showMessage(Game.text(0,172));
                return;
            }
            return;
        case 107:
            if (Game.actionLocked) {
                Game.showMessage(Game.text(467));
                return;
            }
            if (MapUnit.inTeam() && Game.hero.isTeamLeader()) {
                openConfirm(8);
                return;
            }
            if (!MapUnit.inTeam()) {
                Game.showMessage(Game.text(0,172));
                return;
            }
            return;
        case 108:
            selectedIndex = 0;
            state = 3;
            // The picker offers only ranks below the hero's. Rank 2 gives 3 titles, rankTitles[2]
            // to [4], and updateSelection turns picked index i into rank i plus 3.
            subMenuLabels = new String[5 - Game.hero.guildRank];
            for (int i = 0; i < subMenuLabels.length; i++) {
                subMenuLabels[i] = TextTables.rankTitles[Game.hero.guildRank + i];
            }
            return;
        case 109:
            openConfirm(2);
            return;
        case 110:
            openConfirm(3);
            return;
        case 111:
            openConfirm(4);
            return;
        case 112:
            openConfirm(1);
            return;
        case 113:
            openConfirm(5);
            return;
        case 114:
            Game.net.deleteRecord(selectedPlayer.entityId);
            // After deleting, applyMenu(true) re-requests page 0 when the list is type 0, 1 or 2.
            applyMenu(true);
            return;
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
            // Ids 115 to 120 are sent as plain action ids, with the target taken from
            // selectedPlayer elsewhere.
            Game.net.sendAction(PlayerMenu.currentCommands[selectedIndex]);
            return;
        case 121:
            // Lot commands read the lot arrays at Game.rowIndex, the same on-page row the list
            // highlights.
            Game.net.viewItem(GameTables.lotIds[Game.rowIndex]);
            return;
            
        case 122:
            PlayerMenu.lastMenuType = PlayerMenu.menuType;
            setMenuType((byte) 12);
            return;
        case 123:
            // A lot whose seller name equals the hero's name cannot be bid on (123) or bought out
            // (124), and text 1487 is shown instead.
            if (GameTables.lotSellers[Game.rowIndex].equals(Game.hero.name)) {
                Game.showMessage(Game.text(1487));
                return;
            } else {
                InputForm.showDialog((byte) 54);
            }
            return;
        case 124:
            if (GameTables.lotSellers[Game.rowIndex].equals(Game.hero.name)) {
                Game.showMessage(Game.text(1487));
                return;
            } else {
                openConfirm(9);
                
            }
            return;
        case 125:
        case 126:
        case 127:
            // Ids 125 to 127 request ranking page 0 and pass the command id as the last value.
            // Command 128 refreshes whichever lot list is open from page 0.
            Game.net.requestRanking(GameTables.currentMode, GameTables.currentName, GameTables.stageIndex, GameTables.rowIndex, 0, (byte) 5, GameTables.colIndex, GameTables.phase, GameTables.subPhase, GameTables.pageIndex, PlayerMenu.currentCommands[selectedIndex]);
            break;
        case 128:
            if (menuType == 11) {
                Game.net.requestRanking(GameTables.currentMode, GameTables.currentName, GameTables.stageIndex, GameTables.rowIndex,0, (byte) 5, GameTables.colIndex, GameTables.phase, GameTables.subPhase, GameTables.pageIndex, -1);
            } else if (menuType == 14) {
                Game.net.requestBidList(0, (byte) 5);
            } else if ( menuType == 13) {
                Game.net.requestSaleList(0, (byte) 5);
            }

            Game.showLoading();
            return;
            
        case 129:
            Game.showLoading();
            // Cancelling a sale reloads the sale list from page 0 right after sending.
            Game.net.cancelSale(GameTables.lotIds[Game.rowIndex]);
            Game.net.requestSaleList(0, (byte) 5);
            return;
        case 203:
            // Give and sell use ItemGrid.currentItem and the amount in ItemGrid.promptValue. They
            // then close the menus and clear subMode so the friend list goes back to normal.
            Game.net.giveItem(ItemGrid.currentItem.typeId, ItemGrid.promptValue, selectedPlayer.entityId, (byte) 1);
            Game.closeMenus();
            Game.clearKeys();
            subMode = 0;
            return;
        case 204:
            Game.net.sellItem(ItemGrid.currentItem.typeId, ItemGrid.promptValue, selectedPlayer.entityId);
            Game.closeMenus();
            Game.clearKeys();
            subMode = 0;
            return;
        case 256:
            // Both 256 and 342 act on the PageBrowser entry at the current page and highlighted
            // row.
            Game.net.joinPage(PageBrowser.getEntry(Game.pageIndex, Game.rowIndex).id);
            Game.showToast(Game.text(600));
            return;
        case 341:
            InputForm.showDialog((byte) 19);
            Game.setScreen(Game.STATE_ENTRIES);
            
            return;
        case 342:
            Game.showLoading();
            Game.net.selectPage(PageBrowser.getEntry(Game.pageIndex, Game.rowIndex).id);
            return;
        case 343:
            Game.pushScreen(36);
            return;
        case 421:
            Game.openStore();
            
            return;
        case 422:
            Game.pageIndex = 0;
            Game.setScreen(Game.STATE_EVENTS);
            
            return;
        case 424:
            Game.net.requestPage(10090);
            return;
        case 426:
            selectedPlayer = Game.hero;
            Game.net.sendAction(426);
            return;
        case 428:
            Game.setScreen(Game.STATE_PAGES);
            Game.net.requestPage(0, 5);
            return;
        case 459:
            return;
        case 44:
            PlayerMenu.state = 0;
            return;
        // Any other id is sent to the server. Types 2 and 10 use packet 3400 with their list codes
        // 4 and 100 and the rows per page. Everything else goes through sendCommand with targetId
        // and extraData.
        default: {
                int cmd = 0;
                if (menuType == 2) {
                    cmd = 4;
                } else if ( menuType == 10) {
                    cmd = 100;
                }
                if (cmd == 0) {
                    Game.net.sendCommand(selectedPlayer.entityId, PlayerMenu.targetId, PlayerMenu.currentCommands[selectedIndex], PlayerMenu.extraData);
                } else {
                    Game.net.sendPacket(3400, new int[] {selectedPlayer.entityId, cmd, PlayerMenu.currentCommands[selectedIndex], rowCounts[menuType]});
                }
                break;
            }
        }
        // Only the cases that break reach this line. Every case that returns skips the loading
        // indicator.
        Game.showLoading();
    }
    /**
     * In sell or give mode on the friend list, it draws a dialog whose text has the chosen
     * player's name inserted into text 473 or 474. Otherwise it draws the numbered labels.
     */
    public static void paintCommands(Graphics g) {
        if (subMode != 0 && PlayerMenu.menuType == 0) {
            String msg = null;
            if (subMode == 1) {
                msg = GameUtils.formatOne(Game.text(473), selectedPlayer.name);
                UiPainter.drawIndexedDialog(g, msg, PlayerMenu.currentCommands, selectedIndex, 200, true, Game.text(239), true);
                return;
            }
            if (subMode == 2) {
                msg = GameUtils.formatOne(Game.text(474), selectedPlayer.name);
                UiPainter.drawIndexedDialog(g, msg, PlayerMenu.currentCommands, selectedIndex, 200, true, Game.text(239), true);
            }
            return;
        }
        UiPainter.drawMessageBoxDefault(g, PlayerMenu.commandLabels, 200, selectedIndex, true, true);
    }
    /**
     * Input for layers 1 to 3. n is the option count, which is the commands, the rank titles, or 2
     * for a confirmation, and it bounds number keys, touches and wrapping.
     */
    public static void updateSelection() {
        int n, key, touched;
        n = PlayerMenu.currentCommands.length;
        if (state == 3) {
            n = PlayerMenu.subMenuLabels.length;
        }
        if (state == 2) {
            n = 2;
        } else if (state == 1 && (key = Game.numberKey() - 1) >= 0 && key < n) {
            selectedIndex = key;
            executeCommand();
            return;
        }
        // A touch on a new option moves the highlight. A touch on the highlighted one sets
        // Game.touchFire instead of acting here.
        if ((touched = Game.touchedOption(n, 0)) != -1) {
            if (PlayerMenu.selectedIndex == touched) {
                Game.touchFire = true;
            } else {
                PlayerMenu.selectedIndex = touched;
                Game.redraw = 3;
            }
        }
        if (Game.isKeyPressed(16384)) {
            // Key 16384 moves back and wraps from 0 to n minus 1. Key 32768, below, moves forward
            // and wraps from n minus 1 to 0. With n 6, index 0 goes back to 5.
            selectedIndex = PlayerMenu.selectedIndex - 1 < 0 ? n - 1 : PlayerMenu.selectedIndex - 1;
            return;
        }
        if (Game.isKeyPressed(32768)) {
            selectedIndex = PlayerMenu.selectedIndex + 1 > n - 1 ? 0 : PlayerMenu.selectedIndex + 1;
            return;
        }
        if (Game.isKeyPressed(196608)) {
            if (PlayerMenu.state == 1) {
                executeCommand();
            }  else if (PlayerMenu.state == 3) {
                if (selectedPlayer != null) {
                    // The rank sent is index plus the hero's rank plus 1. Picking index 0 as rank
                    // 2 sends rank 3.
                    Game.net.setRank(selectedPlayer.entityId, Game.hero.guildId, PlayerMenu.selectedIndex + Game.hero.guildRank + 1);
                }
                state = 0;
                return;
            } else if (PlayerMenu.state == 2) {
                // Index 1 is the negative answer, and any other index confirms confirmKind's
                // action.
                if (PlayerMenu.selectedIndex != 1) {
                    switch (confirmKind) {
                    case 1:
                        Game.net.setRank(selectedPlayer.entityId, Game.hero.guildId, 1);
                        state = 0;
                        break;
                    case 2:
                        if (Game.hero.entityId != selectedPlayer.entityId) {
                            // Removing oneself is refused with text 479. The toast and menu close
                            // follow either way.
                            Game.net.setRank(selectedPlayer.entityId, Game.hero.guildId, 0);
                        } else {
                            Game.showMessage(Game.text(479));
                        }
                        Game.showToast(Game.text(470));
                        Game.closeMenus();
                        break;
                    case 3:
                        // the leader's 110 disbands the guild, a member's 111 leaves it
                        Game.net.disbandGroup();
                        state = 0;
                        break;
                    case 4:
                        Game.net.leaveGroup();
                        state = 0;
                        break;
                    case 5:
                        Game.net.removeFriend(selectedPlayer.entityId);
                        // After removing a friend, paging is reset and page 0 of list code 2 is
                        // fetched at the friend list's row count.
                        Game.resetPaging();
                        Game.net.requestList((byte) 2, 0, rowCounts[0]);
                        Game.showLoading();
                        state = 0;
                        break;
                    case 6:
                        Game.net.kickMember(selectedPlayer.entityId);
                        state = 0;
                        break;
                    case 7:
                        Game.net.leaveTeam();
                        Game.closeMenus();
                        state = 0;
                        break;
                    case 8:
                        Game.net.disbandTeam();
                        Game.closeMenus();
                        state = 0;
                        break;
                    case 9:
                        // A buyout of 0 shows a message instead of buying. The list is refreshed
                        // either way.
                        if (GameTables.lotBuyouts[Game.rowIndex] == 0) {
                            Game.showMessage(Game.text(480));
                        } else {
                            Game.net.buyItem(GameTables.lotIds[Game.rowIndex], GameTables.lotBuyouts[Game.rowIndex]);
                        }
                        
                       
                        // The lot list is refreshed by lastMenuType: 11 re-requests the ranking
                        // and 14 the bid list. For any other value only the loading indicator is
                        // shown.
                        if (lastMenuType == 11) {
                            Game.net.requestRanking(GameTables.currentMode, GameTables.currentName, GameTables.stageIndex, GameTables.rowIndex,  0, (byte) 5, GameTables.colIndex, GameTables.phase, GameTables.subPhase, GameTables.pageIndex, -1);
                        }  else if ( lastMenuType == 14) {
                            Game.net.requestBidList(0, (byte) 5);
                        }
                        Game.showLoading();
                        break;
                    }
                    return;
                } else {
                    state = 0;
                }
            }
        } else if (Game.isKeyPressed(262144)) {
            state = 0;
            visible = false;
        }
    }
    /**
     * Opens the yes/no layer for one of kinds 1 to 9. The highlight starts on index 1, the
     * negative answer, so a confirm press straight after opening cancels. Kinds 1 and 2 build
     * their titles from two texts.
     */
    private static void openConfirm(int confirmKind) {
        PlayerMenu.confirmKind = confirmKind;
        state = 2;
        selectedIndex = 1;
        switch (PlayerMenu.confirmKind) {
        case 1:
            confirmTitle = Game.text(0,168) + Game.text(0,170);
            break;
        case 2:
            confirmTitle = Game.text(0,168) + Game.text(0,169);
            break;
        case 3:
            confirmTitle = Game.text(0,326);
            break;
        case 4:
            confirmTitle = Game.text(0,327);
            break;
        case 5:
            confirmTitle = Game.text(0,312);
            break;
        case 6:
            confirmTitle = Game.text(475);
            break;
        case 7:
            confirmTitle = Game.text(476);
            break;
        case 8:
            confirmTitle = Game.text(477);
            break;
        case 9:
            confirmTitle = Game.text(478);
            break;
        }
    }
    /**
     * Opens a command menu for a player chosen outside this list, on screen 72, with every label
     * numbered from 1. A null player does nothing, and showingList makes the list layer close
     * everything once the menu ends.
     */
    public static void openList(MapUnit player, int[] options) {
        PlayerMenu.selectedPlayer = player;
        if (PlayerMenu.selectedPlayer == null) {
            return;
        }
        showingList = true;
        Game.setScreen(72);
        selectedIndex = 0;
        PlayerMenu.currentCommands = options;
        PlayerMenu.commandLabels = new String[PlayerMenu.currentCommands.length];
        for (int i = 0; i < PlayerMenu.currentCommands.length; i++) {
            PlayerMenu.commandLabels[i] = "" + (i + 1) + "." + Game.text(0,PlayerMenu.currentCommands[i]);
        }
        state = 1;
    }
}
