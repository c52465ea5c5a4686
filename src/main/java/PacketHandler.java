import java.util.Vector;

/**
 * The one network object (Game.net): opens and closes the ServerConnection, builds the outgoing
 * packets and dispatches the incoming ones.
 *
 * Wire format (fixed by ServerConnection): every packet is [len:2][code:2][body], len counts the
 * 4-byte header. The header is little-endian when the connection has its cipher on (NET mode)
 * and big-endian in WAP mode through the alternate address. Bodies are big-endian, as
 * ByteReader reads them:
 *   byte 1 byte; short 2 bytes; int 4 bytes; long 8 bytes; bool 1 byte (0/1);
 *   str = short byte-length, then the UTF-8 bytes (ByteReader.readUtf);
 *   bstr = byte byte-length (0..127), then UTF-8 (readString(0, readByte())); sstr = the same
 *   with a short length;
 *   cshort = one byte 0..127, or two bytes 0x8000|v for v up to 32767 (readCompactShort);
 *   cint = one byte 0..127; 10xxxxxx + 1 byte (14 bits); 110xxxxx + 2 bytes (21 bits);
 *          0xE0..0xFF + a full 4-byte int (readCompactInt).
 *   item = the item record (readItem), the one body for an item in every message:
 *          int typeId, byte slot, short count, short stack, str name, byte kind (0 consumable,
 *          1 equipment, 3 detail only), int flags, short use, int price, int sell, short level,
 *          byte tier (4 any), byte color, byte plus, byte grade (1 bound), byte set,
 *          byte currency, short dur, short maxDur, byte equipSlot, byte rank, short icon,
 *          byte iconSet, int cooldown, byte n, n x int sub, byte m, m x {byte stat, int value};
 *          into a GameItem, in fields of the same names (slot is the grid key) but for
 *          stack->maxStack, use->useFlags, sell->sellPrice, level->requiredLevel, color->colorIndex,
 *          plus->bonusLevel, set->groupCount, sub->subUnits and stats->stats[37];
 *          label and description stay null
 *          (selecting the item asks for them with 400)
 *   stats = the hero-stats block (readStats), the one body for a character's sheet (the fields
 *          ItemGrid.buildStats shows): byte stance, str nickname, str faction, int exp,
 *          int honor, int fame, int prestige, int kills, int wins, int losses, int rank,
 *          int points, int vip, int titleId, int hp, int mp, int energy, int energyMax, byte n,
 *          n x int attribute (attributes 0..n-1; hp and mp are the current values, held in MapUnit.hp
 *          and mp; attributes 14 and 15 are their maxima, 16 the speed)
 * Time sync -257 (0xFEFF, len 8) carries a little-endian int: the client sends its clock every
 * 5 s, the server echoes the packet unchanged, and ServerConnection consumes the echo.
 *
 * Opcode table. Client to server (body after the header):
 *  Login server
 *   101 ACCOUNT_CREATE      str user, str pwd
 *   102 ACCOUNT_PASSWORD    str user, str oldPwd, str newPwd
 *   103 LOGIN               str user, str pwd
 *   104 ACTIVATE            str user, str pwd, str code
 *   105 LEAVE_WORLD         -
 *   112 ACCOUNT_FORM        str account, str pwd, str pwd2, str extra   (pending action 12)
 *   113 ACCOUNT_RESET       str account, str pwd, str pwd2              (pending action 13)
 *   114 ACCOUNT_QUERY       str account                                 (pending action 14)
 *   115 ACCOUNT_LOOKUP      str account                                 (pending action 15)
 *   116 ENTER_WORLD         -
 *   120 JSON                str text
 *  Game server: login and characters
 *   200 GAME_LOGIN          str user, str pwd, int roomId   (sent once the game connection is up)
 *   201 HELLO_ACK           -
 *   202 CREATE_CHARACTER    byte color, byte column, int type, byte slot, str name
 *   203 CHARACTER_ID        int id
 *   204 ENTER_GAME          int charId, int arg
 *   205 ROOM_COMMAND        int cmd
 *  Map and combat
 *   300 STATUS              -
 *   301 EVENT_ENTER         int eventId
 *   302 EVENT_TRIGGER       int eventId
 *   303 TUTORIAL_STEP       int step
 *   304 SKILL               int targetId, int skillId, short x, short y   (-1s = stop)
 *   305 MOVE                short x, short y
 *   306 USE_ITEM            int typeId, byte slot   (ItemGrid.currentItem, used on the hero)
 *   307 ITEM_ON_TARGET      int typeId, byte slot, int targetId
 *   308 EFFECT_END          -
 *   309 DUEL_TIMEOUT        int idA, int idB
 *   310 UNIT_ACTION         short action, short drawFlags
 *   311 CHANNEL_START       -
 *   312 CAST_COMPLETE       int a, int skillId, int b
 *   313 TRAVEL              int region, int subRegion
 *   314 NPC_DIALOG          int npcId
 *  Items, shops, trade
 *   400 ITEM_INFO           int typeId
 *   401 ITEM_INFO_KIND      int kind, int typeId
 *   402 LEAVE_SHOP          int shop
 *   403 ACTION              int action [, int playerId: PlayerMenu.selectedPlayer, from its
 *                           commands 115-120, 426 and 460]
 *   404 TRADE_OFFER         int money, byte n, n x {int typeId, byte slot, int amount}
 *   405 FORGE               int shop, byte shop, byte n, n x {int typeId [, byte m, m x 4 bytes]}
 *                           (ItemGrid.writeItems: the m block is there only when the item has m > 0
 *                           slot entries)
 *   406 REPAIR              int shop, int typeId, int value, short cost
 *   407 TRADE_CANCEL        int id
 *   408 TRADE_CONFIRM       int id
 *   409 SHOP_PAGE           int mode, int itemId, bool b1, bool b2
 *   410 RENT                int typeId, int time, int mode
 *   411 BUY                 int typeId, byte count, byte index
 *   412 SELL                int typeId, byte count, byte slot
 *   413 DISCARD             int typeId, byte count, byte slot
 *   414 RELEASE             bool all, byte mode [, int typeId, byte slot unless all]
 *   415 STORAGE_TRANSFER    byte dir, int typeId, byte slot, int count
 *   416 MONEY_TRANSFER      byte dir, int amount
 *   417 TEAM_REQUEST        byte kind, int a, int id
 *   418 FORGE_STATE         int shop, bool b, byte state
 *   419 CRAFT               int typeId, byte slot, int level
 *   420 ACCEPT              -
 *   421 REJECT              -
 *   422 EXPAND              int kind, int amount
 *   423 STATS_EXPAND        int amount
 *   424 GUIDE_STEP          int step
 *   425 USE                 int typeId, byte slot
 *   426 OPEN_COMPANION      -
 *   427 COMPANION_USE       int companionId, int typeId, byte slot
 *   428 EQUIP               int typeId, byte slot
 *   429 COMPANION_EQUIP     int companionId, int typeId, byte slot
 *   430 APPLY               int typeId, byte slot, byte targetSlot
 *   431 COMPANION_ITEM      int typeId, byte slot, int companionId
 *   432 USE_ON              int typeId, byte slot, int targetId
 *   433 ARRANGE             -
 *   434 ARRANGE_ALL         -
 *   435 BIND_OPTION         bool all, byte mode [, int typeId, byte slot unless all]
 *   436 MENU                int menuId
 *   437 SPECIAL             byte kind
 *   438 BATCH_COMPOSE       int typeId
 *   439 COMPOSE             int typeId, byte slot
 *   440 SLOT_ACTION         byte kind, int a, int b
 *   441 PAGE                int pageId
 *   442 COMPANION_MODE      int mode
 *   443 EQUIPMENT           byte n, n x int
 *   444 SHORTCUTS           byte rows, byte cols, rows x cols x int
 *   445 SETTINGS            byte n, n x short (key << 8 | value, MenuScreen.packSelections)
 *  Mail
 *   500 READ_MAIL           int mailId
 *   501 CLAIM_GOLD          int mailId
 *   502 CLAIM_ITEM          int mailId
 *   503 CLAIM_CRYSTAL       int mailId
 *   504 DELETE_MAIL         int mailId (the mail list entry under the cursor)
 *   505 REFRESH_MAIL        -
 *   506 SEND_MAIL           int recipientId, str recipient, byte n, n x str line, int gold,
 *                           int gems, int giftId (-1 none), byte giftSlot (its bag slot),
 *                           byte giftCount
 *  Social, lists, rankings
 *   600 LIST                byte kind, int page, int count
 *   601 PAGE_LIST           int page, int count
 *   602 NOTICE              -
 *   603 RULES               -
 *   604 REWARDS             -
 *   605 CLAIM_BONUS         -
 *   606 RANKING             byte mode, str name, byte stage, byte row, int page, byte count,
 *                           byte col, byte phase, byte subPhase, byte pageIdx, int cmd
 *   607 SALE_LIST           int page, byte count
 *   608 BID_LIST            int page, byte count
 *   609 RECORD              int playerId, int typeId, long time
 *   610 PROFILE             int playerId
 *   611 ADD_FRIEND          int playerId
 *   612 BLOCK               int playerId
 *   613 REPORT_PLAYER       int playerId
 *   614 INVITE              int fromId, int playerId
 *   615 DUEL                int idA, int idB
 *   616 FOLLOW              int playerId, short arg
 *   617 TEAM_JOIN           int playerId
 *   618 GROUP_INVITE        int playerId
 *   619 DELETE_RECORD       int playerId
 *   620 VIEW_ITEM           int id
 *   621 CANCEL_SALE         int id
 *   622 GIVE_ITEM           int itemId, int count, int playerId, byte kind
 *   623 SELL_ITEM           int itemId, int count, int playerId
 *   624 JOIN_PAGE           int guildId
 *   625 SELECT_PAGE         int guildId
 *   626 PLAYER_COMMAND      int playerId, int targetId, int cmd, byte n, n x int
 *   627 SET_RANK            int playerId, int arg, int rank
 *   628 LEAVE_GROUP         -
 *   629 DISBAND_GROUP       -
 *   630 REMOVE_FRIEND       int playerId
 *   631 KICK_MEMBER         int playerId
 *   632 LEAVE_TEAM          -
 *   633 DISBAND_TEAM        -
 *   634 BUY_ITEM            int id, int price
 *   635 CHAT_SETTINGS       byte n, n x byte
 *   636 INVITE_ONE          int playerId
 *   637 TRADE_REQUEST       int playerId
 *   638 JOIN_REQUEST        int playerId
 *  3400 (sendPacket)        byte n, n x int   (code given by the caller)
 *  Quests
 *   700 QUEST_RECORD        int id
 *   701 PATH                int npc, int map, int x, int y
 *   702 TELEPORT            int a, int npc, int map, int x, int y
 *   703 ABANDON_QUEST       int id
 *   704 QUEST_COMMAND       byte cmd, int id, int arg
 *   705 QUEST_ACTION        int questId, int state, byte iconId, byte flag
 *  Table lists
 *   800 TABLE_LIST          int listId, int page
 *   801 TABLE_HELP          int kind, int id
 *   802 TOGGLE              int id
 *   803 LIST_REQUEST        -
 *   804 ITEM_DETAIL         int id, int typeCode
 *   805 ITEM_DELETE         int id
 *   806 TABLE_ACTION        int listId, int kind, int rowId, int code, int sel
 *  Owned entries (Companion)
 *   850 ENTRY_USE_ITEM      int typeId, byte slot, short entry
 *   851 ENTRY_SELECT        short entry
 *   852 ENTRY_OPEN          int kind, short entry
 *   853 ENTRY_ACTIVATE      short entry
 *   854 ENTRY_DEACTIVATE    short entry
 *   855 ENTRY_RESET         short entry
 *   856 ENTRY_TRAIN         short entry
 *   857 ENTRY_UPGRADE       short entry, int arg
 *   858 ENTRY_RELEASE       short entry
 *  Groups (FactionScreen)
 *   870 GROUP_LIST          byte kind
 *   871 GROUP_REQUEST       int id (-1 = leave)
 *   872 GROUP_ENTRY         int id
 *  Input dialogs
 *   900 NUMBER              byte kind, int value
 *   901 MENU_TEXT           short id, str text
 *   902 CHAT                int targetId, byte channel, str text, int slot, int icon,
 *                           int iconSet, int colour, str itemName, int itemTypeId   (the item
 *                           picked for a "/-1" link, ChatScreen.picked*; -1 and "" for none)
 *   903 TITLED_TEXT         int id, str title, str text
 *   904 ENTITY_TEXT         int id, str text
 *   905 TEXT_COMMAND        str text
 *   906 REPORT              int kind, str text
 *   907 FIELDS              byte n, n x str
 *   908 ITEM_RANGE          int id, int count, int lower, int upper
 *   909 AMOUNT              int id, int amount
 * Server to client:
 *   120 JSON                str text   (the JSON reply to a 120 request: {"OP": the request's OP,
 *                           ...}; RemoteService.probeHandler hands it to the handler stored under
 *                           its OP; LOGIN, REG and ACTIVE are answered with "RESULT", "A" and "B",
 *                           the fields of ACCOUNT_RESULT)
 *  1000 QUESTS              byte n, n x quest (Quest.load)
 *  1001 BUFFS               int entityId, byte n, n x buff (TimedEvent.readFrom)
 *  1002 SPAWN_TABLE         Entity.loadSpawnTable
 *  1003 ENTRY_DETAIL        Companion.load   (opens the entry's detail view, ItemGrid screen 7)
 *  1010 ROOMS               str user, str pwd, byte n, n x {int id, str name, byte status 0..3 (3 full),
 *                           str host, int port, str altHost, int altPort}   (answers 103 and 116)
 *  1011 ACCOUNT_RESULT      byte action, byte result, str a, str b   (action: the login server
 *                           request's pending action, its code - 100; result 0 done, 1 refused,
 *                           2 not activated; a and b: the account and password, or a text)
 *  1012 CHARACTERS          byte n, n x {int id (-1 = empty slot) [, str name, byte tier, byte side,
 *                           byte colour, byte stance, byte level, byte mode, str title, byte m,
 *                           m x {byte part, short value}]}   (the bracket only for a character)
 *  1013 ROOM_STATE          byte state, byte n, n x byte type   (RoomScreen state; n > 0 sets the
 *                           character types)
 *  Social (friend requests, team invitations and join requests are QUESTIONs, their results
 *  MESSAGEs; the command menu on a player is COMMAND_MENU, answering ACTION 403 {460, player};
 *  the friends (LIST kind 2), records (3) and blocks (4) lists are LIST_PAGEs, menu types 0-2):
 *  1300 CHAT_LINE           int authorId, byte category (1 world, 2 level, 3 guild, 4 team,
 *                           5 private, 6 system, 10 system notice), str name, str text, int slot,
 *                           int icon, int iconSet, int colour, str itemName, int itemTypeId (-1 no
 *                           linked item), long time   (ChatScreen.addMessage; the open list
 *                           of that category or of all shows it)
 *  1305 PLAYER_PROFILE      int id, str name, byte tier, byte level, stats   (the player's sheet,
 *                           ItemGrid.buildStats on the stats screen)   (answers 610)
 *  1306 LINKED_ITEM         item, str label, str text   (the item a chat line linked, shown over
 *                           the chat list or the menu)   (answers 609)
 *  1310 TEAM                int leaderId, byte n, n x int id   (the hero's team, Game.teamList;
 *                           n 0: no team)
 *  World (entering, the map, units): the entry snapshot answers 204 with 1101, 1102 and the
 *  map's units (1110-1113), 1103, 1104, 1002 and 1001 (combat's), 1105, 1500 (bag),
 *  1500 (equipment), then 1100.
 *  1100 WORLD_READY         long gameFlags, int optionMask, int permissionMask, byte reportMode,
 *                           int reportFlags   (ends the snapshot: StatusReport.start,
 *                           ItemGrid.player, a new Game.actionButton, the world screen)
 *  1101 HERO                byte level, stats, int gold, int gold2, byte pkMode, byte side,
 *                           int group, short threat, int tickets, byte a,
 *                           a x {byte slot, short value} (applyAppearance)   (the first one makes
 *                           the chosen character the controlled unit)
 *  1102 MAP                 int map, short region, byte mapIndex, byte area, int modeFlags,
 *                           bool team, bool locked, short w, short h, w x h byte tile (0 wall,
 *                           -1 floor, 1..20 slopes), short x, short y, byte dir (the hero),
 *                           short d, d x 10 short decoration (new SpriteActor(data, 9))
 *                           (drops every unit and actor of the last map; the world screen)
 *  1103 SKILLS              short n, n x {int id, byte level (0 not learned), short range,
 *                           short castMs, byte anim, short mpCost, bstr label, byte stage,
 *                           short subType, int typeCode, short icon, int cooldownMs, int flags,
 *                           byte target, byte slot}, int globalCooldownMs   (HeroSkill.entries
 *                           refilled; flags and target as HeroSkill's constants)
 *  1104 SHORTCUTS           byte rows, byte cols, rows x cols x int (as 444; rows 0: none saved, the
 *                           client builds its default bar, which takes the basic attack of 1103)
 *  1105 ENTRIES             byte unlocked, byte active, byte n, n x {int id, bstr name,
 *                           short rank, byte kind, short count}   (Companion.items, id also
 *                           its sprite (setId); MapUnit.unlockedSlots, Companion.activeIndex)
 *  1110 PLAYER_ADD          int id, bstr name, byte tier, byte side, byte stance, byte level,
 *                           short x, short y, byte dir, byte hp%, byte pkMode, int rank,
 *                           int group, short threat, short badge (-1 none), bstr banner,
 *                           int bannerColour, int bannerOutline, byte a,
 *                           a x {byte slot, short value}
 *  1111 MONSTER_ADD         int id, short sprite, bstr name, short x, short y, byte dir,
 *                           byte hp%, int group (MonsterUnit.group)
 *  1112 NPC_ADD             int id, short sprite, bstr name, short x, short y, byte dir,
 *                           byte kind, byte idleAnim, byte state, byte icon, short required,
 *                           int owner   (UnitSprite kind, idleAnim, state, iconState,
 *                           requiredCount, ownerId)
 *                           (sprite: ImageCache id Game.spriteResourceId(sprite), as decorations)
 *  1113 EVENT_ADD           int id, byte kind, bstr name, short x, short y, bool enabled,
 *                           bool visible, byte priority   (StatusEntry, id in eventId)
 *  1114 UNIT_MOVE           int id, short x, short y, short ms   (the unit walks there in ms; the
 *                           hero is put back there: the server refused its MOVE)
 *  1115 UNIT_REMOVE         int id   (a unit or map event left the map)
 *  1116 UNIT_ACTION         int id, short action, short flags   (another player's 310)
 *  Combat (skills: 1103 above; hits, vitals, item cooldowns, buffs; 401 kind 0 is answered by
 *  1711 kind 0):
 *  1120 SKILL_EFFECT        int caster, int skill, int target, byte kind, int amount, int hp,
 *                           byte anim   (the caster casts: markSkillUsed for the hero; the target
 *                           shows kind << 24 | amount (addEffect) and effect anim 1..43
 *                           (trySkill), takes hp (the hero's own HP, another unit's in percent)
 *                           and dies at 0 (startDying))
 *  1121 UNIT_HP             int id, int hp, int mp   (the hero: its HP and MP, the changes shown;
 *                           a revive leaves the death dialog 23; another unit: HP in percent)
 *  1122 ITEM_COOLDOWN       int typeId, int ms   (the bag's item of that type cools down from now)
 *  1123 BUFF_END            int id, cshort buff   (removeBuff)
 *  1124 CHANNEL             int ms   (ms > 0: the hero channels that long and sends CHANNEL_START;
 *                           0: the channel ends)
 *  1125 EFFECT              int id, byte level, short percent   (level 1..4 MapUnit.setEffect;
 *                           0 clearEffect)
 *  Guild (answers 403 {426}, 601, 624, 625, 627, 628, 629, 903 and 904; an application or an
 *  invitation comes as QUESTION):
 *  1320 GUILD_SELF          int guildId (0 none), byte rank (1 leader .. 5), str name   (the hero's
 *                           guild: hero.guildId and guildRank, Game.guildId and guildName; 0 after
 *                           a guild drops the list, removeGuildMember)
 *  1321 GUILD_MEMBERS       byte n, n x {int id, str name, byte tier, byte level, byte rank,
 *                           bool online, int contribution}   (Game.guildList anew, markGuildMember;
 *                           rank 1 is Game.leaderName)
 *  1322 GUILD_MEMBER        int id, byte rank   (setGuildRank; 0 removeGuildMember)
 *  1323 GUILD_INFO          str name, str leader, int capacity, int level, int online, int guildId,
 *                           int contribution, str declaration, str notice, bool open   (PageBrowser
 *                           guildName, leaderName, capacity, guildLevel, onlineCount, guildId,
 *                           contribution, declaration, notice: the panel's info and notice tabs;
 *                           open shows the panel, PlayerMenu type 7, on its member tab)
 *  1716 PAGE_ENTRIES        int page, int pageCount, byte n, n x {int id, str name, int level,
 *                           int capacity, int members}   (one page of PageBrowser.entries, the
 *                           guild list; shown on the page screen 12 of a hero in a guild, and on
 *                           the panel's list tab)
 *  1500 ITEM_GRID           byte grid (0 bag, 1 equipment, 2 warehouse, 3 companion),
 *                           short slots, byte n, n x item (each under its slot)
 *  Items (the item record, grid numbers as in 1500: 0 bag, 1 equipment, 2 warehouse, 3 companion)
 *  1501 ITEM_SET            byte grid, item   (put under its slot, replacing what was there)
 *  1502 ITEM_REMOVE         byte grid, byte slot, short amount (0 = the whole stack)
 *  1505 MONEY               byte kind (0 gold, 1 storage money, 2 the shop's funds, what a buy
 *                           may spend), int value, bool show (gold: the change is shown in a
 *                           message)
 *  1508 ITEM_SCREEN         byte mode, short entry   (an ItemGrid screen the server opens with the
 *                           bag: 4 binding beside the equipment, 6 the warehouse, 8 the gear of
 *                           the owned entry in that row of Companion.items, 9 auction sale)
 *  1509 SLOTS               byte grid, short slots   (the grid's size after an expansion)
 *  1510 HERO_STATS          stats   (the hero's sheet again: after a change of equipment, a use)
 *  1520 SHOP_OPEN           byte shopType, short subMode, bool buys (the bag sells), bool readOnly,
 *                           bool badge, int score, str refusal (too little gold), byte n,
 *                           n x {str tab, int page, byte flags}   (ItemGrid's shop statics; the
 *                           server's command menu offers 421, which shows the shop)
 *  1521 SHOP_PAGE           int funds (shopFunds), byte phase (0 gold, 12 buy-back),
 *                           short slots, byte n, n x item   (the shop's page in the right grid:
 *                           answers 409, follows 1520)
 *  1530 FORGE_OPEN          byte shopType, byte slotFlag, byte bought, str help,
 *                           10 x {int key, int mask, short cap}   (the forge slots: key -1 closed;
 *                           the forge screen, ItemGrid screen 3)
 *  1531 FORGE_RESULT        byte bagSlot, byte forgeSlot, byte amount, byte mode, str text
 *                           (the bag item in bagSlot goes back into the forge, emptied first in
 *                           mode 0; bagSlot -1 none; the text is shown)
 *  1551 TRADE_OPEN          -   (the trade screen, ItemGrid screen 5, with nothing offered)
 *  1552 TRADE_PARTNER       int money, byte n, n x item   (the partner's offer, once both offered)
 *  1553 TRADE_END           -   (the trade is over: its screen closes)
 *  1570 ENTRY_LIST          -   (shows the owned-entry list, Companion, as ENTRIES filled it)
 *  1572 ENTRY_SHOW          int unitId, short sprite (-1 none), str name, byte dx, byte dy,
 *                           byte style   (the entry a unit has out in the world)
 *  Mail (answers 505 and the server menu's mail command; 500 and the claims 501-503):
 *  1330 MAIL_LIST           byte box (64 the mailbox, 79 the other list), byte n, n x {int id,
 *                           int senderId, str sender, str subject, byte flags (1 unread, 2 an
 *                           item, 4 gold or gems, 64 no reply)}   (MailScreen.allMails; opens
 *                           the list, screen 63 entered from the box, unless it is shown)
 *  1331 MAIL_CONTENT        int mailId, int senderId, str sender, str body, int gold, int gems,
 *                           byte n (0 or 1), n x item   (the mail's read view, MailScreen panel 2)
 *  1725 FACTION_LIST        str banner ("" none), int colorA, int colorB, byte kind, then kind 0
 *                           (the factions) or 1 (ranked): byte n, n x {int id, str name,
 *                           int value, int colorA, int colorB}; kind 2 (the hero's faction):
 *                           int quantity, byte n, n x {str label, str value}; kind 3: nothing
 *                           (the hero's banner alone)   (FactionScreen, screen 52, on the kind's
 *                           tab; answers 870, 871)
 *  1700 MESSAGE             byte style (0 message, 1 notice, 2 urgent notice, 3 toast), str text,
 *                           bool endWait (ends the wait screen 7 back to the character screens)
 *  1701 KICK                str text   (the game connection ends, then the text shows)
 *  1702 QUESTION            byte kind, int arg, str text   (an ItemGrid confirm on state 47: kind 23
 *                           sends ACCEPT on yes)
 *  1703 INPUT_TEXT          str title, str label   (InputForm 23: the typed text goes back as 905)
 *  1704 INPUT_FIELDS        str title, byte n, n x str label   (InputForm 51: the fields go back
 *                           as 907)
 *  1705 REPORT_FORM         byte n, n x str choice   (InputForm 28 with these reasons: 906)
 *  1706 COMMAND_MENU        int playerId, str name, int targetId, byte m, m x int extra, byte n,
 *                           n x short command   (PlayerMenu.openList on the player: a unit on the
 *                           map, else one of that id and name; targetId and extra go with 626)
 *  1710 TABLE_OPEN          int listId, int listKind, byte type, short screen (71, 82 or 83),
 *                           str title, str header, byte tab, byte t, t x str tabLabel,
 *                           int listBase, byte socialMode, byte c, c x byte width, byte a,
 *                           a x {int code, str label}, short r, r x {int id, c x str cell,
 *                           bool hasHelp [, str help]}   (a TableMenu table; type 4 a ranking,
 *                           type 0 the skill list, whose rows are the hero's skills of the tab)
 *  1711 DETAIL_TEXT         byte kind, int id, str label, str text   (kind 0 a skill's text,
 *                           1 an item type's label and text, 2 a table row's help, 3 an auction
 *                           lot's text, shown over its list; a table row of that id takes the text
 *                           as its help in every kind)
 *  1715 LIST_PAGE           byte menuType, int page, int pageCount, byte n, n x {int id, str name,
 *                           byte tier, byte side, byte level, bool online, str subtitle}
 *                           (one page of a PlayerMenu player list)
 *  1717 LOT_PAGE            byte menuType (11 found, 13 own, 14 bid on), int page, int pageCount,
 *                           byte n, n x {int lotId, str name, short icon, byte colorSet,
 *                           byte count, byte quality, str seller, long endSec, int bids,
 *                           int price, int buyout (0 none)}   (one page of auction lots)
 *  1718 SEARCH_FORM         byte mode   (the auction search form, InputForm 52)
 *  1720 ACTIVITY_NOTICE     str text, int count, bool hasBonus   (the activity page's notice tab:
 *                           its text, the points and whether a bonus waits; answers 602 and 605)
 *  1721 ACTIVITY_TEXT       byte which (1 rules, 2 rewards), str text   (answers 603 and 604)
 *  1730 RENT_OFFER          int typeId, str heading, int unitPrice, str unitLabel, int max0,
 *                           int max1, int max2   (the rental dialog for the bag item of that type)
 *  Quests, duels, map events (world range) and the tutorial:
 *  1117 EVENT_STATE         int id, bool enabled, bool visible, str text   (a map event's state;
 *                           the text, when not empty, is shown)   (answers 302)
 *  1130 NPC_DIALOG          short quest, byte state (0 offer, 1 complete, 2/3 information,
 *                           4/5 no button, 7/8 close), byte icon, str text, int progress,
 *                           int goal, byte e, e x bstr reward row, byte h, h x bstr hint
 *                           (rows "label@colourSet@icon"), int exp, int money, int times,
 *                           int minLevel, int maxLevel, int attempts, int rank   (answers 314:
 *                           QuestMenu screen 12; 705 carries the picked reward row)
 *  1131 QUEST_REMOVE        short id   (answers 703, 704 and 705 state 1)
 *  1132 QUEST_PROGRESS      short id, byte kind, cshort target, cint count   (Quest.updateObjective)
 *  1133 QUEST_RECORDS       byte n, n x {int id, int number, bstr detail, int typeAndState,
 *                           int sortKey}   (answers 700 with id 0: QuestMenu screen 9)
 *  1134 QUEST_RECORD        short quest, byte npc, int typeAndState, bstr quest, bstr npc,
 *                           bstr owner, str info, short map, short x, short y, int exp,
 *                           int money, int times, int minLevel, int bonus, int attempts,
 *                           int rank   (answers 700 with an id: Quest.questIndex, screen 10)
 *  1135 QUEST_NOTICES       byte n, n x {short map, bstr title, short x, short y}   (the quest
 *                           places, Quest.notices, replaced)
 *  1136 PATH_STEP           int finalMap, short x, short y   (the next leg of a walk to another
 *                           map, a point on the current one; x -1: no way there)   (answers 701,
 *                           again after each MAP on the way)
 *  1140 DUEL_START          int idA, int idB, short x, short y, int ms   (the arena's centre and
 *                           the countdown)   (answers 615 and the ACCEPT of its QUESTION)
 *  1141 DUEL_END            int winner
 *  1735 TUTORIAL            bool active, byte guideStep, bool guideOn   (the tutorial's arrow
 *                           steps start over when active; answers 303 and 424)
 */
