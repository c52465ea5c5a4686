/*
 * Static holder for two shared images and a base index read from Counter.value.
 */
import javax.microedition.lcdui.Image;

public final class GameImages
{

    public static int baseIndex = Counter.value;
    public static Image background;
    public static Image overlay;
}
