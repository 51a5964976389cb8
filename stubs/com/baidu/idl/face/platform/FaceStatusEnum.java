/*
 * Stand-in for the closed face-liveness SDK, which is not served anywhere. It does no face
 * analysis and checks or fakes no licence; see LivenessStrategyModule for what it answers.
 */
package com.baidu.idl.face.platform;

/**
 * The real enum has many more states, such as Detect_NoFace, that this one lacks.
 */
public enum FaceStatusEnum {
    OK,
    Detect_PitchOutOfUpMaxRange,
    Detect_PitchOutOfDownMaxRange,
    Detect_PitchOutOfLeftMaxRange,
    Detect_PitchOutOfRightMaxRange,
    Detect_DataNotReady,
    Liveness_OK,
    Liveness_Completion,
    Liveness_Eye,
    Liveness_Mouth,
    Liveness_HeadUp,
    Liveness_HeadDown,
    Liveness_HeadLeft,
    Liveness_HeadRight,
    Liveness_HeadLeftRight,
    Error_DetectTimeout,
    Error_LivenessTimeout,
    Error_Timeout
}
