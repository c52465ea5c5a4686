/*
 * Runs the login screen. It reads the NET and WAP server lists from application properties, keeps
 * the typed user name and password, turns key and touch input into actions, and paints the form
 * and its result dialogs. update and paint both branch on the shared state field, and setState
 * flags a full rebuild of the back buffer. Picking an action calls connect, which replaces
 * Game.net with a new PacketHandler, opens the first server of the current mode's list and stores
 * the action. sendPendingRequest then sends the packet for that stored action. loadServerList has
 * to run before connect, because connect indexes the arrays it builds.
 */
import javax.microedition.lcdui.Graphics;

public final class LoginMenu {

    private static String loginServerWap;

    /**
     * Text ids for the seven rows. Index 0 and 1 are the two input fields, index 2 is the checkbox
     * that toggles rememberLogin, and index 3 onward are buttons placed through MenuLayout. The
     * array length also sets how many touch rects there are and the upper bound of selected.
     */
    static int[] labelIds = {
        8, 13, 77, 14, 16, 10, 6
    };

    static int[] extraValues = {
        0, 0, 0
    };

    /**
     * Built by loadServerList from the split server property, holding at most two entries. connect
     * opens entry 0 and passes the whole array along.
     */
    static private String[] netServers;
    static private String[] wapServers;
    /**
     * Null until entered. update clears it to an empty string when it holds anything other than
     * ASCII letters and digits.
     */
    static String userName;
    static String password;
    static String secondPassword;
    static int spare = 0;
    // Login records saved so far (SaveStore record 1 stores saveCount + 1).
    static int saveCount;
    // Read by StatusReport.
    static int playerId;
    static int[] stats = new int[1];

    /**
     * Set by showResult and drawn beside a label by paintInfoScreen. reset sets it to null.
     */
    private static String statusText = "";
    /**
     * This and formatArgB are inserted into text 652 when state 6 is painted.
     */
    private static String formatArgA = "";
    private static String formatArgB = "";
    public static boolean rememberLogin = false;
    /**
     * Index into labelIds of the highlighted row. Key moves clamp it to 0..labelIds.length-1.
     */
    private static int selected = 0;
    /**
     * While true, paintInfoScreen generates m_infoText once and then clears this flag.
     */
    static boolean needInit = true;
    private static int spareIndex = 0;
    private static String loginServerUrl;
    private static String wapProxyUrl;
    static boolean busy = false;
    /**
     * Action code stored by connect and read back by sendPendingRequest to pick which packet to
     * send.
     */
    private static int pendingAction;
    public static boolean connectRequested = false;
    public static boolean visible = true;
    public static boolean altMode = true;
    static String emptyText = "";
    /**
     * Screen state read by update and paint: 2 is the form, 5 the NET/WAP choice, 6 to 9 result
     * boxes and 10 a refused login. States 1, 11 and 12 each fire one connect on the next update.
     */
    static int state = 2;
    /**
     * Highlighted entry of listItems while in state 5.
     */
    private static int listIndex;
    static String[] listItems = {"NET", "WAP"};
    /**
     * Set to 1 when WAP is chosen and 0 for NET, right before SaveStore record 6 is synced.
     */
    static byte[] flagBytes = {
        0
    };
    private static String m_infoText = null;
    private static String pendingText = null;

