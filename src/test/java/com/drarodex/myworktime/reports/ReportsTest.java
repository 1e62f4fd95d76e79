/*
 * Robolectric tests that each drive the real reports flow: show picks a range on the reports
 * screen, taps one report row and gets back the built report activity once its progress view is
 * gone. Each test then compares the report's visible texts, flattened by RepSteps.texts with "|"
 * after each TextView, or the values drawn by its graph bars. The March range holds the seeded
 * sheets of 4 to 6 March, while 28 February falls before it and feeds the balance at start. The
 * April range holds no sheets.
 */
package com.drarodex.myworktime.reports;

import static com.drarodex.myworktime.reports.RepSteps.DAY;
import static com.drarodex.myworktime.reports.RepSteps.MAR4;
import static com.drarodex.myworktime.reports.RepSteps.MAR6;
import static com.drarodex.myworktime.reports.RepSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.reports.activity.ActivityReportActivity;
import com.drarodex.myworktime.reports.activitygraph.ActivityGraphReport;
import com.drarodex.myworktime.reports.allowance.AllowanceBalanceReportActivity;
import com.drarodex.myworktime.reports.myovertime.MyOvertimeActivity;
import com.drarodex.myworktime.reports.overtimestat.OvertTimeStatsAcitivity;
import com.drarodex.myworktime.reports.ovetimegraph.OverTimeGraphActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The six reports, each opened from the reports screen over a range that holds the sheets of
 * RepSteps (4-10 March 2024) and over one that holds none (1-7 April 2024).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * MAR4 is a Monday, so MAR10 (+6 days) and APR1 (+28 days) to APR7 each span one whole
     * Monday-to-Sunday week, which is why the weekly reports show a single row, Week 10 or Week
     * 14.
     */
    private static final long MAR10 = MAR4 + 6 * DAY, APR1 = MAR4 + 28 * DAY, APR7 = APR1 + 6 * DAY;
    /**
     * Set anew by setUp before every test and reused by each show call inside that test.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = RepSteps.startWithSheets();
    }

    @Test
    public void myOvertimeShowsEachDaysBalanceAndTheRunningBalance() {
        Activity report = show(R.id.rl_myovertime_report, MyOvertimeActivity.class, MAR4, MAR10);
        // Worked balances: the start of 1:00 is 28 February. Monday gives 0:30 over 8 h plus a
        // bonus of half that, 0:15, so 0:45. Tuesday works 4:00 + 3:30 = 7:30, so -0:30. The
        // vacation day gives 0:00. The period is 0:15 and the end 1:15. Rows run newest first, and
        // the cumulative goes 1:00 + 0:45 = 1:45, then 1:15, then 1:15.
        assertEquals("Date range |3/4/24| – |3/10/24|Balance for the period|0:15|Balance at start|1:00|"
                + "Balance at end|1:15|Balance by day| Balance| Cumulative|Wednesday|3/6/24|0:00|1:15|"
                + "Tuesday|3/5/24|-0:30|1:15|Monday|3/4/24|0:45|1:45|Total|0:15|", texts(report));

        report = show(R.id.rl_myovertime_report, MyOvertimeActivity.class, APR1, APR7);
        // With no sheets there are no day rows, and both start and end carry March's closing 1:15.
        assertTrue(texts(report).endsWith("Balance for the period|0:00|Balance at start|1:15|"
                + "Balance at end|1:15|Balance by day| Balance| Cumulative|Total|0:00|"));

        // A day before the range without sheets, and one whose bonus stays out of the balance,
        // count the same in the balance at start as in the balance at end.
        RepSteps.addDaysBeforeMarch();
        report = show(R.id.rl_myovertime_report, MyOvertimeActivity.class, MAR4, MAR10);
        // The start rises by just 1:00, from 1:00 to 2:00: 29 February's +1:00 without its 0:30
        // bonus, and 27 February with no sheets adds nothing.
        assertTrue(texts(report).contains("Balance for the period|0:15|Balance at start|2:00|Balance at end|2:15|"));
    }

    @Test
    public void overtimeStatisticsSumTheBalancesByWeekMonthAndYear() {
        Activity report = show(R.id.rl_starts_report, OvertTimeStatsAcitivity.class, MAR4, MAR10);
        // The 0:15 in range holds the day type's bonus of 0:15 on 4 March.
        assertTrue(texts(report).endsWith("Opening balance|In period|Closing balance|"
                + "Week: 10|3/4/24|1:00|0:15|1:15|"));
        // The whole range lies in one month and one year, so the regrouped rows carry the same
        // three figures. The "||" is an empty TextView.
        segment(report, "Monthly");
        assertTrue(texts(report).endsWith("Mar, 2024||1:00|0:15|1:15|"));
        segment(report, "Yearly");
        assertTrue(texts(report).endsWith("Year: 2024||1:00|0:15|1:15|"));

        report = show(R.id.rl_starts_report, OvertTimeStatsAcitivity.class, APR1, APR7);
        // The April week opens with March's closing balance of 1:15.
        assertTrue(texts(report).endsWith("Week: 14|4/1/24|1:15|0:00|1:15|"));
    }

    @Test
    public void allowanceBalanceListsAllowanceSheetsOrAlertsWhenThereAreNone() {
        Activity report = show(R.id.rl_allowance_report, AllowanceBalanceReportActivity.class, MAR4, MAR10);
        // 1200 minutes of allowance is 20:00; used 8:00 leaves 12:00. In days of 8 h that is 20 /
        // 8 = 2.50, 8 / 8 = 1.00 and 12 / 8 = 1.50.
        assertEquals("Activity|Allowance|Date|Used|Balance|Vacation||3/6/24|8:00||Total in hours|20:00||8:00|12:00|"
                + "Total in days|2.50||1.00|1.50|", texts(report));
        assertEquals(null, RepSteps.alertMessage());

        // Up to the day before the vacation: none used.
        report = show(R.id.rl_allowance_report, AllowanceBalanceReportActivity.class, MAR4, MAR6 - DAY);
        // MAR6 - DAY is 5 March, so the range ends before the only vacation sheet and no allowance
        // sheet is in range.
        assertEquals(main.getString(R.string.EMPTY_ALLOWANCE_ALERT), RepSteps.alertMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the alert closes the report.
        assertTrue(report.isFinishing());
    }

    @Test
    public void activityReportListsEachSheetWithDailyTotalsFooterAndDaysRow() throws InterruptedException {
        Activity report = show(R.id.rl_activity_report, ActivityReportActivity.class, MAR4, MAR10);
        // Tuesday's second sheet shows empty quotes for its day and date cells. Daily totals are
        // also given in minutes, e.g. -30. In days, 15 min / 8 h = 0.03125 shows as 0.03.
        assertTrue(texts(report).endsWith("Balance for the period|0:15|Balance at start|1:00|"
                + "Balance at end|1:15|Date||Activity|Start|End|Break|Multiplier|Own account|Balance|Amount|"
                + "Break (min)|Balance (min)|Comments|"
                + "Wednesday|3/6/24|Vacation|Flat|8:00|||0:00|0:00|||0||"
                + "Tuesday|3/5/24|Office|8:00 AM|12:00 PM|0:00|1.00|0:00|||0||Client|"
                + "\"\"|\"\"|Office|12:30 PM|4:00 PM|0:00|1.00|0:00|||0|||"
                + "Daily total|||||||0:00|-0:30|US$0.00||-30||"
                + "Monday|3/4/24|Office|8:00 AM|5:00 PM|0:30|1.00|0:00|0:45||30|45||"
                + "Total|||||||0:00|0:15|US$0.00||15||Total in days|||||||0.00|0.03|||15||"));

        report = show(R.id.rl_activity_report, ActivityReportActivity.class, APR1, APR7);
        assertTrue(texts(report).endsWith("Comments|Total|||||||0:00|0:00|US$0.00||0||"
                + "Total in days|||||||0.00|0.00|||0||"));

        // Left right after coming back, before the rebuild posted by the report task has run: the
        // rebuild is skipped and does not read the closed database.
        List<Runnable> queued = new ArrayList<>();
        // From here AsyncTask runnables are only queued, so the test decides on which thread and
        // when the report task runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(report);
        instrumentation.callActivityOnResume(report);
        // Runs the first queued task on its own thread and joins it, so whatever it posts back
        // waits on the paused main looper.
        Thread worker = new Thread(queued.get(0));
        worker.start();
        worker.join();
        // Pausing before the looper drains makes the posted rebuild run only after the report was
        // left; the test passes if draining throws nothing.
        instrumentation.callActivityOnPause(report);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void overtimeGraphDrawsABarPerWeek() {
        Activity report = show(R.id.rl_overtime_graph_report, OverTimeGraphActivity.class, MAR4, MAR10);
        assertTrue(texts(report).endsWith("Min: |0:00|Max: |0:15|Week: 10|3/4/24|"));
        // Each bar's value is the first text its bar view draws onto the canvas.
        assertEquals("Week: 10=0:15", bars(report));
        segment(report, "Monthly");
        assertEquals("Mar, 2024=0:15", bars(report));

        report = show(R.id.rl_overtime_graph_report, OverTimeGraphActivity.class, APR1, APR7);
        assertEquals("Week: 14=0:00", bars(report));
    }

    @Test
    public void activityGraphDrawsABarPerActivity() {
        Activity report = show(R.id.rl_activity_graph_report, ActivityGraphReport.class, MAR4, MAR10);
        // Office is 8:30 on 4 March plus 4:00 and 3:30 on 5 March, 16:00 in all, and it sets Max.
        // Vacation is its flat 8:00.
        assertTrue(texts(report).endsWith("Min: |0:00|Max: |16:00|Vacation|Office|"));
        assertEquals("Vacation=8:00 Office=16:00", bars(report));

        report = show(R.id.rl_activity_graph_report, ActivityGraphReport.class, APR1, APR7);
        // No activity has sheets in April, so the list has no rows.
        assertEquals("", bars(report));
    }

    /** Opens the report of this row over the range picked on the reports screen. */
    private <T extends Activity> T show(int row, Class<T> type, long from, long to) {
        RepSteps.openReports(main, from, to);
        return RepSteps.open(main, row, type);
    }

    /** Taps the segment button (Weekly, Monthly, Yearly) with this text. */
    private static void segment(Activity report, String label) {
        RepSteps.tapText(report.findViewById(R.id.rootlinear), label);
        // The loop in await always makes its first pass, sleeping 20 ms and idling the clock 50
        // ms, then stops because the condition holds.
        RepSteps.await(() -> true);
        // The weekly button being unchecked shows that the tap reached a segment radio button.
        assertFalse(((RadioButton) report.findViewById(R.id.weeklyRb)).isChecked());
    }

    /** Each graph row's title and the value its bar draws, as "title=value", space separated. */
    private static String bars(Activity report) {
        ListView list = report.findViewById(R.id.reportListView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A fresh 400x40 bitmap per row, so the shadow canvas records only this bar's draw
            // events and event 0 is its own value.
            Canvas canvas = new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888));
            row.findViewById(R.id.barView).draw(canvas);
            // A space goes before every entry but the first.
            sb.append(sb.length() > 0 ? " " : "").append(((TextView) row.findViewById(R.id.graph_date_title)).getText())
                    .append('=').append(shadowOf(canvas).getDrawnTextEvent(0).text);
        }
        return sb.toString();
    }
}
