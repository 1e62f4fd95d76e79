/*
 * Lets the user pick a template and a day range, then fills each shown weekday in the range with a
 * copy of that template on a background task. onCreate opens the DataBase, restores the stored
 * template and shows today in both day views. Each view keeps its chosen day in its tag as a Long
 * day key, and onCreateBtnClicked reads those keys back when it starts CreateTask. The task writes
 * through both DataBase and the application's DatabaseManager. getOrCreateSchedule, showDay and
 * pickDay are static so the reset screens can reuse them with their own views and DataBase.
 */
package com.drarodex.myworktime.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.database.DatabaseManager;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.MyTemplate;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Create time sheets in bulk: inserts the chosen template (kept in PreferenceManager's bulk
 * template) into every shown weekday from a start to an end date, the way the time sheet
 * screen's "insert my template" does for one day. Also holds the day helpers the other settings
 * screens here share (day picker, schedule of a day).
 */
public class CreateBulkTimeSheetActivity extends AbsActivity {

    /**
     * 86,400,000 ms, the step from one day key to the next.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Opened in onCreate and closed in onDestroy; CreateTask reads and writes through it as well.
     */
    private DataBase dataBase;
    private TextView templateTv;
    private TextView startDayTv;
    private TextView endDayTv;
    /**
     * The template CreateTask applies; onTemplateTvClicked replaces it whenever the user picks
     * another.
     */
    private MyTemplate template;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_bulk_time_sheet);
        dataBase = new DataBase(this);
        dataBase.open();

        templateTv = findViewById(R.id.templateTv);
        startDayTv = findViewById(R.id.startDayTv);
        endDayTv = findViewById(R.id.endDayTv);
        // Null when no template was chosen yet or the chosen one was deleted.
        template = dataBase.getTemplate(manager.getBulkTemplate());
        if (template != null) {
            templateTv.setText(template.getName());
        }
        // Both views start on today, so a range of a single day is the default.
        long today = Util.getMidNightDate(new Date()).getTime();
        showDay(startDayTv, today);
        showDay(endDayTv, today);
    }

    @Override
    protected void onResume() {
        // The root layout goes into the inherited view field before the base onResume runs, so it
        // is already set when the base class's code runs.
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

    public void onTemplateTvClicked(View v) {
        // The dialog rows and the templates vector share one order, so the clicked index picks the
        // matching template.
        final Vector<MyTemplate> templates = dataBase.getAllTemplates();
        String[] names = new String[templates.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = templates.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.lt_six_template)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        template = templates.get(which);
                        // Stored at once, so the choice is restored the next time the screen
                        // opens.
                        manager.setBulkTemplate(template.getId());
                        templateTv.setText(template.getName());
                    }
                })
                .show();
    }

    public void onDayTvClicked(View v) {
        pickDay(this, (TextView) v);
    }

    public void onCreateBtnClicked(View v) {
        if (template == null) {
            Util.showShortToast(getString(R.string.lt_six_choose_template), this);
            return;
        }
        // The tags were set by showDay, so they hold Long day keys; a start after the end makes
        // the task loop zero times.
        new CreateTask((Long) startDayTv.getTag(), (Long) endDayTv.getTag()).execute();
    }

    /** Inserts the template into each day of the range and returns how many days got it. */
    private class CreateTask extends AsyncTask<Void, Void, Integer> {

        private final long startDay;
        private final long endDay;
        /**
         * Not cancelable, so the screen cannot be used while days are being written.
         */
        private ProgressDialog progressDialog;

        CreateTask(long startDay, long endDay) {
            this.startDay = startDay;
            this.endDay = endDay;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(CreateBulkTimeSheetActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            DatabaseManager dbManager = MyOvertimeApplication.get().getDbManager();
            // The template's own schedule holds the sheets and the working-day item that are
            // copied into every day.
            Schedule templateSchedule = dataBase.getSchedule(template.getScheduleId());
            Vector<TimeSheet> sheets = dataBase.getAllTimeSheet(templateSchedule);
            WorkingDayItem workingDayItem = templateSchedule.getWorkingDayItem();
            boolean[] showDays = manager.getShowDaysBol();
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            int days = 0;
            // Day keys are GMT midnights, so each next day is exactly 24 hours later.
            for (long day = startDay; day <= endDay && sheets.size() > 0; day += DAY_MILLIS) {
                cal.setTimeInMillis(day);
                // Weekdays switched off under working days are left out, as the time sheet
                // screen skips them (Monday first, Sunday at 6).
                if (!showDays[(cal.get(Calendar.DAY_OF_WEEK) + 5) % 7]) {
                    continue;
                }
                // Days without a schedule get one first, so the sheets always have a schedule id
                // to point at.
                Schedule schedule = getOrCreateSchedule(dataBase, day);
                // As "insert my template": the day gets its own copy of the template's conditions
                // and working-day item (the inserts assign new ids), and offset 0.
                if (workingDayItem != null) {
                    // The same condition and item objects are inserted again on every day, and
                    // each insert hands them fresh ids, so every day points at rows of its own.
                    Condition first = workingDayItem.getCondition1();
                    Condition second = workingDayItem.getCondition2();
                    first.setId((int) dbManager.insertCondition(first));
                    second.setId((int) dbManager.insertCondition(second));
                    workingDayItem.setCondition1Id(first.getId());
                    workingDayItem.setCondition2Id(second.getId());
                    workingDayItem.setId((int) dbManager.insertWorkingDayItem(workingDayItem));
                    schedule.setWorkingDayItemId(workingDayItem.getId());
                }
                schedule.setOffset(0);
                // Written back so the new working-day item id and the offset are stored before the
                // sheets are added.
                dataBase.updateSchedule(schedule);
                // Each template sheet is re-pointed at this day's schedule and inserted, so after
                // the loop the objects carry the last day's schedule id.
                for (TimeSheet sheet : sheets) {
                    sheet.setScheduleId(schedule.getId());
                    dataBase.insertTimesheet(sheet);
                }
                // Only days that got the template are counted; skipped weekdays are not.
                days++;
            }
            return days;
        }

        @Override
        protected void onPostExecute(Integer days) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Example: a Monday-to-Sunday range with Saturday and Sunday hidden reports 5.
            Util.showShortToast(getString(R.string.lt_six_bulk_done, days), CreateBulkTimeSheetActivity.this);
            // With 0 days, for example because the range was empty or the template has no sheets,
            // the screen stays open so the user can change the choice.
            if (days > 0) {
                finish();
            }
        }
    }

    /**
     * The schedule of a day, created as the time sheet screen does for a day without one: with
     * the weekday's offset and its own copy of the weekday's working-day item and conditions.
     */
    static Schedule getOrCreateSchedule(DataBase dataBase, long dayKey) {
        // An existing schedule is returned unchanged, even if the weekday's settings have changed
        // since.
        Schedule schedule = dataBase.getSchedule(dayKey);
        if (schedule == null) {
            DatabaseManager dbManager = MyOvertimeApplication.get().getDbManager();
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            day.setTimeInMillis(dayKey);
            // DAY_OF_WEEK is passed as Calendar gives it, 1 for Sunday through 7 for Saturday, and
            // is read in GMT to match the day key.
            WorkingDayItem workingDayItem = dbManager.getWorkingDayItem(day.get(Calendar.DAY_OF_WEEK));
            Condition condition1 = workingDayItem.getCondition1();
            Condition condition2 = workingDayItem.getCondition2();
            // The weekday's conditions are inserted as new rows whose ids replace those of the
            // loaded objects, so the day refers to its own copies rather than to the weekday's.
            condition1.setId((int) dbManager.insertCondition(condition1));
            condition2.setId((int) dbManager.insertCondition(condition2));
            workingDayItem.setCondition1Id(condition1.getId());
            workingDayItem.setCondition2Id(condition2.getId());
            workingDayItem.setId((int) dbManager.insertWorkingDayItem(workingDayItem));
            // Id -1 marks a schedule not yet stored; callers get the schedule that insertSchedule
            // returns, so its id can be used for sheets.
            schedule = dataBase.insertSchedule(new Schedule(-1, workingDayItem.getOffset(), dayKey,
                    workingDayItem.getId()));
        }
        return schedule;
    }

    /** Shows a day key in the view's text and keeps it in the view's tag. */
    static void showDay(TextView dayTv, long dayKey) {
        // Callers read the tag; the text is only for display.
        dayTv.setTag(dayKey);
        dayTv.setText(Util.getLongDateFormat(dayTv.getContext()).format(new Date(dayKey)));
    }

    /** Lets the user pick another day for a view filled by showDay. */
    static void pickDay(Activity activity, final TextView dayTv) {
        // The picker opens on the day in the tag, read in GMT so it shows the same calendar date
        // that the key stands for.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis((Long) dayTv.getTag());
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                // Calendar.getInstance starts at the current time, and clear() zeroes hours,
                // minutes, seconds and milliseconds; without it the new key would not be an exact
                // GMT midnight like the other keys.
                day.clear();
                day.set(year, month, dayOfMonth);
                showDay(dayTv, day.getTimeInMillis());
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }
}
