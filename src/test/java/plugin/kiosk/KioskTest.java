/*
 * Tests plugin.kiosk: the auto-reopen service that relaunches the app when an app not on the
 * allowed list comes to the front, the service loop delay, the boot receiver and the hiding of
 * system bars. The service checks on its own thread. The tests therefore set a short loop delay of
 * LOOP_MS from Lua. They then either sleep about ten loops and expect nothing started, or poll
 * until a start appears. inFront fakes the foreground process list that the service reads.
 */
package plugin.kiosk;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ansca.corona.CoronaActivity;
import com.solsano.app.LuaHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class KioskTest extends LuaHost {
    /**
     * Loop delay given to the service; startedActivityAfterLoops waits ten of these, 200 ms.
     */
    private static final long LOOP_MS = 20;

    /** Makes the package's process the one in front, as KioskService looks for it. */
    private void inFront(String packageName) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = packageName;
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        process.processState = 2;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, so about five seconds, for the service thread to
        // start an activity; gives null if none came.
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private Intent startedActivityAfterLoops() throws InterruptedException {
        // Waits about ten service loops, then returns whatever was started, or null.
        Thread.sleep(LOOP_MS * 10);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void autoReopenServiceRelaunchesTheAppOnceWhileAForeignAppIsInFront() throws Exception {
        // The app itself starts in front, so the first loops must relaunch nothing.
        inFront("com.solsano.app");
        start("kiosk = require 'plugin.kiosk'\n"
                + "kiosk.setBackgroundThreadLoopDelay(" + LOOP_MS + ")\n"
                + "kiosk.enableAutoReopen(true, {allowedPackages = {'com.allowed', 'org.other.allowed'}})");
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, KioskService.class), service.getComponent());
        // The allowedPackages list given to enableAutoReopen ends up in the plugin's preferences
        // in the same order.
        assertArrayEquals(new String[] {"com.allowed", "org.other.allowed"}, PrefUtils.getKioskAllowedPackages(app));

        // Robolectric records the service start without running it, so the test builds the service
        // from the captured intent and starts it by hand.
        ServiceController<KioskService> kiosk = Robolectric.buildService(KioskService.class, service).create().startCommand(0, 1);
        try {
            assertNull(startedActivityAfterLoops());
            inFront("com.foreign");
            Intent relaunch = awaitStartedActivity();
            assertNotNull(relaunch);
            assertEquals(new ComponentName(app, CoronaActivity.class), relaunch.getComponent());
            // After one relaunch, the same foreign app still in front starts nothing more during
            // the following loops.
            assertNull(startedActivityAfterLoops());

            inFront("org.other.allowed");
            // An allowed package in front is left alone.
            assertNull(startedActivityAfterLoops());
            inFront("com.foreign");
            // A foreign app that comes to the front again triggers another relaunch.
            assertNotNull(awaitStartedActivity());

            lua("kiosk.enableAutoReopen(false)");
            // Disabling auto-reopen stops the service, and the following loops start nothing.
            assertEquals(new ComponentName(app, KioskService.class), shadowOf(app).getNextStoppedService().getComponent());
            assertNull(startedActivityAfterLoops());
        } finally {
            // Destroys the service even when an assertion above fails.
            kiosk.destroy();
        }
    }

    @Test
    public void anAllowedAppFoundThroughTheUsageEventsIsLeftInFront() throws Exception {
        // As since Android 5.1: the process list holds only this app's process, here not in front.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
        own.processName = "com.solsano.app";
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(own));
        // The only hint of the app in front is this usage event from a second ago, and it names an
        // allowed package, so no relaunch is expected.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("org.other.allowed",
                System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        start("kiosk = require 'plugin.kiosk'\n"
                + "kiosk.setBackgroundThreadLoopDelay(" + LOOP_MS + ")\n"
                + "kiosk.enableAutoReopen(true, {allowedPackages = {'org.other.allowed'}})");

        ServiceController<KioskService> kiosk = Robolectric.buildService(KioskService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        try {
            assertNull(startedActivityAfterLoops());
        } finally {
            kiosk.destroy();
        }
    }

    @Test
    public void setBackgroundThreadLoopDelaySetsTheServiceIntervalAndReturnsWhetherItDid() throws Exception {
        // 250 is a number, so the call succeeds and the service interval is set to it.
        start("result = require('plugin.kiosk').setBackgroundThreadLoopDelay(250)");

        assertEquals(true, lua("return result"));
        assertEquals(250, KioskService.INTERVAL_IN_MS);
        // A string is refused with false rather than a Lua error, and the interval stays 250.
        assertEquals(false, lua("return require('plugin.kiosk').setBackgroundThreadLoopDelay('soon')"));
    }

    @Test
    public void bootCompletedOpensTheAppOnlyAfterEnableOpenAfterBoot() throws Exception {
        start("kiosk = require 'plugin.kiosk'");
        // The first pass enables and expects CoronaActivity; the second disables and expects
        // nothing, which shows the setting can be switched off again.
        for (boolean enabled : new boolean[] {true, false}) {
            lua("kiosk.enableOpenAfterBoot(" + enabled + ")");
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Lets the receiver handle the broadcast before the started activity is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(enabled ? new ComponentName(app, CoronaActivity.class) : null,
                    started == null ? null : started.getComponent());
        }
    }

    @Test
    public void hideBarsSetsTheImmersiveStickyFlags() throws Exception {
        start("require('plugin.kiosk').hideBars()");
        // The bars are hidden by work posted to the main looper, so that work must run before the
        // flags are read.
        idle();

        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
                activity.getWindow().getDecorView().getSystemUiVisibility());
    }
}
