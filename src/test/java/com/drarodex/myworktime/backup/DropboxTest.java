/*
 * Tests of Dropbox on the backup screen against a local HTTPS server that stores files in a
 * temporary folder. setUp starts the server, makes the JVM trust its key store, and writes its
 * host into the app's Dropbox preferences. tearDown stops the server and clears the trust
 * properties, so each test starts with an empty remote folder. The tests write a credential into
 * the same preferences to appear linked, then read uploads straight from the folder.
 */
package com.drarodex.myworktime.backup;

import static com.drarodex.myworktime.backup.BakSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ListView;

import com.drarodex.myworktime.AppLauncher;
import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.services.DropboxBackupIntentService;
import com.drarodex.myworktime.settings.DropBox;
import com.drarodex.myworktime.utils.FileUtil;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;

import dbxserver.DropboxServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

/**
 * Dropbox on the backup screen: linking the account, and backing up to, listing and restoring
 * from the stand-in Dropbox server (stubs/dropbox-server) on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    /**
     * The same key store is served by the server and trusted by the client, so the TLS handshake
     * succeeds.
     */
    private static final String KEYS = "stubs/dropbox-server/localhost.p12";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DropboxServer server;
    private SharedPreferences dropbox;

    @Before
    public void setUp() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", KEYS);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The test's temporary folder becomes the remote storage; later assertions list and read
        // the uploads there.
        server = DropboxServer.start(0, folder.getRoot(), new File(KEYS));
        dropbox = MyOvertimeApplication.get().getSharedPreferences("dropbox-myovertime", 0);
        // commit writes synchronously, so the app already sees the server host when the screen
        // opens.
        dropbox.edit().putString("server", server.getHost()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void linkingStartsTheSignInKeepsTheAccountAndUnlinkingForgetsIt() throws Exception {
        prefs().setPurchaseItem3_CLOUD(true);
        DropBox screen = openBackupScreen(AppLauncher.start());
        Button link = screen.findViewById(R.id.linkDropBotBtn);
        link.performClick();
        Intent signIn = shadowOf(screen).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

        // The sign-in result is set before the screen resumes, because resuming is when it is
        // read. The assertion expects the stored credential's access token to be the ACCESS_SECRET
        // value.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "t").putExtra("ACCESS_SECRET", "x").putExtra("UID", "1");
        leaveAndReturn(screen);
        assertEquals("x", DbxCredential.Reader.readFully(dropbox.getString("credential", null)).getAccessToken());
        assertEquals(screen.getString(R.string.unlinkDropbox), link.getText().toString());

        // A second click on the same button unlinks. Resuming again refreshes the label and shows
        // that the credential is gone.
        link.performClick();
        leaveAndReturn(screen);
        assertNull(dropbox.getString("credential", null));
        assertEquals(screen.getString(R.string.linkDropbox), link.getText().toString());
    }

    @Test
    public void aDropboxBackupIsListedAndRestoresEverything() throws Exception {
        // A credential in DbxCredential's string form makes the app count as linked without going
        // through the sign-in.
        dropbox.edit().putString("credential", DbxCredential.Writer.writeToString(new DbxCredential("test-token"))).commit();
        recordData();
        String recorded = describe();
        prefs().setPurchaseItem3_CLOUD(true);
        DropBox screen = openBackupScreen(AppLauncher.start());

        clickLabel(screen, R.string.lt_set_create_backup);
        confirm(screen, R.string.dropbox_back_confirmation_msg);
        // Exactly one file under Backup_Android in the server folder proves that one backup was
        // uploaded.
        String[] uploaded = new File(folder.getRoot(), "Backup_Android").list();
        assertEquals(1, uploaded.length);

        changeData();
        // Makes sure the restore has something to undo; otherwise the final comparison would pass
        // without a restore.
        assertNotEquals(recorded, describe());
        clickLabel(screen, R.string.lt_set_restore_dropbox);
        ListView list = listDialog();
        // The list fills from background work, so the test polls until the single backup appears.
        AppLauncher.waitFor("the backup is listed", () -> list.getAdapter().getCount() == 1);
        assertEquals(uploaded[0], list.getAdapter().getItem(0));
        pickRow(list, 0);
        // The toast marks the end of the restore. Only after it can describe() be compared with
        // the recorded text.
        AppLauncher.waitFor("the restore ends", () -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.data_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(recorded, describe());
    }

    @Test
    public void reportsWaitingForDropboxAreUploadedWhenTheAppComesBack() throws Exception {
        dropbox.edit().putString("credential", DbxCredential.Writer.writeToString(new DbxCredential("test-token"))).commit();
        File report = new File(FileUtil.fileDir(), "graph.pdf");
        Files.write(report.toPath(), new byte[]{1, 2, 3});
        // The report's path and its target name are queued in the preferences. At start the app
        // must start the upload service for them.
        prefs().setFilenameForDropboxFutureBackup(report.getAbsolutePath(), "Graph_1.pdf");

        MainActivity main = AppLauncher.start();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(DropboxBackupIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started service; its work is run here as the system would.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(DropboxBackupIntentService.class, started).create().get(),
                "onHandleIntent", ClassParameter.from(Intent.class, started));

        // The bytes land under Report_MyWorktime_Android with the queued name. The queue is then
        // empty and the local file has been deleted.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(folder.getRoot(), "Report_MyWorktime_Android/Graph_1.pdf").toPath()));
        assertEquals("", prefs().getFilenamesForDropboxFutureBackup());
        assertFalse(report.exists());
    }
}
