/*
 * Stand-in for the closed face-liveness SDK, which is not served anywhere. It does no face
 * analysis and checks or fakes no licence; see LivenessStrategyModule for what it answers.
 */
package com.baidu.idl.facesdk;

/** The stand-in has no face detector, so it tracks no faces. */
public class FaceTracker {
    public enum ActionType {
        RECOGNIZE
    }

    public void clearTrackedFaces() {
    }

    /** Returns the number of faces found in the image: none. */
    public int prepare_data_for_verify(int[] argb, int height, int width, int imgType, int action) {
        return 0;
    }

    public FaceInfo[] get_TrackedFaceInfo() {
        return null;
    }
}
