package plugin.wifiManager;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;

import java.util.List;
import java.util.Map;

/**
 * Log output and Lua callbacks shared by the plugins.
 */
public class RBUtils {
    private static final String TAG = "Plugin-RBUtils";

    /** The plugins' log output stays off until setDebugModeOn(true). */
    private static boolean isDebugModeOn = false;

    public static void print(String message) {
        if (isDebugModeOn) {
            Log.d(TAG, message);
        }
    }

    public static void print(boolean value) {
        print(Boolean.toString(value));
    }

    // [Lua] setDebugModeOn(on)
    public static int setDebugModeOn(LuaState L) {
        isDebugModeOn = L.checkBoolean(1);
        return 0;
    }

    public static int getAndroidAPIVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void dumpIntent(Intent intent) {
        print("intent action= " + intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                print("   [" + key + "] = " + extras.get(key));
            }
        }
    }

    /**
     * Calls the Lua function held under functionRef in the registry with param as its one
     * argument, on the Lua thread. A List becomes an array from 1 and a Map a table with the same
     * keys. Unless keepReference, the reference is released after the call.
     */
    public static void callBackLua(LuaState L, final int functionRef, final Object param, final boolean keepReference) {
        new CoronaRuntimeTaskDispatcher(L).send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                LuaState luaState = runtime.getLuaState();
                luaState.rawGet(LuaState.REGISTRYINDEX, functionRef);
                pushValue(luaState, param);
                luaState.call(1, 0);
                if (!keepReference) {
                    luaState.unref(LuaState.REGISTRYINDEX, functionRef);
                }
            }
        });
    }

    private static void pushValue(LuaState L, Object value) {
        if (value instanceof Boolean) {
            L.pushBoolean((Boolean) value);
        } else if (value instanceof Number) {
            L.pushNumber(((Number) value).doubleValue());
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            L.newTable(list.size(), 0);
            for (int i = 0; i < list.size(); i++) {
                pushValue(L, list.get(i));
                L.rawSet(-2, i + 1);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            L.newTable(0, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                pushValue(L, entry.getValue());
                L.setField(-2, entry.getKey().toString());
            }
        } else {
            L.pushString(String.valueOf(value));
        }
    }
}
