/*
 * Process-wide singleton that checks a set of runtime permissions against the top activity from
 * ActivityTracker and reports the outcome to a PermissionCallback. requestPermissions works out
 * each permission's current state. If all are granted, it calls applyPermissionState at once.
 * Otherwise it asks the system through a PermissionRequestCallback run on the main thread or,
 * where runtime requests are unavailable, calls showPermissionDialog with the denied states.
 * runOnMainThread is the shared path that binds an ActivityAction to the top activity and runs it
 * on the main looper.
 */
package app.permission;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import java.util.LinkedList;

import app.callback.ActivityAction;
import app.callback.PermissionCallback;
import app.callback.PermissionListener;
import app.checker.LegacyPermissionChecker;
import app.checker.RuntimePermissionChecker;
import app.entity.PermissionState;
import app.request.PermissionRequest;

public final class PermissionManager {
    public static Application application;
    public static volatile PermissionManager instance;
    public ActivityTracker activityTracker;

    @MainThread
    public final void requestPermissions(@NonNull PermissionRequest permissionRequest, @NonNull PermissionCallback permissionCallback) {
        // The request's own states supply only the names; grant results and rationale flags are
        // recomputed below.
        PermissionState[] permissions = permissionRequest.permissions;
        int size = permissions.length;
        String[] actualPermissions = new String[size];
        for (int i = 0; i < permissionRequest.permissions.length; i++) {
            actualPermissions[i] = permissionRequest.permissions[i].name;
        }
        LinkedList permissionResults = new LinkedList();
        Activity activity = null;
        // Any exception, including the tracker having no live activity, leaves activity null, so
        // the request ends without calling either callback method.
        try {
            activity = this.activityTracker.getTopActivity();
        } catch (Exception e) {
        }
        if (activity == null) {
            permissions = new PermissionState[0];
        } else {
            for (String permission : actualPermissions) {
                int targetSdkVersion = activity.getApplicationInfo().targetSdkVersion;
                // Runtime permissions only exist on API 23+ for apps targeting API 23+
                int grantResult = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || targetSdkVersion < Build.VERSION_CODES.M
                        ? new LegacyPermissionChecker(activity, permission)
                        : new RuntimePermissionChecker(activity, permission)).isGranted() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                permissionResults.add(new PermissionState(permission, grantResult, shouldShowRationale));
            }
            permissions = (PermissionState[]) permissionResults.toArray(new PermissionState[0]);
        }
        // An empty request also returns here, so neither callback method runs for zero
        // permissions.
        if (permissions.length == 0) {
            return;
        }
        LinkedList deniedPermissions = new LinkedList();
        for (PermissionState result : permissions) {
            if (!result.isGranted()) {
                deniedPermissions.add(result);
            }
        }
        PermissionState[] deniedStates = (PermissionState[]) deniedPermissions.toArray(new PermissionState[0]);
        // When nothing is denied, the callback gets the freshly built states, not the ones from
        // permissionRequest.
        if (deniedStates.length == 0) {
            permissionCallback.applyPermissionState(permissions);
            return;
        }
        Context context = null;
        try {
            // The top activity is fetched again only to read its target SDK, which decides how the
            // denials are handled.
            context = this.activityTracker.getTopActivity();
        } catch (Exception e2) {
        }
        int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targetSdkVersion >= Build.VERSION_CODES.M) {
            // Only the denied states are requested; the system prompt is raised through the
            // fragment that PermissionRequestCallback obtains on the main thread.
            runOnMainThread(new PermissionRequestCallback(this, new PermissionRequest(deniedStates), permissionCallback));
        } else {
            // Below API 23, or with a lower target SDK, permissions cannot be requested at
            // runtime, so the denials go straight to the dialog callback.
            permissionCallback.showPermissionDialog(deniedStates);
        }
    }

    /**
     * Resolves the top activity before choosing the thread, so a posted action still targets the
     * activity that was on top at call time. If no activity is found, the action is dropped
     * silently.
     */
    public final void runOnMainThread(ActivityAction action) {
        Activity activity;
        try {
            activity = this.activityTracker.getTopActivity();
        } catch (Exception e) {
            return;
        }
        // Compares thread ids: off the main thread the action is posted and runs later; on the
        // main thread it runs before this method returns.
        if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            new Handler(Looper.getMainLooper()).post(new ActivityRunnable(action, activity));
            return;
        }
        action.execute(activity);
    }

    /**
     * Double-checked locking: the volatile field publishes a fully built instance to other
     * threads, and the lock lets only one be created.
     */
    public static PermissionManager getInstance() {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    instance = new PermissionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registers the listener on the top activity's permission fragment on the main thread; nothing
     * happens when there is no live activity.
     */
    public final void attachListener(@Nullable PermissionListener listener) {
        runOnMainThread(new ActivityAttachCallback(listener));
    }
}
