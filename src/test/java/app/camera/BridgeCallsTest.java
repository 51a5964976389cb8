/*
 * Drives the page bridge of a Robolectric MainActivity the way page scripts do, and checks what
 * the page gets back: return values, javascript: URLs read with Pages.lastScript, dialogs, toasts
 * and started activities. Tests run Pages.idle after calls whose effect only appears later. Other
 * tests reach the WebView's chrome and view clients through Robolectric shadows to check alert
 * styles, confirm results, tel links, load errors and a script stored by the application and run
 * on every page.
 */
package app.camera;

import static net.galnorex.gwl.app.Pages.idle;
import static net.galnorex.gwl.app.Pages.lastScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.MyWebView;
import net.galnorex.gwl.app.Pages;

@RunWith(RobolectricTestRunner.class)
public class BridgeCallsTest {

    @Test
    public void checkDigitsOfVinAndCreditCode() {
        JsBridge page = Pages.bridge(Pages.main());
        // A lowercase VIN passes, while a changed check digit, a 16-character VIN and the letter
        // O, which VINs never use, all fail.
        assertTrue(page.isValidClsbdh("1M8GDM9AXKP042788"));
        assertTrue(page.isValidClsbdh("1hgcm82633a004352"));
        assertFalse(page.isValidClsbdh("1HGCM82643A004352"));
        assertFalse(page.isValidClsbdh("1HGCM82633A00435"));
        assertFalse(page.isValidClsbdh("1HGCM82633A0O4352"));
        assertTrue(page.isValidTym("91350100M000100Y43"));
        assertFalse(page.isValidTym("91350100M000100Y44"));
        assertFalse(page.isValidTym("91350100M000100Y4"));
        assertFalse(page.isValidTym("91350100M000I00Y43"));
    }

    @Test
    public void smallCallsAnswerThePage() {
        MainActivity main = Pages.main();
        JsBridge page = Pages.bridge(main);
        MyWebView web = main.currentWebView();
        assertEquals("1.0", page.getVersion());
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // getImei answers with the secure ANDROID_ID set just above.
        assertEquals("a1b2c3", page.getImei());
        MyApplication.instance.saveSession("{\"city\":\"上海\"}");
        assertEquals("上海", page.getCs("city"));
        // logout drops the session, so a key read afterwards gives an empty string, not null.
        page.logout();
        assertEquals("", page.getCs("city"));
        // The command "none" still stores the query's pairs, which optAgs reads once the queue has
        // been idled.
        page.js2app("none", "id=3&ret=ok");
        idle();
        assertEquals("ok", page.optAgs("ret"));
        page.toast("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        page.reload();
        idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The market link names the app's own package.
        page.goToAppMarket();
        assertEquals(Uri.parse("market://details?id=net.galnorex.gwl.app"),
                shadowOf(MyApplication.instance).getNextStartedActivity().getData());

        InputMethodManager ime = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        ime.showSoftInput(web, 0);
        // The keyboard is hidden after a delay of 300 ms, so the main looper is advanced by that
        // much before the check.
        page.hideIME(300);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(ime).isSoftInputVisible());
    }

