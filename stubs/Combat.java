// Stand-in for the game's server: the Combat group's requests (skills, items used in a fight,
// auto-use, the shortcut bar and the equipped skills, buffs), and the fights they lead to.
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Combat group: one method per request. It keeps each character's skills (level, last use),
 * bar, equipped skills, buffs, item cooldowns and death, and each monster's fight; the world's
 * state it changes (HP, MP, experience, the bag, the monsters of a map) is the World group's.
 */
final class Combat {
  static final int BUFFS = 1001;
  static final int SPAWN_TABLE = 1002;
  static final int SKILLS = 1103;
  static final int SHORTCUTS = 1104;
  static final int SKILL_EFFECT = 1120;
  static final int UNIT_HP = 1121;
  static final int ITEM_COOLDOWN = 1122;
  static final int BUFF_END = 1123;
  static final int CHANNEL = 1124;
  static final int EFFECT = 1125;
  // HeroSkill's flags and targets
  static final int EQUIPPED = 1;
  static final int INSTANT = 2;
  static final int BASIC = 16;
  static final int ENEMY = 0;
  static final int SELF = 1;
  /** Between two casts of any skill, ms. */
  static final int GLOBAL_COOLDOWN = 500;
  /** A monster's HP at full: its HP is the percentage MONSTER_ADD carries. */
  static final int MONSTER_HP = 100;
  static final int MONSTER_DAMAGE = 12;
  static final int MONSTER_REACH = 96;
  static final int MONSTER_EXP = 20;
  /** The experience each level starts at: level i + 1 from LEVEL_EXP[i]; the last is the highest. */
  static final int[] LEVEL_EXP = {0, 20, 60, 100, 160, 240, 340, 460, 600, 760};
  static final int HIT_EVERY = 2000;
  /** A killed monster leaves its map after its dying, and comes back at home after RESPAWN. */
  static final int CORPSE = 2000;
  static final int RESPAWN = 10000;
  /** A dead hero revives where it fell, at full HP and MP, this long after (flag 30: auto-revive). */
  static final int REVIVE = 8000;
  /** The cooldown of a consumable, from its use. */
  static final int ITEM_COOLDOWN_MS = 10000;
  /** Consumable type -> HP and MP it gives back. */
  static final Map<Integer, int[]> POTIONS = Map.of(3001, new int[] {50, 0}, 3006, new int[] {0, 50});
  static final int BUFF_MS = 30000;
  static final int BUFF_DAMAGE = 10;
  static final int CHANNEL_MS = 3000;
  static final int CHANNEL_MP = 30;
  /** The regeneration of the effect skill: every second, this percentage of HP and MP. */
  static final int EFFECT_PERCENT = 5;

  /**
   * A skill: its range, cast time, MP cost, cooldown, HeroSkill flags and target, the damage per
   * skill level (enemy skills), the hit effect the target shows, and the hero level that learns it.
   */
  record Skill(int id, int range, int cast, int cost, int cooldown, int flags, int target, int power,
      int anim, int learnedAt) {
    String label() {
      return "Skill " + id;
    }
  }

  /**
   * 1 the basic attack; 2 a strike; 3 a bolt with a cast time; 4 a buff (more damage for a
   * while); 5 a channel (MP back at its end); 6 an effect (HP and MP back every second until the
   * hero acts); 7 a strike learned at level 5.
   */
  static final List<Skill> LIST = List.of(
      new Skill(1, 60, 0, 0, 0, BASIC, ENEMY, 10, 0, 1),
      new Skill(2, 60, 0, 10, 4000, 0, ENEMY, 25, 1, 1),
      new Skill(3, 150, 1000, 15, 6000, 0, ENEMY, 35, 2, 1),
      new Skill(4, 0, 0, 10, 20000, 0, SELF, 0, 0, 1),
      new Skill(5, 0, 0, 0, 15000, 0, SELF, 0, 0, 1),
      new Skill(6, 0, 0, 0, 10000, INSTANT, SELF, 0, 0, 1),
      new Skill(7, 60, 0, 20, 8000, 0, ENEMY, 40, 3, 5));

