/*
 * Drives a Camera2 capture screen. openCamera picks the camera and the sizes and creates the
 * ImageReader; the device callback then calls startPreview, which builds a session holding both
 * the preview surface and the reader surface. A long press runs longPressRunnable, which can
 * replace that session with one that feeds a MediaRecorder, and startCapture stops the recording
 * and restores the photo session. onPause releases everything, and onResume or the texture
 * callback opens the camera again. Session, zoom and gesture state are public fields that the
 * listener classes constructed with this activity share.
 */
package net.galnorex.gwl.app.camera2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.GestureDetector;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.idl.face.platform.ui.utils.CameraUtils;

import java.io.File;
import java.util.Arrays;

import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.R;

import app.media.ResponseParams;
import camerarecord.PhotoSaveListener;
import camerarecord.PreviewTouchListener;
import camerarecord.RecordResultHandler;
import camerarecord.SessionErrorCallback;
import camerarecord.SessionStateCallback;
import camerarecord.ZoomPinchTouchListener;

/**
 * Camera2 screen of the camera2Take job: a tap takes a photo, which the finish screen confirms;
 * a long press records a video unless "mode" is "1". RESULT_OK only follows a confirmed photo.
 */
public class Camera2RecordActivity extends Activity implements TextureView.SurfaceTextureListener {
    /**
     * Set in onCreate to the most recently created instance.
     */
    public static Camera2RecordActivity instance;

    /**
     * A RecordResultHandler; camera device callbacks, image-available callbacks and session
     * callbacks are all delivered on it.
     */
    public Handler handler;
    public CaptureRequest.Builder previewRequestBuilder;
    public CaptureRequest previewRequest;
    public CameraCaptureSession captureSession;
    public boolean stopped;
    public String picturePath;
    public GestureDetector gestureDetector;
    public CameraCharacteristics characteristics;
    public float fingerSpacing;
    public int zoomLevel = 1;
    /**
     * The crop region is copied into every preview and record request, so the zoom level survives
     * a switch between sessions.
     */
    public Rect zoomRect;
    public boolean longPressed;
    public Runnable longPressRunnable;
    public View recordButton;
    public CameraDevice cameraDevice;
    public TextureView textureView;
    public Size previewSize;
    /**
     * Updated by orientationListener only while it is enabled; it stays ORIENTATION_UNKNOWN until
     * the first reading arrives.
     */
    public int deviceOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    public int captureOrientation;
    public ImageReader imageReader;
    public boolean flashOn;

    public ProgressView progressView;
    public boolean videoAllowed;
    public MediaRecorder mediaRecorder;
    public OrientationEventListener orientationListener;

