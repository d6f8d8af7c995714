// Stand-in for the Corona runtime's CoronaRuntimeTaskDispatcher (the runtime is not served by any
// registry).
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

/**
 * Sends tasks to the thread that runs Lua, the main looper here. A task sent after its runtime
 * ended is dropped.
 */
public class CoronaRuntimeTaskDispatcher {
    private final CoronaRuntime runtime;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CoronaRuntimeTaskDispatcher(LuaState L) {
        runtime = CoronaRuntime.ownerOf(L);
    }

    public void send(final CoronaRuntimeTask task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (runtime != null && CoronaRuntime.ownerOf(runtime.getLuaState()) == runtime) {
                    task.executeUsing(runtime);
                }
            }
        });
    }
}
