/**
 * Plain record for one listed server: a name, an id, a host and port plus an alternate pair, and a
 * status byte read by isFull.
 */
public final class RoomInfo {
    public String   name;

    public String   host;

    /** 服务器唯一标示 */
    public int      id;

    public String   altHost;

    public int      port;

    public byte     status;

    public int altPort;

    /** Status 3 marks a full server. */
    final boolean isFull() {

        if (status == 3) {
            return true;
        } else {
            return false;
        }

    }

}
