/*
 * Persists WorkingDayItem rows in set_working_days_table through a precompiled insert, a
 * ContentValues update keyed by id, and a private get(selection, args) that every read goes
 * through. Booleans are stored as 1 or 0, and the two conditions are stored only as their ids. A
 * second compiled statement, used by insertInitial, writes an explicit id, so callers can create
 * rows with fixed ids instead of ones SQLite assigns. A query that matches nothing returns null,
 * and results are sorted by id ascending.
 */
package com.drarodex.myworktime.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.drarodex.myworktime.model.WorkingDayItem;

public class WorkingDayDao implements Dao<WorkingDayItem> {

    /**
     * Positions here are the cursor indexes read in get, from 0 for id through 6 for
     * add_to_balance.
     */
    private static final String[] PROJECTIONS = {"id", "show_days", "offset", "break_time", "condition_one", "condition_two", "add_to_balance"};

    private static final String INSERT = "insert into set_working_days_table(show_days, offset, break_time, condition_one, condition_two, add_to_balance) values ( ?, ?, ?, ?, ?, ?)";

    /**
     * Same columns as INSERT with id first, so every parameter index is one higher than in insert.
     */
    private static final String INSERT_INITIAL = "insert into set_working_days_table(id, show_days, offset, break_time, condition_one, condition_two, add_to_balance) values (?, ?, ?, ?, ?, ?, ?)";

    private SQLiteDatabase db;
    private SQLiteStatement insertStatement;
    private SQLiteStatement insertInitialStatement;

    public WorkingDayDao(SQLiteDatabase db) {
        this.db = db;
        this.insertStatement = this.db.compileStatement(INSERT);
        this.insertInitialStatement = this.db.compileStatement(INSERT_INITIAL);
    }

    public long insert(WorkingDayItem item) {
        // Clears bindings left from the previous insert before all six parameters are bound again.
        this.insertStatement.clearBindings();
        this.insertStatement.bindLong(1, item.isShowDay()?1:0);
        this.insertStatement.bindLong(2, item.getOffset());
        this.insertStatement.bindLong(3, item.getBreakTime());
        this.insertStatement.bindLong(4, item.getCondition1Id());
        this.insertStatement.bindLong(5, item.getCondition2Id());
        this.insertStatement.bindLong(6, item.shouldAddToBalance()?1:0);
        // Returns the id SQLite assigned to the new row, or -1 on failure.
        return this.insertStatement.executeInsert();
    }

    @Override
    public long insert(String[] args) {
        return 0;
    }

    public long insertInitial(WorkingDayItem item) {
        insertInitialStatement.clearBindings();
        // The item's own id is written, so the row gets that id rather than one chosen by SQLite.
        insertInitialStatement.bindLong(1, item.getId());
        insertInitialStatement.bindLong(2, item.isShowDay()?1:0);
        insertInitialStatement.bindLong(3, item.getOffset());
        insertInitialStatement.bindLong(4, item.getBreakTime());
        insertInitialStatement.bindLong(5, item.getCondition1Id());
        insertInitialStatement.bindLong(6, item.getCondition2Id());
        insertInitialStatement.bindLong(7, item.shouldAddToBalance()?1:0);
        return insertInitialStatement.executeInsert();
    }

    public void insertOrUpdate(WorkingDayItem workingDayItem) {
        WorkingDayItem[] item = get("id=" + workingDayItem.getId(), null);
        if(item != null && item.length > 0) {
            update(workingDayItem);
        } else {
            // The id returned by insert is not written back, so the item keeps the id it already
            // had.
            insert(workingDayItem);
        }
    }

    @Override
    public void update(WorkingDayItem workingDay) {
        ContentValues values = new ContentValues();
        values.put("show_days", workingDay.isShowDay()?1:0);
        values.put("offset", workingDay.getOffset());
        values.put("break_time", workingDay.getBreakTime());
        // Update reads the ids through getCondition1Id()/getCondition2Id(), as insert does, so the
        // condition objects may be null here.
        values.put("condition_one", workingDay.getCondition1Id());
        values.put("condition_two", workingDay.getCondition2Id());
        values.put("add_to_balance", workingDay.shouldAddToBalance()?1:0);

        // Rows are matched by the item's id; if none matches, nothing changes and no row is
        // created.
        db.update("set_working_days_table", values, "id=" + workingDay.getId(), null);
    }

    @Override
    public void remove(long id) {
        db.delete("set_working_days_table", "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public WorkingDayItem get(long id) {
        WorkingDayItem[] items = get("id = ?", new String[] {String.valueOf(id)});
        if (items == null) return null;
        // items is never empty here, since get returns null instead of an empty array.
        return items[0];
    }

    @Override
    public WorkingDayItem[] getAll() {
        return get(null, null);
    }

    private WorkingDayItem[] get(String selection, String[] selectionArgs) {
        // Sorted by id ascending, so getAll lists rows in id order.
        Cursor cursor = this.db.query("set_working_days_table", PROJECTIONS, selection, selectionArgs, null, null, "id ASC");
        if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        WorkingDayItem[] result = null;
         if(cursor.moveToFirst()) {
            result = new WorkingDayItem[cursor.getCount()];
            for(int i = 0; i < cursor.getCount(); i++){
                int id = cursor.getInt(0);
                // Only the stored value 1 counts as true; any other value reads as false.
                boolean showDay = cursor.getInt(1) == 1;
                int offset = cursor.getInt(2);
                int breakTime = cursor.getInt(3);
                int condition1 = cursor.getInt(4);
                int condition2 = cursor.getInt(5);
                boolean addToBalance = cursor.getInt(6) == 1;
                WorkingDayItem item = new WorkingDayItem(id, showDay, offset, breakTime, condition1, condition2, addToBalance);
                result[i] = item;
                cursor.moveToNext();
            }
        }
        if(!cursor.isClosed()) cursor.close();
        return result;
    }
}
