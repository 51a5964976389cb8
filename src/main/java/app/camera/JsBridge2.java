/*
 * Turns named commands from the web page into native actions and reports their outcomes back to
 * the page as JavaScript calls. handleCommand stores the command's parameters in args and in
 * MyApplication.instance.params, then starts either a NativeTask or an activity for result, each
 * tagged with a request code. dispatchCallback maps such a request code back to a page function
 * and builds a javascript: URL from args, which takePhoto also extends with uri and filename. Both
 * methods are synchronized on the bridge, and args always holds the parameters of the latest
 * command, so a new command replaces what a pending callback will read.
 */
package app.camera;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.baidu.aip.fp.OfflineFaceLiveness2Activity;
import com.minovel.activity.EtopScanVinActivity;

import java.io.File;
import java.util.Objects;

import app.media.BaseWebActivity;
import app.media.PermissionHelper;
import app.media.ResponseParams;
import app.util.ScriptBuilder;
import net.galnorex.gwl.app.ChoicePicActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.PayActivity;
import net.galnorex.gwl.app.R;
import net.galnorex.gwl.app.TradActivity;
import net.galnorex.gwl.app.barcode.BarcodeActivity;
import net.galnorex.gwl.app.camera2.Camera2RecordActivity;
import net.galnorex.gwl.app.photo.CutPicActivity;
import net.galnorex.gwl.app.photo.ShowPicActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsBridge2 {
    /**
     * Activity that launches every result-returning screen, so its onActivityResult receives the
     * request codes used here.
     */
    public BaseWebActivity activity;
    /**
     * Page that receives every callback, through loadUrl or evaluateJavascript.
     */
    public WebView webView;
    /**
     * Parameters of the most recent command; while it is still null, most code-specific callbacks
     * return without calling the page.
     */
    public ResponseParams args;

    public JsBridge2(BaseWebActivity activity, WebView webView) {
        super();

        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Calls back into the page for a finished request. A non-empty callback parameter overrides
     * the request code and calls that function with no arguments; otherwise the code selects a
     * fixed page function whose quoted arguments come from args, e.g. code 122 with id=p1, w=800,
     * h=600, b=x yields javascript:callback_compressPhoto('p1','800','600','x'). Codes without a
     * branch do nothing.
     */
    public final synchronized void dispatchCallback(int requestCode, Object... values) {
        // Because args persists between commands, a callback parameter left by the latest command,
        // such as a barcode request's, redirects whichever request reports next.
        if (this.args != null && !this.args.getValue("callback").isEmpty()) {
            this.webView.loadUrl("javascript:" + this.args.getValue("callback") + "()");
        } else if (requestCode == 125) {
            if (this.args == null) {
                return;
            }

            this.webView.loadUrl("javascript:callback_docz('" + this.args.getValue("id") + "')");
        } else if (requestCode == 135) {
            if (this.args == null) {
                return;
            }

            this.webView.loadUrl(
                    "javascript:callback_camera2('" + this.args.getValue("id") + "','" + this.args.getValue("w") + "','" + this.args.getValue("h") + "','" + this.args.getValue("b") + "','" + this.args.getValue("pssj") + "')");
        } else if (requestCode == 138) {
            if (this.args == null) {
                return;
            }

            // Scanner results pass through JsBridge.jsString before quoting, while the other
            // branches put raw values between single quotes.
            this.webView.loadUrl("javascript:callback('scanBarcode','" + JsBridge.jsString(this.args.getValue("ret")) + "')");
        } else if (requestCode == 139) {
            if (this.args == null) {
                return;
            }

            this.webView.loadUrl("javascript:callback_clsbdh('scanClsbdh','" + JsBridge.jsString(this.args.getValue("ret")) + "')");
        } else if (requestCode == 134) {
            if (this.args == null) {
                return;
            }

            // Update completion calls the page with no arguments, yet still needs args to have
            // been set.
            this.webView.loadUrl("javascript:callback_update()");
        } else if (requestCode == 111) {
            if (this.args == null) {
                return;
            }

            this.webView.loadUrl("javascript:callback_takePhoto('" + this.args.getValue("id") + "','" + this.args.getValue("w") + "','" + this.args.getValue("h") + "','" + this.args.getValue("b") + "','" + this.args.getValue("pssj") + "')");
        } else if (requestCode == 137) {
            if (this.args == null) {
                return;
            }

            // showPhoto adds gn after id and omits pssj, so its argument order differs from the
            // other photo callbacks.
            this.webView.loadUrl("javascript:callback_showPhoto('" + this.args.getValue("id") + "','" + this.args.getValue("gn") + "','" + this.args.getValue("w") + "','" + this.args.getValue("h") + "','" + this.args.getValue("b") + "')");
        } else if (requestCode == 136) {
            if (this.args == null) {
                return;
            }

            // chosePhoto reports id, num and ret instead of image dimensions.
            this.webView.loadUrl("javascript:callback_chosePhoto('" + this.args.getValue("id") + "','" + this.args.getValue("num") + "','" + this.args.getValue("ret") + "')");
        } else if (requestCode == 122) {
            if (this.args == null) {
                return;
            }

            this.webView.loadUrl("javascript:callback_compressPhoto('" + this.args.getValue("id") + "','" + this.args.getValue("w") + "','" + this.args.getValue("h") + "','" + this.args.getValue("b") + "')");
        } else if (requestCode == 123) {
            if (this.args == null) {
                return;
            }

            this.webView.loadUrl("javascript:callback_cutPhoto('" + this.args.getValue("id") + "','" + this.args.getValue("w") + "','" + this.args.getValue("h") + "','" + this.args.getValue("b") + "')");
        } else if (requestCode == 127) {
            if (this.args == null) {
                return;
            }

            this.webView.loadUrl("javascript:callback_liveFace('" + this.args.getValue("id") + "','" + this.args.getValue("w") + "','" + this.args.getValue("h") + "','" + this.args.getValue("b") + "','" + this.args.getValue("pssj") + "')");
        } else if (requestCode == 129) {
            if (this.args == null) {
                return;
            }

            this.webView.loadUrl("javascript:callback_tradPhoto('" + this.args.getValue("id") + "','" + this.args.getValue("w") + "','" + this.args.getValue("h") + "','" + this.args.getValue("b") + "','" + this.args.getValue("pssj") + "')");
        } else if (requestCode == 166) {
            // values[0] must hold the payment result as a String; this branch ignores args, so it
            // works even before any command.
            String result = (String) values[0];
            JSONObject json = null;
            JSONObject payResponse = null;
            try {
                json = new JSONObject(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // The nested response is itself a JSON string inside the outer object; when the
                // key is missing optString gives an empty string, that parse fails, and the method
                // returns without calling the page.
                payResponse = json == null ? null : new JSONObject(json.optString("alipay_trade_app_pay_response"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (payResponse == null) {
                return;
            }

            // optString yields an empty string when trade_no is absent, so the page then receives
            // callback_alipay('').
            final String tradeNo = payResponse.optString("trade_no");


            this.webView.loadUrl("javascript:callback_alipay('" + tradeNo + "')");
        }
    }

    /**
     * Runs one command from the page. Every call replaces args, even for unknown commands, which
     * then do nothing else. Permission-gated branches launch only if the matching MyApplication
     * flag is already true right after the request call; otherwise the command has no effect this
     * time.
     */
    public final synchronized void handleCommand(String command, String data) {
        Intent intent;

        this.args = new ResponseParams(command, data);
        MyApplication.instance.params = this.args;

        this.args.toString();

        if ("docz".equals(command)) {
            // Background work runs in a NativeTask keyed by request code; 125 is answered in
            // dispatchCallback with callback_docz.
            new NativeTask(this.activity, 125).execute();
        } else if ("takePhoto".equals(command)) {
            PermissionHelper.requestCameraPermission();
            if (MyApplication.instance.cameraPermissionGranted) {
                String dir = MyApplication.instance.getTempDir();
                // A null temp directory stops the capture with a non-cancelable alert asking for
                // the SD card.
                if (dir == null) {
                    new AlertDialog.Builder(this.activity).setCancelable(false).setMessage("请先装载SD卡！").setTitle("提示").setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("确定", new DialogCancelListener()).create().show();
                    return;
                } else {
                    // Timestamped name of the form sell_<timestamp>.jpg, placed in the temp
                    // directory.
                    final String fileName = "sell_" + MyApplication.instance.getTimestamp() + ".jpg";
                    final File f = new File(dir, fileName);

                    final Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(this.activity, "net.galnorex.gwl.app.fileprovider", f);
                    } else {
                        uri = Uri.fromFile(f);
                    }

                    // Stored on args, which is the same object as MyApplication.instance.params,
                    // so the photo's location outlives this call.
                    this.args.put("uri", uri.toString());
                    this.args.put("filename", fileName);

                    intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    // The "output" extra tells the camera app where to write the full-size image.
                    intent.putExtra("output", uri);

                    this.activity.startActivityForResult(intent, 111);
                }
            }

        } else if ("camera2Take".equals(command)) {
            // Mode 1 needs only the camera; any other mode also requests permission 4 and stops
            // below unless recordPermissionGranted is set.
            if (!this.args.getValue("mode").equals("1")) {
                PermissionHelper.requestPermission(4);
            }

            PermissionHelper.requestCameraPermission();

            if (MyApplication.instance.cameraPermissionGranted) {
                if (!this.args.getValue("mode").equals("1") && !MyApplication.instance.recordPermissionGranted) {
                    return;
                }
                intent = new Intent(this.activity, Camera2RecordActivity.class);
                // The whole parameter object travels with the intent under the key ags.
                intent.putExtra("ags", this.args);
                this.activity.startActivityForResult(intent, 135);
            }
        } else if ("putMessage".equals(command)) {
            // Codes 128, 133 and 124 have no branch in dispatchCallback, so only a callback
            // parameter can answer them.
            new NativeTask(this.activity, 128).execute();
        } else if ("chosePhoto".equals(command)) {
            PermissionHelper.requestPermission(3);

            if (MyApplication.instance.photoPermissionGranted) {
                intent = new Intent(this.activity, ChoicePicActivity.class);
                this.activity.startActivityForResult(intent, 136);
            }
        } else if ("compressPhoto".equals(command)) {
            new NativeTask(this.activity, 122).execute();
        } else if ("tradPhoto".equals(command)) {
            PermissionHelper.requestPermission(0);

            if (MyApplication.instance.defaultPermissionGranted) {
                intent = new Intent(this.activity, TradActivity.class);
                intent.putExtra("ags", this.args);
                this.activity.startActivityForResult(intent, 129);
            }
        } else if ("liveFace".equals(command)) {
            PermissionHelper.requestPermission(0);

            if (MyApplication.instance.defaultPermissionGranted) {
                // A launch failure is only logged, so the page gets no reply.
                try {
                    intent = new Intent(this.activity, OfflineFaceLiveness2Activity.class);
                    // If the liveness screen is already on top, these flags reuse that instance
                    // instead of stacking a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("w", this.args.getValue("w"));
                    intent.putExtra("c", this.args.getValue("c"));
                    intent.putExtra("e", this.args.getValue("e"));
                    this.activity.startActivityForResult(intent, 127);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ("liveFace2".equals(command)) {
            // Shares request 127, and so the callback_liveFace reply, with liveFace; it only
            // forwards the extra r, rq and rate values.
            PermissionHelper.requestPermission(0);

            if (MyApplication.instance.defaultPermissionGranted) {
                try {
                    intent = new Intent(this.activity, OfflineFaceLiveness2Activity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("w", this.args.getValue("w"));
                    intent.putExtra("c", this.args.getValue("c"));
                    intent.putExtra("e", this.args.getValue("e"));
                    intent.putExtra("r", this.args.getValue("r"));
                    intent.putExtra("rq", this.args.getValue("rq"));
                    intent.putExtra("rate", this.args.getValue("rate"));
                    this.activity.startActivityForResult(intent, 127);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if ("update".equals(command)) {
            new NativeTask(this.activity, 134).execute();
        } else if ("check".equals(command)) {
            new NativeTask(this.activity, 133).execute();
        } else if ("clean".equals(command)) {
            new NativeTask(this.activity, 124).execute();
        } else if ("alipay".equals(command)) {
            intent = new Intent(this.activity, PayActivity.class);

            // The raw data string, not a value from args, is passed on as the order; the reply
            // comes back as request 166.
            intent.putExtra("orderStr", data);
            this.activity.startActivityForResult(intent, 166);
        } else if ("cutPhoto".equals(command)) {
            intent = new Intent(this.activity, CutPicActivity.class);
            this.activity.startActivityForResult(intent, 123);
        } else if ("showPhoto".equals(command)) {
            intent = new Intent(this.activity, ShowPicActivity.class);
            this.activity.startActivityForResult(intent, 137);
        } else if ("onBackPressed".equals(command)) {
            // Replaces any earlier key listener on the page. The listener reads args when the key
            // is released, so ExCode and func come from whatever command ran last, not necessarily
            // this one.
            this.webView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public final boolean onKey(View v, int keyCode, KeyEvent event) {
                    String url;

                    // Only the release of the back key is consumed, and only when ExCode is 1; the
                    // press and all other keys return false and keep their default handling. With
                    // func=goBack() the page runs javascript:goBack();.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && args.getValue("ExCode").equals("1")) {
                        url = ScriptBuilder.newBuilder(
                                "javascript:").append(JsBridge2.this.args.getValue("func")
                        ).append(";").toString();

                        // evaluateJavascript exists from API 19, which the TargetApi annotation
                        // reflects.
                        webView.evaluateJavascript(url, null);

                        return true;
                    }

                    return false;
                }
            });
        } else if ("barcode".equals(command)) {
            PermissionHelper.requestPermission(0);

            if (MyApplication.instance.defaultPermissionGranted) {
                intent = new Intent(this.activity, BarcodeActivity.class);
                Bundle bl = new Bundle();

                // type is read as an int while the other options stay strings; a callback value
                // also makes dispatchCallback call that function instead of
                // callback('scanBarcode', ...).
                bl.putInt("type", this.args.getInt("type"));
                bl.putString("pattern", this.args.getValue("pattern"));
                bl.putString("tips", this.args.getValue("tips"));
                bl.putString("callback", this.args.getValue("callback"));
                intent.putExtras(bl);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                this.activity.startActivityForResult(intent, 138);
            }
        } else if ("clsbdh".equals(command)) {
            PermissionHelper.requestPermission(0);

            if (MyApplication.instance.defaultPermissionGranted) {
                intent = new Intent(this.activity, EtopScanVinActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                this.activity.startActivityForResult(intent, 139);
            }
        } else if ("buysuggest".equals(command)) {
            MyApplication app = MyApplication.instance;
            Objects.requireNonNull(app);
            // The data is the script to run after page loads; it is saved before the dialog opens,
            // so it stays even if the user cancels.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("buysuggestjs", data).commit();
            app.buySuggestJs = data;
            final String[] list = this.activity.getResources().getStringArray(R.array.select_buysuggest_items);
            int current = MyApplication.instance.buySuggest;

            // Marks the active item; buySuggest must be a valid index into the array or this line
            // throws.
            list[current] = list[current] + "(当前)";

            // The dialog preselects the current setting; taps only change selectedBuySuggest, and
            // the confirm button decides whether it is stored.
            new AlertDialog.Builder(this.activity).setTitle("买车推荐内容").setSingleChoiceItems(list, MyApplication.instance.buySuggest, new BuySuggestChoiceListener()).setPositiveButton("确定", new BuySuggestConfirmListener()).setNegativeButton("取消", new CancelListener()).create().show();
        }
    }
}
