/*
 * obtain finds or adds one fragment per activity under a fixed tag, so repeated requests reuse the
 * same instance. Each request stores its listener before starting the system flow. The answer
 * comes back through the fragment's result callbacks, which check the request code and drop the
 * result when no listener is set. Only one listener of each kind is held, so a new request
 * replaces the previous listener.
 */
package app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import app.callback.PermissionListener;
import app.callback.PermissionResultListener;
import app.entity.PermissionState;

/**
 * A headless fragment of the requesting activity: it asks the system for permissions and opens the
 * app's settings page, and reports both outcomes back.
 */
public class PermissionFragmentProvider extends Fragment {
    private static final String TAG = "permission_fragment";
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_SETTINGS = 2;

    private PermissionResultListener resultListener;
    private PermissionListener settingsListener;

    public static PermissionFragmentProvider obtain(Activity activity) {
        // The cast requires a FragmentActivity; any other Activity throws ClassCastException.
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        PermissionFragmentProvider fragment = (PermissionFragmentProvider) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionFragmentProvider();
            // commitNowAllowingStateLoss attaches the fragment synchronously, so
            // requestPermissions or startActivityForResult can be called on it right away, even
            // after state was saved.
            manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        }
        return fragment;
    }

    public void requestPermissions(String[] names, PermissionResultListener listener) {
        this.resultListener = listener;
        requestPermissions(names, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != REQUEST_PERMISSIONS || this.resultListener == null) {
            return;
        }
        PermissionState[] states = new PermissionState[permissions.length];
        // permissions and grantResults are read in step, index by index, into one state each.
        for (int i = 0; i < permissions.length; i++) {
            // The rationale answer is read at result time and stored in the state as flags value
            // 2.
            states[i] = new PermissionState(permissions[i], grantResults[i],
                    shouldShowRequestPermissionRationale(permissions[i]));
        }
        this.resultListener.onPermissionResult(states);
    }

    public void attachListener(PermissionListener listener) {
        this.settingsListener = listener;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getActivity().getPackageName(), null));
        // resultCode and data are ignored: coming back from settings is reported no matter what
        // happened there.
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS && this.settingsListener != null) {
            this.settingsListener.onBackFromSettings();
        }
    }
}
