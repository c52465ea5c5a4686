final class StubListenerB implements Marker {
    /**
     * The handler is accepted but not kept, and this class adds no members.
     */
    StubListenerB(PacketHandler packetHandler) {
    }
}
