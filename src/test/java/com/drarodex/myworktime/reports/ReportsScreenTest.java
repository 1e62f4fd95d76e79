/*
 * Checks the reports screen's date range and quick-range spinner, its activity filter and
 * column-option dialogs, and which of these survive a restart of the main screen. nextVisit pauses
 * the current main screen and builds a fresh one on the reports page, so anything kept must be
 * stored by the pause. Dialog choices go through pickRows, which taps the matching rows of the
 * latest list dialog and confirms it. range and label turn the shown start and end texts, and the
 * expected dates, into strings that can be compared.
 */
package com.drarodex.myworktime.reports;

import static com.drarodex.myworktime.reports.RepSteps.DAY;
import static com.drarodex.myworktime.reports.RepSteps.MAR4;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.reports.activity.ActivityReportActivity;
import com.drarodex.myworktime.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.DateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

/**
 * The reports screen: the date range from the date pickers and the quick-range list, the activity
 * filter and the column options of the activity report, and what of them the next visit keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsScreenTest {

    @Test
    public void pickedDatesAndQuickRangesAreKeptForTheNextVisit() throws Exception {
        // Plain start without seeded sheets, since only dates are checked here.
        MainActivity main = AppLauncher.start();
        RepSteps.openReports(main, MAR4, MAR4 + 6 * DAY);
        // Both ends are shown in the long date format; range() joins them with an en dash.
        assertEquals("March 4, 2024 – March 10, 2024", range(main));
        main = nextVisit(main);
        assertEquals("March 4, 2024 – March 10, 2024", range(main));

        // Quick ranges 1-8, from today (the local date, as a day key).
        LocalDate today = LocalDate.now();
        // Position 5 expects a range from this week's Monday, or from today when today is a
        // Monday, up to today.
        LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        // Position 7 is the whole previous month: from its first day to the day before the first
        // of this month.
        LocalDate lastMonth = today.minusMonths(1).withDayOfMonth(1);
        // Index is spinner position minus one; position 0 is not checked.
        LocalDate[][] expected = {{today.minusDays(7), today}, {today.minusDays(14), today},
                {today.minusDays(30), today}, {today, today.plusDays(30)}, {monday, today},
                {today.withDayOfMonth(1), today}, {lastMonth, lastMonth.plusMonths(1).minusDays(1)},
                {today.withDayOfYear(1), today}};
        for (int position = 1; position <= 8; position++) {
            ((Spinner) main.findViewById(R.id.reportQuickSelectSpinner)).setSelection(position);
            // Idling lets the selection's handling update the date texts before they are read.
            ShadowLooper.idleMainLooper();
            assertEquals("position " + position, label(main, expected[position - 1]), range(main));
        }
        main = nextVisit(main);
        // After the restart, the last picked quick range, position 8 (year to date), is still
        // selected and its dates are shown.
        assertEquals(8, ((Spinner) main.findViewById(R.id.reportQuickSelectSpinner)).getSelectedItemPosition());
        assertEquals(label(main, expected[7]), range(main));
    }

    @Test
    public void activityFilterAndColumnOptionsShapeTheActivityReport() throws Exception {
        // Seeded sheets give the activity report rows for the filter and column options to act on.
        MainActivity main = RepSteps.startWithSheets();
        RepSteps.openReports(main, MAR4, MAR4 + 6 * DAY);
        main.findViewById(R.id.activityInputTv).performClick();
        // Filtering to Office only keeps the Vacation sheet out of the report.
        pickRows("Office");
        assertEquals("Office", ((TextView) main.findViewById(R.id.activityInputTv)).getText().toString());
        main.findViewById(R.id.activityReportOptionsBtn).performClick();
        // Tapping Start and Comments removes both columns from the report opened below.
        pickRows("Start", "Comments");

        ActivityReportActivity report = RepSteps.open(main, R.id.rl_activity_report, ActivityReportActivity.class);
        String shown = RepSteps.texts(report);
        assertTrue(shown, shown.contains("Filter|Office|"));
        assertTrue(shown, shown.contains("Date||Activity|End|Break|Multiplier|Own account|Amount|Break (min)|"
                + "Balance (min)|Tuesday|3/5/24|Office|12:00 PM|0:00|1.00|0:00||0||"));
        // The filter keeps Vacation out; removing the Start and Comments columns keeps 8:00 AM and
        // Client out.
        assertFalse(shown, shown.contains("Vacation") || shown.contains("Client") || shown.contains("8:00 AM"));

        // Leaving the screen stores the column options; the activity filter is not kept.
        main = nextVisit(main);
        // After the restart the filter shows the all-activities title again.
        assertEquals(main.getString(R.string.TITLE_ALL),
                ((TextView) main.findViewById(R.id.activityInputTv)).getText().toString());
        main.findViewById(R.id.activityReportOptionsBtn).performClick();
        ListView options = listOfDialog();
        // The checks in the reopened options dialog must match those left after the taps above.
        assertTrue(options.isItemChecked(1) && options.isItemChecked(17) && !options.isItemChecked(0));
    }

    private static String range(MainActivity main) {
        return ((TextView) main.findViewById(R.id.reportStartDayTv)).getText() + " – "
                + ((TextView) main.findViewById(R.id.reportEndDayTv)).getText();
    }

    private static String label(MainActivity main, LocalDate[] range) {
        DateFormat format = Util.getLongDateFormat(main);
        // Each LocalDate becomes its UTC-midnight instant before being formatted with the app's
        // long date format.
        return format.format(Date.from(range[0].atStartOfDay(ZoneOffset.UTC).toInstant())) + " – "
                + format.format(Date.from(range[1].atStartOfDay(ZoneOffset.UTC).toInstant()));
    }

    /** Leaves the app and comes back later to a new main screen, on the reports screen. */
    private static MainActivity nextVisit(MainActivity main) {
        // Only onPause runs on the old screen, so whatever the next visit shows must be stored by
        // then.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Startup dialogs on the new screen are dismissed before the drawer is used.
        AppLauncher.dismissDialogs();
        AppLauncher.drawer(next, R.id.action_report);
        return next;
    }

    private static ListView listOfDialog() {
        ShadowLooper.idleMainLooper();
        // The filter dialog and the options dialog both show their list under this id.
        return ShadowDialog.getLatestDialog().findViewById(R.id.activityListDialogListView);
    }

    /** Checks the rows with these texts in the list dialog showing, then presses OK. */
    private static void pickRows(String... titles) {
        ListView list = listOfDialog();
        for (String title : titles) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Rows are matched by the text of a freshly created adapter view, not of a row on
                // screen.
                TextView row = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
                if (title.equals(row.getText().toString())) {
                    // A title that matches several rows ticks each of them; a title that matches
                    // none is skipped without failing.
                    list.performItemClick(row, i, i);
                }
            }
        }
        // OK applies the picks; idling lets the dialog's result reach the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn).performClick();
        ShadowLooper.idleMainLooper();
    }
}
