/*
 * Holds the process-wide DatabaseManager and a static reference to the application, set in
 * onCreate, and creates the two notification channels on Android 8.0 and later. get() returns null
 * until onCreate has run. reloadDataBase swaps in a new DatabaseManager, and getDbManager returns
 * whichever one is current.
 */
package com.drarodex.myworktime;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.drarodex.myworktime.database.DatabaseManager;
import com.drarodex.myworktime.notification.NotificationService;
import com.google.firebase.FirebaseApp;

public class MyOvertimeApplication extends Application {

	private static MyOvertimeApplication _instance;
	private DatabaseManager dbManager;

	public static MyOvertimeApplication get() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FirebaseApp.initializeApp(this);
		_instance = this;
		dbManager = new DatabaseManager(this);
		// Initialize notification channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			createNotificationChannel();
			createNotificationChannelTicker();
		}
	}

	public DatabaseManager getDbManager() {
		return dbManager;
	}

	public void reloadDataBase() {
		// Only later calls to getDbManager see the new manager; references obtained earlier keep
		// the old one.
		this.dbManager =  new DatabaseManager(this);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotificationChannelTicker() {
		String mw_notification_ticker = getString(R.string.mw_notification_ticker);
		String mo_ticker_channel_description = getString(R.string.mo_ticker_channel_description);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel;
			channel = new NotificationChannel(NotificationService.Constants.CHANNEL_ID_TICKER, mw_notification_ticker,
					NotificationManager.IMPORTANCE_MIN);
			channel.setDescription(mo_ticker_channel_description);
			channel.setVibrationPattern(new long[]{0});
			channel.enableVibration(true);
			channel.setSound(Uri.parse("android.resource://" + getPackageName()
					+ "/" + R.raw.empty_sound), new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build());

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createNotificationChannel() {
		String mw_notification = getString(R.string.mw_notification);
		String mo_normal_channel_description = getString(R.string.mo_normal_channel_description);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel;
			channel = new NotificationChannel(NotificationService.Constants.CHANNEL_ID_NORMAL, mw_notification,
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(mo_normal_channel_description);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}
	}
}
