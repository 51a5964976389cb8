/*
 * Provides helpers that tests reach the app through. `open` sets AsyncTasks to run inline and,
 * once per Robolectric application, attaches the permission provider and empties FileProvider's
 * path cache before it builds and resumes a screen. `bridge`, `idle` and `lastScript` read the
 * JavaScript bridge and run queued main-thread work. `portraitFrame` draws a barcode into an NV21
 * preview frame.
 */
package net.galnorex.gwl.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.google.zxing.common.BitMatrix;
import com.qw.soul.permission.InitProvider;

import java.util.Arrays;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.camera.JsBridge;
import app.media.BaseWebActivity;
import app.permission.PermissionManager;

/**
 * A test's way in, as a page of the app: the app's screens, the "Android" bridge their page reaches (attached by
 * MyWebView), and the script the page was last given. Native tasks run at once on the thread that starts them.
 * Robolectric installs no content providers, so the manifest's InitProvider is attached here as Android does at start;
 * each test's app has its own files folder, so FileProvider's static path cache is emptied with it.
 */
public final class Pages {

    /**
     * The executor override is applied on every open. The provider setup runs only when
     * `PermissionManager` still points at another test's application.
     */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        if (PermissionManager.application != RuntimeEnvironment.getApplication()) {
            // Both statics are cleared before `InitProvider` is attached to the current
            // application.
            PermissionManager.application = null;
            PermissionManager.instance = null;
            ProviderInfo info = new ProviderInfo();
            info.authority = "net.galnorex.gwl.app.permission.provider";
            new InitProvider().attachInfo(RuntimeEnvironment.getApplication(), info);
            ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        }
        // `setup()` takes the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static MainActivity main() {
        return open(MainActivity.class, null);
    }

    public static JsBridge bridge(BaseWebActivity activity) {
        // Gives back the object that the WebView of the activity's current page exposes to scripts
        // as "Android".
        return (JsBridge) shadowOf(activity.currentWebView()).getJavascriptInterface("Android");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the page's call queued, then gives the last URL or "javascript:" the page was given. */
    public static String lastScript(BaseWebActivity activity) {
        idle();
        return shadowOf(activity.currentWebView()).getLastLoadedUrl();
    }

    /**
     * A camera preview frame (NV21, width x height in the sensor's landscape order) whose picture, turned 90°
     * clockwise as a portrait screen shows it, holds the code in the middle, each module scale pixels wide.
     */
    public static byte[] portraitFrame(BitMatrix code, int scale, int width, int height) {
        // NV21 holds width*height luma bytes followed by half as many chroma bytes. For 4x2 that
        // is 8 + 4 = 12.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 leaves the chroma neutral, so the frame is grey-scale. Every luma byte is
        // overwritten below.
        Arrays.fill(frame, (byte) 128);
        // On the portrait screen the horizontal axis runs along the sensor's height, so the code's
        // width is centred within height and its height within width.
        int left = (height - code.getWidth() * scale) / 2;
        int top = (width - code.getHeight() * scale) / 2;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Sensor row r appears at portrait column height-1-r, and sensor column c at
                // portrait row c. With height 480 and left 200, row 0 maps to code x = 279.
                int x = height - 1 - row - left;
                int y = col - top;
                // Pixels outside the code, including the surrounding border, count as light.
                boolean dark = x >= 0 && y >= 0 && x / scale < code.getWidth() && y / scale < code.getHeight()
                        && code.get(x / scale, y / scale);
                // Dark modules get luma 20 and everything else 200.
                frame[row * width + col] = (byte) (dark ? 20 : 200);
            }
        }
        return frame;
    }
}