  /** A character's fight state. */
  static final class Fighter {
    final Map<Integer, Long> used = new HashMap<>();
    long lastCast;
    /** The equipped skill set (EQUIPMENT 443): 8 codes, 0x80000000 | id or 0. */
    int[] equipped = new int[8];
    /** The saved bar (SHORTCUTS 444), null until one is saved. */
    int[][] bar;
    /** Buff id -> when it ends. */
    final Map<Integer, Long> buffs = new LinkedHashMap<>();
    /** Item type -> its last use. */
    final Map<Integer, Long> itemUsed = new HashMap<>();
    long deadAt;
    long channelEnd;
    int channelX;
    int channelY;
    boolean effect;
    long effectTick;
  }

  /** A monster that fights a hero, and when it hits next. */
  static final class Foe {
    final Hero hero;
    long next;

    Foe(Hero hero, long next) {
      this.hero = hero;
      this.next = next;
    }
  }

  static final Map<Hero, Fighter> fighters = new HashMap<>();
  static final Map<Monster, Foe> foes = new HashMap<>();
  /** A killed monster -> {when it leaves its map, when it comes back (0 until it left), its map}. */
  static final Map<Monster, long[]> dead = new HashMap<>();

  private Combat() {
  }

  static boolean handle(Session s, int code, In in) {
    if (s.hero == null || !s.inWorld) {
      return false;
    }
    switch (code) {
      case 304:
        skill(s, in);
        return true;
      case 306:
        useItem(s, in.i(), in.b(), s.hero.id);
        return true;
      case 307:
        useItem(s, in.i(), in.b(), in.i());
        return true;
      case 308:
        effectEnd(s);
        return true;
      case 311:
        channelStart(s);
        return true;
      case 401:
        skillText(s, in);
        return true;
      case 432:
        autoUse(s, in);
        return true;
      case 443:
        equipment(s, in);
        return true;
      case 444:
        shortcuts(s, in);
        return true;
      case 802:
        unequip(s, in.i());
        return true;
      default:
        return false;
    }
  }

  static Fighter fighter(Hero h) {
    return fighters.computeIfAbsent(h, k -> new Fighter());
  }

  static Skill find(int id) {
    for (Skill k : LIST) {
      if (k.id() == id) {
        return k;
      }
    }
    return null;
  }

  static int level(Hero h, Skill k) {
    return h.level >= k.learnedAt() ? 1 : 0;
  }

  /** SKILLS: every skill, learned or not by the hero's level, with its place among the equipped. */
  static void skills(Session s) {
    Hero h = s.hero;
    Fighter f = fighter(h);
    Out o = new Out().s(LIST.size());
    for (Skill k : LIST) {
      int slot = 0;
      for (int i = 0; i < f.equipped.length; i++) {
        if (f.equipped[i] == (0x80000000 | k.id())) {
          slot = i + 1;
        }
      }
      o.i(k.id()).b(level(h, k)).s(k.range()).s(k.cast()).b(0).s(k.cost()).bstr(k.label()).b(0)
          .s(k.id()).i(k.learnedAt()).s(k.id() - 1).i(k.cooldown()).i(k.flags() | (slot > 0 ? EQUIPPED : 0))
          .b(k.target()).b(slot);
    }
    s.send(SKILLS, o.i(GLOBAL_COOLDOWN));
  }

  /**
   * The hero gains experience: a level for each LEVEL_EXP amount reached (HERO), and SKILLS when
   * a skill is learned at a new level.
   */
  static void gain(Session s, int exp) {
    Hero h = s.hero;
    h.exp += exp;
    boolean learned = false;
    while (h.level < LEVEL_EXP.length && h.exp >= LEVEL_EXP[h.level]) {
      h.level++;
      for (Skill k : LIST) {
        learned |= k.learnedAt() == h.level;
      }
    }
    s.send(1101, World.hero(h));
    if (learned) {
      skills(s);
    }
  }

