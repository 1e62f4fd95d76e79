/*
 * Creates, migrates and seeds the app's SQLite database through SQLiteOpenHelper. onCreate builds
 * every table and, unless the helper was made for an import, calls insertDefaults, which inserts
 * the default activities, one settings row and finally the templates through insertTemplates.
 * Activity ids returned while seeding are kept in instance fields and read by later template
 * branches, so the order of inserts inside one helper instance matters. onUpgrade hands activity,
 * condition and working-day tables to their own classes and migrates timesheets, templates and
 * schedules by old version number. importDatabase swaps the database file for another and reopens
 * it, and onOpen turns on foreign key checks for every writable connection.
 */
package com.drarodex.myworktime.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.tables.ActivityTable;
import com.drarodex.myworktime.database.tables.ConditionTable;
import com.drarodex.myworktime.database.tables.WorkingDayItemTable;
import com.drarodex.myworktime.model.MyTemplate;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.OvertimeActivity.AmountStyle;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.Settings;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.TimeSheet.CheckInOutButtonColor;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class is used to create the database. contains the amount and the datatypes of each column
 * on the DB. the class is responsible to upgrade the database based on the version number.
 * each table has a separate class wich handle the "column details". but every table negotiate with
 * this class.
 * also inserting initial data is made here.
 * 
 * if we make change on the DB structure, for gurantse backward comability we need to write here the migartion code.
 */
class DBHelper extends SQLiteOpenHelper implements DataBaseConstants {
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the file: a new
     * file gets onCreate, a file with a lower number gets onUpgrade with the old and new numbers.
     * Raising it needs a matching branch in onUpgrade or in the table classes, or the new schema
     * never reaches existing installs.
     */
    private static final int versionNum = 11;
    /**
     * Id of the in-office activity, set by insertDefaults and read by template branches 1, 2 and 9
     * in insertTemplates. It holds a usable value only after insertDefaults ran on this same
     * instance; before that it is the int default 0.
     */
    private int inOfficeActivityId;
    /**
     * Id of the own-account activity, assigned in insertDefaults and used as the activity of the
     * single timesheet of template 6.
     */
    private int template7ActivityId;
    /**
     * Used for string and array resources, the preference singleton and the database file path in
     * importDatabase.
     */
    private Context context;
    /**
     * Id of the 2x overtime activity, set in insertDefaults and used by template 11.
     */
    private int overtimePaid2x0Activity;
    /**
     * Id of the 1.5x overtime activity, set in insertDefaults and used by template 10.
     */
    private int overtimePaid1x5Activity;
    /**
     * Set inside insertTemplates at index 1 and read at indexes 3 and 4, so those templates rely
     * on the loop running in ascending order; if index 1 were skipped they would reference id 0.
     */
    private int atWorkActivityId;
    private int weeklyOffsetActivityId;
    /**
     * When true, onCreate builds the empty schema without seeded rows, so a copied-in file is not
     * mixed with defaults.
     */
    private boolean isImport = false;

    /**
     * Used for imports; it opens the same database name and version as the other constructor, so
     * both reach one file.
     */
    public DBHelper(Context context, boolean isImport) {
        super(context, "com.drarodex.myworktime.database", null, versionNum);
        this.context = context;
        this.isImport = isImport;
    }

    /**
     * Leaves isImport false, so a newly created file is filled with default activities, settings
     * and templates.
     */
    public DBHelper(Context context) {
        super(context, "com.drarodex.myworktime.database", null, versionNum);
        this.context = context;

    }

