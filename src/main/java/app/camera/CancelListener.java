/*
 * Negative button of the buy-suggestion dialog: closes it through cancel(), saving nothing.
 */
package app.camera;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
