/*
 * Returns the simple class name of CameraRecordConstants as a string.
 */
package camerarecord;

final class TagSource {

    static String get() {
        return CameraRecordConstants.class.getSimpleName();
    }
}
