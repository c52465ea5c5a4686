/*
 * Edits the two shortcut bars of eight slots, or in equip mode the eight equipped item slots, and
 * draws and reads the bar shown in the world. setup chooses the mode and resets the static state
 * that paint and update share. Each frame, update handles keys and taps for the current
 * screenState and the focused pane (slots, tabs or list), and paint draws from the same fields.
 * Slots hold packed codes whose tag bit marks an item, a bag item or a command, and the same
 * decoding drives drawing, captions and the detail dialogs; command ids match the cases of
 * runCommand. Saving sends the whole bar or equipped set through Game.net and closes the screen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen for editing the shortcut bar slots and, in equip mode, the
 * equipped item slots, with tabs listing items, bag items and commands.
 */
public final class InventoryMenu {

	/**
	 * Runs the shortcut command with the given id.
	 */
	static void runCommand(int command) {
		// Ids match the low 28 bits of a command slot code and the entries of commandIds; id 9 and
		// any unknown id fall to default and do nothing.
		switch (command) {
		case 0:
			Game.setScreen(Game.STATE_MAP);
			break;
		case 1:
			Game.openSystemMenu();
			break;
		case 2:
			Game.pageIndex = 0;
			Game.setScreen(Game.STATE_EVENTS);
			break;
		case 3:
			Game.openBag(1, true);
			break;
		case 4:
			// the faction screen (52) opens with its first list (FACTION_LIST)
			Game.net.requestList((byte) 0);
			Game.showLoading();
			break;
		case 5:
			Game.prepareRequest();
			Game.net.requestList((byte) 2, 0, PlayerMenu.rowCounts[0]);
			Game.showLoading();
			break;
		case 6:
			Game.openBag(0, true);
			break;
		case 7:
			// the entry list comes with the reply (ENTRY_LIST)
			Game.net.sendOpenCompanion();
			Game.showLoading();
			break;
		case 8: {
			// Cycles the combat mode 0, 1, 2, 0: the pre-increment compares the new value, so 2
			// becomes 3 and wraps to 0. The notice shows the new mode's text (1055 to 1057), and
			// drawSlotItem reflects the mode in command 8's overlay.
			if (++MapUnit.modeId >= 3) {
				MapUnit.modeId = 0;
			}

			String modeName = "";
			switch (MapUnit.modeId) {
			case 0:
				modeName = Game.text(1055);
				break;
			case 1:
				modeName = Game.text(1056);
				break;
			case 2:
				modeName = Game.text(1057);
				break;
			}

			Game.showNotice(modeName);
			break;
		}

		case 10:
			Game.autoEnabled = !Game.autoEnabled;
			// Turned on, the auto-use settings (MenuScreen list type 1) open; their confirm starts
			// the auto fight they set. Turned off, it stops.
			Game.autoAttack = false;
			Game.autoTarget = false;
			if (Game.autoEnabled) {
				Game.setScreen(Game.STATE_TITLE);
				MenuScreen.screenMode = 3;
				MenuScreen.enterMode(1);
			}
			break;
		case 11:
			Game.net.requestPage(10090);
			break;

		case 12:
		{
			Game.openItemMenu();
			break;
		}
		case 13:
		{
			// Mode 0 goes to 2, 2 goes to 1 and 1 goes back to 2, so after the first press it
			// alternates between 2 and 1; drawSlotItem shows 2 as a full striped bar and 1 as
			// none. Each press sends the new mode through Game.net.
			if (Game.companionMode == 0) {
				Game.companionMode = 2;
			} else if (Game.companionMode == 2) {
				Game.companionMode = 1;
			} else {
				Game.companionMode++;
			}

			Game.net.sendCompanionMode(Game.companionMode);
			break;
		}

		case 14:
			Game.menuIndex = 0;
			Game.setScreen(4);
			QuestMenu.setScreen(0);
			break;
		case 15:
			Game.menuIndex = 0;
			Game.setScreen(27);
			QuestMenu.setScreen(6);
			break;
		default:
			break;
		}
	}

	/**
	 * screenState values. MENU is the save/cancel choice, PICKER shows a bag item's detail,
	 * CONFIRM an item description and SETUP a command description, as paint's switch draws them.
	 */
	private static final int		UI_STATE_MAIN					= 0;
	private static final int		UI_STATE_MENU					= 1;
	private static final int		UI_STATE_PICKER					= 2;
	private static final int		UI_STATE_CONFIRM				= 3;
	private static final int		UI_STATE_SETUP					= 4;

	/**
	 * Which part has the focus: the bar slots, the tab strip, or the list under the active tab.
	 */
	private static final int		PANE_SLOTS						= 0;
	private static final int		PANE_TABS						= 1;
	private static final int		PANE_LIST						= 2;

	private static final int		TAB_SKILLS						= 0;
	private static final int		TAB_INVENTORY					= 1;
	private static final int		TAB_COMMANDS					= 2;

	/**
	 * The list below the tabs is 9 cells across, each 43 pixels; COL_PAD is the gap between bar
	 * slots.
	 */
	private static final int		LIST_COLUMNS					= 9;
	private static final int		LIST_ITEM_W						= 43;
	private static final int		COL_PAD							= 6;

	private static int				screenState;
	static byte						stateRequest					= 0;
	/**
	 * Index of the highlighted list cell, counted across rows (9 per row, or 4 in equip mode);
	 * when focus returns to the slots it is set to selectedSlot.
	 */
	private static int				cursorPos;
	/**
	 * Rows of grid cells drawn for the list; setup sets it to 3 on the bag screen.
	 */
	private static int				listRows;

	private static int				scrollRange;
	/**
	 * Side of the square cursor paint draws: 37 for list cells, frame 154's width on bar slots,
	 * and 150 (as a width) on the tab strip.
	 */
	static int						cursorSize						= 0;
	/**
	 * Bar slot being edited: 0 to 15 in shortcut mode (row selectedSlot / 8, column selectedSlot %
	 * 8), 0 to 7 in equip mode as an index into equippedIds.
	 */
	static int						selectedSlot					= 0;

	/**
	 * Text ids of the tab labels, in the order of the TAB_ constants.
	 */
	private static final int[]		TAB_LABEL_IDS					= new int[] { 35, 318, 249 };

	/**
	 * Created in setup: 0 saves, 1 opens details in shortcut mode, 2 clears the selected equipped
	 * slot in equip mode.
	 */
	public static Button[]			buttons;

	/**
	 * Codes of the eight equipped slots, 0 when empty; rebuilt by buildItemLists and sent whole on
	 * save.
	 */
	static int[]					equippedIds;

	/**
	 * Command ids offered on the commands tab in list order; the position in this array is the
	 * cursorPos that picks each one.
	 */
	private static int[]			commandIds						= new int[] { 0, 1,
			2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15 };

	/**
	 * True while editing equipped slots. buildItemLists sets it, and setup clears it again only in
	 * shortcut mode.
	 */
	private static boolean			equipMode						= false;
	private static int				menu							= 0;
	/**
	 * Options of the menu opened from the slots: index 0 saves, index 1 leaves without saving.
	 */
	private static String[]			itemsMenu						= new String[] {
			Game.text(1060),
			Game.text(1061) };

	/**
	 * While true, moveSelector only waits for a confirm to switch to the editor screen; set from
	 * setup's last argument.
	 */
	static boolean					pendingAction					= false;
	/**
	 * Two bars of eight slot codes, -1 for empty; row 0 is drawn above row 1 in the editor.
	 */
	static int[][]					slotGrid						= new int[2][8];
	private static int[][]			savedSlotGrid					= new int[2][8];
	// Shortcut bar row (0 or 1) that number keys use and the HUD highlights.
	static int						page;

	private static byte				pane							= PANE_SLOTS;
	/** Current tab index: TAB_SKILLS, TAB_INVENTORY, or TAB_COMMANDS. */
	private static int				tabIndex						= 0;