public final class PacketHandler {

    /**
     * Client-to-server codes. They must match the opcode table above, since the server reads each
     * body by its code.
     */
    static final short C_ACCOUNT_CREATE = 101;
    static final short C_ACCOUNT_PASSWORD = 102;
    static final short C_LOGIN = 103;
    static final short C_ACTIVATE = 104;
    static final short C_LEAVE_WORLD = 105;
    static final short C_ACCOUNT_FORM = 112;
    static final short C_ACCOUNT_RESET = 113;
    static final short C_ACCOUNT_QUERY = 114;
    static final short C_ACCOUNT_LOOKUP = 115;
    static final short C_ENTER_WORLD = 116;
    static final short C_JSON = 120;

    static final short C_GAME_LOGIN = 200;
    static final short C_HELLO_ACK = 201;
    static final short C_CREATE_CHARACTER = 202;
    static final short C_CHARACTER_ID = 203;
    static final short C_ENTER_GAME = 204;
    static final short C_ROOM_COMMAND = 205;

    static final short C_STATUS = 300;
    static final short C_EVENT_ENTER = 301;
    static final short C_EVENT_TRIGGER = 302;
    static final short C_TUTORIAL_STEP = 303;
    static final short C_SKILL = 304;
    static final short C_MOVE = 305;
    static final short C_USE_ITEM = 306;
    static final short C_ITEM_ON_TARGET = 307;
    static final short C_EFFECT_END = 308;
    static final short C_DUEL_TIMEOUT = 309;
    static final short C_UNIT_ACTION = 310;
    static final short C_CHANNEL_START = 311;
    static final short C_CAST_COMPLETE = 312;
    static final short C_TRAVEL = 313;
    static final short C_NPC_DIALOG = 314;

    static final short C_ITEM_INFO = 400;
    static final short C_ITEM_INFO_KIND = 401;
    static final short C_LEAVE_SHOP = 402;
    static final short C_ACTION = 403;
    static final short C_TRADE_OFFER = 404;
    static final short C_FORGE = 405;
    static final short C_REPAIR = 406;
    static final short C_TRADE_CANCEL = 407;
    static final short C_TRADE_CONFIRM = 408;
    static final short C_SHOP_PAGE = 409;
    static final short C_RENT = 410;
    static final short C_BUY = 411;
    static final short C_SELL = 412;
    static final short C_DISCARD = 413;
    static final short C_RELEASE = 414;
    static final short C_STORAGE_TRANSFER = 415;
    static final short C_MONEY_TRANSFER = 416;
    static final short C_TEAM_REQUEST = 417;
    static final short C_FORGE_STATE = 418;
    static final short C_CRAFT = 419;
    static final short C_ACCEPT = 420;
    static final short C_REJECT = 421;
    static final short C_EXPAND = 422;
    static final short C_STATS_EXPAND = 423;
    static final short C_GUIDE_STEP = 424;
    static final short C_USE = 425;
    static final short C_OPEN_COMPANION = 426;
    static final short C_COMPANION_USE = 427;
    static final short C_EQUIP = 428;
    static final short C_COMPANION_EQUIP = 429;
    static final short C_APPLY = 430;
    static final short C_COMPANION_ITEM = 431;
    static final short C_USE_ON = 432;
    static final short C_ARRANGE = 433;
    static final short C_ARRANGE_ALL = 434;
    static final short C_BIND_OPTION = 435;
    static final short C_MENU = 436;
    static final short C_SPECIAL = 437;
    static final short C_BATCH_COMPOSE = 438;
    static final short C_COMPOSE = 439;
    static final short C_SLOT_ACTION = 440;
    static final short C_PAGE = 441;
    static final short C_COMPANION_MODE = 442;
    static final short C_EQUIPMENT = 443;
    static final short C_SHORTCUTS = 444;
    static final short C_SETTINGS = 445;

    static final short C_READ_MAIL = 500;
    static final short C_CLAIM_GOLD = 501;
    static final short C_CLAIM_ITEM = 502;
    static final short C_CLAIM_CRYSTAL = 503;
    static final short C_DELETE_MAIL = 504;
    static final short C_REFRESH_MAIL = 505;
    static final short C_SEND_MAIL = 506;

    static final short C_LIST = 600;
    static final short C_PAGE_LIST = 601;
    static final short C_NOTICE = 602;
    static final short C_RULES = 603;
    static final short C_REWARDS = 604;
    static final short C_CLAIM_BONUS = 605;
    static final short C_RANKING = 606;
    static final short C_SALE_LIST = 607;
    static final short C_BID_LIST = 608;
    static final short C_RECORD = 609;
    static final short C_PROFILE = 610;
    static final short C_ADD_FRIEND = 611;
    static final short C_BLOCK = 612;
    static final short C_REPORT_PLAYER = 613;
    static final short C_INVITE = 614;
    static final short C_DUEL = 615;
    static final short C_FOLLOW = 616;
    static final short C_TEAM_JOIN = 617;
    static final short C_GROUP_INVITE = 618;
    static final short C_DELETE_RECORD = 619;
    static final short C_VIEW_ITEM = 620;
    static final short C_CANCEL_SALE = 621;
    static final short C_GIVE_ITEM = 622;
    static final short C_SELL_ITEM = 623;
    static final short C_JOIN_PAGE = 624;
    static final short C_SELECT_PAGE = 625;
    static final short C_PLAYER_COMMAND = 626;
    static final short C_SET_RANK = 627;
    static final short C_LEAVE_GROUP = 628;
    static final short C_DISBAND_GROUP = 629;
    static final short C_REMOVE_FRIEND = 630;
    static final short C_KICK_MEMBER = 631;
    static final short C_LEAVE_TEAM = 632;
    static final short C_DISBAND_TEAM = 633;
    static final short C_BUY_ITEM = 634;
    static final short C_CHAT_SETTINGS = 635;
    static final short C_INVITE_ONE = 636;
    static final short C_TRADE_REQUEST = 637;
    static final short C_JOIN_REQUEST = 638;

    static final short C_QUEST_RECORD = 700;
    static final short C_PATH = 701;
    static final short C_TELEPORT = 702;
    static final short C_ABANDON_QUEST = 703;
    static final short C_QUEST_COMMAND = 704;
    static final short C_QUEST_ACTION = 705;

    static final short C_TABLE_LIST = 800;
    static final short C_TABLE_HELP = 801;
    static final short C_TOGGLE = 802;
    static final short C_LIST_REQUEST = 803;
    static final short C_ITEM_DETAIL = 804;
    static final short C_ITEM_DELETE = 805;
    static final short C_TABLE_ACTION = 806;

    static final short C_ENTRY_USE_ITEM = 850;
    static final short C_ENTRY_SELECT = 851;
    static final short C_ENTRY_OPEN = 852;
    static final short C_ENTRY_ACTIVATE = 853;
    static final short C_ENTRY_DEACTIVATE = 854;
    static final short C_ENTRY_RESET = 855;
    static final short C_ENTRY_TRAIN = 856;
    static final short C_ENTRY_UPGRADE = 857;
    static final short C_ENTRY_RELEASE = 858;

    static final short C_GROUP_LIST = 870;
    static final short C_GROUP_REQUEST = 871;
    static final short C_GROUP_ENTRY = 872;

    static final short C_NUMBER = 900;
    static final short C_MENU_TEXT = 901;
    static final short C_CHAT = 902;
    static final short C_TITLED_TEXT = 903;
    static final short C_ENTITY_TEXT = 904;
    static final short C_TEXT_COMMAND = 905;
    static final short C_REPORT = 906;
    static final short C_FIELDS = 907;
    static final short C_ITEM_RANGE = 908;
    static final short C_AMOUNT = 909;

