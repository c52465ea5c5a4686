/*
 * Holds quest data. load fills one Quest from a packet and hands it to PacketHandler.handleQuest,
 * while the static vectors hold the shared quest lists, the notices and the on-screen display
 * list. Progress arrives through updateItemCount, broadcastProgress or refreshCounters, and each
 * of these calls updateObjective. updateObjective records the new value and adds the quest to
 * Game.questList when progress rises. Once an objective is met it announces the next unfinished
 * objective, and when every objective is met and status is 1 it also announces completion.
 * Objectives of kinds 0 and 2 keep their own progress, while kind 1 is checked against the bag's
 * item count. paintList draws displayList as a panel that slides with Game.scrollInput.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Quest
{
  public int id;
  public int group;
  /**
   * Bit 8 marks a hidden quest and bit 1 a tracked one.
   */
  private byte flags;
  public byte kind;
  public byte iconId;
  /**
   * Set by sortQuests as its sort key; load resets it to 0.
   */
  public int state;
  public int mapX;
  public int mapY;
  public String title;
  public String description;
  public int progress = 0;
  public int goal = 0;
  public int minLevel = 0;
  public int maxLevel = 0;
  public int attempts = 0;
  public int timesCompleted = 0;
  public int rank = 0;
  // rewards; a negative value is shown as text 250
  public int experience = 0;
  public int money = 0;
  public Vector objectives = new Vector();
  public int status;
  public int timeLimitMs;
  public boolean completed;
  public Vector requirements = new Vector();
  public Vector hints = new Vector();
  public Vector events = new Vector();
  public static Vector savedQuests = new Vector();
  public static Vector displayList = null;
  public static int scrollOffset;
  public static Vector quests = new Vector();
  public static Vector activeQuests = new Vector();
  public static QuestDetail questIndex = new QuestDetail();
  public static Vector notices = new Vector();

  public static void sortActiveQuests()
  {
    GameUtils.quickSort(activeQuests, 0, activeQuests.size() - 1, 1);
  }

  public static void sortQuests()
  {
    Quest q = null;

    // Example: a ready quest of kind 3 gets (byte)(128 + 3) = -125, while an unready one keeps 3.
    for(int i = 0; i < quests.size(); i++)
    {
      q = (Quest)quests.elementAt(i);

      if(q != null)
      {
        // Quests ready to complete get a high-bit state: the byte cast makes it negative, so they
        // sort first.
        q.state = q.isReadyToComplete() ? (int)(byte)((1 << 7) + q.kind) : (int)q.kind;
      }
    }

    GameUtils.quickSort(quests, 0, quests.size() - 1, 5);
  }

  public static Quest findById(int questId)
  {
    Quest found = null;
    int size = quests.size();

    for(int i = 0; i < size; i++)
    {
      Quest q = (Quest)quests.elementAt(i);

      if(q != null && q.id == questId)
      {
        found = q;
        break;
      }
    }

    return found;
  }

  public static void removeById(int questId)
  {
    int size = quests.size();

    // Only the first match is removed; breaking right after the removal keeps the loop from
    // walking the shifted indexes.
    for(int i = 0; i < size; i++)
    {
      Quest q = (Quest)quests.elementAt(i);

      if(q != null && q.id == questId)
      {
        quests.removeElementAt(i);
        break;
      }
    }
  }

  public static void clearAll()
  {
    // notices, savedQuests and displayList are left as they are.
    quests.removeAllElements();
    activeQuests.removeAllElements();
  }

  /** Kind 1 objectives count an item in the bag; called when the bag's count of typeId changed. */
  public static void updateItemCount(int typeId, int count)
  {
    // Every quest is offered the count; a quest without a matching kind-1 objective is left
    // unchanged.
    for(int i = 0; i < quests.size(); i++)
    {
      Quest quest = (Quest)quests.elementAt(i);

      if(quest != null)
      {
        quest.updateObjective((byte)1, typeId, count, true);
      }
    }
  }

  /**
   * Appends a notice unless one already has the same title, anchor and focus; titles are compared
   * by reference with ==, and selectedIndex is not compared.
   */
  public static void addNotice(int selectedIndex, String text, int anchorIndex, int focusIndex)
  {
    boolean duplicate = false;

    for(int i = 0; i < notices.size(); i++)
    {
      ViewState notice = (ViewState)notices.elementAt(i);

      if(notice != null && notice.title == text && notice.anchorIndex == anchorIndex && notice.focusIndex == focusIndex)
      {
        duplicate = true;
        break;
      }
    }

    if(!duplicate)
    {
      ViewState notice = new ViewState();
      notice.title = text;
      notice.anchorIndex = anchorIndex;
      notice.focusIndex = focusIndex;
      notice.selectedIndex = selectedIndex;
      notices.addElement(notice);
    }
  }

  /**
   * Reads the fields in the packet's fixed order, so any change here must keep that order.
   * Objectives and requirements are cleared first so that the same Quest can be loaded again.
   */
  public final void load(ByteReader packet, PacketHandler packetHandler)
  {
    this.id = -1;
    this.flags = 0;
    this.state = 0;
    this.title = "";
    this.description = "";
    this.objectives.removeAllElements();
    this.requirements.removeAllElements();
    this.id = packet.readShort();
    this.group = packet.readShort();
    this.flags = packet.readByte();
    this.kind = packet.readByte();
    this.mapX = packet.readCompactShort();
    this.mapY = packet.readCompactShort();

    int length = 0;

    // The title's length is one byte and the description's length is a short.
    length = packet.readByte();
    this.title = packet.readString(0, length);
    length = packet.readShort();
    this.description = packet.readString(0, length);

    byte len = 0;
    byte cnt = 0;

    this.description = GameUtils.expandTokens(this.description, "$");
    // Three objective blocks follow, each led by a count byte: kind 0 entries carry their
    // progress, kind 1 entries start at 0 and refreshCounters fills them from the bag, and kind 2
    // entries carry a UTF label.
    len = packet.readByte();

    for(byte s = 0; s < len; s++)
    {
      QuestObjective item = new QuestObjective(this, (byte)0);
      item.targetId = packet.readCompactShort();
      item.label = packet.readString(0, packet.readByte());
      item.progress = packet.readCompactInt();
      item.required = packet.readCompactInt();
      this.objectives.addElement(item);
    }

    if((cnt = packet.readByte()) > 0)
    {
      for(byte ix = 0; ix < cnt; ix++)
      {
        QuestObjective item = new QuestObjective(this, (byte)1);
        item.targetId = packet.readCompactShort();
        item.label = packet.readString(0, packet.readByte());
        item.progress = 0;
        item.required = packet.readCompactInt();
        this.objectives.addElement(item);
      }
    }

    if((len = packet.readByte()) > 0)
    {
      for(byte k = 0; k < len; k++)
      {
        QuestObjective item = new QuestObjective(this, (byte)2);
        item.label = packet.readUtf();
        item.progress = packet.readCompactInt();
        item.required = packet.readCompactInt();
        this.objectives.addElement(item);
      }
    }

    // Status 2 sets completed; isReadyToComplete needs status 1.
    this.status = packet.readByte();

    if(this.status == 2)
    {
      this.completed = true;
    }

    long time = packet.readUnsignedInt();

    // The limit arrives in seconds: 90 becomes 90000 ms.
    this.timeLimitMs = (int)time * 1000;
    this.iconId = packet.readByte();

    // Only an iconId inside Labels.questTokens causes the occurrences of Game.text(712) in the
    // description to be replaced by that token.
    if(this.iconId < Labels.questTokens.length && this.iconId >= 0)
    {
      this.description = GameUtils.replaceAll(this.description, Game.text(712), Labels.questTokens[this.iconId]);
    }

    byte count = 0;

    // Requirement entries are read only for a count from 1 to 5.
    if((count = packet.readByte()) < 6 && count > 0)
    {
      for(byte k = 0; k < count; k++)
      {
        ViewState notice = new ViewState();
        notice.title = packet.readString(0, packet.readByte());
        notice.scrollOffset = packet.readByte();
        notice.flags = packet.readByte();
        notice.selectedIndex = packet.readShort();
        notice.anchorIndex = packet.readShort();
        notice.focusIndex = packet.readShort();
        this.requirements.addElement(notice);
      }
    }

    // The handler continues reading from where this method stopped.
    packetHandler.offset = packet.pos;
    packetHandler.handleQuest(this);
  }

  /**
   * The objective is matched by its kind (objectiveKind) and target id. newProgress is the new
   * progress value, and canReward is copied into the objective's selected flag when progress
   * rises.
   */
  public final void updateObjective(byte objectiveKind, int targetId, int newProgress, boolean canReward)
  {
    // Only the first objective that matches both kind and target id is updated.
    int foundIndex = -1;

    for(int j = 0; j < this.objectives.size(); j++)
    {
      if(objectiveKind == ((QuestObjective)this.objectives.elementAt(j)).kind && targetId == ((QuestObjective)this.objectives.elementAt(j)).targetId)
      {
        foundIndex = j;
        break;
      }
    }

    int i = foundIndex;

    if(foundIndex >= 0 && i < this.objectives.size())
    {
      if(Game.isDirty())
      {
        Game.clearDirty();
      }

      QuestObjective item = (QuestObjective)this.objectives.elementAt(i);

      // A rise copies canReward into selected, adds the quest to Game.questList and flags a
      // redraw; the new value is stored even when it is lower.
      if(item.progress < newProgress)
      {
        item.selected = canReward;
        registerQuest(this);
        Game.needsRedraw = true;
        Game.needsRefresh = true;
      }

      item.progress = newProgress;

      // This block runs on every call while progress is at or above required, even when nothing
      // changed, so the announcements can repeat.
      if(item.progress >= item.required)
      {
        ViewState notice = null;
        boolean matches = false;
        QuestObjective other = null;

        // announce the next unfinished objective
        for(int j = 0; j < this.objectives.size(); j++)
        {
          other = (QuestObjective)this.objectives.elementAt(j);

          // Only the first unfinished objective in list order is considered; the loop stops there
          // whether or not a requirement names it.
          if(other.progress < other.required)
          {
            for(int k = 0; k < this.requirements.size(); k++)
            {
              notice = (ViewState)this.requirements.elementAt(k);
              // A requirement matches when its title or any entry in its items equals the
              // objective's label.
              matches = notice.title.equals(other.label);

              if(!matches)
              {
                for(int m = 0; m < notice.items.size(); m++)
                {
                  String entry = (String)notice.items.elementAt(m);

                  if(entry.equals(other.label))
                  {
                    matches = true;
                    break;
                  }
                }
              }

              if(matches)
              {
                // The notice needs option 1048576 and at least one stored notice; its text wraps
                // the finished label in ^r for kind 0 and in ^b otherwise.
                if(Game.hasOption(1048576) && Quest.notices.size() > 0)
                {
                  String msg = "";
                  msg += item.kind == 0 ? new StringBuffer().append("^r").append(item.label).append("^r").toString() : new StringBuffer().append("^b").append(item.label).append("^b").toString();
                  msg += item.kind == 0 ? Game.text(713) : Game.text(714);
                  msg += Game.text(715);
                  msg += other.kind == 0 ? GameUtils.formatOne(Game.text(716), other.label) : GameUtils.formatOne(Game.text(717), other.label);
                  Game.showNotice(msg, this.iconId, notice.selectedIndex, (short)notice.anchorIndex, (short)notice.focusIndex, notice.flags, notice.title);
                }

                break;
              }
            }

            break;
          }
        }

        if(this.isReadyToComplete())
        {
          // The first requirement supplies the notice's title and indexes; with no requirements
          // nothing is announced.
          notice = this.requirements.size() > 0 ? (ViewState)this.requirements.elementAt(0) : null;

          if(notice != null)
          {
            String text = "";

            if(Game.hasOption(1048576) && Quest.notices.size() > 0)
            {
              text = GameUtils.formatOne(Game.text(718), notice.title);
              Quest stored = null;
              stored = Quest.findById(this.id);

              // When the registered quest with this id has kind 8, Game.text(1493) replaces the
              // formatted notice text.
              if(stored != null && stored.kind == 8)
              {
                text = Game.text(1493);
              }

              Game.showNotice(text, this.iconId, notice.selectedIndex, (short)notice.anchorIndex, (short)notice.focusIndex, notice.flags, notice.title);
            }

            String message = "";
            message = GameUtils.formatTwo(Game.text(719), this.title, notice.title);
            Game.showMessage(message, true);
          }
        }
      }
    }
  }

  /**
   * Repeats the completion announcement made by updateObjective, without the kind-8 text.
   */
  public final void announceReady()
  {
    if(this.isReadyToComplete())
    {
      ViewState notice = null;
      notice = this.requirements.size() > 0 ? (ViewState)this.requirements.elementAt(0) : null;

      if(notice != null)
      {
        String text = "";

        if(Game.hasOption(1048576) && Quest.notices.size() > 0)
        {
          text = GameUtils.formatOne(Game.text(718), notice.title);
          Game.showNotice(text, this.iconId, notice.selectedIndex, (short)notice.anchorIndex, (short)notice.focusIndex, notice.flags, notice.title);
        }

        text = "";
        text = GameUtils.formatTwo(Game.text(719), this.title, notice.title);
        Game.showMessage(text, true);
      }
    }
  }

  /**
   * Feeds each kind-1 objective the bag's current count, passing updateMessage on as canReward;
   * without a bag nothing happens.
   */
  public final void refreshCounters(boolean updateMessage)
  {
    if(Game.bag == null)
    {
      return;
    }

    QuestObjective item;
    int count;

    for(int idx = 0; idx < this.objectives.size(); idx++)
    {
      item = (QuestObjective)this.objectives.elementAt(idx);

      if(item.kind == 1)
      {
        count = Game.bag.countOfType(item.targetId);
        this.updateObjective((byte)1, item.targetId, count, updateMessage);
      }
    }
  }

  /**
   * Kinds 0 and 2 use their stored progress and kind 1 uses the live bag count. Any other kind
   * counts 0, so it passes only when required is 0 or less. Example: a kind-1 objective needing 5
   * with 3 in the bag is not ready.
   */
  public final boolean isReadyToComplete()
  {
    boolean isReady = true;

    for(int idx = 0; idx < this.objectives.size(); idx++)
    {
      int count = 0;
      QuestObjective item = (QuestObjective)this.objectives.elementAt(idx);

      if(item.kind != 0 && item.kind != 2)
      {
        if(item.kind == 1)
        {
          count = Game.bag.countOfType(item.targetId);
        }
      }
      else
      {
        count = item.progress;
      }

      if(count < item.required)
      {
        isReady = false;
        break;
      }
    }

    if(isReady && this.status == 1)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public final boolean isHidden()
  {
    boolean flag = false;
    if((this.flags & 8) > 0)
    {
      flag = true;
    }

    return flag;
  }

  public final boolean isTracked()
  {
    boolean flag = false;
    if((this.flags & 1) > 0)
    {
      flag = true;
    }

    return flag;
  }

  /**
   * Unlisted kinds get Game.text(720) or Game.text(721); kinds 3 and 6 share one pair.
   */
  public static String typeName(int kind, boolean shortForm)
  {
    String typeName = shortForm ? Game.text(720) : Game.text(721);

    switch(kind)
    {
      case 0:
        typeName = shortForm ? Game.text(722) : Game.text(204);
        break;

      case 1:
        typeName = shortForm ? Game.text(723) : Game.text(205);
        break;

      case 2:
        typeName = shortForm ? Game.text(724) : Game.text(206);
        break;

      case 6:
        typeName = shortForm ? Game.text(725) : Game.text(726);
        break;

      case 3:
        typeName = shortForm ? Game.text(725) : Game.text(726);
        break;

      case 4:
        typeName = shortForm ? Game.text(727) : Game.text(712);
        break;

      case 5:
        typeName = shortForm ? Game.text(728) : Game.text(729);
        break;

      case 7:
        typeName = shortForm ? Game.text(732) : Game.text(733);
        break;

      case 8:
        typeName = shortForm ? Game.text(1240) : Game.text(1241);
        break;

      case 9:
        typeName = shortForm ? Game.text(1242) : Game.text(1243);
        break;

      case 10:
        typeName = shortForm ? Game.text(1244) : Game.text(1245);
    }

    return typeName;
  }

  public Quest()
  {
    // -1 is the same id that load sets before it reads.
    this.id = -1;
  }

  /**
   * 刷新所有任务中该目标的进度
   * 
   * @param targetId 任务目标ID
   * @param progress 进度值
   */
  public static void broadcastProgress(int targetId, int progress)
  {
    // While ItemGrid.paused is set, progress updates are dropped rather than queued.
    if(ItemGrid.paused)
    {
      return;
    }

    int size = quests.size();

    for(int i = 0; i < size; i++)
    {
      Quest quest = (Quest)quests.elementAt(i);

      if(quest != null)
      {
        quest.updateObjective((byte)1, targetId, progress, true);
      }
    }
  }

  /**
   * Duplicates are detected by id, so a different object whose id is already listed is not added.
   */
  public static void registerQuest(Quest quest)
  {
    boolean canAdd = true;

    for(int index = 0; index < Game.questList.size(); index++)
    {
      Quest q = (Quest)Game.questList.elementAt(index);

      if(q != null && quest.id == q.id)
      {
        canAdd = false;
        break;
      }
    }

    if(canAdd)
    {
      Game.questList.addElement(quest);
    }
  }

  public static void paintList(Graphics g, int x, int y)
  {
    int i = 0;

    // The panel moves left by 15 per call while above -109 when scrollInput is 0, and right by 30
    // per call, clamped at 1, when it is 1. Example: starting from 1 it takes eight calls to reach
    // -119, then four calls to return through -89, -59 and -29 to 1.
    if(Game.scrollInput == 0 && scrollOffset > -109)
    {
      scrollOffset -= 15;
    }
    else
    {
      if(Game.scrollInput == 1 && scrollOffset < 1)
      {
        scrollOffset += 30;

        if(scrollOffset > 1)
        {
          scrollOffset = 1;
        }
      }
    }

    if(displayList != null && displayList.size() > 0)
    {
      ViewState rect = null;
      int size = displayList.size();
      // The caller's clip is saved and restored so that the list's clip does not limit later
      // drawing.
      int oldClipX = g.getClipX();
      int oldClipY = g.getClipY();
      int oldClipW = g.getClipWidth();
      int oldClipH = g.getClipHeight();

      g.setClip(scrollOffset, 113, 110, size * 40);
      MarkupText.useImageFont(g, 16773120, -16777216, 4);

      for(i = 0; i < size; i++)
      {
        // Rows are 40 pixels apart: each has a 30-pixel backing starting from y 113, with its text
        // 8 pixels lower.
        Clock.fillAlphaRect(g, scrollOffset, 113 + i * 40, 110, 30);
        rect = (ViewState)displayList.elementAt(i);

        if(rect != null)
        {
          MarkupText.drawText(g, rect.title, scrollOffset, 121 + i * 40);
        }
      }

      g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
  }
}
