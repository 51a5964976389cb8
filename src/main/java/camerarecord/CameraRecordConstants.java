/*
 * Mutable static settings for the camera record screens: a tag, intent extra keys for video and
 * picture paths, two flags, and the activity opened after a photo.
 */
package camerarecord;

import android.os.Build;
import android.support.annotation.RequiresApi;

import net.galnorex.gwl.app.camera2.Camera2RecordFinishActivity;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public final class CameraRecordConstants {
    public static String defaultTag = TagSource.get();

    public static String videoPathExtraKey = "INTENT_PATH_SAVE_VIDEO";
    public static String picPathExtraKey = "INTENT_PATH_SAVE_PIC";
    public static boolean featureOff = false;
    public static boolean captureEnabled = true;
    /**
     * RecordResultHandler opens this class after a save; null disables that launch.
     */
    public static Class targetActivity = Camera2RecordFinishActivity.class;
}
