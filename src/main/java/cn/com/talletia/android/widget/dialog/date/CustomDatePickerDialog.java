/*
 * Date picker dialog whose title always equals the picked date: both constructors set it from the
 * initial date, and onDateChanged rewrites it on every change.
 */
package cn.com.talletia.android.widget.dialog.date;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Locale;

/**
 * 日期选择对话框：标题随选择实时显示为 yyyy-MM-dd（月份参数从0开始，同 DatePickerDialog）
 */
public class CustomDatePickerDialog extends DatePickerDialog {

    public CustomDatePickerDialog(Activity context, int theme, OnDateSetListener callBack,
            int year, int monthOfYear, int dayOfMonth) {
        super(context, theme, callBack, year, monthOfYear, dayOfMonth);
        updateTitle(year, monthOfYear, dayOfMonth);
    }

    public CustomDatePickerDialog(Activity context, OnDateSetListener callBack,
            int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
        updateTitle(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // Runs before updateTitle, so this dialog's title is the last one written.
        super.onDateChanged(view, year, month, day);
        updateTitle(year, month, day);
    }

    private void updateTitle(int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, hence the +1, and Locale.US keeps the digits ASCII. Example:
        // year 7, month 11, day 3 gives 0007-12-03.
        setTitle(String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
    }
}