    /**
     * Runs once for a file that has no tables yet. Tables are created first and defaults inserted
     * after, because insertDefaults and insertTemplates write to and query these tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // The third argument is the negation of isImport, the same switch that guards
        // insertDefaults below, so both follow the import mode together.
        ActivityTable.onCrate(database, context, !isImport);
        database
                .execSQL("create table my_template_table ( id INTEGER PRIMARY KEY AUTOINCREMENT,subsequence integer,template_name text not null,schedule_id integer,FOREIGN KEY(schedule_id) REFERENCES schedule_table(id) );");
        // New files get working_day_item_id with default -1 here, while older files receive the
        // same column through the version 9 ALTER in onUpgrade; both definitions must stay
        // identical.
        database
                .execSQL("create table schedule_table ( id INTEGER PRIMARY KEY AUTOINCREMENT,offset REAL,schedule_date integer, working_day_item_id INTEGER DEFAULT -1  ); ");
        database
                .execSQL("create table settings_table ( id INTEGER PRIMARY KEY AUTOINCREMENT,settings_name text,settings_day_template_id integer,FOREIGN KEY(settings_day_template_id) REFERENCES settings_table(id) ); ");
        // Each settings day row points at a schedule and a settings row; insertDefaults writes
        // only settings_table and never fills this table.
        database
                .execSQL("create table settings_day_template_table ( id INTEGER PRIMARY KEY AUTOINCREMENT,days integer,tempalte_enable integer,schedule_id integer,settings_day_template_id integer,FOREIGN KEY(settings_day_template_id) REFERENCES settings_table(id) ); FOREIGN KEY(schedule_id) REFERENCES schedule_table(id) ); ");
        // Same definition as in the version 5 branch of onUpgrade; change both together.
        // time_sheet_amount_manual defaults to 0, which every insert in this class relies on
        // because none of them writes it.
        database
                .execSQL("create table timesheets_table ( id INTEGER PRIMARY KEY AUTOINCREMENT,amount REAL,comments text,end_time integer,start_time integer,flat_time integer,break_time integer,subsequence integer,activity_id integer,schedule_id integer,timee_sheet_check_in_color integer,timee_sheet_check_out_color integer,time_sheet_amount_manual integer default 0,FOREIGN KEY(schedule_id) REFERENCES schedule_table(id) ); FOREIGN KEY(activity_id) REFERENCES activity_table(id) ); ");
        // Condition and working-day tables are built by their own classes, which also handle their
        // upgrades in onUpgrade.
        ConditionTable.onCreate(database);

        WorkingDayItemTable.onCreate(database);
        // Skipped for imports because the schema created here is overwritten by the copied file in
        // importDatabase.
        if (!isImport) {
            insertDefaults(database);
        }

    }

    /**
     * Called with the version stored in the file and versionNum. Each block below checks the old
     * number on its own, so a very old file passes through several blocks in one call; for example
     * a file at version 3 rebuilds timesheets, adds templates and also adds the version 9 column.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersionNum, int newVersionNUm) {
        // Runs before everything else here, so the title lookups in the version 6 and 7 branch see
        // activity_table after its own upgrade.
        ActivityTable.onUpgrade(database, oldVersionNum, newVersionNUm, context);

        // Files at version 4 or lower store ten timesheet columns; from version 5 on there are two
        // more color columns, so the reader must match the old layout. The list is read on every
        // upgrade but only used in the rebuild branch below.
        ArrayList<TimeSheet> timeSheets;
        // time sheet's params changed. we need to copy them and drop and create again with the new col
        if (oldVersionNum <= 4) {
            timeSheets = getAllTimeSheets4(database);
        } else {
            timeSheets = getAllTimeSheets5(database);
        }
        // Timesheets are saved in memory, the table is dropped and recreated in the current shape,
        // then reinserted with their ids. Because the recreated table already holds
        // time_sheet_amount_manual, the ALTER that adds it sits in the else branch; running it
        // here would try to add an existing column.
        if (oldVersionNum <= 5) {
            database
                    .execSQL("DROP TABLE IF EXISTS timesheets_table");
            database
                    .execSQL("create table timesheets_table ( id INTEGER PRIMARY KEY AUTOINCREMENT,amount REAL,comments text,end_time integer,start_time integer,flat_time integer,break_time integer,subsequence integer,activity_id integer,schedule_id integer,timee_sheet_check_in_color integer,timee_sheet_check_out_color integer,time_sheet_amount_manual integer default 0,FOREIGN KEY(schedule_id) REFERENCES schedule_table(id) ); FOREIGN KEY(activity_id) REFERENCES activity_table(id) ); ");
            // insertVersionTimesheet keeps each old id, so references to these rows by id stay
            // valid after the rebuild.
            for (TimeSheet timeSheet : timeSheets) {
                insertVersionTimesheet(timeSheet, database);
            }
            // Files older than version 4 lack the templates from index 7 on. For each name from
            // index 7 to the end of the array a schedule row with offset 480 and a template row
            // are added, the template's subsequence being its array index. The array needs at
            // least nine entries for the two replacements.
            if (oldVersionNum < 4) {
                // add the default templates starting at index 7
                String[] templates = context.getResources().getStringArray(R.array.DEFAULT_TEMPLATE_NAMES);
                // update with new names
                templates[7] = context.getString(R.string.DEFAULT_TEMPLATE_NAME_8_NEW);
                templates[8] = context.getString(R.string.DEFAULT_TEMPLATE_NAME_9_NEW);
                for (int i = 7; i < templates.length; i++) {
                    // Every added template gets its own schedule row; insertSchedule returns the
                    // stored row so its generated id can link the template.
                    Schedule schedule = new Schedule(480, -1);
                    // insert into scheduler table
                    int scheduleId = insertSchedule(database, schedule).getId();
                    // insert into template table
                    MyTemplate myTemplate = new MyTemplate(i, templates[i], scheduleId);
                    insertMyTemplate(database, myTemplate);
                }
            }

        } else if (oldVersionNum < 8) {
            // rename the old template and add a vacation 2011 time sheet to it
            String cond = "activity_title=?";

            // Reached only for old versions 6 and 7. The first activity whose title equals the
            // 2011 vacation string, ordered by subsequence, is looked up; -1 stays if none matches
            // and then only the new column is added.
            int activityId = -1;
            Cursor cursor = database.query("activity_table", null, cond,
                    new String[] {context.getString(R.string.DEFAULT_ACTIVITY_VACATION_2011)}, null, null,
                    "subsequence");
            // The loop breaks after the first row, so only the lowest-subsequence match is used.
            while (cursor.moveToNext()) {
                activityId = cursor.getInt(0);
                break;
            }

            if (activityId != -1) {
                // The old name is entry 13 of the template names with every "14" turned into "13";
                // the template stored under that text is renamed to entry 12.
                String oldTemplateName = context.getResources().getStringArray(R.array.DEFAULT_TEMPLATE_NAMES)[13];
                oldTemplateName = oldTemplateName.replace("14", "13");
                String newTemplateName = context.getResources().getStringArray(R.array.DEFAULT_TEMPLATE_NAMES)[12];
                cond = "template_name=?";
                MyTemplate myTemplate = null;
                // The activity cursor is closed before the variable is reused, because the close
                // after this block only reaches the last cursor assigned.
                cursor.close();
                cursor = database.query("my_template_table", null, cond, new String[] {oldTemplateName}, null, null,
                        "subsequence");
                // Columns 0 to 3 are id, subsequence, template_name and schedule_id, in the order
                // of the create statement in onCreate; only the first match is kept.
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    int subSequence = cursor.getInt(1);
                    String myTemplateName = cursor.getString(2);
                    int scheduleId = cursor.getInt(3);
                    myTemplate = new MyTemplate(id, subSequence, myTemplateName, scheduleId);
                    break;
                }
                // The template keeps its schedule id and changes only its name; the update targets
                // its id. A new timesheet for the 2011 vacation activity, with 480 among its
                // values, is then attached to the same schedule.
                if (myTemplate != null) {
                    myTemplate.setName(newTemplateName);
                    int scheduleId = myTemplate.getScheduleId();
                    ContentValues values = new ContentValues();
                    values.put("template_name", myTemplate.getName());
                    values.put("schedule_id", myTemplate.getScheduleId());
                    database.update("my_template_table", values, "id=" + myTemplate.getId(), null);
                    TimeSheet timeSheet =
                            new TimeSheet(0,
                                    "",
                                    -1,
                                    -1,
                                    480,
                                    -1,
                                    0,
                                    activityId,
                                    scheduleId,
                                    CheckInOutButtonColor.GREY,
                                    CheckInOutButtonColor.GREY);
                    insertTimesheet(database, timeSheet);

                }

            }
            // Closes whichever cursor was assigned last: the activity cursor if no activity was
            // found, otherwise the template cursor.
            cursor.close();
            // add col to time sheet table
            database.execSQL(" ALTER TABLE timesheets_table ADD COLUMN time_sheet_amount_manual INTEGER DEFAULT 0");
        }
        // Runs for every file at version 8 or lower, whatever branch ran above. Existing schedules
        // get -1 as default; insertSchedule checks the column count because the version 4 template
        // branch above inserts schedules before this column exists.
        if (oldVersionNum < 9) {
            // add working hours col
            database.execSQL(" ALTER TABLE schedule_table ADD COLUMN working_day_item_id INTEGER DEFAULT -1");

        }

        // Condition and working-day tables are upgraded last with the same version numbers.
        ConditionTable.onUpgrade(database, oldVersionNum, newVersionNUm);
        WorkingDayItemTable.onUpgrade(database, oldVersionNum, newVersionNUm);

    }

    /**
     * Unlike insertTimesheet, this writes the id explicitly so migrated rows keep their numbers.
     * Both color columns are written as the GREY ordinal whatever the sheet holds, and
     * time_sheet_amount_manual takes its default of 0.
     */
    public void insertVersionTimesheet(TimeSheet timeSheet, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("id", timeSheet.getId());

        values.put("amount", timeSheet.getAmount());
        values.put("comments", timeSheet.getComments());
        values.put("end_time", timeSheet.getEndTime());
        values.put("start_time", timeSheet.getStartTime());
        values.put("break_time", timeSheet.getBreakTime());
        values.put("flat_time", timeSheet.getFlatTime());
        values.put("subsequence", timeSheet.getSubsequence());
        values.put("activity_id", timeSheet.getActivityId());
        values.put("schedule_id", timeSheet.getScheduleId());
        values.put("timee_sheet_check_in_color", CheckInOutButtonColor.GREY.ordinal());
        values.put("timee_sheet_check_out_color", CheckInOutButtonColor.GREY.ordinal());
        database.insert("timesheets_table", null, values);
    }

