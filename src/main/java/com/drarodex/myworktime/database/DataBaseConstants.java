/*
 * Names the database file and the tables and columns for schedules, timesheets, settings,
 * templates and day templates. Interface fields are implicitly public static final, so these
 * strings are compile-time constants for any class that uses them.
 */
package com.drarodex.myworktime.database;

public interface DataBaseConstants {
	/**
	 * The same string is hard-coded as the database name in ExportDatabaseFileTask's one-argument
	 * constructor, so the two must match for the export to find the file.
	 */
	String DB_NAME = "com.drarodex.myworktime.database";
	

	
	// schedule table
	String scheduleTable = "schedule_table";
	String scheduleIdString = "schedule_id";
	String scheduleDateString = "schedule_date";
	String templateNameString = "template_name";
	String templateEnableString = "tempalte_enable";
	String ownAccountString = "own_account"; 
	String breakFlatHoursString = "break_flat_hours";
	String checkInColorString = "timee_sheet_check_in_color";
	String checkOutColorString = "timee_sheet_check_out_color";
	String commentString = "comments";
	
	// time sheets table
	String timeSheetsTable = "timesheets_table";
	String timeSheetIdString = "time_sheet_id";
	String startTimeString = "start_time";
	String endTimeString = "end_time";
	String activityTittleString = "activity_title";
	String activityIdString = "activity_id";
	String activityAllowanceDayString = "activity_allowance";
	String estimatedmodeString = "estimated_mode";
	String workingDayItemId = "working_day_item_id";
	
	// ////// settings table
	String settingsTable = "settings_table";
	/**
	 * Holds the same value as settingsDayTemplateIdString, so code using either constant refers to
	 * a column of that one name.
	 */
	String settingsIdString = "settings_day_template_id";
	String allowanceString = "allowance";
	String overrideReduceString = "override_reduce";
	String settingsNameString = "settings_name";
	String breakTimeString = "break_time";
	String flatModeString = "flat_mode";
	String flatTimeString = "flat_time";
	// my template table
	String myTemplateTable = "my_template_table";
	String myTempateIdString = "my_template_id";
	String hourlyRateString = "hourly_rate";
	String showAmountString = "show_amount";
	String amountString = "amount";
	String manualAmount = "time_sheet_amount_manual";

	// settings day template table
	String idString = "id";
	String dayString = "days";
	String settingsDayTemplateTable = "settings_day_template_table";
	String settingsDayTemplateIdString = "settings_day_template_id";
	String isenableString = "isenable";
	String useDefaultString = "use_default";
	String subsequenceString ="subsequence";
	String offsetString ="offset";
	String offsetValueString = "offset_value";
	
	
}
