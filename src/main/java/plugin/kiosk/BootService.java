package plugin.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ansca.corona.CoronaActivity;
import plugin.wifiManager.RBUtils;

public class BootService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        RBUtils.print("onReceive - BroadcastReceiver");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Same key that enableOpenAfterBoot in the kiosk LuaLoader writes. An unset key means
        // false, so the app is launched only after it opted in.
        Boolean openAfterBoot = sp.getBoolean("isOpenAfterBootEnabled", false);  // default is false

        if (openAfterBoot)   // open app only if flag is set true
        {
            Intent openIntent = new Intent(context, CoronaActivity.class);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // needed when starting an activity from outside an activity
            context.startActivity(openIntent);
        }
    }
}
