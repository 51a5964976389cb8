/*
 * Shades everything above and below a horizontal band of rectHeight pixels that the user drags
 * vertically. Its host must be CutPicActivity, because every limit comes from that activity's
 * getCutViewHeight and getDisplayedHeight. topMargin is half the gap between the view height and
 * the displayed image height, and together with bottomLimit it bounds the band during drags.
 * getCutHeight clamps cutTop again and returns the band's top relative to the image top.
 */
package net.galnorex.gwl.app.photo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import net.galnorex.gwl.app.R;

public class CutPicView extends View {

    public Paint backgroundPaint;
    public Point screenSize;
    public int rectHeight;
    public int cutTop;
    public int viewWidth;
    public float lastTouchY;

    public int topMargin;
    /**
     * It starts as the screen height, which the code treats as not yet set.
     */
    public int bottomLimit;

    public int getCutHeight() {
        topMargin = (((CutPicActivity)getContext()).getCutViewHeight() - ((CutPicActivity)getContext()).getDisplayedHeight()) / 2;
        int available;
        if(bottomLimit == screenSize.y) {    //未初始化bottomLimit，此时CutPicView的高度与获取bottomLimit的时刻可能不一样
            try{
                bottomLimit = ((CutPicActivity)getContext()).getCutViewHeight() - topMargin;
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        // bottomLimit then becomes the displayed height, and cutTop is clamped between topMargin
        // and topMargin + available - rectHeight. For example, topMargin 100, available 810 and
        // rectHeight 810 pin cutTop at 100, so the method returns 0.
        available = ((CutPicActivity)getContext()).getDisplayedHeight();
        bottomLimit = available;

        if(cutTop < topMargin){     //尝试获值位置之前变更到上边界之上
            cutTop = topMargin;
        }
        if(cutTop + rectHeight > available + topMargin){
            cutTop = available - rectHeight + topMargin;
        }
        return cutTop - topMargin;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        topMargin = (((CutPicActivity)getContext()).getCutViewHeight() - ((CutPicActivity)getContext()).getDisplayedHeight()) / 2;

        // Down and up only record the touch y, so the next move measures from there.
        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP){
            lastTouchY = event.getY();

            if(bottomLimit == screenSize.y) {    //未初始化bottomLimit，此时CutPicView的高度与获取bottomLimit的时刻可能不一样
                try{
                    bottomLimit = ((CutPicActivity)getContext()).getCutViewHeight() - topMargin;
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_MOVE){
            float currentY = event.getY();
            // offset is positive when the finger moves up; e.g. going from y 500 to 480 gives 20,
            // and cutTop drops by 20, moving the band up.
            int offset = (int) (lastTouchY - currentY);
            cutTop -= offset;
            if(cutTop < topMargin){
                cutTop = topMargin;
            }
            // The bottom clamp treats bottomLimit as an absolute y, so the band's lower edge stops
            // there.
            if(cutTop + rectHeight > bottomLimit){
                cutTop = bottomLimit - rectHeight;
            }

            lastTouchY = currentY;
            invalidate();
        }

        // Returning true keeps move events coming for the rest of the gesture.
        return true;
    }

    public CutPicView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout-editor preview skips screen and resource setup, and onDraw then draws
        // nothing.
        if(isInEditMode()){
            return;
        }

        screenSize = new Point();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
        bottomLimit = screenSize.y;
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Resources resource = getResources();
        int backgroundColor = resource.getColor(R.color.cutview_background);
        viewWidth = screenSize.x;
        // The default band is 4:3 across the screen width, e.g. 1080 * 600 / 800 = 810 px,
        // starting 300 px down.
        rectHeight = viewWidth * 600 / 800;
        cutTop = 300;
        backgroundPaint.setColor(backgroundColor);

        viewWidth = screenSize.x;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isInEditMode()){
            return;
        }

        // Two rectangles shade above the band and from its bottom to the screen height; the band
        // itself is left unpainted.
        canvas.drawRect(0, 0, viewWidth, cutTop, backgroundPaint);
        canvas.drawRect(0, cutTop + rectHeight, viewWidth, screenSize.y, backgroundPaint);
    }

    public void setRectHeight(int height){
        // The view repaints at once, but cutTop is not re-clamped for the new height until the
        // next move or getCutHeight call.
        rectHeight = height;
        invalidate();
    }

}
