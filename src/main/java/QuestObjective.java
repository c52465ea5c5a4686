public final class QuestObjective {
    public String label = "";
    public int count = -1;
    public int maxCount = -1;
    public int index = -1;
    public boolean selected = false;
    public byte kind2;

    /**
     * The quest argument is accepted but not kept; only the kind is stored.
     */
    QuestObjective(Quest quest, byte kind2) {
        this.kind2 = kind2;
    }
}
