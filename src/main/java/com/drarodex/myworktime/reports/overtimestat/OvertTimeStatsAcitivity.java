/*
 * Shows an overtime balance report for a date range taken from intent extras, as weekly, monthly
 * or yearly rows; each row holds the balance at the period start, the balance earned in the period
 * and the balance at its end. onCreate opens the database and starts a task that loads the
 * activities and the range's schedules, then posts fetchReportDataFrom to the UI thread. That
 * method sums an opening balance, fills the dictionary with all three breakdowns and points
 * listArray at the selected one, which the adapter reads. Export passes the dictionary to
 * GenerateEmailFileTask, behind a purchase check and, on some API levels, a storage permission.
 */
package com.drarodex.myworktime.reports.overtimestat;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Relies on the inherited manager for time style, total format, sort order, purchase state and
 * export target, so each of those preferences is read again wherever this class needs it.
 */
public class OvertTimeStatsAcitivity extends AbsActivity {

    /**
     * Request code for the export settings screen; onActivityResult matches on it to refresh the
     * email button icon after the user returns.
     */
    final int REPORT_SETTINGS_RQST = 90;

    /**
     * Both extras carry epoch milliseconds and are read together in onCreate, so a caller has to
     * supply both for the report range to be set.
     */
    public static final String KEY_START_DATE_MILI = "key_start_day_mili";
    public static final String KEY_END_DATE_MILI = "key_end_date_mili";

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to resume the
     * export once storage access is granted.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * Sum of getBalanceForSchedule over every schedule dated before the range start; each
     * breakdown starts its running balance from this value, so the first row's starting column is
     * the balance carried in from earlier days.
     */
    int openingBalance;

    private ListAdapter adapter;

    private ListView reportList;

    private TextView fromDateTv;
    private TextView toDateTv;
    private TextView segmentIndicateTv;

    private Date fromDate;
    private Date toDate;

    private DateFormat formatter;

    /**
     * 0 is weekly, 1 monthly, 2 yearly; the radio handlers set it, and fetchReportDataFrom uses it
     * to pick the dictionary entry after a rebuild.
     */
    private int selectIndx = 0;

    /**
     * Not a private copy: after a rebuild or a segment change it refers to one of the dictionary's
     * lists, and the adapter reads it on every getCount and getItem call.
     */
    private ArrayList<ReportItem> listArray = new ArrayList<ReportItem>();

    /**
     * Filled by the background task and searched linearly by getActivity and getSchedulesInRange,
     * so report building must run only after the load has completed.
     */
    private Vector<OvertimeActivity> activities = new Vector<OvertimeActivity>();
    private Vector<Schedule> schedules = new Vector<Schedule>();
    /**
     * Holds the WEEKLY, MONTHLY and YEARLY breakdowns; the same map is handed to
     * GenerateEmailFileTask, so the export sees whatever the last rebuild produced.
     */
    private HashMap<String, ArrayList<ReportItem>> dictionary = new HashMap<String, ArrayList<ReportItem>>();
    /**
     * True when the stored time style equals 2; passed with totalValueFormat to
     * Util.convertPeriodToString for each of the three value columns.
     */
    private boolean isDecimal = false;

    private View viewDropboxBackup;
    private DataBase dataBase;

    private View progressView;
    private View reportView;

    private int totalValueFormat;

