import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Floating message popup anchored at a screen position.
 */
public final class PopupBox
{
    public static final int[][] POSITIONS = {
        {50, 62}, {98, 74}, {6, 300}, {32, 0}, {48, 0}, {52, 0}, {50, 0}, {49, 0}, {52, 0},
        {47, 0}, {52, 0}, {48, 0}, {637, 300}, {564, 2}, {320, 360}
    };

    private int width;
    private int height;
    private int x;
    private int y;
    private int align;
    private String text;
    private int timeLimit;
    private long startTime;
    private int arrowHeight = 12;
    private static Vector boxes = new Vector();

    /**
     * Create a popup at (baseX, baseY) with the given width and duration.
     * alignFlag decides which direction the box grows relative to the anchor.
     * duration is the total display time; content is the text shown.
     */
    public static void create(int baseX, int baseY, int boxWidth, int alignFlag, int duration, String content)
    {
        if(content != null && content.length() > 0)
        {
            PopupBox pb = new PopupBox();
            pb.x = baseX;
            pb.y = baseY;
            // An odd width such as 151 becomes 150.
            pb.width = boxWidth >> 1 << 1;  // round down to even
            pb.align = alignFlag;
            pb.timeLimit = duration;
            pb.text = content;
            pb.startTime = GameThread.now();
            // Height is wrapped line count times line height plus one pixel, plus 4 for padding;
            // the 10 subtracted matches the 4-pixel left inset plus border.
            pb.height = TextLayout.wrapText(pb.text, pb.width - 10)[0] * (MarkupText.textHeight(pb.text) + 1) + 4;
            pb.height = pb.height >> 1 << 1;
            // The anchor arrow frame depends on alignment, so its height sets how far the box sits
            // from the anchor.
            pb.arrowHeight = Game.ebtnFont.frameHeight(155 + pb.align) - 2;
            boxes.addElement(pb);
        }
    }

    /** Draw every active popup, removing null and expired entries. */
    public static void drawAll(Graphics g)
    {
        for(int i = 0; i < boxes.size(); i++)
        {
            PopupBox pb = (PopupBox)boxes.elementAt(i);
            if(pb != null)
            {
                // Expired boxes (timeLimit -1) are removed; the next one moves into index i and is
                // drawn in this call.
                if(pb.timeLimit >= 0)
                    paint(g, pb);
                else
                    boxes.removeElementAt(i--);
            } else
            {
                // Removing shifts the next element into index i, so that element is skipped until
                // the next call.
                boxes.removeElementAt(i);
            }
        }
    }

    /** Draw one popup box. */
    private static void paint(Graphics g, PopupBox pb)
    {
        if(pb.text == null)
            return;
        // Once duration milliseconds pass the box is marked expired and never drawn again.
        if(GameThread.now() - pb.startTime > pb.timeLimit)
        {
            pb.timeLimit = -1;
            return;
        }
        MarkupText.setMode((byte)1);
        int lines[] = TextLayout.wrapText(pb.text, pb.width - 10);
        int bx = 0;
        int by = 0;
        int offset = 0;
        // An alignment other than 0 to 3 draws the box at 0,0.
        switch(pb.align)
        {
        case 0: // above the anchor
            bx = pb.x;
            by = pb.y - pb.arrowHeight - pb.height;
            break;

        case 1: // below the anchor
            bx = pb.x;
            by = pb.y;
            offset = pb.arrowHeight;
            break;

        case 2: // below, extending to the left
            bx = pb.x - pb.width;
            by = pb.y;
            offset = pb.arrowHeight;
            break;

        case 3: // above, extending to the left
            bx = pb.x - pb.width;
            by = pb.y - pb.arrowHeight - pb.height;
            break;
        }
        int boxY = by + offset;
        Clock.setFillColor(Integer.MIN_VALUE);
        Clock.fillAlphaRect(g, bx, boxY, pb.width, pb.height);
        g.setColor(16179625);
        g.drawRect(bx + 1, boxY + 1, pb.width - 3, pb.height - 3);
        MarkupText.useImageFont(g, 16179625, -13870883, 0xffffffff);
        TextLayout.drawText(g, pb.text, lines, bx + 4, boxY + 3, 0, pb.height, 0);
        // The arrow is drawn at the anchor itself, after the box, so it overlays the box edge.
        Game.ebtnFont.draw(g, 155 + pb.align, pb.x, pb.y, 0);
    }

}
