/*
 * Builds an on-screen report of time sheets for a date range, optionally limited to chosen
 * activities, and keeps each shown row as an ActivityReport for export. onResume opens the
 * database and starts ReportGenerateAsync, which loads the schedules and all activities on a
 * background thread and then has generateReportView run on the UI thread. That method measures
 * column widths, adds a row per included time sheet, a total row for days with several rows and
 * footer rows, and fills the three balance fields. The database, schedules, activities and
 * activityReports are instance state shared by these steps, so the database must be open and the
 * task must have loaded data before generateReportView runs; onPause cancels the task and closes
 * the database. The email and backup buttons hand activityReports and the displayed balance texts
 * to GenerateEmailFileTask, behind a purchase check and, on some Android versions, a storage
 * permission request.
 */
package com.drarodex.myworktime.reports.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.drarodex.myworktime.utils.BooleanArray;
import com.drarodex.myworktime.utils.HourBonusCalculator;
import com.drarodex.myworktime.utils.TimeBonusCalculator;
import com.drarodex.myworktime.utils.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * The suppressed lint check covers the String.format calls that format amounts with "%.02f" and no
 * explicit Locale, so their decimal separator follows the device's default locale.
 */
@SuppressLint("DefaultLocale")
public class ActivityReportActivity extends AbsActivity {
    /**
     * Intent extra holding the start of the range as epoch milliseconds; onCreate turns it into
     * fromDate.
     */
    public static final String KEY_START_DATE_MILI = "key_start_day_milli";
    /**
     * Intent extra holding the end of the range as epoch milliseconds; it becomes toDate and is
     * also the only date passed when loading schedules.
     */
    public static final String KEY_END_DATE_MILI = "key_end_date_milli";
    @Deprecated
    public static final String KEY_FILTERED = "jakls_nfld";
    /**
     * Intent extra carrying a parcelable list of OvertimeActivity; a non-empty list switches the
     * whole screen into filtered mode.
     */
    public static final String KEY_ID = "idslajl";
    /**
     * Intent extra carrying a BooleanArray of column options; onCreate stores its values inverted
     * in optionIndex.
     */
    public static final String KEY_ENABLED = "key_enable_field";
    /**
     * Request code matched in onRequestPermissionsResult so that export resumes after the storage
     * permission prompt.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * Request code for the export settings screen; onActivityResult uses it to refresh the email
     * button icon.
     */
    final int REPORT_SETTINGS_RQST = 90;
    private ImageButton imageButtonDropboxBackup;
    private View reportView;
    private View progressView;
    /**
     * Every activity from the database, loaded by the background task; getActivity resolves each
     * time sheet's activity id against it, and every row view receives it.
     */
    private Vector<OvertimeActivity> activities;
    protected java.text.DateFormat formatter;
    private DataBase dataBase;
    /**
     * Inclusive bounds of the report; schedules outside them still feed the running balance but
     * get no rows.
     */
    private Date fromDate, toDate;
    private LinearLayout reportRootLayout;
    /**
     * Schedules loaded for toDate in the user's sort order; the order set here is the order rows
     * appear on screen and in activityReports.
     */
    private Vector<Schedule> schedules;
    /**
     * Balance values for the range, before the range and at the end of the range; their displayed
     * text is read back as strings when exporting.
     */
    private TextView balanceRangeTv = null, balanceStartRangeTv = null, balanceEndRangeTv = null;
    private int ROW_PADDING = 0;
    private String totalString;
    private int totalValueFormat;
    /**
     * True when the caller passed at least one activity; it hides the balance fields and restricts
     * rows and widths to those activities.
     */
    private boolean isFilterResult = false;
    /**
     * Activities chosen by the caller; matched against time sheets by title, not by id.
     */
    private ArrayList<OvertimeActivity> mActivities;
    private OvertimeActivity filterActivity = null;
    private ReportGenerateAsync async;
    /**
     * Export model of every row shown, in display order; cleared by the background task before
     * each rebuild and passed as the same list object to GenerateEmailFileTask.
     */
    private ArrayList<ActivityReport> activityReports = new ArrayList<ActivityReport>();
    private String totalAmountString;
    private String activityNames;
    /**
     * Display flags read once in onCreate from the time style setting and passed to each row view
     * and to the period formatter.
     */
    private boolean is24HourMode = false, isDecimal = false;
    /**
     * Column option flags, inverted from the extra in onCreate; the same array instance goes to
     * every row view and to the export task.
     */
    private boolean[] optionIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // Short date format used for the two range labels in initView.
        formatter = Util.getDateShortFormat();
        ROW_PADDING = (int) Util.convertPixelsToDp(3, this);
        dataBase = new DataBase(this);

        // Time style 0 counts as 12-hour and any other value as 24-hour; style 2 also sets the
        // decimal flag passed to Util.convertPeriodToString.
        is24HourMode = (manager.getTimeStyle() != 0);
        isDecimal = manager.getTimeStyle() == 2;
        totalValueFormat = manager.getTotalValueFormat();
        Bundle bundle = getIntent().getExtras();
        // Without extras none of the range or filter fields are set, while initView formats
        // fromDate right after, so the screen expects to be started with all of these extras.
        if (bundle != null) {
            fromDate = new Date(bundle.getLong(KEY_START_DATE_MILI));
            toDate = new Date(bundle.getLong(KEY_END_DATE_MILI));
            mActivities = bundle.getParcelableArrayList(KEY_ID);
            isFilterResult = mActivities.size() > 0;
            BooleanArray array = bundle.getParcelable(KEY_ENABLED);
            optionIndex = array.getBooleanArray();
            // Each flag is flipped in place, so optionIndex holds the opposite of what was passed;
            // an incoming [true, false] becomes [false, true] before it reaches any row view or
            // export.
            for (int i = 0; i < optionIndex.length; i++) {
                optionIndex[i] = !optionIndex[i];
            }
        }