    public static void loadServerList () {
        String loginServer;
        // Each property read is guarded, so any exception leaves null and the built-in default
        // below is used instead.
        try {
            loginServer = CMidlet.s_midlet.getAppProperty("Login-Server");
            LoginMenu.loginServerUrl = CMidlet.s_midlet.getAppProperty("Login-Server-WAP");
        }
        catch (Exception ex) {
            loginServer = null;
            LoginMenu.loginServerUrl = null;
        }

        try {
            LoginMenu.loginServerWap = CMidlet.s_midlet.getAppProperty("Login-Server-WAP");
            LoginMenu.wapProxyUrl = CMidlet.s_midlet.getAppProperty("LOGIN_SERVER_URL_WAP_PROXY2");
        }
        catch (Exception ex) {
            LoginMenu.loginServerWap = null;
            LoginMenu.wapProxyUrl = null;
        }

        // A missing or empty property falls back to a fixed default address. The WAP list gets the
        // same treatment below.
        if ((loginServer == null) || (loginServer.compareTo("") == 0)) {
            loginServer = "socket://203.0.113.10:28000";
        }

        if ((LoginMenu.loginServerWap == null) || (LoginMenu.loginServerWap.compareTo("") == 0)) {
            LoginMenu.loginServerWap = "socket://203.0.113.20:30001";
        }

        // Chỉ giữ các địa chỉ không null ở cuối mảng đã tách.
        String[] netParts = GameUtils.splitWithCount(loginServer, ",", 2);
        int first;
        // Scans from the last slot down and stops at the first null, so first ends one below the
        // kept tail. With both parts non-null, first is -1 and 2 entries are kept. With {null, x},
        // first is 0 and only x is kept.
        for (first = 1; first >= 0; --first) {
            if (netParts[first] != null) {
                continue;
            }
            else {
                break;
            }
        }

        // Length is 2 - (first + 1): that gives 2, 1 or 0 for first = -1, 0 or 1.
        LoginMenu.netServers = new String[2 - (first + 1)];
        System.arraycopy(netParts, first + 1, LoginMenu.netServers, 0, 2 - (first + 1));
        String[] wapParts = GameUtils.splitWithCount(LoginMenu.loginServerWap, ",", 2);
        for (first = 1; first >= 0; --first) {
            if (wapParts[first] != null) {
                continue;
            }
            else {
                break;
            }
        }

        LoginMenu.wapServers = new String[2 - (first + 1)];
        System.arraycopy(wapParts, first + 1, LoginMenu.wapServers, 0, 2 - (first + 1));
        return;
    }

    static boolean hasSavedLogin() {
        // Syncs SaveStore record 1 before the check. The result is true only when both userName
        // and password are non-null and non-empty.
        SaveStore.syncRecord(false, 1);
        if (((LoginMenu.userName == null) || (LoginMenu.password == null) || (LoginMenu.userName.equals(""))) || (LoginMenu.password.equals(""))) {
            return false;
        }

        return true;
    }

    public static void closeConnection() {
        // Does nothing when there is no connection. Clearing Game.net means the next connect
        // starts from a fresh PacketHandler.
        if (Game.net != null) {
            Game.net.disconnect();
            Game.net = null;
        }

        return;
    }

    public static void connect(int action) {
        String[] servers;
        // Only action 16 clears altMode. Every other action sets it.
        if (action == 16) {
            LoginMenu.altMode = false;
        }
        else {
            LoginMenu.altMode = true;
        }

        // Drops any old connection before Game.net is replaced below.
        closeConnection();
        // Must be set before the connection opens. ServerConnection turns its cipher off when both
        // Game.wapMode and RoomScreen.useAltAddress are set.
        if (Game.wapMode) {
            RoomScreen.useAltAddress = true;
        }

        Game.net = new PacketHandler();
        if (Game.wapMode) {
            servers = LoginMenu.wapServers;
        }
        else {
            servers = LoginMenu.netServers;
        }

        // Opens the trimmed first address of the current mode's list and passes the whole list as
        // well.
        Game.net.openConnection(servers[0].trim(), false, servers);
        Game.setLoadingState(3);
        // Stores the action only after the open has started. connectRequested tells the game loop
        // that a request is waiting.
        LoginMenu.pendingAction = action;
        LoginMenu.connectRequested = true;
        return;
    }

