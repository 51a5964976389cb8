/*
 * Creates a Looper on its own thread and builds a DecodeHandler2 on it. getHandler blocks on the
 * latch until run has created the handler; if that wait is interrupted, it may return null.
 */
package app.barcode.camera;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import net.galnorex.gwl.app.barcode.BarcodeActivity;

public final class DecodeThread extends Thread {

    public final BarcodeActivity activity;
    public DecodeHandler2 handler;
    public final CountDownLatch readyLatch;

    public DecodeThread(BarcodeActivity activity) {
        this.activity = activity;
        readyLatch = new CountDownLatch(1);
    }

    public final Handler getHandler() {
        try {
            readyLatch.await();
        } catch (InterruptedException e) {

        }
        return handler;
    }

    @Override
    public final void run() {
        Looper.prepare();
        handler = new DecodeHandler2(activity);
        // Released only after the handler exists, so getHandler callers wait for it.
        readyLatch.countDown();
        Looper.loop();
    }

}
