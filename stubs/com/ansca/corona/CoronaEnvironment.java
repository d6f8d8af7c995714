// Stand-in for the Corona runtime's CoronaEnvironment (the runtime is not served by any registry).
package com.ansca.corona;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The running CoronaActivity and the runtime listeners that plugins add.
 */
public final class CoronaEnvironment {
    private static final List<CoronaRuntimeListener> listeners = new CopyOnWriteArrayList<>();
    private static CoronaActivity activity;
    private static Context applicationContext;

    private CoronaEnvironment() {
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    static List<CoronaRuntimeListener> runtimeListeners() {
        return listeners;
    }

    static void setCoronaActivity(CoronaActivity coronaActivity) {
        activity = coronaActivity;
        if (coronaActivity != null) {
            applicationContext = coronaActivity.getApplicationContext();
        } else {
            listeners.clear();
        }
    }
}
