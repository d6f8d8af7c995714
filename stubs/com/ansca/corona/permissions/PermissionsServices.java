// Stand-in for the Corona runtime's PermissionsServices (the runtime is not served by any registry).
package com.ansca.corona.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Android's runtime permissions as Corona's plugins see them.
 */
public class PermissionsServices {
    /** Permissions that were asked for through requestPermissions. */
    private static final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());

    private final Context context;

    public PermissionsServices(Context context) {
        this.context = context;
    }

    public PermissionState getPermissionStateFor(String permission) {
        try {
            String[] inManifest = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (inManifest == null || !Arrays.asList(inManifest).contains(permission)) {
                return PermissionState.MISSING;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return PermissionState.MISSING;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                ? PermissionState.GRANTED : PermissionState.DENIED;
    }

    /**
     * True when the permission is denied after it was asked for and Android no longer wants a
     * rationale shown: the user chose not to be asked again.
     */
    public boolean shouldNeverAskAgain(String permission) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        return getPermissionStateFor(permission) == PermissionState.DENIED && requested.contains(permission)
                && activity != null && !activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Asks through the Corona activity; the answer goes to the handler. */
    public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        int requestCode = activity.registerRequestPermissionsResultHandler(handler, settings);
        requested.addAll(Arrays.asList(settings.getPermissions()));
        activity.requestPermissions(settings.getPermissions(), requestCode);
    }

    public void showPermissionMissingFromManifestAlert(String permission, String message) {
        new AlertDialog.Builder(CoronaEnvironment.getCoronaActivity())
                .setTitle("Missing permission: " + permission)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
