// Stand-in for JNLua's LuaType (the Corona runtime is not served by any registry).
package com.naef.jnlua;

/**
 * The types of Lua values.
 */
public enum LuaType {
    NIL("nil"),
    BOOLEAN("boolean"),
    LIGHTUSERDATA("light userdata"),
    NUMBER("number"),
    STRING("string"),
    TABLE("table"),
    FUNCTION("function"),
    USERDATA("userdata"),
    THREAD("thread");

    private final String displayText;

    LuaType(String displayText) {
        this.displayText = displayText;
    }

    public String displayText() {
        return displayText;
    }
}
