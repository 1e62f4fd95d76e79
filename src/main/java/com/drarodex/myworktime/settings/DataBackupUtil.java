/*
 * Converts the app's stored data to one JSON string and restores it from such a string.
 * createDataString reads the settings row, preference values and every table and writes each as an
 * array under its own top-level key: "Settings", "TimeSheet", "Activity", "conditions",
 * "workingDayItem", "Schedule", "SettingsDayTemplate" and "MyTemplate". parseData inserts every
 * record as a new row, so the database assigns fresh ids. The exported "identifier" of each record
 * is kept as a string key on the inserted object, and later records use that key to find the new
 * id. For that lookup to work, conditions go in before working day items, then schedules, then
 * activities, and only then settings, timesheets and templates.
 */
package com.drarodex.myworktime.settings;

import android.content.Context;
import android.text.TextUtils;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.database.dao.ConditionDao;
import com.drarodex.myworktime.database.dao.WorkingDayDao;
import com.drarodex.myworktime.database.tables.WorkingDayItemTable;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.MyTemplate;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.Settings;
import com.drarodex.myworktime.model.SettingsDayTemplate;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.widget.WidgetProvider;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the context, so one instance can export and import many times; each call
 * opens and closes its own database handle.
 */
public class DataBackupUtil {
	
	/**
	 * Used to open the database, reach the preference singleton and stop the widget service during
	 * import.
	 */
	private final Context context;

	public DataBackupUtil(Context context) {
		super();
		this.context = context;
	}
	
