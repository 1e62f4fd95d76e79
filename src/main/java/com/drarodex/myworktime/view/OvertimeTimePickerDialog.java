/*
 * Time picker dialog that snaps the minute to multiples of a given interval as the user changes
 * it, then pushes the snapped value back into the picker.
 */
package com.drarodex.myworktime.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.widget.TimePicker;

public class OvertimeTimePickerDialog extends TimePickerDialog {

    private int TIME_PICKER_INTERVAL = 1; // default 1
    public OvertimeTimePickerDialog(Context context, int theme, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView, int timeInterval) {
        super(context, theme, listener, hourOfDay, minute, is24HourView);
        TIME_PICKER_INTERVAL = timeInterval;
    }

    public OvertimeTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourView, int timeInterval) {
        super(context, listener, hourOfDay, minute, is24HourView);
        TIME_PICKER_INTERVAL = timeInterval;
    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        // An interval of 0 turns snapping off and also keeps the modulo below from dividing by
        // zero.
        if(TIME_PICKER_INTERVAL == 0){
            return;
        }
        if (minute % TIME_PICKER_INTERVAL != 0){
            int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
            // A minute one step above a slot jumps to the next slot; any other off-slot minute
            // drops to the slot below. With interval 15, minute 16 becomes 30, 14 becomes 0, and
            // 46 becomes 60, which the next line wraps to 0.
            minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
            if (minute == 60) minute = 0;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
            updateTime(hourOfDay, minute);
    }
}