	/**
	 * Entries of HeroSkill.entries whose level is not 0, in entry order; the skills tab and the
	 * equip grid index it by cursorPos.
	 */
	static HeroSkill[]					visibleItems;
	/**
	 * Scroll state of the equip-mode skill grid: paint shifts cells by its offset, and update
	 * reads its selectedIndex as the row of a tap.
	 */
	private static ScrollList		slotLayout						= new ScrollList(352, 78, 236, 59, 8, 4, 2);
	/**
	 * Built by setup in shortcut mode; syncItemPrice updates its items.
	 */
	private static ItemGrid	selectionPopup;

	/**
	 * Held in one-element arrays so that Game.animateScroll can update the offset and the
	 * scrolling flag in place.
	 */
	private static int[]			listScrollOffset				= new int[1];
	private static byte[]			listScrolling					= new byte[1];
	/**
	 * Top visible list row. moveCursorUp and moveCursorDown move it in steps of 2 (4 in equip
	 * mode), and animateScroll eases listScrollOffset toward scrollRow * 43 pixels.
	 */
	private static int				scrollRow;

	/**
	 * Opens the shortcut editor on the bag screen; the flag is not used.
	 */
	public static void open(boolean flag) {
		setup(true, false, false);
	}

	/**
	 * isBagScreen also lays out the bag grid and the list scrollbar. Every call resets the screen
	 * state, puts the focus on slot 0 of the slots pane and recreates the buttons.
	 */
	public static void setup(boolean isBagScreen, boolean focusEquipped, boolean pendingAction) {
		if (isBagScreen) {
			Game.bag.layoutWithArrows(2, 9, 32, 243, 533, 288, false);
			Game.bag.showHighlight = false;
			Game.focusGrid = Game.bag;
			resetSelection();
			listRows = 3;

			// scrollRange ends up at 2. It must be greater than 1 for the list to follow the
			// scrollbar in update.
			scrollRange = 1;
			Game.layoutScrollbar(scrollRange += 1, 533, 288, false);
		}

		setScreenState(UI_STATE_MAIN);
		selectedSlot = 0;
		pane = PANE_SLOTS;
		tabIndex = TAB_SKILLS;
		cursorPos = 0;
		cursorSize = 37;
		ItemGrid.isBusy = false;

		// Must run before the branch below: it sets equipMode to true and rebuilds equippedIds and
		// visibleItems, so focusEquipped = true leaves equip mode on.
		buildItemLists();
		ItemGrid.infoLine2 = "";

		// In shortcut mode the current bar is copied to savedSlotGrid, so that Cancel in the menu can
		// restore it.
		if (!focusEquipped) {
			equipMode = false;
			for (int i = 0; i < 8; i++) {
				savedSlotGrid[0][i] = slotGrid[0][i];
				savedSlotGrid[1][i] = slotGrid[1][i];
			}

			// The popup grid is rebuilt only in shortcut mode; in equip mode selectionPopup is
			// left as it was.
			selectionPopup = new ItemGrid(0, 16, 0);
			selectionPopup.layout(4, 6, 262, 103);
		}

		InventoryMenu.pendingAction = pendingAction;

		buttons = new Button[3];
		buttons[0] = new Button(205, 206);
		buttons[1] = new Button(205, 206);
		buttons[2] = new Button(209, 210);
	}

	public InventoryMenu() {
		// Creating an instance only fills the default bar; all editor state is static.
		initSlotTable();
	}

	/**
	 * Fills the default shortcut bar. The high bits of a slot code mark its
	 * kind (0x80000000 item, 0x40000000 bag item, 0x20000000 command) and
	 * the low 28 bits hold the id.
	 */
	private static void initSlotTable() {
		// Both rows are cleared to -1 first, so any slot not set below stays empty. The codes are
		// written in decimal: 536870918 is 0x20000000 | 6 (command 6), and 1073742825 is
		// 0x40000000 | 1001 (bag item type 1001).
		for (int col = 0; col < 8; col++) {
			slotGrid[0][col] = -1;
			slotGrid[1][col] = -1;
		}

		slotGrid[0][0] = -1;
		slotGrid[0][1] = 1073742825;
		slotGrid[0][2] = 1073742830;
		slotGrid[0][3] = 536870918;
		slotGrid[0][4] = 0x80000000 | HeroSkill.basicAttackId();
		slotGrid[0][5] = 536870912;
		slotGrid[0][6] = 536870915;
		slotGrid[0][7] = 1073771872;

		slotGrid[1][0] = 536870914;
		slotGrid[1][1] = 536870919;
		slotGrid[1][2] = 536870916;
		slotGrid[1][3] = 536870917;
		slotGrid[1][4] = 536870918;
		slotGrid[1][5] = 536870912;
		slotGrid[1][6] = 536870922;
		slotGrid[1][7] = 536870913;
	}

	/**
	 * Puts the list back at its first cell with no scroll; called whenever the tab changes.
	 */
	private static void resetSelection() {
		listScrollOffset[0] = 0;
		listScrolling[0] = 0;
		cursorPos = 0;
		scrollRow = 0;
	}

	/**
	 * Every state change also requests a redraw by setting Game.redraw to 3.
	 */
	private static void setScreenState(int state) {
		screenState = state;
		Game.redraw = 3;
	}

	private static void buildItemLists() {
		// equipSlot() numbers are 1-based, so an equipped item with slot 3 lands at
		// equippedIds[2]. Equipped items are recorded whatever their level, but only items with a
		// nonzero level become visibleItems.
		equippedIds = new int[8];
		tabIndex = TAB_SKILLS;
		equipMode = true;

		// temp is sized for every entry and trimmed into visibleItems once the count is known.
		HeroSkill[] temp = new HeroSkill[HeroSkill.entries.size()];
		int tempCount = 0;
		for (int i = 0; i < HeroSkill.entries.size(); i++) {
			HeroSkill item = (HeroSkill) HeroSkill.entries.elementAt(i);
			if (item != null && !item.isUnlisted() && item.isEquipped()
					&& item.equipSlot() <= equippedIds.length) {
				equippedIds[item.equipSlot() - 1] = 0x80000000 | item.id;
			}

			if (item != null && item.level != 0) {
				temp[tempCount] = item;
				tempCount++;
			}
		}

		visibleItems = new HeroSkill[tempCount];
		for (int i = 0; i < tempCount; i++) {
			visibleItems[i] = temp[i];
		}
	}

