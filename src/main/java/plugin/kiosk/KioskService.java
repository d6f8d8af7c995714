package plugin.kiosk;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import com.ansca.corona.CoronaActivity;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import plugin.wifiManager.RBUtils;

public class KioskService extends Service {
    /**
     * Read anew on each loop pass, so a value set from Lua takes effect after the current sleep.
     * It is held per process and not saved.
     */
    public static long INTERVAL_IN_MS = TimeUnit.SECONDS.toMillis(1);

    private static final String TAG = KioskService.class.getSimpleName();

    private Thread t = null;
    private Context ctx = null;
    private volatile boolean running = false;
    private boolean restartAlreadyCalled = false;   // restart the app only once until it is back on foreground
    private Hashtable<String, Boolean> allowedForegroundPackage = new Hashtable<String, Boolean> ();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        RBUtils.print("Stopping service 'KioskService'");
        running = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RBUtils.print("Starting service 'KioskService'");
        running = true;
        ctx = this;
        allowedForegroundPackage = new Hashtable<String, Boolean> ();  // first clear it

        // The allowed list is read only when the service starts. Packages saved while it runs
        // apply only after the service is started again.
        String[] arrForegroundAllowedApps = PrefUtils.getKioskAllowedPackages(ctx);  // get list of apps allowed to be on foreground
        for(String pkg: arrForegroundAllowedApps) {
            allowedForegroundPackage.put(pkg, true);
            RBUtils.print("added package '" + pkg + "' to allowed foreground apps");
        }

        // start a thread that periodically checks if your app is in the foreground
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    RBUtils.print("on background thread loop");
                    handleKioskMode();

                    long in_ms = INTERVAL_IN_MS;
                    try {
                        RBUtils.print("going to wait " +  Long.toString(in_ms));
                        Thread.sleep(in_ms);
                    } catch (InterruptedException e) {
                        RBUtils.print("Thread interrupted: 'KioskService'");
                    }
                } while (running);

                stopSelf();
            }
        });

        t.start();
        // If the system kills the service, it is not recreated.
        return Service.START_NOT_STICKY;
    }

    private void handleKioskMode() {
        // is Kiosk Mode active?
        if(PrefUtils.isKioskModeActive(ctx)) {
            // is another, not allowed app currently in the foreground?
            boolean shouldRestore = shouldRestoreApp();
            RBUtils.print(" ");
            RBUtils.print("should we restore our app? " + Boolean.toString(shouldRestore));
            if(shouldRestore) {
                restoreApp();
            } else if (restartAlreadyCalled) {
                restartAlreadyCalled = false;
            }
        }
    }
	
	public String getForegroundPackageName(Context context){  // old way
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Same lookup as the pre-Android L path in shouldRestoreApp. Returns null when no package
		// info is found for the top package.
		String currentApp = am.getRunningTasks(1).get(0).topActivity.getPackageName();
		
		final PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(currentApp, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo != null) {
			return packageInfo.applicationInfo.packageName;
		}

        return null;
    }
	
	public String getForeGroundPackageName2(Context context) {  // new way
        RBUtils.print("on getForeGroundPackageName2");

        final int PROCESS_STATE_TOP = 2;

        ActivityManager.RunningAppProcessInfo currentInfo = null;
        Field field_state = null;
        try {
            // hidden field, read through reflection
            field_state = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception ignored) {
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo app : am.getRunningAppProcesses()) {
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && app.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN) {
                // If the reflective field lookup failed, field_state is null and getInt throws
                // here. state stays null and no process matches.
                Integer state = null;
                try {
                    state = field_state.getInt(app);
                } catch (Exception e) {
                }
                if (state != null && state == PROCESS_STATE_TOP) {
                    currentInfo = app;
                    break;
                }
            }
        }
        if (currentInfo != null) {
            // Compared with a package name later, so this only matches processes named after their
            // package.
            return currentInfo.processName;
        }

        // Since Android 5.1 the list above holds only this app's processes, so another app in
        // front is the last one that the usage events (with the user's usage access) moved there.
        UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(now - TimeUnit.DAYS.toMillis(1), now);
        UsageEvents.Event event = new UsageEvents.Event();
        String lastForeground = null;
        while (events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                lastForeground = event.getPackageName();
        }
        if (lastForeground != null) {
            return lastForeground;
        }

        // Without usage access no event is found. "unknown" is not a package name, so it is never
        // in the allowed list. shouldRestoreApp then treats it as a foreign app and asks for a
        // restore.
        return "unknown";
    }

    private boolean shouldRestoreApp() {
        RBUtils.print("on shouldRestoreApp");

        // first get package name
		String ourAppPackageName = ctx.getApplicationContext().getPackageName();
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		
		String foregroundAppPackageName;
		RBUtils.print("current Android version= " + Integer.toString(android.os.Build.VERSION.SDK_INT));
		
		// API level 21 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  // if running on android L (API level 21)
		{
            foregroundAppPackageName = getForeGroundPackageName2(ctx);
		}
		else  // not running on android L (API level 21)
		{
            RBUtils.print("app running on version lower than Android L");
            foregroundAppPackageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
		}
		
		RBUtils.print("ourAppPackageName= " + ourAppPackageName);
		RBUtils.print("foregroundAppPackageName= " + foregroundAppPackageName);
		
        // is our app on the foreground?
        Boolean isAppInForeground = ourAppPackageName.equals(foregroundAppPackageName);
        RBUtils.print("isAppInForeground= " + Boolean.toString(isAppInForeground));
        if(isAppInForeground)
            return false;  // our app is already on foreground, nothing to restore

        // check if the current foreground app is in the allowed packages
        Boolean isForegroundAppAllowed = (allowedForegroundPackage.get(foregroundAppPackageName) != null) && (allowedForegroundPackage.get(foregroundAppPackageName) == true);
        RBUtils.print("isForegroundAppAllowed= " + Boolean.toString(isForegroundAppAllowed));
        return !isForegroundAppAllowed;
    }

    private void restoreApp() {
        RBUtils.print("on restoreApp");

        // Relaunches once per departure. handleKioskMode clears the flag when our app or an
        // allowed one is in front again.
        if(!restartAlreadyCalled) {
            restartAlreadyCalled = true;

            // now relaunch this application
            Intent widgetIntent = new Intent(ctx, CoronaActivity.class);
            widgetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  // needed when starting an activity from a service
            ctx.startActivity(widgetIntent);
        }
    }
}
