/*
 * Receives one PermissionState for each name in a system permission request.
 */
package app.callback;

import app.entity.PermissionState;

public interface PermissionResultListener {
    void onPermissionResult(PermissionState[] results);
}
