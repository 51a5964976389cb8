/*
 * Tracks page-load state for MyWebView, arms a load timeout for its home pages, swaps failed loads
 * for a bundled error page and hands tel links to another app. onPageStarted and onPageFinished
 * share the pageFinished flag and handler message 14: starting a load under homeUrl schedules 14
 * after loadTimeout, and finishing any page removes it, so 14 fires only for a home load that has
 * not finished in time.
 */
package app.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Objects;

import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.MyWebView;

public final class MyWebViewClient extends WebViewClient {
    public final MyWebView webView;

    public MyWebViewClient(MyWebView webView) {
        super();
        this.webView = webView;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        MyWebView webView = this.webView;
        String tag = webView.tag;

        this.webView.pageFinished = true;
        this.webView.handler.removeMessages(14);

        // With buySuggest set to 1 the saved script runs after every page, including the local
        // error page.
        if (MyApplication.instance.buySuggest == 1) {
            view.evaluateJavascript(MyApplication.instance.buySuggestJs, null);
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        MyWebView webView = this.webView;
        String tag = webView.tag;

        this.webView.pageFinished = false;
        // Local file and about pages, such as the error page, neither change currentUrl nor touch
        // the timeout.
        if (!url.startsWith("file") && !url.startsWith("about")) {
            Objects.requireNonNull(MyApplication.instance);

            this.webView.currentUrl = url;
            // Any pending timeout is cleared first, so only the latest load can trigger it.
            this.webView.handler.removeMessages(14);
            if (url.startsWith(this.webView.homeUrl)) {
                this.webView.handler.sendEmptyMessageDelayed(14, this.webView.loadTimeout);
            }
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Objects.requireNonNull(MyApplication.instance);
        view.loadUrl("file:///android_asset/error.html");
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        MyWebView webView = this.webView;
        String tag = webView.tag;

        // Returning false lets the WebView load every non-tel URL itself.
        if (url == null || (!url.startsWith("tel"))) {
            return false;
        }

        try {
            view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no app handles phone links, as on a tablet without a dialer
        }

        // The tel URL is consumed even when no activity handled it.
        return true;
    }
}
