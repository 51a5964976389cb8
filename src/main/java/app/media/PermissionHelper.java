/*
 * Requests runtime permissions through the PermissionManager singleton. requestPermission asks for
 * one entry of permissions at a time. Its SinglePermissionCallback, wrapped in
 * PermissionDialogCallback, can chain to the next index, so starting at 0 walks the array in
 * order. requestCameraPermission is a separate one-off request that records a grant on
 * MyApplication; on denial it shows an alert whose buttons use GoToSettingsListener and
 * PermissionDeniedToastListener.
 */
package app.media;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import net.galnorex.gwl.app.MyApplication;

import app.callback.PermissionListener;
import app.entity.PermissionState;
import app.permission.PermissionDialogCallback;
import app.permission.PermissionManager;
import app.request.PermissionRequest;

public final class PermissionHelper {
    /**
     * Order matters, because the chain requests these one after another by index.
     */
    public static String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,//读
            Manifest.permission.RECORD_AUDIO,//录音
    };
    
    public static void requestCameraPermission() {
        PermissionManager.getInstance().requestPermissions(new PermissionRequest(new String[]{"android.permission.CAMERA"}), new app.callback.PermissionCallback() {
            @Override
            public void applyPermissionState(PermissionState[] groupResults) {
                // Sets the flag without looking at groupResults.
                MyApplication.instance.cameraPermissionGranted = true;
            }
            
            @Override
            public void showPermissionDialog(PermissionState[] groupResults) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < groupResults.length; i++) {
                    builder.append(groupResults[i].getDescription());
                    if (i != groupResults.length - 1) {
                        builder.append(",");
                    }
                }
                AlertDialog dialog = new AlertDialog.Builder(BaseWebActivity.current)
                        .setTitle("提示")
                        .setMessage(builder + " 未授权，请前往设置－>权限管理，打开权限")
                        .setPositiveButton("去设置", new GoToSettingsListener())
                        .setNegativeButton("取消", new PermissionDeniedToastListener())
                        .create();
                // The alert is shown only while the current activity is not finishing.
                if (!BaseWebActivity.current.isFinishing()) {
                    dialog.show();
                }
            }
        });
    }
    
    /**
     * index must be from 0 to 4, or the array access throws.
     */
    public static void requestPermission(int index) {
        PermissionManager.getInstance().requestPermissions(new PermissionRequest(new String[]{permissions[index]}), new PermissionDialogCallback(new SinglePermissionCallback(index)));
    }
    
    public static final class SinglePermissionCallback implements app.callback.PermissionRequester {
        public final int index;
        
        SinglePermissionCallback(int index) {
            this.index = index;
        }
        
        public void requestNextPermission() {
            // The chain stops after the last entry: index 4 gives 5, which is not below the length
            // of 5, so nothing is posted. Below Android M nothing chains at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && index + 1 < permissions.length) {
                // Posting to the main looper defers the next request until the current callback
                // has returned, and runs it on the main thread whatever thread calls this.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        PermissionHelper.requestPermission(index + 1);
                    }
                });
            }
        }
    }
    
    public static final class GoToSettingsListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PermissionManager.getInstance().attachListener(new BackToUsedCarCallbackNested());
        }
        
        public static final class BackToUsedCarCallbackNested implements PermissionListener {
            @Override
            public void onBackFromSettings() {
                Toast.makeText(BaseWebActivity.current, "返回二手车流通", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    public static final class PermissionDeniedToastListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Toast.makeText(BaseWebActivity.current, "授权失败", Toast.LENGTH_LONG).show();
        }
    }
}
