/*
 * Holds one RSSI reading with its source ID and the millisecond time it was taken.
 */
package melrara.bluestone_sdk;

public class TimedRssi {

    public String ID;
    public int RSSI;
    public long timeStamp;

    TimedRssi(String ID, int RSSI, long time) {
        this.ID = ID;
        this.RSSI = RSSI;
        this.timeStamp = time;
    }
}
