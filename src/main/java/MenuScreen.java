/*
 * Runs the front menu of the game: a main/login list, help pages, an info screen, an exit prompt,
 * account options, and a settings list with two variants (general settings and auto-use).
 * screenMode selects the branch that both paintScreen and updateScreen take, and setScreen
 * switches it while asking for a full repaint. Settings live in a Hashtable keyed by setting
 * number; loadSelections and storeSelections convert between it and byte arrays ordered by
 * orderIndices, and applySettings pushes the stored values into sound, slot display and
 * Game.settingValue. enterMode must run before mode 3 is painted or updated, because it fills the
 * row arrays that paintMode and handleInput read. Most painters draw a static dialog into
 * Game.bufferImage only while Game.redraw is set, then copy it each frame and draw the changing
 * parts on top.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so screen state is shared by all callers and persists between visits to
 * the menu.
 */
public final class MenuScreen {

    /**
     * Text ids of the main list entries. They are assigned only in applySettings, so that method
     * must run before screen 0 is painted or updated, or the list is null.
     */
    private static int[] menuItems;
    /**
     * Each id is both the label drawn through Game.text(0, id) and the case value that
     * updateScreen switches on when the entry is confirmed. Nine entries exceed the four visible
     * rows, so the list scrolls.
     */
    private static int[] defaultItems = { 42, 16, 17, 71, 72, 73, 3, 15, 74};


    /**
     * 0 is the main list, 1 help, 2 info, 3 the settings list, 4 the exit prompt and 6 the account
     * options. Values 7 to 10 are handled only in updateScreen, where each connects once and moves
     * on to mode 6.
     */
    public static int screenMode = 0;
    /**
     * Index into menuItems on screen 0. The exit prompt reuses it as its 0/1 choice, so entering
     * and leaving that prompt reset it.
     */
    private static int selectedIndex = 0;


    /**
     * Row in optionIds on the account screen; it wraps at both ends.
     */
    private static int optionIndex = 0;
    /**
     * Help page 0..4, used as an index into both helpTabIds and helpTextIds.
     */
    private static int helpPage = 0;
    /**
     * Set to 1 just before the hero saves its settings or equipment.
     */
    public static int saveFlag = 0;

    /**
     * Text id of the info screen title; leaving info or help resets it to 233.
     */
    private static int titleId = 233;

    private static final int MODE_EXIT = 4;

    private static final int MODE_ACCOUNT = 6;


    /**
     * Maps an Integer setting number to an Integer choice index; absent keys read back as -1
     * through getStored.
     */
    private static Hashtable valueStore = new Hashtable();

    public static byte[] chatSettings = {0,0,0,0,0,0,0,0,0};

    public static String[] labels;
    public static String[][] subLabels;
    public static String[][] hintLabels;
    /**
     * Row i of the general settings list shows setting orderIndices[i], so row 1 is setting 5 and
     * row 2 is setting 3. Every byte array of selections in this class follows this order.
     */
    public final static int[] orderIndices = { 0, 5, 3, 4, 1, 2, 6 };

    // Settings rows 0..6, three choices each (stored values 0..2), with a hint per choice.
    static {
        labels = Labels.fromTable(Labels.SETTING_TABLE, 0, 7);
        subLabels = new String[7][];
        hintLabels = new String[7][];
        for (int i = 0; i < 7; i++) {
            // Row i takes three consecutive table entries starting at i * 3, so row 2 uses entries
            // 6, 7 and 8.
            subLabels[i] = Labels.fromTable(Labels.CHOICE_TABLE, i * 3, 3);
            hintLabels[i] = Labels.fromTable(Labels.HINT_TABLE, i * 3, 3);
        }
        // Auto-use thresholds of list type 1: (30 + 10 * choice) percent, then off (as the
        // first row's last choice).
        String[] thresholds = new String[7];
        for (int i = 0; i < 6; i++) {
            // For example, i = 0 gives "30%" and i = 5 gives "80%".
            thresholds[i] = (30 + i * 10) + "%";
        }
        thresholds[6] = Game.text(0, 75);
        // sharedValues is declared further down, but static initializers run in text order and
        // that declaration has no initializer, so this assignment is kept.
        sharedValues = thresholds;
    }




    /**
     * Text ids of the account options. updateScreen maps each to an input dialog, except 43, which
     * returns to the main list.
     */
    private static int[] optionIds = { 18, 19, 10, 22, 23, 43 };
    /**
     * Labels of the five help tabs, drawn by paintHelp.
     */
    private static int[] helpTabIds = { 330, 331, 332, 333, 334 };
    /**
     * Ticker text for each help page, set whenever the page changes.
     */
    private static int[] helpTextIds = { 335, 336, 337, 338, 339 };
    /**
     * Current x of the scrolling help ticker; updateHelp moves it left by 2 and resets it to 435.
     */
    private static int tickerX = 435;
    /**
     * Text of the info screen as last built by the entry with id 72.
     */
    private static String statusText;

    /**
     * Last drag position packed as x + (y << 16); -1 means no drag is being tracked.
     */
    private static int dragPoint;
    private static int dragX = 0;
    /**
     * Vertical offset the main list should reach. When the list has more than four entries, it is
     * clamped to the range 128 - 32 * count up to 0.
     */
    private static int scrollTarget = 0;
    private static int mapBaseX = 0;
    /**
     * Offset actually used for drawing and hit testing. It eases toward scrollTarget a few pixels
     * per frame.
     */
    private static int scrollOffset = 0;
    /**
     * Snapshot of selectedIndex taken before key handling, so a change can be detected.
     */
    private static int prevIndex = selectedIndex;
    private static boolean pageChanged = false;


    /**
     * Current row in the settings list of paintMode and handleNavigation.
     */
    private static int cursor = 0;
    
    /**
     * Auto-use choices, one per row of list type 1 in the row order built by enterMode.
     */
    public static byte[] savedSelections = new byte[5];
    // auto-use starts from its defaults
    static {
        resetSelections();
    }
    
