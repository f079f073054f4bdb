package com.zaldanix.custom;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Picker dialogs that write their choice into a TextView.
 */
public class ViewUtil {

    /**
     * Offers labels, the first standing for min and each next one for one more, and writes the
     * bare number of the choice into textView, e.g. "28" for "28天".
     */
    public static void showNumDialog(Context context, final TextView textView, String[] labels, int min) {
        final NumberPicker numberPicker = new NumberPicker(context);
        numberPicker.setMinValue(min);
        numberPicker.setMaxValue(min + labels.length - 1);
        numberPicker.setDisplayedValues(labels);
        new AlertDialog.Builder(context).setTitle("选择天数").setView(numberPicker)
                .setNegativeButton("取消", null)
                .setPositiveButton("完成", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        textView.setText(String.valueOf(numberPicker.getValue()));
                    }
                }).show();
    }

    /**
     * A date picker starting at today that writes yyyy-MM-dd into textView. The choice runs from
     * monthsBack months ago to monthsForward months ahead; -1 leaves that side open.
     */
    public static void showDialog(Context context, final TextView textView, int monthsBack, int monthsForward) {
        Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                textView.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime()));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        if (monthsBack != -1) {
            Calendar min = Calendar.getInstance();
            min.add(Calendar.MONTH, -monthsBack);
            dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        }
        if (monthsForward != -1) {
            Calendar max = Calendar.getInstance();
            max.add(Calendar.MONTH, monthsForward);
            dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        }
        dialog.show();
    }
}
