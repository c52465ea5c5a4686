// Stand-in for the game's server: the World group's requests.
/** The World group: one method per request. */
final class World {
  private World() {
  }

  static boolean handle(Session s, int code, In in) {
    switch (code) {
      default:
        return false;
    }
  }

  /** The world's clock, ten times a second. */
  static void tick(long now) {
  }

  /** A session in the world closed. */
  static void leave(Session s) {
  }
}