    /**
     * Gửi packet theo pendingAction sau khi kết nối thành công.
     */
    public static void sendPendingRequest() {
        // Form values come from InputForm.values, filled by the input dialogs. Login (3) and case
        // 4 instead use the stored userName and password. Login alone uses loading state 1, and
        // case 0 sends nothing.
        switch (LoginMenu.pendingAction) {
            case 16: {
                Game.setLoadingState(0);
                Game.net.sendEnterWorld();
                break;
            }

            case 12: {
                Game.setLoadingState(0);
                Game.net.sendRegister(InputForm.values[0], InputForm.values[1],
                                        InputForm.values[2],
                                        InputForm.values[3]);
                Game.onRequestSent();
                break;
            }

            case 0: {
                break;
            }

            case 13: {
                Game.setLoadingState(0);
                Game.net.sendAccountReset(InputForm.values[0], InputForm.values[1], InputForm.values[2]);
                Game.onRequestSent();
                break;
            }

            case 14: {
                Game.setLoadingState(0);
                Game.net.sendAccountQuery(InputForm.values[0]);
                Game.onRequestSent();
                break;
            }

            case 1: {
                Game.setLoadingState(0);
                Game.net.sendCreateAccount(InputForm.values[0], InputForm.values[1]);
                break;
            }

            case 2: {
                Game.setLoadingState(0);
                Game.net.sendChangePassword(InputForm.values[0], InputForm.values[1],
                                        InputForm.values[2]);
                break;
            }
            case 15: {
                Game.setLoadingState(0);
                Game.net.sendAccountLookup(InputForm.values[0]);
                Game.onRequestSent();
                break;
            }

            case 3: {
                Game.setLoadingState(1);
                Game.net.sendLogin(LoginMenu.userName, LoginMenu.password);
                Game.onLoginSent();
                break;
            }

            case 4: {
                Game.setLoadingState(0);
                Game.net.sendActivate(LoginMenu.userName, LoginMenu.password,
                                        LoginMenu.secondPassword);
                break;
            }

            case 5: {
                Game.setLoadingState(0);
                Game.net.sendLeaveWorld();
                break;
            }
        }

        return;
    }

    static void setState(int stateValue) {
        LoginMenu.state = stateValue;
        // Redraw value 3 makes paintLoginForm and paintInfoScreen rebuild the back buffer on the
        // next paint.
        Game.redraw = 3;
        return;
    }

    /**
     * An account result on the login screen: states 6-9 show it over the account (a) and its
     * password (b), state 10 the refused login.
     */
    static void showResult(int stateValue, String a, String b) {
        // The account is kept twice: statusText is drawn on the info screen, and formatArgA fills
        // text 652 in state 6.
        LoginMenu.statusText = a;
        LoginMenu.formatArgA = a;
        LoginMenu.formatArgB = b;
        Game.setScreen(Game.STATE_LOGIN);
        LoginMenu.setState(stateValue);
    }

