import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import org.junit.Test;

/**
 * Job 13, chat: the chat screen (state 49), its send action through the player menu (action 90)
 * to the chat dialog (InputForm 14) and the CHAT packet 902 {int target, byte channel, str text};
 * the channel rules, the rate limits, the local commands, and incoming entries (addMessage).
 */
public class ChatTest {
  /** Opens the chat list (ChatScreen.open, whose opener is missing) on this category. */
  private static void openChat(int category) throws Throwable {
    // Resetting the player menu first keeps a menu left over from an earlier step from taking the
    // keys meant for the chat.
    GameHarness.call("PlayerMenu", "reset");
    GameHarness.call("ChatScreen", "open");
    // RIGHT steps through the categories. A category that is never reached loops until the test's
    // timeout.
    while (((Integer) GameHarness.get("ChatScreen", "category")) != category) {
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
    }
    assertEquals(49, GameHarness.call("Game", "getState"));
  }

  /** From an empty tab: FIRE opens the player menu, whose only command is "send" (90). */
  private static void sendAction() throws Throwable {
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    // Because "send" is the only command, KEY_NUM1 below picks it.
    assertArrayEquals(new int[] {90}, (int[]) GameHarness.get("PlayerMenu", "currentCommands"));
    GameHarness.key(Canvas.KEY_NUM1);
  }

  /** The channel labels the dialog offers (table 0 ids). */
  private static String[] channels() throws Throwable {
    ChoiceGroup c = (ChoiceGroup) GameHarness.get("InputForm", "channelChoice");
    // The dialog has no channel choice for a private message, so an empty array stands for no
    // channels.
    if (c == null) {
      return new String[0];
    }
    String[] s = new String[c.size()];
    for (int i = 0; i < s.length; i++) {
      s[i] = c.getString(i);
    }
    return s;
  }

  /** Picks a channel label in the open dialog and sends this text. */
  private static void send(String channel, String text) throws Throwable {
    ChoiceGroup c = (ChoiceGroup) GameHarness.get("InputForm", "channelChoice");
    // A null channel keeps the dialog's current selection. The private message needs this, since
    // its dialog has no choice.
    if (channel != null) {
      // A label that is not offered gives index -1, and ChoiceGroup.setSelectedIndex then throws
      // IndexOutOfBoundsException.
      c.setSelectedIndex(java.util.Arrays.asList(channels()).indexOf(channel), true);
    }
    SocialSetup.submit(text);
  }

  private static void assertChat(GameHarness.Packet p, int target, int channel, String text) {
    assertEquals(902, p.code);
    assertEquals(target, p.s32());
    assertEquals(channel, p.u8());
    assertEquals(text, p.str());
  }

  private static void start(int level) throws Throwable {
    SocialSetup.connect();
    // The lists are cleared so that entries from earlier tests are not counted.
    GameHarness.call("ChatScreen", "clearLists");
    // Level 10 is the threshold for category 2, so start(9) gives a hero that is refused there.
    GameHarness.setOn(GameHarness.get("Game", "hero"), "level", (byte) level);
    GameHarness.set("Game", "messageOpen", false);
  }

  @Test(timeout = 120000)
  public void chatLineIsSentOnTheChosenChannel() throws Throwable {
    start(10);
    GameHarness.Server server = SocialSetup.server;
    openChat(1);
    sendAction();
    assertTrue("chat dialog", SocialSetup.dialogOpen());
    send("0:47", "hello all");
    assertChat(server.next(20), 0, 1, "hello all");
    assertFalse(SocialSetup.dialogOpen());
    SocialSetup.noErrors();
  }

  @Test(timeout = 120000)
  public void guildAndTeamChannelsAndLevelRule() throws Throwable {
    start(9);
    Object hero = GameHarness.get("Game", "hero");
    openChat(1);
    sendAction();
    // no guild (hero.guildId 0) and no team (MapUnit.teamIndex -1): world and channel 2 only
    assertArrayEquals(new String[] {"0:47", "0:51"}, channels());
    SocialSetup.back();
    // A guild and a team each add one channel label. The finally block below puts both back, so
    // later tests see the hero without either.
    GameHarness.setOn(hero, "guildId", 12);
    GameHarness.set("MapUnit", "teamIndex", 0);
    try {
      openChat(1);
      sendAction();
      assertArrayEquals(new String[] {"0:47", "0:51", "0:53", "0:50"}, channels());
      SocialSetup.back();
    } finally {
      GameHarness.setOn(hero, "guildId", 0);
      GameHarness.set("MapUnit", "teamIndex", -1);
    }
    // category 2 needs level 10: a level 9 hero gets message 181 and no dialog
    openChat(2);
    sendAction();
    assertFalse(SocialSetup.dialogOpen());
    assertEquals("1:181", GameHarness.get("Game", "message"));
    SocialSetup.noErrors();
  }

