/*
 * Creates and migrates the table of seven weekday settings, each row linking a day to two rows of
 * the condition table. A fresh database gets the table plus default rows. An upgrade from before
 * version 9 builds the table and fills it from values kept in preferences. An upgrade from exactly
 * version 9 only adds the balance column. Seeding runs ConditionDao and WorkingDayDao on the
 * handle being created or upgraded, inserting two placeholder conditions first so their generated
 * ids can go into the day row.
 */
package com.drarodex.myworktime.database.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.database.DataBaseConstants;
import com.drarodex.myworktime.database.dao.ConditionDao;
import com.drarodex.myworktime.database.dao.WorkingDayDao;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.PreferenceManager;

public class WorkingDayItemTable {

    public static final String TABLE_NAME = "set_working_days_table";

    public static class WorkingDayItemColumns implements DataBaseConstants {
        public static final String SHOW_DAYS = "show_days";
        public static final String CONDITION1 = "condition_one";
        public static final String CONDITION2 = "condition_two";
        public static final String ADD_TO_BALANCE = "add_to_balance";
    }

    public static void onCreate(SQLiteDatabase dataBase) {
        dataBase.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + WorkingDayItemColumns.SHOW_DAYS + " integer,"
                + "offset integer,"
                + "break_time integer,"
                + WorkingDayItemColumns.CONDITION1 + " integer,"
                + WorkingDayItemColumns.CONDITION2 + " integer,"
                + WorkingDayItemColumns.ADD_TO_BALANCE + " integer default 1"
                + ");");

        // Seeding runs within creation, so the DAOs write through the same handle rather than
        // opening the database again.
        addWorkingDayTable(dataBase);
    }

    public static void onUpgrade(SQLiteDatabase dataBase, int oldVersion, int newVersion) {
        if (oldVersion < 9) {
            dataBase.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + WorkingDayItemColumns.SHOW_DAYS + " integer,"
                    + "offset integer,"
                    + "break_time integer,"
                    + WorkingDayItemColumns.CONDITION1 + " integer,"
                    + WorkingDayItemColumns.CONDITION2 + " integer,"
                    + WorkingDayItemColumns.ADD_TO_BALANCE + " integer default 1"
                    + ");");

            // Rather than fixed defaults, migration carries over the per-day settings the app used
            // to keep in preferences, read through the application context.
            addUpdateWorkingDayTable(dataBase, MyOvertimeApplication.get());
        } else if (oldVersion == 9) {
            // A version 9 database already has this table but lacks the balance column; existing
            // rows receive 1, the same default the CREATE statement uses.
            dataBase.execSQL(" ALTER TABLE "+ WorkingDayItemTable.TABLE_NAME + " ADD COLUMN "+ WorkingDayItemColumns.ADD_TO_BALANCE + " INTEGER DEFAULT 1");
        }
    }

    /**
     * Seeds days 1 to 7 with offset 0 and break 60, hiding days 1 and 7. Each day points at two
     * fresh CONDITION_NONE conditions with factor 1.0 and no time or hour (-1).
     */
    private static void addWorkingDayTable(SQLiteDatabase dataBase) {
        ConditionDao conditionDao = new ConditionDao(dataBase);
        WorkingDayDao workingDayDao = new WorkingDayDao(dataBase);

        for (int i = 1; i <= 7; i++) {
            // days 1 and 7 are not shown by default
            boolean showDay = i != 1 && i != 7;

            Condition conditionOne = new Condition(-1, Condition.WorkingDayConditionType.CONDITION_NONE, -1, -1, 1.0F);
            // insert returns the new row id as a long, narrowed to int so it fits the day item's
            // condition reference.
            int condition1ID = (int) conditionDao.insert(conditionOne);
            Condition conditionTwo = new Condition(-1, Condition.WorkingDayConditionType.CONDITION_NONE, -1, -1, 1.0F);
            int condition2ID = (int) conditionDao.insert(conditionTwo);

            WorkingDayItem workingDayItem = new WorkingDayItem(i, showDay, 0, 60, condition1ID, condition2ID, true);
            workingDayDao.insertInitial(workingDayItem);
        }
    }

    /**
     * Same shape as addWorkingDayTable, but visibility, offset and break come from the three
     * preference arrays, which must each hold at least 7 entries.
     */
    public static void addUpdateWorkingDayTable(SQLiteDatabase dataBase, Context context) {
        ConditionDao conditionDao = new ConditionDao(dataBase);
        WorkingDayDao workingDayDao = new WorkingDayDao(dataBase);

        int[] showDays = PreferenceManager.getInstance(context).getDaysOffset();
        int[] breakTimes = PreferenceManager.getInstance(context).getDaysBreakTime();
        boolean[] daysBool_key = PreferenceManager.getInstance(context).getShowDaysBol();

        for (int i = 1; i <= 7; i++) {

            // preference arrays start one day later; day 1 maps to the last index
            int ip = i - 2;
            // Example: day 2 reads index 0 and day 7 reads index 5, while day 1 gives -1 and wraps
            // to 6.
            if (ip < 0) {
                ip = 6;
            }

            boolean showDay = daysBool_key[ip];
            int showDay1 = showDays[ip];
            int breakDay = breakTimes[ip];

            Condition conditionOne = new Condition(-1, Condition.WorkingDayConditionType.CONDITION_NONE, -1, -1, 1.0F);
            int condition1ID = (int) conditionDao.insert(conditionOne);
            Condition conditionTwo = new Condition(-1, Condition.WorkingDayConditionType.CONDITION_NONE, -1, -1, 1.0F);
            int condition2ID = (int) conditionDao.insert(conditionTwo);


            WorkingDayItem workingDayItem = new WorkingDayItem(i, showDay, showDay1, breakDay, condition1ID, condition2ID, true);
            workingDayDao.insertInitial(workingDayItem);
        }
    }
}
