import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: palettes (colour sets), modules (palette-indexed images), frames (lists of
 * placed modules) and animations (lists of timed, placed frames). It also serves as the digit
 * font of MarkupText (animation 0, frame i = character i).
 *
 * Entry layout, big-endian:
 *   u8 P, u8 C, P*C i32 ARGB
 *   u16 M, M * {u16 w, u16 h, w*h u8 palette index}
 *   u16 F, F * {u8 n, n * {u16 module, s16 dx, s16 dy, u8 flags}}
 *   u16 A, A * {u8 n, n * {u16 frame, u8 duration, s16 dx, s16 dy, u8 flags}}
 * An empty or missing entry is an empty sheet.
 *
 * Flags: bit 0 flips x, bit 1 flips y, bit 2 rotates 90 degrees clockwise (after the flips).
 */
public final class SpriteSheet {

    /** Set by MapUnit around drawing a unit; each module id drawn is passed through its mapFrame. */
    static MapUnit owner;

    int id;
    private int[][] palettes;
    private int colorSet;
    private int[] moduleW;
    private int[] moduleH;
    private byte[][] modulePixels;
    // per frame: 4 ints per part {module, dx, dy, flags}
    private int[][] frames;
    // per frame: bounding box {x, y, w, h} relative to the frame origin
    private int[][] frameBoxes;
    // per animation: 5 ints per animation frame {frame, duration, dx, dy, flags}
    private int[][] anims;
    private int gap;

    private byte[] data;
    private int pos;

    // 2x2 matrices {a, b, c, d} of the eight flag values: x' = a*x + b*y, y' = c*x + d*y
    private static final int[][] MATRIX = new int[8][];
    // MIDP Sprite transform for each flag value
    private static final int[] TRANSFORM = {0, 2, 1, 3, 5, 7, 4, 6};

    static {
        // The flips are applied before the rotation. For example, flag 5 (flip x, then rotate)
        // maps (x, y) to (-y, -x).
        for (int f = 0; f < 8; f++) {
            int a = (f & 1) != 0 ? -1 : 1;
            int d = (f & 2) != 0 ? -1 : 1;
            if ((f & 4) != 0) {
                // rotate 90 degrees clockwise: (x, y) -> (-y, x)
                MATRIX[f] = new int[] {0, -d, a, 0};
            } else {
                MATRIX[f] = new int[] {a, 0, 0, d};
            }
        }
    }

    SpriteSheet() {
    }

    /**
     * Returns the flag equal to applying inner, then outer. Flipping x twice gives 0; rotating
     * twice gives 3 (180 degrees). The eight matrices are closed under products, so the final
     * return 0 is not reached.
     */
    private static int compose(int outer, int inner) {
        int[] o = MATRIX[outer & 7];
        int[] n = MATRIX[inner & 7];
        int a = o[0] * n[0] + o[1] * n[2];
        int b = o[0] * n[1] + o[1] * n[3];
        int c = o[2] * n[0] + o[3] * n[2];
        int d = o[2] * n[1] + o[3] * n[3];
        for (int f = 0; f < 8; f++) {
            int[] m = MATRIX[f];
            if (m[0] == a && m[1] == b && m[2] == c && m[3] == d) {
                return f;
            }
        }
        return 0;
    }

    // Writes the rectangle {x, y, w, h} transformed by the flags into out.
    private static void transformRect(int flags, int x, int y, int w, int h, int[] out) {
        int[] m = MATRIX[flags & 7];
        // Maps two opposite corners, then keeps the minimum and the size. A 10 x 20 box at the
        // origin under flag 4 becomes {-20, 0, 20, 10}. The inputs are copied ints, so out may be
        // the array they came from.
        int x1 = m[0] * x + m[1] * y;
        int y1 = m[2] * x + m[3] * y;
        int x2 = m[0] * (x + w) + m[1] * (y + h);
        int y2 = m[2] * (x + w) + m[3] * (y + h);
        out[0] = x1 < x2 ? x1 : x2;
        out[1] = y1 < y2 ? y1 : y2;
        out[2] = x1 < x2 ? x2 - x1 : x1 - x2;
        out[3] = y1 < y2 ? y2 - y1 : y1 - y2;
    }

    private int u8() {
        return data[pos++] & 0xff;
    }

    private int u16() {
        // Java evaluates the left operand first, so the high byte is read first.
        return u8() << 8 | u8();
    }

    private int s16() {
        return (short) u16();
    }

