/*
 * Persists the app's overtime data in SQLite and maps rows to and from model objects: activities,
 * user templates, schedules (days), settings, per-day template settings and time sheets. A caller
 * constructs it with a Context, calls open() to get the writable connection kept in the database
 * field, and then uses the table methods, which all share that one connection. Reads build objects
 * from cursor columns by position, writes fill ContentValues by column name, and each insert
 * returns the re-read row with the highest id. Schedule reads also call the application's
 * DbManager for working-day items and query time sheets per schedule. Both import methods replace
 * the database file and leave the connection closed, so open() must be called again afterwards.
 */
package com.drarodex.myworktime.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.model.MyTemplate;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.Settings;
import com.drarodex.myworktime.model.SettingsDayTemplate;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Every table method dereferences the database field directly, so open() has to run before any of
 * them; until then the field is null and a call throws NullPointerException.
 */
public class DataBase implements DataBaseConstants {
    /**
     * Creates and opens the database file; the import methods also use it to open the replaced
     * file once before closing it again.
     */
    private SQLiteOpenHelper helper;
    /**
     * The single connection shared by all methods; null until open() runs, and still referenced
     * but closed after close() or an import.
     */
    private SQLiteDatabase database;
    /**
     * Used to reach the preference counter in insertTimesheet and to resolve the on-disk database
     * path during import.
     */
    private Context context;

    public DataBase(Context context) {
        this.helper = new DBHelper(context);
        this.context = context;
    }

    public DataBase(Context context, boolean importMode) {
        this.helper = new DBHelper(context, importMode);
        this.context = context;

    }

    /**
     * Returns -1 as a marker only while open() has never been called; once a connection has been
     * assigned it reports the schema version stored in the file.
     */
    public int getVersion() {
        if (database==null) {
            return -1;
        }
        else {
            return database.getVersion();
        }
    }

