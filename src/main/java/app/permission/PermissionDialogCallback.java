/*
 * Handles the outcome that PermissionManager reports for a request made through a
 * SinglePermissionCallback. When everything is granted, it sets the MyApplication flag chosen by
 * the requester's index. When something is denied, it builds one of two AlertDialogs on
 * BaseWebActivity.current. Both methods read only the first PermissionState of the array they get.
 * The retry dialog hands the same requester to PermissionRetryListener, and the other dialog wires
 * BackToUsedCarListener and PermissionFailToastListener to its two buttons.
 */
package app.permission;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;

import java.util.Objects;

import net.galnorex.gwl.app.MyApplication;

import app.callback.PermissionCallback;
import app.callback.PermissionRequester;
import app.entity.PermissionState;
import app.media.BaseWebActivity;
import app.media.EmptyDialogClickListener;
import app.media.BackToUsedCarListener;
import app.media.PermissionFailToastListener;
import app.media.PermissionRetryListener;
import app.media.PermissionHelper.SinglePermissionCallback;

/**
 * Records granted permissions on the application. For denials, it shows one of two dialogs on
 * BaseWebActivity.current.
 */
public final class PermissionDialogCallback implements PermissionCallback {
    public final PermissionRequester requester;

    @Override
    public final void applyPermissionState(PermissionState[] permissionStates) {
        // An empty array throws ArrayIndexOutOfBoundsException here; the flag chosen below depends
        // only on the requester's index.
        PermissionState permissionState = permissionStates[0];
        // The requester must be a SinglePermissionCallback, or the cast throws. Values other than
        // 0, 1, 3 and 4 set no flag.
        switch (((SinglePermissionCallback) this.requester).index) {
            case 0:
                MyApplication.instance.defaultPermissionGranted = true;
                break;
            case 1:
                MyApplication.instance.imeiOptional = true;
                break;
            case 3:
                MyApplication.instance.photoPermissionGranted = true;
                break;
            case 4:
                MyApplication.instance.recordPermissionGranted = true;
                break;
        }
    }

    @Override
    public final void showPermissionDialog(PermissionState[] permissionStates) {
        Dialog dialog;
        PermissionState permissionState = permissionStates[0];
        SinglePermissionCallback singleRequester = (SinglePermissionCallback) this.requester;
        Objects.requireNonNull(singleRequester);
        // Bit 2 of the first state's flags selects the retry dialog; when that bit is clear, the
        // settings dialog is built instead.
        if ((permissionState.flags & 2) != 0) {
            // Offer to ask for the permission again
            dialog = new AlertDialog.Builder(BaseWebActivity.current).setTitle("\u63d0\u793a")
                    .setMessage("\u5982\u679c\u60a8\u62d2\u7edd\u6388\u6743\uff0c\u60a8\u5c06\u65e0\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd\uff0c\u8bf7\u70b9\u51fb\u6388\u6743")
                    .setPositiveButton("\u6388\u6743", new PermissionRetryListener(singleRequester))
                    .setNegativeButton("\u53d6\u6d88", new EmptyDialogClickListener())
                    .create();
            // The dialog is already created but is dropped without being shown when the host
            // activity is finishing.
            if (BaseWebActivity.current.isFinishing()) {
                return;
            }
        } else {
            // Send the user to the system settings to grant the permission
            String description = permissionState.getDescription();
            // The message places the state's description both before and after the fixed text, so
            // the description appears twice.
            dialog = new AlertDialog.Builder(BaseWebActivity.current).setTitle("\u63d0\u793a")
                    .setMessage(description
                    + "\u672a\u6388\u6743\uff0c\u8bf7\u524d\u5f80\u8bbe\u7f6e\uff0d>\u6743\u9650\u7ba1\u7406\uff0c\u6253\u5f00"
                    + description + "\u3002").setPositiveButton("\u53bb\u8bbe\u7f6e", new BackToUsedCarListener())
                    .setNegativeButton("\u53d6\u6d88", new PermissionFailToastListener()).create();
            if (BaseWebActivity.current.isFinishing()) {
                return;
            }
        }
        dialog.show();
    }

    public PermissionDialogCallback(PermissionRequester requester) {
        this.requester = requester;
    }
}
