/*
 * On a dialog click, registers a PermissionListener with the PermissionManager singleton. When
 * that listener is told the user has come back from settings, it shows a long toast with a fixed
 * message on BaseWebActivity.current.
 */
package app.media;

import android.content.DialogInterface;
import android.widget.Toast;

import app.callback.PermissionListener;
import app.permission.PermissionManager;

public final class BackToUsedCarListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        PermissionManager.getInstance().attachListener(new BackToUsedCarCallback());
    }
    
    public static final class BackToUsedCarCallback implements PermissionListener {
        @Override
        public void onBackFromSettings() {
            Toast.makeText(BaseWebActivity.current, "返回二手车流通", Toast.LENGTH_LONG).show();
        }
    }
}
