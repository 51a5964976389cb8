/*
 * Camera helpers that pick a camera output size for a view, convert YUV_420_888 frames or ARGB
 * bitmaps to NV21 byte arrays, and rotate bitmaps. chooseOptimalSize only puts the view's sides in
 * order and then hands the work to chooseMinSize. Both NV21 converters write a full-resolution
 * luma block followed by one interleaved V,U pair for each 2x2 block of pixels.
 */
package com.baidu.idl.face.platform.ui.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.util.Size;

import java.nio.ByteBuffer;

public class CameraUtils {

    /**
     * The smallest size that covers the view, else the largest. Sizes are landscape, so the view
     * is compared as (long side, short side).
     */
    public static Size chooseOptimalSize(Size[] sizes, int width, int height) {
        // Example: a 1080x1920 portrait view becomes (1920, 1080), so a 1920x1080 landscape size
        // qualifies.
        return chooseMinSize(sizes, Math.max(width, height), Math.min(width, height));
    }

    /**
     * The smallest size of at least width x height, else the largest.
     */
    public static Size chooseMinSize(Size[] sizes, int width, int height) {
        Size best = null;
        // sizes must hold at least one entry, because sizes[0] throws on an empty array. Areas are
        // computed as long so that large sizes cannot overflow int.
        Size largest = sizes[0];
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            if (area > (long) largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
            // The comparison is strict, so of two sizes with equal area the earlier one is kept.
            // Example with 1280x720, 1920x1080 and 640x480: against 1000x700 the result is
            // 1280x720; against 4000x3000 no size qualifies and the largest, 1920x1080, is
            // returned.
            if (size.getWidth() >= width && size.getHeight() >= height
                    && (best == null || area < (long) best.getWidth() * best.getHeight())) {
                best = size;
            }
        }
        return best != null ? best : largest;
    }

    public static byte[] YUV_420_888toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // NV21 holds width*height luma bytes plus half as many chroma bytes. For 640x480 that is
        // 307200 + 153600 = 460800.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        int rowStride = planes[0].getRowStride();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            // Rows are copied one at a time because the row stride can be larger than the width,
            // and this skips the padding at the end of each row.
            y.position(row * rowStride);
            y.get(nv21, pos, width);
            pos += width;
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Chroma is read at half resolution, and plane 1's row and pixel strides index
                // both the U and V buffers. V is written before U, which is the NV21 order.
                int index = row * uvRowStride + col * uvPixelStride;
                nv21[pos++] = v.get(index);
                nv21[pos++] = u.get(index);
            }
        }
        return nv21;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // With filter set to true the rotated pixels are smoothed, and the output bitmap takes the
        // bounds of the rotated image.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * ARGB to NV21 with the BT.601 coefficients.
     */
    public static byte[] getNV21(int width, int height, Bitmap bitmap) {
        int[] argb = new int[width * height];
        // Reads width x height pixels from the top-left corner with a row stride of width, so the
        // bitmap must be at least that large.
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        int uvIndex = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // Fixed-point BT.601: the +128 rounds before the >>8, and the +16 offset puts luma
                // in the 16..235 range. For white, 220*255 = 56100, plus 128 and shifted gives
                // 219, and adding 16 gives 235.
                int yy = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                nv21[j * width + i] = (byte) clamp(yy);
                // Chroma is sampled from the top-left pixel of each 2x2 block. The bound check
                // stops odd sizes from writing past the end of the array.
                if (j % 2 == 0 && i % 2 == 0 && uvIndex + 1 < nv21.length) {
                    int uu = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int vv = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    nv21[uvIndex++] = (byte) clamp(vv);
                    nv21[uvIndex++] = (byte) clamp(uu);
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
