// Stand-in for the Corona runtime's PermissionsSettings (the runtime is not served by any registry).
package com.ansca.corona.permissions;

/**
 * The permissions of one request.
 */
public class PermissionsSettings {
    private final String[] permissions;

    public PermissionsSettings(String permission) {
        permissions = new String[] {permission};
    }

    String[] getPermissions() {
        return permissions;
    }

    /** Called once the request's answer was handled; nothing here waits on it. */
    public void markAsServiced() {
    }
}
