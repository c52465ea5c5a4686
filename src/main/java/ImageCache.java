/*
 * Caches rendered Images in a fixed ring keyed by sprite sheet id plus three small ints, and
 * loaded SpriteSheets in a table indexed by sprite id. getImage marks the slots it hits.
 * resetUsage counts those marks, can stop putImage from storing when nearly every slot was hit,
 * and then clears them. A queue of sprite ids drives batch loading through executeCommand and
 * batch release through releaseUnlisted. Releasing a sheet also drops every cached image whose key
 * carries its id.
 */
import javax.microedition.lcdui.Image;

public final class ImageCache {

    //The Image cache stores the images generated from the loaded sprites
    private static boolean resetNextFrameCache = false;
    static int count;

    public static int capacity = 300;
    private static int nextSlot;
    private static Image[] images;
    private static long[] keys;
    private static boolean[] usedFlags;

    private static SpriteSheet[] sprites =  new SpriteSheet[200+400];
    //2 means the sprite is loaded, 0 means released
    private static byte[] spriteStates =  new byte[200+400];
    private static short[] commands = new short[200+400];
    private static short commandCount = 0;

    /**
     * clearCache writes into keys and images, so allocateSlots must run before an ImageCache is
     * built or clearCache is called; until then those arrays are null.
     */
    ImageCache() {
        clearCache();
    }

    /**
     * With mark true, counts the slots getImage hit since the last clear; with capacity 300, a
     * count of 299 or more sets resetNextFrameCache and putImage stores nothing until a later
     * count is 298 or less. With mark false, clears every hit flag.
     */
    public static void resetUsage(boolean mark) {
        if (mark) {
            count = 0;
            for (int i = 0; i < capacity; i++) {
                if (usedFlags[i]) {
                    count += 1; //increment the count for num of used images.
                }
            }
            if (count < capacity - 1) {
                resetNextFrameCache = false;
            } else {
                resetNextFrameCache = true;
            }
        } else {
            for (int i = 0; i < capacity; i++) {
                usedFlags[i] = false;
            }
        }
    }

    static void clearCache() {
        int i = 0;
        do {
            if (i >= capacity) {
                nextSlot = 0;
                return;
            }
            keys[i] = -1L;
            images[i] = null;
            i++;
        } while (true);
    }

    static void allocateSlots() {
        images = new Image[capacity];
        keys = new long[capacity];
        usedFlags = new boolean[capacity];
    }

    /**
     * Puts the low 16 bits of the sheet id at bit 32 and i, j, k at bits 16, 8 and 0, so id 5 with
     * 1, 2, 3 gives 0x500010203; the fields stay apart only while j and k are within 0..255.
     */
    private static long makeKey(SpriteSheet bitmapfont, int i, int j, int k) {
        return ((long)bitmapfont.id & 65535L) << 32 | i << 16 | j << 8 | k;
    }

    /**
     * Checks slot i and slot capacity-1-i on each step; with capacity 300, i runs 0..150, so both
     * halves are covered and the first match or -1 is returned.
     */
    private static int indexOfKey(long key) {
        int i = 0;
        do {
            if (i >= capacity / 2 + 1) {
                return -1;
            }
            if (keys[i] == key) {
                return i;
            }
            if (keys[capacity - 1 - i] == key) {
                return capacity - 1 - i;
            }
            i++;
        } while (true);
    }

    static Image getImage(SpriteSheet bitmapfont, int i, int j, int k) {
        long key = makeKey(bitmapfont, i, j, k);
        int slot = indexOfKey(key);
        if (slot != -1) {
            usedFlags[slot] = true;
            return images[slot];
        } else {
            return null;
        }
    }

    /**
     * A new key overwrites whatever sits at nextSlot, advancing the ring and wrapping to 0 at
     * capacity regardless of used flags; a key already present is replaced in place.
     */
    static void putImage(Image image, SpriteSheet bitmapfont, int i, int j, int k) {
        if (resetNextFrameCache) {
            return;
        }
        long key = makeKey(bitmapfont, i, j, k);
        int slot = indexOfKey(key);
        if (slot == -1) {
            keys[nextSlot] = key;
            images[nextSlot] = image;
            nextSlot++;
            if (nextSlot >= capacity) {
                nextSlot = 0;
            }
        } else {
            keys[slot] = key;
            images[slot] = image;
        }
    }

