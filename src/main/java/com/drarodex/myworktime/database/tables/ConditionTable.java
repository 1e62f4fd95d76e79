/*
 * Defines the SQLite table of conditions: each row holds a condition type, a time, an hour and a
 * floating-point factor under an autoincrement id. onCreate builds it on a fresh database, and
 * onUpgrade builds it for older schemas, so the ids stored in the working-day table always point
 * into an existing table.
 */
package com.drarodex.myworktime.database.tables;

import android.database.sqlite.SQLiteDatabase;

import com.drarodex.myworktime.database.DataBaseConstants;

public class ConditionTable {

    public static final String TABLE_NAME = "condition_table";

    public static class ConditionColumns implements DataBaseConstants {
        public static final String CONDITION = "condition";
        public static final String CONDITION_TIME = "condition_time";
        public static final String CONDITION_HOUR = "condition_hour";
        public static final String CONDITION_FACTOR = "condition_factor";
    }

    public static void onCreate(SQLiteDatabase dataBase) {
        dataBase.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ConditionColumns.CONDITION + " integer,"
                + ConditionColumns.CONDITION_TIME + " integer,"
                + ConditionColumns.CONDITION_HOUR + " integer,"
                + ConditionColumns.CONDITION_FACTOR + " REAL"
                + ");");
    }

    public static void onUpgrade(SQLiteDatabase dataBase, int oldVersion, int newVersion) {
        // Databases at version 9 or later already have this table, so only older ones get it
        // created here.
        if (oldVersion < 9) {
            onCreate(dataBase);
        }
    }
}
