// Stand-in for the game's server: the World group's requests, and the small world they run in
// (two maps with walls and a portal between them, NPCs, monsters, the server's idle players).
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The World group: entering the world, walking, and the units of each map, which every client on
 * that map is told of as they enter, move and leave. One method per request.
 */
final class World {
  /** Attribute 16 of a hero: the speed, in 1/10000 of 60 px/s (the client's computeCost). */
  static final int SPEED = 15000;
  /** A monster's walk, px/s. */
  static final int MONSTER_SPEED = 40;
  /** Game.optionMask: the minimap's NPC, player and monster dots and area name; quest targets. */
  static final int OPTIONS = 128 | 256 | 512 | 1024 | 4096 | 0x100000;
  /** Game.permissionMask: 16, may duel. */
  static final int PERMISSIONS = 16;
  /** Game.gameFlags of every hero: 30 revived after 8 s, 43 in-game settings return to the world. */
  static final long FLAGS = 1L << 30 | 1L << 43;
  static final Map<Integer, GameMap> maps = new LinkedHashMap<>();
  /** The server's own players: no account, standing on their maps. */
  static final List<Hero> idle = new ArrayList<>();
  static final Random random = new Random();

  static {
    GameMap one = new GameMap(1, 313, 10, 0, 2, 3, 8,
        "##############################",
        "#............................#",
        "#............................#",
        "#....#####...........#####...#",
        "#....#...............#.......#",
        "#....#...............#.......#",
        "#............................#",
        "#............................#",
        "#..........######............#",
        "#...........................P#",
        "#...........................P#",
        "#..........######............#",
        "#............................#",
        "#............................#",
        "#......###.........###.......#",
        "#......###.........###.......#",
        "#............................#",
        "#............................#",
        "#............................#",
        "##############################");
    one.npcs.add(new Npc(10001, "Guard 1", 1, 3, 2));
    one.npcs.add(new Npc(10002, "Trader 2", 2, 14, 6));
    // the Items group's trader: shop, forge, warehouse, binding, auction (Items.talk)
    one.npcs.add(new Npc(Items.TRADER_NPC, "Trader 4", 2, 5, 12));
    one.monsters.add(new Monster(20001, "Monster 1", 24, 6));
    one.monsters.add(new Monster(20002, "Monster 2", 24, 16));
    one.monsters.add(new Monster(20003, "Monster 3", 4, 17));
    one.events.add(new MapEvent(30001, "Event 1", 2, 2, 18));
    MapEvent gate = new MapEvent(30002, "Gate 2", 1, 3, 13);
    gate.to = new int[] {2, 3, 8};
    one.events.add(gate);
    one.events.add(new MapEvent(30003, "Shrine 3", 3, 8, 17));
    GameMap two = new GameMap(2, 311, 11, 1, 1, 26, 10,
        "########################",
        "#......................#",
        "#......................#",
        "#....####..............#",
        "#......................#",
        "#..............####....#",
        "#......................#",
        "#P.....................#",
        "#P.....................#",
        "#......................#",
        "#.......#######........#",
        "#......................#",
        "#......................#",
        "#......................#",
        "#......................#",
        "########################");
    two.npcs.add(new Npc(10003, "Guard 3", 1, 6, 2));
    two.monsters.add(new Monster(20004, "Monster 4", 18, 4));
    two.monsters.add(new Monster(20005, "Monster 5", 16, 13));
    idle("Player 1", 1, 9, 6, 0, 0);
    idle("Player 2", 1, 16, 12, 1, 1);
    idle("Player 3", 2, 12, 7, 2, 0);
  }

  private World() {
  }

  static int px(int tile) {
    return tile * 24 + 12;
  }

  private static void idle(String name, int map, int tx, int ty, int tier, int stance) {
    Hero h = new Hero(name);
    h.tier = tier;
    h.stance = stance;
    h.level = 5 + tier;
    h.map = map;
    h.x = px(tx);
    h.y = px(ty);
    h.hp = attributes(h)[14];
    h.mp = attributes(h)[15];
    Store.heroes.put(name, h);
    idle.add(h);
  }

  static boolean handle(Session s, int code, In in) {
    switch (code) {
      case 204:
        enterGame(s, in);
        return true;
      case 305:
        move(s, in);
        return true;
      case 310:
        action(s, in);
        return true;
      default:
        return false;
    }
  }

