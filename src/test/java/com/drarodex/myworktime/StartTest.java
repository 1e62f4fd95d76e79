/*
 * Walks the launch path once, checks that each screen shows its key view, and draws every screen
 * into a PNG. The test expects a first launch, which TestMyOvertimeApplication ensures by setting
 * the first-launch flag. The splash must therefore lead to the support page before the main
 * screen. Native graphics mode lets root.draw render real pixels into the bitmaps.
 */
package com.drarodex.myworktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.drarodex.myworktime.help.SupportActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start as a user sees it: the launcher's splash screen, the first-run support page,
 * the main screen and each drawer item. Saves a screenshot of each screen to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherGoesOnToTheMainScreenAndEachDrawerItemShowsItsScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Drawn right after setup, before the splash moves on.
        screenshot(splash.getWindow().getDecorView(), "1-splash");
        Intent next = null;
        // The same polling as AppLauncher.start, up to about 10 s. Here, though, the support page
        // is required rather than optional.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(SupportActivity.class.getName(), next.getComponent().getClassName());

        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, next).setup().get();
        screenshot(support.getWindow().getDecorView(), "2-support");
        // The done button fires the intent for the main screen, which is read back on the next
        // line.
        support.findViewById(R.id.doneBtn).performClick();
        Intent main = shadowOf(support).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // isShown is true only when the view and all its ancestors are visible, so this proves the
        // time sheet is the screen on display.
        assertTrue(activity.findViewById(R.id.timesheetDatePickerTv).isShown());
        screenshot(activity.getWindow().getDecorView(), "3-time-sheet");

        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Three parallel arrays: drawer item i must show the view shown[i], and its screenshot is
        // saved as names[i]. The last item returns to the time sheet to check that going back
        // works.
        int[] items = {R.id.action_report, R.id.action_settings, R.id.action_help, R.id.action_time_sheet};
        int[] shown = {R.id.rl_myovertime_report, R.id.switch_activate_timer, R.id.tv_version, R.id.timesheetDatePickerTv};
        String[] names = {"4-reports", "5-settings", "6-help", "7-time-sheet-again"};
        for (int i = 0; i < items.length; i++) {
            // Flag 0 performs the menu action as a tap would. The looper is idled so the screen
            // swap is done before the check.
            nav.getMenu().performIdentifierAction(items[i], 0);
            ShadowLooper.idleMainLooper();
            assertTrue(names[i], activity.findViewById(shown[i]).isShown());
            screenshot(activity.getWindow().getDecorView(), names[i]);
        }
    }

    private static void screenshot(View root, String name) throws Exception {
        // Pending layout and drawing run first, so the root has its final size.
        ShadowLooper.idleMainLooper();
        // createBitmap throws IllegalArgumentException for a zero width or height, so a root that
        // was never laid out fails the test here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the test's working directory. The numbered names keep the files
        // in the order the screens were visited.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
