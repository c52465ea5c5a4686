/*
 * Hit-testable image button drawn from frames of the shared Game.sprites sheet. Pointer handling
 * has two steps: a press inside the bounds arms the button, and a later call reports a click when
 * a release is seen while the pointer lies outside the bounds. updateState reads the stored
 * bounds. setAndTest and its two wrappers first overwrite the bounds and then run the same logic,
 * so a caller can lay out and test a button in one call each frame. The static anyActive flag is
 * shared by all buttons.
 */
import javax.microedition.lcdui.Graphics;

final class Button {
    int x;
    int y;
    private int width;
    private int height;
    /**
     * Sprite frame drawn normally; its size also sets the label centre, getWidth, getHeight and
     * the hitTestPos bounds.
     */
    int frame;
    /**
     * Frame drawn in place of frame while pressed is true.
     */
    private int focusFrame;
    boolean pressed;
    /**
     * Set true whenever any button arms and false whenever any button disarms, so it reflects the
     * last change among all buttons.
     */
    static boolean anyActive;
    /**
     * Set by a press inside the bounds and kept across calls until a release is seen with the
     * pointer outside.
     */
    boolean active;

    Button(int frame, int focusFrame) {
        this.frame = frame;
        this.focusFrame = focusFrame;
    }

    Button(int x, int y, int w, int h, int frame, int focusFrame) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.frame = frame;
        this.focusFrame = focusFrame;
        this.pressed = false;
    }

    public final void setFrames(int frame, int focusFrame) {
        this.frame = frame;
        this.focusFrame = focusFrame;
    }

    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    public final void draw(Graphics g) {
        Game.sprites.draw(g, this.pressed ? this.focusFrame : this.frame, this.x, this.y, 0);
    }

    public final void drawLabeledAt(Graphics g, int dx, int dy, String label) {
        drawAt(g, dx, dy);
        MarkupText.useImageFont(g, -4426732, -13032703, 4);
        // The label is centred on the frame's midpoint; for a 100x40 frame drawn at (10, 20) it
        // goes at (60, 40).
        MarkupText.drawAligned(g, label, dx + (Game.sprites.frameWidth(this.frame) >> 1), dy + (Game.sprites.frameHeight(this.frame) >> 1), 3);
    }

    public final void drawLabel(Graphics g, String label) {
        drawAt(g, this.x, this.y);
        MarkupText.useImageFont(g, -4426732, -13032703, 4);
        int wFrame = Game.sprites.frameWidth(this.frame);
        int hFrame = Game.sprites.frameHeight(this.frame);
        MarkupText.drawAligned(g, label, this.x + (wFrame >> 1), this.y + (hFrame >> 1), 3);
    }

    public final void drawAt(Graphics g, int dx, int dy) {
        Game.sprites.draw(g, this.pressed ? this.focusFrame : this.frame, dx, dy, 0);
    }

    public final boolean updateState() {
        // A press at pressX/pressY inside the bounds arms the button, even if it was not active
        // before.
        if (Game.pointInRect(Game.pressX, Game.pressY, this.x, this.y, this.width, this.height)) {
            this.active = true;
            anyActive = true;
            this.pressed = true;
        }
        if (!this.active) {
            return false;
        }
        boolean r = false;
        // While armed, pressed follows the pointer: it is set while the pointer is inside and
        // cleared when the pointer moves out.
        if (Game.pointInRect(Game.pointerX, Game.pointerY, this.x, this.y, this.width, this.height)) {
            if (this.active) {
                this.pressed = true;
            }
        } else {
            // Disarming happens only on a release seen outside the bounds, and the result is the
            // pressed value left by the earlier steps of this call.
            if (Game.pointerReleased) {
                this.active = false;
                r = this.pressed;
                anyActive = false;
            }
            this.pressed = false;
        }
        return r;
    }

    public final boolean hitTestArray(int[] xywh) {
        return setAndTest(xywh[0], xywh[1], xywh[2], xywh[3]);
    }

    /**
     * Bounds take the size of the normal frame, so the hit area matches the drawn image.
     */
    public final boolean hitTestPos(int x, int y) {
        return setAndTest(x, y, Game.sprites.frameWidth(this.frame), Game.sprites.frameHeight(this.frame));
    }

    /**
     * Stores the bounds first, so a later updateState call tests the same rectangle, then runs the
     * same arm, track and release logic.
     */
    public final boolean setAndTest(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        if (Game.pointInRect(Game.pressX, Game.pressY, x, y, w, h)) {
            this.active = true;
            anyActive = true;
            this.pressed = true;
        }
        if (!this.active) {
            return false;
        }
        boolean r = false;
        if (Game.pointInRect(Game.pointerX, Game.pointerY, this.x, this.y, this.width, this.height)) {
            if (this.active) {
                this.pressed = true;
            }
        } else {
            if (Game.pointerReleased) {
                this.active = false;
                r = this.pressed;
                anyActive = false;
            }
            this.pressed = false;
        }
        return r;
    }

    public final int getWidth() {
        return Game.sprites.frameWidth(this.frame);
    }

    public final int getHeight() {
        return Game.sprites.frameHeight(this.frame);
    }
}
