/**
 * Runs the game loop on its own thread: every 100 ms it calls Game.tick(1) and then
 * Game.processPending, for as long as CMidlet.s_game is non-null. Exceptions from tick are dropped
 * so processPending still runs; other exceptions are printed and the loop continues. On exit it
 * clears instance and active, forces a redraw, and notifies the game if it still exists.
 */
public final class GameThread extends Thread {
  private boolean running = false;
  private static boolean active = false;
  private long startTime = 0L;

  private static GameThread instance;

  public static void clearInstance() {
    instance = null;
  }

  public static boolean isPaused() {
    return false;
  }

  public static long now() {
    return System.currentTimeMillis();
  }

  public final void run() {
    this.running = true;
    active = true;

    while(this.running) {
      try {
        if(CMidlet.s_game == null) {
          break;
        }
        try {
          Game.tick(1);
        } catch(Exception e) { }
        Game.processPending();
      } catch(Exception e) {
        e.printStackTrace();
      }

      try {
        Thread.sleep(100L);
      } catch(Exception e) {
        ;
      }
    }

    instance = null;
    active = false;

    Game.redraw = 3;
    // after Clock.exit the game object is gone (that is what ended the loop)
    if (CMidlet.s_game != null) {
      CMidlet.s_game.onGameThreadStopped();
    }
  }
}
