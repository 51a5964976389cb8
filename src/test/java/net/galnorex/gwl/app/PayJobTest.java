/*
 * Runs the Alipay flow from the page's `js2app("alipay", …)` call. The test opens the pay screen
 * from the started intent, waits for it to finish and relays its result to the main screen. `pay`
 * reports the new script the page received, or null when there is none. `PayTask.paidTradeNo` is
 * shared static state, so it is cleared after each test.
 */
package net.galnorex.gwl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayJobTest {

    @After
    public void tearDown() {
        PayTask.paidTradeNo = null;
    }

    /** The page asks to pay; the pay screen runs, and its result goes back to the page's screen. */
    private String pay(MainActivity main, int resultCode) throws InterruptedException {
        // The page's current last script is recorded so that any later unchanged value can be read
        // as "no callback".
        String page = Pages.lastScript(main);
        Pages.bridge(main).js2app("alipay", "app_id=1&biz_content=car7");
        Pages.idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The pay screen has to be started with request code 166 and the order string as the
        // "orderStr" extra.
        assertEquals(166, started.requestCode);
        assertEquals("app_id=1&biz_content=car7", started.intent.getStringExtra("orderStr"));
        PayActivity pay = Pages.open(PayActivity.class, started.intent);
        // Polls for up to about 5 s, idling the main looper each round so the pay screen's posted
        // work can finish it.
        for (int i = 0; i < 500 && !pay.isFinishing(); i++) {
            Thread.sleep(10);
            Pages.idle();
        }
        assertTrue(pay.isFinishing());
        assertEquals(resultCode, shadowOf(pay).getResultCode());
        shadowOf(main).receiveResult(started.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        String script = Pages.lastScript(main);
        // A null result means the page got no new script.
        return script.equals(page) ? null : script;
    }

    @Test
    public void unpaidOrderGivesNoCallback() throws Exception {
        // A cancelled payment must send nothing back to the page.
        assertNull(pay(Pages.main(), Activity.RESULT_CANCELED));
    }

    @Test
    public void paidResultWithoutTheResponseGivesNoCallback() {
        MainActivity main = Pages.main();
        String page = Pages.lastScript(main);
        // The pay screen is never opened here; an OK result whose "resultInfo" is only "{}" is
        // handed straight to main.
        Pages.bridge(main).js2app("alipay", "app_id=1");
        Pages.idle();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("resultInfo", "{}"));
        assertEquals(page, Pages.lastScript(main));
    }

    @Test
    public void paidOrderCallsBackOnceWithTheTradeNumber() throws Exception {
        // With a paid trade number set, the OK result must turn into exactly one `callback_alipay`
        // script carrying that number, and no toast.
        PayTask.paidTradeNo = "2024010122001";
        assertEquals("javascript:callback_alipay('2024010122001')", pay(Pages.main(), Activity.RESULT_OK));
        assertNull(ShadowToast.getLatestToast());
    }
}
