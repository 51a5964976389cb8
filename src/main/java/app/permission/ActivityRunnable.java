/*
 * Runnable that PermissionManager posts to the main looper, so an ActivityAction runs there on the
 * activity that was on top when the post was made, not when it runs.
 */
package app.permission;

import android.app.Activity;

import app.callback.ActivityAction;

public final class ActivityRunnable implements Runnable {
    public final ActivityAction callback;
    public final Activity activity;

    public ActivityRunnable(ActivityAction callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.callback.execute(this.activity);
    }
}