  @Test(timeout = 120000)
  public void rateLimitsAndLocalCommands() throws Throwable {
    start(10);
    GameHarness.Server server = SocialSetup.server;
    long now = System.currentTimeMillis();
    // 15 s after the last line: too early for channel 2 (30 s), late enough for the others (10 s)
    GameHarness.set("ChatScreen", "lastTickTime", now - 15000);
    openChat(2);
    sendAction();
    send("0:51", "too early");
    // Channel 2's 30 s limit refuses the line at 15 s, and message 1134 shows.
    assertEquals("1:1134", GameHarness.get("Game", "message"));
    // The message is closed so that the next refusal has to set it again.
    GameHarness.set("Game", "messageOpen", false);
    // local commands toggle the overlays and are not sent
    boolean fps = (Boolean) GameHarness.get("Game", "showFps");
    boolean ping = (Boolean) GameHarness.get("Game", "showPing");
    openChat(2);
    sendAction();
    // Neither command goes out. The next packet read, at the server.next below, must be "in time".
    send("0:47", "/FPS");
    openChat(2);
    sendAction();
    send("0:47", "/PING");
    assertEquals(!fps, GameHarness.get("Game", "showFps"));
    assertEquals(!ping, GameHarness.get("Game", "showPing"));
    openChat(2);
    sendAction();
    // World lines wait 10 s, so 15 s after the last line this one goes out as channel 1.
    send("0:47", "in time");
    assertChat(server.next(20), 0, 1, "in time");
    // right after a line every channel waits 10 s
    openChat(2);
    sendAction();
    send("0:47", "again");
    assertEquals("1:1134", GameHarness.get("Game", "message"));
    GameHarness.set("Game", "messageOpen", false);
    GameHarness.set("ChatScreen", "lastTickTime", now - 31000);
    openChat(2);
    sendAction();
    send("0:51", "channel two");
    assertChat(server.next(20), 0, 2, "channel two");
    SocialSetup.noErrors();
  }

