/*
 * Runs a home-screen app widget that shows the current day's check-in state, times and balances,
 * and lets the user check in or out by tapping it. onStartCommand dispatches on the intent action:
 * update and reload requests rebuild the views through updateWidget, while both check-in buttons
 * go through updateCheckInState, which writes a time sheet and then rebuilds. Day data comes from
 * DataBase (schedules, time sheets, activities), and PreferenceManager holds the checked-in sheet
 * id, the widget check-in time and the display formats. While a sheet is checked in, a shared
 * Timer calls updateWidget every second so the counter ticks; check-out, a failed state and
 * onDestroy cancel it.
 */
package com.drarodex.myworktime.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.Condition.WorkingDayConditionType;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.TimeSheet.CheckInOutButtonColor;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.HourBonusCalculator;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.TimeBonusCalculator;
import com.drarodex.myworktime.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Started service with no binding; each widget action arrives as a start command, and the service
 * keeps the one-second refresh timer alive between commands.
 */
public class WidgetUpdateService extends Service { 

	/**
	 * At most one repeating refresh timer, or null when none runs; it is created by updateWidget
	 * or updateCheckInState and cancelled on check-out, on the checked-out display and in
	 * onDestroy. Its task calls updateWidget on the timer's own thread.
	 */
	private Timer widgetTimer;
	/**
	 * Sent with an int array of widget ids under EXTRA_APPWIDGET_IDS; the three button actions
	 * below instead carry a single int under that same key.
	 */
	public static final String ACTION_UPDATE = "com.drarodex.myworktime.widget.ACTION_UPDATE";
	/**
	 * WIDGET_BUTTON and WIDGET_BUTTON_PLAY_PAUSE both end in updateCheckInState, so both toggle
	 * check-in.
	 */
	public static String WIDGET_BUTTON = "com.drarodex.myworktime.WIDGET_BUTTON";
	public static String WIDGET_BUTTON_PLAY_PAUSE = "com.drarodex.myworktime.WIDGET_BUTTON_PLAY_PAUSE";
	public static String WIDGET_RELOAD_BUTTON = "com.drarodex.myworktime.WIDGET_RELOAD_BUTTON";
	/**
	 * 86,400,000 ms, used to step a day key back to the previous day.
	 */
	protected static final int singleDayMillis = 24 * 60 * 60 * 1000;
	/**
	 * Assigned in onStartCommand before any dispatch; getSetAppLanguage, the check-in helpers and
	 * estimateIndicators read it and so depend on a start command having run first.
	 */
	private PreferenceManager manager;