  /**
   * Entering the world (from World's snapshot, before WORLD_READY): the skills, the saved bar
   * (rows 0: the client builds its default one), the potions auto-use takes, the buffs running.
   */
  static void enter(Session s) {
    Hero h = s.hero;
    Fighter f = fighter(h);
    skills(s);
    Out bar = new Out();
    if (f.bar == null) {
      bar.b(0).b(0);
    } else {
      bar.b(f.bar.length).b(f.bar[0].length);
      for (int[] row : f.bar) {
        for (int v : row) {
          bar.i(v);
        }
      }
    }
    s.send(SHORTCUTS, bar);
    // HP potions for auto-use list 0, MP potions list 1 (the [i][1] lists)
    Out table = new Out();
    for (int i = 0; i < 2; i++) {
      List<Integer> potions = new ArrayList<>();
      for (Map.Entry<Integer, int[]> e : POTIONS.entrySet()) {
        if (e.getValue()[i] > 0) {
          potions.add(e.getKey());
        }
      }
      table.b(0).b(potions.size());
      for (int type : potions) {
        table.i(type);
      }
    }
    s.send(SPAWN_TABLE, table);
    long now = System.currentTimeMillis();
    for (Map.Entry<Integer, Long> b : f.buffs.entrySet()) {
      s.send(BUFFS, buff(h, b.getKey(), (int) (b.getValue() - now)));
    }
  }

  /** BUFFS 1001 of one buff of the hero, ms left: a listed buff (type 1) with no skills or flags. */
  static Out buff(Hero h, int id, int ms) {
    return new Out().i(h.id).b(1).cs(id).i(Math.max(1, ms)).str("Buff " + id).s(id).b(1).ci(0);
  }

  /** A refusal the client shows as a toast. */
  private static void refuse(Session s, String text) {
    Entry.message(s, 3, text, false);
  }

  /** The hero's HP for a client: its own client has it whole, the others in percent. */
  static int hpFor(Session s, Hero h) {
    return s.hero == h ? h.hp : h.hp * 100 / World.attributes(h)[14];
  }

  /** SKILL_EFFECT to every client on the map; the target's HP as each client keeps it. */
  static void effect(int map, int caster, int skill, Hero heroTarget, int targetId, int amount, int hp, int anim) {
    for (Session o : GameServer.online()) {
      if (o.hero.map == map) {
        o.send(SKILL_EFFECT, new Out().i(caster).i(skill).i(targetId).b(0).i(amount)
            .i(heroTarget != null ? hpFor(o, heroTarget) : hp).b(anim));
      }
    }
  }

  /** UNIT_HP of a hero: to its own client whole with MP, to the others on its map in percent. */
  static void vitals(Hero h) {
    for (Session o : GameServer.online()) {
      if (o.hero.map == h.map) {
        o.send(UNIT_HP, new Out().i(h.id).i(hpFor(o, h)).i(o.hero == h ? h.mp : 0));
      }
    }
  }

