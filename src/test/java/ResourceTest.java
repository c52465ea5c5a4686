import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * The resources the game loads at start: sprite sheets of the "/4" pack through ImageCache, the
 * sounds of "/2", SpriteSheet drawing with its flip/rotate flags, and the text tables.
 */
public class ResourceTest {
  /** Sheets load with the frames the pack stores; an empty entry is an empty sheet. */
  @Test(timeout = 120000)
  public void placeholderSheetsLoadWithTheirFrames() throws Throwable {
    // The UI sheet checked below is the one the game itself loaded at start, so it must be the
    // very instance ImageCache hands out for id 1.
    GameHarness.takeOver();
    // the UI sheet initWorld loaded (id 1): 240 frames of 16x16, 8 animations
    Object ui = GameHarness.get("Game", "sprites");
    assertSame(ui, GameHarness.call("ImageCache", "getSprite", 1));
    assertEquals(240, GameHarness.callOn(ui, "getFrameCount"));
    assertEquals(8, GameHarness.callOn(ui, "getAnimCount"));
    assertEquals(16, GameHarness.callOn(ui, "frameWidth", 205));
    assertEquals(16, GameHarness.callOn(ui, "frameHeight", 239));
    // Frames run 0..239, so index 240 is past the end and reads as width 0 rather than failing.
    assertEquals(0, GameHarness.callOn(ui, "frameWidth", 240));
    // the digit font MarkupText loaded (id 2): 8x12 frames, animation 0 shows frame i at step i
    Object digits = GameHarness.call("ImageCache", "getSprite", 2);
    assertEquals(12, GameHarness.callOn(digits, "getFrameCount"));
    assertEquals(12, GameHarness.callOn(digits, "getFrameCount", 0));
    assertEquals(1, GameHarness.callOn(digits, "getFrameDuration", 0, 11));
    int[] box = new int[4];
    GameHarness.callOn(digits, "getBounds", box, 0, 5, 10, 20, 0);
    // The box is {left, top, right, bottom}: an 8x12 digit frame drawn at (10, 20) gives right 10
    // + 8 = 18 and bottom 20 + 12 = 32.
    assertEquals("[10, 20, 18, 32]", java.util.Arrays.toString(box));
    assertEquals(12, GameHarness.get("MarkupText", "bitmapHeight"));
    Object mode = GameHarness.call("MarkupText", "currentMode");
    GameHarness.call("MarkupText", "useBitmapFont", 2);
    // Four characters of 8-pixel digit frames: 4 * 8 = 32, whatever the characters are.
    assertEquals(4 * 8, GameHarness.call("MarkupText", "measureWidth", "12.:"));
    // Restores the text mode so later tests do not inherit the bitmap font.
    GameHarness.call("MarkupText", "setMode", mode);
    // unit body (82): 120 animations; a map sprite (100): 4 frames of 8x8
    assertEquals(120, GameHarness.callOn(GameHarness.call("ImageCache", "getSprite", 82), "getAnimCount"));
    Object map = GameHarness.call("ImageCache", "getSprite", 100);
    assertEquals(4, GameHarness.callOn(map, "getFrameCount"));
    assertEquals(8, GameHarness.callOn(map, "frameHeight", 3));
    // a released sheet loads again from the pack
    GameHarness.call("ImageCache", "releaseSprite", 100);
    Object again = GameHarness.call("ImageCache", "getSprite", 100);
    // A new instance proves the release dropped the cached sheet instead of handing the old one
    // back.
    assertTrue(again != map);
    assertEquals(4, GameHarness.callOn(again, "getFrameCount"));
    // an empty entry (id 6) and ids outside the pack
    Object empty = GameHarness.call("ImageCache", "getSprite", 6);
    // An empty pack entry still gives a usable sheet with no frames; only ids outside the pack
    // give null.
    assertNotNull(empty);
    assertEquals(0, GameHarness.callOn(empty, "getFrameCount"));
    assertEquals(0, GameHarness.callOn(empty, "getAnimCount"));
    assertEquals(0, GameHarness.callOn(empty, "frameWidth", 0));
    assertNull(GameHarness.call("ImageCache", "getSprite", 600));
    // placeholder sheets are fully transparent: drawing leaves the image as it was
    Image img = whiteImage(40, 40);
    GameHarness.callOn(ui, "draw", img.getGraphics(), 0, 4, 4, 0);
    GameHarness.callOn(digits, "drawFrame", img.getGraphics(), 0, 3, 20, 20, 5);
    GameHarness.callOn(empty, "draw", img.getGraphics(), 0, 4, 4, 0);
    int[] px = new int[40 * 40];
    img.getRGB(px, 0, 40, 0, 0, 40, 40);
    // Only the RGB bits are compared; the alpha byte of the read-back pixel is masked off.
    for (int p : px) {
      assertEquals(0xffffff, p & 0xffffff);
    }
    GameHarness.noErrors();
  }

