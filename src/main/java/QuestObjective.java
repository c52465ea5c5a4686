/**
 * Data holder for one quest objective; the constructor keeps only kind, not the quest.
 */
public final class QuestObjective {
    public String label = "";
    public int targetId = -1;
    public int progress = -1;
    public int required = -1;
    public boolean selected = false;
    public byte kind;

    QuestObjective(Quest quest, byte kind) {
        this.kind = kind;
    }
}
