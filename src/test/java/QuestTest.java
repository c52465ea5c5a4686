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
 * Job 13, NPC dialogs and quests, with the test as the stand-in server. Job 33, timed effects:
 * BUFFS 1001 puts TimedEvent records on the unit, listed by the TimedEvent screen.
 */
public class QuestTest {

  /** cint: 7 bits; 10 + 14 bits; 110 + 21 bits; 0xE0 + a full int. */
  private static void cint(DataOutputStream o, int v) throws IOException {
    // Worked: 0x1234 writes the short 0x9234; 0x12345 writes 0xC1 then the short 0x2345;
    // 0x12345678 and any negative value take five bytes.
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

  private static final int GUARD = 10001;

  /** cshort in a stand-in body. */
  private static GameHarness.Body cs(GameHarness.Body b, int v) {
    // Values from 128 up take two bytes with the top bit set.
    return v < 128 ? b.b(v) : b.s(0x8000 | v);
  }

  /**
   * A taken quest as the stand-in sends it in QUESTS (Quest.load's layout): flags 9 (tracked, may
   * be abandoned), one kind-0 objective (target, count of goal), its places: the Guard on tile
   * (3, 8) to bring it back to (talked to on arrival), then the target's on tile (12, 2).
   */
  private static GameHarness.Body quest(GameHarness.Body b, int id, int target, int count, int goal) {
    b.s(id).s(1).b(9).b(0);
    // The quest's own tile is the Guard's, (3, 8).
    cs(cs(b, WorldSetup.px(3)), WorldSetup.px(8)).bstr("Quest " + id).str("Quest " + id + ": defeat");
    cs(b.b(1), target).bstr("Monster").b(count).b(goal);
    b.b(0).b(0).b(1).i(0).b(0).b(2);
    // The first place is named "u" + the Guard's id, the name the walk ends on by talking to
    // GUARD.
    b.bstr("u" + GUARD).b(1).b(1).s(WorldSetup.MAP).s(WorldSetup.px(3)).s(WorldSetup.px(8));
    return b.bstr("Monster").b(0).b(0).s(WorldSetup.MAP).s(WorldSetup.px(12)).s(WorldSetup.px(2));
  }

  /** NPC_DIALOG of quest 1 in a state, with two reward rows on offer (state 0). */
  private static GameHarness.Body dialog(int state) {
    GameHarness.Body b = new GameHarness.Body().s(1).b(state).b(0).str("Quest 1").i(0).i(3);
    b.b(state == 0 ? 2 : 0);
    if (state == 0) {
      b.bstr("Experience 20@0@1").bstr("Gold 20@0@2");
    }
    return b.b(0).i(100).i(50).i(0).i(1).i(0).i(0).i(0);
  }

  private static Object tracked(int i) throws Throwable {
    return GameHarness.getOn(((Vector<?>) GameHarness.get("Quest", "displayList")).elementAt(i), "title");
  }

  private static void keys(int action, int n) throws Throwable {
    for (int i = 0; i < n; i++) {
      GameHarness.key(GameHarness.action(action));
    }
  }

  private static void noMessage() throws Exception {
    GameHarness.set("Game", "messageOpen", false);
  }

  /**
   * Job 13: talking to an NPC opens its dialog (NPC_DIALOG), whose reward row is picked by keys
   * and sent with the accept; the quest (QUESTS) is tracked and in the log, counts up
   * (QUEST_PROGRESS); the log's walk command walks to its NPC, which is talked to on arrival and
   * completes it (QUEST_REMOVE). Another quest is abandoned; the records (QUEST_RECORDS,
   * QUEST_RECORD) walk to another map leg by leg (PATH_STEP); the finder walks to a quest place.
   */
  @Test(timeout = 120000)
  public void npcQuestTakenTrackedWalkedToCompletedAbandonedAndRecorded() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(2, 8);
    try {
      // quest targets shown (option 0x100000), as the stand-in's WORLD_READY sets
      server.send(1100, new GameHarness.Body().l(0).i(0x100000).i(16).b(0).i(0));
      WorldSetup.npc(GUARD, 3, 8);
      int fire = GameHarness.action(Canvas.FIRE);
      // The hero enters at (2, 8) beside the Guard at (3, 8); two FIREs send the talk request 314.
      GameHarness.key(fire);
      GameHarness.key(fire);
      GameHarness.Packet talk = WorldSetup.next(server);
      assertEquals(314, talk.code);
      assertEquals(GUARD, talk.s32());
      server.send(1130, dialog(0));
      PacketTest.until(() -> GameHarness.get("QuestMenu", "screenState").equals(12));
      assertEquals(4, GameHarness.call("Game", "getState"));
      // accepting needs a reward row: none picked shows 387; DOWN DOWN picks row 1
      GameHarness.key(fire);
      assertEquals("0:387", GameHarness.get("Game", "message"));
      noMessage();
      // The first DOWN reaches row 0 and the second row 1, the row the accept carries.
      keys(Canvas.DOWN, 2);
      GameHarness.key(fire);
      GameHarness.Packet accept = WorldSetup.next(server);
      assertEquals(705, accept.code);
      assertEquals(1, accept.s32());
      // 705 carries the quest id and the dialog state: 0 to accept here, 1 to complete below.
      assertEquals(0, accept.s32());
      assertEquals(0, accept.u8());
      assertEquals(1, accept.u8());
      assertEquals(3, GameHarness.call("Game", "getState"));

      server.send(1000, quest(new GameHarness.Body().b(1), 1, 10, 0, 3));
      // the quest places: walking to one by the log needs them
      server.send(1135, new GameHarness.Body().b(2).s(WorldSetup.MAP).bstr("Monster").s(WorldSetup.px(12))
          .s(WorldSetup.px(2)).s(WorldSetup.MAP).bstr("u" + GUARD).s(WorldSetup.px(3)).s(WorldSetup.px(8)));
      PacketTest.until(() -> GameHarness.call("Quest", "findById", 1) != null);
      assertEquals("Quest 1 0/3", tracked(0));
      // Progress names quest 1, objective 0 and target 10, with the count 3 reaching the goal of
      // 3.
      server.send(1132, cs(new GameHarness.Body().s(1).b(0), 10).b(3));
      PacketTest.until(() -> "Quest 1 3/3".equals(tracked(0)));
      // done: the message names the NPC to bring it back to
      assertEquals("1:719", GameHarness.get("Game", "message"));
      noMessage();
      keys(Canvas.RIGHT, 7);

      // the log: quest 1, its first place (the Guard), walk
      GameHarness.call("InventoryMenu", "runCommand", 14);
      GameHarness.frame();
      keys(Canvas.DOWN, 1);
      GameHarness.key(fire);
      assertEquals(1, GameHarness.get("QuestMenu", "screenState"));
      GameHarness.key(fire);
      assertEquals(2, GameHarness.get("QuestMenu", "screenState"));
      GameHarness.key(fire);
      assertEquals(3, GameHarness.call("Game", "getState"));
      GameHarness.frames(40);
      // Movement packets 304 and 310 sent on the walk are passed over.
      talk = WorldSetup.next(server, 304, 310);
      assertEquals(314, talk.code);
      assertEquals(GUARD, talk.s32());
      server.send(1130, dialog(1));
      PacketTest.until(() -> GameHarness.get("QuestMenu", "screenState").equals(12));
      GameHarness.key(fire);
      GameHarness.Packet complete = WorldSetup.next(server);
      assertEquals(705, complete.code);
      assertEquals(1, complete.s32());
      assertEquals(1, complete.s32());
      server.send(1131, new GameHarness.Body().s(1));
      PacketTest.until(() -> GameHarness.call("Quest", "findById", 1) == null);
      assertEquals(0, ((Vector<?>) GameHarness.get("Quest", "displayList")).size());

      // a quest with no places (QUESTS, no notices) done by its progress, then taken back
      GameHarness.Body q = new GameHarness.Body().b(1).s(4).s(1).b(9).b(0);
      cs(cs(q, WorldSetup.px(3)), WorldSetup.px(8)).bstr("Quest 4").str("Quest 4: defeat");
      cs(q.b(1), 10).bstr("Monster").b(0).b(1);
      // The final 0 gives this quest no places, unlike quest()'s 2.
      server.send(1000, q.b(0).b(0).b(1).i(0).b(0).b(0));
      PacketTest.until(() -> GameHarness.call("Quest", "findById", 4) != null);
      assertEquals("Quest 4 0/1", tracked(0));
      server.send(1132, cs(new GameHarness.Body().s(4).b(0), 10).b(1));
      PacketTest.until(() -> "Quest 4 1/1".equals(tracked(0)));
      server.send(1131, new GameHarness.Body().s(4));
      PacketTest.until(() -> GameHarness.call("Quest", "findById", 4) == null);

      // abandon quest 2: its options' third row from the end, confirmed
      server.send(1000, quest(new GameHarness.Body().b(1), 2, 10, 0, 2));
      PacketTest.until(() -> GameHarness.call("Quest", "findById", 2) != null);
      GameHarness.call("InventoryMenu", "runCommand", 14);
      GameHarness.frame();
      keys(Canvas.DOWN, 1);
      GameHarness.key(fire);
      keys(Canvas.DOWN, 3);
      GameHarness.key(fire);
      assertEquals(8, GameHarness.get("QuestMenu", "screenState"));
      GameHarness.key(fire);
      GameHarness.Packet abandon = WorldSetup.next(server);
      assertEquals(703, abandon.code);
      assertEquals(2, abandon.s32());
      server.send(1131, new GameHarness.Body().s(2));
      PacketTest.until(() -> GameHarness.call("Quest", "findById", 2) == null);

      // the records: tab 1 asks for the list, FIRE for a record on map 2, walk asks for the way
      GameHarness.key(-7);
      int tabH = (Integer) GameHarness.callOn(GameHarness.get("Game", "sprites"), "frameHeight", 211);
      // Tab 2's y comes from the sprite's frame height plus 15 per tab; -2 keeps the tap inside
      // it.
      GameHarness.tap(12, 45 + 2 * (tabH + 15) - 2);
      GameHarness.Packet records = WorldSetup.next(server);
      assertEquals(700, records.code);
      assertEquals(0, records.s32());
      server.send(1133, new GameHarness.Body().b(2).i(3).i(0).bstr("Guard 3").i(0).i(3)
          .i(1).i(1).bstr("u" + GUARD).i(1 << 16).i(1));
      PacketTest.until(() -> GameHarness.get("QuestMenu", "screenState").equals(9));
      Vector<?> rows = (Vector<?>) GameHarness.get("Quest", "activeQuests");
      assertEquals(1, GameHarness.getOn(rows.elementAt(0), "id"));
      GameHarness.key(fire);
      GameHarness.Packet record = WorldSetup.next(server);
      assertEquals(700, record.code);
      assertEquals(1, record.s32());
      server.send(1134, new GameHarness.Body().s(1).b(3).i(0).bstr("Quest 3").bstr("Guard 3").bstr("")
          .str("Quest 3: defeat").s(2).s(WorldSetup.px(6)).s(WorldSetup.px(2)).i(80).i(40).i(0).i(1)
          .i(0).i(0).i(0));
      PacketTest.until(() -> GameHarness.get("QuestMenu", "screenState").equals(10));
      GameHarness.key(fire);
      GameHarness.Packet path = WorldSetup.next(server);
      assertEquals(701, path.code);
      // The way request carries the quest id 3 and its map 2.
      assertEquals(3, path.s32());
      assertEquals(2, path.s32());
      // the first leg: a portal on this map
      server.send(1136, new GameHarness.Body().i(2).s(WorldSetup.px(18)).s(WorldSetup.px(8)));
      // Only the first leg is set: the marker goes to the portal at (18, 8) on the current map.
      PacketTest.until(() -> GameHarness.get("Game", "pathMapId").equals(2));
      assertEquals(WorldSetup.px(18), GameHarness.get("Game", "markerX"));
      // the finder (command 15) lists the quest places: the first, walk there
      GameHarness.call("InventoryMenu", "runCommand", 15);
      GameHarness.frame();
      GameHarness.key(fire);
      assertEquals(2, GameHarness.get("QuestMenu", "screenState"));
      GameHarness.key(fire);
      // The finder's walk moves the marker to the Monster place at (12, 2).
      assertEquals(WorldSetup.px(12), GameHarness.get("Game", "markerX"));
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /**
   * Job 13: an NPC's dialog in state 7 shows its text and button, which closes it. The finder
   * (command 15) lists an inactive actor after an active one (state 11) in its first row: walking
   * to that row walks to the inactive one; a teleport to it with no quest chosen goes with no
   * quest (0).
   */
  @Test(timeout = 120000)
  public void finderActorsTeleportAndDialogState7() throws Throwable {
    GameHarness.Server server = WorldSetup.enter(2, 8);
    try {
      int fire = GameHarness.action(Canvas.FIRE);
      server.send(1130, dialog(7));
      PacketTest.until(() -> GameHarness.get("QuestMenu", "screenState").equals(12));
      GameHarness.frame();
      // 16179625 is the list text colour used by rowText too; any such pixel shows the dialog text
      // is drawn.
      assertTrue(GameHarness.pixels(16179625, 8, 85, 319, 340) > 0);
      GameHarness.key(fire);
      assertEquals(3, GameHarness.call("Game", "getState"));
      // No quest places, so the finder lists the two actors only.
      server.send(1135, new GameHarness.Body().b(0));
      server.send(1112, new GameHarness.Body().i(10002).s(0).bstr("u10002").s(WorldSetup.px(5))
          .s(WorldSetup.px(5)).b(2).b(0).b(0).b(11).b(-1).s(0).i(0));
      WorldSetup.npc(10003, 7, 3);
      GameHarness.call("InventoryMenu", "runCommand", 15);
      assertTrue(rowText(0) > 0);
      GameHarness.key(fire);
      assertEquals(2, GameHarness.get("QuestMenu", "screenState"));
      GameHarness.key(fire);
      assertEquals("u10003", GameHarness.get("Game", "targetName"));
      GameHarness.call("InventoryMenu", "runCommand", 15);
      GameHarness.frame();
      GameHarness.key(fire);
      keys(Canvas.DOWN, 1);
      GameHarness.key(fire);
      // The teleport request is the next packet other than 304, 310 and 314; its second int is not
      // checked.
      GameHarness.Packet teleport = WorldSetup.next(server, 304, 310, 314);
      assertEquals(702, teleport.code);
      assertEquals(0, teleport.s32());
      teleport.s32();
      assertEquals(WorldSetup.MAP, teleport.s32());
      assertEquals(WorldSetup.px(7), teleport.s32());
      assertEquals(WorldSetup.px(3), teleport.s32());
      WorldSetup.noErrors();
    } finally {
      WorldSetup.leave(server);
    }
  }

  /** Pixels of the list's text colour in row r of the timed effects list (32-pixel rows). */
  private static int rowText(int r) throws Throwable {
    GameHarness.frame();
    return GameHarness.pixels(16179625, 196, 92 + 32 * r, 470, 122 + 32 * r);
  }

  @Test(timeout = 120000)
  public void buffsAreListedOnTimedEffectsScreen() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      PacketTest.connect(server);
      Object[] chars = (Object[]) GameHarness.get("RoomScreen", "characters");
      // the character list reply sets up the slot's unit (as RoomScreen.createCard does)
      GameHarness.callOn(chars[0], "setup", "Hero", 501, (byte) 0, (byte) 0);
      GameHarness.call("RoomScreen", "enterGame", chars[0], -1);
      assertEquals(204, server.next(20).code);
      GameHarness.call("InventoryMenu", "runCommand", 2);
      // Before any effect arrives, row 0 holds no text.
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
      // A flag count of 0; Haste's count 4 is followed by one value in each cint width.
      cint(o, 0);
      PacketTest.cshort(o, 3);
      // Haste lasts 60000 ms, so expireTime falls in (50000, 60000] ms after now.
      o.writeInt(60000);
      o.writeUTF("Haste");
      o.writeShort(4);
      o.writeByte(1);
      cint(o, 0x04);
      for (int f : new int[] {5, 0x1234, 0x12345, 0x12345678}) {
        cint(o, f);
      }
      PacketTest.cshort(o, 300);
      // A duration of 0 leaves expireTime at -1.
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
      // Only the two type-1 effects are listed, so row 2 stays empty.
      assertEquals(0, rowText(2));
      GameHarness.noErrors();
      PacketTest.close(server);
    }
  }
}