    /**
     * Clears every table first, so an empty or missing entry leaves an empty sheet rather than the
     * previous content.
     */
    void load(byte[] bytes, int offset, int spriteId) {
        id = spriteId;
        colorSet = 0;
        gap = 0;
        palettes = new int[0][];
        moduleW = new int[0];
        moduleH = new int[0];
        modulePixels = new byte[0][];
        frames = new int[0][];
        frameBoxes = new int[0][];
        anims = new int[0][];
        if (bytes == null || bytes.length <= offset) {
            return;
        }
        data = bytes;
        pos = offset;

        int p = u8();
        int c = u8();
        palettes = new int[p][c];
        for (int i = 0; i < p; i++) {
            for (int j = 0; j < c; j++) {
                // Two u16 halves form one ARGB int: 0xFF00 then 0x1234 gives 0xFF001234.
                palettes[i][j] = u16() << 16 | u16();
            }
        }

        int m = u16();
        moduleW = new int[m];
        moduleH = new int[m];
        modulePixels = new byte[m][];
        for (int i = 0; i < m; i++) {
            moduleW[i] = u16();
            moduleH[i] = u16();
            modulePixels[i] = new byte[moduleW[i] * moduleH[i]];
            System.arraycopy(data, pos, modulePixels[i], 0, modulePixels[i].length);
            pos += modulePixels[i].length;
        }

        int f = u16();
        frames = new int[f][];
        frameBoxes = new int[f][];
        int[] r = new int[4];
        for (int i = 0; i < f; i++) {
            int n = u8();
            frames[i] = new int[n * 4];
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            for (int k = 0; k < n; k++) {
                int mod = u16();
                int dx = s16();
                int dy = s16();
                int fl = u8();
                frames[i][k * 4] = mod;
                frames[i][k * 4 + 1] = dx;
                frames[i][k * 4 + 2] = dy;
                frames[i][k * 4 + 3] = fl;
                // The frame box is the union of its part rectangles; a frame with no parts gets
                // {0, 0, 0, 0}.
                partRect(mod, dx, dy, fl, r);
                if (k == 0 || r[0] < x1) {
                    x1 = r[0];
                }
                if (k == 0 || r[1] < y1) {
                    y1 = r[1];
                }
                if (k == 0 || r[0] + r[2] > x2) {
                    x2 = r[0] + r[2];
                }
                if (k == 0 || r[1] + r[3] > y2) {
                    y2 = r[1] + r[3];
                }
            }
            frameBoxes[i] = new int[] {x1, y1, x2 - x1, y2 - y1};
        }

        int a = u16();
        anims = new int[a][];
        for (int i = 0; i < a; i++) {
            int n = u8();
            anims[i] = new int[n * 5];
            for (int k = 0; k < n; k++) {
                anims[i][k * 5] = u16();
                anims[i][k * 5 + 1] = u8();
                anims[i][k * 5 + 2] = s16();
                anims[i][k * 5 + 3] = s16();
                anims[i][k * 5 + 4] = u8();
            }
        }
        data = null;
    }

    // The rectangle a module covers when placed at (dx, dy) with the part's own flags.
    private void partRect(int module, int dx, int dy, int flags, int[] out) {
        int w = 0;
        int h = 0;
        // An unknown module id gives a 0 x 0 rectangle at (dx, dy) instead of failing.
        if (module >= 0 && module < moduleW.length) {
            w = moduleW[module];
            h = moduleH[module];
        }
        transformRect(flags, 0, 0, w, h, out);
        out[0] += dx;
        out[1] += dy;
    }

    /**
     * Afterwards, frame and animation queries return 0 and draws do nothing, since each checks
     * frames or anims for null first.
     */
    void release() {
        palettes = null;
        moduleW = null;
        moduleH = null;
        modulePixels = null;
        frames = null;
        frameBoxes = null;
        anims = null;
        data = null;
    }

    private boolean hasFrame(int frame) {
        return frames != null && frame >= 0 && frame < frames.length;
    }

    private boolean hasAnimFrame(int anim, int af) {
        return anims != null && anim >= 0 && anim < anims.length && af >= 0 && af * 5 < anims[anim].length;
    }

    int getAnimCount() {
        return anims == null ? 0 : anims.length;
    }

    int getFrameCount() {
        return frames == null ? 0 : frames.length;
    }

    int getFrameCount(int anim) {
        if (anims == null || anim < 0 || anim >= anims.length) {
            return 0;
        }
        return anims[anim].length / 5;
    }

    int getFrameDuration(int anim, int af) {
        return hasAnimFrame(anim, af) ? anims[anim][af * 5 + 1] : 0;
    }

    int getAnimDuration(int anim) {
        int sum = 0;
        for (int af = getFrameCount(anim) - 1; af >= 0; af--) {
            sum += anims[anim][af * 5 + 1];
        }
        return sum;
    }

    /** Width of the frame's bounding box plus the gap set by setGap. */
    int frameWidth(int frame) {
        return hasFrame(frame) ? frameBoxes[frame][2] + gap : 0;
    }

    int frameHeight(int frame) {
        return hasFrame(frame) ? frameBoxes[frame][3] : 0;
    }

    void setGap(int g) {
        gap = g;
    }

    /** Writes {x, y, w, h} of part `part` of the frame, relative to the frame origin. */
    void getFrameRect(int frame, int part, int[] out, int flags) {
        if (!hasFrame(frame) || part < 0 || part * 4 >= frames[frame].length) {
            return;
        }
        int[] p = frames[frame];
        partRect(p[part * 4], p[part * 4 + 1], p[part * 4 + 2], p[part * 4 + 3], out);
        transformRect(flags, out[0], out[1], out[2], out[3], out);
    }

