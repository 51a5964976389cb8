/*
 * Connects page JavaScript to the native app: the WebView calls the annotated methods here. Most
 * methods only pack their arguments into a Message with a numeric what code, often with a Bundle,
 * and post it to the shared handler, which performs the action. Results reach the page in one of
 * two ways. Some are direct return values, such as server responses, validation results and app
 * values. Others are javascript: URLs posted as message 4, built with jsString so that arguments
 * stay inside their quoted literals. Both context and handler come from the constructor and are
 * used by almost every call.
 */
package app.camera;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.DatePicker;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Objects;

import app.media.Http;
import app.media.ImageUtils;
import app.media.PermissionHelper;
import app.media.ResponseParams;
import app.sync.SyncClient;

import net.galnorex.gwl.app.MyApplication;

import org.json.JSONObject;

/**
 * Methods exposed to the page's JavaScript through the WebView.
 */
public final class JsBridge {

    /**
     * Used to build the dialogs and toasts shown here; AlertDialog and DatePickerDialog need a
     * context that can show windows, such as an activity.
     */
    public Context context;
    /**
     * Receives every message posted here: the what code selects the action, and the Bundle or obj
     * carries its arguments.
     */
    public Handler handler;

    /**
     * Posts form text through Http.postText and returns the body as a string. If no IMEI is
     * available and it is not optional, it requests permission 1 and returns "" without sending
     * anything. Otherwise messages 1 and 0 bracket the request, which blocks the calling thread
     * until the reply arrives.
     */
    @JavascriptInterface
    public String docz(String fn, String qs, final String frm) {
        if (MyApplication.instance.getImei().isEmpty() && !MyApplication.instance.imeiOptional) {
            PermissionHelper.requestPermission(1);
            return "";
        }

        handler.sendEmptyMessage(1);
        String data = Http.postText(fn, qs, frm).asString();
        handler.sendEmptyMessage(0);
        return data;
    }

    /**
     * Uses the same IMEI gate and handler messages as docz, but sends frm as UTF-8 bytes through
     * SyncClient.send. An encoding failure falls back to SyncClient.emptyResponse, and a response
     * with null data yields "", so the page always gets a string.
     */
    @JavascriptInterface
    public String docz2(String fn, String qs, final String frm) {
        if (MyApplication.instance.getImei().isEmpty() && !MyApplication.instance.imeiOptional) {
            PermissionHelper.requestPermission(1);
            return "";
        }

        handler.sendEmptyMessage(1);
        String data = "";
        SyncClient.ResponseData rd;
        try {
            byte[] buff = frm.getBytes("UTF-8");
            rd = SyncClient.send(fn,qs,new ByteArrayInputStream(buff));
        } catch (UnsupportedEncodingException e) {
            rd = SyncClient.emptyResponse;
        }
        if (rd.data!=null){
            try {
                data = new String(rd.data,"UTF-8");
            } catch (UnsupportedEncodingException e) {}
        }

        handler.sendEmptyMessage(0);
        return data;
    }

