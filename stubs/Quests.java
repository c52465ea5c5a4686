// Stand-in for the game's server: the quest group's requests (NPC dialogs and quests, quest
// records, walks and teleports to a quest's place, map events, world-map travel, duels, the
// tutorial) and the state it keeps for each character.
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Quests group: one method per request. Each NPC offers one quest: defeat some monsters of a
 * kind, or talk to another NPC. Kills come from the combat group (onKill); a character's world
 * entry (enter), its arrival on a map (mapEntered) and its leaving (leave) come from World.
 */
final class Quests {
  static final int QUESTS = 1000;
  static final int EVENT_STATE = 1117;
  static final int NPC_DIALOG = 1130;
  static final int QUEST_REMOVE = 1131;
  static final int QUEST_PROGRESS = 1132;
  static final int QUEST_RECORDS = 1133;
  static final int QUEST_RECORD = 1134;
  static final int QUEST_NOTICES = 1135;
  static final int PATH_STEP = 1136;
  static final int DUEL_START = 1140;
  static final int DUEL_END = 1141;
  static final int TUTORIAL = 1735;
  /** Gold a teleport or a world-map travel costs. */
  static final int TRAVEL_COST = 10;
  /**
   * How near (px) the hero must be to an NPC or a map event: the client acts within 48 px, and
   * the place the server knows may be a MOVE (2 s of walking) behind.
   */
  static final int REACH = 240;
  static final int COUNTDOWN = 3000;
  /** A triggered map event is off for this long (ms). */
  static final int EVENT_PAUSE = 30000;
  /** Quest flags: 1 tracked, 8 may be abandoned. */
  static final int FLAGS = 1 | 8;

  /** A reward row to pick when taking a quest: extra experience and money. */
  record Choice(String label, int icon, int exp, int money) {
  }

  /**
   * A quest: NPC `npc` offers it; the hero defeats `goal` monsters of kind `target` (their
   * sprite), or talks to NPC `target` (goal 1); then the NPC takes it back and gives the rewards.
   */
  record Def(int id, int npc, String title, int target, String targetName, int goal, int exp, int money,
      List<Choice> choices) {
    boolean talk() {
      return target >= 10000;
    }
  }

  static final Map<Integer, Def> defs = new LinkedHashMap<>();

  static {
    def(new Def(1, 10001, "Quest 1", 10, "Monster", 3, 100, 50, List.of()));
    def(new Def(2, 10002, "Quest 2", 10003, "Guard 3", 1, 60, 30,
        List.of(new Choice("Experience 20", 1, 20, 0), new Choice("Gold 20", 2, 0, 20))));
    def(new Def(3, 10003, "Quest 3", 10, "Monster", 2, 80, 40, List.of()));
  }

  private static void def(Def d) {
    defs.put(d.id(), d);
  }

  /** A quest the character took: its count and the reward row it picked (-1 none). */
  static final class Taken {
    int count;
    int choice = -1;
  }

  /** What the group keeps of a character. */
  static final class State {
    final Map<Integer, Taken> taken = new LinkedHashMap<>();
    /** Quest id -> times completed. */
    final Map<Integer, Integer> done = new HashMap<>();
    /** 0 the arrow steps, 1 the guide's item use, 2 done. */
    int tutorial;
    /** A walk to another map: {map, x, y}; null when none. */
    int[] route;
  }

  /** A duel: its arena and the time its countdown ends. */
  static final class Duel {
    final Hero a;
    final Hero b;
    final int x;
    final int y;
    final long from = System.currentTimeMillis() + COUNTDOWN;

    Duel(Hero a, Hero b) {
      this.a = a;
      this.b = b;
      x = (a.x + b.x) / 2;
      y = (a.y + b.y) / 2;
    }
  }

  static final Map<Hero, State> states = new HashMap<>();
  static final List<Duel> duels = new ArrayList<>();
  /** A session asked to duel -> the challenger. */
  static final Map<Session, Hero> challenges = new HashMap<>();
  /** Map events switched off, event -> the time they come back. */
  static final Map<MapEvent, Long> paused = new HashMap<>();

  private Quests() {
  }

  static State state(Hero h) {
    return states.computeIfAbsent(h, k -> new State());
  }

