/*
 * Bridges the MIDlet lifecycle to the game: pauseApp pauses the clock, startApp resumes the game,
 * and static fields expose the MIDlet, game and display to the rest of the program.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet
{
  public static CMidlet s_midlet = null;
  public static Game s_game = null;
  public static Display s_display;

  public CMidlet()
  {
    s_midlet = this;
  }

  public void pauseApp()
  {
    if(s_game != null)
    {
      Clock.pauseGame();
    }
  }

  public void startApp()
  {
    s_display = Display.getDisplay(this);

    // Only the first start builds and initializes the Game; a later start after a pause finds it
    // in place and just resumes it.
    if(s_game == null)
    {
      s_game = new Game(this, s_display);
      s_game.initGame();
    }

    s_game.resumeGame();
  }

  public void destroyApp(boolean flag)
  {
    s_game = null;
    notifyDestroyed();
  }

  public static void exitApp()
  {
    s_midlet.destroyApp(true);
    s_midlet.notifyDestroyed();
  }
}
