/*
 * Holds one report row: ReportGenerator draws title and subTitle as the label and passes range to
 * the bar. Apart from the title-row flag, values are fixed at construction.
 */
package com.drarodex.myworktime.reports.ovetimegraph;

class ReportItem {

    private int atStart, range, total;
    private String title, subTitle;
    /**
     * Defaults to false; only setTitleRow changes it.
     */
    private boolean isTitleRow = false;

    public ReportItem(int atStart, int range, int total, String title, String subTitle) {
        this.atStart = atStart;
        this.range = range;
        this.total = total;
        this.title = title;
        this.subTitle = subTitle;
    }

    public int getAtStart() {
        return atStart;
    }

    public int getRange() {
        return range;
    }

    public int getTotal() {
        return total;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setTitleRow(boolean isTitle) { this.isTitleRow = isTitle; }

    public boolean isTitleRow() { return this.isTitleRow; }
}
