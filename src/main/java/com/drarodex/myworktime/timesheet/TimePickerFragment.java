/*
 * Shows a time picker and applies the picked hour and minute either to one field of a timesheet,
 * chosen by the id of a target text view, or to a schedule's offset, then reports the time to an
 * optional listener. The deprecated constructors bind the picker to a target view together with a
 * timesheet vector or a schedule, while the others only set the starting time and listener. The
 * picker is in 24-hour mode unless told to follow the user's time style. The custom picker dialog
 * also gets the start or end interval from preferences.
 */
package com.drarodex.myworktime.timesheet;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.view.OvertimeTimePickerDialog;

import java.util.Calendar;
import java.util.Vector;

public class TimePickerFragment extends DialogFragment implements
TimePickerDialog.OnTimeSetListener {

	/**
	 * Starting picker time, which is -1 until a constructor sets it; the no-argument constructor
	 * fills in the current time.
	 */
	private int hour = -1;
	private int minute = -1;
	private int position = -1;
	private Vector<TimeSheet> timeSheets;
	private PagerAdapter pagerAdapter;
	private TextView targetView;
	private Schedule schedule;
	private boolean checkTimeFormat = false;
	private onSelectTimeListener listener;
	/**
	 * Selects the start interval preference for the picker; only the first deprecated constructor
	 * can set it to false.
	 */
	boolean startInterval = true;
	PreferenceManager manager = PreferenceManager
			.getInstance(getActivity());

	@Deprecated
	public TimePickerFragment(View view, int hour, int minute, int position,
			Vector<TimeSheet> timeSheets, PagerAdapter pagerAdapter,
			boolean checkTimeFormat, onSelectTimeListener listener,
			boolean start) {
		super();
		this.checkTimeFormat = checkTimeFormat;
		this.targetView = (TextView) view;
		this.hour = hour;
		this.minute = minute;
		this.position = position;
		this.timeSheets = timeSheets;
		this.pagerAdapter = pagerAdapter;
		this.listener = listener;
		this.startInterval = start;
	}

	/**
	 * Framework constructor that starts at the current local time with no target or listener.
	 */
	public TimePickerFragment() {
		super();
		updateTimeToCurrentTime();
	}

	public TimePickerFragment(int hour, int minute, boolean checkTimeFormat, onSelectTimeListener listener){
		super();
		this.hour = hour;
		this.minute = minute;
		this.checkTimeFormat = checkTimeFormat;
		this.listener = listener;
	}

	@Deprecated
	public TimePickerFragment(View view, int hour, int minute,
			Schedule schedule, boolean checkTimeFormat) {
		super();
		this.checkTimeFormat = checkTimeFormat;
		this.targetView = (TextView) view;
		this.hour = hour;
		this.minute = minute;
		this.schedule = schedule;

	}

	public void updateTimeToCurrentTime(){
		final Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		boolean is24h = true;
		if(checkTimeFormat) {
			PreferenceManager prefManager = PreferenceManager
					.getInstance(getActivity());
			// Time style 0 selects the 12-hour clock and any other value the 24-hour clock;
			// without checkTimeFormat the picker is always 24-hour.
			is24h = (prefManager.getTimeStyle() == 0) ? false : true;
		}

		if (startInterval) {
			return new OvertimeTimePickerDialog(getActivity(), this, hour,
					minute, is24h, manager.getTimeIntervalStart());
		}
		return new OvertimeTimePickerDialog(getActivity(), this, hour, minute,
				is24h, manager.getTimeIntervalEnd());
	}


	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		if( targetView != null ) {
			// The target view's id decides which timesheet field receives the time, converted by
			// Util.getHoursToMinute.
			switch (targetView.getId()) {
			case R.id.startTv:
				timeSheets.get(position).setStartTime(
						Util.getHoursToMinute(hourOfDay, minute));
				// Setting a start time also records the current wall-clock time as the widget
				// check-in time.
				manager.setWidgetCheckInTime(Calendar.getInstance().getTimeInMillis());
				break;
			case R.id.endTv:
				timeSheets.get(position).setEndTime(
						Util.getHoursToMinute(hourOfDay, minute));
				break;
			case R.id.breakTv:
				timeSheets.get(position).setBreakTime(
						Util.getHoursToMinute(hourOfDay, minute));
				break;
			case R.id.flatHoursTv:
				timeSheets.get(position).setFlatTime(
						Util.getHoursToMinute(hourOfDay, minute));
			case R.id.offsetTv:
				// With a schedule, the offset is updated and shown on the target view, and the
				// method returns before the timesheet and pager updates and before the listener is
				// called.
				if (schedule != null) {
					schedule.setOffset(Util.getHoursToMinute(hourOfDay, minute));
					targetView.setText(Util.getTimeString(hourOfDay, minute));
					return;
				}
				break;
			default:
				break;
			}

			// set so it recalculates the amount based on start, end and break
			// time.
			timeSheets.get(position).setAmountManual(false);

			// refresh timesheet items
			pagerAdapter.notifyDataSetChanged();
		}
		// Runs whether or not a target view was set, so with the listener-only constructor this is
		// the only effect.
		if (listener != null) {
			listener.onTimeSet(view, hourOfDay, minute);
		}

	}

	public interface onSelectTimeListener {
		void onTimeSet(TimePicker view, int hourOfDay, int minute);
	}
}
