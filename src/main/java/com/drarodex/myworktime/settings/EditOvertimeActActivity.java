/*
 * Edits one overtime activity record handed over in the launching Intent and saves the edits when
 * the screen pauses. onCreate binds the views, wires the listeners in initView, then copies the
 * parcel's values into fields and widgets through updateField. Switch, radio and picker callbacks
 * keep those fields in step, while the hourly rate and amount style dialogs write straight onto
 * the record. On pause, doUpdateTask copies everything back and, if the record differs from the
 * snapshot taken at load, disables the old row, inserts a new one and repoints preferences and any
 * linked timesheet to the new id. The database is opened in onResume and closed in onPause right
 * after that save, so the save relies on this order.
 */
package com.drarodex.myworktime.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.drarodex.myworktime.AbsFragmentActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.NewFaqActivity;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.view.Switch;

import java.util.Calendar;
import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

/**
 * Screen-level state lives in plain fields shared by the dialogs, the switch listener and the save
 * step; the nested dialog classes are inner classes so they can read and write activity and
 * offsetValue directly.
 */
public class EditOvertimeActActivity extends AbsFragmentActivity implements View.OnClickListener {

    /**
     * Intent extras key for the OvertimeActivity parcel; onCreate also reads an optional TimeSheet
     * parcel under "TIME_SHEET".
     */
    public static final String KEY_ID = "DefineOvertimeActivityAddActivity_key";

    /**
     * Working copies of the record's values: updateField fills them from the parcel and
     * doUpdateTask writes them back, so a widget callback that does not update its field here
     * loses its change on save. id and enable are loaded but doUpdateTask does not write them
     * back.
     */
    private int id = -1;
    /**
     * Allowance as produced by Util.getHoursToMinute from the allowance picker, held as a float;
     * allowanceDay is derived from it by dividing by the preference day rate.
     */
    private float allowance = 0;
    private float allowanceDay = 0;
    private String title = "";
    private float amount = 0;
    private boolean estimateMode = true;
    private boolean flatMode = false;
    private boolean enable = true;
    /**
     * Flat-time value set by the default-hour picker or TimePickerFragment, built with
     * Util.getHoursToMinute from an hour and minute pair.
     */
    private int offsetValue;
    private boolean overtimeReduce = false;
    private boolean showAmount = false;
    private int subsequence;
    private boolean userDefault = true;

    private EditText nameEt;
    private EditText amountEt;
    private TextView allowanceDayTv;

    private RadioButton countRadioBtn;
    private RadioButton notCountRadioBtn;

    private TextView allowanceTv;
    private TextView hourTv;
    private Switch flatSwitch;
    /**
     * The record being edited; after a save it is replaced by the row that insertActivity returns,
     * so later reads see the new id.
     */
    private OvertimeActivity activity;
    private Switch ownAccountSwitch;
    private Switch showAmountSwitch;
    private Switch reducerSwitch;
    private TextView breakTv;
    private TextView hourlyRateTv;
    private Switch breakFlatHrsSwitch;
    /**
     * Default break value built by the break picker; it is written to the record only when
     * doUpdateTask runs.
     */
    private int breakDefault;
    /**
     * Display format code read once in onCreate and passed to every Util.convertPeriodToString
     * call on this screen.
     */
    private int totalValueFormat;
    /**
     * Snapshot of the record as loaded (or as last saved), used both to detect whether anything
     * changed and as the row to disable when it did.
     */
    private OvertimeActivity oldActivity;
    /**
     * Optional timesheet entry that points at this activity; it is relinked to the new row id on
     * save.
     */
    private TimeSheet timeSheet = null;
    protected PreferenceManager manager;
    private DataBase dataBase;

    // region BindView
    @BindView(R.id.amountStyleTv) TextView amountStyleTv;

    // endregion

