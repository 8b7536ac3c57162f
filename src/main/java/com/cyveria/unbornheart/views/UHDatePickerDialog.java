/*
 * Shows the platform date picker with the chosen date preselected and the due-date string as its
 * title, passing date changes to the given listener.
 */
package com.cyveria.unbornheart.views;

import android.app.DatePickerDialog;
import android.content.Context;

import com.cyveria.unbornheart.R;

/**
 * The due date picker, titled with the due date label.
 */
public class UHDatePickerDialog extends DatePickerDialog {

    public UHDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int day) {
        super(context, listener, year, month, day);
        setTitle(R.string.due_date);
    }
}
