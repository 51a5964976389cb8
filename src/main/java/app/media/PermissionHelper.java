package app.media;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import net.galnorex.gwl.app.MyApplication;

public final class PermissionHelper {
    public static String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,//读
            Manifest.permission.RECORD_AUDIO,//录音
    };
    
    public static void requestCameraPermission() {
        p0.d_2.c().a(new l.b_2(new String[]{"android.permission.CAMERA"}), new r0.b_2() {
            @Override
            public void a(q0.a_2[] groupResults) {
                MyApplication.instance.cameraPermissionGranted = true;
            }
            
            @Override
            public void b(q0.a_2[] groupResults) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < groupResults.length; i++) {
                    builder.append(groupResults[i].a());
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
                if (!BaseWebActivity.current.isFinishing()) {
                    dialog.show();
                }
            }
        });
    }
    
    public static void requestPermission(int k) {
        p0.d_2.c().a(new l.b_2(new String[]{permissions[k]}), new p0.c(new SinglePermissionCallback(k)));
    }
    
    public static final class SinglePermissionCallback implements r0.a_2 {
        public final int index;
        
        SinglePermissionCallback(int index) {
            this.index = index;
        }
        
        @Override
        public void c() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
            p0.d_2.c().d(new BackToUsedCarCallbackNested());
        }
        
        public static final class BackToUsedCarCallbackNested implements r0.d_2 {
            @Override
            public void a() {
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
