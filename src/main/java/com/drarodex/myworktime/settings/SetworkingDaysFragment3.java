/*
 * Edits the second Condition of each of seven WorkingDayItems, one row per weekday, where list
 * index 0 is Sunday and 1 to 6 run Monday to Saturday. Each row has three text views: the
 * condition type, its start value and its rate factor. One shared click listener sends a tap to
 * the matching dialog, and each dialog writes its result straight into that day's Condition and
 * refreshes only the tapped row. The stored type decides which start editor opens: a clock dialog
 * for a time of day, two number wheels for an hour amount, and nothing for no condition. initView
 * fills every row once, after ButterKnife binding and after the arguments and the period format
 * have been read.
 */
package com.drarodex.myworktime.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drarodex.myworktime.AbsFragment;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.view.OvertimeTimePickerDialog;

import java.util.ArrayList;

import net.simonvt.numberpicker.NumberPicker;

public class SetworkingDaysFragment3 extends AbsFragment {

    /**
     * Filled from the fragment arguments in onViewCreated; every handler below indexes it 0 to 6,
     * so it must hold at least seven items or a tap throws IndexOutOfBoundsException.
     */
    private ArrayList<WorkingDayItem> workingDayItems;

    /**
     * The only shown way to supply the arguments; onViewCreated reads the list back under the same
     * "items" key, so both keys must change together.
     */
    public static SetworkingDaysFragment3 newInstance(ArrayList<WorkingDayItem> items) {

        SetworkingDaysFragment3 fragment = new SetworkingDaysFragment3();

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("items", items);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_set_workingday_3, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The @BindView fields stay null until this runs, so it must come before initView, which
        // sets listeners and text on them.
        ButterKnife.bind(this, view);

        // getArguments() is null for an instance not built through newInstance, which would throw
        // here.
        workingDayItems = getArguments().getParcelableArrayList("items");
        // Read before initView because setConditionText formats CONDITION_HOUR rows with this
        // value.
        totalValueFormat = manager.getTotalValueFormat();

        initView();
    }


