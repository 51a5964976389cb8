/*
 * Stand-in for the closed face-liveness SDK, which is not served anywhere. It does no face
 * analysis and checks or fakes no licence; see LivenessStrategyModule for what it answers.
 */
package com.baidu.idl.face.platform;

import java.util.ArrayList;
import java.util.List;

/** The screen's settings; the quality thresholds are taken and not used, as no face is analysed. */
public class FaceConfig {
    public boolean isSound = true;
    public int livenessRandomCount;

    private List<LivenessTypeEnum> livenessTypeList = new ArrayList<LivenessTypeEnum>();
    private int cropFaceValue;

    public List<LivenessTypeEnum> getLivenessTypeList() {
        return livenessTypeList;
    }

    public void setLivenessTypeList(List<LivenessTypeEnum> livenessTypeList) {
        this.livenessTypeList = livenessTypeList;
    }

    /**
     * The flag is dropped here, while the real config keeps it so the SDK asks for the actions in
     * random order.
     */
    public void setLivenessRandom(boolean livenessRandom) {
    }

    public void setBlurnessValue(float blurnessValue) {
    }

    public void setBrightnessValue(float brightnessValue) {
    }

    public void setCropFaceValue(int cropFaceValue) {
        this.cropFaceValue = cropFaceValue;
    }

    public int getCropFaceValue() {
        return cropFaceValue;
    }

    public void setHeadPitchValue(int headPitchValue) {
    }

    public void setHeadRollValue(int headRollValue) {
    }

    public void setHeadYawValue(int headYawValue) {
    }

    public void setMinFaceSize(int minFaceSize) {
    }

    public void setNotFaceValue(float notFaceValue) {
    }

    public void setOcclusionValue(float occlusionValue) {
    }

    public void setCheckFaceQuality(boolean checkFaceQuality) {
    }

    public void setSound(boolean isSound) {
        this.isSound = isSound;
    }
}
