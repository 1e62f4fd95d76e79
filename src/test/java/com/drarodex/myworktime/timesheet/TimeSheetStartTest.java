/*
 * Checks what the home screen does at startup: the alerts it raises, the purchase prompt for the
 * free version, the rating prompt, and how it reacts to broadcasts. Sheets are seeded straight
 * into DataBase before or after start() so the screen finds them. Dialogs are then found among the
 * shadow's shown dialogs by title and message. Broadcasts are counted from the shadow
 * application's record of sent intents.
 */
package com.drarodex.myworktime.timesheet;

import static com.drarodex.myworktime.timesheet.Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.PurchaseActivity;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's startup prompts, its licence prompt and the broadcasts it takes. */
@RunWith(RobolectricTestRunner.class)
public class TimeSheetStartTest {

    /**
     * Milliseconds in a day, used to step day keys.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        showAllDays();
    }

    @Test
    public void firstStartShowsTheLimitationAlertTheMissingDaysAndTheFreeLabel() throws Exception {
        // With the missing-day reminder on and yesterday empty, start raises an alert whose
        // message holds yesterday's date.
        prefs().setDayMissingReminder(true);
        MainActivity main = start();
        assertNotNull(shown(main.getString(R.string.alert), main.getString(R.string.timesheet_limitation_msg)));
        assertNotNull(shown(main.getString(R.string.alert), dateText(main, today() - DAY)));
        // An empty message matches any message, since every string contains "", so this checks
        // that no purchase prompt was shown at all.
        assertNull(shown(main.getString(R.string.PRODUCT_INAPP_HEADER2), ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_free_version_warning).getVisibility());
    }

    @Test
    public void freeSheetsDeletedAtStartBringThePurchasePromptWhichThePurchaseRemoves() throws Exception {
        // Installed today, a sheet 20 days back is deleted at start and the purchase prompt
        // appears; its negative button opens PurchaseActivity.
        prefs().setInstallDate(System.currentTimeMillis());
        addSheet(today() - 20 * DAY);
        MainActivity main = start();
        assertEquals(0, sheets(today() - 20 * DAY).size());
        AlertDialog prompt = shown(main.getString(R.string.PRODUCT_INAPP_HEADER2), main.getString(R.string.PRODUCT_INAPP_MESSAGE2));
        assertNotNull(prompt);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tap(main, R.id.timesheetPrevBtn);   // a day 11 days or more away prompts again
        for (int i = 0; i < 11; i++) {
            tap(main, R.id.timesheetPrevBtn);
        }
        tap(main, R.id.copyLastSheetBtn);
        assertEquals(main.getString(R.string.PRODUCT_INAPP_HEADER2), shadowOf((AlertDialog) latestDialog()).getTitle());

        // After the purchase flag is set, clearing the shown dialogs lets shown() see only the
        // second start's dialogs.
        leave(main);
        prefs().setPurchaseItem1_TIMESHEET(true);
        prefs().setInstallDate(System.currentTimeMillis() - 30 * DAY);
        ShadowDialog.reset();
        main = start();
        assertNull(shown(main.getString(R.string.PRODUCT_INAPP_HEADER2), ""));
        assertEquals(View.GONE, main.findViewById(R.id.tv_free_version_warning).getVisibility());
    }

    @Test
    public void theRatingPromptOpensTheStorePage() throws Exception {
        // Installed today with a count of 30 sheets, start shows the rating prompt. Its negative
        // button opens a view intent on the app's store page and marks the app as rated.
        prefs().setInstallDate(System.currentTimeMillis());
        prefs().setTimeSheetCount(30);
        MainActivity main = start();
        AlertDialog rate = shown(main.getString(R.string.APPIRATER_MESSAGE_TITLE), main.getString(R.string.APPIRATER_MESSAGE));
        assertNotNull(rate);
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().contains("com.drarodex.myworktime"));
        assertTrue(prefs().isAppRated());
    }

    @Test
    public void anImportOrTheNotificationReloadsTheDayAndEachChangeIsBroadcast() throws Exception {
        MainActivity main = start();
        // A sheet stored after start only shows once the data-loaded broadcast arrives; the second
        // one only shows after the notification's db-update broadcast.
        addSheet(today());
        main.sendBroadcast(new Intent("com.drarodex.datareload.Broadcast").putExtra("DataLoaded", true));
        idle();
        assertEquals("1/1", text(main, R.id.pagerNumberTv));
        addSheet(today());
        main.sendBroadcast(new Intent("com.drarodex.myworktime.notification.dbupdate"));
        idle();
        assertEquals("2/2", text(main, R.id.pagerNumberTv));

        // The shadow keeps every broadcast sent, so counting before and after the removal shows
        // that it sent at least one more ACTION_DB_UPDATE.
        int sent = count(main, TimeSheetFragment.ACTION_DB_UPDATE);
        tap(main, R.id.removeTimeSheetbtn);
        assertTrue(count(main, TimeSheetFragment.ACTION_DB_UPDATE) > sent);
    }

    @Test
    public void startOpensOnYesterdayWhileItsLastTimedSheetIsOpen() throws Exception {
        // End -1 leaves yesterday's sheet open, and start then opens on yesterday instead of
        // today.
        addSheet(today() - DAY, -1);
        MainActivity main = start();
        assertEquals(dateText(main, today() - DAY), text(main, R.id.timesheetDatePickerTv));
        assertEquals("1/1", text(main, R.id.pagerNumberTv));
    }

    private static void addSheet(long dayKey) {
        // Default end 600 minutes, which is 10:00.
        addSheet(dayKey, 600);
    }

    /** Stores a sheet at work from 9:00 to the given end for the given day, as an import would. */
    private static void addSheet(long dayKey, int end) {
        DataBase db = new DataBase(MyOvertimeApplication.get());
        db.open();
        Schedule day = db.getSchedule(dayKey);
        // Creates the day's schedule row when the key has none, so the sheet has a day to belong
        // to.
        if (day == null) {
            day = db.insertSchedule(new Schedule(0, dayKey));
        }
        String atWork = MyOvertimeApplication.get().getString(R.string.DEFAULT_ACTIVITY_AT_WORK);
        // One sheet is inserted for each stored activity titled "at work". A duplicate title would
        // give more than one sheet.
        for (OvertimeActivity activity : db.getAllActivity()) {
            if (atWork.equals(activity.getTitle())) {
                db.insertTimesheet(new TimeSheet(0f, "", end, 540, -1, -1, 0, activity.getId(), day.getId(),
                        TimeSheet.CheckInOutButtonColor.GREY, TimeSheet.CheckInOutButtonColor.GREY));
            }
        }
        db.close();
    }

    /** The alert shown with this title whose message contains the text, or null. */
    private static AlertDialog shown(String title, String message) {
        // Returns the first match. String.valueOf turns a null title or message into "null"
        // instead of failing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
                if (title.equals(String.valueOf(alert.getTitle())) && String.valueOf(alert.getMessage()).contains(message)) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    private static int count(MainActivity main, String action) {
        int n = 0;
        // Counts over every broadcast the application has sent during the test, not just those
        // since the last call.
        for (Intent sent : shadowOf(main.getApplication()).getBroadcastIntents()) {
            n += action.equals(sent.getAction()) ? 1 : 0;
        }
        return n;
    }
}
