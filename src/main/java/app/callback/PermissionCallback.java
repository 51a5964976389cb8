/*
 * Receives the outcome of a permission request through one of two methods, chosen by the result.
 */
package app.callback;

import app.entity.PermissionState;

public interface PermissionCallback {
    // Every requested permission is granted
    void applyPermissionState(PermissionState[] permissionStates);

    // Gets only the denied permissions
    void showPermissionDialog(PermissionState[] permissionStates);
}
