/*
 * Tests three parts of plugin.orientation: change setting the activity's requested orientation,
 * its Lua error for an argument that is not a number, and isAutoRotateEnabled reading the
 * accelerometer rotation setting.
 */
package plugin.orientation;

import android.content.pm.ActivityInfo;
import android.provider.Settings;

import com.solsano.app.LuaHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OrientationTest extends LuaHost {
    @Test
    public void changeSetsTheRequestedOrientation() throws Exception {
        start("orientation = require 'plugin.orientation'");
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED};
        // Pairs by index with expected: 1 portrait, 2 landscape, 3 reverse portrait, 4 reverse
        // landscape, 7 unspecified.
        int[] given = {1, 2, 3, 4, 7};
        for (int i = 0; i < given.length; i++) {
            lua("orientation.change(" + given[i] + ")");
            // The change is applied through posted work, so the looper idles before the activity
            // is read.
            idle();
            assertEquals(expected[i], activity.getRequestedOrientation());
        }
    }

    @Test
    public void changeRaisesALuaErrorForANonNumber() throws Exception {
        start("orientation = require 'plugin.orientation'\n"
                + "ok, message = pcall(orientation.change, 'up')");

        assertEquals(false, lua("return ok"));
        // The message doubles as the assertion's text, so a failure shows what Lua raised.
        assertTrue((String) lua("return message"), ((String) lua("return message")).contains("number expected"));
    }

    @Test
    public void isAutoRotateEnabledReadsTheAccelerometerRotationSetting() throws Exception {
        start("orientation = require 'plugin.orientation'");

        // With the setting not yet written, auto-rotate reads as off.
        assertEquals(false, lua("return orientation.isAutoRotateEnabled()"));
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(true, lua("return orientation.isAutoRotateEnabled()"));
    }
}
