/*
 * Answers a pending JavaScript confirm() with false when its dialog is cancelled without a button,
 * so the page stops waiting for it.
 */
package app.camera;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class CancelResultListener implements DialogInterface.OnCancelListener {
    public final JsResult result;

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.result.cancel();
    }

    public CancelResultListener(JsResult result) {
        this.result = result;
    }
}