    /**
     * A connection is fetched only when there is none or the previous one was closed, so repeated
     * calls reuse it and a call after close() or an import reconnects.
     */
    public void open() {
        if (database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * Requires an earlier open(); the field is kept after closing, so a later open() sees isOpen()
     * false and reconnects.
     */
    public void close() {
        database.close();
    }

    /**
     * Gives callers the raw connection for queries not covered here; it is null before open().
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Empties eight tables. For each one the rows are deleted and the table's entry in SQLite's
     * sqlite_sequence is removed, which resets its AUTOINCREMENT counter so the next inserted row
     * starts numbering at 1 again; a table with no such entry is left as it is by that statement.
     */
    public void removeAllData() {
        database.delete("activity_table", null, null);
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'activity_table'");
        database.delete("my_template_table", null, null);
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'my_template_table'");
        database.delete("settings_day_template_table", null, null);
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'settings_day_template_table'");
        database.delete("settings_table", null, null);
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'settings_table'");
        database.delete("timesheets_table", null, null);
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'timesheets_table'");
        database.delete("schedule_table", null, null);
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'schedule_table'");
        database.delete("condition_table", null, null);
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'condition_table'");
        database.delete("set_working_days_table", null, null);
        database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'set_working_days_table'");
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    // Methods for Activity
    /////////////////////////////////////////////////////////////////////////////////////////

    public Vector<OvertimeActivity> getAllActivity() {
        // Returns every activity, including ones soft-deleted by deleteActivity, ordered by
        // subsequence ascending, so deleted rows with subsequence -1 come first.
        Vector<OvertimeActivity> activities = new Vector<OvertimeActivity>();

        // Passing null columns selects all of them, which is why the reads below rely purely on
        // column positions.
        Cursor cursor = database.query("activity_table", null, null, null, null, null, "subsequence");
        while (cursor.moveToNext()) {
            // Columns are read by position, so positions 0 to 17 must match the table's column
            // order; adding or reordering a column shifts every later index here and in the three
            // other activity readers.
            int id = cursor.getInt(0);

            String title = cursor.getString(1);

            float allowance = cursor.getFloat(2);

            float amount = cursor.getFloat(3);

            // Flags are stored as 0/1 integers; any stored value other than 1 reads back as false.
            boolean isEstimateMode = cursor.getInt(4) == 1;

            boolean isFlatMode = cursor.getInt(5) == 1;

            boolean isEnable = cursor.getInt(6) == 1;

            float offset = cursor.getFloat(7);

            boolean isOvertimeReduce = cursor.getInt(8) == 1;

            boolean isShowAmount = cursor.getInt(9) == 1;

            int subSequence = cursor.getInt(10);

            boolean isUserDefault = cursor.getInt(11) == 1;

            boolean isBreakFlatHours = cursor.getInt(12) == 1;

            int allowanceType = cursor.getInt(13);

            boolean isOwnAccount = cursor.getInt(14) == 1;

            float hourlyRate = cursor.getFloat(15);

            // The stored value is the enum ordinal written by insertActivity and updateActivity,
            // so reordering AmountStyle's constants changes the meaning of existing rows, and a
            // number outside the range of values() throws ArrayIndexOutOfBoundsException.
            OvertimeActivity.AmountStyle amountStyle = OvertimeActivity.AmountStyle.values()[cursor.getInt(16)];

            int defaultBreak = cursor.getInt(17);

            // The constructor takes the fields in its own order, not column order:
            // isOvertimeReduce (position 8) is passed before isFlatMode (position 5), and
            // allowanceType before isOwnAccount.
            OvertimeActivity activity = new OvertimeActivity(id, title, allowance,
                    amount, isEstimateMode, isOvertimeReduce,
                    isShowAmount, subSequence, isUserDefault,
                    isBreakFlatHours,
                    allowanceType,
                    isOwnAccount, isFlatMode, isEnable, offset, hourlyRate, amountStyle, defaultBreak);
            activities.add(activity);
        }
        cursor.close();
        return activities;
    }

    public Vector<OvertimeActivity> getAllEnabledActivity() {
        Vector<OvertimeActivity> activities = new Vector<OvertimeActivity>();
        // Same mapping as getAllActivity but only rows with isenable = 1, so activities removed by
        // deleteActivity are left out while the order by subsequence is kept.
        Cursor cursor = database.query("activity_table", null, "isenable= 1", null, null, null, "subsequence");
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            String title = cursor.getString(1);

            float allowance = cursor.getFloat(2);

            float amount = cursor.getFloat(3);

            boolean isEstimateMode = cursor.getInt(4) == 1;

            boolean isFlatMode = cursor.getInt(5) == 1;

            boolean isEnable = cursor.getInt(6) == 1;

            float offset = cursor.getFloat(7);

            boolean isOvertimeReduce = cursor.getInt(8) == 1;

            boolean isShowAmount = cursor.getInt(9) == 1;

            int subSequence = cursor.getInt(10);

            boolean isUserDefault = cursor.getInt(11) == 1;

            boolean isBreakFlatHours = cursor.getInt(12) == 1;

            int allowanceType = cursor.getInt(13);

            boolean isOwnAccount = cursor.getInt(14) == 1;

            float hourlyRate = cursor.getFloat(15);

            OvertimeActivity.AmountStyle amountStyle = OvertimeActivity.AmountStyle.values()[cursor.getInt(16)];

            int defaultBreak = cursor.getInt(17);

            OvertimeActivity activity = new OvertimeActivity(id, title, allowance,
                    amount, isEstimateMode, isOvertimeReduce,
                    isShowAmount, subSequence, isUserDefault,
                    isBreakFlatHours,
                    allowanceType,
                    isOwnAccount, isFlatMode, isEnable, offset, hourlyRate, amountStyle, defaultBreak);
            activities.add(activity);
        }
        cursor.close();
        return activities;
    }

    public OvertimeActivity getActivity(int id) {
        OvertimeActivity result = null;
        // The loop keeps the last matching row; the result is null when no activity has that id,
        // including one soft-deleted by deleteActivity being still found since its row stays.
        Cursor cursor = database.query("activity_table", null, "id= " + id, null, null, null, "subsequence");
        while (cursor.moveToNext()) {
            int resultId = cursor.getInt(0);

            String title = cursor.getString(1);

            float allowance = cursor.getFloat(2);

            float amount = cursor.getFloat(3);

            boolean isEstimateMode = cursor.getInt(4) == 1;

            boolean isFlatMode = cursor.getInt(5) == 1;

            boolean isEnable = cursor.getInt(6) == 1;

            float offset = cursor.getFloat(7);

            boolean isOvertimeReduce = cursor.getInt(8) == 1;

            boolean isShowAmount = cursor.getInt(9) == 1;

            int subSequence = cursor.getInt(10);

            boolean isUserDefault = cursor.getInt(11) == 1;

            boolean isBreakFlatHours = cursor.getInt(12) == 1;

            int allowanceType = cursor.getInt(13);

            boolean isOwnAccount = cursor.getInt(14) == 1;

            float hourlyRate = cursor.getFloat(15);

            OvertimeActivity.AmountStyle amountStyle = OvertimeActivity.AmountStyle.values()[cursor.getInt(16)];

            int defaultBreak = cursor.getInt(17);

            result = new OvertimeActivity(resultId, title, allowance,
                    amount, isEstimateMode, isOvertimeReduce,
                    isShowAmount, subSequence, isUserDefault,
                    isBreakFlatHours,
                    allowanceType,
                    isOwnAccount, isFlatMode, isEnable, offset, hourlyRate, amountStyle, defaultBreak);
        }
        cursor.close();
        return result;
    }

    /**
     * Writes every field except the id, so the database assigns it, and then reads the stored row
     * back to return an object carrying that id.
     */
    public OvertimeActivity insertActivity(OvertimeActivity overtimeActivity) {
        OvertimeActivity activity = null;
        ContentValues values = new ContentValues();

        values.put("activity_title", overtimeActivity.getTitle());
        values.put("allowance", overtimeActivity.getAllowance());
        values.put("amount", overtimeActivity.getAmount());
        values.put("estimated_mode", overtimeActivity.isEstimateMode() ? 1 : 0);
        values.put("flat_mode", overtimeActivity.isFlatMode() ? 1 : 0);
        values.put("isenable", overtimeActivity.isEnable() ? 1 : 0);
        values.put("offset_value", overtimeActivity.getOffsetValue());
        values.put("override_reduce", overtimeActivity.isOvertimeReduce() ? 1 : 0);
        values.put("show_amount", overtimeActivity.isShowAmount() ? 1 : 0);
        values.put("subsequence", overtimeActivity.getSubsequence());
        values.put("use_default", overtimeActivity.isUserDefault() ? 1 : 0);
        values.put("break_flat_hours", overtimeActivity.isBreakFlatHours() ? 1 : 0);
        values.put("own_account", overtimeActivity.isOwnAccount() ? 1 : 0);
        values.put("activity_allowance", overtimeActivity.getAllowanceDays());
        values.put("hourly_rate", overtimeActivity.getHourlyRate());
        // Stored as the enum ordinal, which the readers turn back with values()[n].
        values.put("amount_style", overtimeActivity.getAmountStyle().ordinal());
        values.put("default_break", overtimeActivity.getBreakDefault());
        database.insert("activity_table", null, values);
        // The new row is located as the one with the greatest id rather than through the row id
        // that insert returns; the result is null only when the table has no rows at all.
        Cursor cursor = database.rawQuery("SELECT * FROM activity_table WHERE id = "
                + "(SELECT MAX(id) FROM activity_table)", null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            String title = cursor.getString(1);

            float allowance = cursor.getFloat(2);

            float amount = cursor.getFloat(3);

            boolean isEstimateMode = cursor.getInt(4) == 1;

            boolean isFlatMode = cursor.getInt(5) == 1;

            boolean isEnable = cursor.getInt(6) == 1;

            float offset = cursor.getFloat(7);

            boolean isOvertimeReduce = cursor.getInt(8) == 1;

            boolean isShowAmount = cursor.getInt(9) == 1;

            int subSequence = cursor.getInt(10);

            boolean isUserDefault = cursor.getInt(11) == 1;

            boolean isBreakFlatHours = cursor.getInt(12) == 1;

            int allowanceType = cursor.getInt(13);

            boolean isOwnAccount = cursor.getInt(14) == 1;

            float hourlyRate = cursor.getFloat(15);

            OvertimeActivity.AmountStyle amountStyle = OvertimeActivity.AmountStyle.values()[cursor.getInt(16)];

            int defaultBreak = cursor.getInt(17);

            activity = new OvertimeActivity(id, title, allowance,
                    amount, isEstimateMode, isOvertimeReduce,
                    isShowAmount, subSequence, isUserDefault,
                    isBreakFlatHours,
                    allowanceType,
                    isOwnAccount, isFlatMode, isEnable, offset, hourlyRate, amountStyle, defaultBreak);
        }
        cursor.close();
        return activity;
    }

    /**
     * Writes the same seventeen columns as insertActivity, matched by id; if no row has that id
     * nothing changes and no error is raised.
     */
    public void updateActivity(OvertimeActivity overtimeActivity) {
        ContentValues values = new ContentValues();
        values.put("activity_title", overtimeActivity.getTitle());
        values.put("allowance", overtimeActivity.getAllowance());
        values.put("amount", overtimeActivity.getAmount());
        values.put("estimated_mode", overtimeActivity.isEstimateMode() ? 1 : 0);
        values.put("flat_mode", overtimeActivity.isFlatMode() ? 1 : 0);
        values.put("isenable", overtimeActivity.isEnable() ? 1 : 0);
        values.put("offset_value", overtimeActivity.getOffsetValue());
        values.put("override_reduce", overtimeActivity.isOvertimeReduce() ? 1 : 0);
        values.put("show_amount", overtimeActivity.isShowAmount() ? 1 : 0);
        values.put("subsequence", overtimeActivity.getSubsequence());
        values.put("use_default", overtimeActivity.isUserDefault() ? 1 : 0);
        values.put("break_flat_hours", overtimeActivity.isBreakFlatHours() ? 1 : 0);
        values.put("own_account", overtimeActivity.isOwnAccount() ? 1 : 0);
        values.put("activity_allowance", overtimeActivity.getAllowanceDays());
        values.put("hourly_rate", overtimeActivity.getHourlyRate());
        values.put("default_break", overtimeActivity.getBreakDefault());
        values.put("amount_style", overtimeActivity.getAmountStyle().ordinal());

        database.update("activity_table", values, "id=" + overtimeActivity.getId(), null);
    }

    /**
     * Sets each activity's subsequence to its position in the vector, one UPDATE per item.
     * Example: [id 7, id 3, id 9] stores 7→0, 3→1, 9→2, which the subsequence ordering of
     * getAllActivity then reproduces.
     */
    public void updateActivityOrder(Vector<OvertimeActivity> activities) {
        for (int index = 0; index < activities.size(); index++) {
            OvertimeActivity activity = activities.get(index);
            ContentValues values = new ContentValues();
            values.put("subsequence", index);
            database.update("activity_table", values, "id=" + activity.getId(), null);
        }
    }

    /**
     * Same renumbering for my_template_table, which getAllTemplates then returns in that order;
     * only subsequence is touched.
     */
    public void updateTemplateOrder(Vector<MyTemplate> myTemplates) {
        for (int index = 0; index < myTemplates.size(); index++) {
            MyTemplate template = myTemplates.get(index);
            ContentValues values = new ContentValues();
            values.put("subsequence", index);
            database.update("my_template_table", values, "id=" + template.getId(), null);
        }
    }

    /**
     * Soft delete: the row stays, so getActivity(id) still finds it, getAllEnabledActivity drops
     * it, and getAllActivity lists it first because subsequence becomes -1.
     */
    public void deleteActivity(OvertimeActivity overtimeActivity) {
        ContentValues values = new ContentValues();
        values.put("isenable", 0);
        values.put("subsequence", -1);

        database.update("activity_table", values, "id=" + overtimeActivity.getId(), null);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Methods for MyTemplates
    /////////////////////////////////////////////////////////////////////////////////////////

    public Vector<MyTemplate> getAllTemplates() {
        // Returns all templates in subsequence order; positions 0 to 3 are read as id,
        // subsequence, name and schedule id.
        Vector<MyTemplate> myTemplates = new Vector<MyTemplate>();

        Cursor cursor = database.query("my_template_table", null, null, null, null, null, "subsequence");
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int subSequence = cursor.getInt(1);

            String title = cursor.getString(2);

            int scheduleId = cursor.getInt(3);

            MyTemplate myTemplate = new MyTemplate(id, subSequence, title, scheduleId);
            myTemplates.add(myTemplate);
        }
        cursor.close();

        return myTemplates;
    }

    public MyTemplate getTemplate(int id) {
        // The returned template carries the argument id rather than column 0; null when no row
        // matches.
        String query = "select * from my_template_table where id=" + id;
        Cursor cursor = database.rawQuery(query, null);
        MyTemplate myTemplate = null;

        while (cursor.moveToNext()) {
            int subSequence = cursor.getInt(1);

            String title = cursor.getString(2);

            int scheduleId = cursor.getInt(3);

            myTemplate = new MyTemplate(id, subSequence, title, scheduleId);
        }
        cursor.close();

        return myTemplate;
    }

    public MyTemplate getTemplate(String name) {
        // The name is bound as a parameter; String.valueOf turns a null name into the text "null",
        // so it then matches only a template literally named that. With duplicate names the last
        // row read wins.
        String query = "select * from my_template_table where template_name=?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(name)});
        MyTemplate myTemplate = null;

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int subSequence = cursor.getInt(1);

            String title = cursor.getString(2);

            int scheduleId = cursor.getInt(3);

            myTemplate = new MyTemplate(id, subSequence, title, scheduleId);
        }
        cursor.close();

        return myTemplate;
    }

    public MyTemplate insertMyTemplate(MyTemplate myTemplate) {
        MyTemplate template = null;
        ContentValues values = new ContentValues();

        // An id of -1 means none: the column is omitted so the database assigns one, while any
        // other id is written explicitly, letting a template keep a known id.
        if (myTemplate.getId() != -1) {
            values.put("id", myTemplate.getId());
        }
        values.put("subsequence", myTemplate.getSubSequence());
        values.put("template_name", myTemplate.getName());
        values.put("schedule_id", myTemplate.getScheduleId());

        database.insert("my_template_table", null, values);
        // Reads back the row with the greatest id to return the stored template.
        Cursor cursor = database.rawQuery("SELECT * FROM my_template_table WHERE id = "
                + "(SELECT MAX(id) FROM my_template_table)", null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int subSequence = cursor.getInt(1);

            String title = cursor.getString(2);

            int scheduleId = cursor.getInt(3);

            template = new MyTemplate(id, subSequence, title, scheduleId);
        }
        cursor.close();

        return template;
    }

    /**
     * Like insertMyTemplate, but always lets the database assign the id, ignoring any id set on
     * the argument.
     */
    public MyTemplate insertMyTemplateWithOutId(MyTemplate myTemplate) {
        MyTemplate template = null;
        ContentValues values = new ContentValues();
        values.put("subsequence", myTemplate.getSubSequence());
        values.put("template_name", myTemplate.getName());
        values.put("schedule_id", myTemplate.getScheduleId());

        database.insert("my_template_table", null, values);
        Cursor cursor = database.rawQuery("SELECT * FROM my_template_table WHERE id = "
                + "(SELECT MAX(id) FROM my_template_table)", null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int subSequence = cursor.getInt(1);

            String title = cursor.getString(2);

            int scheduleId = cursor.getInt(3);

            template = new MyTemplate(id, subSequence, title, scheduleId);
        }
        cursor.close();

        return template;
    }

    /**
     * Changes only name and schedule id; subsequence is changed solely through
     * updateTemplateOrder.
     */
    public void updateMyTemplate(MyTemplate myTemplate) {
        ContentValues values = new ContentValues();
        values.put("template_name", myTemplate.getName());
        values.put("schedule_id", myTemplate.getScheduleId());
        database.update("my_template_table", values, "id=" + myTemplate.getId(), null);
    }

    /**
     * Removes just the template row; no other table is touched here.
     */
    public void deleteMyTemplate(MyTemplate template) {
        database.delete("my_template_table", "id=" + template.getId(), null);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Methods for Schedule
    /////////////////////////////////////////////////////////////////////////////////////////

    public Vector<Schedule> getAllSchedule() {
        // Returns all schedule rows in unspecified order with no time sheet filter, unlike the
        // other schedule list readers below.
        Vector<Schedule> schedules = new Vector<Schedule>();
        Cursor cursor = database.query("schedule_table", null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int offset = cursor.getInt(1);

            long scheduleDate = cursor.getLong(2);

            int workingDayItemId = cursor.getInt(3);

            Schedule schedule = new Schedule(id, offset, scheduleDate, workingDayItemId);
            // A working-day item id of -1 means none; otherwise the item is fetched through the
            // application-wide DbManager, so this needs MyOvertimeApplication to be set up.
            if (workingDayItemId != -1) {
                schedule.setWorkingDayItem(MyOvertimeApplication.get().getDbManager().getWorkingDayItem(workingDayItemId));
            }

            schedules.add(schedule);
        }
        cursor.close();
        return schedules;
    }

    public Vector<Schedule> getAllSchedule(long dataStart, long dataEnd) {
        Vector<Schedule> schedules = new Vector<Schedule>();
        // Both bounds are inclusive and rows come ascending by date; a row dated exactly dataEnd
        // is included.
        Cursor cursor = database.query("schedule_table", null, "schedule_date >= " + dataStart
                + " AND schedule_date <= " + dataEnd
                , null, null, null, "schedule_date");

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int offset = cursor.getInt(1);

            long scheduleDate = cursor.getLong(2);

            int workingDayItemId = cursor.getInt(3);

            Schedule schedule = new Schedule(id, offset, scheduleDate, workingDayItemId);

            // Each returned schedule carries its resolved working-day item, one lookup per row
            // that has one.
            if (workingDayItemId != -1) {
                schedule.setWorkingDayItem(MyOvertimeApplication.get().getDbManager().getWorkingDayItem(workingDayItemId));
            }

            // Only schedules that have time sheets are returned
            Vector<TimeSheet> timeSheets = getAllTimeSheet(schedule);
            // This runs one time sheet query per schedule row; a schedule survives only if it has
            // at least one time sheet and its date is not the -1 marker.
            if (scheduleDate != -1 && timeSheets.size() > 0) {
                schedules.add(schedule);
            }
        }

        cursor.close();

        return schedules;
    }

    /**
     * Lower bound inclusive with no upper bound; orderBy is appended after "schedule_date ", so it
     * must be "ASC", "DESC" or empty for the SQL to parse.
     */
    public Vector<Schedule> getAllScheduleGraterThan(long scheduleDate, String orderBy) {
        Vector<Schedule> schedules = new Vector<Schedule>();
        Cursor cursor = database.query("schedule_table", null,
                "schedule_date >= " + scheduleDate
                , null, null, null, "schedule_date " + orderBy);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int offset = cursor.getInt(1);

            long date = cursor.getLong(2);

            int workingDayItemId = cursor.getInt(3);

            Schedule schedule = new Schedule(id, offset, date, workingDayItemId);

            if (workingDayItemId != -1) {
                schedule.setWorkingDayItem(MyOvertimeApplication.get().getDbManager().getWorkingDayItem(workingDayItemId));
            }
            // Same filter as the ranged reader: date not -1 and at least one time sheet.
            Vector<TimeSheet> timeSheets = getAllTimeSheet(schedule);
            if (date != -1 && timeSheets.size() > 0) {
                schedules.add(schedule);
            }
        }
        cursor.close();
        return schedules;
    }

