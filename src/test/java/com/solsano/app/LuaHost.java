package com.solsano.app;

import android.app.Application;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a test's Lua as the app's script, the way the start command does, and reads back what
 * the Lua left in its globals.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LuaHost {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<CoronaActivity> controller;
    protected CoronaActivity activity;
    private LuaState L;

    /** Starts CoronaActivity with the Lua source as the app's script. */
    protected void start(String lua) throws IOException {
        File script = folder.newFile("main.lua");
        Files.write(script.toPath(), lua.getBytes(StandardCharsets.UTF_8));
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
            @Override
            public void onLoaded(CoronaRuntime runtime) {
                L = runtime.getLuaState();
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

            @Override
            public void onExiting(CoronaRuntime runtime) {
            }
        });
        controller = RunLua.start(script.getPath());
        activity = controller.get();
    }

    /** Runs a chunk in the app's Lua state and returns its first result as a Java value. */
    protected Object lua(String chunk) {
        L.load(chunk, "=test");
        L.call(0, 1);
        LuaType type = L.type(-1);
        Object value = type == LuaType.BOOLEAN ? (Object) L.toBoolean(-1)
                : type == LuaType.NUMBER ? (Object) L.toNumber(-1)
                : L.toString(-1);
        L.pop(1);
        return value;
    }

    /** Whether the registry still holds a reference to the function in the global of that name. */
    protected boolean isReferenced(String globalName) {
        L.getGlobal(globalName);
        long function = L.toPointer(-1);
        L.pop(1);
        boolean found = false;
        L.pushNil();
        while (!found && L.next(LuaState.REGISTRYINDEX)) {
            found = L.type(-1) == LuaType.FUNCTION && L.toPointer(-1) == function;
            L.pop(found ? 2 : 1);
        }
        return found;
    }

    /** Lets posted work, such as the plugins' Lua callbacks, run. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
