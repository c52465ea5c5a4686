public final class Item3 {
    public String   name;

    public String   text;

    /** 物品唯一标示 */
    public int      index;

    /** 物品内容 */
    public String   value;

    // 物品数量
    public int      count;

    public byte     type;

    public int level;

    /** 该物品是否是特殊类型的物品 */
    final boolean isSpecialType() {

        if (type == 3) {
            return true;
        } else {
            return false;
        }

    }

}
