import javax.microedition.lcdui.Graphics;

/**
 * An inventory item or piece of equipment: one stack in an ItemGrid slot.
 */
public final class GameItem {

    // Attribute bits of flags that are not tested by a literal elsewhere.
    static final int ATTR_COMPANION = 0x10000000;
    static final int ATTR_LOCKED = 0x80000000;
    static final int ATTR_WHOLE_STACK = 0x1000;

    // Text colours for the ^0-^9 and ^A-^Z markup codes; colorIndex picks the name colour.
    static int[] colorPalette = {
        0xFFFFFF, 0xF6E1A9, 0x00BD31, 0x1FA4FF, 0xB040FF, 0xFF9900, 0xFF0000, 0xFFFF00, 0x00FFFF, 0xA8A8A8,
        0xFFFFFF, 0xF6E1A9, 0x00BD31, 0x1FA4FF, 0xB040FF, 0xFF9900, 0xFF0000, 0xFFFF00, 0x00FFFF, 0xA8A8A8,
        0xFFFFFF, 0xF6E1A9, 0x00BD31, 0x1FA4FF, 0xB040FF, 0xFF9900, 0xFF0000, 0xFFFF00, 0x00FFFF, 0xA8A8A8,
        0xFFFFFF, 0xF6E1A9, 0x00BD31, 0x1FA4FF, 0xB040FF, 0xFF9900
    };
    /**
     * Shared by every item: each detailLineCount call overwrites it.
     */
    static String detailText = "";

    String name = "";
    // null until the item info has been requested
    String label;
    String description;
    int typeId;
    long timestamp;
    byte kind;
    int flags;
    short useFlags;
    int category;
    short count;
    short maxStack = 1;
    /**
     * -1 means the stack has no slot of its own; slotIn then returns -1 and changes nothing.
     */
    byte slot = -1;
    int reserve;
    int price;
    int sellPrice;
    int requiredLevel;
    /**
     * 4 is the "any class" tier, so a new item is usable by every hero until its tier is set.
     */
    byte tier = 4;
    int colorIndex;
    int bonusLevel;
    int grade;
    int groupCount;
    int currency;
    int durability;
    int maxDurability;
    byte equipSlot;
    int rank;
    int icon;
    byte iconSet;
    /**
     * Empty rather than null, so drawWithCount can test its length directly.
     */
    int[] subUnits = new int[0];
    /**
     * Starts with room for four packed slot entries; addSlotEntry grows it four at a time.
     */
    int[] slots = new int[4];
    int[] stats;
    long lastTime;
    int cooldown;

