/*
 * Covers the app's web screens: the main tabs, `WebContentActivity` and `WebActivity`. Tests open
 * screens through `Pages` and call their "Android" bridges as a page would. After each bridge call
 * they idle the main looper and check history navigation, the consent dialog, titles, opened URLs,
 * results, the menu and header scrolling. `consent` shows main's dialog by giving the window
 * focus, and `press` clicks a dialog button and runs what it queued.
 */
package net.galnorex.gwl.app;

import static net.galnorex.gwl.app.Pages.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import app.camera.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {

    /**
     * Sends a full Back press, key down then key up, to the screen.
     */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * A content screen is opened with a title and URL in its intent.
     */
    private static WebContentActivity content(String url) {
        return Pages.open(WebContentActivity.class, new Intent().putExtra("title", "t").putExtra("url", url));
    }

    /**
     * Window focus is what brings up main's consent dialog; idling lets it appear before
     * `main.dialog` is read.
     */
    private static AlertDialog consent(MainActivity main) {
        main.onWindowFocusChanged(true);
        idle();
        return main.dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void backWalksHistoryThenLeavesOrRunsThePageFunction() {
        MainActivity main = Pages.main();
        WebContentActivity page = content("http://x/a");
        WebActivity bar = Pages.open(WebActivity.class, new Intent().putExtra("url", "http://x/b"));
        WebView[] webs = {main.currentWebView(), page.webView, bar.webView};
        Activity[] screens = {main, page, bar};
        // After two history entries are pushed onto each screen's WebView, the first Back must be
        // handled by one `goBack` and the second must finish the screen.
        for (int i = 0; i < 3; i++) {
            shadowOf(webs[i]).pushEntryToHistory("http://x/1");
            shadowOf(webs[i]).pushEntryToHistory("http://x/2");
            back(screens[i]);
            assertEquals(1, shadowOf(webs[i]).getGoBackInvocations());
            back(screens[i]);
            assertTrue(screens[i].isFinishing());
        }

        // The page registers `goHome()` to run on Back. The key listener then has to consume Back
        // and evaluate "javascript:goHome();".
        Pages.bridge(main).js2app("onBackPressed", "ExCode=1&func=goHome()");
        idle();
        // Robolectric's WebView hands no key to its OnKeyListener: call it as the real one does.
        View.OnKeyListener key = ReflectionHelpers.getField(ReflectionHelpers.getField(webs[0], "mListenerInfo"), "mOnKeyListener");
        assertTrue(key.onKey(webs[0], KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:goHome();", shadowOf(webs[0]).getLastEvaluatedJavascript());
    }

    @Test
    public void consentAgreeIsRememberedPerVersionAndDisagreeCloses() {
        MainActivity main = Pages.main();
        AlertDialog dialog = consent(main);
        // The consent dialog's WebView loads `R.string.ys`.
        assertEquals(main.getString(R.string.ys), shadowOf((WebView) dialog.findViewById(R.id.sellWv1)).getLastLoadedUrl());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Agreeing stores false under "firstOpen1.0", a key that includes the version.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("firstOpen1.0", true));
        MyApplication.instance.dialogPending = true;
        // Once consent is stored, running `onCreate` again must clear `dialogPending`.
        MyApplication.instance.onCreate();
        assertFalse(MyApplication.instance.dialogPending);

        // `dialogPending` is forced on again, so a new main screen asks once more; Disagree must
        // finish it.
        MyApplication.instance.dialogPending = true;
        MainActivity again = Pages.main();
        press(consent(again), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void consentAndContentPagesReachTheBridgeAsTabsDo() {
        MainActivity main = Pages.main();
        // The consent dialog's WebView has its own "Android" bridge, and its `setTitle` sets
        // main's title. The content screen's bridge sets that screen's own title.
        WebView consentPage = consent(main).findViewById(R.id.sellWv1);
        WebContentActivity page = content("a.jsp");
        ((JsBridge) shadowOf(consentPage).getJavascriptInterface("Android")).setTitle("隐私");
        Pages.bridge(page).setTitle("内容");
        idle();
        assertEquals("隐私", main.getTitle().toString());
        assertEquals("内容", page.getTitle().toString());
    }

    @Test
    public void openUrlMakesRelativePathsAbsoluteCallMainAnswersCloseLeaves() {
        MainActivity main = Pages.main();
        // A path with no scheme is prefixed with `R.string.url_jsp`, while an absolute URL is
        // loaded as given.
        Pages.bridge(main).openUrl("车辆", "car.jsp?id=7");
        idle();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        WebContentActivity content = Pages.open(WebContentActivity.class, started);
        assertEquals(main.getString(R.string.url_jsp) + "car.jsp?id=7", shadowOf(content.webView).getLastLoadedUrl());
        WebContentActivity absolute = content("http://y/p");
        assertEquals("http://y/p", shadowOf(absolute.webView).getLastLoadedUrl());

        // `callMain` finishes the content screen. Relaying its result makes main run
        // "javascript:refresh(1)".
        Pages.bridge(content).callMain("refresh(1)");
        idle();
        assertTrue(content.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(content).getResultCode(), shadowOf(content).getResultIntent());
        assertEquals("javascript:refresh(1)", Pages.lastScript(main));

        // `close` with a message first shows that message in a dialog and leaves only after OK.
        // `close()` with no message leaves at once.
        Pages.bridge(absolute).close("已提交");
        idle();
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已提交", shadowOf(told).getMessage().toString());
        press(told, AlertDialog.BUTTON_POSITIVE);
        assertTrue(absolute.isFinishing());
        WebContentActivity quiet = content("a.jsp");
        Pages.bridge(quiet).close();
        idle();
        assertTrue(quiet.isFinishing());
    }

    @Test
    public void gsxxPagesShowRecognizeOthersOrientation() {
        // On an ordinary page, Recognize is hidden, Orientation switches to landscape and Refresh
        // reloads the WebView once.
        WebContentActivity plain = content("a.jsp");
        Menu menu = menu(plain);
        assertFalse(menu.findItem(R.id.action_recognize).isVisible());
        plain.onOptionsItemSelected(menu.findItem(R.id.action_orientation));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, plain.getRequestedOrientation());
        plain.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        assertEquals(1, shadowOf(plain.webView).getReloadInvocations());

        MainActivity main = Pages.main();
        // After `js2app("gsxx", …)`, content screens opened later show Recognize and hide
        // Orientation.
        Pages.bridge(main).js2app("gsxx", "window.gwl_gxss=function(){}");
        idle();
        WebContentActivity gsxx = content("a.jsp");
        menu = menu(gsxx);
        assertTrue(menu.findItem(R.id.action_recognize).isVisible());
        assertFalse(menu.findItem(R.id.action_orientation).isVisible());
        gsxx.onOptionsItemSelected(menu.findItem(R.id.action_recognize));
        // Robolectric runs no script: answer the page's check as a page without gwl_gxss would.
        shadowOf(gsxx.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"fail\"");
        assertEquals("javascript:gwl_gxss();", shadowOf(gsxx.webView).getLastEvaluatedJavascript());
    }

    /**
     * The menu is built and then prepared, the same order the framework uses, so visibility set in
     * `onPrepareOptionsMenu` applies.
     */
    private static Menu menu(WebContentActivity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void openUrlWithBarShowsTitleAndHidesHeaderWhileScrollingDown() {
        MainActivity main = Pages.main();
        Pages.bridge(main).openUrlWithBar("买车", "http://x/buy");
        idle();
        WebActivity bar = Pages.open(WebActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        assertEquals("买车", bar.titleView.getText().toString());

        // Scrolling down 300 px has to move the header up by at least its full height once a
        // second of main-looper time has passed.
        bar.webView.scrollTo(0, 300);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(bar.headerView.getTranslationY() <= -bar.headerView.getHeight());
        // Scrolling back up to 100 has to bring the header back to a translation of 0.
        bar.webView.scrollTo(0, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, bar.headerView.getTranslationY(), 0f);

        // The back icon in the bar finishes the screen.
        bar.findViewById(R.id.iv_back).performClick();
        assertTrue(bar.isFinishing());
    }
}
