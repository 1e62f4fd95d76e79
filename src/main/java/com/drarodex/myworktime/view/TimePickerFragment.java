/*
 * Dialog fragment that opens an interval-snapping time picker and writes the picked time into the
 * field that the target view's id selects. That field is the break, flat hours, start or end time
 * of the time sheet at the given index, or the schedule's offset. Time sheet edits refresh the
 * pager adapter afterwards; the offset case updates the view text itself.
 */
package com.drarodex.myworktime.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.PagerAdapter;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.util.Calendar;
import java.util.Vector;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    /**
     * Initial picker time. The no-argument constructor replaces it with the current time.
     */
    private int hour = -1;
    private int minute = -1;
    private TextView v;
    private int position = -1;
    private Vector<TimeSheet> timeSheets;
    private PagerAdapter pagerAdapter;
    private Schedule schedule;
    /**
     * When false the picker is always 24-hour; when true the user's time style preference decides.
     */
    boolean checkTimeFormat = false;
    private int timeInterval;

    public TimePickerFragment(View v,int hour,int minute,int position,Vector<TimeSheet> timeSheets,PagerAdapter pagerAdapter, boolean checkTimeFormat, int timeInterval){
        this.v = (TextView) v;
        this.hour = hour;
        this.minute = minute;
        this.position = position;
        this.timeSheets = timeSheets;
        this.pagerAdapter = pagerAdapter;
        this.checkTimeFormat = checkTimeFormat;
        this.timeInterval = timeInterval;
    }

    public TimePickerFragment(View v,int position,Vector<TimeSheet> timeSheets,PagerAdapter pagerAdapter, boolean checkTimeFormat, int timeInterval){
        // Starts the picker at 00:00.
        this(v, 0, 0, position, timeSheets, pagerAdapter, checkTimeFormat, timeInterval);
    }

    /**
     * Leaves timeInterval at 0, which turns off minute snapping in OvertimeTimePickerDialog. It
     * also leaves timeSheets and pagerAdapter unset, so it fits only the offset view.
     */
    public TimePickerFragment(View v, int hour, int minutes, Schedule schedule, boolean checkTimeFormat) {
        this.v = (TextView) v;
        this.hour = hour;
        this.minute = minutes;
        this.schedule = schedule;
        this.checkTimeFormat = checkTimeFormat;
    }

    public TimePickerFragment() {
        super();
        updateTimeToCurrentTime();
    }

    public void updateTimeToCurrentTime()
    {
        final Calendar timeWhenButtonIsPressed = Calendar.getInstance();
        hour = timeWhenButtonIsPressed.get(Calendar.HOUR_OF_DAY);
        minute = timeWhenButtonIsPressed.get(Calendar.MINUTE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean is24HourFormat = true;
        if (checkTimeFormat) {
            PreferenceManager pref = PreferenceManager.getInstance(getActivity());
            // A time style of 0 means a 12-hour display; any other value means 24-hour.
            is24HourFormat = pref.getTimeStyle() == 0 ? false : true;
        }
        return new OvertimeTimePickerDialog(getActivity(), this, hour, minute, is24HourFormat, timeInterval);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // A picker re-created without its target view has nothing to set.
        if (v == null) return;
        PreferenceManager pref = PreferenceManager.getInstance(getActivity());
        switch (v.getId()) {
        case R.id.breakTv:
            timeSheets.get(position)
                    .setBreakTime(Util.getHoursToMinute(hourOfDay, minute));
            break;
        case R.id.flatHoursTv:
            timeSheets.get(position)
                    .setFlatTime(Util.getHoursToMinute(hourOfDay, minute));
            break;
        // The schedule path returns before the pager refresh, since its constructor sets no pager
        // adapter. Without a schedule, it breaks out to the refresh instead.
        case R.id.offsetTv:
            if (schedule != null) {
                schedule.setOffset(Util.getHoursToMinute(hourOfDay, minute));
                v.setText(Util.getTimeString(hourOfDay, minute));
                return;
            }
            break;
        case R.id.startTv:
            timeSheets.get(position)
                    .setStartTime(Util.getHoursToMinute(hourOfDay, minute));
            // setting start working time to widget.
            final Calendar wigetTime = Calendar.getInstance();
            // The widget check-in time is the current clock time, not the picked time.
            pref.setWidgetCheckInTime(wigetTime.getTimeInMillis());
            break;
        case R.id.endTv:
            timeSheets.get(position)
                    .setEndTime(Util.getHoursToMinute(hourOfDay, minute));
            break;
        }
        // Time sheet edits appear only once the pager redraws its pages.
        pagerAdapter.notifyDataSetChanged();

    }
}