    /**
     * Set to the type 1 row values, so the box under the list can name the chosen value of the
     * cursor row.
     */
    public static String[][] choiceLabels;
    /**
     * Row names, value lists and current choices of the settings list; enterMode fills all three
     * and headerText.
     */
    private static String[] rowLabels;
    private static String[][] rowValues;
    private static byte[] rowSelections;
    private static String headerText;
    /**
     * 0 selects the general settings list and 1 the auto-use list.
     */
    public static int listType;
    public static String[] sharedValues;
    /**
     * Set when general settings are confirmed.
     */
    public static boolean dirty = true;
    /**
     * On screen 0: 0 is the user name field, 1 the password field, 2 the remember box, 3 the icon
     * button that calls leaveToGame, and 4 the menu list.
     */
    private static int focusIndex = 0;
    /**
     * In list type 1, true while input goes to the equipment slots instead of the rows.
     */
    public static boolean editing = false;

    /**
     * Bounded list kept by addRecent, oldest entry first.
     */
    public static Vector recentItems = new Vector();
    


    /**
     * Looks the key up twice and unboxes the second result. A missing key gives -1, which callers
     * treat as invalid.
     */
    public static int getStored(int key) {
        int value = -1;
        if(valueStore.get(new Integer(key)) != null)
            value = ((Integer)valueStore.get(new Integer(key))).intValue();
        return value;
    }

    /**
     * Replaces any earlier value for the key.
     */
    public static void putStored(int key, int value) {
        valueStore.put(new Integer(key),new Integer(value));
    }



    /**
     * Builds one byte per row in orderIndices order, so bytes[1] holds setting 5. The value is
     * cast to byte before the range test, so the -1 of a missing key stays negative.
     */
    public static byte[] loadSelections() {
        byte[] bytes = new byte[orderIndices.length];
        for(int i = 0; i < bytes.length; i++) {
            // A missing key reads back from getStored as -1, so it fails the >= 0 test just as a
            // value too large for its option list does. Either case resets all entries to
            // SettingDefaults.values and then rereads through recursion.
            if ((bytes[i] = (byte)getStored(orderIndices[i])) >= 0 && bytes[i] < subLabels[orderIndices[i]].length)
                continue;
            // an out-of-range stored value resets every entry to its default and reloads
            for(int i1 = 0; i1 < orderIndices.length; i1++) {
                // SettingDefaults.values is indexed by setting number, not by row.
                valueStore.put(new Integer(orderIndices[i1]),new Integer(SettingDefaults.values[orderIndices[i1]]));
            }
            // The break below leaves the loop at once, so the recursive result is returned
            // unchanged.
            bytes = loadSelections();
            break;
        }
        return bytes;
    }



    /**
     * selections[i] is written under setting orderIndices[i]. An array longer than orderIndices
     * would index past its end.
     */
    public static void storeSelections(byte selections[]) {
        for(int i = 0; i < selections.length; i++)
            putStored(orderIndices[i],selections[i]);
    }



    /**
     * Each short carries the setting number in the high byte and the value in the low byte. For
     * example, setting 5 with value 2 packs as (5 << 8) | 2 = 1282. A missing value of -1 masks to
     * a low byte of 255.
     */
    public static short[] packSelections() {
        short packed[] = new short[orderIndices.length];
        for(int i = 0; i < packed.length; i++)
        {
            int value = getStored(orderIndices[i]);
            packed[i] = (short)(orderIndices[i] << 8 | value & 0xff);
        }
        return packed;
    }



    /**
     * When settingsChanged is true, records 3 and 4 are only synced. When it is false, the stored
     * values are applied to sound (setting 2: 0 on, 1 off). The remaining settings (4: the slots,
     * 0: Game.settingValue) and the credential reset run in both cases.
     */
    public static void applySettings(boolean settingsChanged) {
        
        
        if(settingsChanged) {
            SaveStore.syncRecord(false,3);
            SaveStore.syncRecord(false,4);
        }
        else {

            // Setting 2 drives both sound effects and music: 0 turns both on and 1 turns both off.
            // Any other value leaves both flags as they were.
            if(getStored(2) == 0) {
                SoundManager.sfxEnabled = true;


                Game.resumeSound();
            } else
            if(getStored(2) == 1) {
                SoundManager.sfxEnabled = false;

                SoundManager.stopAll();
            }
            if(getStored(2) == 0) {
                SoundManager.musicEnabled = true;
            } else
            if(getStored(2) == 1) {
               
                SoundManager.musicEnabled = false;
            }

        }

        
        
        // Setting 4 chooses slot display: 0 and 2 show the slots, and any other value hides them.
        if(getStored(4) == 0)
            Entity.showSlots = true;
        else
            Entity.showSlots = getStored(4) == 2;
        // The range test keeps the index inside the three entries read from Game.settingValues. A
        // missing value of -1 leaves Game.settingValue unchanged.
        if(getStored(0) >= 0 && getStored(0) < 3)
            Game.settingValue = Game.settingValues[getStored(0)];

        // Runs on both paths, so all sound is stopped whenever both flags end up off.
        if(!SoundManager.sfxEnabled && !SoundManager.musicEnabled)
            SoundManager.stopAll();
        // The only place the main list gets its entries.
        menuItems = defaultItems;

        // The result is not used here; the next line tests LoginMenu.rememberLogin.
        LoginMenu.hasSavedLogin();
        if(!LoginMenu.rememberLogin) {

            // Without remember-login, the name and password are cleared.
            LoginMenu.userName = "";
            LoginMenu.rememberLogin = false;
            LoginMenu.password = "";

            LoginMenu.spare = 1;
        }
    }

    /**
     * A redraw of 3 makes painters rebuild the buffered dialog. paintOptions and paintMode rebuild
     * only on exactly 3, the others on any nonzero value.
     */
    private static void setScreen(int i) {
        screenMode = i;

        Game.redraw = 3;
    }



