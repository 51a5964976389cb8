/*
 * A DatePickerDialog that starts on month 0, day 1 of the given year. On every change it retitles
 * itself with only the year followed by 年.
 */
package app.camera;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * 只选择年份的日期对话框
 */
public final class YearPickerDialog extends DatePickerDialog {

    public YearPickerDialog(Context context, OnDateSetListener listener, int year) {
        super(context, listener, year, 0, 1);
    }

    @Override
    public final void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        setTitle(year + "年");
    }

}
