package app.permission;

import android.app.Activity;

public final class PermissionUtils {
    public static int debugLevel;

    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
