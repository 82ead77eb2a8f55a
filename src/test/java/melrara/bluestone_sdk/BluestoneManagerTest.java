/*
 * Drives BluestoneManager under Robolectric against a local HTTP server. Each test gets an
 * activity with the Bluetooth LE feature present and the adapter switched on. A Recorder is
 * registered as listener, and synthetic advertisements are fed to every scan callback the shadow
 * scanner holds. Web requests reach the local server because the JVM's HTTP proxy points at it,
 * and finishRequests drains the background request queue before running main-thread results.
 * Assertions then check the listener's counters, the registered scan callbacks, toasts, and the
 * rows the server stored.
 */
package melrara.bluestone_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.WebService;

@RunWith(RobolectricTestRunner.class)
public class BluestoneManagerTest {

    /**
     * Hex of the six id bytes that advertise() places in every record when the last byte is left
     * at 0x0f.
     */
    private static final String BEACON = "0a0b0c0d0e0f";

    private final WebService webService = new WebService();
    private HttpServer server;
    private Activity activity;
    private BluetoothAdapter adapter;
    private final Recorder listener = new Recorder();

    /** Records what the SDK reports to the app. */
    static class Recorder implements BluestoneManager.BlueStoneListener {
        /**
         * Counts of onScanStart and onScanStop calls, so tests can check that starts and stops
         * happen exactly once.
         */
        int starts, stops;
        final List<Object[]> found = new ArrayList<>();

        @Override public void onScanStart() { starts++; }
        @Override public void onScanStop() { stops++; }
        @Override public void onBlueStoneCallBack(String beacon, boolean closeEnough, String UUID, int major,
                int minor, byte[] extra, int rssi, String batt, String firmware, String days, String hours) {
            // Keeps every callback argument except the extra bytes, in call order, so
            // found.get(0)[1] is closeEnough and [5] is rssi.
            found.add(new Object[] {beacon, closeEnough, UUID, major, minor, rssi, batt, firmware, days, hours});
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; setting that port as the HTTP proxy sends every
        // request, whatever host its URL names, to this server, which matches on the path alone.
        server = webService.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK reports this value as the device uuid, which startReportsThePhone expects as the
        // stored row's key.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        // The proxy properties are JVM-wide and must be cleared so they don't leak into other
        // tests.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Waits for the web service requests, then runs their results on the main thread. */
    private static void finishRequests() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the marker completes only after
        // every request queued before it; idling the main looper then delivers their results, such
        // as toasts.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<ScanCallback> scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    private void advertise(String type, int rssi) {
        advertise(type, rssi, 0x0f);
    }

