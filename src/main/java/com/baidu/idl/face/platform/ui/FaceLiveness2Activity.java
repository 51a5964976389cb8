/*
 * Runs a front-camera face liveness check on camera2 and shows the result on screen. A TextureView
 * displays the preview. An ImageReader receives YUV frames, converts them to NV21, and passes
 * every fifth one to the liveness strategy, which reports back through onLivenessCompletion to
 * update the tips, the round frame and the success icon. Calls must happen in this order: the
 * surface becomes available, then openCamera, then the async onOpened, then startPreview, then the
 * session's onConfigured starts the repeating request. When needRecord is set, frames are also
 * recorded, either through a MediaRecorder surface or through a queue of NV21 frames handed to
 * VideoEncode. A delayed handler check falls back from the first path to the second when too few
 * frames arrive.
 */
package com.baidu.idl.face.platform.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.aip.face.stat.Ast;
import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.ILivenessStrategy;
import com.baidu.idl.face.platform.ILivenessStrategyCallback;
import com.baidu.idl.face.platform.ui.utils.CameraUtils;
import com.baidu.idl.face.platform.ui.utils.VolumeUtils;
import com.baidu.idl.face.platform.ui.widget.FaceDetectRoundView;
import com.baidu.idl.face.platform.utils.APIUtils;
import com.baidu.idl.face.platform.utils.Base64Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class FaceLiveness2Activity extends Activity implements VolumeUtils.VolumeCallback,
        ILivenessStrategyCallback, TextureView.SurfaceTextureListener {

    public static final String TAG = "FaceLiveness2Activity";
    // 视频（圆形/全屏/提示语/关闭按钮）布局
    public View mRootView;
    // 视频预览界面
    public TextureView mTextureView;
    // 预览角度
    public int mPreviewDegree = 90;

    // 屏幕宽
    public int mDisplayWidth = 0;
    // 屏幕高
    public int mDisplayHeight = 0;
    // 检测区域
    private Rect mPreviewRect = new Rect();
    // 预览尺寸
    private Size mPreviewSize;
    // 录制编码尺寸
    public Size mMediaCodecSize;
    // 视频帧率
    public Range<Integer> mFpsRange;
    // 帧计数
    public int frameCount = 0;
    // Surface逻辑宽
    public int mSurfaceWidth = 0;
    // Surface逻辑高
    public int mSurfaceHeight = 0;
    // 预览纹理
    public SurfaceTexture texture;
    // 关闭按钮
    public ImageView mCloseView;
    // 声音开关按钮
    public ImageView mSoundView;
    // 圆形边框
    public FaceDetectRoundView mFaceDetectRoundView;

    // 成功图标
    public ImageView mSuccessView;

    // 图像展示布局
    public LinearLayout mImageLayout;

    // 是否需要播放声音
    public volatile boolean mIsEnableSound = true;

    // 存储图片数据
    public HashMap<String, String> mBase64ImageMap = new HashMap<String, String>();

    // 预览布局
    public FrameLayout mFrameLayout;

    // 音量感应器
    public BroadcastReceiver mVolumeReceiver;

    // 相机管理者
    public CameraManager mCameraManager;
    // 相机对象
    public CameraDevice mCameraDevice;
    // 相机ID
    public int mCameraId;
    public String cameraId;
    // 提示语
    public TextView mTipsTopView;
    public TextView mTipsBottomView;
    // 提示语图标
    public Drawable mTipsIcon;
    // 设置相关
    public FaceConfig mFaceConfig;
    // Surface是否已经创建完毕
    public boolean mIsCreateSurface = false;
    // 检测是否已完成
    public boolean mIsCompletion = false;

    // 调整帧角度
    public int mSensorOrientation;
    // 活体检测
    public ILivenessStrategy mILivenessStrategy;
    // 背景线程处理
    public HandlerThread mBackgroundThread;
    // 背景Handler
    public Handler mBackgroundHandler;
    //预览会话
    public CameraCaptureSession mCameraCaptureSession;
    //ImageReader
    public ImageReader imageReader;
    //表面
    public Surface textureSurface;
    public Surface imageSurface;
    //预览请求
    public CaptureRequest.Builder captureRequestBuilder;
    //是否录制
    public boolean needRecord;
    //录制对象
    public MediaRecorder mMediaRecorder;

    //视频编码
    public VideoEncode videoEncode;
    //录制文件
    public File recordFile;
    //表面
    public Surface recorderSurface;
    /**
     * Outputs passed to createCaptureSession; it must hold every surface added as a target of
     * captureRequestBuilder, or the request is rejected.
     */
    public List<Surface> surfaceList;

    /**
     * Makes stopRecord tear down at most once per recording. It starts true so stopRecord before
     * any recording is a no-op, and onConfigured sets it false when recording begins.
     */
    public boolean hasRecordStop = true;
    /**
     * Selects the recording path. True means the MediaRecorder surface; false means NV21 frames
     * queued for VideoEncode. The handler switches it to false after a slow start.
     */
    public boolean useMediaRecorder = true;
    /**
     * Passed to CamcorderProfile.get as the quality constant; 0 is CamcorderProfile.QUALITY_LOW.
     */
    public int recordQuality = 0;
    /**
     * Video bit rate in bits per second, applied to MediaRecorder only; the profile's own rate is
     * overridden.
     */
    public int bitRate = 50000;
    /**
     * Encoder-path frames. setUpImageReader fills it with rotated NV21 plus timestamp, and
     * VideoEncode receives the same queue in initVideo.
     */
    public Queue<MyData> mQueue = new LinkedList<>();

    /**
     * Message id for the delayed check that compares frameCount with 30.
     */
    public int CHECK_RECORD_MESSAGE = 0x0001;

    /**
     * Recording length in whole seconds, truncated by integer division in stopRecord.
     */
    public int recordTime;

    /**
     * Wall-clock milliseconds recorded when the capture session is configured with recording on.
     */
    public long recordStart;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * check runs on the UI thread. Posted 2000 ms after MediaRecorder starts, or at once on
     * session failure. If fewer than 30 frames reached the reader by then (under about 15 fps over
     * 2 s), it tears down and reopens the camera with useMediaRecorder false, so onOpened's
     * startPreview takes the encoder path.
     */
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 处理的帧过少时，改用编码器方式重新打开相机
            if (msg.what == CHECK_RECORD_MESSAGE && frameCount < 30) {
                // Closes the session and stops the recorder before the device is closed below.
                stopPreview();
                useMediaRecorder = false;
                try {
                    if (mCameraDevice != null) {
                        mCameraDevice.close();
                        mCameraDevice = null;
                    }
                    // cameraId stays null when openCamera found no front camera; getCameraId then
                    // falls back to "1".
                    if (cameraId == null) {
                        cameraId = getCameraId(mCameraManager);
                    }
                    mCameraManager.openCamera(cameraId, mStateCallback, null);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Computes clockwise preview rotation from display rotation using the legacy Camera API and
     * the int mCameraId, which is separate from the camera2 string cameraId. Example: front camera
     * with orientation 270 at rotation 0 gives (270+0)%360=270, then (360-270)%360=90. A back
     * camera with orientation 90 at rotation 90 gives (90-90+360)%360=0.
     */
    private int displayOrientation(Context context) {
        // 获取屏幕方向
        int rotation = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        // Fallback without camera info: the negated display rotation, so 90 becomes 270.
        int result = (0 - degrees + 360) % 360;

        if (APIUtils.hasGingerbread()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, info);

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The front lens is mirrored, so sensor and display angles are added and then
                // negated.
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;
            } else {
                result = (info.orientation - degrees + 360) % 360;
            }
        }
        return result;
    }

    /**
     * 用于展示成功的图标
     *
     * @param isVisibility 是否显示
     */
    private void onRefreshSuccessView(boolean isVisibility) {
        // The tag marks that margins were computed once. The icon is centred over the round frame
        // and straddles its top edge. Example: centerX 540, top 300 and a 100x100 icon give
        // margins left 490, top 250. Because the tag is set, the margins are not recomputed, even
        // if the view had no size yet.
        if (mSuccessView.getTag() == null) {
            Rect rect = mFaceDetectRoundView.getFaceRoundRect();
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) mSuccessView.getLayoutParams();
            params.setMargins(rect.centerX() - mSuccessView.getWidth() / 2, rect.top
                    - mSuccessView.getHeight() / 2, 0, 0);
            mSuccessView.setLayoutParams(params);
            mSuccessView.setTag("setlayout");
        }
        mSuccessView.setVisibility(isVisibility ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 用于展示UI，包括提示语和成功效果
     *
     * @param action 活体检测到的提示语
     */
    private void onRefreshTipsView(boolean isWarning, String action) {
        // 隐藏引导，展示警告图片和文本信息
        if (isWarning) {
            // The warning icon is loaded once and scaled to 70% of its minimum size, so a 40 px
            // icon becomes 28 px.
            if (mTipsIcon == null) {
                // 获取警告图片
                mTipsIcon = getResources().getDrawable(R.mipmap.ic_warning);
                // 设置位置、大小等
                mTipsIcon.setBounds(0, 0, (int) (mTipsIcon.getMinimumWidth() * 0.7f),
                        (int) (mTipsIcon.getMinimumHeight() * 0.7f));
                // 设置间隔
                mTipsTopView.setCompoundDrawablePadding(15);
            }
            // 设置背景
            mTipsTopView.setBackgroundResource(R.drawable.bg_tips);
            // 设置文本信息
            mTipsTopView.setText(R.string.detect_standard);
            // 设置图片（警告图片）
            mTipsTopView.setCompoundDrawables(mTipsIcon, null, null, null);
        } else {
            // 隐藏警告图片
            mTipsTopView.setBackgroundResource(R.drawable.bg_tips_no);
            mTipsTopView.setCompoundDrawables(null, null, null, null);
            // 设置文本信息
            if (!TextUtils.isEmpty(action)) {
                mTipsTopView.setText(action);
            }
        }
    }

    /**
     * 根据检测状态刷新UI，成功时展示成功效果
     *
     * @param status     活体检测状态码
     * @param actionTips 提示语
     */
    private void onRefreshView(final FaceStatusEnum status, final String actionTips) {
        // The success statuses return early so the success icon stays visible. Every other branch
        // breaks and reaches the final call that hides it.
        switch (status) {
            case OK:
            case Liveness_OK:
            case Liveness_Completion: {
                // 隐藏警告，展示引导
                onRefreshTipsView(false, actionTips);
                // 设置文本信息
                mTipsBottomView.setText("");
                mFaceDetectRoundView.processDrawState(false);
                // 设置UI，显示结果对号
                onRefreshSuccessView(true);
            }
            return;
            // 人脸角度超出范围，展示警告和引导
            case Detect_PitchOutOfUpMaxRange:
            case Detect_PitchOutOfDownMaxRange:
            case Detect_PitchOutOfLeftMaxRange:
            case Detect_PitchOutOfRightMaxRange: {
                // 展示警告
                onRefreshTipsView(true, actionTips);
                // 设置文本信息
                mTipsBottomView.setText(actionTips);
                mFaceDetectRoundView.processDrawState(true);
            }
            break;
            // 未采集到数据
            case Detect_DataNotReady:
                // 活体动作提示，展示引导
            case Liveness_Eye:
            case Liveness_Mouth:
            case Liveness_HeadUp:
            case Liveness_HeadDown:
            case Liveness_HeadLeft:
            case Liveness_HeadRight:
            case Liveness_HeadLeftRight: {
                // 隐藏警告，展示引导
                onRefreshTipsView(false, actionTips);
                // 设置文本信息
                mTipsBottomView.setText("");
                mFaceDetectRoundView.processDrawState(false);
            }
            break;
            // Any other status shows the plain tip style with the round view in its true draw
            // state.
            default:
                // 其他提示，设置文本信息
                onRefreshTipsView(false, actionTips);
                // 设置文本信息
                mTipsBottomView.setText("");
                mFaceDetectRoundView.processDrawState(true);
                break;
        }

        // 隐藏成功效果展示
        onRefreshSuccessView(false);
    }

    /**
     * 打开摄像头并开始预览
     */
    private void openCamera(int width, int height) {
        // Uses the first id in the camera list whose lens faces front. It stores the first
        // advertised fps range, the sensor orientation and the chosen preview and encoder sizes,
        // then sizes the texture buffer and opens the camera. openCamera is given a null handler,
        // so onOpened arrives on the caller's looper. With no front camera nothing opens and the
        // preview never starts. Exceptions are only printed.
        try {
            //获取摄像头管理
            mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            for (String id : mCameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = mCameraManager.getCameraCharacteristics(id);
                Integer facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                //此处默认打开前置摄像头
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    //帧率
                    Range<Integer>[] fps = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    //取第一个支持的帧率范围
                    mFpsRange = fps[0];

                    //此处处理横竖屏的问题
                    mSensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

                    //获得所有支持的输出尺寸
                    Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);

                    //多个宽高，根据Textureview的宽高来确定最佳的预览
                    mPreviewSize = CameraUtils.chooseOptimalSize(sizes, width, height);
                    //取最小的size用来进行录屏
                    mMediaCodecSize = CameraUtils.chooseMinSize(sizes, 176, 144);
                    //设置
                    mPreviewRect.set(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
                    mTextureView.getSurfaceTexture().setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                    cameraId = id;
                    //获得了相机后，就可以预览了
                    mCameraManager.openCamera(id, mStateCallback, null);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes earlier thumbnails first, so each call replaces them. Then decodes every base64
     * value and adds it as a 300x300 ImageView; the map keys are not used.
     */
    private void saveImage(HashMap<String, String> imageMap) {
        Set<Map.Entry<String, String>> entrySet = imageMap.entrySet();
        mImageLayout.removeAllViews();
        for (Map.Entry<String, String> entry : entrySet) {
            Bitmap bitmap = base64ToBitmap(entry.getValue());
            ImageView imageView = new ImageView(FaceLiveness2Activity.this);
            imageView.setImageBitmap(bitmap);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    300, 300);
            mImageLayout.addView(imageView, params);
        }
    }

    // 相机状态监听
    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            mCameraDevice = camera;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
        }
    };

    /**
     * Resetting frameCount makes the handler's 30-frame check count only this session's frames.
     * With maxImages 2, the reader stalls unless every acquired image is closed, which is why the
     * listener closes each one. The null handler delivers frames on the looper of the thread
     * calling this method.
     */
    private void setUpImageReader() {
        frameCount = 0;
        //此处maxImages设置2代表，imageReader中最多可以获取两帧图像，类似队列
        imageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
        //监听imageReader中获取图像事件
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                //获取下一帧图像
                Image image = reader.acquireNextImage();
                // The strategy is created lazily on the first frame and configured with preview
                // degree, sound state, the full preview rect and a detection rect. The detection
                // rect is built from the display width and the swapped preview size. This activity
                // receives its callbacks.
                if (mILivenessStrategy == null) {
                    mILivenessStrategy = FaceSDKManager.getInstance().getLivenessStrategyModule();
                    mILivenessStrategy.setPreviewDegree(mPreviewDegree);
                    mILivenessStrategy.setLivenessStrategySoundEnable(mIsEnableSound);
                    Rect rect = FaceDetectRoundView.getPreviewDetectRect(mDisplayWidth,
                            mPreviewSize.getHeight(), mPreviewSize.getWidth());
                    mILivenessStrategy.setLivenessStrategyConfig(mFaceConfig.getLivenessTypeList(),
                            mPreviewRect, rect, FaceLiveness2Activity.this);
                }

                if (image != null) {
                    // The NV21 copy is taken before image.close() below, because the image planes
                    // are invalid after closing.
                    byte[] nv21 = CameraUtils.YUV_420_888toNV21(image);
                    // The encoder path round-trips through JPEG at quality 80 to get a Bitmap. It
                    // scales to encoder height x width and rotates by the sensor orientation. For
                    // example, a 176x144 encoder size scales to 144x176, and a 90-degree rotation
                    // yields 176x144, matching the encoder.
                    if (needRecord && !useMediaRecorder) {
                        /**
                         * 将NV21转为Bitmap，缩放并旋转后再转回NV21，连同时间戳加入编码队列
                         */
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, mPreviewSize.getWidth(), mPreviewSize.getHeight(), null);
                        yuvImage.compressToJpeg(new Rect(0, 0, mPreviewSize.getWidth(), mPreviewSize.getHeight()), 80, baos);
                        byte[] jdata = baos.toByteArray();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(jdata, 0, jdata.length);
                        //缩放并转正
                        Bitmap rotated = CameraUtils.rotateBitmap(Bitmap.createScaledBitmap(bitmap,
                                videoEncode.getHeight(), videoEncode.getWidth(), true), mSensorOrientation);

                        MyData data = new MyData(CameraUtils.getNV21(rotated.getWidth(), rotated.getHeight(), rotated), image.getTimestamp(), false);
                        mQueue.add(data);
                        bitmap.recycle();
                        rotated.recycle();
                    }
                    // 每5帧做一次活体检测
                    int frameIndex = frameCount++ % 5;
                    image.close();
                    if (frameIndex == 0) {
                        mILivenessStrategy.livenessStrategy(nv21);
                    }
                }
            }
        }, null);
    }

    /**
     * MediaRecorder needs this call order: source, then output format, then file, encoder, size
     * and rates, then prepare; reordering throws. Any failure nulls the recorder and clears
     * needRecord, so startPreview then adds no recorder surface.
     */
    private void setUpMediaRecorder() {
        try {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            //设置画质
            CamcorderProfile profile = CamcorderProfile.get(recordQuality);

            //旋转视频问题（因为这个角度的顺逆时针 和预览的截取应该是相反的）
            mMediaRecorder.setOrientationHint(mSensorOrientation);
            mMediaRecorder.setOutputFormat(profile.fileFormat);
            mMediaRecorder.setOutputFile(recordFile.getAbsolutePath());
            mMediaRecorder.setVideoEncoder(profile.videoCodec);
            mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            mMediaRecorder.setVideoEncodingBitRate(bitRate);
            mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            mMediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            mMediaRecorder = null;
            needRecord = false;
        }
    }


    /**
     * 将base64数据解析成bitmap对象
     *
     * @param base64Data base64数据
     * @return 解析结果生成的bitmap
     */
    public Bitmap base64ToBitmap(String base64Data) {
        // NO_WRAP decodes input that has no line breaks; the decoded bytes are then decoded as an
        // image.
        byte[] bytes = Base64Utils.decode(base64Data, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Sets up the layout and reads display metrics. Sound starts enabled only when music volume is
     * above zero and the config's isSound allows it. The TextureView is 75% of the display and
     * centred, so 1080x1920 gives 810x1440. The camera is not opened here; that waits for
     * onSurfaceTextureAvailable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_face_liveness_v3100);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDisplayWidth = metrics.widthPixels;
        mDisplayHeight = metrics.heightPixels;
        Ast.getInstance().init(getApplicationContext(), "3.1.0.0", "faceprint");

        FaceSDKResSettings.initializeResId();
        mFaceConfig = FaceSDKManager.getInstance().getFaceConfig();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mIsEnableSound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0 ?
                mFaceConfig.isSound : false;
        // 视频采集布局
        mRootView = findViewById(R.id.liveness_root_layout);
        // 视频布局
        mFrameLayout = (FrameLayout) mRootView.findViewById(R.id.liveness_surface_layout);
        //create TextureView
        mTextureView = new TextureView(this);
        mTextureView.setSurfaceTextureListener(this);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                (int) (mDisplayWidth * 0.75f), (int) (mDisplayHeight * 0.75f), Gravity.CENTER);
        mTextureView.setLayoutParams(param);
        mFrameLayout.addView(mTextureView);
        //关闭按钮
        mRootView.findViewById(R.id.liveness_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // 圆形人脸边框
        mFaceDetectRoundView = (FaceDetectRoundView) mRootView
                .findViewById(R.id.liveness_face_round);

        mCloseView = (ImageView) mRootView.findViewById(R.id.liveness_close);
        // 是否播放警告声音
        mSoundView = (ImageView) mRootView.findViewById(R.id.liveness_sound);
        mSoundView.setImageResource(mIsEnableSound ? R.mipmap.ic_enable_sound_ext
                : R.mipmap.ic_disable_sound_ext);
        mSoundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual toggle lasts until volumeChanged recomputes the state from the music
                // volume.
                mIsEnableSound = !mIsEnableSound;
                mSoundView.setImageResource(mIsEnableSound ? R.mipmap.ic_enable_sound_ext
                        : R.mipmap.ic_disable_sound_ext);
                if (mILivenessStrategy != null) {
                    mILivenessStrategy.setLivenessStrategySoundEnable(mIsEnableSound);
                }
            }
        });
        // 警告和引导提示语
        mTipsTopView = (TextView) mRootView.findViewById(R.id.liveness_top_tips);
        mTipsBottomView = (TextView) mRootView.findViewById(R.id.liveness_bottom_tips);
        // 成功的对号
        mSuccessView = (ImageView) mRootView.findViewById(R.id.liveness_success_image);
        // 图片展示布局
        mImageLayout = (LinearLayout) mRootView.findViewById(R.id.liveness_result_image_layout);
        // 移除已存储的图片数据
        if (mBase64ImageMap != null) {
            mBase64ImageMap.clear();
        }
    }

    // 算法检测回调结果
    @Override
    public void onLivenessCompletion(final FaceStatusEnum status, final String message,
                                     final HashMap<String, String> base64ImageMap) {
        // Once an OK result has been handled, later callbacks are ignored so the UI and recording
        // stop only once.
        if (mIsCompletion) {
            // 视频过程中，多次执行
            return;
        }
        // 刷新相关UI
        onRefreshView(status, message);
        // 如果算法成功，则算法已经检测到人脸并且获取到了图像
        if (status == FaceStatusEnum.OK) {
            Ast.getInstance().faceHit();
            // 算法是否完成
            mIsCompletion = true;
            saveImage(base64ImageMap);
            stopRecord();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPreview();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (mVolumeReceiver == null) {
            mVolumeReceiver = VolumeUtils.registerVolumeReceiver(this, this);
        }
        if (mTipsTopView != null) {
            mTipsTopView.setText(R.string.detect_face_in);
        }
        if (mTextureView.isAvailable()) {
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        }
        startPreview();
    }

    @Override
    public void onStop() {
        if (mILivenessStrategy != null) {
            mILivenessStrategy.reset();
        }
        VolumeUtils.unRegisterVolumeReceiver(this, mVolumeReceiver);
        mVolumeReceiver = null;
        super.onStop();
        //停止预览
        stopPreview();
        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        Ast.getInstance().immediatelyUpload();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        //surfaceTexture可用的时候，打开相机
        openCamera(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * 获取前置摄像头的 Camera id
     *
     * @param cameraManager 相机管理者
     * @return 前置摄像头id，未找到时返回 "1"
     */
    public String getCameraId(CameraManager cameraManager) {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
                if (cc.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return "1";
    }

    //启动线程
    public void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraThread");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    //video record
    public void startPreview() {
        try {
            // Does nothing until onOpened has stored the device. The camera itself is opened from
            // onSurfaceTextureAvailable, or from onResume while the texture stays available.
            if (mCameraDevice == null) {
                return;
            }
            //imageReader
            setUpImageReader();

            // The recorder must be prepared here because its surface is read below.
            if (needRecord && useMediaRecorder) {
                setUpMediaRecorder();
            }

            if (needRecord && !useMediaRecorder) {
                // The encoder path shares mQueue with the image listener, which fills it.
                videoEncode = new VideoEncode();
                videoEncode.initVideo(mMediaCodecSize.getWidth(), mMediaCodecSize.getHeight(), recordFile, mQueue);
            }
            //创建录制请求
            captureRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            texture = mTextureView.getSurfaceTexture();
            // Set again because the SurfaceTexture can be a new one after the view is recreated.
            texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            textureSurface = new Surface(texture);
            imageSurface = imageReader.getSurface();

            captureRequestBuilder.addTarget(textureSurface);
            if (needRecord && useMediaRecorder) {
                recorderSurface = mMediaRecorder.getSurface();
                //录屏
                captureRequestBuilder.addTarget(recorderSurface);
            }

            //获取imageReader中的Surface
            captureRequestBuilder.addTarget(imageSurface);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // The output list must match the request targets added above; the recorder surface
            // appears only on the MediaRecorder path.
            if (!needRecord) {
                surfaceList = Arrays.asList(textureSurface, imageSurface);
            } else {
                if (useMediaRecorder) {
                    surfaceList = Arrays.asList(textureSurface, recorderSurface, imageSurface);
                } else {
                    surfaceList = Arrays.asList(textureSurface, imageSurface);
                }
            }

            mCameraDevice.createCaptureSession(surfaceList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Only the first session is kept; stopPreview clears the field so the next
                    // preview stores its own.
                    if (mCameraCaptureSession == null) {
                        mCameraCaptureSession = session;
                    }
                    try {
                        // Null callback and handler: captures repeat with no per-frame result
                        // callbacks.
                        session.setRepeatingRequest(captureRequestBuilder.build(), null, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    if (needRecord && useMediaRecorder) {
                        recordStart = System.currentTimeMillis();
                        hasRecordStop = false;
                        // Schedules the 2-second frame check. The recorder is started after the
                        // repeating request, so frames are already flowing to its surface.
                        handler.sendEmptyMessageDelayed(CHECK_RECORD_MESSAGE, 2000);
                        mMediaRecorder.start();
                    } else if (needRecord && !useMediaRecorder) {
                        recordStart = System.currentTimeMillis();
                        hasRecordStop = false;
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    // A failed session triggers the check at once. With frameCount still under 30,
                    // it reopens the camera on the encoder path.
                    handler.sendEmptyMessage(CHECK_RECORD_MESSAGE);
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Closes the session first so no frames go to surfaces about to be released. It then stops
     * recording, frees the reader and preview surface, and cancels any pending frame check. The
     * finally block clears the session and reader even if a step throws.
     */
    public void stopPreview() {
        try {
            if (mCameraCaptureSession != null) {
                mCameraCaptureSession.close();
                mCameraCaptureSession = null;
            }
            //MediaRecord 需要释放
            stopRecord();
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            if (textureSurface != null) {
                textureSurface.release();
                textureSurface = null;
            }
            handler.removeMessages(CHECK_RECORD_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCameraCaptureSession = null;
            imageReader = null;

        }
    }

    public File getRecordFile() {
        return recordFile;
    }

    public int getRecordTime() {
        return recordTime;
    }

    /**
     * Returns at once when nothing is recording. hasRecordStop is set only after the path-specific
     * stop succeeds, so a failed stop leaves it false and a later call tries again.
     */
    public void stopRecord() {
        if (hasRecordStop) {
            return;
        }
        try {
            // Elapsed milliseconds divided by 1000, so 4520 ms becomes 4.
            recordTime = (int) (System.currentTimeMillis() - recordStart);
            recordTime = recordTime / 1000;
            if (needRecord && !useMediaRecorder) {
                videoEncode.stopVideoEncode();
            } else if (needRecord && useMediaRecorder) {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            hasRecordStop = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 音量变化，如果大于0，则打开
    @Override
    public void volumeChanged() {
        try {
            AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            if (audioManager == null) {
                return;
            }
            mIsEnableSound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
            mSoundView.setImageResource(mIsEnableSound ? R.mipmap.ic_enable_sound_ext
                    : R.mipmap.ic_disable_sound_ext);
            if (mILivenessStrategy != null) {
                mILivenessStrategy.setLivenessStrategySoundEnable(mIsEnableSound);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
