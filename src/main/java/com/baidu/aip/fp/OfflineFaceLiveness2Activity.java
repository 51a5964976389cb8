/*
 * Runs a face liveness check whose actions come from intent extras, then returns the captured face
 * images as file paths. onCreate initializes the face SDK and builds its config: a fixed action
 * string in "e" or a random count in "c" replaces the default six random actions, and "w", "r",
 * "rq" and "rate" set the crop size and recording. getTypeList fills the action list and seeds
 * livenessPathMap with each action name mapped to an empty path. On success, saveImage writes each
 * returned image to a temporary JPEG and records its path, and the result intent lists every entry
 * as "name$path". A timeout shows a dialog that finishes the activity.
 */
package com.baidu.aip.fp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.aip.fp.utils.FaceCropper;
import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.FaceStatusEnum;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.baidu.idl.face.platform.ui.FaceLiveness2Activity;
import com.baidu.idl.facesdk.FaceInfo;
import com.baidu.idl.facesdk.FaceSDK;
import com.baidu.idl.facesdk.FaceTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.galnorex.gwl.app.MyApplication;

public class OfflineFaceLiveness2Activity extends FaceLiveness2Activity {

    private static final int PERMISSIONS_REQUEST_CAMERA = 800;
    private static final int PERMISSIONS_EXTERNAL_STORAGE = 801;
    private static final int REQUEST_CODE_PICK_IMAGE = 100;

