// Stand-in for the game's server: the Misc group's requests (the server menu, tables and
// rankings, the activity page, dialogs, settings, the JSON account path), and the shared list and
// menu replies.
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Misc group: one method per request; the replies other groups share. */
final class Misc {
  static final int JSON = 120;
  static final int INPUT_TEXT = 1703;
  static final int INPUT_FIELDS = 1704;
  static final int REPORT_FORM = 1705;
  static final int COMMAND_MENU = 1706;
  static final int TABLE_OPEN = 1710;
  static final int DETAIL_TEXT = 1711;
  static final int LIST_PAGE = 1715;
  static final int ACTIVITY_NOTICE = 1720;
  static final int ACTIVITY_TEXT = 1721;
  /** Rows per page of the client's paged lists. */
  static final int PAGE_ROWS = 5;
  /**
   * The server's commands in the hero's menu (COMMAND_MENU; ids the client has no case for, so it
   * sends them back with PLAYER_COMMAND 626). The menu also offers the client's own 424 (the
   * activity page), 426 (the guild panel, Guild), 428 (the guild pages) and 44 (close).
   */
  static final int CMD_RANK_LEVEL = 130;
  static final int CMD_RANK_EXP = 131;
  static final int CMD_SKILLS = 132;
  static final int CMD_TYPED = 133;
  static final int CMD_FIELDS = 134;
  static final int CMD_QUESTION = 135;
  /** The mailbox (Mail's list). */
  static final int CMD_MAIL = 136;
  /** The client's commands on a ranked player: profile, whisper, report, close. */
  static final int[] PLAYER_COMMANDS = {94, 95, 98, 44};
  /** Table list ids. */
  static final int TABLE_LEVEL = 1;
  static final int TABLE_EXP = 2;
  static final int TABLE_SKILLS = 3;
  /** The activity page's request (PAGE 441) and its list (LIST 600 kind 101, menu type 15). */
  static final int ACTIVITY_PAGE = 10090;
  static final int ACTIVITY_LIST = 101;
  static final int ACTIVITY_MENU = 15;
  /** Activity points: the day's first visit gives VISIT_POINTS, then one a minute online. */
  static final int VISIT_POINTS = 10;
  /** Daily bonus by points reached (points -> gold), one claim a day. */
  static final TreeMap<Integer, Integer> REWARDS = new TreeMap<>(Map.of(10, 100, 30, 300));
  static final String[] REPORT_REASONS = {"Cheating", "Abuse", "Spam", "Other"};
  private static final Random random = new Random();

  /** What the Misc group keeps of a character. */
  static final class State {
    /** The day of the activity points, and when that day's first visit was (ms). */
    LocalDate day;
    long since;
    boolean claimed;
    /** Settings (445: key -> value) and chat settings (635). */
    final Map<Integer, Integer> settings = new TreeMap<>();
    byte[] chat = new byte[0];
    /** The player the last REPORT_PLAYER named, for the report form's answer. */
    Hero reportTarget;
    /** The question waiting for its yes (ACCEPT 420) or no (REJECT 421). */
    String question;
  }

  static final Map<Hero, State> states = new HashMap<>();
  /** Every report filed, in order. */
  static final List<String> reports = new ArrayList<>();

  private Misc() {
  }

  static boolean handle(Session s, int code, In in) {
    if (code == JSON) {
      json(s, in.str());
      return true;
    }
    // the rest are a character's requests in the world
    if (s.hero == null || !s.inWorld) {
      return false;
    }
    switch (code) {
      case 403 -> {
        if (in.i() != Social.PLAYER_MENU) {
          return false;
        }
        heroMenu(s);
      }
      case 436 -> {
        in.i();
        heroMenu(s);
      }
      case 626 -> {
        in.i();
        in.i();
        if (!command(s, in.i())) {
          return false;
        }
      }
      case 441 -> {
        if (in.i() != ACTIVITY_PAGE) {
          return false;
        }
        activityList(s, 0);
      }
      case 600 -> {
        if (in.b() != ACTIVITY_LIST) {
          return false;
        }
        activityList(s, in.i());
      }
      case 602 -> notice(s);
      case 603 -> rules(s);
      case 604 -> rewards(s);
      case 605 -> claim(s);
      case 800 -> table(s, in.i());
      case 801 -> tableHelp(s, in.i(), in.i());
      case 804 -> skillDetail(s, in.i(), in.i());
      case 806 -> tableAction(s, in.i(), in.i(), in.i(), in.i(), in.i());
      case 613 -> reportForm(s, in.i());
      case 906 -> report(s, in.i(), in.str());
      case 905 -> typedCommand(s, in.str());
      case 907 -> fields(s, in);
      case 420, 421 -> {
        if (state(s.hero).question == null) {
          return false;
        }
        answer(s, code == 420);
      }
      case 445 -> settings(s, in);
      case 635 -> chatSettings(s, in);
      default -> {
        return false;
      }
    }
    return true;
  }