    /**
     * Chooses the painter by screenMode. Modes 7 to 10 have no case, so nothing is drawn for them.
     */
    public static void paintScreen(Graphics graphics) {

        switch(screenMode) {
        case 0: {
            // Game.bufferGraphics is swapped for the screen so helpers that draw through it paint
            // directly. It must be restored before paintMenuList, or later frames would keep
            // drawing onto this frame's canvas.
            Graphics canvas = graphics;
             Graphics g1 = Game.bufferGraphics;
             Game.bufferGraphics = canvas;
            UiPainter.drawBackground(canvas,true);

            MarkupText.useImageFont(Game.bufferGraphics,-2242154,-13559551,4);
            MarkupText.drawAligned(Game.bufferGraphics,Game.text(0,LoginMenu.labelIds[2]),300,204,0);


            MarkupText.useImageFont(Game.bufferGraphics,-2242154,-13559551,4);
            MarkupText.drawAligned(canvas,Game.text(0,LoginMenu.labelIds[0]),246,118,8);

            MarkupText.drawAligned(Game.bufferGraphics,Game.text(0,LoginMenu.labelIds[1]),246,162,8);

            // Each field has a plain fill, and the one matching focusIndex gets the highlight fill
            // instead.
            int fillColor1 = 2013265920;
            int fillColor2 = 2013265920;
            int fillColor3 = 2013265920;
            if(focusIndex == 0) {
                fillColor1 = -395174377;
            } else
            if(focusIndex == 1) {
                fillColor2 = -395174377;
            } else
            if(focusIndex == 2) {
                fillColor3 = -395174377;
            }

            MarkupText.drawAligned(Game.bufferGraphics,RoomScreen.roomName,420,204,0);






            UiPainter.drawFramedRect(Game.bufferGraphics,244,118,168,22,-1,-1,262144,8351853,0x40000,true,fillColor1);
            UiPainter.drawFramedRect(Game.bufferGraphics,244,162,168,22,-1,-1,262144,8351853,0x40000,true,fillColor2);
            UiPainter.drawFramedRect(Game.bufferGraphics,244,206,24,24,-1,-1,262144,8351853,0x40000,true,fillColor3);

            if(LoginMenu.rememberLogin)
                Game.sprites.draw(Game.bufferGraphics,69,249,206,0);

            if(LoginMenu.userName != null) {
                MarkupText.useImageFont(Game.bufferGraphics,0xffffff,0xffffff,1);
                MarkupText.drawText(Game.bufferGraphics,LoginMenu.userName,260,121);
            }
            // The password is shown as one asterisk per character, so a five-character password
            // draws "*****".
            String pswdString = "";

            if(LoginMenu.password != null) {
                for(int k = 0; k < LoginMenu.password.length(); k++)
                    pswdString = (new StringBuffer()).append(pswdString).append("*").toString();
            }
            MarkupText.useImageFont(Game.bufferGraphics,0xffffff,0xffffff,1);
            MarkupText.drawText(Game.bufferGraphics,pswdString,260,165);


            // The button is centred on x = 320 with half the sprite frame width subtracted, then
            // shifted left by 36.
            UiPainter.drawIconLabel(Game.bufferGraphics, Game.text(0, 41), (320 - (Game.sprites.frameWidth(47) >> 1)) - 36, 253, focusIndex == 3);

            Game.redraw = 0;
            // Restores the off-screen graphics saved in g1.
            Game.bufferGraphics = g1;
            paintMenuList(canvas,16,199,menuItems);

            // The list window is 128 pixels tall with 32-pixel rows, so it shows four entries; the
            // arrows appear only when there are more.
            if(menuItems.length > 4)  {
                int j = 0 + Game.sprites.frameHeight(98);
                Game.arrows.advance();
                Game.arrows.drawWithFlags(canvas,16 + (Game.sprites.frameWidth(205) >> 1) - (j >> 1),190,2);
                Game.arrows.drawWithFlags(canvas,16 + (Game.sprites.frameWidth(205) >> 1) - (j >> 1),336,0);
            }
        break;
        }

        case 3:
            paintMode(graphics);
            break;

        case 2: {
        
            Graphics canvas = graphics;
            UiPainter.drawDialog(canvas, true, 0xffffffff, 5, Game.text(0, 165));
            MarkupText.useImageFont(canvas, 0xffffff, 0xff000000, 0xffffffff);
            MarkupText.drawAligned(canvas, Game.text(0, 72), 320, 90, 17);
            MarkupText.useImageFont(canvas, 16179625, -13870883, -1);
            Game.drawInfo(canvas, 320, 110, true, 17);

            break;
        }
        case 1:
            paintHelp(graphics);
            break;

        case MODE_EXIT: {
            Graphics canvas = graphics;
            // The dialog behind the prompt is rebuilt into the buffer only after a redraw request,
            // then copied every frame.
            if(Game.redraw != 0) {

                 UiPainter.drawDialog(Game.bufferGraphics,true,4,5,Game.text(0,235));
                Game.redraw = 0;
            }
            canvas.drawImage(Game.bufferImage,0,0,0);


            String[] choices = {
                Game.text(283),
                 Game.text(252)
            };

             // Choice 0 quits and choice 1 returns to the main list, matching the MODE_EXIT case
             // of updateScreen.
             UiPainter.drawChoiceDialogSimple(canvas,Game.text(407),choices,selectedIndex,250,true, Game.text(239),true);
            break;
        }

        case MODE_ACCOUNT:
            paintOptions(graphics);
            break;
        }
    }

