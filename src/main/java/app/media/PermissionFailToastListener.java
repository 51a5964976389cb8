/*
 * Dialog click handler that shows a long toast with a fixed message on BaseWebActivity.current.
 */
package app.media;

import android.content.DialogInterface;
import android.widget.Toast;

public final class PermissionFailToastListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(BaseWebActivity.current, "授权失败", Toast.LENGTH_LONG).show();
    }
}
