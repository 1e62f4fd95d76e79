/*
 * Builds and refreshes a home-screen work-time widget that shows check-in state, the last in and
 * out times, and minute balances computed from stored time sheets. onUpdate attaches three
 * broadcast click actions and then calls reloadView. reloadView reads the day's schedule, time
 * sheets and activities from DataBase, decides which rows to show, and passes the sheets to
 * estimateIndicators, which totals worked minutes, flat entries, breaks and bonuses into the
 * balance texts. startClock schedules a repeating one-minute alarm that sends the reload action,
 * and stopService cancels it; both push a bare layout with click handlers to every instance.
 * PreferenceManager supplies the time style, total value format and checked-in id read by these
 * methods.
 */
package com.drarodex.myworktime.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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

public class WidgetProvider extends AppWidgetProvider {

	public static String WIDGET_BUTTON =
			   "com.drarodex.myworktime.WIDGET_BUTTON";
	
	public static String WIDGET_BUTTON_PLAY_PAUSE =
			   "com.drarodex.myworktime.WIDGET_BUTTON_PLAY_PAUSE";
	
	public static String WIDGET_RELOAD_BUTTON =
			   "com.drarodex.myworktime.WIDGET_RELOAD_BUTTON";
	
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), subtracted from instants to step back a day.
	 */
	protected static final int singleDayMillis = 86400000;
    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.d("Tag", "onReceive");
    }

    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

    	Log.d("Tag", "onUpdate");
    	
        int count = appWidgetIds.length;
        // This bare layout goes to every instance through pushWidgetUpdate; reloadView then
        // replaces it, for the ids passed in, with a filled-in copy that carries the same three
        // click actions.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        remoteViews.setOnClickPendingIntent(R.id.widgetReload, buildReloadPendingIntent(context, appWidgetIds));
        remoteViews.setOnClickPendingIntent(R.id.fastCheckInBtn, buildButtonPendingIntent(context, appWidgetIds));
        remoteViews.setOnClickPendingIntent(R.id.iv_checkin_indicator, buildPlayPauseButtonPendingIntent(context, appWidgetIds));
        
        pushWidgetUpdate(context, remoteViews) ;
        
        reloadView(context, appWidgetIds);
    }

    /**
     * The alarm's reload broadcast has no extras and request code 0. FLAG_IMMUTABLE exists only
     * from API 23, hence the version check.
     */
    public static PendingIntent getUpdateIntent(Context context) {
    	Intent intentUpdate = new Intent();
        intentUpdate.setAction(WIDGET_RELOAD_BUTTON);
        
        PendingIntent pendingIntent = null;
        if (Build.VERSION.SDK_INT >= 23){
			pendingIntent = PendingIntent.getBroadcast(context, 
					0, intentUpdate, 
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
	        pendingIntent = PendingIntent.getBroadcast(context, 
	                0, intentUpdate, 
	                PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        return pendingIntent;
    }
    
    
    @Override
    public void onDisabled(Context context)
    {
    	Log.d("Tag", "Disable");
    	// Runs when the last instance is removed, so the minute alarm stops once no widget is left
    	// to refresh.
    	stopService(context);
    	super.onDisabled(context);
    }
    
    
    /**
     * Picks the layout by width in cells: exactly 2 cells uses widget_layout and any other count
     * uses widget_layout_2_1.
     */
    private RemoteViews getRemoteViews(Context context, int width, int heigth) {
        final int cellHeight = getCellsForSize(heigth);
        final int cellWidth = getCellsForSize(width);

        RemoteViews rv;
        if (cellWidth == 2) {
            rv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);
        }
        else 
        {
            rv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout_2_1);
        }

        return rv;
    }

    public static void startClock(Context context) {
    	// The first alarm fires about two seconds from now (one second added here, another in the
    	// trigger time), then every 60 seconds; RTC alarms do not wake the device.
    	Calendar c = Calendar.getInstance();
    	
		int seconds = c.get(Calendar.SECOND);
		c.add(Calendar.SECOND, 1);

        long oneMinuteInMillis = 60 * 1000;
        long timeNowInMillis = c.getTime().getTime();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(
                AlarmManager.RTC, timeNowInMillis + 1000, oneMinuteInMillis,
                getUpdateIntent(context));

        
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName (
				    context, WidgetProvider.class));
        
        // updateAppWidget replaces the whole view set, so until the next reload the widget shows
        // the layout as inflated. Only the reload and fast check-in actions are attached here, not
        // play/pause.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        remoteViews.setOnClickPendingIntent(R.id.widgetReload, buildReloadPendingIntent(context, appWidgetIds));
        remoteViews.setOnClickPendingIntent(R.id.fastCheckInBtn, buildButtonPendingIntent(context, appWidgetIds));
        pushWidgetUpdate(context, remoteViews);
    }

	public WidgetProvider() {
		Log.d("Tag", "Super");
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.d("Tag", "onDelete");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d("Tag", "onEnabled");
	}	
    
    public static void stopService(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .cancel(getUpdateIntent(context));
        
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName (
				    context, WidgetProvider.class));
        
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        remoteViews.setOnClickPendingIntent(R.id.widgetReload, buildReloadPendingIntent(context, appWidgetIds));
        remoteViews.setOnClickPendingIntent(R.id.fastCheckInBtn, buildButtonPendingIntent(context, appWidgetIds));
        pushWidgetUpdate(context, remoteViews);
    }
	
	/**
	 * Builds the full widget for the given ids. The day looked up is today, or yesterday when
	 * yesterday's last sheet is still open. Data is read in one open/close span of the DataBase.
	 */
	private void reloadView(Context context, int[] awi){
    	DataBase dbManager = new DataBase(context) ;
       	dbManager.open();
       	
       	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	RemoteViews view = 
                new RemoteViews(context.getPackageName(), 
                		R.layout.widget_layout);
    	view.setOnClickPendingIntent(R.id.widgetReload, buildReloadPendingIntent(context, awi));
    	view.setOnClickPendingIntent(R.id.fastCheckInBtn, buildButtonPendingIntent(context, awi));
    	view.setOnClickPendingIntent(R.id.iv_checkin_indicator, buildPlayPauseButtonPendingIntent(context, awi));
    	
    	// The fields are set to local midnight and the zone is switched before the time is read,
    	// so the midnight fields resolve in GMT. The lookup key is therefore the GMT-midnight
    	// instant of the local date.
    	Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
       	
       	Schedule sch;
       	// Looks up yesterday's schedule to catch a shift that began before midnight and has not
       	// ended.
       	sch = dbManager.getSchedule(cal.getTimeInMillis() - singleDayMillis);
       	boolean isEstimateMode = true;

       	// An open time sheet from yesterday means the shift is still running
       	if (sch != null) {
       		Vector<TimeSheet> timeSheet = dbManager.getAllTimeSheet(sch);
		    if(timeSheet.size() > 0) {
		    	TimeSheet ts = timeSheet.get(timeSheet.size() - 1);
		    	if(ts.getEndTime() == -1) {
		    		// An end time of -1 marks an open sheet, so the widget keeps showing yesterday
		    		// until that sheet is closed.
		    		cal.setTimeInMillis(cal.getTimeInMillis() - singleDayMillis);
		    	}
		    }
       	}
       	
       	PreferenceManager settingManager = PreferenceManager.getInstance(context);
       	
       	int timeFormat = settingManager.getTotalValueFormat();
       	boolean use24HourFormat = settingManager.getTimeStyle() != 0;
       	
       	// The checked-in state comes from preferences, where -1 means nobody is checked in, not
       	// from the sheet itself.
       	boolean isCheeckedIn = settingManager.getCheckedInId() != -1;
       	
       	// The result may be yesterday's schedule when the open-shift check above moved cal back a
       	// day.
       	sch = dbManager.getSchedule(cal.getTimeInMillis());
       	
       	// Every optional row is reset to its default visibility first, so the branches below only
       	// turn on what they need.
       	view.setViewVisibility(R.id.form, View.VISIBLE);
        view.setViewVisibility(R.id.errorLinear, View.GONE);
        view.setViewVisibility(R.id.tv_time_counter, View.GONE);
        view.setViewVisibility(R.id.tv_expected_balance, View.GONE);
        view.setViewVisibility(R.id.linear_default_flat_time, View.GONE);
        view.setViewVisibility(R.id.tv_daily_bonus_msg, View.GONE);
        
        view.setViewVisibility(R.id.fastCheckInBtn, View.VISIBLE);
        view.setViewVisibility(R.id.iv_checkin_indicator, View.GONE);
        
        if(sch != null){
        	Vector<TimeSheet> timeSheet = dbManager
                    .getAllTimeSheet(sch);

        	Vector<OvertimeActivity> activities = dbManager.getAllActivity();

        	OvertimeActivity ac;
           	
        	long durationTime = 0L;
        	
        	Calendar calculateDate = Calendar.getInstance();
        	
        	
        	// Only the last sheet drives the in/out rows; all sheets are still totalled by
        	// estimateIndicators.
        	if(timeSheet.size() > 0){
        		TimeSheet ts = timeSheet.get(timeSheet.size() - 1);
                
                view.setViewVisibility(R.id.dateTv, View.GONE);
                view.setViewVisibility(R.id.fastCheckInBtn, View.GONE);
                view.setViewVisibility(R.id.iv_checkin_indicator, View.VISIBLE);
                Calendar c = Calendar.getInstance();
                boolean startOfNewDay = false;
                int currentHour = c.get(Calendar.HOUR_OF_DAY);
                // Start times are minutes after midnight, so 1350 gives hour 22 and minute 30.
                int checkInHour = ts.getStartTime() / 60;
                
                // Only time style 2 keeps estimate formatting for the flat-time text below.
                if(settingManager.getTimeStyle() != 2) {
                	isEstimateMode = false;
                }
                
                // A current hour earlier than the check-in hour means the check-in was on the
                // previous day. Example: check-in 22:30 and now 01:15 put c at yesterday 22:30,
                // giving a durationTime of about 9900 seconds.
                if(currentHour < checkInHour) {
                	startOfNewDay = true;
                } else {
                	startOfNewDay = false;
                }

				if (startOfNewDay) {
					c.setTimeInMillis(c.getTimeInMillis() - singleDayMillis);
				}

                c.set(Calendar.HOUR_OF_DAY, checkInHour);
                c.set(Calendar.MINUTE, (ts.getStartTime() % 60));
                
                
                // Elapsed time since check-in in seconds. Seconds and milliseconds of c are not
                // reset, so this is close to whole minutes.
                durationTime = (calculateDate.getTimeInMillis() - c.getTimeInMillis())/1000;

                ac = getActivity(ts.getActivityId(), activities);
                       	 	
                
                view.setTextViewText(R.id.lastInTime, use24HourFormat ? Util.getTimeString(ts.getStartTime()) : Util.getTimeStringIn12HourFormat(ts.getStartTime()));
                view.setTextViewText(R.id.lastOutTime, use24HourFormat ? Util.getTimeString(ts.getEndTime()) : Util.getTimeStringIn12HourFormat(ts.getEndTime()));
        		
                if(isCheeckedIn){
                	view.setViewVisibility(R.id.lastInBalanceLinear, View.GONE);
                	view.setViewVisibility(R.id.dailyBalanceLinear, View.GONE);
                	view.setViewVisibility(R.id.lastInTimeLinear, View.VISIBLE);
                	view.setViewVisibility(R.id.lastOutTimeLinear, View.GONE);
                	view.setInt(R.id.iv_checkin_indicator, "setBackgroundResource", R.drawable.stop_btn);
                	view.setViewVisibility(R.id.tv_time_counter, View.VISIBLE);
                	// The running counter is visible only while checked in; the balance rows are
                	// hidden in that state.
                	view.setTextViewText(R.id.tv_time_counter, MyWidgetIntentReceiver.getTimeString(durationTime));
                	// getActivity returns null when no activity matches the sheet's id, and the
                	// expected balance then stays hidden.
                	if(ac != null && !ac.isBreakFlatHours()){
                		view.setViewVisibility(R.id.tv_expected_balance, View.VISIBLE);
                	}
                }
                else{
                	view.setViewVisibility(R.id.lastInBalanceLinear, View.VISIBLE);
                	view.setViewVisibility(R.id.dailyBalanceLinear, View.VISIBLE);
                	view.setViewVisibility(R.id.lastInTimeLinear, View.GONE);
                	view.setViewVisibility(R.id.lastOutTimeLinear, View.VISIBLE);
                	view.setInt(R.id.iv_checkin_indicator, "setBackgroundResource", R.drawable.play_btn);
                	// For a break activity with flat hours, its break time is shown as the default
                	// flat time.
                	if(ac != null && ac.isBreakFlatHours()){
                		view.setViewVisibility(R.id.linear_default_flat_time, View.VISIBLE);
                		view.setTextViewText(R.id.tv_default_flat_time, Util.convertPeriodToString(ts.getBreakTime(), isEstimateMode, timeFormat));
                	}
                }
                
        	}
        	else{
        		
                Date date = new Date();

        		// Formatting in GMT shows the GMT calendar date of now, which matches the
        		// GMT-keyed day used for the lookup.
        		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd, yyyy", context.getResources().getConfiguration().locale);
        		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        		view.setTextViewText(R.id.dateTv, sdf.format(date));
        		view.setViewVisibility(R.id.dateTv, View.VISIBLE);
        		

            	view.setViewVisibility(R.id.lastInTimeLinear, View.GONE);
            	view.setViewVisibility(R.id.lastOutTimeLinear, View.GONE);
            	
            	view.setViewVisibility(R.id.lastInBalanceLinear, View.GONE);
            	view.setViewVisibility(R.id.dailyBalanceLinear, View.GONE);
        	}
        	
        	// Called with or without sheets; with none, durationTime stays 0 and the totals come
        	// out as minus the schedule offset.
        	estimateIndicators(context,  timeSheet, sch, activities, view, durationTime);
        	
        } else {
        	Calendar c = Calendar.getInstance();
        	// The weekday is taken in GMT to match the GMT-keyed schedule days.
        	c.setTimeZone(TimeZone.getTimeZone("GMT"));
        	int currentDay = c.get(Calendar.DAY_OF_WEEK);
        	
        	WorkingDayItem workingDay = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(currentDay);
        	
        	Date date = new Date();

    		SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM dd, yyyy", context.getResources().getConfiguration().locale);
    		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    		view.setTextViewText(R.id.dateTv, sdf.format(date));
    		view.setViewVisibility(R.id.dateTv, View.VISIBLE);

        	view.setViewVisibility(R.id.lastInTimeLinear, View.GONE);
        	view.setViewVisibility(R.id.lastOutTimeLinear, View.GONE);
        	
        	view.setViewVisibility(R.id.lastInBalanceLinear, View.GONE);
        	view.setViewVisibility(R.id.dailyBalanceLinear, View.GONE);
        	
        	// With no schedule for the day, only the date and the fast check-in button remain
        	// visible.
        	view.setTextViewText(R.id.fastCheckInBtn, context.getString(R.string.fastCheckIn));
        }
        
        // The database is closed before the update is pushed. Unlike pushWidgetUpdate, the update
        // reaches only the ids passed in.
        dbManager.close();
        (appWidgetManager).updateAppWidget(awi, view);
    }
	
	/**
	 * Linear search returning the first activity whose id matches. It returns null for an empty
	 * list or when no id matches.
	 */
	private OvertimeActivity getActivity(int id, Vector<OvertimeActivity> activities){
		OvertimeActivity ac = null;
		for(int i = 0; i < activities.size(); i++){
    		if(activities.get(i).getId() == id){
    			ac = activities.get(i);
    			break;
    		}
    	}
		return ac;
	}
	
	/**
	 * Sums the day's minutes over all sheets whose activity exists and is in estimate mode. It
	 * writes three texts: the last sheet's span, the daily balance (total plus bonus minus the
	 * schedule offset), and the expected balance, which adds the running check-in time.
	 */
	protected void estimateIndicators(
			Context context,
			Vector<TimeSheet> timeSheetItems,
			Schedule schedule,
			Vector<OvertimeActivity> activities,
			RemoteViews view,
			long durationTime_seconds) {

		int offset = schedule.getOffset();
		WorkingDayItem workingDay = schedule.getWorkingDayItem();
		Condition firstCondition = null;
		Condition secondCondition = null;
		if(workingDay != null){
			firstCondition = workingDay.getCondition1();
			secondCondition = workingDay.getCondition2();
		}
		OvertimeActivity activity;
		
		int totalBonus = 0;
		int totalOvertime = 0;
		int lastDuration = 0;
		boolean isTimeConditionPassed = false;
		String hourlyRate = "";
		
		
		for (int i = 0; i < timeSheetItems.size(); i++) {
			
			TimeSheet item = timeSheetItems.get(i);

			activity = getActivity(item.getActivityId(), activities);
			if (activity == null || !activity.isEstimateMode()) {
				continue;
			}
			
			// The asterisk marks a rate above 1; the last counted sheet decides it.
			hourlyRate = (activity.getHourlyRate() > 1)?"*":"";
			
			if(activity.isFlatMode()){
				item.getFlatTime();
			} else {
				// Both conditions must exist. Only the first condition of type CONDITION_TIME is
				// tested, and the last counted sheet sets the flag.
				if(firstCondition != null && secondCondition != null){
					if(firstCondition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME)
						isTimeConditionPassed = item.getStartTime() > firstCondition.getConditionTime();
					else if(secondCondition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME)
						isTimeConditionPassed = item.getStartTime() >  secondCondition.getConditionTime();
				}
				
				// Negative start or end, such as an open sheet's -1 end, leaves a non-flat sheet
				// out of every total.
				if (item.getStartTime() < 0 || item.getEndTime() < 0) {
					// this time sheet is not valid 
					continue;
				}
			}

			if (activity.isEstimateMode()) { 
				if(activity.isFlatMode()) { // Overtime hours has been assigned to the activity as flat
					// Flat sheets add their flat minutes, or subtract them when the activity
					// reduces overtime.
					if(activity.isOvertimeReduce()){
						totalOvertime -= item.getFlatTime();
					}
					else{
						totalOvertime += item.getFlatTime();
					}
					
				}
				else { // The amount of hours that user put in include start time
							// and end time

					if (item.getEndTime() < item.getStartTime()) {
						// An end before the start crosses midnight. Example: 22:00 to 02:00 is
						// 1440 - 1320 + 120 = 240 minutes.
						totalOvertime += (24 * 60) - item.getStartTime() + item.getEndTime();
						lastDuration += (24 * 60) - item.getStartTime() + item.getEndTime();
					} else {
						totalOvertime += (item.getEndTime() - item.getStartTime());
						lastDuration = (item.getEndTime() - item.getStartTime());
					}

					// The break lowers the daily total but not lastDuration, so the last-in
					// balance shows the raw span.
					if(item.getBreakTime() > 0){
						totalOvertime -= item.getBreakTime();
					}
					
					if(firstCondition != null && secondCondition != null){
						float bonus = TimeBonusCalculator.getInstance().calculateBonus(firstCondition, secondCondition, 
								item.getStartTime(), item.getEndTime(), item.getBreakTime());
						// Adding a float to an int with += truncates. Example: 0 plus 30.7 stores
						// 30.
						totalBonus += bonus;
					}
				}
			}
		}
		
		if(firstCondition != null && secondCondition != null){
			// Hour-based bonus is computed once, from the summed minutes after breaks and before
			// time bonuses are added.
			float bonus = HourBonusCalculator.getInstance().calculateBonus(firstCondition, secondCondition, totalOvertime);
			totalBonus += bonus;
		}
		
		// The bonus message appears when any bonus was earned or the start-time condition was
		// passed, even if that bonus rounded to 0.
		if(totalBonus > 0 || isTimeConditionPassed){
			view.setViewVisibility(R.id.tv_daily_bonus_msg, View.VISIBLE);
		}
		
		totalOvertime = totalOvertime + totalBonus;
		
		boolean format = PreferenceManager.getInstance(context)
				.getTimeStyle() == 2 ? true
				: false;

		int timeFormat = PreferenceManager.getInstance(context)
				.getTotalValueFormat();

		view.setTextViewText(R.id.lastInBalance,
				Util.convertPeriodToString(lastDuration, format, timeFormat));

		
		view.setTextViewText(R.id.dailyBalance,
				Util.convertPeriodToString(totalOvertime - offset, format, timeFormat));
		
		// durationTime_seconds / 60 adds the running minutes. Example: a balance of 0 with 9900
		// seconds running shows 165 minutes, followed by the rate marker.
		view.setTextViewText(R.id.tv_expected_balance,
				context.getString(R.string.expected_balance) + " " + Util.convertPeriodToString((totalOvertime - offset) + durationTime_seconds/60, format, timeFormat) + hourlyRate);

		
	}

	/**
	 * The ids go in the "_ID" extra. The action differs between builders, so each builder yields
	 * its own PendingIntent even though all use request code 0.
	 */
	public static PendingIntent buildButtonPendingIntent(Context context, int[] appWidgetIds) {

		Intent intent = new Intent();
		intent.putExtra("_ID", appWidgetIds);
		intent.setAction(WidgetProvider.WIDGET_BUTTON);
		
		PendingIntent pendingIntent = null;
		if (Build.VERSION.SDK_INT >= 23){
			pendingIntent = PendingIntent.getBroadcast(context, 
					0, intent, 
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
        	pendingIntent = PendingIntent.getBroadcast(context, 
	                0, intent, 
	                PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
	}
	
	public static PendingIntent buildPlayPauseButtonPendingIntent(Context context, int[] appWidgetIds) {

		Intent intent = new Intent();
		intent.putExtra("_ID", appWidgetIds);
		intent.setAction(WidgetProvider.WIDGET_BUTTON_PLAY_PAUSE);
		
		PendingIntent pendingIntent = null;
		if (Build.VERSION.SDK_INT >= 23){
			pendingIntent = PendingIntent.getBroadcast(context, 
					0, intent, 
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
        	pendingIntent = PendingIntent.getBroadcast(context, 
	                0, intent, 
	                PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
	}
	
	/**
	 * Extras don't take part in PendingIntent matching, so this and getUpdateIntent resolve to one
	 * PendingIntent. FLAG_UPDATE_CURRENT keeps the extras of whichever call came last.
	 */
	public static PendingIntent buildReloadPendingIntent(Context context, int[] appWidgetIds) {

		Intent intent = new Intent();
		intent.putExtra("_ID", appWidgetIds);
		intent.setAction(WidgetProvider.WIDGET_RELOAD_BUTTON);
		PendingIntent pendingIntent = null;
		
		if (Build.VERSION.SDK_INT >= 23){
			pendingIntent = PendingIntent.getBroadcast(context, 
					0, intent, 
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
        	pendingIntent = PendingIntent.getBroadcast(context, 
	                0, intent, 
	                PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
	}
	
	/**
	 * Replaces the views of every instance of this provider, not just particular ids.
	 */
	public static void pushWidgetUpdate(Context context, RemoteViews rv)
    {
    	ComponentName myWidget = new ComponentName(context, WidgetProvider.class);
    	AppWidgetManager manager = AppWidgetManager.getInstance(context);
    	manager.updateAppWidget(myWidget, rv);
    }
	
	/**
	 * Returns one less than the smallest n of at least 2 with 70 * n - 30 at or above size.
	 * Example: 180 gives n = 3 and returns 2; 40 or 110 returns 1, which is the minimum.
	 */
	private static int getCellsForSize(int size) {
        int n = 2;
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }
}