  static State state(Hero h) {
    return states.computeIfAbsent(h, k -> new State());
  }

  /** A row of a paged player list. */
  record Row(int id, String name, int tier, int side, int level, boolean online, String subtitle) {
  }

  /** The server's commands for a player (or the hero), with the target and data that go with them. */
  static void commandMenu(Session s, int playerId, String name, int targetId, int[] extra, int... commands) {
    Out o = new Out().i(playerId).str(name).i(targetId).b(extra.length);
    for (int v : extra) {
      o.i(v);
    }
    o.b(commands.length);
    for (int c : commands) {
      o.s(c);
    }
    s.send(COMMAND_MENU, o);
  }

  /** A skill's text (kind 0), an item's label and text (1) or a table row's help (2). */
  static void detail(Session s, int kind, int id, String label, String text) {
    s.send(DETAIL_TEXT, new Out().b(kind).i(id).str(label).str(text));
  }

  /** Page `page` of `rows`, PAGE_ROWS a page, shown as PlayerMenu menu type `menuType`. */
  static void listPage(Session s, int menuType, int page, List<Row> rows) {
    int pages = Math.max(1, (rows.size() + PAGE_ROWS - 1) / PAGE_ROWS);
    page = Math.max(0, Math.min(page, pages - 1));
    List<Row> shown = rows.subList(Math.min(rows.size(), page * PAGE_ROWS), Math.min(rows.size(), page * PAGE_ROWS + PAGE_ROWS));
    Out o = new Out().b(menuType).i(page).i(pages).b(shown.size());
    for (Row r : shown) {
      o.i(r.id()).str(r.name()).b(r.tier()).b(r.side()).b(r.level()).bool(r.online()).str(r.subtitle());
    }
    s.send(LIST_PAGE, o);
  }

  private static boolean online(Hero h) {
    return h.session != null && h.session.inWorld;
  }

  // ---- the hero's server menu (MENU 436, ACTION 460 from the activity list) and its commands (626) ----

  private static void heroMenu(Session s) {
    commandMenu(s, s.hero.id, s.hero.name, 0, new int[0], CMD_RANK_LEVEL, CMD_RANK_EXP, CMD_SKILLS, 424,
        Guild.PANEL, 428, CMD_TYPED, CMD_FIELDS, CMD_QUESTION, CMD_MAIL, 44);
  }

  private static boolean command(Session s, int cmd) {
    switch (cmd) {
      case CMD_RANK_LEVEL -> table(s, TABLE_LEVEL);
      case CMD_RANK_EXP -> table(s, TABLE_EXP);
      case CMD_SKILLS -> table(s, TABLE_SKILLS);
      case CMD_MAIL -> Mail.list(s);
      case CMD_TYPED -> s.send(INPUT_TEXT, new Out().str("Command").str("who or where"));
      case CMD_FIELDS -> s.send(INPUT_FIELDS, new Out().str("Character").b(2).str("Title").str("Colour (0 or 1)"));
      case CMD_QUESTION -> {
        State st = state(s.hero);
        st.question = "Forget the " + st.settings.size() + " setting(s) the server keeps for you?";
        Entry.question(s, 23, 0, st.question);
      }
      default -> {
        return false;
      }
    }
    return true;
  }

  // ---- server tables (800, 801, 804, 806) ----

