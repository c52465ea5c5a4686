/**
 * A plain data holder; kind and rarity keep their Java defaults, and every other field is set
 * explicitly.
 */
public final class Item2 {
    public short kind;
    public byte rarity;
    public int price;
    public byte level;
    public String label;
    public String description;
    public String iconName;
    public short minStat;
    public short maxStat;
    public short extraStat;
    public int stackCount;
    public int hitPoints;
    public int manaCost;
    public int attack;
    public int defense;
    public int speed;
    public int weight;
    
    Item2() {
        this.price = 0;
        this.level = 0;
        // Text fields start as empty strings, not null, so they can be used without a null check.
        this.label = "";
        this.description = "";
        this.iconName = "";
        this.minStat = 0;
        this.maxStat = 0;
        this.extraStat = 0;
        this.stackCount = 0;
        this.hitPoints = 0;
        this.manaCost = 0;
        this.attack = 0;
        this.defense = 0;
        this.speed = 0;
        this.weight = 0;
    }
}
