/*
 * Stand-in for the closed face-liveness SDK, which is not served anywhere. This strategy checks no
 * face or action: for each requested action in turn it keeps the face area of the frame it is
 * given, scaled to the config's crop size, then one more as "bestImage0", and then reports OK
 * once until reset.
 */
package com.baidu.idl.face.platform;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class LivenessStrategyModule implements ILivenessStrategy {
    private final FaceConfig config;
    private int degree;
    private List<LivenessTypeEnum> types = new ArrayList<LivenessTypeEnum>();
    private Rect previewRect;
    private Rect detectRect;
    private ILivenessStrategyCallback callback;
    private final HashMap<String, String> images = new HashMap<String, String>();
    private int step;
    private boolean completed;

    LivenessStrategyModule(FaceConfig config) {
        this.config = config;
    }

    @Override
    public void setPreviewDegree(int degree) {
        this.degree = degree;
    }

    /**
     * The flag is dropped and no voice prompt is played, whereas the real strategy speaks each
     * action's prompt when sound is on.
     */
    @Override
    public void setLivenessStrategySoundEnable(boolean enable) {
    }

    @Override
    public void setLivenessStrategyConfig(List<LivenessTypeEnum> livenessList, Rect previewRect, Rect detectRect,
                                          ILivenessStrategyCallback callback) {
        this.types = new ArrayList<LivenessTypeEnum>(livenessList);
        this.previewRect = new Rect(previewRect);
        this.detectRect = new Rect(detectRect);
        this.callback = callback;
    }

    /**
     * previewRect is the turned frame, so with a degree of 90 or 270 the NV21 frame is
     * previewRect.height() wide.
     */
    @Override
    public void livenessStrategy(byte[] imageData) {
        // No timer runs here, so Error_DetectTimeout and Error_LivenessTimeout are never reported;
        // the real strategy sends them when a face or an action is not found in time.
        if (completed || callback == null) {
            return;
        }
        boolean turned = degree % 180 != 0;
        int width = turned ? previewRect.height() : previewRect.width();
        int height = turned ? previewRect.width() : previewRect.height();
        if (imageData == null || width <= 0 || height <= 0 || imageData.length < width * height * 3 / 2) {
            return;
        }
        String image = faceImage(imageData, width, height);
        step++;
        if (step <= types.size()) {
            String name = types.get(step - 1).name();
            images.put(name, image);
            callback.onLivenessCompletion(FaceStatusEnum.valueOf("Liveness_" + name), name,
                    new HashMap<String, String>(images));
        } else {
            images.put("bestImage0", image);
            completed = true;
            callback.onLivenessCompletion(FaceStatusEnum.OK, FaceStatusEnum.OK.name(),
                    new HashMap<String, String>(images));
        }
    }

    @Override
    public void reset() {
        step = 0;
        completed = false;
        images.clear();
    }

    /**
     * Turns the frame by the preview degree, crops the detect rect, scales it to the crop size (when
     * one is set) and returns it as a Base64 JPEG.
     */
    private String faceImage(byte[] nv21, int width, int height) {
        int turnedWidth = degree % 180 != 0 ? height : width;
        int turnedHeight = degree % 180 != 0 ? width : height;
        Rect crop = new Rect(detectRect);
        if (!crop.intersect(0, 0, turnedWidth, turnedHeight)) {
            crop.set(0, 0, turnedWidth, turnedHeight);
        }
        int[] argb = new int[crop.width() * crop.height()];
        int frameSize = width * height;
        for (int y = crop.top; y < crop.bottom; y++) {
            for (int x = crop.left; x < crop.right; x++) {
                int sx;
                int sy;
                switch ((degree % 360 + 360) % 360) {
                    case 90:
                        sx = y;
                        sy = height - 1 - x;
                        break;
                    case 180:
                        sx = width - 1 - x;
                        sy = height - 1 - y;
                        break;
                    case 270:
                        sx = width - 1 - y;
                        sy = x;
                        break;
                    default:
                        sx = x;
                        sy = y;
                        break;
                }
                int c = (nv21[sy * width + sx] & 0xff) - 16;
                int uv = frameSize + (sy / 2) * width + (sx / 2) * 2;
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp((298 * c + 409 * v + 128) >> 8);
                int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * c + 516 * u + 128) >> 8);
                argb[(y - crop.top) * crop.width() + (x - crop.left)] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
        int size = config.getCropFaceValue();
        if (size > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, size, size * crop.height() / crop.width(), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