  static boolean handle(Session s, int code, In in) {
    if (s.hero == null || !s.inWorld) {
      return false;
    }
    switch (code) {
      case 314 -> talk(s, in.i());
      case 705 -> questAction(s, in.i(), in.i(), in.b(), in.b());
      case 703 -> abandon(s, in.i());
      case 704 -> command(s, in.b(), in.i(), in.i());
      case 700 -> records(s, in.i());
      case 701 -> path(s, in.i(), in.i(), in.i(), in.i());
      case 702 -> teleport(s, in.i(), in.i(), in.i(), in.i(), in.i());
      case 301 -> enterEvent(s, in.i());
      case 302 -> triggerEvent(s, in.i());
      case 313 -> travel(s, in.i(), in.i());
      case 615 -> challenge(s, in.i(), in.i());
      case 420 -> {
        return answer(s, true);
      }
      case 421 -> {
        return answer(s, false);
      }
      case 309 -> forfeit(s);
      case 303 -> tutorialStep(s, in.i());
      case 424 -> guideStep(s, in.i());
      default -> {
        return false;
      }
    }
    return true;
  }

  // ---- hooks for the other groups ----

  /** World entry (World.enterGame): the taken quests, the quest places, the tutorial's step. */
  static void enter(Session s) {
    State st = state(s.hero);
    Out o = new Out().b(st.taken.size());
    for (Map.Entry<Integer, Taken> e : st.taken.entrySet()) {
      quest(o, defs.get(e.getKey()), e.getValue());
    }
    s.send(QUESTS, o);
    notices(s);
    if (st.tutorial < 2) {
      tutorial(s);
    }
  }

  /** The hero arrived on a map (World.enterMap): a walk to another map goes on with its next leg. */
  static void mapEntered(Session s) {
    State st = state(s.hero);
    if (st.route != null) {
      leg(s, st.route[0], st.route[1], st.route[2]);
    }
  }

  /** The hero defeated a monster of this kind (its sprite): the combat group calls this. */
  static void onKill(Session s, int monsterKind) {
    for (Map.Entry<Integer, Taken> e : state(s.hero).taken.entrySet()) {
      Def d = defs.get(e.getKey());
      Taken t = e.getValue();
      if (!d.talk() && d.target() == monsterKind && t.count < d.goal()) {
        t.count++;
        progress(s, d, t);
      }
    }
  }

  /** May these two heroes fight each other (a duel between them is on, its countdown over)? */
  static boolean dueling(Hero a, Hero b) {
    Duel d = duelOf(a);
    return d != null && (d.a == b || d.b == b) && System.currentTimeMillis() >= d.from;
  }

  /** A session left the world: its challenge goes, its duel is lost. */
  static void leave(Session s) {
    challenges.remove(s);
    challenges.values().remove(s.hero);
    Duel d = duelOf(s.hero);
    if (d != null) {
      end(d, d.a == s.hero ? d.b : d.a);
    }
    state(s.hero).route = null;
  }

  /** Ten times a second: a duelist at 0 HP loses; paused map events come back. */
  static void tick(long now) {
    for (Duel d : new ArrayList<>(duels)) {
      if (d.a.hp <= 0) {
        end(d, d.b);
      } else if (d.b.hp <= 0) {
        end(d, d.a);
      }
    }
    for (Map.Entry<MapEvent, Long> e : new ArrayList<>(paused.entrySet())) {
      if (now >= e.getValue()) {
        MapEvent ev = e.getKey();
        paused.remove(ev);
        ev.enabled = true;
        World.toMap(mapOf(ev), null, EVENT_STATE, new Out().i(ev.id).bool(true).bool(ev.visible).str(""));
      }
    }
  }

  // ---- quests ----

  private static Npc npc(int id) {
    for (GameMap m : World.maps.values()) {
      for (Npc n : m.npcs) {
        if (n.id == id) {
          return n;
        }
      }
    }
    return null;
  }

  private static int mapOf(Npc n) {
    for (GameMap m : World.maps.values()) {
      if (m.npcs.contains(n)) {
        return m.id;
      }
    }
    return 0;
  }

  private static boolean near(Hero h, int map, int x, int y) {
    return h.map == map && Math.hypot(h.x - x, h.y - y) <= REACH;
  }

