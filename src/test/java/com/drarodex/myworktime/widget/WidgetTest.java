/*
 * Drives the app's home-screen widget under Robolectric: each test adds one widget through the
 * shadow AppWidgetManager, taps its views with performClick, idles the main looper so the
 * resulting broadcasts run, and reads the view tree the host has just rebuilt. What the widget
 * shows is then checked against the app's home screen, the database or the scheduled alarms.
 * addWidget sets widgets and id, so tap and getViewFor need addWidget to have run earlier in the
 * same test.
 */
package com.drarodex.myworktime.widget;

import static com.drarodex.myworktime.notification.NtfSteps.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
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
import com.drarodex.myworktime.notification.NtfSteps;
import com.drarodex.myworktime.utils.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/**
 * The home-screen widget: added by the user, it shows today's sheet; its buttons check in and
 * out through MyWidgetIntentReceiver and keep working after each redraw (the host here redraws
 * each update from scratch, as after a launcher restart).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Shadow of the app's AppWidgetManager, set by addWidget; null until then.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * Id of the widget created by addWidget, used to find its current views and compared with the
     * ids carried by the reload alarm.
     */
    private int id;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private View addWidget() {
        widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // With this set, every update inflates a new view tree, so a View held from before a tap
        // is stale; callers must use the View returned by tap or getViewFor.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        // Lets the provider's first update run, so getViewFor returns the drawn widget rather than
        // the bare layout.
        ShadowLooper.idleMainLooper();
        return widgets.getViewFor(id);
    }

    /** Taps a view of the widget (its PendingIntent broadcast reaches the receiver) and returns the redrawn widget. */
    private View tap(int viewId) {
        widgets.getViewFor(id).findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        return widgets.getViewFor(id);
    }

    private static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void addedWidgetShowsTodaysSheet() throws Exception {
        MainActivity main = AppLauncher.start();
        NtfSteps.checkInOnHomeScreen(main);
        View w = addWidget();
        // The widget's check-in time must match the startTv text shown on the home screen's sheet
        // pager for the same check-in.
        assertEquals(text(main.findViewById(R.id.timesheetPager), R.id.startTv), text(w, R.id.lastInTime));
        assertTrue(shown(w, R.id.lastInTimeLinear));
        assertTrue(shown(w, R.id.tv_time_counter));
        // The check-in has only just happened, so the counter reads zero hours and under ten
        // minutes, e.g. "00:00" or "00:01".
        assertTrue(text(w, R.id.tv_time_counter).startsWith("00:0"));
        assertTrue(shown(w, R.id.iv_checkin_indicator));
    }

    @Test
    public void fastCheckInThenCheckOutFromWidgetPutsSheetOnHomeScreen() throws Exception {
        View w = addWidget();
        assertTrue(shown(w, R.id.dateTv));
        w = tap(R.id.fastCheckInBtn);
        assertTrue("checked in", shown(w, R.id.tv_time_counter));
        String in = text(w, R.id.lastInTime);
        w = tap(R.id.iv_checkin_indicator);
        assertTrue("checked out", shown(w, R.id.lastOutTimeLinear));
        assertTrue(shown(w, R.id.dailyBalanceLinear));
        String out = text(w, R.id.lastOutTime);

        // The app is started only after the widget has checked in and out, so the home screen must
        // load the sheet that the widget created.
        MainActivity main = AppLauncher.start();
        View sheet = main.findViewById(R.id.timesheetPager);
        assertEquals(in, text(sheet, R.id.startTv));
        assertEquals(out, text(sheet, R.id.endTv));
        // The widget's check-in and check-out created exactly one sheet, so the pager shows page 1
        // of 1.
        assertEquals("1/1", text(main.findViewById(R.id.rootlinear), R.id.pagerNumberTv));
    }

    @Test
    public void withoutFastCheckInActivityWidgetShowsErrorAndReloadStillWorks() throws Exception {
        // With -1 as the fast check-in activity, the tap fails: the error panel replaces the form
        // and no sheet is checked in, so getCheckedInId stays -1.
        PreferenceManager.getInstance(app()).setFastCheckInActivity(-1);
        addWidget();
        View w = tap(R.id.fastCheckInBtn);
        assertTrue(shown(w, R.id.errorLinear));
        assertEquals(View.GONE, w.findViewById(R.id.form).getVisibility());
        assertEquals(-1, PreferenceManager.getInstance(app()).getCheckedInId());

        // Reload must bring the form back after an error, without any change to the preference.
        w = tap(R.id.widgetReload);
        assertTrue(shown(w, R.id.form));
        assertEquals(View.GONE, w.findViewById(R.id.errorLinear).getVisibility());
    }

    /**
     * A widget check-in on a day the app has not shown creates the day with copies of the
     * weekday's conditions, and starts the minute reload that redraws the counter; check-out
     * stops it.
     */
    @Test
    public void widgetCheckInCreatesDayAndRunsMinuteReloadUntilCheckOut() throws Exception {
        addWidget();
        View w = tap(R.id.fastCheckInBtn);

        DataBase db = new DataBase(app());
        db.open();
        TimeSheet sheet = db.getTimeSheet(PreferenceManager.getInstance(app()).getCheckedInId());
        Schedule day = db.getSchedule(sheet.getScheduleId());
        db.close();
        WorkingDayItem weekday = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        // The day's condition ids differ from the weekday template's, which shows that the day got
        // its own copies rather than references to the template.
        assertNotEquals(weekday.getCondition1Id(), day.getWorkingDayItem().getCondition1Id());
        assertNotEquals(weekday.getCondition2Id(), day.getWorkingDayItem().getCondition2Id());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reload = alarms.peekNextScheduledAlarm();
        assertNotNull("minute reload set", reload);
        // The reload repeats every 60 * 1000 ms, i.e. once a minute.
        assertEquals(60 * 1000, reload.interval);
        Intent sent = shadowOf(reload.operation).getSavedIntent();
        assertEquals(WidgetProvider.WIDGET_RELOAD_BUTTON, sent.getAction());
        // The reload broadcast carries the ids of the widgets to redraw under "_ID"; here that is
        // just this widget.
        assertArrayEquals(new int[]{id}, sent.getIntArrayExtra("_ID"));
        // The alarm is fired by hand: ShadowAlarmManager only records alarms and does not fire
        // them.
        reload.operation.send();
        ShadowLooper.idleMainLooper();
        View redrawn = widgets.getViewFor(id);
        // A new view tree, which recreation gives on each update, shows that firing the alarm made
        // the widget update.
        assertNotSame("redrawn", w, redrawn);
        assertTrue(shown(redrawn, R.id.tv_time_counter));

        tap(R.id.iv_checkin_indicator);
        // Check-out must cancel the minute reload, so no alarm is left scheduled.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
