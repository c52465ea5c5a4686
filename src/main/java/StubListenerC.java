final class StubListenerC implements Marker {
    /**
     * The handler is accepted but not kept, and this class adds no members.
     */
    StubListenerC(PacketHandler packetHandler) {
    }
}
