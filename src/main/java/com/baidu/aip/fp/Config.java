/*
 * Static holders for a licence id and a file name; nothing here sets them, so they start null.
 */
package com.baidu.aip.fp;

/**
 * The licence the face SDK is initialised with. None is held: the stand-in SDK checks none.
 */
public class Config {
    public static String licenseID;
    public static String licenseFileName;
}