    // get all time sheets from a database of version 4 or older
    private ArrayList<TimeSheet> getAllTimeSheets4(SQLiteDatabase database) {
        ArrayList<TimeSheet> ret = new ArrayList<TimeSheet>();

        // Columns are read by position 0 to 9, so this depends on the column order of the version
        // 4 table; both colors are set to GREY because that table has no color columns.
        Cursor cursor = database.rawQuery("select * from timesheets_table", null);

        while (cursor.moveToNext()) {
            int id;
            float amount;
            String comments;
            int endTime;
            int startTime;
            int flatTime;
            int breakTime;
            int subsequence;
            int activityId;
            int scheduleId;
            id = cursor.getInt(0);
            // Amount is a REAL column and is read as float; the remaining time fields are
            // integers.
            amount = cursor.getFloat(1);
            comments = cursor.getString(2);
            endTime = cursor.getInt(3);
            startTime = cursor.getInt(4);
            flatTime = cursor.getInt(5);
            breakTime = cursor.getInt(6);
            subsequence = cursor.getInt(7);
            activityId = cursor.getInt(8);
            scheduleId = cursor.getInt(9);
            ret.add(new TimeSheet(id,
                    amount,
                    comments,
                    endTime,
                    startTime,
                    flatTime,
                    breakTime,
                    subsequence,
                    activityId,
                    scheduleId,
                    CheckInOutButtonColor.GREY,
                    CheckInOutButtonColor.GREY));

        }

        // The cursor is closed after the loop; an empty table yields an empty list and the rebuild
        // then inserts nothing.
        cursor.close();

        return ret;
    }

    // get all time sheets from a database newer than version 4
    private ArrayList<TimeSheet> getAllTimeSheets5(SQLiteDatabase database) {
        ArrayList<TimeSheet> ret = new ArrayList<TimeSheet>();

        // Same positional reading as getAllTimeSheets4, plus two color columns at positions 10 and
        // 11.
        Cursor cursor = database.rawQuery("select * from timesheets_table", null);

        while (cursor.moveToNext()) {
            int id;
            float amount;
            String comments;
            int endTime;
            int startTime;
            int flatTime;
            int breakTime;
            int subsequence;
            int activityId;
            int scheduleId;
            CheckInOutButtonColor checkInColor;
            CheckInOutButtonColor checkOutColor;
            id = cursor.getInt(0);
            amount = cursor.getFloat(1);
            comments = cursor.getString(2);
            endTime = cursor.getInt(3);
            startTime = cursor.getInt(4);
            flatTime = cursor.getInt(5);
            breakTime = cursor.getInt(6);
            subsequence = cursor.getInt(7);
            activityId = cursor.getInt(8);
            scheduleId = cursor.getInt(9);
            // The stored integer is used as an index into the enum's values, so a stored number
            // outside the enum's range throws ArrayIndexOutOfBoundsException during the upgrade.
            checkInColor = CheckInOutButtonColor.values()[cursor.getInt(10)];
            checkOutColor = CheckInOutButtonColor.values()[cursor.getInt(11)];
            ret.add(new TimeSheet(id,
                    amount,
                    comments,
                    endTime,
                    startTime,
                    flatTime,
                    breakTime,
                    subsequence,
                    activityId,
                    scheduleId,
                    checkInColor,
                    checkOutColor));

        }

        cursor.close();

        return ret;
    }

