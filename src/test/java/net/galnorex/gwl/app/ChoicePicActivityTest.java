package net.galnorex.gwl.app;

import static app.camera.PhotoJobsTest.callback;
import static app.camera.PhotoJobsTest.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ChoicePicActivityTest {

    @Test
    public void chosePhotoReturnsTheSelectedImagesWithTheMaxCountRule() throws Exception {
        MyApplication app = MyApplication.instance;
        app.imeiOptional = true;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ContentResolver device = app.getContentResolver();
        for (int[] size : new int[][]{{64, 48}, {48, 64}}) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, size[0] + ".jpg");
            row.put(MediaStore.Images.ImageColumns.WIDTH, size[0]);
            row.put(MediaStore.Images.ImageColumns.HEIGHT, size[1]);
            try (OutputStream out = device.openOutputStream(device.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row))) {
                out.write(jpeg(size[0], size[1]));
            }
        }
        MainActivity main = Pages.main();

        Pages.bridge(main).js2app("chosePhoto", "id=6&max=2&o=_display_name");
        Pages.idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        ChoicePicActivity choice = Pages.open(ChoicePicActivity.class, started.intent);
        assertEquals("选择2张照片", choice.getTitle());
        choice.gridView.getChildAt(1).performClick();
        choice.confirmButton.performClick();
        assertEquals("请选择2张照片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(!choice.isFinishing());

        choice.gridView.getChildAt(0).performClick();
        choice.confirmButton.performClick();
        shadowOf(main).receiveResult(started.intent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        String[] values = callback(Pages.lastScript(main), "callback_chosePhoto");
        assertEquals("6 2", values[0] + " " + values[1]);
        String[] chosen = values[2].split("\\$");
        assertArrayEquals(new String[]{"64#48", "48#64"}, new String[]{chosen[0].substring(0, 5), chosen[1].substring(0, 5)});
        assertEquals(jpeg(64, 48).length, new File(chosen[0].substring(6)).length());
        assertEquals(jpeg(48, 64).length, new File(chosen[1].substring(6)).length());
    }
}
