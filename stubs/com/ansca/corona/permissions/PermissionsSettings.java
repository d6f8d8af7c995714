// Stand-in for the Corona runtime's PermissionsSettings (the runtime is not served by any registry).
package com.ansca.corona.permissions;

/**
 * The permissions of one request, marked once its answer was handled.
 */
public class PermissionsSettings {
    private final String[] permissions;
    private boolean serviced = false;

    public PermissionsSettings(String permission) {
        permissions = new String[] {permission};
    }

    String[] getPermissions() {
        return permissions;
    }

    public void markAsServiced() {
        serviced = true;
    }
}
