/*
 * Drives the Wi-Fi plugin from Lua scripts against Robolectric's shadowed WifiManager and
 * ConnectivityManager, and asserts both on the values Lua sees and on what the shadows recorded.
 * Two kinds of helper prepare Android's side. connectTo changes the connection info and the
 * network list without any broadcast. broadcastNetworkState and broadcastAuthenticationError send
 * the intents the plugin reacts to, then call idle before the test reads Lua globals. Callback
 * tests also use isReferenced to check that a callback meant for one event is dropped after it
 * fires, while a listener set with setListener is kept until it is replaced by nil.
 */
package plugin.wifiManager;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;

import com.solsano.app.LuaHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiManagerTest extends LuaHost {
    /**
     * Every scan result and connection uses this one BSSID, so each assertion on a BSSID compares
     * against it.
     */
    private static final String BSSID = "aa:bb:cc:dd:ee:ff";

    private WifiManager wifiManager() {
        return app.getSystemService(WifiManager.class);
    }

    /**
     * Builds a Wi-Fi NetworkInfo with subtype 0 that is available. The detailed state is passed
     * through, and the coarse state comes from connected: true gives CONNECTED and false gives
     * DISCONNECTED. A caller can therefore pair CONNECTING with not connected, as the
     * enableNetwork test does.
     */
    private static NetworkInfo wifiNetwork(NetworkInfo.DetailedState state, boolean connected) {
        return ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Connects Wi-Fi to the network as Android reports it, without telling the app. */
    private void connectTo(String ssid, int networkId) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setNetworkId(networkId);
        // These values reappear in getConnectionInfo's assertions: rssi -55 comes back as -55.0,
        // and the address set below comes back as ipAddressString.
        shadowOf(info).setRssi(-55);
        shadowOf(info).setMacAddress("02:11:22:33:44:55");
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifiManager()).setConnectionInfo(info);
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Clearing first leaves this connected Wi-Fi network as the only one ConnectivityManager
        // knows about; the getConnectionInfo test clears the list by itself to get nil.
        connectivity.clearAllNetworks();
        connectivity.addNetwork(ShadowNetwork.newInstance(7), wifiNetwork(NetworkInfo.DetailedState.CONNECTED, true));
    }

    /**
     * Sends a network-state change carrying wifiNetwork(state, connected), then calls idle();
     * every test reads Lua state only after this returns.
     */
    private void broadcastNetworkState(NetworkInfo.DetailedState state, boolean connected) {
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiNetwork(state, connected)));
        idle();
    }

    private void broadcastAuthenticationError() {
        // The cast picks the Parcelable overload of putExtra. SupplicantState is Parcelable and,
        // as an enum, also Serializable, so the call would be ambiguous without the cast. The
        // supplicant drops to DISCONNECTED with ERROR_AUTHENTICATING as the error.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.DISCONNECTED)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        idle();
    }

    /**
     * Results differ only in SSID and level. BSSID, frequency 2437 and capabilities are shared, so
     * the scan test can check them on any entry.
     */
    private static ScanResult scanResult(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = BSSID;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        result.frequency = 2437;
        result.level = level;
        result.venueName = "";
        result.operatorFriendlyName = "";
        return result;
    }

    /**
     * The value setWifiEnabled returns is checked, and the shadow WifiManager itself must then
     * read disabled, so the change reaches Android and not only the plugin.
     */
    @Test
    public void setWifiEnabledSwitchesWhatIsWifiEnabledReads() throws Exception {
        start("wifi = require 'plugin.wifiManager'");

        assertEquals(true, lua("return wifi.isWifiEnabled()"));
        assertEquals(true, lua("return wifi.setWifiEnabled(false)"));
        assertFalse(wifiManager().isWifiEnabled());
        assertEquals(false, lua("return wifi.isWifiEnabled()"));
    }

    @Test
    public void addNetworkConfiguresNetworksThatGetConfiguredNetworksListsAndRemoveNetworkRemoves() throws Exception {
        // addNetwork accepts both key spellings, SSID and ssid. configured(id) scans
        // getConfiguredNetworks for a matching networkId and falls through to nil when none
        // matches, which the removal check relies on.
        start("wifi = require 'plugin.wifiManager'\n"
                + "home = wifi.addNetwork({SSID = 'home', preSharedKey = 'secret'})\n"
                + "cafe = wifi.addNetwork({ssid = 'cafe'})\n"
                + "function configured(id)\n"
                + "  for _, network in ipairs(wifi.getConfiguredNetworks()) do\n"
                + "    if network.networkId == id then return network end\n"
                + "  end\n"
                + "end");

        // Lua numbers come back to Java as Double, so ids are turned into int for the shadow
        // lookups; the count checks likewise compare with 2.0 and 1.0.
        int home = ((Double) lua("return home")).intValue();
        int cafe = ((Double) lua("return cafe")).intValue();
        assertEquals("home", lua("return configured(home).SSID"));
        assertEquals("cafe", lua("return configured(cafe).SSID"));
        assertEquals(2.0, lua("return #wifi.getConfiguredNetworks()"));
        // WifiManager holds the SSID and key in double quotes, as Android expects for plain-text
        // values, while Lua read the bare SSID back above. So the plugin quotes on the way in and
        // unquotes on the way out.
        WifiConfiguration homeConfig = shadowOf(wifiManager()).getWifiConfiguration(home);
        assertEquals("\"home\"", homeConfig.SSID);
        assertEquals("\"secret\"", homeConfig.preSharedKey);
        // cafe was added with no key, which gives an open network: KeyMgmt.NONE is allowed.
        assertTrue(shadowOf(wifiManager()).getWifiConfiguration(cafe).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));

        // Removal answers true, configured(home) then falls through to nil, and the count goes
        // from 2 to 1.
        assertEquals(true, lua("return wifi.removeNetwork(home)"));
        assertNull(lua("return configured(home)"));
        assertEquals(1.0, lua("return #wifi.getConfiguredNetworks()"));
    }

    @Test
    public void networkCallsRejectBadArgumentsAndReportFailures() throws Exception {
        // A negative id raises a Lua error rather than returning false, so the call is caught with
        // pcall and its message checked.
        start("wifi = require 'plugin.wifiManager'\n"
                + "ok, message = pcall(wifi.removeNetwork, -1)");

        assertEquals(false, lua("return ok"));
        assertTrue(((String) lua("return message")).contains("Invalid parameter"));
        // A string instead of a table gives nil rather than an error.
        assertNull(lua("return wifi.addNetwork('home')"));
        // Enabling id 99, which was never added, answers false; print fills both callback
        // arguments.
        assertEquals(false, lua("return wifi.enableNetwork(99, print, print)"));
        // Once the shadow is told to fail addNetwork, the call must return exactly one value, a
        // single nil. select('#', ...) counts nils too, so nil plus a message would give 2.
        shadowOf(wifiManager()).setAddNetworkFailure();
        assertEquals(true, lua("return select('#', wifi.addNetwork({SSID = 'home'})) == 1"));
        assertNull(lua("return wifi.addNetwork({SSID = 'home'})"));
    }

    /**
     * onSuccess fires only for the CONNECTED broadcast that follows connectTo, receives a table
     * describing the connection, and fires only once.
     */
    @Test
    public void enableNetworkCallsOnSuccessOnceThatNetworkIsConnected() throws Exception {
        start("wifi = require 'plugin.wifiManager'\n"
                + "id = wifi.addNetwork({SSID = 'home', preSharedKey = 'secret'})\n"
                + "function onSuccess(info) connected = info end\n"
                + "function onFailure(info) failed = info end\n"
                + "result = wifi.enableNetwork(id, onSuccess, onFailure)");
        int id = ((Double) lua("return id")).intValue();

        assertEquals(true, lua("return result"));
        assertTrue(shadowOf(wifiManager()).isNetworkEnabled(id));
        // A CONNECTING broadcast with connected false must not count as success.
        broadcastNetworkState(NetworkInfo.DetailedState.CONNECTING, false);
        assertNull(lua("return connected"));

        // connectTo sets the connection info to this network id before the CONNECTED broadcast,
        // and connected then carries that SSID and BSSID.
        connectTo("home", id);
        broadcastNetworkState(NetworkInfo.DetailedState.CONNECTED, true);
        assertEquals("home", lua("return connected.SSID"));
        assertEquals(BSSID, lua("return connected.BSSID"));
        assertEquals(true, lua("return connected.isConnected"));
        assertNull(lua("return failed"));
        // After firing, onSuccess is no longer referenced.
        assertFalse(isReferenced("onSuccess"));

        // A second CONNECTED broadcast leaves connected nil, so the callback is not called again.
        lua("connected = nil");
        broadcastNetworkState(NetworkInfo.DetailedState.CONNECTED, true);
        assertNull(lua("return connected"));
    }

    @Test
    public void enableNetworkCallsOnFailureOnAnAuthenticationError() throws Exception {
        start("wifi = require 'plugin.wifiManager'\n"
                + "id = wifi.addNetwork({SSID = 'home', preSharedKey = 'wrong'})\n"
                + "wifi.enableNetwork(id, function(info) connected = info end, function(info) failed = info end)");
        // Only SSID and BSSID are set here; the failure table reports both and carries the flag
        // isAuthenticationError.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setBSSID(BSSID);
        shadowOf(wifiManager()).setConnectionInfo(info);

        broadcastAuthenticationError();
        assertEquals(true, lua("return failed.isAuthenticationError"));
        assertEquals("home", lua("return failed.SSID"));
        assertEquals(BSSID, lua("return failed.BSSID"));
        assertNull(lua("return connected"));
    }

    @Test
    public void disconnectReconnectAndReassociateReturnWhatWifiManagerAnswers() throws Exception {
        start("wifi = require 'plugin.wifiManager'");

        for (String function : Arrays.asList("disconnect", "reconnect", "reassociate")) {
            // Only the type is checked: each call must return a boolean, whatever its value.
            assertEquals(function, "boolean", lua("return type(wifi." + function + "())"));
        }
    }

    @Test
    public void getConnectionInfoDescribesTheConnectedNetworkAndIsNilWithoutOne() throws Exception {
        start("wifi = require 'plugin.wifiManager'");
        // With no network in ConnectivityManager, getConnectionInfo gives nil.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();

        assertNull(lua("return wifi.getConnectionInfo()"));
        // Network id 3 and the other values set in connectTo come back as the fields below, with
        // numbers as Double.
        connectTo("home", 3);
        lua("info = wifi.getConnectionInfo()");
        assertEquals("home", lua("return info.SSID"));
        assertEquals(BSSID, lua("return info.BSSID"));
        assertEquals(3.0, lua("return info.networkId"));
        assertEquals(-55.0, lua("return info.rssi"));
        // ipAddressString is the dotted form of the address connectTo set.
        assertEquals("192.168.1.20", lua("return info.ipAddressString"));
        assertEquals("CONNECTED", lua("return info.status"));
        assertEquals(true, lua("return info.isConnected"));
        // info.MAC and getWifiMAC both report the MAC address of the connection info.
        assertEquals("02:11:22:33:44:55", lua("return info.MAC"));
        assertEquals("02:11:22:33:44:55", lua("return wifi.getWifiMAC()"));
    }

    @Test
    public void startScanCallsBackWithATablePerScanResultAndReleasesTheCallback() throws Exception {
        // Scan results are set before start. The first SSID is wrapped in double quotes and the
        // second is not; both read back bare, so the plugin removes quotes and leaves an unquoted
        // SSID as it is.
        shadowOf(wifiManager()).setScanResults(Arrays.asList(scanResult("\"home\"", -40), scanResult("cafe", -70)));
        start("wifi = require 'plugin.wifiManager'\n"
                + "function onScan(list) results = list end\n"
                + "started = wifi.startScan(onScan)");

        assertEquals(true, lua("return started"));
        // startScan only returns true at first; the results arrive with the
        // SCAN_RESULTS_AVAILABLE_ACTION broadcast.
        assertNull(lua("return results"));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        // The list keeps the shadow's order: results[1] is the first scan result, with level -40.
        assertEquals(2.0, lua("return #results"));
        assertEquals("home", lua("return results[1].SSID"));
        assertEquals(-40.0, lua("return results[1].level"));
        assertEquals("cafe", lua("return results[2].SSID"));
        assertEquals(BSSID, lua("return results[2].BSSID"));
        assertEquals(2437.0, lua("return results[2].frequency"));
        assertEquals("[WPA2-PSK-CCMP][ESS]", lua("return results[2].capabilities"));
        // The scan callback is released once it has fired, and the next broadcast below reaches
        // nobody.
        assertFalse(isReferenced("onScan"));

        lua("results = nil");
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        assertNull(lua("return results"));
    }

    @Test
    public void startScanWithWifiOffCallsOnWifiOffWithTheMessage() throws Exception {
        // With Wi-Fi off, startScan calls its second function with the message instead of
        // scanning.
        start("wifi = require 'plugin.wifiManager'\n"
                + "wifi.setWifiEnabled(false)\n"
                + "wifi.startScan(function(list) results = list end, function(message) offMessage = message end)");

        assertEquals("startScan: Wifi is off! Please turn it on before trying to scan networks.", lua("return offMessage"));
        // A later scan broadcast still leaves results nil, so the first function was not kept for
        // it.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
        assertNull(lua("return results"));
    }

    @Test
    public void setListenerHearsEachNetworkStateBroadcastUntilSetToNil() throws Exception {
        // listener appends each message, so #messages counts deliveries.
        start("wifi = require 'plugin.wifiManager'\n"
                + "messages = {}\n"
                + "function listener(message) messages[#messages + 1] = message end\n"
                + "wifi.setListener(listener)");

        broadcastNetworkState(NetworkInfo.DetailedState.CONNECTING, false);
        broadcastNetworkState(NetworkInfo.DetailedState.CONNECTED, true);
        assertEquals(2.0, lua("return #messages"));
        // Each message names the broadcast it came from and carries detailedStatus, status and
        // isConnected from the NetworkInfo.
        assertEquals("NETWORK_STATE_CHANGED_ACTION", lua("return messages[1].origin"));
        assertEquals("CONNECTING", lua("return messages[1].detailedStatus"));
        assertEquals(false, lua("return messages[1].isConnected"));
        assertEquals("CONNECTED", lua("return messages[2].status"));
        assertEquals(true, lua("return messages[2].isConnected"));
        // Unlike the one-shot callbacks, the listener stays referenced after it has run.
        assertTrue(isReferenced("listener"));

        // Setting nil releases the listener and stops delivery: the DISCONNECTED broadcast leaves
        // the count at 2.
        lua("wifi.setListener(nil)");
        assertFalse(isReferenced("listener"));
        broadcastNetworkState(NetworkInfo.DetailedState.DISCONNECTED, false);
        assertEquals(2.0, lua("return #messages"));
    }

    @Test
    public void setListenerHearsSupplicantAuthenticationErrors() throws Exception {
        start("wifi = require 'plugin.wifiManager'\n"
                + "wifi.setListener(function(message) heard = message end)");

        broadcastAuthenticationError();
        // Supplicant messages give the new supplicant state as status. The flag here is named
        // isAuthorizationError, while enableNetwork's failure table names it
        // isAuthenticationError.
        assertEquals("SUPPLICANT_STATE_CHANGED_ACTION", lua("return heard.origin"));
        assertEquals("DISCONNECTED", lua("return heard.status"));
        assertEquals(true, lua("return heard.isAuthorizationError"));
    }
}
