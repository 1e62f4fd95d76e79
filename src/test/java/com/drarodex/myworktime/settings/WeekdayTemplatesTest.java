/*
 * Builds the weekday template for the day the time sheet opens on. It first sets the end-time step
 * in settings, then opens that weekday's template screen from the working-days screen, where it
 * adds three sheets and removes one. It then reads the saved sheets from DataBase and applies the
 * template on the time sheet. The index day, taken from the time sheet's day label, ties DAYS,
 * ICONS and the stored weekday key day + 1 together.
 */
package com.drarodex.myworktime.settings;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.drarodex.myworktime.settings.SetSteps.click;
import static com.drarodex.myworktime.settings.SetSteps.pickNumbers;
import static com.drarodex.myworktime.settings.SetSteps.pickRow;
import static com.drarodex.myworktime.settings.SetSteps.pickTime;
import static com.drarodex.myworktime.settings.SetSteps.press;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Weekday templates (Settings > Working days > a day's icon): the day's sheets, saved on leaving
 * and put on that weekday's time sheet by its template button.
 */
@RunWith(RobolectricTestRunner.class)
public class WeekdayTemplatesTest {

    /**
     * Sunday comes first, so a DAYS index plus one is the weekday key that storedSheets passes to
     * getSettingsDayTemplate.
     */
    private static final List<String> DAYS = Arrays.asList(
            "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday");
    /**
     * Runs parallel to DAYS: ICONS[i] opens the template of DAYS.get(i).
     */
    private static final int[] ICONS = {R.id.setWorkingDaysSundayImageView, R.id.setWorkingDaysMondayImageView,
            R.id.setWorkingDaysTuesdayImageView, R.id.setWorkingDaysWednesdayImageView,
            R.id.setWorkingDaysThusdayImageView, R.id.setWorkingDaysFridayImageView,
            R.id.setWorkingDaysSaturdayImageView};

    @Test
    public void weekdayTemplateIsBuiltSavedAndUsedOnTheTimeSheet() throws Exception {
        MainActivity main = AppLauncher.start();
        // The day label must equal a name in DAYS exactly; otherwise indexOf gives -1 and
        // ICONS[day] throws.
        int day = DAYS.indexOf(text(main, R.id.timesheetDayTv));
        AppLauncher.drawer(main, R.id.action_settings);
        // End times are picked in steps of 15 minutes.
        click(main, R.id.tv_time_interval_end);
        // The saved end time of the first sheet depends on this choice: 12:07 is picked, and 12:00
        // is expected in storage.
        pickRow(3);
        press(BUTTON_POSITIVE);
        click(main, R.id.btn_working_days);
        SetWorkingDaysActivity days = AppLauncher.follow(main, SetWorkingDaysActivity.class);
        click(days, ICONS[day]);
        WorkingDaysActivity template = AppLauncher.follow(days, WorkingDaysActivity.class);
        assertEquals(DAYS.get(day), text(template, R.id.titleTv));

        // Sheet 1: In the office 08:00 - 12:07 (taken as 12:00), break 0:45, a comment.
        SetSteps.clickLabel(template, R.string.lt_scr_add_sheet);
        clickOnPage(template, R.id.activityInputTv);
        pickRow(0);
        clickOnPage(template, R.id.startTv);
        pickTime(8, 0);
        clickOnPage(template, R.id.endTv);
        // 12:07 is 727 minutes, and the stored end time is expected as 720 because of the step
        // chosen in settings.
        pickTime(12, 7);
        clickOnPage(template, R.id.breakTv);
        pickTime(0, 45);
        clickOnPage(template, R.id.commentBtn);
        ((EditText) SetSteps.dialog().findViewById(R.id.commentEt)).setText("desk");
        SetSteps.dialog().findViewById(R.id.commentDoneBtn).performClick();

        // Sheet 2: Weekend work (flat) 6:30 h, amount 12.5.
        SetSteps.clickLabel(template, R.string.lt_scr_add_sheet);
        clickOnPage(template, R.id.activityInputTv);
        pickRow(10);
        clickOnPage(template, R.id.flatHoursTv);
        pickNumbers(6, 30);
        ((EditText) page(template).findViewById(R.id.amountTv)).setText("12.5");

        // Sheet 3 is added and removed again, from the page swiped to after stepping back.
        SetSteps.clickLabel(template, R.string.lt_scr_add_sheet);
        assertEquals("3/3", text(template, R.id.pagerNumberTv));
        SetSteps.clickLabel(template, R.string.lt_scr_previous);
        ((ViewPager) template.findViewById(R.id.templatePager)).setCurrentItem(2);
        click(template, R.id.removeTimeSheetbtn);
        assertEquals("2/2", text(template, R.id.pagerNumberTv));
        SetSteps.leaveAndReturn(template);

        // day runs 0 to 6, so day + 1 gives the stored weekday keys 1 to 7.
        Vector<TimeSheet> sheets = storedSheets(template, day + 1);
        assertEquals(2, sheets.size());
        // The stored order is expected to follow the pager order: the office sheet first, then the
        // weekend sheet.
        TimeSheet office = sheets.get(0);
        TimeSheet weekend = sheets.get(1);
        assertEquals(8 * 60, office.getStartTime());
        assertEquals(12 * 60, office.getEndTime());
        assertEquals(45, office.getBreakTime());
        assertEquals(0, office.getFlatTime());
        assertEquals("desk", office.getComments());
        assertEquals(6 * 60 + 30, weekend.getFlatTime());
        assertEquals(12.5f, weekend.getAmount(), 0f);

        // Another day without a template starts empty.
        click(days, ICONS[(day + 1) % 7]);
        WorkingDaysActivity otherDay = AppLauncher.follow(days, WorkingDaysActivity.class);
        // "0/0" is how the pager counter reads when a day has no sheets.
        assertEquals("0/0", text(otherDay, R.id.pagerNumberTv));

        // The time sheet's day template button puts both sheets on today.
        AppLauncher.drawer(main, R.id.action_time_sheet);
        click(main, R.id.currentDayTemplateBtn);
        // "1/2" means both template sheets were added to today and the first one shows.
        assertEquals("1/2", text(main, R.id.pagerNumberTv));
    }

    /**
     * Opens its own connection and resolves the sheets in two hops: weekday key to day template,
     * then schedule id to schedule, then the schedule to its sheets.
     */
    private static Vector<TimeSheet> storedSheets(Activity activity, int weekday) {
        DataBase db = new DataBase(activity);
        db.open();
        Schedule schedule = db.getSchedule(db.getSettingsDayTemplate(weekday).getScheduleId());
        Vector<TimeSheet> sheets = db.getAllTimeSheet(schedule);
        db.close();
        return sheets;
    }

    private static View page(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.templatePager);
        return SetSteps.page(pager, pager.getCurrentItem());
    }

    /**
     * Reaches the view through the page that shows, because sheet pages repeat the same ids.
     */
    private static void clickOnPage(Activity activity, int id) {
        page(activity).findViewById(id).performClick();
        SetSteps.dialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
