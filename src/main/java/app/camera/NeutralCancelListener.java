/*
 * Neutral button of the JavaScript confirm dialog: answers the held JsResult with false, the same
 * as cancelling the dialog.
 */
package app.camera;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class NeutralCancelListener implements DialogInterface.OnClickListener {
    public final JsResult result;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.result.cancel();
    }

    public NeutralCancelListener(JsResult result) {
        this.result = result;
    }
}
