/*
 * Builds and posts an ongoing status-bar notification that shows the current day's check-in start
 * time, a running counter and an estimated balance. update sums the estimate-mode time sheets of a
 * schedule into a balance and bonus. When the timer preference is on, it then starts or stops
 * NotificationService depending on whether the last sheet is still open, or calls reload to redraw
 * the notification. reload picks the day's schedule from the database, fills a RemoteViews layout,
 * and delegates the balance text to estimateIndicators. Both passes look up activities through
 * getActivity, and time-of-day values are minutes since midnight.
 */
package com.drarodex.myworktime.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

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

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds no per-call state beyond the lazily created single instance, so every caller shares one
 * object.
 */
public class AlertNotificationUpdater {

    private static AlertNotificationUpdater instance;

    /**
     * One day in milliseconds, 86,400,000, used to step calendars back exactly one day.
     */
    protected static final int singleDayMillis = 24 * 60 * 60 * 1000;

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static AlertNotificationUpdater getInstance() {
        if (instance == null) {
            instance = new AlertNotificationUpdater();
        }

        return instance;
    }

    /**
     * Only acts when the schedule has at least one time sheet; with none it returns without
     * touching the service or notification.
     */
    public void update(Context context, DataBase db, Schedule schedule) {
        Vector<TimeSheet> timeSheets = db.getAllTimeSheet(schedule);
        if (timeSheets.size() > 0) {
            Vector<OvertimeActivity> activities = db.getAllActivity();
            int balance = 0;
            int bonus = 0;
            long startTime;
            long endTime;
            long breakTime;
            int activityId;
            OvertimeActivity overtimeActivity;
            Condition condition1 = null;
            Condition condition2 = null;
            // The two working-day conditions feed both bonus calculators, and bonuses are computed
            // only when both are present.
            WorkingDayItem workingDayItem = schedule.getWorkingDayItem();
            if (workingDayItem != null) {
                condition1 = workingDayItem.getCondition1();
                condition2 = workingDayItem.getCondition2();
            }
            for (int i = 0; i < timeSheets.size(); i++) {
                TimeSheet timeSheet = timeSheets.get(i);

                activityId = timeSheet.getActivityId();

                overtimeActivity = getActivity(activityId, activities);
                // Sheets whose activity is missing or not in estimate mode contribute nothing to
                // the balance.
                if (overtimeActivity != null && overtimeActivity.isEstimateMode()) {
                    if (overtimeActivity.isFlatMode()) {
                        startTime = timeSheet.getFlatTime();
                        endTime = timeSheet.getFlatTime();
                    } else {
                        // check day hour conditions
                        if (condition1 != null && condition2 != null) {
                            long conditionTime;

                            if (condition1.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
                                conditionTime = condition1.getConditionTime();
                                startTime = timeSheet.getStartTime();
                            } else if (condition2.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
                                conditionTime = condition2.getConditionTime();
                                startTime = timeSheet.getStartTime();
                            }
                        }

                        // A negative start or end marks a sheet without a usable range, such as
                        // one still open, so it is skipped rather than counted.
                        if (timeSheet.getStartTime() < 0 || timeSheet.getEndTime() < 0) {
                            continue;
                        }

                        startTime = timeSheet.getStartTime();
                        endTime = timeSheet.getEndTime();
                    }


                    if (overtimeActivity.isEstimateMode()) {
                        if (overtimeActivity.isFlatMode()) {
                            if (overtimeActivity.isOvertimeReduce()) {
                                // Flat-mode sheets add or subtract their flat time directly,
                                // without applying the hourly rate.
                                balance -= timeSheet.getFlatTime();
                            } else {
                                balance += timeSheet.getFlatTime();
                            }
                        } else {
                            // An end earlier than the start means the sheet crosses midnight. For
                            // example, start 1320 (22:00) and end 360 (06:00) give 1440 - 1320 +
                            // 360 = 480 minutes before the rate is applied. The compound
                            // assignment narrows the float product back to int, dropping any
                            // fraction.
                            if (endTime < startTime) {
                                balance += (24 * 60 - startTime + endTime) * overtimeActivity.getHourlyRate();
                            } else {
                                balance += (endTime - startTime) * overtimeActivity.getHourlyRate();
                            }
                            // Break minutes are charged at the same hourly rate as the worked
                            // span, so they cancel out exactly that much balance.
                            if (timeSheet.getBreakTime() > 0) {
                                balance -= timeSheet.getBreakTime() * overtimeActivity.getHourlyRate();
                            }

                            if (condition1 != null && condition2 != null) {
                                bonus += TimeBonusCalculator.getInstance().calculateBonus(condition1, condition2, timeSheet.getStartTime(), timeSheet.getEndTime(), timeSheet.getBreakTime());
                            }
                        }
                    }
                }
            }

            if (condition1 != null && condition2 != null) {
                // The hour bonus is based on the whole day's summed balance, so it runs once after
                // the loop, unlike the per-sheet time bonus.
                bonus += HourBonusCalculator.getInstance().calculateBonus(condition1, condition2, balance);
            }

            int periodOffset = schedule.getOffset();

            Calendar calendar = Calendar.getInstance();
            if (PreferenceManager.getInstance(context).isTimerEnabled()) {
                // A last sheet with a non-negative end is closed. A running service is then
                // stopped; otherwise the static notification is redrawn through reload.
                if (timeSheets.get(timeSheets.size() - 1).getEndTime() >= 0) {
                    if (NotificationService.running) {
                        NotificationService.stopNotificationService(context);
                    } else {
                        reload(context);
                    }
                } else {
                    // The last sheet is still open, so the ticking service is started if it is not
                    // already running.
                    if (!NotificationService.running) {
                        NotificationService.startNotificationService(context);
                    }
                }
            }

            OvertimeActivity activity = getActivity(timeSheets.get(timeSheets.size() - 1).getActivityId(), activities);
            // An end of -1 on the last sheet means the user is still checked in.
            if (timeSheets.get(timeSheets.size() - 1).getEndTime() == -1 && activity != null) {
                if (!activity.isFlatMode()) {
                    long currentTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);

                    TimeSheet timeSheet = timeSheets.get(timeSheets.size() - 1);
                    // If the current minute of day is earlier than the start, the check-in began
                    // yesterday. For example, start 1380 (23:00) at 00:30 (30) becomes -60,
                    // keeping the start before now.
                    if (currentTime < timeSheet.getStartTime()) {
                        startTime = timeSheet.getStartTime() - 24 * 60;
                    } else {
                        startTime = timeSheet.getStartTime();
                    }

                    if (activity.isBreakFlatHours() && timeSheet.getBreakTime() > 0) {
                        breakTime = timeSheet.getBreakTime();
                    }
                }
            }
        }
    }

    /**
     * Opens its own database connection and closes it before posting, so callers need no open
     * handle.
     */
    private void reload(Context context) {
        PreferenceManager pm = PreferenceManager.getInstance(context);

        Schedule schedule;
        DataBase db = new DataBase(context);
        db.open();

        // The day key is a midnight value, so the time fields below the day are cleared before the
        // schedule lookup.
        Calendar calendarForDb = Calendar.getInstance();
        calendarForDb.set(Calendar.MILLISECOND, 0);
        calendarForDb.set(Calendar.SECOND, 0);
        calendarForDb.set(Calendar.MINUTE, 0);
        calendarForDb.set(Calendar.HOUR_OF_DAY, 0);
        calendarForDb.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Looks at yesterday's schedule first. If its last sheet is still open (end -1), the
        // calendar steps back a day so the overnight check-in stays on display.
        schedule = db.getSchedule(calendarForDb.getTimeInMillis() - singleDayMillis);
        if (schedule != null) {
            Vector<TimeSheet> timeSheets = db.getAllTimeSheet(schedule);
            if (timeSheets.size() > 0) {
                if (timeSheets.get(timeSheets.size() - 1).getEndTime() == -1) {
                    calendarForDb.setTimeInMillis(calendarForDb.getTimeInMillis() - singleDayMillis);
                }
            }
        }

        RemoteViews rlMain = new RemoteViews(context.getPackageName(), R.layout.status_bar);

        // apply app lang
        setSetAppLanguage(rlMain, pm, context);

        pm.getTotalValueFormat();
        // Any nonzero time style is treated as 24-hour here.
        boolean is24HourFormat = pm.getTimeStyle() != 0;
        // A checked-in id of -1 means no check-in is active.
        boolean isWidgetCheckInIn = (pm.getCheckedInId() != -1);

        schedule = db.getSchedule(calendarForDb.getTimeInMillis());
        if (schedule != null) {

            Vector<TimeSheet> timeSheets = db.getAllTimeSheet(schedule);
            Vector<OvertimeActivity> activities = db.getAllActivity();

            long period = 0;
            Calendar calendar = Calendar.getInstance();
            if (timeSheets.size() > 0) {
                TimeSheet timeSheet = timeSheets.get(timeSheets.size() - 1);
                // The start minute of day is split into an hour (start / 60) and a minute (start %
                // 60) to rebuild the start as a real timestamp.
                period = timeSheet.getStartTime();

                Calendar startTimeCalendar = Calendar.getInstance();
                int startTime = timeSheet.getStartTime() / 60;
                // If the current hour is before the start hour, the start belongs to yesterday.
                // For example, start 1350 (22:30) at 01:15 steps back a day, giving period = 2h45m
                // = 9900 seconds.
                if (startTimeCalendar.get(Calendar.HOUR_OF_DAY) < startTime) {
                    startTimeCalendar.setTimeInMillis(startTimeCalendar.getTimeInMillis() - singleDayMillis);
                }
                startTimeCalendar.set(Calendar.HOUR_OF_DAY, startTime);
                startTimeCalendar.set(Calendar.MINUTE, (int) (period % 60));

                // The period is in seconds, which is the unit getTimeString expects.
                period = (calendar.getTimeInMillis() - startTimeCalendar.getTimeInMillis()) / 1000;

                // A stored check-in timestamp in milliseconds overrides the sheet-based period
                // when it is not -1.
                if (pm.getWidgetCheckInTime() != -1) {
                    period = (calendar.getTimeInMillis() - pm.getWidgetCheckInTime()) / 1000;
                }

                pm.getTimeStyle();
            }

            if (timeSheets.size() > 0) {
                TimeSheet timeSheet = timeSheets.get(timeSheets.size() - 1);

                if (is24HourFormat) {
                    rlMain.setTextViewText(R.id.tv_start_time, Util.getTimeString(timeSheet.getStartTime()));
                } else {
                    rlMain.setTextViewText(R.id.tv_start_time, Util.getTimeStringIn12HourFormat(timeSheet.getStartTime()));
                }

                // While checked in, the counter is shown and the button offers stop. Otherwise the
                // counter is hidden and the button offers play.
                if (isWidgetCheckInIn) {
                    // if checked-in
                    rlMain.setViewVisibility(R.id.tv_time_counter, View.VISIBLE);
                    rlMain.setImageViewResource(R.id.iv_checkin_out, R.drawable.stop_btn);

                    rlMain.setTextViewText(R.id.tv_time_counter, getTimeString(period));


                    OvertimeActivity activity = getActivity(timeSheet.getActivityId(), activities);
                    // The expected-balance view is made visible only for activities without flat
                    // break hours.
                    if (activity != null && !activity.isBreakFlatHours())
                    {

                        rlMain.setViewVisibility(R.id.tv_expected_balance, View.VISIBLE);
                    }
                } else {
                    rlMain.setViewVisibility(R.id.tv_time_counter, View.GONE);
                    rlMain.setImageViewResource(R.id.iv_checkin_out, R.drawable.play_btn);
                }

                // The balance is filled for every day with sheets, whether or not the user is
                // checked in.
                estimateIndicators(timeSheets, schedule, activities, rlMain, period, pm);
            } else {
                // A schedule without sheets shows dashes and no counter.
                rlMain.setTextViewText(R.id.tv_start_time, context.getString(R.string.dash));

                rlMain.setTextViewText(R.id.tv_balance, context.getString(R.string.dash));
                rlMain.setViewVisibility(R.id.tv_time_counter, View.GONE);
            }

        } else {
            // With no schedule for the day, the start time and balance also fall back to dashes.
            int dayOfWeek = calendarForDb.get(Calendar.DAY_OF_WEEK);
            WorkingDayItem workingDayItem = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(dayOfWeek);

            rlMain.setTextViewText(R.id.tv_start_time, context.getString(R.string.dash));

            rlMain.setTextViewText(R.id.tv_balance, context.getString(R.string.dash));
            rlMain.setViewVisibility(R.id.tv_time_counter, View.GONE);
        }

        db.close();

        // post the notification
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction(NotificationService.Constants.MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent;
        // From API 23 the pending intents are created with FLAG_IMMUTABLE; older versions use no
        // flags.
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, notificationIntent, 0);
        }

        // Tapping the button sends the check-in/out action to NotificationService rather than
        // opening the app.
        Intent playIntent = new Intent(context, NotificationService.class);
        playIntent.setAction(NotificationService.Constants.CHECK_OUT_IN_ACTION);

        rlMain.setOnClickPendingIntent(R.id.iv_checkin_out, Build.VERSION.SDK_INT >= 23 ?
                PendingIntent.getService(context.getApplicationContext(), 0, playIntent, PendingIntent.FLAG_IMMUTABLE) :
                PendingIntent.getService(context.getApplicationContext(), 0, playIntent, 0));

        // The notification is ongoing and not auto-cancelled, so a tap opens MainActivity without
        // dismissing it.
        NotificationCompat.Builder noBuilder = new NotificationCompat.Builder(context, NotificationService.Constants.CHANNEL_ID_TICKER);
        noBuilder
                .setSmallIcon(R.mipmap.ic_stat_notification)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setContent(rlMain)
                .setTicker("Ticker");

        // Posting under the same id as the service replaces any notification already shown with
        // that id, rather than adding a second one.
        mNotificationManager.notify(NotificationService.FOREGROUND_SERVICE,
                noBuilder.build());
    }


    /**
     * Does a linear search and returns the first activity with a matching id, or null when none
     * matches or the list is empty.
     */
    private OvertimeActivity getActivity(int activityId, Vector<OvertimeActivity> activities) {
        OvertimeActivity result = null;

        for (int i = 0; i < activities.size(); i++) {
            if (activities.get(i).getId() == activityId) {
                result = activities.get(i);
                break;
            }
        }

        return result;
    }

    /**
     * Repeats the per-sheet balance sum from update, then adds the bonuses and subtracts the
     * schedule offset to set the balance text.
     */
    protected void estimateIndicators(Vector<TimeSheet> timeSheets, Schedule schedule, Vector<OvertimeActivity> activities,
                                      RemoteViews rlMain, long period, PreferenceManager pm) {
        boolean errorOccurred = false;
        OvertimeActivity activity;
        int estimatedBalance = 0;
        int bonus = 0;

        int dayOffset = schedule.getOffset();
        float hourlyRate;
        long startTime;
        long endTime;
        int activityId;
        Condition condition1 = null;
        Condition condition2 = null;
        WorkingDayItem workingDayItem = schedule.getWorkingDayItem();
        if (workingDayItem != null) {
            condition1 = workingDayItem.getCondition1();
            condition2 = workingDayItem.getCondition2();
        }
        for (int i = 0; i < timeSheets.size(); i++) {
            TimeSheet timeSheet = timeSheets.get(i);

            activityId = timeSheet.getActivityId();

            activity = getActivity(activityId, activities);
            if (activity != null && activity.isEstimateMode()) {
                hourlyRate = activity.getHourlyRate();
                if (activity.isFlatMode()) {
                    startTime = timeSheet.getFlatTime();
                    endTime = timeSheet.getFlatTime();
                } else {
                    // check day hour conditions
                    if (condition1 != null && condition2 != null) {
                        long conditionTime;

                        if (condition1.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
                            conditionTime = condition1.getConditionTime();
                            startTime = timeSheet.getStartTime();
                        } else if (condition2.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME) {
                            conditionTime = condition2.getConditionTime();
                            startTime = timeSheet.getStartTime();
                        }
                    }

                    // A sheet with a negative start or end is skipped, and errorOccurred is raised
                    // so the elapsed period is added to the result.
                    if (timeSheet.getStartTime() < 0 || timeSheet.getEndTime() < 0) {
                        errorOccurred = true;

                        continue;
                    }

                    startTime = timeSheet.getStartTime();
                    endTime = timeSheet.getEndTime();
                }


                if (activity.isEstimateMode()) {
                    if (activity.isFlatMode()) {
                        if (activity.isOvertimeReduce()) {
                            estimatedBalance -= timeSheet.getFlatTime();
                        } else {
                            estimatedBalance += timeSheet.getFlatTime();
                        }
                    } else {
                        // Handles a midnight crossing the same way as update, counting 1440 minus
                        // the start plus the end in minutes.
                        if (endTime < startTime) {
                            estimatedBalance += (24 * 60 - startTime + endTime) * activity.getHourlyRate();
                            startTime = timeSheet.getStartTime();
                            endTime = timeSheet.getEndTime();

                            hourlyRate = activity.getHourlyRate();
                        } else {
                            estimatedBalance += (endTime - startTime) * activity.getHourlyRate();
                            endTime = timeSheet.getEndTime();
                            startTime = timeSheet.getStartTime();
                            hourlyRate = activity.getHourlyRate();
                        }
                        if (timeSheet.getBreakTime() > 0) {
                            estimatedBalance -= timeSheet.getBreakTime() * activity.getHourlyRate();
                        }

                        if (condition1 != null && condition2 != null) {
                            bonus += TimeBonusCalculator.getInstance().calculateBonus(condition1, condition2, timeSheet.getStartTime(), timeSheet.getEndTime(), timeSheet.getBreakTime());
                        }
                    }
                }
            }
        }

        // The hour bonus is computed from the estimated balance before any bonus is added, so it
        // does not compound on the time bonus.
        if (condition1 != null && condition2 != null) {
            bonus += HourBonusCalculator.getInstance().calculateBonus(condition1, condition2, estimatedBalance);
        }
        // Bonuses become part of the displayed balance here.
        estimatedBalance += bonus;
        // A time style of 2 selects 12-hour output for the period string.
        boolean is12HourFormat = (pm.getTimeStyle() == 2);
        int format = pm.getTotalValueFormat();
        // the elapsed period is added only while a time sheet is still open
        rlMain.setTextViewText(R.id.tv_balance, Util.convertPeriodToString(estimatedBalance - dayOffset + (errorOccurred ? period : 0) / 60, is12HourFormat, format));
    }

    /**
     * Formats a count of seconds as HH:MM:SS, padding each field below 10 with a zero. For
     * example, 3725 gives "01:02:05", and hours above 99 print all their digits.
     */
    public static String getTimeString(long second) {
        String result = "";
        int hoursInt;
        int minutesInt;
        int secondsInt;


        // Hours
        hoursInt = (int) (second / 3600);
        // Only single-digit hours get a leading zero, so 10 or more are appended as they are.
        if (hoursInt > 9) {
            result += hoursInt;
        } else {
            result += "0" + hoursInt;
        }

        // Minutes
        minutesInt = (int) ((second % 3600) / 60);
        result += ":";
        if (minutesInt > 9) {
            result += minutesInt;
        } else {
            result += "0" + minutesInt;
        }

        // Seconds
        secondsInt = (int) (second % 60);
        result += ":";
        if (secondsInt > 9) {
            result += secondsInt;
        } else {
            result += "0" + secondsInt;
        }
        return result;
    }

    /**
     * Sets the resource locale from the stored app language, then writes the two fixed labels so
     * they use that locale.
     */
    private void setSetAppLanguage(RemoteViews rlMain, PreferenceManager pm, Context context) {
        // apply app lang
        if (!pm.getAppLanguage().equalsIgnoreCase("do_nothing")) {   //if settings wasn't set to "do nothing"
            // change lang
            final Resources resources = context.getResources();
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            final Configuration config = resources.getConfiguration();
            String lang = pm.getAppLanguage();
            // The region-specific Chinese codes map to the library's locale constants; any other
            // code is used as a bare language tag.
            config.locale = lang.equals("zh_CN") ? Locale.SIMPLIFIED_CHINESE
                    : lang.equals("zh_TW") ? Locale.TRADITIONAL_CHINESE : new Locale(lang);
            resources.updateConfiguration(config, metrics);
        } else { // settings was set to "detect automatically lang"
            // set default language
            final Resources resources = context.getResources();
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            final Configuration config = resources.getConfiguration();
            // Only the language of the default locale is kept, dropping its country part.
            config.locale = new Locale(Locale.getDefault().getLanguage());
            resources.updateConfiguration(config, metrics);
        }

        // apply translations to fixed text values
        rlMain.setTextViewText(R.id.tv_start_time_label, context.getResources().getString(R.string.in_since));
        rlMain.setTextViewText(R.id.tv_balance_label, context.getResources().getString(R.string.balance));
    }
}
