import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Jobs 6 and 7: choose a room on the room list and connect to its game server; select, create
 * or lock a character on the character screens (RoomScreen).
 */
public class RoomTest {
  /** The client closes the login connection under its blocked reader once the rooms arrived. */
  static final String CLOSED = "java.net.SocketException";

  /** ROOMS 1010: the account, then rooms of {id, name, status} at the test server. */
  static GameHarness.Body rooms(Object... idNameStatus) {
    // Arguments come in triples of {id, name, status}; the byte before the rooms is the room
    // count.
    GameHarness.Body b = new GameHarness.Body().str("tester").str("secret1").b(idNameStatus.length / 3);
    for (int i = 0; i < idNameStatus.length; i += 3) {
      b.i((Integer) idNameStatus[i]).str((String) idNameStatus[i + 1]).b((Integer) idNameStatus[i + 2])
          .str("127.0.0.1").i(18800).str("127.0.0.1").i(18800);
    }
    return b;
  }

  /** Logs in from the title; the server's login reply (ROOMS) shows the room list. */
  static void showRooms(GameHarness.Server server, Object... rooms) throws Throwable {
    LoginTest.title();
    GameHarness.set("LoginMenu", "userName", "tester");
    GameHarness.set("LoginMenu", "password", "secret1");
    GameHarness.call("LoginMenu", "connect", 3);
    // The first packet on the login connection is 103.
    assertEquals(103, server.next(100).code);
    server.send(1010, rooms(rooms));
    // The client drops its login connection once the rooms arrived.
    PacketTest.until(() -> GameHarness.get("Game", "net") == null);
    // The test server drops its end too, so the next exchange runs on the connection the client
    // opens for the room.
    server.socket.close(); // the client closed the login connection
    server.socket = null;
  }

  /** CHARACTERS 1012: three slots of {id, name} (id -1: empty), level 5, appearance 0 and 7. */
  static GameHarness.Body characters(Object... idName) {
    GameHarness.Body b = new GameHarness.Body().b(3);
    // Needs exactly six arguments; an empty slot (-1) writes only its id.
    for (int i = 0; i < 6; i += 2) {
      b.i((Integer) idName[i]);
      if ((Integer) idName[i] != -1) {
        // These fields are the same for every filled slot, among them the level 5 that
        // chooseRoomAndConnect reads back.
        b.str((String) idName[i + 1]).b(1).b(0).b(0).b(1).b(5).b(0).str("").b(2).b(0).s(6).b(7).s(549);
      }
    }
    return b;
  }

  private static int screen() throws Exception {
    return (Integer) GameHarness.get("Game", "screenId");
  }

  private static int roomState() throws Exception {
    return (Integer) GameHarness.get("RoomScreen", "state");
  }

  private static Object slot(int i) throws Exception {
    return ((Object[]) GameHarness.get("RoomScreen", "characters"))[i];
  }

  /** Connects to room 7 through the room list; returns after the game login packet. */
  private static void connect(GameHarness.Server server) throws Throwable {
    showRooms(server, 7, "R7", 0);
    // Room 7 has status 0 and is the only row, so FIRE connects to it.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.Packet login = server.next(100);
    assertEquals(200, login.code);
  }

  /** The server's character list: slots 0 and 1 filled, slot 2 empty. */
  private static void showCharacters(GameHarness.Server server) throws Throwable {
    server.send(1012, characters(501, "First", 502, "Second", -1, null));
    // Both conditions are needed: the character screen must be up and its info shown before keys
    // are sent.
    PacketTest.until(() -> screen() == 2 && (Boolean) GameHarness.get("RoomScreen", "showInfo"));
  }

