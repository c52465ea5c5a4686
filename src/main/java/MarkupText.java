/*
 * Draws text with inline '^' codes: ^x, ^t and ^s switch among the lcdui Font, the GlyphFont and a
 * sprite-sheet bitmap font, and other letters or digits set colors. All state is static and
 * shared, so the mode and color a string leaves behind carry into later calls; measureWidth
 * restores the mode, but drawChars does not. drawAligned and drawText measure the string and hand
 * a top-left corner and a line height to drawChars, which walks the chars and advances x by
 * glyphWidth.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文本图片绘制组件
 */
public final class MarkupText {

    private static GlyphFont   glyphFont = null;   // 字形字体
    private static Font           font    = Game.font;
    private static SpriteSheet bitmapFont = null;  // 位图字体
    /**
     * Current text source: 0 is the standard font, 1 the glyph font, 2 the bitmap font.
     */
    private static byte           mode;
    /**
     * Characters the bitmap font can draw; a char's position here is the index passed for both
     * drawing and width.
     */
    private static String          charset = null;
    private static int            fontHeight = 0;

    static int             glyphHeight    = 0;
    static int             bitmapHeight    = 0;
    static boolean                multiline;
    /**
     * Records the last color applyColor set from a code, and the Graphics color that was active
     * before it.
     */
    private static int            currentColor = 0;
    private static int            savedColor;
    
    public static void init(Font f, GlyphFont glyph, int type) {  
        // 支持多行
        multiline = true;
        // 读取字体或图片
        font = f;
        glyphFont = glyph;
        bitmapFont = ImageCache.getSprite(2);
        setCharset(2);
        mode = 0;
        fontHeight = (font == null) ? 0 : font.getHeight();
        // The glyph font height is fixed at 18 rather than read from glyphFont.
        glyphHeight = 18;
        bitmapHeight = (bitmapFont == null) ? 0 : bitmapFont.frameHeight(0);
    }

    /**
     * 采用转义符号标识控制代号
     */
    public static boolean isEscape(char c) {
        if (c == '^') {
            return true;
        }
        return false;
    }

    /**
     * 单个控制代号
     */
    public static byte modeOf(char mode) {

        int index = -1;
        if (mode == 'x') {
            // 使用标准字库
            index = 0;
        } else if (mode == 't') {
            // 使用字形字库
            index = 1;
        } else if (mode == 's') {
            // 使用位图字库
            index = 2;
        }
        // Unknown codes give -1, which callers read as "keep the current mode".
        return (byte) index;
    }

    /**
     * 颜色控制码，返回RGB值, 独立于模式
     */
    public static int colorOf(char color) {
        // -1 means no color; applyColor ignores it.
        int c = -1;
        if (color == 'r') {
            c = 0x00FF0000;
        } else if (color == 'g') {
            c = 0x0000BD31;
        } else if (color == 'b') {
            c = 0x001FA4FF;
        }
        return c;
    }

    /**
     * Selects the characters for bitmap font i; ids without a case leave charset as it was. In set
     * 2, '1' is index 0 and '0' is index 9; set -1 starts at space, so ' ' is index 0.
     */
    private static void setCharset(int i) {
        // 每一个位图字库的字库不一样,
        switch (i) {
        case 2:
            charset = "1234567890.:";
            break;
        case 30:
            charset = "1234567890.:";
            break;
        case 3:
            charset = "1234567890+-";
            break;
        case 4:
            charset = "1234567890+-";
            break;
        case -1:
            charset = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz";
            break;
        }
    }

    /**
     * 绘制对齐文字
     */
    public static void drawAligned(Graphics g, String s, int x, int y, int anchor) {
        // 记录由左上角的坐标
        int xLeft = x;
        int yTop = y;
        int textWidth = measureWidth(s);
        int textHeight = textHeight(s);
        // 迭代锚点
        while (true) {
            // Turns the anchor into a top-left corner: RIGHT wins over HCENTER, and BASELINE is
            // treated like BOTTOM. Example: width 40 with HCENTER at x 100 gives xLeft 80. Each
            // while(true) runs only once and exists to allow the break.
            if ((anchor & Graphics.RIGHT) != 0) {
                // 锚点在右边
                xLeft -= textWidth;
                break;
            }
            if ((anchor & Graphics.HCENTER) != 0) {
                // 锚点在中心
                xLeft -= textWidth >> 1;
            }
            break;
        }
        while (true) {
            if (((anchor & Graphics.BOTTOM) != 0) || ((anchor & Graphics.BASELINE) != 0)) {
                // 锚点在下边或者锚点为基线
                yTop -= textHeight;
                break;
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                // 锚点在中心
                yTop -= textHeight >> 1;
            }
            break;
        }
        // 调用自然绘制方案
        drawChars(g, s, xLeft, yTop, textHeight);
    }

