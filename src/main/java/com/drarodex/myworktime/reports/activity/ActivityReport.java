/*
 * Holds one row of an activity report, mostly as text already formatted for output; only breakTime
 * and balance are ints. The fields have package access, so code in this package can read them
 * directly as well as through the getters. Nothing changes a field after construction, since there
 * are no setters.
 */
package com.drarodex.myworktime.reports.activity;

class ActivityReport {
    String dayName;
    String month;
    String date;
    String activityName;
    String startTime;
    String endTime;
    String multiPlier;
    /**
     * The -1 default never survives construction, because the only constructor always assigns
     * breakTime; -1 appears only if a caller passes it.
     */
    int breakTime = -1;
    int balance;
    String amount;
    String comments;
    String longDateS;
    String ownAccountS;
    String condition1;
    String condition1From;
    String condition1Factor;
    String condition2;
    String condition2From;
    String condition2Factor;
    String bonus;
    String applyBonus;

    /**
     * The parameter order differs from the field order: longDateS comes fourth, multiPlier follows
     * breakTime, and ownAccountS follows multiPlier, so callers must match positions carefully
     * when adding or moving arguments.
     */
    public ActivityReport(String dayName, String month, String date, String longDateS, String activityName,
                          String startTime, String endTime, int breakTime, String multiPlier, String ownAccountS,
                          int balance, String amount, String comments, String condition1, String condition1From,
                          String condition1Factor, String condition2, String condition2From, String condition2Factor, String bonus, String applyBonus) {
        this.bonus = bonus;
        this.multiPlier = multiPlier;
        this.dayName = dayName;
        this.longDateS = longDateS;
        this.month = month;
        this.date = date;
        this.activityName = activityName;
        this.startTime = startTime;
        this.endTime = endTime;
        // Stored as given, with no range check; callers decide how a negative value is shown.
        this.breakTime = breakTime;
        this.balance = balance;
        this.amount = amount;
        this.comments = comments;
        this.ownAccountS = ownAccountS;
        this.condition1 = condition1;
        this.condition1From = condition1From;
        this.condition1Factor = condition1Factor;
        this.condition2 = condition2;
        this.condition2From = condition2From;
        this.condition2Factor = condition2Factor;
        this.applyBonus = applyBonus;
    }

    public String getBonus() {
        return bonus;
    }

    public String getDayName() {
        return dayName;
    }

    public String getOwnAccountS() {
        return ownAccountS;
    }

    public String getLongDateS() {
        return longDateS;
    }

    public String getComments() {
        return comments;
    }

    public String getMonth() {
        return month;
    }

    public String getDate() {
        return date;
    }

    public String getActivityName() {
        return activityName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Returns the raw int, not formatted text, unlike most getters here.
     */
    public int getBreakTime() {
        return breakTime;
    }

    /**
     * Returns the raw int balance exactly as it was passed in.
     */
    public int getBalance() {
        return balance;
    }

    public String getAmount() {
        return amount;
    }

    public String getMultiPlier() {
        return multiPlier;
    }

    public String getCondition1() {
        return condition1;
    }

    public String getCondition1From() {
        return condition1From;
    }

    public String getCondition1Factor() {
        return condition1Factor;
    }

    public String getCondition2() {
        return condition2;
    }

    public String getCondition2From() {
        return condition2From;
    }

    public String getCondition2Factor() {
        return condition2Factor;
    }

    /**
     * applyBonus is kept as a String rather than a boolean, so readers must compare its text.
     */
    public String getApplyBonus() {
        return applyBonus;
    }
}
