/*
 * Manages one legacy Camera, its CameraConfigManager and a ZXing MultiFormatReader whose hints
 * depend on mode, and works out the scan rectangle in screen and preview coordinates. openDriver
 * has to succeed first. It opens the camera, initializes the config manager once and applies any
 * framing size requested before then. getFramingRect caches a screen rectangle chosen by mode, and
 * getFramingRectInPreview scales it to preview pixels and caches that too. requestPreviewFrame
 * gives the shared PreviewFrameCallback a handler so that exactly one frame is posted as message
 * 1. DecodeHandler2 reads mode, resultPattern and the upload fields, and updates the upload
 * fields.
 */
package app.barcode.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class CameraManager2 {
    /**
     * Null until openDriver succeeds; while it is null, getFramingRect returns null.
     */
    public Camera camera;
    public final CameraConfigManager configManager;
    /**
     * Scan area in screen pixels, cached once set by setManualFramingRect or built lazily by
     * getFramingRect.
     */
    public Rect framingRect;
    /**
     * Preview-pixel version of framingRect, cached by getFramingRectInPreview and cleared whenever
     * the screen rectangle is replaced.
     */
    public Rect framingRectInPreview;

    /**
     * Becomes true on the first successful openDriver; before that, setManualFramingRect only
     * stores the requested size.
     */
    public boolean initialized;

    public boolean previewing;

    /**
     * Pending size saved by setManualFramingRect before initialization; openDriver applies it only
     * when both values are above zero, then zeroes them.
     */
    public int requestedWidth;

    public int requestedHeight;

    public MultiFormatReader multiFormatReader;
    public PreviewFrameCallback previewCallback;

    public AutoFocusTask autoFocusTask;

    public Context context;

    /**
     * Selects decode hints here (1, 2, 3) and the framing shape in getFramingRect (1, 0, 4,
     * other); DecodeHandler2 treats 4 as upload instead of local decoding.
     */
    public int mode;
    /**
     * Regular expression the whole decoded text must match; null or empty accepts any text.
     */
    public String resultPattern;
    /**
     * Time of the last upload in milliseconds; DecodeHandler2 uploads only once more than
     * uploadInterval has passed since this value.
     */
    public long lastUploadTime;
    public int uploadCount;
    public int uploadInterval;

    public CameraManager2(Context context, int mode, String resultPattern) {
        this.context = context;
        this.resultPattern = resultPattern;
        this.configManager = new CameraConfigManager(context);
        multiFormatReader = new MultiFormatReader();
        previewCallback = new PreviewFrameCallback();
        this.mode = mode;

        // Modes other than 1, 2 and 3 set no hints here, so the reader keeps its defaults.
        if (mode == 1) {//一维码
            Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
            Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(DecodeFormats.ONE_D_FORMATS);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            multiFormatReader.setHints(hints);
        } else if (mode == 2) {//二维码
            Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
            Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(DecodeFormats.QR_CODE_FORMATS);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            multiFormatReader.setHints(hints);
        } else if (mode == 3) { //二维码、DataMatrix、Aztec、PDF417都识别
            Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
            Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
            decodeFormats.addAll(DecodeFormats.QR_CODE_FORMATS);
            decodeFormats.addAll(DecodeFormats.DATA_MATRIX_FORMATS);
            decodeFormats.addAll(DecodeFormats.AZTEC_FORMATS);
            decodeFormats.addAll(DecodeFormats.PDF417_FORMATS);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            multiFormatReader.setHints(hints);
        }

        // 调用时间
        lastUploadTime = System.currentTimeMillis() + 2500L;
        // 识别次数
        uploadCount = 0;
        //识别时间间隔(毫秒)
        uploadInterval = 1500;
    }

    /**
     * Before initialization the size is only stored for openDriver; afterwards it is clamped to
     * the screen and centred, e.g. screen 1080x1920 with 2000x400 gives width 1080 and rect
     * (0,760,1080,1160).
     */
    synchronized public void setManualFramingRect(int width, int height) {
        if (this.initialized) {
            Point screenResolution = this.configManager.screenResolution;
            if (width > screenResolution.x) {
                width = screenResolution.x;
            }
            if (height > screenResolution.y) {
                height = screenResolution.y;
            }
            int leftOffset = (screenResolution.x - width) / 2;
            int topOffset = (screenResolution.y - height) / 2;
            this.framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
            // Forces getFramingRectInPreview to rescale the new rectangle.
            this.framingRectInPreview = null;
        } else {
            this.requestedWidth = width;
            this.requestedHeight = height;
        }
    }

    /**
     * Returns the cached rectangle if there is one; otherwise builds it once from the screen size,
     * or returns null while no camera or screen resolution is available.
     */
    synchronized public Rect getFramingRect() {
        int width;
        int left;
        int top;
        if (this.framingRect == null) {
            if (this.camera == null) {
                return null;
            }
            Point screenResolution = this.configManager.screenResolution;
            if (screenResolution == null) {
                return null;
            }

            if (this.mode == 1) {
                //一维码扫码区域
                width = Math.min(screenResolution.x, screenResolution.y) - 20;
                left = (screenResolution.x - width) / 2;
                top = (screenResolution.y - width / 2) / 2;
                this.framingRect = new Rect(left, top, left + width, top + width / 2);
            } else if (this.mode == 0) {
                // Square of three quarters of the shorter side, e.g. 810 on a 1080x1920 screen,
                // centred at (135,555).
                width = Math.min(screenResolution.x, screenResolution.y) * 3 / 4;
                left = (screenResolution.x - width) / 2;
                top = (screenResolution.y - width) / 2;
                this.framingRect = new Rect(left, top, left + width, top + width);
            } else if (this.mode == 4) { //自定义检测条码
                width = Math.min(screenResolution.x, screenResolution.y) * 3 / 4;
                // Thin strip a fifth as tall as it is wide, at least 100 pixels: a 480-pixel-wide
                // screen gives width 360 and height 72, which is raised to 100.
                int height = width / 5;
                if (height < 100) {
                    height = 100;
                }
                left = (screenResolution.x - width) / 2;
                top = (screenResolution.y - height) / 2;

                this.framingRect = new Rect(left, top, left + width, top + height);
            } else {
                width = Math.min(screenResolution.x, screenResolution.y) * 3 / 4;
                left = (screenResolution.x - width) / 2;
                top = (screenResolution.y - width) / 2;
                this.framingRect = new Rect(left, top, left + width, top + width);
            }
        }
        return this.framingRect;
    }

    /**
     * Scales each edge from screen to preview pixels with integer division, e.g. screen 1080x1920
     * and camera 1280x720 in portrait gives preview 720x1280, mapping (135,555,945,1365) to
     * (90,370,630,910).
     */
    synchronized public Rect getFramingRectInPreview() {
        if (this.framingRectInPreview == null) {
            Rect framingRect = getFramingRect();
            if (framingRect == null) {
                return null;
            }
            // Works on a copy so the cached screen rectangle stays unchanged.
            Rect rect = new Rect(framingRect);
            Point cameraResolution = this.configManager.cameraResolution;
            Point screenResolution = this.configManager.screenResolution;
            if (cameraResolution == null || screenResolution == null) {
                return null;
            }

            boolean isVertical = screenResolution.x < screenResolution.y;
            // In portrait the smaller camera dimension is the width, matching the rotated buffer
            // DecodeHandler2 builds.
            int previewWidth = isVertical ? Math.min(cameraResolution.x, cameraResolution.y) : Math.max(cameraResolution.x, cameraResolution.y);
            int previewHeight = isVertical ? Math.max(cameraResolution.x, cameraResolution.y) : Math.min(cameraResolution.x, cameraResolution.y);

            rect.left = (rect.left * previewWidth) / screenResolution.x;
            rect.top = (rect.top * previewHeight) / screenResolution.y;
            rect.right = (rect.right * previewWidth) / screenResolution.x;
            rect.bottom = (rect.bottom * previewHeight) / screenResolution.y;
            this.framingRectInPreview = rect;

        }
        return this.framingRectInPreview;
    }

    /**
     * Does nothing if a camera is already held. Otherwise Camera.open is tried up to 3 times, with
     * a 500 ms pause after each failure; an IOException reports that all three failed.
     */
    synchronized public void openDriver(SurfaceHolder holder) throws IOException {
        if (holder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        Camera camera;
        boolean alreadyOpen;
        synchronized (this) {
            camera = this.camera;
            alreadyOpen = camera != null;
        }
        if (!alreadyOpen) {
            int index = 0;
            while (true) {
                // Leaves the loop once a camera is obtained or after three attempts.
                if (camera != null) {
                    break;
                }
                if (index < 3) {
                    try {
                        camera = Camera.open();

                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(500);// 仍然开不了
                            if (this.camera != null) {
                                this.camera.stopPreview();
                                this.camera.release();
                            }

                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    index++; // 下次循环
                } else {
                    break;
                }
            }

            // Stored even when null, right before the exception is thrown.
            this.camera = camera;
            if (camera == null) {
                throw new IOException("Camera could not be opened");
            }

            camera.setPreviewDisplay(holder);
            // Configuration from the camera runs once per manager; later opens keep the
            // resolutions already read.
            if (!this.initialized) {
                this.initialized = true;
                this.configManager.initFromCamera(camera);
                if (this.requestedWidth > 0 && this.requestedHeight > 0) {
                    // Runs after initialized is set, so the stored size is clamped and centred now
                    // that the screen resolution is known.
                    setManualFramingRect(this.requestedWidth, this.requestedHeight);
                    this.requestedWidth = 0;
                    this.requestedHeight = 0;
                }
            }
            Camera.Parameters parameters = camera.getParameters();
            // Snapshot taken before applySettings so that, if it throws, the old parameters can be
            // restored and applySettings tried once more; a second failure is ignored.
            String flatten = parameters == null ? null : parameters.flatten();
            try {
                this.configManager.applySettings(camera);
            } catch (RuntimeException e3) {
                e3.printStackTrace();
                if (flatten != null) {
                    Camera.Parameters parameters2 = camera.getParameters();
                    parameters2.unflatten(flatten);
                    try {
                        camera.setParameters(parameters2);
                        this.configManager.applySettings(camera);
                    } catch (RuntimeException e4) {

                    }
                }
            }
        }
    }

    /**
     * Does nothing while no camera is open. Without a flash feature only a toast is shown.
     */
    public final void setTorch(boolean newSetting) {
        // Does nothing while no camera is open.
        if (camera == null) {
            return;
        }
        // Changes the flash mode only when the device reports FEATURE_CAMERA_FLASH; a failed
        // setParameters is only printed.
        if (this.context != null && this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(newSetting ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            try {
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Toast.makeText(this.context, "当前设备不支持闪光灯", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only while a camera is open and previewing: the one-shot callback posts the next frame to
     * the handler as message 1, so each call yields at most one frame.
     */
    synchronized public void requestPreviewFrame(Handler handler) {
        Camera camera = this.camera;
        if (camera != null && this.previewing) {
            this.previewCallback.callbackHandler = handler;
            this.previewCallback.messageId = 1;
            camera.setOneShotPreviewCallback(this.previewCallback);
        }
    }


}
