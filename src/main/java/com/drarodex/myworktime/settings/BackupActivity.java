/*
 * The send button checks the storage permission where needed, then runs BackupMailTask. The task
 * writes the backup on a worker thread, and back on the UI thread either attaches it to a mail or
 * shows an export-failed toast. A refused permission shows an explanation dialog, and nothing is
 * written. Nothing here deletes the file left in FileUtil.fileDir().
 */
package com.drarodex.myworktime.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.reports.BaseGenerateEmailFileTask;
import com.drarodex.myworktime.utils.FileUtil;
import com.drarodex.myworktime.utils.Util;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Backup by e-mail: writes the same .mwtad backup as CreateLocalBackupTask
 * (DataBackupUtil.createDataString) to FileUtil.fileDir() and hands it to the mail app the
 * way the report exports do. Opening the attachment with the app restores it.
 */
public class BackupActivity extends AbsActivity {

    private static final String TAG = "BackupActivity";
    /**
     * Matched in onRequestPermissionsResult; results for any other request code are ignored there.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup);
    }

    @Override
    protected void onResume() {
        // Assigned before super.onResume so AbsActivity applies the background to it.
        view = findViewById(R.id.rootlinear);
        super.onResume();
    }

    public void onBackBtnClicked(View v) {
        finish();
    }

    public void onSendBackupBtnClicked(View v) {
        // The storage permission is checked only on API 23 to 30, as for the other exports.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 31
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The task then starts only from onRequestPermissionsResult, once the user grants the
            // permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        } else {
            new BackupMailTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_STORAGE) {
            // An empty result array, which the platform gives when the request is interrupted,
            // counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new BackupMailTask().execute();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required)
                        .setMessage(R.string.permission_required_message)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            // The button only closes the dialog; nothing is retried until the user
                            // taps send again.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        }
    }

    /** Writes the backup file in the background, then mails it through sendEmail. */
    private class BackupMailTask extends BaseGenerateEmailFileTask {

        private ProgressDialog progressDialog;
        /**
         * Set in doInBackground and read in onPostExecute, which runs after doInBackground
         * returns.
         */
        private String fileName;
        /**
         * Set only after the whole string is written and the writer closed; onPostExecute mails
         * the file only when it is true.
         */
        private boolean written;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(BackupActivity.this);
            progressDialog.setMessage(getString(R.string.attachmentMsg));
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // e.g. "MyWorktime_Backup_2024-05-01_15.20.00.mwtad", as CreateLocalBackupTask names them
            fileName = getString(R.string.BACKUP_FILE_NAME_PREFIX) + "_" + getString(R.string.TITLE_BACKUP_FILE)
                    + "_" + new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date()) + ".mwtad";
            // The name is precise to the second, so a second backup within the same second reuses
            // the name, and FileOutputStream replaces the earlier file.
            try {
                // The path is a plain concatenation, so it relies on fileDir() ending with a
                // separator.
                OutputStreamWriter writer = new OutputStreamWriter(
                        new FileOutputStream(FileUtil.fileDir() + fileName));
                writer.write(new DataBackupUtil(BackupActivity.this).createDataString());
                writer.close();
                written = true;
            } catch (IOException | JSONException e) {
                // IO and JSON failures are only logged; written stays false, so the user sees the
                // failure toast.
                Log.e(TAG, "backup not written", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Checked first because the dialog may already be gone, e.g. cancelled with back.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (written) {
                ArrayList<String> files = new ArrayList<>();
                // Only the bare file name goes in the list, not its path in FileUtil.fileDir().
                files.add(fileName);
                sendEmail(BackupActivity.this, files, getString(R.string.lt_six_backup_mail_subject),
                        getString(R.string.lt_six_backup_mail_text));
            } else {
                Util.showShortToast(getString(R.string.Export_failed), BackupActivity.this);
            }
        }
    }
}
