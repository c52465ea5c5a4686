// Stand-in for the game's server: the Items group's requests.
/** The Items group: one method per request. */
final class Items {
  private Items() {
  }

  static boolean handle(Session s, int code, In in) {
    switch (code) {
      default:
        return false;
    }
  }
}
