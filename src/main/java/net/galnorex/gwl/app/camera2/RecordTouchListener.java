/*
 * Turns touches on the record control into camera actions on the activity it holds, reading and
 * writing that activity's fields directly. A press schedules the activity's longPressRunnable
 * after 500 ms. Release or cancel removes it, and the longPressed flag then chooses between ending
 * a long press and taking a single still through the camera2 capture session. Ending a long press
 * plays a short button animation and posts a delayed DelayedStartTask. Every event is consumed by
 * returning true.
 */
package net.galnorex.gwl.app.camera2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.LinearInterpolator;

import camerarecord.AfResetCallback;
import camerarecord.CameraRecordConstants;
import camerarecord.DelayedStartTask;

public final class RecordTouchListener implements View.OnTouchListener {
    public final Camera2RecordActivity activity;

    public RecordTouchListener(Camera2RecordActivity camera2RecordActivity) {
        this.activity = camera2RecordActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            default:
                return true;
            case MotionEvent.ACTION_DOWN:
                Camera2RecordActivity pressActivity = this.activity;
                // The flag is cleared on each press so a value left from an earlier gesture cannot
                // carry over; it is read again at release.
                pressActivity.longPressed = false;
                pressActivity.handler.postDelayed(pressActivity.longPressRunnable, 500);
                return true;
            case MotionEvent.ACTION_UP:
            // Actions 1 and 3 are ACTION_UP and ACTION_CANCEL; both drop the pending runnable and
            // end a recording. A press released (not cancelled) before 500 ms counts as a tap.
            case MotionEvent.ACTION_CANCEL:
                Camera2RecordActivity releaseActivity = this.activity;
                // Removing the runnable first means a release before 500 ms keeps it from firing
                // for this press.
                releaseActivity.handler.removeCallbacks(releaseActivity.longPressRunnable);
                if (releaseActivity.longPressed) {
                    // Long-press release: the button scales from 1.3 back to 1.0 on both axes in
                    // 100 ms at a linear rate, and DelayedStartTask is posted 200 ms later with
                    // the activity.
                    AnimatorSet animatorSet = new AnimatorSet();
                    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(releaseActivity.recordButton, "scaleX", 1.3f, 1.0f);
                    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(releaseActivity.recordButton, "scaleY", 1.3f, 1.0f);
                    animatorSet.setDuration(100);
                    animatorSet.setInterpolator(new LinearInterpolator());
                    animatorSet.play(scaleXAnimator).with(scaleYAnimator);
                    animatorSet.start();
                    releaseActivity.longPressed = false;
                    releaseActivity.handler.postDelayed(new DelayedStartTask(releaseActivity), 200);
                    return true;
                }
                releaseActivity.longPressed = false;
                // A tap takes a still only when capture is enabled and the camera, preview surface
                // and preview size exist; otherwise it, like a cancel, is ignored.
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || !CameraRecordConstants.captureEnabled || releaseActivity.cameraDevice == null || !releaseActivity.textureView.isAvailable() || releaseActivity.previewSize == null) {
                    return true;
                }
                try {
                    CaptureRequest.Builder captureBuilder = releaseActivity.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                    CameraCharacteristics characteristics = releaseActivity.characteristics;
                    int deviceOrientation = releaseActivity.deviceOrientation;
                    int captureOrientation;
                    // With the device angle unknown, the capture orientation falls back to 0.
                    if (deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                        captureOrientation = 0;
                    } else {
                        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                        // 将设备方向取整到最近的90度
                        int roundedOrientation = (deviceOrientation + 45) / 90 * 90;
                        boolean facingFront = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
                        // Example: sensor 90 and device 80, which rounds to (80 + 45) / 90 * 90 =
                        // 90. A back lens gives (90 + 90 + 360) % 360 = 180, and a front lens
                        // gives (90 - 90 + 360) % 360 = 0. The +360 keeps the front-lens
                        // difference non-negative before the modulo.
                        captureOrientation = (sensorOrientation + (facingFront ? -roundedOrientation : roundedOrientation) + 360) % 360;
                    }
                    releaseActivity.captureOrientation = captureOrientation;
                    // The still goes to the ImageReader surface. The request also starts an
                    // autofocus trigger and sets torch or no flash to match flashOn. It reuses
                    // zoomRect as the crop region so the still keeps the current zoom.
                    captureBuilder.addTarget(releaseActivity.imageReader.getSurface());
                    captureBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                    if (releaseActivity.flashOn) {
                        captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                    } else {
                        captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                    }
                    captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, releaseActivity.zoomRect);
                    AfResetCallback captureCallback = new AfResetCallback(releaseActivity);
                    // The repeating preview request is stopped before the single capture is
                    // queued. AfResetCallback receives this capture's callbacks, and the null
                    // handler makes them arrive on the calling thread's looper.
                    releaseActivity.captureSession.stopRepeating();
                    releaseActivity.captureSession.capture(captureBuilder.build(), captureCallback, null);
                    return true;
                } catch (CameraAccessException e) {
                    // An access failure is only printed; the touch is still consumed.
                    e.printStackTrace();
                    return true;
                }
        }
    }
}