    /**
     * Builds one template per entry of the default template names. Each index first inserts a
     * schedule and a template whose subsequence is the index, then adds its own timesheets and
     * sometimes new activities. It reads activity ids kept in fields by insertDefaults, so it must
     * run after that method; indexes above 15 get offset 480 and no timesheets.
     */
    private void insertTemplates(SQLiteDatabase database) {
        Schedule schedule;
        MyTemplate myTemplate;
        int scheduleId;
        OvertimeActivity overtimeActivity;
        // Carries the previous index's offset for indexes 7 and 8. Traced: index 6 sets 0, index 7
        // copies 0, index 8 copies 0 from index 7.
        int preScheduleOffset = 0;
        // The branch count is fixed at 16 indexes; an array with fewer names simply stops earlier,
        // and extra names fall into the last else.
        String[] templates = context.getResources().getStringArray(R.array.DEFAULT_TEMPLATE_NAMES);
        for (int i = 0; i < templates.length; i++) {
            String name = templates[i];
            int scheduleOffset;
            // The timesheet is built with a placeholder activity id of 3 and the activity is
            // inserted next; setActivityId then swaps in the real generated id before the
            // timesheet is written.
            if (i == 0) {
                // template short day
                scheduleOffset = 0;
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);
                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                -1,
                                -1,
                                1200,
                                -1,
                                0,
                                3,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                // In the argument order insertActivity uses when rebuilding an activity, 1200 is
                // the offset and 3 the subsequence.
                overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                        this.context.getString(R.string.DEFAULT_ACTIVITY_TEMPLATE_1),
                        0,
                        0,
                        true,
                        true,
                        true,
                        1200,
                        false,
                        false,
                        3,
                        true,
                        false,
                        false,
                        1));
                timeSheet.setActivityId(overtimeActivity.getId());
                insertTimesheet(database, timeSheet);
            } else if (i == 1) {
                // template work at client
                // work at office
                scheduleOffset = 480;
                // The timesheet uses the in-office activity; the at-work activity inserted below
                // is not attached to this template's timesheet. Its values 17 * 60 = 1020 and 480
                // are minute counts, 17:00 and 8:00.
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);
                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                17 * 60,
                                480,
                                -1,
                                60,
                                0,
                                inOfficeActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                // This constructor takes three extra values after the first fifteen, among them
                // AmountStyle.HOURLY, so the activity stores an hourly amount style.
                overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                        this.context.getString(R.string.DEFAULT_ACTIVITY_AT_WORK),
                        0,
                        0,
                        true,
                        false,
                        true,
                        480,
                        false,
                        false,
                        0,
                        true,
                        false,
                        false,
                        1,
                        -1,
                        AmountStyle.HOURLY,
                        60));
                // The generated id is kept for templates 3 and 4 and also saved as the fast
                // check-in activity preference.
                atWorkActivityId = overtimeActivity.getId();
                insertTimesheet(database, timeSheet);

                // we want to select work from client as favorite activity
                PreferenceManager.getInstance(context).setFastCheckInActivity(atWorkActivityId);

            } else if (i == 2) {
                // template office home office

                scheduleOffset = 480;
                // Two timesheets share this schedule, one with 720 and 450 minutes (12:00, 7:30)
                // and one with 1020 and 780 minutes (17:00, 13:00), both for the in-office
                // activity.
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);
                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                12 * 60,
                                7 * 60 + 30,
                                -1,
                                15,
                                0,
                                inOfficeActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);
                timeSheet =
                        new TimeSheet(0,
                                "",
                                17 * 60,
                                13 * 60,
                                -1,
                                15,
                                0,
                                inOfficeActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);

            } else if (i == 3) {
                // working two days at home office template

                scheduleOffset = 480;
                // Two timesheets for the at-work activity, 720 with 480 and 1020 with 780 minutes,
                // leaving the 480 to 780 gap between them.
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                12 * 60,
                                8 * 60,
                                -1,
                                -1,
                                0,
                                atWorkActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);
                timeSheet =
                        new TimeSheet(0,
                                "",
                                17 * 60,
                                13 * 60,
                                -1,
                                -1,
                                0,
                                atWorkActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);
            } else if (i == 4) {
                // working two days at home office template

                scheduleOffset = 480;
                // Four at-work timesheets: 540 and 450, 720 and 555, 900 and 780, 1020 and 915
                // minutes, each pair being hours times 60 plus minutes.
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);
                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                9 * 60,
                                7 * 60 + 30,
                                -1,
                                -1,
                                0,
                                atWorkActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);
                timeSheet =
                        new TimeSheet(0,
                                "",
                                12 * 60,
                                9 * 60 + 15,
                                -1,
                                -1,
                                0,
                                atWorkActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);
                timeSheet =
                        new TimeSheet(0,
                                "",
                                15 * 60,
                                13 * 60,
                                -1,
                                -1,
                                0,
                                atWorkActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);
                timeSheet =
                        new TimeSheet(0,
                                "",
                                17 * 60,
                                15 * 60 + 15,
                                -1,
                                -1,
                                0,
                                atWorkActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);

            } else if (i == 5) {
                scheduleOffset = 480;
                // The timesheet is created with activity -1 and receives the id of the shift
                // activity inserted next, just before it is written.
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                23 * 60,
                                14 * 60,
                                -1,
                                60,
                                0,
                                -1,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                // This call has no leading 1 and takes the title as first argument, a different
                // constructor from the other inserts.
                overtimeActivity = insertActivity(database, new OvertimeActivity(
                        context.getString(R.string.DEFAULT_ACTIVITY_SHIFT_1),
                        0,
                        0,
                        true,
                        false,
                        true,
                        480,
                        false,
                        false,
                        0,
                        true,
                        true,
                        false,
                        1));
                timeSheet.setActivityId(overtimeActivity.getId());

                insertTimesheet(database, timeSheet);
            } else if (i == 6) {

                scheduleOffset = 0;
                // Single timesheet of 1320 and 1200 minutes (22:00, 20:00) attached to the
                // own-account activity.
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                22 * 60,
                                20 * 60,
                                -1,
                                -1,
                                0,
                                template7ActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);
            } else if (i == 7) {
                // keeps the offset of the previous template
                scheduleOffset = preScheduleOffset;
                // Uses the offset of template 6, which is 0, instead of a fixed value.
                schedule = new Schedule(preScheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                -1,
                                -1,
                                480,
                                -1,
                                0,
                                -1,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                // As in template 0, the placeholder activity -1 is replaced by the generated id
                // before insert; by insertActivity's rebuild order, 480 is the offset and 6 the
                // subsequence.
                overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                        this.context.getString(R.string.DEFAULT_ACTIVITY_TEMPLATE_2),
                        0,
                        0,
                        true,
                        true,
                        true,
                        480,
                        false,
                        true,
                        6,
                        true,
                        false,
                        false,
                        1));

                timeSheet.setActivityId(overtimeActivity.getId());
                insertTimesheet(database, timeSheet);
            } else if (i == 8) {

                // keeps the offset of the previous template
                scheduleOffset = preScheduleOffset;
                // Uses the offset carried from template 7, which itself took 0 from template 6.
                schedule = new Schedule(preScheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);
                // add activity overtime paid and time sheet
                overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                        this.context.getString(R.string.DEFAULT_ACTIVITY_TEMPLATE_3),
                        0,
                        0,
                        true,
                        true,
                        true,
                        1 * 24 * 60 + 16 * 60,
                        true,
                        true,
                        9,
                        true,
                        false,
                        false,
                        1));

                // 1 * 24 * 60 + 16 * 60 = 1440 + 960 = 2400 minutes, the same value used by the
                // weekly offset activity and template 14.
                overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                        this.context.getString(R.string.DEFAULT_ACTIVITY_TEMPLATE_4),
                        0,
                        0,
                        true,
                        true,
                        true,
                        1 * 24 * 60 + 16 * 60,
                        true,
                        true,
                        9,
                        true,
                        false,
                        false,
                        1));

                // The id of the second activity is saved as the reset overtime balance preference.
                if (overtimeActivity != null) {
                    // we want to set this as reset ovetrtime balance activity
                    PreferenceManager.getInstance(context).setResetOvertimeBalanceActivityId(
                            overtimeActivity.getId());

                }
                // The timesheet references the second activity and carries 2400 as one of its
                // minute values.
                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                -1,
                                -1,
                                1 * 24 * 60 + 16 * 60,
                                -1,
                                0,
                                overtimeActivity.getId(),
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);
            } else if (i == 9) {

                // Templates 9, 10 and 11 use offset 420 and one timesheet of 1080 or 1020 and 540
                // minutes with a 60 value; only the activity differs.
                scheduleOffset = 420;
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                18 * 60,
                                9 * 60,
                                -1,
                                60,
                                0,
                                inOfficeActivityId,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);

            } else if (i == 10) {

                scheduleOffset = 420;
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                // Uses the 1.5x overtime activity id kept by insertDefaults.
                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                17 * 60,
                                9 * 60,
                                -1,
                                60,
                                0,
                                overtimePaid1x5Activity,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);

            } else if (i == 11) {

                scheduleOffset = 420;
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                // Uses the 2x overtime activity id kept by insertDefaults.
                TimeSheet timeSheet =
                        new TimeSheet(0,
                                "",
                                17 * 60,
                                9 * 60,
                                -1,
                                60,
                                0,
                                overtimePaid2x0Activity,
                                scheduleId,
                                CheckInOutButtonColor.GREY,
                                CheckInOutButtonColor.GREY);
                insertTimesheet(database, timeSheet);

            } else if (i == 12) {

                scheduleOffset = 480;
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                // The 2012 vacation activity is found by its title, not by a kept id; if no row
                // matches, the template is left without a timesheet.
                String cond = "activity_title=?";

                // The first row ordered by subsequence is used; the loop breaks after it.
                Cursor cursor = database.query("activity_table", null, cond,
                        new String[] {context.getString(R.string.DEFAULT_ACTIVITY_VACATION_2012)}, null, null,
                        "subsequence");
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String title = cursor.getString(1);
                    float allowance = cursor.getFloat(2);
                    float amount = cursor.getFloat(3);
                    boolean estimatedMode = cursor.getInt(4) == 1;
                    boolean flatMode = cursor.getInt(5) == 1;
                    boolean isEnable = cursor.getInt(6) == 1;
                    // Column 7 is skipped here and hourlyRate is read from column 15, with the
                    // amount style ordinal from column 16.
                    boolean showAmount = cursor.getInt(8) == 1;
                    boolean defalut = cursor.getInt(9) == 1;
                    int offset = cursor.getInt(10);
                    boolean isBreakHoursCalcAsFlatHours = cursor.getInt(11) == 1;
                    boolean isOnAccount = cursor.getInt(12) == 1;
                    int subsequence = cursor.getInt(13);
                    boolean isOvertimeReduce = cursor.getInt(14) == 1;

                    float hourlyRate = cursor.getFloat(15);
                    // A stored style number outside the enum's range throws
                    // ArrayIndexOutOfBoundsException.
                    AmountStyle amountStyle = AmountStyle.values()[cursor.getInt(16)];

                    // The object is rebuilt only to take its id for the timesheet; nothing else
                    // from it is stored.
                    OvertimeActivity activity = new OvertimeActivity(id,
                            title,
                            allowance,
                            amount,
                            estimatedMode,
                            showAmount,
                            defalut,
                            offset,
                            isBreakHoursCalcAsFlatHours,
                            isOnAccount,
                            subsequence,
                            isOvertimeReduce,
                            flatMode,
                            isEnable,
                            1,
                            hourlyRate,
                            amountStyle,
                            60);
                    TimeSheet timeSheet =
                            new TimeSheet(0,
                                    "",
                                    -1,
                                    -1,
                                    480,
                                    -1,
                                    0,
                                    activity.getId(),
                                    scheduleId,
                                    CheckInOutButtonColor.GREY,
                                    CheckInOutButtonColor.GREY);
                    insertTimesheet(database, timeSheet);

                    break;
                }
                cursor.close();

            } else if (i == 13) {
                scheduleOffset = 480;
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                String cond = "activity_title=?";

                // Looks up the activity with the hourly-pay title inserted near the end of
                // insertDefaults, again taking only the first match.
                Cursor cursor = database.query("activity_table", null, cond, new String[] {context
                        .getString(R.string.DEFAULT_ACTIVITY_WORK_INCL_HOURLY_PAY)}, null, null, "subsequence");
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String title = cursor.getString(1);
                    float allowance = cursor.getFloat(2);
                    float amount = cursor.getFloat(3);
                    boolean estimatedMode = cursor.getInt(4) == 1;
                    boolean flatMode = cursor.getInt(5) == 1;
                    boolean isEnable = cursor.getInt(6) == 1;
                    boolean showAmount = cursor.getInt(8) == 1;
                    boolean defalut = cursor.getInt(9) == 1;
                    int offset = cursor.getInt(10);
                    boolean isBreakHoursCalcAsFlatHours = cursor.getInt(11) == 1;
                    boolean isOnAccount = cursor.getInt(12) == 1;
                    int subsequence = cursor.getInt(13);
                    boolean isOvertimeReduce = cursor.getInt(14) == 1;

                    float hourlyRate = cursor.getFloat(15);
                    AmountStyle amountStyle = AmountStyle.values()[cursor.getInt(16)];

                    OvertimeActivity activity = new OvertimeActivity(id,
                            title,
                            allowance,
                            amount,
                            estimatedMode,
                            showAmount,
                            defalut,
                            offset,
                            isBreakHoursCalcAsFlatHours,
                            isOnAccount,
                            subsequence,
                            isOvertimeReduce,
                            flatMode,
                            isEnable,
                            1,
                            hourlyRate,
                            amountStyle,
                            60);
                    // Unlike the other seeded timesheets, this one starts with 80 and carries
                    // 1080, 540 and 480 minutes.
                    TimeSheet timeSheet =
                            new TimeSheet(80,
                                    "",
                                    18 * 60,
                                    9 * 60,
                                    8 * 60,
                                    60,
                                    0,
                                    activity.getId(),
                                    scheduleId,
                                    CheckInOutButtonColor.GREY,
                                    CheckInOutButtonColor.GREY);
                    insertTimesheet(database, timeSheet);

                    break;
                }
                cursor.close();
            } else if (i == 14) {
                // Offset 2400 is also passed as the timesheet's value below through
                // scheduleOffset, so both stay equal if one is changed.
                scheduleOffset = 2400;
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                String cond = "activity_title=?";

                // First lookup: the weekly offset activity by title; the same cond string serves
                // both lookups because both match activity_title.
                Cursor cursor = database.query("activity_table", null, cond, new String[] {context
                        .getString(R.string.DEFAULT_ACTIVITY_WEEKLY_OFFSET)}, null, null, "subsequence");
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String title = cursor.getString(1);
                    float allowance = cursor.getFloat(2);
                    float amount = cursor.getFloat(3);
                    boolean estimatedMode = cursor.getInt(4) == 1;
                    boolean flatMode = cursor.getInt(5) == 1;
                    boolean isEnable = cursor.getInt(6) == 1;
                    boolean showAmount = cursor.getInt(8) == 1;
                    boolean defalut = cursor.getInt(9) == 1;
                    int offset = cursor.getInt(10);
                    boolean isBreakHoursCalcAsFlatHours = cursor.getInt(11) == 1;
                    boolean isOnAccount = cursor.getInt(12) == 1;
                    int subsequence = cursor.getInt(13);
                    boolean isOvertimeReduce = cursor.getInt(14) == 1;

                    float hourlyRate = cursor.getFloat(15);
                    AmountStyle amountStyle = AmountStyle.values()[cursor.getInt(16)];

                    OvertimeActivity activity = new OvertimeActivity(id,
                            title,
                            allowance,
                            amount,
                            estimatedMode,
                            showAmount,
                            defalut,
                            offset,
                            isBreakHoursCalcAsFlatHours,
                            isOnAccount,
                            subsequence,
                            isOvertimeReduce,
                            flatMode,
                            isEnable,
                            1,
                            hourlyRate,
                            amountStyle,
                            60);
                    TimeSheet timeSheet =
                            new TimeSheet(0,
                                    "",
                                    -1,
                                    -1,
                                    scheduleOffset,
                                    -1,
                                    0,
                                    activity.getId(),
                                    scheduleId,
                                    CheckInOutButtonColor.GREY,
                                    CheckInOutButtonColor.GREY);
                    insertTimesheet(database, timeSheet);

                    break;
                }
                // The first cursor is closed before the second query reuses the variable.
                cursor.close();
                // Second lookup adds an in-office timesheet of 1020 and 480 minutes to the same
                // schedule, so this template holds two timesheets.
                cursor = database.query("activity_table", null, cond, new String[] {context
                        .getString(R.string.DEFAULT_ACTIVITY_IN_OFFICE)}, null, null, "subsequence");

                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String title = cursor.getString(1);
                    float allowance = cursor.getFloat(2);
                    float amount = cursor.getFloat(3);
                    boolean estimatedMode = cursor.getInt(4) == 1;
                    boolean flatMode = cursor.getInt(5) == 1;
                    boolean isEnable = cursor.getInt(6) == 1;
                    boolean showAmount = cursor.getInt(8) == 1;
                    boolean defalut = cursor.getInt(9) == 1;
                    int offset = cursor.getInt(10);
                    boolean isBreakHoursCalcAsFlatHours = cursor.getInt(11) == 1;
                    boolean isOnAccount = cursor.getInt(12) == 1;
                    int subsequence = cursor.getInt(13);
                    boolean isOvertimeReduce = cursor.getInt(14) == 1;

                    float hourlyRate = cursor.getFloat(15);
                    AmountStyle amountStyle = AmountStyle.values()[cursor.getInt(16)];

                    OvertimeActivity activity = new OvertimeActivity(id,
                            title,
                            allowance,
                            amount,
                            estimatedMode,
                            showAmount,
                            defalut,
                            offset,
                            isBreakHoursCalcAsFlatHours,
                            isOnAccount,
                            subsequence,
                            isOvertimeReduce,
                            flatMode,
                            isEnable,
                            1,
                            hourlyRate,
                            amountStyle,
                            60);
                    TimeSheet timeSheet =
                            new TimeSheet(0,
                                    "",
                                    17 * 60,
                                    8 * 60,
                                    -1,
                                    60,
                                    0,
                                    activity.getId(),
                                    scheduleId,
                                    CheckInOutButtonColor.GREY,
                                    CheckInOutButtonColor.GREY);
                    insertTimesheet(database, timeSheet);

                    break;
                }
                cursor.close();
            } else if (i == 15) {
                // Offset 0 with a single in-office timesheet of 1020 and 480 minutes, found by
                // title rather than through inOfficeActivityId.
                scheduleOffset = 0;
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

                String cond = "activity_title=?";

                Cursor cursor = database.query("activity_table", null, cond, new String[] {context
                        .getString(R.string.DEFAULT_ACTIVITY_IN_OFFICE)}, null, null, "subsequence");
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String title = cursor.getString(1);
                    float allowance = cursor.getFloat(2);
                    float amount = cursor.getFloat(3);
                    boolean estimatedMode = cursor.getInt(4) == 1;
                    boolean flatMode = cursor.getInt(5) == 1;
                    boolean isEnable = cursor.getInt(6) == 1;
                    boolean showAmount = cursor.getInt(8) == 1;
                    boolean defalut = cursor.getInt(9) == 1;
                    int offset = cursor.getInt(10);
                    boolean isBreakHoursCalcAsFlatHours = cursor.getInt(11) == 1;
                    boolean isOnAccount = cursor.getInt(12) == 1;
                    int subsequence = cursor.getInt(13);
                    boolean isOvertimeReduce = cursor.getInt(14) == 1;

                    float hourlyRate = cursor.getFloat(15);
                    AmountStyle amountStyle = AmountStyle.values()[cursor.getInt(16)];

                    OvertimeActivity activity = new OvertimeActivity(id,
                            title,
                            allowance,
                            amount,
                            estimatedMode,
                            showAmount,
                            defalut,
                            offset,
                            isBreakHoursCalcAsFlatHours,
                            isOnAccount,
                            subsequence,
                            isOvertimeReduce,
                            flatMode,
                            isEnable,
                            1,
                            hourlyRate,
                            amountStyle,
                            60);
                    TimeSheet timeSheet =
                            new TimeSheet(0,
                                    "",
                                    17 * 60,
                                    8 * 60,
                                    -1,
                                    60,
                                    0,
                                    activity.getId(),
                                    scheduleId,
                                    CheckInOutButtonColor.GREY,
                                    CheckInOutButtonColor.GREY);
                    insertTimesheet(database, timeSheet);

                    break;
                }
                cursor.close();
            } else {
                // Any index above 15 gets only a schedule with offset 480 and a template, with no
                // timesheets.
                scheduleOffset = 480;
                schedule = new Schedule(scheduleOffset, -1);
                // insert into scheduler table
                scheduleId = insertSchedule(database, schedule).getId();
                // insert into template table
                myTemplate = new MyTemplate(i, name, scheduleId);
                insertMyTemplate(database, myTemplate);

            }
            // Saved after every branch, so the next index can copy it.
            preScheduleOffset = scheduleOffset;
        }
    }

    // inserting the default activities, the settings and the default templates
    private void insertDefaults(SQLiteDatabase database) {
        // Order matters: activities first, since several ids are kept in fields or preferences and
        // used by insertTemplates, then the settings row, then the templates.
        OvertimeActivity overtimeActivity = null;

        // inserting activities
        overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_IN_OFFICE),
                0,
                0,
                true,
                false,
                true,
                480,
                false,
                false,
                0,
                true,
                true,
                false,
                1));
        // The first inserted activity; its id is reused by template branches 1, 2 and 9.
        inOfficeActivityId = overtimeActivity.getId();
        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_EDUCATION),
                0,
                0,
                true,
                false,
                true,
                480,
                false,
                false,
                0,
                true,
                true,
                false,
                1));
        // By insertActivity's rebuild order, the subsequence values in these calls are 0, 0, 1, 4
        // and 2.
        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_WORK_FROM_HOME),
                0,
                0,
                true,
                false,
                true,
                480,
                false,
                false,
                1,
                true,
                true,
                false,
                1));
        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_COMPANY_HOLIDAY),
                0,
                0,
                true,
                true,
                true,
                480,
                false,
                false,
                4,
                true,
                false,
                false,
                1));
        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_TRAVEL),
                0,
                0,
                true,
                true,
                true,
                480,
                false,
                false,
                2,
                true,
                false,
                false,
                1));

        overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_OWN_ACCOUNT),
                0,
                0,
                false,
                false,
                true,
                480,
                false,
                false,
                2,
                true,
                false,
                true,
                1));
        // Kept for template 6.
        template7ActivityId = overtimeActivity.getId();

        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_UNPAID_LEAVE),
                0,
                0,
                false,
                false,
                true,
                480,
                false,
                false,
                10,
                true,
                true,
                false,
                1));
        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_COMPENSATION),
                0,
                0,
                false,
                true,
                true,
                480,
                false,
                false,
                11,
                true,
                false,
                false,
                1));
        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_OVERTIME_PAID),
                0,
                0,
                true,
                true,
                true,
                480,
                false,
                true,
                8,
                true,
                false,
                false,
                1));
        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_FLEXITIME_BURNED),
                0,
                0,
                false,
                true,
                true,
                480,
                false,
                false,
                5,
                true,
                false,
                false,
                1));

        // Vacation and holiday activities get an allowance of 9600; insertActivity also stores it
        // divided by the day rate preference in activity_allowance.
        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_VACATION_2011),
                9600,
                0,
                true,
                true,
                true,
                480,
                false,
                false,
                13,
                true,
                false,
                false,
                1));

        // The 2012 vacation id is saved as the allowance activity preference; template 12 finds
        // the same row again by title.
        overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_VACATION_2012),
                9600,
                0,
                true,
                true,
                true,
                480,
                false,
                false,
                14,
                true,
                false,
                false,
                1));
        // save the id of Vacation 2012 activity
        PreferenceManager.getInstance(context).setAllowanceActivityId(overtimeActivity.getId());

        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_HOLIDAY_2011),
                9600,
                0,
                true,
                true,
                true,
                480,
                false,
                false,
                15,
                true,
                false,
                false,
                1));

        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_HOLIDAY_2012),
                9600,
                0,
                true,
                true,
                true,
                480,
                false,
                false,
                16,
                true,
                false,
                false,
                1));

        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_OUT_SICK),
                0,
                0,
                true,
                true,
                true,
                480,
                false,
                false,
                12,
                true,
                false,
                false,
                1));

        // Created with the extended constructor, with 1.5f where the shorter calls pass 1, HOURLY
        // style and -1 in the next slot.
        overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_OVERTIME_PAID1_5),
                0,
                0,
                true,
                false,
                true,
                480,
                false,
                false,
                7,
                true,
                true,
                false,
                1.5f,
                -1,
                AmountStyle.HOURLY,
                60));
        // Kept for template 10; the 2x id below is kept for template 11.
        overtimePaid1x5Activity = overtimeActivity.getId();

        overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_OVERTIME_PAID2X),
                0,
                0,
                true,
                false,
                true,
                480,
                false,
                false,
                7,
                true,
                true,
                false,
                2,
                -1,
                AmountStyle.HOURLY,
                60));
        overtimePaid2x0Activity = overtimeActivity.getId();

        // Built first and given AmountStyle.HOURLY through its setter before insert, because the
        // fifteen-argument constructor takes no style. The returned object is not kept; template
        // 13 finds this activity by title.
        overtimeActivity = new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_WORK_INCL_HOURLY_PAY),
                0,
                10,
                true,
                false,
                true,
                480,
                false,
                true,
                7,
                true,
                true,
                false,
                1);
        overtimeActivity.setAmountStyle(AmountStyle.HOURLY);
        insertActivity(database, overtimeActivity);

        // The bonus hours id is saved as the bonus calculation preference.
        overtimeActivity = insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_BONUS_HOURS),
                0,
                0,
                true,
                true,
                true,
                480,
                false,
                true,
                7,
                true,
                false,
                false,
                1));
        // save the id of bonus activity

        PreferenceManager.getInstance(context).setBonusCalcActivityId(overtimeActivity.getId());

        // set weekly offset id
        weeklyOffsetActivityId = overtimeActivity.getId();
        // By insertActivity's rebuild order the offset is 2400, matching template 14, which finds
        // this activity by its title.
        insertActivity(database, new OvertimeActivity(1,
                this.context.getString(R.string.DEFAULT_ACTIVITY_WEEKLY_OFFSET),
                0,
                0,
                false,
                true,
                true,
                2400,
                false,
                true,
                7,
                true,
                false,
                false,
                1));

        // inserting settings
        Settings settings = new Settings(1, "MyOverTimeSettings");
        // The single settings row is written with id 1 explicitly instead of an autoincremented
        // id.
        ContentValues values = new ContentValues();
        values.put("id", settings.getId());
        values.put("settings_name", settings.getName());
        database.insert("settings_table", null, values);

        // Runs last so every activity referenced by id or by title in the templates already
        // exists.
        insertTemplates(database);
    }

    /**
     * No id is written, so SQLite assigns one. Neither color column is written and the table
     * declares no default for them, so they stay NULL; time_sheet_amount_manual takes its default
     * 0.
     */
    private void insertTimesheet(SQLiteDatabase database, TimeSheet timeSheet) {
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
        database.insert("timesheets_table", null, values);
    }

    /**
     * Inserts one activity row, then reads back the row with the highest id and rebuilds it so
     * callers get the generated id.
     */
    private OvertimeActivity insertActivity(SQLiteDatabase database, OvertimeActivity activity) {
        ContentValues values = new ContentValues();
        values.put("activity_title", activity.getTitle());
        values.put("allowance", activity.getAllowance());
        values.put("amount", activity.getAmount());
        // Booleans are stored as 1 or 0, the same encoding the readers in insertTemplates test
        // with == 1.
        values.put("estimated_mode", activity.isEstimateMode() ? 1 : 0);
        values.put("flat_mode", activity.isFlatMode() ? 1 : 0);
        values.put("isenable", activity.isEnable() ? 1 : 0);
        values.put("offset_value", activity.getOffsetValue());
        values.put("override_reduce", activity.isOvertimeReduce() ? 1 : 0);
        values.put("show_amount", activity.isShowAmount() ? 1 : 0);
        values.put("subsequence", activity.getSubsequence());
        values.put("use_default", activity.isUserDefault() ? 1 : 0);
        values.put("break_flat_hours", activity.isBreakFlatHours() ? 1 : 0);
        values.put("own_account", activity.isOwnAccount() ? 1 : 0);
        values.put("hourly_rate", activity.getHourlyRate());
        // The ordinal of the amount style is stored, so reordering the enum constants changes the
        // meaning of existing rows.
        values.put("amount_style", activity.getAmountStyle().ordinal());
        // allowance converted into days
        values.put("activity_allowance",
                (int) (activity.getAllowance() / PreferenceManager.getInstance(context).getFormulaDayRate()));
        database.insert("activity_table", null, values);
        OvertimeActivity overtimeActivity = null;
        // get the last inserted activity
        String query = "SELECT * FROM activity_table WHERE id = (SELECT MAX(id) FROM activity_table)";
        Cursor cursor = database.rawQuery(query, null);
        // Only columns 0 to 14 are read back; the hourly rate comes from column 7 here, while the
        // template lookups read it from column 15.
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String title = cursor.getString(1);
            float allowance = cursor.getFloat(2);
            int amount = cursor.getInt(3);
            boolean estimatedMode = cursor.getInt(4) == 1;
            boolean flatMode = cursor.getInt(5) == 1;
            boolean isEnable = cursor.getInt(6) == 1;
            float hourlyRate = cursor.getFloat(7);
            boolean showAmount = cursor.getInt(8) == 1;
            boolean defalut = cursor.getInt(9) == 1;
            int offset = cursor.getInt(10);
            boolean isBreakHoursCalcAsFlatHours = cursor.getInt(11) == 1;
            boolean isOnAccount = cursor.getInt(12) == 1;
            int subsequence = cursor.getInt(13);
            boolean isOvertimeReduce = cursor.getInt(14) == 1;

            overtimeActivity = new OvertimeActivity(id,
                    title,
                    allowance,
                    amount,
                    estimatedMode,
                    showAmount,
                    defalut,
                    offset,
                    isBreakHoursCalcAsFlatHours,
                    isOnAccount,
                    subsequence,
                    isOvertimeReduce,
                    flatMode,
                    isEnable,
                    hourlyRate);
        }
        // Returns null only when the query finds no row; callers such as insertDefaults call getId
        // on the result directly.
        cursor.close();
        return overtimeActivity;
    }

    /**
     * The id is left to the table's autoincrement; callers do not need the generated id, since the
     * template is linked only through schedule_id.
     */
    private void insertMyTemplate(SQLiteDatabase database, MyTemplate myTemplate) {
        ContentValues values = new ContentValues();
        values.put("subsequence", myTemplate.getSubSequence());
        values.put("template_name", myTemplate.getName());
        values.put("schedule_id", myTemplate.getScheduleId());
        database.insert("my_template_table", null, values);

    }

    /**
     * The schedule is read back by highest id, like insertActivity. Column 3, working_day_item_id,
     * exists only from version 9 on, so -1 is used when it is missing. It returns null if
     * nothing is found.
     */
    private Schedule insertSchedule(SQLiteDatabase database, Schedule schedule) {
        Schedule retSchedule = null;
        ContentValues values = new ContentValues();
        values.put("offset", schedule.getOffset());
        values.put("schedule_date", schedule.getScheduleDate());
        // Only offset and date are written; working_day_item_id takes its default -1 where the
        // column exists.
        database.insert("schedule_table", null, values);

        // get the last inserted schedule
        String query = "SELECT * FROM schedule_table WHERE id = (SELECT MAX(id) FROM schedule_table)";
        Cursor cursor = database.rawQuery(query, null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            int offset = cursor.getInt(1);
            long scheduleDate = cursor.getLong(2);
            int working_day_item_id = cursor.getColumnCount() > 3 ? cursor.getInt(3) : -1;
            retSchedule = new Schedule(id, offset, scheduleDate, working_day_item_id);
        }
        cursor.close();

        return retSchedule;

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Replaces the helper's database file with the file at dbPath. Returns false without touching
     * anything when that path does not exist; exceptions from opening the streams or copying
     * propagate as IOException.
     */
    public boolean importDatabase(String dbPath) throws IOException {
        // Close the SQLiteOpenHelper so it will commit the created empty
        // database to internal storage.
        close();
        File newDb = new File(dbPath);
        // The target path is derived from the name given to the constructor, so it is the same
        // file onCreate and onUpgrade work on.
        File oldDb = context.getDatabasePath(getDatabaseName());
        if (newDb.exists()) {
            // The copy overwrites the helper's database file byte for byte. Both streams are handed
            // to Util.copyFile.
            Util.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
            // Access the copied database so SQLiteHelper will cache it and mark
            // it as created.
            getWritableDatabase().close();
            // If the copied file stores a lower version than versionNum, this open runs onUpgrade
            // on it; with the same version no callback runs.
            return true;
        }
        return false;
    }
}
