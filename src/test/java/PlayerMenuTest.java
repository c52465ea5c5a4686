import static org.junit.Assert.assertEquals;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * The player menu (PlayerMenu): job 15 acting on another player through the server's command
 * list (COMMAND_MENU, state 72), job 16 the friends and records lists (LIST_PAGE), job 17 the
 * team (QUESTION, TEAM, kick/leave/disband), job 32 server tables (TableMenu: a ranking, the skill
 * list), job 33 the activity page.
 */
public class PlayerMenuTest {
  private static final int BOB = 7002;

  /** The server's commands on bob (COMMAND_MENU); picks command n (1-based). */
  private static void choose(int[] commands, int n) throws Throwable {
    SocialSetup.menu(BOB, "bob", commands);
    // MIDP digit key codes run consecutively from KEY_NUM0, so n = 1 presses KEY_NUM1 and n = 9
    // presses KEY_NUM9; n must stay within 1 to 9.
    GameHarness.key(Canvas.KEY_NUM0 + n);
  }

  /** Answers the open yes/no confirmation with yes (it starts on no). */
  private static void confirmYes() throws Throwable {
    // State 2 is checked first so the keys below fail fast instead of acting on another screen.
    assertEquals(2, GameHarness.get("PlayerMenu", "state"));
    // UP moves the focus from "no" to "yes"; FIRE alone would answer no and send nothing.
    GameHarness.key(GameHarness.action(Canvas.UP));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  /** LIST_PAGE: page `page` of `pages` of menu type `type`, one row; run until it is shown. */
  private static void page(int type, int page, int pages, int id, String name) throws Throwable {
    // The row's id and name follow the row count of 1; the remaining row fields are the same for
    // every page sent here.
    SocialSetup.server.send(1715, new GameHarness.Body().b(type).i(page).i(pages).b(1).i(id).str(name).b(0).b(0)
        .b(5).bool(true).str("Map 1"));
    // The page index, menu type and first row's name are all checked, so an earlier page that
    // happens to share one of them cannot end the wait.
    PacketTest.until(() -> Integer.valueOf(page).equals(GameHarness.get("Game", "pageIndex"))
        && ((Number) GameHarness.get("PlayerMenu", "menuType")).intValue() == type
        && GameHarness.get("PlayerMenu", "optionItems") != null
        && GameHarness.getOn(((Vector<?>) GameHarness.get("PlayerMenu", "optionItems")).get(0), "name").equals(name));
  }

  /**
   * Reads each expected value as a 32-bit int in order, consuming the packet; any bytes after them
   * are not checked.
   */
  private static void assertIds(GameHarness.Packet p, int code, int... ints) {
    assertEquals(code, p.code);
    for (int v : ints) {
      assertEquals(v, p.s32());
    }
  }

  /**
   * LIST request 600: the kind byte, the page, then 5, which is the same in every list request
   * sent here.
   */
  private static void assertList(GameHarness.Packet p, int kind, int page) {
    assertEquals(600, p.code);
    assertEquals(kind, p.u8());
    assertEquals(page, p.s32());
    assertEquals(5, p.s32());
  }

  /**
   * Job 15: a player tapped twice in the world asks for its commands (ACTION 460 naming it); the
   * server's COMMAND_MENU opens them; each sends its request; the profile and mail open their
   * screens.
   */
  @Test(timeout = 120000)
  public void commandsOnAnotherPlayerSendTheirRequests() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    Object bob = WorldSetup.player(BOB, 5, 3);
    // Two taps on bob's tile make the request; the first is not expected to send anything.
    GameHarness.tap(WorldSetup.px(5), WorldSetup.px(3));
    GameHarness.tap(WorldSetup.px(5), WorldSetup.px(3));
    assertIds(WorldSetup.next(server), 403, 460, BOB);
    // A command's key is its 1-based place in this array, so the order decides which request each
    // choose(commands, n) must produce.
    int[] commands = {96, 97, 98, 99, 102, 104, 100, 101, 137};
    choose(commands, 1);
    assertIds(WorldSetup.next(server), 611, BOB);
    choose(commands, 2);
    assertIds(WorldSetup.next(server), 612, BOB);
    choose(commands, 3);
    assertIds(WorldSetup.next(server), 613, BOB);
    choose(commands, 4);
    // This request carries the hero's id before bob's, unlike the others.
    assertIds(WorldSetup.next(server), 614, SocialSetup.HERO, BOB);
    choose(commands, 5);
    assertIds(WorldSetup.next(server), 617, BOB);
    choose(commands, 6);
    assertIds(WorldSetup.next(server), 618, BOB);
    // a duel needs permission 16 from the server
    GameHarness.set("Game", "messageOpen", false);
    choose(commands, 7);
    assertEquals("0:316", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    // follow: the player on the map, with its entry out (ENTRY_SHOW)
    server.send(1572, new GameHarness.Body().i(BOB).s(0).str("Entry 1").b(0).b(0).b(0));
    WorldSetup.await(() -> GameHarness.getOn(bob, "overlay"));
    choose(commands, 8);
    GameHarness.Packet p = WorldSetup.next(server);
    assertIds(p, 616, BOB);
    // The follow request carries a short after the player's id; -1 is expected here.
    assertEquals(-1, p.s16());
    // a server command (trade, 137) goes back to the server with the player
    GameHarness.call("Game", "setScreen", 3);
    choose(commands, 9);
    assertIds(WorldSetup.next(server), 626, BOB, 0, 137);
    // mail opens the compose screen addressed to the player
    GameHarness.call("Game", "finishLoading");
    choose(new int[] {103}, 1);
    assertEquals(63, GameHarness.call("Game", "getState"));
    assertEquals("p7002", GameHarness.get("MailScreen", "recipientName"));
    assertEquals(BOB, GameHarness.get("MailScreen", "recipientId"));
    assertEquals((byte) 1, GameHarness.get("MailScreen", "panelMode"));
    // profile: PLAYER_PROFILE shows the player's sheet on the stats screen
    GameHarness.call("Game", "setScreen", 3);
    SocialSetup.menu(BOB, "bob", 94);
    GameHarness.key(Canvas.KEY_NUM1);
    assertIds(WorldSetup.next(server), 610, BOB);
    GameHarness.Body profile = new GameHarness.Body().i(BOB).str("bob").b(1).b(12).b(0).str("Bobby").str("").i(77);
    // The 14 ints after the header get distinct values 0 to 13; only the header's name, level and
    // experience are checked.
    for (int i = 0; i < 14; i++) {
      profile.i(i);
    }
    server.send(1305, profile.b(0));
    PacketTest.until(() -> Integer.valueOf(47).equals(GameHarness.call("Game", "getState")));
    Object shown = GameHarness.get("ItemGrid", "player");
    assertEquals("bob", GameHarness.getOn(shown, "name"));
    assertEquals((byte) 12, GameHarness.getOn(shown, "level"));
    assertEquals(77, GameHarness.getOn(shown, "experience"));
    assertEquals(1, GameHarness.get("Game", "screenMode"));
    SocialSetup.noErrors();
  }

  /**
   * Job 16: the friends list (LIST 600 kind 2, shortcut 5), the records list (kind 3) and the
   * blocks list (kind 4), stepped over with the tab keys, each shown by LIST_PAGE and paged by the
   * server; remove a friend, delete a record; a friend picked from the mail compose becomes its
   * recipient.
   */
  @Test(timeout = 120000)
  public void friendsAndRecordsLists() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    // Command 5 is the friends shortcut; it asks for page 0 of kind 2 itself.
    GameHarness.call("InventoryMenu", "runCommand", 5);
    assertList(WorldSetup.next(server), 2, 0);
    // Request kinds 2, 3 and 4 come back as menu types 0, 1 and 2.
    page(0, 0, 2, BOB, "bob");
    assertEquals(true, GameHarness.get("PlayerMenu", "visible"));
    // the next page (#) is asked for; its reply shows it
    GameHarness.key(Canvas.KEY_POUND);
    assertList(WorldSetup.next(server), 2, 1);
    page(0, 1, 2, 7006, "amy");
    // remove friend: command 3 (113), confirmed; the list is asked for again
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM3);
    confirmYes();
    assertIds(WorldSetup.next(server), 630, 7006);
    // After a removal the list is asked for again from page 0, not the page being shown.
    assertList(WorldSetup.next(server), 2, 0);
    page(0, 0, 1, BOB, "bob");
    // the tab keys step over the tabs: RIGHT to the records list (kind 3), RIGHT to the blocks
    // list (kind 4), LEFT back to the records, paged with #
    GameHarness.key(GameHarness.action(Canvas.RIGHT));
    assertList(WorldSetup.next(server), 3, 0);
    page(1, 0, 2, 7005, "rec");
    GameHarness.key(GameHarness.action(Canvas.RIGHT));
    assertList(WorldSetup.next(server), 4, 0);
    page(2, 0, 1, 7008, "blocked");
    // selectedRow follows the tab: 2 on the blocks list, 1 on the records list.
    assertEquals((byte) 2, GameHarness.get("PlayerMenu", "selectedRow"));
    GameHarness.key(GameHarness.action(Canvas.LEFT));
    assertList(WorldSetup.next(server), 3, 0);
    page(1, 0, 2, 7005, "rec");
    assertEquals((byte) 1, GameHarness.get("PlayerMenu", "selectedRow"));
    GameHarness.key(Canvas.KEY_POUND);
    assertList(WorldSetup.next(server), 3, 1);
    page(1, 1, 2, 7007, "rec2");
    // Deleting a record (command 2) needs no confirmation: 619 is the next packet.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM2);
    assertIds(WorldSetup.next(server), 619, 7007);
    assertList(WorldSetup.next(server), 3, 0);
    // back closes the list: the world takes keys again
    page(1, 0, 1, 7005, "rec");
    // -7 is the back key here.
    GameHarness.key(-7);
    assertEquals(false, GameHarness.get("PlayerMenu", "visible"));
    // the mail compose's friend button: the friend picked is the recipient (PlayerMenu.pending)
    SocialSetup.menu(BOB, "bob", 103);
    GameHarness.key(Canvas.KEY_NUM1);
    // RIGHT then FIRE presses the compose screen's friend button, which asks for the friends list
    // like the shortcut.
    GameHarness.key(GameHarness.action(Canvas.RIGHT));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertList(WorldSetup.next(server), 2, 0);
    page(0, 0, 1, 7006, "amy");
    // With the compose waiting on a friend, command 1 sets the recipient and returns to the
    // compose screen (state 63) with the list hidden.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM1);
    assertEquals("amy", GameHarness.get("MailScreen", "recipientName"));
    assertEquals(7006, GameHarness.get("MailScreen", "recipientId"));
    assertEquals(63, GameHarness.call("Game", "getState"));
    assertEquals(false, GameHarness.get("PlayerMenu", "visible"));
    SocialSetup.noErrors();
  }

  /**
   * Job 17: an invitation (QUESTION kind 23) answered no (REJECT) and yes (ACCEPT); the team
   * (TEAM) shown; the leader's kick, leave and disband.
   */
  @Test(timeout = 120000)
  public void teamInvitationKickLeaveAndDisband() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    Object hero = GameHarness.get("Game", "hero");
    // Keys 1, 2 and 3 are kick, leave and disband.
    int[] commands = {105, 106, 107};
    // not in a team (MapUnit.teamIndex -1) and not its leader (teamRole 2)
    choose(commands, 1);
    assertEquals("1:466", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    choose(commands, 2);
    assertEquals("0:172", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    // bob's invitation: no, then yes
    for (int answer = 421; answer >= 420; answer--) {
      server.send(1702, new GameHarness.Body().b(23).i(BOB).str("bob invites you to a team"));
      PacketTest.until(() -> "bob invites you to a team".equals(GameHarness.get("ItemGrid", "messageText")));
      if (answer == 421) {
        GameHarness.key(GameHarness.action(Canvas.DOWN));
      }
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(answer, WorldSetup.next(server).code);
    }
    GameHarness.call("Game", "finishLoading");
    GameHarness.call("Game", "setScreen", 3);
    // With bob leading, the hero's teamRole is 0; the leader-only commands need role 2.
    SocialSetup.team(BOB, BOB, SocialSetup.HERO);
    assertEquals(1, GameHarness.get("MapUnit", "teamIndex"));
    assertEquals((byte) 0, GameHarness.getOn(hero, "teamRole"));
    // the hero leads: kick, leave and disband, each confirmed
    SocialSetup.team(SocialSetup.HERO, SocialSetup.HERO, BOB);
    assertEquals((byte) 2, GameHarness.getOn(hero, "teamRole"));
    // the confirmation starts on "no": FIRE alone sends nothing
    choose(commands, 1);
    // FIRE on the default "no" returns to state 0; the next packet read being kick's 631 shows
    // nothing was sent.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals(0, GameHarness.get("PlayerMenu", "state"));
    choose(commands, 1);
    confirmYes();
    assertIds(WorldSetup.next(server), 631, BOB);
    choose(commands, 2);
    confirmYes();
    assertEquals(632, WorldSetup.next(server).code);
    choose(commands, 3);
    confirmYes();
    assertEquals(633, WorldSetup.next(server).code);
    // An empty team reply resets teamIndex to -1 and teamRole to 0.
    SocialSetup.team(0);
    assertEquals(-1, GameHarness.get("MapUnit", "teamIndex"));
    assertEquals((byte) 0, GameHarness.getOn(hero, "teamRole"));
    SocialSetup.noErrors();
  }

  /**
   * Job 32: a ranking (TABLE_OPEN type 4 on screen 71) and the skill list (type 0 on 82); a row's
   * help asked once and its reply; the ranking scrolled; actions on a row.
   */
  @Test(timeout = 120000)
  public void serverTablesRankingAndSkillList() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    GameHarness.call("ChatScreen", "clearLists");
    // eight ranked players, bob first with his help, then the hero; four actions
    GameHarness.Body ranking = table(5, 4, 4, 71).b(4).b(3).b(1).b(2).b(2)
        .b(4).i(1).str("a").i(2).str("b").i(3).str("c").i(4).str("d").s(8);
    for (int i = 0; i < 8; i++) {
      // Scores fall from 20, so the row order is the sent order; only row 0 carries help, after
      // its true flag.
      ranking.i(i == 0 ? BOB : i == 1 ? SocialSetup.HERO : 7100 + i).str("p" + i).str("1").str("" + (20 - i)).str("0");
      ranking.bool(i == 0);
      if (i == 0) {
        ranking.str("bob's help");
      }
    }
    server.send(1710, ranking);
    PacketTest.until(() -> Integer.valueOf(71).equals(GameHarness.call("Game", "getState")));
    assertEquals(8, ((Vector<?>) GameHarness.get("TableMenu", "rows")).size());
    assertEquals("t", GameHarness.get("TableMenu", "title"));
    // a drag up (from row 5, which it selects) scrolls the two rows past the sixth into view
    Object scroll = GameHarness.get("TableMenu", "scrollBar");
    // Pressing row 5 selects it, so its help is asked for: 801 with type 4 and id 7105.
    GameHarness.callOn(GameHarness.canvas(), "pointerPressed", 150, rowY(5));
    GameHarness.frame();
    GameHarness.callOn(GameHarness.canvas(), "pointerDragged", 150, rowY(2));
    GameHarness.frames(3);
    GameHarness.callOn(GameHarness.canvas(), "pointerReleased", 150, rowY(2));
    GameHarness.frames(20);
    // 8 rows with 6 in view allow 2 rows of scroll, so a 3-row drag stops at -2 * 38 = -76.
    assertEquals(-2 * 38, GameHarness.getOn(scroll, "offset"));
    assertIds(WorldSetup.next(server), 801, 4, 7105);
    // rowY ignores the scroll offset, so the scroll is reset before more rows are tapped.
    GameHarness.callOn(scroll, "reset");
    // the hero's row has no help: selecting it asks once (801), however many frames it is shown
    GameHarness.tap(150, rowY(1));
    assertIds(WorldSetup.next(server), 801, 4, SocialSetup.HERO);
    // The extra frames must not ask for the hero's help again; the next packet read is the
    // action's 806.
    GameHarness.frames(5);
    // The help reply is matched to its row by id.
    server.send(1711, new GameHarness.Body().b(2).i(SocialSetup.HERO).str("hero").str("level 10"));
    PacketTest.until(() -> "level 10".equals(
        GameHarness.getOn(GameHarness.call("TableMenu", "findRowById", SocialSetup.HERO), "help")));
    // row 0 (bob): action 1 goes back to the server with the table and row ids (not another 801)
    tableAction(0, 0);
    // Bob's row already has help, so the action goes straight out: list id 5, type 4, bob, action
    // id 1, then 0.
    assertIds(WorldSetup.next(server), 806, 5, 4, BOB, 1, 0);
    tableAction(0, 2);
    assertIds(WorldSetup.next(server), 636, BOB);
    tableAction(0, 3);
    // Action index 3 opens the chat on category 5, which the message sent below carries.
    assertEquals(5, GameHarness.get("ChatScreen", "category"));
    SocialSetup.submit("gg");
    GameHarness.Packet p = WorldSetup.next(server);
    assertEquals(902, p.code);
    assertEquals(BOB, p.s32());
    assertEquals(5, p.u8());
    // row 1 is the hero: no invitation to oneself (message 183)
    tableAction(1, 2);
    assertEquals("1:183", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);

    // the skill list: its rows are the hero's skills of the tab (stage)
    GameHarness.call("Game", "setScreen", 3);
    // The skill list's rows come from the hero's skills rather than the table body (0 rows), so
    // they are set up first.
    GameHarness.callOn(GameHarness.get("HeroSkill", "entries"), "removeAllElements");
    WorldSetup.skill(3101, 0, 1);
    GameHarness.setOn(WorldSetup.skill(3102, 0, 1), "stage", 1);
    server.send(1710, table(6, 20, 0, 82, "s0", "s1").b(3).b(1).b(3).b(2).b(0).s(0));
    PacketTest.until(() -> Integer.valueOf(82).equals(GameHarness.call("Game", "getState")));
    assertEquals(3101, GameHarness.getOn(((Vector<?>) GameHarness.get("TableMenu", "rows")).get(0), "id"));
    // The tab's y is the table top (82) plus the selected first tab's 31 and 22 into the second.
    GameHarness.tap(15, 82 + 31 + 22); // the second tab, below the first (taller while selected)
    Vector<?> rows = (Vector<?>) GameHarness.get("TableMenu", "rows");
    assertEquals(1, rows.size());
    assertEquals(3102, GameHarness.getOn(rows.get(0), "id"));
    // its detail (456, the sixth of a locked skill's actions) asks for the skill's text (804)
    GameHarness.tap(100, 82 + 10);
    GameHarness.tap(100, 82 + 10);
    // Five DOWNs from the first action reach the sixth (456).
    for (int i = 0; i < 5; i++) {
      GameHarness.key(GameHarness.action(Canvas.DOWN));
    }
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertIds(WorldSetup.next(server), 804, 3102, 0);
    server.send(1711, new GameHarness.Body().b(0).i(3102).str("s").str("skill text"));
    PacketTest.until(() -> "skill text".equals(GameHarness.getOn(rows.get(0), "help")));
    // The help reply also becomes the skill's detail.
    assertEquals("skill text", GameHarness.getOn(GameHarness.call("HeroSkill", "get", 3102), "detail"));
    // using a skill that asks first opens the confirm over the bag
    GameHarness.setOn(GameHarness.call("HeroSkill", "get", 3102), "flags", 4);
    GameHarness.tap(100, 82 + 10);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals(47, GameHarness.call("Game", "getState"));
    assertEquals(4, GameHarness.get("Game", "popupMode"));
    GameHarness.key(-7); // no
    GameHarness.key(-7); // the bag closes to the world (402)
    assertEquals(3, GameHarness.call("Game", "getState"));
    assertEquals(402, WorldSetup.next(server).code);
    SocialSetup.noErrors();
  }

  /** TABLE_OPEN up to its columns: ids, type, screen, title "t", header "h", tab 0 of these tabs. */
  private static GameHarness.Body table(int listId, int kind, int type, int screen, String... tabs) {
    GameHarness.Body b = new GameHarness.Body().i(listId).i(kind).b(type).s(screen).str("t").str("h").b(0)
        .b(tabs.length);
    for (String t : tabs) {
      b.str(t);
    }
    return b.i(0).b(0);
  }

  private static int rowY(int row) throws Exception {
    // 10 pixels into the row; row 5 lies at originY + 200.
    return (Integer) GameHarness.get("TableMenu", "originY") + 38 * row + 10;
  }

  /** Two taps on the row (a touch list) open its action menu; DOWN to action index n, FIRE. */
  private static void tableAction(int row, int n) throws Throwable {
    int y = rowY(row);
    GameHarness.tap(150, y);
    GameHarness.tap(150, y);
    assertEquals(1, GameHarness.get("TableMenu", "state"));
    for (int i = 0; i < n; i++) {
      GameHarness.key(GameHarness.action(Canvas.DOWN));
    }
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  /**
   * Job 33: the activity page, opened by the reply to its page request (441): the list tab pages
   * with LEFT and RIGHT, the notice, rules and rewards tabs ask for their texts once; the bonus is
   * claimed, and a second claim sent before the first reply is refused.
   */
  @Test(timeout = 120000)
  public void activityPageTabsPagingAndBonus() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    GameHarness.call("InventoryMenu", "runCommand", 11);
    // Command 11 sends 441 with 10090; the page opens only on the reply.
    assertIds(WorldSetup.next(server), 441, 10090);
    server.send(1715, activityPage(0));
    PacketTest.until(() -> (Boolean) GameHarness.get("PlayerMenu", "visible"));
    assertEquals((byte) 15, GameHarness.get("PlayerMenu", "menuType"));
    assertEquals(1, ((Vector<?>) GameHarness.get("PlayerMenu", "optionItems")).size());
    // the list tab (432) is paged by the server (LIST 600 kind 101)
    GameHarness.key(GameHarness.action(Canvas.RIGHT));
    GameHarness.Packet p = WorldSetup.next(server);
    assertEquals(600, p.code);
    assertEquals(101, p.u8());
    assertEquals(1, p.s32());
    server.send(1715, activityPage(1));
    PacketTest.until(() -> Integer.valueOf(1).equals(GameHarness.get("Game", "pageIndex")));
    GameHarness.key(GameHarness.action(Canvas.LEFT));
    p = WorldSetup.next(server);
    assertEquals(101, p.u8());
    assertEquals(0, p.s32());
    assertEquals((byte) 15, GameHarness.get("PlayerMenu", "menuType"));
    // the text tabs: each asks once, its reply fills it
    GameHarness.tap(30, 60 + 44 + 5);
    assertEquals(602, WorldSetup.next(server).code);
    // Notice reply: the text, the points and whether a bonus can be claimed.
    server.send(1720, new GameHarness.Body().str("12 points").i(12).bool(true));
    GameHarness.tap(30, 60 + 2 * 44 + 5);
    assertEquals(603, WorldSetup.next(server).code);
    // The first byte picks the text: 1 rules, 2 rewards.
    server.send(1721, new GameHarness.Body().b(1).str("rules"));
    GameHarness.tap(30, 60 + 3 * 44 + 5);
    assertEquals(604, WorldSetup.next(server).code);
    server.send(1721, new GameHarness.Body().b(2).str("rewards"));
    PacketTest.until(() -> "rewards".equals(GameHarness.get("PlayerMenu", "rewardsText")));
    assertEquals("12 points", GameHarness.get("PlayerMenu", "noticeText"));
    assertEquals(12, GameHarness.get("PlayerMenu", "points"));
    assertEquals("rules", GameHarness.get("PlayerMenu", "rulesText"));
    assertEquals("rewards", GameHarness.get("PlayerMenu", "rewardsText"));
    // back on the notice tab (nothing asked again), FIRE claims; pressed twice before the reply
    GameHarness.tap(30, 60 + 44 + 5);
    // Nothing blocks a second claim before the reply: both FIREs send 605; the refusal comes from
    // the server.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals(605, WorldSetup.next(server).code);
    assertEquals(605, WorldSetup.next(server).code);
    server.send(1720, new GameHarness.Body().str("claimed").i(12).bool(false));
    server.send(1700, new GameHarness.Body().b(0).str("Bonus claimed").bool(false));
    server.send(1700, new GameHarness.Body().b(0).str("Already claimed").bool(false));
    // The two messages queue: FIRE closes "Bonus claimed" and shows "Already claimed", and the
    // next FIRE closes that.
    PacketTest.until(() -> "Bonus claimed".equals(GameHarness.get("Game", "message")));
    assertEquals(false, GameHarness.get("PlayerMenu", "hasBonus"));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals("Already claimed", GameHarness.get("Game", "message"));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    // without a bonus FIRE claims nothing: the next request is the list's
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.tap(30, 60 + 5);
    GameHarness.key(GameHarness.action(Canvas.RIGHT));
    assertEquals(600, WorldSetup.next(server).code);
    SocialSetup.noErrors();
  }

  /** LIST_PAGE of the activity list (menu type 15): page of 3, one player on it. */
  private static GameHarness.Body activityPage(int page) {
    // Menu type 15, page of 3, one row.
    return new GameHarness.Body().b(15).i(page).i(3).b(1).i(BOB).str("bob").b(0).b(0).b(5).bool(true).str("12 points");
  }
}
