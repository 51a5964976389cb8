/*
 * Stand-in for the vendor's payment SDK (Alipay's PayTask), which is not served: no payment is ever
 * made, so payV2 answers that the user cancelled (resultStatus 6001). Only a test may set
 * paidTradeNo; then payV2 answers paid (9000) with that trade number and the out_trade_no and
 * total_amount taken from the order string's biz_content.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static volatile String paidTradeNo;

    public PayTask(Activity activity) {
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        String tradeNo = paidTradeNo;
        if (tradeNo == null) {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "");
            return result;
        }
        try {
            JSONObject biz = new JSONObject(parameter(orderInfo, "biz_content"));
            JSONObject response = new JSONObject()
                    .put("code", "10000")
                    .put("trade_no", tradeNo)
                    .put("out_trade_no", biz.optString("out_trade_no"))
                    .put("total_amount", biz.optString("total_amount"));
            result.put("resultStatus", "9000");
            result.put("result", new JSONObject().put("alipay_trade_app_pay_response", response).toString());
            result.put("memo", "");
        } catch (JSONException | UnsupportedEncodingException e) {
            result.put("resultStatus", "4000");
            result.put("result", "");
            result.put("memo", String.valueOf(e.getMessage()));
        }
        return result;
    }

    private static String parameter(String orderInfo, String name) throws UnsupportedEncodingException {
        if (orderInfo != null) {
            for (String pair : orderInfo.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return "{}";
    }
}
