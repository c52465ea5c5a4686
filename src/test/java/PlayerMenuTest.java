import static org.junit.Assert.assertEquals;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The player menu (MenuScreen5): job 14 acting on another player through the command list of
 * state 72 (openList, the hook a player reply calls), job 15 friends and records lists, job 16
 * team kick/leave/disband, job 31 server tables (TableMenu) row actions, job 32 the activity page.
 */
public class PlayerMenuTest {
  private static final int BOB = 7002;

  /** Opens the command list for this player with these commands and picks command n (1-based). */
  private static void choose(Object player, int[] commands, int n) throws Throwable {
    GameHarness.call("MenuScreen5", "openList", player, commands);
    assertEquals(72, GameHarness.call("Game", "getState"));
    GameHarness.key(Canvas.KEY_NUM0 + n);
  }

  /** Answers the open yes/no confirmation with yes (it starts on no). */
  private static void confirmYes() throws Throwable {
    assertEquals(2, GameHarness.get("MenuScreen5", "state"));
    GameHarness.key(GameHarness.action(Canvas.UP));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  /** Opens the menu's list of this type over the world, as a list reply leaves it. */
  private static void showList(int type, Vector<Object> rows) throws Throwable {
    GameHarness.set("MenuScreen5", "optionItems", rows);
    GameHarness.call("Game", "resetPaging");
    GameHarness.call("MenuScreen5", "open", 0, false);
    GameHarness.call("MenuScreen5", "setMenuType", (byte) type);
  }

  private static void assertIds(GameHarness.Packet p, int code, int... ints) {
    assertEquals(code, p.code);
    for (int v : ints) {
      assertEquals(v, p.s32());
    }
  }

  private static void assertList(GameHarness.Packet p, int kind) {
    assertEquals(600, p.code);
    assertEquals(kind, p.u8());
    assertEquals(0, p.s32());
    assertEquals(5, p.s32());
  }

  @Test(timeout = 120000)
  public void commandsOnAnotherPlayerSendTheirRequests() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    Object bob = SocialSetup.player(BOB, "bob");
    int[] commands = {96, 97, 98, 99, 102, 104, 100, 103};
    choose(bob, commands, 1);
    assertIds(server.next(20), 611, BOB);
    choose(bob, commands, 2);
    assertIds(server.next(20), 612, BOB);
    choose(bob, commands, 3);
    assertIds(server.next(20), 613, BOB);
    choose(bob, commands, 4);
    assertIds(server.next(20), 614, SocialSetup.HERO, BOB);
    choose(bob, commands, 5);
    assertIds(server.next(20), 617, BOB);
    choose(bob, commands, 6);
    assertIds(server.next(20), 618, BOB);
    // a duel needs permission 16 from the server
    GameHarness.set("Game", "messageOpen", false);
    choose(bob, commands, 7);
    assertEquals("0:316", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    GameHarness.set("Game", "permissionMask", (Integer) GameHarness.get("Game", "permissionMask") | 16);
    choose(bob, commands, 7);
    assertIds(server.next(20), 615, SocialSetup.HERO, BOB);
    // refused on oneself: no friend request, message 186
    GameHarness.set("Game", "messageOpen", false);
    choose(GameHarness.get("Game", "hero"), commands, 1);
    assertEquals("1:186", GameHarness.get("Game", "message"));
    // mail opens the compose screen addressed to the player
    GameHarness.set("Game", "messageOpen", false);
    choose(bob, commands, 8);
    assertEquals(63, GameHarness.call("Game", "getState"));
    assertEquals("bob", GameHarness.get("MailScreen", "recipientName"));
    assertEquals(BOB, GameHarness.get("MailScreen", "recipientId"));
    assertEquals((byte) 1, GameHarness.get("MailScreen", "panelMode"));
    // profile, last: it returns to the world
    choose(bob, new int[] {94}, 1);
    assertIds(server.next(20), 610, BOB);
    SocialSetup.noErrors();
  }

  @Test(timeout = 120000)
  public void friendsAndRecordsLists() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    Vector<Object> friends = new Vector<>();
    friends.add(SocialSetup.player(BOB, "bob"));
    showList(0, friends);
    // remove friend: command 3 (113), confirmed; the list is asked for again
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM3);
    confirmYes();
    assertIds(server.next(20), 630, BOB);
    assertList(server.next(20), 2);
    // next tab: the records list (kind 3)
    GameHarness.key(GameHarness.action(Canvas.RIGHT));
    assertEquals(1, ((Number) GameHarness.get("MenuScreen5", "menuType")).intValue());
    assertList(server.next(20), 3);
    Vector<Object> records = new Vector<>();
    records.add(SocialSetup.player(7005, "rec"));
    showList(1, records);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM2);
    assertIds(server.next(20), 619, 7005);
    assertList(server.next(20), 3);
    SocialSetup.noErrors();
  }

  @Test(timeout = 120000)
  public void teamKickLeaveAndDisband() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    Object hero = GameHarness.get("Game", "hero");
    Object bob = SocialSetup.player(BOB, "bob");
    int[] commands = {105, 106, 107};
    // not in a team (MapUnit.selectedIndex -1) and not its leader (modifierB 2)
    choose(bob, commands, 1);
    assertEquals("1:466", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    choose(bob, commands, 2);
    assertEquals("0:172", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    GameHarness.set("MapUnit", "selectedIndex", 0);
    GameHarness.setOn(hero, "modifierB", (byte) 2);
    try {
      // the confirmation starts on "no": FIRE alone sends nothing
      choose(bob, commands, 1);
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(0, GameHarness.get("MenuScreen5", "state"));
      choose(bob, commands, 1);
      confirmYes();
      assertIds(server.next(20), 631, BOB);
      choose(bob, commands, 2);
      confirmYes();
      assertEquals(632, server.next(20).code);
      choose(bob, commands, 3);
      confirmYes();
      assertEquals(633, server.next(20).code);
    } finally {
      GameHarness.set("MapUnit", "selectedIndex", -1);
    }
    SocialSetup.noErrors();
  }

  @Test(timeout = 120000)
  public void serverTableRowActions() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    GameHarness.call("ChatScreen", "clearLists");
    // a ranking table (type 4) as its reply lays it out: columns, rows, actions and their labels
    GameHarness.call("TableMenu", "clear");
    GameHarness.set("TableMenu", "listKind", 1);
    GameHarness.call("TableMenu", "setLayout", new String[] {"n", "i", "p"}, new int[] {2, 1, 1}, 4);
    GameHarness.call("TableMenu", "addRow", new String[] {"bob", "1", "300"}, BOB);
    GameHarness.call("TableMenu", "addRow", new String[] {"hero", "2", "200"}, SocialSetup.HERO);
    GameHarness.set("TableMenu", "listId", 5);
    GameHarness.set("TableMenu", "title", "t");
    GameHarness.set("TableMenu", "headerText", "h");
    GameHarness.set("TableMenu", "actionCodes", new int[] {1, 2, 3, 4});
    GameHarness.set("TableMenu", "menuItems", new String[] {"a", "b", "c", "d"});
    GameHarness.set("TableMenu", "state", 0);
    GameHarness.set("Game", "socialMode", 0);
    GameHarness.set("TableMenu", "scrollBar", GameHarness.create("ScrollList",
        GameHarness.get("TableMenu", "originX"), GameHarness.get("TableMenu", "originY"),
        GameHarness.get("TableMenu", "width"), GameHarness.get("TableMenu", "rowHeight"), 2, 6, 2));
    GameHarness.call("TableMenu", "refreshScroll");
    GameHarness.call("Game", "setScreen", 82);
    // row 0 (bob): action 1 goes back to the server with the table and row ids
    tableAction(0, 0);
    GameHarness.Packet p = server.next(20);
    assertIds(p, 806, 5, 1, BOB, 1, 0);
    tableAction(0, 2);
    assertIds(server.next(20), 636, BOB);
    tableAction(0, 3);
    assertEquals(5, GameHarness.get("ChatScreen", "category"));
    SocialSetup.submit("gg");
    p = server.next(20);
    assertEquals(902, p.code);
    assertEquals(BOB, p.s32());
    assertEquals(5, p.u8());
    // row 1 is the hero: no invitation to oneself (message 183)
    tableAction(1, 2);
    assertEquals("1:183", GameHarness.get("Game", "message"));
    SocialSetup.noErrors();
  }

  /** Two taps on the row (a touch list) open its action menu; DOWN to action index n, FIRE. */
  private static void tableAction(int row, int n) throws Throwable {
    int y = (Integer) GameHarness.get("TableMenu", "originY") + 38 * row + 10;
    GameHarness.tap(150, y);
    GameHarness.tap(150, y);
    assertEquals(1, GameHarness.get("TableMenu", "state"));
    for (int i = 0; i < n; i++) {
      GameHarness.key(GameHarness.action(Canvas.DOWN));
    }
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  @Test(timeout = 120000)
  public void activityPageTabsPagingAndBonus() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    GameHarness.set("MenuScreen5", "valueA", null);
    GameHarness.set("MenuScreen5", "valueB", null);
    GameHarness.set("MenuScreen5", "valueC", null);
    GameHarness.call("MenuScreen5", "open", 0, false);
    GameHarness.set("MenuScreen5", "selectedRow", (byte) 0);
    GameHarness.call("MenuScreen5", "setMenuType", (byte) 15);
    // tab 432 is the server-paged list (kind 101)
    GameHarness.set("Game", "pageCount", 3);
    GameHarness.key(GameHarness.action(Canvas.RIGHT));
    GameHarness.Packet p = server.next(20);
    assertEquals(600, p.code);
    assertEquals(101, p.u8());
    assertEquals(1, p.s32());
    // tabs 434 and 435 ask for their text once; 433 (its text already here) asks nothing, and its
    // claim button (a bonus is waiting) claims it
    GameHarness.tap(30, 60 + 2 * 44 + 5);
    assertEquals(603, server.next(20).code);
    GameHarness.tap(30, 60 + 3 * 44 + 5);
    assertEquals(604, server.next(20).code);
    GameHarness.set("MenuScreen5", "valueA", "notice");
    GameHarness.set("MenuScreen5", "hasBonus", true);
    GameHarness.tap(30, 60 + 44 + 5);
    assertEquals((byte) 1, GameHarness.get("MenuScreen5", "selectedRow"));
    GameHarness.tap(15, 285);
    assertEquals(605, server.next(20).code);
    GameHarness.set("MenuScreen5", "hasBonus", false);
    SocialSetup.noErrors();
  }
}
