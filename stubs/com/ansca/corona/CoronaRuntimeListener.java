// Stand-in for the Corona runtime's CoronaRuntimeListener (the runtime is not served by any registry).
package com.ansca.corona;

/**
 * Told of the runtime's life: loaded before the app's script runs, started after it, suspended
 * and resumed with the activity, exiting when it ends.
 */
public interface CoronaRuntimeListener {
    void onLoaded(CoronaRuntime runtime);

    void onStarted(CoronaRuntime runtime);

    void onSuspended(CoronaRuntime runtime);

    void onResumed(CoronaRuntime runtime);

    void onExiting(CoronaRuntime runtime);
}