  /** The places a quest shows: the NPC that takes it back first, then its target. */
  private static List<Object[]> places(Def d) {
    List<Object[]> list = new ArrayList<>();
    Npc giver = npc(d.npc());
    list.add(new Object[] {giver.name, 1, giver.id - 10000, mapOf(giver), giver.x, giver.y});
    if (d.talk()) {
      Npc n = npc(d.target());
      list.add(new Object[] {n.name, 1, n.id - 10000, mapOf(n), n.x, n.y});
    } else {
      GameMap m = World.maps.get(mapOf(giver));
      for (Monster mo : m.monsters) {
        if (mo.sprite == d.target()) {
          list.add(new Object[] {d.targetName(), 0, 0, m.id, mo.homeX, mo.homeY});
          break;
        }
      }
    }
    return list;
  }

  /** A quest in Quest.load's layout (QUESTS 1000): one kind-0 objective, its places. */
  private static void quest(Out o, Def d, Taken t) {
    Npc giver = npc(d.npc());
    o.s(d.id()).s(1).b(FLAGS).b(0).cs(giver.x).cs(giver.y).bstr(d.title()).str(text(d));
    o.b(1).cs(d.target()).bstr(d.targetName()).ci(t.count).ci(d.goal());
    // no bag-counted or labelled objectives; status 1 (taken), no time limit, icon 0
    o.b(0).b(0).b(1).i(0).b(0);
    List<Object[]> places = places(d);
    o.b(places.size());
    for (Object[] p : places) {
      o.bstr((String) p[0]).b((Integer) p[1]).b((Integer) p[2]).s((Integer) p[3]).s((Integer) p[4]).s((Integer) p[5]);
    }
  }

  private static String text(Def d) {
    return d.talk() ? d.title() + ": talk to " + d.targetName()
        : d.title() + ": defeat " + d.goal() + " x " + d.targetName();
  }

  private static void progress(Session s, Def d, Taken t) {
    s.send(QUEST_PROGRESS, new Out().s(d.id()).b(0).cs(d.target()).ci(t.count));
  }

  /** QUEST_NOTICES: the NPCs with a quest still to take or to bring back, and the taken ones' targets. */
  static void notices(Session s) {
    State st = state(s.hero);
    List<Object[]> list = new ArrayList<>();
    for (Def d : defs.values()) {
      if (st.taken.containsKey(d.id())) {
        list.addAll(places(d));
      } else if (!st.done.containsKey(d.id())) {
        list.add(places(d).get(0));
      }
    }
    Out o = new Out().b(list.size());
    for (Object[] p : list) {
      o.s((Integer) p[3]).bstr((String) p[0]).s((Integer) p[4]).s((Integer) p[5]);
    }
    s.send(QUEST_NOTICES, o);
  }

  /**
   * 314 NPC_DIALOG: the NPC must be in reach; the Items group's trader answers itself. A taken quest that asks to talk to it counts; then
   * its own quest: 0 on offer, 1 to complete, 3 taken, 2 done.
   */
  private static void talk(Session s, int npcId) {
    Hero h = s.hero;
    Npc n = npc(npcId);
    if (n == null || !near(h, mapOf(n), n.x, n.y)) {
      Entry.message(s, n == null ? "No such NPC" : n.name + " is too far away");
      return;
    }
    if (Items.talk(s, n)) {
      return;
    }
    State st = state(h);
    for (Map.Entry<Integer, Taken> e : st.taken.entrySet()) {
      Def d = defs.get(e.getKey());
      if (d.talk() && d.target() == npcId && e.getValue().count < d.goal()) {
        e.getValue().count++;
        progress(s, d, e.getValue());
      }
    }
    Def d = null;
    for (Def q : defs.values()) {
      if (q.npc() == npcId) {
        d = q;
      }
    }
    if (d == null) {
      dialog(s, 0, 2, n.name + " has no quest", 0, 0, List.of(), 0, 0, 0);
      return;
    }
    Taken t = st.taken.get(d.id());
    int times = st.done.getOrDefault(d.id(), 0);
    if (t != null && t.count >= d.goal()) {
      Choice c = t.choice >= 0 ? d.choices().get(t.choice) : new Choice("", 0, 0, 0);
      dialog(s, d.id(), 1, d.title() + " is done", t.count, d.goal(), List.of(), d.exp() + c.exp(), d.money() + c.money(), times);
    } else if (t != null) {
      dialog(s, d.id(), 3, text(d), t.count, d.goal(), List.of(), d.exp(), d.money(), times);
    } else if (times == 0) {
      dialog(s, d.id(), 0, text(d), 0, d.goal(), d.choices(), d.exp(), d.money(), times);
    } else {
      dialog(s, d.id(), 2, n.name + ": " + d.title() + " is done, nothing more", 0, 0, List.of(), 0, 0, times);
    }
  }

