/*
 * Draws the dimmed border around a scan frame and an outline around the frame. An explicit
 * frameRect takes precedence; otherwise the frame comes from the camera manager.
 */
package net.galnorex.gwl.app.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.barcode.camera.CameraManager2;

/**
 * Dims everything outside the scan frame and outlines the frame.
 */
public final class ViewfinderView extends View {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public CameraManager2 cameraManager;
    public Rect frameRect;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager2 cameraManager) {
        this.cameraManager = cameraManager;
        // postInvalidate lets these setters be called from any thread.
        postInvalidate();
    }

    public void setFrameRect(Rect frameRect) {
        this.frameRect = frameRect;
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Rect frame = frameRect;
        if (frame == null && cameraManager != null) {
            frame = cameraManager.getFramingRect();
        }
        // When no frame is available yet, the view skips drawing and tries again every 100 ms.
        if (frame == null) {
            postInvalidateDelayed(100L);
            return;
        }
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // The top and bottom strips span the full width, while the side strips cover only the
        // frame's height, so the four strips never overlap.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        // The style is reset on every draw because the same Paint draws both the fill and the
        // outline.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(Color.GREEN);
        canvas.drawRect(frame, paint);
    }
}
