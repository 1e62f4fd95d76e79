/*
 * Owns the SQL schema of activity_table and its migrations, working only through static methods on
 * a SQLiteDatabase passed in by the caller. onCrate builds the current table. onUpgrade reads the
 * old rows with a version-specific reader, drops and recreates the table for old versions, adds
 * newer columns with ALTER TABLE, and then inserts a default activity. The readers pick cursor
 * columns by position, so each depends on the column order of the schema version it reads.
 * Activity ids held in PreferenceManager are updated to match the rows written during a rebuild.
 */
package com.drarodex.myworktime.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.utils.PreferenceManager;

import java.util.ArrayList;

public class ActivityTable {

    public static final String TABLE_NAME = "activity_table";

    /**
     * Column names shared by the create and upgrade SQL and by the ContentValues writes;
     * ACTIVITY_ALLOWANCE_DAY maps to the column named activity_allowance.
     */
    public static class ActivityColumns {
        public static final String ID = "id";
        public static final String ACTIVITY_TITTLE = "activity_title";
        public static final String ALLOWANCE = "allowance";
        public static final String AMOUNT = "amount";
        public static final String ESTIMATED_MODE = "estimated_mode";
        public static final String BREAK_FLAT_HOURS = "break_flat_hours";
        public static final String OWN_ACCOUNT = "own_account";
        public static final String HOURLY_RATE = "hourly_rate";
        public static final String FLAT_MODE = "flat_mode";
        public static final String ISENABLE = "isenable";
        public static final String OFFSET_VALUE = "offset_value";
        public static final String OVERRIDE_REDUCE = "override_reduce";
        public static final String SHOW_AMOUNT = "show_amount";
        public static final String SUBSEQUENCE = "subsequence";
        public static final String USE_DEFAULT = "use_default";
        public static final String ACTIVITY_ALLOWANCE_DAY = "activity_allowance";
        public static final String AMOUNT_STYLE = "amount_style";
        public static final String DEFAULT_BREAK = "default_break";
    }

    /**
     * Creates the table in its current form, including amount_style and default_break, so a fresh
     * database needs none of the ALTER steps in onUpgrade. The table starts empty, since the
     * default activity is inserted only from onUpgrade.
     */
    public static void onCrate(SQLiteDatabase db, Context context, boolean fresh) {

        StringBuilder addon = new StringBuilder();
        // Yields "amount_style integer DEFAULT n," with n the ordinal of HOURLY; the trailing
        // comma separates it from default_break. Rows inserted without an amount style get HOURLY.
        addon.append(ActivityColumns.AMOUNT_STYLE).append(" integer").append(" DEFAULT ").append(OvertimeActivity.AmountStyle.HOURLY.ordinal()).append(",");

        // Column order matters because the readers in this class fetch values by index: 0 id, 1
        // title, 2 allowance, 3 amount, 4 estimated_mode, 5 break_flat_hours, 6 own_account, 7
        // hourly_rate, and so on through 15 activity_allowance.
        final String CREATE_ACTIVITY_TABLE =
                "create table " +
                    TABLE_NAME + " ( " +
                    ActivityColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    ActivityColumns.ACTIVITY_TITTLE     + " text,"      +
                    ActivityColumns.ALLOWANCE           + " REAL,"      +
                    ActivityColumns.AMOUNT              + " REAL,"      +
                    ActivityColumns.ESTIMATED_MODE      + " integer,"   +
                    ActivityColumns.BREAK_FLAT_HOURS    + " integer DEFAULT 1,"    +
                    ActivityColumns.OWN_ACCOUNT         + " integer DEFAULT 0,"    +
                    ActivityColumns.HOURLY_RATE         + " REAL DEFAULT 1,"    +
                    ActivityColumns.FLAT_MODE           + " integer,"   +
                    ActivityColumns.ISENABLE            + " integer,"   +
                    ActivityColumns.OFFSET_VALUE        + " integer,"   +
                    ActivityColumns.OVERRIDE_REDUCE     + " integer,"   +
                    ActivityColumns.SHOW_AMOUNT         + " integer,"   +
                    ActivityColumns.SUBSEQUENCE         + " integer,"   +
                    ActivityColumns.USE_DEFAULT         + " integer,"   +
                    ActivityColumns.ACTIVITY_ALLOWANCE_DAY + " REAL,"  +
                    addon +
                    ActivityColumns.DEFAULT_BREAK + " integer DEFAULT 60" +
                    "  " +
                ");";
        db.execSQL(CREATE_ACTIVITY_TABLE);
    }

