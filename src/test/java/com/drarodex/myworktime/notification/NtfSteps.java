/*
 * Helpers that act for both the user and the system, so tests can turn the timer on, check in,
 * take the start request the app made for NotificationService, run it, and read the posted
 * notification back as real views. The started-service queue belongs to the application shadow.
 * startedService therefore consumes one request per call and must follow the click that caused it.
 * run must then get that intent, and the caller later destroys the controller it returns.
 */
package com.drarodex.myworktime.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.utils.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test steps for the timer notification and the widget: the Settings timer
 * switch, the home screen's check-in/out, and the system's part in running NotificationService.
 */
public class NtfSteps {

    /** Settings → timer switch on, then back to the home screen. */
    public static void switchTimerOn(MainActivity main) {
        AppLauncher.drawer(main, R.id.action_settings);
        main.findViewById(R.id.switch_activate_timer).performClick();
        ShadowLooper.idleMainLooper();
        AppLauncher.drawer(main, R.id.action_time_sheet);
    }

    /** Home screen: adds a sheet to today (+) and taps its check-in button. */
    public static void checkInOnHomeScreen(MainActivity main) {
        tap(main, R.id.addTimeSheetBtn);
        tap(main, R.id.checkInBtn);
    }

    /** Taps a button of the home screen (on today's sheet: checkInBtn / checkOutBtn). */
    public static void tap(MainActivity main, int buttonId) {
        main.findViewById(buttonId).performClick();
        // Runs the work the click posted to the main looper, so its effects, such as a service
        // start or stop request, exist before the caller's next check.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fails with ClassCastException if the id names a view that is not a TextView, and with
     * NullPointerException if no view under root has it.
     */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next service the app started, which must be NotificationService. */
    public static Intent startedService() {
        // getNextStartedService removes the intent from the shadow's queue, so the next call sees
        // the following request or null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("a service was started", intent);
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Does the system's part for a start request: creates the service and delivers the command. */
    public static ServiceController<NotificationService> run(Intent intent) {
        // Creates a new instance bound to the intent, runs onCreate, then onStartCommand with
        // flags 0 and start id 1, the first id of that instance.
        ServiceController<NotificationService> c = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The timer notification (id 101) as the status bar would draw it, or null. */
    public static View notificationView(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(NotificationService.FOREGROUND_SERVICE);
        Context app = context.getApplicationContext();
        // Applying the RemoteViews inflates real views under the application context, with a
        // throwaway FrameLayout as parent, so ids and visibility can be queried; nothing posted
        // under the id gives null.
        return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }
}
