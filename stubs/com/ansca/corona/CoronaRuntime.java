// Stand-in for the Corona runtime's CoronaRuntime (the runtime is not served by any registry).
package com.ansca.corona;

import android.content.Context;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One running Lua state with Corona's global {@code system} table: the four base directories as
 * light userdata and {@code system.pathForFile(filename [, baseDir])}.
 */
public class CoronaRuntime {
    private static final String[] DIRECTORY_NAMES =
            {"ResourceDirectory", "DocumentsDirectory", "CachesDirectory", "TemporaryDirectory"};
    private static final Map<LuaState, CoronaRuntime> RUNNING = new ConcurrentHashMap<>();

    private final LuaState luaState = new LuaState();
    private final File[] directories;

    CoronaRuntime(Context context, File resourceDirectory) {
        directories = new File[] {resourceDirectory, context.getFilesDir(), context.getCacheDir(),
                context.getDir("tmp", Context.MODE_PRIVATE)};
        luaState.register("system", new NamedJavaFunction[] {new NamedJavaFunction() {
            @Override
            public String getName() {
                return "pathForFile";
            }

            @Override
            public int invoke(LuaState L) {
                String filename = L.checkString(1);
                // The light userdata of directory i is the number i + 1; none means resources.
                long pointer = L.toPointer(2);
                int directory = pointer == 0 ? 0 : (int) pointer - 1;
                if (directory < 0 || directory >= directories.length) {
                    L.pushNil();
                } else {
                    L.pushString(new File(directories[directory], filename).getPath());
                }
                return 1;
            }
        }});
        for (int i = 0; i < DIRECTORY_NAMES.length; i++) {
            luaState.pushLightUserdata(i + 1);
            luaState.setField(-2, DIRECTORY_NAMES[i]);
        }
        luaState.pop(1);
        RUNNING.put(luaState, this);
    }

    public LuaState getLuaState() {
        return luaState;
    }

    /** The running runtime that owns the Lua state, null when none does. */
    static CoronaRuntime ownerOf(LuaState L) {
        return RUNNING.get(L);
    }

    void dispose() {
        RUNNING.remove(luaState);
    }
}
