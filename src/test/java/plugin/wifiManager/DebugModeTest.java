/*
 * Checks that setDebugModeOn of each of four plugins switches logging under one shared tag, seen
 * here through a Wi-Fi call, and that logging is off after loading. logsWhenCalling clears the
 * captured log, runs one Lua chunk and reports whether that chunk logged anything under the tag.
 */
package plugin.wifiManager;

import com.solsano.app.LuaHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DebugModeTest extends LuaHost {
    private boolean logsWhenCalling(String lua) {
        ShadowLog.clear();
        lua(lua);
        return !ShadowLog.getLogsForTag("Plugin-RBUtils").isEmpty();
    }

    @Test
    public void setDebugModeOnOfEachPluginSwitchesThePluginsLogOutput() throws Exception {
        start("plugins = {battery = require 'plugin.battery', brightness = require 'plugin.brightness',\n"
                + "  kiosk = require 'plugin.kiosk', wifi = require 'plugin.wifiManager'}");

        // Debug output is off before any plugin's switch has been set.
        assertFalse(logsWhenCalling("plugins.brightness.get()"));
        for (String plugin : new String[] {"battery", "brightness", "kiosk", "wifi"}) {
            lua("plugins." + plugin + ".setDebugModeOn(true)");
            assertTrue(plugin, logsWhenCalling("plugins.wifi.disconnect()"));
            lua("plugins." + plugin + ".setDebugModeOn(false)");
            assertFalse(plugin, logsWhenCalling("plugins.wifi.disconnect()"));
        }
    }
}
