/*
 * Drives the app's server-backed commands through the main screen's page bridge under Robolectric,
 * then checks the scripts, stored values, toasts, dialogs, files and started activities that
 * follow. setUp points app.serverUrl at an AppServer built with port 0, version "1.1" and the
 * bytes "new apk", and tearDown stops it along with any reply server. Tests that need an answer
 * AppServer does not give call replying. It swaps in a loopback HttpServer that returns one fixed
 * encrypted body or a 500 and records each call's sign header. Background work is flushed with
 * Pages.idle, and waits for off-thread work poll up to 400 times at 50 ms, about 20 seconds.
 */
package app.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;

import appserver.AppServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.CipherOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.media.ApkInstaller;
import app.media.CipherProvider;
import net.galnorex.gwl.app.MainActivity;
import net.galnorex.gwl.app.MyApplication;
import net.galnorex.gwl.app.Pages;
import net.galnorex.gwl.app.R;

/** The server-backed jobs (docz, docz2, update, clean, the version check and the APK update) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private MyApplication app;
    private AppServer server;
    /**
     * Null until a test calls replying; only one reply server runs at a time, since replying stops
     * the previous one first.
     */
    private HttpServer reply;
    /** The "sign" header of the last call that the test's own server took. */
    private String sign;
    private MainActivity main;
    /**
     * The bridge object of main's page; docz, docz2, js2app, getCs and optAgs are all called on
     * it.
     */
    private JsBridge page;

    @Before
    public void setUp() throws Exception {
        // The tests read and change fields on this one application object, so the fields they
        // depend on are set here before every test.
        app = MyApplication.instance;
        server = new AppServer(0, "1.1", "new apk".getBytes());
        // Every server call goes here unless a test replaces serverUrl with the address replying
        // returns.
        app.serverUrl = server.url();
        app.imeiOptional = true;
        app.dialogPending = false;
    }

    @After
    public void tearDown() {
        server.stop();
        // reply exists only in tests that called replying; stop(0) closes it without waiting for
        // open exchanges.
        if (reply != null) {
            reply.stop(0);
        }
    }

    /**
     * Tests that must change the application, files or package manager before the screen starts do
     * that first and only then call open.
     */
    private void open() {
        main = Pages.main();
        page = Pages.bridge(main);
    }

    @Test
    public void doczAndDocz2ReturnTheServerAnswer() throws Exception {
        open();
        // The answer has the form act/cz:value, so "car/list:page=2" shows that all three
        // arguments reached the server.
        assertEquals("car/list:page=2", page.docz("car", "list", "page=2"));
        // SyncClient's fixed host reaches this machine through src/test/resources/hosts
        AppServer fixedHost = new AppServer(80, "1.1", new byte[0]);
        // The finally stops the port-80 server even when the assertion fails, so the port is free
        // for later tests.
        try {
            assertEquals("car/list:page=3", page.docz2("car", "list", "page=3"));
        } finally {
            fixedHost.stop();
        }
    }

    @Test
    public void aPasswordWithAmpersandReachesTheServerWhole() throws Exception {
        open();
        app.password = "p&w=1";
        // A 500 answer is enough here: the test reads only the sign header the call carried.
        app.serverUrl = replying(null);
        page.docz("car", "list", "");
        // sign is Base64 of ciphertext; decrypting it with the app's cipher gives back the query
        // string that was signed.
        String query = new String(CipherProvider.decryptCipher().doFinal(Base64.getDecoder().decode(sign)), "UTF-8");
        // The password's own "&" and "=" arrive percent-encoded, so the value ends at the next raw
        // "&": for example "&pwd=p%26w%3D1&..." yields "p%26w%3D1", which decodes back to "p&w=1".
        assertEquals("p&w=1", URLDecoder.decode(query.split("&pwd=")[1].split("&")[0], "UTF-8"));
    }

    @Test
    public void js2appDoczCallsBackAndThePageReadsTheAnswer() {
        open();
        // The whole value goes to the server as the query, and its id, 7, comes back in the
        // callback script.
        page.js2app("docz", "id=7&act=car&cz=list");
        assertEquals("javascript:callback_docz('7')", Pages.lastScript(main));
        // The server's answer is kept under "ret", where the page reads it with optAgs.
        assertEquals("car/list:id=7&act=car&cz=list", page.optAgs("ret"));
    }

    @Test
    public void updateSavesTheSessionAndReloadsTheTabsOnce() {
        open();
        page.js2app("update", "sjhm=13800000000");
        assertEquals("javascript:callback_update()", Pages.lastScript(main));
        // update stores each field of its value, here sjhm, where getCs reads it, and writes
        // app.token into the default preferences under "session".
        assertEquals("13800000000", page.getCs("sjhm"));
        assertEquals(app.token, PreferenceManager.getDefaultSharedPreferences(app).getString("session", ""));

        // Leaving home for two other tabs and coming back twice must reload the home page only
        // once and leave both reload flags cleared.
        BottomNavigationView tabs = main.findViewById(R.id.navigation);
        tabs.setSelectedItemId(R.id.navigation_message);
        tabs.setSelectedItemId(R.id.navigation_home);
        tabs.setSelectedItemId(R.id.navigation_me);
        tabs.setSelectedItemId(R.id.navigation_home);
        Pages.idle();
        assertEquals(1, shadowOf(main.homeFragment.webView).getReloadInvocations());
        assertFalse(app.homeNeedsReload || app.messageNeedsReload);
    }

    @Test
    public void cleanRemovesCachesAndTempFiles() throws Exception {
        File photo = new File(app.getTempDir(), "sell_1.jpg");
        File cached = new File(app.getCacheDir(), "page.html");
        // createNewFile returns false when the file already exists, so this assertion shows both
        // files are new.
        assertTrue(photo.createNewFile() && cached.createNewFile());
        open();
        page.js2app("clean", "");
        // The clean job's effects are checked only after queued tasks have run.
        Pages.idle();
        assertFalse(photo.exists() || cached.exists());
        assertEquals("清理成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newVersionAtStartIsDownloadedAndInstalled() throws Exception {
        // The session token, storage permissions and installer are set up before open, because the
        // new-version dialog is expected as soon as the screen starts.
        app.token = "session";
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A dummy installer activity that accepts ACTION_VIEW on content: URIs of the APK type, so
        // the install intent resolves.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
        // Installs are allowed at first, so the first click must lead straight to the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        open();

        AlertDialog dialog = clickUpdate("发现新版本 v1.1");
        // The download runs off the main thread, so the test polls for the started activity
        // instead of reading it once.
        Intent install = awaitStartedActivity();
        // The APK is handed over through the app's FileProvider authority, not as a file: URI.
        assertEquals("net.galnorex.gwl.app.fileprovider", install.getData().getAuthority());
        // The saved file holds exactly the bytes setUp gave AppServer, under
        // download/app_<version>.apk.
        assertArrayEquals("new apk".getBytes(), Files.readAllBytes(new File(app.getStorageDir(), "download/app_1.1.apk").toPath()));

        // installs not allowed: the unknown-sources settings page first, with a note
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // The same dialog's button is pressed again, now with installs not allowed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the second click has started an activity; the settings start is then looked
        // for among the for-result starts.
        awaitStartedActivity();
        ShadowActivity.IntentForResult settings = null;
        // Drains every for-result start and keeps the last one with request code 188; if none has
        // it, settings stays null and the next line fails.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            settings = r.requestCode == 188 ? r : settings;
        }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(188, settings.requestCode);
        // The note toast must come with the jump to the settings page.
        assertEquals(app.getString(R.string.string_install_unknow_apk_note), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void belowNougatTheDownloadedApkOpensTheInstallerOnce() throws Exception {
        open();
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallerActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("file");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
        // The installer is driven directly, with filePath and a ProgressDialog set as a download
        // would leave them.
        ApkInstaller download = new ApkInstaller(main);
        download.filePath = new File(app.getStorageDir(), "app_1.1.apk").getPath();
        download.progressDialog = new ProgressDialog(main);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M by reflection so the pre-Nougat branch runs; the finally restores
        // the real value for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            // Message 2 is handled on the test thread, with no download behind it.
            download.handler.handleMessage(download.handler.obtainMessage(2));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // One start with a file: URI, and a null on the second read shows there was no second
        // start.
        assertEquals("file", shadowOf(main).getNextStartedActivity().getData().getScheme());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void checkAnswersEachBranch() throws Exception {
        // The first check goes to AppServer, which reports 1.1 and so leads to the new-version
        // dialog rather than a toast.
        open();
        page.js2app("check", "");
        Pages.idle();
        assertEquals("发现新版本 v1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Each check below answers through a fresh reply server: "ok", "ok" with JSON whose fields
        // are stored, "logout", which clears the token, and a 500.
        check("ok", "当前已是最新版本！");
        check("ok{\"gh\":\"9\"}", "当前已是最新版本！");
        assertEquals("9", page.getCs("gh"));
        check("logout", "当前已是最新版本！");
        assertEquals("", app.token);
        check(null, "网络或服务器出错！");
        // With no active network, the check is expected to report the missing connection instead
        // of the server error.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        check(null, "未打开网络连接");
    }

    @Test
    public void failedDownloadShowsDownloadFailed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
        // The update state is set by hand, and downloadUrl points at a reply server that answers
        // 500, so the download must fail.
        app.hasNewVersion = true;
        app.latestVersion = "1.2";
        app.downloadUrl = replying(null) + ".apk";
        // This native command, with the arguments 1 and 132, makes the screen show the update
        // dialog.
        main.handleNativeCommand(1, 132);
        clickUpdate("发现新版本 v1.2");
        Pages.idle();
        // After the click, the newest dialog is the download's progress dialog.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Polls up to 400 times at 50 ms until the failure message appears, since the download
        // fails off the main thread.
        for (int i = 0; i < 400 && !"下载失败".equals(shadowOf(progress).getMessage()); i++) {
            Thread.sleep(50);
            Pages.idle();
        }
        assertEquals("下载失败", shadowOf(progress).getMessage());
    }

    /**
     * Points the app at a reply server with the given answer, runs the check command and compares
     * the newest toast.
     */
    private void check(String answer, String toast) throws Exception {
        app.serverUrl = replying(answer);
        page.js2app("check", "");
        Pages.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Flushes pending work, checks the newest alert's message and presses its positive button; the
     * dialog is returned so a test can press it again.
     */
    private AlertDialog clickUpdate(String message) {
        Pages.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Returns the next started activity, or null after 400 tries of 50 ms each.
     */
    private Intent awaitStartedActivity() throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 400 && started == null; i++) {
            Thread.sleep(50);
            Pages.idle();
            started = shadowOf(main).getNextStartedActivity();
        }
        return started;
    }

    /**
     * The test's own server for the answers the stand-in does not give: it answers every call with the given text,
     * encrypted as the app's server does, or with a server error when the text is null; it keeps the call's sign.
     */
    private String replying(final String answer) throws Exception {
        // Replacing the server means sign always comes from the latest replying call.
        if (reply != null) {
            reply.stop(0);
        }
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // below for the URL.
        reply = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The "/" context takes every path, including the "/app" path in the returned URL.
        reply.createContext("/", exchange -> {
            sign = exchange.getRequestHeaders().getFirst("sign");
            if (answer == null) {
                // A length of -1 sends the 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Closing the CipherOutputStream finishes the encryption, so body holds the whole
                // ciphertext before its size goes into the headers.
                try (OutputStream out = new CipherOutputStream(body, CipherProvider.encryptCipher())) {
                    out.write(answer.getBytes("UTF-8"));
                } catch (Exception e) {
                    // The handler cannot throw checked exceptions, so a failure is rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
                exchange.sendResponseHeaders(200, body.size());
                exchange.getResponseBody().write(body.toByteArray());
            }
            exchange.close();
        });
        reply.start();
        return "http://127.0.0.1:" + reply.getAddress().getPort() + "/app";
    }
}
