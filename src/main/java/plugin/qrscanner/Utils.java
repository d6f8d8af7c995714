/*
 * Helpers for the scanner's Lua binding: logging, converting a Lua options table into nested Java
 * maps with typed lookups, and resolving overlay files through Lua's system.pathForFile.
 * getDirsPointers caches the lightuserdata pointers of the four system directory constants in
 * Dirs. baseDirToString later maps a pointer read from an options table back to that constant's
 * name, so getDirsPointers has to run before any baseDir lookup.
 */
package plugin.qrscanner;

import android.util.Log;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class Utils {

    private static String TAG = "plugin.qrscanner";
    /**
     * Off unless enableDebug is called; only debugLog depends on it, while log always writes at
     * warning level.
     */
    private static boolean isDebug = false;

    static void enableDebug() {
        isDebug = true;
    }

    static void debugLog(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    static void log(String msg) {
        Log.w(TAG, msg);
    }

    static int[] toIntArray(ArrayList<Integer> list) {
        // Unboxes in list order, so a list holding 13 and 64 becomes an array of 13 then 64.
        int[] returnArray = new int[list.size()];
        Iterator<Integer> iterator = list.iterator();
        int index = 0;
        while (iterator.hasNext()) { returnArray[index++] = iterator.next(); }
        return returnArray;
    }

    static HashMap<String, Object> luaTableToHashMap(LuaState L, int index)
    {
        // checkType raises a Lua error for a non-table argument before anything is pushed.
        L.checkType(index, LuaType.TABLE);

        HashMap<String, Object> table = new HashMap<>();
        // With this copy on top, the table sits at -2 when next is called with the current key.
        // The loop pops only the value each round, leaving the key for the next call.
        L.pushValue(index); // push table
        for(L.pushNil(); L.next(-2); L.pop(1))
        {
            // copy key to ensure its a string
            String key = null;
            switch (L.type(-2)) {
                case STRING:
                    key = L.toString(-2);
                    break;
                case NUMBER:
                    // Numeric keys are read with toInteger instead of toString so the key on the
                    // stack stays a number for next; array entries therefore get the keys "1", "2"
                    // and so on.
                    key = Integer.toString(L.toInteger(-2));
                    break;
                default:
                    break;
            }
            // Ignore if value is of the wrong type.
            if (key != null) {
                // Numbers are stored as Integer, and lightuserdata as the long pointer that
                // getPointerField later returns; functions and other types are dropped. For
                // example, {strings={title="Scan"}} gives a map from "strings" to a map from
                // "title" to "Scan".
                switch (L.type(-1)) {
                    case STRING:
                        table.put(key, L.toString(-1));
                        break;
                    case NUMBER:
                        table.put(key, L.toInteger(-1));
                        break;
                    case BOOLEAN:
                        table.put(key, L.toBoolean(-1));
                        break;
                    case TABLE:
                        // The value is at -1; the recursive call pushes its own copy and pops it
                        // again, leaving the stack as this loop expects.
                        table.put(key, luaTableToHashMap(L, -1));
                        break;
                    case LIGHTUSERDATA:
                        table.put(key, L.toPointer(-1));
                        break;
                    default:
                        break;
                }
            }
        }
        // Removes the copy pushed above, so the stack ends as it began.
        L.pop(1); // pop table
        return table;
    }

    static String getStringField(HashMap<String, Object> table, String key, String defaultValue) {
        String value = getStringField(table, key);
        if (value != null) { return value; }
        return defaultValue;
    }

    static String getStringField(HashMap<String, Object> table, String key) {
        // A value of any other type, such as a numeric title, reads as null and so falls back to
        // the default.
        if (table.get(key) != null && table.get(key) instanceof String) {
            return (String)table.get(key);
        }
        return null;
    }

    static Long getPointerField(HashMap<String, Object> table, String key, Long defaultValue) {
        Long value = getPointerField(table, key);
        if (value != null) { return value; }
        return defaultValue;
    }

    static Long getPointerField(HashMap<String, Object> table, String key) {
        if (table.get(key) != null) {
            // Non-null values are cast straight to Long, which matches the lightuserdata entries
            // that luaTableToHashMap stores.
            return (Long)table.get(key);
        }
        return null;
    }

    static HashMap<String, Object> getTableField(HashMap<String, Object> table, String key) {
        if (table.get(key) != null && table.get(key) instanceof HashMap) {
            return (HashMap<String, Object>)table.get(key);
        }
        return null;
    }

    static String pathForFile(LuaState L, String filename, String baseDir) {
        if (filename != null && baseDir != null) {
            L.getGlobal("system");
            L.getField(-1, "pathForFile");
            L.pushString(filename);
            // The system table is at -3 here, below the function and the filename, so this pushes
            // system[baseDir] as the second argument; call then leaves the returned path on top.
            L.getField(-3, baseDir);
            L.call(2, 1);
            String path = L.toString(-1);
            L.pop(1);
            return path;
        }
        return null;
    }

    static String baseDirToString(long dirPointer) {
        // Compares against the pointers cached by getDirsPointers; any other value yields null.
        if (dirPointer == Dirs.resourceDirectoryPointer) {
            return Dirs.ResourceDirectory;
        }
        if (dirPointer == Dirs.documentsDirectoryPointer) {
            return Dirs.DocumentsDirectory;
        }
        if (dirPointer == Dirs.cachesDirectoryPointer) {
            return Dirs.CachesDirectory;
        }
        if (dirPointer == Dirs.temporaryDirectoryPointer) {
            return Dirs.TemporaryDirectory;
        }
        return null;
    }

    static void getDirsPointers(LuaState L) {
        // Each constant is read from the system table and popped straight away, and the final pop
        // removes system itself.
        L.getGlobal("system");
        L.getField(-1, Dirs.ResourceDirectory);
        Dirs.resourceDirectoryPointer = L.toPointer(-1);
        L.pop(1);
        L.getField(-1, Dirs.DocumentsDirectory);
        Dirs.documentsDirectoryPointer = L.toPointer(-1);
        L.pop(1);
        L.getField(-1, Dirs.CachesDirectory);
        Dirs.cachesDirectoryPointer = L.toPointer(-1);
        L.pop(1);
        L.getField(-1, Dirs.TemporaryDirectory);
        Dirs.temporaryDirectoryPointer = L.toPointer(-1);
        L.pop(1);
        L.pop(1);
    }

    /**
     * The names double as field keys on the Lua system table; the pointer fields stay unset until
     * getDirsPointers fills them.
     */
    static class Dirs {
        static String ResourceDirectory = "ResourceDirectory";
        static long resourceDirectoryPointer;
        static String DocumentsDirectory = "DocumentsDirectory";
        static long documentsDirectoryPointer;
        static String CachesDirectory = "CachesDirectory";
        static long cachesDirectoryPointer;
        static String TemporaryDirectory = "TemporaryDirectory";
        static long temporaryDirectoryPointer;
    }
}
