/*
 * Opens each screen behind a Settings button, runs it the way a user would, and checks what it
 * stores or starts. open taps the button on the main activity, checks which screen the recorded
 * intent names and builds that screen with Robolectric while the main activity is paused. back
 * closes the screen and resumes the main activity. Database checks use one DataBase connection
 * opened before each test and closed after it. Days are keyed by the midnight value of today plus
 * whole days.
 */
package com.drarodex.myworktime.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.HelpActivity;
import com.drarodex.myworktime.model.MyTemplate;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.reports.myovertime.MyOvertimeActivity;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The screens the Settings buttons open (my heading, backup by mail, bulk time sheets, reset
 * overtime balance, bonus calculator, reset time sheets, help), each reached from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class SixScreensTest {

    /**
     * One day in milliseconds, 86,400,000; day keys are offsets of today by whole multiples of
     * this.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private MainActivity main;
    private PreferenceManager manager;
    private DataBase db;
    /**
     * Midnight of the current day as the key the sheets and schedules are stored under.
     */
    private long today;

    @Before
    public void start() throws Exception {
        main = AppLauncher.start();
        manager = PreferenceManager.getInstance(main);
        db = new DataBase(main);
        db.open();
        today = Util.getMidNightDate(new Date()).getTime();
    }

    @After
    public void close() {
        // Closes the connection opened in start, even when the test failed.
        db.close();
    }

    @Test
    public void headingShowsInTheTitle() {
        ActivityController<MyHeadingActivity> heading = open(R.id.btn_my_heading, MyHeadingActivity.class);
        ((EditText) heading.get().findViewById(R.id.userNameEt)).setText("Ann ");
        ((EditText) heading.get().findViewById(R.id.companyNameEt)).setText("Acme");
        // The title is checked only after the main activity resumes, with the name text trailing
        // space kept before the company name.
        back(heading);

        assertEquals("Ann Acme", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void backupMailCarriesAFileThatRestores() throws Exception {
        manager.setHeading("Ann", "Acme");
        ActivityController<BackupActivity> backup = open(R.id.btn_backup_mail, BackupActivity.class);
        // Several views may carry the send text, so the local click taps the last one.
        click(backup.get(), R.string.lt_six_send_backup);
        AppLauncher.waitFor("the mail was sent", () -> shadowOf(backup.get()).peekNextStartedActivity() != null);
        Intent mail = shadowOf(backup.get()).getNextStartedActivity();
        // Accepts the mail either wrapped in a chooser or sent directly.
        if (Intent.ACTION_CHOOSER.equals(mail.getAction())) {
            mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getPath(), files.get(0).getPath().endsWith(".mwtad"));

        // Opening the attachment with the app restores what it held.
        manager.setHeading("", "");
        Intent open = new Intent(Intent.ACTION_VIEW, files.get(0)).setClass(main, MainActivity.class);
        // A second MainActivity opened with the attachment URI performs the restore; the heading
        // preference is polled until it returns.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        AppLauncher.waitFor("restored", () -> manager.getHeadingUserName().equals("Ann"));
        assertEquals("Acme", manager.getHeadingCompanyName());
    }

    @Test
    public void bulkSheetsForAWeekShowOnTheHomeScreen() throws Exception {
        ActivityController<CreateBulkTimeSheetActivity> bulk =
                open(R.id.btn_create_bulk_timesheet, CreateBulkTimeSheetActivity.class);
        // The first template and its schedule's sheet count give the number each bulk-created day
        // should hold.
        MyTemplate template = db.getAllTemplates().get(0);
        int sheets = db.getAllTimeSheet(db.getSchedule(template.getScheduleId())).size();
        assertTrue(sheets > 0);
        bulk.get().findViewById(R.id.templateTv).performClick();
        // Chooses the first template from the dialog the template field opens.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // End day is six days after today, so the range covers seven days.
        pickDay(bulk.get(), R.id.endDayTv, today + 6 * DAY);
        click(bulk.get(), R.string.lt_six_create);
        // The screen finishes itself after creating; back then skips the back key.
        AppLauncher.waitFor("the bulk screen closes", () -> bulk.get().isFinishing());
        back(bulk);

        // Saturday and Sunday are switched off under working days, so 5 days of the 7 get sheets.
        int days = 0;
        for (int i = 0; i < 7; i++) {
            Schedule schedule = db.getSchedule(today + i * DAY);
            // A day counts only if it holds as many sheets as the template's schedule.
            if (schedule != null && db.getAllTimeSheet(schedule).size() == sheets) {
                days++;
            }
        }
        assertEquals(5, days);
        // The next day the home screen shows is a working day of the week, with the template's sheets.
        AppLauncher.drawer(main, R.id.action_time_sheet);
        // Next day from today should land on a working day filled from the template, shown as
        // "n/n" pages.
        main.findViewById(R.id.timesheetNxtBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(sheets + "/" + sheets, ((TextView) main.findViewById(R.id.pagerNumberTv)).getText().toString());
    }

    @Test
    public void resetOvertimeBalanceShowsZeroInMyOvertime() throws Exception {
        // The reset books its result under this activity id, which is used to find the booked
        // sheets.
        int resetActivityId = manager.getResetOvertimeBalanceActivityId();
        // With no hours booked there is nothing to cancel: nothing is booked.
        ActivityController<ResetOvertimeBalanceActivity> reset =
                open(R.id.btn_reset_overtime_balance, ResetOvertimeBalanceActivity.class);
        // The first reset runs on a day with no hours, so no sheet must be booked.
        resetBalance(reset.get());
        assertTrue(sheetsOf(today, resetActivityId).isEmpty());
        back(reset);

        // A day of 24 hours, more than any day's offset.
        addSheet(today, manager.getBonusCalcActivityId(), 24 * 60);
        reset = open(R.id.btn_reset_overtime_balance, ResetOvertimeBalanceActivity.class);
        resetBalance(reset.get());
        assertEquals(1, sheetsOf(today, resetActivityId).size());
        assertTrue(sheetsOf(today, resetActivityId).get(0).getFlatTime() > 0);
        back(reset);

        AppLauncher.drawer(main, R.id.action_report);
        main.findViewById(R.id.rl_myovertime_report).performClick();
        MyOvertimeActivity report = AppLauncher.follow(main, MyOvertimeActivity.class);
        TextView balance = report.findViewById(R.id.balanceEndRangeTextView);
        // Zero is formatted with the same time style and total format the report uses, so only the
        // value differs.
        String zero = Util.convertPeriodToString(0, manager.getTimeStyle() == 2, manager.getTotalValueFormat());
        // The report fills the balance later, so the test waits for text before comparing.
        AppLauncher.waitFor("the balance shows", () -> balance.getText().length() > 0);
        assertEquals(zero, balance.getText().toString());
    }

    @Test
    public void bonusIsBookedAsBonusHours() {
        ActivityController<BonusCalculatorActivity> bonus =
                open(R.id.btn_bonus_calculator, BonusCalculatorActivity.class);
        bonus.get().findViewById(R.id.hoursTv).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.hourNumberPicker)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.minNumberPicker)).setValue(30);
        // 2 hours and 30 minutes, which is 150 minutes, confirmed with OK.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) bonus.get().findViewById(R.id.factorEt)).setText("1.5");
        click(bonus.get(), R.string.lt_six_book);

        Vector<TimeSheet> booked = sheetsOf(today, manager.getBonusCalcActivityId());
        assertEquals(1, booked.size());
        // The test expects 75, half of the 150 minutes entered with factor 1.5, as one sheet on
        // today's date.
        assertEquals(75, booked.get(0).getFlatTime());
        assertTrue(bonus.get().isFinishing());
    }

    @Test
    public void resetTimeSheetsDeletesTheSheetsOfTheRangeOnly() throws Exception {
        int activityId = manager.getBonusCalcActivityId();
        // One sheet today and one tomorrow; only today's must be deleted by the reset with its
        // preset range.
        addSheet(today, activityId, 60);
        addSheet(today + DAY, activityId, 60);
        ActivityController<ResetTimesheetsActivity> reset =
                open(R.id.btn_reset_time_sheet, ResetTimesheetsActivity.class);
        click(reset.get(), R.string.lt_set_reset_time_sheet);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.waitFor("the reset screen closes", () -> reset.get().isFinishing());

        assertTrue(db.getAllTimeSheet(db.getSchedule(today)).isEmpty());
        assertEquals(1, db.getAllTimeSheet(db.getSchedule(today + DAY)).size());
    }

    @Test
    public void infoButtonOpensHelp() {
        ActivityController<HelpActivity> help = open(R.id.btn_info_settings, HelpActivity.class);
        // The help screen counts as opened only if its version text is visible.
        assertTrue(help.get().findViewById(R.id.tv_version).isShown());
    }

    /** Opens Settings from the drawer, taps the button and shows the screen it starts. */
    private <T extends Activity> ActivityController<T> open(int buttonId, Class<T> type) {
        AppLauncher.drawer(main, R.id.action_settings);
        // The button exists only while Settings is shown, so the drawer step must come first.
        main.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent must name the expected screen before it is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pausing the main activity first keeps only one activity resumed, as on a device.
        mainController().pause();
        // setup takes the new screen through create, start and resume with the button's intent.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Leaves the screen (with the back key unless it closed itself) and returns to the main screen. */
    private void back(ActivityController<? extends Activity> screen) {
        // Pressing back again on a finishing screen is skipped.
        if (!screen.get().isFinishing()) {
            screen.get().onBackPressed();
        }
        // The whole stop sequence runs before the main activity resumes, so its resume sees what
        // the screen saved.
        screen.pause().stop().destroy();
        mainController().resume();
        ShadowLooper.idleMainLooper();
    }

    private ActivityController<MainActivity> mainController() {
        // Reads the ActivityController that Robolectric keeps in the activity's shadow, under the
        // field name "controller".
        return ReflectionHelpers.getField(Shadow.extract(main), "controller");
    }

    /** Taps the view showing the given text (the last one, when a label repeats a button's text). */
    private static void click(Activity activity, int textId) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(textId),
                View.FIND_VIEWS_WITH_TEXT);
        // When a label repeats a button's text, the last match in tree order is taken; it fails if
        // nothing shows the text.
        views.get(views.size() - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks a day in the date picker the day field opens. */
    private static void pickDay(Activity activity, int dayTvId, long dayKey) {
        activity.findViewById(dayTvId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The day key is split into year, month and day in GMT before it is set on the picker.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        day.setTimeInMillis(dayKey);
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Confirms the reset and waits for its result. */
    private static void resetBalance(Activity reset) throws InterruptedException {
        click(reset, R.string.lt_six_reset_balance);
        // Kept so the wait below can tell a later dialog from this confirmation.
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once the latest dialog is neither the confirmation nor a progress dialog.
        AppLauncher.waitFor("the reset ends", () -> ShadowDialog.getLatestDialog() != confirm
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    private void addSheet(long dayKey, int activityId, int flatTime) {
        // Finds or makes the schedule for the day so the sheet has a parent row.
        Schedule schedule = CreateBulkTimeSheetActivity.getOrCreateSchedule(db, dayKey);
        // An empty title, placeholder -1 values and the given flat time, with both check-in
        // buttons grey.
        db.insertTimesheet(new TimeSheet(-1, "", -1, -1, flatTime, -1, 0, activityId, schedule.getId(),
                TimeSheet.CheckInOutButtonColor.GREY, TimeSheet.CheckInOutButtonColor.GREY));
    }

    private Vector<TimeSheet> sheetsOf(long dayKey, int activityId) {
        Vector<TimeSheet> sheets = new Vector<>();
        // A day with no schedule gives an empty vector, not null.
        Schedule schedule = db.getSchedule(dayKey);
        if (schedule != null) {
            for (TimeSheet sheet : db.getAllTimeSheet(schedule)) {
                if (sheet.getActivityId() == activityId) {
                    sheets.add(sheet);
                }
            }
        }
        return sheets;
    }

}
