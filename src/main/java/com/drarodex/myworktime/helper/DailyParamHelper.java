/*
 * Use is: construct with a context and the item, optionally set the dismiss listener, then call
 * showDialog, which inflates a fresh view each time. The two ConditionRow objects write straight
 * into the item's Condition objects, so every picker's OK changes the item at once, and cancelling
 * a picker leaves its condition as it was. The add-to-balance checkbox, by contrast, is read back
 * only when the main dialog closes. The one database write happens in that dismiss handler,
 * through the application's DbManager.
 */
package com.drarodex.myworktime.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.view.OvertimeTimePickerDialog;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Dialog for one day's daily parameters: the two bonus conditions of its WorkingDayItem (type,
 * start, multiplier, edited with the same pickers as the working-day settings) and whether the
 * bonus is added to the balance. The item is edited in place; when the dialog closes the item and
 * its conditions are saved and the dismiss listener is called.
 */
public class DailyParamHelper {

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final WorkingDayItem workingDayItem;
    /**
     * Read for the time style, the time interval start and the total-value format whenever a row
     * is shown or a picker opens.
     */
    private final PreferenceManager manager;
    /**
     * Optional; the dismiss handler checks it for null.
     */
    private OnDismissListener onDismissListener;

    public DailyParamHelper(Context context, WorkingDayItem workingDayItem) {
        this.context = context;
        this.workingDayItem = workingDayItem;
        this.manager = PreferenceManager.getInstance(context);
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void showDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_daily_param, null);
        // The rows are not kept in fields: the click listeners they set on their views keep them
        // alive while the dialog exists.
        new ConditionRow(workingDayItem.getCondition1(), view, R.id.dpCondition1Tv,
                R.id.dpCondition1StartTv, R.id.dpCondition1FactorTv);
        new ConditionRow(workingDayItem.getCondition2(), view, R.id.dpCondition2Tv,
                R.id.dpCondition2StartTv, R.id.dpCondition2FactorTv);
        // final so the dismiss handler can read it when the dialog closes.
        final CheckBox addToBalanceCb = (CheckBox) view.findViewById(R.id.dpAddToBalanceCb);
        addToBalanceCb.setChecked(workingDayItem.shouldAddToBalance());

