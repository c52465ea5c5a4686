import javax.microedition.lcdui.Canvas;

public abstract class Clock extends Canvas {
  // ==== Clock members (issue 3) ====
}
