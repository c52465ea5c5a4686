import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

/**
 * The receive side of the network layer on a game connection: ServerConnection's little-endian
 * framing, PacketHandler.handlePacket's dispatch by code (SPAWN_TABLE 1002, ENTRY_DETAIL 1003,
 * unknown codes skipped), ByteReader's compact encodings inside those bodies, the time-sync
 * echo that sets Game.serverTimeOffset, the reconnect (and new game login) after a lost socket,
 * and WAP mode's alternate address with big-endian frames (cipher off).
 */
public class PacketTest {

  /** Opens the game connection as the room list does and reads the game login packet. */
  static void connect(GameHarness.Server server) throws Throwable {
    Object room = GameHarness.create("RoomInfo");
    GameHarness.setOn(room, "id", 7);
    GameHarness.setOn(room, "name", "R7");
    GameHarness.setOn(room, "host", "127.0.0.1");
    GameHarness.setOn(room, "port", 18800);
    GameHarness.set("LoginMenu", "userName", "tester");
    GameHarness.set("LoginMenu", "password", "secret1");
    GameHarness.call("RoomScreen", "connectTo", room);
    assertEquals(200, server.next(100).code);
  }

  /**
   * Ends the game connection: the server closes its side first and the reader thread ends on
   * end-of-stream; only then the client disconnects (RoomScreen.disconnect, as its back key does),
   * so no reader is left blocked on a socket the client closes (SocketException).
   */
  static void close(GameHarness.Server server) throws Throwable {
    Object net = GameHarness.get("Game", "net");
    if (net != null && server.socket != null) {
      // The connection is read before the close, so the wait watches the reader of this
      // connection.
      Object c = GameHarness.getOn(net, "connection");
      server.socket.close();
      until(() -> !(Boolean) GameHarness.getOn(c, "active"));
    }
    GameHarness.call("RoomScreen", "disconnect");
  }

  /** Runs frames until the condition holds. */
  static void until(Check c) throws Throwable {
    // Up to 100 frames with 5 ms pauses, about half a second plus frame time, before the assert.
    for (int i = 0; i < 100 && !c.ok(); i++) {
      GameHarness.frame();
      Thread.sleep(5);
    }
    assertTrue("condition not reached", c.ok());
  }

  interface Check {
    boolean ok() throws Throwable;
  }

  /** cshort: one byte 0..127, or 0x8000 | v in two bytes. */
  static void cshort(DataOutputStream o, int v) throws IOException {
    // Values under 128 take one byte. Larger ones are written big-endian with the top bit set,
    // e.g. 300 becomes 0x812C. v must stay below 32768.
    if (v < 128) {
      o.writeByte(v);
    } else {
      o.writeShort(0x8000 | v);
    }
  }

  @Test(timeout = 120000)
  public void packetsAreDispatchedByCode() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      // SPAWN_TABLE: four lists of ints; 300 bytes, so the length's high byte counts
      ByteArrayOutputStream spawn = new ByteArrayOutputStream();
      DataOutputStream s = new DataOutputStream(spawn);
      // These lists cover a negative value, an empty list, 70 entries and the largest int.
      int[][] lists = {{7, -1}, {}, new int[70], {0x7FFFFFFF}};
      for (int i = 0; i < 70; i++) {
        lists[2][i] = i * 1000 + 1;
      }
      for (int[] list : lists) {
        // Body size: 4 count bytes plus 73 ints of 4 bytes, 296 bytes, which is more than one
        // length byte holds.
        s.writeByte(list.length);
        for (int v : list) {
          s.writeInt(v);
        }
      }
      // ENTRY_DETAIL (Companion.load)
      ByteArrayOutputStream entry = new ByteArrayOutputStream();
      DataOutputStream e = new DataOutputStream(entry);
      e.writeByte(5);
      e.writeBytes("Title");
      // The stats array does not follow wire order: stats[0] and stats[3] are both 4321, stats[1]
      // is 1234 and stats[2] is 7.
      e.writeByte(2);
      e.writeShort(1234);
      e.writeByte(7);
      e.writeShort(4321);
      for (int i = 4; i <= 29; i++) {
        // Even indices get 5 (one byte) and odd ones 300 (two bytes), so both forms are read in a
        // row.
        cshort(e, i % 2 == 0 ? 5 : 300);
      }
      // This must be read unsigned: stats[30] is 4294967280.
      e.writeInt(0xFFFFFFF0);
      e.writeInt(70000);
      // 127 and 32767 are the largest one-byte and two-byte values.
      cshort(e, 127);
      cshort(e, 32767);
      e.writeByte(0);
      server.send(1002, spawn.toByteArray());
      // The unknown code 1999 sits between two known packets; the entry after it only parses if
      // the skip consumes exactly its three bytes.
      server.send(1999, new byte[] {1, 2, 3});
      server.send(1003, entry.toByteArray());
      // The title comes from the last packet, so the spawn table is already stored once it shows.
      until(() -> "Title".equals(GameHarness.get("Companion", "title")));

      int[][][] table = (int[][][]) GameHarness.get("Entity", "spawnTable");
      assertArrayEquals(lists[0], table[0][0]);
      assertArrayEquals(lists[1], table[0][1]);
      assertArrayEquals(lists[2], table[1][0]);
      assertArrayEquals(lists[3], table[1][1]);

