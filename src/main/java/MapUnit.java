/*
 * Models a player character on the map and drives the hero that the local user controls. Instance
 * code keeps stats, team and guild flags, the effect and attached sprite drawn with the unit, and
 * name labels. It also runs a per-frame state machine (idle, walk, cast, dying, dead, channel)
 * that maps each state to a tier-offset animation. Static code runs the hero each frame through
 * updateHero: revive and tutorial checks, keys, taps or path nodes turned into moves, target
 * cycling, skill orders and the duel, and finally a throttled position report. Order state lives
 * in shared statics such as hoverTarget, orderTarget, orderMode, pendingSkillId, autoMove and
 * pathRemaining, so only one hero order runs at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapUnit extends Entity implements DrawingConstants {

    String title;
    /**
     * Stat array of fixed length 37, since setStat rejects other indexes. Index 14 is the value a
     * revived hero's health is set back to, and index 16 is the speed read by computeCost.
     */
    int[] attributes;
    byte pathState;
    byte pathIndex;
    /**
     * Selects the unit's block of 24 animation ids: every action is tier * 24 plus an offset. It
     * also selects the attached sprite sheet 69 + tier, and setupFull copies it into spriteId.
     */
    byte tier;
    /**
     * Compared with the hero's side. Equal sides colour the name by threatLevel, and canAttack
     * refuses same-side units while the hero's pkMode is 1.
     */
    byte side;
    byte level;
    int targetX2;
    int targetY2;
    int moveCount;
    int lastTileX;
    int lastTileY;
    String nameTag;
    String description;
    String subtitle;
    int healthPoints;
    int hp;
    int mp;
    int energy;
    byte guildRank;
    int guildId;
    int online;
    int contribution;
    int attackPower;
    int defense;
    int speedBonus;
    int goldCost;
    long startTime;
    long endTime;
    int pendingHits;
    int killCount;
    String bannerText;
    int bannerX;
    int bannerY;
    /**
     * Frame of sprite sheet 27 drawn left of the name label; -1, the constructor's value, draws no
     * badge.
     */
    int badgeIcon;
    /**
     * Picks the row block returned by getRowOffset, so stance 1 gives 12. It also picks which
     * sound plays when the controlled unit starts dying.
     */
    byte stance;
    /**
     * 2 marks a team leader: isTeamLeader tests it, and drawNameAt puts a prefix text before the
     * name.
     */
    byte teamRole;
    byte modifierC;
    /**
     * Only read for units on the hero's side. Values 1 to 10 and values above 10 give two
     * different name colours; 0 or less keeps the colour chosen before.
     */
    int threatLevel;
    /**
     * 0 shuts off attacks both ways in canAttack and forces the name colour. With the hero in mode
     * 1 its own side is spared; in mode 2 its team members are spared.
     */
    byte pkMode;
    // unit state: 0 idle, 2/3 walk, 4 cast, 5 dying, 6 dead, 7 post-cast, 8 channel
    byte state;
    int rank;
    int groupId;
    int subType;
    byte mode;
    String nickname;
    String factionName;
    int experience;
    int honor;
    int fame;
    int prestige;
    int kills;
    int wins;
    int losses;
    int points;
    int vipLevel;
    int titleId;
    int energyMax;
    int panelValue;
    byte panelBonus;
    int ticketCount;
    // 0 while the page request is open (PageBrowser screen 5 shows the confirm dialog)
    int phase;
    // the equipped skill set (skill codes 0x80000000 | id by slot) last taken from the editor
    int[] equipment;
    /**
     * Skill pressed on the bar while the hero could not start it. updateHero fires it once the
     * hero is idle or in post-cast state and the global cooldown has passed, then clears it.
     */
    public static HeroSkill queuedSkill;
    /**
     * -1 means the hero is in no team, as inTeam tests.
     */
    public static int teamIndex;
    public static int pendingSelect;
    /**
     * Bit 2 marks a team member and bit 4 a guild member of the hero; syncMemberFlags rebuilds
     * both from the team and guild lists.
     */
    private int memberFlags;
    /**
     * Frames left of the no-mana warning. useSkill sets 5 when mana is short, and render draws
     * sprite frame 100 above the controlled unit, 3 pixels higher each frame as the count falls
     * from 5 (y - 55) to 1 (y - 67).
     */
    private static int shakeTicks;
    /**
     * Target filter for findTargets and the auto-pick while walking. 0 takes monsters, other
     * players and interactive NPCs; 1 takes only hostile monsters; 2 takes only hostile players.
     */
    public static byte modeId;
    /**
     * Last totals passed to showStatChange, one per message prefix, so each message shows only the
     * change since the previous call.
     */
    static int lastTotal;
    static int lastTotalAlt;
    // further currency totals shown by the table screens (TableMenu)
    static int leftPanelValue;
    static int rightPanelValue;
    static int tickCounter2;
    static int score;
    static int coins;
    // direction key masks
    private static int KEY_UP = 16384;
    private static int KEY_DOWN = 32768;
    private static int KEY_LEFT = 4096;
    private static int KEY_RIGHT = 8192;
    private static int KEY_ANY = KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT;
    /**
     * True while the hero follows Game.path node by node. pathRemaining is the index of the next
     * node, counted down to -1 at the end; several keys checked in updateHero stop the walk.
     */
    static boolean autoMove;
    static int pathLength;
    static int pathRemaining;
    /**
     * Nonzero while the hero walks to an NPC to deal with it. pickNearby ends the walk on arrival
     * within 24 pixels, starting a talk unless the value is 3, and sets it back to 0.
     */
    static int orderType;
    static int unlockedSlots;
    static int battleTicks;
    static int moveCooldown;
    static int trapCount;
    static int spawnCount;
    static int shieldTicks;
    static int healTicks;
    static int buffTicks;
    static int rageTicks;
    static int slowTicks;
    static int stunTicks;
    static int poisonTicks;
    static int burnTicks;
    static int frostTicks;
    static int curseTicks;
    static int silenceTicks;
    static int blindTicks;
    static int inputFlags;
    /**
     * The selected unit, shared by name drawing, interact, useSkill and target cycling. updateHero
     * drops it when it dies or turns invisible, unless a released skill is still playing
     * (orderMode 3).
     */
    static Entity hoverTarget;
    /**
     * 1 to 4 while the unit shows the effect animation of that level (see hasEffect); 0 means
     * none. effectPercent is the percent of base speed that computeCost adds during the effect.
     */
    private int effectLevel;
    private int effectPercent;
    /**
     * Frame of the effect animation; starting at -1 makes the first drawEffect call show frame 0.
     */
    private int animFrame;
    /**
     * Taken from bits 4 to 7 of appearance slot 7. While it is 0, a unit of actorType 0 cannot use
     * skills other than 3001, the attached sprite is not drawn, and processOrder ends any order.
     */
    private int pendingSteps;
    /**
     * Action played by attachedSprite, taken from bits 8 to 11 of appearance slot 7.
     */
    private int spriteVariant;
    /**
     * Where mapFrame last saw the attached sprite's anchor frame. -100 marks no position, and
     * drawUnitFull draws the sprite only for positive values.
     */
    private int lastScreenX;
    private int lastScreenY;
    private int screenFlags;
    AnimationPlayer attachedSprite;
    Companion overlay;
    /**
     * Counted down once per render while the overlay is shown; clearBubble zeroes it.
     */
    static int pendingHitCount;
    /**
     * Duel deadline in GameThread.now() milliseconds for the start and forfeit countdowns; 0 means
     * no countdown is running.
     */
    private static long eventDeadline;
    static MapUnit duelA;
    static MapUnit duelB;
    static int duelAId;
    static int duelBId;
    private static int duelX;
    private static int duelY;
    /**
     * Duel phase: 0 none, 1 start countdown, 2 fighting, 3 outside the arena with the forfeit
     * countdown, 4 showing the result, 5 reset on the next updateDuel.
     */
    private static int duelState;
    /**
     * Text typed above the unit by drawDuelText. It is set to null when UiPainter.charIndex reads
     * 0 after typing, and that null moves state 4 on.
     */
    private String duelText;
    /**
     * Skill the current order casts. -1 means none, which makes processOrder wait for the
     * animation and cooldown and then end the order.
     */
    private static int pendingSkillId;
    private static int pendingAttackAction;
    private static Entity orderTarget;
    /**
     * Hero order phase: 0 none, 1 walking into range, 2 casting with a cast time, 3 skill
     * released, 4 a fixed 3000 ms cast finished by sendCastComplete. Setting any mode but 1
     * through setOrderMode drops the hero's effect.
     */
    static int orderMode;
    /**
     * Time the current cast or channel began; drawCastBar measures its fill from it.
     */
    private static long orderStart;
    /**
     * Set once the hero has walked toward the target, so castSkill sends the hero's own position
     * with the skill instead of -1. interact clears it.
     */
    private boolean waitingForPath;
    /**
     * When the hero last released a skill; nothing new starts until HeroSkill.globalCooldown
     * milliseconds have passed.
     */
    private static long lastOrderTime;
    /**
     * Length of the running channel in milliseconds, used as the cast bar total.
     */
    private static int channelTicks;
    /**
     * Key bits gathered over the frames of an order. Any direction bit cancels the order while
     * input is on, and the bits are cleared on a cancel or a shortcut.
     */
    private static int pendingFlags;
    /**
     * A deferred QuestMenu action, run once by cancelOrder with summonX, summonY and summonLevel;
     * -1 means none.
     */
    static int summonSlot;
    static int summonX;
    static int summonY;
    static int summonLevel;
    /**
     * Frame id ranges, from first to last entry, that mapFrame shifts by modifiers[0], [1] and
     * [2].
     */
    private static byte[] ringOffsetsA;
    private static byte[] ringOffsetsB;
    private static byte[] ringOffsetsC;
    private static int ringLenA;
    private static int ringLenB;
    private static int ringLenC;
    /**
     * Three appearance values set through slots 0, 9 and 3. Nonzero entries shift frames in
     * mapFrame by eight ids per step.
     */
    private byte[] modifiers;
    private static byte[][] tileRanges;
    private static byte[][][] routeTable;

    /**
     * Starts with no last tile, online set, no badge, the effect frame at -1 and a zeroed 37-entry
     * stat array. actorType 0 is the kind that interact treats as a player and that hasEffect
     * requires.
     */
    public MapUnit() {
        lastTileX = -1;
        lastTileY = -1;
        online = 1;
        pendingHits = 0;
        killCount = 0;
        badgeIcon = -1;
        animFrame = -1;
        overlay = null;
        waitingForPath = false;
        actorType = 0;
        attributes = new int[37];
    }

    /**
     * Ignores indexes outside 0 to 36 and unchanged values, so repeated updates cost nothing. A
     * change of the speed stat during a move re-times the rest of that move from the present
     * position to the same target.
     */
    public final void setStat(int index, int value) {
        if (index >= 0 && index < 37 && value != attributes[index]) {
            attributes[index] = value;
            // stat 16 is the move speed, so a running move is re-timed
            if (index == 16 && isMoving()) {
                short duration = computeCost(offsetX, offsetY, targetX, targetY);
                moveTo(targetX, targetY, duration);
            }
        }
    }

    public final boolean isTeamLeader() {
        return teamRole == 2;
    }

    /**
     * Example: stance 1 gives a row offset of 12.
     */
    public final int getRowOffset() {
        return stance * 12;
    }

    /** Stops following a path and drops a move stored while casting. */
    static void clearPath() {
        pathRemaining = -1;
        autoMove = false;
        summonSlot = -1;
    }

    static boolean inTeam() {
        return teamIndex != -1;
    }

    final void setFlag(int flag) {
        memberFlags |= flag;
    }

    private void clearFlag(int flag) {
        memberFlags &= ~flag;
    }

    final boolean isTeamMember() {
        return (memberFlags & 2) != 0;
    }

    final boolean isGuildMember() {
        return (memberFlags & 4) != 0;
    }

    static void clearTeam() {
        // Clears the team flag on each listed player still found on the map, then empties the
        // list. It also empties chat category 4 and reopens that category if it is the one shown.
        for (int i = 0; i < Game.teamList.size(); i++) {
            Entity member;
            if ((member = (MapUnit) Game.teamList.elementAt(i)) != null) {
                clearMemberFlag(member.entityId, 2);
            }
        }

        Game.teamList.removeAllElements();
        int[] counts = ChatScreen.messageCounts;
        ChatScreen.messageStarts[4] = 0;
        counts[4] = 0;
        ChatScreen.messageWrapped[4] = false;
        if (ChatScreen.category == 4) {
            ChatScreen.openCategory(4);
        }
    }

    static void clearGuild() {
        // Works like clearTeam for the guild list, without the chat changes.
        for (int i = 0; i < Game.guildList.size(); i++) {
            Entity member;
            if ((member = (MapUnit) Game.guildList.elementAt(i)) != null) {
                clearMemberFlag(member.entityId, 4);
            }
        }

        Game.guildList.removeAllElements();
    }

    public static void notifyGame() {
        // Asks the server for status only while the hero shows no effect and a connection exists.
        if (!Game.hero.hasEffect() && Game.net != null) {
            Game.net.requestStatus();
        }
    }

    static void clearMemberFlag(int unitId, int flag) {
        // Does nothing for an id with no live player. Clearing the guild bit also zeroes the guild
        // id, rank and contribution.
        MapUnit unit;
        if ((unit = Entity.getPlayer(unitId)) != null) {
            unit.clearFlag(flag);
            if (flag == 4) {
                unit.guildId = 0;
                unit.guildRank = 0;
                unit.contribution = 0;
            }
        }
    }

    static void markTeamMember(int unitId) {
        MapUnit unit;
        if ((unit = Entity.getPlayer(unitId)) != null) {
            unit.setFlag(2);
        }
    }

    static void markGuildMember(int unitId, int guildId, byte rank) {
        MapUnit unit;
        if ((unit = Entity.getPlayer(unitId)) != null) {
            unit.setFlag(4);
            unit.guildId = guildId;
            unit.guildRank = rank;
        }
    }

    static void removeGuildMember(int unitId) {
        // When the hero is the one removed, the whole guild list and the guild name are dropped.
        // For anyone else a message names them and only their entry and flag go; an id in neither
        // case is ignored.
        if (unitId == Game.hero.entityId) {
            clearGuild();
            Game.showMessage(Game.text(541), true);
            Game.guildName = "";
            clearGuild();
            return;
        } else {
            Entity member;
            if ((member = Entity.findAlive(Game.guildList, unitId)) != null) {
                Game.showMessage((new StringBuffer()).append(member.name).append(Game.text(542)).toString(), true);
                Entity.removeFromList(Game.guildList, unitId);
                clearMemberFlag(unitId, 4);
                return;
            } else {
                return;
            }
        }
    }

    static void setGuildRank(int unitId, byte rank) {
        // Marks the guild view dirty even when the id is not listed. Rank 1 makes the member the
        // leader name, and only ranks 1 to 5 index rankNames for the message. The rank is written
        // to the list entry and to the live map player.
        Game.guildDirty = 3;
        MapUnit member;
        if ((member = Entity.findAlive(Game.guildList, unitId)) != null) {
            if (rank == 1) {
                Game.leaderName = member.name;
            }
            if (rank > 0 && rank <= 5) {
                Game.showMessage((new StringBuffer()).append(member.name).append(Game.text(543)).append(TextTables.rankNames[rank]).toString(), true);
            }
            member.guildRank = rank;
            MapUnit unit;
            if ((unit = Entity.getPlayer(unitId)) != null) {
                unit.guildRank = rank;
            }
        }
    }

    static void syncMemberFlags(MapUnit unit) {
        // Rebuilds both membership bits from the current lists; a null unit is ignored. With
        // notifyTeamJoin set, each call that finds the unit in the team shows the join message.
        if (unit == null) {
            return;
        }
        MapUnit inGuild;
        if ((inGuild = Entity.findAlive(Game.guildList, unit.entityId)) != null) {
            unit.setFlag(4);
        } else {
            unit.clearFlag(4);
        }
        MapUnit inTeam;
        if ((inTeam = Entity.findAlive(Game.teamList, unit.entityId)) != null) {
            unit.setFlag(2);
            if (Game.notifyTeamJoin) {
                Game.showMessage(GameUtils.formatOne(Game.text(544), unit.name), true);
            }
        } else {
            unit.clearFlag(2);
        }
    }

    final void setup(String unitName, int unitId, byte tierValue, byte sideValue) {
        // Keeps the unit's current controlled value.
        setupFull(unitName, unitId, tierValue, sideValue, controlled);
    }

    final void setupFull(String unitName, int unitId, byte tierValue, byte sideValue, boolean isControlled) {
        // Builds the unit's sprites and resets its appearance. attachedSprite must exist before
        // the appearance loop, because slot 7 calls its setAction. With value 0 that slot sets
        // pendingSteps, subType and spriteVariant to 0, so the variant 2 set first does not last.
        // The -100 positions keep the attached sprite hidden until mapFrame records one.
        modifiers = new byte[3];
        this.modifiers[0] = 0;
        tier = tierValue;
        side = sideValue;
        this.spriteId = (short) tier;
        sprite = ImageCache.getSprite(82);
        setup(unitName, unitId, 0);
        attachedSprite = new AnimationPlayer();
        this.attachedSprite.setSheet(ImageCache.getSprite(69 + this.tier));
        this.spriteVariant = 2;
        this.lastScreenX = -100;
        this.lastScreenY = -100;
        this.screenFlags = 0;
        this.attachedSprite.setAction(this.spriteVariant, true);
        for (int slot = 0; slot < 13; slot++) {
            applyAppearance(slot, 0);
        }
        setControlled(isControlled);
    }

    final void setControlled(boolean isControlled) {
        controlled = isControlled;
        // initArrays also gets the new value.
        initArrays(isControlled);
    }

    final void setActive(boolean active) {
        hidden = !active;
    }

    /** Sets the action and plays the animation of the same id. */
    final void setAction(int newAction) {
        action = (byte) newAction;
        // Negative ids are stored in action but play animation 0.
        setAnim(newAction >= 0 ? newAction : 0);
    }

    /** Sends the stored game settings (MenuScreen selections) to the server. */
    final void saveSettings() {
        Game.net.sendSettings(MenuScreen.packSelections());
    }

    final void setEquipment(int[] ids) {
        // The ids are copied into a new array, so later writes to the caller's array do not change
        // the stored set.
        equipment = new int[ids.length];
        System.arraycopy(ids, 0, equipment, 0, ids.length);
    }

    /** Sends the equipped skill set taken by setEquipment. */
    final void saveEquipment() {
        if (equipment != null) {
            Game.net.sendEquipment(equipment);
        }
    }

    /** Drops the session state kept on the hero (target, move, buffs and effects) before logout. */
    final void restoreCharacterData() {
        clearTarget();
        stopMoving();
        reset();
    }

    /** How many of the bag items with the given attribute bits the unit holds. */
    final int getResource(int attribute) {
        return Game.bag.countWithAttribute(attribute);
    }

    final void setState(int newState) {
        // Only the controlled unit plays a dying sound, chosen by stance.
        if (controlled && 5 == newState) {
            if (stance == 0) {
                SoundManager.playForced(14, 0, 0);
            } else {
                SoundManager.playForced(13, 0, 0);
            }
        }
        // Entering any state but 0, 2, 3, 4 or 7 ends a running effect and reports the end. Dying,
        // dead and channel are such states.
        if (hasEffect() && newState != 0 && newState != 3 && newState != 2 && newState != 4 && newState != 7) {
            clearEffect(true);
        }
        state = (byte) newState;
        setAction(actionForState(state));
        switch (state) {
        // Idle stops movement and resets the overlay step. For the hero it also ends the auto
        // walk.
        case 0:
            if (this == Game.hero) {
                autoMove = false;
            }
            stopMoving();
            setOverlayMode(0);
            break;

        case 2:
            setOverlayMode(1);
            break;

        // Dying or dead ends the hero's order, which also drops its effect.
        case 5:
        case 6:
            if (this != Game.hero) {
                break;
            }
            setOrderMode(0);
            break;

        default:
            break;
        }
    }

    final void drawUnit(Graphics graphics, int x, int y, boolean preview) {
        drawUnitFull(graphics, x, y, preview, true);
    }

    final void drawUnitFull(Graphics graphics, int x, int y, boolean preview, boolean withSprite) {
        // A preview draws the unit facing direction 2 in its cast pose.
        if (preview) {
            setDirection(2);
            setAction(6 + this.tier * 24);
        }
        // The effect is drawn first so it lies under the unit, which is raised 20 pixels while an
        // effect shows.
        drawEffect(graphics, x, y, flags);
        // owner names this unit to the sprite sheet code only while its frames are drawn.
        SpriteSheet.owner = this;
        if (!hasEffect()) {
            drawSprite(graphics, x, y);
        } else {
            drawSprite(graphics, x, y - 20);
        }
        SpriteSheet.owner = null;
        if (withSprite) {
            // The attached sprite needs a nonzero pendingSteps, a variant and a position recorded
            // this frame by mapFrame. It is centred on the first frame's size: a 40 by 20 frame at
            // (100, 50) is drawn at (120, 60), or at (110, 70) when flag 4 swaps width and height.
            if (this.attachedSprite != null && this.pendingSteps != 0 && this.spriteVariant >= 0 && this.lastScreenX > 0 && this.lastScreenY > 0) {
                this.attachedSprite.advance();
                int[] rect = new int[4];
                this.attachedSprite.sheet.getFrameRect(0, 0, rect, 0);
                int height = rect[3];
                int width = rect[2];
                int baseX = this.lastScreenX;
                int baseY = this.lastScreenY;
                int drawX;
                int drawY;
                // flag 4 means the sprite is drawn rotated
                if ((this.screenFlags & 4) != 0) {
                    drawX = baseX + height / 2;
                    drawY = baseY + width / 2;
                } else {
                    drawX = baseX + width / 2;
                    drawY = baseY + height / 2;
                }
                this.attachedSprite.drawWithFlags(graphics, drawX, drawY, this.screenFlags);
            }
        }
        this.lastScreenX = -100;
        this.lastScreenY = -100;
        drawSkillIcons(graphics, x, y);
        // A preview also advances the unit's skill effects.
        if (preview) {
            updateSkills();
        }
    }

    final boolean hasVisibleOverlay() {
        // Stored setting 5 equal to 2 hides all overlays, and a dead unit never shows one.
        if (MenuScreen.getStored(5) == 2) {
            return false;
        }
        return state != 6 && overlay != null;
    }

    final void render(Graphics graphics, int x, int y) {
        // The draw order sets the layering. Skill effects, icon 34 and the selection mark go under
        // the unit; its overlay and effects go over it, and the no-mana warning goes on top.
        drawSkills(graphics, x, y);
        Game.drawIcon(graphics, 34, x, y);
        drawSelection(graphics, x, y);
        drawUnit(graphics, x, y, false);
        if (hasVisibleOverlay()) {
            overlay.drawSelf(graphics);
            bounds = Clock.merge(bounds, overlay.bounds);
            if (pendingHitCount > 0) {
                pendingHitCount--;
            }
        }
        drawEffects(graphics, x, y);
        if (controlled && shakeTicks > 0) {
            Game.sprites.draw(graphics, 100, x - 25, y - 70 + shakeTicks * 3, 0);
            shakeTicks--;
        }
    }

    final void drawName(Graphics graphics, int x, int y) {
        drawNameAt(graphics, x, y, true);
    }

    final void drawNameAt(Graphics graphics, int x, int y, boolean withBanner) {
        // The label is drawn for the hovered unit always, and for other units unless stored
        // setting 3 is 2.
        if (hoverTarget == this || MenuScreen.getStored(3) != 2) {
            // Later checks override earlier ones: self or team colour, pkMode 2, hostile outline,
            // same-side threat colour, and pkMode 0 last. A unit with pkMode 0 therefore always
            // gets that one colour.
            int color = 16777215;
            int outline = 4013373;
            if (controlled || isTeamMember()) {
                color = 8454143;
                outline = 0;
                if (isTeamMember()) {
                    color = 15794032;
                    outline = 0;
                }
            }
            if (pkMode == 2) {
                color = 13158400;
            }
            if (Entity.isHostile(this) && pkMode != 0) {
                color = 16777215;
                outline = 10813440;
            }
            if (Game.hero.side == side) {
                if (threatLevel <= 10 && threatLevel > 0) {
                    color = 14443620;
                } else if (threatLevel > 10) {
                    color = 16711680;
                }
            }
            if (pkMode == 0) {
                color = 4829257;
            }
            if (bannerText != null && withBanner) {
                // The banner sits 98 pixels plus Game.nameOffset above the unit.
                int bannerOffset = -98 - Game.nameOffset;
                UiPainter.drawShadowedText(graphics, bannerText, x, y + bannerOffset, bannerX, bannerY);
            }
            String label = this.name;
            if (teamRole == 2) {
                label = (new StringBuffer()).append(Game.text(545)).append(this.name).toString();
            }
            int offsetY = 0;
            // Without the banner the name is drawn at y itself; with it, 98 pixels up.
            if (withBanner) {
                offsetY = -98;
            }
            UiPainter.drawShadowedText(graphics, label, x, y + offsetY, color, outline);
            if (badgeIcon != -1) {
                // The badge goes left of the centred label by half the label's width plus 30: a
                // 60-pixel label at x 200 puts the badge at x 140.
                int halfWidth = Game.font.substringWidth(label, 0, label.length()) / 2;
                ImageCache.getSprite(27).draw(badgeIcon, x - halfWidth - 30, y - 98, 0);
            }
            // The overlay's own label shows only for the hovered unit, and only when setting 5 is
            // 0.
            if (withBanner && overlay != null && MenuScreen.getStored(5) == 0) {
                if (hoverTarget == this) {
                    overlay.drawLabel(graphics, color, outline);
                } else {
                    MenuScreen.getStored(3);
                }
            }
        }
    }

    private void syncOverlay() {
        // Moves the overlay with the unit and advances its animation, then offsets it. shiftX is
        // mirrored when flags is 1, so with shiftX 10 at x 100 it sits at 90 rather than 110;
        // shiftY always lifts it.
        if (overlay != null && overlay.sprite != null) {
            overlay.offsetX = offsetX;
            overlay.offsetY = offsetY;
            overlay.flags = flags;
            overlay.direction = direction;
            overlay.tick();
            overlay.advanceFrame();
            if (overlay.flags == 1) {
                overlay.offsetX -= overlay.shiftX;
            } else {
                overlay.offsetX += overlay.shiftX;
            }
            overlay.offsetY -= overlay.shiftY;
        }
    }

    final void update() {
        syncOverlay();
        // A dead unit holds the last frame of the death animation.
        if (state == 6) {
            setAction(actionForState(6));
            frameIndex = sprite.getFrameCount(action) - 1;
        }
        // A unit found dead outside the dying state goes straight to dead without the animation
        // and loses its buffs.
        if (isDead() && state != 5) {
            setState(6);
            clearBuffs();
        }
        // Walking goes on while a move is running, and the unit idles when it ends. Dying and
        // casting play once, then switch to dead or to idle.
        if (state == 2 || state == 3) {
            if (isMoving()) {
                stepMove();
                applyMove();
            } else {
                setState(0);
            }
            stepFrame(true);
        } else if (state == 5) {
            stepFrame(false);
            if (isAnimEnd()) {
                setState(6);
                clearBuffs();
            }
        } else if (state == 4) {
            stepFrame(false);
            if (isAnimEnd()) {
                setState(0);
            }
        } else if (state != 6) {
            stepFrame(true);
        }
        updateSkills();
        updateBounds();
    }

    private static void onHeroDied() {
        // Runs when the hero's death animation ends. It marks the hero dead and shows dialog 23
        // unless flag 29 is set, then ends any duel and resets the hero before Game.onHeroDeath.
        Game.hero.setState(6);
        if (!Game.hasFlag(29)) {
            Game.showDialog(23);
        }
        MapUnit hero = Game.hero;
        hero.resetDuel();
        Game.hero.reset();
        Game.onHeroDeath();
    }

    private static boolean pickNearby(Vector vector, boolean hostileOnly) {
        // Chooses the closest unit in the list within 48 pixels of the hero that qualifies:
        // visible, on the current map, not controlled, alive, not hidden, and interactive if an
        // NPC. hostileOnly also requires hostility. It returns false when none qualifies, which
        // lets the caller try the next list.
        Entity nearest = null;
        for (int i = 0; i < vector.size(); i++) {
            Entity candidate;
            if ((candidate = (Entity) vector.elementAt(i)) == null || !Game.visibleUnits.contains(candidate) || candidate.mapId != Game.currentMapId || candidate.controlled || candidate.isDead() || candidate.hidden || candidate.isNpc() && !((UnitSprite) candidate).isInteractive() || !Game.hero.isWithin(candidate.offsetX, candidate.offsetY, 48) || (!hostileOnly || !Entity.isHostile(candidate)) && hostileOnly) {
                continue;
            }
            if (nearest == null) {
                nearest = candidate;
                continue;
            }
            // Ties keep the earlier unit, since only a strictly smaller distance replaces it.
            if (Game.hero.distanceSquared(nearest.offsetX, nearest.offsetY) > Game.hero.distanceSquared(candidate.offsetX, candidate.offsetY)) {
                nearest = candidate;
            }
        }

        if (nearest == null) {
            return false;
        }
        hoverTarget = nearest;
        SpriteActor npc;
        // This test finishes an NPC walk: the path is used up, an order type is set and the hero
        // is within 24 pixels.
        if (nearest != null && hoverTarget.isNpc() && autoMove && (npc = (UnitSprite) hoverTarget) != null && Game.hero != null && pathRemaining < 0 && orderType != 0 && Game.hero.isWithin(npc.offsetX, npc.offsetY, 24)) {
            Game.interactTarget = hoverTarget;
            if (orderType != 3) {
                Game.startTalk();
            }
            autoMove = false;
            orderType = 0;
            Game.clearPathMarker();
        }
        return true;
    }

    private static boolean checkEvents() {
        // An event found nearby is kept while the hero stays within 48 pixels, and no other event
        // is checked meanwhile, so each event fires once per approach. The method always returns
        // false.
        if (Game.nearbyEvent != null) {
            if (!Game.hero.isWithin(Game.nearbyEvent.offsetX, Game.nearbyEvent.offsetY, 48)) {
                Game.nearbyEvent = null;
                return false;
            }
        } else {
            // Every enabled kind-4 object within 48 pixels is handled in list order, each one
            // overwriting nearbyEvent. Kind 1 enters the event (a request in mode 0, directly
            // otherwise) and kind 2 sends a trigger. Other kinds trigger at once or after a
            // confirmation.
            for (int i = 0; i < Game.eventObjects.size(); i++) {
                SpriteActor actor;
                if ((actor = (SpriteActor) Game.eventObjects.elementAt(i)).actorType == 4 && actor != null && Game.hero.isWithin(actor.offsetX, actor.offsetY, 48) && ((StatusEntry) actor).enabled) {
                    if ((Game.nearbyEvent = (StatusEntry) actor).kind == 1) {
                        if (Game.eventMode == 0) {
                            Game.net.sendEventEnter(Game.nearbyEvent.eventId);
                            Game.setScreen(Game.STATE_WORLD);
                        } else {
                            Game.enterEvent();
                        }
                        continue;
                    }
                    if (Game.nearbyEvent.kind == 2) {
                        Game.net.sendEventTrigger(Game.nearbyEvent.eventId);
                        continue;
                    }
                    StatusEntry event;
                    int bracketed;
                    // a label fully wrapped in 【】 needs no confirmation
                    if ((event = Game.nearbyEvent).name != null && !event.name.equals("")) {
                        int open = event.name.indexOf("【");
                        int close = event.name.indexOf("】");
                        if (open == 0 && close == event.name.length() - 1 && close > open) {
                            bracketed = 0;
                        } else {
                            bracketed = 1;
                        }
                    } else {
                        // An empty or missing name also needs no confirmation.
                        bracketed = 0;
                    }
                    if (bracketed == 0) {
                        Game.triggerEvent();
                        continue;
                    }
                    // When the event is not ready, screen 20 opens instead of the confirmation.
                    if (!Game.eventReady) {
                        Game.setScreen(20);
                        continue;
                    }
                    if (Game.confirmEvent()) {
                        Game.prepareEvent();
                        Game.triggerEvent();
                    }
                }
            }

        }
        return false;
    }

    public static void showStatChange(int total, boolean alternate) {
        // Example: a last total of 100 and a new total of 130 shows the prefix with +30, and a new
        // total of 90 shows -10. An unchanged total shows nothing, and the first call compares
        // with 0.
        String prefix = Game.text(487);
        int delta;
        if (alternate) {
            prefix = Game.text(494);
            delta = total - lastTotalAlt;
            lastTotalAlt = total;
        } else {
            delta = total - lastTotal;
            lastTotal = total;
        }
        if (delta != 0) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(prefix);
            if (delta > 0) {
                buffer.append((new StringBuffer()).append("+").append(delta).append("").toString());
            } else {
                buffer.append((new StringBuffer()).append(delta).append("").toString());
            }
            Game.showMessage(buffer.toString(), true);
        }
    }

    static boolean isInputSecondary() {
        return (inputFlags & 2) != 0;
    }

    static boolean isInputPrimary() {
        return (inputFlags & 1) != 0;
    }

    private void attackDefault() {
        HeroSkill skill;
        // Falls back to the basic attack when no default skill is set.
        if ((skill = HeroSkill.defaultSkill()) == null) {
            skill = HeroSkill.get(HeroSkill.basicAttackId());
        }
        useSkill(skill);
    }

    private void interact() {
        // With no target, the first call only selects one, and a later call acts on it by its
        // kind. Kind 0 attacks a hostile unit when idle, or else opens the player menu unless a
        // duel runs. Kind 1 attacks when idle and hostile. A talkable NPC more than 48 pixels away
        // is walked to with walkToTarget set, so the end of the path calls interact again and
        // talks.
        if (null == hoverTarget) {
            hoverTarget = findTargets();
            return;
        }
        waitingForPath = false;
        switch (hoverTarget.actorType) {
        case 0:
            if (Entity.isHostile(hoverTarget)) {
                if (state == 0) {
                    attackDefault();
                }
                return;
            }
            Game.interactTarget = hoverTarget;
            if (!inDuel()) {
                Game.openPlayerMenu(0);
                return;
            }
            break;

        case 1:
            if (state == 0 && Entity.isHostile(hoverTarget)) {
                attackDefault();
                return;
            }
            break;

        case 2:
            if (((UnitSprite) hoverTarget).isTalkable() && !((UnitSprite) hoverTarget).hidden && !isWithin(hoverTarget.offsetX, hoverTarget.offsetY, 48)) {
                Game.findPath(hoverTarget.offsetX, hoverTarget.offsetY, false);
                Game.walkToTarget = true;
                setState(2);
                return;
            }
            Game.interactTarget = hoverTarget;
            Game.startTalk();
            autoMove = false;
            Game.clearPathMarker();
            break;

        default:
            break;
        }
    }

    static boolean selectTarget(Entity candidate) {
        // Accepts only a live unit other than the hero on the hero's map. A null or refused
        // candidate returns false and leaves the old target in place.
        if (candidate != null && candidate.mapId == Game.hero.mapId && candidate != Game.hero && !candidate.isDead()) {
            hoverTarget = candidate;
            return true;
        } else {
            return false;
        }
    }

    static void clearTarget() {
        hoverTarget = null;
        Game.interactTarget = null;
    }

    private static Entity findTargets() {
        // Gathers candidates by modeId and hands them to nextTarget, so repeated calls cycle the
        // selection.
        Vector candidates = new Vector();
        if (modeId != 2) {
            for (int i = 0; i < Entity.monsters.size(); i++) {
                Entity entity;
                if ((entity = (Entity) Entity.monsters.elementAt(i)) != null && (Entity.isHostile(entity) || modeId != 1) && entity.isVisible() && !entity.isDead() && !entity.hidden) {
                    candidates.addElement(entity);
                }
            }

        }
        for (int i = 0; i < Game.visibleUnits.size(); i++) {
            SpriteActor actor;
            if ((actor = (SpriteActor) Game.visibleUnits.elementAt(i)).isPlayer()) {
                MapUnit unit = (MapUnit) actor;
                if (modeId != 1 && unit != null && (Entity.isHostile(unit) || modeId != 2) && unit.isVisible() && !unit.isDead() && unit != Game.hero && !unit.hidden) {
                    candidates.addElement(unit);
                }
            }
        }

        if (modeId == 0) {
            for (int i = 0; i < Entity.npcs.size(); i++) {
                Entity entity;
                if ((entity = (Entity) Entity.npcs.elementAt(i)).isVisible() && ((UnitSprite) entity).isInteractive() && !entity.hidden) {
                    candidates.addElement(entity);
                }
            }

        }
        return nextTarget(candidates);
    }

    // Cycles to the next candidate after the current target, ordered by distance to the hero.
    private static Entity nextTarget(Vector vector) {
        int size = vector.size();
        int index = -1;
        // Stays -1 when the current target is not among the candidates, which makes the search
        // pick the nearest one.
        long currentKey = -1L;
        if (size > 0) {
            long[] keys = new long[size];
            for (int i = 0; i < size; i++) {
                SpriteActor actor;
                if ((actor = (Entity) vector.elementAt(i)) != null) {
                    int dx = Game.hero.offsetX - actor.offsetX;
                    int dy = Game.hero.offsetY - actor.offsetY;
                    // squared distance, with the index breaking ties
                    keys[i] = (dx * dx + dy * dy) * size + i;
                    if (hoverTarget == actor) {
                        currentKey = keys[i];
                    }
                }
            }

            // Example: squared distances 100, 25 and 100 with size 3 give keys 300, 76 and 302.
            // With the target at key 300 the next is 302. From 302 nothing larger exists, so the
            // search wraps to the lowest key, 76.
            long after = currentKey;
            long[] sortKeys = keys;
            int best = -1;
            int length = sortKeys.length;
            // Keys of 27000000 or more are never chosen by this pass, only by the wrap-around
            // below.
            long bestKey = 27000000L;
            for (int i = 0; i < length; i++) {
                if (sortKeys[i] > after && sortKeys[i] < bestKey) {
                    best = i;
                    bestKey = sortKeys[i];
                }
            }

            if (best == -1) {
                long lowest = sortKeys[0];
                for (int i = 0; i < length; i++) {
                    if (sortKeys[i] <= lowest) {
                        best = i;
                        lowest = sortKeys[i];
                    }
                }

            }
            index = best;
        }
        if (index >= 0 && index < size) {
            return (Entity) vector.elementAt(index);
        } else {
            return null;
        }
    }

    static void updateHero(boolean inputEnabled) {
        MapUnit hero;
        // Auto actions run only while the hero lives.
        if (!(hero = Game.hero).isDead()) {
            Entity.tryAutoAction(0);
            Entity.tryAutoAction(1);
        }
        // Dying plays out first, and its last frame triggers onHeroDied.
        if (hero.state == 5) {
            hero.stepFrame(false);
            if (hero.isAnimEnd()) {
                onHeroDied();
            }
        } else {
            // A dead hero whose health is above 0 again stands up.
            if (hero.state == 6 && hero.getHealth() > 0) {
                hero.setState(0);
            }
            // With flag 30 set, a dead hero is revived after 8000 ms: its HP back, it stands up
            // on the next frame (the server's UNIT_HP of the revive gives the values it keeps).
            if (hero.isDead() && Game.hasFlag(30) && GameThread.now() - Game.deathTime > 8000L) {
                hero.setHealth(hero.attributes[14]);
            } else {
                hero.stepFrame(true);
            }
            hero.syncOverlay();
            hero.updateSkills();
            hero.updateBounds();
        }
        boolean handleInput = inputEnabled;
        // The tutorial steps must be done in order: left, right, up, down, each by its keys or by
        // a press on that side of the hero on screen. A satisfied step forces one move even with
        // input off and shows the next guide step. After the fourth, the server is told and the
        // tutorial ends.
        if (Game.tutorialActive && !Game.hasFlag(10)) {
            Entity.forceMove = false;
            int screenX = Game.hero.offsetX - Game.cameraX;
            int screenY = Game.hero.offsetY - Game.cameraY;
            if (!Game.tutorialSteps[0] && (Game.isKeyPressed(4112) || Game.pressX != -1 && Game.pressX < screenX)) {
                Entity.forceMove = true;
                Game.tutorialSteps[0] = true;
                Game.tutorialArrow = 1;
                Game.showGuideStep(7, true);
                handleInput = true;
            } else if (Game.tutorialSteps[0] && !Game.tutorialSteps[1] && (Game.isKeyPressed(8256) || Game.pressX != -1 && Game.pressX > screenX)) {
                Entity.forceMove = true;
                Game.tutorialSteps[1] = true;
                Game.tutorialArrow = 2;
                Game.showGuideStep(5, true);
                handleInput = true;
            } else if (Game.tutorialSteps[1] && !Game.tutorialSteps[2] && (Game.isKeyPressed(16388) || Game.pressY != -1 && Game.pressY < screenY)) {
                Entity.forceMove = true;
                Game.tutorialSteps[2] = true;
                Game.tutorialArrow = 3;
                Game.showGuideStep(8, true);
                handleInput = true;
            } else if (Game.tutorialSteps[2] && !Game.tutorialSteps[3] && (Game.isKeyPressed(33024) || Game.pressY != -1 && Game.pressY > screenY)) {
                Entity.forceMove = true;
                Game.tutorialArrow = -1;
                Game.tutorialSteps[3] = true;
                handleInput = true;
            }
            Game.tutorialDone = true;
            for (int step = 0; step < 4; step++) {
                if (!Game.tutorialSteps[step]) {
                    Game.tutorialDone = false;
                    break;
                }
            }

            if (Game.tutorialDone) {
                Game.net.sendTutorialStep(2);
                Game.tutorialActive = false;
            }
        }
        // A target that died or vanished is dropped, and any order toward it ends. The exception
        // is a released skill (order mode 3) that is still playing.
        if (hoverTarget != null && (hoverTarget.isDead() || !hoverTarget.isVisible()) && orderMode != 3) {
            hoverTarget = null;
            if (orderMode != 0) {
                Game.hero.cancelOrder();
            }
        }
        MapUnit current = Game.hero;
heroState:
        {
            // Casting and post-cast states run the order, and dead pins the last frame. A channel
            // ends on any direction key, and other states go idle when their animation ends.
            if (current.state != 0 && current.state != 2) {
                if (current.state != 4 && current.state != 7) {
                    if (current.state == 6) {
                        current.setAction(current.actionForState(6));
                        current.frameIndex = current.sprite.getFrameCount(current.action) - 1;
                    } else if (current.state == 8) {
                        int dirX = 0;
                        int dirY = 0;
                        if (Game.isKeyDown(KEY_LEFT) || Game.isKeyPressed(KEY_LEFT) || Game.isKeyRepeated(KEY_LEFT)) {
                            dirX = -1;
                        } else if (Game.isKeyDown(KEY_RIGHT) || Game.isKeyPressed(KEY_RIGHT) || Game.isKeyRepeated(KEY_RIGHT)) {
                            dirX = 1;
                        }
                        if (Game.isKeyDown(KEY_UP) || Game.isKeyPressed(KEY_UP) || Game.isKeyRepeated(KEY_UP)) {
                            dirY = -1;
                        } else if (Game.isKeyDown(KEY_DOWN) || Game.isKeyPressed(KEY_DOWN) || Game.isKeyRepeated(KEY_DOWN)) {
                            dirY = 1;
                        }
                        if (dirX != 0 || dirY != 0) {
                            Game.hero.stopChannel(true);
                        }
                    } else if (current.isAnimEnd()) {
                        current.setState(0);
                    }
                } else {
                    // When the cast animation ends the hero enters post-cast. Without auto attack
                    // or auto target, the order ends there.
                    if (current.state == 4 && current.isAnimEnd()) {
                        current.setState(7);
                        if (!Game.autoAttack && !Game.autoTarget) {
                            current.cancelOrder();
                        }
                    }
                    current.processOrder(handleInput);
                    // Any direction key turns auto targeting off.
                    if (Game.autoTarget && handleInput) {
                        int dirX = 0;
                        int dirY = 0;
                        if (Game.isKeyDown(KEY_LEFT) || Game.isKeyPressed(KEY_LEFT) || Game.isKeyRepeated(KEY_LEFT)) {
                            dirX = -1;
                        } else if (Game.isKeyDown(KEY_RIGHT) || Game.isKeyPressed(KEY_RIGHT) || Game.isKeyRepeated(KEY_RIGHT)) {
                            dirX = 1;
                        }
                        if (Game.isKeyDown(KEY_UP) || Game.isKeyPressed(KEY_UP) || Game.isKeyRepeated(KEY_UP)) {
                            dirY = -1;
                        } else if (Game.isKeyDown(KEY_DOWN) || Game.isKeyPressed(KEY_DOWN) || Game.isKeyRepeated(KEY_DOWN)) {
                            dirY = 1;
                        }
                        if (dirX != 0 || dirY != 0) {
                            Game.autoTarget = false;
                        }
                    }
                }
            } else if (orderMode == 1 && !current.noPendingSteps()) {
                current.processOrder(handleInput);
            } else {
                if (!current.isMoving()) {
                    if (autoMove) {
                        // Any of these keys ends the auto walk and removes its marker.
                        if (handleInput && (Game.isKeyDown(KEY_ANY) || Game.isKeyPressed(KEY_ANY) || Game.isKeyDown(65536) || Game.isKeyPressed(65536) || Game.isKeyDown(1) || Game.isKeyPressed(1))) {
                            autoMove = false;
                            Game.clearPathMarker();
                        }
                        if (pathRemaining < 0) {
                            autoMove = false;
                            current.setOverlayMode(0);
                            // The marker is cleared only when the path belongs to this map or no
                            // map is recorded.
                            if (Game.pathMapId == -1 || Game.pathMapId == Game.currentMapId) {
                                Game.clearPathMarker();
                            }
                            if (Game.walkToTarget) {
                                current.interact();
                                Game.walkToTarget = false;
                            }
                            break heroState;
                        }
                        if (current.state == 0) {
                            current.setState(2);
                        }
                        // Path nodes are tiles, and the hero walks to the tile centre, so node (3,
                        // 5) becomes (84, 132).
                        int nodeX = Game.path.getPathX(pathRemaining);
                        int nodeY = Game.path.getPathY(pathRemaining);
                        int destX = nodeX * 24 + 12;
                        int destY = nodeY * 24 + 12;
                        current.moveTo(destX, destY, current.computeCost(current.offsetX, current.offsetY, destX, destY));
                        current.setState(2);
                        pathRemaining--;
                    } else if (!current.hasBuff(8) && !current.hasBuff(16) && (Game.isKeyDown(KEY_ANY) || Game.isKeyPressed(KEY_ANY) || Entity.forceMove || Game.isKeyRepeated(KEY_ANY)) && handleInput) {
                        Entity.forceMove = false;
                        int dirX = 0;
                        int dirY = 0;
                        if (!Game.tutorialActive || Game.hasFlag(10)) {
                            if (Game.isKeyDown(KEY_LEFT) || Game.isKeyPressed(KEY_LEFT) || Game.isKeyRepeated(KEY_LEFT)) {
                                dirX = -1;
                            } else if (Game.isKeyDown(KEY_RIGHT) || Game.isKeyPressed(KEY_RIGHT) || Game.isKeyRepeated(KEY_RIGHT)) {
                                dirX = 1;
                            }
                            if (Game.isKeyDown(KEY_UP) || Game.isKeyPressed(KEY_UP) || Game.isKeyRepeated(KEY_UP)) {
                                dirY = -1;
                            } else if (Game.isKeyDown(KEY_DOWN) || Game.isKeyPressed(KEY_DOWN) || Game.isKeyRepeated(KEY_DOWN)) {
                                dirY = 1;
                            }
                        } else {
                            // tutorial: on-screen arrow buttons
                            if (Game.isKeyDown(KEY_LEFT) || Game.isKeyPressed(KEY_LEFT) || Game.tappedIn(216, 149, 50, 31)) {
                                dirX = -1;
                            } else if (Game.isKeyDown(KEY_RIGHT) || Game.isKeyPressed(KEY_RIGHT) || Game.tappedIn(371, 150, 50, 31)) {
                                dirX = 1;
                            }
                            if (Game.isKeyDown(KEY_UP) || Game.isKeyPressed(KEY_UP) || Game.tappedIn(293, 89, 50, 31)) {
                                dirY = -1;
                            } else if (Game.isKeyDown(KEY_DOWN) || Game.isKeyPressed(KEY_DOWN) || Game.tappedIn(293, 220, 50, 31)) {
                                dirY = 1;
                            }
                        }
                        if (dirX != 0 || dirY != 0) {
                            Game.autoTarget = false;
                        }
                        if (dirX != 0 || dirY != 0) {
                            // A manual step cancels any skill on the server.
                            Game.net.sendSkill(-1, -1, (short) -1, (short) -1);
                            // The default step is one 24-pixel tile. If the point 5 pixels across
                            // and 3 vertically ahead lies on a shaped tile (1 to 20), routeTable
                            // replaces the step, using the vertical entry for diagonal moves.
                            int offsetX = dirX * 24;
                            int offsetY = dirY * 24;
                            int shape;
                            if ((shape = tileShape(current.offsetX + dirX * 5, current.offsetY + dirY * 3)) >= 1 && shape <= 20) {
                                int route = -1;
                                if (dirY != 0) {
                                    route = dirY == 1 ? 1 : 0;
                                } else if (dirX != 0) {
                                    route = dirX == 1 ? 3 : 2;
                                }
                                if (route != -1) {
                                    byte[] step;
                                    offsetX = (step = routeTable[shape - 1][route])[0];
                                    offsetY = step[1];
                                }
                            }
                            int nextX = current.offsetX + offsetX;
                            int nextY = current.offsetY + offsetY;
                            // The probe leads the move by 5 pixels across and 3 vertically, and
                            // the same lead is taken off again before moving.
                            int probeX = nextX + dirX * 5;
                            int probeY = nextY + dirY * 3;
                            int spareX = 0;
                            int spareY = 0;
                            int adjustY = 0;
                            int adjustX = 0;
                            int probeShape;
                            switch (probeShape = tileShape(probeX, probeY)) {
                            case -1:
                                break;

                            case 0: {
                                // free tile: snap to its edge, then slide around a blocked corner
                                if (dirX == 1) {
                                    // Example: moving right, a probe at x 130 snaps back to 119,
                                    // the last pixel of the tile before it. Moving left, it snaps
                                    // to 144, the first pixel of the tile after it.
                                    adjustX = -(probeX % 24 + 1);
                                } else if (dirX == -1) {
                                    adjustX = 24 - probeX % 24;
                                }
                                if (dirY == 1) {
                                    adjustY = -(probeY % 24 + 1);
                                } else if (dirY == -1) {
                                    adjustY = 24 - probeY % 24;
                                }
                                int edgeX = probeX + adjustX;
                                int edgeY = probeY + adjustY;
                                int tileX = edgeX / 24;
                                int tileY = edgeY / 24;
                                int[] slide = new int[2];
                                // On a diagonal with the vertical neighbour blocked, the slide is
                                // horizontal. With it open, the slide is vertical. With both
                                // neighbours blocked, there is no slide.
                                if (dirX != 0 && dirY != 0) {
                                    boolean verticalBlocked = Entity.isBlockedTile(tileX, tileY + dirY);
                                    boolean horizontalBlocked = Entity.isBlockedTile(tileX + dirX, tileY);
                                    if (!verticalBlocked || !horizontalBlocked) {
                                        if (verticalBlocked) {
                                            slide[0] = dirX * 24;
                                        } else {
                                            slide[1] = dirY * 24;
                                        }
                                    }
                                } else if (dirX != 0) {
                                    int lean;
                                    if ((lean = sideStep(tileX, tileY, true)) > 0) {
                                        slide[1] = 24;
                                    } else if (lean < 0) {
                                        slide[1] = -24;
                                    } else {
                                        slide[1] = 0;
                                    }
                                } else if (dirY != 0) {
                                    int lean;
                                    if ((lean = sideStep(tileX, tileY, false)) > 0) {
                                        slide[0] = 24;
                                    } else if (lean < 0) {
                                        slide[0] = -24;
                                    } else {
                                        slide[0] = 0;
                                    }
                                }
                                probeX = edgeX + slide[0];
                                probeY = edgeY + slide[1];
                                break;
                            }

                            default: {
                                byte[] none = {
                                    0, 0
                                };
                                // Shaped tiles pin the probe to the shape's anchor inside its
                                // tile, and other values pin it to the tile's corner.
                                byte[] anchor = probeShape >= 1 && probeShape <= 20 ? tileRanges[probeShape - 1] : none;
                                probeX = probeX / 24 * 24 + anchor[0];
                                probeY = probeY / 24 * 24 + anchor[1];
                                break;
                            }
                            }
                            // The move happens only if the final probe pixel is open.
                            if (!Entity.isBlockedPixel(probeX, probeY)) {
                                current.moveTo(probeX - dirX * 5, probeY - dirY * 3);
                            }
                        }
                    } else if (handleInput && Game.pressX != -1 && InventoryMenu.tappedSlot() < 0) {
                        current.tapAt(Game.pressX + Game.cameraX, Game.pressY + Game.cameraY);
                    } else if (current.state == 2) {
                        current.setState(0);
                    }
                }
                if (current.isMoving()) {
                    current.stepMove();
                    current.applyMove();
                    // While walking, unless heading to an interaction or keeping a target, the
                    // nearest unit becomes the target. In mode 0 NPCs are tried first, then
                    // players, then monsters.
                    if (!Game.walkToTarget && (!Game.keepTarget || hoverTarget == null)) {
                        switch (modeId) {
                        case 0:
                            if (!pickNearby(Entity.npcs, false) && !pickNearby(Entity.players, false)) {
                                pickNearby(Entity.monsters, false);
                            }
                            break;

                        case 1:
                            pickNearby(Entity.monsters, true);
                            break;

                        case 2:
                            pickNearby(Entity.players, true);
                            break;

                        default:
                            break;
                        }
                    }
                    checkEvents();
                }
            }
        }
        // This key acts on the target unless a cast is running.
        if (handleInput && current.state != 4 && Game.isKeyPressed(65536)) {
            current.interact();
        }
        // the left soft key opens the chat list (state 49)
        if (handleInput && Game.isKeyPressed(131072)) {
            ChatScreen.open();
        }
        // key 9 turns the bar to its other row (handleShortcut reads 1-8)
        if (handleInput && Game.numberKey() == 9) {
            InventoryMenu.page = 1 - InventoryMenu.page;
            Game.skillBarDirty = 3;
        }
        // a skill pressed while the hero was busy goes once it is free and the global cooldown over
        if (queuedSkill != null && (current.state == 0 || current.state == 7) && GameThread.now() - lastOrderTime > HeroSkill.globalCooldown) {
            HeroSkill queued = queuedSkill;
            queuedSkill = null;
            current.useSkill(queued);
        }
        if (handleInput && current.handleShortcut()) {
            Game.skillBarDirty = 3;
        }
        // Auto targeting first replaces a missing or friendly target. Mode 0 tries hostile
        // monsters, then hostile players, and restores the mode afterwards. An idle hero with a
        // hostile target then uses the auto skill.
        if (Game.autoTarget) {
            if (hoverTarget == null || !Entity.isHostile(hoverTarget)) {
                byte savedMode;
                if ((savedMode = modeId) == 0) {
                    modeId = 1;
                    if ((hoverTarget = findTargets()) == null || !Entity.isHostile(hoverTarget)) {
                        modeId = 2;
                        hoverTarget = findTargets();
                    }
                    modeId = savedMode;
                } else {
                    hoverTarget = findTargets();
                }
            }
            if (hoverTarget != null && Game.hero.state == 0 && Entity.isHostile(hoverTarget)) {
                Game.hero.useSkill(HeroSkill.autoSkill());
            }
        }
        // This key clears the server skill and, when the hero stands, cycles the target; a running
        // channel is left alone.
        if (handleInput && Game.isKeyPressed(1)) {
            Game.net.sendSkill(-1, -1, (short) -1, (short) -1);
            if (!current.isMoving()) {
                hoverTarget = findTargets();
                if (Game.hero.state != 8) {
                    Game.hero.setState(0);
                }
            }
        }
        // From here the position goes out at most once per 2000 ms.
        sendPosition(true);
    }

    /**
     * A tap on the map at world pixel (x, y) while the hero stands: a unit within the tap's tile
     * becomes the target, and a second tap on it acts on it (interact: talk, walk to it, attack,
     * the player menu); a tap elsewhere walks there along a path, marked until arrival.
     */
    private void tapAt(int x, int y) {
        // The tap tests a 24-pixel box around the point. When several units overlap it, the last
        // one in the list wins.
        int[] spot = {x - 12, y - 12, x + 12, y + 12};
        Entity hit = null;
        for (int i = 0; i < Game.visibleUnits.size(); i++) {
            SpriteActor actor = (SpriteActor) Game.visibleUnits.elementAt(i);
            if (actor.actorType < 3 && actor != this && actor.overlaps(spot)) {
                hit = (Entity) actor;
            }
        }
        if (hit != null && hit == hoverTarget) {
            interact();
        } else if (!selectTarget(hit) && Game.findPath(x, y, true)) {
            setState(2);
        }
    }

    static void sendPosition(boolean throttled) {
        int[] lastSent;
        // Nothing is sent while the hero has not moved since the last report, within 2000 ms of it
        // when throttled, or while it stands on a blocked pixel.
        if ((lastSent = Game.lastSentPos)[0] == Game.hero.offsetX && lastSent[1] == Game.hero.offsetY) {
            return;
        }
        if (throttled && GameThread.now() - Game.lastSendTime < 2000L) {
            return;
        }
        int heroX = Game.hero.offsetX;
        int heroY = Game.hero.offsetY;
        if (Entity.isBlockedPixel(heroX, heroY)) {
            return;
        } else {
            Game.net.sendMove((short) heroX, (short) heroY);
            markPositionSent();
            return;
        }
    }

    static void markPositionSent() {
        // Records the report so sendPosition can skip repeats and time its throttle.
        Game.lastSentPos[0] = Game.hero.offsetX;
        Game.lastSentPos[1] = Game.hero.offsetY;
        Game.sendCounter = 0;
        Game.lastSendTime = GameThread.now();
    }

    private boolean handleShortcut() {
        int slot;
        // Number keys 1..8 map to slots 0..7, as a tap on the slot does. The highlight index uses
        // a stride of 7, so slot 7 shares an index with slot 0 of the next page.
        if ((slot = Game.numberKey() - 1) < 0 && (slot = InventoryMenu.tappedSlot()) < 0 || slot > 7) {
            return false;
        }
        Game.highlightSlot(InventoryMenu.page * 7 + slot);
        int entry;
        // An empty slot holds -1 or 0.
        if ((entry = InventoryMenu.slotGrid[InventoryMenu.page][slot]) == -1 || entry == 0) {
            return false;
        }
        // the high bits tell a skill, an item or an action apart
        if ((entry & 0x80000000) != 0) {
            int skillId;
            HeroSkill skill;
            // 0xfffffff keeps the low 28 bits as the id, so entry 0x80000BB9 names skill 3001.
            if ((skill = HeroSkill.get(skillId = entry & 0xfffffff)) == null) {
                return false;
            }
            if (HeroSkill.isStateSkill(skillId)) {
                if (skillId != Game.hero.lastTileY) {
                    return useSkill(skill);
                }
                return false;
            }
            // The skill starts now only when the hero stands, walks, is in post-cast or is walking
            // into range. Otherwise it is queued if mana suffices and it is not cooling down.
            if (state == 2 || state == 0 || state == 7 || orderMode == 1) {
                // A team skill used while in a team opens dialog 71 to pick the member,
                // remembering the skill and the target.
                if (HeroSkill.isTeamSkill(skill) && Game.teamList.size() != 0) {
                    HeroSkill.pendingSkill = skillId;
                    HeroSkill.setPendingTarget(hoverTarget);
                    Game.showDialog(71);
                    return false;
                }
                if (skill != null && skill.needsConfirm()) {
                    // the confirm runs on the item screen (state 47) only
                    Game.openBag(0, true);
                    ItemGrid.openConfirm(Game.text(481), 21, skill.id);
                    return false;
                } else {
                    return useSkill(skill);
                }
            }
            if (skill.mpCost <= Game.hero.mp && !skill.isCoolingDown()) {
                queuedSkill = skill;
            }
        } else if ((entry & 0x40000000) != 0) {
            GameItem item;
            if ((item = Game.bag.findByType(entry & 0xfffffff)) != null) {
                // Items with attribute 64 cannot be used during a cast.
                if ((state == 4 || state == 7) && item.hasAttribute(64)) {
                    Game.showNotice(Game.text(547));
                    return false;
                }
                // Items with flag 0x4000 are used directly; other items are used on the current
                // target.
                if ((item.flags & 0x4000) == 16384) {
                    ItemGrid.currentItem = item;
                    Game.net.sendUseItem();
                    Companion.setSubMode(1);
                } else {
                    Game.net.sendItemOnTarget(item, hoverTarget);
                }
            }
        } else if ((entry & 0x20000000) != 0) {
            int actionId;
            InventoryMenu.runCommand(actionId = entry & 0xfffffff);
        }
        // Only a started skill returns true, and that makes the caller set skillBarDirty.
        return false;
    }

    boolean hasEffect() {
        // True only for actorType 0 with an effect level of 1 to 4.
        return (actorType != 0 || effectLevel == 0 || effectLevel < 1 || effectLevel > 4) ? false : true;
    }

    final void setEffect(int level, int percent, int unused) {
        // Levels outside 1 to 4 are ignored, and a percent of -1 keeps the previous speed bonus.
        if (level > 4 || level < 1) {
            return;
        }
        effectLevel = level;
        if (percent != -1) {
            effectPercent = percent;
        }
        setAction(0, idleAction());
    }

    final void clearEffect(boolean notify) {
        // Restores the action of the current state. Only the controlled unit reports the end to
        // the server, and only when asked to.
        if (!hasEffect()) {
            return;
        }
        effectLevel = 0;
        effectPercent = 0;
        setAction(actionForState(state));
        if (notify && controlled) {
            Game.net.sendEffectEnd();
        }
    }

    private int[] drawEffect(Graphics graphics, int x, int y, int flags) {
        // Animation ids above 76 are replaced by 73 and the level is printed. The frame counter
        // wraps at the animation's frame count. Any exception draws nothing and returns null;
        // otherwise the drawn frame's bounds are returned.
        try {
            if (!hasEffect()) {
                return null;
            }
            if (effectLevel < 0 || effectLevel >= DrawingConstants.EFFECT_ANIMS.length) {
                return null;
            }
            int animId;
            if ((animId = DrawingConstants.EFFECT_ANIMS[effectLevel]) > 76) {
                animId = 73;
                GameUtils.print((new StringBuffer()).append(Game.text(548)).append(effectLevel).toString());
            }
            SpriteSheet effectAnim;
            if ((effectAnim = ImageCache.getSprite(animId)) == null) {
                return null;
            }
            animFrame++;
            if (animFrame < 0) {
                animFrame = 0;
            } else if (animFrame >= effectAnim.getFrameCount(0)) {
                animFrame = 0;
            }
            StatusReport.counters[3]++;
            if (effectLevel != 0) {
                StatusReport.addSlot(effectLevel);
            }
            effectAnim.drawFrame(graphics, 0, animFrame, x, y, flags, 0, 0);
            int[] rect = new int[4];
            effectAnim.getBounds(rect, 0, animFrame, offsetX, offsetY, flags);
            return rect;
        } catch (Exception e) {
            return null;
        }
    }

    boolean noPendingSteps() {
        return pendingSteps == 0;
    }

    final int attackAction(int index) {
        // Indexes above 2 fall back to 0, so tier 1 with index 2 gives 6 + 24 + 2 = 32.
        if (index > 2) {
            index = 0;
        }
        return 6 + this.tier * 24 + index;
    }

    private int adjustForDirection(int baseAction) {
        // Direction 0 adds 1 and direction 4 subtracts 1, picking the neighbouring id.
        int shift = 0;
        if (direction == 0) {
            shift = 1;
        } else if (direction == 4) {
            shift = -1;
        }
        return baseAction + shift;
    }

    final int idleAction() {
        return adjustForDirection(1 + this.tier * 24);
    }

    final int castAction() {
        return 6 + this.tier * 24;
    }

    private int chantAction() {
        // The idle base id without the direction shift, shown while a cast time runs.
        return 1 + this.tier * 24;
    }

    private int actionForState(int unitState) {
        // Each tier owns 24 ids: idle 1 and walk 4 (both shifted by direction), cast 6, dying and
        // dead 9, post-cast and channel 10. For example, tier 2 walking in direction 0 gives 48 +
        // 4 + 1 = 53.
        switch (unitState) {
        case 0:
        case 1:
            return idleAction();

        case 2:
        case 3: {
            return adjustForDirection(4 + this.tier * 24);
        }

        case 4:
            return castAction();

        case 5:
        case 6: {
            return 9 + this.tier * 24;
        }

        case 7:
        case 8: {
            return 10 + this.tier * 24;
        }

        default:
            return idleAction();
        }
    }

    public final void setBubble(int icon, String text, byte offsetX, byte offsetY, byte style) {
        // The overlay is created on first use and reused after that.
        if (overlay == null) {
            overlay = new Companion();
        }
        overlay.setId(icon);
        overlay.name = text;
        overlay.shiftX = offsetX;
        overlay.shiftY = offsetY;
        overlay.style = style;
    }

    public final void clearBubble() {
        // Hides the overlay by giving it id -1; setBubble must have created it first.
        pendingHitCount = 0;
        overlay.setId(-1);
        Companion.activeIndex = -1;
    }

    private void setOverlayMode(int mode) {
        if (overlay != null) {
            overlay.pendingStep = mode;
        }
    }

    final void resetDuel() {
        // Clears all duel state, including the shared deadline. Duelists, ids and state are
        // static, so a call on any unit clears them.
        duelA = null;
        duelB = null;
        duelAId = 0;
        duelBId = 0;
        duelState = 0;
        eventDeadline = 0L;
        duelX = 0;
        duelY = 0;
        duelText = null;
    }

    final void endDuel() {
        resetDuel();
    }

    static void setDuelists(MapUnit first, MapUnit second) {
        duelA = first;
        duelB = second;
    }

    final void startDuel(MapUnit first, MapUnit second, int firstId, int secondId, int arenaX, int arenaY, int countdown) {
        // Ignored unless the hero is one of the two. countdown is in milliseconds, so 5000 shows
        // 5, and the fight starts when it runs out. Resetting charIndex restarts the typing.
        if (first != Game.hero && second != Game.hero) {
            return;
        }
        setDuelists(first, second);
        duelState = 1;
        setDeadline(countdown);
        duelX = arenaX;
        duelY = arenaY;
        duelAId = firstId;
        duelBId = secondId;
        duelText = (new StringBuffer()).append("").append(countdown / 1000).toString();
        UiPainter.charIndex = 0;
    }

    static boolean inDuel() {
        return duelState != 0;
    }

    final boolean isDueling(MapUnit unit) {
        // Counts only while fighting or during the forfeit countdown. A unit matches either as the
        // same object or by its id.
        boolean fighting = duelState == 2 || duelState == 3;
        return fighting && (duelA == unit || duelAId == unit.entityId || duelB == unit || duelBId == unit.entityId);
    }

    private static void setDeadline(int delay) {
        eventDeadline = GameThread.now() + delay;
    }

    private boolean outOfArena() {
        // The arena is the circle of radius 300 around (duelX, duelY), the same circle that
        // drawArena draws.
        return !isWithin(duelX, duelY, 300);
    }

    final void finishDuel(boolean won) {
        // won is seen from duelA's side. Text 550 shows when this unit is duelA and won, or is the
        // other duelist and did not. State 4 holds until drawDuelText sets the text to null.
        duelText = ((duelA == this) ? won : !won) ? Game.text(550) : Game.text(551);
        UiPainter.charIndex = 0;
        if (duelA != null) {
            duelA.setState(0);
        }
        if (duelB != null) {
            duelB.setState(0);
        }
        duelState = 4;
    }

    final void updateDuel() {
        if (!inDuel()) {
            return;
        }
        long now = GameThread.now();
        switch (duelState) {
        case 1: {
            if (now > eventDeadline) {
                duelState = 2;
                eventDeadline = 0L;
                MapUnit opponent;
                // When the fight starts, the opponent becomes the target if it is within 300
                // pixels.
                if ((opponent = duelA == this ? duelB : duelA) != null && opponent != hoverTarget && isWithin(opponent.offsetX, opponent.offsetY, 300)) {
                    hoverTarget = opponent;
                }
                UiPainter.charIndex = 0;
                duelText = Game.text(552);
                break;
            }
            // Seconds are rounded up: 2300 ms left shows 3, and 1999 ms shows 2.
            String countdown = (new StringBuffer()).append("").append((eventDeadline - now) / 1000L + 1L).toString();
            if (duelText == null || duelText.compareTo(countdown) != 0) {
                UiPainter.charIndex = 0;
                duelText = countdown;
            }
            break;
        }

        case 2:
            // leaving the arena starts the forfeit countdown
            if (outOfArena()) {
                duelState = 3;
                // The 9999 ms forfeit countdown shows 10 at first.
                setDeadline(9999);
                duelText = (new StringBuffer()).append("").append((eventDeadline - now) / 1000L + 1L).toString();
            }
            break;

        case 3: {
            if (eventDeadline == 0L) {
                // reported: the server ends the duel
                break;
            }
            if (now > eventDeadline) {
                // When the forfeit countdown runs out, the timeout is reported once; the state
                // stays 3 with a zero deadline until the server ends the duel.
                Game.net.sendDuelTimeout(duelA, duelB);
                eventDeadline = 0L;
                duelText = null;
                UiPainter.charIndex = 0;
            } else if (!outOfArena()) {
                duelState = 2;
                eventDeadline = 0L;
                duelText = null;
            } else {
                String countdown = (new StringBuffer()).append("").append((eventDeadline - now) / 1000L + 1L).toString();
                if (duelText == null || duelText.compareTo(countdown) != 0) {
                    UiPainter.charIndex = 0;
                    duelText = countdown;
                }
            }
            break;
        }

        case 4:
            if (duelText == null) {
                duelState = 5;
            }
            break;

        case 5: {
            resetDuel();
            break;
        }

        default:
            break;
        }
    }

    final void drawArena(Graphics graphics) {
        if (!inDuel()) {
            return;
        }
        // Draws two circles 600 pixels across, the second offset by one pixel. Their colours step
        // with Clock.tick modulo 5, so the ring changes colour every frame.
        int left = duelX - Game.cameraX - 300;
        int top = duelY - Game.cameraY - 300;
        graphics.setColor(12303104 + Clock.tick % 5 * 1118481);
        graphics.drawArc(left, top, 600, 600, 0, 360);
        graphics.setColor(6710818 + Clock.tick % 5 * 1118481);
        graphics.drawArc(left + 1, top + 1, 600, 600, 0, 360);
    }

    final void drawDuelText(Graphics graphics) {
        if (!inDuel()) {
            return;
        }
        switch (duelState) {
        case 1:
        case 2:
        case 3:
        case 4:
            if (duelText != null) {
                // Countdown states 1 and 3 use the plain bitmap font; states 2 and 4 use the image
                // font.
                boolean plain = 4 != duelState && 2 != duelState;
                MarkupText.useBitmapFont(4);
                if (plain) {
                    MarkupText.setBitmapGap(0);
                } else {
                    MarkupText.useImageFont(graphics, 16711680, 16777215, -1);
                }
                UiPainter.typeText(graphics, duelText, offsetX - Game.cameraX, offsetY - Game.cameraY - MarkupText.fontLineHeight(3), 4, 3, plain, 0);
                if (plain) {
                    MarkupText.setBitmapGap(0);
                }
                if (UiPainter.charIndex == 0) {
                    duelText = null;
                }
                MarkupText.setMode((byte) 1);
            }
            break;

        default:
            break;
        }
    }

    private static void setOrderMode(int mode) {
        if (mode != 1) {
            Game.hero.clearEffect(true);
        }
        orderMode = mode;
    }

    public static void markSkillUsed(int skillId) {
        // Stamps the skill's last use with the current time; unknown ids still set skillBarDirty.
        HeroSkill skill;
        if ((skill = HeroSkill.get(skillId)) != null) {
            skill.lastUsed = GameThread.now();
        }
        Game.skillBarDirty = 3;
    }

    public static void setSkillCooldown(int skillId, int cooldown) {
        HeroSkill skill;
        if ((skill = HeroSkill.get(skillId)) != null) {
            skill.setCooldown(cooldown);
        }
        Game.skillBarDirty = 3;
    }

    boolean isWithin(int x, int y, int radius) {
        // Inclusive circle test. With radius 48, an offset of (30, 40) gives 2500 > 2304 and
        // fails, while (30, 30) gives 1800 and passes.
        int dx = offsetX - x;
        int dy = offsetY - y;
        if (radius * radius < dx * dx + dy * dy) {
            return false;
        } else {
            return true;
        }
    }

    private boolean inSkillRange(Entity target, int skillId) {
        // Unknown skills are never in range.
        HeroSkill skill;
        if ((skill = HeroSkill.get(skillId)) == null) {
            return false;
        } else {
            return isWithin(target.offsetX, target.offsetY, skill.range);
        }
    }

    final boolean useSkill(HeroSkill skill) {
        if (skill == null) {
            return false;
        }
        // A unit of actorType 0 with no pending steps may use only skill 3001.
        if ((actorType == 0 && noPendingSteps() ? 1 : 0) != 0 && skill.id != 3001) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(Game.text(554));
            Game.showNotice(buffer.toString());
            return false;
        }
        // No skills may be used during the duel start countdown.
        if (duelState == 1) {
            Game.showNotice(Game.text(555));
            return false;
        }
        byte level;
        // A level of 0 or less means the skill is not learned.
        if ((level = skill.level) <= 0) {
            return false;
        }
        // Self skills aim at the caster, and team skills at a friendly target or else the caster.
        // Other skills aim at a hostile target, which is searched for as in updateHero's auto
        // targeting when missing.
        if (HeroSkill.isSelfSkill(skill)) {
            orderTarget = this;
        } else if (HeroSkill.isTeamSkill(skill)) {
            if (hoverTarget == null || Entity.isHostile(hoverTarget)) {
                orderTarget = this;
            } else {
                orderTarget = hoverTarget;
            }
        } else {
            if (hoverTarget == null || !Entity.isHostile(hoverTarget)) {
                if (modeId == 0) {
                    modeId = 1;
                    if ((hoverTarget = findTargets()) == null || !Entity.isHostile(hoverTarget)) {
                        modeId = 2;
                        hoverTarget = findTargets();
                    }
                    modeId = 0;
                } else {
                    hoverTarget = findTargets();
                }
            }
            orderTarget = hoverTarget;
        }
        Entity target = orderTarget;
        HeroSkill requested = skill;
        Entity victim = target;
        Entity caster = this;
        HeroSkill usable;
