import static org.junit.Assert.assertEquals;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

/** Job 28 (pets: MenuScreen3 list and actions) and job 36 (rental dialog). */
public class PetTest {
  /** What the pet-list reply fills: two pets of three unlocked slots, the list shown (screen 54). */
  private static void petList() throws Throwable {
    Vector<Object> pets = new Vector<>();
    for (int i = 0; i < 2; i++) {
      Object pet = GameHarness.create("MenuScreen3");
      GameHarness.callOn(pet, "setId", 82);
      GameHarness.setOn(pet, "name", "pet" + i);
      pets.addElement(pet);
    }
    GameHarness.set("MenuScreen3", "items", pets);
    GameHarness.set("MapUnit", "orderState", 3);
    GameHarness.call("MenuScreen3", "setMode", 1);
    GameHarness.set("Game", "pageIndex", 0);
    GameHarness.set("Game", "rowIndex", 0);
    GameHarness.call("Game", "setScreen", 54);
    GameHarness.frame();
  }

  private static void submit(String... texts) throws Throwable {
    TextField[] fields = (TextField[]) GameHarness.get("InputForm", "inputFields");
    for (int i = 0; i < texts.length; i++) {
      fields[i].setString(texts[i]);
    }
    GameHarness.command("okCommand");
  }

  /**
   * A pet's menu opens it and activates it; the upgrade needs a resource the hero lacks; an empty
   * slot past the pets buys more slots (STATS_EXPAND) and returns to the list.
   */
  @Test(timeout = 120000)
  public void petMenuAndSlotPurchase() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      petList();
      int fire = ItemSetup.fire();
      int down = GameHarness.action(Canvas.DOWN);
      GameHarness.key(fire); // pet 0: its menu
      GameHarness.key(fire); // 94 open
      GameHarness.Packet open = server.next(20);
      assertEquals(852, open.code);
      assertEquals(0, open.s32());
      assertEquals(0, open.s16());
      GameHarness.key(down);
      GameHarness.key(down);
      GameHarness.key(fire); // 95: activate, as pet 0 is not the active one
      GameHarness.Packet activate = server.next(20);
      assertEquals(853, activate.code);
      assertEquals(0, activate.s16());
      GameHarness.key(down);
      GameHarness.key(fire); // 104 upgrade: confirm
      GameHarness.key(fire);
      assertEquals(GameHarness.call("Game", "text", 1251), GameHarness.get("Game", "message"));
      GameHarness.key(fire); // the message
      GameHarness.key(-7); // back to the list

      GameHarness.set("Game", "rowIndex", 2); // the empty third slot
      GameHarness.key(fire);
      assertEquals(3, ItemSetup.popup());
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(fire);
      GameHarness.Packet expand = server.next(20);
      assertEquals(423, expand.code); // the upgrade above sent nothing
      assertEquals(2, expand.s32());
      assertEquals(1, GameHarness.get("MenuScreen3", "mode"));
      ItemSetup.noErrors();
    }
  }

  /**
   * A pet item used from the bag asks for the pets, then goes to the one picked; the rename item
   * (30029) opens InputForm 13 instead and sends the typed name.
   */
  @Test(timeout = 120000)
  public void petItemAndRename() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      Object bag = ItemSetup.bag(30);
      GameHarness.setOn(ItemSetup.put(bag, 5555, 0, 1), "flags", 0x4000);
      GameHarness.setOn(ItemSetup.put(bag, 30029, 1, 1), "flags", 0x4000);
      int fire = ItemSetup.fire();
      for (int slot = 0; slot < 2; slot++) {
        GameHarness.call("Game", "openBag", 0, true);
        GameHarness.setOn(bag, "cursor", slot);
        GameHarness.call("ItemGrid", "refreshFocus");
        GameHarness.key(fire);
        GameHarness.key(Canvas.KEY_NUM1); // 67
        assertEquals(426, server.next(20).code); // OPEN_COMPANION: the pet list
        petList();
        GameHarness.key(fire); // pet 0
        if (slot == 0) {
          GameHarness.Packet use = server.next(20);
          assertEquals(850, use.code);
          assertEquals(5555, use.s32());
          assertEquals(0, use.u8());
          assertEquals(0, use.s16());
        } else {
          submit("Rex");
          GameHarness.Packet name = server.next(20);
          assertEquals(901, name.code);
          assertEquals(0, name.s16());
          assertEquals("Rex", name.str());
        }
      }
      ItemSetup.noErrors();
    }
  }

  /**
   * Job 36: the rental dialog (opened by the server) picks a mode and a count by its arrows, one
   * step per tap, and sends them with the item.
   */
  @Test(timeout = 120000)
  public void rental() throws Throwable {
    try (GameHarness.Server server = ItemSetup.connect()) {
      // the rental reply: an item, up to 4 of mode 0; the dialog starts in mode 2
      ItemSetup.put(ItemSetup.bag(30), 7777, 0, 1);
      GameHarness.call("Game", "openBag", 0, true);
      GameHarness.set("ItemGrid", "countC", 4);
      GameHarness.call("ItemGrid", "openRental");
      assertEquals(6, ItemSetup.popup());
      GameHarness.tap(430, 145); // next mode: 2 wraps to 0
      GameHarness.tap(430, 175); // count + 1
      GameHarness.tap(430, 175);
      GameHarness.key(ItemSetup.fire());
      GameHarness.Packet rent = server.next(20);
      assertEquals(410, rent.code);
      assertEquals(7777, rent.s32());
      assertEquals(2, rent.s32());
      assertEquals(0, rent.s32());
      ItemSetup.noErrors();
    }
  }
}
