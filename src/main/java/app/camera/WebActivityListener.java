/*
 * Scroll listener for an ObservableWebView that keeps a reference to the WebActivity it was built
 * with.
 */
package app.camera;

import net.galnorex.gwl.app.WebActivity;
import net.galnorex.gwl.app.utils.ObservableWebView;

public final class WebActivityListener implements ObservableWebView.OnScrollListener {
    public final WebActivity activity;

    public WebActivityListener(WebActivity activity) {
        super();
        this.activity = activity;
    }
}
