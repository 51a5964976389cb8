package net.galnorex.gwl.app.photo;

import static app.camera.PhotoJobsTest.callback;
import static app.camera.PhotoJobsTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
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
import net.galnorex.gwl.app.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreensTest {
    private MainActivity main;
    private ShadowActivity.IntentForResult started;

    @Before
    public void setUp() {
        MyApplication.instance.imeiOptional = true;
        main = Pages.main();
    }

    /** A JPEG w x h, red above the row red and blue below it, green across the given rows. */
    private static byte[] bands(int w, int h, int red, int green) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, w, red, paint);
        paint.setColor(Color.GREEN);
        new Canvas(bitmap).drawRect(0, red, w, red + green, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private <T extends Activity> T open(Class<T> screen, String command, String query) {
        Pages.bridge(main).js2app(command, query);
        Pages.idle();
        started = shadowOf(main).getNextStartedActivityForResult();
        return Pages.open(screen, started.intent);
    }

    private String result(Activity screen) {
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return Pages.lastScript(main);
    }

    private static void drag(View view, float from, float to) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, to, 0));
    }

    /** The crop screen once its window has the focus (Robolectric gives it none). */
    private CutPicActivity cut(String query) {
        CutPicActivity cut = open(CutPicActivity.class, "cutPhoto", query);
        cut.onWindowFocusChanged(true);
        return cut;
    }

    private String crop(String query, float from, float to) {
        CutPicActivity cut = cut(query);
        drag(cut.cutView, from, to);
        cut.findViewById(R.id.cutFinishBtn).performClick();
        return shadowOf(cut).getResultIntent().getAction();
    }

    @Test
    public void cutPhotoCropsTheDraggedWindow() throws Exception {
        File photo = new File(MyApplication.instance.getTempDir(), "c.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(bands(600, 600, 40, 24));
        }
        CutPicActivity cut = cut("id=8&w=600&h=600&uri=" + photo.getPath());
        drag(cut.cutView, 300, 50);
        cut.findViewById(R.id.cutFinishBtn).performClick();
        String[] values = callback(result(cut), "callback_cutPhoto");
        assertEquals("8 600 450", values[0] + " " + values[1] + " " + values[2]);
        // the window's top is 27 of the 320 px shown (the image is 23 px below the view's top): rows 51.. of 600
        Bitmap sent = image(values[3]);
        assertEquals(450, sent.getHeight());
        assertTrue(Color.green(sent.getPixel(300, 6)) > 200 && Color.red(sent.getPixel(300, 6)) < 60);
        assertTrue(Color.blue(sent.getPixel(300, 20)) > 200);
    }

    @Test
    public void cutWindowRatioRules() {
        // 600x600 shows as 320x320 in the 320x366 view, window 240 high: its top ranges over 0..80 of the image
        assertEquals("0.0", crop("w=600&h=600", 300, 0));
        assertEquals(String.valueOf(72 / 320f), crop("w=600&h=600", 300, 95));
        assertEquals(String.valueOf(80 / 320f), crop("w=600&h=600", 0, 300));
        // a tall image fills the view's height; the window is then 3/4 of the shown width (274 x 205)
        assertEquals(205, cut("w=600&h=800").cutView.rectHeight);
    }
}