  /**
   * 304 SKILL: -1 stops (nothing runs on the server). Checked as the client shows it: learned,
   * cooled down, MP, a live target on the map within the skill's range (from the place sent, or
   * where the hero may have walked since its last MOVE). An enemy skill hits for its power times
   * its level plus three per hero level (more under the buff); self skills start their buff,
   * channel or effect.
   */
  private static void skill(Session s, In in) {
    Hero h = s.hero;
    int targetId = in.i();
    int id = in.i();
    int x = in.s();
    int y = in.s();
    Fighter f = fighter(h);
    Skill k = find(id);
    if (id == -1 || f.deadAt != 0) {
      return;
    }
    if (k == null || level(h, k) == 0) {
      refuse(s, (k == null ? "Skill " + id : k.label()) + " is not learned");
      return;
    }
    long now = System.currentTimeMillis();
    long left = f.used.getOrDefault(id, 0L) + k.cooldown() - now;
    if (left > 0 || now - f.lastCast < GLOBAL_COOLDOWN) {
      refuse(s, k.label() + " is not ready (" + (Math.max(left, 0) + 999) / 1000 + " s)");
      return;
    }
    if (h.mp < k.cost()) {
      refuse(s, "Not enough MP for " + k.label());
      return;
    }
    Monster target = null;
    Hero rival = null;
    if (k.target() == ENEMY) {
      target = monster(h.map, targetId);
      rival = target == null ? duelist(h, targetId) : null;
      if (target == null && rival == null) {
        return;
      }
      double slack = 24 + 60.0 * World.attributes(h)[16] / 10000 * (now - h.movedAt) / 1000;
      double dist = target != null ? Math.hypot(target.x - (x == -1 ? h.x : x), target.y - (y == -1 ? h.y : y))
          : Math.hypot(rival.x - (x == -1 ? h.x : x), rival.y - (y == -1 ? h.y : y));
      if (dist > k.range() + slack) {
        refuse(s, (target != null ? target.name : rival.name) + " is out of range of " + k.label());
        return;
      }
    }
    f.used.put(id, now);
    f.lastCast = now;
    h.mp -= k.cost();
    int damage = k.power() * level(h, k) + 3 * h.level + (f.buffs.containsKey(4) ? BUFF_DAMAGE : 0);
    if (rival != null) {
      hurt(rival, h.id, id, damage, k.anim(), now);
    } else if (target != null) {
      target.hp = Math.max(0, target.hp - damage);
      effect(h.map, h.id, id, null, target.id, damage, target.hp, k.anim());
      if (target.hp == 0) {
        kill(s, target, now);
      } else {
        foes.putIfAbsent(target, new Foe(h, now + HIT_EVERY));
      }
    } else {
      effect(h.map, h.id, id, h, h.id, 0, 0, k.anim());
      self(s, f, id, now);
    }
    if (k.cost() > 0) {
      vitals(h);
    }
  }

  /** The self skills: 4 the buff, 5 the channel, 6 the effect. */
  private static void self(Session s, Fighter f, int id, long now) {
    Hero h = s.hero;
    if (id == 4) {
      f.buffs.put(id, now + BUFF_MS);
      World.toMap(h.map, null, BUFFS, buff(h, id, BUFF_MS));
    } else if (id == 5) {
      f.channelEnd = now + CHANNEL_MS;
      f.channelX = h.x;
      f.channelY = h.y;
      s.send(CHANNEL, new Out().i(CHANNEL_MS));
    } else if (id == 6) {
      f.effect = true;
      f.effectTick = now + 1000;
      World.toMap(h.map, null, EFFECT, new Out().i(h.id).b(1).s(100));
    }
  }

  /** A live monster of the map by id. */
  static Monster monster(int map, int id) {
    for (Monster m : World.maps.get(map).monsters) {
      if (m.id == id && m.hp > 0) {
        return m;
      }
    }
    return null;
  }

  /** A hero of the map the hero duels (Quests), alive. */
  static Hero duelist(Hero h, int id) {
    Hero other = Store.hero(id);
    return other != null && other != h && other.map == h.map && other.hp > 0 && Quests.dueling(h, other) ? other : null;
  }

  /**
   * The hero killed the monster: experience (HERO), the kill to the quests (by the monster's kind,
   * its sprite), the corpse leaves later and comes back.
   */
  private static void kill(Session s, Monster m, long now) {
    foes.remove(m);
    gain(s, MONSTER_EXP);
    Quests.onKill(s, m.sprite);
    int map = s.hero.map;
    World.maps.get(map).monsters.remove(m);
    dead.put(m, new long[] {now + CORPSE, 0, map});
  }

  /** 311 CHANNEL_START: the client channels; it runs from the cast (skill 5) to its end. */
  private static void channelStart(Session s) {
    Fighter f = fighter(s.hero);
    if (f.channelEnd == 0) {
      s.send(CHANNEL, new Out().i(0));
    }
  }

  /** 308 EFFECT_END: the hero acted; its effect ends, and the others on its map see it end. */
  private static void effectEnd(Session s) {
    Fighter f = fighter(s.hero);
    if (f.effect) {
      f.effect = false;
      World.toMap(s.hero.map, s, EFFECT, new Out().i(s.hero.id).b(0).s(0));
    }
  }

