/*
 * Builds an on-screen allowance balance report and keeps a parallel list of AllowanceBalance rows
 * that the export task receives. onCreate reads the end date, sets up the buttons and row width,
 * then starts an AsyncTask. That task loads activities and schedules, keeps only time sheets whose
 * activity has a positive allowance, and hands off to displayFetchedData on the UI thread.
 * displayFetchedData groups the sheets by activity, adds one row per sheet and a total at each
 * change of activity, and fills reports in the same order as the views. Exporting passes a
 * purchase check and, on API 23 to 30, a storage permission request before GenerateEmailFileTask
 * runs.
 */
package com.drarodex.myworktime.reports.allowance;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.PurchaseActivity;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.PInfo;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.settings.ExportMailActivity;
import com.drarodex.myworktime.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

public class AllowanceBalanceReportActivity extends AbsActivity {

    public final static String KEY_START_DATE="joa_start_date";
    /**
     * Intent extra holding the report end as epoch milliseconds, read in onCreate into toDate.
     */
    public final static String KEY_END_DATE="joa_end_date";
    /**
     * Request code matched in onRequestPermissionsResult to resume the export after the storage
     * permission prompt.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;


    private Date fromDate;
    private Date toDate;

    private LinearLayout headerLinear;
    private LinearLayout bodyLinear;
    private View viewDropboxBackup;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private AsyncTask reportAsync;

    /**
     * Filled on the worker thread with only those time sheets whose activity has a positive
     * allowance, so every entry resolves through getActivity to a non-null activity.
     */
    private Vector<TimeSheet> timeSheets = new Vector<>();
    /**
     * All activities, searched by id in getActivity; enabledActivities is searched by title in
     * getEnabledActivity when total rows need an allowance.
     */
    private Vector<OvertimeActivity> activities= new Vector<>();
    private Vector<OvertimeActivity> enabledActivities= new Vector<>();
    /**
     * Report rows in display order, including total rows; handed to GenerateEmailFileTask, so it
     * must match what is on screen.
     */
    private ArrayList<AllowanceBalance> reports = new ArrayList<>();

    /**
     * Request code for the export settings screen; onActivityResult uses it to refresh the email
     * button icon.
     */
    final int REPORT_SETTINGS_RQST=90;

