/*
 * Checks that plugin.battery's getStatus turns the sticky battery broadcast into a Lua table, and
 * gives nil when no such broadcast has been sent.
 */
package plugin.battery;

import android.content.Intent;
import android.os.BatteryManager;

import com.solsano.app.LuaHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BatteryTest extends LuaHost {
    @Test
    public void getStatusReadsTheStickyBatteryBroadcast() throws Exception {
        // Sent before start so the broadcast is already sticky when the Lua runs; with level 45 of
        // scale 100, batteryPct must be 45 / 100 = 0.45.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        start("status = require('plugin.battery').getStatus()");

        assertEquals(true, lua("return status.isCharging"));
        assertEquals(true, lua("return status.isUSBCharging"));
        assertEquals(false, lua("return status.isACCharge"));
        // Lua numbers come back as Double, so the level 45 compares as 45.0.
        assertEquals(45.0, lua("return status.level"));
        assertEquals(100.0, lua("return status.scale"));
        assertEquals(0.45, (Double) lua("return status.batteryPct"), 1e-6);
    }

    @Test
    public void getStatusGivesNilWithoutABatteryBroadcast() throws Exception {
        start("status = require('plugin.battery').getStatus()");

        assertEquals(null, lua("return status"));
    }
}