	@Override
	public IBinder onBind(Intent intent) {
		throw null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {

		// A null intent or action returns before manager is assigned, so nothing below runs.
		if (intent == null){
			return super.onStartCommand(intent, flags, startID);
		}

		String str = intent.getAction();
		if (str == null){
			return super.onStartCommand(intent, flags, startID);
		}

		manager = PreferenceManager.getInstance(getBaseContext());
		if (str.equals(ACTION_UPDATE)) {

			// Every id in the array is rebuilt in turn, each with its own database open and close.
			int widgetIds[] = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

			for (int widgetId : widgetIds){
				updateWidget(widgetId);
			}
		}else if(intent.getAction().equals(WIDGET_BUTTON)) {
			// The button intents put one int, not an array, under this key, so it is read back
			// with getIntExtra and falls back to INVALID_APPWIDGET_ID when absent.
			final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.INVALID_APPWIDGET_ID);
			updateCheckInState(widgetId);
		}else if(intent.getAction().equals(WIDGET_BUTTON_PLAY_PAUSE)) {
			final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.INVALID_APPWIDGET_ID);
			updateCheckInState(widgetId);
		}else if(intent.getAction().equals(WIDGET_RELOAD_BUTTON)) {
			final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.INVALID_APPWIDGET_ID);
			updateWidget(widgetId);
		}

		return super.onStartCommand(intent, flags, startID);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();

		if (widgetTimer != null){
			widgetTimer.cancel();
			widgetTimer = null;
		}
	}
	/**
	 * Rebuilds one widget from scratch: opens the database, wires the click intents, picks the
	 * current day, fills a fresh RemoteViews and pushes it. It is called from start commands, at
	 * the end of updateCheckInState and every second from the timer, so its visibility resets
	 * below must fully describe the layout on each run.
	 */
	private void updateWidget(final int widgetId){
        final Context app_context = getApplicationContext();
		final DataBase db = new DataBase(app_context);
		db.open();
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app_context);
		final RemoteViews remoteView = new RemoteViews(app_context.getPackageName(), R.layout.widget_layout);
		getSetAppLanguage(remoteView);

		PendingIntent  pendingIntent;
		if(Build.VERSION.SDK_INT >= 23) {
			// Each click intent uses the widget id as its request code, so every widget keeps its
			// own pending intents; with FLAG_UPDATE_CURRENT the extras of a matching pending
			// intent are replaced, and the differing actions keep the reload, check-in and
			// play/pause intents apart.
			pendingIntent = PendingIntent.getService(app_context, widgetId, new Intent(this, WidgetUpdateService.class).setAction(WIDGET_RELOAD_BUTTON).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else{
			pendingIntent = PendingIntent.getService(app_context,widgetId, new Intent(this, WidgetUpdateService.class).setAction(WIDGET_RELOAD_BUTTON).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetId),PendingIntent.FLAG_UPDATE_CURRENT);

		}
		remoteView.setOnClickPendingIntent(R.id.widgetReload, pendingIntent);

		// The fast check-in button sends the check-in action, so tapping it toggles check-in like
		// the indicator below.
		if(Build.VERSION.SDK_INT >= 23) {
			pendingIntent = PendingIntent.getService(app_context, widgetId, new Intent(this, WidgetUpdateService.class).setAction(WIDGET_BUTTON).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else{
			pendingIntent = PendingIntent.getService(app_context,widgetId, new Intent(this, WidgetUpdateService.class).setAction(WIDGET_BUTTON).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetId),PendingIntent.FLAG_UPDATE_CURRENT);

		}
		remoteView.setOnClickPendingIntent(R.id.fastCheckInBtn, pendingIntent);

		if(Build.VERSION.SDK_INT >= 23) {
			pendingIntent = PendingIntent.getService(app_context, widgetId, new Intent(this, WidgetUpdateService.class).setAction(WIDGET_BUTTON_PLAY_PAUSE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetId),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}else{
			pendingIntent = PendingIntent.getService(app_context,widgetId, new Intent(this, WidgetUpdateService.class).setAction(WIDGET_BUTTON_PLAY_PAUSE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,widgetId),PendingIntent.FLAG_UPDATE_CURRENT);

		}
		remoteView.setOnClickPendingIntent(R.id.iv_checkin_indicator, pendingIntent);
		// Same midnight-then-GMT construction as in updateCheckInState, so both arrive at the same
		// schedule key for a given day.
		Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		/*A check-in still open from the previous day keeps the previous day as the current one*/
		Schedule previousDay = db.getSchedule(calendar.getTimeInMillis()
				- singleDayMillis);
		if (previousDay != null) {
			Vector<TimeSheet> previousDaySheets = db.getAllTimeSheet(previousDay);
			if (previousDaySheets.size() > 0) {
				TimeSheet lastSheet = previousDaySheets.get(previousDaySheets
						.size() - 1);
				// An end time of -1 counts as a sheet still open; only the last sheet of the
				// previous day is checked.
				if (lastSheet.getEndTime() == -1) {
					calendar.setTimeInMillis(calendar.getTimeInMillis()
							- singleDayMillis);
				}
			}
		}
		PreferenceManager mgr = PreferenceManager.getInstance(app_context);

		int days_format = mgr.getTotalValueFormat();
		// Any non-zero time style selects 24-hour clock strings for the in and out times; the
		// period strings further down use style 2 only.
		boolean timeStyle = (mgr.getTimeStyle() != 0) ? true : false;
		// The stored checked-in sheet id decides which of the two layouts below is shown.
		boolean checkedInState = (mgr.getCheckedInId() == -1) ? false : true;

		/* Loading data for the day */
		final Schedule sch = db.getSchedule(calendar.getTimeInMillis());

		// Defaults for every run: form shown, error, counter, expected balance, flat time and
		// bonus message hidden, fast button shown and indicator hidden; the branches below only
		// switch on what they need.
		remoteView.setViewVisibility(R.id.form, View.VISIBLE);
		remoteView.setViewVisibility(R.id.errorLinear, View.GONE);
		remoteView.setViewVisibility(R.id.tv_time_counter, View.GONE);
		remoteView.setViewVisibility(R.id.tv_expected_balance, View.GONE);
		remoteView.setViewVisibility(R.id.linear_default_flat_time, View.GONE);
		remoteView.setViewVisibility(R.id.tv_daily_bonus_msg, View.GONE);
		remoteView.setViewVisibility(R.id.fastCheckInBtn, View.VISIBLE);
		remoteView.setViewVisibility(R.id.iv_checkin_indicator, View.GONE);
        // Applies the chosen language to the resources again so the strings and date locale read
        // later in this method follow it.
        if (!mgr.getAppLanguage().equalsIgnoreCase("do_nothing")) {
                Log.d("applang", "@widgetupdateservice 1");
                Resources res = getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                android.content.res.Configuration conf = res.getConfiguration();
                conf.locale = new Locale(mgr.getAppLanguage());
                res.updateConfiguration(conf, dm);
            }
		Bundle bundle = appWidgetManager.getAppWidgetOptions(widgetId);
		int minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		getCellsForSize(minWidth);
		// No schedule for the day: only the date and the fast check-in button are shown.
		if (sch == null) {
			/* Building the main pane */

			// Loading working day item
			Calendar now = Calendar.getInstance();
			now.setTimeZone(TimeZone.getTimeZone("GMT"));
			int weekDay = now.get(Calendar.DAY_OF_WEEK);

			WorkingDayItem item = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(weekDay);

			Date today = new Date();
			// The date is formatted in GMT with the locale just set on the resources.
			SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM dd, yyyy", app_context.getResources().getConfiguration().locale);df.setTimeZone(TimeZone.getTimeZone("GMT"));
			remoteView.setTextViewText(R.id.dateTv, df.format(today));
			remoteView.setViewVisibility(R.id.dateTv, View.VISIBLE);

			remoteView.setViewVisibility(R.id.lastInTimeLinear, View.GONE);
			remoteView.setViewVisibility(R.id.lastOutTimeLinear, View.GONE);
			remoteView.setViewVisibility(R.id.lastInBalanceLinear, View.GONE);
			remoteView.setViewVisibility(R.id.dailyBalanceLinear, View.GONE);
			remoteView.setTextViewText(R.id.fastCheckInBtn,app_context.getString(R.string.fastCheckIn));

		} else {

			// The last sheet in this list is taken as the most recent one and drives the layout.
			Vector<TimeSheet> TimeSheet = db.getAllTimeSheet(sch);
			Vector<OvertimeActivity> activities = db.getAllActivity();
			Calendar calendarx = Calendar.getInstance();
			Log.d("WidgetService", "TimeSheet Size:" + TimeSheet.size());
			if (TimeSheet.size() > 0) {
				final com.drarodex.myworktime.model.TimeSheet time = TimeSheet.get(TimeSheet.size() - 1);

				remoteView.setViewVisibility(R.id.dateTv, View.GONE);
				remoteView.setViewVisibility(R.id.fastCheckInBtn, View.GONE);
				remoteView.setViewVisibility(R.id.iv_checkin_indicator, View.VISIBLE);

				// Seconds since check-in: from the widget check-in time if set, otherwise from the sheet's start
				long runningSeconds = (mgr.getWidgetCheckInTime() == -1 ? (calendarx.getTimeInMillis() - loadStartCal(
						calendarx, time)
						.getTimeInMillis()) / 1000 : (calendarx
						.getTimeInMillis() - mgr
						.getWidgetCheckInTime()) / 1000);
				// Style 2 selects the flat period format used for the default break time.
				boolean flatTimeStyle = (mgr.getTimeStyle() == 2);
				OvertimeActivity activity = getActivity(time.getActivityId(), activities);

				// Both in and out times are always written; the visibility switches below choose
				// which one the user sees.
				remoteView.setTextViewText(R.id.lastInTime,
						timeStyle ? Util.getTimeString(time.getStartTime())
								: Util.getTimeStringIn12HourFormat(time.getStartTime()));
				remoteView.setTextViewText(R.id.lastOutTime,
						timeStyle ? Util.getTimeString(time.getEndTime())
								: Util.getTimeStringIn12HourFormat(time.getEndTime()));
				// Checked in: show the in time, the running counter and the stop icon, and keep
				// the per-second refresh going.
				if (checkedInState) { // If checked

					remoteView.setViewVisibility(R.id.lastInBalanceLinear,
							View.GONE);
					remoteView.setViewVisibility(R.id.dailyBalanceLinear,
							View.GONE);
					remoteView.setViewVisibility(R.id.lastInTimeLinear,
							View.VISIBLE);
					remoteView.setViewVisibility(R.id.lastOutTimeLinear,
							View.GONE);
					remoteView
							.setInt(R.id.iv_checkin_indicator, "setBackgroundResource", R.drawable.stop_btn);

					remoteView.setViewVisibility(R.id.tv_time_counter,
							View.VISIBLE);
					remoteView
							.setTextViewText(

									R.id.tv_time_counter,
									getTimeString(runningSeconds));
					// The expected balance is shown only for activities without flat break hours.
					if (!activity.isBreakFlatHours())
						remoteView.setViewVisibility(R.id.tv_expected_balance,
								View.VISIBLE);
					// Created only when none exists, because this method itself runs from the
					// timer every second and would otherwise start another timer on each tick; the
					// first run is immediate, then every 1000 ms.
					if (widgetTimer == null) {
						TimerTask widgetTimerTask = new TimerTask() {
							@Override
							public void run() {
								updateWidget(widgetId);
							}
						};
						widgetTimer = new Timer();
						widgetTimer.schedule(widgetTimerTask, 0, 1000);
					}
				} else {

					remoteView.setViewVisibility(R.id.lastInBalanceLinear,
							View.VISIBLE);
					remoteView.setViewVisibility(R.id.dailyBalanceLinear,
							View.VISIBLE);
					remoteView.setViewVisibility(R.id.lastInTimeLinear,
							View.GONE);
					remoteView.setViewVisibility(R.id.lastOutTimeLinear,
							View.VISIBLE);
					remoteView.setInt(R.id.iv_checkin_indicator, "setBackgroundResource", R.drawable.play_btn);

					// For flat-break activities the sheet's break time is shown as a period in the
					// chosen formats.
					if (activity.isBreakFlatHours()) {

						remoteView.setViewVisibility(
								R.id.linear_default_flat_time, View.VISIBLE);
						remoteView.setTextViewText(
								R.id.tv_default_flat_time,
								Util.convertPeriodToString(
										time.getBreakTime(), flatTimeStyle,
										days_format));
					}

					if (widgetTimer != null) {
						widgetTimer.cancel();
						widgetTimer = null;
					}
				}

				// Fills the balance texts; runningSeconds feeds the expected balance.
				estimateIndicators(TimeSheet, sch, activities, remoteView,
						runningSeconds);

			} else {
				// A schedule with no sheets yet shows the same date-only view as the no-schedule
				// case; the fast check-in button stays visible from the defaults above.
				Log.d("WidgetService", "Showing initial:" + TimeSheet.size());
				Date today = new Date();
				SimpleDateFormat df = new SimpleDateFormat("EEEE, MMM dd, yyyy", app_context.getResources().getConfiguration().locale);df.setTimeZone(TimeZone.getTimeZone("GMT"));
				remoteView.setTextViewText(R.id.dateTv, df.format(today));
				remoteView.setViewVisibility(R.id.dateTv, View.VISIBLE);
				remoteView
						.setViewVisibility(R.id.lastInTimeLinear, View.GONE);
				remoteView.setViewVisibility(R.id.lastOutTimeLinear,
						View.GONE);
				remoteView.setViewVisibility(R.id.lastInBalanceLinear,
						View.GONE);
				remoteView.setViewVisibility(R.id.dailyBalanceLinear,
						View.GONE);
			}

		}
		// The database is closed before the push, since the views hold only text and settings by
		// then.
		db.close();
		appWidgetManager.updateAppWidget(widgetId, remoteView);

	}
	/**
	 * Switches the resources' locale to the saved language, or to the device default language when
	 * the setting is "do_nothing", then writes every static label, so labels follow the language
	 * on each rebuild.
	 */
	private void getSetAppLanguage(RemoteViews remoteView) {
		if (!manager.getAppLanguage().equalsIgnoreCase("do_nothing")) {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			android.content.res.Configuration conf = res.getConfiguration();
			conf.locale = new Locale(manager.getAppLanguage());
			res.updateConfiguration(conf, dm);

		} else {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			android.content.res.Configuration conf = res.getConfiguration();
			String lang =Locale.getDefault().getLanguage();
			conf.locale = new Locale(lang);
			res.updateConfiguration(conf, dm);

		}
		remoteView.setTextViewText(R.id.TvendTime, getResources().getString(R.string.out_since));
		remoteView.setTextViewText(R.id.TvDuration,  getResources().getString(R.string.widget_last_in_balance_msg));
		remoteView.setTextViewText(R.id.TvTotalDailyBalance,  getResources().getString(R.string.widget_today_balance_msg));
		remoteView.setTextViewText(R.id.title,  getResources().getString(R.string.app_name));
		remoteView.setTextViewText(R.id.TvStartTime,  getResources().getString(R.string.in_since));
		remoteView.setTextViewText(R.id.tv_expected_balance,  getResources().getString(R.string.expected_balance));
		remoteView.setTextViewText(R.id.fastCheckInBtn,  getResources().getString(R.string.fastCheckIn));
		remoteView.setTextViewText(R.id.tv_daily_bonus_msg,  getResources().getString(R.string.widget_bonus_message));
	}
	/**
	 * Formats seconds as HH:MM:SS with two-digit zero padding; hours do not wrap at 24. Example:
	 * 3725 gives hours 1, minutes 125/60 = 2, seconds 5, so "01:02:05"; 360000 seconds gives
	 * "100:00:00".
	 */
	public static String getTimeString(long total_seconds) {

		String str = "";
		int hours = (int) (total_seconds / 3600);
		int minutes = (int) ((total_seconds % 3600) / 60);
		int seconds = (int) (total_seconds % 60);

		if (hours > 9) {
			str += hours;
		} else {
			str += "0" + hours;
		}
		str += ":";

		if (minutes > 9) {
			str += minutes;

		} else {
			str += "0" + minutes;
		}
		str += ":";

		if (seconds > 9) {
			str += seconds;
		} else {
			str += "0" + seconds;
		}

		return str;
	}
	/**
	 * Makes sure a schedule exists for today, toggles check-in or check-out for the fast check-in
	 * activity, starts or stops the refresh timer to match, then rebuilds the widget; when the
	 * activity is unusable the error layout is shown instead.
	 */
	private void updateCheckInState(final int widgetId) {

		final Context app_context = getApplicationContext();
		DataBase db = new DataBase(app_context);
		db.open();

		Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));

		// The weekday here comes from a calendar in the local zone.
		Calendar now =Calendar.getInstance();
		int nWeekDay = now.get(Calendar.DAY_OF_WEEK);
		WorkingDayItem item = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(nWeekDay);
		Date nd = calendar.getTime();
		Schedule sch = db.getSchedule(nd.getTime());
		// The schedule is built from the weekday's template: both conditions are inserted first so
		// their ids exist before the item that refers to them is inserted, and insertSchedule's
		// return replaces sch so doCheckIn gets its id.
		if (sch == null) {

			int offset = item.getOffset();

			/* Inserting the new schedule into the database */
			sch = new Schedule(offset, nd.getTime());
			Condition cond1 = item.getCondition1();
			Condition cond2 = item.getCondition2();
			cond1.setId((int) MyOvertimeApplication.get().getDbManager().insertCondition(cond1));
			cond2.setId((int) MyOvertimeApplication.get().getDbManager().insertCondition(cond2));
			item.setCondition1Id(cond1.getId());
			item.setCondition2Id(cond2.getId());

			item.setId((int)MyOvertimeApplication.get().getDbManager().insertWorkingDayItem(item));

			sch.setWorkingDayItem(item);

			sch = db.insertSchedule(sch);

		}
		// True means no sheet is checked in yet, so this tap checks in.
		boolean checkInState = manager.getCheckedInId() == -1 ? true : false;
		// Neither check-in nor check-out runs unless the configured fast check-in activity exists
		// and is not in flat mode.
		if(canCheckFromWidget(db)){
		if (checkInState) {
			// Starting the check in process

			if (doCheckIn(sch, db)) {
				// Any running timer is cancelled first so exactly one timer ticks after check-in.
				if (widgetTimer != null) {
					widgetTimer.cancel();
					widgetTimer = null;
				}
				TimerTask widgetTimerTask = new TimerTask() {
					@Override
					public void run() {
						updateWidget(widgetId);
					}
				};
				widgetTimer = new Timer();
				widgetTimer.schedule(widgetTimerTask, 0, 1000);

			} else {
				// Returns early, so the widget keeps the error layout instead of being rebuilt.
				showError(app_context,widgetId);
				db.close();
				return;
			}
		} else {
			// Checking out
			if (doCheckOut(db)) {
				if (widgetTimer != null) {
					widgetTimer.cancel();
					widgetTimer = null;
				}
				
			}
		}
		updateWidget(widgetId);
		}else{
			showError(app_context,widgetId);
		}
		
		db.close();
	}
	/**
	 * True only when the fast check-in activity id from preferences resolves to an activity that
	 * is not in flat mode.
	 */
	private boolean canCheckFromWidget(DataBase db) {
		OvertimeActivity act = db.getActivity(manager.getFastCheckInActivityId());
		if(act == null){
			return false;
		}
		if(act.isFlatMode()){
			return false;
		}
		return true;
	}
	/**
	 * Rounds the current local minute of the day to the start interval: option 2 rounds to
	 * nearest, option 1 truncates down, any other value takes the next interval up. Example with
	 * interval 15 at 9:07: t = 547, approx about 36.47, so nearest gives 36 x 15 = 540 (9:00),
	 * down gives 540, up gives 37 x 15 = 555 (9:15); at exactly 9:00 the up option still gives
	 * 555.
	 */
	private boolean doCheckIn(Schedule sch, DataBase db) {
		Calendar calendar2 = Calendar.getInstance();
		int t = calendar2.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar2.get(Calendar.MINUTE);
		int interval = manager.getTimeIntervalStart();
		int round = manager.getRoundingOptionStart();
		float approx = (float) t / interval;

		int rounded = (int) (((round == 2) ? (int) (approx + 0.5)
				: ((round == 1) ? approx : (int) (1 + approx))));

		t = rounded * interval;
		
		OvertimeActivity act = db.getActivity(manager.getFastCheckInActivityId());
		if(act == null || act.isFlatMode()){
			return false;
		}
			
		int offset = sch.getOffset();
		// -1 when the activity has no flat break hours; otherwise its default break.
		int flatTime = -1;
		
		if(act!=null && act.isBreakFlatHours()){
			flatTime = act.getBreakDefault();
		}
		int scheduleId = sch.getId();
		TimeSheet timeSheet = new TimeSheet(-1, "", -1, t, offset, flatTime, 0,
				-1, scheduleId, CheckInOutButtonColor.GREEN,
				CheckInOutButtonColor.GREY);

		timeSheet.setActivityId(act.getId());

		// Storing the inserted id switches the widget to the checked-in layout; the widget
		// check-in time keeps the unrounded tap time in ms, which updateWidget uses for the
		// counter instead of the rounded start.
		TimeSheet inserted = db.insertTimesheet(timeSheet);
		manager.setCheckIn(inserted.getId());
		manager.setWidgetCheckInTime(calendar2.getTimeInMillis());
		
		
		// A 500 ms vibration confirms the check-in.
		Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(500);
		return true;
	}
	/**
	 * Closes the stored checked-in sheet with the current minute of the day, rounded by the end
	 * interval and end rounding option using the same scheme as doCheckIn. Returns false and
	 * leaves preferences untouched when no sheet matches the stored id. An end earlier than the
	 * start, such as a shift past midnight, is handled by estimateIndicators. Clearing both
	 * preferences to -1 makes the next rebuild show the checked-out layout.
	 */
	private boolean doCheckOut(DataBase db) {
		TimeSheet timeSheet = db.getTimeSheet(manager.getCheckedInId());
		if(timeSheet == null){
			return false;
		}
		

		Calendar calendar2 = Calendar.getInstance();
		int t = calendar2.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar2.get(Calendar.MINUTE);
		int interval = manager.getTimeIntervalEnd();
		int round = manager.getRoundingOptionEnd();
		float approx = (float) t / interval;

		int rounded = (int) (((round == 2) ? (int) (approx + 0.5)
				: ((round == 1) ? approx : (int) (1 + approx))));
		t = rounded * interval;
		timeSheet.setEndTime(t);

		timeSheet.setCheckOutBtnColor(CheckInOutButtonColor.RED);
		timeSheet.setCheckInBtnColor(CheckInOutButtonColor.GREY);

		db.updateTimesheet(timeSheet);
		manager.setCheckIn(-1);
		manager.setWidgetCheckInTime(-1);
		return true;
	}
	/**
	 * Pushes a fresh layout with the form hidden and the error pane shown, replacing whatever the
	 * widget displayed.
	 */
	private void showError(Context app_context,int widgetId) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(app_context);
		RemoteViews views = new RemoteViews(app_context.getPackageName(), R.layout.widget_layout);
		views.setViewVisibility(R.id.form, View.GONE);
		views.setViewVisibility(R.id.errorLinear, View.VISIBLE);
		
		widgetManager.updateAppWidget(widgetId, views);
		
	}
	/*
	 * Take into consideration the format of the currency i.e. 5 hours or 5 days
	 */
	protected void estimateIndicators(Vector<TimeSheet> sortedTimeSheets,
			Schedule sch,
			Vector<OvertimeActivity> activities, RemoteViews remoteView, long running_count_seconds) {

		// Sums weighted minutes for estimate-mode activities: flat activities add or subtract
		// their flat time, timed sheets add (end - start) x hourly rate, wrapping midnight and
		// minus break x rate, plus time and hour bonuses when both conditions exist. Daily balance
		// is that total minus the schedule offset. Example: 8:00 to 12:30 is 750 - 480 = 270,
		// minus a 30 break gives 240, and an offset of 480 gives -240.
		boolean timeStyle = false;
		int days_format = 0;

		days_format = manager.getTotalValueFormat();
		timeStyle = (manager.getTimeStyle() == 2);

		// Takes its value from the last estimate-mode activity in the loop: "*" when its hourly
		// rate is above 1, marking the expected balance.
		String star_string = "";

		int totalactivitiessum = 0;
		int totalbonus = 0;
		int lastSheetIn = 0;
		final int offset = sch.getOffset();
		WorkingDayItem item = sch.getWorkingDayItem();
		Condition con1 = null, con2 = null;
		if (item != null) {
			con1 = item.getCondition1();
			con2 = item.getCondition2();
		}
		// Ends up reflecting the last timed sheet checked: true when its start is later than the
		// first time-type condition's time, checking con1 before con2.
		boolean should_show_warning = false;
		for (int i = 0; i < sortedTimeSheets.size(); i++) {

			TimeSheet t = sortedTimeSheets.get(i);
			OvertimeActivity act = getActivity(t.getActivityId(),
					activities);
			if (act == null || act.isEstimateMode() == false) {
				continue;
			}
			star_string = act.getHourlyRate() > 1 ? "*" : "";

			int duration = 0;
			if (act.isFlatMode()) { // Flat mode
				duration = t.getFlatTime();
			} else {
				if (con1 != null && con2 != null) {
					if (con1.getCondition() == WorkingDayConditionType.CONDITION_TIME) {
						if (t.getStartTime() <= con1.getConditionTime()) {
							should_show_warning = false;
						} else
							should_show_warning = true;
					} else if (con2.getCondition() == WorkingDayConditionType.CONDITION_TIME) {
						if (t.getStartTime() <= con2.getConditionTime()) {
							should_show_warning = false;
						} else
							should_show_warning = true;
					}
				}
				// This is no flat day
				if (t.getStartTime() < 0 || t.getEndTime() < 0)
					continue;
			}
			if (act.isEstimateMode()) {

				if (act.isFlatMode()) {
					
					if (act.isOvertimeReduce()) {
						totalactivitiessum -= t.getFlatTime();
					} else {
						totalactivitiessum += t.getFlatTime();
					}
				} else {

					if (t.getEndTime() < t.getStartTime()) {
						// Midnight wrap: 22:00 to 02:00 gives 1440 - 1320 + 120 = 240 minutes
						// before the rate.
						totalactivitiessum += (24 * 60 - t.getStartTime() + t
								.getEndTime()) * act.getHourlyRate();
							lastSheetIn += (24 * 60 - t.getStartTime() + t
									.getEndTime()) * act.getHourlyRate();
						
					} else {
						totalactivitiessum += (t.getEndTime() - t
								.getStartTime()) * act.getHourlyRate();
							// Holds the weighted duration of the latest complete timed sheet,
							// shown as the last-in balance.
							lastSheetIn = (int) ((t.getEndTime() - t.getStartTime())
									* act.getHourlyRate());
					}					
					if (t.getBreakTime() > 0) {
						// The break is weighted by the same hourly rate and the result cut back to
						// int.
						totalactivitiessum = (int) (totalactivitiessum
								- (t.getBreakTime() * act.getHourlyRate()));
					}
					if (con1 != null && con2 != null)
						totalbonus += TimeBonusCalculator
								.getInstance()
								.calculateBonus(
										con1,
										con2,
										t.getStartTime(), 
										t.getEndTime(),
										t.getBreakTime());
				}
			}
		}
		// The hour-based bonus is computed once on the summed total, after the per-sheet time
		// bonuses.
		if (con1 != null && con2 != null)
			totalbonus += HourBonusCalculator.getInstance().calculateBonus(con1,
				con2, totalactivitiessum);
		// The bonus message is shown for a positive bonus or a late-start warning; the default
		// hides it otherwise.
		if (totalbonus > 0 || should_show_warning) {
			remoteView.setViewVisibility(R.id.tv_daily_bonus_msg,
					View.VISIBLE);
		}
		
		
		totalactivitiessum += totalbonus;
		remoteView.setTextViewText(
				R.id.lastInBalance,
				Util.convertPeriodToString(lastSheetIn * 1,
						timeStyle, days_format));
		int dailybalance = (totalactivitiessum - offset);
		remoteView.setTextViewText(
				R.id.dailyBalance,
				Util.convertPeriodToString(dailybalance, timeStyle,
						days_format));

		remoteView.setTextViewText(
				R.id.tv_expected_balance,
				getApplicationContext().getString(R.string.expected_balance) + " " + Util.convertPeriodToString(dailybalance + running_count_seconds/60, timeStyle,
						days_format)
						+ star_string);
	}
	/**
	 * Linear search over the loaded activities; returns the first with a matching id, or null when
	 * none matches.
	 */
	private OvertimeActivity getActivity(int id, Vector<OvertimeActivity> activities) {
		OvertimeActivity act = null;
		for(int i=0; i < activities.size(); i++){
			if(activities.get(i).getId() == id){
				act = activities.get(i);
				break;
			}
		}
		return act;
	}
	/**
	 * Builds a calendar for today at the sheet's start minute of the day; when the current hour is
	 * before the start hour it steps back a day first. Example: start 1380 (23:00) at 01:15 gives
	 * yesterday 23:00, 2 h 15 min back. Seconds and milliseconds keep the current values.
	 */
	private Calendar loadStartCal(Calendar calendar,
			com.drarodex.myworktime.model.TimeSheet time) {
		int average = time.getStartTime();
		Calendar calendar1 = Calendar.getInstance();
		if (calendar1.get(Calendar.HOUR_OF_DAY) < (average / 60)) {
			calendar1.setTimeInMillis(calendar1.getTimeInMillis() - 1000
					* 60 * 60 * 24);
		}
		calendar1.set(Calendar.HOUR_OF_DAY, average / 60);
		calendar1.set(Calendar.MINUTE, (int) (average % 60));

		return calendar1;
	}
	/**
	 * Returns the count of widget cells for a size in dp: the smallest n from 2 with 70n - 30 at
	 * least size, minus one. Example: 180 fails at n = 2 (110) and stops at n = 3 (180), giving 2;
	 * a size of 0 gives 1.
	 */
	private static int getCellsForSize(int size) {
		int n = 2;
		while (70 * n - 30 < size) {
			++n;
		}
		return n - 1;
	}
}
