/*
 * Drives the camera-permission flow behind the page's bridge commands under Robolectric. A command
 * without the permission opens the system prompt. answerPrompt then plays the user's answer back
 * as the system would, with or without the rationale flag, and each test checks the dialog, toast
 * or started activity that follows. started renders a for-result start as short class name and
 * request code, such as ".TradActivity:129", or null when nothing started.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.camera.JsBridge;
import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.Pages;

@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * The extras of the platform's permission request: the prompt carries the names, and the
     * answer carries names and results.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private Application app;
    private MainActivity main;
    private JsBridge page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        main = Pages.main();
        page = Pages.bridge(main);
    }

    /** The user answers the system prompt the permission fragment opened; the system hands the answer back. */
    private void answerPrompt(int result, boolean rationale) {
        // The prompt is the for-result start the permission request made; it must ask for the
        // camera alone.
        Intent prompt = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(NAMES);
        assertArrayEquals(new String[]{CAMERA}, names);
        // The rationale flag picks the dialog after a denial: a retry offer when true, a settings
        // offer when false.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, rationale);
        // The grant is recorded before the result arrives, so checks made while handling the
        // answer see it.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(CAMERA);
        }
        // The answer goes back through the prompt's own intent, with one result per name.
        shadowOf(main).receiveResult(prompt, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, new int[]{result}));
        Pages.idle();
    }

    private void call(String act, String value) {
        page.js2app(act, value);
        Pages.idle();
    }

    private String started() {
        ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
        return r == null ? null : r.intent.getComponent().getShortClassName() + ":" + r.requestCode;
    }

    private AlertDialog dialog() {
        // The cast fails if the newest dialog is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void promptGrantedThenFeatureStarts() {
        // The first call only opens the prompt; the feature starts on the call made after the
        // grant, with request code 129.
        call("tradPhoto", "id=1");
        answerPrompt(PackageManager.PERMISSION_GRANTED, false);
        call("tradPhoto", "id=1");
        assertEquals(".TradActivity:129", started());
    }

    @Test
    public void grantedFeaturesStartAtOnce() {
        // With all three permissions granted, each command starts its screen at once; takePhoto
        // goes to the system camera, so it is checked by action.
        shadowOf(app).grantPermissions(CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        call("barcode", "type=1");
        assertEquals(".barcode.BarcodeActivity:138", started());
        call("chosePhoto", "id=1");
        assertEquals(".ChoicePicActivity:136", started());
        call("camera2Take", "id=1&mode=0");
        assertEquals(".camera2.Camera2RecordActivity:135", started());
        call("takePhoto", "id=1");
        assertEquals("android.media.action.IMAGE_CAPTURE",
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void deniedWithRationaleOffersRetry() {
        call("tradPhoto", "id=1");
        answerPrompt(PackageManager.PERMISSION_DENIED, true);
        // After a denial with rationale, the dialog's positive button offers to authorise again
        // and opens a new prompt.
        AlertDialog retry = dialog();
        assertEquals("授权", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        answerPrompt(PackageManager.PERMISSION_GRANTED, false);
        assertTrue(MyApplication.instance.defaultPermissionGranted);
    }

    @Test
    public void deniedWithoutRationaleGoesToSettingsAndBack() {
        call("tradPhoto", "id=1");
        answerPrompt(PackageManager.PERMISSION_DENIED, false);
        // Declining the settings offer ends the flow with the failure toast.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Pages.idle();
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());

        call("tradPhoto", "id=1");
        answerPrompt(PackageManager.PERMISSION_DENIED, false);
        // On the second denial the message must start with the camera-not-authorised text, and the
        // positive button opens this app's details page in Settings.
        TextView message = dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("相机未授权"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Pages.idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Coming back from Settings without the permission gives the return toast and starts no
        // feature.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Pages.idle();
        assertEquals("返回二手车流通", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void theLastPermissionChainsToNoFurtherOne() {
        // The test expects the callback built with 4 to request nothing further, so no prompt is
        // started.
        new PermissionHelper.SinglePermissionCallback(4).requestNextPermission();
        Pages.idle();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
