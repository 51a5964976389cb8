/*
 * Drives the crop and photo-view screens from the page's cutPhoto and showPhoto commands, using
 * PhotoJobsTest's helpers to start a command, build and save JPEGs, return a screen's result to
 * main and split the callback script into its values. open records the started intent and the
 * screen, and back later uses both to return that screen's result to main. The crop tests drag the
 * window vertically and read the result action, while the view tests click buttons in order and
 * read the script main ran.
 */
package net.galnorex.gwl.app.photo;

import static app.camera.PhotoJobsTest.back;
import static app.camera.PhotoJobsTest.callback;
import static app.camera.PhotoJobsTest.image;
import static app.camera.PhotoJobsTest.jpeg;
import static app.camera.PhotoJobsTest.save;
import static app.camera.PhotoJobsTest.size;
import static app.camera.PhotoJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.Pages;
import net.galnorex.gwl.app.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScreensTest {
    private MainActivity main;
    private Intent started;
    private Activity screen;

    @Before
    public void setUp() {
        MyApplication.instance.imeiOptional = true;
        main = Pages.main();
    }

    /**
     * started and screen are kept for back; the screen is cast to the requested type.
     */
    private <T extends Activity> T open(Class<T> screen, String command, String query) {
        started = start(main, command, query);
        this.screen = Pages.open(screen, started);
        return screen.cast(this.screen);
    }

    /**
     * A press, one move and a release, all at x 10, so only the vertical travel from from to to
     * counts.
     */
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
        // The crop screen's answer is its result intent's action.
        return shadowOf(cut).getResultIntent().getAction();
    }

    @Test
    public void cutPhotoCropsTheDraggedWindow() throws Exception {
        File photo = save(jpeg(600, 600, 56), "c.jpg");
        crop("id=8&w=600&h=600&uri=" + photo.getPath(), 300, 50);
        String[] values = callback(back(main, started, screen), "callback_cutPhoto");
        // the window's top is 27 of the 320 px shown (the image is 23 px below the view's top): rows 51.. of 600
        Bitmap sent = image(values[3]);
        // The window is 240 of the 320 px shown, and 240/320 of 600 rows is 450, so the page gets
        // id 8 with 600x450.
        assertEquals("8 600 450 600x450", String.join(" ", values[0], values[1], values[2], size(sent)));
        assertTrue(Color.red(sent.getPixel(300, 2)) > 200 && Color.blue(sent.getPixel(300, 12)) > 200);
    }

    @Test
    public void cutWindowRatioRules() {
        // 600x600 shows as 320x320 in the 320x366 view, window 240 high: its top ranges over 0..80 of the image
        assertEquals("0.0", crop("w=600&h=600", 300, 0));
        // The results fit the window's top following the finger's final y less the image's 23 px
        // offset, clamped to 0..80, and the answer is top divided by 320. A drag ending at 95
        // gives 72, so 72/320; one ending at 0 gives 0, and one ending at 300 clamps to 80.
        assertEquals(String.valueOf(72 / 320f), crop("w=600&h=600", 300, 95));
        assertEquals(String.valueOf(80 / 320f), crop("w=600&h=600", 0, 300));
        // a tall image fills the view's height; the window is then 3/4 of the shown width (274 x 205)
        assertEquals(205, cut("w=600&h=800").cutView.rectHeight);
    }

    /**
     * Opens the view screen, clicks the given buttons in order, and returns the script main ran
     * once the screen's result came back.
     */
    private String show(String query, int... buttons) {
        open(ShowPicActivity.class, "showPhoto", query);
        for (int button : buttons) {
            screen.findViewById(button).performClick();
        }
        return back(main, started, screen);
    }

    @Test
    public void showPhotoTurnsTheImage() {
        String b = Base64.encodeToString(jpeg(400, 300, 150), Base64.NO_WRAP);
        // One quarter turn and then a send gives id 9, action rotate and the turned size 300x400.
        String[] values = callback(show("id=9&b=" + b, R.id.showpic_btn3, R.id.showpic_btn5), "callback_showPhoto");
        Bitmap sent = image(values[4]);
        assertEquals("9 rotate 300 400 300x400", String.join(" ", values[0], values[1], values[2], values[3], size(sent)));
        // a quarter turn clockwise: the red top is now the right side
        assertTrue(Color.red(sent.getPixel(280, 200)) > 200 && Color.blue(sent.getPixel(20, 200)) > 200);
    }

    @Test
    public void showPhotoButtonRules() {
        String b = Base64.encodeToString(jpeg(40, 30, 15), Base64.NO_WRAP);
        int turn = R.id.showpic_btn3;
        // Four quarter turns bring the image back to where it started, and what main then runs
        // begins with http rather than the callback.
        assertTrue(show("id=1&invisible=delete#first&b=" + b, turn, turn, turn, turn, R.id.showpic_btn5).startsWith("http"));
        assertTrue(screen.isFinishing());
        // The invisible list, split by #, hides the buttons whose actions are delete and first.
        assertEquals(View.GONE, screen.findViewById(R.id.showpic_btn2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.showpic_btn4).getVisibility());
        // Button 2 answers with del and button 4 with first, each after the photo's id.
        assertTrue(show("id=2&b=" + b, R.id.showpic_btn2).startsWith("javascript:callback_showPhoto('2','del','"));
        assertTrue(show("id=3&b=" + b, R.id.showpic_btn4).startsWith("javascript:callback_showPhoto('3','first','"));
    }
}
