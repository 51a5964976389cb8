/*
 * A DatePickerDialog that starts on the given year and month with day 1. On every change it
 * retitles itself with the year and the 1-based month, so month index 0 shows as 1月.
 */
package app.camera;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * 只选择年月的日期对话框
 */
public final class MonthPickerDialog extends DatePickerDialog {

    public MonthPickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear) {
        super(context, listener, year, monthOfYear, 1);
    }

    @Override
    public final void onDateChanged(DatePicker view, int year, int month, int day) {
        super.onDateChanged(view, year, month, day);
        setTitle(year + "年" + (month + 1) + "月");
    }
}
