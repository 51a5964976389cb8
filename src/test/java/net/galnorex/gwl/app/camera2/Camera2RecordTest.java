/*
 * Exercises the camera2 capture screen under Robolectric, from the page's camera2Take command
 * through stills, hold-to-record, pinch zoom and the finish screen, back to the script main runs.
 * setUp registers a front camera 0 and a back camera 1 with fixed characteristics, and take opens
 * the screen and gives its TextureView a surface. touch and pinch feed the record button and the
 * preview. shoot delivers a real JPEG to the app's ImageReader listener through the JpegReader
 * shadow, whose static jpeg must be set before the listener runs. answer clicks a finish-screen
 * button and returns its result to the camera screen.
 */
package net.galnorex.gwl.app.camera2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.*;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.Pages;
import net.galnorex.gwl.app.R;

import camerarecord.AfResetCallback;
import camerarecord.CameraRecordConstants;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Camera2RecordTest.JpegReader.class)
public class Camera2RecordTest {
    /** Robolectric's camera sends no frame to an ImageReader, so the reader hands the app's listener the test's JPEG. */
    @Implements(value = ImageReader.class, callNativeMethodsByDefault = true)
    public static class JpegReader extends ShadowNativeImageReader {
        /**
         * The bytes that the next acquired Image hands out; shoot sets them before each delivery,
         * and they are shared by all tests in the class.
         */
        static byte[] jpeg;

        /**
         * Every acquired image has a single plane whose buffer wraps jpeg. Sizes, strides and
         * timestamp are all 0 and close does nothing, so the app can only get the picture from the
         * bytes.
         */
        @Implementation
        protected Image acquireNextImage() {
            return new Image() {
                public int getFormat() { return 0x100; }
                public int getWidth() { return 0; }
                public int getHeight() { return 0; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public void close() { }
                public Plane[] getPlanes() {
                    return new Plane[]{new Plane() {
                        public int getRowStride() { return 0; }
                        public int getPixelStride() { return 0; }
                        public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
                    }};
                }
            };
        }
    }

    private MainActivity main;
    /**
     * main's start of the camera screen; its intent is reused to return the camera's result to
     * main.
     */
    private IntentForResult request;
    private Camera2RecordActivity camera;

