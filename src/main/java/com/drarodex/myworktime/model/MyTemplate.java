/*
 * Names a template by id, a sub-sequence number, a name and the id of its schedule, with an
 * optional string key, and passes it through Parcels. The two field constructors differ only in
 * whether the id is supplied; without it the id stays at -1. The parcel holds the id,
 * sub-sequence, name and schedule id, but not the key.
 */
package com.drarodex.myworktime.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MyTemplate implements Parcelable {
    /**
     * Stays -1 until the four-argument constructor, setId or a parcel supplies an id.
     */
    private int id = -1;
    private String Key;

    public MyTemplate(int id, int subSequence, String name, int scheduleId) {
        this.id = id;
        this.subSequence = subSequence;
        this.name = name;
        this.scheduleId = scheduleId;
    }

    public MyTemplate(int subSequence, String name, int scheduleId) {
        this.subSequence = subSequence;
        this.name = name;
        this.scheduleId = scheduleId;
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getKey() {
        return Key;
    }

    private String name = null;
    /**
     * The -1 default lasts only until a constructor runs, because every constructor assigns the
     * schedule id.
     */
    private int scheduleId = -1;
    private int subSequence;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSubSequence() {
        return subSequence;
    }

    public void setSubSequence(int subSequence) {
        this.subSequence = subSequence;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public static final Creator<MyTemplate> CREATOR = new Creator<MyTemplate>() {
        @Override
        public MyTemplate createFromParcel(Parcel in) {
            return new MyTemplate(in);
        }

        @Override
        public MyTemplate[] newArray(int size) {
            return new MyTemplate[size];
        }
    };

    public MyTemplate(Parcel parcel)
    {
        id = parcel.readInt();
        subSequence = parcel.readInt();
        name = parcel.readString();
        scheduleId = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(subSequence);
        // writeString accepts null, so a template with no name comes back from the parcel with a
        // null name; the field order must match the Parcel constructor.
        dest.writeString(name);
        dest.writeInt(scheduleId);
    }


}
