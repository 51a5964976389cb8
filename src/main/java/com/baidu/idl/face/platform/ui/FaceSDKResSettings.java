/*
 * Holds an initializer whose body is empty, so calling it changes nothing.
 */
package com.baidu.idl.face.platform.ui;

public class FaceSDKResSettings {

    /**
     * Would hand the SDK the ids of its tip and sound resources; the stand-in SDK keeps no such
     * table, so there is nothing to hand over.
     */
    public static void initializeResId() {
    }
}