  /**
   * Flags: bit 0 flips x, bit 1 flips y, bit 2 rotates 90 degrees clockwise (after the flips),
   * about the frame's origin. The placeholder sheets are fully transparent, so this uses a sheet
   * built here in SpriteSheet's format: one 3x2 module of six colours, frame 0 places it at (2, 1),
   * frame 1 places it rotated (part flag 4) at (1, 2), animation 0 shows frame 0 flipped in y
   * (flag 2) at offset (1, -1); colour set 1 holds the inverted colours.
   */
  @Test(timeout = 120000)
  public void bitmapFontFlagsPutPixelsWhereExpected() throws Throwable {
    GameHarness.takeOver();
    // Index 0 is written as 0 below, which is fully transparent, so only indices 1..6 show.
    int[] colours = {0, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff};
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(2);
    out.writeByte(colours.length);
    for (int c : colours) {
      // Non-zero colours get full alpha.
      out.writeInt(c == 0 ? 0 : 0xff000000 | c);
    }
    for (int c : colours) {
      // Second colour set: the same entries with their RGB bits inverted, so set 1 draws each
      // colour XOR 0xffffff.
      out.writeInt(c == 0 ? 0 : 0xff000000 | (~c & 0xffffff));
    }
    // One module, 3 pixels wide and 2 high.
    out.writeShort(1);
    out.writeShort(3);
    out.writeShort(2);
    // Module pixels row by row: pixel (i, j) holds colour index 1 + i + 3j, as assertPixels
    // expects.
    out.write(new byte[] {1, 2, 3, 4, 5, 6});
    // Two frames of one part each: module 0, its position, then the part flags.
    out.writeShort(2);
    out.writeByte(1);
    out.writeShort(0);
    out.writeShort(2);
    out.writeShort(1);
    out.writeByte(0);
    out.writeByte(1);
    out.writeShort(0);
    out.writeShort(1);
    out.writeShort(2);
    out.writeByte(4);
    // One animation of one step showing frame 0, then the offset (1, -1) and flag 2.
    out.writeShort(1);
    out.writeByte(1);
    out.writeShort(0);
    out.writeByte(1);
    out.writeShort(1);
    out.writeShort(-1);
    out.writeByte(2);
    Object sheet = GameHarness.create("SpriteSheet");
    // id 599 is an empty entry of the pack, so no cached module image of a real sheet is shared
    GameHarness.callOn(sheet, "load", bytes.toByteArray(), 0, 599);

    // All eight combinations of the three flag bits.
    for (int flags = 0; flags < 8; flags++) {
      Image img = whiteImage(40, 40);
      GameHarness.callOn(sheet, "draw", img.getGraphics(), 0, 20, 20, flags);
      assertPixels(img, 0, 2, 1, 0, flags, 0, 0, 0, "frame 0, flags " + flags);
    }
    Image img = whiteImage(40, 40);
    GameHarness.callOn(sheet, "draw", img.getGraphics(), 1, 20, 20, 1);
    assertPixels(img, 4, 1, 2, 0, 1, 0, 0, 0, "frame 1 (rotated part), flipped in x");
    img = whiteImage(40, 40);
    // Animation 0, step 0, drawn with flag 4.
    GameHarness.callOn(sheet, "drawFrame", img.getGraphics(), 0, 0, 20, 20, 4);
    assertPixels(img, 0, 2, 1, 2, 4, 1, -1, 0, "animation 0 (frame flipped in y), rotated");
    // colour set 1 (the inverted colours) is drawn from its own module image
    GameHarness.callOn(sheet, "setColorSet", 1);
    img = whiteImage(40, 40);
    GameHarness.callOn(sheet, "draw", img.getGraphics(), 0, 20, 20, 0);
    assertPixels(img, 0, 2, 1, 0, 0, 0, 0, 0xffffff, "colour set 1");
    GameHarness.noErrors();
  }

