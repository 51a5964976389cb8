/*
 * Camera preview surface that opens the first camera whose facing matches the integer in the
 * view's tag once its surface exists, and attaches the preview to it. When the surface changes, it
 * sets the viewfinder's frame rectangle, configures the camera through CameraConfigurator and
 * starts preview with autofocus. Destroying the surface releases the camera. Once setPreviewSize
 * supplies dimensions, onMeasure shrinks one side so the view keeps the preview's aspect ratio.
 */
package net.galnorex.gwl.app;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import app.camera.CameraConfigurator;

import net.galnorex.gwl.app.barcode.ViewfinderView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    public int previewWidth = 0;

    public int previewHeight = 0;

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // camera stays null when no device has the requested facing.
        Camera result = null;
        int i = 0;
        while (true) {
            if (i >= Camera.getNumberOfCameras()) {
                break;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                result = Camera.open(i);
                break;
            }
            i++;
        }
        this.camera = result;
        if (result == null) {
            return;
        }

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public SurfaceHolder surfaceHolder;

    public Camera camera;

    public int cameraFacing;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tag set on this view must be an integer string; it is matched against
        // Camera.CameraInfo.facing.
        cameraFacing = Integer.parseInt(this.getTag().toString());
        surfaceHolder = this.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public final void setPreviewSize(int width, int height) {
        if (width < 0 || height < 0) throw new IllegalArgumentException("Size cannot be negative.");
        // Only the first non-zero size is kept and later calls are ignored; passing a zero leaves
        // the size unset.
        if (previewWidth == 0 || previewHeight == 0) {
            previewWidth = width;
            previewHeight = height;
            requestLayout();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (previewWidth == 0 || previewHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }

        // Example: a 1080x1920 spec with a 1280x720 preview would need width 3413 at full height,
        // which exceeds 1080, so height becomes 1080*720/1280 = 607 and the view measures
        // 1080x607.
        if (width < height * previewWidth / previewHeight) {
            int optimizedHeight = width * previewHeight / previewWidth;
            setMeasuredDimension(width, optimizedHeight);
        } else {
            int optimizedWidth = height * previewWidth / previewHeight;
            setMeasuredDimension(optimizedWidth, height);
        }
    }

    public ViewfinderView viewfinder;

    public void setViewfinder(ViewfinderView viewfinder) {
        this.viewfinder = viewfinder;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            if (surfaceHolder.getSurface() == null) return;
            camera.stopPreview();

            // Set the width and height of the frame here:
            Rect rect = new Rect(width / 6, height / 7, width / 6 + width * 2 / 3, height * 6 / 7);
            // The frame spans the middle two thirds horizontally and runs from one seventh to six
            // sevenths vertically; for 1080x1920 that is (180, 274) to (900, 1645).
            viewfinder.setFrameRect(rect);
        } catch (Exception e) {
        }
        // Runs even if the first block threw, so the preview is reattached, reconfigured for the
        // new size and restarted.
        try {
            camera.setPreviewDisplay(surfaceHolder);

            CameraConfigurator.configure(this, camera, width, height);
            camera.startPreview();
            camera.autoFocus(null);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (camera != null) {
                camera.release();
            }
        } catch (Exception e) {
        }
    }

}