  /**
   * 306 USE_ITEM / 307 ITEM_ON_TARGET: a potion from the bag slot (or the first of its type) on
   * the hero (307 with no target too): its HP and MP back, one used up (the bag again), its cooldown (ITEM_COOLDOWN).
   * Refused: no such item, not a potion or not on the hero, cooling down, the hero dead.
   */
  private static void useItem(Session s, int type, int slot, int targetId) {
    Hero h = s.hero;
    Fighter f = fighter(h);
    Item it = h.bag.get(slot);
    if (it == null || it.type != type) {
      it = null;
      for (Item other : h.bag.values()) {
        if (other.type == type && it == null) {
          it = other;
        }
      }
    }
    int[] gives = POTIONS.get(type);
    if (it == null || f.deadAt != 0) {
      return;
    }
    if (gives == null || targetId != h.id && targetId != -1) {
      refuse(s, it.name + " cannot be used so");
      return;
    }
    long now = System.currentTimeMillis();
    long left = f.itemUsed.getOrDefault(type, 0L) + ITEM_COOLDOWN_MS - now;
    if (left > 0) {
      refuse(s, it.name + " is not ready (" + (left + 999) / 1000 + " s)");
      return;
    }
    f.itemUsed.put(type, now);
    int[] a = World.attributes(h);
    h.hp = Math.min(a[14], h.hp + gives[0]);
    h.mp = Math.min(a[15], h.mp + gives[1]);
    if (--it.count == 0) {
      h.bag.remove(it.slot);
    }
    Items.sendGrid(s, 0, h.bagSize, h.bag);
    vitals(h);
    s.send(ITEM_COOLDOWN, new Out().i(type).i(ITEM_COOLDOWN_MS));
  }

  /**
   * 432 USE_ON: auto-use's potion, or one used from the bag, on the hero, as 306; auto-use's goes
   * out every frame until the cooldown arrives, so a use while cooling down is dropped without a
   * word.
   */
  private static void autoUse(Session s, In in) {
    int type = in.i();
    int slot = in.b();
    in.i();
    Fighter f = fighter(s.hero);
    if (System.currentTimeMillis() - f.itemUsed.getOrDefault(type, 0L) >= ITEM_COOLDOWN_MS) {
      useItem(s, type, slot, s.hero.id);
    }
  }

  /** 401 ITEM_INFO_KIND, kind 0: a skill's text (DETAIL_TEXT kind 0). */
  private static void skillText(Session s, In in) {
    int kind = in.i();
    Skill k = find(in.i());
    if (kind == 0 && k != null) {
      String what = k.target() == SELF ? "on the hero" : "on a monster within " + k.range() + " px";
      Misc.detail(s, 0, k.id(), k.label(), k.label() + ": " + what + ", " + k.cost() + " MP, cooldown "
          + k.cooldown() / 1000 + " s" + (k.learnedAt() > 1 ? ", learned at level " + k.learnedAt() : ""));
    }
  }

  /** 443 EQUIPMENT: the equipped skill set (8 codes), kept; the next entry's skills carry it. */
  private static void equipment(Session s, In in) {
    int[] codes = new int[8];
    int n = in.b();
    for (int i = 0; i < n; i++) {
      int v = in.i();
      if (i < codes.length) {
        codes[i] = v;
      }
    }
    fighter(s.hero).equipped = codes;
  }

  /** 802 TOGGLE: the skill list took the skill out of the equipped set. */
  private static void unequip(Session s, int id) {
    int[] codes = fighter(s.hero).equipped;
    for (int i = 0; i < codes.length; i++) {
      if (codes[i] == (0x80000000 | id)) {
        codes[i] = 0;
      }
    }
  }

  /** 444 SHORTCUTS: the bar (rows x cols codes), kept; the next entry sends it back. */
  private static void shortcuts(Session s, In in) {
    int rows = in.b();
    int cols = in.b();
    int[][] bar = new int[rows][cols];
    for (int[] row : bar) {
      for (int i = 0; i < cols; i++) {
        row[i] = in.i();
      }
    }
    fighter(s.hero).bar = bar;
  }

