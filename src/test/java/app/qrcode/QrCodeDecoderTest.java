/*
 * Checks QrCodeDecoder against QR images drawn in memory. encode makes a UTF-8 QR matrix of TEXT
 * with no margin. render draws it into a square bitmap at SCALE pixels per module, optionally
 * turned about the centre. The decoder must read TEXT back both with the PURE_BARCODE hint and by
 * finding the code inside a larger image.
 */
package app.qrcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class QrCodeDecoderTest {
    private static final String TEXT = "https://example.org/qr?id=42 二维码";
    private static final int SCALE = 4;

    private static BitMatrix encode() throws Exception {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 0);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Passing 0 for width and height gets the matrix at one bit per module.
        return new QRCodeWriter().encode(TEXT, BarcodeFormat.QR_CODE, 0, 0, hints);
    }

    private static BinaryBitmap render(BitMatrix qr, int size, double degrees) {
        double half = qr.getWidth() * SCALE / 2.0;
        double cos = Math.cos(Math.toRadians(degrees));
        double sin = Math.sin(Math.toRadians(degrees));
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Each pixel centre is turned back by degrees and divided by SCALE to find its
                // module: with size equal to the code's width times SCALE and 0 degrees, pixel x
                // lands in module floor((x + 0.5) / 4), a 4x4 block per module.
                double dx = x + 0.5 - size / 2.0;
                double dy = y + 0.5 - size / 2.0;
                int mx = (int) Math.floor((dx * cos + dy * sin + half) / SCALE);
                int my = (int) Math.floor((dy * cos - dx * sin + half) / SCALE);
                // Pixels that map outside the matrix stay white, which forms the quiet zone.
                boolean dark = mx >= 0 && my >= 0 && mx < qr.getWidth() && my < qr.getHeight() && qr.get(mx, my);
                pixels[y * size + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
    }

    @Test
    public void decodesPureBarcode() throws Exception {
        BitMatrix qr = encode();
        BinaryBitmap tight = render(qr, qr.getWidth() * SCALE, 0);
        assertEquals(TEXT, new QrCodeDecoder().decode(tight,
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
    }

    @Test
    public void detectsCodeInQuietZoneUprightAndRotated() throws Exception {
        BitMatrix qr = encode();
        // Turned 30 degrees, the code spans about 1.366 of its width (cos 30 plus sin 30), which
        // fits within the 1.4 factor, and the 80 extra pixels leave a white border.
        int size = (int) (qr.getWidth() * SCALE * 1.4) + 80;
        assertEquals(TEXT, new QrCodeDecoder().decode(render(qr, size, 0)).getText());
        assertEquals(TEXT, new QrCodeDecoder().decode(render(qr, size, 30)).getText());
    }
}
