import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/**
 * Job 18 guild: create one from the guild pages (PageBrowser, InputForm 18 -> TITLED_TEXT 903),
 * its panel (PlayerMenu type 7: GUILD_SELF, GUILD_MEMBERS, GUILD_INFO), invite a player (the
 * officers' commands, 403 {426} -> COMMAND_MENU -> 626), the notice (341 -> InputForm 19 -> ENTITY_TEXT
 * 904, on the entries screen), a rank (627 -> GUILD_MEMBER), leave
 * (the leader's 110 disbands, 629), the guild list (601 -> PAGE_ENTRIES) on the panel and on the
 * pages, and apply (624).
 */
public class GuildTest {
  private static final int HERO = SocialSetup.HERO;
  private static final int CARL = 7003;
  private static final int GUILD = 55;

  /**
   * Reads each int in order after checking the code, so the ints must be listed in wire order;
   * fields after the last one listed are not checked.
   */
  private static void assertInts(GameHarness.Packet p, int code, int... ints) {
    assertEquals(code, p.code);
    for (int v : ints) {
      assertEquals(v, p.s32());
    }
  }

  /**
   * One member row as the reply writes it: id, name, bytes 0 and 10, the rank, the online flag and
   * a trailing int 0. It appends to b and returns it, so rows chain.
   */
  private static GameHarness.Body row(GameHarness.Body b, int id, String name, int rank, boolean online) {
    return b.i(id).str(name).b(0).b(10).b(rank).bool(online).i(0);
  }

  /** The server's reply that shows the guild: the hero leads it, carl is in it once invited. */
  private static void guild(GameHarness.Server server, boolean carl) throws Throwable {
    server.send(1320, new GameHarness.Body().i(GUILD).b(1).str("Wolves"));
    // The leading byte is the row count, 2 with carl and 1 without. It must match the rows
    // appended, and the wait below checks guildList against the same number.
    GameHarness.Body b = row(new GameHarness.Body().b(carl ? 2 : 1), HERO, "hero", 1, true);
    server.send(1321, carl ? row(b, CARL, "carl", 5, true) : b);
    server.send(1323, new GameHarness.Body().str("Wolves").str("hero").i(20).i(1).i(carl ? 2 : 1).i(GUILD)
        .i(carl ? 1 : 0).str("We hunt together").str("Meet at noon").bool(true));
    // All three must hold: the list alone could be filled before the panel of type 7 is shown.
    PacketTest.until(() -> ((Vector<?>) GameHarness.get("Game", "guildList")).size() == (carl ? 2 : 1)
        && Byte.valueOf((byte) 7).equals(GameHarness.get("PlayerMenu", "menuType"))
        && GameHarness.get("PlayerMenu", "visible").equals(true));
  }

  /** The member tab's row of this member: a tap moves the cursor there, a second one opens it. */
  private static Object member(int id) throws Throwable {
    Vector<?> shown = (Vector<?>) GameHarness.get("PlayerMenu", "currentItems");
    // This tab must show the game's own guild list, so that index i is screen row y = 120 + 41 * i
    // (the second row at y 161).
    assertSame(GameHarness.get("Game", "guildList"), shown);
    for (int i = 0; i < shown.size(); i++) {
      if ((Integer) GameHarness.getOn(shown.get(i), "entityId") == id) {
        GameHarness.tap(300, 120 + 41 * i);
        // The first tap may only move the cursor. A second is sent only if the row is not open
        // yet, so a row already under the cursor is not tapped twice.
        if (!Integer.valueOf(1).equals(GameHarness.get("PlayerMenu", "state"))) {
          GameHarness.tap(300, 120 + 41 * i);
        }
        assertEquals(1, GameHarness.get("PlayerMenu", "state"));
        return shown.get(i);
      }
    }
    throw new AssertionError("no member " + id);
  }

  private static void yes() throws Throwable {
    // Only valid on the confirmation (state 2): UP then FIRE picks the confirming choice.
    assertEquals(2, GameHarness.get("PlayerMenu", "state"));
    GameHarness.key(GameHarness.action(Canvas.UP));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
  }

