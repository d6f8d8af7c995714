/*
 * Checks that a PACKAGE_REPLACED broadcast reaches the receiver the manifest declares for it. That
 * receiver opens CoronaActivity in a new task when the replaced package is this app, and opens
 * nothing for any other package.
 */
package plugin.packageManager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Delivers PACKAGE_REPLACED to the receivers that the manifest matches with it, as Android
     * does. (Robolectric's sendBroadcast leaves out the manifest's data scheme.)
     */
    private Intent startedAfterReplacing(String packageName) throws Exception {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match both the action and the package: data; any other count
        // fails the test before anything is delivered.
        assertEquals(1, receivers.size());
        // The receiver is built by reflection from the class named in the manifest, so it needs a
        // public no-argument constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getConstructor().newInstance();
        receiver.onReceive(app, intent);
        // Null when the receiver started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void replacingTheAppOpensCoronaActivity() throws Exception {
        Intent started = startedAfterReplacing("com.solsano.app");

        assertEquals(new ComponentName(app, CoronaActivity.class), started.getComponent());
        // Masks out all other flags; NEW_TASK is required when an activity is started from a
        // receiver's context rather than an activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void replacingAnotherPackageOpensNothing() throws Exception {
        assertNull(startedAfterReplacing("com.example.other"));
    }
}