	/**
	 * Builds the JSON by reading the settings row and the preferences into a one-element
	 * "Settings" array, then turning each table's rows into arrays of flat objects. Enums are
	 * written as ordinals, dates as GMT "MM/dd/yyyy" strings and ids as their numeric values,
	 * which parseData later reads back as string keys. The result is logged before it is returned.
	 * A JSONException from any put leaves the method before db.close is reached.
	 */
	public String createDataString() throws JSONException {
		// Formatting in GMT makes a millisecond value stored as 00:00 GMT print as that same
		// calendar day on a device in any time zone; parseData turns the date back into 00:00 GMT.
		final SimpleDateFormat backupDateFormat = new SimpleDateFormat("MM/dd/yyyy");
		backupDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        JSONObject globalJsonObject = new JSONObject();
        DataBase db = new DataBase(context);
		db.open();
		Settings settings =  db.getSettings();
		
		// The settings go into an array with a single element, and parseData loops over every
		// element it finds there.
		JSONArray settingsArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put("identifier", settings.getId());
		jsonObject.put("name", settings.getName());
		
		PreferenceManager manager = PreferenceManager.getInstance(context);
        
		// Array preferences are flattened into comma-separated strings, so the JSON holds one
		// string per preference rather than a JSON array.
		jsonObject.put("workingDaysVisible", Util.join(manager.getShowDaysBol(), ","));
		jsonObject.put("workingDayStandardBreakTimes", Util.join(manager.getDaysBreakTime(), ","));
		jsonObject.put("workingDayStandardOffsets", Util.join(manager.getDaysOffset(), ","));
		jsonObject.put("backUpShedule", Util.join(manager.getBackUpSchedulesBool(), ","));
		jsonObject.put("timeDialIntervalStart", manager.getTimeIntervalStart());
		jsonObject.put("timeDialIntervalEnd", manager.getTimeIntervalEnd());
		jsonObject.put("showDaysInReport",  manager.isShowHourToDayReportEnable());
		jsonObject.put("hrsToDayFormula", manager.getFormulaDayRate());
		jsonObject.put("timeStyle", manager.getTimeStyle());
		
		jsonObject.put("showButtonOption1", manager.isShowDayTemplateEnable());
		jsonObject.put("showButtonOption2", manager.isShowMyTemplateEnable());
		jsonObject.put("showButtonOption3", manager.isShowCopyLastSheetEnable());
		jsonObject.put("showButtonOption4", manager.isFastCheckInEnable());
		jsonObject.put("showButtonOption5", manager.isShowMyActivityEnable());
		jsonObject.put("missingTimeSheetReminder", manager.isDateMissingReminder());
		// The install date and the report range are millisecond values in the preferences and are
		// written as calendar dates, so any time of day is lost.
		jsonObject.put("liteFirstDate", backupDateFormat.format(new Date(manager.getInstallDate())));
		
		jsonObject.put("reportStartRangeDate", backupDateFormat.format(new Date(manager.getReportStartDay())));
		jsonObject.put("reportEndRangeDate",  backupDateFormat.format(new Date(manager.getReportEndDay())));
		jsonObject.put("userName",  manager.getHeadingUserName());
		jsonObject.put("companyName", manager.getHeadingCompanyName());
		jsonObject.put("defaultEmail",  manager.getEmail());
		// The sort order is stored as a number and written as a boolean that is true only when the
		// number equals 1.
		jsonObject.put("sortReportAscending", manager.getSortOrder() == 1);
		jsonObject.put("checkinActicityId", manager.getFastCheckInActivityId());
		jsonObject.put("allowanceActicityId", manager.getAllowanceActivityId());
		jsonObject.put("roundingOptionStart", manager.getRoundingOptionStart());
		jsonObject.put("roundingOptionEnd", manager.getRoundingOptionEnd());
		
		
		// The flags are read by index, so the returned array needs at least 16 entries here and at
		// least 17 for the second pass below, which reads index 16.
		boolean[] statesReport = manager.getReportOptionsState();
		// Stays true only when every flag is false; the loop stops at the first true flag. For
		// example, five flags set to false give true, and a single true flag at index 3 gives
		// false.
		boolean noneSelected = true;
		for(boolean state : statesReport){
			if(state){
				noneSelected = false;
				break;
			}
		}

		jsonObject.put("activityReportFilterStartDate", statesReport[0]);
		jsonObject.put("activityReportFilterEndDate",  statesReport[1]);
		jsonObject.put("activityRepotFilterBreak", statesReport[2]);
		jsonObject.put("activityReportFilterMultiplier", statesReport[3]);
		jsonObject.put("activityReportFilterCondition1",  statesReport[4]);
		jsonObject.put("activityReportFilterCondition1From", statesReport[5]);
		jsonObject.put("activityReportFilterCondition1Factor",  statesReport[6]);
		jsonObject.put("activityReportFilterCondition2", statesReport[7]);
		jsonObject.put("activityReportFilterCondition2From",  statesReport[8]);
		jsonObject.put("activityReportFilterCondition2Factor", statesReport[9]);
		jsonObject.put("activityReportFilterBonus", statesReport[10]);
		jsonObject.put("activityReportFilterApplyBonus",  statesReport[11]);
		jsonObject.put("activityRepotFilterAmount",  statesReport[12]);
		jsonObject.put("activityReportFilterComments",  statesReport[13]);
		jsonObject.put("activityReportFilterOwnAccount",  statesReport[14]);
		jsonObject.put("activityReportFilterBreakMin",  statesReport[14]);
		jsonObject.put("activityReportFilterBalanceMin",  statesReport[15]);
		jsonObject.put("activityReportFilterNone", noneSelected);
		
		jsonObject.put("applyToAnnualAllowance", manager.shouldUpdateAnnualAllowance());
		jsonObject.put("setAnnualAllowanceType", manager.getAllowanceCalcOption());
		
		jsonObject.put("saveReportToDropbox", manager.isSaveReportToLocalEnabled());
		// The four report format flags are read by position: index 0 for PDF, 1 for CSV, 2 for
		// HTML and 3 for XLS.
		boolean[] dropboxOptions = PreferenceManager.getInstance(context).getDropboxReportEnabledFormat();
		jsonObject.put("isPdfEnabled",  dropboxOptions[0]);
		jsonObject.put("isCsvEnabled",  dropboxOptions[1]);
		jsonObject.put("isHtmlEnabled",  dropboxOptions[2]);
		jsonObject.put("isXLSEnabled",  dropboxOptions[3]);
		jsonObject.put("resetOvertimeBalanceActivityId",  manager.getResetOvertimeBalanceActivityId());
		jsonObject.put("bonusCalculatorActivityId",  manager.getBonusCalcActivityId());
		jsonObject.put("bulkTimesheetTemplateId",  manager.getBulkTemplate());


		// JSONObject.put replaces an earlier value under the same key. The keys written again
		// below therefore keep these later values, read from a fresh call by the indexes of
		// PreferenceManager.setReportOptionsState.
		statesReport = manager.getReportOptionsState();
		noneSelected = true;
		for(boolean state : statesReport){
			if(state){
				noneSelected = false;
				break;
			}
		}

		jsonObject.put("activityReportFilterNone", noneSelected);
		jsonObject.put("activityReportFilterStartDate", statesReport[0]);
		jsonObject.put("activityReportFilterEndDate",  statesReport[1]);
		jsonObject.put("activityReportFilterBreak", statesReport[2]);
		jsonObject.put("activityReportFilterOwnAccount",  statesReport[12]);
		jsonObject.put("activityRepotFilterAmount",  statesReport[13]);
		jsonObject.put("activityReportFilterComments",  statesReport[16]);

		jsonObject.put("bonusCalculatorActivityId",  manager.getBonusCalcActivityId());
		// The settings object is complete only after the second pass, so it is added to the array
		// here rather than earlier.
		settingsArray.put(jsonObject);
		
		globalJsonObject.put("Settings", settingsArray);
		
		
		JSONArray timeSheetArray = new JSONArray();
		// Every timesheet is written with its own id and the raw ids of its activity and schedule;
		// parseData uses those ids as keys to link the rows again.
		Vector<TimeSheet> timeSheets =  db.getAllTimeSheet();
		for(int time = 0; time < timeSheets.size(); time++){
			TimeSheet sheet = timeSheets.get(time);
			jsonObject =  new JSONObject();
			jsonObject.put("flatTime", sheet.getFlatTime());
			jsonObject.put("startTime", sheet.getStartTime());
			jsonObject.put("amount", sheet.getAmount());
			jsonObject.put("activityId", sheet.getActivityId());
			jsonObject.put("comments", sheet.getComments());
			jsonObject.put("breakTime", sheet.getBreakTime());
			jsonObject.put("identifier", sheet.getId());
			jsonObject.put("scheduleId", sheet.getScheduleId());
			jsonObject.put("endTime", sheet.getEndTime());
			jsonObject.put("subSequence", sheet.getSubsequence());
			// The button colours are written as enum ordinals, so restoring them depends on the
			// constants of that enum keeping their order.
			jsonObject.put("checkInButtonColor", sheet.getCheckInBtnColor().ordinal());
			jsonObject.put("checkOutButtonColor", sheet.getCheckOutBtnColor().ordinal());
			// Written as 1 or 0; parseData treats a missing value as 0, so a file without it
			// restores a non-manual amount.
			jsonObject.put("amountManual", sheet.isAmountManual() ? 1 : 0);

			timeSheetArray.put(jsonObject);
		}


		globalJsonObject.put("TimeSheet", timeSheetArray);
		
		JSONArray activityArray = new JSONArray();
		Vector<OvertimeActivity> activitys = db.getAllActivity();
		for(int time = 0; time < activitys.size(); time++){
			OvertimeActivity activity = activitys.get(time);
			jsonObject =  new JSONObject();
			
			jsonObject.put("amount", activity.getAmount());
			jsonObject.put("overtimeReduce", activity.isOvertimeReduce());
			jsonObject.put("showAmount", activity.isShowAmount());
			jsonObject.put("allowance", activity.getAllowance());
			jsonObject.put("useDefault", activity.isUserDefault());
			jsonObject.put("identifier", activity.getId());
			jsonObject.put("flatMode", activity.isFlatMode());
			jsonObject.put("subSequence", activity.getSubsequence());
			jsonObject.put("activityTitle", activity.getTitle());
			// A constant 0 is written for the offset. parseData does not read this key, because it
			// leaves activity fields to OvertimeActivity.fromJson.
			jsonObject.put("offsetValue", 0);
			jsonObject.put("isEnabled", activity.isEnable());
			jsonObject.put("estimateMode", activity.isEstimateMode());
			jsonObject.put("breakFlatHrs", activity.isBreakFlatHours());
			jsonObject.put("ownAccount", activity.isOwnAccount());
			jsonObject.put("hourlyRate", activity.getHourlyRate());
			jsonObject.put("allowanceDays", activity.getAllowanceDays());
			jsonObject.put("amountStyle", activity.getAmountStyle().ordinal());
			jsonObject.put("breakDefault", activity.getBreakDefault());
			activityArray.put(jsonObject);
		}
		
		globalJsonObject.put("Activity", activityArray);
		
		
		// Conditions and working day items come from the application's database manager, not from
		// the handle opened above.
		ArrayList<Condition> conditions = MyOvertimeApplication.get().getDbManager().getALlConditions();
		JSONArray conditionsArray = new JSONArray();
		for(int time = 0; time < conditions.size(); time++){
			Condition condition = conditions.get(time);
			jsonObject =  new JSONObject();
			jsonObject.put("identifier", condition.getId());
			// The condition type is written as its ordinal, and parseData turns it back with
			// values()[n], so the enum's order has to stay the same.
			jsonObject.put("conditionType", condition.getCondition().ordinal());
			jsonObject.put("factor", condition.getConditionFactor());
			jsonObject.put("hour", condition.getConditionHour());
			jsonObject.put("time", condition.getConditionTime());
			conditionsArray.put(jsonObject);
		}
		
		globalJsonObject.put("conditions", conditionsArray);
		
		ArrayList<WorkingDayItem> items = MyOvertimeApplication.get().getDbManager().getAllWorkingDayItems();
		JSONArray dayItemsArray = new JSONArray();
		for(int time = 0; time < items.size(); time++){
			WorkingDayItem item = items.get(time);
			jsonObject =  new JSONObject();
			jsonObject.put("identifier", item.getId());
			// The offset is always written as 0, and parseData passes 0 for it too, whatever the
			// stored item held.
			jsonObject.put("offset", 0);
			jsonObject.put("breakTime", item.getBreakTime());
			jsonObject.put("condition1_id", item.getCondition1Id());
			jsonObject.put("condition2_id", item.getCondition2Id());
			jsonObject.put("showDay", item.isShowDay());
			jsonObject.put("addToBalance", item.shouldAddToBalance());
			dayItemsArray.put(jsonObject);
		}
		
		globalJsonObject.put("workingDayItem", dayItemsArray);
		
		Vector<Schedule> schedules =  db.getAllSchedule();
		JSONArray schedulesArray = new JSONArray();
		for(int time = 0; time < schedules.size(); time++){
			Schedule schedule = schedules.get(time);
			jsonObject =  new JSONObject();
			// The schedule date is a millisecond value, printed in GMT so that the day matches the
			// date which parseData rebuilds at 00:00 GMT.
			jsonObject.put("scheduleDate", backupDateFormat.format(new Date(schedule.getScheduleDate())));
			jsonObject.put("identifier", schedule.getId());
			jsonObject.put("offset", 0);
			jsonObject.put("working_day_item", schedule.getWorkingDayItemId());
			schedulesArray.put(jsonObject);
		}
		
		globalJsonObject.put("Schedule", schedulesArray);
		
		Vector<SettingsDayTemplate> settingsDayTemplates =  db.getAllSettingsDayTemplate();
		JSONArray settingsDayTemplatesArray = new JSONArray();
		for(int time = 0; time < settingsDayTemplates.size(); time++){
			SettingsDayTemplate template = settingsDayTemplates.get(time);
			jsonObject =  new JSONObject();
			jsonObject.put("scheduleId", template.getScheduleId());
			jsonObject.put("templateEnabled", template.isTemplateEnable());
			// The stored day is written one lower and parseData adds one back; a stored day 1 is
			// exported as 0 and restored as 1.
			jsonObject.put("day", template.getDay() - 1);
			jsonObject.put("identifier", template.getId());
			settingsDayTemplatesArray.put(jsonObject);
		}
		
		globalJsonObject.put("SettingsDayTemplate", settingsDayTemplatesArray);
		
		Vector<MyTemplate> myTemplates =  db.getAllTemplates();
		JSONArray myTemplatesArray = new JSONArray();
		for(int time = 0; time < myTemplates.size(); time++){
			MyTemplate mytemplate = myTemplates.get(time);
			jsonObject =  new JSONObject();
			jsonObject.put("scheduleId", mytemplate.getScheduleId());
			jsonObject.put("templateName", mytemplate.getName());
			jsonObject.put("identifier", mytemplate.getId());
			jsonObject.put("subSequence", mytemplate.getSubSequence());
			myTemplatesArray.put(jsonObject);
		}
		
		globalJsonObject.put("MyTemplate", myTemplatesArray);
		
		// The whole backup, including names, comments and the email address, goes to the app log
		// before it is returned.
		Util.Log(globalJsonObject.toString());
		db.close();
		// The closed database handle is not used after this point; the string is built again from
		// the JSON object.
		return globalJsonObject.toString();
	}
	
	
	/**
	 * Restores a backup produced by createDataString by inserting new rows and remapping
	 * references through the exported identifiers. It returns false on any JSONException, and also
	 * when a schedule date fits neither date format. In both cases it closes the database first.
	 * Rows inserted before the failure are not removed by this method. Preferences are written
	 * along the way through PreferenceManager.
	 */
	public boolean parseData(String data) {
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        final SimpleDateFormat backupDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        // This handle and both DAOs share one underlying database object, so rows inserted through
        // either path are visible to the key lookups that follow.
        DataBase db = new DataBase(context, true);
        db.open();
        ConditionDao conditionDao = new ConditionDao(db.getDatabase());
        WorkingDayDao workingDayDao = new WorkingDayDao(db.getDatabase());
        // The widget service is stopped before any rows change, and nothing in this method
        // restarts it.
        WidgetProvider.stopService(context);
        PreferenceManager manager = PreferenceManager.getInstance(context);
        try {
            // The text is parsed as a whole first; malformed JSON fails here before anything is
            // inserted.
            jsonObject = new JSONObject(data);
            jsonArray = jsonObject.getJSONArray("Settings");
            JSONArray settingsArray = jsonArray;
            boolean isUpdatingVersion = false;
            String bulkTimesheetTemplateId = "";
            
            // optString returns the given fallback when the key is absent, so the flag is true
            // only when the first settings entry carries "workingDayStandardOffsets". An empty
            // "Settings" array makes getJSONObject(0) throw, and the method returns false before
            // any insert.
            if(!jsonArray.getJSONObject(0).optString("workingDayStandardOffsets", "abc").equals("abc")){
        		isUpdatingVersion = true;
            }
            
            // These lists hold the inserted objects, each tagged with the identifier it had in the
            // file. The get...ByKey helpers search them to turn old identifiers into new row ids.
            ArrayList<OvertimeActivity> activities = new ArrayList<OvertimeActivity>();
            ArrayList<Schedule> schedules = new ArrayList<Schedule>();
            ArrayList<Condition> conditions = new ArrayList<Condition>();
            ArrayList<WorkingDayItem> workingDayItemArray = new ArrayList<WorkingDayItem>();
            
            
            
            // When "conditions" is missing or null, working day items are not read from the file;
            // the table helper fills them, and since workingDayItemArray stays empty, every
            // schedule gets -1 as its working day item.
            if(!jsonObject.isNull("conditions")){
            	JSONArray conditionsArray =  jsonObject.getJSONArray("conditions");
            	for(int condtionidx = 0; condtionidx < conditionsArray.length(); condtionidx++){
            		JSONObject itemcondition;
					try {
						itemcondition = conditionsArray.getJSONObject(condtionidx);
						// The ordinal is mapped straight back to the enum constant, so it relies
						// on the same order of constants as at export.
						Condition.WorkingDayConditionType itemCon = Condition.WorkingDayConditionType.values()[itemcondition.getInt("conditionType")];
						int conditionHour = itemcondition.getInt("hour");
						int conditionTIme = itemcondition.getInt("time");
						// The factor is read through getString, which converts a numeric JSON
						// value to text, and is then parsed as a float.
						float conditionFactror = Float.parseFloat(itemcondition.getString("factor"));
						
						// An id of -1 is passed in, and the id returned by the insert replaces it,
						// so the new row's id and not the exported one is what later links use.
						Condition holdingCondition = new Condition(-1, itemCon, conditionTIme, conditionHour, conditionFactror);
						int id  = (int) conditionDao.insert(holdingCondition);
						holdingCondition.setId(id);
						// The numeric identifier comes back as text, so an exported id 7 becomes
						// key "7". A working day item whose "condition1_id" is 7 is read the same
						// way and matches it.
						holdingCondition.setKey(itemcondition.getString("identifier"));
						conditions.add(holdingCondition);
					} catch (JSONException e) {
						// malformed condition entries are skipped
					}
            	}
            	
            	// This is read only inside the conditions branch and is required there; if it is
            	// absent the JSONException reaches the outer handler and the import stops.
            	JSONArray workingDayItems = jsonObject.getJSONArray("workingDayItem");
            	for(int condtionidx = 0; condtionidx < workingDayItems.length(); condtionidx++){
            		JSONObject workingDayItem;
					try {
						workingDayItem = workingDayItems.getJSONObject(condtionidx);
                		String condition1Id = workingDayItem.getString("condition1_id");
                		String condition2Id = workingDayItem.getString("condition2_id");
                		// A condition id with no match gives -1. The same happens when its
                		// condition entry was skipped as malformed.
                		Condition condition1 = getConditionyByKey(conditions, condition1Id);
                		Condition condition2 = getConditionyByKey(conditions, condition2Id);
                		int cd1 = condition1 != null ? condition1.getId() : -1;
                		int cd2 = condition2 != null ? condition2.getId() : -1;
						int breakTime = workingDayItem.getInt("breakTime");
						boolean isShow = workingDayItem.getBoolean("showDay");
						// Backups without this key restore the item as added to the balance.
						boolean	addToBalance = workingDayItem.optBoolean("addToBalance", true);
						
	            		String identifier = workingDayItem.getString("identifier");
						// The offset is fixed at 0 and the id at -1 until the insert returns the
						// real one.
						WorkingDayItem item = new WorkingDayItem(-1, isShow, 0, breakTime, cd1, cd2, addToBalance);
                		int id  = (int) workingDayDao.insert(item);
                		item.setId(id);
                		item.setKey(identifier);
						workingDayItemArray.add(item);
					} catch (JSONException e) {
						// malformed working day entries are skipped
					}
            	}
        		
            } else {
            	WorkingDayItemTable.addUpdateWorkingDayTable(db.getDatabase(), context);
            }
            
            // Schedules are inserted before activities and timesheets, because timesheets and both
            // template kinds look up their schedule by key.
            jsonArray = jsonObject.getJSONArray("Schedule");
            for(int idx = 0; idx < jsonArray.length(); idx++){
            	JSONObject scheduleJson = jsonArray.getJSONObject(idx);
            	// optString yields an empty string when the key is missing, which leaves the
            	// schedule with working day item -1.
            	String key = scheduleJson.optString("working_day_item");
            	WorkingDayItem item = null;
            	int dayItemsId = -1;
            	if(!TextUtils.isEmpty(key)){
                	item = getWorkingDayItemByKey(workingDayItemArray, key);
                	if(item != null){
                		dayItemsId = item.getId();
                	}
            	}

            	// The placeholder is replaced by one of the two parses below, or the method
            	// returns.
            	Date datescheduleJson = new Date(-1);

				try {
					// This format has no time zone set, so the date is parsed as local midnight;
					// the calendar steps below move it to GMT.
					datescheduleJson = backupDateFormat.parse(scheduleJson.getString("scheduleDate"));
				} catch (ParseException e) {
					e.printStackTrace();
					// The second attempt uses the device's long date format, so the same file can
					// fail on a device with another locale.
					DateFormat longDateFormat = Util.getLongDateFormat(context);
					try {
						datescheduleJson = longDateFormat.parse(scheduleJson.getString("scheduleDate"));
					} catch (ParseException e1) {
						e1.printStackTrace();
						// A date that neither format accepts ends the whole import, not only this
						// schedule.
						db.close();
						return false;
					}
				}
				
            	// setTimeZone after setTime keeps the fields of the parsed local date, and getTime
            	// reads them in GMT, so in any zone the result is 00:00 GMT of the date in the file.
            	Calendar calendar = Calendar.getInstance();
        		calendar.setTime(datescheduleJson);
        		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        		calendar.set(Calendar.MILLISECOND, 0);
        		calendar.set(Calendar.SECOND, 0);
        		calendar.set(Calendar.MINUTE, 0);
        		calendar.set(Calendar.HOUR_OF_DAY, 0);
        		datescheduleJson = calendar.getTime();
            	
            	// The stored date is the normalized 00:00 GMT value, which is the form
            	// createDataString prints back in GMT.
            	Schedule schedule = new Schedule(-1, 0, datescheduleJson.getTime(), dayItemsId);
            	Schedule s = db.insertSchedule(schedule);
            	// The key is attached after the insert, to the object the database returned,
            	// because that object carries the new id.
            	s.setKey(scheduleJson.getString("identifier"));
            	schedules.add(s);
            }
            
            jsonArray = jsonObject.getJSONArray("Activity");
            
            for(int idx = 0; idx < jsonArray.length(); idx++){
            	JSONObject jsonActivityObject = jsonArray.getJSONObject(idx);
            	OvertimeActivity activity = new OvertimeActivity();
            	// OvertimeActivity does its own field parsing; the flag tells it whether the first
            	// settings entry had "workingDayStandardOffsets".
            	activity.fromJson(jsonActivityObject, isUpdatingVersion);
            	OvertimeActivity activitySaved = db.insertActivity(activity);
            	// optString gives an empty key when "identifier" is absent, so the key is never
            	// null and later equals calls on it cannot fail.
            	activitySaved.setKey(jsonActivityObject.optString("identifier"));
            	activities.add(activitySaved);
            }
            
            // The timesheet array is fetched here but used only after the settings loop, which
            // must run first so that preference ids point at the new activity rows.
            jsonArray = jsonObject.getJSONArray("TimeSheet");
            
            int settingsIdx = 0;
            int settingsId = 1;
        	// Each settings entry is inserted with ids 1, 2 and so on. After the loop, settingsId
        	// holds the last one, and every day template is linked to it.
        	while (settingsIdx < settingsArray.length()) {
            	JSONObject jsonSettingsObject = settingsArray.getJSONObject(settingsIdx);
            	// Overwritten on each pass, so only the last entry's value is matched against the
            	// templates at the end.
            	bulkTimesheetTemplateId  = jsonSettingsObject.optString("bulkTimesheetTemplateId", "");
            	String settingName = jsonSettingsObject.optString("name");
            	// The pre-increment makes the first settings id 1, not 0, and also moves the loop
            	// forward.
            	Settings settings = new Settings(++settingsIdx, settingName);
            	db.insertSetting(settings);
            	
        		settingsId = settings.getId();
        		
            	
            	String activityCheckCheckIn = jsonSettingsObject.optString("checkinActicityId");
            	
            	// The remaining preference values are applied by manager.fromJson, which runs only
            	// inside this branch, so it needs a non-empty check-in activity id.
            	if(activityCheckCheckIn!= null && activityCheckCheckIn.length() > 0){
                	OvertimeActivity checkIn = getActivityByKey(activities, activityCheckCheckIn);
                	if(checkIn != null){
                		manager.setFastCheckInActivity(checkIn.getId());
                		manager.setCheckIn(checkIn.getId());
                	}
            	
            	// This runs after the check-in ids are set, and the three remapped ids below are
            	// set after it, so for any activity found by its key the new database id is what
            	// stays stored.
            	manager.fromJson(jsonSettingsObject);
            	}
            	
            	// Each exported activity id is looked up by key; when no activity matches, the
            	// preference is left as it was.
            	String activityCheck = jsonSettingsObject.optString("allowanceActicityId", "");
            	if(activityCheckCheckIn!= null && activityCheckCheckIn.length() > 0){
                	OvertimeActivity annualLeave =  getActivityByKey(activities, activityCheck);
                	if(annualLeave != null){
                		manager.setAllowanceActivityId(annualLeave.getId());
                	}
            	}

            	activityCheck = jsonSettingsObject.optString("resetOvertimeBalanceActivityId", "");
            	if(activityCheckCheckIn!= null && activityCheckCheckIn.length() > 0){
            		OvertimeActivity bonusCalc =  getActivityByKey(activities, activityCheck);
            		if(bonusCalc != null){
            			manager.setResetOvertimeBalanceActivityId(bonusCalc.getId());
            		}
            	}

            	activityCheck = jsonSettingsObject.optString("bonusCalculatorActivityId", "");
            	if(activityCheckCheckIn!= null && activityCheckCheckIn.length() > 0){
            		OvertimeActivity bonusCalc =  getActivityByKey(activities, activityCheck);
            		if(bonusCalc != null){
            			manager.setBonusCalcActivityId(bonusCalc.getId());
            		}
            	}
            }
            
            // Each timesheet is inserted with the new ids of its activity and schedule, or -1 for
            // a key that matches nothing.
            for(int idx = 0; idx < jsonArray.length(); idx++){
            	JSONObject jsonTimeSheetObject = jsonArray.getJSONObject(idx);
            	
            	// The amount is read as a double and narrowed to float, so a value carrying more
            	// precision than a float is rounded.
            	float timeSheetAmount = (float) jsonTimeSheetObject.getDouble("amount");
				String comments  = jsonTimeSheetObject.getString("comments");
				int endTime  = jsonTimeSheetObject.getInt("endTime");
				int startTime  = jsonTimeSheetObject.getInt("startTime");
				int flatTime  = jsonTimeSheetObject.getInt("flatTime");
				int breakTime  = jsonTimeSheetObject.getInt("breakTime");
				int subSequence = jsonTimeSheetObject.getInt("subSequence");
				// optInt gives 0 when the key is missing, so older backups restore the first
				// constant of the colour enum.
				TimeSheet.CheckInOutButtonColor checkInColor = TimeSheet.CheckInOutButtonColor.values()[jsonTimeSheetObject.optInt("checkInButtonColor")];
				TimeSheet.CheckInOutButtonColor checkOutColor = TimeSheet.CheckInOutButtonColor.values()[jsonTimeSheetObject.optInt("checkOutButtonColor")];
				// Only the value 1 marks the amount as manual; 0, a missing key and any other
				// number all give false.
				boolean amountManual = jsonTimeSheetObject.optInt("amountManual", 0) == 1;
            	
            	String activityKey = jsonTimeSheetObject.getString("activityId");
            	
            	
            	OvertimeActivity activity = getActivityByKey(activities, activityKey);
            	
            	// An activity id that matches nothing gives -1 rather than stopping the import.
            	int activityId = activity != null ? activity.getId() : -1;
            	
            	String scheduleByKey = jsonTimeSheetObject.getString("scheduleId");
            	Schedule schedule  = getScheduleByKey(schedules, scheduleByKey);
            	
            	int scheduleKey = -1;
            	if(schedule != null){
            		scheduleKey = schedule.getId();
            	} else {
            		// A timesheet whose schedule key matches nothing is still inserted, with
            		// schedule -1; only its index in the array is logged.
            		Util.Log("Time: " + idx);
            	}
            	TimeSheet sheet = new TimeSheet(timeSheetAmount, comments, endTime, startTime, flatTime, breakTime, subSequence, activityId,
            			scheduleKey, checkInColor, checkOutColor);
            	sheet.setAmountManual(amountManual);
            	db.insertTimesheet(sheet);
            }
            
            
            
            jsonArray = jsonObject.getJSONArray("SettingsDayTemplate");
            for(int idxTemplate = 0; idxTemplate < jsonArray.length(); idxTemplate++){
                JSONObject myTemplate = jsonArray.getJSONObject(idxTemplate);
                String settingTemplateScheduleId = myTemplate.getString("scheduleId");
            	boolean settingTemplateEnable = myTemplate.getBoolean("templateEnabled");
                // The day is raised by one to undo the minus one written at export.
                int settingTemplateDay = myTemplate.getInt("day") + 1;
                
            	Schedule schedule  = getScheduleByKey(schedules, settingTemplateScheduleId);
            	
            	int scheduleKey = -1;
            	if(schedule != null){
            		scheduleKey = schedule.getId();
            	}
            	// The restored day goes in as both of the first two arguments, and the template is
            	// linked to the last settings row inserted above.
            	SettingsDayTemplate template = new SettingsDayTemplate(settingTemplateDay, settingTemplateDay, settingTemplateEnable,
            			scheduleKey, settingsId);
            	db.insertSettingsDayTemplate(template);
            }
            
            jsonArray = jsonObject.getJSONArray("MyTemplate");
            // Templates get ids 1, 2 and so on in file order, through the pre-increment below.
            int templateId = 0;
            for(int idxTemplate = 0; idxTemplate < jsonArray.length(); idxTemplate++){

                JSONObject myTemplate = jsonArray.getJSONObject(idxTemplate);
                String templeScheduleId = myTemplate.getString("scheduleId");
                String templateName = myTemplate.getString("templateName");
                int templatSubSequence = myTemplate.getInt("subSequence");
                String identifier = myTemplate.optString("identifier");
                
            	Schedule schedule  = getScheduleByKey(schedules, templeScheduleId);
            	
            	int scheduleKey = -1;
            	if(schedule != null){
            		scheduleKey = schedule.getId();
            	}
            	// The id passed in may differ from the one the database keeps, which is why the
            	// returned object is used from here on.
            	MyTemplate template = new MyTemplate(++templateId, templatSubSequence, templateName, scheduleKey);
            	template = db.insertMyTemplate(template);
            	// The bulk template preference is set to the new id of the template whose old
            	// identifier equals the value from the settings, e.g. exported id 3 matches the
            	// template with identifier "3". The empty check skips this when the settings had
            	// no such value.
            	if(!TextUtils.isEmpty(bulkTimesheetTemplateId) && identifier.equals(bulkTimesheetTemplateId) && template != null){
            		manager.setBulkTemplate(template.getId());
            	}
            }
        } catch (JSONException e) {
            // Every JSONException not caught inside the condition and working day loops ends up
            // here, including a required array or field that is missing.
            e.printStackTrace();
            db.close();
            return false;
        }
        
        db.close();
        return true;
    }