  /**
   * The clock, ten times a second: buffs end, channels and the effect run, monsters hit the hero
   * they fight (while it stays near and alive), the dead revive, corpses leave and come back.
   */
  static void tick(long now) {
    for (Map.Entry<Hero, Fighter> e : fighters.entrySet()) {
      tick(e.getKey(), e.getValue(), now);
    }
    for (Iterator<Map.Entry<Monster, Foe>> i = foes.entrySet().iterator(); i.hasNext();) {
      Map.Entry<Monster, Foe> e = i.next();
      Monster m = e.getKey();
      Hero h = e.getValue().hero;
      Session s = h.session;
      if (s == null || !s.inWorld || fighter(h).deadAt != 0 || !World.maps.get(h.map).monsters.contains(m)
          || Math.hypot(m.x - h.x, m.y - h.y) > MONSTER_REACH) {
        i.remove();
      } else if (now >= e.getValue().next) {
        e.getValue().next = now + HIT_EVERY;
        hurt(h, m.id, 0, MONSTER_DAMAGE, 0, now);
      }
    }
    for (Iterator<Map.Entry<Monster, long[]>> i = dead.entrySet().iterator(); i.hasNext();) {
      Map.Entry<Monster, long[]> e = i.next();
      Monster m = e.getKey();
      long[] when = e.getValue();
      int map = (int) when[2];
      if (when[1] == 0 && now >= when[0]) {
        World.toMap(map, null, 1115, new Out().i(m.id));
        when[1] = now + RESPAWN;
      } else if (when[1] != 0 && now >= when[1]) {
        m.hp = MONSTER_HP;
        m.x = m.homeX;
        m.y = m.homeY;
        World.maps.get(map).monsters.add(m);
        World.toMap(map, null, 1111, m.body());
        i.remove();
      }
    }
  }

  private static void tick(Hero h, Fighter f, long now) {
    for (Iterator<Map.Entry<Integer, Long>> i = f.buffs.entrySet().iterator(); i.hasNext();) {
      Map.Entry<Integer, Long> b = i.next();
      if (now >= b.getValue()) {
        i.remove();
        World.toMap(h.map, null, BUFF_END, new Out().i(h.id).cs(b.getKey()));
      }
    }
    int[] a = World.attributes(h);
    if (f.channelEnd != 0 && (now >= f.channelEnd || h.x != f.channelX || h.y != f.channelY)) {
      if (now >= f.channelEnd) {
        h.mp = Math.min(a[15], h.mp + CHANNEL_MP);
        vitals(h);
      }
      f.channelEnd = 0;
      if (h.session != null) {
        h.session.send(CHANNEL, new Out().i(0));
      }
    }
    if (f.effect && now >= f.effectTick) {
      f.effectTick = now + 1000;
      h.hp = Math.min(a[14], h.hp + a[14] * EFFECT_PERCENT / 100);
      h.mp = Math.min(a[15], h.mp + a[15] * EFFECT_PERCENT / 100);
      vitals(h);
    }
    if (f.deadAt != 0 && ((h.flags | World.FLAGS) & 1L << 30) != 0 && now - f.deadAt >= REVIVE) {
      f.deadAt = 0;
      h.hp = a[14];
      h.mp = a[15];
      vitals(h);
    }
  }

  /**
   * A hero takes a hit (SKILL_EFFECT to its map): a monster's (skill 0) or its duel rival's; at
   * 0 HP it dies (a duel then ends: Quests) and revives later.
   */
  private static void hurt(Hero h, int caster, int skill, int damage, int anim, long now) {
    h.hp = Math.max(0, h.hp - damage);
    effect(h.map, caster, skill, h, h.id, damage, 0, anim);
    if (h.hp == 0) {
      Fighter f = fighter(h);
      f.deadAt = now;
      f.channelEnd = 0;
      f.effect = false;
    }
  }
}