    /**
     * Inserts one default activity with a localized title from resources and the HOURLY amount
     * style. The id 1 given to the constructor is not written, because insertActivity leaves id to
     * AUTOINCREMENT.
     */
    private static void insertDefaults(Context context, SQLiteDatabase db) {
        String user1 = context.getString(R.string.DEFAULT_ACTIVITY_WORK_INCL_HOURLY_PAY);
        OvertimeActivity workInclAndParitalDay = new OvertimeActivity(1, user1, 0.0f, 10.0f, true, false, true,
                8 * 60, false, true, 7, false,
                true, false, 2.0f);
        workInclAndParitalDay.setAmountStyle(OvertimeActivity.AmountStyle.HOURLY);
        insertActivity(context, db, workInclAndParitalDay);
    }

    /**
     * Each step is chosen only by oldVersion. For example, oldVersion 5 reads its rows with the V5
     * reader, rebuilds the table, reinserts the rows, adds default_break and then inserts the
     * default activity. oldVersion 7 only adds amount_style and default_break, and oldVersion 11
     * or higher only inserts the default activity. Every call adds that default row, whatever the
     * version.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {

        // Stays empty for versions 2 and 3, which have no reader here.
        ArrayList<OvertimeActivity> previousList = new ArrayList<OvertimeActivity>();
        // Old rows must be read before the DROP below, since the readers query the existing table.
        if(oldVersion <= 1) {
            previousList = getAllActivitiesV1(db);
        } else if(oldVersion == 4) {
            previousList = getAllActivitiesV4(db);
        } else if (oldVersion == 5) {
            previousList = getAllActivityV5(db);
        }

        if(oldVersion <= 5) {
            db.execSQL("DROP TABLE IF EXISTS " + ActivityTable.TABLE_NAME);
            // The rebuilt table has amount_style without a default and no default_break column;
            // default_break is added by the oldVersion < 11 step below, which every version up to
            // 5 also passes.
            final String CREATE_ACTIVITY_TABLE =
                    "create table " +
                            TABLE_NAME + " ( " +
                            ActivityColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                            ActivityColumns.ACTIVITY_TITTLE     + " text,"      +
                            ActivityColumns.ALLOWANCE           + " REAL,"      +
                            ActivityColumns.AMOUNT              + " REAL,"      +
                            ActivityColumns.ESTIMATED_MODE      + " integer,"   +
                            ActivityColumns.BREAK_FLAT_HOURS    + " integer DEFAULT 1,"    +
                            ActivityColumns.OWN_ACCOUNT         + " integer DEFAULT 0,"    +
                            ActivityColumns.HOURLY_RATE         + " REAL DEFAULT 1,"    +
                            ActivityColumns.FLAT_MODE           + " integer,"   +
                            ActivityColumns.ISENABLE            + " integer,"   +
                            ActivityColumns.OFFSET_VALUE        + " integer,"   +
                            ActivityColumns.OVERRIDE_REDUCE     + " integer,"   +
                            ActivityColumns.SHOW_AMOUNT         + " integer,"   +
                            ActivityColumns.SUBSEQUENCE         + " integer,"   +
                            ActivityColumns.USE_DEFAULT         + " integer,"   +
                            ActivityColumns.ACTIVITY_ALLOWANCE_DAY + " REAL,"  +
                            ActivityColumns.AMOUNT_STYLE        + " integer"    + " " +
                            ");";
            db.execSQL(CREATE_ACTIVITY_TABLE);

            PreferenceManager prefService = PreferenceManager.getInstance(context);
            // Read before reinserting so each migrated row can be compared with the fast check-in
            // id stored in preferences.
            int fastCheckInActivity = prefService.getFastCheckInActivityId();
            // Rows are reinserted with their old ids, so the ids held in preferences keep naming
            // the same activities.
            for(OvertimeActivity activity : previousList) {
                insertActivityVersionUpdate(db, activity, fastCheckInActivity, context);
            }
        } else if(oldVersion < 9) {
            StringBuilder addColumn = new StringBuilder();
            addColumn.append(" ALTER TABLE " ).append(TABLE_NAME).append(" ADD COLUMN ")
                    .append(ActivityColumns.AMOUNT_STYLE).append(" INTEGER DEFAULT ")
                    .append(OvertimeActivity.AmountStyle.HOURLY.ordinal());
            db.execSQL(addColumn.toString());
        }

        // Runs for every oldVersion below 11, including the tables rebuilt above; existing rows
        // get 60 as default_break.
        if(oldVersion < 11) {
            StringBuilder addColumn = new StringBuilder();
            addColumn.append(" ALTER TABLE " ).append(TABLE_NAME).append(" ADD COLUMN ")
                    .append(ActivityColumns.DEFAULT_BREAK).append(" INTEGER DEFAULT ")
                    .append("60");
            db.execSQL(addColumn.toString());
        }
        // Runs on every upgrade, so each upgrade adds one more default activity row.
        insertDefaults(context, db);
    }

    /**
     * Writes every column except id, then reads the newest row back and returns it as an
     * OvertimeActivity built from columns 0 to 14.
     */
    private static OvertimeActivity insertActivity(Context context, SQLiteDatabase db, OvertimeActivity activity) {
        ContentValues values = new ContentValues();
        values.put(ActivityColumns.ACTIVITY_TITTLE, activity.getTitle());
        values.put(ActivityColumns.ALLOWANCE, activity.getAllowance());
        values.put(ActivityColumns.AMOUNT, activity.getAmount());
        values.put(ActivityColumns.ESTIMATED_MODE, activity.isEstimateMode()?1:0);
        values.put(ActivityColumns.FLAT_MODE, activity.isFlatMode()?1:0);
        values.put(ActivityColumns.ISENABLE, activity.isEnable()?1:0);
        values.put(ActivityColumns.OFFSET_VALUE, activity.getOffsetValue());
        values.put(ActivityColumns.OVERRIDE_REDUCE, activity.isOvertimeReduce()?1:0);
        values.put(ActivityColumns.SHOW_AMOUNT, activity.isShowAmount()?1:0);
        values.put(ActivityColumns.SUBSEQUENCE, activity.getSubsequence());
        values.put(ActivityColumns.USE_DEFAULT, activity.isUserDefault()?1:0);
        values.put(ActivityColumns.BREAK_FLAT_HOURS, activity.isBreakFlatHours()?1:0);
        values.put(ActivityColumns.OWN_ACCOUNT, activity.isOwnAccount()?1:0);
        values.put(ActivityColumns.HOURLY_RATE, activity.getHourlyRate());
        values.put(ActivityColumns.AMOUNT_STYLE, activity.getAmountStyle().ordinal());
        // Stores the quotient truncated toward zero; for example, allowance 10.0 with a day rate
        // of 4 stores 2, not 2.5.
        values.put(ActivityColumns.ACTIVITY_ALLOWANCE_DAY, (int) (activity.getAllowance()/PreferenceManager.getInstance(context).getFormulaDayRate()));
        values.put(ActivityColumns.DEFAULT_BREAK, activity.getBreakDefault());
        db.insert(ActivityTable.TABLE_NAME, null, values);

        OvertimeActivity returnMe = null;
        // The row with the highest id is taken as the one just inserted, which relies on
        // AUTOINCREMENT ids only growing.
        String query = "SELECT * FROM " + ActivityTable.TABLE_NAME + " WHERE " + ActivityTable.ActivityColumns.ID + " = (SELECT MAX(id) FROM " + ActivityTable.TABLE_NAME+ ")";
        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            int iid = cursor.getInt(0);
            String addactivityTitle = cursor.getString(1);
            float addallowance = cursor.getFloat(2);
            // Read by position: index 5 is break_flat_hours, 6 own_account and 7 hourly_rate in
            // the current layout, so the values are passed to the constructor in a different order
            // than they are read.
            int addamount = cursor.getInt(3);
            boolean addestimatedMode = cursor.getInt(4) ==1;
            boolean breakFlatHours = cursor.getInt(5) ==1;
            boolean ownAccount = cursor.getInt(6) ==1;
            float hourlyRate = cursor.getFloat(7);
            boolean addflatMode = cursor.getInt(8) ==1;
            boolean addisenable = cursor.getInt(9) ==1;
            int addoffsetValue = cursor.getInt(10);
            boolean addoverrideReduce = cursor.getInt(11) ==1;
            boolean addshowAmount = cursor.getInt(12) ==1;
            int addsubsequence = cursor.getInt(13);
            boolean adduseDefault = cursor.getInt(14) ==1;

            returnMe = new OvertimeActivity(iid, addactivityTitle,
                    addallowance, addamount, addestimatedMode, addflatMode,
                    addisenable, addoffsetValue, addoverrideReduce,
                    addshowAmount, addsubsequence, adduseDefault,
                    breakFlatHours, ownAccount, hourlyRate);
        }
        cursor.close();
        // Null if the query found no row.
        return returnMe;
    }

    /**
     * Reinserts one migrated row with its original id, then refreshes the preference id that
     * points at it: the allowance activity id when the title equals the vacation string resource,
     * otherwise the fast check-in id when the ids match.
     */
    private static void insertActivityVersionUpdate(SQLiteDatabase db, OvertimeActivity activity, int fastCheckInActivityId, Context context) {
        ContentValues values = new ContentValues();
        values.put(ActivityColumns.ACTIVITY_TITTLE, activity.getTitle());
        values.put(ActivityColumns.ID, activity.getId());
        values.put(ActivityColumns.ALLOWANCE, activity.getAllowance());
        values.put(ActivityColumns.AMOUNT, activity.getAmount());
        values.put(ActivityColumns.ESTIMATED_MODE, activity.isEstimateMode()?1:0);
        values.put(ActivityColumns.FLAT_MODE, activity.isFlatMode()?1:0);
        values.put(ActivityColumns.ISENABLE, activity.isEnable()?1:0);
        values.put(ActivityColumns.OFFSET_VALUE, activity.getOffsetValue());
        values.put(ActivityColumns.OVERRIDE_REDUCE, activity.isOvertimeReduce()?1:0);
        values.put(ActivityColumns.SHOW_AMOUNT, activity.isShowAmount()?1:0);
        values.put(ActivityColumns.SUBSEQUENCE, activity.getSubsequence());
        values.put(ActivityColumns.USE_DEFAULT, activity.isUserDefault()?1:0);
        values.put(ActivityColumns.BREAK_FLAT_HOURS, activity.isBreakFlatHours()?1:0);
        values.put(ActivityColumns.OWN_ACCOUNT, activity.isOwnAccount()?1:0);
        values.put(ActivityColumns.HOURLY_RATE, activity.getHourlyRate());
        // V5 rows arrive here with LUMP_SUM, so that is the amount style they keep.
        values.put(ActivityColumns.AMOUNT_STYLE, activity.getAmountStyle().ordinal());
        // Same truncated allowance-per-day-rate value as in insertActivity.
        values.put(ActivityColumns.ACTIVITY_ALLOWANCE_DAY, (int) (activity.getAllowance()/PreferenceManager.getInstance(context).getFormulaDayRate()));
        // default_break is not written because the rebuilt table does not have that column yet;
        // the later ALTER gives these rows 60.
        db.insert(ActivityTable.TABLE_NAME, null, values);

        // Compared with the localized resource string, so the match depends on the device language
        // at upgrade time; a null title throws NullPointerException.
        if(activity.getTitle().equals(context.getString(R.string.DEFAULT_ACTIVITY_VACATION_2012))) {
            String query = "SELECT * FROM " + ActivityTable.TABLE_NAME + " WHERE " + ActivityTable.ActivityColumns.ID + " = ?";
            // If no row has this id, the loop body never runs and the preference stays as it was.
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(activity.getId())});
            while (cursor.moveToNext()) {
                int iid = cursor.getInt(0);
                String addactivityTitle = cursor.getString(1);
                float addallowance = cursor.getFloat(2);
                int addamount = cursor.getInt(3);
                boolean addestimatedMode = cursor.getInt(4) ==1;
                boolean breakFlatHours = cursor.getInt(5) ==1;
                boolean ownAccount = cursor.getInt(6) ==1;
                float hourlyRate = cursor.getFloat(7);
                boolean addflatMode = cursor.getInt(8) ==1;
                boolean addisenable = cursor.getInt(9) ==1;
                int addoffsetValue = cursor.getInt(10);
                boolean addoverrideReduce = cursor.getInt(11) ==1;
                boolean addshowAmount = cursor.getInt(12) ==1;
                int addsubsequence = cursor.getInt(13);
                boolean adduseDefault = cursor.getInt(14) ==1;

                OvertimeActivity returnMe = new OvertimeActivity(iid, addactivityTitle,
                        addallowance, addamount, addestimatedMode, addflatMode,
                        addisenable, addoffsetValue, addoverrideReduce,
                        addshowAmount, addsubsequence, adduseDefault,
                        breakFlatHours, ownAccount, hourlyRate);

                // Stores the id of the row inserted just above.
                PreferenceManager.getInstance(context).setAllowanceActivityId(returnMe.getId());
            }
            cursor.close();
        } else if(fastCheckInActivityId == activity.getId()) {
            String query = "SELECT * FROM " + ActivityTable.TABLE_NAME + " WHERE " + ActivityTable.ActivityColumns.ID + " = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(activity.getId())});
            while (cursor.moveToNext()) {
                int iid = cursor.getInt(0);
                String addactivityTitle = cursor.getString(1);
                float addallowance = cursor.getFloat(2);
                int addamount = cursor.getInt(3);
                boolean addestimatedMode = cursor.getInt(4) ==1;
                boolean breakFlatHours = cursor.getInt(5) ==1;
                boolean ownAccount = cursor.getInt(6) ==1;
                float hourlyRate = cursor.getFloat(7);
                boolean addflatMode = cursor.getInt(8) ==1;
                boolean addisenable = cursor.getInt(9) ==1;
                int addoffsetValue = cursor.getInt(10);
                boolean addoverrideReduce = cursor.getInt(11) ==1;
                boolean addshowAmount = cursor.getInt(12) ==1;
                int addsubsequence = cursor.getInt(13);
                boolean adduseDefault = cursor.getInt(14) ==1;

                OvertimeActivity returnMe = new OvertimeActivity(iid, addactivityTitle,
                        addallowance, addamount, addestimatedMode, addflatMode,
                        addisenable, addoffsetValue, addoverrideReduce,
                        addshowAmount, addsubsequence, adduseDefault,
                        breakFlatHours, ownAccount, hourlyRate);
                // Stores the same id it was compared with, since the row kept its old id.
                PreferenceManager.getInstance(context).setFastCheckInActivity(returnMe.getId());
            }
            cursor.close();
        }
    }

    /**
     * Reads rows in the version 4 layout; hourly_rate is not read and every row gets 1, and
     * columns from 15 on are not read.
     */
    private static ArrayList<OvertimeActivity> getAllActivitiesV4(SQLiteDatabase db) {
        String sql = "SELECT * FROM " + ActivityTable.TABLE_NAME;
        Cursor cursor = db.rawQuery(sql, null);

        ArrayList<OvertimeActivity> returnMe = new ArrayList<OvertimeActivity>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String activityTitle = cursor.getString(1);
            float allowance = cursor.getFloat(2);
            float amount = cursor.getFloat(3);
            boolean estimatedMode = cursor.getInt(4) ==1;
            boolean breakFlatHours = cursor.getInt(5) ==1;
            boolean ownAccount = cursor.getInt(6) ==1;
            float hourlyRate = 1;
            boolean flatMode = cursor.getInt(8) ==1;
            boolean isenable = cursor.getInt(9) ==1;
            int offsetValue = cursor.getInt(10);
            boolean overrideReduce = cursor.getInt(11) ==1;
            boolean showAmount = cursor.getInt(12) ==1;
            int subsequence = cursor.getInt(13);
            boolean useDefault = cursor.getInt(14) ==1;

            OvertimeActivity activity = new OvertimeActivity(id, activityTitle,
                    allowance, amount, estimatedMode, flatMode,
                    isenable, offsetValue,
                    overrideReduce,
                    showAmount, subsequence, useDefault,
                    breakFlatHours, ownAccount, hourlyRate);
            returnMe.add(activity);
        }
        cursor.close();
        return returnMe;
    }

    /**
     * Reads version 5 rows, and is the only reader that also takes activity_allowance from column
     * 15. Every row is given the LUMP_SUM amount style, a default break of 60 and an hourly rate
     * of 1.
     */
    public static ArrayList<OvertimeActivity> getAllActivityV5(SQLiteDatabase db) {
        ArrayList<OvertimeActivity> allActivities = new ArrayList<OvertimeActivity>();
        // Ordering by subsequence means rows are reinserted in that order, though each keeps its
        // own id.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, ActivityColumns.SUBSEQUENCE);
        while(cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String activityTitle = cursor.getString(1);
            float allowance = cursor.getFloat(2);
            float amount = cursor.getFloat(3);
            boolean estimatedMode = cursor.getInt(4) ==1;
            boolean breakFlatHours = cursor.getInt(5) ==1;
            boolean ownAccount = cursor.getInt(6) ==1;
            float hourlyRate = 1;
            boolean flatMode = cursor.getInt(8) ==1;
            boolean isenable = cursor.getInt(9) ==1;
            int offsetValue = cursor.getInt(10);
            boolean overrideReduce = cursor.getInt(11) ==1;
            boolean showAmount = cursor.getInt(12) ==1;
            int subsequence = cursor.getInt(13);
            boolean useDefault = cursor.getInt(14) ==1;
            float allowanceDay = cursor.getFloat(15);

            OvertimeActivity activity = new OvertimeActivity(id, activityTitle,
                    allowance, amount, estimatedMode, flatMode,
                    isenable, offsetValue,
                    overrideReduce,
                    showAmount, subsequence, useDefault,
                    breakFlatHours, ownAccount, hourlyRate, allowanceDay,
                    OvertimeActivity.AmountStyle.LUMP_SUM, 60);
            allActivities.add(activity);
        }
        cursor.close();
        return allActivities;
    }

    /**
     * Reads version 1 rows, whose columns 4 to 8 hold different fields than the later layout, so
     * only indexes 0 to 11 are read, under their V1 meanings.
     */
    private static ArrayList<OvertimeActivity> getAllActivitiesV1(SQLiteDatabase db) {
        String sql = "SELECT * FROM " + ActivityTable.TABLE_NAME;
        Cursor cursor = db.rawQuery(sql, null);

        ArrayList<OvertimeActivity> returnMe = new ArrayList<OvertimeActivity>();
        while (cursor.moveToNext()) {
            int id = cursor.getInt(0);
            String activityTitle = cursor.getString(1);
            float allowance = cursor.getFloat(2);
            int amount = cursor.getInt(3);
            boolean action = cursor.getInt(4) ==1;
            boolean calculationInHours = cursor.getInt(5) ==1;
            boolean formula = cursor.getInt(6) ==1;
            int dayRate = cursor.getInt(7);
            boolean alternativeDayRate = cursor.getInt(8) ==1;
            boolean isenable = cursor.getInt(9) ==1;
            int offsetValue = cursor.getInt(10);
            boolean overrideReduce = cursor.getInt(11) ==1;

            // V1 rows map onto the newer constructor; break-flat-hours is the inverse of the hours flag
            OvertimeActivity activity = new OvertimeActivity(id, activityTitle,
                    allowance, amount, action, calculationInHours,
                    formula, dayRate, alternativeDayRate,
                    isenable, offsetValue,
                    overrideReduce,
                    !calculationInHours, false, 1.0f);
            returnMe.add(activity);
        }
        cursor.close();
        return returnMe;
    }
}
