/*
 * Holds one alert as an id, an AlertType, a whole number of target hours and a string key, and
 * passes it between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * must use the same field order, and the key is not part of the parcel, so a restored alert has a
 * null key.
 */
package com.drarodex.myworktime.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Alert implements Parcelable
{

    public int getId()
    {
        return id;
    }

    public enum AlertType
    {
        OFFSET,
        HOURS,
        NONE
    }

    private int id;

    public void setAlertType(AlertType alertType)
    {
        this.alertType = alertType;
    }

    private AlertType alertType;

    public void setTargetHours(int targetHours)
    {
        this.targetHours = targetHours;
    }

    private int targetHours;

    public Alert(int i, AlertType type, int hours)
    {
        id = i;
        alertType = type;
        targetHours = hours;
    }

    public String toString()
    {

            return  "id:" + String.valueOf(id) + "\ttype:" + alertType + "\thour:" + targetHours + "\tkey:" + key;

    }
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setId(int id) {
        this.id = id;
    }

    public AlertType getAlertType() {
        return alertType;
    }

    public int getTargetHours() {
        return targetHours;
    }

    public static final Creator<Alert> CREATOR = new Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes id, then target hours, then the type's ordinal; the Parcel constructor reads them
        // back in this order, so changing the order on either side breaks the other.
        dest.writeInt(id);
        dest.writeInt(targetHours);
        dest.writeInt(alertType.ordinal());

    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected Alert(Parcel in) {
        id = in.readInt();
        targetHours = in.readInt();
        // The stored ordinal indexes values(), so reordering or inserting AlertType constants
        // changes which type a parcel restores.
        alertType = AlertType.values()[in.readInt()];
    }
}
