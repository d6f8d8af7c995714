package plugin.kiosk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import plugin.wifiManager.RBUtils;

/**
 * Implements the Lua interface for a Corona plugin.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    private static final String TAG = "Plugin-Kiosk";
    private int fListener = CoronaLua.REFNIL;  //The ID for the callback function to use to send events to Lua.
    private CoronaActivity parentActivity;

    /**
     * Creates a new Lua interface to this plugin.
     */
    @SuppressWarnings("WeakerAccess")
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);

        // grab the Corona Activity reference from the current singleton Corona Environment
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // Creating the loader needs a running Corona activity; otherwise require fails with this
        // exception.
        if (activity == null)
        {
            throw new IllegalArgumentException("Activity cannot be null.");
        }
        parentActivity = activity;
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     *
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     * <p>
     * Expected to return 1, the library that the require() function is loading.
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public int invoke(LuaState L) {
        // Function names from Lua script
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new enableAutoReopenWrapper(),
                new enableOpenAfterBootWrapper(),
                new hideBarsWrapper(),
                new setBackgroundThreadLoopDelayWrapper(),
                new setDebugModeOnWrapper()
        };
        // Argument 1 is the module name passed by require. register leaves the library table on
        // the stack, which the return of 1 hands back.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library
        return 1;
    }

    /**
     * Called when this plugin is being unloaded.
     *
     * @param runtime Reference to the CoronaRuntime object that this plugin has been loaded to.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Reset so a second onExiting call does not delete the same reference again.
        fListener = CoronaLua.REFNIL;
    }

    /**
     * Check whether a service of the given class is running.
     *
     * @param serviceClass class of the service to look for
     * @return true if an instance of the supplied class is running, otherwise false
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Integer.MAX_VALUE asks for every running service. The match is on the full class name.
        ActivityManager manager = (ActivityManager) CoronaEnvironment.getCoronaActivity().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enable Auto Reopen
     *
     * @param lua Lua state.
     * @return Returns 1.
     */
    public int enableAutoReopen(LuaState lua) {
        RBUtils.print("enableAutoReopen: Begin");

        // A non-boolean first argument is caught below and logged instead of raising a Lua error.
        try {
            // parameters
            boolean enable = lua.checkBoolean(1);
            
            Context ctx = CoronaEnvironment.getCoronaActivity().getApplicationContext();

            // Stored before the service is started or stopped, because the service checks this
            // flag on every loop pass.
            PrefUtils.setKioskModeActive(enable, ctx);

            // background service
            Intent svc = new Intent(ctx, KioskService.class);
            // Disabling stops the service and returns here; the allowed list in preferences is
            // kept.
            if (enable == false)
            {
                RBUtils.print("going to stop background service");
                ctx.stopService(svc);
                return 0;
            }

            String[] arrAllowedPackages = null;
            // Expected shape: { allowedPackages = { "pkg.one", "pkg.two" } }. Entries 1..n are
            // read with rawGet, so metamethods are not invoked.
            if (lua.isTable(2)){
                lua.getField(2, "allowedPackages");              // pushes field 'allowedPackages' of the table passed as 2nd parameter
                int numOfPackagesToAllow = lua.length(-1);      // length of the 'allowedPackages' value on top of stack
                RBUtils.print("numOfPackagesToAllow=" + Integer.toString(numOfPackagesToAllow));

                if(numOfPackagesToAllow > 0) {
                    // copy to local array
                    arrAllowedPackages = new String[numOfPackagesToAllow];
                    for(int i=1; i<=numOfPackagesToAllow; i++) {
                        lua.rawGet(-1, i);   // pushes the table value at given index without invoking metamethods
                        // A non-string entry makes checkString throw. The catch below logs it, and
                        // the service is neither started nor changed.
                        arrAllowedPackages[i-1] = lua.checkString(-1); // get the value located on top of stack
                        lua.pop(1);     // remove the value pushed in this iteration
                    }

                    // for debugging, print the allowed packages passed from Corona
                    for(int i=0; i<numOfPackagesToAllow; i++)
                        RBUtils.print("allowedPackages[" + i + "]=" + arrAllowedPackages[i]);
                }
            }
            else {
                RBUtils.print("No allowedPackages specified. Kiosk plugin will only allow current app to be on foreground");
            }

            // An omitted or empty list leaves packages saved by an earlier call in place, and they
            // remain allowed.
            if(arrAllowedPackages != null && arrAllowedPackages.length > 0)
                PrefUtils.setKioskAllowedPackages(arrAllowedPackages, ctx);

            // Prevents a second start, since each onStartCommand spawns another loop thread in
            // KioskService. A service that is already running keeps the list it read when it
            // started.
            Boolean isServiceRunning = isMyServiceRunning(KioskService.class);
            RBUtils.print("isServiceRunning=  " + Boolean.toString(isServiceRunning));
            if(!isServiceRunning) {
                RBUtils.print("going to start background service");
                ctx.startService(svc);
            }
            else
                RBUtils.print("auto reopen already enabled and running.");

        } catch (Exception e) {
            e.printStackTrace();
        }

        RBUtils.print("enableAutoReopen: End");
        return 1;
    }

    public int enableOpenAfterBoot(LuaState lua) {
        RBUtils.print("enableOpenAfterBoot: Begin");

        try {
            boolean isOpenAfterBoot = lua.checkBoolean(1);
		   
           // the application context's preferences are also read by the boot receiver
           SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CoronaEnvironment.getApplicationContext());
           SharedPreferences.Editor editor = sp.edit();
           editor.putBoolean("isOpenAfterBootEnabled", isOpenAfterBoot);
           // commit writes synchronously, so the flag is stored before this returns. The key must
           // match the one BootService reads.
           editor.commit();
		   RBUtils.print("set openAfterBootEnabled to " + Boolean.toString(isOpenAfterBoot));
		   
        } catch (Exception e) {
            e.printStackTrace();
        }

        RBUtils.print("enableOpenAfterBoot: End");
        return 0;
    }

    /**
     * Hide Status Bar and Navigation Bar
     *
     * @param lua Lua state.
     * @return Returns 1.
     */
    public int hideBars(LuaState lua) {
        RBUtils.print("hideBars: Begin");

        try {
            final Activity activity = CoronaEnvironment.getCoronaActivity();
            
            // System UI flags are set on the UI thread. This call returns before they are applied.
            activity.runOnUiThread(new Runnable() {
            @Override
                public void run() {
                    // Replaces all system UI visibility flags at once rather than adding to them.
                    activity.getWindow().getDecorView().setSystemUiVisibility(
                            // Set the content to appear under the system bars so that the
                            // content doesn't resize when the system bars hide and show.
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide nav bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            // Hide status bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            // Keep the bars hidden after the user swipes them in
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        RBUtils.print("hideBars: End"); 
        return 1;
    }

    /**
     * Set foreground check loop thread sleep interval
     *
     * @param lua Lua state.
     * @return Returns 1.
     */
    public int setBackgroundThreadLoopDelay(LuaState lua) {
        RBUtils.print("setBackgroundThreadLoopDelay: Begin");

        try {
            // parameters
            Integer intervalInMs = lua.checkInteger(1);
            // Takes effect at the service loop's next sleep. Expects a positive value:
            // Thread.sleep throws IllegalArgumentException for a negative one, and 0 makes the
            // loop run without pausing.
            KioskService.INTERVAL_IN_MS = new Long(intervalInMs);
            lua.pushBoolean(true);
        } catch (Exception e) {
            e.printStackTrace();
            lua.pushBoolean(false);
        }

        RBUtils.print("setBackgroundThreadLoopDelay: End");
        return 1;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    // Must define wrapper class for each function that we want to expose
    private class enableAutoReopenWrapper implements NamedJavaFunction {
        /**
         * Lua function name; changing it changes the Lua API.
         */
        @Override
        public String getName() {
            return "enableAutoReopen";
        }

        @Override
        public int invoke(LuaState L) {
            return enableAutoReopen(L);
        }
    }
	
    private class enableOpenAfterBootWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "enableOpenAfterBoot";
        }

        @Override
        public int invoke(LuaState L) {
            return enableOpenAfterBoot(L);
        }
    }

    private class hideBarsWrapper implements NamedJavaFunction {
         @Override
         public String getName() {
             return "hideBars";
         }

         @Override
         public int invoke(LuaState L) {
             return hideBars(L);
         }
     }

    private class setBackgroundThreadLoopDelayWrapper implements NamedJavaFunction {
         @Override
         public String getName() {
             return "setBackgroundThreadLoopDelay";
         }

         @Override
         public int invoke(LuaState L) {
             return setBackgroundThreadLoopDelay(L);
         }
     }

    private class setDebugModeOnWrapper implements NamedJavaFunction {
         @Override
         public String getName() {
             return "setDebugModeOn";
         }

         @Override
         public int invoke(LuaState L) {
             return RBUtils.setDebugModeOn(L);
         }
     }
}
