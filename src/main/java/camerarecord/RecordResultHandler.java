/*
 * Handler that, for a message with what 0, opens CameraRecordConstants.targetActivity for a result
 * with request code 1. It passes the activity's picture path under picPathExtraKey and its capture
 * orientation as "rotation".
 */
package camerarecord;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import net.galnorex.gwl.app.camera2.Camera2RecordActivity;

public final class RecordResultHandler extends Handler {
    public final Camera2RecordActivity activity;

    public RecordResultHandler(Camera2RecordActivity camera2RecordActivity) {
        this.activity = camera2RecordActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        // Other what values, or a null target class, are ignored.
        if (message.what == 0 && CameraRecordConstants.targetActivity != null) {
            Intent intent = new Intent(this.activity, CameraRecordConstants.targetActivity);
            intent.putExtra(CameraRecordConstants.picPathExtraKey, this.activity.picturePath);
            intent.putExtra("rotation", this.activity.captureOrientation);
            this.activity.startActivityForResult(intent, 1);
        }
    }
}
