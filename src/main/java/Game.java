import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Game extends Clock {
  // ==== part 1: life cycle, loop, input, screens, text (issue 3) ====

  // ==== end part 1 ====

  // ==== network: net object and processPending (issue 5) ====

  // ==== end network ====

  // ==== part 2: world and player state, item grids, session fields, misc (issue 4) ====

  // ==== end part 2 ====
}