  private static void dialog(Session s, int quest, int state, String text, int progress, int goal,
      List<Choice> choices, int exp, int money, int times) {
    Out o = new Out().s(quest).b(state).b(0).str(text).i(progress).i(goal).b(choices.size());
    for (Choice c : choices) {
      o.bstr(c.label() + "@0@" + c.icon());
    }
    // no hints; minimum level 1, no maximum, attempts or rank
    o.b(0).i(exp).i(money).i(times).i(1).i(0).i(0).i(0);
    s.send(NPC_DIALOG, o);
  }

  /** 705 QUEST_ACTION: state 0 takes the quest (with the picked reward row), 1 completes it. */
  private static void questAction(Session s, int id, int state, int icon, int row) {
    Def d = defs.get(id);
    State st = state(s.hero);
    if (d == null) {
      Entry.message(s, "No quest " + id);
    } else if (state == 0) {
      if (st.taken.containsKey(id) || st.done.containsKey(id)) {
        Entry.message(s, d.title() + " cannot be taken again");
        return;
      }
      Taken t = new Taken();
      t.choice = row >= 0 && row < d.choices().size() ? row : -1;
      st.taken.put(id, t);
      Out o = new Out().b(1);
      quest(o, d, t);
      s.send(QUESTS, o);
      notices(s);
    } else if (state == 1) {
      Taken t = st.taken.get(id);
      if (t == null || t.count < d.goal()) {
        Entry.message(s, d.title() + " is not done yet");
        return;
      }
      finish(s, d, t);
    }
  }

  /** The quest is done: its rewards (HERO), it leaves the log. */
  private static void finish(Session s, Def d, Taken t) {
    Hero h = s.hero;
    State st = state(h);
    Choice c = t.choice >= 0 ? d.choices().get(t.choice) : new Choice("", 0, 0, 0);
    st.taken.remove(d.id());
    st.done.merge(d.id(), 1, Integer::sum);
    h.gold += d.money() + c.money();
    Combat.gain(s, d.exp() + c.exp());
    s.send(QUEST_REMOVE, new Out().s(d.id()));
    notices(s);
    Entry.message(s, 1, d.title() + " complete: " + (d.exp() + c.exp()) + " experience, "
        + (d.money() + c.money()) + " gold", false);
  }

  /** 703 ABANDON_QUEST. */
  private static void abandon(Session s, int id) {
    if (state(s.hero).taken.remove(id) != null) {
      s.send(QUEST_REMOVE, new Out().s(id));
      notices(s);
    }
  }

  /** 704 QUEST_COMMAND: command 0 completes a taken quest at once for a ticket. */
  private static void command(Session s, int cmd, int id, int arg) {
    State st = state(s.hero);
    Def d = defs.get(id);
    Taken t = st.taken.get(id);
    if (cmd != 0 || t == null) {
      Entry.message(s, t == null ? "Quest " + id + " is not taken" : "No quest command " + cmd);
    } else if (s.hero.tickets <= 0) {
      Entry.message(s, "No tickets left");
    } else {
      s.hero.tickets--;
      t.count = d.goal();
      finish(s, d, t);
    }
  }

  /** 700 QUEST_RECORD: id 0 lists every quest (status 1: taken), another id its record. */
  private static void records(Session s, int id) {
    State st = state(s.hero);
    if (id == 0) {
      Out o = new Out().b(defs.size());
      for (Def d : defs.values()) {
        o.i(d.id()).i(st.done.getOrDefault(d.id(), 0)).bstr(npc(d.npc()).name)
            .i((st.taken.containsKey(d.id()) ? 1 : 0) << 16).i(d.id());
      }
      s.send(QUEST_RECORDS, o);
      return;
    }
    Def d = defs.get(id);
    if (d == null) {
      Entry.message(s, "No quest " + id);
      return;
    }
    Npc n = npc(d.npc());
    boolean taken = st.taken.containsKey(id);
    s.send(QUEST_RECORD, new Out().s(id).b(n.id - 10000).i((taken ? 1 : 0) << 16).bstr(d.title())
        .bstr(n.name).bstr(taken ? s.hero.name : "").str(text(d)).s(mapOf(n)).s(n.x).s(n.y).i(d.exp())
        .i(d.money()).i(st.done.getOrDefault(id, 0)).i(1).i(0).i(0).i(0));
  }

