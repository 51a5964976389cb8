/*
 * Receives the results of a system permission request and forwards them to a PermissionCallback.
 * When every result is granted, it calls applyPermissionState with the states captured before the
 * request. Otherwise it calls showPermissionDialog with only the results still denied.
 */
package app.permission;

import java.util.LinkedList;

import app.callback.PermissionCallback;
import app.callback.PermissionResultListener;
import app.entity.PermissionState;

public final class PermissionResultCallback implements PermissionResultListener {
    public final PermissionCallback callback;
    public final PermissionState[] permissions;

    @Override
    public final void onPermissionResult(PermissionState[] results) {
        LinkedList deniedPermissions = new LinkedList();
        for (PermissionState permissionResult : results) {
            if (!permissionResult.isGranted()) {
                deniedPermissions.add(permissionResult);
            }
        }
        // An empty results array counts as all granted. If camera and microphone were asked for
        // and only the camera was granted, the dialog gets just the microphone state.
        if (deniedPermissions.size() == 0) {
            this.callback.applyPermissionState(this.permissions);
            return;
        }
        this.callback.showPermissionDialog((PermissionState[]) deniedPermissions.toArray(new PermissionState[0]));
    }

    public PermissionResultCallback(PermissionCallback callback, PermissionState[] permissions) {
        this.callback = callback;
        this.permissions = permissions;
    }
}
