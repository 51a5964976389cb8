/*
 * Main screen that hosts web-page tabs behind a bottom navigation bar, each tab a WebTabFragment
 * built from a URL string resource. The home tab is created and added in onCreate, and the other
 * tabs are created on their first selection. switchFragment hides the current tab, adds or shows
 * the chosen one, and reloads it when MyApplication flags home or message as stale. The back key
 * walks the current tab's web history, and shared flags in MyApplication decide whether a content
 * dialog task or a NativeTask runs.
 */
package net.galnorex.gwl.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.util.Objects;

import app.camera.WebContentDialogTask;
import app.camera.NativeTask;
import camera.WebTabFragment;

import app.media.BaseWebActivity;

public class MainActivity extends BaseWebActivity {

    /**
     * Set in onCreate to the most recently created instance.
     */
    public static MainActivity instance;

    public NavigationListener listener = new NavigationListener();
    /**
     * The tab now shown; switchFragment hides it on the next switch, and currentWebView and
     * onKeyDown read its webView.
     */
    public WebTabFragment currentFragment;
    public WebTabFragment homeFragment;
    public WebTabFragment buyCarFragment;
    public WebTabFragment meFragment;
    public WebTabFragment messageFragment;

    private class NavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {

        @Override
        public final boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Unknown items return false, so the bar does not mark them selected.
            WebTabFragment switchToFragment = null;
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    setTitle(R.string.title_home);
                    switchToFragment = homeFragment;
                    break;
                case R.id.navigation_buycar:
                    setTitle(R.string.title_buyCar);
                    if (buyCarFragment == null)
                        buyCarFragment = WebTabFragment.newInstance(getResources().getString(R.string.url_buycar));
                    switchToFragment = buyCarFragment;
                    break;
                case R.id.navigation_message:
                    setTitle(R.string.title_message);
                    if (messageFragment == null)
                        messageFragment = WebTabFragment.newInstance(getResources().getString(R.string.url_message));
                    switchToFragment = messageFragment;
                    break;
                case R.id.navigation_me:
                    setTitle(R.string.title_me);
                    if (meFragment == null)
                        meFragment = WebTabFragment.newInstance(getResources().getString(R.string.url_me));
                    switchToFragment = meFragment;
                    break;
                default:
                    return false;
            }
            switchFragment(MainActivity.this, switchToFragment);
            return true;
        }
    }

    public static void switchFragment(MainActivity activity, WebTabFragment switchToFragment) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // A fragment not yet added must be added to content_frame; one already added is only shown
        // again, so its existing page stays loaded.
        if (!switchToFragment.isAdded()) {
            // 隐藏当前的fragment，add下一个到Activity中
            transaction.hide(activity.currentFragment).add(R.id.content_frame, switchToFragment);
        } else {
            transaction.hide(activity.currentFragment).show(switchToFragment);
        }
        transaction.commit();
        // Updated before the reload check, so code reached from reloadWeb that asks for
        // currentWebView gets the new tab.
        activity.currentFragment = switchToFragment;

        // Only one flag is handled per switch, and it is cleared after use; the reload goes
        // through the fragment's host activity.
        if (MyApplication.instance.homeNeedsReload && switchToFragment == activity.homeFragment) {
            if (switchToFragment.getActivity() != null)
                ((BaseWebActivity) switchToFragment.getActivity()).reloadWeb();
            MyApplication.instance.homeNeedsReload = false;
        } else if (MyApplication.instance.messageNeedsReload && switchToFragment == activity.messageFragment) {
            if (switchToFragment.getActivity() != null)
                ((BaseWebActivity) switchToFragment.getActivity()).reloadWeb();
            MyApplication.instance.messageNeedsReload = false;
        }
    }

    @Override
    public final void onHandlerMessage(Message msg) {
        switch (msg.what) {
            case 3:
                // Message code 3 only requires MyApplication.instance to be non-null, throwing
                // NullPointerException otherwise; every other code is ignored.
                Objects.requireNonNull(MyApplication.instance);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed to super, so the framework restores no fragments and the
        // home tab below is always added fresh.
        super.onCreate(null);
        instance = this;
        setContentView(R.layout.activity_main);
        if (this.getSupportActionBar() != null)
            this.getSupportActionBar().hide();

        Window window = getWindow();

        // Keeps the stable layout, makes the status bar transparent and adds the light-status-bar
        // flag to the existing flags so dark icons show.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // 底部导航始终显示标签
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setOnNavigationItemSelectedListener(listener);

        homeFragment = WebTabFragment.newInstance(getResources().getString(R.string.url_home));
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, homeFragment).commit();
        currentFragment = homeFragment;

        // The NativeTask runs only when no dialog is pending and a non-empty token is present.
        if (!MyApplication.instance.dialogPending
                && (MyApplication.instance.token != null && MyApplication.instance.token.length() > 0)) {
            new NativeTask(MainActivity.this, 132).execute();
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back navigates inside the current tab's web view while it has history; otherwise the
        // default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && currentFragment.webView.canGoBack()) {
            currentFragment.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public AlertDialog dialog;

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Posts the dialog task only when the window gains focus, a dialog is pending, and the
        // dialog field holds no dialog.
        if (hasFocus && MyApplication.instance.dialogPending && dialog == null) {
            handler.post(new WebContentDialogTask(this));
        }
    }

    @Override
    public final MyWebView currentWebView() {
        return currentFragment.webView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
