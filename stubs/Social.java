// Stand-in for the game's server: the Social group's requests (chat, acting on another player,
// friends, records and blocks, teams).
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Social group: one method per request. A request that needs the other player's consent
 * (friend, team invitation, join request) is kept as that player's one pending question and asked
 * with QUESTION kind 23; its ACCEPT 420 applies it, its REJECT 421 tells the one who asked. The
 * server's idle players say yes at once.
 */
final class Social {
  static final int CHAT_LINE = 1300;
  static final int PLAYER_PROFILE = 1305;
  static final int LINKED_ITEM = 1306;
  static final int TEAM = 1310;
  /** Channel 2 needs this level. */
  static final int CHAT_LEVEL = 10;
  static final int TEAM_SIZE = 5;
  /** ACTION 403 {460, player}: the server's commands for that player (COMMAND_MENU). */
  static final int PLAYER_MENU = 460;
  /** The server's own command in a player's menu: a trade request (PLAYER_COMMAND 626). */
  static final int CMD_TRADE = 137;
  /**
   * A player's menu: profile, whisper, add friend, block, report, team invite, duel, follow, join
   * the team, mail, trade; then the team's commands (playerMenu) and close.
   */
  static final int[] PLAYER_COMMANDS = {94, 95, 96, 97, 98, 99, 100, 101, 102, 103, CMD_TRADE};
  /** LIST 600 kinds and the menu types their pages are shown as. */
  static final int FRIENDS = 2;
  static final int RECORDS = 3;
  static final int BLOCKS = 4;

  enum Ask { FRIEND, INVITE, JOIN }

  /** A request waiting for its answer: what, who asked, and for a join, the one who joins. */
  record Pending(Ask ask, Hero from) {
  }

  /** What the Social group keeps of a character. */
  static final class State {
    final Set<Hero> friends = new LinkedHashSet<>();
    /** The players it exchanged private lines with, oldest first. */
    final List<Hero> records = new ArrayList<>();
    final Set<Hero> blocks = new LinkedHashSet<>();
    Pending pending;
    Hero following;
  }

  /** A team: its leader first. */
  static final class Team {
    final List<Hero> members = new ArrayList<>();

    Hero leader() {
      return members.get(0);
    }
  }

  static final Map<Hero, State> states = new HashMap<>();
  static final Map<Hero, Team> teams = new HashMap<>();
  /** Items linked in chat lines, by "author:type:time". */
  static final Map<String, Item> links = new HashMap<>();

  private Social() {
  }

  static boolean handle(Session s, int code, In in) {
    if (s.hero == null || !s.inWorld) {
      return false;
    }
    switch (code) {
      case 902 -> chat(s, in);
      case 609 -> linkedItem(s, in.i(), in.i(), in.l());
      case 610 -> profile(s, in.i());
      case 611 -> ask(s, Ask.FRIEND, Store.hero(in.i()));
      case 612 -> block(s, Store.hero(in.i()));
      case 614 -> {
        in.i();
        ask(s, Ask.INVITE, Store.hero(in.i()));
      }
      case 618, 636 -> ask(s, Ask.INVITE, Store.hero(in.i()));
      case 617, 638 -> ask(s, Ask.JOIN, Store.hero(in.i()));
      case 616 -> follow(s, Store.hero(in.i()));
      case 619 -> state(s.hero).records.remove(Store.hero(in.i()));
      case 630 -> removeFriend(s, Store.hero(in.i()));
      case 631 -> kick(s, Store.hero(in.i()));
      case 632 -> leave(s.hero, true);
      case 633 -> disband(s);
      case 600 -> {
        int kind = in.peekInt() >> 24;
        if (kind < FRIENDS || kind > BLOCKS) {
          return false;
        }
        in.b();
        list(s, kind, in.i());
      }
      case 403 -> {
        Hero p = in.peekInt() == PLAYER_MENU ? Store.hero(in.peekInt(1)) : null;
        if (p == null || p == s.hero) {
          return false;
        }
        playerMenu(s, p);
      }
      case 626 -> {
        if (in.peekInt(2) != CMD_TRADE) {
          return false;
        }
        // the trade request goes to the Items group as its own 637
        Items.handle(s, 637, new In(new Out().i(in.i()).bytes()));
      }
      case 420, 421 -> {
        if (state(s.hero).pending == null) {
          return false;
        }
        answer(s.hero, code == 420);
      }
      default -> {
        return false;
      }
    }
    return true;
  }

  static State state(Hero h) {
    return states.computeIfAbsent(h, k -> new State());
  }

