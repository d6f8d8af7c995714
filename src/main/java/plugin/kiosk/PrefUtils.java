/*
 * Keeps the kiosk settings in the app's default SharedPreferences: an on/off flag for kiosk mode
 * and the list of packages allowed in the foreground. The list is stored as one comma-joined
 * string and split back into an array on read. Each write uses commit, so it is saved
 * synchronously.
 */
package plugin.kiosk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefUtils {
    private static final String PREF_KIOSK_MODE = "pref_kiosk_mode";

    public static boolean isKioskModeActive(Context ctx) {
        // Returns false when the flag has never been written.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(PREF_KIOSK_MODE, false);
    }

    public static void setKioskModeActive(final boolean active, Context ctx) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
            .edit()
            .putBoolean(PREF_KIOSK_MODE, active)
            .commit();
    }

    // packages allowed on foreground in kiosk mode, stored as a comma separated list
    private static final String PREF_KIOSK_ALLOWED_PACKAGES = "pref_kiosk_allowed_packages";

    public static void setKioskAllowedPackages(final String[] arrAllowedPackages, Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Example: {"a.b", "c.d"} is stored as "a.b,c.d".
        String output = TextUtils.join(",", arrAllowedPackages);
        sp.edit().putString(PREF_KIOSK_ALLOWED_PACKAGES, output).commit();
    }

    public static String[] getKioskAllowedPackages(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String arrAllowedPackages = sp.getString(PREF_KIOSK_ALLOWED_PACKAGES, "");  // empty when nothing was saved yet
        // Calling split on an empty string would give an array with one empty entry, so the empty
        // case is handled separately and yields zero entries.
        if(!arrAllowedPackages.isEmpty()) {
            return arrAllowedPackages.split(",");
        }

        return new String[0];    // return empty string array instead of null
    }
}