    /**
     * Draws icon frame `icon` of the item icon sheet (sprite 25) in colour set `sheet`, at the top
     * left of a 36 px cell. `framed` draws the cell behind it, `showCount` the stack count at the
     * bottom right, and a positive `extra` is shown at the top left.
     */
    static void drawIcon(Graphics g, int x, int y, int icon, int sheet, int count, boolean framed, boolean showCount, int extra) {
        if (framed) {
            g.setColor(0x1A1A1A);
            g.fillRect(x, y, 34, 34);
        }
        SpriteSheet icons = ImageCache.getSprite(25);
        if (icons != null && icon >= 0) {
            // Restores the sheet's colour set afterwards, so other drawers of sprite 25 are not
            // left using this item's set.
            int saved = icons.getColorSet();
            icons.setColorSet(sheet);
            icons.draw(g, icon, x, y, 0);
            icons.setColorSet(saved);
        }
        if (extra > 0) {
            MarkupText.useBitmapFont(3);
            MarkupText.drawAligned(g, String.valueOf(extra), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            MarkupText.setMode((byte) 1);
        }
        if (showCount && count > 1) {
            MarkupText.useBitmapFont(3);
            MarkupText.drawAligned(g, String.valueOf(count), x + 33, y + 33, Graphics.BOTTOM | Graphics.RIGHT);
            MarkupText.setMode((byte) 1);
        }
    }

    final void draw(Graphics g, int x, int y, boolean framed, boolean showCount) {
        drawWithCount(g, x, y, count, framed, showCount);
    }

    final void drawWithCount(Graphics g, int x, int y, int count, boolean framed, boolean showCount) {
        int extra = 0;
        // With attribute bit 32768 the first sub-unit value is drawn at the top left, but drawIcon
        // only shows it when positive.
        if (hasAttribute(32768) && subUnits.length > 0) {
            extra = subUnits[0];
        }
        drawIcon(g, x, y, icon, iconSet, count, framed, showCount, extra);
    }

    /** Icon followed by the name line, for the detail window. */
    final void drawHeader(Graphics g, int x, int y, int w, int h) {
        // Centres the 34 px icon in the row: h = 40 gives (40 - 34) >> 1 = 3 px from the top.
        draw(g, x + 3, y + (h - 34 >> 1), false, false);
        // The name starts 40 px in: the 3 px margin, the 34 px icon and a 3 px gap.
        drawHeader(g, x + 40, y, w - 40, h, 4);
    }

    /** The coloured name with its "+N" bonus, vertically centred in the w x h box. */
    final void drawHeader(Graphics g, int x, int y, int w, int h, int style) {
        String text = name;
        if (bonusLevel > 0) {
            text = text + "+" + bonusLevel;
        }
        // The clip is saved because clipRect only narrows it; restoring it keeps the name box from
        // clipping whatever the caller draws next.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        MarkupText.useImageFont(g, getColor(), -10663380, style);
        g.clipRect(x, y, w, h);
        MarkupText.drawAligned(g, text, x, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    final int getColor() {
        // An index outside the palette falls back to entry 0 instead of throwing.
        return colorPalette[colorIndex >= 0 && colorIndex < colorPalette.length ? colorIndex : 0];
    }

    final int frameColor() {
        return getColor();
    }

    final int fillColor() {
        // The fill is the frame colour at a quarter of its brightness.
        int c = getColor();
        // Each channel is shifted right by 2, and the mask drops bits that slid in from the
        // channel above: 0xFF9900 gives 0x3F2600.
        return (c >> 2) & 0x3F3F3F;
    }

    /** The "[N]" rank marker for items above rank 0, in the item's colour when `coloured`. */
    final String getRankLabel(boolean coloured) {
        if (rank <= 0) {
            return "";
        }
        String text = "[" + rank + "]";
        if (coloured) {
            return "^" + colorIndex + text + "^" + colorIndex;
        }
        return text;
    }

    final boolean hasAttribute(int bits) {
        return (flags & bits) != 0;
    }

    final boolean hasUse(short bits) {
        return (useFlags & bits) != 0;
    }

    final boolean hasCategory(int id) {
        return category == id;
    }

    /** Items for the companion (pet) rather than for the player. */
    final boolean isHidden() {
        return hasAttribute(ATTR_COMPANION);
    }

    final boolean isConsumable() {
        return kind == 0;
    }

    final boolean isLocked() {
        return hasAttribute(ATTR_LOCKED);
    }

    /** The hero's class may use it: tier 4 means any class. */
    final boolean isUsable() {
        return tier == 4 || tier == Game.hero.tier;
    }

    /** Trade amount prompts start at the whole stack. */
    final boolean defaultsToMax() {
        return hasAttribute(ATTR_WHOLE_STACK);
    }

    /** True while the item is cooling down after its last use. */
    final boolean isRecent() {
        // With a cooldown of 0 this is false unless the clock reads earlier than lastTime.
        return System.currentTimeMillis() - lastTime < cooldown;
    }

    final int statValue(int stat) {
        if (stats == null || stat < 0 || stat >= stats.length) {
            return 0;
        }
        return stats[stat];
    }

    /** Durability points missing. */
    final int repairValue() {
        // Never negative, even when durability is above its maximum.
        return maxDurability > durability ? maxDurability - durability : 0;
    }

    /** Price share of the missing durability. */
    final int repairCost() {
        if (maxDurability <= 0) {
            return 0;
        }
        // Multiplies before dividing to keep integer precision: price 1000, maximum 100,
        // durability 40 costs 60 * 1000 / 100 = 600.
        return repairValue() * price / maxDurability;
    }

    /** Puts the item's description into detailText and returns its line count at 295 px. */
    final int detailLineCount() {
        detailText = description != null ? description : "";
        // Index 0 of the wrap result is the line count.
        return TextLayout.wrapText(detailText, 295)[0];
    }

    final void copyFrom(GameItem other) {
        name = other.name;
        label = other.label;
        description = other.description;
        typeId = other.typeId;
        timestamp = other.timestamp;
        kind = other.kind;
        flags = other.flags;
        useFlags = other.useFlags;
        category = other.category;
        count = other.count;
        maxStack = other.maxStack;
        slot = other.slot;
        // A copy starts with nothing reserved, whatever the source had.
        reserve = 0;
        price = other.price;
        sellPrice = other.sellPrice;
        requiredLevel = other.requiredLevel;
        tier = other.tier;
        colorIndex = other.colorIndex;
        bonusLevel = other.bonusLevel;
        grade = other.grade;
        groupCount = other.groupCount;
        currency = other.currency;
        durability = other.durability;
        maxDurability = other.maxDurability;
        equipSlot = other.equipSlot;
        rank = other.rank;
        icon = other.icon;
        iconSet = other.iconSet;
        // subUnits and stats refer to the same arrays as the source, while slots below gets its
        // own copy.
        subUnits = other.subUnits;
        stats = other.stats;
        lastTime = other.lastTime;
        cooldown = other.cooldown;
        slots = new int[other.slots.length];
        System.arraycopy(other.slots, 0, slots, 0, slots.length);
    }

    final void resetSlots() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
    }

    /**
     * Records that `amount` of this stack came from bag slot `pos`, packed (pos << 8) | amount; an
     * entry for the same slot grows.
     */
    final void addSlotEntry(int pos, int amount) {
        int free = -1;
        for (int i = 0; i < slots.length; i++) {
            // The high bits hold the bag position, so 0x305 is position 3 with amount 5.
            if (slots[i] != 0 && (slots[i] >> 8) == pos) {
                // The amount occupies only the low 8 bits, so it is kept within 0 to 255.
                slots[i] = pos << 8 | ((slots[i] & 0xff) + amount) & 0xff;
                return;
            }
            // The first empty entry is remembered, so cleared gaps are reused before the array
            // grows.
            if (slots[i] == 0 && free == -1) {
                free = i;
            }
        }
        if (free == -1) {
            // When every entry is in use, four more are added and the new entry takes the first of
            // them.
            int[] grown = new int[slots.length + 4];
            System.arraycopy(slots, 0, grown, 0, slots.length);
            free = slots.length;
            slots = grown;
        }
        slots[free] = pos << 8 | amount & 0xff;
    }

    final int slotEntryCount() {
        int count = 0;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != 0) {
                count++;
            }
        }
        return count;
    }

