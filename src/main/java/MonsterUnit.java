import javax.microedition.lcdui.Graphics;

public final class MonsterUnit extends Entity implements DrawingConstants {
    byte          style;

    byte          align  = 0;

    int           group;

    byte          state2 = 0;


    
    public MonsterUnit() {
        super();
        // Every monster unit is built with actor type 1.
        actorType = 1;
    }

    /**
     * One world frame: a move the server gave goes on (action 1 while it lasts), the animation
     * steps, and a dying monster (action 3) ends in action 4, no longer drawn.
     */
    final void update() {
        if (isMoving()) {
            stepMove();
            applyMove();
        } else if (action == 1) {
            // The move is over, so walk action 1 falls back to standing action 0.
            setAction(0, 0);
        }
        stepFrame(action != 3);
        // This runs after the frame step, so action 3 reaches its last frame before it switches to
        // 4.
        if (action == 3 && isAnimEnd()) {
            setAction(4, 3);
        }
        updateSkills();
        updateBounds();
    }

    @Override
    final void render(Graphics g, int x, int y) {

        drawSkills(g, x, y);

        // Action 4 draws no body and no selection. Skills, skill icons and effects still running
        // on the unit keep drawing.
        if (action != 4) {
            Game.drawIcon(g, 34, x, y);
            drawSelection(g, x, y);
            drawSprite(g, x, y);
        }
        drawSkillIcons(g, x, y);
        drawEffects(g, x, y);

    }

}