    /**
     * Same as getAllSchedule(long, long) except the caller chooses the sort direction through
     * orderBy.
     */
    public Vector<Schedule> getAllScheduleDESC(long startDate, long endDate, String orderBy) {
        Vector<Schedule> schedules = new Vector<Schedule>();
        Cursor cursor = database.query("schedule_table", null, "schedule_date >= " + startDate
                        + " AND schedule_date <= " + endDate
                , null, null, null, "schedule_date " + orderBy);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int offset = cursor.getInt(1);

            long date = cursor.getLong(2);

            int workingDayItemId = cursor.getInt(3);

            Schedule schedule = new Schedule(id, offset, date, workingDayItemId);

            if (workingDayItemId != -1) {
                schedule.setWorkingDayItem(MyOvertimeApplication.get().getDbManager().getWorkingDayItem(workingDayItemId));
            }
            Vector<TimeSheet> timeSheets = getAllTimeSheet(schedule);
            if (date != -1 && timeSheets.size() > 0) {
                schedules.add(schedule);
            }
        }
        cursor.close();
        return schedules;
    }

    public Vector<Schedule> getAllSchedule(long date, String orderBy) {
        Vector<Schedule> schedules = new Vector<Schedule>();
        // Upper bound only, inclusive, with the direction given by orderBy.
        Cursor cursor = database.query("schedule_table", null, "schedule_date <= " + date, null, null, null, "schedule_date " + orderBy);

        // Calendar.set(year, month, day) keeps the current hour, minute, second and millisecond,
        // so the cutoff's exact value depends on when this runs; schedules earlier than it are
        // dropped even with time sheets, and -1 dates fall below it too.
        Calendar calenderJan1503 = Calendar.getInstance();
        calenderJan1503.set(2003, 0, 31);
        Date jan1503 = calenderJan1503.getTime();
        long jan1503Long = jan1503.getTime();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int offset = cursor.getInt(1);

            long daTe = cursor.getLong(2);

            int workingDayItemId = cursor.getInt(3);

            Schedule schedule = new Schedule(id, offset, daTe, workingDayItemId);

            if (workingDayItemId != -1) {
                schedule.setWorkingDayItem(MyOvertimeApplication.get().getDbManager().getWorkingDayItem(workingDayItemId));
            }
            Vector<TimeSheet> timeSheets = getAllTimeSheet(schedule);
            // Replaces the -1 check used elsewhere: the cutoff comparison already excludes
            // negative dates.
            if (daTe >= jan1503Long && timeSheets.size() > 0) {
                schedules.add(schedule);
            }
        }
        cursor.close();
        return schedules;
    }

    public Vector<Schedule> getAllSchedule(long date) {
        Vector<Schedule> schedules = new Vector<Schedule>();
        // Same as the orderBy variant but with a fixed descending order and an earlier cutoff
        // built the same way.
        Cursor cursor = database.query("schedule_table", null, "schedule_date <= " + date, null, null, null, "schedule_date DESC");

        // As above, only the year differs, and the time-of-day fields come from the moment of the
        // call.
        Calendar calenderJan = Calendar.getInstance();
        calenderJan.set(2001, 0, 31);
        Date jan01 = calenderJan.getTime();
        long jan01Long = jan01.getTime();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int offset = cursor.getInt(1);

            long daTe = cursor.getLong(2);

            int workingDayItemId = cursor.getInt(3);

            Schedule schedule = new Schedule(id, offset, daTe, workingDayItemId);

            if (workingDayItemId != -1) {
                schedule.setWorkingDayItem(MyOvertimeApplication.get().getDbManager().getWorkingDayItem(workingDayItemId));
            }
            Vector<TimeSheet> timeSheets = getAllTimeSheet(schedule);
            if (daTe >= jan01Long && timeSheets.size() > 0) {
                schedules.add(schedule);
            }
        }
        cursor.close();
        return schedules;
    }

    public Vector<Schedule> getAllScheduleInAsnd(long date) {
        Vector<Schedule> schedules = new Vector<Schedule>();
        // Ascending counterpart of getAllSchedule(long), with the same cutoff and time sheet
        // filter.
        Cursor cursor = database.query("schedule_table", null, "schedule_date <= " + date, null, null, null, "schedule_date");

        Calendar calenderJan = Calendar.getInstance();
        calenderJan.set(2001, 0, 31);
        Date jan01 = calenderJan.getTime();
        long jan01Long = jan01.getTime();

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int offset = cursor.getInt(1);

            long daTe = cursor.getLong(2);

            int workingDayItemId = cursor.getInt(3);

            Schedule schedule = new Schedule(id, offset, daTe, workingDayItemId);

            if (workingDayItemId != -1) {
                schedule.setWorkingDayItem(MyOvertimeApplication.get().getDbManager().getWorkingDayItem(workingDayItemId));
            }
            Vector<TimeSheet> timeSheets = getAllTimeSheet(schedule);
            if (daTe >= jan01Long && timeSheets.size() > 0) {
                schedules.add(schedule);
            }
        }
        cursor.close();
        return schedules;
    }

    /**
     * Matches the stored millisecond value exactly, so the date must be normalized the same way it
     * was when stored; null when none, last row wins if several share it.
     */
    public Schedule getSchedule(long date) {
        String query = "select * from schedule_table where schedule_date=" + date;
        Cursor cursor = database.rawQuery(query, null);
        Schedule schedule = null;

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int offset = cursor.getInt(1);

            long scheduleDate = cursor.getLong(2);

            int workingDayItemId = cursor.getInt(3);

            schedule = new Schedule(id, offset, scheduleDate, workingDayItemId);

            if (workingDayItemId != -1) {
                schedule.setWorkingDayItem(MyOvertimeApplication.get().getDbManager().getWorkingDayItem(workingDayItemId));
            }
        }
        cursor.close();
        return schedule;
    }

    /**
     * Looks up by primary key and resolves the working-day item the same way as the list readers;
     * null when absent.
     */
    public Schedule getSchedule(int id) {
        String query = "select * from schedule_table where id=" + id;
        Cursor cursor = database.rawQuery(query, null);
        Schedule schedule = null;

        while (cursor.moveToNext()) {
            int resultId = cursor.getInt(0);

            int offset = cursor.getInt(1);

            long scheduleDate = cursor.getLong(2);

            int workingDayItemId = cursor.getInt(3);

            schedule = new Schedule(resultId, offset, scheduleDate, workingDayItemId);
            if (workingDayItemId != -1) {
                schedule.setWorkingDayItem(MyOvertimeApplication.get().getDbManager().getWorkingDayItem(workingDayItemId));
            }
        }
        cursor.close();
        return schedule;
    }

    /**
     * The id is assigned by the database; the returned schedule is re-read by greatest id with its
     * working-day item already resolved.
     */
    public Schedule insertSchedule(Schedule schedule) {
        Schedule resultSchedule = null;
        ContentValues values = new ContentValues();
        values.put("offset", schedule.getOffset());
        values.put("schedule_date", schedule.getScheduleDate());
        values.put("working_day_item_id", schedule.getWorkingDayItemId());

        database.insert("schedule_table", null, values);

        Cursor cursor = database.rawQuery("SELECT * FROM schedule_table WHERE id = "
                + "(SELECT MAX(id) FROM schedule_table)", null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int offset = cursor.getInt(1);

            long scheduleDate = cursor.getLong(2);

            int workingDayItemId = cursor.getInt(3);

            resultSchedule = new Schedule(id, offset, scheduleDate, workingDayItemId);

            if (workingDayItemId != -1) {
                resultSchedule.setWorkingDayItem(MyOvertimeApplication.get().getDbManager().getWorkingDayItem(workingDayItemId));
            }
        }
        cursor.close();
        return resultSchedule;
    }

    /**
     * Also rewrites the date, so this can move a schedule to another day; time sheets stay linked
     * through schedule_id and move with it.
     */
    public void updateSchedule(Schedule schedule) {
        ContentValues values = new ContentValues();
        values.put("offset", schedule.getOffset());
        values.put("schedule_date", schedule.getScheduleDate());
        values.put("working_day_item_id", schedule.getWorkingDayItemId());
        database.update("schedule_table", values, "id=" + schedule.getId(), null);
    }

    /**
     * Deletes only the schedule row; time sheets whose schedule_id points at it remain in
     * timesheets_table.
     */
    public void deleteSchedule(Schedule schedule) {
        database.delete("schedule_table", "id=" + schedule.getId(), null);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Methods for Settings
    /////////////////////////////////////////////////////////////////////////////////////////

    public Settings getSettings() {
        // Returns the first row the query yields, in unspecified order, or null when the table is
        // empty; moveToNext is tried once, so later rows are ignored.
        Settings settings = null;
        Cursor cursor = database.query("settings_table", null, null, null, null, null, null);

        if (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            String settingsName = cursor.getString(1);

            settings = new Settings(id, settingsName);
        }
        cursor.close();
        return settings;
    }

    /**
     * Returns every settings row as id and name.
     */
    public Vector<Settings> getAllSettings() {
        Vector<Settings> settings = new Vector<Settings>();
        Cursor cursor = database.query("settings_table", null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            String name = cursor.getString(1);

            settings.add(new Settings(id, name));
        }
        cursor.close();
        return settings;
    }

    /**
     * The id is assigned by the database and read back as the row with the greatest id.
     */
    public Settings insertSetting(Settings setting) {
        Settings result = null;
        ContentValues values = new ContentValues();
        values.put("settings_name", setting.getName());

        database.insert("settings_table", null, values);
        Cursor cursor = database.rawQuery("SELECT * FROM settings_table WHERE id = "
                + "(SELECT MAX(id) FROM settings_table)", null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            String name = cursor.getString(1);

            result = new Settings(id, name);
        }
        cursor.close();
        return result;
    }

    /**
     * Only the name can change; the row is matched by id.
     */
    public void updateSetting(Settings setting) {
        ContentValues values = new ContentValues();
        values.put("settings_name", setting.getName());
        database.update("settings_table", values, "id=" + setting.getId(), null);
    }

    /**
     * Removes just that settings row.
     */
    public void deleteSetting(Settings setting) {
        database.delete("settings_table", "id=" + setting.getId(), null);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Methods for Settings Day Template
    /////////////////////////////////////////////////////////////////////////////////////////

    public Vector<SettingsDayTemplate> getAllSettingsDayTemplate() {
        // Each row yields id, day, enable flag, schedule id and the id read at position 4, passed
        // in that order to the constructor.
        Vector<SettingsDayTemplate> settingsDayTemplate = new Vector<SettingsDayTemplate>();
        Cursor cursor = database.query("settings_day_template_table", null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            int day = cursor.getInt(1);

            boolean templateEnable = cursor.getInt(2) == 1;

            int scheduleId = cursor.getInt(3);

            int templateId = cursor.getInt(4);

            settingsDayTemplate.add(new SettingsDayTemplate(id, day, templateEnable, scheduleId, templateId));
        }
        cursor.close();

        return settingsDayTemplate;
    }

    public SettingsDayTemplate getSettingsDayTemplate(int id) {
        // The returned object uses the argument id rather than column 0; null when absent.
        String query = "select * from settings_day_template_table where id=" + id;
        Cursor cursor = database.rawQuery(query, null);
        SettingsDayTemplate settingDayTemplate = null;

        while (cursor.moveToNext()) {
            int day = cursor.getInt(1);

            boolean templateEnable = cursor.getInt(2) == 1;

            int scheduleId = cursor.getInt(3);

            int templateId = cursor.getInt(4);

            settingDayTemplate = new SettingsDayTemplate(id, day, templateEnable, scheduleId, templateId);
        }
        cursor.close();

        return settingDayTemplate;
    }

    public void insertSettingsDayTemplate(SettingsDayTemplate settingsDayTemplate) {
        ContentValues values = new ContentValues();
        // The -1 sentinel works as in insertMyTemplate: omitted so the database assigns an id,
        // otherwise written explicitly.
        if (settingsDayTemplate.getId() != -1) {
            values.put("id", settingsDayTemplate.getId());
        }
        values.put("days", settingsDayTemplate.getDay());
        // Column names are used exactly as spelled here; insert and update must keep the same
        // spelling or the value lands in no column and the call fails.
        values.put("tempalte_enable", settingsDayTemplate.isTemplateEnable() ? 1 : 0);
        values.put("schedule_id", settingsDayTemplate.getScheduleId());
        values.put("settings_day_template_id", settingsDayTemplate.getSettingsId());

        database.insert("settings_day_template_table", null, values);
    }

    /**
     * Rewrites all four stored fields of the row with that id.
     */
    public void updateSettingsDayTemplate(SettingsDayTemplate settingsDayTemplate) {
        ContentValues values = new ContentValues();
        values.put("days", settingsDayTemplate.getDay());
        values.put("tempalte_enable", settingsDayTemplate.isTemplateEnable() ? 1 : 0);
        values.put("schedule_id", settingsDayTemplate.getScheduleId());
        values.put("settings_day_template_id", settingsDayTemplate.getSettingsId());

        database.update("settings_day_template_table", values, "id=" + settingsDayTemplate.getId(), null);
    }

    /**
     * Removes just that row.
     */
    public void deleteSettingsDayTemplate(SettingsDayTemplate settingsDayTemplate) {
        database.delete("settings_day_template_table", "id=" + settingsDayTemplate.getId(), null);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Methods for Time sheet
    ////////////////////////////////////////////////////////////////////////////////

    public Vector<TimeSheet> getAllTimeSheet() {
        // Returns every time sheet in unspecified order.
        Vector<TimeSheet> timeSheet = new Vector<TimeSheet>();
        Cursor cursor = database.query("timesheets_table", null, null, null, null, null, null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            float amount = cursor.getFloat(1);

            String comments = cursor.getString(2);

            // End time is read before start time because of the column positions, and the
            // constructor also takes endTime before startTime.
            int endTime = cursor.getInt(3);

            int startTime = cursor.getInt(4);

            int breakTime = cursor.getInt(5);

            int flatTime = cursor.getInt(6);

            int subsequence = cursor.getInt(7);

            int activityId = cursor.getInt(8);

            int scheduleId = cursor.getInt(9);

            // The manual-amount flag sits at position 12, after the two color ordinals at 10 and
            // 11; the constructor has no parameter for it, so it is set afterwards.
            boolean amountManual = false;
            if (cursor.getInt(12) == 1) {
                amountManual = true;
            }

            // Colors are stored as enum ordinals; reordering CheckInOutButtonColor changes
            // existing rows, and an out-of-range number throws.
            TimeSheet.CheckInOutButtonColor checkInButtonColor = TimeSheet.CheckInOutButtonColor.values()[cursor.getInt(10)];

            TimeSheet.CheckInOutButtonColor checkOutButtonColor = TimeSheet.CheckInOutButtonColor.values()[cursor.getInt(11)];

            TimeSheet ts = new TimeSheet(id, amount, comments, endTime,
                    startTime, breakTime, flatTime,
                    subsequence, activityId, scheduleId, checkInButtonColor, checkOutButtonColor);
            ts.setAmountManual(amountManual);
            timeSheet.add(ts);
        }
        cursor.close();
        return timeSheet;

    }

    public TimeSheet getTimeSheet(int id) {
        // Null when no time sheet has that id.
        Cursor cursor = database.query("timesheets_table", null, "id=" + id, null, null, null, null);
        TimeSheet result = null;

        while (cursor.moveToNext()) {
            int resultId = cursor.getInt(0);

            float amount = cursor.getFloat(1);

            String comments = cursor.getString(2);

            int endTime = cursor.getInt(3);

            int startTime = cursor.getInt(4);

            int breakTime = cursor.getInt(5);

            int flatTime = cursor.getInt(6);

            int subsequence = cursor.getInt(7);

            int activityId = cursor.getInt(8);

            int scheduleId = cursor.getInt(9);

            boolean amountManual = false;
            if (cursor.getInt(12) == 1) {
                amountManual = true;
            }

            TimeSheet.CheckInOutButtonColor checkInButtonColor = TimeSheet.CheckInOutButtonColor.values()[cursor.getInt(10)];

            TimeSheet.CheckInOutButtonColor checkOutButtonColor = TimeSheet.CheckInOutButtonColor.values()[cursor.getInt(11)];

            result = new TimeSheet(resultId, amount, comments, endTime,
                    startTime, breakTime, flatTime,
                    subsequence, activityId, scheduleId, checkInButtonColor, checkOutButtonColor);
            result.setAmountManual(amountManual);
        }

        cursor.close();
        return result;
    }

    public Vector<TimeSheet> getAllTimeSheet(Schedule schedule) {
        Vector<TimeSheet> timeSheet = new Vector<TimeSheet>();
        // Called by every filtering schedule reader once per schedule row, so listing N schedules
        // costs N + 1 queries.
        String query = "select * from timesheets_table where schedule_id = " + schedule.getId();
        Cursor cursor = database.rawQuery(query, null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            float amount = cursor.getFloat(1);

            String comments = cursor.getString(2);

            int endTime = cursor.getInt(3);

            int startTime = cursor.getInt(4);

            int breakTime = cursor.getInt(5);

            int flatTime = cursor.getInt(6);

            int subsequence = cursor.getInt(7);

            int activityId = cursor.getInt(8);

            int scheduleId = cursor.getInt(9);

            boolean amountManual = false;
            if (cursor.getInt(12) == 1) {
                amountManual = true;
            }

            TimeSheet.CheckInOutButtonColor checkInButtonColor = TimeSheet.CheckInOutButtonColor.values()[cursor.getInt(10)];

            TimeSheet.CheckInOutButtonColor checkOutButtonColor = TimeSheet.CheckInOutButtonColor.values()[cursor.getInt(11)];

            TimeSheet t = new TimeSheet(id, amount, comments, endTime,
                    startTime, breakTime, flatTime,
                    subsequence, activityId, scheduleId, checkInButtonColor, checkOutButtonColor);
            t.setAmountManual(amountManual);
            timeSheet.add(t);
        }

        cursor.close();
        return timeSheet;
    }

    /**
     * Writes every field except the id, then returns the row re-read by greatest id.
     */
    public TimeSheet insertTimesheet(TimeSheet timeSheet) {
        TimeSheet result = null;
        ContentValues values = new ContentValues();
        values.put("amount", timeSheet.getAmount());
        values.put("comments", timeSheet.getComments());
        values.put("end_time", timeSheet.getEndTime());
        values.put("start_time", timeSheet.getStartTime());
        values.put("break_time", timeSheet.getBreakTime());
        values.put("flat_time", timeSheet.getFlatTime());
        values.put("subsequence", timeSheet.getSubsequence());
        values.put("activity_id", timeSheet.getActivityId());
        values.put("schedule_id", timeSheet.getScheduleId());
        values.put("timee_sheet_check_in_color", timeSheet.getCheckInBtnColor().ordinal());
        values.put("timee_sheet_check_out_color", timeSheet.getCheckOutBtnColor().ordinal());
        // Stored as 0/1 and read back from position 12 by all time sheet readers.
        values.put("time_sheet_amount_manual", timeSheet.isAmountManual() ? 1 : 0);

        database.insert("timesheets_table", null, values);
        // Each insert increments a preference counter while isAppRated() is false; once the app is
        // marked rated, inserts stop counting.
        PreferenceManager preferenceManager = PreferenceManager.getInstance(context);
        if (!preferenceManager.isAppRated()) {
            preferenceManager.incTimeSheetCount();
        }
        // The new row is located as the one with the greatest id.
        Cursor cursor = database.rawQuery("SELECT * FROM timesheets_table WHERE id = "
                + "(SELECT MAX(id) FROM timesheets_table)", null);

        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);

            float amount = cursor.getFloat(1);

            String comments = cursor.getString(2);

            int endTime = cursor.getInt(3);

            int startTime = cursor.getInt(4);

            int breakTime = cursor.getInt(5);

            int flatTime = cursor.getInt(6);

            int subsequence = cursor.getInt(7);

            int activityId = cursor.getInt(8);

            int scheduleId = cursor.getInt(9);

            boolean amountManual = false;
            if (cursor.getInt(12) == 1) {
                amountManual = true;
            }

            TimeSheet.CheckInOutButtonColor checkInButtonColor = TimeSheet.CheckInOutButtonColor.values()[cursor.getInt(10)];

            TimeSheet.CheckInOutButtonColor checkOutButtonColor = TimeSheet.CheckInOutButtonColor.values()[cursor.getInt(11)];

            result = new TimeSheet(id, amount, comments, endTime,
                    startTime, breakTime, flatTime,
                    subsequence, activityId, scheduleId, checkInButtonColor, checkOutButtonColor);
            result.setAmountManual(amountManual);
        }
        cursor.close();

        return result;
    }

    /**
     * Rewrites all twelve stored fields of the row with that id, including the schedule link.
     */
    public void updateTimesheet(TimeSheet timeSheet) {
        ContentValues values = new ContentValues();
        values.put("amount", timeSheet.getAmount());
        values.put("comments", timeSheet.getComments());
        values.put("end_time", timeSheet.getEndTime());
        values.put("start_time", timeSheet.getStartTime());
        values.put("break_time", timeSheet.getBreakTime());
        values.put("flat_time", timeSheet.getFlatTime());
        values.put("subsequence", timeSheet.getSubsequence());
        values.put("activity_id", timeSheet.getActivityId());
        values.put("schedule_id", timeSheet.getScheduleId());
        values.put("timee_sheet_check_in_color", timeSheet.getCheckInBtnColor().ordinal());
        values.put("timee_sheet_check_out_color", timeSheet.getCheckOutBtnColor().ordinal());
        values.put("time_sheet_amount_manual", timeSheet.isAmountManual() ? 1 : 0);

        database.update("timesheets_table", values, "id=" + timeSheet.getId(), null);
    }

    /**
     * Removes the single time sheet with that id.
     */
    public void deleteTimesheet(TimeSheet timeSheet) {
        database.delete("timesheets_table", "id=" + timeSheet.getId(), null);
    }

    /**
     * Schedules come from getAllSchedule(start, end), so only schedules dated inside the inclusive
     * range that have time sheets are visited; their time sheets are deleted while the schedule
     * rows themselves stay.
     */
    public void deleteTimesheet(long startDate, long endDate) {
        Vector<Schedule> schedules = getAllSchedule(startDate, endDate);
        for (int index = 0; index < schedules.size(); index++) {
            Schedule schedule = schedules.get(index);
            database.delete("timesheets_table", "schedule_id=" + schedule.getId(), null);
        }
    }

    /*
      This method is to import database.
    */
    public boolean importDatabase(InputStream input) throws IOException {

        // The target is the file the open helper opens, so the copied bytes are read from then on.
        String DB_Path = context.getDatabasePath("com.drarodex.myworktime.database").getParent() + "/";
        // Same name used for the file the helper opens.
        String DB_Name = "com.drarodex.myworktime.database";
        // The connection is closed before the null check, so even a false return leaves it closed,
        // and close() needs an earlier open().
        this.close();
        // A null stream returns false without touching the file.
        if (input != null) {
            FileOutputStream output = new FileOutputStream(DB_Path
                    + DB_Name);
            // Transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            // Close the streams
            output.close();
            input.close();
            // Opens the replaced file once through the helper and closes it again; the database
            // field stays closed, so callers must call open() before using any other method.
            helper.getWritableDatabase().close();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same flow as the stream variant, with the target taken from getDatabasePath for the same
     * name.
     */
    public boolean importDatabase(String filePath) throws IOException {
        // Closed before checking that the source exists, so a false return also leaves the
        // connection closed.
        close();
        File file = new File(filePath);
        File targetFile = context.getDatabasePath("com.drarodex.myworktime.database");
        // A missing source file returns false without changing the target.
        if (file.exists()) {
            FileInputStream input = new FileInputStream(file);
            FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
            Util.copyFile(input, fileOutputStream);
            // As in the stream variant, the helper opens and closes the new file once; open() is
            // needed again afterwards.
            helper.getWritableDatabase().close();
        } else {
            return false;
        }
        return true;
    }
}
