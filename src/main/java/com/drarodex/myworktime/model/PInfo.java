package com.drarodex.myworktime.model;

import android.graphics.drawable.Drawable;

//store the package information of an app
public class PInfo {
    /**
     * Fields default to empty strings; icon defaults to null.
     */
    public String appname = "";
    public String pname = "";
    public String activityName = "";
    public Drawable icon;
}