  @Test(timeout = 120000)
  public void chooseRoomAndConnect() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      showRooms(server, 3, "Full", 3, 7, "Open", 1);
      assertEquals(2, screen());
      assertEquals(13, roomState());
      assertEquals(2, ((Vector<?>) GameHarness.get("Game", "rooms")).size());
      assertEquals(2, GameHarness.getOn(GameHarness.get("Game", "roomScroller"), "itemCount"));
      // The first row is room 3, status 3: full.
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      // a full room: message 295, no connection
      assertEquals(GameHarness.call("Game", "text", 295), GameHarness.get("Game", "message"));
      assertNull(GameHarness.get("Game", "net"));
      // FIRE dismisses the message, DOWN moves to room 7, FIRE connects.
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertNotNull(GameHarness.get("Game", "net"));
      assertEquals(7, screen());
      GameHarness.Packet login = server.next(100);
      assertEquals(200, login.code);
      assertEquals("tester", login.str());
      assertEquals("secret1", login.str());
      // The game login carries the account, the password and the chosen room id.
      assertEquals(7, login.s32());
      // record 5 keeps the chosen room
      GameHarness.set("RoomScreen", "roomId", -5);
      GameHarness.set("RoomScreen", "roomName", "");
      GameHarness.call("SaveStore", "syncRecord", false, 5);
      assertEquals(7, GameHarness.get("RoomScreen", "roomId"));
      assertEquals("Open", GameHarness.get("RoomScreen", "roomName"));
      showCharacters(server);
      assertEquals(0, roomState());
      assertEquals(501, GameHarness.getOn(slot(0), "entityId"));
      assertEquals("Second", GameHarness.getOn(slot(1), "name"));
      assertEquals((byte) 5, GameHarness.getOn(slot(1), "level"));
      assertEquals(-1, GameHarness.getOn(slot(2), "entityId"));
      GameHarness.noErrors(CLOSED);
      PacketTest.close(server);
    }
  }

  @Test(timeout = 120000)
  public void selectCharacterEntersGame() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      showCharacters(server);
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      // RIGHT moves to slot 1; the first FIRE only asks for confirmation (state 1).
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(1, roomState());
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.Packet enter = server.next(20);
      assertEquals(204, enter.code);
      assertEquals(502, enter.s32());
      // The enter packet carries the character id followed by -1.
      assertEquals(-1, enter.s32());
      Object[] chars = (Object[]) GameHarness.get("RoomScreen", "characters");
      assertTrue(chars[1] == GameHarness.get("Game", "hero"));
      assertEquals(7, screen());
      assertEquals(502, ((int[]) GameHarness.get("LoginMenu", "extraValues"))[1]);
      GameHarness.noErrors(CLOSED);
      PacketTest.close(server);
    }
  }

  @Test(timeout = 120000)
  public void lockCharacterSavesSlotRecord() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      // Starts from an unlocked record so the saved state after the lock is known.
      GameHarness.set("RoomScreen", "slotLocked", new byte[] {0, 0, 0});
      GameHarness.call("SaveStore", "syncRecord", true, 2);
      showCharacters(server);
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(10, roomState());
      GameHarness.key(GameHarness.action(Canvas.UP));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.Packet lock = server.next(20);
      assertEquals(203, lock.code);
      assertEquals(501, lock.s32());
      byte[] locks = (byte[]) GameHarness.get("RoomScreen", "slotLocked");
      // The array is scrambled so that only reading record 2 can give {1, 0, 0}.
      locks[0] = locks[1] = locks[2] = 9;
      GameHarness.call("SaveStore", "syncRecord", false, 2);
      assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) GameHarness.get("RoomScreen", "slotLocked"));
      assertEquals(0, roomState());
      // State 3 waits for the new character list; the list that follows resets it to 0.
      assertEquals(3, GameHarness.get("Game", "loadingState"));
      server.send(1012, characters(-1, null, 502, "Second", -1, null));
      PacketTest.until(() -> (Integer) GameHarness.getOn(slot(0), "entityId") == -1);
      assertEquals(0, GameHarness.get("Game", "loadingState"));
      GameHarness.noErrors(CLOSED);
      PacketTest.close(server);
    }
  }

  @Test(timeout = 120000)
  public void createCharacterWithCheckedNickname() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      showCharacters(server);
      GameHarness.key(GameHarness.action(Canvas.LEFT));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(9, roomState());
      // each start of creation picks a random preview column, one of the four bodies 0..3
      for (int i = 0; i < 20; i++) {
        GameHarness.key(GameHarness.action(Canvas.FIRE));
        int column = (Integer) GameHarness.get("RoomScreen", "columnIndex");
        assertTrue("preview column " + column, column >= 0 && column <= 3);
        assertEquals(201, server.next(20).code);
      }
      // the server's reply to HELLO_ACK opens the creation screen with the types to choose from
      server.send(1013, new GameHarness.Body().b(5).b(2).b(0).b(1));
      PacketTest.until(() -> roomState() == 5);
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.submitForm("a b");
      // "a b" is rejected with message 289 and no nickname is kept.
      assertEquals(GameHarness.call("Game", "text", 289), GameHarness.get("Game", "message"));
      assertNull(GameHarness.get("RoomScreen", "nickname"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      // no nickname: confirming only shows message 290
      GameHarness.key(-6);
      assertEquals(GameHarness.call("Game", "text", 290), GameHarness.get("Game", "message"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      // FIRE dismisses message 290; the next FIRE opens the nickname form again.
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.submitForm("Hero");
      // Read before confirming, since the create packet carries this column.
      int column = (Integer) GameHarness.get("RoomScreen", "columnIndex");
      GameHarness.key(-6);
      GameHarness.Packet create = server.next(20);
      assertEquals(202, create.code);
      assertEquals(0, create.u8());
      assertEquals(column, create.u8());
      assertEquals(1, create.s32());
      assertEquals(2, create.u8());
      assertEquals("Hero", create.str());
      assertTrue("preview column " + column, column >= 0 && column <= 3);
      assertEquals(7, screen()); // the wait, not the title
      // the server asks for the type (state 19); the choice goes out without the name
      server.send(1013, new GameHarness.Body().b(19).b(2).b(0).b(1));
      PacketTest.until(() -> roomState() == 19);
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      create = server.next(20);
      assertEquals(202, create.code);
      // Skips the two leading bytes to the 4-byte value at 2..5; 481 then skips it and the byte at
      // 6 to reach the string at 7.
      create.pos = 2;
      assertEquals(0, create.s32()); // DOWN from the mode's index 1 wraps to types[0]
      create.pos = 7;
      assertEquals("", create.str());
      server.send(1012, characters(501, "First", 502, "Second", 503, "Hero"));
      PacketTest.until(() -> (Integer) GameHarness.getOn(slot(2), "entityId") == 503);
      assertEquals(0, roomState());
      GameHarness.noErrors(CLOSED);
      PacketTest.close(server);
    }
  }

  /**
   * The server's room states: a refused creation (11) shows text 274 until dismissed; an account
   * already in the world (4) takes the session over (205) and gets the slots; the queue (15) waits
   * until back, which returns to the room list.
   */
  @Test(timeout = 120000)
  public void roomStatesFromTheServer() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      showCharacters(server);
      server.send(1013, new GameHarness.Body().b(11).b(0));
      PacketTest.until(() -> roomState() == 11);
      assertEquals(GameHarness.call("Game", "text", 0, 274), GameHarness.get("Game", "message"));
      // The refusal stays up over frames until a key dismisses it.
      GameHarness.frames(3);
      assertEquals(11, roomState());
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.frame();
      assertEquals(0, roomState());

      server.send(1013, new GameHarness.Body().b(4).b(0));
      GameHarness.Packet takeOver = server.next(20);
      assertEquals(205, takeOver.code);
      // The takeover leaves the client waiting on screen 7 for the slots.
      assertEquals(0, takeOver.s32());
      assertEquals(7, screen());
      showCharacters(server);
      assertEquals(0, roomState());

      server.send(1013, new GameHarness.Body().b(15).b(0));
      PacketTest.until(() -> roomState() == 15);
      // The right soft key leaves the queue for the room list and drops the connection.
      GameHarness.key(-7);
      assertEquals(13, roomState());
      assertNull(GameHarness.get("Game", "net"));
      GameHarness.noErrors(CLOSED);
    }
  }

  @Test(timeout = 120000)
  public void backFromCharactersClosesTheGameConnection() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      showCharacters(server);
      GameHarness.key(-7);
      assertEquals(5, screen());
      assertNull(GameHarness.get("Game", "net"));
      // the connection thread has stopped: no reconnect after the retry pause (1 s)
      server.listener.setSoTimeout(2000);
      try {
        server.listener.accept().close();
        throw new AssertionError("the client connected again");
      } catch (java.net.SocketTimeoutException expected) {
        // no new connection
      }
      // closing the socket is how MIDP ends the reader thread's blocking read: that read throws
      // SocketException, which ServerConnection.readPacket catches
      GameHarness.noErrors(CLOSED);
    }
  }
}
