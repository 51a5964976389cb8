/*
 * Posts one frame's bytes to callbackHandler as message messageId, then clears the handler so
 * later frames are dropped until a handler is set again.
 */
package app.barcode.camera;

import android.hardware.Camera;
import android.os.Handler;

public final class PreviewFrameCallback implements Camera.PreviewCallback {

    public Handler callbackHandler;
    public int messageId;

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        Handler handler = callbackHandler;
        if (handler != null) {
            handler.obtainMessage(messageId, 0, 0, data).sendToTarget();
            callbackHandler = null;
        }

    }

}
