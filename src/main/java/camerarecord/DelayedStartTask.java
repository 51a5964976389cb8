/*
 * Runnable that calls Camera2RecordActivity.startCapture when run, unless the activity's stopped
 * flag is set by then.
 */
package camerarecord;

import net.galnorex.gwl.app.camera2.Camera2RecordActivity;

public final class DelayedStartTask implements Runnable {
    public final Camera2RecordActivity activity;

    public DelayedStartTask(Camera2RecordActivity camera2RecordActivity) {
        this.activity = camera2RecordActivity;
    }

    @Override
    public final void run() {
        if (!this.activity.stopped) {
            Camera2RecordActivity.startCapture(this.activity);
        }
    }
}