  /** The characters ranked by level or by experience, or the hero's skill list. */
  private static void table(Session s, int listId) {
    if (listId == TABLE_SKILLS) {
      // the skill list's rows are the client's skills of the tab: only its tab is sent, the one
      // stage (0) of Combat's skills (list kind 20 on screen 82; columns icon, name and type)
      Out o = new Out().i(listId).i(20).b(0).s(82).str("Skills").str("Skill").b(0).b(1).str("Skills")
          .i(0).b(0).b(3).b(1).b(3).b(2).b(0).s(0);
      s.send(TABLE_OPEN, o);
      return;
    }
    if (listId != TABLE_LEVEL && listId != TABLE_EXP) {
      Entry.message(s, 0, "No table " + listId, true);
      return;
    }
    List<Hero> ranked = new ArrayList<>(Store.heroes.values());
    ranked.sort(Comparator.comparingInt((Hero h) -> listId == TABLE_LEVEL ? h.level : h.exp).reversed()
        .thenComparing(h -> h.name));
    String by = listId == TABLE_LEVEL ? "level" : "experience";
    // list kind 4 on screen 71 (help beside the rows), no tabs; columns name, tier icon, level and
    // experience; actions 1 (the server's commands), 2 profile, 3 invite, 4 whisper
    Out o = new Out().i(listId).i(4).b(4).s(71).str("Ranking by " + by).str(by).b(0).b(0).i(0).b(0)
        .b(4).b(3).b(1).b(2).b(2)
        .b(4).i(1).str("Commands").i(2).str("Profile").i(3).str("Invite").i(4).str("Whisper");
    o.s(ranked.size());
    for (Hero h : ranked) {
      o.i(h.id).str(h.name).str(String.valueOf(h.tier)).str(String.valueOf(h.level)).str(String.valueOf(h.exp)).b(0);
    }
    s.send(TABLE_OPEN, o);
  }

  /** A ranked character's help: its level, experience and where it is. */
  private static void tableHelp(Session s, int kind, int id) {
    Hero h = Store.hero(id);
    if (h == null) {
      detail(s, 2, id, "", "No character " + id);
      return;
    }
    detail(s, 2, id, h.name, h.name + ": level " + h.level + ", " + h.exp + " experience, "
        + (online(h) || h.account == null ? "in Map " + h.map : "offline"));
  }

  /** A skill's text, from Combat's skill list. */
  private static void skillDetail(Session s, int id, int typeCode) {
    for (Combat.Skill k : Combat.LIST) {
      if (k.id() == id) {
        detail(s, 0, id, k.label(), k.label() + ": range " + k.range() + ", cast " + k.cast() + " ms, " + k.cost()
            + " MP, cooldown " + k.cooldown() / 1000 + " s, learned at level " + k.learnedAt());
        return;
      }
    }
    detail(s, 0, id, "Skill " + id, "No skill " + id);
  }

  /** Action 1 on a ranked character: the server's commands for that player. */
  private static void tableAction(Session s, int listId, int kind, int rowId, int code, int sel) {
    Hero h = Store.hero(rowId);
    if ((listId == TABLE_LEVEL || listId == TABLE_EXP) && code == 1 && h != null) {
      commandMenu(s, h.id, h.name, 0, new int[0], PLAYER_COMMANDS);
    } else {
      Entry.message(s, 0, "Action " + code + " does nothing on row " + rowId, true);
    }
  }

  // ---- the activity page (441, 600 kind 101, 602-605) ----

  /** The points of the day: VISIT_POINTS for its first visit, then one a minute; 0 before it. */
  private static int points(Hero h) {
    State st = state(h);
    return LocalDate.now().equals(st.day) ? VISIT_POINTS + (int) ((System.currentTimeMillis() - st.since) / 60000) : 0;
  }

  /** A visit of the activity page: the day's first one starts the day's points. */
  private static State visit(Session s) {
    State st = state(s.hero);
    if (!LocalDate.now().equals(st.day)) {
      st.day = LocalDate.now();
      st.since = System.currentTimeMillis();
      st.claimed = false;
    }
    return st;
  }

