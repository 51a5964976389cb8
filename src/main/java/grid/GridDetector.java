/*
 * Measures and resamples regions of a binarized image. A GridDetector holds one BitMatrix and a
 * WhiteRectangleDetector built around the image center. countTransitions walks a Bresenham line
 * across that matrix and wraps the number of color changes in a TransitionCount.
 * TransitionComparator orders those results by count, and increment tallies points in a map.
 * sampleGrid is a standalone helper that warps a four-corner region into a grid of the given width
 * and height.
 */
package grid;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;

import com.google.zxing.common.detector.WhiteRectangleDetector;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

public final class GridDetector {
    public final BitMatrix matrix;
    public final WhiteRectangleDetector rectangleDetector;

    public GridDetector(BitMatrix image) throws NotFoundException {
        matrix = image;
        // The rectangle search starts from a 10-pixel box at the image center; the detector can
        // throw NotFoundException here when that starting box does not fit inside the image.
        rectangleDetector = new WhiteRectangleDetector(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public static BitMatrix sampleGrid(BitMatrix image, ResultPoint topLeft, ResultPoint bottomLeft, ResultPoint bottomRight, ResultPoint topRight, int width, int height) throws NotFoundException {
        // Destination corners sit on pixel centers, so a grid 20 wide maps x from 0.5 to 19.5. The
        // source corners follow the same clockwise order, starting at the top left.
        float maxX = width - 0.5f;
        float maxY = height - 0.5f;
        return GridSampler.getInstance().sampleGrid(image, width, height, PerspectiveTransform.quadrilateralToQuadrilateral(0.5f, 0.5f, maxX, 0.5f, maxX, maxY, 0.5f, maxY, topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(), bottomRight.getX(), bottomRight.getY(), bottomLeft.getX(), bottomLeft.getY()));
    }

    public final boolean isInside(ResultPoint point) {
        return ((point.getX() >= 0.0f) && (point.getX() < matrix.getWidth())) && (point.getY() > 0.0f && point.getY() < matrix.getHeight());
    }

    public final TransitionCount countTransitions(ResultPoint start, ResultPoint end) {
        int x = (int) start.getX();
        int y = (int) start.getY();
        int x2 = (int) end.getX();
        int y2 = (int) end.getY();
        // Steep lines are transposed so the loop always steps along the longer axis, one pixel per
        // iteration; the reads below swap the coordinates back before indexing the matrix.
        boolean steep = Math.abs(y2 - y) > Math.abs(x2 - x);
        if(steep) {
            int temp = x;
            x = y;
            y = temp;
            temp = x2;
            x2 = y2;
            y2 = temp;
        }
        int dx = Math.abs(x2 - x);
        int dy = Math.abs(y2 - y);
        int error = -dx / 2;
        int y_step = y < y2 ? 1 : -1;
        int x_step = x < x2 ? 1 : -1;
        boolean state = matrix.get(steep ? y : x, steep ? x : y);
        int transitions = 0;
        // The first pass rereads the start pixel, so it never counts as a transition, and the end
        // pixel itself is never read. From (0,0) to (4,1): dx is 4, dy is 1, error starts at -2,
        // and the pixels read are (0,0), (1,0), (2,0) and (3,1).
        for(int x3 = x; x3 != x2; x3 += x_step) {
            boolean newState = matrix.get(steep ? y : x3, steep ? x3 : y);
            if(newState != state) {
                transitions++;
                state = newState;
            }
            error += dy;
            if(error > 0) {
                // Stops instead of stepping the minor axis past the end row.
                if(y == y2) {
                    break;
                }
                y += y_step;
                error -= dx;
            }
        }
        return new TransitionCount(start, end, transitions);
    }

    public static void increment(Map<ResultPoint, Integer> table, ResultPoint key) {
        Integer value = table.get(key);
        // An absent key starts at 1, so after two calls for the same point the table holds 2.
        table.put(key, value == null ? 1 : 1 + value);
    }

    public static final class TransitionCount {
        public final ResultPoint from;
        public final ResultPoint to;
        public final int transitions;

        public TransitionCount(ResultPoint from, ResultPoint to, int transitions) {
            this.from = from;
            this.to = to;
            this.transitions = transitions;
        }

        @Override
        public final String toString() {
            return from + "/" + to + "/" + transitions;
        }
    }

    /**
     * Sorts by ascending transition count; counts are non-negative, so the subtraction cannot
     * overflow.
     */
    public static final class TransitionComparator implements Serializable, Comparator {
        @Override
        public final int compare(Object a1, Object a2) {
            TransitionCount obj1 = (TransitionCount) a1;
            TransitionCount obj2 = (TransitionCount) a2;
            return obj1.transitions - obj2.transitions;
        }
    }
}
