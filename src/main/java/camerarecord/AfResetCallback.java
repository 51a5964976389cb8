package camerarecord;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

import java.util.Objects;

import net.galnorex.gwl.app.camera2.Camera2RecordActivity;

public final class AfResetCallback extends CameraCaptureSession.CaptureCallback {
    public final Camera2RecordActivity activity;

    public AfResetCallback(Camera2RecordActivity camera2RecordActivity) {
        this.activity = camera2RecordActivity;
    }

    /**
     * After a capture completes, this cancels any pending autofocus trigger and turns the flash
     * off on the builder. It then rebuilds the preview request from the builder and restarts the
     * repeating preview with it on the activity's handler.
     * Exceptions are printed and never escape the callback.
     */
    @Override
    public final void onCaptureCompleted(CameraCaptureSession cameraCaptureSession,
                                         CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
        // Throws NullPointerException straight away if the callback was built with a null
        // activity.
        Objects.requireNonNull(this.activity);
        try {
            this.activity.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            this.activity.previewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
            this.activity.previewRequest = this.activity.previewRequestBuilder.build();
            this.activity.captureSession.setRepeatingRequest(this.activity.previewRequest, null, this.activity.handler);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