        // The positive button has no listener of its own; pressing it just dismisses, and the
        // dismiss handler does the saving.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.lt_dp_title)
                .setView(view)
                .setPositiveButton(R.string.OK, null)
                .create();
        // OK, back and touching outside all close the dialog; each saves what was edited.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The checkbox is read only here, so toggling it changes the item only once the
                // dialog closes.
                workingDayItem.setAddToBalance(addToBalanceCb.isChecked());
                // The conditions were already changed on this same item, so this one write stores
                // them along with the flag.
                MyOvertimeApplication.get().getDbManager().insertUpdateWorkingDayItem(workingDayItem);
                // Called after the save, so a listener that reloads from the database sees the new
                // values.
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * One condition's three buttons: type, start (a time of day for the time type, a number of
     * hours for the hours type) and multiplier.
     */
    private class ConditionRow implements View.OnClickListener {
        /**
         * Edited in place; the dismiss handler saves the item this condition belongs to.
         */
        private final Condition condition;
        private final TextView typeTv;
        private final TextView startTv;
        private final TextView factorTv;

        /**
         * Finds the three buttons by the given ids in the dialog view, makes this row their click
         * handler and fills them from the condition at once.
         */
        ConditionRow(Condition condition, View view, int typeId, int startId, int factorId) {
            this.condition = condition;
            typeTv = (TextView) view.findViewById(typeId);
            startTv = (TextView) view.findViewById(startId);
            factorTv = (TextView) view.findViewById(factorId);
            typeTv.setOnClickListener(this);
            startTv.setOnClickListener(this);
            factorTv.setOnClickListener(this);
            showCondition();
        }

        @Override
        public void onClick(View v) {
            // Dispatch is by view identity: the type button always opens its picker, while the
            // other two do so only once a type other than none is set.
            if (v == typeTv) {
                showTypePicker();
            } else if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_NONE) {
                // start and multiplier only mean something once a type is chosen
            } else if (v == startTv) {
                if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
                    showTimePicker();
                } else {
                    showHourPicker();
                }
            } else {
                // Any view that is neither the type nor the start button is factorTv, the only
                // other view this row listens to.
                showFactorPicker();
            }
        }

        /** A start that was never set (-1) shows a dash. */
        private void showCondition() {
            // Time type: the start is minutes since midnight, shown in 12-hour format when time
            // style is 0 and as plain time text otherwise.
            if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
                typeTv.setText(R.string.time);
                int time = condition.getConditionTime();
                if (time < 0) {
                    startTv.setText(R.string.dash);
                } else if (manager.getTimeStyle() != 0) {
                    startTv.setText(Util.getTimeString(time));
                } else {
                    startTv.setText(Util.getTimeStringIn12HourFormat(time));
                }
                factorTv.setText(Util.formatHourlyRate(condition.getConditionFactor()));
            } else if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR) {
                typeTv.setText(R.string.default_hours);
                int hours = condition.getConditionHour();
                if (hours < 0) {
                    startTv.setText(R.string.dash);
                } else {
                    // Hours type: the duration in minutes is formatted by the user's total-value
                    // format setting.
                    startTv.setText(Util.convertPeriodToString(hours, manager.getTotalValueFormat()));
                }
                factorTv.setText(Util.formatHourlyRate(condition.getConditionFactor()));
            } else {
                // No type shows dashes on all three, matching onClick, which ignores start and
                // multiplier then.
                typeTv.setText(R.string.dash);
                startTv.setText(R.string.dash);
                factorTv.setText(R.string.dash);
            }
        }

        /** Type: time, hours or none (dialog_working_days_condition, as in the working-day settings). */
        private void showTypePicker() {
            // A plain Dialog without a title bar; the layout brings its own OK and Cancel buttons,
            // wired below.
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_working_days_condition);
            final RadioGroup rgConditions = (RadioGroup) dialog.findViewById(R.id.rg_working_days_condition);
            // Preselects the current type; anything other than time or hours selects none.
            if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME)
                rgConditions.check(R.id.rb_condition_time);
            else if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR)
                rgConditions.check(R.id.rb_condition_hour);
            else
                rgConditions.check(R.id.rb_condition_none);

            dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the type changes; the stored start and multiplier are kept.
                    int checked = rgConditions.getCheckedRadioButtonId();
                    if (checked == R.id.rb_condition_time)
                        condition.setCondition(Condition.WorkingDayConditionType.CONDITION_TIME);
                    else if (checked == R.id.rb_condition_hour)
                        condition.setCondition(Condition.WorkingDayConditionType.CONDITION_HOUR);
                    else
                        condition.setCondition(Condition.WorkingDayConditionType.CONDITION_NONE);
                    // Refreshes all three buttons, because the type decides which stored start is
                    // shown, and a start never set under the new type (-1) appears as a dash.
                    showCondition();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        /** Time of day in minutes since midnight, for the time type. */
        private void showTimePicker() {
            // A never-set start (-1) is clamped to 0, so the picker opens at 0:00.
            int[] hourMinute = Util.getHourMinute(Math.max(condition.getConditionTime(), 0));
            // Opens in 24-hour mode unless time style is 0, and passes the user's time interval
            // start to the app's own picker.
            new OvertimeTimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Stored as minutes since midnight, e.g. 8:30 as 510.
                    condition.setConditionTime(Util.getHoursToMinute(hourOfDay, minute));
                    showCondition();
                }
            }, hourMinute[0], hourMinute[1], manager.getTimeStyle() != 0,
                    manager.getTimeIntervalStart()).show();
        }

        /** Number of hours in minutes (0:00 to 23:59), for the hours type. */
        private void showHourPicker() {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_hourly_picker, null);
            final NumberPicker hourPicker = (NumberPicker) view.findViewById(R.id.hourNumberPicker);
            final NumberPicker minPicker = (NumberPicker) view.findViewById(R.id.minNumberPicker);
            int[] hourMinute = Util.getHourMinute(Math.max(condition.getConditionHour(), 0));
            // With the default minimum of 0, the longest start is 23:59, i.e. 1439 minutes.
            hourPicker.setMaxValue(23);
            minPicker.setMaxValue(59);
            hourPicker.setValue(hourMinute[0]);
            minPicker.setValue(hourMinute[1]);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.default_hours)
                    .setView(view)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // e.g. 2 and 15 are stored as 135 minutes.
                            condition.setConditionHour(Util.getHoursToMinute(hourPicker.getValue(), minPicker.getValue()));
                            showCondition();
                        }
                    })
                    .setNegativeButton(R.string.CANCEL, null)
                    .show();
        }

        /**
         * Multiplier from 0 to 3: whole part on the first wheel, thousandths on the second, read
         * back the same way (so 1 and 250 give 1.25, 1 and 50 give 1.05).
         */
        private void showFactorPicker() {
            // Reuses the hour and minute picker layout, its two wheels standing for the whole part
            // and the thousandths.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_hourly_picker, null);
            final NumberPicker wholePicker = (NumberPicker) view.findViewById(R.id.hourNumberPicker);
            final NumberPicker thousandthsPicker = (NumberPicker) view.findViewById(R.id.minNumberPicker);
            float factor = condition.getConditionFactor();
            wholePicker.setMaxValue(3);
            thousandthsPicker.setMaxValue(999);
            wholePicker.setValue((int) factor);
            // Splits the stored factor: 1.25 gives 1 on the first wheel and round(0.25 × 1000) =
            // 250 on the second; rounding absorbs float error such as 0.2499.
            thousandthsPicker.setValue(Math.round((factor - (int) factor) * 1000));
            wholePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // 3 is the highest multiplier, so at 3 the fraction is fixed at 0
                    if (newVal >= 3) {
                        thousandthsPicker.setMaxValue(0);
                        thousandthsPicker.setValue(0);
                    } else {
                        thousandthsPicker.setMaxValue(999);
                    }
                }
            });
            new AlertDialog.Builder(context)
                    .setTitle(R.string.HOURLY_RATE_MULTIPLIER)
                    .setView(view)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // e.g. 2 and 5 give 2.005; any float error in the sum is rounded away
                            // the next time the picker splits it.
                            condition.setConditionFactor(wholePicker.getValue() + thousandthsPicker.getValue() * 0.001f);
                            showCondition();
                        }
                    })
                    .setNegativeButton(R.string.CANCEL, null)
                    .show();
        }
    }
}