    /**
     * Confirms the latest dialog and checks that the page's field #d received the shown value.
     */
    private static void setShows(String field, MainActivity main) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:$('#d').val('" + field + "')", lastScript(main));
    }

    @Test
    public void choiceAndDateDialogsFillThePage() {
        MainActivity main = Pages.main();
        JsBridge page = Pages.bridge(main);
        // Keys and labels are split on '#', and the preselected key "g" checks the second item,
        // index 1.
        page.choice("颜色", "color", "r#g", "红#绿", "g");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, choice.getListView().getCheckedItemPosition());
        shadowOf(choice).clickOnItem(0);
        assertEquals("javascript:callback_choice('color','r','红')", lastScript(main));

        // The month is zero-based: 2 is shown as 03, and the day 5 as 05.
        page.setDate("年份", "d", 2019);
        setShows("2019", main);
        page.setDate("月份", "d", 2019, 2);
        setShows("2019-03", main);
        page.setDate("日期", "d", 2019, 2, 5);
        setShows("2019-03-05", main);
    }

    @Test
    public void telLinkWithoutADialerIsNoCrash() {
        MyWebView web = Pages.main().currentWebView();
        shadowOf(MyApplication.instance).checkActivities(true);
        // With no activity to take the tel: intent, the client still reports the URL as handled
        // instead of crashing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
    }

    @Test
    public void aResultBeforeAnyCommandStillReachesThePage() {
        MainActivity main = Pages.main();
        // A fresh JsBridge2 with no pending command still turns the result for code 166 into
        // callback_alipay with the trade_no.
        new JsBridge2(main, main.currentWebView()).dispatchCallback(166, "{\"alipay_trade_app_pay_response\":{\"trade_no\":\"7\"}}");
        assertEquals("javascript:callback_alipay('7')", lastScript(main));
    }

    @Test
    public void choiceWithFewerKeysThanShownItems() {
        MainActivity main = Pages.main();
        // Only one key for two labels: the second label comes back with an empty key.
        Pages.bridge(main).choice("颜色", "color", "r", "红#绿", "");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("javascript:callback_choice('color','','绿')", lastScript(main));
    }

    @Test
    public void alertStylesConfirmTelLinksAndLoadErrors() throws IOException {
        MainActivity main = Pages.main();
        MyWebView web = main.currentWebView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Each row holds the alert text, the expected title and the expected message: an "ok"
        // prefix gives a blank title, an "error" prefix gives 错误, and no prefix gives 提示, with the
        // prefix removed from the message.
        String[][] alerts = {{"ok已保存", " ", "已保存"}, {"error失败", "错误", "失败"}, {"请稍候", "提示", "请稍候"}};
        for (String[] alert : alerts) {
            JsResult result = new JsResult(r -> { });
            assertTrue(chrome.onJsAlert(web, "u", alert[0], result));
            assertTrue(result.getResult());
            ShadowAlertDialog shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(alert[1] + alert[2], shown.getTitle() + "" + shown.getMessage());
        }
        JsResult yes = new JsResult(r -> { });
        // The positive button confirms and the neutral button cancels the JsResult.
        chrome.onJsConfirm(web, "u", "删除吗？", yes);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JsResult no = new JsResult(r -> { });
        chrome.onJsConfirm(web, "u", "删除吗？", no);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(yes.getResult());
        assertTrue(shadowOf(no).wasCancelled());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals(Uri.parse("tel:10086"), shadowOf(main).getNextStartedActivity().getData());
        // http URLs stay in the WebView; only schemes such as tel: go to another activity.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://x/"));
        client.onReceivedError(web, -2, "offline", "http://x/");
        String errorPage = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/error.html", errorPage);
        // The error page must really exist among the app's assets, not only be loaded by name.
        try (InputStream page = main.getAssets().open(Uri.parse(errorPage).getLastPathSegment())) {
            assertTrue(page.read() >= 0);
        }
    }

    @Test
    public void buySuggestChoiceIsRememberedAndItsScriptRunsOnPages() {
        MainActivity main = Pages.main();
        Pages.bridge(main).js2app("buysuggest", "showSuggest()");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("不推荐(当前)", shadowOf(dialog).getItems()[0].toString());
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The fields are cleared and onCreate runs again, so the script can only come back from
        // what was saved.
        MyApplication.instance.buySuggest = 0;
        MyApplication.instance.buySuggestJs = "";
        MyApplication.instance.onCreate();
        MyWebView web = Pages.main().currentWebView();
        // Every finished page then runs the stored script.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://x/");
        assertEquals("showSuggest()", shadowOf(web).getLastEvaluatedJavascript());
    }
}
