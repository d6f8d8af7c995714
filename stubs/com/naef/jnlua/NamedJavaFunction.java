// Stand-in for JNLua's NamedJavaFunction (the Corona runtime is not served by any registry).
package com.naef.jnlua;

/**
 * A Java function with the name under which LuaState.register puts it in a library table.
 */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
