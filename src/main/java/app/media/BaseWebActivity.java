/*
 * Shared base for the app's web-view screens. It turns native commands and UI messages into
 * dialogs, toasts, page loads, screen launches and share popups. Web content and other threads
 * post Message codes to UiHandler, which handles each on its looper and then passes it to the
 * onHandlerMessage hook. Subclasses supply the page through currentWebView. Results from child
 * screens come back through onActivityResult, which runs JavaScript in the current page, forwards
 * data to the JsBridge2 bridge, installs an APK or starts a NativeTask. The static current field
 * and loadingDialog are shared by these paths.
 */
package app.media;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;

import app.camera.JsBridge2;
import app.camera.NativeTask;
import app.permission.PermissionManager;
import app.request.PermissionRequest;
import app.share.SharePopup;
import app.share.WeChatShare;
import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.MyWebView;
import net.galnorex.gwl.app.R;
import net.galnorex.gwl.app.WebActivity;
import net.galnorex.gwl.app.WebContentActivity;

public class BaseWebActivity extends AppCompatActivity{
    /**
     * Built with the no-argument Handler constructor while the activity is being constructed, so
     * it is bound to that thread's looper. Every UI change below goes through it.
     */
    public final UiHandler handler = new UiHandler(this);
    /**
     * Set in onCreate to the most recently created instance and never cleared here. The share
     * toast, the share buttons and the install check read it instead of this.
     */
    public static BaseWebActivity current;
    public String localName;
    /**
     * Time in milliseconds of the last accepted message-6 navigation. It starts at 0, so the first
     * navigation always passes the one-second throttle.
     */
    public long lastNavTime;
    /**
     * Replaced by a new JsBridge2 on every message 9, so callbacks go to the bridge of the latest
     * command. It is null until the first one.
     */
    public JsBridge2 bridge;
    /**
     * Created and cleared by the handler's cases 0, 1 and 100, and dismissed in onDestroy.
     */
    public ProgressDialog loadingDialog;
    public SharePopup sharePopup;
    public ClickListener shareListener = new ClickListener();

    /**
     * Called after every message UiHandler processes, except a navigation dropped by the throttle.
     * It is empty here so subclasses can add their own cases.
     */
    public void onHandlerMessage(Message msg) {
    }

    /**
     * Subclasses return the web view that commands act on. Callers below that check for null treat
     * this default as having no page.
     */
    public MyWebView currentWebView() {
        return null;
    }

    /**
     * Sharing starts only when the current page URL begins with the fixed prefix, by calling the
     * page's wx_share function. Any other page gets a toast instead.
     */
    public void clickHandler(View view) {
        if(view.getId() == R.id.ib_share){
            MyWebView webView = currentWebView();
            String url = webView.getUrl();
            if(!url.startsWith("https://www.site.example/m/mcar")) {
                Toast.makeText(current, "请选择一辆车进行分享", Toast.LENGTH_SHORT).show();
            }else {
                webView.loadUrl("javascript:wx_share()");
            }
        }
    }

    /**
     * Routes a command id. 131 does nothing. 132 posts the upgrade dialog only when an update is
     * known, and 133 does the same but toasts when there is none. 124 toasts and 217 opens the
     * share popup. Every other id is forwarded with its args to the bridge, if one exists.
     */
    public void handleNativeCommand(Integer api, int id, Object... args) {
        if (id == 131) {
            return;
        }

        if (id == 132) {
            if (MyApplication.instance.hasNewVersion) {
                this.handler.sendEmptyMessage(2);
            }
            return;
        }

        if (id == 133) {
            if (!MyApplication.instance.hasNewVersion) {
                Toast.makeText(this, "当前已是最新版本！", Toast.LENGTH_LONG).show();
                return;
            }
            this.handler.sendEmptyMessage(2);
            return;
        }

        switch (id) {
            case 124:
                Toast.makeText(this, "清理成功！", Toast.LENGTH_LONG).show();
                break;
            case 217: //分享
                // A fresh popup is made per request. ClickListener dismisses this instance, so it
                // must be set before the popup's buttons are pressed.
                sharePopup  = new SharePopup(this,shareListener);

                ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
                sharePopup.setBackgroundDrawable(dw);
                sharePopup.setBackgroundAlpha(this, 0.7f);
                // Anchored to the share button at the bottom of the window, so the layout must
                // contain ib_share.
                sharePopup.showAtLocation((View) this.findViewById(R.id.ib_share),
                        Gravity.BOTTOM, 0, 0);

                break;

            default:
                if (this.bridge != null) {
                    this.bridge.dispatchCallback(id, args);
                }
                break;
        }
    }

