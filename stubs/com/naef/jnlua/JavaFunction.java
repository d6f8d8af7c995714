// Stand-in for JNLua's JavaFunction (the Corona runtime is not served by any registry).
package com.naef.jnlua;

/**
 * A Java function that Lua can call. It reads its arguments from the LuaState's stack, from
 * index 1, pushes its results and returns their number.
 */
public interface JavaFunction {
    int invoke(LuaState luaState);
}
