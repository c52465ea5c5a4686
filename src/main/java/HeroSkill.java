import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A skill the hero knows. The list is filled from the server's skill records.
 */
public final class HeroSkill {

    // flags bits
    static final int FLAG_EQUIPPED = 1;
    static final int FLAG_INSTANT = 2;
    static final int FLAG_CONFIRM = 4;
    static final int FLAG_INNATE = 8;
    static final int FLAG_BASIC = 16;
    static final int FLAG_STATE = 32;
    static final int FLAG_UNLISTED = 64;

    // target kinds
    static final byte TARGET_ENEMY = 0;
    static final byte TARGET_SELF = 1;
    static final byte TARGET_TEAM = 2;

    static Vector entries = new Vector();
    // minimum time between two casts, in ms
    static int globalCooldown;
    // skill waiting for a team member to be picked (dialog 71), and its default target
    static int pendingSkill;
    static Entity pendingTarget;
    static int queuedCast;

    int id;
    // 0 = not learned
    byte level;
    int range;
    // ms of chanting before the skill is released; 0 = immediate
    int castTime;
    int animIndex;
    long lastUsed;
    // mana cost
    int mpCost;
    String label = "";
    String detail;
    int stage;
    int subType;
    int typeCode;
    int icon;
    int cooldown;
    int flags;
    byte target;
    // one-based slot in the equipped skill set, 0 = none
    byte slot;

    static HeroSkill get(int id) {
        // Null elements are skipped; with duplicate ids, the earliest entry wins.
        for (int i = 0; i < entries.size(); i++) {
            HeroSkill skill = (HeroSkill) entries.elementAt(i);
            if (skill != null && skill.id == id) {
                return skill;
            }
        }
        return null;
    }

    /** The skill the hero attacks with when no other is chosen. */
    static int basicAttackId() {
        for (int i = 0; i < entries.size(); i++) {
            HeroSkill skill = (HeroSkill) entries.elementAt(i);
            if (skill != null && (skill.flags & FLAG_BASIC) != 0) {
                return skill.id;
            }
        }
        // -1 when no skill carries FLAG_BASIC.
        return -1;
    }

    /**
     * The first skill of the equipped set, in slot order, that is learned, ready and affordable
     * with the hero's current mana; null when there is none.
     */
    static HeroSkill defaultSkill() {
        HeroSkill best = null;
        for (int i = 0; i < entries.size(); i++) {
            HeroSkill skill = (HeroSkill) entries.elementAt(i);
            if (skill != null && skill.isEquipped() && skill.slot > 0 && skill.level > 0 && !skill.isCoolingDown()
                    && skill.mpCost <= Game.hero.mp && (best == null || skill.slot < best.slot)) {
                best = skill;
            }
        }
        return best;
    }

    /** The skill auto-targeting uses: the default skill, or else the basic attack. */
    static HeroSkill autoSkill() {
        HeroSkill skill = defaultSkill();
        if (skill == null) {
            // When there is no basic attack this looks up id -1 and normally returns null.
            skill = get(basicAttackId());
        }
        return skill;
    }

    static int castTimeOf(int id) {
        HeroSkill skill = get(id);
        return skill != null ? skill.castTime : 0;
    }

    static void setPendingTarget(Entity entity) {
        pendingTarget = entity;
    }

    static boolean isStateSkill(int id) {
        HeroSkill skill = get(id);
        return skill != null && (skill.flags & FLAG_STATE) != 0;
    }

    static boolean isTeamSkill(HeroSkill skill) {
        return skill != null && skill.target == TARGET_TEAM;
    }

    static boolean isSelfSkill(HeroSkill skill) {
        return skill != null && skill.target == TARGET_SELF;
    }

    static boolean isEnemySkill(HeroSkill skill) {
        return skill != null && skill.target == TARGET_ENEMY;
    }

    /** Takes the equipped flags and slots from the edited set InventoryMenu.equippedIds. */
    static void applyEquippedSet() {
        for (int i = 0; i < entries.size(); i++) {
            HeroSkill skill = (HeroSkill) entries.elementAt(i);
            if (skill != null) {
                // Every skill is cleared first, so any skill missing from the new set ends up
                // unequipped with slot 0.
                skill.setEquipped(false);
                skill.slot = 0;
            }
        }
        int[] ids = InventoryMenu.equippedIds;
        // A null set leaves all skills unequipped.
        if (ids == null) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            // The top bit marks an equipped entry and the low 28 bits are the skill id; 0x80000007
            // at index 2 puts skill 7 in slot 3.
            if ((ids[i] & 0x80000000) != 0) {
                HeroSkill skill = get(ids[i] & 0xfffffff);
                if (skill != null) {
                    skill.setEquipped(true);
                    skill.slot = (byte) (i + 1);
                }
            }
        }
    }

    final void setCooldown(int ms) {
        cooldown = ms;
        // The cooldown is timed from this call.
        lastUsed = GameThread.now();
    }

    final boolean isCoolingDown() {
        // A skill whose cooldown was never set has 0 here and is never cooling down.
        return GameThread.now() - lastUsed < cooldown;
    }

    final boolean isInstant() {
        return (flags & FLAG_INSTANT) != 0;
    }

    /** Asks for confirmation (text 481) before use. */
    final boolean needsConfirm() {
        return (flags & FLAG_CONFIRM) != 0;
    }

    final boolean isEquipped() {
        return (flags & FLAG_EQUIPPED) != 0;
    }

    final void setEquipped(boolean equipped) {
        if (equipped) {
            flags |= FLAG_EQUIPPED;
        } else {
            flags &= ~FLAG_EQUIPPED;
        }
    }

    /** Innate skills cannot be toggled or forgotten. */
    final boolean isInnate() {
        return (flags & FLAG_INNATE) != 0;
    }

    /** Kept out of the skill list and the equipped set. */
    final boolean isUnlisted() {
        return (flags & FLAG_UNLISTED) != 0;
    }

    final int equipSlot() {
        return slot;
    }

    /** Draws the skill's icon frame of the icon sheet (sprite 25), with its level when asked. */
    final void drawIcon(Graphics g, int x, int y, boolean showLevel) {
        SpriteSheet icons = ImageCache.getSprite(25);
        if (icons != null) {
            // Draws in whichever colour set the sheet currently has, and does not check whether
            // the icon is negative.
            icons.draw(g, icon, x, y, 0);
        }
        // Unlearned skills (level 0) show no number.
        if (showLevel && level > 0) {
            MarkupText.useBitmapFont(3);
            MarkupText.drawAligned(g, String.valueOf(level), x + 33, y + 33, Graphics.BOTTOM | Graphics.RIGHT);
            MarkupText.setMode((byte) 1);
        }
    }
}
