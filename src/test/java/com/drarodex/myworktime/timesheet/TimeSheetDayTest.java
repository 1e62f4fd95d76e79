/*
 * Drives the home screen's day view through MainActivity under Robolectric, using the static
 * helpers imported from Home to start the screen, tap views, fill pickers and read stored sheets.
 * Each test sets preferences before start() so the screen opens with them. It then works the UI
 * and checks the shown texts against the sheets stored under a day key. Day keys come from today()
 * and are stepped in whole DAY units. Calendars built from them therefore use GMT, so the same key
 * always maps to the same date. The fling helper at the end sends a raw touch gesture to the root
 * view.
 */
package com.drarodex.myworktime.timesheet;

import static com.drarodex.myworktime.timesheet.Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.notification.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The home screen's day: recording sheets, their totals and balance, changing the day, and the
 * pages of a day.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSheetDayTest {

    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000), used to step a day key to its neighbours.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        // Every weekday is shown here, so a step or a fling lands on the adjacent calendar day;
        // the hidden-weekday test overrides this with its own array.
        showAllDays();
    }

    @Test
    public void todaysSheetsAreCheckedInAndOutTotalledAndStillThereAfterReopening() throws Exception {
        // Sets the day target to 480 minutes (8:00), which the balance asserts subtract from the
        // total.
        setWeekdayOffset(480);
        prefs().setTimerEnabled(true);
        // Both ends round on 15-minute intervals, start with option 1 and end with option 0. The
        // asserts below expect a check-in at or after rounded(15, true) and a check-out at or
        // before rounded(15, false), each on a quarter hour.
        prefs().setSettingsIntervalStart(15);
        prefs().setRoundingOptionStart(1);
        prefs().setSettingsIntervalEnd(15);
        prefs().setRoundingOptionEnd(0);
        MainActivity main = start();
        String atWork = main.getString(R.string.DEFAULT_ACTIVITY_AT_WORK);
        String inOffice = main.getString(R.string.DEFAULT_ACTIVITY_IN_OFFICE);
        // No sheets yet, so the pager reads 0/0.
        assertEquals("0/0", text(main, R.id.pagerNumberTv));

        // Read before the check-in tap, so a minute passing between the two can only push the real
        // start later and keeps the >= check true.
        int earliestIn = rounded(15, true);
        tap(main, R.id.addTimeSheetBtn);
        tap(page(main, 0), R.id.activityInputTv);
        pickFromList(main, "ActivityList", atWork);
        tap(page(main, 0), R.id.checkInBtn);
        // The sheet just checked in is stored first for today. Its id becomes the checked-in id,
        // and the notification service is started.
        int checkedIn = sheets(today()).get(0).getId();
        assertEquals(checkedIn, prefs().getCheckedInId());
        assertEquals(NotificationService.class.getName(),
                shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        tap(page(main, 0), R.id.checkOutBtn);
        // Read after the check-out tap for the same reason, so the <= check on the end holds.
        int latestOut = rounded(15, false);
        // -1 marks that no sheet is checked in any more.
        assertEquals(-1, prefs().getCheckedInId());

        tap(main, R.id.addTimeSheetBtn);
        tap(page(main, 1), R.id.activityInputTv);
        pickFromList(main, "ActivityList", inOffice);
        tap(page(main, 1), R.id.startTv);
        // The second sheet runs 8:00 to 12:30, 270 minutes, less a 0:30 break, giving the 240
        // minutes added to the total below.
        pickTime(8, 0);
        tap(page(main, 1), R.id.endTv);
        pickTime(12, 30);
        tap(page(main, 1), R.id.breakTv);
        pickNumbers(0, 30);

        TimeSheet first = sheets(today()).get(0);
        assertTrue(first.getStartTime() % 15 == 0 && first.getStartTime() >= earliestIn);
        assertTrue(first.getEndTime() % 15 == 0 && first.getEndTime() <= latestOut);
        assertTrue(first.getEndTime() > first.getStartTime());
        // For example, a first sheet from 600 to 615 gives total 15 + 240 = 255, shown as 4:15,
        // and balance 255 − 480 = −225.
        int total = first.getEndTime() - first.getStartTime() + 240;
        assertEquals(hm(total), text(main, R.id.timesheetTotalTv));
        assertEquals(hm(total - 480), text(main, R.id.timesheetBalanceTv));

        // Leaving and starting again makes the screen rebuild from what was stored, which the
        // asserts below check.
        leave(main);
        main = start();
        // The first number is the current page and the second the page count, as the paging test
        // shows, so this means two sheets with the last one current.
        assertEquals("2/2", text(main, R.id.pagerNumberTv));
        assertEquals(inOffice, text(page(main, 1), R.id.activityInputTv));
        assertEquals("0:30", text(page(main, 1), R.id.breakTv));
        assertEquals(atWork, text(page(main, 0), R.id.activityInputTv));
        assertEquals(hm(total - 480), text(main, R.id.timesheetBalanceTv));
    }

    @Test
    public void previousNextFlingAndDatePickerChangeTheDayAfterSavingIt() throws Exception {
        MainActivity main = start();
        long today = today();
        tap(main, R.id.addTimeSheetBtn);
        tap(page(main, 0), R.id.activityInputTv);
        pickFromList(main, "ActivityList", main.getString(R.string.DEFAULT_ACTIVITY_IN_OFFICE));
        tap(page(main, 0), R.id.commentBtn);
        // The comment dialog is looked up by its fragment tag, which is the text of the comments
        // header string.
        DialogFragment comment = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(main.getString(R.string.ACTIVITY_REPORT_HEADER_COMMENTS));
        ((EditText) comment.getDialog().findViewById(R.id.commentEt)).setText("client visit");
        comment.getDialog().findViewById(R.id.commentDoneBtn).performClick();
        idle();

        // Stepping away saves the current day. The comment is only asserted in storage after this
        // step.
        tap(main, R.id.timesheetPrevBtn);
        assertEquals(dateText(main, today - DAY), text(main, R.id.timesheetDatePickerTv));
        assertEquals("client visit", sheets(today).get(0).getComments());
        tap(main, R.id.timesheetNxtBtn);
        assertEquals(dateText(main, today), text(main, R.id.timesheetDatePickerTv));
        assertEquals("1/1", text(main, R.id.pagerNumberTv));

        // A right-to-left swipe, x from 230 to 90, moves to the next day, which has no sheets.
        fling(main, 230, 90);
        assertEquals(dateText(main, today + DAY), text(main, R.id.timesheetDatePickerTv));
        assertEquals("0/0", text(main, R.id.pagerNumberTv));

        // Computed in GMT to match the day key. Calendar.MONTH is zero-based, which is what
        // updateDate expects.
        Calendar week = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        week.setTimeInMillis(today + 7 * DAY);
        tap(main, R.id.timesheetDatePickerTv);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(week.get(Calendar.YEAR), week.get(Calendar.MONTH), week.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(dateText(main, today + 7 * DAY), text(main, R.id.timesheetDatePickerTv));
    }

    @Test
    public void steppingSkipsAHiddenWeekdayWithoutSheets() throws Exception {
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        tomorrow.setTimeInMillis(today() + DAY);
        boolean[] show = {true, true, true, true, true, true, true};
        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, and (d + 5) % 7 shifts it to a Monday-first
        // index. For example, Monday 2 gives 0, Wednesday 4 gives 2 and Sunday 1 gives 6.
        show[(tomorrow.get(Calendar.DAY_OF_WEEK) + 5) % 7] = false; // Monday-first index
        prefs().setShowDays(show);
        MainActivity main = start();
        tap(main, R.id.timesheetNxtBtn);
        // Tomorrow is hidden and has no sheets, so Next lands two days ahead.
        assertEquals(dateText(main, today() + 2 * DAY), text(main, R.id.timesheetDatePickerTv));
    }

    @Test
    public void pagesStepAndRemovingTheLastSheetResetsTheDayTarget() throws Exception {
        setWeekdayOffset(480);
        MainActivity main = start();
        tap(main, R.id.inserMyTemplateBtn);   // a template sets the day's target to 0
        // Index 3 of the default template names is a template that yields two sheets, hence 1/2.
        pickFromList(main, "ActivityList", main.getResources().getStringArray(R.array.DEFAULT_TEMPLATE_NAMES)[3]);
        assertEquals("1/2", text(main, R.id.pagerNumberTv));
        // The template made the target 0, so the balance equals the total.
        assertEquals(text(main, R.id.timesheetTotalTv), text(main, R.id.timesheetBalanceTv));
        tap(main, R.id.pagerNextBtn);
        assertEquals("2/2", text(main, R.id.pagerNumberTv));
        tap(main, R.id.leftArrow);
        assertEquals("1/2", text(main, R.id.pagerNumberTv));

        // Each removal takes the current sheet off, so the count falls from two to one to none.
        tap(main, R.id.removeTimeSheetbtn);
        assertEquals("1/1", text(main, R.id.pagerNumberTv));
        tap(main, R.id.removeTimeSheetbtn);
        assertEquals("0/0", text(main, R.id.pagerNumberTv));
        assertEquals(0, sheets(today()).size());
        // With no sheets left, the balance is minus the 480-minute weekday target again, not the
        // template's 0.
        assertEquals(hm(-480), text(main, R.id.timesheetBalanceTv));
        // The button row shows again once the day is empty.
        assertEquals(View.VISIBLE, main.findViewById(R.id.timesheetBtnLinear).getVisibility());
    }

    /** A horizontal fling over the day header (the pager takes flings over the pages). */
    private static void fling(MainActivity main, float fromX, float toX) {
        View view = main.findViewById(R.id.rootlinear);
        View header = main.findViewById(R.id.timesheetDayTv);
        int[] at = new int[2];
        int[] root = new int[2];
        header.getLocationInWindow(at);
        view.getLocationInWindow(root);
        // The header's vertical centre in the root view's coordinates: its window y minus the
        // root's window y, plus half its height.
        float y = at[1] - root[1] + header.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // All three events share down time t and are spaced 20 ms apart, with a move at the
        // midpoint. They are dispatched to the root, so the header area gets the whole gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }
}
