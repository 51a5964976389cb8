/*
 * Hides an activity's view by id as GONE, freeing its layout space; an id that is not found is
 * ignored.
 */
package views;

import android.app.Activity;
import android.view.View;

public final class ViewClicks {

    public static void hide(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
