/*
 * Dialog click handler that sets the owning ApkInstaller's cancelled flag, which DownloadTask
 * checks after each read.
 */
package app.media;

import android.content.DialogInterface;

public final class CancelDownloadListener implements DialogInterface.OnClickListener {
    public final ApkInstaller owner;
    public CancelDownloadListener(ApkInstaller owner) {
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.cancelled = true;
    }
}
