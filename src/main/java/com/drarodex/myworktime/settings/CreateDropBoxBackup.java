/*
 * Backs up like its base task, but store hands the JSON text to Dropbox through the supplied
 * client.
 */
package com.drarodex.myworktime.settings;

import android.content.Context;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The Dropbox twin of CreateLocalBackupTask: the same backup file (DataBackupUtil's JSON, same
 * name), uploaded to /Backup_Android/ in the user's Dropbox instead of the local directory.
 */
public class CreateDropBoxBackup extends CreateLocalBackupTask {

	/**
	 * Authorized client supplied by the caller; only store uses it.
	 */
	private final DbxClientV2 client;

	public CreateDropBoxBackup(Context context, DbxClientV2 client, boolean showDialog, TextView backupTv) {
		super(context, showDialog, backupTv);
		this.client = client;
	}

	@Override
	protected void store(String fileName, String dbJsonString) throws IOException {
		// Like the local file, the text is in the platform's default charset. A file of the same
		// name (same second) is replaced.
		try {
			client.files().uploadBuilder("/Backup_Android/" + fileName)
					.withMode(WriteMode.OVERWRITE)
					.uploadAndFinish(new ByteArrayInputStream(dbJsonString.getBytes()));
		} catch (DbxException e) {
			// The Dropbox failure is wrapped so that store still fails only with the IOException
			// it declares.
			throw new IOException(e);
		}
	}
}
