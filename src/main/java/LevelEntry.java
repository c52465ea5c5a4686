/**
 * An element that GameUtils sort mode 7 orders by its level bits.
 */
interface LevelEntry {
    /**
     * The value GameUtils sort mode 7 compares to order these elements.
     */
    int getLevelBits();
}
