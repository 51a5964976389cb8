/*
 * Process-wide state for the app. onCreate stores the instance in a static field, reads the
 * version name and saved preferences, derives the client id, and starts the image loader. After
 * that, other classes read and write the public fields directly. The session is held in both token
 * and csJson and saved under "session", and saveSession and logout keep the two fields and the
 * saved value in step. The device id, network state, folders and timestamps are computed when
 * asked for.
 */
package net.galnorex.gwl.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.media.ResponseParams;

/**
 * The application: shared state of the web pages and the native jobs. Started by Android (manifest).
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate and null before then, so static callers must run after the application has
     * started.
     */
    public static MyApplication instance;

    // The one argument store: JsBridge2 puts a command's arguments here, the jobs and screens write
    // their results into it, and pages read them back through optAgs.
    public ResponseParams params;
    public String versionName = "";
    // The app server that Http.postStream talks to.
    public String serverUrl = "http://app-server.example/app";
    public String jobNumber;
    public String password;
    public String token;
    public String csJson;
    public String signKey;
    public String clientId;
    public String deviceId;

    public boolean dialogPending;
    public boolean imeiOptional;
    public boolean cameraPermissionGranted;
    public boolean defaultPermissionGranted;
    public boolean photoPermissionGranted;
    public boolean recordPermissionGranted;
    public boolean storageGranted;

    public boolean hasNewVersion;
    public String latestVersion;
    public String downloadUrl;
    public boolean homeNeedsReload;
    public boolean messageNeedsReload;

    public int buySuggest;
    public int selectedBuySuggest;
    public String buySuggestJs;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The key includes the version name, so each new version starts again with dialogPending
        // set to true.
        dialogPending = prefs.getBoolean("firstOpen" + versionName, true);
        buySuggest = prefs.getInt("buysuggest", 0);
        selectedBuySuggest = buySuggest;
        buySuggestJs = prefs.getString("buysuggestjs", "");
        token = prefs.getString("session", "");
        // From startup on, csJson holds the same value as token.
        csJson = token;
        clientId = getImei();
        signKey = getPackageName();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /** The device id: the IMEI where the phone permission allows it, else ANDROID_ID, else "". */
    public String getImei() {
        // The id is looked up once and then cached in deviceId; an empty result is looked up again
        // on the next call.
        if (deviceId == null || deviceId.isEmpty()) {
            try {
                deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception e) {
                // getDeviceId can throw, for example without the phone permission. Any failure
                // here falls through to ANDROID_ID.
                deviceId = null;
            }
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        }
        return deviceId == null ? "" : deviceId;
    }

    /** Keeps the session data the server sent after "ok". */
    public void saveSession(String session) {
        token = session;
        csJson = session;
        // commit writes synchronously, so the session is on disk before this method returns.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("session", session).commit();
    }

    public void logout() {
        token = "";
        csJson = "";
        jobNumber = null;
        password = null;
        // Removing the key means the next onCreate falls back to the empty default for token.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("session").commit();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The folder of photos, records and other temporary files; null without external storage. */
    public String getTempDir() {
        File dir = getExternalFilesDir("temp");
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        return dir.getPath();
    }

    public String getStorageDir() {
        File dir = getExternalFilesDir(null);
        // Falls back to internal storage, so unlike getTempDir this never returns null.
        return dir == null ? getFilesDir().getPath() : dir.getPath();
    }

    /** yyyyMMddHHmmssSSS: the photo time and the tag in file names. */
    public String getTimestamp() {
        // A new formatter is created on every call, so no SimpleDateFormat instance is shared
        // between threads. The result has 17 digits with millisecond precision, so two calls in
        // the same millisecond produce the same tag.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    public String getSignatureSuffix() {
        return getTimestamp();
    }
}