  /** The characters by activity points of the day (the page's list tab). */
  private static void activityList(Session s, int page) {
    visit(s);
    List<Hero> heroes = new ArrayList<>(Store.heroes.values());
    heroes.sort(Comparator.comparingInt(Misc::points).reversed().thenComparing(h -> h.name));
    List<Row> rows = new ArrayList<>();
    for (Hero h : heroes) {
      rows.add(new Row(h.id, h.name, h.tier, h.side, h.level, online(h), points(h) + " points"));
    }
    listPage(s, ACTIVITY_MENU, page, rows);
  }

  /** The highest reward the points reach, or null. */
  private static Map.Entry<Integer, Integer> reward(int points) {
    return REWARDS.floorEntry(points);
  }

  private static void notice(Session s) {
    State st = visit(s);
    int points = points(s.hero);
    Integer next = REWARDS.higherKey(points);
    String text = "Activity points today: " + points + "."
        + (next != null ? " Next bonus at " + next + " points." : " Every bonus is reached.")
        + (st.claimed ? " Today's bonus was claimed." : "");
    s.send(ACTIVITY_NOTICE, new Out().str(text).i(points).bool(!st.claimed && reward(points) != null));
  }

  private static void rules(Session s) {
    s.send(ACTIVITY_TEXT, new Out().b(1).str("The day's first visit of this page gives " + VISIT_POINTS
        + " points, then every minute online gives one. One bonus can be claimed a day: the highest reached."));
  }

  private static void rewards(Session s) {
    StringBuilder t = new StringBuilder();
    REWARDS.forEach((points, gold) -> t.append(points).append(" points: ").append(gold).append(" gold\n"));
    s.send(ACTIVITY_TEXT, new Out().b(2).str(t.toString().trim()));
  }

  private static void claim(Session s) {
    State st = visit(s);
    Map.Entry<Integer, Integer> r = reward(points(s.hero));
    if (st.claimed) {
      Entry.message(s, 0, "Today's bonus was already claimed", false);
      return;
    }
    if (r == null) {
      Entry.message(s, 0, "No bonus yet: " + REWARDS.firstKey() + " points are needed", false);
      return;
    }
    st.claimed = true;
    s.hero.gold += r.getValue();
    Items.gold(s.hero);
    notice(s);
    Entry.message(s, 0, "Bonus claimed: " + r.getValue() + " gold", false);
  }

  // ---- dialogs: report (613, 906), typed command (905), fields (907), question (420, 421) ----

  private static void reportForm(Session s, int playerId) {
    Hero target = Store.hero(playerId);
    if (target == null) {
      Entry.message(s, 0, "No player " + playerId, true);
      return;
    }
    state(s.hero).reportTarget = target;
    Out o = new Out().b(REPORT_REASONS.length);
    for (String r : REPORT_REASONS) {
      o.str(r);
    }
    s.send(REPORT_FORM, o);
  }

  private static void report(Session s, int reason, String text) {
    State st = state(s.hero);
    if (st.reportTarget == null || reason < 0 || reason >= REPORT_REASONS.length) {
      Entry.message(s, 0, "The report names no player", false);
      return;
    }
    String line = "report " + (reports.size() + 1) + ": " + s.hero.name + " on " + st.reportTarget.name + ", "
        + REPORT_REASONS[reason] + ": " + text;
    reports.add(line);
    System.out.println("GameServer: " + line);
    Entry.message(s, 1, "Report " + reports.size() + " on " + st.reportTarget.name + " logged", false);
    st.reportTarget = null;
  }

  private static void typedCommand(Session s, String text) {
    String cmd = text.trim().toLowerCase();
    if (cmd.equals("who")) {
      List<Hero> in = new ArrayList<>(World.idle);
      for (Session o : GameServer.online()) {
        in.add(o.hero);
      }
      StringBuilder t = new StringBuilder();
      for (Hero h : in) {
        t.append(t.length() == 0 ? "" : ", ").append(h.name).append(" (Map ").append(h.map).append(')');
      }
      Entry.message(s, 0, in.size() + " in the world: " + t, false);
    } else if (cmd.equals("where")) {
      Entry.message(s, 0, s.hero.name + " is in Map " + s.hero.map + " at tile (" + s.hero.x / 24 + ", "
          + s.hero.y / 24 + ")", false);
    } else {
      Entry.message(s, 0, "Unknown command " + text + " (who, where)", false);
    }
  }

