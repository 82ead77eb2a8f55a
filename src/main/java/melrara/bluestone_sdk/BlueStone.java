/*
 * Holds one advertising device's ID, its last advertised counter byte and a time-ordered list of
 * RSSI samples, and reduces those samples to one filtered signal strength. averageRssi prunes
 * samples older than 250 ms, drops outliers more than two standard deviations from the median and
 * returns the integer mean of the rest, or a negative sentinel when nothing usable is left.
 */
package melrara.bluestone_sdk;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BlueStone implements Serializable {

    public String beacon;
    public byte counter;
    public byte ingoreCounter;
    /**
     * Samples are appended in arrival order, so index 0 is the oldest and the last index the
     * newest; pruning and lastRssiTime both rely on this.
     */
    public List<TimedRssi> rssiList = new ArrayList<>();

    /**
     * Returns the newest sample's time, or 0 when the list is empty.
     */
    public long lastRssiTime() {

        if (rssiList.size() != 0) return rssiList.get(rssiList.size() - 1).timeStamp;
        else return 0;
    }

    public int averageRssi() {
        long currentTime = System.currentTimeMillis();
        // Drops samples older than 250 ms from the front; this mutates the shared list, so each
        // call also ages out data for later calls.
        while(rssiList.size() > 0 && currentTime - rssiList.get(0).timeStamp > 0.25 * 1000) {
            rssiList.remove(0);
        }
        if (rssiList.size() > 0) {
            int sum=0;
            int mean;
            List<Integer> rssis = new ArrayList<Integer>();
            int count = 0;
            for(TimedRssi TR : rssiList) {
                rssis.add(TR.RSSI);
            }

            Collections.sort(rssis);


            int median;

            // With an even count the median is the truncated mean of the two middle values, e.g.
            // -61 and -60 give -121/2 = -60.
            if (rssis.size() % 2 == 0)
                median = (rssis.get(rssis.size()/2) + rssis.get(rssis.size()/2 - 1))/2;
            else
                median = rssis.get(rssis.size()/2);

            //----- Filtering RSSI samples

            count=0;
            sum=0;
            for(TimedRssi TR : rssiList) {
                count++;
                sum+=TR.RSSI;
            }
            mean = sum / count;

            double temp = 0.0;
            double StdDev;
            for(TimedRssi TR : rssiList) {
                temp += ((mean-TR.RSSI)*(mean-TR.RSSI));
            }
            StdDev = temp / count ;
            StdDev = Math.sqrt(StdDev);

            sum=0;
            count=0;
            temp=0;
            // A standard deviation above 20 means something went wrong, reject all
            // samples
            double cutOff_StdDev = 20.0;
            // A spread above 20 clears every sample and returns -151; a list already empty after
            // pruning returns -152 instead.
            if (StdDev > cutOff_StdDev ) {
                Log.e("SMO_Product","RSSI_StdDev1: Rejecting sample above " + cutOff_StdDev + "StdDevs.");

                rssiList.clear();
                return -151;
            }
            // Reject & delete samples outside of 2 StdDev from Median
            for (Iterator<TimedRssi> iterator = rssiList.iterator(); iterator.hasNext(); ) {
                TimedRssi TR = iterator.next();
                // Keeps samples within median plus or minus 2 StdDev, e.g. median -60 and StdDev 5
                // keep -70 through -50.
                if (TR.RSSI > median + 2.0 * StdDev | TR.RSSI < median - 2.0 * StdDev) {
                    // Remove the current element from the iterator and the list.
                    iterator.remove();
                }
            }
            for(TimedRssi TR : rssiList) {
                count++;
                sum+=TR.RSSI;
            }
            // The returned value is this integer mean of the surviving samples.
            mean = sum / count;

            for(TimedRssi TR : rssiList) {
                temp += ((mean-TR.RSSI)*(mean-TR.RSSI));
            }
            StdDev = temp / count ;
            StdDev = Math.sqrt(StdDev);

            return mean;
        }
        else return -152;
    }

}