    final void addToSlot(int amount) {
        // Clamped to 0 to maxStack before narrowing to short.
        int total = count + amount;
        if (total > maxStack) {
            total = maxStack;
        }
        if (total < 0) {
            total = 0;
        }
        count = (short) total;
    }

    /**
     * Takes `amount` of this stack back out: releases that much reserved in the bag slots its
     * entries name, takes it off the entries and the count, and returns its own slot (-1 when it
     * has none).
     */
    final int slotIn(ItemGrid bag, int amount) {
        if (slot < 0) {
            return -1;
        }
        // Entries are drained in array order until the requested amount has been taken.
        for (int i = 0; i < slots.length && amount > 0; i++) {
            if (slots[i] != 0) {
                GameItem source = bag.getItem(slots[i] >> 8, false);
                int part = slots[i] & 0xff;
                if (part > amount) {
                    part = amount;
                }
                if (source != null) {
                    source.reserve -= part;
                    // The source's reserve never goes below zero.
                    if (source.reserve < 0) {
                        source.reserve = 0;
                    }
                }
                // A drained entry is cleared; otherwise part is less than the low byte, so
                // subtracting it leaves the position intact: 0x305 minus 2 is 0x303.
                slots[i] = part == (slots[i] & 0xff) ? 0 : slots[i] - part;
                count -= part;
                amount -= part;
            }
        }
        return slot;
    }
}
