/*
 * Passes every touch on the preview view to the activity's gesture detector and returns true. The
 * view thus consumes each event and keeps receiving the rest of the gesture.
 */
package camerarecord;

import android.view.MotionEvent;
import android.view.View;

import net.galnorex.gwl.app.camera2.Camera2RecordActivity;

public final class PreviewTouchListener implements View.OnTouchListener {
    public final Camera2RecordActivity activity;

    public PreviewTouchListener(Camera2RecordActivity camera2RecordActivity) {
        this.activity = camera2RecordActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        this.activity.gestureDetector.onTouchEvent(motionEvent);
        return true;
    }
}
