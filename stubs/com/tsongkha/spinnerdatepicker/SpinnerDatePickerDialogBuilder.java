// Stand-in for SpinnerDatePicker's builder (com.tsongkha.spinnerdatepicker): builds a
// DatePickerDialog starting at defaultDate (month zero-based), else today. The day spinner is
// always shown; showDaySpinner is accepted for the callers' sake.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

import java.util.Calendar;

public class SpinnerDatePickerDialogBuilder {

    private Context context;
    private DatePickerDialog.OnDateSetListener callback;
    private boolean showTitle;
    private boolean hasDefaultDate;
    private int defaultYear;
    private int defaultMonthOfYear;
    private int defaultDayOfMonth;

    public SpinnerDatePickerDialogBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SpinnerDatePickerDialogBuilder callback(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
        return this;
    }

    public SpinnerDatePickerDialogBuilder showTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    /**
     * This stub ignores the argument and always shows the day spinner, unlike SpinnerDatePicker,
     * where showDaySpinner(false) hides it.
     */
    public SpinnerDatePickerDialogBuilder showDaySpinner(boolean showDaySpinner) {
        return this;
    }

    public SpinnerDatePickerDialogBuilder defaultDate(int year, int monthOfYear, int dayOfMonth) {
        hasDefaultDate = true;
        defaultYear = year;
        defaultMonthOfYear = monthOfYear;
        defaultDayOfMonth = dayOfMonth;
        return this;
    }

    public DatePickerDialog build() {
        if (context == null) {
            throw new IllegalArgumentException("context must be set before build()");
        }
        int year = defaultYear;
        int monthOfYear = defaultMonthOfYear;
        int dayOfMonth = defaultDayOfMonth;
        if (!hasDefaultDate) {
            Calendar today = Calendar.getInstance();
            year = today.get(Calendar.YEAR);
            monthOfYear = today.get(Calendar.MONTH);
            dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
        }
        return new DatePickerDialog(context, callback, showTitle, year, monthOfYear, dayOfMonth);
    }
}
