/*
 * Checks `GridDetector` against a Data Matrix symbol drawn at a known scale and position. The test
 * samples the symbol's grid back out of the enlarged image and counts colour changes along two of
 * its edges.
 */
package grid;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import org.junit.Test;

public class GridDetectorTest {

    @Test
    public void samplesGridAndCountsEdgeTransitions() throws Exception {
        // Width and height of 0 give one pixel per module, so w and h are the module counts.
        BitMatrix symbol = new DataMatrixWriter().encode("GRID 0123456789", BarcodeFormat.DATA_MATRIX, 0, 0);
        int w = symbol.getWidth();
        int h = symbol.getHeight();
        int s = 8;
        // Each module becomes an 8x8 block inside a 30-pixel quiet border on every side.
        int m = 30;
        BitMatrix img = new BitMatrix(w * s + 2 * m, h * s + 2 * m);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (symbol.get(x, y)) {
                    img.setRegion(m + x * s, m + y * s, s, s);
                }
            }
        }
        // The corner points sit at the centres of the corner modules. The first centre is at 30 +
        // 8/2 = 34, and the right column's centre is at 34 + (w-1)*8.
        float c = m + s / 2f;
        ResultPoint tl = new ResultPoint(c, c);
        ResultPoint tr = new ResultPoint(c + (w - 1) * s, c);
        ResultPoint bl = new ResultPoint(c, c + (h - 1) * s);
        ResultPoint br = new ResultPoint(c + (w - 1) * s, c + (h - 1) * s);

        // The corners are passed in the order top-left, bottom-left, bottom-right, top-right.
        assertEquals(symbol, GridDetector.sampleGrid(img, tl, bl, br, tr, w, h));
        GridDetector detector = new GridDetector(img);
        // A Data Matrix top edge alternates dark and light module by module, giving w-1 changes.
        // The solid left edge gives none.
        assertEquals(w - 1, detector.countTransitions(tl, tr).transitions);
        assertEquals(0, detector.countTransitions(tl, bl).transitions);
    }
}
