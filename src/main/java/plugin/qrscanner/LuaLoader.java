/*
 * Exposes a Lua library with one function, show, that opens CameraActivity to scan a barcode and
 * hands the decoded text to a Lua listener. invoke registers the library and caches the Lua
 * directory pointers through Utils. show reads the listener and options table, builds the symbol
 * list and overlay paths, checks for a camera, and passes them to
 * CameraRequestPermissionsResultHandler. That handler asks for the camera permission if needed,
 * then starts the activity on the UI thread with a ResultHandler registered. The static fields
 * carry the state shared by these steps, and ResultHandler calls the listener on the runtime
 * thread after a successful scan.
 */
package plugin.qrscanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;
import android.widget.Toast;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the Lua interface for the QR scanner plugin.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new ShowWrapper()
		};

		// Argument 1 is the module name given to require. register pushes the library table, which
		// invoke returns as its one result. getDirsPointers must run here so that baseDir values
		// in later options can be matched against the system directories.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);
		Utils.getDirsPointers(L);
		return 1;
	}

	// Variables
	private static int functionRef = -1;
	/**
	 * Every lifecycle callback keeps this current, and ResultHandler's task uses it to get the Lua
	 * state for the listener call.
	 */
	private static CoronaRuntime currentRuntime;
	/**
	 * Request code handed out by registerActivityResultHandler for the current scan; ResultHandler
	 * acts only on a result that carries this code.
	 */
	private static int scannerRequestCode;
	/**
	 * True from the moment the scanner activity is started until its result arrives; show refuses
	 * to open a second scanner meanwhile.
	 */
	private static boolean isActive = false;

	// Constructor
	public LuaLoader() {
		// Registering here is what lets onStarted and the other callbacks below keep
		// currentRuntime set.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Nothing to do here
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		currentRuntime = runtime;
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		currentRuntime = runtime;
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		currentRuntime = runtime;
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		currentRuntime = runtime;
		// Drops the registry reference to a listener that never got a result, so the listener is
		// not held past the runtime.
		if (functionRef != -1) {
			currentRuntime.getLuaState().unref(LuaState.REGISTRYINDEX, functionRef);
			functionRef = -1;
		}
	}

	// [Lua] qrscanner.show(listener, options)
	private class ShowWrapper implements NamedJavaFunction {

		@Override
		public int invoke(LuaState luaState) {
			// Returns 0 because the scan result reaches Lua later through the listener, not as a
			// return value.
			LuaLoader.this.show(luaState);
			return 0;
		}

		@Override
		public String getName() {
			return "show";
		}
	}

	public void show(LuaState L) {

		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) { return; } // There currently isn't a visible activity to open the scanner view.

		if (isActive) {
			Log.d("plugin.qrscanner", "WARNING: QR Scanner view is already running.");
			return;
		}

		// Release the listener of a scan that ended without a result, then set the reference to
		// nil by default.
		if (functionRef != -1) { L.unref( L.REGISTRYINDEX, functionRef ); }
		// functionRef is -1 whenever no listener is stored; this reset stops a call without a
		// function argument from keeping an old reference.
		functionRef = -1;

		// Check for a function argument.
		if (L.isFunction( 1 )) {
			L.pushValue( 1 );
			// ref pops the copied function and stores it in the registry so it outlives this call;
			// ResultHandler later reads the listener back through this integer key.
			functionRef = L.ref( L.REGISTRYINDEX );
		}

		// Apply default options; QR codes only (symbol type 64)
		String title = "QR Code Scanner";
		String no_camera_err = "This device does not have a camera.";
		ArrayList<Integer> symbols = new ArrayList<>();
		symbols.add(64);
		String searchingOverlay = null;
		String foundOverlay = null;

		// Check for an options table.
		if (L.isTable( 2 )) {
			// Apply settings.
			HashMap<String, Object> options = Utils.luaTableToHashMap(L, 2);
			if (!options.isEmpty()) {

				HashMap<String, Object> strings = Utils.getTableField(options, "strings");
				if (strings != null) {
					title = Utils.getStringField(strings, "title", "QR Code Scanner");
					no_camera_err = Utils.getStringField(strings, "no_camera_err", "This device does not have a camera.");
				}

				// Map symbol names to ZBar symbol type codes
				HashMap<String, Object> symbolNames = Utils.getTableField(options, "symbols");
				if (symbolNames != null) {
					ArrayList<Integer> whiteList = new ArrayList<>();
					// Only the values of the symbols table are read, so it acts as a list:
					// {"ean13", "qr"} gives 13 and 64 in table iteration order. Unknown names and
					// non-string entries are skipped, and a repeated name is added again.
					for (Object symbolStr : symbolNames.values()) {
						if (symbolStr instanceof String) {
							switch ((String)symbolStr) {
								case "partial":
									whiteList.add(1);
									break;
								case "ean8":
									whiteList.add(8);
									break;
								case "upce":
									whiteList.add(9);
									break;
								case "isbn10":
									whiteList.add(10);
									break;
								case "upca":
									whiteList.add(12);
									break;
								case "ean13":
									whiteList.add(13);
									break;
								case "isbn13":
									whiteList.add(14);
									break;
								case "i25":
									whiteList.add(25);
									break;
								case "databar":
									whiteList.add(34);
									break;
								case "databar_exp":
									whiteList.add(35);
									break;
								case "codabar":
									whiteList.add(38);
									break;
								case "code39":
									whiteList.add(39);
									break;
								case "pdf417":
									whiteList.add(57);
									break;
								case "qr":
									whiteList.add(64);
									break;
								case "code93":
									whiteList.add(93);
									break;
								case "code128":
									whiteList.add(128);
									break;
							}
						}
					}
					// If no name was recognised, the QR-only default stays, so {"foo"} still scans
					// type 64.
					if (!whiteList.isEmpty()) { symbols = whiteList; }
				}

				HashMap<String, Object> overlays = Utils.getTableField(options, "overlays");
				if (overlays != null) {
					HashMap<String, Object> searching = Utils.getTableField(overlays, "searching");
					if (searching != null) {
						// A missing baseDir falls back to the resource directory pointer. A
						// pointer that matches none of the four system directories gives a null
						// name, and pathForFile then returns null, as it does when filename is
						// absent.
						searchingOverlay = Utils.pathForFile(L, Utils.getStringField(searching, "filename"),
								Utils.baseDirToString( Utils.getPointerField(searching, "baseDir", Utils.Dirs.resourceDirectoryPointer) ) );
					}
					HashMap<String, Object> found = Utils.getTableField(overlays, "found");
					if (found != null) {
						foundOverlay = Utils.pathForFile(L, Utils.getStringField(found, "filename"),
								Utils.baseDirToString( Utils.getPointerField(found, "baseDir", Utils.Dirs.resourceDirectoryPointer) ) );
					}
				}

			}
		}

		PackageManager packageManager = activity.getPackageManager();
		// Any one of the three checks is enough; the camera count catches devices that report
		// neither camera feature.
		boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ||
				packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
				(Camera.getNumberOfCameras() > 0);

		if (hasCamera) {
			new CameraRequestPermissionsResultHandler().handleRun(title, symbols, searchingOverlay, foundOverlay);
		} else {
			// Copied into a final local so the UI-thread Runnable can read it; the activity is
			// fetched again inside because it may be gone by the time the Runnable runs.
			final String finalNoCameraError = no_camera_err;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CoronaActivity runningActivity = CoronaEnvironment.getCoronaActivity();
					if (runningActivity != null) {
						Toast.makeText(runningActivity, finalNoCameraError, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/**
	 * Holds the scan settings between handleRun and the permission result, so the same values
	 * reach run whether permission was already granted or had to be asked for.
	 */
	private class CameraRequestPermissionsResultHandler implements CoronaActivity.OnRequestPermissionsResultHandler {
		private String title;
		private ArrayList<Integer> symbols;
		private String searchingOverlay;
		private String foundOverlay;
		public void handleRun(String title, ArrayList<Integer> symbols, String searchingOverlay, String foundOverlay) {
			this.title = title;
			this.symbols = symbols;
			this.searchingOverlay = searchingOverlay;
			this.foundOverlay = foundOverlay;
			PermissionsServices permissionServices = new PermissionsServices(CoronaEnvironment.getApplicationContext());
			PermissionState permissionState = permissionServices.getPermissionStateFor(android.Manifest.permission.CAMERA);
			// MISSING means the manifest lacks the permission, so only an alert is shown. DENIED
			// asks the user unless they chose never to be asked again, in which case nothing
			// opens. Any other state starts the scanner right away.
			switch (permissionState) {
				case MISSING:
					permissionServices.showPermissionMissingFromManifestAlert(android.Manifest.permission.CAMERA, "QR Scanner Plugin requires access to the device's camera!");
					break;
				case DENIED:
					if (!permissionServices.shouldNeverAskAgain(android.Manifest.permission.CAMERA)) {
						permissionServices.requestPermissions(new PermissionsSettings(android.Manifest.permission.CAMERA), this);
					}
					break;
				default:
					run();
			}
		}

		@Override
		public void onHandleRequestPermissionsResult(CoronaActivity coronaActivity, int requestCode, String[] permissions, int[] grantResults) {
			// The handler unregisters itself first, so it runs once per request. The state is read
			// again instead of from grantResults, and the scanner starts only if the camera is now
			// granted.
			PermissionsSettings permissionsSettings = coronaActivity.unregisterRequestPermissionsResultHandler(this);
			if (permissionsSettings != null) {
				permissionsSettings.markAsServiced();
			}
			final PermissionsServices permissionServices = new PermissionsServices(coronaActivity);
			PermissionState permissionState = permissionServices.getPermissionStateFor(android.Manifest.permission.CAMERA);
			if (permissionState == PermissionState.GRANTED) {
				run();
			}
		}

		public void run() {
			final String fTitle = title;
			// Copied into finals for the Runnable; the symbol list becomes the int array that
			// CameraActivity receives as SCAN_MODES.
			final int[] fSymbols = Utils.toIntArray(symbols);
			final String fSearchingOverlay = searchingOverlay;
			final String fFoundOverlay = foundOverlay;
			CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
					// A second show() that passed its check before the first scanner was started
					// opens none.
					if (activity == null || isActive) {
						return;
					}

					// What is the current screen orientation
					String currentOrientation = "portrait";
					// Only SCREEN_ORIENTATION_LANDSCAPE maps to landscape; every other requested
					// orientation is sent as portrait.
					if(activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
						currentOrientation = "landscape";
					}

					// Register the activity result listener.
					scannerRequestCode = activity.registerActivityResultHandler(new ResultHandler());

					// Show the scanner view
					final Intent intent = new Intent(activity, CameraActivity.class);
					intent.putExtra("title", fTitle);
					intent.putExtra("orientation", currentOrientation);
					intent.putExtra("SCAN_MODES", fSymbols);
					// Overlays are sent only as a pair; if either path is null, neither is passed.
					if (fSearchingOverlay != null && fFoundOverlay != null) {
						intent.putExtra("searchingOverlay", fSearchingOverlay);
						intent.putExtra("foundOverlay", fFoundOverlay);
					}

					activity.startActivityForResult(intent, scannerRequestCode);
					// Set right after the start, on the UI thread where the isActive check above
					// also runs.
					isActive = true;
				}
			});
		}
	}

	private static class ResultHandler implements CoronaActivity.OnActivityResultHandler {

		public ResultHandler() { super(); }

		@Override
		public void onHandleActivityResult(CoronaActivity activity, final int requestCode, int resultCode, final Intent data) {
			// Remove this result handler from the CoronaActivity
			activity.unregisterActivityResultHandler(this);
			// isActive is cleared for any result code under this request, so a cancelled scan also
			// lets show open a new one.
			if (requestCode == scannerRequestCode) {
				isActive = false;
				// Only a successful scan is passed to the Lua listener
				if (resultCode == Activity.RESULT_OK) {
					// Retrieve the results from the intent
					final String result = data.getStringExtra( "SCAN_RESULT" );

					// With no listener stored, a successful result is dropped. Otherwise the call
					// is posted as a runtime task so the Lua state is used on the runtime thread,
					// not the UI thread that delivers activity results.
					if (functionRef != -1) {
						CoronaRuntimeTask task = new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								// Call the Lua listener with the scan result
								LuaState L = currentRuntime.getLuaState();
								L.rawGet( L.REGISTRYINDEX, functionRef );
								L.pushString( result );

								final int numArgs = 1;
								final int numResults = 0;
								L.call( numArgs, numResults );
								// The reference is released and reset after the call, so each
								// stored listener is called at most once.
								L.unref( L.REGISTRYINDEX, functionRef );

								functionRef = -1;
							}
						};
						CoronaRuntimeTaskDispatcher dispatcher = activity.getRuntimeTaskDispatcher();
						dispatcher.send( task );
					}
				}
			}
		}
	}
}
