/*
 * No-op dialog click handler, for buttons that only need to close the dialog.
 */
package app.media;

import android.content.DialogInterface;

public final class EmptyDialogClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    
    }
}
