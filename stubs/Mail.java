// Stand-in for the game's server: the Mail group's requests (MailScreen).
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Mail group: one method per request. Every character has a mailbox of at most 20 mails,
 * kept in memory whether the character is online or not; a new mailbox starts with one mail from
 * the server (gold and `Item 3001`). A mail carries a text, gold or gems, and one item stack.
 */
final class Mail {
  static final int MAIL_LIST = 1330;
  static final int MAIL_CONTENT = 1331;
  /** The mailbox: MailScreen's list entered from screen 64. */
  static final int BOX = 64;
  static final int CAPACITY = 20;
  /** Flags: unread, an item, gold or gems, no reply (the server's own mail). */
  static final int UNREAD = 1;
  static final int ITEM = 2;
  static final int MONEY = 4;
  static final int NO_REPLY = 64;

  /** A mail: its id, sender, subject and text, what it carries, and its flags. */
  static final class Letter {
    final int id = nextId++;
    final int senderId;
    final String sender;
    final String subject;
    final String body;
    int gold;
    int gems;
    Item item;
    int flags;

    Letter(int senderId, String sender, String subject, String body) {
      this.senderId = senderId;
      this.sender = sender;
      this.subject = subject;
      this.body = body;
    }

    /** Bits 2 and 4 as what it still carries, bit 1 and 64 as they are. */
    void carried() {
      flags = flags & (UNREAD | NO_REPLY) | (item != null ? ITEM : 0) | (gold > 0 || gems > 0 ? MONEY : 0);
    }
  }

  static int nextId = 1;
  static final Map<Hero, List<Letter>> boxes = new HashMap<>();

  private Mail() {
  }

  static boolean handle(Session s, int code, In in) {
    if (s.hero == null || !s.inWorld) {
      return false;
    }
    switch (code) {
      case 500 -> read(s, in.i());
      case 501 -> claimGold(s, in.i());
      case 502 -> claimItem(s, in.i());
      case 503 -> claimGems(s, in.i());
      case 504 -> delete(s, in.i());
      case 505 -> list(s);
      case 506 -> send(s, in);
      default -> {
        return false;
      }
    }
    return true;
  }

  static List<Letter> box(Hero h) {
    return boxes.computeIfAbsent(h, k -> {
      List<Letter> box = new ArrayList<>();
      Letter first = new Letter(0, "Server", "Mail 1", "Mail 1 from the server: 100 gold and 2 x Item 3001.");
      first.gold = 100;
      first.item = Items.make(3001, 0, 2);
      first.flags = UNREAD | NO_REPLY;
      first.carried();
      box.add(first);
      return box;
    });
  }

  private static Letter letter(Hero h, int id) {
    for (Letter l : box(h)) {
      if (l.id == id) {
        return l;
      }
    }
    return null;
  }

  /** MAIL_LIST (505 REFRESH_MAIL, and the server menu's mail command): the mailbox, newest first. */
  static void list(Session s) {
    List<Letter> box = box(s.hero);
    Out o = new Out().b(BOX).b(box.size());
    for (int i = box.size() - 1; i >= 0; i--) {
      Letter l = box.get(i);
      o.i(l.id).i(l.senderId).str(l.sender).str(l.subject).b(l.flags);
    }
    s.send(MAIL_LIST, o);
  }

  /** MAIL_CONTENT: the mail as it is now. */
  private static void content(Session s, Letter l) {
    Out o = new Out().i(l.id).i(l.senderId).str(l.sender).str(l.body).i(l.gold).i(l.gems).b(l.item == null ? 0 : 1);
    if (l.item != null) {
      l.item.write(o);
    }
    s.send(MAIL_CONTENT, o);
  }

  /** 500 READ_MAIL: no longer unread; its content. */
  private static void read(Session s, int id) {
    Letter l = letter(s.hero, id);
    if (l == null) {
      Entry.message(s, "That mail is gone");
      return;
    }
    l.flags &= ~UNREAD;
    content(s, l);
  }

  /** After a claim: the list (its flags) and the mail again. */
  private static void claimed(Session s, Letter l) {
    l.carried();
    list(s);
    content(s, l);
  }

