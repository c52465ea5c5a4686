/*
 * Persists game state in seven records of one MIDP record store. Record ids 1 to 6 hold the login
 * name and password, slot locks, menu selections, chat settings, the last room and flag bytes; id
 * 7 and any other id fall to the default case, where nothing is read or written. ensureRecords
 * runs first: it rebuilds the store when it does not hold exactly seven records and writes
 * defaults into records 3, 4 and 5. syncRecord then either writes the current static fields into a
 * record or reads a record back into them, with recordExists guarding reads so an empty record is
 * never parsed. Each call opens and closes the store itself, and failures close it through
 * closeAfterFailure.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

final class SaveStore {
    /**
     * Makes sure the store has exactly seven records. Record ids in a MIDP store start at 1, so a
     * fresh store gets ids 1 to 7, matching syncRecord's slots. A store with any other non-zero
     * count is deleted and recreated rather than patched, which discards every saved value.
     * Exceptions are swallowed, so a failure leaves the store as it was at that point.
     */
    static void ensureRecords() {
        try {
            RecordStore rs = RecordStore.openRecordStore("TDOL10006", true);
            int recordCount;
            if ((recordCount = rs.getNumRecords()) != 7) {
                if (recordCount != 0) {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("TDOL10006");
                    rs = RecordStore.openRecordStore("TDOL10006", true);
                }
                // Adds empty records so that later setRecord calls on ids 1 to 7 find an existing
                // record.
                for (int i = 0; i < 7; i++) {
                    rs.addRecord(new byte[0], 0, 0);
                }
                // Writes defaults into records 3 to 5 from the current static fields. Records 1, 2
                // and 6 stay empty, so syncRecord returns false on reading them until they are
                // first written.
                syncRecord(true, 3);
                syncRecord(true, 4);
                syncRecord(true, 5);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * An empty record, a null result or any exception counts as absent.
     */
    private static boolean recordExists(int slot) {
        boolean result = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("TDOL10006", true);
            if (rs.getRecordSize(slot) == 0 || rs.getRecord(slot) == null) {
                result = false;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            result = false;
            // an invalid record id still closes the store
            closeAfterFailure(rs);
        }
        return result;
    }

    /** Closes a store that a failure left open; one never opened (null) is skipped. */
    private static void closeAfterFailure(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the record chosen by slot when writing is true, or reads it into static fields of
     * other classes when writing is false. A read of an absent record returns false without
     * opening the store. Otherwise the method returns true when the chosen case finished without
     * an exception; a write to an id with no case also returns true.
     */
    static boolean syncRecord(boolean writing, int slot) {
        if (writing || recordExists(slot)) {
            boolean ok = true;
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("TDOL10006", true);
                switch (slot) {
                    case 1: {
                        if (writing) {
                            ByteArrayOutputStream buf = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(buf);
                            byte[] b;
                            try {
                                // 65535 marks the scrambled format
                                out.writeInt(65535);
                                // Name bytes are stored after passing through Game.scramble, with
                                // a one-byte length prefix; the read path runs the same
                                // Game.scramble on the stored bytes to rebuild the text.
                                b = Game.scramble(LoginMenu.userName.getBytes());
                                out.writeByte(b.length);
                                out.write(b, 0, b.length);
                                out.writeBoolean(LoginMenu.rememberLogin);
                                b = Game.scramble(LoginMenu.password.getBytes());
                                out.writeByte(b.length);
                                out.write(b, 0, b.length);
                                // The stored counter is one more than the in-memory saveCount, and
                                // a later read loads that incremented value back into saveCount.
                                out.writeInt(LoginMenu.saveCount + 1);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            rs.setRecord(slot, buf.toByteArray(), 0,
                                    buf.toByteArray().length);
                            buf.close();
                            out.close();
                        } else {
                            ByteArrayInputStream buf = new ByteArrayInputStream(
                                    rs.getRecord(slot));
                            DataInputStream in = new DataInputStream(buf);
                            try {
                                // The first int decides the format: 65535 means the scrambled
                                // layout written above, and any other value makes the record be
                                // re-read from its start in the plain UTF layout.
                                int version = in.readInt();
                                if (version == 65535) {
                                    int len = in.readByte();
                                    byte[] b = new byte[len];
                                    in.read(b, 0, len);
                                    // A name already held in memory wins. The new String is always
                                    // a distinct object, so whenever old is non-null the decoded
                                    // name is replaced by old again; the decoded value is kept
                                    // only when no name was loaded.
                                    String old = LoginMenu.userName;
                                    LoginMenu.userName = new String(Game.scramble(b));
                                    if (old != null && old != LoginMenu.userName) {
                                        LoginMenu.userName = old;
                                    }
                                    LoginMenu.rememberLogin = in.readBoolean();
                                    len = in.readByte();
                                    b = new byte[len];
                                    in.read(b, 0, len);
                                    // Same rule for the password: a non-null password already in
                                    // memory is kept.
                                    old = LoginMenu.password;
                                    LoginMenu.password = new String(Game.scramble(b));
                                    if (old != null && old != LoginMenu.password) {
                                        LoginMenu.password = old;
                                    }
                                    LoginMenu.saveCount = in.readInt();
                                    // This break leaves the whole switch, skipping the plain-text
                                    // branch below, and goes on to close the store.
                                    break;
                                }
                                // older plain-text format
                                buf.close();
                                in.close();
                                buf = new ByteArrayInputStream(rs.getRecord(slot));
                                in = new DataInputStream(buf);
                                LoginMenu.userName = in.readUTF();
                                LoginMenu.rememberLogin = in.readBoolean();
                                LoginMenu.password = in.readUTF();
                                LoginMenu.saveCount = in.readInt();
                            } catch (Exception e) {}
                        }
                    } break;

                    case 2:
                        if (writing) {
                            // Record 2 mirrors RoomScreen.slotLocked byte for byte.
                            rs.setRecord(slot, RoomScreen.slotLocked, 0,
                                    RoomScreen.slotLocked.length);
                        } else {
                            // Reading copies into the existing slotLocked array, so the array must
                            // be at least as long as the record; otherwise getRecord throws and
                            // syncRecord returns false.
                            rs.getRecord(slot, RoomScreen.slotLocked, 0);
                        }
                        break;

                    case 3:
                        if (writing) {
                            rs.setRecord(slot, MenuScreen.loadSelections(), 0,
                                    MenuScreen.loadSelections().length);
                        } else if (rs.getRecord(slot).length == MenuScreen.orderIndices.length) {
                            MenuScreen.storeSelections(rs.getRecord(slot));
                        } else {
                            // The nested call opens the store again while this call still holds it
                            // open, and the outer read still returns true although nothing was
                            // loaded.
                            syncRecord(true, 3);
                        }
                        break;

                    case 4:
                        if (writing) {
                            rs.setRecord(slot, MenuScreen.chatSettings, 0,
                                    MenuScreen.chatSettings.length);
                        } else {
                            // Copied into the existing chatSettings array, with the same size rule
                            // as record 2.
                            rs.getRecord(slot, MenuScreen.chatSettings, 0);
                        }
                        break;

                    case 5: {
                        if (writing) {
                            ByteArrayOutputStream buf = new ByteArrayOutputStream();
                            DataOutputStream out = new DataOutputStream(buf);
                            try {
                                // The write order (int, UTF, int, byte) must match the read order
                                // below, because the record carries no field tags.
                                out.writeInt(RoomScreen.roomId);
                                out.writeUTF(RoomScreen.roomName);
                                out.writeInt(LoginMenu.extraValues[1]);
                                // Only the low eight bits of extraValues[2] are stored, and
                                // reading sign-extends them, so 200 comes back as -56.
                                out.writeByte(LoginMenu.extraValues[2]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            rs.setRecord(slot, buf.toByteArray(), 0,
                                    buf.toByteArray().length);
                            buf.close();
                            out.close();
                        } else {
                            ByteArrayInputStream buf = new ByteArrayInputStream(
                                    rs.getRecord(slot));
                            DataInputStream in = new DataInputStream(buf);
                            // A read failure, including a record shorter than these four fields,
                            // goes to the outer catch and returns false. Fields read before the
                            // failure keep their new values.
                            RoomScreen.roomId = in.readInt();
                            RoomScreen.roomName = in.readUTF();
                            LoginMenu.extraValues[1] = in.readInt();
                            LoginMenu.extraValues[2] = in.readByte();
                        }
                    } break;

                    case 6:
                        if (writing) {
                            rs.setRecord(slot, LoginMenu.flagBytes, 0,
                                    LoginMenu.flagBytes.length);
                        } else {
                            rs.getRecord(slot, LoginMenu.flagBytes, 0);
                            // Only byte 0 is interpreted here; useAltAddress becomes true after
                            // every successful copy, whatever the flags hold.
                            Game.wapMode = LoginMenu.flagBytes[0] == 1;
                            RoomScreen.useAltAddress = true;
                        }
                        break;

                    default:
                        break;
                }
                rs.closeRecordStore();
            } catch (Exception e) {
                ok = false;
                // a failed read or write still closes the store
                closeAfterFailure(rs);
            }
            return ok;
        }
        return false;
    }
}