    /**
     * Keys are action names plus "bestImage0", in request order. Values start empty and become
     * JPEG paths after a successful check. An entry whose image was not returned, or failed to
     * save, keeps an empty path.
     */
    private LinkedHashMap<String, String> livenessPathMap = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFaceSDK();
    }

    /**
     * Called once from initFaceSDK after initialize. It modifies the manager's config and sets it
     * back.
     */
    private void setFaceConfig() {
        FaceConfig config = FaceSDKManager.getInstance().getFaceConfig();

        // 设置 Liveness 的检测类型
        ArrayList<LivenessTypeEnum> livenessTypeList = new ArrayList<LivenessTypeEnum>();
        livenessTypeList.add(LivenessTypeEnum.Mouth);
        livenessTypeList.add(LivenessTypeEnum.Eye);
        livenessTypeList.add(LivenessTypeEnum.HeadUp);
        livenessTypeList.add(LivenessTypeEnum.HeadDown);
        livenessTypeList.add(LivenessTypeEnum.HeadLeft);
        livenessTypeList.add(LivenessTypeEnum.HeadRight);
        config.setLivenessTypeList(livenessTypeList);

        // 设置 Liveness 是否开启挨个动作顺序的随机
        config.setLivenessRandom(true);

        config.setBlurnessValue(0.5f);
        config.setBrightnessValue(40);
        config.setCropFaceValue(400); // 人脸截图大小
        config.setHeadPitchValue(10);
        config.setHeadRollValue(10);
        config.setHeadYawValue(10);
        config.setMinFaceSize(200);
        // 1 - 0.4f evaluates to 0.6f.
        config.setNotFaceValue(1 - 0.4f);

        config.setOcclusionValue(0.5f);
        config.setCheckFaceQuality(true);

        // 设置动作活体、人脸提示音
        config.setSound(true);

        if (getIntent() != null) {

            // "w" replaces the crop size of 400. A non-numeric value makes Integer.parseInt throw
            // inside onCreate.
            String widthString = getIntent().getStringExtra("w");
            String countString = getIntent().getStringExtra("c");
            String requestString = getIntent().getStringExtra("e");
            if (widthString != null) {
                config.setCropFaceValue(Integer.parseInt(widthString));
            }
            // "e" takes priority over "c". Each digit 1 to 6 selects one action in the given
            // order, and other characters are ignored. livenessRandomCount is set to the list size
            // so every listed action is requested; for example "152" asks for Mouth, HeadLeft,
            // Eye.
            if (!TextUtils.isEmpty(requestString)) {
                config.setLivenessRandom(false);
                char[] livenessArray = requestString.toCharArray();
                livenessTypeList.clear();
                getTypeList(livenessArray, livenessTypeList, livenessPathMap);
                config.livenessRandomCount = livenessTypeList.size();
                config.setLivenessTypeList(livenessTypeList);
            } else if (countString != null) {
                String numString = "";
                // A count of zero or less leaves numString empty, giving an empty action list and
                // only "bestImage0" in the map.
                int count = Integer.parseInt(countString);
                for (int i = 0; i < count; i++) {
                    int num;
                    // pick a random action 1..6, avoiding repeats while fewer than six have been chosen
                    while (true) {
                        // floor(random * 6 + 1) yields an integer from 1 to 6.
                        num = (int) (Math.floor((Math.random() * 6) + 1));
                        // A repeated digit is redrawn until six distinct digits exist; after that,
                        // repeats are accepted, so counts above six still end. For example, count
                        // 8 gives six distinct digits followed by two that may repeat.
                        if (numString.indexOf(String.valueOf(num)) >= 0) {
                            if (numString.length() > 5) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    numString = numString + num;
                }

                config.setLivenessRandom(false);
                char[] livenessArray = numString.toCharArray();
                livenessTypeList.clear();
                // A repeated digit adds its action to the list twice but puts its name in
                // livenessPathMap only once.
                getTypeList(livenessArray, livenessTypeList, livenessPathMap);
                config.livenessRandomCount = livenessTypeList.size();
                config.setLivenessTypeList(livenessTypeList);
            }

            String recordTag = getIntent().getStringExtra("r");
            String recordQualityString = getIntent().getStringExtra("rq");
            String recordBitRateString = getIntent().getStringExtra("rate");
            // A missing "r" extra is not "0", so recording is on unless the caller passes "0".
            // Recording also needs a non-null temp directory.
            if (!"0".equals(recordTag)) {
                String path = MyApplication.instance.getTempDir();
                if (path != null) {
                    // needRecord, recordFile, bitRate and recordQuality are inherited fields. An
                    // absent or empty "rate" or "rq" leaves their current values.
                    needRecord = true;
                    String recordName = "record_" + MyApplication.instance.getTimestamp() + ".mp4";
                    recordFile = new File(path, recordName);
                    if (recordBitRateString != null && !recordBitRateString.isEmpty()) {
                        bitRate = Integer.parseInt(recordBitRateString);
                    }
                    if (recordQualityString != null && !recordQualityString.isEmpty()) {
                        recordQuality = Integer.parseInt(recordQualityString);
                    }
                }
            }
        }
        FaceSDKManager.getInstance().setFaceConfig(config);
    }

    private void alertText(final String title, final String content) {
        // Shows the dialog on the UI thread. Its button finishes the activity, so a timeout ends
        // the screen without a result being set here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(OfflineFaceLiveness2Activity.this)
                        .setTitle(title)
                        .setMessage(content)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        });
    }

    private Bitmap detect(Bitmap bitmap) {
        FaceSDKManager.getInstance().getFaceTracker().clearTrackedFaces();
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        FaceSDKManager.getInstance().getFaceTracker().prepare_data_for_verify(
                argb, bitmap.getHeight(), bitmap.getWidth(),
                FaceSDK.ImgType.ARGB.ordinal(), FaceTracker.ActionType.RECOGNIZE.ordinal());
        FaceInfo[] infos = FaceSDKManager.getInstance().getFaceTracker().get_TrackedFaceInfo();
        if (infos != null) {
            FaceInfo faceInfo = infos[0];

            int size = faceInfo.mWidth;
            int x = faceInfo.mCenter_x;
            int y = faceInfo.mCenter_y;
            int left = x - size / 2;
            int top = y - size / 2;
            int right = x + size / 2;
            int bottom = y + size / 2;

            if (left < 0) {
                left = 0;
            }
            if (right > bitmap.getWidth()) {
                right = bitmap.getWidth();
            }
            if (top < 0) {
                top = 0;
            }
            if (bottom > bitmap.getHeight()) {
                bottom = bitmap.getHeight();
            }
            Rect rect = new Rect(left, top, right, bottom);
            int[] cropArr = FaceCropper.crop(argb, bitmap.getWidth(), rect);

            bitmap = Bitmap.createBitmap(cropArr, 0, rect.width(),
                    rect.width(), rect.height(), Bitmap.Config.ARGB_8888);

            // 释放内存
            FaceSDKManager.getInstance().getFaceTracker().clearTrackedFaces();
        }
        return bitmap;
    }

    @Override
    public void onLivenessCompletion(FaceStatusEnum status, final String message,
                                     HashMap<String, String> base64ImageMap) {
        super.onLivenessCompletion(status, message, base64ImageMap);
        // Only OK status with the inherited mIsCompletion flag set produces a result. Images are
        // saved first so that livenessPathMap holds paths before it is listed.
        if (status == FaceStatusEnum.OK && mIsCompletion) {
            saveImage(base64ImageMap);
            Intent intent = new Intent();
            Set<Map.Entry<String, String>> ents = livenessPathMap.entrySet();
            ArrayList<String> resList = new ArrayList<>();
            for (final Map.Entry<String, String> ent : ents) {
                // Each entry becomes the name, a "$", then the JPEG path, for example "Eye$"
                // followed by that path.
                resList.add(ent.getKey() + "$" + ent.getValue());
            }
            // Recording extras are added only when setFaceConfig turned recording on.
            if (needRecord) {
                intent.putExtra("recordTime", getRecordTime());
                intent.putExtra("recordFile", getRecordFile());
            }
            intent.putExtra("images", resList);
            setResult(RESULT_OK, intent);
            finish();
        } else if (status == FaceStatusEnum.Error_DetectTimeout || status == FaceStatusEnum.Error_LivenessTimeout
                || status == FaceStatusEnum.Error_Timeout) {
            alertText("检测结果", "检测采集超时");
        }
    }

        /**
         * Maps the digits '1' to '6' to Mouth, Eye, HeadUp, HeadDown, HeadLeft and HeadRight. Each
         * action is appended to the list and its name is added to the map with an empty path.
         * "bestImage0" is added last, so it follows the actions in the map's order.
         */
        private static void getTypeList(char[] livenessArray, ArrayList<LivenessTypeEnum> livenessTypeList,
                                    LinkedHashMap<String, String> livenessPathMap) {
        for (int index = 0; index < livenessArray.length; index++) {
            switch (livenessArray[index]) {
                case '1':
                    livenessTypeList.add(LivenessTypeEnum.Mouth);
                    livenessPathMap.put("Mouth", "");
                    break;
                case '2':
                    livenessTypeList.add(LivenessTypeEnum.Eye);
                    livenessPathMap.put("Eye", "");
                    break;
                case '3':
                    livenessTypeList.add(LivenessTypeEnum.HeadUp);
                    livenessPathMap.put("HeadUp", "");
                    break;
                case '4':
                    livenessTypeList.add(LivenessTypeEnum.HeadDown);
                    livenessPathMap.put("HeadDown", "");
                    break;
                case '5':
                    livenessTypeList.add(LivenessTypeEnum.HeadLeft);
                    livenessPathMap.put("HeadLeft", "");
                    break;
                case '6':
                    livenessTypeList.add(LivenessTypeEnum.HeadRight);
                    livenessPathMap.put("HeadRight", "");
                    break;
                default:
                    break;

            }
        }
        livenessPathMap.put("bestImage0", "");
    }

    private void initFaceSDK() {
        // initialize runs before setFaceConfig, which reads and replaces the manager's config.
        FaceSDKManager.getInstance().initialize(this, Config.licenseID, Config.licenseFileName);

        setFaceConfig();
    }

    /**
     * Decodes each base64 image with the inherited base64ToBitmap and writes it as a quality-100
     * JPEG to a new temp file named by a random UUID. The absolute path is stored under the
     * image's key, and keys not seeded by getTypeList are appended to the map. An IOException is
     * printed, and that key keeps its previous value.
     */
    private void saveImage(HashMap<String, String> base64ImageMap) {
        Set<Map.Entry<String, String>> ents = base64ImageMap.entrySet();
        Bitmap bitmap;
        for (final Map.Entry<String, String> ent : ents) {
            bitmap = base64ToBitmap(ent.getValue());

            File file = null;
            try {
                file = File.createTempFile(
                        UUID.randomUUID().toString(), ".jpg");
                FileOutputStream outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG,
                        100, outputStream);
                outputStream.close();
                livenessPathMap.put(ent.getKey(), file.getAbsolutePath());
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }
}
