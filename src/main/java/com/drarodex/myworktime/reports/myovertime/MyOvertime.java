/*
 * Row holder for one report line, filled once through the constructor and only read afterwards.
 * The balance stays numeric, in minutes, while the cumulative value arrives already formatted, so
 * the holder does no time arithmetic or formatting itself.
 */
package com.drarodex.myworktime.reports.myovertime;

/**
 * One day of the My Overtime report: weekday, date, the day's balance in minutes and the
 * cumulative balance as shown.
 */
public class MyOvertime {
    private String weekday;
    private String date;
    private int balance;
    private String cumulativeString;

    public MyOvertime(String weekday, String date, int balance, String cumulativeString) {
        this.weekday = weekday;
        this.date = date;
        this.balance = balance;
        this.cumulativeString = cumulativeString;
    }

    public String getWeekday() {
        return weekday;
    }

    public String getDate() {
        return date;
    }

    public int getBalance() {
        return balance;
    }

    public String getCumulativeString() {
        return cumulativeString;
    }
}
