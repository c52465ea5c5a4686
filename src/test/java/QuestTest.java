import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Job 12, quests as far as the receive side exists: QUESTS 1000 in Quest.load's layout fills the
 * quest log (MenuScreen4), which sends the record, abandon and accept requests. Job 33, timed
 * effects: BUFFS 1001 puts TimedEvent records on the unit, listed by the TimedEvent screen.
 */
public class QuestTest {

  /** cint: 7 bits; 10 + 14 bits; 110 + 21 bits; 0xE0 + a full int. */
  private static void cint(DataOutputStream o, int v) throws IOException {
    if (v >= 0 && v < 0x80) {
      o.writeByte(v);
    } else if (v >= 0 && v < 0x4000) {
      o.writeShort(0x8000 | v);
    } else if (v >= 0 && v < 0x200000) {
      o.writeByte(0xC0 | v >> 16);
      o.writeShort(v);
    } else {
      o.writeByte(0xE0);
      o.writeInt(v);
    }
  }

  private static void bstr(DataOutputStream o, String s) throws IOException {
    byte[] b = s.getBytes("UTF-8");
    o.writeByte(b.length);
    o.write(b);
  }

  /** One quest in Quest.load's layout, with one objective of each kind and one target. */
  private static void quest(DataOutputStream o, int id, int flags, String title, int status)
      throws IOException {
    o.writeShort(id);
    o.writeShort(1);
    o.writeByte(flags);
    o.writeByte(0);
    PacketTest.cshort(o, 200);
    PacketTest.cshort(o, 5);
    bstr(o, title);
    o.writeShort(4);
    o.writeBytes("desc");
    o.writeByte(1);
    PacketTest.cshort(o, 3);
    bstr(o, "Wolf");
    cint(o, 2);
    cint(o, 5);
    o.writeByte(1);
    PacketTest.cshort(o, 400);
    bstr(o, "Herb");
    cint(o, 300);
    o.writeByte(1);
    o.writeUTF("Talk");
    cint(o, 0);
    cint(o, 1);
    o.writeByte(status);
    o.writeInt(60);
    o.writeByte(1);
    o.writeByte(1);
    bstr(o, "Go");
    o.writeByte(0);
    o.writeByte(0);
    o.writeShort(10);
    o.writeShort(20);
    o.writeShort(30);
  }

  private static Object findQuest(int id) throws Throwable {
    return GameHarness.call("Quest", "findById", id);
  }

