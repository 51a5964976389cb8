/*
 * Runs the face-liveness screen on a simulated front camera under Robolectric. start registers a
 * camera whose characteristics offer a 640x480 stream and opens the screen with a texture ready.
 * run then feeds the screen's ImageReader listener the same synthetic YUV frame until the screen
 * finishes or 100 frames pass. The Frames shadow returns the test's image from acquireNextImage,
 * and Sessions gives capture sessions a looper handler. The tests cover the result passed back to
 * the main page, the camera and volume receiver after pause and resume, how the extras c, e, r and
 * w shape actions, images and recording, and the timeout alert.
 */
package com.baidu.aip.fp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Range;
import android.view.Surface;

import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.idl.face.platform.ui.utils.CameraUtilsTest.Yuv;
import com.baidu.idl.face.platform.ui.utils.VolumeUtils;

import androidx.test.platform.app.InstrumentationRegistry;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.Pages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {OfflineFaceLiveness2ActivityTest.Frames.class, OfflineFaceLiveness2ActivityTest.Sessions.class})
public class OfflineFaceLiveness2ActivityTest {

    /** Robolectric's ImageReader gets no camera frames: the screen's own listener is handed the test's YUV frames. */
    @Implements(ImageReader.class)
    public static class Frames extends ShadowImageReader {
        /**
         * Static, so run can set it before each listener call; the shadow returns whatever it
         * holds at that moment.
         */
        static Image next;

        @Implementation
        protected Image acquireNextImage() {
            return next;
        }
    }

