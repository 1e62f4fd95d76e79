/*
 * Runs the scheduled automatic backup when its alarm broadcast arrives, and arms that alarm.
 * onReceive maps today to a Monday-based index and stops unless that day is enabled in the weekly
 * schedule and the cloud item is purchased. It then starts either a Dropbox backup or a
 * local-directory backup, depending on the stored destination. startDataService cancels any alarm
 * already set with the same request code and intent, then sets a single wake-up alarm for just
 * after midnight and records in preferences that scheduling has started. onReceive itself never
 * sets another alarm.
 */
package com.drarodex.myworktime.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.drarodex.myworktime.settings.CreateDropBoxBackup;
import com.drarodex.myworktime.settings.CreateLocalBackupTask;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.dropbox.DropboxClientFactory;
import com.drarodex.myworktime.utils.dropbox.DropboxFactoryHelper;
import com.dropbox.core.v2.DbxClientV2;

import java.util.Calendar;
import java.util.Date;

public class DataBackupScheduleReceiver extends BroadcastReceiver {

    public DataBackupScheduleReceiver() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        //get today choice (0 = Monday ... 6 = Sunday)
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 2 maps Monday (2) to 0
        // and Saturday (7) to 5, while Sunday (1) becomes -1 and is set to 6 below.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 2;
        if (day < 0) {
            day = 6;
        }

        //get todays choice auto backup
        PreferenceManager preferenceManager = PreferenceManager.getInstance(context);
        boolean[] dayBackupOn = preferenceManager.getBackUpSchedulesBool();
        // The schedule array must hold at least seven entries, because Sunday reads index 6; a day
        // that is off, or a missing purchase, ends the broadcast with no backup.
        if (!dayBackupOn[day] || !preferenceManager.isPurchasedItem3_CLOUD()) {
            return;
        }

        // Destination 0 selects Dropbox, and any other value selects the local folder.
        if (preferenceManager.getDataBackUpDestination() == 0) {
            DropboxFactoryHelper.dropBoxCheckOnResume(context);
            DbxClientV2 dbxClient = DropboxClientFactory.getClient();
            // The Dropbox backup starts only when a stored credential exists; otherwise nothing
            // happens for that day.
            if (DropboxFactoryHelper.getLocalCredential(context) != null) {
                new CreateDropBoxBackup(context, dbxClient, false, null).execute();
            }
        } else {
            String path = preferenceManager.getLocalDirectory();
            // A null or empty stored directory skips the local backup.
            if (!TextUtils.isEmpty(path)) {
                new CreateLocalBackupTask(context, false, null).execute();
            }
        }
    }

    public static void startDataService(Context context) {

        Intent downloader = new Intent(context, DataBackupScheduleReceiver.class);
        downloader.setAction("myworktime");
        // The fixed request code 123451 with FLAG_CANCEL_CURRENT replaces any earlier pending
        // intent for this receiver, so the cancel below clears a previously armed alarm and at
        // most one stays pending.
        PendingIntent sender = PendingIntent.getBroadcast(context, 123451, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);

        //set time: five minutes after the end of today
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // For example, 23:59:59 today plus 300000 ms gives 00:04:59 tomorrow; the millisecond
        // field keeps its current value because it is not reset.
        long textTime = cal.getTimeInMillis() + 5 * 60 * 1000;

        Log.d("DataReceiver", "next schedule time:" + cal.getTime());

        // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze; API 19–22 need
        // setExact for exact timing; on older versions set is already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, textTime, sender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, textTime, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, textTime, sender);
        }
        PreferenceManager.getInstance(context).setDataBackupServiceStarted(true);
    }
}
