final class RegisterReplyHandler implements JsonReplyHandler {
    private final PacketHandler net;

    /**
     * The handler of the JSON REG (AccountRequests.openSecure) reply: its result is applied as the
     * account result of pending action 1.
     */
    RegisterReplyHandler(PacketHandler packetHandler) {
        this.net = packetHandler;
    }

    public void handle(JsonValue message) throws JsonException {
        // Passes the whole JSON reply on; this handler keeps no state of its own.
        this.net.applyJsonResult(1, message);
    }
}
