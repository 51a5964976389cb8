/*
 * Decodes a MaxiCode symbol from an image that holds only the barcode. decode finds the box around
 * all black pixels with findEnclosingRectangle, samples that box into a 30-by-33 module grid, and
 * hands the grid to the ZXing MaxiCode Decoder. The decoded text and raw bytes become a ZXing
 * Result with no result points. An error-correction level is attached as metadata when the decoder
 * reports one. Only calls carrying the PURE_BARCODE hint are processed; all others fail with
 * NotFoundException.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

public final class MaxiCodeReader implements Reader {
    /**
     * Shared zero-length array given to every Result, because the box-based sampling locates no
     * finder points.
     */
    public static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];
    public final Decoder decoder = new Decoder();

    @Override
    public Result decode(BinaryBitmap binary) throws NotFoundException, ChecksumException, FormatException {
        // Passes no hints, so the two-argument decode throws NotFoundException here before any
        // sampling.
        return decode(binary, null);
    }

    @Override
    public final Result decode(BinaryBitmap binary, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        // Only the presence of the PURE_BARCODE key is checked, not its value; without it no
        // search for the symbol is attempted.
        if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            throw NotFoundException.getNotFoundInstance();
        }
        BitMatrix bits = binary.getBlackMatrix();
        // rectangle holds left, top, width and height in pixels, or is null when the image has no
        // black pixel at all.
        int[] rectangle = findEnclosingRectangle(bits);
        if (rectangle == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        int left = rectangle[0];
        int top = rectangle[1];
        int width = rectangle[2];
        int height = rectangle[3];
        // Sample the 30x33 module grid; odd rows are shifted by half a module
        BitMatrix matrix = new BitMatrix(30, 33);
        for (int y = 0; y < 33; y++) {
            // Row centre of module y: for height 330 and y = 0, (0 + 165) / 33 = 5, so the sample
            // is taken five pixels below top.
            int iY = (((height * y) + (height / 2)) / 33) + top;
            for (int x = 0; x < 30; x++) {
                // Takes the module's column centre, adding half a module on odd rows. For width
                // 300, x=0, y=1: (0 + 150 + 150) / 30 = 10, plus left; capped at the last column.
                if (bits.get(Math.min((((x * width) + (width / 2)) + (((y & 1) * width) / 2)) / 30, width - 1) + left, iY)) {
                    matrix.set(x, y);
                }
            }
        }
        // ChecksumException and FormatException from the decoder propagate to the caller
        // unchanged.
        DecoderResult decoderResult = this.decoder.decode(matrix, hints);
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), EMPTY_POINTS, BarcodeFormat.MAXICODE);
        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    @Override
    public final void reset() {
    }

    /**
     * Finds the bounding box of all set bits by scanning each row's 32-bit words. top and bottom
     * come from any nonzero word, left from the word's lowest set bit, and right from its highest
     * set bit. left and top start past the matrix and right and bottom start at -1, so an
     * all-white matrix leaves right < left and yields null.
     */
    private static int[] findEnclosingRectangle(BitMatrix matrix) {
        int left = matrix.getWidth();
        int top = matrix.getHeight();
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < matrix.getHeight(); y++) {
            int[] row = matrix.getRow(y, null).getBitArray();
            for (int x32 = 0; x32 < matrix.getRowSize(); x32++) {
                int theBits = row[x32];
                if (theBits != 0) {
                    if (y < top) {
                        top = y;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                    // First column covered by word x32; for example, word 2 starts at column 64.
                    int bit = x32 << 5;
                    if (bit < left) {
                        // Shifting left by 31 - n keeps only bits 0..n, so the loop stops at the
                        // lowest set bit: for word 0b1000 it stops at n = 3, giving column bit +
                        // 3. Words that start at or past the known left edge skip this search.
                        int n = 0;
                        while ((theBits << (31 - n)) == 0) {
                            n++;
                        }
                        int i = bit + n;
                        if (i < left) {
                            left = i;
                        }
                    }
                    // Words ending before the known right edge are skipped. theBits >>> n2 becomes
                    // nonzero once n2 reaches the highest set bit, which is n2 = 3 for 0b1000. The
                    // unsigned shift keeps bit 31 from being sign-extended.
                    if (bit + 31 > right) {
                        int n2 = 31;
                        while (theBits >>> n2 == 0) {
                            n2--;
                        }
                        int i2 = bit + n2;
                        if (i2 > right) {
                            right = i2;
                        }
                    }
                }
            }
        }
        if (right < left || bottom < top) {
            return null;
        }
        // Width and height are inclusive counts: left 10 and right 309 give width 300.
        return new int[]{left, top, (right - left) + 1, (bottom - top) + 1};
    }
}
