/*
 * Tests the backups made without the user. The first test takes the alarm already scheduled,
 * chooses the local destination and ticks weekday boxes. It then fires the alarm by hand and
 * checks .mwtad files in the app folder, the last-backup setting and the notification. The second
 * test makes the start look like an update, waits for the database copy and compares its row
 * counts with the live database.
 */
package com.drarodex.myworktime.backup;

import static com.drarodex.myworktime.backup.BakSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.settings.DropBox;
import com.drarodex.myworktime.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;

/**
 * The backups made without the user: the daily alarm the app arms at its start, and the copy of
 * the database made when the app was updated.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledBackupTest {

    /** The backup screen's weekday boxes, Monday first. */
    private static final int[] DAY_BOXES = {R.id.mondayCheck, R.id.tuesdayCheck, R.id.wednesdayCheck,
            R.id.thursdayCheck, R.id.fridayCheck, R.id.saturdayCheck, R.id.sundayCheck};

    /**
     * Application context, used for system services and strings.
     */
    private final Context app = MyOvertimeApplication.get();

    @Test
    public void theDailyAlarmBacksUpOnTheDaysTickedOnTheBackupScreen() throws Exception {
        prefs().setPurchaseItem3_CLOUD(true);
        DropBox screen = openBackupScreen(AppLauncher.start());
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation;
        screen.findViewById(R.id.rb_destination_local).performClick();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Adding 5 modulo 7 maps it to a DAY_BOXES
        // index with Monday at 0. For example, Monday: (2+5)%7 = 0; Sunday: (1+5)%7 = 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Only tomorrow's box is ticked, so firing the alarm today must not back up.
        screen.findViewById(DAY_BOXES[(today + 1) % 7]).performClick();
        leaveAndReturn(screen);

        // send() runs the alarm's PendingIntent now. Nothing signals a backup that did not happen,
        // so the looper is idled, the thread sleeps half a second and the looper is idled again
        // before asserting that nothing was written.
        alarm.send();
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, backups().length);
        // -1 is the last-backup value while no backup has been recorded.
        assertEquals(-1, prefs().getLastBackup());

        // With today's box ticked, the same alarm must write one backup. The test polls the
        // last-backup value because the backup finishes in the background.
        screen.findViewById(DAY_BOXES[today]).performClick();
        leaveAndReturn(screen);
        alarm.send();
        AppLauncher.waitFor("the backup is written", () -> prefs().getLastBackup() != -1);
        assertEquals(1, backups().length);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification told = shadowOf(notifications).getAllNotifications().get(0);
        // The notification must be posted on a channel that exists, and its text is the backup
        // confirmation message.
        assertNotNull("posted on an existing channel", notifications.getNotificationChannel(told.getChannelId()));
        assertEquals(app.getString(R.string.dropbox_back_confirmation_msg), told.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anUpdateOfTheAppCopiesTheDatabaseSilently() throws Exception {
        // App version 0 and an install date thirty days back make the start look like an update of
        // an installed app.
        prefs().setAppVersion(0);
        prefs().setInstallDate(System.currentTimeMillis() - 30 * DAY);
        AppLauncher.start();
        File copy = new File(Environment.getExternalStorageDirectory(), "MyWorkTime/exported_db/hello.mwtad");
        AppLauncher.waitFor("the database is copied", copy::exists);
        SQLiteDatabase copied = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        DataBase db = new DataBase(app);
        db.open();
        // Matching counts of activities and templates show that the copy holds the live database's
        // rows.
        assertEquals(db.getAllActivity().size(), DatabaseUtils.queryNumEntries(copied, "activity_table"));
        assertEquals(db.getAllTemplates().size(), DatabaseUtils.queryNumEntries(copied, "my_template_table"));
        db.close();
        copied.close();
    }

    /**
     * Lists the backup files (ending in .mwtad) in the app folder.
     */
    private static File[] backups() {
        return new File(FileUtil.fileDir()).listFiles((dir, name) -> name.endsWith(".mwtad"));
    }
}
