/*
 * Tests how the game saves to and loads from the record store through the harness. Each test takes
 * over the running game and has SaveStore create the records. It then writes game state with
 * syncRecord, clears that state in memory, reads it back and compares. The records helper opens
 * the store directly to check record sizes and raw bytes. After every test the store is deleted,
 * so the next test begins without one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/**
 * Persistence in the record store "TDOL10006": SaveStore.ensureRecords makes its 7 records and
 * SaveStore.syncRecord writes and reads records 1 (scrambled account), 3 (settings), 4 (chat
 * filter), 5 (last room) and 6 (network mode).
 */
public class StoreTest {
  private static final String STORE = "TDOL10006";

  private static byte[][] records() throws Exception {
    RecordStore rs = RecordStore.openRecordStore(STORE, false);
    try {
      byte[][] out = new byte[rs.getNumRecords()][];
      for (int i = 0; i < out.length; i++) {
        // Record ids start at 1, so array index i holds record i + 1; an empty record is taken as
        // a zero-length array so its length can be checked without reading it.
        out[i] = rs.getRecordSize(i + 1) == 0 ? new byte[0] : rs.getRecord(i + 1);
      }
      return out;
    } finally {
      // Closed in finally so a failed read does not leave the store open under the next
      // openRecordStore.
      rs.closeRecordStore();
    }
  }