    /**
     * Generic page-to-app command: message 9 carries the action name under "act" and its argument
     * under "value". scanBarcode and scanClsbdh are built on it.
     */
    @JavascriptInterface
    public void js2app(String act, String value) {
        Message msg = handler.obtainMessage(9);
        Bundle bundle = new Bundle();
        bundle.putString("act", act);
        bundle.putString("value", value);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The overloads fill in defaults one step at a time, ending in type 0, pattern "", tips "" and
     * callback name "callback".
     */
    @JavascriptInterface
    public void scanBarcode() {
        scanBarcode(0);
    }
    @JavascriptInterface
    public void scanBarcode(int type) {
        scanBarcode(type, "");
    }
    @JavascriptInterface
    public void scanBarcode(int type, String pattern) {
        scanBarcode(type, pattern, "");
    }
    @JavascriptInterface
    public void scanBarcode(int type, String pattern, String tips) {
        scanBarcode(type, pattern, tips, "callback");
    }
    /**
     * Builds a query-like string: for example, type 1 with pattern "\d+" gives
     * "type=1&pattern=\d+&tips=&callback=callback". The values are joined as given, without
     * encoding.
     */
    @JavascriptInterface
    public void scanBarcode(int type, String pattern, String tips, String callback) {
        String value = "type=" + type + "&pattern=" + pattern + "&tips=" + tips + "&callback=" + callback;
        js2app("barcode", value);
    }

    /**
     * 打开扫描车身号窗口
     */
    @JavascriptInterface
    public void scanClsbdh() {
        // Without an argument, the value is the bare callback name rather than a "callback=" pair
        // as in the overload below.
        String value = "callback_clsbdh";
        js2app("clsbdh", value);
    }
    @JavascriptInterface
    public void scanClsbdh(String callback){
        String value = "callback=" + callback;
        js2app("clsbdh", value);
    }

    /**
     * 校验车身号
     */
    @JavascriptInterface
    public boolean isValidClsbdh(String clsbdh) {
        // Returns false for null, for any length other than 17 after trimming, for a ninth
        // character outside 0-9 and x, or when any character is missing from charValueMap.
        boolean valid = false;
        if (clsbdh != null && clsbdh.trim().length() == 17) {
            // Lowercased so that an upper-case X check character matches "x"; the map lookups
            // below also use the lowercase form.
            String vin = clsbdh.trim().toLowerCase();
            // 第9位为校验位
            if ("0123456789x".contains(vin.subSequence(8, 9))) {
                // Builds a weighted sum over 1-based positions 1 to 17, using charValueMap for
                // each character and digitWeightMap for its position. Position 9 must still be in
                // the map but is left out of the sum.
                int sum = 0;
                for (int pos = 1; pos < 18; pos++) {
                    char c = vin.charAt(pos - 1);
                    if (!ImageUtils.charValueMap.containsKey(c)) {
                        return valid;
                    }
                    if (9 != pos) {
                        int value = (Integer) ImageUtils.charValueMap.get(c);
                        sum += ((Integer) ImageUtils.digitWeightMap.get(pos)).intValue() * value;
                    }
                }
                // The check value is sum mod 11. For example, a sum of 131 gives 10, which only an
                // 'x' in position 9 can match; a sum of 100 gives 1, which needs a '1'.
                int check = sum % 11;
                // && binds tighter than ||, so this reads (check is 10 and the character is 'x')
                // or (digit equals check). getNumericValue('x') is 33, so 'x' never passes the
                // second test.
                if (check == 10 && 'x' == vin.charAt(8) || Character.getNumericValue(vin.charAt(8)) == check) {
                    valid = true;
                }
            }
        }
        return valid;
    }

    @JavascriptInterface
    public boolean isValidTym(String tym) {
        boolean valid = false;
        // The pattern requires exactly 18 characters drawn from digits and upper-case letters
        // other than I, O, S, V and Z. Lower case is rejected, not converted.
        if (tym != null && tym.matches("^[0-9A-HJ-NPQRTUWXY]{18}$")) {
            // The first 17 characters are weighted by checkWeights[i] and summed using their
            // charValueMap values.
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                char c = tym.charAt(i);
                sum += ((Integer) ImageUtils.charValueMap.get(c)).intValue() * ImageUtils.checkWeights[i];
            }
            // 第18位为校验位
            int check = 31 - sum % 31;
            // The expected value is 31 minus sum mod 31, with 31 folded to 0. For example, a sum
            // of 100 gives 7 and expects 24, while a sum of 62 gives 0 and expects 0. The 18th
            // character's charValueMap value must equal it.
            if ((check == 31 ? 0 : check) == ((Integer) ImageUtils.charValueMap.get(tym.charAt(17))).intValue()) {
                valid = true;
            }
        }
        return valid;
    }

    @JavascriptInterface
    public String getVersion() {
        return MyApplication.instance.versionName;
    }

    @JavascriptInterface
    public String getImei() {
        return MyApplication.instance.getImei();
    }

