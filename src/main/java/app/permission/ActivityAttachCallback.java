/*
 * Action that obtains the permission fragment of the activity supplied by
 * PermissionManager.runOnMainThread, through PermissionFragmentProvider, and registers the stored
 * listener on it. PermissionManager.attachListener creates it.
 */
package app.permission;

import android.app.Activity;

import java.util.Objects;

import app.callback.ActivityAction;
import app.callback.PermissionListener;
import app.fragment.PermissionFragmentProvider;
import app.wrapper.FragmentWrapper;

public final class ActivityAttachCallback implements ActivityAction {
    public final PermissionListener callback;

    @Override
    public final void execute(Activity activity) {
        FragmentWrapper wrapper = new FragmentWrapper(PermissionFragmentProvider.obtain(activity));
        wrapper.fragment.attachListener(this.callback);
        Objects.requireNonNull(wrapper.fragment);
    }

    public ActivityAttachCallback(PermissionListener callback) {
        this.callback = callback;
    }
}
