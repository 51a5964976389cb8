/*
 * getInstance creates one SDK handle per process from the app id in resources and registers it
 * once; later calls ignore their context. share builds a webpage message with a title, a
 * description and an optional thumbnail, picks a chat or the timeline as the scene, and returns
 * sendReq's boolean.
 */
package app.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.galnorex.gwl.app.R;

/**
 * Shares a web page to a WeChat chat or to Moments through the WeChat Open SDK.
 */
public final class WeChatShare {
    private static final int THUMB_SIZE = 150;
    private static WeChatShare instance;
    public IWXAPI api;

    private WeChatShare(Context context) {
        String appId = context.getString(R.string.wx_app_id);
        // The application context is passed, so the singleton doesn't keep the first caller's
        // activity.
        this.api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        this.api.registerApp(appId);
    }

    public static synchronized WeChatShare getInstance(Context context) {
        if (instance == null) {
            instance = new WeChatShare(context);
        }
        return instance;
    }

    public boolean share(boolean toMoments, String url, Bitmap bitmap, String title, String desc) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(page);
        msg.title = title;
        msg.description = desc;
        if (bitmap != null) {
            // The thumbnail is forced to 150x150, so a non-square bitmap is stretched rather than
            // cropped; a null bitmap sends no thumbnail.
            msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current milliseconds make each transaction id distinct from the previous ones.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = toMoments ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        return this.api.sendReq(req);
    }
}