    /**
     * Handles one frame of input for the current screenMode. Case 3 is forwarded to handleInput,
     * and modes 7 to 10 run their connect once, because they switch to mode 6 at the same time.
     */
    public static void updateScreen() {


        int touched = 0;
        switch(screenMode) {
        case 3:
            handleInput();
            return;
            
        case 0:
            Game.touchFire = false;
            int[] hitRect = new int[4];
            for(int idx = 0; idx < menuItems.length; idx++) {
                hitRect[0] = 16;
                // Row idx sits at y = 199 + scrollOffset + 32 * idx. With scrollOffset at -32, row
                // 2 covers y 231 to 262.
                hitRect[1] = 199 + scrollOffset + (idx << 5);
                hitRect[2] = 88;
                hitRect[3] = 32;

                // The second test limits hits to the visible window, so rows scrolled outside it
                // do not react. Tapping the row that is already selected fires it.
                if(Game.pointInRect(Game.pressX, Game.pressY, hitRect[0], hitRect[1], hitRect[2], hitRect[3])) {
                    focusIndex = 4;
                    if(idx == selectedIndex && Game.pointInRect(Game.pressX, Game.pressY, 16, 199, 88, 128))
                        Game.touchFire = true;
                    if(Game.pointInRect(Game.pressX, Game.pressY, 16, 199, 88, 128))
                        selectedIndex = idx;
                }
            }

            // drag position is packed as x + (y << 16)
            if(Game.tappedIn(16, 199, 88, 128))
                dragPoint = Game.pressX + (Game.pressY << 16);
            if(dragPoint != -1 && Game.pointInRect(Game.releaseX, Game.releaseY, 0, 0, 672, 384))
                dragPoint = -1;
            // The view only scrolls while a drag is in progress and the pointer has moved since
            // the last packed position. dragPoint is then rebased, so each frame adds only the new
            // movement.
            if(Game.pointerDown && Game.pointInRect(Game.pointerX, Game.pointerY, 0, 0, 672, 384) && dragPoint != -1 && dragPoint != Game.pointerX + (Game.pointerY << 16)) {
                // For example, if the lock holds (20, 250) and the drag is now at (20, 230),
                // scrollTarget decreases by 20.
                dragX += Game.pointerX - (dragPoint & 0xffff);
                scrollTarget += Game.pointerY - (dragPoint >> 16);
                System.out.println((new StringBuffer()).append("WORLD_MAP_END_Y:").append(scrollTarget).toString());
                dragPoint = Game.pointerX + (Game.pointerY << 16);
            }

            if(!Game.isKeyMode()) {
                // Touch targets for focus 0 to 3: three 360x40 boxes at y 109, 154 and 199, then a
                // 180-wide box at x 220, y 244. Tapping the focused target fires it; any other
                // target only takes focus.
                int rects[][] = new int[4][4];
                (rects[0])[0] = (rects[1])[0] = (rects[2])[0] = (rects[3])[0] = 140;
                (rects[0])[1] = 109;
                (rects[1])[1] = (rects[0])[1] + 45;
                (rects[2])[1] = (rects[1])[1] + 45;
                (rects[0])[2] = (rects[1])[2] = (rects[2])[2] = (rects[3])[2] = 360;
                (rects[0])[3] = (rects[1])[3] = (rects[2])[3] = (rects[3])[3] = 40;
                (rects[3])[0] = 220;
                (rects[3])[1] = (rects[2])[1] + 45;
                (rects[3])[2] = 180;
                (rects[3])[3] = 40;

                for(int row = 0; row < 4; row++) {
                    if(Game.isTouched(rects[row])) {
                        if(focusIndex == row) {
                            Game.touchFire = true;
                            break;
                        }
                        focusIndex = row;
                        Game.redraw = 3;



                        break;
                    }
                }
            }
            prevIndex = selectedIndex;

            if(Game.isKeyPressed(16388)) {
                // Focus 1 to 3 steps back. At focus 4 with the first entry selected, focus moves
                // up to 3 and the list is left. Focus 0 stays where it is.
                if(focusIndex < 4 && focusIndex > 0 || selectedIndex == 0 && focusIndex == 4)
                    focusIndex--;
                else
                if(focusIndex == 4) {
                    if(selectedIndex == 0)
                        selectedIndex = menuItems.length - 1;
                    else
                        selectedIndex--;
                    if(prevIndex != selectedIndex)
                        pageChanged = true;
                }
            } else
            if(Game.isKeyPressed(33024)) {
                // Below 4, focus steps forward, so from 3 it enters the list. Inside the list, the
                // selection wraps from the last entry to the first.
                if(focusIndex < 4)
                    focusIndex++;
                else
                if(focusIndex == 4) {
                    if(selectedIndex == menuItems.length - 1)
                        selectedIndex = 0;
                    else
                        selectedIndex++;
                    if(prevIndex != selectedIndex)
                        pageChanged = true;
                }
            }
            if(pageChanged) {
                pageChanged = false;
                // Keeps the selected row in the second visible slot. Selection 5 gives 32 - 160 =
                // -128, and with nine entries selection 8 gives -224, which the clamp below raises
                // to 128 - 288 = -160.
                scrollTarget = 32 - (selectedIndex << 5);
            }
            if(menuItems.length > 4) {
                if(scrollTarget > 0)
                    scrollTarget = 0;
                else
                if(scrollTarget < 128 - 32 * menuItems.length)
                    scrollTarget = 128 - 32 * menuItems.length;
                int step = 5;
                // Distances under 15 move 3 pixels per frame, and larger ones move a quarter of
                // the gap. A gap of 100 moves 25, and an overshoot is snapped to the target.
                if(Math.abs(scrollOffset - scrollTarget) / step < 3)
                    step = 3;
                else
                    step = Math.abs(scrollOffset - scrollTarget) / 4;
                if(scrollOffset > scrollTarget) {
                    scrollOffset -= step;
                    if(scrollOffset <= scrollTarget)
                        scrollOffset = scrollTarget;
                } else
                if(scrollOffset < scrollTarget) {
                    scrollOffset += step;
                    if(scrollOffset >= scrollTarget)
                        scrollOffset = scrollTarget;
                }
            }
            if(Game.isKeyPressed(0x30000)) {
                Game.touchFire = false;
                if(focusIndex == 0)
                    InputForm.showDialog((byte)0);
                else
                if(focusIndex == 1)
                    InputForm.showDialog((byte)1);
                else
                if(focusIndex == 2) {
                    if(LoginMenu.rememberLogin) {
                        LoginMenu.rememberLogin = false;
                    } else {
                        LoginMenu.rememberLogin = true;
                    }
                } else if(focusIndex == 3) {

                    leaveToGame(true);

                } else if(focusIndex == 4) {
                    switch(menuItems[selectedIndex]) {

                    case 42:

                        // Login needs both a name and a password that are non-null and non-empty.
                        // Otherwise text 0x4c9 is shown.
                        if(LoginMenu.userName == null || LoginMenu.password == null || LoginMenu.userName.length() == 0 || LoginMenu.password.length() == 0)
                            Game.showMessage(Game.text(0x4c9));
                        else
                            LoginMenu.connect(3);
                        break;

                    case 16:
                        InputForm.showDialog((byte)2);
                        break;

                    case 3:
                        LoginMenu.connect(16);
                        Game.fromMenu = true;
                        break;

                    case 15:
                        LoginMenu.connect(5);
                        break;

                    case 74:
                        // Preselects choice 1, returning to the menu, so an immediate confirm does
                        // not quit.
                        selectedIndex = 1;

                        setScreen(MODE_EXIT);
                        break;

                    case 71:
                        setScreen(1);
                        Game.setTicker(Game.text(0, helpTextIds[helpPage]), 435, 12);
                        break;

                    case 73:
                        // setScreen runs first, then enterMode(0) fills the rows that paintMode
                        // and handleInput read on the next frame.
                        setScreen(3);
                        SaveStore.syncRecord(false,3);



                        enterMode(0);
                        break;


                    case 72:
                        StringBuffer stringbuffer = new StringBuffer(Game.text(0,titleId));
                        // The title must have at least four characters because charAt(3) is read.
                        // When that character equals text 406, " v" and the version are inserted
                        // at index 4.
                        if(String.valueOf(stringbuffer.charAt(3)).equals(Game.text(406)) && Game.version != null)
                            stringbuffer.insert(4,(new StringBuffer()).append(" v").append(Game.version).toString());
                        Game.setTicker(statusText = stringbuffer.toString(),435,15);
                        setScreen(2);
                        break;

                    case 17:
                         setScreen(MODE_ACCOUNT);

                        optionIndex = 0;
                        break;




                    case 41:
                        leaveToGame(true);
                        break;
                    }

                }
            }
            break;

        case 7:
            LoginMenu.connect(12);
            setScreen(MODE_ACCOUNT);
            break;

        case 10:
            LoginMenu.connect(15);
            setScreen(MODE_ACCOUNT);
            break;

        case 8:
            LoginMenu.connect(13);
            setScreen(MODE_ACCOUNT);
            break;

        case 9:
            LoginMenu.connect(14);
            setScreen(MODE_ACCOUNT);
            break;

        case 1:
            updateHelp();
            break;

        case MODE_EXIT:
            Game.touchFire = false;
            // touchedOption gives -1 when neither choice is touched. Touching the current choice
            // fires it.
            if((touched = Game.touchedOption(2, 0)) != -1) {
                if(selectedIndex == touched)
                    Game.touchFire = true;
                selectedIndex = touched;
            }
            // With only two choices, both directions toggle between 0 and 1.
            if(Game.isKeyPressed(16388))
                if(selectedIndex > 0)
                    selectedIndex--;
                else
                    selectedIndex = 1;
            else
            if(Game.isKeyPressed(33024))
                if(selectedIndex < 1)
                    selectedIndex++;
                else
                    selectedIndex = 0;
            else
            if(Game.isKeyPressed(0x30020) || Game.confirmTouched() || Game.touchFire)
                switch(selectedIndex) {
                case 0:
                    Clock.exit();
                    break;
                case 1:
                    selectedIndex = 0;
                    setScreen(0);
                    break;
                }
            else
            if(Game.isKeyPressed(0x40000) || Game.backTouched()) {
                selectedIndex = 0;
                setScreen(0);
            }
            break;

        case 2:
            if(Game.isKeyPressed(0x40000)) {
                setScreen(0);
                titleId = 233;

                Game.redraw = 3;
            }
            // Runs every frame, including the frame that leaves.
            Game.updateInfo(true);
            break;

        case MODE_ACCOUNT:
            Game.touchFire = false;
            if(Game.tappedIn(280,95,88,192)) {
                // Rows are 32 pixels tall from y = 100, matching paintOptions. A press at y 170
                // gives (170 - 100) / 32 = 2, and presses at y 95 to 99 truncate to row 0.
                touched = (Game.pressY - 100) / 32;
                if(touched == optionIndex)
                    Game.touchFire = true;
                optionIndex = touched;
            }
            if(Game.isKeyPressed(16388)) {
                if(optionIndex == 0)
                    optionIndex = optionIds.length - 1;
                else
                    optionIndex--;

                Game.redraw = 3;
            } else
            if(Game.isKeyPressed(33024)) {
                if(optionIndex == optionIds.length - 1)
                    optionIndex = 0;
                else
                    optionIndex++;

                Game.redraw = 3;
            } else
            if(Game.isKeyPressed(0x30000)) {
                switch(optionIds[optionIndex]) {

                case 10:
                    InputForm.showDialog((byte)6);
                    break;

                case 18:
                    InputForm.showDialog((byte)60);
                    break;

                case 19:
                    InputForm.showDialog((byte)61);
                    break;

                case 22:
                    InputForm.showDialog((byte)62);
                    break;

                case 23:
                    InputForm.showDialog((byte)63);
                    break;


                case 43:
                    setScreen(0);
                    break;

                }

                // Any confirm, including one with no matching case, requests a full repaint.
                Game.redraw = 3;
            } else
            if(Game.isKeyPressed(0x40000))
                setScreen(0);
            break;
        }
    }

