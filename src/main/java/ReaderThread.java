import javax.microedition.io.SocketConnection;

/**
 * Reader thread of a ServerConnection: marks the connection active and reads packets until the
 * connection fails or is closed. A reconnect opens a new socket with a new reader, so this one
 * also stops once its socket has been replaced.
 */
final class ReaderThread extends Thread {

    private final ServerConnection connection;

    ReaderThread(ServerConnection connection) {
        this.connection = connection;
    }

    public final void run() {
        ServerConnection c = this.connection;
        // Captured once, so the loop ends for this reader when a reconnect swaps c.socket.
        SocketConnection socket = c.socket;
        // Sets again the flag that closeSocket clears before each reconnect.
        c.active = true;
        while (c.active && c.state != 3 && c.socket == socket) {
            c.readPacket();
        }
    }
}
