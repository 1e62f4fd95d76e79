/*
 * Drives the home-screen widget's check-in/check-out buttons and redraws its view from the
 * database. onReceive stores the widget ids, preferences and context in fields and routes by
 * intent action. Both button actions go through updateCheckInState, which makes sure today's
 * schedule exists, then opens or closes a time sheet and redraws via reloadView. The reload action
 * redraws directly. reloadView chooses which schedule to show and fills a fresh RemoteViews,
 * delegating balance totals to estimateIndicators. A failed check or a missing fast-check-in setup
 * swaps the form for an error panel through showError.
 */
package com.drarodex.myworktime.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.HourBonusCalculator;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.TimeBonusCalculator;
import com.drarodex.myworktime.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class MyWidgetIntentReceiver extends BroadcastReceiver {
	/**
	 * Set on every onReceive and read by doCheckIn, doCheckOut, canCheckFromWidget and
	 * estimateIndicators, so those methods only work after onReceive has run.
	 */
	private PreferenceManager manager;
	private Context context;
	/**
	 * Ids of the widgets to redraw, taken from the intent and passed on into every rebuilt click
	 * intent so later taps target the same widgets.
	 */
	private int[] ids;
	/**
	 * One day in milliseconds (86,400,000), used to step schedule keys and start times back by a
	 * day.
	 */
	protected static final int singleDayMillis = 1000*60*60*24;
	@Override
	public void onReceive(Context context,final Intent intent) {
		
		ids = intent.getIntArrayExtra("_ID");
		manager = PreferenceManager.getInstance(context);
		this.context = context;
		// Both the fast check-in button and the play/pause indicator toggle the check-in state.
		// Any other action is ignored.
		if(intent.getAction().equals(WidgetProvider.WIDGET_BUTTON)){
			updateCheckInState(context);
		}
		else if (intent.getAction().equals(WidgetProvider.WIDGET_BUTTON_PLAY_PAUSE)) {
			updateCheckInState(context);
		}
		else if(intent.getAction().equals(WidgetProvider.WIDGET_RELOAD_BUTTON)){
			reloadView(context);
		}
	}
	
    /**
     * Rebuilds the whole widget view from scratch. A RemoteViews update replaces the previous one,
     * so the click intents and every visibility are set again each time. The database stays open
     * until the update is pushed.
     */
    private void reloadView(Context context) {
    	DataBase db = new DataBase(context);
		db.open();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews( context.getPackageName(),R.layout.widget_layout);
        remoteViews.setOnClickPendingIntent(R.id.widgetReload, WidgetProvider.buildReloadPendingIntent(context, ids));
        remoteViews.setOnClickPendingIntent(R.id.fastCheckInBtn, WidgetProvider.buildButtonPendingIntent(context, ids));
        remoteViews.setOnClickPendingIntent(R.id.iv_checkin_indicator, WidgetProvider.buildPlayPauseButtonPendingIntent(context, ids));
        PreferenceManager preferenceManager = PreferenceManager.getInstance(context);
        // The same sequence as in updateCheckInState, so both methods produce the same schedule
        // key for a given day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);  
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));  
		
		// When yesterday's last time sheet has no end time (-1), the user is still checked in
		// across midnight, so the view stays on yesterday's schedule.
		Schedule schedule = db.getSchedule(calendar.getTimeInMillis() - singleDayMillis);
    	if(schedule != null){
    		Vector<TimeSheet> timeSheets = db.getAllTimeSheet(schedule);
    		if(timeSheets.size() > 0){
    			TimeSheet lastTimeSheet = timeSheets.get(timeSheets.size() - 1);
    			if(lastTimeSheet.getEndTime() == -1){
    				calendar.setTimeInMillis(calendar.getTimeInMillis() - singleDayMillis);
    			}
    				
    		}
    	}
		
        int valueFormat = preferenceManager.getTotalValueFormat();
		// Time style 0 shows 12-hour times. Any other value shows 24-hour times, and style 2 also
		// switches balances to decimal hours.
		boolean is24HourFormat = preferenceManager.getTimeStyle() != 0;
		boolean isCheckIn = preferenceManager.getCheckedInId() != -1;

		
		schedule = db.getSchedule(calendar.getTimeInMillis());
		
        // Defaults for the no-sheet case. The branches below only reveal the views they need.
        remoteViews.setViewVisibility(R.id.form, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.errorLinear, View.GONE);
        remoteViews.setViewVisibility(R.id.tv_time_counter, View.GONE);
        remoteViews.setViewVisibility(R.id.tv_expected_balance, View.GONE);
        
        remoteViews.setViewVisibility(R.id.linear_default_flat_time, View.GONE);
        remoteViews.setViewVisibility(R.id.tv_daily_bonus_msg, View.GONE);
        
        remoteViews.setViewVisibility(R.id.fastCheckInBtn, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.iv_checkin_indicator, View.GONE);
		if(schedule != null){
			remoteViews.setTextViewText(R.id.dailyOffsetTv, Util.convertPeriodToString(schedule.getOffsetTime(),valueFormat));
			remoteViews.setTextViewText(R.id.offsetTv, Util.convertPeriodToString(schedule.getOffsetTime(),valueFormat));
			
			Vector<TimeSheet> timeSheets =  db.getAllTimeSheet(schedule);
			Vector<OvertimeActivity> activities = db.getAllActivity();
			Calendar currentCal = Calendar.getInstance();
			Log.d("WidgetReceiver", "TimeSheet Size:"+ timeSheets.size());
			if(timeSheets.size() > 0){
				TimeSheet lastTimeSheet = timeSheets.get(timeSheets.size() - 1);
				
				remoteViews.setViewVisibility(R.id.dateTv, View.GONE);
				remoteViews.setViewVisibility(R.id.showCaseOffset, View.GONE);
				remoteViews.setViewVisibility(R.id.offsetLinear, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.fastCheckInBtn, View.GONE);
		    	remoteViews.setViewVisibility(R.id.iv_checkin_indicator, View.VISIBLE);
				    	
		    	// Start times are minutes since midnight. elapsedTime is in seconds and feeds the
		    	// live counter and the expected balance.
		    	long elapsedTime = 0;
		    	long startTime = lastTimeSheet.getStartTime();
		    	Calendar startCal = Calendar.getInstance();
		    	
		    	int hour = lastTimeSheet.getStartTime()/60;
		    	
		    	// If the start hour is later than the current hour, the session began yesterday.
		    	// For example, a start of 1380 (23:00) read at 01:15 moves back a day, giving
		    	// about 2h15m.
		    	if(startCal.get(Calendar.HOUR_OF_DAY) < hour)
		    		startCal.setTimeInMillis(startCal.getTimeInMillis() - singleDayMillis);
                startCal.set(Calendar.HOUR_OF_DAY, hour);
                startCal.set(Calendar.MINUTE,  (int) (startTime%60));
	            // Only hour and minute are overwritten, so the current seconds and milliseconds
	            // cancel out in the difference.
	            elapsedTime =  (currentCal.getTimeInMillis() - startCal.getTimeInMillis())/1000;
	            
		    	
				boolean isDecimalTime = preferenceManager.getTimeStyle() == 2;
				OvertimeActivity activity = getActivity(lastTimeSheet.getActivityId(), activities);
				remoteViews.setTextViewText(R.id.lastInTime, is24HourFormat ? Util.getTimeString(lastTimeSheet.getStartTime()) : Util.getTimeStringIn12HourFormat(lastTimeSheet.getStartTime()));
				remoteViews.setTextViewText(R.id.lastOutTime, is24HourFormat ? Util.getTimeString(lastTimeSheet.getEndTime()) : Util.getTimeStringIn12HourFormat(lastTimeSheet.getEndTime()));
				// While checked in, the indicator shows stop and the running counter replaces the
				// balances. The expected balance is hidden for activities with flat break hours.
				if(isCheckIn){
					remoteViews.setViewVisibility(R.id.lastInBalanceLinear, View.GONE);
					remoteViews.setViewVisibility(R.id.dailyBalanceLinear, View.GONE);
					
					remoteViews.setViewVisibility(R.id.lastInTimeLinear, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.lastOutTimeLinear, View.GONE);
					
					remoteViews.setInt(R.id.iv_checkin_indicator, "setBackgroundResource", R.drawable.stop_btn);	// Stop button
					
					remoteViews.setViewVisibility(R.id.tv_time_counter, View.VISIBLE);
					remoteViews.setTextViewText(R.id.tv_time_counter,getTimeString(elapsedTime));
					
					if(!activity.isBreakFlatHours())
					{
						remoteViews.setViewVisibility(R.id.tv_expected_balance, View.VISIBLE);
					}
				}
				else
				{
					remoteViews.setViewVisibility(R.id.lastInBalanceLinear, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.dailyBalanceLinear, View.VISIBLE);
					
					remoteViews.setViewVisibility(R.id.lastInTimeLinear, View.GONE);
					remoteViews.setViewVisibility(R.id.lastOutTimeLinear, View.VISIBLE);
					
					remoteViews.setInt(R.id.iv_checkin_indicator, "setBackgroundResource", R.drawable.play_btn);
					// For flat-break activities, the checked-out view shows the sheet's stored
					// break time.
					if(activity.isBreakFlatHours())
			    	{
			    		remoteViews.setViewVisibility(R.id.linear_default_flat_time, View.VISIBLE);
			    		remoteViews.setTextViewText(R.id.tv_default_flat_time, Util.convertPeriodToString(lastTimeSheet.getBreakTime(),isDecimalTime,valueFormat));
			    	}
				}
				// Runs in both states. It fills the balance texts and the expected balance even
				// when those views are hidden.
				estimateIndicators(timeSheets, schedule, activities ,remoteViews, elapsedTime);
			}
			else
	        {
				// A schedule with no sheets yet shows today's date and the day's offset instead of
				// the last in/out times.
				Log.d("WidgetReceiver", "Showing initial:"+ timeSheets.size());
				
	        	Date curDate = new Date();
	        	// The date uses the device locale and is formatted in GMT.
	        	SimpleDateFormat bformat = new SimpleDateFormat("EEEE, MMM dd, yyyy",	context.getResources().getConfiguration().locale);
	            bformat.setTimeZone(TimeZone.getTimeZone("GMT"));
	            remoteViews.setTextViewText(R.id.dateTv, bformat.format(curDate));
	            
	        	remoteViews.setViewVisibility(R.id.dateTv, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.showCaseOffset, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.offsetLinear, View.GONE);
				
				remoteViews.setViewVisibility(R.id.lastInTimeLinear, View.GONE);
				remoteViews.setViewVisibility(R.id.lastOutTimeLinear, View.GONE);
				
				remoteViews.setViewVisibility(R.id.lastInBalanceLinear, View.GONE);
				remoteViews.setViewVisibility(R.id.dailyBalanceLinear, View.GONE);
		        remoteViews.setTextViewText(R.id.offsetTv, Util.convertPeriodToString(schedule.getOffset(),valueFormat));
	        }
		}
		else
		{
			// With no schedule for the day, the offset comes from the working-day settings for the
			// current weekday, read in GMT.
			Calendar now = Calendar.getInstance();
			now.setTimeZone(TimeZone.getTimeZone("GMT"));

			WorkingDayItem item = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(now.get(Calendar.DAY_OF_WEEK));		//Current day
	        Date curDate = new Date();
	        SimpleDateFormat bformat = new SimpleDateFormat("EEEE, MMM dd, yyyy",context.getResources().getConfiguration().locale);
	        bformat.setTimeZone(TimeZone.getTimeZone("GMT"));
	        remoteViews.setTextViewText(R.id.offsetTv, Util.convertPeriodToString(item.getOffset(),valueFormat));
	        remoteViews.setTextViewText(R.id.dateTv, bformat.format(curDate));
	        
	        remoteViews.setViewVisibility(R.id.dateTv, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.showCaseOffset, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.offsetLinear, View.GONE);
			
			remoteViews.setViewVisibility(R.id.lastInTimeLinear, View.GONE);
			remoteViews.setViewVisibility(R.id.lastOutTimeLinear, View.GONE);
			
			remoteViews.setViewVisibility(R.id.lastInBalanceLinear, View.GONE);
			remoteViews.setViewVisibility(R.id.dailyBalanceLinear, View.GONE);
			remoteViews.setTextViewText(R.id.fastCheckInBtn, context.getString(R.string.fastCheckIn));
		}
		// The database is closed before the widget update; everything the view needs has already
		// been copied into remoteViews.
		db.close();
        appWidgetManager.updateAppWidget(ids, remoteViews);
		
	}
    
    /**
     * Converts a count of seconds to HH:MM:SS, padding each part to two digits. For example, 8100
     * gives "02:15:00". Hours above 99 print in full.
     */
    public static String getTimeString(long format)
	{
		String timeString = "";
		int hour,minute,second;
		
		hour = (int)(format/3600);
		minute = (int)((format%3600)/60);
		second =(int)(format%60);
		
		timeString = (hour >9)?timeString+hour:timeString + "0"+hour;
		timeString += ":";
		
		timeString = (minute >9)?timeString+minute:timeString + "0"+minute;
		timeString += ":";
		
		timeString = (second >9)?timeString+second:timeString + "0"+second;
		
		return timeString;
	}

	/**
	 * Toggles check-in for today. It first makes sure a schedule row exists, then checks in or
	 * out, then redraws. Check-out finds its sheet through the stored checked-in id, so a session
	 * started yesterday still closes.
	 */
	private void updateCheckInState(Context context){
		DataBase db = new DataBase(context);
		db.open();
		
		Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);  
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));  
		
		Calendar now = Calendar.getInstance();

		// Unlike reloadView, the weekday here is read in the default time zone.
		WorkingDayItem item = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(now.get(Calendar.DAY_OF_WEEK));		//Current day
		
		Date simpleDate = cal.getTime();
		Schedule schedule  = db.getSchedule(simpleDate.getTime());
        // A new schedule copies the weekday's offset. Its two conditions and the working-day item
        // are inserted as new rows first, so the schedule can reference their ids.
        if(schedule == null){
        	int offset = item.getOffset();
        	schedule = new Schedule(offset, simpleDate.getTime());

        	Condition condition1 = item.getCondition1();
    		Condition condition2 = item.getCondition2();
    		
    		condition1.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(condition1));
    		condition2.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(condition2));
    		item.setCondition1Id(condition1.getId());
    		item.setCondition2Id(condition2.getId());
    		
    		item.setId((int)MyOvertimeApplication.get().getDbManager().insertWorkingDayItem(item));
    		schedule.setWorkingDayItem(item);
        	schedule = db.insertSchedule(schedule);
        }
        
        // No stored checked-in id (-1) means this press is a check-in; otherwise it is a
        // check-out.
        boolean checkIn = (manager.getCheckedInId() == -1);
        
        if(canCheckFromWidget(db))
        {
	        if(checkIn == true)
	        {
	        	// On a failed check-in, the error panel is shown and the database is closed before
	        	// the early return, skipping the reload.
	        	if(!doCheckIn(schedule,db))
	        	{
	        		showError(context);
	        		db.close();
	        		return;
	        	}
	        }
	        else
	        {
	        	doCheckOut(db);
	        }
	        reloadView(context);
        }
        else
        {
        	showError(context);
        }
        db.close();
	}
	
	/**
	 * Widget check-in needs a configured fast-check-in activity that is not in flat mode, since
	 * flat activities carry no start and end times.
	 */
	private boolean canCheckFromWidget(DataBase db)
	{
		OvertimeActivity fastCheckInActivity = db.getActivity(manager.getFastCheckInActivityId());
		if(fastCheckInActivity == null)
			return false;
		else if(fastCheckInActivity.isFlatMode())
			return false;
		else
			return true;
	}
	
	/**
	 * Returns false when the fast-check-in activity is missing or flat. Otherwise it stores a new
	 * open sheet starting at the rounded current time, records its id as checked in, vibrates and
	 * starts the clock.
	 */
	private boolean doCheckIn(Schedule schedule, DataBase db)
	{
		boolean flag = true;
		
		Calendar cal = Calendar.getInstance();
		int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                // Despite its name, this holds the minute of the hour, so time is minutes since
                // midnight.
                int second = cal.get(Calendar.MINUTE);
                int time = (hourOfDay * 60) + second;
                int startTimeRoundInterval = manager.getTimeIntervalStart();
                int roudingTime;
                // 1 rounds down, 2 rounds to nearest, anything else rounds up
                switch (manager.getRoundingOptionStart()) {
                case 1:
                        roudingTime = (int) ((float)time / (float)startTimeRoundInterval);
                        break;
                case 2:
                        roudingTime = (int) (((float)time / (float)startTimeRoundInterval) + 0.5);
                        break;
                default:
                        roudingTime = (int) (((float)time / (float)startTimeRoundInterval) + 1);
                        break;
                }
                // At 09:07 (547 min) with a 15-minute interval, 547/15 is about 36.47. Option 1
                // gives 540 (09:00), option 2 gives 540, and the default gives 555 (09:15). The
                // default adds a full interval even to an exact multiple, so 540 becomes 555.
                // Rounding up late in the evening can reach 1440.
                time = roudingTime * startTimeRoundInterval;
		OvertimeActivity fastCheckInActivity = db.getActivity(manager.getFastCheckInActivityId());
		if(fastCheckInActivity != null)
		{
			if(fastCheckInActivity.isFlatMode())
				flag = false;
			else
			{
				int timeAllowence = schedule.getOffset();
				int breakFlatHour = fastCheckInActivity.isBreakFlatHours() ? fastCheckInActivity.getBreakDefault() : -1;
				
				// The sheet takes the schedule's offset as its allowance. Its break is the
				// activity's default break only for flat-break activities, otherwise -1.
				TimeSheet newTimeSheet = new TimeSheet(-1, "",-1, time, timeAllowence, breakFlatHour, 0, -1, schedule.getId(), TimeSheet.CheckInOutButtonColor.GREEN, TimeSheet.CheckInOutButtonColor.GREY);
			        newTimeSheet.setActivityId(fastCheckInActivity.getId());
				newTimeSheet = db.insertTimesheet(newTimeSheet);
				// This stored id makes reloadView show the checked-in state and makes the next
				// press a check-out.
				manager.setCheckIn(newTimeSheet.getId());
				Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			    v.vibrate(500);
			    // The minute reload runs while checked in; doCheckOut stops it again.
			    WidgetProvider.startClock(context);
			}
		}
		else
			flag = false;
		return flag;
	}
	
	/**
	 * Closes the sheet whose id is stored as checked in, using the end-time rounding settings. It
	 * returns false when no such sheet exists, and the caller ignores the result.
	 */
	private boolean doCheckOut(DataBase db)
	{
		boolean flag = true;
		// Holds the checked-in sheet id, not a time.
		int startTime = manager.getCheckedInId();
		TimeSheet updateTimeSheet = db.getTimeSheet(startTime);
		if(updateTimeSheet != null)
		{
			Calendar cal = Calendar.getInstance();
			int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                        int second = cal.get(Calendar.MINUTE);
                        int time = (hourOfDay * 60) + second;
                        int stopTimeRoundInterval = manager.getTimeIntervalEnd();
                        int roudingTime;
                        // 1 rounds down, 2 rounds to nearest, anything else rounds up
                        switch (manager.getRoundingOptionEnd()) {
                        case 1:
                                roudingTime = (int) ((float)time / (float)stopTimeRoundInterval);
                                break;
                        case 2:
                                roudingTime = (int) (((float)time / (float)stopTimeRoundInterval) + 0.5);
                                break;
                        default:
                                roudingTime = (int) (((float)time / (float)stopTimeRoundInterval) + 1);
                                break;
                        }
                        // Same rounding as doCheckIn, but using the separate end interval and end
                        // rounding option.
                        time = roudingTime * stopTimeRoundInterval;
			updateTimeSheet.setEndTime(time);
			updateTimeSheet.setCheckOutBtnColor(TimeSheet.CheckInOutButtonColor.RED);
			updateTimeSheet.setCheckInBtnColor(TimeSheet.CheckInOutButtonColor.GREY);
			db.updateTimesheet(updateTimeSheet);
			// Clearing the id to -1 marks the user as checked out for both reloadView and the next
			// button press.
			manager.setCheckIn(-1);
			WidgetProvider.stopService(context);
		}
		else
			flag = false;
		
		return flag;
	}
	
	private void showError(Context context){
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews remoteViews = new RemoteViews( context.getPackageName(),R.layout.widget_layout);
		remoteViews.setOnClickPendingIntent(R.id.widgetReload, WidgetProvider.buildReloadPendingIntent(context, ids));
		remoteViews.setOnClickPendingIntent(R.id.fastCheckInBtn, WidgetProvider.buildButtonPendingIntent(context, ids));
		remoteViews.setOnClickPendingIntent(R.id.iv_checkin_indicator, WidgetProvider.buildPlayPauseButtonPendingIntent(context, ids));
		
		// Replaces the form with the error panel. Apart from the click handlers this layout sets
		// nothing else, so all other views fall back to their layout defaults.
		remoteViews.setViewVisibility(R.id.form, View.GONE);
		remoteViews.setViewVisibility(R.id.errorLinear, View.VISIBLE);
		
		appWidgetManager.updateAppWidget(ids, remoteViews);
	}
	
	/**
	 * Sums the day's estimate-mode sheets in minutes weighted by hourly rate, adds time and hour
	 * bonuses, and fills the last, daily and expected balance texts. Open sheets are skipped;
	 * their running time enters only through elapsedTime.
	 */
	protected void estimateIndicators(Vector<TimeSheet> timeSheets, Schedule schedule,Vector<OvertimeActivity> activities,RemoteViews remoteViews, long elapsedTime)
	{
		String activityType = "";
		// The daily offset is subtracted only when the texts are built, after all sheets and
		// bonuses are added.
		int dailyOffset = schedule.getOffset(); 
		int bonus = 0;
		
		WorkingDayItem dayItem = schedule.getWorkingDayItem();
		
		Condition condition1 = null;
		Condition condition2 = null;
		
		if(dayItem != null){
			condition1 = dayItem.getCondition1();
			condition2 = dayItem.getCondition2();
		}
		
		int dailyBalance = 0;

		boolean showBonusMessage = false;
		
		int lastBalance = 0;
		for (int i = 0; i < timeSheets.size(); i++) 
		{
			TimeSheet timeSheet = timeSheets.get(i);
			OvertimeActivity activity = getActivity(timeSheet.getActivityId(),activities);
			if(activity != null)
			{
				if(activity.isEstimateMode())
				{
					// The marker reflects the last estimate-mode activity seen. A rate above 1
					// appends "*" to the expected balance.
					if(activity.getHourlyRate() > 1)
						activityType = "*";
					else
						activityType = "";
					if(activity.isFlatMode())
					{
						timeSheet.getFlatTime();
					}
					else
					{
						// The check applies to the first condition that is time-based and is
						// overwritten for each sheet. The last qualifying sheet decides whether a
						// start after the condition time shows the bonus message.
						if(condition1 != null && condition2 != null)
						{
							if(condition1.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME)
							{
								if(timeSheet.getStartTime() <= condition1.getConditionTime())
									showBonusMessage = false;
								else
									showBonusMessage = true;
							}
							else if(condition2.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME)
							{
								if(timeSheet.getStartTime() <= condition2.getConditionTime())
									showBonusMessage = false;
								else
									showBonusMessage = true;
							}
						}
						
						// A negative start or end, such as the -1 end of an open sheet, drops the
						// sheet from the totals.
						if(timeSheet.getStartTime() >= 0 && timeSheet.getEndTime() >= 0)
							;
						else
							continue;
					}
					if(activity.isEstimateMode())
					{
						if(activity.isFlatMode())
						{
							// Flat sheets add their fixed time, or subtract it when the activity
							// reduces overtime.
							if(activity.isOvertimeReduce())
								dailyBalance -= timeSheet.getFlatTime();
							else
								dailyBalance += timeSheet.getFlatTime();
						}
						else
						{
							// An end before the start crosses midnight. For example, 1320 (22:00)
							// to 120 (02:00) gives 1440 - 1320 + 120 = 240 minutes.
							if(timeSheet.getEndTime() < timeSheet.getStartTime())
							{
								dailyBalance += (1440 -timeSheet.getStartTime() + timeSheet.getEndTime())*activity.getHourlyRate();
								lastBalance += (1440 -timeSheet.getStartTime() + timeSheet.getEndTime())*activity.getHourlyRate();
							}
							else

							{
								dailyBalance += (timeSheet.getEndTime() - timeSheet.getStartTime())*activity.getHourlyRate();
								// For a same-day sheet, lastBalance is replaced by that sheet's
								// minutes, while a midnight-crossing sheet adds to it. Breaks are
								// taken only from dailyBalance.
								lastBalance = (int) ((timeSheet.getEndTime() - timeSheet.getStartTime())*activity.getHourlyRate());
							}
							
							if(timeSheet.getBreakTime() > 0)
								dailyBalance -= timeSheet.getBreakTime()*activity.getHourlyRate();
							
							if(condition1 != null && condition2 != null)
								bonus += TimeBonusCalculator.getInstance().calculateBonus(condition1, condition2, timeSheet.getStartTime(), timeSheet.getEndTime(), timeSheet.getBreakTime());
						}
					}
				}
			}
		}

		// The hour bonus is computed once on the summed balance, after the per-sheet time bonuses.
		if(condition1 != null && condition2 != null)
			bonus += HourBonusCalculator.getInstance().calculateBonus(condition1, condition2, dailyBalance);
		
		if(bonus > 0 || showBonusMessage)
			remoteViews.setViewVisibility(R.id.tv_daily_bonus_msg, View.VISIBLE);
		
		dailyBalance += bonus;
		
		boolean isDecimalTime = manager.getTimeStyle() == 2;
		int valueFormat = manager.getTotalValueFormat();
		remoteViews.setTextViewText(R.id.lastInBalance, Util.convertPeriodToString(lastBalance,isDecimalTime,valueFormat));
		remoteViews.setTextViewText(R.id.dailyBalance, Util.convertPeriodToString(dailyBalance - dailyOffset,isDecimalTime,valueFormat));
		
		// Adds the running session in whole minutes. For example, 300 worked, an offset of 480 and
		// 3600 s elapsed give 300 - 480 + 60 = -120.
		long balanceTime = dailyBalance - dailyOffset;
		balanceTime += (elapsedTime/60);
		remoteViews.setTextViewText(R.id.tv_expected_balance, context.getString(R.string.expected_balance) + " " + Util.convertPeriodToString(balanceTime,isDecimalTime,valueFormat) + activityType);
	}
	
	/**
	 * Linear search returning the first activity with the given id, or null when none matches.
	 */
	private OvertimeActivity getActivity(int id,Vector<OvertimeActivity> activitys)
	{
		for (int i = 0; i < activitys.size(); i++) 
			if(activitys.get(i).getId() == id)
				return activitys.get(i);
		return null;
	}
}