    public final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // After a disconnect or an error the device is closed and cleared, so later calls to
            // startPreview and startRecording return early.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_camera2_record);
        ResponseParams args = (ResponseParams) getIntent().getSerializableExtra("ags");
        // Mode "1" turns off recording. The "ags" extra must be present, or the getValue call
        // throws NullPointerException.
        videoAllowed = !"1".equals(args.getValue("mode"));
        handler = new RecordResultHandler(this);
        textureView = (TextureView) findViewById(R.id.camera2_texture);
        progressView = (ProgressView) findViewById(R.id.camera2_progress);
        recordButton = findViewById(R.id.camera2_record);
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener());
        findViewById(R.id.camera2_root).setOnTouchListener(new PreviewTouchListener(this));
        textureView.setOnTouchListener(new ZoomPinchTouchListener(this));
        textureView.setSurfaceTextureListener(this);
        recordButton.setOnTouchListener(new RecordTouchListener(this));
        findViewById(R.id.camera2_flash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashOn = !flashOn;
                ((ImageView) v).setImageResource(flashOn ? R.drawable.flash1_on : R.drawable.flash1_off);
            }
        });
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                deviceOrientation = orientation;
            }
        };
        longPressRunnable = new Runnable() {
            @Override
            public void run() {
                longPressed = true;
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setDuration(100);
                animatorSet.setInterpolator(new LinearInterpolator());
                animatorSet.play(ObjectAnimator.ofFloat(recordButton, "scaleX", 1.0f, 1.3f))
                        .with(ObjectAnimator.ofFloat(recordButton, "scaleY", 1.0f, 1.3f));
                animatorSet.start();
                // Without video the press still counts as long and the button still grows, but
                // nothing is recorded.
                if (videoAllowed) {
                    startRecording();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        stopped = false;
        orientationListener.enable();
        // On first start the texture is not ready yet, so the camera opens from
        // onSurfaceTextureAvailable instead.
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        stopped = true;
        // The pending long press is removed before anything is released, so it cannot start a
        // recording on a camera that is closing.
        handler.removeCallbacks(longPressRunnable);
        orientationListener.disable();
        stopRecording();
        closeSession();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        super.onPause();
    }

    /**
     * The finish screen answers request 1: OK ends the job, anything else stays for a retake.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Opens the back camera (else the first one); preview and photo sizes are the smallest that
     * cover the view.
     */
    public void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            // With no camera, the method returns before any state changes.
            if (ids.length == 0) {
                return;
            }
            // The first id is the default when no camera faces back.
            String cameraId = ids[0];
            for (String id : ids) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Both sizes are chosen from the view's long and short sides; for example, a 1080x1920
            // view asks for at least 1920x1080.
            previewSize = CameraUtils.chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                    textureView.getWidth(), textureView.getHeight());
            Size jpegSize = CameraUtils.chooseOptimalSize(map.getOutputSizes(ImageFormat.JPEG),
                    textureView.getWidth(), textureView.getHeight());
            // A maxImages of 2 lets a second JPEG arrive while the first one is still held.
            imageReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(new PhotoSaveListener(this), handler);
            // The camera opens asynchronously, and stateCallback.onOpened continues with
            // startPreview.
            manager.openCamera(cameraId, stateCallback, handler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    public void startPreview() {
        // Both the device and the reader must exist; after onPause has cleared them this call does
        // nothing.
        if (cameraDevice == null || imageReader == null) {
            return;
        }
        try {
            Surface surface = previewSurface();
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            // The reader's surface is added to the session so that photos can be captured without
            // building a new one, while the preview request itself targets only the preview
            // surface.
            cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()),
                    new SessionStateCallback(this), handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public Surface previewSurface() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // The buffer is set to previewSize, the same size that startRecording gives the recorder.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        return new Surface(texture);
    }

    public void closeSession() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Records the preview with sound to VID_<timestamp>.mp4 in the temp folder.
     */
    public void startRecording() {
        if (cameraDevice == null || previewSize == null) {
            return;
        }
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(new File(MyApplication.instance.getTempDir(),
                    "VID_" + MyApplication.instance.getTimestamp() + ".mp4").getAbsolutePath());
            mediaRecorder.setVideoSize(previewSize.getWidth(), previewSize.getHeight());
            mediaRecorder.setVideoFrameRate(30);
            // The bit rate is 4 bits per pixel; for example, 1920x1080 gives 8294400 bits per
            // second.
            mediaRecorder.setVideoEncodingBitRate(previewSize.getWidth() * previewSize.getHeight() * 4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOrientationHint(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
            mediaRecorder.prepare();
        } catch (Exception e) {
            // On any setup failure the recorder is released and the method returns, and the photo
            // session stays in place.
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }
        try {
            // The photo session is closed because the recording session replaces it. The new
            // session has no ImageReader surface, so no photo can be taken while recording.
            closeSession();
            Surface surface = previewSurface();
            Surface recorderSurface = mediaRecorder.getSurface();
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            previewRequestBuilder.addTarget(surface);
            previewRequestBuilder.addTarget(recorderSurface);
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            cameraDevice.createCaptureSession(Arrays.asList(surface, recorderSurface),
                    new SessionErrorCallback(this), handler);
            mediaRecorder.start();
            progressView.setIsStart(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopRecording() {
        if (mediaRecorder == null) {
            return;
        }
        progressView.setIsStart(false);
        // The session is closed before stop so that the camera stops sending frames to the
        // recorder's surface.
        closeSession();
        try {
            // stop throws RuntimeException when no valid data was recorded, for example after a
            // very short press. The recorder is released either way.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mediaRecorder.release();
        mediaRecorder = null;
    }

    /**
     * End of a long press: a running recording stops and the photo preview comes back.
     */
    public static void startCapture(Camera2RecordActivity activity) {
        // Acts only while a recording is running; after a press that never started the recorder
        // this does nothing.
        if (activity.mediaRecorder != null) {
            activity.stopRecording();
            // This brings back the session that includes the ImageReader surface, so photos work
            // again.
            activity.startPreview();
        }
    }

    public void handleConfigureFailed() {
        Toast.makeText(this, "onConfigureFailed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // This is where the camera opens when the texture was not ready yet in onResume.
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
