/*
 * Scans for Bluetooth LE advertisements, keeps only those carrying a fixed three-byte type marker,
 * and tracks one BlueStone per advertised ID in a shared map. Each matching advert adds an RSSI
 * sample, every product's filtered average is recomputed, and only an advert from the strongest
 * product reaches the listener, marked close enough when its average clears the configured range.
 * Accepted close products are also posted to a server in a background task. The constructor
 * registers for adapter state changes and posts device details; setListener must come before
 * scanning because startScan and stopScan call the listener without a null check.
 */
package melrara.bluestone_sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BluestoneManager extends BroadcastReceiver {

    private static final String TAG = BluetoothManager.class.getClass().getSimpleName();
    private int REQUEST_ENABLE_BT = 1;
    private String bindTargetId;
    /**
     * Delay in milliseconds before the scheduled scan restart; the default 600000 is ten minutes.
     */
    private long SCAN_PERIOD = 600000;
    /**
     * Stored as a positive magnitude: an average below -rssiIgnore is reported as not close
     * enough, so the default 55 means -55.
     */
    private int rssiIgnore = 55;
    private int precision = 25;

    private ScanSettings settings;
    private List<ScanFilter> filters;

    /**
     * The product last accepted as close enough; with lastProductUpdate it suppresses repeat
     * reports of the same product for 3000 ms.
     */
    private BlueStone currentBlueStone;
    private long lastProductUpdate;

    private Context context;
    private BlueStoneListener mBlueStoneListener;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothLeScanner mLEScanner;

    private ScanCallback mScanCallback;

    private Handler mHandler;
    /**
     * Keyed by the 12-character hex ID taken from bytes 11 to 16; entries are added on first
     * sighting and never removed here.
     */
    private HashMap<String, BlueStone> products = new HashMap<>();

    public interface BlueStoneListener {
        void onScanStart();
        void onScanStop();

        void onBlueStoneCallBack(
                String beacon,
                boolean closeEnough,
                String UUID,
                int major,
                int minor,
                byte[] extra,
                int rssi,
                String batt,
                String firmware,
                String days,
                String hours
        );
    }

    /**
     * If the adapter is null the constructor returns before the scan callbacks are built and
     * before the device update is sent.
     */
    public BluestoneManager(Context context) {
        this.context = context;
        this.precision = 5 * this.precision;

        mHandler = new Handler(); //Ensure items run on the main thread
        // Registering here lets onReceive restart scanning when Bluetooth comes back on and stop
        // it while it is turning off.
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Use this check to determine whether BLE is supported on the device
        final PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "BLE Not Supported", Toast.LENGTH_SHORT).show();
        }

        // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device
        if (mBluetoothAdapter == null) {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        initScanCallback();
        updateDevice();
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    break;
                case BluetoothAdapter.STATE_ON:
                    // Acts only once a listener is set, since startScan and stopScan call it
                    // directly.
                    if (mBlueStoneListener != null) startScan();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (mBlueStoneListener != null) stopScan();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
            }
        }
    }

    private void initScanCallback() {
        // API 21 and above use BluetoothLeScanner with a ScanCallback; older levels use the
        // adapter's LeScanCallback, so only one of the two callbacks is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results without a parsed record are ignored; otherwise the raw advertisement
                    // bytes go to parseScanRecord.
                    if (result.getScanRecord() == null) return;
                    parseScanRecord(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {}

                @Override
                public void onScanFailed(int errorCode) {}
            };
        } else {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseScanRecord(scanRecord, rssi, device);
                        }
                    });

                }
            };
        }
    }

    private void parseScanRecord(final byte[] scanRecord, int rssi, BluetoothDevice device) {
        // The layout read below needs at least 21 bytes: type marker at 8 to 10, ID at 11 to 16,
        // then one byte each for counter and firmware (17), battery (18), days (19) and hours
        // (20).
        if (scanRecord == null || scanRecord.length < 21) return;
        String BlueStoneType = bytesToHex(Arrays.copyOfRange(scanRecord, 8, 11));
        // Adverts whose bytes 8 to 10 differ from the fixed marker are dropped before any state
        // changes.
        if (!BlueStoneType.equals("534d4f")) return;


        // Manually stop and start the scan on older API levels
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // On older API levels this restart happens for every matching advert, not on a timer.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }

        bindTargetId = bytesToHex(Arrays.copyOfRange(scanRecord, 11, 17));
        if (!products.containsKey(bindTargetId)) {
            BlueStone product = new BlueStone();
            product.beacon = bindTargetId;
            products.put(product.beacon, product);
        }
        BlueStone blueStone = products.get(bindTargetId);
        blueStone.counter = scanRecord[17];
        // The sample is stamped with the current time, so averageRssi discards it 250 ms later.
        blueStone.rssiList.add(new TimedRssi(bindTargetId, rssi, System.currentTimeMillis()));

        // Picks the product with the strongest average RSSI
        int maxRSSI = -160;
        // Every product's average is recomputed, which also prunes each one's stale samples.
        // Starting from -160, any product wins the first comparison, including one returning the
        // -151 or -152 sentinel.
        for(BlueStone b : products.values()) {
            int tempRSSI = b.averageRssi();
            if (tempRSSI > maxRSSI) {
                maxRSSI = tempRSSI;
                blueStone = b;
            }
        }
        if (!blueStone.beacon.equals(bindTargetId)) return; // Wait for the strongest one's own advert

        // From here on, rssi is the winner's filtered average, not this advert's raw reading.
        rssi = maxRSSI;
        if (blueStone.ingoreCounter == blueStone.counter) {
        }

        // Repeats of the accepted product within 3000 ms of its last acceptance produce no
        // callback at all.
        if (currentBlueStone == blueStone && System.currentTimeMillis() - lastProductUpdate < 3000) {
            return;
        }

        // Each single byte becomes its unsigned decimal value plus a trailing space, e.g. byte -1
        // gives "255 ".
        String firmware = ByteArrayToString(Arrays.copyOfRange(scanRecord, 17, 18));
        String batt = ByteArrayToString(Arrays.copyOfRange(scanRecord, 18, 19));
        String days = ByteArrayToString(Arrays.copyOfRange(scanRecord, 19, 20));
        String hours = ByteArrayToString(Arrays.copyOfRange(scanRecord, 20, 21));
        // major and minor reuse the first four ID bytes as two big-endian 16-bit values, e.g. 0x01
        // 0x02 gives 258.
        int major = byteToInt16(Arrays.copyOfRange(scanRecord, 11, 13));
        int minor = byteToInt16(Arrays.copyOfRange(scanRecord, 13, 15));
        String UUID = "1100-" + BlueStoneType + "-0011";

        // With rssiIgnore 55 an average of -60 is reported with closeEnough false, and no server
        // update or state change follows.
        if (rssi < -rssiIgnore) { // Strongest signal is not close enough
            mBlueStoneListener.onBlueStoneCallBack(
                    bindTargetId,
                    false,
                    UUID,
                    major,
                    minor,
                    scanRecord,
                    rssi,
                    batt,
                    firmware,
                    days,
                    hours);
            return;
        }

        if ( currentBlueStone != null ) {
            // The previous product's ignore counter is synced to its last counter before the new
            // product takes over.
            currentBlueStone.ingoreCounter = currentBlueStone.counter;
        }
        currentBlueStone = blueStone;
        blueStone.ingoreCounter = blueStone.counter;
        // Starts the 3000 ms window checked above.
        lastProductUpdate = System.currentTimeMillis();

        // Send the info to the server
        updateBlueStone(bindTargetId, batt, firmware, days, hours);

        mBlueStoneListener.onBlueStoneCallBack(
                bindTargetId,
                true,
                UUID,
                major,
                minor,
                scanRecord,
                rssi,
                batt,
                firmware,
                days,
                hours);
    }

    private String ByteArrayToString(byte[] ba)
    {
        // Produces unsigned decimal values separated by spaces, not hex; callers trim the trailing
        // space.
        StringBuilder hex = new StringBuilder(ba.length * 2);
        for (byte b : ba)
            hex.append((b & 0xFF) + " ");

        return hex.toString();
    }

    final protected static char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Writes two lowercase hex digits per byte, high nibble first, e.g. 0xAB gives "ab".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Big-endian: the first byte is shifted highest. Any length is accepted, but the two-byte
     * slices passed here give 0 to 65535.
     */
    private static int byteToInt16(byte[] b) {
        int value = 0;
        for (int i = 0; i < b.length; i++) {
            int shift = (b.length - i - 1) * 8;
            value |= (b[i] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * Setting the listener starts scanning at once.
     */
    public void setListener(BlueStoneListener mBlueStoneListener) {
        this.mBlueStoneListener = mBlueStoneListener;
        startScan();
    }

    public void stopScan() {
        mBlueStoneListener.onScanStop();
        // Cancels the pending scheduled restart so it cannot revive the scan.
        mHandler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        } else if (mBluetoothAdapter.isEnabled()) { // The platform drops the scan itself when Bluetooth goes off
            mLEScanner.stopScan(mScanCallback);
        }
    }

    public void startScan() {
        // When Bluetooth is off, asks the user to enable it through the Activity; scanning then
        // starts from onReceive on STATE_ON if a listener is set.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Scanner, low-latency settings and an empty filter list are rebuilt on every
                // start.
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
                settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                filters = new ArrayList<ScanFilter>();
            }
            // Restarts scanning after a pre-defined scan period.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBlueStoneListener.onScanStop();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                    } else {
                        mLEScanner.stopScan(mScanCallback);
                        mLEScanner.startScan(filters, settings, mScanCallback);
                    }
                }
            }, SCAN_PERIOD);

            mBlueStoneListener.onScanStart();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mLEScanner.startScan(filters, settings, mScanCallback);
            }
        }
    }

    /**
     * Updates the RSSI range
     *
     * @param range closeEnough determined to be true if RSSI >= range
     */
    public void updateRange(int range) {
        // Ranges outside -110 to -10 fall back to -55; e.g. -70 stores 70, so an average of -65 is
        // close enough and -75 is not.
        if (range > -10 || range < -110) range = -55;
        this.rssiIgnore = -range;
    }

    public void updateScanTimeout(long duration) {
        // Durations outside 10000 to 6000000 ms fall back to 600000.
        if (duration < 10000 || duration > 6000000) duration = 600000;
        this.SCAN_PERIOD = duration;
    }

    /**
     * Sends model, OS release, ANDROID_ID and platform type in the background; any reply other
     * than "success" is shown as a toast.
     */
    private void updateDevice() {
        class UpdateDevice extends AsyncTask<Void, Void, String> {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (!result.equals("success")) {
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                String model = Build.MODEL;
                String version = Build.VERSION.RELEASE;
                String uuid = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                String type = "Android";

                HashMap<String, String> params = new HashMap<>();
                params.put("uuid", uuid);
                params.put("type", type);
                params.put("model", model);
                params.put("version", version);

                RequestHandlerSQL rh = new RequestHandlerSQL();
                return rh.sendPostRequest("http://bluestone.example/merlin/updateDevice.php", params);
            }
        }

        UpdateDevice task = new UpdateDevice(); //call this from main thread

        task.execute(); //execute in background thread
    }

    /**
     * Posts the accepted product's ID, firmware, battery and uptime; time_alive joins the trimmed
     * days and hours, e.g. "3 " and "7 " give "3d 7h".
     */
    private void updateBlueStone(String mac, String batt, String firmware, String days, String hours) {
        class UpdateBlueStone extends AsyncTask<Void, Void, String> {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (!result.equals("success")) {
                    Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                params.put("mac", mac);
                params.put("firmware", firmware);
                params.put("battery", batt);
                params.put("time_alive", days.trim() + "d " + hours.trim() + "h");

                RequestHandlerSQL rh = new RequestHandlerSQL();
                return rh.sendPostRequest("http://bluestone.example/merlin/updateBluestone.php", params);
            }
        }

        UpdateBlueStone task = new UpdateBlueStone();
        task.execute();
    }
}