  /** In the world: a client's hero, or one of the server's idle players. */
  private static boolean online(Hero h) {
    return h != null && (h.session != null && h.session.inWorld || World.idle.contains(h));
  }

  /** The heroes of the clients in the world. */
  private static List<Hero> clients() {
    List<Hero> list = new ArrayList<>();
    for (Session o : GameServer.online()) {
      list.add(o.hero);
    }
    return list;
  }

  // ---- chat (902) and linked items (609) ----

  /**
   * 902 CHAT: the line goes to the channel's heroes that do not block the writer, and back to the
   * writer. Channel 2 needs level 10, 3 a guild, 4 a team, 5 a target in the world.
   */
  private static void chat(Session s, In in) {
    Hero h = s.hero;
    int target = in.i();
    int channel = in.b();
    String text = in.str();
    int[] icon = {-1, -1, -1, 0};
    String itemName = "";
    int itemType = -1;
    if (in.more()) {
      for (int i = 0; i < 4; i++) {
        icon[i] = in.i();
      }
      itemName = in.str();
      itemType = in.i();
    }
    if (text.isBlank() || text.indexOf('^') >= 0 || itemName.indexOf('^') >= 0) {
      Entry.message(s, "A chat line may not be empty or hold ^");
      return;
    }
    Item linked = itemType == -1 ? null : bagItem(h, itemType);
    if (linked == null) {
      icon = new int[] {-1, -1, -1, 0};
      itemName = "";
      itemType = -1;
    }
    List<Hero> to = new ArrayList<>();
    switch (channel) {
      case 1 -> to.addAll(clients());
      case 2 -> {
        if (h.level < CHAT_LEVEL) {
          Entry.message(s, "Channel 2 needs level " + CHAT_LEVEL + ": " + h.name + " is level " + h.level);
          return;
        }
        to.addAll(clients());
      }
      case 3 -> {
        if (h.guild == 0) {
          Entry.message(s, "Channel 3 is for a guild: " + h.name + " is in none");
          return;
        }
        for (Hero o : clients()) {
          if (o.guild == h.guild) {
            to.add(o);
          }
        }
      }
      case 4 -> {
        Team t = teams.get(h);
        if (t == null) {
          Entry.message(s, "Channel 4 is for a team: " + h.name + " is in none");
          return;
        }
        to.addAll(t.members);
      }
      case 5 -> {
        Hero o = Store.hero(target);
        if (!online(o) || o == h) {
          Entry.message(s, "Player " + target + " is not in the world");
          return;
        }
        if (state(o).blocks.contains(h)) {
          Entry.message(s, o.name + " takes no lines from " + h.name);
          return;
        }
        record(h, o);
        record(o, h);
        to.add(o);
      }
      default -> {
        Entry.message(s, "No chat channel " + channel);
        return;
      }
    }
    long time = System.currentTimeMillis();
    if (linked != null) {
      links.put(h.id + ":" + itemType + ":" + time, linked.copy(0, linked.count));
    }
    Out line = new Out().i(h.id).b(channel).str(h.name).str(text);
    for (int v : icon) {
      line.i(v);
    }
    line.str(itemName).i(itemType).l(time);
    to.remove(h);
    for (Hero o : to) {
      if (o.session != null && !state(o).blocks.contains(h)) {
        o.session.send(CHAT_LINE, line);
      }
    }
    s.send(CHAT_LINE, line);
  }

  private static Item bagItem(Hero h, int type) {
    for (Item it : h.bag.values()) {
      if (it.type == type) {
        return it;
      }
    }
    return null;
  }

  private static void record(Hero h, Hero other) {
    List<Hero> r = state(h).records;
    r.remove(other);
    r.add(other);
  }

  /** 609 RECORD: the item a chat line linked, as it was when the line was written. */
  private static void linkedItem(Session s, int authorId, int type, long time) {
    Item it = links.get(authorId + ":" + type + ":" + time);
    if (it == null) {
      Entry.message(s, 0, "No item " + type + " linked by player " + authorId + " at " + time, true);
      return;
    }
    Out o = new Out();
    it.write(o);
    s.send(LINKED_ITEM, o.str(it.label.isEmpty() ? it.name : it.label)
        .str(it.text.isEmpty() ? it.name + ": " + it.count + " of Item " + it.type : it.text));
  }

  // ---- a player: its menu (403 {460}), profile (610), block (612), follow (616) ----