    /**
     * Server-to-client codes. 120 is both C_JSON and S_JSON; the direction tells them apart.
     */
    static final short S_JSON = 120;
    static final short S_QUESTS = 1000;
    static final short S_BUFFS = 1001;
    static final short S_SPAWN_TABLE = 1002;
    static final short S_ENTRY_DETAIL = 1003;
    static final short S_ROOMS = 1010;
    static final short S_ACCOUNT_RESULT = 1011;
    static final short S_CHARACTERS = 1012;
    static final short S_ROOM_STATE = 1013;
    static final short S_CHAT_LINE = 1300;
    static final short S_PLAYER_PROFILE = 1305;
    static final short S_LINKED_ITEM = 1306;
    static final short S_TEAM = 1310;
    static final short S_WORLD_READY = 1100;
    static final short S_HERO = 1101;
    static final short S_MAP = 1102;
    static final short S_SKILLS = 1103;
    static final short S_SHORTCUTS = 1104;
    static final short S_ENTRIES = 1105;
    static final short S_PLAYER_ADD = 1110;
    static final short S_MONSTER_ADD = 1111;
    static final short S_NPC_ADD = 1112;
    static final short S_EVENT_ADD = 1113;
    static final short S_UNIT_MOVE = 1114;
    static final short S_UNIT_REMOVE = 1115;
    static final short S_UNIT_ACTION = 1116;
    static final short S_SKILL_EFFECT = 1120;
    static final short S_UNIT_HP = 1121;
    static final short S_ITEM_COOLDOWN = 1122;
    static final short S_BUFF_END = 1123;
    static final short S_CHANNEL = 1124;
    static final short S_EFFECT = 1125;
    static final short S_GUILD_SELF = 1320;
    static final short S_GUILD_MEMBERS = 1321;
    static final short S_GUILD_MEMBER = 1322;
    static final short S_GUILD_INFO = 1323;
    static final short S_PAGE_ENTRIES = 1716;

    static final short S_ITEM_GRID = 1500;
    static final short S_ITEM_SET = 1501;
    static final short S_ITEM_REMOVE = 1502;
    static final short S_MONEY = 1505;
    static final short S_ITEM_SCREEN = 1508;
    static final short S_SLOTS = 1509;
    static final short S_HERO_STATS = 1510;
    static final short S_SHOP_OPEN = 1520;
    static final short S_SHOP_PAGE = 1521;
    static final short S_FORGE_OPEN = 1530;
    static final short S_FORGE_RESULT = 1531;
    static final short S_TRADE_OPEN = 1551;
    static final short S_TRADE_PARTNER = 1552;
    static final short S_TRADE_END = 1553;
    static final short S_ENTRY_LIST = 1570;
    static final short S_ENTRY_SHOW = 1572;
    static final short S_MAIL_LIST = 1330;
    static final short S_MAIL_CONTENT = 1331;
    static final short S_FACTION_LIST = 1725;
    static final short S_MESSAGE = 1700;
    static final short S_KICK = 1701;
    static final short S_QUESTION = 1702;
    static final short S_INPUT_TEXT = 1703;
    static final short S_INPUT_FIELDS = 1704;
    static final short S_REPORT_FORM = 1705;
    static final short S_COMMAND_MENU = 1706;
    static final short S_TABLE_OPEN = 1710;
    static final short S_DETAIL_TEXT = 1711;
    static final short S_LIST_PAGE = 1715;
    static final short S_LOT_PAGE = 1717;
    static final short S_SEARCH_FORM = 1718;
    static final short S_ACTIVITY_NOTICE = 1720;
    static final short S_ACTIVITY_TEXT = 1721;
    static final short S_RENT_OFFER = 1730;

    static final short S_EVENT_STATE = 1117;
    static final short S_NPC_DIALOG = 1130;
    static final short S_QUEST_REMOVE = 1131;
    static final short S_QUEST_PROGRESS = 1132;
    static final short S_QUEST_RECORDS = 1133;
    static final short S_QUEST_RECORD = 1134;
    static final short S_QUEST_NOTICES = 1135;
    static final short S_PATH_STEP = 1136;
    static final short S_DUEL_START = 1140;
    static final short S_DUEL_END = 1141;
    static final short S_TUTORIAL = 1735;

    /**
     * -257 is 0xFEFF read as a signed short. The table says ServerConnection consumes the echo, so
     * handlePacket has no case for it.
     */
    static final short TIME_SYNC = -257;

    /**
     * A time sync goes out at most once per 5 s while the connection is in state 2.
     */
    static final long PING_INTERVAL = 5000L;
    /**
     * update compares this with the time since startTime, which openConnection sets.
     */
    static final long RECEIVE_TIMEOUT = 30000L;

    ServerConnection connection;
    long startTime;
    /**
     * handleQuest sets the reader to this position after each quest, so whoever loads the quest
     * must leave the end of its bytes here.
     */
    int offset;
    static Vector recentObjects = new Vector();

    /**
     * One buffer is reused by every outgoing packet. Bytes 0..3 are the header that flush fills
     * in, and the body starts at 4. It grows by doubling and never shrinks.
     */
    private byte[] out = new byte[256];
    private int outLen;
    private int outCode;
    /**
     * One reader serves every incoming packet. handlePacket points it at each packet and releases
     * the array at the end.
     */
    private final ByteReader reader = new ByteReader(null);
    // retry count of the socket the game login went out on; -1 before the first one
    private int loginRetry = -1;
    /**
     * Set by the first game login. From then on, every new socket (a change in retry count) sends
     * the login again.
     */
    private boolean gameLogin;

    PacketHandler() {
    }

    // ---- connection control ----

    final void openConnection(String url, boolean retry, String[] alternates) {
        // Starts the RECEIVE_TIMEOUT window that update measures.
        this.startTime = GameThread.now();
        // Replaces the connection that update, flush and disconnect use.
        this.connection = new ServerConnection(url, retry, alternates);
    }

