/*
 * Draws a recording progress bar that fills from the left over totalDuration (30 s) of wall-clock
 * time. setIsStart(true) starts an animation in which each onDraw adds width in proportion to the
 * milliseconds since the previous frame and calls invalidate to request the next one. Reaching the
 * measured width resets the bar to zero and stops it. setIsStart(false) ends the loop, and later
 * draws keep showing the current width.
 */
package net.galnorex.gwl.app.camera2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import net.galnorex.gwl.app.R;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ProgressView extends View {

    public Paint paint;

    public Context context;

    /**
     * 录像的总时长 单位毫秒
     * */
    public float totalDuration = 30000;

    /**
     * 进度条每一毫秒的宽度
     * */
    public float pixelsPerMillis = 0;

    /**
     * 上一帧绘制的时间戳，-1 表示尚未开始计时
     * */
    public long lastFrameTime = -1;

    /**
     * 如果为true 说明当前View在播放进度条动画
     * */
    public boolean running = false;

    /**
     * 当前进程条的宽度
     * */
    public float progressWidth = 0;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        this.context = context;

        // initTime
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // The rate is screen width over duration, e.g. 1080 px / 30000 ms = 0.036 px per ms, so a
        // screen-wide view fills in 30 s; setEachProgressWidth replaces it for another width.
        pixelsPerMillis = dm.widthPixels / (totalDuration * 1.0f);

        this.setBackgroundColor(getResources().getColor(R.color.transparent));

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!running) {
            canvas.drawRect(0, 0, progressWidth, this.getMeasuredHeight(), paint);
            return;
        }

        long lastTime = lastFrameTime;
        long curTime = System.currentTimeMillis();

        //首次进入
        if (lastFrameTime == -1) {
            // The first running frame only records the start time and draws, so elapsed time is
            // measured from this frame, not from the setIsStart call.
            lastFrameTime = curTime;
            canvas.drawRect(0, 0, progressWidth, this.getMeasuredHeight(), paint);
            invalidate();
            return;
        }

        //每一次渲染的增长宽度
        progressWidth += pixelsPerMillis * (curTime - lastTime) * 1.0f;

        // Growth is rate times elapsed time, e.g. 16 ms at 0.036 px/ms adds 0.576 px; the clamp
        // keeps the bar within the view's measured width.
        if (progressWidth > this.getMeasuredWidth()) {
            progressWidth = this.getMeasuredWidth();
        }
        canvas.drawRect(0, 0, progressWidth, this.getMeasuredHeight(), paint);


        if (progressWidth < this.getMeasuredWidth() && running){
            lastFrameTime = System.currentTimeMillis();
            invalidate();
        }else{
            // At full width everything resets (width 0, timer unset, running false), so any later
            // draw paints an empty bar and setIsStart(true) can start again.
            progressWidth = 0;
            lastFrameTime = -1;
            running = false;
        }


    }

    public void setEachProgressWidth(int width){
        // Same formula as the constructor with a caller-given width in pixels, e.g. 720 gives
        // 0.024 px per ms.
        pixelsPerMillis = width / (totalDuration * 1.0f);
    }

    public void setIsStart(boolean isStart){
        // A call with the current value is ignored, so starting while already running does not
        // reset the frame timer.
        if(isStart == running){
            return;
        }

        running = isStart;
        if(running){
            // Clearing the timestamp sends the next onDraw down the first-frame path; the width is
            // kept, so a restart after stopping continues from where the bar was.
            lastFrameTime = -1;
            invalidate();
        }

    }

}
