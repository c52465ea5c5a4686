// Stand-in for the game's server: accounts, login, rooms and characters.
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The way in: the account requests of the login role (101-116, answered with ACCOUNT_RESULT or
 * ROOMS, after which the client closes that connection) and the character screens of the game
 * role (200-205). Also the shared replies every group sends: MESSAGE, KICK and QUESTION.
 */
final class Entry {
  static final int ROOMS = 1010;
  static final int ACCOUNT_RESULT = 1011;
  static final int CHARACTERS = 1012;
  static final int ROOM_STATE = 1013;
  static final int MESSAGE = 1700;
  static final int KICK = 1701;
  static final int QUESTION = 1702;
  private static final Random random = new Random();
  /** Sessions waiting for room in a full room, in order. */
  private static final List<Session> queue = new ArrayList<>();

  private Entry() {
  }

  static boolean handle(Session s, int code, In in) {
    switch (code) {
      case 101 -> createAccount(s, in.str(), in.str(), null, false);
      case 112 -> accountForm(s, in.str(), in.str(), in.str(), in.str());
      case 102 -> changePassword(s, 2, in.str(), in.str(), in.str());
      case 113 -> changePassword(s, 13, in.str(), in.str(), in.str());
      case 103 -> login(s, in.str(), in.str());
      case 104 -> activate(s, in.str(), in.str(), in.str());
      case 105 -> leaveWorld(s);
      case 114 -> query(s, in.str());
      case 115 -> lookup(s, in.str());
      case 116 -> guest(s);
      case 200 -> gameLogin(s, in.str(), in.str(), in.i());
      case 201 -> startCreate(s);
      case 202 -> create(s, in.b(), in.b(), in.i(), in.b(), in.str());
      case 203 -> delete(s, in.i());
      case 205 -> takeOver(s, in.i());
      default -> {
        return false;
      }
    }
    return true;
  }

  // ---- shared replies ----

  /** A text result; endWait ends the client's wait screen. */
  static void message(Session s, int style, String text, boolean endWait) {
    s.send(MESSAGE, new Out().b(style).str(text).bool(endWait));
  }

  static void message(Session s, String text) {
    message(s, 0, text, false);
  }

  /** Ends the client's game connection (it does not log in again) and shows the text. */
  static void kick(Session s, String text) {
    s.send(KICK, new Out().str(text));
  }

  /** A yes/no on the client's confirm: kind 23 answers yes with ACCEPT 420. */
  static void question(Session s, int kind, int arg, String text) {
    s.send(QUESTION, new Out().b(kind).i(arg).str(text));
  }

  // ---- login role ----

  private static void result(Session s, int action, int result, String a, String b) {
    s.send(ACCOUNT_RESULT, new Out().b(action).b(result).str(a).str(b));
  }

  private static Account account(String name, String password) {
    Account a = Store.accounts.get(name);
    return a != null && a.password.equals(password) ? a : null;
  }

  private static void createAccount(Session s, String name, String pwd, String extra, boolean activated) {
    int action = extra == null ? 1 : 12;
    if (Store.accounts.containsKey(name)) {
      result(s, action, 1, "Account " + name + " is taken", "");
      return;
    }
    Account a = new Account(name, pwd);
    a.activated = activated;
    a.code = String.valueOf(1000 + random.nextInt(9000));
    a.extra = extra == null ? "" : extra;
    Store.accounts.put(name, a);
    if (!activated) {
      System.out.println("GameServer: account " + name + " activation code " + a.code);
    }
    result(s, action, 0, name, pwd);
  }

  private static void accountForm(Session s, String name, String pwd, String pwd2, String extra) {
    if (!pwd.equals(pwd2)) {
      result(s, 12, 1, "The passwords differ", "");
    } else {
      createAccount(s, name, pwd, extra, true);
    }
  }

  private static void changePassword(Session s, int action, String name, String pwd, String pwd2) {
    Account a = action == 2 ? account(name, pwd) : Store.accounts.get(name);
    if (a == null || action == 13 && !a.password.equals(pwd)) {
      result(s, action, 1, "Wrong account or password", "");
      return;
    }
    a.password = pwd2;
    result(s, action, 0, name, pwd2);
  }

  private static void login(Session s, String name, String pwd) {
    Account a = account(name, pwd);
    if (a == null) {
      result(s, 3, 1, "Wrong account or password", "");
    } else if (!a.activated) {
      result(s, 3, 2, name, "");
    } else {
      rooms(s, a);
    }
  }

  /** The room list, each room's status from its players against its capacity (3 = full). */
  private static void rooms(Session s, Account a) {
    Out o = new Out().str(a.name).str(a.password).b(Store.rooms.size());
    for (Room r : Store.rooms) {
      int players = 0;
      for (Session other : GameServer.sessions) {
        players += other.account != null && other.roomId == r.id ? 1 : 0;
      }
      int status = players >= r.capacity ? 3 : Math.min(2, players * 3 / r.capacity);
      o.i(r.id).str(r.name).b(status).str(GameServer.HOST).i(GameServer.port).str(GameServer.HOST).i(GameServer.port);
    }
    s.send(ROOMS, o);
  }

  private static void activate(Session s, String name, String pwd, String code) {
    Account a = account(name, pwd);
    if (a == null || !a.code.equals(code)) {
      result(s, 4, 1, name, "");
    } else {
      a.activated = true;
      result(s, 4, 0, name, pwd);
    }
  }

