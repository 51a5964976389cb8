package app.camera;

import android.content.DialogInterface;

import net.galnorex.gwl.app.MyApplication;

public final class BuySuggestChoiceListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        if (whichButton == 0) {
            MyApplication.instance.selectedBuySuggest = 0;
        } else if (whichButton == 1) {
            MyApplication.instance.selectedBuySuggest = 1;
        }
    }
}