  /**
   * 204 ENTER_GAME: this account's character enters the world where it last stood (a new one at
   * the start, with its first kit). The snapshot: 1101, 1102 and the map's units, Combat's 1103,
   * 1104, 1002 and 1001, 1105, the bag and the equipment (1500), the hero's guild (Guild's 1320,
   * 1321 and 1323, when it is in one), then 1100.
   */
  private static void enterGame(Session s, In in) {
    Hero h = Store.hero(in.i());
    if (h == null || h.account == null || h.account != s.account) {
      Entry.message(s, 0, "No such character on this account", true);
      return;
    }
    if (h.map == 0) {
      start(h);
    }
    s.hero = h;
    h.session = s;
    s.inWorld = true;
    h.movedAt = System.currentTimeMillis();
    s.send(1101, hero(h));
    enterMap(s);
    // the skills, the saved shortcut bar, the auto-use potions and the buffs (1103, 1104, 1002, 1001)
    Combat.enter(s);
    Items.enter(s);
    Items.sendGrid(s, 0, h.bagSize, h.bag);
    Items.sendGrid(s, 1, 15, h.equipment);
    Guild.enter(s);
    Quests.enter(s);
    Faction.enter(s);
    // report mode 0: the client sends no statistics
    s.send(1100, new Out().l(h.flags | FLAGS).i(OPTIONS).i(PERMISSIONS).b(0).i(0));
  }

  /** A new character: the start of map 1, a weapon worn, potions, material, an armour, 500 gold. */
  static void start(Hero h) {
    h.map = 1;
    h.x = px(3);
    h.y = px(9);
    h.equipment.put(0, Items.make(3002, 0, 1));
    h.bag.put(0, Items.make(3001, 0, 5));
    h.bag.put(1, Items.make(3004, 1, 3));
    h.bag.put(2, Items.make(3003, 2, 1));
    // gold to spend at the trader
    h.gold = 500;
    h.hp = attributes(h)[14];
    h.mp = attributes(h)[15];
  }

  /** The 37 attributes: by level, plus what the equipment adds; 14/15 max HP/MP, 16 the speed. */
  static int[] attributes(Hero h) {
    int[] a = new int[37];
    for (int i = 0; i < 14; i++) {
      a[i] = 5 + 2 * h.level;
    }
    a[14] = 100 + 20 * h.level;
    a[15] = 50 + 10 * h.level;
    a[16] = SPEED;
    for (Item it : h.equipment.values()) {
      for (Map.Entry<Integer, Integer> e : it.stats.entrySet()) {
        a[e.getKey()] += e.getValue();
      }
    }
    return a;
  }

  /** HERO 1101: level, the hero-stats block, money, side, appearance. */
  static Out hero(Hero h) {
    Out o = new Out().b(h.level);
    stats(o, h);
    // the stand-in keeps no PK kind, group or threat
    o.i(h.gold).i(h.gems).b(0).b(h.side).i(0).s(0).i(h.tickets);
    return parts(o, h);
  }

  /**
   * The hero-stats block (PacketHandler: stats). The stand-in keeps no faction, honor, fame,
   * prestige, kills, duel record, rank, points, VIP level, title or energy: those are 0.
   */
  static void stats(Out o, Hero h) {
    o.b(h.stance).str(h.name).str("").i(h.exp);
    for (int i = 0; i < 10; i++) {
      o.i(0);
    }
    int[] a = attributes(h);
    o.i(h.hp).i(h.mp).i(0).i(0).b(a.length);
    for (int v : a) {
      o.i(v);
    }
  }

  private static Out parts(Out o, Hero h) {
    o.b(h.parts.size());
    for (Map.Entry<Integer, Integer> e : h.parts.entrySet()) {
      o.b(e.getKey()).s(e.getValue());
    }
    return o;
  }

  /** PLAYER_ADD 1110 of a character on the map. */
  static Out player(Hero p) {
    Out o = new Out().i(p.id).bstr(p.name).b(p.tier).b(p.side).b(p.stance).b(p.level).s(p.x)
        .s(p.y).b(p.dir).b(p.hp * 100 / attributes(p)[14]);
    // the stand-in keeps no PK kind, team rank, group, threat or badge; the banner is its faction's
    o.b(0).i(0).i(0).s(0).s(-1);
    Faction.banner(o, p);
    return parts(o, p);
  }

