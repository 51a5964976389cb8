/*
 * Answers whether the app currently holds one permission in the given context.
 * ContextCompat.checkSelfPermission does the check, and only PERMISSION_GRANTED counts as granted.
 */
package app.checker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class RuntimePermissionChecker {
    public final Context context;
    public final String permission;

    public RuntimePermissionChecker(Context context, String permission) {
        this.context = context;
        this.permission = permission;
    }

    public final boolean isGranted() {
        return ContextCompat.checkSelfPermission(this.context, this.permission) == PackageManager.PERMISSION_GRANTED;
    }
}
