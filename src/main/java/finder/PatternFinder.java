/*
 * Extends the QR finder-pattern search so that outside callers can reach its inherited ratio test,
 * candidate handling and count shifting, as well as its list of candidates. hasConfirmedCenters
 * decides whether enough centres have been confirmed and whether their module sizes agree. The two
 * comparators order candidates by their module size relative to a given average.
 */
package finder;

import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.qrcode.detector.FinderPatternFinder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class PatternFinder extends FinderPatternFinder {
    public final BitMatrix image;
    public final ArrayList<FinderPattern> centers;
    public boolean skipped;

    public PatternFinder(BitMatrix image, ResultPointCallback callback) {
        super(image, callback);
        this.image = image;
        // The cast requires getPossibleCenters to return an ArrayList; any other List type throws
        // ClassCastException here.
        centers = (ArrayList<FinderPattern>) getPossibleCenters();
    }

    public static boolean isFinderRatio(int[] stateCount) {
        return foundPatternCross(stateCount);
    }

    public boolean handleCandidate(int[] stateCount, int row, int col) {
        return handlePossibleCenter(stateCount, row, col);
    }

    public void shiftCounts(int[] stateCount) {
        doShiftCounts2(stateCount);
    }

    public boolean hasConfirmedCenters() {
        int confirmed = 0;
        float total = 0.0F;
        for (FinderPattern center : centers) {
            // A centre counts as confirmed once it has been seen at least twice. Only confirmed
            // centres add to the total.
            if (center.getCount() >= 2) {
                confirmed++;
                total += center.getEstimatedModuleSize();
            }
        }
        // Fewer than three confirmed centres is never enough.
        if (confirmed < 3) {
            return false;
        }
        // The average divides the confirmed total by the number of all candidates, and the
        // deviation is also summed over all candidates.
        float average = total / centers.size();
        float deviation = 0.0F;
        for (FinderPattern center : centers) {
            deviation += Math.abs(center.getEstimatedModuleSize() - average);
        }
        // The result is true when the total deviation is at most 5% of the confirmed size sum.
        // Example: three confirmed centres of size 4.0 and no other candidates give an average of
        // 4.0 and a deviation of 0, so the result is true.
        return deviation <= 0.05F * total;
    }

    public static final class AverageDistanceComparator implements Comparator<FinderPattern>, Serializable {
        private final float average;

        public AverageDistanceComparator(float average) {
            this.average = average;
        }

        @Override
        public int compare(FinderPattern a, FinderPattern b) {
            // The arguments are swapped, which makes the sort descending: candidates furthest from
            // the average come first.
            return Float.compare(Math.abs(b.getEstimatedModuleSize() - average), Math.abs(a.getEstimatedModuleSize() - average));
        }
    }

    public static final class ConfirmedCountComparator implements Comparator<FinderPattern>, Serializable {
        private final float average;

        public ConfirmedCountComparator(float average) {
            this.average = average;
        }

        @Override
        public int compare(FinderPattern a, FinderPattern b) {
            // Higher counts sort first; among equal counts, the candidate nearer the average sorts
            // first.
            int byCount = Integer.compare(b.getCount(), a.getCount());
            if (byCount != 0) {
                return byCount;
            }
            return Float.compare(Math.abs(a.getEstimatedModuleSize() - average), Math.abs(b.getEstimatedModuleSize() - average));
        }
    }
}
