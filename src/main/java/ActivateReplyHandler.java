final class ActivateReplyHandler implements JsonReplyHandler {
    private final PacketHandler net;

    /**
     * The handler of the JSON ACTIVE (AccountRequests.send) reply: its result is applied as the
     * account result of pending action 4.
     */
    ActivateReplyHandler(PacketHandler packetHandler) {
        this.net = packetHandler;
    }

    /**
     * The message is passed on unchanged, and any JsonException from applyJsonResult reaches the
     * caller.
     */
    public void handle(JsonValue message) throws JsonException {
        this.net.applyJsonResult(4, message);
    }
}