      assertEquals(2, GameHarness.get("Companion", "state"));
      long[] t = (long[]) GameHarness.get("Companion", "stats");
      assertEquals(4321L, t[0]);
      assertEquals(1234L, t[1]);
      assertEquals(7L, t[2]);
      assertEquals(4321L, t[3]);
      assertEquals(5L, t[4]);
      assertEquals(300L, t[5]);
      assertEquals(300L, t[29]);
      assertEquals(0xFFFFFFF0L, t[30]);
      assertEquals(70000L, t[31]);
      assertEquals(127L, t[32]);
      assertEquals(32767L, t[33]);
      GameHarness.noErrors();
      close(server);
    }
  }

  @Test(timeout = 120000)
  public void timeSyncEchoSetsRoundTrip() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      // the client's first time sync follows its game login: [8, 0, 0xFF, 0xFE] + LE int
      byte[] sync = new byte[8];
      // The read times out instead of hanging if no sync arrives.
      server.socket.setSoTimeout(5000);
      server.in.readFully(sync);
      assertEquals(8, sync[0]);
      assertEquals(0, sync[1]);
      assertEquals((byte) 0xFF, sync[2]);
      assertEquals((byte) 0xFE, sync[3]);
      // echo it as if sent 1500 ms ago
      long now = (Long) GameHarness.call("GameThread", "now");
      // The client's time is truncated to an int and written little-endian into bytes 4 to 7.
      int sent = (int) now - 1500;
      sync[4] = (byte) sent;
      sync[5] = (byte) (sent >> 8);
      sync[6] = (byte) (sent >> 16);
      sync[7] = (byte) (sent >> 24);
      server.socket.getOutputStream().write(sync);
      until(() -> (Long) GameHarness.get("Game", "lastSyncTime") != 0L);
      int offset = (Integer) GameHarness.get("Game", "serverTimeOffset");
      // The offset is at least the 1500 ms back-dating; the upper bound allows for frame delays.
      assertTrue("round trip " + offset, offset >= 1500 && offset < 3000);
      // the echo is consumed by the connection, not queued as a packet
      Object net = GameHarness.get("Game", "net");
      assertNull(GameHarness.callOn(GameHarness.getOn(net, "connection"), "pollPacket"));
      GameHarness.noErrors();
      close(server);
    }
  }

  @Test(timeout = 120000)
  public void lostGameConnectionReconnectsAndLogsInAgain() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      // Closing from the server side is the lost connection. The client must log in again with the
      // same name, password and room 7.
      server.socket.close();
      server.socket = null;
      GameHarness.Packet again = server.next(100);
      assertEquals(200, again.code);
      assertEquals("tester", again.str());
      assertEquals("secret1", again.str());
      assertEquals(7, again.s32());
      GameHarness.noErrors();
      close(server);
    }
  }

  @Test(timeout = 120000)
  public void wapModeUsesAltAddressAndBigEndianFrames() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      GameHarness.set("Game", "wapMode", true);
      GameHarness.set("RoomScreen", "useAltAddress", true);
      GameHarness.set("LoginMenu", "userName", "tester");
      GameHarness.set("LoginMenu", "password", "secret1");
      Object room = GameHarness.create("RoomInfo");
      GameHarness.setOn(room, "id", 7);
      GameHarness.setOn(room, "name", "R7");
      GameHarness.setOn(room, "host", "127.0.0.1");
      // The main port is 1, where the test server does not listen, so the accept shows the
      // alternate address was used.
      GameHarness.setOn(room, "port", 1);
      GameHarness.setOn(room, "altHost", "127.0.0.1");
      GameHarness.setOn(room, "altPort", 18800);
      GameHarness.call("RoomScreen", "connectTo", room);
      assertTrue("no connection to the alternate address", server.accept(100));
      server.socket.setSoTimeout(5000);
      until(() -> server.in.available() >= 4);
      // GAME_LOGIN with a big-endian header: [len:2][code:2]
      int len = server.in.readUnsignedShort();
      assertEquals(200, server.in.readUnsignedShort());
      // The length includes the 4-byte header: 2 + 6 for "tester", 2 + 7 for "secret1", and 4 for
      // the room id, 25 in all.
      assertEquals(4 + 2 + 6 + 2 + 7 + 4, len);
      server.in.readFully(new byte[len - 4]);
      // a big-endian SPAWN_TABLE reaches the handler
      byte[] p = {0, 12, 0x03, (byte) 0xEA, 1, 0, 0, 1, 0, 0, 0, 0};
      server.socket.getOutputStream().write(p);
      until(() -> ((int[][][]) GameHarness.get("Entity", "spawnTable"))[0][0].length == 1
          && ((int[][][]) GameHarness.get("Entity", "spawnTable"))[0][0][0] == 256);
      GameHarness.noErrors();
      close(server);
    } finally {
      // These flags are static, so they are reset for the tests that follow.
      GameHarness.set("Game", "wapMode", false);
      GameHarness.set("RoomScreen", "useAltAddress", false);
    }
  }
}
