/*
 * Holds one overtime report row: the values the writers put under the ingoing, in-range and
 * outgoing columns, plus the title and subtitle joined in the first column.
 */
package com.drarodex.myworktime.reports.overtimestat;

class ReportItem {
	private int atStart;
	private int range;
	private int total;
	private String title;
	private String subTitle;
	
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
	
	/**
	 * Formats a signed minute count as h:mm with a leading "-" for negatives. For example, -75
	 * becomes 75, giving hr 1 and min 15, so "-1:15", while 65 gives "1:05".
	 */
	private String convertPeriodToString(int tmp) {
		int min;
		int hr;
		if (tmp < 0) {
			tmp = Math.abs(tmp);
			hr = (int)(tmp / 60.0);
			min = tmp - hr * 60;
			
			if (min < 10)
				return "-"+ hr + ":" +"0"+ min;
			else 
				return "-"+ hr + ":" +min;
		} else {
			hr = (int)(tmp / 60.0);
			min = tmp - hr * 60;
			
			if (min < 10)
				return hr + ":" +"0"+ min;
			else 
				return hr + ":" +min;
		}
	}
}