    public static int commandCount() {
        return commandCount;
    }

    public static void clearCommands() {
        for (int i = 0; i < commands.length; i++) {
            commands[i] = -1;
        }
        commandCount = 0;
    }

    /**
     * Ignores negative and already queued ids; because the check is commandCount + 1 < 600, at
     * most 599 ids fit and later ones only log a message.
     */
    public static void addCommand(int id) {
        if (id < 0) {
            return;
        } else if (commandCount + 1 < commands.length) {
            for (int i = 0; i < commandCount; i++) {
                if (commands[i] == id) {
                    return;
                }
            }

            commands[commandCount++] = (short)id;
            return;
        } else {
            GameUtils.print("SPR CMD OutOfBounds");
            return;
        }
    }

    public static void addCommandRange(int first, int last) {
        for (int offset = 0; offset < (last - first) + 1; offset++) {
            addCommand(first + offset);
        }
    }

    public static void addCommands(int commandIDs[]) {
        for (int i = 0; i < commandIDs.length; i++) {
            addCommand(commandIDs[i]);
        }
    }

    //Releases every sprite from 84 to 286 that is not in the command list
    public static void releaseUnlisted(int start, int end) {
        int i = 0;
        do {
            if (i >= 203) {
                return;
            }
            int id = i + 84;
            boolean unlisted = true;
            int k = 0;
            do {
                if (k >= commandCount) {
                    break;
                }
                if (commands[k] == id) {
                    unlisted = false;
                    break;
                }
                k++;
            } while (true);
            if (unlisted) {
                releaseSprite(id);
            }
            i++;
        } while (true);
    }

    /**
     * Loads the sprite queued at position commandID. Pack "/4" is opened only at position 0 and
     * closed only at the last position, so callers step through 0..commandCount-1 in order across
     * calls; with one queued id both happen in the same call.
     */
    public static void executeCommand(boolean incrementIflistempty, int commandID) {

        if ((commandID < 0) || (commandID >= commandCount)) {
            return;
        }
        short spriteID = commands[commandID];
        if (spriteID < 0 || spriteID >= sprites.length) {
            return;
        }

        if (commandID == 0) {
            Clock.openPack("/4");
        }
        //command not in cache, load it
        loadSprite(spriteID);

        if (commandID == commandCount - 1) {
            Clock.closePack();
        }
    }


    public static SpriteSheet getSprite(int spriteID) {
        if (spriteID < 0 || spriteID >= sprites.length) {
            return null;
        }

        //Sprite not loaded, load it
        if (sprites[spriteID] == null) {
            Clock.openPack("/4");
            loadSprite(spriteID);
            Clock.closePack();
        }
        return sprites[spriteID];
    }

    public static void releaseSprite(int id) {
        if (id < 0 || id >= sprites.length) {
            return;
        }

        if (sprites[id] != null) {
            //release from cache
            SpriteSheet spr = sprites[id];
            for (int i = 0; i < keys.length; i++) {
                // The sheet id sits from bit 32 up, so shifting right by 32 recovers it; empty
                // slots hold -1, which shifts to -1 and never equals a masked id of 0..65535.
                if (keys[i] >> 32 == ((long)spr.id & 65535L)) {
                    keys[i] = -1L;
                    images[i] = null;
                }
            }

            //finally release sprite
            sprites[id].release();
            sprites[id] = null;
            spriteStates[id] = 0;
        }
    }

    /**
     * Reads entry id from whatever pack Clock has open, so callers wrap it in openPack and
     * closePack as getSprite and executeCommand do; an already loaded sprite is returned without
     * reading.
     */
    public static SpriteSheet loadSprite(int id) {
        if (id < 0 || id >= sprites.length) {
            return null;
        }

        if (sprites[id] == null) {
            SpriteSheet spr = new SpriteSheet();
            spr.load(Clock.readEntry(id), 0, id);
            sprites[id] = spr;
            spriteStates[id] = 2;
        }
        return sprites[id];
    }
}
