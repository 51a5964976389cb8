package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.Pages;
import net.galnorex.gwl.app.TradActivity;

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

    public static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static File jpeg(File file, int w, int h) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(w, h));
        }
        return file;
    }

    /** The arguments of the page's callback, checked to be the named one. */
    public static String[] callback(String script, String name) {
        assertTrue(script, script.startsWith("javascript:" + name + "('") && script.endsWith("')"));
        return script.substring(name.length() + 13, script.length() - 2).split("','", -1);
    }

    public static Bitmap image(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private ShadowActivity.IntentForResult camera(String query) {
        Pages.bridge(main).js2app("takePhoto", query);
        Pages.idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private String shoot(String query, int w, int h) throws Exception {
        ShadowActivity.IntentForResult camera = camera(query);
        jpeg(new File(MyApplication.instance.getTempDir(), MyApplication.instance.params.getValue("filename")), w, h);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        return Pages.lastScript(main);
    }

    @Test
    public void takePhotoScalesTheCameraFile() throws Exception {
        String[] values = callback(shoot("id=7&w=800&h=600&q=80", 1600, 1200), "callback_takePhoto");
        assertEquals("7 800 600", values[0] + " " + values[1] + " " + values[2]);
        assertEquals(800, image(values[3]).getWidth());
        assertEquals(600, image(values[3]).getHeight());
        assertEquals(14, values[4].length());
        assertEquals(0, new File(MyApplication.instance.getTempDir()).list().length);
    }

    @Test
    public void takePhotoRules() throws Exception {
        String page = shoot("id=1&w=800&h=600", 700, 500);
        assertTrue(!page.startsWith("javascript:"));
        assertEquals("请把相机的照片分辨率适当调大！", ShadowToast.getTextOfLatestToast());

        page = shoot("id=2&w=800&h=600&s=1", 1200, 1600);
        String[] values = callback(page, "callback_takePhoto");
        assertEquals("600 800", values[1] + " " + values[2]);
        assertEquals(600, image(values[3]).getWidth());
        byte[] sent = Base64.decode(values[3], Base64.NO_WRAP);
        String text = new String(sent, "ISO-8859-1");
        String mark = "gwl" + MyApplication.instance.clientId + "_";
        int at = text.lastIndexOf(mark);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update((MyApplication.instance.signKey + text.substring(0, at) + MyApplication.instance.signKey).getBytes("ISO-8859-1"));
        assertTrue(text.startsWith(new BigInteger(1, md5.digest()).toString(16) + "_", at + mark.length()));

        ShadowActivity.IntentForResult camera = camera("id=3&w=800&h=600");
        File outside = jpeg(new File(MyApplication.instance.getTempDir(), "../outside.jpg"), 1600, 1200);
        MyApplication.instance.params.put("filename", "../outside.jpg");
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(page, Pages.lastScript(main));
        assertEquals("图片压缩保存出错！", ShadowToast.getTextOfLatestToast());
        assertTrue(outside.exists());
    }

    @Test
    public void compressPhotoWatermarksTheFile() throws Exception {
        File photo = jpeg(new File(MyApplication.instance.getTempDir(), "a.jpg"), 1200, 900);
        Pages.bridge(main).js2app("compressPhoto", "id=4&w=400&h=300&d=1&uri=" + photo.getPath());
        String[] values = callback(Pages.lastScript(main), "callback_compressPhoto");
        assertEquals("4 400 300", values[0] + " " + values[1] + " " + values[2]);
        Bitmap sent = image(values[3]);
        assertEquals(400, sent.getWidth());
        int marked = 0;
        for (int x = 0; x < 400; x++) {
            marked += Color.red(sent.getPixel(x, 292)) > 150 ? 1 : 0;
        }
        assertTrue(marked > 10 && Color.red(sent.getPixel(10, 292)) < 40);
    }

    @Test
    public void putMessageMeasuresTheImage() {
        byte[] photo = jpeg(320, 240);
        JsBridge page = Pages.bridge(main);
        page.js2app("putMessage", "callback=gotSize&b=" + Base64.encodeToString(photo, Base64.NO_WRAP));
        assertEquals("javascript:gotSize()", Pages.lastScript(main));
        assertEquals("320 240 " + photo.length, page.optAgs("w") + " " + page.optAgs("h") + " " + page.optAgs("size"));
    }

    @Test
    public void tradPhotoCropsTheFrame() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Pages.bridge(main).js2app("tradPhoto", "id=5&w=800&h=600");
        Pages.idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        TradActivity trad = Pages.open(TradActivity.class, started.intent);
        // Robolectric makes no surface and its camera takes an empty picture: open the preview's camera as the
        // surface would, and hand the screen a real JPEG as the camera would.
        trad.preview.surfaceCreated(trad.preview.getHolder());
        trad.onPictureTaken(jpeg(1920, 1080), trad.preview.camera);
        shadowOf(main).receiveResult(started.intent, shadowOf(trad).getResultCode(), shadowOf(trad).getResultIntent());
        String[] values = callback(Pages.lastScript(main), "callback_tradPhoto");
        assertEquals("5", values[0]);
        // the frame is 2/3 x 5/7 of the picture (1280x771), scaled to the width 800
        assertEquals(800, image(values[3]).getWidth());
        assertEquals(800 * 771 / 1280, image(values[3]).getHeight());
        assertEquals(14, values[4].length());
    }
}
