import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Job 19, the faction screen (FactionScreen, state 52): shortcut command 4 asks for the factions
 * (GROUP_LIST 870 kind 0) and FACTION_LIST 1725 {str banner, int colorA, int colorB, byte kind,
 * ...} shows them; join (GROUP_REQUEST 871 id), view (GROUP_ENTRY 872 id), leave (871 -1).
 */
public class FactionTest {
  private static Object hero() throws Throwable {
    return GameHarness.get("Game", "hero");
  }

  /** FACTION_LIST kind 0 with the hero's banner ("" none) and one faction, North (31); run until shown. */
  private static void factions(String banner) throws Throwable {
    // The wait below compares by identity, so it ends when the field holds a different list
    // object, not when its contents change.
    Object before = GameHarness.get("FactionScreen", "factions");
    // Kind 0 with one entry: id 31 and the label North, then that entry's other fields.
    SocialSetup.server.send(1725, new GameHarness.Body().str(banner).i(0xff0000).i(0x400000).b(0).b(1)
        .i(31).str("North").i(2).i(0xff0000).i(0x400000));
    WorldSetup.await(() -> GameHarness.get("FactionScreen", "factions") != before);
  }

  private static void assertInts(GameHarness.Packet p, int code, int value) {
    assertEquals(code, p.code);
    assertEquals(value, p.s32());
  }

  @Test(timeout = 120000)
  public void shortcutOpensFactionsJoinViewAndLeave() throws Throwable {
    GameHarness.Server server = SocialSetup.connect();
    // shortcut command 4 asks for the factions; the reply opens screen 52 on their tab
    GameHarness.call("InventoryMenu", "runCommand", 4);
    GameHarness.Packet p = server.next(20);
    assertEquals(870, p.code);
    assertEquals(0, p.u8());
    factions("");
    assertTrue((Boolean) GameHarness.call("Game", "isState", 52));
    assertEquals((byte) 0, GameHarness.get("PlayerMenu", "selectedRow"));
    assertEquals("North", GameHarness.getOn(((Vector<?>) GameHarness.get("FactionScreen", "factions")).get(0), "label"));
    // An empty banner leaves the hero with no banner text.
    assertNull(GameHarness.getOn(hero(), "bannerText"));
    // a tap selects the row (the list has no key selection); join (1st option): the banner shows
    GameHarness.tap(300, 140);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertInts(server.next(20), 871, 31);
    factions("North");
    assertEquals("North", GameHarness.getOn(hero(), "bannerText"));
    assertEquals(0xff0000, GameHarness.getOn(hero(), "bannerX"));
    // no join request for the hero's own faction; view (2nd option): the faction's text
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    // The options open again; DOWN moves to view, the second option, so the packet read next is
    // 872 and not a join.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(GameHarness.action(Canvas.DOWN));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertInts(server.next(20), 872, 31);
    server.send(1700, new GameHarness.Body().b(0).str("North: 2 member(s)").bool(false));
    WorldSetup.await(() -> "North: 2 member(s)".equals(GameHarness.get("Game", "message")));
    // The message is closed directly, so the next tap reaches the faction screen.
    GameHarness.set("Game", "messageOpen", false);
    // leave (the button): the banner goes
    GameHarness.tap(20, 285);
    // Leaving sends -1 in the place of a faction id.
    assertInts(server.next(20), 871, -1);
    factions("");
    assertNull(GameHarness.getOn(hero(), "bannerText"));
    assertTrue((Boolean) GameHarness.call("Game", "isState", 52));
    // a tab whose list is missing asks for it: tab 1418, kind 1
    GameHarness.tap(30, 74 + 45 + 5);
    p = server.next(20);
    assertEquals(870, p.code);
    assertEquals(1, p.u8());
    // its options, not yet loaded and then loaded empty, act on no row; back returns to the list
    int fire = GameHarness.action(Canvas.FIRE);
    GameHarness.key(fire);
    GameHarness.key(fire);
    // Key code -7 acts as back here.
    GameHarness.key(-7);
    Object before = GameHarness.get("FactionScreen", "rankedFactions");
    // Kind 1 with a count of 0: the ranked list arrives empty, and only rankedFactions changes.
    SocialSetup.server.send(1725, new GameHarness.Body().str("").i(0).i(0).b(1).b(0));
    WorldSetup.await(() -> GameHarness.get("FactionScreen", "rankedFactions") != before);
    GameHarness.key(fire);
    GameHarness.key(fire);
    GameHarness.key(-7);
    assertTrue((Boolean) GameHarness.call("Game", "isState", 52));
    SocialSetup.noErrors();
  }
}
