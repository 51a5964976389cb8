/*
 * Shows the page's JavaScript alerts and confirms as native dialogs and hides its console output.
 * Alerts are styled by a message prefix and confirmed at once, so scripts never wait for the user;
 * confirms keep their JsResult until a button or a cancel answers it.
 */
package app.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.galnorex.gwl.app.R;

public final class JsChromeClient extends WebChromeClient {
    public JsChromeClient() {
        super();
    }

    /**
     * The fields are read but not used; returning true marks the message as handled, so WebView
     * does not log it.
     */
    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        consoleMessage.message();
        consoleMessage.sourceId();
        consoleMessage.lineNumber();

        return true;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (message == null) {
            return true;
        }

        // A dialog cannot be shown on a finishing or destroyed activity, so the alert is confirmed
        // without showing anything.
        if (view.getContext() instanceof Activity) {
            Activity activity = (Activity) view.getContext();
            if (activity.isDestroyed() || activity.isFinishing()) {
                result.confirm();
                return true;
            }
        }

        final AlertDialog.Builder build = new AlertDialog.Builder(view.getContext());

        message = message.replaceAll("‘", "'");
        // The ok test runs first, so "okay" shows as "ay" under the ok icon; error messages lose
        // their five-character prefix, and all text is rendered as HTML.
        if (message.startsWith("ok")) {
            build.setCancelable(false).setTitle(" ").setIcon(R.drawable.alert_ok).setMessage(Html.fromHtml(message.substring(2))).setPositiveButton("确定", new OkDialogListener());
        } else if (message.startsWith("error")) {
            build.setCancelable(false).setTitle("错误").setIcon(R.drawable.alert_error).setMessage(Html.fromHtml(message.substring(5))).setPositiveButton("确定", new ErrorDialogListener());
        } else {
            build.setCancelable(false).setTitle("提示").setIcon(R.drawable.alert_info).setMessage(Html.fromHtml(message)).setPositiveButton("确定", new InfoDialogListener());
        }

        build.create().show();
        result.confirm();

        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

        builder.setTitle("请确认").setIcon(R.drawable.alert_confirm).setMessage(message).setPositiveButton("确定", new ConfirmResultListener(result)).setNeutralButton("取消", new NeutralCancelListener(result));

        // Cancelling answers false through CancelResultListener, so each way out of the dialog
        // settles the result.
        builder.setOnCancelListener(new CancelResultListener(result));
        builder.create().show();
        return true;
    }
}