    /**
     * Routes by view id rather than per-view listeners: the type column gets all three views of
     * its row, because changing the type rewrites the whole row, while the start and factor
     * columns get only the tapped view. The Sunday cases use index 0, not 7.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.mondayCondition2Tv:
                    // Monday maps to index 1 here and in the two later groups, keeping the same
                    // day-to-index mapping as initView.
                    showConditionPicker(mondayCondition2Tv, mondayCondition2StartTimeTv, mondayCondition2FactorTv,
                            workingDayItems.get(1).getCondition2());
                    break;
                case R.id.tuesdayCondition2Tv:
                    showConditionPicker(tuesdayCondition2Tv, tuesdayCondition2StartTimeTv, tuesdayCondition2FactorTv,
                            workingDayItems.get(2).getCondition2());
                    break;
                case R.id.wednesdayCondition2Tv:
                    showConditionPicker(wednesdayCondition2Tv, wednesdayCondition2StartTimeTv, wednesdayCondition2FactorTv,
                            workingDayItems.get(3).getCondition2());
                    break;
                case R.id.thursdayCondition2Tv:
                    showConditionPicker(thursdayCondition2Tv, thursdayCondition2StartTimeTv, thursdayCondition2FactorTv,
                            workingDayItems.get(4).getCondition2());
                    break;
                case R.id.fridayCondition2Tv:
                    showConditionPicker(fridayCondition2Tv, fridayCondition2StartTimeTv, fridayCondition2FactorTv,
                            workingDayItems.get(5).getCondition2());
                    break;
                case R.id.saturdayCondition2Tv:
                    showConditionPicker(saturdayCondition2Tv, saturdayCondition2StartTimeTv, saturdayCondition2FactorTv,
                            workingDayItems.get(6).getCondition2());
                    break;
                case R.id.sundayCondition2Tv:
                    showConditionPicker(sundayCondition2Tv, sundayCondition2StartTimeTv, sundayCondition2FactorTv,
                            workingDayItems.get(0).getCondition2());
                    break;
                // The tapped view itself is passed on, because the picker writes its formatted
                // result back into that same text view.
                case R.id.mondayCondition2StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(1).getCondition2());
                    break;
                case R.id.tuesdayCondition2StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(2).getCondition2());
                    break;
                case R.id.wednesdayCondition2StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(3).getCondition2());
                    break;
                case R.id.thursdayCondition2StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(4).getCondition2());
                    break;
                case R.id.fridayCondition2StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(5).getCondition2());
                    break;
                case R.id.saturdayCondition2StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(6).getCondition2());
                    break;
                case R.id.sundayCondition2StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(0).getCondition2());
                    break;
                // Argument order is Condition first, then view, the reverse of
                // showConditionTimePicker(View, Condition).
                case R.id.mondayCondition2FactorTv:
                    showHourlyPicker(workingDayItems.get(1).getCondition2(), v);
                    break;
                case R.id.tuesdayCondition2FactorTv:
                    showHourlyPicker(workingDayItems.get(2).getCondition2(), v);
                    break;
                case R.id.wednesdayCondition2FactorTv:
                    showHourlyPicker(workingDayItems.get(3).getCondition2(), v);
                    break;
                case R.id.thursdayCondition2FactorTv:
                    showHourlyPicker(workingDayItems.get(4).getCondition2(), v);
                    break;
                case R.id.fridayCondition2FactorTv:
                    showHourlyPicker(workingDayItems.get(5).getCondition2(), v);
                    break;
                case R.id.saturdayCondition2FactorTv:
                    showHourlyPicker(workingDayItems.get(6).getCondition2(), v);
                    break;
                case R.id.sundayCondition2FactorTv:
                    showHourlyPicker(workingDayItems.get(0).getCondition2(), v);
                    break;
            }
        }
    };

    /**
     * Registers the shared listener on all 21 row views, then renders each day's stored condition
     * so the rows show current values before any tap.
     */
    private void initView() {

        mondayCondition2Tv.setOnClickListener(clickListener);
        tuesdayCondition2Tv.setOnClickListener(clickListener);
        wednesdayCondition2Tv.setOnClickListener(clickListener);
        thursdayCondition2Tv.setOnClickListener(clickListener);
        fridayCondition2Tv.setOnClickListener(clickListener);
        saturdayCondition2Tv.setOnClickListener(clickListener);
        sundayCondition2Tv.setOnClickListener(clickListener);

        mondayCondition2StartTimeTv.setOnClickListener(clickListener);
        tuesdayCondition2StartTimeTv.setOnClickListener(clickListener);
        wednesdayCondition2StartTimeTv.setOnClickListener(clickListener);
        thursdayCondition2StartTimeTv.setOnClickListener(clickListener);
        fridayCondition2StartTimeTv.setOnClickListener(clickListener);
        saturdayCondition2StartTimeTv.setOnClickListener(clickListener);
        sundayCondition2StartTimeTv.setOnClickListener(clickListener);

        mondayCondition2FactorTv.setOnClickListener(clickListener);
        tuesdayCondition2FactorTv.setOnClickListener(clickListener);
        wednesdayCondition2FactorTv.setOnClickListener(clickListener);
        thursdayCondition2FactorTv.setOnClickListener(clickListener);
        fridayCondition2FactorTv.setOnClickListener(clickListener);
        saturdayCondition2FactorTv.setOnClickListener(clickListener);
        sundayCondition2FactorTv.setOnClickListener(clickListener);

        // Sunday is rendered separately because it sits at index 0 while the other days follow in
        // index order 1 to 6.
        setConditionText(sundayCondition2Tv, sundayCondition2StartTimeTv, sundayCondition2FactorTv, workingDayItems.get(0).getCondition2());

        setConditionText(mondayCondition2Tv, mondayCondition2StartTimeTv, mondayCondition2FactorTv, workingDayItems.get(1).getCondition2());
        setConditionText(tuesdayCondition2Tv, tuesdayCondition2StartTimeTv, tuesdayCondition2FactorTv, workingDayItems.get(2).getCondition2());
        setConditionText(wednesdayCondition2Tv, wednesdayCondition2StartTimeTv, wednesdayCondition2FactorTv, workingDayItems.get(3).getCondition2());
        setConditionText(thursdayCondition2Tv, thursdayCondition2StartTimeTv, thursdayCondition2FactorTv, workingDayItems.get(4).getCondition2());
        setConditionText(fridayCondition2Tv, fridayCondition2StartTimeTv, fridayCondition2FactorTv, workingDayItems.get(5).getCondition2());
        setConditionText(saturdayCondition2Tv, saturdayCondition2StartTimeTv, saturdayCondition2FactorTv, workingDayItems.get(6).getCondition2());
    }

