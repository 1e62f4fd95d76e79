/*
 * Drives the template screens end to end under Robolectric. It goes from the main screen into the
 * template list and creates and edits templates in the details screen. It then checks the list
 * adapter and the database separately, and finally applies a template on the time sheet. The row
 * count n, taken before anything is added, anchors every later index, so the checks hold whatever
 * templates already exist. The helpers read names either from the adapter (what shows) or from
 * DataBase (what was saved), and clickOnPage reaches views through the pager page that is showing.
 */
package com.drarodex.myworktime.settings;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.drarodex.myworktime.settings.SetSteps.click;
import static com.drarodex.myworktime.settings.SetSteps.pickRow;
import static com.drarodex.myworktime.settings.SetSteps.pickTime;
import static com.drarodex.myworktime.settings.SetSteps.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.MyTemplate;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * My templates (Settings > My templates) and a template's details: add, open, rename, daily
 * parameters, duplicate, reorder, remove, and a template put on the time sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

    @Test
    public void templatesAreAddedEditedDuplicatedReorderedRemovedAndUsed() throws Exception {
        MainActivity main = AppLauncher.start();
        AppLauncher.drawer(main, R.id.action_settings);
        click(main, R.id.btn_my_templates);
        MyTemplatesActivity list = AppLauncher.follow(main, MyTemplatesActivity.class);
        ListView rows = list.findViewById(R.id.templateList);
        // New templates are expected at n and n + 1, so every check slices from n instead of using
        // absolute positions.
        int n = rows.getCount();

        // Add "Early": one sheet 07:00 - 15:00, its bonus kept off the balance.
        SetSteps.clickLabel(list, R.string.lt_set_add);
        TemplateDetailsActivity details = AppLauncher.follow(list, TemplateDetailsActivity.class);
        ((EditText) details.findViewById(R.id.templateNameEt)).setText("Early");
        SetSteps.clickLabel(details, R.string.lt_scr_add_sheet);
        clickOnPage(details, R.id.activityInputTv);
        pickRow(0);
        clickOnPage(details, R.id.startTv);
        pickTime(7, 0);
        clickOnPage(details, R.id.endTv);
        pickTime(15, 0);
        click(details, R.id.btn_daily_parameter);
        SetSteps.dialog().findViewById(R.id.dpAddToBalanceCb).performClick();
        press(BUTTON_POSITIVE);
        SetSteps.leaveAndReturn(details);
        SetSteps.leaveAndReturn(list);
        // Add "Late" without sheets.
        SetSteps.clickLabel(list, R.string.lt_set_add);
        details = AppLauncher.follow(list, TemplateDetailsActivity.class);
        ((EditText) details.findViewById(R.id.templateNameEt)).setText("Late");
        SetSteps.leaveAndReturn(details);
        SetSteps.leaveAndReturn(list);
        // Both new templates are appended after the existing rows, in the order they were created.
        assertEquals(List.of("Early", "Late"), names(list).subList(n, n + 2));

        // Open "Early" and rename it.
        SetSteps.row(rows, n).findViewById(R.id.text).performClick();
        details = AppLauncher.follow(list, TemplateDetailsActivity.class);
        // "1/1" shows that the single 07:00 - 15:00 sheet of "Early" came back when the template
        // was reopened.
        assertEquals("1/1", text(details, R.id.pagerNumberTv));
        // A second sheet, swiped to after stepping back: remove takes the page that shows.
        SetSteps.clickLabel(details, R.string.lt_scr_add_sheet);
        SetSteps.clickLabel(details, R.string.lt_scr_previous);
        ((ViewPager) details.findViewById(R.id.templatePager)).setCurrentItem(1);
        click(details, R.id.removeTimeSheetbtn);
        assertEquals("1/1", text(details, R.id.pagerNumberTv));
        ((EditText) details.findViewById(R.id.templateNameEt)).setText("Early shift");
        SetSteps.leaveAndReturn(details);
        SetSteps.leaveAndReturn(list);

        // Duplicate it, move the copy above it, remove "Late".
        SetSteps.row(rows, n).findViewById(R.id.click_add).performClick();
        // The copy's position is looked up, not assumed. The next check confirms that the original
        // stayed at n.
        int copyAt = names(list).indexOf("Early shift (2)");
        assertEquals("Early shift", names(list).get(n));
        SetSteps.row(rows, n);
        // Dragging the copy to n shifts "Early shift" to n + 1 and "Late" to n + 2, which is why
        // the swipe targets n + 2.
        SetSteps.drag(rows, copyAt, n);
        assertEquals(List.of("Early shift (2)", "Early shift", "Late"), names(list).subList(n, n + 3));
        SetSteps.swipe(rows, n + 2);
        press(BUTTON_POSITIVE);
        SetSteps.leaveAndReturn(list);
        List<String> stored = storedNames(list);
        // Reading through DataBase here checks that the new order and the removal were saved, and
        // that nothing follows the two rows.
        assertEquals(List.of("Early shift (2)", "Early shift"), stored.subList(n, stored.size()));

        DataBase db = new DataBase(list);
        db.open();
        // Index n of getAllTemplates is the copy, because the stored order was just shown to match
        // the list.
        Schedule copy = db.getSchedule(db.getAllTemplates().get(n).getScheduleId());
        // The copy carries exactly one sheet, so the removed second sheet was not duplicated.
        assertEquals(1, db.getAllTimeSheet(copy).size());
        Schedule original = db.getSchedule(db.getAllTemplates().get(n + 1).getScheduleId());
        // The single click on the daily-parameter checkbox is expected to leave add-to-balance off
        // on the original.
        assertFalse(original.getWorkingDayItem().shouldAddToBalance());
        db.close();

        // The time sheet's my-template button puts the copy's sheet on today.
        AppLauncher.drawer(main, R.id.action_time_sheet);
        click(main, R.id.inserMyTemplateBtn);
        // Row n of the template dialog is taken to be the copy, the same position it has in the
        // stored list.
        pickRow(n);
        assertEquals("1/1", text(main, R.id.pagerNumberTv));
        View page = ((ViewPager) main.findViewById(R.id.timesheetPager)).getChildAt(0);
        // The expected text is built with Util from 420 minutes, so the check follows the app's
        // 12-hour formatting.
        assertEquals(Util.getTimeStringIn12HourFormat(7 * 60), ((TextView) page.findViewById(R.id.startTv)).getText().toString());
    }

    /**
     * Reads names from the adapter, so the result is what the list currently shows, saved or not.
     */
    private static List<String> names(MyTemplatesActivity activity) {
        ListView rows = activity.findViewById(R.id.templateList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(((MyTemplate) rows.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static List<String> storedNames(Activity activity) {
        DataBase db = new DataBase(activity);
        db.open();
        List<String> names = new ArrayList<>();
        for (MyTemplate t : db.getAllTemplates()) {
            names.add(t.getName());
        }
        db.close();
        return names;
    }

    /**
     * Every sheet page carries the same view ids. Going through the current pager page makes sure
     * the click lands on the sheet that shows.
     */
    private static void clickOnPage(Activity activity, int id) {
        ViewPager pager = activity.findViewById(R.id.templatePager);
        SetSteps.page(pager, pager.getCurrentItem()).findViewById(id).performClick();
        SetSteps.dialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
