/**
 * One particle of a ParticleEffect: a position in world (or screen) pixels, a velocity, and a life
 * counted down each update.
 */
public final class MotionBody {

    /**
     * Added to the velocity of every non-drifting particle on each update. All particles share it.
     */
    static int[] gravity = new int[2];

    short[] position = new short[2];
    short[] velocity = new short[2];
    byte life;
    int color;
    byte mode;

    /**
     * drift: the particle sways sideways and falls at its own speed, without gravity.
     * wrap: a particle leaving the ParticleEffect clip box re-enters at the opposite edge.
     */
    void update(boolean drift, boolean wrap) {
        if (drift) {
            // Bit 3 of life flips every 8 updates, so a drifting particle moves 1 px one way for 8
            // updates, then 1 px back for 8.
            position[0] += (life & 8) != 0 ? 1 : -1;
        } else {
            velocity[0] += gravity[0];
            velocity[1] += gravity[1];
        }
        position[0] += velocity[0];
        position[1] += velocity[1];
        if (wrap) {
            for (int i = 0; i < 2; i++) {
                // Wrapping adds or takes away one box size: with clip 0..240, x -3 becomes 237 and
                // x 240 becomes 0. A step longer than the box still leaves the particle outside,
                // and isDead then ends it.
                int size = ParticleEffect.clipMax[i] - ParticleEffect.clipMin[i];
                if (position[i] < ParticleEffect.clipMin[i]) {
                    position[i] += size;
                } else if (position[i] >= ParticleEffect.clipMax[i]) {
                    position[i] -= size;
                }
            }
        }
        // life is a byte, counted down once per update; a particle started at 40 reaches 0 after
        // 40 updates.
        life--;
    }

    boolean isDead() {
        // Leaving the clip box also counts as dead, so a particle without wrap dies as soon as it
        // leaves.
        return life <= 0
                || position[0] < ParticleEffect.clipMin[0] || position[0] >= ParticleEffect.clipMax[0]
                || position[1] < ParticleEffect.clipMin[1] || position[1] >= ParticleEffect.clipMax[1];
    }

    int getX(boolean screenSpace) {
        // World positions are shifted by the camera; screen-space positions are used as stored.
        return screenSpace ? position[0] : position[0] - Game.cameraX;
    }

    int getY(boolean screenSpace) {
        return screenSpace ? position[1] : position[1] - Game.cameraY;
    }
}
