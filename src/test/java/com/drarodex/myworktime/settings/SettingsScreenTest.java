/*
 * Works the Settings screen inside the main activity and checks each choice in three places:
 * PreferenceManager, the Settings widgets after coming back, and the screen that uses it. Every
 * test starts on Settings through the drawer. Later steps switch between screens with
 * AppLauncher.drawer. The other tests cover the timer service start and stop, the annual allowance
 * calculation written to an activity, the app language, and a background photo supplied by the
 * Photos provider below.
 */
package com.drarodex.myworktime.settings;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.drarodex.myworktime.settings.SetSteps.click;
import static com.drarodex.myworktime.settings.SetSteps.pickNumbers;
import static com.drarodex.myworktime.settings.SetSteps.pickRow;
import static com.drarodex.myworktime.settings.SetSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.notification.NotificationService;
import com.drarodex.myworktime.reports.myovertime.MyOvertimeActivity;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Settings screen (drawer item Settings): each setting is kept and read where the app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Set in openSettings before every test; prefs reads the same preferences the app writes.
     */
    private MainActivity main;
    private PreferenceManager prefs;

    @Before
    public void openSettings() throws Exception {
        main = AppLauncher.start();
        prefs = PreferenceManager.getInstance(main);
        AppLauncher.drawer(main, R.id.action_settings);
    }

    @Test
    public void settingsAreKeptAndUsedByTheTimeSheet() {
        // Each click flips a radio button or check box away from its current state. For example,
        // myTemplateCb is asserted unchecked later.
        click(main, R.id.hrs24Rb);
        click(main, R.id.total_value_format2Rb);
        click(main, R.id.ascendingRb);
        click(main, R.id.myTemplateCb);
        ((Spinner) main.findViewById(R.id.spinner_rounding_start)).setSelection(1);
        ((Spinner) main.findViewById(R.id.spinner_rounding_end)).setSelection(0);
        // Spinner selection listeners are posted, so the looper is drained before the next step.
        ShadowLooper.idleMainLooper();
        click(main, R.id.tv_time_interval_start);
        // The fourth row of the start interval list, which the assertions expect to be 15 minutes.
        // pickRow(4) for the end is expected to be 30.
        pickRow(3);
        press(BUTTON_POSITIVE);
        click(main, R.id.tv_time_interval_end);
        pickRow(4);
        press(BUTTON_POSITIVE);
        click(main, R.id.fastCheckInActivityTv);
        // The fast check-in list has no OK button here; the label is read after the pick so it can
        // be compared on the time sheet.
        pickRow(1);
        String fastActivity = text(R.id.fastCheckInActivityTv);
        click(main, R.id.hourRateInputTv);
        // 7 hours 30 minutes, which is 7 * 60 + 30 = 450, the value getFormulaDayRate must return.
        pickNumbers(7, 30);
        click(main, R.id.showReportCb);

        // Switching to the time sheet leaves Settings; the asserted values must already be stored
        // by then.
        AppLauncher.drawer(main, R.id.action_time_sheet);

        // 1 matches the 24-hour radio button; the ampm button in the next test is the other
        // choice.
        assertEquals(1, prefs.getTimeStyle());
        assertEquals(1, prefs.getTotalValueFormat());
        assertEquals(1, prefs.getSortOrder());
        assertFalse(prefs.isShowMyTemplateEnable());
        assertTrue(prefs.isShowDayTemplateEnable());
        assertEquals(1, prefs.getRoundingOptionStart());
        assertEquals(0, prefs.getRoundingOptionEnd());
        assertEquals(15, prefs.getTimeIntervalStart());
        assertEquals(30, prefs.getTimeIntervalEnd());
        assertEquals(450, prefs.getFormulaDayRate());
        assertFalse(prefs.isShowHourToDayReportEnable());
        // The widget checks run after the drawer switch, so they also show Settings kept its
        // state.
        assertTrue(checked(R.id.hrs24Rb) && checked(R.id.total_value_format2Rb) && checked(R.id.ascendingRb));
        assertFalse(checked(R.id.myTemplateCb) || checked(R.id.showReportCb));
        assertEquals("15 min", text(R.id.tv_time_interval_start));
        assertEquals(fastActivity, text(R.id.fastCheckInActivityTv));
        assertTrue(text(R.id.hourRateInputTv).startsWith("7:30"));

        // The time sheet: no my-template button; fast check-in with the chosen activity, its
        // start rounded down to 15 minutes and shown in 24 hours.
        assertEquals(View.GONE, main.findViewById(R.id.inserMyTemplateBtn).getVisibility());
        // The time is read before and after the click, so a quarter-hour boundary crossed during
        // the click still passes.
        String before = quarterNow();
        click(main, R.id.fastChecInBtn);
        String after = quarterNow();
        // The first page of the pager holds the sheet just created by fast check-in.
        View page = ((ViewPager) main.findViewById(R.id.timesheetPager)).getChildAt(0);
        String start = ((TextView) page.findViewById(R.id.startTv)).getText().toString();
        assertTrue(start, start.equals(before) || start.equals(after));
        assertEquals(fastActivity, ((TextView) page.findViewById(R.id.activityInputTv)).getText().toString());
    }

    @Test
    public void aDrawerSwitchAppliesTheTimeStyleAndTheShortcutsAtOnce() {
        // Each box at an index controls the button at the same index in buttons.
        int[] boxes = {R.id.dayTemplateCb, R.id.myTemplateCb, R.id.copyLastSheetCb, R.id.fastCheckInCb, R.id.myActivityCb};
        int[] buttons = {R.id.currentDayTemplateBtn, R.id.inserMyTemplateBtn, R.id.copyLastSheetBtn,
                R.id.fastChecInBtn, R.id.btn_my_activity_short_cut};
        DateTimeFormatter amPm = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        AppLauncher.drawer(main, R.id.action_time_sheet);
        click(main, R.id.fastChecInBtn);
        // The start is shown in 12-hour form at first, so it is parsed with a US "h:mm a" pattern.
        LocalTime start = LocalTime.parse(startText(), amPm);

        AppLauncher.drawer(main, R.id.action_settings);
        click(main, R.id.hrs24Rb);
        for (int box : boxes) {
            click(main, box);
        }
        AppLauncher.drawer(main, R.id.action_time_sheet);
        // LocalTime.toString gives "HH:mm" for a whole minute, so 2:05 PM must now read "14:05".
        assertEquals(start.toString(), startText());
        for (int button : buttons) {
            assertEquals(View.GONE, main.findViewById(button).getVisibility());
        }

        AppLauncher.drawer(main, R.id.action_settings);
        click(main, R.id.ampmRb);
        click(main, R.id.myTemplateCb);
        click(main, R.id.fastCheckInCb);
        AppLauncher.drawer(main, R.id.action_time_sheet);
        assertEquals(start.format(amPm), startText());
        for (int i = 0; i < buttons.length; i++) {
            // Only indexes 1 and 3 (my template and fast check-in) were clicked back on; the other
            // three stay hidden.
            assertEquals(i == 1 || i == 3 ? View.VISIBLE : View.GONE, main.findViewById(buttons[i]).getVisibility());
        }
        SetSteps.leaveAndReturn(main);   // the time sheet's receivers stay paired
    }

    @Test
    public void timerSwitchStartsAndStopsTheNotificationService() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Empties the queue of services started during launch, so the next getNextStartedService
        // is the timer's.
        while (app.getNextStartedService() != null) {
            // earlier starts
        }
        click(main, R.id.switch_activate_timer);
        assertTrue(prefs.isTimerEnabled());
        // Turning the switch on must both save the flag and start NotificationService; turning it
        // off must stop the service.
        assertEquals(NotificationService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        click(main, R.id.switch_activate_timer);
        assertFalse(prefs.isTimerEnabled());
        assertEquals(NotificationService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void annualAllowanceGoWritesTheActivityAndTheDayRateRecomputesIt() {
        click(main, R.id.tv_allowance_activity);
        // Picks the first activity as the target that Go writes the allowance to.
        pickRow(0);
        click(main, R.id.tv_allowance_output_type);
        SetSteps.dialog().findViewById(R.id.rb_allowance_hour).performClick();
        SetSteps.dialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(1, prefs.getAllowanceCalcOption());
        click(main, R.id.tv_allowance_input);
        // 40 hours is 2400 minutes. The test expects 5.00 days and 2400 minutes stored on the
        // chosen activity.
        pickNumbers(40, 0);
        click(main, R.id.btn_go);
        assertEquals("5.00", text(R.id.tv_allowance_output));
        OvertimeActivity stored = stored(prefs.getAllowanceActivityId());
        assertEquals(2400f, stored.getAllowance(), 0f);
        assertEquals(5f, stored.getAllowanceDays(), 0f);

        // With "apply to annual allowance" on, a new day rate of 10 h recomputes its days.
        click(main, R.id.applyToAnnualAllowanceCb);
        click(main, R.id.hourRateInputTv);
        pickNumbers(10, 0);
        // With the day rate at 10 hours (600 minutes), the stored allowance gives 2400 / 600 = 4
        // days.
        assertEquals(4f, stored(prefs.getAllowanceActivityId()).getAllowanceDays(), 0f);
    }

    @Test
    public void languageIsAppliedToTheAppsTextsAndItsOkLeavesTheTimeIntervalAlone() {
        // A cancelled interval choice must not be saved by the language dialog's OK.
        click(main, R.id.tv_time_interval_start);
        // Chooses a different interval and then cancels, so a later OK must keep the stored 1
        // minute.
        pickRow(4);
        press(BUTTON_NEGATIVE);
        click(main, R.id.appLanguageTv);
        pickRow(2);
        press(BUTTON_POSITIVE);
        // The language dialog's OK must not save the cancelled interval choice.
        assertEquals(1, prefs.getTimeIntervalStart());
        assertEquals("1 min", text(R.id.tv_time_interval_start));
        assertEquals("Deutsch", text(R.id.appLanguageTv));

        // Go applies the language: the preference, the resource locale, and a return to the time
        // sheet are all checked.
        click(main, R.id.btn_go_app_lang);
        assertEquals("de", prefs.getAppLanguage());
        assertEquals("de", main.getResources().getConfiguration().locale.getLanguage());
        assertTrue(main.findViewById(R.id.timesheetDatePickerTv).isShown());

        // The time sheet, Settings, the drawer and a report show the texts of the language chosen.
        String[][] languages = {{"2", "Meine Vorlagen", "Zeitformat", "Berichte", "Saldo im Zeitraum"},
                {"5", "Mis plantillas", "Formato de hora", "Informes", "Saldo del periodo"},
                {"1", "My templates", "Time style", "Reports", "Balance for the period"}};
        // Each row holds the list row to pick, then expected texts for the time sheet, Settings,
        // the drawer's report item and the my-overtime report.
        for (String[] language : languages) {
            // German (row 2) is already applied above, so only the later rows pick a language
            // again.
            if (!language[0].equals("2")) {
                AppLauncher.drawer(main, R.id.action_settings);
                click(main, R.id.appLanguageTv);
                pickRow(Integer.parseInt(language[0]));
                press(BUTTON_POSITIVE);
                click(main, R.id.btn_go_app_lang);
            }
            assertTrue(language[1], shows(main, language[1]));
            AppLauncher.drawer(main, R.id.action_settings);
            assertTrue(language[2], shows(main, language[2]));
            NavigationView drawer = main.findViewById(R.id.nav_view);
            assertEquals(language[3], drawer.getMenu().findItem(R.id.action_report).getTitle().toString());
            AppLauncher.drawer(main, R.id.action_report);
            click(main, R.id.rl_myovertime_report);
            // follow returns the report screen started by the click, which is searched for the
            // balance label.
            assertTrue(language[4], shows(AppLauncher.follow(main, MyOvertimeActivity.class), language[4]));
        }
    }

    /** Whether a view showing on the screen holds this text. */
    private static boolean shows(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Android's FIND_VIEWS_WITH_TEXT matches case-insensitively on contained text, so isShown
        // filters out views that exist but are not visible.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.stream().anyMatch(View::isShown);
    }

    @Test
    public void chosenPhotoBecomesTheBackgroundUntilDefaultIsChosen() throws Exception {
        // Registers the test gallery under the authority that the picked URI below uses.
        Robolectric.setupContentProvider(Photos.class, "set.photos");
        click(main, R.id.btn_choose_bg);
        // positiveBtn in the background dialog starts a chooser whose wrapped intent must be
        // GET_CONTENT.
        SetSteps.dialog().findViewById(R.id.positiveBtn).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the chooser a result pointing at the gallery's picture, as the system would after
        // a pick.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://set.photos/1")));
        // The result is handled around the resume, so leaving and returning lets the app copy the
        // picture before the checks.
        SetSteps.leaveAndReturn(main);   // back from the photo picker
        AppLauncher.drawer(main, R.id.action_time_sheet);

        // The chosen picture is kept as background.png in the app's file directory.
        assertTrue(new File(FileUtil.fileDir() + "background.png").exists());
        assertFalse(prefs.isDefaultBackground());
        // Both the Settings root and the time sheet root must carry the picture as a bitmap.
        assertTrue(rootOf(R.id.switch_activate_timer).getBackground() instanceof BitmapDrawable);
        assertTrue(rootOf(R.id.timesheetDatePickerTv).getBackground() instanceof BitmapDrawable);

        AppLauncher.drawer(main, R.id.action_settings);
        click(main, R.id.btn_choose_bg);
        // defaultBtn switches back; Settings loses its background at once, and the time sheet
        // after the drawer switch.
        SetSteps.dialog().findViewById(R.id.defaultBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.isDefaultBackground());
        assertNull(rootOf(R.id.switch_activate_timer).getBackground());
        AppLauncher.drawer(main, R.id.action_time_sheet);
        assertNull(rootOf(R.id.timesheetDatePickerTv).getBackground());
    }

    /** The start time on the time sheet's first page. */
    private String startText() {
        // Only the pager's first child is read, which holds the sheet made by the fast check-in.
        View page = ((ViewPager) main.findViewById(R.id.timesheetPager)).getChildAt(0);
        return ((TextView) page.findViewById(R.id.startTv)).getText().toString();
    }

    /** The time now rounded down to 15 minutes, in 24 hours. */
    private static String quarterNow() {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight are floored to a multiple of 15. For example, 9:37 is 577
        // minutes, 577 / 15 * 15 = 570, which is 9:30.
        return Util.getTimeString((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) / 15 * 15);
    }

    /** The screen root (rootlinear) holding the given view. */
    private View rootOf(int id) {
        View v = main.findViewById(id);
        // Walks up the parents; the view must sit under a rootlinear view, or the walk runs past
        // the view tree.
        while (v.getId() != R.id.rootlinear) {
            v = (View) v.getParent();
        }
        return v;
    }

    private OvertimeActivity stored(int id) {
        // A short-lived connection per lookup, so values written by the screen under test are read
        // fresh.
        DataBase db = new DataBase(main);
        db.open();
        OvertimeActivity activity = db.getActivity(id);
        db.close();
        return activity;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) main.findViewById(id)).isChecked();
    }

    /** A photo gallery holding one small picture. */
    public static class Photos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers every query with one row holding 90 in the first of the requested columns.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{90});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open writes a new 40 by 30 pixel PNG to a temporary file and returns it
                // read-only.
                File file = File.createTempFile("photo", ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                // Checked exceptions are rethrown unchecked, because openFile here declares none.
                throw new RuntimeException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a PNG, whatever its path.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
