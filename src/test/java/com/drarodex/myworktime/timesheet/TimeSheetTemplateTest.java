/*
 * Tests the home screen's templates and the daily parameters dialog. These cover saving today as a
 * day template and applying it a week later, naming a template and inserting it on another day,
 * copying the nearest earlier day, and a bonus condition on hours worked. Sheets are built through
 * the UI with addSheet, and the saving dialogs are driven by their button ids. One test changes
 * the JVM default time zone, so setUp saves it and tearDown restores it.
 */
package com.drarodex.myworktime.timesheet;

import static com.drarodex.myworktime.timesheet.Home.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.database.DatabaseManager;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.WorkingDayItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The home screen's templates (day template, named templates, copying the last day) and the
 * daily parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSheetTemplateTest {

    private static final long DAY = 86400000L;
    /**
     * Holds the JVM default time zone from before the test.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        showAllDays();
    }

    @After
    public void tearDown() {
        // The default zone is JVM-wide, so without this restore the New York zone would carry into
        // later tests.
        TimeZone.setDefault(zone);
    }

    /** West of GMT, so the day template's weekday must be read in GMT like the day keys. */
    @Test
    public void todaySavedAsDayTemplateIsAppliedOnTheSameWeekdayAWeekLater() throws Exception {
        // At this offset the local date can differ from the GMT date the day keys use.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        MainActivity main = start();
        String inOffice = main.getString(R.string.DEFAULT_ACTIVITY_IN_OFFICE);
        addSheet(main, 0, inOffice, 9, 0, 17, 0);

        tap(main, R.id.timesheetSaveBtn);
        Dialog save = latestDialog();
        // The positive button saves the day as its weekday's template; nameTemplate takes the
        // dialog's other button to save under a name.
        save.findViewById(R.id.positiveBtn).performClick();
        idle();

        // The same weekday a week later starts empty until the day template is applied.
        pickDate(main, today() + 7 * DAY);
        assertEquals("0/0", text(main, R.id.pagerNumberTv));
        tap(main, R.id.currentDayTemplateBtn);
        assertEquals("1/1", text(main, R.id.pagerNumberTv));
        assertEquals(1, sheets(today() + 7 * DAY).size());
        // 540 minutes is 9:00, shown below in 12-hour form.
        assertEquals(540, sheets(today() + 7 * DAY).get(0).getStartTime());
        assertEquals(inOffice, text(page(main, 0), R.id.activityInputTv));
        assertEquals("9:00 AM", text(page(main, 0), R.id.startTv));
    }

    @Test
    public void aNamedTemplateIsSavedAndInsertedOnAnotherDayButNotWithoutAName() throws Exception {
        MainActivity main = start();
        String homeOffice = main.getString(R.string.DEFAULT_ACTIVITY_WORK_FROM_HOME);
        addSheet(main, 0, homeOffice, 7, 0, 15, 0);
        DataBase db = new DataBase(MyOvertimeApplication.get());
        db.open();
        // Template count before saving, to show that an empty name adds nothing.
        int templates = db.getAllTemplates().size();

        nameTemplate(main, "");
        assertEquals(main.getString(R.string.empty_text_error_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(templates, db.getAllTemplates().size());
        nameTemplate(main, "Early");
        assertEquals(main.getString(R.string.template_insert_msg), ShadowToast.getTextOfLatestToast());
        db.close();

        // Tomorrow starts empty; the named template then fills it with one sheet.
        tap(main, R.id.timesheetNxtBtn);
        tap(main, R.id.inserMyTemplateBtn);
        pickFromList(main, "ActivityList", "Early");
        assertEquals("1/1", text(main, R.id.pagerNumberTv));
        assertEquals(1, sheets(today() + DAY).size());
        assertEquals(homeOffice, text(page(main, 0), R.id.activityInputTv));
        assertEquals("7:00 AM", text(page(main, 0), R.id.startTv));
    }

    @Test
    public void copyLastDayCopiesTheSheetsOfTheNearestEarlierDay() throws Exception {
        MainActivity main = start();
        String training = main.getString(R.string.DEFAULT_ACTIVITY_EDUCATION);
        // The sheet goes two days back. Yesterday stays empty, so the copy has to reach past it to
        // the nearest earlier day with sheets.
        tap(main, R.id.timesheetPrevBtn);
        tap(main, R.id.timesheetPrevBtn);
        addSheet(main, 0, training, 10, 0, 12, 0);
        tap(main, R.id.timesheetNxtBtn);
        tap(main, R.id.timesheetNxtBtn);

        tap(main, R.id.copyLastSheetBtn);
        assertEquals(1, sheets(today()).size());
        // 600 minutes is 10:00, the copied sheet's start.
        assertEquals(600, sheets(today()).get(0).getStartTime());
        assertEquals(training, text(page(main, 0), R.id.activityInputTv));
    }

    @Test
    public void aDailyParameterConditionAddsItsBonus() throws Exception {
        MainActivity main = start();
        addSheet(main, 0, main.getString(R.string.DEFAULT_ACTIVITY_AT_WORK), 8, 0, 16, 0);
        // The bonus row stays hidden until a condition applies.
        assertEquals(View.GONE, main.findViewById(R.id.daily_bonus_linear).getVisibility());

        tap(main, R.id.btn_daily_parameter);
        AlertDialog params = (AlertDialog) latestDialog();
        params.findViewById(R.id.dpCondition1Tv).performClick();
        idle();
        Dialog type = latestDialog();
        ((RadioGroup) type.findViewById(R.id.rg_working_days_condition)).check(R.id.rb_condition_hour);
        type.findViewById(R.id.btn_ok).performClick();
        params.findViewById(R.id.dpCondition1StartTv).performClick();
        idle();
        pickNumbers(6, 0);
        params.findViewById(R.id.dpCondition1FactorTv).performClick();
        idle();
        pickNumbers(1, 500);
        params.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // 8 h worked, 2 h past the 6 h condition at 1.5: 1 h bonus
        assertEquals(View.VISIBLE, main.findViewById(R.id.daily_bonus_linear).getVisibility());
        assertEquals("1:00", text(main, R.id.tv_dailybonus_timesheet));
        // Total 8:00 plus the 1:00 bonus. The balance equals the total, so the day's target here
        // is zero.
        assertEquals("9:00", text(main, R.id.tv_daily_total_timesheet));
        assertEquals("9:00", text(main, R.id.timesheetBalanceTv));
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        day.setTimeInMillis(today());
        // The weekday's stored working-day item keeps no condition, so the parameter set in the
        // dialog does not change the weekday.
        assertEquals(Condition.WorkingDayConditionType.CONDITION_NONE, MyOvertimeApplication.get().getDbManager()
                .getWorkingDayItem(day.get(Calendar.DAY_OF_WEEK)).getCondition1().getCondition());
    }

    /** A day stored without a working-day item gets a copy of its own weekday's, not today's. */
    @Test
    public void dailyParametersOfADayWithoutItsOwnItemStartFromThatWeekday() throws Exception {
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        tomorrow.setTimeInMillis(today() + DAY);
        DatabaseManager days = MyOvertimeApplication.get().getDbManager();
        WorkingDayItem weekday = days.getWorkingDayItem(tomorrow.get(Calendar.DAY_OF_WEEK));
        // Gives tomorrow's weekday a 360-minute (6:00) hour condition. Tomorrow then gets a
        // schedule row of its own with no working-day item.
        weekday.getCondition1().setCondition(Condition.WorkingDayConditionType.CONDITION_HOUR);
        weekday.getCondition1().setConditionHour(360);
        days.insertUpdateWorkingDayItem(weekday);
        DataBase db = new DataBase(MyOvertimeApplication.get());
        db.open();
        db.insertSchedule(new Schedule(0, today() + DAY));
        db.close();

        MainActivity main = start();
        tap(main, R.id.timesheetNxtBtn);
        tap(main, R.id.btn_daily_parameter);
        // The dialog's first condition reads the default-hours text, taken from tomorrow's weekday
        // item rather than today's.
        assertEquals(main.getString(R.string.default_hours),
                ((TextView) latestDialog().findViewById(R.id.dpCondition1Tv)).getText().toString());
    }

    /** Adds a sheet on the page given with an activity, a start and an end. */
    private static void addSheet(MainActivity main, int position, String activity, int startH, int startM, int endH, int endM)
            throws Exception {
        tap(main, R.id.addTimeSheetBtn);
        tap(page(main, position), R.id.activityInputTv);
        pickFromList(main, "ActivityList", activity);
        tap(page(main, position), R.id.startTv);
        pickTime(startH, startM);
        tap(page(main, position), R.id.endTv);
        pickTime(endH, endM);
    }

    private static void nameTemplate(MainActivity main, String name) {
        tap(main, R.id.timesheetSaveBtn);
        // The default button in the save dialog leads to a name prompt. Its text field is found by
        // walking the prompt's view tree.
        latestDialog().findViewById(R.id.defaultBtn).performClick();
        idle();
        AlertDialog ask = (AlertDialog) latestDialog();
        findEditText(ask.getWindow().getDecorView()).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText findEditText(View view) {
        // Depth-first search that returns the first EditText found, or null when the tree has
        // none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void pickDate(MainActivity main, long dayKey) {
        // The date is set in GMT so the picked day matches the day key.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        day.setTimeInMillis(dayKey);
        tap(main, R.id.timesheetDatePickerTv);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
