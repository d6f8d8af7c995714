package com.solsano.app;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the Lua file named by the system property "lua" as the app's script, in
 * CoronaActivity under Robolectric, then lets posted work and callbacks run. Lua's print and
 * Android's log show on the console.
 * {@code mvn -q test -Dtest=RunLua -Dlua=example/main.lua}
 */
@RunWith(RobolectricTestRunner.class)
public class RunLua {
    /** Builds CoronaActivity with the file as the app's script and takes it to resumed. */
    public static ActivityController<CoronaActivity> start(String scriptPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CoronaActivity.class)
                .putExtra(CoronaActivity.EXTRA_SCRIPT, scriptPath);
        return Robolectric.buildActivity(CoronaActivity.class, intent).setup();
    }

    @Test
    public void run() {
        // Android's log (the plugins' output after setDebugModeOn(true)) goes to the console.
        ShadowLog.stream = System.out;
        ActivityController<CoronaActivity> controller = start(System.getProperty("lua", "example/main.lua"));
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }
}
