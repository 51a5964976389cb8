/*
 * Holds the VIN screen's folder, which is read from MyApplication.instance when this class first
 * loads, so the application must already be running at that point.
 */
package config;

import net.galnorex.gwl.app.MyApplication;

public class VinConfig {
    /** The folder of the VIN screen's files. */
    public static String dirPath = MyApplication.instance.getStorageDir();

    /** The engine's codes come without descriptions, so every code reads as unknown. */
    public static String getErrorInfo(int code) {
        return "未知错误！";
    }
}