    static void update() {
        // Handles one frame of input for the current state.
        switch (LoginMenu.state) {
            // Any one of the three inputs dismisses the refusal and returns to the form.
            case 10: {
                if (Game.isKeyPressed(262144)
                        || Game.isKeyPressed(196640)
                        || Game.isScreenTapped()) {
                    LoginMenu.setState(2);
                    return;
                }

                break;
            }

            case 11: {
                // One-shot state: sends action 1 and goes back to the title screen. state is
                // assigned directly, so no redraw is flagged. States 12 and 1 do the same with
                // actions 4 and 2.
                LoginMenu.connect(1);
                LoginMenu.state = 2;
                Game.setScreen(Game.STATE_TITLE);
                break;
            }

            case 12: {
                LoginMenu.connect(4);
                LoginMenu.state = 2;
                Game.setScreen(Game.STATE_TITLE);
                break;
            }

            case 2: {
                Game.touchFire = false;
                if (!Game.isTouchDisabled()) {

                    // The three field rows start at y 109 and are spaced 45 apart, giving 109, 154
                    // and 199. Button rects take their first two values from MenuLayout, indexed
                    // from 0 for row 3.
                    int[][] rects = new int[LoginMenu.labelIds.length][4];
                    rects[0][0] = 140;
                    rects[0][1] = 109;
                    rects[1][0] = 140;
                    rects[1][1] = rects[0][1] + 45;
                    rects[2][0] = 140;
                    rects[2][1] = rects[1][1] + 45;
                    rects[0][2] = 360;
                    rects[1][2] = 360;
                    rects[2][2] = 360;
                    rects[0][3] = 40;
                    rects[1][3] = 40;
                    rects[2][3] = 40;
                    int i = 3;
                    while (i < LoginMenu.labelIds.length) {
                        rects[i][0] = MenuLayout.leftX[i - 3];
                        rects[i][1] = MenuLayout.topY[i - 3];
                        rects[i][2] = 260;
                        rects[i][3] = 55;
                        ++i;
                    }

                    i = 0;
                    // The first touch on a row only selects it. Touching the already selected row
                    // sets touchFire, so the confirm branch below runs in the same frame.
                    while (i < LoginMenu.labelIds.length) {
                        if (Game.isTouched(rects[i])) {
                            if (LoginMenu.selected == i) {
                                Game.touchFire = true;
                                break;
                            }

                            LoginMenu.selected = i;
                            Game.redraw = 3;
                            break;
                        }

                        ++i;
                    }
                }

                // Unlike the list in state 5, these moves do not wrap: they stop at the first and
                // last rows.
                if (Game.isKeyPressed(20500)) {
                    if (LoginMenu.selected != 0) {
                        LoginMenu.selected = LoginMenu.selected - 1;
                    }

                    Game.redraw = 3;
                }
                else if (Game.isKeyPressed(41280)) {
                    if (LoginMenu.selected != LoginMenu.labelIds.length - 1) {
                        LoginMenu.selected = LoginMenu.selected + 1;
                    }

                    Game.redraw = 3;
                }
                else if ((Game.isKeyPressed(196608)) || (Game.touchFire) || (Game.confirmTouched() == true)) {
                    if (LoginMenu.selected == 0) {
                        InputForm.showDialog(((byte)0));
                    }
                    else if (LoginMenu.selected == 1) {
                        InputForm.showDialog(((byte)1));
                    }
                    else if (LoginMenu.selected == 2) {
                        if (LoginMenu.rememberLogin == true) {
                            LoginMenu.rememberLogin = false;
                        }
                        else {
                            LoginMenu.rememberLogin = true;
                        }
                    }
                    else if (LoginMenu.selected == 3) {
                        // Login needs both fields non-null. Otherwise message 78 is shown when the
                        // name is missing, or 79 when only the password is.
                        if ((LoginMenu.userName != null) && (LoginMenu.password != null)) {
                            LoginMenu.connect(3);
                        }
                        else if (LoginMenu.userName == null) {
                            Game.showMessage(Game.text(0, 78));
                        }
                        else {
                            Game.showMessage(Game.text(0, 79));
                        }
                    }
                    else if (LoginMenu.selected == 4) {
                        InputForm.showDialog(((byte)2));
                    }
                    else if (LoginMenu.selected == 5) {
                        InputForm.showDialog(((byte)6));
                    }
                    else if (LoginMenu.selected == 6) {
                        LoginMenu.setState(5);
                        LoginMenu.listIndex = 0;
                    }
                }
                else if ((Game.isKeyPressed(262144)) || (Game.backTouched() == true)) {
                    // Back leaves for the title screen and drops any open connection.
                    Game.setScreen(Game.STATE_TITLE);
                    LoginMenu.closeConnection();
                }

                // Tên đăng nhập chỉ cho phép chữ và số.
                if ((LoginMenu.userName != null) && !LoginMenu.isAlphanumeric(LoginMenu.userName)) {
                    // The whole name is cleared rather than the bad characters removed, and a
                    // toast is shown for 2000.
                    LoginMenu.userName = "";
                    Game.showToast(Game.text(658), -1, 2000);
                }

                break;
            }

            case 5: {
                int count = LoginMenu.listItems.length;
                // touchedOption returns -1 when nothing is touched. A second touch on the same
                // entry confirms it, as on the form.
                int touched = Game.touchedOption(count, 0);
                if (touched != -1) {
                    if (LoginMenu.listIndex == touched) {
                        Game.touchFire = true;
                    }
                    else {
                        LoginMenu.listIndex = touched;
                        Game.redraw = 3;
                    }
                }

                // Moves wrap around: with two entries, up from 0 goes to 1 and down from 1 goes to
                // 0.
                if (Game.isKeyPressed(16388)) {
                    if (LoginMenu.listIndex != 0) {
                        LoginMenu.listIndex --;
                        break;
                    }

                    LoginMenu.listIndex = count - 1;
                    break;
                }

                if (Game.isKeyPressed(33024)) {
                    if (LoginMenu.listIndex != count - 1) {
                        LoginMenu.listIndex ++;
                        break;
                    }

                    LoginMenu.listIndex = 0;
                    break;
                }

                // The back key leaves the mode unchanged and returns to the form at the bottom of
                // this case.
                if (!Game.isKeyPressed(262144)) {
                    if ((Game.isKeyPressed(65536)) || (Game.touchFire)) {
                        // Entry 1 selects WAP mode and also sets RoomScreen.useAltAddress. Any
                        // other entry selects NET. Both paths clear proxy and HTTP mode and sync
                        // SaveStore record 6.
                        if (LoginMenu.listIndex == 1) {
                            Game.proxyMode = false;
                            Game.wapMode = true;
                            Game.httpMode = false;
                            RoomScreen.useAltAddress = true;
                            LoginMenu.flagBytes[0] = 1;
                            SaveStore.syncRecord(true, 6);
                            LoginMenu.setState(2);
                            break;
                        }

                        Game.proxyMode = false;
                        Game.wapMode = false;
                        Game.httpMode = false;
                        LoginMenu.flagBytes[0] = 0;
                        SaveStore.syncRecord(true, 6);
                        LoginMenu.setState(2);
                        break;
                    }

                    break;
                }

                LoginMenu.setState(2);
                break;
            }

            case 6: {
                // States 6 to 9 only wait for this key before returning to the form.
                if (Game.isKeyPressed(196608)) {
                    LoginMenu.setState(2);
                }
                break;
            }

            case 7: {
                if (Game.isKeyPressed(196608)) {
                    LoginMenu.setState(2);
                }
                break;
            }

            case 1: {
                LoginMenu.connect(2);
                LoginMenu.state = 2;
                Game.setScreen(Game.STATE_TITLE);
                break;
            }

            case 8: {
                if (Game.isKeyPressed(196608)) {
                    LoginMenu.setState(2);
                }
                break;
            }

            case 9: {
                if (Game.isKeyPressed(196608)) {
                    LoginMenu.setState(2);
                }
                break;
            }
        }

        return;
    }