  private static void deleteStore() throws Exception {
    try {
      RecordStore.deleteRecordStore(STORE);
    } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
      // none yet
    }
  }

  /** Each test starts from no store, as a first start does. */
  @After
  public void removeStore() throws Exception {
    deleteStore();
  }

  private static boolean sync(boolean writing, int slot) throws Throwable {
    // The first argument picks the direction: true writes the slot from memory, false reads it
    // into memory; the Boolean result reports success.
    return (Boolean) GameHarness.call("SaveStore", "syncRecord", writing, slot);
  }

  /** A new store gets 7 records, 3/4/5 holding the defaults; a store of another size is rebuilt. */
  @Test(timeout = 120000)
  public void ensureRecordsMakesTheSevenRecords() throws Throwable {
    GameHarness.takeOver();
    // Deleted here too, so ensureRecords starts from no store whatever start-up left behind.
    deleteStore();
    GameHarness.call("SaveStore", "ensureRecords");
    byte[][] recs = records();
    assertEquals(7, recs.length);
    int[] empty = {1, 2, 6, 7};
    for (int r : empty) {
      assertEquals("record " + r, 0, recs[r - 1].length);
    }
    // Default sizes: record 3 holds 7 bytes, record 4 holds 9 (the same length as the chat filter
    // copied in the next test), record 5 at least 11.
    assertEquals(7, recs[2].length);
    assertEquals(9, recs[3].length);
    assertTrue(recs[4].length >= 11);
    // nothing saved yet: reading the account record fails and leaves the typed name
    GameHarness.set("LoginMenu", "userName", "typed");
    assertFalse(sync(false, 1));
    assertEquals("typed", GameHarness.get("LoginMenu", "userName"));

    RecordStore rs = RecordStore.openRecordStore(STORE, false);
    // Record 3 is cut to 2 bytes and an eighth record is added; ensureRecords must rebuild the
    // store to 7 records with record 3 back to 7 bytes.
    rs.setRecord(3, new byte[] {9, 9}, 0, 2);
    rs.addRecord(new byte[] {1}, 0, 1);
    rs.closeRecordStore();
    GameHarness.call("SaveStore", "ensureRecords");
    recs = records();
    assertEquals(7, recs.length);
    assertEquals(7, recs[2].length);
    GameHarness.noErrors();
  }

  /** Records 3, 4, 5 and 6 give back what was written. */
  @Test(timeout = 120000)
  public void settingsFilterRoomAndModeRoundTrip() throws Throwable {
    GameHarness.takeOver();
    GameHarness.call("SaveStore", "ensureRecords");
    int[] keys = (int[]) GameHarness.get("MenuScreen", "orderIndices");
    for (int i = 0; i < keys.length; i++) {
      // (i + 1) % 3 cycles 1, 2, 0, so neighbouring keys hold different values; they are set to 0
      // before the read, which must restore them.
      GameHarness.call("MenuScreen", "putStored", keys[i], (i + 1) % 3);
    }
    byte[] filter = (byte[]) GameHarness.get("MenuScreen", "chatSettings");
    byte[] wanted = {1, 0, 1, 1, 0, 0, 1, 0, 1};
    // Copied into the array the game holds, because the test changes the game's array in place,
    // not a copy.
    System.arraycopy(wanted, 0, filter, 0, 9);
    GameHarness.set("RoomScreen", "roomId", 42);
    GameHarness.set("RoomScreen", "roomName", "room 42");
    int[] extra = (int[]) GameHarness.get("LoginMenu", "extraValues");
    extra[1] = 70001;
    extra[2] = 2;
    byte[] flags = (byte[]) GameHarness.get("LoginMenu", "flagBytes");
    flags[0] = 1;
    for (int slot = 3; slot <= 6; slot++) {
      assertTrue(sync(true, slot));
    }

    for (int i = 0; i < keys.length; i++) {
      GameHarness.call("MenuScreen", "putStored", keys[i], 0);
    }
    java.util.Arrays.fill(filter, (byte) 0);
    GameHarness.set("RoomScreen", "roomId", 0);
    GameHarness.set("RoomScreen", "roomName", "");
    extra[1] = 0;
    extra[2] = 0;
    flags[0] = 0;
    // wapMode is cleared and expected true after the reads, so one of slots 3 to 6 must set it
    // from the stored bytes.
    GameHarness.set("Game", "wapMode", false);
    for (int slot = 3; slot <= 6; slot++) {
      assertTrue(sync(false, slot));
    }
    for (int i = 0; i < keys.length; i++) {
      assertEquals("setting " + keys[i], (i + 1) % 3, GameHarness.call("MenuScreen", "getStored", keys[i]));
    }
    assertArrayEquals(wanted, filter);
    assertEquals(42, GameHarness.get("RoomScreen", "roomId"));
    assertEquals("room 42", GameHarness.get("RoomScreen", "roomName"));
    assertEquals(70001, extra[1]);
    assertEquals(2, extra[2]);
    assertEquals(1, flags[0]);
    assertEquals(true, GameHarness.get("Game", "wapMode"));

    // a settings record of the wrong length is rewritten from the values in memory
    RecordStore rs = RecordStore.openRecordStore(STORE, false);
    // A 2-byte settings record; after the read, record 3 is 7 bytes again and keys[0] still holds
    // 1, its value in memory ((0 + 1) % 3), not a value from the short record.
    rs.setRecord(3, new byte[] {2, 2}, 0, 2);
    rs.closeRecordStore();
    // (the result is not checked: the nested write closes MicroEmulator's store under the read)
    sync(false, 3);
    assertEquals(7, records()[2].length);
    assertEquals(1, GameHarness.call("MenuScreen", "getStored", keys[0]));
    GameHarness.noErrors();
  }

  /** Record 1 stores the account scrambled; Game.scramble undoes itself, so it reads back. */
  @Test(timeout = 120000)
  public void accountRecordIsScrambledAndReadsBack() throws Throwable {
    GameHarness.takeOver();
    GameHarness.call("SaveStore", "ensureRecords");
    byte[] plain = "abcdefghijklmnopq0123".getBytes(StandardCharsets.ISO_8859_1);
    // Applying scramble twice must give back the input, and once must change it.
    byte[] once = (byte[]) GameHarness.call("Game", "scramble", plain);
    assertFalse(java.util.Arrays.equals(plain, once));
    assertArrayEquals(plain, (byte[]) GameHarness.call("Game", "scramble", once));

    GameHarness.set("LoginMenu", "userName", "tester1");
    GameHarness.set("LoginMenu", "password", "secret99");
    GameHarness.set("LoginMenu", "rememberLogin", true);
    // Written as 4 and read back as 5, so one write and read raise the count by one.
    GameHarness.set("LoginMenu", "saveCount", 4);
    assertTrue(sync(true, 1));
    // Record 1 is index 0; ISO-8859-1 maps each byte to one character, so a plain name or password
    // would show as a substring.
    String raw = new String(records()[0], StandardCharsets.ISO_8859_1);
    assertFalse(raw.contains("tester1"));
    assertFalse(raw.contains("secret99"));

    // Cleared so that only the read can fill them again.
    GameHarness.set("LoginMenu", "userName", null);
    GameHarness.set("LoginMenu", "password", null);
    GameHarness.set("LoginMenu", "rememberLogin", false);
    assertTrue(sync(false, 1));
    assertEquals("tester1", GameHarness.get("LoginMenu", "userName"));
    assertEquals("secret99", GameHarness.get("LoginMenu", "password"));
    assertEquals(true, GameHarness.get("LoginMenu", "rememberLogin"));
    assertEquals(5, GameHarness.get("LoginMenu", "saveCount"));
    GameHarness.noErrors();
  }
}
