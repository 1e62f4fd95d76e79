/*
 * Robolectric tests of the timer notification in which each test plays both sides: the app's
 * clicks, and the system's part of creating, commanding and destroying NotificationService through
 * the controller kept in service. Start and stop requests are read from the application shadow's
 * queues in the order the app issued them, so each test takes them right after the action that
 * caused them. Any instance still running when a test ends is destroyed in tearDown.
 */
package com.drarodex.myworktime.notification;

import static com.drarodex.myworktime.notification.NtfSteps.notificationView;
import static com.drarodex.myworktime.notification.NtfSteps.run;
import static com.drarodex.myworktime.notification.NtfSteps.startedService;
import static com.drarodex.myworktime.notification.NtfSteps.tap;
import static com.drarodex.myworktime.notification.NtfSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/**
 * The ongoing timer notification: started by the Settings switch, kept up to date by the home
 * screen (AlertNotificationUpdater), counting while checked in, checking in and out from its
 * button, and put back after a restart by NotificationReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerNotificationTest {

    /**
     * Controller of the running instance, or null when none runs; run sets it and systemStops
     * clears it.
     */
    private ServiceController<NotificationService> service;

    @After
    public void tearDown() throws Exception {
        // Null when the test already stopped the service, so destroy runs at most once per
        // instance.
        if (service != null) systemStops();
    }

    /** The system's part for a stop request: destroys the service. */
    private void systemStops() {
        service.destroy();
        service = null;
        ShadowLooper.idleMainLooper();
    }

    /** Timer switched on in Settings (the system runs the service), then check-in on the home screen. */
    private MainActivity checkedInWithTimer() throws Exception {
        MainActivity main = AppLauncher.start();
        NtfSteps.switchTimerOn(main);
        // switchTimerOn only queues the start request; the service exists once run takes that
        // request and creates the instance.
        service = run(startedService());
        NtfSteps.checkInOnHomeScreen(main);
        return main;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void timerOnAndCheckInOnHomeScreenShowsCountingNotification() throws Exception {
        MainActivity main = checkedInWithTimer();
        // The service must have called startForeground with the same id that notificationView
        // reads.
        assertEquals(NotificationService.FOREGROUND_SERVICE, shadowOf(service.get()).getLastForegroundNotificationId());

        View n = notificationView(main);
        // The notification's start time must match the start label of today's sheet on the home
        // screen.
        assertEquals(text(main.findViewById(R.id.timesheetPager), R.id.startTv), text(n, R.id.tv_start_time));
        assertEquals(View.VISIBLE, n.findViewById(R.id.tv_time_counter).getVisibility());
        String first = text(n, R.id.tv_time_counter);
        // Just after check-in the counter is under ten seconds, so it begins with 00:00:0.
        assertTrue(first, first.startsWith("00:00:0"));

        // Sleeps in real time instead of moving the shadow clock, then idles the looper so any due
        // refresh runs; after about two seconds the counter text must differ.
        Thread.sleep(2200);
        ShadowLooper.idleMainLooper();
        assertNotEquals("the counter runs", first, text(notificationView(main), R.id.tv_time_counter));

        // Tapping the notification opens the main screen.
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification(NotificationService.FOREGROUND_SERVICE);
        // The shadow of the content PendingIntent keeps the wrapped intent, whose target must be
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void checkOutFromNotificationEndsSheetAndStopsTimer() throws Exception {
        MainActivity main = checkedInWithTimer();
        // Clicking the applied RemoteViews fires its PendingIntent, which only queues a start
        // request carrying the check-out/in action.
        notificationView(main).findViewById(R.id.iv_checkin_out).performClick();
        Intent command = startedService();
        assertEquals(NotificationService.Constants.CHECK_OUT_IN_ACTION, command.getAction());
        // Delivers that command to the same instance as its second start id, as the system would.
        service.withIntent(command).startCommand(0, 2);
        ShadowLooper.idleMainLooper();

        // The service asking to stop itself shows up as a stop request, after which the test
        // destroys it.
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(NotificationService.class.getName(), stopped.getComponent().getClassName());
        systemStops();

        // -1 means no sheet is checked in.
        assertEquals(-1, PreferenceManager.getInstance(main).getCheckedInId());
        assertNotEquals("", text(main.findViewById(R.id.timesheetPager), R.id.endTv));
        View n = notificationView(main);
        // After check-out the notification stays posted, without the counter.
        assertEquals(View.GONE, n.findViewById(R.id.tv_time_counter).getVisibility());
    }

    /** AlertNotificationUpdater, called by each recalculation of today on the home screen. */
    @Test
    public void homeScreenStopsTimerForClosedSheetPostsStaticOneOrStartsItForOpenSheet() throws Exception {
        MainActivity main = checkedInWithTimer();
        tap(main, R.id.checkOutBtn);
        assertNotNull("closed sheet, service running: stopped", shadowOf(app()).getNextStoppedService());
        systemStops();

        // Closed sheet, no service (the notification gone, as after a restart): posted again, static.
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removing every notification while no service runs recreates the state after a restart.
        nm.cancelAll();
        // A second tap on the closed sheet runs the home screen's recalculation again, which must
        // post the notification anew.
        tap(main, R.id.checkOutBtn);
        View n = notificationView(main);
        assertNotNull("static notification posted", n);
        assertEquals(View.GONE, n.findViewById(R.id.tv_time_counter).getVisibility());
        assertEquals(text(main.findViewById(R.id.timesheetPager), R.id.startTv), text(n, R.id.tv_start_time));

        // Open sheet, no service: the service is started.
        tap(main, R.id.checkInBtn);
        // The request is only read, not run, so service stays null and tearDown destroys nothing.
        assertEquals(NotificationService.Constants.STARTFOREGROUND_ACTION, startedService().getAction());
    }

    /**
     * After a restart the receiver puts the notification back; checking in from it on a day the
     * app has not shown yet creates the day, with copies of the weekday's conditions.
     */
    @Test
    public void afterRestartNotificationIsBackAndChecksInOnANewDay() throws Exception {
        // Sets the preference directly, without opening the app or its Settings.
        PreferenceManager.getInstance(app()).setTimerEnabled(true);   // switched on in an earlier run
        // The boot broadcast reaches NotificationReceiver, whose start and immediate stop requests
        // are then read in turn.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent start = startedService();
        assertNotNull("started, then stopped at once", shadowOf(app()).getNextStoppedService());
        // Runs the queued start anyway so the service posts its notification; after the destroy
        // the notification must still be there.
        service = run(start);
        systemStops();

        View n = notificationView(app());
        assertNotNull("notification back", n);
        n.findViewById(R.id.iv_checkin_out).performClick();
        service = run(startedService());

        int sheetId = PreferenceManager.getInstance(app()).getCheckedInId();
        DataBase db = new DataBase(app());
        db.open();
        TimeSheet sheet = db.getTimeSheet(sheetId);
        Schedule day = db.getSchedule(sheet.getScheduleId());
        db.close();
        assertEquals(-1, sheet.getEndTime());
        Calendar now = Calendar.getInstance();
        // Times are minutes after midnight; at 9:05, minute is 545, so a sheet created then has
        // start 545, or 544 if a minute boundary passed in between.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        assertTrue("started now (1-minute steps)", minute - sheet.getStartTime() <= 1);

        WorkingDayItem weekday = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(now.get(Calendar.DAY_OF_WEEK));
        WorkingDayItem own = day.getWorkingDayItem();
        // The new day owns copies of the conditions: the ids differ from the weekday's, but the
        // first rule is the same.
        assertNotEquals(weekday.getCondition1Id(), own.getCondition1Id());
        assertNotEquals(weekday.getCondition2Id(), own.getCondition2Id());
        assertEquals(weekday.getCondition1().getCondition(), own.getCondition1().getCondition());
    }
}
