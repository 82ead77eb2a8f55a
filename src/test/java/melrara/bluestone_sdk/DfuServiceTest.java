/*
 * Runs a firmware update through DfuService with a zip file that does not exist, so the service
 * posts an "Upload failed" notification. The test then checks that tapping this notification opens
 * NotificationActivity, and that NotificationActivity starts the host package's launcher activity
 * and finishes.
 */
package melrara.bluestone_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

@RunWith(RobolectricTestRunner.class)
public class DfuServiceTest {

    @Test
    public void firmwareUpdateNotificationOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String zip = new File(app.getCacheDir(), "missing.zip").getPath();
        // Under Robolectric, starting the initiator only records the service intent; the next two
        // lines take that intent and run the service with it by hand.
        new DfuServiceInitiator("00:11:22:33:44:55").setZip(zip).start(app, DfuService.class);
        Intent update = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DfuService.class, update).create().startCommand(0, 1);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification failed = null;
        // The failure notification appears asynchronously, so the test polls every 100 ms for up
        // to about ten seconds; if the notification never appears, failed stays null and the test
        // errors at the next line.
        for (int i = 0; i < 100 && failed == null; i++) {
            Thread.sleep(100);
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                if ("Upload failed".equals(n.extras.getString(Notification.EXTRA_TITLE))) failed = n;
            }
        }
        Intent tapped = shadowOf(failed.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tapped.getComponent().getClassName());

        // The host app's launcher activity
        ComponentName launcher = new ComponentName(app, "melrara.bluestone_sdk.HostActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
        // NotificationActivity forwards to the launcher component and calls finish in onCreate, so
        // it is already finishing once setup() returns.
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }
}
