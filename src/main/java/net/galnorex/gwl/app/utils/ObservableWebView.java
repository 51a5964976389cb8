/*
 * A WebView preset for JavaScript, DOM storage, zoom gestures and wide-viewport pages, which hides
 * or reveals its activity's header as the page scrolls. The scroll hook reaches the activity, its
 * window and its header only through a listener that is a WebActivityListener.
 */
package net.galnorex.gwl.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import web.ObservableWebClient;
import web.ToolbarAnimator;

import net.galnorex.gwl.app.WebActivity;

import app.camera.WebActivityListener;

@SuppressLint("SetJavaScriptEnabled")
public class ObservableWebView extends WebView {

    /**
     * The interface declares no methods; any listener set here must also be a WebActivityListener,
     * or the cast in onScrollChanged fails.
     */
    public interface OnScrollListener {

    }

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null) {
            // A positive dy means the content moved further down the page; zero counts as upward,
            // so the header is restored.
            int dy = t - oldt;
            WebActivityListener listener = (WebActivityListener) scrollListener;
            Rect frame = new Rect();
            // The top edge of the window's visible frame is passed to the animator as its offset.
            listener.activity.window.getDecorView().getWindowVisibleDisplayFrame(frame);
            int top = frame.top;
            WebActivity activity = listener.activity;
            // Hide the header while scrolling down, show it again while scrolling up
            if(dy > 0 && activity.headerShown) {
                activity.headerShown = false;
                new ToolbarAnimator(Boolean.FALSE, activity.headerView, top);
                return;
            }
            if(dy <= 0 && !activity.headerShown) {
                activity.headerShown = true;
                new ToolbarAnimator(Boolean.TRUE, activity.headerView, top);
            }
        }
    }

    public OnScrollListener scrollListener;
    public ObservableWebView(Context context, AttributeSet attr) {
        super(context, attr);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setSupportZoom(true);
        getSettings().setDisplayZoomControls(false);
        getSettings().setDomStorageEnabled(true);
        // Compatibility mode lets an HTTPS page load some HTTP content; zoom works by gesture,
        // with the on-screen controls hidden.
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        requestFocus();
        setWebViewClient(new ObservableWebClient(this));
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
