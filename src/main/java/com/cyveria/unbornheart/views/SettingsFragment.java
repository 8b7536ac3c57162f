/*
 * Shows a date picker dialog for choosing the due date and stores the chosen date through
 * WeekHelper. The picker starts at the stored due date, or at today when the stored value is 0.
 * Building the dialog also reports this screen to analytics. The host activity must implement
 * OnDueDateChangedListener; onAttach checks this and fails at once if it doesn't. After a pick,
 * onDateSet stores the date and then notifies the listener with the same millisecond value.
 */
package com.cyveria.unbornheart.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.google.analytics.tracking.android.MapBuilder;
import com.cyveria.unbornheart.UHApplication;

import java.util.Calendar;

public class SettingsFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
	// Screen name reported to analytics.
	private static final String SCREEN_LABEL = "Settings view";

	OnDueDateChangedListener mListener;

	@Override
	public Dialog onCreateDialog ( Bundle savedInstanceState )
	{
		long dueDate = WeekHelper.dueDate();
		Calendar c = Calendar.getInstance();
		// A stored value of 0 means no due date has been set yet, so the picker keeps the current
		// date.
		if ( dueDate != 0 )
		{
			// We already have a due date, so start there.
			c.setTimeInMillis(dueDate);
		}

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog dialog = new UHDatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

		// Register the fact that we're showing this screen / window.
		UHApplication.getTracker().set("&cd", SCREEN_LABEL);
		UHApplication.getTracker().send(MapBuilder.createAppView().build());

		return dialog;
	}

	// Container Activity must implement this interface
	public interface OnDueDateChangedListener
	{
		public void onDueDateChanged ( Long newDueDate );
	}

	@Override
	public void onAttach ( Activity activity )
	{
		super.onAttach(activity);
		try
		{
			// The listener is only assigned here, so onDateSet depends on the fragment having been
			// attached.
			mListener = (OnDueDateChangedListener) activity;
		}
		catch( ClassCastException e )
		{
			// Rethrows with a message naming the activity that lacks the interface.
			throw new ClassCastException(activity.toString() + " must implement OnDueDateChangedListener");
		}
	}

	@Override
	public void onDateSet ( DatePicker view, int year, int month, int day )
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		// The picker's month uses the same zero-based numbering as Calendar, so it is passed
		// through unchanged.
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		// Hour, minute and second are zeroed so the stored value lands at the start of the picked
		// day.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		WeekHelper.setDueDate(c.getTimeInMillis());
		mListener.onDueDateChanged(c.getTimeInMillis());
	}
}
