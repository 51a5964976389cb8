/*
 * Shows a web page under a toolbar. onCreate reads the "url" and "title" intent extras, loads the
 * URL into a scroll-observable web view and shows the title in the toolbar's text view. The back
 * key first steps back through the page history, and the back icon closes the screen.
 */
package net.galnorex.gwl.app;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.galnorex.gwl.app.utils.ObservableWebView;

import app.camera.WebActivityListener;

import app.media.BaseWebActivity;

public class WebActivity extends BaseWebActivity {
    public String url;
    public ObservableWebView webView;
    public Toolbar headerView;
    public TextView titleView;
    public Window window;
    public String tag = "E_BuyCarActivity";
    public boolean headerShown = true;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        setContentView(R.layout.activity_buy_car);
        url = getIntent().getStringExtra("url");
        webView = findViewById(R.id.webview);
        headerView = findViewById(R.id.toolbar);
        titleView =findViewById(R.id.tv_title);
        webView.loadUrl(url);

        titleView.setText(getIntent().getStringExtra("title"));

        // The listener is built with this activity, so it can reach the public fields such as
        // headerView and headerShown.
        webView.setOnScrollListener(new WebActivityListener(this));
        Rect r = new Rect();
        window = getWindow();
        View v = window.getDecorView();
        v.getWindowVisibleDisplayFrame(r);
    }


    @Override
    public void clickHandler(View v) {
       // Clicks on any other view are ignored.
       if (v.getId()==R.id.iv_back){
           finish();
       }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The back key moves back in page history only while there is history; otherwise default
        // handling runs, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
}
