package com.drarodex.myworktime.settings;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.drarodex.myworktime.MainActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.notification.NotificationService;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * The Dropbox twin of CreateLocalBackupTask: the same backup file (DataBackupUtil's JSON, same
 * name), uploaded to /Backup_Android/ in the user's Dropbox instead of the local directory.
 */
public class CreateDropBoxBackup extends AsyncTask<String, Void, Boolean> {

	private final static String TAG = "CreateDropBoxBackup";
	private Context context;
	private DbxClientV2 client;
	private ProgressDialog dialog;
	private String fileName;

	private final TextView backupTv;

	boolean showDialog;

	public CreateDropBoxBackup(Context context, DbxClientV2 client, boolean showDialog, TextView backupTv) {
		this.backupTv = backupTv;
		this.context = context;
		this.client = client;
		this.showDialog = showDialog;

		if (showDialog) {
			this.dialog = new ProgressDialog(context);
		}
	}

	@Override
	protected void onPreExecute() {
		if (showDialog) {
			if (this.dialog != null) {
				if (!this.dialog.isShowing()) {
					this.dialog.show();
				}
			}
		}
	}

	@Override
	protected Boolean doInBackground(String... arg0) {
		// formatter for the date part of the file name
		SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dTime;

		// Only a time style of 1 gives 24-hour time, as in CreateLocalBackupTask.
		int formatStyle = PreferenceManager.getInstance(context).getTimeStyle();
		if (formatStyle == 1)
			dTime = new SimpleDateFormat("HH.mm.ss");
		else
			dTime = new SimpleDateFormat("hh:mm:ss aa");

		String strBackUpTimeName = simpleFormatter.format(new Date()) + " " + dTime.format(new Date());

		// build fileName
		fileName = context.getString(R.string.BACKUP_FILE_NAME_PREFIX) + "_" + context.getString(R.string.TITLE_BACKUP_FILE) + "_"
				+ strBackUpTimeName + ".mwtad";
		fileName = fileName.replace("/", ".");
		fileName = fileName.replace(" ", "_");
		fileName = fileName.replace(":", ".");

		try {
			DataBackupUtil dbu = new DataBackupUtil(context);
			String dbJsonString = dbu.createDataString();

			// Like the local file, the text is written in the platform's default charset. A file
			// of the same name (same second) is replaced.
			client.files().uploadBuilder("/Backup_Android/" + fileName)
					.withMode(WriteMode.OVERWRITE)
					.uploadAndFinish(new ByteArrayInputStream(dbJsonString.getBytes()));
		} catch (DbxException | IOException e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (showDialog) {
			if (this.dialog != null && this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}

		if (result) {
			// save that this was the last date of back up
			PreferenceManager.getInstance(context).setLastBackup(new Date().getTime());

			if (showDialog) {
				showDialog();
			} else {
				showLocalNotification();
			}
			Util.Log("Back Up Created as: " + fileName);
		} else {
			Util.showShortToast(context.getString(R.string.Export_failed), context);
		}
	}

	/**
	 * show notification when a backup was created without a dialog.
	 */
	private void showLocalNotification() {

		Intent intent = new Intent(context, MainActivity.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationService.Constants.CHANNEL_ID_NORMAL);
		builder.setAutoCancel(true)
				.setDefaults(NotificationCompat.DEFAULT_ALL)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(R.mipmap.ic_launcher)
				.setTicker(context.getString(R.string.dropbox_back_confirmation_msg))
				.setContentTitle(context.getString(R.string.alert))
				.setContentText(context.getString(R.string.dropbox_back_confirmation_msg))
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
				.setContentIntent(pendingIntent)
				.setContentInfo(context.getString(R.string.app_name));
		Notification notification = builder.build();

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1, notification);
	}

	private void showDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(context.getString(R.string.alert));
		dialogBuilder.setMessage(context.getString(R.string.dropbox_back_confirmation_msg));
		dialogBuilder.setPositiveButton(context
				.getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
				final SimpleDateFormat timeFormat;
				String strDate = dateFormat.format(new Date());

				// get time format
				int formatStyle = PreferenceManager.getInstance(context).getTimeStyle();
				if (formatStyle == 1)
					timeFormat = new SimpleDateFormat("HH:mm:ss");
				else
					timeFormat = new SimpleDateFormat("hh:mm:ss aa");

				strDate = strDate + " " + timeFormat.format(new Date());
				backupTv.setText(strDate);
				dialog.dismiss();
			}
		});
		dialogBuilder.show();
	}
}
