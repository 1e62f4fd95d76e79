/*
 * Stores Condition objects as rows of condition_table, with the condition type kept as its enum
 * ordinal. Writes go through a precompiled insert statement or a ContentValues update keyed by id.
 * Every read goes through the private get(selection, args), which turns each cursor row back into
 * a Condition. insertOrUpdate queries first and then picks one of the two write paths, so each
 * call costs one lookup before the write. A query that matches nothing yields null rather than an
 * empty array.
 */
package com.drarodex.myworktime.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.drarodex.myworktime.model.Condition;

public class ConditionDao implements Dao<Condition>{

    /**
     * Column order here fixes the cursor indexes read in get: 0 id, 1 type ordinal, 2 time, 3
     * hour, 4 factor.
     */
    private static final String[] PROJECTIONS = {"id", "condition", "condition_time", "condition_hour", "condition_factor"};

    private static final String INSERT = "insert into condition_table(condition, condition_time, condition_hour, condition_factor) values (?, ?, ?, ?)";

    private SQLiteDatabase db;
    private SQLiteStatement insertStatement;

    public ConditionDao(SQLiteDatabase db) {
        this.db = db;
        this.insertStatement = this.db.compileStatement(INSERT);
    }

    public long insert(Condition condition) {
        // Clears the previous call's bindings before all four parameters are bound again.
        this.insertStatement.clearBindings();
        // The ordinal is stored, so reordering the WorkingDayConditionType constants changes how
        // existing rows are read back.
        this.insertStatement.bindLong(1, condition.getCondition().ordinal());
        this.insertStatement.bindLong(2, condition.getConditionTime());
        this.insertStatement.bindLong(3, condition.getConditionHour());
        this.insertStatement.bindDouble(4, condition.getConditionFactor());
        // Returns the new row id, or -1 if the insert failed.
        return this.insertStatement.executeInsert();
    }

    /**
     * Looks the item up by its id. An existing row is updated. Otherwise the item is inserted with
     * a freshly assigned id, which the item then carries.
     */
    public void insertOrUpdate(Condition item) {
        Condition[] conditions = get("id=" + item.getId(), null);
        if(conditions != null && conditions.length > 0) {
            update(item);
        } else {
            item.setId((int) insert(item));
        }
    }

    @Override
    public long insert(String[] args) {
        return 0;
    }

    @Override
    public void update(Condition condition) {
        ContentValues values = new ContentValues();
        values.put("condition", condition.getCondition().ordinal());
        values.put("condition_time", condition.getConditionTime());
        values.put("condition_hour", condition.getConditionHour());
        values.put("condition_factor", condition.getConditionFactor());
        // count is the number of rows changed; it is 0 when no row has this id, and nothing is
        // inserted in that case.
        int count = db.update("condition_table", values, "id=" + condition.getId(), null);
        Log.d("ConditionDao", "Update:" + count + " ID:" + condition.getId());
    }

    @Override
    public void remove(long id) {
        db.delete("condition_table", "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public Condition get(long id) {
        Condition[] result = get("id = ?", new String[] {String.valueOf(id)});
        if(result == null) return null;
        // A non-null result always has at least one element, because get returns null for an empty
        // cursor.
        return result[0];
    }

    @Override
    public Condition[] getAll() {
        return get(null, null);
    }

    private Condition[] get(String selection, String[] selectionArgs) {
        // No orderBy is given, so rows come back in whatever order SQLite returns them.
        Cursor cursor = this.db.query("condition_table", PROJECTIONS, selection, selectionArgs, null, null, null);
        if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        Condition[] result = null;
        if(cursor.moveToFirst()) {
            result = new Condition[cursor.getCount()];
            for(int i = 0; i < cursor.getCount(); i++){
                int id = cursor.getInt(0);
                // A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException
                // here.
                Condition.WorkingDayConditionType condition = Condition.WorkingDayConditionType.values()[cursor.getInt(1)];
                int time = cursor.getInt(2);
                int hour = cursor.getInt(3);
                float factor = cursor.getFloat(4);
                Condition item = new Condition(id, condition, time, hour, factor);
                result[i] = item;
                cursor.moveToNext();
            }
        }
        if(!cursor.isClosed()) cursor.close();
        return result;
    }
}