    /**
     * Does nothing until the game reports input ready. A tab tap changes the page and ticker, back
     * leaves, page keys step between 0 and 4 without wrapping, and scroll keys or taps move the
     * text two lines at a time.
     */
    public static void updateHelp() {
        if(!Game.isInputReady())
            return;
        int rects[][] = Game.tabButtons(5, 15, 50, 80, 40, 0);
        Game.touchFire = false;
        for(int i = 0; i < 5; i++) {
            if(Game.isTouched(rects[i])) {
                helpPage = i;
                Game.setTicker(Game.text(0, helpTextIds[helpPage]), 435, 12);
                Game.redraw = 3;
                break;
            }
        }

        if(Game.isKeyPressed(0x40000)) {
            // When flag 44 is set, back resumes the game with nextMode 3 instead of returning to
            // screen 0.
            if(Game.hasFlag(44)) {
                selectedIndex = 0;
                Game.redraw = 3;
                Game.resumeRequested = true;
                Game.nextMode = 3;
                Game.resumeGame();
            } else {
                setScreen(0);
                titleId = 233;

                Game.redraw = 3;
            }
        }
        if(Game.isKeyPressed(4112)) {
            Game.redraw = 3;
            if(helpPage > 0)
                helpPage--;
            Game.setTicker(Game.text(0, helpTextIds[helpPage]), 435, 12);
        } else
        if(Game.isKeyPressed(8256)) {
            Game.redraw = 3;
            if(helpPage < 4)
                helpPage++;
            Game.setTicker(Game.text(0, helpTextIds[helpPage]), 435, 12);
        } else
        if(Game.isKeyPressed(16388) || Game.tappedIn(295, 110, 50, 50)) {
            if(Game.textScroll > 0)
                Game.textScroll -= 2;
        } else
        if(Game.isKeyPressed(33024) || Game.tappedIn(295, 400, 50, 50)) {
            int lineInfo[] = TextLayout.wrapText(Game.infoText, 600);
            // Twelve lines are visible, so scrolling down stops once textScroll + 12 reaches the
            // wrapped line count held in lineInfo[0].
            if(Game.textScroll + 12 < lineInfo[0])
                Game.textScroll += 2;
        }
        // The ticker moves left while tickerX is at least 25 minus the text width. With a width of
        // 200 it moves until tickerX drops below -175, then restarts at 435.
        if(25 - tickerX <= MarkupText.measureWidth(Game.text(0, 340)))
            tickerX -= 2;
        else
            tickerX = 435;
    }

