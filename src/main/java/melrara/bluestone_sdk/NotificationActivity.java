package melrara.bluestone_sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened when a DFU notification is tapped: brings the app that uses the SDK forward.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) startActivity(launch);
        finish();
    }
}