  /** The hero's map to its client (1102, then every unit on it), and the hero to the others. */
  static void enterMap(Session s) {
    Hero h = s.hero;
    GameMap m = maps.get(h.map);
    s.send(1102, m.body(h));
    for (Hero p : heroesOn(h.map)) {
      if (p != h) {
        s.send(1110, player(p));
      }
    }
    for (Monster mo : m.monsters) {
      s.send(1111, mo.body());
    }
    for (Npc n : m.npcs) {
      s.send(1112, n.body());
    }
    for (MapEvent e : m.events) {
      s.send(1113, e.body());
    }
    toMap(h.map, s, 1110, player(h));
    Quests.mapEntered(s);
  }

  /** The idle players and the heroes in the world on that map. */
  static List<Hero> heroesOn(int map) {
    List<Hero> list = new ArrayList<>();
    for (Hero h : idle) {
      if (h.map == map) {
        list.add(h);
      }
    }
    for (Session s : GameServer.online()) {
      if (s.hero.map == map) {
        list.add(s.hero);
      }
    }
    return list;
  }

  /** Sends to every client in the world on that map but one. */
  static void toMap(int map, Session except, int code, Out body) {
    for (Session s : GameServer.online()) {
      if (s != except && s.hero.map == map) {
        s.send(code, body);
      }
    }
  }

  /**
   * 305 MOVE: taken only onto a floor tile within the hero's speed times the time since the last
   * one (a tile of slack); the others on the map see the hero walk there. A refused one puts the
   * hero back (1114 to its client); a way through a portal takes it to the portal's map.
   */
  private static void move(Session s, In in) {
    Hero h = s.hero;
    if (h == null || !s.inWorld) {
      return;
    }
    int x = in.s();
    int y = in.s();
    GameMap m = maps.get(h.map);
    long now = System.currentTimeMillis();
    double dist = Math.hypot(x - h.x, y - h.y);
    double speed = 60.0 * attributes(h)[16] / 10000;
    if (!m.open(x, y) || dist > speed * (now - h.movedAt) / 1000 + 24) {
      s.send(1114, new Out().i(h.id).s(h.x).s(h.y).s(0));
      return;
    }
    boolean portal = m.crossesPortal(h.x, h.y, x, y);
    h.x = x;
    h.y = y;
    h.movedAt = now;
    if (portal) {
      toMap(h.map, s, 1115, new Out().i(h.id));
      h.map = m.to[0];
      h.x = px(m.to[1]);
      h.y = px(m.to[2]);
      enterMap(s);
      return;
    }
    toMap(h.map, s, 1114, new Out().i(h.id).s(x).s(y).s((int) Math.min(30000, dist * 1000 / speed)));
  }

  /** 310 UNIT_ACTION: the others on the map see the hero's action (1116). */
  private static void action(Session s, In in) {
    if (s.hero != null && s.inWorld) {
      toMap(s.hero.map, s, 1116, new Out().i(s.hero.id).s(in.s()).s(in.s()));
    }
  }

  /** The world's clock, ten times a second: now and then a monster steps a tile about its home. */
  static void tick(long now) {
    int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    for (GameMap m : maps.values()) {
      for (Monster mo : m.monsters) {
        if (now < mo.next) {
          continue;
        }
        mo.next = now + 3000 + random.nextInt(4000);
        int[] d = steps[random.nextInt(4)];
        int x = mo.x + 24 * d[0];
        int y = mo.y + 24 * d[1];
        if (m.open(x, y) && Math.abs(x - mo.homeX) <= 48 && Math.abs(y - mo.homeY) <= 48) {
          mo.x = x;
          mo.y = y;
          toMap(m.id, null, 1114, new Out().i(mo.id).s(x).s(y).s(24 * 1000 / MONSTER_SPEED));
        }
      }
    }
  }

  /** A session in the world closed: the others on its map see the hero leave. */
  static void leave(Session s) {
    if (s.hero != null) {
      Quests.leave(s);
      if (Items.trades.containsKey(s.hero)) {
        Items.cancelTrade(s);
      }
      toMap(s.hero.map, s, 1115, new Out().i(s.hero.id));
      s.hero.session = null;
    }
    s.inWorld = false;
  }
}

/**
 * A map: its tiles from rows of '#' (wall, 0) and '.' or 'P' (floor, -1; 'P' a portal tile, which
 * leads to map to[0], tile (to[1], to[2])), its NPCs, monsters, events and decorations.
 */
final class GameMap {
  final int id;
  final int region;
  final int index;
  final int area;
  final int w;
  final int h;
  final byte[] tiles;
  final boolean[] portal;
  final int[] to;
  final List<Npc> npcs = new ArrayList<>();
  final List<Monster> monsters = new ArrayList<>();
  final List<MapEvent> events = new ArrayList<>();
  /** SpriteActor data, 10 shorts each: -, -, x, y, sprite, anim, flags, -, extra, colour set. */
  final List<short[]> decorations = new ArrayList<>();

