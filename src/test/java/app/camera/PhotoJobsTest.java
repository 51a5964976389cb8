/*
 * Runs the page's photo commands end to end on Robolectric with native graphics, so JPEGs are
 * really encoded and decoded. Helpers build solid-colour JPEGs, write them where the app expects
 * camera or gallery files, feed activity results back to MainActivity and split the callback_*
 * script the page receives into its quoted values. The tests check scaling, swapping to portrait,
 * the signature and mark in the sent image, and refusal of files outside the temp folder or
 * unreadable ones. They also check the frame crop of TradActivity and the count rule of
 * ChoicePicActivity.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import net.galnorex.gwl.app.ChoicePicActivity;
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
        // Set before Pages.main so the main screen starts without needing an IMEI, with the camera
        // allowed.
        MyApplication.instance.imeiOptional = true;
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.CAMERA);
        main = Pages.main();
    }

    /** A blue JPEG, red above the row red. */
    public static byte[] jpeg(int w, int h, int red) {
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, Color.BLUE);
        // Rows 0 to red-1 become red; red 0 leaves the whole image blue.
        Arrays.fill(pixels, 0, w * red, Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    public static File save(byte[] jpeg, String name) throws Exception {
        // A name such as "../outside.jpg" puts the file beside the temp folder instead of inside
        // it.
        File file = new File(MyApplication.instance.getTempDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        return file;
    }

    public static String[] callback(String script, String name) {
        assertTrue(script, script.startsWith("javascript:" + name + "('") && script.endsWith("')"));
        // The skipped prefix is the 11 characters of "javascript:", then the name, then "('",
        // hence name.length() + 13. The -1 keeps trailing empty values, so "javascript:f('a','')"
        // gives ["a", ""].
        return script.substring(name.length() + 13, script.length() - 2).split("','", -1);
    }

    public static Bitmap image(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String size(Bitmap image) {
        return image.getWidth() + "x" + image.getHeight();
    }

    /** What the page's command started: a screen or the camera app. */
    public static Intent start(MainActivity main, String command, String query) {
        Pages.bridge(main).js2app(command, query);
        Pages.idle();
        // The command's intent for a result, so back and receiveResult can answer exactly that
        // request.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The started screen's result back to the page: the script the page is then given. */
    public static String back(MainActivity main, Intent started, Activity screen) {
        shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return Pages.lastScript(main);
    }

    private String shoot(String query, int w, int h) throws Exception {
        Intent camera = start(main, "takePhoto", query);
        // The app chose the camera's output file name and left it in params under "filename"; the
        // photo is written there before the result arrives.
        save(jpeg(w, h, 0), MyApplication.instance.params.getValue("filename"));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        return Pages.lastScript(main);
    }

    @Test
    public void takePhotoScalesTheCameraFile() throws Exception {
        // values holds id, w, h, the Base64 image and a 14-character value; 1600x1200 is scaled
        // down to 800x600.
        String[] values = callback(shoot("id=7&w=800&h=600&q=80", 1600, 1200), "callback_takePhoto");
        Bitmap sent = image(values[3]);
        assertEquals("7 800 600 800x600 14", String.join(" ", values[0], values[1], values[2], size(sent), "" + values[4].length()));
        // Nothing is left in the temp folder after the photo is sent.
        assertEquals(0, new File(MyApplication.instance.getTempDir()).list().length);
    }

    @Test
    public void pageCallsWhileTheCameraIsOpenKeepTheCallback() throws Exception {
        Intent camera = start(main, "takePhoto", "id=8&w=800&h=600");
        // Another bridge call while the camera is open must not replace the pending takePhoto id.
        Pages.bridge(main).setTitle("拍照");
        Pages.idle();
        save(jpeg(1600, 1200, 0), MyApplication.instance.params.getValue("filename"));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals("8", callback(Pages.lastScript(main), "callback_takePhoto")[0]);
    }

    @Test
    public void takePhotoRules() throws Exception {
        // A 700x500 photo is smaller than the asked 800x600, so no callback is sent: the last
        // script is still the page URL, and a toast asks for a higher resolution.
        String page = shoot("id=1&w=800&h=600", 700, 500);
        assertTrue(page.startsWith("http"));
        assertEquals("请把相机的照片分辨率适当调大！", ShadowToast.getTextOfLatestToast());

        // s=1 with a portrait photo swaps the asked size to 600x800.
        page = shoot("id=2&w=800&h=600&s=1", 1200, 1600);
        String[] values = callback(page, "callback_takePhoto");
        assertEquals("600 800 600x800", String.join(" ", values[1], values[2], size(image(values[3]))));
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
        String sent = new String(Base64.decode(values[3], Base64.NO_WRAP), "ISO-8859-1");
        String key = MyApplication.instance.signKey;
        int at = sent.lastIndexOf("gwl" + MyApplication.instance.clientId + "_");
        // The MD5 covers the key, every byte before the last "gwl<clientId>_" and the key again,
        // and its hex form without leading zeros must appear between underscores.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((key + sent.substring(0, at) + key).getBytes("ISO-8859-1"));
        assertTrue(sent.contains("_" + new BigInteger(1, md5).toString(16) + "_"));
        // the mark image in the top-left and the bottom-right corner
        Bitmap marked = image(values[3]);
        // The red channels at the two corners agree within 30, so the same mark is drawn at both.
        assertEquals(Color.red(marked.getPixel(2, 2)), Color.red(marked.getPixel(597, 797)), 30);

        Intent camera = start(main, "takePhoto", "id=3&w=800&h=600");
        // A file name that climbs out of the temp folder is refused with a toast and no callback,
        // and the file there is not deleted.
        File outside = save(jpeg(1600, 1200, 0), "../outside.jpg");
        MyApplication.instance.params.put("filename", "../outside.jpg");
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(page, Pages.lastScript(main));
        assertEquals("图片压缩保存出错！", ShadowToast.getTextOfLatestToast());
        assertTrue(outside.exists());
    }

    @Test
    public void compressPhotoWatermarksTheFile() throws Exception {
        File photo = save(jpeg(1200, 900, 0), "a.jpg");
        // d=1 asks for a mark; 1200x900 is scaled to 400x300.
        Pages.bridge(main).js2app("compressPhoto", "id=4&w=400&h=300&d=1&uri=" + photo.getPath());
        String[] values = callback(Pages.lastScript(main), "callback_compressPhoto");
        Bitmap sent = image(values[3]);
        assertEquals("4 400 300 400x300", String.join(" ", values[0], values[1], values[2], size(sent)));
        int marked = 0;
        // Row 292 lies 8 pixels above the bottom edge; the mark must turn more than 10 of its
        // pixels red while x=10 stays blue.
        for (int x = 0; x < 400; x++) {
            marked += Color.red(sent.getPixel(x, 292)) > 150 ? 1 : 0;
        }
        assertTrue(marked > 10 && Color.red(sent.getPixel(10, 292)) < 40);
    }

    @Test
    public void putMessageMeasuresTheImage() {
        byte[] photo = jpeg(320, 240, 0);
        JsBridge page = Pages.bridge(main);
        // putMessage answers with a callback that has no arguments and stores the image's width,
        // height and byte length for optAgs.
        page.js2app("putMessage", "callback=gotSize&b=" + Base64.encodeToString(photo, Base64.NO_WRAP));
        assertEquals("javascript:gotSize()", Pages.lastScript(main));
        assertEquals("320 240 " + photo.length, page.optAgs("w") + " " + page.optAgs("h") + " " + page.optAgs("size"));
    }

    @Test
    public void tradPhotoCropsTheFrame() {
        // Robolectric offers no camera until one is registered.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent started = start(main, "tradPhoto", "id=5&w=800&h=600");
        TradActivity trad = Pages.open(TradActivity.class, started);
        // Robolectric has no surface and its camera takes empty pictures: open the camera as the surface would,
        // and give the screen a real JPEG as the camera would.
        trad.preview.surfaceCreated(trad.preview.getHolder());
        trad.onPictureTaken(jpeg(1920, 1080, 0), trad.preview.camera);
        String[] values = callback(back(main, started, trad), "callback_tradPhoto");
        // the frame, 2/3 x 5/7 of the picture (1280x771), scaled to the width 800
        assertEquals("5 800x481 14", String.join(" ", values[0], size(image(values[3])), "" + values[4].length()));
    }

    @Test
    public void tradPhotoWithoutCameraPortraitOrUnreadablePicture() {
        // With no camera registered the preview opens none, and the picture is taken with a null
        // camera.
        Intent started = start(main, "tradPhoto", "id=5&w=800&h=600");
        TradActivity trad = Pages.open(TradActivity.class, started);
        trad.preview.surfaceCreated(trad.preview.getHolder());
        assertEquals(null, trad.preview.camera);
        trad.onPictureTaken(jpeg(1080, 1920, 0), null);
        String page = back(main, started, trad);
        // the frame inside the portrait picture (720x1371), scaled to the height 800
        assertEquals("420x800", size(image(callback(page, "callback_tradPhoto")[3])));

        started = start(main, "tradPhoto", "id=6&w=800&h=600");
        trad = Pages.open(TradActivity.class, started);
        // Bytes that do not decode give no callback, so the page script stays the same, and the
        // error toast is shown.
        trad.onPictureTaken(new byte[]{1, 2, 3}, null);
        assertEquals(page, back(main, started, trad));
        assertEquals("图片压缩保存出错！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void camera2PhotoOutsideTheTempFolderOrUnreadableIsRefused() throws Exception {
        // camera2Take reads the photo path from params under "uri". A path outside the temp folder
        // and a one-byte file are both refused, and the outside file is not deleted.
        Intent started = start(main, "camera2Take", "id=8&mode=1");
        String page = Pages.lastScript(main);
        File outside = save(jpeg(400, 300, 0), "../outside.jpg");
        for (String uri : new String[]{outside.getPath(), save(new byte[]{1}, "bad.jpg").getPath()}) {
            MyApplication.instance.params.put("uri", uri);
            shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
            assertEquals(page, Pages.lastScript(main));
            assertEquals("图片压缩保存出错！", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(outside.exists());
    }

    @Test
    public void chosePhotoReturnsTheChosenDeviceImagesWithTheMaxCountRule() throws Exception {
        // Two images are inserted into MediaStore, one landscape and one portrait, each with its
        // JPEG bytes.
        shadowOf(MyApplication.instance).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ContentResolver device = MyApplication.instance.getContentResolver();
        for (int[] size : new int[][]{{64, 48}, {48, 64}}) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, size[0] + ".jpg");
            row.put(MediaStore.Images.ImageColumns.WIDTH, size[0]);
            row.put(MediaStore.Images.ImageColumns.HEIGHT, size[1]);
            try (OutputStream out = device.openOutputStream(device.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row))) {
                out.write(jpeg(size[0], size[1], 0));
            }
        }
        Intent started = start(main, "chosePhoto", "id=6&max=2&o=_display_name");
        ChoicePicActivity choice = Pages.open(ChoicePicActivity.class, started);
        // max=2 sets the title and the number that must be chosen.
        assertEquals("选择2张照片", choice.getTitle());
        choice.gridView.getChildAt(1).performClick();
        choice.confirmButton.performClick();
        // Confirming with one image shows an alert and keeps the screen open.
        assertEquals("请选择2张照片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(!choice.isFinishing());

        choice.gridView.getChildAt(0).performClick();
        choice.confirmButton.performClick();
        String[] values = callback(back(main, started, choice), "callback_chosePhoto");
        // values[1] is the count; each chosen entry begins with a 5-character width#height and one
        // separator, then the path of a copy.
        String[] chosen = values[2].split("\\$");
        assertEquals("6 2 64#48 48#64", String.join(" ", values[0], values[1], chosen[0].substring(0, 5), chosen[1].substring(0, 5)));
        // The copies together are as large as the two inserted JPEGs, so the bytes come back
        // without re-encoding.
        assertEquals(jpeg(64, 48, 0).length + jpeg(48, 64, 0).length,
                new File(chosen[0].substring(6)).length() + new File(chosen[1].substring(6)).length());
    }
}
