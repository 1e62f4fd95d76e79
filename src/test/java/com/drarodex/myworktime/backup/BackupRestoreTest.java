/*
 * Tests the backup paths end to end. A backup is written and restored through the backup screen,
 * and a backup file opened from outside is imported by MainActivity. Damaged or foreign files must
 * leave the data untouched, and a purchase prompt guards backup and restore. Each test compares
 * describe() strings taken before and after, so equal strings mean the stored data came back
 * intact. AppLauncher.waitFor covers the listing, restore and import, which run in the background.
 */
package com.drarodex.myworktime.backup;

import static com.drarodex.myworktime.backup.BakSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.help.PurchaseActivity;
import com.drarodex.myworktime.settings.DataBackupUtil;
import com.drarodex.myworktime.settings.DropBox;
import com.drarodex.myworktime.utils.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.TimeZone;

/**
 * Backup to the device and restore from it on the backup screen (Settings → Backup / restore),
 * and opening a backup file with the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * The JVM's default zone when the class was created. tearDown puts it back because setDefault
     * changes the zone for every later test in the same JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void aLocalBackupRestoresEverythingAsItWasEastOfGmt() throws Exception {
        // Tokyo is ahead of GMT, so for part of each day the local date and the GMT date differ.
        // That is where day keys could shift during a round trip.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Data is recorded before the app starts, so the launch and the backup find it already
        // stored.
        recordData();
        String recorded = describe();
        MainActivity main = AppLauncher.start();
        // Without this purchase the create button only offers the purchase, as the last test
        // shows.
        prefs().setPurchaseItem3_CLOUD(true);
        DropBox screen = openBackupScreen(main);
        // The local destination sends the backup to the device folder instead of Dropbox.
        screen.findViewById(R.id.rb_destination_local).performClick();

        clickLabel(screen, R.string.lt_set_create_backup);
        confirm(screen, R.string.dropbox_back_confirmation_msg);
        // The last-backup label leaves "never" only once a backup has been written.
        assertNotEquals(screen.getString(R.string.never), ((TextView) screen.findViewById(R.id.backupDateTv)).getText().toString());

        changeData();
        // Ensures changeData really changed describe(); otherwise the final equality would prove
        // nothing.
        assertNotEquals(recorded, describe());
        screen.findViewById(R.id.btn_list_restore_local_folder).performClick();
        ListView list = listDialog();
        // The listing runs in the background, so the test waits until exactly one backup appears.
        AppLauncher.waitFor("the backup is listed", () -> list.getAdapter().getCount() == 1);
        pickRow(list, 0);
        // The toast marks the end of the restore, so its text is checked only after it appears.
        AppLauncher.waitFor("the restore ends", () -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.data_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(recorded, describe());
    }

    @Test
    public void openingABackupWithTheAppImportsItAndReloadsTheHomeScreen() throws Exception {
        recordData();
        String recorded = describe();
        // The name follows the app's own backup naming, and the content is a full backup of the
        // recorded data.
        File backup = writeBackup("MyWorktime_Backup_2026-12-14_02.32.59_PM.mwtad",
                new DataBackupUtil(MyOvertimeApplication.get()).createDataString());
        // Changed after the backup file was written, so only a successful import can bring back
        // the recorded state.
        changeData();

        // The manifest's filter takes the app's own backup names, with the dots of their time.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(backup), "application/octet-stream");
        // Both a file URI and a content URI whose name has extra dots in its time part must
        // resolve to MainActivity.
        Intent content = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(
                "content://files/MyWorktime_Backup_2026-12-14_02.32.59_p._m..mwtad"), "application/octet-stream");
        for (Intent intent : new Intent[]{view, content}) {
            ResolveInfo found = MyOvertimeApplication.get().getPackageManager().resolveActivity(intent, 0);
            assertEquals(MainActivity.class.getName(), found.activityInfo.name);
        }
        // Only the file URI intent is launched; the content one is only resolved.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        AppLauncher.waitFor("the home screen shows today's sheet again",
                () -> "1/1".equals(((TextView) opened.findViewById(R.id.pagerNumberTv)).getText().toString()));
        assertEquals(recorded, describe());
    }

    @Test
    public void aBrokenOrForeignFileRestoresNothing() throws Exception {
        recordData();
        String recorded = describe();
        String whole = new DataBackupUtil(MyOvertimeApplication.get()).createDataString();
        // The first half of a valid backup string, so parsing fails.
        File broken = writeBackup("broken.mwtad", whole.substring(0, whole.length() / 2));
        // Valid content under a foreign extension.
        File notes = writeBackup("notes.txt", whole);

        prefs().setPurchaseItem3_CLOUD(true);
        DropBox screen = openBackupScreen(AppLauncher.start());
        screen.findViewById(R.id.btn_list_restore_local_folder).performClick();
        ListView list = listDialog();
        // Only broken.mwtad is listed, since notes.txt is left out by its extension, so the count
        // is 1.
        AppLauncher.waitFor("the broken backup is listed", () -> list.getAdapter().getCount() == 1);
        pickRow(list, 0);
        AppLauncher.waitFor("the restore ends", () -> ShadowToast.getLatestToast() != null);
        // The failed parse leaves the data as recorded, which the next line checks.
        assertEquals(screen.getString(R.string.parsing_error), ShadowToast.getTextOfLatestToast());
        assertEquals(recorded, describe());
        // Changed since the restore's safety copy, so the import must put back its own copy.
        changeData();
        String changed = describe();

        // The .txt file is refused before any import, with a message that must be confirmed.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes))).setup().get();
        confirm(opened, R.string.invalid_file_msg);
        // Confirming the invalid-file message closes the activity.
        assertTrue(opened.isFinishing());

        // Clears earlier toasts, so the wait below sees only the one from the import.
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken))).setup();
        AppLauncher.waitFor("the import ends", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Parsing error!", ShadowToast.getTextOfLatestToast());
        // The data stays as changed rather than as recorded: the failed import neither took the
        // broken file nor fell back to an older copy.
        assertEquals(changed, describe());
    }

    @Test
    public void withoutTheCloudPurchaseBackupAndRestoreOfferThePurchase() throws Exception {
        // No purchase is set here, so every backup action must lead to the offer.
        DropBox screen = openBackupScreen(AppLauncher.start());
        screen.findViewById(R.id.rb_destination_local).performClick();
        clickLabel(screen, R.string.lt_set_create_backup);
        // On this prompt the negative button leads to PurchaseActivity, which follow then asserts.
        alert(screen.getString(R.string.PRODUCT_INAPP_MESSAGE3)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        AppLauncher.follow(screen, PurchaseActivity.class);
        screen.findViewById(R.id.btn_list_restore_local_folder).performClick();
        // The positive button closes the prompt without starting anything; the assertNull below
        // covers this together with the Dropbox link.
        alert(screen.getString(R.string.PRODUCT_INAPP_MESSAGE3)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.linkDropBotBtn).performClick();
        assertNotNull(alert(screen.getString(R.string.PRODUCT_INAPP_MESSAGE3)));
        // follow has already taken the purchase intent, so null means neither the positive button
        // nor the link click started an activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // No .mwtad file in the folder shows that the refused backup wrote nothing.
        assertEquals(0, new File(FileUtil.fileDir()).list((dir, name) -> name.endsWith(".mwtad")).length);
    }
}
