/*
 * Holds one time entry of a schedule: start, end, flat and break times, an amount with a flag for
 * whether it was set by hand, a comment, ordering and link ids, and the colours of the check-in
 * and check-out buttons. It can be built from explicit values, copied onto another schedule, or
 * rebuilt from a Parcel. writeToParcel and the Parcel constructor share one field order and encode
 * the two colours by enum ordinal. Key and date exist only in memory.
 */
package com.drarodex.myworktime.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class TimeSheet implements Parcelable {

    /**
     * Parcels store these by ordinal, so reordering or inserting constants changes how
     * already-written data is read back.
     */
    public enum CheckInOutButtonColor {
        GREY,
        GREEN,
        RED
    }

    /**
     * endTime and flatTime have no -1 default and start at 0, while -1 marks the other int fields
     * as unset.
     */
    private int id = -1, endTime, startTime = -1;
    private int flatTime;
    private int breakTime = -1, subsequence = -1, activityId = -1, scheduleId = -1;
    private float amount = -1;
    private String comments = null;
    private boolean amountManual = false;
    private CheckInOutButtonColor checkInBtnColor = CheckInOutButtonColor.GREY;
    private CheckInOutButtonColor checkOutBtnColor = CheckInOutButtonColor.GREY;
    private String Key;
    private Date date;

    /**
     * amountManual, Key and date are not parameters, so they keep false, null and null.
     */
    public TimeSheet(int id, float amount, String comment, int endTime, int startTime, int flatTime,
                     int breakTime, int subsequence, int activityId, int scheduleId, CheckInOutButtonColor checkInBtnColor,
                     CheckInOutButtonColor checkOutBtnColor) {
        this.id = id;
        this.amount = amount;
        this.comments = comment;
        this.endTime = endTime;
        this.startTime = startTime;
        this.flatTime = flatTime;
        this.subsequence = subsequence;
        this.activityId = activityId;
        this.scheduleId = scheduleId;
        this.breakTime = breakTime;
        this.checkOutBtnColor = checkOutBtnColor;
        this.checkInBtnColor = checkInBtnColor;
    }

    public TimeSheet(float amount, String comment, int endTime, int startTime, int flatTime,
                     int breakTime, int subsequence, int activityId, int scheduleId, CheckInOutButtonColor checkInBtnColor,
                     CheckInOutButtonColor checkOutBtnColor) {

        // Delegates with id -1, the same value the field starts with, for an entry that has no id
        // yet.
        this(-1, amount, comment, endTime, startTime, flatTime, breakTime, subsequence, activityId, scheduleId,
                checkInBtnColor, checkOutBtnColor);
    }

    /**
     * Copies the values of another entry onto newScheduleId. id stays -1, and amountManual, Key
     * and date are left at their defaults rather than copied.
     */
    public TimeSheet(int newScheduleId, TimeSheet copyFrom) {
        this.amount = copyFrom.getAmount();
        this.comments = copyFrom.getComments();
        this.endTime = copyFrom.getEndTime();
        this.startTime = copyFrom.getStartTime();
        this.flatTime = copyFrom.getFlatTime();
        this.subsequence = copyFrom.getSubsequence();
        this.activityId = copyFrom.getActivityId();
        scheduleId = newScheduleId;
        this.breakTime = copyFrom.getBreakTime();
        this.checkInBtnColor = copyFrom.getCheckInBtnColor();
        this.checkOutBtnColor = copyFrom.getCheckOutBtnColor();
    }

    /**
     * Field order must match writeToParcel exactly. The two ints read as colours index values(),
     * so a number outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public TimeSheet(Parcel in) {
        id = in.readInt();
        amount = in.readFloat();
        comments = in.readString();
        endTime = in.readInt();
        startTime = in.readInt();
        flatTime = in.readInt();
        subsequence = in.readInt();
        activityId = in.readInt();
        scheduleId = in.readInt();
        breakTime = in.readInt();
        checkInBtnColor = CheckInOutButtonColor.values()[in.readInt()];
        checkOutBtnColor = CheckInOutButtonColor.values()[in.readInt()];
        // Only the value 1 maps to true.
        amountManual = in.readInt() == 1;
    }

    public void setAmountManual(boolean amountManual) {
        this.amountManual = amountManual;
    }

    public boolean isAmountManual() {
        return amountManual;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getKey() {
        return Key;
    }

    public CheckInOutButtonColor getCheckInBtnColor() {
        return checkInBtnColor;
    }

    public void setCheckInBtnColor(CheckInOutButtonColor color) {
        checkInBtnColor = color;
    }

    public CheckInOutButtonColor getCheckOutBtnColor() {
        return checkOutBtnColor;
    }

    public void setCheckOutBtnColor(CheckInOutButtonColor color) {
        checkOutBtnColor = color;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getFlatTime() {
        return flatTime;
    }

    public void setFlatTime(int flatTime) {
        this.flatTime = flatTime;
    }

    public int getBreakTime() {
        return breakTime;
    }

    public void setBreakTime(int breakTime) {
        this.breakTime = breakTime;
    }

    public int getSubsequence() {
        return subsequence;
    }

    public void setSubsequence(int subsequence) {
        this.subsequence = subsequence;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeFloat(amount);
        // writeString accepts null, so a null comment comes back as null.
        dest.writeString(comments);
        dest.writeInt(endTime);
        dest.writeInt(startTime);
        dest.writeInt(flatTime);
        dest.writeInt(subsequence);
        dest.writeInt(activityId);
        dest.writeInt(scheduleId);
        dest.writeInt(breakTime);
        // Writes ordinal 0, 1 or 2 for GREY, GREEN or RED. For example, a GREEN check-in is
        // written as 1 and read back through values()[1].
        dest.writeInt(checkInBtnColor.ordinal());
        dest.writeInt(checkOutBtnColor.ordinal());
        dest.writeInt(amountManual ? 1 : 0);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public static final Creator<TimeSheet> CREATOR = new Creator<TimeSheet>() {
        @Override
        public TimeSheet createFromParcel(Parcel in) {
            return new TimeSheet(in);
        }

        @Override
        public TimeSheet[] newArray(int size) {
            return new TimeSheet[size];
        }
    };
}
