/*
 * Stand-in for the closed VIN OCR SDK, which is not served anywhere. It reads no printed text: it
 * decodes a barcode in the frame with zxing (VIN labels carry Code 39 or Data Matrix) and accepts
 * it when it is 17 valid VIN characters; anything else is "not found". It holds no licence: like the
 * SDK without one, initKernal answers NOT_ACTIVATED and nothing is recognized. Only a test may set
 * activated.
 */
package com.minovel.vin;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class VINAPI {
    private static final String VIN_PATTERN = "[0-9A-HJ-NPR-Z]{17}";
    public static final int NOT_ACTIVATED = 1;

    public static volatile boolean activated;

    private static VINAPI instance;

    private final MultiFormatReader reader = new MultiFormatReader();
    private int recogParam;
    private String result = "";

    public static synchronized VINAPI getInstance() {
        if (instance == null) {
            instance = new VINAPI();
        }
        return instance;
    }

    private VINAPI() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** Starts the engine; 0 means ready. */
    public int initKernal(Context context) {
        return activated ? 0 : NOT_ACTIVATED;
    }

    public void VinSetRecogParam(int param) {
        recogParam = param;
    }

    /** The whole frame is searched, so the region of interest is not needed. */
    public void VinSetROI(int[] roi, int width, int height) {
    }

    /**
     * Returns 0 and puts the VIN into out when one is found, else 1. In mode 1 (vertical) the VIN
     * runs along the frame's y axis, so the luma plane is turned 90 degrees first.
     */
    public synchronized int VinRecognizeNV21Android(byte[] nv21, int width, int height, char[] out, int outLen,
                                                    int[] ret, int mode) {
        if (!activated) {
            return NOT_ACTIVATED;
        }
        byte[] luma = nv21;
        int w = width;
        int h = height;
        if (mode == 1) {
            luma = new byte[width * height];
            for (int y = 0; y < width; y++) {
                for (int x = 0; x < height; x++) {
                    luma[y * height + x] = nv21[(height - 1 - x) * width + y];
                }
            }
            w = height;
            h = width;
        }
        try {
            String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luma, w, h, 0, 0, w, h, false)))).getText();
            if (text.matches(VIN_PATTERN)) {
                result = text;
                text.getChars(0, Math.min(text.length(), outLen), out, 0);
                return 0;
            }
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            reader.reset();
        }
        return 1;
    }

    public String VinGetResult() {
        return result;
    }
}
