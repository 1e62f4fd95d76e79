/*
 * Shows and edits the first condition of each day's WorkingDayItem, Sunday at position 0 through
 * Saturday at 6, from a list passed in through the fragment arguments. Each day has a row of three
 * text views: condition kind, start value and rate multiplier. One shared click listener routes a
 * tap by view id to one of three dialogs: a kind chooser, a start-value picker or a multiplier
 * picker. Each dialog writes the picked value into the day's Condition and rewrites the tapped
 * text itself. The fragment must be built with newInstance, and onViewCreated binds the views and
 * reads the list and format before any row is filled.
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

/**
 * Depends on a manager inherited from AbsFragment for the time style, the duration format and the
 * picker's interval start.
 */
public class SetworkingDaysFragment2 extends AbsFragment {
    /**
     * Twenty-one bound views, three per weekday: the condition-kind label, the start value (clock
     * time or duration) and the multiplier. Each one gets the same clickListener in initView.
     */
    @BindView(R.id.sundayCondition1Tv)
    TextView sundayCondition1Tv;
    @BindView(R.id.mondayCondition1Tv)
    TextView mondayCondition1Tv;
    @BindView(R.id.tuesdayCondition1Tv)
    TextView tuesdayCondition1Tv;
    @BindView(R.id.wednesdayCondition1Tv)
    TextView wednesdayCondition1Tv;
    @BindView(R.id.thursdayCondition1Tv)
    TextView thursdayCondition1Tv;
    @BindView(R.id.fridayCondition1Tv)
    TextView fridayCondition1Tv;
    @BindView(R.id.saturdayCondition1Tv)
    TextView saturdayCondition1Tv;
    @BindView(R.id.sundayCondition1StartTimeTv)
    TextView sundayCondition1StartTimeTv;
    @BindView(R.id.sundayCondition1FactorTv)
    TextView sundayCondition1FactorTv;
    @BindView(R.id.mondayCondition1StartTimeTv)
    TextView mondayCondition1StartTimeTv;
    @BindView(R.id.tuesdayCondition1StartTimeTv)
    TextView tuesdayCondition1StartTimeTv;
    @BindView(R.id.wednesdayCondition1StartTimeTv)
    TextView wednesdayCondition1StartTimeTv;
    @BindView(R.id.thursdayCondition1StartTimeTv)
    TextView thursdayCondition1StartTimeTv;
    @BindView(R.id.fridayCondition1StartTimeTv)
    TextView fridayCondition1StartTimeTv;
    @BindView(R.id.saturdayCondition1StartTimeTv)
    TextView saturdayCondition1StartTimeTv;
    @BindView(R.id.mondayCondition1FactorTv)
    TextView mondayCondition1FactorTv;
    @BindView(R.id.tuesdayCondition1FactorTv)
    TextView tuesdayCondition1FactorTv;
    @BindView(R.id.wednesdayCondition1FactorTv)
    TextView wednesdayCondition1FactorTv;
    @BindView(R.id.thursdayCondition1FactorTv)
    TextView thursdayCondition1FactorTv;
    @BindView(R.id.fridayCondition1FactorTv)
    TextView fridayCondition1FactorTv;
    @BindView(R.id.saturdayCondition1FactorTv)
    TextView saturdayCondition1FactorTv;

    /**
     * Read from the arguments in onViewCreated, and must hold at least seven items, since
     * positions 0 to 6 are read without a size check.
     */
    private ArrayList<WorkingDayItem> workingDayItems;

    /**
     * Duration display format passed to Util.convertPeriodToString. It is set before initView
     * because setConditionText already needs it for rows of the hour kind.
     */
    int totalValueFormat;

    /**
     * Stores the list under "items", the key onViewCreated reads back. A fragment made any other
     * way has no arguments, and onViewCreated does not check for that.
     */
    public static SetworkingDaysFragment2 newInstance(ArrayList<WorkingDayItem> workingDayItems) {
        SetworkingDaysFragment2 fragment = new SetworkingDaysFragment2();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("items", workingDayItems);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_set_workingday_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come first, since initView and every dialog use the annotated fields.
        ButterKnife.bind(this, view);
        workingDayItems = getArguments().getParcelableArrayList("items");
        // Loaded before initView, which formats duration rows with it.
        totalValueFormat = manager.getTotalValueFormat();
        initView();
    }

