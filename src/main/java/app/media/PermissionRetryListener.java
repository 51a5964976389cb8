/*
 * Dialog click handler that requests the same permission index again, taken from its
 * SinglePermissionCallback, which restarts the chain from that entry.
 */
package app.media;

import android.content.DialogInterface;

public final class PermissionRetryListener implements DialogInterface.OnClickListener {
    public final PermissionHelper.SinglePermissionCallback owner;
    public PermissionRetryListener(PermissionHelper.SinglePermissionCallback owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionHelper.requestPermission(owner.index);
    }
}
