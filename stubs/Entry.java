// Stand-in for the game's server: accounts, login, rooms and characters.
/** The way in: account requests (login role) and the character screens (game role). */
final class Entry {
  private Entry() {
  }

  static boolean handle(Session s, int code, In in) {
    switch (code) {
      default:
        return false;
    }
  }
}
