/*
 * A view that draws a translucent dark mask with a circular hole, plus a ring around the hole.
 * roundRect places the circle using the view's own width and height. getPreviewDetectRect runs the
 * same computation on the preview frame's size, so the screen circle and the detection area keep
 * the same proportions. processDrawState switches the ring color between green and red and asks
 * for a redraw.
 */
package com.baidu.idl.face.platform.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Dims the screen around the face circle and rings it: green while the face is fine, red on a
 * warning. getPreviewDetectRect gives the same circle in the turned preview frame.
 */
public class FaceDetectRoundView extends View {
    /**
     * Both values are ratios of the width or height, so one formula serves both the view size and
     * the preview size.
     */
    private static final float RADIUS_RATIO = 0.33f;
    private static final float CENTER_Y_RATIO = 0.4f;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private final Path maskPath = new Path();

    public FaceDetectRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(8);
        ringPaint.setColor(Color.GREEN);
        maskPaint.setColor(0x99000000);
    }

    public Rect getFaceRoundRect() {
        return roundRect(getWidth(), getHeight());
    }

    public void processDrawState(boolean warning) {
        ringPaint.setColor(warning ? Color.RED : Color.GREEN);
        invalidate();
    }

    /**
     * displayWidth is the screen width; previewWidth x previewHeight is the turned (portrait)
     * preview frame.
     */
    public static Rect getPreviewDetectRect(int displayWidth, int previewWidth, int previewHeight) {
        return roundRect(previewWidth, previewHeight);
    }

    private static Rect roundRect(int width, int height) {
        // Example: a 1080x1920 view gives a radius of 356, a centre of (540, 768) and the rect
        // (184, 412, 896, 1124).
        int radius = (int) (width * RADIUS_RATIO);
        int centerX = width / 2;
        int centerY = (int) (height * CENTER_Y_RATIO);
        return new Rect(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = getFaceRoundRect();
        maskPath.reset();
        // EVEN_ODD makes the circle, which sits inside the full-view rectangle, act as a hole, so
        // the mask covers only the area outside it. The path is reset every frame so that shapes
        // from earlier frames do not pile up.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        maskPath.addCircle(rect.exactCenterX(), rect.exactCenterY(), rect.width() / 2f, Path.Direction.CW);
        canvas.drawPath(maskPath, maskPaint);
        // The ring is drawn after the mask so that it sits on top, centred on the same hole.
        canvas.drawCircle(rect.exactCenterX(), rect.exactCenterY(), rect.width() / 2f, ringPaint);
    }
}
