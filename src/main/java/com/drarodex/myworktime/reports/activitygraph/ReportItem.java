/*
 * Pairs an OvertimeActivity with its total for one report row; the total is the value scaled
 * against maxRange and formatted, and can be changed through setTotal.
 */
package com.drarodex.myworktime.reports.activitygraph;

import com.drarodex.myworktime.model.OvertimeActivity;

class ReportItem {

    private int total = 0;
    private OvertimeActivity activity;

    public ReportItem(int total, OvertimeActivity activity) {
        this.total = total;
        this.activity = activity;
    }

    public int getTotal() {
        return total;
    }

    public OvertimeActivity getActivity() {
        return activity;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
