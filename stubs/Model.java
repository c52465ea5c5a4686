// Stand-in for the game's server: its accounts, rooms and characters, kept in memory.
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A login account: password, activation, the account form's extra field, characters per room. */
final class Account {
  final String name;
  String password;
  boolean activated;
  String code;
  String extra = "";
  /** Room id -> three character slots (null = empty). */
  final Map<Integer, Hero[]> slots = new HashMap<>();

  Account(String name, String password) {
    this.name = name;
    this.password = password;
  }

  Hero[] slots(int room) {
    return slots.computeIfAbsent(room, r -> new Hero[3]);
  }
}

/** A room of the room list; its address is the server's own. */
final class Room {
  final int id;
  final String name;
  final int capacity;

  Room(int id, String name, int capacity) {
    this.id = id;
    this.name = name;
    this.capacity = capacity;
  }
}

/**
 * A character: what the character list shows, and the state the world keeps for it. Player
 * characters belong to an account; the server's idle players have none.
 */
final class Hero {
  static int nextId = 1001;
  final int id;
  final String name;
  Account account;
  int tier;
  int side;
  int colour;
  int stance;
  int level = 1;
  int mode;
  String title = "";
  /** Appearance: part -> value (parts 0, 3, 7, 9 are drawn on the card). */
  final Map<Integer, Integer> parts = new LinkedHashMap<>();
  /** The session that plays it, null for an idle player or an offline character. */
  Session session;
  // The world's state of the character (World), set at its first entry (World.start): map and
  // place in pixels, facing, current HP and MP, experience, money, the bag (slot -> item) and
  // the equipment (stored slot 0-14 -> item).
  int map;
  int x;
  int y;
  int dir = 4;
  int hp;
  int mp;
  int exp;
  int gold;
  int gems;
  int bagSize = 30;
  final Map<Integer, Item> bag = new java.util.TreeMap<>();
  final Map<Integer, Item> equipment = new java.util.TreeMap<>();
  /** Unlocked owned-entry slots (Companion). */
  int entrySlots = 2;
  /** Game.gameFlags sent at entry (bits 10, 29, 30, 43, 44). */
  long flags;
  /** When the server last took a MOVE of it (ms), for the speed check. */
  long movedAt;
  /** Quest tickets (HERO): the quest command 704 spends one to complete a quest at once. */
  int tickets = 1;
  /** The guild it belongs to (Guild), 0 for none: the guild chat channel's check reads it. */
  int guild;

  Hero(String name) {
    this.id = nextId++;
    this.name = name;
  }
}

/** Every account, room and character name the server knows. */
final class Store {
  static final Map<String, Account> accounts = new HashMap<>();
  static final List<Room> rooms = new ArrayList<>(List.of(new Room(1, "Room 1", 50), new Room(2, "Room 2", 1)));
  static final Map<String, Hero> heroes = new HashMap<>();

  static Room room(int id) {
    for (Room r : rooms) {
      if (r.id == id) {
        return r;
      }
    }
    return null;
  }

  static Hero hero(int id) {
    for (Hero h : heroes.values()) {
      if (h.id == id) {
        return h;
      }
    }
    return null;
  }
}
