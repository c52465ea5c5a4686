/*
 * Runs a full-screen quest menu as a state machine: screenState picks what paint draws and what
 * update handles, and setScreen switches state, rebuilds the shared Game.scrollList for states 0,
 * 6 and 9, and asks for a full redraw. From the quest list (0) a confirm opens the requirement
 * menu of selectedQuest (1), whose rows lead to the three-option action menu (2), the command menu
 * (11) or the abandon confirmation (8). The finder (6) lists notices and inactive actors and feeds
 * the same action menu, with pendingAction telling that menu where its target comes from. State 9
 * lists active quest records, 10 shows Quest.questIndex, and 12 shows currentQuest with its
 * rewards and sends quest actions. Static fields such as cursor, listIndex, subIndex, savedCursor
 * and selectedQuest carry the choice from one screen to the next, and some of them are filled by
 * paint, so paint has to run for a screen before its update.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuestMenu
{
    /**
     * Toggle button drawn at (8, 280) on states 0 and 9; a tap on it in update flips panelVisible.
     */
    private static Button button = new Button(205, 206);
    /**
     * Picks the button label (text 1307 when true, 1306 when false); while false, each update on
     * states 0 and 9 pins Quest.scrollOffset at -109.
     */
    public static boolean panelVisible = true;
    /**
     * Text ids of the five rows of state 11, in the same order paint draws them, so cursor indexes
     * this array and update switches on the code rather than on the row position.
     */
    private static int[] commandCodes = new int[] {
        184, 185, 187, 186, 44
    };
    /**
     * Row cursor shared by states 1, 8 and 11; moveCursor wraps it, selectOption sets it from
     * touches, and it is put back to 0 whenever one of those screens is left.
     */
    private static int cursor = 0;
    /**
     * Selected row of the quest list; paintQuestList overwrites it from
     * Game.scrollList.selectedIndex on every paint, and state 9 reuses it as an index into
     * Quest.activeQuests.
     */
    static int listIndex = 0;
    /**
     * Finder choice: below Quest.notices.size() it indexes Quest.notices, above it is
     * notices.size() plus a position in Entity.npcs, as state 6 builds it and state 2 reads it.
     */
    static int subIndex = 0;
    /**
     * Requirement row chosen in state 1, kept while cursor is reset, so state 2 can read
     * selectedQuest.requirements at this index.
     */
    private static int savedCursor = 0;
    /**
     * Which screen opened the action menu: 1 from the requirement menu, 6 from the finder; state 2
     * branches on it for its action and return screen, and paintMenuPanel for the background.
     */
    static int pendingAction = 0;
    static short[] shortValues = null;
    /**
     * Current screen; only set through setScreen, which also resets hoverIndex and the scroll
     * list.
     */
    private static int screenState = 0;
    /**
     * Quest the requirement, command and abandon screens act on; paintQuestList sets it from the
     * scroll selection on every paint and state 0 sets it again on confirm.
     */
    private static Quest selectedQuest = null;
    /**
     * Labels of the action menu used by states 2 and 10; index 0 runs the move branch, 1 the
     * teleport branch and 2 returns, matching the case arms in update.
     */
    static String[] menuItems = new String[] {
        Game.text(743), Game.text(744), Game.text(252)
    };
    /**
     * Rows of state 1, rebuilt on each paint of that state: requirement titles followed by three
     * fixed entries.
     */
    private static String[] dynamicLabels;
    /**
     * Quest list labels built by paintQuestList; update in state 0 uses its length as the bound
     * for moving down.
     */
    private static String[] listLabels;
    /**
     * Quest shown and acted on by state 12; its state field decides the layout, the button label
     * and which input is handled.
     */
    public static Quest currentQuest = new Quest();
    /**
     * Choice byte sent with sendQuestAction when no reward row has to be picked.
     */
    public static byte defaultFlag = 1;
    public static int pendingChoice = -1;
    /**
     * Top y of the right-hand reward column in state 12; paintHeader resets it to 85 on each full
     * redraw and holding key 1024 scrolls it up by 4 per paint.
     */
    private static int scrollOffset = 255;
    /**
     * Latched once the reward column runs past y 372, so text 226 stays shown at the bottom until
     * paintHeader or a back key clears it.
     */
    private static boolean overflowFlag = false;
    /**
     * Highlighted row of currentQuest.events in state 12, -1 for none; setScreen clears it on each
     * screen change.
     */
    public static int hoverIndex = -1;

    /**
     * Starts on the quest list, so Quest.quests must already exist when this runs.
     */
    public QuestMenu() {
        setScreen(0);
    }

    /**
     * Every call sets Game.redraw to 3, so the next paint rebuilds the buffered background of the
     * new screen.
     */
    public static void setScreen(int state) {
        screenState = state;

        // Only inactive entries of Entity.npcs are counted, but paging adds all notices, so
        // the page count is notices plus inactive actors, six per page.
        if (state == 6) {
            int count = 0;

            for (int i = 0; i < Entity.npcs.size(); ++i) {
                UnitSprite actor;

                if ((actor = (UnitSprite)Entity.npcs.elementAt(i)) != null && !actor.isActive()) {
                    ++count;
                }
            }

            // Six rows per page; state 6 later turns a page and row into a flat index as pageIndex
            // * 6 + rowIndex.
            Game.initPaging(count + Quest.notices.size(), 6);
            Game.scrollList = new ScrollList(160, 90, 322, 32, count + Quest.notices.size(), 6, 2);
        } else if (state == 0) {
            // Tab 0 of the two-tab strip at (211, 10) is the quest list, tab 1 the record list of
            // state 9.
            PlayerMenu.menuType = 0;
            listIndex = 0;
            int count = 0;

            // Only non-null entries count toward the scroll list's item count.
            for (int i = 0; i < Quest.quests.size(); ++i) {
                if ((Quest)Quest.quests.elementAt(i) != null) {
                    ++count;
                }
            }

            // Row height 30 matches the 30-pixel spacing paintQuestList uses for each quest row.
            Game.scrollList = new ScrollList(98, 82, 261, 30, count, 8, 2);
        } else if (state == 9) {
            // Marks the second tab as active so the strip drawn by paint shows the record list
            // selected.
            PlayerMenu.menuType = 1;
            int count = 0;

            for (int i = 0; i < Quest.activeQuests.size(); ++i) {
                if ((QuestRecord)Quest.activeQuests.elementAt(i) != null) {
                    ++count;
                }
            }

            // Width 522 spans the single full-width panel state 9 draws, unlike the 261-wide half
            // panel of state 0.
            Game.scrollList = new ScrollList(98, 82, 522, 30, count, 8, 2);
        }

        Game.redraw = 3;
        hoverIndex = -1;
    }

    /**
     * Most screens draw their static background into Game.bufferGraphics only when Game.redraw is
     * set and then copy Game.bufferImage each call, drawing cursors and overlays straight onto
     * graphics; states 0 and 9 also get the toggle button after the switch.
     */
    public static void paint(Graphics graphics)
    {
        switch (screenState) {
            case 0:
                paintQuestList(graphics);
                break;

            case 1: {
                paintQuestList(graphics);

                Quest quest;

                if ((quest = selectedQuest) != null) {
                    Vector targets;
                    // Example: with two requirements the array has length 5 and reads title 0,
                    // title 1, text 183, text 189, text 44; update maps cursor 0 and 1 to the
                    // action menu, 2 to state 11, 3 to state 8 and 4 back to the list.
                    dynamicLabels = new String[(targets = quest.requirements).size() + 3];

                    for (int i = 0; i < targets.size(); ++i) {
                        ViewState target = (ViewState)targets.elementAt(i);
                        dynamicLabels[i] = target.title;
                    }
                    dynamicLabels[dynamicLabels.length - 1] = Game.text(0, 44);
                    dynamicLabels[dynamicLabels.length - 2] = Game.text(0, 189);
                    dynamicLabels[dynamicLabels.length - 3] = Game.text(0, 183);
                    UiPainter.drawMessageBoxDefault(graphics, dynamicLabels, 210, cursor, true, true);
                    Game.drawListFrame(graphics, dynamicLabels.length);
                }
                break;
            }

            case 2:
                paintMenuPanel(graphics);
                break;

            case 4:
                paintHelp(graphics);
                break;

            case 5:
                paintMenuPanel(graphics);
                Game.drawMessageBox(graphics, Game.text(0, 177), Game.text(0, 192));
                break;

            case 6:
                paintFinder(graphics);
                break;

            case 7:
                paintQuestList(graphics);
                Game.drawMessageBox(graphics, Game.text(0, 177), Game.text(0, 282));
                break;

            case 8:
                paintQuestList(graphics);
                // Row 0 of Game.confirmOptions runs the abandon path in update and row 1 returns
                // to the list.
                UiPainter.drawIndexedDialog(graphics, Game.text(0, 313), Game.confirmOptions, cursor, 150, true, Game.text(0, 177), true);
                break;

            case 9: {
                graphics.setClip(0, 0, 640, 360);
                UiPainter.drawDialog(graphics, true, 4, 5, Game.text(755));
                UiPainter.drawLabeledBox(graphics, 98, 52, 522, 30, 204, true, -1476395008, Game.text(756));
                UiPainter.drawPanelWithTitle(graphics, 98, 82, 522, 239, false, "", true, 1476395008);
                String[] tabs = new String[] {
                    Game.text(1260), Game.text(1261)
                };
                UiPainter.drawSelectableList(graphics, 211, 10, 45, 15, PlayerMenu.menuType, tabs, 4, false);
                // Rows are drawn for the first count positions of Quest.activeQuests, where count
                // is the number of non-null entries.
                int count = 0;

                for (int i = 0; i < Quest.activeQuests.size(); ++i) {
                    if ((QuestRecord)Quest.activeQuests.elementAt(i) != null) {
                        ++count;
                    }
                }

                graphics.setClip(98, 88, 522, 239);
                Game.scrollList.paint(graphics);
                Game.scrollList.drawScrollBar(graphics);
                UiPainter.drawBox(graphics, 98, 82, 522, 239, 204, false, -1);

                for (int i = 0; i < count; ++i) {
                    QuestRecord record;

                    if ((record = (QuestRecord)Quest.activeQuests.elementAt(i)) != null) {
                        String numberText = "" + record.number;
                        String detail = record.detail;
                        // The low 16 bits hold the type and the high bits the status; example:
                        // 65539 splits into type 3 and status 1.
                        int type = record.typeAndState & 65535;
                        int status = record.typeAndState >> 16;
                        String statusText = Game.text(760);
                        String typeText = Quest.typeName(type, true);

                        if (status == 1) {
                            statusText = Game.text(761);
                        }

                        graphics.setColor(-4426732);
                        // Rows are 30 pixels apart, shifted by the scroll list offset, matching
                        // the 30-pixel row height given to ScrollList in setScreen.
                        int y = 88 + i * 30 + Game.scrollList.offset;
                        MarkupText.drawAligned(graphics, typeText, 196, y, 0);

                        // Both branches draw the same parts; only the status color differs, and
                        // status 1 also takes text 761 instead of 760.
                        if (status == 1) {
                            graphics.setColor(11145489);
                            MarkupText.drawAligned(graphics, statusText, 375, y, 0);
                            graphics.setColor(-4426732);
                            MarkupText.drawAligned(graphics, numberText, 287, y, 0);
                        } else {
                            graphics.setColor(1157649);
                            MarkupText.drawAligned(graphics, statusText, 375, y, 0);
                            graphics.setColor(-4426732);
                            MarkupText.drawAligned(graphics, numberText, 287, y, 0);
                        }

                        MarkupText.drawAligned(graphics, detail, 466, y, 0);
                    }
                }

                graphics.setClip(0, 0, 640, 360);
                break;
            }

            case 10:
                paintDetail(graphics);
                break;

            case 11:
                // Labels are the text ids of commandCodes in the same order, so a cursor row maps
                // straight to a command code.
                UiPainter.drawMessageBoxDefault(graphics, new String[]{Game.text(0, 184), Game.text(0, 185), Game.text(0, 187), Game.text(0, 186), Game.text(0, 44)}, 210, cursor, true, true);
                break;

            case 12: {
                int titleIcon = 4;
                int state;

                // Title icon: -1 for quest states 2, 3, 4 and 8, 181 for state 1, 182 for state 0
                // and 4 for any other state.
                if ((state = currentQuest.state) != 2 && state != 3 && state != 4 && state != 8)
                {
                    if (state == 1) {
                        titleIcon = 181;
                    } else if (state == 0) {
                        titleIcon = 182;
                    }
                } else {
                    titleIcon = -1;
                }

                // The background and both panels go into the buffer only on a full redraw;
                // paintHeader, run here, also resets scrollOffset and overflowFlag, so each full
                // redraw restarts the reward column at the top.
                if (Game.redraw != 0) {
                    String npcName = "";
                    if (Game.currentNpc != null) {
                        npcName = Game.currentNpc.name;
                    }

                    UiPainter.drawDialogWithTitle(Game.bufferGraphics, true, titleIcon, 5, npcName, true);
                    Game.drawTitle(Game.bufferGraphics, Game.text(771), 5, 52, 0);

                    if (state == 1 || state == 4 || state == 8 || state == 0 || state == 7) {
                        paintHeader(Game.bufferGraphics, Game.text(772));
                    } else if (state == 2 || state == 3) {
                        paintHeader(Game.bufferGraphics, Game.text(633));
                    }

                    Game.redraw = 0;
                    Game.bufferGraphics.setColor(0);
                }

                graphics.drawImage(Game.bufferImage, 0, 0, 0);

                if (state == 1 || state == 4 || state == 0 || state == 8 || state == 7) {
                    MarkupText.useImageFont(graphics, 16179625, -13870883, -1);
                    String text = currentQuest.description;

                    // A goal adds progress text; example: progress 2 and goal 5 append text 751
                    // and "2/5".
                    if (currentQuest.goal != 0) {
                        text = text + Game.text(751) + currentQuest.progress + "/" + currentQuest.goal;
                    }

                    UiPainter.drawScrollingText(graphics, text, TextLayout.wrapText(text, 303), 8, 85, 311, 255, 14, 16, false);
                    // Label 181 for state 1, 182 for states 0 and 7, 44 for states 4 and 8; state
                    // 4 gets a label but is excluded from drawing below.
                    String buttonLabel = Game.text(0, 181);
                    if (currentQuest.state == 1) {
                        buttonLabel = Game.text(0, 181);
                    } else if (currentQuest.state == 0 || currentQuest.state == 7) {
                        buttonLabel = Game.text(0, 182);
                    } else if (currentQuest.state == 2 || currentQuest.state == 3 || currentQuest.state == 5 || currentQuest.state == 4 || currentQuest.state == 8) {
                        buttonLabel = Game.text(0, 44);
                    }

                    if (currentQuest.state != 5 && currentQuest.state != 4) {
                        Game.actionButton.drawLabel(graphics, buttonLabel);
                    }

                    graphics.setClip(328, 85, 311, 255);
                    // y runs down the right column: events, then hints, then one 32-pixel line for
                    // each non-zero reward field.
                    int y = scrollOffset;
                    y = paintItemList(currentQuest.events, graphics, y, 386);
                    y = paintItemList(currentQuest.hints, graphics, y, 383);
                    MarkupText.useImageFont(graphics, 16179625, -13870883, -1);
                    String line;

                    // Zero hides a line and a negative value prints text 250 in place of the
                    // number; the six blocks below follow the same rule.
                    if (currentQuest.experience != 0) {
                        if (currentQuest.experience < 0) {
                            line = Game.text(0, 380) + Game.text(250);
                        } else {
                            line = Game.text(0, 380) + currentQuest.experience;
                        }

                        MarkupText.drawAligned(graphics, line, 328, y, 0);
                        y += 32;
                    }

                    if (currentQuest.money != 0) {
                        if (currentQuest.money < 0) {
                            line = Game.text(0, 381) + Game.text(250);
                        } else {
                            line = Game.text(0, 381) + currentQuest.money;
                        }

                        MarkupText.drawAligned(graphics, line, 328, y, 0);
                        y += 32;
                    }

                    if (currentQuest.timesCompleted != 0) {
                        if (currentQuest.timesCompleted < 0) {
                            line = Game.text(0, 382) + Game.text(250);
                        } else {
                            line = Game.text(0, 382) + currentQuest.timesCompleted;
                        }

                        MarkupText.drawAligned(graphics, line, 328, y, 0);
                        y += 32;
                    }

                    if (currentQuest.minLevel != 0) {
                        if (currentQuest.minLevel < 0) {
                            line = Game.text(0, 384) + Game.text(250);
                        } else {
                            line = Game.text(0, 384) + currentQuest.minLevel;
                        }

                        MarkupText.drawAligned(graphics, line, 328, y, 0);
                        y += 32;
                    }

                    if (currentQuest.attempts != 0) {
                        if (currentQuest.attempts < 0) {
                            line = Game.text(0, 385) + Game.text(250);
                        } else {
                            line = Game.text(0, 385) + currentQuest.attempts;
                        }

                        MarkupText.drawAligned(graphics, line, 328, y, 0);
                        y += 32;
                    }

                    if (currentQuest.rank != 0) {
                        if (currentQuest.rank < 0) {
                            line = Game.text(496) + ":" + Game.text(250);
                        } else {
                            line = Game.text(496) + ":" + currentQuest.rank;
                        }

                        MarkupText.drawAligned(graphics, line, 328, y, 0);
                        y += 32;
                    }

                    if (currentQuest.maxLevel != 0) {
                        if (currentQuest.maxLevel < 0) {
                            line = Game.text(486) + ":" + Game.text(250);
                        } else {
                            line = Game.text(486) + ":" + currentQuest.maxLevel;
                        }

                        MarkupText.drawAligned(graphics, line, 328, y, 0);
                        y += 32;
                    }

                    // 372 is the bottom of the 85..340 clip plus room for one line; past it,
                    // content is cut off, so the note stays on until reset.
                    if (!overflowFlag && y > 372) {
                        overflowFlag = true;
                    }

                    if (overflowFlag) {
                        graphics.setClip(0, 0, 640, 360);
                        MarkupText.useImageFont(graphics, -983184, -13870883, -1);
                        MarkupText.drawAligned(graphics, Game.text(226), 320, 355, 33);
                    }

                    // Each paint with key 1024 held moves the column up 4 pixels; once the last
                    // line ends above 255 it jumps to 375 and comes back from below, so holding
                    // the key keeps cycling.
                    if (Game.isKeyDown(1024)) {
                        if (y < 255) {
                            scrollOffset = 375;
                        } else {
                            scrollOffset -= 4;
                        }
                    }
                } else if (state == 2 || state == 3) {
                    MarkupText.useImageFont(graphics, 16179625, -13870883, -1);
                    if (currentQuest.description != null) {
                        UiPainter.drawScrollingText(graphics, currentQuest.description, TextLayout.wrapText(currentQuest.description, 311), 8, 85, 311, 255, 14, 16, false);
                    }

                    Quest related;

                    // Without a matching quest only the left column is drawn.
                    if ((related = Quest.findById(currentQuest.id)) != null) {
                        UiPainter.drawScrollingText(graphics, related.description, TextLayout.wrapText(related.description, 311), 328, 85, 311, 255, 4, 16, false);
                    }
                }
                break;
            }
        }

        if (screenState == 0 || screenState == 9) {
            GameUtils.saveAndSetClip(graphics, 0, 0, 640, 360);
            if (panelVisible) {
                button.drawLabeledAt(graphics, 8, 280, Game.text(1307));
            } else {
                button.drawLabeledAt(graphics, 8, 280, Game.text(1306));
            }

            GameUtils.restoreClip(graphics);
        }
    }

    /**
     * Returns at once until Game.isInputReady; the switch is labeled so a branch that has closed
     * the screen and shown a message can leave it entirely, which also skips the menu resets at
     * the end of state 2.
     */
    public static void update() {
        if (!Game.isInputReady()) {
            return;
        }
        input: switch (screenState) {
            case 0:
                if (Game.scrollList != null) {
                    int hit;
                    // A row touch copies the row to listIndex and sets touchFire, so the confirm
                    // test below opens it in the same frame.
                    if (Game.scrollList.update() != -1) {
                        Game.touchFire = true;
                        listIndex = Game.scrollList.selectedIndex;
                    }

                    // The second tab requests records with argument 0; the screen itself is not
                    // switched here.
                    if ((hit = UiPainter.findHitIndex(211, 10, 45, 15, PlayerMenu.menuType, 2, 4)) != -1) {
                        PlayerMenu.menuType = (byte)hit;
                        if (hit == 1) {
                            Game.net.requestQuestRecord(0);
                        }
                    }

                    // Opens state 1 only for a non-null quest inside the list bounds; otherwise
                    // the key only requests a redraw.
                    if (Game.isKeyPressed(196608) || Game.touchFire || Game.confirmTouched()) {
                        Game.redraw = 1;

                        if (Quest.quests != null && listIndex >= 0 && listIndex < Quest.quests.size()) {
                            // Row listIndex shows element listIndex of Quest.quests (paintQuestList);
                            // -1 means no row is selected yet.
                            if ((selectedQuest = (Quest)Quest.quests.elementAt(listIndex)) != null) {
                                Game.onItemSelected(0);
                                setScreen(1);
                            }
                        }
                    } else if (Game.isKeyPressed(262144) || Game.backTouched()) {
                        // Back closes the whole menu and restarts the list at row 0 for the next
                        // opening.
                        Game.redraw = 1;
                        Game.closeScreen();
                        listIndex = 0;
                    } else if (Game.isKeyPressed(16388)) {
                        // Moving up stops at row 0 rather than wrapping; the scroll list is kept
                        // on the same row and UiPainter.scrollOffset is reset to -15.
                        if (listIndex > 0) {
                            --listIndex;
                            Game.scrollList.selectedIndex = listIndex;
                            UiPainter.scrollOffset = -15;
                            Game.redraw = 3;
                        }
                    } else if (Game.isKeyPressed(33024) && listLabels != null) {
                        // listLabels is built in paintQuestList, so down navigation is ignored
                        // until the list has been painted once with quests.
                        if (listIndex < listLabels.length - 1) {
                            ++listIndex;
                            Game.scrollList.selectedIndex = listIndex;
                            UiPainter.scrollOffset = -15;
                            Game.redraw = 3;
                        }
                    }
                }
                break;

            case 1: {
                int length;

                // dynamicLabels comes from the last paint of state 1, so this relies on that paint
                // having run with selectedQuest set.
                selectOption(length = dynamicLabels.length, 0);
                moveCursor(length);

                if (Game.isKeyPressed(196640)) {
                    Game.onItemSelected(cursor);

                    // Any requirement row saves its index for state 2 before cursor is reset for
                    // the next menu.
                    if (cursor >= 0 && cursor < length - 3) {
                        savedCursor = cursor;
                        cursor = 0;
                        pendingAction = 1;
                        setScreen(2);
                    } else if (cursor == length - 3) {
                        cursor = 0;
                        setScreen(11);
                    } else if (cursor == length - 2) {
                        cursor = 0;
                        setScreen(8);
                    } else if (cursor == length - 1) {
                        cursor = 0;
                        setScreen(0);
                    }
                } else if (Game.isKeyPressed(262144)) {
                    Game.onBack();
                    cursor = 0;
                    setScreen(0);
                }
                break;
            }

            case 2:
                Game.updateMenuTouch();

                // Three rows, wrapping: example: up on row 0 goes to row 2 and down on row 2 goes
                // to row 0.
                if (Game.isKeyPressed(16388)) {
                    if (Game.menuIndex > 0) {
                        --Game.menuIndex;
                    } else {
                        Game.menuIndex = 2;
                    }

                    Game.redraw = 3;
                } else if (Game.isKeyPressed(33024)) {
                    if (Game.menuIndex < 2) {
                        ++Game.menuIndex;
                    } else {
                        Game.menuIndex = 0;
                    }

                    Game.redraw = 3;
                } else if (Game.isKeyPressed(196640) || Game.touchFire || Game.confirmTouched()) {
                    Game.onItemSelected(Game.menuIndex);
                    Game.redraw = 1;

                    switch (Game.menuIndex) {
                        case 0:

                            // A confirm drops any pending path flag before a new move is started.
                            if (Game.pathPending) {
                                Game.pathPending = false;
                            }

                            if (pendingAction == 1) {
                                Quest quest;

                                if (listIndex >= 0 && listIndex < Quest.quests.size() && (quest = selectedQuest) != null) {
                                    // Moving to a requirement needs option 1048576 and at least
                                    // one notice; otherwise the menu closes with message 740.
                                    if (Game.hasOption(1048576) && Quest.notices.size() != 0) {
                                        ViewState target;

                                        // savedCursor indexes selectedQuest's requirements and
                                        // was set in state 1, so the selected quest must not
                                        // change between the two screens.
                                        if ((target = (ViewState)quest.requirements.elementAt(savedCursor)) != null) {
                                            Game.clearPopups();
                                            selectItem(target);
                                            listIndex = 0;
                                        }
                                    } else {
                                        Game.closeScreen();
                                        Game.showMessage(Game.text(740));
                                        break input;
                                    }
                                }
                            } else if (pendingAction == 10) {
                                Game.closeScreen();
                                Game.clearPopups();
                                MapUnit.clearPath();
                                if (Quest.questIndex.mapId == Game.currentMapId) {
                                    Game.moveTo(Quest.questIndex.mapId, Quest.questIndex.posX, Quest.questIndex.posY);
                                } else {
                                    if (Quest.questIndex.mapId == 0) {
                                        Game.showMessage(Game.text(742));
                                    }

                                    // The path request takes the flags of requirement savedCursor
                                    // of selectedQuest as its first argument.
                                    ViewState target = (ViewState)selectedQuest.requirements.elementAt(savedCursor);

                                    Game.net.requestPath((short)target.flags, Quest.questIndex.mapId, Quest.questIndex.posX, Quest.questIndex.posY);
                                }
                            } else if (pendingAction == 6) {
                                // mapId starts at -1 and is only changed when the chosen notice or
                                // actor is non-null.
                                int x = 0;
                                int y = 0;
                                int mapId = -1;
                                ViewState target;
                                UnitSprite npc;

                                // subIndex covers notices first, then Entity.npcs after them;
                                // example: with 4 notices, subIndex 5 means projectile 1.
                                if (subIndex < Quest.notices.size()) {
                                    if ((target = (ViewState)Quest.notices.elementAt(subIndex)) != null) {
                                        subIndex = 0;
                                        Game.tracking = true;
                                        // For notices the destination is read from selectedIndex
                                        // (map), anchorIndex (x) and focusIndex (y).
                                        mapId = target.selectedIndex;
                                        x = target.anchorIndex;
                                        y = target.focusIndex;
                                        Game.targetName = target.title;
                                    }
                                } else if ((npc = (UnitSprite) Entity.npcs.elementAt(subIndex - Quest.notices.size())) != null) {
                                    subIndex = 0;
                                    Game.tracking = true;
                                    mapId = npc.mapId;
                                    x = npc.offsetX;
                                    y = npc.offsetY;
                                    Game.targetName = npc.name;
                                }

                                Game.closeScreen();
                                Game.clearPopups();
                                MapUnit.clearPath();
                                Game.moveTo(mapId, x, y);
                                // The move is tagged as order type 1 after moveTo has been called.
                                MapUnit.orderType = 1;
                                listIndex = 0;
                            }
                            break;

                        case 1: {
                            int mapId = -1;
                            int x = 0;
                            int y = 0;
                            int questId = 0;

                            // Notices cannot be teleported to: a non-null notice closes the menu
                            // with message 736.
                            if (pendingAction == 6) {
                                if (subIndex < Quest.notices.size()) {
                                    if ((ViewState)Quest.notices.elementAt(subIndex) != null) {
                                        Game.closeScreen();
                                        Game.showMessage(Game.text(736));
                                        break input;
                                    }
                                } else {
                                    UnitSprite npc;

                                    if ((npc = (UnitSprite) Entity.npcs.elementAt(subIndex - Quest.notices.size())) != null) {
                                        subIndex = 0;
                                        Game.tracking = true;
                                        mapId = npc.mapId;
                                        x = npc.offsetX;
                                        y = npc.offsetY;
                                    }
                                }
                            } else if (pendingAction == 1) {
                                Quest quest;

                                if (listIndex >= 0 && listIndex < Quest.quests.size() && (quest = selectedQuest) != null) {
                                    // Passes for iconId 5, or when iconId equals both
                                    // Game.homeMapId and the hero's map; example: iconId 3, home
                                    // 3, hero on map 4 fails with message 737.
                                    if (quest.iconId != 5 && (quest.iconId != Game.homeMapId || quest.iconId != Game.hero.mapId)) {
                                        Game.closeScreen();
                                        Game.showMessage(Game.text(737));
                                        break input;
                                    }

                                    ViewState target;
                                    questId = quest.id;
                                    // The destination comes from the requirement chosen in state 1
                                    // through savedCursor.
                                    mapId = (target = (ViewState)quest.requirements.elementAt(savedCursor)).selectedIndex;
                                    x = target.anchorIndex;
                                    y = target.focusIndex;
                                }
                            } else if (pendingAction == 10) {
                                questId = Quest.questIndex.questId;
                                mapId = Quest.questIndex.mapId;
                                x = Quest.questIndex.posX;
                                y = Quest.questIndex.posY;
                            }

                            // -1 means no destination was found and 0 means one with no map; both
                            // end without a teleport request.
                            if (mapId != -1) {
                                if (mapId == 0) {
                                    Game.closeScreen();
                                    Game.showMessage(Game.text(738));
                                    break input;
                                }

                                Game.hero.stopMoving();
                                MapUnit.autoMove = false;
                                Game.clearPopups();
                                // teleporting is set and hero movement stopped before the request
                                // so the move cannot continue while the server answers.
                                Game.teleporting = true;
                                // An actor of the list (pendingAction 6) goes with no quest (0).
                                Game.net.requestTeleport(questId, Quest.questIndex.npcId, mapId, x, y);
                                Game.closeScreen();

                                if (Game.autoPlay) {
                                    Game.stopAutoPlay();
                                }

                                listIndex = 0;
                            } else {
                                if (pendingAction == 6) {
                                    setScreen(pendingAction);
                                } else {
                                    setScreen(0);
                                }

                                Game.showMessage(Game.text(739));
                            }
                            break;
                        }

                        // Row 2 returns to the screen that opened the menu: 1 to the list, 6 to
                        // the finder, 10 to the detail screen.
                        case 2:
                            if (pendingAction == 1) {
                                setScreen(0);
                            } else if (pendingAction == 6) {
                                setScreen(6);
                            } else if (pendingAction == 10) {
                                setScreen(10);
                            }
                    }

                    // Reached only when no branch left the switch with break input.
                    Game.menuIndex = 0;
                    Game.touchFire = false;
                } else if (Game.isKeyPressed(262144) || Game.backTouched()) {
                    Game.onBack();
                    Game.onBack();
                    Game.redraw = 1;

                    if (pendingAction == 1) {
                        setScreen(0);
                    } else if (pendingAction == 6) {
                        setScreen(6);
                    } else if (pendingAction == 10) {
                        setScreen(10);
                    }
                }
                break;

            case 4:
                handleBack();
                break;

            case 5:
                handleBack();
                break;

            case 6: {
                int hit;

                // A row touch sets the page-relative row and fires confirm handling in the same
                // frame; with no hit touchFire is cleared.
                if ((hit = Game.scrollList.update()) != -1) {
                    Game.touchFire = true;
                    Game.rowIndex = hit;
                } else {
                    Game.touchFire = false;
                }

                if (Game.isKeyPressed(196640)) {
                    // Example: page 1, row 2 gives subIndex 8.
                    subIndex = (Game.pageIndex * 6 + Game.rowIndex);
                    int row = subIndex;
                    int count = 0;

                    for (int i = 0; i < Entity.npcs.size(); ++i) {
                        UnitSprite actor;

                        if ((actor = (UnitSprite)Entity.npcs.elementAt(i)) != null && !actor.isActive()) {
                            // The rows after the notices list the inactive actors alone; subIndex
                            // keeps the actor's place in Entity.npcs, as state 2 reads it.
                            if (row == Quest.notices.size() + count) {
                                // Example: 3 notices and npcs [active, inactive, inactive]: row 4
                                // matches at i 2 with count 1, so subIndex becomes 5 and state 2
                                // reads npcs element 2.
                                subIndex = Quest.notices.size() + i;
                            }

                            ++count;
                        }
                    }

                    // Only accepted when the index falls within notices plus inactive NPCs.
                    if (row < Quest.notices.size() + count) {
                        pendingAction = 6;
                        setScreen(2);
                    }
                } else if (Game.isKeyPressed(262144)) {
                    Game.closeScreen();
                } else {
                    // Paging is only updated on frames without confirm or back.
                    Game.updatePaging(false, true);
                }
                break;
            }

            case 7:
                if (Game.isKeyPressed(262144)) {
                    setScreen(0);
                }
                break;

            case 8:
                selectOption(2, 0);
                moveCursor(2);

                // Row 0 abandons only a quest whose isHidden is true, otherwise message 770; the
                // screen stays on state 8 afterward, and row 1 or back returns to the list.
                if (Game.isKeyPressed(196608)) {
                    switch (cursor) {
                        case 0:
                            if (listIndex >= 0 && listIndex < Quest.quests.size()) {
                                Quest quest;

                                if ((quest = selectedQuest) != null) {
                                    if (quest.isHidden()) {
                                        // The abandon request goes out first, then every saved
                                        // quest with the same id is removed from
                                        // Quest.savedQuests.
                                        Game.net.abandonQuest(quest.id);
                                        if (Quest.savedQuests.size() > 0) {
                                            for (int i = 0; i < Quest.savedQuests.size(); ++i) {
                                                if (((Quest)Quest.savedQuests.elementAt(i)).id == quest.id) {
                                                    Quest.savedQuests.removeElementAt(i);
                                                }
                                            }
                                        }
                                    } else {
                                        Game.showMessage(Game.text(770));
                                    }
                                }
                            }
                            break;

                        case 1:
                            cursor = 0;
                            setScreen(0);
                    }
                } else if (Game.isKeyPressed(262144)) {
                    cursor = 0;
                    setScreen(0);
                }
                break;

            case 9: {
                int hit;

                // A touched row becomes both the paging row and the record index read on confirm.
                if ((hit = Game.scrollList.update()) != -1) {
                    Game.rowIndex = hit;
                    listIndex = hit;
                    Game.touchFire = true;
                }

                int tab;

                // Picking tab 0 switches back to the quest list.
                if ((tab = UiPainter.findHitIndex(211, 10, 45, 15, PlayerMenu.menuType, 2, 4)) != -1) {
                    PlayerMenu.menuType = (byte)tab;
                    if (tab == 0) {
                        setScreen(0);
                    }
                }

                if (Game.isKeyPressed(262144)) {
                    setScreen(0);
                    listIndex = 0;
                } else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
                    // Confirm asks the server for the record at listIndex by its id; its answer is
                    // not handled here.
                    int size = Quest.activeQuests.size();

                    if (listIndex >= 0 && listIndex < size) {
                        QuestRecord record = (QuestRecord)Quest.activeQuests.elementAt(listIndex);

                        Game.net.requestQuestRecord(record.id);
                    }
                }
                // Paging and a full redraw run on every update of this screen.
                Game.updatePaging(false, true);
                Game.redraw = 3;
                break;
            }

            case 10: {
                // touchFire is cleared each frame; a touch on the row that is already highlighted
                // sets it, a touch elsewhere only moves the highlight.
                Game.touchFire = false;
                int hit;

                if ((hit = Game.touchedOption(menuItems.length, 0)) != -1) {
                    if (Game.menuIndex == hit) {
                        Game.touchFire = true;
                    } else {
                        Game.menuIndex = hit;
                    }
                }

                if (Game.isKeyPressed(262144)) {
                    setScreen(9);
                } else if (Game.isKeyPressed(16388)) {
                    if (Game.menuIndex > 0) {
                        --Game.menuIndex;
                    } else {
                        Game.menuIndex = menuItems.length - 1;
                    }

                    Game.redraw = 3;
                } else if (Game.isKeyPressed(33024)) {
                    if (Game.menuIndex < menuItems.length - 1) {
                        ++Game.menuIndex;
                    } else {
                        Game.menuIndex = 0;
                    }

                    Game.redraw = 3;
                } else if (Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
                    switch (Game.menuIndex) {
                        case 0:
                            if (Game.pathPending) {
                                Game.pathPending = false;
                            }

                            Game.closeScreen();
                            Game.clearPopups();
                            MapUnit.clearPath();
                            Game.targetName = Quest.questIndex.npcName;
                            // Same-map targets move directly; otherwise a path is requested with
                            // questIndex.npcId as its first argument, even when map 0 has shown
                            // message 742.
                            if (Quest.questIndex.mapId == Game.currentMapId) {
                                Game.moveTo(Quest.questIndex.mapId, Quest.questIndex.posX, Quest.questIndex.posY);
                            } else {
                                if (Quest.questIndex.mapId == 0) {
                                    Game.showMessage(Game.text(742));
                                }

                                Game.net.requestPath((short)Quest.questIndex.npcId, Quest.questIndex.mapId, Quest.questIndex.posX, Quest.questIndex.posY);
                            }
                            break;

                        case 1: {
                            short questId = Quest.questIndex.questId;
                            byte npcId = Quest.questIndex.npcId;
                            short mapId = Quest.questIndex.mapId;
                            short x = Quest.questIndex.posX;
                            short y = Quest.questIndex.posY;

                            // mapId -1 shows message 739 and map 0 shows 738; only other maps send
                            // the teleport request.
                            if (mapId != -1) {
                                if (mapId == 0) {
                                    Game.closeScreen();
                                    Game.showMessage(Game.text(738));
                                } else {
                                    Game.hero.stopMoving();
                                    MapUnit.autoMove = false;
                                    Game.clearPopups();
                                    Game.teleporting = true;
                                    Game.net.requestTeleport(questId, npcId, mapId, x, y);
                                    Game.closeScreen();

                                    if (Game.autoPlay) {
                                        Game.stopAutoPlay();
                                    }

                                    listIndex = 0;
                                }
                            } else {
                                Game.showMessage(Game.text(739));
                            }
                            break;
                        }

                        case 2:
                            setScreen(9);
                            break;
                    }
                }
                break;
            }

            case 11: {
                int length;
                // Five rows, one for each command code; the cursor wraps with moveCursor.
                selectOption(length = commandCodes.length, 0);
                moveCursor(length);

                if (Game.isKeyPressed(262144)) {
                    setScreen(0);
                    cursor = 0;
                } else if (Game.isKeyPressed(196640)) {
                    int size = Quest.quests.size();
                    if (listIndex >= 0 && listIndex < size) {
                        Quest quest;

                        if ((quest = selectedQuest) != null) {
                            switch (commandCodes[cursor]) {
                                case 44:
                                    cursor = 0;
                                    break;

                                case 184:
                                    // Code 184 needs a non-zero ticket count and sends command 0
                                    // for the quest; codes 185, 186 and 187 only show message 404
                                    // of table 0.
                                    if (Game.hero.ticketCount == 0) {
                                        Game.showMessage(Game.text(769));
                                    } else {
                                        Game.net.sendQuestCommand((byte)0, quest.id, 0);
                                    }
                                    break;

                                case 185:
                                case 186:
                                case 187:
                                    Game.showMessage(Game.text(0, 404));
                                    break;
                            }
                        }
                    }

                    // Every confirm, whatever the command, returns to the quest list.
                    setScreen(0);
                }
                break;
            }

            case 12: {
                int state;

                // Quest state 1 sends its action with defaultFlag on confirm, clears
                // Game.actionButton and closes.
                if ((state = currentQuest.state) == 1) {
                    if (Game.isKeyPressed(196608) || Game.confirmTouched() || Game.actionButton.hitTestPos(458, 300)) {
                        Game.actionButton = null;
                        Game.net.sendQuestAction(currentQuest.id, state, currentQuest.iconId, defaultFlag);
                        Game.closeScreen();
                    }
                } else if (state == 0) {
                    int size = currentQuest.events.size();
                    // Top of the first event row: scrollOffset plus 22, with rows 37 pixels high
                    // like the event rows paintItemList draws; a tap inside row i makes it the
                    // highlighted choice.
                    int top = scrollOffset + 32 - 7 - 3;

                    for (int i = 0; i < size; ++i) {
                        if (Game.tappedIn(328, top + i * 37, 305, 37)) {
                            hoverIndex = i;
                        }
                    }

                    // up and down pick the reward row too
                    if (size > 0 && Game.isKeyPressed(16388)) {
                        hoverIndex = hoverIndex > 0 ? hoverIndex - 1 : size - 1;
                    } else if (size > 0 && Game.isKeyPressed(33024)) {
                        hoverIndex = hoverIndex + 1 < size ? hoverIndex + 1 : 0;
                    }

                    // With events present a row must be chosen first (message 387 otherwise) and
                    // its index is sent as the choice byte; without events defaultFlag is sent.
                    if (Game.isKeyPressed(196608) || Game.confirmTouched() || Game.actionButton.hitTestPos(458, 300)) {
                        if (currentQuest.events.size() > 0) {
                            if (hoverIndex == -1) {
                                Game.showMessage(Game.text(0, 387));
                            } else if (state != 2) {
                                Game.net.sendQuestAction(currentQuest.id, state, currentQuest.iconId, (byte)hoverIndex);
                                Game.closeScreen();
                            }
                        } else if (state != 2) {
                            Game.net.sendQuestAction(currentQuest.id, state, currentQuest.iconId, defaultFlag);
                            Game.closeScreen();
                        }
                    }
                } else if (state == 2 || state == 3) {
                    // States 2 and 3 only read; back, a back touch or the action button closes
                    // them.
                    if (Game.isKeyPressed(262144) || Game.backTouched() || Game.actionButton.hitTestPos(458, 300)) {
                        Game.closeScreen();
                        break;
                    }
                } else if (state == 7) {
                    if (Game.isKeyPressed(196608) || Game.confirmTouched() || Game.actionButton.hitTestPos(458, 300)) {
                        Game.closeScreen();
                    }
                }
                // Back closes state 12 from any quest state and clears the overflow note for the
                // next quest.
                if (Game.isKeyPressed(262144) || Game.backTouched()) {
                    Game.closeScreen();
                    overflowFlag = false;
                }
                break;
            }
        }

        if (screenState == 0 || screenState == 9) {
            // Tapping the toggle flips the panel every update it hits.
            if (button.hitTestPos(8, 280)) {
                panelVisible = !panelVisible;
            }

            if (!panelVisible) {
                Quest.scrollOffset = -109;
            }
        }
    }

    /**
     * The buffer is refilled only when Game.redraw is exactly 3, so a redraw of 1 reuses the last
     * background; the rows are then drawn straight to graphics inside the 160,90,322,194 clip.
     */
    private static void paintFinder(Graphics graphics) {
        if (Game.redraw == 3) {
            Graphics buffer;

            UiPainter.drawDialog(buffer = Game.bufferGraphics, true, 4, 5, Game.text(0, 221));
            MarkupText.useImageFont(buffer, 16179625, 16777215, -1);
            MarkupText.drawAligned(buffer, Game.text(0, 222), 320, 58, 1);
            MarkupText.drawAligned(buffer, Game.text(2, 1274), 320, 295, 1);
            Game.redraw = 0;
        }

        graphics.setClip(0, 0, 640, 360);
        graphics.drawImage(Game.bufferImage, 0, 0, 0);

        int noticeCount = Quest.notices.size();

        Game.scrollList.paint(graphics);
        Game.scrollList.drawScrollBar(graphics);
        graphics.setClip(160, 90, 322, 194);

        // Loops over all NPCs but draws only inactive ones, each in the next 32-pixel row.
        int row = 0;

        for (int i = 0; i < Quest.notices.size() + Entity.npcs.size(); ++i) {
            String label = "";
            int icon = -1;

            if (i < Quest.notices.size()) {
                // row << 5 is row * 32; example: row 2 at scroll offset 0 is drawn at y 154.
                UiPainter.drawSingleSegment(graphics, 160, 90 + Game.scrollList.offset + (row << 5), 320, 32, 1);
                ViewState target;

                if ((target = (ViewState)Quest.notices.elementAt(i)) != null) {
                    // An empty title shows text 1494; any other title is wrapped in the CJK
                    // brackets U+3010 and U+3011.
                    if ("".equals(target.title)) {
                        label = Game.text(1494);
                    } else {
                        label = "\u3010" + target.title + "\u3011";
                    }
                }
            } else if (i < Quest.notices.size() + Entity.npcs.size()) {
                UnitSprite actor;

                if ((actor = (UnitSprite)Entity.npcs.elementAt(i - noticeCount)) != null && !actor.isActive()) {
                    UiPainter.drawSingleSegment(graphics, 160, 90 + Game.scrollList.offset + (row << 5), 320, 32, 1);
                    label = actor.name;
                    // iconState 0 and 1 draw icons 68 and 67 in color set 0, 2 draws 183, 4 draws
                    // 182, and any other value draws no icon.
                    switch (actor.iconState) {
                        case 0:
                            Game.iconSheet.setColorSet(0);
                            icon = 68;
                            break;

                        case 1:
                            Game.iconSheet.setColorSet(0);
                            icon = 67;
                            break;

                        case 2:
                            icon = 183;
                            break;

                        case 4:
                            icon = 182;
                    }
                } else {
                    // Active or null actors skip the row increment, so listed rows stay packed
                    // with no gaps.
                    continue;
                }
            }

            MarkupText.useImageFont(graphics, 16179625, 0, -1);
            MarkupText.drawText(graphics, label, 250, 90 + Game.scrollList.offset + (row << 5) + 8);
            if (icon != -1) {
                Game.iconSheet.draw(graphics, icon, 190, 90 + Game.scrollList.offset + (row << 5) + 8, 0);
            }

            // The color set goes back to 0 after each row so one row's icon colors do not carry
            // into the next.
            Game.iconSheet.setColorSet(0);
            ++row;
        }
    }

    /**
     * States 4 and 5 go back to the action menu on key 262144 or any tap.
     */
    private static void handleBack() {
        if (Game.isKeyPressed(262144) || Game.isScreenTapped()) {
            setScreen(2);
        }
    }

    private static void paintHelp(Graphics graphics) {
        // The dialog is drawn with a clip limited to the 25-pixel strip at the bottom, then the
        // message dialog gets the whole screen.
        graphics.setClip(0, 335, 640, 25);
        UiPainter.drawDialog(graphics, true, -1, 5, Game.text(734));
        graphics.setClip(0, 0, 640, 360);
        UiPainter.drawMessageDialog(graphics, Game.text(735), 150, 60, true, Game.text(0, 177), true);
    }

    private static void paintMenuPanel(Graphics graphics) {
        graphics.setClip(0, 0, 640, 360);
        // On a redraw the screen that opened the menu is painted into the buffer as background,
        // picked by pendingAction, and the menu is drawn over it on every call.
        if (Game.redraw != 0) {
            if (pendingAction == 6) {
                paintFinder(Game.bufferGraphics);
            } else if (pendingAction == 1) {
                paintQuestList(Game.bufferGraphics);
            } else if (pendingAction == 10) {
                paintDetail(Game.bufferGraphics);
            } else if (pendingAction == 4) {
                paintHelp(Game.bufferGraphics);
            }

            Game.redraw = 0;
        }

        graphics.drawImage(Game.bufferImage, 0, 0, 0);
        UiPainter.drawMessageBoxDefault(graphics, menuItems, 200, Game.menuIndex, true, true);
    }

    private static void paintQuestList(Graphics graphics) {
        graphics.setClip(0, 0, 640, 360);
        int count = Quest.quests.size();
        if (Game.redraw != 0) {
            int state;

            // The title icon is dropped (-1) for states 4, 5 and 7 and whenever the list is empty.
            if ((state = screenState) == 5 || state == 4 || count == 0 || state == 7) {
                UiPainter.drawDialog(Game.bufferGraphics, true, -1, 5, Game.text(0, 180));
            } else {
                UiPainter.drawDialog(Game.bufferGraphics, true, 4, 5, Game.text(0, 180));
            }
        }

        graphics.drawImage(Game.bufferImage, 0, 0, 0);
        UiPainter.drawLabeledBox(graphics, 98, 52, 261, 30, 204, true, -1476395008, Game.text(749));
        UiPainter.drawLabeledBox(graphics,365, 52, 261, 30, 204, true, -1476395008, Game.text(1262));
        UiPainter.drawPanelWithTitle(graphics, 98, 82, 261, 239, false, "", true, 1476395008);
        UiPainter.drawPanelWithTitle(graphics,365, 82, 261, 239, false, "", true, 1476395008);

        String[] tabs = new String[] {
            Game.text(1260), Game.text(1261)
        };
        UiPainter.drawSelectableList(graphics, 211, 10, 45, 15, PlayerMenu.menuType, tabs, 4, false);

        // With no quests only the frame is drawn; listLabels and selectedQuest keep their
        // previous values.
        if (count == 0) {
            return;
        }

        // Each label is the type name, then text 201 or 200 by isReadyToComplete for unfinished
        // quests or text 203 for finished ones, then the title.
        listLabels = new String[count];
        int top = 82 + Game.scrollList.offset;
        graphics.setClip(98, 82, 261, 239);

        for (int i = 0; i < count; ++i) {
            Quest quest;

            if ((quest = (Quest)Quest.quests.elementAt(i)) != null) {
                listLabels[i] = Quest.typeName(quest.kind, false);
                if (!quest.completed) {
                    listLabels[i] = listLabels[i] + (quest.isReadyToComplete() ? Game.text(201) : Game.text(200));
                } else {
                    listLabels[i] = listLabels[i] + Game.text(203);
                }

                listLabels[i] = listLabels[i] + quest.title;
                MarkupText.useImageFont(graphics, -4426732, -13032703, 4);
                // Row i sits at 82 plus the scroll offset plus i * 30.
                UiPainter.drawClippedText(graphics, listLabels[i], MarkupText.measureWidth(listLabels[i]), 98, top + i * 30, 261, 30);
            }
        }

        Game.scrollList.paint(graphics);
        Game.scrollList.drawScrollBar(graphics);
        // The view height is set to 255 after painting, so it affects later scroll updates.
        Game.scrollList.setViewHeight(255);
        UiPainter.drawBox(graphics, 98, 82, 261, 239, 204, false, -1);

        Quest selected = null;

        // Also writes listIndex and selectedQuest on every paint, so the selection follows the
        // scroll list, indexed from the front here unlike the confirm step in update().
        if ((listIndex = Game.scrollList.selectedIndex) != -1) {
            selected = (Quest)Quest.quests.elementAt(listIndex);
        }
        selectedQuest = selected;

        if (selected != null) {
            // The right panel text: text 750 and the description, then progress against the goal,
            // then one line for each objective.
            String text = Game.text(750) + selected.description;
            if (selected.goal != 0) {
                text = text + Game.text(751) + selected.progress + "/" + selected.goal;
            }

            QuestObjective objective;

            for (int i = 0; i < selected.objectives.size(); ++i) {
                if ((objective = (QuestObjective)selected.objectives.elementAt(i)).kind == 0) {
                    text = text + Game.text(752) + objective.label + "]:" + objective.progress + "/" + objective.required;
                } else if (objective.kind == 1 || objective.kind == 2) {
                    // Kinds 1 and 2 cap the shown progress at the required count; example:
                    // progress 7 of 5 shows "5/5", while kind 0 shows the raw "7/5".
                    int shown = objective.progress >= objective.required ? objective.required : objective.progress;
                    text = text + Game.text(753) + objective.label + "]:" + shown + "/" + objective.required;
                }
            }

            // Reward lines follow text 754; zero values are left out and negative ones print text
            // 250.
            text += Game.text(754);

            if (selected.experience != 0) {
                if (selected.experience < 0) {
                    text = text + "\n" + Game.text(1073) + ":" + Game.text(250);
                } else {
                    text = text + "\n" + Game.text(1073) + ":" + selected.experience;
                }
            }

            if (selected.money != 0) {
                if (selected.money < 0) {
                    text = text + "\n" + Game.text(487) + ":" + Game.text(250);
                } else {
                    text = text + "\n" + Game.text(487) + ":" + selected.money;
                }
            }

            if (selected.timesCompleted != 0) {
                if (selected.timesCompleted < 0) {
                    text = text + "\n" + Game.text(494) + ":" + Game.text(250);
                } else {
                    text = text + "\n" + Game.text(494) + ":" + selected.timesCompleted;
                }
            }

            if (selected.minLevel != 0) {
                if (selected.minLevel < 0) {
                    text = text + "\n" + Game.text(488) + ":" + Game.text(250);
                } else {
                    text = text + "\n" + Game.text(488) + ":" + selected.minLevel;
                }
            }

            if (selected.maxLevel != 0) {
                if (selected.maxLevel < 0) {
                    text = text + "\n" + Game.text(486) + ":" + Game.text(250);
                } else {
                    text = text + "\n" + Game.text(486) + ":" + selected.maxLevel;
                }
            }

            if (selected.rank != 0) {
                if (selected.rank < 0) {
                    text = text + "\n" + Game.text(496) + ":" + Game.text(250);
                } else {
                    text = text + "\n" + Game.text(496) + ":" + selected.rank;
                }
            }

            if (selected.attempts != 0) {
                if (selected.attempts < 0) {
                    text = text + "\n" + Game.text(490) + ":" + Game.text(250);
                } else {
                    text = text + "\n" + Game.text(490) + ":" + selected.attempts;
                }
            }

            for (int i = 0; i < selected.hints.size(); ++i) {
                text = text + "\n" + (String)selected.hints.elementAt(i);
                int split;

                // Text is cut at its first '@' after each hint is added; example: a hint
                // "label@3@12" leaves only "label", the same label paintItemList draws.
                if ((split = text.indexOf("@")) != -1) {
                    text = text.substring(0, split);
                }
            }

            MarkupText.useImageFont(graphics, 16179625, 4204306, 4);
            // Wrapped to 253 pixels inside the 261-wide right panel starting at x 370.
            UiPainter.drawScrollingText(graphics, text, TextLayout.wrapText(text, 253), 370, 88, 261, 239, 15, 16, false);
        }
    }

    private static void paintDetail(Graphics graphics) {
        graphics.setClip(0, 0, 640, 360);
        // The detail text is rebuilt on each call; Game.redraw is cleared first.
        Game.redraw = 0;

        String statusText = Game.text(760);
        int type = Quest.questIndex.typeAndState & 65535;
        int status = Quest.questIndex.typeAndState >> 16;
        String typeText = Quest.typeName(type, true);

        // Status 1 shows the owner name with text 763 inside the ^r markers; other statuses show
        // text 760 inside ^g markers.
        if (status == 1) {
            statusText = Quest.questIndex.ownerName + Game.text(763);
        }

        String text = Game.text(764) + Quest.questIndex.questName + "\n";
        text = text + Game.text(765) + typeText + "\n";
        if (status == 1) {
            text = text + Game.text(766) + "^r" + statusText + "^r\n";
        } else {
            text = text + Game.text(766) + "^g" + statusText + "^g\n";
        }

        text = text + "NPC:" + Quest.questIndex.npcName + "\n";
        text = text + Game.text(767) + Quest.questIndex.info + "\n";
        text = text + Game.text(768) + "\n";

        if (Quest.questIndex.experience != 0) {
            // Here only -1 prints text 250; other negative values are printed as numbers, unlike
            // the less-than-zero tests in the other screens.
            if (Quest.questIndex.experience == -1) {
                text = text + Game.text(603) + Game.text(250) + "\n";
            } else {
                text = text + Game.text(603) + Quest.questIndex.experience + "\n";
            }
        }

        if (Quest.questIndex.money != 0) {
            if (Quest.questIndex.money == -1) {
                text = text + Game.text(487) + ":" + Game.text(250) + "\n";
            } else {
                text = text + Game.text(487) + ":" + Quest.questIndex.money + "\n";
            }
        }

        if (Quest.questIndex.timesCompleted != 0) {
            if (Quest.questIndex.timesCompleted == -1) {
                text = text + Game.text(494) + ":" + Game.text(250) + "\n";
            } else {
                text = text + Game.text(494) + ":" + Quest.questIndex.timesCompleted + "\n";
            }
        }

        if (Quest.questIndex.minLevel != 0) {
            if (Quest.questIndex.minLevel == -1) {
                text = text + Game.text(488) + ":" + Game.text(250) + "\n";
            } else {
                text = text + Game.text(488) + ":" + Quest.questIndex.minLevel + "\n";
            }
        }

        if (Quest.questIndex.bonus != 0) {
            if (Quest.questIndex.bonus == -1) {
                text = text + Game.text(604) + ":" + Game.text(250) + "\n";
            } else {
                text = text + Game.text(604) + ":" + Quest.questIndex.bonus + "\n";
            }
        }

        if (Quest.questIndex.attempts != 0) {
            if (Quest.questIndex.attempts == -1) {
                text = text + Game.text(490) + ":" + Game.text(250) + "\n";
            } else {
                text = text + Game.text(490) + ":" + Quest.questIndex.attempts + "\n";
            }
        }

        if (Quest.questIndex.rank != 0) {
            if (Quest.questIndex.rank == -1) {
                text = text + Game.text(496) + ":" + Game.text(250) + "\n";
            } else {
                text = text + Game.text(496) + ":" + Quest.questIndex.rank + "\n";
            }
        }

        // The three menuItems are drawn under the text with Game.menuIndex highlighted, the same
        // index state 10 of update moves and acts on.
        UiPainter.drawChoiceDialogSimple(graphics, text, menuItems, Game.menuIndex, 320, false, "", true);
    }

    /**
     * Wraps at both ends; example: count 3, cursor 0 and up gives 2, cursor 2 and down gives 0.
     */
    private static void moveCursor(int count) {
        int last = count - 1;

        if (Game.isKeyPressed(16388)) {
            cursor = cursor - 1 < 0 ? last : cursor - 1;
        } else if (Game.isKeyPressed(33024)) {
            cursor = cursor + 1 > last ? 0 : cursor + 1;
        }
    }

    private static void selectOption(int count, int index) {
        // The index argument is overwritten with the touched row; a touch on the current row sets
        // touchFire, a touch on another row moves cursor and asks for a full redraw.
        if ((index = Game.touchedOption(count, 0)) != -1) {
            if (cursor == index) {
                Game.touchFire = true;
            } else {
                cursor = index;
                Game.redraw = 3;
            }
        }
    }

    /**
     * Draws both panel frames on the given graphics but the title always on Game.bufferGraphics,
     * and restarts the reward column scroll.
     */
    private static void paintHeader(Graphics graphics, String title)
    {
        UiPainter.drawPanelBasic(graphics, 5, 82, 311, 255, false, "", false);
        Game.drawTitle(Game.bufferGraphics, title, 325, 52, 0);
        scrollOffset = 85;
        overflowFlag = false;
        UiPainter.drawPanelBasic(graphics, 325, 82, 311, 255, false, "", false);
    }

    /**
     * Draws a heading and up to three non-empty entries from y and returns the y below the last
     * one; example: y 85 with two events draws entries at 118 and 155 and returns 192.
     */
    private static int paintItemList(Vector items, Graphics graphics, int y, int titleId)
    {
        int drawn = 0;

        if (items != null && items.size() > 0) {
            int size = items.size();
            MarkupText.useImageFont(graphics, 16179625, -13870883, -1);
            MarkupText.drawAligned(graphics, Game.text(0, titleId), 328, y, 0);
            y += 33;
            MarkupText.useImageFont(graphics, -983184, -13870883, -1);

            // Null or empty entries are skipped and do not count toward the three drawn.
            for (int i = 0; i < size && drawn < 3; ++i) {
                String entry;

                if ((entry = (String)items.elementAt(i)) != null && !entry.equals("")) {
                    // Only event entries are highlighted, and hoverIndex is compared with the list
                    // index i, not with the number drawn.
                    if (items == currentQuest.events && i == hoverIndex) {
                        UiPainter.drawFramedRect(graphics, 328, y - 7 - 3, 305, 37, 203, 1644306, 1640201, 9668973, 5658709, true, -1738007531);
                    }

                    MarkupText.useImageFont(graphics, -983184, -13870883, -1);
                    // each entry holds three parts separated by '@': a label and two numbers for the icon
                    int split = entry.indexOf("@");
                    String label = entry.substring(0, split);
                    String rest = entry.substring(split + 1);
                    int split2 = rest.indexOf("@");
                    String amountText = rest.substring(0, split2);
                    String iconText = rest.substring(split2 + 1);
                    // An entry lacking two '@' separators or with non-numeric parts throws here,
                    // as substring and Integer.valueOf do on such input.
                    int amount = Integer.valueOf(amountText).intValue();
                    GameItem.drawIcon(graphics, 398, y - 7, Integer.valueOf(iconText).intValue(), amount, 1, false, false, 0);
                    MarkupText.drawAligned(graphics, label, 435, y, 0);
                    // Event rows are 37 pixels high to fit the highlight frame; hint rows are 32.
                    if (items == currentQuest.events) {
                        y += 37;
                    } else {
                        y += 32;
                    }

                    ++drawn;
                }
            }
        }

        return y;
    }

    /**
     * Maps a notice or requirement to runAction: selectedIndex as map, flags as npc id,
     * anchorIndex and focusIndex as x and y, scrollOffset as order type.
     */
    public static void selectItem(ViewState target) {
        Game.targetName = target.title;
        runAction(target.selectedIndex, target.flags, target.anchorIndex, target.focusIndex, target.scrollOffset);
    }

    /**
     * Closes the screen and clears the path first; while the hero is in state 4 or 7 the
     * destination is stored in the MapUnit summon fields instead of moving.
     */
    public static void runAction(int mapId, int npcId, int x, int y, int orderType) {
        Game.closeScreen();
        MapUnit.clearPath();
        MapUnit.orderType = orderType;
        if (mapId == Game.currentMapId) {
            if (Game.hero.state != 4 && Game.hero.state != 7) {
                Game.moveTo(mapId, x, y);
            } else {
                // the move is kept until the current action ends
                MapUnit.summonSlot = mapId;
                MapUnit.summonX = npcId;
                MapUnit.summonY = x;
                MapUnit.summonLevel = y;
                return;
            }
        } else {
            // Map 0 shows message 742 and stops before any path request or stored move.
            if (mapId == 0) {
                Game.showMessage(Game.text(742));
                return;
            }

            if (Game.hero.state != 4 && Game.hero.state != 7) {
                // A different map needs the server to plan a path; all four values are narrowed to
                // short.
                Game.net.requestPath((short) npcId,(short) mapId,(short) x,(short) y);
            } else {
                MapUnit.summonSlot = mapId;
                MapUnit.summonX = npcId;
                MapUnit.summonY = x;
                MapUnit.summonLevel = y;
            }
        }
    }
}
