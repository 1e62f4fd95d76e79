/*
 * Gives one access point to working day items and their conditions. The constructor opens a
 * writable database through DBHelper and shares it with a WorkingDayDao and a ConditionDao. Reads
 * load each item and then fill in its two conditions by id, and writes save conditions before the
 * item that refers to them.
 */
package com.drarodex.myworktime.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.drarodex.myworktime.database.dao.ConditionDao;
import com.drarodex.myworktime.database.dao.WorkingDayDao;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.WorkingDayItem;

import java.util.ArrayList;
import java.util.Arrays;

public class DatabaseManager {

    private Context context;
    private SQLiteDatabase db;
    private WorkingDayDao workingDayDao;
    private ConditionDao conditionDao;

    public DatabaseManager(Context context) {
        this.context = context;
        // The database is opened once here and held for the manager's lifetime; no method in this
        // class closes it.
        db = new DBHelper(this.context).getWritableDatabase();
        this.workingDayDao = new WorkingDayDao(db);
        this.conditionDao = new ConditionDao(db);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    /**
     * A null array from the DAO becomes an empty list. Copying into a new ArrayList gives a
     * resizable list, which Arrays.asList alone would not.
     */
    public ArrayList<Condition> getALlConditions() {
        Condition[] conditions = conditionDao.getAll();
        if (conditions == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(conditions));
    }

    public ArrayList<WorkingDayItem> getAllWorkingDayItems() {
        WorkingDayItem[] workingDayItems = workingDayDao.getAll();
        if (workingDayItems == null) {
            return new ArrayList<>();
        }
        // Each item costs two extra conditionDao.get calls, one per condition id, so reading n
        // items makes 2n condition lookups after the list query.
        for (int i = 0; i < workingDayItems.length; i++) {
            workingDayItems[i].setCondition1(getCondition(workingDayItems[i].getCondition1Id()));
            workingDayItems[i].setCondition2(getCondition(workingDayItems[i].getCondition2Id()));
        }
        return new ArrayList<>(Arrays.asList(workingDayItems));
    }

    public Condition getCondition(int id) {
        return conditionDao.get(id);
    }

    public WorkingDayItem getWorkingDayItem(int id) {
        WorkingDayItem workingDayItem = workingDayDao.get(id);
        // A missing item is returned as null without any condition lookups.
        if (workingDayItem != null) {
            workingDayItem.setCondition1(getCondition(workingDayItem.getCondition1Id()));
            workingDayItem.setCondition2(getCondition(workingDayItem.getCondition2Id()));
        }
        return workingDayItem;
    }

    /**
     * Stores the item as given, without saving its conditions or updating its condition ids.
     */
    public long insertWorkingDayItem(WorkingDayItem item) {
        return workingDayDao.insert(item);
    }
    /**
     * Non-null conditions are saved before the item, which then refers to their ids, and null ones
     * are skipped. The item itself is always saved.
     */
    public void insertUpdateWorkingDayItem(WorkingDayItem item) {
        if (item.getCondition1() != null) {
            insertUpdateCondition(item.getCondition1());
            item.setCondition1Id(item.getCondition1().getId());
        }
        if (item.getCondition2() != null) {
            insertUpdateCondition(item.getCondition2());
            item.setCondition2Id(item.getCondition2().getId());
        }
        workingDayDao.insertOrUpdate(item);
    }


    public long insertCondition(Condition item) {
        return conditionDao.insert(item);
    }
    public void insertUpdateCondition(Condition item) {
        conditionDao.insertOrUpdate(item);
    }
}