    /**
     * Linear search that returns the first condition whose key equals the given text, or null when
     * none does; every key is set from getString, so none is null.
     */
    private Condition getConditionyByKey(ArrayList<Condition> conditions, String key) {
    	for(Condition condition : conditions){
    		if(condition.getKey().equals(key)){
    			return condition;
    		}
    	}
	
		return null;
	}
    
    
    /**
     * Returns the first working day item whose key matches, or null. The list is empty when the
     * backup had no "conditions", so null is returned for every key then.
     */
    private WorkingDayItem getWorkingDayItemByKey(ArrayList<WorkingDayItem> workingDayItemArray, String key) {
    	for(WorkingDayItem condition : workingDayItemArray){
    		if(condition.getKey().equals(key)){
    			return condition;
    		}
    	}
	
		return null;
	}
    
    /**
     * Returns the first activity with the given key, or null. Keys come from optString, so an
     * activity without an identifier has an empty key, and only an empty search key matches it.
     */
    private OvertimeActivity getActivityByKey(ArrayList<OvertimeActivity> activities, String activityKey) {
    	for(OvertimeActivity activity : activities){
    		if(activity.getKey().equals(activityKey)){
    			return activity;
    		}
    	}
	
		return null;
	}
    
    /**
     * Returns the first schedule whose key matches, or null. Callers then use -1 as the schedule
     * id.
     */
    private Schedule getScheduleByKey(ArrayList<Schedule> schedules, String scheduleKey) {
    	for(Schedule schedule : schedules){
    		if(schedule.getKey().equals(scheduleKey)){
    			return schedule;
    		}
    	}
	
		return null;
	}

}
