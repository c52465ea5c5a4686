/*
 * Runs the lobby between login and play as one static state machine: a room list, a three-slot
 * character roster with its action menus, and a character creation form. update() reads keys and
 * touches for the current state value and changes state through setState, which also drops the
 * creation preview and asks for a redraw. paint(Graphics) draws whatever that same state value
 * selects. Both read the shared static fields for selection, cursor, nickname and creation
 * choices. connectTo opens a PacketHandler to a chosen room, and disconnect tears it down and
 * returns to the title screen.
 */
import javax.microedition.lcdui.Graphics;

public final class RoomScreen {
    /**
     * These values are the cases that update and paint switch on. They are not contiguous. A value
     * with no case does nothing in update, and paint's default draws the slot roster for it.
     */
    public static final int ROOM_STATE_CHARACTER_SELECT = 0;
    public static final int ROOM_STATE_SLOT_ACTIONS = 1;
    public static final int ROOM_STATE_OTHER_ROOM = 4;
    public static final int ROOM_STATE_CHARACTER_CREATE = 5;
    public static final int ROOM_STATE_SLOT_DETAILS = 6;
    public static final int ROOM_STATE_LOAD_CHARACTER = 7;
    public static final int ROOM_STATE_CREATE_PROMPT = 9;
    public static final int ROOM_STATE_LOCK_PROMPT = 10;
    public static final int ROOM_STATE_ERROR_OVERLAY = 11;
    public static final int ROOM_STATE_ROOM_LIST = 13;
    public static final int ROOM_STATE_ENTER_LOGIN = 15;
    public static final int ROOM_STATE_WAIT_LAST_CHAR = 16;
    public static final int ROOM_STATE_SHOW_MODE = 18;
    public static final int ROOM_STATE_INFO_PAGE = 19;

    /**
     * Copied from the RoomInfo passed to connectTo.
     */
    public static String roomName = "";
    /**
     * Index into Game.rooms of the highlighted room row. It is set by the room scroller or by keys
     * in the room list state, and paintRoomList uses it to pick the highlight colour.
     */
    static int roomIndex = 0;
    /**
     * Name typed for a new character; null means none has been entered. It is cleared after every
     * create request and whenever the create or info states are left, and the checks under focus
     * row 4 set it back to null when it is rejected.
     */
    static String nickname;
    /**
     * Has three roles. In the info page it indexes Game.types and wraps within Game.typeCount. The
     * create form sets it to modeIndex before sending. The show-mode state overwrites it each
     * frame with the active character's mode.
     */
    public static byte choiceIndex;
    /**
     * Highlighted roster slot. The wrap logic in update keeps it in 0..2. disconnect resets it to
     * 0, and reset(true) restores it from activeSlot.
     */
    private static int selectedSlot;
    /**
     * Slot whose character is being opened; it is assigned only when a filled slot is confirmed or
     * its centre button is touched.
     */
    public static int activeSlot;
    /**
     * Creation colour choice, either 0 or 1; every key press flips it.
     */
    private static byte colorIndex;
    /**
     * Moves in step with columnIndex in the create form. paint uses it to choose which column
     * shows previewCard and which frame of sprite 13 is drawn.
     */
    private static byte slotIndex;
    public static byte modeIndex;
    /**
     * Per-slot flag; confirming the lock prompt sets the selected slot's entry to 1.
     */
    static byte[] slotLocked = {1, 1, 1};
    /**
     * One-shot guard: the load, details and other-room states send their request only while this
     * is false, then set it true so the request goes once per entry. Code that enters those states
     * clears it first.
     */
    public static boolean loaded;
    private static int state = 0;
    public static boolean connecting;
    /**
     * Row cursor for the slot action and create prompt menus; moveCursor wraps it and
     * moveSelection sets it from touches.
     */
    private static int cursorIndex;
    /**
     * Chosen column 0..3 in the create form. It is sent with the create request and passed to
     * createCard, which also takes it mod 4.
     */
    private static int columnIndex;
    /**
     * Focused row of the create form, kept in 1..4: 1 colour, 2 column, 3 mode, 4 name field.
     */
    private static int focusRow = 1;
    private static String statusText = "";
    /**
     * One unit per roster slot; entityId -1 marks an empty slot. Update and paint both test this
     * to choose between create and load paths.
     */
    public static MapUnit[] characters = {new MapUnit(), new MapUnit(), new MapUnit()};
    public static int[] slots = {-1, -1, -1};
    public static int currentIndex = 0;
    public static RoomInfo currentRoom;
    /**
     * Lives only while the state is CHARACTER_CREATE, because setState nulls it for every other
     * state. rebuildPreview must run again after re-entry.
     */
    private static MapUnit previewCard;
    /**
     * Four placeholder units, one per creation column. They are built when creation starts and
     * rebuilt when the colour changes.
     */
    public static MapUnit[] cards;
    public static Button createButton;
    /**
     * paintSlots draws slot contents only while this is true. Picking a room in the list clears
     * it.
     */
    public static boolean showInfo = false;

    /**
     * Resets state when exiting the room screen flow.
     */
    public static void reset(boolean keepSelection) {
        // Clears the in-room flags, chat lists, queued events, companion items and quests before
        // leaving.
        Game.inRoom = false;
        PlayerMenu.visible = false;

        ChatScreen.clearLists();
        ChatScreen.clearChatLists();

        Game.eventQueue.removeAllElements();
        Companion.items.removeAllElements();
        Quest.clearAll();
        // With keepSelection, the roster highlight returns to the slot last entered, and sound 0
        // plays.
        if (keepSelection) {
            selectedSlot = activeSlot;
            SoundManager.play(0);
        }
    }

    /**
     * Switches the room screen state and requests a full repaint.
     */
    public static void setState(int s) {
        state = s;
        // Any state other than creation discards the preview, so a later return to the form shows
        // nothing until rebuildPreview runs.
        if (state != ROOM_STATE_CHARACTER_CREATE)
            previewCard = null;
        Game.redraw = 3;
    }

