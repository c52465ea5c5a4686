/*
 * Steps one sequence of a SpriteSheet forward by one tick per advance call and draws its current
 * frame. Changing the sheet or the sequence restarts at frame 0, tick 0, and setAction sets loop
 * after that restart. At the end of the sequence a looping player wraps to frame 0, while a
 * non-looping one stays on the last frame. With no sheet, advance and drawing do nothing and
 * isFinished reports true.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a SpriteSheet, with the same frame timing as SpriteActor.
 */
public final class AnimationPlayer {

    SpriteSheet sheet;
    boolean loop = true;
    private int sequence;
    private int frame;
    private int tick;

    AnimationPlayer() {
    }

    AnimationPlayer(SpriteSheet sheet, int sequence) {
        this.sheet = sheet;
        this.sequence = sequence;
    }

    void setSheet(SpriteSheet sheet) {
        this.sheet = sheet;
        restart();
    }

    void setSequence(int sequence) {
        this.sequence = sequence;
        restart();
    }

    void setAction(int sequence, boolean loop) {
        setSequence(sequence);
        this.loop = loop;
    }

    void restart() {
        frame = 0;
        tick = 0;
    }

    void advance() {
        if (sheet == null) {
            return;
        }
        int duration = sheet.getFrameDuration(sequence, frame);
        // A zero duration freezes the frame.
        if (duration == 0) {
            return;
        }
        tick++;
        // Each frame therefore shows for duration calls: with duration 3, the first two calls
        // raise tick to 1 and 2 and return, and the third resets tick and moves on.
        if (duration > tick) {
            return;
        }
        tick = 0;
        frame++;
        int count = sheet.getFrameCount(sequence);
        if (frame >= count) {
            if (loop) {
                frame = 0;
            } else {
                // Holds the last frame with its time used up, so isFinished stays true.
                frame = count > 0 ? count - 1 : 0;
                tick = duration;
            }
        }
    }

    boolean isFinished() {
        if (sheet == null) {
            return true;
        }
        return !loop && frame >= sheet.getFrameCount(sequence) - 1
                && sheet.getFrameDuration(sequence, frame) - 1 <= tick;
    }

    void drawWithFlags(Graphics g, int x, int y, int flags) {
        if (sheet == null) {
            return;
        }
        sheet.drawFrame(g, sequence, frame, x, y, flags, 0, 0);
    }
}
