/*
 * Drives each of the six report screens through export under Robolectric, with a PDF shadow and
 * native graphics so documents can be rendered. Setup opens the main screen on seeded sheets,
 * turns on all four formats and local saving, and stores the mail address. Each paid test opens a
 * report through paidReport, saves with exportSaved, reads the files back with tables or pdf, and
 * ends with assertMailed. assertMailed must come last because it switches local saving off before
 * exporting again. The settings test instead edits preferences on the export settings screen, then
 * checks the stored values and the next export's mail intent.
 */
package com.drarodex.myworktime.reports;

import static com.drarodex.myworktime.reports.ExportFiles.exportMailed;
import static com.drarodex.myworktime.reports.ExportFiles.exportSaved;
import static com.drarodex.myworktime.reports.ExportFiles.pdf;
import static com.drarodex.myworktime.reports.ExportFiles.tables;
import static com.drarodex.myworktime.reports.RepSteps.DAY;
import static com.drarodex.myworktime.reports.RepSteps.MAR4;
import static com.drarodex.myworktime.reports.RepSteps.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.help.PurchaseActivity;
import com.drarodex.myworktime.reports.activity.ActivityReportActivity;
import com.drarodex.myworktime.reports.activitygraph.ActivityGraphReport;
import com.drarodex.myworktime.reports.allowance.AllowanceBalanceReportActivity;
import com.drarodex.myworktime.reports.myovertime.MyOvertimeActivity;
import com.drarodex.myworktime.reports.overtimestat.OvertTimeStatsAcitivity;
import com.drarodex.myworktime.reports.ovetimegraph.OverTimeGraphActivity;
import com.drarodex.myworktime.settings.ExportMailActivity;
import com.drarodex.myworktime.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * The exports of the six reports over 4-10 March 2024 (the sheets of RepSteps): unpaid, the
 * purchase prompt; paid, every format saved into the app's folder and read back, then mailed;
 * and the export settings screen, whose choices the next export follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfDocumentShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportExportTest {

    /**
     * Stored as the mail address in setUp and expected as the recipient of every mail export made
     * through assertMailed.
     */
    private static final String MAIL_TO = "boss@example.com";
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the main screen with the seeded March sheets; the preferences
        // below are set on top of that state.
        main = RepSteps.startWithSheets();
        // All four format flags are on, so a save writes every file that all() names. The settings
        // test shows the order of the array: unchecking PDF, HTML and XLS leaves {false, true,
        // false, false} and mails only the CSV.
        prefs().setDropboxReportEnabledFormat(true, true, true, true);
        // With local saving on, exportSaved writes into the app's folder; assertMailed turns it
        // off for the mail step.
        prefs().setSaveReportToLocalEnabled(true);
        prefs().setEmail(MAIL_TO);
    }

    @Test
    public void withoutTheExportPurchaseEachReportOffersThePurchase() {
        // From 4 to 10 March, both ends inclusive: the end is six days after MAR4.
        RepSteps.openReports(main, MAR4, MAR4 + 6 * DAY);
        // Rows on the reports screen and, at the same index, the activity class each one opens;
        // the two arrays must stay aligned.
        int[] rows = {R.id.rl_myovertime_report, R.id.rl_starts_report, R.id.rl_allowance_report,
                R.id.rl_activity_report, R.id.rl_overtime_graph_report, R.id.rl_activity_graph_report};
        Class<?>[] types = {MyOvertimeActivity.class, OvertTimeStatsAcitivity.class,
                AllowanceBalanceReportActivity.class, ActivityReportActivity.class, OverTimeGraphActivity.class,
                ActivityGraphReport.class};
        // Declared outside the loop so the last report opened, the activity graph, is the one
        // checked for the started purchase screen.
        Activity report = null;
        for (int i = 0; i < rows.length; i++) {
            // No purchase flag is set in this test, so each export tap shows the in-app product
            // message instead of exporting.
            report = RepSteps.open(main, rows[i], types[i].asSubclass(Activity.class));
            report.findViewById(R.id.ibtn_email).performClick();
            assertEquals(main.getString(R.string.PRODUCT_INAPP_MESSAGE), RepSteps.alertMessage());
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs what the button click queued on the main looper, so the started activity can be
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        // After six refused exports the folder must hold no file; names starting with a dot are
        // ignored so hidden entries do not count.
        assertEquals(0, new File(FileUtil.fileDir()).list((dir, name) -> !name.startsWith(".")).length);
    }

    @Test
    public void myOvertimeExportsEveryFormat() throws Exception {
        // paidReport sets the purchase flag before opening, so the export button exports instead
        // of prompting.
        MyOvertimeActivity report = paidReport(R.id.rl_myovertime_report, MyOvertimeActivity.class);
        exportSaved(report);
        // Each table line is one pipe-joined row. Monday's 0:45 balance also appears as 45
        // minutes, and the period total 0:15 as 15.
        tables("BalanceReport", "Weekday|Date|Balance|Cumulative|Balance min", "Monday|3/4/24|0:45|1:45|45",
                "Total||0:15||15");
        // The PDF lists days newest first, as on screen. 1:00 + 0:45 = 1:45 after Monday, minus
        // 0:30 gives 1:15 after Tuesday, and Wednesday leaves it unchanged. So the period total is
        // 0:15 and the end balance 1:15.
        assertTrue(pdf("BalanceReport.pdf").contains("|Balance at start : 1:00|Balance at end : 1:15|Weekday|Date|"
                + "Balance|Cumulative|Wednesday|3/6/24|0:00|1:15|Tuesday|3/5/24|-0:30|1:15|Monday|3/4/24|0:45|1:45|"
                + "Total||0:15||"));
        // Must come last: it turns local saving off and exports the same four files again, this
        // time by mail.
        assertMailed(report, all("BalanceReport"));
    }

    @Test
    public void overtimeStatisticsExportEveryFormatInTheDecimalStyle() throws Exception {
        // Style 2 writes durations as decimal hours, so the 1:15 closing balance becomes 1.25 and
        // 0:15 becomes 0.25.
        prefs().setSettingsTimeStyle(2);
        OvertTimeStatsAcitivity report = paidReport(R.id.rl_starts_report, OvertTimeStatsAcitivity.class);
        exportSaved(report);
        // Opening 1.00 plus 0.25 in the period gives the closing 1.25; the label carries week 10
        // and its Monday.
        tables("OvertimeSummary", "Weekly|Opening balance|In period|Closing balance",
                "Week: 10, 3/4/24|1.00|0.25|1.25");
        // The weekly row is followed by the Monthly heading, so the later groupings are written
        // after the weekly one.
        assertTrue(pdf("OvertimeSummary.pdf").contains("|Week: 10, 3/4/24|1.00|0.25|1.25|Monthly|"));
        assertMailed(report, all("OvertimeSummary"));
    }

    @Test
    public void allowanceBalanceExportsEveryFormatWithTheTotalInDays() throws Exception {
        Activity report = paidReport(R.id.rl_allowance_report, AllowanceBalanceReportActivity.class);
        exportSaved(report);
        // The minute columns hold the hours times 60: 20:00 is 1200.0, 8:00 used is 480.0 and
        // 12:00 left is 720.0. Each days figure here is the hours figure over 8, so 20:00 is 2.50
        // and 12:00 is 1.50.
        tables("AllowanceBalance", "Vacation|0:00|3/6/24|8:00|0:00|0.0|480.0|0.0",
                "Total in hours|20:00||8:00|12:00|1200.0|480.0|720.0",
                "Total in days|2.50||1.00|1.50|150.00|60.00|90.00");
        // In the PDF the vacation row's empty allowance and balance cells stay blank, where the
        // tables show 0:00.
        assertTrue(pdf("AllowanceBalance.pdf").contains("|Vacation||3/6/24|8:00||Total in hours|20:00||8:00|12:00|"
                + "Total in days|2.50||1.00|1.50|"));
        assertMailed(report, all("AllowanceBalance"));
    }

    @Test
    public void activityReportExportsEveryFormatWithItsColumns() throws Exception {
        ActivityReportActivity report = paidReport(R.id.rl_activity_report, ActivityReportActivity.class);
        exportSaved(report);
        // The table export keeps the Start and Comments columns and adds minute columns. Tuesday's
        // daily -0:30 appears as -30 and the period total 0:15 as 15.
        tables("ActivityReport", "Weekday|Date|Activity|Start|End|Break|Multiplier|Own account|Balance|"
                        + "Amount|Comments|Break (min)|Balance (min)",
                "Tuesday|3/5/24|Office|8:00 AM|12:00 PM|0:00|1.00|0:00|0:00||Client|0|0",
                "Daily total|||||0:00||0:00|-0:30|US$0.00||0|-30",
                "Total|||||0:30||0:00|0:15|US$0.00||30|15", "Total in days|||||0:00||0.00|0.03");
        // The PDF text opens with a pair of page dimensions; this report's pair is the overtime
        // graph's pair reversed.
        String pdf = pdf("ActivityReport.pdf");
        assertTrue(pdf.startsWith("792x612|") && pdf.contains("|Tuesday|3/5/24|Office|8:00 AM|12:00 PM|0:00|1.00|"
                + "0:00|0:00||Client|"));
        assertMailed(report, all("ActivityReport"));
    }

    @Test
    public void overtimeGraphExportsItsPdfOnLetterPagesInCanada() throws Exception {
        OverTimeGraphActivity report = paidReport(R.id.rl_overtime_graph_report, OverTimeGraphActivity.class);
        // Canada is the default only during the save. finally restores the previous default even
        // if the export throws, because Locale.setDefault is JVM-wide.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CANADA);
        try {
            exportSaved(report);
        } finally {
            Locale.setDefault(locale);
        }
        String pdf = pdf("OvertimeGraph.pdf");
        // The whole PDF text is the failure message, so a mismatch shows what was written.
        assertTrue(pdf, pdf.startsWith("612x792|") && pdf.contains("|Week: 10|0:15|Monthly|"));
        // Graph reports are exported as a PDF only, so that single file is expected in the mail.
        assertMailed(report, "OvertimeGraph.pdf");
    }

    @Test
    public void activityGraphExportsItsPdf() throws Exception {
        ActivityGraphReport report = paidReport(R.id.rl_activity_graph_report, ActivityGraphReport.class);
        exportSaved(report);
        // One label and total per activity: Vacation 8:00 and Office 16:00 over the range.
        assertTrue(pdf("ActivityGraph.pdf").contains("|Vacation|8:00|Office|16:00|"));
        assertMailed(report, "ActivityGraph.pdf");
    }

    @Test
    public void exportSettingsDecideWhatTheNextExportWritesAndWhereItGoes() throws Exception {
        // A stub mail app is registered with a SEND_MULTIPLE filter for any type, so the mail-app
        // picker has exactly one entry.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ActivityInfo info = shadowOf(main.getPackageManager()).addActivityIfNotPresent(mailApp);
        // This label is shown in the picker and later stored as the first element of the selected
        // mail app.
        info.nonLocalizedLabel = "Example Mail";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
        MyOvertimeActivity report = paidReport(R.id.rl_myovertime_report, MyOvertimeActivity.class);
        report.findViewById(R.id.ibtn_report_settings).performClick();
        // The settings button starts the settings screen for a result. Robolectric only records
        // the start, so the captured intent is used to build that screen directly.
        Intent request = shadowOf(report).getNextStartedActivityForResult().intent;
        ActivityController<ExportMailActivity> controller =
                Robolectric.buildActivity(ExportMailActivity.class, request).setup();
        ExportMailActivity settings = controller.get();
        ((EditText) settings.findViewById(R.id.emailEt)).setText("team@example.com");
        ((CheckBox) settings.findViewById(R.id.pdfCb)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.htmlCb)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.xlsCb)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.signatureCb)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.saveLocalCb)).setChecked(false);
        // Opens the mail-app chooser; idling lets the dialog show before its list is read.
        settings.findViewById(R.id.mailAppLinear).performClick();
        ShadowLooper.idleMainLooper();
        ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the first row, which is the only app registered above, through a view taken from
        // the adapter.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Example Mail", ((TextView) settings.findViewById(R.id.mailAppTv)).getText().toString());
        // The preferences are checked only after the back handler and the pause, stop and destroy
        // steps have all run.
        settings.onBackBtnClicked(null);
        controller.pause().stop().destroy();
        assertEquals("team@example.com", prefs().getEmail());
        // Of the four format flags, only the second (CSV) stays on.
        assertArrayEquals(new boolean[]{false, true, false, false}, prefs().getDropboxReportEnabledFormat());
        assertTrue(prefs().shouldAddSignatureToReport() && !prefs().isSaveReportToLocalEnabled());
        // The chosen app is stored as its label, package name and activity class.
        assertEquals(Arrays.asList("Example Mail", "com.example.mail", "com.example.mail.Compose"),
                Arrays.asList(prefs().getSelectedMailApp()));
        // With local saving off, the next export mails only the CSV to the new address.
        Intent mail = exportMailed(report, false, "team@example.com", "BalanceReport.csv");
        // The mail intent is addressed to the chosen app's component rather than left to a
        // chooser.
        assertEquals(mailApp, mail.getComponent());

        // Back to saving locally: the screen shows what was stored, the export button turns to saving.
        controller = Robolectric.buildActivity(ExportMailActivity.class, request).setup();
        // A second screen built from the same request must show the stored address.
        settings = controller.get();
        assertEquals("team@example.com", ((EditText) settings.findViewById(R.id.emailEt)).getText().toString());
        ((CheckBox) settings.findViewById(R.id.saveLocalCb)).setChecked(true);
        settings.onBackBtnClicked(null);
        controller.pause();
        // The report receives RESULT_OK for its settings request. With local saving back on, the
        // export button must then show the download drawable.
        shadowOf(report).receiveResult(request, Activity.RESULT_OK, null);
        ImageButton export = report.findViewById(R.id.ibtn_email);
        assertEquals(R.drawable.ic_download, shadowOf(export.getDrawable()).getCreatedFromResId());
    }

    /** With the export purchased (the test's own call), opens the report over 4-10 March. */
    private <T extends Activity> T paidReport(int row, Class<T> type) {
        prefs().setPurchaseItem2_EXPORT(true);
        // The reports screen is opened after the flag is set, over the same March range used by
        // every export check.
        RepSteps.openReports(main, MAR4, MAR4 + 6 * DAY);
        return RepSteps.open(main, row, type);
    }

    private static String[] all(String name) {
        // Every export file name of one report, expected when all four formats are on.
        return new String[]{name + ".pdf", name + ".csv", name + ".html", name + ".xls"};
    }

    /** Exports again with "save locally" off: a mail to the set address with these files. */
    private static void assertMailed(Activity report, String... files) {
        // Local saving off makes the export go out as mail; it stays off for the rest of the test.
        prefs().setSaveReportToLocalEnabled(false);
        exportMailed(report, true, MAIL_TO, files);
    }
}
