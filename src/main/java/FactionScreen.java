/*
 * Draws and drives a two-mode screen. Mode 1 shows tabbed lists of entries; mode 2 shows an option
 * list for the selected entry. The static vectors hold the list data. When the ranked or choice
 * tab is touched and its vector is null, update asks Game.net for that list; once the data is
 * there, a later touch rebuilds PlayerMenu.listView sized to it. paint and update work from the
 * same static state, and setMode resets the option highlight and forces a redraw. Instances are
 * the list entries themselves.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class FactionScreen {
  /**
   * label is drawn outlined in colorA/colorB, price is drawn as a number in the right column, and
   * id is what entry actions and group requests send.
   */
  public String label;
  public int price;
  public int colorA;
  public int colorB;
  public int id;
  /**
   * factions and rankedFactions hold FactionScreen entries. choiceLabels and choiceValues are
   * parallel string vectors indexed by the same row, so choiceValues needs at least as many
   * elements as choiceLabels. All four are set to null when the screen is closed.
   */
  public static Vector factions = null;
  public static Vector rankedFactions = null;
  public static Vector choiceLabels = null;
  public static Vector choiceValues = null;
  /**
   * Drawn after the caption on the choice tab only.
   */
  public static int quantity;
  /**
   * 1 is the list view and 2 the option view; any other value draws and handles nothing.
   */
  private static int mode = 0;
  /**
   * Copied from listView.selectedIndex on every mode-1 update, so mode 2 acts on the row that was
   * highlighted when it was entered.
   */
  public static int selectedRow = 0;
  public static int scrollOffset = 0;
  /**
   * Index into whichever option array is showing. setMode resets it to 0.
   */
  private static int selectedIndex = 0;
  /**
   * Option codes for the faction and ranked tabs. handleInput switches on the code at
   * selectedIndex, so array order is both display order and key-cycling order.
   */
  private static int[] factionOptions = new int[]{106, 94, 101};
  private static int[] rankedOptions = new int[]{94, 101};

  public static void setMode(int newMode) {
    mode = newMode;
    selectedIndex = 0;
    // Setting 3 makes paintOptions redraw, because it only draws while redraw is non-zero.
    Game.redraw = 3;
  }

  /**
   * Mode 1 repaints the whole list on every call and then clears redraw. Mode 2 draws options only
   * when a redraw is pending and falls through to the empty default.
   */
  public static void paint(Graphics graphics) {
    switch(mode) {
    case 1:
      UiPainter.drawDialog(graphics, true, 4, 5, Game.text(558));
      String[] tabLabels = new String[PlayerMenu.factionTabs.length];
      for(int i = 0; i < tabLabels.length; ++i) {
        tabLabels[i] = Game.text(PlayerMenu.factionTabs[i]);
      }

      // Here PlayerMenu.selectedRow holds the tab index set in update, not a list row.
      UiPainter.drawTabBar(graphics, 211, 20, 60, 550, 250, 15, PlayerMenu.selectedRow, tabLabels, 4);
      UiPainter.drawBox(graphics, 20 + Game.sprites.frameWidth(211), 60, 550 - Game.sprites.frameWidth(211), 54, 204, true, 1207959552);

      int[] columns = new int[]{0};
      // If the tab id matches none of the three, list stays this empty non-null Vector: headers
      // draw but no rows.
      Vector list = new Vector();
      // The selected tab's text id decides which list is shown: 1418 the ranked list, 1417 the
      // faction list, 1419 the label/value choice list.
      if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1418) {
        list = rankedFactions;
      } else if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1417) {
        list = factions;
      } else if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1419) {
        // this tab shows label/value pairs in two columns
        columns = new int[]{1, 1};
        list = choiceLabels;
      }

      // Null means the tab's data has not arrived (update requests it), so headers, rows and clip
      // are skipped and only the button is drawn.
      if(list != null) {
        MarkupText.useImageFont(graphics, -4426732, -13032703, 4);
        if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1419) {
          MarkupText.drawAligned(graphics, Game.text(1421), 227, 87, 3);
          MarkupText.drawAligned(graphics, Game.text(505), 442, 87, 3);
        } else {
          MarkupText.drawAligned(graphics, Game.text(31), 227, 87, 3);
          MarkupText.drawAligned(graphics, Game.text(1421), 442, 87, 3);
        }

        String caption = new StringBuffer().append(Game.text(561)).append(": ").toString();
        if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1419) {
          caption = new StringBuffer().append(Game.text(1422)).append(": ").toString();
        }

        MarkupText.drawAligned(graphics, caption, 200, 295, 2);
        if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1419) {
          // The number's x is shifted by the caption's measured width so it follows the caption
          // directly.
          MarkupText.drawAligned(graphics, new StringBuffer().append(quantity).append("").toString(), 200 + MarkupText.measureWidth(caption), 295, 2);
        } else {
          UiPainter.drawOutlinedText(graphics, Game.hero.bannerText, 200 + MarkupText.measureWidth(caption), 295, Game.hero.bannerX, Game.hero.bannerY, 2);
        }

        int size = list.size();
        PlayerMenu.listView.paint(graphics);
        PlayerMenu.listView.drawScrollBarAt(graphics, 7, 0, 0, 0);
        // The scroll offset moves the row origin. The clip set next (y 120 to 283) hides rows
        // scrolled outside the view.
        int top = 120 + PlayerMenu.listView.offset;
        GameUtils.saveAndSetClip(graphics, 120, 120, 431, 163);
        // The background always covers at least 3 rows of 54 px. With 1 entry it is 3 rows, 162 px
        // high; with 5 entries it is 270 px.
        UiPainter.drawSegmentedBar(graphics, 120, top, 430, 54 * (size > 3 ? size : 3), size > 3 ? size : 3, columns);

        for(int row = 0; row < size && row < list.size(); ++row) {
          if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1419) {
            MarkupText.useImageFont(graphics, -4426732, -13032703, 4);
            // Row text is centred 27 px into its 54 px row. Row 2 with offset 0 gives y = 120 +
            // 108 + 27 = 255.
            MarkupText.drawAligned(graphics, (String)choiceLabels.elementAt(row), 227, top + row * 54 + 27, 3);
            // Only the highlighted row's value is drawn through drawClippedText, in a 215x18 box
            // starting 10 px above the row centre.
            if(row == PlayerMenu.listView.selectedIndex) {
              UiPainter.drawClippedText(graphics, (String)choiceValues.elementAt(row), MarkupText.measureWidth((String)choiceValues.elementAt(row)), 336, top + row * 54 + 27 - 10, 215, 18);
            } else {
              MarkupText.drawAligned(graphics, (String)choiceValues.elementAt(row), 336, top + row * 54 + 27, 2);
            }
          } else {
            FactionScreen entry = (FactionScreen)list.elementAt(row);
            MarkupText.useImageFont(graphics, -4426732, -13032703, 4);
            MarkupText.drawAligned(graphics, new StringBuffer().append("").append(entry.price).toString(), 442, top + row * 54 + 27, 3);
            UiPainter.drawOutlinedText(graphics, entry.label, 227, top + row * 54 + 27, entry.colorA, entry.colorB, 3);
          }
        }

        GameUtils.restoreClip(graphics);
      }

      PlayerMenu.buttons[0].drawLabeledAt(graphics, 12, 280, Game.text(1420));
      Game.redraw = 0;
      return;
    case 2:
      // The choice tab never reaches mode 2, since update handles confirm there without calling
      // setMode(2), so only these two tabs have options.
      if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1418) {
        paintOptions(graphics, rankedOptions);
      } else if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1417) {
        paintOptions(graphics, factionOptions);
      }
    default:
    }
  }

  public static void update() {
    switch(mode) {
    case 1:
      if(PlayerMenu.listView != null) {
        // A result other than -1 from the list's update sets Game.touchFire for this frame.
        if(PlayerMenu.listView.update() != -1) {
          Game.touchFire = true;
        }

        selectedRow = PlayerMenu.listView.selectedIndex;
      }

      int[][] tabRects = Game.tabButtons(PlayerMenu.factionTabs.length, 20, 74, 90, 30, 15);
      byte tab;

      // Finds the first touched tab rectangle. tab equal to the tab count means no tab was
      // touched.
      for(tab = 0; tab < PlayerMenu.factionTabs.length && !Game.isTouched(tabRects[tab]); ++tab) {
        ;
      }

      if(tab < PlayerMenu.factionTabs.length) {
        PlayerMenu.selectedRow = tab;
        // On a first touch with no data, the ranked or choice tab only requests list 1 or 2 and
        // keeps the old listView. A later touch after the data arrives builds a ScrollList of 3
        // visible 54 px rows. The faction tab never requests; it only builds when factions is
        // already set.
        if(PlayerMenu.factionTabs[tab] == 1418 && rankedFactions == null) {
          Game.net.requestList((byte)1);
        } else if(PlayerMenu.factionTabs[tab] == 1419 && choiceLabels == null) {
          Game.net.requestList((byte)2);
        } else if(PlayerMenu.factionTabs[tab] == 1417 && factions != null) {
          PlayerMenu.listView = new ScrollList(120, 120, 430, 54, factions.size(), 3, 2);
        } else if(PlayerMenu.factionTabs[tab] == 1418 && rankedFactions != null) {
          PlayerMenu.listView = new ScrollList(120, 120, 430, 54, rankedFactions.size(), 3, 2);
        } else if(PlayerMenu.factionTabs[tab] == 1419 && choiceLabels != null) {
          PlayerMenu.listView = new ScrollList(120, 120, 430, 54, choiceLabels.size(), 3, 2);
        }
      } else if(PlayerMenu.buttons[0].hitTestPos(12, 280)) {
        if(Game.hero.bannerText == null) {
          Game.showMessage(Game.text(1492));
        } else {
          Game.net.sendGroupRequest(-1);
        }
      } else if(Game.isKeyPressed(262144)) {
        Game.closeScreen();
        // Clearing these makes the ranked and choice tabs request their lists again when next
        // touched.
        factions = rankedFactions = choiceLabels = choiceValues = null;
      } else if(Game.isKeyPressed(196640) || Game.isKeyPressed(196608)) {
        // On the choice tab, confirming sets the selected player to the hero instead of opening
        // options.
        if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1419) {
          PlayerMenu.selectedPlayer = Game.hero;
        } else {
          setMode(2);
        }
      }
      break;
    case 2:
      if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1418) {
        handleInput(rankedOptions, rankedFactions);
      } else if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1417) {
        handleInput(factionOptions, factions);
      }
    default:
    }
  }

  /**
   * Draws only while a redraw is pending. handleInput sets 3 on every call, so options repaint
   * after each input pass.
   */
  private static void paintOptions(Graphics graphics, int[] options) {
    if(Game.redraw != 0) {
      UiPainter.drawNumberedList(graphics, 2, options, 200, selectedIndex, true, true);
      Game.redraw = 0;
    }
  }

  /**
   * Touching the already highlighted option fires it, and touching another one moves the
   * highlight. Keys then step the highlight, go back to mode 1, or run the highlighted option on
   * the entry at selectedRow.
   */
  private static void handleInput(int[] options, Vector entries) {
    int picked;
    if((picked = Game.touchedOption(options.length, 0)) != -1) {
      if(selectedIndex == picked) {
        Game.touchFire = true;
      } else {
        selectedIndex = picked;
        Game.redraw = 3;
      }
    }

    if(!Game.isKeyPressed(196640) && !Game.isKeyPressed(196608)) {
      if(Game.isKeyPressed(262144)) {
        setMode(1);
      } else if(!Game.isKeyPressed(16388)) {
        if(Game.isKeyPressed(33024)) {
          // The count comes from the tab, which matches options.length for the two tabs that reach
          // here. With two ranked options, stepping forward from 1 wraps to 0.
          int optionCount = 0;
          if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1418) {
            optionCount = rankedOptions.length;
          } else if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1417) {
            optionCount = factionOptions.length;
          }

          if(++selectedIndex >= optionCount) {
            selectedIndex = 0;
          }
        }
      } else {
        int optionCount = 0;
        if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1418) {
          optionCount = rankedOptions.length;
        } else if(PlayerMenu.factionTabs[PlayerMenu.selectedRow] == 1417) {
          optionCount = factionOptions.length;
        }

        // Stepping back from 0 wraps to the last option, e.g. index 2 of the three faction
        // options.
        if(--selectedIndex < 0) {
          selectedIndex = optionCount - 1;
        }
      }
    } else {
      FactionScreen entry;
      // The entry is taken by the list's selected row and the action by the highlighted option
      // code; a list not loaded yet, or empty, has no entry to act on.
      if(entries != null && selectedRow < entries.size() && (entry = (FactionScreen)entries.elementAt(selectedRow)) != null) {
        switch(options[selectedIndex]) {
        // Sends the entry's id, then returns to the list.
        case 94:
          Game.net.sendEntryAction(entry.id);
          setMode(1);
          break;
        case 101:
          setMode(1);
          break;
        case 106:
          // No request is sent when the hero's banner already equals this entry's label.
          if(Game.hero.bannerText == null || !Game.hero.bannerText.equals(entry.label)) {
            Game.net.sendGroupRequest(entry.id);
          }

          setMode(1);
          break;
        case 1420:
          setMode(1);
          if(Game.hero.bannerText != null) {
            Game.net.sendGroupRequest(-1);
          } else {
            Game.showMessage(Game.text(1492));
          }
        }
      }
    }

    // Every call forces a full redraw.
    Game.redraw = 3;
  }
}
