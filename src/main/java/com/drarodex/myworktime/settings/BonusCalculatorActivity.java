/*
 * onCreate opens the database, reads the display format and the bonus activity, and shows today as
 * the default day. The hours picker sets minutes, and Calculate shows getBonus. Book shows the
 * bonus as well, checks that a bonus activity exists and that the bonus is positive, then finds or
 * creates the day's schedule and inserts one flat timesheet before finishing. The database stays
 * open for the activity's whole life.
 */
package com.drarodex.myworktime.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.utils.Util;

import net.simonvt.numberpicker.NumberPicker;

import java.util.Date;

/**
 * Bonus calculator: the bonus for some hours at a factor, counted as the working-day conditions
 * count it (only the extra beyond the hours), booked as flat hours of the bonus activity
 * (PreferenceManager.getBonusCalcActivityId) on a chosen day.
 */
public class BonusCalculatorActivity extends AbsActivity {

    /**
     * Opened in onCreate and closed in onDestroy; every click handler uses it while it is open.
     */
    private DataBase dataBase;
    /**
     * Null when the configured id matches no activity; booking then stops with a toast.
     */
    private OvertimeActivity bonusActivity;
    private TextView hoursTv;
    private EditText factorEt;
    private TextView bonusTv;
    private TextView dayTv;
    /**
     * The duration picked in the hours dialog, in minutes; 0 until the user picks one.
     */
    private int minutes = 0;
    /**
     * Time style 2 selects decimal display of durations.
     */
    private boolean isDecimal;
    private int totalValueFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bonus_calculator);
        dataBase = new DataBase(this);
        dataBase.open();
        isDecimal = manager.getTimeStyle() == 2;
        totalValueFormat = manager.getTotalValueFormat();

        bonusActivity = dataBase.getActivity(manager.getBonusCalcActivityId());
        if (bonusActivity != null) {
            ((TextView) findViewById(R.id.activityTv)).setText(bonusActivity.getTitle());
        }
        hoursTv = findViewById(R.id.hoursTv);
        factorEt = findViewById(R.id.factorEt);
        bonusTv = findViewById(R.id.bonusTv);
        dayTv = findViewById(R.id.dayTv);
        hoursTv.setText(Util.convertPeriodToString(minutes, isDecimal, totalValueFormat));
        // Today's midnight is the default day; onBookBtnClicked reads the chosen day back from
        // dayTv's tag as a Long.
        CreateBulkTimeSheetActivity.showDay(dayTv, Util.getMidNightDate(new Date()).getTime());
    }

    @Override
    protected void onResume() {
        view = findViewById(R.id.rootlinear);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataBase.close();
    }

    public void onBackBtnClicked(View v) {
        finish();
    }

    public void onHoursTvClicked(View v) {
        View pickerView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
        final NumberPicker hourNP = pickerView.findViewById(R.id.hourNumberPicker);
        final NumberPicker minNP = pickerView.findViewById(R.id.minNumberPicker);
        int[] hourMinute = Util.getHourMinute(minutes);
        hourNP.setMinValue(0);
        // Up to 999 h 59 min, i.e. 59999 minutes, unlike the 23:59 limit of the daily-parameter
        // hours picker.
        hourNP.setMaxValue(999);
        hourNP.setValue(hourMinute[0]);
        minNP.setMinValue(0);
        minNP.setMaxValue(59);
        minNP.setValue(hourMinute[1]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.flatTimeSelectMsg)
                .setView(pickerView)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // e.g. 2 and 30 give 150 minutes.
                        minutes = Util.getHoursToMinute(hourNP.getValue(), minNP.getValue());
                        hoursTv.setText(Util.convertPeriodToString(minutes, isDecimal, totalValueFormat));
                    }
                })
                .setNegativeButton(R.string.CANCEL, null)
                .show();
    }

    public void onDayTvClicked(View v) {
        CreateBulkTimeSheetActivity.pickDay(this, dayTv);
    }

    public void onCalculateBtnClicked(View v) {
        bonusTv.setText(Util.convertPeriodToString(getBonus(), isDecimal, totalValueFormat));
    }

    public void onBookBtnClicked(View v) {
        int bonus = getBonus();
        // Shown before the checks, so the user sees the value even when booking is refused.
        bonusTv.setText(Util.convertPeriodToString(bonus, isDecimal, totalValueFormat));
        if (bonusActivity == null) {
            Util.showShortToast(getString(R.string.lt_six_no_bonus_activity), this);
            return;
        }
        // Zero or negative results are not booked: no hours, a factor of 1 or an unparsable one
        // gives 0, and 120 minutes at 0.5 give -60.
        if (bonus <= 0) {
            Util.showShortToast(getString(R.string.lt_six_no_bonus), this);
            return;
        }
        // The day's schedule is reused or created, so the new timesheet always has a schedule id
        // to belong to.
        Schedule schedule = CreateBulkTimeSheetActivity.getOrCreateSchedule(dataBase, (Long) dayTv.getTag());
        // Only the bonus minutes, the bonus activity id and the schedule id come from this screen;
        // every other argument is fixed.
        dataBase.insertTimesheet(new TimeSheet(-1, "", -1, -1, bonus, -1, 0, bonusActivity.getId(),
                schedule.getId(), TimeSheet.CheckInOutButtonColor.GREY, TimeSheet.CheckInOutButtonColor.GREY));
        Util.showShortToast(getString(R.string.lt_six_bonus_booked, bonusTv.getText(), bonusActivity.getTitle(),
                dayTv.getText()), this);
        finish();
    }

    /**
     * The extra minutes the factor gives, as HourBonusCalculator counts them: 2 h at 1.5 give
     * 1 h. A factor that is not a number counts as 1, giving no bonus.
     */
    private int getBonus() {
        float factor;
        try {
            // Trims the text and accepts a comma as the decimal point, so " 1,5" parses as 1.5.
            factor = Float.parseFloat(factorEt.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            factor = 1;
        }
        // The cast truncates toward zero: 90 minutes at 1.25 give 112.5 − 90 = 22.5, booked as 22.
        return (int) (minutes * factor - minutes);
    }
}
