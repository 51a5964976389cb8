/*
 * Renders a MaxiCode symbol with Okapi Barcode into a Java2D image, turns its pixels into a ZXing
 * BinaryBitmap, and checks that MaxiCodeReader decodes it only with the PURE_BARCODE hint.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Collections;

import org.junit.Test;

import uk.org.okapibarcode.backend.MaxiCode;
import uk.org.okapibarcode.graphics.Color;
import uk.org.okapibarcode.output.Java2DRenderer;

public class MaxiCodeReaderTest {

    @Test
    public void readsPureMaxiCodeOnlyWithHint() throws Exception {
        // Java2D must run without a display on a test machine.
        System.setProperty("java.awt.headless", "true");
        MaxiCode mc = new MaxiCode();
        mc.setMode(4);
        // With no quiet zone the symbol fills the whole image edge to edge, which is what the
        // pure-barcode hint describes.
        mc.setQuietZoneHorizontal(0);
        mc.setQuietZoneVertical(0);
        mc.setContent("MAXI 12345 test");
        // Ten pixels per module, matching the renderer's magnification of 10 below.
        BufferedImage img = new BufferedImage(mc.getWidth() * 10, mc.getHeight() * 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        new Java2DRenderer(g, 10, Color.WHITE, Color.BLACK).render(mc);
        g.dispose();
        int w = img.getWidth();
        int h = img.getHeight();
        // getRGB reads the whole image row by row with stride w, the layout RGBLuminanceSource
        // expects.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w))));

        MaxiCodeReader reader = new MaxiCodeReader();
        assertEquals("MAXI 12345 test",
                reader.decode(bitmap, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
        try {
            // The same image without the hint must fail with NotFoundException; any other result
            // reaches fail().
            reader.decode(bitmap);
            fail();
        } catch (NotFoundException expected) {
        }
    }
}
