/*
 * Holds one scheduled day: an offset, a date stored as a long, and a link to a WorkingDayItem kept
 * both as an object and as an id. The id is filled in from the object when it is needed.
 * Parcelling carries the id, offset, date and the nested item, and makeDateComponents fills week,
 * month and year counters from a Calendar.
 */
package com.drarodex.myworktime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class Schedule implements Parcelable {

    /**
     * -1 marks a field that has not been set, and getWorkingDayItemId relies on this value for
     * workingDayItemId.
     */
    private int id = -1, offsetTime = -1, workingDayItemId = -1;
    private WorkingDayItem workingDayItem;
    private long scheduleDate;
    private int weekNumber, monthNumber, weekNumberSince2010, monthNumberSince2010, yearNumber;
    private String Key;

    public Schedule(int id, int offset, long scheduleDate, int workingDayItemId) {
        this.id = id;
        this.offsetTime = offset;
        this.scheduleDate = scheduleDate;
        this.workingDayItemId = workingDayItemId;
    }

    /**
     * Leaves id and workingDayItemId at their -1 defaults, with no item attached.
     */
    public Schedule(int offset, long scheduleDate) {
        this.offsetTime = offset;
        this.scheduleDate = scheduleDate;
    }

    /**
     * Must read in exactly the order writeToParcel writes: id, offset, date, item.
     * workingDayItemId stays -1 here and is later derived from the item through
     * getWorkingDayItemId; Key and the date counters are not carried.
     */
    public Schedule(Parcel in) {
        id = in.readInt();
        offsetTime = in.readInt();
        scheduleDate = in.readLong();
        workingDayItem = (WorkingDayItem)in.readParcelable(WorkingDayItem.class.getClassLoader());
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getKey() {
        return Key;
    }

    public int getOffsetTime() {
        return offsetTime;
    }

    public void setWorkingDayItemId(int workingDayItemId) {
        this.workingDayItemId = workingDayItemId;
    }

    /**
     * When no id was set but an item is attached, the item's id is copied in and cached, so later
     * calls return it even if the item is afterwards set to null.
     */
    public int getWorkingDayItemId() {
        if(workingDayItemId == -1 && workingDayItem != null) {
            workingDayItemId = workingDayItem.getId();
        }
        return workingDayItemId;
    }

    public WorkingDayItem getWorkingDayItem() {
        return workingDayItem;
    }

    /**
     * Passing null clears the object but keeps the previous id.
     */
    public void setWorkingDayItem(WorkingDayItem workingDayItem) {
        this.workingDayItem = workingDayItem;
        if(workingDayItem != null) {
            setWorkingDayItemId(workingDayItem.getId());
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOffset() {
        return offsetTime;
    }

    public void setOffset(int offset) {
        this.offsetTime = offset;
    }

    public long getScheduleDate() {
        return scheduleDate;
    }

    public void setScheduleDate(long scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(offsetTime);
        dest.writeLong(scheduleDate);
        dest.writeParcelable(workingDayItem, flags);
    }

    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    public void makeDateComponents() {
        // The components come from Calendar.getInstance(), which is the current date and time in
        // the default zone and locale.
        Calendar mCalendar = Calendar.getInstance();
        // Using Monday as the first day of the week changes which WEEK_OF_YEAR a Sunday falls
        // into.
        mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        weekNumber = mCalendar.get(Calendar.WEEK_OF_YEAR);
        monthNumber = mCalendar.get(Calendar.MONTH);
        yearNumber = mCalendar.get(Calendar.YEAR);
        // Counts from a base year of 2011 with 52 weeks per year and a zero-based MONTH (January
        // is 0). For week 5 of 2012, weekNumberSince2010 is 5 + 1*52 = 57; for March 2012,
        // monthNumberSince2010 is 2 + 12 = 14.
        weekNumberSince2010 = weekNumber + (yearNumber - 2011) * 52;
        monthNumberSince2010 = monthNumber + (yearNumber - 2011) * 12;
    }
}
