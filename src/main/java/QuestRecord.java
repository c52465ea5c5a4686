/**
 * One line of the quest record list (Quest.activeQuests); the full record is requested by id.
 */
public final class QuestRecord {
    int id;
    // the number shown in the list
    int number;
    /**
     * Starts as an empty string rather than null.
     */
    String detail = "";
    // low 16 bits: quest type; high bits: status
    int typeAndState;
    // list order (GameUtils sort modes 1 and 6)
    int sortKey;
}
