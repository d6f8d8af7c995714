// Stand-in for the Corona runtime's CoronaLua (the runtime is not served by any registry).
package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Helpers for registry references.
 */
public final class CoronaLua {
    /** The reference that stands for nil. */
    public static final int REFNIL = -1;

    private CoronaLua() {
    }

    public static void deleteRef(LuaState L, int ref) {
        L.unref(LuaState.REGISTRYINDEX, ref);
    }
}