    /**
     * Makes the given unit the current character and notifies the server.
     */
    public static void enterGame(MapUnit character, int idx) {
        // The chosen entity id goes into LoginMenu.extraValues[1] before
        // SaveStore.syncRecord(true, 5) runs. The same MapUnit from characters[] is then added to
        // Entity.players and becomes Game.hero, without being copied.
        LoginMenu.extraValues[1] = character.entityId;
        SaveStore.syncRecord(true, 5);
        Game.setScreen(Game.STATE_WAIT);
        Game.net.sendEnterGame(character.entityId, -1);
        Entity.players.addElement(character);
        Game.hero = character;

        if (Game.itemList != null) {
            Game.itemList.removeAllElements();
        }
    }

    /**
     * Handles one frame of input for the current state. Across cases, key mask 196608 confirms in
     * menus and 262144 backs out. Most transitions go through setState so that a redraw is
     * requested.
     */
    public static void update() {
        switch (state) {

            case ROOM_STATE_CHARACTER_SELECT: {
                // Hit rectangles as {x, y, w, h}. Rows 0..2 are the slot panels 196 px apart from
                // x=35 (35, 231, 427), each 179x249 at y=64, matching paintSlots. Row 3 is sprite
                // 215 centred on (320, 330); a frame 200 wide, for example, gives x = 320 - 100 =
                // 220.
                int[][] bounds = new int[4][4];
                bounds[0][0] = 35;
                bounds[0][1] = bounds[1][1] = bounds[2][1] = 64;
                bounds[0][2] = bounds[1][2] = bounds[2][2] = 179;
                bounds[0][3] = bounds[1][3] = bounds[2][3] = 249;
                bounds[1][0] = bounds[0][0] + 196;
                bounds[2][0] = bounds[1][0] + 196;
                bounds[3][0] = 320 - (Game.sprites.frameWidth(215) >> 1);
                bounds[3][1] = 330 - (Game.sprites.frameHeight(215) >> 1);
                bounds[3][2] = Game.sprites.frameWidth(215);
                bounds[3][3] = Game.sprites.frameHeight(215);
                // The centre button acts on selectedSlot directly. A filled slot passes through
                // SLOT_ACTIONS to set activeSlot and the cursor, then goes straight to
                // LOAD_CHARACTER. An empty slot starts creation.
                if (Game.isTouched(bounds[3])) {
                    if (characters[selectedSlot].entityId != -1) {
                        activeSlot = selectedSlot;
                        setState(ROOM_STATE_SLOT_ACTIONS);
                        cursorIndex = 0;
                        SaveStore.syncRecord(false, 2);
                        Game.showLoading();
                        loaded = false;
                        setState(ROOM_STATE_LOAD_CHARACTER);
                    } else {
                        // Starting creation: picks a start column with Game.random(0, 3), focuses
                        // row 1, builds the preview and four "noname" cards with id -1, then sends
                        // sendHelloAck. The state itself is not switched here.
                        slotIndex = (byte) Game.random(0, 3);
                        focusRow = 1;
                        columnIndex = slotIndex;
                        cursorIndex = 0;
                        rebuildPreview();
                        createButton = new Button(215, 216);
                        cards = new MapUnit[4];
                        for (int i = 0; i < 4; i++) {
                            cards[i] = createCard("noname", -1, i, 0, colorIndex);
                        }

                        Game.net.sendHelloAck();
                    }
                }

                // touchFire is cleared every frame and set again when the already highlighted
                // panel is tapped, so a second tap confirms like the key. Only the first touched
                // panel counts.
                Game.touchFire = false;
                for (int i = 0; i < 3; i++) {
                    if (Game.isTouched(bounds[i])) {
                        if (selectedSlot == i) {
                            Game.touchFire = true;
                        } else {
                            selectedSlot = i;
                        }
                        Game.redraw = 3;
                        break;
                    }
                }

                // Key masks 4112 and 8256 step the selection with wrap: 0 goes back to 2, and 2
                // goes forward to 0.
                if (Game.isKeyPressed(4112)) {
                    if (selectedSlot > 0) {
                        selectedSlot--;
                    } else {
                        selectedSlot = 2;
                    }
                } else if (Game.isKeyPressed(8256)) {
                    if (selectedSlot < 2) {
                        selectedSlot++;
                    } else {
                        selectedSlot = 0;
                    }
                } else if (Game.isKeyPressed(196608) || Game.touchFire || Game.confirmTouched()) {
                    if (characters[selectedSlot].entityId == -1) {
                        ImageCache.getSprite(13);
                        cursorIndex = 0;
                        setState(ROOM_STATE_CREATE_PROMPT);
                    } else {
                        activeSlot = selectedSlot;
                        setState(ROOM_STATE_SLOT_ACTIONS);
                        cursorIndex = 0;
                        SaveStore.syncRecord(false, 2);
                        if (slotLocked[selectedSlot] != 0) {
                            return;
                        }
                    }
                } else if (Game.isKeyPressed(262144) || Game.backTouched()) {
                    // Backing out of the roster leaves the server and returns to the title screen.
                    disconnect();
                }
                break;
            }
            case ROOM_STATE_SLOT_ACTIONS: {
                // Three rows from primaryRows. Row 0 loads the character, row 1 opens the lock
                // prompt with Game.dialogCursor starting on option 1, and row 2 returns to the
                // roster.
                int count = primaryRows.length;
                moveSelection(count, 0);
                moveCursor(count);
                if (Game.isKeyPressed(196608)) {
                    if (cursorIndex == 0) {
                        Game.showLoading();
                        loaded = false;
                        setState(ROOM_STATE_LOAD_CHARACTER);
                    } else if (cursorIndex == 1) {
                        setState(ROOM_STATE_LOCK_PROMPT);
                        Game.dialogCursor = 1;
                        cursorIndex = 0;
                    } else if (cursorIndex == 2) {
                        setState(ROOM_STATE_CHARACTER_SELECT);
                    }
                } else if (Game.isKeyPressed(262144)) {
                    cursorIndex = 0;
                    setState(ROOM_STATE_CHARACTER_SELECT);
                }
                break;
            }
            case ROOM_STATE_INFO_PAGE: {
                // With 3 types, choiceIndex 0 stepped back becomes 2, and 2 stepped forward
                // becomes 0.
                final byte count = Game.typeCount;
                if (Game.isKeyPressed(16388)) {
                    choiceIndex = (byte) (choiceIndex - 1 < 0 ? count - 1 : choiceIndex - 1);
                } else if (Game.isKeyPressed(33024)) {
                    choiceIndex = (byte) (choiceIndex + 1 > count - 1 ? 0 : choiceIndex + 1);
                }
                // Leaving the info page also drops the typed nickname.
                if (Game.isKeyPressed(262144) || Game.backTouched()) {
                    setState(ROOM_STATE_CHARACTER_SELECT);
                    nickname = null;
                } else if (!Game.isKeyPressed(196608) && !Game.touchFire && !Game.confirmTouched()) {
                    byte newOption = (byte) Game.touchedOption(count, 0);
                    if (newOption != -1) {
                        if (choiceIndex == newOption) {
                            Game.touchFire = true;
                        } else {
                            choiceIndex = newOption;
                            Game.redraw = 3;
                        }
                    }
                    if (Game.touchFire) {
                        // The request carries Game.types[choiceIndex], the type value itself
                        // rather than its index.
                        Game.net.sendCreateCharacter(colorIndex, columnIndex, Game.types[choiceIndex], selectedSlot, nickname);
                        nickname = null;
                        Game.setScreen(Game.STATE_WAIT);
                    }
                } else {
                    Game.net.sendCreateCharacter(colorIndex, columnIndex, Game.types[choiceIndex], selectedSlot, nickname);
                    nickname = null;
                    Game.setScreen(Game.STATE_WAIT);
                }
                break;
            }

            case ROOM_STATE_CREATE_PROMPT: {
                // Two rows from secondaryRows. Row 0 starts creation with the same steps as
                // tapping the centre button on an empty slot, and row 1 cancels.
                int count = secondaryRows.length;
                moveSelection(count, 0);
                moveCursor(count);
                if (Game.isKeyPressed(196608)) {
                    if (cursorIndex == 0) {
                        slotIndex = (byte) Game.random(0, 3);
                        focusRow = 1;
                        columnIndex = slotIndex;
                        cursorIndex = 0;
                        rebuildPreview();
                        createButton = new Button(215, 216);
                        cards = new MapUnit[4];
                        for (int i = 0; i < 4; i++) {
                            cards[i] = createCard("noname", -1, i, 0, colorIndex);
                        }

                        Game.net.sendHelloAck();
                    } else if (cursorIndex == 1) {
                        setState(ROOM_STATE_CHARACTER_SELECT);
                        cursorIndex = 0;
                    }
                } else if (Game.isKeyPressed(262144)) {
                    setState(ROOM_STATE_CHARACTER_SELECT);
                    cursorIndex = 0;
                }
                break;
            }

            case ROOM_STATE_SLOT_DETAILS: {
                // Sends the active character's id once per entry, guarded by loaded.
                if (!loaded) {
                    Game.net.sendCharacterId(characters[activeSlot].entityId);
                    loaded = true;
                }
                break;
            }

            case ROOM_STATE_LOAD_CHARACTER: {
                // Enters the game once with the active slot's unit, returns the screen state to
                // the roster and empties Quest.savedQuests.
                if (!loaded) {
                    enterGame(characters[activeSlot], -1);
                    loaded = true;
                    setState(ROOM_STATE_CHARACTER_SELECT);
                    Quest.savedQuests.removeAllElements();
                }
                break;
            }

            case ROOM_STATE_OTHER_ROOM: {
                // Switches to the wait screen and sends command 0 once; back still disconnects.
                if (!loaded) {
                    Game.setScreen(Game.STATE_WAIT);
                    Game.net.sendCommand(0);
                    loaded = true;
                }
                if (Game.isKeyPressed(262144)) {
                    disconnect();
                }
                break;
            }
            case ROOM_STATE_CHARACTER_CREATE: {
                // The hit rectangles are rebuilt every frame by setCharCreate_rect.
                int[][] colorOptions = new int[2][4];
                int[][] slotOptions = new int[4][4];
                int[][] modeOptions = new int[2][4];
                int[] nameField = new int[4];
                setCharCreate_rect(colorOptions, slotOptions, modeOptions, nameField);

                Game.touchFire = false;
                // only the first touched element is handled
                touch:
                {
                    // Tapping a colour rebuilds all four cards with name "NB", id 1 and the new
                    // colour, replacing the "noname" placeholders, then rebuilds the preview.
                    for (int i = 0; i < 2; i++) {
                        if (Game.isTouched(colorOptions[i])) {
                            colorIndex = (byte) i;
                            for (int r = 0; r < 4; r++) {
                                cards[r] = createCard("NB", 1, r, 0, colorIndex);
                            }
                            rebuildPreview();
                            Game.redraw = 3;
                            focusRow = 1;
                            break touch;
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        if (Game.isTouched(slotOptions[i])) {
                            // Re-tapping the current column only refocuses it. A new column
                            // rebuilds the preview and resets UiPainter.scrollOffset to -35.
                            if (columnIndex != i) {
                                columnIndex = i;
                                slotIndex = (byte) i;
                                rebuildPreview();
                                UiPainter.scrollOffset = -35;
                            }
                            Game.redraw = 3;
                            focusRow = 2;
                            break touch;
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        if (Game.isTouched(modeOptions[i])) {
                            modeIndex = (byte) i;
                            Game.redraw = 3;
                            focusRow = 3;
                            break touch;
                        }
                    }
                    // The first tap on the name field focuses row 4 and forces any column outside
                    // 1..3 to 0. A second tap while focused sets touchFire, which opens the input
                    // dialog below. That second tap does not leave the block, so the create button
                    // test still runs.
                    if (Game.isTouched(nameField)) {
                        if (focusRow == 4) {
                            Game.touchFire = true;
                        } else {
                            if (columnIndex <= 0 || columnIndex > 3) {
                                columnIndex = 0;
                                slotIndex = 0;
                                rebuildPreview();
                                UiPainter.scrollOffset = -35;
                            }
                            Game.redraw = 3;
                            focusRow = 4;
                            break touch;
                        }
                    }

                    // The create button is hit-tested centred on x=320 at y=312. Without a
                    // nickname, text 290 is shown instead of sending.
                    if (createButton.hitTestPos(320 - (createButton.getWidth() >> 1), 312)) {
                        if (nickname != null) {
                            Game.showLoading();
                            loaded = false;
                            choiceIndex = modeIndex;
                            Game.net.sendCreateCharacter(colorIndex, columnIndex, choiceIndex, selectedSlot, nickname);
                            nickname = null;
                            Game.setScreen(Game.STATE_WAIT);
                        } else {
                            statusText = Game.text(290);
                            Game.showMessage(statusText);
                        }
                    }
                }

                // Key masks 16388 and 33024 move focus between rows 1 and 4 without wrapping.
                if (Game.isKeyPressed(16388)) {
                    if (focusRow > 1) {
                        focusRow--;
                    }
                    Game.redraw = 3;
                } else if (Game.isKeyPressed(33024)) {
                    if (focusRow < 4) {
                        focusRow++;
                    }
                    Game.redraw = 3;
                }

                if (focusRow == 1) {
                    if (Game.isKeyPressed(4112)) {
                        // Colour has only two values, so either key toggles it.
                        colorIndex = (byte) (colorIndex == 0 ? 1 : 0);
                        rebuildPreview();
                    } else if (Game.isKeyPressed(8256)) {
                        colorIndex = (byte) (colorIndex == 0 ? 1 : 0);
                        rebuildPreview();
                    }
                } else if (focusRow == 2) {
                    // The column wraps 0..3: stepping back from 0 gives 3, and forward from 3
                    // gives 0. slotIndex follows it.
                    if (Game.isKeyPressed(4112)) {
                        if (columnIndex > 0) {
                            columnIndex--;
                            slotIndex--;
                        } else {
                            columnIndex = 3;
                            slotIndex = 3;
                        }
                        rebuildPreview();
                        UiPainter.scrollOffset = -35;
                        Game.redraw = 3;
                    } else if (Game.isKeyPressed(8256)) {
                        if (columnIndex < 3) {
                            columnIndex++;
                            slotIndex++;
                        } else {
                            columnIndex = 0;
                            slotIndex = 0;
                        }
                        rebuildPreview();
                        UiPainter.scrollOffset = -35;
                        Game.redraw = 3;
                    }
                } else if (focusRow == 3) {
                    if (Game.isKeyPressed(4112)) {
                        modeIndex = (byte) (modeIndex == 0 ? 1 : 0);
                    } else if (Game.isKeyPressed(8256)) {
                        modeIndex = (byte) (modeIndex == 0 ? 1 : 0);
                    }
                } else if (focusRow == 4) {
                    // Key 65536 or a second tap opens input dialog 10. The break leaves the
                    // switch, so the submit and back checks are skipped this frame.
                    if (Game.isKeyPressed(65536) || Game.touchFire) {
                        InputForm.showDialog((byte) 10);
                        break;
                    } else if (nickname != null) {
                        if (nickname.length() > 10) {
                            nickname = null;
                            statusText = Game.text(288);
                            Game.showMessage(statusText);
                        } else {
                            if (nickname.indexOf(94) != -1 || nickname.indexOf(32) != -1) {
                                nickname = null;
                                statusText = Game.text(289);
                                Game.showMessage(statusText);
                            }
                        }
                    }
                }

                // Key 131072 or a confirm touch submits. choiceIndex is set to modeIndex first, so
                // the sent value is the mode, 0 or 1.
                if (Game.isKeyPressed(131072) || Game.confirmTouched()) {
                    if (nickname != null) {
                        Game.showLoading();
                        loaded = false;
                        choiceIndex = modeIndex;
                        Game.net.sendCreateCharacter(colorIndex, columnIndex, choiceIndex, selectedSlot, nickname);
                        nickname = null;
                        Game.setScreen(Game.STATE_WAIT);
                    } else {
                        statusText = Game.text(290);
                        Game.showMessage(statusText);
                    }
                }
                if (Game.isKeyPressed(262144) || Game.backTouched()) {
                    nickname = null;
                    setState(ROOM_STATE_CHARACTER_SELECT);
                }

                break;
            }
            case ROOM_STATE_LOCK_PROMPT: {
                // Option 0 confirms: it sends the slot's id, marks the slot locked, calls
                // SaveStore.syncRecord(true, 2) and returns to the roster with a loading
                // indicator. Option 1 only returns.
                int count = Game.confirmOptions.length;
                Game.touchDialog(count, 0);
                Game.moveDialogCursor(count);
                if (Game.isKeyPressed(196608)) {
                    if (Game.dialogCursor == 0) {
                        Game.net.sendCharacterId(characters[selectedSlot].entityId);
                        loaded = false;
                        slotLocked[selectedSlot] = 1;
                        SaveStore.syncRecord(true, 2);
                        setState(ROOM_STATE_CHARACTER_SELECT);
                        Game.dialogCursor = 0;
                        Game.showLoading();
                    } else if (Game.dialogCursor == 1) {
                        setState(ROOM_STATE_CHARACTER_SELECT);
                        Game.dialogCursor = 0;
                    }
                } else if (Game.isKeyPressed(262144)) {
                    setState(ROOM_STATE_CHARACTER_SELECT);
                    cursorIndex = 0;
                    Game.dialogCursor = 0;
                }
                break;
            }

            case ROOM_STATE_ERROR_OVERLAY: {
                // Stays on the error overlay until the message box is dismissed.
                if (Game.isMessageDismissed()) {
                    setState(ROOM_STATE_CHARACTER_SELECT);
                }
                break;
            }
            case ROOM_STATE_ROOM_LIST: {
                // Room input is handled only while Game.net is null, and back always disconnects.
                // When the scroller reports a selection, its selectedIndex becomes roomIndex and
                // touchFire is set, so the confirm branch below runs in the same frame.
                if (!Game.isKeyPressed(262144)) {
                    if (Game.net == null) {
                        if (Game.roomScroller.update() != -1) {
                            Game.touchFire = true;
                            roomIndex = Game.roomScroller.selectedIndex;
                        }
                        // Skips over one null entry next to the cursor. Two nulls in a row, or a
                        // null at either end, would leave the cursor on a null; confirming there
                        // just breaks.
                        if (Game.isKeyPressed(16384) && roomIndex > 0) {
                            roomIndex--;
                            if (Game.rooms.elementAt(roomIndex) == null && roomIndex > 0) {
                                roomIndex--;
                            }
                        }
                        if (Game.isKeyPressed(32768) && roomIndex < Game.rooms.size() - 1) {
                            roomIndex++;
                            if (Game.rooms.elementAt(roomIndex) == null && roomIndex < Game.rooms.size() - 1) {
                                roomIndex++;
                            }
                        }
                        // A full room shows text 295 and returns. Otherwise connectTo opens the
                        // connection, the record is synced with (true, 5), and slot contents are
                        // hidden until showInfo is set again.
                        if (Game.isKeyPressed(196608) || Game.touchFire || Game.confirmTouched()) {
                            RoomInfo room = (RoomInfo) Game.rooms.elementAt(roomIndex);
                            if (room == null) {
                                break;
                            }
                            if (room.isFull()) {
                                Game.showMessage(Game.text(295));
                                return;
                            }
                            connectTo(room);
                            SaveStore.syncRecord(true, 5);
                            showInfo = false;
                        }
                    }
                } else {
                    disconnect();
                }
                break;
            }
            case ROOM_STATE_SHOW_MODE: {
                // Mirrors the active character's mode into choiceIndex each frame until back is
                // pressed.
                choiceIndex = characters[activeSlot].mode;
                if (Game.isKeyPressed(262144) || Game.backTouched()) {
                    setState(ROOM_STATE_CHARACTER_SELECT);
                }
                break;
            }
            // Both waiting states only listen for the abort key, through handleBack.
            case ROOM_STATE_WAIT_LAST_CHAR: {
                handleBack();
                break;
            }
            case ROOM_STATE_ENTER_LOGIN: {
                handleBack();
                break;
            }

            default:
                break;
        }
    }

    private static void handleBack() {
        // Key mask 393216 returns to the room list first, then aborts the pending connection.
        if (Game.isKeyPressed(393216)) {
            setState(ROOM_STATE_ROOM_LIST);
            Game.abortConnection();
        }
    }

    /**
     * Moves the room screen cursor with wrap-around.
     */
    private static void moveCursor(int count) {
        // With count 3, stepping back from 0 gives 2 and forward from 2 gives 0. It uses the same
        // key masks as the info page and the form's row focus.
        int max = count - 1;
        if (Game.isKeyPressed(16388)) {
            cursorIndex = cursorIndex - 1 < 0 ? max : cursorIndex - 1;
        } else if (Game.isKeyPressed(33024)) {
            cursorIndex = cursorIndex + 1 > max ? 0 : cursorIndex + 1;
        }
    }

    /**
     * Paints the room screen UI.
     */
    static void paint(Graphics g) {
        // Each state reuses paintSlots as the backdrop where a menu or dialog sits over the
        // roster. Creation and the info page draw their own full layout.
        switch (state) {
            case ROOM_STATE_SLOT_ACTIONS: {
                paintSlots(g);
                paintRows(g, primaryRows);
                break;
            }

            case ROOM_STATE_LOCK_PROMPT: {
                paintSlots(g);
                // The prompt text is text 168 followed by text 30, with Game.confirmOptions as the
                // choices and Game.dialogCursor as the highlight.
                UiPainter.drawIndexedDialog(g, new StringBuffer().append(Game.text(0, 168)).append(Game.text(0, 30)).toString(), Game.confirmOptions, Game.dialogCursor, 250, true, Game.text(0, 177), true);
                break;
            }

            case ROOM_STATE_INFO_PAGE: {
                paintInfo(g);
                break;
            }

            case ROOM_STATE_CREATE_PROMPT: {
                paintSlots(g);
                paintRows(g, secondaryRows);
                break;
            }

            case ROOM_STATE_ERROR_OVERLAY: {
                paintSlots(g);
                Game.drawMessageBox(g, Game.text(0, 177), Game.text(0, 274));
                break;
            }

            case ROOM_STATE_ROOM_LIST: {
                paintRoomList(g);
                break;
            }

            case ROOM_STATE_CHARACTER_CREATE: {
                // the preview cards are drawn on the screen graphics, everything else on the buffer
                {
                    Graphics buffer = Game.bufferGraphics;
                    UiPainter.drawDialog(buffer, true, -1, 5, Game.text(0, 158));

                    SpriteSheet sprite;
                    if ((sprite = ImageCache.getSprite(13)) != null) {
                        // Frame slotIndex of sprite 13 is right-aligned against x=640, when that
                        // sprite is available.
                        sprite.draw(buffer, slotIndex, 640 - sprite.frameWidth(slotIndex), 25, 0);
                    }

                    UiPainter.drawOverlay(buffer, -1, 5);

                    MarkupText.useImageFont(buffer, -4820973, -11784440, 0);
                    MarkupText.drawAligned(buffer, Game.text(0, 148), 96, 195, 1);
                    MarkupText.drawAligned(buffer, Game.text(0, 149), 96, 234, 1);
                    MarkupText.drawAligned(buffer, Game.text(0, 151), 96, 273, 1);

                    MarkupText.drawAligned(buffer, Game.text(0, 33), 278, 195, 1);
                    MarkupText.drawAligned(buffer, Game.text(0, 32), 412, 195, 1);
                    MarkupText.drawAligned(buffer, Game.text(150), 278, 234, 1);
                    MarkupText.drawAligned(buffer, Game.text(151), 412, 234, 1);

                    // Sprite 220 marks the chosen option and 221 the other. Options sit at x=195
                    // and 329, colour at y=193 and mode at y=232, matching the rectangles from
                    // setCharCreate_rect.
                    if (colorIndex == 0) {
                        Game.sprites.draw(buffer, 220, 195, 193, 0);
                        Game.sprites.draw(buffer, 221, 329, 193, 0);
                    } else {
                        Game.sprites.draw(buffer, 221, 195, 193, 0);
                        Game.sprites.draw(buffer, 220, 329, 193, 0);
                    }

                    if (modeIndex == 0) {
                        Game.sprites.draw(buffer, 220, 195, 232, 0);
                        Game.sprites.draw(buffer, 221, 329, 232, 0);
                    } else {
                        Game.sprites.draw(buffer, 221, 195, 232, 0);
                        Game.sprites.draw(buffer, 220, 329, 232, 0);
                    }

                    Game.sprites.draw(buffer, 222, 195, 271, 0);

                    MarkupText.useImageFont(buffer, -2039584, -11513776, 0);
                    // A typed name is wrapped in the same "^x"..."^t" codes paintSlots uses.
                    // Without one, placeholder text 1483 is drawn.
                    if (nickname == null) {
                        MarkupText.drawAligned(buffer, Game.text(1483), 215, 273, 0);
                    } else {
                        MarkupText.drawAligned(buffer, new StringBuffer().append("^x").append(nickname).append("^t").toString(), 215, 273, 0);
                    }

                    // Columns are drawn from 3 down to 0, 125 px apart. The selected column gets
                    // frame sprite 219 and previewCard, the others sprite 218 and their
                    // placeholder card. For column 2, the frame is at x=262 and the unit at x=309.
                    for (int i = 3; i >= 0; i--) {
                        MarkupText.useImageFont(buffer, -2043856, -10461088, 0);
                        MarkupText.drawAligned(buffer, Game.text(0, 442 + i), 8 + i * 125, 39, 20);
                        if (slotIndex == i) {
                            Game.sprites.draw(buffer, 219, 12 + i * 125, 112, 0);
                            if (previewCard != null) {
                                previewCard.setActive(true);
                                previewCard.drawUnit(g, 59 + i * 125, 139, true);
                            }
                        } else {
                            Game.sprites.draw(buffer, 218, 12 + i * 125, 112, 0);
                            cards[i].setActive(true);
                            cards[i].drawUnit(g, 59 + i * 125, 139, false);
                        }
                    }

                    createButton.drawLabel(buffer, Game.text(0, 446));
                }
                break;
            }

            // The load state and any state without its own case paint the roster.
            case ROOM_STATE_LOAD_CHARACTER:
            default: {
                paintSlots(g);
                break;
            }

            case ROOM_STATE_WAIT_LAST_CHAR: {
                Game.drawMessageBox(g, Game.text(0, 177), new StringBuffer().append(Game.text(266)).append("...").toString());
                break;
            }
            case ROOM_STATE_ENTER_LOGIN: {
                Game.drawMessageBox(g, Game.text(0, 177), Game.text(291));
                break;
            }
        }
    }

    private static void paintRows(Graphics g, int[] ys) {
        // Passes the row array and cursorIndex to UiPainter.drawNumberedList, so the drawn
        // highlight follows the same index update moves.
        UiPainter.drawNumberedList(g, 0, ys, 110, cursorIndex, false, true);
    }

    private static void paintSlots(Graphics g) {
        int[] sizes = new int[4];

        UiPainter.drawDialog(g, true, 4, 5, Game.text(0, 157));

        Game.sprites.draw(g, 215, 320 - (Game.sprites.frameWidth(215) >> 1), 330 - (Game.sprites.frameHeight(215) >> 1), 0);

        MarkupText.useImageFont(g, -4426732, -13032703, 4);

        // sizes[1] from the frame rectangle of sprite 215 offsets the button label's y from 330.
        Game.sprites.getFrameRect(215, 1, sizes, 0);
        // Label text 162 is used for a filled slot and 158 for an empty one, the same ids that
        // lead primaryRows and secondaryRows.
        if (characters[selectedSlot].entityId != -1) {
            MarkupText.drawAligned(g, Game.text(0, 162), 320, 330 + sizes[1] - 8, 1);
        } else {
            MarkupText.drawAligned(g, Game.text(0, 158), 320, 330 + sizes[1] - 8, 1);
        }

        int oX = 35;
        int oY = 64;
        for (int i = 0; i < 3; i++) {
            UiPainter.drawInfoRow(g, oX + i * 196, oY, 179, 249, 0, null, null);
        }

        // Slot panels get names, stats and animated units only while showInfo is set.
        if (showInfo) {
            int lineGap = 2;
            String[] rowLabels = {Game.text(0, 437), Game.text(0, 159), Game.text(0, 160), Game.text(0, 161), Game.text(293)};
            String[][] values = new String[3][5];
            for (int i = 0; i < 3; i++) {
                // Five rows per slot: the name in markup codes, the level, tier text 152 plus the
                // tier, the stance name, and the title.
                values[i][0] = new StringBuffer().append("^x").append(characters[i].name).append("^t").toString();
                values[i][1] = new StringBuffer().append("").append(characters[i].level).toString();
                values[i][2] = Game.text(0, 152 + characters[i].tier);
                values[i][3] = Labels.stanceNames[characters[i].stance];
                values[i][4] = characters[i].title;

                // Only filled slots draw a unit. The highlighted slot plays its cast action and
                // the others their idle action.
                if (characters[i].entityId != -1) {
                    characters[i].setActive(true);
                    if (selectedSlot == i) {
                        characters[i].setAnim(characters[i].castAction());
                    } else {
                        characters[i].setAnim(characters[i].idleAction());
                    }
                    characters[i].drawUnit(g, 124 + i * 196, 157, false);
                    for (int j = 0; j < 5; j++) {
                        MarkupText.useImageFont(g, -4426732, -13032703, 4);
                        // Row j sits at y = 179 + j * (label height + 2), with the value drawn
                        // right after its label. In slot 1, for example, labels start at x = 35 +
                        // 196 + 8 = 239.
                        MarkupText.drawText(g, rowLabels[j], oX + i * 196 + 8, 179 + j * (MarkupText.textHeight(rowLabels[j]) + lineGap));
                        MarkupText.useImageFont(g, 16777215, -13032703, -1);
                        MarkupText.drawText(g, values[i][j], oX + i * 196 + 8 + MarkupText.measureWidth(rowLabels[j]), 179 + j * (MarkupText.textHeight(rowLabels[j]) + lineGap));
                    }
                } else {
                    MarkupText.useImageFont(g, -4426732, -13032703, 4);
                    MarkupText.drawAligned(g, Game.text(0, 158), 124 + i * 196, 188, 1);
                }

                if (selectedSlot == i) {
                    // The clip is widened to the whole 640x360 screen before the cursor frame is
                    // drawn around the highlighted panel.
                    g.setClip(0, 0, 640, 360);
                    Game.drawCursor(g, oX + i * 196, oY, 179, 249);
                }
            }
        }
    }

    public static void disconnect() {
        // Order matters here: the session and selection are cleared and the connection is detached
        // before the title screen is set. The socket is then closed and Game.net set to null,
        // which re-enables room list input.
        Game.clearSession();
        cursorIndex = 0;
        selectedSlot = 0;
        if (Game.net != null) {
            Game.net.attach(0, false);
        }
        Game.setScreen(Game.STATE_TITLE);
        Game.resetScreen();
        if (Game.net != null) {
            Game.net.disconnect();
            Game.net = null;
        }
    }

    public static void rebuildPreview() {
        // The preview always uses name "NB", id 1, and the current column and colour.
        previewCard = null;
        previewCard = createCard("NB", 1, columnIndex, 0, colorIndex);
    }

    private static MapUnit createCard(String name, int id, int col, int s, int color) {
        MapUnit card = new MapUnit();
        // col % 4 keeps a non-negative column within 0..3; 5, for example, becomes 1.
        card.setup(name, id, (byte) (col % 4), (byte) 0);
        card.colorSet = (byte) color;
        card.applyAppearance(0, 6);
        card.applyAppearance(7, 549);
        return card;
    }

    /**
     * Paired by RoomInfo.status: entry k of statusTexts is the label id and entry k of
     * statusColors its colour.
     */
    private static int[] statusTexts = {298, 299, 300, 301};
    private static int[] statusColors = {10813440, 16750080, 48401, 16711926};

    private static void paintRoomList(Graphics g) {
        // Draws the room list panel, then clips to the list area so rows scrolled outside it are
        // cut off.
        UiPainter.drawBackground(g, true);
        UiPainter.drawTitle(g, Game.text(0, 165), false);
        UiPainter.drawOverlay(g, 4, 5);

        UiPainter.drawPanelBasic(g, 86, 45, 468, 280, false, null, true);
        UiPainter.drawBox(g, 86, 45, 468, 41, 204, true, 1207959552);

        MarkupText.useImageFont(g, -4426732, -13032703, 4);

        MarkupText.drawAligned(g, Game.text(613), 120, 65, 2);
        MarkupText.drawAligned(g, Game.text(282), 480, 65, 2);

        Game.roomScroller.paint(g);
        Game.roomScroller.drawScrollBar(g);

        GameUtils.saveAndSetClip(g, 93, 100, 451, 206);

        // At least five stripes are drawn so a short list still fills the panel; 2 rooms give 5
        // stripes, 205 px tall.
        int stripeRows = Game.rooms.size() > 5 ? Game.rooms.size() : 5;
        UiPainter.drawSingleSegment(g, 93, 100 + Game.roomScroller.offset, 450, stripeRows * 41, stripeRows);

        for (int i = 0; i < Game.rooms.size(); i++) {
            // Row y is 100 + i*41 + 20 plus the scroll offset. Row 2 at offset 0, for example,
            // lands at y=202.
            int rowY = 100 + i * 41 + 15 + 5 + Game.roomScroller.offset;

            // The row at roomIndex is drawn in the highlight colour.
            if (i == roomIndex) {
                MarkupText.useImageFont(g, 15880461, -13032703, 4);
            } else {
                MarkupText.useImageFont(g, -4426732, -13032703, 4);
            }
            // status indexes statusTexts and statusColors, so it must be 0 to 3. A null entry, which
            // update and findRoomById allow, leaves its row empty.
            if (Game.rooms.elementAt(i) == null) {
                continue;
            }
            final byte status = ((RoomInfo) Game.rooms.elementAt(i)).status;
            MarkupText.drawAligned(g, ((RoomInfo) Game.rooms.elementAt(i)).name, 120, rowY, 2);
            MarkupText.useImageFont(g, statusColors[status], -13032703, 4);

            MarkupText.drawAligned(g, Game.text(0, statusTexts[status]), 480, rowY, 2);
        }
        GameUtils.restoreClip(g);
    }

    /**
     * Paints the type selection page with the description of the chosen type.
     */
    private static void paintInfo(Graphics g) {
        // Builds the static background on Game.backGraphics, then copies Game.backImage to g. Only
        // the text and the list are drawn directly on g.
        UiPainter.drawDialog(Game.backGraphics, true, 4, 5, Game.text(0, 165));

        Game.sprites.draw(Game.backGraphics, 44, 640 - Game.sprites.frameWidth(44) >> 1, 67, 0);
        Game.sprites.draw(Game.backGraphics, 43, 0, 0, 0);

        UiPainter.drawPanelBasic(Game.backGraphics, 110, 310, 420, 90, false, null, true);

        // Clears Game.redraw after the background is rebuilt here.
        Game.redraw = 0;
        g.drawImage(Game.backImage, 0, 0, 0);
        MarkupText.useImageFont(g, -4426732, -13032703, 4);

        MarkupText.drawAligned(g, Game.text(296), 320, 74, 1);

        // List entries are stance names looked up through Game.types, so they line up with the
        // values sent by the info page.
        String[] typeNames = new String[Game.typeCount];
        for (int i = 0; i < Game.typeCount; i++) {
            typeNames[i] = Labels.stanceNames[Game.types[i]];
        }

        UiPainter.drawMessageBox(g, typeNames, -20, 200, choiceIndex, true, false);

        // description of the highlighted type
        String txt = Game.text(0, 344 + Game.types[choiceIndex]);
        // The description is wrapped to 410 px, the width of the panel drawn at x=110.
        UiPainter.drawScrollingText(g, txt, TextLayout.wrapText(txt, 410), 115, 315, 410, 80, 4, 0, false);
    }

    public static RoomInfo findRoomById(int roomNumber) {
        // Scans linearly, skipping null entries, and returns the first room with a matching id. It
        // returns null when there is no list or no match.
        if (Game.rooms == null)
            return null;
        int lim = Game.rooms.size();
        for (int l = 0; l < lim; l++) {
            RoomInfo room = (RoomInfo) Game.rooms.elementAt(l);
            if (room != null && room.id == roomNumber) {
                return room;
            }
        }
        return null;
    }

    public static void connectTo(RoomInfo room) {
        if (room == null)
            return;
        currentRoom = room;
        roomName = room.name;
        Game.serverUrl = new StringBuffer().append("socket://").append(currentRoom.host).append(":").append(Integer.toString(currentRoom.port)).append("").toString();
        roomId = room.id;
        // In wapMode the URL is rebuilt from altHost and altPort.
        if (Game.wapMode) {
            if (useAltAddress) {
                Game.serverUrl = new StringBuffer().append("socket://").append(currentRoom.altHost).append(":").append(Integer.toString(currentRoom.altPort)).append("").toString();
            } else {
                Game.serverUrl = new StringBuffer().append("socket://").append(currentRoom.altHost).append(":").append(Integer.toString(currentRoom.altPort)).append("").toString();
            }
        }
        // Replaces Game.net with a new PacketHandler, opens the connection, marks connecting and
        // shows the wait screen.
        Game.net = new PacketHandler();
        Game.net.openConnection(Game.serverUrl, true, null);
        connecting = true;
        Game.setScreen(Game.STATE_WAIT);
    }

    public static int roomId;
    public static boolean useAltAddress = false;

    private static int[] primaryRows = new int[]{162, 163, 164};
    private static int[] secondaryRows = new int[]{158, 164};

    private static void moveSelection(int count, int start) {
        // Game.touchedOption returns -1 when no row is touched. Tapping the current row sets
        // touchFire, and tapping another row moves the cursor and requests a redraw.
        int newIndex = Game.touchedOption(count, start);
        if (newIndex != -1) {
            if (cursorIndex == newIndex) {
                Game.touchFire = true;
            } else {
                cursorIndex = newIndex;
                Game.redraw = 3;
            }
        }
    }

    /**
     * Fills the caller's arrays in place as {x, y, w, h}. These values must match the coordinates
     * used to paint the create form.
     */
    private static void setCharCreate_rect(int[][] colorRects, int[][] slotRects, int[][] modeRects, int[] nameRect) {
        // color choices
        colorRects[0][0] = 195;
        colorRects[0][1] = colorRects[1][1] = 193;
        colorRects[0][2] = colorRects[1][2] = 36;
        colorRects[0][3] = colorRects[1][3] = 36;
        // The second option sits 134 px to the right, at x=329, where paint draws its marker.
        colorRects[1][0] = colorRects[0][0] + 134;

        // mode choices
        modeRects[0][0] = 195;
        modeRects[0][1] = modeRects[1][1] = 232;
        modeRects[0][2] = modeRects[1][2] = 36;
        modeRects[0][3] = modeRects[1][3] = 36;
        modeRects[1][0] = modeRects[0][0] + 134;

        // preview slots
        slotRects[0][0] = 12;
        slotRects[0][1] = slotRects[1][1] = slotRects[2][1] = slotRects[3][1] = 39;
        slotRects[0][2] = slotRects[1][2] = slotRects[2][2] = slotRects[3][2] = 125;
        slotRects[0][3] = slotRects[1][3] = slotRects[2][3] = slotRects[3][3] = 112;
        // Column rectangles start at x=12, 137, 262 and 387, each 125x112 at y=39, where the
        // column frames are painted.
        slotRects[1][0] = slotRects[0][0] + 125;
        slotRects[2][0] = slotRects[1][0] + 125;
        slotRects[3][0] = slotRects[2][0] + 125;

        // name field
        nameRect[0] = 195;
        nameRect[1] = 271;
        nameRect[2] = 320;
        nameRect[3] = 40;
    }
}
