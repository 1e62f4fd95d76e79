/*
 * Writes a JSON backup of the app's data to a timestamped file in the configured local directory
 * on a background thread, then reports the outcome on the UI thread. The constructor decides
 * whether a progress dialog exists; onPreExecute shows it, doInBackground builds the file name and
 * calls store, and onPostExecute dismisses it. On success it records the backup time and either
 * shows a confirmation dialog that updates the given TextView or posts a notification; on failure
 * it shows a toast. The path and fileName fields are set in doInBackground and read later by store
 * and onPostExecute.
 */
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class CreateLocalBackupTask extends AsyncTask<String, Void, Boolean> {

	private final static String TAG = "CreateDropBoxBackup";
	private Context context;
	private ProgressDialog dialog;
    private String fileName;

    private String path;

	private final TextView backupTv;



    /**
     * True selects the progress dialog plus confirmation dialog; false selects the silent path
     * that ends in a notification.
     */
    boolean showDialog;

	
	public CreateLocalBackupTask(Context context, boolean showDialog, TextView backupTv) {
		this.backupTv = backupTv;
		this.context = context;
        this.showDialog = showDialog;

        // The dialog stays null when showDialog is false, which is why onPreExecute and
        // onPostExecute check it before use.
        if(showDialog) {
            this.dialog = new ProgressDialog(context);
        }
	}


	@Override
	protected void onPreExecute() {
        if(showDialog) {
            if (this.dialog != null) {
                if (!this.dialog.isShowing()) {
                    this.dialog.show();
                }
            }
        }
	}

	@Override
	protected Boolean doInBackground(String... arg0) {
		// make sure the local backup directory exists
        File dir = new File(PreferenceManager.getInstance(context).getLocalDirectory());
        // Kept in a field because store builds the target file from it.
        path = dir.getAbsolutePath();
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }

        SimpleDateFormat dTime = null;

        // formatter for the date part of the file name
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd");

        // get format style
        int formatStyle = PreferenceManager.getInstance(context).getTimeStyle();


        String strDate = simpleFormatter.format(new Date());

        // Style 1 gives 24-hour time with dots, such as 14.05.09. Any other style gives 12-hour
        // time with colons and an AM/PM marker, such as 02:05:09 PM.
        if (formatStyle == 1)
            dTime = new SimpleDateFormat("HH.mm.ss");
        else
            dTime = new SimpleDateFormat("hh:mm:ss aa");

        String strBackN = dTime.format(new Date());
        String strBackUpTimeName = strDate + " " + strBackN;

        // build fileName
        fileName = context.getString(R.string.BACKUP_FILE_NAME_PREFIX) + "_" + context.getString(R.string.TITLE_BACKUP_FILE) + "_"
                + strBackUpTimeName + ".mwtad";

        // Slashes, spaces and colons are replaced so the name is usable as a file name. For
        // example, "02:05:09 PM" ends up as "02.05.09_PM", and the date and time are joined by an
        // underscore.
        fileName = fileName.replace("/", ".");
        fileName = fileName.replace(" ", "_");
        fileName = fileName.replace(":", ".");

        //create backup file
        try {
            // The whole data set is serialized into one string before anything is written, so a
            // JSON failure leaves no file behind.
            DataBackupUtil dbu = new DataBackupUtil(context);
            String dbJsonString = dbu.createDataString();

            store(fileName, dbJsonString);
        } catch (IOException e) {
            // Either failure returns false, which onPostExecute turns into an export-failed toast.
            Log.e(TAG, e.getMessage(), e);
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
	}

	/**
	 * Writes the backup into the local directory; CreateDropBoxBackup uploads it instead.
	 */
	protected void store(String fileName, String dbJsonString) throws IOException {
        // Relies on path having been set in doInBackground; called before that, path is null.
        File sharePrefFile = new File(path, fileName);
        // createNewFile does nothing if the file already exists. Opening the FileOutputStream then
        // truncates the existing file.
        sharePrefFile.createNewFile();

        // open output stream.
        FileOutputStream oFile = new FileOutputStream(sharePrefFile);
        OutputStreamWriter osWriter = new OutputStreamWriter(oFile);

        osWriter.write(dbJsonString);
        // Closing the writer flushes its buffer, so without this the file could be left empty or
        // partial.
        osWriter.close();
	}

	@Override
	protected void onPostExecute(Boolean result) {
        if(showDialog) {
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }

		// doInBackground returns only true or false, never null, so unboxing here does not throw.
		if(result)
		{
			// save that this was the last date of back up
            PreferenceManager.getInstance(context).setLastBackup(new Date().getTime());

        	if(showDialog) {
                showDialog();
            }else{
                showLocalNotification();
            }
        	Util.Log("Back Up Created as: " + fileName);
		}
        else {
            Util.showShortToast(context.getString(R.string.Export_failed), context);
        }

		
	}

    /**
     * show notification when a backup was created without a dialog.
     *
     */
    private void showLocalNotification() {

        Intent intent = new Intent(context, MainActivity.class);

        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with request code 0.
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
        // Uses the fixed id 1, so a later backup notification replaces the earlier one instead of
        // stacking.
        notificationManager.notify(1, notification);
    }

    private void showDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getString(R.string.alert));
        dialogBuilder.setMessage(context.getString(R.string.dropbox_back_confirmation_msg));
        dialogBuilder.setPositiveButton(context
                .getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The label uses the locale's short date format rather than the file name's
                // yyyy-MM-dd pattern.
                final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                final SimpleDateFormat timeFormat;
                String strDate = dateFormat.format(new Date());

                // get time format
                int formatStyle=	PreferenceManager.getInstance(context).getTimeStyle();
                // Unlike the file name, this keeps colons, so style 1 shows 14:05:09.
                if(formatStyle == 1)
                    timeFormat = new SimpleDateFormat("HH:mm:ss");
                else
                    timeFormat= new SimpleDateFormat("hh:mm:ss aa");

                // The time is taken when OK is pressed, not when the backup file was written, so
                // the two can differ.
                String strBackN = timeFormat.format(new Date());
                strDate = strDate + " " + strBackN;
                backupTv.setText(strDate);
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }
	
	

}