    /**
     * 绘制文字
     */
    public static void drawText(Graphics g, String s, int x, int y) {

        int width = measureWidth(s);
        int height = textHeight(s);
        drawChars(g, s, x, y, height);
    }

    /**
     * 根据文字高度绘制文字
     */
    private static void drawChars(Graphics g, String s, int x, int y, int height) {

        if (s == null) {
            return;
        }

        g.setFont(font);
        char[] charArray = s.toCharArray();

        // Chars are drawn with anchor 36 (LEFT|BOTTOM), so the first line's bottom sits one text
        // height below y, and each newline moves down by that same height.
        int gap = height;
        int newX = x;
        int newY = y + gap;
        for (int i = 0, len = charArray.length; i < len; ++i) {
            char c = charArray[i];
            if (isEscape(c)) {
                // 该字符为控制符号, 需要迭代到下一个
                if ((i + 1) >= s.length()) {
                    // A lone '^' at the end of the string stops drawing.
                    break;
                }
                char next = charArray[i + 1];
                byte index = modeOf(next);
                // A code other than x, t or s leaves the mode alone; the same code may also pick a
                // color below.
                mode = ((index == -1) ? mode : index);
                if (next == 'r') {
                    applyColor(g, 0x00FF0000);
                } else if (next == 'g') {
                    applyColor(g, 0x0000BD31);
                } else if (next == 'b') {
                    applyColor(g, 0x001FA4FF);
                } else if ((next >= 'A' && next <= 'Z') || ((next - 48 > -1) && (next - 48 < GameItem.colorPalette.length))) {
                    // Upper-case letters map to palette entries from 10 upward and digits to
                    // entries from 0, so "^C" uses colorPalette[12] and "^3" uses colorPalette[3].
                    applyColor(g, (next >= 'A' && next <= 'Z') ? GameItem.colorPalette[next - 'A' + 10] : GameItem.colorPalette[next - '0']);
                }

                // 迭代到下一个
                ++i;

            } else if (c == '\n') {
                // Text with line break will be divided into multiple lines,
                // otherwise the line break is ignored
                if (multiline) {
                    newY += gap;
                    newX = x;
                }

            } else {
                int anchor = 36;
                switch (mode) {

                case 0:
                    g.drawChar(c, newX, newY, anchor);
                    break;
                case 1:
                    glyphFont.drawChar(g, c, newX, newY, anchor);
                    break;
                case 2:

                    // Chars missing from charset draw nothing and, since their mode 2 width is 0,
                    // take no space.
                    int index = charset.indexOf(c);
                    if (index != -1) {
                        bitmapFont.drawFrame(g, 0, index, newX, newY - bitmapHeight, 0);
                    }

                    break;
                }

                newX += glyphWidth(c, mode);

            }
        }

    }

    /**
     * Works as a toggle: a color different from the last one saves the current Graphics color and
     * sets the new one, while the same color again restores the saved one. So "^rHi^r" draws Hi in
     * red and then returns to the earlier color.
     */
    public static void applyColor(Graphics g, int color) {

        if (color == -1) {
            return;
        }
        if (currentColor != color) {
            savedColor = g.getColor();
            g.setColor(color);
            currentColor = color;
        } else {
            g.setColor(savedColor);
            currentColor = savedColor;
        }

    }

    /**
     * 计算文字宽度， 通过计算字体大小，
     */
    public static int measureWidth(String s) {
        if (s == null) {
            return 0;
        }
        char[] charArray = s.toCharArray();
        int width = 0;
        int len = charArray.length;
        // Follows mode codes while summing glyph widths, then puts the old mode back; color codes
        // add nothing. Newlines add 0, so the result is the total of all lines, not the widest
        // line.
        byte oldMode = mode;
        for (int i = 0; i < len; ++i) {
            char c = charArray[i];
            if (isEscape(c)) {

                // 该字符为控制符号, 需要迭代到下一个
                if ((i + 1) >= len) {
                    break;
                }
                char next = charArray[i + 1];
                byte mode1 = modeOf(next);
                mode = ((mode1 == -1) ? mode : mode1);
                // 迭代到下一个
                ++i;
            } else {
                width += glyphWidth(c, mode);
            }
        }
        mode = oldMode;
        return width;
    }

