/*
 * Picks a camera preview size that fits the screen, then applies it with auto focus mode and a
 * portrait rotation. initFromCamera must run before applySettings, because applySettings reads
 * both resolutions that initFromCamera fills; calling it first throws a NullPointerException.
 */
package app.barcode.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.WindowManager;

import java.util.List;

public final class CameraConfigManager {

    public final Context context;
    public Point screenResolution;
    public Point cameraResolution;

    public CameraConfigManager(Context context) {
        this.context = context;
    }

    public void initFromCamera(Camera camera) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point screen = new Point();
        manager.getDefaultDisplay().getSize(screen);
        screenResolution = screen;
        int longSide = Math.max(screen.x, screen.y);
        int shortSide = Math.min(screen.x, screen.y);

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Long side is compared with long side and short with short, so orientation
                // doesn't matter; e.g. on a 1080x1920 screen, 1280x720 fits (1280<=1920,
                // 720<=1080) while 1920x1200 does not (1200>1080).
                if (Math.max(s.width, s.height) > longSide || Math.min(s.width, s.height) > shortSide) {
                    continue;
                }
                // Among the fitting sizes the largest area wins; on a tie the earlier entry is
                // kept.
                if (best == null || s.width * s.height > best.width * best.height) {
                    best = s;
                }
            }
        }
        if (best == null) {
            // When the list is null or no size fits, the camera's current preview size is used
            // unchanged.
            best = parameters.getPreviewSize();
        }
        cameraResolution = new Point(best.width, best.height);
    }

    public void applySettings(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        // A portrait screen (x < y) turns the preview 90 degrees; a landscape or square screen
        // keeps the default orientation.
        if (screenResolution.x < screenResolution.y) {
            camera.setDisplayOrientation(90);
        }
    }
}
