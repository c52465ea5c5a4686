/*
 * Decodes timed entries from a ByteReader and lists them on a paged screen. readFrom turns a
 * relative duration into an absolute expiry on the GameThread.now() clock, with -1 marking no
 * expiry. paint draws the static frame into the buffer on a full redraw, then blits it and fills
 * six rows per page from Game.hero.buffs with icon, name and remaining time.
 */
import javax.microedition.lcdui.Graphics;

public final class TimedEvent {
  int id;
  long expireTime;
  String name = "";
  int iconId = 0;
  byte type;
  int[] itemIds;
  private int[] flags;
  public static int count = 0;

  /**
   * Fields are read in fixed order: compact short id, int duration, UTF name, short icon, byte
   * type, compact int counts, then the item ids and flags. A duration of 0 means no expiry; any
   * other value is added in milliseconds to the current time.
   */
  final void readFrom(ByteReader reader) {
    this.id = reader.readCompactShort();
    int duration;
    if((duration = reader.readInt()) == 0) {
      this.expireTime = -1L;
    } else {
      this.expireTime = GameThread.now() + duration;
    }

    this.name = reader.readUtf();
    this.iconId = reader.readShort();
    this.type = reader.readByte();
    // high nibble: number of item ids, low nibble: number of flags
    int counts;
    // For example, counts 0x23 gives 2 item ids followed by 3 flags. The low nibble limits flags
    // to 15.
    int itemCount = (counts = reader.readCompactInt()) >> 4;
    this.itemIds = new int[itemCount];

    for(int i = 0; i < itemCount; ++i) {
      this.itemIds[i] = reader.readCompactInt();
    }

    int flagCount = counts & 15;
    this.flags = new int[flagCount];
    for(int i = 0; i < flagCount; ++i) {
      this.flags[i] = reader.readCompactInt();
    }
  }

  /**
   * Linear scan over flags. Before readFrom has run, flags is null and the result is false.
   */
  final boolean containsFlag(int flag) {
    if(this.flags == null) {
      return false;
    } else {
      for(int i = 0; i < this.flags.length; ++i) {
        if(this.flags[i] == flag) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Returns true only when a finite expiry has been reached or passed; an entry with no expiry
   * gives false.
   */
  final boolean isActive() {
    if(this.expireTime < 0L) {
      return false;
    } else {
      return GameThread.now() >= this.expireTime;
    }
  }

  public static void paint(Graphics graphics) {
    int[] columns = new int[]{9, 7};
    int total = 0;

    for(int i = 0; i < columns.length; ++i) {
      total += columns[i];
    }

    // The columns total 16, so the unit is 320/16 + 0 = 20: name width 9*20 - 36 = 144 and time
    // width 7*20 = 140.
    int nameWidth = columns[0] * (320 / total + 320 % total / total) - 36;
    int timeWidth = columns[1] * (320 / total + 320 % total / total);
    // The frame is drawn into the buffer only on a full redraw; other calls reuse bufferImage.
    if(Game.redraw == 3) {
      Graphics buffer = Game.bufferGraphics;
      UiPainter.drawDialog(buffer, true, -1, 5, Game.text(0, 223));
      MarkupText.useImageFont(buffer, 16179625, 16777215, -1);
      MarkupText.drawAligned(buffer, Game.text(0, 224), 320, 58, 1);
      UiPainter.drawSegmentedBar(buffer, 160, 90, 320, 192, 6, columns);
      Game.redraw = 0;
    }

    graphics.setClip(0, 0, 640, 360);
    graphics.drawImage(Game.bufferImage, 0, 0, 0);
    // A page has 6 slots starting at pageIndex*6. drawn counts only the rows actually shown, so
    // skipped entries leave no gaps; rows are 32 px apart (<<5).
    int first = Game.pageIndex * 6;
    int drawn = first;

    for(int index = first; index < first + 6; ++index) {
      if(index - first == Game.rowIndex) {
        UiPainter.drawRoundedBorder(graphics, 160, 90 + (Game.rowIndex << 5), 320, 32);
      }

      TimedEvent event;
      // Only type-1 events that are unexpired or have no expiry are listed; the index must also
      // stay below the player's vector size.
      if(index < Game.hero.buffs.size() && (event = (TimedEvent)Game.hero.buffs.elementAt(index)) != null && (event.expireTime - GameThread.now() >= 0L || event.expireTime < 0L) && event.type == 1) {
        // The icon is drawn on Game.screenGraphics, not the graphics passed in.
        drawSprite(Game.screenGraphics, event.iconId, 165, 90 + ((drawn - first) << 5) + 8 - 2);
        MarkupText.useImageFont(graphics, 16179625, 0, -1);
        UiPainter.drawTextAlignedDefault(graphics, event.name, MarkupText.measureWidth(event.name), 196, 90 + ((drawn - first) << 5) + 8, nameWidth - 3, 32, false);
        // For 3,725,000 ms left: hours 1, minutes 62 - 60 = 2, seconds 3725 - 3600 - 120 = 5,
        // giving prefix + "1:2:5". Zero hours or minutes show as "00:", and non-zero values are
        // not padded.
        long hours = (event.expireTime - GameThread.now()) / 3600000L;
        long minutes = (event.expireTime - GameThread.now()) / 60000L - hours * 60L;
        long seconds = (event.expireTime - GameThread.now()) / 1000L - hours * 60L * 60L - minutes * 60L;
        String prefix = Game.text(485);
        String withHours = new StringBuffer().append(prefix).append(hours > 0L?new StringBuffer().append(hours).append(":").toString():"00:").toString();
        String withMinutes = new StringBuffer().append(withHours).append(minutes > 0L?new StringBuffer().append(minutes).append(":").toString():"00:").toString();
        // a buff with no expiry shows no time
        String timeText = event.expireTime < 0L ? "" : new StringBuffer().append(withMinutes).append(seconds).toString();
        UiPainter.drawTextAlignedDefault(graphics, timeText, MarkupText.measureWidth(timeText), nameWidth + 160 + 36, 90 + ((drawn - first) << 5) + 8, timeWidth - 3, 32, false);
        ++drawn;
      }
    }

    // The border is drawn last so it sits over the rows.
    UiPainter.drawBox(graphics, 160, 90, 320, 192, 204, false, -1);
  }

  /**
   * One key closes the screen; on any other call the screen is left with leaveScreen(false, true).
   */
  public static void handleBack() {
    if(Game.isKeyPressed(262144)) {
      Game.closeScreen();
    } else {
      Game.leaveScreen(false, true);
    }
  }

  /**
   * The icon draw is bracketed by a push and pop of layer 11, so the layer parameters set here
   * apply around this draw.
   */
  public static void drawSprite(Graphics graphics, int spriteId, int x, int y) {
    Clock.pushLayer(11);
    Clock.setLayerParams(11, 1, 50);
    GameItem.drawIcon(graphics, x, y, spriteId, 0, 1, false, false, 0);
    Clock.popLayer(11);
  }
}
