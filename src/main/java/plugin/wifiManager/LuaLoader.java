/*
 * Exposes Android Wi-Fi control to Lua scripts running in Corona. invoke registers one wrapper
 * object per Lua function, and each wrapper forwards to a public method here that reads its
 * arguments from the LuaState, calls WifiManager or ConnectivityManager, and pushes its result.
 * The asynchronous calls (startScan, enableNetwork, setListener) store Lua functions in the Lua
 * registry by reference and register BroadcastReceivers. Each receiver's onReceive builds a
 * Hashtable and hands it, with the stored reference, to RBUtils.callBackLua. The receivers are
 * kept in fields so that later calls can replace or skip them and onExiting can unregister those
 * still held. The constructor needs a live CoronaActivity, because the Wi-Fi service is obtained
 * from it.
 */
package plugin.wifiManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements the Lua interface for the Wifi Manager plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

	/**
	 * Captured once at construction; its application context supplies the WifiManager here and the
	 * ConnectivityManager in getConnectionInfo and in the enableNetwork receiver.
	 */
	private CoronaActivity parentActivity;
	/**
	 * Shared by the synchronous calls; some receivers look up their own WifiManager from the
	 * broadcast context instead.
	 */
	private WifiManager wifiManager;

	// receivers
	private int luaFunctionReferenceKeyForSetListener = -1;
	/**
	 * Receiver installed by setListener. While it is non-null a listener is active and setListener
	 * will not install a second one; onExiting unregisters it.
	 */
	private BroadcastReceiver wifiManagerMessageReceiver;
	/**
	 * Pending scan receivers, keyed by the registry reference of the Lua callback that started
	 * them. Each receiver removes itself from this table on its first results broadcast, and
	 * onExiting unregisters whatever is left.
	 */
	private Hashtable<Integer, BroadcastReceiver> scanNetworkMessageReceivers = new Hashtable<Integer, BroadcastReceiver>();
	private Hashtable<Integer, BroadcastReceiver> enableNetworkMessageReceivers = new Hashtable<Integer, BroadcastReceiver>();
	/**
	 * Receiver for the most recent enableNetwork call. A new enableNetwork unregisters the
	 * previous one first, and the receiver sets this back to null when it unregisters itself after
	 * a success or an authentication error.
	 */
	private BroadcastReceiver enableNetworkMessageReceiver = null;

	/**
	 * Registry reference of the Lua function to call with the next scan results; null means no
	 * scan is waiting. If startScan is called again while this is set, the reference is
	 * overwritten, so only the latest callback receives the results.
	 */
	Integer startScanCallBackFunctionRefKey = null;

	/**
	 * Creates a new Lua interface to this plugin. Constructor.
	 */
	public LuaLoader() {
		// Set up this plugin to listen for Corona runtime events to be
		// received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);

		// getCoronaActivity returns null when no Corona activity is running; the check below
		// throws before getApplicationContext would be called on null.
		parentActivity = CoronaEnvironment.getCoronaActivity();

		if (parentActivity == null) {
			throw new IllegalArgumentException("Activity cannot be null.");
		}

		// get the WifiManager and other services
		wifiManager = (WifiManager) parentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

	}

	/**
	 * Entry point for Lua require(). Argument 1 is the module name. register builds a table under
	 * that name that holds every wrapper, keyed by its getName(), and leaves the table on the
	 * stack as the single value that is returned.
	 */
	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
			new isWiFiEnabledWrapper(),
			new setWifiEnabledWrapper(),
			new addNetworkWrapper(),
			new removeNetworkWrapper(),
			new enableNetworkWrapper(),
			new disconnectWrapper(),
			new reconnectWrapper(),
			new reassociateWrapper(),
			new getConfiguredNetworksWrapper(),
			new getConnectionInfoWrapper(),
			new getWifiMACWrapper(),
			new startScanWrapper(),
			new setListenerWrapper(),
			new setDebugModeOnWrapper()

		};
		// The library is registered under the name that require passed in, not under a fixed
		// string.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	// [Lua] setDebugModeOn(on)
	private class setDebugModeOnWrapper implements NamedJavaFunction {

		/**
		 * Sets the debug mode through RBUtils.
		 *
		 * @return int direct value from setter.
		 */
		@Override
		public int invoke(LuaState luaState) {
			// Passes the whole Lua state on, so the argument checks and the number of returned
			// values both come from RBUtils.setDebugModeOn.
			return RBUtils.setDebugModeOn(luaState);
		}

		@Override
		public String getName() {
			// The getName strings are the keys that Lua sees. isWiFiEnabledWrapper, for example,
			// is exposed as isWifiEnabled, so renaming a wrapper class does not change the Lua
			// API.
			return "setDebugModeOn";
		}
	}


	// [Lua] LuaLoader.setListener(function)
	private class setListenerWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			// setListener returns zero values on every path, so the Lua call yields nothing.
			return setListener(luaState);
		}

		@Override
		public String getName() {
			return "setListener";
		}
	}


	// [Lua] LuaLoader.startScan(function)
	private class startScanWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			// startScan returns either no value or one boolean, depending on which path it takes.
			return startScan(luaState);
		}

		@Override
		public String getName() {
			return "startScan";
		}
	}


	// [Lua] LuaLoader.getWifiMAC()
	private class getWifiMACWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			// Pushes the string from getMacAddr, which can be an empty string when the interface
			// reports no hardware address.
			return getWifiMAC(luaState);
		}

		@Override
		public String getName() {
			return "getWifiMAC";
		}
	}


	// [Lua] LuaLoader.getConnectionInfo()
	private class getConnectionInfoWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			// Yields a table describing the current Wi-Fi connection, or nil when no Wi-Fi network
			// is connected or connecting.
			return getConnectionInfo(luaState);
		}

		@Override
		public String getName() {
			return "getConnectionInfo";
		}
	}


	// [Lua] LuaLoader.getConfiguredNetworks()
	private class getConfiguredNetworksWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			// Yields an array of tables, one per saved network, or nil when the system returns no
			// list.
			return getConfiguredNetworks(luaState);
		}

		@Override
		public String getName() {
			return "getConfiguredNetworks";
		}
	}


	// [Lua] LuaLoader.reassociate()
	private class reassociateWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			return reassociate(luaState);
		}

		@Override
		public String getName() {
			return "reassociate";
		}
	}


	// [Lua] LuaLoader.reconnect()
	private class reconnectWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			return reconnect(luaState);
		}

		@Override
		public String getName() {
			return "reconnect";
		}
	}


	// [Lua] LuaLoader.disconnect()
	private class disconnectWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			return disconnect(luaState);
		}

		@Override
		public String getName() {
			return "disconnect";
		}
	}


	// [Lua] LuaLoader.enableNetwork()
	private class enableNetworkWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			// The Lua call takes networkId, onSuccess and onFailure; the boolean returned comes
			// from the request, and the callbacks fire later from broadcasts.
			return enableNetwork(luaState);
		}

		@Override
		public String getName() {
			return "enableNetwork";
		}
	}


	// [Lua] LuaLoader.removeNetwork()
	private class removeNetworkWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			return removeNetwork(luaState);
		}

		@Override
		public String getName() {
			return "removeNetwork";
		}
	}


	// [Lua] LuaLoader.addNetwork()
	private class addNetworkWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			// The Lua call takes an options table and returns the new network id or nil.
			return addNetwork(luaState);
		}

		@Override
		public String getName() {
			return "addNetwork";
		}
	}


	// [Lua] LuaLoader.setWifiEnabled()
	private class setWifiEnabledWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			return setWifiEnabled(luaState);
		}

		@Override
		public String getName() {
			return "setWifiEnabled";
		}
	}


	// [Lua] LuaLoader.isWifiEnabled()
	private class isWiFiEnabledWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			return isWifiEnabled(luaState);
		}

		@Override
		public String getName() {
			return "isWifiEnabled";
		}
	}


	private static String getIpAddress(WifiInfo wifiInfo) {
		int ipAddr = wifiInfo.getIpAddress();
		return String.format("%d.%d.%d.%d", (ipAddr & 0xFF), (ipAddr >> 8 & 0xFF), (ipAddr >> 16 & 0xFF), (ipAddr >> 24 & 0xFF));
	}


	/**
	 * Strips one pair of enclosing double quotes, and only when both ends have one. For example,
	 * "\"Home\"" becomes "Home", while "Home" and "\"Home" are returned unchanged.
	 */
	private String removeQuotesEnclosure(String ssid) {
		if (ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}


	/**
	 * Below API 23 the value from WifiInfo is returned directly. From API 23 on, the hardware
	 * address of the wlan0 interface is read and formatted, and the method falls back to WifiInfo
	 * only when no such interface is found or an exception occurs.
	 */
	public String getMacAddr() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return wifiInfo.getMacAddress();
		}

		// else Marshmallow or more Recent 6.0+

		try {
			// Any exception in this block, including a failure to enumerate the interfaces, is
			// swallowed by the empty catch below, and execution falls through to the WifiInfo
			// lookup at the end.
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				// The match is on the interface name only, case-insensitively; every other
				// interface is skipped.
				if (!intf.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] mac = intf.getHardwareAddress();
				// A wlan0 interface without a hardware address yields an empty string rather than
				// falling back to WifiInfo.
				if (mac == null)
					return "";

				// Each byte becomes two uppercase hex digits plus a colon. Formatter treats a
				// negative byte as unsigned, so the bytes {0x02, 0xAB} give "02:AB:" before the
				// trailing colon is trimmed.
				StringBuilder buf = new StringBuilder();

				for (byte aMac : mac)
					buf.append(String.format("%02X:", aMac));

				// The guard covers an empty address array, which produces no trailing colon to
				// remove.
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);

				return buf.toString();
			} //for
		}
		catch (Exception ex) {
		} // for now eat exceptions

		/* try to get the mac address using the wifi service */
		return wifiInfo.getMacAddress();
	}


	/**
	 * Performs a linear search of the saved networks for a matching networkId. It returns null
	 * when the system gives no list, with a log message whose reason depends on whether Wi-Fi is
	 * enabled, and also returns null when no entry matches.
	 */
	public WifiConfiguration getNetworkConfiguration(int networkId) {

		List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();

		if (wifiConfigList == null) {
			String reason = " because Wifi is OFF. Turn it ON and try again.";
			if (wifiManager.isWifiEnabled())
				reason = ".";

			RBUtils.print("Not able to get Configured Networks" + reason);
			return null;
		}

		int numNetWorks = wifiConfigList.size();

		for (int i = 0; i < numNetWorks; i++) {

			// get the wifi config
			WifiConfiguration wifiConfig = wifiConfigList.get(i);

			// The first entry with the requested id is returned; ids are compared as plain ints.
			if (wifiConfig.networkId != networkId)
				continue;

			return wifiConfig;
		}
		return null;
	}


	/**
	 * returns if WiFi is ON/OFF
	 *
	 * @param luaState
	 * @return boolean value
	 */
	public int isWifiEnabled(LuaState luaState) {

		// Reads the current state from the shared WifiManager and pushes exactly one boolean.
		boolean result = wifiManager.isWifiEnabled();
		luaState.pushBoolean(result);
		return 1;
	}


	public int setWifiEnabled(LuaState luaState) {

		// check the passed parameters
		boolean turnWifiOn = luaState.checkBoolean(1);
		// checkBoolean reads argument 1 before any system call is made. The boolean pushed back is
		// the one returned by WifiManager, not the state that was requested.
		boolean result = wifiManager.setWifiEnabled(turnWifiOn);

		luaState.pushBoolean(result);
		return 1;
	}


	// Add a new network description to the set of configured networks.
	public int addNetwork(LuaState L) {

		// The options table is first copied into a String-to-String map. The SSID and optional key
		// are then taken from that map, wrapped in quotes, and passed to WifiManager.addNetwork.
		RBUtils.print("addNewNetwork: Begin");

		try {
			// A non-table argument throws here. The catch at the end prints the stack trace and
			// returns nil, so Lua always gets exactly one value.
			L.checkType(1, LuaType.TABLE);
			Hashtable<String, String> stOptions = new Hashtable<String, String>();

			// read the options table, keeping only string values and printing every entry
			RBUtils.print("{");
			// This is the standard table walk. A nil key starts next(1), and each step pushes a
			// key and its value. Popping only the value leaves the key in place for the next step,
			// and next returns false once the table is exhausted.
			L.pushNil();
			while (L.next(1)) {
				String key = null;
				LuaType keyType = L.type(-2);
				switch (keyType) {
					case STRING:
						key = L.toString(-2);
						break;
					case NUMBER:
						// Numeric keys are turned into strings, so array-style entries become "1",
						// "2", and so on. Keys of any other type leave key null and are skipped.
						key = Integer.toString(L.toInteger(-2));
						break;
					default:
						break;
				}

				if (key != null) {
					LuaType valueType = L.type(-1);
					String value;
					// Because only STRING values reach stOptions, { SSID = 123 } is logged but not
					// stored. The SSID lookup below then finds nothing, throws, and the call
					// returns nil.
					switch (valueType) {
						case STRING:
							value = L.toString(-1);
							stOptions.put(key, value);
							break;
						case NUMBER:
							value = Double.toString(L.toNumber(-1));
							break;
						case BOOLEAN:
							value = Boolean.toString(L.toBoolean(-1));
							break;
						default:
							value = valueType.displayText();
							break;
					}
					if (value == null)
						value = "";
					RBUtils.print("   [" + key + "] = " + value);
				}
				L.pop(1);
			}
			RBUtils.print("}");

			// build wificonfig
			WifiConfiguration wifiConfig = new WifiConfiguration();

			// "SSID" is tried before "ssid", so when both are present the upper-case key wins.
			String objValue = stOptions.get("SSID");

			if (objValue == null)
				objValue = stOptions.get("ssid");
			if (objValue == null)
				throw new IllegalArgumentException("Invalid parameter #1 - SSID is missing");

			// The name is wrapped in double quotes, so { SSID = "Home" } is stored as "\"Home\"",
			// the quoted form WifiConfiguration uses for text SSIDs.
			wifiConfig.SSID = String.format("\"%s\"", objValue);

			// The passphrase is quoted the same way. Without it, only KeyMgmt.NONE is set and the
			// network is added as open.
			objValue = stOptions.get("preSharedKey");
			if (objValue != null)
				wifiConfig.preSharedKey = String.format("\"%s\"", objValue);
			else
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); // not encrypted

			// try to add Wifi Network
			RBUtils.print("addNewNetwork: Adding new Wifi");
			// WifiManager returns -1 when it rejects the configuration; that is reported to Lua as
			// nil. Any other id is returned and is the value that enableNetwork and removeNetwork
			// expect.
			int netId = wifiManager.addNetwork(wifiConfig);

			if (netId == -1) {
				RBUtils.print("addNewNetwork: End with Error");
				L.pushNil();
			}
			else
				L.pushInteger(netId);

		}
		catch (Exception ex) {
			// Every exception lands here, including the missing-SSID and non-table cases, and
			// becomes a nil result.
			ex.printStackTrace();
			L.pushNil();
		}
		return 1;
	}


	public int removeNetwork(LuaState luaState) {

		RBUtils.print("forgetNetwork: Begin");
		// checkInteger reads argument 1. A negative id throws IllegalArgumentException, which this
		// method does not catch, unlike enableNetwork, which turns errors into false.
		int networkId = luaState.checkInteger(1);
		// check the passed parameters
		if (networkId < 0)
			throw new IllegalArgumentException("Invalid parameter");

		// Pushes WifiManager's own success flag for the removal.
		boolean succeeded = wifiManager.removeNetwork(networkId);

		luaState.pushBoolean(succeeded);

		RBUtils.print("forgetNetwork: End");
		return 1;
	}


	public int enableNetwork(LuaState luaState) {

		RBUtils.print("enableNetwork: Begin");

		try {
			// Arguments are networkId, a success function and a failure function. The method
			// returns at once with the result of the enable request, and the registered receiver
			// later calls one of the functions.
			int networkId = luaState.checkInteger(1);

			// check the passed parameters
			if (networkId < 0) {
				throw new IllegalArgumentException("Invalid parameter #1 - networkId must be non-negative");
			}

			// SSID and BSSID are captured now so the receiver can check that a later connection is
			// to this network. The SSID stays in the quoted form that WifiManager uses.
			WifiConfiguration networkConfig = getNetworkConfiguration(networkId);
			final String networkSSID = networkConfig.SSID;
			final String networkBSSID = networkConfig.BSSID;

			// verify callbackfunction parameter
			luaState.checkType(2, LuaType.FUNCTION);

			// verify errorCallbackFunction parameter
			luaState.checkType(3, LuaType.FUNCTION);

			// get onSuccessFunctionReferenceKey
			luaState.pushValue(2);
			// ref pops the copied function and returns an integer key. Both keys are final locals,
			// so the anonymous receiver can reach both functions after this call has returned.
			final int onSuccessFunctionReferenceKey = luaState.ref(LuaState.REGISTRYINDEX);

			// get onFailureFunctionreferenceKey
			luaState.pushValue(3);
			final int onFailureFunctionreferenceKey = luaState.ref(LuaState.REGISTRYINDEX);


			// broadcast receiver that unregisters itself once the network connects or authentication fails
			BroadcastReceiver receiver = new BroadcastReceiver() {
				// Handles two kinds of broadcast. A network-state change ends in the success
				// callback once the configured SSID is connected, and a supplicant change carrying
				// ERROR_AUTHENTICATING ends in the failure callback. Any other event is logged and
				// the receiver stays registered.
				@Override
				public void onReceive(Context context, Intent intent) {

					RBUtils.print("enableNetworkReceiver android callback: begin");

					RBUtils.print("intent.getAction= " + intent.getAction());

					final String action = intent.getAction();

					if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

						RBUtils.print("WifiReceiver: >>>>NETWORK_STATE_CHANGED_ACTION<<<<<<");

						NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

						RBUtils.print(netInfo.getState().toString() + " - " + netInfo.getDetailedState().toString());
						Boolean isConnectingOrConnected = netInfo.isConnectedOrConnecting();
						Boolean isConnected = netInfo.isConnected();

						RBUtils.print("isConnectingOrConnected= " + isConnectingOrConnected.toString());
						RBUtils.print("isConnected= " + isConnected.toString());

						// States that are only connecting are ignored; nothing happens until the
						// broadcast says connected.
						if (isConnected) {
							WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							WifiInfo wifiInfo = wm.getConnectionInfo();
							String ssid = wifiInfo.getSSID();
							final String bssid = wifiInfo.getBSSID();
							RBUtils.print("ssid= " + ssid);
							RBUtils.print("networkSSID= " + networkSSID);
							RBUtils.print("bssid= " + bssid);
							RBUtils.print("networkBSSID= " + networkBSSID);

							ConnectivityManager connManager = (ConnectivityManager) parentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo netWifiInfo = null;

							// From Lollipop on, the first NetworkInfo of Wi-Fi type among all
							// networks is used. Older versions ask for the Wi-Fi type directly.
							if (RBUtils.getAndroidAPIVersion() >= Build.VERSION_CODES.LOLLIPOP) {
								Network[] networks = connManager.getAllNetworks();
								NetworkInfo networkInfo;
								for (int i = 0; i < networks.length; i++) {
									networkInfo = connManager.getNetworkInfo(networks[i]);
									// Found the network we were looking for
									if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
										RBUtils.print("found netinfo of type wifi");
										netWifiInfo = networkInfo;
										break;
									}
								}
							}
							else netWifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

							// This stays null when no Wi-Fi NetworkInfo is found, and the success
							// table then has no isConnected key.
							Boolean isNetworkAvailable = null;
							if (netWifiInfo == null) {
								RBUtils.print("netInfo=null");
							}
							else {
								RBUtils.print("netInfo.isConnectedOrConnecting()=");
								RBUtils.print(netWifiInfo.isConnectedOrConnecting());

								RBUtils.print("netInfo.isConnected()=");
								RBUtils.print(netWifiInfo.isConnected());
								isNetworkAvailable = netWifiInfo.isConnected();
							}

							if ((netWifiInfo != null) && (netWifiInfo.isConnectedOrConnecting())) {
								RBUtils.print("proceeding...");

								// verify that it's the network we were trying to enable
								if (ssid.equalsIgnoreCase(networkSSID)) {

									// destroy listener
									try {
										// The receiver unregisters before calling back, so a
										// further broadcast for the same connection cannot fire
										// the success function a second time. An exception here,
										// for example when the receiver was already removed, is
										// only logged.
										CoronaEnvironment.getApplicationContext().unregisterReceiver(enableNetworkMessageReceiver);
										enableNetworkMessageReceiver = null;
										RBUtils.print("unregistered Enable Network Receiver");
									}
									catch (Exception ex) {
										RBUtils.print("trying to unregisterReceiver that is not registered!");
									}


									// build the parameter to pass to onSuccessCallBack
									Hashtable<String, Object> onSuccessFunction_param = new Hashtable<String, Object>();
									onSuccessFunction_param.put("SSID", removeQuotesEnclosure(ssid));
									onSuccessFunction_param.put("BSSID", removeQuotesEnclosure(bssid));

									if (isNetworkAvailable != null) {
										onSuccessFunction_param.put("isConnected", isNetworkAvailable);
									}

									// The success table holds SSID and BSSID without quotes, plus
									// isConnected when it is known.
									RBUtils.callBackLua(luaState, onSuccessFunctionReferenceKey, onSuccessFunction_param, false);
								}
							}
							else {
								RBUtils.print("NetInfo says NO network connected");
								// sometimes here we get a message from android that an enabled network was connected while netInfo tell us otherwise..

								RBUtils.print("Enabled network listener says it is connected but we were not able to get netInfo!");
								RBUtils.print("not proceeding to callback!");
							}
						}
						// Network-state broadcasts return here, so the closing log line below is
						// printed only for supplicant broadcasts.
						return;
					}
					else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

						RBUtils.print("WifiReceiver: >>>>SUPPLICANT_STATE_CHANGED_ACTION<<<<<<");

						// The switch below only logs the new supplicant state; no state other than
						// the error checked next changes what happens.
						SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
						switch (supl_state) {
							case ASSOCIATED:
								RBUtils.print("SupplicantState: ASSOCIATED");
								break;
							case ASSOCIATING:
								RBUtils.print("SupplicantState: ASSOCIATING");
								break;
							case AUTHENTICATING:
								RBUtils.print("SupplicantState: Authenticating...");
								break;
							case COMPLETED:
								RBUtils.print("SupplicantState: Connected");
								break;
							case DISCONNECTED:
								RBUtils.print("SupplicantState: Disconnected");
								break;
							case DORMANT:
								RBUtils.print("SupplicantState: DORMANT");
								break;
							case FOUR_WAY_HANDSHAKE:
								RBUtils.print("SupplicantState: FOUR_WAY_HANDSHAKE");
								break;
							case GROUP_HANDSHAKE:
								RBUtils.print("SupplicantState: GROUP_HANDSHAKE");
								break;
							case INACTIVE:
								RBUtils.print("SupplicantState: INACTIVE");
								break;
							case INTERFACE_DISABLED:
								RBUtils.print("SupplicantState: INTERFACE_DISABLED");
								break;
							case INVALID:
								RBUtils.print("SupplicantState: INVALID");
								break;
							case SCANNING:
								RBUtils.print("SupplicantState: SCANNING");
								break;
							case UNINITIALIZED:
								RBUtils.print("SupplicantState: UNINITIALIZED");
								break;
							default:
								RBUtils.print("SupplicantState: Unknown");
								break;
						}

						// -1 is the default when the intent has no error extra. Only
						// ERROR_AUTHENTICATING ends the wait with the failure callback.
						int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
						if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
							RBUtils.print("ERROR_AUTHENTICATING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
							RBUtils.dumpIntent(intent);

							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							if (wifiInfo != null) {
								RBUtils.print("ssid that failed= " + wifiInfo.toString());
							}

							// destroy listener
							try {
								CoronaEnvironment.getApplicationContext().unregisterReceiver(enableNetworkMessageReceiver);
								enableNetworkMessageReceiver = null;
								RBUtils.print("unregistered Network Receiver");
							}
							catch (Exception ex) {
								RBUtils.print("trying to unregisterReceiver that is not registered!");
							}

							// build the parameter to pass to onFailureCallBack
							final Hashtable<String, Object> onFailureFunction_param = new Hashtable<String, Object>();
							// The failure table uses the key isAuthenticationError, while the
							// setListener message uses isAuthorizationError, so Lua code must read
							// the matching name.
							onFailureFunction_param.put("isAuthenticationError", true);
							onFailureFunction_param.put("SSID", removeQuotesEnclosure(wifiInfo.getSSID()));
							// BSSID is added only when WifiInfo reports one, so the failure table
							// can lack that key.
							if (wifiInfo.getBSSID() != null) {
								onFailureFunction_param.put("BSSID", wifiInfo.getBSSID());
							}

							RBUtils.callBackLua(luaState, onFailureFunctionreferenceKey, onFailureFunction_param, false);
						}
					}
					RBUtils.print("enableNetworkReceiver android callback: end");
				}
			};

			RBUtils.print("setListener: registerReceiver for WIFI STATUS CHANGE");
			IntentFilter filter = new IntentFilter();
			// This is the same filter setListener uses, so both receivers can get the same
			// broadcasts, each acting on its own.
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			filter.addAction("supplicantError");

			// if there is another listener around, remove it
			if (enableNetworkMessageReceiver != null) {
				try {
					CoronaEnvironment.getApplicationContext().unregisterReceiver(enableNetworkMessageReceiver);
					enableNetworkMessageReceiver = null;
					RBUtils.print("unregistered Network Receiver");
				}
				catch (Exception ex) {
					RBUtils.print("failed to unregisterReceiver previous network receiver!");
				}
			}

			// The receiver is registered before enableNetwork is called, so broadcasts caused by
			// the connection attempt are not missed.
			CoronaEnvironment.getApplicationContext().registerReceiver(receiver, filter);
			enableNetworkMessageReceiver = receiver;

			// enable the network

			RBUtils.print("going to enable networkId= " + networkId);
			// Passing true asks the system to try to connect to this network, not only to mark it
			// enabled.
			boolean result = wifiManager.enableNetwork(networkId, true);

			luaState.pushBoolean(result);
		}
		catch (Exception ex) {
			// Any exception above, including a failed argument check, results in false; Lua always
			// gets one boolean.
			ex.printStackTrace();
			luaState.pushBoolean(false);
		} //catch

		RBUtils.print("enableNetwork: End");

		return 1;
	}


	public int disconnect(LuaState luaState) {
		RBUtils.print("disconnect: Begin");
		try {
			// disconnect, reconnect and reassociate share one pattern: push WifiManager's boolean,
			// or push false if the call throws, so Lua always gets exactly one value.
			boolean result = wifiManager.disconnect();
			luaState.pushBoolean(result);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			luaState.pushBoolean(false);
		}

		RBUtils.print("disconnect: End");
		return 1;
	}


	public int reconnect(LuaState luaState) {
		RBUtils.print("reconnect: Begin");
		try {
			// Same pattern as disconnect; only the WifiManager call differs.
			boolean result = wifiManager.reconnect();
			luaState.pushBoolean(result);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			luaState.pushBoolean(false);
		}

		RBUtils.print("reconnect: End");
		return 1;
	}


	public int reassociate(LuaState luaState) {
		RBUtils.print("reassociate: Begin");
		try {
			// Same pattern as disconnect; only the WifiManager call differs.
			boolean result = wifiManager.reassociate();
			luaState.pushBoolean(result);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			luaState.pushBoolean(false);
		}

		RBUtils.print("reassociate: End");
		return 1;
	}


	public int getConfiguredNetworks(LuaState L) {

		// Returns nil when the system gives no list, using the same reason check as
		// getNetworkConfiguration. Otherwise it returns an array indexed from 1 in the order of
		// the list, with one field table per network.
		List<WifiConfiguration> wifiConfigList = wifiManager.getConfiguredNetworks();

		if (wifiConfigList == null) {
			String reason = " because Wifi is OFF. Turn it ON and try again.";
			if (wifiManager.isWifiEnabled())
				reason = ".";

			RBUtils.print("Not able to get Configured Networks" + reason);
			L.pushNil();
			return 1;
		}

		int numNetWorks = wifiConfigList.size();

		// The array part is pre-sized to the number of networks; the table's stack index is kept
		// so entries can be set at fixed positions.
		L.newTable(numNetWorks, 0);
		int indexTable = L.getTop();

		for (int i = 0; i < numNetWorks; i++) {

			// get the wifi config
			WifiConfiguration wifiConfig = wifiConfigList.get(i);

			// This is only a pre-allocation hint for the record part; Lua grows the table if more
			// fields are set.
			int numFields = 8;
			if (wifiConfig.BSSID == null)
				numFields = 7;

			// create a new subtable
			L.newTable(0, numFields);
			int l_subtable = L.getTop();

			// insert its params
			L.pushInteger(wifiConfig.networkId);
			L.setField(l_subtable, "networkId");

			// The SSID is returned without its enclosing quotes, matching what the scan and
			// connection results report.
			L.pushString(removeQuotesEnclosure(wifiConfig.SSID));
			L.setField(l_subtable, "SSID");

			if (wifiConfig.BSSID != null) {
				L.pushString(wifiConfig.BSSID);
				L.setField(l_subtable, "BSSID");
			}

			L.pushInteger(wifiConfig.priority);
			L.setField(l_subtable, "priority");

			// BitSet.toString lists the indices of the set bits, for example "{0, 1}", so each of
			// these fields is a string, not a Lua table.
			L.pushString(wifiConfig.allowedProtocols.toString());
			L.setField(l_subtable, "allowedProtocols");

			L.pushString(wifiConfig.allowedKeyManagement.toString());
			L.setField(l_subtable, "allowedKeyManagement");

			L.pushString(wifiConfig.allowedAuthAlgorithms.toString());
			L.setField(l_subtable, "allowedAuthAlgorithms");

			L.pushString(wifiConfig.allowedPairwiseCiphers.toString());
			L.setField(l_subtable, "allowedPairwiseCiphers");

			L.pushString(wifiConfig.allowedGroupCiphers.toString());
			L.setField(l_subtable, "allowedGroupCiphers");

			// add the new table
			L.rawSet(indexTable, i + 1);
		}
		return 1;
	}


	public int getWifiMAC(LuaState luaState) {

		// Always pushes exactly one string.
		String result = getMacAddr();
		luaState.pushString(result);

		return 1;
	}


	public int getConnectionInfo(LuaState L) {

		RBUtils.print("getConnectionInfo: Begin");

		// API holds the SDK level and is checked again below to decide whether frequency can be
		// read.
		int API = Build.VERSION.SDK_INT;
		ConnectivityManager connManager = (ConnectivityManager) parentActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netWifiInfo = null;

		// The lookup of Wi-Fi NetworkInfo is the same as in the enableNetwork receiver: the first
		// Wi-Fi network on Lollipop and later, otherwise the direct type lookup.
		if (API >= Build.VERSION_CODES.LOLLIPOP) {
			Network[] networks = connManager.getAllNetworks();
			NetworkInfo networkInfo;
			for (int i = 0; i < networks.length; i++) {
				networkInfo = connManager.getNetworkInfo(networks[i]);
				// Found the network we were looking for
				if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					netWifiInfo = networkInfo;
					break;
				}
			}
		}
		else netWifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (netWifiInfo == null) {
			RBUtils.print("netInfo=null");
		}
		else {
			RBUtils.print("netInfo.isConnectedOrConnecting()=");
			RBUtils.print(netWifiInfo.isConnectedOrConnecting());
		}

		// A table is built only when Wi-Fi is connected or connecting; every other case falls
		// through to the nil at the end.
		if ((netWifiInfo != null) && (netWifiInfo.isConnectedOrConnecting())) {
			String status = netWifiInfo.getState().toString();
			String detailedStatus = netWifiInfo.getDetailedState().toString();

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String bssid = wifiInfo.getBSSID();
			int frequency = -1;
			// frequency stays -1 below Lollipop, where WifiInfo.getFrequency is not called.
			if (API >= Build.VERSION_CODES.LOLLIPOP) frequency = wifiInfo.getFrequency();
			// The raw packed int is returned as ipAddress, and getIpAddress adds the dotted form
			// as ipAddressString.
			int ipAddress = wifiInfo.getIpAddress();
			int linkSpeed = wifiInfo.getLinkSpeed();
			String macAddr = getMacAddr();

			int networkId = wifiInfo.getNetworkId();
			String ssid = wifiInfo.getSSID();
			int rssi = wifiInfo.getRssi();

			String ipAddressStr = null;

			// If formatting fails, ipAddressStr stays null and the ipAddressString key is left
			// out.
			try {ipAddressStr = getIpAddress(wifiInfo);}
			catch (Exception ex) {
				RBUtils.print("failed to translate Ip Address to String");
			}

			Boolean isConnected = netWifiInfo.isConnected();

			// The base of 10 is a size hint for the table; optional fields raise it by one each.
			int numFields = 10;
			if (bssid != null)
				numFields++;

			if (API >= Build.VERSION_CODES.LOLLIPOP){
				if (frequency > -1) numFields++;
			}

			if (ipAddressStr != null) numFields++;

			// cleanup/format fields if necessary
			ssid = removeQuotesEnclosure(ssid);

			L.newTable(0, numFields);
			int l_subtable = L.getTop();

			if (bssid != null) {
				L.pushString(bssid);
				L.setField(l_subtable, "BSSID");
			}

			if (API >= Build.VERSION_CODES.LOLLIPOP){
				if (frequency > -1) {
					L.pushInteger(frequency);
					L.setField(l_subtable, "frequency");
				}
			}

			L.pushInteger(frequency);
			L.setField(l_subtable, "frequency");

			L.pushInteger(ipAddress);
			L.setField(l_subtable, "ipAddress");

			L.pushInteger(linkSpeed);
			L.setField(l_subtable, "linkSpeed");

			L.pushString(macAddr);
			L.setField(l_subtable, "MAC");

			L.pushInteger(networkId);
			L.setField(l_subtable, "networkId");

			L.pushString(ssid);
			L.setField(l_subtable, "SSID");

			L.pushInteger(rssi);
			L.setField(l_subtable, "rssi");

			L.pushString(status);
			L.setField(l_subtable, "status");

			L.pushString(detailedStatus);
			L.setField(l_subtable, "detailedStatus");

			if (ipAddressStr != null) {
				L.pushString(ipAddressStr);
				L.setField(l_subtable, "ipAddressString");
			}

			// isConnected separates a finished connection from one still connecting, since both
			// reach this branch.
			L.pushBoolean(isConnected);
			L.setField(l_subtable, "isConnected");

			RBUtils.print("getConnectionInfo: end");
			return 1;
		}

		RBUtils.print("no network connected");
		// Nil means no Wi-Fi network was connected or connecting when the call was made.
		L.pushNil();
		return 1;
	}


	private Integer getStartScanCallbackFunctionRefKey() {
		// Returns null when no scan callback is pending.
		return startScanCallBackFunctionRefKey;
	}


	private void clearStartScanCallbackFunctionRefKey() {
		// Clearing the reference lets the next startScan register a new receiver instead of only
		// replacing the callback.
		startScanCallBackFunctionRefKey = null;
		return;
	}

	// [Lua] LuaLoader.startScan(function_callback)
	public int startScan(LuaState L) {

		// Arguments are an onResults function and an optional onWifiOff function. Returns one
		// boolean when a scan was requested, and no values otherwise.
		RBUtils.print("startScan: begin");

		Integer numParameters = L.getTop();
		RBUtils.print("startScan: Num of parameters received=" + numParameters);

		boolean isWifiEnabled = wifiManager.isWifiEnabled();
		// The off-callback runs synchronously only when Wi-Fi is off and exactly two arguments
		// were passed. With Wi-Fi off and one argument, the scan is still registered and
		// requested.
		if (!isWifiEnabled && (numParameters == 2)) {
			final String errorMessage = "startScan: Wifi is off! Please turn it on before trying to scan networks.";
			try {
				// verify init callbackfunction parameter
				L.checkType(2, LuaType.FUNCTION);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// A non-function second argument prints a stack trace and returns no values; no
				// callback is called.
				return 0;
			}
			// execute the initFailureCallBack
			L.pushValue(2);
			L.pushString(errorMessage);
			// The error function is called with one argument (the message) and no results, then
			// the stack is emptied.
			L.call(1, 0);
			L.setTop(0); // cleanup stack
			return 0;
		}

		try {
			//verify callback parameter
			L.checkType(1, LuaType.FUNCTION);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// A non-function first argument aborts before anything is stored or registered.
			return 0;
		}

		// check if a network scan activity already started.

		Boolean appendCallBackFunction = (getStartScanCallbackFunctionRefKey() != null);

		// get startScanCallBackFunctionRefKey from passed parameters
		L.pushValue(1);
		// appendCallBackFunction is computed before the field is overwritten, so it reflects
		// whether a scan was already pending.
		int callBackFunctionRefKey = L.ref(LuaState.REGISTRYINDEX);

		startScanCallBackFunctionRefKey = callBackFunctionRefKey;

		RBUtils.print("luaFunctionReferenceKey=" + Integer.toString(callBackFunctionRefKey));

		// cleanup the stack of called function
		L.setTop(0);

		// While a scan is pending, only the callback is swapped; no second receiver is registered
		// and no second scan is started.
		if (appendCallBackFunction) {
			RBUtils.print("startScan: Scan already in progress. Updated callBack function");
			return 0;
		}

		// create the broadcast receiver to receive results when the scan as ended
		BroadcastReceiver receiver = new BroadcastReceiver() {
			// The receiver is one-shot: the first results broadcast unregisters it, builds one
			// table per ScanResult and passes the list to the current callback.
			@Override
			public void onReceive(Context context, Intent intent) {

				RBUtils.print("scanNetworkReceiver android receiver: begin");

				String action = intent.getAction();

				// The filter already limits this receiver to scan results; the check guards
				// against any other action reaching it.
				if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) == false)
					return;

				// Unregistering on the first results makes later scans, including ones started by
				// other apps, reach only receivers registered afterwards.
				CoronaEnvironment.getApplicationContext().unregisterReceiver(this);
				// Removing by value drops the entry whatever its key; the key may no longer match
				// the current callback reference after a replacement.
				scanNetworkMessageReceivers.values().remove(this);

				// store the scan results
				WifiManager wm = (WifiManager) parentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				List<ScanResult> results = wm.getScanResults();

				// process scan results
				int numResults = results.size();
				RBUtils.print("scanNetworkReceiver android receiver: results: " + Integer.toString(numResults));

				int API = Build.VERSION.SDK_INT;

				List<Hashtable<String, Object>> list_param = new ArrayList<Hashtable<String, Object>>();
				Hashtable<String, Object> scanResult_param;

				for (int i = 0; i < numResults; i++) {

					// get the scan result
					ScanResult scanResult = results.get(i);

					// build the hashtable to pass to callBack function
					scanResult_param = new Hashtable<String, Object>();

					// store the scan result
					if (scanResult.BSSID != null) {
						scanResult_param.put("BSSID", removeQuotesEnclosure(scanResult.BSSID));
					}

					// SSID and BSSID are both passed through quote stripping before they are
					// handed to Lua.
					scanResult_param.put("SSID", removeQuotesEnclosure(scanResult.SSID));
					scanResult_param.put("capabilities", scanResult.capabilities);
					scanResult_param.put("frequency", scanResult.frequency);
					scanResult_param.put("level", scanResult.level);
					// timestamp needs API 17; channelWidth, venueName and operatorFriendlyName
					// need API 23, so tables from older devices lack those keys.
					if (API >= Build.VERSION_CODES.JELLY_BEAN_MR1) scanResult_param.put("timestamp", scanResult.timestamp);
					if (API >= Build.VERSION_CODES.M) {
						scanResult_param.put("channelWidth", scanResult.channelWidth);
						scanResult_param.put("venueName", scanResult.venueName);
						scanResult_param.put("operatorFriendlyName", scanResult.operatorFriendlyName);
					}

					// add the scan result to the list
					list_param.add(scanResult_param);

				}

				// get scan results callback reference
				RBUtils.print("scanNetworkReceiver android callback: end");
				// The reference is read and cleared before Lua is called, so a startScan made
				// inside the callback starts a new scan instead of only replacing the callback.
				int temp_luaFunctionReferenceKey = getStartScanCallbackFunctionRefKey();
				clearStartScanCallbackFunctionRefKey();

				// pass result of scan as a parameter to the lua callback function
				RBUtils.callBackLua(L, temp_luaFunctionReferenceKey, list_param, false);
			}
		};

		RBUtils.print("startScan: registerReceiver for Future Scan Results");
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// The receiver is registered before startScan is requested, so results that arrive quickly
		// are not missed.
		CoronaEnvironment.getApplicationContext().registerReceiver(receiver, filter);
		scanNetworkMessageReceivers.put(callBackFunctionRefKey, receiver);

		RBUtils.print("startScan: Start Wifi Scan");
		// The boolean is WifiManager's answer to the scan request; results, if any, arrive later
		// through the receiver.
		boolean startScanResult = wifiManager.startScan();
		L.pushBoolean(startScanResult);

		RBUtils.print("startScan: startScan result: " + ((startScanResult) ? "OK" : "Error"));
		return 1;
	}


	// [Lua] LuaLoader.setListener(function_callback)
	public int setListener(LuaState L) {

		// A nil argument removes the listener and frees its registry reference, and a function
		// installs one. Every path returns zero values.
		RBUtils.print("setListener: begin");

		try {
			// In the removal path, if unregistering throws, the catch below returns before unref
			// runs.
			if (L.isNil(1)) {
				// remove the listener
				CoronaEnvironment.getApplicationContext().unregisterReceiver(wifiManagerMessageReceiver);
				wifiManagerMessageReceiver = null;

				L.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKeyForSetListener);

				return 0;
			}

			L.checkType(1, LuaType.FUNCTION);

		}
		catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		}

		// check if already active
		if (wifiManagerMessageReceiver != null) {
			RBUtils.print("listener already active!");
			return 0;
		}

		// create lua listener function reference
		L.pushValue(1);
		// The key is kept in the field so the nil path can unref it, and in a final local for the
		// receiver's use.
		final int listenerFunctionReferenceKey = luaFunctionReferenceKeyForSetListener = L.ref(LuaState.REGISTRYINDEX);

		// Every broadcast that matches the filter is forwarded to the Lua listener as one table,
		// filled according to the action.
		wifiManagerMessageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				RBUtils.print("setListener: wifiManagerMessageReceiver begin");

				RBUtils.print("setListener: intent.getAction=" + intent.getAction());

				String action = intent.getAction();

				// create the table to pass to callback function
				Hashtable<String, Object> stMessage = new Hashtable<String, Object>();

				if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

					RBUtils.print("setListener: >>>>NETWORK_STATE_CHANGED_ACTION<<<<<<");

					NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

					RBUtils.print(netInfo.getState().toString() + " - " + netInfo.getDetailedState().toString());

					// origin tells the Lua listener which of the two broadcast kinds produced the
					// message.
					stMessage.put("origin", "NETWORK_STATE_CHANGED_ACTION");
					stMessage.put("status", netInfo.getState().toString());
					stMessage.put("detailedStatus", netInfo.getDetailedState().toString());

					RBUtils.print("setListener: detailedStatus=" + netInfo.getDetailedState().toString());

					Boolean isConnectingOrConnected = netInfo.isConnectedOrConnecting();
					Boolean isConnected = netInfo.isConnected();
					stMessage.put("isConnectingOrConnected", isConnectingOrConnected);
					stMessage.put("isConnected", isConnected);
					RBUtils.print(isConnectingOrConnected.toString() + "  - " + isConnected.toString());

					// The SSID is only logged; it is not added to the message table.
					if (isConnected) {

						WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						final String ssid = wifiInfo.getSSID();

						RBUtils.print("setListener: ssid= " + ssid);
					}
				}
				else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

					RBUtils.print("setListener: >>>>SUPPLICANT_STATE_CHANGED_ACTION<<<<<<");

					SupplicantState supl_state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

					stMessage.put("origin", "SUPPLICANT_STATE_CHANGED_ACTION");
					// status is the enum name, for example "COMPLETED".
					stMessage.put("status", supl_state.toString());

					switch (supl_state) {
						case ASSOCIATED:
							RBUtils.print("SupplicantState: ASSOCIATED");
							break;
						case ASSOCIATING:
							RBUtils.print("SupplicantState: ASSOCIATING");
							break;
						case AUTHENTICATING:
							RBUtils.print("SupplicantState: Authenticating...");
							break;
						case COMPLETED:
							RBUtils.print("SupplicantState: Connected");
							break;
						case DISCONNECTED:
							RBUtils.print("SupplicantState: Disconnected");
							break;
						case DORMANT:
							RBUtils.print("SupplicantState: DORMANT");
							break;
						case FOUR_WAY_HANDSHAKE:
							RBUtils.print("SupplicantState: FOUR_WAY_HANDSHAKE");
							break;
						case GROUP_HANDSHAKE:
							RBUtils.print("SupplicantState: GROUP_HANDSHAKE");
							break;
						case INACTIVE:
							RBUtils.print("SupplicantState: INACTIVE");
							break;
						case INTERFACE_DISABLED:
							RBUtils.print("SupplicantState: INTERFACE_DISABLED");
							break;
						case INVALID:
							RBUtils.print("SupplicantState: INVALID");
							break;
						case SCANNING:
							RBUtils.print("SupplicantState: SCANNING");
							break;
						case UNINITIALIZED:
							RBUtils.print("SupplicantState: UNINITIALIZED");
							break;
						default:
							RBUtils.print("SupplicantState: Unknown");
							break;
					}

					int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
					if (supl_error == WifiManager.ERROR_AUTHENTICATING) {
						RBUtils.print("ERROR_AUTHENTICATING!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						// Only this supplicant error adds a flag; other error values leave the
						// table without it.
						stMessage.put("isAuthorizationError", true);
					}

				}

				// This also runs for actions that match neither branch, such as "supplicantError",
				// and the listener then gets an empty table.
				RBUtils.callBackLua(L, listenerFunctionReferenceKey, stMessage, true);
				RBUtils.print("setListener: wifiManagerMessageReceiver end");
			}

		}; // wifiManagerMessageReceiver

		RBUtils.print("setListener: registerReceiver for WIFI STATUS CHANGE");
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// A custom action name is included, so broadcasts with that action reach the listener as
		// empty tables.
		filter.addAction("supplicantError");

		// Registration happens last, after the reference and the receiver are both in place.
		CoronaEnvironment.getApplicationContext().registerReceiver(wifiManagerMessageReceiver, filter);
		RBUtils.print("setListener: end");
		return 0;
	}

	/**
	 * No work is needed on load, start, suspend or resume; receivers stay registered while the app
	 * is suspended.
	 */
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

	/**
	 * Each receiver that is still held is unregistered, then the fields are reset. Receivers that
	 * already unregistered themselves have nulled their fields or left the scan table, so they are
	 * not unregistered twice.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Receivers left registered would call into the Lua state after the runtime has gone.
		Context context = CoronaEnvironment.getApplicationContext();
		if (wifiManagerMessageReceiver != null)
			context.unregisterReceiver(wifiManagerMessageReceiver);
		if (enableNetworkMessageReceiver != null)
			context.unregisterReceiver(enableNetworkMessageReceiver);
		// These are scans whose results never arrived, so their receivers are still registered.
		for (BroadcastReceiver receiver : scanNetworkMessageReceivers.values())
			context.unregisterReceiver(receiver);
		wifiManagerMessageReceiver = enableNetworkMessageReceiver = null;
		// Emptying the table means a later exit will not unregister these receivers a second time.
		scanNetworkMessageReceivers.clear();
	}
}
