/*
 * Inflates the share layout into a full-width, focusable popup and wires both target buttons to
 * the single listener the caller passes. When the popup is dismissed, full window opacity is
 * restored.
 */
package app.share;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import net.galnorex.gwl.app.R;

/**
 * The bottom popup that offers the two WeChat targets; the activity's window is dimmed while it
 * shows.
 */
public class SharePopup extends PopupWindow {

    /**
     * Both buttons share the listener, so it must tell them apart by view id.
     */
    public SharePopup(final Activity activity, View.OnClickListener listener) {
        super(activity.getLayoutInflater().inflate(R.layout.share_popup, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        View view = getContentView();
        view.findViewById(R.id.wechat).setOnClickListener(listener);
        view.findViewById(R.id.wechatmoment).setOnClickListener(listener);
        // A tap outside the popup dismisses it, which also runs the dismiss listener below.
        setOutsideTouchable(true);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(activity, 1f);
            }
        });
    }

    /**
     * Sets the alpha of the whole activity window, where 1f is fully opaque; nothing here lowers
     * it, so the caller does that when showing the popup.
     */
    public void setBackgroundAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }
}