    /**
     * Chooses an editor by condition type: CONDITION_HOUR splits getConditionHour() through
     * Util.getHourMinute into the two wheel values, and CONDITION_TIME opens the clock dialog. Any
     * other type falls through both branches, so a tap on a row without a condition opens nothing.
     */
    private void showConditionTimePicker(View v, Condition condition) {
        if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR) {
            int[] timeInMinute = Util.getHourMinute(condition.getConditionHour());
            showHourPicker((TextView) v, timeInMinute[0], timeInMinute[1], condition);
        } else if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
            showConditionTimePicker(condition, (TextView) v);
        }
    }

    /**
     * Overload with parameters reversed; the clock starts at the stored time and, on confirm,
     * saves the new time and shows it in the tapped view.
     */
    private void showConditionTimePicker(Condition condition, TextView textview) {

        // A non-zero time style selects 24-hour display; zero selects the 12-hour format.
        boolean is24hour = false;
        if (manager.getTimeStyle() != 0) {
            is24hour = true;
        }

        // Element 0 seeds the hour and element 1 the minute of the dialog.
        int[] time = Util.getHourMinute(condition.getConditionTime());

        // The anonymous listener can only capture effectively final locals, and is24hour is
        // reassigned above, so a final copy is taken for use inside onTimeSet.
        final boolean finalIs24hour = is24hour;
        OvertimeTimePickerDialog dialog = new OvertimeTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {

                // Joins hour and minute into the single int stored on the Condition, the same
                // value that getHourMinute splits apart when the dialog is seeded next time.
                int minuteTotal = Util.getHoursToMinute(hour, minute);
                condition.setConditionTime(minuteTotal);

                String timeStr = null;
                if (finalIs24hour) {
                    timeStr = Util.getTimeString(minuteTotal);
                } else {
                    timeStr = Util.getTimeStringIn12HourFormat(minuteTotal);
                }

                textview.setText(timeStr);

            }
        }, time[0], time[1], is24hour, manager.getTimeIntervalStart());

        dialog.show();

    }


    /**
     * The dialog keeps the three row views so that its OK button can rewrite all of them when the
     * type changes.
     */
    private void showConditionPicker(TextView conditionTv, TextView startTv, TextView factorTv, Condition condition) {
        ConditionDialog dialog = new ConditionDialog(getActivity(), conditionTv, startTv, factorTv, condition);
        dialog.show();
    }


    /**
     * Renders one row from its Condition. A CONDITION_TIME row formats the start time even when it
     * is zero, whereas ConditionDialog shows a dash for a value that is not positive. Any type
     * other than time or hour blanks all three columns with dashes.
     */
    private void setConditionText(TextView conditionTv, TextView startTv, TextView factorTv, Condition condition) {
        if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
            conditionTv.setText(R.string.time);
            factorTv.setText(Util.formatHourlyRate(condition.getConditionFactor()));

            boolean is24hour = false;
            if (manager.getTimeStyle() != 0) {
                is24hour = true;
            }
            if (is24hour) {
                startTv.setText(Util.getTimeString(condition.getConditionTime()));
            } else {
                startTv.setText(Util.getTimeStringIn12HourFormat(condition.getConditionTime()));
            }
        } else if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR) {
            conditionTv.setText(R.string.default_hours);
            // The hour amount is rendered with totalValueFormat, so that field must already be set
            // when this runs.
            startTv.setText(Util.convertPeriodToString(condition.getConditionHour(), totalValueFormat));
            factorTv.setText(Util.formatHourlyRate(condition.getConditionFactor()));
        } else {
            conditionTv.setText(R.string.dash);
            startTv.setText(R.string.dash);
            factorTv.setText(R.string.dash);
        }
    }

    /**
     * Edits the rate factor with two wheels, a whole part from 0 to 3 and a thousandths part from
     * 0 to 999. The Condition is only changed when OK is pressed.
     */
    private void showHourlyPicker(Condition condition, View view) {

        // A row with no condition has no factor to edit, so the tap is ignored and no dialog is
        // built.
        if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_NONE) {
            return;
        }
        final TextView factorTv = (TextView) view;

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_hourly_picker, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final NumberPicker hourNP = (NumberPicker) v.findViewById(R.id.hourNumberPicker);
        final NumberPicker minNP = (NumberPicker) v.findViewById(R.id.minNumberPicker);

        // the second picker holds the fractional part of the factor
        hourNP.setMaxValue(3);
        minNP.setMaxValue(999);
        // Each maximum is set before the value so that the seeded value falls inside the wheel's
        // range. The cast truncates, so a factor of 1.25 puts 1 on the whole wheel.
        hourNP.setValue((int) condition.getConditionFactor());
        // The fraction is scaled to thousandths and rounded instead of truncated because float
        // subtraction is inexact: for 1.1f, (1.1 - 1) * 1000 comes out slightly above or below
        // 100, and Math.round gives 100. For 1.25 the result is exactly 250.
        minNP.setValue(Math.round((condition.getConditionFactor() - (int) condition.getConditionFactor()) * 1000));

        // Caps the factor at 3.0. Choosing 3 on the whole wheel shrinks the fraction wheel to the
        // single value 0, and choosing any lower value restores 0 to 999. Both paths reset the
        // fraction to 0, so any change of the whole part discards the chosen thousandths.
        hourNP.setOnValueChangedListener(

                new NumberPicker.OnValueChangeListener() {

                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        if (newVal >= 3) {
                            minNP.setMaxValue(0);
                            minNP.setValue(0);
                        } else {
                            minNP.setMaxValue(999);
                            minNP.setValue(0);
                        }
                    }
                });

        builder.setTitle(R.string.HOURLY_RATE_MULTIPLIER);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                float minVal = minNP.getValue();
                // The fraction wheel holds thousandths, as it was seeded: 1 and 250 give 1.25,
                // and 1 and 50 give 1.05.
                float factor = hourNP.getValue() + minVal * 0.001f;
                // Written only from the OK button; Cancel and dismissing the dialog leave the
                // stored factor as it was.
                condition.setConditionFactor(factor);

                factorTv.setText(Util.formatHourlyRate(factor));
                dialog.dismiss();

            }
        });

        builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setView(v);
        builder.show();

    }

    /**
     * Period display format shared by every CONDITION_HOUR rendering in this fragment, including
     * the nested dialogs, which read it from the enclosing instance.
     */
    int totalValueFormat;

    /**
     * Time-dialog variant for editing an hour amount: the hours and minutes picked on the clock
     * are stored as the condition's hour value rather than as a time of day.
     */
    private class ConditionHourTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private TextView textView;
        private Condition condition;
        private int hour = -1;
        private int minute = -1;

        public ConditionHourTimePickerFragment(View view, int hour, int minute, Condition condition) {
            textView = (TextView) view;
            this.hour = hour;
            this.minute = minute;
            this.condition = condition;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The clock is forced to 24-hour mode whatever the time style, because the value is an
            // amount of hours, not a time of day, and needs no AM or PM.
            OvertimeTimePickerDialog dialog = new OvertimeTimePickerDialog(getActivity(), this, hour, minute, true, manager.getTimeIntervalStart());
            return dialog;
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Stores and shows the same combined hour-and-minute value that showHourPicker
            // produces, so both editors leave the Condition in the same form.
            int hrToMin = Util.getHoursToMinute(hour, minute);
            textView.setText(Util.convertPeriodToString(hrToMin, totalValueFormat));
            condition.setConditionHour(hrToMin);
        }
    }

    /**
     * Edits a CONDITION_HOUR amount with plain wheels, seeded from the split stored value, and
     * writes it to both the view and the Condition only on OK.
     */
    private void showHourPicker(final TextView textView, int hour, int min, final Condition condition) {

        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_hourly_picker, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final NumberPicker hourNP = (NumberPicker) v.findViewById(R.id.hourNumberPicker);
        final NumberPicker minNP = (NumberPicker) v.findViewById(R.id.minNumberPicker);

        // Hours run 0 to 23 and minutes 0 to 59, so the largest amount that can be entered is 23
        // hours 59 minutes.
        hourNP.setMaxValue(23);
        minNP.setMaxValue(59);
        hourNP.setValue(hour);
        minNP.setValue(min);

        builder.setTitle(R.string.default_hours);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For example, 7 on the hour wheel and 30 on the minute wheel are joined by
                // getHoursToMinute into the one int that the row then shows through
                // convertPeriodToString.
                int hrToMin = Util.getHoursToMinute(hourNP.getValue(), minNP.getValue());
                textView.setText(Util.convertPeriodToString(hrToMin, totalValueFormat));
                condition.setConditionHour(hrToMin);
                dialog.dismiss();

            }
        });

        builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setView(v);
        builder.show();

    }

    /**
     * Radio-button dialog for changing a day's condition type; OK writes the chosen type into the
     * Condition and refreshes all three text views of that row.
     */
    public class ConditionDialog extends Dialog {
        private final TextView conditionTv;
        private final TextView startTv;
        private final TextView factorTv;

        private RadioGroup rgConditions;

        private Condition condition;

        public ConditionDialog(Context context, TextView conditionTv, TextView startTv, TextView factorTv, Condition condition) {
            super(context);

            this.conditionTv = conditionTv;
            this.startTv = startTv;
            this.factorTv = factorTv;
            this.condition = condition;

        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-title feature is requested before setContentView because Android only accepts
            // window feature requests before content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_working_days_condition);

            rgConditions = (RadioGroup) findViewById(R.id.rg_working_days_condition);

            // Preselects the button for the stored type; any type other than time or hour shows as
            // "none".
            if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
                rgConditions.check(R.id.rb_condition_time);
            } else if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR) {
                rgConditions.check(R.id.rb_condition_hour);
            } else {
                rgConditions.check(R.id.rb_condition_none);
            }

            findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Only the type is changed here: the stored time, hour amount and factor are kept, so
            // switching back to an earlier type shows its earlier values again.
            findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (rgConditions.getCheckedRadioButtonId() == R.id.rb_condition_time) {
                        condition.setCondition(Condition.WorkingDayConditionType.CONDITION_TIME);
                        conditionTv.setText(R.string.time);

                        // A stored time that is not positive is shown as a dash rather than
                        // formatted, as it would be when a day is first switched to the time type.
                        if (condition.getConditionTime() > 0) {
                            startTv.setText(manager.getTimeStyle() != 0 ? Util.getTimeString(condition.getConditionTime()) : Util.getTimeStringIn12HourFormat(condition.getConditionTime()));
                        } else {
                            startTv.setText(R.string.dash);
                        }


                        factorTv.setText(Util.formatHourlyRate(condition.getConditionFactor()));

                    } else if (rgConditions.getCheckedRadioButtonId() == R.id.rb_condition_hour) {
                        condition.setCondition(Condition.WorkingDayConditionType.CONDITION_HOUR);
                        conditionTv.setText(R.string.default_hours);

                        if (condition.getConditionHour() > 0) {
                            startTv.setText(Util.convertPeriodToString(condition.getConditionHour(), totalValueFormat));
                        } else {
                            startTv.setText(R.string.dash);
                        }

                        factorTv.setText(Util.formatHourlyRate(condition.getConditionFactor()));
                    } else {
                        // Choosing none changes only the type field, so the row shows dashes, and
                        // the start and factor pickers refuse to open until a type is chosen
                        // again.
                        condition.setCondition(Condition.WorkingDayConditionType.CONDITION_NONE);
                        conditionTv.setText(R.string.dash);
                        startTv.setText(R.string.dash);
                        factorTv.setText(R.string.dash);
                    }

                    dismiss();
                }
            });

        }
    }

    /**
     * Twenty-one views bound by ButterKnife in onViewCreated, three per weekday: type, start value
     * and factor. Each view id matches its field name, which the click listener's switch relies
     * on.
     */
    @BindView(R.id.mondayCondition2Tv)
    TextView mondayCondition2Tv;

    @BindView(R.id.tuesdayCondition2Tv)
    TextView tuesdayCondition2Tv;

    @BindView(R.id.wednesdayCondition2Tv)
    TextView wednesdayCondition2Tv;

    @BindView(R.id.thursdayCondition2Tv)
    TextView thursdayCondition2Tv;

    @BindView(R.id.fridayCondition2Tv)
    TextView fridayCondition2Tv;

    @BindView(R.id.saturdayCondition2Tv)
    TextView saturdayCondition2Tv;

    @BindView(R.id.sundayCondition2Tv)
    TextView sundayCondition2Tv;

    @BindView(R.id.mondayCondition2StartTimeTv)
    TextView mondayCondition2StartTimeTv;
    @BindView(R.id.tuesdayCondition2StartTimeTv)
    TextView tuesdayCondition2StartTimeTv;
    @BindView(R.id.wednesdayCondition2StartTimeTv)
    TextView wednesdayCondition2StartTimeTv;
    @BindView(R.id.thursdayCondition2StartTimeTv)
    TextView thursdayCondition2StartTimeTv;
    @BindView(R.id.fridayCondition2StartTimeTv)
    TextView fridayCondition2StartTimeTv;
    @BindView(R.id.saturdayCondition2StartTimeTv)
    TextView saturdayCondition2StartTimeTv;
    @BindView(R.id.sundayCondition2StartTimeTv)
    TextView sundayCondition2StartTimeTv;

    @BindView(R.id.mondayCondition2FactorTv)
    TextView mondayCondition2FactorTv;
    @BindView(R.id.tuesdayCondition2FactorTv)
    TextView tuesdayCondition2FactorTv;
    @BindView(R.id.wednesdayCondition2FactorTv)
    TextView wednesdayCondition2FactorTv;
    @BindView(R.id.thursdayCondition2FactorTv)
    TextView thursdayCondition2FactorTv;
    @BindView(R.id.fridayCondition2FactorTv)
    TextView fridayCondition2FactorTv;
    @BindView(R.id.saturdayCondition2FactorTv)
    TextView saturdayCondition2FactorTv;
    @BindView(R.id.sundayCondition2FactorTv)
    TextView sundayCondition2FactorTv;
}
