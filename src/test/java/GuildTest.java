import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/**
 * Job 17 guild: the member tab of the player menu (MenuScreen5 type 7; rank picker, appoint,
 * remove rank, leave) and creating a guild (PageBrowser, InputForm 18 -> TITLED_TEXT 903).
 */
public class GuildTest {
  private static final int BOB = 7002;
  private static final int GUILD = 55;

  private static void assertInts(GameHarness.Packet p, int code, int... ints) {
    assertEquals(code, p.code);
    for (int v : ints) {
      assertEquals(v, p.s32());
    }
  }

  /** Shows the member tab with the hero (rank 1) and bob (rank 3), and FIREs on this member. */
  private static void member(Object who) throws Throwable {
    GameHarness.call("MenuScreen5", "open", 0, false);
    GameHarness.set("MenuScreen5", "selectedRow", (byte) 0);
    GameHarness.call("MenuScreen5", "setMenuType", (byte) 7);
    Vector<?> shown = (Vector<?>) GameHarness.get("MenuScreen5", "currentItems");
    GameHarness.set("Game", "rowIndex", shown.indexOf(who));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertEquals(1, GameHarness.get("MenuScreen5", "state"));
  }

  private static void yes() throws Throwable {
    assertEquals(2, GameHarness.get("MenuScreen5", "state"));
    GameHarness.key(GameHarness.action(Canvas.UP));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  @Test(timeout = 120000)
  public void memberRanksAndLeaving() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    Object hero = GameHarness.get("Game", "hero");
    GameHarness.setOn(hero, "command", (byte) 1);
    GameHarness.setOn(hero, "commandArg", GUILD);
    Object bob = SocialSetup.player(BOB, "bob");
    GameHarness.setOn(bob, "command", (byte) 3);
    Vector<?> members = (Vector<?>) GameHarness.get("Game", "teamList");
    GameHarness.callOn(members, "removeAllElements");
    GameHarness.callOn(members, "addElement", hero);
    GameHarness.callOn(members, "addElement", bob);
    // rank picker (5): ranks below the hero's own, the second one is rank 3
    member(bob);
    GameHarness.key(Canvas.KEY_NUM5);
    assertEquals(4, ((String[]) GameHarness.get("MenuScreen5", "subMenuLabels")).length);
    GameHarness.key(GameHarness.action(Canvas.DOWN));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertInts(server.next(20), 627, BOB, GUILD, 3);
    // appoint (4) gives rank 1, remove rank (6) rank 0; both confirmed
    member(bob);
    GameHarness.key(Canvas.KEY_NUM4);
    yes();
    assertInts(server.next(20), 627, BOB, GUILD, 1);
    member(bob);
    GameHarness.key(Canvas.KEY_NUM6);
    yes();
    assertInts(server.next(20), 627, BOB, GUILD, 0);
    // the hero's own entry: leave (1), confirmed
    member(hero);
    GameHarness.key(Canvas.KEY_NUM1);
    yes();
    assertEquals(628, server.next(20).code);
    SocialSetup.noErrors();
  }

  @Test(timeout = 120000)
  public void guildListViewAndApply() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    GameHarness.setOn(GameHarness.get("Game", "hero"), "command", (byte) 0);
    GameHarness.call("MenuScreen5", "open", 0, false);
    GameHarness.call("MenuScreen5", "setMenuType", (byte) 7);
    // the guild list tab (55, the 4th) asks for page 0
    GameHarness.tap(30, 60 + 3 * 44 + 5);
    assertInts(server.next(20), 601, 0, 5);
    // the page reply: one guild record of kind 9
    Object guild = GameHarness.create("TextRecord");
    GameHarness.setOn(guild, "kind", 9);
    GameHarness.setOn(guild, "label", "Wolves");
    Object[][] pages = (Object[][]) java.lang.reflect.Array.newInstance(GameHarness.cls("TextRecord"), 1, 1);
    pages[0][0] = guild;
    GameHarness.set("PageBrowser", "entries", pages);
    GameHarness.set("PageBrowser", "pageCount", 1);
    GameHarness.call("Game", "resetPaging");
    // without a rank the hero may view (1) or apply (2)
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM2);
    assertInts(server.next(20), 624, 9);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM1);
    assertInts(server.next(20), 625, 9);
    SocialSetup.noErrors();
  }

  @Test(timeout = 120000)
  public void createGuildChecksNameAndDeclaration() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    GameHarness.call("MenuScreen5", "openList", GameHarness.get("Game", "hero"), new int[] {428});
    GameHarness.key(Canvas.KEY_NUM1);
    assertEquals(12, GameHarness.call("Game", "getState"));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertTrue(SocialSetup.dialogOpen());
    TextField[] fields = (TextField[]) GameHarness.get("InputForm", "inputFields");
    assertEquals(6, fields[0].getMaxSize());
    assertEquals(50, fields[1].getMaxSize());
    Alert alert = (Alert) GameHarness.get("InputForm", "alert");
    SocialSetup.submit("Wolves", " ");
    assertEquals("1:650", alert.getString()); // empty declaration
    SocialSetup.submit("Wo^lf", "We hunt");
    assertEquals("1:1131", alert.getString()); // '^' is refused
    assertTrue(SocialSetup.dialogOpen());
    SocialSetup.submit("Wolves", "We hunt together");
    GameHarness.Packet p = server.next(20);
    assertEquals(903, p.code);
    assertEquals(SocialSetup.HERO, p.s32());
    assertEquals("Wolves", p.str());
    assertEquals("We hunt together", p.str());
    SocialSetup.noErrors();
  }
}