    /**
     * 返回cs中name对应的值
     */
    @JavascriptInterface
    public String getCs(String name) {
        try {
            // csJson is parsed again on each call. A missing name gives "" through optString, and
            // null, empty or unparsable JSON also gives "".
            if (MyApplication.instance.csJson != null && !MyApplication.instance.csJson.isEmpty()) {
                JSONObject json = new JSONObject(MyApplication.instance.csJson );
                return json.optString(name);
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     *弹出单选框
     * @param keyList 以#分隔，与nowValue比较并回传
     * @param itemList 以#分隔，作为选项显示并回传
     */
    @JavascriptInterface
    public void choice(String title, final String callbackName, String keyList, String itemList, String nowValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // String.split drops trailing empty entries, so "a#b#" gives two keys. Keys and items are
        // paired by index.
        final String[] keys = keyList.split("#");
        final String[] items = itemList.split("#");
        // -1 leaves no row preselected when nowValue is null or matches no key; for example, keys
        // "a#b" with nowValue "b" preselect index 1.
        int num = -1;
        if (null != nowValue) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(nowValue)) {
                    num = i;
                    break;
                }
            }
        }
        builder.setTitle(title)
                .setSingleChoiceItems(itemList.split("#"), num, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        // The clicked index selects the item and its key. When itemList has more
                        // entries than keyList, the key sent is "". Every argument passes through
                        // jsString before being embedded in the javascript: URL.
                        Message msg = handler.obtainMessage(4, "javascript:callback_choice('" + jsString(callbackName) + "','" + jsString(i < keys.length ? keys[i] : "") + "','" + jsString(items[i]) + "')");
                        handler.sendMessage(msg);
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Message 6 carries title and url in a Bundle; openUrlWithBar uses the same keys with message
     * 136.
     */
    @JavascriptInterface
    public void openUrl(String title, String url) {
        Message msg = handler.obtainMessage(6);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void openUrlWithBar(String title, String url) {
        Message msg = handler.obtainMessage(136);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Message 100 with no obj; the overload below passes its callback as the message obj.
     */
    @JavascriptInterface
    public void close() {
        Message msg = handler.obtainMessage(100);
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void close(String callback) {
        Message msg = handler.obtainMessage(100, callback);
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public String getLocation() {
        Objects.requireNonNull(MyApplication.instance);
        return null;
    }

    @JavascriptInterface
    public void reload() {
        handler.sendEmptyMessage(13);
    }

    /**
     * Message 218; content is stored under the key "desc", not "content".
     */
    @JavascriptInterface
    public void wxShare(String url, String img, String title, String content) {
        Message msg = handler.obtainMessage(218);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("img", img);
        bundle.putString("desc", content);
        bundle.putString("title", title);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void toast(String text) {
        // Shown directly with the stored context rather than through the handler.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void czjl(String lx, String bz) {
        // Message 7, with lx and bz passed on unchanged.
        Message msg = handler.obtainMessage(7);
        Bundle bundle = new Bundle();
        bundle.putString("lx", lx);
        bundle.putString("bz", bz);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     *  隐藏输入法
     */
    @JavascriptInterface
    public void hideIME(int time) {
        // Message 11 is delivered after time milliseconds; zero or a negative value sends it at
        // once.
        handler.sendEmptyMessageDelayed(11, time);
    }

    @JavascriptInterface
    public void setTitle(String title) {
        // Message 12, with the text under "title".
        Message msg = handler.obtainMessage(12);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void goToAppMarket() {
        try {
            final String appPackageName = "net.galnorex.gwl.app";
            if (!TextUtils.isEmpty(appPackageName)) {
                Uri uri = Uri.parse("market://details?id=" + appPackageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                String marketPackage = "";
                if (!TextUtils.isEmpty(marketPackage))
                    intent.setPackage(marketPackage);
                // NEW_TASK is needed because the intent is started from the application context,
                // which has no activity task of its own.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyApplication.instance.startActivity(intent);
            }

        } catch (Exception e) {
            // Any failure, such as no app handling the market: URI, is printed and ignored, so the
            // page gets no signal.
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void logout() {
        MyApplication.instance.logout();
    }

    @JavascriptInterface
    public String optAgs(String key) {
        // Returns "" when no ResponseParams are stored on the application; otherwise it delegates
        // to getValue.
        ResponseParams p = MyApplication.instance.params;
        if (p!=null){
            return p.getValue(key);
        }else{
            return "";
        }
    }

    public JsBridge(Context context, Handler handler) {
        // WebContentDialogTask passes the activity and its handler here.
        this.context = context;
        this.handler = handler;
    }

    @JavascriptInterface
    public void callMain(String js) {
        // Message 15 carries the script text under "js"; the handler decides where it runs.
        Message msg = handler.obtainMessage(15);
        Bundle bundle = new Bundle();
        bundle.putString("js", js);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void setDate(String title, final String elementId, int year) {
        // Year-only picker. The chosen year is zero-padded to four digits, so 5 becomes "0005". It
        // is written into the element whose id is elementId through a jQuery-style javascript: URL
        // sent as message 4.
        DatePickerDialog dialog = new YearPickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String timeStr = String.format("%1$04d", year);
                Message msg = handler.obtainMessage(4, "javascript:$('#" + jsString(elementId) + "').val('" + timeStr + "')");
                handler.sendMessage(msg);
            }
        }, year);
        dialog.setTitle(title);
        dialog.show();
        //去掉月和天的布局
        ViewGroup datePicker = findDatePicker((ViewGroup) dialog.getWindow().getDecorView());
        // show() must come first, because the dialog's content, including the DatePicker, is only
        // built when it is shown. The code assumes the picker's first child's first child holds
        // the spinners, and hides children 1 and 2 of it.
        if (null != datePicker) {
            ViewGroup spinners = (ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0);
            spinners.getChildAt(1).setVisibility(View.GONE);
            spinners.getChildAt(2).setVisibility(View.GONE);
        }
    }


    @JavascriptInterface
    public void setDate(String title, final String elementId, int year, int month) {
        // Month picker. DatePicker months are 0-based, so index 0 becomes "01". For example, year
        // 5 with index 11 gives "0005-12".
        DatePickerDialog dialog = new MonthPickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String timeStr = String.format("%1$04d-%2$02d", year, month + 1);
                Message msg = handler.obtainMessage(4, "javascript:$('#" + jsString(elementId) + "').val('" + timeStr + "')");
                handler.sendMessage(msg);
            }
        }, year, month);

        dialog.setTitle(title);
        dialog.show();

        // 去掉天的布局
        ViewGroup datePicker = findDatePicker((ViewGroup) dialog.getWindow().getDecorView());
        if (null != datePicker) {
            // Same lookup as in the year picker, done after show(); only child 2 is hidden here,
            // so two spinners remain.
            ViewGroup spinners = (ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0);
            spinners.getChildAt(2).setVisibility(View.GONE);
        }
    }

    static String jsString(String s) {
        String str = String.valueOf(s);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Depth-first search in child order that returns the first DatePicker found. It returns null
     * for a null group or when none exists. It is not callable from the page because it lacks the
     * annotation.
     */
    public final DatePicker findDatePicker(ViewGroup group) {
        if (null != group) {
            for (int i = 0, j = group.getChildCount(); i < j; i++) {
                View child = group.getChildAt(i);
                if (child instanceof DatePicker) {
                    return (DatePicker) child;
                } else if (child instanceof ViewGroup) {
                    DatePicker result = findDatePicker((ViewGroup) child);
                    if (null != result)
                        return result;
                }

            }
        }
        return null;
    }

    @JavascriptInterface
    public void setDate(String title, final String elementId, int year, int month, int day) {
        // Full date picker using the plain DatePickerDialog, with no spinners hidden. The result
        // is a four-digit year, a 1-based two-digit month and a two-digit day joined by hyphens.
        Dialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                String timeStr = String.format("%1$04d-%2$02d-%3$02d", year, month + 1, dayOfMonth);
                Message msg = handler.obtainMessage(4, "javascript:$('#" + jsString(elementId) + "').val('" + timeStr + "')");
                handler.sendMessage(msg);
            }
        }, year, month, day);
        dialog.setTitle(title);
        dialog.show();
    }
}