  /**
   * The player's commands; in a team, leave (106), and for its leader kick (105, the player in
   * the team) and disband (107).
   */
  private static void playerMenu(Session s, Hero p) {
    List<Integer> cmds = new ArrayList<>();
    for (int c : PLAYER_COMMANDS) {
      cmds.add(c);
    }
    Team t = teams.get(s.hero);
    if (t != null && t.leader() == s.hero && teams.get(p) == t) {
      cmds.add(105);
    }
    if (t != null) {
      cmds.add(106);
    }
    if (t != null && t.leader() == s.hero) {
      cmds.add(107);
    }
    cmds.add(44);
    Misc.commandMenu(s, p.id, p.name, 0, new int[0], cmds.stream().mapToInt(Integer::intValue).toArray());
  }

  private static void profile(Session s, int id) {
    Hero p = Store.hero(id);
    if (p == null) {
      Entry.message(s, 0, "No player " + id, true);
      return;
    }
    Out o = new Out().i(p.id).str(p.name).b(p.tier).b(p.level);
    World.stats(o, p);
    s.send(PLAYER_PROFILE, o);
  }

  private static void block(Session s, Hero p) {
    if (p == null || p == s.hero) {
      Entry.message(s, "No player to block");
      return;
    }
    State st = state(s.hero);
    st.blocks.add(p);
    st.friends.remove(p);
    state(p).friends.remove(s.hero);
    Entry.message(s, p.name + " is blocked: no lines or requests from " + p.name + " reach " + s.hero.name);
  }

  private static void follow(Session s, Hero p) {
    if (!online(p) || p == s.hero || p.map != s.hero.map) {
      Entry.message(s, (p == null ? "No player" : p.name) + " to follow on Map " + s.hero.map);
      return;
    }
    state(s.hero).following = p;
    Entry.message(s, s.hero.name + " follows " + p.name + " on Map " + p.map);
  }

  // ---- friends, records and blocks (600 kinds 2-4, 630, 619) ----

  private static void list(Session s, int kind, int page) {
    State st = state(s.hero);
    List<Hero> heroes = new ArrayList<>(kind == FRIENDS ? st.friends : kind == BLOCKS ? st.blocks : st.records);
    if (kind == RECORDS) {
      java.util.Collections.reverse(heroes);
    }
    List<Misc.Row> rows = new ArrayList<>();
    for (Hero h : heroes) {
      boolean on = online(h);
      rows.add(new Misc.Row(h.id, h.name, h.tier, h.side, h.level, on, on ? "Map " + h.map : "offline"));
    }
    Misc.listPage(s, kind - FRIENDS, page, rows);
  }

  private static void removeFriend(Session s, Hero p) {
    if (p != null && state(s.hero).friends.remove(p)) {
      state(p).friends.remove(s.hero);
      Entry.message(s, 3, p.name + " is no longer a friend", false);
    }
  }

  // ---- requests that need consent (611, 614/618/636, 617/638) and their answers (420, 421) ----

  /**
   * Asks p (for a join: p's team leader) for its consent; an idle player says yes at once. The
   * team checks come first: an invitation needs a leader (or no team) with room and p in none, a
   * join needs the asker in none and room in p's team.
   */
  private static void ask(Session s, Ask ask, Hero p) {
    Hero h = s.hero;
    if (!online(p) || p == h) {
      Entry.message(s, "No player in the world to ask");
      return;
    }
    Team mine = teams.get(h);
    Team theirs = teams.get(p);
    String refusal = null;
    if (ask == Ask.FRIEND && state(h).friends.contains(p)) {
      refusal = p.name + " is a friend already";
    } else if (ask == Ask.INVITE && theirs != null) {
      refusal = p.name + " is in a team already";
    } else if (ask == Ask.INVITE && mine != null && mine.leader() != h) {
      refusal = "Only the team's leader invites";
    } else if (ask == Ask.INVITE && mine != null && mine.members.size() >= TEAM_SIZE) {
      refusal = "The team is full (" + TEAM_SIZE + ")";
    } else if (ask == Ask.JOIN && mine != null) {
      refusal = h.name + " is in a team already";
    } else if (ask == Ask.JOIN && theirs != null && theirs.members.size() >= TEAM_SIZE) {
      refusal = p.name + "'s team is full (" + TEAM_SIZE + ")";
    }
    Hero asked = ask == Ask.JOIN && theirs != null ? theirs.leader() : p;
    if (refusal == null && state(asked).blocks.contains(h)) {
      refusal = asked.name + " takes no requests from " + h.name;
    } else if (refusal == null && state(asked).pending != null) {
      refusal = asked.name + " is answering another request";
    }
    if (refusal != null) {
      Entry.message(s, refusal);
      return;
    }
    state(asked).pending = new Pending(ask, h);
    if (asked.session == null) {
      answer(asked, true);
      return;
    }
    String text = switch (ask) {
      case FRIEND -> h.name + " asks to be your friend";
      case INVITE -> h.name + " invites you to a team";
      case JOIN -> h.name + " asks to join your team";
    };
    Entry.question(asked.session, 23, h.id, text);
    Entry.message(s, 3, asked.name + " is asked", false);
  }

