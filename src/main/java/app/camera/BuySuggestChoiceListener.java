/*
 * Records which buy-suggestion item the user taps, as a pending choice that
 * BuySuggestConfirmListener later saves; other positions are ignored.
 */
package app.camera;

import android.content.DialogInterface;

import net.galnorex.gwl.app.MyApplication;

public final class BuySuggestChoiceListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int position) {
        if (position == 0) {
            MyApplication.instance.selectedBuySuggest = 0;
        } else if (position == 1) {
            MyApplication.instance.selectedBuySuggest = 1;
        }
    }
}