    /**
     * Stops the connection thread and closes the socket; ServerConnection leaves it open on exit.
     */
    final void disconnect() {
        ServerConnection c = this.connection;
        // The thread is told to stop before its socket is closed.
        c.running = false;
        c.closeSocket();
        // The socket itself is closed here; an error while closing is ignored because the
        // connection is being dropped anyway.
        if (c.socket != null) {
            try {
                c.socket.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes into the current connection, so openConnection must come first.
     */
    final void attach(int retryCount, boolean retry) {
        this.connection.retryCount = retryCount;
        this.connection.retry = retry;
    }

    /**
     * Per tick: sends what waits for the connection, keeps the ping going, drops a silent
     * connection, and gives up once the connection thread has ended.
     */
    final void update() {
        ServerConnection c = this.connection;
        // State 2 is the only state in which anything is sent.
        if (c.state == 2) {
            // A login-server request that waited for the socket goes out once, now that the socket
            // is up.
            if (LoginMenu.connectRequested) {
                LoginMenu.connectRequested = false;
                LoginMenu.sendPendingRequest();
            }
            // A game connection logs in again on every new socket (retries included).
            if (RoomScreen.connecting || (this.gameLogin && this.loginRetry != c.getRetryCount())) {
                RoomScreen.connecting = false;
                this.gameLogin = true;
                // Records which socket got the login, e.g. login on retry 0, reconnect to retry 1,
                // login sent again. loginRetry starts at -1, so any first count differs.
                this.loginRetry = c.getRetryCount();
                this.sendGameLogin();
            }
            long now = GameThread.now();
            // lastPingTime lives in Game, so the 5 s spacing continues across connections.
            if (now - Game.lastPingTime >= PING_INTERVAL) {
                Game.lastPingTime = now;
                this.sendTimeSync();
            }
            // Thirty seconds after openConnection, the connection is marked failed.
            if (now - this.startTime > RECEIVE_TIMEOUT) {
                c.markFailed();
            }
        } else if (c.hasFailed() && !c.running) {
            // Only a connection without retry ends: the login server's, after its last
            // alternate address. A game connection keeps reconnecting until it is closed.
            LoginMenu.connectRequested = false;
            // The pending request is dropped, the wait ends, and the login connection is closed.
            Game.setLoadingState(0);
            LoginMenu.closeConnection();
        }
    }

    // ---- receive side ----

    final void handlePacket(byte[] packet) {
        // The code is taken from the packet itself and the reader starts past the 4-byte header,
        // so the header's byte order matters only to ServerConnection.
        ByteReader in = this.reader;
        in.setData(packet);
        in.setPos(4);
        // The cast lets a code read as 0..65535 match the short constants. A code not listed here
        // is skipped and its body left unread.
        switch ((short) ServerConnection.readCode(packet)) {
            case S_JSON: {
                JsonParser parser = new JsonParser();
                try {
                    parser.parse(in.readUtf());
                    // The reply is the first element ("[0]") of the parsed root. A JsonException
                    // from parsing, from the lookup or from the handler is shown as a message
                    // instead of propagating.
                    RemoteService.getInstance().probeHandler(parser.root.findValue("[0]"));
                } catch (JsonException e) {
                    Game.showMessage(e.toString());
                }
                // Loading ends whether or not the reply was handled.
                Game.finishLoading();
                break;
            }
            case S_QUESTS: {
                // Quest.load gets this handler, whose handleQuest stores each quest and moves the
                // reader on. The count is read once, before any quest.
                int count = in.readByte();
                for (int i = 0; i < count; i++) {
                    new Quest().load(in, this);
                }
                // The tracker is rebuilt once, after all quests are in.
                trackQuests();
                break;
            }
            case S_BUFFS: {
                int id = in.readInt();
                // The hero is matched by id first; getAnyById covers every other unit.
                Entity owner = Game.hero != null && Game.hero.entityId == id ? Game.hero : Entity.getAnyById(id);
                int count = in.readByte();
                for (int i = 0; i < count; i++) {
                    TimedEvent event = new TimedEvent();
                    event.readFrom(in);
                    // Buffs of an unknown unit are still read and then dropped, so the reader
                    // stays in step with the body.
                    if (owner != null) {
                        owner.addBuff(event);
                    }
                }
                break;
            }
            case S_SPAWN_TABLE: {
                Entity.loadSpawnTable(in);
                break;
            }
            case S_ENTRY_DETAIL: {
                Companion.load(in);
                // the detail view: the table of its values alone
                Game.detailList = new ScrollList(30, 65, 580, 30, 33, 9, 2);
                // With no grids, openBag(7) shows the detail table alone.
                Game.leftGrid = Game.rightGrid = Game.focusGrid = null;
                Game.openBag(7, true);
                Game.finishLoading();
                break;
            }
            case S_WORLD_READY: {
                Game.gameFlags = in.readLong();
                Game.optionMask = in.readInt();
                Game.permissionMask = in.readInt();
                // Java evaluates arguments left to right, so the byte is read before the int, as
                // on the wire. Every call below that reads its arguments straight from the reader
                // relies on this.
                StatusReport.start(in.readByte(), in.readInt());
                // WORLD_READY ends the entry snapshot: the equipment grid paints the hero from now
                // on.
                ItemGrid.player = Game.hero;
                Game.actionButton = new Button(205, 206);
                Game.finishLoading();
                // Leaves the waiting screen for the world screen that MAP set up.
                Game.leaveScreen();
                break;
            }
            case S_HERO: {
                readHero(in);
                break;
            }
            case S_MAP: {
                readMap(in);
                break;
            }
            case S_SHORTCUTS: {
                int rows = in.readByte();
                int cols = in.readByte();
                // Zero rows means none were saved: a new InventoryMenu builds the default bar, and
                // the loop below reads nothing.
                if (rows == 0) {
                    new InventoryMenu();
                }
                // The index runs row by row: with cols 4, i 5 is row 1, column 1. slotGrid must
                // have at least rows x cols cells.
                for (int i = 0; i < rows * cols; i++) {
                    InventoryMenu.slotGrid[i / cols][i % cols] = in.readInt();
                }
                break;
            }
            case S_ENTRIES: {
                // Both bytes come before the list. activeIndex is a position in the new list.
                MapUnit.unlockedSlots = in.readByte();
                Companion.activeIndex = in.readByte();
                // The list is replaced in wire order; ITEM_SCREEN mode 8 names an entry by its
                // index here.
                Companion.items.removeAllElements();
                // A count of zero or less reads no entries. The same holds for every loop that
                // starts from a count read this way.
                for (int n = in.readByte(); n > 0; n--) {
                    Companion entry = new Companion();
                    entry.setId(in.readInt());
                    entry.name = in.readString(0, in.readByte());
                    entry.rank = in.readShort();
                    entry.kind = in.readByte();
                    entry.count = in.readShort();
                    Companion.items.addElement(entry);
                }
                break;
            }
            case S_PLAYER_ADD: {
                readPlayer(in);
                break;
            }
            case S_MONSTER_ADD: {
                MonsterUnit monster = new MonsterUnit();
                // readUnit also drops any unit with the same id, so a MONSTER_ADD that is sent
                // again replaces the old monster.
                readUnit(monster, in);
                // The hp% byte; at 0 the unit counts as dead.
                monster.setHealth(in.readByte());
                monster.group = in.readInt();
                monster.updateBounds();
                Entity.monsters.addElement(monster);
                break;
            }
            case S_NPC_ADD: {
                UnitSprite npc = new UnitSprite();
                readUnit(npc, in);
                npc.kind = in.readByte();
                npc.idleAnim = in.readByte();
                npc.state = in.readByte();
                npc.iconState = in.readByte();
                npc.requiredCount = in.readShort();
                npc.ownerId = in.readInt();
                // alive: a unit at 0 health counts as dead and is never a target
                npc.setHealth(100);
                // An NPC starts on its idle animation.
                npc.setAnim(npc.idleAnim);
                npc.updateBounds();
                Entity.npcs.addElement(npc);
                break;
            }
            case S_EVENT_ADD: {
                StatusEntry event = new StatusEntry();
                event.eventId = in.readInt();
                // An event sent again replaces the old one with that id, because removeUnit drops
                // it from eventObjects first.
                removeUnit(event.eventId);
                event.kind = in.readByte();
                event.name = in.readString(0, in.readByte());
                event.offsetX = in.readShort();
                event.offsetY = in.readShort();
                event.enabled = in.readByte() != 0;
                event.visible = in.readByte() != 0;
                event.priority = in.readByte();
                Game.eventObjects.addElement(event);
                break;
            }
            case S_UNIT_MOVE: {
                Entity unit = Entity.getAnyById(in.readInt());
                int x = in.readShort();
                int y = in.readShort();
                int ms = in.readShort();
                if (unit == Game.hero) {
                    // the server refused the hero's MOVE and keeps it here
                    Game.hero.setState(0);
                    // The hero is put back on the current map with its own facing; the other
                    // values of the packet are only the place.
                    Game.hero.configure(Game.currentMapId, x, y, Game.hero.direction);
                    // The place the server set counts as already sent.
                    MapUnit.markPositionSent();
                } else if (unit instanceof MapUnit) {
                    unit.moveTo(x, y, ms);
                    ((MapUnit) unit).setState(2);
                } else if (unit != null) {
                    // An unknown id changes nothing; its fields have already been read.
                    unit.moveTo(x, y, ms);
                    unit.setAction(1, 1);
                }
                break;
            }
            case S_UNIT_REMOVE: {
                removeUnit(in.readInt());
                break;
            }
            case S_UNIT_ACTION: {
                Entity unit = Entity.getAnyById(in.readInt());
                int action = in.readShort();
                int flags = in.readShort();
                // Only players take an action and draw flags; any other id is ignored.
                if (unit instanceof MapUnit) {
                    ((MapUnit) unit).setAction(action);
                    unit.flags = flags;
                }
                break;
            }
            case S_ITEM_GRID: {
                readGrid(in);
                break;
            }
            case S_ROOMS:
                this.readRooms(in);
                break;
            case S_ACCOUNT_RESULT:
                this.readAccountResult(in);
                break;
            case S_CHARACTERS:
                this.readCharacters(in);
                break;
            case S_ROOM_STATE: {
                // n 0 keeps the character types from before.
                int state = in.readByte();
                int n = in.readByte();
                if (n > 0) {
                    Game.types = new byte[n];
                    in.readBytes(Game.types, n);
                    Game.typeCount = (byte) n;
                    // When the type list got shorter, the choice goes back to 0 so it still
                    // indexes Game.types.
                    if (RoomScreen.choiceIndex >= n) {
                        RoomScreen.choiceIndex = 0;
                    }
                }
                Game.setLoadingState(0);
                RoomScreen.loaded = false;
                RoomScreen.setState(state);
                Game.setScreen(Game.STATE_ROOMS);
                if (state == RoomScreen.ROOM_STATE_ERROR_OVERLAY) {
                    Game.showMessage(Game.text(0, 274));
                }
                break;
            }
            case S_CHAT_LINE: {
                int author = in.readInt();
                int category = in.readByte();
                String name = in.readUtf();
                // The item link travels inside the text as "^" fields:
                // text^slot^icon^iconSet^colour^itemName^itemTypeId. A line with no item looks
                // like "hi^-1^-1^-1^0^^-1". String concatenation evaluates left to right, so the
                // reads keep wire order.
                String text = in.readUtf() + "^" + in.readInt() + "^" + in.readInt() + "^" + in.readInt() + "^" + in.readInt();
                // The long time is the last field and is read last, as the final argument.
                ChatScreen.addMessage(author, category, name, text + "^" + in.readUtf() + "^" + in.readInt(), in.readLong());
                // The open chat list is rebuilt only when it shows all categories (0) or this
                // line's category.
                if (Game.isState(49) && (ChatScreen.category == 0 || ChatScreen.category == category)) {
                    ChatScreen.setCategory(ChatScreen.category, false);
                }
                break;
            }
            case S_PLAYER_PROFILE: {
                MapUnit player = new MapUnit();
                int id = in.readInt();
                // The id is read into a local first, because setup's first argument, the name,
                // comes after the id on the wire.
                player.setup(in.readUtf(), id, in.readByte(), (byte) 0);
                player.level = in.readByte();
                // The profile goes on a new unit that only buildStats reads; no unit on the map
                // changes.
                readStats(player, in);
                Game.finishLoading();
                Game.openBag(1, true);
                ItemGrid.buildStats(player, ItemGrid.tabMode);
                break;
            }
            case S_LINKED_ITEM:
                this.readLinkedItem(in);
                break;
            case S_TEAM:
                this.readTeam(in);
                break;
            case S_ITEM_SET: {
                // The item goes under its own slot and replaces whatever was there.
                ItemGrid grid = ItemGrid.obtainGrid(in.readByte(), false, 0);
                GameItem item = readItem(in);
                grid.putItem(item, item.slot);
                // Only the equipment grid checks for worn-out items.
                if (grid == Game.equipGrid) {
                    grid.checkDurability();
                }
                ItemGrid.refreshFocus();
                break;
            }
            case S_ITEM_REMOVE: {
                ItemGrid grid = ItemGrid.obtainGrid(in.readByte(), false, 0);
                int slot = in.readByte();
                int amount = in.readShort();
                // A grid of kind 1 always loses the whole slot; in other grids, amount 0 means the
                // whole stack.
                if (amount == 0 || grid.kind == 1) {
                    grid.removeItem(slot, true);
                } else {
                    grid.removeCount(slot, amount, false);
                }
                ItemGrid.refreshFocus();
                break;
            }
            case S_MONEY: {
                int kind = in.readByte();
                int value = in.readInt();
                // The && reads the show byte only for kind 0. Nothing is read after it.
                if (kind == 0 && in.readByte() != 0) {
                    MapUnit.showStatChange(value, false);
                } else if (kind == 0) {
                    MapUnit.lastTotal = value;
                } else if (kind == 1) {
                    ItemGrid.storageMoney = value;
                } else {
                    ItemGrid.shopFunds = value;
                }
                Game.redraw = 3;
                break;
            }
            case S_ITEM_SCREEN:
                this.readItemScreen(in);
                break;
            case S_SLOTS:
                // The grid byte is read before the short, so the grid comes first in argument
                // order.
                ItemGrid.obtainGrid(in.readByte(), false, 0).setSlotCount(in.readShort());
                ItemGrid.refreshFocus();
                break;
            case S_HERO_STATS:
                readStats(Game.hero, in);
                // The stats are rebuilt only while the item screen shows them (screen mode 1).
                if (Game.isState(Game.STATE_ITEMS) && Game.screenMode == 1) {
                    ItemGrid.buildStats(Game.hero, ItemGrid.tabMode);
                }
                break;
            case S_SHOP_OPEN:
                this.readShop(in);
                break;
            case S_SHOP_PAGE:
                this.readShopPage(in);
                break;
            case S_FORGE_OPEN:
                this.readForge(in);
                break;
            case S_FORGE_RESULT: {
                int bagSlot = in.readByte();
                int forgeSlot = in.readByte();
                int amount = in.readByte();
                int mode = in.readByte();
                Game.finishLoading();
                ItemGrid.waitingTouch = true;
                ItemGrid.selectForForgeKeep(bagSlot, forgeSlot, amount, mode);
                // The text is the last field and goes into the confirm opened after the forge
                // selection.
                ItemGrid.openConfirm(in.readUtf(), 0, -1);
                break;
            }
            case S_TRADE_OPEN:
                // A trade starts empty on both sides: the old trade is reset and bag reservations
                // are cleared before the screen opens.
                ItemGrid.resetTrade(false);
                Game.bag.clearReserved();
                ItemGrid.tradeState = 0;
                ItemGrid.panelOpen = false;
                Game.leftGrid = Game.focusGrid = Game.bag;
                ItemGrid.createButtons(1);
                Game.openBag(5, true);
                Game.finishLoading();
                break;
            case S_TRADE_PARTNER:
                ItemGrid.partnerMoney = in.readInt();
                // Each TRADE_PARTNER replaces the partner's whole offer.
                Game.partnerGrid.clear();
                for (int n = in.readByte(); n > 0; n--) {
                    GameItem item = readItem(in);
                    Game.partnerGrid.putItem(item, item.slot);
                }
                // State 2: the partner's offer is in.
                ItemGrid.tradeState = 2;
                Game.redraw = 3;
                break;
            case S_TRADE_END:
                ItemGrid.resetTrade(false);
                Game.bag.clearReserved();
                ItemGrid.releaseButtons();
                Game.finishLoading();
                // The item screen is left only if it still shows the trade (mode 5).
                if (Game.isState(Game.STATE_ITEMS) && Game.screenMode == 5) {
                    Game.returnToMain();
                }
                break;
            case S_ENTRY_LIST:
                Game.listScroll = new ScrollList(119, 82, 402, 56, Companion.maxCount, 4, 2);
                // Page, row and popup are reset only on entering; a list that is already shown
                // keeps its place.
                if (!Game.isState(Game.STATE_ENTRIES)) {
                    Game.pageIndex = 0;
                    Game.rowIndex = 0;
                    Game.popupMode = 0;
                    Game.pushScreen(Game.STATE_ENTRIES);
                }
                Companion.setMode(1);
                Game.finishLoading();
                break;
            case S_ENTRY_SHOW: {
                int id = in.readInt();
                int sprite = in.readShort();
                String name = in.readUtf();
                MapUnit unit = Game.hero != null && Game.hero.entityId == id ? Game.hero : Entity.getPlayer(id);
                // dx, dy and style are read only when a bubble is set. Nothing follows them, so
                // the reader does not lose its place.
                if (unit != null && sprite >= 0) {
                    unit.setBubble(sprite, name, in.readByte(), in.readByte(), in.readByte());
                } else if (unit != null && unit.overlay != null) {
                    unit.clearBubble();
                }
                break;
            }
            case S_MAIL_LIST:
                readMailList(in);
                break;
            case S_MAIL_CONTENT:
                readMailContent(in);
                break;
            case S_FACTION_LIST:
                readFactionList(in);
                break;
            case S_SKILLS:
                this.readSkills(in);
                break;
            case S_SKILL_EFFECT:
                this.readSkillEffect(in);
                break;
            case S_UNIT_HP:
                this.readUnitHp(in);
                break;
            case S_ITEM_COOLDOWN: {
                int type = in.readInt();
                int ms = in.readInt();
                // Only the first bag item of that type gets the cooldown.
                GameItem item = Game.bag.findByType(type);
                if (item != null) {
                    item.cooldown = ms;
                }
                // The start time is recorded even when the bag has no item of that type.
                Game.bag.setLastTime(type, GameThread.now());
                break;
            }
            case S_BUFF_END: {
                Entity unit = Entity.getAnyById(in.readInt());
                int buff = in.readCompactShort();
                if (unit != null) {
                    unit.removeBuff(unit.findBuff(buff));
                }
                break;
            }
            case S_CHANNEL: {
                int ms = in.readInt();
                // ms > 0 starts a channel. 0 ends it only if the hero is channelling (state 8).
                if (ms > 0) {
                    Game.hero.startChannel(ms);
                } else if (Game.hero.state == 8) {
                    Game.hero.stopChannel(false);
                }
                break;
            }
            case S_EFFECT: {
                Entity unit = Entity.getAnyById(in.readInt());
                int level = in.readByte();
                int percent = in.readShort();
                if (unit instanceof MapUnit && level > 0) {
                    ((MapUnit) unit).setEffect(level, percent, 0);
                } else if (unit instanceof MapUnit) {
                    ((MapUnit) unit).clearEffect(false);
                }
                break;
            }
            case S_GUILD_SELF: {
                int id = in.readInt();
                byte rank = in.readByte();
                String name = in.readUtf();
                // This is tested before Game.guildId is overwritten: leaving a guild (id 0 after a
                // non-zero id) drops the hero from the member list.
                if (id == 0 && Game.guildId != 0) {
                    MapUnit.removeGuildMember(Game.hero.entityId);
                }
                Game.hero.guildId = id;
                Game.hero.guildRank = rank;
                Game.guildId = id;
                Game.guildName = name;
                showGuild(false);
                break;
            }
            case S_GUILD_MEMBERS:
                this.readGuildMembers(in);
                break;
            case S_GUILD_MEMBER: {
                int id = in.readInt();
                byte rank = in.readByte();
                // Rank 0 removes the member; any other value changes its rank.
                if (rank == 0) {
                    MapUnit.removeGuildMember(id);
                } else {
                    MapUnit.setGuildRank(id, rank);
                }
                showGuild(false);
                break;
            }
            case S_GUILD_INFO:
                this.readGuildInfo(in);
                break;
            case S_PAGE_ENTRIES:
                this.readPageEntries(in);
                break;
            case S_MESSAGE: {
                int style = in.readByte();
                String text = in.readUtf();
                // Style 0 is a message, 3 a toast; any other value is a notice, urgent when 2.
                if (style == 0) {
                    Game.showMessage(text, true);
                } else if (style == 3) {
                    Game.showToast(text);
                } else {
                    Game.showNotice(text, style == 2);
                }
                Game.finishLoading();
                Game.clearPending();
                // The wait screen goes back to the room screens only when endWait is set and that
                // screen is still showing.
                if (in.readByte() != 0 && Game.screenId == Game.STATE_WAIT) {
                    Game.setScreen(Game.STATE_ROOMS);
                }
                break;
            }
            case S_KICK: {
                String text = in.readUtf();
                // On the title or login screens only the login connection closes; anywhere else
                // the game connection closes.
                if (Game.screenId == Game.STATE_TITLE || Game.screenId == Game.STATE_LOGIN) {
                    LoginMenu.closeConnection();
                } else {
                    RoomScreen.disconnect();
                }
                Game.showMessage(text);
                break;
            }
            case S_QUESTION: {
                int kind = in.readByte();
                int arg = in.readInt();
                String text = in.readUtf();
                // The confirm belongs to ItemGrid, so the bag screen opens under it unless the
                // item screen already shows.
                if (Game.screenId != Game.STATE_ITEMS) {
                    Game.openBag(0, true);
                }
                ItemGrid.openConfirm(text, kind, arg);
                Game.finishLoading();
                break;
            }
            case S_INPUT_TEXT: {
                String title = in.readUtf();
                String label = in.readUtf();
                Game.finishLoading();
                InputForm.showDialog((byte) 23, title, label);
                break;
            }
            case S_INPUT_FIELDS: {
                String title = in.readUtf();
                String[] labels = new String[in.readByte()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = in.readUtf();
                }
                Game.finishLoading();
                InputForm.showDialog((byte) 51, 0, title, "", labels);
                break;
            }
            case S_REPORT_FORM: {
                String[] choices = new String[in.readByte()];
                for (int i = 0; i < choices.length; i++) {
                    choices[i] = in.readUtf();
                }
                InputForm.choices = choices;
                Game.finishLoading();
                InputForm.showDialog((byte) 28);
                break;
            }
            case S_COMMAND_MENU:
                this.readCommandMenu(in);
                break;
            case S_TABLE_OPEN:
                this.readTable(in);
                break;
            case S_DETAIL_TEXT: {
                int kind = in.readByte();
                int id = in.readInt();
                String label = in.readUtf();
                String text = in.readUtf();
                // Whatever the kind, a table row with this id takes the text as its help.
                TableRow row = TableMenu.findRowById(id);
                if (row != null) {
                    row.help = text;
                }
                // Only kind 0 names a skill.
                HeroSkill skill = kind == 0 ? HeroSkill.get(id) : null;
                if (skill != null) {
                    skill.detail = text;
                }
                // Kind 2 needs nothing beyond the row help above.
                if (kind == 1) {
                    readItemInfo(id, label, text);
                } else if (kind == 3) {
                    // the lot's view over its list
                    GameItem.detailText = text;
                    ItemGrid.openDetail(true, false);
                    PlayerMenu.state = 4;
                }
                Game.finishLoading();
                break;
            }
            case S_LIST_PAGE:
                this.readListPage(in);
                break;
            case S_ACTIVITY_NOTICE:
                PlayerMenu.noticeText = in.readUtf();
                PlayerMenu.points = in.readInt();
                PlayerMenu.hasBonus = in.readByte() != 0;
                Game.redraw = 3;
                Game.finishLoading();
                break;
            case S_ACTIVITY_TEXT: {
                int which = in.readByte();
                String text = in.readUtf();
                if (which == 1) {
                    PlayerMenu.rulesText = text;
                } else {
                    PlayerMenu.rewardsText = text;
                }
                Game.redraw = 3;
                Game.finishLoading();
                break;
            }
            case S_LOT_PAGE:
                this.readLots(in);
                break;
            case S_SEARCH_FORM:
                GameTables.currentMode = in.readByte();
                InputForm.showDialog((byte) 52);
                Game.finishLoading();
                break;
            case S_RENT_OFFER: {
                // A type the bag lacks gives null here; the item selected before is then the one
                // rented.
                GameItem rented = Game.bag.findByType(in.readInt());
                ItemGrid.rentHeading = in.readUtf();
                ItemGrid.unitPrice = in.readInt();
                ItemGrid.unitLabel = in.readUtf();
                ItemGrid.rentMax0 = in.readInt();
                ItemGrid.rentMax1 = in.readInt();
                ItemGrid.rentMax2 = in.readInt();
                if (!Game.isState(Game.STATE_ITEMS)) {
                    Game.openBag(0, true);
                }
                // a type the bag lacks is the one selected (a shop's)
                if (rented != null) {
                    ItemGrid.currentItem = rented;
                }
                ItemGrid.openRental();
                Game.finishLoading();
                break;
            }
            case S_EVENT_STATE: {
                int id = in.readInt();
                boolean enabled = in.readByte() != 0;
                boolean visible = in.readByte() != 0;
                String text = in.readUtf();
                // Every event with that id is updated; objects that are not StatusEntry are
                // skipped.
                for (int i = 0; i < Game.eventObjects.size(); i++) {
                    Object event = Game.eventObjects.elementAt(i);
                    if (event instanceof StatusEntry && ((StatusEntry) event).eventId == id) {
                        ((StatusEntry) event).enabled = enabled;
                        ((StatusEntry) event).visible = visible;
                    }
                }
                // Empty text only changes the state and shows nothing.
                if (text.length() > 0) {
                    Game.showMessage(text);
                }
                break;
            }
            case S_NPC_DIALOG:
                this.readNpcDialog(in);
                break;
            case S_QUEST_REMOVE:
                // The quest list is sorted again and the tracker rebuilt without the quest.
                Quest.removeById(in.readShort());
                Quest.sortQuests();
                trackQuests();
                break;
            case S_QUEST_PROGRESS: {
                Quest quest = Quest.findById(in.readShort());
                byte kind = in.readByte();
                // cshort: 0x05 is 5; 0x80 0xC8 is 0x80C8 without its top bit, which is 200.
                int target = in.readCompactShort();
                // cint: 0x05 is 5; 0x81 0x00 (10 plus 14 bits) is 256.
                int count = in.readCompactInt();
                if (quest != null) {
                    // For an unknown quest, the values are read and dropped, but the tracker is
                    // still rebuilt.
                    quest.updateObjective(kind, target, count, true);
                    Quest.sortQuests();
                }
                trackQuests();
                break;
            }
            case S_QUEST_RECORDS:
                // Replaces the whole list of quest records.
                Quest.activeQuests.removeAllElements();
                for (int n = in.readByte(); n > 0; n--) {
                    QuestRecord record = new QuestRecord();
                    record.id = in.readInt();
                    record.number = in.readInt();
                    record.detail = in.readString(0, in.readByte());
                    record.typeAndState = in.readInt();
                    record.sortKey = in.readInt();
                    Quest.activeQuests.addElement(record);
                }
                Quest.sortActiveQuests();
                QuestMenu.setScreen(9);
                break;
            case S_QUEST_RECORD:
                this.readQuestRecord(in);
                break;
            case S_QUEST_NOTICES:
                Quest.notices.removeAllElements();
                for (int n = in.readByte(); n > 0; n--) {
                    // The four arguments are read left to right: map, title, x, y, as on the wire.
                    Quest.addNotice(in.readShort(), in.readString(0, in.readByte()), in.readShort(), in.readShort());
                }
                break;
            case S_PATH_STEP: {
                int map = in.readInt();
                int x = in.readShort();
                int y = in.readShort();
                // The request is answered either way, so a new path may be asked for.
                Game.pathPending = false;
                // x -1 means there is no way there: only the message shows and the hero stays put.
                if (x == -1) {
                    Game.showMessage(Game.text(742));
                } else {
                    Game.pathMapId = map;
                    Game.findPath(x, y, true);
                    Game.hero.setState(2);
                }
                break;
            }
            case S_DUEL_START: {
                int a = in.readInt();
                int b = in.readInt();
                // The ids go along with the duelists, since duelist gives null for a player who is
                // not on the map. x, y and ms are read in argument order.
                Game.hero.startDuel(duelist(a), duelist(b), a, b, in.readShort(), in.readShort(), in.readInt());
                Game.finishLoading();
                break;
            }
            case S_DUEL_END:
                // true when side A won.
                Game.hero.finishDuel(in.readInt() == MapUnit.duelAId);
                break;
            case S_TUTORIAL:
                Game.tutorialActive = in.readByte() != 0;
                // The arrow steps start over only when the tutorial is active; guideStep is read
                // either way.
                if (Game.tutorialActive) {
                    for (int i = 0; i < Game.tutorialSteps.length; i++) {
                        Game.tutorialSteps[i] = false;
                    }
                    Game.tutorialArrow = 0;
                }
                // guideOn is the last byte and is read as the second argument.
                Game.guideStep = in.readByte();
                Game.showGuideStep(Game.guideStep, in.readByte() != 0);
                break;
        }
        // The packet array is released, so the reader holds nothing between packets.
        in.setData(null);
    }

    /** The hero's skills, learned or not, in place of those it had; the global cooldown. */
    private void readSkills(ByteReader in) {
        // The skill list is replaced, learned and unlearned skills alike.
        HeroSkill.entries.removeAllElements();
        for (int n = in.readShort(); n > 0; n--) {
            HeroSkill skill = new HeroSkill();
            skill.id = in.readInt();
            skill.level = in.readByte();
            skill.range = in.readShort();
            skill.castTime = in.readShort();
            skill.animIndex = in.readByte();
            skill.mpCost = in.readShort();
            skill.label = in.readString(0, in.readByte());
            skill.stage = in.readByte();
            skill.subType = in.readShort();
            skill.typeCode = in.readInt();
            skill.icon = in.readShort();
            skill.cooldown = in.readInt();
            skill.flags = in.readInt();
            skill.target = in.readByte();
            skill.slot = in.readByte();
            HeroSkill.entries.addElement(skill);
        }
        // The global cooldown follows the last skill.
        HeroSkill.globalCooldown = in.readInt();
    }

    /**
     * A skill's result: the caster turns to the target and casts (the hero's skill cools down from
     * now; an instant one holds the hero in no cast), the target shows the hit and takes its HP,
     * and dies at 0.
     */
    private void readSkillEffect(ByteReader in) {
        Entity caster = Entity.getAnyById(in.readInt());
        int skillId = in.readInt();
        Entity target = Entity.getAnyById(in.readInt());
        int kind = in.readByte();
        int amount = in.readInt();
        int hp = in.readInt();
        int anim = in.readByte();
        // A caster does not turn toward itself.
        if (caster != null && target != null && caster != target) {
            caster.faceToward(target.offsetX, target.offsetY);
        }
        HeroSkill skill = HeroSkill.get(skillId);
        if (caster == Game.hero) {
            MapUnit.markSkillUsed(skillId);
        }
        // Every caster unit enters cast state 4, except the hero casting a known instant skill. An
        // unknown skill id counts as not instant.
        if (caster instanceof MapUnit && (caster != Game.hero || skill == null || !skill.isInstant())) {
            ((MapUnit) caster).setState(4);
        }
        // The caster part still applies when the target is not known.
        if (target == null) {
            return;
        }
        // Kind 0 with amount 0 shows no number.
        if (kind != 0 || amount != 0) {
            // The kind goes above bit 24: kind 2, amount 150 gives 2 << 24 | 150 = 33554582.
            target.addEffect((long) kind << 24 | amount);
        }
        if (anim > 0) {
            target.trySkill(anim);
        }
        // HP is set before the check, so a unit dies at 0 or below.
        target.setHealth(hp);
        if (hp <= 0) {
            target.startDying();
        }
    }

    /**
     * HP (and MP) of a unit: the hero's own, with the changes rising above it, a revive leaving
     * the death dialog (updateHero stands the hero up); another unit's HP in percent.
     */
    private void readUnitHp(ByteReader in) {
        Entity unit = Entity.getAnyById(in.readInt());
        int hp = in.readInt();
        int mp = in.readInt();
        if (unit == Game.hero) {
            // Taken before the new HP is set, so a revive is the change from dead to hp > 0.
            boolean dead = unit.isDead();
            // The popups show the difference: HP 120 to 95 shows -25.
            if (hp != unit.getHealth()) {
                Game.hero.addPopupValue(hp - unit.getHealth());
            }
            if (mp != Game.hero.mp) {
                Game.hero.addTextValue(mp - Game.hero.mp);
            }
            unit.setHealth(hp);
            unit.setMana(mp);
            // Only a revive while the death dialog (screen 23) shows leaves that screen.
            if (dead && hp > 0 && Game.screenId == 23) {
                Game.leaveScreen();
            }
        } else if (unit != null) {
            // For units other than the hero, hp is a percentage, and the MP value is ignored.
            unit.setHealth(hp);
        }
    }

    /**
     * The NPC's dialog for its quest (QuestMenu screen 12, over the world), with a new action
     * button each time.
     */
    private void readNpcDialog(ByteReader in) {
        // The dialog's quest is a new object and is not added to Quest.quests.
        Quest quest = new Quest();
        quest.id = in.readShort();
        quest.state = in.readByte();
        quest.iconId = in.readByte();
        quest.description = in.readUtf();
        quest.progress = in.readInt();
        quest.goal = in.readInt();
        for (int n = in.readByte(); n > 0; n--) {
            quest.events.addElement(in.readString(0, in.readByte()));
        }
        for (int n = in.readByte(); n > 0; n--) {
            quest.hints.addElement(in.readString(0, in.readByte()));
        }
        quest.experience = in.readInt();
        quest.money = in.readInt();
        quest.timesCompleted = in.readInt();
        quest.minLevel = in.readInt();
        quest.maxLevel = in.readInt();
        quest.attempts = in.readInt();
        quest.rank = in.readInt();
        QuestMenu.currentQuest = quest;
        // A new action button every time the dialog opens.
        Game.actionButton = new Button(205, 206);
        Game.pushScreen(4);
        QuestMenu.setScreen(12);
    }

    /** A quest record (Quest.questIndex) on QuestMenu's detail screen 10. */
    private void readQuestRecord(ByteReader in) {
        QuestDetail record = new QuestDetail();
        record.questId = in.readShort();
        record.npcId = in.readByte();
        record.typeAndState = in.readInt();
        record.questName = in.readString(0, in.readByte());
        record.npcName = in.readString(0, in.readByte());
        record.ownerName = in.readString(0, in.readByte());
        record.info = in.readUtf();
        record.mapId = in.readShort();
        record.posX = in.readShort();
        record.posY = in.readShort();
        record.experience = in.readInt();
        record.money = in.readInt();
        record.timesCompleted = in.readInt();
        record.minLevel = in.readInt();
        record.bonus = in.readInt();
        record.attempts = in.readInt();
        record.rank = in.readInt();
        Quest.questIndex = record;
        QuestMenu.setScreen(10);
    }

    /** The quest tracker (Quest.displayList): each tracked quest's title and first count. */
    private static void trackQuests() {
        // A new list, assigned only at the end, so displayList never holds a list that is half
        // built.
        Vector list = new Vector();
        for (int i = 0; i < Quest.quests.size(); i++) {
            Quest quest = (Quest) Quest.quests.elementAt(i);
            if (quest != null && quest.isTracked()) {
                ViewState line = new ViewState();
                line.title = quest.title;
                if (quest.objectives.size() > 0) {
                    QuestObjective goal = (QuestObjective) quest.objectives.elementAt(0);
                    // Title plus the first objective, e.g. "title 3/10".
                    line.title += " " + goal.progress + "/" + goal.required;
                }
                list.addElement(line);
            }
        }
        Quest.displayList = list;
    }

    /** A duelist: the hero or another player on the map. */
    private static MapUnit duelist(int id) {
        // Game.hero must be set. A player who is not on the map gives null.
        return Game.hero.entityId == id ? Game.hero : Entity.getPlayer(id);
    }

    /**
     * A linked item: its view over the chat list (chat mode 3) or over the menu (PlayerMenu
     * state 4).
     */
    private void readLinkedItem(ByteReader in) {
        GameItem item = readItem(in);
        item.label = in.readUtf();
        item.description = in.readUtf();
        ItemGrid.currentItem = item;
        ItemGrid.showItemDetail(false, null, null);
        // Shown over the chat list while chat (state 49) is open; otherwise over the menu.
        if (Game.isState(49)) {
            ChatScreen.mode = 3;
        } else {
            PlayerMenu.state = 4;
        }
        Game.finishLoading();
    }

    /**
     * The hero's team: teamList (a unit of the map, else one of that id), the members marked, the
     * hero's place in it (MapUnit.teamIndex, -1 none) and the leader (teamRole 2).
     */
    private void readTeam(ByteReader in) {
        // The old team is cleared first. n 0 leaves no team, teamIndex -1 and the hero's role 0.
        MapUnit.clearTeam();
        MapUnit.teamIndex = -1;
        Game.hero.teamRole = 0;
        int leader = in.readInt();
        for (int i = 0, n = in.readByte(); i < n; i++) {
            int id = in.readInt();
            MapUnit member = Game.hero.entityId == id ? Game.hero : Entity.getPlayer(id);
            // A member who is not on this map becomes a bare MapUnit with only its id.
            if (member == null) {
                member = new MapUnit();
                member.entityId = id;
            }
            if (member == Game.hero) {
                MapUnit.teamIndex = i;
            }
            // Role 2 marks the leader; everyone else, the hero included, gets 0.
            member.teamRole = (byte) (id == leader ? 2 : 0);
            Game.teamList.addElement(member);
            MapUnit.markTeamMember(id);
        }
        Game.redraw = 3;
    }

    /**
     * A command menu the server offers for a player (or the hero): PlayerMenu.openList with the
     * server's commands.
     */
    private void readCommandMenu(ByteReader in) {
        // The id is read into a local because the name follows it on the wire, and the hero check
        // needs the id.
        int id = in.readInt();
        String name = in.readUtf();
        PlayerMenu.targetId = in.readInt();
        int[] extra = new int[in.readByte()];
        for (int i = 0; i < extra.length; i++) {
            extra[i] = in.readInt();
        }
        int[] commands = new int[in.readByte()];
        for (int i = 0; i < commands.length; i++) {
            commands[i] = in.readShort();
        }
        // The hero check guards against a null hero, since this menu can come before a hero
        // exists.
        MapUnit player = Game.hero != null && Game.hero.entityId == id ? Game.hero : Entity.getPlayer(id);
        if (player == null) {
            // An unknown player becomes a new unit built from the packet's id and name.
            player = new MapUnit();
            player.setup(name, id, (byte) 0, (byte) 0);
        }
        PlayerMenu.extraData = extra;
        PlayerMenu.openList(player, commands);
        Game.finishLoading();
    }

    /**
     * A server table (TableMenu), laid out by its list kind and shown on its screen: its tabs,
     * the actions of a row and the rows with their help where the server sent it. A skill list
     * (type 0) takes its rows from the hero's skills of the tab.
     */
    private void readTable(ByteReader in) {
        // The old table goes first, so nothing of it survives into the new one.
        TableMenu.clear();
        TableMenu.listId = in.readInt();
        TableMenu.listKind = in.readInt();
        int type = in.readByte();
        int screen = in.readShort();
        String title = in.readUtf();
        String header = in.readUtf();
        int tab = in.readByte();
        String[] tabs = new String[in.readByte()];
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = in.readUtf();
        }
        Game.listBase = in.readInt();
        Game.socialMode = in.readByte();
        int[] widths = new int[in.readByte()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = in.readByte();
        }
        // The widths must be set before any row is added; each row has one cell per width.
        TableMenu.setLayout(new String[widths.length], widths, type);
        TableMenu.title = title;
        TableMenu.headerText = header;
        TableMenu.selectedIndex = tab;
        TableMenu.tabLabels = tabs;
        // Both tab label arrays are the same array.
        TableMenu.altTabLabels = tabs;
        int n = in.readByte();
        if (n > 0) {
            TableMenu.actionCodes = new int[n];
            TableMenu.menuItems = new String[n];
            for (int i = 0; i < n; i++) {
                TableMenu.actionCodes[i] = in.readInt();
                TableMenu.menuItems[i] = in.readUtf();
            }
        }
        // Rows taken from the hero's skills come before the server's rows.
        if (type == 0) {
            TableMenu.buildSkillRows();
        }
        for (int r = in.readShort(); r > 0; r--) {
            int id = in.readInt();
            String[] cells = new String[widths.length];
            for (int c = 0; c < cells.length; c++) {
                cells[c] = in.readUtf();
            }
            // The help string is on the wire only when its flag byte is non-zero.
            TableMenu.addRowWithHelp(cells, id, in.readByte() != 0 ? in.readUtf() : null);
        }
        // Built after all rows, so its count is the final rows.size().
        TableMenu.scrollBar = new ScrollList(TableMenu.originX, TableMenu.originY, TableMenu.width,
                TableMenu.rowHeight, TableMenu.rows.size(), 6, 2);
        TableMenu.refreshScroll();
        TableMenu.state = 0;
        // Already on a table screen (71, 82, 83): the screen is replaced in place. From any other
        // screen, the table is pushed.
        if (Game.screenId == 71 || Game.screenId == 82 || Game.screenId == 83) {
            Game.setScreen(screen);
        } else {
            Game.pushScreen(screen);
        }
        Game.finishLoading();
    }

    /** The hero's guild's members (Game.guildList), each marked on the map when it stands there. */
    private void readGuildMembers(ByteReader in) {
        // The member list is rebuilt from scratch.
        MapUnit.clearGuild();
        for (int n = in.readByte(); n > 0; n--) {
            MapUnit u = new MapUnit();
            int id = in.readInt();
            u.setup(in.readUtf(), id, in.readByte(), (byte) 0);
            u.level = in.readByte();
            u.guildRank = in.readByte();
            // Members take Game.guildId, so a GUILD_SELF sent before this decides which guild they
            // are marked with.
            u.guildId = Game.guildId;
            u.online = in.readByte();
            u.contribution = in.readInt();
            // Rank 1 is the leader; with no rank 1, leaderName keeps its old value.
            if (u.guildRank == 1) {
                Game.leaderName = u.name;
            }
            Game.guildList.addElement(u);
            MapUnit.markGuildMember(id, Game.guildId, u.guildRank);
        }
        showGuild(false);
    }

    /** A guild's info and notice (the panel's tabs 53 and 1268); open shows the panel. */
    private void readGuildInfo(ByteReader in) {
        PageBrowser.guildName = in.readUtf();
        PageBrowser.leaderName = in.readUtf();
        PageBrowser.capacity = in.readInt();
        PageBrowser.guildLevel = in.readInt();
        PageBrowser.onlineCount = in.readInt();
        PageBrowser.guildId = in.readInt();
        PageBrowser.contribution = in.readInt();
        PageBrowser.declaration = in.readUtf();
        PageBrowser.notice = in.readUtf();
        // open is the last byte: true opens the panel, false only rebuilds a member tab that is
        // already showing.
        showGuild(in.readByte() != 0);
        Game.finishLoading();
    }

    /**
     * The guild panel (PlayerMenu type 7): opened on its member tab, or its member tab built again
     * from Game.guildList while it shows.
     */
    private static void showGuild(boolean open) {
        if (open) {
            if (!PlayerMenu.visible) {
                PlayerMenu.open(0, false);
            }
            PlayerMenu.selectedRow = 0;
            PlayerMenu.setMenuType((byte) 7);
        } else if (PlayerMenu.visible && PlayerMenu.menuType == 7 && PlayerMenu.state == 0 && PlayerMenu.selectedRow == 0) {
            // Rebuilt only while the panel shows its member tab (selectedRow 0) with nothing open
            // over it (state 0).
            PlayerMenu.setMenuType((byte) 7);
        }
        Game.redraw = 3;
    }

    /**
     * A page of the guild list (PageBrowser.entries; page 0 starts the list anew). The page screen
     * of a hero in a guild shows it (PageBrowser.state 1); a hero without one keeps its create
     * screen there and finds the list on the panel's tab 55, where rank 0 may apply.
     */
    private void readPageEntries(ByteReader in) {
        int page = in.readInt();
        int pages = in.readInt();
        // The page cache starts over on page 0 or when the page count changes: pages 3 to 4
        // allocates new GuildEntry[4][].
        if (page == 0 || PageBrowser.entries == null || PageBrowser.entries.length != pages) {
            PageBrowser.entries = new GuildEntry[pages][];
        }
        // Each page's rows form a new array; pages already read stay cached.
        GuildEntry[] rows = new GuildEntry[in.readByte()];
        for (int i = 0; i < rows.length; i++) {
            GuildEntry r = rows[i] = new GuildEntry();
            r.id = in.readInt();
            r.name = in.readUtf();
            r.level = in.readInt();
            r.capacity = in.readInt();
            r.members = in.readInt();
        }
        // A page outside 0..pages-1 is read but not stored.
        if (page >= 0 && page < pages) {
            PageBrowser.entries[page] = rows;
        }
        PageBrowser.pageCount = pages;
        // A hero without a guild keeps the create screen; the list then shows only on the panel.
        if (Game.screenId == Game.STATE_PAGES && Game.guildId != 0) {
            PageBrowser.state = 1;
        }
        // The paging fields follow only while the guild panel shows.
        if (PlayerMenu.visible && PlayerMenu.menuType == 7) {
            Game.pageIndex = page;
            Game.pageCount = pages;
            Game.rowIndex = 0;
        }
        Game.finishLoading();
    }

    /**
     * One page of a server-paged player list, shown in PlayerMenu as the given menu type.
     */
    private void readListPage(ByteReader in) {
        byte type = in.readByte();
        int page = in.readInt();
        int pages = in.readInt();
        Vector rows = new Vector();
        for (int i = in.readByte(); i > 0; i--) {
            MapUnit u = new MapUnit();
            int id = in.readInt();
            u.setup(in.readUtf(), id, in.readByte(), in.readByte());
            u.level = in.readByte();
            u.online = in.readByte();
            u.subtitle = in.readUtf();
            rows.addElement(u);
        }
        if (!PlayerMenu.visible) {
            PlayerMenu.open(0, false);
        }
        // Entering list 15 from another type clears the activity texts and row so they are asked
        // for again.
        if (type == 15 && PlayerMenu.menuType != 15) {
            PlayerMenu.selectedRow = 0;
            PlayerMenu.noticeText = null;
            PlayerMenu.rulesText = null;
            PlayerMenu.rewardsText = null;
        }
        // The list is replaced by this page's rows; only one page is held at a time.
        PlayerMenu.optionItems = rows;
        PlayerMenu.setMenuType(type);
        Game.pageIndex = page;
        Game.pageCount = pages;
        Game.rowIndex = 0;
        // friends asked from the mail compose: the friend picked is the recipient (103)
        if (Game.isState(63)) {
            PlayerMenu.setOptions(new int[] {103, 44});
            PlayerMenu.pending = true;
        }
        Game.finishLoading();
    }

    /**
     * An ItemGrid screen the server opens beside the bag: binding (4) with the equipment, the
     * warehouse (6), an owned entry's gear (8) shown with that entry's figure and name, the
     * auction sale (9) with its two buttons.
     */
    private void readItemScreen(ByteReader in) {
        int mode = in.readByte();
        int entry = in.readShort();
        Game.leftGrid = Game.focusGrid = Game.bag;
        // Mode 9 has no right grid.
        Game.rightGrid = mode == 4 ? Game.equipGrid : mode == 6 ? Game.warehouse : mode == 8 ? Game.companionGrid : null;
        if (mode == 8) {
            // entry must be an index into Companion.items, in the order ENTRIES filled it.
            Companion owned = (Companion) Companion.items.elementAt(entry);
            ItemGrid.statsPanel = new Companion();
            ItemGrid.statsPanel.setId(owned.id);
            Companion.title = owned.name;
        } else if (mode == 9) {
            // The auction sale uses the two-button set.
            ItemGrid.createButtons(2);
        }
        Game.openBag(mode, true);
        Game.finishLoading();
    }

    /**
     * A shop's statics and tabs, the bag on the left; its first page follows (SHOP_PAGE) and the
     * server's command 421 shows it.
     */
    private void readShop(ByteReader in) {
        ItemGrid.shopType = in.readByte();
        ItemGrid.subMode = in.readShort();
        ItemGrid.shopBuys = in.readByte() != 0;
        ItemGrid.readOnly = in.readByte() != 0;
        ItemGrid.hasBadge = in.readByte() != 0;
        ItemGrid.totalScore = in.readInt();
        ItemGrid.errorText = in.readUtf();
        int n = in.readByte();
        ItemGrid.tabNames = new String[n];
        ItemGrid.tabPages = new int[n];
        ItemGrid.tabFlags = new int[n];
        for (int i = 0; i < n; i++) {
            ItemGrid.tabNames[i] = in.readUtf();
            ItemGrid.tabPages[i] = in.readInt();
            ItemGrid.tabFlags[i] = in.readByte();
        }
        ItemGrid.tabCount = n;
        ItemGrid.selectedTab = 0;
        ItemGrid.createButtons(3);
        // The bag stays on the left. The right grid comes with SHOP_PAGE.
        Game.leftGrid = Game.bag;
        // No focus until SHOP_PAGE gives the shop a grid.
        Game.focusGrid = null;
    }

    /**
     * A shop page in a new priced right grid (4 rows of 3, the list's layout), the focus moving
     * with it; the funds a buy may spend and the page's currency.
     */
    private void readShopPage(ByteReader in) {
        ItemGrid.shopFunds = in.readInt();
        ItemGrid.phase = in.readByte();
        // Every page is a new grid; the old page's items do not carry over.
        ItemGrid page = new ItemGrid(0, in.readShort(), 1);
        page.layout(4, 3, 132, 52);
        for (int n = in.readByte(); n > 0; n--) {
            GameItem item = readItem(in);
            page.putItem(item, item.slot);
        }
        // Focus follows only if it was on the old right grid.
        if (Game.focusGrid != null && Game.focusGrid == Game.rightGrid) {
            Game.focusGrid = page;
        }
        Game.rightGrid = page;
        // names and prices beside the cells in the lists; the buy-back page is a plain grid
        ItemGrid.showItemNames = ItemGrid.phase != 12;
        ItemGrid.refreshFocus();
    }

    /** The forge's slots (after its grid is emptied) and the forge screen beside the bag. */
    private void readForge(ByteReader in) {
        ItemGrid.shopType = in.readByte();
        ItemGrid.slotFlag = in.readByte();
        ItemGrid.boughtCount = in.readByte();
        ItemGrid.helpText = in.readUtf();
        // The grid is emptied before the slots are set, so no item sits in a slot with new rules.
        Game.forgeGrid.clear();
        // The wire always carries exactly 10 slots.
        for (int i = 0; i < 10; i++) {
            ItemGrid.slotKeys[i] = in.readInt();
            ItemGrid.slotMasks[i] = in.readInt();
            ItemGrid.slotCapacities[i] = in.readShort();
        }
        ItemGrid.selectedSlot = -1;
        Game.bag.clearReserved();
        Game.bag.partialSell = true;
        Game.leftGrid = Game.focusGrid = Game.bag;
        Game.rightGrid = Game.forgeGrid;
        ItemGrid.createButtons(3);
        Game.openBag(3, true);
        Game.finishLoading();
    }

    /**
     * An item type's label and text, on every grid's items of that type and a mail attachment; an
     * open detail window of that item is measured again.
     */
    private static void readItemInfo(int typeId, String label, String text) {
        // Null grids are skipped. The right grid may also be a shop page, which takes the text the
        // same way.
        ItemGrid[] grids = {Game.bag, Game.equipGrid, Game.warehouse, Game.companionGrid, Game.rightGrid, Game.tradeGrid, Game.partnerGrid, Game.forgeGrid};
        for (int i = 0; i < grids.length; i++) {
            if (grids[i] != null) {
                grids[i].setLabel(typeId, label, text);
            }
        }
        GameItem attachment = MailScreen.attachment;
        // A mail attachment is not in any grid, so it is updated here.
        if (attachment != null && attachment.typeId == typeId) {
            attachment.label = label;
            attachment.description = text;
        }
        // Popup mode 2 is the item's detail window; it is measured again for the new text.
        if (Game.popupMode == 2 && ItemGrid.currentItem != null && ItemGrid.currentItem.typeId == typeId) {
            ItemGrid.openDetail(false, false);
        }
        if (Game.focusGrid != null) {
            Game.focusGrid.updateSelection();
        }
    }

    /**
     * MAIL_LIST: the entries "id^senderId^sender^subject^flags" (MailScreen reads them so). The
     * list opens as MailScreen needs it: screen 63 entered from the box (its options depend on
     * that); shown already, the entries change under the open panel and its cursor.
     */
    private static void readMailList(ByteReader in) {
        int box = in.readByte();
        Vector mails = new Vector();
        for (int n = in.readByte(); n > 0; n--) {
            // Each entry is "id^senderId^sender^subject^flags", e.g. "17^4^<sender>^<subject>^1".
            StringBuffer b = new StringBuffer().append(in.readInt()).append('^').append(in.readInt());
            b.append('^').append(in.readUtf()).append('^').append(in.readUtf());
            mails.addElement(b.append('^').append(in.readByte()).toString());
        }
        // Computed before allMails is replaced, because it tests the old list.
        boolean shown = Game.isState(63) && Game.previousScreen() == box && MailScreen.allMails != null;
        MailScreen.allMails = mails;
        // mailEntries is a separate Vector holding the same strings, so changing one list leaves
        // the other alone.
        MailScreen.mailEntries = new Vector();
        for (int i = 0; i < mails.size(); i++) {
            MailScreen.mailEntries.addElement(mails.elementAt(i));
        }
        if (!shown) {
            MailScreen.panelMode = 0;
            MailScreen.state = 0;
            // The box first, then 63, so previousScreen() is the box afterwards, which the check
            // above needs next time.
            Game.setScreen(box);
            Game.setScreen(63);
        }
        // Paging starts over unless the open panel is something other than the list.
        if (!shown || MailScreen.panelMode == 0) {
            MailScreen.initMailPaging();
        }
        Game.finishLoading();
    }

    /** MAIL_CONTENT: the mail's read view (its gift's text is asked for with 400 when shown). */
    private static void readMailContent(ByteReader in) {
        MailScreen.itemIndex = in.readInt();
        MailScreen.selectedUid = in.readInt();
        MailScreen.senderName = in.readUtf();
        MailScreen.messageBody = in.readUtf();
        MailScreen.pendingCoins = in.readInt();
        MailScreen.pendingGems = in.readInt();
        // The attachment record follows only when n > 0.
        MailScreen.attachment = in.readByte() > 0 ? readItem(in) : null;
        // The count is stored as a byte; with no attachment it is 0.
        MailScreen.itemQuantity = (byte) (MailScreen.attachment != null ? MailScreen.attachment.count : 0);
        MailScreen.panelMode = 2;
        Game.redraw = 3;
        Game.finishLoading();
    }

    /**
     * FACTION_LIST: the hero's banner, and the list of one kind shown on its tab of FactionScreen
     * (screen 52; kind 3 carries the banner alone).
     */
    private static void readFactionList(ByteReader in) {
        String banner = in.readUtf();
        // An empty banner becomes null.
        Game.hero.bannerText = banner.length() > 0 ? banner : null;
        Game.hero.bannerX = in.readInt();
        Game.hero.bannerY = in.readInt();
        int kind = in.readByte();
        Vector list = new Vector();
        // Kind 2's labels go into list and its values into choiceValues, pair by pair, in the same
        // order.
        if (kind == 2) {
            FactionScreen.quantity = in.readInt();
            FactionScreen.choiceValues = new Vector();
            for (int n = in.readByte(); n > 0; n--) {
                list.addElement(in.readUtf());
                FactionScreen.choiceValues.addElement(in.readUtf());
            }
            FactionScreen.choiceLabels = list;
        } else if (kind == 0 || kind == 1) {
            for (int n = in.readByte(); n > 0; n--) {
                FactionScreen entry = new FactionScreen();
                entry.id = in.readInt();
                entry.label = in.readUtf();
                entry.price = in.readInt();
                entry.colorA = in.readInt();
                entry.colorB = in.readInt();
                list.addElement(entry);
            }
            // Kind 0 replaces the faction list; kind 1 replaces the ranked list.
            if (kind == 0) {
                FactionScreen.factions = list;
            } else {
                FactionScreen.rankedFactions = list;
            }
        } else {
            // Kind 3, or any other kind, ends after the banner: the tab and screen stay as they
            // are.
            return;
        }
        // rows are picked by touch: the row picked stays (a refresh of the tab), else the first
        int row = Game.isState(Game.STATE_FACTIONS) && PlayerMenu.selectedRow == kind ? FactionScreen.selectedRow : 0;
        // The tab is recorded only after the row was chosen, since that choice compares against
        // the old tab.
        PlayerMenu.selectedRow = (byte) kind;
        PlayerMenu.listView = new ScrollList(120, 120, 430, 54, list.size(), 3, 2);
        // A remembered row beyond the new list falls back to 0.
        PlayerMenu.listView.selectedIndex = row < list.size() ? row : 0;
        if (!Game.isState(Game.STATE_FACTIONS)) {
            Game.setScreen(Game.STATE_FACTIONS);
        }
        FactionScreen.setMode(1);
        Game.finishLoading();
    }

    /**
     * One page of auction lots into the GameTables rows, shown as PlayerMenu list 11, 13 or 14;
     * its rows are picked by touch (listView), the first one to begin with.
     */
    private void readLots(ByteReader in) {
        byte type = in.readByte();
        int page = in.readInt();
        int pages = in.readInt();
        int n = in.readByte();
        // Parallel arrays: index i of each array is the same lot.
        GameTables.lotIds = new int[n];
        GameTables.lotNames = new String[n];
        GameTables.lotIcons = new short[n];
        GameTables.lotColorSets = new byte[n];
        GameTables.lotCounts = new byte[n];
        GameTables.lotQualities = new byte[n];
        GameTables.lotSellers = new String[n];
        GameTables.lotEndTimes = new long[n];
        GameTables.lotBids = new int[n];
        GameTables.lotPrices = new int[n];
        GameTables.lotBuyouts = new int[n];
        for (int i = 0; i < n; i++) {
            GameTables.lotIds[i] = in.readInt();
            GameTables.lotNames[i] = in.readUtf();
            GameTables.lotIcons[i] = in.readShort();
            GameTables.lotColorSets[i] = in.readByte();
            GameTables.lotCounts[i] = in.readByte();
            GameTables.lotQualities[i] = in.readByte();
            GameTables.lotSellers[i] = in.readUtf();
            GameTables.lotEndTimes[i] = in.readLong();
            GameTables.lotBids[i] = in.readInt();
            GameTables.lotPrices[i] = in.readInt();
            GameTables.lotBuyouts[i] = in.readInt();
        }
        if (!PlayerMenu.visible) {
            PlayerMenu.open(0, false);
        }
        PlayerMenu.setMenuType(type);
        // type must be a valid index into PlayerMenu.rowCounts.
        PlayerMenu.listView = new ScrollList(93, 100, 430, 41, n, PlayerMenu.rowCounts[type], 2);
        PlayerMenu.listView.selectedIndex = 0;
        Game.pageIndex = page;
        Game.pageCount = pages;
        Game.rowIndex = 0;
        Game.finishLoading();
    }

    /**
     * The login reply: the account is kept (record 1), the room list filled with the saved room
     * preselected, and the login connection closed.
     */
    private void readRooms(ByteReader in) {
        LoginMenu.userName = in.readUtf();
        LoginMenu.password = in.readUtf();
        // The account is stored once both strings are read.
        SaveStore.syncRecord(true, 1);
        Game.rooms.removeAllElements();
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            RoomInfo room = new RoomInfo();
            room.id = in.readInt();
            room.name = in.readUtf();
            room.status = in.readByte();
            room.host = in.readUtf();
            room.port = in.readInt();
            room.altHost = in.readUtf();
            room.altPort = in.readInt();
            Game.rooms.addElement(room);
        }
        // The room scroller gets the new count.
        Game.roomScroller.setItemCount(n);
        // Picks the saved room's position. indexOf gives -1 when that room is not in the list, and
        // max turns that into 0.
        RoomScreen.roomIndex = Math.max(0, Game.rooms.indexOf(RoomScreen.findRoomById(RoomScreen.roomId)));
        Game.clearPending();
        Game.setLoadingState(0);
        // The login connection is done once the rooms are in.
        LoginMenu.closeConnection();
        RoomScreen.setState(RoomScreen.ROOM_STATE_ROOM_LIST);
        Game.setScreen(Game.STATE_ROOMS);
        // An account created from the menu shows its name and password once.
        if (Game.fromMenu) {
            Game.fromMenu = false;
            Game.showMessage(GameUtils.formatTwo(Game.text(652), LoginMenu.userName, LoginMenu.password));
        }
    }

    /**
     * The result of an account request on the login connection, which it closes: the activation
     * form, a LoginMenu result screen, or the text.
     */
    private void readAccountResult(ByteReader in) {
        int action = in.readByte();
        int result = in.readByte();
        // The two strings are read left to right: a, then b.
        this.accountResult(action, result, in.readUtf(), in.readUtf());
    }

    /**
     * A JSON account result (JSON 120 on LOGIN, REG or ACTIVE): its "RESULT", "A" and "B", applied
     * as ACCOUNT_RESULT's are.
     */
    final void applyJsonResult(int action, JsonValue message) throws JsonException {
        // the texts as JSON strings, read back without their quotes and escapes
        String a = new JsonReader(null, message.findValue("A").toString()).readString();
        // B is read the same way as A: a JSON string read back as plain text.
        String b = new JsonReader(null, message.findValue("B").toString()).readString();
        // RESULT is read as a decimal integer.
        this.accountResult(action, Integer.parseInt(message.findValue("RESULT").toString()), a, b);
    }

    private void accountResult(int action, int result, String a, String b) {
        // Pending request, wait and login connection all end before any result screen opens.
        Game.clearPending();
        Game.setLoadingState(0);
        LoginMenu.closeConnection();
        // Result 2 means not activated: the activation form opens with the account name.
        if (result == 2) {
            LoginMenu.userName = a;
            InputForm.showDialog((byte) 3);
        } else if (result == 0 && (action == 1 || action == 12 || action == 2 || action == 13)) {
            // Codes minus 100: create 101 and form 112 give screen 6; password 102 and reset 113
            // give screen 7.
            LoginMenu.userName = a;
            LoginMenu.password = b;
            LoginMenu.showResult(action == 1 || action == 12 ? 6 : 7, a, b);
        } else if (action == 4) {
            // Activation (104) gives screen 8 on success and 9 otherwise.
            LoginMenu.showResult(result == 0 ? 8 : 9, a, b);
        } else if (action == 3 && result != 0) {
            // A refused login (103) gives screen 10.
            LoginMenu.showResult(10, a, b);
        } else {
            // Every other action and result only shows text a.
            Game.showMessage(a);
        }
    }

    /**
     * The character slots of the room (empty slots with id -1), shown on the character screen.
     */
    private void readCharacters(ByteReader in) {
        // Coming from outside the room or wait screens, the character screen starts over.
        if (Game.screenId != Game.STATE_ROOMS && Game.screenId != Game.STATE_WAIT) {
            RoomScreen.reset(true);
        }
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            MapUnit u = new MapUnit();
            int id = in.readInt();
            u.entityId = id;
            // An empty slot (-1) has only its id on the wire.
            if (id != -1) {
                u.setup(in.readUtf(), id, in.readByte(), in.readByte());
                u.colorSet = in.readByte();
                u.stance = in.readByte();
                u.level = in.readByte();
                u.mode = in.readByte();
                u.title = in.readUtf();
                for (int m = in.readByte(); m > 0; m--) {
                    u.applyAppearance(in.readByte(), in.readShort());
                }
            }
            // RoomScreen.characters must have at least n slots.
            RoomScreen.characters[i] = u;
        }
        RoomScreen.showInfo = true;
        Game.setLoadingState(0);
        RoomScreen.setState(RoomScreen.ROOM_STATE_CHARACTER_SELECT);
        Game.setScreen(Game.STATE_ROOMS);
    }

