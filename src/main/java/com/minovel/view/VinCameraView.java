package com.minovel.view;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.minovel.vin.VINAPI;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import util.CameraSizeSelector;

/**
 * Shows the camera preview and sends preview frames to VINAPI one at a time. On the first zero
 * result it returns the VIN to the activity and finishes it.
 */
public class VinCameraView extends SurfaceView
        implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public static final int DEFAULT_STATE = 0;

    public VINAPI        vinApi;       // VIN recognition engine
    public Camera        camera;       // system camera
    public Activity      activity;     // activity that receives the recognition result

    public int           previewWidth  = 0;
    public int           previewHeight = 0;
    public int           recogMode;    // recognition mode passed to VINAPI: 1 vertical, 0 horizontal
    public boolean       verticalRecog = true; // true if recognition runs in vertical mode
    public volatile boolean stopRecog  = false;
    public int           initKernelCode;
    public int           screenWidth;
    public int           fullHeight;


    public RecogExecutor executorHolder;
    public CameraThread  cameraThread; // looper thread of the open camera, quit on release

    public void setIsVerticalRecog(boolean verticalRecog) {
        this.verticalRecog = verticalRecog;
        if (verticalRecog) {
            // vertical preview screen
            recogMode = 1;
            // ROI is given in preview-frame pixels, which are not rotated for portrait display.
            // For example, a 1280x720 preview gives {0, 473, 720, 652}. previewWidth and
            // previewHeight must be set first, or every bound is 0.
            vinApi.VinSetROI(new int[]{0, (int) (0.37 * previewWidth), previewHeight, (int) (0.51 * previewWidth)}, previewWidth, previewHeight);

        } else {
            recogMode = 0;
            // For example, a 1280x720 preview gives {153, 288, 1049, 432}.
            vinApi.VinSetROI(new int[]{(int) (0.12 * previewWidth), (int) (0.4 * previewHeight), (int) (0.82 * previewWidth), previewHeight - (int) (0.4 * previewHeight)}, previewWidth, previewHeight);
        }
    }

    public void setIsStopRecog(boolean stopRecog) {
        this.stopRecog = stopRecog;
    }

    /**
     * The lock is held before posting, so the camera thread's notify cannot run before wait
     * releases it. If interrupted, this returns without waiting, and camera may still be null.
     */
    public Camera getCameraInstance() {
        if (camera == null) {
            CameraThread cameraThread = this.cameraThread = new CameraThread();
            synchronized (cameraThread) {
                cameraThread.handler.post(new OpenCameraTask(cameraThread));
                try {
                    cameraThread.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        return camera;
    }

    public VinCameraView(Context context, AttributeSet attrs) {
        super(context, attrs, -1);

        vinApi = VINAPI.getInstance();

        initKernelCode = vinApi.initKernal(context);
        if (initKernelCode == 0) {
            vinApi.VinSetRecogParam(0);
        }

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        getHolder().addCallback(this);
        executorHolder = new RecogExecutor();

    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
        if (camera != null) {
            // Preview is stopped so that the new size and parameters are applied to a stopped
            // preview.
            camera.stopPreview();
            startPreview(holder);
        }
    }

    public final void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            Camera.Parameters cameraParams = camera.getParameters();
            List<Size> supportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
            CameraSizeSelector sizeSelector = new CameraSizeSelector();
            // screenWidth and fullHeight must be set before the surface appears. On a null result,
            // the earlier preview size (0 at first) is kept.
            Size previewSize = sizeSelector.getOptimalPreviewSize(supportedPreviewSizes, screenWidth, fullHeight);

            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
                // Re-applies the ROI so it matches the newly chosen preview size.
                if (verticalRecog) {
                    setIsVerticalRecog(true);
                } else {
                    setIsVerticalRecog(false);
                }
            }

            cameraParams.setPictureFormat(ImageFormat.JPEG);
            cameraParams.setPreviewSize(previewWidth, previewHeight);
            cameraParams.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            List<String> focusModes = cameraParams.getSupportedFocusModes();
            String focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            if (!focusModes.contains(focusMode)) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            }
            cameraParams.setFocusMode(focusMode);

            // Only the on-screen image is rotated. Frames passed to onPreviewFrame keep sensor
            // orientation.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                camera.setDisplayOrientation(90);
            } else {
                camera.setDisplayOrientation(0);
            }
            camera.setPreviewCallback(this);
            camera.setParameters(cameraParams);
            camera.startPreview();
        } catch (Exception e) {
            // Retries with the camera's current parameters and without the size or focus changes.
            // If that also fails, the camera is released and becomes null.
            try {
                Camera.Parameters cameraParams = camera.getParameters();
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    camera.setDisplayOrientation(90);
                } else {
                    camera.setDisplayOrientation(0);
                }
                camera.setParameters(cameraParams);
                camera.startPreview();
                if (camera != null) {
                    camera.autoFocus(null);
                }
            } catch (Exception e1) {
                e.printStackTrace();
                releaseCamera();
                camera = null;
            }
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        getCameraInstance();
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        // Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.
        releaseCamera();
    }

    /**
     * The callback is cleared first so no frame arrives after release. A second call does nothing
     * because camera is set to null. The camera's looper thread is quit as well.
     */
    public final void releaseCamera() {
        try {
            if (null != camera) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            if (cameraThread != null) {
                cameraThread.quitSafely();
                cameraThread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getInitKernalCode() {
        return initKernelCode;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        // stopRecog works as a gate: it is set before queuing, so at most one frame is in
        // recognition. Frames that arrive meanwhile are dropped.
        if (!stopRecog) {
            stopRecog = true;
            synchronized (executorHolder) {
                executorHolder.executor.execute(new RecogTask(executorHolder, data));
            }
        }
    }

    /**
     * Camera.open runs on this looper thread, so camera callbacks, including preview frames,
     * arrive here rather than on the UI thread.
     */
    public final class CameraThread extends HandlerThread {

        public CameraThread() {
            super("camera thread");
            start();
            // getLooper waits until the started thread has prepared its looper.
            handler = new Handler(getLooper());
        }

        public Handler handler;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setFullHeight(int fullScreenHeight) {
        this.fullHeight = fullScreenHeight;
    }

    public final class OpenCameraTask implements Runnable {

        public final CameraThread cameraThread;

        public OpenCameraTask(CameraThread cameraThread) {
            this.cameraThread = cameraThread;
        }

        @Override
        public final void run() {
            initCamera();
            synchronized (cameraThread) {
                // Wakes the caller blocked in getCameraInstance, on the same monitor it waits on.
                cameraThread.notify();
            }
        }
    }

    // Opens the camera; on failure it is released and left null.
    final void initCamera() {
        try {
            camera = Camera.open();
            Camera.Parameters cameraParams = camera.getParameters();
            camera.setParameters(cameraParams);
        } catch (Exception ex) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * A single worker with an unbounded queue, ended after a second idle. The stopRecog gate keeps
     * it to one pending frame.
     */
    public final class RecogExecutor {
        public ThreadPoolExecutor executor;

        RecogExecutor() {
            executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            executor.allowCoreThreadTimeOut(true);
        }
    }

    public final class RecogTask implements Runnable {

        public final byte[]        frame;
        public final RecogExecutor owner;

        public RecogTask(RecogExecutor executor, byte[] data) {
            this.owner = executor;
            this.frame = data;
        }

        @Override
        public final void run() {
            // The buffer length passed to the recognizer must match this array size of 30.
            char[] paResult = new char[30];
            int[] recogRetValue = new int[32000];

            int errorCode = vinApi.VinRecognizeNV21Android(frame, previewWidth, previewHeight, paResult, 30, recogRetValue, recogMode);

            if (errorCode == 0) {
                // a result was found, so no further frames are recognized
                stopRecog = true;

                // make the mobile phone vibrate for 100ms which identifies a successful recognition
                Vibrator vibrator = (Vibrator) VinCameraView.this.getContext().getSystemService(Service.VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                String rcvResult = vinApi.VinGetResult();
                // Releases the camera from this worker thread before finishing, since
                // releaseCamera tolerates a later call from surfaceDestroyed.
                releaseCamera();
                // return the result to the calling activity
                Intent intent = new Intent();
                intent.putExtra("vinResult", rcvResult);
                // Always "0" here, because this branch runs only when errorCode is 0.
                intent.putExtra("recogCode", errorCode + "");
                // setActivity must have been called before a successful frame. This runs on the
                // recognition thread.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();

            } else {
                // Reopens the gate so the next preview frame is recognized.
                stopRecog = false;
            }
        }
    }
}
