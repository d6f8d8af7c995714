// Stand-in for the Corona runtime's CoronaRuntimeTask (the runtime is not served by any registry).
package com.ansca.corona;

/**
 * Work to run on the thread that runs Lua, sent there by a CoronaRuntimeTaskDispatcher.
 */
public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
