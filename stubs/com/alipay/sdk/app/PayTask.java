/*
 * Stand-in for the vendor's payment SDK (Alipay's PayTask), which is not served: no payment is ever
 * made, so payV2 answers that the user cancelled (resultStatus 6001). Only a test may set
 * paidTradeNo; then payV2 answers paid (9000) with that trade number.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static volatile String paidTradeNo;

    public PayTask(Activity activity) {
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "");
        if (paidTradeNo != null) {
            try {
                // The real SDK's result JSON also carries sign, sign_type and other fields; this
                // one holds only trade_no.
                result.put("result", new JSONObject().put("alipay_trade_app_pay_response",
                        new JSONObject().put("trade_no", paidTradeNo)).toString());
                result.put("resultStatus", "9000");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
