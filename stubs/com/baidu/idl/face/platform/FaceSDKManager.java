/*
 * Stand-in for the closed face-liveness SDK, which is not served anywhere. It does no face
 * analysis and checks or fakes no licence; see LivenessStrategyModule for what it answers.
 */
package com.baidu.idl.face.platform;

import android.content.Context;

import com.baidu.idl.facesdk.FaceTracker;

public class FaceSDKManager {
    private static FaceSDKManager instance;

    private FaceConfig faceConfig;
    private FaceTracker faceTracker;

    public static synchronized FaceSDKManager getInstance() {
        if (instance == null) {
            instance = new FaceSDKManager();
        }
        return instance;
    }

    /** Keeps the config that getFaceConfig already handed out. */
    public void initialize(Context context, String licenseId, String licenseFileName) {
    }

    public FaceConfig getFaceConfig() {
        if (faceConfig == null) {
            faceConfig = new FaceConfig();
        }
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }

    public ILivenessStrategy getLivenessStrategyModule() {
        return new LivenessStrategyModule(getFaceConfig());
    }

    public FaceTracker getFaceTracker() {
        if (faceTracker == null) {
            faceTracker = new FaceTracker();
        }
        return faceTracker;
    }
}
