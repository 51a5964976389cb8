/*
 * Cuts a rectangle out of a packed ARGB image, copying one row at a time; rect must lie inside the
 * image, or arraycopy throws. E.g. width 100, left 10, top 5: the first row starts at index 510.
 */
package com.baidu.aip.fp.utils;

import android.graphics.Rect;

public class FaceCropper {

    /**
     * The pixels of rect, row by row, from an image width pixels wide.
     */
    public static int[] crop(int[] argb, int width, Rect rect) {
        int[] cropped = new int[rect.width() * rect.height()];
        for (int row = 0; row < rect.height(); row++) {
            System.arraycopy(argb, (rect.top + row) * width + rect.left, cropped, row * rect.width(), rect.width());
        }
        return cropped;
    }
}
