/**
 * Holds one command entry: a label, a kind byte and an extra int, plus choices and a level from
 * the second constructor, which always sets kind to 1; hasType just compares kind with its
 * argument.
 */
final class GameCommand {
    String label;
    String[] choices;

    byte level;
    byte kind;
    int extra;
    

    /**
     * 普通指令,用于非内部命令
     */
    GameCommand(String label, byte kind, int extra) {
        // 构造指令
        this.label = label;
        this.kind = kind;
        this.extra = extra;
    }

    /**
     * 内部指令，带有可选项
     */
    GameCommand(String label, String[] choices, int extra, int level) { 
        // 构造指令
        this.label = label;
        this.choices = choices;
        this.level = (byte) level;
        this.extra = extra;
        this.kind = 1;

    }

    final boolean hasType(byte type) {
        if (kind == type) {
            return true;
        } else {
            return false;
        }
    }

}