    static void paint(Graphics g) {
        // States 1 and 12 paint nothing here. State 5 draws the NET/WAP dialog over the form.
        switch (LoginMenu.state) {
            case 11: case 2: {
                LoginMenu.paintLoginForm(g);
                return;
            }
            case 5: {
                LoginMenu.paintLoginForm(g);
                UiPainter.drawChoiceDialogSimple(g,
                                         Game.text(654),
                                         LoginMenu.listItems,
                                         LoginMenu.listIndex,
                                         300,
                                         true,
                                         Game.text(655),
                                         true);
                return;
            }

            case 6: {
                LoginMenu.paintInfoScreen(g);
                // State 6 shows text 652 with the account and password from showResult filled in.
                // States 7 to 9 show fixed texts.
                Game.drawMessageBox(g,
                        Game.text(0, 177),
                        GameUtils.formatTwo(Game.text(652), LoginMenu.formatArgA, LoginMenu.formatArgB));
                return;
            }

            case 7: {
                LoginMenu.paintInfoScreen(g);
                Game.drawMessageBox(g,
                        Game.text(0, 177),
                        Game.text(651));
                return;
            }

            case 8: {
                LoginMenu.paintInfoScreen(g);
                Game.drawMessageBox(g,
                        Game.text(0, 177),
                        Game.text(0, 296));
                return;
            }

            case 9: {
                LoginMenu.paintInfoScreen(g);
                Game.drawMessageBox(g,
                        Game.text(0, 177),
                        Game.text(0, 297));
                break;
            }

            case 10: {
                UiPainter.drawMessageDialog(g,
                        Game.text(647),
                        150,
                        50,
                        false,
                        null,
                        true);
                return;
            }
        }

        return;
    }

