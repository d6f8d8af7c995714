// Stand-in for the Corona runtime's PermissionState (the runtime is not served by any registry).
package com.ansca.corona.permissions;

/**
 * MISSING: the manifest does not request the permission; GRANTED or DENIED: Android's answer.
 */
public enum PermissionState {
    GRANTED,
    DENIED,
    MISSING
}
