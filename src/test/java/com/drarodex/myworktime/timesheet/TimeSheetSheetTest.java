/*
 * Exercises one sheet's fields (flat hours, a typed amount, a comment finished by speech input,
 * the activity settings link) and the home screen's check-in shortcuts. Work runs through
 * MainActivity and the Home helpers. Robolectric shadows stand in for the permission grant, the
 * speech recognizer, toasts and started activities. setUp makes both ends round on 15-minute
 * intervals, so the tests can check stored start and end times against rounded(15, …) and
 * multiples of 15.
 */
package com.drarodex.myworktime.timesheet;

import static com.drarodex.myworktime.timesheet.Home.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.settings.EditOvertimeActActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Vector;

/** A sheet's fields and the check-in shortcuts of the home screen. */
@RunWith(RobolectricTestRunner.class)
public class TimeSheetSheetTest {

    @Before
    public void setUp() throws Exception {
        // Every test here relies on start and end times falling on quarter hours.
        prefs().setSettingsIntervalStart(15);
        prefs().setRoundingOptionStart(1);
        prefs().setSettingsIntervalEnd(15);
        prefs().setRoundingOptionEnd(0);
    }

    /** Wide enough that the activity settings button shows (it hides at 480 px and less). */
    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    public void flatHoursAmountSpokenCommentAndActivitySettingsOfASheet() throws Exception {
        MainActivity main = start();
        tap(main, R.id.addTimeSheetBtn);
        tap(page(main, 0), R.id.activityInputTv);
        pickFromList(main, "ActivityList", main.getString(R.string.DEFAULT_ACTIVITY_COMPANY_HOLIDAY));
        // A flat-hours sheet counts its 7:30 straight into the day total, with no start or end.
        tap(page(main, 0), R.id.flatHoursTv);
        pickNumbers(7, 30);
        assertEquals("7:30", text(main, R.id.timesheetTotalTv));

        tap(main, R.id.addTimeSheetBtn);
        tap(page(main, 1), R.id.activityInputTv);
        pickFromList(main, "ActivityList", main.getString(R.string.DEFAULT_ACTIVITY_WORK_INCL_HOURLY_PAY));
        tap(page(main, 1), R.id.startTv);
        // The paid sheet gets only a start; its amount is typed into the field directly, which
        // later reads back as a manual amount.
        pickTime(9, 0);
        ((EditText) page(main, 1).findViewById(R.id.amountTv)).setText("125.5");

        tap(page(main, 1), R.id.commentBtn);
        DialogFragment comment = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(main.getString(R.string.ACTIVITY_REPORT_HEADER_COMMENTS));
        ((EditText) comment.getDialog().findViewById(R.id.commentEt)).setText("late");
        // The mic first asks for RECORD_AUDIO. The test grants it on the shadow application and
        // passes the grant to the activity by calling onRequestPermissionsResult itself, after
        // which a speech recognizer is started.
        comment.getDialog().findViewById(R.id.btn_mic).performClick();
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(recognizer).getLastRecognizerIntent().getAction());
        Bundle heard = new Bundle();
        ArrayList<String> words = new ArrayList<>();
        words.add("night shift");
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, words);
        // The recognized words are added after the typed text, so the stored comment becomes "late
        // night shift". trim() keeps the assert from depending on surrounding spaces.
        shadowOf(recognizer).triggerOnResults(heard);
        idle();
        comment.getDialog().findViewById(R.id.commentDoneBtn).performClick();
        idle();
        // Stepping to the next day and back saves the day, so the stored sheet carries the comment
        // and amount.
        tap(main, R.id.timesheetNxtBtn);
        tap(main, R.id.timesheetPrevBtn);
        // Index 1 is the second sheet added, the hourly-pay one.
        TimeSheet paid = sheets(today()).get(1);
        assertEquals("late night shift", paid.getComments().trim());
        assertEquals(125.5f, paid.getAmount(), 0.001f);
        assertTrue(paid.isAmountManual());

        // The settings button starts EditOvertimeActActivity and passes the sheet's activity as a
        // parcelable under the key read below.
        tap(page(main, 1), R.id.btn_activity_settings);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditOvertimeActActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(main.getString(R.string.DEFAULT_ACTIVITY_WORK_INCL_HOURLY_PAY),
                ((OvertimeActivity) edit.getParcelableExtra("DefineOvertimeActivityAddActivity_key")).getTitle());
    }

    /** Pickers and lists open when the screen is re-created: the time picker comes back, the lists close. */
    @Test
    public void openPickersAndListsOutliveTheScreenBeingRecreated() throws Exception {
        MainActivity main = start();
        tap(main, R.id.addTimeSheetBtn);
        // Opens the time picker, then the activity list, then the template list, before the screen
        // is re-created.
        tap(page(main, 0), R.id.startTv);
        tap(page(main, 0), R.id.activityInputTv);
        tap(main, R.id.inserMyTemplateBtn);
        // The controller kept in AppLauncher re-creates the activity; main now refers to the new
        // instance.
        main = AppLauncher.mainController.recreate().get();
        idle();
        // After re-creation the list fragment is gone, while the time picker is back and
        // confirming it dismisses it.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ActivityList"));
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("timePicker");
        ((TimePickerDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("timePicker"));
    }

    @Test
    public void myActivityFastCheckInAndNextStartSheetsAtTheRoundedTime() throws Exception {
        MainActivity main = start();
        String atWork = main.getString(R.string.DEFAULT_ACTIVITY_AT_WORK);
        // Read before the tap, so the sheet's start can only be equal or later.
        int in = rounded(15, true);
        // The my-activity shortcut creates a sheet for the chosen activity that starts at the
        // rounded current time.
        tap(main, R.id.btn_my_activity_short_cut);
        pickFromList(main, "ActivityList", main.getString(R.string.DEFAULT_ACTIVITY_WORK_FROM_HOME));
        Vector<TimeSheet> day = sheets(today());
        assertEquals(1, day.size());
        assertEquals(main.getString(R.string.DEFAULT_ACTIVITY_WORK_FROM_HOME), text(page(main, 0), R.id.activityInputTv));
        assertTrue(day.get(0).getStartTime() >= in && day.get(0).getStartTime() % 15 == 0);
        tap(main, R.id.removeTimeSheetbtn);
        // Removing the only sheet brings back the button row.
        assertEquals(View.VISIBLE, main.findViewById(R.id.timesheetBtnLinear).getVisibility());

        int fastCheckIn = prefs().getFastCheckInActivityId();
        // With the fast check-in activity set to -1, the button only shows the warning toast and
        // adds no sheet. The stored id is restored afterwards.
        prefs().setFastCheckInActivity(-1);
        tap(main, R.id.fastChecInBtn);
        assertEquals(main.getString(R.string.null_fast_check_in_waring), ShadowToast.getTextOfLatestToast());
        assertEquals("0/0", text(main, R.id.pagerNumberTv));
        prefs().setFastCheckInActivity(fastCheckIn);

        // Lower bound for the check-in time stored for the widget.
        long before = System.currentTimeMillis();
        tap(main, R.id.fastChecInBtn);
        assertEquals("1/1", text(main, R.id.pagerNumberTv));
        assertEquals(atWork, text(page(main, 0), R.id.activityInputTv));
        assertEquals(sheets(today()).get(0).getId(), prefs().getCheckedInId());   // stored at once
        assertTrue(prefs().getWidgetCheckInTime() >= before);

        // Next closes the open sheet at a rounded end and opens a second one with end -1. The
        // checked-in id moves to the new sheet.
        tap(page(main, 0), R.id.nextTv);
        assertEquals("2/2", text(main, R.id.pagerNumberTv));
        day = sheets(today());
        assertEquals(2, day.size());
        assertTrue(day.get(0).getEndTime() > day.get(0).getStartTime() && day.get(0).getEndTime() % 15 == 0);
        assertEquals(-1, day.get(1).getEndTime());
        assertEquals(day.get(1).getId(), prefs().getCheckedInId());
    }
}
