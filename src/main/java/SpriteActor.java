/*
 * A drawable actor that wraps a SpriteSheet and tracks its current animation, frame and tick
 * count. The data-array constructor reads placement, sprite id, animation, flags, extra value and
 * color set from a record. It then resolves the sprite and registers the actor in either
 * Game.animatedActors or Game.staticActors. On each tick, advanceFrame or stepFrame counts ticks
 * against the current frame's duration and refreshes bounds. The bounds array, held in world
 * coordinates, feeds isOnScreen, overlaps and the clip merge in render.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteActor implements DrawingConstants
{
  /**
   * Codes read by the is* checks are 0 player, 1 monster and 2 NPC; both constructors set 3.
   */
  public int actorType;
    public short spriteId;
    public SpriteSheet sprite;
    public int flags;
    public int animIndex;
    public int frameIndex;
    /**
     * Counts ticks spent on the current frame and is reset on each frame or animation change; a
     * negative value stops drawSprite from drawing.
     */
    private int tickCounter;
    /**
     * Filled by sprite.getBounds and read by isOnScreen as left, top, right, bottom in world
     * coordinates.
     */
    public int[] bounds;
    public int[] clipRect;
    public boolean clipEnabled;
    public int offsetX;
    public int offsetY;
    public int animBase;
    /**
     * When this is 0 or more, it is applied to the shared sheet before every draw.
     */
    public int overrideIndex;
    public int extraValue;
    public int colorSet;

    public SpriteActor()
    {
    	actorType = 3;
    	animIndex = -1;
    	bounds = new int[4];
    	animBase = 0;
    	overrideIndex = -1;
    	colorSet = 0;
    }

    /**
     * Record layout: [2] and [3] are the offsets, [4] the sprite id, [5] the animation, [6] the
     * flags, [8] the extra value, and [9] the color set, which is read only when length is at
     * least 9 and is otherwise 0.
     */
    public SpriteActor(short data[], int length)
    {
    	actorType = 3;
    	animIndex = -1;
    	bounds = new int[4];
    	animBase = 0;
    	overrideIndex = -1;
    	colorSet = 0;
        actorType = 3;
        offsetX = data[2];
        offsetY = data[3];
        spriteId = data[4];
        flags = data[6];
        extraValue = data[8];
        if(length >= 9)
            colorSet = data[9];
        else
            colorSet = 0;
        if(spriteId != -1)
            sprite = ImageCache.getSprite(Game.spriteResourceId(spriteId));
        // An actor with no sprite (spriteId -1 or a failed lookup) is logged and not listed.
        if(sprite == null)
        {
            GameUtils.print((new StringBuffer()).append("SPR ID:").append(spriteId).append(" NULL!").toString());
            return;
        }
        // An out-of-range animation falls back to 0 and is logged; setAnim adds animBase, which is
        // still 0 at this point.
        if(data[5] >= 0 && data[5] < sprite.getAnimCount())
        {
            setAnim(data[5]);
        } else
        {
            setAnim(0);
            GameUtils.print((new StringBuffer()).append("set to actorType:").append(spriteId).append(" anim:").append(data[5]).append(" is invlaid! please check!").toString());
        }
        try
        {
            // If updateBounds or the frame-count lookup throws, the actor is only logged and ends
            // up in neither list.
            updateBounds();
            // multi-frame or extra actors go into the animated list, others are drawn statically
            if(sprite.getFrameCount(animIndex) > 1 || extraValue > 0)
            {
                Game.animatedActors.addElement(this);
            } else
            {
                clipRect = new int[4];
                Game.staticActors.addElement(this);
            }
        }
        catch(Exception exception)
        {
            GameUtils.print((new StringBuffer()).append("CreateActorError SPR = ").append(spriteId).append(" Ani=").append(animIndex).append(" Frame=").append(frameIndex).toString());
        }
    }

    final void updateBounds()
    {
        sprite.getBounds(bounds, animIndex, frameIndex, offsetX, offsetY, flags);
    }

    void render(Graphics g, int tx, int ty)
    {
        if(clipEnabled)
        {
            // The clip grows to cover the current bounds and is shifted into screen space by the
            // camera; width and height are right minus left and bottom minus top.
            clipRect = Clock.merge(clipRect, bounds);
            g.setClip(clipRect[0] - Game.cameraX, clipRect[1] - Game.cameraY, clipRect[2] - clipRect[0], clipRect[3] - clipRect[1]);
        }
        drawSprite(g, tx + 0, ty + 0);
        // Resets the clip to the full 640x360 screen so that later draws are unclipped.
        g.setClip(0, 0, 640, 360);
    }

    final void drawSprite(Graphics g, int x, int y)
    {
        if(sprite == null || tickCounter < 0)
            return;
        if(overrideIndex >= 0)
            sprite.applyOverride(overrideIndex);
        // The color set lives on the shared sheet, so it is swapped in for this draw and restored
        // for other actors using the same sheet.
        int savedColorSet = sprite.getColorSet();
        sprite.setColorSet(colorSet);
        sprite.drawFrame(g, animIndex, frameIndex, x, y, flags, 0, 0);
        sprite.setColorSet(savedColorSet);
    }

    final void setAnim(int anim)
    {
        setAnimIndex(anim + animBase);
    }

    /**
     * Players add their MapUnit row offset. Setting the current animation again is a no-op that
     * keeps frame progress. Example: animBase 2 and setAnim(3) give index 5, which becomes 0 if
     * the sheet has only 5 animations.
     */
    final void setAnimIndex(int anim)
    {
        if(isPlayer())
            anim += ((MapUnit)this).getRowOffset();
        if(sprite != null && anim >= sprite.getAnimCount())
        {
            GameUtils.print((new StringBuffer()).append("AniOutOfBounds ").append(anim).append("SprId = ").append(spriteId).toString());
            anim = 0;
        }
        if(anim != animIndex)
        {
            animIndex = anim;
            frameIndex = 0;
            tickCounter = 0;
            flags &= 0xffffffbf;
        }
    }

    /**
     * Returns true on the last frame once tickCounter reaches duration minus 1. Example: with 4
     * frames and a last duration of 3, frameIndex 3 and tickCounter 2 return true.
     */
    public final boolean isAnimEnd()
    {
        return frameIndex >= sprite.getFrameCount(animIndex) - 1 && sprite.getFrameDuration(animIndex, frameIndex) - 1 <= tickCounter;
    }

    final void advanceFrame()
    {
        try
        {
            int duration = sprite.getFrameDuration(animIndex, frameIndex);
            updateBounds();
            // A duration of 0 freezes the frame, though bounds are still refreshed.
            if(duration == 0)
                return;
            tickCounter++;
            // Example: with a duration of 3, the frame advances on the third call and tickCounter
            // returns to 0.
            if(duration > tickCounter)
                return;
            tickCounter = 0;
            frameIndex++;
            if(frameIndex >= sprite.getFrameCount(animIndex))
            {
                // flag 0x40 holds the last frame instead of looping
                if((flags & 0x40) == 0)
                    frameIndex = 0;
                else
                    frameIndex--;
            }
        }
        catch(Exception ignored) { }
    }

    final int getAnimLength()
    {
        return sprite.getAnimDuration(animIndex);
    }

    /**
     * Unlike advanceFrame, exceptions are not caught and a null sprite is skipped. Past the end,
     * flag 0x40 or repeat false keeps the last frame, and repeat true loops to 0.
     */
    final void stepFrame(boolean repeat)
    {
        if(sprite == null)
            return;
        int ctx = sprite.getFrameDuration(animIndex, frameIndex);
        updateBounds();
        if(ctx == 0)
            return;
        tickCounter++;
        if(ctx > tickCounter)
            return;
        tickCounter = 0;
        frameIndex++;
        if(frameIndex >= sprite.getFrameCount(animIndex))
            if((flags & 0x40) != 0)
                frameIndex--;
            else
            if(repeat)
                frameIndex = 0;
            else
                frameIndex = sprite.getFrameCount(animIndex) - 1;
    }

    public final boolean isOnScreen()
    {
        // The actor is visible if any part of its camera-relative bounds overlaps the 640x360
        // screen.
        int left = bounds[0] - Game.cameraX;
        int right = bounds[2] - Game.cameraX;
        int top = bounds[1] - Game.cameraY;
        int bottom = bounds[3] - Game.cameraY;
        return right > 0 && left < 640 && bottom > 0 && top < 360;
    }

    public final boolean overlaps(int rect[])
    {
        // The rect uses the same left, top, right, bottom order, and edges are inclusive, so
        // rectangles that only touch count as overlapping.
        return rect[1] <= bounds[3] && rect[3] >= bounds[1] && rect[2] >= bounds[0] && rect[0] <= bounds[2];
    }

    public final boolean isNpc()
    {
        return actorType == 2;
    }

    public final boolean isMonster()
    {
        return actorType == 1;
    }

    public final boolean isPlayer()
    {
        return actorType == 0;
    }
}
