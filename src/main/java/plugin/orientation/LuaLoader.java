/*
 * Exposes two Lua functions to a Corona app: one requests a screen orientation from an integer
 * code, the other reports whether the device's auto-rotate setting is on. invoke registers both
 * under the module name it receives. The orientation request runs on the UI thread, while the
 * auto-rotate check reads system settings directly.
 */
package plugin.orientation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    @Override
    public int invoke(LuaState state) {
        NamedJavaFunction[] functions = {
                new changeOrientationWrapper(),
                new isAutoRotateEnabledWrapper(),
        };
        // Registers both functions in a table named by the first Lua argument, and the single
        // return value hands that table back to the caller.
        state.register(state.toString(1), functions);
        return 1;
    }

    private class changeOrientationWrapper implements NamedJavaFunction {
        @Override
        public int invoke(LuaState state) {
            // The return count of zero from changeOrientation means Lua receives no values from
            // "change".
            return changeOrientation(state);
        }

        @Override
        public String getName() {
            return "change";
        }
    }

    private class isAutoRotateEnabledWrapper implements NamedJavaFunction {
        @Override
        public int invoke(LuaState state) {
            // Pushes exactly one boolean, which matches the return count of 1.
            state.pushBoolean(isAutoRotateEnabled(CoronaEnvironment.getApplicationContext()));
            return 1;
        }

        @Override
        public String getName() {
            return "isAutoRotateEnabled";
        }
    }

    public int changeOrientation(LuaState state) {
        @SuppressWarnings("ConstantConditions")
        final int orientation = state.checkInteger(1);

        final CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();

        // When there is no current activity, the request is dropped silently.
        if (coronaActivity != null) {
            // setRequestedOrientation is an Activity call, so it is posted to the UI thread, and
            // the Lua call returns before the change is applied.
            coronaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Portrait
                    if (orientation == 1) {
                        coronaActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        // Landscape
                    } else if (orientation == 2) {
                        coronaActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                        // Portrait (Upside Down)
                    } else if (orientation == 3) {
                        coronaActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                        // Landscape (Upside Down)
                    } else if (orientation == 4) {
                        coronaActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

                        // Anything else
                    } else {
                        // Any code other than 1 to 4, such as 0 or 5, clears the request so the
                        // system chooses the orientation.
                        coronaActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }
            });
        }

        return 0;
    }

    private boolean isAutoRotateEnabled(Context context) {
        try {
            // Only a stored value of 1 counts as enabled.
            return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // Also reached when the setting does not exist.
        return false;
    }

    @Override
    public void onLoaded(CoronaRuntime runtime) {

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
}
