/*
 * Permission callback. A grant sets MyApplication.instance.storageGranted. A denial shows an alert
 * on BaseWebActivity.current that lists the denied groups, with buttons handled by
 * GoToSettingsClickListener and PermissionDenyListener. GoToSettingsClickListener gives
 * PermissionManager a listener that shows a toast when the user returns from settings.
 */
package app.media;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import net.galnorex.gwl.app.MyApplication;

import app.callback.PermissionListener;
import app.entity.PermissionState;
import app.permission.PermissionManager;

public final class PermissionCallback implements app.callback.PermissionCallback {
    @Override
    public void applyPermissionState(PermissionState[] groupResults) {
        // Sets the flag without looking at groupResults.
        MyApplication.instance.storageGranted = true;
    }
    
    @Override
    public void showPermissionDialog(PermissionState[] groupResults) {
        StringBuilder builder = new StringBuilder();
        // Joins the descriptions with commas and no spaces, so groups A and B give "A,B", followed
        // by the fixed message.
        for (int i = 0; i < groupResults.length; i++) {
            builder.append(groupResults[i].getDescription());
            if (i != groupResults.length - 1) {
                builder.append(",");
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(BaseWebActivity.current)
                .setTitle("提示")
                .setMessage(builder + "未授权，请前往设置－>权限管理，打开权限")
                .setPositiveButton("去设置", new GoToSettingsClickListener())
                .setNegativeButton("取消", new PermissionDenyListener())
                .create();
        // The dialog is shown only while the current activity is not finishing.
        if (!BaseWebActivity.current.isFinishing()) {
            dialog.show();
        }
    }
    
    public static final class PermissionDenyListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Toast.makeText(BaseWebActivity.current, "授权失败", Toast.LENGTH_LONG).show();
        }
    }
    
    public static final class GoToSettingsClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PermissionManager.getInstance().attachListener(new BackToUsedCarCallbackSecond());
        }
        
        public static final class BackToUsedCarCallbackSecond implements PermissionListener {
            @Override
            public void onBackFromSettings() {
                Toast.makeText(BaseWebActivity.current, "返回二手车流通", Toast.LENGTH_LONG).show();
            }
        }
    }
}
