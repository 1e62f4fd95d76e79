/*
 * Runs the launch screen. On creation it sets the orientation, stores today's date as the report
 * end day, applies the saved app language, registers a daily backup alarm and compares the stored
 * app version with the installed one. A java.util.Timer task then runs once after a delay, on the
 * timer's own thread. Unless the timesheet purchase is recorded, that task deletes schedules and
 * their timesheets, then either asks for storage permission or finishes and opens the next screen.
 * Every path ends in gotoNextActivity, reached from the timer task or from
 * onRequestPermissionsResult, which reads the isUpdate and timeSheetDeleted flags set earlier.
 */
package com.drarodex.myworktime;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.SupportActivity;
import com.drarodex.myworktime.model.PInfo;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.receivers.DataBackupScheduleReceiver;
import com.drarodex.myworktime.settings.ExportDatabaseFileTask;
import com.drarodex.myworktime.utils.PreferenceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SplashActivity extends AbsActivity {
    /**
     * Delay in milliseconds before the timer task runs, so the splash stays up about two seconds
     * before any cleanup or navigation.
     */
    private int time = 2000;
    /**
     * Cancelled in finish() and onDestroy(), so a task still waiting never runs after the activity
     * is closed or recreated.
     */
    private Timer timer = new Timer();
    /**
     * Set by the timer task when it deletes at least one timesheet, and passed to the next screen
     * as the "timeSheet_deleted" extra.
     */
    boolean timeSheetDeleted = false;
    /**
     * True only when the stored version differs from the installed one and an install date above
     * zero is recorded; it makes gotoNextActivity open SupportActivity instead of MainActivity.
     */
    boolean isUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        // The portrait_only resource flag, which can differ per resource qualifier, chooses
        // between a locked portrait orientation and following the sensor.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // Reset report end day to today's midnight (GMT)
        Calendar cal;
        Date reportEndDay;
        cal = Calendar.getInstance();

        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        // The zone is switched after the fields are set, so when getTime computes the instant, the
        // local year, month and day are read as 00:00 GMT.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        reportEndDay = cal.getTime();
        (PreferenceManager.getInstance(this)).setReportEndDay(reportEndDay);

        // The value "do_nothing" keeps the device locale; any other value is used as a language
        // code and written into the resource configuration, so resources loaded afterwards use it.
        String language = manager.getAppLanguage();


        if (!language.equals("do_nothing")) {

            Locale locale = new Locale(language);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            Configuration config = getResources().getConfiguration();
            config.locale = locale;
            getResources().updateConfiguration(config, dm);
        }
        // Stays -1 if the package lookup fails, which then differs from any stored version other
        // than -1 and takes a version-change branch below.
        int versionCode = -1;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        manager.isDataBackupServiceStarted();
        // Runs on every launch; AlarmManager replaces an alarm set with an equal PendingIntent, so
        // repeated launches reset the one alarm rather than adding more.
        startDataBackupService();


        int appVersion = manager.getAppVersion();
        // A version change with an install date above zero counts as an update: a silent database
        // export runs and isUpdate is set. A change with an install date of zero or less only
        // records the new version. Both change paths pick a default mail app, while an unchanged
        // version does none of this.
        if (appVersion != versionCode && manager.getInstallDate() > 0) {
            manager.setAppVersion(versionCode);
            doBackupInBackGround(this);
            isUpdate = true;
            setDefaultEmailApp();
        } else if (appVersion != versionCode) {
            manager.setAppVersion(versionCode);
            setDefaultEmailApp();
        }
        // The task runs once, `time` ms later, on the Timer's background thread, so the database
        // work and the startActivity call below happen off the main thread.
        timer.schedule(new TimerTask() {

            public void run() {

                // Without the timesheet purchase, this purge runs on each launch.
                if (!manager.isPurchasedItem1_TIMESHEET()) {
                    DataBase db = new DataBase(SplashActivity.this);
                    db.open();
                    Calendar cal1;
                    cal1 = Calendar.getInstance();

                    Date date1 = new Date();
                    cal1.setTime(date1);
                    // The cutoff is the current moment minus 15 days, passed as epoch
                    // milliseconds. For example, a launch at 09:30 on the 20th gives 09:30 on the
                    // 5th. Which schedules match is decided by getAllSchedule.
                    cal1.add(Calendar.DAY_OF_MONTH, -15);
                    date1 = cal1.getTime();
                    Vector<Schedule> listSchedule = db.getAllSchedule(date1.getTime());

                    for (int i = 0; i < listSchedule.size(); i++) {
                        Schedule schedule = listSchedule.get(i);
                        Vector<TimeSheet> listTimeSheet = db.getAllTimeSheet(schedule);

                        // Timesheets are deleted before the schedule they belong to, and each
                        // deletion sets the flag.
                        for (int j = 0; j < listTimeSheet.size(); j++) {
                            db.deleteTimesheet(listTimeSheet.get(j));
                            timeSheetDeleted = true;
                        }
                        db.deleteSchedule(schedule);
                    }

                    db.close();
                }

                // Runtime permission checks exist from API 23. The write-storage check is made
                // only up to API 30, and API 31 and up go straight on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        // Check if we have write permission
                        int permission = ContextCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        int hasWriteStoragePermission = permission == PackageManager.PERMISSION_GRANTED ? 1 : 0;

                        if (hasWriteStoragePermission != 0) {
                            // finish() cancels the timer, but Timer.cancel does not stop a task
                            // that is already running, so this task still reaches
                            // gotoNextActivity.
                            finish();
                            gotoNextActivity();
                        } else {

                            // The request is asynchronous; navigation continues in
                            // onRequestPermissionsResult.
                            requestWriteStoragePermission();
                        }
                    } else {
                        finish();
                        gotoNextActivity();
                    }
                } else {
                    finish();
                    gotoNextActivity();
                }

            }
        }, time);
    }

    /**
     * A negative install date or the isUpdate flag opens SupportActivity with "key_splash" set to
     * true; otherwise MainActivity opens. Either way the timeSheetDeleted result is passed along.
     */
    private void gotoNextActivity() {
        Intent i;
        if (manager.getInstallDate() < 0 || isUpdate) {
            i = new Intent(this, SupportActivity.class);
            i.putExtra("key_splash", true);
        } else
            i = new Intent(this, MainActivity.class);

        i.putExtra("timeSheet_deleted", timeSheetDeleted);
        startActivity(i);

    }

    private boolean isSyncServiceRunning() {
        Intent intent = new Intent(this, DataBackupScheduleReceiver.class);
        intent.setAction("myworktime");
        return (PendingIntent.getBroadcast(this, 123451, intent, PendingIntent.FLAG_NO_CREATE) != null);
    }

    /**
     * The first trigger is 23:58:59 today in local time, with milliseconds left as they were, then
     * it repeats every INTERVAL_DAY. For example, a launch at 10:00 first fires at 23:58:59 the
     * same day. A launch after that time gives a trigger in the past, which AlarmManager delivers
     * right away.
     */
    private void startDataBackupService() {


        Intent intent = new Intent(this, DataBackupScheduleReceiver.class);
        PendingIntent pending = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and apps targeting API 31 and up must state a
            // PendingIntent's mutability.
            pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pending = PendingIntent.getBroadcast(this, 0, intent,0);
        }
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 58);
        cal.set(Calendar.SECOND, 59);
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pending);

        PreferenceManager pm = PreferenceManager.getInstance(this);
        pm.setDataBackupServiceStarted(true);
    }

    private void startDataBackupServiceTest() {

        Intent intent = new Intent(this, DataBackupScheduleReceiver.class);


        PendingIntent pending = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pending = PendingIntent.getBroadcast(this, 0, intent,0);
        }

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis((System.currentTimeMillis() + 10000));
        am.setRepeating(
                AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 60000, pending);

        PreferenceManager pm = PreferenceManager.getInstance(this);
        pm.setDataBackupServiceStarted(true);
    }


    /**
     * mail is set to false before execute, so onPreExecute shows no dialog and onPostExecute shows
     * no toast or mail chooser; only the file copy runs.
     */
    private void doBackupInBackGround(final Context context) {
        ExportDatabaseFileTask asyncTask = new ExportDatabaseFileTask(context);
        asyncTask.mail = false;
        asyncTask.execute();

    }

    @Override
    public void finish() {
        timer.cancel();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }


    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    private void requestWriteStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // An empty result array, which occurs when the request interaction is cancelled,
                // counts as a denial. A grant and a denial both end in gotoNextActivity, but a
                // denial first shows a dialog that closes only through its OK button.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    gotoNextActivity();
                    finish();

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.permission_required)
                            .setMessage(R.string.permission_required_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    gotoNextActivity();
                                    finish();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return;
            }
        }
    }

    /**
     * Looks up every activity that can receive ACTION_SEND_MULTIPLE with text/plain. It stores the
     * label, package and activity name of the first one whose label is "gmail", ignoring case. If
     * none matches, the stored choice is left unchanged.
     */
    private void setDefaultEmailApp() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_TEXT, "test");
        intent.setType("text/plain");

        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(intent,
                0);

        for (int i = 0; i < resInfos.size(); i++) {
            ResolveInfo ri = resInfos.get(i);

            PInfo app = new PInfo();
            app.appname = ri.activityInfo.loadLabel(getPackageManager()).toString();
            app.pname = ri.activityInfo.packageName;
            app.icon = ri.activityInfo.loadIcon(getPackageManager());
            app.activityName = ri.activityInfo.name;
            if (app.appname.equalsIgnoreCase("gmail")) {
                manager.setSelectedMailApp(new String[]{app.appname, app.pname, app.activityName});
                break;
            }

        }
    }
}
