/*
 * Describes one working-day condition as a type from WorkingDayConditionType, a time, an hour
 * count and a float factor, together with an id and a string key. Instances come from the
 * constructor, from defaultCondition or from a Parcel. The parcel carries every field except the
 * key, so a restored copy has a null key.
 */
package com.drarodex.myworktime.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Condition implements Parcelable
{
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    private int id;

    /**
     * Stores the arguments as given with no range checks; -1 for time and hour is the same value
     * that defaultCondition uses.
     */
    public Condition(int i, WorkingDayConditionType c, int time, int hours, float factor)
    {
        id = i;
        condition = c;
        condition1Time = time;
        condition1Hour = hours;
        condition1Factor = factor;
    }

    public WorkingDayConditionType getCondition()
    {
        return condition;
    }

    private WorkingDayConditionType condition;

    public void setCondition(WorkingDayConditionType condition)
    {
        this.condition = condition;
    }

    public int getConditionTime()
    {
        return condition1Time;
    }

    private int condition1Time;

    public int getConditionHour()
    {
        return condition1Hour;
    }

    private int condition1Hour;
    private float condition1Factor;

    public float getConditionFactor()
    {
        return condition1Factor;
    }

    public void setConditionTime(int t)
    {
        condition1Time = t;
    }

    public void setConditionHour(int h)
    {
        condition1Hour = h;
    }

    public void setConditionFactor(float f)
    {
        condition1Factor = f;
    }

    public enum WorkingDayConditionType
    {
        CONDITION_HOUR,
        CONDITION_TIME,
        CONDITION_NONE
    }

    /**
     * Builds a new placeholder on each call, with id, time and hour all -1, type CONDITION_NONE
     * and factor 1, so a caller that changes the result does not affect later defaults.
     */
    public static Condition defaultCondition() {
        return new Condition(-1, WorkingDayConditionType.CONDITION_NONE, -1, -1, 1);
    }

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static final Creator<Condition> CREATOR = new Creator<Condition>() {
        @Override
        public Condition createFromParcel(Parcel in) {
            return new Condition(in);
        }

        @Override
        public Condition[] newArray(int size) {
            return new Condition[size];
        }
    };

    /**
     * Returns 0 because no field is a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The condition type is read after the factor, -1 standing for a null type; read order must
     * match writeToParcel.
     */
    protected Condition(Parcel in) {
        id = in.readInt();
        condition1Time = in.readInt();
        condition1Hour = in.readInt();
        condition1Factor = in.readFloat();
        int type = in.readInt();
        // Any stored value other than -1 indexes values(), so the constant order of
        // WorkingDayConditionType must stay fixed; for example, 1 restores CONDITION_TIME.
        condition = type == -1 ? null : WorkingDayConditionType.values()[type];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, time, hour, factor, type in that order; the Parcel constructor reads the same
        // sequence.
        dest.writeInt(id);
        dest.writeInt(condition1Time);
        dest.writeInt(condition1Hour);
        dest.writeFloat(condition1Factor);
        dest.writeInt(condition == null ? -1 : condition.ordinal());

    }
}
