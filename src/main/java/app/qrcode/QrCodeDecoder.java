/*
 * Reads a QR code from a binarized image and returns its text, raw bytes, corner points and
 * metadata. With the PURE_BARCODE hint it treats the dark pixels as one upright, square code. It
 * measures a module from the top-left finder pattern and samples the grid directly. Otherwise it
 * scans rows for finder patterns through PatternFinder and keeps the best three. It then derives
 * the version, looks for an alignment pattern with ImageDetector and samples through a perspective
 * transform. Both paths end in the zxing Decoder, then mirrored results have points swapped and
 * optional metadata is attached.
 */
package app.qrcode;

import barcode.ImageDetector;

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
import com.google.zxing.ResultPointCallback;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.GridSampler;
import com.google.zxing.common.PerspectiveTransform;
import com.google.zxing.common.detector.MathUtils;

import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.detector.FinderPattern;

import finder.PatternFinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class QrCodeDecoder implements Reader {
    /**
     * Zero-length point array returned in pure mode, where no finder positions are located; the
     * mirror swap needs at least three points, so it is never written.
     */
    public static final ResultPoint[] EMPTY_POINTS = new ResultPoint[0];
    /**
     * A single Decoder instance is reused by every decode call on this reader.
     */
    public final Decoder decoder = new Decoder();

    /**
     * Nothing to clear: each decode call builds its own detector, finder and sampling state.
     */
    @Override
    public final void reset() {
    }

    @Override
    public final Result decode(BinaryBitmap bitmap) throws NotFoundException, ChecksumException, FormatException {
        // Null hints mean pure mode, try-harder and the result point callback are all off.
        return decode(bitmap, null);
    }

    @Override
    public final Result decode(BinaryBitmap bitmap, Map<DecodeHintType, ?> hints) throws NotFoundException, ChecksumException, FormatException {
        DecoderResult decoderResult;
        ResultPoint[] points;
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            // Pure mode takes the box between the first and last dark pixels as the code's
            // outline.
            BitMatrix image = bitmap.getBlackMatrix();
            int[] leftTop = image.getTopLeftOnBit();
            int[] rightBottom = image.getBottomRightOnBit();
            if (leftTop == null || rightBottom == null) {
                throw NotFoundException.getNotFoundInstance();
            }
            int height = image.getHeight();
            int width = image.getWidth();
            int x = leftTop[0];
            int y = leftTop[1];
            // From the top-left dark pixel the diagonal crosses dark, light, dark, light, dark
            // runs of the finder pattern; the fifth colour change lands just past it, seven
            // modules from the start.
            boolean inBlack = true;
            int transitions = 0;
            // walk the diagonal until five colour changes were seen
            for (; x < width && y < height; x++, y++) {
                if (inBlack != image.get(x, y)) {
                    if (++transitions == 5) {
                        break;
                    }
                    inBlack ^= true;
                }
            }
            // Reaching the image edge before five changes means no finder pattern was crossed.
            if (x == width || y == height) {
                throw NotFoundException.getNotFoundInstance();
            }
            // Example: a fifth change at x = 80 with left 10 gives 70 / 7 = 10 pixels per module.
            float moduleSize = (x - leftTop[0]) / 7.0F;
            int top = leftTop[1];
            int bottom = rightBottom[1];
            int left = leftTop[0];
            int right = rightBottom[0];
            if (left >= right || top >= bottom) {
                throw NotFoundException.getNotFoundInstance();
            }
            int span = bottom - top;
            // A non-square box is forced square using the vertical span, and the adjusted right
            // edge must still lie inside the image.
            if (span != right - left) {
                right = left + span;
                if (right >= image.getWidth()) {
                    throw NotFoundException.getNotFoundInstance();
                }
            }
            // Example: left 10, right 219, module 10 gives round(210 / 10) = 21; width and height
            // in modules must match or the image is rejected.
            int matrixWidth = Math.round((right - left + 1) / moduleSize);
            int matrixHeight = Math.round((span + 1) / moduleSize);
            if (matrixWidth <= 0 || matrixHeight <= 0) {
                throw NotFoundException.getNotFoundInstance();
            }
            if (matrixHeight != matrixWidth) {
                throw NotFoundException.getNotFoundInstance();
            }
            // Sampling starts half a module in, so each sample lands near a module centre rather
            // than on a border.
            int nudge = (int) (moduleSize / 2.0F);
            int sampleTop = top + nudge;
            int sampleLeft = left + nudge;
            // If the last sample column would fall past the right edge, the grid shifts left by
            // the overshoot, at most half a module; e.g. 20 * 10 + 15 - 219 = -4 needs no shift.
            int overRight = (int) ((matrixWidth - 1) * moduleSize) + sampleLeft - right;
            if (overRight > 0) {
                if (overRight > nudge) {
                    throw NotFoundException.getNotFoundInstance();
                }
                sampleLeft -= overRight;
            }
            // The same correction applies vertically for the last sample row.
            int overBottom = (int) ((matrixHeight - 1) * moduleSize) + sampleTop - bottom;
            if (overBottom > 0) {
                if (overBottom > nudge) {
                    throw NotFoundException.getNotFoundInstance();
                }
                sampleTop -= overBottom;
            }
            // Each module is read from a single pixel, at sampleLeft + col * moduleSize and
            // sampleTop + row * moduleSize.
            BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
            for (int row = 0; row < matrixHeight; row++) {
                int sampleY = (int) (row * moduleSize) + sampleTop;
                for (int col = 0; col < matrixWidth; col++) {
                    if (image.get((int) (col * moduleSize) + sampleLeft, sampleY)) {
                        bits.set(col, row);
                    }
                }
            }
            decoderResult = decoder.decode(bits, hints);
            points = EMPTY_POINTS;
        } else {
            // Detection path: the detector and the finder work on the same black matrix, and any
            // caller-supplied point callback goes to both.
            ImageDetector detector = new ImageDetector(bitmap.getBlackMatrix());
            ResultPointCallback callback = hints == null ? null : (ResultPointCallback) hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
            detector.callback = callback;
            BitMatrix image = detector.matrix;
            PatternFinder finder = new PatternFinder(image, callback);
            boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
            int maxRow = image.getHeight();
            int maxCol = image.getWidth();
            // Rows are read every rowStep lines; e.g. a 1000-row image gives 3000 / 388 = 7, while
            // small images or TRY_HARDER use every third row.
            int rowStep = (maxRow * 3) / 388;
            if (rowStep < 3 || tryHarder) {
                rowStep = 3;
            }

            // stateCount holds the pixel lengths of the current dark, light, dark, light, dark
            // runs; state indexes the run being measured, even for dark and odd for light.
            int[] stateCount = new int[5];
            boolean done = false;
            for (int row = rowStep - 1; row < maxRow && !done; row += rowStep) {
                Arrays.fill(stateCount, 0);
                int state = 0;
                for (int col = 0; col < maxCol; col++) {
                    if (finder.image.get(col, row)) {
                        // A dark pixel after a light run starts the next dark run.
                        if ((state & 1) == 1) {
                            ++state;
                        }
                        ++stateCount[state];
                    } else if ((state & 1) == 0) {
                        if (state == 4) {
                            // Five runs end at this light pixel; a candidate with finder-like
                            // proportions goes to handleCandidate with the column where the last
                            // dark run ended.
                            if (PatternFinder.isFinderRatio(stateCount) && finder.handleCandidate(stateCount, row, col)) {
                                // Once the finder has skipped ahead, scanning stops as soon as it
                                // reports confirmed centers.
                                if (finder.skipped) {
                                    done = finder.hasConfirmedCenters();
                                } else {
                                    int rowSkip;
                                    skip: {
                                        // Otherwise the first two centers seen at least twice give
                                        // a row skip of (|dx| - |dy|) / 2, e.g. (100,100) and
                                        // (300,110) give 95. Setting skipped means this is
                                        // computed only once.
                                        if (finder.centers.size() > 1) {
                                            ResultPoint first = null;
                                            for (FinderPattern center : finder.centers) {
                                                if (center.getCount() >= 2) {
                                                    if (first == null) {
                                                        first = center;
                                                        continue;
                                                    }
                                                    finder.skipped = true;
                                                    rowSkip = (int) (Math.abs(first.getX() - center.getX()) - Math.abs(first.getY() - center.getY())) / 2;
                                                    break skip;
                                                }
                                            }
                                        }
                                        rowSkip = 0;
                                    }
                                    // A skip larger than the middle run jumps rows ahead by skip
                                    // minus that run minus 2 (95 - 21 - 2 = 72 for a 21-pixel run)
                                    // and moves the column to the end of the row.
                                    if (rowSkip > stateCount[2]) {
                                        row += rowSkip - stateCount[2] - 2;
                                        col = maxCol - 1;
                                    }
                                }
                                // After an accepted candidate the counts restart and later rows
                                // are read every second line.
                                Arrays.fill(stateCount, 0);
                                rowStep = 2;
                                state = 0;
                            } else {
                                // For a rejected candidate shiftCounts reworks the counts and
                                // scanning resumes in state 3, the second light run.
                                finder.shiftCounts(stateCount);
                                state = 3;
                            }
                        } else {
                            // A light pixel after a dark run starts the next light run.
                            ++state;
                            ++stateCount[state];
                        }
                    } else {
                        ++stateCount[state];
                    }
                }

                // A pattern touching the right edge is checked once more with maxCol as the end
                // column; on success the row step becomes the first run's length.
                if (PatternFinder.isFinderRatio(stateCount) && finder.handleCandidate(stateCount, row, maxCol)) {
                    rowStep = stateCount[0];
                    if (finder.skipped) {
                        done = finder.hasConfirmedCenters();
                    }
                }
            }

            // At least three candidate centers are needed.
            int size = finder.centers.size();
            if (size < 3) {
                throw NotFoundException.getNotFoundInstance();
            }
            float total = 0.0F;
            // With more than three candidates, outliers in estimated module size are dropped while
            // more than three remain, using the larger of 20% of the mean and the standard
            // deviation; sizes 10, 10, 11, 20 give mean 12.75, deviation about 4.21, so only 20
            // goes.
            if (size > 3) {
                float sum = 0.0F;
                float squares = 0.0F;
                for (FinderPattern center : finder.centers) {
                    float centerSize = center.getEstimatedModuleSize();
                    sum += centerSize;
                    squares += centerSize * centerSize;
                }
                float count = size;
                float average = sum / count;
                float deviation = (float) Math.sqrt(squares / count - average * average);
                Collections.sort(finder.centers, new PatternFinder.AverageDistanceComparator(average));
                float limit = Math.max(0.2F * average, deviation);
                for (int i = 0; i < finder.centers.size() && finder.centers.size() > 3; i++) {
                    if (Math.abs(finder.centers.get(i).getEstimatedModuleSize() - average) > limit) {
                        finder.centers.remove(i);
                        i--;
                    }
                }
            }

            // If more than three remain, they are sorted with ConfirmedCountComparator on the mean
            // size and only the first three are kept.
            if (finder.centers.size() > 3) {
                for (FinderPattern center : finder.centers) {
                    total += center.getEstimatedModuleSize();
                }
                float average = total / finder.centers.size();
                Collections.sort(finder.centers, new PatternFinder.ConfirmedCountComparator(average));
                ArrayList centers = finder.centers;
                centers.subList(3, centers.size()).clear();
            }

            FinderPattern[] patterns = {finder.centers.get(0), finder.centers.get(1), finder.centers.get(2)};
            // orderBestPatterns arranges the three as bottom-left, top-left, top-right.
            ResultPoint.orderBestPatterns(patterns);
            ResultPoint bl = patterns[0];
            ResultPoint tl = patterns[1];
            ResultPoint tr = patterns[2];
            float topSize = detector.moduleSize(tl, tr);
            // Module size is the mean of the detector's estimates along the top and left edges;
            // below one pixel the code is rejected.
            float moduleSize = (detector.moduleSize(tl, bl) + topSize) / 2.0F;
            if (moduleSize < 1.0F) {
                throw NotFoundException.getNotFoundInstance();
            }
            int topDimension = MathUtils.round(ResultPoint.distance(tl, tr) / moduleSize);
            // Finder centers sit 3.5 modules in from each edge, so 7 is added to the center
            // distance in modules; distances of 21 modules give 28.
            int dimension = (MathUtils.round(ResultPoint.distance(tl, bl) / moduleSize) + topDimension) / 2 + 7;
            // A low two-bit value of 0 adds one (28 becomes 29), 2 subtracts one, 3 is rejected
            // and 1 is kept.
            int remainder = dimension & 3;
            if (remainder != 0) {
                if (remainder != 2) {
                    if (remainder == 3) {
                        throw NotFoundException.getNotFoundInstance();
                    }
                } else {
                    dimension--;
                }
            } else {
                dimension++;
            }

            if (dimension % 4 != 1) {
                throw FormatException.getFormatInstance();
            }

            Version version;
            try {
                // A 29-module side gives version (29 - 17) / 4 = 3; numbers the zxing Version
                // table lacks raise IllegalArgumentException, reported as a format error.
                version = Version.getVersionForNumber((dimension - 17) / 4);
            } catch (IllegalArgumentException unused) {
                throw FormatException.getFormatInstance();
            }

            // Module distance between finder centers, e.g. 22 for a 29-module code.
            int modulesBetween = version.getDimensionForVersion() - 7;
            ResultPoint alignment;
            search: {
                if (version.getAlignmentPatternCenters().length > 0) {
                    float trX = tr.getX();
                    float tlX = tl.getX();
                    // The bottom-right corner is estimated as the fourth corner of the
                    // parallelogram through the three finder centers.
                    float brX = trX - tlX + bl.getX();
                    float trY = tr.getY();
                    float tlY = tl.getY();
                    float brY = trY - tlY + bl.getY();
                    // The alignment center sits three modules in from that corner, so the estimate
                    // goes only part of the way from top-left; for 22 modules the factor is 1 -
                    // 3/22, about 0.864.
                    float correction = 1.0F - 3.0F / modulesBetween;
                    int estimateX = (int) (tlX + correction * (brX - tlX));
                    int estimateY = (int) (tlY + correction * (brY - tlY));
                    // The search widens through allowances 4, 8 and 16; after three failures, or
                    // for a version without alignment patterns, alignment ends up null.
                    int allowance = 4;
                    // widen the search area until an alignment pattern is found
                    while (allowance <= 16) {
                        try {
                            alignment = detector.findAlignment(moduleSize, estimateX, estimateY, allowance);
                            break search;
                        } catch (NotFoundException unused) {
                            allowance <<= 1;
                        }
                    }
                }
                alignment = null;
            }

            // Source coordinates are module centers: finders at 3.5 and dimension - 3.5 (25.5 for
            // 29), with the alignment center three modules further in (22.5).
            float dimMinusThree = dimension - 3.5F;
            float bottomRightX;
            float bottomRightY;
            float sourceBottomRight;
            if (alignment != null) {
                bottomRightX = alignment.getX();
                bottomRightY = alignment.getY();
                sourceBottomRight = dimMinusThree - 3.0F;
            } else {
                // Without an alignment pattern the parallelogram corner stands in for the
                // bottom-right point.
                bottomRightX = tr.getX() - tl.getX() + bl.getX();
                bottomRightY = tr.getY() - tl.getY() + bl.getY();
                sourceBottomRight = dimMinusThree;
            }

            // The transform maps module-space positions to image positions, and sampleGrid reads
            // one bit per module of a dimension-by-dimension grid.
            PerspectiveTransform transform = PerspectiveTransform.quadrilateralToQuadrilateral(3.5F, 3.5F, dimMinusThree, 3.5F, sourceBottomRight, sourceBottomRight, 3.5F, dimMinusThree, tl.getX(), tl.getY(), tr.getX(), tr.getY(), bottomRightX, bottomRightY, bl.getX(), bl.getY());
            BitMatrix bits = GridSampler.getInstance().sampleGrid(detector.matrix, dimension, dimension, transform);
            // Points are ordered bottom-left, top-left, top-right, then the alignment center when
            // one was found.
            points = alignment == null ? new ResultPoint[]{bl, tl, tr} : new ResultPoint[]{bl, tl, tr, alignment};
            decoderResult = decoder.decode(bits, hints);
        }

        Object other = decoderResult.getOther();
        // For a mirrored code the first and third points are swapped; pure mode has no points and
        // is left unchanged.
        if (other instanceof QRCodeDecoderMetaData && ((QRCodeDecoderMetaData) other).isMirrored() && points.length >= 3) {
            ResultPoint first = points[0];
            points[0] = points[2];
            points[2] = first;
        }

        // Metadata is attached only where the decoder supplied it; structured append needs both
        // parity and sequence number to be non-negative.
        Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.QR_CODE);
        List<byte[]> byteSegments = decoderResult.getByteSegments();
        if (byteSegments != null) {
            result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }

        String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        if (decoderResult.getStructuredAppendParity() >= 0 && decoderResult.getStructuredAppendSequenceNumber() >= 0) {
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE, Integer.valueOf(decoderResult.getStructuredAppendSequenceNumber()));
            result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY, Integer.valueOf(decoderResult.getStructuredAppendParity()));
        }

        return result;
    }
}
