// Stand-in for the game's server: the Social group's requests.
/** The Social group: one method per request. */
final class Social {
  private Social() {
  }

  static boolean handle(Session s, int code, In in) {
    switch (code) {
      default:
        return false;
    }
  }
}
