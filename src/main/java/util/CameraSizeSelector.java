/*
 * Picks a camera preview size by aspect ratio alone; long side over short side makes the choice
 * ignore portrait or landscape.
 */
package util;

import android.hardware.Camera;

import java.util.List;

public class CameraSizeSelector {

    /**
     * The preview size whose shape is closest to the screen's (long side over short side), the
     * larger one on a tie; null when there are no sizes.
     */
    public Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int screenWidth, int screenHeight) {
        if (sizes == null || sizes.isEmpty() || screenWidth <= 0 || screenHeight <= 0) {
            return null;
        }
        // For a 1080x1920 screen the target is 1.778; a 1280x720 size then scores 0 and a 640x480
        // size scores 0.444.
        double target = (double) Math.max(screenWidth, screenHeight) / Math.min(screenWidth, screenHeight);
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double diff = Math.abs((double) Math.max(size.width, size.height) / Math.min(size.width, size.height) - target);
            // A tie can only match after an earlier size has set best, because the first finite
            // diff beats Double.MAX_VALUE.
            if (diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
