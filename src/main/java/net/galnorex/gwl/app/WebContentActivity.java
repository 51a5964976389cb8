/*
 * Hosts a MyWebView under an action bar that carries a custom title view. The page comes from the
 * "url" intent extra; relative paths get the url_jsp string resource as a prefix. If the
 * application's shared params carry action "gsxx", they are used up once: the query becomes
 * pendingScript, gxssMode turns on and the params are cleared. gxssMode then picks the menu: the
 * recognize item (check for gwl_gxss, inject pendingScript if it is missing, then call it)
 * replaces the orientation toggle.
 */
package net.galnorex.gwl.app;

import app.util.ScriptBuilder;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.TextView;

import app.media.ResponseParams;
import app.media.BaseWebActivity;

public class WebContentActivity extends BaseWebActivity {
    public String tag = "E_WebContentActivity";
    public MyWebView webView;
    public String url;

    public String pendingScript;
    public boolean gxssMode;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Appending the creation time in milliseconds gives each instance its own tag.
        tag = tag + System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // setStatusBarColor only takes effect while this flag is set.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        View decorView = w.getDecorView();
        // LAYOUT_FULLSCREEN lets the layout extend under the status bar, and LIGHT_STATUS_BAR
        // switches the status bar icons to dark.
        int option =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(option);
        setContentView(R.layout.activity_web_content);
        webView = findViewById(R.id.sellWv1);
        ActionBar bar = getSupportActionBar();
        bar.setDisplayShowCustomEnabled(true);//使自定义的普通View能显示
        bar.setDisplayShowTitleEnabled(false);//去掉应用程序原有的显示标题的地方
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.titleview, null);
        TextView title = customView.findViewById(R.id.title);
        title.setText(getIntent().getStringExtra("title"));
        bar.setCustomView(customView);//设置自定义的View

        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(false);


        url = getIntent().getStringExtra("url");
        // Anything starting with "http", including "https", is kept as is; for example "list.jsp"
        // becomes the url_jsp value followed by "list.jsp".
        if (!url.startsWith("http")) {
            url = getResources().getString(R.string.url_jsp) + getIntent().getStringExtra("url");
        }
        ResponseParams rp = MyApplication.instance.params;
        // Putting the constant first means a null action compares false; the match ignores case.
        if (rp != null && "gsxx".equalsIgnoreCase(rp.action)) {
            gxssMode = true;
            pendingScript = MyApplication.instance.params.query;
            // Clearing the shared params makes the request one-shot, so a later instance of this
            // screen starts outside gxssMode.
            MyApplication.instance.params = null;
        }

        webView.loadUrl(url);
    }

    @Override
    public final MyWebView currentWebView() {
        return webView;
    }

    @Override
    public final void onHandlerMessage(Message msg) {
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.web_content, menu);
        return true;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // History navigation applies only when the original extra was an absolute http URL; pages
        // opened by relative path go straight to default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() && getIntent().getStringExtra("url").startsWith("http")) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_orientation:
                // Any orientation other than landscape, including an unspecified one, switches to
                // landscape.
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                return true;
            case R.id.action_refresh:
                webView.reload();
                return true;
            case R.id.action_recognize:
                // The expression's string result comes back JSON-encoded, so the callback sees the
                // quoted value.
                currentWebView().evaluateJavascript("typeof gwl_gxss=='function'?'ok':'fail'", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // "ok" means gwl_gxss is already defined on the page and nothing needs
                        // injecting.
                        if ("\"ok\"".equals(value)) {

                        } else {
                            //重新执行初始化动作
                            currentWebView().evaluateJavascript(ScriptBuilder.newBuilder("javascript:").append(pendingScript).toString(), null);
                        }
                        currentWebView().evaluateJavascript("javascript:gwl_gxss();", null);
                    }
                });
                return true;
            // The action bar's up arrow closes the screen instead of navigating.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // The recognize and orientation items are always shown one at a time, by gxssMode; the
        // null checks cover a menu that lacks either item.
        MenuItem item = menu.findItem(R.id.action_recognize);
        if (gxssMode) {
            if (item != null) {
                item.setVisible(true);
            }
            item = menu.findItem(R.id.action_orientation);
            if (item != null) {
                item.setVisible(false);
            }
        } else {
            if (item != null) {
                item.setVisible(false);
            }
            item = menu.findItem(R.id.action_orientation);
            if (item != null) {
                item.setVisible(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
