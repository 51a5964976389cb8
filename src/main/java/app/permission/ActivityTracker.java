/*
 * Lifecycle callbacks that keep the application's activities in a list in creation order, adding
 * each on create and removing it on destroy. getTopActivity walks that list from newest to oldest
 * and returns the first activity that PermissionUtils.isActivityAlive accepts. PermissionManager
 * uses that activity as the context for permission checks and requests.
 */
package app.permission;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Objects;

import app.exception.NoActivityException;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Raw list of Activity objects; the last element is the most recently created one still
     * tracked.
     */
    public ArrayList activities = new ArrayList();

    // Returns the most recently created activity that is still alive
    public final Activity getTopActivity() {
        ArrayList list = this.activities;
        if (list == null || list.size() == 0) {
            // Code 1 when no activity is tracked; the throw below uses code 0 when every tracked
            // activity fails the alive check.
            throw new NoActivityException(1);
        }
        for (int i = this.activities.size() - 1; i >= 0; i--) {
            Activity activity = (Activity) this.activities.get(i);
            if (PermissionUtils.isActivityAlive(activity)) {
                Objects.requireNonNull(activity);
                return activity;
            }
        }
        throw new NoActivityException(0);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        this.activities.add(activity);
        Objects.requireNonNull(activity);
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        this.activities.remove(activity);
        Objects.requireNonNull(activity);
    }
}
