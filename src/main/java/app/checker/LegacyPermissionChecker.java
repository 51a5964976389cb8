/*
 * A RuntimePermissionChecker with nothing added; because isGranted is final, it answers exactly as
 * the parent does.
 */
package app.checker;

import android.content.Context;

/**
 * Before runtime permissions a permission is granted at install time, so the same self-check
 * answers.
 */
public final class LegacyPermissionChecker extends RuntimePermissionChecker {
    public LegacyPermissionChecker(Context context, String permission) {
        super(context, permission);
    }
}
