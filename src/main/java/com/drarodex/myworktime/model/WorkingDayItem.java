/*
 * Describes a kind of working day: whether it is shown, an offset, a break time, whether it adds
 * to a balance, and two Condition links held both as ids and as objects. The constructor with
 * values sets only the ids, while the Parcel path restores only the Condition objects, so which
 * pair is filled depends on how the instance was made. Key is kept only in memory.
 */
package com.drarodex.myworktime.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WorkingDayItem implements Parcelable {

    /**
     * id, offset and breakTime have no sentinel default and start at 0.
     */
    private int id, offset, breakTime;
    private boolean showDay, addToBalance;
    private int condition1Id, condition2Id;
    private Condition condition1, condition2;
    private String Key;

    /**
     * Sets the condition ids only; condition1 and condition2 stay null until setCondition1 and
     * setCondition2 are called.
     */
    public WorkingDayItem(int id, boolean showDay, int offset, int breakTime,
                          int condition1Id, int condition2Id, boolean toBalance) {
        this.id = id;
        this.showDay = showDay;
        this.offset = offset;
        this.breakTime = breakTime;
        this.condition1Id = condition1Id;
        this.condition2Id = condition2Id;
        this.addToBalance = toBalance;
    }

    /**
     * Reads in the order writeToParcel writes: id, showDay byte, offset, breakTime, the two
     * conditions, then the balance byte. condition1Id and condition2Id are not in the parcel and
     * stay 0.
     */
    public WorkingDayItem(Parcel in) {
        id = in.readInt();
        showDay = in.readByte() == 1;
        offset = in.readInt();
        breakTime = in.readInt();
        // readValue returns null when null was written, so an item without conditions comes back
        // with nulls.
        condition1 = (Condition) in.readValue(Condition.class.getClassLoader());
        condition2 = (Condition) in.readValue(Condition.class.getClassLoader());
        addToBalance = in.readByte() == 1;
    }

    public boolean shouldAddToBalance() {
        return addToBalance;
    }

    public void setAddToBalance(boolean addToBalance) {
        this.addToBalance = addToBalance;
    }

    public void setCondition1Id(int condition1Id) {
        this.condition1Id = condition1Id;
    }

    public void setCondition2Id(int condition2Id) {
        this.condition2Id = condition2Id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isShowDay() {
        return showDay;
    }

    public int getOffset() {
        return offset;
    }

    public int getBreakTime() {
        return breakTime;
    }

    public Condition getCondition1() {
        return condition1;
    }

    public Condition getCondition2() {
        return condition2;
    }

    public void setShowDay(boolean showDay) {
        this.showDay = showDay;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setBreakTime(int breakTime) {
        this.breakTime = breakTime;
    }

    /**
     * Setting the object does not change condition1Id; the object and the id are kept separately.
     */
    public void setCondition1(Condition condition1) {
        this.condition1 = condition1;
    }

    public void setCondition2(Condition condition2) {
        this.condition2 = condition2;
    }

    public int getCondition1Id() {
        return condition1Id;
    }

    public int getCondition2Id() {
        return condition2Id;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getKey() {
        return Key;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeByte((byte) (showDay ? 1 : 0));
        dest.writeInt(offset);
        dest.writeInt(breakTime);
        // Written with writeValue and read back with readValue, so both sides depend on the
        // framing that Parcel uses for these calls.
        dest.writeValue(condition1);
        dest.writeValue(condition2);
        // Written after the conditions, so the Parcel constructor must read it after them.
        dest.writeByte((byte) (addToBalance ? 1 : 0));

    }

    public static final Creator<WorkingDayItem> CREATOR = new Creator<WorkingDayItem>() {
        @Override
        public WorkingDayItem createFromParcel(Parcel in) {
            return new WorkingDayItem(in);
        }

        @Override
        public WorkingDayItem[] newArray(int size) {
            return new WorkingDayItem[size];
        }
    };
}
