/*
 * Shows how an overtime balance develops over a date range passed in the launching Intent, as a
 * list of bars grouped by week, month or year. onCreate opens the database and starts a background
 * task that loads activities and schedules. The task computes an opening balance and the three
 * breakdowns into the shared dictionary and the per-segment min, max, maxRange and showNegative
 * arrays. The segment handlers then point listArray and selectIndx at one breakdown, and
 * ListAdapter reads both fields. The same arrays and dictionary are handed to the report
 * generators when the user exports by mail, saves locally or uploads to Dropbox.
 */
package com.drarodex.myworktime.reports.ovetimegraph;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.drarodex.myworktime.utils.dropbox.DropboxClientFactory;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds every report statistic in fields shared between the background task, the list adapter and
 * the export tasks, so those fields are only meaningful after the first report task has finished.
 */
public class OverTimeGraphActivity extends AbsActivity{
	/*
	 * GUI
	 */
	private TextView minTv, maxTv;
	/**
	 * Request code for ExportMailActivity; onActivityResult matches it to refresh the export
	 * button icon after settings may have changed.
	 */
	final int REPORT_SETTINGS_RQST = 90;
    /**
     * Request code for the storage permission prompt, matched in onRequestPermissionsResult to
     * resume the export.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

	/*
	 * max value for bar graph
	 */
	private int[] maxRange = new int[3];
	/**
	 * Per-segment smallest and largest period balance, indexed like selectIndx. Both start at 0,
	 * so min never rises above 0 and max never drops below 0: weekly balances of 30 and 90 give
	 * min[0] = 0 and max[0] = 90.
	 */
	private int[] min = new int[3], max = new int[3];
	/**
	 * Set to true for a segment once any of its periods has a negative balance and never reset
	 * afterwards within a fetch; passed to BarView so bars can draw below zero.
	 */
	private boolean[] showNegative = new boolean[] { false, false, false };
	/*
	 * current selected segment 0 = weekly, 1 = monthly, 2 = yearly
	 */
	private int selectIndx = 0;
	/**
	 * The list the adapter shows. Segment switches reassign it to one of the dictionary's lists
	 * rather than copying items, so it is the same object the dictionary holds.
	 */
	private ArrayList<ReportItem> listArray = new ArrayList<ReportItem>();
	private ListView reportList;
	private TextView segmentIndicateTv;
	/**
	 * Display format preference passed to every Util.convertPeriodToString call together with
	 * isDecimal.
	 */
	private int totalValueFormat;

	private ListAdapter adapter;

	private DataBase dataBase;

	/**
	 * Extra holding the start of the report range as epoch milliseconds, read in onCreate.
	 */
	public static final String KEY_START_DATE_MILI = "key_start_day_mili";

	/**
	 * Extra holding the end of the report range as epoch milliseconds, read in onCreate.
	 */
	public static final String KEY_END_DATE_MILI = "key_end_date_mili";

	/**
	 * Every activity from the database, loaded in the background task and searched by getActivity
	 * for each time sheet.
	 */
	private Vector<OvertimeActivity> activities = new Vector<OvertimeActivity>();
	/**
	 * Schedules of the report range, loaded in the background task; getSchedulesInRange filters
	 * only this vector and never queries the database.
	 */
	private Vector<Schedule> schedules = new Vector<Schedule>();
	private Date fromDate;
	private Date toDate;

	/**
	 * Breakdown lists under the keys "WEEKLY", "MONTHLY" and "YEARLY", filled by
	 * fetchReportDataFrom and read by the segment handlers and by both report generators.
	 */
	HashMap<String, ArrayList<ReportItem>> dictionary = new HashMap<String, ArrayList<ReportItem>>();

	/**
	 * True when the time style preference is 2, which switches durations to decimal display.
	 */
	private boolean isDecimal = false;

	private View progressView;
	private View reportView;

	/**
	 * Kept so onDestroy can cancel the task and decide whether the task or the activity closes the
	 * database.
	 */
	private AsyncTask reportAsync;
    ProgressDialog progressDialog;

	/**
	 * Reads the range before initView because initView formats fromDate and toDate, and the
	 * background task calls getTime on both without null checks, so callers must supply both
	 * extras.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.overtime_graph_report);
		progressView = findViewById(R.id.progressView);
		reportView = findViewById(R.id.rootlinear);
		isDecimal = manager.getTimeStyle() == 2;
		totalValueFormat = manager.getTotalValueFormat();

		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			fromDate = new Date(extra.getLong(KEY_START_DATE_MILI));
			toDate = new Date(extra.getLong(KEY_END_DATE_MILI));
		}

		// Opened here and closed either in onDestroy or in the task's onCancelled, never both.
		dataBase = new DataBase(this);
		dataBase.open();

		// initView must run first: the task's onPostExecute writes to minTv, maxTv and adapter,
		// which initView creates.
		initView();
		runReportAsync();
	}

	/**
	 * Computes the screen diagonal in inches from pixel size and density. Example: 1080 x 1920 px
	 * at 480 dpi gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16) is about 4.59, above the 4.4
	 * threshold initView uses.
	 */
	public double getDisplaySizeAsInch() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		int densityDpi = dm.densityDpi;