    public static int charWidth(char c) {
        return glyphWidth(c, mode);
    }

    public static int glyphWidth(char c, byte mode) {
        int width = 0;
        switch (mode) {
        case 0:
            width = font.charWidth(c);
            break;
        case 1:

            // Digits, full-width digits and chars below U+0391 take half the glyph size, and all
            // others take the full size; with size 16, 'a' gives 8 and a CJK char gives 16.
            width = (glyphFont == null) ? 0
                    : (((c >= '0' && c <= '9') || (c >= '０' && c <= '９')) ? (glyphFont.size >> 1) : ((c < '\u0391') ? glyphFont.size >> 1
                            : glyphFont.size));

            // 字符宽度表中有该字符时使用表中的宽度
            if (Game.charTable.widths != null) {
                // An entry in the width table overrides that size; findGlyph's result divided by
                // glyphBytes gives the entry index.
                int index = Game.charTable.findGlyph(c);
                if (index > 0) {
                    int ref = index / Game.charTable.glyphBytes;
                    width = Game.charTable.widths[ref];
                }
            }
            break;
        case 2:
            int index = charset.indexOf(c);
            width = index == -1 ? 0 : (bitmapFont == null) ? 0 : bitmapFont.frameWidth(index);
            break;
        }
        width = (c == '\n') ? 0 : width;
        return width;
    }

    public static int textHeight(String s) {

        if (s == null) {
            return 0;
        }
        // Starts from the current mode's height and raises it to the height of each mode whose
        // code first appears anywhere but as the last two characters. Example: mode 0 with font
        // height 14 and "^tAB" gives 18.
        int height = heightFor(mode);
        int length = "^x".length();

        if (s.indexOf("^x") != -1 && s.indexOf("^x") != s.length() - length) {
            height = height < fontHeight ? fontHeight : height;
        }

        length = "^t".length();
        if (s.indexOf("^t") != -1 && s.indexOf("^t") != s.length() - length) {
            height = height < glyphHeight ? glyphHeight : height;
        }
        length = "^s".length();
        if (s.indexOf("^s") != -1 && s.indexOf("^s") != s.length() - length) {
            height = height < bitmapHeight ? bitmapHeight : height;
        }

        return height;
    }

    public static int heightFor(byte mode) {
        int height = 0;
        switch (mode) {
        case 0:
            height = fontHeight;
            break;
        case 1:
            height = glyphHeight;
            break;
        case 2:
            height = bitmapHeight;
            break;
        }

        return height;
    }
    
    public static int fontLineHeight(int type) {
        
        return ImageCache.getSprite(3).frameHeight(0);
    }
    
    public static byte currentMode() {
        return mode;
    }

    /**
     * 使用指定的模式, 自然切换到指定模式后将使用该字体模式
     * 
     * @param nMode 字体模式
     */
    public static boolean setMode(byte nMode) {
        // Only 0, 1 and 2 are accepted; anything else returns false and keeps the mode.
        if (nMode >= 0 && nMode < 3) {
            mode = nMode;
            return true;
        }
        return false;
    }

    public static void useBitmapFont(int i) {
        
        // The same id picks both the sprite and the charset, and then bitmap mode is switched on.
        MarkupText.bitmapFont = ImageCache.getSprite(i);
        setCharset(i);
        MarkupText.bitmapHeight = (bitmapFont == null) ? 0 : bitmapFont.frameHeight(0);
        mode = 2;
        
    }

    public static void useImageFont(Graphics g, int textColor, int baseColor, int style) {

        if (glyphFont == null) {
            return;
        }
        g.setColor(textColor);
        glyphFont.baseColor = baseColor;
        glyphFont.style = (byte) style;
        mode = 1;
        
    }

    public static void setBitmapGap(int v) {
        if (bitmapFont == null) {
            return;
        }

        bitmapFont.setGap(v);
    }

}
