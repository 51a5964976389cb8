/*
 * On a configured capture session, builds the preview request from the activity's builder and
 * stores the session on the activity. It then starts the preview as a repeating request on the
 * activity's handler, printing any exception. A failed configuration is handed to the activity.
 */
package camerarecord;

import android.hardware.camera2.CameraCaptureSession;

import net.galnorex.gwl.app.camera2.Camera2RecordActivity;

public final class SessionStateCallback extends CameraCaptureSession.StateCallback {
    public final Camera2RecordActivity activity;

    public SessionStateCallback(Camera2RecordActivity camera2RecordActivity) {
        this.activity = camera2RecordActivity;
    }

    @Override
    public final void onConfigured(CameraCaptureSession cameraCaptureSession) {
        try {
            this.activity.previewRequest = this.activity.previewRequestBuilder.build();
            this.activity.captureSession = cameraCaptureSession;
            this.activity.captureSession.setRepeatingRequest(this.activity.previewRequest, null, this.activity.handler);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
        // The activity's handleConfigureFailed decides what happens after the failure.
        this.activity.handleConfigureFailed();
    }
}