	/**
	 * Draws in two layers: panels, slots and lists go to Game.bufferGraphics and are copied to g,
	 * then the tab strip, caption, cursor and any screenState dialog are drawn on g after that
	 * copy.
	 */
	public static void paint(Graphics g) {
		int itemSpacing = Game.sprites.frameWidth(154);

		// Equip mode forces the skills tab, so the bag grid and the command list never show there.
		if (equipMode) {
			tabIndex = TAB_SKILLS;
			UiPainter.drawDialog(Game.bufferGraphics, true, -1, 43, Game.text(1062));
		} else {
			UiPainter.drawDialog(Game.bufferGraphics, true, -1, 43, Game.text(0, 243));
			// The panel spans both bar rows: 8 slot steps wide and 2 high, one step being frame
			// 154's width plus COL_PAD (the shift binds looser than the addition).
			UiPainter.drawPanelBasic(Game.bufferGraphics, 29, 45, itemSpacing + COL_PAD << 3, itemSpacing + COL_PAD << 1, false, "",
					false);

			UiPainter.drawBox(Game.bufferGraphics, 29, 240, 387, 86, 204, true, -1476395008);
		}

		if (equipMode) {
			drawTitledPanel(Game.bufferGraphics, Game.text(616));
		} else {
			drawSlotRows(Game.bufferGraphics, slotGrid[0], (byte) 1, 32, 48, false);
			drawSlotRows(Game.bufferGraphics, slotGrid[1], (byte) 0, 32,
					48 + Game.sprites.frameWidth(154) + COL_PAD, false);
		}

		if (tabIndex == TAB_INVENTORY) {
			Game.bag.paint(Game.bufferGraphics);
		} else {
			if (equipMode) {

				UiPainter.drawLabeledBox(Game.bufferGraphics, 341, 37, 236, 30, 204, true, -1476395008,
						Game.text(615));

				UiPainter.drawBox(Game.bufferGraphics, 341, 67, 236, 236, 204, true, -1476395008);
				Game.setClip(Game.bufferGraphics, 341, 78, 236, 216);
				// Icons sit 4 per row, 59 pixels apart, shifted by slotLayout.offset; the clip
				// hides rows scrolled out of the box. For i = 5 the icon is at column 1, row 1:
				// (413, 139 + offset).
				for (int i = 0; i < visibleItems.length; i++) {
					HeroSkill item = visibleItems[i];
					if (item != null) {
						Game.drawSprite(ImageCache.getSprite(25), Game.bufferGraphics, item.icon,
								352 + (i % 4) * 59 + 2, 78 + (i / 4) * 59 + 2 + slotLayout.offset, 0);
					}
				}

				// All 32 cells are drawn whatever the item count, matching the 32 cells that
				// moveCursorDown allows.
				for (int i = 0; i < 32; i++) {
					UiPainter.drawGridCell(Game.bufferGraphics, 352 + (i % 4) * 59,
							78 + (i / 4) * 59 + slotLayout.offset);
				}

				Game.setClip(Game.bufferGraphics, 0, 0, 640, 360);
			} else {

				Game.setClip(Game.bufferGraphics, 32, 243, 387, 83);

				if (tabIndex == TAB_SKILLS) {
					// Icon l sits at column l % 9, row l / 9, shifted up by listScrollOffset; l =
					// 10 is at (77, 288 - offset).
					for (int l = 0; l < visibleItems.length; l++) {
						HeroSkill item = visibleItems[l];
						if (item != null) {
							Game.drawSprite(ImageCache.getSprite(25), Game.bufferGraphics, item.icon,
									32 + (l % LIST_COLUMNS) * LIST_ITEM_W + 2,
									243 + (l / LIST_COLUMNS) * LIST_ITEM_W + 2 - listScrollOffset[0],
									0);
						}
					}
				} else if (tabIndex == TAB_COMMANDS) {
					// Command icons use sprite frame 71 + command id, the same frame drawSlotItem
					// uses for a command slot.
					for (int i = 0; i < commandIds.length; i++) {
						Game.drawSprite(ImageCache.getSprite(25), Game.bufferGraphics, 71 + commandIds[i],
								32 + (i % LIST_COLUMNS) * LIST_ITEM_W + 2,
								243 + (i / LIST_COLUMNS) * LIST_ITEM_W + 2 - listScrollOffset[0],
								0);
					}
				}

				UiPainter.drawGridCells(Game.bufferGraphics, 32, 243 - listScrollOffset[0], 0, listRows,
						LIST_COLUMNS, -1);

				Game.setClip(Game.bufferGraphics, 0, 0, 640, 360);

				Game.drawScrollbar(Game.bufferGraphics, Game.scrollbarX, Game.scrollbarY,
						Game.scrollbarRange, Game.scrollbarPos, Game.scrollbarWidth,
						Game.scrollbarHeight, false);
			}
		}
		int slotSize = Game.sprites.frameWidth(154);
		int slotStep = Game.sprites.frameWidth(154) + COL_PAD;
		// Outside the slots pane the selected slot gets the cursor and every other slot is dimmed;
		// in the slots pane the whole list area is dimmed instead.
		if (pane != PANE_SLOTS) {
			Clock.setFillColor(Integer.MIN_VALUE);
			if (equipMode) {
				int stepX = Game.sprites.frameWidth(154) + 32;
				// Equip slots are in 3 columns, one step being frame 154's width plus 32; slot 4
				// is at column 1, row 1.
				Game.drawCursor(Game.bufferGraphics, 71 + (selectedSlot % 3) * stepX,
						78 + (selectedSlot / 3) * stepX, slotSize, slotSize);

				for (int i = 0; i < 8; i++) {
					if (i != selectedSlot) {
						Clock.fillAlphaRect(Game.bufferGraphics, 71 + (i % 3) * stepX, 78 + (i / 3) * stepX,
								slotSize, slotSize);
					}
				}
			} else {
				Game.drawCursor(Game.bufferGraphics, 32 + (selectedSlot % 8) * slotStep,
						48 + (selectedSlot / 8) * slotStep + 2, slotSize, slotSize);

				for (int i = 0; i < 16; i++) {
					if (i != selectedSlot) {
						Clock.fillAlphaRect(Game.bufferGraphics, 32 + (i % 8) * slotStep, 48 + (i / 8) * slotStep,
								slotSize, slotSize);
					}
				}
			}
		} else {
			Clock.setFillColor(Integer.MIN_VALUE);
			if (equipMode) {
				Clock.fillAlphaRect(Game.bufferGraphics, 352, 78, 214, 214);
			} else {
				Clock.fillAlphaRect(Game.bufferGraphics, 32, 243, 381, 80);
			}
		}

		// These positions must match the hitTestPos calls in update: button 0 at (520, 90) or
		// (520, 308), button 1 at (520, 150), button 2 at (216, 225).
		if (!equipMode) {
			buttons[0].drawLabeledAt(Game.bufferGraphics, 520, 90, Game.text(1068));
			buttons[1].drawLabeledAt(Game.bufferGraphics, 520, 150, Game.text(0, 122));
		} else {
			buttons[0].drawLabeledAt(Game.bufferGraphics, 520, 308, Game.text(1068));
			buttons[2].drawLabeledAt(Game.bufferGraphics, 216, 225, Game.text(251));
		}

		MarkupText.useImageFont(Game.bufferGraphics, 16179625, -13032703, -1);

		{
			// Redrawing stops once the active list has stopped scrolling. That means the bag grid
			// on the items tab, and listScrollOffset on the other tabs.
			if (tabIndex == TAB_INVENTORY && Game.bag.scrollBytes[0] == 0
					|| (tabIndex != TAB_INVENTORY && listScrolling[0] == 0)) {
				Game.redraw = 0;
			}
		}

		g.setClip(0, 0, 640, 360);
		g.drawImage(Game.bufferImage, 0, 0, 0);

		if (!equipMode) {
			String[] tabLabels = new String[TAB_LABEL_IDS.length];
			for (int i = 0; i < tabLabels.length; i++) {
				tabLabels[i] = Game.text(0, TAB_LABEL_IDS[i]);
			}

			UiPainter.drawSelectableList(g, 213, 29, 240 - Game.sprites.frameHeight(213), 42,
					tabIndex, tabLabels, 16, false);
		}

		MarkupText.useImageFont(g, 16179625, 16179625, -1);
		String caption = "";

		if (equipMode) {
			caption = getDescription();
		} else if (pane == PANE_SLOTS) {
			// Decodes the slot code. -1 has every tag bit set, so it has to be caught before the
			// tag tests. Otherwise the highest tag bit picks the item label, the bag item name or
			// the command name (text 348 + 2 * id, only for ids 0 to 15): command 3 shows text
			// 354.
			int id = -1;
			id = slotGrid[selectedSlot / 8][selectedSlot % 8];

			if ((id == -1) || (id == 0)) {
			} else if ((id & 0x80000000) != 0) {
				id = id & 0x0FFFFFFF;
				HeroSkill item = HeroSkill.get(id);
				if (item != null) {
					caption = item.label;
				}
			} else if ((id & 0x40000000) != 0) {
				id = id & 0x0FFFFFFF;
				GameItem bagItem = Game.bag.findByType(id);
				if (bagItem != null) {
					caption = bagItem.name;
				}
			} else if ((id & 0x20000000) != 0) {
				id = id & 0x0FFFFFFF;
				if ((id < 16) && (id >= 0)) {
					caption = Game.text(0, 348 + (id << 1));
				}
			}
		} else if (pane == PANE_TABS) {
			caption = "";
		} else {
			switch (tabIndex) {
			case TAB_SKILLS:
				if (cursorPos < visibleItems.length) {
					HeroSkill item = visibleItems[cursorPos];
					if (item != null) {
						caption = item.label;
					}
				}
				break;
			case TAB_INVENTORY:
				caption = ItemGrid.infoLine2;
				break;
			case TAB_COMMANDS:
				if ((cursorPos < commandIds.length) && (commandIds[cursorPos] >= 0)) {
					caption = Game.text(0, 348 + (commandIds[cursorPos] << 1));
				}
				break;
			}
		}

		if (equipMode) {
			UiPainter.drawTitledBox(g, 8, 308, 496, 30, caption);
		} else {
			UiPainter.drawTitledBox(g, 53, 158, 340, 30, caption);
		}

		// {{ CURSOR
		int scrollY = 0;
		if (pane != PANE_TABS) {
			if (pane == PANE_LIST) {
				if (equipMode) {
					Game.setClip(g, 341, 76, 236, 225);
					if (tabIndex == TAB_INVENTORY) {
						scrollY = Game.bag.scrollOffset[0];
					} else {
						scrollY = -slotLayout.offset;
					}
				} else {
					Game.setClip(g, 26, 243, 387, 86);
					if (tabIndex == TAB_INVENTORY) {
						scrollY = Game.bag.scrollOffset[0];
					} else {
						scrollY = listScrollOffset[0];
					}
				}
			}

			Game.drawCursor(g, Game.cursorX, Game.cursorY - scrollY, cursorSize, cursorSize);
		}
		Game.setClip(Game.bufferGraphics, 0, 0, 640, 360);

		// On the tab strip the cursor is a 150 by 37 box at the position update moved it to.
		if (pane == PANE_TABS) {
			Game.drawCursor(g, Game.cursorX, Game.cursorY - scrollY, 150, 37);
		}
		// }} End

		switch (screenState) {
		case UI_STATE_MAIN:
			break;

		case 1:
			UiPainter.drawChoiceDialogSimple(g, Game.text(1069),
					itemsMenu, menu, 200, true, Game.text(227), true);
			break;
		case 2:
			ItemGrid.paintDetail(g, 0, 0, -1, true);
			break;
		case 3: {
			UiPainter.drawPanelBasic(g, 160, 90, 320, 180, false, null, true);

			// The item comes from the selected slot (the equipped slot in equip mode) or from the
			// skills list under the cursor.
			int id = 0;
			if (pane == PANE_SLOTS) {
				id = slotGrid[selectedSlot / 8][selectedSlot % 8] & 0x0FFFFFFF;

				if (equipMode)
					id = equippedIds[selectedSlot] & 0x0FFFFFFF;
			} else if (pane == PANE_LIST) {
				if (tabIndex == TAB_SKILLS) {
					id = visibleItems[cursorPos].id;
				}
			}

			HeroSkill item = HeroSkill.get(id);

			// A missing description is requested once (it is empty until the reply fills it),
			// with the placeholder text shown that frame.
			String desc = Game.text(266) + "...";
			if (item.detail != null) {
				desc = item.detail;
			} else {
				item.detail = "";
				Game.net.requestItemInfo(0, item.id);
			}
			MarkupText.useImageFont(g, -4426732, -13032703, 4);

			UiPainter.drawScrollingText(g, desc, TextLayout.wrapText(desc, 310), 165, 95, 310,
					170, 9, 16, false);
			break;
		}

		case 4: {
			// Draw content background.
			UiPainter.drawPanelBasic(g, 160, 90, 320, 180, false, null, true);

			// Draw description.
			int textID = 0;
			// The command id comes from the slot's low 28 bits or from commandIds; its description
			// is the text right after its name, 349 + 2 * id.
			if (pane == PANE_SLOTS) {
				textID = slotGrid[selectedSlot / 8][selectedSlot % 8] & 0x0FFFFFFF;
			} else if (pane == PANE_LIST) {
				if (tabIndex == TAB_COMMANDS) {
					textID = commandIds[cursorPos];
				}
			}

			String desc = Game.text(0, 349 + (textID << 1));

			// Draw background rectangle.
			MarkupText.useImageFont(g, -4426732, -13032703, 4);

			UiPainter.drawScrollingText(g, desc, TextLayout.wrapText(desc, 310), 165, 95, 310,
					170, 11, 16, false);
			break;
		}
		}
	}