    private static void paintInfoScreen(Graphics g) {
        // The static background is drawn into the back buffer only after setState. Resetting
        // redraw to 0 makes later frames just copy the buffer.
        if (Game.redraw == 3) {
            UiPainter.drawDialog(Game.bufferGraphics,
                    true,
                    4,
                    5,
                    Game.text(0, 2));
            Game.sprites.draw(Game.bufferGraphics,
                    43,
                    0,
                    0,
                    0);
            Game.redraw = 0;
        }

        if (LoginMenu.needInit) {
            // Generated once per needInit cycle, so the same text stays on screen across frames.
            LoginMenu.m_infoText = UiPainter.randomCode(4, 0);
            LoginMenu.needInit = false;
        }

        g.drawImage(Game.bufferImage, 0, 0, 0);
        Game.sprites.draw(44, 165, 140, 0);
        UiPainter.drawRoundedFrame(g,
                265,
                144,
                310,
                30,
                true);
        MarkupText.useImageFont(g,
                5385734,
                -3066322,
                -1);
        MarkupText.drawAligned(g,
                Game.text(0, 286),
                180,
                145,
                0);

        MarkupText.drawAligned(g, LoginMenu.statusText, 269, 145, 0);
        Game.sprites.draw(44, 165, 200, 0);
        UiPainter.drawRoundedFrame(g, 265, 204, 310, 30, false);
        MarkupText.useImageFont(g, 5385734, -3066322, -1);
        MarkupText.drawAligned(g, Game.text(0, 295), 180, 205, 0);
        MarkupText.drawAligned(g, null, 269, 205, 0);
        g.setColor(16777215);
        // White box from x 300 to 340. The text below is drawn at x 320, its middle.
        g.fillRect(300, 260, 40, 30);
        MarkupText.useImageFont(g, 5385734, -3066322, -1);
        if (LoginMenu.m_infoText != null) {
            MarkupText.drawAligned(g, LoginMenu.m_infoText, 320, 265, 1);
        }

        return;
    }

