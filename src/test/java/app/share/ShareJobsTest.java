/*
 * Drives the page's share command under Robolectric with native graphics, so bitmaps really encode
 * and decode. setUp replaces the api of the WeChatShare instance with a proxy that records the
 * last sendReq request in sent and the SDK's reply in answer; every other call goes to the real
 * api. share runs wxShare, checks that the popup is up and the window is dimmed to 0.7 alpha, taps
 * a target, then checks that the popup closed and alpha is back at 1. The tests then read the
 * recorded request: its scene, page, title, description and a 150x150 thumbnail made from an
 * inline image, an image URL or no image.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.media.BaseWebActivity;
import net.galnorex.gwl.app.WebContentActivity;
import net.galnorex.gwl.app.Pages;
import net.galnorex.gwl.app.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {
    private BaseWebActivity main;
    private SendMessageToWX.Req sent;
    /**
     * Starts true, so a false after a share can only come from the real SDK's reply.
     */
    private boolean answer = true;

    @Before
    public void setUp() {
        main = Pages.main();
        // The real SDK's api, seen through a recorder: what it was sent and what it answered.
        final IWXAPI real = WXAPIFactory.createWXAPI(main, main.getString(R.string.wx_app_id), true);
        WeChatShare.getInstance(main).api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent = (SendMessageToWX.Req) args[0];
                        answer = real.sendReq(sent);
                        return answer;
                    }
                    // Calls other than sendReq reach the real api unchanged.
                    return method.invoke(real, args);
                });
    }

    /**
     * A solid red square encoded as PNG; the sizes 400 and 300 must both come out as 150-pixel
     * thumbnails.
     */
    private static byte[] png(int size) {
        Bitmap image = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The page shares, the user taps a target in the popup; returns the popup. */
    private PopupWindow share(String img, int target) {
        Pages.bridge(main).wxShare("https://www.site.example/m/mcar/7", img, "Car 7", "A fine car");
        Pages.idle();
        // The application's newest popup is the one the share just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof SharePopup && popup.isShowing());
        assertEquals(0.7f, main.getWindow().getAttributes().alpha, 0f);
        popup.getContentView().findViewById(target).performClick();
        Pages.idle();
        assertFalse(popup.isShowing());
        assertEquals(1f, main.getWindow().getAttributes().alpha, 0f);
        return popup;
    }

    @Test
    public void pageSharedToFriendsWithItsImage() {
        // NO_WRAP keeps the Base64 image on one line.
        share(Base64.encodeToString(png(400), Base64.NO_WRAP), R.id.wechat);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
        assertEquals("https://www.site.example/m/mcar/7", ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
        assertEquals("Car 7", sent.message.title);
        assertEquals("A fine car", sent.message.description);
        Bitmap thumb = BitmapFactory.decodeByteArray(sent.message.thumbData, 0, sent.message.thumbData.length);
        assertEquals(150, thumb.getWidth());
        assertEquals(150, thumb.getHeight());
        // checkArgs is the SDK's own check of the request, thumbnail included.
        assertTrue(sent.checkArgs());
        assertFalse(answer); // no WeChat installed
    }

    @Test
    public void momentsWithImageFromUrlAndNoImage() throws Exception {
        byte[] image = png(300);
        // A loopback server serves the PNG at /logo.png; it is stopped only after share returns,
        // so the image is fetched within share's idle steps.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            share("http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png", R.id.wechatmoment);
        } finally {
            server.stop(0);
        }
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.scene);
        assertEquals(150, BitmapFactory.decodeByteArray(sent.message.thumbData, 0, sent.message.thumbData.length).getWidth());

        // a content page shares through the share button of its title bar
        main = Pages.open(WebContentActivity.class, new Intent().putExtra("url", "mcar/7"));
        share("", R.id.wechat);
        assertNull(sent.message.thumbData);
        assertEquals("Car 7", sent.message.title);
    }
}
