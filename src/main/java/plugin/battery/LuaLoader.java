package plugin.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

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
 * Implements the Lua interface for the Battery plugin.
 */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
         
    /** Lua registry ID of a Lua listener function, -1 when none is set. */
    private int fListener;
    
    private BroadcastReceiver packageInstalledMessageReceiver;
    
    /** Activity hosting the Corona runtime. */
    private CoronaActivity parentActivity;

    /**
     * Creates a new Lua interface to this plugin.
     */
    public LuaLoader() {
        // Initialize member variables.
        fListener = -1;
        
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);

        // Construction fails when no Corona activity exists yet.
        CoronaActivity parentActivity = CoronaEnvironment.getCoronaActivity();
        if (null == parentActivity)
            throw new IllegalArgumentException("Activity cannot be null.");
        this.parentActivity = parentActivity;
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     *         <p>
     *         Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new getStatusWrapper(),
            new SetDebugModeOnWrapper()
        };
        // The library name is require()'s first argument. register() leaves the library table on
        // the stack, which is the one value returned.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);
        
        return 1;
    }

    
    /**
     * Called when this plugin is being unloaded.
     * @param runtime Reference to the CoronaRuntime instance.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {        
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Reset so a later call never deletes a stale registry reference.
        fListener = -1;
 
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {
        
    }

    @Override
    public void onStarted(CoronaRuntime runtime) {
        
    }

    @Override
    public void onResumed(CoronaRuntime runtime) {
    	 	
    }

    @Override
    public void onSuspended(CoronaRuntime runtime) {
    	
    }

    /**
     * Exposed to Lua as getStatus, returning one status table.
     */
    private class getStatusWrapper implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "getStatus";
        }
    
        @Override
        public int invoke(LuaState luaState)
        {
            return getStatus( luaState );
        }
    }

		public int getStatus( LuaState luaState )
    {
  		RBUtils.print("getStatus: Begin");

			try {
					Context aContext = CoronaEnvironment.getCoronaActivity().getApplicationContext();
					// A null receiver just returns the last sticky battery broadcast and registers
					// nothing. If that result is null, the exception is caught below and no table
					// is pushed.
					Intent intent = aContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

	        // The -1 defaults for missing extras make every flag below false.
	        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
	                             status == BatteryManager.BATTERY_STATUS_FULL;

	        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
	        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

	        RBUtils.print("isCharging= "+Boolean.toString(isCharging));
	        RBUtils.print("usbCharge= "+Boolean.toString(usbCharge));
	        RBUtils.print("acCharge= "+Boolean.toString(acCharge));

	        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

	        // This is a fraction, not a percent: level 45 and scale 100 give 0.45. If both extras
	        // are missing, -1/-1 gives 1.0. A scale of 0 yields Infinity or NaN rather than
	        // throwing.
	        float batteryPct = level / (float)scale;

	        RBUtils.print("level= "+Integer.toString(level));
	        RBUtils.print("scale= "+Integer.toString(scale));
	        RBUtils.print("batteryPct= "+Float.toString(batteryPct));

	        // The table is pre-sized for the six fields. Each setField pops its value, so top
	        // keeps indexing the table.
	        luaState.newTable(0, 6);
	        int top = luaState.getTop();
	        luaState.pushBoolean(isCharging);
	        luaState.setField(top, "isCharging");
	        luaState.pushBoolean(usbCharge);
	        luaState.setField(top, "isUSBCharging");
	        luaState.pushBoolean(acCharge);
	        luaState.setField(top, "isACCharge");
					luaState.pushNumber(level);
	        luaState.setField(top, "level");
					luaState.pushNumber(scale);
	        luaState.setField(top, "scale");
					luaState.pushNumber(batteryPct);
	        luaState.setField(top, "batteryPct");
			}
			catch (Exception ex)
			{
					ex.printStackTrace();
			}
	
	        RBUtils.print("getStatus: End");
	        return 1;
    }

    private class SetDebugModeOnWrapper implements NamedJavaFunction
    {
        @Override
        public String getName()
        {
            return "setDebugModeOn";
        }

        @Override
        public int invoke( LuaState luaState )
        {
            return RBUtils.setDebugModeOn( luaState );
        }
    }

}
