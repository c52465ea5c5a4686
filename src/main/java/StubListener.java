final class StubListener implements Marker {
    /**
     * The handler is accepted but not kept, and this class adds no members.
     */
    StubListener(PacketHandler packetHandler) {
    }
}
