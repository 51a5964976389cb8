/*
 * Chooses and applies the camera preview and picture sizes, display orientation, focus,
 * stabilization, metering and JPEG output for a camera shown in a CameraPreview. The preview size
 * is chosen first, because the picture size is matched to its aspect ratio. Both sizes go to the
 * camera in one setParameters call before the on-screen preview is sized. Focus and quality
 * settings are then added to the same Parameters object and pushed in a second setParameters call
 * whose failure is ignored, so a device that rejects them keeps the sizes already applied.
 */
package app.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.galnorex.gwl.app.CameraPreview;

@TargetApi(15)
public final class CameraConfigurator {

	/**
	 * ScrW and ScrH set a second bound on the preview size besides the display size; their order
	 * does not matter, since only their larger and smaller values are used.
	 */
	public static void configure(CameraPreview preview, Camera camera, int ScrW, int ScrH) {
	  Camera.Parameters parameters = camera.getParameters();
	  Display display = ((WindowManager) preview.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	  Point theScreenResolution = new Point();
	  display.getSize(theScreenResolution);

	  //预览图尺寸
	  Point cameraResolution = null;
	  List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
	  if (supportedPreviewSizes != null) {
		List<Camera.Size> sizes = new ArrayList<Camera.Size>(supportedPreviewSizes);
		// PreviewSizeComparator puts larger pixel counts first, so the first size that passes both
		// bounds below is the largest one that fits.
		Collections.sort(sizes, new PreviewSizeComparator());
		// Width is compared to the longer side and height to the shorter side. For a 1080x1920
		// display with ScrW/ScrH of 720x1280, 1920x1080 is skipped and 1280x720 is taken.
		int maxScreenDimension = theScreenResolution.x > theScreenResolution.y ? theScreenResolution.x : theScreenResolution.y;
		int minScreenDimension = theScreenResolution.x > theScreenResolution.y ? theScreenResolution.y : theScreenResolution.x;
		int maxScrDimension = ScrW > ScrH ? ScrW : ScrH;
		int minScrDimension = ScrW > ScrH ? ScrH : ScrW;
		// 取出不超过屏幕及给定尺寸的最大预览尺寸
		for (Camera.Size s : sizes) {
		  int width = s.width;
		  int height = s.height;
		  if (width > maxScreenDimension || height > minScreenDimension) {
			continue;
		  }
		  if (width > maxScrDimension || height > minScrDimension) {
              continue;
          }
		  cameraResolution = new Point(width, height);
		  break;
		}
		// If no size fits, the largest supported size is used; only an empty list falls back to
		// the camera's current preview size.
		if (cameraResolution == null) {
		  if (sizes.isEmpty()) {
		    Camera.Size defaultsysPreviewSize = parameters.getPreviewSize();
		    if (defaultsysPreviewSize == null) {
			  throw new IllegalStateException("Parameters contained no preview size!");
		    }
		    cameraResolution = new Point(defaultsysPreviewSize.width, defaultsysPreviewSize.height);
		  } else {
            Camera.Size size = sizes.get(0);
            cameraResolution = new Point(size.width, size.height);
          }
		}
	  }
	  else {
		  Camera.Size defaultsysPreviewSize = parameters.getPreviewSize();
		  if (defaultsysPreviewSize == null) {
			throw new IllegalStateException("Parameters contained no preview size!");
		  }
		  cameraResolution = new Point(defaultsysPreviewSize.width, defaultsysPreviewSize.height);
	  }
	  cameraResolution.toString();
	  
	  parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
	  //图片尺寸
      Point picResolution = null;
	  List<Camera.Size> sysPictureSizes = parameters.getSupportedPictureSizes();
	  if(sysPictureSizes != null)
	  {
	      ArrayList<Camera.Size> picSizes = new ArrayList<>(sysPictureSizes);
	      // The list is sorted largest first, so the first match below is the largest picture size
	      // with the preview's ratio.
	      Collections.sort(picSizes, new PictureSizeComparator());
	      // 取出与预览图比例相同的图片尺寸
	      double previewRatio = cameraResolution.x * 1000 / cameraResolution.y;
	      for(Camera.Size s : picSizes) {
	          double picRatio = s.width * 1000 / s.height;
	          if(Math.abs(previewRatio  - picRatio) < 1.0) 
	          {
	              picResolution = new Point(s.width, s.height);
	              break;
	          }
	      }
	      // With no ratio match the largest picture size is taken, or the current one if the list
	      // is empty.
	      if(picResolution == null) {
	          if (picSizes.isEmpty()) {
	            Camera.Size defaultPictureSize = parameters.getPictureSize();
	            if (defaultPictureSize == null) {
	              throw new IllegalStateException("Parameters contained no preview size!");
	            }
	            picResolution = new Point(defaultPictureSize.width, defaultPictureSize.height);
	          } else {
	            Camera.Size size = picSizes.get(0);
	            picResolution = new Point(size.width, size.height);
	          }
	      }
	  }
	  else {
	      Camera.Size defaultPictureSize = parameters.getPictureSize();
    	  if (defaultPictureSize == null) {
            throw new IllegalStateException("Parameters contained no preview size!");
          }
    	  picResolution = new Point(defaultPictureSize.width, defaultPictureSize.height);
	  }
      parameters.setPictureSize(picResolution.x, picResolution.y);
	  int pw = parameters.getPictureSize().width;
	  int ph = parameters.getPictureSize().height;
	  camera.setParameters(parameters);
	  int w,h;
	  // In portrait the display is rotated 90 degrees and width and height are swapped, so the
	  // preview view gets the size as it appears on screen.
	  if (preview.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        w = cameraResolution.x;
        h = cameraResolution.y;
	  } else {
          camera.setDisplayOrientation(90);
          w = cameraResolution.y;
          h = cameraResolution.x;
	  }
	  preview.setPreviewSize(w, h);
	  
	  // 设置聚焦模式
      int maxDetectedFaceCount = parameters.getMaxNumDetectedFaces();
      Collection<String> supportedFocusModes = parameters.getSupportedFocusModes();
      // The modes are listed in order of preference. The first one the camera supports is used,
      // and if none is supported the focus mode stays as it was.
      String[] FOCUS_MODES = new String[] {
          Camera.Parameters.FOCUS_MODE_AUTO,
          Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
          Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
          Camera.Parameters.FOCUS_MODE_EDOF};
      String focusMode = null;
      if (supportedFocusModes != null) {
        for (String desiredFocusMode : FOCUS_MODES) {
          if (supportedFocusModes.contains(desiredFocusMode)) {
            focusMode = desiredFocusMode;
            break;
          }
        }
      }
      if (focusMode != null) {
        parameters.setFocusMode(focusMode);
      }
      // 聚焦功能
      try {
          // Any Throwable from these optional features is swallowed. A failure skips the remaining
          // steps in this block but not the JPEG settings after it.
          if (parameters.isVideoStabilizationSupported() && !parameters.getVideoStabilization()) {
            parameters.setVideoStabilization(true);
          }
          if (parameters.getMaxNumFocusAreas() > 0) {
            
            // Camera area coordinates run from -1000 to 1000 on each axis, so this rectangle is a
            // centered region spanning 40 percent of the frame in each direction, with weight 100.
            List<Camera.Area> FOCUS_AREA_LIST = Collections.singletonList(new Camera.Area(new Rect(-400, -400, 400, 400), 100));
            toAreaString(FOCUS_AREA_LIST);
            parameters.setFocusAreas(FOCUS_AREA_LIST);
          }
          if (parameters.getMaxNumMeteringAreas() > 0) {
            List<Camera.Area> METERING_AREA_LIST = Collections.singletonList(new Camera.Area(new Rect(-400, -400, 400, 400), 100));
            toAreaString(METERING_AREA_LIST);
            parameters.setMeteringAreas(METERING_AREA_LIST);
          }
      } catch (Throwable ignored) {
      }
      parameters.setPictureFormat(ImageFormat.JPEG);
      // 100 is the top of the 1 to 100 scale this parameter key takes.
      parameters.set("jpeg-quality", 100);
      try { camera.setParameters(parameters); } catch (RuntimeException ignored) { }
	  }
      /**
       * Formats each area as its rect, a colon and its weight, each followed by a space. Returns
       * null for null input and an empty string when there are no areas.
       */
      public static String toAreaString(Iterable<Camera.Area> areas) {
        if (areas == null) {
          return null;
        }
        StringBuilder result = new StringBuilder();
        for (Camera.Area area : areas) {
          result.append(area.rect).append(':').append(area.weight).append(' ');
        }
        return result.toString();
      }
	}