  /** The character form: its title and colour, as the character list shows them. */
  private static void fields(Session s, In in) {
    int n = in.b();
    String[] values = new String[n];
    for (int i = 0; i < n; i++) {
      values[i] = in.str();
    }
    if (n != 2 || values[0].length() > 10 || !values[1].matches("[01]")) {
      Entry.message(s, 0, "A title of at most 10 characters and a colour of 0 or 1", false);
      return;
    }
    s.hero.title = values[0];
    s.hero.colour = Integer.parseInt(values[1]);
    Entry.message(s, 0, s.hero.name + ": title " + values[0] + ", colour " + values[1], false);
  }

  private static void answer(Session s, boolean yes) {
    State st = state(s.hero);
    st.question = null;
    if (yes) {
      int n = st.settings.size();
      st.settings.clear();
      Entry.message(s, 0, n + " setting(s) forgotten", false);
    } else {
      Entry.message(s, 0, "The settings are kept", false);
    }
  }

  // ---- settings (445) and chat settings (635): kept, no reply ----

  private static void settings(Session s, In in) {
    State st = state(s.hero);
    for (int n = in.b(); n > 0; n--) {
      int v = in.s();
      int key = v >> 8 & 0xff;
      int value = v & 0xff;
      if (key <= 6 && value <= 2) {
        st.settings.put(key, value);
      }
    }
  }

  private static void chatSettings(Session s, In in) {
    byte[] b = new byte[in.b()];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) in.b();
    }
    state(s.hero).chat = b;
  }

  // ---- the JSON account requests (120) ----

  private static final Pattern OP = Pattern.compile("\"OP\":(\\[[^\\]]*\\])");

  /** A string field's text, its escapes (\" and \\) read back. */
  private static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
  }

  /** A text as a JSON string's content: quotes and backslashes escaped. */
  private static String escape(String text) {
    return text.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * LOGIN, REG and ACTIVE as JSON, answered from the accounts with the request's OP and the
   * fields of ACCOUNT_RESULT: RESULT (0 done, 1 refused, 2 not activated), A and B.
   */
  private static void json(Session s, String text) {
    Matcher m = OP.matcher(text);
    if (!m.find()) {
      return;
    }
    String op = m.group(1);
    String user = field(text, "username");
    String pwd = field(text, "userpwd");
    Account a = Store.accounts.get(user);
    boolean known = a != null && a.password.equals(pwd);
    String kind = op.replaceAll("^\\[\"(\\w+)\".*$", "$1");
    switch (kind) {
      case "LOGIN" -> {
        if (!known) {
          jsonResult(s, op, 1, "Wrong account or password", "");
        } else if (!a.activated) {
          jsonResult(s, op, 2, user, "");
        } else {
          jsonResult(s, op, 0, "Account " + user + " logged in", "");
        }
      }
      case "REG" -> {
        if (a != null) {
          jsonResult(s, op, 1, "Account " + user + " is taken", "");
          return;
        }
        a = new Account(user, pwd);
        a.code = String.valueOf(1000 + random.nextInt(9000));
        Store.accounts.put(user, a);
        System.out.println("GameServer: account " + user + " activation code " + a.code);
        jsonResult(s, op, 0, user, pwd);
      }
      case "ACTIVE" -> {
        if (known && a.code.equals(field(text, "activecode"))) {
          a.activated = true;
          jsonResult(s, op, 0, user, pwd);
        } else {
          jsonResult(s, op, 1, user, "");
        }
      }
      default -> jsonResult(s, op, 1, "Unknown request " + kind, "");
    }
  }

  private static void jsonResult(Session s, String op, int result, String a, String b) {
    s.send(JSON, new Out().str("{\"OP\":" + op + ",\"RESULT\":" + result + ",\"A\":\"" + escape(a) + "\",\"B\":\""
        + escape(b) + "\"}"));
  }
}