  @Test(timeout = 120000)
  public void incomingEntryIsListedAndAnsweredPrivately() throws Throwable {
    start(10);
    GameHarness.Server server = SocialSetup.server;
    // an entry: text then fields 4-9 (icon ints, item text, item id -1); the timestamp is field 10
    GameHarness.call("ChatScreen", "addMessage", 7002, 1, "bob", "hi hero^0^0^0^0^^-1", 5000L);
    // Category 8 is not listed: only bob's entry appears below.
    GameHarness.call("ChatScreen", "addMessage", 7003, 8, "eve", "bad category^0^0^0^0^^-1", 5000L);
    openChat(1);
    String[] entries = (String[]) GameHarness.get("ChatScreen", "entries");
    // A stored entry is id, category, name, the text with its fields, and the time, all joined by
    // '^'.
    assertArrayEquals(new String[] {"7002^1^bob^hi hero^0^0^0^0^^-1^5000"}, entries);
    // a category keeps its last 30 entries, newest first
    for (int i = 1; i <= 31; i++) {
      // Thirty-one lines with times 1 to 31 go into category 2.
      GameHarness.call("ChatScreen", "addMessage", 7004, 2, "amy", "n" + i + "^0^0^0^0^^-1", (long) i);
    }
    openChat(2);
    entries = (String[]) GameHarness.get("ChatScreen", "entries");
    assertEquals(30, entries.length);
    // The newest line, n31, comes first. With 30 kept, n1 is dropped and n2 is last.
    assertEquals("7004^2^amy^n31^0^0^0^0^^-1^31", entries[0]);
    assertEquals("7004^2^amy^n2^0^0^0^0^^-1^2", entries[29]);
    GameHarness.call("ChatScreen", "clearLists");
    GameHarness.call("ChatScreen", "addMessage", 7002, 1, "bob", "hi hero^0^0^0^0^^-1", 5000L);
    // Category 0 shows every category, so bob's category-1 entry is listed.
    openChat(0);
    assertEquals(1, ((String[]) GameHarness.get("ChatScreen", "entries")).length);
    // FIRE on the entry opens the player menu for its author; 5 = private message (95)
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    int[] commands = (int[]) GameHarness.get("PlayerMenu", "currentCommands");
    // Command 95 is the fifth command, so KEY_NUM5 picks it.
    assertEquals(95, commands[4]);
    GameHarness.key(Canvas.KEY_NUM5);
    assertEquals(5, GameHarness.get("ChatScreen", "category"));
    assertEquals(0, channels().length);
    send(null, "hi bob");
    // The private line targets the author, 7002, on channel 5 instead of 0 as public lines do.
    assertChat(server.next(20), 7002, 5, "hi bob");
    // an entry carrying a record (field 9 = 77): command 2 (89) asks for it with its time
    GameHarness.call("ChatScreen", "addMessage", 7002, 1, "bob", "gg^0^0^0^0^^77", 6000L);
    openChat(1);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM2);
    GameHarness.Packet p = server.next(20);
    assertEquals(609, p.code);
    assertEquals(7002, p.s32());
    assertEquals(77, p.s32());
    assertEquals(0, p.s32());
    // The entry's long time of 6000 is sent as an int.
    assertEquals(6000, p.s32());
    SocialSetup.noErrors();
  }

  /**
   * The chat settings (tab 6, command 88) by taps: a tap on a row moves the cursor there, a second
   * one toggles its slot; below the fifth row there is none to tap.
   */
  @Test(timeout = 120000)
  public void settingsRowsByTap() throws Throwable {
    start(10);
    openChat(6);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM1);
    // Mode 4 is the settings rows; the -7 below must bring the mode back to 0.
    assertEquals((byte) 4, GameHarness.get("ChatScreen", "mode"));
    byte[] slots = (byte[]) GameHarness.get("MenuScreen", "chatSettings");
    // The slot's value is kept because the settings array is shared state, and the line after the
    // taps restores it.
    byte fifth = slots[5];
    // The first tap on a row only moves the cursor, here to row 5. The second tap on the same row
    // toggles its slot between 0 and 1.
    GameHarness.tap(400, 260);
    assertEquals((byte) 5, GameHarness.get("ChatScreen", "settingsCursor"));
    GameHarness.tap(400, 260);
    assertEquals(1 - fifth, slots[5]);
    // A tap at y 290 finds no row, so two taps there leave the cursor on row 5.
    GameHarness.tap(400, 290);
    GameHarness.tap(400, 290);
    assertEquals((byte) 5, GameHarness.get("ChatScreen", "settingsCursor"));
    slots[5] = fifth;
    GameHarness.key(-7);
    assertEquals((byte) 0, GameHarness.get("ChatScreen", "mode"));
    SocialSetup.noErrors();
  }

  /** CHAT_LINE from `id` on this category, linking item `type` (-1 none), at this time. */
  private static GameHarness.Body line(int id, int category, String name, String text, int type, long time) {
    // The four ints after the text are entry fields 4 to 7. With no item, the item text is empty
    // and the id is -1.
    return new GameHarness.Body().i(id).b(category).str(name).str(text).i(-1).i(0).i(0).i(0)
        .str(type == -1 ? "" : "Item " + type).i(type).l(time);
  }

  /**
   * Job 14 with the server: the chat opened from the world (left soft key); a line with an
   * emoticon (the keypad) and an item link (the picker) goes out with the picked item (902); the
   * server's lines (CHAT_LINE) fill the open tab; a linked item is asked for (609) and shown
   * (LINKED_ITEM); the filter (tab 6, command 88) keeps world lines from the bubbles and is sent
   * (635); back leaves the chat.
   */
  @Test(timeout = 120000)
  public void serverLinesEmoticonLinkedItemAndFilter() throws Throwable {
    start(10);
    GameHarness.Server server = SocialSetup.server;
    ItemSetup.grid(0, 30, new int[] {3001, 0, 5, 0, 0, 1, 10});
    // The left soft key in the world opens the chat, state 49.
    GameHarness.key(-6);
    assertEquals(49, GameHarness.call("Game", "getState"));
    while (((Integer) GameHarness.get("ChatScreen", "category")) != 1) {
      GameHarness.key(GameHarness.action(Canvas.RIGHT));
    }
    sendAction();
    // The command opens the emoticon keypad (state 50), and KEY_NUM4 goes back to the dialog. The
    // alternate command opens the item picker (state 51), and FIRE picks the bag's item.
    GameHarness.command("applyCommand");
    assertEquals(50, GameHarness.call("Game", "getState"));
    GameHarness.key(Canvas.KEY_NUM4);
    assertTrue(SocialSetup.dialogOpen());
    GameHarness.command("applyAltCommand");
    assertEquals(51, GameHarness.call("Game", "getState"));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    // The sent text must carry this keypad path unchanged.
    assertEquals("/03/-1", GameHarness.get("ChatScreen", "keypadPath"));
    send("0:47", "look /03/-1");
    GameHarness.Packet p = server.next(20);
    assertChat(p, 0, 1, "look /03/-1");
    // Four ints come after the text, before the linked item's name and id.
    p.s32();
    p.s32();
    p.s32();
    p.s32();
    assertEquals("Item 3001", p.str());
    assertEquals(3001, p.s32());
    // After sending, the picked id returns to -1, so the next line links no item.
    assertEquals(-1, GameHarness.get("ChatScreen", "pickedId"));
    // the pickers closed to the world: the chat again, then the echo and bob's line, listed
    // newest first in the open tab
    GameHarness.key(-6);
    assertEquals(49, GameHarness.call("Game", "getState"));
    server.send(1300, line(SocialSetup.HERO, 1, "hero", "look /03/-1", 3001, 8000L));
    server.send(1300, line(7002, 1, "bob", "mine /-1", 3002, 9000L));
    PacketTest.until(() -> GameHarness.get("ChatScreen", "entries") != null
        && ((String[]) GameHarness.get("ChatScreen", "entries")).length == 2);
    // Bob's line is newest, so it is at index 0, and its item name and id 3002 are kept in the
    // entry.
    assertEquals("7002^1^bob^mine /-1^-1^0^0^0^Item 3002^3002^9000",
        ((String[]) GameHarness.get("ChatScreen", "entries"))[0]);
    // bob's linked item (the list opened again, on its newest line): command 2 (89) asks for it,
    // LINKED_ITEM shows it over the list
    openChat(1);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(Canvas.KEY_NUM2);
    p = server.next(20);
    assertEquals(609, p.code);
    assertEquals(7002, p.s32());
    assertEquals(3002, p.s32());
    assertEquals(0, p.s32());
    assertEquals(9000, p.s32());
    server.send(1306, ItemSetup.item(new GameHarness.Body(), 3002, 0, 1, 1, 0, 1, 10).str("Item 3002").str("A sword"));
    // Mode 3 means the linked item is shown over the list.
    PacketTest.until(() -> Byte.valueOf((byte) 3).equals(GameHarness.get("ChatScreen", "mode")));
    Object item = GameHarness.get("ItemGrid", "currentItem");
    assertEquals(3002, GameHarness.getOn(item, "typeId"));
    assertEquals("A sword", GameHarness.getOn(item, "description"));
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    // the filter: tab 6 offers it (88); its first row keeps world lines from the bubbles; saved,
    // the list shows all categories (0)
    openChat(6);
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    assertArrayEquals(new int[] {88}, (int[]) GameHarness.get("PlayerMenu", "currentCommands"));
    GameHarness.key(Canvas.KEY_NUM1);
    assertEquals((byte) 4, GameHarness.get("ChatScreen", "mode"));
    // FIRE toggles the first row. The left soft key saves the filter and sends 635.
    GameHarness.key(GameHarness.action(Canvas.FIRE));
    GameHarness.key(-6);
    p = server.next(20);
    assertEquals(635, p.code);
    assertEquals(9, p.u8());
    assertEquals(0, p.u8());
    assertEquals(1, p.u8());
    // The bubble start is taken before the filtered world line. An unchanged value after it,
    // together with 3 listed entries, shows that the line was listed but made no bubble.
    int bubbles = ((int[]) GameHarness.get("ChatScreen", "chatStarts"))[1];
    server.send(1300, line(7002, 1, "bob", "filtered", -1, 9500L));
    PacketTest.until(() -> ((String[]) GameHarness.get("ChatScreen", "entries")).length == 3);
    assertEquals(bubbles, ((int[]) GameHarness.get("ChatScreen", "chatStarts"))[1]);
    // back leaves the chat for the world
    GameHarness.set("Game", "messageOpen", false);
    GameHarness.key(-7);
    assertEquals(3, GameHarness.call("Game", "getState"));
    SocialSetup.noErrors();
  }
}
