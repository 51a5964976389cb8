/*
 * Turns two-finger pinches on the view into a zoom crop region on the activity's preview request
 * builder. It then reissues the repeating preview request on every touch event. Each pinch event
 * steps the zoom level by one toward spreading or closing fingers, kept between 1 and ten times
 * the camera's maximum digital zoom. The crop is centred on the sensor's active array.
 */
package camerarecord;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;

import net.galnorex.gwl.app.camera2.Camera2RecordActivity;

public final class ZoomPinchTouchListener implements View.OnTouchListener {
    public final Camera2RecordActivity activity;

    public ZoomPinchTouchListener(Camera2RecordActivity camera2RecordActivity) {
        this.activity = camera2RecordActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        Objects.requireNonNull(this.activity);
        try {
            // Example: a reported maximum of 4.0 gives 40 zoom steps.
            float maxZoom = this.activity.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 10.0f;
            Rect rect = this.activity.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (motionEvent.getPointerCount() > 1) {
                float pinchW = motionEvent.getX(0) - motionEvent.getX(1);
                float pinchH = motionEvent.getY(0) - motionEvent.getY(1);
                float pinch = (float) Math.sqrt((pinchW * pinchW) + (pinchH * pinchH));
                // The first two-finger event only records the spacing, because the stored spacing
                // is still zero.
                if (this.activity.fingerSpacing != 0.0f) {
                    if (pinch > this.activity.fingerSpacing && maxZoom > this.activity.zoomLevel) {
                        this.activity.zoomLevel++;
                    } else if (pinch < this.activity.fingerSpacing && this.activity.zoomLevel > 1.0f) {
                        this.activity.zoomLevel--;
                    }
                    int cropW = (int) (rect.width() / maxZoom);
                    int cropH = (int) (rect.height() / maxZoom);
                    // Example: width 4000 with maxZoom 40 gives crop 100 and a step of 3900 / 100
                    // = 39 pixels per zoom level.
                    int stepW = (rect.width() - cropW) / 100;
                    int stepH = (rect.height() - cropH) / 100;
                    // offsets are rounded down to a multiple of 4
                    int cropX = (stepW * this.activity.zoomLevel) & -4;
                    int cropY = (stepH * this.activity.zoomLevel) & -4;
                    // Continuing the example, level 10 gives 390, rounded to 388, so the crop runs
                    // from 388 to 3612 horizontally.
                    this.activity.zoomRect = new Rect(cropX, cropY, rect.width() - cropX, rect.height() - cropY);
                    this.activity.previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, this.activity.zoomRect);
                }
                // The spacing is stored after every multi-finger event, so each event is compared
                // with the one before.
                this.activity.fingerSpacing = pinch;
            }
            try {
                // The request is reissued even for single-finger touches; failures here are
                // printed and the touch still counts as consumed.
                this.activity.captureSession.setRepeatingRequest(this.activity.previewRequestBuilder.build(), new ZoomCaptureCallback(), null);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return true;
        } catch (Exception e) {
            // Any other exception, such as missing camera characteristics, is rethrown as a
            // RuntimeException.
            throw new RuntimeException("can not access camera.", e);
        }
    }
}
