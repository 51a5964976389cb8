/*
 * Handles the agree button of the first-open dialog. It records the agreement in the default
 * shared preferences, clears the application's dialogPending flag and closes the dialog.
 */
package app.camera;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import java.util.Objects;

import net.galnorex.gwl.app.MyApplication;

public final class AgreeClickListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MyApplication app = MyApplication.instance;
        Objects.requireNonNull(app);
        // 记录当前版本已同意
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("firstOpen" + app.versionName, false).commit();
        app.dialogPending = false;
        dialog.cancel();
    }
}
