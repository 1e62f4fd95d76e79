/*
 * Helpers shared by the backup tests. They seed the app database and preferences, and they print
 * that state as text without row ids, so a restore can be checked by plain string equality. They
 * also drive the backup screen and its dialogs and let the main looper run. A test usually calls
 * recordData, keeps describe(), runs a backup, calls changeData so describe() differs, restores,
 * and compares describe() again. Each database helper opens its own DataBase and closes it before
 * returning, so no connection is shared between steps. UI helpers idle the main looper after a
 * click, so posted work and dialogs exist before the next lookup.
 */
package com.drarodex.myworktime.backup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.MyTemplate;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.settings.DropBox;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Test steps of backup and restore: a fresh app, the user's data and a plain description of it to
 * compare, the backup screen, and waiting for its background tasks.
 */
class BakSteps {

    /**
     * Milliseconds in one day. describe uses it to check that a schedule date is a whole multiple,
     * that is, midnight GMT.
     */
    static final long DAY = 86400000L;

    /**
     * The manager is looked up through the application on every call, so settings written here are
     * the ones the app reads.
     */
    static PreferenceManager prefs() {
        return PreferenceManager.getInstance(MyOvertimeApplication.get());
    }

    /** The day key (GMT midnight of the local date) of today plus the given days. */
    static long day(int plusDays) {
        // The local calendar decides which date "today plus n" is. Only its year, month and day
        // are copied into a GMT calendar with no time of day. For example, if the local date is
        // the 10th, day(-3) gives midnight GMT of the 7th, which is an exact multiple of DAY.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        Calendar key = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Without clear() the key would keep the hour, minute and milliseconds of now and would
        // not be a day key.
        key.clear();
        key.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return key.getTimeInMillis();
    }

    /** What a user records: an own activity, sheets on two days, a template and some settings. */
    static void recordData() {
        DataBase db = new DataBase(MyOvertimeApplication.get());
        db.open();
        OvertimeActivity visit = new OvertimeActivity(-1, "Client visit", 0, 25, false, false, true, 0,
                false, true, 99, true, false, true, 1.5f);
        // The stored activity's id is only known from the object insertActivity returns, so visit
        // is replaced by it. The first listed activity serves as a second, already present
        // activity for the other sheets and settings.
        visit = db.insertActivity(visit);
        OvertimeActivity first = db.getAllActivity().get(0);
        Schedule monday = db.insertSchedule(new Schedule(0, day(-3)));
        db.insertTimesheet(new TimeSheet(0, "kick-off", 720, 480, 0, 30, 0, visit.getId(), monday.getId(),
                TimeSheet.CheckInOutButtonColor.GREY, TimeSheet.CheckInOutButtonColor.GREY));
        Schedule tuesday = db.insertSchedule(new Schedule(0, day(-2)));
        db.insertTimesheet(new TimeSheet(12.5f, "late", 1260, 780, 0, 15, 0, first.getId(), tuesday.getId(),
                TimeSheet.CheckInOutButtonColor.GREY, TimeSheet.CheckInOutButtonColor.GREY));
        // Today's schedule may already exist, so it is reused rather than inserting a second
        // schedule for the same date.
        Schedule today = db.getSchedule(day(0));
        today = today != null ? today : db.insertSchedule(new Schedule(0, day(0)));
        db.insertTimesheet(new TimeSheet(0, "today", 1020, 540, 0, 45, 0, first.getId(), today.getId(),
                TimeSheet.CheckInOutButtonColor.GREY, TimeSheet.CheckInOutButtonColor.GREY));
        // A schedule dated -1 is not a day. describe prints negative dates as "template day", and
        // the template below points to this schedule.
        Schedule shift = db.insertSchedule(new Schedule(0, -1));
        db.insertTimesheet(new TimeSheet(0, "", 360, 1320, 0, 0, 0, visit.getId(), shift.getId(),
                TimeSheet.CheckInOutButtonColor.GREY, TimeSheet.CheckInOutButtonColor.GREY));
        db.insertMyTemplate(new MyTemplate(50, "Night shift", shift.getId()));
        db.close();

        PreferenceManager p = prefs();
        p.setFastCheckInActivity(visit.getId());
        p.setResetOvertimeBalanceActivityId(first.getId());
        p.setBonusCalcActivityId(visit.getId());
        p.setSortOrder(1);
        // The options are read, two entries are set and the array is written back, so every other
        // option keeps its stored value.
        boolean[] options = p.getReportOptionsState();
        options[12] = true;
        options[16] = true;
        p.setReportOptionsState(options);
        p.setHeading("Ann", "Acme");
        p.setSettingsTimeStyle(1);
    }

