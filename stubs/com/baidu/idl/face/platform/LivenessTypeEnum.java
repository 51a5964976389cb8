/*
 * Stand-in for the closed face-liveness SDK, which is not served anywhere. It does no face
 * analysis and checks or fakes no licence; see LivenessStrategyModule for what it answers.
 */
package com.baidu.idl.face.platform;

public enum LivenessTypeEnum {
    Mouth,
    Eye,
    HeadUp,
    HeadDown,
    HeadLeft,
    HeadRight
}
