/*
 * A camera2 capture callback that overrides nothing, so every event gets the base no-op behaviour.
 */
package camerarecord;

import android.hardware.camera2.CameraCaptureSession;

public final class ZoomCaptureCallback extends CameraCaptureSession.CaptureCallback {
}