    int getFrameX(int frame, int part) {
        int[] r = new int[4];
        getFrameRect(frame, part, r, 0);
        return r[0];
    }

    int getFrameY(int frame, int part) {
        int[] r = new int[4];
        getFrameRect(frame, part, r, 0);
        return r[1];
    }

    /** Writes {x1, y1, x2, y2} of animation frame af of anim drawn at (x, y) with the flags. */
    void getBounds(int[] out, int anim, int af, int x, int y, int flags) {
        if (!hasAnimFrame(anim, af) || !hasFrame(anims[anim][af * 5])) {
            out[0] = x;
            out[1] = y;
            out[2] = x;
            out[3] = y;
            return;
        }
        int[] a = anims[anim];
        int[] box = frameBoxes[a[af * 5]];
        int[] r = new int[4];
        transformRect(a[af * 5 + 4], box[0], box[1], box[2], box[3], r);
        transformRect(flags, r[0] + a[af * 5 + 2], r[1] + a[af * 5 + 3], r[2], r[3], r);
        out[0] = x + r[0];
        out[1] = y + r[1];
        out[2] = x + r[0] + r[2];
        out[3] = y + r[1] + r[3];
    }

    int getColorSet() {
        return colorSet;
    }

    void setColorSet(int set) {
        // Out-of-range sets fall back to 0, so moduleImage can index palettes[colorSet] directly.
        colorSet = (palettes != null && set >= 0 && set < palettes.length) ? set : 0;
    }

    /** Makes colour set `index` the sheet's current one (SpriteActor's overrideIndex). */
    void applyOverride(int index) {
        setColorSet(index);
    }

    private Image moduleImage(int module) {
        Image img = ImageCache.getImage(this, module, colorSet, 0);
        if (img != null) {
            return img;
        }
        int w = moduleW[module];
        int h = moduleH[module];
        byte[] px = modulePixels[module];
        int[] pal = (palettes.length > 0) ? palettes[colorSet] : new int[0];
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int idx = px[i] & 0xff;
            // An index past the palette, or a sheet with no palettes, gives 0, which is fully
            // transparent since alpha is kept.
            argb[i] = idx < pal.length ? pal[idx] : 0;
        }
        img = Image.createRGBImage(argb, w, h, true);
        ImageCache.putImage(img, this, module, colorSet, 0);
        return img;
    }

    private void drawModule(Graphics g, int module, int x, int y, int flags) {
        // Zero-size modules are skipped; createRGBImage rejects a width or height below 1.
        if (module < 0 || module >= moduleW.length || moduleW[module] <= 0 || moduleH[module] <= 0) {
            return;
        }
        // With TOP | LEFT, drawRegion puts the transformed region's top-left at (x, y), the corner
        // transformRect computed.
        g.drawRegion(moduleImage(module), 0, 0, moduleW[module], moduleH[module], TRANSFORM[flags & 7], x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    private void drawParts(Graphics g, int frame, int x, int y, int flags) {
        if (!hasFrame(frame)) {
            return;
        }
        int[] p = frames[frame];
        int[] r = new int[4];
        for (int k = 0; k < p.length; k += 4) {
            partRect(p[k], p[k + 1], p[k + 2], p[k + 3], r);
            transformRect(flags, r[0], r[1], r[2], r[3], r);
            // The part's own flags apply first, then the frame's.
            int partFlags = compose(flags, p[k + 3]);
            int module = p[k];
            if (owner != null) {
                module = owner.mapFrame(module, x + r[0], y + r[1], partFlags);
            }
            drawModule(g, module, x + r[0], y + r[1], partFlags);
        }
    }

    void draw(Graphics g, int frame, int x, int y, int flags) {
        // Only the low three flag bits are used.
        drawParts(g, frame, x, y, flags & 7);
    }

    /** (hx, hy) is added to the position. */
    void draw(Graphics g, int frame, int x, int y, int flags, int hx, int hy) {
        drawParts(g, frame, x + hx, y + hy, flags & 7);
    }

    /** Draws on Clock's current Graphics. */
    void draw(int frame, int x, int y, int flags) {
        drawParts(Clock.currentGraphics, frame, x, y, flags & 7);
    }

    void drawFrame(Graphics g, int anim, int af, int x, int y, int flags) {
        drawFrame(g, anim, af, x, y, flags, 0, 0);
    }

    void drawFrame(Graphics g, int anim, int af, int x, int y, int flags, int hx, int hy) {
        if (!hasAnimFrame(anim, af)) {
            return;
        }
        int[] a = anims[anim];
        int k = af * 5;
        int[] r = new int[4];
        // A 0 x 0 rectangle turns just the offset: (5, 0) under flag 1 becomes (-5, 0). The frame
        // then draws with the caller's flags composed over the animation frame's own.
        transformRect(flags, a[k + 2], a[k + 3], 0, 0, r);
        drawParts(g, a[k], x + hx + r[0], y + hy + r[1], compose(flags, a[k + 4]));
    }
}