  /** A white mutable image of that size. */
  private static Image whiteImage(int w, int h) {
    Image img = Image.createImage(w, h);
    Graphics g = img.getGraphics();
    g.setColor(0xffffff);
    g.fillRect(0, 0, w, h);
    return img;
  }

  /** Pixel (x, y) moved by the flags about the origin, as pixel cells: {x', y'}. */
  private static int[] move(int flags, int x, int y) {
    // A flipped column x lands in cell -x - 1, so column 0 becomes -1, the cell just left of the
    // origin.
    if ((flags & 1) != 0) {
      x = -x - 1;
    }
    if ((flags & 2) != 0) {
      y = -y - 1;
    }
    // Clockwise by 90 degrees with y pointing down: cell (2, 0) goes to (-1, 2), below and just
    // left of the origin.
    return (flags & 4) != 0 ? new int[] {-y - 1, x} : new int[] {x, y};
  }

  /**
   * Checks the whole 40x40 image drawn at (20, 20): module pixel (i, j) of colour 1 + i + 3j,
   * moved by the part flags about the module's origin, placed at (dx, dy), then moved by the
   * animation frame's flags about the frame's origin, offset by (ax, ay), then moved by the draw
   * flags (colours XOR invert); every other pixel stays white.
   */
  private static void assertPixels(Image img, int partFlags, int dx, int dy, int animFlags, int flags,
      int ax, int ay, int invert, String what) {
    int[] expect = new int[40 * 40];
    java.util.Arrays.fill(expect, 0xffffff);
    int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff};
    for (int j = 0; j < 2; j++) {
      for (int i = 0; i < 3; i++) {
        // The order matters: part flags about the module origin, then placement, then animation
        // flags, then the step offset, then the draw flags.
        int[] p = move(partFlags, i, j);
        p = move(animFlags, p[0] + dx, p[1] + dy);
        p = move(flags, p[0] + ax, p[1] + ay);
        // Cells are relative to the anchor (20, 20); with offsets this small every cell stays
        // inside the 40x40 image.
        expect[(20 + p[1]) * 40 + 20 + p[0]] = colours[i + 3 * j] ^ invert;
      }
    }
    int[] px = new int[40 * 40];
    img.getRGB(px, 0, 40, 0, 0, 40, 40);
    for (int k = 0; k < px.length; k++) {
      // Hex strings make a failure show the colours; the message gives the pixel relative to the
      // anchor.
      assertEquals(what + " at (" + (k % 40 - 20) + "," + (k / 40 - 20) + ")",
          Integer.toHexString(expect[k]), Integer.toHexString(px[k] & 0xffffff));
    }
  }

  /** SoundManager.init (run by initGame) read the 20 empty "/2" entries and made no player. */
  @Test(timeout = 120000)
  public void soundsLoadFromTheSoundPackWithoutPlaying() throws Throwable {
    GameHarness.takeOver();
    assertEquals(true, GameHarness.get("SoundManager", "initialized"));
    byte[][] data = (byte[][]) GameHarness.get("SoundManager", "soundData");
    Object[] players = (Object[]) GameHarness.get("SoundManager", "players");
    assertEquals(20, data.length);
    for (int i = 0; i < 20; i++) {
      // Every sound entry is empty, and no player is made for an empty entry.
      assertEquals(0, data[i].length);
      assertNull(players[i]);
    }
    assertEquals("[-1, -1]", java.util.Arrays.toString((int[]) GameHarness.get("SoundManager", "channelSound")));
    // sounds 0-4 loop forever at top priority, the others play once
    int[] loops = (int[]) GameHarness.get("SoundManager", "loopCounts");
    // Sound 4 is the last that loops (-1) and sound 5 the first that plays once, so this checks
    // the boundary.
    assertEquals(-1, loops[4]);
    assertEquals(1, loops[5]);
    GameHarness.noErrors();
  }

  /**
   * Text lookups: the one-argument form reads the main table 1; every id reads "t:id"; the label
   * tables of Labels, TextTables, AreaInfo and the settings rows of MenuScreen are entries the
   * text resource lists (the same strings, not fall-back placeholders).
   */
  @Test(timeout = 120000)
  public void textTablesHoldTheEntriesTheLabelsRead() throws Throwable {
    GameHarness.takeOver();
    String[][] tables = (String[][]) GameHarness.get("Game", "tables");
    // Entries read back as "table:id"; the one-argument form uses table 1.
    assertEquals("1:177", GameHarness.call("Game", "text", 177));
    // The same instance as the table entry, not an equal string built on demand.
    assertSame(tables[1][177], GameHarness.call("Game", "text", 177));
    assertSame(tables[1][1599], GameHarness.call("Game", "text", 1, 1599));
    // The "table:id" form holds for any table and id asked for.
    assertEquals("0:44", GameHarness.call("Game", "text", 0, 44));
    assertEquals("2:5000", GameHarness.call("Game", "text", 2, 5000));
    assertEquals("40:1", GameHarness.call("Game", "text", 40, 1));
    assertEquals("[0:4, 0:44]", java.util.Arrays.toString((String[]) GameHarness.get("Game", "yesNoOptions")));

    assertListed(tables, 10, 0, (String[]) GameHarness.get("Labels", "slotNames"), 15);
    assertListed(tables, 11, 0, (String[]) GameHarness.get("Labels", "stanceNames"), 2);
    assertListed(tables, 13, 0, (String[]) GameHarness.get("Labels", "questTokens"), 16);
    assertListed(tables, 12, 0, (String[]) GameHarness.get("TextTables", "rankNames"), 6);
    assertListed(tables, 12, 1, (String[]) GameHarness.get("TextTables", "rankTitles"), 5);
    assertListed(tables, 14, 0, (String[]) GameHarness.get("AreaInfo", "names"), 16);
    String[] stats = (String[]) GameHarness.get("Labels", "statNames");
    assertEquals(37, stats.length);
    // 37 entries span only the ids 1337..1362, so the list is not one entry per id; only its ends
    // and the empty slot 16 are checked.
    assertSame(tables[2][1337], stats[0]);
    assertSame(tables[2][1362], stats[36]);
    assertEquals("", stats[16]);
    assertListed(tables, 22, 0, (String[]) GameHarness.get("MenuScreen", "labels"), 7);
    String[][] choices = (String[][]) GameHarness.get("MenuScreen", "subLabels");
    String[][] hints = (String[][]) GameHarness.get("MenuScreen", "hintLabels");
    for (int row = 0; row < 7; row++) {
      // Row r reads ids 3r..3r + 2 of tables 23 and 24, e.g. row 2 reads 6, 7 and 8.
      assertListed(tables, 23, row * 3, choices[row], 3);
      assertListed(tables, 24, row * 3, hints[row], 3);
    }
    GameHarness.noErrors();
  }

  /**
   * Each label must equal "table:id" and be the very instance stored in the table.
   */
  private static void assertListed(String[][] tables, int table, int first, String[] labels, int count) {
    assertEquals(count, labels.length);
    for (int i = 0; i < count; i++) {
      assertEquals(table + ":" + (first + i), labels[i]);
      assertSame("entry " + table + ":" + (first + i) + " is listed in /text", tables[table][first + i], labels[i]);
    }
  }
}
