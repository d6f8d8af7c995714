/*
 * Drives plugin.brightness from Lua against Robolectric's settings and app-ops shadows.
 * allowWritingSettings toggles the WRITE_SETTINGS app-op. The tests use it to choose whether the
 * plugin writes system settings or opens the system screen where that right is granted. setting
 * reads back what the plugin wrote.
 */
package plugin.brightness;

import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import com.solsano.app.LuaHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class BrightnessTest extends LuaHost {
    private void allowWritingSettings(boolean allowed) {
        // The mode is keyed on this process's uid and the app's package; MODE_ERRORED is what the
        // tests use for a denied op.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private int setting(String name) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(app.getContentResolver(), name);
    }

    private void assertOpenedWriteSettingsScreen() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.getAction());
        // The screen is opened for this app's own package, given as a package: URI.
        assertEquals(Uri.parse("package:com.solsano.app"), started.getData());
    }

    @Test
    public void requestPermissionOpensTheWriteSettingsScreenOnlyWithoutThePermission() throws Exception {
        allowWritingSettings(false);
        start("brightness = require 'plugin.brightness'");

        assertEquals(false, lua("return brightness.hasPermission()"));
        lua("brightness.requestPermission()");
        assertOpenedWriteSettingsScreen();

        allowWritingSettings(true);
        assertEquals(true, lua("return brightness.hasPermission()"));
        lua("brightness.requestPermission()");
        // Once the permission is held, requestPermission starts nothing, so the queue of started
        // activities is empty.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void getGivesTheBrightnessOnAZeroToOneScaleAndNilWhenUnreadable() throws Exception {
        start("brightness = require 'plugin.brightness'");

        // With no brightness value stored, get() returns nil.
        assertNull(lua("return brightness.get()"));
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // 51 on the 0 to 255 scale gives 51 / 255 = 0.2.
        assertEquals(0.2, (Double) lua("return brightness.get()"), 1e-9);
    }

    @Test
    public void setSwitchesToManualModeAndWritesTheZeroTo255Value() throws Exception {
        allowWritingSettings(true);
        start("brightness = require 'plugin.brightness'\n"
                + "brightness.enableAutomaticMode(true)\n"
                + "brightness.set(0.5)");

        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // 0.5 * 255 = 127.5, which is stored as 127; the automatic mode switched on just before
        // must have been set back to manual.
        assertEquals(127, setting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void setWithoutThePermissionOpensTheSettingsScreenAndWritesNothing() throws Exception {
        allowWritingSettings(false);
        start("require('plugin.brightness').set(0.5)");

        assertOpenedWriteSettingsScreen();
        // Nothing was written, so the brightness setting is still absent and reads as null.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void enableAutomaticModeSwitchesTheModeThatIsAutomaticModeEnabledReads() throws Exception {
        start("brightness = require 'plugin.brightness'");

        // Before any mode has been written, isAutomaticModeEnabled() gives nil rather than false.
        assertNull(lua("return brightness.isAutomaticModeEnabled()"));
        lua("brightness.enableAutomaticMode(true)");
        assertEquals(true, lua("return brightness.isAutomaticModeEnabled()"));
        lua("brightness.enableAutomaticMode(false)");
        assertEquals(false, lua("return brightness.isAutomaticModeEnabled()"));
    }
}
