/*
 * Runs on the IntentService worker thread, one intent at a time, after startActionCheckBackData.
 * It reads the stored credential, builds the shared client, takes and clears the pending list,
 * then uploads each entry in overwrite mode. A file is deleted after its upload succeeds, and
 * requeued through setFilenameForDropboxFutureBackup when it fails.
 */
package com.drarodex.myworktime.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.dropbox.DropboxClientFactory;
import com.drarodex.myworktime.utils.dropbox.DropboxFactoryHelper;
import com.dropbox.core.DbxException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads the report files whose Dropbox upload failed earlier (pref "mo_dropbox_pending", entries
 * "$<localPath>@<remoteName>") to /Report_MyWorktime_Android/, as the report screens do. Without
 * a stored Dropbox credential it does nothing and the list is kept.
 */
public class DropboxBackupIntentService extends IntentService {

    private static final String ACTION_CHECK_BACK_DATA = "com.drarodex.myworktime.services.action.CHECK_BACK_DATA";

    public DropboxBackupIntentService() {
        super("DropboxBackupIntentService");
    }

    public static void startActionCheckBackData(Context context) {
        Intent intent = new Intent(context, DropboxBackupIntentService.class);
        intent.setAction(ACTION_CHECK_BACK_DATA);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DbxCredential credential = DropboxFactoryHelper.getLocalCredential(this);
        if (credential == null) {
            return;
        }
        DropboxClientFactory.init(credential);
        PreferenceManager manager = PreferenceManager.getInstance(this);
        String pending = manager.getFilenamesForDropboxFutureBackup();
        // Emptied first: an entry that fails again is appended anew, as are reports queued
        // meanwhile.
        manager.setResetDropboxFileDataset();
        for (String entry : pending.split("\\$")) {
            // lastIndexOf: the remote name is whatever follows the last "@", so the local path may
            // itself contain "@".
            int at = entry.lastIndexOf('@');
            // Skips the empty piece before the first "$", and files deleted since.
            if (at < 0 || !new File(entry.substring(0, at)).exists()) {
                continue;
            }
            File localFile = new File(entry.substring(0, at));
            String remoteName = entry.substring(at + 1);
            try (InputStream inputStream = new FileInputStream(localFile)) {
                // OVERWRITE replaces a remote file of the same name instead of failing the upload.
                DropboxClientFactory.getClient().files().uploadBuilder("/Report_MyWorktime_Android/" + remoteName)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inputStream);
                // Reached only after a successful upload; on failure the local file stays for the
                // next run.
                localFile.delete();
            } catch (DbxException | IOException e) {
                e.printStackTrace();
                manager.setFilenameForDropboxFutureBackup(localFile.getAbsolutePath(), remoteName);
            }
        }
    }
}