        // Runs after the extras are read because it formats the dates and chooses between filtered
        // and unfiltered layouts.
        initView();
    }


    @Override
    protected void onResume() {
        view = findViewById(R.id.rootlinear);
        super.onResume();

        // The database is opened on every resume and closed in onPause, so the report can only be
        // built between these two callbacks.
        dataBase.open();

        // A new task is created each time because an AsyncTask instance can run only once; the
        // whole report is rebuilt whenever the screen returns, for example from the settings
        // screen.
        async = new ReportGenerateAsync();
        async.execute();

    }

    @Override
    protected void onPause() {
        // Cancelling first sets the task's cancelled flag, which the queued UI runnable checks
        // before it would read from the database that is closed next.
        if (async != null) {
            async.cancel(true);
            async = null;
        }
        dataBase.close();

        super.onPause();
    }


    /**
     * Looks up the fixed views, shows the date range, sets up the activity-name or balance section
     * depending on filtered mode, wires the backup and settings buttons and picks the email button
     * icon; the report rows themselves are added later by generateReportView.
     */
    private void initView() {
        TextView fromDateTv = (TextView) findViewById(R.id.fromDateTextView);
        TextView toDateTv = (TextView) findViewById(R.id.toDateTextView);
        balanceRangeTv = (TextView) findViewById(R.id.balanceRangeTextView);
        balanceStartRangeTv = (TextView) findViewById(R.id.balanceStartRangeTextView);
        balanceEndRangeTv = (TextView) findViewById(R.id.balanceEndRangeTextView);
        imageButtonDropboxBackup = (ImageButton) findViewById(R.id.ibtn_dropbox_backup);
        reportView = (View) findViewById(R.id.activityReportBaseRelative);
        progressView = (View) findViewById(R.id.progressView);
        reportRootLayout = (LinearLayout) findViewById(R.id.activityReportLinear);
        // Clears any rows left in the container before the background task fills it again.
        reportRootLayout.removeAllViews();
        fromDateTv.setText(formatter.format(fromDate));
        toDateTv.setText(formatter.format(toDate));
        imageButtonDropboxBackup.setVisibility(View.GONE);
        // In filtered mode the selected activity titles are shown and the three balance labels and
        // values are hidden; otherwise the name row is hidden and the balances are shown.
        if (isFilterResult) {
            TextView activityNameTV = (TextView) findViewById(R.id.activityNameTv);
            String names = "";
            for (OvertimeActivity activity : mActivities) {
                names += activity.getTitle() + ", ";
            }
            // Drops the trailing separator: titles A and B build "A, B, " and become "A, B". The
            // list is non-empty here because isFilterResult requires at least one entry.
            activityNames = names.substring(0, names.length() - 2);
            activityNameTV.setText(activityNames);
            findViewById(R.id.activityNameLinear).setVisibility(View.VISIBLE);
            findViewById(R.id.balanceEndRangeTextView).setVisibility(View.GONE);
            findViewById(R.id.text5).setVisibility(View.GONE);
            findViewById(R.id.balanceStartRangeTextView).setVisibility(View.GONE);
            findViewById(R.id.text4).setVisibility(View.GONE);
            findViewById(R.id.balanceRangeTextView).setVisibility(View.GONE);
            findViewById(R.id.text3).setVisibility(View.GONE);
        } else {
            findViewById(R.id.activityNameLinear).setVisibility(View.GONE);
            findViewById(R.id.balanceEndRangeTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.text5).setVisibility(View.VISIBLE);
            findViewById(R.id.balanceStartRangeTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.text4).setVisibility(View.VISIBLE);
            findViewById(R.id.balanceRangeTextView).setVisibility(View.VISIBLE);
            findViewById(R.id.text3).setVisibility(View.VISIBLE);
        }
        // This handler passes true as the last argument where generateEmailFiles passes the
        // save-to-local setting; the button itself is set to GONE just above.
        imageButtonDropboxBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                new GenerateEmailFileTask(ActivityReportActivity.this, activityReports,
                        balanceStartRangeTv.getText().toString(),
                        balanceEndRangeTv.getText().toString(),
                        balanceRangeTv.getText().toString(),
                        fromDate, toDate, mActivities, optionIndex, true).execute();
            }
        });
        ImageButton btnMail = (ImageButton) findViewById(R.id.ibtn_email);
        // With saving to local storage enabled the button shows a download icon; otherwise it
        // shows the icon of the mail app named by the second element of getSelectedMailApp, and
        // keeps its layout icon when that lookup returns null.
        if (manager.isSaveReportToLocalEnabled()) {
            btnMail.setImageResource(R.drawable.ic_download);
        } else {
            PInfo pInfo1 = Util.getPInfo(manager.getSelectedMailApp()[1], this);
            if (pInfo1 != null) {
                btnMail.setImageDrawable(pInfo1.icon);
            }
        }
        View btnCustomReportOptions = findViewById(R.id.ibtn_report_settings);
        btnCustomReportOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is handled in onActivityResult, which only refreshes this screen's
                // email icon.
                startActivityForResult(new Intent(ActivityReportActivity.this,
                        ExportMailActivity.class), REPORT_SETTINGS_RQST);
            }
        });

    }

    /**
     * Inclusive range test on epoch milliseconds: with bounds 1000 and 2000, both 1000 and 2000
     * return true, while 999 and 2001 return false.
     */
    private boolean datesBetweenDate(long workingDate, Date date1, Date date2) {
        long fromdate = date1.getTime();
        long todate = date2.getTime();
        if (workingDate < fromdate) {
            return false;
        }
        if (workingDate > todate) {
            return false;
        }
        return true;
    }

    /**
     * Builds the whole report on the UI thread from schedules and activities the background task
     * has loaded; it reads time sheets from the open database, adds views, appends to
     * activityReports and sets the three balance texts. Running totals cover every loaded
     * schedule, while rows, footers and range totals only take schedules inside fromDate to
     * toDate.
     */
    private void generateReportView() {
        // Starting column widths in pixels: 65dp for labels and 75dp for comments, widened to 85dp
        // and 110dp when the portrait_only resource is false; measured text below can only make
        // them larger.
        int labelWidth = Util.convertDpToPixel(65, this);
        int commentWidth = Util.convertDpToPixel(75, this);
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            labelWidth = Util.convertDpToPixel(85, this);
            commentWidth = Util.convertDpToPixel(110, this);
        }
        // This TextView is never added to a layout; it only supplies a Paint set to the report
        // text size, so measureText matches the size used for the rows.
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);
        int textSize = getResources().getDimensionPixelSize(R.dimen.report_text_size);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setSingleLine(true);
        Paint paint = textView.getPaint();
        // getting maximum text width for generating a fixed width column

        // loop to get maximum with for activity in a report
        if (isFilterResult) {
            // Filtered mode only needs the selected titles; otherwise every activity used by any
            // loaded time sheet is measured, including those in schedules outside the range.
            for (OvertimeActivity activity1 : mActivities) {
                String text = activity1.getTitle();
                int width = (int) paint.measureText(text, 0, text.length());
                if (labelWidth < width) {
                    labelWidth = width;
                }
            }
        } else {
            for (int k = 0; k < schedules.size(); k++) {
                Schedule schedule = schedules.get(k);
                // Time sheets are queried per schedule in each of the loops in this method, so a
                // schedule can cost up to three database reads.
                Vector<TimeSheet> timeSheets = dataBase.getAllTimeSheet(schedule);

                for (int j = 0; j < timeSheets.size(); j++) {

                    TimeSheet sheet = timeSheets.get(j);
                    OvertimeActivity activity1 = getActivity(sheet);
                    if (activity1 == null) {
                        continue;
                    }
                    String text = activity1.getTitle();
                    int width = (int) paint.measureText(text, 0, text.length());
                    if (labelWidth < width) {
                        labelWidth = width;
                    }
                }
            }
        }
        // loop to get maximum with for comment in a report
        for (int k = 0; k < schedules.size(); k++) {
            Schedule schedule = schedules.get(k);
            Vector<TimeSheet> timeSheets = dataBase.getAllTimeSheet(schedule);

            for (int j = 0; j < timeSheets.size(); j++) {
                TimeSheet sheet = timeSheets.get(j);
                // Only sheets that would be reported count towards the comment width, using the
                // same title match as the row loop.
                boolean shouldAddToReport = false;
                OvertimeActivity activity1 = getActivity(sheet);
                if (isFilterResult) {
                    for (OvertimeActivity act : mActivities) {
                        if (activity1 != null && act.getTitle().equals(activity1.getTitle())) {
                            shouldAddToReport = true;
                            break;
                        }
                    }
                } else {
                    shouldAddToReport = true;
                }
                if (shouldAddToReport) {
                    if (activity1 == null) {
                        continue;
                    }

                    // 20 pixels of slack are added to each measured comment before it is compared
                    // with the current width.
                    int width = (int) paint.measureText(sheet.getComments(), 0, sheet.getComments().length()) + 20;
                    if (commentWidth < width) {
                        commentWidth = width;
                    }
                }
            }
        }

        // A further 15dp is added once to the final comment column width.
        commentWidth += Util.convertDpToPixel(15, getApplicationContext());

        // The "day" accumulators below cover every schedule returned, up to toDate. The "range"
        // accumulators, breakTime among them, only take schedules inside fromDate to toDate.
        int totalValue = 0;
        int maxCommentLength = 0;
        // Break total for the range: estimate activities add raw break minutes, non-estimate
        // activities add break minutes times the hourly rate.
        int breakTime = 0;
        // Running balance over every loaded schedule: each day's weighted estimate value minus its
        // offset, plus its bonus when the working day adds bonus to balance.
        int balance = 0;
        // The same balance restricted to schedules inside the range; it is shown as the range
        // balance and subtracted from balance to get the start balance.
        int balanceForPeriodInit = 0;
        int maxAmountLength = 0;
        float totalAmount = 0;
        // hourToDaysEstimated sums in-range weighted estimate time and flat entries of activities
        // without their own account, plus bonuses that count towards balance; hourToDaysOwnAccount
        // sums in-range own-account time from every mode.
        int hourToDaysEstimated = 0, hourToDaysOwnAccount = 0;
        // Sum of offsets of in-range schedules that contribute at least one time sheet.
        int offsetTotal = 0;
        // Sum of in-range day bonuses, counted whether or not the working day adds them to
        // balance.
        int bonusTotal = 0;

        // shows the report header
        LinearLayout linearLayoutHeader = (LinearLayout) findViewById(R.id.activityReportHeaderLinear);
        // Both containers are emptied first, so a rebuild on a later resume does not stack a
        // second report under the first.
        linearLayoutHeader.removeAllViews();
        reportRootLayout.removeAllViews();
        int LAYOUT_PADDING = 3;
        // The same label and comment widths go to every row view, which keeps the columns aligned.
        ActivityReportRowView headerRow = new ActivityReportRowView(this, activities, isFilterResult, optionIndex, labelWidth, commentWidth);
        // setting header data into report
        headerRow.bindDataForHeaderView();
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        linearLayoutHeader.addView(headerRow.getHeaderView(), layoutParams);

        View dividerView = new View(this);
        dividerView.setBackgroundColor(getResources().getColor(R.color.border_color));
        // LAYOUT_PADDING * 2 / 3 is integer arithmetic: 3 * 2 / 3 = 2, so each divider is 2 pixels
        // high.
        linearLayoutHeader.addView(dividerView, new LayoutParams(LayoutParams.MATCH_PARENT, LAYOUT_PADDING * 2 / 3));
        for (int k = 0; k < schedules.size(); k++) {
            Schedule schedule = schedules.get(k);
            // Decides once per schedule whether it gets rows and counts towards the range totals;
            // the day totals below are collected either way.
            boolean datesBetweenDate = datesBetweenDate(
                    schedule.getScheduleDate(), fromDate, toDate);
            Vector<TimeSheet> timeSheets = dataBase.getAllTimeSheet(schedule);

            WorkingDayItem workingDayItem = schedule.getWorkingDayItem();
            // Bonus calculations need both conditions; a schedule without a working day item, or
            // with either condition missing, earns no bonus.
            Condition condition1 = null, condition2 = null;
            if (workingDayItem != null) {
                condition1 = workingDayItem.getCondition1();
                condition2 = workingDayItem.getCondition2();
            }
            // The day values cover the schedule whether or not it is in range and feed the running
            // balance; the dayRange values are only filled for an in-range schedule.
            int dayOwnAccount = 0;
            int dayBonus = 0;
            int dayRangeBalance = 0;
            int dayRangeRealTime = 0;
            boolean hasMultipleRows = false;
            float totalAmountTemp = 0;
            int dayOffset = 0;
            int dayTotalBonus = 0;
            int dayRealTime = 0;
            int dayRangeOffset = 0;
            // The schedule's offset is taken at the first time sheet that passes the filters, so a
            // schedule with no reportable sheet contributes no offset to either balance.
            boolean isFirstScheduleOnList = true;
            // Separates the first displayed row of a schedule, which carries the date, from later
            // rows of the same day.
            boolean isFirstRow = true;
            int dayValue = 0;
            for (int j = 0; j < timeSheets.size(); j++) {
                TimeSheet sheet = timeSheets.get(j);
                boolean addToReport = false;
                OvertimeActivity activity1 = getActivity(sheet);
                // Time sheets whose activity id is not among the loaded activities are skipped
                // entirely.
                if (activity1 == null) {
                    continue;
                }
                // Filter matching compares titles, so any activity whose title equals a selected
                // one is included.
                if (isFilterResult) {
                    for (OvertimeActivity activity : mActivities) {
                        if (activity.getTitle().equals(activity1.getTitle())) {
                            addToReport = true;
                            break;
                        }

                    }
                } else {
                    addToReport = true;
                }
                if (!addToReport) {
                    continue;
                }

                if (datesBetweenDate) {
                    if (sheet.getComments().length() > maxCommentLength)
                        maxCommentLength = sheet.getComments().length();
                }

                // Activities not in estimate mode do not change either balance; they only feed the
                // own-account totals, the day amount and, in range, breakTime.
                if (!activity1.isEstimateMode()) {

                    if (datesBetweenDate) {
                        if (activity1.isFlatMode()) {
                            // Flat entries of an overtime-reduce activity subtract their flat time
                            // and others add it; only own-account activities count in this branch.
                            if (activity1.isOvertimeReduce()) {
                                if (activity1.isOwnAccount()) {
                                    hourToDaysOwnAccount -= sheet.getFlatTime();
                                }
                            } else if (activity1.isOwnAccount()) {
                                hourToDaysOwnAccount += sheet.getFlatTime();
                            }

                            if (activity1.isShowAmount()) {
                                String temp = String.format("%.02f", sheet.getAmount());
                                if (temp.length() > maxAmountLength) maxAmountLength = temp.length();
                            }
                        } else {
                            // A negative start or end means the sheet has no usable times;
                            // continue skips it entirely, so it gets no row, takes no offset and
                            // adds nothing to the day totals.
                            if (sheet.getStartTime() < 0 || sheet.getEndTime() < 0) {
                                continue;
                            }
                            // An end before the start is read as crossing midnight: start 1320
                            // (22:00) and end 120 (02:00) give 1440 - 1320 + 120 = 240 minutes,
                            // which is then multiplied by the hourly rate.
                            if (sheet.getEndTime() < sheet.getStartTime()) {
                                if (activity1.isOwnAccount())
                                    hourToDaysOwnAccount += ((float) (24 * 60 - sheet.getStartTime() + sheet.getEndTime())) * activity1.getHourlyRate();
                            } else {
                                if (activity1.isOwnAccount())
                                    hourToDaysOwnAccount += ((float) (sheet.getEndTime() - sheet.getStartTime())) * activity1.getHourlyRate();
                            }

                            // A break is deducted only when the activity is set to subtract
                            // breaks; the compound assignment narrows the weighted result back to
                            // int, so any fractional part is dropped.
                            if (sheet.getBreakTime() > 0 && activity1.isBreakFlatHours()) {
                                if (activity1.isOwnAccount()) {
                                    hourToDaysOwnAccount -= (sheet.getBreakTime() * activity1.getHourlyRate());
                                }
                                breakTime += (sheet.getBreakTime() * activity1.getHourlyRate());
                            }
                        }
                    }

                    // These day totals run for every loaded schedule, in range or not; for
                    // non-estimate activities only dayOwnAccount and the day amount change.
                    if (activity1.isFlatMode()) {
                        if (activity1.isOvertimeReduce()) {
                            if (activity1.isOwnAccount()) {
                                dayOwnAccount -= sheet.getFlatTime();
                            }
                        } else if (activity1.isOwnAccount()) {
                            dayOwnAccount += sheet.getFlatTime();
                        }
                        if (activity1.isShowAmount()) {
                            totalAmountTemp += sheet.getAmount();
                        }
                    } else {
                        // Outside the range this check is the first guard on the times, with the
                        // same effect of skipping the sheet completely.
                        if (sheet.getStartTime() < 0 || sheet.getEndTime() < 0) {
                            continue;
                        }
                        if (sheet.getEndTime() < sheet.getStartTime()) {
                            if (activity1.isOwnAccount())
                                dayOwnAccount += ((float) (24 * 60 - sheet.getStartTime() + sheet.getEndTime())) * activity1.getHourlyRate();
                        } else {
                            if (activity1.isOwnAccount())
                                dayOwnAccount += ((float) (sheet.getEndTime() - sheet.getStartTime())) * activity1.getHourlyRate();
                        }

                        if (sheet.getBreakTime() > 0 && activity1.isBreakFlatHours()) {
                            if (activity1.isOwnAccount()) {
                                dayOwnAccount -= sheet.getBreakTime() * activity1.getHourlyRate();
                            }
                        }
                    }

                } else {
                    // Estimate activities in range: time of non-own-account activities goes into
                    // dayRangeBalance (weighted), dayRangeRealTime (raw minutes) and
                    // hourToDaysEstimated, while own-account time only goes into
                    // hourToDaysOwnAccount.
                    if (datesBetweenDate) {
                        if (!activity1.isFlatMode()) {
                            if (sheet.getStartTime() < 0 || sheet.getEndTime() < 0) {
                                continue;
                            }
                            if (sheet.getEndTime() < sheet.getStartTime()) {
                                if (!activity1.isOwnAccount()) {
                                    // With rate 2 and 240 minutes this adds 480 to the weighted
                                    // balance, while the raw-minute total below gets 240.
                                    dayRangeBalance += (24 * 60 - sheet.getStartTime() + sheet.getEndTime())
                                            * activity1.getHourlyRate();
                                    dayRangeRealTime += (24 * 60 - sheet.getStartTime() + sheet.getEndTime());
                                    hourToDaysEstimated += ((float) (24 * 60 - sheet.getStartTime() + sheet.getEndTime()))
                                            * activity1.getHourlyRate();
                                } else {
                                    hourToDaysOwnAccount += ((float) (24 * 60 - sheet.getStartTime() + sheet.getEndTime()))
                                            * activity1.getHourlyRate();
                                }
                            } else {
                                if (!activity1.isOwnAccount()) {
                                    dayRangeBalance += (sheet.getEndTime() - sheet.getStartTime())
                                            * activity1.getHourlyRate();
                                    dayRangeRealTime += (sheet.getEndTime() - sheet.getStartTime());
                                    hourToDaysEstimated += ((float) (sheet.getEndTime() - sheet.getStartTime()))
                                            * activity1.getHourlyRate();
                                } else {
                                    hourToDaysOwnAccount += ((float) (sheet.getEndTime() - sheet.getStartTime()))
                                            * activity1.getHourlyRate();
                                }
                            }

                            if (sheet.getBreakTime() > 0 && activity1.isBreakFlatHours()) {
                                if (activity1.isOwnAccount()) {
                                    hourToDaysOwnAccount -= sheet.getBreakTime()
                                            * activity1.getHourlyRate();
                                } else {
                                    dayRangeBalance -= sheet.getBreakTime()
                                            * activity1.getHourlyRate();
                                    dayRangeRealTime -= sheet.getBreakTime();
                                    hourToDaysEstimated -= sheet.getBreakTime()
                                            * activity1.getHourlyRate();
                                }
                                // In this branch the raw break minutes are added to breakTime, for
                                // own-account and other activities alike.
                                breakTime += sheet.getBreakTime();
                            }

                            // Per-sheet time-of-day bonus from the working day's two conditions
                            // and this sheet's start, end and break; own-account sheets earn none.
                            if (!activity1.isOwnAccount() && condition1 != null && condition2 != null)
                                dayBonus += TimeBonusCalculator.getInstance().calculateBonus(condition1, condition2, sheet.getStartTime(), sheet.getEndTime(), sheet.getBreakTime());
                        } else {
                            // Flat entries move the range balance, raw time and estimated total by
                            // the same unweighted amount, subtracted for overtime-reduce
                            // activities and added otherwise.
                            if (activity1.isOvertimeReduce()) {
                                if (activity1.isOwnAccount()) {
                                    hourToDaysOwnAccount -= sheet.getFlatTime();
                                } else {
                                    dayRangeBalance -= sheet.getFlatTime();
                                    dayRangeRealTime -= sheet.getFlatTime();
                                    hourToDaysEstimated -= sheet.getFlatTime();
                                }
                            } else {
                                if (activity1.isOwnAccount()) {
                                    hourToDaysOwnAccount += sheet.getFlatTime();
                                } else {
                                    dayRangeBalance += sheet.getFlatTime();
                                    dayRangeRealTime += sheet.getFlatTime();
                                    hourToDaysEstimated += sheet.getFlatTime();
                                }
                            }

                            if (activity1.isShowAmount()) {
                                String temp = String.format("%.02f", sheet.getAmount());
                                if (temp.length() > maxAmountLength) maxAmountLength = temp.length();
                            }
                        }
                    }
                    // Day totals for estimate activities follow the same rules as the range block:
                    // dayValue is weighted, dayRealTime is raw minutes, and own-account time goes
                    // to dayOwnAccount instead.
                    if (activity1.isFlatMode()) {
                        if (activity1.isOvertimeReduce()) {
                            if (activity1.isOwnAccount()) {
                                dayOwnAccount -= sheet.getFlatTime();
                            } else {
                                dayValue -= sheet.getFlatTime();
                                dayRealTime -= sheet.getFlatTime();
                            }
                        } else {
                            if (activity1.isOwnAccount()) {
                                dayOwnAccount += sheet.getFlatTime();
                            } else {
                                dayValue += sheet.getFlatTime();
                                dayRealTime += sheet.getFlatTime();
                            }
                        }

                        // The day amount only collects amounts from activities set to show them;
                        // it reaches totalAmount only when the schedule is in range.
                        if (activity1.isShowAmount()) {
                            totalAmountTemp += sheet.getAmount();
                        }
                    } else {
                        if (sheet.getStartTime() < 0 || sheet.getEndTime() < 0) {
                            continue;
                        }
                        // Same midnight rule as above; with rate 2 a 22:00 to 02:00 sheet adds 480
                        // to dayValue and 240 to dayRealTime.
                        if (sheet.getEndTime() < sheet.getStartTime()) {
                            if (activity1.isOwnAccount()) {
                                dayOwnAccount += (24 * 60 - sheet.getStartTime() + sheet.getEndTime()) * activity1.getHourlyRate();

                            } else {
                                dayValue += (24 * 60 - sheet.getStartTime() + sheet.getEndTime()) * activity1.getHourlyRate();
                                dayRealTime += 24 * 60 - sheet.getStartTime() + sheet.getEndTime();
                            }
                        } else {

                            if (activity1.isOwnAccount()) {
                                dayOwnAccount += (sheet.getEndTime() - sheet.getStartTime()) * activity1.getHourlyRate();

                            } else {
                                dayValue += (sheet.getEndTime() - sheet.getStartTime()) * activity1.getHourlyRate();
                                dayRealTime += sheet.getEndTime() - sheet.getStartTime();
                            }
                        }

                        // Breaks reduce the weighted value by break times rate and the raw minutes
                        // by the break itself.
                        if (sheet.getBreakTime() > 0 && activity1.isBreakFlatHours()) {
                            if (activity1.isOwnAccount()) {
                                dayOwnAccount -= (sheet.getBreakTime() * activity1.getHourlyRate());

                            } else {
                                dayValue -= (sheet.getBreakTime() * activity1.getHourlyRate());
                                dayRealTime -= sheet.getBreakTime();
                            }
                        }

                        if (activity1.isShowAmount()) {
                            totalAmountTemp += sheet.getAmount();
                        }
                        // The day's time-of-day bonus, collected for every schedule so the running
                        // balance can include it.
                        if (!activity1.isOwnAccount() && condition1 != null && condition2 != null)
                            dayTotalBonus += TimeBonusCalculator.getInstance().calculateBonus(condition1, condition2, sheet.getStartTime(), sheet.getEndTime(), sheet.getBreakTime());
                    }
                }

                // set the offset on the first listed time sheet of the schedule
                if (isFirstScheduleOnList) {
                    // Only an in-range schedule adds its offset to the range figures, while
                    // dayOffset is set for every schedule so the running balance subtracts it too.
                    if (datesBetweenDate) {
                        dayRangeOffset = schedule.getOffset();
                        offsetTotal += schedule.getOffset();
                    }
                    dayOffset = schedule.getOffset();
                    isFirstScheduleOnList = false;
                }
                // Only in-range sheets get a visible row and an export record; the totals above
                // were already updated.
                if (datesBetweenDate) {
                    // setting timesheet record into row
                    ActivityReportRowView tsRow = new ActivityReportRowView(
                            this, activities, isFilterResult, optionIndex, labelWidth, commentWidth);

                    // The first in-range sheet of a schedule is bound together with the schedule,
                    // which carries the date columns; later sheets are bound as plain time sheet
                    // rows and set hasMultipleRows, which adds a day total row afterwards.
                    if (!isFirstRow) {
                        // Only these later rows receive the schedule offset through currentOffset
                        // before binding.
                        tsRow.currentOffset = schedule.getOffset();
                        tsRow.set24HourMode(is24HourMode);
                        tsRow.bindTimeSheetToView(sheet, workingDayItem);
                        // The grand total is the sum of whatever each bound row reports in
                        // totalValue and totalValue2.
                        totalValue += tsRow.totalValue + tsRow.totalValue2;
                        hasMultipleRows = true;
                    } else {
                        // The test uses the unfiltered sheet count, so a schedule with two sheets
                        // of which one is filtered out still gets false.
                        if (j == 0 && timeSheets.size()==1)
                        { tsRow.isHeader = true; }
                        tsRow.set24HourMode(is24HourMode);
                        tsRow.bindDataToView(schedule, sheet, j == 0 && timeSheets.size()==1, workingDayItem);
                        totalValue += tsRow.totalValue + tsRow.totalValue2;
                        isFirstRow = false;
                    }
                    // The export record copies the texts the row view just displayed, so the
                    // export matches the screen and keeps the order in which rows are added.
                    ActivityReport report = new ActivityReport(tsRow.dayLabel.getText().toString(), tsRow.monthString, tsRow.dateString, tsRow.longDateString,
                            tsRow.activityLabel.getText().toString(), tsRow.startLabel.getText().toString(),
                            tsRow.endLabel.getText().toString(), tsRow.breakTime, tsRow.hourlyMultiplierlabel.getText().toString(), tsRow.ownAccountLabel.getText().toString(),
                            tsRow.balance, tsRow.amountLabel.getText().toString(), tsRow.commentsLabel.getText().toString(),
                            tsRow.condition1Label.getText().toString(), tsRow.condition1FromLabel.getText().toString(), tsRow.condition1FactorLabel.getText().toString(),
                            tsRow.condition2Label.getText().toString(), tsRow.condition2FromLabel.getText().toString(), tsRow.condition2FactorLabel.getText().toString(),
                            tsRow.bonusLabel.getText().toString(), tsRow.applyBonusLabel.getText().toString());
                    activityReports.add(report);
                    reportRootLayout.addView(tsRow.getView(), new LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                    View dividerView2 = new View(this);
                    // isFirstRow is already false by this point, so a dashed divider is drawn
                    // whenever more sheets of this schedule follow and a solid one after its last
                    // sheet.
                    if (!isFirstRow && j < timeSheets.size() - 1) {
                        dividerView2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        dividerView2.setBackgroundResource(R.drawable.dashed_border);
                    }else {
                        dividerView2.setBackgroundColor(getResources().getColor(R.color.border_color));
                    }
                    reportRootLayout.addView(dividerView2, new LayoutParams(LayoutParams.MATCH_PARENT, LAYOUT_PADDING * 2 / 3));
                }
            }
            // A day total row is added only when a schedule showed more than one row; a single-row
            // day shows no separate total.
            if (datesBetweenDate && hasMultipleRows) {
                ActivityReportRowView tsRow = new ActivityReportRowView(
                        this, activities, isFilterResult, optionIndex, labelWidth, commentWidth);
                // The total row gets the full day values, the day amount and the day's time-of-day
                // bonus collected before the duration bonus is added below.
                tsRow.bindTotalToView(schedule, dayValue, dayOwnAccount, totalAmountTemp, dayTotalBonus);
                reportRootLayout.addView(tsRow.getView(),
                        new LayoutParams(
                                LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT));
                View dividerView2 = new View(this);
                dividerView2.setBackgroundColor(getResources().getColor(R.color.border_color));
                reportRootLayout.addView(dividerView2, new LayoutParams(LayoutParams.MATCH_PARENT, LAYOUT_PADDING * 2 / 3));
                ActivityReport report = new ActivityReport(tsRow.dayLabel.getText().toString(), tsRow.monthString, tsRow.dateString, tsRow.longDateString,
                        tsRow.activityLabel.getText().toString(), tsRow.startLabel.getText().toString(),
                        tsRow.endLabel.getText().toString(), tsRow.breakTime, tsRow.hourlyMultiplierlabel.getText().toString(), tsRow.ownAccountLabel.getText().toString(),
                        tsRow.balance, tsRow.amountLabel.getText().toString(), tsRow.commentsLabel.getText().toString(),
                        tsRow.condition1Label.getText().toString(), tsRow.condition1FromLabel.getText().toString(), tsRow.condition1FactorLabel.getText().toString(),
                        tsRow.condition2Label.getText().toString(), tsRow.condition2FromLabel.getText().toString(), tsRow.condition2FactorLabel.getText().toString(),
                        tsRow.bonusLabel.getText().toString(), tsRow.applyBonusLabel.getText().toString());

                activityReports.add(report);
            }
            // The duration bonus is computed from the raw in-range minutes and added to the summed
            // time-of-day bonuses, and the (int) cast drops any fraction: a time bonus of 30 plus
            // a duration bonus of 12.5 gives 42.
            if(datesBetweenDate) {
                if(condition1 != null && condition2 != null) {
                    dayBonus = (int) (dayBonus+HourBonusCalculator.getInstance().calculateBonus(condition1, condition2, dayRangeRealTime));
                }
                Log.d(getClass().getName(), "In Range Bonus:"+dayBonus);
                // The bonus joins the range balance and the estimated total only when the working
                // day says so; bonusTotal records it either way.
                if (workingDayItem != null && workingDayItem.shouldAddToBalance()) {
                    dayRangeBalance += dayBonus;
                    hourToDaysEstimated += dayBonus;
                }
                // Range balance per day is the weighted estimate time plus any counted bonus minus
                // the offset, for example 480 + 42 - 480 = 42.
                balanceForPeriodInit += dayRangeBalance - dayRangeOffset;
                totalAmount += totalAmountTemp;
                bonusTotal += dayBonus;
            }
            // Same duration bonus for the running balance, computed from raw minutes over the
            // whole day rather than the in-range figures.
            if(condition1 != null && condition2 != null) {
                dayTotalBonus = (int) (dayTotalBonus+HourBonusCalculator.getInstance().calculateBonus(condition1, condition2, dayRealTime));
            }
            Log.d(getClass().getName(), "Bonus:" +dayTotalBonus);
            // dayOffset stays 0 when no sheet of the schedule passed the filters, so such a day
            // does not lower the balance.
            balance += dayValue - dayOffset;
            if (workingDayItem != null && workingDayItem.shouldAddToBalance()) {
                balance += dayTotalBonus;
            }
        }
        // Passed as the balance of the footer export records instead of a value read from the
        // footer row.
        int estimatedBalance = hourToDaysEstimated - offsetTotal;
        // Three figures from two sums: with a running balance of 600 and a range balance of 150,
        // the range shows 150, the start shows 600 - 150 = 450 and the end shows 600.
        String balanceString = Util.convertPeriodToString(balanceForPeriodInit, isDecimal, totalValueFormat);
        balanceRangeTv.setText(balanceString);

        balanceString = Util.convertPeriodToString(balance - balanceForPeriodInit, isDecimal, totalValueFormat);
        balanceStartRangeTv.setText(balanceString);

        balanceString = Util.convertPeriodToString(balance, isDecimal, totalValueFormat);
        balanceEndRangeTv.setText(balanceString);

        String valueDateString = Util.convertPeriodToString(totalValue, isDecimal, totalValueFormat);
        totalString = getString(R.string.TOTAL_ACTIVITY_RESULT) + valueDateString;
        totalAmountString = String.format("%.02f", totalAmount);

        // Footer row built from the range totals collected above.
        ActivityReportRowView tsRow = new ActivityReportRowView(
                this, activities, isFilterResult, optionIndex,
                labelWidth, commentWidth);
        tsRow.bindFooterToViewwithHours(hourToDaysEstimated,
                hourToDaysOwnAccount, offsetTotal, balanceForPeriodInit, totalAmount, breakTime, bonusTotal);
        reportRootLayout.addView(tsRow.getView(),
                new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT));
        View dividerView2 = new View(this);
        dividerView2.setBackgroundColor(getResources().getColor(R.color.border_color));
        reportRootLayout.addView(dividerView2, new LayoutParams(LayoutParams.MATCH_PARENT, LAYOUT_PADDING * 2 / 3));

        // The footer export record takes breakTime and estimatedBalance from this method rather
        // than from the row view's own fields.
        ActivityReport report = new ActivityReport(tsRow.dayLabel.getText().toString(), tsRow.monthString,
                tsRow.dateString,tsRow.longDateString, tsRow.activityLabel.getText().toString(), tsRow.startLabel.getText().toString(),
                tsRow.endLabel.getText().toString(), breakTime, tsRow.hourlyMultiplierlabel.getText().toString(), tsRow.ownAccountLabel.getText().toString(),
                estimatedBalance, tsRow.amountLabel.getText().toString(), tsRow.commentsLabel.getText().toString(),
                tsRow.condition1Label.getText().toString(), tsRow.condition1FromLabel.getText().toString(), tsRow.condition1FactorLabel.getText().toString(),
                tsRow.condition2Label.getText().toString(), tsRow.condition2FromLabel.getText().toString(), tsRow.condition2FactorLabel.getText().toString(),
                tsRow.bonusLabel.getText().toString(), tsRow.applyBonusLabel.getText().toString());
        activityReports.add(report);


        // An extra footer expressing the same totals in days is added when the setting is on,
        // using the chosen day-rate formula.
        if(manager.isShowHourToDayReportEnable()) {
            ActivityReportRowView tsRow2 = new ActivityReportRowView(
                    this, activities, isFilterResult, optionIndex,
                    labelWidth, commentWidth);
            int formula = manager.getFormulaDayRate();
            tsRow2.bindFooterInTotalDays(hourToDaysEstimated,
                    hourToDaysOwnAccount, offsetTotal, balanceForPeriodInit, breakTime, bonusTotal, formula);
            reportRootLayout.addView(tsRow2.getView(),
                    new LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
            View dividerView3 = new View(this);
            dividerView3.setBackgroundColor(getResources().getColor(R.color.border_color));
            reportRootLayout.addView(dividerView3, new LayoutParams(LayoutParams.MATCH_PARENT, LAYOUT_PADDING * 2 / 3));

            ActivityReport report2 = new ActivityReport(tsRow2.dayLabel.getText().toString(), tsRow2.monthString,
                    tsRow2.dateString,tsRow.longDateString,tsRow2.activityLabel.getText().toString(), tsRow2.startLabel.getText().toString(),
                    tsRow2.endLabel.getText().toString(), tsRow2.breakTime, tsRow.hourlyMultiplierlabel.getText().toString(),tsRow2.ownAccountLabel.getText().toString(),
                    estimatedBalance, tsRow.amountLabel.getText().toString(), tsRow.commentsLabel.getText().toString(),
                    tsRow.condition1Label.getText().toString(), tsRow.condition1FromLabel.getText().toString(), tsRow.condition1FactorLabel.getText().toString(),
                    tsRow.condition2Label.getText().toString(), tsRow.condition2FromLabel.getText().toString(), tsRow.condition2FactorLabel.getText().toString(),
                    tsRow2.bonusLabel.getText().toString(), tsRow2.applyBonusLabel.getText().toString());

            // Appended after the hours footer record, so export files see the days footer last.
            activityReports.add(report2);
        }
    }

    /**
     * Linear search over the loaded activities by id; returns the first match, or null when the id
     * is not found, which callers treat as a sheet to skip.
     */
    private OvertimeActivity getActivity(TimeSheet timesheet) {
        for (int j = 0; j < activities.size(); j++) {
            if (activities.get(j).getId() == timesheet.getActivityId()) {
                return activities.get(j);
            }
        }
        return null;
    }

    /**
     * Click handler named in the layout; behaves like the system back button.
     */
    public void onBackBtnClicked(View view) {
        onBackPressed();
    }

    /**
     * Export requires the export purchase; without it a dialog offers a button that only dismisses
     * and one that opens PurchaseActivity.
     */
    public void onEmailBtnClicked(View view) {
        if(!manager.isPurchasedItem2_EXPORT()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.PRODUCT_INAPP_HEADER));
            builder.setMessage(getString(R.string.PRODUCT_INAPP_MESSAGE));
            builder.setPositiveButton(getString(R.string.LATER),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(getString(R.string.TAKE_ME_THERE),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(ActivityReportActivity.this, PurchaseActivity.class));
                        }
                    });
            builder.show();
        }else{
            // The runtime write permission is checked only on API 23 through 30; below 23 it is
            // granted at install time, and from API 31 this check is skipped.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                    android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                boolean hasWriteExternalPermission = ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
                if (hasWriteExternalPermission) {
                    generateEmailFiles();
                } else {
                    // Export then continues in onRequestPermissionsResult once the user answers
                    // the prompt.
                    requestWriteStoragePermission();
                }
            } else {
                generateEmailFiles();
            }
        }
    }
    /**
     * Reads the balance texts as currently displayed, so it relies on generateReportView having
     * filled them; the last argument follows the save-to-local setting.
     */
    private void generateEmailFiles(){
        new GenerateEmailFileTask(this, activityReports,
                balanceStartRangeTv.getText().toString(),
                balanceEndRangeTv.getText().toString(),
                balanceRangeTv.getText().toString(),
                fromDate, toDate, mActivities, optionIndex,
                manager.isSaveReportToLocalEnabled()).execute();

    }

    /**
     * Loads schedules and activities off the UI thread and hides the report behind the progress
     * view until the rows are built; a cancelled task skips the build.
     */
    class ReportGenerateAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The report is hidden and the progress view shown until onPostExecute.
            reportView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String sortOrder;
            // Sort setting 0 means newest first and any other value oldest first.
            if(manager.getSortOrder() == 0)
                sortOrder = "DESC";
            else
                sortOrder = "ASC";

            // Only toDate is passed; in-range selection happens later with datesBetweenDate, and
            // schedules outside the range still count towards the running balance.
            schedules = dataBase.getAllSchedule(toDate.getTime(), sortOrder);
            activities = dataBase.getAllActivity();

            // Cleared before the rebuild so rows from an earlier resume are not exported twice.
            activityReports.clear();
            // generateReportView creates and adds views, so it is posted to the UI thread; it is
            // queued before doInBackground returns, so on the main thread it runs ahead of
            // onPostExecute.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skipped once onPause has cancelled the task and closed the database.
                    if (!isCancelled()) {
                        generateReportView();
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // By now the posted build has run, so the finished report replaces the progress view.
            reportView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            super.onPostExecute(result);
        }
    }

    /**
     * Balance of one schedule from its estimate-mode activities only: weighted time and flat
     * entries, minus subtracted breaks, minus the schedule offset, plus bonuses when the working
     * day adds them to balance. Own-account activities are not separated out here.
     */
    private long getBalanceForSchedule(Schedule schedule) {
        Vector<TimeSheet> List = dataBase.getAllTimeSheet(schedule);
        WorkingDayItem workingDayItem = schedule.getWorkingDayItem();
        Condition condition1 = null, condition2 = null;
        if (workingDayItem != null) {
            condition1 = workingDayItem.getCondition1();
            condition2 = workingDayItem.getCondition2();
        }
        int balance = 0;
        int bonus = 0;
        // calculate balance as hours
        for (int i = 0; i < List.size(); i++) {
            TimeSheet sheet = List.get(i);
            OvertimeActivity activity = getActivity(sheet);
            if (activity == null) {
                continue;
            }
            if (!activity.isEstimateMode()) {
                continue;
            }
            if (activity.isFlatMode()) {
                // Negative flat times are ignored rather than added or subtracted.
                if (sheet.getFlatTime()>=0) {

                    if(activity.isOvertimeReduce()==true)
                        balance-=sheet.getFlatTime();
                    else
                        balance+= sheet.getFlatTime();
                }
            }else{

                if (sheet.getStartTime() < 0 || sheet.getEndTime() < 0) {
                    continue;
                }

                if (sheet.getEndTime() < sheet.getStartTime()) {
                    balance += ((float) (24 * 60 - sheet.getStartTime() + sheet.getEndTime()))
                            * activity.getHourlyRate();
                } else {
                    balance += ((float) (sheet.getEndTime() - sheet.getStartTime()))
                            * activity.getHourlyRate();
                }
                if (sheet.getBreakTime() > 0 && activity.isBreakFlatHours()) {
                    balance -= sheet.getBreakTime() * activity.getHourlyRate();
                }

                // Per-sheet time-of-day bonus, only when both conditions are present.
                if(condition1 != null && condition2 != null) {
                    bonus += TimeBonusCalculator.getInstance().calculateBonus(condition1, condition2, sheet.getStartTime(), sheet.getEndTime(), sheet.getBreakTime());
                }
            }
        }
        // Here the duration bonus is computed from the weighted balance rather than from raw
        // minutes.
        if(condition1 != null && condition2 != null) {
            bonus = (int) (bonus+HourBonusCalculator.getInstance().calculateBonus(condition1, condition2, balance));
        }
        // Example: balance 480, offset 450 and bonus 20 give 50 when the day adds bonus to
        // balance, otherwise 30.
        if (workingDayItem != null && workingDayItem.shouldAddToBalance()) {
            return balance - schedule.getOffset() + bonus;
        }
        return balance - schedule.getOffset();
    }

    /**
     * Sums getBalanceForSchedule over the schedules loaded for startDate in ascending order,
     * stopping at the first schedule on or after startDate, so the result is the balance carried
     * into that date.
     */
    private int getBalanceForStartRange(Date startDate) {
        Vector<Schedule> schedules = dataBase.getAllSchedule(startDate
                .getTime(), "ASC");
        int balanceInit = 0;

        for (int j = 0; j < schedules.size(); j++) {
            Schedule schedule = schedules.get(j);
            if (schedule.getScheduleDate() >= startDate.getTime()) {
                // returning balance as if it is not the first date then the
                // reduction of balance is avoided
                return balanceInit;
            }
            balanceInit += getBalanceForSchedule(schedule);
        }
        return balanceInit;
    }

    /**
     * Any return from the settings screen, whatever its result code, re-reads the save-to-local
     * and mail app settings to refresh the button icon; the report itself is rebuilt by onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REPORT_SETTINGS_RQST) {
            ImageButton btnMail = (ImageButton) findViewById(R.id.ibtn_email);
            if (manager.isSaveReportToLocalEnabled()) {
                btnMail.setImageResource(R.drawable.ic_download);
            } else {
                PInfo pInfo1 = Util.getPInfo(manager.getSelectedMailApp()[1], this);
                if (pInfo1 != null) {
                    btnMail.setImageDrawable(pInfo1.icon);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The answer arrives in onRequestPermissionsResult with this request code.
     */
    private void requestWriteStoragePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);
    }
    /**
     * Only the first result is checked because one permission is requested; an empty result array,
     * as when the request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, proceed with the action that required permission
                generateEmailFiles();
            } else {
                // Permission denied, inform the user and handle accordingly
                AlertDialog alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.permission_required_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This will close the dialog
                            }
                        })
                        .create();
                // The dialog cannot be cancelled, so it closes only through its OK button, and
                // export is not retried.
                alert.show();
            }
        }
    }
}
