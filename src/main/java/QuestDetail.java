/**
 * A plain data holder; questId and npcId keep their Java defaults, and every other field is set
 * explicitly.
 */
public final class QuestDetail {
    public short questId;
    public byte npcId;
    public int typeAndState;
    public byte spare;
    public String questName;
    public String npcName;
    public String ownerName;
    public String info;
    public short mapId;
    public short posX;
    public short posY;
    public int experience;
    public int money;
    public int timesCompleted;
    public int minLevel;
    public int bonus;
    public int attempts;
    public int rank;
    
    /**
     * The four strings start as "" rather than null, so they can be read or concatenated before
     * any value is assigned; the explicit zeros restate Java's defaults for the numeric fields.
     */
    QuestDetail() {
        this.typeAndState = 0;
        this.spare = 0;
        this.questName = "";
        this.npcName = "";
        this.ownerName = "";
        this.info = "";
        this.mapId = 0;
        this.posX = 0;
        this.posY = 0;
        this.experience = 0;
        this.money = 0;
        this.timesCompleted = 0;
        this.minLevel = 0;
        this.bonus = 0;
        this.attempts = 0;
        this.rank = 0;
    }
}