    /**
     * The hero-stats block (see the table) into a character: the stats pane's fields, current HP
     * and MP and the attributes.
     */
    static void readStats(MapUnit unit, ByteReader in) {
        unit.stance = in.readByte();
        unit.nickname = in.readUtf();
        unit.factionName = in.readUtf();
        unit.experience = in.readInt();
        unit.honor = in.readInt();
        unit.fame = in.readInt();
        unit.prestige = in.readInt();
        unit.kills = in.readInt();
        unit.wins = in.readInt();
        unit.losses = in.readInt();
        unit.rank = in.readInt();
        unit.points = in.readInt();
        unit.vipLevel = in.readInt();
        unit.titleId = in.readInt();
        unit.hp = in.readInt();
        unit.mp = in.readInt();
        unit.energy = in.readInt();
        unit.energyMax = in.readInt();
        // Attributes are set by index from 0; indexes at n and above are not touched here.
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            unit.setStat(i, in.readInt());
        }
    }

    /**
     * HERO: the first one after the character was chosen makes it the controlled unit (its HP and
     * MP then live in MapUnit.hp and mp, not in the byte a card keeps); later ones show the
     * change of gold and a level rise.
     */
    private void readHero(ByteReader in) {
        MapUnit hero = Game.hero;
        // The first HERO finds the hero not yet controlled.
        boolean first = !hero.controlled;
        if (first) {
            hero.setControlled(true);
        }
        byte level = in.readByte();
        // Compared before the level is overwritten. The first HERO never counts as a rise.
        if (!first && level > hero.level) {
            hero.useDefaultSkills();
        }
        hero.level = level;
        readStats(hero, in);
        int gold = in.readInt();
        int gold2 = in.readInt();
        // The first totals are set silently so later changes are measured from them.
        if (first) {
            MapUnit.lastTotal = gold;
            MapUnit.lastTotalAlt = gold2;
        } else {
            MapUnit.showStatChange(gold, false);
            MapUnit.showStatChange(gold2, true);
        }
        hero.pkMode = in.readByte();
        hero.side = in.readByte();
        hero.groupId = in.readInt();
        hero.threatLevel = in.readShort();
        hero.ticketCount = in.readInt();
        readAppearance(hero, in);
    }

    private static void readAppearance(MapUnit unit, ByteReader in) {
        for (int n = in.readByte(); n > 0; n--) {
            unit.applyAppearance(in.readByte(), in.readShort());
        }
    }

    /**
     * MAP: what belonged to the last map goes (targets, path, units, events, decorations); the
     * hero stands at the given place, which the server knows.
     */
    private void readMap(ByteReader in) {
        // Everything from the last map goes before the new one is read.
        Game.resetWorld();
        MapUnit.clearPath();
        Entity.clearAll(false);
        Game.eventObjects.removeAllElements();
        Game.animatedActors.removeAllElements();
        Game.staticActors.removeAllElements();
        Game.currentMapId = in.readInt();
        Game.currentRegion = in.readShort();
        Game.mapIndex = in.readByte();
        Game.areaIndex = in.readByte();
        Game.modeFlags = in.readInt();
        Game.teamMode = in.readByte() != 0;
        Game.locked = in.readByte() != 0;
        Game.mapWidth = in.readShort();
        Game.mapHeight = in.readShort();
        // The tiles are read row-major (w x h bytes): 40 x 30 reads 1200 bytes.
        Game.tileMap = new byte[Game.mapWidth * Game.mapHeight];
        in.readBytes(Game.tileMap, Game.tileMap.length);
        Game.hero.setState(0);
        // x, y and facing are read in argument order.
        Game.hero.configure(Game.currentMapId, in.readShort(), in.readShort(), in.readByte());
        Game.hero.updateBounds();
        // The place the server gave counts as already sent.
        MapUnit.markPositionSent();
        for (int n = in.readShort(); n > 0; n--) {
            // Each decoration is 10 shorts.
            short[] data = new short[10];
            for (int i = 0; i < 10; i++) {
                data[i] = in.readShort();
            }
            // The new actor is not kept here.
            new SpriteActor(data, 9);
        }
        Game.refreshView();
    }

    /** PLAYER_ADD: another player, built as the character list builds one (not controlled). */
    private void readPlayer(ByteReader in) {
        int id = in.readInt();
        // A player sent again replaces the old unit with that id.
        removeUnit(id);
        MapUnit player = new MapUnit();
        // The arguments are read in order: name, tier, side; the id was read before.
        player.setupFull(in.readString(0, in.readByte()), id, in.readByte(), in.readByte(), false);
        player.stance = in.readByte();
        player.level = in.readByte();
        player.configure(Game.currentMapId, in.readShort(), in.readShort(), in.readByte());
        // hp% byte.
        player.setHealth(in.readByte());
        player.pkMode = in.readByte();
        player.rank = in.readInt();
        player.groupId = in.readInt();
        player.threatLevel = in.readShort();
        player.badgeIcon = in.readShort();
        String banner = in.readString(0, in.readByte());
        // An empty banner becomes null.
        player.bannerText = banner.length() > 0 ? banner : null;
        player.bannerX = in.readInt();
        player.bannerY = in.readInt();
        readAppearance(player, in);
        player.setState(0);
        player.updateBounds();
        Entity.players.addElement(player);
        // Team and guild marks are applied after the player is in the list.
        MapUnit.syncMemberFlags(player);
    }

    /** The start of MONSTER_ADD and NPC_ADD: id, sprite, name, place and facing. */
    private static void readUnit(Entity unit, ByteReader in) {
        int id = in.readInt();
        // A unit sent again replaces the old one with that id.
        removeUnit(id);
        unit.spriteId = in.readShort();
        // The sprite number is mapped to its resource, as for decorations.
        unit.sprite = ImageCache.getSprite(Game.spriteResourceId(unit.spriteId));
        unit.setup(in.readString(0, in.readByte()), id, 0);
        unit.configure(Game.currentMapId, in.readShort(), in.readShort(), in.readByte());
        unit.reset();
    }

    /** A unit or map event left the map: out of its list and out of the targets naming it. */
    private static void removeUnit(int id) {
        Entity unit = Entity.getAnyById(id);
        // Looked up before removal, so the targets can still be compared with it.
        Entity.removeEntity(id);
        if (unit != null && MapUnit.hoverTarget == unit) {
            MapUnit.hoverTarget = null;
        }
        if (unit != null && Game.interactTarget == unit) {
            Game.interactTarget = null;
        }
        if (unit != null && Game.currentNpc == unit) {
            Game.currentNpc = null;
        }
        // Goes backwards so that removeElementAt does not skip the next entry. Every entry is
        // cast, so eventObjects must hold only StatusEntry.
        for (int i = Game.eventObjects.size() - 1; i >= 0; i--) {
            StatusEntry event = (StatusEntry) Game.eventObjects.elementAt(i);
            if (event.eventId == id) {
                Game.eventObjects.removeElementAt(i);
                if (Game.nearbyEvent == event) {
                    Game.nearbyEvent = null;
                }
            }
        }
    }

    /** The item record (see the table) as a new GameItem. */
    static GameItem readItem(ByteReader in) {
        GameItem item = new GameItem();
        item.typeId = in.readInt();
        item.slot = in.readByte();
        item.count = in.readShort();
        item.maxStack = in.readShort();
        item.name = in.readUtf();
        item.kind = in.readByte();
        item.flags = in.readInt();
        item.useFlags = in.readShort();
        item.price = in.readInt();
        item.sellPrice = in.readInt();
        item.requiredLevel = in.readShort();
        item.tier = in.readByte();
        item.colorIndex = in.readByte();
        item.bonusLevel = in.readByte();
        item.grade = in.readByte();
        item.groupCount = in.readByte();
        item.currency = in.readByte();
        item.durability = in.readShort();
        item.maxDurability = in.readShort();
        item.equipSlot = in.readByte();
        item.rank = in.readByte();
        item.icon = in.readShort();
        item.iconSet = in.readByte();
        item.cooldown = in.readInt();
        // The sub-unit count comes before the stats.
        item.subUnits = new int[in.readByte()];
        for (int i = 0; i < item.subUnits.length; i++) {
            item.subUnits[i] = in.readInt();
        }
        // There are always 37 stats; stats not sent stay 0.
        item.stats = new int[37];
        for (int n = in.readByte(); n > 0; n--) {
            // The stat byte must be 0..36.
            item.stats[in.readByte()] = in.readInt();
        }
        return item;
    }

    /**
     * ITEM_GRID: a grid's whole contents (grid 3 is the companion's); the equipment grid is the
     * hero's (its paint reads ItemGrid.player) and is checked for worn-out items.
     */
    private void readGrid(ByteReader in) {
        byte which = in.readByte();
        // The slot count is read in argument order after the grid byte.
        ItemGrid grid = ItemGrid.obtainGrid(which, true, in.readShort());
        // Grid 3 is filled into Game.companionGrid, whatever obtainGrid returned.
        if (which == 3) {
            grid = Game.companionGrid;
        } else if (which == 2) {
            // The warehouse gets its own layout.
            grid.layout(4, 5, 20, 103);
        }
        for (int n = in.readByte(); n > 0; n--) {
            GameItem item = readItem(in);
            grid.putItem(item, item.slot);
        }
        // The equipment grid paints the hero.
        if (which == 1) {
            ItemGrid.player = Game.hero;
            grid.checkDurability();
        }
        if (Game.isState(Game.STATE_ITEMS)) {
            // the item screen shows it: redrawn, its selection (and a wait) renewed
            ItemGrid.refreshFocus();
        }
    }

    /**
     * Stores the parsed quest in place of any quest with its id and continues after it.
     */
    final void handleQuest(Quest q) {
        // A quest with the same id is replaced, not duplicated.
        Quest.removeById(q.id);
        Quest.quests.addElement(q);
        Quest.sortQuests();
        // The reader continues at offset, the end of this quest's bytes.
        this.reader.setPos(this.offset);
    }

    // ---- packet writer ----

    private void begin(int code) {
        this.outCode = code;
        // outLen includes the header, as the len field does.
        this.outLen = 4;
    }

    private void reserve(int n) {
        if (this.outLen + n > this.out.length) {
            // Doubles until the bytes fit: 256 with 300 needed becomes 512; 256 with 1100 needed
            // becomes 2048.
            int size = this.out.length * 2;
            while (size < this.outLen + n) {
                size *= 2;
            }
            byte[] grown = new byte[size];
            System.arraycopy(this.out, 0, grown, 0, this.outLen);
            this.out = grown;
        }
    }

    /**
     * Overloads are picked by the argument's static type: a byte writes 1 byte and an int writes
     * 4. Casts like (byte) slot pick the 1-byte form.
     */
    final void write(byte value) {
        this.reserve(1);
        this.out[this.outLen++] = value;
    }

    /**
     * Big-endian, as ByteReader reads: 305 is 00 00 01 31.
     */
    final void write(int value) {
        this.reserve(4);
        this.out[this.outLen++] = (byte) (value >> 24);
        this.out[this.outLen++] = (byte) (value >> 16);
        this.out[this.outLen++] = (byte) (value >> 8);
        this.out[this.outLen++] = (byte) value;
    }

    /**
     * The low 16 bits, big-endian: -1 is FF FF.
     */
    private void writeShort(int value) {
        this.reserve(2);
        this.out[this.outLen++] = (byte) (value >> 8);
        this.out[this.outLen++] = (byte) value;
    }

    private void writeLong(long value) {
        // The high half first.
        this.write((int) (value >> 32));
        this.write((int) value);
    }

    private void writeBool(boolean value) {
        this.write((byte) (value ? 1 : 0));
    }

    private void writeString(String text) {
        byte[] bytes = GameUtils.toBytes(text, "UTF-8");
        // A null result from toBytes goes out as an empty string (length 0).
        int n = bytes == null ? 0 : bytes.length;
        this.writeShort(n);
        this.reserve(n);
        if (n > 0) {
            System.arraycopy(bytes, 0, this.out, this.outLen, n);
            this.outLen += n;
        }
    }

    private void writeItem(GameItem item) {
        // An item on the wire is its type id and a 1-byte slot, 5 bytes in all.
        this.write(item.typeId);
        this.write((byte) item.slot);
    }

    /**
     * Fills in the header in the connection's byte order and queues the packet.
     */
    private void flush() {
        ServerConnection c = this.connection;
        // With the cipher on, the header goes through putShort (little-endian); the second call
        // starts at the offset the first one returns.
        if (c.cipherEnabled) {
            GameUtils.putShort(this.out, GameUtils.putShort(this.out, 0, (short) this.outLen), (short) this.outCode);
        } else {
            // Big-endian: len 12, code 305 is 00 0C 01 31.
            this.out[0] = (byte) (this.outLen >> 8);
            this.out[1] = (byte) this.outLen;
            this.out[2] = (byte) (this.outCode >> 8);
            this.out[3] = (byte) this.outCode;
        }
        // out is reused by the next packet's begin.
        c.sendBytes(this.out, this.outLen);
    }

    private void sendEmpty(int code) {
        this.begin(code);
        this.flush();
    }

    private void sendInt(int code, int value) {
        this.begin(code);
        this.write(value);
        this.flush();
    }

    private void sendInts(int code, int a, int b) {
        this.begin(code);
        this.write(a);
        this.write(b);
        this.flush();
    }

    private void sendShort(int code, int value) {
        this.begin(code);
        this.writeShort(value);
        this.flush();
    }

    private void sendStrings(int code, String[] values) {
        this.begin(code);
        for (int i = 0; i < values.length; i++) {
            this.writeString(values[i]);
        }
        this.flush();
    }

    /**
     * Time sync -257: the payload is the client clock, little-endian, echoed by the server.
     */
    private void sendTimeSync() {
        this.begin(TIME_SYNC);
        // Written by hand: this body is little-endian, unlike every other body.
        this.reserve(4);
        // The clock is cut to 32 bits.
        int now = (int) GameThread.now();
        this.out[4] = (byte) now;
        this.out[5] = (byte) (now >> 8);
        this.out[6] = (byte) (now >> 16);
        this.out[7] = (byte) (now >> 24);
        // Header 4 plus int 4.
        this.outLen = 8;
        this.flush();
    }

    // ---- login server ----

    final void sendCreateAccount(String user, String pwd) {
        this.sendStrings(C_ACCOUNT_CREATE, new String[] {user, pwd});
    }

    final void sendChangePassword(String user, String oldPwd, String newPwd) {
        this.sendStrings(C_ACCOUNT_PASSWORD, new String[] {user, oldPwd, newPwd});
    }

    final void sendLogin(String user, String pwd) {
        this.sendStrings(C_LOGIN, new String[] {user, pwd});
    }

    final void sendActivate(String user, String pwd, String code) {
        this.sendStrings(C_ACTIVATE, new String[] {user, pwd, code});
    }

    final void sendLeaveWorld() {
        this.sendEmpty(C_LEAVE_WORLD);
    }

    final void sendRegister(String account, String pwd, String pwd2, String extra) {
        this.sendStrings(C_ACCOUNT_FORM, new String[] {account, pwd, pwd2, extra});
    }

    final void sendAccountReset(String account, String pwd, String pwd2) {
        this.sendStrings(C_ACCOUNT_RESET, new String[] {account, pwd, pwd2});
    }

    final void sendAccountQuery(String account) {
        this.sendStrings(C_ACCOUNT_QUERY, new String[] {account});
    }

    final void sendAccountLookup(String account) {
        this.sendStrings(C_ACCOUNT_LOOKUP, new String[] {account});
    }

    final void sendEnterWorld() {
        this.sendEmpty(C_ENTER_WORLD);
    }

    final void send(String json) {
        // The JSON text goes out as one str.
        this.sendStrings(C_JSON, new String[] {json});
    }

    // ---- game server: login and characters ----

    private void sendGameLogin() {
        // Sent from update on every new game socket, with the account ROOMS left in LoginMenu.
        this.begin(C_GAME_LOGIN);
        this.writeString(LoginMenu.userName);
        this.writeString(LoginMenu.password);
        this.write(RoomScreen.roomId);
        this.flush();
    }

    final void sendHelloAck() {
        this.sendEmpty(C_HELLO_ACK);
    }

    final void sendCreateCharacter(int color, int column, int type, int slot, String name) {
        // The bytes and ints are mixed as in the table: the type is a 4-byte int.
        this.begin(C_CREATE_CHARACTER);
        this.write((byte) color);
        this.write((byte) column);
        this.write(type);
        this.write((byte) slot);
        this.writeString(name);
        this.flush();
    }

    final void sendCharacterId(int id) {
        this.sendInt(C_CHARACTER_ID, id);
    }

    final void sendEnterGame(int charId, int arg) {
        this.sendInts(C_ENTER_GAME, charId, arg);
    }

    final void sendCommand(int cmd) {
        this.sendInt(C_ROOM_COMMAND, cmd);
    }

    // ---- map and combat ----

    final void requestStatus() {
        this.sendEmpty(C_STATUS);
    }

    final void sendEventEnter(int eventId) {
        this.sendInt(C_EVENT_ENTER, eventId);
    }

    final void sendEventTrigger(int eventId) {
        this.sendInt(C_EVENT_TRIGGER, eventId);
    }

    final void sendTutorialStep(int step) {
        this.sendInt(C_TUTORIAL_STEP, step);
    }

    final void sendSkill(int targetId, int skillId, short x, short y) {
        this.begin(C_SKILL);
        // -1 target and point mean stop.
        this.write(targetId);
        this.write(skillId);
        this.writeShort(x);
        this.writeShort(y);
        this.flush();
    }

    final void sendMove(short x, short y) {
        this.begin(C_MOVE);
        this.writeShort(x);
        this.writeShort(y);
        this.flush();
    }

    final void sendUseItem() {
        this.begin(C_USE_ITEM);
        this.writeItem(ItemGrid.currentItem);
        this.flush();
    }

    final void sendItemOnTarget(GameItem item, Entity target) {
        this.begin(C_ITEM_ON_TARGET);
        this.writeItem(item);
        // No target goes out as -1.
        this.write(target == null ? -1 : target.entityId);
        this.flush();
    }

    final void sendEffectEnd() {
        this.sendEmpty(C_EFFECT_END);
    }

    final void sendDuelTimeout(MapUnit a, MapUnit b) {
        this.sendInts(C_DUEL_TIMEOUT, a.entityId, b.entityId);
    }

    final void sendAction(short action, short drawFlags) {
        this.begin(C_UNIT_ACTION);
        this.writeShort(action);
        this.writeShort(drawFlags);
        this.flush();
    }

    final void sendChannelStart() {
        this.sendEmpty(C_CHANNEL_START);
    }

    final void sendCastComplete(int a, int skillId, int b) {
        this.begin(C_CAST_COMPLETE);
        this.write(a);
        this.write(skillId);
        this.write(b);
        this.flush();
    }

    final void requestTravel(int region, int subRegion) {
        this.sendInts(C_TRAVEL, region, subRegion);
    }

    final void requestNpcDialog(int npcId) {
        this.sendInt(C_NPC_DIALOG, npcId);
    }

    // ---- items, shops, trade ----

    final void requestItemInfo(int typeId) {
        this.sendInt(C_ITEM_INFO, typeId);
    }

    final void requestItemInfo(int kind, int typeId) {
        this.sendInts(C_ITEM_INFO_KIND, kind, typeId);
    }

    final void sendLeaveShop(int shop) {
        this.sendInt(C_LEAVE_SHOP, shop);
    }

    final void sendAction(int action) {
        // the player menu's actions name the player they act on (PlayerMenu.selectedPlayer)
        MapUnit player = PlayerMenu.selectedPlayer;
        // && binds tighter than ||, so the parentheses group 115..120, 426 and 460. For example,
        // 117 with a player selected sends {117, id}.
        if (player != null && (action >= 115 && action <= 120 || action == 426 || action == 460)) {
            this.sendInts(C_ACTION, action, player.entityId);
        } else {
            this.sendInt(C_ACTION, action);
        }
    }

    final void sendTradeOffer(int money, ItemGrid grid) {
        this.begin(C_TRADE_OFFER);
        this.write(money);
        // grid.writeReserved must append its entries to this packet, between begin and flush.
        grid.writeReserved();
        this.flush();
    }

    final void sendForge(int shop) {
        this.begin(C_FORGE);
        this.write(shop);
        // The forge grid appends the byte shop and its entries here, between begin and flush.
        Game.forgeGrid.writeItems((byte) shop);
        this.flush();
    }

    final void sendRepair(int shop, int typeId, int value, short cost) {
        this.begin(C_REPAIR);
        this.write(shop);
        this.write(typeId);
        this.write(value);
        this.writeShort(cost);
        this.flush();
    }

    final void sendTradeCancel(int id) {
        this.sendInt(C_TRADE_CANCEL, id);
    }

    final void sendTradeConfirm(int id) {
        this.sendInt(C_TRADE_CONFIRM, id);
    }

    final void requestShopPage(int mode, int itemId, boolean b1, boolean b2) {
        this.begin(C_SHOP_PAGE);
        this.write(mode);
        this.write(itemId);
        this.writeBool(b1);
        this.writeBool(b2);
        this.flush();
    }

    final void sendRent(int typeId, int time, int mode) {
        this.begin(C_RENT);
        this.write(typeId);
        this.write(time);
        this.write(mode);
        this.flush();
    }

    private void sendItemCount(int code, int typeId, int count, int slot) {
        this.begin(code);
        this.write(typeId);
        // count and slot are cut to a byte: 200 goes out as 0xC8.
        this.write((byte) count);
        this.write((byte) slot);
        this.flush();
    }

    final void sendBuy(int typeId, byte count, byte index) {
        this.sendItemCount(C_BUY, typeId, count, index);
    }

    final void sendSell(int typeId, byte count, int slot) {
        this.sendItemCount(C_SELL, typeId, count, slot);
    }

    final void sendDiscard(int typeId, byte count, int slot) {
        this.sendItemCount(C_DISCARD, typeId, count, slot);
    }

    private void sendItemOption(int code, GameItem item, boolean all, byte mode) {
        this.begin(code);
        this.writeBool(all);
        this.write(mode);
        // The item is written only when all is false, so item may be null when all is true.
        if (!all) {
            this.writeItem(item);
        }
        this.flush();
    }

    final void sendRelease(GameItem item, boolean all, byte mode) {
        this.sendItemOption(C_RELEASE, item, all, mode);
    }

    final void sendBindOption(GameItem item, boolean all, byte mode) {
        this.sendItemOption(C_BIND_OPTION, item, all, mode);
    }

    final void sendStorageTransfer(byte dir, int typeId, int slot, int count) {
        this.begin(C_STORAGE_TRANSFER);
        this.write(dir);
        this.write(typeId);
        this.write((byte) slot);
        this.write(count);
        this.flush();
    }

    final void sendMoneyTransfer(byte dir, int amount) {
        this.begin(C_MONEY_TRANSFER);
        this.write(dir);
        this.write(amount);
        this.flush();
    }

    final void sendTeamRequest(byte kind, int a, int id) {
        this.begin(C_TEAM_REQUEST);
        this.write(kind);
        this.write(a);
        this.write(id);
        this.flush();
    }

    final void sendForgeState(int shop, boolean flag, byte state) {
        this.begin(C_FORGE_STATE);
        this.write(shop);
        this.writeBool(flag);
        this.write(state);
        this.flush();
    }

    final void sendCraft(int typeId, int slot, int level) {
        this.begin(C_CRAFT);
        this.write(typeId);
        this.write((byte) slot);
        this.write(level);
        this.flush();
    }

    final void sendAccept() {
        this.sendEmpty(C_ACCEPT);
    }

    final void sendReject() {
        this.sendEmpty(C_REJECT);
    }

    final void sendExpand(int kind, int amount) {
        this.sendInts(C_EXPAND, kind, amount);
    }

    final void sendStatsExpand(int amount) {
        this.sendInt(C_STATS_EXPAND, amount);
    }

    final void sendGuideStep(int step) {
        this.sendInt(C_GUIDE_STEP, step);
    }

    final void sendUse(int typeId, int slot) {
        this.begin(C_USE);
        this.write(typeId);
        this.write((byte) slot);
        this.flush();
    }

    final void sendOpenCompanion() {
        this.sendEmpty(C_OPEN_COMPANION);
    }

    final void sendCompanionUse(int companionId, int typeId, int slot) {
        this.begin(C_COMPANION_USE);
        this.write(companionId);
        this.write(typeId);
        this.write((byte) slot);
        this.flush();
    }

    final void sendEquip(int typeId, int slot) {
        this.begin(C_EQUIP);
        this.write(typeId);
        this.write((byte) slot);
        this.flush();
    }

    final void sendCompanionEquip(int companionId, int typeId, int slot) {
        this.begin(C_COMPANION_EQUIP);
        this.write(companionId);
        this.write(typeId);
        this.write((byte) slot);
        this.flush();
    }

    final void sendApply(GameItem item, int targetSlot) {
        this.begin(C_APPLY);
        this.writeItem(item);
        this.write((byte) targetSlot);
        this.flush();
    }

    final void sendCompanionItem(GameItem item, int companionId) {
        this.begin(C_COMPANION_ITEM);
        this.writeItem(item);
        this.write(companionId);
        this.flush();
    }

    final void sendUseOn(GameItem item, Entity target) {
        this.begin(C_USE_ON);
        this.writeItem(item);
        this.write(target == null ? -1 : target.entityId);
        this.flush();
    }

    final void sendArrange() {
        this.sendEmpty(C_ARRANGE);
    }

    final void sendArrangeAll() {
        this.sendEmpty(C_ARRANGE_ALL);
    }

    final void sendMenu(int menuId) {
        this.sendInt(C_MENU, menuId);
    }

    final void sendSpecial(byte kind) {
        this.begin(C_SPECIAL);
        this.write(kind);
        this.flush();
    }

    final void sendBatchCompose(int typeId) {
        this.sendInt(C_BATCH_COMPOSE, typeId);
    }

    final void sendCompose(GameItem item) {
        this.begin(C_COMPOSE);
        this.writeItem(item);
        this.flush();
    }

    final void sendAction(int kind, int a, int b) {
        this.begin(C_SLOT_ACTION);
        this.write((byte) kind);
        this.write(a);
        this.write(b);
        this.flush();
    }

    final void requestPage(int pageId) {
        this.sendInt(C_PAGE, pageId);
    }

    final void sendCompanionMode(int mode) {
        this.sendInt(C_COMPANION_MODE, mode);
    }

    final void sendEquipment(int[] ids) {
        this.begin(C_EQUIPMENT);
        this.write((byte) ids.length);
        for (int i = 0; i < ids.length; i++) {
            this.write(ids[i]);
        }
        this.flush();
    }

    final void sendShortcuts(int[][] slots) {
        this.begin(C_SHORTCUTS);
        this.write((byte) slots.length);
        // The column count is taken from row 0, so slots needs at least one row and rows of equal
        // length.
        this.write((byte) slots[0].length);
        for (int i = 0; i < slots.length; i++) {
            for (int j = 0; j < slots[i].length; j++) {
                this.write(slots[i][j]);
            }
        }
        this.flush();
    }

    final void sendSettings(short[] packed) {
        this.begin(C_SETTINGS);
        this.write((byte) packed.length);
        for (int i = 0; i < packed.length; i++) {
            // Each entry is key << 8 | value: key 3, value 1 is 0x0301.
            this.writeShort(packed[i]);
        }
        this.flush();
    }

    // ---- mail ----

    final void readMail(int mailId) {
        this.sendInt(C_READ_MAIL, mailId);
    }

    final void claimGold(int mailId) {
        this.sendInt(C_CLAIM_GOLD, mailId);
    }

    final void claimItem(int mailId) {
        this.sendInt(C_CLAIM_ITEM, mailId);
    }

    final void claimCrystal(int mailId) {
        this.sendInt(C_CLAIM_CRYSTAL, mailId);
    }

    /**
     * Deletes the mail under the list cursor (field 0 of its "^" entry is the mail id).
     */
    final void deleteMail() {
        // The mail id is field 0 of the "^" entry under the cursor.
        String[] fields = GameUtils.splitWithCount((String) MailScreen.mailEntries.elementAt(MailScreen.getMailIndex()), "^", 5);
        this.sendInt(C_DELETE_MAIL, Integer.parseInt(fields[0]));
    }

    final void refreshMail() {
        this.sendEmpty(C_REFRESH_MAIL);
    }

    final void sendMail() {
        this.begin(C_SEND_MAIL);
        this.write(MailScreen.recipientId);
        this.writeString(MailScreen.recipientName);
        String[] lines = MailScreen.pageLines;
        this.write((byte) lines.length);
        for (int i = 0; i < lines.length; i++) {
            this.writeString(lines[i]);
        }
        this.write(MailScreen.goldAmount);
        this.write(MailScreen.gemAmount);
        // The gift is the item picked in ChatScreen; -1 means none.
        this.write(ChatScreen.pickedId);
        this.write(ChatScreen.pickedKind);
        this.write(ChatScreen.pickedCount);
        this.flush();
    }

    // ---- social, lists, rankings ----

    final void requestList(int kind, int page, int count) {
        this.begin(C_LIST);
        this.write((byte) kind);
        this.write(page);
        this.write(count);
        this.flush();
    }

    final void requestPage(int page, int count) {
        this.sendInts(C_PAGE_LIST, page, count);
    }

    final void requestNotice() {
        this.sendEmpty(C_NOTICE);
    }

    final void requestRules() {
        this.sendEmpty(C_RULES);
    }

    final void requestRewards() {
        this.sendEmpty(C_REWARDS);
    }

    final void claimBonus() {
        this.sendEmpty(C_CLAIM_BONUS);
    }

    final void requestRanking(byte mode, String name, byte stage, byte row, int page, byte count, byte col,
            byte phase, byte subPhase, byte pageIdx, int cmd) {
        this.begin(C_RANKING);
        this.write(mode);
        this.writeString(name);
        this.write(stage);
        this.write(row);
        this.write(page);
        this.write(count);
        this.write(col);
        this.write(phase);
        this.write(subPhase);
        this.write(pageIdx);
        this.write(cmd);
        this.flush();
    }

    final void requestSaleList(int page, byte count) {
        this.begin(C_SALE_LIST);
        this.write(page);
        this.write(count);
        this.flush();
    }

    final void requestBidList(int page, byte count) {
        this.begin(C_BID_LIST);
        this.write(page);
        this.write(count);
        this.flush();
    }

    final void requestRecord(int playerId, int typeId, long time) {
        this.begin(C_RECORD);
        this.write(playerId);
        this.write(typeId);
        // As two ints, the high half first.
        this.writeLong(time);
        this.flush();
    }

    final void requestProfile(int playerId) {
        this.sendInt(C_PROFILE, playerId);
    }

    final void addFriend(int playerId) {
        this.sendInt(C_ADD_FRIEND, playerId);
    }

    final void blockPlayer(int playerId) {
        this.sendInt(C_BLOCK, playerId);
    }

    final void reportPlayer(int playerId) {
        this.sendInt(C_REPORT_PLAYER, playerId);
    }

    final void sendInvite(int fromId, int playerId) {
        this.sendInts(C_INVITE, fromId, playerId);
    }

    final void requestDuel(MapUnit a, MapUnit b) {
        this.sendInts(C_DUEL, a.entityId, b.entityId);
    }

    final void requestFollow(int playerId, short arg) {
        this.begin(C_FOLLOW);
        this.write(playerId);
        this.writeShort(arg);
        this.flush();
    }

    final void requestTeamJoin(int playerId) {
        this.sendInt(C_TEAM_JOIN, playerId);
    }

    final void inviteToGroup(int playerId) {
        this.sendInt(C_GROUP_INVITE, playerId);
    }

    final void deleteRecord(int playerId) {
        this.sendInt(C_DELETE_RECORD, playerId);
    }

    final void viewItem(int id) {
        this.sendInt(C_VIEW_ITEM, id);
    }

    final void cancelSale(int id) {
        this.sendInt(C_CANCEL_SALE, id);
    }

    final void giveItem(int itemId, int count, int playerId, byte kind) {
        this.begin(C_GIVE_ITEM);
        this.write(itemId);
        this.write(count);
        this.write(playerId);
        this.write(kind);
        this.flush();
    }

    final void sellItem(int itemId, int price, int playerId) {
        this.begin(C_SELL_ITEM);
        this.write(itemId);
        this.write(price);
        this.write(playerId);
        this.flush();
    }

    final void joinPage(int guildId) {
        this.sendInt(C_JOIN_PAGE, guildId);
    }

    final void selectPage(int guildId) {
        this.sendInt(C_SELECT_PAGE, guildId);
    }

    final void sendCommand(int playerId, int targetId, int cmd, int[] extra) {
        this.begin(C_PLAYER_COMMAND);
        this.write(playerId);
        this.write(targetId);
        this.write(cmd);
        // null extra sends a count of 0.
        int n = extra == null ? 0 : extra.length;
        this.write((byte) n);
        for (int i = 0; i < n; i++) {
            this.write(extra[i]);
        }
        this.flush();
    }

    final void sendPacket(int code, int[] values) {
        this.begin(code);
        // The count is one byte, so at most 127 values keep their meaning.
        this.write((byte) values.length);
        for (int i = 0; i < values.length; i++) {
            this.write(values[i]);
        }
        this.flush();
    }

    final void setRank(int playerId, int arg, int rank) {
        this.begin(C_SET_RANK);
        this.write(playerId);
        this.write(arg);
        this.write(rank);
        this.flush();
    }

    final void leaveGroup() {
        this.sendEmpty(C_LEAVE_GROUP);
    }

    final void disbandGroup() {
        this.sendEmpty(C_DISBAND_GROUP);
    }

    final void removeFriend(int playerId) {
        this.sendInt(C_REMOVE_FRIEND, playerId);
    }

    final void kickMember(int playerId) {
        this.sendInt(C_KICK_MEMBER, playerId);
    }

    final void leaveTeam() {
        this.sendEmpty(C_LEAVE_TEAM);
    }

    final void disbandTeam() {
        this.sendEmpty(C_DISBAND_TEAM);
    }

    final void buyItem(int id, int price) {
        this.sendInts(C_BUY_ITEM, id, price);
    }

    final void saveChatSettings() {
        byte[] flags = MenuScreen.chatSettings;
        this.begin(C_CHAT_SETTINGS);
        this.write((byte) flags.length);
        for (int i = 0; i < flags.length; i++) {
            this.write(flags[i]);
        }
        this.flush();
    }

    final void sendInvite(int playerId) {
        this.sendInt(C_INVITE_ONE, playerId);
    }

    final void requestTrade(int playerId) {
        this.sendInt(C_TRADE_REQUEST, playerId);
    }

    final void sendJoinRequest(int playerId) {
        this.sendInt(C_JOIN_REQUEST, playerId);
    }

    // ---- quests ----

    final void requestQuestRecord(int id) {
        this.sendInt(C_QUEST_RECORD, id);
    }

    final void requestPath(int npc, int map, int x, int y) {
        this.begin(C_PATH);
        this.write(npc);
        this.write(map);
        this.write(x);
        this.write(y);
        this.flush();
    }

    final void requestTeleport(int a, int npc, int map, int x, int y) {
        this.begin(C_TELEPORT);
        this.write(a);
        this.write(npc);
        this.write(map);
        this.write(x);
        this.write(y);
        this.flush();
    }

    final void abandonQuest(int id) {
        this.sendInt(C_ABANDON_QUEST, id);
    }

    final void sendQuestCommand(byte cmd, int id, int arg) {
        this.begin(C_QUEST_COMMAND);
        this.write(cmd);
        this.write(id);
        this.write(arg);
        this.flush();
    }

    final void sendQuestAction(int questId, int state, byte iconId, byte flag) {
        this.begin(C_QUEST_ACTION);
        this.write(questId);
        this.write(state);
        this.write(iconId);
        this.write(flag);
        this.flush();
    }

    // ---- table lists ----

    final void requestList(int listId, int page) {
        this.sendInts(C_TABLE_LIST, listId, page);
    }

    final void requestHelp(int kind, int id) {
        this.sendInts(C_TABLE_HELP, kind, id);
    }

    final void sendToggle(int id) {
        this.sendInt(C_TOGGLE, id);
    }

    final void sendListRequest() {
        this.sendEmpty(C_LIST_REQUEST);
    }

    final void sendItemDetail(int id, int typeCode) {
        this.sendInts(C_ITEM_DETAIL, id, typeCode);
    }

    final void sendItemDelete(int id) {
        this.sendInt(C_ITEM_DELETE, id);
    }

    final void sendAction(int listId, int kind, int rowId, int code, int sel) {
        this.begin(C_TABLE_ACTION);
        this.write(listId);
        this.write(kind);
        this.write(rowId);
        this.write(code);
        this.write(sel);
        this.flush();
    }

    // ---- owned entries ----

    final void useItemOn(GameItem item, short entry) {
        this.begin(C_ENTRY_USE_ITEM);
        this.writeItem(item);
        this.writeShort(entry);
        this.flush();
    }

    final void selectEntry(short entry) {
        this.sendShort(C_ENTRY_SELECT, entry);
    }

    final void openEntry(int kind, short entry) {
        this.begin(C_ENTRY_OPEN);
        this.write(kind);
        this.writeShort(entry);
        this.flush();
    }

    final void activateEntry(short entry) {
        this.sendShort(C_ENTRY_ACTIVATE, entry);
    }

    final void deactivateEntry(short entry) {
        this.sendShort(C_ENTRY_DEACTIVATE, entry);
    }

    final void resetEntry(short entry) {
        this.sendShort(C_ENTRY_RESET, entry);
    }

    final void trainEntry(short entry) {
        this.sendShort(C_ENTRY_TRAIN, entry);
    }

    final void upgradeEntry(short entry, int arg) {
        this.begin(C_ENTRY_UPGRADE);
        this.writeShort(entry);
        this.write(arg);
        this.flush();
    }

    final void releaseEntry(short entry) {
        this.sendShort(C_ENTRY_RELEASE, entry);
    }

    // ---- groups ----

    final void requestList(byte kind) {
        this.begin(C_GROUP_LIST);
        this.write(kind);
        this.flush();
    }

    final void sendGroupRequest(int id) {
        this.sendInt(C_GROUP_REQUEST, id);
    }

    final void sendEntryAction(int id) {
        this.sendInt(C_GROUP_ENTRY, id);
    }

    // ---- input dialogs ----

    final void sendNumber(byte kind, int value) {
        this.begin(C_NUMBER);
        this.write(kind);
        this.write(value);
        this.flush();
    }

    final void sendMenuText(short id, String text) {
        this.begin(C_MENU_TEXT);
        this.writeShort(id);
        this.writeString(text);
        this.flush();
    }

    final void sendChat(int targetId, byte channel, String text) {
        this.begin(C_CHAT);
        this.write(targetId);
        this.write(channel);
        this.writeString(text);
        // the item picked for the line's "/-1" link travels with it, then is dropped
        boolean linked = text.indexOf("/-1") >= 0 && ChatScreen.pickedId != -1;
        // The (int) casts keep these writes at 4 bytes. Without them, a byte field with -1 would
        // make the conditional byte-typed and write 1 byte.
        this.write(linked ? (int) ChatScreen.pickedSlot : -1);
        this.write(linked ? ChatScreen.pickedIcon : -1);
        this.write(linked ? (int) ChatScreen.pickedSheet : -1);
        this.write(linked ? ChatScreen.pickedColor : 0);
        // No link sends "", an empty str.
        this.writeString(linked ? ChatScreen.pickedName : "");
        this.write(linked ? ChatScreen.pickedId : -1);
        this.flush();
        // Cleared after the send, so the next line carries no link unless a new item is picked.
        ChatScreen.resetPicked();
    }

    final void sendTitledText(int id, String title, String text) {
        this.begin(C_TITLED_TEXT);
        this.write(id);
        this.writeString(title);
        this.writeString(text);
        this.flush();
    }

    final void sendEntityText(int id, String text) {
        this.begin(C_ENTITY_TEXT);
        this.write(id);
        this.writeString(text);
        this.flush();
    }

    final void sendCommand(String text) {
        this.sendStrings(C_TEXT_COMMAND, new String[] {text});
    }

    final void sendReport(int kind, String text) {
        this.begin(C_REPORT);
        this.write(kind);
        this.writeString(text);
        this.flush();
    }

    final void sendFields(String[] values) {
        this.begin(C_FIELDS);
        this.write((byte) values.length);
        for (int i = 0; i < values.length; i++) {
            this.writeString(values[i]);
        }
        this.flush();
    }

    final void sendItemRange(int id, int count, int lower, int upper) {
        this.begin(C_ITEM_RANGE);
        this.write(id);
        this.write(count);
        this.write(lower);
        this.write(upper);
        this.flush();
    }

    final void sendAmount(int id, int amount) {
        this.sendInts(C_AMOUNT, id, amount);
    }
}
