/*
 * Holds a per-day template entry that ties a day value to a schedule id and a settings id and can
 * be switched on or off. It is Parcelable, writing id, day, the enable flag as one byte and the
 * two ids. The string Key is kept only in memory and is not parcelled.
 */
package com.drarodex.myworktime.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingsDayTemplate implements Parcelable {

    /**
     * -1 means unset for every id field and for day.
     */
    private int id = -1, day = -1, scheduleId = -1, settingsId = -1;
    private boolean templateEnable = false;
    private String Key;

    public SettingsDayTemplate(int id, int day, boolean templateEnable, int scheduleId, int settingsId) {
        this.id = id;
        this.day = day;
        this.templateEnable = templateEnable;
        this.scheduleId = scheduleId;
        this.settingsId = settingsId;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; any byte other than 1 gives false.
     */
    public SettingsDayTemplate(Parcel in) {
        id = in.readInt();
        day = in.readInt();
        templateEnable = in.readByte() == 1;
        scheduleId = in.readInt();
        settingsId = in.readInt();
    }

    public void setKey(String key) {
        Key = key;
    }

    public String getKey() {
        return Key;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public boolean isTemplateEnable() {
        return templateEnable;
    }

    public void setTemplateEnable(boolean templateEnable) {
        this.templateEnable = templateEnable;
    }

    public int getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    public int getSettingsId() {
        return settingsId;
    }

    public void setSettingsId(int settingsId) {
        this.settingsId = settingsId;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(day);
        // The boolean is stored as a single byte, 1 for true and 0 for false, matching the
        // readByte check in the Parcel constructor.
        dest.writeByte((byte) (templateEnable ? 1 : 0));
        dest.writeInt(scheduleId);
        dest.writeInt(settingsId);
    }

    public static final Creator<SettingsDayTemplate> CREATOR = new Creator<SettingsDayTemplate>() {
        @Override
        public SettingsDayTemplate createFromParcel(Parcel in) {
            return new SettingsDayTemplate(in);
        }

        @Override
        public SettingsDayTemplate[] newArray(int size) {
            return new SettingsDayTemplate[size];
        }
    };

}