	/**
	 * Runs one frame of input for the current screenState. The main state handles the tab keys,
	 * then the focused pane's keys, then the on-screen buttons, then taps, and finally clears
	 * Game.touchFire so that a tap acts only once.
	 */
	public static void update() {
		switch (screenState) {
		case UI_STATE_MAIN: {
			// Keys 2048 and 1024 step through the three tabs with wraparound, from any pane; equip
			// mode keeps the skills tab.
			if (Game.isKeyPressed(2048) && !equipMode) {
				cursorPos = 0;
				tabIndex--;
				if (tabIndex < TAB_SKILLS)
					tabIndex = TAB_COMMANDS;

				Game.redraw = 3;
			} else if (Game.isKeyPressed(1024) && !equipMode) {
				cursorPos = 0;
				tabIndex++;
				if (tabIndex > TAB_COMMANDS)
					tabIndex = TAB_SKILLS;

				Game.redraw = 3;
			}

			navigation: {
				if (pane == PANE_SLOTS) {
					moveSelector();
				}

				else if (pane == PANE_TABS) {
					cursorSize = 150;

					if (Game.isKeyPressed(4096)) {
						resetSelection();
						tabIndex--;
						if (tabIndex < TAB_SKILLS)
							tabIndex = TAB_COMMANDS;
						Game.redraw = 3;
						// The tab cursor's x is 255 - tabIndex - 75 + tabIndex * 150: 180, 329 and
						// 478 for tabs 0 to 2, all at y 193.
						Game.moveCursor(255 - tabIndex - (cursorSize >> 1) + tabIndex * 150, 193);
					} else if (Game.isKeyPressed(8192)) {
						resetSelection();
						tabIndex++;
						if (tabIndex > TAB_COMMANDS)
							tabIndex = TAB_SKILLS;
						Game.redraw = 3;
						Game.moveCursor(255 - tabIndex - (cursorSize >> 1) + tabIndex * 150, 193);
					}

					else if (Game.isKeyPressed(32768)) {
						pane = PANE_LIST;
						cursorPos = 0;
						scrollRow = 0;
						// The bag keeps its own cursor, so only its selection is refreshed; the
						// other lists start at cell 0.
						if (tabIndex == TAB_INVENTORY) {
							Game.bag.updateSelection();
							cursorSize = 37;
						} else {

							Game.redraw = 3;
							Game.moveCursor(255 - tabIndex - (cursorSize >> 1) + tabIndex * 150, 193);
						}
					}

					else if (Game.isKeyPressed(262144)) {
						pane = PANE_SLOTS;
						cursorPos = selectedSlot;
						Game.redraw = 3;
					} else
						Game.moveCursor(255 - tabIndex - (cursorSize >> 1) + tabIndex * 150, 193);
				}

				else if (pane == PANE_LIST) {
					cursorSize = 37;

					// Up on the first row (cursorPos < 9, or < 4 in equip mode) leaves the list. In
					// equip mode it goes back to the slots, and otherwise it goes to the tabs.
					if (Game.isKeyPressed(16384) && cursorPos < (equipMode ? 4 : LIST_COLUMNS)) {
						if (equipMode) {
							pane = PANE_SLOTS;
						} else {
							pane = PANE_TABS;
						}
						Game.redraw = 3;
					} else {
						// Without a confirm (key 65536 or a tap), key 262144 returns to the slots.
						// With one, the entry under the cursor is written into the selected slot.
						if (!Game.isKeyPressed(65536) && !Game.touchFire) {
							if (Game.isKeyPressed(262144)) {
								pane = PANE_SLOTS;
								cursorPos = selectedSlot;
								Game.redraw = 3;
								break navigation;
							}
						} else {
							boolean itemEncoded = false;
							if (tabIndex == TAB_INVENTORY) {
								GameItem bagItem;
								if ((bagItem = Game.bag.getItemAt(cursorPos)) != null) {
									// Bag items with use flag 1 or 128 cannot go on the bar and
									// only raise notice 1065.
									if (bagItem.hasUse((short) 1) || bagItem.hasUse((short) 128)) {
										Game.showNotice(Game.text(1065));
										break navigation;
									}
									slotGrid[selectedSlot / 8][selectedSlot % 8] = 0x40000000 | bagItem.typeId;
									itemEncoded = true;
								}
							} else if (tabIndex == TAB_SKILLS) {
								HeroSkill item;
								if (cursorPos >= 0 && cursorPos < visibleItems.length
										&& (item = visibleItems[cursorPos]) != null) {
									if (equipMode) {
										if (item.id == 3001 || item.isUnlisted()) {
											Game.showNotice(Game.text(1066));
											break navigation;
										}
										equippedIds[selectedSlot] = 0x80000000 | item.id;
										// An item may sit in only one equipped slot.
										for (int i = 0; i < equippedIds.length; i++) {
											if (i != selectedSlot && equippedIds[i] == equippedIds[selectedSlot]) {
												equippedIds[i] = 0;
											}
										}
									} else {
										if (item.level == 0) {
											Game.showNotice(Game.text(1067));
											break navigation;
										}
										slotGrid[selectedSlot / 8][selectedSlot % 8] = 0x80000000 | item.id;
									}
									itemEncoded = true;
								}
							} else if (tabIndex == TAB_COMMANDS && cursorPos >= 0 && cursorPos < commandIds.length
									&& commandIds[cursorPos] >= 0) {
								slotGrid[selectedSlot / 8][selectedSlot % 8] = 0x20000000 | commandIds[cursorPos];
								itemEncoded = true;
							}

							// After a write the focus returns to the slot just filled; a confirm
							// that wrote nothing falls through to the navigation below.
							if (itemEncoded) {
								pane = PANE_SLOTS;
								cursorPos = selectedSlot;
								Game.redraw = 3;
								break navigation;
							}
						}

						// The bag grid runs its own key handling, and its cursor is copied into
						// cursorPos, which the confirm path above reads through getItemAt.
						if (tabIndex == TAB_INVENTORY) {
							Game.focusGrid = Game.bag;
							Game.bag.handleGridKeys();
							cursorPos = Game.bag.cursor;
						} else {
							// One scrollbar step is two rows. If the scrollbar moves to position
							// 1, scrollRow becomes 2 and the cursor jumps to cell 18, the first
							// cell of that row.
							if (scrollRange > 1) {
								int oldSP = Game.scrollbarPos = scrollRow / 2;
								Game.updateScrollbar(false);
								if (oldSP != Game.scrollbarPos) {
									scrollRow = Game.scrollbarPos << 1;
									cursorPos = (Game.scrollbarPos << 1) * LIST_COLUMNS;
								}
							}

							int columns = LIST_COLUMNS;

							if (equipMode) {
								columns = 4;
							}

							// Vertical keys move a whole row (9 cells, 4 in equip mode) and
							// horizontal keys one cell; moveCursorUp and moveCursorDown then clamp
							// the cursor and keep its row in view.
							if (Game.isKeyPressed(16384)) {
								cursorPos -= columns;
								moveCursorUp();
							} else if (Game.isKeyPressed(32768)) {
								Game.redraw = 3;

								cursorPos += columns;
								moveCursorDown();
							}

							else if (Game.isKeyPressed(4096)) {
								cursorPos--;
								moveCursorUp();
							} else if (Game.isKeyPressed(8192)) {
								cursorPos++;
								moveCursorDown();
							}
							// The cursor target follows the grid paint uses; in shortcut mode cell
							// 10 (column 1, row 1) gives (74, 286).
							if (equipMode)
								Game.moveCursor(352 + (cursorPos % 4) * 59, 78 + (cursorPos / 4) * 59);
							else
								Game.moveCursor(32 + ((cursorPos % LIST_COLUMNS) * LIST_ITEM_W) + 2 - 3, 243
										+ ((cursorPos / LIST_COLUMNS) * LIST_ITEM_W) + 2 - 2);
						}

						// Scrolling eases toward scrollRow rows of 43 pixels each. listScrolling
						// reaching 0 is what lets paint stop redrawing.
						Game.animateScroll(listScrollOffset, listScrolling, 27, scrollRow * LIST_ITEM_W);
					}
				}
			}

			// The save button sits lower in equip mode, so its y is chosen before the shared hit
			// test below.
			int saveButtonY = 90;
			if (!equipMode) {
				// The details button picks a dialog from the slot code or the list cell: state 3
				// for an item description, 2 for a bag item's detail, 4 for a command description.
				if (buttons[1].hitTestPos(520, 150)) {

					int code = 0;
					if (pane == PANE_SLOTS) {
						code = slotGrid[selectedSlot / 8][selectedSlot % 8];
						if ((code == -1) || (code == 0)) {
						} else if ((code & 0x80000000) != 0) {
							int id = code & 0x0FFFFFFF;
							HeroSkill item = HeroSkill.get(id);
							if (item != null) {
								setScreenState(3);
							}
						} else if ((code & 0x40000000) != 0) {
							ItemGrid.currentItem = Game.bag.findByType(code & 0x0FFFFFFF);
							if (ItemGrid.currentItem != null) {
								ItemGrid.showItemDetail(false, null, null);
								setScreenState(2);
							}
						} else if ((code & 0x20000000) != 0) {
							setScreenState(4);
						}
					} else if ((pane == PANE_LIST) && (tabIndex == TAB_INVENTORY)) {
						if (ItemGrid.currentItem != null) {
							ItemGrid.showItemDetail(false, null, null);

							setScreenState(2);
						}
					}

					else if ((pane == PANE_LIST) && (tabIndex == TAB_SKILLS)) {
						if (cursorPos < visibleItems.length) {
							HeroSkill item = visibleItems[cursorPos];
							if (item != null) {
								setScreenState(3);
							}
						}
					}

					else if ((pane == PANE_LIST) && (tabIndex == TAB_COMMANDS)) {
						if (cursorPos < commandIds.length) {
							setScreenState(4);
						}
					}
				}

			} else {

				saveButtonY = 308;
				// The clear button empties the selected equipped slot; the change is only sent on
				// save.
				if (buttons[2].hitTestPos(216, 225)) {
					equippedIds[selectedSlot] = 0;
				}

			}

			// Saving sends the whole set and closes the screen: equippedIds in equip mode,
			// otherwise both bar rows. Only the shortcut path sets Game.guideStep.
			if (buttons[0].hitTestPos(520, saveButtonY)) {
				if (equipMode) {
					pane = PANE_SLOTS;
					cursorPos = selectedSlot;

					// HeroSkill.applyEquippedSet runs before the equipment is sent.
					HeroSkill.applyEquippedSet();
					Game.net.sendEquipment(equippedIds);
					Game.closeScreen();
				} else {
					Game.guideStep = 1;

					Game.net.sendShortcuts(slotGrid);

					Game.closeScreen();
				}
			}

			touch: {
				if (pane != PANE_SLOTS) {

					if (!equipMode) {

						// A tap maps to cell (bag scrollRow + tapped row) * columns + tapped
						// column. With scrollRow 1, 9 columns and a tap 100 right and 50 down of
						// the origin, that is (1 + 1) * 9 + 2 = 20. Cells past the last item are
						// ignored, and tapping the selected cell again sets Game.touchRepeat.
						if (tabIndex == TAB_INVENTORY) {
							int fX = Game.bag.originX;
							int fY = Game.bag.originY;
							if (Game.tappedIn(fX, fY, 43 * Game.bag.columns,
									43 * Game.bag.rows)) {
								int py = Game.pointerY - fY;
								int row = py / 43;
								int px = Game.pointerX - fX;
								int column = px / 43;
								int cell = (Game.bag.scrollRow * Game.bag.columns)
										+ (row * Game.bag.columns) + column;
								if (cell <= (Game.bag.itemCount() - 1)) {

									if (Game.bag.cursor == cell) {
										Game.touchRepeat = true;
									} else
										Game.bag.cursor = cell;
								}

								Game.bag.updateSelection();
								Game.redraw = 3;

							}
						} else if (Game.tappedIn(32, 243, 387, 86)) {
							// Same mapping for the skills and commands lists, using scrollRow and
							// 9 columns.
							int py2 = (Game.pointerY - 243);
							int row = py2 / 43;
							int px2 = (Game.pointerX - 32);
							int column = px2 / 43;
							int cell = (scrollRow * LIST_COLUMNS) + (row * LIST_COLUMNS) + column;

							if (cursorPos == cell) {
								Game.touchRepeat = true;
							} else
								cursorPos = cell;
							Game.redraw = 3;

						}
					} else {

						// In the equip grid only the column comes from the tap; the row is
						// slotLayout's selectedIndex, read after its update.
						slotLayout.update();

						if ((scrollRow = slotLayout.selectedIndex) < 0) {
							scrollRow = 0;
						}

						if (Game.tappedIn(352, 78, 236, 236)) {
							int px3 = (Game.pointerX - 352);
							// A tap 130 pixels right of x 352 is column 2; with row 3 that gives
							// cell 3 * 4 + 2 = 14.
							int column = px3 / 59;
							int cell = (scrollRow << 2) + column;

							if (cursorPos == cell) {
								Game.touchRepeat = true;
							} else
								cursorPos = cell;

							UiPainter.labelScrollX = 18;

							Game.redraw = 3;
						}
					}

				} else if (!equipMode) {

					// Slot taps use Game.arrowButtons rectangles for the two bar rows. A hit in
					// the first row selects 0 to 7, one in the second row 8 to 15, and a second
					// tap on the selected slot sets Game.touchRepeat.
					int size = 8;
					int sx = 32;
					int sy = 48;
					int itemSpacing = Game.sprites.frameWidth(154);
					int[][] itemSlots = Game.arrowButtons(size, sx, sy, itemSpacing,
							itemSpacing, COL_PAD);
					int[][] middleSlots = Game.arrowButtons(size, sx, itemSpacing + sy + COL_PAD, itemSpacing,
							itemSpacing, COL_PAD);

					Game.touchFire = false;
					for (int i = 0; i < size; i++) {
						if (Game.isTouched(itemSlots[i])) {
							if (selectedSlot == i) {
								Game.touchRepeat = true;
							} else
								selectedSlot = i;
							Game.redraw = 3;
							break touch;
						}
					}

					for (int i = 0; i < size; i++) {
						if (Game.isTouched(middleSlots[i])) {
							if (selectedSlot == (i + 8)) {
								Game.touchRepeat = true;
							} else
								selectedSlot = i + 8;
							Game.redraw = 3;
							break;
						}
					}
				} else {
					handleSlotTouch();
				}
			}

			{

				if (!equipMode) {
					int size = 3;
					// The three tab buttons switch the tab and reset the list selection; the bag
					// tab also refreshes its selection.
					int[][] tabButtons = Game.arrowButtons(size, 70, 210, 75, 30, 40);

					for (int i = 0; i < size; i++) {
						if (Game.isTouched(tabButtons[i])) {
							if (tabIndex != i) {

								if (equipMode)
									tabIndex = 0;
								else {
									resetSelection();

									tabIndex = i;
								}
								if (tabIndex == TAB_INVENTORY)
									Game.bag.updateSelection();
								Game.redraw = 3;
							}
							break;
						}
					}
				}

			}

			Game.touchFire = false;

			break;
		}

		// Taps or keys 16384 and 32768 move the choice with wraparound, and a second tap on the
		// current option sets touchFire.
		case UI_STATE_MENU: {
			int size = itemsMenu.length;
			int max = size - 1;

			int sel;
			if ((sel = Game.touchedOption(size, 0)) != -1) {
				if (sel == menu)
					Game.touchFire = true;
				else {
					menu = sel;
					Game.redraw = 3;
				}
			}

			if (Game.isKeyPressed(16384)) {
				menu = menu - 1 < 0 ? max : menu - 1;
			}
			if (Game.isKeyPressed(32768)) {
				menu = menu + 1 > max ? 0 : menu + 1;
			}

			// Option 0 sends and closes just as the save button does. Option 1 closes without
			// sending, first restoring the bar that setup copied in shortcut mode; in equip mode
			// the edits to equippedIds are not sent, and buildItemLists rebuilds the array the
			// next time setup runs.
			if (Game.isKeyPressed(196608)) {
				if (menu == 0) {

					if (equipMode) {
						pane = PANE_SLOTS;
						cursorPos = selectedSlot;

						HeroSkill.applyEquippedSet();
						Game.net.sendEquipment(equippedIds);
						Game.closeScreen();
					} else {

						Game.net.sendShortcuts(slotGrid);
						Game.closeScreen();
					}
				} else {
					if (!equipMode) {
						for (int i = 0; i < 8; i++) {
							slotGrid[0][i] = savedSlotGrid[0][i];
							slotGrid[1][i] = savedSlotGrid[1][i];
						}
						Game.closeScreen();
					} else {
						pane = PANE_SLOTS;
						cursorPos = selectedSlot;
						Game.closeScreen();
					}
					Game.redraw = 3;
				}
			} else if (Game.isKeyPressed(262144)) {
				menu = 0;
				setScreenState(UI_STATE_MAIN);
			}

			Game.touchFire = false;
			break;
		}
		case UI_STATE_PICKER: {
			// The bag item detail keeps scrolling until a close key or a cancel tap.
			ItemGrid.scrollDetail(false);
			if (Game.isKeyPressed(262144) || Game.isKeyPressed(196608)
					|| Game.cancelTouched()) {
				setScreenState(UI_STATE_MAIN);
			}
			break;
		}

		// Both description dialogs close the same way; paint chooses their text.
		case UI_STATE_CONFIRM:
		case UI_STATE_SETUP: {
			if (Game.isKeyPressed(262144) || Game.isKeyPressed(196608)
					|| Game.cancelTouched()) {
				setScreenState(UI_STATE_MAIN);
			}
		}
		}
	}