    private View progressView;
    private View reportView;
    /**
     * Full row width in pixels, computed once in onCreate; each row view receives this width minus
     * the label column, plus the label column width itself.
     */
    int width=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allowance_balance_report);

        progressView= findViewById(R.id.progressView);
        reportView=findViewById(R.id.rootlinear);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null){
            // The end of the range comes from the caller as epoch milliseconds.
            long endTime=bundle.getLong(KEY_END_DATE);
            toDate = new Date(endTime);
        }

        // The start is a fixed instant rather than an extra, so the report accumulates every
        // schedule from then up to toDate.
        fromDate = new Date(978285600000L);

        initView();

        // Screen size is read once here and kept for later row layout
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // width of the row view, taken from the screen height minus padding and title bar
        width = size.y - Util.convertDpToPixel((getResources().getDimension(R.dimen.inner_view_padding) * 2) + getResources().getDimension(R.dimen.title_bar_height),this);

        if (!getResources().getBoolean(R.bool.portrait_only) && !getResources().getBoolean(R.bool.tab_pot)){
            //If it is just on one side we need to width from x and not y
            width = size.x;
        }
        // Loading starts only after width is set, because displayFetchedData sizes every row from
        // it.
        runReportAsync();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a load still in progress, and a cancelled AsyncTask does not deliver
        // onPostExecute, so no dialog opens on a closed screen.
        if (reportAsync != null && !reportAsync.isCancelled()) {
            reportAsync.cancel(true);
        }
    }

    private void runReportAsync() {

        reportAsync = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The report stays hidden while loading and is revealed by the fade in
                // hideProgressView.
                reportView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The database is opened on the worker thread and closed later, in the UI
                // Runnable, rather than at the end of this method.
                final DataBase db = new DataBase(AllowanceBalanceReportActivity.this);
                db.open();

                Vector<Schedule>  schedules;
                Vector<TimeSheet>  timeSheetCollection;

                // Both lists are cleared first so a rerun does not append to earlier results.
                timeSheets.removeAllElements();
                reports.clear();

                activities = db.getAllActivity();
                enabledActivities = db.getAllEnabledActivity();

                /// Activity are fetch previously since they are used at manytime
                String order = "DESC";
                // A sort order of 0 keeps schedules newest first; any other value loads them
                // oldest first, and the later stable title sort keeps this order within each
                // activity.
                if (manager.getSortOrder() != 0) {
                    order =  "ASC";
                }

                // schedules from the start date up to toDate
                schedules = db.getAllScheduleDESC(fromDate.getTime(), toDate.getTime(), order);

                for (int i = 0; i < schedules.size(); i++) {
                    Schedule theSchedule = schedules.get(i);
                    timeSheetCollection = db.getAllTimeSheet(theSchedule);

                    for (int z = 0; z < timeSheetCollection.size(); z++) {
                        TimeSheet tSheet = timeSheetCollection.get(z);
                        // Each sheet takes its date from its schedule so its row can show it.
                        tSheet.setDate(new Date(theSchedule.getScheduleDate()));
                        OvertimeActivity act = getActivity(tSheet);
                        // Sheets whose activity id is unknown or whose allowance is zero or less
                        // are dropped here, which lets displayFetchedData call getActivity without
                        // null checks.
                        if (act != null && act.getAllowance() > 0) {
                            timeSheets.add(tSheet);
                        }
                    }
                }
                // The Runnable is posted to the main thread before this method returns, so it is
                // queued ahead of onPostExecute and reports is already filled when onPostExecute
                // checks it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayFetchedData();
                        db.close();
                    }
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                hideProgressView();
                // With no sheets, displayFetchedData returns before adding any row, leaving size
                // 0. If every sheet was skipped for missing times, only the final hours total is
                // added: size 1 with day totals off. In both cases the user is told there is
                // nothing to show.
                if(reports.size()<=1){
                    AlertDialog.Builder builder = new AlertDialog.Builder(AllowanceBalanceReportActivity.this);
                    builder.setTitle(getString(R.string.REPORT_LIST_ACTIVITY_BALANCE_REPORT));
                    builder.setMessage(getString(R.string.EMPTY_ALLOWANCE_ALERT));
                    builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                            dialog.dismiss();
                        }
                    });
                    // Not cancelable, so OK is the only way out, and it leaves the screen.
                    builder.setCancelable(false);
                    builder.show();

                }
            }
        }.execute();
    }


    /**
     * Fades the progress view out over the system short animation time, then swaps it for the
     * report in the end callback.
     */
    private void hideProgressView() {

        int shortAnimTime = this.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Made visible first so the fade starts from a shown view.
        progressView.setVisibility(View.VISIBLE);
        progressView.animate()
                .setDuration(shortAnimTime)
                .alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(View.GONE);
                        reportView.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    protected void onResume() {
        // Assigns the inherited view field to the report root before the base onResume runs.
        view = findViewById(R.id.rootlinear);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Diagonal in inches from pixel size and density. For example, 1080 by 1920 at 480 dpi gives
     * 2.25 and 4.0 inches, and sqrt(5.0625 + 16) ≈ 4.59.
     */
    public double getDisplaySizeAsInch() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int densityDpi = metrics.densityDpi;

        double wInches = width / (double) densityDpi;
        double hInches = height / (double) densityDpi;

        return Math.sqrt(Math.pow(wInches, 2) + Math.pow(hInches, 2));
    }

    private void initView(){

        // Screens of 4.4 inches or less lose the export settings button; in the 4.59-inch example
        // it stays.
        if(getDisplaySizeAsInch() <= 4.4)
            findViewById(R.id.ibtn_report_settings).setVisibility(View.GONE);

        headerLinear=(LinearLayout) findViewById(R.id.allowanceReportHeaderLinear);
        bodyLinear=(LinearLayout) findViewById(R.id.allowanceReportLinear);
        viewDropboxBackup = findViewById(R.id.ibtn_dropbox_backup);

        // Hidden; its listener passes true for the local-save flag instead of reading the setting.
        viewDropboxBackup.setVisibility(View.GONE);

        View.OnClickListener backupClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get params
                String headerCompanyName = manager.getHeadingCompanyName();
                String headerUserName = manager.getHeadingUserName();

                new GenerateEmailFileTask(AllowanceBalanceReportActivity.this, headerCompanyName, headerUserName, reports, fromDate,
                        toDate, true).execute();
            }
        };

        viewDropboxBackup.setOnClickListener(backupClick);

        ImageButton emailBtn = (ImageButton) findViewById(R.id.ibtn_email);

        // A download icon is shown when reports are saved locally. Otherwise the icon of the
        // selected mail app is shown, looked up from index 1 of the stored selection, and the
        // layout's icon remains if no info is found.
        if(manager.isSaveReportToLocalEnabled()){
            emailBtn.setImageResource(R.drawable.ic_download);
        }else{
            //get selected mail app
            String[] selectedMailApp = manager.getSelectedMailApp();
            //get icon associated to
            PInfo info = Util.getPInfo(selectedMailApp[1], this);
            if (info != null)
                emailBtn.setImageDrawable(info.icon);
        }

        // Add click listener on export mail
        findViewById(R.id.ibtn_report_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result arrives in onActivityResult, which refreshes the email button icon.
                startActivityForResult(new Intent(AllowanceBalanceReportActivity.this, ExportMailActivity.class),REPORT_SETTINGS_RQST);
            }
        });

    }

    public void onBackBtnClicked(View view) {
        onBackPressed();

    }

    public void onEmailBtnClicked(View view) {
        // Export needs the purchased export item; without it, a dialog offers to open
        // PurchaseActivity and nothing is exported.
        if(!manager.isPurchasedItem2_EXPORT()){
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
                    startActivity(new Intent(AllowanceBalanceReportActivity.this, PurchaseActivity.class));
                }
            });
            builder.show();
        } else {
            // The runtime storage permission is checked only from API 23 up to, but not including,
            // API 31.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    generateEmailFiles();
                } else {
                    // The export resumes in onRequestPermissionsResult if the user grants the
                    // permission.
                    requestWriteStoragePermission();
                }
            } else {
                generateEmailFiles();  // Directly call the method if the Android version is below Api 23 and above api 30
            }
        }
    }

    /**
     * Shared by the email button and the permission callback; it passes the current reports list,
     * the date range and the local-save setting to the task.
     */
    private void generateEmailFiles() {
        //get params
        String headerCompanyName = manager.getHeadingCompanyName();
        String headerUserName = manager.getHeadingUserName();

        new GenerateEmailFileTask(AllowanceBalanceReportActivity.this, headerCompanyName, headerUserName, reports, fromDate,
                toDate, manager.isSaveReportToLocalEnabled()).execute();
    }

    /**
     * Runs on the UI thread and rebuilds both layouts, appending to reports in the same order as
     * the views it adds. Totals are emitted when the activity changes and once more after the loop
     * for the last group.
     */
    private void displayFetchedData(){
        headerLinear.removeAllViews();
        bodyLinear.removeAllViews();

        OvertimeActivity lastActivity = null;

        // Read once and passed to every day total.
        float formulaDayRate = manager.getFormulaDayRate();

        // Groups sheets by activity title. Collections.sort is stable, so within one title the
        // schedule order from the query is kept.
        Collections.sort(timeSheets, new Comparator<TimeSheet>() {
            @Override
            public int compare(TimeSheet tSheet1, TimeSheet tSheet2) {
                return getActivity(tSheet1).getTitle().compareTo(getActivity(tSheet2).getTitle());
            }
        });

        // The label column is 85 dp by default and 140 dp on tab_pot or non-portrait_only layouts.
        // It is 160 dp when neither flag holds, because the later check overrides the earlier one.
        int mPaddingToRemove = Util.convertDpToPixel(85, this);

        if (getResources().getBoolean(R.bool.tab_pot) || !getResources().getBoolean(R.bool.portrait_only))
            mPaddingToRemove = Util.convertDpToPixel(140, this);

        if (!getResources().getBoolean(R.bool.portrait_only) && !getResources().getBoolean(R.bool.tab_pot))
            mPaddingToRemove = Util.convertDpToPixel(160, this);

        //Getting the width of the activity label
        TextView txt = new TextView(this);
        LinearLayout.LayoutParams txtParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txt.setLayoutParams(txtParams);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.report_text_size));
        txt.setSingleLine(true);
        Paint mMeasureFramg = txt.getPaint();
        // The column then widens to fit the longest activity title, in pixels at report text size.
        // A title measuring more pixels than the dp value replaces it.
        for (int i = 0; i < timeSheets.size(); i++) {
            TimeSheet tmpTSheet = timeSheets.get(i);
            OvertimeActivity tmpTAct = getActivity(tmpTSheet);

            if(tmpTAct != null) {
                final int textWidth = (int) (mMeasureFramg.measureText(tmpTAct.getTitle(), 0, tmpTAct.getTitle().length()));
                if (mPaddingToRemove < textWidth) {
                    mPaddingToRemove = textWidth;
                }
            }
        }

        //****************************
        //HEADER
        //****************************
        AllowanceBalanceRowView headerRowView = new AllowanceBalanceRowView(this, width - mPaddingToRemove, mPaddingToRemove);
        headerRowView.setHeaderText(getString(R.string.ACTIVITY_DETAIL_TITLE),getString(R.string.allowance),
                getString(R.string.ACTIVITY_BALANCE_HEADER_DATE),getString(R.string.ACTIVITY_BALANCE_HEADER_APPLIED),
                getString(R.string.ACTIVITY_BALANCE_HEADER_BALANCE) );
        headerLinear.addView(headerRowView.getView());

        // Separator below the header
        final View separator = new View(AllowanceBalanceReportActivity.this);
        separator.setBackgroundColor(Color.argb(105,0,0,0));
        headerLinear.addView(separator,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,3));

        // With no sheets, only the header is shown and reports stays empty.
        if (timeSheets.size() == 0) {
            return;
        }

        // Running applied amount for the current activity, kept as an int. It is reset after each
        // group's total, and its value at loop end feeds the final total.
        int totalApplied=0;
        for (int i=0;i<timeSheets.size();i++) {

            TimeSheet tSheet = timeSheets.get(i);
            OvertimeActivity tmpTActivity = getActivity(tSheet);
            OvertimeActivity aCTivity = tmpTActivity;

            // Sheets without a usable time are skipped: flat-mode sheets with flat time -1, and
            // other sheets with start or end -1. Skipped sheets add no row and leave lastActivity
            // unchanged.
            if (aCTivity.isFlatMode() && tSheet.getFlatTime() == -1) {
                continue;
            } else if (!aCTivity.isFlatMode() && (tSheet.getStartTime() == -1 || tSheet.getEndTime() == -1)){
                continue;
            }

            if (lastActivity != null) {
                // A new group starts only when both the title and the id differ from the previous
                // sheet's activity; a match on either keeps the same group.
                if ( !(aCTivity.getTitle().equals(lastActivity.getTitle()) || aCTivity.getId() == lastActivity.getId())){
                    //TOTAL
                    final AllowanceBalanceRowView headerTotal = new AllowanceBalanceRowView(this, width - mPaddingToRemove , mPaddingToRemove);
                    headerTotal.isHoursTotal=true;
                    // The allowance comes from the enabled activity with the same title, falling
                    // back to the activity itself.
                    headerTotal.allowanceHours = getEnabledActivity(lastActivity).getAllowance();
                    headerTotal.totalApplied=(totalApplied);
                    headerTotal.bindDataToView(null, null);
                    bodyLinear.addView(headerTotal.getView());
                    // The export row is read back from the bound view's labels and fields, so it
                    // carries the same text as the screen.
                    AllowanceBalance ab = new AllowanceBalance(headerTotal.activityLabel.getText(),(int)headerTotal.allowanceHours,headerTotal.dateLabel.getText(),headerTotal.totalApplied,headerTotal.balance);
                    reports.add(ab);

                    //TOTAL IN DAYS
                    if(manager.isShowHourToDayReportEnable()){
                        final AllowanceBalanceRowView headerTotalDays = new AllowanceBalanceRowView(this, width - mPaddingToRemove, mPaddingToRemove);
                        headerTotalDays.isDaysTotal=true;
                        if(lastActivity!=null)headerTotalDays.allowanceHours = getEnabledActivity(lastActivity).getAllowance();
                        headerTotalDays.totalApplied = totalApplied;
                        headerTotalDays.bindDataToDaysView(formulaDayRate);
                        bodyLinear.addView(headerTotalDays.getView());
                        AllowanceBalance abDays = new AllowanceBalance(headerTotalDays.activityLabel.getText(),headerTotalDays.allowanceHours,headerTotalDays.dateLabel.getText(),headerTotalDays.totalApplied, headerTotalDays.balance);
                        abDays.isDaysTotal=true;
                        reports.add(abDays);
                    }

                    View separator2 = new View(AllowanceBalanceReportActivity.this);
                    separator2.setBackgroundColor(getResources().getColor(R.color.border_color));
                    bodyLinear.addView(separator2,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,2));
                    //END TOTAL
                    totalApplied=0;
                }
            }

            AllowanceBalanceRowView row = new AllowanceBalanceRowView(this, width - mPaddingToRemove, mPaddingToRemove);
            // Only the first row of each group is marked as a header, using the same test as the
            // total check above, so a header row always follows a total.
            row.isHeader = (lastActivity == null )? true:(!aCTivity.getTitle().equals(lastActivity.getTitle()) && aCTivity.getId() != lastActivity.getId());
            row.bindDataToView(tSheet, aCTivity);
            bodyLinear.addView(row.getView());
            AllowanceBalance ab = new AllowanceBalance(row.activityLabel.getText(),row.allowanceHours,row.dateLabel.getText(),row.totalApplied,row.balance);
            reports.add(ab);

            View separator2 = new View(AllowanceBalanceReportActivity.this);
            separator2.setBackgroundColor(getResources().getColor(R.color.border_color));
            bodyLinear.addView(separator2,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,2));

            //Calculations of the applied total of the activity
            if (aCTivity.isFlatMode()) {
                totalApplied += tSheet.getFlatTime();
            } else {
                // Timed sheets add (end − start) × hourly rate, minus break × hourly rate when
                // breaks count as flat hours, and each step truncates to int. For example, 10 + 8
                // × 1.5 gives 22, then 22 − 1 × 1.5 = 20.5 becomes 20.
                totalApplied = (int) (totalApplied + (tSheet.getEndTime() - tSheet.getStartTime()) * aCTivity.getHourlyRate());
                if (tSheet.getBreakTime() > 0 && aCTivity.isBreakFlatHours()) {
                    totalApplied = (int) (totalApplied - tSheet.getBreakTime() * aCTivity.getHourlyRate());
                }
            }

            // Updated only for sheets that produced a row.
            lastActivity = aCTivity;
        }


        //TOTAL
        final AllowanceBalanceRowView lastTotal = new AllowanceBalanceRowView(this, width - mPaddingToRemove, mPaddingToRemove);
        // Total for the last group. It is added even when every sheet was skipped, which yields
        // the single row that onPostExecute treats as empty.
        lastTotal.isHoursTotal=true;
        // lastActivity is null when every sheet was skipped; allowanceHours is then left unset.
        if(lastActivity!=null)lastTotal.allowanceHours = getEnabledActivity(lastActivity).getAllowance();
        lastTotal.totalApplied = totalApplied;
        lastTotal.bindDataToView(null,null);
        bodyLinear.addView(lastTotal.getView());

        View separator3 = new View(AllowanceBalanceReportActivity.this);
        separator3.setBackgroundColor(getResources().getColor(R.color.border_color));
        bodyLinear.addView(separator3,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,2));
        //END TOTAL

        AllowanceBalance ab = new AllowanceBalance(lastTotal.activityLabel.getText(),lastTotal.allowanceHours,lastTotal.dateLabel.getText(),lastTotal.totalApplied,lastTotal.balance);
        reports.add(ab);


        //TOTAL IN DAYS
        if(manager.isShowHourToDayReportEnable()){
            final AllowanceBalanceRowView lastTotalDays = new AllowanceBalanceRowView(this, width - mPaddingToRemove, mPaddingToRemove);
            lastTotalDays.isDaysTotal=true;
            if(lastActivity!=null) lastTotalDays.allowanceHours = getEnabledActivity(lastActivity).getAllowance();
            lastTotalDays.totalApplied = totalApplied;
            lastTotalDays.bindDataToDaysView(formulaDayRate);
            bodyLinear.addView(lastTotalDays.getView());
            AllowanceBalance abDays = new AllowanceBalance(lastTotalDays.activityLabel.getText(),lastTotalDays.allowanceHours,lastTotalDays.dateLabel.getText(),lastTotalDays.totalApplied, lastTotalDays.balance);
            abDays.isDaysTotal=true;
            reports.add(abDays);
        }


    }

    /**
     * Matches by title, not by id, among enabled activities; the first match wins. The given
     * activity is returned when nothing matches, so the result is never null for a non-null
     * argument.
     */
    private OvertimeActivity getEnabledActivity(OvertimeActivity oActivity){
        for (int x = 0; x < enabledActivities.size(); x++) {
            OvertimeActivity tmpoActivity = enabledActivities.get(x);
            if (tmpoActivity.getTitle().equals(oActivity.getTitle())) {
                return tmpoActivity;
            }
        }
        return oActivity;
    }

    /**
     * Linear search by id over all activities; returns null when the sheet's activity id is
     * unknown.
     */
    private OvertimeActivity getActivity(TimeSheet tSheet) {
        for (int x = 0; x < activities.size(); x++) {
            if (activities.get(x).getId() == tSheet.getActivityId()) {
                return activities.get(x);
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Only the settings request is handled. The icon is refreshed whatever the result code,
        // because the save mode and mail app are read again from manager.
        switch (requestCode){
            case REPORT_SETTINGS_RQST:
                ImageButton emailBtn = (ImageButton) findViewById(R.id.ibtn_email);

                if(manager.isSaveReportToLocalEnabled()){
                    emailBtn.setImageResource(R.drawable.ic_download);
                }
                else{
                    //get selected mail app
                    String[] selectedMailApp = manager.getSelectedMailApp();
                    //get icon associated to
                    PInfo info = Util.getPInfo(selectedMailApp[1], AllowanceBalanceReportActivity.this);
                    if (info != null)
                        emailBtn.setImageDrawable(info.icon);
                }
                break;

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

        if (requestCode == REQUEST_WRITE_STORAGE) {
            // Check if the permission was granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                generateEmailFiles();
            } else {
                // Permission denied, show a message to the user
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.permission_required)
                        .setMessage(R.string.permission_required_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Do nothing here, as we want the user to continue using the app after denial.
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
