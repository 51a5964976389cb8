/*
 * Empties the app's internal cache folder, or its external cache folder, by recursive deletion.
 * When there is no external cache folder, nothing is deleted.
 */
package app.sync;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

public final class CacheCleaner {
    public static Toast toast;

    public static void clearCache(Context context) {
        deleteFiles(context.getCacheDir().getPath());
    }

    public static void clearData(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir != null) {
            deleteFiles(dir.getPath());
        }
    }

    /** Deletes what the folder holds, sub-folders included; a null or missing folder is left alone. */
    public static void deleteFiles(String dirPath) {
        File[] files = dirPath == null ? null : new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Children are deleted first because File.delete fails on a non-empty folder;
                // sub-folders are then removed, but the starting folder stays, and failed deletes
                // are ignored.
                deleteFiles(f.getPath());
            }
            f.delete();
        }
    }
}
