/*
 * Wraps a boolean array so it can be passed through an Android Parcel. writeToParcel writes the
 * array, and CREATOR rebuilds a new wrapper from it through the private Parcel constructor.
 */
package com.drarodex.myworktime.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class BooleanArray implements Parcelable {
    private boolean[] mArray;

    /**
     * Stores the caller's array by reference, with no copy, so later changes through either
     * reference show in both.
     */
    public BooleanArray(boolean[] array) {
        mArray = array;
    }

    private BooleanArray(Parcel in) {
        mArray = in.createBooleanArray();
    }

    public boolean[] getBooleanArray() {
        return mArray;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(mArray);
    }

    public static final Creator<BooleanArray> CREATOR = new Creator<BooleanArray>() {
        @Override
        public BooleanArray createFromParcel(Parcel source) {
            return new BooleanArray(source);
        }

        @Override
        public BooleanArray[] newArray(int size) {
            return new BooleanArray[size];
        }
    };

}