    /** With a null handler Android runs the session callback on the caller's looper; Robolectric's camera needs one. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class Sessions extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                            Handler handler) throws CameraAccessException {
            // A handler that is passed in is kept; only a null one is replaced by one on the
            // current looper.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Opens the screen on a 640x480 front camera with its texture available. */
    private static OfflineFaceLiveness2Activity start(Intent intent) {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(ch);
        // A front lens with sensor orientation 270 and a 15 to 30 fps range.
        c.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        c.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30)});
        // One output stream of 640x480, with empty arrays for every other configuration list.
        StreamConfiguration[] s = {new StreamConfiguration(0x22, 640, 480, false)};
        StreamConfiguration[] n = {};
        StreamConfigurationDuration[] d = {};
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(s, d, d, n, d, d,
                n, d, d, n, d, d, n, d, d, new HighSpeedVideoConfiguration[0], null, false));
        // Registered with the CameraManager under id "1".
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("1", ch);

        OfflineFaceLiveness2Activity face = Pages.open(OfflineFaceLiveness2Activity.class, intent);
        // The screen gets the texture both on its view and through the callback, with a 240x360
        // size.
        SurfaceTexture texture = new SurfaceTexture(0);
        face.mTextureView.setSurfaceTexture(texture);
        face.onSurfaceTextureAvailable(texture, 240, 360);
        // Runs the queued work before the screen is returned, so a test starts after the camera
        // steps have been processed.
        Pages.idle();
        return face;
    }

    /** Opens the screen as start does and gives its frame listener YUV frames until it finishes. */
    private static OfflineFaceLiveness2Activity run(Intent intent) {
        OfflineFaceLiveness2Activity face = start(intent);
        // An NV21 frame is 640*480 luma bytes plus half as many chroma bytes, 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            // Luma is a horizontal ramp, i % 640 * 255 / 640, so column 0 is 0 and column 639 is
            // 254; chroma is 128, giving a grey frame.
            nv21[i] = (byte) (i < 640 * 480 ? i % 640 * 255 / 640 : 128);
        }
        // At most 100 frames, so a screen that never finishes cannot hang the test.
        for (int i = 0; i < 100 && !face.isFinishing(); i++) {
            Frames.next = Yuv.of(nv21, 640, 480);
            ((ImageReader.OnImageAvailableListener) ReflectionHelpers.getField(face.imageReader, "mListener"))
                    .onImageAvailable(face.imageReader);
        }
        return face;
    }

    @Test
    public void liveFace2AnswersCallbackLiveFace() {
        MainActivity main = Pages.main();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera granted, the liveFace2 command opens the screen for result with request
        // code 127.
        Pages.bridge(main).js2app("liveFace2", "id=7&w=300&e=12&r=0");
        Pages.idle();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(127, started.requestCode);
        OfflineFaceLiveness2Activity face = run(started.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(face).getResultCode());

        // Handing the screen's result back to main makes it run the callback script.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(face).getResultIntent());
        // Splitting on quotes puts the quoted arguments at the odd indexes: the id 7, 300 twice,
        // the Base64 JPEG and a 14-digit value.
        String[] args = Pages.lastScript(main).split("'");
        assertEquals(Arrays.asList("javascript:callback_liveFace(", "7", "300", "300"),
                Arrays.asList(args[0], args[1], args[3], args[5]));
        // The decoded best image must be 300x300, the w the command carried.
        byte[] jpeg = Base64.decode(args[7], Base64.DEFAULT);
        Bitmap best = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(300, best.getWidth());
        assertEquals(300, best.getHeight());
        assertTrue(args[9].matches("\\d{14}"));
    }

    private static void pauseAndResume(Activity activity) {
        // Pause then resume through the instrumentation, then run the queued work.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        Pages.idle();
    }

    @Test
    public void aPauseAndResumeOpensTheCameraAgain() {
        // With r "0", a camera device and an image reader must exist again after resuming.
        OfflineFaceLiveness2Activity face = start(new Intent().putExtra("r", "0"));
        pauseAndResume(face);
        assertNotNull(face.mCameraDevice);
        assertNotNull(face.imageReader);
    }

    @Test
    public void aPauseAndResumeKeepsOneVolumeReceiver() {
        // Opened without start's camera setup, since only the receiver count matters here.
        OfflineFaceLiveness2Activity face = Pages.open(OfflineFaceLiveness2Activity.class, new Intent());
        pauseAndResume(face);
        int receivers = 0;
        // Counts registered receivers for the volume action; a count of 2 would mean resume added
        // one while the first was still registered.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receivers += w.intentFilter.hasAction(VolumeUtils.VOLUME_CHANGED_ACTION) ? 1 : 0;
        }
        assertEquals(1, receivers);
    }

    @Test
    public void resultListsTheActionsOfEThenBestImageAtTheCropSizeOfW() {
        // "1526x" for e, 2 for c, 120 for w and 0 for r.
        Intent intent = new Intent().putExtra("e", "1526x").putExtra("c", "2").putExtra("w", "120").putExtra("r", "0");
        Intent result = shadowOf(run(intent)).getResultIntent();
        List<String> keys = new ArrayList<>();
        for (String image : result.getStringArrayListExtra("images")) {
            // Each entry is a key and a file path joined by "$", which must be escaped because it
            // is a regex anchor.
            String[] parts = image.split("\\$");
            keys.add(parts[0]);
            assertEquals(120, BitmapFactory.decodeFile(parts[1]).getWidth());
        }
        // The action images come first, in the order e gives, then the best image.
        assertEquals(Arrays.asList("Mouth", "HeadLeft", "Eye", "HeadRight", "bestImage0"), keys);
        // With r "0", the result carries no recording.
        assertFalse(result.hasExtra("recordFile"));
    }

    @Test
    public void cPicksRandomActionsAndRecordingIsOnUnlessR0() {
        OfflineFaceLiveness2Activity face = Pages.open(OfflineFaceLiveness2Activity.class, new Intent().putExtra("c", "3"));
        // The liveness list is read back from the SDK's shared config after the screen has set it.
        List<LivenessTypeEnum> types = FaceSDKManager.getInstance().getFaceConfig().getLivenessTypeList();
        // c "3" must give three distinct actions; without r, recording is on, to a file in the
        // temp directory named record_ plus 17 digits plus .mp4.
        assertEquals(3, new HashSet<>(types).size());
        assertTrue(face.needRecord);
        assertEquals(MyApplication.instance.getTempDir(), face.recordFile.getParent());
        assertTrue(face.recordFile.getName().matches("record_\\d{17}\\.mp4"));

        face = Pages.open(OfflineFaceLiveness2Activity.class, new Intent().putExtra("c", "8").putExtra("r", "0"));
        types = FaceSDKManager.getInstance().getFaceConfig().getLivenessTypeList();
        assertEquals(8, types.size());
        // With c "8", the list holds eight entries and the test expects the first six to all
        // differ.
        assertEquals(6, new HashSet<>(types.subList(0, 6)).size());
        assertFalse(face.needRecord);
    }

    @Test
    public void timeoutStatusesShowTheAlert() {
        OfflineFaceLiveness2Activity face = Pages.open(OfflineFaceLiveness2Activity.class, new Intent());
        // A status that is not a timeout shows no alert.
        face.onLivenessCompletion(FaceStatusEnum.Detect_DataNotReady, "", new HashMap<String, String>());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (FaceStatusEnum status : new FaceStatusEnum[]{FaceStatusEnum.Error_DetectTimeout,
                FaceStatusEnum.Error_LivenessTimeout, FaceStatusEnum.Error_Timeout}) {
            face.onLivenessCompletion(status, "", new HashMap<String, String>());
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("检测采集超时", shadowOf(alert).getMessage().toString());
            // Clearing the newest alert makes each pass check a dialog of its own.
            ShadowAlertDialog.reset();
        }
        // The alerts alone do not close the screen; pressing the positive button does.
        assertFalse(face.isFinishing());
        face.onLivenessCompletion(FaceStatusEnum.Error_Timeout, "", new HashMap<String, String>());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pages.idle();
        assertTrue(face.isFinishing());
    }
}
