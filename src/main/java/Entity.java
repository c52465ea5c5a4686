/*
 * Holds the world's player, monster and NPC lists with id lookup and removal, plus the per-entity
 * state the map draws each frame: facing, health, movement toward a target, floating damage and
 * heal numbers, up to five skill animations and timed buffs. A frame typically calls stepMove to
 * queue a step, applyMove to add it to the position, updateTimers and updateSkills to age the
 * overlays, and the draw methods afterwards. Buffs and skills are linked: adding a buff starts the
 * skills it names and removing it stops them. For the controlled entity, health and mana live in
 * Game.hero rather than in this object.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Entity extends SpriteActor implements DrawingConstants {

	public static boolean isDuelLocked;
	/**
	 * The three world lists searched by the static lookups; removeEntity and clearAll are the
	 * shown code that takes entities out of them.
	 */
	public static Vector monsters = new Vector();
	public static Vector players = new Vector();
	public static Vector npcs = new Vector();
	boolean hidden;
	/**
	 * When true, health and mana reads and writes go to Game.hero, damage numbers fall instead of
	 * rising, and reset also allocates the popup and text arrays.
	 */
	boolean controlled = false;
	public int entityId;
	public int ownerId;
	public String name;
	public int mapId;

	// Facing, health and mana
	byte direction = 4;
	/**
	 * Byte fields, so setHealth and setMana wrap values outside -128..127; for example
	 * setHealth(200) stores -56, which isDead then reports as dead.
	 */
	byte health;
	byte mana;

	/**
	 * Indexed [stat][list]: stat 0 is health and 1 is mana; tryAutoAction reads only list 1,
	 * filled by loadSpawnTable.
	 */
	private static int[][][] spawnTable = new int[2][2][];
	byte action;
	/**
	 * One player shared by every entity; only the hover target draws it, in drawSelection.
	 */
	public static AnimationPlayer animator;
	/**
	 * Pending per-frame step, set by stepMove and consumed and zeroed by applyMove.
	 */
	private byte moveDx;
	private byte moveDy;
	private boolean moving;
	/**
	 * Milliseconds left before the entity should reach targetX/targetY; stepMove spends it frame
	 * by frame.
	 */
	private int moveTimer;
	// Movement destination
	public int targetX;
	/**
	 * Both are zeroed by stopMoving, so they only mean something while moving is true.
	 */
	public int targetY;

	// Damage popup effects (buff icons, damage numbers floating up)
	private long[] effectIds;
	/**
	 * Parallel to effectIds: milliseconds each entry has been shown; entries are dropped at 1000.
	 * Each id packs a 24-bit amount in its low bits and an 8-bit kind above them.
	 */
	private int[] effectTimers;
	private int effectCount;
	int effectTimer = 0;
	// Status popup values (+/- numbers above entity)
	private int[] popupValues;
	/**
	 * Parallel to popupValues; these arrays exist only after initArrays(true), so addPopupValue
	 * needs that call first.
	 */
	private int[] popupTimers;
	private int popupCount;
	private int popupTimer = 0;

	// Second row of rising +/- numbers above entity
	private int[] textValues;
	/**
	 * Parallel to textValues, with the same allocation rule as the popup arrays.
	 */
	private int[] textTimers;
	private int textCount;
	private int textTimer = 0;

	/**
	 * Four ints per skill id: getSkillTemplate reads offset 0, getSkillSequence offset 1, and
	 * trySkill packs offset 2 as the flags and offset 3 as the ordering level.
	 */
	private static int[] skillAnimTable;

	/**
	 * Always five players once initSkills has run; removeSkill and trySkill move them between
	 * slots instead of allocating new ones.
	 */
	private AnimationPlayer[] skillSlots = null;
	/**
	 * Packed skill per slot (id in the low 16 bits, signed level in bits 16-23, flags in bits
	 * 24-31); the occupied slots come first, in the order trySkill inserts them, and a zero id
	 * marks the end.
	 */
	private int[] skillIds = null;
	/**
	 * Maps a skill id (Integer) to a short[]{worldX, worldY}; drawSkillIcons draws that skill
	 * there instead of at the entity, and removeSkill drops the entry.
	 */
	public java.util.Hashtable slotPositions = new java.util.Hashtable();

	public static boolean showSlots = true;
	// set by the tutorial to make the hero take one step without a key
	public static boolean forceMove;

	/**
	 * TimedEvent entries; null until initArrays, which hasBuff allows for but the other buff
	 * methods do not.
	 */
	Vector buffs;

	static {
		// Skill animation table, 4 values per skill id:
		// sprite index, sequence, flags, layer
		skillAnimTable = new int[] {-1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 8, 0, 0, 0, 8, 1, 0, 0, 4, 0, 0, 0, 4, 1, 0, 0, 1, 0, 0, 0, 7, 0, 0, 0, 22, 0, 0, 0, 17, 0, 0, 0, 9, 0, 0, 0, -1, 0, 0, 0, 2, 0, 0, 0, 2, 1, 0, 0, 12, 0, 0, 0, 5, 0, 0, 0, 20, 0, 0, 0, 10, 0, 0, 0, 14, 0, 0, 0, 3, 1, 0, 0, 3, 0, 0, 0, 15, 0, 0, 0, 16, 0, 0, 0, 18, 0, 0, 0, 24, 0, 0, 0, 25, 0, 1, 0, 26, 0, 1, 0, 11, 0, 0, 0, 6, 0, 0, 0, 13, 0, 0, 0, 15, 0, 0, 0, 19, 0, 0, 0, 14, 0, 0, 0, 20, 0, 0, 0, 21, 0, 0, 0, 27, 0, 1, 0, 35, 0, 0, -10, 36, 0, 4, -10, 36, 1, 4, 0, 37, 0, 1, -10, 37, 1, 1, 0, 38, 0, 12, -10, 39, 0, 1, 0};
	}

	public static MonsterUnit getMonster(int objId) {
		return (MonsterUnit) Entity.findById(monsters, objId);
	}

	public static UnitSprite getNpc(int npcId) {
		return (UnitSprite) Entity.findById(npcs, npcId);
	}

	public static MapUnit getPlayer(int playerId) {
		return (MapUnit)Entity.findById(players, playerId);
	}

	/**
	 * Returns the entity only when it is a player; any other kind with the id gives null.
	 */
	public static MapUnit findAlive(Vector vector, int objId) {
		if (vector == null) {
			return null;
		} else {
			SpriteActor found;
			if ((found = Entity.findById(vector, objId)) != null && found.isPlayer()) {
				return (MapUnit)found;
			}

			return null;
		}
	}

	/**
	 * Scans only the NPC list and returns the first entry whose ownerId matches.
	 */
	public static Entity findByOwnerId(int ownerId) {
		if (npcs == null) {
			return null;
		}
		for (int i = 0; i < npcs.size(); i++) {
			Entity npc = (Entity) npcs.elementAt(i);
			if (npc != null && npc.ownerId == ownerId) {
				return npc;
			}
		}
		return null;
	}

	/**
	 * Linear scan returning the first match, so a duplicate id later in the list is never found; a
	 * null list gives null.
	 */
	public static Entity findById(Vector vector, int entityId) {
		if (vector == null) {
			return null;
		} else {
			Entity found = null;
			int idx;
			for (idx = 0; idx < vector.size(); ++idx) {
				Entity ent;
				if ((ent = (Entity) vector.elementAt(idx)) != null && ent.entityId == entityId) {
					found = ent;
					break;
				}
			}

			return found;
		}
	}

	/**
	 * Lookup order is players, then monsters, then NPCs; the first list holding the id wins.
	 */
	public static Entity getAnyById(int entityId) {
		MapUnit player;
		if ((player = Entity.getPlayer(entityId)) != null) {
			return player;
		}
		MonsterUnit monster;
		return (monster = Entity.getMonster(entityId)) != null ? monster : Entity.getNpc(entityId);
	}

	/**
	 * Always strips the id from the tracked and recent lists, then removes it from only the first
	 * world list that holds it, checked in the same order as getAnyById.
	 */
	public static boolean removeEntity(int entityId) {
		Entity.removeFromList(Game.trackedEntities, entityId);
		Entity.removeFromList(MenuScreen.recentItems, entityId);
		if (Entity.removeFromList(players, entityId)) {
			return true;
		}
		
		if (Entity.removeFromList(monsters, entityId)) {
			return true;
		}

		if (Entity.removeFromList(npcs, entityId)) {
			return true;
		}

		return false;
	}

	/**
	 * Only elements that are monsters, NPCs or players are compared, and just the first match is
	 * removed.
	 */
	public static boolean removeFromList(Vector vector, int entityId) {
		if (vector == null) {
			return false;
		} else {
			int idx = 0;
			SpriteActor ent;
			while (idx < vector.size()) {
				if ((ent = (SpriteActor) vector.elementAt(idx)).isMonster() || ent.isNpc() || ent.isPlayer()) {
					if (ent != null && ((Entity)ent).entityId == entityId) {
						vector.removeElementAt(idx);
						return true;
					}
				}
				++idx;
			}

			return false;
		}
	}

	/**
	 * Also empties PacketHandler.recentObjects; System.gc is only a hint to the VM.
	 */
	public static void clearAll(boolean keepPlayerCharacter) {
		Entity.monsters.removeAllElements();
		Entity.npcs.removeAllElements();
		PacketHandler.recentObjects.removeAllElements();
		Entity.players.removeAllElements();
		// Despite the name, the player is re-added to players only when the flag is false.
		if (!keepPlayerCharacter) {
			Entity.players.addElement(Game.hero);
		}

		System.gc();
	}

	/**
	 * MonsterUnit cannot override the final setAction, so the cast call runs Entity.setAction with
	 * action 3, which later setAction calls keep until action 4 arrives.
	 */
	public final void startDying() {
		if(this.isMonster()) {
			((MonsterUnit)this).setAction(3, 3);
		} else if(this.isPlayer()) {
			((MapUnit)this).setState(5);
		}

		this.setHealth(0);
	}

	/**
	 * Resets the animation to animBase, so it is called before any action-specific animation is
	 * set.
	 */
	final void setup(String name, int entityId, int ownerId) {
		this.name = name;
		this.entityId = entityId;
		this.ownerId = ownerId;
		this.setAnim(this.animBase);
	}

	/**
	 * setDirection recomputes the flip flag, so position and facing come from the same call.
	 */
	final void configure(int mapId, int x, int y, int facing) {
		this.mapId = mapId;
		this.offsetX = x;
		this.offsetY = y;
		this.direction = (byte)facing;
		this.setDirection(this.direction);
	}

	final int distanceSquared(int x, int y) {
		int dx = this.offsetX - x;
		int dy = this.offsetY - y;
		return dx * dx + dy * dy;
	}

	final void setDirection(int direction) {
		this.direction = (byte)direction;

		// Facing 2 clears the flip flag; every other facing sets it
		switch(this.direction) {
		case 2:
			this.flags &= ~1;
			return;
		case 6:
			this.flags |= 1;
			return;
		default:
			this.flags |= 1;
			return;
		}
	}

	boolean isVisible() {
		return !hidden;
	}

	/** Still in the world lists and alive. */
	final boolean isValid() {
		// Compares identity, so a second object carrying the same id but not the one in the world
		// lists is not valid.
		return Entity.getAnyById(this.entityId) == this && !this.isDead();
	}

	/** Height of the sprite above the entity's position. */
	final int getSpriteHeight() {
		return this.sprite != null ? this.sprite.frameHeight(0) : 0;
	}

	public final boolean isDead() {
		// The controlled entity keeps its health and mana in Game.hero (hp and mp), not
		// in its own byte fields.
		if(controlled) {
			return Game.hero.hp <= 0 ? true : false;
		}
		return this.health <= 0 ? true : false;
	}

	public final int getHealth() {
		return (controlled) ? Game.hero.hp : this.health;
	}

	public final void setHealth(int value) {
		if(controlled) {
			Game.hero.hp = value;
			return;
		}
		this.health = (byte)value;
	}

	public final void setMana(int value) {
		if(controlled) {
			Game.hero.mp = value;
			return;
		}
		this.mana = (byte)value;
	}

	// Uses the first eligible table entry once the stat drops to the configured percentage
	public static void tryAutoAction(int statIndex) {
		// Statistic 0 reads hp against attribute 14 as its maximum; any other index reads mp
		// against attribute 15.
		int[] spawnData = null;
		int maximum = statIndex == 0 ? Game.hero.attributes[14] : Game.hero.attributes[15];
		int current = statIndex == 0 ? Game.hero.hp : Game.hero.mp;
		int cooldownIdx = 0;
		int threshold = 0;

		// Skip if the last option (disabled) is selected
		if (MenuScreen.savedSelections[statIndex + 1] == MenuScreen.sharedValues.length - 1) {
			return;
		}

		// Check if the value has fallen to the trigger threshold
		threshold = (30 + MenuScreen.savedSelections[statIndex + 1] * 10) * maximum / 100;

		// The threshold is (30 + selection * 10) percent of the maximum; with selection 2 and a
		// maximum of 200, that is 50 * 200 / 100 = 100, so the action fires at 100 or less.
		if (current <= threshold) {
			cooldownIdx = 1;
			// The list holds item type ids in priority order; a missing list or bag means nothing
			// is used.
			if ((spawnData = spawnTable[statIndex][1]) != null && Game.bag != null) {
				// Stop if any entry is already active
				for (int i = 0; i < spawnData.length; i++) {
					GameItem item;
					// One still-recent item of any listed type blocks a new use, so a single
					// threshold crossing does not send repeated requests frame after frame.
					if ((item = Game.bag.findByType(spawnData[i])) != null && item.isRecent()) {
						return;
					}
				}

				// Use the first entry whose requirement is met
				for (int i = 0; i < spawnData.length; i++) {
					GameItem item;
					// The first listed type the hero owns and meets the level for is sent to the
					// server for use on the hero, and only that one.
					if ((item = Game.bag.findByType(spawnData[i])) != null && item.requiredLevel <= Game.hero.level) {
						Game.net.sendUseOn(item, Game.hero);
						return;
					}
				}
			}
		}
	}

	/**
	 * Reads four lists in order [0][0], [0][1], [1][0], [1][1], each as a count byte followed by
	 * that many ints; a count byte of 128 or more reads as negative and the array allocation
	 * throws.
	 */
	public static void loadSpawnTable(ByteReader reader) {
		for(int i = 0; i < 2; ++i) {
			for(int j = 0; j < 2; ++j) {
				byte count = reader.readByte();
				spawnTable[i][j] = new int[count];

				for(int n = 0; n < count; ++n) {
					spawnTable[i][j][n] = reader.readInt();
				}
			}
		}

	}

	public final boolean isEnemy() {
		// The controlled entity is never an enemy; any other entity counts as one when it is on
		// another map or dead, and as not one otherwise.
		return this.controlled ? false : (this.mapId != Game.hero.mapId ? true : (this.isDead() ? true : false));
	}

	final void setAction(int action, int spriteSeqId) {
		// Non-monsters always switch; a monster in action 3 switches only to action 4. A negative
		// sequence id plays sequence 0.
		if(!this.isMonster() || this.action != 3 || action == 4) {
			this.action = (byte)action;
			this.setAnim(spriteSeqId >= 0 ? spriteSeqId : 0);
		}
	}

	// True if the given entity should be treated as an enemy
	static boolean isHostile(Entity ent) {
		if (ent.isMonster()) {
			int group = ((MonsterUnit)ent).group;
			if(Game.isTeamMode()) {
				return Game.hero.rank != group ? true : false;
			} else {
				// The high 16 bits say whether the group check applies; without them every such
				// monster counts as hostile outside team mode.
				boolean checksGroup = group >> 16 != 0;
				// For example group 0x10005 enables the check and compares 5 with the hero's
				// groupId; group 5 alone counts as hostile without comparison.
				group &= 65535;
				if(checksGroup) {
					return group != Game.hero.groupId ? true : false;
				} else {
					return true;
				}
			}
		} 
		if (ent.isPlayer()) {

			MapUnit mapEntity;
			if ((mapEntity = (MapUnit)ent) == Game.hero) {
				return false;
			}

			// An active duel with this player or mode flag 1 makes any other player hostile before
			// the team, guild and rank rules are consulted.
			if (!Game.hero.isDueling(mapEntity) && !Game.hasModeFlag(1)) {
				if (Game.hasModeFlag(0x40000)) {
					return !mapEntity.isTeamMember() && !mapEntity.isGuildMember() ? true : false;
				} else {
					if(Game.isTeamMode()) {
						return Game.hero.rank != mapEntity.rank ? true : false;
					} else {
						return MapUnit.canAttack(mapEntity);
					}
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	// Draws a selection overlay using the provided flags
	final void drawSelection(Graphics gfx, int x, int y) {
		// Only the hover target draws the marker, so the shared animator advances once per frame
		// rather than once per entity.
		if (MapUnit.hoverTarget == this) {
			Entity.animator.advance();
			int prevMode = Entity.animator.sheet.getColorSet();
			if (Entity.isHostile(MapUnit.hoverTarget)) {
				Entity.animator.sheet.setColorSet(1);
			} else {
				Entity.animator.sheet.setColorSet(0);
			}

			Entity.animator.drawWithFlags(gfx, x, y, this.flags);
			// Restores the previous colour set so other users of the shared sheet are not left
			// with this one.
			Entity.animator.sheet.setColorSet(prevMode);
		}
	}

	// Draws damage popups/text labels for this entity
	final void drawEffects(Graphics gfx, int x, int y) {
		if (this.effectCount > 0) {
			int baseX;
			// Actor types 1 and 2 place numbers 10 px above their sprite's first frame; others use
			// a fixed 60 px above y.
			if (2 == this.actorType || 1 == this.actorType) {
				baseX = y - this.sprite.frameHeight(0) - 10;
			} else {
				baseX = y - 18 - 42;
			}

			int yDelta = this.controlled ? 30 : -30;

			for (int i = 0; i < this.effectCount; ++i) {
				// Rises 30 px over the 1000 ms lifetime (falls for the controlled entity). For
				// example, 500 ms elapsed gives 500 * -30 / 1000 = -15.
				int yOffset = this.effectTimers[i] * yDelta / 1000;
				long effectId = this.effectIds[i];
				int spriteIndex;
				// The icon index is the kind byte minus one: kind 0 draws no icon, and kind 4
				// (index 3) draws none because it is shown with font 4 instead.
				if (0 <= (spriteIndex = (int) ((effectId >> 24) & 255) - 1) && spriteIndex < ImageCache.getSprite(5).getFrameCount() && spriteIndex != 3) {
					ImageCache.getSprite(5).draw(gfx, spriteIndex, x, baseX + yOffset, 0);
				}

				int dmgValue;
				// A zero amount ends the loop for this frame, so entries stored after it are not
				// drawn.
				if ((dmgValue = (int) (this.effectIds[i] & 16777215)) == 0) {
					break;
				}

				if (Entity.isFlagged(this.effectIds[i])) {
					MarkupText.useBitmapFont(4);
				} else {
					MarkupText.useBitmapFont(3);
				}

				if (this.actorType == 0) {
					MarkupText.setBitmapGap(3);
				} else if (this.actorType == 1) {
					MarkupText.setBitmapGap(0);
				}

				MarkupText.setMode((byte) 2);
				MarkupText.drawAligned(gfx, new StringBuffer().append("-").append(dmgValue).toString(), x, baseX + yOffset, 17);
				MarkupText.setBitmapGap(0);
				MarkupText.setMode((byte) 1);
			}

		}

		// Popup and text rows are drawn even when no damage entries exist; each draws only when
		// its own count is positive.
		this.drawPopups(gfx, x - 13, y);
		this.drawTexts(gfx, x - 10, y - 27);
	}

	final void updateTimers() {
		// Entries whose isActive() returns true are taken out through removeBuff, which also stops
		// their skills; null entries are dropped directly.
		for(int index = 0; index < this.buffs.size(); index++) {
			TimedEvent entry = (TimedEvent)this.buffs.elementAt(index);
			if(entry != null) {
				if(entry.isActive()) {
					this.removeBuff(entry);
				}
			} else {
				this.buffs.removeElementAt(index);
			}
		}

		if(this.effectCount > 0) {
			// Entries are aged by the frame time and removed once they reach 1000 ms; after a
			// removal shifts the rest left, index is stepped back so the shifted entry is checked
			// in the same pass.
			for(int index = 0; index < this.effectCount; ++index) {
				if(this.effectTimers[index] >= 1000) {
					for(int shift = index; shift < this.effectCount - 1; ++shift) {
						this.effectIds[shift] = this.effectIds[shift + 1];
						this.effectTimers[shift] = this.effectTimers[shift + 1];
					}
					--this.effectCount;
					--index;
				} else {
					this.effectTimers[index] += Clock.frameTime;
				}
			}
			this.effectTimer -= Clock.frameTime;
		}

		if(this.popupCount > 0) {
			for(int index = 0; index < this.popupCount; ++index) {
				if(this.popupTimers[index] >= 1000) {
					for(int shift = index; shift < this.popupCount - 1; ++shift) {
						this.popupValues[shift] = this.popupValues[shift + 1];
						this.popupTimers[shift] = this.popupTimers[shift + 1];
					}
					--this.popupCount;
					--index;
				} else {
					this.popupTimers[index] += Clock.frameTime;
				}
			}
			this.popupTimer -= Clock.frameTime;
		}

		if(this.textCount > 0) {
			for(int index = 0; index < this.textCount; ++index) {
				if(this.textTimers[index] >= 1000) {
					for(int shift = index; shift < this.textCount - 1; ++shift) {
						this.textValues[shift] = this.textValues[shift + 1];
						this.textTimers[shift] = this.textTimers[shift + 1];
					}
					--this.textCount;
					--index;
				} else {
					this.textTimers[index] += Clock.frameTime;
				}
			}
			this.textTimer -= Clock.frameTime;
		}

	}

	final void drawSkills(Graphics gfx, int x, int y) {
		if (!Entity.showSlots) {
			return;
		}
		int slot = 0;
		if(this.skillIds != null) {
			while(slot < 5) {
				int rawSkill;
				int skillFlags;
				// The list is packed from slot 0, so the first empty id ends the scan.
				if(((rawSkill = this.skillIds[slot]) & '\uffff') == 0) {
					break;
				}

				int skillLevel = this.getSkillLevel(this.skillIds[slot]);
				skillFlags = this.flags;
				int slotX = x;
				int slotY = y;
				// Flag 8 draws the animation at the screen origin without the entity's flip.
				if((this.getSkillFlags(this.skillIds[slot]) & 8) != 0) {
					slotX = 0;
					slotY = 0;
					skillFlags = 0;
				}

				if(skillLevel >= 0) {
					break;
				}

				this.skillSlots[slot].drawWithFlags(gfx, slotX, slotY, skillFlags);
				++slot;
			}
		}

	}

	/**
	 * Draws slots with a non-negative level: at the entity, at a stored world position converted
	 * to screen space, or, for players with flag 16, at their overlay's frame position.
	 */
	final void drawSkillIcons(Graphics screen, int defaultX, int defaultY) {
		if (!Entity.showSlots || this.skillIds == null) {
			return;
		}

		int skillPosX;
		int skillValue;
		for (int i = 0; i < 5 && ((skillValue = this.skillIds[i]) & '\uffff') != 0; i++) {
			skillPosX = defaultX;
			int skillPosY = defaultY;
			int level;
			if ((level = this.getSkillLevel(this.skillIds[i])) >= 0) {
				int skillFlags = this.flags;

				if ((this.getSkillFlags(this.skillIds[i]) & 8) != 0) {
					skillPosY = skillPosX = 0;
					skillFlags = 0;
				}

				short[] slotPos;
				// A stored world position overrides the entity position; subtracting the camera
				// turns it into screen coordinates.
				if ((slotPos = (short[]) this.slotPositions.get(new Integer(skillValue & '\uffff'))) != null) {
					skillPosX = slotPos[0] - Game.cameraX;
					skillPosY = slotPos[1] - Game.cameraY;
				}

				if (!this.isPlayer() || (this.getSkillFlags(this.skillIds[i]) & 16) == 0) {
					this.skillSlots[i].drawWithFlags(screen, skillPosX, skillPosY, skillFlags);
					StatusReport.counters[7]++;
				} else {
					MapUnit owner;
					if ((owner = (MapUnit) this).hasVisibleOverlay()) {
						SpriteSheet overlaySprite;
						if ((overlaySprite = owner.overlay.sprite) != null) {
							// The frame's x offset is negated when the owner is flipped, mirroring
							// the anchor around the overlay origin.
							level = owner.flags == 1 ? -overlaySprite.getFrameX(0, 0) : overlaySprite.getFrameX(0, 0);
							skillPosX = owner.overlay.offsetX - Game.cameraX + level;
							skillPosY = owner.overlay.offsetY - Game.cameraY + overlaySprite.getFrameY(0, 0);
							this.skillSlots[i].drawWithFlags(screen, skillPosX, skillPosY, skillFlags);
							StatusReport.counters[7]++;
						}
					}
				}
			}
		}
	}

	final void faceToward(int dstX, int dstY) {
		int dix = this.offsetX;
		int diy = this.offsetY;
		int dstX2 = dstX;
		int dstY2 = dstY;
		int deltaX = dstX2 - dix;

		int faceState = 0;
		// Players also face up (0) or down (4): horizontal wins only when 2*|dx| > |dy|. For dx =
		// 10, dy = 30, 20 <= 30 gives 4; for dx = 20, dy = 30, 40 > 30 gives 2.
		if (this.isPlayer()) {
			int srcX = this.offsetX;
			int srcY = this.offsetY;
			int dx = dstX2 - srcX;
			int dy = dstY2 - srcY;
			if (dx > 0) {
				if (2 * Math.abs(dx) <= Math.abs(dy)) {
					faceState = dy < 0 ? 0 : 4;
				} else {
					faceState = 2;
				}
			} else if (dx < 0) {
				if (2 * Math.abs(dx) <= Math.abs(dy)) {
					faceState = dy < 0 ? 0 : 4;
				} else {
					faceState = 6;
				}
			} else {
				faceState = dy < 0 ? 0 : 4;
			}
		} else {
			// Other entities turn only left (6) or right (2); a zero horizontal delta gives facing
			// 0.
			if (deltaX > 0) {
				faceState = 2;
			} else if (deltaX < 0) {
				faceState = 6;
			}
		}

		this.setDirection(faceState);
	}

	/**
	 * Stored as bytes, so a step outside -128..127 in one frame wraps.
	 */
	public final void setMove(int x, int y) {
		this.moveDx = (byte)x;
		this.moveDy = (byte)y;
	}

	public final void applyMove() {
		this.offsetX += this.moveDx;
		this.offsetY += this.moveDy;
		this.moveDx = 0;
		this.moveDy = 0;
	}

	final boolean isMoving() {
		return this.moving;
	}

	// Begins movement toward the specified position
	final void moveTo(int x, int y, int duration) {
		// A dead controlled entity gets a message instead of a move, leaving moving unchanged.
		if (this.controlled && this.isDead()) {
			Game.showMessage(Game.text(482));
			return;
		}
		this.moving = true;
		this.moveTimer = duration;
		this.targetX = x;
		this.targetY = y;
		this.faceToward(this.targetX, this.targetY);
	}

	// Halts movement and clears destination
	final void stopMoving() {
		this.moving = false;
		this.moveTimer = 0;
		this.targetX = 0;
		this.targetY = 0;
	}

	// Snaps to the pending target position if moving
	final void snapToTarget() {
		if(this.moving) {
			this.offsetX = this.targetX;
			this.offsetY = this.targetY;
			this.stopMoving();
		}

	}

	final void stepMove() {
		// Buff flags 16 and 8 freeze movement; addBuff also stops the move when such a buff
		// arrives.
		if(this.moving && !this.hasBuff(16) && !this.hasBuff(8)) {
			int dx = this.targetX - this.offsetX;
			int dy = this.targetY - this.offsetY;
			int moveX = 0;
			int moveY = 0;
			if(Clock.frameTime < this.moveTimer) {
				// Covers the share of the remaining distance that this frame is of the remaining
				// time: 60 px left over 200 ms with a 50 ms frame gives 15 px, leaving 150 ms for
				// 45 px, which again gives 15 px per frame.
				moveX = dx * Clock.frameTime / this.moveTimer;
				moveY = dy * Clock.frameTime / this.moveTimer;
				this.moveTimer -= Clock.frameTime;
			} else {
				// The last frame covers the rest of the distance, so every actor ends where the
				// server put it.
				moveX = dx;
				moveY = dy;

				this.stopMoving();
			}

			this.setMove(moveX, moveY);
		}
	}

	public static boolean isBlockedPixel(int pixelX, int pixelY) {
		// Tiles are 24 px square; pixel (50, 30) maps to tile (2, 1).
		return Entity.isBlockedTile(pixelX / 24, pixelY / 24);
	}

	public static boolean isBlockedTile(int tileX, int tileY) {
		// Any tile outside 1..mapWidth-1 by 1..mapHeight-1 counts as blocked; inside, the tile
		// value decides.
		return tileX >= 1 && tileX <= Game.mapWidth - 1 && tileY >= 1 && tileY <= Game.mapHeight - 1 ? MapUnit.isNone(Entity.getTile(tileX, tileY)) : true;
	}

	public static boolean isWalkable(int tileX, int tileY) {
		// Outside the same range this returns true, as it also does for any inside tile whose
		// value is not -1.
		return tileX >= 1 && tileX <= Game.mapWidth - 1 && tileY >= 1 && tileY <= Game.mapHeight - 1 ? (Entity.getTile(tileX, tileY) != -1 ? true : false) : true;
	}

	public static int getTile(int tileX, int tileY) {
		// The map is stored row by row; tiles outside the checked range read as 0.
		return tileX >= 1 && tileX <= Game.mapWidth - 1 && tileY >= 1 && tileY <= Game.mapHeight - 1 ? Game.tileMap[tileX + tileY * Game.mapWidth] : 0;
	}

	// Applies skill effects 38 and 39; the controlled entity also plays a sound
	public final void useDefaultSkills() {
		this.trySkill(38);
		this.trySkill(39);
		if(this.controlled) {
			SoundManager.playForced(6, 0, 0);
		}
	}

	/**
	 * Reallocates every overlay array, discarding all effects, skills and buffs without running
	 * removeBuff.
	 */
	final void reset() {
		this.initArrays(this.controlled);
	}

	final void initArrays(boolean includeTexts) {
		this.effectIds = new long[5];
		this.effectTimers = new int[5];
		this.effectCount = 0;
		this.effectTimer = 0;
		this.initSkills();
		this.buffs = new Vector();
		// Only entities given true get popup and text arrays; for others addPopupValue and
		// addTextValue have nothing to write into.
		if(includeTexts) {
			this.popupValues = new int[10];
			this.popupTimers = new int[10];
			this.popupCount = 0;
			this.popupTimer = 0;
			this.textValues = new int[10];
			this.textTimers = new int[10];
			this.textCount = 0;
			this.textTimer = 0;
		}

	}

	static int getEffectId(long encodedId) {
		return (int)(encodedId & 16777215);
	}

	// Checks whether the effect's kind byte equals 4
	private static boolean isFlagged(long encodedId) {
		return (int)((encodedId >> 24) & 255) == 4 ? true : false;
	}

	// Appends an effect value (24-bit amount, 8-bit kind) to the list
	final void addEffect(long effectValue) {
		// Full at five entries: the oldest is dropped and the rest shift left, so the new value
		// always goes into the last slot.
		if(this.effectCount >= 5) {
			for(int index = 0; index < 4; ++index) {
				this.effectIds[index] = this.effectIds[index + 1];
				this.effectTimers[index] = this.effectTimers[index + 1];
			}

			--this.effectCount;
		}

		this.effectIds[this.effectCount] = effectValue;
		this.effectTimers[this.effectCount] = 0;
		++this.effectCount;
		// Kind 4 plays feedback only for entities other than the controlled one.
		if(Entity.isFlagged(effectValue) && !this.controlled) {
			Game.playFeedback(5, 1, 1, 1);
		}

	}

	/**
	 * Same drop-oldest rule as addEffect, with room for ten entries.
	 */
	final void addPopupValue(int number) {
		if(this.popupCount >= 10) {
			for(int index = 0; index < 9; ++index) {
				this.popupValues[index] = this.popupValues[index + 1];
				this.popupTimers[index] = this.popupTimers[index + 1];
			}

			--this.popupCount;
		}

		this.popupValues[this.popupCount] = number;
		this.popupTimers[this.popupCount] = 0;
		++this.popupCount;
	}

	// Draw animated numeric value rising above entity
	private void drawPopups(Graphics screen, int x, int y) {
		if (this.popupCount > 0) {
			int popupY;
			popupY = y - 85;
			int yDelta = -30;

			for (int index = 0; index < this.popupCount; ++index) {
				int yOffset = this.popupTimers[index] * yDelta / 1000;
				long encodedValue;
				// Only the low 24 bits are printed; a non-negative value gets a plus sign.
				int numberValue = (int) ((encodedValue = this.popupValues[index]) & 16777215);
				MarkupText.useBitmapFont(3);
				MarkupText.setBitmapGap(2);
				String g = new StringBuffer().append(numberValue >= 0 ? "+" : "").append(numberValue).toString();
				MarkupText.setMode((byte) 2);
				MarkupText.drawAligned(screen, g, x, popupY + yOffset, 17);
				MarkupText.setBitmapGap(0);
				MarkupText.setMode((byte) 1);

			}
		}
	}

	/**
	 * Same drop-oldest rule as addPopupValue, for the second row of numbers.
	 */
	final void addTextValue(int number) {
		if (this.textCount >= 10) {
			for (int i = 0; i < 9; i++) {
				this.textValues[i] = this.textValues[i + 1];
				this.textTimers[i] = this.textTimers[i + 1];
			}

			this.textCount--;
		}

		this.textValues[this.textCount] = number;
		this.textTimers[this.textCount] = 0;
		this.textCount++;
	}

	// Draw rising numeric labels above this entity
	private void drawTexts(Graphics screen, int x, int y) {
		if (this.textCount > 0) {
			int popupY;
			popupY = y - 60;
			int yDelta = -30;

			for (int index = 0; index < this.textCount; ++index) {
				int yOffset = this.textTimers[index] * yDelta / 1000;
				int numberValue = this.textValues[index];
				MarkupText.useBitmapFont(3);
				MarkupText.setBitmapGap(1);
				String g = new StringBuffer().append(numberValue >= 0 ? "+" : "").append(numberValue).toString();
				MarkupText.setMode((byte) 2);

				MarkupText.drawAligned(screen, g, x, popupY + yOffset, 17);
				MarkupText.setMode((byte) 1);
				MarkupText.setBitmapGap(0);
			}

		}
	}

	/**
	 * The table's sprite index is added to a fixed base to pick the sheet from the image cache.
	 */
	static SpriteSheet getSkillTemplate(int id) {
		return ImageCache.getSprite(Entity.skillAnimTable[id << 2] + 291 + 1);
	}

	static int getSkillSequence(int id) {
		return Entity.skillAnimTable[(id << 2) + 1];
	}

	/**
	 * Unsigned shift, so the full top byte comes back as 0..255.
	 */
	private static int getSkillFlags(int skillValue) {
		return skillValue >>> 24;
	}

	/**
	 * The cast keeps the sign: 0x01020007 gives level 2 and flags 1, while a stored byte of 0xF6
	 * reads as -10.
	 */
	private static int getSkillLevel(int skillValue) {
		return (byte)(skillValue >> 16);
	}

	/**
	 * Each slot gets its own player with no sheet, which the slot-recycling code in trySkill and
	 * removeSkill relies on.
	 */
	final void initSkills() {
		this.skillSlots = new AnimationPlayer[5];
		this.skillIds = new int[5];

		for(int index = 0; index < 5; ++index) {
			this.skillSlots[index] = new AnimationPlayer();
			this.skillSlots[index].setSheet((SpriteSheet)null);
			this.skillIds[index] = 0;
		}

	}

	final boolean trySkill(int skillId) {
		// Id 101 plays feedback and is reported as not started; only ids 1..43 reach the table.
		if(skillId == 101) {
			Game.playFeedback(5, 1, 1, 1);
			return false;
		} else if(skillId > 0 && skillId < 44) {
			int skillFlags = Entity.skillAnimTable[(skillId << 2) + 2];
			int skillLevel = Entity.skillAnimTable[(skillId << 2) + 3];
			// An occupied last slot means all five are in use, so new skills are refused.
			if((this.skillIds[4] & '\uffff') != 0) {
				return false;
			} else {
				int slot = 0;
				while(slot < 5) {
					int currentSkillId;
					if(((currentSkillId = this.skillIds[slot]) & '\uffff') == 0) {
						break;
					}

					// A skill already shown is not added twice.
					if(((currentSkillId = this.skillIds[slot]) & '\uffff') == skillId) {
						return false;
					}

					// Walks past slots with a lower level; the first slot with an equal or higher
					// level receives the new skill after the rest shift right.
					if(this.getSkillLevel(this.skillIds[slot]) < skillLevel) {
						++slot;
						continue;
					}

					// The last slot is known to be empty here, so its player is reused for the
					// opened slot instead of being lost by the shift.
					AnimationPlayer sharedSlot = this.skillSlots[4];

					for(int shift = 4; shift > slot; --shift) {
						this.skillIds[shift] = this.skillIds[shift - 1];
						this.skillSlots[shift] = this.skillSlots[shift - 1];
					}

					this.skillIds[slot] = 0;
					this.skillSlots[slot] = sharedSlot;
					this.skillSlots[slot].setSheet((SpriteSheet)null);
					break;
				}

				int skillPacket;
				// A table entry with a negative sprite index has no animation, so the skill is
				// refused.
				if(slot >= 0 && slot < 5 && Entity.skillAnimTable[skillId << 2] >= 0) {
					// Packs id, level and flags so the draw and update code can read all three
					// from one int.
					skillPacket = skillId & '\uffff' | (skillLevel & 255) << 16 | (skillFlags & 255) << 24;

					this.skillSlots[slot].setSheet(Entity.getSkillTemplate(skillId));
					this.skillSlots[slot].setSequence(Entity.getSkillSequence(skillId));
					this.skillSlots[slot].loop = (skillFlags & 1) != 0;
					this.skillIds[slot] = skillPacket;
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Indexes outside 0..4 are ignored, which removeBuff relies on when an id is not found.
	 */
	private void removeSkill(int index) {
		if(index >= 0 && index < 5) {
			this.slotPositions.remove(new Integer(this.skillIds[index] & '\uffff'));
			AnimationPlayer removed = this.skillSlots[index];

			for(int shift = index; shift < 4; ++shift) {
				this.skillIds[shift] = this.skillIds[shift + 1];
				this.skillSlots[shift] = this.skillSlots[shift + 1];
			}

			// The removed player is cleared and parked in the last slot, keeping five players in
			// the array.
			removed.setSheet((SpriteSheet)null);
			this.skillSlots[4] = removed;
			this.skillIds[4] = 0;
		}

	}

	final void updateSkills() {
		if(this.skillIds == null) {
			return;
		}
		if(this.skillSlots != null) {
			for(int slot = 0; slot < 5; ++slot) {
				if((this.skillIds[slot] & '\uffff') != 0) {
					if(this.skillSlots[slot] != null && this.skillSlots[slot].sheet != null && this.skillSlots[slot].sheet.getAnimCount() > 0) {
						int skillFlags;
						// A finished animation without flag 1 is removed unless flag 2 keeps it on
						// its last frame; an unfinished one advances.
						if(this.skillSlots[slot].isFinished() && ((skillFlags = getSkillFlags(this.skillIds[slot])) & 1) == 0) {
							if((skillFlags & 2) == 0) {
								this.removeSkill(slot);
								--slot;
							}
						} else {
							this.skillSlots[slot].advance();
						}
					} else {
						// A slot with no usable sheet is removed; stepping slot back re-checks the
						// entry that shifted into it.
						this.removeSkill(slot);
						--slot;
					}
				}
			}
		}
	}

	final void drawHighlight(Graphics screen) {
		boolean highlighted;
		scan: {
			// Screen state 2 without an open overlay, or any skill slot with flag 4, dims the
			// screen and redraws this entity above the dimming.
			if (Game.screenState == 2 && !Game.overlayOpen) {
				highlighted = true;
			} else {
				if (this.skillSlots != null) {
					for (int index = 0; index < 5; ++index) {
						if (this.skillSlots[index] != null && this.skillSlots[index].sheet != null && (getSkillFlags(this.skillIds[index]) & 4) != 0) {
							highlighted = true;
							break scan;
						}
					}
				}

				highlighted = false;
			}
		}

		if (highlighted) {
			int screenX = this.offsetX - Game.cameraX;
			int screenY = this.offsetY - Game.cameraY;
			Clock.setFillColor(Integer.MIN_VALUE);
			Clock.fillAlphaRect(screen, 0, 0, 640, 360);
			this.render(screen, screenX, screenY);
		}
	}

	final void addBuff(TimedEvent event) {
		if(event == null) {
			return;
		}
		TimedEvent existing;
		// A buff with the same id is removed first, which also stops the skills it started, before
		// the new one is added.
		if((existing = this.findBuff(event.id)) != null) {
			this.removeBuff(existing);
		}

		this.buffs.addElement(event);
		// Each nonzero id is passed to trySkill, so it can be refused when all five slots are full
		// or it is already shown.
		if(event.itemIds != null) {
			for(int index = 0; index < event.itemIds.length; ++index) {
				if(event.itemIds[index] != 0) {
					this.trySkill(event.itemIds[index]);
				}
			}
		}

		if(event.containsFlag(8) || event.containsFlag(16)) {
			if(this.moving) {
				this.stopMoving();
			}
		}

	}

	final TimedEvent findBuff(int id) {
		TimedEvent match = null;

		for(int index = 0; index < this.buffs.size(); ++index) {
			TimedEvent current;
			if((current = (TimedEvent)this.buffs.elementAt(index)) != null && current.id == id) {
				match = current;
				break;
			}
		}

		return match;
	}

	final void drawBuffIcons(int extraIcon) {
		int[] bounds = new int[4];
		// The sprite frame's rectangle supplies the bar's x, y and the spacing between icons.
		Game.sprites.getFrameRect(0, 5, bounds, 0);
		this.drawBuffBar(extraIcon, bounds[0], 5 + bounds[1], bounds[2]);
	}

	final void drawBuffBar(int extraIcon, int x, int y, int step) {
		// At most three buff icons are drawn, four for the hero, plus the optional extra icon,
		// which -1 omits.
		int limit = 3;
		if(this.equals(Game.hero)) {
			limit = 4;
		}

		TimedEvent event = null;
		int drawn = 0;
		int size = this.buffs.size();

		if(extraIcon != -1) {
			TimedEvent.drawSprite(Game.screenGraphics, extraIcon, x + 1, y + 1);
			x += step;
		}

		// Walks from the newest buff back, drawing only type 1 buffs that are still running; a
		// negative expireTime counts as running.
		for(int index = size - 1; index >= 0 && drawn < limit; --index) {
			long remaining;
			if((event = (TimedEvent)this.buffs.elementAt(index)) != null && event.type == 1 && ((remaining = event.expireTime - GameThread.now()) > 0L || event.expireTime < 0L)) {
				// With 5000 ms or less left, the icon is drawn on only 2 of every 5 ticks, making
				// it blink.
				if(remaining > 5000L || remaining <= 5000L && Game.tick % 5 < 2) {
					TimedEvent.drawSprite(Game.screenGraphics, event.iconId, x + 1, y + 1);
				}

				++drawn;
				x += step;
			}
		}

	}

	/**
	 * Runs removeBuff on each entry so their skills stop before the list is emptied.
	 */
	final void clearBuffs() {
		for(int index = this.buffs.size() - 1; index >= 0; --index) {
			this.removeBuff((TimedEvent)this.buffs.elementAt(index));
		}

		this.buffs.removeAllElements();
	}

	final TimedEvent getBuffById(int id) {
		for(int index = 0; index < this.buffs.size(); ++index) {
			TimedEvent current;
			if((current = (TimedEvent)this.buffs.elementAt(index)) != null && current.id == id) {
				return current;
			}
		}

		return null;
	}

	final void removeBuff(TimedEvent event) {
		if(event == null) {
			return;
		}
		if(event.itemIds == null) {
			return;
		}
		for(int index = 0; index < event.itemIds.length; ++index) {
			if(event.itemIds[index] != 0) {
				int itemId;
				int found;
				scan: {
					// Each listed id clears the slot showing that skill; a negative or absent id
					// leaves found at -1, which removeSkill ignores.
					if((itemId = event.itemIds[index]) >= 0) {
						for(int i = 0; i < 5; ++i) {
							if((this.skillIds[i] & '\uffff') == itemId) {
								found = i;
								break scan;
							}
						}
					}

					found = -1;
				}

				this.removeSkill(found);
			}
		}

		// Takes out list entries with the event's id, whether or not it is the same object.
		for(int index = 0; index < this.buffs.size(); ++index) {
			TimedEvent current;
			if((current = (TimedEvent)this.buffs.elementAt(index)) != null && current.id == event.id) {
				this.buffs.removeElementAt(index);
			}
		}

	}

	final boolean hasBuff(int flag) {
		// A null list, as before initArrays, reports no buff instead of failing.
		if(this.buffs == null) {
			return false;
		}
		for(int index = 0; index < this.buffs.size(); ++index) {
			TimedEvent event;
			if((event = (TimedEvent)this.buffs.elementAt(index)) != null && event.containsFlag(flag)) {
				return true;
			}
		}

		return false;
	}
}
