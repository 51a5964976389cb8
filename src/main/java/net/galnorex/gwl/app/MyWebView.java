/*
 * A WebView set up for the app's pages: JavaScript and DOM storage are on, a JsBridge is exposed
 * as "Android", and the app's client classes are attached. A main-thread handler swaps in a local
 * error page when a timed load has not finished in time.
 */
package net.galnorex.gwl.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebView;

import app.camera.JsBridge;
import app.camera.JsChromeClient;
import app.camera.MyWebViewClient;
import app.media.BaseWebActivity;

/**
 * The app's page view: pages reach native code through the "Android" bridge of the host activity.
 */
public class MyWebView extends WebView {
    public String tag;
    public boolean pageFinished;
    public String currentUrl;
    public String homeUrl;
    public long loadTimeout = 30000L;
    /**
     * The handler is bound to the main looper because WebView methods such as loadUrl must run on
     * the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 14: a page of the app's own site did not finish loading in time.
            if (msg.what == 14 && !pageFinished) {
                loadUrl("file:///android_asset/error.html");
            }
        }
    };

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        tag = context.getClass().getSimpleName();
        homeUrl = context.getString(R.string.url_jsp);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // The context must be a BaseWebActivity, or this cast throws ClassCastException. The
        // bridge posts to that activity's handler.
        addJavascriptInterface(new JsBridge(context, ((BaseWebActivity) context).handler), "Android");
        setWebViewClient(new MyWebViewClient(this));
        setWebChromeClient(new JsChromeClient());
    }
}
