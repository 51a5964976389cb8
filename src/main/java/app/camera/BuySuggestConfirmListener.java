/*
 * On the dialog's confirm button, copies the pending buy-suggestion choice into the active setting
 * and, only when it changed, stores it under the buysuggest preference key with a synchronous
 * commit.
 */
package app.camera;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import net.galnorex.gwl.app.MyApplication;

public final class BuySuggestConfirmListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        MyApplication app = MyApplication.instance;
        int current = app.buySuggest;
        int selected = app.selectedBuySuggest;
        if (current != selected) {
            app.buySuggest = selected;
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("buysuggest", app.buySuggest).commit();
        }
    }
}
