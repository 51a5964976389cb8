/*
 * Drives the VIN scan screen from the page's `scanClsbdh` call all the way to the script the page
 * gets back. `setUp` opens the main screen, activates `VINAPI` and opens the scan activity from
 * the intent the bridge started. `show` feeds a rendered Code 39 frame to the camera preview
 * callback and polls until recognition ends. The static `VINAPI.activated` flag and
 * `NoPreview.last` are shared across tests, which is why `tearDown` resets the flag. Other tests
 * cover a missing licence, codes that are not VINs, preview failure, camera thread cleanup, the
 * flash and horizontal mode.
 */
package com.minovel.activity;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.minovel.view.VinCameraView;
import com.minovel.vin.VINAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.Pages;
import net.galnorex.gwl.app.R;

@RunWith(RobolectricTestRunner.class)
public class VinScanTest {
    /**
     * A 17-character VIN. The recognizer is expected to accept it and hand it back unchanged in
     * "vinResult".
     */
    private static final String VIN = "LSVAU2180N2183294";
    private MainActivity main;
    private IntentForResult started;
    private EtopScanVinActivity scan;

    @Before
    public void setUp() {
        // The permission is granted before any screen opens, so the scan screen finds camera
        // access already present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Pages.main();
        // The SDK stand-in holds no licence; the tests begin behind its activation check by activating it.
        VINAPI.activated = true;
        open();
    }

    @After
    public void tearDown() {
        // Resets the static flag so that later tests in the same JVM do not start out activated.
        VINAPI.activated = false;
    }

    /**
     * The bridge call only starts the scan screen for a result. Idling runs the queued start, and
     * the recorded intent is reused so the result can be routed back to main.
     */
    private void open() {
        Pages.bridge(main).scanClsbdh();
        Pages.idle();
        started = shadowOf(main).getNextStartedActivityForResult();
        scan = Pages.open(EtopScanVinActivity.class, started.intent);
        // Robolectric's SurfaceView never creates a surface, so the test announces it.
        scan.cameraView.surfaceCreated(scan.cameraView.getHolder());
    }

    // Robolectric's camera sends no frames: the test hands the view's preview callback one (the code as the portrait
    // screen shows it, or turned across when across is true) and waits for the recognition thread.
    private void show(String text, boolean across) throws Exception {
        VinCameraView view = scan.cameraView;
        // A width of 0 lets the writer use the code's own module count at one pixel each, and the
        // bars are 40 rows tall.
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_39, 0, 40);
        if (across) {
            // Turns the bars across the portrait screen, which is how the code looks to a reader
            // in horizontal mode.
            code.rotate90();
        }
        byte[] frame = Pages.portraitFrame(code, 1, view.previewWidth, view.previewHeight);
        shadowOf(view.camera).invokePreviewCallback(frame);
        // Polls every 10 ms for up to 500 tries, about 5 s, while `stopRecog` stays set and the
        // screen has not finished.
        for (int i = 0; i < 500 && view.stopRecog && !scan.isFinishing(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void scanClsbdhSendsTheVinToThePage() throws Exception {
        // A VIN read finishes the scan with RESULT_OK. Relaying that result to main must make the
        // page run `callback_clsbdh` with the VIN.
        show(VIN, false);
        assertEquals(RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(main).receiveResult(started.intent, RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("javascript:callback_clsbdh('scanClsbdh','" + VIN + "')", Pages.lastScript(main));
    }

    @Test
    public void withoutActivationTheScreenSaysSoAndReadsNoVin() throws Exception {
        // Cleared before the screen is reopened, so this second scan screen starts without
        // activation. `page` records main's last script so the test can later show that no new one
        // arrived.
        VINAPI.activated = false;
        String page = Pages.lastScript(main);
        open();
        // The cue text must start with the activation failure message and the `NOT_ACTIVATED`
        // code.
        assertTrue(scan.cueText.getText().toString().startsWith("OCR核心激活失败，ErrorCode:" + VINAPI.NOT_ACTIVATED));
        show(VIN, false);
        assertFalse(scan.isFinishing());
        assertNull(shadowOf(scan).getResultIntent());
        assertEquals(page, Pages.lastScript(main));
    }

    @Test
    public void aNonVinCodeKeepsScanning() throws Exception {
        // A Code 39 that is not a VIN must leave the screen open. A second frame with the VIN is
        // still read.
        show("GWL-0815", false);
        assertFalse(scan.isFinishing());
        show(VIN, false);
        assertEquals(VIN, shadowOf(scan).getResultIntent().getStringExtra("vinResult"));
    }

    /** A camera on which no preview will start, with or without the view's parameters. */
    @Implements(Camera.class)
    public static class NoPreview extends ShadowCamera {
        /**
         * Holds the shadow of the last camera that tried to start a preview, so the test can check
         * afterwards that it was released.
         */
        static ShadowCamera last;

        @Implementation
        protected void startPreview() {
            last = this;
            throw new RuntimeException("startPreview failed");
        }
    }

    @Test
    @Config(shadows = NoPreview.class)
    public void aCameraWhosePreviewFailsIsReleased() {
        // After `startPreview` throws, the view must hold no camera, and the camera it opened must
        // have been released.
        assertNull(scan.cameraView.camera);
        assertTrue(NoPreview.last.isReleased());
    }

    @Test
    @Config(shadows = NoPreview.class)
    public void theFlashSwitchWithoutACameraDoesNothing() {
        scan.findViewById(R.id.aevs_ll_flashlight).performClick();
        assertFalse(scan.flashOn);
    }

    /**
     * Counts live threads named "camera thread" across the whole JVM.
     */
    private static int cameraThreads() {
        int alive = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            alive += thread.getName().equals("camera thread") && thread.isAlive() ? 1 : 0;
        }
        return alive;
    }

    @Test
    public void aRecreatedSurfaceLeavesNoCameraThreadBehind() throws Exception {
        // The baseline leaves out camera threads that earlier tests left running.
        int before = cameraThreads();
        for (int i = 0; i < 3; i++) {
            scan.cameraView.surfaceDestroyed(scan.cameraView.getHolder());
            scan.cameraView.surfaceCreated(scan.cameraView.getHolder());
        }
        // Gives the threads from the three destroy and create rounds up to about 1 s to end before
        // counting them again.
        for (int i = 0; i < 100 && cameraThreads() > before; i++) {
            Thread.sleep(10);
        }
        assertTrue(cameraThreads() <= before);
    }

    @Test
    public void flashSwitchAndHorizontalMode() throws Exception {
        // Declaring the flash feature lets the switch put the camera into "torch" mode.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        scan.findViewById(R.id.aevs_ll_flashlight).performClick();
        assertEquals("torch", scan.cameraView.camera.getParameters().getFlashMode());
        scan.findViewById(R.id.sbmtc_tv).performClick();
        assertTrue(scan.recogParamOn);

        // The right title button switches to horizontal mode. An upright code is then not read,
        // while the same code turned across is read.
        scan.findViewById(R.id.etop_title_ib_right).performClick();
        assertEquals(View.VISIBLE, scan.horizontalScanline.getVisibility());
        show(VIN, false);
        assertFalse(scan.isFinishing());
        show(VIN, true);
        assertEquals(VIN, shadowOf(scan).getResultIntent().getStringExtra("vinResult"));
    }
}
