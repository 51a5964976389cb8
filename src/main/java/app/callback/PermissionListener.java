/*
 * Notified once the user comes back from the app's settings page.
 */
package app.callback;

public interface PermissionListener {
    void onBackFromSettings();
}
