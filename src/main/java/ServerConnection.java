/*
 * A thread that owns one socket to the server. Its run loop moves between state 0, opening (1),
 * connected (2) and error (3), sending at most one queued outgoing packet every 100 ms while
 * connected. readPacket reads one framed packet per call into inbox, which callers drain with
 * pollPacket. sendBytes queues a copy into outbox for the loop to send. Both queues are Vectors
 * locked on themselves, because the loop, the reader and callers share them. When cipherEnabled is
 * decided at open time, a position-keyed additive cipher is applied in both directions.
 */
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ServerConnection extends Thread {

    String url;
    int state;
    private String[] alternateUrls;
    private int urlIndex;
    boolean retry;
    int retryCount;
    boolean running;
    SocketConnection socket;
    private DataInputStream input;
    boolean cipherEnabled = false;
    private OutputStream output;
    /**
     * FIFO of received packets with their 4-byte header still in front. Sync packets are kept out
     * of it.
     */
    private Vector inbox = new Vector();
    private Vector outbox = new Vector();
    // khóa 256 byte (placeholder)
    private static byte[] cipherKey = new byte[256];
    boolean active;
    private ReaderThread readerThread;


    public static int readLength(byte[] header) {
        // The first two header bytes are the packet length. With the cipher on, the value is
        // masked to 0..65535. Without it, the short cast makes values above 32767 negative. Either
        // way, readPacket casts it back to short.
        if (Game.net.connection.cipherEnabled) {
            return GameUtils.readShort(header, 0) & 65535;
        }

        return ((short)((((header[0] & 255)) << 8) | (header[1] & 255)));
    }

    public static int readCode(byte[] header) {
        // Bytes 2 and 3 hold the packet code, decoded the same way as the length. Both readers
        // check the current Game.net connection rather than a given instance.
        if (Game.net.connection.cipherEnabled) {
            return GameUtils.readShort(header, 2) & 65535;
        }

        return ((short)((((header[2] & 255)) << 8) | (header[3] & 255)));
    }

    ServerConnection(String url, boolean retry, String[] alternateUrls) {
        super();
        this.retry = retry;
        this.url = url;
        this.state = 0;
        this.running = false;
        this.retryCount = 0;
        this.alternateUrls = alternateUrls;
        this.urlIndex = 0;
        // The thread starts at once, so every field must be set before this call.
        this.start();
    }


    final void readPacket() {
        int value;
        if (this.input == null) {
            return;
        }

        try {
            byte[] header = new byte[4];
            int pos = 0;
            while (pos < 4) {
                // The header is read one byte at a time. End of stream (-1) moves the thread to
                // the error state, and each byte received refreshes Game.net.startTime.
                value = this.input.read();
                if (!this.active) {
                    return;
                }

                if (value == -1) {
                    this.state = 3;
                    return;
                }

                header[pos] = ((byte)value);
                ++pos;
                if (Game.net != null) {
                    Game.net.startTime = GameThread.now();
                }
            }

            // The whole header is deciphered first (mode 2) so the length can be read. The body
            // pass below (mode 3) then skips those 4 already-decoded bytes.
            this.applyCipher(header, 4, 2);
            short length = ((short)ServerConnection.readLength(header));
            short code = ((short)ServerConnection.readCode(header));
            // The length counts the header, so 4 means a header-only packet. Anything shorter,
            // including lengths above 32767 that turned negative through the short cast, is
            // treated as a failure.
            if (length < 4) {
                this.state = 3;
                return;
            }

            byte[] packet;
            if (length > 4) {
                packet = new byte[length];
                System.arraycopy(header, 0, packet, 0, 4);
                for (int i = 4; i < length && this.active; ++i) {
                    value = this.input.read();
                    if (!this.active) {
                        return;
                    }

                    if (value == -1) {
                        this.state = 3;
                        return;
                    }

                    if (Game.net != null) {
                        Game.net.startTime = GameThread.now();
                    }

                    packet[i] = ((byte)value);
                }
            }
            else {
                packet = header;
            }

            if (!this.active) {
                return;
            }

            this.applyCipher(packet, packet.length, 3);
            // Gói đồng bộ thời gian: tính độ trễ so với timestamp của server.
            if (code == -257 && length == 8) {
                int sentTime = GameUtils.readInt(packet, 4);
                long now = GameThread.now();
                // Delay is the low 32 bits of the local clock minus the server stamp, clamped at
                // 0. For example, 1050 - 1000 gives 50. The packet is consumed here and never
                // reaches inbox.
                int delay = ((int)now) - sentTime;
                if (delay < 0) {
                    delay = 0;
                }

                Game.serverTimeOffset = delay;
                Game.lastSyncTime = now;
                return;
            }

            synchronized (this.inbox) {
                this.inbox.addElement(packet);
            }
            return;
        }
        catch (Exception ex) {
            this.state = 3;
        }

        return;
    }

    public final void run() {
        running = true;

        while (running) {
            switch (state) {
                case 0: { // idle
                    state = 1;
                    break;
                }
                case 1: { // open socket
                    try {

                        // Closes the previous attempt's socket before reopening.
                        if (socket != null) {
                            try {
                                socket.close();
                            }
                            catch (Exception ex) {
                            }

                            socket = null;
                            input = null;
                            output = null;
                        }

                        // Clears both queues so packets from a failed attempt are neither
                        // delivered nor resent.
                        synchronized (inbox) {
                            inbox.removeAllElements();
                        }

                        synchronized (outbox) {
                            outbox.removeAllElements();
                        }

                        closeSocket();
                        socket = ((SocketConnection) Connector.open(url, Connector.READ_WRITE, false));
                        if (socket != null) {
                            // Decided again on each open, which keeps readLength and readCode
                            // decoding in step with the current socket.
                            if ((Game.wapMode) && (RoomScreen.useAltAddress)) {
                                cipherEnabled = false;
                            } else {
                                cipherEnabled = true;
                            }

                            socket.setSocketOption(SocketConnection.KEEPALIVE, 0);
                            // DELAY 0 turns off the small-packet delay. LINGER is set to 5.
                            socket.setSocketOption(SocketConnection.DELAY, 0);
                            socket.setSocketOption(SocketConnection.LINGER, 5);
                            input = socket.openDataInputStream();
                            output = socket.openOutputStream();
                            if (Game.net != null) {
                                Game.net.startTime = GameThread.now();
                            }

                            // A fresh ReaderThread is started for every socket opened.
                            readerThread = new ReaderThread(this);
                            readerThread.start();

                            state = 2;
                            Game.lastPingTime = 0L;
                            Game.lastSyncTime = 0L;

                            break;
                        }
                        state = 3;
                    } catch (Exception ex) {
                        state = 3;
                    }
                    break;
                }
                case 2: { // packet
                    // One packet per pass followed by a 100 ms sleep, so the outbox drains at most
                    // about ten packets a second.
                    byte[] packet = pollOutbox();

                    try {
                        if (packet != null) {
                            output.write(packet, 0, packet.length);
                            output.flush();
                        }

                        Thread.sleep(100L);
                    } catch (Exception ex) {
                        state = 3;
                    }
                    break;
                }
                case 3: { // error
                    closeSocket();
                    // With retry on, the same url is retried every second without limit, counting
                    // attempts. Otherwise urlIndex moves through alternateUrls: with two entries,
                    // index 1 is tried once and then the loop stops.
                    if (retry) {
                        state = 1;
                        retryCount++;
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ex) {
                        }
                    } else if ((alternateUrls != null)
                            && (urlIndex < alternateUrls.length - 1)) {
                        state = 1;
                        url = alternateUrls[(++urlIndex)].trim();
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ex) {
                        }
                    } else {
                        running = false;
                    }
                    break;
                }
            }
        }

        closeSocket();
        readerThread = null;
        running = false;
    }

    /**
     * Dừng đọc gói và bỏ thread đọc.
     */
    public final void closeSocket() {
        active = false;
        readerThread = null;
    }

    public final void markFailed() {
        // The next pass of run then goes through the retry, alternate-url or stop handling.
        state = 3;
    }

    /**
     * Trả về true nếu đã kết nối và cipher đang bật.
     */
    public final boolean isReady() {
        // A connection opened with the cipher off never reports ready.
        if (state == 2 && cipherEnabled) {
            return true;
        }
        return false;
    }


    public final int getRetryCount() {
        return retryCount;
    }


    public final boolean hasFailed() {
        if (state == 3) {
            return true;
        }
        return false;
    }


    public final byte[] pollPacket() {
        // Returns the oldest received packet, or null when none is queued.
        synchronized (inbox) {
            if (inbox.isEmpty()) {
                return null;
            }
            byte[] packet = (byte[]) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return packet;
        }
    }


    private byte[] pollOutbox() {
        synchronized (outbox) {
            if (outbox.isEmpty()) {
                return null;
            }
            byte[] packet = (byte[]) outbox.elementAt(0);
            outbox.removeElementAt(0);
            return packet;
        }
    }

    /**
     * Đưa packet vào outbox; thread sẽ gửi đi.
     * Copy bytes để cipher không sửa dữ liệu gốc.
     *
     * @param packet packet bytes
     * @param length số bytes cần gửi
     * @return true nếu packet đã được đưa vào outbox
     */
    public final boolean sendBytes(byte[] packet, int length) {
        // Rejects the packet unless connected, the length fits inside the array and the output
        // stream exists.
        if (state != 2) {
            return false;
        }

        if (packet == null) {
            return false;
        }

        if (length > packet.length) {
            return false;
        }
        if (output == null) {
            return false;
        }

        try {
            byte[] copy = new byte[length];
            System.arraycopy(packet, 0, copy, 0, length);
            // Enciphering happens at queue time, so key positions restart at 0 for every packet.
            // Any exception marks the connection failed.
            this.applyCipher(copy, length, 1);
            synchronized (this.outbox) {
                this.outbox.addElement(copy);
            }

            return true;
        }
        catch (Exception ex) {
            this.state = 3;
            return false;
        }
    }


    private boolean applyCipher(byte[] data, int length, int mode) {
        // Returns false and leaves the data unchanged when the cipher is off or the mode is
        // unknown.
        if (!this.cipherEnabled) {
            return false;
        }

        switch (mode) {
            // Mode 1 adds the key byte for each position when sending. Modes 2 and 3 subtract it,
            // so byte wraparound undoes mode 1. Position 300, for example, uses key[44] in every
            // mode.
            case 1: {
                int i = 0;
                while (i < length) {
                    data[i] += ServerConnection.cipherKey[i & 255];
                    ++i;
                }

                return true;
            }

            case 2: {
                int i = 0;
                while (i < length) {
                    data[i] -= ServerConnection.cipherKey[i & 255];
                    ++i;
                }

                return true;
            }

            case 3: {
                int i = 4;
                while (i < length) {
                    data[i] -= ServerConnection.cipherKey[i & 255];
                    ++i;
                }

                return true;
            }

            default: {
                return false;
            }
        }
    }
}