  /** The answer of the asked hero to its pending request. */
  private static void answer(Hero asked, boolean yes) {
    State st = state(asked);
    Pending p = st.pending;
    st.pending = null;
    Hero from = p.from();
    if (!online(from)) {
      tell(asked, from.name + " is no longer in the world");
      return;
    }
    if (!yes) {
      tell(from, asked.name + " says no");
      tell(asked, "You said no to " + from.name);
      return;
    }
    switch (p.ask()) {
      case FRIEND -> {
        st.friends.add(from);
        state(from).friends.add(asked);
        tell(from, asked.name + " and " + from.name + " are friends");
        tell(asked, asked.name + " and " + from.name + " are friends");
      }
      case INVITE -> join(from, asked);
      case JOIN -> join(asked, from);
    }
  }

  /** p joins the leader's team (a new one when the leader has none). */
  private static void join(Hero leader, Hero p) {
    Team t = teams.get(leader);
    if (teams.containsKey(p) || t != null && t.members.size() >= TEAM_SIZE) {
      tell(leader, p.name + " cannot join the team now");
      tell(p, p.name + " cannot join the team now");
      return;
    }
    if (t == null) {
      t = new Team();
      t.members.add(leader);
      teams.put(leader, t);
    }
    t.members.add(p);
    teams.put(p, t);
    sendTeam(t);
    for (Hero m : t.members) {
      tell(m, p.name + " joined " + t.leader().name + "'s team");
    }
  }

  private static void tell(Hero h, String text) {
    if (h.session != null) {
      Entry.message(h.session, text);
    }
  }

  // ---- the team: kick (631), leave (632), disband (633) ----

  /** TEAM to every member: the leader and the members' ids. */
  private static void sendTeam(Team t) {
    Out o = new Out().i(t.leader().id).b(t.members.size());
    for (Hero m : t.members) {
      o.i(m.id);
    }
    for (Hero m : t.members) {
      if (m.session != null) {
        m.session.send(TEAM, o);
      }
    }
  }

  /** p is out of its team (TEAM with no members); a team of one is no team. */
  private static void drop(Hero p, Team t) {
    t.members.remove(p);
    teams.remove(p);
    if (p.session != null) {
      p.session.send(TEAM, new Out().i(0).b(0));
    }
    if (t.members.size() == 1) {
      drop(t.leader(), t);
    } else if (!t.members.isEmpty()) {
      sendTeam(t);
    }
  }

  private static void kick(Session s, Hero p) {
    Team t = teams.get(s.hero);
    if (t == null || t.leader() != s.hero || p == null || p == s.hero || teams.get(p) != t) {
      Entry.message(s, "Only the team's leader takes a member out");
      return;
    }
    drop(p, t);
    tell(p, s.hero.name + " took " + p.name + " out of the team");
    tell(s.hero, s.hero.name + " took " + p.name + " out of the team");
  }

  /** 632, and a player that leaves the world: the next member leads a team its leader left. */
  static void leave(Hero h, boolean told) {
    Team t = teams.get(h);
    if (t == null) {
      if (told) {
        tell(h, h.name + " is in no team");
      }
      return;
    }
    List<Hero> rest = new ArrayList<>(t.members);
    rest.remove(h);
    drop(h, t);
    for (Hero m : rest) {
      tell(m, h.name + " left the team");
    }
    if (told) {
      tell(h, h.name + " left the team");
    }
  }

  private static void disband(Session s) {
    Team t = teams.get(s.hero);
    if (t == null || t.leader() != s.hero) {
      Entry.message(s, "Only the team's leader disbands it");
      return;
    }
    for (Hero m : new ArrayList<>(t.members)) {
      t.members.remove(m);
      teams.remove(m);
      if (m.session != null) {
        m.session.send(TEAM, new Out().i(0).b(0));
        tell(m, s.hero.name + " disbanded the team");
      }
    }
  }
}
