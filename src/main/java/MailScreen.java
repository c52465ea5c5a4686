/*
 * Drives a mail dialog with three panels chosen by panelMode: a paged, filterable mailbox list, a
 * compose form and a read view. paint and update are the per-frame entry points; each switches on
 * panelMode, and state can lay a popup menu (2) or a confirm prompt (3) over a panel. Mail rows
 * are "^"-joined strings of five fields (mail id, sender uid, sender name, a display column, flag
 * bits) kept in allMails and its filtered copy mailEntries. The selected row comes from Game's
 * page and row indices. Menu choices and confirms end in Game.net requests followed by
 * Game.showLoading.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MailScreen {
    // 邮件界面状态: 0=主界面, 2=弹出菜单, 3=确认选择
    public static byte state = (byte) 0;
    // 当前选中的邮件
    public static int selectedIndex = 0;
    /**
     * allMails holds every loaded mail row and mailEntries the rows shown after filtering; paint
     * rebuilds mailEntries from allMails, and update sets both to null when the list closes and
     * treats null mailEntries as a list not yet loaded.
     */
    public static Vector allMails = null, mailEntries = null;
    // 写信时的收件人信息
    public static String recipientName = "";
    public static int recipientId = 0;
    /**
     * Only cleared here, when the list closes after being reached from screen 64.
     */
    public static boolean listFiltered = false;
    private static Button friendsButton = new Button(15 + 190, 206);
    private static Button sendButton = new Button(205, 206);
    
    /**
     * Page buttons for the list; unlike the paging key, they stop at the first and last page
     * instead of wrapping.
     */
    private static Button prevButton = new Button(0xbe, 0xbf);
	
    private static Button nextButton = new Button(0xc0, 0xc1);
	
	/**
	 * Action the confirm state carries out: 0 claimGold, 1 claimItem, 2 item detail view, 3
	 * claimCrystal, 4 deleteMail. handleMenuAction sets it just before state becomes 3.
	 */
	private static byte pendingAction;

	/**
	 * Option code rows for ItemGrid's popup menu, interpreted by handleMenuAction (44 only closes
	 * it): row 0 for a picked gift in compose, rows 1 and 3 for the list from screens 64 and 79,
	 * and rows 2, 5 and 4 for the read view with an attachment, with pending coins, or with
	 * neither.
	 */
	private static int[][] menuActions = new int[][]
    		{{130, 131, 44}, {132, 136, 97, 133, 137, 44}, {136, 97, 138, 134, 135, 133, 44}, 
    		{132, 44}, {136, 97, 133, 44}, {136, 97, 134, 135, 133, 44}};
	/**
	 * Highlighted option in the confirm prompt; index 0 accepts and any other index cancels.
	 */
	private static int cursorIndex;
	/**
	 * Chooses the panel: 0 mailbox list, 1 compose, 2 read; paint also passes it to the tab bar as
	 * the selected tab.
	 */
	public static byte panelMode = 0;
	/**
	 * filterMode 0 shows all mail, 1 only rows with flag bit 64, 2 only rows without it;
	 * lastFilterMode keeps the filter last applied so paint can tell when to rebuild.
	 */
	private static int filterMode = 0, lastFilterMode = 0;
    /**
     * Focused compose field, 0 to 6 in the order of updateCompose's rect table, with 6 standing
     * for send; drawCompose and drawRead show the page label only while it is 2.
     */
    private static byte tabIndex = (byte) 0;
    
	/**
	 * Clears the compose form and the gift picked through ChatScreen, but leaves panelMode and
	 * state alone, so callers switch panels themselves.
	 */
	public static void resetCompose() {
		recipientName = "";
        recipientId = 0;
        tabIndex = (byte) 0;
        pageLines = null;
		goldAmount = 0;
        gemAmount = 0;
		ChatScreen.pickedSlot = -1;
		ChatScreen.pickedIcon = -1;
		ChatScreen.pickedSheet = -1;
		ChatScreen.pickedColor = 0;
		ChatScreen.pickedName = "";
		ChatScreen.pickedId = -1;
		ChatScreen.pickedKind = -1;
		ChatScreen.pickedCount = 0;
	}
	
	/**
	 * Back from the gift picker (51) to compose: entered again from the mailbox (64) when its
	 * list is loaded, as the list's options and paging ask previousScreen().
	 */
	static void showCompose() {
		if (mailEntries != null) {
			Game.setScreen(64);
		}
		Game.setScreen(63);
	}

	/**
	 * Lays out the compose panel at fixed coordinates that updateCompose's touch rectangles
	 * repeat, so moving a box here means editing both.
	 */
	public static void drawCompose(Graphics g) {
		g.setFont(Game.font);
        int h = g.getFont().getHeight();
        int x = 120, y = 80;
        // 邮寄给
        UiPainter.drawInfoRow(g, x, y, 180, 30, 0x00002, Game.text(1269), "^x" + recipientName + "^t");
        friendsButton.setBounds(15 + 365, 78, 80, 30);
        friendsButton.drawLabel(g, Game.text(1270));
        sendButton.setBounds(380 + Game.sprites.frameWidth(205) + 6, 78, 80, 30);
        sendButton.drawLabel(g, Game.text(1271));
        // 正文区域
        x = 120;
        y = 114;
        int mw = 450;
        int mh = 151;
        UiPainter.drawFramedRect(g, x, y, mw, mh, 223, -1, 262144, 8351853, 262144, false, -1);
        // 正文文字
        byte rowsPerPage = (byte) (146 / h);
        if(pageLines == null) {
    		Game.pageCount = 0;
    		Game.pageIndex = 0;
    	} else {
    		Game.pageCount = pageLines.length / rowsPerPage + (pageLines.length % rowsPerPage == 0 ? 0 : 1);
    	}
        // Draws only the current page's slice and stops early on a last page that is partly
        // filled.
        for (byte i = 0; i < rowsPerPage; i++) {
            if (pageLines == null || (i + Game.pageIndex * rowsPerPage) >= pageLines.length) {
                break;
            }
            GameUtils.drawText(g, 16777215, pageLines[i + Game.pageIndex * rowsPerPage], x + 8, y + 2 + i * h, 0);
        }
        if(Game.pageCount > 1 && tabIndex == 2) {
        	int x0 = 100, y0 = 330;
        	int w0 = 440, h0 = 22;
        	UiPainter.drawLabelLeft(g, Game.text(299) + (Game.pageIndex + 1) +"/" + Game.pageCount + ")", x0, y0, w0, h0, 333);
        }
        y += mh + 2;
        // 赠送物品标题
        MarkupText.useImageFont(g, 10813440, 10813440, -1);
        MarkupText.drawAligned(g, Game.text(300), x, y, 0);
        x += MarkupText.measureWidth(Game.text(300));
        // The gift line appears only once ChatScreen holds a picked item with a positive count.
        if (ChatScreen.pickedCount > 0) {
        	// 物品
            GameItem.drawIcon(g, x + 2, y + 2, ChatScreen.pickedIcon, ChatScreen.pickedSheet, 1,
                    false, false, ChatScreen.pickedSlot);
            // 名字
            MarkupText.useImageFont(g, ChatScreen.pickedColor, ChatScreen.pickedColor, -1);
            MarkupText.drawAligned(g, ChatScreen.pickedName + "X " + ChatScreen.pickedCount, x + 3
                    + 37, y + 2 + 16, 0);
        }
        // 金币
        int bx, by, bw, bh;
        bx = x = 120;
        by = y = 310;
        bw = 150;
        bh = 25;
        // Both amount rows reserve room for sprite frame 51 after their label and draw that frame
        // right after the label text.
        final int coinWidth = Game.sprites.frameWidth(51);
        UiPainter.drawInfoRow(g, bx, by, bw, bh, 5 + coinWidth, Game.text(301), goldAmount + "");
        Game.sprites.draw(g,51,x + MarkupText.measureWidth(Game.text(301)) + 2 + 1,y + 5, 0);
        // 主晶
        bx = x = 120 + 230;
        UiPainter.drawInfoRow(g, bx, by, bw, bh, 5 + coinWidth, Game.text(302), gemAmount + "");
        Game.sprites.draw(g,51,x + MarkupText.measureWidth(Game.text(302)) + 2 + 1,y + 5, 0);
        // 高亮当前触摸区域
        if(highlightRect[0] != 0) {
        	UiPainter.drawRoundedBorder(g, highlightRect[0], highlightRect[1], highlightRect[2], highlightRect[3]);
        }
        // 菜单选择
        if(state == 2) {
        	ItemGrid.paintMenu(g);
        }
	}
	// 获取当前邮件Index
	public static int getMailIndex() {
		int i = Game.pageIndex * Game.rowsPerPage + Game.rowIndex;
		if(i >= 0 && i < mailEntries.size()) {
			return i;
		} else {
			GameUtils.print(i + " MAIl-INDEXERROR " + mailEntries.size());
			return -1;
		}
	}
	public static void initMailPaging() {
		// Five rows per page, the same count paint draws and update's getTouchedRow tests.
		Game.initPaging(mailEntries.size(), 5);
	}
	/**
	 * Runs the option chosen in the popup menu. state is reset to 0 first so any choice closes the
	 * menu; options that need a yes/no prompt set state 3 and pendingAction again before
	 * returning.
	 */
	private static void handleMenuAction() {
		state = 0;
    	int index = ItemGrid.menuOptions[ItemGrid.menuIndex];
    	switch(index) {
    		case 44:
    			// 返回
        	break;
        	case 131:
        		ChatScreen.resetPicked();
        	break;
    		case 132: 
    			// 读信：清除标志位0并通知服务器
        		String[] str = GameUtils.splitWithCount((String)mailEntries.elementAt(getMailIndex()), "^", 5);
        		int flag = Integer.parseInt(str[4]);
        		str[4] = (String.valueOf(flag & ~0x000000001));
            	selectedFlags = flag & ~0x000000001;
            	mailEntries.setElementAt(GameUtils.join(str), getMailIndex());
        		// 服务器端
        		Game.net.readMail(Integer.parseInt(str[0]));
        		Game.showLoading();
        		if(Game.previousScreen() == 64)return;
            break;
            // A reply takes the recipient from the selected list row when reached from screen 64,
            // otherwise from the mail being read; mail whose flags have bit 64 set cannot be
            // answered.
            case 136: // 回信
    			// 检查系统邮件
            	str = GameUtils.splitWithCount((String)mailEntries.elementAt(getMailIndex()), "^", 5);
            	int uid = 0;
            	if(Game.isFromScreen(64)) {
            		int flags = Integer.parseInt(str[4]);
            		if((flags & 64) != 0) {
            			Game.showMessage(Game.text(303));
            			return;
            		}
            		recipientName = str[2];
            	    recipientId = Integer.parseInt(str[1]);
            	} else {
            		if((selectedFlags & 64) != 0) {
            			Game.showMessage(Game.text(303));
            			return;
            		}
            		recipientName = senderName;
            	    recipientId = selectedUid;
            	}
        		panelMode = 1;
        		Game.setScreen(63);
            	return;
            case 130:
    			ChatScreen.enterFriendView();
            return;
            // Adding the hero's own uid is refused with a message before any request is sent.
            case 97: // 好友：通过UID送去服务器
            	uid = 0;
            	if(Game.isFromScreen(64)) {
            		str = GameUtils.splitWithCount((String)mailEntries.elementAt(getMailIndex()), "^", 5);
            		uid = Integer.parseInt(str[1]);
            		if(uid == Game.hero.entityId) {
            			Game.showMessage(Game.text(183));
            			return;
            		}
            	} else {
            		uid = selectedUid;
            		if(uid == Game.hero.entityId) {
            			Game.showMessage(Game.text(183));
            			return;
            		}
            	}
            	Game.net.addFriend(uid);
            break;
            case 133: // 领取物品
        		state = 3;
        		cursorIndex = 0;
        		pendingAction = 1;
            return;
            case 137:
        		state = 3;
        		cursorIndex = 0;
        		pendingAction = 4;
            return;
            // Needs an item quantity or pending coins. When crystals are also pending, the claim
            // goes through confirm action 0, whose prompt names the crystal amount, instead of
            // being sent at once.
            case 134: // 领取金币
            	if(itemQuantity > 0 || pendingCoins > 0) {
            		if(pendingGems > 0) {
            			state = 3;
                		cursorIndex = 0;
                		pendingAction = 0;
            		} else {
            			Game.net.claimGold(itemIndex);
            			Game.showLoading();
            		}
            	} else {
        			Game.showMessage(Game.text(304));
        		}
            return;
            case 135: // 领取主晶
            	if(pendingGems > 0) {
            		state = 3;
            		cursorIndex = 0;
            		pendingAction = 3;
            	} else {
    				Game.showMessage(Game.text(304));
    			}
            return;
            // Opens the attachment's detail view; setting an empty description marks that item
            // info was requested, so the server is asked only the first time.
            case 138:
            	ItemGrid.currentItem = attachment;
    			ItemGrid.showItemDetail(false, null, null);
    			if(attachment.description == null) {
    				attachment.description = "";
    				Game.net.requestItemInfo(attachment.typeId);
    			}
            	state = 3;
        		cursorIndex = 0;
        		pendingAction = 2;
            return;
    	}
	}
	/**
	 * Handles popup menu input. A number key picks option n-1 and runs it at once, e.g. a
	 * numberKey value of 3 selects index 2 when there are at least three options; key 196608 runs
	 * the highlighted option and key 262144 closes the menu without an action.
	 */
	private static void updateMenu() {
        if (ItemGrid.menuOptions == null) {
            return;
        }
        int count = ItemGrid.menuOptions.length;
        ItemGrid.touchMenu(count, 0);
        ItemGrid.moveMenuCursor(count);
        int sel = Game.numberKey() - 1;
        if (sel >= 0 && sel < count) {
            ItemGrid.menuIndex = sel;
            handleMenuAction();
		} else if (Game.isKeyPressed(196608)) {
            handleMenuAction();
		} else if (Game.isKeyPressed(262144)) {
            state = 0;
        }
    }
	/**
	 * Copy of the last touched compose rectangle, drawn as a border; index 0 being 0 means none.
	 */
	private static int[] highlightRect = {0,0,0,0};
	
	// 写信界面输入处理
    public static void updateCompose() {
    	// Touch areas in the same order as tabIndex values; the last entry stands for send and has
    	// zero size.
    	final int[][] rect = new int[][] {{120 + MarkupText.measureWidth(Game.text(1269)), 80, 180, 30}, // 邮寄给
    			{15 + 365, 78, 80, 30},
    			{120, 114, 450, 151}, // 正文区域
    			{0 + 120, 0 + 267, 0 + 450, 0 + 30 + 12}, // 赠送物品
    			{0 + 120 + MarkupText.measureWidth(Game.text(301)), 0 + 310, 150, 25}, // 金币
    	        {0 + 350 + MarkupText.measureWidth(Game.text(302)), 0 + 310, 150, 25}, // 主晶
    	        {0, 0, 0, 0}
    	};
        int b = 0;
        // Both on-screen buttons are checked before the menu state, so they react even while the
        // gift menu is open.
        if (sendButton.updateState()) {
            trySendMail();
        }
        if (friendsButton.updateState()) {
            Game.prepareRequest();
            Game.net.requestList((byte) 2, 0, PlayerMenu.rowCounts[0]);
            Game.showLoading();
        }
        // 进入选择界面
        if(state == 2) {
        	updateMenu();
        	return;
        }
        // 选择Tab
        int tab = tabIndex;
        Game.touchFire = false;
        // A touch on the focused field sets touchFire; a touch on another field only moves the
        // focus and records its rectangle for highlighting.
        b = 0; if(b < rect.length) do {
            if (!Game.isTouched(rect[b])) {
                continue;
            }
            if (tab == b) {
            	Game.touchFire = true;
	        } else {
	        	for(int i = 0; i < 4; i++) {
	        		highlightRect[i] = rect[b][i];
	        	}
	            tabIndex = (byte) b;
	        }
            break;
        } while (++b < rect.length);
        // 左右键在0、1之间切换
        if (tabIndex == (byte) 0 && Game.isKeyPressed(64 + 8192)) {
        	tabIndex++;
        } else if (tabIndex == 1 && Game.isKeyPressed(4096 + 16)) {
        	tabIndex--;
        }
        // These keys step tabIndex through all seven fields with wraparound, e.g. stepping down
        // from 0 gives 6 and stepping up from 6 gives 0.
        if (Game.isKeyPressed(4 + 16384)) {
        	if (--tabIndex < (byte) 0) {
        		tabIndex = (byte) 6;
        	}
        } else if (Game.isKeyPressed(256 + 32768)) {
        	if (++tabIndex >= (byte) 7) {
        		tabIndex = (byte) 0;
        	}
        } else if (Game.isKeyPressed(32 + 65536)) {
            // 确认键
            switch (tabIndex) {
                case 0: // 收件人
                	InputForm.showDialog((byte) 24);
                break;
                case 2: // 正文
		        	InputForm.showDialog((byte) 25);
                break;
                case 4: // 金币
                	InputForm.showDialog((byte) 26);
                break;
                // With a gift already picked, the confirm key opens menu row 0 instead of picking
                // again; otherwise it calls ChatScreen.enterFriendView.
                case 3: // 赠送物品
	            	if(ChatScreen.pickedCount > 0) {
	            		ItemGrid.menuIndex = 0;
    					ItemGrid.menuOptions = menuActions[0];
	            		state = 2;
	            		return;
	            	}
        			ChatScreen.enterFriendView();
                break;
                case 5: // 主晶
		        	InputForm.showDialog((byte) 27);
                break;
                case 1:
                	Game.prepareRequest();
                	Game.net.requestList((byte) 2, 0, PlayerMenu.rowCounts[0]);
                    Game.showLoading();
                break;
                case 6: // 发送
                    trySendMail();
                break;
            }
            return;
        } else if (Game.isKeyPressed(1024)) {
            // The page key cycles through the body pages and wraps to the first after the last.
            if (++Game.pageIndex >= Game.pageCount) {
            	Game.pageIndex = 0;
            }
        } else if (Game.isKeyPressed(262144)) {
            resetCompose();
            // Mail paging is rebuilt only when returning to screen 64, because closing compose
            // would otherwise leave its page count in Game.
            if(Game.previousScreen() == 64) {
        		initMailPaging();
        	}
            panelMode = 0;
            highlightRect[0] = 0;
            Game.closeScreen();
        } else if (Game.isKeyPressed(131072 + 65536)) {
            trySendMail();
            return;
        }
    }
	/**
	 * Read panel input; the menu and confirm states take all input first. Fire or a tap on the
	 * body opens the menu only when the previous screen is 64.
	 */
	public static void updateRead() {
		if(state == 2) {
        	updateMenu();
        	return;
        } else if(3 == state) {
        	updateConfirm();
        	return;
       	}
       	if (Game.isKeyPressed(1024)) {
            if (++Game.pageIndex >= Game.pageCount) {
            	Game.pageIndex = 0;
            }
        } else if (Game.isKeyPressed(262144)) {
            resetRead();
            if(Game.previousScreen() == 64 || Game.previousScreen() == 79) {
        		initMailPaging();
        	}
            Game.closeScreen();
            return;
        } else if (Game.isKeyPressed(131072 + 65536) || 
        		(Game.tappedIn(120, 114, 450, 151))) {
	        // Row 2 is used whenever an attachment exists, otherwise row 5 when coins are pending,
	        // else row 4.
	        if(Game.previousScreen() == 64) {
            	ItemGrid.menuIndex = 0;
            	if(attachment != null) {
            		ItemGrid.menuOptions = menuActions[2];
            	} else if(pendingCoins > 0) {
            		ItemGrid.menuOptions = menuActions[5];
            	} else {
            		ItemGrid.menuOptions = menuActions[4];
            	}
	            state = 2;
	        } 
        }
	}
	/**
	 * In the detail view (action 2), fire or back just leaves and other input scrolls the detail.
	 * Otherwise a yes/no list is handled: touching the highlighted option fires it, touching
	 * another moves the cursor, up and down wrap, and fire on option 0 sends the pending request
	 * while any other option only closes the prompt.
	 */
	private static void updateConfirm() {
		if(pendingAction == 2) {
			if (Game.isKeyPressed(65536 + 131072)) {
				state = 0;
				return;
	        }
			if (Game.isKeyPressed(262144)) {
				state = 0;
				return;
	        }
			ItemGrid.scrollDetail(true);
			return;
		}
		int count = Game.confirmOptions.length;
        int optionCount = count;
        count = Game.touchedOption(count, 0);
        if (count != -1) {
            if (cursorIndex == count) {
            	Game.touchFire = true;
            } else {
            	cursorIndex = count;
                Game.highlightTimer = 3;
            }
        }
        if (Game.isKeyPressed(4 + 16384)) {
        	cursorIndex--;
            cursorIndex = cursorIndex < 0 ? optionCount - 1 : cursorIndex;
            return;
        } else if (Game.isKeyPressed(256 + 32768)) { 
        	cursorIndex++;
            cursorIndex = cursorIndex > optionCount - 1 ? 0 : cursorIndex;
            return;
        } else if (Game.isKeyPressed(131072 + 65536)) {
        	if(cursorIndex == 0) {
        		if(pendingAction == 0) {
        			Game.net.claimGold(itemIndex);
        		} else if(pendingAction == 1) {
        			String[] str = GameUtils.splitWithCount((String)mailEntries.elementAt(getMailIndex()), "^", 5);
        			Game.net.claimItem(Integer.parseInt(str[0]));
        		} else if(pendingAction == 3) {
        			Game.net.claimCrystal(itemIndex);
        		} else if(pendingAction ==4) {
        			// Deletion is followed by a refresh request so the list is reloaded.
        			Game.net.deleteMail();
        			Game.net.refreshMail();
        		}
        		state = 0;
        		Game.showLoading();
        	} else {
        		state = 0;
        	}
        }
	}
	/**
	 * Flags of the mail being read, used by the reply check when not coming from screen 64.
	 */
	private static int selectedFlags = 0;
	/**
	 * senderName is shown in the read view and becomes the reply recipient; messageBody is the
	 * body text drawn there.
	 */
	public static String senderName = "", messageBody = "";
	public static String[] pageLines;
	/**
	 * goldAmount and gemAmount are the amounts entered in compose; pendingCoins and pendingGems
	 * are what the read mail carries for claiming.
	 */
	public static int goldAmount = 0, pendingCoins = 0;
	public static int gemAmount = 0, pendingGems = 0;;
	/**
	 * Positive means the read mail has an attachment to draw; values above 1 add a count after its
	 * name.
	 */
	public static byte itemQuantity = 0;
	/**
	 * Sender uid of the mail being read, used for reply and add-friend when not coming from screen
	 * 64.
	 */
	public static int selectedUid = 0;
	/**
	 * Passed to claimGold and claimCrystal.
	 */
	public static int itemIndex = 0;
	public static GameItem attachment = null;
	/**
	 * Draws the read panel in the same frame layout as compose, then the popup menu or confirm
	 * prompt when state asks for one.
	 */
	public static void drawRead(Graphics g) {
		g.setFont(Game.font);
        int h = g.getFont().getHeight(), x = 120, w0, y = 80;
        // 发件人
        MarkupText.useImageFont(g, 10813440, 10813440, -1);
        w0 = 180;
        int h0 = 30;
        UiPainter.drawInfoRow(g, x, y, w0, h0, 0x00002, Game.text(311), "^x" + senderName + "^t");
        // 正文区域
        x = 120;
        y = 114;
        w0 = 450;
        final int h1 = 151;
        UiPainter.drawFramedRect(g, x, y, w0, h1, 223, -1, 262144, 8351853, 262144, false, -1);
        // 正文文字
        byte rowsPerPage = (byte) (146 / h);
        if(messageBody == null) {
    		Game.pageCount = 0;
    		Game.pageIndex = 0;
    	} else {
    		Game.pageCount = messageBody.length() / rowsPerPage + (messageBody.length() % rowsPerPage == 0 ? 0 : 1);
    	}
        MarkupText.useImageFont(g, 16777215, -13032703, -1);
        // Body text is wrapped to the frame width less 18 pixels and drawn scrolling inside the
        // frame.
        UiPainter.drawScrollingText(g, messageBody, TextLayout.wrapText(messageBody, w0 - 18), (x + 6), (y + 4), w0, (h1 - 8), (h1 / g.getFont().getHeight()), 4, false);
        
        if(Game.pageCount > 1 && tabIndex == 2) {
        	int x0 = 100, y0 = 330;
        	w0 = 440;
        	h0 = 22;
        	UiPainter.drawLabelLeft(g, Game.text(299) + (Game.pageIndex + 1) +"/" + Game.pageCount + ")", x0, y0, w0, h0, 333);
        }
       	// 物品标题
        x = 120;
        y = y + 150 + 3;
        final int clipY = y;
        MarkupText.useImageFont(g, 10813440, 10813440, -1);
        MarkupText.drawAligned(g, Game.text(300), x, y, 0);
        x += MarkupText.measureWidth(Game.text(300));
        // attachment must be set whenever itemQuantity is positive, since it is drawn without a
        // null check.
        if (itemQuantity > 0) {
            attachment.drawWithCount(g, x, clipY, attachment.count, false, true);
            x += 37;
            attachment.drawHeader(g, x, clipY, 256, 36, 4);
            // 堆叠物品显示个数
            if(itemQuantity > 1) {
            	String name = attachment.name;
            	if (attachment.bonusLevel > 0) {
            		name += "+" + attachment.bonusLevel;
                }
                if (attachment.kind == 1 && attachment.requiredLevel > 0) {
                    name += " " + attachment.requiredLevel + Game.text(321);
                }
                w0 = MarkupText.measureWidth(name);
                MarkupText.setBitmapGap(2);
                MarkupText.drawAligned(g, itemQuantity + "", x + w0, clipY, 0);
                MarkupText.setMode((byte) 1);
            }
        }
        int bx, by, bw, bh;
        bx = x = 120;
        by = y = clipY + 43;
        bw = 150;
        bh = 25;
        final int coinWidth = Game.sprites.frameWidth(51);
        UiPainter.drawInfoRow(g, bx, by, bw, bh, 5 + coinWidth, Game.text(323), pendingCoins + "");
        Game.sprites.draw(g,51,x + MarkupText.measureWidth(Game.text(323)) + 2 + 1,y + 5, 0);
        bx = x = 120 + 230;
        UiPainter.drawInfoRow(g, bx, by, bw, bh, 5 + coinWidth, Game.text(322), pendingGems + "");
        Game.sprites.draw(g,51,x + MarkupText.measureWidth(Game.text(322)) + 2 + 1,y + 5, 0);
        // 菜单选择
        if(state == 2) {
        	ItemGrid.paintMenu(g);
        	return;
        } else if(3 == state) {
        	drawConfirm(g);
        	return;
        }
	}
	/**
	 * Draws the prompt for pendingAction; the detail view (action 2) replaces the dialog entirely.
	 */
	private static void drawConfirm(Graphics g) {
		String prompt = "";
		if(pendingAction == 2) {
			ItemGrid.paintDetail(g, 0, 0, -1, true);
			return;
		} 
		if(pendingAction == 0) {
			prompt = GameUtils.formatOne(Game.text(324), String.valueOf(pendingGems));
		} else if(pendingAction == 1) {
			String[] str = GameUtils.splitWithCount((String)mailEntries.elementAt(getMailIndex()), "^", 5);
			byte flag = Byte.parseByte(str[4]);
			// Mail whose flags have neither bit 2 nor bit 4 gets prompt 326, the rest 325; the
			// list uses the same bits to choose its last column.
			if((flag & 2) == 0 && (flag & 4) == 0) {
        		prompt = Game.text(326);
			} else {
        		prompt = Game.text(325);
			}
		} else if(pendingAction == 3) {
			prompt = Game.text(327);
		} else if(pendingAction == 4) {
			prompt = Game.text(328);
		}
		UiPainter.drawIndexedDialog(g, prompt, Game.confirmOptions, cursorIndex, 300, true, Game.text(0, 177), true);
	}
	/**
	 * Draws the dialog frame and the two tabs, then the panel chosen by panelMode; on the list
	 * panel the popup menu or confirm prompt goes on top.
	 */
	public static void paint(Graphics g) {
		UiPainter.drawDialog(g, true, 4, 5, Game.text(1254));
		UiPainter.drawTabBar(g, 211, 10, 65, 580, 280, 20, panelMode, new String[]{Game.text(1253), Game.text(1252)}, 4);
    	switch(panelMode) {
    		case 0:
    	        int h = 20;
    	        int x = 120, y = 110, w0 = 440, h0 = 180;
    	        UiPainter.drawSingleSegment(g, x, y, w0, h0, 0x0005);
    	        MarkupText.useImageFont(g, -4426732, -13032703, 0x000004);
    	        // 显示标头
    	        MarkupText.drawAligned(g, Game.text(311), 150, 80, 0);
    	        MarkupText.drawAligned(g, Game.text(313), 300, 80, 0);
    	        MarkupText.drawAligned(g, Game.text(314), 450, 80, 0);
    	        // 邮件列表
    	        int firstRow = Game.pageIndex * Game.rowsPerPage;
	        	h = 36;
	        	int k, index;
	        	x = 121;
	        	// The highlight follows Game.rowIndex at 36 pixels per row, starting at y 110.
	        	y += Game.rowIndex * h + 1;
	        	w0 = 438;
	        	h0 = h - 2;
	        	// Highlighted current mail
	        	UiPainter.drawRoundedBorder(g, x, y, w0, h0);
	        	// 按过滤条件重建列表
	        	if((filterMode != lastFilterMode || filterMode != 0) && allMails != null) {
	        		lastFilterMode = filterMode;
	        		mailEntries.removeAllElements();
		            int size = allMails.size();
		            k = 0; if(k < size) do {
		            	byte flag = Byte.parseByte(GameUtils.splitWithCount((String)allMails.elementAt(k), "^", 5)[4]);
		            	switch(filterMode) {
		            	case 0:
		            		mailEntries.addElement(allMails.elementAt(k));
		            	break;
		            	case 1:
		            		if((flag & 64) != 0) {
		            			mailEntries.addElement(allMails.elementAt(k));
		            		}
		            	break;
		            	case 2:
		            		if((flag & 64) == 0) {
		            			mailEntries.addElement(allMails.elementAt(k));
		            		}
		            	break;
		            	}
		            } while (++k < size);
	        	}
	        	final int size = mailEntries.size();
	        	// At most five rows, stopping at the end of mailEntries on the last page.
	        	k = 0; if(k < 5) do {
    	        	index = k + firstRow;
    	        	if (index >= size) {
                        break;
                    }
    	            String[] fields = GameUtils.splitWithCount((String)mailEntries.elementAt(index), "^", 5);
                    byte flags = Byte.parseByte(fields[4]);
                    // Flag bit 1 selects a different colour pair for the row.
                    if((flags & 1) != 0) {
            	    	MarkupText.useImageFont(g, 48401, 16179625, -1);
            	    } else {
            	    	MarkupText.useImageFont(g, 16179625, 16179625, -1);
            	    }
                    String sender = fields[2];
                    int id = Integer.parseInt(fields[1]);
                    // Mail sent by the hero shows text 315 in place of the sender name.
                    if(id == Game.hero.entityId) {
                    	sender = Game.text(315);
                    }
                    MarkupText.setMode((byte) 0);
                    MarkupText.drawAligned(g, sender, 150, 110 + h * k + 4, 0);
                    if((flags & 2) != 0 || (flags & 4) != 0) {
            	    	MarkupText.drawAligned(g, Game.text(316), 450, 110 + h * k + 4, 0);
            	    } else {
            	    	MarkupText.drawAligned(g, Game.text(173), 450, 110 + h * k + 4, 0);
            	    }
                    MarkupText.drawAligned(g, fields[3], 300, 110 + h * k + 4, 0);
                    MarkupText.setMode((byte) 1);
    	        } while (++k < 5);
	        	// 过滤按钮
	        	h = 294;
	        	x = 120;
	        	w0 = Game.sprites.frameWidth(221);
	        	h0 = Game.sprites.frameHeight(221);
	        	int spac = MarkupText.measureWidth(Game.text(416));
	        	int ofy = MarkupText.textHeight(Game.text(416));
	        	final int[] filterTexts = new int[] {416,1255,1256};
	        	// The button for the current filterMode uses frame 220 and the others 221; update
	        	// tests taps at the same x positions.
	        	k = 0; if(k < 3) do {
	        		if(k == filterMode) {
	        			UiPainter.drawIconText(g, 220, x + (w0 + spac) * k, 294, Game.text(filterTexts[k]));
	        		} else {
	        			UiPainter.drawIconText(g, 221, x + (w0 + spac) * k, 294, Game.text(filterTexts[k]));
	        		}
	        	} while (++k < 3);
	        	// Shows the count of all loaded mail against 20, not the filtered count.
	        	MarkupText.drawText(g, Game.text(1257) + "(" + allMails.size() + "/" + 20 +")",
	        			(x + (w0 + spac) * k + w0), h + h0 - ofy);
	        	prevButton.setBounds(600, 140, 30, 40);
	        	prevButton.draw(g);
	        	nextButton.setBounds(600, 210, 30, 40);
	        	nextButton.draw(g);
	        	if(state == 2) {
		        	ItemGrid.paintMenu(g);
		        	return;
		        } else if(3 == state) {
		        	drawConfirm(g);
		        	return;
		       	}
        	break;
        	case 1: drawCompose(g); break;
        	case 2: drawRead(g); break;
    	}
	}
    /**
     * Per-frame input. Taps on the left tabs switch panels first, and tapping the list tab before
     * a list exists asks the server for mail instead of switching. The selected panel then handles
     * input.
     */
    public static void update() {
    	final int ty = 85, pwh = Game.sprites.frameWidth(211), phh = Game.sprites.frameHeight(211), t1y = 105 + phh;
    	if(Game.tappedIn(10, ty, pwh, phh) && mailEntries == null) {
    		// compose opened from a player (command 103): the list comes with the reply
    		Game.net.refreshMail();
    		Game.showLoading();
    	} else if(Game.tappedIn(10, ty, pwh, phh)) {
    		// 邮件列表
    		panelMode = 0;
    		initMailPaging();
    	}
    	if(Game.tappedIn(10, t1y, pwh, phh)) {
    		// 写信
    		panelMode = 1;
    	}
    	switch(panelMode) {
    		case 0:
    			
    			if(state == 2) {
    	        	updateMenu();
    	        	return;
    	        } else if(3 == state) {
    	        	updateConfirm();
    	        	return;
    	       	}
    			int filterWidth = Game.sprites.frameWidth(221);
    			int filterHeight = Game.sprites.frameHeight(221);
    			int spac = MarkupText.measureWidth(Game.text(416));
	        	int x = 120;
    			int y = 110;
    			int w1 = 440;
    			int h0 = 36;
		        int count = 5;
		        // A second touch on the highlighted row fires it; a touch on another row moves the
		        // highlight.
		        count = Game.getTouchedRow(count, x, y, w1, h0);
		        if (count != -1) {
		            if (Game.rowIndex == count) {
		            	Game.touchFire = true;
		            } else {
		            	Game.rowIndex = count;
		                Game.highlightTimer = 3;
		            }
		        }
		        y = 294;
		        int k = 0; if(k < 3) do {
		        	if(Game.tappedIn(x + (filterWidth + spac) * k,
			            		y, filterWidth, filterHeight)) {
			        	filterMode = k;
			        }
		        } while (++k < 3);
		        
    			// The menu row depends on the previous screen: row 1 for 64, row 3 for 79; for any
    			// other screen menuOptions keeps whatever it held.
    			if (Game.isKeyPressed(65536 + 131072)) {
	        		if(getMailIndex() == -1) {
	        			return;
	        		}
    		        selectedIndex = getMailIndex();
    				ItemGrid.menuIndex = 0;
    		        if(Game.previousScreen() == 64) {
    		        	ItemGrid.menuOptions = menuActions[1];
    		        } else if(Game.previousScreen() == 79) {
				        ItemGrid.menuOptions = menuActions[3];
    		        }
		            state = 2;
	        	} else if(Game.isKeyPressed(262144)) {
    				if(Game.isFromScreen(64)) {
    					listFiltered = false;
    				}
			        allMails = null;
		        	mailEntries = null;
		            Game.closeScreen();
		        }
	            // The page buttons clamp at the first and last page.
	            if(prevButton.updateState()) {
	        	    if(Game.pageIndex > 0) {
	        	        Game.pageIndex--;
	        	    }
	            }
	            if(nextButton.updateState()) {
	        	    if(Game.pageIndex < Game.pageCount - 1) {
	        	        Game.pageIndex++;
	        	    }
	            }
	            break;
    		case 1:
    			updateCompose();
    		break;
    		case 2:
    			updateRead();
    		break;
    	}
    }
	/**
	 * Clears the read state and the compose inputs and returns to the list panel; it does not
	 * touch the gift picked in ChatScreen, so trySendMail also calls resetPicked.
	 */
	public static void resetRead() {
		recipientName = "";
        recipientId = 0;
        pageLines = null;
		goldAmount = 0;
        gemAmount = 0;
        panelMode = 0;
        attachment = null;
        pendingCoins = 0;
        pendingGems = 0;
        itemQuantity = 0;
	}
    /**
     * Checks in order: a recipient, a non-empty body, goldAmount not above MapUnit.lastTotal, and
     * not gold and gemAmount together. The first failure shows its message and nothing is sent.
     */
    private static void trySendMail() {
    	if(recipientName.equals("")) {
    		Game.showMessage(Game.text(305));
    		return;
    	}
    	if(pageLines == null || pageLines.length == 0) {
    		Game.showMessage(Game.text(306));
    		return;
    	}
		if(goldAmount > MapUnit.lastTotal) {
			Game.showMessage(Game.text(307));
    		return;
		}
		if(goldAmount > 0 && gemAmount > 0) {
			Game.showMessage(Game.text(308));
    		return;
		}
		Game.net.sendMail();
		Game.showLoading();
		// resetRead clears compose fields too (recipient, body, amounts); the gift goes with it.
		resetRead();
		ChatScreen.resetPicked();
        Game.leaveScreen();
        return;
    }
}
