/*
 * Hosts the app's four tab fragments (time sheet, reports, settings, help) under a navigation
 * drawer, and imports a backup file passed in the launch intent's data URI. onCreate sets the
 * locale, builds the toolbar and drawer, then either adds the time sheet fragment or restores the
 * saved tab, and records the visible tab's tag in currentTab. Later switches go through
 * showFragment, which relies on currentTab naming the fragment now visible. An import runs in
 * ImportAync: it backs up the database file, empties the data, parses the file, and restores the
 * backup if parsing fails.
 */
package com.drarodex.myworktime;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.PurchaseActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.services.DropboxBackupIntentService;
import com.drarodex.myworktime.settings.DataBackupUtil;
import com.drarodex.myworktime.timesheet.TimeSheetFragment;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.utils.dropbox.DropboxFactoryHelper;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Each tab constant is a fully qualified fragment class name, used both as the fragment's tag
	 * and as the class name passed to Fragment.instantiate.
	 */
	public static final String TAB_HOME = "com.drarodex.myworktime.timesheet.TimeSheetFragment";
	public static final String TAB_HELP = "com.drarodex.myworktime.help.HelpFragment";
	public static final String TAB_REPORT = "com.drarodex.myworktime.reports.ReportsFragment";
	public static final String TAB_SETTINGS = "com.drarodex.myworktime.settings.SettingsFragment";
	private static final int REQUEST_WRITE_STORAGE = 112 ;
	private final String ARG_CURRENT_TAB = "current_tab";
	private PreferenceManager manager;

	private final String[] ALL_TABS = { TAB_HOME, TAB_REPORT, TAB_SETTINGS,
			TAB_HELP };

	private String currentTab;
	/**
	 * Back presses left before leaving from the home tab. It is reset to 1 in onResume and
	 * decremented by showAppExitDialog.
	 */
	private int exitCound = 1;
	private DrawerLayout mDrawerLayout;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(ARG_CURRENT_TAB, currentTab);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Queries the URI for the media DATA column and returns that column from the first row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = {MediaStore.MediaColumns.DATA};
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
		    .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	@Override
	protected void onDestroy() {
		Global.isFirstLaunch = true;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the activity restarts the two-press exit count.
		exitCound = 1;
		PreferenceManager manager = PreferenceManager.getInstance(this);
		// A non-empty list of file names waiting for a Dropbox backup starts the service that
		// checks them.
		if(manager.getFilenamesForDropboxFutureBackup().length()> 0){
			DropboxBackupIntentService.startActionCheckBackData(this);
		}
	}

	private void showAppExitDialog(){
		 // With the count at 1, the first press shows the toast and drops it to 0; the second
		 // press reaches super.onBackPressed and the activity closes.
		 if(exitCound==0){
			super.onBackPressed();
		 } 
		 else
		 {
		 	Toast.makeText(this, R.string.app_exit_message, Toast.LENGTH_LONG).show();
		 }
		 exitCound--;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_host);
		DropboxFactoryHelper.dropBoxCheckOnResume(MainActivity.this);
		// Localization
		manager = PreferenceManager.getInstance(this);
		String language = manager.getAppLanguage();
		// The value "do_nothing" keeps the device locale; any other value becomes the resource
		// locale before views are inflated by initView.
		if (!language.equals("do_nothing")) {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale(language);
			res.updateConfiguration(conf, dm);
		}
		initView();
		// Screen orientation setting
		boolean onlyPortraitSupported = getResources().getBoolean(
				R.bool.portrait_only);
		// Orientation is locked: always portrait when the resource says so, otherwise to whichever
		// orientation the screen has at creation.
		if (onlyPortraitSupported) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, new TimeSheetFragment(), TAB_HOME)
					.commit();
			currentTab = TAB_HOME;

		} else {
			// currentTab has not been restored yet at this point, so every tab fragment the
			// manager still holds is hidden, and the saved tab is shown or re-added below.
			for (final String tab : ALL_TABS) {
				if (!tab.equals(currentTab)) {
					if (getSupportFragmentManager().findFragmentByTag(tab) != null) {
						getSupportFragmentManager()
								.beginTransaction()
								.hide(getSupportFragmentManager().findFragmentByTag(
										tab)).commit();
					}
				}
			}

			currentTab = savedInstanceState.getString(ARG_CURRENT_TAB);
			if (getSupportFragmentManager().findFragmentByTag(currentTab) != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.show(getSupportFragmentManager().findFragmentByTag(
								currentTab)).commit();
			} else {
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.fragment_container,
								Fragment.instantiate(this, currentTab), currentTab)
						.commit();
			}
		}

		Intent intent = getIntent();
		intent.getExtras();
		Uri fileLocation = intent.getData();
		if (fileLocation != null) {
			String fileName = getContentName(this.getContentResolver(), fileLocation);
			if (fileName == null) {
				fileName = getFileNameFromLocalPath(fileLocation);
			}
			if (fileName != null) {
				String[] fileNameArray = fileName.split("\\.");
				// For "backup.mwtad" the split gives ["backup", "mwtad"], and ".mwtad" ends with
				// "mwtad", so the import starts.
				if (".mwtad".endsWith(fileNameArray[fileNameArray.length - 1])) {
					// The import runs off the main thread. It replaces all stored data with the
					// file's contents. It starts once the time sheet has shown, so the sheet's first
					// load doesn't rebuild the weekday rows while the import is emptying them.
					findViewById(R.id.fragment_container).post(
							() -> new ImportAync(this, fileLocation).execute(fileLocation));
				} else {
					showInvalidFileDialog();
				}
			}
		}
		// On a fresh start currentTab is already home, so this does nothing; after a restore on
		// another tab it switches back to the time sheet.
		showFragment(TAB_HOME);

		// Write storage permission is only checked on API levels 23 through 30.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			boolean hasPermission = (ContextCompat.checkSelfPermission(this,permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			if(!hasPermission){
				requestWriteStoragePermission();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer, then pops the visible fragment's own child back stack,
		// then returns to the home tab, and only from home counts toward exiting.
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(Gravity.START);
		}
		else if(!getSupportFragmentManager().findFragmentById(R.id.fragment_container)
			.getChildFragmentManager().popBackStackImmediate()){
			if(!currentTab.equals(TAB_HOME)){
				showFragment(TAB_HOME);
			}
			else{
				showAppExitDialog();
			}
		}
	}
	/**
	 * Does nothing if newTab is already current. Otherwise it hides and pauses the current tab's
	 * fragment, then shows and resumes or adds newTab's fragment in one transaction, so a tab
	 * stores its state on the switch and reloads it when shown again.
	 */
	public void showFragment(String newTab) {
		if (!currentTab.equals(newTab)) {
			FragmentTransaction trans = getSupportFragmentManager()
					.beginTransaction();
			Fragment current = getSupportFragmentManager().findFragmentByTag(currentTab);
			trans.hide(current).setMaxLifecycle(current, Lifecycle.State.STARTED);
			// A tab not yet added is created from its tag, which is also its class name.
			if (getSupportFragmentManager().findFragmentByTag(newTab) == null) {
				trans.add(R.id.fragment_container,
						Fragment.instantiate(this, newTab), newTab);
			} else {
				Fragment next = getSupportFragmentManager().findFragmentByTag(newTab);
				trans.show(next).setMaxLifecycle(next, Lifecycle.State.RESUMED);
			}
			trans.commit();
			currentTab = newTab;
			updateActionBar(newTab);
		}
	}

	private void updateActionBar(String tab) {
		// A heading user or company name replaces the tab title: user "" and company "Acme" give
		// the title " Acme".
		if (manager.getHeadingCompanyName().length() > 0 || manager.getHeadingUserName().length() > 0) {

			setTitle(manager.getHeadingUserName() + " " + manager.getHeadingCompanyName());
		}
		else{
			switch (tab) {
			case TAB_HOME:
				setTitle(R.string.time_sheet);
				break;
			case TAB_HELP:
				setTitle(R.string.help);
				break;
			case TAB_REPORT:
				setTitle(R.string.report);
				break;
			case TAB_SETTINGS:
				setTitle(R.string.settings);
				break;
			}
		}
	}

	private void initView() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mDrawerLayout = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);
		mDrawerLayout.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
	}

	/**
	 * Falls back to the URI's path, whose last dot-separated part is then checked as the
	 * extension.
	 */
	private String getFileNameFromLocalPath(Uri fileLocation) {
		return fileLocation.getPath();
	}

	private void showInvalidFileDialog() {
		Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		String msg = getString(R.string.invalid_file_msg);
		builder.setTitle(R.string.ERROR);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog's OK closes the activity, not only the dialog.
						MainActivity.this.finish();
					}
				});
		builder.show();
	}

	/**
	 * Returns the display name from the first row, or null when the resolver or URI is null, no
	 * cursor comes back, the column is absent, or the query throws.
	 */
	public static String getContentName(ContentResolver resolver, Uri uri) {
		Cursor cursor = null;
		String displayName = null;
		try {
			if (resolver != null && uri != null) {
				cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
						null, null, null);
				if (cursor != null) {
				    cursor.moveToFirst();
				    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				    if (columnIndex >= 0) {
				        displayName = cursor.getString(columnIndex);
				    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return displayName;
	}

	/**
	 * A Sync task needed for the importing the database.
	 */
	private class ImportAync extends AsyncTask<Uri, Integer, Boolean> {

		/**
		 * Set by the constructor; doInBackground reads its URI from the execute arguments instead.
		 */
		private Uri uri;
		private Context context;
		private final ProgressDialog dialog;

		public ImportAync(Context context, Uri uri) {
			this.uri = uri;
			this.context = context;
			dialog = new ProgressDialog(context);
			// The progress dialog can't be dismissed by the user; onPostExecute dismisses it.
			dialog.setCancelable(false);
		}

		private void showInappAlert(){
			Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setTitle(getString(R.string.PRODUCT_INAPP_HEADER2));
			builder.setMessage(getString(R.string.PRODUCT_INAPP_MESSAGE2));
			builder.setPositiveButton(getString(R.string.LATER),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(getString(R.string.TAKE_ME_THERE),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							Intent i = new Intent(MainActivity.this,
									com.drarodex.myworktime.help.PurchaseActivity.class);
							startActivity(i);
						}
					});

			builder.show();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (!result.booleanValue()) {
				// A failed import still goes on to reload the database and send the reload
				// broadcast below.
				Util.showShortToast("Parsing error!", context);
			}

			PreferenceManager mmanager = PreferenceManager.getInstance(MainActivity.this);
			// Replaces the application's database manager so later callers read the imported or
			// restored data.
			MyOvertimeApplication.get().reloadDataBase();
			// Without the time sheet purchase, schedules from the last 15 days are checked, and if
			// any has time sheet rows the purchase prompt is shown.
			if(!mmanager.isPurchasedItem1_TIMESHEET()){
				DataBase base = new DataBase(MainActivity.this);
				base.open();
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				cal.add(Calendar.DAY_OF_MONTH, -15);
				Vector<Schedule> vec =  base.getAllSchedule(cal.getTime().getTime());
				boolean hasTimeSheets = false;
				for (int i = 0; i < vec.size(); i++) {
					if(base.getAllTimeSheet(vec.get(i)).size() > 0){
						hasTimeSheets = true;
					}
				}
				base.close();
				if(hasTimeSheets) {
					showInappAlert();
				}
			}
			Intent i =  new Intent();
			// Tells any registered receivers that data was reloaded.
			i.setAction("com.drarodex.datareload.Broadcast");
			i.putExtra("DataLoaded", true);
			MainActivity.this.sendBroadcast(i);
		}

		@Override
		protected Boolean doInBackground(Uri... params) {
			Uri uri = params[0];
			try {

				InputStream stream = MainActivity.this.getContentResolver()
						.openInputStream(uri);
				BufferedReader r = new BufferedReader(
						new InputStreamReader(stream));
				StringBuilder xmlBuffer = new StringBuilder();
				String line;
				// Lines are joined without their line breaks before the text is parsed.
				while ((line = r.readLine()) != null) {
					xmlBuffer.append(line);
				}
				String xml = xmlBuffer.toString();

				DataBase dataBase = new DataBase(MainActivity.this);
				String path = createDbBackup();
				// If the current database can't be copied, the import stops before any data is
				// removed.
				if (path == null) {
					return false;
				}
				dataBase.open();
				// All stored data is removed before parsing, so a parse failure leaves the tables
				// empty until restoreDb copies the backup back.
				dataBase.removeAllData();
				DataBackupUtil util = new DataBackupUtil(MainActivity.this);
				boolean result = util.parseData(xml);
				if (!result) {
					restoreDb(path, dataBase);
				} else {
					return result;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Read errors and a failed parse both end here with false.
			return false;
		}

		private void restoreDb(String path, DataBase dataBase) throws IOException {
			// The database is opened and closed before importDatabase copies the backup file over
			// it.
			dataBase.open();
			dataBase.close();
			dataBase.importDatabase(path);
		}

		/**
		 * Copies the database file into a fixed file under the app's files directory and returns
		 * that file's path. A copy failure returns null.
		 */
		private String createDbBackup() {
			File sourceFile = getDatabasePath("com.drarodex.myworktime.database");
			File dir= new File(getFilesDir(), "exported_db");
			if(!dir.exists())
				dir.mkdirs();
			// Every import writes to the same file name, so only the latest backup is kept.
			File exportedFile = new File(dir,"hello" + ".mwtad");
			try {
				exportedFile.createNewFile();
				Util.copyFile(sourceFile, exportedFile);
			} catch (IOException e) {
				return null;
			}
			return exportedFile.getAbsolutePath();
		}

	}

	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		mDrawerLayout.closeDrawer(Gravity.START);
		// Each item closes the drawer and switches tabs; an unknown item id still returns true.
		switch (menuItem.getItemId()){
			case R.id.action_time_sheet:
				showFragment(TAB_HOME);
				return true;
			case R.id.action_report:
				showFragment(TAB_REPORT);
				return true;
			case R.id.action_settings:
				showFragment(TAB_SETTINGS);
				return true;
			case R.id.action_help:
				showFragment(TAB_HELP);
				return true;
		}
		return true;
	}

	/**
	 * Rebuilds the view of every tab fragment that exists, for example after a language change,
	 * then switches to selectedTab, which does nothing if that tab is already current.
	 */
	public void reloadFragments(String selectedTab) {
		for (String tab : ALL_TABS) {
			if (getSupportFragmentManager().findFragmentByTag(tab) != null) {
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(tab);
				if (fragment != null) {
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.detach(fragment);
					// Detached and attached in one transaction, a fragment would keep its view, so
					// the detach runs on its own and the view is inflated again.
					fragmentTransaction.commitNow();
					fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.attach(fragment);
					fragmentTransaction.commit();
				}
			}
		}
		// The drawer's items are inflated again too, in the new language.
		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.getMenu().clear();
		navigationView.inflateMenu(R.menu.drawer_menu);

		showFragment(selectedTab);
	}

	private void requestWriteStoragePermission(){
		ActivityCompat.requestPermissions(this,new String[]{permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,
											@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_WRITE_STORAGE) {
			// A granted permission needs no further action.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			} else {

				// On denial the dialog only informs; its OK button does nothing more than close
				// it.
				new AlertDialog.Builder(this)
						.setTitle(R.string.permission_required)
						.setMessage(R.string.permission_required_message)
						.setCancelable(false)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
						.create()
						.show();
			}
		}
	}
}
