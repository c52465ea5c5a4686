/*
 * Static support for the game canvas: an in-memory resource pack sliced into entries, translucent
 * rectangle fills and banded gradients, a text clip region, and a stack that saves and restores
 * per-layer parameter pairs, plus the frame clock and run, pause and exit controls. openPack must
 * run before readEntry, and closePack frees the data afterwards. fillGradient draws on
 * currentGraphics, so setGraphics has to be called first. resume, halt, exit and
 * onGameThreadStopped keep running, the GameThread reference and sound playback in step.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Clock extends Canvas {
  // ---- packs: int count; int length[count]; then the entries' bytes one after another ----

  private static byte[] packData;
  private static int[] packOffsets;
  private static int[] packLengths;

  /**
   * Lengths come first and offsets are their running sums, so lengths {4, 10} give offsets {0, 4}
   * and a 14-byte body. A missing resource or any read error leaves an empty pack, so readEntry
   * then returns an empty array for every index.
   */
  static void openPack(String name) {
    packData = null;
    packOffsets = new int[0];
    packLengths = new int[0];
    try {
      InputStream in = Game.class.getResourceAsStream(name);
      if (in == null) {
        return;
      }
      DataInputStream data = new DataInputStream(in);
      int count = data.readInt();
      int[] offsets = new int[count];
      int[] lengths = new int[count];
      int total = 0;
      for (int i = 0; i < count; i++) {
        lengths[i] = data.readInt();
        offsets[i] = total;
        total += lengths[i];
      }
      byte[] bytes = new byte[total];
      data.readFully(bytes);
      data.close();
      packData = bytes;
      packOffsets = offsets;
      packLengths = lengths;
    } catch (Exception e) {
      packData = null;
      packOffsets = new int[0];
      packLengths = new int[0];
    }
  }

  // An entry the pack does not hold reads as empty.
  static byte[] readEntry(int index) {
    // Also covers the null arrays that closePack leaves, so a read after closing gives an empty
    // array.
    if (packLengths == null || index < 0 || index >= packLengths.length) {
      return new byte[0];
    }
    byte[] entry = new byte[packLengths[index]];
    System.arraycopy(packData, packOffsets[index], entry, 0, entry.length);
    return entry;
  }

  static void closePack() {
    packData = null;
    packOffsets = null;
    packLengths = null;
  }

  // ---- translucent fills and gradients ----

  private static int fillColor;
  private static int[] fillRow = new int[640];

  static void setFillColor(int argb) {
    fillColor = argb;
  }

  /**
   * Draws h one-pixel rows with drawRGB and alpha processing on, reusing fillRow and growing it
   * only for a wider fill. For example, x = -10 and w = 50 become x = 0 and w = 40; a rectangle
   * wholly off the 640 x 360 area draws nothing.
   */
  static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
    // kept inside the 640 x 360 targets: MicroEmulator's drawRGB throws instead of clipping
    if (x < 0) { w += x; x = 0; }
    if (y < 0) { h += y; y = 0; }
    w = Math.min(w, 640 - x);
    h = Math.min(h, 360 - y);
    if (w <= 0 || h <= 0) {
      return;
    }
    if (fillRow.length < w) {
      fillRow = new int[w];
    }
    for (int i = 0; i < w; i++) {
      fillRow[i] = fillColor;
    }
    for (int j = 0; j < h; j++) {
      g.drawRGB(fillRow, 0, w, x, y + j, w, 1, true);
    }
  }

  /**
   * Band i covers h * i / steps to h * (i + 1) / steps, so the bands meet without gaps and end at
   * y + h; for h = 10 and steps = 3 they are 0-3, 3-6 and 6-10. Dividing colours by steps - 1
   * makes the first band c1 and the last exactly c2.
   */
  static void fillGradient(int x, int y, int w, int h, int c1, int c2, int steps) {
    Graphics g = currentGraphics;
    if (steps < 1) {
      steps = 1;
    }
    int r1 = (c1 >> 16) & 0xff, g1 = (c1 >> 8) & 0xff, b1 = c1 & 0xff;
    int r2 = (c2 >> 16) & 0xff, g2 = (c2 >> 8) & 0xff, b2 = c2 & 0xff;
    for (int i = 0; i < steps; i++) {
      int top = y + h * i / steps;
      int bottom = y + h * (i + 1) / steps;
      int div = steps > 1 ? steps - 1 : 1;
      g.setColor(r1 + (r2 - r1) * i / div, g1 + (g2 - g1) * i / div, b1 + (b2 - b1) * i / div);
      g.fillRect(x, top, w, bottom - top);
    }
  }

  // ---- current Graphics, clip region and layers ----

  static Graphics currentGraphics;
  private static int regionX = 0;
  private static int regionY = 0;
  private static int regionWidth = 640;
  private static int regionHeight = 360;

  static void setGraphics(Graphics g) {
    currentGraphics = g;
  }

  // Region that text drawn with clipToParent keeps to (UiPainter.drawTextAligned).
  static void setRegion(int x, int y, int w, int h) {
    regionX = x;
    regionY = y;
    regionWidth = w;
    regionHeight = h;
  }

  static int clipX() {
    return regionX;
  }

  static int clipY() {
    return regionY;
  }

  static int clipWidth() {
    return regionWidth;
  }

  static int clipHeight() {
    return regionHeight;
  }

  // Rects are {x1, y1, x2, y2}.
  static int[] intersectRects(int[] a, int[] b) {
    return new int[] { Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.min(a[2], b[2]), Math.min(a[3], b[3]) };
  }

  /**
   * Bounding box of both rects. A null side yields the other: a copy when the other is b, but the
   * same array when it is a.
   */
  static int[] merge(int[] a, int[] b) {
    if (a == null) {
      return b == null ? null : new int[] { b[0], b[1], b[2], b[3] };
    }
    if (b == null) {
      return a;
    }
    return new int[] { Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3]) };
  }

  // Each layer has two parameters; pushLayer saves them, popLayer puts the saved values back.
  static int[][] layerParams = new int[16][2];
  /**
   * Each push takes three slots (layer, first value, second value), so 48 slots hold 16 pushes.
   */
  private static int[] layerStack = new int[48];
  private static int layerDepth;

  static void pushLayer(int layer) {
    layerStack[layerDepth++] = layer;
    layerStack[layerDepth++] = layerParams[layer][0];
    layerStack[layerDepth++] = layerParams[layer][1];
  }

  static void setLayerParams(int layer, int a, int b) {
    layerParams[layer][0] = a;
    layerParams[layer][1] = b;
  }

  /**
   * Layers pushed after that push get their saved values back on the way down; for a layer that
   * was never pushed, the whole stack unwinds.
   */
  static void popLayer(int layer) {
    // Pops back to the most recent push of this layer.
    while (layerDepth > 0) {
      int b = layerStack[--layerDepth];
      int a = layerStack[--layerDepth];
      int l = layerStack[--layerDepth];
      layerParams[l][0] = a;
      layerParams[l][1] = b;
      if (l == layer) {
        break;
      }
    }
  }

  // ---- frame clock ----

  static int tick;          // frames since start
  static int frameTime;     // ms since the previous frame
  static long lastFrameTime;

  // ---- loop control ----

  static boolean running;
  static GameThread thread;

  static void halt() {
    running = false;
    SoundManager.refreshQueue();
  }

  /**
   * Resetting lastFrameTime keeps the paused span out of the next frameTime. A thread is started
   * only when none exists; onGameThreadStopped clears the field so a later resume starts a new
   * one.
   */
  void resume() {
    running = true;
    lastFrameTime = System.currentTimeMillis();
    CMidlet.s_display.setCurrent(this);
    if (thread == null) {
      thread = new GameThread();
      thread.start();
    }
    SoundManager.playQueued();
    repaint();
  }

  static void pauseGame() {
    halt();
  }

  static void exit() {
    running = false;
    SoundManager.stopAll();
    CMidlet.exitApp();
  }

  static void release() {
    System.gc();
  }

  void onGameThreadStopped() {
    thread = null;
    running = false;
    SoundManager.stopAll();
  }
}
