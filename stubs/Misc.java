// Stand-in for the game's server: the Misc group's requests, and the shared list and menu replies.
import java.util.List;

/** The Misc group: one method per request; the replies other groups share. */
final class Misc {
  static final int COMMAND_MENU = 1706;
  static final int DETAIL_TEXT = 1711;
  static final int LIST_PAGE = 1715;
  /** Rows per page of the client's paged lists. */
  static final int PAGE_ROWS = 5;

  private Misc() {
  }

  static boolean handle(Session s, int code, In in) {
    switch (code) {
      default:
        return false;
    }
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

  /** Page `page` of `rows`, PAGE_ROWS a page, shown as MenuScreen5 menu type `menuType`. */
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
}
