package melrara.bluestone_sdk;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * DfuBaseService is abstract, and this subclass supplies the notification target it requires.
 */
public class DfuService extends DfuBaseService {


    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // Activity opened when the DFU notification is tapped
        return NotificationActivity.class;
    }
}
