package app.qrcode;

import barcode.BarcodeReader;
import barcode.BarcodeType;
import barcode.CodeNotFoundException;
import barcode.DecodeResult;
import barcode.HintType;
import barcode.ImageDetector;
import barcode.InvalidFormatException;
import barcode.MetadataType;
import barcode.PointCallback;
import barcode.ScanPoint;

import common.BitGrid;
import common.DecodedData;
import common.PerspectiveMap;

import decoding.MatrixDecoder;

import finder.FinderCenter;
import finder.PatternFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.media.CipherProvider;

import support.MirrorInfo;
import support.ScriptBuilder;
import support.SymbolVersion;

import app.sync.CacheCleaner;

/**
 * Reads QR codes in one of two ways. With PURE_BARCODE, it samples an upright, tightly cropped
 * code directly. Otherwise, it locates finder patterns and samples through a perspective
 * transform.
 */
public final class QrCodeDecoder implements BarcodeReader {
    public static final ScanPoint[] EMPTY_POINTS = new ScanPoint[0];
    public final MatrixDecoder decoder = new MatrixDecoder(2);

    @Override
    public final void reset() {
    }

    @Override
    public final DecodeResult decode(ImageDetector bitmap, Map<HintType, ?> hints) throws InvalidFormatException, CodeNotFoundException {
        DecodedData decoderResult;
        ScanPoint[] points;
        if (hints != null && hints.containsKey(HintType.PURE_BARCODE)) {
            BitGrid image = bitmap.getMatrix();
            int[] leftTop = image.topLeftOnBit();
            int[] rightBottom = image.bottomRightOnBit();
            if (leftTop == null || rightBottom == null) {
                throw CodeNotFoundException.INSTANCE;
            }
            int height = image.height;
            int width = image.width;
            int x = leftTop[0];
            int y = leftTop[1];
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
            if (x == width || y == height) {
                throw CodeNotFoundException.INSTANCE;
            }
            float moduleSize = (x - leftTop[0]) / 7.0F;
            int top = leftTop[1];
            int bottom = rightBottom[1];
            int left = leftTop[0];
            int right = rightBottom[0];
            if (left >= right || top >= bottom) {
                throw CodeNotFoundException.INSTANCE;
            }
            int span = bottom - top;
            // When the bounding box is not square, its width is forced to equal its height, and
            // this fails if the new right edge leaves the image.
            if (span != right - left) {
                right = left + span;
                if (right >= image.width) {
                    throw CodeNotFoundException.INSTANCE;
                }
            }
            // For example, a span of 209 px with module size 10 gives 21 modules per side.
            int matrixWidth = Math.round((right - left + 1) / moduleSize);
            int matrixHeight = Math.round((span + 1) / moduleSize);
            if (matrixWidth <= 0 || matrixHeight <= 0) {
                throw CodeNotFoundException.INSTANCE;
            }
            if (matrixHeight != matrixWidth) {
                throw CodeNotFoundException.INSTANCE;
            }
            // Samples are taken at module centres. If the last centre overshoots the right or
            // bottom edge by at most half a module, the start is pulled back. A larger overshoot
            // is rejected.
            int nudge = (int) (moduleSize / 2.0F);
            int sampleTop = top + nudge;
            int sampleLeft = left + nudge;
            int overRight = (int) ((matrixWidth - 1) * moduleSize) + sampleLeft - right;
            if (overRight > 0) {
                if (overRight > nudge) {
                    throw CodeNotFoundException.INSTANCE;
                }
                sampleLeft -= overRight;
            }
            int overBottom = (int) ((matrixHeight - 1) * moduleSize) + sampleTop - bottom;
            if (overBottom > 0) {
                if (overBottom > nudge) {
                    throw CodeNotFoundException.INSTANCE;
                }
                sampleTop -= overBottom;
            }
            BitGrid bits = new BitGrid(matrixWidth, matrixHeight);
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
            ImageDetector detector = new ImageDetector(bitmap.getMatrix());
            PointCallback callback = hints == null ? null : (PointCallback) hints.get(HintType.NEED_RESULT_POINT_CALLBACK);
            detector.callback = callback;
            BitGrid image = (BitGrid) detector.matrix;
            PatternFinder finder = new PatternFinder(image, callback);
            boolean tryHarder = hints != null && hints.containsKey(HintType.TRY_HARDER);
            int maxRow = image.height;
            int maxCol = image.width;
            // Rows are scanned every 3/388 of the height, with a minimum of 3. For example, 1000
            // rows gives a step of 7. TRY_HARDER forces 3.
            int rowStep = (maxRow * 3) / 388;
            if (rowStep < 3 || tryHarder) {
                rowStep = 3;
            }

            int[] stateCount = new int[5];
            boolean done = false;
            // stateCount holds the lengths of five runs: dark, light, dark, light, dark. Odd
            // states are light runs.
            for (int row = rowStep - 1; row < maxRow && !done; row += rowStep) {
                finder.clearCounts(stateCount);
                int state = 0;
                for (int col = 0; col < maxCol; col++) {
                    if (finder.image.get(col, row)) {
                        if ((state & 1) == 1) {
                            ++state;
                        }
                        ++stateCount[state];
                    } else if ((state & 1) == 0) {
                        if (state == 4) {
                            // After a pattern is registered, the counts restart and rows are
                            // stepped by 2.
                            if (PatternFinder.isFinderRatio(stateCount) && finder.handleCandidate(stateCount, row, col)) {
                                if (finder.skipped) {
                                    done = finder.hasConfirmedCenters();
                                } else {
                                    int rowSkip;
                                    skip: {
                                        if (finder.centers.size() > 1) {
                                            ScanPoint first = null;
                                            for (FinderCenter center : (ArrayList<FinderCenter>) finder.centers) {
                                                if (center.count >= 2) {
                                                    if (first == null) {
                                                        first = center;
                                                        continue;
                                                    }
                                                    finder.skipped = true;
                                                    // Happens only once, because skipped is then set.
                                                    // When two centres have each been seen at least
                                                    // twice, the scan jumps down by half their
                                                    // horizontal gap minus their vertical gap and ends
                                                    // the current row.
                                                    rowSkip = (int) (Math.abs(first.x - center.x) - Math.abs(first.y - center.y)) / 2;
                                                    break skip;
                                                }
                                            }
                                        }
                                        rowSkip = 0;
                                    }
                                    if (rowSkip > stateCount[2]) {
                                        row += rowSkip - stateCount[2] - 2;
                                        col = maxCol - 1;
                                    }
                                }
                                finder.clearCounts(stateCount);
                                rowStep = 2;
                                state = 0;
                            } else {
                                // On a mismatch, the first two runs are dropped. The last three
                                // runs become the start of a new candidate.
                                finder.shiftCounts(stateCount);
                                state = 3;
                            }
                        } else {
                            ++state;
                            ++stateCount[state];
                        }
                    } else {
                        ++stateCount[state];
                    }
                }

                // A pattern that touches the right edge is checked once the row ends.
                if (PatternFinder.isFinderRatio(stateCount) && finder.handleCandidate(stateCount, row, maxCol)) {
                    rowStep = stateCount[0];
                    if (finder.skipped) {
                        done = finder.hasConfirmedCenters();
                    }
                }
            }

            int size = finder.centers.size();
            if (size < 3) {
                throw CodeNotFoundException.INSTANCE;
            }
            float total = 0.0F;
            // With more than 3 centres, those whose module size is further from the mean than
            // max(20% of the mean, the standard deviation) are dropped. At least 3 centres are
            // always kept.
            if (size > 3) {
                float sum = 0.0F;
                float squares = 0.0F;
                for (FinderCenter center : (ArrayList<FinderCenter>) finder.centers) {
                    float centerSize = center.moduleSize;
                    sum += centerSize;
                    squares += centerSize * centerSize;
                }
                float count = size;
                float average = sum / count;
                float deviation = (float) Math.sqrt(squares / count - average * average);
                Collections.sort(finder.centers, new PatternFinder.AverageDistanceComparator(average));
                float limit = Math.max(0.2F * average, deviation);
                for (int i = 0; i < finder.centers.size() && finder.centers.size() > 3; i++) {
                    if (Math.abs(((FinderCenter) finder.centers.get(i)).moduleSize - average) > limit) {
                        finder.centers.remove(i);
                        i--;
                    }
                }
            }

            // Any centres still beyond three are ranked by the comparator, and only the first
            // three are kept.
            if (finder.centers.size() > 3) {
                for (FinderCenter center : (ArrayList<FinderCenter>) finder.centers) {
                    total += center.moduleSize;
                }
                float average = total / finder.centers.size();
                Collections.sort(finder.centers, new PatternFinder.ConfirmedCountComparator(average));
                ArrayList centers = finder.centers;
                centers.subList(3, centers.size()).clear();
            }

            FinderCenter[] patterns = {(FinderCenter) finder.centers.get(0), (FinderCenter) finder.centers.get(1), (FinderCenter) finder.centers.get(2)};
            // After ordering, the slots hold bottom-left, top-left and top-right.
            ScanPoint.orderPatterns(patterns);
            ScanPoint bl = patterns[0];
            ScanPoint tl = patterns[1];
            ScanPoint tr = patterns[2];
            float topSize = detector.moduleSize(tl, tr);
            float moduleSize = (detector.moduleSize(tl, bl) + topSize) / 2.0F;
            if (moduleSize < 1.0F) {
                throw CodeNotFoundException.INSTANCE;
            }
            int topDimension = CacheCleaner.roundToInt(ScanPoint.distance(tl, tr) / moduleSize);
            // Finder centres sit 3.5 modules in from each edge, so 7 is added back. The size is
            // then snapped to 4k+1: remainder 0 adds 1, remainder 2 subtracts 1, remainder 3 is
            // rejected. For example, 28 becomes 29 and 27 fails.
            int dimension = (CacheCleaner.roundToInt(ScanPoint.distance(tl, bl) / moduleSize) + topDimension) / 2 + 7;
            int remainder = dimension & 3;
            if (remainder != 0) {
                if (remainder != 2) {
                    if (remainder == 3) {
                        throw CodeNotFoundException.INSTANCE;
                    }
                } else {
                    dimension--;
                }
            } else {
                dimension++;
            }

            int[] versionTable = SymbolVersion.versionTable;
            if (dimension % 4 != 1) {
                throw InvalidFormatException.getInstance();
            }

            SymbolVersion version;
            try {
                // For example, 21 gives version 1. An out-of-range number is reported as a format
                // error.
                version = SymbolVersion.forNumber((dimension - 17) / 4);
            } catch (IllegalArgumentException unused) {
                throw InvalidFormatException.getInstance();
            }

            int modulesBetween = version.dimension() - 7;
            ScanPoint alignment;
            search: {
                if (version.alignmentCenters.length > 0) {
                    float trX = tr.x;
                    float tlX = tl.x;
                    float brX = trX - tlX + bl.x;
                    float trY = tr.y;
                    float tlY = tl.y;
                    float brY = trY - tlY + bl.y;
                    // The bottom-right corner is estimated as tr − tl + bl. The alignment pattern
                    // lies 3 modules short of that corner. For example, with 18 modules between
                    // centres, correction = 1 − 3/18 ≈ 0.83.
                    float correction = 1.0F - 3.0F / modulesBetween;
                    int estimateX = (int) ScriptBuilder.interpolate(brX, tlX, correction, tlX);
                    int estimateY = (int) ScriptBuilder.interpolate(brY, tlY, correction, tlY);
                    int allowance = 4;
                    // widen the search area until an alignment pattern is found
                    while (allowance <= 16) {
                        float allowanceSize = allowance;
                        try {
                            alignment = detector.findAlignment(moduleSize, estimateX, estimateY, allowanceSize);
                            break search;
                        } catch (CodeNotFoundException unused) {
                            allowance <<= 1;
                        }
                    }
                }
                alignment = null;
            }

            float dimMinusThree = dimension - 3.5F;
            float bottomRightX;
            float bottomRightY;
            float sourceBottomRight;
            if (alignment != null) {
                bottomRightX = alignment.x;
                bottomRightY = alignment.y;
                // The alignment centre sits 3 modules further in than the finder centres.
                sourceBottomRight = dimMinusThree - 3.0F;
            } else {
                bottomRightX = tr.x - tl.x + bl.x;
                bottomRightY = tr.y - tl.y + bl.y;
                sourceBottomRight = dimMinusThree;
            }

            // Maps the grid positions of the four reference centres onto their image points.
            PerspectiveMap transform = PerspectiveMap.between(3.5F, 3.5F, dimMinusThree, 3.5F, sourceBottomRight, sourceBottomRight, 3.5F, dimMinusThree, tl.x, tl.y, tr.x, tr.y, bottomRightX, bottomRightY, bl.x, bl.y);
            BitGrid bits = CipherProvider.sampleGrid((BitGrid) detector.matrix, dimension, dimension, transform);
            points = alignment == null ? new ScanPoint[]{bl, tl, tr} : new ScanPoint[]{bl, tl, tr, alignment};
            decoderResult = decoder.decode(bits, hints);
        }

        Object other = decoderResult.other;
        // For a mirrored symbol, bottom-left and top-right are swapped so the points match the
        // image.
        if (other instanceof MirrorInfo && ((MirrorInfo) other).mirrored && points.length >= 3) {
            ScanPoint first = points[0];
            points[0] = points[2];
            points[2] = first;
        }

        DecodeResult result = new DecodeResult(decoderResult.text, decoderResult.rawBytes, points, BarcodeType.QR_CODE);
        List<byte[]> byteSegments = decoderResult.byteSegments;
        if (byteSegments != null) {
            result.putMetadata(MetadataType.BYTE_SEGMENTS, byteSegments);
        }

        String ecLevel = decoderResult.ecLevel;
        if (ecLevel != null) {
            result.putMetadata(MetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        // Structured-append data is added only when both the parity and the sequence number are
        // non-negative.
        if (decoderResult.parity >= 0 && decoderResult.sequenceNumber >= 0) {
            result.putMetadata(MetadataType.STRUCTURED_APPEND_SEQUENCE, Integer.valueOf(decoderResult.sequenceNumber));
            result.putMetadata(MetadataType.STRUCTURED_APPEND_PARITY, Integer.valueOf(decoderResult.parity));
        }

        return result;
    }
}
