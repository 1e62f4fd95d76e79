/*
 * First page of the working-day settings, with a show-day checkbox, an add-to-balance checkbox and
 * a template button for each weekday. These are backed by the WorkingDayItem list passed in
 * through the newInstance arguments. The list runs Sunday first (0 = Sunday, 1 = Monday … 6 =
 * Saturday), and the dayIv slots and template ids follow the same order, with ids one higher than
 * the index. The checkbox listeners write straight into the items, and onPause also pushes the
 * show-day flags to the inherited manager. A DataBase held from onCreateView to onDestroyView
 * serves the template lookups that enable or grey out each day's button.
 */
package com.drarodex.myworktime.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drarodex.myworktime.AbsFragment;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.SettingsDayTemplate;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.Util;

import java.util.ArrayList;
import java.util.Vector;

import net.simonvt.numberpicker.NumberPicker;

public class SetworkingDaysFragment1 extends AbsFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Template buttons in list order: slot 0 is Sunday and slot 6 is Saturday.
     */
    private ImageView[] dayIv = new ImageView[7];
    private CheckBox mondayCb;
    private CheckBox tuesdayCb;
    private CheckBox weddayCb;
    private CheckBox thudayCb;
    private CheckBox fridayCb;
    private CheckBox satdayCb;
    private CheckBox sundayCb;
    @BindView(R.id.cb_monday_bonus_add_to_balance)
    CheckBox mondayCondition2Cb;
    @BindView(R.id.cb_tuesday_bonus_add_to_balance)
    CheckBox tuesdayCondition2Cb;
    @BindView(R.id.cb_wednesday_bonus_add_to_balance)
    CheckBox wednesdayCondition2Cb;
    @BindView(R.id.cb_thursday_bonus_add_to_balance)
    CheckBox thursdayCondition2Cb;
    @BindView(R.id.cb_friday_bonus_add_to_balance)
    CheckBox fridayCondition2Cb;
    @BindView(R.id.cb_saturday_bonus_add_to_balance)
    CheckBox saturdayCondition2Cb;
    @BindView(R.id.cb_sunday_bonus_add_to_balance)
    CheckBox sundayCondition2Cb;
    private DataBase dataBase;
    /**
     * Display format read from the manager in onViewCreated; it is used when a chosen break time
     * is rendered.
     */
    private int totalValueFormat;
    private ArrayList<WorkingDayItem> workingDayItems;
    private Vector<SettingsDayTemplate> dayTemplates;
    /**
     * After the guard, copies the changed box into its day's item. Re-checking Monday fires this
     * listener again, so the nested call updates item 1 before the outer call finishes. For
     * example, unchecking Sunday while it is the only checked day re-checks Monday, which marks
     * item 1 shown, and then sets item 0 hidden.
     */
    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // At least one day must stay selected
            if (!(mondayCb.isChecked() == true || tuesdayCb.isChecked() == true || weddayCb.isChecked() == true
                    || thudayCb.isChecked() == true || fridayCb.isChecked() == true || satdayCb.isChecked() == true || sundayCb.isChecked() == true)) {
                mondayCb.setChecked(true);
            }
            // Monday to Saturday map to items 1 to 6, and Sunday to item 0.
            switch (buttonView.getId()) {
                case R.id.mondayCb:
                    workingDayItems.get(1).setShowDay(mondayCb.isChecked());
                    break;
                case R.id.tuesdayCb:
                    workingDayItems.get(2).setShowDay(tuesdayCb.isChecked());
                    break;
                case R.id.wednesdayCb:
                    workingDayItems.get(3).setShowDay(weddayCb.isChecked());
                    break;
                case R.id.thursdayCb:
                    workingDayItems.get(4).setShowDay(thudayCb.isChecked());
                    break;
                case R.id.fridayCb:
                    workingDayItems.get(5).setShowDay(fridayCb.isChecked());
                    break;
                case R.id.saturdayCb:
                    workingDayItems.get(6).setShowDay(satdayCb.isChecked());
                    break;
                case R.id.sundayCb:
                    workingDayItems.get(0).setShowDay(sundayCb.isChecked());
                    break;
            }
        }
    };
    /**
     * Opens WorkingDaysActivity for the tapped day with three extras: its days_id (Sunday 1 …
     * Saturday 7, one more than the list index), the item's offset and the item's id.
     */
    private View.OnClickListener daysTemplateBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent workingDaysIntent = new Intent(getActivity(), WorkingDaysActivity.class);
            switch (v.getId()) {
                case R.id.setWorkingDaysMondayImageView:
                    workingDaysIntent.putExtra("days_id", 2);
                    workingDaysIntent.putExtra("offset_time", workingDayItems.get(1).getOffset());
                    workingDaysIntent.putExtra("KEY_WORKING_DAY_ITEM_ID", workingDayItems.get(1).getId());
                    break;
                case R.id.setWorkingDaysTuesdayImageView:
                    workingDaysIntent.putExtra("days_id", 3);
                    workingDaysIntent.putExtra("offset_time", workingDayItems.get(2).getOffset());
                    workingDaysIntent.putExtra("KEY_WORKING_DAY_ITEM_ID", workingDayItems.get(2).getId());
                    break;
                case R.id.setWorkingDaysWednesdayImageView:
                    workingDaysIntent.putExtra("days_id", 4);
                    workingDaysIntent.putExtra("offset_time", workingDayItems.get(3).getOffset());
                    workingDaysIntent.putExtra("KEY_WORKING_DAY_ITEM_ID", workingDayItems.get(3).getId());
                    break;
                case R.id.setWorkingDaysThusdayImageView:
                    workingDaysIntent.putExtra("days_id", 5);
                    workingDaysIntent.putExtra("offset_time", workingDayItems.get(4).getOffset());
                    workingDaysIntent.putExtra("KEY_WORKING_DAY_ITEM_ID", workingDayItems.get(4).getId());
                    break;
                case R.id.setWorkingDaysFridayImageView:
                    workingDaysIntent.putExtra("days_id", 6);
                    workingDaysIntent.putExtra("offset_time", workingDayItems.get(5).getOffset());
                    workingDaysIntent.putExtra("KEY_WORKING_DAY_ITEM_ID", workingDayItems.get(5).getId());
                    break;
                case R.id.setWorkingDaysSaturdayImageView:
                    workingDaysIntent.putExtra("days_id", 7);
                    workingDaysIntent.putExtra("offset_time", workingDayItems.get(6).getOffset());
                    workingDaysIntent.putExtra("KEY_WORKING_DAY_ITEM_ID", workingDayItems.get(6).getId());
                    break;
                case R.id.setWorkingDaysSundayImageView:
                    workingDaysIntent.putExtra("days_id", 1);
                    workingDaysIntent.putExtra("offset_time", workingDayItems.get(0).getOffset());
                    workingDaysIntent.putExtra("KEY_WORKING_DAY_ITEM_ID", workingDayItems.get(0).getId());
                    break;
            }

            // A view id outside the seven cases still starts the activity, just without extras.
            startActivity(workingDaysIntent);
        }
    };

    /**
     * Puts the list in the arguments under "items", which onViewCreated reads back.
     */
    public static SetworkingDaysFragment1 newInstance(ArrayList<WorkingDayItem> workingDayItems) {
        final SetworkingDaysFragment1 fragment = new SetworkingDaysFragment1();
        final Bundle args = new Bundle();
        args.putParcelableArrayList("items", workingDayItems);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Opened here and closed in onDestroyView, so the DataBase lives as long as the fragment's
        // view.
        dataBase = new DataBase(getActivity());
        dataBase.open();
        final View view = inflater.inflate(R.layout.fragment_set_workingday_1, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // The list needs at least seven entries, since initView and every listener index up to 6.
        workingDayItems = getArguments().getParcelableArrayList("items");
        totalValueFormat = manager.getTotalValueFormat();

        initView();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dataBase.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same guard as the checkbox listener, repeated so the flags saved below never mark every
        // day hidden.
        if (!(mondayCb.isChecked() == true || tuesdayCb.isChecked() == true || weddayCb.isChecked() == true
                || thudayCb.isChecked() == true || fridayCb.isChecked() == true || satdayCb.isChecked() == true || sundayCb.isChecked() == true)) {
            mondayCb.setChecked(true);
        }

        // The argument order is Monday through Sunday, unlike the list's Sunday-first order.
        manager.setShowDays(mondayCb.isChecked(), tuesdayCb.isChecked(), weddayCb.isChecked(),
                thudayCb.isChecked(), fridayCb.isChecked(), satdayCb.isChecked(), sundayCb.isChecked());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads templates on every resume, so the button icons reflect changes made while away,
        // such as in the screen the buttons open.
        dayTemplates = dataBase.getAllSettingsDayTemplate();
        for (int i = 0; i < 7; ++i) {
            // Template ids start at 1, so slot i checks id i + 1.
            if (isDayTemplateExits(i + 1)) {
                dayIv[i].setImageResource(R.drawable.go_button);
            } else {
                dayIv[i].setImageResource(R.drawable.go_button_disabled);
            }
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        getView();
    }

    /**
     * Runs from onViewCreated, so the local findViewById finds the inflated view instead of
     * returning null.
     */
    private void initView() {
        mondayCb = (CheckBox) findViewById(R.id.mondayCb);
        tuesdayCb = (CheckBox) findViewById(R.id.tuesdayCb);
        weddayCb = (CheckBox) findViewById(R.id.wednesdayCb);
        thudayCb = (CheckBox) findViewById(R.id.thursdayCb);
        fridayCb = (CheckBox) findViewById(R.id.fridayCb);
        satdayCb = (CheckBox) findViewById(R.id.saturdayCb);
        sundayCb = (CheckBox) findViewById(R.id.sundayCb);
        // The boxes take their state from the items before any listener is attached, so loading
        // neither writes back into the items nor triggers the one-day guard.
        sundayCb.setChecked(workingDayItems.get(0).isShowDay());
        mondayCb.setChecked(workingDayItems.get(1).isShowDay());
        tuesdayCb.setChecked(workingDayItems.get(2).isShowDay());
        weddayCb.setChecked(workingDayItems.get(3).isShowDay());
        thudayCb.setChecked(workingDayItems.get(4).isShowDay());
        fridayCb.setChecked(workingDayItems.get(5).isShowDay());
        satdayCb.setChecked(workingDayItems.get(6).isShowDay());
        mondayCb.setText(R.string.monday);
        tuesdayCb.setText(R.string.tuesday);
        weddayCb.setText(R.string.wednesday);
        thudayCb.setText(R.string.thursday);
        fridayCb.setText(R.string.friday);
        satdayCb.setText(R.string.saturday);
        sundayCb.setText(R.string.sunday);

        dayIv[0] = (ImageView) findViewById(R.id.setWorkingDaysSundayImageView);
        dayIv[1] = (ImageView) findViewById(R.id.setWorkingDaysMondayImageView);
        dayIv[2] = (ImageView) findViewById(R.id.setWorkingDaysTuesdayImageView);
        dayIv[3] = (ImageView) findViewById(R.id.setWorkingDaysWednesdayImageView);
        dayIv[4] = (ImageView) findViewById(R.id.setWorkingDaysThusdayImageView);
        dayIv[5] = (ImageView) findViewById(R.id.setWorkingDaysFridayImageView);
        dayIv[6] = (ImageView) findViewById(R.id.setWorkingDaysSaturdayImageView);

        sundayCondition2Cb.setChecked(workingDayItems.get(0).shouldAddToBalance());
        mondayCondition2Cb.setChecked(workingDayItems.get(1).shouldAddToBalance());
        tuesdayCondition2Cb.setChecked(workingDayItems.get(2).shouldAddToBalance());
        wednesdayCondition2Cb.setChecked(workingDayItems.get(3).shouldAddToBalance());
        thursdayCondition2Cb.setChecked(workingDayItems.get(4).shouldAddToBalance());
        fridayCondition2Cb.setChecked(workingDayItems.get(5).shouldAddToBalance());
        saturdayCondition2Cb.setChecked(workingDayItems.get(6).shouldAddToBalance());

        // The fragment itself handles the add-to-balance boxes; see onCheckedChanged.
        sundayCondition2Cb.setOnCheckedChangeListener(this);
        mondayCondition2Cb.setOnCheckedChangeListener(this);
        tuesdayCondition2Cb.setOnCheckedChangeListener(this);
        wednesdayCondition2Cb.setOnCheckedChangeListener(this);
        thursdayCondition2Cb.setOnCheckedChangeListener(this);
        fridayCondition2Cb.setOnCheckedChangeListener(this);
        saturdayCondition2Cb.setOnCheckedChangeListener(this);


        dayTemplates = dataBase.getAllSettingsDayTemplate();
        // Uses the same enable test as onResume, and also attaches the click listener, which
        // happens only here.
        for (int i = 0; i < 7; ++i) {
            if (isDayTemplateExits(i + 1)) {
                dayIv[i].setImageResource(R.drawable.go_button);
            } else {
                dayIv[i].setImageResource(R.drawable.go_button_disabled);
            }
            dayIv[i].setOnClickListener(daysTemplateBtnClickListener);
        }

        // Attached last for the reason noted where the boxes are first checked.
        mondayCb.setOnCheckedChangeListener(checkChangeListener);
        tuesdayCb.setOnCheckedChangeListener(checkChangeListener);
        weddayCb.setOnCheckedChangeListener(checkChangeListener);
        thudayCb.setOnCheckedChangeListener(checkChangeListener);
        fridayCb.setOnCheckedChangeListener(checkChangeListener);
        satdayCb.setOnCheckedChangeListener(checkChangeListener);
        sundayCb.setOnCheckedChangeListener(checkChangeListener);

    }

    /**
     * Copies an add-to-balance box into its day's item with the same Sunday-at-0 indexing. Unlike
     * the show-day boxes, no minimum number of checked boxes applies here.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_monday_bonus_add_to_balance:
                workingDayItems.get(1).setAddToBalance(isChecked);
                break;
            case R.id.cb_tuesday_bonus_add_to_balance:
                workingDayItems.get(2).setAddToBalance(isChecked);
                break;
            case R.id.cb_wednesday_bonus_add_to_balance:
                workingDayItems.get(3).setAddToBalance(isChecked);
                break;
            case R.id.cb_thursday_bonus_add_to_balance:
                workingDayItems.get(4).setAddToBalance(isChecked);
                break;
            case R.id.cb_friday_bonus_add_to_balance:
                workingDayItems.get(5).setAddToBalance(isChecked);
                break;
            case R.id.cb_saturday_bonus_add_to_balance:
                workingDayItems.get(6).setAddToBalance(isChecked);
                break;
            case R.id.cb_sunday_bonus_add_to_balance:
                workingDayItems.get(0).setAddToBalance(isChecked);
                break;
        }
    }

    /**
     * Searches the fragment's root view, and returns null while no view exists.
     */
    private View findViewById(int id) {
        View view = getView();
        if (view == null) return null;
        return view.findViewById(id);
    }

    /**
     * True only when the first template with a matching id has a schedule that exists and has at
     * least one time sheet. The search stops at that first match, so a later template with the
     * same id is never checked. No match, a missing schedule or an empty time-sheet list all give
     * false.
     */
    private boolean isDayTemplateExits(int id) {
        boolean flag = false;
        for (int i = 0; i < dayTemplates.size(); ++i) {
            SettingsDayTemplate template = dayTemplates.get(i);
            if (template.getId() == id) {
                Schedule schedule = dataBase.getSchedule(template.getScheduleId());
                if (schedule == null) {
                    break;
                }

                if (dataBase.getAllTimeSheet(schedule).size() > 0) {
                    flag = true;
                }
                break;
            }
        }
        return flag;
    }

    /**
     * Lets the user pick an hour (0 to 23) and a minute (0 to 59), both seeded from defaultValue
     * by splitting it with Util.getHourMinute.
     */
    private void showBreakTimePicker(final TextView breakLableText, int defaultValue, final WorkingDayItem item) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_hourly_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final NumberPicker hourNumberPicker = (NumberPicker) v.findViewById(R.id.hourNumberPicker);
        final NumberPicker minNumberPicker = (NumberPicker) v.findViewById(R.id.minNumberPicker);

        int[] tempTime = Util.getHourMinute(defaultValue);
        hourNumberPicker.setMaxValue(23);
        minNumberPicker.setMaxValue(59);

        hourNumberPicker.setValue(tempTime[0]);
        minNumberPicker.setValue(tempTime[1]);

        builder.setTitle(R.string.flat_hours);
        builder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On OK the two picker values are combined with Util.getHoursToMinute. The
                        // result is shown in breakLableText using totalValueFormat and stored as
                        // the item's break time; Cancel changes nothing.
                        int time = Util.getHoursToMinute(hourNumberPicker.getValue(), minNumberPicker.getValue());
                        breakLableText.setText(Util.convertPeriodToString(time, totalValueFormat));
                        item.setBreakTime(time);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.setView(v);
        builder.show();
    }
}
