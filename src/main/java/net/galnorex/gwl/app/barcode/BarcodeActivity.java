/*
 * Runs a full-screen camera scan screen. The intent's type and pattern go into a CameraManager2
 * rebuilt on every resume. The camera opens only once the preview surface exists: onResume calls
 * initCamera itself when surfaceReady is set, and otherwise registers for surfaceCreated to do it.
 * A successful open creates the DecodeHandler. onPause reverses this: it stops autofocus and
 * preview under the manager's lock, signals the decode thread and waits for it, drops queued
 * messages, closes the scan session and releases the camera.
 */
package net.galnorex.gwl.app.barcode;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import net.galnorex.gwl.app.R;

import app.barcode.camera.AutoFocusTask;
import app.barcode.camera.DecodeHandler;
import app.barcode.camera.ScanSession;
import app.barcode.camera.CameraManager2;

public class BarcodeActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Non-null only after initCamera opened the camera, until the next onPause or onResume.
     */
    public DecodeHandler decodeHandler;
    /**
     * A new instance per onResume; also used as the lock around camera state.
     */
    public CameraManager2 cameraManager;
    public ViewfinderView viewfinderView;
    public TextView resultText;
    public SurfaceView surfaceView;

    public ImageButton flashButton;
    /**
     * Taken from the "type" extra, default 0; 4 selects a built-in prompt when no tips are given.
     */
    public int scanType;
    public String pattern;
    public String tips;
    /**
     * Kept across pause and resume and applied again in surfaceCreated.
     */
    public boolean flashOn = false;

    public ScanSession scanSession;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
     * opening the camera now or waiting for the callback.
     */
    public boolean surfaceReady;

    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.barcode);
        resultText = (TextView) findViewById(R.id.txtScanResult);
        flashButton = (ImageButton) findViewById(R.id.flashBtn);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        // This replaces the default handler for every thread in the process that has no handler of
        // its own, not just for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler());
        scanSession = new ScanSession(this);
        scanSession.beepEnabled = true;
        scanSession.vibrateEnabled = false;

        scanType = getIntent().getIntExtra("type", 0);
        pattern = getIntent().getStringExtra("pattern");
        tips = getIntent().getStringExtra("tips");
        // Non-empty tips take precedence over the type-4 prompt; with neither, the layout's own
        // text stays.
        if (tips != null && !tips.isEmpty()) {
            resultText.setText(tips);
        } else if (scanType == 4) {
            resultText.setText("请将统一社会信用代码置于取景框内扫描");
        }

    }

    @Override
    public final void onPause() {
        if (decodeHandler != null) {
            // stop preview and the decode thread
            decodeHandler.state = 3;
            CameraManager2 manager = decodeHandler.cameraManager;
            // initCamera checks the camera under this same lock, so the focus task, camera and
            // previewing flag are changed together.
            synchronized (manager) {
                AutoFocusTask focusTask = manager.autoFocusTask;
                if (focusTask != null) {
                    focusTask.stop();
                    manager.autoFocusTask = null;
                }
                Camera camera = manager.camera;
                if (camera != null && manager.previewing) {
                    camera.stopPreview();
                    manager.previewing = false;
                }
            }
            // After posting message 5 to the decode thread, the wait is capped at 500 ms so
            // onPause cannot block indefinitely; an interrupt just ends the wait.
            Message.obtain(decodeHandler.decodeThread.getHandler(), 5).sendToTarget();
            try {
                decodeHandler.decodeThread.join(500L);
            } catch (InterruptedException e) {
            }
            // Discarding queued messages 3 and 2 keeps them from reaching a handler that is about
            // to be dropped.
            decodeHandler.removeMessages(3);
            decodeHandler.removeMessages(2);
            decodeHandler = null;
        }
        scanSession.close();
        // release the camera
        synchronized (cameraManager) {
            Camera camera = cameraManager.camera;
            if (camera != null) {
                // Releasing in onPause frees the camera for other apps, and clearing both framing
                // rectangles leaves no sizes from the old session.
                camera.release();
                cameraManager.camera = null;
                cameraManager.framingRect = null;
                cameraManager.framingRectInPreview = null;
            }
        }
        // While the surface still exists the callback stays registered, and onResume skips
        // addCallback; otherwise removing it prevents a duplicate registration when onResume adds
        // it again.
        if (!surfaceReady) {
            SurfaceHolder sh = surfaceView.getHolder();
            if (sh != null) {
                sh.removeCallback(this);
            }
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        decodeHandler = null;
        // The manager is null on the first resume; later, any camera still held by the previous
        // manager is released before that manager is replaced.
        if (cameraManager != null) {
            // release the camera
            synchronized (cameraManager) {
                Camera camera = cameraManager.camera;
                if (camera != null) {
                    camera.release();
                    cameraManager.camera = null;
                    cameraManager.framingRect = null;
                    cameraManager.framingRectInPreview = null;
                }
            }
        }
        // Building the manager here picks up the current scanType and pattern each time.
        cameraManager = new CameraManager2(getApplication(), scanType, pattern);
        viewfinderView = (ViewfinderView) findViewById(R.id.centerView);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        viewfinderView.setCameraManager(cameraManager);
        try {
            if (surfaceReady) {
                // The activity was paused but not stopped, so the surface still exists. Therefore
                // surfaceCreated() won't be called, so init the camera here.
                initCamera(surfaceHolder);
            } else {
                // Install the callback and wait for surfaceCreated() to init the camera.
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        } catch (Exception e) {
        }

        scanSession.updateSettings();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Example: a frame bottom of 800 and text top of 1000 give -200, so the text shifts up
            // to 800; with text height 60 and button top 1100, the button shifts by 800 - 1100 +
            // 60 = -240, landing its top at 860, just below the text.
            int resultLayoutTop = resultText.getTop();//添加文本显示高度测量
            Rect rect = cameraManager.getFramingRect();
            // No rectangle yet (for example when the camera failed to open) leaves both views
            // where they are.
            if (rect == null) {
                return;
            }
            int distLen = rect.bottom - resultLayoutTop;
            // Views are moved only upward, when the text starts below the frame; a text already
            // overlapping the frame stays put.
            if (distLen < 0) {
                resultText.setTranslationY(distLen);
                int h = resultText.getHeight();
                distLen = rect.bottom - flashButton.getTop();

                distLen = distLen + h;
                flashButton.setTranslationY(distLen);
            }
        }
    }

    public final void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // Returns early when the camera is already open, so a resume and a surfaceCreated both
        // calling in do not reopen it. If openDriver fails, a toast says so, decodeHandler stays
        // null and onPause skips decoder teardown.
        boolean open;
        synchronized (cameraManager) {
            open = cameraManager.camera != null;
        }
        if (open) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // Only one handler is made per open; onResume resets it to null first.
            if (decodeHandler == null) {
                decodeHandler = new DecodeHandler(this, cameraManager);
            }
        } catch (IOException ioe) {
            Toast.makeText(this, "相机打开失败", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Toast.makeText(this, "相机打开失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // Camera setup runs only on the first creation after the surface was destroyed, while the
        // torch is set again on every call.
        if (!surfaceReady) {
            surfaceReady = true;
            initCamera(holder);
        }
        cameraManager.setTorch(flashOn);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only the flag changes here; the camera itself is released in onPause.
        surfaceReady = false;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    public void clickHandler(View view) {
        switch (view.getId()) {

            case R.id.centerView:
                break;
            case R.id.flashBtn:
                // The new image is picked from the state before toggling: off shows flash1_on, on
                // shows flash1_off.
                int res = flashOn ? R.drawable.flash1_off : R.drawable.flash1_on;
                view.setBackgroundResource(res);
                flashOn = !flashOn;
                cameraManager.setTorch(flashOn);


                break;
            case R.id.iv_close:
                finish();
                break;
            default:
                break;
        }

    }

}
