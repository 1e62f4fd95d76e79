/*
 * Builds an overtime balance report for the date range passed in the launching intent and offers
 * it for export. onCreate opens the database, wires the views and starts a background task that
 * loads every schedule from a fixed lower bound up to the range end, plus all activities. The task
 * then posts the UI-thread report build. It computes the balance before the range, inside it and
 * at its end, and adds one row per in-range day plus a footer. The running cumulativeBalance is
 * shared between displayFetchedData and bindDataToView, and the rows collected in overtimes, with
 * the three balance strings, are what the export task receives, so exporting only has content once
 * the report has been built.
 */
package com.drarodex.myworktime.reports.myovertime;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.PurchaseActivity;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.PInfo;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.settings.ExportMailActivity;
import com.drarodex.myworktime.utils.HourBonusCalculator;
import com.drarodex.myworktime.utils.TimeBonusCalculator;
import com.drarodex.myworktime.utils.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class MyOvertimeActivity extends AbsActivity {

    /**
     * Intent extra holding the range start as epoch milliseconds; onCreate turns it into fromDate.
     */
    public static final String KEY_START_DATE_MILI = "key_start_day_mili";
    /**
     * Intent extra holding the range end as epoch milliseconds; onCreate turns it into toDate,
     * which also bounds the schedule query.
     */
    public static final String KEY_END_DATE_MILI = "key_end_date_mili";
    /**
     * Request code for the report settings screen; onActivityResult matches on it to refresh the
     * export button icon.
     */
    final int REPORT_SETTINGS_RQST = 90;
    /**
     * Request code for the storage permission prompt, checked again in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    private DataBase dataBase;
    private Date fromDate, toDate;
    /**
     * Formatted balance of the days inside the range, filled by displayFetchedData and handed to
     * the export task.
     */
    private String range = "";
    /**
     * Formatted balance before the range; it holds "0" until the report has been computed.
     */
    private String startRange = "0";
    private String endRange = "";
    private TextView balanceRangeTv = null, balanceStartRangeTv = null, balanceEndRangeTv = null;
    private LinearLayout parentLayout = null;
    private LinearLayout titleLinear = null;
    /**
     * Width of one column unit in pixels, set in generateReportView and multiplied by per-column
     * factors in every row builder.
     */
    int width = 0;
    private int ROW_PADDING = 0;
    private int ROW_PADDING_HORIZONTAL = 0;
    /**
     * Rows handed to the export task: one entry per displayed day in display order, then the total
     * row appended last by displayFetchedData.
     */
    private ArrayList<MyOvertime> overtimes = new ArrayList<MyOvertime>();
    private View reportView;
    private View progressView;
    private AsyncTask<Void, Void, Void> reportAsync;

    private boolean isDecimal = false;
    private Vector<OvertimeActivity> activities;
    private Vector<Schedule> schedules;
    /**
     * Running balance shown in the Cumulative column; displayFetchedData seeds it and
     * bindDataToView moves it one day at a time.
     */
    private int cumulativeBalance = 0;
    /**
     * Display format code passed with isDecimal to every Util.convertPeriodToString call.
     */
    private int totalValueFormat;
    protected DateFormat formatter;

    @Override
    protected void onResume() {
        // Set before super.onResume() so the inherited view field already points at the root
        // layout when the base class resumes.
        view = findViewById(R.id.rootlinear);
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_overtime);

        reportView = findViewById(R.id.rootlinear);
        progressView = findViewById(R.id.progressView);

        // time style 2 means decimal display
        isDecimal = manager.getTimeStyle() == 2;
        // Read once here, so the report keeps these display settings until the activity is
        // recreated.
        totalValueFormat = manager.getTotalValueFormat();

        formatter = Util.getDateShortFormat();
        // Both paddings come from the same conversion of 2 and are applied to every header, row
        // and footer layout.
        ROW_PADDING = (int) Util.convertPixelsToDp(2, this);
        ROW_PADDING_HORIZONTAL = (int) Util.convertPixelsToDp(2, this);

        dataBase = new DataBase(this);

        // Both extras are required: initView formats fromDate and toDate directly and the
        // background task reads toDate.getTime().
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            fromDate = new Date(bundle.getLong(KEY_START_DATE_MILI));
            toDate = new Date(bundle.getLong(KEY_END_DATE_MILI));
        }

        // initView must run before the report task, because generateReportView and
        // displayFetchedData write into the layouts and TextViews it looks up.
        initView();

        // Opened before the task starts because doInBackground queries it immediately; the close
        // happens either in onDestroy or in the task's onCancelled.
        dataBase.open();

        runReportAsync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // While the task is still running it is cancelled, and it closes the database once it has
        // finished.
        if (reportAsync != null && reportAsync.getStatus() != AsyncTask.Status.FINISHED) {
            reportAsync.cancel(true);
        } else {
            dataBase.close();
        }
    }

    /**
     * Shows the progress view, loads schedules and activities off the main thread, then posts the
     * report build to the UI thread and fades the progress view out once the task finishes.
     */
    private void runReportAsync() {
        reportAsync = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                reportView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Sort order setting 0 means newest first; the same test drives isDescending in
                // displayFetchedData.
                String sortOrder = manager.getSortOrder() == 0 ? "DESC" : "ASC";
                Calendar cal = Calendar.getInstance();
                // Only the year of the current moment is changed, giving a lower bound so
                // schedules from every earlier year up to toDate are loaded for the end-of-range
                // balance.
                cal.set(Calendar.YEAR, 2003);
                schedules = dataBase.getAllScheduleDESC(cal.getTimeInMillis(), toDate.getTime(), sortOrder);
                activities = dataBase.getAllActivity();
                // The report is built on the UI thread because it creates views; the isCancelled
                // check keeps it from running after onDestroy has cancelled the task.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled()) {
                            generateReportView();
                        }
                    }
                });

                return null;
            }

            @Override
            protected void onCancelled(Void aVoid) {
                super.onCancelled(aVoid);
                // A cancelled task owns closing the database, since onDestroy skips the close
                // while the task is not finished.
                dataBase.close();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideProgressView();
                super.onPostExecute(aVoid);
            }
        };
        reportAsync.execute();
    }


    /**
     * Fades the progress view to alpha 0 over the platform short animation time and swaps in the
     * report view when the fade ends.
     */
    private void hideProgressView() {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressView.setVisibility(View.VISIBLE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(View.GONE);
                reportView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Export entry point from the layout: it requires the export purchase, then on API 23 to 30
     * the storage permission, before generating the files.
     */
    public void onEmailBtnClicked(View view) {
        // Without the purchase only a dialog is shown: LATER dismisses it and TAKE_ME_THERE opens
        // PurchaseActivity; nothing is exported either way.
        if (!manager.isPurchasedItem2_EXPORT()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.PRODUCT_INAPP_HEADER));
            builder.setMessage(getString(R.string.PRODUCT_INAPP_MESSAGE));
            builder.setPositiveButton(getString(R.string.LATER), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.TAKE_ME_THERE), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(MyOvertimeActivity.this, PurchaseActivity.class));
                }
            });
            builder.show();
            return;
        }

        // Runtime permissions start at API 23, so only API 23 through 30 checks
        // WRITE_EXTERNAL_STORAGE; below 23 and from 31 on the files are generated without asking.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 31) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean isPermissionGranted = permissionCheck == PackageManager.PERMISSION_GRANTED;

            if (isPermissionGranted) {
                generateEmailFiles();
            } else {
                // The export then continues in onRequestPermissionsResult if the user grants the
                // permission.
                requestWriteStoragePermission();
            }
        } else {
            generateEmailFiles();
        }
    }

    private void generateEmailFiles() {
        // Passes the rows and balance strings as they stand now, so an export started before the
        // report finished sees the initial values.
        new GenerateEmailFileTask(this, overtimes, startRange, endRange, range, fromDate, toDate, manager.isSaveReportToLocalEnabled()).execute();
    }

    /**
     * Lays out the column header and then fills the report, using the screen width to size the
     * columns.
     */
    private void generateReportView() {
        int width_layout = parentLayout.getPaddingLeft();
        parentLayout.removeAllViews();

        RelativeLayout overtimeBaseRelative = findViewById(R.id.overtimeBaseRelative);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        int padding = width_layout * 2;
        // Example: a 1080 px wide screen with 20 px left padding gives 1080 - 40 = 1040, then 1040
        // / 4 = 260 before the small correction subtracted below.
        width = width - padding;

        width = width / 4;
        width = width - (int) Util.convertPixelsToDp(10,this);

        LinearLayout header = new LinearLayout(this);
        header.setPadding(ROW_PADDING_HORIZONTAL, ROW_PADDING, ROW_PADDING_HORIZONTAL, ROW_PADDING);
        header.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Header widths are 2.4 + 1 + 1 column units, matching the 1.3 + 1.1 + 1 + 1 units of each
        // day row, so the header titles line up over the row columns.
        TextView date = getTextView(getString(R.string.REPORT_BALANCE_HISTORY));
        date.setGravity(Gravity.LEFT);
        date.setWidth((int) (width * 2.4f));
        header.addView(date, textParam);

        TextView balance = getTextView(" " + getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE));
        balance.setWidth((int) (width * 1.0f));
        header.addView(balance, textParam);

        TextView cumulative = getTextView(" " + getString(R.string.ACTIVITY_REPORT_HEADER_CUMULATIVE));
        cumulative.setWidth((int) (width * 1.0f));
        header.addView(cumulative, textParam);

        LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View border = new View(this);
        border.setBackgroundColor(Color.argb(105, 0, 0, 0));
        // The header and its 3 px dark border go into titleLinear, outside parentLayout, which
        // holds only day rows and the footer.
        titleLinear.addView(header, param2);
        titleLinear.addView(border, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));

        displayFetchedData(fromDate, toDate);
    }

    /**
     * Inclusive on both ends: a target equal to fromDate or to toDate counts as inside the range.
     */
    private boolean datesBetweenDate(long targetDate, Date fromDate, Date toDate) {
        if (targetDate < fromDate.getTime()) {
            return false;
        }
        return targetDate <= toDate.getTime();
    }

    /**
     * One pass over all loaded schedules accumulates three balances, then the in-range days become
     * rows and the footer and summary fields are filled.
     */
    private void displayFetchedData(Date fromDate, Date toDate) {

        // Descending order means the rows run from the latest day back, so the cumulative value
        // has to be walked backwards from the end balance.
        boolean isDescending = manager.getSortOrder() == 0;

        // The balance before the range comes from a separate query and per-day calculation in
        // getBalanceForSchedule, not from this loop.
        int balanceForStartRange = getBalanceForStartRange(fromDate);

        ArrayList<Schedule> schedulesInRange = new ArrayList<>();

        int balanceEndRange = 0;
        int balanceRange = 0;
        int totalSalary = 0;
        int offsetMinutes = 0;
        // Every schedule with timesheets feeds balanceEndRange; only those inside the range also
        // feed balanceRange, totalSalary, offsetMinutes and schedulesInRange.
        for (int i = 0; i < schedules.size(); i++) {
            Schedule day = schedules.get(i);
            Log.d("Date", "" + new Date(day.getScheduleDate()));
            boolean datesBetweenDate = datesBetweenDate(day.getScheduleDate(), fromDate, toDate);
            // One timesheet query per schedule; these run on the main thread, since this method is
            // reached through the runnable posted from doInBackground.
            Vector<TimeSheet> allTimeSheet = dataBase.getAllTimeSheet(day);
            if (allTimeSheet.size() > 0) {
                WorkingDayItem workingDayItem = day.getWorkingDayItem();
                Condition condition1 = null, condition2 = null;
                if (workingDayItem != null) {
                    condition1 = workingDayItem.getCondition1();
                    condition2 = workingDayItem.getCondition2();
                }
                int offset = day.getOffset();
                // offset holds the same day offset in both cases; being in range only adds the
                // offset to offsetMinutes, which the footer total subtracts.
                if (datesBetweenDate) {
                    int dayOffsetInMinutes = day.getOffset();
                    offset = dayOffsetInMinutes;
                    offsetMinutes += dayOffsetInMinutes;
                }
                // The day* totals cover every day for the end balance, while the balanceDate* and
                // minutesRangeBonus totals are only filled for in-range days.
                int dayBalance = 0;
                int dayTotalBonus = 0;
                int dayMinutesTotal = 0;
                int balanceDateMinutes = 0;
                int balanceDateTotal = 0;
                int minutesRangeBonus = 0;
                boolean addScheduleToList = true;
                for (int j = 0; j < allTimeSheet.size(); j++) {
                    TimeSheet timeSheet = allTimeSheet.get(j);
                    OvertimeActivity activity = getActivity(timeSheet);
                    // Entries whose activity id is not among the loaded activities are skipped and
                    // count nowhere.
                    if (activity == null) {
                        continue;
                    }
                    // A flat entry needs a non-negative flat time and a timed entry needs
                    // non-negative start and end times; any negative value fails the check.
                    boolean validEntry;
                    if (activity.isFlatMode()) {
                        validEntry = timeSheet.getFlatTime() >= 0;
                    } else {
                        validEntry = timeSheet.getStartTime() >= 0 && timeSheet.getEndTime() >= 0;
                    }
                    if (!validEntry) {
                        // Leaves the loop, so the day's remaining entries are not counted in any
                        // total, and a day whose first entry is invalid gets no row.
                        break;
                    }
                    // The flag adds the day once, at its first valid entry, even if that entry's
                    // activity is not in estimate mode, so such a day still gets a row.
                    if (datesBetweenDate && addScheduleToList) {
                        schedulesInRange.add(day);
                        addScheduleToList = false;
                    }
                    // Only estimate-mode activities change a balance; other valid entries only
                    // make the day appear.
                    if (!activity.isEstimateMode()) {
                        continue;
                    }
                    if (datesBetweenDate) {
                        if (activity.isFlatMode()) {
                            // Flat time is added or removed as is, without the hourly rate: an
                            // overtime-reduce entry of 90 lowers the balance by 90.
                            if (activity.isOvertimeReduce()) {
                                balanceDateTotal -= timeSheet.getFlatTime();
                                totalSalary -= timeSheet.getFlatTime();
                                balanceDateMinutes -= timeSheet.getFlatTime();
                            } else {
                                balanceDateTotal += timeSheet.getFlatTime();
                                balanceDateMinutes += timeSheet.getFlatTime();
                                totalSalary += timeSheet.getFlatTime();
                            }
                        } else {
                            // an end time before the start time means the entry runs past midnight
                            if (timeSheet.getEndTime() < timeSheet.getStartTime()) {
                                // Example: start 1320 and end 120 give 1440 - 1320 + 120 = 240
                                // minutes, which is then multiplied by the activity's hourly rate.
                                balanceDateTotal += (1440 - timeSheet.getStartTime() + timeSheet.getEndTime()) * activity.getHourlyRate();
                                balanceDateMinutes += 1440 - timeSheet.getStartTime() + timeSheet.getEndTime();
                                totalSalary += (1440 - timeSheet.getStartTime() + timeSheet.getEndTime()) * activity.getHourlyRate();
                            } else {
                                balanceDateTotal += (timeSheet.getEndTime() - timeSheet.getStartTime()) * activity.getHourlyRate();
                                balanceDateMinutes += timeSheet.getEndTime() - timeSheet.getStartTime();
                                totalSalary += (timeSheet.getEndTime() - timeSheet.getStartTime()) * activity.getHourlyRate();
                            }
                            // The break is deducted only when the activity flags it; for 540 to
                            // 1020 with a 30 break the net is 480 - 30 = 450 minutes, times the
                            // rate.
                            if (timeSheet.getBreakTime() > 0 && activity.isBreakFlatHours()) {
                                balanceDateTotal -= timeSheet.getBreakTime() * activity.getHourlyRate();
                                balanceDateMinutes -= timeSheet.getBreakTime();
                                totalSalary -= timeSheet.getBreakTime() * activity.getHourlyRate();
                            }
                            // Time-of-day bonus is computed per timed entry and only when the
                            // working day defines both conditions.
                            if (condition1 != null && condition2 != null) {
                                minutesRangeBonus += TimeBonusCalculator.getInstance().calculateBonus(condition1, condition2, timeSheet.getStartTime(), timeSheet.getEndTime(), timeSheet.getBreakTime());
                            }
                        }
                    }
                    // Same arithmetic as above, repeated for every day regardless of range, so
                    // balanceEndRange also counts days before fromDate.
                    if (activity.isFlatMode()) {
                        if (activity.isOvertimeReduce()) {
                            dayBalance -= timeSheet.getFlatTime();
                            dayMinutesTotal -= timeSheet.getFlatTime();
                        } else {
                            dayBalance += timeSheet.getFlatTime();
                            dayMinutesTotal += timeSheet.getFlatTime();
                        }
                    } else {
                        if (timeSheet.getEndTime() < timeSheet.getStartTime()) {
                            dayBalance += (1440 - timeSheet.getStartTime() + timeSheet.getEndTime()) * activity.getHourlyRate();
                            dayMinutesTotal += 1440 - timeSheet.getStartTime() + timeSheet.getEndTime();
                        } else {
                            dayBalance += (timeSheet.getEndTime() - timeSheet.getStartTime()) * activity.getHourlyRate();
                            dayMinutesTotal += timeSheet.getEndTime() - timeSheet.getStartTime();
                        }
                        if (timeSheet.getBreakTime() > 0 && activity.isBreakFlatHours()) {
                            dayBalance -= timeSheet.getBreakTime() * activity.getHourlyRate();
                            dayMinutesTotal -= timeSheet.getBreakTime();
                        }

                        if (condition1 != null && condition2 != null) {
                            dayTotalBonus += TimeBonusCalculator.getInstance().calculateBonus(condition1, condition2, timeSheet.getStartTime(), timeSheet.getEndTime(), timeSheet.getBreakTime());
                        }
                    }
                }

                // The hour bonus is computed once per day from its net minutes after all entries
                // are summed.
                if (condition1 != null && condition2 != null) {
                    dayTotalBonus += HourBonusCalculator.getInstance().calculateBonus(condition1, condition2, dayMinutesTotal);
                }
                // Example: day balance 450, offset 480 and bonus 30 add 0 when the working day
                // adds its bonus to the balance, otherwise -30.
                balanceEndRange += workingDayItem != null && workingDayItem.shouldAddToBalance() ? dayBalance - offset + dayTotalBonus : dayBalance - offset;

                if (datesBetweenDate) {
                    if (condition1 != null && condition2 != null) {
                        minutesRangeBonus += HourBonusCalculator.getInstance().calculateBonus(condition1, condition2, balanceDateMinutes);
                    }
                    // The in-range balance uses the range-only totals; the bonus counts only when
                    // the working day adds it to the balance.
                    balanceRange += workingDayItem != null && workingDayItem.shouldAddToBalance() ? balanceDateTotal - offset + minutesRangeBonus : balanceDateTotal - offset;

                    if (workingDayItem != null && workingDayItem.shouldAddToBalance()) {
                        // totalSalary gets the bonus here, but the day offsets are taken off
                        // later, through offsetMinutes.
                        totalSalary += minutesRangeBonus;
                    }
                }

            } //end if(allTimeSheet.size() > 0)

        }

        // Example with a start balance of 60 and days of 30 then -10: ascending rows show 90 and
        // 80; descending starts from an end balance of 80, shows 80 on the -10 day, then 90 on the
        // 30 day.
        if (isDescending) {
            cumulativeBalance = balanceEndRange;
        } else {
            cumulativeBalance = balanceForStartRange;
        }

        // Timesheets are queried again for each listed day, and bindDataToView recomputes the row
        // from them and moves cumulativeBalance.
        for (Schedule day : schedulesInRange) {
            Vector<TimeSheet> allTimeSheet = dataBase.getAllTimeSheet(day);
            if (allTimeSheet.size() > 0) {
                bindDataToView(day, allTimeSheet, isDescending);
            }
        }

        // Example: in-range entries worth 500 with day offsets totalling 480 give a footer total
        // of 20.
        int balanceRangeTotal = totalSalary - offsetMinutes;
        // Kept in fields, not only shown, because the export task receives these three strings.
        endRange = Util.convertPeriodToString(balanceEndRange, isDecimal, totalValueFormat);
        range = Util.convertPeriodToString(balanceRange, isDecimal, totalValueFormat);
        startRange = Util.convertPeriodToString(balanceForStartRange, isDecimal, totalValueFormat);

        balanceEndRangeTv.setText(endRange);
        balanceRangeTv.setText(range);
        balanceStartRangeTv.setText(startRange);

        TextView total = getFooterTextView();
        total.setGravity(Gravity.LEFT);
        total.setText(getString(R.string.BALANCE_REPORT_HEADER_TOTAL));
        TextView amount = getFooterTextView();
        TextView currency = getFooterTextView();

        // The total row is appended after all day rows, so it is the last entry the export
        // receives.
        MyOvertime myOvertime = new MyOvertime(getString(R.string.BALANCE_REPORT_HEADER_TOTAL), "", balanceRangeTotal, "");
        overtimes.add(myOvertime);

        // The footer shows the range's balance (amount) under Balance, as the exports do.
        currency.setText("" + Util.convertPeriodToString(totalSalary,  isDecimal, totalValueFormat));
        amount.setText("" + Util.convertPeriodToString(balanceRangeTotal, isDecimal, totalValueFormat));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The label spans 2.4 units like the history header and the amount spans 1 unit, lining up
        // with the Balance column.
        total.setWidth((int) (width * 2.4));
        currency.setWidth((int) (width * 1.0f));
        amount.setWidth((int) (width * 1.0f));

        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(relativeParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(ROW_PADDING_HORIZONTAL, ROW_PADDING, ROW_PADDING_HORIZONTAL, ROW_PADDING);

        layout.addView(total, params);
        layout.addView(amount, params);

        layout.setBackgroundResource(R.drawable.footer_bg);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentLayout.addView(layout, params1);
    }

    /**
     * Sums getBalanceForSchedule over the schedules dated strictly before the range start; the
     * break relies on the ascending query, stopping at the first day on or after the start.
     */
    private int getBalanceForStartRange(Date startRange) {
        int dayBalance = 0;
        Vector<Schedule> allWorkingDay = dataBase.getAllSchedule(startRange.getTime(), "ASC");
        for (Schedule day : allWorkingDay) {
            if (day.getScheduleDate() >= startRange.getTime()) {
                break;
            }
            // The long day balance is narrowed to int by the compound assignment.
            dayBalance += getBalanceForSchedule(day);
        }
        return dayBalance;
    }


    /**
     * Builds one row from the day's timesheets and moves cumulativeBalance; the caller only passes
     * days that have timesheets.
     */
    private int bindDataToView(Schedule schedule, Vector<TimeSheet> dayAllTimeSheet, boolean isDescending) {
        Locale locale = getResources().getConfiguration().locale;
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", locale);
        // The weekday name is formatted in GMT using the device locale, while the date column uses
        // the shared formatter from Util.getDateShortFormat.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        int totalSalary = 0;
        int dayMinuteTotal = 0;
        Date date = new Date(schedule.getScheduleDate());
        TextView dateNTv = getReportTextView();
        // Row widths 1.3 + 1.1 + 1 + 1 make 4.4 units, the same as the header's 2.4 + 1 + 1.
        dateNTv.setWidth((int) (width * 1.3));
        TextView dateTv = getReportTextView();
        dateTv.setWidth((int) (width * 1.1));
        TextView balance = getReportTextView();
        balance.setGravity(Gravity.RIGHT);
        balance.setWidth(width * 1);

        TextView cumulative = getReportTextView();
        cumulative.setGravity(Gravity.RIGHT);
        cumulative.setWidth(width * 1);
        dateNTv.setGravity(Gravity.LEFT);
        dateNTv.setText("" + Util.firstCharterToUpper(sdf.format(date)));
        dateTv.setText("" + formatter.format(date));

        int offsetMinutes = schedule.getOffset();
        WorkingDayItem workingDayItem = schedule.getWorkingDayItem();

        Condition mCondition1 = null, mCondition2 = null;

        if (workingDayItem != null) {
            mCondition1 = workingDayItem.getCondition1();
            mCondition2 = workingDayItem.getCondition2();
        }
        int minuteBonus = 0;
        for (int j = 0; j < dayAllTimeSheet.size(); j++) {
            TimeSheet timeSheet = dayAllTimeSheet.get(j);
            OvertimeActivity activity = getActivity(timeSheet);
            if (activity == null) {
                continue;
            }
            boolean validEntry;
            if (activity.isFlatMode()) {
                validEntry = timeSheet.getFlatTime() >= 0;
            } else {
                validEntry = timeSheet.getStartTime() >= 0 && timeSheet.getEndTime() >= 0;
            }
            // Unlike displayFetchedData, an invalid entry here is skipped and the rest of the day
            // is still counted.
            if (!validEntry) {
                continue;
            }
            if (!activity.isEstimateMode()) {
                continue;
            }
            if (activity.isFlatMode()) {
                if (activity.isOvertimeReduce()) {
                    totalSalary -= timeSheet.getFlatTime();
                    dayMinuteTotal -= timeSheet.getFlatTime();
                } else {
                    totalSalary += timeSheet.getFlatTime();
                    dayMinuteTotal += timeSheet.getFlatTime();
                }
            } else {
                if (timeSheet.getEndTime() < timeSheet.getStartTime()) {
                    totalSalary += (1440 - timeSheet.getStartTime() + timeSheet.getEndTime()) * activity.getHourlyRate();
                    dayMinuteTotal += (1440 - timeSheet.getStartTime() + timeSheet.getEndTime());
                } else {
                    totalSalary += (timeSheet.getEndTime() - timeSheet.getStartTime()) * activity.getHourlyRate();
                    dayMinuteTotal += (timeSheet.getEndTime() - timeSheet.getStartTime());
                }
                if (timeSheet.getBreakTime() > 0 && activity.isBreakFlatHours()) {
                    totalSalary -= timeSheet.getBreakTime() * activity.getHourlyRate();
                    dayMinuteTotal -= timeSheet.getBreakTime();
                }
                if (mCondition1 != null && mCondition2 != null) {
                    minuteBonus += TimeBonusCalculator.getInstance().calculateBonus(mCondition1, mCondition2, timeSheet.getStartTime(), timeSheet.getEndTime(), timeSheet.getBreakTime());
                }
            }
        }

        if (mCondition1 != null && mCondition2 != null) {
            minuteBonus += HourBonusCalculator.getInstance().calculateBonus(mCondition1, mCondition2, dayMinuteTotal);
        }

        // The offset is always subtracted from the row, while the bonus is added only when the
        // working day adds it to the balance.
        totalSalary += workingDayItem != null && workingDayItem.shouldAddToBalance() ? minuteBonus : 0;
        int dayBalance = totalSalary - offsetMinutes;
        // Ascending rows add the day before showing it, so the cumulative column includes that
        // day.
        if (!isDescending) {
            cumulativeBalance += dayBalance;
        }
        balance.setText("" + Util.convertPeriodToString(dayBalance,  isDecimal, totalValueFormat));
        cumulative.setText("" + Util.convertPeriodToString(cumulativeBalance,  isDecimal, totalValueFormat));

        // Stores the formatted cumulative value before a descending subtraction, so export rows
        // match what is displayed.
        MyOvertime myOvertime = new MyOvertime(Util.firstCharterToUpper(sdf.format(date)), formatter.format(date), dayBalance, Util.convertPeriodToString(cumulativeBalance,  isDecimal, totalValueFormat));
        overtimes.add(myOvertime);

        // Descending rows show the balance after this day, then step back so the next, earlier row
        // shows its own closing balance.
        if (isDescending) {
            cumulativeBalance -= dayBalance;
        }
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams relativeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(relativeParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(ROW_PADDING_HORIZONTAL, ROW_PADDING, ROW_PADDING_HORIZONTAL, ROW_PADDING);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(dateNTv, params);
        layout.addView(dateTv, params);
        layout.addView(balance, params);
        layout.addView(cumulative, params);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentLayout.addView(layout, params1);

        View view = new View(this);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.convertDpToPixel(2, this));
        view.setLayoutParams(params3);
        view.setBackgroundColor(getResources().getColor(R.color.border_color));
        parentLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));

        // Returns the day's amount with the bonus but before the offset is subtracted.
        return totalSalary;
    }

    /**
     * Linear search by id over the activities loaded by the task; null when no activity matches.
     */
    private OvertimeActivity getActivity(TimeSheet timeSheet) {
        for (int i = 0; i < activities.size(); i++) {
            if (activities.get(i).getId() == timeSheet.getActivityId()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /**
     * Looks up the views the report fills, shows the range dates and sets up the export and
     * settings buttons.
     */
    private void initView() {
        TextView fromDateTv = findViewById(R.id.fromDateTextView);
        TextView toDateTv = findViewById(R.id.toDateTextView);
        balanceRangeTv = findViewById(R.id.balanceRangeTextView);
        balanceStartRangeTv = findViewById(R.id.balanceStartRangeTextView);
        balanceEndRangeTv = findViewById(R.id.balanceEndRangeTextView);
        parentLayout = findViewById(R.id.myOverTimeBookLinearLayout);
        titleLinear = findViewById(R.id.title_linear);
        fromDateTv.setText(formatter.format(fromDate));
        toDateTv.setText(formatter.format(toDate));
        // The Dropbox button is hidden, but its click handler would export with local saving
        // forced on.
        findViewById(R.id.ibtn_dropbox_backup).setVisibility(View.GONE);
        findViewById(R.id.ibtn_dropbox_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GenerateEmailFileTask(MyOvertimeActivity.this, overtimes, startRange, endRange, range, fromDate, toDate, true).execute();
            }

        });

        ImageButton email = (ImageButton) findViewById(R.id.ibtn_email);
        // The export button shows a download icon when reports are saved locally, otherwise the
        // icon of the app named by the second element of getSelectedMailApp(); when no PInfo is
        // found, the layout's icon stays.
        if (manager.isSaveReportToLocalEnabled()) {
            email.setImageResource(R.drawable.ic_download);
        } else {
            PInfo infoForApp = Util.getPInfo(manager.getSelectedMailApp()[1], this);
            if (infoForApp != null) {
                email.setImageDrawable(infoForApp.icon);
            }
        }

        findViewById(R.id.ibtn_report_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen can change the export target, so onActivityResult refreshes
                // the button icon.
                startActivityForResult(new Intent(MyOvertimeActivity.this, ExportMailActivity.class), REPORT_SETTINGS_RQST);
            }
        });
    }


    /**
     * Header cell: right-aligned single line, sized in pixels from the report text size dimension.
     */
    private TextView getTextView(String s) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.report_text_size));
        tv.setGravity(Gravity.RIGHT);
        tv.setSingleLine(true);
        return tv;
    }

    /**
     * Day row cell: centered, single line, same text size as the header.
     */
    private TextView getReportTextView() {
        TextView tv = new TextView(this);
        tv.setSingleLine(true);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.report_text_size));
        tv.setSingleLine(true);
        return tv;
    }

    /**
     * Footer cell: bold and right-aligned, same text size as the report rows.
     */
    private TextView getFooterTextView() {
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.RIGHT);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.report_text_size));
        return tv;
    }

    public void onBackBtnClicked(View v) {
        onBackPressed();
    }

    /**
     * Same per-day arithmetic as bindDataToView, but it returns a long for the pre-range sum and
     * creates no views.
     */
    private long getBalanceForSchedule(Schedule day) {
        long dayBalance = 0;
        Vector<TimeSheet> allTimeSheet = dataBase.getAllTimeSheet(day);
        int offsetMinutes = day.getOffset();
        WorkingDayItem workingDayItem = day.getWorkingDayItem();
        // Net minutes of the day's estimate-mode entries, fed into the hour bonus after the loop.
        int dayEstimateDurationHoursMinutesMinutes = 0;
        Condition mCondition1 = null, mCondition2 = null;
        if (workingDayItem != null) {
            mCondition1 = workingDayItem.getCondition1();
            mCondition2 = workingDayItem.getCondition2();
        }
        int hourBonus = 0;
        for (int j = 0; j < allTimeSheet.size(); j++) {
            TimeSheet timeSheet = allTimeSheet.get(j);
            OvertimeActivity activity = getActivity(timeSheet);
            if (activity == null) {
                continue;
            }
            boolean validEntry;
            if (activity.isFlatMode()) {
                validEntry = timeSheet.getFlatTime() >= 0;
            } else {
                validEntry = timeSheet.getStartTime() >= 0 && timeSheet.getEndTime() >= 0;
            }
            if (!validEntry) {
                continue;
            }
            if (!activity.isEstimateMode()) {
                continue;
            }
            if (activity.isFlatMode()) {
                if (activity.isOvertimeReduce()) {
                    dayBalance -= timeSheet.getFlatTime();
                    dayEstimateDurationHoursMinutesMinutes -= timeSheet.getFlatTime();
                } else {
                    dayBalance += timeSheet.getFlatTime();
                    dayEstimateDurationHoursMinutesMinutes += timeSheet.getFlatTime();
                }
            } else {
                if (timeSheet.getEndTime() < timeSheet.getStartTime()) {
                    dayBalance += (1440 - timeSheet.getStartTime() + timeSheet.getEndTime()) * activity.getHourlyRate();
                    dayEstimateDurationHoursMinutesMinutes += (1440 - timeSheet.getStartTime() + timeSheet.getEndTime());
                } else {
                    dayBalance += (timeSheet.getEndTime() - timeSheet.getStartTime()) * activity.getHourlyRate();
                    dayEstimateDurationHoursMinutesMinutes += (timeSheet.getEndTime() - timeSheet.getStartTime());
                }
                if (timeSheet.getBreakTime() > 0 && activity.isBreakFlatHours()) {
                    dayBalance -= timeSheet.getBreakTime() * activity.getHourlyRate();
                    dayEstimateDurationHoursMinutesMinutes -= timeSheet.getBreakTime();
                }
                if (mCondition1 != null && mCondition2 != null) {
                    hourBonus += TimeBonusCalculator.getInstance().calculateBonus(mCondition1, mCondition2, timeSheet.getStartTime(), timeSheet.getEndTime(), timeSheet.getBreakTime());
                }
            }
        }
        if (mCondition1 != null && mCondition2 != null) {
            hourBonus += HourBonusCalculator.getInstance().calculateBonus(mCondition1, mCondition2, dayEstimateDurationHoursMinutesMinutes);
        }
        // As in displayFetchedData, the bonus counts only when the working day adds it to the
        // balance, and the offset only on a day that has timesheets.
        dayBalance += workingDayItem != null && workingDayItem.shouldAddToBalance() ? hourBonus : 0;
        dayBalance -= allTimeSheet.size() > 0 ? offsetMinutes : 0;
        return dayBalance;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any result code, since the setting is read from the manager rather than from
        // the returned intent.
        if (requestCode == REPORT_SETTINGS_RQST) {
            ImageButton email = (ImageButton) findViewById(R.id.ibtn_email);
            if (manager.isSaveReportToLocalEnabled()) {
                email.setImageResource(R.drawable.ic_download);
            } else {
                PInfo infoForApp = Util.getPInfo(manager.getSelectedMailApp()[1], this);
                if (infoForApp != null) {
                    email.setImageDrawable(infoForApp.icon);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted continues the export; denied shows a non-cancelable notice whose OK button only
        // dismisses it, and nothing is exported.
        if (requestCode == MyOvertimeActivity.REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                generateEmailFiles();
            } else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.permission_required_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, listener)
                        .create()
                        .show();
            }
        }
    }
}
