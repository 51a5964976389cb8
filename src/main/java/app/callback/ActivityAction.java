/*
 * A single-method callback that is handed an Activity to act on.
 */
package app.callback;

import android.app.Activity;

public interface ActivityAction {
    void execute(Activity activity);
}