    /**
     * Characteristics for one lens with the given facing and sensor orientation. It offers two
     * output sizes, 1280x720 and 1600x1200, and a max digital zoom of 4. Zoom crop regions are
     * measured against its 4000x3000 active array.
     */
    static CameraCharacteristics lens(int facing, int sensor) {
        CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(ch);
        StreamConfiguration[] sizes = {new StreamConfiguration(0x22, 1280, 720, false), new StreamConfiguration(0x21, 1600, 1200, false)};
        StreamConfigurationDuration[] no = {};
        // Only the two sizes are listed; every duration list is empty and the other arrays are
        // null.
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(sizes, no, no,
                null, null, null, null, null, null, null, null, null, null, null, null, new HighSpeedVideoConfiguration[0], null, false));
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, sensor);
        s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        return ch;
    }

    @Before
    public void setUp() {
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraManager manager = MyApplication.instance.getSystemService(CameraManager.class);
        // Camera 0 is a front lens mounted at 270 and camera 1 a back lens at 90; the orientation
        // cases below rely on these values.
        shadowOf(manager).addCamera("0", lens(CameraCharacteristics.LENS_FACING_FRONT, 270));
        shadowOf(manager).addCamera("1", lens(CameraCharacteristics.LENS_FACING_BACK, 90));
    }

    /** The page's camera2Take; Robolectric's TextureView gets its surface by hand. */
    private void take(String mode) {
        main = Pages.main();
        // Id 7 and the 400x300 size come back in the page callback. Mode 1 takes stills only,
        // while mode 0 also records on a long press.
        Pages.bridge(main).js2app("camera2Take", "id=7&w=400&h=300&q=80&d=0&s=0&mode=" + mode);
        Pages.idle();
        request = shadowOf(main).getNextStartedActivityForResult();
        camera = Pages.open(Camera2RecordActivity.class, request.intent);
        camera.textureView.setSurfaceTexture(new SurfaceTexture(0));
        // The surface is announced as 720x1280, in portrait.
        camera.onSurfaceTextureAvailable(camera.textureView.getSurfaceTexture(), 720, 1280);
        Pages.idle();
    }

    /**
     * Sends one event to the record button, then moves the main looper clock on by thenMillis so
     * delayed work due by then runs (a long press or the end of a recording).
     */
    private void touch(int action, long thenMillis) {
        camera.recordButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMillis));
    }

    /**
     * Two pointers, id 0 at x 0 and id 1 at x spacing, so the distance between the fingers equals
     * spacing. Successive calls zoom according to how that distance changes.
     */
    private void pinch(float spacing) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        p[1].id = 1;
        c[1].x = spacing;
        camera.textureView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A tap, then the app's own ImageReader listener with a real 1600x1200 JPEG; gives the finish screen's start. */
    private IntentForResult shoot() {
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 0);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JpegReader.jpeg = jpeg.toByteArray();
        // The listener is read from ImageReader's private mListener field and called by hand,
        // since no frame ever arrives.
        ImageReader.OnImageAvailableListener saver = ReflectionHelpers.getField(camera.imageReader, "mListener");
        saver.onImageAvailable(camera.imageReader);
        Pages.idle();
        // Request code 1 is the finish screen.
        IntentForResult finish = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(1, finish.requestCode);
        return finish;
    }

    /**
     * Opens the finish screen with the camera's intent, clicks the button and returns the finish
     * screen's result code, with no data, to the camera screen. The return value is that same
     * code.
     */
    private int answer(IntentForResult finish, int button) {
        Camera2RecordFinishActivity done = Pages.open(Camera2RecordFinishActivity.class, finish.intent);
        done.findViewById(button).performClick();
        shadowOf(camera).receiveResult(finish.intent, shadowOf(done).getResultCode(), null);
        return shadowOf(done).getResultCode();
    }

    @Test
    public void confirmedPhotoReachesCallbackCamera2() {
        take("1");
        answer(shoot(), R.id.record_finish_ok);
        shadowOf(main).receiveResult(request.intent, shadowOf(camera).getResultCode(), null);
        // Splitting on quotes breaks javascript:callback_camera2('7','400','300','…') into pieces
        // where 1, 3 and 5 are the values and 7 is the Base64 image, so the joined check reads
        // javascript:callback_camera2(7400300.
        String[] call = Pages.lastScript(main).split("'");
        assertEquals("javascript:callback_camera2(7400300", call[0] + call[1] + call[3] + call[5]);
        Bitmap sent = BitmapFactory.decodeByteArray(Base64.decode(call[7], 0), 0, Base64.decode(call[7], 0).length);
        // Comparing the area accepts the photo whether it arrives as 400x300 or 300x400.
        assertEquals(400 * 300, sent.getWidth() * sent.getHeight());
    }

    @Test
    public void captureOrientationFollowsLensSensorAndDeviceAngle() throws Exception {
        take("1");
        assertEquals(CameraCharacteristics.LENS_FACING_BACK, (int) camera.characteristics.get(CameraCharacteristics.LENS_FACING));
        CameraManager manager = MyApplication.instance.getSystemService(CameraManager.class);
        // {camera id (0 front 270, 1 back 90), device angle (-1 unknown), expected}
        int[][] cases = {{1, 0, 90}, {1, 80, 180}, {1, -1, 0}, {0, 90, 180}, {0, 350, 270}, {0, 181, 90}};
        for (int[] c : cases) {
            camera.characteristics = manager.getCameraCharacteristics(String.valueOf(c[0]));
            camera.deviceOrientation = c[1];
            // A tap is what sets captureOrientation, so each case needs its own tap.
            touch(MotionEvent.ACTION_DOWN, 100);
            touch(MotionEvent.ACTION_UP, 0);
            assertEquals(c[2], camera.captureOrientation);
        }
    }

    @Test
    public void pinchStepsTheZoomAndItsCropRegion() {
        take("1");
        pinch(100);
        // The first pinch only sets the baseline spacing, so nothing is zoomed yet.
        assertNull(camera.zoomRect);
        pinch(200);
        // Widening to 200 zooms in: the crop stays centred on (2000, 1500) of the 4000x3000 array,
        // 76 in from each side across and 56 down, and the preview builder carries the same rect.
        assertEquals(new Rect(76, 56, 3924, 2944), camera.previewRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION));
        pinch(150);
        pinch(100);
        // Narrowing back to 100 zooms out to a wider crop, 36 and 28 in.
        assertEquals(new Rect(36, 28, 3964, 2972), camera.zoomRect);
        for (int spacing = 200; spacing < 800; spacing += 10) {
            pinch(spacing);
        }
        // After a long widening sweep the crop is 880x680, still centred on (2000, 1500).
        assertEquals(new Rect(1560, 1160, 2440, 1840), camera.zoomRect);
    }

    @Test
    public void afterAStillThePreviewGoesOnZoomedWithFlashOff() {
        take("1");
        pinch(100);
        pinch(200);
        camera.flashOn = true;
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 0);
        // The step that follows a still is run by hand with null request and result. The preview
        // it resumes must keep the zoom crop and have flash off even though flashOn is set.
        new AfResetCallback(camera).onCaptureCompleted(camera.captureSession, null, null);
        assertEquals(new Rect(76, 56, 3924, 2944), camera.previewRequest.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) camera.previewRequest.get(CaptureRequest.FLASH_MODE));
    }

    @Test
    public void holdRecordsWithProgressUnlessPhotoOnlyTapTakesAStill() {
        take("0");
        camera.deviceOrientation = 0;
        // 499 ms is just short of a long press, so the release counts as a tap. It takes a still
        // at 90 (back lens, angle 0) and makes no recorder.
        touch(MotionEvent.ACTION_DOWN, 499);
        touch(MotionEvent.ACTION_UP, 1000);
        assertEquals(90, camera.captureOrientation);
        assertNull(camera.mediaRecorder);
        // Holding for 500 ms reaches the long press, which starts recording with the progress view
        // running.
        touch(MotionEvent.ACTION_DOWN, 500);
        assertTrue(camera.longPressed && camera.progressView.running);
        // Recording stops 200 ms after release: the recorder is still there at 199 ms and gone one
        // millisecond later, with progress stopped and a capture session back for the preview.
        touch(MotionEvent.ACTION_UP, 199);
        assertNotNull(camera.mediaRecorder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNull(camera.mediaRecorder);
        assertFalse(camera.progressView.running);
        assertNotNull(camera.captureSession);
        camera.findViewById(R.id.camera2_flash).performClick();
        assertTrue(camera.flashOn);

        // take opens a new main and camera. In mode 1 the same long press is seen, but nothing is
        // recorded.
        take("1");
        touch(MotionEvent.ACTION_DOWN, 500);
        assertTrue(camera.longPressed);
        assertNull(camera.mediaRecorder);
    }

    @Test
    public void finishScreenOkKeepsTheUprightPhotoCancelDeletesIt() {
        take("1");
        camera.deviceOrientation = 0;
        IntentForResult finish = shoot();
        // The finish screen gets rotation 90 for the back lens held at angle 0.
        assertEquals(90, finish.intent.getIntExtra("rotation", -1));
        // Cancel returns 0 and deletes the saved file, leaving the camera open for another shot.
        assertEquals(0, answer(finish, R.id.record_finish_cancel));
        assertFalse(new File(finish.intent.getStringExtra(CameraRecordConstants.picPathExtraKey)).exists());
        assertFalse(camera.isFinishing());
        finish = shoot();
        // OK returns -1 and keeps the file turned upright: the 1600x1200 shot, turned a quarter,
        // is 1200 wide, and the camera screen then finishes.
        assertEquals(-1, answer(finish, R.id.record_finish_ok));
        Bitmap kept = BitmapFactory.decodeFile(finish.intent.getStringExtra(CameraRecordConstants.picPathExtraKey));
        assertEquals(1200, kept.getWidth());
        assertTrue(camera.isFinishing());
    }
}
