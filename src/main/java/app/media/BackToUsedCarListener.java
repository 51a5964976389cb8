package app.media;

import android.content.DialogInterface;
import android.widget.Toast;

public final class BackToUsedCarListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        p0.d_2.c().d(new BackToUsedCarCallback());
    }
    
    public static final class BackToUsedCarCallback implements r0.d_2 {
        @Override
        public void a() {
            Toast.makeText(BaseWebActivity.current, "返回二手车流通", Toast.LENGTH_LONG).show();
        }
    }
}
