/*
 * Reports download progress to the UI and then installs the downloaded APK. DownloadTask sends the
 * DOWNLOAD_* codes from its own thread through handler. DownloadHandler uses them to drive
 * progressDialog and, on finish, builds an install intent for the file at filePath.
 * CancelDownloadListener sets cancelled, which the task polls. progressDialog must be set before
 * any message arrives, because every branch uses it.
 */
package app.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.List;

import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.R;

public final class ApkInstaller {
    /**
     * Message codes carried in msg.what, sent by DownloadTask and handled by DownloadHandler; they
     * only need to be distinct.
     */
    static final int DOWNLOAD_ERROR = 0;
    static final int DOWNLOAD_DOING = 1;
    static final int DOWNLOAD_FINISH = 2;
    static final int DOWNLOAD_START = 3;
    static final int DOWNLOAD_CANCEL = 4;
    
    /**
     * Path of the APK that the finish branch installs; when it is null, DOWNLOAD_FINISH only
     * closes the dialog.
     */
    public String filePath;
    public Activity activity;
    public ProgressDialog progressDialog;
    public boolean cancelled = false;
    public final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Created during construction, so it binds to the looper of the thread that constructs this
     * installer.
     */
    public final DownloadHandler handler = new DownloadHandler(this);
    
    /**
     * Puts the APK into the intent. From Android N a FileProvider uri is used; from Android O, when
     * installing unknown apps is not allowed, the matching settings page is opened instead.
     */
    public void installApk(Intent intent, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces any flags the caller set, leaving only the read grant the
            // installer needs to open the content uri.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority is the package name plus ".fileprovider" and must match the
            // FileProvider declared for this package.
            Uri contentUri = FileProvider.getUriForFile(
                    MainActivity.instance,
                    MainActivity.instance.getPackageName() + ".fileprovider",
                    file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without permission to install unknown apps, the settings page for this package
                // is opened instead. The intent already holds its data and type, and returning
                // sends the caller no signal.
                if (!BaseWebActivity.current.getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(MyApplication.instance, MyApplication.instance.getString(R.string.string_install_unknow_apk_note), Toast.LENGTH_LONG).show();
                    Uri packageURI = Uri.parse("package:" + MainActivity.instance.getPackageName());
                    Intent intentSetup = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    intentSetup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentSetup.putExtra("filePath", filePath);
                    activity.startActivityForResult(intentSetup, 188);
                    return;
                }
            }
        } else {
            // Below N a plain file uri is used, and NEW_TASK is the only flag.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
    
    public ApkInstaller(Activity activity) {
        this.activity = activity;
    }
    
    public static final class DownloadHandler extends Handler {
        public final ApkInstaller installer;
        
        public DownloadHandler(ApkInstaller installer) {
            super();
            this.installer = installer;
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DOWNLOAD_START) {
                // START, ERROR, DOING and CANCEL all dereference progressDialog.
                installer.progressDialog.show();
            } else if (msg.what == DOWNLOAD_ERROR) {
                // An error only changes the dialog text; the dialog stays open.
                installer.progressDialog.setMessage("下载失败");
            } else if (msg.what == DOWNLOAD_DOING) {
                // arg1 is the number of bytes received so far and arg2 the total; for example,
                // 20480 and 1048576 set max to 1048576 and progress to 20480.
                int progress = msg.arg1;
                int max = msg.arg2;
                installer.progressDialog.setMax(max);
                installer.progressDialog.setProgress(progress);
            } else if (msg.what == DOWNLOAD_FINISH) {
                installer.progressDialog.dismiss();
                if (installer.filePath != null) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        File file = new File(installer.filePath);
                        installer.installApk(intent, file);
                        // The intent is started only when some activity resolves it.
                        List<ResolveInfo> list = BaseWebActivity.current.getPackageManager().queryIntentActivities(intent, 0);
                        if (list.size() > 0) {
                            BaseWebActivity.current.startActivity(intent);
                        }
                    } catch (Throwable e) {
                        // Any failure while building or starting the intent is printed and
                        // swallowed, after the dialog has already been dismissed.
                        e.printStackTrace();
                    }
                }
            } else if (msg.what == DOWNLOAD_CANCEL) {
                installer.progressDialog.dismiss();
            }
        }
    }
}
