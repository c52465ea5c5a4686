// Stand-in for the game's server: the Guild group's requests (guilds, their members and ranks,
// applications and invitations, the guild list by pages).
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Guilds: creating one (903) under a name no other guild has, the panel (ACTION 403 {426}), the
 * list by pages (601) and a guild's info (625), applications (624) to the leader and invitations
 * (an officer's server command CMD_INVITE, 626), both as QUESTIONs answered with ACCEPT 420 /
 * REJECT 421 (the server's idle players say yes at once), ranks (627: rank 1 hands the lead over,
 * 0 removes the member), leaving (628), disbanding (629, the leader) and the notice (904).
 * Hero.guild is the guild a character is in (0 none).
 */
final class Guild {
  static final int GUILD_SELF = 1320;
  static final int GUILD_MEMBERS = 1321;
  static final int GUILD_MEMBER = 1322;
  static final int GUILD_INFO = 1323;
  static final int PAGE_ENTRIES = 1716;
  /** The panel's request (ACTION 403), and the officers' server command: invite a player (626). */
  static final int PANEL = 426;
  static final int CMD_INVITE = 160;
  /** The client's commands: the notice (341, InputForm 19 -> 904) and close. */
  static final int CMD_NOTICE = 341;
  static final int CAPACITY = 20;
  static final int LEADER = 1;
  static final int DEPUTY = 2;
  static final int MEMBER = 5;

  /** A guild: its members in the order they joined, with their ranks and contributions. */
  static final class Group {
    final int id;
    final String name;
    final String declaration;
    String notice = "";
    final Map<Hero, Integer> ranks = new LinkedHashMap<>();
    /** Members each one brought in (took in as leader, or invited). */
    final Map<Hero, Integer> contribution = new HashMap<>();

    Group(int id, String name, String declaration) {
      this.id = id;
      this.name = name;
      this.declaration = declaration;
    }

    int level() {
      return 1 + ranks.size() / 5;
    }

    Hero leader() {
      for (Map.Entry<Hero, Integer> e : ranks.entrySet()) {
        if (e.getValue() == LEADER) {
          return e.getKey();
        }
      }
      return null;
    }
  }

  /**
   * A question this group asked: an application (to the leader) or an invitation (to a player), on
   * the connection that was asked (null: an idle player, who answers at once).
   */
  record Question(Hero from, Hero to, Group group, boolean application, Session asked) {
  }

  static final Map<Integer, Group> guilds = new TreeMap<>();
  /** The asked player -> the question waiting for its ACCEPT or REJECT. */
  static final Map<Hero, Question> questions = new HashMap<>();
  private static int nextId = 1;

  static {
    // the idle players' guild: Player 1 leads it, Player 3 is in it; Player 2 has none
    Group g = add("Guild 1", "The server's idle players", World.idle.get(0));
    join(g, World.idle.get(2), MEMBER);
  }

  private Guild() {
  }

  static boolean handle(Session s, int code, In in) {
    if (s.hero == null || !s.inWorld) {
      return false;
    }
    switch (code) {
      case 403 -> {
        if (in.peekInt() != PANEL) {
          return false;
        }
        in.i();
        panel(s);
      }
      case 626 -> {
        if (in.peekInt(2) != CMD_INVITE) {
          return false;
        }
        in.i();
        invite(s, in.i());
      }
      case 601 -> list(s, in.i(), in.i());
      case 624 -> apply(s, in.i());
      case 625 -> view(s, in.i());
      case 627 -> setRank(s, in.i(), in.i(), in.i());
      case 628 -> leave(s);
      case 629 -> disband(s);
      case 903 -> {
        in.i();
        create(s, in.str(), in.str());
      }
      case 904 -> {
        in.i();
        notice(s, in.str());
      }
      case 420, 421 -> {
        Question q = questions.remove(s.hero);
        if (q == null || q.asked() != s) {
          return false;
        }
        answer(q, code == 420, null);
      }
      default -> {
        return false;
      }
    }
    return true;
  }

  // ---- state ----

  private static Group add(String name, String declaration, Hero leader) {
    Group g = new Group(nextId++, name, declaration);
    guilds.put(g.id, g);
    join(g, leader, LEADER);
    return g;
  }

  private static void join(Group g, Hero h, int rank) {
    g.ranks.put(h, rank);
    g.contribution.putIfAbsent(h, 0);
    h.guild = g.id;
  }

  private static void remove(Group g, Hero h) {
    g.ranks.remove(h);
    g.contribution.remove(h);
    h.guild = 0;
    toMembers(g, GUILD_MEMBER, new Out().i(h.id).b(0));
    self(h);
  }

  static Group of(Hero h) {
    return guilds.get(h.guild);
  }

  static int rank(Hero h) {
    Group g = of(h);
    return g == null ? 0 : g.ranks.getOrDefault(h, 0);
  }

  /** The client that plays the character in the world, or null (offline, or an idle player). */
  private static Session session(Hero h) {
    return h.session != null && h.session.inWorld && !h.session.closed ? h.session : null;
  }

  private static boolean online(Hero h) {
    return h.account == null || session(h) != null;
  }

  /** True while a question waits for the answer of h's connection (one a player at a time). */
  private static boolean asked(Hero h) {
    Question q = questions.get(h);
    return q != null && q.asked() == session(h);
  }

  private static boolean officer(Hero h) {
    int r = rank(h);
    return r == LEADER || r == DEPUTY;
  }

  // ---- replies ----

  private static void message(Hero h, int style, String text) {
    Session s = session(h);
    if (s != null) {
      Entry.message(s, style, text, false);
    }
  }

  private static void toMembers(Group g, int code, Out body) {
    for (Hero m : g.ranks.keySet()) {
      Session s = session(m);
      if (s != null) {
        s.send(code, body);
      }
    }
  }

  /** GUILD_SELF: the character's guild and rank. */
  private static void self(Hero h) {
    Session s = session(h);
    Group g = of(h);
    if (s != null) {
      s.send(GUILD_SELF, new Out().i(g == null ? 0 : g.id).b(rank(h)).str(g == null ? "" : g.name));
    }
  }

  /** GUILD_SELF, GUILD_MEMBERS and GUILD_INFO of the character's guild (none: empty). */
  private static void show(Hero h, boolean open) {
    Session s = session(h);
    if (s == null) {
      return;
    }
    self(h);
    Group g = of(h);
    Out o = new Out().b(g == null ? 0 : g.ranks.size());
    int online = 0;
    int total = 0;
    if (g != null) {
      for (Map.Entry<Hero, Integer> e : g.ranks.entrySet()) {
        Hero m = e.getKey();
        online += online(m) ? 1 : 0;
        total += g.contribution.get(m);
        o.i(m.id).str(m.name).b(m.tier).b(m.level).b(e.getValue()).bool(online(m)).i(g.contribution.get(m));
      }
    }
    s.send(GUILD_MEMBERS, o);
    Hero lead = g == null ? null : g.leader();
    s.send(GUILD_INFO, new Out().str(g == null ? "" : g.name).str(lead == null ? "" : lead.name)
        .i(g == null ? 0 : CAPACITY).i(g == null ? 0 : g.level()).i(online).i(g == null ? 0 : g.id).i(total)
        .str(g == null ? "" : g.declaration).str(g == null ? "" : g.notice).bool(open));
  }

  /** Every member in the world sees the guild as it is now; the panel opens for the opener. */
  private static void changed(Group g, Hero opener) {
    for (Hero m : g.ranks.keySet()) {
      show(m, m == opener);
    }
  }

  /** At world entry: a hero in a guild gets it (its chat channel and ranks need the list). */
  static void enter(Session s) {
    if (s.hero.guild != 0) {
      show(s.hero, false);
    }
  }

  // ---- requests ----

  /**
   * The panel (ACTION 403 {426}: the server menu's command, the officers' button and the info
   * tabs): an officer gets its commands (invite the nearest player without a guild on its map,
   * the notice); anyone else sees the panel.
   */
  private static void panel(Session s) {
    Hero h = s.hero;
    if (!officer(h)) {
      show(h, true);
      return;
    }
    Hero c = null;
    for (Hero p : World.heroesOn(h.map)) {
      if (p != h && p.guild == 0 && (c == null || dist(h, p) < dist(h, c))) {
        c = p;
      }
    }
    Misc.commandMenu(s, h.id, h.name, c == null ? 0 : c.id, new int[0],
        c == null ? new int[] {CMD_NOTICE, 44} : new int[] {CMD_INVITE, CMD_NOTICE, 44});
  }

  private static int dist(Hero a, Hero b) {
    return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
  }

  /** TITLED_TEXT 903: a new guild of this name and declaration, led by the hero. */
  private static void create(Session s, String name, String declaration) {
    Hero h = s.hero;
    name = name.trim();
    if (h.guild != 0) {
      Entry.message(s, 0, "You are in " + of(h).name + " already", false);
      return;
    }
    if (name.isEmpty() || name.indexOf('^') >= 0 || declaration.indexOf('^') >= 0) {
      Entry.message(s, 0, "A guild needs a name without ^", false);
      return;
    }
    for (Group g : guilds.values()) {
      if (g.name.equalsIgnoreCase(name)) {
        Entry.message(s, 0, "The name " + name + " is taken", false);
        return;
      }
    }
    Group g = add(name, declaration, h);
    show(h, true);
    Entry.message(s, 1, g.name + " created", false);
  }

  /**
   * ENTITY_TEXT 904: an officer sets the guild's notice. The client waits on the entries screen
   * (its 341 goes there after the form): the result, then the hero's entry list, which fills it.
   */
  private static void notice(Session s, String text) {
    Group g = of(s.hero);
    if (g == null || !officer(s.hero)) {
      Entry.message(s, 0, "Only a guild's leader and deputy set its notice", false);
    } else {
      g.notice = text.replace('^', ' ');
      changed(g, null);
      Entry.message(s, 1, "The notice of " + g.name + " is set", false);
    }
    Items.entries(s);
  }

  /** PAGE_LIST 601: the guilds by level (then age), count a page, after the hero's own guild. */
  private static void list(Session s, int page, int count) {
    self(s.hero);
    List<Group> all = new ArrayList<>(guilds.values());
    all.sort(Comparator.comparingInt(Group::level).reversed().thenComparingInt(g -> g.id));
    int per = count > 0 ? count : Misc.PAGE_ROWS;
    int pages = Math.max(1, (all.size() + per - 1) / per);
    page = Math.max(0, Math.min(page, pages - 1));
    List<Group> shown = all.subList(page * per, Math.min(all.size(), page * per + per));
    Out o = new Out().i(page).i(pages).b(shown.size());
    for (Group g : shown) {
      o.i(g.id).str(g.name).i(g.level()).i(CAPACITY).i(g.ranks.size());
    }
    s.send(PAGE_ENTRIES, o);
  }

  /** SELECT_PAGE 625: the hero's own guild opens the panel; another one's info comes as text. */
  private static void view(Session s, int id) {
    Group g = guilds.get(id);
    if (g == null) {
      Entry.message(s, 0, "No guild " + id, false);
    } else if (g.id == s.hero.guild) {
      show(s.hero, true);
    } else {
      Entry.message(s, 0, g.name + ": led by " + g.leader().name + ", level " + g.level() + ", " + g.ranks.size()
          + "/" + CAPACITY + " members. " + g.declaration + (g.notice.isEmpty() ? "" : " Notice: " + g.notice), false);
    }
  }

  /** Why h cannot join g now, or null. */
  private static String refusal(Group g, Hero h) {
    if (!guilds.containsValue(g)) {
      return "The guild is gone";
    }
    if (h.guild != 0) {
      return h.name + " is in " + of(h).name + " already";
    }
    return g.ranks.size() >= CAPACITY ? g.name + " is full" : null;
  }

  /** JOIN_PAGE 624: an application to the guild's leader (an idle leader takes the hero in). */
  private static void apply(Session s, int id) {
    Hero h = s.hero;
    Group g = guilds.get(id);
    String no = g == null ? "No guild " + id : refusal(g, h);
    Hero lead = g == null ? null : g.leader();
    if (no == null && lead.account != null && session(lead) == null) {
      no = "The leader of " + g.name + " is offline";
    } else if (no == null && asked(lead)) {
      no = "The leader of " + g.name + " has a question open";
    }
    if (no != null) {
      Entry.message(s, 0, no, false);
    } else if (lead.account == null) {
      answer(new Question(h, lead, g, true, null), true, null);
    } else {
      questions.put(lead, new Question(h, lead, g, true, session(lead)));
      Entry.question(session(lead), 23, h.id, h.name + " (level " + h.level + ") applies to " + g.name + ". Accept?");
      Entry.message(s, 0, "Your application went to the leader of " + g.name, false);
    }
  }

  /** PLAYER_COMMAND 626 CMD_INVITE: an officer invites the player the panel named. */
  private static void invite(Session s, int targetId) {
    Hero h = s.hero;
    Group g = of(h);
    Hero t = Store.hero(targetId);
    String no = g == null || !officer(h) ? "Only a guild's leader and deputy invite"
        : t == null ? "No player " + targetId : refusal(g, t);
    if (no == null && t.account != null && session(t) == null) {
      no = t.name + " is offline";
    } else if (no == null && asked(t)) {
      no = t.name + " has a question open";
    }
    if (no == null && t.account == null) {
      answer(new Question(h, t, g, false, null), true, h);
      return;
    }
    if (no == null) {
      questions.put(t, new Question(h, t, g, false, session(t)));
      Entry.question(session(t), 23, g.id, h.name + " invites you into " + g.name + ". Join?");
    }
    Entry.message(s, 0, no != null ? no : "Your invitation went to " + t.name, false);
    show(h, true);
  }

  /**
   * ACCEPT / REJECT of an application (by the leader) or an invitation (by the invited); the
   * opener (an officer whose command it was) sees the panel again.
   */
  private static void answer(Question q, boolean yes, Hero opener) {
    Hero joiner = q.application() ? q.from() : q.to();
    Hero taker = q.application() ? q.to() : q.from();
    Group g = q.group();
    if (!yes) {
      message(q.from(), 0, q.to().name + " said no");
      message(q.to(), 0, "You said no");
      return;
    }
    String no = refusal(g, joiner);
    if (no != null) {
      message(q.from(), 0, no);
      message(q.to(), 0, no);
      return;
    }
    join(g, joiner, MEMBER);
    g.contribution.merge(taker, 1, Integer::sum);
    changed(g, opener);
    message(joiner, 0, "You joined " + g.name);
    message(taker, 1, joiner.name + " joined " + g.name);
  }

  /**
   * SET_RANK 627 of a member of a lower rank than the hero's: rank 1 hands the lead over (the
   * leader becomes deputy), 0 removes the member, 2-5 below the hero's own.
   */
  private static void setRank(Session s, int id, int guildId, int rank) {
    Hero h = s.hero;
    Group g = of(h);
    Hero t = Store.hero(id);
    int mine = rank(h);
    if (g == null || g.id != guildId || t == null || !g.ranks.containsKey(t) || t == h) {
      Entry.message(s, 0, "No other member " + id + " in your guild", false);
    } else if (!officer(h) || rank(t) <= mine || rank < 0 || rank > MEMBER || rank == LEADER && mine != LEADER
        || rank > LEADER && rank <= mine) {
      Entry.message(s, 0, "Your rank cannot give " + t.name + " rank " + rank, false);
    } else if (rank == 0) {
      remove(g, t);
    } else {
      g.ranks.put(t, rank);
      toMembers(g, GUILD_MEMBER, new Out().i(t.id).b(rank));
      self(t);
      if (rank == LEADER) {
        g.ranks.put(h, DEPUTY);
        toMembers(g, GUILD_MEMBER, new Out().i(h.id).b(DEPUTY));
        changed(g, null);
      }
    }
  }

  /** LEAVE_GROUP 628: a member other than the leader leaves. */
  private static void leave(Session s) {
    Group g = of(s.hero);
    if (g == null) {
      Entry.message(s, 0, "You are in no guild", false);
    } else if (rank(s.hero) == LEADER) {
      Entry.message(s, 0, "The leader hands " + g.name + " over (rank 1) or disbands it", false);
    } else {
      remove(g, s.hero);
      Entry.message(s, 1, "You left " + g.name, false);
    }
  }

  /** DISBAND_GROUP 629: the leader ends the guild; every member is out of it. */
  private static void disband(Session s) {
    Group g = of(s.hero);
    if (g == null || rank(s.hero) != LEADER) {
      Entry.message(s, 0, "Only a guild's leader disbands it", false);
      return;
    }
    guilds.remove(g.id);
    questions.values().removeIf(q -> q.group() == g);
    for (Hero m : g.ranks.keySet()) {
      m.guild = 0;
      self(m);
      if (m != s.hero) {
        message(m, 1, g.name + " was disbanded");
      }
    }
    Entry.message(s, 1, g.name + " disbanded", false);
  }
}
