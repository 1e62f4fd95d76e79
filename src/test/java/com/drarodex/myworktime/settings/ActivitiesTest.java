/*
 * Drives the activity list screen and its editor end to end, then checks the results against the
 * database. Each test starts from the launched main screen, opens Settings through the drawer and
 * follows the activities button to the list screen. Edits are saved by pausing and resuming a
 * screen with SetSteps.leaveAndReturn. The saved rows are then read back through
 * DataBase.getAllEnabledActivity. A second test turns on all four report formats, taps the mail
 * button and checks the shared files on disk: CSV, HTML, PDF (with PdfDocumentShadow) and XLS
 * (read with jxl).
 */
package com.drarodex.myworktime.settings;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.drarodex.myworktime.settings.SetSteps.click;
import static com.drarodex.myworktime.settings.SetSteps.pickNumbers;
import static com.drarodex.myworktime.settings.SetSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.reports.PdfDocumentShadow;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Activities (Settings > Activities) and the activity editor: add, edit every field, duplicate,
 * reorder, remove, and the activity list mailed as CSV, HTML, PDF and XLS.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /**
     * Set fresh before every test by openActivities; the helpers below read the list screen's
     * adapter and the database through these two fields.
     */
    private MainActivity main;
    private OvertimeActListActivity list;

    /**
     * Order matters: the drawer must open Settings before the activities button exists, and follow
     * returns the list screen that the click started.
     */
    @Before
    public void openActivities() throws Exception {
        main = AppLauncher.start();
        AppLauncher.drawer(main, R.id.action_settings);
        click(main, R.id.btn_define_activities);
        list = AppLauncher.follow(main, OvertimeActListActivity.class);
    }

    @Test
    public void activitiesAreAddedEditedDuplicatedReorderedAndRemoved() {
        // Baseline count, since the app already holds activities before the test adds any.
        int n = titles(list).size();
        // A new activity left without a name stays as an activity without a name.
        click(list, R.id.activityListAddABtn);
        EditOvertimeActActivity editor = AppLauncher.follow(list, EditOvertimeActActivity.class);
        // Pausing the editor and then the list is what saves the unnamed activity. Without it the
        // count below would stay at n.
        SetSteps.leaveAndReturn(editor);
        SetSteps.leaveAndReturn(list);
        assertEquals(n + 1, titles(list).size());
        assertTrue(titles(list).contains(""));

        click(list, R.id.activityListAddABtn);
        editor = AppLauncher.follow(list, EditOvertimeActActivity.class);
        ((EditText) editor.findViewById(R.id.activityNameEditText)).setText("Site visit");
        click(editor, R.id.activityOffsetNotCountRadioBtn);
        click(editor, R.id.activityFlatTimeSwitch);
        click(editor, R.id.activityOffsetDeafultHoursRadioBtn);
        click(editor, R.id.activityOffsetDeafultHourTextView);
        // The hour and minute wheels are set to 7 and 30 for the default hours field, then
        // confirmed with OK.
        pickNumbers(7, 30);
        click(editor, R.id.allowanceBankEditText);
        // 16 hours and 0 minutes, which is 16 * 60 = 960 minutes, matching the getAllowance
        // assertion below.
        pickNumbers(16, 0);
        click(editor, R.id.showAmountSwitch);
        ((EditText) editor.findViewById(R.id.amountEt)).setText("25");
        click(editor, R.id.amountStyleTv);
        // Both lookups go through SetSteps.dialog(), which idles the looper first, so the amount
        // style dialog opened by the click is the one found.
        SetSteps.dialog().findViewById(R.id.rb_hourly).performClick();
        SetSteps.dialog().findViewById(R.id.btn_ok).performClick();
        click(editor, R.id.reducerSwitch);
        // Leaving and returning twice; the stored values are read only after both cycles.
        SetSteps.leaveAndReturn(editor);
        SetSteps.leaveAndReturn(editor);

        // Reads the database rather than the screen, and fails if no enabled activity, or more
        // than one, carries the title.
        OvertimeActivity site = onlyEnabled("Site visit");
        assertFalse(site.isEstimateMode());
        assertTrue(site.isFlatMode() && site.isUserDefault() && site.isShowAmount() && site.isOvertimeReduce());
        assertEquals(960f, site.getAllowance(), 0f);
        assertEquals(2f, site.getAllowanceDays(), 0f);
        assertEquals(25f, site.getAmount(), 0f);
        assertEquals(OvertimeActivity.AmountStyle.HOURLY, site.getAmountStyle());

        // Edited once more from the list: no flat time, a 45 minute break, own account, x1.25.
        SetSteps.leaveAndReturn(list);
        // Looks up the row's position by title, because the list already held other activities
        // before the test added its two.
        int at = titles(list).indexOf("Site visit");
        // row scrolls the list so the position is laid out, then the click goes to the row's text
        // view, which opens the editor.
        SetSteps.row(rows(), at).findViewById(R.id.text).performClick();
        editor = AppLauncher.follow(list, EditOvertimeActActivity.class);
        // Clicking the flat time switch again turns flat mode off. The first assertion below
        // checks exactly that.
        click(editor, R.id.activityFlatTimeSwitch);
        click(editor, R.id.activityBreakFlatHrsSwitch);
        click(editor, R.id.tv_default_break);
        pickNumbers(0, 45);
        click(editor, R.id.activityOwnAccountSwitch);
        click(editor, R.id.tv_hourly_rate);
        pickNumbers(1, 50);
        click(editor, R.id.tv_hourly_rate);   // reopened, OK without a change keeps 1.05
        press(BUTTON_POSITIVE);
        SetSteps.leaveAndReturn(editor);
        SetSteps.leaveAndReturn(editor);
        site = onlyEnabled("Site visit");
        assertFalse(site.isFlatMode() || site.isOvertimeReduce() || site.isEstimateMode());
        assertTrue(site.isBreakFlatHours() && site.isOwnAccount());
        assertEquals(45, site.getBreakDefault());
        // A small tolerance is used because the rate is a float.
        assertEquals(1.05f, site.getHourlyRate(), 0.0001f);

        // Duplicate (its allowance is pointed out), move the copy above it, remove the nameless one.
        SetSteps.leaveAndReturn(list);
        at = titles(list).indexOf("Site visit");
        // The row's click_add view duplicates the activity; the positive press answers the dialog
        // about the allowance.
        SetSteps.row(rows(), at).findViewById(R.id.click_add).performClick();
        press(BUTTON_POSITIVE);
        // The copy is expected to be named with a " (2)" suffix and to appear below the original.
        int copyAt = titles(list).indexOf("Site visit (2)");
        assertTrue(copyAt > at);
        // Scrolls so the row just above the original is the first shown, keeping both rows on
        // screen for the drag. Math.max keeps the position from going below 0 when the original is
        // first.
        SetSteps.row(rows(), Math.max(0, at - 1));
        // Drags the copy onto the original's position, so the copy should end up directly above
        // it.
        SetSteps.drag(rows(), copyAt, at);
        // Swipes the unnamed activity added at the start of the test; the positive press confirms
        // removal.
        SetSteps.swipe(rows(), titles(list).indexOf(""));
        press(BUTTON_POSITIVE);
        SetSteps.leaveAndReturn(list);
        // The order is checked in the database. For example, if "Site visit" is stored at index 5,
        // the copy must be at index 4.
        List<String> stored = storedTitles();
        assertFalse(stored.contains(""));
        assertEquals(stored.indexOf("Site visit") - 1, stored.indexOf("Site visit (2)"));
    }

    @Test
    @Config(shadows = PdfDocumentShadow.class)
    public void activityListIsMailedAsCsvHtmlPdfAndXls() throws Exception {
        // All four format flags are set to true, so the mail carries four attachments.
        PreferenceManager.getInstance(list).setDropboxReportEnabledFormat(true, true, true, true);
        List<String> titles = titles(list);
        click(list, R.id.emailBtn);
        // Polls until an activity start is recorded, since the mail is not necessarily started by
        // the time the click returns.
        AppLauncher.waitFor("the mail was started", () -> shadowOf(list).peekNextStartedActivity() != null);
        Intent mail = shadowOf(list).getNextStartedActivity();
        // The started intent wraps the real SEND_MULTIPLE intent in EXTRA_INTENT.
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.SEND_MULTIPLE", send.getAction());
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<>();
        for (Uri uri : files) {
            // Every attachment must be a URI of the app's own provider authority, not a plain file
            // path.
            assertEquals("com.drarodex.myworktime.provider", uri.getAuthority());
            names.add(uri.getLastPathSegment());
        }
        // Order is part of the check: PDF first, then CSV, HTML and XLS.
        assertEquals(List.of("ActivityList.pdf", "ActivityList.csv", "ActivityList.html", "ActivityList.xls"), names);

        String csv = FileUtil.getStringFromFile(new File(FileUtil.fileDir() + "ActivityList.csv"));
        // Titles appear in the CSV in double quotes followed by a comma. Only the first and last
        // titles are checked.
        assertTrue(csv.contains("\"" + titles.get(0) + "\",") && csv.contains("\"" + titles.get(titles.size() - 1) + "\","));
        assertTrue(FileUtil.getStringFromFile(new File(FileUtil.fileDir() + "ActivityList.html")).contains(titles.get(1)));
        assertTrue(new File(FileUtil.fileDir() + "ActivityList.pdf").length() > 0);
        // XLS: column header in row 2, the activities from row 3.
        Sheet sheet = Workbook.getWorkbook(new File(FileUtil.fileDir() + "ActivityList.xls")).getSheet(0);
        // jxl's getCell takes column, then row, both counted from 0, so (0, 2) is column A of the
        // third row.
        assertEquals(list.getString(R.string.ACTIVITY_DETAIL_TITLE), sheet.getCell(0, 2).getContents());
        assertEquals(list.getString(R.string.overtime_reducer), sheet.getCell(12, 2).getContents());
        assertEquals(titles.get(0), sheet.getCell(0, 3).getContents());
        // Three rows come before the activities, so a list of 4 titles gives 7 rows.
        assertEquals(titles.size() + 3, sheet.getRows());
    }

    /**
     * The list screen's ListView, re-read on each call so drag and swipe act on the current views.
     */
    private ListView rows() {
        return list.findViewById(R.id.activityList);
    }

    /**
     * Titles come from the adapter in display order, including rows that are not laid out on
     * screen.
     */
    private List<String> titles(OvertimeActListActivity activity) {
        ListView rows = activity.findViewById(R.id.activityList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            titles.add(((OvertimeActivity) rows.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Titles in the order the database returns the enabled activities, used to check the order
     * after the drag.
     */
    private List<String> storedTitles() {
        List<String> titles = new ArrayList<>();
        for (OvertimeActivity a : enabled()) {
            titles.add(a.getTitle());
        }
        return titles;
    }

    /** The one enabled activity of that name. */
    private OvertimeActivity onlyEnabled(String title) {
        // The assertion inside the loop fails on a second match, so duplicate titles are reported
        // instead of silently taking the last one.
        OvertimeActivity found = null;
        for (OvertimeActivity a : enabled()) {
            if (a.getTitle().equals(title)) {
                assertEquals("one enabled " + title, null, found);
                found = a;
            }
        }
        assertNotNull(found);
        return found;
    }

    private List<OvertimeActivity> enabled() {
        // Each call opens its own connection and closes it before returning; the list is already
        // read by then.
        DataBase db = new DataBase(list);
        db.open();
        List<OvertimeActivity> all = db.getAllEnabledActivity();
        db.close();
        return all;
    }
}
