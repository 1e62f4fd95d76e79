/*
 * Static helpers for the home-screen tests. They drive MainActivity through view clicks, pager
 * pages and dialogs, and idle the Robolectric main looper after each action so that posted work
 * and dialogs settle before the next step. Other helpers read or write state directly:
 * preferences, working-day items, and stored sheets keyed by day. Expected values such as today's
 * key, a rounded check-in time and period text are computed here, so tests can compare them with
 * what the screen shows.
 */
package com.drarodex.myworktime.timesheet;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.database.DatabaseManager;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import net.simonvt.numberpicker.NumberPicker;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Test helper for the home screen: the user's taps on the time sheet, its
 * pages and its dialogs.
 */
class Home {

    /**
     * Taken from the application rather than an activity, so it works before and after an activity
     * is destroyed.
     */
    static PreferenceManager prefs() {
        return PreferenceManager.getInstance(MyOvertimeApplication.get());
    }

    /** Today's day key: GMT midnight of the local date. */
    static long today() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.MILLISECOND, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.HOUR_OF_DAY, 0);
        // The zone is switched before anything reads the time. The pending date fields with 00:00
        // are therefore resolved in GMT. For example, in UTC+2 the result is that date's 00:00
        // GMT, not 22:00 GMT on the day before.
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        return day.getTimeInMillis();
    }

    static void idle() {
        // Runs everything queued on the main looper, such as posted clicks and dialog showing,
        // before control returns to the test.
        ShadowLooper.idleMainLooper();
    }

    static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        idle();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The pager page that shows the given sheet (0-based). */
    static View page(MainActivity main, int position) throws Exception {
        ViewPager pager = main.findViewById(R.id.timesheetPager);
        // false switches pages without a smooth scroll, so the page is in place after one idle.
        pager.setCurrentItem(position, false);
        idle();
        // The pager keeps neighbouring pages as children too, and their child order need not
        // follow adapter positions. The private LayoutParams position field is read by reflection
        // to match the right child.
        Field pos = ViewPager.LayoutParams.class.getDeclaredField("position");
        pos.setAccessible(true);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (pos.getInt(child.getLayoutParams()) == position) {
                return child;
            }
        }
        // The requested position was not among the pages the pager holds after idling.
        throw new AssertionError("no page " + position);
    }

    static void tap(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Picks a row by its text in the list dialog that is showing (ActivityList, TemplateList). */
    static void pickFromList(MainActivity main, String tag, String title) {
        DialogFragment list = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is showing", list);
        // Both the activity list and the template list dialogs are searched through this one list
        // id.
        ListView lv = list.getDialog().findViewById(R.id.activityListDialogListView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Passing null as the recycled view builds a fresh row for each index, so each row's
            // text can be compared.
            View row = lv.getAdapter().getView(i, null, lv);
            if (title.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                // The position is also passed as the row id, and the click goes through the list
                // so its item listener runs.
                lv.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Sets the time in the time picker that is showing and presses OK. */
    static void pickTime(int hour, int minute) {
        // The latest dialog must be a TimePickerDialog; any other dialog makes this cast throw.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time is set on the dialog first, so pressing OK hands these values to the dialog's
        // listener.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets both wheels of the number picker dialog that is showing and presses OK. */
    static void pickNumbers(int first, int second) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.hourNumberPicker)).setValue(first);
        ((NumberPicker) dialog.findViewById(R.id.minNumberPicker)).setValue(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static MainActivity start() throws InterruptedException {
        return AppLauncher.start();
    }

    /** Minutes since midnight now, rounded as the check-in buttons do with option 1 (down) or 0 (up). */
    static int rounded(int step, boolean down) {
        Calendar now = Calendar.getInstance();
        int min = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // Example with step 15 at 10:37: 637 / 15 = 42, so down gives 630 (10:30) and up gives 645
        // (10:45). At exactly 10:30, up still adds a step and gives 645.
        return (min / step + (down ? 0 : 1)) * step;
    }

    /** A period as the home screen shows it with the default settings, e.g. "7:45" or "-0:15". */
    static String hm(int minutes) {
        // hm(465) gives "7:45" and hm(-15) gives "-0:15". The sign is written apart and the
        // minutes are padded to two digits.
        return (minutes < 0 ? "-" : "") + Math.abs(minutes) / 60 + ":" + String.format("%02d", Math.abs(minutes) % 60);
    }

    /** Pauses, stops and destroys the main screen, as leaving the app does. */
    static void leave(MainActivity main) {
        // Pause, stop, destroy: the order an activity goes through when the app is left.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnDestroy(main);
        idle();
    }

    /** Shows every weekday, so stepping days does not skip the weekend. */
    static void showAllDays() {
        // One flag per weekday, seven in all.
        prefs().setShowDays(new boolean[]{true, true, true, true, true, true, true});
    }

    /** Sets every weekday's daily target (offset) in minutes. */
    static void setWeekdayOffset(int minutes) {
        DatabaseManager days = MyOvertimeApplication.get().getDbManager();
        // Weekday keys 1 to 7. Each item is read, changed and written back, so its other settings
        // stay as they were.
        for (int weekday = 1; weekday <= 7; weekday++) {
            WorkingDayItem item = days.getWorkingDayItem(weekday);
            item.setOffset(minutes);
            days.insertUpdateWorkingDayItem(item);
        }
    }

    /** The stored sheets of a day, or none. */
    static Vector<TimeSheet> sheets(long dayKey) {
        DataBase db = new DataBase(MyOvertimeApplication.get());
        db.open();
        Schedule schedule = db.getSchedule(dayKey);
        // A day without a schedule gives an empty Vector instead of a null schedule being passed
        // on to getAllTimeSheet.
        Vector<TimeSheet> sheets = schedule == null ? new Vector<TimeSheet>() : db.getAllTimeSheet(schedule);
        db.close();
        return sheets;
    }

    static String dateText(MainActivity main, long dayKey) {
        // Uses the app's long date format, so the result can be compared with a date label on the
        // screen.
        return Util.getLongDateFormat(main).format(new Date(dayKey));
    }
}
