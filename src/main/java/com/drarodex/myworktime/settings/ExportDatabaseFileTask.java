package com.drarodex.myworktime.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Copies the database file to external storage and then opens an email chooser. A progress dialog
 * shows during the copy. With mail unset, the copy runs silently (SplashActivity, on an update).
 */
public class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {
	private static final String TAG = ExportDatabaseFileTask.class
			.getSimpleName();
	private final ProgressDialog dialog;

	private String dbPath;

	private String path;

	private String fileName;

	private Context context;
	private String dbName;
	public boolean mail = true;

	/** Exports the app's own database. */
	public ExportDatabaseFileTask(Context context) {
		this(context, context.getPackageName(), "com.drarodex.myworktime.database");
		// Replaces the path that the delegated constructor built with the parent directory of
		// Context.getDatabasePath, plus a trailing slash.
		dbPath = context.getDatabasePath(dbName).getParent() + "/";
	}

	public ExportDatabaseFileTask(Context context, String packageName,
			String databaseName) {
		this.context = context;
		dialog = new ProgressDialog(context);
		this.dbName = databaseName;
		// Builds the databases directory under the data directory from the package name, giving
		// /data/data/<package>/databases/.
		dbPath = Environment.getDataDirectory() + "/data/" + packageName
				+ "/databases/";

	}

	@Override
	protected void onPreExecute() {
		if (!mail) {
			return;
		}
		dialog.setMessage("Exporting database...");
		dialog.show();
	}

	@Override
	protected Boolean doInBackground(final String... args) {
		File dbFile = new File(dbPath + dbName);

		File exportDir = new File(Environment.getExternalStorageDirectory(),
				"/MyWorkTime/exported_db/");
		path = exportDir.getAbsolutePath();
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		// The name is fixed, so each export writes the same file: createNewFile leaves an existing
		// one in place, and the output stream opened in copyFile truncates it first.
		fileName = "hello";
		File file = new File(exportDir, fileName + ".mwtad");
		try {
			file.createNewFile();
			this.copyFile(dbFile, file);
			return true;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		// The dialog is showing only when mail was true at onPreExecute.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (!mail) {
			return;
		}
		if (success) {
			Util.showShortToast("Export successful!", context);
			Intent mail = new Intent(Intent.ACTION_SEND);

			mail.setType("application/MyOvertime");
			mail.putExtra(Intent.EXTRA_SUBJECT, "Subject of Email");
			mail.putExtra(Intent.EXTRA_STREAM,
					Uri.parse("file://" + path + "/" + fileName + ".mwtad"));
			mail.putExtra(Intent.EXTRA_EMAIL, new String[] {});

			mail.putExtra(Intent.EXTRA_TEXT, "Enjoy the mail");

			context.startActivity(Intent.createChooser(mail, "Email:"));
		} else {
			Util.showShortToast("Export failed", context);
		}
	}

	/**
	 * Copies the whole source in one transferTo call from position 0; both channels are closed in
	 * finally whether or not the copy throws.
	 */
	void copyFile(final File src, final File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}
}
