/*
 * Shows a modal form of text fields and popups for one of many numbered input modes, checks what
 * the user typed, and hands the result to the game. showDialog builds the form from the mode, puts
 * it on the display and halts the game clock. commandAction reacts to the form's commands,
 * validating the fields on OK and copying them into values. Every command then ends in
 * applyResult, which resumes the game and, only after a successful OK, acts on the values for the
 * stored mode. All state is static and shared, so only one dialog is active at a time, and each
 * showDialog call replaces the previous one's form and fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class InputForm implements CommandListener, ItemStateListener {
    /**
     * Form of the current dialog; rebuilt on every showDialog and reshown behind the validation
     * alert.
     */
    private static Form form;
    /**
     * Text fields in the order they were appended; values[i] is read from inputFields[i] on OK.
     */
    private static TextField[] inputFields;
    /**
     * Single alert reused for every validation error; its text, timeout and type are set on each
     * use.
     */
    private static Alert alert = new Alert("");
    private static Command applyAltCommand;
    private static Command applyCommand;
    private static Command okCommand;
    private static Command backCommand;
    /**
     * Field texts copied on OK, one per field in form order, or null when the dialog has no
     * fields; applyResult reads values[0] as the main input.
     */
    public static String[] values;
    /**
     * Labels for the report reason group of mode 28; they must be set before that mode is opened,
     * because ChoiceGroup is built straight from this array.
     */
    public static String[] choices;
    private static ChoiceGroup reportChoice;
    /**
     * Mode passed to showDialog; it selects the form layout, which fields skip the empty check,
     * and the action taken in applyResult.
     */
    private static byte mode;
    /**
     * Entity the chat message of mode 14 is addressed to; reset to 0 once a message is sent.
     */
    public static int chatTargetId = 0;
    /**
     * Instance that receives command and item events; once set by a first dialog, it also makes
     * showDialog skip opening while the game thread is paused.
     */
    private static InputForm listener;
    /**
     * Set only by a validated OK; applyResult acts on the values only when it is true, so the
     * apply and back commands just return to the game.
     */
    private static boolean submitted = false;
    /**
     * Chat channel popup; null when buildActionChoices found no channel options.
     */
    private static ChoiceGroup channelChoice = null;
    /**
     * Popup of recent chat lines and fixed phrases; choosing one copies it into the text field.
     */
    private static ChoiceGroup recentChoice = null;
    private static ChoiceGroup primaryChoice = null;
    private static ChoiceGroup secondaryChoice = null;
    private static ChoiceGroup tertiaryChoice = null;
    private static ChoiceGroup extraChoice = null;
    private static ChoiceGroup finalChoice = null;

   /**
    * The instance carries no state of its own and exists only to receive the form's command and
    * item events.
    */
   InputForm() {
   }

   /**
    * Opens a mode with an empty title and label; the modes that set their own texts replace them,
    * the others show empty ones.
    */
   public static void showDialog(byte dialogMode) {
      showDialog(dialogMode, 0, "", "", null);
   }

   public static void showDialog(byte dialogMode, String title, String label) {
      showDialog(dialogMode, 0, title, label, null);
   }

   /**
    * Always opens chat mode 14 whatever dialogMode is passed; targetId becomes chatTargetId.
    */
   public static void showDialog(byte dialogMode, int targetId) {
      showDialog((byte)14, targetId, "", "", null);
   }

    /**
     * Builds and shows the form for dialogMode. The first chain of branches picks title, labels,
     * lengths and constraints; a second chain covers further modes. Single-field modes use
     * fieldLabel, maxSize and constraints[0]; multi-field modes fill the fieldLabels, maxSizes and
     * constraints arrays with one entry per field.
     */
    public static void showDialog(byte dialogMode, int targetId, String title, String label, String[] customLabels) {
        Game.prepareDialog();
        // Leaves the current screen as it is when a dialog was opened before and the game thread
        // reports paused.
        if (listener != null && GameThread.isPaused()) {
            return;
        }
        Game.clearKeys();
        Game.actionPending = false;
        // Clears the items and commands of the previous dialog so that later events and
        // applyResult cannot act on them.
        channelChoice = null;
        recentChoice = null;
        primaryChoice = null;
        secondaryChoice = null;
        tertiaryChoice = null;
        extraChoice = null;
        reportChoice = null;
        backCommand = null;
        okCommand = null;
        applyCommand = null;
        applyAltCommand = null;
        submitted = false;
        mode = dialogMode;
        chatTargetId = targetId;
        String formTitle = title;
        String fieldLabel = label;
        int maxSize = 0;
        // Index 0 holds the single-field constraint; 0 is TextField.ANY, so text is free unless a
        // mode changes it.
        int[] constraints = new int[]{0};
        int fieldCount = 1;
        int[] maxSizes = new int[0];
        String[] fieldLabels = new String[0];
        if (dialogMode == 28) {
            formTitle = Game.text(1084);
            fieldLabel = Game.text(1085);
            maxSize = 50;
            // The report form puts the reason popup above its text field, using the labels in
            // choices.
            reportChoice = new ChoiceGroup(Game.text(1086), ChoiceGroup.EXCLUSIVE, choices, null);
        } else if (dialogMode == 0) {
            formTitle = Game.text(0, 25);
            fieldLabel = Game.text(0, 24);
            maxSize = 15;
        } else if (dialogMode == 1) {
            formTitle = Game.text(0, 27);
            fieldLabel = Game.text(0, 26);
            // PASSWORD masks the input; the value is still read with getString like any other
            // field.
            constraints[0] = TextField.PASSWORD;
            maxSize = 15;
        } else if (dialogMode == 60) {
            fieldCount = 4;
            formTitle = Game.text(382);
            fieldLabels = new String[fieldCount];
            fieldLabels[0] = Game.text(0, 25);
            fieldLabels[1] = Game.text(1087);
            fieldLabels[2] = Game.text(1088);
            fieldLabels[3] = Game.text(1089);
            maxSizes = new int[fieldCount];
            constraints = new int[fieldCount];
            maxSizes[0] = 15;
            constraints[0] = 0;
            maxSizes[1] = 15;
            constraints[1] = TextField.PASSWORD;
            maxSizes[2] = 15;
            constraints[2] = TextField.PASSWORD;
            maxSizes[3] = 11;
            constraints[3] = TextField.PASSWORD;
        } else if (dialogMode == 61) {
            fieldCount = 3;
            formTitle = Game.text(1090);
            fieldLabels = new String[fieldCount];
            fieldLabels[0] = Game.text(0, 25);
            fieldLabels[1] = Game.text(1087);
            fieldLabels[2] = Game.text(1088);
            maxSizes = new int[fieldCount];
            constraints = new int[fieldCount];
            maxSizes[0] = 15;
            constraints[0] = 0;
            maxSizes[1] = 15;
            constraints[1] = TextField.PASSWORD;
            maxSizes[2] = 15;
            constraints[2] = TextField.PASSWORD;
        } else if (dialogMode == 62) {
            formTitle = Game.text(0, 25);
            fieldLabel = Game.text(0, 24);
            maxSize = 15;
        } else if (dialogMode == 63) {
            formTitle = Game.text(0, 25);
            fieldLabel = Game.text(0, 24);
            maxSize = 15;
        } else if (dialogMode == 2) {
            fieldCount = 3;
            formTitle = Game.text(0, 16);
            fieldLabels = new String[fieldCount];
            constraints = new int[fieldCount];
            fieldLabels[0] = Game.text(0, 25);
            fieldLabels[1] = Game.text(0, 27);
            fieldLabels[2] = Game.text(1091);
            maxSizes = new int[fieldCount];
            maxSizes[0] = 15;
            constraints[0] = 0;
            maxSizes[1] = 15;
            constraints[1] = TextField.PASSWORD;
            maxSizes[2] = 15;
            constraints[2] = TextField.PASSWORD;
        } else if (dialogMode == 52) {
            fieldCount = 1;
            // Mode 52 takes its title and label from GameTables.currentMode; any other currentMode
            // value keeps the texts passed in.
            if (GameTables.currentMode == 0) {
                formTitle = Game.text(1093);
                fieldLabel = Game.text(1094);
            } else if (GameTables.currentMode == 1) {
                formTitle = Game.text(1095);
                fieldLabel = Game.text(1096);
            } else if (GameTables.currentMode == 2) {
                formTitle = Game.text(1097);
                fieldLabel = Game.text(1098);
            } else if (GameTables.currentMode == 3) {
                formTitle = Game.text(1099);
                fieldLabel = Game.text(1100);
            }
            maxSize = 6;
        } else if (dialogMode == 53) {
            fieldCount = 3;
            formTitle = Game.text(1101);
            fieldLabels = new String[fieldCount];
            constraints = new int[fieldCount];
            fieldLabels[0] = Game.text(1102);
            fieldLabels[1] = Game.text(1103);
            fieldLabels[2] = Game.text(1104);
            maxSizes = new int[fieldCount];
            // Numeric fields hold a count of at most two digits and two bounds of at most nine
            // digits, so all three fit an int when parsed on OK.
            maxSizes[0] = 2;
            constraints[0] = TextField.NUMERIC;
            maxSizes[1] = 9;
            constraints[1] = TextField.NUMERIC;
            maxSizes[2] = 9;
            constraints[2] = TextField.NUMERIC;
        } else if (dialogMode == 54) {
            fieldCount = 1;
            formTitle = Game.text(1105);
            fieldLabel = Game.text(1106);
            maxSize = 9;
            constraints[0] = TextField.NUMERIC;
        } else if (dialogMode == 3) {
            fieldCount = 1;
            formTitle = Game.text(1107);
            fieldLabel = Game.text(943);
            maxSize = 32;
        } else if (dialogMode == 6) {
            // Four fields: a name, one more password, then the new password and its repeat, which
            // the OK check compares as values[2] and values[3].
            fieldCount = 4;
            formTitle = Game.text(1108);
            fieldLabels = new String[fieldCount];
            fieldLabels[0] = Game.text(0, 25);
            fieldLabels[1] = Game.text(1109);
            fieldLabels[2] = Game.text(1110);
            fieldLabels[3] = Game.text(1091);
            maxSizes = new int[fieldCount];
            constraints = new int[fieldCount];
            maxSizes[0] = 15;
            constraints[0] = 0;
            maxSizes[1] = 15;
            constraints[1] = TextField.PASSWORD;
            maxSizes[2] = 15;
            constraints[2] = TextField.PASSWORD;
            maxSizes[3] = 15;
            constraints[3] = TextField.PASSWORD;
        } else if (dialogMode == 10) {
            formTitle = Game.text(0, 31);
            fieldLabel = Game.text(0, 31);
            maxSize = 10;
        } else if (dialogMode == 24) {
            formTitle = Game.text(312);
            fieldLabel = Game.text(1111);
            maxSize = 6;
        } else if (dialogMode == 26) {
            formTitle = Game.text(1112);
            fieldLabel = Game.text(1113);
            maxSize = 9;
            constraints[0] = TextField.NUMERIC;
        } else if (dialogMode == 27) {
            formTitle = Game.text(451);
            fieldLabel = Game.text(1114);
            maxSize = 9;
            constraints[0] = TextField.NUMERIC;
        } else if (dialogMode == 25) {
            formTitle = Game.text(1115);
            fieldLabel = Game.text(1116);
            maxSize = 80;
        }

        if (dialogMode == 11) {
            formTitle = Game.text(1117);
            fieldLabel = Game.text(1113);
            maxSize = 16;
            constraints[0] = TextField.NUMERIC;
        } else if (dialogMode == 12) {
            formTitle = Game.text(1118);
            fieldLabel = Game.text(1113);
            maxSize = 16;
            constraints[0] = TextField.NUMERIC;
        } else if (dialogMode == 13) {
            formTitle = Game.text(1119);
            fieldLabel = Game.text(1120);
            maxSize = 3;
        } else if (dialogMode == 14) {
            formTitle = Game.text(0, 57);
            fieldLabel = Game.text(0, 58);
            maxSize = 40;
        } else if (dialogMode == 15) {
            formTitle = Game.text(1121);
            fieldLabel = Game.text(1122);
            maxSize = 12;
        } else if (dialogMode == 18) {
            fieldCount = 2;
            constraints = new int[fieldCount];
            formTitle = Game.text(0, 251);
            fieldLabels = new String[fieldCount];
            fieldLabels[0] = Game.text(0, 253);
            fieldLabels[1] = Game.text(0, 254);
            maxSizes = new int[fieldCount];
            maxSizes[0] = 6;
            constraints[0] = 0;
            maxSizes[1] = 50;
            constraints[1] = 0;
        } else if (dialogMode == 19) {
            formTitle = Game.text(107);
            fieldLabel = Game.text(0, 178);
            maxSize = 50;
        } else if (dialogMode == 20) {
            formTitle = Game.text(1123);
            fieldLabel = Game.text(1121);
            maxSize = 12;
        } else if (dialogMode == 21) {
            formTitle = Game.text(1124);
            fieldLabel = Game.text(271);
            maxSize = 20;
        } else if (dialogMode == 22) {
            formTitle = Game.text(487);
            fieldLabel = Game.text(1125);
            maxSize = 16;
            constraints[0] = TextField.NUMERIC;
        } else if (dialogMode == 23) {
            // Mode 23 keeps the title and label passed by the caller and allows 32 characters.
            maxSize = 32;
        } else if (dialogMode == 51) {
            // Mode 51 takes one field per caller label, each of 32 free characters; an empty label
            // array gives a form without fields.
            fieldLabels = customLabels;
            fieldCount = customLabels.length;
            maxSizes = new int[fieldCount];
            constraints = new int[fieldCount];

            for(int i = 0; i < fieldCount; ++i) {
                maxSizes[i] = 32;
                constraints[i] = 0;
            }
        } else if (dialogMode == 50) {
            maxSize = 15;
        }

        form = new Form(formTitle);
        if (reportChoice != null) {
            form.append(reportChoice);
        }

        inputFields = new TextField[fieldCount];
        // The array path serves every multi-field mode, and also mode 51 when it has one label,
        // since that mode fills only the arrays and not fieldLabel.
        if (fieldCount > 1 || dialogMode == 51 && fieldCount > 0) {
            for(int i = 0; i < fieldCount; ++i) {
                inputFields[i] = new TextField(fieldLabels[i], null, maxSizes[i], constraints[i]);
            }
        } else if (fieldCount != 0) {
            inputFields[0] = new TextField(fieldLabel, null, maxSize, constraints[0]);
        }

        okCommand = new Command(Game.text(283), Command.OK, 0);
        backCommand = new Command(Game.text(232), Command.BACK, 0);
        // With no fields values stays null, which applyResult tests before reading values[0].
        values = fieldCount == 0 ? null : new String[fieldCount];

        for(int i = 0; i < fieldCount; ++i) {
            form.append(inputFields[i]);
            values[i] = null;
        }

        listener = new InputForm();
        form.setCommandListener(listener);
        Game.redraw = 3;
        Game.clearKeys();
        // Stops the game clock while the form covers the canvas; applyResult restarts the game
        // through showNotify and resume.
        Clock.running = false;
        Clock.halt();
        CMidlet.s_display.setCurrent(form);
        // The chat mode adds two extra BACK-type commands that leave the form without sending, the
        // channel and recent-line popups, the current category's message history and the saved
        // draft as the starting text.
        if (dialogMode == 14) {
            applyAltCommand = new Command(Game.text(1126), Command.BACK, 0);
            applyCommand = new Command(Game.text(1127), Command.BACK, 0);
            form.addCommand(applyCommand);
            form.addCommand(applyAltCommand);
            buildActionChoices();
            appendLines(ChatScreen.getRingEntries(ChatScreen.messageLists[ChatScreen.category], ChatScreen.messageStarts[ChatScreen.category], ChatScreen.messageCounts[ChatScreen.category], ChatScreen.messageWrapped[ChatScreen.category]));
            inputFields[0].setString(ChatScreen.keypadPath);
        } else if (dialogMode == 52) {
            GameTables.initAgeRanges();
            primaryChoice = new ChoiceGroup(Game.text(279) + ":", ChoiceGroup.POPUP, GameTables.ageRanges, null);
            secondaryChoice = new ChoiceGroup(Game.text(523) + ":", ChoiceGroup.POPUP, GameTables.levelNames, null);
            form.append(primaryChoice);
            form.append(secondaryChoice);
            // The popups appended match what applyResult reads: mode 0 has two, mode 1 adds the
            // type popup, mode 2 adds type, mode and state popups, mode 3 adds a side popup.
            if (GameTables.currentMode == 1 || GameTables.currentMode == 2) {
                tertiaryChoice = new ChoiceGroup(Game.text(292) + ":", ChoiceGroup.POPUP, GameTables.typeNames, null);
                form.append(tertiaryChoice);
            }

            if (GameTables.currentMode == 2) {
                extraChoice = new ChoiceGroup(Game.text(1128), ChoiceGroup.POPUP, GameTables.modeNames, null);
                form.append(extraChoice);
                finalChoice = new ChoiceGroup(Game.text(1129), ChoiceGroup.POPUP, GameTables.stateNames, null);
                form.append(finalChoice);
            }

            if (GameTables.currentMode == 3) {
                extraChoice = new ChoiceGroup(Game.text(1128), ChoiceGroup.POPUP, GameTables.sideNames, null);
                form.append(extraChoice);
            }

            form.setItemStateListener(listener);
        } else if (dialogMode == 25) {
            String text = "";

            // Joins the wrapped page lines of the mail into one string to edit; OK wraps it again
            // in applyResult.
            for(int i = 0; MailScreen.pageLines != null && i < MailScreen.pageLines.length; ++i) {
                text = text + MailScreen.pageLines[i];
            }

            inputFields[0].setString(text);
        } else if (dialogMode == 53) {
            // Default range request: count 1 with both bounds 0, where an upper bound of 0 passes
            // the range check.
            inputFields[0].setString("1");
            inputFields[1].setString("0");
            inputFields[2].setString("0");
        } else if (dialogMode == 54) {
            // Proposes the current price plus a tenth of the bids as the default, with a minimum
            // step of 1 when the bids are 0. For example, bids 57 and price 100 give 105.
            int step = GameTables.lotBids[Game.rowIndex] / 10;
            if (GameTables.lotBids[Game.rowIndex] == 0) {
                step = 1;
            }

            inputFields[0].setString("" + (GameTables.lotPrices[Game.rowIndex] + step));
        }

        // OK and Back are added after the mode's own commands so that every dialog has both.
        form.addCommand(okCommand);
        form.addCommand(backCommand);
    }

    /**
     * Dispatches the form's commands. Apply and the alternate apply store the typed text as the
     * chat draft and close the dialog. OK validates every field and either shows an alert over the
     * form or marks the dialog submitted. Back runs a mode-specific cleanup and discards the
     * draft.
     */
    public final void commandAction(Command command, Displayable displayable) {
      // ChatScreen.close then saves the field text as keypadPath; submitted is still false, so
      // applyResult only resumes the game and sends nothing.
      if (command == applyCommand) {
         ChatScreen.close();
         ChatScreen.keypadPath = inputFields[0].getString();
         applyResult();
      } else if (command == applyAltCommand) {
         ChatScreen.enterFriendView();
         ChatScreen.keypadPath = inputFields[0].getString();
         applyResult();
      } else if (command == okCommand) {
         String error = "";

         for(int i = 0; i < inputFields.length; ++i) {
            // Modes 25, 52, 2 and 64 allow empty fields; any other mode stops at the first blank
            // or whitespace-only field and leaves the later values unset.
            if (mode != 25 && mode != 52 && mode != 2 && mode != 64 && (inputFields[i].getString() == null || inputFields[i].getString().trim().equals(""))) {
               error = Game.text(650);
               break;
            }

            // Fields with the NUMERIC constraint must also pass GameUtils.isNumeric, so a bare
            // minus sign or similar input is refused here.
            if ((inputFields[i].getConstraints() & TextField.NUMERIC) != 0 && !GameUtils.isNumeric(inputFields[i].getString())) {
               error = Game.text(1130);
               break;
            }

            if (inputFields[i].getString() != null) {
               // The scan reads the bytes of the default encoding while counting by characters;
               // one bad character sets the error, but only this field's scan stops, and later
               // fields are still checked and may replace the message.
               byte[] bytes = inputFields[i].getString().getBytes();

               // reject ^ ' \ and %
               for(int j = 0; j < inputFields[i].getString().length(); ++j) {
                  if (bytes[j] == 94 || bytes[j] == 39 || bytes[j] == 92 || bytes[j] == 37) {
                     error = Game.text(1131);
                     break;
                  }
               }

               // The value is stored even when an error was found, but the error return below
               // keeps it from being used.
               values[i] = inputFields[i].getString();
            } else {
               values[i] = "";
            }
         }

         if (error.equals("")) {
            // Account forms check in order: name of at least 6 characters, matching passwords,
            // both alphanumeric, then a password of at least 6 characters. For example, name
            // "player1" with password and repeat "abc12" pass the first three checks and fail on
            // length with text 659.
            if (mode == 2 || mode == 6) {
               String name = values[0];
               String password = values[1];
               String confirm = values[2];
               if (mode == 6) {
                  password = values[2];
                  confirm = values[3];
               }

               if (name.length() < 6) {
                  error = Game.text(660);
               } else if (!password.equals(confirm)) {
                  error = Game.text(0, 80);
               } else if (LoginMenu.isAlphanumeric(name) && LoginMenu.isAlphanumeric(password)) {
                  if (password.length() < 6) {
                     error = Game.text(659);
                  }
               } else {
                  error = Game.text(658);
               }
            } else if (mode == 53) {
               // The bounds are parsed as ints, which the nine-digit limit allows. Lower 5 with
               // upper 5 fails with text 1132, while lower 5 with upper 0 passes.
               int lower = Integer.parseInt(values[1]);
               int upper = Integer.parseInt(values[2]);
               if (lower >= upper && upper != 0) {
                  error = Game.text(1132);
               }
            }
         }

         // On any error the alert shows for 5 seconds and then returns to the same form with the
         // typed text kept; submitted stays false.
         if (!error.equals("")) {
            alert.setString(error);
            alert.setTimeout(5000);
            alert.setType(AlertType.ALARM);
            CMidlet.s_display.setCurrent(alert, form);
            return;
         }

         submitted = true;
         applyResult();
         Game.redraw = 3;
      } else if (command == backCommand) {
         // mode is never set to -1 in this class, so the cleanup runs for every dialog whose mode
         // has a case.
         if (mode != -1) {
            switch(mode) {
            case 19:
               // the menu's 341 left for the entries screen, which only the reply to OK fills
               Game.closeScreen();
               break;
            case 13:
               // Cancelling the text for the selected companion puts the companion back into mode
               // 1.
               Companion.setMode(1);
               break;
            case 18:
               Game.closePopup();
            }
         }

         // Back discards the chat draft, unlike the two apply commands, which keep it.
         ChatScreen.keypadPath = "";
         applyResult();
      }

      // Clears keys pressed while the form was shown so they do not reach the game after it
      // resumes.
      Game.clearKeys();
   }

   /**
    * Returns control to the game canvas and, after a validated OK, acts on values for the current
    * mode. It is reached from every command, so the resume part always runs and the mode action
    * only when submitted is set.
    */
   private static void applyResult() {
      CMidlet.s_game.showNotify();
      Game.redraw = 3;
      CMidlet.s_game.resume();
      if (submitted && mode != -1) {
         int number = 0;
         String input = "";
         if (values != null) {
            // Most modes use only the first field; modes 18, 51, 52, 53 and 54 read values
            // directly.
            input = values[0];
         }

         switch(mode) {
         case 0:
            LoginMenu.userName = input;
            break;
         case 1:
            LoginMenu.password = input;
            break;
         case 2:
            // The account form only switches to the login screen with a new state; the entered
            // values stay in the public values array.
            Game.setScreen(Game.STATE_LOGIN);
            LoginMenu.state = 11;
            break;
         case 3:
            LoginMenu.secondPassword = input;
            Game.setScreen(Game.STATE_LOGIN);
            LoginMenu.state = 12;
            break;
         case 6:
            Game.setScreen(Game.STATE_LOGIN);
            LoginMenu.state = 1;
            break;
         case 10:
            RoomScreen.nickname = input;
            break;
         case 11:
            try {
               // A number that fails to parse (too large for an int) is not sent; the numeric
               // check's text (1130) tells the user.
               number = Integer.valueOf(input);
               Game.net.sendNumber((byte)1, number);
            } catch (Exception e) {
               Game.showMessage(Game.text(1130));
            }
            break;
         case 12:
            try {
               // Same parse as mode 11 but sent with kind 0; an int overflow shows the numeric
               // error text instead.
               number = Integer.valueOf(input);
               Game.net.sendNumber((byte)0, number);
            } catch (Exception e) {
               Game.showMessage(Game.text(1130));
            }
            break;
         case 13:
            Game.net.sendMenuText(Companion.selectedId, input);
            break;
         case 14:
            // "/FPS" and "/PING" are typed commands that toggle on-screen counters and are never
            // sent as chat.
            if (input.equals("/FPS")) {
               Game.showFps = !Game.showFps;
               break;
            }

            if (input.equals("/PING")) {
               Game.showPing = !Game.showPing;
               break;
            }

            int channel = 0;
            // Maps the selected option label back to a channel id, so labels must match
            // buildActionChoices. Category 5 always uses channel 5. channelChoice is null when
            // buildActionChoices found no options, in which case getString throws here.
            if (ChatScreen.category != 5) {
               String option;
               if ((option = channelChoice.getString(channelChoice.getSelectedIndex())).equals(Game.text(0, 47))) {
                  channel = 1;
               } else if (option.equals(Game.text(0, 51))) {
                  channel = 2;
               } else if (option.equals(Game.text(0, 53))) {
                  channel = 3;
               } else if (option.equals(Game.text(0, 50))) {
                  channel = 4;
               } else if (option.equals(Game.text(0, 55))) {
                  channel = 7;
               }
            } else {
               channel = 5;
            }

            // per-channel minimum delay between messages, in seconds
            if ((channel != 2 || GameThread.now() - ChatScreen.lastTickTime >= (ChatScreen.limits[0] & 255) * 1000) && (channel != 5 || GameThread.now() - ChatScreen.lastTickTime >= (ChatScreen.limits[1] & 255) * 1000) && GameThread.now() - ChatScreen.lastTickTime >= (ChatScreen.limits[2] & 255) * 1000) {
               Game.net.sendChat(chatTargetId, (byte)channel, input);
               chatTargetId = 0;
               ChatScreen.keypadPath = "";
               // The send time is recorded only on success, so a blocked attempt does not restart
               // the wait.
               ChatScreen.lastTickTime = GameThread.now();
            } else {
               Game.showMessage(Game.text(1134));
            }
            break;
         case 18:
            // Both fields are kept in PageBrowser before being sent for the hero and the popup is
            // closed.
            PageBrowser.title = values[0];
            PageBrowser.text = values[1];
            Game.net.sendTitledText(Game.hero.entityId, PageBrowser.title, PageBrowser.text);
            Game.closePopup();
            break;
         case 19:
            Game.net.sendEntityText(Game.hero.entityId, input);
            break;
         case 22:
            try {
               // An offer above MapUnit.lastTotal is reset to 0 and a confirm box shows text 1040;
               // input that fails to parse leaves the previous offer unchanged without a message.
               ItemGrid.offerMoney = Integer.valueOf(values[0]);
               if (ItemGrid.offerMoney > MapUnit.lastTotal) {
                  ItemGrid.offerMoney = 0;
                  ItemGrid.showConfirm(Game.text(1040), 0);
               }
            } catch (Exception e) {
            }
            break;
         case 23:
            Game.net.sendCommand(input);
            break;
         case 24:
            MailScreen.recipientName = input;
            // Only a typed name is known here, so any previously chosen recipient id is dropped.
            MailScreen.recipientId = 0;
            break;
         case 25:
            MailScreen.pageLines = GameUtils.wrapText(input, 440, " ,.?!");
            break;
         case 26:
            try {
               // Input that fails to parse sets the amount to 0 rather than keeping the old one.
               MailScreen.goldAmount = Integer.valueOf(input);
            } catch (Exception e) {
               MailScreen.goldAmount = 0;
            }
            break;
         case 27:
            try {
               MailScreen.gemAmount = Integer.valueOf(input);
            } catch (Exception e) {
               MailScreen.gemAmount = 0;
            }
            break;
         case 28:
            // Sends the index of the selected reason with the text, then shows the confirmation
            // text 1133.
            Game.net.sendReport(reportChoice.getSelectedIndex(), input);
            Game.showNotice(Game.text(1133));
            break;
         case 51:
            if (values != null && values.length > 0) {
               Game.net.sendFields(values);
            }
            break;
         case 52:
            // Clears the stored ranking state first, so fields that the current mode does not set
            // keep their reset values in the request below.
            GameTables.resetState();
            if (values[0] != null) {
               GameTables.currentName = values[0].trim();
            }

            // Each popup index is converted by its GameTables mapping before it is stored; the
            // popups read here must match those appended for currentMode in showDialog, or they
            // are null.
            GameTables.stageIndex = (byte)primaryChoice.getSelectedIndex();
            GameTables.pageIndex = GameTables.mapAgeIndex(secondaryChoice.getSelectedIndex());
            if (GameTables.currentMode == 1 || GameTables.currentMode == 2) {
               GameTables.colIndex = GameTables.mapLevelIndex(tertiaryChoice.getSelectedIndex());
            }

            if (GameTables.currentMode == 2) {
               GameTables.phase = GameTables.mapTypeIndex(extraChoice.getSelectedIndex());
            } else if (GameTables.currentMode == 3) {
               GameTables.phase = GameTables.mapModeIndex(extraChoice.getSelectedIndex());
            }

            if (GameTables.currentMode == 2) {
               GameTables.subPhase = GameTables.mapSideIndex(finalChoice.getSelectedIndex());
            }

            Game.showLoading();
            Game.net.requestRanking(GameTables.currentMode, GameTables.currentName, GameTables.stageIndex, GameTables.rowIndex, 0, (byte)5, GameTables.colIndex, GameTables.phase, GameTables.subPhase, GameTables.pageIndex, -1);
            break;
         case 53:
            int count = Integer.parseInt(values[0]);
            int lower = Integer.parseInt(values[1]);
            int upper = Integer.parseInt(values[2]);
            // Repeats the OK range check; a range that fails it sends nothing.
            if (lower < upper || upper == 0) {
               Game.net.sendItemRange(ItemGrid.currentItem.typeId, count, lower, upper);
               break;
            }
            break;
         case 54:
            // The bid goes to the lot of the selected row, then the list that opened the bid is
            // requested again by menu type 11 or 14 so it shows the new price.
            int amount = Integer.parseInt(values[0]);
            int itemId = GameTables.lotIds[Game.rowIndex];
            Game.net.sendAmount(itemId, amount);
            if (PlayerMenu.lastMenuType == 11) {
               Game.net.requestRanking(GameTables.currentMode, GameTables.currentName, GameTables.stageIndex, GameTables.rowIndex, 0, (byte)5, GameTables.colIndex, GameTables.phase, GameTables.subPhase, GameTables.pageIndex, -1);
            } else if (PlayerMenu.lastMenuType == 14) {
               Game.net.requestBidList(0, (byte)5);
            }

            Game.showLoading();
            break;
         case 60:
            // Modes 60 to 63 return to the title screen in screen modes 7 to 10, in that order.
            Game.setScreen(Game.STATE_TITLE);
            MenuScreen.screenMode = 7;
            break;
         case 61:
            Game.setScreen(Game.STATE_TITLE);
            MenuScreen.screenMode = 8;
            break;
         case 62:
            Game.setScreen(Game.STATE_TITLE);
            MenuScreen.screenMode = 9;
            break;
         case 63:
            Game.setScreen(Game.STATE_TITLE);
            MenuScreen.screenMode = 10;
            break;
         default:
            break;
         }

      }
   }

   /**
    * Builds the chat channel popup and the recent-lines popup for mode 14. Each category lists its
    * own channel first so that it is selected by default; category 5 and any category without a
    * case get no options.
    */
   private static void buildActionChoices() {
      Vector options = new Vector();
      switch(ChatScreen.category) {
      case 0:
         options.addElement(Game.text(0, 51));
         options.addElement(Game.text(0, 47));
         options.addElement(Game.text(0, 53));
         options.addElement(Game.text(0, 50));
         break;
      case 1:
         options.addElement(Game.text(0, 47));
         options.addElement(Game.text(0, 51));
         options.addElement(Game.text(0, 53));
         options.addElement(Game.text(0, 50));
         break;
      case 2:
         options.addElement(Game.text(0, 51));
         options.addElement(Game.text(0, 47));
         options.addElement(Game.text(0, 53));
         options.addElement(Game.text(0, 50));
         break;
      case 3:
         options.addElement(Game.text(0, 53));
         options.addElement(Game.text(0, 47));
         options.addElement(Game.text(0, 51));
         options.addElement(Game.text(0, 50));
         break;
      case 4:
         options.addElement(Game.text(0, 50));
         options.addElement(Game.text(0, 47));
         options.addElement(Game.text(0, 51));
         options.addElement(Game.text(0, 53));
         break;
      case 6:
         options.addElement(Game.text(0, 51));
      }

      // Vector.removeElement compares with equals, so the team and guild labels are removed by
      // their text when the hero has no team or guild.
      if (!MapUnit.inTeam()) {
         options.removeElement(Game.text(0, 50));
      }

      if (Game.hero.guildId == 0) {
         options.removeElement(Game.text(0, 53));
      }

      // With no options neither popup is appended and no item listener is set; applyResult then
      // reaches channelChoice only outside category 5.
      if (options.size() == 0) {
         return;
      }

      String[] labels = new String[options.size()];

      for(int i = 0; i < options.size(); ++i) {
         labels[i] = (String)options.elementAt(i);
      }

      channelChoice = new ChoiceGroup(Game.text(1135), ChoiceGroup.POPUP, labels, null);
      form.append(channelChoice);
      int j;
      String[] recent;
      // The recent-lines list holds recent chat lines plus the fixed phrases, capped at 10. For
      // example, 12 recent lines and 3 phrase codes give 10 slots: recent lines fill slots 0 to 6
      // and phrases 0, 1 and 2 go into slots 9, 8 and 7.
      int count = (recent = ChatScreen.getRingEntries(ChatScreen.chatLists[2], ChatScreen.chatStarts[2], ChatScreen.chatCounts[2], ChatScreen.chatWrapped[2])).length + ChatScreen.labelCodes.length;
      if (count > 10) {
         count = 10;
      }

      String[] entries = new String[count];

      for(j = 0; j < count - ChatScreen.labelCodes.length; ++j) {
         entries[j] = recent[j];
      }

      // fixed labels fill the list from the end
      int slot = count - 1;

      for(int k = 0; k < ChatScreen.labelCodes.length; --slot) {
         entries[slot] = Game.text(0, ChatScreen.labelCodes[k]);
         ++k;
      }

      recentChoice = new ChoiceGroup(Game.text(1136), ChoiceGroup.POPUP, entries, null);
      form.append(recentChoice);
      // Registers the listener so that choosing a recent line copies it into the chat field.
      form.setItemStateListener(listener);
   }

   /**
    * Adds each line of the chat history to the form as text after formatting it with
    * ChatScreen.formatEntry; a null array adds nothing.
    */
   private static void appendLines(String[] lines) {
      if (lines == null) {
         return;
      } else {
         for(int i = 0; i < lines.length; ++i) {
            form.append(ChatScreen.formatEntry(lines[i]) + "\n");
         }

      }
   }

   /**
    * Only a change in the recent-lines popup acts here, replacing the whole chat field with the
    * chosen entry.
    */
   public final void itemStateChanged(Item item) {
      if (item == recentChoice) {
         inputFields[0].setString(recentChoice.getString(recentChoice.getSelectedIndex()));
      }

   }
}