  /** Leave world: the game sessions from this address leave it. */
  private static void leaveWorld(Session s) {
    int n = 0;
    for (Session other : new ArrayList<>(GameServer.sessions)) {
      if (other != s && other.account != null
          && other.socket.getInetAddress().equals(s.socket.getInetAddress())) {
        kick(other, "Left the world from the login screen");
        other.close();
        n++;
      }
    }
    result(s, 5, 0, n + " session(s) left the world", "");
  }

  private static void query(Session s, String name) {
    Account a = Store.accounts.get(name);
    int count = 0;
    if (a != null) {
      for (Hero[] slots : a.slots.values()) {
        for (Hero h : slots) {
          count += h != null ? 1 : 0;
        }
      }
    }
    result(s, 14, a == null ? 1 : 0, a == null ? "No account " + name
        : "Account " + name + ": " + (a.activated ? "activated" : "not activated") + ", " + count + " character(s)", "");
  }

  private static void lookup(Session s, String name) {
    Account a = Store.accounts.get(name);
    result(s, 15, a == null ? 1 : 0, a == null ? "No account " + name : "Account " + name + ": " + a.extra, "");
  }

  /** Enter world without an account: a new activated guest account, then the rooms. */
  private static void guest(Session s) {
    String name;
    do {
      name = "guest" + (100000 + random.nextInt(900000));
    } while (Store.accounts.containsKey(name));
    Account a = new Account(name, "pw" + (100000 + random.nextInt(900000)));
    a.activated = true;
    Store.accounts.put(name, a);
    rooms(s, a);
  }

  // ---- game role: character screens ----

  private static void gameLogin(Session s, String name, String pwd, int roomId) {
    Account a = account(name, pwd);
    Room room = Store.room(roomId);
    if (a == null || !a.activated || room == null) {
      kick(s, "Login refused");
      return;
    }
    s.account = a;
    s.roomId = roomId;
    int players = 0;
    for (Session other : GameServer.sessions) {
      if (other != s && other.account == a) {
        s.send(ROOM_STATE, new Out().b(4).b(0));
        return;
      }
      players += other.account != null && other.roomId == roomId ? 1 : 0;
    }
    if (players >= room.capacity) {
      queue.add(s);
      s.send(ROOM_STATE, new Out().b(15).b(0));
      return;
    }
    characters(s);
  }

  /** A session left: the first one queued for its room comes in. */
  static void left(Session s) {
    queue.remove(s);
    for (Session q : queue) {
      if (q.roomId == s.roomId) {
        queue.remove(q);
        characters(q);
        return;
      }
    }
  }

  /** The account's three slots in the session's room. */
  static void characters(Session s) {
    Out o = new Out().b(3);
    for (Hero h : s.account.slots(s.roomId)) {
      if (h == null) {
        o.i(-1);
        continue;
      }
      o.i(h.id).str(h.name).b(h.tier).b(h.side).b(h.colour).b(h.stance).b(h.level).b(h.mode).str(h.title);
      o.b(h.parts.size());
      h.parts.forEach((part, value) -> o.b(part).s(value));
    }
    s.send(CHARACTERS, o);
  }

  private static int freeSlot(Session s) {
    Hero[] slots = s.account.slots(s.roomId);
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] == null) {
        return i;
      }
    }
    return -1;
  }

  private static void startCreate(Session s) {
    s.send(ROOM_STATE, freeSlot(s) < 0 ? new Out().b(11).b(0) : new Out().b(5).b(2).b(0).b(1));
  }

  /**
   * The creation screen sends the name with its mode; the server asks for the type (state 19),
   * whose answer comes with an empty name and creates the character under the remembered one.
   */
  private static void create(Session s, int colour, int column, int type, int slot, String name) {
    Hero[] slots = s.account.slots(s.roomId);
    boolean typeChoice = name.isEmpty();
    if (typeChoice) {
      name = s.pendingName;
    }
    if (slot < 0 || slot > 2 || slots[slot] != null || column < 0 || column > 3 || colour < 0 || colour > 1
        || type < 0 || type > 1 || name == null || name.length() > 10 || name.indexOf('^') >= 0
        || name.indexOf(' ') >= 0 || Store.heroes.containsKey(name)) {
      s.pendingName = null;
      s.send(ROOM_STATE, new Out().b(11).b(0));
      return;
    }
    if (!typeChoice) {
      s.pendingName = name;
      s.pendingMode = type;
      s.send(ROOM_STATE, new Out().b(19).b(2).b(0).b(1));
      return;
    }
    Hero h = new Hero(name);
    h.account = s.account;
    h.tier = column;
    h.colour = colour;
    h.mode = s.pendingMode;
    h.stance = type;
    h.parts.put(0, 6);
    h.parts.put(7, 549);
    slots[slot] = h;
    Store.heroes.put(name, h);
    s.pendingName = null;
    characters(s);
  }

  private static void delete(Session s, int id) {
    Hero[] slots = s.account.slots(s.roomId);
    for (int i = 0; i < slots.length; i++) {
      if (slots[i] != null && slots[i].id == id && slots[i].session == null) {
        Store.heroes.remove(slots[i].name);
        slots[i] = null;
      }
    }
    characters(s);
  }

  /** Room command 0 on an account in use elsewhere: the other session is kicked. */
  private static void takeOver(Session s, int cmd) {
    for (Session other : new ArrayList<>(GameServer.sessions)) {
      if (other != s && other.account == s.account) {
        kick(other, "The account logged in elsewhere");
        other.account = null;
        if (other.inWorld) {
          World.leave(other);
        }
      }
    }
    characters(s);
  }
}
