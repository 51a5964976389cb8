/*
 * Runs one payment off the UI thread and finishes with the outcome; this screen never sets a
 * layout.
 */
package net.galnorex.gwl.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Pays the order string of the "orderStr" extra with the payment SDK. A paid order returns
 * RESULT_OK with the SDK's result JSON as "resultInfo"; anything else returns RESULT_CANCELED.
 */
public class PayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String orderStr = getIntent().getStringExtra("orderStr");
        // payV2 blocks until the payment ends, so it runs on a new thread. The result is posted
        // back to the UI thread before setResult and finish are called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> result = new PayTask(PayActivity.this).payV2(orderStr, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // "9000" in resultStatus is the only status treated as paid; any other
                        // code, or a missing one, cancels.
                        if ("9000".equals(result.get("resultStatus"))) {
                            setResult(RESULT_OK, new Intent().putExtra("resultInfo", result.get("result")));
                        } else {
                            setResult(RESULT_CANCELED);
                        }
                        finish();
                    }
                });
            }
        }).start();
    }
}
