/*
 * Holds the permission states of one request. The names-only constructor starts each permission as
 * denied with no rationale; the other constructor keeps the given array itself.
 */
package app.request;

import android.content.pm.PackageManager;

import app.entity.PermissionState;

public final class PermissionRequest {
    public final PermissionState[] permissions;

    public PermissionRequest(String[] names) {
        this.permissions = new PermissionState[names.length];
        for (int i = 0; i < names.length; i++) {
            this.permissions[i] = new PermissionState(names[i], PackageManager.PERMISSION_DENIED, false);
        }
    }

    public PermissionRequest(PermissionState[] permissions) {
        this.permissions = permissions;
    }
}