    private void advertise(String type, int rssi, int lastIdByte) {
        // Layout: a flags structure (length 2, type 0x01), then a 17-byte (0x11)
        // manufacturer-specific structure holding 0x59 0x00 0x01, three type characters, six id
        // bytes and the values 1, 90, 3, 4, which the tests read back as firmware "1 ", battery
        // "90 ", days "3 " and hours "4 ".
        byte[] record = {0x02, 0x01, 0x06, 0x11, (byte) 0xff, 0x59, 0x00, 0x01,
                (byte) type.charAt(0), (byte) type.charAt(1), (byte) type.charAt(2),
                0x0a, 0x0b, 0x0c, 0x0d, 0x0e, (byte) lastIdByte, 1, 90, 3, 4};
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), rssi, 0);
        // Each registered callback receives the result, just as the scanner would deliver a match.
        for (ScanCallback callback : scans()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void startWithoutBluetoothToastsNotSupported() {
        // Turning Bluetooth support off makes the constructor itself show the not-supported toast,
        // before any listener is set.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity phone = Robolectric.buildActivity(Activity.class).setup().get();
        new BluestoneManager(phone);
        assertEquals(phone.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setListenerStartsScan() {
        new BluestoneManager(activity).setListener(listener);
        assertEquals(1, listener.starts);
        assertEquals(1, scans().size());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(adapter).setEnabled(false);
        new BluestoneManager(activity).setListener(listener);
        // With the adapter off, setListener asks the user to enable Bluetooth instead of starting
        // a scan, so starts stays 0.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());
        assertEquals(0, listener.starts);
    }

    @Test
    public void strongAdvertIsTheNearestBlueStone() {
        new BluestoneManager(activity).setListener(listener);
        advertise("SMO", -40);
        assertEquals(1, listener.found.size());
        // Major 0x0a0b and minor 0x0c0d come from the first four id bytes, and the middle group of
        // the UUID carries the three type characters in hex.
        assertArrayEquals(new Object[] {BEACON, true, "1100-534d4f-0011", 0x0a0b, 0x0c0d, -40,
                "90 ", "1 ", "3 ", "4 "}, listener.found.get(0));
    }

    @Test
    public void weakAdvertIsNotCloseEnoughAndOtherAdvertsAreIgnored() {
        new BluestoneManager(activity).setListener(listener);
        // An advert whose type isn't "SMO" produces no callback at all.
        advertise("ABC", -40);
        assertEquals(0, listener.found.size());
        advertise("SMO", -80);
        assertEquals(1, listener.found.size());
        assertEquals(false, listener.found.get(0)[1]);
        assertEquals(-80, listener.found.get(0)[5]);
    }

    @Test
    public void advertOfAWeakerBlueStoneIsNotReportedWithTheNearestOnesSignal() {
        new BluestoneManager(activity).setListener(listener);
        advertise("SMO", -60);
        // A second stone, with last id byte 0x10, is weaker than the first one seen, so it is not
        // reported.
        advertise("SMO", -80, 0x10);
        assertEquals(1, listener.found.size());
        assertEquals(BEACON, listener.found.get(0)[0]);
    }

    @Test
    public void stopScanStopsTheScanner() {
        BluestoneManager manager = new BluestoneManager(activity);
        manager.setListener(listener);
        manager.stopScan();
        assertEquals(1, listener.stops);
        assertTrue(scans().isEmpty());
    }

    @Test
    public void stoppedScanIsNotRestartedAndRestartsDoNotPileUp() {
        BluestoneManager manager = new BluestoneManager(activity);
        manager.setListener(listener);
        manager.stopScan();
        // Ten minutes of main-looper time after stopScan brings no restart, so nothing is left
        // scheduled to start the scan again.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES);
        assertEquals(1, listener.stops);
        assertTrue(scans().isEmpty());

        manager.startScan();
        manager.startScan();
        // Two startScan calls followed by ten minutes of looper time yield exactly one further
        // onScanStop, so repeated starts don't stack extra timed stops.
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES);
        assertEquals(2, listener.stops);
    }

    @Test
    public void bluetoothStateBroadcastsStopAndStartTheScan() {
        new BluestoneManager(activity).setListener(listener);
        Intent state = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same Intent is reused; putExtra replaces EXTRA_STATE, so the second broadcast
        // carries only STATE_ON.
        activity.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.stops);
        assertTrue(scans().isEmpty());

        activity.sendBroadcast(state.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listener.starts);
        assertEquals(1, scans().size());
    }

    @Test
    public void updateRangeMovesTheThresholdAndFallsBackWhenOutOfRange() {
        BluestoneManager manager = new BluestoneManager(activity);
        manager.setListener(listener);
        // -5 is outside the accepted range, so the threshold stays at one where -80 is not close
        // enough; after updateRange(-90), the same -80 advert counts as close.
        manager.updateRange(-5);
        advertise("SMO", -80);
        manager.updateRange(-90);
        advertise("SMO", -80);
        assertEquals(false, listener.found.get(0)[1]);
        assertEquals(true, listener.found.get(1)[1]);
    }

    @Test
    public void startReportsThePhone() throws Exception {
        new BluestoneManager(activity);
        finishRequests();
        // Building the manager alone posts the phone's details; the "success" reply produces no
        // toast.
        assertEquals(Map.of("uuid", "phone-1", "type", "Android", "model", Build.MODEL,
                "version", Build.VERSION.RELEASE), webService.devices.get("phone-1"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void closeBlueStoneIsReported() throws Exception {
        new BluestoneManager(activity).setListener(listener);
        advertise("SMO", -40);
        finishRequests();
        // Battery and firmware keep their trailing spaces, while uptime is sent combined as "3d
        // 4h".
        assertEquals(Map.of("mac", BEACON, "firmware", "1 ", "battery", "90 ", "time_alive", "3d 4h"),
                webService.blueStones.get(BEACON));
    }

    @Test
    public void failedReportIsToasted() throws Exception {
        // The socket is closed before the request, so the proxy port refuses connections, and
        // RequestHandlerSQL's "Request failed" text ends up in a toast.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        new BluestoneManager(activity);
        finishRequests();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Request failed"));
    }
}
