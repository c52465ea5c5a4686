import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 29: the owned entries (pets: Companion's list, their detail view, gear and world figure). */
public class PetTest {
  /** The entry list through command 7 (426). */
  private static void list(int active) throws Throwable {
    // Command 7 asks for the list with packet 426.
    GameHarness.call("InventoryMenu", "runCommand", 7);
    ItemSetup.next(426);
    shown(active);
  }

  /** The entry list as ENTRIES fills it and ENTRY_LIST shows it: 2 of 2 slots, that one active. */
  private static void shown(int active) throws Throwable {
    // Header: 2 slots, the active index (-1 for none) and 2 entries. Each entry is figure 82,
    // name, short 100*i, byte 0 and short i.
    GameHarness.Body b = new GameHarness.Body().b(2).b(active).b(2);
    for (int i = 1; i <= 2; i++) {
      b.i(82).bstr("Pet " + i).s(100 * i).b(0).s(i);
    }
    WorldSetup.server.send(1105, b);
    ItemSetup.reply(1570, new GameHarness.Body(), () -> ItemSetup.state() == 54 && GameHarness.get("Companion", "mode").equals(1));
  }

  /** Pet 1's menu (Companion mode 4), down to the option at that index, chosen. */
  private static void option(int index) throws Throwable {
    GameHarness.key(ItemSetup.fire());
    // FIRE opens Pet 1's menu, and each DOWN moves one option.
    for (int i = 0; i < index; i++) {
      GameHarness.key(GameHarness.action(Canvas.DOWN));
    }
    GameHarness.key(ItemSetup.fire());
  }

  /**
   * Job 29: the list (command 7); Pet 1's detail view (852, ENTRY_DETAIL); it is activated (853)
   * and shown beside the hero (ENTRY_SHOW); its gear screen (851) takes the bag's gear for it
   * (427); it is trained (856) and released after a yes (858).
   */
  @Test(timeout = 120000)
  public void entries() throws Throwable {
    GameHarness.Server server = ItemSetup.enter(500);
    try {
      ItemSetup.grid(0, 30, new int[] {3005, 0, 1, 1, 0x10000000, 1, 60});
      list(-1);
      option(0); // 94: open
      GameHarness.Packet open = ItemSetup.next(852);
      assertArrayEquals(new int[] {0, 0}, new int[] {open.s32(), open.s16()});
      GameHarness.Body detail = new GameHarness.Body().bstr("Pet 1").b(0).s(1).b(0).s(100);
      // Values 4 to 29 are all under 128, so each is a one-byte cshort.
      for (int i = 4; i <= 29; i++) {
        detail.b(i);
      }
      // The tail: two ints, two one-byte cshorts and a closing 0 byte, as ENTRY_DETAIL expects.
      ItemSetup.reply(1003, detail.i(100).i(200).b(60).b(60).b(0), () -> ItemSetup.state() == 47);
      assertEquals(7, GameHarness.get("Game", "screenMode"));
      assertEquals("Pet 1", GameHarness.get("Companion", "title"));
      // Back sends 402.
      GameHarness.key(-7);
      ItemSetup.next(402);

      list(-1);
      option(2); // 95: activate
      assertEquals(0, ItemSetup.next(853).s16());
      Object hero = WorldSetup.hero();
      // ENTRY_SHOW: the hero id, figure 82 and the name. It is handled once the hero has an
      // overlay.
      ItemSetup.reply(1572, new GameHarness.Body().i(WorldSetup.HERO_ID).s(82).str("Pet 1").b(30).b(0).b(0),
          () -> GameHarness.getOn(hero, "overlay"));
      shown(0);

      option(1); // 103: its gear
      assertEquals(0, ItemSetup.next(851).s16());
      ItemSetup.grid(3, 5);
      ItemSetup.reply(1508, new GameHarness.Body().b(8).s(0), () -> GameHarness.get("Game", "screenMode").equals(8));
      GameHarness.key(ItemSetup.fire());
      GameHarness.key(Canvas.KEY_NUM1); // 62: worn by Pet 1
      GameHarness.Packet wear = ItemSetup.next(427);
      // The wear request: pet index 0, item 3005, bag slot 0.
      assertArrayEquals(new int[] {0, 3005, 0}, new int[] {wear.s32(), wear.s32(), wear.u8()});
      server.send(1502, new GameHarness.Body().b(0).b(0).s(0));
      ItemSetup.grid(3, 5, new int[] {3005, 0, 1, 1, 0x10000000, 1, 60});
      assertNotNull(ItemSetup.at(3, 0));
      GameHarness.key(-7);
      ItemSetup.next(402);

      list(0);
      option(5); // 98: train
      assertEquals(0, ItemSetup.next(856).s16());
      shown(0);
      option(6); // 100: release, then yes
      GameHarness.key(ItemSetup.fire());
      assertEquals(0, ItemSetup.next(858).s16());

      // an entry with no figure (id -1) is listed without one
      WorldSetup.server.send(1105, new GameHarness.Body().b(2).b(-1).b(1).i(-1).bstr("Pet 3").s(100).b(0).s(1));
      ItemSetup.reply(1570, new GameHarness.Body(), () -> ItemSetup.state() == 54 && GameHarness.get("Companion", "mode").equals(1));
      // One more frame draws the list with the figureless entry before errors are checked.
      GameHarness.frame();
      ItemSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }
}
