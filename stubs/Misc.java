// Stand-in for the game's server: the Misc group's requests.
/** The Misc group: one method per request. */
final class Misc {
  private Misc() {
  }

  static boolean handle(Session s, int code, In in) {
    switch (code) {
      default:
        return false;
    }
  }
}
