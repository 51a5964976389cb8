/*
 * Positive button of the JavaScript confirm dialog: answers the held JsResult with true, releasing
 * the script blocked on confirm().
 */
package app.camera;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class ConfirmResultListener implements DialogInterface.OnClickListener {
    public final JsResult result;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.result.confirm();
    }

    public ConfirmResultListener(JsResult result) {
        this.result = result;
    }
}