    /**
     * The dialog and tab row are rebuilt only on a redraw request, while the wrapped help text and
     * its arrows are drawn every frame from textScroll.
     */
    public static void paintHelp(Graphics graphics) {
        if(Game.redraw != 0) {

            UiPainter.drawDialog(Game.bufferGraphics,true,-1,5,Game.text(0,165));
            UiPainter.drawItemRow(Game.bufferGraphics,5,55,630,280,30,10,20,helpPage,helpTabIds);
            Game.redraw = 0;
            Game.bufferGraphics.setColor(0);
        }
        graphics.drawImage(Game.bufferImage,0,0,0);
        MarkupText.useImageFont(graphics,16179625,-13870883,-1);



        // The same 600-pixel wrap as updateHelp, so both agree on the line count in layout[0].
        int layout[] = TextLayout.wrapText(Game.infoText,600);
        TextLayout.drawText(graphics,Game.infoText,layout,15,115,Game.textScroll,12,0,false);
        int j = 0 + Game.sprites.frameHeight(98);
        Game.arrows.advance();
        if(Game.textScroll > 0)
            Game.arrows.drawWithFlags(graphics,(640 - j) >> 1,115,2);
        if(Game.textScroll + 12 < layout[0])
            Game.arrows.drawWithFlags(graphics,(640 - j) >> 1,331,0);
    }

    /**
     * The clip hides rows that scrollOffset has moved outside the 88x128 window; full-screen
     * clipping is restored afterwards. Highlighting needs both the selected row and list focus.
     */
    private static void paintMenuList(Graphics canvas, int x, int y, int items[]) {
        canvas.setClip(16,199,88,128);

        for(int i = 0; i < items.length; i++) {

            MarkupText.useImageFont(canvas,-4426732,-13032703,4);
            UiPainter.drawIconLabel(canvas,Game.text(0,items[i]),16,199 + scrollOffset + (i << 5),(i == selectedIndex) && (focusIndex == 4));
        }
        canvas.setClip(0,0,640,384);
    }
    

    /**
     * Rows are drawn 32 pixels apart from y = 100, the spacing the touch mapping in updateScreen
     * assumes.
     */
    private static void paintOptions(Graphics canvas) {
        if(Game.redraw == 3) {

            UiPainter.drawDialog(Game.bufferGraphics,true,4,5,Game.text(0,165));
            Game.redraw = 0;
        }
        canvas.drawImage(Game.bufferImage,0,0,0);

        for(int i = 0; i < optionIds.length; i++) {

            MarkupText.useImageFont(canvas,-4426732,-13032703,4);
            UiPainter.drawIconLabel(canvas,Game.text(0,optionIds[i]),285,100 + (i << 5),i == optionIndex);
        }


    }


    public static void resetSelections()
    {
        // Rows 1 and 2 index sharedValues, so 2 shows "50%" and 6 shows its last entry. Row 0 at 0
        // means auto attack with auto target.
        byte defaults[] = new byte[]{0,2,6,2,0};
        for(int i = 0; i < 5; i++)
            savedSelections[i] = defaults[i];
    }



    /**
     * Prepares the settings list for the given type and puts the cursor on row 0. A new OK button
     * is created on every call.
     */
    public static void enterMode(int type) {
        Game.okButton = new Button(205,206);
        cursor = 0;
        // the list opens on its rows, not on the equipped-skill slots it was left editing
        editing = false;
        listType = type;
        if(type == 0) {
            // Setting values are read through loadSelections, which first replaces out-of-range
            // stored values with defaults.
            rowSelections = loadSelections();
            // Flag 43 picks the header text; handleInput uses the same flag to decide between
            // resuming the game and returning to the menu.
            headerText = Game.hasFlag(43) ? Game.text(405) : Game.text(0, 165);
            rowLabels = new String[orderIndices.length];
            rowValues = new String[rowLabels.length][];
            for(int i = 0; i < rowLabels.length; i++) {
                rowLabels[i] = labels[orderIndices[i]];
                // Each row gets its own array of choice strings in display order, taken from the
                // setting that orderIndices names.
                rowValues[i] = new String[subLabels[orderIndices[i]].length];
                for(int i1 = 0; i1 < subLabels[orderIndices[i]].length; i1++)
                    rowValues[i][i1] = subLabels[orderIndices[i]][i1];

            }

        } else
        if(type == 1) {
            InventoryMenu.setup(false, true, true);
            headerText = Game.text(404);
            // This is the savedSelections array itself, not a copy, so cycling a value writes
            // straight into savedSelections.
            rowSelections = savedSelections;
            rowLabels = (new String[] {
                Game.text(408), Game.text(409), Game.text(410), Game.text(0, 307), Game.text(415)
            });
            // Rows 1 and 2 share the sharedValues array, so both offer the same percentages.
            rowValues = (new String[][] {
                new String[] { Game.text(1439), Game.text(1441), Game.text(0, 75) }, sharedValues, sharedValues, new String[] { Game.text(0, 308), Game.text(0, 309), Game.text(0, 310) },
                new String[] { Game.text(416), Game.text(418) }
            });
            // the box under the list names the chosen value of the row
            choiceLabels = rowValues;
        }
    }



