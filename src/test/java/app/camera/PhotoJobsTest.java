package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.Pages;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoJobsTest {
    private MainActivity main;

    @Before
    public void setUp() {
        MyApplication.instance.imeiOptional = true;
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.CAMERA);
        main = Pages.main();
    }

    static File jpeg(File file, int w, int h) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static String[] callback(String script, String name) {
        assertTrue(script, script.startsWith("javascript:" + name + "('") && script.endsWith("')"));
        return script.substring(name.length() + 13, script.length() - 2).split("','", -1);
    }

    static Bitmap image(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void takePhotoScalesTheCameraFile() throws Exception {
        Pages.bridge(main).js2app("takePhoto", "id=7&w=800&h=600&q=80");
        Pages.idle();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        File photo = jpeg(new File(MyApplication.instance.getTempDir(), MyApplication.instance.params.getValue("filename")), 1600, 1200);

        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        String[] values = callback(Pages.lastScript(main), "callback_takePhoto");
        assertEquals("7", values[0]);
        assertEquals("800", values[1]);
        assertEquals("600", values[2]);
        Bitmap sent = image(values[3]);
        assertEquals(800, sent.getWidth());
        assertEquals(600, sent.getHeight());
        assertEquals(14, values[4].length());
        assertTrue(!photo.exists());
    }
}