    /** A plain description of the stored data, independent of row ids. */
    static String describe() {
        DataBase db = new DataBase(MyOvertimeApplication.get());
        db.open();
        // Day keys are formatted in GMT, so the printed date is the one the key was built from,
        // whatever the device zone.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder out = new StringBuilder();
        for (OvertimeActivity a : db.getAllActivity()) {
            out.append("activity ").append(a.getTitle()).append(' ').append(a.isEnable()).append(' ')
                    .append(a.getAmount()).append(' ').append(a.isOwnAccount()).append('\n');
        }
        for (Schedule s : db.getAllSchedule()) {
            // A date that is not a multiple of DAY is flagged, so a restore that shifts keys by a
            // zone offset changes the text. Each sheet is then listed by its activity's title
            // instead of its id.
            out.append(s.getScheduleDate() < 0 ? "template day" : gmt.format(s.getScheduleDate()))
                    .append(s.getScheduleDate() % DAY == 0 || s.getScheduleDate() < 0 ? "" : " (not a day key)");
            for (TimeSheet t : db.getAllTimeSheet(s)) {
                out.append(" | ").append(db.getActivity(t.getActivityId()).getTitle()).append(' ').append(t.getStartTime())
                        .append('-').append(t.getEndTime()).append(" break ").append(t.getBreakTime()).append(' ')
                        .append(t.getComments()).append(' ').append(t.getAmount());
            }
            out.append('\n');
        }
        // Templates are described by name and by the number of sheets on their schedule, so new
        // schedule ids after a restore do not change the text.
        for (MyTemplate t : db.getAllTemplates()) {
            out.append("template ").append(t.getName()).append(" sheets ")
                    .append(db.getAllTimeSheet(db.getSchedule(t.getScheduleId())).size()).append('\n');
        }
        PreferenceManager p = prefs();
        // Activity settings print as titles through title(), which gives "none" for an id without
        // an activity. A restore that loses a referenced activity therefore changes the text.
        out.append("fast check-in ").append(title(db, p.getFastCheckInActivityId()))
                .append(", reset balance ").append(title(db, p.getResetOvertimeBalanceActivityId()))
                .append(", bonus ").append(title(db, p.getBonusCalcActivityId()))
                .append(", sort ").append(p.getSortOrder())
                .append(", report options ").append(Arrays.toString(p.getReportOptionsState()))
                .append(", heading ").append(p.getHeadingUserName()).append(' ').append(p.getHeadingCompanyName())
                .append(", time style ").append(p.getTimeStyle());
        db.close();
        return out.toString();
    }

    private static String title(DataBase db, int activityId) {
        OvertimeActivity a = db.getActivity(activityId);
        return a == null ? "none" : a.getTitle();
    }

    /** The user changes the data: removes today's sheet and another day, adds an activity, changes settings. */
    static void changeData() {
        DataBase db = new DataBase(MyOvertimeApplication.get());
        db.open();
        // Each change touches something recordData wrote: the sheets of today and of three days
        // ago, that older schedule, the activity list, the sort order and the heading. This way
        // describe() must differ before a restore.
        db.deleteTimesheet(day(0), day(0));
        db.deleteTimesheet(day(-3), day(-3));
        db.deleteSchedule(db.getSchedule(day(-3)));
        db.insertActivity(new OvertimeActivity(-1, "Training", 0, 0, false, false, true, 0,
                false, false, 100, true, false, false, 1));
        db.close();
        prefs().setSortOrder(0);
        prefs().setHeading("Bob", "");
    }

    /** A file in the app folder, as a backup that reached the device. */
    static File writeBackup(String name, String text) throws IOException {
        // FileWriter replaces an existing file of the same name.
        File file = new File(FileUtil.fileDir(), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /** Settings (drawer) → Backup / restore. */
    static DropBox openBackupScreen(MainActivity main) {
        // The screen is started from the settings drawer. The looper is idled so the start is
        // recorded, and follow returns the started DropBox activity.
        AppLauncher.drawer(main, R.id.action_settings);
        main.findViewById(R.id.btn_dropbox).performClick();
        ShadowLooper.idleMainLooper();
        return AppLauncher.follow(main, DropBox.class);
    }

    /** The user leaves the screen (another app comes in front) and returns to it. */
    static void leaveAndReturn(Activity activity) {
        // The pause goes through instrumentation. performResume is not public, so reflection calls
        // it with false and a reason string. The screen's resume code then runs as it does on
        // returning from another app.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the button of the screen showing the given text (the buttons without an id). */
    static void clickLabel(DropBox screen, int textId) {
        // The first view in the window whose whole text equals the label is clicked. If none is
        // found, find returns null and the click throws, which fails the test.
        find(screen.getWindow().getDecorView(), screen.getString(textId)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The rows of the list dialog showing last (the backup lists). */
    static ListView listDialog() {
        // The looper is idled first, so a dialog posted by the last click is already the latest
        // one.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().findViewById(R.id.activityListDialogListView);
    }

    /** Waits for the alert with the given message and presses its OK button. */
    static void confirm(Context context, int messageId) throws InterruptedException {
        String message = context.getString(messageId);
        // The alert may be shown from background work, so waitFor polls until a showing alert
        // carries the message before OK is pressed.
        AppLauncher.waitFor("the alert \"" + message + "\" shows", () -> alert(message) != null);
        alert(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The alert showing the given message, or null. */
    static AlertDialog alert(String message) {
        // Dialogs already dismissed are skipped, so an older alert with the same message is not
        // returned. String.valueOf turns a missing message into "null" instead of throwing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    static void pickRow(ListView list, int row) {
        // The row view is built from the adapter, because the list may not have laid out its
        // children yet. The row index is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search in child order that matches the whole text of TextViews. It returns the
     * first match, or null.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