  /** 501 CLAIM_GOLD: the mail's gold into the hero's. */
  private static void claimGold(Session s, int id) {
    Hero h = s.hero;
    Letter l = letter(h, id);
    if (l == null || l.gold == 0) {
      Entry.message(s, "No gold to take");
      return;
    }
    h.gold += l.gold;
    l.gold = 0;
    Items.goldShown(h);
    Items.money(h, 2, h.gold);
    claimed(s, l);
  }

  /** 503 CLAIM_CRYSTAL: the mail's gems into the hero's (HERO carries them, the change shown). */
  private static void claimGems(Session s, int id) {
    Hero h = s.hero;
    Letter l = letter(h, id);
    if (l == null || l.gems == 0) {
      Entry.message(s, "No gems to take");
      return;
    }
    h.gems += l.gems;
    l.gems = 0;
    s.send(1101, World.hero(h));
    claimed(s, l);
  }

  /** 502 CLAIM_ITEM: the mail's item into the bag, if it has room. */
  private static void claimItem(Session s, int id) {
    Hero h = s.hero;
    Letter l = letter(h, id);
    if (l == null || l.item == null) {
      Entry.message(s, "No item to take");
    } else if (!Items.room(h.bag, h.bagSize, l.item, l.item.count)) {
      Entry.message(s, "The bag is full");
    } else {
      Items.slots(h, Items.add(h.bag, h.bagSize, l.item, l.item.count));
      Entry.message(s, 3, l.item.count + " x " + l.item.name + " taken", false);
      l.item = null;
      claimed(s, l);
    }
  }

  /** 504 DELETE_MAIL: gone with what it carries (the client asks first; 505 follows). */
  private static void delete(Session s, int id) {
    box(s.hero).removeIf(l -> l.id == id);
  }

  /**
   * 506 SEND_MAIL: to the character of that id, else of that name; the gold, gems and the gift
   * (that many of the bag slot's item of that type, not bound) leave the sender with it. Online,
   * the recipient is told; the mail shows at its next list.
   */
  private static void send(Session s, In in) {
    Hero h = s.hero;
    int toId = in.i();
    String toName = in.str().trim();
    StringBuilder body = new StringBuilder();
    for (int n = in.b(); n > 0; n--) {
      body.append(in.str());
    }
    int gold = in.i();
    int gems = in.i();
    int giftType = in.i();
    int giftSlot = in.b();
    int giftCount = in.b() & 255;
    Hero to = toId != 0 ? Store.hero(toId) : null;
    to = to != null ? to : Store.heroes.get(toName);
    Item gift = giftType == -1 || giftCount == 0 ? null : Items.at(h.bag, giftSlot, giftType);
    if (to == null) {
      Entry.message(s, "No character is named " + toName);
    } else if (box(to).size() >= CAPACITY) {
      Entry.message(s, "The mailbox of " + to.name + " is full");
    } else if (gold < 0 || gems < 0 || gold > h.gold || gems > h.gems) {
      Entry.message(s, gold > h.gold ? "Not enough gold" : "Not enough gems");
    } else if (giftType != -1 && giftCount > 0 && (gift == null || gift.count < giftCount)) {
      Entry.message(s, "You do not hold that gift");
    } else if (gift != null && gift.grade == 1) {
      Entry.message(s, gift.name + " is bound");
    } else {
      // the subject: the text's start ('^' would split the client's list entry)
      String text = body.toString();
      Letter l = new Letter(h.id, h.name, text.substring(0, Math.min(12, text.length())).replace('^', ' '), text);
      l.gold = gold;
      l.gems = gems;
      if (gift != null) {
        l.item = gift.copy(0, giftCount);
        l.item.dur = gift.dur;
        Items.take(h.bag, giftSlot, giftCount);
        Items.slot(h, giftSlot);
      }
      if (gold > 0) {
        h.gold -= gold;
        Items.gold(h);
      }
      if (gems > 0) {
        h.gems -= gems;
        s.send(1101, World.hero(h));
      }
      l.flags = UNREAD;
      l.carried();
      box(to).add(l);
      Entry.message(s, "Mail sent to " + to.name);
      if (to.session != null && to.session.inWorld && to.session != s) {
        Entry.message(to.session, 3, "Mail from " + h.name, false);
      }
    }
  }
}