    /**
     * Hooks all 21 views to clickListener, then fills each row from that day's first condition,
     * Sunday from position 0 up to Saturday from 6.
     */
    private void initView() {
        mondayCondition1Tv.setOnClickListener(clickListener);
        tuesdayCondition1Tv.setOnClickListener(clickListener);
        wednesdayCondition1Tv.setOnClickListener(clickListener);
        thursdayCondition1Tv.setOnClickListener(clickListener);
        fridayCondition1Tv.setOnClickListener(clickListener);
        saturdayCondition1Tv.setOnClickListener(clickListener);
        sundayCondition1Tv.setOnClickListener(clickListener);
        mondayCondition1StartTimeTv.setOnClickListener(clickListener);
        tuesdayCondition1StartTimeTv.setOnClickListener(clickListener);
        wednesdayCondition1StartTimeTv.setOnClickListener(clickListener);
        thursdayCondition1StartTimeTv.setOnClickListener(clickListener);
        fridayCondition1StartTimeTv.setOnClickListener(clickListener);
        saturdayCondition1StartTimeTv.setOnClickListener(clickListener);
        sundayCondition1StartTimeTv.setOnClickListener(clickListener);
        mondayCondition1FactorTv.setOnClickListener(clickListener);
        tuesdayCondition1FactorTv.setOnClickListener(clickListener);
        wednesdayCondition1FactorTv.setOnClickListener(clickListener);
        thursdayCondition1FactorTv.setOnClickListener(clickListener);
        fridayCondition1FactorTv.setOnClickListener(clickListener);
        saturdayCondition1FactorTv.setOnClickListener(clickListener);
        sundayCondition1FactorTv.setOnClickListener(clickListener);
        setConditionText(sundayCondition1Tv, sundayCondition1StartTimeTv, sundayCondition1FactorTv,
                workingDayItems.get(0).getCondition1());
        setConditionText(mondayCondition1Tv, mondayCondition1StartTimeTv, mondayCondition1FactorTv,
                workingDayItems.get(1).getCondition1());
        setConditionText(tuesdayCondition1Tv, tuesdayCondition1StartTimeTv, tuesdayCondition1FactorTv,
                workingDayItems.get(2).getCondition1());
        setConditionText(wednesdayCondition1Tv, wednesdayCondition1StartTimeTv, wednesdayCondition1FactorTv,
                workingDayItems.get(3).getCondition1());
        setConditionText(thursdayCondition1Tv, thursdayCondition1StartTimeTv, thursdayCondition1FactorTv,
                workingDayItems.get(4).getCondition1());
        setConditionText(fridayCondition1Tv, fridayCondition1StartTimeTv, fridayCondition1FactorTv,
                workingDayItems.get(5).getCondition1());
        setConditionText(saturdayCondition1Tv, saturdayCondition1StartTimeTv, saturdayCondition1FactorTv,
                workingDayItems.get(6).getCondition1());
    }