  // ---- walking and travelling ----

  /** A portal tile of the map that leads to map `to`: {x, y} in px, or null. */
  private static int[] portalTo(GameMap m, int to) {
    if (m.to[0] != to) {
      return null;
    }
    for (int i = 0; i < m.portal.length; i++) {
      if (m.portal[i]) {
        return new int[] {World.px(i % m.w), World.px(i / m.w)};
      }
    }
    return null;
  }

  /** The next leg toward (x, y) of that map: the point itself on it, else the portal there. */
  private static void leg(Session s, int map, int x, int y) {
    State st = state(s.hero);
    if (s.hero.map == map) {
      st.route = null;
      s.send(PATH_STEP, new Out().i(map).s(x).s(y));
      return;
    }
    int[] portal = portalTo(World.maps.get(s.hero.map), map);
    st.route = portal == null ? null : new int[] {map, x, y};
    s.send(PATH_STEP, portal == null ? new Out().i(map).s(-1).s(-1) : new Out().i(map).s(portal[0]).s(portal[1]));
  }

  /** 701 PATH: a walk to a place on another map, leg by leg over the portals. */
  private static void path(Session s, int npc, int map, int x, int y) {
    leg(s, map, x, y);
  }

  /** The hero goes to (x, y) of that map: the others see it leave, its client gets the map. */
  static void move(Session s, int map, int x, int y) {
    Hero h = s.hero;
    World.toMap(h.map, s, 1115, new Out().i(h.id));
    h.map = map;
    h.x = x;
    h.y = y;
    h.movedAt = System.currentTimeMillis();
    World.enterMap(s);
  }

  /** Pays TRAVEL_COST for a teleport or a travel; false (with the text) when the gold is short. */
  private static boolean pay(Session s) {
    Hero h = s.hero;
    if (h.gold < TRAVEL_COST) {
      Entry.message(s, 0, "Travel costs " + TRAVEL_COST + " gold, you have " + h.gold, true);
      return false;
    }
    h.gold -= TRAVEL_COST;
    s.send(1101, World.hero(h));
    return true;
  }

  /** 702 TELEPORT: to a quest's place on a known map, for TRAVEL_COST. */
  private static void teleport(Session s, int quest, int npc, int map, int x, int y) {
    GameMap m = World.maps.get(map);
    if (m == null || !m.open(x, y)) {
      Entry.message(s, "No way to Map " + map);
    } else if (pay(s)) {
      state(s.hero).route = null;
      move(s, map, x, y);
    }
  }

  /** 313 TRAVEL: to the map of another region, where its portal lets one in, for TRAVEL_COST. */
  private static void travel(Session s, int region, int sub) {
    GameMap here = World.maps.get(s.hero.map);
    GameMap there = null;
    for (GameMap m : World.maps.values()) {
      there = m.region == region ? m : there;
    }
    if (there == null) {
      Entry.message(s, 0, "No map in region " + region, true);
    } else if (there == here) {
      Entry.message(s, 0, "Already in region " + region, true);
    } else if (pay(s)) {
      int[] at = entrance(there);
      state(s.hero).route = null;
      move(s, there.id, at[0], at[1]);
    }
  }

  /** Where one comes into a map: the tile another map's portal leads to. */
  private static int[] entrance(GameMap m) {
    for (GameMap o : World.maps.values()) {
      if (o.to[0] == m.id) {
        return new int[] {World.px(o.to[1]), World.px(o.to[2])};
      }
    }
    return new int[] {World.px(1), World.px(1)};
  }

  // ---- map events ----

  /** The events of the hero's map: that id, enabled and in reach; null otherwise. */
  private static MapEvent event(Session s, int id) {
    for (MapEvent e : World.maps.get(s.hero.map).events) {
      if (e.id == id && e.enabled && near(s.hero, s.hero.map, e.x, e.y)) {
        return e;
      }
    }
    return null;
  }

  private static int mapOf(MapEvent ev) {
    for (GameMap m : World.maps.values()) {
      if (m.events.contains(ev)) {
        return m.id;
      }
    }
    return 0;
  }

  /** 301 EVENT_ENTER: a gate (kind 1) takes the hero to the map it leads to. */
  private static void enterEvent(Session s, int id) {
    MapEvent e = event(s, id);
    if (e == null || e.to == null) {
      Entry.message(s, "Nothing to enter here");
      return;
    }
    state(s.hero).route = null;
    move(s, e.to[0], World.px(e.to[1]), World.px(e.to[2]));
  }