    /**
     * Kept so onDestroy can cancel a running load and decide whether it or the task's onCancelled
     * closes the database.
     */
    private AsyncTask reportAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.overtime_stat_report);

        progressView = findViewById(R.id.progressView);
        reportView = findViewById(R.id.rootlinear);

        // Preferences are read once here, so a style change made while the screen is open appears
        // only after the activity is created again.
        isDecimal = manager.getTimeStyle() == 2;
        totalValueFormat = manager.getTotalValueFormat();

        Bundle data = getIntent().getExtras();
        if (data != null) {
            fromDate = new Date(data.getLong(KEY_START_DATE_MILI));
            toDate = new Date(data.getLong(KEY_END_DATE_MILI));
        }

        // The database stays open for the life of the screen because getBalanceForSchedule queries
        // timesheets for each schedule while the report is being built.
        dataBase = new DataBase(this);
        dataBase.open();

        initView();
        // Started after initView because the task's callbacks use the adapter and the progress and
        // report views that initView and onCreate have set up.
        runReportAsync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the loading task so it stops when the screen goes away; while it is still
        // running, the task closes the database once it has finished.
        if (reportAsync != null && reportAsync.getStatus() != AsyncTask.Status.FINISHED) {
            reportAsync.cancel(true);
        } else {
            dataBase.close();
        }
    }

    /**
     * Loads the caches off the UI thread, then builds the report on the UI thread. The runnable is
     * posted before onPostExecute, so both go through the main thread's queue in that order and
     * the lists are filled by the time the adapter is notified.
     */
    private void runReportAsync() {
        reportAsync = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Hides the report and shows the spinner until onPostExecute fades the spinner
                // out.
                progressView.setVisibility(View.VISIBLE);
                reportView.setVisibility(View.GONE);
            }

            @Override
            protected Void doInBackground(Void... voids) {

                dataBase.open();
                // All activities are loaded, but schedules are limited by the range's start and
                // end times; the breakdowns only see this schedule cache.
                activities = dataBase.getAllActivity();
                schedules = dataBase.getAllSchedule(fromDate.getTime(), toDate.getTime());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the build when the screen was destroyed while the load ran,
                        // because the database may already be closed by onCancelled.
                        if (!isCancelled()) {
                            fetchReportDataFrom(fromDate, toDate);
                        }
                    }
                });

                return null;
            }

            @Override
            protected void onCancelled(Void aVoid) {
                super.onCancelled(aVoid);
                // Closes the database here because onDestroy leaves it open while this task is
                // still running.
                dataBase.close();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                hideProgressView();

                // The adapter has no list of its own, so this notification is what makes the
                // ListView read the newly chosen listArray.
                if (listArray != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    private void hideProgressView() {
        // Fades the spinner to zero alpha over the system's short animation time; only when the
        // fade ends is the report made visible, so the two views never show at the same time.
        final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        progressView.setVisibility(View.VISIBLE);
        progressView.animate().setDuration(shortAnimTime).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(View.GONE);
                reportView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        view = findViewById(R.id.rootlinear);
        super.onResume();
    }

    /**
     * Approximates the screen diagonal in inches: width and height in pixels are each divided by
     * the density in dots per inch, then combined with Pythagoras. For example 1080 by 1920 pixels
     * at 480 dpi gives 2.25 and 4.0 inches, so the diagonal is the square root of 21.0625, about
     * 4.59.
     */
    public double getDisplaySizeAsInch() {

        // Get the screen's display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int density = metrics.densityDpi;

        double ww = width / (double) density; // gives you the physical width in inches.
        double hh = height / (double) density; // gives you the physical height in inches.

        double screenInches = Math.sqrt(Math.pow(ww, 2) + Math.pow(hh, 2));

        return screenInches;
    }

    private void initView() {
        reportList = (ListView) findViewById(R.id.reportListView);
        fromDateTv = (TextView) findViewById(R.id.fromDateTextView);
        toDateTv = (TextView) findViewById(R.id.toDateTextView);
        segmentIndicateTv = (TextView) findViewById(R.id.segmentIicateTv);
        viewDropboxBackup = findViewById(R.id.ibtn_dropbox_backup);

        double displaySizeAsInches = getDisplaySizeAsInch();

        // On screens of 4.4 inches or less the report settings button is hidden; the 4.59-inch
        // example above keeps it.
        if (displaySizeAsInches <= 4.4) {
            findViewById(R.id.ibtn_report_settings).setVisibility(View.GONE);
        }

        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.reportheaderLinear);

        LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The header uses the same row layout as the list items so its columns line up with the
        // data; only the date column is hidden.
        View headerRow = mInflater.inflate(R.layout.stat_report_item, null);

        TextView weekTV = (TextView) headerRow.findViewById(R.id.statReportItemWeekTv);
        TextView startTV = (TextView) headerRow.findViewById(R.id.statReportItemStartTv);
        TextView rangeTV = (TextView) headerRow.findViewById(R.id.statReportItemRangeTv);
        TextView totalTV = (TextView) headerRow.findViewById(R.id.statReportItemTotalTv);

        weekTV.setText(R.string.MY_OVERTIME_GRAPH_TITLE);
        startTV.setText(R.string.INGOING);
        rangeTV.setText(R.string.INRANGE);
        totalTV.setText(R.string.OUTGOING);

        weekTV.setTypeface(null, Typeface.BOLD);
        startTV.setTypeface(null, Typeface.BOLD);
        rangeTV.setTypeface(null, Typeface.BOLD);
        totalTV.setTypeface(null, Typeface.BOLD);

        TextView dateTV = (TextView) headerRow.findViewById(R.id.statReportItemDateTv);
        dateTV.setVisibility(View.GONE);

        headerLayout.addView(headerRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        adapter = new ListAdapter(OvertTimeStatsAcitivity.this, 0);
        reportList.setAdapter(adapter);

        formatter = Util.getDateShortFormat();

        // The two dates are wrapped in one pair of parentheses shared across both text views.
        fromDateTv.setText("(" + formatter.format(fromDate));
        toDateTv.setText(formatter.format(toDate) + ")");
        segmentIndicateTv.setText(getString(R.string.SEGMENT_WEEKLY));

        // The view is hidden, yet its listener is still set; a click would export with the
        // local-save flag forced to true.
        viewDropboxBackup.setVisibility(View.GONE);

        viewDropboxBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GenerateEmailFileTask(OvertTimeStatsAcitivity.this, dictionary, fromDate, toDate, true).execute();
            }
        });

        ImageButton ibtnEmail = (ImageButton) findViewById(R.id.ibtn_email);

        // The email button shows a download icon when reports are saved locally; otherwise it
        // shows the icon of the package named in the second entry of the selected mail app, and
        // keeps the layout's default icon when no package info is found.
        if (manager.isSaveReportToLocalEnabled()){
            ibtnEmail.setImageResource(R.drawable.ic_download);
        }
        else {
            String[] mailApp = manager.getSelectedMailApp();

            PInfo pInfo = Util.getPInfo(mailApp[1], this);

            if (pInfo != null){
                ibtnEmail.setImageDrawable(pInfo.icon);
            }
        }

        View viewReportSettings = findViewById(R.id.ibtn_report_settings);
        viewReportSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen may change the export target, so its result is handled in
                // onActivityResult to update this button.
                startActivityForResult(new Intent(OvertTimeStatsAcitivity.this,ExportMailActivity.class),REPORT_SETTINGS_RQST);
            }
        });
    }

    /**
     * Swaps the shown list without recomputing anything; if the dictionary is still empty, get
     * returns null and getCount shows no rows.
     */
    public void onWeeklyRadioClicked(View view) {
        selectIndx = 0;
        listArray = dictionary.get("WEEKLY");
        Util.Log(getString(R.string.SEGMENT_WEEKLY));
        segmentIndicateTv.setText(getString(R.string.SEGMENT_WEEKLY));
        adapter.notifyDataSetChanged();
    }

    public void onMonthlyRadioClicked(View view) {
        selectIndx = 1;
        listArray = dictionary.get("MONTHLY");
        segmentIndicateTv.setText(getString(R.string.SEGMENT_MONTHLY));
        adapter.notifyDataSetChanged();
    }

    public void onYearlyRadioClicked(View view) {
        selectIndx = 2;
        listArray = dictionary.get("YEARLY");
        segmentIndicateTv.setText(getString(R.string.SEGMENT_YEARLY));
        adapter.notifyDataSetChanged();
    }

    public void onBackBtnClicked(View view) {
        onBackPressed();
    }

    /**
     * Without the export purchase a dialog offers the purchase screen. Otherwise write storage
     * permission is checked only on API 23 up to but not including 31; below 23 it is granted at
     * install, and from 31 on it is not requested here.
     */
    public void onEmailBtnClicked(View view) {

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
                    startActivity(new Intent(OvertTimeStatsAcitivity.this, PurchaseActivity.class));
                }
            });
            builder.show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Android M Permission check
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    generateEmailFiles();
                } else {
                    requestWriteStoragePermission();
                }
            } else {
                generateEmailFiles();
            }
        }
    }

    /**
     * The final argument chooses between saving the report locally and sending it by mail,
     * following the current preference.
     */
    private void generateEmailFiles() {
        new GenerateEmailFileTask(OvertTimeStatsAcitivity.this, dictionary, fromDate, toDate, manager.isSaveReportToLocalEnabled()).execute();
    }

    /**
     * Created with resource id 0 and never given items; getCount and getItem are overridden to
     * read listArray, so every change to that field needs notifyDataSetChanged.
     */
    private class ListAdapter extends ArrayAdapter<ReportItem> {

        Context context;

        public ListAdapter(Context context, int resourceId) {
            super(context, resourceId);
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null listArray, as when a segment is picked before the dictionary is filled,
            // yields an empty list instead of an exception.
            if (listArray == null)
                return 0;
            return listArray.size();
        }

        @Override
        public ReportItem getItem(int position) {
            return listArray.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when the ListView offers one and inflates a new one only
            // otherwise, so the row's text views are looked up again on each call.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.stat_report_item, null);
            }

            TextView weekTV = (TextView) convertView.findViewById(R.id.statReportItemWeekTv);
            TextView dateTV = (TextView) convertView.findViewById(R.id.statReportItemDateTv);
            TextView startTV = (TextView) convertView.findViewById(R.id.statReportItemStartTv);
            TextView rangeTV = (TextView) convertView.findViewById(R.id.statReportItemRangeTv);
            TextView totalTV = (TextView) convertView.findViewById(R.id.statReportItemTotalTv);

            ReportItem item = getItem(position);

            weekTV.setText(item.getTitle());
            dateTV.setText(item.getSubTitle());

            // The start, range and end values are all formatted with the same decimal flag and
            // total format read in onCreate.
            startTV.setText(Util.convertPeriodToString(item.getAtStart(), isDecimal, totalValueFormat));
            rangeTV.setText(Util.convertPeriodToString(item.getRange(), isDecimal, totalValueFormat));
            totalTV.setText(Util.convertPeriodToString(item.getTotal(), isDecimal, totalValueFormat));

            return convertView;
        }

    }

    /**
     * Walks the schedules returned for the start time in ascending order and sums the balance of
     * each one dated before the start; the loop stops at the first schedule on or after the start.
     * For example balances of 30 and -15 on two earlier days give an opening balance of 15. The
     * three breakdowns are then rebuilt from that balance.
     */
    private void fetchReportDataFrom(Date from, Date to) {

        Vector<Schedule> allSchedules = dataBase.getAllSchedule(from.getTime(), "ASC");
        openingBalance = 0;

        for (Schedule schedule : allSchedules) {

            if (schedule.getScheduleDate() >= from.getTime()) {
                break;
            }

            openingBalance += getBalanceForSchedule(schedule);
        }

        // Old breakdowns are dropped before the new ones are added, so the map always holds the
        // three lists of the latest build.
        dictionary.clear();

        ArrayList<ReportItem> weeklyBreakdown = getWeeklyBreakdown(from, to);
        dictionary.put("WEEKLY", weeklyBreakdown);

        ArrayList<ReportItem> monthlyBreakdown = getMonthlyBreakdown(from, to);
        dictionary.put("MONTHLY", monthlyBreakdown);

        ArrayList<ReportItem> yearlyBreakdown = getYearlyBreakdown(from, to);
        dictionary.put("YEARLY", yearlyBreakdown);

        listArray.clear();

        // Restores the segment the user last chose, so a rebuild does not reset the view to
        // weekly.
        if (selectIndx == 0) {
            listArray = dictionary.get("WEEKLY");
        } else if (selectIndx == 1) {
            listArray = dictionary.get("MONTHLY");
        } else if (selectIndx == 2) {
            listArray = dictionary.get("YEARLY");
        }

    }

    /**
     * Weeks run Monday to Monday in UTC: the start moves back to the Monday of the start date's
     * week and the end moves forward to the Sunday of the end date's week, keeping each date's
     * time of day. Each row starts at the running balance, adds the week's total and ends at their
     * sum; opening 120 with week totals 30 and -45 gives rows 120, 30, 150 and 150, -45, 105.
     */
    private ArrayList<ReportItem> getWeeklyBreakdown(Date from, Date to) {

        Date currentDate = startDateOfWeekContainingDate(from);
        Date endDate = endingDateOfWeekContainingDate(to);
        int currGlobalBalance = openingBalance;

        ArrayList<ReportItem> weeklyReportArray = new ArrayList<ReportItem>();

        while (currentDate.getTime() < endDate.getTime()) {

            // Steps exactly seven days in UTC; the next row starts where this one ended.
            Date nextWeek = new DateTime(currentDate).withZone(DateTimeZone.UTC).plusDays(7).toDate();

            // The interval is half-open, so a schedule exactly at nextWeek belongs to the
            // following week, never to both.
            Vector<Schedule> schedules = getSchedulesInRange(currentDate.getTime(), nextWeek.getTime());
            int currentWeekTotal = 0;

            for (Schedule schedule : schedules) {

                long dailyBalance = getBalanceForSchedule(schedule);
                currentWeekTotal += dailyBalance;
            }

            Calendar currCal = Calendar.getInstance();
            currCal.setTime(currentDate);

            // The week number comes from a default-zone Calendar, so it follows the device
            // locale's week rules rather than the UTC arithmetic used for the boundaries.
            String weekName = getString(R.string.TITLE_WEEK) + ": " + currCal.get(Calendar.WEEK_OF_YEAR);
            String weekDateRange = formatter.format(currentDate);

            ReportItem item = new ReportItem(currGlobalBalance, currentWeekTotal, currGlobalBalance + currentWeekTotal, weekName, weekDateRange);
            weeklyReportArray.add(item);
            currentDate = nextWeek;
            currGlobalBalance += currentWeekTotal;
        }

        // Sort order 1 keeps the rows oldest first; any other value reverses them. Balances are
        // computed in date order before the reversal, so each row's values are the same either
        // way.
        if (manager.getSortOrder() == 1) {
            return weeklyReportArray;
        } else {
            ArrayList<ReportItem> ordered = new ArrayList<>();

            for (int i = weeklyReportArray.size() - 1; i >= 0; i--) {
                ReportItem item = weeklyReportArray.get(i);
                ordered.add(item);
            }

            return ordered;
        }

    }

    /**
     * Months start at local midnight on the first day and advance with Calendar.add, while the end
     * is the last day of the end date's month. A range from mid-March to mid-May therefore gives
     * March, April and May rows, and the June start stops the loop.
     */
    private ArrayList<ReportItem> getMonthlyBreakdown(Date from, Date to) {

        Date currentDate = startDateOfMonthContainingDate(from);
        Date endDate = endingDateOfMonthContainingDate(to);
        int currGlobalBalance = openingBalance;

        ArrayList<ReportItem> monthlyReportArray = new ArrayList<>();

        while (currentDate.getTime() < endDate.getTime()) {

            Calendar nextMonthCal = Calendar.getInstance();
            nextMonthCal.setTime(currentDate);
            nextMonthCal.add(Calendar.MONTH, 1);

            Date nextMonth = nextMonthCal.getTime();

            Vector<Schedule> schedules = getSchedulesInRange(currentDate.getTime(), nextMonth.getTime());
            int currentMonthTotal = 0;

            for (int i = 0; i < schedules.size(); i++) {
                Schedule schedule = schedules.get(i);

                long dailyBalance = getBalanceForSchedule(schedule);
                currentMonthTotal += dailyBalance;
            }

            Calendar currCal = Calendar.getInstance();
            currCal.setTime((currentDate));

            // The title is the locale's short month name and the year; monthly rows have no date
            // subtitle.
            String dateName = new DateFormatSymbols(Locale.getDefault()).getShortMonths()[currCal.get(Calendar.MONTH)] + ", " + currCal.get(Calendar.YEAR);
            String weekDateRange = "";

            ReportItem item = new ReportItem(currGlobalBalance, currentMonthTotal, currGlobalBalance + currentMonthTotal, dateName, weekDateRange);
            monthlyReportArray.add(item);
            currentDate = nextMonth;
            currGlobalBalance += currentMonthTotal;
        }

        if (manager.getSortOrder() == 1) {
            return monthlyReportArray;
        } else {
            ArrayList<ReportItem> ordered = new ArrayList<>();

            for (int i = monthlyReportArray.size() - 1; i >= 0; i--) {
                ReportItem item = monthlyReportArray.get(i);
                ordered.add(item);
            }

            return ordered;
        }

    }

    /**
     * Years start on January first of the start date's year and advance one year at a time in UTC
     * until they pass December 31 of the end date's year, so a range touching two calendar years
     * gives two rows.
     */
    private ArrayList<ReportItem> getYearlyBreakdown(Date from, Date to) {

        Date currentDate = startDateOfYearContainingDate(from);
        Date endDate = endingDateOfYearContainingDate(to);
        int currGlobalBalance = openingBalance;

        ArrayList<ReportItem> yearlyReportArray = new ArrayList<ReportItem>();

        while (currentDate.getTime() < endDate.getTime()) {

            Date nextYear = new DateTime(currentDate).withZone(DateTimeZone.UTC).plusYears(1).toDate();

            Vector<Schedule> schedules = getSchedulesInRange(currentDate.getTime(), nextYear.getTime());
            int currentYearTotal = 0;

            for (int i = 0; i < schedules.size(); i++) {
                Schedule schedule = schedules.get(i);

                long dailyBalance = getBalanceForSchedule(schedule);
                currentYearTotal += dailyBalance;
            }

            Calendar currCal = Calendar.getInstance();
            currCal.setTime(currentDate);

            String weekName = getString(R.string.TITLE_YEAR) + ": " + currCal.get(Calendar.YEAR);
            String weekDateRange = "";

            ReportItem item = new ReportItem(currGlobalBalance, currentYearTotal, currGlobalBalance + currentYearTotal, weekName, weekDateRange);
            yearlyReportArray.add(item);
            currentDate = nextYear;
            currGlobalBalance += currentYearTotal;
        }

        if (manager.getSortOrder() == 1) {
            return yearlyReportArray;
        } else {
            ArrayList<ReportItem> ordered = new ArrayList<>();

            for (int i = yearlyReportArray.size() - 1; i >= 0; i--) {
                ReportItem item = yearlyReportArray.get(i);
                ordered.add(item);
            }

            return ordered;
        }
    }

    private Date startDateOfWeekContainingDate(Date date) {
        DateTime dateTime = new DateTime(date).withZone(DateTimeZone.UTC);
        // Joda numbers Monday as 1 and Sunday as 7, so a Wednesday moves back two days to Monday.
        DateTime startDateTime = dateTime.minusDays(dateTime.getDayOfWeek() - 1);
        return startDateTime.toDate();
    }

    private Date endingDateOfWeekContainingDate(Date date) {
        DateTime dateTime = new DateTime(date).withZone(DateTimeZone.UTC);
        // A Wednesday, day 3, moves forward four days to Sunday; a Sunday stays where it is.
        DateTime endingDateTime = dateTime.plusDays(7 - dateTime.getDayOfWeek());
        return endingDateTime.toDate();
    }

    private Date startDateOfMonthContainingDate(Date date) {

        Calendar currCal = Calendar.getInstance();
        currCal.setTime(date);
        // Built at local midnight in the default zone, which drops the time of day of the given
        // date.
        Calendar gregCal = new GregorianCalendar(currCal.get(Calendar.YEAR), currCal.get(Calendar.MONTH), 1);
        return gregCal.getTime();
    }

    private Date endingDateOfMonthContainingDate(Date date) {
        Date startDate = startDateOfMonthContainingDate(date);

        DateTime dateTime = new DateTime(startDate).withZone(DateTimeZone.UTC);
        // One month forward and one day back lands on the last day of the same month, such as the
        // 31st for January or the 28th or 29th for February.
        DateTime endingDateTime = dateTime.plusMonths(1).minusDays(1);
        return endingDateTime.toDate();
    }

    private Date startDateOfYearContainingDate(Date date) {
        Calendar currCal = Calendar.getInstance();
        currCal.setTime(date);
        // Only year, month and day are replaced, so the time of day of the given date is kept.
        currCal.set(currCal.get(Calendar.YEAR), 0, 1);
        return currCal.getTime();
    }

    private Date endingDateOfYearContainingDate(Date date) {

        Date startDate = startDateOfYearContainingDate(date);

        DateTime dateTime = new DateTime(startDate).withZone(DateTimeZone.UTC);
        DateTime endingDateTime = dateTime.plusYears(1).minusDays(1);
        return endingDateTime.toDate();

    }

    /**
     * Computes one schedule's balance. Timesheets count only when their activity is found and is
     * in estimate mode, and entries with a negative flat, start or end value are skipped as unset.
     * The day's total is then reduced by the schedule offset and, when the working day allows it,
     * increased by the time and hour bonuses.
     */
    private long getBalanceForSchedule(Schedule schedule) {

        Vector<TimeSheet> timesheets = dataBase.getAllTimeSheet(schedule);

        long dailyTotal = 0;
        // Tracks plain minutes without the hourly rate; the hour bonus is based on this figure,
        // while dailyTotal is the rate-weighted amount that goes into the balance.
        int dailyDialyObligatoryTotal = 0;

        int offset = schedule.getOffset();

        WorkingDayItem workingDayItem = schedule.getWorkingDayItem();
        Condition cond1 = null;
        Condition cond2 = null;

        if (workingDayItem != null) {
            cond1 = workingDayItem.getCondition1();
            cond2 = workingDayItem.getCondition2();
        }

        int timeBonusTotal = 0;

        for (int i = 0; i < timesheets.size(); i++) {
            TimeSheet sheet = timesheets.get(i);

            OvertimeActivity activity = getActivity(sheet);
            if (activity == null) {
                continue;
            }
            if (!activity.isEstimateMode()) {
                continue;
            }

            boolean isFlatMode = activity.isFlatMode();

            if (isFlatMode) {
                if (sheet.getFlatTime() < 0)
                    continue;
            } else {
                if (sheet.getStartTime() < 0 || sheet.getEndTime() < 0)
                    continue;
            }

            if (!activity.isEstimateMode())
                continue;

            // Flat entries are subtracted when the activity reduces overtime and added otherwise,
            // in both totals alike.
            if (isFlatMode) {
                if (activity.isOvertimeReduce()) {
                    dailyTotal -= sheet.getFlatTime();
                    dailyDialyObligatoryTotal -= sheet.getFlatTime();
                }else{
                    dailyTotal += sheet.getFlatTime();
                    dailyDialyObligatoryTotal += sheet.getFlatTime();
                }

            } else {
                // An end before the start means the shift crossed midnight, so the day's 1440
                // minutes are added back; a start of 1320 and an end of 120 give 1440 - 1320 + 120
                // = 240 minutes.
                if (sheet.getEndTime() < sheet.getStartTime()){
                    dailyTotal += (1440 - sheet.getStartTime() + sheet.getEndTime()) * activity.getHourlyRate();
                    dailyDialyObligatoryTotal += (1440 - sheet.getStartTime() + sheet.getEndTime());
                }else{
                    dailyTotal += (sheet.getEndTime() - sheet.getStartTime()) * activity.getHourlyRate();
                    dailyDialyObligatoryTotal += (sheet.getEndTime() - sheet.getStartTime());
                }

                //if break time is flat hours and break time is set and its value is bigger than zero
                //than decrease break time from activity
                if ((sheet.getBreakTime() > 0) && activity.isBreakFlatHours()) {
                    dailyTotal -= sheet.getBreakTime() * activity.getHourlyRate();
                    dailyDialyObligatoryTotal -= sheet.getBreakTime();
                }

                // Both conditions must be present for the time bonus, which is computed per sheet
                // from its start, end and break.
                if (cond1 != null && cond2 != null) {

                    long timesheetBonus = (long) TimeBonusCalculator.getInstance().calculateBonus(cond1, cond2, sheet.getStartTime(), sheet.getEndTime(), sheet.getBreakTime());
                    timeBonusTotal += timesheetBonus;
                }
            }
        }

        // The hour bonus is computed once per day from the combined plain minutes, not per sheet.
        if (cond1 != null && cond2 != null) {
            long hourBonus = (long) HourBonusCalculator.getInstance().calculateBonus(cond1, cond2, dailyDialyObligatoryTotal);
            timeBonusTotal += hourBonus;
        }

        // Example: one sheet from 480 to 1020 at rate 1 with a 30-minute flat break gives 510;
        // with an offset of 480 the result is 30, plus any bonus only when shouldAddToBalance
        // holds.
        if (workingDayItem != null && workingDayItem.shouldAddToBalance()) {
            return dailyTotal - offset + timeBonusTotal;
        } else {
            return dailyTotal - offset;
        }
    }

    /**
     * Linear search of the cached activities by id; returns null when no activity matches, and the
     * caller then skips that sheet.
     */
    private OvertimeActivity getActivity(TimeSheet sheet) {

        OvertimeActivity act = null;

        for (int i = 0; i < activities.size(); i++) {

            if (activities.get(i).getId() == sheet.getActivityId()) {
                act = activities.get(i);
                break;
            }
        }

        return act;
    }

    /**
     * Filters the cached schedules to the half-open interval from inclusive to exclusive; each
     * breakdown period calls it, scanning the whole cache every time.
     */
    private Vector<Schedule> getSchedulesInRange(long from, long to) {

        Vector<Schedule> vector = new Vector<Schedule>();

        for (int i = 0; i < schedules.size(); i++) {
            Schedule s = schedules.get(i);
            if (s.getScheduleDate() >= from && s.getScheduleDate() < to) {
                vector.add(s);
            }
        }
        return vector;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Repeats the icon choice from initView because the settings screen may have switched
        // between local saving and a different mail app.
        if (requestCode == REPORT_SETTINGS_RQST){

            ImageButton ibtnEmail = (ImageButton) findViewById(R.id.ibtn_email);

            if (manager.isSaveReportToLocalEnabled()){
                ibtnEmail.setImageResource(R.drawable.ic_download);
            }
            else {
                String[] mailApp = manager.getSelectedMailApp();

                PInfo pInfo = Util.getPInfo(mailApp[1], this);

                if (pInfo != null){
                    ibtnEmail.setImageDrawable(pInfo.icon);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An empty result array, which occurs when the request is interrupted, is treated as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                generateEmailFiles();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permission_required);
                builder.setMessage(R.string.permission_required_message);
                // The dialog can only be closed with OK, whose listener does nothing beyond the
                // button's default dismissal; the export is not retried.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.create().show();
            }
        }
    }
}
