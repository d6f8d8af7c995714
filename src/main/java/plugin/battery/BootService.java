/*
 * Relaunches the Corona activity when a package-replaced broadcast names this app's own package;
 * other packages and other actions are ignored.
 */
package plugin.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ansca.corona.CoronaActivity;

public class BootService extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The data URI's scheme-specific part carries the affected package name.
        if (context.getApplicationInfo().packageName.equals(intent.getData().getSchemeSpecificPart()))
        {
            //check if received action is PACKAGE_REPLACED
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_PACKAGE_REPLACED))
            {
              //fire main activity
              Intent i = new Intent();
              i.setClass(context, CoronaActivity.class);
              // Starting an activity from a receiver's non-activity context needs a new task.
              i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(i);
            }
        }
    }
}