		double wi = (double) widthPixels / (double) densityDpi;
		double hi = (double) heightPixels / (double) densityDpi;
		double x = Math.pow(wi, 2);
		double y = Math.pow(hi, 2);
		double screenInches = Math.sqrt(x + y);
		return screenInches;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A task that is still running is cancelled and closes the database itself once its
		// background work has ended.
		if(reportAsync != null && !reportAsync.isCancelled()) {
			reportAsync.cancel(true);
		}
		// When no task exists or it already finished, onCancelled will not run, so the activity
		// closes the database itself.
		if (reportAsync == null || reportAsync.getStatus() == AsyncTask.Status.FINISHED) {
			dataBase.close();
		}
	}

	/**
	 * Builds the report off the main thread; the spinner hides the empty report until the data is
	 * ready.
	 */
	private void runReportAsync() {

		// Schedules, activities and the breakdown are computed in the background. The text views
		// are updated in onPostExecute.
		reportAsync = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				reportView.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Activities are loaded before fetchReportDataFrom because getBalanceForSchedule
				// resolves each time sheet's activity from this vector.
				activities = dataBase.getAllActivity();
				// These range schedules feed the per-period sums; the opening balance uses a
				// separate query made inside fetchReportDataFrom.
				schedules = dataBase.getAllSchedule(fromDate.getTime(), toDate.getTime());

				// Fills dictionary, min, max, maxRange, showNegative and listArray on the worker
				// thread; the UI reads them only from onPostExecute on.
				fetchReportDataFrom(fromDate, toDate);

				return null;
			}

			@Override
			protected void onCancelled(Void aVoid) {
				super.onCancelled(aVoid);
				dataBase.close();
			}

			// Runs on the main thread once the fields are filled; the labels use selectIndx, which
			// may already have been changed by a segment click.
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// Weekly, monthly and yearly indices 0, 1 and 2 match the keys chosen in fetchReportDataFrom.
				minTv.setText(Util.convertPeriodToString(min[selectIndx], isDecimal, totalValueFormat));
				maxTv.setText(Util.convertPeriodToString(max[selectIndx], isDecimal, totalValueFormat));
				hideProgressView();

				// listArray was reassigned in the background, so the adapter must be told to read
				// it again.
				if (listArray != null)
					adapter.notifyDataSetChanged();
			}
		}.execute();

	}

	/**
	 * Fades the spinner to transparent over the platform's short animation time and only then
	 * swaps the two views, so the report appears when the fade ends.
	 */
	private void hideProgressView() {

		int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
		progressView.animate().setDuration(duration).alpha(0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				progressView.setVisibility(View.GONE);
				reportView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		view = findViewById(R.id.rootlinear);
		super.onResume();
		// Refreshes the labels on each resume; before the first task finishes both show a zero
		// period.
		minTv.setText(Util.convertPeriodToString(min[selectIndx], isDecimal, totalValueFormat));
		maxTv.setText(Util.convertPeriodToString(max[selectIndx], isDecimal, totalValueFormat));
	}

	/*
	 * setup GUI
	 */
	private void initView() {
		// Wires the views, formats the date range, resets the per-segment statistics and attaches
		// the export button handlers.
		reportList = (ListView) findViewById(R.id.reportListView);
		TextView fromDateTv = (TextView) findViewById(R.id.fromDateTextView);
		TextView toDateTv = (TextView) findViewById(R.id.toDateTextView);
		segmentIndicateTv = (TextView) findViewById(R.id.segmentIicateTv);
		minTv = (TextView) findViewById(R.id.graphMinTv);
		maxTv = (TextView) findViewById(R.id.graphMaxTv);

		adapter = new ListAdapter(this, 0);
		reportList.setAdapter(adapter);

		// The opening and closing parentheses are split across the two date views so the range
		// reads as one bracketed span.
		DateFormat df = Util.getDateShortFormat();
		fromDateTv.setText("(" + df.format(fromDate));
		toDateTv.setText(df.format(toDate) + ")");
		segmentIndicateTv.setText(getString(R.string.SEGMENT_WEEKLY));


		findViewById(R.id.ibtn_dropbox_backup).setVisibility(View.GONE);

		// Resets every segment's statistics to zero, which is the floor and ceiling the min and
		// max comparisons start from.
		for (int i = 0; i < maxRange.length; i++) {
			maxRange[i] = 0;
			min[i] = 0;
			max[i] = 0;
		}

		// On screens with a diagonal of at most 4.4 inches the report settings button is hidden.
		if (getDisplaySizeAsInch() <= 4.4){
			findViewById(R.id.ibtn_report_settings).setVisibility(View.GONE);
		};

		// The export button shows a download icon when reports are saved locally; otherwise it
		// shows the icon of the mail app whose package is at index 1 of the selected mail app
		// entry, and keeps the layout icon if no such app info is found.
		ImageButton ibtn_email = (ImageButton) findViewById(R.id.ibtn_email);
		if(manager.isSaveReportToLocalEnabled()){
			ibtn_email.setImageResource(R.drawable.ic_download);
		} else {
			String selectedMailApp = manager.getSelectedMailApp()[1];
			PInfo pInfo = Util.getPInfo(selectedMailApp, this);
			if(pInfo != null) {
				ibtn_email.setImageDrawable(pInfo.icon);
			}
		}
        findViewById(R.id.ibtn_dropbox_backup).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Generates the graph images in the background, uploads each one, then shows the
                // completion dialog on the main thread.
                new AsyncTask<Void, Void, ArrayList<String>>() {
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // show progress dialog
                        showProgressDialog();
                    }

                    ;

                    protected void onPostExecute(ArrayList<String> paths) {
                        super.onPostExecute(paths);
                        dismissProgressDialog();
                        showDialog();
                    }

                    ;

                    @Override
                    protected ArrayList<String> doInBackground(Void... params) {

                        ArrayList<String> paths = new ArrayList<String>();

                        String saveFilenameTmp = "";
                        // Time uses a 24-hour pattern when the time style is 1 and a 12-hour
                        // pattern with an AM/PM marker otherwise.
                        String currentDate = DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(new Date());
                        int timeStyle = PreferenceManager.getInstance(OverTimeGraphActivity.this).getTimeStyle();
                        String sdf_pattern = "";
                        if (timeStyle == 1)
                            sdf_pattern = "HH:mm:ss";
                        else sdf_pattern = "hh:mm:ss aa";
                        String currentTime = new SimpleDateFormat(sdf_pattern).format(new Date());

                        String currentDateTime = currentDate + " " + currentTime;

                        // Slashes become dots, spaces become underscores and colons become dots,
                        // so "a/b c:d" turns into "a.b_c.d" and is usable as a file name.
                        saveFilenameTmp = getString(R.string.MY_OVERTIME_GRAPH) + "_" + currentDateTime + ".pdf";
                        saveFilenameTmp = saveFilenameTmp.replace("/", ".");
                        saveFilenameTmp = saveFilenameTmp.replace(" ", "_");
                        saveFilenameTmp = saveFilenameTmp.replace(":", ".");

                        // The generator receives the same statistic arrays and dictionary the
                        // screen shows and returns the paths of the files it wrote.
                        ReportGenerator reportGenerator = new ReportGenerator(OverTimeGraphActivity.this, maxRange, min, max, showNegative,fromDate,toDate, dictionary, isDecimal);

                        paths = reportGenerator.generate();
                        currentDateTime = currentDateTime.replace(":", ".");

                        try {
                            for (String path : paths) {
                                // Strips the ".png" suffix and known storage directory prefixes,
                                // written either with slashes or with dots, then appends the
                                // timestamp: "/storage/emulated/0/MyOverTime/Week.png" becomes
                                // "Week_" plus the timestamp plus ".png".
                                String customFileName = path.replace(".png", "");
                                customFileName = customFileName.replace(".storage.emulated.0.MyOverTime.", "");
                                customFileName = customFileName.replace("/storage/emulated/0/MyOverTime/", "");
                                customFileName = customFileName.replace(".mnt.sdcard.MyOverTime.", "");
                                customFileName = customFileName + "_" + currentDateTime + ".png";
                                customFileName = customFileName.replace("/", ".");
                                customFileName = customFileName.replace(" ", "_");

                                customFileName = customFileName.replace(":", ".");
                                File file = new File(path);
                                doDropboxBackup(file, customFileName);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                        return paths;
                    }
                }.execute();
            }
        });
        // Opens the export settings screen; its result refreshes the export button icon in
        // onActivityResult.
        findViewById(R.id.ibtn_report_settings).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(OverTimeGraphActivity.this, ExportMailActivity.class), REPORT_SETTINGS_RQST);
			}
		});
	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.alert));
		builder.setMessage(getString(R.string.DB_REPORT_DONE_MSG));
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Uploads one file to a fixed Dropbox folder, overwriting any file with the same name. The
	 * local file is deleted only after a successful upload. On failure its path and target name
	 * are stored through the preference manager for a later upload and the file is kept. With no
	 * file or no client nothing happens.
	 */
	private void doDropboxBackup(File localFile, String customFileName) throws IOException {

		DbxClientV2 mDbxClient = DropboxClientFactory.getClient();
		if (localFile != null && mDbxClient != null) {
			try {

				FileInputStream inputStream = new FileInputStream(localFile);
				mDbxClient.files().uploadBuilder("/Report_MyWorktime_Android/" + customFileName)
						.withMode(WriteMode.OVERWRITE)
						.uploadAndFinish(inputStream);
				localFile.delete();
			} catch (DbxException | IOException e) {
				e.printStackTrace();
				// save to shared preference for future upload
				manager.setFilenameForDropboxFutureBackup(localFile.getAbsolutePath(), customFileName);
			}
		}
	}

	// Segment button onClick
	public void onWeeklyRadioClicked(View v) {
		// show weekly graph
		selectIndx = 0;
		// selectIndx is set before notifying because getView reads maxRange and showNegative at
		// that index. Before the first fetch the dictionary has no entry, so listArray becomes
		// null and the adapter reports zero rows.
		minTv.setText(Util.convertPeriodToString(min[0], isDecimal, totalValueFormat));
		maxTv.setText(Util.convertPeriodToString(max[selectIndx], isDecimal, totalValueFormat));
		listArray = dictionary.get("WEEKLY");
		Util.Log(getString(R.string.SEGMENT_WEEKLY));
		segmentIndicateTv.setText(getString(R.string.SEGMENT_WEEKLY));
		adapter.notifyDataSetChanged();

	}

	public void onMonthlyRadioClicked(View v) {
		// show monthly graph
		selectIndx = 1;
		// Same switch as the weekly handler but for index 1; a null list before the first fetch
		// again yields an empty list.
		listArray = dictionary.get("MONTHLY");
		minTv.setText(Util.convertPeriodToString(min[selectIndx], isDecimal, totalValueFormat));
		maxTv.setText(Util.convertPeriodToString(max[selectIndx], isDecimal, totalValueFormat));
		segmentIndicateTv.setText(getString(R.string.SEGMENT_MONTHLY));
		adapter.notifyDataSetChanged();
	}

	public void onYearlyRadioClicked(View v) {
		// show yearly graph
		selectIndx = 2;
		// Same switch for the yearly index 2.
		listArray = dictionary.get("YEARLY");
		minTv.setText(Util.convertPeriodToString(min[selectIndx], isDecimal, totalValueFormat));
		maxTv.setText(Util.convertPeriodToString(max[selectIndx], isDecimal, totalValueFormat));
		segmentIndicateTv.setText(getString(R.string.SEGMENT_YEARLY));
		adapter.notifyDataSetChanged();
	}

	public void onBackBtnClicked(View v) {
		onBackPressed();
	}

	private void showProgressDialog(){
        // Creates a new dialog on each call; the field keeps only the latest one, and
        // dismissProgressDialog acts on that one.
        progressDialog = new ProgressDialog(OverTimeGraphActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.attachmentMsg));
        progressDialog.show();
    }

    private void dismissProgressDialog(){
        // Dismisses only a dialog that is still showing, so a second call has no effect.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    /*
	 * export to email.
	 */
	public void onEmailBtnClicked(View v) {
		// Exporting requires the export purchase; without it the user can postpone or open
		// PurchaseActivity, and no file is generated.
		if (!manager.isPurchasedItem2_EXPORT()) {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.PRODUCT_INAPP_HEADER));
			alert.setMessage(getString(R.string.PRODUCT_INAPP_MESSAGE));
			alert.setPositiveButton(getString(R.string.LATER), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.setNegativeButton(getString(R.string.TAKE_ME_THERE), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(OverTimeGraphActivity.this, PurchaseActivity.class));
				}
			});
			alert.show();
		} else {

            // The runtime storage permission is checked only from API 23 up to but not including
            // API 31; other versions generate the files directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                boolean hasPermission = (ContextCompat.checkSelfPermission(OverTimeGraphActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    // do generate pdf and export file
                    generateEmailFiles();
                } else {
                    requestWriteStoragePermission();
                }

            } else {
                generateEmailFiles();
            }

		}
	}

    private void generateEmailFiles() {
        // Generates the export files in the background. Afterwards it shows a saved dialog when
        // local saving is enabled, and otherwise hands the paths to sendMail.
        new AsyncTask<Void, Void, ArrayList<String>>() {
            protected void onPreExecute() {
                super.onPreExecute();
                // show progress dialog
                showProgressDialog();
            };

            protected void onPostExecute(ArrayList<String> paths) {
                super.onPostExecute(paths);
                // dismiss progress dialog and
                dismissProgressDialog();
                if(manager.isSaveReportToLocalEnabled()){
                    showSavedDialog();
                } else {
                    sendMail(paths);
                }
            };

            @Override
            protected ArrayList<String> doInBackground(Void... params) {

                ArrayList<String> paths = new ArrayList<String>();
                // When Util.hasKitkat() is false the image generator may produce several files;
                // otherwise DoPdf writes one file and its single path is returned.
                if (!Util.hasKitkat()) {
                    ReportGenerator reportGenerator = new ReportGenerator(OverTimeGraphActivity.this, maxRange, min, max, showNegative,fromDate,toDate, dictionary, isDecimal);
                    paths = reportGenerator.generate();
                } else {
                    String path = new DoPdf(OverTimeGraphActivity.this, maxRange, min, max, showNegative,fromDate,toDate, dictionary, isDecimal).execute();
                    paths.add(path);
                }
                return paths;
            }
        }.execute();
    }

	private void showSavedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.alert));
		builder.setMessage(getString(R.string.DB_REPORT_DONE_MSG));
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Sum of the balances of every schedule dated before fromDate. Each breakdown starts its
	 * running balance from it, so the first period's opening value includes all earlier overtime.
	 */
	int openingBalance = 0;

	/*
	 * fetch all data for given date range
	 */
	private void fetchReportDataFrom(Date fromDate, Date toDate) {
		// Reset on each fetch so a repeated fetch does not add the earlier total again.
		openingBalance = 0;
		// first get opening balance
		Vector<Schedule> schedules = dataBase.getAllSchedule(toDate.getTime(), "ASC");
		for (Schedule scheduleTmp : schedules) {
			if (scheduleTmp.getScheduleDate() >= fromDate.getTime())
				break;
			openingBalance+= getBalanceForSchedule(scheduleTmp);
		}

		// All three breakdowns read openingBalance, so it must be complete before these calls.
		dictionary.put("WEEKLY", getWeeklyBreakdown(fromDate,toDate));
		dictionary.put("MONTHLY", getMonthlyBreakdown(fromDate,toDate));
		dictionary.put("YEARLY", getYearlyBreakdown(fromDate, toDate));

		// By now the dictionary holds new lists, so the list cleared here is the one listArray
		// pointed at before, and listArray is then repointed to the current segment's new list.
		listArray.clear();
		if (selectIndx == 0){
			listArray = dictionary.get("WEEKLY");
		} else if (selectIndx == 1) {
			listArray = dictionary.get("MONTHLY");
		} else if (selectIndx == 2) {
			listArray = dictionary.get("YEARLY");
		}

	}

	/*
	 * get weekly data breakdown by week
	 */
	private ArrayList<ReportItem> getWeeklyBreakdown(Date fromDate, Date toDate) {
		// Widens the range to whole weeks: the start moves back to Monday and the end forward to
		// Sunday, keeping the time of day.
		fromDate = startDateOfWeekContainingDate(fromDate);
		toDate = endingDateOfWeekContainingDate(toDate);

		ArrayList<ReportItem> list = new ArrayList<ReportItem>();
		int openingBalancePerWeek = openingBalance;
		// Walks consecutive seven-day windows from the widened start until a window start reaches
		// the widened end. A range from a Monday to the Sunday of the following week yields two
		// windows.
		while (fromDate.getTime() < toDate.getTime()) {
			// In UTC every day is 24 hours, so each window is exactly seven days long regardless
			// of local daylight saving changes.
			Date lastDate = new DateTime(fromDate).withZone(DateTimeZone.UTC).plusDays(7).toDate();
			Vector<Schedule> schWeek = getSchedulesInRange(fromDate.getTime(), lastDate.getTime());
			int tmpBalanceWeek = 0;
			for (int j = 0; j < schWeek.size(); j++) {
				tmpBalanceWeek += getBalanceForSchedule(schWeek.get(j));
			}
			ReportItem reportItem = null;
			Calendar cal = Calendar.getInstance();
			cal.setTime(fromDate);
			// The week number comes from a default-locale Calendar, while the week boundaries come
			// from Joda's Monday-based day of week.
			String title = getString(R.string.TITLE_WEEK) + ": " + cal.get(Calendar.WEEK_OF_YEAR);
			String subTitle = Util.getDateShortFormat().format(fromDate);
			// maxRange[0] keeps the largest absolute weekly balance for scaling the bars: weeks of
			// -120 and 45 give maxRange 120, min -120, max 45 and showNegative true.
			if(Math.abs(tmpBalanceWeek) > maxRange[0]) {
				maxRange[0] = Math.abs(tmpBalanceWeek);
			}
			if (!showNegative[0]) {
				showNegative[0] = tmpBalanceWeek >= 0 ? false : true;
			}
			if(min[0] > tmpBalanceWeek)
				min[0] = tmpBalanceWeek;
			if(max[0] < tmpBalanceWeek)
				max[0] = tmpBalanceWeek;
			// Each item carries the opening, period and closing balance. With opening 60 and a
			// week of -30 the closing is 30, which becomes the next week's opening.
			reportItem = new ReportItem(openingBalancePerWeek, tmpBalanceWeek, openingBalancePerWeek + tmpBalanceWeek,
					title, subTitle);
			list.add(reportItem);
			openingBalancePerWeek = openingBalancePerWeek + tmpBalanceWeek;
			fromDate = lastDate;
		}
		// get desc oder
		int order = manager.getSortOrder();
		if (order == 1) {
			return list;
		} else {
			ArrayList<ReportItem> listDesc = new ArrayList<ReportItem>();
			for (int i = (list.size() - 1); i >= 0; i--) {
				listDesc.add(list.get(i));
			}
			return listDesc;
		}
	}

	/*
	 * get monthly data breakdown
	 */
	private ArrayList<ReportItem> getMonthlyBreakdown(Date fromDate, Date toDate) {
		// The start is midnight on the 1st in the default time zone; the end is the last day of
		// the last month, computed in UTC.
		fromDate = startDateOfMonthContainingDate(fromDate);
		toDate = endingDateOfMonthContainingDate(toDate);

		ArrayList<ReportItem> list = new ArrayList<ReportItem>();
		int openBalancePerMonth = openingBalance;
		// Each window ends one calendar month later, computed with the default-zone Calendar, so
		// months of different lengths are handled.
		while (fromDate.getTime() < toDate.getTime()) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(fromDate);
			cal.add(Calendar.MONTH, 1);
			Date lastDate = cal.getTime();
			Vector<Schedule> schsMonth = getSchedulesInRange(fromDate.getTime(), lastDate.getTime());
			int tmBalanceMonth = 0;
			for (int j = 0; j < schsMonth.size(); j++) {
				tmBalanceMonth += getBalanceForSchedule(schsMonth.get(j));
			}
			ReportItem reportItem = null;

			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(fromDate);
			// Titles use the locale's short month name and the year; monthly items have an empty
			// subtitle.
			String title = new DateFormatSymbols(Locale.getDefault()).getShortMonths()[cal2.get(Calendar.MONTH)] + ", "
					+ cal2.get(Calendar.YEAR);
			reportItem = new ReportItem(openBalancePerMonth, tmBalanceMonth, openBalancePerMonth + tmBalanceMonth,
					title, "");
			// Same statistics as the weekly loop, kept at index 1.
			if(Math.abs(tmBalanceMonth) > maxRange[1]) {
				maxRange[1] = Math.abs(tmBalanceMonth);
			}
			if (!showNegative[1]) {
				showNegative[1] = tmBalanceMonth < 0 ? true : false;
			}
			if(min[1] > tmBalanceMonth)
				min[1] = tmBalanceMonth;
			if(max[1] < tmBalanceMonth)
				max[1] = tmBalanceMonth;
			list.add(reportItem);
			openBalancePerMonth = openBalancePerMonth + tmBalanceMonth;
			fromDate = lastDate;
		}

		// get desc oder
		int order = manager.getSortOrder();
		if (order == 1) {
			return list;
		} else {
			ArrayList<ReportItem> listDesc = new ArrayList<ReportItem>();
			for (int i = (list.size() - 1); i >= 0; i--) {
				listDesc.add(list.get(i));
			}
			return listDesc;
		}

	}

	/*
	 * get yearly data breakdown
	 */
	private ArrayList<ReportItem> getYearlyBreakdown(Date fromDate, Date toDate) {
		// The start is January 1 of the start year; Calendar.set changes only the date fields, so
		// it keeps the input's time of day.
		fromDate = startDateOfYearContainingDate(fromDate);
		toDate = endingDateOfYearContainingDate(toDate);

		ArrayList<ReportItem> list = new ArrayList<ReportItem>();
		int openingBalanceTmp = openingBalance;
		while (fromDate.getTime() < toDate.getTime()) {
			// Windows advance by one year in UTC; each balance includes schedules in [start, start
			// + 1 year).
			Date lastDate = new DateTime(fromDate).withZone(DateTimeZone.UTC).plusYears(1).toDate();

			Vector<Schedule> schsYear = getSchedulesInRange(fromDate.getTime(), lastDate.getTime());

			int tmpBalancePerYear = 0;
			for (int j = 0; j < schsYear.size(); j++) {
				tmpBalancePerYear += getBalanceForSchedule(schsYear.get(j));
			}
			ReportItem reportItem = null;
			Calendar cal = Calendar.getInstance();
			cal.setTime(fromDate);
			// Yearly items are titled with the calendar year and have no subtitle; statistics go
			// to index 2.
			String title = getString(R.string.TITLE_YEAR) + ": " + cal.get(Calendar.YEAR);
			if(Math.abs(tmpBalancePerYear) > maxRange[2]) {
				maxRange[2] = Math.abs(tmpBalancePerYear);
			}
			if (!showNegative[2]) {
				showNegative[2] = tmpBalancePerYear < 0 ? true : false;
			}
			if(min[2] > tmpBalancePerYear)
				min[2] = tmpBalancePerYear;
			if(max[2] < tmpBalancePerYear)
				max[2] = tmpBalancePerYear;

			reportItem = new ReportItem(openingBalanceTmp, tmpBalancePerYear, openingBalanceTmp + tmpBalancePerYear,
					title, "");
			list.add(reportItem);
			openingBalanceTmp = openingBalanceTmp + tmpBalancePerYear;
			fromDate = lastDate;
		}
		// get desc oder
		int order = manager.getSortOrder();
		// Same order rule as the other breakdowns.
		if (order == 1) {
			return list;
		} else {
			ArrayList<ReportItem> listDesc = new ArrayList<ReportItem>();
			for (int i = (list.size() - 1); i >= 0; i--) {
				listDesc.add(list.get(i));
			}
			return listDesc;
		}
	}

    /**
     * Joda numbers days 1 for Monday to 7 for Sunday in UTC, so subtracting dayOfWeek - 1 days
     * lands on Monday: a Wednesday (3) moves back 2 days.
     */
    private Date startDateOfWeekContainingDate (Date date) {
        DateTime jodaDate = new DateTime(date).withZone(DateTimeZone.UTC);

        return jodaDate.minusDays(jodaDate.getDayOfWeek() - 1).toDate();
    }

    private Date endingDateOfWeekContainingDate(Date date) {
        DateTime jodaDate = new DateTime(date).withZone(DateTimeZone.UTC);

        // Adding 7 - dayOfWeek days lands on Sunday: a Wednesday (3) moves forward 4 days, and a
        // Sunday stays put.
        return jodaDate.plusDays(7 - jodaDate.getDayOfWeek()).toDate();
    }

    private Date startDateOfMonthContainingDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The three-argument GregorianCalendar constructor sets the time to midnight in the
        // default time zone, dropping the input's time of day.
        calendar = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
        return calendar.getTime();
    }

    private Date endingDateOfMonthContainingDate(Date date) {
        Date startDate = startDateOfMonthContainingDate(date);
        DateTime jodaDate = new DateTime(startDate).withZone(DateTimeZone.UTC);

        // Adding one month to the 1st and subtracting one day gives the last day of that month,
        // whatever its length.
        return jodaDate.plusMonths(1).minusDays(1).toDate();
    }

    private Date startDateOfYearContainingDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Month index 0 is January in Calendar.
        calendar.set(calendar.get(Calendar.YEAR), 0, 1);
        return calendar.getTime();
    }

    private Date endingDateOfYearContainingDate(Date date) {
        Date startDate = startDateOfYearContainingDate(date);
        DateTime jodaDate = new DateTime(startDate).withZone(DateTimeZone.UTC);

        // One year after January 1, minus a day, gives December 31 of the same year.
        return jodaDate.plusYears(1).minusDays(1).toDate();
    }


	/*
	 * get balance in mins for one schedule date
	 */

	private long getBalanceForSchedule(Schedule scd) {
		// Returns a schedule's balance in minutes. Only time sheets whose activity exists and is
		// in estimate mode count. Flat entries add their flat time, or subtract it when the
		// activity reduces overtime. Timed entries add their duration times the hourly rate, minus
		// the break when break flat hours is set. The offset is subtracted and the bonus added
		// only when at least one entry counted. Example: start 1320, end 120, rate 1.5, break 30,
		// offset 480 gives 240 minutes, 360 weighted, 315 after the break, and -165 without bonus.
		Vector<TimeSheet> tss = dataBase.getAllTimeSheet(scd);
		int tmpOffset = scd.getOffset();
		WorkingDayItem workingDayItem = scd.getWorkingDayItem();
		Condition c1 = null, c2 = null;
		if (workingDayItem != null) {
			c1 = workingDayItem.getCondition1();
			c2 = workingDayItem.getCondition2();
		}
		int tmpBouns = 0, tmpHour = 0, tmpMins = 0;
		boolean haveRunItem = false;
		for (int i = 0; i < tss.size(); i++) {
			TimeSheet ts = tss.get(i);
			OvertimeActivity activity = getActivity(ts);
			// add if is estimate mode
			if (activity != null && activity.isEstimateMode()){
				// non-flat entries need both start and end time set
				if(activity.isFlatMode() ||
						(ts.getStartTime() >= 0 && ts.getEndTime() >= 0)) {
					haveRunItem = true;
					if (activity.isEstimateMode()){
						if (activity.isFlatMode()) {
							if(activity.isOvertimeReduce()) {
								tmpMins-= ts.getFlatTime();
								tmpHour-= ts.getFlatTime();
							} else {
								tmpMins+= ts.getFlatTime();
								tmpHour+= ts.getFlatTime();
							}
						} else {
							// An end before the start means the entry crosses midnight, so 1440
							// minutes are added: 1320 to 120 gives 1440 - 1320 + 120 = 240.
							if (ts.getEndTime() < ts.getStartTime()) {
								tmpMins += ((1440 - ts.getStartTime() + ts.getEndTime()) * activity.getHourlyRate());
								tmpHour += 1440 - ts.getStartTime() + ts.getEndTime();
							} else {
								tmpMins += ((ts.getEndTime() - ts.getStartTime()) * activity.getHourlyRate());
								tmpHour += (ts.getEndTime() - ts.getStartTime());
							}

							// tmpHour keeps unweighted minutes for the hour bonus, while tmpMins
							// keeps the rate-weighted minutes that form the balance.
							if (ts.getBreakTime() > 0 && activity.isBreakFlatHours()) {
								tmpMins -= (ts.getBreakTime() * activity.getHourlyRate());
								tmpHour -= (ts.getBreakTime());
							}

							// calculate time bonus
							if (c1 != null && c2 != null) {
								// The time bonus is computed per timed entry and only when both
								// working-day conditions exist; flat entries never earn it.
								tmpBouns += TimeBonusCalculator.getInstance().calculateBonus(c1, c2,
										ts.getStartTime(), ts.getEndTime(), ts.getBreakTime());
							}

						}

					}
				}

			}
		}

		// The hour bonus uses the day's total unweighted minutes, including flat time, and is
		// computed even when the bonus is later left out of the balance.
		if (c1 != null && c2 != null) {
			tmpBouns += HourBonusCalculator.getInstance().calculateBonus(c1, c2, tmpHour);
		}

		// A day without counted entries returns 0, so its offset is not charged; the bonus is
		// included only when the working day says it should be added.
		if (haveRunItem) {
			if (workingDayItem != null && workingDayItem.shouldAddToBalance()) {
				return tmpMins - tmpOffset + tmpBouns;
			} else {
				return tmpMins - tmpOffset;
			}

		} else
			return 0;
	}

	/*
	 * get activity for time sheet
	 */

	private OvertimeActivity getActivity(TimeSheet ts) {
		// Linear search by id over the loaded activities; returns null when no activity matches,
		// and the caller then skips that time sheet.
		OvertimeActivity item = null;
		for (int j = 0; j < activities.size(); j++) {
			if (activities.get(j).getId() == ts.getActivityId()) {
				item = activities.get(j);
				break;
			}

		}
		return item;
	}

    /**
     * Builds a multi-attachment mail aimed at the selected mail app, given as package at index 1
     * and class at index 2, and falls back to a chooser when that app cannot handle it.
     */
    private void sendMail(ArrayList<String> paths) {
        Intent email = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        String emailAddress = "";
        String[] emails = new String[]{""};
        PreferenceManager preferenceManager = PreferenceManager.getInstance(OverTimeGraphActivity.this);
        // With no stored address the recipient array holds one empty string, so the mail app opens
        // with no address filled in.
        if (preferenceManager.getEmail().length() > 0) {
            emailAddress = preferenceManager.getEmail();
            emails[0] = emailAddress;
        }
        email.putExtra(android.content.Intent.EXTRA_EMAIL, emails);

        email.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.MY_OVERTIME_GRAPH_SUBJECT));

        email.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.MY_OVERTIME_GRAPH_BODY));
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : paths) {
            File file = new File(path);
            // Attachments are passed as content URIs from the app's FileProvider authority, which
            // lets the receiving app read the files.
            Uri uri = FileProvider.getUriForFile(this, "com.drarodex.myworktime.provider", file);
            uris.add(uri);
        }
        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        String[] selectedMail = preferenceManager.getSelectedMailApp();

        email.setClassName(selectedMail[1], selectedMail[2]);

        if(BaseGenerateEmailFileTask.isTargetAppExist(this, email, selectedMail[1], selectedMail[2])){
            startActivity(email);
        } else {
            Intent chooser = Intent.createChooser(email, "");
            startActivity(chooser);
        }
	}

	/**
	 * The window is half-open, [fromDate, toDate), so a schedule exactly on a boundary is counted
	 * once, in the later period.
	 */
	private Vector<Schedule> getSchedulesInRange(long fromDate, long toDate) {
		Vector<Schedule> summerStyles = new Vector<Schedule>();
		for (int i = 0; i < schedules.size(); i++) {
			Schedule scd = schedules.get(i);
			if (scd.getScheduleDate() >= fromDate && scd.getScheduleDate() < toDate)
				summerStyles.add(scd);
		}
		return summerStyles;
	}

	/**
	 * Ignores ArrayAdapter's own storage and reads the activity's listArray and selectIndx
	 * directly; resource 0 is passed because getView inflates its own row layout.
	 */
	private class ListAdapter extends ArrayAdapter<ReportItem> {
		Context context;

		public ListAdapter(Context context, int resource) {
			super(context, resource);
			this.context = context;
		}

		@Override
		public int getCount() {
			// listArray is null when a segment is chosen before its breakdown exists, and the list
			// then shows no rows.
			return listArray == null ? 0 : listArray.size();
		}

		@Override
		public ReportItem getItem(int position) {
			return listArray.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				// Rows are inflated only when no recycled view is supplied; reused rows are
				// rebound below.
				convertView = inflater.inflate(R.layout.graph_report_row, null);
			}

			TextView graphDateTitleTv = (TextView) convertView.findViewById(R.id.graph_date_title);
			TextView graphDateSubtitleTv = (TextView) convertView.findViewById(R.id.graph_date_subtitle);
			ReportItem reportItem = getItem(position);
			graphDateTitleTv.setText(reportItem.getTitle());
			graphDateSubtitleTv.setText(reportItem.getSubTitle());
			BarView barView = (BarView) convertView.findViewById(R.id.barView);
			// Each bar is scaled against the current segment's largest absolute balance and may
			// extend below zero only if that segment has a negative period.
			barView.setData(maxRange[selectIndx], reportItem.getRange(), showNegative[selectIndx]);
			return convertView;
		}

	}

    /**
     *
     * Request storage permission request.
     */
    private void requestWriteStoragePermission() {
        // The result is handled in onRequestPermissionsResult under REQUEST_WRITE_STORAGE.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_STORAGE);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The export settings may have changed local saving or the mail app, so the button icon is
		// recomputed with the same rules as in initView.
		if(requestCode == REPORT_SETTINGS_RQST) {
			ImageButton ibtn_email = (ImageButton) findViewById(R.id.ibtn_email);
			if(manager.isSaveReportToLocalEnabled()){
				ibtn_email.setImageResource(R.drawable.ic_download);
			} else {
				String selectedMailApp = manager.getSelectedMailApp()[1];
				PInfo pInfo = Util.getPInfo(selectedMailApp, this);
				if(pInfo != null) {
					ibtn_email.setImageDrawable(pInfo.icon);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Export resumes only when the first result is granted; otherwise a non-cancelable dialog
        // explains the requirement, and closing it does nothing further.
        if (requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                generateEmailFiles();
            } else {
                // permission denied, tell the user it is required
                new AlertDialog.Builder(this).setTitle(R.string.permission_required)
                        .setMessage(R.string.permission_required_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            }
        }
    }
	
}
