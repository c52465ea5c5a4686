/**
 * Sends the JSON LOGIN reply down the same account-result path as a binary ACCOUNT_RESULT.
 */
final class LoginReplyHandler implements JsonReplyHandler {
    private final PacketHandler net;

    /**
     * The handler of the JSON LOGIN (AccountRequests.open) reply: its result is applied as the
     * account result of pending action 3.
     */
    LoginReplyHandler(PacketHandler packetHandler) {
        this.net = packetHandler;
    }

    public void handle(JsonValue message) throws JsonException {
        // Pending action 3 is LOGIN's (code 103 minus 100), so this reply reaches the same result
        // screens as ACCOUNT_RESULT action 3.
        this.net.applyJsonResult(3, message);
    }
}