    private static void paintLoginForm(Graphics g) {
        // The buffer holds the dialog, the three field frames and the highlight for rows 0 to 2.
        // Button highlights are drawn each frame by drawIconLabel instead.
        if (Game.redraw == 3) {
            Graphics buffer = Game.bufferGraphics;
            UiPainter.drawDialog(buffer,
                    true,
                    4,
                    5,
                    Game.text(0, 165));
            int userFieldColor = -939524096;
            int passFieldColor = -939524096;
            int checkBoxColor = -939524096;
            UiPainter.drawFramedRect(Game.bufferGraphics,
                    244,
                    118,
                    168,
                    22,
                    203,
                    -1,
                    262144,
                    8351853,
                    262144,
                    true,
                    userFieldColor);
            UiPainter.drawFramedRect(Game.bufferGraphics,
                    244,
                    162,
                    168,
                    22,
                    203,
                    -1,
                    262144,
                    8351853,
                    262144,
                    true,
                    passFieldColor);
            UiPainter.drawFramedRect(Game.bufferGraphics,
                    244,
                    206,
                    24,
                    24,
                    203,
                    -1,
                    262144,
                    8351853,
                    262144,
                    true,
                    checkBoxColor);
            if (LoginMenu.selected == 0) {
                // The highlight x depends on the width of label 0: it is 246 plus that width minus
                // 3. Rows 0 and 1 share this x and differ only in y (106 and 151).
                UiPainter.drawRoundedBorder(Game.bufferGraphics,
                        246 + MarkupText.measureWidth(Game.text(0, LoginMenu.labelIds[0])) - 3,
                        106,
                        310,
                        30);
            }
            else {
                if (LoginMenu.selected == 1) {
                    UiPainter.drawRoundedBorder(Game.bufferGraphics,
                            246 + MarkupText.measureWidth(Game.text(0, LoginMenu.labelIds[0])) - 3,
                            151,
                            310,
                            30);
                }
                else {
                    if (LoginMenu.selected == 2) {
                        UiPainter.drawRoundedBorder(Game.bufferGraphics, 296, 192, 30, 30);
                    }
                }
            }

            Game.redraw = 0;
        }

        g.drawImage(Game.bufferImage, 0, 0, 0);
        int index = 0;
        while (index < LoginMenu.labelIds.length) {
            MarkupText.useImageFont(g, 0, 0, -1);
            if (index == 2) {
                MarkupText.useImageFont(g, -13559551, -2242154, 4);
                MarkupText.drawAligned(g, Game.text(0, LoginMenu.labelIds[index]), 300, 192, 0);
            }
            else if (index < 2) {
                MarkupText.useImageFont(g, -13559551, -2242154, 4);
                // Field labels land at y 118 + index*44, which gives 118 and 162, the same y
                // values as the two framed fields.
                MarkupText.drawAligned(g, Game.text(0, LoginMenu.labelIds[index]), 246, 118 + index * 44, 0);
            }
            else if (index > 2) {
                MarkupText.useImageFont(g, -4426732, -13032703, 4);
                UiPainter.drawIconLabel(g, Game.text(0, LoginMenu.labelIds[index]),
                        MenuLayout.labelX[index - 3], MenuLayout.labelY[index - 3], index == LoginMenu.selected);
            }

            ++index;
        }

        if (LoginMenu.rememberLogin) {
            Game.sprites.draw(69, 296, 192, 0);
        }

        if (LoginMenu.userName != null) {
            MarkupText.useImageFont(g, 16777215, 16777215, 1);
            MarkupText.drawText(g, LoginMenu.userName, 260, 118);
        }

        // Mật khẩu hiển thị bằng dấu sao.
        String masked = "";
        // One asterisk per character, so the password length stays visible. A null password draws
        // an empty string.
        if (LoginMenu.password != null) {
            int i = 0;
            while (i < LoginMenu.password.length()) {
                masked = new StringBuffer().append(masked).append("*").toString();
                ++i;
            }
        }

        MarkupText.useImageFont(g, 16777215, 16777215, 1);
        MarkupText.drawText(g, masked, 260, 165);
        String modeName = "";
        if (Game.wapMode) {
            modeName = "WAP";
        }
        else {
            modeName = "NET";
        }

        // The footer shows text 657 followed by the current mode name.
        MarkupText.drawAligned(g, new StringBuffer().append(Game.text(657)).append(modeName).toString(), 320, 330, 1);
        return;
    }

    public static boolean isAlphanumeric(String text) {
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            // Accepts only ASCII 48-57, 65-90 and 97-122, that is digits and unaccented letters.
            // An empty string returns true, and any other character, accented letters included,
            // returns false.
            if (((ch < 48) || (ch > 57)) && ((ch < 65) || (ch > 90)) && ((ch < 97) || (ch > 122))) {
                return false;
            }

            ++i;
        }

        return true;
    }

    public static void reset() {
        // Clears selection and credentials but leaves rememberLogin and state as they are.
        LoginMenu.selected = 0;
        LoginMenu.userName = null;
        LoginMenu.password = null;
        LoginMenu.statusText = null;
        return;
    }
}