check:
        {
            // Checks in order: caster alive, target alive, not cooling down, global cooldown over,
            // same map, target kind fits the skill, target without buff 6, mana, and caster
            // without buffs 8 and 7. Short mana swaps in the default skill under auto attack;
            // otherwise the warning plays for 5 frames.
            if (requested == null) {
                usable = null;
            } else if (caster.isDead()) {
                usable = null;
            } else if (victim != null && !victim.isDead()) {
                if (requested.isCoolingDown()) {
                    usable = null;
                } else if (GameThread.now() - lastOrderTime <= HeroSkill.globalCooldown) {
                    usable = null;
                } else if (victim.mapId != caster.mapId) {
                    usable = null;
                } else {
                    if (HeroSkill.isSelfSkill(requested)) {
                        if (victim != Game.hero) {
                            usable = null;
                            break check;
                        }
                    } else if (HeroSkill.isEnemySkill(requested) && !Entity.isHostile(victim)) {
                        usable = null;
                        break check;
                    }
                    if (victim.hasBuff(6)) {
                        usable = null;
                    } else if (requested.mpCost > Game.hero.mp) {
                        if (Game.autoAttack) {
                            usable = HeroSkill.defaultSkill();
                        } else {
                            shakeTicks = 5;
                            usable = null;
                        }
                    } else {
                        usable = !caster.hasBuff(8) && !caster.hasBuff(7) ? requested : null;
                    }
                }
            } else {
                usable = null;
            }
        }
        HeroSkill chosen = usable;
        if (usable == null) {
            return false;
        }
        pendingSkillId = chosen.id;
        // A post-cast hero is set back to casting directly, without setState's side effects.
        if (state == 7) {
            state = 4;
        }
        // Out of range, the hero paths to the target's position and the order walks (mode 1);
        // processOrder calls useSkill again once in range. If no path is found the order is
        // cancelled, but true is still returned.
        if (!inSkillRange(orderTarget, chosen.id)) {
            autoMove = false;
            stopMoving();
            Game.clearPathMarker();
            targetX = orderTarget.offsetX;
            targetY = orderTarget.offsetY;
            if (Game.findPath(targetX, targetY, false)) {
                setOrderMode(1);
            } else {
                cancelOrder();
            }
        } else {
            // Only directions 6 and 2 are flipped toward the target. 6 becomes 2 when the target
            // lies at a larger x, and 2 becomes 6 when it lies at a smaller x.
            if (direction == 6 && offsetX < orderTarget.offsetX) {
                setDirection(2);
            } else if (direction == 2 && offsetX > orderTarget.offsetX) {
                setDirection(6);
            }
            // A cast time starts a cast (mode 2), shown with the chant action and flag 0x40, both
            // sent to the server; processOrder releases it when the time is up. A skill without a
            // cast time goes at once.
            if (chosen.castTime > 0) {
                setOrderMode(2);
                orderStart = GameThread.now();
                setState(4);
                setAction(chantAction());
                this.flags |= 0x40;
                Game.net.sendAction((short) chantAction(), (short) this.flags);
            } else {
                castSkill(orderTarget, chosen.id);
            }
            setMove(0, 0);
        }
        return true;
    }

    private void castSkill(Entity target, int skillId) {
        // Releases the skill. It sets order mode 3, stamps the global cooldown, faces the target
        // and plays the attack animation. The position sent with the skill is the hero's own only
        // after walking into range.
        HeroSkill skill;
        if ((skill = HeroSkill.get(skillId)) == null) {
            return;
        }
        setOrderMode(3);
        lastOrderTime = GameThread.now();
        faceToward(target.offsetX, target.offsetY);
        if (skillId == HeroSkill.basicAttackId()) {
            SoundManager.playForced(10, 0, 0);
            pendingAttackAction = attackAction(0);
            setAction(4, pendingAttackAction);
            pendingAttackAction++;
        } else {
            setAction(4, attackAction(skill.animIndex));
        }
        int targetId = target.entityId;
        if (waitingForPath) {
            Game.net.sendSkill(targetId, skillId, (short) offsetX, (short) offsetY);
        } else {
            Game.net.sendSkill(targetId, skillId, (short) -1, (short) -1);
        }
        // A skill that needs no confirmation and is not instant keeps the order alive. Under auto
        // attack the default skill then becomes pendingSkillId for the next chain. Without auto
        // attack, processOrder ends the order after the animation.
        if (!skill.needsConfirm() && !skill.isInstant()) {
            if (Game.autoAttack && target != null) {
                HeroSkill fallback;
                if ((fallback = HeroSkill.defaultSkill()) != null) {
                    pendingSkillId = fallback.id;
                } else {
                    pendingSkillId = -1;
                }
            }
        } else {
            cancelOrder();
        }
    }

    public final void startChannel(int duration) {
        // Enters channel state and reports the position at once, skipping the throttle, before
        // telling the server the channel starts.
        setState(8);
        orderStart = GameThread.now();
        channelTicks = duration;
        sendPosition(false);
        Game.net.sendChannelStart();
    }

    public final void stopChannel(boolean unused) {
        // Also called when a direction key breaks a channel.
        setOrderMode(0);
        setState(0);
        channelTicks = 0;
        orderStart = 0L;
    }

    public final void drawCastBar(Graphics graphics) {
        // The bar shows during a channel, or in casting and post-cast states under cast modes 2
        // and 4. The total is the channel length, 3000 ms for mode 4 (the time processOrder
        // waits), or the skill's cast time. A zero total draws nothing, which also keeps the
        // division below safe from 0.
        if (state == 8 || (state == 4 || state == 7) && (orderMode == 2 || orderMode == 4)) {
            int barWidth = Game.sprites.frameWidth(99);
            int barX = offsetX - Game.cameraX - barWidth / 2;
            int barY = offsetY - Game.cameraY;
            int total;
            if (state == 8) {
                if (isDead() || hasBuff(8)) {
                    return;
                }
                total = channelTicks;
            } else if (orderMode == 4) {
                total = 3000;
            } else {
                total = HeroSkill.castTimeOf(pendingSkillId);
            }
            if (total == 0) {
                return;
            }
            int inner = barWidth - 4;
            int elapsed;
            int filled;
            // Example: a 54-pixel frame leaves 50 pixels inside, and 800 ms of a 2000 ms cast
            // fills 20. The fill stops at 50 once the time is over.
            if ((filled = (elapsed = (int) (GameThread.now() - orderStart)) * inner / total) > inner) {
                filled = inner;
            }
            Game.sprites.draw(99, barX, barY, 0);
            barX += 2;
            barY += 2;
            graphics.setColor(1491657);
            graphics.fillRect(barX, barY, filled, 2);
        }
    }

    private void processOrder(boolean inputEnabled) {
        // Handling an order needs pending steps, a live hero, an order mode and, except in mode 3,
        // a live target. Otherwise the order is cancelled.
        if (Game.hero.noPendingSteps()) {
            cancelOrder();
            return;
        }
        if (isDead() || orderMode == 0) {
            Game.net.sendSkill(-1, -1, (short) -1, (short) -1);
            cancelOrder();
            return;
        }
        if ((orderTarget == null || orderTarget.isDead()) && orderMode != 3) {
            Game.net.sendSkill(-1, -1, (short) -1, (short) -1);
            cancelOrder();
            return;
        }
        // Without a skill, the order ends once the animation and the global cooldown are over.
        if (pendingSkillId < 0) {
            if (isAnimEnd() && GameThread.now() - lastOrderTime > HeroSkill.globalCooldown) {
                cancelOrder();
            }
            Game.net.sendSkill(-1, -1, (short) -1, (short) -1);
            return;
        }
        // Keys are collected across frames so that a press between frames still counts. A
        // direction press cancels every mode except 3.
        pendingFlags |= Game.keyBits;
        boolean isCancel = false;
        if (hasPendingKey(KEY_ANY) && inputEnabled && orderMode != 3) {
            autoMove = false;
            Game.clearPathMarker();
            isCancel = true;
            pendingFlags = 0;
        }
        switch (orderMode) {
        case 1:
            // walking into range of the target
            if (!isMoving() && !autoMove) {
                isCancel = true;
                break;
            }
            waitingForPath = true;
            if (!isMoving()) {
                if (orderTarget != null && !orderTarget.isDead() && !orderTarget.hidden) {
                    // In range, useSkill is called again, and this time it casts.
                    if (orderTarget != null && inSkillRange(orderTarget, pendingSkillId)) {
                        pathRemaining = -1;
                        autoMove = false;
                        Game.clearPathMarker();
                        if (orderTarget != null) {
                            useSkill(HeroSkill.get(pendingSkillId));
                        } else {
                            Game.net.sendSkill(-1, -1, (short) -1, (short) -1);
                            cancelOrder();
                        }
                    } else if (pathRemaining < 0 && !Game.isSameTile(orderTarget.offsetX, orderTarget.offsetY, targetX, targetY)) {
                        targetX = orderTarget.offsetX;
                        targetY = orderTarget.offsetY;
                        if (Game.findPath(targetX, targetY, false)) {
                            setOrderMode(1);
                        } else {
                            Game.net.sendSkill(-1, -1, (short) -1, (short) -1);
                            cancelOrder();
                        }
                    } else {
                        // Otherwise the hero walks to the next path node's tile centre, as
                        // updateHero does.
                        int nodeX = Game.path.getPathX(pathRemaining);
                        int nodeY = Game.path.getPathY(pathRemaining);
                        if (state == 0) {
                            setState(2);
                        }
                        int destX = nodeX * 24 + 12;
                        int destY = nodeY * 24 + 12;
                        moveTo(destX, destY, computeCost(offsetX, offsetY, destX, destY));
                        setState(2);
                        pathRemaining--;
                    }
                } else {
                    autoMove = false;
                    Game.clearPathMarker();
                    isCancel = true;
                }
            }
            if (isMoving()) {
                stepMove();
                applyMove();
            }
            break;

        case 2:
        case 4:
            // casting, or channelling when the mode is 4
            if (2 == orderMode && (orderTarget == null || orderTarget.isDead())) {
                isCancel = true;
                break;
            }
            if (hasPendingKey(KEY_ANY) && inputEnabled) {
                isCancel = true;
                pendingFlags = 0;
                break;
            }
            if (4 == orderMode) {
                if (GameThread.now() >= orderStart + 3000L) {
                    int skillId = pendingSkillId;
                    Game.net.sendCastComplete(entityId, skillId, entityId);
                    setState(0);
                }
                break;
            }
            // When the cast time has passed, the skill is released.
            if (GameThread.now() >= orderStart + HeroSkill.castTimeOf(pendingSkillId)) {
                castSkill(orderTarget, pendingSkillId);
            }
            break;

        case 3: {
            // skill released: wait for the animation, then chain or stop
            HeroSkill skill = HeroSkill.get(pendingSkillId);
            if (!isAnimEnd()) {
                break;
            }
            if (orderTarget != null && !orderTarget.isDead()) {
                if (orderTarget.actorType != 2) {
                    if (hasPendingKey(KEY_ANY) && inputEnabled) {
                        isCancel = true;
                        pendingFlags = 0;
                        break;
                    }
                    if (Game.cancelRequested) {
                        isCancel = true;
                        pendingFlags = 0;
                        Game.cancelRequested = false;
                        break;
                    }
                    if (handleShortcut()) {
                        pendingFlags = 0;
                        Game.skillBarDirty = 3;
                        break;
                    }
                    if (GameThread.now() - lastOrderTime <= HeroSkill.globalCooldown) {
                        break;
                    }
                    if (Game.autoAttack) {
                        // a chained skill refused (cooling down, or the hero's own buff) gives
                        // way to the auto skill, so the fight goes on
                        if (skill != null && !useSkill(skill)) {
                            useSkill(HeroSkill.autoSkill());
                        }
                        break;
                    }
                }
            } else {
                Game.net.sendSkill(-1, -1, (short) -1, (short) -1);
            }
            isCancel = true;
            break;
        }

        default:
            break;
        }
        if (isCancel) {
            cancelOrder();
        }
    }

    void cancelOrder() {
        // Returns the hero to idle and tells the server there is no skill, sending its current
        // action. It also clears HeroSkill.queuedCast and runs a stored QuestMenu action once.
        setOrderMode(0);
        setState(0);
        Game.net.sendSkill(-1, -1, (short) -1, (short) -1);
        Game.net.sendAction((short) action, (short) flags);
        HeroSkill.queuedCast = 0;
        if (summonSlot != -1) {
            QuestMenu.runAction(summonSlot, summonX, summonY, summonLevel, 0);
            summonSlot = -1;
        }
    }

    private static boolean hasPendingKey(int mask) {
        return (pendingFlags & mask) != 0;
    }

    public final void applyAppearance(int slot, int value) {
        // Slots 0, 9 and 3 set modifiers 0, 1 and 2. Slot 7 packs three values: 0x123 gives
        // subType 3, pendingSteps 2 and spriteVariant 1. Other slots are ignored.
        switch (slot) {
        case 0:
            setModifier((byte) 0, (byte) value);
            break;

        case 3:
            setModifier((byte) 2, (byte) value);
            break;

        case 7: {
            int steps = value >> 4 & 0xf;
            pendingSteps = steps;
            subType = value & 0xf;
            setAction(idleAction());
            int effectId = value >> 8 & 0xf;
            spriteVariant = effectId;
            this.attachedSprite.setAction(this.spriteVariant, true);
            break;
        }

        case 9:
            setModifier((byte) 1, (byte) value);
            break;

        default:
            break;
        }
    }

    private void setModifier(byte slot, byte value) {
        // Ignored until setupFull has created the array.
        if (modifiers == null) {
            return;
        } else {
            modifiers[slot] = value;
            return;
        }
    }

    // Remembers where the attached sprite goes and shifts ring frames by the equipped modifiers.
    final int mapFrame(int frameId, int screenX, int screenY, int flags) {
        // Frames 242..281 record where attachedSprite is drawn this frame. drawUnitFull then
        // resets the position to -100, so the sprite shows only while such a frame keeps being
        // drawn.
        if (frameId >= 242 && frameId <= 281) {
            this.lastScreenX = screenX;
            this.lastScreenY = screenY;
            this.screenFlags = flags;
        }
        // Ranges are checked A, then B, then C, and the first hit wins. A shift is 8 ids per step,
        // so frame 4 with modifiers[0] of 2 becomes 20.
        if (modifiers == null) {
            return frameId;
        }
        if (ringOffsetsA[0] <= frameId && ringOffsetsA[ringLenA - 1] >= frameId && modifiers[0] != 0) {
            return frameId + (modifiers[0] << 3);
        }
        if (ringOffsetsB[0] <= frameId && ringOffsetsB[ringLenB - 1] >= frameId && modifiers[1] != 0) {
            return frameId + (modifiers[1] << 3);
        }
        if (ringOffsetsC[0] <= frameId && ringOffsetsC[ringLenC - 1] >= frameId && modifiers[2] != 0) {
            return frameId + (modifiers[2] << 3);
        } else {
            return frameId;
        }
    }

    // Which way to slide around a blocked tile: -1 toward the lower side, 1 toward the higher, 0 none.
    private static int sideStep(int tileX, int tileY, boolean slideVertical) {
        int lowerFree = (slideVertical ? !Entity.isBlockedTile(tileX, tileY - 1) : !Entity.isBlockedTile(tileX - 1, tileY)) ? 1 : 0;
        int upperFree = (slideVertical ? !Entity.isBlockedTile(tileX, tileY + 1) : !Entity.isBlockedTile(tileX + 1, tileY)) ? 1 : 0;
        // With both sides open, the hero's facing decides. Direction 0 picks the lower side for a
        // vertical slide and direction 6 picks it for a horizontal one; otherwise the higher side
        // is taken.
        if (lowerFree != 0 && upperFree != 0) {
            int preferLower;
            if (slideVertical) {
                preferLower = Game.hero.direction == 0 ? 1 : 0;
            } else {
                preferLower = Game.hero.direction == 6 ? 1 : 0;
            }
            if (preferLower != 0) {
                return -1;
            }
            return 1;
        }
        if (lowerFree != 0) {
            return -1;
        }
        if (upperFree != 0) {
            return 1;
        }
        return 0;
    }

    public static boolean canAttack(MapUnit unit) {
        // Rules in order: a null unit, pkMode 0 on either side, or mode flag 16 unset all refuse.
        // In pkMode 1 the hero spares its side, and in pkMode 2 its team; anything else may be
        // attacked.
        if (unit == null) {
            return false;
        }
        if (unit.pkMode == 0 || Game.hero.pkMode == 0) {
            return false;
        }
        if (!Game.hasModeFlag(16)) {
            return false;
        }
        if (Game.hero.pkMode == 1 && Game.hero.side == unit.side) {
            return false;
        }
        if (Game.hero.pkMode == 2 && unit.isTeamMember()) {
            return false;
        } else {
            return true;
        }
    }

    private static int tileShape(int x, int y) {
        // Map tiles are 24 pixels, so pixel (50, 30) lies in tile (2, 1).
        return Entity.getTile(x / 24, y / 24);
    }

    public static boolean isNone(int value) {
        if (value == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final short computeCost(int fromX, int fromY, int toX, int toY) {
        // Returns the move time in milliseconds: distance times 1000 divided by speed. Speed comes
        // from stat 16 in fixed point, plus effectPercent of it under an effect. With a divisor of
        // 60, a 24-pixel step takes 24 * 1000 / 60 = 400 ms. A zero divisor gives 0, and durations
        // over 3000 ms for the controlled unit print text 539 with both points.
        int speed = GameUtils.toFixed(60) * this.attributes[16] / 10000;
        int bonus = 0;
        if (this.hasEffect()) {
            int percent = this.effectPercent;
            bonus = 0 + speed * percent / 100;
        }
        int totalSpeed = speed + bonus;
        long distance = Game.sqrt((long) ((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY)), 30);
        int divisor;
        if ((divisor = GameUtils.fromFixed(totalSpeed)) == 0) {
            return 0;
        } else {
            short duration;
            if ((duration = (short) (int) (Math.abs(distance) * 1000L / divisor)) > 3000 && controlled) {
                GameUtils.print((new StringBuffer()).append(Game.text(539)).append(fromX).append(".").append(fromY).append(")(").append(toX).append(".").append(toY).append(")").toString());
            }
            return duration;
        }
    }

    private void moveTo(int x, int y) {
        // No-op when the hero is already there. A step from an open pixel into a blocked one is
        // refused, but leaving a blocked pixel is allowed. A manual move drops a pending
        // walk-to-interact.
        if (x == offsetX && y == offsetY) {
            return;
        }
        short duration = computeCost(offsetX, offsetY, x, y);
        if (!Entity.isBlockedPixel(offsetX, offsetY) && Entity.isBlockedPixel(x, y)) {
            return;
        } else {
            Game.walkToTarget = false;
            moveTo(x, y, duration);
            setState(2);
            return;
        }
    }

    static  {
        // Start values; -1 in teamIndex, pendingSkillId and summonSlot means none.
        queuedSkill = null;
        teamIndex = -1;
        pendingSelect = 0;
        shakeTicks = 0;
        modeId = 0;
        lastTotal = 0;
        lastTotalAlt = 0;
        tickCounter2 = 0;
        score = 0;
        coins = 0;
        autoMove = false;
        pathLength = 0;
        pathRemaining = 0;
        orderType = 0;
        unlockedSlots = 0;
        battleTicks = 0;
        moveCooldown = 0;
        trapCount = 0;
        spawnCount = 0;
        shieldTicks = 0;
        healTicks = 0;
        buffTicks = 0;
        rageTicks = 0;
        slowTicks = 0;
        stunTicks = 0;
        poisonTicks = 0;
        burnTicks = 0;
        frostTicks = 0;
        curseTicks = 0;
        silenceTicks = 0;
        blindTicks = 0;
        inputFlags = 0;
        hoverTarget = null;
        eventDeadline = 0L;
        duelA = null;
        duelB = null;
        duelAId = 0;
        duelBId = 0;
        pendingSkillId = -1;
        pendingAttackAction = -1;
        orderTarget = null;
        orderMode = 0;
        summonSlot = -1;
        summonX = -1;
        // frame ranges shifted by the three modifier slots
        ringOffsetsA = new byte[] {
            3, 4, 5
        };
        ringOffsetsB = new byte[] {
            6, 7
        };
        ringOffsetsC = new byte[] {
            0, 1, 2
        };
        // mapFrame reads the last entry of each range through these lengths.
        ringLenA = ringOffsetsA.length;
        ringLenB = ringOffsetsB.length;
        ringLenC = ringOffsetsC.length;
        // anchor point inside a tile for each tile shape 1..20
        tileRanges = (new byte[][] {
            {
                12, 18
            }, {
                12, 6
            }, {
                12, 6
            }, {
                12, 18
            }, {
                12, 6
            }, {
                12, 18
            }, {
                12, 18
            }, {
                12, 6
            }, {
                18, 12
            }, {
                6, 12
            }, {
                6, 12
            }, {
                18, 12
            },
            {
                6, 12
            }, {
                18, 12
            }, {
                18, 12
            }, {
                6, 12
            }, {
                12, 12
            }, {
                12, 12
            }, {
                12, 12
            }, {
                12, 12
            }
        });
        // step offsets per tile shape 1..20, indexed by up, down, left, right
        routeTable = (new byte[][][] {
            {
                {
                    0, -24
                }, {
                    -24, 24
                }, {
                    -24, 0
                }, {
                    24, 0
                }
            }, {
                {
                    0, -24
                }, {
                    -24, 0
                }, {
                    -24, 0
                }, {
                    24, -24
                }
            }, {
                {
                    0, -24
                }, {
                    24, 0
                }, {
                    -24, -24
                }, {
                    24, 0
                }
            }, {
                {
                    0, -24
                }, {
                    24, 24
                }, {
                    -24, 0
                }, {
                    24, 0
                }
            }, {
                {
                    -24, -24
                }, {
                    0, 24
                }, {
                    -24, 0
                }, {
                    24, 0
                }
            }, {
                {
                    -24, 0
                }, {
                    0, -24
                }, {
                    -24, 0
                }, {
                    24, 24
                }
            }, {
                {
                    24, 0
                }, {
                    0, 24
                }, {
                    -24, 24
                }, {
                    24, 0
                }
            }, {
                {
                    24, -24
                }, {
                    0, 24
                }, {
                    -24, 0
                }, {
                    24, 0
                }
            }, {
                {
                    0, -24
                }, {
                    0, 24
                }, {
                    -24, 0
                }, {
                    24, -24
                }
            }, {
                {
                    0, -24
                }, {
                    -24, 24
                }, {
                    -24, 0
                }, {
                    0, -24
                }
            }, {
                {
                    0, -24
                }, {
                    0, 24
                }, {
                    -24, -24
                }, {
                    24, 0
                }
            }, {
                {
                    0, -24
                }, {
                    24, 24
                }, {
                    0, -24
                }, {
                    24, 0
                }
            }, {
                {
                    -24, -24
                }, {
                    0, 24
                }, {
                    -24, 0
                }, {
                    0, 24
                }
            }, {
                {
                    0, -24
                }, {
                    0, 24
                }, {
                    -24, 0
                }, {
                    24, 24
                }
            }, {
                {
                    24, -24
                }, {
                    0, 24
                }, {
                    0, 24
                }, {
                    24, 0
                }
            }, {
                {
                    0, -24
                }, {
                    0, 24
                }, {
                    -24, 24
                }, {
                    24, 0
                }
            }, {
                {
                    0, -24
                }, {
                    -24, 24
                }, {
                    -24, 0
                }, {
                    24, -24
                }
            }, {
                {
                    0, -24
                }, {
                    24, 24
                }, {
                    -24, -24
                }, {
                    24, 0
                }
            }, {
                {
                    24, -24
                }, {
                    0, 24
                }, {
                    -24, 24
                }, {
                    24, 0
                }
            }, {
                {
                    -24, -24
                }, {
                    0, 24
                }, {
                    -24, 0
                }, {
                    24, 24
                }
            }
        });
    }
}
