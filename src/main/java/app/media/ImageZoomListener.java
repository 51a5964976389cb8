/*
 * Touch handler that lets two fingers pinch-zoom an ImageView by editing a Matrix and applying it
 * after each event. mode tracks the gesture: 0 is idle, 1 is set after the first finger goes down,
 * and 2 is set while two fingers are far enough apart to zoom. savedMatrix holds the matrix from
 * the start of the pinch, so each move rescales from that base instead of compounding.
 */
package app.media;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public final class ImageZoomListener implements View.OnTouchListener {
    public Matrix matrix = new Matrix();
    public Matrix savedMatrix = new Matrix();
    public int mode = 0;
    public PointF startPoint = new PointF();
    public PointF midPoint = new PointF();
    public float oldDistance = 1.0f;
    
    
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        ImageView imageView = (ImageView) v;
        String[] actions = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
        String actionName = actions[event.getAction() & MotionEvent.ACTION_MASK];
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Starts from the view's current matrix, so earlier zoom is kept.
                matrix.set(imageView.getImageMatrix());
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                mode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDistance = spacing(event);
                // Fingers closer than 10 pixels are ignored, which keeps the later division by
                // oldDistance away from tiny or zero values.
                if (oldDistance > 10) {
                    savedMatrix.set(matrix);
                    midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mode = 2;
                }
                break;
            case MotionEvent.ACTION_UP:
                mode = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == 2) {
                    float newDistance = spacing(event);
                    if (newDistance > 10) {
                        // Resets to the pinch-start matrix before scaling. For example,
                        // oldDistance 100 and newDistance 150 always give 1.5 times the saved
                        // matrix, centred on the midpoint between the fingers.
                        matrix.set(savedMatrix);
                        float scale = newDistance / oldDistance;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                } else if (mode == 1) {
                    // single-finger drag is not handled
                    return false;
                }
                break;
        }
        // Applied for every event that reaches here, including up and cancel, so the view always
        // shows the last computed matrix.
        imageView.setImageMatrix(matrix);
        return true;
    }
    
    /**
     * Distance between pointers 0 and 1, so the event must carry at least two pointers.
     */
    public final float spacing(MotionEvent event) {
        float spacingX = event.getX(0) - event.getX(1);
        float spacingY = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(spacingX * spacingX + spacingY * spacingY);
    }
}
