/*
 * Extends the zxing QR Detector to expose two of its protected steps and keep the image it was
 * built on.
 */
package barcode;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.detector.AlignmentPattern;
import com.google.zxing.qrcode.detector.Detector;

public class ImageDetector extends Detector {
    public final BitMatrix matrix;
    public ResultPointCallback callback;

    public ImageDetector(BitMatrix image) {
        super(image);
        matrix = image;
    }

    public float moduleSize(ResultPoint from, ResultPoint to) {
        // Both corner arguments are to, so the estimate rests only on the line from from to to.
        return calculateModuleSize(from, to, to);
    }

    public AlignmentPattern findAlignment(float moduleSize, int estimateX, int estimateY, float allowance) throws NotFoundException {
        return findAlignmentInRegion(moduleSize, estimateX, estimateY, allowance);
    }
}
