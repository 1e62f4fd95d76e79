/*
 * Keeps an ongoing foreground notification that shows when the current shift began, a running
 * counter while checked in and an estimated balance for the day, and lets the user check in or out
 * from its button. startNotificationService sends the start action, and onStartCommand then calls
 * showNotification, which satisfies startForeground, and updateView, which reads the day's
 * schedule and time sheets and reposts under the same id. The button sends the check action back
 * to this service, where updateCheckInState writes a time sheet. The static timer, the running
 * flag and timerCounter are shared by the per-second refresh, the screen receiver and the
 * lifecycle callbacks.
 */
package com.drarodex.myworktime.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.drarodex.myworktime.MainActivity;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class NotificationService extends Service
{

	/**
	 * Action strings route intents through onStartCommand and to MainActivity; every notification
	 * builder in this class uses CHANNEL_ID_TICKER.
	 */
	public static final class Constants
	{
		public static String STARTFOREGROUND_ACTION = "com.drarodex.myworktime.notification.action.startforeground";
		public static String MAIN_ACTION = "com.drarodex.myworktime.notification.action.main";
		public static String CHECK_OUT_IN_ACTION = "com.drarodex.myworktime.notification.action.check_in_out_activity";

		public static String CHANNEL_ID_TICKER = "com.drarodex.mw.normal_ticker.new1";
		public static String CHANNEL_ID_NORMAL = "com.drarodex.mw.normal_channel";
		public static int FOREGROUND_SERVICE = 101;
	}
	final String TAG = "NotificationService";

	/**
	 * Notification id shared by startForeground and by every notify call here, so each update
	 * replaces the foreground notification instead of adding a second one.
	 */
	public static int FOREGROUND_SERVICE = 101;

	/**
	 * One day in milliseconds (86,400,000), used to step the midnight schedule key back by one
	 * day.
	 */
	protected static final int singleDayMillis = 1000 * 60 * 60 * 24;

	/**
	 * Static, so one refresh timer exists for the whole process; null means no refresh is
	 * scheduled, and updateView creates a new one only when it finds null.
	 */
	private static Timer timer = null;
	private PreferenceManager manager;
	/**
	 * Counts timer ticks below Android O, where most ticks only refresh the counter text and a
	 * periodic tick does a full rebuild.
	 */
	private int timerCounter = 0;
	/**
	 * Last fully built layout, cloned by updateTimeCounter so partial refreshes keep the start
	 * time and balance.
	 */
	private RemoteViews lastViews;

	public NotificationService()
	{
		super();
	}


	/**
	 * Stops the refresh timer; the next updateView run while checked in with an open sheet creates
	 * a new one.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if(timer != null)
		{
			timerCounter = 0;
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	/**
	 * Stopping the service runs onDestroy, which cancels the timer and reposts the notification
	 * when the timer preference is on.
	 */
	public static void stopNotificationService(Context context)
	{
		Intent serviceIntent = new Intent(context, NotificationService.class);
		context.stopService(serviceIntent);
	}

	/**
	 * running is set here as well as in onCreate. From Android O a foreground start obliges the
	 * service to call startForeground soon, which showNotification does.
	 */
	public static void startNotificationService(Context context)
	{
		Intent serviceIntent = new Intent(context, NotificationService.class);
		serviceIntent.setAction(Constants.STARTFOREGROUND_ACTION);
		running = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(serviceIntent);
		else
			context.startService(serviceIntent);
	}

	/**
	 * Registers the update receiver, which rebuilds the view, and the screen and power receiver,
	 * which pauses and resumes the per-second refresh.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		running = true;
		registerReceiver(dbUpdateReceiver, new IntentFilter("com.drarodex.app.timesheet.dbupdate"));
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		screenFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		screenFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		screenFilter.addAction(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);


		registerReceiver(idleModeReceiver, screenFilter);

	}

	/**
	 * Unregisters the receivers, clears running so a pending tick does nothing, and stops the
	 * timer. With the timer preference enabled the notification is then built again through
	 * showNotification and updateView.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(dbUpdateReceiver);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			unregisterReceiver(idleModeReceiver);
		}
		running = false;
		if(timer != null)
		{
			timerCounter = 0;
			timer.cancel();
			timer.purge();
			timer = null;
		}
		// manager can still be null here if no view was ever built in this instance.
		if(manager == null)
			manager = PreferenceManager.getInstance(this);

		if(manager.isTimerEnabled())
		{
			showNotification();
			updateView();
		}
	}

	/**
	 * Only two actions do work: the start action builds and fills the notification, and the check
	 * action toggles check-in. A null intent, as delivered on a sticky restart, does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && intent.getAction() != null)
		{
			if(intent.getAction().equals(Constants.STARTFOREGROUND_ACTION))
			{
				showNotification();
				updateView();
			}
			else
			{
				if(intent.getAction().equals(Constants.CHECK_OUT_IN_ACTION))
				{
					updateCheckInState(getApplicationContext());
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Binding is not supported; clients talk to the service only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intentFilter)
	{
		return null;
	}

	/**
	 * True from start or creation until onDestroy; the timer task checks it on each tick and the
	 * screen-on branch requires it.
	 */
	public static boolean running = false;


	/**
	 * Rebuilds the whole notification whenever the registered update broadcast arrives.
	 */
	private BroadcastReceiver dbUpdateReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateView();
		}
	};

	/**
	 * Broadcast by updateCheckInState after each toggle attempt, whether or not it succeeded.
	 */
	public static final String ACTION_DB_UPDATE = "com.drarodex.myworktime.notification.dbupdate";

	/**
	 * Builds the first notification with the play button and both tap targets and promotes the
	 * service to foreground with it; times and balance are filled by the updateView call that
	 * follows in onStartCommand and onDestroy.
	 */
	private void showNotification()
	{

		manager = PreferenceManager.getInstance(getApplicationContext());
		// Using RemoteViews to bind custom layouts into Notification
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.status_bar);

		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		// The app language from preferences, unless it is "do_nothing", is applied to the resources
		// before the notification is built.
		if(!manager.getAppLanguage().equalsIgnoreCase("do_nothing"))
		{
			conf.locale = new Locale(manager.getAppLanguage());
			res.updateConfiguration(conf, dm);
		}


		// Starts in the checked-out look; updateView switches to the stop button when a check-in
		// is stored.
		views.setImageViewResource(R.id.iv_checkin_out, R.drawable.play_btn);

		// This is the intent of PendingIntent
		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		mainActivityIntent.setAction(Constants.MAIN_ACTION);
		mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent mainPendingIntent;
		// From Android M the PendingIntents are immutable; with request code 0 and an equal
		// intent, every rebuild resolves to the same PendingIntent.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			mainPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			mainPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, 0);
		// Tapping the button starts this service with the check action, which onStartCommand
		// routes to updateCheckInState.
		Intent checkInOutIntent = new Intent(this, NotificationService.class);
		checkInOutIntent.setAction(Constants.CHECK_OUT_IN_ACTION);
		PendingIntent checkInOutPendingIntent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			checkInOutPendingIntent = PendingIntent.getService(this, 0, checkInOutIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			checkInOutPendingIntent = PendingIntent.getService(this, 0, checkInOutIntent, 0);

		views.setOnClickPendingIntent(R.id.iv_checkin_out, checkInOutPendingIntent);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
				Constants.CHANNEL_ID_TICKER);

			// Ongoing and not auto-cancelled, so the user cannot swipe it away; tapping the body
			// opens MainActivity in a fresh task.
			builder.setSmallIcon(R.mipmap.ic_stat_notification).
					setAutoCancel(false).setOngoing(true).
					setContentIntent(mainPendingIntent).
					setContent(views).
					setTicker("Ticker");


		/* Trigger Notification */
		startForeground(FOREGROUND_SERVICE,
				builder.build());


	}

	/**
	 * Rebuilds the full layout from the database and reposts it. It picks the day (yesterday while
	 * last night's shift is still open), shows the last time sheet's start, and while checked in
	 * shows the elapsed time and stop button and starts the per-second timer, then fills the
	 * balance through estimateIndicators. It runs on the main thread from callbacks and on the
	 * timer thread from ticks.
	 */
	private void updateView()
	{
		if(manager == null)
		{
			manager = PreferenceManager.getInstance(getApplicationContext());
		}
		Context context = getApplicationContext();


		// A fresh connection is opened on each call and closed before posting; each branch below
		// reaches the close.
		DataBase dbManager = new DataBase(context);
		dbManager.open();

		// Midnight of the current day with the zone set to GMT is the key passed to getSchedule,
		// computed the same way in updateCheckInState.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.MILLISECOND, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.setTimeZone(TimeZone.getTimeZone("GMT"));
		Schedule yesterdaySchedule;

		// A still open time sheet from yesterday means the shift runs past midnight
		yesterdaySchedule = dbManager.getSchedule(today.getTimeInMillis() - singleDayMillis);
		if(yesterdaySchedule != null)
		{
			Vector<TimeSheet> timeSheets = dbManager.getAllTimeSheet(yesterdaySchedule);
			if(timeSheets.size() > 0)
			{
				TimeSheet timeSheet = timeSheets.get(timeSheets.size() - 1);
				// Example: a check-in at 22:00 with no end yet, viewed at 01:30, moves the key
				// back one day so the running shift stays on screen.
				if(timeSheet.getEndTime() == -1)
					today.setTimeInMillis(today.getTimeInMillis() - singleDayMillis);
			}
		}
		// Using RemoteViews to bind custom layouts into Notification
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.status_bar);

		setSetAppLanguage(views);
		manager.getTotalValueFormat();
		// Time style 0 selects 12-hour start times; any other value selects 24-hour.
		boolean is24HoursMode = manager.getTimeStyle() != 0;
		// A stored checked-in time sheet id other than -1 means checked in.
		boolean isCheckedIn = manager.getCheckedInId() != -1;

		Schedule schedule = dbManager.getSchedule(today.getTimeInMillis());
		if(schedule != null)
		{

			Vector<TimeSheet> timeSheets = dbManager.getAllTimeSheet(schedule);
			Vector<OvertimeActivity> activities = dbManager.getAllActivity();
			Calendar now = Calendar.getInstance();
			if(timeSheets.size() > 0)
			{
				// Only the last time sheet of the day drives the start time and the counter.
				TimeSheet timeSheet1 = timeSheets.get(timeSheets.size() - 1);
				long startTimeInMinutes =timeSheet1.getStartTime();
				Calendar checkinTime = Calendar.getInstance();
				int timeInHours = timeSheet1.getStartTime() / 60;

				// If the current hour is earlier than the start hour the start was on the previous
				// day, so one day is subtracted before the hour and minute are set. Example: start
				// 1380 (23:00) seen at 01:10 gives yesterday 23:00 and 2 h 10 min elapsed.
				if(checkinTime.get(Calendar.HOUR_OF_DAY) < timeInHours)
					checkinTime.setTimeInMillis(checkinTime.getTimeInMillis() - 3600 * 1000 * 24);
				checkinTime.set(Calendar.HOUR_OF_DAY, timeInHours);
				checkinTime.set(Calendar.MINUTE, (int)(startTimeInMinutes % 60));

				long totalSeconds = (now.getTimeInMillis() - checkinTime.getTimeInMillis()) / 1000;
				// A stored check-in time in milliseconds, written by doCheckIn, replaces the
				// minute-based estimate.
				if(manager.getWidgetCheckInTime() != -1)
				{
					totalSeconds = (now.getTimeInMillis() - manager.getWidgetCheckInTime()) / 1000;
				}

				manager.getTimeStyle();
				OvertimeActivity activity = getActivity(timeSheet1.getActivityId(), activities);
				String startTime = null;
				if(is24HoursMode)
				{
					startTime = Util.getTimeString(timeSheet1.getStartTime());
				}
				else
				{
					startTime = Util.getTimeStringIn12HourFormat(timeSheet1.getStartTime());
				}
				views.setTextViewText(R.id.tv_start_time, startTime);
				if(isCheckedIn)
				{
					views.setViewVisibility(R.id.tv_time_counter, View.VISIBLE);
					views.setImageViewResource(R.id.iv_checkin_out, R.drawable.stop_btn);

					String timeString = getTimeString(totalSeconds);
					views.setTextViewText(R.id.tv_time_counter, timeString);
					// The expected-balance line is made visible only for an activity that is found
					// and not flat break hours; otherwise its visibility is left as the layout
					// defines it.
					if(activity != null && !activity.isBreakFlatHours())
					{
						views.setViewVisibility(R.id.tv_expected_balance, View.VISIBLE);
					}
					// Only one timer is created: later calls, including those made by the timer
					// itself, find it non-null. No timer starts for a sheet that already has an
					// end time.
					if( timer == null && timeSheet1.getEndTime() == -1)
					{
						timer = new Timer();
						timer .schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								// From Android O each tick rebuilds the whole notification;
								// earlier versions update only the counter text. Trace: counters 0
								// to 59 take the counter path, at 60 it resets and rebuilds, then
								// increments to 1, so a rebuild comes every 60 ticks.
								if(running)
								{
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
									{
										updateView();
									}
									else
									{
										if(timerCounter == 60)
										{
											timerCounter = 0;
											updateView();
										}
										else
										{
											updateTimeCounter();
										}
									}
									timerCounter++;
								}
							}
						},0, 1000);

					}
				}
				else
				{
					views.setViewVisibility(R.id.tv_time_counter, View.GONE);
					views.setImageViewResource(R.id.iv_checkin_out, R.drawable.play_btn);
					// Checked out: any running timer is stopped and dropped so the next check-in
					// can create a new one.
					if(timer != null)
					{
						timer.cancel();
						timer = null;
						timerCounter = 0;
					}
				}
				// totalSeconds is passed so the running time of an open sheet can be added to the
				// balance.
				estimateIndicators(timeSheets, schedule, activities, views, totalSeconds);
			}
			else
			{
				// A schedule with no time sheets shows dashes for start time and balance.
				views.setTextViewText(R.id.tv_start_time, context.getString(R.string.dash));
				views.setTextViewText(R.id.tv_balance, context.getString(R.string.dash));
				views.setViewVisibility(R.id.tv_time_counter, View.GONE);
			}
		}
		else
		{
			// No schedule exists for the day, so start time and balance show dashes.
			int currentDay = (today.get(Calendar.DAY_OF_WEEK));

			MyOvertimeApplication.get().getDbManager().getWorkingDayItem(currentDay);

			views.setTextViewText(R.id.tv_start_time, context.getString(R.string.dash));
			views.setTextViewText(R.id.tv_balance, context.getString(R.string.dash));
			views.setViewVisibility(R.id.tv_time_counter, View.GONE);
		}
		dbManager.close();

		/* Get Notification Manager from System */
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// This is the intent of PendingIntent
		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		mainActivityIntent.setAction(Constants.MAIN_ACTION);
		mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent mainPendingIntent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			mainPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			mainPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, 0);

		Intent checkInOutIntent = new Intent(this, NotificationService.class);
		checkInOutIntent.setAction(Constants.CHECK_OUT_IN_ACTION);
		PendingIntent checkInOutPendingIntent;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			checkInOutPendingIntent = PendingIntent.getService(this, 0, checkInOutIntent, PendingIntent.FLAG_IMMUTABLE);
		else
			checkInOutPendingIntent = PendingIntent.getService(this, 0, checkInOutIntent, 0);

		views.setOnClickPendingIntent(R.id.iv_checkin_out, checkInOutPendingIntent);

		// Saved so updateTimeCounter can clone this complete layout between full rebuilds.
		lastViews = views;
		/* Notification Compat Builder */
		/* Setting up the builder with Channels support */
		NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationService.this,
				Constants.CHANNEL_ID_TICKER);

			builder.setSmallIcon(R.mipmap.ic_stat_notification).
					setAutoCancel(false).setOngoing(true).
					setContentIntent(mainPendingIntent).
					setContent(views).
					setTicker("Ticker");


		/* Trigger Notification */
		mNotificationManager.notify(FOREGROUND_SERVICE,
				builder.build());
	}

	/**
	 * Reposts a copy of the last full view with the counter text and the button click updated,
	 * under the same id; nothing is posted unless a widget check-in time is stored.
	 */
	private void updateTimeCounter()
	{
		Calendar now = Calendar.getInstance();
		// Cloning leaves lastViews unchanged, so each tick starts from the last full build instead
		// of stacking edits.
		RemoteViews views = lastViews != null ? lastViews.clone() : new RemoteViews(getPackageName(),
				R.layout.status_bar);

		// manager is set by the updateView call that created the timer, so it is non-null on timer
		// ticks.
		if(manager.getWidgetCheckInTime() != -1)
		{
			NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			// This is the intent of PendingIntent
			Intent mainActivityIntent = new Intent(this, MainActivity.class);
			mainActivityIntent.setAction(Constants.MAIN_ACTION);
			mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent mainPendingIntent;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				mainPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_IMMUTABLE);
			else
				mainPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, 0);

			Intent checkInOutIntent = new Intent(this, NotificationService.class);
			checkInOutIntent.setAction(Constants.CHECK_OUT_IN_ACTION);
			PendingIntent checkInOutPendingIntent;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				checkInOutPendingIntent = PendingIntent.getService(this, 0, checkInOutIntent, PendingIntent.FLAG_IMMUTABLE);
			else
				checkInOutPendingIntent = PendingIntent.getService(this, 0, checkInOutIntent, 0);

			views.setOnClickPendingIntent(R.id.iv_checkin_out, checkInOutPendingIntent);

			// Elapsed time comes from the stored check-in milliseconds; 3,725,000 ms ago shows
			// 01:02:05.
			views.setTextViewText(R.id.tv_time_counter, getTimeString((now.getTimeInMillis() - manager.getWidgetCheckInTime()) / 1000));
			Uri alarmSound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.silence);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
					Constants.CHANNEL_ID_TICKER);


				builder.setSmallIcon(R.mipmap.ic_stat_notification).
						setAutoCancel(false).setOngoing(true).
						setContentIntent(mainPendingIntent).
						setContent(views).
						setTicker("Ticker").setSound(alarmSound);


			/* Trigger Notification */
			mNotificationManager.notify(FOREGROUND_SERVICE,
					builder.build());
		}
	}

	/**
	 * Applies the language preference to the service resources, mapping zh_CN and zh_TW to the
	 * simplified and traditional Chinese locales and using the device default language for
	 * do_nothing, then sets the two labels.
	 */
	private void setSetAppLanguage(RemoteViews views)
	{
		if(!manager.getAppLanguage().equalsIgnoreCase("do_nothing"))
		{
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			android.content.res.Configuration conf = res.getConfiguration();
			String lang = manager.getAppLanguage();

			if(lang.equals("zh_CN")) //Simplified Chinese
			{
				conf.locale = Locale.SIMPLIFIED_CHINESE;
			}
			else
			{
				if(lang.equals("zh_TW")) //Traditional Chinese
				{
					conf.locale = Locale.TRADITIONAL_CHINESE;
				}
				else
				{
					conf.locale = new Locale(lang);
				}
			}
			res.updateConfiguration(conf, dm);
		}
		else
		{
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			android.content.res.Configuration conf = res.getConfiguration();
			conf.locale = new Locale(Locale.getDefault().getLanguage());
			res.updateConfiguration(conf, dm);
		}
		// The labels are set after updateConfiguration so getString resolves them in the chosen
		// language.
		views.setTextViewText(R.id.tv_start_time_label, getResources().getString(R.string.in_since));
		views.setTextViewText(R.id.tv_balance_label, getResources().getString(R.string.widget_today_balance_msg));

	}

	/**
	 * Formats seconds as zero-padded HH:MM:SS with hours not wrapped at 24. Example: 3725 gives
	 * 01:02:05 and 90000 gives 25:00:00.
	 */
	public static String getTimeString(long totalSeconds)
	{
		int hours, mins, secs;
		hours = (int)(totalSeconds / 3600);
		mins = (int)((totalSeconds % 3600) / 60);
		secs = (int)(totalSeconds % 60);
		String ret = "";
		if(hours > 9)
			ret += hours;
		else
			ret += "0" + hours;
		ret += ":";

		if(mins > 9)
			ret += mins;
		else
			ret += "0" + mins;
		ret += ":";

		if(secs > 9)
			ret += secs;
		else
			ret += "0" + secs;
		return ret;
	}


	/**
	 * Toggles check-in for the notification button: it makes sure today's schedule exists, then
	 * checks in when no sheet id is stored or checks out otherwise, restarting or stopping the
	 * service on success. Failures show a toast, and the update broadcast is sent either way.
	 */
	private void updateCheckInState(Context context)
	{
		if(manager == null)
		{
			manager = PreferenceManager.getInstance(context);
		}

		DataBase db = new DataBase(context);
		db.open();
		Calendar today = Calendar.getInstance();
		today.set(Calendar.MILLISECOND, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.setTimeZone(TimeZone.getTimeZone("GMT"));

		Calendar calDay = Calendar.getInstance();
		int day = calDay.get(Calendar.DAY_OF_WEEK);

		ArrayList<WorkingDayItem> workingDayItems = MyOvertimeApplication.get().getDbManager().getAllWorkingDayItems();
		// The working-day templates are indexed by DAY_OF_WEEK minus one, so the list must hold
		// seven entries starting with Sunday.
		WorkingDayItem workingDayItem = workingDayItems.get(today.get(Calendar.DAY_OF_WEEK) - 1);



		Date date = today.getTime();
		Schedule schedule = db.getSchedule(date.getTime());
		// No schedule yet for today: one is built from the weekday template. Its two conditions
		// and the working-day item are inserted as new rows and their new ids set before the
		// schedule itself is inserted.
		if(schedule == null)
		{
			int offset = workingDayItem.getOffset();
			schedule = new Schedule(offset, date.getTime());
			Condition condition1 = workingDayItem.getCondition1();
			Condition condition2 = workingDayItem.getCondition2();
			condition1.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(condition1));
			condition2.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(condition2));
			workingDayItem.setCondition1Id(condition1.getId());
			workingDayItem.setCondition2Id(condition2.getId());
			workingDayItem.setId((int)MyOvertimeApplication.get().getDbManager().insertWorkingDayItem(workingDayItem));
			schedule.setWorkingDayItem(workingDayItem);
			schedule = db.insertSchedule(schedule);
		}


		// No stored sheet id means this tap checks in; otherwise it checks out.
		boolean isCheckIn = manager.getCheckedInId() == -1;
		// Both directions require a suitable fast check-in activity; otherwise only the error
		// toast is shown.
		boolean isOk = canCheckFromWidget(db);
		if(isOk)
		{
			if(isCheckIn)
			{
				if(doCheckIn(schedule, db))
				{
					// Starting the service again delivers the start action, which rebuilds the
					// notification with the stop button and timer.
					startNotificationService(context);
					AlertNotificationUpdater.getInstance().update(context, db, schedule);
				}
				else
				{
					showError(context);
				}
			}
			else
			{
				if(doCheckOut(db))
				{
					// Stopping the service runs onDestroy, which cancels the timer.
					stopNotificationService(context);
					AlertNotificationUpdater.getInstance().update(context, db, schedule);
				}
			}
		}
		else
		{
			showError(context);
		}
		db.close();
		Intent dbUpdateIntent = new Intent(ACTION_DB_UPDATE);
		sendBroadcast(dbUpdateIntent);
	}

	/**
	 * True only when the preferred fast check-in activity exists and is not in flat mode.
	 */
	private boolean canCheckFromWidget(DataBase db)
	{
		boolean ret = false;
		OvertimeActivity activity = db.getActivity(manager.getFastCheckInActivityId());
		if(activity != null )
		{
			if(!activity.isFlatMode())
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Rounds the current minute of day to the start interval and inserts an open time sheet for
	 * the fast check-in activity. Option 2 rounds to nearest, 1 rounds down, and any other value
	 * adds a full interval, even on an exact multiple. Example with interval 15 at 08:07 (487):
	 * nearest and down give 480, up gives 495; at exactly 08:00 up also gives 495.
	 */
	private boolean doCheckIn(Schedule schedule, DataBase db)
	{
		Calendar now = Calendar.getInstance();
		int time = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int timeInterval = manager.getTimeIntervalStart();
		int roundingOption = manager.getRoundingOptionStart();

		int mod;
		if(roundingOption == 2)
		{
			mod = (int)(((float)(time) / timeInterval) + 0.5);
		}
		else
		{
			if(roundingOption == 1)
			{
				mod = (int)((float)(time) / timeInterval);
			}
			else
			{
				mod = (int)((float)(time) / timeInterval + 1);
			}
		}
		// Rounding up near midnight can reach 1440, as 23:55 with interval 15 shows; an interval
		// of 0 gives 0.
		int roundedTime =  mod * timeInterval;

		OvertimeActivity overtimeActivity = db.getActivity(manager.getFastCheckInActivityId());
		// The activity is checked again here, so a false return means nothing was written.
		if(overtimeActivity != null && !overtimeActivity.isFlatMode())
		{
			TimeSheet checkIn = new TimeSheet(-1, "", -1, roundedTime, schedule.getOffset(), 0, 0, -1, schedule.getId(), TimeSheet.CheckInOutButtonColor.GREEN, TimeSheet.CheckInOutButtonColor.GREY);
			checkIn.setActivityId(overtimeActivity.getId());
			checkIn = db.insertTimesheet(checkIn);
			// Both the sheet id and the exact check-in milliseconds are stored; the counter in
			// updateView and updateTimeCounter uses the latter.
			manager.setCheckIn(checkIn.getId());
			manager.setWidgetCheckInTime(now.getTimeInMillis());
			Vibrator v = (Vibrator) getApplicationContext().getSystemService(VIBRATOR_SERVICE);
			v.vibrate(500);

			return true;
		}
		return false;
	}


	/**
	 * Closes the stored sheet with the current minute rounded by the end interval and end rounding
	 * option, by the same rules as doCheckIn, then clears both stored values. Returns false
	 * without changes when the stored id has no sheet.
	 */
	private boolean doCheckOut(DataBase db)
	{
		TimeSheet checkIn = db.getTimeSheet(manager.getCheckedInId());
		if(checkIn == null)
		{
			return false;
		}
		Calendar now = Calendar.getInstance();
		int timeMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int timeInterval = manager.getTimeIntervalEnd();
		int roundingOption = manager.getRoundingOptionEnd();

		int mod;
		if(roundingOption == 2)
		{
			mod = (int)(((float)(timeMinutes) / timeInterval) + 0.5);
		}
		else
		{
			if(roundingOption == 1)
			{
				mod = (int)((float)(timeMinutes) / timeInterval);
			}
			else
			{
				mod = (int)((float)(timeMinutes) / timeInterval + 1);
			}
		}
		int roundedTime = mod * timeInterval;
		// An end earlier than the start, as after midnight, is read by estimateIndicators as a
		// shift crossing midnight.
		checkIn.setEndTime(roundedTime);
		checkIn.setCheckOutBtnColor(TimeSheet.CheckInOutButtonColor.RED);
		checkIn.setCheckInBtnColor(TimeSheet.CheckInOutButtonColor.GREY);
		db.updateTimesheet(checkIn);
		// Clearing the id makes the next tap a check-in and switches the notification to the play
		// button.
		manager.setCheckIn(-1);
		manager.setWidgetCheckInTime(-1);
		return true;
	}


	/**
	 * One message serves every failure shown here: an unsuitable activity or a failed check-in.
	 */
	private void showError(Context context)
	{
		Toast.makeText(context, R.string.widget_not_continuous_activity_error_msg, Toast.LENGTH_LONG).show();
	}


	/**
	 * Receives headset, power and screen on/off broadcasts
	 */
	private final BroadcastReceiver idleModeReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent == null || intent.getAction() == null) return;
			if(manager == null)
				manager = PreferenceManager.getInstance(context);
			if(manager == null) return;
			if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
			{
				Log.d(TAG, "Headset Plugin ");
			}
			else if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))
			{
				Log.d(TAG, "Power Connected  ");
			}
			else if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))
			{
				Log.d(TAG, "Power Disconnected  ");
			}
			else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				if(running)
				{
					if(manager.isTimerEnabled())
					{
						updateView();
					}
				}
			}
			else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
			{
				if(timer != null)
				{
					timerCounter = 0;
					timer.cancel();
					timer.purge();
					timer = null;
				}
			}
		}
	};

	/**
	 * Computes the day's balance in minutes and writes it to the balance text. Each closed sheet
	 * of an estimate-mode activity adds its worked minutes times the hourly rate, less its break,
	 * or adds or subtracts its flat time. Bonuses are added when both conditions exist, the
	 * schedule offset is subtracted, and the running time is added only when an open sheet was
	 * seen.
	 */
	protected void estimateIndicators(Vector<TimeSheet> days, Schedule schedule, Vector<OvertimeActivity> activities, RemoteViews views, long totalSeconds )
	{
		int totalValue = 0;
		// Stays true while no open sheet is found; any open, non-flat sheet makes the running time
		// count.
		boolean flag = true;
		int additionalTime = schedule.getOffset();
		WorkingDayItem workingDay = schedule.getWorkingDayItem();
		Condition condition1 = null;
		Condition condition2 = null;
		if(workingDay != null)
		{
			condition1 = workingDay.getCondition1();
			condition2= workingDay.getCondition2();
		}
		int bonusSum = 0;
		for(int index = 0; index < days.size(); index++)
		{
			TimeSheet day = days.get(index);
			OvertimeActivity activity = getActivity(day.getActivityId(), activities);
			if(activity != null && activity.isEstimateMode())
			{

				activity.getHourlyRate();
				if(activity.isFlatMode())
				{
					day.getFlatTime();
				}
				else
				{
					if((condition1 != null && condition2 != null))
					{
						if((condition1.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME))
						{
							day.getStartTime();
							condition1.getConditionTime();
						}
						else
						{
							if((condition2.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME))
							{
								day.getStartTime();
								condition2.getConditionTime();
							}
						}
					}
					// An open time sheet is not counted; the running time is added instead
					if(day.getStartTime() < 0 || day.getEndTime() < 0)
					{
						flag = false;
						continue;
					}
				}

				if(activity.isEstimateMode())
				{
					if(activity.isFlatMode())
					{
						if(activity.isOvertimeReduce())
						{
							totalValue -= day.getFlatTime();
						}
						else
						{
							totalValue += day.getFlatTime();
						}
					}
					else
					{
						// An end before the start means the sheet crosses midnight. Example: 22:00
						// to 02:00 gives 1440 - 1320 + 120 = 240 minutes, times the hourly rate.
						if(day.getEndTime() < day.getStartTime())
						{
							int currentOvertimeValue1 = 1440 - day.getStartTime();
							currentOvertimeValue1 += day.getEndTime();
							totalValue = (int)(totalValue + currentOvertimeValue1 * activity.getHourlyRate());
						}
						else
						{
							// Each product is truncated to int as it is added, so fractional
							// minutes are lost per sheet.
							totalValue = (int)(totalValue + (day.getEndTime() - day.getStartTime() ) * activity.getHourlyRate());
						}
						if(day.getBreakTime() > 0)
						{
							totalValue = (int)(totalValue - day.getBreakTime()*activity.getHourlyRate());
						}
						// The time bonus is computed per sheet from its start, end and break; the
						// hour bonus below is computed once from the summed value.
						if((condition1 != null && condition2 != null))
						{

							TimeBonusCalculator bonusCalc = TimeBonusCalculator.getInstance();
							bonusSum = (int)(bonusSum + bonusCalc.calculateBonus(condition1, condition2, day.getStartTime(), day.getEndTime(), day.getBreakTime()));
						}
					}

				}

			}
		}

		if((condition1 != null && condition2 != null))
		{

			HourBonusCalculator hBonusCalc = HourBonusCalculator.getInstance();
			bonusSum = (int)(bonusSum + hBonusCalc.calculateBonus(condition1, condition2, totalValue));
		}
		totalValue += bonusSum;
		boolean is12HourStyle = (manager.getTimeStyle() == 2);
		int valueFormat = manager.getTotalValueFormat();
		if(flag)
		{
			// With every counted sheet closed the running time is ignored, so the balance does not
			// grow.
			totalSeconds = 0;
		}
		// totalSeconds / 60 drops partial minutes, and the running minutes are added without the
		// hourly rate. Example with no bonus: one sheet 480 to 1000 at rate 1.0 with a 30-minute
		// break gives 490; an offset of 480 leaves a balance of 10 minutes.
		views.setTextViewText(R.id.tv_balance, Util.convertPeriodToString(totalValue - additionalTime + totalSeconds / 60, is12HourStyle, valueFormat));


	}


	/**
	 * Linear search returning the first activity with the id, or null when none matches; both
	 * callers check for null.
	 */
	private OvertimeActivity getActivity(int id, Vector<OvertimeActivity> activities)
	{
		OvertimeActivity activity = null;
		for(int index = 0; index < activities.size(); index++)
		{
			if(activities.get(index).getId() == id)
			{
				activity = activities.get(index);
				break;
			}
		}
		return activity;
	}
}