    /**
     * Chooses the start-value editor by condition kind: a duration picker for the hour kind and a
     * clock picker for the time kind. For any other kind the tap does nothing, so a row with no
     * condition cannot get a start value.
     */
    private void showConditionTimePicker(View view, Condition condition) {
        if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR) {
            // Util.getHourMinute splits the stored duration into hour and minute so the two wheels
            // can be seeded separately.
            int[] conditionHour = Util.getHourMinute(condition.getConditionHour());
            int hour = conditionHour[0];
            int min = conditionHour[1];
            TextView textView = (TextView) view;
            showHourPicker(textView, hour, min, condition);
        } else if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
            TextView textView = (TextView) view;
            showConditionTimePicker(condition, textView);
        }
    }

    /**
     * Clock-time variant of the start-value editor. It takes the condition first, which is what
     * tells it apart from the overload above.
     */
    private void showConditionTimePicker(Condition condition, final TextView textView) {
        // A time style of 0 means 12-hour; any other value selects 24-hour, for both the dialog
        // and the text written back.
        final boolean is24TimeStyle = manager.getTimeStyle() != 0;
        int[] conditionHour = Util.getHourMinute(condition.getConditionTime());
        int hour = conditionHour[0];
        int min = conditionHour[1];
        new OvertimeTimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Combines the picked hour and minute into the single stored time value, the same
                // form that setConditionText formats.
                int time = Util.getHoursToMinute(hourOfDay, minute);
                condition.setConditionTime(time);
                String newText;
                if (is24TimeStyle)
                    newText = Util.getTimeString(time);//24小时样式
                else
                    newText = Util.getTimeStringIn12HourFormat(time);//12小时样式

                // Only the tapped start view changes; the kind and multiplier views of the row are
                // left as they were.
                textView.setText(newText);
            }
        }, hour,
                min,
                is24TimeStyle, manager.getTimeIntervalStart()).show();
    }

    /**
     * Sorts taps into three groups by view id: kind labels open ConditionDialog, multiplier views
     * open showHourlyPicker and start views open the start-value editor. The list position for
     * each day matches the one used in initView.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sundayCondition1Tv:
                    showConditionPicker(sundayCondition1Tv, sundayCondition1StartTimeTv, sundayCondition1FactorTv,
                            workingDayItems.get(0).getCondition1());
                    break;
                case R.id.mondayCondition1Tv:
                    showConditionPicker(mondayCondition1Tv, mondayCondition1StartTimeTv, mondayCondition1FactorTv,
                            workingDayItems.get(1).getCondition1());
                    break;
                case R.id.tuesdayCondition1Tv:
                    showConditionPicker(tuesdayCondition1Tv, tuesdayCondition1StartTimeTv, tuesdayCondition1FactorTv,
                            workingDayItems.get(2).getCondition1());
                    break;
                case R.id.wednesdayCondition1Tv:
                    showConditionPicker(wednesdayCondition1Tv, wednesdayCondition1StartTimeTv, wednesdayCondition1FactorTv,
                            workingDayItems.get(3).getCondition1());
                    break;
                case R.id.thursdayCondition1Tv:
                    showConditionPicker(thursdayCondition1Tv, thursdayCondition1StartTimeTv, thursdayCondition1FactorTv,
                            workingDayItems.get(4).getCondition1());
                    break;
                case R.id.fridayCondition1Tv:
                    showConditionPicker(fridayCondition1Tv, fridayCondition1StartTimeTv, fridayCondition1FactorTv,
                            workingDayItems.get(5).getCondition1());
                    break;
                case R.id.saturdayCondition1Tv:
                    showConditionPicker(saturdayCondition1Tv, saturdayCondition1StartTimeTv, saturdayCondition1FactorTv,
                            workingDayItems.get(6).getCondition1());
                    break;
                case R.id.sundayCondition1FactorTv:
                    showHourlyPicker(workingDayItems.get(0).getCondition1(), v);
                    break;
                case R.id.mondayCondition1FactorTv:
                    showHourlyPicker(workingDayItems.get(1).getCondition1(), v);
                    break;
                case R.id.tuesdayCondition1FactorTv:
                    showHourlyPicker(workingDayItems.get(2).getCondition1(), v);
                    break;
                case R.id.wednesdayCondition1FactorTv:
                    showHourlyPicker(workingDayItems.get(3).getCondition1(), v);
                    break;
                case R.id.thursdayCondition1FactorTv:
                    showHourlyPicker(workingDayItems.get(4).getCondition1(), v);
                    break;
                case R.id.fridayCondition1FactorTv:
                    showHourlyPicker(workingDayItems.get(5).getCondition1(), v);
                    break;
                case R.id.saturdayCondition1FactorTv:
                    showHourlyPicker(workingDayItems.get(6).getCondition1(), v);
                    break;
                case R.id.sundayCondition1StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(0).getCondition1());
                    break;
                case R.id.mondayCondition1StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(1).getCondition1());
                    break;
                case R.id.tuesdayCondition1StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(2).getCondition1());
                    break;
                case R.id.wednesdayCondition1StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(3).getCondition1());
                    break;
                case R.id.thursdayCondition1StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(4).getCondition1());
                    break;
                case R.id.fridayCondition1StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(5).getCondition1());
                    break;
                case R.id.saturdayCondition1StartTimeTv:
                    showConditionTimePicker(v, workingDayItems.get(6).getCondition1());
                    break;
            }
        }
    };

    /**
     * All three views of the row are passed so that the dialog can rewrite the whole row after a
     * change of kind.
     */
    private void showConditionPicker(TextView tv1, TextView tv2, TextView tv3, Condition condition) {
        new ConditionDialog(getActivity(), tv1, tv2, tv3, condition).show();
    }

    /**
     * Fills one row from a condition. The time kind shows a formatted clock time; the hour kind
     * shows a duration in totalValueFormat; any other kind shows a dash in all three views.
     */
    private void setConditionText(TextView tv1, TextView tv2, TextView tv3, Condition condition) {
        if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
            tv1.setText(R.string.time);
            tv3.setText(Util.formatHourlyRate(condition.getConditionFactor()));
            // Same rule as the clock picker: 0 selects 12-hour text.
            boolean is24TimeStyle = manager.getTimeStyle() != 0;
            if (is24TimeStyle) {
                tv2.setText(Util.getTimeString(condition.getConditionTime()));
            } else {
                tv2.setText(Util.getTimeStringIn12HourFormat(condition.getConditionTime()));
            }
        } else if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR) {
            tv1.setText(R.string.default_hours);
            tv2.setText(Util.convertPeriodToString(condition.getConditionHour(), totalValueFormat));
            tv3.setText(Util.formatHourlyRate(condition.getConditionFactor()));
        } else {
            tv1.setText(R.string.dash);
            tv2.setText(R.string.dash);
            tv3.setText(R.string.dash);
        }
    }

    /**
     * Inner, not static, so the OK handler can reach the fragment's manager and totalValueFormat.
     * It keeps the row's three views so it can redraw them after storing the chosen kind.
     */
    public class ConditionDialog extends Dialog {
        private final TextView conditionTv;
        private final TextView startTv;
        private final TextView factorTv;
        private Condition condition;
        private RadioGroup rgConditions;

        public ConditionDialog(Context context, TextView tv1, TextView tv2, TextView tv3, Condition condition) {
            super(context);
            conditionTv = tv1;
            startTv = tv2;
            factorTv = tv3;
            this.condition = condition;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Android requires window features to be requested before setContentView, so this
            // order must stay.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_working_days_condition);
            rgConditions = (RadioGroup) findViewById(R.id.rg_working_days_condition);
            // Preselects the radio button for the current kind; any kind other than time or hour
            // opens with the none button checked.
            if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME)
                rgConditions.check(R.id.rb_condition_time);
            else if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR)
                rgConditions.check(R.id.rb_condition_hour);
            else
                rgConditions.check(R.id.rb_condition_none);

            // Cancel closes without touching the condition or the row.
            findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the kind is changed here. The start time, duration and multiplier
                    // already stored in the condition are kept and reused for the new text.
                    if (rgConditions.getCheckedRadioButtonId() == R.id.rb_condition_time) {
                        condition.setCondition(Condition.WorkingDayConditionType.CONDITION_TIME);
                        conditionTv.setText(R.string.time);
                        // The start time is shown as clock text, as in setConditionText. A stored
                        // value of 0 shows a dash here, but shows a time in setConditionText.
                        if (condition.getConditionTime() > 0) {
                            startTv.setText(manager.getTimeStyle() != 0 ? Util.getTimeString(condition.getConditionTime()) : Util.getTimeStringIn12HourFormat(condition.getConditionTime()));

                        } else {
                            startTv.setText(R.string.dash);
                        }
                        factorTv.setText(Util.formatHourlyRate(condition.getConditionFactor()));
                    } else if (rgConditions.getCheckedRadioButtonId() == R.id.rb_condition_hour) {
                        // As with the time kind, a stored duration of 0 shows a dash instead of a
                        // formatted zero.
                        condition.setCondition(Condition.WorkingDayConditionType.CONDITION_HOUR);
                        conditionTv.setText(R.string.default_hours);
                        if (condition.getConditionHour() > 0) {
                            startTv.setText(Util.convertPeriodToString(condition.getConditionHour(), totalValueFormat));
                        } else {
                            startTv.setText(R.string.dash);
                        }
                        factorTv.setText(Util.formatHourlyRate(condition.getConditionFactor()));
                    } else {
                        // The stored time, duration and multiplier stay in the condition, so
                        // choosing time or hour again later shows their earlier values.
                        condition.setCondition(Condition.WorkingDayConditionType.CONDITION_NONE);
                        conditionTv.setText(R.string.dash);
                        startTv.setText(R.string.dash);
                        factorTv.setText(R.string.dash);
                    }
                    // Reached from all three branches, so the dialog closes only after the
                    // condition and the row both reflect the choice.
                    dismiss();
                }
            });
        }
    }

    /**
     * Edits the rate multiplier with two wheels, whole part and thousandths. It returns at once
     * when the kind is none, so a row with no condition cannot get a multiplier.
     */
    private void showHourlyPicker(final Condition condition, View v) {
        if (condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_NONE) {
            return;
        }
        final TextView factorTv = ((TextView) v);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_hourly_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final NumberPicker hourPicker = (NumberPicker) convertView.findViewById(R.id.hourNumberPicker);
        final NumberPicker minPicker = (NumberPicker) convertView.findViewById(R.id.minNumberPicker);
        // NumberPicker keeps setValue inside its range, so the maxima are set before the wheels
        // are seeded.
        hourPicker.setMaxValue(3);
        minPicker.setMaxValue(999);
        // The cast truncates to the whole part. The thousandths wheel uses Math.round, so a float
        // like 1.05f, held slightly below 1.05, reopens at 50 instead of 49.
        hourPicker.setValue((int) condition.getConditionFactor());
        // The second wheel is seeded with the fraction in thousandths, so a stored 1.25 opens as
        // hour 1 and 250.
        minPicker.setValue(Math.round((condition.getConditionFactor() - (int) condition.getConditionFactor()) * 1000));
        // At a whole part of 3 the thousandths wheel is locked to 0, which caps the multiplier at
        // 3.0. Any other whole part restores the 0 to 999 range. Each change also resets the
        // thousandths to 0, so moving 1 and 250 to 2 gives 2.0, not 2.25.
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                //设置最大值
                if (i1 >= 3) {
                    minPicker.setMaxValue(0);
                    minPicker.setValue(0);
                } else {
                    minPicker.setMaxValue(999);
                    minPicker.setValue(0);
                }
            }
        });
        builder.setTitle(R.string.HOURLY_RATE_MULTIPLIER);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Despite its name, realFactor holds the thousandths count from the second wheel,
                // not a multiplier.
                final float coefficient = 0.001f;
                float realFactor = minPicker.getValue();
                // The stored multiplier is the hour wheel plus the second wheel in thousandths,
                // as it was seeded: hour 1 with 250 gives 1.25 and 1 with 50 gives 1.05.
                float hourValue = hourPicker.getValue() + realFactor * coefficient;
                // The condition and the tapped view are updated together; Cancel below stores
                // nothing.
                condition.setConditionFactor(hourValue);
                factorTv.setText(Util.formatHourlyRate(hourValue));
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(convertView);
        builder.show();
    }

    /**
     * Duration editor for the hour kind. It reuses the multiplier layout with ranges of up to 23
     * hours and 59 minutes, seeded from the stored duration split by the caller.
     */
    private void showHourPicker(final TextView textView, int hours, int minutes, final Condition condition) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_hourly_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final NumberPicker hourPicker = (NumberPicker) convertView.findViewById(R.id.hourNumberPicker);
        final NumberPicker minPicker = (NumberPicker) convertView.findViewById(R.id.minNumberPicker);
        hourPicker.setMaxValue(23);
        minPicker.setMaxValue(59);
        hourPicker.setValue(hours);
        minPicker.setValue(minutes);
        builder.setTitle(R.string.default_hours);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Combined with the same helper the clock picker uses, so the stored duration and
                // a clock time share one form, and convertPeriodToString formats it in
                // totalValueFormat.
                int hourValue = Util.getHoursToMinute(hourPicker.getValue(), minPicker.getValue());
                textView.setText(Util.convertPeriodToString(hourValue, totalValueFormat));
                condition.setConditionHour(hourValue);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(convertView);
        builder.show();
    }
}
