/*
 * An activity counts as alive only when it exists and is neither finishing nor destroyed.
 */
package app.permission;

import android.app.Activity;

public final class PermissionUtils {
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
