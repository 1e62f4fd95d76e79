/*
 * Resets static state and then runs the real application's onCreate, so each Robolectric test
 * starts like a fresh install. Private statics are cleared through reflection and public ones
 * directly. All of this happens before super.onCreate, so the app's own start sees only the reset
 * values.
 */
package com.drarodex.myworktime;

import androidx.core.content.FileProvider;

import com.drarodex.myworktime.notification.NotificationService;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.utils.dropbox.DropboxClientFactory;
import com.dropbox.core.android.AuthActivity;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Timer;

/**
 * The application Robolectric runs the tests with (it picks "Test" + the manifest's application
 * class): the app itself, after clearing the state that static fields keep from an earlier test
 * (the preferences singleton, the first-launch flag, the background image, FileProvider's roots,
 * the timer notification's running flag and ticking timer, the Dropbox client and sign-in result).
 */
public class TestMyOvertimeApplication extends MyOvertimeApplication {

    @Override
    public void onCreate() {
        try {
            Field preferences = PreferenceManager.class.getDeclaredField("preferenceManager");
            preferences.setAccessible(true);
            // Nulling the static singleton drops the instance that was bound to the previous
            // test's application.
            preferences.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field timer = NotificationService.class.getDeclaredField("timer");
            timer.setAccessible(true);
            if (timer.get(null) != null) {
                ((Timer) timer.get(null)).cancel();
                timer.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing field fails the run at once, rather than letting old state carry over
            // unnoticed.
            throw new IllegalStateException(e);
        }
        Global.isFirstLaunch = true;
        NotificationService.running = false;
        Util.bgChanged();
        DropboxClientFactory.clear();
        AuthActivity.result = null;
        super.onCreate();
    }
}
