/*
 * Static helpers for the game: little-endian packing in byte arrays, splitting and joining
 * "^"-separated records, wrapping and drawing text with the game font, date formatting, one clip
 * rectangle, one countdown timer, and an in-place quicksort of Vectors. The quicksort's ordering
 * is chosen by a mode number. The clip and the timer are single static slots. Each saveAndSetClip
 * should therefore be matched by restoreClip before the next save, and startTimer only re-arms
 * once isTimerExpired has reported expiry. splitString counts the parts and hands that count to
 * splitWithCount, which sort mode 4 also calls on "^" records.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameUtils {
    /**
     * Seven Vector slots allocated once in the static initializer; they start as null.
     */
    private static Vector[] vectorPool;
    /**
     * The clip rectangle saved by saveAndSetClip; there is one slot, so a nested save overwrites
     * the outer one.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    /**
     * Start time of the running timer in milliseconds; 0 means no timer is armed.
     */
    private static long timerStart;
    private static long timerDuration;
    /**
     * Result of the last isTimerExpired call.
     */
    private static boolean timerExpired;

    static {
        vectorPool = new Vector[7];
    }

    private GameUtils() {
    }

    /**
     * Writes the low byte first and returns offset + 2; for example 0x1234 stores 0x34 then 0x12.
     */
    public static int putShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte)value;
        buffer[offset++] = (byte)(value >>> 8);
        return offset;
    }

    /**
     * Masking each byte with 255 stops sign extension before the OR, and the final cast restores
     * the sign, so bytes 0xFF 0xFF read back as -1.
     */
    public static short readShort(byte[] buffer, int offset) {
        return (short)((buffer[offset++] & 255) | (buffer[offset] & 255) << 8);
    }

    // Always reads the little-endian int stored at bytes 4..7; the offset is not used.
    public static int readInt(byte[] buffer, int offset) {
        return (buffer[4] & 255) | (buffer[5] & 255) << 8 | (buffer[6] & 255) << 16 | (buffer[7] & 255) << 24;
    }

    public static void print(String message) {
        System.out.println(message);
    }

    /**
     * The key argument is not used; the call always asks Game for entry 60.
     */
    static int lookupValue(int key) {
        return Game.getValue(60);
    }

    static int lookupIndexedValue(int key) {
        return Game.getIndexedValue(key);
    }

    /**
     * Returns null both for null text and when getBytes throws, for example on an unsupported
     * encoding name; the exception is printed.
     */
    public static byte[] toBytes(String text, String encoding) {
        if (text == null) {
            return null;
        } else {
            try {
                return text.getBytes(encoding);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Any failure, including null data or an unknown encoding, yields "" rather than null.
     */
    public static String fromBytes(byte[] data, String encoding) {
        try {
            return new String(data, encoding);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Counts the separators, then allocates one more slot than that. For example "a^b^" has two
     * separators, so it splits into three parts, the last being "".
     */
    static String[] splitString(String text, String separator) {
        if (text == null) {
            return null;
        } else {
            int count = 0;
            String rest = text;
            while (rest != null) {
                int index;
                // Every separator counts, one at index 0 too, so "^a^b" gives three parts.
                if ((index = rest.indexOf(separator)) < 0 || index >= rest.length()) {
                    rest = null;
                    continue;
                }

                rest = rest.substring(index + separator.length());
                count++;
            }

            return splitWithCount(text, separator, count + 1);
        }
    }

    /**
     * Splits into exactly count slots. "a^b^c" with count 2 gives ["a", "b^c"], because the
     * remainder keeps its separators. With no separator at all, only the last slot is filled.
     * Fewer separators than count - 1 returns early with the trailing slots, the last included,
     * left null.
     */
    static String[] splitWithCount(String text, String separator, int count) {
        String[] parts = new String[count];
        int start = 0;
        int index;
        if ((index = text.indexOf(separator)) == -1) {
            parts[count - 1] = text;
            return parts;
        } else {
            int separatorLength = separator.length();

            for (int i = 0; i < count - 1; ++i) {
                if (index == -1) {
                    return parts;
                }

                parts[i] = text.substring(start, index);
                start = index + separatorLength;
                index = text.indexOf(separator, index + separatorLength);
            }

            // For a one-character separator, start + 1 - separatorLength equals start, so the last
            // slot takes everything after the final consumed separator.
            parts[count - 1] = text.substring(start + 1 - separatorLength);
            return parts;
        }
    }

    /**
     * Finds the first open token, then the first close searched from begin + 1. The result is ""
     * if either is missing or the close lies inside the open token. For example "x[ab]y" with "["
     * and "]" gives "ab".
     */
    static String substringBetween(String text, String open, String close) {
        int end = 0;
        int openLength = open.length();
        String result = "";
        int begin;
        if ((begin = text.indexOf(open, 0)) >= 0) {
            end = text.indexOf(close, begin + 1);
        }

        if (begin != -1 && end != -1 && (begin += openLength) <= end) {
            result = text.substring(begin, end);
        }

        return result;
    }

    /**
     * The anchor parameter is not used; drawString gets 0, which MIDP treats as TOP | LEFT.
     */
    static void drawText(Graphics graphics, int color, String text, int x, int y, int anchor) {
        graphics.setFont(Game.font);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    // Splits text into lines no wider than 440 pixels, preferring to break after one of the separator characters.
    static String[] wrapText(String text, int width, String separators) {
        // The font is set on the screen graphics because every width measurement below goes
        // through its getFont().
        Game.screenGraphics.setFont(Game.font);
        Vector lines = new Vector();
        int index = 0;
        // Length of the previous line, used as the starting guess for the next line's fit search.
        int lastLength = 1;

        try {
            while (!text.equals("")) {
                // A newline is honoured only while the text before it measures under 440 pixels;
                // otherwise the line is broken by width. A newline at position 0 gives index 0,
                // which yields an empty line.
                if ((index = text.indexOf("\n")) > 0 && Game.screenGraphics.getFont().stringWidth(text.substring(0, index - 1)) >= 440) {
                    index = -1;
                }

                if (index == -1) {
                    // A remainder shorter than the previous line is taken whole without being
                    // measured.
                    if (lastLength > text.length()) {
                        index = text.length();
                    } else {
                        index = lastLength;
                        // Walk down from the guess if it is too wide, otherwise walk up.
                        int step = Game.screenGraphics.getFont().stringWidth(text.substring(0, lastLength)) > 440 ? -1 : 1;
                        if (lastLength < text.length()) {
                            // Stops at the longest prefix that fits while one more character would
                            // not, or at the end of the text.
                            while (Game.screenGraphics.getFont().stringWidth(text.substring(0, index)) > 440 || !(Game.screenGraphics.getFont().stringWidth(text.substring(0, index + 1)) > 440)) {
                                index += step;
                                if (index == text.length()) {
                                    break;
                                }
                            }
                        }
                    }

                    if (!separators.equals("")) {
                        int fitIndex = index;
                        // Only when the break would fall before a letter does it scan back for a
                        // separator just before the break. For example, with separators " ",
                        // "hello world" fitting at 8 backs up to 6, giving "hello " and "world".
                        // If no separator is found, the fitted break is kept.
                        if (index < text.length() && (text.charAt(index) >= 'A' && text.charAt(index) <= 'Z' || text.charAt(index) >= 'a' && text.charAt(index) <= 'z')) {
                            boolean found = false;

                            do {
                                if (separators.indexOf(text.substring(index - 1, index)) != -1) {
                                    found = true;
                                    break;
                                }
                            } while(--index != 0);

                            if (!found) {
                                index = fitIndex;
                            }
                        }
                    }
                }

                // Remembered so the next line's search starts near this width.
                lastLength = index;
                lines.addElement(text.substring(0, index));
                if (index == text.length()) {
                    text = "";
                } else {
                    text = text.substring(index);
                    // Drops the newline that caused the break so the next line does not begin with
                    // it.
                    if (text.substring(0, 1).equals("\n")) {
                        text = text.substring(1);
                    }
                }
            }
        } catch (Exception e) {
        }

        // An exception, such as a null text or an out-of-range substring, ends wrapping silently;
        // the lines gathered so far are still returned.
        index = lines.size();
        String[] result = new String[index];

        for (int i = 0; i < index; ++i) {
            result[i] = (String)lines.elementAt(i);
        }

        return result;
    }

    /**
     * Only the first occurrence is replaced; formatThree relies on this to fill "%s" slots one at
     * a time.
     */
    private static String replaceFirst(String text, String target, String replacement) {
        int index;
        if ((index = text.indexOf(target)) >= 0) {
            String head = text.substring(0, index);
            String tail = text.substring(index + target.length(), text.length());
            text = (new StringBuffer()).append(head).append(replacement).append(tail).toString();
        }

        return text;
    }

    /**
     * Recursion runs only on the tail after each match, so inserted replacement text is never
     * rescanned. replaceAll("aa", "a", "aa") returns "aaaa" and stops; the recursion depth equals
     * the number of matches.
     */
    public static String replaceAll(String text, String target, String replacement) {
        int index;
        if ((index = text.indexOf(target)) >= 0) {
            String head = text.substring(0, index);
            String tail = text.substring(index + target.length(), text.length());
            tail = replaceAll(tail, target, replacement);
            return (new StringBuffer()).append(head).append(replacement).append(tail).toString();
        } else {
            return text;
        }
    }

    // Shifts the given date by the time offset and returns it as HH:mm.
    public static String formatTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        // setTime changes the caller's Date, so formatting the same Date twice shifts it by
        // Game.timeOffset twice.
        date.setTime(date.getTime() + Game.timeOffset);
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String hourText;
        // Pads single digits, so 7 becomes "07"; the same pattern repeats for the minute.
        if (hour < 10) {
            hourText = (new StringBuffer()).append("0").append(hour).toString();
        } else {
            hourText = (new StringBuffer()).append("").append(hour).toString();
        }

        String minuteText;
        if (minute < 10) {
            minuteText = (new StringBuffer()).append("0").append(minute).toString();
        } else {
            minuteText = (new StringBuffer()).append("").append(minute).toString();
        }

        return (new StringBuffer()).append(hourText).append(":").append(minuteText).toString();
    }

    public static String formatDateTime(long millis) {
        return formatDateTime(millis, false);
    }

    /**
     * Produces "year-MM-dd HH:mm:ss". The year is not padded, and multiline puts a newline instead
     * of the space between the date and the time.
     */
    public static String formatDateTime(long millis, boolean multiline) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        // MONTH is counted from 0, so 1 is added.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        String monthText;
        if (month < 10) {
            monthText = (new StringBuffer()).append("0").append(month).toString();
        } else {
            monthText = (new StringBuffer()).append("").append(month).toString();
        }

        String dayText;
        if (day < 10) {
            dayText = (new StringBuffer()).append("0").append(day).toString();
        } else {
            dayText = (new StringBuffer()).append("").append(day).toString();
        }

        String hourText;
        if (hour < 10) {
            hourText = (new StringBuffer()).append("0").append(hour).toString();
        } else {
            hourText = (new StringBuffer()).append("").append(hour).toString();
        }

        String minuteText;
        if (minute < 10) {
            minuteText = (new StringBuffer()).append("0").append(minute).toString();
        } else {
            minuteText = (new StringBuffer()).append("").append(minute).toString();
        }

        String secondText;
        if (second < 10) {
            secondText = (new StringBuffer()).append("0").append(second).toString();
        } else {
            secondText = (new StringBuffer()).append("").append(second).toString();
        }

        return multiline ? (new StringBuffer()).append(year).append("-").append(monthText).append("-").append(dayText).append("\n").append(hourText).append(":").append(minuteText).append(":").append(secondText).toString() : (new StringBuffer()).append(year).append("-").append(monthText).append("-").append(dayText).append(" ").append(hourText).append(":").append(minuteText).append(":").append(secondText).toString();
    }

    /**
     * An empty array gives "", and ["a", "b"] gives "a^b", which splitString(…, "^") splits back.
     */
    public static String join(String[] parts) {
        String result = "";
        if (parts.length >= 1) {
            result = parts[0];
        }

        for (int i = 1; i < parts.length; ++i) {
            result = (new StringBuffer()).append(result).append("^").append(parts[i]).toString();
        }

        return result;
    }

    /**
     * Saves the current clip into the single static slot before replacing it; restoreClip puts
     * back whatever was saved last.
     */
    static void saveAndSetClip(Graphics graphics, int x, int y, int width, int height) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
    }

    static void restoreClip(Graphics graphics) {
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * On expiry timerStart is reset to 0, which lets startTimer arm again. If no timer was ever
     * started, timerStart is 0, so this reports true as soon as elapsed time exceeds
     * timerDuration.
     */
    static boolean isTimerExpired() {
        timerExpired = false;
        if (System.currentTimeMillis() - timerStart > timerDuration) {
            timerStart = 0L;
            timerExpired = true;
        }

        return timerExpired;
    }

    /**
     * Ignored while a timer is running, so repeated calls in a loop keep the first start time and
     * duration.
     */
    static void startTimer(long duration) {
        if (timerStart == 0L) {
            timerExpired = false;
            timerStart = System.currentTimeMillis();
            timerDuration = duration;
        }

    }

    /**
     * Sorts the inclusive range left..right in place, in ascending order of the mode's key. The
     * size guard checks the whole Vector, not the range.
     */
    static void quickSort(Vector items, int left, int right, int mode) {
        if (items.size() <= 1) {
            return;
        }

        int low = left;
        int high = right;
        // The pivot is lifted out, leaving a hole at left that the two scans fill alternately from
        // opposite ends.
        Object pivot = items.elementAt(left);

        while(left < right) {
            // True means the element at right already belongs on the pivot's side, so right moves
            // inward; otherwise it fills the hole at left.
            while(compareItems(mode, pivot, items.elementAt(right), true) && left < right) {
                --right;
            }

            if (left != right) {
                items.setElementAt(items.elementAt(right), left);
                ++left;
            }

            while(compareItems(mode, pivot, items.elementAt(left), false) && left < right) {
                ++left;
            }

            if (left != right) {
                items.setElementAt(items.elementAt(left), right);
                --right;
            }
        }

        // When the scans meet, the hole is the pivot's final position, and the two sides are then
        // sorted recursively.
        items.setElementAt(pivot, left);
        int middle = left;
        if (low < middle) {
            quickSort(items, low, middle - 1, mode);
        }

        if (high > middle) {
            quickSort(items, middle + 1, high, mode);
        }

    }

    // Compares an element against the pivot for the given sort mode; null elements sort last.
    private static boolean compareItems(int mode, Object pivot, Object other, boolean fromRight) {
        // A null pivot returns false from the right scan and true from the left scan, so every
        // element moves before it and the null pivot ends up last.
        if (fromRight) {
            if (pivot == null) {
                return false;
            }

            if (other == null) {
                return true;
            }
        } else {
            if (pivot == null) {
                return true;
            }

            if (other == null) {
                return false;
            }
        }

        // Modes 1 and 6 use the same key. An unknown mode returns true on both scans, so nothing
        // moves and the order stays as it was.
        switch(mode) {
            case 0:
                if (fromRight) {
                    return ((MapUnit)other).guildRank >= ((MapUnit)pivot).guildRank;
                }

                return ((MapUnit)other).guildRank <= ((MapUnit)pivot).guildRank;
            case 1:
                if (fromRight) {
                    return ((QuestRecord)other).sortKey >= ((QuestRecord)pivot).sortKey;
                }

                return ((QuestRecord)other).sortKey <= ((QuestRecord)pivot).sortKey;
            case 2: {
                // Key is extraValue * 256 + offsetY, so extraValue dominates while offsetY stays
                // within 0..255. For example, extraValue 1 with offsetY 10 gives 266 and sorts
                // after extraValue 0 with offsetY 200, which gives 200.
                int otherKey = (((SpriteActor)other).extraValue << 8) + ((SpriteActor)other).offsetY;
                int pivotKey = (((SpriteActor)pivot).extraValue << 8) + ((SpriteActor)pivot).offsetY;
                if (fromRight) {
                    return otherKey >= pivotKey;
                }

                return otherKey <= pivotKey;
            }
            case 3: {
                // Distance (squared) from the focus sprite.
                int centerX = Game.hero.offsetX;
                int centerY = Game.hero.offsetY;
                int pivotX = ((SpriteActor)pivot).offsetX;
                int pivotY = ((SpriteActor)pivot).offsetY;
                int otherX = ((SpriteActor)other).offsetX;
                int otherY = ((SpriteActor)other).offsetY;
                int pivotDistance = (pivotX - centerX) * (pivotX - centerX) + (pivotY - centerY) * (pivotY - centerY);
                int otherDistance = (otherX - centerX) * (otherX - centerX) + (otherY - centerY) * (otherY - centerY);
                if (fromRight) {
                    return otherDistance >= pivotDistance;
                }

                return otherDistance <= pivotDistance;
            }
            case 4: {
                // Records with bit 0 of their fifth field set sort first.
                String[] pivotParts = splitWithCount((String)pivot, "^", 5);
                // Key 0 for set bits and 1 otherwise. Byte.parseByte throws on a non-numeric
                // field, and nothing here catches it, so the exception leaves quickSort.
                int pivotKey = (Byte.parseByte(pivotParts[4]) & 1) != 0 ? 0 : 1;
                String[] otherParts = splitWithCount((String)other, "^", 5);
                int otherKey = (Byte.parseByte(otherParts[4]) & 1) != 0 ? 0 : 1;
                if (fromRight) {
                    return otherKey >= pivotKey;
                }

                return otherKey <= pivotKey;
            }
            case 5:
                if (fromRight) {
                    return ((Quest)other).state >= ((Quest)pivot).state;
                }

                return ((Quest)other).state <= ((Quest)pivot).state;
            case 6:
                if (fromRight) {
                    return ((QuestRecord)other).sortKey >= ((QuestRecord)pivot).sortKey;
                }

                return ((QuestRecord)other).sortKey <= ((QuestRecord)pivot).sortKey;
            case 7:
                if (fromRight) {
                    return ((LevelEntry)other).getLevelBits() >= ((LevelEntry)pivot).getLevelBits();
                }

                return ((LevelEntry)other).getLevelBits() <= ((LevelEntry)pivot).getLevelBits();
            default:
                return true;
        }
    }

    // Replaces each delimiter-enclosed number with the matching text entry.
    public static String expandTokens(String text, String delimiter) {
        // Numbers are looked up in Game.text table 8. The delimiter is treated as one character,
        // because the number is read from start + 1 and the text resumes at end + 1. For example,
        // with "#", "#12#" becomes Game.text(8, 12). After each replacement the search restarts
        // from the beginning, so a delimiter inside a replacement is expanded too. An unmatched
        // delimiter or a non-number ends expansion and returns the text so far.
        String result = text;
        int start = text.indexOf(delimiter);

        while(start != -1) {
            int end = result.indexOf(delimiter, start + 1);

            try {
                String replacement = Game.text(8, Integer.parseInt(result.substring(start + 1, end)));
                result = (new StringBuffer()).append(result.substring(0, start)).append(replacement).append(result.substring(end + 1)).toString();
                start = result.indexOf(delimiter);
            } catch (Exception e) {
                return result;
            }
        }

        return result;
    }

    /**
     * Null or empty text is false. A sign or decimal point fails the isDigit test.
     */
    public static boolean isNumeric(String text) {
        if (text != null && text.length() != 0) {
            for(int i = 0; i < text.length(); ++i) {
                if (!Character.isDigit(text.charAt(i))) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    // Approximate distance from the fixed point (108, 262) using shifts only.
    public static int computeDistance(int x, int y, int otherX, int otherY) {
        // otherX and otherY are not used. The shifts compute (246 * max + 102 * min) >> 8, about
        // 0.96 * max + 0.40 * min. For example, dx 30 and dy 40 give (9840 + 3060) >> 8 = 50.
        int dx = 108 - x;
        int dy = 262 - y;
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int min = Math.min(dx, dy);
        int max = Math.max(dx, dy);
        return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
    }

    // Fixed-point values with 8 fraction bits.
    public static int toFixed(int v) {
        // For example, 3 becomes 768.
        return v << 8;
    }

    public static int fromFixed(int v) {
        // Arithmetic shift rounds toward negative infinity, so -100 becomes -1, not 0.
        return v >> 8;
    }

    public static String formatOne(String format, String first) {
        // The "" literals are the same interned string that formatThree compares against with !=,
        // so the unused slots are skipped.
        return format != null && first != null ? formatThree(format, first, "", "") : null;
    }

    public static String formatTwo(String format, String first, String second) {
        return format != null && first != null && second != null ? formatThree(format, first, second, "") : null;
    }

    /**
     * Fills "%s" placeholders left to right, one per argument. Any extra "%s" stays in the result,
     * and any null argument makes the result null.
     */
    public static String formatThree(String format, String first, String second, String third) {
        if (format != null && first != null && second != null && third != null) {
            format = replaceFirst(format, "%s", first);
            if (second != null && second != "") {
                format = replaceFirst(format, "%s", second);
            }

            if (third != null && third != "") {
                format = replaceFirst(format, "%s", third);
            }

            return format;
        } else {
            return null;
        }
    }
}
