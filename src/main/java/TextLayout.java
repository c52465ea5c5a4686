import javax.microedition.lcdui.Graphics;

/**
 * Wraps MarkupText text to a width and draws the wrapped lines. A layout is an int[]:
 * [0] the number of lines, [1] the total height in pixels, [2..] the start offset of each line.
 */
public final class TextLayout {

    static int[] wrapText(String text, int width) {
        if (text == null) {
            return new int[] {0, 0};
        }
        int len = text.length();
        // One slot per character plus one more is enough, because every stored start uses up a
        // character except the last line's.
        int[] starts = new int[len + 1];
        int lines = 0;
        // Widths start from MarkupText's current mode, so they match how the text will be drawn.
        byte mode = MarkupText.currentMode();
        int lineStart = 0;
        int lineWidth = 0;
        // offset just after the last space of the current line, and the width up to it
        int breakAt = -1;
        int breakWidth = 0;
        boolean lineHasChars = false;
        int i = 0;
        while (i < len) {
            char c = text.charAt(i);
            // An escape and its code letter take no width. An escape as the last character is
            // measured as a glyph.
            if (MarkupText.isEscape(c) && i + 1 < len) {
                byte m = MarkupText.modeOf(text.charAt(i + 1));
                // An unknown code letter leaves the mode as it was, but both characters are still
                // skipped.
                if (m != -1) {
                    mode = m;
                }
                i += 2;
                continue;
            }
            if (c == '\n') {
                starts[lines++] = lineStart;
                lineStart = i + 1;
                lineWidth = 0;
                breakAt = -1;
                lineHasChars = false;
                i++;
                continue;
            }
            int w = MarkupText.glyphWidth(c, mode);
            // lineHasChars puts a glyph wider than width alone on its own line, so no empty line
            // is made before it.
            if (lineHasChars && lineWidth + w > width) {
                starts[lines++] = lineStart;
                // This wraps after the last space and carries the rest of the word over. With
                // width 10, a line at width 9 and a space ending at width 4, the new line starts
                // at width 5 before w is added.
                if (breakAt > lineStart) {
                    lineStart = breakAt;
                    lineWidth -= breakWidth;
                } else {
                    lineStart = i;
                    lineWidth = 0;
                }
                breakAt = -1;
            }
            lineWidth += w;
            lineHasChars = true;
            i++;
            // breakAt points past the space, so the space ends the old line and is not at the
            // start of the next one.
            if (c == ' ') {
                breakAt = i;
                breakWidth = lineWidth;
            }
        }
        // Text ending in '\n' gets no empty last line. Text with no characters gets zero lines.
        if (lineStart < len) {
            starts[lines++] = lineStart;
        }
        int[] layout = new int[2 + lines];
        layout[0] = lines;
        // Each line is textHeight plus a 1-pixel gap, and drawText divides this back out. With 3
        // lines of height 12 this gives 39.
        layout[1] = lines * (MarkupText.textHeight(text) + 1);
        System.arraycopy(starts, 0, layout, 2, lines);
        return layout;
    }

    static void drawText(Graphics g, String text, int[] layout, int x, int y, int firstLine, int maxLines, int anchor) {
        drawText(g, text, layout, x, y, firstLine, maxLines, anchor, false);
    }

    /**
     * Draws lines firstLine.. of the layout, at most maxLines of them (-1 for all), one line
     * height apart. The horizontal anchor bits apply to each line; VCENTER and BOTTOM place the
     * drawn block. Colour and mode codes carry over line breaks through MarkupText's state.
     */
    static void drawText(Graphics g, String text, int[] layout, int x, int y, int firstLine, int maxLines, int anchor, boolean animated) {
        int lines = layout[0];
        if (text == null || lines <= 0) {
            return;
        }
        int lineHeight = layout[1] / lines;
        if (firstLine < 0) {
            firstLine = 0;
        }
        int last = lines;
        // A negative maxLines, such as -1, draws every line from firstLine.
        if (maxLines >= 0 && firstLine + maxLines < lines) {
            last = firstLine + maxLines;
        }
        int blockHeight = (last - firstLine) * lineHeight;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= blockHeight;
        }
        // y is already moved for the block, so each line is anchored at its top.
        int lineAnchor = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
        // Lines before firstLine are measured so their colour and mode codes still apply.
        for (int i = 0; i < firstLine && i < lines; i++) {
            skipCodes(g, line(text, layout, i));
        }
        for (int i = firstLine; i < last; i++) {
            MarkupText.drawAligned(g, line(text, layout, i), x, y + (i - firstLine) * lineHeight, lineAnchor);
        }
    }

    private static String line(String text, int[] layout, int i) {
        int start = layout[2 + i];
        // The last line runs to the end of the text. The others end where the next one starts.
        int end = (i + 1 < layout[0]) ? layout[3 + i] : text.length();
        // The line's own '\n' is not drawn.
        if (end > start && text.charAt(end - 1) == '\n') {
            end--;
        }
        return text.substring(start, end);
    }

    // Applies the mode and colour codes of a line that is not drawn.
    private static void skipCodes(Graphics g, String s) {
        // An escape as the last character has no code letter and is ignored.
        for (int i = 0; i + 1 < s.length(); i++) {
            if (MarkupText.isEscape(s.charAt(i))) {
                char next = s.charAt(i + 1);
                MarkupText.setMode(MarkupText.modeOf(next));
                if (MarkupText.colorOf(next) != -1) {
                    MarkupText.applyColor(g, MarkupText.colorOf(next));
                } else if (next >= 'A' && next <= 'Z') {
                    MarkupText.applyColor(g, GameItem.colorPalette[next - 'A' + 10]);
                } else if (next >= '0' && next <= '9') {
                    MarkupText.applyColor(g, GameItem.colorPalette[next - '0']);
                }
                // This skips the code letter so it is not read as an escape.
                i++;
            }
        }
    }
}
