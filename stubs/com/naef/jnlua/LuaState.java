// Stand-in for JNLua's LuaState (the Corona runtime is not served by any registry): a stack in the
// manner of Lua's C API over LuaJ values, with the Lua code run by LuaJ.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;

/**
 * A Lua state. A Java function called from Lua sees its own part of the stack, its arguments
 * from index 1; negative indexes count down from the top, and REGISTRYINDEX is the registry.
 * {@code require "a.b"} finds the Java class a.b.LuaLoader, calls its invoke with the name as
 * argument 1 and returns what it returns.
 */
public class LuaState {
    public static final int REGISTRYINDEX = -10000;

    private final Globals globals = JsePlatform.standardGlobals();
    private final LuaTable registry = new LuaTable();
    private final ArrayList<LuaValue> stack = new ArrayList<>();
    /** Stack position of index 1 of the Java function running now. */
    private int base = 0;

    public LuaState() {
        LuaTable searchers = globals.get("package").get("searchers").checktable();
        searchers.insert(2, new VarArgFunction() {
            @Override
            public Varargs invoke(Varargs args) {
                final String className = args.checkjstring(1) + ".LuaLoader";
                final Class<?> loaderClass;
                try {
                    loaderClass = Class.forName(className, true, LuaState.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    return valueOf("\n\tno class '" + className + "'");
                }
                return new VarArgFunction() {
                    @Override
                    public Varargs invoke(Varargs args) {
                        JavaFunction loader;
                        try {
                            loader = (JavaFunction) loaderClass.getConstructor().newInstance();
                        } catch (Exception e) {
                            throw new LuaError(e.getCause() != null ? e.getCause() : e);
                        }
                        return new Function(loader).invoke(args);
                    }
                };
            }
        });
    }

    /** Lua's view of a Java function. */
    private final class Function extends VarArgFunction {
        private final JavaFunction function;

        Function(JavaFunction function) {
            this.function = function;
        }

        @Override
        public Varargs invoke(Varargs args) {
            int callerBase = base;
            base = stack.size();
            try {
                for (int i = 1; i <= args.narg(); i++) {
                    stack.add(args.arg(i));
                }
                int count = function.invoke(LuaState.this);
                LuaValue[] results = new LuaValue[count];
                for (int i = 0; i < count; i++) {
                    int position = stack.size() - count + i;
                    results[i] = position >= base ? stack.get(position) : NIL;
                }
                return varargsOf(results);
            } catch (LuaError e) {
                throw e;
            } catch (RuntimeException e) {
                throw new LuaError(e);
            } finally {
                truncate(base);
                base = callerBase;
            }
        }
    }

    /** A light userdata: a bare number that Lua compares by value. */
    private static final class Pointer extends LuaUserdata {
        final long address;

        Pointer(long address) {
            super(address);
            this.address = address;
        }
    }

    // ---- stack

    private void truncate(int size) {
        while (stack.size() > size) {
            stack.remove(stack.size() - 1);
        }
    }

    private void push(LuaValue value) {
        stack.add(value);
    }

    private LuaValue popValue() {
        return stack.remove(stack.size() - 1);
    }

    /** The value at the index, or null when the index holds none. */
    private LuaValue get(int index) {
        if (index == REGISTRYINDEX) {
            return registry;
        }
        int position = index > 0 ? base + index - 1 : stack.size() + index;
        return position >= base && position < stack.size() ? stack.get(position) : null;
    }

    private LuaValue value(int index) {
        LuaValue value = get(index);
        return value == null ? LuaValue.NIL : value;
    }

    public int getTop() {
        return stack.size() - base;
    }

    public void setTop(int index) {
        int size = index >= 0 ? base + index : stack.size() + index + 1;
        truncate(size);
        while (stack.size() < size) {
            push(LuaValue.NIL);
        }
    }

    public void pop(int count) {
        setTop(-count - 1);
    }

    public void pushValue(int index) {
        push(value(index));
    }

    public void pushNil() {
        push(LuaValue.NIL);
    }

    public void pushBoolean(boolean b) {
        push(LuaValue.valueOf(b));
    }

    public void pushInteger(int n) {
        push(LuaValue.valueOf(n));
    }

    public void pushNumber(double n) {
        push(LuaValue.valueOf(n));
    }

    public void pushString(String s) {
        push(LuaValue.valueOf(s));
    }

    public void pushLightUserdata(long address) {
        push(new Pointer(address));
    }

    // ---- reading values

    /** The type of the value at the index, null when the index holds none. */
    public LuaType type(int index) {
        LuaValue value = get(index);
        if (value == null) {
            return null;
        }
        switch (value.type()) {
            case LuaValue.TNIL: return LuaType.NIL;
            case LuaValue.TBOOLEAN: return LuaType.BOOLEAN;
            case LuaValue.TNUMBER: return LuaType.NUMBER;
            case LuaValue.TSTRING: return LuaType.STRING;
            case LuaValue.TTABLE: return LuaType.TABLE;
            case LuaValue.TFUNCTION: return LuaType.FUNCTION;
            case LuaValue.TUSERDATA: return value instanceof Pointer ? LuaType.LIGHTUSERDATA : LuaType.USERDATA;
            default: return LuaType.THREAD;
        }
    }

    public boolean isNil(int index) {
        return type(index) == LuaType.NIL;
    }

    public boolean isTable(int index) {
        return type(index) == LuaType.TABLE;
    }

    public boolean isFunction(int index) {
        return type(index) == LuaType.FUNCTION;
    }

    public boolean toBoolean(int index) {
        return value(index).toboolean();
    }

    public double toNumber(int index) {
        LuaValue number = value(index).tonumber();
        return number.isnil() ? 0 : number.todouble();
    }

    public int toInteger(int index) {
        return (int) toNumber(index);
    }

    /** A string or a number as a string, otherwise null. */
    public String toString(int index) {
        LuaValue value = value(index);
        return value.isstring() ? value.tojstring() : null;
    }

    /** A light userdata's number; tables, functions, userdata and threads give their identity. */
    public long toPointer(int index) {
        LuaValue value = value(index);
        if (value instanceof Pointer) {
            return ((Pointer) value).address;
        }
        return value.type() >= LuaValue.TTABLE ? System.identityHashCode(value) : 0;
    }

    /** The raw length of a table or string. */
    public int length(int index) {
        return value(index).rawlen();
    }

    // ---- argument checks, which raise Lua errors

    private LuaError argError(int index, String expected) {
        LuaValue value = get(index);
        return new LuaError("bad argument #" + index + " (" + expected + " expected, got "
                + (value == null ? "no value" : value.typename()) + ")");
    }

    public void checkType(int index, LuaType type) {
        if (type(index) != type) {
            throw argError(index, type.displayText());
        }
    }

    public boolean checkBoolean(int index) {
        checkType(index, LuaType.BOOLEAN);
        return toBoolean(index);
    }

    public double checkNumber(int index) {
        LuaValue number = value(index).tonumber();
        if (number.isnil()) {
            throw argError(index, "number");
        }
        return number.todouble();
    }

    public int checkInteger(int index) {
        return (int) checkNumber(index);
    }

    public String checkString(int index) {
        String s = toString(index);
        if (s == null) {
            throw argError(index, "string");
        }
        return s;
    }

    // ---- tables

    public void newTable(int arrayCount, int recordCount) {
        push(new LuaTable(arrayCount, recordCount));
    }

    public void getField(int index, String key) {
        push(value(index).get(key));
    }

    /** t[key] = the value on top, which is popped. */
    public void setField(int index, String key) {
        LuaValue table = value(index);
        table.set(key, popValue());
    }

    public void getGlobal(String name) {
        push(globals.get(name));
    }

    public void rawGet(int index, int key) {
        push(value(index).rawget(key));
    }

    public void rawSet(int index, int key) {
        LuaValue table = value(index);
        table.rawset(key, popValue());
    }

    /** Pops a key and pushes the next key and value of the table; false, pushing none, at the end. */
    public boolean next(int index) {
        LuaValue table = value(index);
        Varargs entry = table.next(popValue());
        if (entry.arg1().isnil()) {
            return false;
        }
        push(entry.arg1());
        push(entry.arg(2));
        return true;
    }

    /**
     * Creates or reuses the library table of the given name (package.loaded and the global of
     * that name, dotted names making nested tables), puts the functions in it and leaves it on
     * the stack.
     */
    public void register(String moduleName, NamedJavaFunction[] functions) {
        LuaValue loaded = globals.get("package").get("loaded");
        LuaValue library = loaded.get(moduleName);
        if (!library.istable()) {
            library = globals;
            for (String part : moduleName.split("\\.")) {
                LuaValue inner = library.get(part);
                if (!inner.istable()) {
                    inner = new LuaTable();
                    library.set(part, inner);
                }
                library = inner;
            }
            loaded.set(moduleName, library);
        }
        for (NamedJavaFunction function : functions) {
            library.set(function.getName(), new Function(function));
        }
        push(library);
    }

    // ---- references, as luaL_ref and luaL_unref, with t[0] holding the free list

    /** Pops the value on top and stores it in the table under a new number, -1 for nil. */
    public int ref(int index) {
        LuaValue table = value(index);
        LuaValue value = popValue();
        if (value.isnil()) {
            return -1;
        }
        int ref = table.rawget(0).optint(0);
        if (ref != 0) {
            table.rawset(0, table.rawget(ref));
        } else {
            ref = table.rawlen() + 1;
        }
        table.rawset(ref, value);
        return ref;
    }

    public void unref(int index, int ref) {
        if (ref >= 0) {
            LuaValue table = value(index);
            table.rawset(ref, table.rawget(0));
            table.rawset(0, LuaValue.valueOf(ref));
        }
    }

    // ---- running code

    /** Compiles a chunk and pushes it as a function. */
    public void load(String chunk, String chunkName) {
        push(globals.load(chunk, chunkName));
    }

    /**
     * Calls the function below the arguments on top and replaces them with its results, all of
     * them when resultCount is negative. Lua errors go on as LuaError.
     */
    public void call(int argCount, int resultCount) {
        int position = stack.size() - argCount - 1;
        LuaValue function = stack.get(position);
        LuaValue[] args = stack.subList(position + 1, stack.size()).toArray(new LuaValue[0]);
        truncate(position);
        Varargs results = function.invoke(LuaValue.varargsOf(args));
        int count = resultCount < 0 ? results.narg() : resultCount;
        for (int i = 1; i <= count; i++) {
            push(results.arg(i));
        }
    }
}