	/**
	 * Draws the in-world bar: slots 0 to 4 in a row at y 293, 60 pixels apart from x 289, and
	 * slots 5 to 7 in a column at x 587 from y 120. Each icon is offset by frame 22's rect and
	 * gets its cooldown overlay, and frame 22 is drawn over every slot, empty or not.
	 */
	public static void drawQuickSlots(Graphics g, int[] slots, byte equip,
			boolean fullBattleRes) {
		long time = GameThread.now();

		int[] frameRect = new int[4];
		Game.sprites.getFrameRect(22, 0, frameRect, 0);
		g.setColor(0xFFFFFF);

		for (int i = 0; i < 5; i++) {
			if (slots[i] != -1) {
				drawSlotItem(g, i, equip, slots, 289 + i * 60 + frameRect[0], 293
						+ frameRect[1], time, true);
			}

			Game.sprites.draw(g, 22, 289 + i * 60, 293, 0);
		}

		for (int i = 0; i < 3; i++) {
			int index = i + 5;
			if (slots[index] != -1) {
				drawSlotItem(g, index, equip, slots,
						587 + frameRect[0], 120 + i * 60 + frameRect[1], time,
						true);

			}
			Game.sprites.draw(g, 22, 587, 120 + i * 60, 0);
		}

	}

