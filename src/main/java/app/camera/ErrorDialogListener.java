/*
 * Closes the error-styled JavaScript alert; its JsResult was already confirmed when the dialog
 * appeared.
 */
package app.camera;

import android.content.DialogInterface;

public final class ErrorDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
