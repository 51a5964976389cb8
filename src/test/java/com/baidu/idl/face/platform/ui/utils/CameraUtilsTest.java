/*
 * Checks three camera helpers on small hand-made frames, chained together. First, a padded
 * YUV_420_888 image is packed into NV21 by `YUV_420_888toNV21`. Then a bitmap is turned by
 * `rotateBitmap`, and `getNV21` converts the turned bitmap back to NV21 bytes. The nested `Yuv`
 * image lets the conversion read plane buffers and strides the way it would from a camera.
 */
package com.baidu.idl.face.platform.ui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraUtilsTest {

    /** A YUV_420_888 frame laid out as cameras give it: rows padded to rowStride, V and U interleaved (pixel stride 2). */
    public static final class Yuv extends Image {
        private final int width, height;
        private final Plane[] planes;

        /**
         * Builds the planes in YUV_420_888 order: Y, then U, then V. The U plane is a slice of the
         * VU array that starts at its second byte, so with pixel stride 2 it reads vu[1], vu[3]
         * and so on. The V plane reads vu[0], vu[2] and so on from the same bytes.
         */
        public Yuv(int width, int height, int rowStride, byte[] y, byte[] vu) {
            this.width = width;
            this.height = height;
            planes = new Plane[]{plane(ByteBuffer.wrap(y), rowStride, 1),
                    plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), rowStride, 2),
                    plane(ByteBuffer.wrap(vu), rowStride, 2)};
        }

        /** The planes of a packed NV21 frame. */
        public static Yuv of(byte[] nv21, int width, int height) {
            // In a packed NV21 frame the first width*height bytes are Y and the rest is
            // interleaved VU, with the row stride equal to the width. For 4x2, n is 8 and the
            // chroma is the last 4 bytes.
            int n = width * height;
            return new Yuv(width, height, width, java.util.Arrays.copyOf(nv21, n), java.util.Arrays.copyOfRange(nv21, n, nv21.length));
        }

        /**
         * Each plane reports fixed strides over the buffer it was given; the buffer's position is
         * whatever the caller left it at.
         */
        private static Plane plane(final ByteBuffer buffer, final int rowStride, final int pixelStride) {
            return new Plane() {
                public int getRowStride() { return rowStride; }
                public int getPixelStride() { return pixelStride; }
                public ByteBuffer getBuffer() { return buffer; }
            };
        }

        public int getFormat() { return ImageFormat.YUV_420_888; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public long getTimestamp() { return 0; }
        public int getTransform() { return 0; }
        public int getScalingMode() { return 0; }
        public Plane[] getPlanes() { return planes; }
        public void close() { }
    }

    @Test
    public void nv21ConversionAndRotation() {
        // 4x2 frame, rows padded to 6 bytes: Y 1..8, one chroma row V=20,21 U=30,31.
        byte[] y = {1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0};
        // The single chroma row is also padded to 6 bytes. The expected NV21 keeps only the 4 real
        // VU bytes and drops the two padding bytes after each Y row.
        byte[] vu = {20, 30, 21, 31, 0, 0};
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 20, 30, 21, 31},
                CameraUtils.YUV_420_888toNV21(new Yuv(4, 2, 6, y, vu)));

        // Only the top row is white, so after a 90° turn the white pixels must make up the
        // right-hand column: (1,0) and (1,1).
        Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLACK);
        b.setPixel(0, 0, Color.WHITE);
        b.setPixel(1, 0, Color.WHITE);
        Bitmap turned = CameraUtils.rotateBitmap(b, 90);
        assertEquals(Color.WHITE, turned.getPixel(1, 0));
        assertEquals(Color.WHITE, turned.getPixel(1, 1));
        assertEquals(Color.BLACK, turned.getPixel(0, 0));

        // BT.601: white is Y 235, black Y 16, no colour gives V = U = 128.
        byte[] nv21 = CameraUtils.getNV21(2, 2, turned);
        // The Y bytes are written row by row, (0,0)=16, (1,0)=235, (0,1)=16, (1,1)=235, followed
        // by a single VU pair for the 2x2 block.
        assertArrayEquals(new byte[]{16, (byte) 235, 16, (byte) 235, (byte) 128, (byte) 128}, nv21);
    }
}
