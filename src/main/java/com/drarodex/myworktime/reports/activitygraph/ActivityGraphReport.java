/*
 * Shows, for a date range, one bar per activity with the summed balance of its time-sheet entries,
 * and exports that report as a file. onCreate reads the range from the intent, loads all
 * activities and starts a task that posts its work to the main thread. There, fetchReportDataFrom
 * folds each time sheet into a per-activity total through updateList and tracks min, max and
 * maxRange, which the list adapter passes to every bar. Export checks the export purchase, then
 * storage permission on API 23 to 30, builds a PDF in the background and either mails it or
 * reports it saved.
 */
package com.drarodex.myworktime.reports.activitygraph;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.PurchaseActivity;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.PInfo;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.reports.BaseGenerateEmailFileTask;
import com.drarodex.myworktime.settings.ExportMailActivity;
import com.drarodex.myworktime.utils.HourBonusCalculator;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.TimeBonusCalculator;
import com.drarodex.myworktime.utils.Util;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class ActivityGraphReport extends AbsActivity {

	private ListView reportList;
	/**
	 * One entry per activity that had at least one counted time sheet, holding its running total;
	 * read by the adapter and handed as-is to the PDF and image generators.
	 */
	private ArrayList<ReportItem> reportItems = new ArrayList<ReportItem>();
	/**
	 * Every activity from the database, loaded once in onCreate and searched linearly by
	 * getActivity.
	 */
	private Vector<OvertimeActivity> activities = new Vector<>();
	private TextView minTv, maxTv;
	private Date fromDate, toDate;
	private DataBase dataBase;
	private ListAdapter adapter;
	private View progressView, reportView;
	/**
	 * True when the stored time style is 2; passed to Util.convertPeriodToString and to the report
	 * generators.
	 */
	private boolean isDecimal = false;
	private int totalValueFormat;
	/**
	 * Request code that lets onActivityResult recognise the return from the export settings
	 * screen.
	 */
	final int REPORT_SETTINGS_RQST = 90;

	/**
	 * Both extras are read with getLong and wrapped in Date, so callers must put epoch
	 * milliseconds under these keys.
	 */
	public static final String KEY_START_DATE = "joa_start_date";
	public static final String KEY_END_DATE = "joa_end_date";

	private AsyncTask reportAsync;
	/**
	 * The larger-magnitude extreme of min and max, keeping its sign; every bar is scaled against
	 * it.
	 */
	private int maxRange = 0;
	/**
	 * max and min start at 0 and only widen in updateList, so min is never positive and max never
	 * negative.
	 */
	private int max = 0;
	private int min = 0;

	private View viewDropboxBackup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graph_report);
		progressView = findViewById(R.id.progressView);
		reportView = findViewById(R.id.rootlinear);

		dataBase = new DataBase(this);
		// Style 2 is the decimal display; style 1 is separately treated as 24-hour when building
		// the export file name.
		isDecimal = manager.getTimeStyle() == 2;
		totalValueFormat = manager
				.getTotalValueFormat();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fromDate = new Date(extras.getLong(KEY_START_DATE));
			toDate = new Date(extras.getLong(KEY_END_DATE));
		}
		// initView formats fromDate and toDate, so it needs the extras above to have been read
		// first.
		initView();

		dataBase.open();

		// Activities must be loaded before the report runs, because fetchReportDataFrom drops any
		// time sheet whose activity id is not in this list.
		activities = dataBase.getAllActivity();
		reportItems.clear();
		runReportAsync();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dataBase.close();
		// The running report task is cancelled here because the database it reads has just been
		// closed; a report already posted to the UI thread is then skipped.
		if (reportAsync != null && !reportAsync.isCancelled()) {
			reportAsync.cancel(true);
		}
	}

	private void runReportAsync() {
		// Hides the report and shows the spinner before starting, then fades the spinner out in
		// onPostExecute.
		reportAsync = new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				reportView.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				hideProgressView();
			}

			@Override
			protected Void doInBackground(Void... params) {

				// The fetch and the label updates are queued onto the main thread, so database
				// reads and adapter changes happen there; the background method only posts that
				// work and returns.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Reached when onDestroy cancels the task after closing the database; the
						// queued fetch is skipped rather than run against it.
						if (isCancelled()) return;
						fetchReportDataFrom(fromDate,toDate);
						minTv.setText(Util.convertPeriodToString(min, isDecimal, totalValueFormat));
						maxTv.setText(Util.convertPeriodToString(max, isDecimal, totalValueFormat));
					}
				});

				return null;
			}
		}.execute();
	}

	/**
	 * Fades the spinner to transparent over the platform's short animation time, and only at the
	 * end swaps it for the report view.
	 */
	private void hideProgressView() {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		progressView.setVisibility(View.VISIBLE);
		progressView.animate().setDuration(shortAnimTime).alpha(
				0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				progressView.setVisibility(View.GONE);
				reportView.setVisibility(View.VISIBLE);
			}

		});
	}


	/**
	 * Diagonal in inches from pixel size and density. Example: 1080 x 1920 px at 480 dpi gives
	 * 2.25 x 4.0 in, so sqrt(5.0625 + 16) is about 4.59, above the 4.4 cut-off used in initView.
	 */
	public double getDisplaySizeAsInch() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		int densityDpi = dm.densityDpi;

		double x = (double) widthPixels / (double) densityDpi;
		double y = (double) heightPixels / (double) densityDpi;

		return Math.sqrt(Math.pow(x, 2)
				+ Math.pow(y, 2));
	}


	private void initView() {
		// hide share settings for really small screens
		if (getDisplaySizeAsInch() <= 4.4) {
			findViewById(R.id.ibtn_report_settings).setVisibility(View.GONE);
		}
		minTv = ((TextView) findViewById(R.id.graphMinTv));
		maxTv = ((TextView) findViewById(R.id.graphMaxTv));
		reportList = (ListView) findViewById(R.id.reportListView);
		viewDropboxBackup = findViewById(R.id.ibtn_dropbox_backup);
		viewDropboxBackup.setVisibility(View.GONE);
		TextView fromDateView = (TextView) findViewById(R.id.fromDateTextView);
		TextView toDateView = (TextView) findViewById(R.id.toDateTextView);

		java.text.DateFormat sdfD = Util.getDateShortFormat();
		// The opening and closing parentheses are split across the two views so together they read
		// as one bracketed range.
		fromDateView.setText("(" + sdfD.format(fromDate));
		toDateView.setText(sdfD.format(toDate) + ")");
		adapter = new ListAdapter(this, 0);
		reportList.setAdapter(adapter);


		ImageButton sendBtn = (ImageButton) findViewById(R.id.ibtn_email);
		// The send button shows a download icon when reports are saved locally, otherwise the icon
		// of the chosen mail app; index 1 of getSelectedMailApp is the package name, as sendMail
		// also uses it.
		if (manager.isSaveReportToLocalEnabled()) {
			sendBtn.setImageResource(R.drawable.ic_download);
		} else {
			PInfo pInfo = Util.getPInfo(manager.getSelectedMailApp()[1], this);
			if (pInfo != null) {
				sendBtn.setImageDrawable(pInfo.icon);
			}
		}

		// This button is hidden above; its handler builds the report file or files and passes each
		// to doDropboxBackup under a flat name.
		viewDropboxBackup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AsyncTask<Void, Void, ArrayList<String>>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						showProgressDialog();
					}

					@Override
					protected void onPostExecute(ArrayList<String> strings) {
						super.onPostExecute(strings);
						dismissProgressDialog();
						showDialog();
					}


					@Override
					protected ArrayList<String> doInBackground(Void... params) {
						ArrayList<String> filesPath = new ArrayList<>();
						// From KitKat on, one PDF path is produced; below it ReportGenerator
						// returns a list of image paths.
						if (Util.hasKitkat()) {
							filesPath
									.add(new DoPdf(
											ActivityGraphReport.this,
											maxRange, min, max,
											fromDate,
											toDate, reportItems, isDecimal)
											.execute());
						} else {
							filesPath = new ReportGenerator(ActivityGraphReport.this,
									maxRange,
									min, max,
									fromDate,
									toDate, reportItems, isDecimal)
									.generate();
						}
						DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
						String date = dateFormat.format(new Date());

						// Time style 1 gives a 24-hour time, any other style a 12-hour time with
						// AM/PM marker.
						String modelingPattern = "hh:mm:ss aa";
						if (PreferenceManager.getInstance(ActivityGraphReport.this).getTimeStyle() == 1) {
							modelingPattern = "HH:mm:ss";
						}
						SimpleDateFormat dateTime24Hour = new SimpleDateFormat(modelingPattern);

						String time = dateTime24Hour.format(new Date());
						date = date + " " + time;
						// Only the prefix keeps a slash; the replacements turn slashes in the
						// short date into dots, spaces into underscores and colons into dots, so a
						// time such as 14:05:09 becomes 14.05.09.
						String fileName = "Report_MyWorktime_Android/" + (getString(R.string.ACTIVITY_GRAPH_REPORT_ATTACHMENT) + "_" + date + ".pdf").replace("/", ".").replace(" ", "_").replace(":", ".");
						try {
							if (Util.hasKitkat()) {

								doDropboxBackup(new File(filesPath.get(0)), fileName);
							} else {
								for (String path : filesPath) {
									// Strips the .png extension and known storage-folder prefixes,
									// in slash and dot form, from each generated path so only the
									// report part remains before the date is appended.
									fileName = "Report_MyWorktime_Android/" + (
											path.replace(".png", "").replace(".storage.emulated.0.MyOverTime.", "").replace("/storage/emulated/0/MyOverTime/", "").replace(".mnt.sdcard.MyOverTime.", "")
													+ "_" + date + ".png"
									).replace("/", ".").replace(" ", "_").replace(":", ".");
									doDropboxBackup(new File(path), fileName);
								}

							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						return filesPath;
					}
				}.execute();
			}
		});

		findViewById(R.id.ibtn_report_settings).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ActivityGraphReport.this, ExportMailActivity.class),
						REPORT_SETTINGS_RQST);

			}
		});

	}

	private void doDropboxBackup(File backup, String name) throws IOException {

	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.alert));
		builder.setMessage(getString(R.string.DB_REPORT_DONE_MSG));
		builder.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	@Override
	protected void onResume() {
		// Assigns the report root to the inherited view field before the base class's onResume
		// runs.
		view = findViewById(R.id.rootlinear);
		super.onResume();
	}

	private void fetchReportDataFrom(Date fromDate, Date toDate) {
		// Sort preference 0 lists schedules newest first; any other value oldest first.
		String sortOrder = manager.getSortOrder() == 0 ? "DESC"
				: "ASC";

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2003);
		// Returns the schedules between the two millisecond times in the given order; each
		// schedule's time sheets are then read one query at a time.
		Vector<Schedule> schedules = dataBase.getAllScheduleDESC(
				fromDate.getTime(), toDate.getTime(),
				sortOrder);
		for (int i = 0; i < schedules.size(); i++) {
			Schedule schedule = schedules.get(i);
			WorkingDayItem workingDayItem = schedule.getWorkingDayItem();
			Condition bonusCondition1 = null, bonusCondition2 = null;
			// A schedule without a working-day item has no bonus conditions, so both bonus
			// calculations below are skipped for its sheets.
			if (workingDayItem != null) {
				bonusCondition1 = workingDayItem.getCondition1();
				bonusCondition2 = workingDayItem.getCondition2();
			}
			Vector<TimeSheet> timeSheets = dataBase.getAllTimeSheet(schedule);
			for (int k = 0; k < timeSheets.size(); k++) {
				TimeSheet timeSheet = timeSheets.get(k);
				OvertimeActivity activity = getActivity(timeSheet.getActivityId());
				if (activity == null) {
					continue;
				} else {
					boolean shouldUpdate = false;
					// Flat-mode sheets count only with a non-negative flat time; others need both
					// start and end non-negative, and a sheet failing this adds nothing.
					if (activity.isFlatMode()) {
						shouldUpdate = timeSheet.getFlatTime() >= 0;
					} else {
						shouldUpdate = timeSheet.getStartTime() >= 0 && timeSheet.getEndTime() >= 0;
					}
					int addToBalance = 0;
					int totalMins = 0;
					if (shouldUpdate) {
						// update balance
						if (!activity.isFlatMode()) {
							// Start and end are minute-of-day values; an end before the start
							// means the shift crossed midnight. Example: start 1320 and end 120
							// give 1440 - 1320 + 120 = 240 minutes.
							if (timeSheet.getEndTime() < timeSheet.getStartTime()) {
								// add the midnight day
								addToBalance += (int) ((1440 - timeSheet.getStartTime()
										+ timeSheet.getEndTime())
										* activity.getHourlyRate());
								int br = 1440 - timeSheet.getStartTime()
										+ timeSheet.getEndTime();
								totalMins += br;
							} else {
								addToBalance += (int) ((timeSheet.getEndTime() - timeSheet.getStartTime())
										* activity.getHourlyRate());
								int br = timeSheet.getEndTime()
										- timeSheet.getStartTime();
								totalMins += br;
							}
							// break time
							if (timeSheet.getBreakTime() > 0 && activity.isBreakFlatHours()) {
								addToBalance -= timeSheet.getBreakTime() * activity.getHourlyRate();
								totalMins -= timeSheet.getBreakTime();
							}

							// bonus
							if (bonusCondition1 != null
									&& bonusCondition2 != null) {
								TimeBonusCalculator
										.getInstance()
										.calculateBonus(bonusCondition1, bonusCondition2, timeSheet.getStartTime(),
												timeSheet.getEndTime(), timeSheet.getBreakTime());
							}
						} else {
							// Overtime-reducing activities count their flat time as negative, and
							// totalMins takes the same signed value.
							if (activity.isOvertimeReduce()) {
								addToBalance -= timeSheet.getFlatTime();
							} else {
								addToBalance += timeSheet.getFlatTime();
							}
							totalMins = addToBalance;
						}
						// hour bonus
						if (bonusCondition1 != null && bonusCondition2 != null) {
							HourBonusCalculator
									.getInstance()
									.calculateBonus(
											bonusCondition1,
											bonusCondition2,
											totalMins);

						}
						if (workingDayItem != null) {
							workingDayItem.shouldAddToBalance();
						}
						// Each counted sheet adds to its activity's total, so an activity with
						// several sheets in the range sums them. Example: 90 then -30 leaves a
						// total of 60.
						updateList(activity, addToBalance);
					}
				}
			}
		}

		// Keeps whichever extreme has the larger magnitude, with its sign. Example: min -300 and
		// max 120 give maxRange -300; min -50 and max 120 give 120.
		if (Math.abs(min) > max) {
			maxRange = min;
		} else {
			maxRange = max;
		}
		// The adapter reads reportItems directly, so this refresh is what makes the new totals
		// appear.
		adapter.notifyDataSetChanged();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	private class ListAdapter extends ArrayAdapter<ReportItem> {
		Context context;

		public ListAdapter(Context context, int layoutResourceId) {
			super(context, layoutResourceId);
			this.context = context;
		}

		@Override
		public int getCount() {
			// Count and items come from the activity's reportItems rather than the ArrayAdapter's
			// own storage, which stays empty.
			return reportItems.size();
		}

		@Override
		public ReportItem getItem(int position) {
			return reportItems.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			// A recycled row is reused as-is; only a missing row is inflated.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.activity_graph_report_row, parent, false);

			}

			TextView title = (TextView) convertView
					.findViewById(R.id.graph_date_title);
			ReportItem item = getItem(position);
			title.setText(item.getActivity().getTitle());

			BarView barView = (BarView) convertView.findViewById(R.id.barView);
			// Each bar gets the shared maxRange as its scale, its own total, and whether any total
			// went below zero.
			barView.setData(maxRange, item.getTotal(), min < 0);

			return convertView;
		}

	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.attachmentMsg));
		progressDialog.show();
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	ProgressDialog progressDialog;

	public void onEmailBtnClicked(View w) {
		// Without the export purchase, only a dialog is shown, offering a link to the purchase
		// screen; no file is generated.
		if (!manager.isPurchasedItem2_EXPORT()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.PRODUCT_INAPP_HEADER));
			builder.setMessage(getString(R.string.PRODUCT_INAPP_MESSAGE));
			builder.setPositiveButton(getString(R.string.LATER),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(getString(R.string.TAKE_ME_THERE),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							startActivity(new Intent(ActivityGraphReport.this,
									PurchaseActivity.class));
						}
					});
			builder.show();
			return;
		}

		// Runtime write permission is checked only from API 23 up to but not including 31; other
		// versions go straight to generation.
		if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 31) {
			boolean hasPermissionToWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED;
			if (!hasPermissionToWrite) {
				// Generation then resumes from onRequestPermissionsResult once the user grants the
				// permission.
				requestWriteStoragePermission();
			} else {
				generateEmailFiles();
			}
		} else {
			generateEmailFiles();
		}


	}

	private void generateEmailFiles() {
		new AsyncTask<Void, Void, ArrayList<String>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showProgressDialog();
			}

			@Override
			protected void onPostExecute(ArrayList<String> strings) {
				super.onPostExecute(strings);
				dismissProgressDialog();
				// The saved-report setting is read again here, so it reflects any change made in
				// settings while the file was built.
				if (manager.isSaveReportToLocalEnabled()) {
					showSavedDialog();
				} else {
					sendMail(strings);
				}
			}


			@Override
			protected ArrayList<String> doInBackground(Void... params) {
				ArrayList<String> filesPath = new ArrayList<>();
				// Always a single PDF path, built from the same totals and range values the bars
				// show.
				filesPath
						.add(new DoPdf(
								ActivityGraphReport.this,
								maxRange, min, max,
								fromDate,
								toDate, reportItems, isDecimal)
								.execute());
				return filesPath;
			}
		}.execute();
	}

	private void showSavedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.alert));
		builder.setMessage(getString(R.string.DB_REPORT_DONE_MSG));
		builder.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	public void onBackBtnClicked(View w) {
		onBackPressed();
	}

	private void updateList(OvertimeActivity activity, int totalBalance) {
		ReportItem item = null;
		// Linear search by activity id; at most one item exists per activity because a new one is
		// added only when none matched.
		for (ReportItem reportItem : reportItems) {
			if (reportItem.getActivity().getId() == activity.getId()) {
				item = reportItem;
				break;
			}
		}
		if (item == null) {
			item = new ReportItem(0, activity);
			reportItems.add(item);
		}
		// The new total is compared against the running extremes after every addition, so min and
		// max track the per-activity totals, not single entries.
		item.setTotal(item.getTotal() + totalBalance);
		if (item.getTotal() > max) {
			max = item.getTotal();
		}
		if (item.getTotal() < min) {
			min = item.getTotal();
		}
	}

	/**
	 * Returns null for an unknown id, which fetchReportDataFrom uses to skip that time sheet.
	 */
	private OvertimeActivity getActivity(int id) {
		for (int i = 0; i < activities.size(); i++) {
			OvertimeActivity activity = activities.get(i);
			if (activity.getId() == id) {
				return activity;
			}
		}
		return null;
	}

	private void sendMail(ArrayList<String> filePaths) {
		PreferenceManager manager = PreferenceManager
				.getInstance(ActivityGraphReport.this);
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("**/**");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[]{manager.getEmail()});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.ACTIVITY_GRAPH_REPORT_EMAIL_SUBJECT));
		emailIntent
				.putExtra(
						android.content.Intent.EXTRA_TEXT,
						getString(R.string.ACTIVITY_GRAPH_REPORT_EMAIL_CONTENT));

		ArrayList<Uri> uris = new ArrayList<>();
		for (String path : filePaths) {
			// Each file path becomes a content URI through the app's FileProvider authority, so
			// the mail app can read the attachments.
			uris.add(FileProvider.getUriForFile(ActivityGraphReport.this,
					"com.drarodex.myworktime.provider", new File(path)));
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		String[] cmpCls = manager.getSelectedMailApp();

		// Indices 1 and 2 of the stored mail-app array are used as the package and the activity
		// class name.
		ComponentName cName = new ComponentName(cmpCls[1],
				cmpCls[2]);
		emailIntent.setClassName(cName.getPackageName(), cName.getClassName());
		// If the chosen mail app's activity is not found, a chooser with an empty title is shown
		// instead of targeting it directly.
		if (BaseGenerateEmailFileTask.isTargetAppExist(this,emailIntent,cName.getPackageName(),
				cName.getClassName())) {
			startActivity(emailIntent);
		} else {
			emailIntent = Intent.createChooser(emailIntent, "");
			startActivity(emailIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the export settings screen, the send button icon is refreshed the same
		// way initView sets it, since the save-or-mail choice or the mail app may have changed.
		if (requestCode == REPORT_SETTINGS_RQST) {
			ImageButton sendBtn = (ImageButton) findViewById(R.id.ibtn_email);
			if (manager.isSaveReportToLocalEnabled()) {
				sendBtn.setImageResource(R.drawable.ic_download);
			} else {
				PInfo pInfo = Util.getPInfo(manager.getSelectedMailApp()[1], this);
				if (pInfo != null) {
					sendBtn.setImageDrawable(pInfo.icon);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static final int REQUEST_WRITE_STORAGE = 112;

	private void requestWriteStoragePermission() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				REQUEST_WRITE_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE: {
				// An empty result array, as when the request is interrupted, is treated as a
				// denial and shows the explanation dialog.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					generateEmailFiles();
				} else {
					new AlertDialog.Builder(this)
							.setTitle(R.string.permission_required)
							.setMessage(R.string.permission_required_message)
							.setCancelable(false)
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.create().show();
				}
				return;
			}
		}
	}
}