  /** 302 EVENT_TRIGGER: the event goes off for EVENT_PAUSE; its state to the map, the text to the hero. */
  private static void triggerEvent(Session s, int id) {
    MapEvent e = event(s, id);
    if (e == null) {
      Entry.message(s, "Nothing to trigger here");
      return;
    }
    e.enabled = false;
    paused.put(e, System.currentTimeMillis() + EVENT_PAUSE);
    World.toMap(s.hero.map, s, EVENT_STATE, new Out().i(id).bool(false).bool(e.visible).str(""));
    s.send(EVENT_STATE, new Out().i(id).bool(false).bool(e.visible).str(e.name + " triggered by " + s.hero.name));
  }

  // ---- duels ----

  private static Duel duelOf(Hero h) {
    for (Duel d : duels) {
      if (d.a == h || d.b == h) {
        return d;
      }
    }
    return null;
  }

  /**
   * 615 DUEL: the other player on the map is asked (QUESTION kind 23, whose yes is ACCEPT); the
   * server's idle players say yes at once.
   */
  private static void challenge(Session s, int idA, int idB) {
    Hero a = s.hero;
    Hero b = null;
    for (Hero h : World.heroesOn(a.map)) {
      b = h.id == idB && h != a ? h : b;
    }
    if (b == null) {
      Entry.message(s, "That player is not on this map");
    } else if (duelOf(a) != null || duelOf(b) != null) {
      Entry.message(s, "Already in a duel");
    } else if (b.session == null) {
      start(a, b);
    } else {
      challenges.put(b.session, a);
      Entry.question(b.session, 23, a.id, a.name + " challenges you to a duel");
    }
  }

  /** ACCEPT/REJECT of a duel question; false when this session was asked none. */
  private static boolean answer(Session s, boolean yes) {
    Hero a = challenges.remove(s);
    if (a == null) {
      return false;
    }
    if (!yes) {
      if (a.session != null) {
        Entry.message(a.session, s.hero.name + " refused the duel");
      }
    } else if (a.session == null || a.map != s.hero.map || duelOf(a) != null || duelOf(s.hero) != null) {
      Entry.message(s, 0, "The duel cannot start", true);
    } else {
      start(a, s.hero);
    }
    return true;
  }

  /** The duel starts after COUNTDOWN in the middle of the two. */
  private static void start(Hero a, Hero b) {
    Duel d = new Duel(a, b);
    duels.add(d);
    Out o = new Out().i(a.id).i(b.id).s(d.x).s(d.y).i(COUNTDOWN);
    for (Hero h : new Hero[] {a, b}) {
      if (h.session != null) {
        h.session.send(DUEL_START, o);
      }
    }
  }

  /** 309 DUEL_TIMEOUT: the hero stayed out of the arena; it loses. */
  private static void forfeit(Session s) {
    Duel d = duelOf(s.hero);
    if (d != null) {
      end(d, d.a == s.hero ? d.b : d.a);
    }
  }

  /** DUEL_END to both; an idle duelist gets its HP back. */
  private static void end(Duel d, Hero winner) {
    duels.remove(d);
    for (Hero h : new Hero[] {d.a, d.b}) {
      if (h.session != null) {
        h.session.send(DUEL_END, new Out().i(winner.id));
      } else {
        h.hp = World.attributes(h)[14];
      }
    }
  }

  // ---- tutorial ----

  /** TUTORIAL for the character's stage: the arrow steps, then the guide's item use. */
  private static void tutorial(Session s) {
    int stage = state(s.hero).tutorial;
    s.send(TUTORIAL, new Out().bool(stage == 0).b(stage == 0 ? 0 : stage == 1 ? 4 : 5).bool(stage == 1));
  }

  /** 303 TUTORIAL_STEP: the arrow steps are done; the guide asks for an item's use. */
  private static void tutorialStep(Session s, int step) {
    State st = state(s.hero);
    if (st.tutorial == 0) {
      st.tutorial = 1;
      tutorial(s);
    }
  }

  /** 424 GUIDE_STEP: the item was used; the tutorial is over. */
  private static void guideStep(Session s, int step) {
    State st = state(s.hero);
    if (st.tutorial == 1 && step == 4) {
      st.tutorial = 2;
      tutorial(s);
    }
  }
}