  @Test(timeout = 120000)
  public void questLogShowsReceivedQuestsAndSendsRequests() throws Throwable {
    GameHarness.takeOver();
    // no hero: closing the NPC dialog returns to the world, whose frames need a whole map
    GameHarness.set("Game", "hero", null);
    try (GameHarness.Server server = new GameHarness.Server()) {
      PacketTest.connect(server);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(body);
      o.writeByte(2);
      // title: a byte length, then UTF-8 (two- and three-byte characters)
      quest(o, 11, 8, "Alph\u00e4\u20ac", 0);
      quest(o, 12, 0, "Beta", 2);
      server.send(1000, body.toByteArray());
      PacketTest.until(() -> findQuest(12) != null);

      Object alpha = findQuest(11);
      assertEquals("Alph\u00e4\u20ac", GameHarness.getOn(alpha, "title"));
      assertEquals(200, GameHarness.getOn(alpha, "mapX"));
      assertEquals(60000, GameHarness.getOn(alpha, "timeLimitMs"));
      Vector<?> objectives = (Vector<?>) GameHarness.getOn(alpha, "objectives");
      assertEquals(3, objectives.size());
      assertEquals("Herb", GameHarness.getOn(objectives.elementAt(1), "label"));
      assertEquals(400, GameHarness.getOn(objectives.elementAt(1), "count"));
      assertEquals(300, GameHarness.getOn(objectives.elementAt(1), "index"));
      assertEquals("Talk", GameHarness.getOn(objectives.elementAt(2), "label"));
      assertEquals(1, ((Vector<?>) GameHarness.getOn(alpha, "requirements")).size());
      assertEquals(true, GameHarness.getOn(findQuest(12), "completed"));
      // a quest sent again replaces the one with its id
      body.reset();
      o.writeByte(1);
      quest(o, 12, 0, "Beta", 0);
      server.send(1000, body.toByteArray());
      PacketTest.until(() -> GameHarness.getOn(findQuest(12), "completed").equals(false));
      assertEquals(2, ((Vector<?>) GameHarness.get("Quest", "quests")).size());

      // the quest log (shortcut command 14) lists both, row i = Quest.quests element i
      GameHarness.call("InventoryMenu", "runCommand", 14);
      GameHarness.frames(2);
      String[] rows = (String[]) GameHarness.get("MenuScreen4", "listLabels");
      Vector<?> quests = (Vector<?>) GameHarness.get("Quest", "quests");
      for (int i = 0; i < 2; i++) {
        assertTrue(rows[i], rows[i].endsWith((String) GameHarness.getOn(quests.elementAt(i), "title")));
      }
      // confirming before a row is chosen does nothing
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(0, GameHarness.get("MenuScreen4", "screenState"));
      // pick Alpha by keys, open its options, choose abandon (third of target + 3 rows), confirm
      for (int i = 0; i <= quests.indexOf(alpha); i++) {
        GameHarness.key(GameHarness.action(Canvas.DOWN));
      }
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(1, GameHarness.get("MenuScreen4", "screenState"));
      assertTrue(alpha == GameHarness.get("MenuScreen4", "selectedPlayer"));
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(8, GameHarness.get("MenuScreen4", "screenState"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.Packet abandon = server.next(20);
      assertEquals(703, abandon.code);
      assertEquals(11, abandon.s32());

      // back to the list; its record tab asks for the record list
      GameHarness.key(-7);
      assertEquals(0, GameHarness.get("MenuScreen4", "screenState"));
      int tabH = (Integer) GameHarness.callOn(GameHarness.get("Game", "sprites"), "frameHeight", 211);
      // tab 1 lies below the taller selected tab 0 (UiPainter.findHitIndex)
      GameHarness.tap(12, 45 + 2 * (tabH + 15) - 2);
      GameHarness.Packet record = server.next(20);
      assertEquals(700, record.code);
      assertEquals(0, record.s32());

      // accept: the NPC dialog (MenuScreen4 state 12) as the dialog reply would open it
      Object offered = GameHarness.create("Quest");
      GameHarness.setOn(offered, "id", 21);
      GameHarness.setOn(offered, "iconId", (byte) 3);
      GameHarness.set("MenuScreen4", "currentPlayer", offered);
      GameHarness.call("MenuScreen4", "setScreen", 12);
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.Packet accept = server.next(20);
      assertEquals(705, accept.code);
      assertEquals(21, accept.s32());
      assertEquals(0, accept.s32());
      assertEquals(3, accept.u8());
      assertEquals(1, accept.u8());
      // opening the log again starts at its list, not at the last sub-screen
      GameHarness.call("InventoryMenu", "runCommand", 14);
      GameHarness.frame();
      assertEquals(0, GameHarness.get("MenuScreen4", "screenState"));
      GameHarness.noErrors();
      PacketTest.close(server);
    }
  }

  /** Pixels of the list's text colour in row r of the timed effects list (32-pixel rows). */
  private static int rowText(int r) throws Throwable {
    GameHarness.frame();
    java.awt.image.BufferedImage img =
        new java.awt.image.BufferedImage(640, 360, java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = img.getGraphics();
    ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice()
        .getDeviceDisplay()).paintDisplayable(g, 0, 0, 640, 360);
    g.dispose();
    int n = 0;
    for (int x = 196; x < 470; x++) {
      for (int y = 92 + 32 * r; y < 122 + 32 * r; y++) {
        if ((img.getRGB(x, y) & 0xFFFFFF) == 16179625) {
          n++;
        }
      }
    }
    return n;
  }

  @Test(timeout = 120000)
  public void buffsAreListedOnTimedEffectsScreen() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      PacketTest.connect(server);
      Object[] chars = (Object[]) GameHarness.get("RoomScreen", "characters");
      // the character list reply sets up the slot's unit (as RoomScreen.createCard does)
      GameHarness.callOn(chars[0], "setup", "Hero", 501, (byte) 0, (byte) 0);
      GameHarness.call("RoomScreen", "addCard", chars[0], -1);
      assertEquals(204, server.next(20).code);
      GameHarness.call("InventoryMenu", "runCommand", 2);
      assertEquals(0, rowText(0));

      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(body);
      o.writeInt(501);
      o.writeByte(3);
      // type 0: kept on the unit, not listed
      PacketTest.cshort(o, 9);
      o.writeInt(0);
      o.writeUTF("Hidden");
      o.writeShort(1);
      o.writeByte(0);
      cint(o, 0);
      PacketTest.cshort(o, 3);
      o.writeInt(60000);
      o.writeUTF("Haste");
      o.writeShort(4);
      o.writeByte(1);
      cint(o, 0x04);
      for (int f : new int[] {5, 0x1234, 0x12345, 0x12345678}) {
        cint(o, f);
      }
      PacketTest.cshort(o, 300);
      o.writeInt(0);
      o.writeUTF("Aura");
      o.writeShort(2);
      o.writeByte(1);
      cint(o, 0);
      server.send(1001, body.toByteArray());
      Vector<?> buffs = (Vector<?>) GameHarness.getOn(chars[0], "buffs");
      PacketTest.until(() -> buffs.size() == 3);

      Object haste = buffs.elementAt(1);
      assertEquals(3, GameHarness.getOn(haste, "id"));
      assertEquals("Haste", GameHarness.getOn(haste, "name"));
      assertEquals(4, GameHarness.getOn(haste, "iconId"));
      long left = (Long) GameHarness.getOn(haste, "expireTime") - (Long) GameHarness.call("GameThread", "now");
      assertTrue("expires in " + left, left > 50000 && left <= 60000);
      assertArrayEquals(new int[] {5, 0x1234, 0x12345, 0x12345678}, (int[]) GameHarness.getOn(haste, "flags"));
      Object aura = buffs.elementAt(2);
      assertEquals(300, GameHarness.getOn(aura, "id"));
      assertEquals(-1L, GameHarness.getOn(aura, "expireTime"));

      // the two type-1 effects fill the first two rows
      assertTrue(rowText(0) > 0);
      assertTrue(rowText(1) > 0);
      assertEquals(0, rowText(2));
      GameHarness.noErrors();
      PacketTest.close(server);
    }
  }
}
