/*
 * Holds one row of the allowance balance report as plain values: activity label, allowance, date
 * text, applied amount and balance. The CharSequence arguments are copied to Strings at
 * construction, so a null label or date throws there.
 */
package com.drarodex.myworktime.reports.allowance;

class AllowanceBalance {

    private String activityName;
    private float allowance;
    private String date;
    private float applied;
    private float balance;
    /**
     * Set to true after construction on rows that carry a total expressed in days rather than
     * hours.
     */
    public boolean isDaysTotal=false;

    public AllowanceBalance(CharSequence activityName, float allowance, CharSequence date, float applied, float balance){
        this.activityName=activityName.toString();
        this.allowance=allowance;
        this.date=date.toString();
        this.applied=applied;
        this.balance=balance;
    }

    public String getActivityName() {
        return activityName;
    }

    public float getAllowance() {
        return allowance;
    }

    public String getDate() {
        return date;
    }

    public float getApplied() {
        return applied;
    }

    public float getBalance() {
        return balance;
    }
}