  /** The guild pages' reply: one page holding Guild 1 (level 1, 2 of 20 members). */
  private static void page(GameHarness.Server server) throws Throwable {
    server.send(1716, new GameHarness.Body().i(0).i(1).b(1).i(1).str("Guild 1").i(1).i(20).i(2));
    // Entry (0, 0) appearing is the sign the page reply was read.
    PacketTest.until(() -> GameHarness.call("PageBrowser", "getEntry", 0, 0) != null);
  }

  @Test(timeout = 120000)
  public void createInviteRankLeaveListAndApply() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    Object hero = GameHarness.get("Game", "hero");
    // the hero menu's 428: the guild pages ask for the list; without a guild the create screen stays
    server.send(1706, new GameHarness.Body().i(HERO).str("hero").i(0).b(0).b(2).s(428).s(44));
    PacketTest.until(() -> Integer.valueOf(72).equals(GameHarness.call("Game", "getState")));
    GameHarness.key(Canvas.KEY_NUM1);
    assertEquals(12, GameHarness.call("Game", "getState"));
    assertInts(WorldSetup.next(server), 601, 0, 5);
    page(server);
    assertEquals(0, GameHarness.get("PageBrowser", "screen"));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertTrue(SocialSetup.dialogOpen());
    TextField[] fields = (TextField[]) GameHarness.get("InputForm", "inputFields");
    // "Wolves" is exactly the name field's limit of 6.
    assertEquals(6, fields[0].getMaxSize());
    assertEquals(50, fields[1].getMaxSize());
    Alert alert = (Alert) GameHarness.get("InputForm", "alert");
    // Each refused submit leaves the form open, so the next submit types into the same fields.
    SocialSetup.submit("Wolves", " ");
    assertEquals("1:650", alert.getString()); // empty declaration
    SocialSetup.submit("Wo^lf", "We hunt");
    assertEquals("1:1131", alert.getString()); // '^' is refused
    SocialSetup.submit("Wolves", "We hunt together");
    // The create packet carries the hero, the name and the declaration, read in that order.
    GameHarness.Packet p = WorldSetup.next(server);
    assertEquals(903, p.code);
    assertEquals(HERO, p.s32());
    assertEquals("Wolves", p.str());
    assertEquals("We hunt together", p.str());
    // created: the panel on its member tab (the guild list, not the team's), its info tab; LEFT
    // keeps the panel (no tab of the player menu)
    guild(server, false);
    GameHarness.key(GameHarness.action(Canvas.LEFT));
    assertEquals((byte) 7, GameHarness.get("PlayerMenu", "menuType"));
    assertEquals((byte) 1, GameHarness.getOn(hero, "guildRank"));
    assertEquals(GUILD, GameHarness.getOn(hero, "guildId"));
    assertEquals("Wolves", GameHarness.get("Game", "guildName"));
    assertEquals("hero", GameHarness.get("Game", "leaderName"));
    // The tabs are 44 apart from y 60: 60 + 44 + 5 = 109 is the second (info), and y 65 brings
    // back the first.
    GameHarness.tap(30, 60 + 44 + 5);
    assertEquals("Meet at noon", GameHarness.get("PageBrowser", "notice"));
    GameHarness.tap(30, 65);
    // the leader's button: the server's commands, invite carl (1st)
    GameHarness.tap(20, 285);
    assertInts(WorldSetup.next(server), 403, 426);
    // The menu is about carl, with 160, 341 and 44. KEY_NUM1 picks 160, sent back with the hero
    // and carl.
    server.send(1706, new GameHarness.Body().i(HERO).str("hero").i(CARL).b(0).b(3).s(160).s(341).s(44));
    PacketTest.until(() -> Integer.valueOf(72).equals(GameHarness.call("Game", "getState")));
    GameHarness.key(Canvas.KEY_NUM1);
    assertInts(WorldSetup.next(server), 626, HERO, CARL, 160);
    // the notice (341, 2nd) opens InputForm 19 over the entries screen (54): back from the form
    // leaves it; OK sends ENTITY_TEXT 904, whose reply's entry list fills it; back to the world
    for (boolean ok : new boolean[] {false, true}) {
      guild(server, true);
      GameHarness.tap(20, 285);
      assertInts(WorldSetup.next(server), 403, 426);
      SocialSetup.menu(HERO, "hero", 160, 341, 44);
      GameHarness.key(Canvas.KEY_NUM2);
      assertEquals(54, GameHarness.call("Game", "getState"));
      if (ok) {
        SocialSetup.submit("Meet at dusk");
        GameHarness.Packet notice = WorldSetup.next(server);
        assertInts(notice, 904, HERO);
        assertEquals("Meet at dusk", notice.str());
        server.send(1700, new GameHarness.Body().b(1).str("The notice of Wolves is set").bool(false));
        server.send(1105, new GameHarness.Body().b(2).b(-1).b(0));
        server.send(1570, new GameHarness.Body());
        PacketTest.until(() -> GameHarness.get("Companion", "mode").equals(1));
        // Key -7 closes what mode 1 of Companion shows; it is the key these tests use as back.
        GameHarness.key(-7);
      } else {
        SocialSetup.back();
      }
      assertEquals(3, GameHarness.call("Game", "getState"));
    }
    guild(server, true);
    Object carl = member(CARL);
    GameHarness.key(Canvas.KEY_NUM5);
    // The member's menu holds four entries. DOWN then FIRE picks the second, which asks for rank 3
    // for carl in GUILD.
    assertEquals(4, ((String[]) GameHarness.get("PlayerMenu", "subMenuLabels")).length);
    GameHarness.key(GameHarness.action(Canvas.DOWN));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertInts(WorldSetup.next(server), 627, CARL, GUILD, 3);
    server.send(1322, new GameHarness.Body().i(CARL).b(3));
    // The wait reads the row object member returned, so the rank must change on that same object.
    PacketTest.until(() -> Byte.valueOf((byte) 3).equals(GameHarness.getOn(carl, "guildRank")));
    GameHarness.key(GameHarness.action(Canvas.FIRE)); // the rank's message
    // the leader's own entry: 110 (1st) disbands, confirmed; out of the guild its list goes
    member(HERO);
    GameHarness.key(Canvas.KEY_NUM1);
    yes();
    assertEquals(629, WorldSetup.next(server).code);
    // Guild id 0 with an empty name takes the hero out: the list empties and the rank drops to 0.
    server.send(1320, new GameHarness.Body().i(0).b(0).str(""));
    PacketTest.until(() -> ((Vector<?>) GameHarness.get("Game", "guildList")).isEmpty());
    assertEquals((byte) 0, GameHarness.getOn(hero, "guildRank"));
    GameHarness.key(GameHarness.action(Canvas.FIRE)); // "left the guild"
    // the list tab (55, the 4th) asks for page 0; without a rank the hero may view (1) or apply (2)
    GameHarness.tap(30, 60 + 3 * 44 + 5);
    assertInts(WorldSetup.next(server), 601, 0, 5);
    page(server);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM2);
    // The apply goes out with guild 1, the id of the page's only entry.
    assertInts(WorldSetup.next(server), 624, 1);
    // Now in guild 1 at rank 5, so the pages open on the list (screen 2) rather than the create
    // screen (0).
    server.send(1320, new GameHarness.Body().i(1).b(5).str("Guild 1"));
    // in a guild, the pages show the list (screen 2) and a row's options (screen 3): view (625)
    server.send(1706, new GameHarness.Body().i(HERO).str("hero").i(0).b(0).b(2).s(428).s(44));
    PacketTest.until(() -> Integer.valueOf(72).equals(GameHarness.call("Game", "getState")));
    GameHarness.key(Canvas.KEY_NUM1);
    assertInts(WorldSetup.next(server), 601, 0, 5);
    page(server);
    PacketTest.until(() -> Integer.valueOf(2).equals(GameHarness.get("PageBrowser", "screen")));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    // The first FIRE opens the row's options, the second picks view.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertInts(WorldSetup.next(server), 625, 1);
    SocialSetup.noErrors();
  }
}
