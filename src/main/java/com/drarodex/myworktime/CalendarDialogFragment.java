/*
 * Wraps the platform DatePickerDialog. onCreateDialog opens it on the GMT calendar day of
 * selectedDate, which is now unless set. onDateSet turns the picked day back into GMT midnight and
 * passes it to the listener, if one is set.
 */
package com.drarodex.myworktime;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date picker of the reports screen. Dates in and out are day keys: GMT midnight of the day.
 */
public class CalendarDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public interface OnDateSelectListener {
		void onSelectDate(Date date);
	}

	private Date selectedDate = new Date();
	private OnDateSelectListener listener;

	public void setSelectedDate(Date date) {
		selectedDate = date;
	}

	public void setDateSelectListener(OnDateSelectListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(selectedDate);
		return new DatePickerDialog(requireActivity(), this, cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// clear() zeroes every field, so the result is exactly midnight; without it the current
		// hour, minute and millisecond would remain.
		cal.clear();
		cal.set(year, month, dayOfMonth);
		if (listener != null) {
			listener.onSelectDate(cal.getTime());
		}
	}
}