  GameMap(int id, int region, int index, int area, int toMap, int toX, int toY, String... rows) {
    this.id = id;
    this.region = region;
    this.index = index;
    this.area = area;
    this.to = new int[] {toMap, toX, toY};
    w = rows[0].length();
    h = rows.length;
    tiles = new byte[w * h];
    portal = new boolean[w * h];
    for (int i = 0; i < w * h; i++) {
      char c = rows[i / w].charAt(i % w);
      tiles[i] = (byte) (c == '#' ? 0 : -1);
      portal[i] = c == 'P';
      if (portal[i]) {
        decorations.add(new short[] {0, 0, (short) World.px(i % w), (short) World.px(i / w), 20, 0, 0, 0, 0, 0});
      }
    }
    World.maps.put(id, this);
  }

  private int tile(int x, int y) {
    return x < 0 || y < 0 || x / 24 >= w || y / 24 >= h ? -1 : y / 24 * w + x / 24;
  }

  /** A floor tile at pixel (x, y). */
  boolean open(int x, int y) {
    int t = tile(x, y);
    return t >= 0 && tiles[t] != 0;
  }

  /** The way from one pixel to another passes a portal tile (looked at every 12 px). */
  boolean crossesPortal(int x0, int y0, int x1, int y1) {
    int n = Math.max(1, (int) Math.hypot(x1 - x0, y1 - y0) / 12);
    for (int i = 0; i <= n; i++) {
      int t = tile(x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n);
      if (t >= 0 && portal[t]) {
        return true;
      }
    }
    return false;
  }

  /** MAP 1102, with the hero at its place. */
  Out body(Hero hero) {
    // mode flags 0 (no fights between players), no team mode, not locked
    Out o = new Out().i(id).s(region).b(index).b(area).i(0).bool(false).bool(false).s(w).s(h);
    for (byte t : tiles) {
      o.b(t);
    }
    o.s(hero.x).s(hero.y).b(hero.dir).s(decorations.size());
    for (short[] d : decorations) {
      for (short v : d) {
        o.s(v);
      }
    }
    return o;
  }
}

/** A monster, stepping about its home tile now and then (World.tick). */
final class Monster {
  final int id;
  final String name;
  int sprite = 10;
  final int homeX;
  final int homeY;
  int x;
  int y;
  int dir = 6;
  /** HP in percent of its maximum. */
  int hp = Combat.MONSTER_HP;
  /** MonsterUnit.group: 0, hostile to everyone. */
  int group;
  long next;

  Monster(int id, String name, int tx, int ty) {
    this.id = id;
    this.name = name;
    homeX = x = World.px(tx);
    homeY = y = World.px(ty);
  }

  /** MONSTER_ADD 1111. */
  Out body() {
    return new Out().i(id).s(sprite).bstr(name).s(x).s(y).b(dir).b(hp).i(group);
  }
}

/** An NPC standing on its tile. */
final class Npc {
  final int id;
  final String name;
  final int sprite;
  final int x;
  final int y;
  int dir = 4;
  /** 1: not walked to before talking, not on the minimap. */
  int kind;
  int idleAnim;
  int state;
  /** The icon above it: -1 none. */
  int icon = -1;
  int required;
  int owner;

  Npc(int id, String name, int sprite, int tx, int ty) {
    this.id = id;
    this.name = name;
    this.sprite = sprite;
    x = World.px(tx);
    y = World.px(ty);
  }

  /** NPC_ADD 1112. */
  Out body() {
    return new Out().i(id).s(sprite).bstr(name).s(x).s(y).b(dir).b(kind).b(idleAnim).b(state).b(icon)
        .s(required).i(owner);
  }
}

/** A map event: kind 1 entered, 2 triggered, others asked first (the client's checkEvents). */
final class MapEvent {
  final int id;
  final String name;
  final int kind;
  final int x;
  final int y;
  boolean enabled = true;
  boolean visible = true;
  int priority;
  /** A gate's (kind 1) way: map, tile x, tile y. */
  int[] to;

  MapEvent(int id, String name, int kind, int tx, int ty) {
    this.id = id;
    this.name = name;
    this.kind = kind;
    x = World.px(tx);
    y = World.px(ty);
  }

  /** EVENT_ADD 1113. */
  Out body() {
    return new Out().i(id).b(kind).bstr(name).s(x).s(y).bool(enabled).bool(visible).b(priority);
  }
}