    /**
     * Type 1 shows up to six 40-pixel rows, with the chosen value between two arrows, an equipment
     * panel and a description box. Type 0 shows two columns of four 50-pixel rows with a hint box.
     */
    public static void paintMode(Graphics graphics) {

        if(Game.redraw == 3) {

            UiPainter.drawDialog(Game.bufferGraphics,true,4,5,headerText);
            Game.redraw = 0;

        }
        graphics.drawImage(Game.bufferImage,0,0,0);
        int visibleCount = 12;
        int listTop = 65;
        int rowSpacing = 50;
        if(listType == 1) {
            Graphics g1 = graphics;
            InventoryMenu.drawTitledPanel(graphics, Game.text(1444));
            int currentTopIndex = 0;
            if(rowLabels.length > 6)
                currentTopIndex = cursor > 5 ? rowLabels.length - 6 : 0;
            UiPainter.drawLabeledBox(graphics,328,37,272,30,204,true, -1476395008, Game.text(617));
            UiPainter.drawPanelBasic(graphics,328,67,272,225,false,"",false);
            if(!editing) {

                UiPainter.drawRoundedFrame(graphics,344,75 + (cursor - currentTopIndex) * 40,244,40,true);
            }
            for(int i = 0; i < 6; i++) {
                if(currentTopIndex + i >= rowLabels.length)
                    break;
                if(cursor == i + currentTopIndex && !editing )
                    MarkupText.useImageFont(g1,-5041,16179625,-1);
                else
                    MarkupText.useImageFont(g1,16179625,16179625,-1);

                    MarkupText.drawAligned(g1,rowLabels[i + currentTopIndex],349,75 + i * 40 + 20,2);
                    // The text shown is the value list entry picked by that row's current choice.
                    String label = rowValues[i + currentTopIndex][rowSelections[i + currentTopIndex]];

                    int y = 75 + i * 40;
                    int rowHeight = 40;
                    int arrowFrame = 98;
                    int arrowX = 472;

                    // value is shown between a left and a right arrow
                    int arrowHeight = Game.sprites.frameHeight(arrowFrame);
                    Game.sprites.draw(arrowFrame, arrowX, y + (rowHeight - arrowHeight >> 1), 0);
                    Game.sprites.draw(arrowFrame, arrowX + 116, y + (rowHeight - arrowHeight >> 1), 1);
                    MarkupText.drawAligned(g1, label, arrowX + (116>>1), y + (40 >> 1), 3);

            }
            MarkupText.useImageFont(g1, GameItem.colorPalette[1], 16179625, -1);
            String label;
             if(editing)
             {
                 // While editing slots, the box describes the selected item and a cursor is drawn
                 // over it.
                 label = InventoryMenu.getDescription();
                 Game.drawCursor(g1,Game.cursorX,Game.cursorY,InventoryMenu.cursorSize,InventoryMenu.cursorSize);
             } else
                label = choiceLabels[cursor][savedSelections[cursor]];
            UiPainter.drawTitledBox(g1,8,308,496,30,label);
            visibleCount = 6;
            listTop = 125;
            rowSpacing = 40;
            InventoryMenu.buttons[2].drawLabeledAt(graphics,216,225, Game.text(251));
            Game.okButton.drawLabeledAt(graphics,520, 308, Game.text(1068));
        } else if(listType == 0) {
            Graphics g1 = graphics;
            int xOffset = 0;
            int currentTopIndex = 0;
            if(rowLabels.length > 12)
                currentTopIndex = cursor > 11 ? rowLabels.length - 12 : 0;

            UiPainter.drawBox(g1,5,50,600,230,204,true, -1476395008);
            // rows from the fifth on go into a second column
            int localOffy = 0;
            // Rows 4 and later go to the right column and are lifted 200 pixels, so row 4 lands at
            // the top: y = 65 + 200 - 200 = 65. Row 5 draws at 115.
            if(cursor - currentTopIndex >= 4) {
                localOffy = -200;
                xOffset = 300;
            }
            UiPainter.drawRoundedFrame(g1,xOffset +  40,localOffy + 65 + (cursor - currentTopIndex) * 50,190,50,true);
            int realoffx = 0;
            int realoffy = 0;
            for(int i = 0; i < 12; i++) {
                if(currentTopIndex + i >= rowLabels.length)
                    break;
                if(cursor == i + currentTopIndex)
                    MarkupText.useImageFont(g1,-5041,16179625,-1);
                else
                    MarkupText.useImageFont(g1,16179625,16179625,-1);
                if(i >= 4) {
                        realoffx = 300;
                        realoffy = -200;
                }
                MarkupText.drawAligned(g1,rowLabels[i + currentTopIndex],realoffx + 50,realoffy + 65 + i * 50 + 25, 2);
                MarkupText.drawAligned(g1,rowValues[i + currentTopIndex][rowSelections[i + currentTopIndex]],realoffx + 150,realoffy + 65 + i * 50 + 25,2);

            }

            // The hint comes from the setting that the cursor row shows, at its current choice.
            UiPainter.drawTitledBox(g1,8,308,496,30,hintLabels[orderIndices[cursor]][rowSelections[cursor]]);
            Game.okButton.drawLabeledAt(graphics,520, 308, Game.text(1068));


        }


        // Arrows appear only when rows exceed the visible count: 6 for type 1 and 12 for type 0.
        if(rowLabels.length > visibleCount) {
            int offset = visibleCount >> 1;
            Game.arrows.advance();
            if(cursor != 0)
                Game.arrows.drawWithFlags(graphics,(640 - Game.sprites.frameWidth(98)) >> 1,listTop - 18,2);

            if(cursor < rowLabels.length - 1)
                Game.arrows.drawWithFlags(graphics,(640 - Game.sprites.frameWidth(98)) >> 1,listTop + offset * rowSpacing + 18,0);
        }
    }

    private static void handleNavigation() {
        // Because && binds tighter than ||, key 4112 always jumps, while key 8256 jumps only when
        // listType is not 1. The jump toggles the cursor between the first five rows and the rows
        // after them, stopping at the last row.
        if(Game.isKeyPressed(4112) || Game.isKeyPressed(8256) && listType != 1) {
            if(cursor < 5)
                cursor = Math.min(cursor + 5, rowLabels.length - 1);
            else if(cursor >= 5)
                cursor -= 5;

        }

        // In type 1, stepping back from the first row moves input to the equipment slots. In type
        // 0, it wraps to the last row.
        if(Game.isKeyPressed(16388)) {
            if(cursor != 0)
                cursor--;
            else  if(listType == 1)
                editing = true;
            else if(listType == 0)
                cursor = rowLabels.length - 1;
        } else
        if(Game.isKeyPressed(33024)) {
            if(cursor == rowLabels.length - 1)
                cursor = 0;
            else
                cursor++;
        } else
        if(Game.isKeyPressed(0x10000)) {
            // Cycles the row's value and wraps after the last one. With three values, 2 returns to
            // 0.
            if(rowSelections[cursor] + 1 != rowValues[cursor].length)
                rowSelections[cursor]++;
            else
                rowSelections[cursor] = 0;
        }
    }
    

