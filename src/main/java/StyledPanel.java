import javax.microedition.lcdui.Graphics;

public final class StyledPanel extends Entity implements Drawable {
    byte          style;

    byte          align  = 0;

    int           offset;

    byte          state2 = 0;


    
    public StyledPanel() {
        super();
        actorType = 1;
    }

    @Override
    final void render(Graphics g, int x, int y) {

        drawSkills(g, x, y);

        if (action != 4) {
            Game.drawIcon(g, 34, x, y);
            drawSelection(g, x, y);
            drawSprite(g, x, y);
        }
        drawSkillIcons(g, x, y);
        drawEffects(g, x, y);

    }

}
