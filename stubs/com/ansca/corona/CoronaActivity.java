// Stand-in for the Corona runtime's CoronaActivity (the runtime is not served by any registry).
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ansca.corona.permissions.PermissionsSettings;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity that hosts the Lua runtime. It runs the app's Lua script, the file named by the
 * extra EXTRA_SCRIPT, whose folder is the resource directory, and tells the runtime listeners
 * of the runtime's life. Activity results and permission answers go to the handlers registered
 * under their request codes.
 */
public class CoronaActivity extends Activity {
    public static final String EXTRA_SCRIPT = "script";

    public interface OnActivityResultHandler {
        void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
    }

    public interface OnRequestPermissionsResultHandler {
        void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
    }

    private CoronaRuntime runtime;
    private CoronaRuntimeTaskDispatcher dispatcher;
    private boolean paused = false;
    private int lastRequestCode = 0;
    private final Map<Integer, OnActivityResultHandler> resultHandlers = new HashMap<>();
    private final Map<Integer, OnRequestPermissionsResultHandler> permissionHandlers = new HashMap<>();
    private final Map<OnRequestPermissionsResultHandler, PermissionsSettings> permissionSettings = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.setCoronaActivity(this);
        String script = getIntent().getStringExtra(EXTRA_SCRIPT);
        File scriptFile = script == null ? null : new File(script).getAbsoluteFile();
        runtime = new CoronaRuntime(this, scriptFile == null
                ? getDir("resources", MODE_PRIVATE) : scriptFile.getParentFile());
        dispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners()) {
            listener.onLoaded(runtime);
        }
        if (scriptFile != null) {
            LuaState L = runtime.getLuaState();
            try {
                L.load(new String(Files.readAllBytes(scriptFile.toPath()), StandardCharsets.UTF_8),
                        "@" + scriptFile.getName());
            } catch (IOException e) {
                throw new IllegalArgumentException("Cannot read the script " + script, e);
            }
            L.call(0, 0);
        }
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners()) {
            listener.onStarted(runtime);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners()) {
            listener.onSuspended(runtime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners()) {
                listener.onResumed(runtime);
            }
        }
    }

    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.runtimeListeners()) {
            listener.onExiting(runtime);
        }
        runtime.dispose();
        if (CoronaEnvironment.getCoronaActivity() == this) {
            CoronaEnvironment.setCoronaActivity(null);
        }
        super.onDestroy();
    }

    public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
        return dispatcher;
    }

    /** Registers the handler under a fresh request code and returns the code. */
    public int registerActivityResultHandler(OnActivityResultHandler handler) {
        resultHandlers.put(++lastRequestCode, handler);
        return lastRequestCode;
    }

    public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
        resultHandlers.values().remove(handler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        OnActivityResultHandler handler = resultHandlers.get(requestCode);
        if (handler != null) {
            handler.onHandleActivityResult(this, requestCode, resultCode, data);
        }
    }

    public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler, PermissionsSettings settings) {
        permissionHandlers.put(++lastRequestCode, handler);
        permissionSettings.put(handler, settings);
        return lastRequestCode;
    }

    /** Unregisters the handler and returns the settings it was registered with. */
    public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
        permissionHandlers.values().remove(handler);
        return permissionSettings.remove(handler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        OnRequestPermissionsResultHandler handler = permissionHandlers.get(requestCode);
        if (handler != null) {
            handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }
}
