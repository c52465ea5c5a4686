/*
 * Screen particle bursts kept in five static slots, with slot 0 reserved for primary effects.
 * spawn builds an effect, and setup fills it either with a one-shot AnimationPlayer (flag 256) or
 * with MotionBody particles whose start point, velocity and draw style come from flag bits.
 * renderAll runs once per frame: it ticks each effect's timer, steps and draws its particles or
 * overlay, reruns setup from savedArgs when the timer runs out and reruns remain, and frees the
 * slot once remaining drops below 0. setup also writes the shared clip bounds and gravity.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleEffect {
    private MotionBody[] particles;
    private static int[] colors = {16711680, 65280, 255, 16776960, 16711935, 65535};
    /**
     * Index 0 holds the primary effect, and 1 to 4 hold the others.
     */
    private static ParticleEffect[] effects = new ParticleEffect[5];
    /**
     * Counts down once per renderAll call; setup restarts it at the duration.
     */
    private int timer;
    private int flags;
    private AnimationPlayer overlay;
    private SpriteSheet layer;
    /**
     * Shared by all effects; each setup overwrites them with the screen or the camera rectangle.
     */
    public static short[] clipMin = new short[2];
    public static short[] clipMax = new short[2];
    /**
     * Reruns left; the slot is freed once this goes below 0.
     */
    private int remaining;
    /**
     * setup arguments for reruns, kept only when remaining starts above 0.
     */
    private int[] savedArgs;

    private boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    private void reset() {
        this.particles = null;
        this.timer = 0;
        this.flags = 0;
        this.overlay = null;
        this.layer = null;
        this.savedArgs = null;
        Clock.release();
    }

    private void setup(int count, int duration, int flags, int spread, int speed, int minX, int maxX, int minY, int maxY) {
        this.flags = flags;
        this.timer = duration;
        // Flag 64 works in screen space; otherwise the bounds follow the camera.
        if (hasFlag(64)) {
            clipMin[0] = 0;
            clipMin[1] = 0;
            clipMax[0] = (short) 640;
            clipMax[1] = (short) 360;
        } else {
            clipMin[0] = (short) Game.cameraX;
            clipMin[1] = (short) Game.cameraY;
            clipMax[0] = (short) (Game.cameraX + 640);
            clipMax[1] = (short) (Game.cameraY + 360);
        }
        int ox;
        // Flag 256 makes an animation overlay in place of particles, passing count to the player.
        if (hasFlag(256)) {
            this.overlay = new AnimationPlayer(null, count);
            this.overlay.loop = false;
            return;
        }
        int i;
        this.particles = new MotionBody[count];
        // Gravity is static, so this sets (0, 1) for every MotionBody.
        MotionBody.gravity[0] = 0;
        MotionBody.gravity[1] = 1;
        // Flag 8 starts particles at the bottom edge moving up, with upward speed up to 2 * speed;
        // otherwise they start at the top moving down.
        int startY = hasFlag(8) ? 360 : 0;
        int oy;
        if (hasFlag(64)) {
            ox = 0;
        } else {
            ox = Game.cameraX;
        }
        if (hasFlag(64)) {
            oy = 0;
        } else {
            oy = Game.cameraY;
        }
        for (i = 0; i < count; i++) {
            this.particles[i] = new MotionBody();
            // Life runs from a sixth to three quarters of the duration, at most 127 so that it
            // fits the byte. For duration 120 that is 20 to 90.
            this.particles[i].life = (byte) Math.min(Game.random(duration / 6, (duration * 3) / 4), 127);
            // Flag 32 spreads the starting points across the width; without it every particle
            // starts at x 320.
            if (hasFlag(32)) {
                this.particles[i].position[0] = (short) (ox + Game.random(0, 640));
            } else {
                this.particles[i].position[0] = (short) (ox + 320);
            }
            this.particles[i].position[1] = (short) (oy + startY);
            this.particles[i].velocity[0] = (short) Game.random(-spread, spread);
            if (hasFlag(8)) {
                this.particles[i].velocity[1] = (short) Game.random(-2 * speed, 0);
            } else {
                this.particles[i].velocity[1] = (short) Game.random(0, speed);
            }
            // Flag 1 gives coloured squares: a random palette colour in color, and a side of 1 to
            // 3 in mode. The renderer draws these.
            if (hasFlag(1)) {
                int ci = Game.random(0, 5);
                this.particles[i].color = colors[ci];
                this.particles[i].mode = (byte) Game.random(1, 3);
            } else if (hasFlag(2)) {
                this.particles[i].mode = (byte) Game.random(0, 2);
            } else if (hasFlag(512)) {
                this.particles[i].mode = (byte) 3;
            }
        }
    }

    public static boolean spawn(boolean primary, int count, int duration, int flags, int spread, int speed, int remaining) {
        int ei = -1;
        // A primary spawn fails while slot 0 is busy and otherwise always takes slot 0; other
        // spawns take the first free slot from 1 to 4, or fail.
        if (primary && effects[0] != null) {
            return false;
        }
        for (int i = 1; i < 5; i++) {
            if (effects[i] == null) {
                ei = i;
                break;
            }
        }
        if (ei == -1 && !primary) {
            return false;
        }
        ParticleEffect e = new ParticleEffect();
        if (remaining > 0) {
            e.savedArgs = new int[5];
            e.savedArgs[0] = count;
            e.savedArgs[1] = duration;
            e.savedArgs[2] = flags;
            e.savedArgs[3] = spread;
            e.savedArgs[4] = speed;
        }
        e.remaining = remaining;
        e.setup(count, duration, flags, spread, speed, 0, 640, 0, 360);
        if (primary) {
            effects[0] = e;
        } else {
            effects[ei] = e;
        }
        return true;
    }

    /**
     * The timer is read before it is decremented, so an effect of duration 30 runs 31 calls before
     * it expires. On expiry remaining is decremented, and setup reruns if it was 0 or more. With
     * remaining 2 the burst runs three times: the third expiry reads 0, reruns setup and drops to
     * -1, so the slot is freed in that same call.
     */
    public static void renderAll(Graphics g, boolean pause) {
        for (int idx = 0; idx < 5; idx++) {
            if (effects[idx] != null) {
                int i;
                int px;
                int py;
                ParticleEffect e = effects[idx];
                int timer = effects[idx].timer;
                effects[idx].timer = timer - 1;
                if (timer < 0) {
                    int remaining = e.remaining;
                    e.remaining = remaining - 1;
                    if (remaining >= 0 && e.savedArgs != null) {
                        e.setup(e.savedArgs[0], e.savedArgs[1], e.savedArgs[2], e.savedArgs[3], e.savedArgs[4], 0, 640, 0, 360);
                    }
                } else if (e.hasFlag(256) && e.overlay != null) {
                    e.overlay.advance();
                    e.overlay.drawWithFlags(g, 320, 180, 0);
                    // A finished overlay with no reruns left is reset; its cleared timer expires
                    // two calls later, which drops remaining below 0 and frees the slot.
                    if (e.overlay.isFinished() && e.remaining <= 0) {
                        e.reset();
                    }
                } else if (!(e.particles == null || e.remaining < 0)) {
                    for (i = 0; i < e.particles.length; i++) {
                        // Particles keep moving while paused; pause only hides those without flag
                        // 128, and flag 4 keeps dead particles drawn.
                        e.particles[i].update(e.hasFlag(514), e.hasFlag(4));
                        if ((!e.particles[i].isDead() || e.hasFlag(4)) && (!pause || e.hasFlag(128))) {
                            px = e.particles[i].getX(e.hasFlag(64));
                            py = e.particles[i].getY(e.hasFlag(64));
                            // The clip is set back to the full 640 by 360 screen before each
                            // particle is drawn.
                            g.setClip(0, 0, 640, 360);
                            if (e.hasFlag(1)) {
                                g.setColor(e.particles[i].color);
                                g.fillRect(px, py, e.particles[i].mode, e.particles[i].mode);
                            }
                        }
                    }
                }
                if (effects[idx].remaining < 0) {
                    effects[idx].reset();
                    effects[idx] = null;
                }
            }
        }
    }
}