    /**
     * Waits until input is ready, then runs key navigation, handles taps on rows and slots, and
     * finally handles confirm or back, which both leave the list.
     */
    public static void handleInput() {

        if(!Game.isInputReady())
            return;

        if(listType == 1) {
            if(!InventoryMenu.pendingAction) {
                InventoryMenu.pendingAction = true;
            }
            if(editing) {
                InventoryMenu.moveSelector();
                // While editing, the button drawn at 216,225 clears the selected equipment slot by
                // setting its id to 0.
                if(InventoryMenu.buttons[2].hitTestPos(216,225))
                    InventoryMenu.equippedIds[InventoryMenu.selectedSlot] = 0;
            } else
                handleNavigation();
        } else if(listType == 0) {
            handleNavigation();
        }

        
       
        if(listType == 1) {
            // A slot tap switches to editing. Otherwise a tap on the cursor row cycles its value,
            // and a tap on another row only moves the cursor there; both leave slot editing.
            if(InventoryMenu.handleSlotTouch())
                editing = true;
            else {
                for(int i = 0; i < rowLabels.length; i++)
                {
                    if(!Game.tappedIn(344, 75 + i * 40, 244, 40))
                        continue;
                    if(i == cursor) {
                        if(rowSelections[cursor] + 1 != rowValues[cursor].length)
                            rowSelections[cursor]++;
                        else
                            rowSelections[cursor] = 0;
                    }
                    if(i < rowLabels.length) {
                        cursor = i;
                    }
                    editing = false;
                    InventoryMenu.selectedSlot = -1;
                    UiPainter.labelScrollX = 18;
                }
            }
        } else if(listType == 0) {
            int currentTopIndex = 0;
            if(rowLabels.length > 12)
                currentTopIndex = cursor > 11 ? rowLabels.length - 12 : 0;
            if(Game.tappedIn(5, 50, 600, 230)) {
                int clickedIndex = 0;
                // Column 1 starts 300 pixels right of the box, and each row slot is 230 / 4 = 57
                // pixels tall. A press at (400, 170) gives column 1 and row 120 / 57 = 2, so index
                // 6.
                if((Game.pressX - 5) / 300 == 1 )
                    clickedIndex = ((Game.pressY - 50) / (230 / 4)) + currentTopIndex + 4;
                else
                    clickedIndex = (Game.pressY - 50) / (230 / 4) + currentTopIndex;
                if(clickedIndex == cursor) {
                    if (rowSelections[cursor] + 1 !=rowValues[cursor].length)
                        rowSelections[cursor]++;
                    else
                        rowSelections[cursor] = 0;
                }

                // Indexes past the last row are ignored; with seven rows, index 7 leaves the
                // cursor unchanged.
                if(clickedIndex < rowLabels.length)
                    cursor = clickedIndex;

            }
            if(rowLabels.length > 12) {
                // With more than 12 rows, taps on the arrow areas are turned into the same key
                // codes that handleNavigation reads.
                if(cursor != 0 && Game.tappedIn(300, 29,40,40))
                        Game.pendingKey = 16388;
                if(cursor < rowLabels.length - 1 && Game.tappedIn(300, 383,40,40))
                        Game.pendingKey = 33024;
            }

        }
        if(Game.isKeyPressed(0x20000) || Game.okButton.hitTestPos(520,308)) {
            /* Handle saving and settings here */
            if(listType == 0) {
                // General settings are stored and synced first, so applySettings(false) then reads
                // the new values and applies sound and the rest.
                dirty = true;
                storeSelections(rowSelections);
                SaveStore.syncRecord(true, 3);
                if(Game.hasFlag(43)) {
                    saveFlag = 1;
                    Game.hero.saveSettings();
                }
                applySettings(false);
            } else if(listType == 1) {
                // The equipped set is applied before the hero receives the equipment ids and saves
                // them.
                HeroSkill.applyEquippedSet();
                Game.hero.setEquipment(InventoryMenu.equippedIds);
                savedSelections = rowSelections;
                // row 0: auto attack with auto target (0), auto attack alone (1), off (2)
                Game.autoTarget = Game.autoEnabled && savedSelections[0] == 0;
                Game.autoAttack = Game.autoEnabled && savedSelections[0] < 2;
                saveFlag = 1;
                Game.hero.saveEquipment();
                // Clears the item list that InventoryMenu shows.
                InventoryMenu.visibleItems = null;
            }
            selectedIndex = 0;
            if(Game.hasFlag(43)) {
                selectedIndex = 0;
                Game.resumeGame();
                Game.redraw = 3;
                Game.resumeRequested = true;
                Game.nextMode = 3;
            } else
                setScreen(0);
        } else if(Game.isKeyPressed(0x40000)) {
            // backing out of the auto-use settings leaves auto off
            if(listType == 1)
                Game.autoEnabled = false;
            // Record 3 is synced with false on back, as when the settings list is entered from the
            // main menu.
            SaveStore.syncRecord(false, 3);
            if(Game.hasFlag(43)) {
                selectedIndex = 0;
                Game.redraw = 3;
                Game.resumeRequested = true;
                Game.nextMode = 3;
                Game.resumeGame();
            } else
                setScreen(0);
        }
    }
    

    /**
     * Restores and drops the hero before checking the login. Without a saved login, text 0x4c9 is
     * shown and no login is requested. Otherwise record 5 is synced and the connect code used by
     * the login entry is sent.
     */
    public static void leaveToGame(boolean returnToGame) {
        if (Game.hero != null) {
            Game.hero.restoreCharacterData();
            Game.hero = null;
        }
        if(!LoginMenu.hasSavedLogin()) {
                Game.showMessage(Game.text(0x4c9));
                returnToGame = false;
        }

        Game.loginRequested = returnToGame;
        if(returnToGame) {
            SaveStore.syncRecord(false, 5);
            LoginMenu.connect(3);
        }
    }



    /**
     * Ignores null and entries already present, by Vector.contains. The capacity is
     * Game.settingValues[0], and the oldest entries are dropped from the front until there is
     * room. With a capacity of 3 and 3 entries, one is removed before appending.
     */
    public static void addRecent(MapUnit u) {
        if (u != null && !recentItems.contains(u)) {
            final int MAX_RECENTS = Game.settingValues[0];
            while (recentItems.size() >= MAX_RECENTS) {
                recentItems.removeElementAt(0);
            }
            recentItems.addElement(u);
        }
    }

}
