/*
 * Lets the user pick a day and, after checks and a confirmation, runs ResetTask in the background.
 * The task makes sure the day has a schedule and inserts a zero-hour sheet of the reset activity.
 * It then keeps setting the sheet's flat time from the balance that getBalance recomputes. It
 * stops when the balance is 0, after five rounds, or when the needed time would be negative. A
 * sheet left at 0 is deleted again, and a dialog reports what was booked and the final balance.
 * Day display and picking reuse CreateBulkTimeSheetActivity's helpers, so the chosen day sits as a
 * Long key in dayTv's tag.
 */
package com.drarodex.myworktime.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.HourBonusCalculator;
import com.drarodex.myworktime.utils.TimeBonusCalculator;
import com.drarodex.myworktime.utils.Util;

import java.util.Calendar;
import java.util.Date;

/**
 * Reset overtime balance: books on a chosen day a flat sheet of the reset activity
 * (PreferenceManager.getResetOvertimeBalanceActivityId) whose hours bring the cumulative
 * balance, as My Overtime computes it, to 0 on that day.
 */
public class ResetOvertimeBalanceActivity extends AbsActivity {

    private DataBase dataBase;
    private TextView dayTv;
    /**
     * Loaded once in onCreate; it is null when the stored id matches no activity, and
     * onResetBtnClicked then refuses to run.
     */
    private OvertimeActivity resetActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_overtime_balance);
        dataBase = new DataBase(this);
        dataBase.open();

        resetActivity = dataBase.getActivity(manager.getResetOvertimeBalanceActivityId());
        if (resetActivity != null) {
            ((TextView) findViewById(R.id.activityTv)).setText(resetActivity.getTitle());
        }
        dayTv = findViewById(R.id.dayTv);
        // Starts on today; pickDay later changes both the tag and the text.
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

    public void onDayTvClicked(View v) {
        CreateBulkTimeSheetActivity.pickDay(this, dayTv);
    }

    public void onResetBtnClicked(View v) {
        // Only a flat activity counted in the balance can move it by its hours.
        if (resetActivity == null || !resetActivity.isFlatMode() || !resetActivity.isEstimateMode()) {
            Util.showShortToast(getString(R.string.lt_six_no_reset_activity), this);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.lt_set_reset_overtime_balance)
                .setMessage(getString(R.string.lt_six_reset_balance_confirm, resetActivity.getTitle(), dayTv.getText()))
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The day is read from the tag when the user confirms, so changing the day
                        // afterwards does not affect this run.
                        new ResetTask((Long) dayTv.getTag()).execute();
                    }
                })
                .setNegativeButton(R.string.CANCEL, null)
                .show();
    }

    /** Books the reset sheet; returns the balance on the day afterwards. */
    private class ResetTask extends AsyncTask<Void, Void, Integer> {

        private final long day;
        private ProgressDialog progressDialog;
        /**
         * Kept after doInBackground so that onPostExecute can show the booked hours.
         */
        private TimeSheet sheet;

        ResetTask(long day) {
            this.day = day;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(ResetOvertimeBalanceActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The sheet is saved first with 0 hours, so the day counts (with its offset) in the
            // balance that it then cancels. A reducing activity subtracts its hours, any other
            // adds them.
            Schedule schedule = CreateBulkTimeSheetActivity.getOrCreateSchedule(dataBase, day);
            // The returned sheet is kept so that the later updates and the delete act on the
            // stored row.
            sheet = dataBase.insertTimesheet(new TimeSheet(-1, "", -1, -1, 0, -1, 0,
                    resetActivity.getId(), schedule.getId(),
                    TimeSheet.CheckInOutButtonColor.GREY, TimeSheet.CheckInOutButtonColor.GREY));
            int balance = getBalance(day);
            // The sheet's hours also change the day's hour bonus, so the balance is checked again
            // after each correction.
            for (int i = 0; i < 5 && balance != 0; i++) {
                // Example: a reducing activity with a balance of 90 gets flat time 0 + 90 = 90; if
                // the bonus then moves the balance to 5, the next round gives 95. A non-reducing
                // activity with a balance of -60 gets 60.
                int flatTime = sheet.getFlatTime() + (resetActivity.isOvertimeReduce() ? balance : -balance);
                // A negative result means the balance has a sign this activity cannot cancel, as
                // when an adding activity meets a balance of +90 and gets -90; the loop then stops
                // with the last stored flat time.
                if (flatTime < 0) {
                    break;
                }
                sheet.setFlatTime(flatTime);
                dataBase.updateTimesheet(sheet);
                // After five rounds the loop stops whatever the balance is, and that balance is
                // the one reported.
                balance = getBalance(day);
            }
            // Nothing to book: the balance was 0 already, or of a sign the activity cannot cancel.
            if (sheet.getFlatTime() == 0) {
                dataBase.deleteTimesheet(sheet);
                // Recomputed so the reported balance leaves out the deleted sheet.
                balance = getBalance(day);
            }
            return balance;
        }

        @Override
        protected void onPostExecute(Integer balance) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Time style 2 selects the decimal display of periods.
            boolean decimal = manager.getTimeStyle() == 2;
            int format = manager.getTotalValueFormat();
            String balanceText = Util.convertPeriodToString(balance, decimal, format);
            // The message depends on whether a sheet was kept; a deleted sheet still holds its
            // flat time of 0.
            String message = sheet.getFlatTime() > 0
                    ? getString(R.string.lt_six_reset_balance_done,
                            Util.convertPeriodToString(sheet.getFlatTime(), decimal, format),
                            resetActivity.getTitle(), dayTv.getText(), balanceText)
                    : getString(R.string.lt_six_nothing_booked, dayTv.getText(), balanceText);
            new AlertDialog.Builder(ResetOvertimeBalanceActivity.this)
                    .setTitle(R.string.lt_set_reset_overtime_balance)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK, null)
                    .show();
        }
    }

    /**
     * The balance at the end of the given day as My Overtime computes its end-of-range balance
     * (a copy, as that one is private to the report): every day with sheets since 2003 adds its
     * counted hours and, when its working day adds it to the balance, its bonus, and subtracts
     * its offset.
     */
    private int getBalance(long dayKey) {
        // The same lower bound as My Overtime: now's date and time in 2003.
        Calendar cal = Calendar.getInstance();
        // Only the year changes; month, day and time of day stay those of now, which gives the
        // lower bound.
        cal.set(Calendar.YEAR, 2003);
        int balance = 0;
        // The "ASC" order argument does not change the result, because the days are only summed.
        for (Schedule day : dataBase.getAllScheduleDESC(cal.getTimeInMillis(), dayKey, "ASC")) {
            WorkingDayItem workingDayItem = day.getWorkingDayItem();
            // Without a working-day item no conditions are set, so neither bonus calculator runs
            // for that day.
            Condition condition1 = workingDayItem != null ? workingDayItem.getCondition1() : null;
            Condition condition2 = workingDayItem != null ? workingDayItem.getCondition2() : null;
            int dayBalance = 0;
            int dayMinutesTotal = 0;
            int dayTotalBonus = 0;
            for (TimeSheet timeSheet : dataBase.getAllTimeSheet(day)) {
                OvertimeActivity activity = dataBase.getActivity(timeSheet.getActivityId());
                // Sheets whose activity no longer exists are skipped.
                if (activity == null) {
                    continue;
                }
                // As in My Overtime, an invalid entry ends the day's loop.
                if (activity.isFlatMode() ? timeSheet.getFlatTime() < 0
                        : timeSheet.getStartTime() < 0 || timeSheet.getEndTime() < 0) {
                    break;
                }
                // Activities not counted in the balance are skipped only after the validity check,
                // so an invalid entry of such an activity still ends the day.
                if (!activity.isEstimateMode()) {
                    continue;
                }
                if (activity.isFlatMode()) {
                    // A reducing flat activity counts as negative in both the balance and the
                    // day's minutes.
                    int flatTime = activity.isOvertimeReduce() ? -timeSheet.getFlatTime() : timeSheet.getFlatTime();
                    dayBalance += flatTime;
                    dayMinutesTotal += flatTime;
                } else {
                    // An end before the start runs past midnight.
                    int minutes = timeSheet.getEndTime() < timeSheet.getStartTime()
                            ? 1440 - timeSheet.getStartTime() + timeSheet.getEndTime()
                            : timeSheet.getEndTime() - timeSheet.getStartTime();
                    // Example: start 1320 and end 120 give 1440 - 1320 + 120 = 240 minutes; the
                    // balance gets them times the hourly rate, the day total gets the plain
                    // minutes.
                    dayBalance += minutes * activity.getHourlyRate();
                    dayMinutesTotal += minutes;
                    // The break is taken off only for activities marked isBreakFlatHours.
                    if (timeSheet.getBreakTime() > 0 && activity.isBreakFlatHours()) {
                        dayBalance -= timeSheet.getBreakTime() * activity.getHourlyRate();
                        dayMinutesTotal -= timeSheet.getBreakTime();
                    }
                    if (condition1 != null && condition2 != null) {
                        // The time bonus is worked out per sheet, from that sheet's own start, end
                        // and break.
                        dayTotalBonus += TimeBonusCalculator.getInstance().calculateBonus(condition1, condition2,
                                timeSheet.getStartTime(), timeSheet.getEndTime(), timeSheet.getBreakTime());
                    }
                }
            }
            if (condition1 != null && condition2 != null) {
                // The hour bonus is worked out once per day, from the day's total minutes after
                // all its sheets.
                dayTotalBonus += HourBonusCalculator.getInstance().calculateBonus(condition1, condition2, dayMinutesTotal);
            }
            // Example: a dayBalance of 540, an offset of 480 and a bonus of 30 add 90 when the
            // working day adds its bonus, otherwise 60; the offset is subtracted either way.
            balance += workingDayItem != null && workingDayItem.shouldAddToBalance()
                    ? dayBalance - day.getOffset() + dayTotalBonus : dayBalance - day.getOffset();
        }
        return balance;
    }
}
