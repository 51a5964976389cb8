/*
 * Runs one scan on the main thread. The constructor starts the decode thread, the preview and the
 * autofocus loop, then sends the first frame request to the decode thread's handler. Message 2
 * asks for another frame only while state is 1. Message 3 carries a zxing Result: it sets state 2
 * so that no further frames are asked for, plays the feedback, and finishes the activity with the
 * decoded text.
 */
package app.barcode.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.Result;

import net.galnorex.gwl.app.barcode.BarcodeActivity;

public final class DecodeHandler extends Handler {

    public final BarcodeActivity activity;
    public final CameraManager2 cameraManager;
    public final DecodeThread decodeThread;
    public int state;

    public DecodeHandler(BarcodeActivity activity, CameraManager2 cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(activity);
        decodeThread.start();
        // The camera, the previewing flag and the autofocus task are set under the manager's lock,
        // so they change as one step for any code that synchronizes on it.
        synchronized (cameraManager) {
            Camera camera = cameraManager.camera;
            camera.startPreview();
            cameraManager.previewing = true;
            cameraManager.autoFocusTask = new AutoFocusTask(camera);
        }
        state = 1;
        cameraManager.requestPreviewFrame(decodeThread.getHandler());
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 2:
                if (state == 1) {
                    cameraManager.requestPreviewFrame(decodeThread.getHandler());
                }
                break;
            case 3:
                state = 2;
                activity.scanSession.playBeepSoundAndVibrate();
                // The decoded text becomes the action string of the result Intent, which is how it
                // reaches the caller.
                activity.setResult(Activity.RESULT_OK, new Intent(((Result) message.obj).getText()));
                activity.finish();
                break;
            default:
                break;
        }
    }
}
