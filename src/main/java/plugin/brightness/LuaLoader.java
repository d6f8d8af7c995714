/*
 * Exposes Android's system screen brightness settings to Lua as a Corona plugin library. invoke
 * registers seven named functions, each backed by a small wrapper class. Six of them call an
 * instance method here; setDebugModeOn goes to RBUtils. Reads and writes go through the
 * application's ContentResolver and Settings.System. Writing needs the write-settings permission,
 * which on API 23 and later the user grants on a system screen opened by requestWritePermission.
 * Lua sees brightness on a 0-1 scale, while the system stores it on a 0-255 scale.
 */
package plugin.brightness;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import plugin.wifiManager.RBUtils;

// Lua interface of the brightness plugin
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * Nothing shown assigns a callback to this field; onExiting releases whatever it holds and
     * resets it to REFNIL.
     */
    private int fListener = CoronaLua.REFNIL;  //The ID for the callback function to use to send events to Lua.
    private CoronaActivity parentActivity;

    /**
     * The plugin can only be created while a CoronaActivity exists; otherwise the constructor
     * throws IllegalArgumentException.
     */
    public LuaLoader() {
        CoronaEnvironment.addRuntimeListener(this);

        // Grab the Corona Activity reference from the current singleton Corona Environment.
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        if (activity == null)
        {
            throw new IllegalArgumentException("Activity cannot be null.");
        }
        parentActivity = activity;
    }

    // [Lua] require(libName)
    @SuppressWarnings("WeakerAccess")
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                new hasPermissionWrapper(),
                new requestPermissionWrapper(),
                new getWrapper(),
                new setWrapper(),
                new isAutomaticModeEnabledWrapper(),
                new enableAutomaticModeWrapper(),
                new setDebugModeOnWrapper()
        };
        // The first argument is the module name passed to require. register builds a table of the
        // named functions and leaves it on the stack, and returning 1 hands that table back to
        // require.
        String libName = L.toString(1);
        L.register(libName, luaFunctions);

        return 1;
    }

    // Called when the Corona runtime is shutting down.
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        fListener = CoronaLua.REFNIL;
    }
    /*
    Called from Lua:
    - (boolean) library.hasPermission()
     */   
    public int hasPermission(LuaState L)
    {
		RBUtils.print("hasPermission: Begin");

		// Pushes exactly one boolean, which matches the return count of 1 below.
		L.pushBoolean(hasWritePermission());

        RBUtils.print("hasPermission: End"); 
        return 1;
		
    }

    public int requestPermission(LuaState L)
    {
		RBUtils.print("requestPermission: Begin");

		// Returns no values to Lua and does not report what the user chooses, so Lua has to call
		// hasPermission again after the settings screen closes.
		if (!hasWritePermission()){
			requestWritePermission();
		}
		else{
            RBUtils.print("App already has permission!");
		}

        RBUtils.print("requestPermission: End"); 
        return 0;
		
    }

    public int get(LuaState L)
    {
        RBUtils.print("get: Begin");

        try {
            ContentResolver cResolver = CoronaEnvironment.getApplicationContext().getContentResolver();
            // getInt without a default throws when the setting is missing; the catch below turns
            // that into nil.
            int brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);  // on 0-255 scale

            RBUtils.print("brightness=" + Integer.toString(brightness));
            Double d1 = Double.valueOf(brightness);
            // Example: a stored value of 128 gives 128 / 255 ≈ 0.502, and 255 gives 1.0.
            d1 = d1 / Double.valueOf(255);   // convert to 0-1 scale

            L.pushNumber(d1);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields nil rather than a number, so Lua can tell a failed read apart
            // from a brightness of 0.
            L.pushNil();
        }

        RBUtils.print("get: End"); 
        return 1;
    }

    public int set(LuaState L)
    {
        RBUtils.print("set: Begin");

        try {
            // Without permission the call only opens the settings screen and returns; the
            // requested level is dropped, so Lua must call set again once access is granted.
            if (!hasWritePermission()) { // App doesn't have permission, request the permission
				RBUtils.print("app does not have permission to change brightness. Requesting it now...");
				requestWritePermission();
				return 0;
            }

            // parameters
            double luaValuePar1 = L.checkNumber(1);   // in 0-1 scale

            // convert from 0-1 range number to 0-255 range number
            Double d1 = Double.valueOf(luaValuePar1);
            // Example: 0.5 becomes 127.5, and intValue truncates it to 127. Values outside 0-1 are
            // not clamped here.
            d1 = d1 * Double.valueOf(255);            // the fraction is dropped when converting to int below
            int brightness = d1.intValue();           // now in 0-255 scale
            
            ContentResolver cResolver = CoronaEnvironment.getApplicationContext().getContentResolver();

            // Switch to manual brightness mode before setting the brightness
            android.provider.Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            
            // Written after the switch to manual mode, so the system's automatic adjustment does
            // not take over the level that was just set.
            android.provider.Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        } catch (Exception e) {
            // A non-number argument makes checkNumber throw, and that is caught here too, so the
            // call returns nothing and Lua gets no error.
            e.printStackTrace();
        }

        RBUtils.print("set: End"); 
        return 0;
    }

    public int isAutomaticModeEnabled(LuaState L)
    {
        RBUtils.print("get: Begin");

        try {
            ContentResolver cResolver = CoronaEnvironment.getApplicationContext().getContentResolver();
            int brightnessMode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);  // returns 0 or 1
            RBUtils.print("brightnessMode=" + Integer.toString(brightnessMode));

            // true only for the automatic mode constant; manual mode gives false, and an
            // unreadable setting gives nil from the catch.
            L.pushBoolean(brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } catch (Exception e) {
            e.printStackTrace();
            L.pushNil();
        }

        RBUtils.print("get: End"); 
        return 1;
    }

    public int enableAutomaticMode(LuaState L)
    {
        RBUtils.print("set: Begin");

        try {
            // parameters
            boolean luaValuePar1 = L.checkBoolean(1);   // true or false
            
            ContentResolver cResolver = CoronaEnvironment.getApplicationContext().getContentResolver();

            // true selects automatic mode and false selects manual. A non-boolean argument throws
            // in checkBoolean, and the catch below swallows it.
            if (luaValuePar1 == true) {
                android.provider.Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } 
            else {
                android.provider.Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RBUtils.print("set: End"); 
        return 0;
    }

	///////////////////////////////////////////////////////////////////////////////
    // whether the app may change system settings
    public boolean hasWritePermission() {
        // Settings.System.canWrite only exists from API 23, hence the version gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  // Android M or later
            return Settings.System.canWrite(CoronaEnvironment.getApplicationContext());  // from Android M onwards the user has to grant this permission explicitly
        } else {
            return true;  // before Android M the permission is granted on installation
        }
    }
 
    // opens the system screen where the user can allow the app to change system settings
    public void requestWritePermission() {
		// Checks again, so calling this when access is already granted opens nothing.
		if (!hasWritePermission()) {
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			// The package URI makes the settings screen open for this app specifically.
			intent.setData(Uri.parse("package:" + CoronaEnvironment.getApplicationContext().getPackageName()));
			// The activity is started from the application context rather than an activity, which
			// Android only allows with FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			CoronaEnvironment.getApplicationContext().startActivity(intent);
		}
    }
	
	// Must define wrapper class for each function that we want to expose
	private class hasPermissionWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			// The string returned by getName becomes the key of this function in the Lua library
			// table built in invoke.
			return "hasPermission";
		}

		@Override
		public int invoke(LuaState L) {
			return hasPermission(L);
		}
	}
	
	private class requestPermissionWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "requestPermission";
		}

		@Override
		public int invoke(LuaState L) {
			return requestPermission(L);
		}
	}

	private class getWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "get";
        }

        @Override
        public int invoke(LuaState L) {
            return get(L);
        }
    }

	private class setWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "set";
        }

        @Override
        public int invoke(LuaState L) {
            return set(L);
        }
    }

	private class isAutomaticModeEnabledWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "isAutomaticModeEnabled";
        }

        @Override
        public int invoke(LuaState L) {
            return isAutomaticModeEnabled(L);
        }
    }

	private class enableAutomaticModeWrapper implements NamedJavaFunction {
        @Override
        public String getName() {
            return "enableAutomaticMode";
        }

        @Override
        public int invoke(LuaState L) {
            return enableAutomaticMode(L);
        }
    }

	private class setDebugModeOnWrapper implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setDebugModeOn";
		}

		@Override
		public int invoke(LuaState L) {
			// Unlike the other wrappers, this one delegates to RBUtils and not to a method of this
			// class.
			return RBUtils.setDebugModeOn(L);
		}
	}

    // No implementation required
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    /**
     * Empty runtime lifecycle hooks, present because CoronaRuntimeListener requires them.
     */
    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    }
}
