/*
 * Holds one permission's name, its grant result and a rationale flag, and maps known permission
 * names to a short display label.
 */
package app.entity;

import android.Manifest;
import android.content.pm.PackageManager;

public final class PermissionState {
    public final String name;
    public int grantResult;
    // Value 2: the system would still show a rationale, so the request may be repeated
    public int flags;

    public PermissionState(String name, int grantResult, boolean shouldShowRationale) {
        this.name = name;
        this.grantResult = grantResult;
        // The constructor sets only 2 or 0, so no other flag bit is ever set here.
        this.flags = shouldShowRationale ? 2 : 0;
    }

    public final boolean isGranted() {
        return this.grantResult == PackageManager.PERMISSION_GRANTED;
    }

    public final String getDescription() {
        // Read and write storage share one label; any name not listed is returned unchanged as its
        // own label.
        switch (this.name) {
            case Manifest.permission.CAMERA:
                return "相机";
            case Manifest.permission.READ_PHONE_STATE:
                return "电话";
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "存储";
            case Manifest.permission.RECORD_AUDIO:
                return "麦克风";
            default:
                return this.name;
        }
    }
}
