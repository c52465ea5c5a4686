/*
 * A vertically scrolling, touch-driven list of fixed-height rows. update runs each frame: it reads
 * the pointer fields of Game, turns drags into a target offset dragY, snaps that target to whole
 * rows on release, eases offset toward it, and reports a row once it is tapped twice. paint draws
 * the highlight of the selected row at the eased offset and fades it. drawScrollBar places a thumb
 * in proportion to offset, and setItemCount rebuilds the row geometry when the content changes.
 */
import javax.microedition.lcdui.Graphics;

final public class ScrollList
{

    public int x;
    public int y;
    private int width;
    private int itemHeight;
    public int itemCount;
    private int visibleCount;
    private int dragThreshold;
    public int offset; //Pixel offset of the scrolllist controlled by scrolling.
    private int dragX; //Accumulated horizontal drag
    private int dragY; //Target pixel offset of the list, snapped to itemHeight on release
    private int pressedIndex;
    //Scrolllist item that the selector box is set to
    public int selectedIndex;
    private int lastSelected;
    private int savedOffset;
    private int pressStartY;
    private int pointerPos[];
    private int minOffset;
    private int pointerState;
    private int itemRects[][];
    private int viewHeight;
    private int barWidth;
    private int thumbHeight;
    /**
     * Initial highlight fill color; its top byte is the opacity that paint and drawAt fade out.
     */
    private int highlightColor = -2135527405;
    private int fadeCounter = 0;
    private int alpha;

    //position, width, item height, item count, visible count, drag threshold (fixed to 2)
    ScrollList(int posx, int posy, int width, int itemHeight, int itemCount, int visibleCount, int dragThreshold) {
        offset = 0;
        dragX = 0;
        dragY = 0;
        pressedIndex = -1;
        selectedIndex = -1;
        lastSelected = -2;
        savedOffset = 0;
        pressStartY = 0;
        pointerPos = null;
        minOffset = 0;
        viewHeight = 0;
        barWidth = 5;
        this.x = posx;
        this.y = posy;
        this.width = width;
        this.itemHeight = itemHeight;
        this.itemCount = itemCount;
        this.visibleCount = visibleCount;
        this.dragThreshold = 2;
        pointerPos = null;

        viewHeight = this.visibleCount * this.itemHeight;
        // Most negative allowed offset: 5 visible rows of 40 px with 12 items give 200 - 480 =
        // -280.
        minOffset = this.visibleCount * this.itemHeight - this.itemCount * this.itemHeight;
        if(this.itemCount > this.visibleCount) {
            // The thumb shrinks with the number of hidden rows: 200 / (12 - 5 + 1) = 25 px in that
            // example.
            this.thumbHeight = this.visibleCount * this.itemHeight / ((this.itemCount - this.visibleCount) + 1);
        } else {
            this.thumbHeight = this.visibleCount * this.itemHeight;
        }
        itemRects = new int[this.itemCount][4];
        for(int i = 0; i < this.itemCount; i++) {
            itemRects[i][0] = this.x;
            itemRects[i][1] = this.y + i * this.itemHeight;
            itemRects[i][2] = this.width;
            itemRects[i][3] = this.itemHeight;
        }

    }

    //Returns index that has been pressed, otherwise -1 for no submission
    public final int update() {
        // A tap inside the visible rows records the press point packed as x + (y << 16) and the
        // offset at press time, and restores full highlight opacity.
        if(Game.tappedIn(x, y, width, itemHeight * visibleCount)) {
            pointerState = Game.pressX + (Game.pressY << 16);
            savedOffset = offset;
            pressStartY = Game.pressY;
            alpha = highlightColor;
        }

        // A release anywhere on the 672x384 screen ends pointer tracking.
        if(Game.pointInRect(Game.releaseX, Game.releaseY, 0, 0, 672, 384)) {
            pointerState = -1;
        }

        // While tracking, once the pointer leaves the last recorded point, its movement is added
        // to dragX and dragY and the point is recorded again; the unpacking expects coordinates
        // that fit in 16 bits. Moving more than dragThreshold pixels vertically from the press
        // cancels the pending tap.
        if(Game.pointInRect(Game.pointerX, Game.pointerY, 0, 0, 672, 384) && pointerState != -1 && pointerState != Game.pointerX + (Game.pointerY << 16)) {
            if(itemCount > visibleCount) {
                dragX += Game.pointerX - (pointerState & 0xffff);
                dragY += Game.pointerY - (pointerState >> 16);
                pointerState = Game.pointerX + (Game.pointerY << 16);
            }

            if(Math.abs(Game.pointerY - pressStartY) > dragThreshold) {
                pressedIndex = -1;
            }
        }

        // Easing speed grows with distance: 12 px to go gives 12/5 = 2, under 3, so the step is 3;
        // 100 px gives a step of 100/4 = 25.
        int step = 3;
        if(Math.abs(offset - dragY) / 5 < 3) {
            step = 3;
        } else {
            step = Math.abs(offset - dragY) / 4;
        }

        if(itemCount > visibleCount) {
            if(Game.pointerReleased) {
                // On release after a drag the target snaps to a row boundary. Java's remainder
                // keeps the dividend's sign, so with 40 px rows and savedOffset 0, dragY -50
                // becomes -40, and a short drag to -30, less than one row, also becomes -40,
                // advancing a full row.
                if(offset != savedOffset) {
                    if(dragY > savedOffset) {
                        dragY -= dragY % itemHeight;
                    } else if(dragY < savedOffset) {
                        if(savedOffset - dragY < itemHeight) {
                            dragY -= itemHeight + dragY % itemHeight;
                        } else {
                            dragY -= dragY % itemHeight;
                        }
                    }
                }
            }
            if(dragY > 0) {
                dragY = 0;
            } else if(dragY < minOffset) {
                dragY = minOffset;
            }
            if(offset != dragY) {
                if(offset > dragY) {
                    offset -= step;
                    if(offset <= dragY) {
                        offset = dragY;
                    }
                } else if(offset < dragY) {
                    offset += step;
                    if(offset >= dragY) {
                        offset = dragY;
                    }
                } else {
                    offset = dragY;
                }
            }
        }
        // Row rectangles follow the current offset so hit tests match where rows are drawn.
        for(int j = 0; j < itemCount; j++) {
            itemRects[j][1] = y + offset + j * itemHeight;
            if(Game.isTouched(itemRects[j]) && Game.tappedIn(x, y, width, itemHeight * visibleCount)) {
                pressedIndex = j;
                selectedIndex = j;
            }
        }

        // The first tap on a row only stores it in lastSelected and returns -1, and a second tap
        // on the same row returns its index; lastSelected starts at -2, so a first tap never
        // matches.
        if(Game.pointerReleased && pressedIndex != -1) {
            int released = pressedIndex;
            pressedIndex = -1;
            offset = dragY;
            if(lastSelected == released) {
                return released;
            } else {
                lastSelected = released;
                return -1;
            }
        } else {
            return -1;
        }
    }

