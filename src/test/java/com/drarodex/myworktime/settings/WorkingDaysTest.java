/*
 * Configures Saturday on the working-days screen: shown, add-to-balance toggled, reminder switch
 * flipped, and one time condition and one hour condition with their factors. It attaches a
 * Saturday template with one sheet, then checks the saved WorkingDayItem and preferences and the
 * bonus the time sheet computes. Each factor is picked, then reopened and confirmed with OK alone,
 * and checked in between. That middle check proves an untouched picker keeps the value it shows
 * before the final value is picked.
 */
package com.drarodex.myworktime.settings;

import static com.drarodex.myworktime.settings.SetSteps.click;
import static com.drarodex.myworktime.settings.SetSteps.pickNumbers;
import static com.drarodex.myworktime.settings.SetSteps.pickRow;
import static com.drarodex.myworktime.settings.SetSteps.pickTime;
import static com.drarodex.myworktime.settings.SetSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Working days (Settings > Working days): shown days, add-to-balance, the two bonus conditions per
 * weekday and the missing-day reminder, saved on leaving and used by the time sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkingDaysTest {

    /**
     * The weekday key used by getWorkingDayItem, where keys run 1 to 7 starting on Sunday.
     */
    private static final int SATURDAY = 7;

    @Test
    public void saturdayWithATimeConditionGivesItsBonusOnASaturdaySheet() throws Exception {
        MainActivity main = AppLauncher.start();
        PreferenceManager prefs = PreferenceManager.getInstance(main);
        AppLauncher.drawer(main, R.id.action_settings);
        click(main, R.id.btn_working_days);
        SetWorkingDaysActivity days = AppLauncher.follow(main, SetWorkingDaysActivity.class);
        // The reminder is read before the switch is clicked, so the later check can expect the
        // opposite whatever its starting value.
        boolean reminder = prefs.isDateMissingReminder();

        click(days, R.id.saturdayCb);
        click(days, R.id.cb_saturday_bonus_add_to_balance);
        click(days, R.id.dateMissingSwitch);

        // Condition 1: from 18:00 at 1.5 (first set to 1.05, which OK alone keeps).
        click(days, R.id.radio_condition1);
        click(days, R.id.saturdayCondition1Tv);
        SetSteps.dialog().findViewById(R.id.rb_condition_time).performClick();
        SetSteps.dialog().findViewById(R.id.btn_ok).performClick();
        click(days, R.id.saturdayCondition1StartTimeTv);
        pickTime(18, 0);
        click(days, R.id.saturdayCondition1FactorTv);
        pickNumbers(1, 50);
        // Reopening the factor picker and pressing OK without turning the wheels must keep the
        // value already shown.
        click(days, R.id.saturdayCondition1FactorTv);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1.05", text(days, R.id.saturdayCondition1FactorTv));
        click(days, R.id.saturdayCondition1FactorTv);
        // This second pick is the one saved: the factor is later expected to be 1.5.
        pickNumbers(1, 500);

        // Condition 2: over 9 hours at 2 (set to 1.05 first, kept by OK alone as well).
        click(days, R.id.radio_condition2);
        click(days, R.id.saturdayCondition2Tv);
        SetSteps.dialog().findViewById(R.id.rb_condition_hour).performClick();
        SetSteps.dialog().findViewById(R.id.btn_ok).performClick();
        click(days, R.id.saturdayCondition2StartTimeTv);
        pickNumbers(9, 0);
        click(days, R.id.saturdayCondition2FactorTv);
        pickNumbers(1, 50);
        click(days, R.id.saturdayCondition2FactorTv);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1.05", text(days, R.id.saturdayCondition2FactorTv));
        click(days, R.id.saturdayCondition2FactorTv);
        pickNumbers(2, 0);

        // A Saturday weekday template with one sheet 16:00 - 20:00.
        click(days, R.id.radio_days);
        click(days, R.id.setWorkingDaysSaturdayImageView);
        WorkingDaysActivity saturday = AppLauncher.follow(days, WorkingDaysActivity.class);
        SetSteps.clickLabel(saturday, R.string.lt_scr_add_sheet);
        // With only one sheet page, an activity-wide lookup finds that page's activity field.
        click(saturday, R.id.activityInputTv);
        pickRow(2);
        click(saturday, R.id.startTv);
        pickTime(16, 0);
        click(saturday, R.id.endTv);
        pickTime(20, 0);
        SetSteps.leaveAndReturn(saturday);
        SetSteps.leaveAndReturn(days);

        // This is read through the application's DbManager, the same store that setWeekdayOffset
        // in the home helpers writes through.
        WorkingDayItem item = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(SATURDAY);
        assertTrue(item.isShowDay());
        // The show-days array is indexed differently from the weekday key: Saturday is index 5
        // here, against key 7.
        assertTrue(prefs.getShowDaysBol()[5]);
        assertFalse(item.shouldAddToBalance());
        assertEquals(!reminder, prefs.isDateMissingReminder());
        assertEquals(Condition.WorkingDayConditionType.CONDITION_TIME, item.getCondition1().getCondition());
        assertEquals(18 * 60, item.getCondition1().getConditionTime());
        assertEquals(1.5f, item.getCondition1().getConditionFactor(), 0.0001f);
        assertEquals(Condition.WorkingDayConditionType.CONDITION_HOUR, item.getCondition2().getCondition());
        assertEquals(9 * 60, item.getCondition2().getConditionHour());
        assertEquals(2f, item.getCondition2().getConditionFactor(), 0.0001f);

        // The time sheet: go on to Saturday and use its template; 2 h after 18:00 at 1.5.
        AppLauncher.drawer(main, R.id.action_time_sheet);
        // At most seven steps forward. The loop stops as soon as the label starts with "Saturday",
        // because the label may carry more text after the day name.
        for (int i = 0; i < 7 && !text(main, R.id.timesheetDayTv).startsWith("Saturday"); i++) {
            click(main, R.id.timesheetNxtBtn);
        }
        assertTrue(text(main, R.id.timesheetDayTv).startsWith("Saturday"));
        click(main, R.id.currentDayTemplateBtn);
        // The sheet runs 16:00 - 20:00, so 120 minutes fall after 18:00. At factor 1.5 the extra
        // is 120 × 0.5 = 60 minutes. The nine-hour condition does not apply to a four-hour day.
        assertEquals(Util.convertPeriodToString(60, false, prefs.getTotalValueFormat()),
                text(main, R.id.tv_dailybonus_timesheet));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
