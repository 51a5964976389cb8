/*
 * Drives the barcode scanner screen under Robolectric, starting from the page bridge's scanBarcode
 * call and ending with the script the main screen runs. open asks the bridge to scan, opens the
 * activity that main started for a result, and announces its surface. show draws a code into a
 * frame at the camera's resolution, hands the frame to the preview callback, and waits until the
 * screen finishes or asks for another frame. Most tests then hand the scan's result intent back to
 * main and check the javascript it produced. Shadows replace YuvImage's JPEG output with the
 * frame's luma and make every camera open fail.
 */
package net.galnorex.gwl.app.barcode;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import appserver.AppServer;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.Pages;
import net.galnorex.gwl.app.R;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {
    /**
     * The page screen, built fresh for each test; scan results are handed back to it.
     */
    private MainActivity main;
    /**
     * The request that open last took from main; tests reuse its intent when they return the
     * scan's result, so each open call replaces it.
     */
    private IntentForResult started;

    @Before
    public void setUp() {
        // Camera permission is granted before the main screen exists, so it is already in place
        // when the scanner opens the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Pages.main();
    }

    /**
     * The four arguments go straight to the bridge. Type picks what is read (1, 2 or 3 on the
     * phone, 4 through the server). Pattern is a regex the text must match. Tips is the text shown
     * in resultText. An empty callback gives callback('scanBarcode', …), while a name such as
     * onScan is called directly.
     */
    private BarcodeActivity open(int type, String pattern, String tips, String callback) {
        Pages.bridge(main).scanBarcode(type, pattern, tips, callback);
        // Idling lets the bridge's posted work start the scanner before the test reads the started
        // request.
        Pages.idle();
        // Only the next pending request is taken, so each call uses up the one that scanBarcode
        // has just started.
        started = shadowOf(main).getNextStartedActivityForResult();
        BarcodeActivity scan = Pages.open(BarcodeActivity.class, started.intent);
        // Robolectric's SurfaceView never creates a surface, so the test announces it.
        scan.surfaceCreated(scan.surfaceView.getHolder());
        return scan;
    }

    // Robolectric's camera sends no frames: the test hands the preview callback one, then waits until the decode
    // thread's answer has finished the screen or armed the callback for the next frame.
    private static void show(BarcodeActivity scan, String text, BarcodeFormat format) throws Exception {
        show(scan, text, format, 160);
    }

    /**
     * Width is the code's target width in frame pixels, and the scale per matrix cell is width
     * divided by the matrix width, never below 1. A matrix 40 wide at width 160 gets 4 pixels per
     * cell, and one wider than width gets 1.
     */
    private static void show(BarcodeActivity scan, String text, BarcodeFormat format, int width) throws Exception {
        // Null text gives a 1x1 empty matrix, which yields a frame with no code in it (used for
        // the blank case). Passing width 0 leaves the writer its own narrowest width at a height
        // of 40.
        BitMatrix code = text == null ? new BitMatrix(1) : new MultiFormatWriter().encode(text, format, 0, 40);
        // The frame is built at the resolution the camera configuration chose, so the callback
        // gets a buffer of the size it expects.
        Point size = scan.cameraManager.configManager.cameraResolution;
        byte[] frame = Pages.portraitFrame(code, Math.max(1, width / code.getWidth()), size.x, size.y);
        // Delivers the frame through the camera's registered preview callback as if the camera had
        // produced it.
        shadowOf(scan.cameraManager.camera).invokePreviewCallback(frame);
        // The wait ends when the screen is finishing (a code was accepted) or when callbackHandler
        // is set again, which is taken as the request for the next frame. Otherwise it gives up
        // after 500 rounds of 10 ms, about 5 s. Each round idles the main looper so the decode
        // thread's posted answer can run.
        for (int i = 0; i < 500 && !scan.isFinishing() && scan.cameraManager.previewCallback.callbackHandler == null;
                i++) {
            Thread.sleep(10);
            Pages.idle();
        }
    }

    @Test
    public void scanBarcodeSendsTheCodeToThePage() throws Exception {
        // The flash feature is declared before open so the flash button finds a torch to switch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        BarcodeActivity scan = open(2, "", "对准二维码", "");
        assertEquals("对准二维码", scan.resultText.getText().toString());
        scan.findViewById(R.id.flashBtn).performClick();
        assertEquals("torch", scan.cameraManager.camera.getParameters().getFlashMode());

        show(scan, "GWL-2024/0815", BarcodeFormat.QR_CODE);
        assertEquals(RESULT_OK, shadowOf(scan).getResultCode());
        // A tone is played when a code is read.
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        // Returns the scan's result intent to main as if the scan screen had finished, which makes
        // main run the page script.
        shadowOf(main).receiveResult(started.intent, RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("javascript:callback('scanBarcode','GWL-2024/0815')", Pages.lastScript(main));
    }

    @Test
    public void scannedTextReachesThePageAsWritten() throws Exception {
        BarcodeActivity scan = open(2, "", "", "");
        show(scan, "https://x.example/?q=a%20b", BarcodeFormat.QR_CODE);
        shadowOf(main).receiveResult(started.intent, RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("javascript:callback('scanBarcode','https://x.example/?q=a\\u002520b')", Pages.lastScript(main));
    }

    @Test
    public void blankOrMismatchedFramesAskForTheNextOne() throws Exception {
        // The pattern is a six-digit regex, so ABC123 is turned down and 202408 is accepted.
        BarcodeActivity scan = open(2, "\\d{6}", "", "");
        // A frame with no code decodes to nothing, and the screen stays open.
        show(scan, null, null);
        assertFalse(scan.isFinishing());
        show(scan, "ABC123", BarcodeFormat.QR_CODE);
        assertFalse(scan.isFinishing());
        show(scan, "202408", BarcodeFormat.QR_CODE);
        // The accepted text comes back as the result intent's action.
        assertEquals("202408", shadowOf(scan).getResultIntent().getAction());
    }

    @Test
    public void theTypeChoosesWhatIsRead() throws Exception {
        BarcodeActivity oneD = open(1, "", "", "");
        // Type 1 ignores a QR code and accepts the same text as Code 128; type 3 reads Data
        // Matrix.
        show(oneD, "GWL0815", BarcodeFormat.QR_CODE);
        assertFalse(oneD.isFinishing());
        show(oneD, "GWL0815", BarcodeFormat.CODE_128);
        assertEquals("GWL0815", shadowOf(oneD).getResultIntent().getAction());

        BarcodeActivity matrix = open(3, "", "", "");
        show(matrix, "GWL0815", BarcodeFormat.DATA_MATRIX);
        assertEquals("GWL0815", shadowOf(matrix).getResultIntent().getAction());

        // Type 4 decodes nothing on the phone; it posts frames to the server after a start delay.
        BarcodeActivity remote = open(4, "", "", "");
        // With empty tips, type 4 shows its own prompt in resultText.
        assertEquals("请将统一社会信用代码置于取景框内扫描", remote.resultText.getText().toString());
        show(remote, "GWL0815", BarcodeFormat.QR_CODE);
        // lastUploadTime is left as open set it, so the start delay has not passed and the frame
        // is not posted.
        assertFalse(remote.isFinishing());
    }

    /** Robolectric's YuvImage writes no JPEG; this one writes the luma of the area, which is all a code needs. */
    @Implements(YuvImage.class)
    public static class Jpeg {
        /**
         * The YuvImage being compressed; the shadow reads its raw bytes and width.
         */
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect area, int quality, OutputStream out) {
            Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < area.height(); y++) {
                for (int x = 0; x < area.width(); x++) {
                    // Only the Y plane is read, one byte per pixel in rows of image width. A pixel
                    // inside the area is at (top + y) * width + left + x, and & 0xff turns the
                    // signed byte into 0..255. For example, area left 10 and top 5 on a 640-wide
                    // image put the area's first pixel at 5*640+10 = 3210.
                    int luma = image.getYuvData()[(area.top + y) * image.getWidth() + area.left + x] & 0xff;
                    bitmap.setPixel(x, y, Color.rgb(luma, luma, luma));
                }
            }
            // The gray bitmap is encoded as a real JPEG at the requested quality, which needs the
            // NATIVE graphics mode the tests below set. The method returns compress's success
            // flag.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = Jpeg.class)
    public void type4TakesTheServersReadingOfTheFrame() throws Exception {
        AppServer server = new AppServer(0, "1.0", new byte[0]);
        // The scanner posts frames to MyApplication's serverUrl, so it is pointed at this server
        // before the screen opens.
        MyApplication.instance.serverUrl = server.url();
        // The finally block stops the server even when an assertion fails.
        try {
            BarcodeActivity scan = open(4, "", "", "");
            scan.cameraManager.lastUploadTime = 0; // past the start delay
            show(scan, "91350100M000100Y43", BarcodeFormat.QR_CODE, 60); // small enough for the code's narrow frame
            // The server's reading comes back as the result action, just like a local decode.
            assertEquals("91350100M000100Y43", shadowOf(scan).getResultIntent().getAction());
        } finally {
            server.stop();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = Jpeg.class, qualifiers = "land")
    public void type4SendsALandscapeFrameUnturned() throws Exception {
        AppServer server = new AppServer(0, "1.0", new byte[0]);
        MyApplication.instance.serverUrl = server.url();
        try {
            BarcodeActivity scan = open(4, "", "", "");
            scan.cameraManager.lastUploadTime = 0;
            show(scan, "91350100M000100Y43", BarcodeFormat.QR_CODE, 60);
            // The same server read must succeed with the screen in landscape.
            assertEquals("91350100M000100Y43", shadowOf(scan).getResultIntent().getAction());
        } finally {
            server.stop();
        }
    }

    /** A camera that another app holds: every open fails. */
    @Implements(Camera.class)
    public static class Busy extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Throwing from the static open makes every Camera.open in these tests fail.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = Busy.class)
    public void aBusyCameraIsReportedAsAnIOException() throws Exception {
        BarcodeActivity scan = open(2, "", "", "");
        try {
            // Calling openDriver directly lets its exception reach the test instead of the
            // screen's own handling; the RuntimeException from open must come out as an
            // IOException.
            scan.cameraManager.openDriver(scan.surfaceView.getHolder());
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    @Config(shadows = Busy.class)
    public void aBusyCameraIsToldToTheUser() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        open(2, "", "", "");
        // When the screen itself opens the camera, the failure is shown to the user as a toast.
        assertTrue(ShadowToast.showedToast("相机打开失败"));
    }

    @Test
    public void controlCharactersOrAQuoteAreSentBase64() throws Exception {
        // Each text runs through a fresh scanBarcode, and the result intent is built here with the
        // text as its action, the same shape the scan screen returns.
        for (String text : new String[] {"it's", "A\tB"}) {
            Pages.bridge(main).scanBarcode(2, "", "", "onScan");
            Pages.idle();
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, RESULT_OK,
                    new Intent(text));
            // Text with a quote or a tab is kept out of the script: the callback is called with no
            // arguments, and the text is stored under ret as UTF-8 Base64 without line wraps.
            assertEquals("javascript:onScan()", Pages.lastScript(main));
            assertEquals(Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP),
                    Pages.bridge(main).optAgs("ret"));
        }
    }
}