    public final void reset() {
        offset = 0;
        dragX = 0;
        dragY = 0;
    }

    /**
     * Shares alpha and fadeCounter with paint, so calling both in one frame fades the highlight on
     * every frame instead of every second one.
     */
    public final void drawAt(Graphics g, int x, int y, int width, int height) {
        int opacity = alpha >>> 24;
        if(opacity < 0) {
            return;
        }
        fadeCounter++;
        if(pressedIndex != -1) {
            selectedIndex = pressedIndex;
        } else if(opacity > 80 && fadeCounter > 1) {
            fadeCounter = 0;
            alpha += 0xe0000000;
        }
        Clock.setFillColor(alpha);
        Clock.fillAlphaRect(g, x, y, 470, height);
    }

    public final void paint(Graphics g) {
        GameUtils.saveAndSetClip(g, x, y, width, itemHeight * visibleCount);
        int opacity = alpha >>> 24;
        if(opacity < 0) {
            return;
        }
        fadeCounter++;
        if(pressedIndex != -1) {
            selectedIndex = pressedIndex;
        } else if(opacity > 80 && fadeCounter > 1) {
            fadeCounter = 0;
            // Adding 0xE0000000 lowers only the top byte by 32, and fading stops at the first
            // opacity of 80 or below; while a row is held it stays selected and does not fade.
            alpha += 0xe0000000;
        }
        Clock.setFillColor(alpha);
        Clock.fillAlphaRect(g, x, y + offset + selectedIndex * itemHeight, width, itemHeight);
        GameUtils.restoreClip(g);
    }

    public final void drawScrollBar(Graphics g) {
        GameUtils.saveAndSetClip(g, x, y, width, itemHeight * visibleCount);
        if(itemCount > visibleCount) {
            g.setColor(0x464646);
            g.fillRect((x + width) - 5, y, barWidth, viewHeight);
            // Maps offset 0..minOffset to 0..viewHeight-thumbHeight: in the example above, offset
            // -140 gives -140 * 175 / -280 = 87. minOffset is negative here because this branch
            // runs only when the list overflows.
            int yPos = (offset * (viewHeight - thumbHeight)) / minOffset;
            g.setColor(0x909090);
            g.fillRect((x + width) - 5, y +  yPos, barWidth, thumbHeight);
        }
        GameUtils.restoreClip(g);
    }

    public final void drawScrollBarAt(Graphics g, int x, int y, int extraWidth, int extraHeight) {
        GameUtils.saveAndSetClip(g, this.x + x, this.y + y, width, itemHeight * visibleCount + extraHeight);
        if(itemCount > visibleCount) {
            g.setColor(0x464646);
            g.fillRect((this.x + width) - 5 + x,  this.y + y, barWidth, viewHeight + extraHeight);
            int yPos = (offset * (viewHeight - thumbHeight)) / minOffset;
            g.setColor(0x909090);
            g.fillRect((this.x + width) - 5 + x, this.y + yPos + y, barWidth, thumbHeight + extraHeight);
        }
        GameUtils.restoreClip(g);
    }

    /**
     * Only the scroll bar track and the thumb's travel use viewHeight.
     */
    public final void setViewHeight(int height)
    {
        viewHeight = height;
    }

    /**
     * Keeps offset and dragY; update clamps dragY to the new minOffset on its next call, and only
     * while the list still overflows.
     */
    public final void setItemCount(int itemCount) {
        this.itemCount = itemCount;

        minOffset = visibleCount * itemHeight - this.itemCount * itemHeight;
        if(this.itemCount > visibleCount) {
            thumbHeight = visibleCount * itemHeight / ((this.itemCount - visibleCount) + 1);
        } else {
            thumbHeight = visibleCount * itemHeight;
        }

        itemRects = new int[this.itemCount][4];
        for(int i = 0; i < this.itemCount; i++) {
            itemRects[i][0] = x;
            itemRects[i][1] = y + i * itemHeight;
            itemRects[i][2] = width;
            itemRects[i][3] = itemHeight;
        }

    }
}
