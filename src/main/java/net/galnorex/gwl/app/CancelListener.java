/*
 * Dialog button listener that just cancels the dialog it belongs to.
 */
package net.galnorex.gwl.app;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
