/*
 * Orders camera sizes by width times height, largest first, with equal areas tied, so a sorted
 * list starts with the biggest picture size.
 */
package app.camera;

import android.hardware.Camera;

import java.util.Comparator;

public final class PictureSizeComparator implements Comparator<Camera.Size> {
  @Override
  @SuppressWarnings("SuspiciousNameCombination")
  public final int compare(Camera.Size a, Camera.Size b) {
	int aPixels = a.height * a.width;
	int bPixels = b.height * b.width;
	if (bPixels < aPixels) {
	  return -1;
	}
	if (bPixels > aPixels) {
	  return 1;
	}
	return 0;
  }
}
