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
  /** A room record as the login reply fills Game.rooms (Item3). */
  private static Object room(int id, String name, int status) throws Throwable {
    Object r = GameHarness.create("Item3");
    GameHarness.setOn(r, "id", id);
    GameHarness.setOn(r, "name", name);
    GameHarness.setOn(r, "status", (byte) status);
    GameHarness.setOn(r, "host", "127.0.0.1");
    GameHarness.setOn(r, "port", 18800);
    GameHarness.setOn(r, "altHost", "127.0.0.1");
    GameHarness.setOn(r, "altPort", 18800);
    return r;
  }

  /** The room list as the login reply leaves it: rooms filled, login connection closed. */
  @SuppressWarnings("unchecked")
  private static void showRooms(Object... rooms) throws Throwable {
    GameHarness.set("LoginMenu", "userName", "tester");
    GameHarness.set("LoginMenu", "password", "secret1");
    Vector<Object> list = (Vector<Object>) GameHarness.get("Game", "rooms");
    list.removeAllElements();
    for (Object r : rooms) {
      list.addElement(r);
    }
    GameHarness.callOn(GameHarness.get("Game", "roomScroller"), "setItemCount", rooms.length);
    leave();
    GameHarness.set("RoomScreen", "roomIndex", 0);
    GameHarness.call("RoomScreen", "setState", 13);
    GameHarness.call("Game", "setScreen", 2);
    GameHarness.frame();
  }

  /** Drops what an earlier test left of a session (RoomScreen.disconnect, as the back key). */
  private static void leave() throws Throwable {
    GameHarness.call("RoomScreen", "disconnect");
  }

  private static int screen() throws Exception {
    return (Integer) GameHarness.get("Game", "screenId");
  }

  private static int roomState() throws Exception {
    return (Integer) GameHarness.get("RoomScreen", "state");
  }

  /** Connects to room 7 through the room list; returns after the game login packet. */
  private static void connect(GameHarness.Server server) throws Throwable {
    showRooms(room(7, "R7", 0));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.Packet login = server.next(100);
    assertEquals(200, login.code);
  }

  /** The characters the server's list reply would fill; slot 2 stays empty. */
  private static void showCharacters() throws Throwable {
    Object[] chars = (Object[]) GameHarness.get("RoomScreen", "characters");
    GameHarness.setOn(chars[0], "entityId", 501);
    GameHarness.setOn(chars[0], "name", "First");
    GameHarness.setOn(chars[1], "entityId", 502);
    GameHarness.setOn(chars[1], "name", "Second");
    GameHarness.setOn(chars[2], "entityId", -1);
    GameHarness.call("RoomScreen", "setState", 0);
    GameHarness.call("Game", "setScreen", 2);
    GameHarness.frame();
  }

  @Test(timeout = 120000)
  public void chooseRoomAndConnect() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      showRooms(room(3, "Full", 3), room(7, "Open", 1));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      // a full room: message 295, no connection
      assertEquals(GameHarness.call("Game", "text", 295), GameHarness.get("Game", "message"));
      assertNull(GameHarness.get("Game", "net"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertNotNull(GameHarness.get("Game", "net"));
      assertEquals(7, screen());
      GameHarness.Packet login = server.next(100);
      assertEquals(200, login.code);
      assertEquals("tester", login.str());
      assertEquals("secret1", login.str());
      assertEquals(7, login.s32());
      // record 5 keeps the chosen room
      GameHarness.set("RoomScreen", "roomId", -5);
      GameHarness.set("RoomScreen", "message", "");
      GameHarness.call("SaveStore", "syncRecord", false, 5);
      assertEquals(7, GameHarness.get("RoomScreen", "roomId"));
      assertEquals("Open", GameHarness.get("RoomScreen", "message"));
      GameHarness.noErrors();
      PacketTest.close(server);
    }
  }

  @Test(timeout = 120000)
  public void selectCharacterEntersGame() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      showCharacters();
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      assertEquals(1, roomState());
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.Packet enter = server.next(20);
      assertEquals(204, enter.code);
      assertEquals(502, enter.s32());
      assertEquals(-1, enter.s32());
      Object[] chars = (Object[]) GameHarness.get("RoomScreen", "characters");
      assertTrue(chars[1] == GameHarness.get("Game", "hero"));
      assertEquals(7, screen());
      assertEquals(502, ((int[]) GameHarness.get("LoginMenu", "extraValues"))[1]);
      GameHarness.noErrors();
      PacketTest.close(server);
    }
  }

  @Test(timeout = 120000)
  public void lockCharacterSavesSlotRecord() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      GameHarness.set("RoomScreen", "slotLocked", new byte[] {0, 0, 0});
      GameHarness.call("SaveStore", "syncRecord", true, 2);
      showCharacters();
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
      locks[0] = locks[1] = locks[2] = 9;
      GameHarness.call("SaveStore", "syncRecord", false, 2);
      assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) GameHarness.get("RoomScreen", "slotLocked"));
      assertEquals(0, roomState());
      GameHarness.noErrors();
      PacketTest.close(server);
    }
  }

  @Test(timeout = 120000)
  public void createCharacterWithCheckedNickname() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      showCharacters();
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
      // the server's reply to HELLO_ACK opens the creation screen (no receive handler yet)
      GameHarness.call("RoomScreen", "setState", 5);
      GameHarness.frame();
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
      GameHarness.key(GameHarness.action(Canvas.DOWN));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.submitForm("a b");
      assertEquals(GameHarness.call("Game", "text", 289), GameHarness.get("Game", "message"));
      assertNull(GameHarness.get("RoomScreen", "nickname"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      // no nickname: confirming only shows message 290
      GameHarness.key(-6);
      assertEquals(GameHarness.call("Game", "text", 290), GameHarness.get("Game", "message"));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.key(GameHarness.action(Canvas.FIRE));
      GameHarness.submitForm("Hero");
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
      GameHarness.noErrors();
      PacketTest.close(server);
    }
  }

  @Test(timeout = 120000)
  public void backFromCharactersClosesTheGameConnection() throws Throwable {
    GameHarness.takeOver();
    try (GameHarness.Server server = new GameHarness.Server()) {
      connect(server);
      showCharacters();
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
      // SocketException, which Connection2.readPacket catches
      GameHarness.noErrors("java.net.SocketException");
    }
  }
}
