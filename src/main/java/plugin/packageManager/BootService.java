/*
 * Relaunches the app's Corona activity in a new task when a package-replaced broadcast names this
 * app's own package.
 */
package plugin.packageManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;

public class BootService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Before we do anything, is this the correct receiver?
        if (context.getApplicationInfo().packageName.equals(intent.getData().getSchemeSpecificPart())) {

            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // Start Intent.
                Intent startIntent = new Intent();
                startIntent.setClass(context, CoronaActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startIntent);
            }
        }
    }
}
