/*
 * Draws four dim strips around a recognition frame and a green outline around the frame itself.
 * The frame's shape depends on isVertical, and setIsVertical changes that flag and triggers a
 * redraw.
 */
package com.minovel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dims the screen around the recognition frame and outlines it. The frame is where VinCameraView's
 * region of interest shows on a portrait screen: a full-width band for vertical recognition, an
 * upright band for horizontal recognition.
 */
public class VinScanRectView extends View {
    private final Paint maskPaint = new Paint();
    private final Paint framePaint = new Paint();
    private boolean isVertical = true;

    public VinScanRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(0x99000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
        framePaint.setColor(Color.GREEN);
    }

    public void setIsVertical(boolean isVertical) {
        this.isVertical = isVertical;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // In vertical mode the frame spans the full width and runs from 37% to 51% of the height.
        // In horizontal mode it runs from 40% to 60% of the width and from 12% to 82% of the
        // height. For a 1080x1920 view the vertical frame is (0, 710, 1080, 979).
        Rect frame = isVertical
                ? new Rect(0, (int) (height * 0.37), width, (int) (height * 0.51))
                : new Rect((int) (width * 0.4), (int) (height * 0.12), (int) (width * 0.6), (int) (height * 0.82));
        // The top and bottom strips span the full width, while the side strips cover only the
        // frame's height, so no area is dimmed twice.
        canvas.drawRect(0, 0, width, frame.top, maskPaint);
        canvas.drawRect(0, frame.bottom, width, height, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, maskPaint);
        canvas.drawRect(frame, framePaint);
    }
}
