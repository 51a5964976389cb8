/*
 * Keeps the camera refocusing in a loop. Each autofocus pass, once its callback fires, schedules
 * the next pass two seconds later on the main looper, until stop is called. The focusing and
 * stopped flags are guarded by the object's lock, so at most one autoFocus call is outstanding and
 * a late callback cannot restart the loop.
 */
package app.barcode.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

public final class AutoFocusTask implements Camera.AutoFocusCallback, Runnable {

    public final Camera camera;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean stopped;
    public boolean focusing;

    public AutoFocusTask(Camera camera) {
        this.camera = camera;
        // The constructor starts the first pass at once, so creating the task already calls
        // autoFocus.
        run();
    }

    @Override
    public synchronized void run() {
        if (stopped || focusing) {
            return;
        }
        try {
            focusing = true;
            camera.autoFocus(this);
        } catch (RuntimeException e) {
            // If autoFocus throws, the pass is retried after the same two-second delay instead of
            // ending the loop.
            focusing = false;
            handler.postDelayed(this, 2000L);
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        focusing = false;
        if (!stopped) {
            handler.postDelayed(this, 2000L);
        }
    }

    public synchronized void stop() {
        stopped = true;
        // The pending post is removed, and the stopped flag also makes any run already taken from
        // the queue return at once.
        handler.removeCallbacks(this);
        if (focusing) {
            focusing = false;
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException e) {
            }
        }
    }
}
