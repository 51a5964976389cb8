/*
 * Shows a modal agreement dialog whose body is a WebView. The WebView loads the URL from the ys
 * string resource and has JsBridge registered as "Android", so the page can call the app. Agreeing
 * goes through AgreeClickListener, and refusing finishes the activity.
 */
package app.camera;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.R;

public final class WebContentDialogTask implements Runnable {

    public final MainActivity activity;

    public WebContentDialogTask(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Dismissed and cleared first so that activity.dialog only ever tracks one dialog at a
        // time.
        if (null != activity.dialog) {
            activity.dialog.dismiss();
            activity.dialog = null;
        }

        final View layout = activity.getLayoutInflater().inflate(R.layout.activity_web_content, null);

        WebView webView = layout.findViewById(R.id.sellWv1);
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        // WRAP_CONTENT lets the WebView size itself to the loaded page instead of the height given
        // in the layout.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(activity, activity.handler), "Android");
        webView.setWebChromeClient(new JsChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(activity.getResources().getString(R.string.ys));
        // Not cancelable, so the back key and outside touches cannot dismiss it; the user must
        // choose a button.
        activity.dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setView(layout)
                .setPositiveButton("同意", new AgreeClickListener())
                .setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .create();
        activity.dialog.show();

        // AlertDialog buttons exist only after show(), so the styling comes after it; getButton
        // would return null before.
        activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.rgb(0, 112, 192));//,#0070C0
        activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.WHITE);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(0, 112, 192));
        background.setCornerRadius(20f);
        activity.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackground(background);
    }
}
