/** 数据统计,用于统计玩家的数据 */
public final class StatusReport {

    /**
     * Bit mask choosing which fields buildReport writes; each bit tested by isFlagSet adds one
     * field.
     */
    public static int      enabledFlags;

    /**
     * A value of 1 writes both field sections, 2 writes only the second, and any other value gives
     * an empty report.
     */
    public static int      mode;

    private static long    startTime = 0;

    private static long    lastTime  = 0;

    private static boolean disabled  = false;

    /**
     * Nine counters that buildReport reports and reset zeroes.
     */
    public static int[]    counters  = new int[9];

    /**
     * Both slot arrays hold distinct nonzero ids packed from the front; 0 marks a free slot.
     */
    private static int[]   shortSlots = new int[4];
    private static int[]   longSlots = new int[20];

    public static boolean  running   = false;

    /**
     * Sets mode and flags and marks the report as running; counters and slots are left as they
     * are, and only reset clears them.
     */
    public static void start(int reportMode, int reportFlags) {
        startTime = 0;
        lastTime = 0;

        mode = reportMode;
        enabledFlags = reportFlags;

        running = true;
    }

    /**
     * Appends each enabled field followed by a comma, in a fixed order. Case 1 has no break, so
     * after its own fields it runs on into the case 2 fields. Example: mode 2 with flags 128|512
     * gives "<playerId>,<date time>,".
     */
    public static String buildReport() {
        StringBuffer stringBuffer = new StringBuffer(150);

        switch (mode) {
        case 1:
            if (isFlagSet(1)) {
                stringBuffer.append(Integer.toString(Counter.value) + ",");
            }

            if (isFlagSet(2)) {
                stringBuffer.append(Game.channel + ",");
            }

            if (isFlagSet(4)) {
                stringBuffer.append(Integer.toString(10400) + ",");
            }
            if (isFlagSet(8)) {
                stringBuffer.append(Integer.toString(7) + ",");
            }

            // 房间
            if (isFlagSet(16)) {
                stringBuffer.append(RoomScreen.currentRoom.name + ",");
            }
            if (isFlagSet(32)) {
                stringBuffer.append(Integer.toString(LoginMenu.stats[0]) + ",");
            }

            // 本机地址
            String address = "";
            // If the local address can't be read, the stack trace is printed and flag 64 still
            // writes an empty field, ",".
            try {
                address = Game.net.connection.socket.getLocalAddress();
            } catch (Exception ex) {

                ex.printStackTrace();
            } finally {
                if (isFlagSet(64)) {
                    stringBuffer.append(address + ",");
                }

            }

        // Mode 2 starts here; mode 1 also reaches this point.
        case 2:
            if (isFlagSet(128)) {
                stringBuffer.append(LoginMenu.playerId + ",");
            }

            if (isFlagSet(256)) {
                // With no hero, each hero field writes nothing at all, not even the comma, so the
                // fields after it move left.
                stringBuffer.append(Game.hero == null ? "" : Game.hero.name + ",");
            }
            // 时间串
            if (isFlagSet(512)) {
                stringBuffer.append(GameUtils.formatDateTime(GameThread.now()) + ",");
            }

            if (isFlagSet(1024)) {
                stringBuffer.append(Integer.toString(MenuScreen.getStored(0)) + ",");
            }

            if (isFlagSet(2048)) {
                stringBuffer.append(Integer.toString(MenuScreen.getStored(3)) + ",");
            }
            if (isFlagSet(4096)) {
                stringBuffer.append(Integer.toString(MenuScreen.getStored(5)) + ",");
            }
            if (isFlagSet(8192)) {
                stringBuffer.append(Integer.toString(MenuScreen.getStored(4)) + ",");
            }
            if (isFlagSet(16384)) {
                stringBuffer.append(Integer.toString(MenuScreen.getStored(6)) + ",");
            }
            if (isFlagSet(32768)) {
                stringBuffer.append(Integer.toString(MenuScreen.getStored(1)) + ",");
            }

            if (isFlagSet(65536)) {
                stringBuffer.append(Game.hero == null ? "" : Integer.toString(Game.hero.tier) + ",");
            }

            if (isFlagSet(131072)) {
                stringBuffer.append(Game.hero == null ? "" : Integer.toString(Game.hero.level) + ",");
            }

            if (isFlagSet(262144)) {
                stringBuffer.append(Game.hero == null ? "" : Integer.toString(Game.hero.experience) + ",");
            }

            if (isFlagSet(524288)) {
                stringBuffer.append(Integer.toString(counters[0]) + ",");
            }

            if (isFlagSet(1048576)) {
                stringBuffer.append(Integer.toString(counters[1]) + ",");
            }

            if (isFlagSet(2097152)) {
                stringBuffer.append(Integer.toString(counters[2]) + ",");
            }
            if (isFlagSet(4194304)) {
                stringBuffer.append(Integer.toString(counters[3]) + ",");
            }
            if (isFlagSet(4194304)) { {
                stringBuffer.append(Integer.toString(counters[5]) + ",");
            }

            }
            if (isFlagSet(8388608)) {
                stringBuffer.append(Integer.toString(counters[7]) + ",");
            }
            if (isFlagSet(16777216)) {
                stringBuffer.append(Integer.toString(counters[4]) + ",");
            }
            if (isFlagSet(33554432)) {
                stringBuffer.append(Integer.toString(counters[6]) + ",");
            }
            if (isFlagSet(67108864)) {
                stringBuffer.append(Integer.toString(counters[8]) + ",");
            }
            if (isFlagSet(134217728)) {
                stringBuffer.append(Integer.toString(MapUnit.coins) + ",");
            }
            if (isFlagSet(268435456)) {
                stringBuffer.append(Integer.toString(Game.guildId) + ",");
            }
            // 可用内存
            long freeKB = Runtime.getRuntime().freeMemory() / 1024;
            // Free heap in KB is read whether or not its flag is set.
            if (isFlagSet(536870912)) {
                stringBuffer.append(Long.toString(freeKB) + ",");
            }
            // 图片缓存占用比率
            if (isFlagSet(1073741824)) {
                // Share of the image cache in use as a whole percent, rounded down: 30 of 120
                // gives 25. A capacity of 0 throws ArithmeticException.
                stringBuffer.append(Integer.toString(ImageCache.count * 100
                        / ImageCache.capacity)
                        + ",");
            }
            // Integer.MIN_VALUE is the top bit, and it always writes "0,".
            if (isFlagSet(Integer.MIN_VALUE)) {
                stringBuffer.append(Long.toString(0L) + ",");
            }
        }
        return stringBuffer.toString();
    }