	/** Left edge of slot i (0-7) of the world's bar, as drawQuickSlots places it. */
	static int slotX(int i) {
		return i < 5 ? 289 + i * 60 : 587;
	}

	/** Top edge of slot i (0-7) of the world's bar, as drawQuickSlots places it. */
	static int slotY(int i) {
		// Slot 6, for example, is at (587, 180).
		return i < 5 ? 293 : 120 + (i - 5) * 60;
	}

	/** The slot of the world's bar that this frame's tap is on, or -1. */
	static int tappedSlot() {
		// Uses frame 22's size as the hit box and returns the first slot containing the tap.
		for (int i = 0; i < 8; i++) {
			if (Game.tappedIn(slotX(i), slotY(i), Game.sprites.frameWidth(22), Game.sprites.frameHeight(22))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Editor version of one bar row: 8 slots one step apart (frame 154's width plus COL_PAD),
	 * without cooldown overlays, with frame 154 drawn over all icons in a second pass.
	 */
	private static void drawSlotRows(Graphics g, int[] slots, byte equip,
			int x, int y, boolean fullBattleRes) {
		long time = GameThread.now();
		int[] frameRect = new int[4];
		final int itemSpacing = Game.sprites.frameWidth(154);
		int slotStep = itemSpacing + COL_PAD;

		Game.sprites.getFrameRect(22, 0, frameRect, 0);
		g.setColor(0xFFFFFF);

		for (int i = 0; i < 8; i++) {
			if (slots[i] != -1) {
				drawSlotItem(g, i, equip, slots, x + (i * slotStep) + frameRect[0], y + frameRect[1],
						time, false);
			}

		}

		for (int i = 0; i < 8; i++) {
			Game.sprites.draw(g, 154, x + (i * slotStep), y, 0);
		}
	}

	/**
	 * Decodes a slot code to draw its icon and choose the overlay: items use their own cooldown
	 * while cooling down and the global one otherwise, and bag items use their stored cooldown and
	 * time. Some commands show their state through a made-up duration. Callers must skip -1, which
	 * has every tag bit set.
	 */
	private static void drawSlotItem(Graphics g, int index, byte equip, int[] slots, int x,
			int y, long now, boolean showCooldownOverlay) {
		boolean showStanceBar = false;
		int barCurrentAmount = 0;
		int barCurrentDuration = 0;
		long duration = 0;
		long startTime = 0;

		int code = slots[index];
		if ((code & 0x80000000) != 0) {
			// Item
			int id = code & 0x0FFFFFFF;
			HeroSkill item = HeroSkill.get(id);

			if (item != null) {
				item.drawIcon(g, x, y, false);

				if (item.isCoolingDown())
					duration = item.cooldown;
				else
					duration = HeroSkill.globalCooldown;
				startTime = item.lastUsed;
			}
		} else if ((code & 0x40000000) != 0) {
			// Bag item
			int id = code & 0x0FFFFFFF;
			GameItem bagItem = Game.bag.findByType(id);
			if (bagItem != null) {
				bagItem.drawWithCount(g, x, y, Game.bag.countOfType(bagItem.typeId), false,
						true);

				duration = bagItem.cooldown;
				startTime = bagItem.lastTime;
			}
		} else if ((code & 0x20000000) != 0) {
			// Command
			Game.drawSprite(ImageCache.getSprite(25), g, 71 + (code & 0x0FFFFFFF), x, y,
					0);

			// With auto off, command 10 gets duration 100000 starting now, so elapsed is 0 and the
			// overlay covers all 36 pixels.
			if ((code & 0x0FFFFFFF) == 10) {
				if (Game.autoEnabled == false) {
					duration = 100000;
					startTime = now;
				}
			} else if ((code & 0x0FFFFFFF) == 8) {
				// The combat mode picks the overlay. Mode 0 shows none (duration 0), mode 1 a short
				// partial one, and mode 2 covers the icon in full.
				switch (MapUnit.modeId) {
				case 0:
					duration = 0;
					startTime = now;
					break;
				case 1:
				{
					// Elapsed is 2 of 4, so the overlay is 36 * 2 / 4 = 18 pixels, half the icon.
					duration = 4;
					startTime = now - 2;
					break;
				}
				case 2:
				{
					duration = 100000;
					startTime = now;
					break;
				}
				default:
					break;
				}
			}

			// Command 13's stance bar replaces the cooldown overlay: companion mode 1 gives 0 of
			// 2, so nothing is drawn, and any other nonzero mode gives 2 of 2, a full 36-pixel
			// bar.
			if ((code & 0x0FFFFFFF) == 13)
			{
				if (Game.companionMode > 0) {
					showStanceBar = true;
					barCurrentDuration = 2;

					if (Game.companionMode == 1) {
						barCurrentAmount = 0;
					} else {
						barCurrentAmount = 2;
					}
				}
			}
		}

		if (showCooldownOverlay) {
			if (showStanceBar) {
				int py1 = y - 1;

				int w1 = 36;
				int h = barCurrentAmount * w1 / barCurrentDuration;

				if ((h > 0) && (h <= w1)) {
					Clock.setFillColor(Integer.MIN_VALUE);

					// Striped fill, one line out of two.
					for (int i = 0; i < h; i++) {
						// Rows where i - h is even are drawn; with h = 36 that is rows 0, 2, ...
						// 34, 18 lines in all.
						if ((i - h) % 2 == 0) {
							Clock.fillAlphaRect(g, x, py1 + (w1 - h) + i, w1, 1);
						}
					}
				}
				return;
			}

			drawCooldownOverlay(g, x, y - 1, now, startTime, duration);
		}
	}

	public static void drawCooldownOverlay(Graphics g, int x, int y, long now,
			long startTime, long duration) {

		// Nothing is drawn for a zero duration or once the cooldown has passed; the elapsed time
		// is cut to int.
		if (duration <= 0)
			return;

		int elapsed = (int) (now - startTime);
		if (elapsed > duration) {
			return;
		}

		int w = 36;
		// The dark overlay shrinks as the cooldown runs out. With duration = 1000 and 250 elapsed, h =
		// 36 * 750 / 1000 = 27 pixels, drawn from the bottom up.
		int h = (int) ((w * (duration - elapsed)) / duration);

		if ((h > 0) && (h <= w)) {
			Clock.setFillColor(Integer.MIN_VALUE);
			Clock.fillAlphaRect(g, x, y + (w - h), w, h);
		}
	}

	/**
	 * Draws the equip slots: 8 frame-154 cells in 3 columns with a step of frame 154's width plus
	 * 32, the same grid that handleSlotTouch, paint's cursor and moveSelector use. Each equipped
	 * item's icon and its 1-based slot number are drawn on top.
	 */
	public static void drawTitledPanel(Graphics g, String title) {
		int size = 8;
		int cols = 3;
		int startX = 71;
		int startY = 78;
		int itemSpacing = Game.sprites.frameWidth(154);

		UiPainter.drawLabeledBox(g, 47, 40, (itemSpacing + 32) * 3 + 16, 30,
				204, true, -1476395008, title);

		UiPainter.drawPanelBasic(g, 47, 70, (itemSpacing + 32) * 3 + 16, (itemSpacing + 32) * 3 + 8, false,
				"", false);

		int[] frameRect = new int[4];
		int sw = itemSpacing + 32;
		Game.sprites.getFrameRect(22, 0, frameRect, 0);
		for (int i = 0; i < size; i++) {
			Game.sprites.draw(g, 154, startX + ((i % cols) * sw),
					startY + ((i / cols) * sw), 0);
		}

		for (int i = 0; i < equippedIds.length; i++) {
			int x = startX + (i % cols) * sw + frameRect[0];
			int y = startY + (i / cols) * sw + frameRect[1];

			int code = equippedIds[i];
			if ((code & 0x80000000) != 0) {
				// Item
				int id = code & 0x0FFFFFFF;
				HeroSkill item = HeroSkill.get(id);
				if (item != null) {
					item.drawIcon(g, x, y, false);
				}
			}

			MarkupText.useBitmapFont(2);
			MarkupText.drawAligned(g, (i + 1) + "", x, y, 0);
			MarkupText.setMode((byte) 1);
		}

		MarkupText.drawAligned(g, Game.text(618), 100, 365, 0);
	}

	/**
	 * Picks the item in focus: in the slots pane the equipped slot in equip mode, otherwise the
	 * bar slot with its tag bits masked off; in the list pane, the skills entry under the cursor.
	 * Returns "" when there is none.
	 */
	public static String getDescription() {
		String description = "";

		HeroSkill item = null;
		if (pane == PANE_SLOTS) {
			int id = -1;
			id = slotGrid[selectedSlot / 8][selectedSlot % 8];
			id = id & 0x0FFFFFFF;

			if (equipMode)
			{
				id = equippedIds[selectedSlot];
				id = id & 0x0FFFFFFF;
			}
			item = HeroSkill.get(id);
		} else if ((pane == PANE_LIST) && (tabIndex == TAB_SKILLS) && (visibleItems != null)
				&& (cursorPos < visibleItems.length)) {
			item = visibleItems[cursorPos];
		}

		if (item != null) {

			description = Game.text(266) + "...";

			// A description is shown as the item name followed by its text. Without one, it is
			// requested once (empty until the reply) and the placeholder is kept that frame.
			if (item.detail != null) {
				String t = GameUtils.replaceAll(item.detail, "\n", "\n");
				if ((t == "") || (t == null))
					t = item.detail;
				description = "^g" + item.label + ":^g" + t;
			} else {
				item.detail = "";
				Game.net.requestItemInfo(0, item.id);
			}
		}

		return description;
	}

	/**
	 * Key and confirm handling for the slots pane; it ends by moving the cursor onto selectedSlot.
	 */
	public static void moveSelector() {
		cursorSize = 37;

		if (pane == PANE_SLOTS)
			cursorSize = Game.sprites.frameWidth(154);

		// During a pending action, key 32768 only clears Game.tutorialActive, and vertical slot
		// moves are off.
		if (pendingAction) {
			if (Game.isKeyPressed(32768)) {
				Game.tutorialActive = false;
			}
		} else if (!equipMode) {

			// Vertical keys switch between the two bar rows and keep the column: slot 3 goes to 11
			// and back.
			if (Game.isKeyPressed(16384)) {
				if (selectedSlot - 8 >= 0)
					selectedSlot -= 8;
			} else if (Game.isKeyPressed(32768)) {
				if (selectedSlot + 8 < 16)
					selectedSlot += 8;
			}
		}

		// Horizontal keys clamp at the ends instead of wrapping, but cross row ends: left from
		// slot 8 goes to 7.
		if (Game.isKeyPressed(4096)) {
			selectedSlot--;
			selectedSlot = selectedSlot < 0 ? 0 : selectedSlot;
		} else if (Game.isKeyPressed(8192)) {
			if (!equipMode) {
				selectedSlot++;
				selectedSlot = selectedSlot >= 16 ? 15 : selectedSlot;
			} else {
				selectedSlot++;
				selectedSlot = selectedSlot >= 8 ? 7 : selectedSlot;
			}
		}

		if (pendingAction) {
			// The confirm switches to the editor screen and rebuilds the lists; buildItemLists
			// also sets equipMode to true.
			if ((Game.isKeyPressed(65536)) || (Game.touchFire)) {
				Game.setScreen(Game.STATE_EDITOR);
				pendingAction = false;
				setScreenState(UI_STATE_MAIN);
				buildItemLists();
			}

			Game.touchFire = false;
		} else if ((Game.isKeyPressed(65536)) || (Game.touchFire)) {
			pane = PANE_LIST;
			cursorPos = 0;
			Game.redraw = 3;
			// The bag tab returns here, before touchFire is cleared and before the cursor is moved
			// onto a slot.
			if (tabIndex == TAB_INVENTORY) {
				Game.bag.updateSelection();
				cursorSize = 37;
				return;
			}
			Game.touchFire = false;
		} else if (Game.isKeyPressed(262144)) {
			Game.redraw = 3;
			setScreenState(UI_STATE_MENU);
			menu = 0;
		}

		if (equipMode) {
			int mx = Game.sprites.frameWidth(154) + 32;
			Game.moveCursor(71 + ((selectedSlot % 3) * mx),
					78 + ((selectedSlot / 3) * mx));
		} else {
			int ss = Game.sprites.frameWidth(154) + COL_PAD;
			Game.moveCursor(32 + ((selectedSlot % 8) * ss), 48 + ((selectedSlot / 8) * ss));
		}
	}

	/**
	 * Called after cursorPos has moved back. A negative cursor is clamped to 0 with the view at
	 * the top, and a cursor above the view scrolls it up by 2 rows (4 in equip mode), never below
	 * 0. From scrollRow 2, moving up from cell 17 to 8 puts the cursor on row 0, and scrollRow
	 * becomes 0.
	 */
	private static void moveCursorUp() {
		int columns = LIST_COLUMNS;
		int diff = 2;
		if (equipMode) {
			columns = 4;
			diff = 4;
		}

		if (cursorPos < 0) {
			cursorPos = scrollRow = 0;
		}

		int cursorRow = (cursorPos / columns);
		if (cursorRow < scrollRow) {
			if ((scrollRow -= diff) < 0) {
				scrollRow = 0;
			}
		}
	}

	/**
	 * Keeps the cursor within a fixed 32 cells. Past the end the cursor is put on cell 31 and the
	 * view on row 31 / columns - diff: 1 in shortcut mode (31 / 9 = 3, minus 2) and 3 in equip
	 * mode (31 / 4 = 7, minus 4). With 9 columns, maxRows is 4.
	 */
	private static void moveCursorDown() {
		int columns = LIST_COLUMNS;
		int diff = 2;
		if (equipMode) {
			columns = 4;
			diff = 4;
		}

		int count = 32;

		if (cursorPos >= count) {

			scrollRow = ((count - 1) / columns) - diff;
			cursorPos = count - 1;
			if (scrollRow < 0) {
				scrollRow = 0;
			}
		}

		int cursorRow = cursorPos / columns;

		int maxRows = count / columns;
		if (count % columns != 0)
			maxRows++;

		// Only two rows are visible. Once the cursor moves below them, the view scrolls down by
		// diff rows, but never past count / columns.
		if ((cursorRow >= (scrollRow + 2)) && (cursorRow < maxRows)) {
			Game.redraw = 3;
			// From scrollRow 0, cell 18 is on row 2, so scrollRow becomes 2; the cap is 32 / 9 =
			// 3, or 8 in equip mode.
			if ((scrollRow += diff) > (count / columns)) {
				scrollRow = count / columns;
			}
		}

	}

	/**
	 * Copies the bag's count of type id, as a short, into the price field of the matching
	 * selectionPopup item. Does nothing before setup builds the popup, and always returns true.
	 */
	public static boolean syncItemPrice(int id) {
		if (selectionPopup != null) {
			short newPrice = (short) Game.bag.countOfType(id);

			GameItem bagItem = selectionPopup.findByType(id);
			if (bagItem != null) {
				bagItem.price = newPrice;
			}
		}

		return true;
	}

	/**
	 * Hit-tests the eight equip slots as square rectangles on the grid drawTitledPanel draws. It
	 * clears touchFire first, selects a newly tapped slot or sets touchRepeat on a second tap, and
	 * returns whether any slot was hit.
	 */
	public static boolean handleSlotTouch() {
		int[][] slotRects = new int[8][4];
		int itemSpacing = Game.sprites.frameWidth(154);

		for (int i = 0; i < 8; i++) {
			slotRects[i][0] = 71 + ((i % 3) * (itemSpacing + 32));
			slotRects[i][1] = 78 + ((i / 3) * (itemSpacing + 32));
			slotRects[i][2] = itemSpacing;
			slotRects[i][3] = slotRects[i][2];
		}

		Game.touchFire = false;

		for (int i = 0; i < 8; i++) {
			if (Game.isTouched(slotRects[i])) {
				UiPainter.labelScrollX = 18;
				if (selectedSlot == i) {
					Game.touchRepeat = true;
				} else
					selectedSlot = i;
				Game.redraw = 3;
				return true;
			}
		}

		return false;
	}
}
