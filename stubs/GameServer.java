// Stand-in for the game's server (login and game roles on one port), not the real server: plain
// Java 17, state in memory, every reply computed from the request and that state.
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens on 127.0.0.1:18800 (or the port given) and serves every client connection, login and
 * game alike. Each request goes to the group that knows its code (Entry, World, Quests, Social,
 * Items, Guild, Misc, Combat, Faction, Mail), one method per request; all of them run under LOCK,
 * and so does the world's clock.
 */
public final class GameServer {
  static final Object LOCK = new Object();
  static final String HOST = "127.0.0.1";
  static int port = 18800;
  static final List<Session> sessions = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    if (args.length > 0) {
      port = Integer.parseInt(args[0]);
    }
    ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(HOST));
    System.out.println("GameServer: listening on " + HOST + ":" + port);
    Thread clock = new Thread(GameServer::clock, "clock");
    clock.setDaemon(true);
    clock.start();
    while (true) {
      Session s = new Session(listener.accept());
      synchronized (LOCK) {
        sessions.add(s);
      }
      s.start();
    }
  }

  /** Ten times a second: the world moves on (monsters, respawns, buffs, duels). */
  private static void clock() {
    while (true) {
      try {
        Thread.sleep(100);
        synchronized (LOCK) {
          World.tick(System.currentTimeMillis());
          Quests.tick(System.currentTimeMillis());
          Combat.tick(System.currentTimeMillis());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /** Hands a request to the group that knows its code; false when none does. */
  static boolean dispatch(Session s, int code, In in) throws IOException {
    return Entry.handle(s, code, in) || World.handle(s, code, in) || Quests.handle(s, code, in)
        || Social.handle(s, code, in) || Items.handle(s, code, in) || Guild.handle(s, code, in)
        || Misc.handle(s, code, in) || Combat.handle(s, code, in) || Faction.handle(s, code, in)
        || Mail.handle(s, code, in);
  }

  /** The sessions whose hero is in the world. */
  static List<Session> online() {
    List<Session> list = new ArrayList<>();
    for (Session s : sessions) {
      if (s.hero != null && s.inWorld) {
        list.add(s);
      }
    }
    return list;
  }
}

/**
 * One client connection. The header byte order is the client's: little-endian on a NET
 * connection, big-endian on a WAP one, told apart by the first packet's code.
 */
final class Session extends Thread {
  final Socket socket;
  private final OutputStream out;
  private Boolean bigEndian;
  Account account;
  int roomId;
  Hero hero;
  boolean inWorld;
  boolean closed;
  /** The name and mode of a character being created, until its type is chosen. */
  String pendingName;
  int pendingMode;

  Session(Socket socket) throws IOException {
    this.socket = socket;
    this.out = socket.getOutputStream();
    setDaemon(true);
  }

  @Override
  public void run() {
    try (Socket sock = socket) {
      DataInputStream in = new DataInputStream(sock.getInputStream());
      byte[] head = new byte[4];
      while (true) {
        in.readFully(head);
        if (bigEndian == null) {
          int le = (short) ((head[2] & 255) | (head[3] & 255) << 8);
          bigEndian = !(le == -257 || (le >= 100 && le < 1000));
        }
        int len = bigEndian ? (head[0] & 255) << 8 | (head[1] & 255) : (head[0] & 255) | (head[1] & 255) << 8;
        int code = (short) (bigEndian ? (head[2] & 255) << 8 | (head[3] & 255) : (head[2] & 255) | (head[3] & 255) << 8);
        byte[] body = new byte[Math.max(0, len - 4)];
        in.readFully(body);
        if (code == -257) {
          synchronized (this) {
            out.write(head);
            out.write(body);
            out.flush();
          }
          continue;
        }
        synchronized (GameServer.LOCK) {
          if (!GameServer.dispatch(this, code, new In(body))) {
            System.out.println("GameServer: no handler for " + code);
          }
        }
      }
    } catch (IOException e) {
      // the client closed the connection
    } finally {
      synchronized (GameServer.LOCK) {
        closed = true;
        GameServer.sessions.remove(this);
        if (inWorld) {
          Social.leave(hero, false);
          World.leave(this);
        }
        Entry.left(this);
      }
    }
  }

  /** Sends one packet in this connection's header byte order; a closed client is skipped. */
  void send(int code, Out body) {
    byte[] b = body.bytes();
    int len = b.length + 4;
    byte[] p = new byte[len];
    if (Boolean.TRUE.equals(bigEndian)) {
      p[0] = (byte) (len >> 8);
      p[1] = (byte) len;
      p[2] = (byte) (code >> 8);
      p[3] = (byte) code;
    } else {
      p[0] = (byte) len;
      p[1] = (byte) (len >> 8);
      p[2] = (byte) code;
      p[3] = (byte) (code >> 8);
    }
    System.arraycopy(b, 0, p, 4, b.length);
    try {
      synchronized (this) {
        out.write(p);
        out.flush();
      }
    } catch (IOException e) {
      closed = true;
    }
  }

  /** Ends the connection from this side (a leave or a kick that means to). */
  void close() {
    try {
      socket.close();
    } catch (IOException e) {
      // already closed
    }
  }
}