    // 记录一个不重复的编号
    public static void addSlot(int slot) {
        // Scans front to back: a match stops without change, the first free slot takes the id, and
        // when all four slots are full the id is dropped. Because 0 equals a free slot, addSlot(0)
        // does nothing.
        for (int i = 0; i < shortSlots.length; i++) {
            if (shortSlots[i] == slot) {
                // 已经存在
                break;
            } else if (shortSlots[i] == 0) {
                shortSlots[i] = slot;
                break;
            }
        }

    }

    /**
     * Counts filled slots up to the first 0, which with front packing equals the number stored.
     */
    public static byte slotCount() {
        byte count = 0;
        for (int i = 0; i < shortSlots.length; i++) {
            if (shortSlots[i] == 0) {
                break;
            } else {
                count++;
            }
        }
        return count;

    }
    
    /**
     * Follows the same rule as addSlot, over twenty slots.
     */
    public static void addLongSlot(int slot) {
        for (int i = 0; i < longSlots.length; i++) {
            if (longSlots[i] == slot) {
                // 已经存在
                break;
            } else if (longSlots[i] == 0) {
                longSlots[i] = slot;
                break;
            }
        }

    }
    
    public static byte longSlotCount() {
        byte count = 0;
        for (int i = 0; i < longSlots.length; i++) {
            if (longSlots[i] == 0) {
                break;
            } else {
                count++;
            }
        }
        return count;

    }

    /**
     * 清理数据
     */
    public static void reset() {

        // Zeroes mode, flags, counters and both slot arrays and clears running; startTime and
        // lastTime are left unchanged.
        mode = 0;

        enabledFlags = 0;

        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;

        }
        for (int i = 0; i < longSlots.length; i++) {
            longSlots[i] = 0;

        }
 
        for (int i = 0; i < shortSlots.length; i++) {
            shortSlots[i] = 0;

        }
        running = false;

    }

    /**
     * Returns true when any bit of flag is set in enabledFlags.
     */
    private static boolean isFlagSet(int flag) {
        if ((enabledFlags & flag) != 0) {

            return true;
        } else {
            return false;
        }
    }

    
}
