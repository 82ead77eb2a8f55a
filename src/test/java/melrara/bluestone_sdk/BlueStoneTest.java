/*
 * Checks BlueStone.averageRssi's outlier filtering, using samples injected straight into rssiList
 * with timestamps a chosen number of milliseconds in the past.
 */
package melrara.bluestone_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlueStoneTest {

    private static BlueStone withSamples(long age, int... rssis) {
        BlueStone blueStone = new BlueStone();
        for (int rssi : rssis) {
            blueStone.rssiList.add(new TimedRssi("id", rssi, System.currentTimeMillis() - age));
        }
        return blueStone;
    }

    @Test
    public void averageRssiDropsSamplesFarFromTheMedian() {
        // Nine readings of -50 put the median at -50; the -80 reading lies 30 away, so it is
        // removed from the list and the rest average to -50.
        BlueStone blueStone = withSamples(0, -50, -50, -50, -50, -50, -50, -50, -50, -50, -80);
        assertEquals(-50, blueStone.averageRssi());
        assertEquals(9, blueStone.rssiList.size());
    }

    @Test
    public void averageRssiRejectsAllSamplesWhenTheSpreadIsOver20() {
        BlueStone blueStone = withSamples(0, -30, -90);
        // A list whose readings all get rejected and a list with no recent reading return the two
        // different values -151 and -152, so the tests can tell these cases apart.
        assertEquals(-151, blueStone.averageRssi());
        assertTrue(blueStone.rssiList.isEmpty());
    }

    @Test
    public void averageRssiWithoutRecentSamples() {
        assertEquals(-152, withSamples(0).averageRssi());
        // A single sample that is one second old already counts as too old to use.
        assertEquals(-152, withSamples(1000, -40).averageRssi());
    }
}
