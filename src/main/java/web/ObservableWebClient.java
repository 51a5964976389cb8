/*
 * A WebViewClient that keeps a final reference to the ObservableWebView passed in; it overrides no
 * callbacks itself.
 */
package web;

import android.webkit.WebViewClient;

import net.galnorex.gwl.app.utils.ObservableWebView;

/**
 * Keeps the links a page opens inside its ObservableWebView.
 */
public class ObservableWebClient extends WebViewClient {
    public final ObservableWebView webView;

    public ObservableWebClient(ObservableWebView webView) {
        super();
        this.webView = webView;
    }
}
