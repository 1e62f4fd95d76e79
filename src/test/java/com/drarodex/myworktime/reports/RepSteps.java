package com.drarodex.myworktime.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.database.DatabaseManager;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.function.BooleanSupplier;

/** Test steps of the reports area: sheets to report on, the reports screen and its reports. */
class RepSteps {

    static final long DAY = 86_400_000L;
    /** Day keys (GMT midnight): Wednesday 28 February, Monday 4 to Wednesday 6 March 2024. */
    static final long FEB28 = 1709078400000L, MAR4 = 1709510400000L, MAR5 = MAR4 + DAY, MAR6 = MAR4 + 2 * DAY;

    /** The id of Office, set by startWithSheets. */
    static int officeId;

    /**
     * A fresh start with sheets of Office (estimate mode) and Vacation (flat, allowance 20 h), each
     * day expecting 8 h: Feb 28 Office 8:00-18:00 break 1:00 (+1:00); Mar 4 Office 8:00-17:00
     * break 0:30 on a day type adding half of the time beyond 8 h (+0:30, bonus +0:15); Mar 5
     * Office 8:00-12:00 "Client" and 12:30-16:00 (-0:30); Mar 6 Vacation 8:00 (0:00).
     */
    static MainActivity startWithSheets() throws Exception {
        MainActivity main = AppLauncher.start();
        DataBase db = new DataBase(main);
        db.open();
        OvertimeActivity office = db.insertActivity(new OvertimeActivity("Office", 0f, 0f, true, false, true,
                0, false, false, 0, false, true, false, 1f));
        OvertimeActivity vacation = db.insertActivity(new OvertimeActivity("Vacation", 1200f, 0f, true, true, true,
                0, false, false, 0, false, true, false, 1f));
        int dayType = dayType(true);
        officeId = office.getId();
        sheet(db, day(db, FEB28, -1), office.getId(), 480, 1080, 60, -1, "");
        sheet(db, day(db, MAR4, dayType), office.getId(), 480, 1020, 30, -1, "");
        int mar5 = day(db, MAR5, -1);
        sheet(db, mar5, office.getId(), 480, 720, 0, -1, "Client");
        sheet(db, mar5, office.getId(), 750, 960, 0, -1, "");
        sheet(db, day(db, MAR6, -1), vacation.getId(), -1, -1, -1, 480, "");
        db.close();
        return main;
    }

    /**
     * Before 4 March: Tuesday 27 February without sheets, and Thursday 29 February Office
     * 8:00-18:00 break 1:00 (+1:00) on a day type whose bonus (+0:30) stays out of the balance.
     */
    static void addDaysBeforeMarch() {
        DataBase db = new DataBase(MyOvertimeApplication.get());
        db.open();
        int dayType = dayType(false);
        day(db, FEB28 - DAY, -1);
        sheet(db, day(db, FEB28 + DAY, dayType), officeId, 480, 1080, 60, -1, "");
        db.close();
    }

    /** A day type adding half of the time beyond 8 h as a bonus, to the balance or not. */
    private static int dayType(boolean addToBalance) {
        DatabaseManager dbm = MyOvertimeApplication.get().getDbManager();
        int hourRule = (int) dbm.insertCondition(
                new Condition(0, Condition.WorkingDayConditionType.CONDITION_HOUR, -1, 480, 1.5f));
        int none = (int) dbm.insertCondition(Condition.defaultCondition());
        return (int) dbm.insertWorkingDayItem(new WorkingDayItem(0, true, 480, 30, hourRule, none, addToBalance));
    }

    private static int day(DataBase db, long day, int dayType) {
        return db.insertSchedule(new Schedule(-1, 480, day, dayType)).getId();
    }

    private static void sheet(DataBase db, int day, int activity, int start, int end, int breakTime, int flat,
                              String comment) {
        db.insertTimesheet(new TimeSheet(0f, comment, end, start, flat, breakTime, 0, activity, day,
                TimeSheet.CheckInOutButtonColor.GREY, TimeSheet.CheckInOutButtonColor.GREY));
    }

    static PreferenceManager prefs() {
        return PreferenceManager.getInstance(MyOvertimeApplication.get());
    }

    /** Opens Reports from the drawer and picks the range with the two date pickers. */
    static void openReports(MainActivity main, long from, long to) {
        AppLauncher.drawer(main, R.id.action_report);
        pickDate(main, R.id.reportStartDayTv, from);
        pickDate(main, R.id.reportEndDayTv, to);
    }

    /** Taps a date label and sets the day (a day key) in the date picker that opens. */
    static void pickDate(MainActivity main, int labelId, long day) {
        main.findViewById(labelId).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate date = Instant.ofEpochMilli(day).atOffset(ZoneOffset.UTC).toLocalDate();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps a report row and waits until the report has loaded; the intent goes through a Parcel
     * on its way, as between processes, so the report gets its own copy of the extras.
     */
    static <T extends Activity> T open(MainActivity main, int rowId, Class<T> type) {
        main.findViewById(rowId).performClick();
        ShadowLooper.idleMainLooper();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), sent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        delivered.setExtrasClassLoader(type.getClassLoader());
        T report = Robolectric.buildActivity(type, delivered).setup().get();
        View progress = report.findViewById(R.id.progressView);
        await(() -> progress.getVisibility() == View.GONE);
        return report;
    }

    /** Lets the main looper and the clock run until the condition holds (at most ~10 s). */
    static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && (i == 0 || !done.getAsBoolean()); i++) {
            try {
                Thread.sleep(20); // real time, for the AsyncTasks' threads
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("waited in vain", done.getAsBoolean());
    }

    /** The texts of the visible TextViews under the report's root, in layout order, "|" after each. */
    static String texts(Activity report) {
        return texts(report.findViewById(R.id.rootlinear));
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Taps the view under root whose text this is (a radio button). */
    static void tapText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            tapText(((ViewGroup) root).getChildAt(i), text);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The message of the AlertDialog showing last, or null. */
    static String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }
}