    public void updateBg(int viewId) {
        // Swaps in the app-wide background bitmap when the user has not kept the default
        // background; API 16 and up use setBackground, older levels the older
        // setBackgroundDrawable.
        View layoutView = findViewById(viewId);
        if (!manager.isDefaultBackground()) {
            if (Util.getApiLevel() >= 16) {
                layoutView.setBackground(
                        new BitmapDrawable(getResources(), Util.getBGBitmap()));
            } else {
                layoutView.setBackgroundDrawable(
                        new BitmapDrawable(getResources(), Util.getBGBitmap()));
            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife.bind must run before initView because initView disables amountStyleTv, which
        // only the binding fills in.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        ButterKnife.bind(this);

        manager = PreferenceManager.getInstance(this);
        // Read before updateField, which formats every period with this value.
        totalValueFormat = manager.getTotalValueFormat();

        dataBase = new DataBase(this);
        initView();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            activity = b.getParcelable(KEY_ID);
            // The copy is taken before any widget callback can change the record, so doUpdateTask
            // can compare the edited record against the values that came in.
            oldActivity = new OvertimeActivity(activity);
            timeSheet = b.getParcelable("TIME_SHEET");

            // Without a record the widgets keep the defaults that initView set.
            if (activity != null)
                updateField();
        }

    }

    @Override protected void onResume() {
        view = findViewById(R.id.rootlinear);
        super.onResume();
        // Opened on every resume because onPause closes it after each save.
        dataBase.open();
    }

    /**
     * Gathers the edited values into activity and stores them only when they differ from
     * oldActivity. Instead of overwriting, it disables the previous row and inserts the edited
     * record as a new row, then moves every reference this screen knows about to the new id.
     */
    private void doUpdateTask() {
        boolean isFastCheckInActivity;
        boolean isAllowanceActivity = false;
        this.title = nameEt.getText().toString();
        // Unparseable text, including an empty field, leaves amount at its previous value, so a
        // blank amount field does not reset a loaded amount.
        try {
            this.amount = Float.parseFloat(amountEt.getText().toString());
        } catch (NumberFormatException nfe) {
        }
        // Both preference checks use the old id and must happen before insertActivity, which hands
        // back a record with a new id.
        isFastCheckInActivity = activity.getId() == manager.getFastCheckInActivityId();
        isAllowanceActivity = activity.getId() == manager.getAllowanceActivityId();
        // The radio state is read directly, so the value wins over anything the radio click
        // handlers or the own-account switch put into estimateMode.
        this.estimateMode = countRadioBtn.isChecked();
        activity.setTitle(title);
        activity.setAllowance(allowance);
        activity.setAllowanceDays(allowanceDay);
        activity.setAmount(amount);
        activity.setEstimateMode(estimateMode);
        activity.setFlatMode(flatMode);
        activity.setOffset(offsetValue);
        activity.setOvertimeReduce(overtimeReduce);
        activity.setShowAmount(showAmount);
        activity.setSubsequence(subsequence);
        activity.setUserDefault(userDefault);
        // These two switches have no backing field; their checked state is the only copy of the
        // value.
        activity.setBreakFlatHours(breakFlatHrsSwitch.isChecked());
        activity.setOwnAccount(ownAccountSwitch.isChecked());
        activity.setBreakDefault(breakDefault);

        // An unchanged record writes nothing, so pausing without edits leaves the database
        // untouched.
        if (oldActivity != null && oldActivity.equalsWith(activity)) {
            return;
        } else {
            // The previous row is kept but marked disabled before the new version is inserted.
            if (oldActivity != null) {
                oldActivity.setEnable(false);
                dataBase.updateActivity(oldActivity);
            }
            activity = dataBase.insertActivity(activity);
            // The new row is now the stored version, so a later pause compares against it.
            oldActivity = new OvertimeActivity(activity);
            // Preferences that named the old row as the fast check-in or allowance activity are
            // moved to the new id so they keep pointing at the current version.
            if (isFastCheckInActivity) {
                manager.setFastCheckInActivity(activity.getId());
            }

            if (isAllowanceActivity)
                manager.setAllowanceActivityId(activity.getId());

            // make sure to link timesheet entry with new activity
            if (timeSheet != null) {
                // Only the optional timesheet passed in is relinked.
                timeSheet.setActivityId(activity.getId());
                dataBase.updateTimesheet(timeSheet);
            }

        }
        return;

    }

    @Override protected void onPause() {
        // Saving must come before close because doUpdateTask reads and writes through dataBase.
        doUpdateTask();
        dataBase.close();
        super.onPause();
    }

    /**
     * Looks up the widgets, attaches listeners and sets the starting enabled and checked states;
     * updateField may then change these through setChecked, which fires swithListener.
     */
    private void initView() {
        nameEt = (EditText) findViewById(R.id.activityNameEditText);
        allowanceTv = (TextView) findViewById(R.id.allowanceBankEditText);
        flatSwitch = (Switch) findViewById(R.id.activityFlatTimeSwitch);
        amountEt = (EditText) findViewById(R.id.amountEt);
        hourTv = (TextView) findViewById(R.id.activityOffsetDeafultHourTextView);
        allowanceDayTv = (TextView) findViewById(R.id.allowanceBankDaysTv);
        showAmountSwitch = (Switch) findViewById(R.id.showAmountSwitch);
        reducerSwitch = (Switch) findViewById(R.id.reducerSwitch);
        breakFlatHrsSwitch = (Switch) findViewById(R.id.activityBreakFlatHrsSwitch);
        ownAccountSwitch = (Switch) findViewById(R.id.activityOwnAccountSwitch);
        hourlyRateTv = (TextView) findViewById(R.id.tv_hourly_rate);
        breakTv = (TextView) findViewById(R.id.tv_default_break);
        countRadioBtn = (RadioButton) findViewById(R.id.activityOffsetCountRadioBtn);
        notCountRadioBtn = (RadioButton) findViewById(R.id.activityOffsetNotCountRadioBtn);

        // Unchecked before the listener is attached, so this does not run the flat-mode branch.
        flatSwitch.setChecked(false);
        hourTv.setEnabled(false);
        // One shared listener serves all five switches and dispatches on the view id.
        flatSwitch.setOnCheckedChangeListener(swithListener);
        showAmountSwitch.setOnCheckedChangeListener(swithListener);
        reducerSwitch.setOnCheckedChangeListener(swithListener);
        ownAccountSwitch.setOnCheckedChangeListener(swithListener);
        breakFlatHrsSwitch.setOnCheckedChangeListener(swithListener);

        hourTv.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                onDefautlHourTvClicked(v);

            }
        });

        allowanceTv.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                onAllowanceClicked(v);
            }
        });

        hourTv.setEnabled(false);
        showAmountSwitch.setChecked(false);
        reducerSwitch.setChecked(false);
        amountEt.setEnabled(false);
        amountStyleTv.setEnabled(false);
        // hourlyRateTv and breakTv route through onClick; amountStyleTv is only wired later in
        // updateField.
        hourlyRateTv.setOnClickListener(this);
        breakTv.setOnClickListener(this);
    }

    /**
     * Keeps the mode fields and dependent widgets consistent whenever a switch changes, whether
     * from a tap or a setChecked call in updateField.
     */
    private CompoundButton.OnCheckedChangeListener swithListener = new CompoundButton.OnCheckedChangeListener() {

        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.activityFlatTimeSwitch:
                    flatMode = isChecked;
                    // Flat mode shows the bottom section and forces the break-flat-hours switch
                    // off and locked; unchecking it fires this listener again and disables
                    // breakTv.
                    if (isChecked) {
                        findViewById(R.id.bottomLl).setVisibility(View.VISIBLE);
                        breakFlatHrsSwitch.setChecked(false);
                        breakFlatHrsSwitch.setEnabled(false);
                        hourlyRateTv.setEnabled(false);
                    } else {
                        // Leaving flat mode also unchecks the reducer switch, which re-enters this
                        // listener and sets overtimeReduce to false; for example, turning flat
                        // mode off while the reducer is on saves overtimeReduce as false.
                        hourlyRateTv.setEnabled(true);
                        findViewById(R.id.bottomLl).setVisibility(View.GONE);
                        breakFlatHrsSwitch.setEnabled(true);
                        breakTv.setEnabled(false);
                        reducerSwitch.setChecked(false);
                    }
                    break;
                case R.id.showAmountSwitch:
                    amountEt.setEnabled(isChecked);
                    amountStyleTv.setEnabled(isChecked);
                    showAmount = isChecked;
                    break;
                case R.id.reducerSwitch:
                    overtimeReduce = isChecked;
                    break;
                case R.id.activityBreakFlatHrsSwitch:
                    breakTv.setEnabled(isChecked);
                    break;
                case R.id.activityOwnAccountSwitch:
                    // Own account forces the not-count choice and locks both radios; turning it
                    // off restores count and unlocks them. estimateMode is not touched here
                    // because doUpdateTask reads countRadioBtn on save.
                    if (isChecked) {
                        notCountRadioBtn.setChecked(true);
                        countRadioBtn.setEnabled(false);
                        notCountRadioBtn.setEnabled(false);
                    } else {
                        countRadioBtn.setChecked(true);
                        countRadioBtn.setEnabled(true);
                        notCountRadioBtn.setEnabled(true);
                    }
                    break;

            }
        }
    };

    /**
     * A clicked radio is checked, so this sets estimateMode to false.
     */
    public void onNotCountRadioClicked(View v) {
        estimateMode = !((RadioButton) v).isChecked();
    }

    /**
     * Two-wheel picker for the default break, hours 0 to 23 and minutes 0 to 59, seeded from the
     * record's stored break default. OK stores the combined value in breakDefault and shows it on
     * the tapped view; Cancel changes nothing.
     */
    public void onBreakValueClicked(View view) {
        final TextView tv = (TextView) view;
        final View dialogLayout =
                getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(EditOvertimeActActivity.this);
        final NumberPicker hourNumberPicker =
                (NumberPicker) dialogLayout.findViewById(R.id.hourNumberPicker);
        final NumberPicker minNumberPicker =
                (NumberPicker) dialogLayout.findViewById(R.id.minNumberPicker);

        alBuilder.setTitle(getString(R.string.break_default));
        int hoursMins[] = Util.getHourMinute(activity.getBreakDefault());
        hourNumberPicker.setMaxValue(23);
        hourNumberPicker.setMinValue(0);
        hourNumberPicker.setValue(hoursMins[0]);
        minNumberPicker.setMaxValue(59);
        minNumberPicker.setMinValue(0);
        minNumberPicker.setValue(hoursMins[1]);
        alBuilder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialog, int which) {
                        int hours = hourNumberPicker.getValue();
                        int mins = minNumberPicker.getValue();
                        // Only the field changes here; the record gets it in doUpdateTask.
                        breakDefault = Util.getHoursToMinute(hours, mins);
                        String valueToShow = Util.convertPeriodToString(breakDefault, totalValueFormat);
                        tv.setText(valueToShow);
                        dialog.dismiss();
                    }
                });

        alBuilder.setNegativeButton(getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alBuilder.setView(dialogLayout);
        alBuilder.show();
    }

    public void onCountRadioClicked(View v) {
        estimateMode = ((RadioButton) v).isChecked();
    }

    /**
     * Choosing the default offset turns userDefault off and disables the hour picker entry.
     */
    public void onOffetRadioClicked(View v) {
        if (((RadioButton) v).isChecked()) {
            userDefault = false;
            hourTv.setEnabled(false);
        }
    }

    /**
     * Choosing explicit hours turns userDefault on and lets the user open the hour picker.
     */
    public void onDeafultHourRadioClicked(View v) {
        if (((RadioButton) v).isChecked()) {
            this.userDefault = true;
            hourTv.setEnabled(true);
        }
    }

    /**
     * Same two-wheel picker as the break dialog, but the hour wheel goes up to 9999 so long flat
     * periods fit; OK stores the result in offsetValue and shows it on the tapped view.
     */
    public void onDefautlHourTvClicked(View view) {
        final TextView tv = (TextView) view;
        final View dialogLayout =
                getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(EditOvertimeActActivity.this);
        final NumberPicker hourNumberPicker =
                (NumberPicker) dialogLayout.findViewById(R.id.hourNumberPicker);
        final NumberPicker minNumberPicker =
                (NumberPicker) dialogLayout.findViewById(R.id.minNumberPicker);

        alBuilder.setTitle(getString(R.string.flatTimeSelectMsg));
        int[] hoursMins = Util.getHourMinute(this.offsetValue);
        hourNumberPicker.setMaxValue(9999);
        hourNumberPicker.setMinValue(0);
        hourNumberPicker.setValue(hoursMins[0]);
        minNumberPicker.setMaxValue(59);
        minNumberPicker.setMinValue(0);
        minNumberPicker.setValue(hoursMins[1]);
        alBuilder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialog, int which) {
                        int hours = hourNumberPicker.getValue();
                        int mins = minNumberPicker.getValue();
                        offsetValue = Util.getHoursToMinute(hours, mins);
                        String valueToShow = Util.convertPeriodToString(offsetValue,
                                totalValueFormat);

                        tv.setText(valueToShow);
                        dialog.dismiss();
                    }
                });

        alBuilder.setNegativeButton(getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alBuilder.setView(dialogLayout);
        alBuilder.show();
    }

    /**
     * Picker for the allowance bank. OK stores the combined value in allowance, then derives
     * allowanceDay by dividing by the preference day rate and shows both.
     */
    public void onAllowanceClicked(View view) {
        final TextView tv = (TextView) view;
        final View dialogLayout =
                getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(EditOvertimeActActivity.this);
        final NumberPicker hourNumberPicker =
                (NumberPicker) dialogLayout.findViewById(R.id.hourNumberPicker);
        final NumberPicker minNumberPicker =
                (NumberPicker) dialogLayout.findViewById(R.id.minNumberPicker);

        alBuilder.setTitle(getString(R.string.flatTimeSelectMsg));
        // The float is truncated to int before being split into hours and minutes.
        int[] hoursMins = Util.getHourMinute((int) allowance);
        hourNumberPicker.setMaxValue(9999);
        hourNumberPicker.setMinValue(0);
        hourNumberPicker.setValue(hoursMins[0]);
        minNumberPicker.setMaxValue(59);
        minNumberPicker.setMinValue(0);
        // Clamps the minute part to the wheel's 59 maximum.
        minNumberPicker.setValue(hoursMins[1] <= 59 ? hoursMins[1] : 59);
        alBuilder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialog, int which) {
                        int hours = hourNumberPicker.getValue();
                        int mins = minNumberPicker.getValue();
                        allowance = Util.getHoursToMinute(hours, mins);
                        String valueToShow = Util.convertPeriodToString((int) allowance,
                                totalValueFormat);
                        // Worked example: with allowance 960 and a day rate of 480, allowanceDay
                        // is 2.0 and shows as "2.00".
                        allowanceDay = (float) allowance / manager.getFormulaDayRate();
                        allowanceDayTv.setText(String.format("%.02f", allowanceDay));
                        tv.setText(valueToShow);

                        dialog.dismiss();
                    }
                });

        alBuilder.setNegativeButton(getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alBuilder.setView(dialogLayout);
        alBuilder.show();
    }

    public void onBackBtnClicked(View v) {
        onBackPressed();
    }

    /**
     * Copies the record into the fields first and then into the widgets. Several setChecked calls
     * below fire swithListener, so enabled states set here can be changed again by that listener.
     */
    private void updateField() {
        id = activity.getId();
        title = activity.getTitle();
        allowance = activity.getAllowance();
        allowanceDay = activity.getAllowanceDays();
        amount = activity.getAmount();
        estimateMode = activity.isEstimateMode();
        flatMode = activity.isFlatMode();
        enable = activity.isEnable();
        offsetValue = activity.getOffsetValue();
        overtimeReduce = activity.isOvertimeReduce();
        showAmount = activity.isShowAmount();
        subsequence = activity.getSubsequence();
        userDefault = activity.isUserDefault();
        breakDefault = activity.getBreakDefault();

        nameEt.setText(title);
        if (estimateMode) {
            ((RadioButton) findViewById(R.id.activityOffsetCountRadioBtn)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.activityOffsetNotCountRadioBtn))
                    .setChecked(true);
        }

        allowanceTv.setText(Util.convertPeriodToString((int) allowance, totalValueFormat));
        allowanceDayTv.setText(String.format("%.02f", allowanceDay));
        flatSwitch.setChecked(flatMode);
        // userDefault false selects the default-offset radio and leaves the hour text unset and
        // disabled; true selects the hours radio and shows offsetValue.
        if (!userDefault) {
            ((RadioButton) findViewById(R.id.activityOffsetDeafultOffsetRadioBtn))
                    .setChecked(true);
            hourTv.setEnabled(false);

        } else {
            ((RadioButton) findViewById(R.id.activityOffsetDeafultHoursRadioBtn))
                    .setChecked(true);
            hourTv.setEnabled(true);
            hourTv.setText(Util.convertPeriodToString(offsetValue, totalValueFormat));
        }
        showAmountSwitch.setChecked(showAmount);
        if (showAmount) {
            amountEt.setEnabled(true);
            // Locale.US keeps a period as the decimal separator, so Float.parseFloat in
            // doUpdateTask can read the value back regardless of device locale.
            amountEt.setText(String.format(Locale.US, "%.02f", amount));
        }
        if (activity.getAmountStyle() == OvertimeActivity.AmountStyle.HOURLY) {
            amountStyleTv.setText(R.string.hourly);
        } else {
            amountStyleTv.setText(R.string.lump_sum);
        }
        reducerSwitch.setChecked(overtimeReduce);
        breakFlatHrsSwitch.setChecked(activity.isBreakFlatHours());
        breakTv.setText(Util.convertPeriodToString(breakDefault, totalValueFormat));
        breakTv.setEnabled(activity.isBreakFlatHours());
        ownAccountSwitch.setChecked(activity.isOwnAccount());
        hourlyRateTv.setText(Util.formatHourlyRate(activity.getHourlyRate()));
        // Applied last so flat mode's restrictions win over the break settings restored above;
        // with flatMode true, breakTv ends disabled even when isBreakFlatHours is true.
        if (flatMode) {
            findViewById(R.id.bottomLl).setVisibility(View.VISIBLE);
            breakFlatHrsSwitch.setEnabled(false);
            breakTv.setEnabled(false);
        } else
            findViewById(R.id.bottomLl).setVisibility(View.GONE);

        // The style label becomes clickable only once a record is loaded, since AmountStyleDialog
        // reads activity when it opens.
        amountStyleTv.setOnClickListener(this);

    }

    /**
     * Opens the FAQ screen.
     */
    public void onInfoBtnClicked(View v) {
        Intent i = new Intent(this, NewFaqActivity.class);
        startActivity(i);
    }

    /**
     * Dispatches clicks from the views that registered this activity as their listener.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_default_break:
                onBreakValueClicked(v);
                break;
            case R.id.tv_hourly_rate:
                showHourlyPicker();
                break;
            case R.id.amountStyleTv:
                showAmountStylePicker();
                break;
            default:
                break;
        }
    }

    private void showAmountStylePicker() {
        AmountStyleDialog dialog = new AmountStyleDialog(this, amountStyleTv);
        dialog.show();
    }

    /**
     * show number picker for the hourly rate multiplier
     */
    private void showHourlyPicker() {
        // The dialog_hourly_picker wheels stand for the integer part (0 to 3) and the thousandths
        // (0 to 999) of the multiplier; OK writes the result straight onto activity rather than
        // into a field.
        LayoutInflater layoutInflater = getLayoutInflater();
        final View dialogLayout = layoutInflater.inflate(R.layout.dialog_hourly_picker, null);
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(EditOvertimeActActivity.this);
        final NumberPicker hourNumberPicker =
                (NumberPicker) dialogLayout.findViewById(R.id.hourNumberPicker);
        final NumberPicker minNumberPicker =
                (NumberPicker) dialogLayout.findViewById(R.id.minNumberPicker);
        hourNumberPicker.setMaxValue(3);
        minNumberPicker.setMaxValue(999);
        hourNumberPicker.setValue((int) activity.getHourlyRate());
        // The fraction is rounded to thousandths, so a stored 1.05 reads as 050 despite float
        // rounding.
        minNumberPicker.setValue(
                (int) Math.round((activity.getHourlyRate() - (int) activity.getHourlyRate()) * 1000));
        hourNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Reaching 3 on the integer wheel collapses the fraction wheel to 0 so the
                // multiplier cannot go above 3.000; any change of the integer wheel resets the
                // fraction to 0.
                if (newVal >= 3) {
                    minNumberPicker.setMaxValue(0);
                    minNumberPicker.setValue(0);
                } else {
                    minNumberPicker.setMaxValue(999);
                    minNumberPicker.setValue(0);
                }
            }
        });
        alBuilder.setTitle(R.string.HOURLY_RATE_MULTIPLIER);
        alBuilder.setPositiveButton(getString(R.string.OK),
                new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Example: wheels at 2 and 125 give 2 + 125 × 0.001 = 2.125 (to float
                        // precision).
                        float value = hourNumberPicker.getValue() + minNumberPicker.getValue() * 0.001F;
                        activity.setHourlyRate(value);
                        hourlyRateTv.setText(Util.formatHourlyRate(activity.getHourlyRate()));
                        dialog.dismiss();
                    }
                });

        alBuilder.setNegativeButton(getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {

                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alBuilder.setView(dialogLayout);
        alBuilder.show();
    }

    /**
     * Time-of-day picker dialog bound to a target text view; choosing a time stores it into the
     * outer offsetValue and shows it as zero-padded "HH : MM". The constructors take the view to
     * update plus the initial hour and minute.
     */
    @SuppressLint("ValidFragment") public class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {
        private TextView timeTv;
        private int hour = -1, minute = -1;

        public TimePickerFragment(View v, int hour, int min, int totalMin) {
            timeTv = (TextView) v;
            this.hour = hour;
            this.minute = min;
        }

        public TimePickerFragment(View v) {
            this(v, 0, 0, 0);
        }

        /**
         * Replaces the initial hour and minute with the current local time; it only has an effect
         * if called before onCreateDialog reads them.
         */
        public void updateTimeToCurrentTime() {
            Calendar cal = Calendar.getInstance();
            this.hour = cal.get(Calendar.HOUR_OF_DAY);
            this.minute = cal.get(Calendar.MINUTE);

        }

        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The final true asks TimePickerDialog for 24-hour mode.
            return new TimePickerDialog(EditOvertimeActActivity.this, this, hour,
                    minute, true);
        }

        @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Single-digit values get a leading zero, so 7 and 5 give "07 : 05".
            String strTime =
                    (hourOfDay > 9 ? hourOfDay : "0" + hourOfDay) + " : "
                            + (minute > 9 ? minute : "0" + minute);
            offsetValue = Util.getHoursToMinute(hourOfDay, minute);
            timeTv.setText(strTime);
        }

    }

    /**
     * Small dialog offering hourly or lump-sum amount styles. OK writes the choice onto the outer
     * activity's record and the label passed in; Cancel leaves both unchanged.
     */
    public class AmountStyleDialog extends Dialog {

        private final TextView styleTv;
        private RadioGroup rgConditions;

        public AmountStyleDialog(@NonNull Context context, TextView styleTv) {
            super(context);
            this.styleTv = styleTv;
        }

        @Override protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_amount_style);
            rgConditions = findViewById(R.id.rg_amount_style);
            // Preselects the record's current style; anything other than HOURLY shows as lump sum.
            if (activity.getAmountStyle() == OvertimeActivity.AmountStyle.HOURLY) {
                rgConditions.check(R.id.rb_hourly);
            } else {
                rgConditions.check(R.id.rb_lump_sum);
            }
            findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    dismiss();
                }
            });
            findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    // Any selection other than the hourly radio is saved as LUMP_SUM.
                    if (rgConditions.getCheckedRadioButtonId() == R.id.rb_hourly) {
                        activity.setAmountStyle(OvertimeActivity.AmountStyle.HOURLY);
                        styleTv.setText(R.string.hourly);
                    } else {
                        activity.setAmountStyle(OvertimeActivity.AmountStyle.LUMP_SUM);
                        styleTv.setText(R.string.lump_sum);
                    }
                    dismiss();
                }
            });
        }
    }
}
