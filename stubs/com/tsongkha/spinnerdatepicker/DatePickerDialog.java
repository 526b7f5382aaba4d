// Stand-in for SpinnerDatePicker's dialog (com.tsongkha.spinnerdatepicker): an AlertDialog holding
// an android.widget.DatePicker in spinner mode. OK reports year, zero-based month and day to the
// callback (on the main thread, from the button click); Cancel reports nothing.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;

public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        /**
         * In this stub the view is an android.widget.DatePicker; SpinnerDatePicker instead passes
         * its own com.tsongkha.spinnerdatepicker.DatePicker, so callers cannot rely on that type
         * here.
         */
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker datePicker;
    private final boolean showTitle;

    @SuppressWarnings("deprecation")
    DatePickerDialog(Context context, OnDateSetListener callback, boolean showTitle,
                     int year, int monthOfYear, int dayOfMonth) {
        super(context);
        this.showTitle = showTitle;

        // Widget.DatePicker selects the spinner mode (datePickerMode="spinner").
        datePicker = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        datePicker.init(year, monthOfYear, dayOfMonth, (view, y, m, d) -> updateTitle(y, m, d));
        setView(datePicker);
        updateTitle(year, monthOfYear, dayOfMonth);

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            datePicker.clearFocus();
            if (callback != null) {
                callback.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth());
            }
        });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (dialog, which) -> cancel());
    }

    private void updateTitle(int year, int monthOfYear, int dayOfMonth) {
        if (!showTitle) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
        setTitle(DateFormat.getDateInstance(DateFormat.LONG).format(calendar.getTime()));
    }
}