    /**
     * Posts message 13 instead of reloading directly, so the cache clear and reload run on the
     * handler's thread whichever thread calls this.
     */
    public final void reloadWeb() {
        Message msg = this.handler.obtainMessage(13);
        this.handler.sendMessage(msg);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Recorded before super.onCreate. The static current is only set after the base setup has
        // run.
        this.localName = this.getLocalClassName();
        super.onCreate(savedInstanceState);
        current = this;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 207) {
            if (resultCode == RESULT_OK) {
                String action = data.getAction();
                MyWebView wv = this.currentWebView();
                if (wv != null) {
                    // For example, an action of history.back() becomes the URL
                    // javascript:history.back().
                    wv.loadUrl("javascript:" + action);
                    return;
                }
            }
        } else if (requestCode == 166) {
            if (resultCode == RESULT_OK && this.bridge != null) {
                this.bridge.dispatchCallback(166, data.getStringExtra("resultInfo"));
                return;
            }
        } else if (requestCode == 188 && data != null) {
            String filePath = data.getStringExtra("filePath");
            Intent filePathIntent = new Intent("android.intent.action.VIEW");
            File file = new File(filePath);
            // canRequestPackageInstalls exists only from API 26, so the version check must come
            // first. On older versions nothing is installed here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && current.getPackageManager().canRequestPackageInstalls()) {
                ApkInstaller installer = new ApkInstaller(this);
                installer.installApk(filePathIntent,file);
            }
        }

        // Reached after 188, after a 166 with no bridge, and for every other request code. The
        // task receives requestCode to choose its work.
        if (resultCode == RESULT_OK) {
            NativeTask task = new NativeTask(this, requestCode);
            task.execute(new Object[]{data});
        }
    }

    /**
     * Finishes the activity when the alert from message 100 is confirmed, so the user sees the
     * message before the screen closes.
     */
    private final class ExitListener implements android.content.DialogInterface.OnClickListener {
        private final UiHandler handler;

        ExitListener(UiHandler handler) {
            this.handler = handler;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            this.handler.activity.finish();
        }
    }

    /**
     * Handles the upgrade dialog's positive button, using the version and URL read when the dialog
     * was built.
     */
    private final class DownloadListener implements android.content.DialogInterface.OnClickListener {
        private final UiHandler handler;
        private final String version;
        private final String url;

        DownloadListener(UiHandler handler, String version, String url) {
            this.handler = handler;
            this.version = version;
            this.url = url;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The download directory is created under the application's storage dir before a file
            // path inside it is built.
            File f = new File(MyApplication.instance.getStorageDir(), "download");
            if (!f.exists()) {
                f.mkdirs();
            }

            // For version 2.3 the file is the storage dir followed by /download/app_2.3.apk.
            String filePath = MyApplication.instance.getStorageDir() + "/download/app_" + this.version + ".apk";
            PermissionManager manager = PermissionManager.getInstance();
            String[] permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
            PermissionCallback callback = new PermissionCallback();
            manager.requestPermissions(new PermissionRequest(permissions), callback);
            // Checked right after the request, so the download starts only if storage access is
            // already granted at this moment.
            if (MyApplication.instance.storageGranted) {
                ApkInstaller installer = new ApkInstaller(this.handler.activity);
                String downloadUrl = this.url;
                installer.filePath = filePath;
                (installer.progressDialog = new ProgressDialog(installer.activity)).setCancelable(false);
                installer.progressDialog.setMessage("正在下载");
                installer.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The dialog was made non-cancelable above, so back presses and outside taps don't
                // close it. This Cancel button, handled by CancelDownloadListener, is the user's
                // way out.
                installer.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new CancelDownloadListener(installer));
                // The download runs on its own thread so the click returns at once. DOWNLOAD_START
                // is queued on the installer's handler before that thread is started.
                Message msg = installer.handler.obtainMessage(ApkInstaller.DOWNLOAD_START);
                installer.handler.sendMessage(msg);
                new Thread(new DownloadTask(installer, downloadUrl, filePath)).start();
            }

        }
    }

    private final class CancelListener implements android.content.DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    //微信分享
    public final class ClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {

            // The share data comes from the application-wide ResponseParams. Its getValue returns
            // an empty string for missing keys, so none of these values is null.
            ResponseParams params = MyApplication.instance.params;
            String url = params.getValue("url");
            String title = params.getValue("title");
            String desc = params.getValue("desc");
            String imageBase64 = params.getValue("base64_from_url");
            Bitmap bitmap;
            // A bad image string only loses the thumbnail. On any decode failure the bitmap is
            // null and the share still goes ahead.
            try {
                byte[] bytes = Base64.decode(imageBase64, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
            // The popup is dismissed before the button check, so any other view id closes it
            // without sharing.
            sharePopup.dismiss();
            WeChatShare share;
            boolean toMoments;
            switch (view.getId()) {
                case R.id.wechat:
                    share = WeChatShare.getInstance(current);
                    toMoments = false;
                    break;
                case R.id.wechatmoment:
                    share = WeChatShare.getInstance(current);
                    toMoments = true;
                    break;
                default:
                    return;
            }
            share.share(toMoments, url, bitmap, title, desc);
        }
    }

    /**
     * Handles each UI message code on its looper. The switch covers the shared codes, and
     * onHandlerMessage sees every message afterwards.
     */
    public final class UiHandler extends Handler {
        private final BaseWebActivity activity;

        public UiHandler(BaseWebActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void handleMessage(Message msg) {
            Dialog d;
            Bundle extras;
            switch (msg.what) {
                case 0:
                    // Removing queued 1 messages cancels a loading dialog that was posted but has
                    // not been shown yet.
                    this.activity.handler.removeMessages(1);
                    if (null != this.activity.loadingDialog) {
                        this.activity.loadingDialog.dismiss();
                        this.activity.loadingDialog = null;
                    }
                    break;
                case 1:
                    // An existing dialog is dismissed before a new one replaces it, so repeated 1
                    // messages never stack dialogs.
                    if (null != this.activity.loadingDialog) {
                        this.activity.loadingDialog.dismiss();
                    }

                    // A finishing activity can't show a window, so the dialog is skipped in that
                    // case.
                    if (!this.activity.isFinishing()) {
                        this.activity.loadingDialog = new ProgressDialog(this.activity);
                        this.activity.loadingDialog.setMessage("加载中...");
                        this.activity.loadingDialog.setIndeterminate(true);
                        this.activity.loadingDialog.setCancelable(true);
                        d = this.activity.loadingDialog;
                        d.show();
                    }
                    break;
                case 2:
                    MyApplication app = MyApplication.instance;
                    String version = app.latestVersion;
                    String url = app.downloadUrl;
                    // Not cancelable, so the user must pick one of the two buttons.
                    AlertDialog.Builder builder = (new AlertDialog.Builder(this.activity)).setTitle("软件升级").setCancelable(false).setMessage("发现新版本 v" + version);
                    builder = builder.setPositiveButton("立即更新", new DownloadListener(this, version, url));
                    d = builder.setNegativeButton("取消", new CancelListener()).create();
                    d.show();
                    break;
                case 4:
                    //webview加载url
                    MyWebView wv = this.activity.currentWebView();
                    Object obj = msg.obj;
                    // msg.obj is converted with toString, so any object whose text is a URL works.
                    // Nothing happens when there is no page.
                    if (obj != null && wv != null) {
                        String target = obj.toString();
                        wv.loadUrl(target);
                    }
                    break;
                case 6:
                    Intent intent = new Intent(this.activity, WebContentActivity.class);
                    extras = msg.getData();
                    intent.putExtras(extras);
                    // From MainActivity, an existing content screen on the stack is reused and the
                    // screens above it are cleared. Other screens are throttled instead.
                    if (this.activity instanceof MainActivity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } else {
                        // ignore repeated navigation within one second
                        long nowTime = System.currentTimeMillis();
                        // For example, taps at 5000 ms and 5600 ms differ by 600, which is below
                        // 1000, so the second one returns early and also skips onHandlerMessage.
                        if (nowTime - this.activity.lastNavTime < 1000L) {
                            return;
                        }

                        this.activity.lastNavTime = System.currentTimeMillis();
                    }

                    this.activity.startActivityForResult(intent, 207);
                    break;
                case 9:
                    // 发送的参数
                    Bundle commandData = msg.getData();
                    // Each command gets a new bridge that replaces the old one, so later
                    // handleNativeCommand callbacks reach this one.
                    if (commandData != null) {
                        //webview调用原生
                        this.activity.bridge = new JsBridge2(this.activity, this.activity.currentWebView());
                        this.activity.bridge.handleCommand(commandData.getString("act"), commandData.getString("value"));
                    }
                    break;
                // The decor view's token is used, so the keyboard hides whichever view has focus.
                case 11: //隐藏输入法
                    ((InputMethodManager) this.activity.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.activity.getWindow().getDecorView().getWindowToken(), 0);
                    break;
                case 12:
                    Bundle titleData = msg.getData();
                    if (titleData != null) {
                        this.activity.setTitle(titleData.getString("title"));
                    }
                    break;
                case 13:
                    wv = this.activity.currentWebView();
                    if (wv != null) {
                        // The cache is cleared first so the reload fetches the page again.
                        wv.clearCache(true);
                        wv.reload();
                    }
                    break;
                case 15:
                    // The JavaScript in js becomes the result action. The parent runs it in
                    // onActivityResult under code 207.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(msg.getData().getString("js"));
                    this.activity.setResult(RESULT_OK, resultIntent);
                    this.activity.finish();
                    break;
                case 100:
                    d = this.activity.loadingDialog;
                    if (d != null) {
                        d.cancel();
                    }

                    // Without a message the activity closes at once. With one, it closes only
                    // after the alert is confirmed.
                    if (msg.obj == null || msg.obj.toString().isEmpty()) {
                        this.activity.finish();
                        break;
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
                    dialog.setCancelable(false).setTitle("提示").setIcon(android.R.drawable.ic_dialog_alert).setMessage(msg.obj.toString()).setPositiveButton("确定", new ExitListener(this));
                    d = dialog.create();
                    d.show();
                    break;
                case 136:
                    // Unlike message 6, this launch is not throttled.
                    intent = new Intent(this.activity, WebActivity.class);
                    extras = msg.getData();
                    intent.putExtras(extras);
                    if (this.activity instanceof MainActivity) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }

                    this.activity.startActivityForResult(intent, 207);
                    break;
                case 218: //微信分享
                    Bundle eBundle = msg.getData();
                    // The four strings are passed to a NativeTask with code 217 in the order url,
                    // title, desc, img.
                    if (null != eBundle) {
                        (new NativeTask(this.activity, 217)).
                                execute(eBundle.getString("url"),
                                        eBundle.getString("title"),
                                        eBundle.getString("desc"),
                                        eBundle.getString("img")           //取需要传递的值
                                );

                    }

                    break;
            }

            // Runs for every code, including unhandled ones, so subclasses can add their own.
            this.activity.onHandlerMessage(msg);
        }

    }
}
