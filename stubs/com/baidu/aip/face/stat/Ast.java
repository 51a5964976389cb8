/*
 * Stand-in for the usage statistics of the closed face-liveness SDK, which is not served anywhere.
 * It collects and uploads nothing.
 */
package com.baidu.aip.face.stat;

import android.content.Context;

public class Ast {
    private static final Ast instance = new Ast();

    public static Ast getInstance() {
        return instance;
    }

    public void init(Context context, String version, String module) {
    }

    public void faceHit() {
    }

    public void immediatelyUpload() {
    }
}
