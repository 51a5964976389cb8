/*
 * Stand-in for the closed face-liveness SDK, which is not served anywhere. It does no face
 * analysis and checks or fakes no licence; see LivenessStrategyModule for what it answers.
 */
package com.baidu.idl.face.platform;

import java.util.ArrayList;
import java.util.List;

public class FaceConfig {
    public boolean isSound = true;
    public int livenessRandomCount;

    private List<LivenessTypeEnum> livenessTypeList = new ArrayList<LivenessTypeEnum>();
    private boolean livenessRandom;
    private float blurnessValue;
    private float brightnessValue;
    private int cropFaceValue;
    private int headPitchValue;
    private int headRollValue;
    private int headYawValue;
    private int minFaceSize;
    private float notFaceValue;
    private float occlusionValue;
    private boolean checkFaceQuality;

    public List<LivenessTypeEnum> getLivenessTypeList() {
        return livenessTypeList;
    }

    public void setLivenessTypeList(List<LivenessTypeEnum> livenessTypeList) {
        this.livenessTypeList = livenessTypeList;
    }

    public void setLivenessRandom(boolean livenessRandom) {
        this.livenessRandom = livenessRandom;
    }

    public void setBlurnessValue(float blurnessValue) {
        this.blurnessValue = blurnessValue;
    }

    public void setBrightnessValue(float brightnessValue) {
        this.brightnessValue = brightnessValue;
    }

    public void setCropFaceValue(int cropFaceValue) {
        this.cropFaceValue = cropFaceValue;
    }

    public int getCropFaceValue() {
        return cropFaceValue;
    }

    public void setHeadPitchValue(int headPitchValue) {
        this.headPitchValue = headPitchValue;
    }

    public void setHeadRollValue(int headRollValue) {
        this.headRollValue = headRollValue;
    }

    public void setHeadYawValue(int headYawValue) {
        this.headYawValue = headYawValue;
    }

    public void setMinFaceSize(int minFaceSize) {
        this.minFaceSize = minFaceSize;
    }

    public void setNotFaceValue(float notFaceValue) {
        this.notFaceValue = notFaceValue;
    }

    public void setOcclusionValue(float occlusionValue) {
        this.occlusionValue = occlusionValue;
    }

    public void setCheckFaceQuality(boolean checkFaceQuality) {
        this.checkFaceQuality = checkFaceQuality;
    }

    public void setSound(boolean isSound) {
        this.isSound = isSound;
    }
}
