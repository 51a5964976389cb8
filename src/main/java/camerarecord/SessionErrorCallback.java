/*
 * Once a capture session is configured, builds the preview request from the activity's builder,
 * stores the session on the activity and starts the request repeating on the activity's handler.
 * Exceptions there are printed. A failed configuration only shows a short toast.
 */
package camerarecord;

import android.hardware.camera2.CameraCaptureSession;
import android.widget.Toast;

import net.galnorex.gwl.app.camera2.Camera2RecordActivity;

public final class SessionErrorCallback extends CameraCaptureSession.StateCallback {
    public final Camera2RecordActivity activity;

    public SessionErrorCallback(Camera2RecordActivity camera2RecordActivity) {
        this.activity = camera2RecordActivity;
    }

    @Override
    public final void onConfigured(CameraCaptureSession cameraCaptureSession) {
        try {
            // The request is built before the session is stored, so previewRequest always matches
            // what is repeated.
            this.activity.previewRequest = this.activity.previewRequestBuilder.build();
            this.activity.captureSession = cameraCaptureSession;
            this.activity.captureSession.setRepeatingRequest(this.activity.previewRequest, null, this.activity.handler);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        Toast.makeText(this.activity, "onConfigureFailed", Toast.LENGTH_SHORT).show();
    }
}
