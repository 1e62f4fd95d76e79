/*
 * Drives Robolectric along the app's real start path: start builds each screen from the intent the
 * previous one fired, and the other helpers open drawer items, follow started activities, close
 * dialogs and wait for background work. Everything runs on the test thread. Waiting means sleeping
 * in real time, then idling the main looper so that results posted by background threads are
 * delivered. mainController is static and is overwritten by every start.
 */
package com.drarodex.myworktime;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.drarodex.myworktime.help.SupportActivity;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app as its launcher does and follows the screens it opens.
 */
public class AppLauncher {

    /** The controller of the main screen that start() built last. */
    public static ActivityController<MainActivity> mainController;

    /** Launches SplashActivity and follows it (through the first-run support page) to MainActivity. */
    public static MainActivity start() throws InterruptedException {
        // setup runs create, start and resume, as a tap in the launcher would.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Up to 100 rounds of 100 ms, about 10 s, for the splash screen to fire its next intent.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            // Background results reach the splash only through its main looper, so the looper is
            // idled after every sleep.
            ShadowLooper.idleMainLooper();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash screen went on", next);
        // The support page is passed only when the splash chose it. Its done button then fires the
        // intent that the main screen is built from.
        if (SupportActivity.class.getName().equals(next.getComponent().getClassName())) {
            SupportActivity support = Robolectric.buildActivity(SupportActivity.class, next).setup().get();
            support.findViewById(R.id.doneBtn).performClick();
            next = shadowOf(support).getNextStartedActivity();
        }
        // The controller is kept in mainController so a test can drive the rest of this activity's
        // lifecycle.
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainController.get();
        ShadowLooper.idleMainLooper();
        // Prompts shown during startup are closed, so the caller gets the bare main screen.
        dismissDialogs();
        return main;
    }

    /** Opens a drawer item of the main screen. */
    public static void drawer(MainActivity main, int itemId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Flag 0 runs the item's action as a tap in the drawer would. Idling then lets the screen
        // change finish.
        nav.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Builds and shows the activity that the given one started last. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // followed only once. A later call sees the next intent, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        // Compared by class name, because the intent names its target as a component rather than
        // as a Class.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Dismisses the dialogs that are showing (the startup prompts). */
    public static void dismissDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs that were already dismissed, so only those still
            // showing are closed.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets background work run, and its results reach the main thread, until the condition holds (at most 20 s). */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 100 ms limit the wait. The condition is checked before each sleep, so a
        // condition that already holds returns at once.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Evaluates the condition once more, so one met in the last round still passes, and the
        // message names what never happened.
        assertTrue(what, done.getAsBoolean());
    }
}
