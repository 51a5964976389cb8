/*
 * Action, run on the main thread by PermissionManager.runOnMainThread, that asks the system for
 * the permissions in its request. It obtains the activity's permission fragment through
 * PermissionFragmentProvider and passes the permission names to it. It also registers a
 * PermissionResultCallback that carries the same states and the original PermissionCallback, so
 * the user's answer reaches that callback.
 */
package app.permission;

import android.app.Activity;

import java.util.Objects;

import app.callback.ActivityAction;
import app.callback.PermissionCallback;
import app.entity.PermissionState;
import app.fragment.PermissionFragmentProvider;
import app.request.PermissionRequest;
import app.wrapper.FragmentWrapper;

public final class PermissionRequestCallback implements ActivityAction {
    public final PermissionManager manager;
    public final PermissionRequest request;
    public final PermissionCallback callback;

    @Override
    public final void execute(Activity activity) {
        PermissionState[] permissions = this.request.permissions;
        Objects.requireNonNull(this.manager);
        FragmentWrapper wrapper = new FragmentWrapper(PermissionFragmentProvider.obtain(activity));
        String[] names = new String[permissions.length];
        int count = permissions.length;
        for (int i = 0; i < count; i++) {
            names[i] = permissions[i].name;
        }
        // These are the states that were denied before the prompt; PermissionResultCallback hands
        // them back unchanged if the user grants everything.
        PermissionResultCallback resultCallback = new PermissionResultCallback(this.callback, permissions);
        wrapper.fragment.requestPermissions(names, resultCallback);
        Objects.requireNonNull(wrapper.fragment);
    }

    public PermissionRequestCallback(PermissionManager manager, PermissionRequest request, PermissionCallback callback) {
        this.manager = manager;
        this.request = request;
        this.callback = callback;
    }
}
