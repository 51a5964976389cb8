/*
 * Sets up permission handling when the system creates this provider, with no data access of its
 * own. onCreate stores the Application in PermissionManager and registers a fresh ActivityTracker
 * for activity lifecycle callbacks, once per process while that static field is unset. Every
 * query, insert, update, delete and type call returns null or zero.
 */
package com.qw.soul.permission;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import app.permission.ActivityTracker;
import app.permission.PermissionManager;

public class InitProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        PermissionManager manager = PermissionManager.getInstance();
        Application context = (Application) getContext();
        // register the activity tracker only once per application
        if (PermissionManager.application == null) {
            PermissionManager.application = context;
            ActivityTracker tracker = manager.activityTracker;
            // A tracker already held by the manager is unregistered first, so only the new one
            // receives lifecycle callbacks from this path.
            if (tracker != null) {
                context.unregisterActivityLifecycleCallbacks(tracker);
            }
            context.registerActivityLifecycleCallbacks(manager.activityTracker = new ActivityTracker());
        }
        // Returning true tells the system the provider loaded.
        return true;
    }

    /**
     * Reports zero deleted rows, matching update's zero rows changed.
     */
    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public final String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public final Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
