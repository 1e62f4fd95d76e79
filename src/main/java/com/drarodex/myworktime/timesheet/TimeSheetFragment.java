/*
 * Shows one working day's time sheets as pages of a ViewPager and keeps that day's totals, bonus
 * and balance up to date. The displayed day is held in currentDate as a GMT-midnight key;
 * jumpToDate or updatePagerView looks up or creates the Schedule for that key and fills the shared
 * static timeSheets vector, whose element i is rendered as page i by MyPagerAdapter. Button
 * handlers, pickers and check-in/out clicks change TimeSheet objects in that vector, then call
 * estimateIndicators, which recomputes the figures and calls updateDataSet to write schedule and
 * sheets to DataBase and broadcast ACTION_DB_UPDATE. The database is opened in onViewCreated and
 * again in onResumeJob, and onPause saves the current day before closing it, so every query runs
 * between those calls.
 */
package com.drarodex.myworktime.timesheet;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.caldroid.CaldroidFragment;
import com.caldroid.CaldroidListener;
import com.drarodex.myworktime.AbsFragment;
import com.drarodex.myworktime.Global;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.database.tables.WorkingDayItemTable;
import com.drarodex.myworktime.help.PurchaseActivity;
import com.drarodex.myworktime.helper.DailyParamHelper;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.MyTemplate;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.Settings;
import com.drarodex.myworktime.model.SettingsDayTemplate;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.notification.AlertNotificationUpdater;
import com.drarodex.myworktime.settings.EditOvertimeActActivity;
import com.drarodex.myworktime.settings.OvertimeActListActivity;
import com.drarodex.myworktime.utils.HourBonusCalculator;
import com.drarodex.myworktime.utils.TimeBonusCalculator;
import com.drarodex.myworktime.utils.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import net.simonvt.numberpicker.NumberPicker;

/**
 * this fragment contains large part of the MyOvertime functionality,
 * it is designed to display timesheets, views are inflated according to the timesheet size
 * via a view pager.
 */
public class TimeSheetFragment extends AbsFragment implements View.OnClickListener {
	
	/**
	 * Broadcast action sent at the end of every updateDataSet call, after the schedule and its
	 * sheets have been written, so other components can refresh their copy of the day.
	 */
	public static final String ACTION_DB_UPDATE = "com.drarodex.app.timesheet.dbupdate";
	/**
	 * Boolean extra read from the host activity's intent in onViewCreated; when it is true the
	 * purchase prompt is shown even inside the first 12 days after install.
	 */
	public static final String KEY_TIMESHEET_DELETED = "timeSheet_deleted";

	/**
	 * Static and replaced with a new adapter each time initView runs; the current instance is also
	 * handed to TimePickerFragment, ActivityList and CommentDialog so they can refresh the pages.
	 */
	protected static MyPagerAdapter pagerAdapter;
	
	/**
	 * Step between two day keys: 24 × 60 × 60 × 1000 milliseconds. Because days are keyed by GMT
	 * midnight, adding or subtracting it moves exactly one key forward or back.
	 */
	protected static final int singleDayMillis = 86400000;
	
	protected TextView dateTv;

	protected TextView dayTv;

	protected TextView totalTv;

	protected TextView balanceTv;

	protected DataBase database;
	
	private Context mContext;

	private View timesheetSaveBtn;

	protected LinearLayout baseView;

	protected DateFormat formatter;

	protected TextView pagerTv;

	protected ViewPager pager;

	/**
	 * The sheets of the displayed day, in page order: page i of the pager shows element i.
	 * jumpToDate, updatePagerView and updateDataSet replace it with a fresh list from the
	 * database; an entry whose id is -1 has not been inserted yet.
	 */
	protected static Vector<TimeSheet> timeSheets = new Vector<>();
	
	/**
	 * Schedule row of the displayed day. Its offset is the minutes subtracted from the total to
	 * give the balance, and its working day item carries the two bonus conditions read by
	 * estimateIndicators. jumpToDate and updatePagerView create it when the database has none for
	 * currentDate.
	 */
	protected Schedule schedule;
	
	protected LinearLayout buttonLinear;
	
	/**
	 * Display format for periods, read from manager in onViewCreated and onResumeJob and passed to
	 * every Util.convertPeriodToString call.
	 */
	private int totalValueFormat;
	
	protected Button currentDayTemplateBtn;
	
	/**
	 * Every stored activity, enabled or not; getActivity(int) searches it so sheets whose activity
	 * was later disabled still show their title and still count in estimateIndicators.
	 */
	protected Vector<OvertimeActivity> activities = new Vector<>();

	/**
	 * Only the enabled activities; getEnableActivity searches it, so fast check-in, the check-in
	 * button and the activity picker can only assign an enabled activity.
	 */
	protected Vector<OvertimeActivity> enableActivities = new Vector<>();
	
	TextView dailyBonusTv;
	
	TextView dailyTotalWithBonus;
	
	/**
	 * GMT-midnight instant of the displayed day, used as the key in database.getSchedule and
	 * compared by isToday.
	 */
	protected Date currentDate = null;

	/**
	 * Index of the selected page. It can become -1 when a day is loaded with no sheets;
	 * updatePagerText then shows "0".
	 */
	protected int currentPage = 0;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Registered here and unregistered in onDestroyView, so the reload receiver lives as long
		// as the fragment's view.
		IntentFilter filter = new IntentFilter("com.drarodex.datareload.Broadcast");
		getActivity().registerReceiver(receiver, filter);

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rnv=inflater.inflate(R.layout.time_sheet, container,false);
	    return rnv;

	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The database must be open and the activity list loaded before initView, because initView
		// reads yesterday's schedule and looks up the activity of its last sheet.
		mContext = getActivity();
		totalValueFormat = manager.getTotalValueFormat();

        database = new DataBase(getActivity());
		database.open();
		activities  = database.getAllActivity();

		initView(view);


		Calendar day = Calendar.getInstance();
		Date installDate = new Date();

		day.setTime(installDate);

		// Static flag, cleared at once, so the reminder, install, rating and purchase dialogs run
		// only on the first view creation of the process and not on later recreations.
		if (Global.isFirstLaunch) {


			Global.isFirstLaunch = false;
			// checking for if any days need to be reminded

			Date backUpDate = new Date(manager.getLastBackup());
			Calendar backUpDateCal = Calendar.getInstance();
			backUpDateCal.setTime(backUpDate);

			Date currdate = new Date();
			Calendar calendar =  Calendar.getInstance();
			// Set to GMT so DAY_OF_WEEK of a GMT-midnight key gives the weekday of the keyed date,
			// not of the local time at that instant.
			calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
			calendar.setTime(currdate);

			// Walks back from yesterday, collecting the last seven dates whose weekday is enabled
			// in getShowDaysBol, then lists the ones with no stored sheet in one alert.
			if (manager.isDateMissingReminder()) {

				Date yesterday = new Date(System.currentTimeMillis() - TimeSheetFragment.singleDayMillis);

				Calendar prevDate = Calendar.getInstance();
				prevDate.setTime(yesterday);

				prevDate.set(Calendar.MILLISECOND, 0);
				prevDate.set(Calendar.SECOND, 0);
				prevDate.set(Calendar.MINUTE, 0);
				prevDate.set(Calendar.HOUR_OF_DAY, 0);
				// The fields are zeroed in local time and the zone is switched before the time is
				// worked out, so the instant is GMT midnight of yesterday's date, the day key.
				prevDate.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date startDate = prevDate.getTime();

				Date cDate = new Date(startDate.getTime());

				int dayCount =0;

				ArrayList<Date> activeDates = new ArrayList<>();

				// Only enabled weekdays are counted, so with Monday to Friday enabled the seven
				// dates reach back over the weekend, about nine calendar days.
				while (dayCount<7){
					// check for weekday
					calendar.setTime(cDate);

					// Calendar numbers Sunday 1 to Saturday 7; subtracting 2 gives Monday 0 to
					// Saturday 5 and Sunday -1, which is moved to 6 below. getShowDaysBol is
					// indexed Monday first, so a Wednesday (4) reads index 2.
					int currentDay = calendar.get(Calendar.DAY_OF_WEEK)-2;// -2 is because in Calendar life begins with sunday ;-)

					if (currentDay<0){
						currentDay = 6;
					}

					if (manager.getShowDaysBol()[currentDay]) {
						dayCount++;
						activeDates.add(cDate);
					}

					// Steps back one day key whether or not the date counted.
					cDate = new Date(cDate.getTime() - TimeSheetFragment.singleDayMillis);
				}

				ArrayList<Date> emptySheets = new ArrayList<>();
				for (Date date:activeDates) {
					boolean isemptyShift = true;
					// A date counts as empty when it has no schedule at all or a schedule with no
					// sheets.
					Schedule emptyShiftItem = database.getSchedule(date.getTime());
					if (emptyShiftItem != null){

						Vector<TimeSheet> timesheets = database.getAllTimeSheet(emptyShiftItem);

						if (timesheets.size()>0){
							isemptyShift = false;
						}
					}
					if (isemptyShift){
						emptySheets.add(date);
					}
				}

				if (emptySheets.size()>0){
					showDateReminderAlert(emptySheets);
				}
			}


			// A negative install date means none was recorded yet, so this is the first launch
			// after install: record now, show the day-limitation notice, reset the sheet counter
			// and mark the home directory as no-media.
			if (manager.getInstallDate() < 0){
				manager.setInstallDate(new Date().getTime());

				showDayLimitationAlertMsg();
				manager.setTimeSheetCount(0);

				Util.markHomeDirectoryAsNoMedia();
			}


			// The next milestone is always moved to the current count plus 10 before comparing,
			// while the comparison uses the old milestone read above. Example: count 25, stored
			// milestone 20 gives a new milestone of 35 and shows the prompt.
			if (!manager.isAppRated()){
				int currentTimeSheetCount = manager.getTimeSheetCount();
				int remindtimeSheetcount = manager.getTimeMilestoneCount();

				manager.setTimeMileStoneSheetCount(currentTimeSheetCount + 10);

				if (currentTimeSheetCount>=remindtimeSheetcount) {
					String message = getString(R.string.APPIRATER_MESSAGE);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext)
							.setTitle(getString(R.string.APPIRATER_MESSAGE_TITLE))
							.setMessage(message)
							.setPositiveButton(getString(R.string.APPIRATER_RATE_LATER),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();

										}
									})
							.setNegativeButton(getString(R.string.APPIRATER_RATE_BUTTON),
									new DialogInterface.OnClickListener() {
										// Only this button marks the app as rated; the other
										// button just closes the dialog, so the prompt returns
										// once the count reaches the next milestone.
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.drarodex.myworktime"));
											startActivity(intent);
											manager.setAppRated(true);
										}
									});
					alertDialogBuilder.show();


				}
			}
		
		// Purchase prompt for free users, still inside the first-launch block. It checks whether
		// any schedule returned for the cutoff twelve days before now has sheets, and also honours
		// the deleted-timesheet extra.
		if (!manager.isPurchasedItem1_TIMESHEET()){
			
			Date installDateINAPP = new Date(manager.getInstallDate());
			Calendar prevInstallDate = Calendar.getInstance();
			// prevInstallDate first holds now minus 12 days as the cutoff for getAllSchedule; it
			// is reused below for install date plus 12 days.
			prevInstallDate.add(Calendar.DATE, -12);
			Date previousDate = prevInstallDate.getTime();
			boolean wasTimesheetDeleted = getActivity().getIntent().getExtras()!=null?getActivity().getIntent().getExtras().getBoolean(KEY_TIMESHEET_DELETED):false;

			Vector<Schedule> schedules = database.getAllSchedule(previousDate.getTime());

			for (int i = 0; i < schedules.size(); i++) {
				Vector<TimeSheet> timesheets = database.getAllTimeSheet(schedules.get(i));
				if (timesheets.size() > 0) {
					wasTimesheetDeleted = true;
					break;
				}
			}

			prevInstallDate.setTime(installDateINAPP);
			prevInstallDate.add(Calendar.DATE, 12);

			Date date = new Date();
			// stays silent only within the first 12 days after install when no timesheet was found
			boolean showAlert = prevInstallDate.getTime().getTime() <= date.getTime() || wasTimesheetDeleted;


			if (showAlert){
				showInappAlert();
			}
		 }
		}
		
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (manager.isPurchasedItem1_TIMESHEET()){
				view.findViewById(R.id.tv_free_version_warning).setVisibility(View.GONE);
			}else{
				view.findViewById(R.id.tv_free_version_warning).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shown once, when the install date is first recorded.
	 */
	private void showDayLimitationAlertMsg() {
		String message = getString(R.string.timesheet_limitation_msg);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.alert))
				.setMessage(message)
				.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
		alertDialogBuilder.show();
	}
	/**
	 * LATER only dismisses; TAKE_ME_THERE opens PurchaseActivity. The action that triggered the
	 * prompt continues either way, because callers do not check any result.
	 */
	private void showInappAlert() {
		String message = getString(R.string.PRODUCT_INAPP_MESSAGE2);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.PRODUCT_INAPP_HEADER2))
				.setMessage(message)
				.setPositiveButton(getString(R.string.LATER),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.TAKE_ME_THERE),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(mContext, PurchaseActivity.class);
								startActivity(intent);
							}
						});
		AlertDialog alert = alertDialogBuilder.show();
		TextView textView = (TextView) alert.findViewById(android.R.id.message);	

	}

	/**
	 * For free users, prompts when the displayed day lies beyond the plusElevenDays bound after
	 * now or before the minusElevenDays bound. It is called at the start of the template, copy and
	 * fast check-in handlers and never stops them.
	 */
	private void checkInApp() {
		if (!manager.isPurchasedItem1_TIMESHEET()){
			
			Date currDate = new Date();

			long plusElevenDays  =(currDate.getTime()+950400000);
			long minusElevenDays  =(currDate.getTime()-950400000);
			
			// The comparison is strict, so a day exactly on either bound does not prompt.
			if (currentDate.getTime() > plusElevenDays || currentDate.getTime() < minusElevenDays){
				
				showInappAlert();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Registered in onResume and unregistered in onPause, so notification-side database
		// changes reload the day only while the fragment is resumed.
		getActivity().registerReceiver(dbUpdateReceiver, new IntentFilter(
				"com.drarodex.myworktime.notification.dbupdate"));

		onResumeJob();
	}
	
	/**
	 * Reopens the database closed by onPause, rereads the period format, shows or hides the five
	 * shortcut buttons from their settings, reloads the displayed day and updates the free-version
	 * warning.
	 */
	private void onResumeJob(){
        
        database.open();
        totalValueFormat = manager.getTotalValueFormat();
        
        if (manager.isShowDayTemplateEnable()) {
  			getView().findViewById(R.id.currentDayTemplateBtn).setVisibility(View.VISIBLE);
      	}else{
      		getView().findViewById(R.id.currentDayTemplateBtn).setVisibility(View.GONE);
      	}
      	
      	if (manager.isShowMyTemplateEnable()) {
  			getView().findViewById(R.id.inserMyTemplateBtn).setVisibility(View.VISIBLE);
      	}else{
      		getView().findViewById(R.id.inserMyTemplateBtn).setVisibility(View.GONE);
      	}
      	
      	if (manager.isShowCopyLastSheetEnable()) {
  			getView().findViewById(R.id.copyLastSheetBtn).setVisibility(View.VISIBLE);
      	}else{
      		getView().findViewById(R.id.copyLastSheetBtn).setVisibility(View.GONE);
      	}
      	
      	if (manager.isFastCheckInEnable()) {
  			getView().findViewById(R.id.fastChecInBtn).setVisibility(View.VISIBLE);
      	}else{
      		getView().findViewById(R.id.fastChecInBtn).setVisibility(View.GONE);
      	}
      	
      	if (manager.isShowMyActivityEnable()) {
  			getView().findViewById(R.id.btn_my_activity_short_cut).setVisibility(View.VISIBLE);
      	}else{
      		getView().findViewById(R.id.btn_my_activity_short_cut).setVisibility(View.GONE);
      	}        
        
        // Loaded after the buttons are set up; jumpToDate in turn decides whether the button panel
        // or the pager is visible.
        loadDataSet();
        
        if (manager.isPurchasedItem1_TIMESHEET()){
			view.findViewById(R.id.tv_free_version_warning).setVisibility(View.GONE);
		}else{
			view.findViewById(R.id.tv_free_version_warning).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Activity lists are reloaded before jumpToDate because jumpToDate ends in estimateIndicators,
	 * which looks activities up. The last page is then selected: with 3 sheets currentPage is 2
	 * and the counter reads "3/3".
	 */
	private void loadDataSet(){
		activities = database.getAllActivity();
        enableActivities = database.getAllEnabledActivity();
        
        jumpToDate(dateTv,dayTv,currentDayTemplateBtn,buttonLinear,pager);

        currentPage = timeSheets.size()-1;
        if (timeSheets.size() <=0) {
            currentPage = 0;
        }
        pagerAdapter.notifyDataSetChanged();
        updatePagerText(pagerAdapter, currentPage);
	}
	
	@Override
	public void onPause() {
		getActivity().unregisterReceiver(dbUpdateReceiver);

		// update data base
		updateDataSet();

		database.close();
		super.onPause();
	}

	/**
	 * Finds the element views, wires listeners and works out the first day to show. currentDate
	 * starts as today's key, but if yesterday's last sheet is an open time-based entry (end time
	 * -1, activity neither flat nor flat-break) the fragment opens on yesterday, so a shift begun
	 * before midnight can still be checked out there.
	 */
	private void initView(View view) {

		dailyBonusTv = view.findViewById(R.id.tv_dailybonus_timesheet);

		dailyTotalWithBonus = view.findViewById(R.id.tv_daily_total_timesheet);

		view.findViewById(R.id.btn_daily_parameter).setOnClickListener(this);

		Calendar day = Calendar.getInstance();


		// Today's key is built like yesterday's key in onViewCreated: fields zeroed in local time,
		// then the zone switched to GMT before the instant is read.
		day.set(Calendar.MILLISECOND, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.HOUR_OF_DAY,0);

		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		currentDate = day.getTime();
		Date prevDate = new Date(currentDate.getTime() - TimeSheetFragment.singleDayMillis);
		Schedule prevschedule = database.getSchedule(prevDate.getTime());

		if (prevschedule!=null){
			Vector<TimeSheet> prevtimesheets = database.getAllTimeSheet(prevschedule);
			if (prevtimesheets.size()>0){
				TimeSheet lastSheet = prevtimesheets.get(prevtimesheets.size()-1);
				OvertimeActivity activity = getActivity(lastSheet.getActivityId());

				// Example: a sheet started yesterday at 22:00 with no end and a plain time-based
				// activity moves currentDate back one day; a sheet with an end time, or a flat
				// activity, leaves it on today.
				if (activity!= null && !activity.isBreakFlatHours() && !activity.isFlatMode() && lastSheet.getEndTime()==-1){
					currentDate =  new Date(currentDate.getTime() - singleDayMillis);
				}
			}
		}

		// Long date format used for dateTv on every path that changes the day.
		formatter = Util.getLongDateFormat(getActivity());

		// The field view becomes the root linear layout: the fling listener is attached to it and
		// later lookups such as the activity field in onMyActivityBtnClicked go through it.
		this.view = view.findViewById(R.id.rootlinear);
		dateTv = (TextView) view.findViewById(R.id.timesheetDatePickerTv);
		baseView = (LinearLayout) view.findViewById(R.id.timesheetLinearLayout);
		pager = (ViewPager)view.findViewById(R.id.timesheetPager);
		buttonLinear = (LinearLayout) view.findViewById(R.id.timesheetBtnLinear);
		pagerTv = (TextView) view.findViewById(R.id. pagerNumberTv);
		currentDayTemplateBtn = (Button) view.findViewById(R.id.currentDayTemplateBtn);

		dayTv = (TextView) view.findViewById(R.id.timesheetDayTv);
		totalTv = (TextView) view.findViewById(R.id.timesheetTotalTv);
		balanceTv = (TextView) view.findViewById(R.id.timesheetBalanceTv);
		
		timesheetSaveBtn = view.findViewById(R.id.timesheetSaveBtn);
		

		// Weekday name formatted in GMT so it names the date of the GMT-midnight key.
		SimpleDateFormat format = new SimpleDateFormat("EEEE", getResources().getConfiguration().locale);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		pagerAdapter = new MyPagerAdapter();
		pager.setAdapter(pagerAdapter);

		String currentDay = format.format(currentDate);
		dayTv.setText(currentDay);

		// Provisional label; jumpToDate and updatePagerView later replace it with the capitalised
		// weekday and the localised TEMPLATE string.
		currentDayTemplateBtn.setText(format.format(currentDate.getTime())+" Template");
		String dateStr = formatter.format(currentDate);
		dateTv.setText(dateStr);

		dateTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// API 23 and above use the platform DatePickerDialog; older versions use the
				// Caldroid calendar dialog whose selection is handled by calendarListener. The
				// platform dialog opens on the current date, not on currentDate.
				if (Build.VERSION.SDK_INT >= 23){
					Calendar cal = Calendar.getInstance();

					DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// set currentDate to the date user selected.
							Calendar day = Calendar.getInstance();

							// The zone is switched to GMT before the fields are set, so the year,
							// month and day are read as GMT and the instant is GMT midnight of the
							// picked date, e.g. 5 March 00:00 GMT.
							day.setTimeZone(TimeZone.getTimeZone("GMT"));

							day.set(Calendar.MILLISECOND, 0);
							day.set(Calendar.SECOND, 0);
							day.set(Calendar.MINUTE, 0);
							day.set(Calendar.HOUR_OF_DAY, 0);

							day.set(Calendar.YEAR,year);
							day.set(Calendar.MONTH,monthOfYear);
							day.set(Calendar.DAY_OF_MONTH,dayOfMonth);

							// Formatting and parsing back in GMT with a date-only pattern drops
							// any leftover time of day; the checked ParseException has to be
							// caught here.
							SimpleDateFormat dateFormat  = new SimpleDateFormat("dd-MM-yyyy");
							dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

							String currenDateStr = dateFormat.format(day.getTime());

							try {
								currentDate = dateFormat.parse(currenDateStr);
                                String dateStr = formatter.format(currentDate);
                                dateTv.setText(dateStr);

                                // The old day's schedule and sheets are written (id -1 inserted,
                                // others updated) before the list is cleared and the picked day
                                // loaded; otherwise unsaved edits of the old day would be lost.
                                database.updateSchedule(schedule);

                                for(int i=0;i<timeSheets.size();i++){
                                    TimeSheet t = timeSheets.get(i);
                                    if (t.getId() == -1){
                                        database.insertTimesheet(t);
                                    }else{
                                        database.updateTimesheet(t);
                                    }
                                }

                                timeSheets.clear();

                                jumpToDate(dateTv, dayTv, currentDayTemplateBtn, buttonLinear, pager);

                                pagerAdapter.notifyDataSetChanged();

                                // Selects the last sheet, or -1 when the picked day is empty,
                                // which updatePagerText shows as "0/0".
                                currentPage = timeSheets.size() - 1;
                                updatePagerText(pagerAdapter, currentPage);

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
					dialog.show();
					
				}else{
					Calendar cal = Calendar.getInstance();
					cal.setTime(currentDate);

					// Calendar months are zero-based, so the +1 passes the displayed day's month
					// as 1 to 12.
					CaldroidFragment caldroidFragment = CaldroidFragment.newInstance(mContext, getString(R.string.dateSelectMsg), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));


					cal.setTimeZone(TimeZone.getDefault());

					caldroidFragment.setSelectedDates(cal.getTime(), cal.getTime());

					caldroidFragment.show(getActivity().getSupportFragmentManager(), "CALDROID_DIALOG_FRAGMENT");
					// Selections in this dialog are handled by calendarListener, which loads the
					// chosen day and dismisses the dialog.
					caldroidFragment.setCaldroidListener(calendarListener);

				}
			}
		});

		// Keeps currentPage and the page counter in step when the user swipes between sheets.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				updatePagerText(pagerAdapter, currentPage);
			}

			@Override
			public void onPageScrolled(int positionValue, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Flings on the root view change the day; the thresholds are in MyGestureDetector.
		gestureDetector = new GestureDetector(mContext, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		
		this.view.setOnTouchListener(gestureListener);

        // Every button here routes through onClick, which dispatches on the view id.
        this.view.findViewById(R.id.timesheetPrevBtn).setOnClickListener(this);
        this.view.findViewById(R.id.timesheetNxtBtn).setOnClickListener(this);
        this.view.findViewById(R.id.fastChecInBtn).setOnClickListener(this);
        this.view.findViewById(R.id.btn_my_activity_short_cut).setOnClickListener(this);
        this.view.findViewById(R.id.currentDayTemplateBtn).setOnClickListener(this);
        this.view.findViewById(R.id.inserMyTemplateBtn).setOnClickListener(this);
        this.view.findViewById(R.id.copyLastSheetBtn).setOnClickListener(this);
        this.view.findViewById(R.id.timesheetSaveBtn).setOnClickListener(this);

        this.view.findViewById(R.id.leftArrow).setOnClickListener(this);
        this.view.findViewById(R.id.pagerNextBtn).setOnClickListener(this);
        this.view.findViewById(R.id.addTimeSheetBtn).setOnClickListener(this);
        this.view.findViewById(R.id.removeTimeSheetbtn).setOnClickListener(this);
	}

	/**
	 * "Save" stores the day's sheets as a template; it needs at least one sheet, otherwise only a
	 * toast is shown.
	 */
	public void onTimeSheetSaveBtnClicked(View view2){
		if (TimeSheetFragment.timeSheets.size() > 0) {
			showTimeSheetSaveDialog();
		}else{
			Util.showShortToast(getString(R.string.time_sheet_save_error_msg),mContext);
		}
	}
	
	/**
	 * Offers the two template targets: the weekday template (insertWorkingDayTemplate) or a named
	 * template (showTemplateInsertDialog). The dialog is shown before its buttons are looked up
	 * and labelled.
	 */
	private void showTimeSheetSaveDialog() {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.vertical_btn_dialog);

		dialog.show();

		TextView dialogTitleTv = (TextView) dialog.findViewById(R.id.dialogTitleTv);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
		Button roundStartBtn = (Button) dialog.findViewById(R.id.positiveBtn);
		Button roundEndBtn = (Button) dialog.findViewById(R.id.defaultBtn);

		dialogTitleTv.setText(R.string.time_sheet_save_title);
		cancelBtn.setText(R.string.cancel);
		roundStartBtn.setText(R.string.dayTemplate);
		roundEndBtn.setText(R.string.settingsMyTemplate);

		roundEndBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTemplateInsertDialog();
				dialog.dismiss();
			}
		});

		roundStartBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insertWorkingDayTemplate();
				dialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Request code for EditOvertimeActActivity; onActivityResult only calls super, and the day is
	 * reloaded by onResume when the fragment returns.
	 */
	final int ACTIVITY_UPDATE_RQST = 99;

	protected final int ANIM_DURATION = 500;
	
	/**
	 * Direction of the last day change; updatePagerView uses it to keep skipping hidden weekdays
	 * in the same direction.
	 */
	protected boolean rightslide = false; 
	
	/**
	 * Saves the displayed day, clears the list, moves currentDate one day right or left, lets
	 * updatePagerView skip hidden days and load the new one, then selects the last sheet. Any
	 * other direction string reloads the same day.
	 */
	private void rotate_to_right_left(String dir) {
		Schedule c = schedule;

		database.updateSchedule(c);

		for(int i=0;i<timeSheets.size();i++){
			TimeSheet t = timeSheets.get(i);
			if (t.getId() == -1){
				database.insertTimesheet(t);
			}else{
				database.updateTimesheet(t);
			}
		}

		timeSheets.clear();
		
		if (dir.equalsIgnoreCase("right")) {
			rightslide = true;
			currentDate = new Date(currentDate.getTime()+singleDayMillis);
		}else if (dir.equalsIgnoreCase("left")) {
			rightslide = false;
			currentDate = new Date(currentDate.getTime()-singleDayMillis);
		}

		updatePagerView(dateTv, dayTv, currentDayTemplateBtn, buttonLinear, pager);
		pagerAdapter.notifyDataSetChanged();

		
		currentPage = timeSheets.size() - 1;

		updatePagerText(pagerAdapter, currentPage);
	}
	
	/**
	 * Replaces the template of the current weekday (Calendar numbering, Sunday 1) with copies of
	 * the displayed sheets. With no template yet, a dateless schedule (-1L) with the day's offset
	 * is inserted and linked by a new SettingsDayTemplate; otherwise the existing template
	 * schedule's sheets are deleted first, so the template is replaced, not merged.
	 */
	private void insertWorkingDayTemplate(){
		Date date = currentDate;
		Calendar day = Calendar.getInstance();
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		day.setTime(date);

		final int weekDay = day.get(Calendar.DAY_OF_WEEK);
		final Vector<TimeSheet> timeSheets = TimeSheetFragment.timeSheets;
		final Settings settings = database.getSettings();
		int scheduleId = -1;
		
		SettingsDayTemplate template = database.getSettingsDayTemplate(weekDay);
		if (template == null) {
			

			Schedule t = new Schedule(schedule.getOffsetTime(), -1L);

			Schedule b =  database.insertSchedule(t);
			

			scheduleId = b.getId();

			SettingsDayTemplate ist = new SettingsDayTemplate(weekDay, weekDay, true, scheduleId,
					settings.getId());

			database.insertSettingsDayTemplate(ist);
		} else {
			Schedule t = database.getSchedule(template.getScheduleId());
			Vector<TimeSheet> deleteList = database.getAllTimeSheet(t);
			scheduleId = t.getId();
			Iterator<TimeSheet> deleteListIterator = deleteList.iterator();
			while(deleteListIterator.hasNext()){
				database.deleteTimesheet(deleteListIterator.next());
			}
		}

		Iterator<TimeSheet> timeSheetsIterator = timeSheets.iterator();
		while(timeSheetsIterator.hasNext()){
			TimeSheet mTimeSheet = timeSheetsIterator.next();
			// Each sheet is copied with the template schedule id, so the day's own rows stay
			// untouched.
			TimeSheet mTime = new TimeSheet(scheduleId, mTimeSheet);
			database.insertTimesheet(mTime);
		}

	}

	/**
	 * Stores the displayed sheets under a new named template: a dateless schedule holding the
	 * day's offset, a MyTemplate row pointing at it and a copy of each sheet. An empty name is
	 * rejected with a toast; nothing here checks for duplicate names.
	 */
	private void showTemplateInsertDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

		alert.setTitle(R.string.kAddName);
		
		final EditText input = new EditText(mContext);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
		
		alert.setView(input);
		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {	            	  
				final String templateName = input.getText().toString();

				if (templateName.length() > 0) {
					final Vector<TimeSheet> timeSheets = TimeSheetFragment.timeSheets;

					Schedule t = new Schedule(schedule.getOffsetTime(), -1L);

					Schedule b =  database.insertSchedule(t);

					int scheduleId = b.getId();


					MyTemplate timeSheetTemplate = new MyTemplate(0, templateName, scheduleId);
					database.insertMyTemplate(timeSheetTemplate);

					Iterator<TimeSheet> timeSheetsIterator = timeSheets.iterator();
					while(timeSheetsIterator.hasNext()){
						TimeSheet mTimeSheet = timeSheetsIterator.next();
						TimeSheet mTime = new TimeSheet(scheduleId, mTimeSheet);
						database.insertTimesheet(mTime);
					}


					Util.showShortToast(getString(R.string.template_insert_msg), mContext);
				} else {
					Util.showShortToast(getString(R.string.empty_text_error_msg), mContext);
				}
			}
		});

		alert.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alert.show();
	}
	
	/**
	 * Switches from the empty-day button panel to the pager and appends a blank sheet; addView
	 * moves currentPage to it. The blank sheet has activity -1, so updateDataSet does not store it
	 * until an activity is chosen.
	 */
	public void onAddTimeSheetBtnClicked(View view2){
		if (buttonLinear.getVisibility() == View.VISIBLE) {
			buttonLinear.setVisibility(View.GONE);
			pager.setVisibility(View.VISIBLE);
		}
		pagerAdapter.addView();
		updatePagerText(pagerAdapter, currentPage);
	}
	
	/**
	 * Moves one page back and stops at 0.
	 */
	public void onPagerPreviousBtnClicked(View view2){
		if (pagerAdapter.getCount()>=1) {
			if (currentPage>=1) {
				currentPage = currentPage-1;
			}
		}
		updatePagerText(pagerAdapter, currentPage);
	}
	
	/**
	 * Moves one page forward and stops at the last page.
	 */
	public void onPagerNextBtnClicked(View view2){
		if (pagerAdapter.getCount() - 1 > currentPage) {
			currentPage = currentPage+1;
		}
		updatePagerText(pagerAdapter, currentPage);
	}
	
	/**
	 * Deletes the selected sheet from the database and the list and selects the page before it.
	 * When no sheet is left, the button panel returns and the schedule's offset is reset to the
	 * weekday's default WorkingDayItem offset and saved. Example: removing the only sheet leaves
	 * count 0, shows the panel and hides the pager.
	 */
	public void onRemoveTimeSheetBtnClicked(View view2){
		if (timeSheets.size() >= 1) {
			database.deleteTimesheet(timeSheets.get(currentPage));
			timeSheets.remove(currentPage);
			if (currentPage > 0) {
				currentPage = currentPage-1;
			}
			pagerAdapter.notifyDataSetChanged();

		}
		
		if (pagerAdapter.getCount() == 0) {
			buttonLinear.setVisibility(View.VISIBLE);

			Calendar day = Calendar.getInstance();
			day.setTimeZone(TimeZone.getTimeZone("GMT"));
			day.setTime(currentDate);

			final int weekDay = day.get(Calendar.DAY_OF_WEEK);

			WorkingDayItem currentItem = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(day.get(Calendar.DAY_OF_WEEK));

			schedule.setOffset(currentItem.getOffset());
			database.updateSchedule(schedule);
			pager.setVisibility(View.GONE);
		}

		updatePagerText(pagerAdapter, currentPage);
		estimateIndicators();
	}
	
	public void onPrevBtnClicked(View view2){
		// The previous-day button plays right_to_left and moves back one day; the next-day button
		// plays left_to_right and moves forward.
		Animation rightToLeftAnim = AnimationUtils.loadAnimation(mContext, R.anim.right_to_left);
		baseView.startAnimation(rightToLeftAnim);
		rotate_to_right_left("left");
	}
	
	public void onNextBtnClicked(View view2){
		Animation rightToLeftAnim = AnimationUtils.loadAnimation(mContext, R.anim.left_to_right);
		baseView.startAnimation(rightToLeftAnim);
		rotate_to_right_left("right");
	}
	
	/**
	 * Lets the user pick a named template and adds its sheets to the displayed day. The template's
	 * working day item is copied as new condition and item rows and linked to this day, the
	 * template sheets are re-pointed to this schedule and inserted, and the day is reloaded from
	 * the database. A template without sheets just adds a blank sheet.
	 */
	public void onInsertTemplateBtnClicked(View view2){
		checkInApp();
		
		final Vector<MyTemplate> myTemplates = database.getAllTemplates();

        TemplateList templateDialog = new TemplateList(mContext,myTemplates);
        templateDialog.show(getActivity().getSupportFragmentManager(),"ActivityList");

        templateDialog.setTemplateListListerner(new TemplateList.TemplateListListener(){


			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int item, long dataPosition) {
				MyTemplate template = myTemplates.get(item);
			    
				if (template != null) {

					Schedule schedule1 = database.getSchedule(template.getScheduleId());
					// The template schedule's offset is set to 0 here, so the day's schedule gets
					// offset 0 below whatever the template stored.
					schedule1.setOffset(0);

					Vector<TimeSheet> timesheets = database.getAllTimeSheet(schedule1);

					if (timesheets != null && timesheets.size()>0){
						WorkingDayItem workingDayItem = schedule1.getWorkingDayItem();

						if (workingDayItem != null){
							Condition frst = workingDayItem.getCondition1();
							Condition sec = workingDayItem.getCondition2();

							// Inserting the conditions and the item as new rows gives this day its
							// own copies, so editing its daily parameters later does not change
							// the template's.
							frst.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(frst));
							sec.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(sec));

							workingDayItem.setCondition1Id(frst.getId());
							workingDayItem.setCondition2Id(sec.getId());

							workingDayItem.setId((int) MyOvertimeApplication.get().getDbManager().insertWorkingDayItem(workingDayItem));

							TimeSheetFragment.this.schedule.setWorkingDayItemId(workingDayItem.getId());

						}
						TimeSheetFragment.this.schedule.setOffset(schedule1.getOffset());
						database.updateSchedule(TimeSheetFragment.this.schedule);
						for (int i = 0; i < timesheets.size(); i++) {
							TimeSheet t = timesheets.get(i);
							t.setScheduleId(TimeSheetFragment.this.schedule.getId());
							database.insertTimesheet(t);
						}

						// The reload lists existing and added sheets together; page 0 is selected.
						currentPage = 0;
						updatePagerView(dateTv, dayTv, currentDayTemplateBtn, buttonLinear, pager);
						pagerAdapter.notifyDataSetChanged();

						updatePagerText(pagerAdapter, currentPage);

					}else{
						onAddTimeSheetBtnClicked(view2);
					}

					
				}
			}
		});
	}
	
	/**
	 * Searches back up to 30 day keys for the nearest earlier day with sheets, copies its offset
	 * and inserts its sheets into the displayed day, then reloads. Example: on a Monday with an
	 * empty weekend, i = 3 copies Friday. If nothing is found, one blank sheet is added instead.
	 */
	public void onCopyLastSheetBtnClicked(View view2){
		checkInApp();
		currentPage = 0;
		Vector<TimeSheet> timesheets = new Vector<>();
    	
    	for (int i = 1; i <= 30; i++) {
    		Schedule f = database.getSchedule(currentDate.getTime() - ((long) singleDayMillis * i));
    		if (f != null) {

                timesheets = database.getAllTimeSheet(f);
    			if (timesheets != null && timesheets.size() >0) {

					this.schedule.setOffset(f.getOffset());
                    database.updateSchedule(this.schedule);

					if (buttonLinear.getVisibility() == View.VISIBLE) {
						buttonLinear.setVisibility(View.GONE);
						pager.setVisibility(View.VISIBLE);
					}

					for (int j = 0; j < timesheets.size(); j++) {
						TimeSheet t = timesheets.get(j);
						t.setScheduleId(this.schedule.getId());
                        database.insertTimesheet(t);
                    }
    				updatePagerView(dateTv, dayTv, currentDayTemplateBtn, buttonLinear, pager);
    				pagerAdapter.notifyDataSetChanged();
    				updatePagerText(pagerAdapter, currentPage);
    				break;
				}
    		
    		}
		}
    	
        if (timesheets == null || timesheets.size() <=0) {
        	onAddTimeSheetBtnClicked(view2);
		} 
	}
	
	/**
	 * Fast check-in only works while the empty-day panel is shown, that is when the day has no
	 * sheets.
	 */
	public void onFastCheckinBtnClicked(View view2){
		checkInApp();
		if (buttonLinear.getVisibility() == View.VISIBLE) {
			fastCheckIn();
		}
	}
	
	/**
	 * Adds a running sheet for the configured fast check-in activity, starting at the current time
	 * rounded to the start interval. Every existing sheet's check-in and check-out buttons are
	 * greyed first, before the activity check, so they are greyed even when no enabled activity is
	 * set and only a toast appears.
	 */
	private void fastCheckIn(){
		Calendar day = Calendar.getInstance();
		
		final int hour = day.get(Calendar.HOUR_OF_DAY);
		
		final int min = hour * 60 + day.get(Calendar.MINUTE);

		int roundValueStart = manager.getTimeIntervalStart();

		int roundingOptionsStart = manager.getRoundingOptionStart();

		int remainder = 0;

		if (roundingOptionsStart == 2) {
			// round to nearest
			remainder = (int) ((float) min / roundValueStart + 0.5);
		}else if (roundingOptionsStart == 1) {
			// round down
			remainder = (int) ((float) min / roundValueStart);
		}else {
			// round up
			remainder = (int) ((float) min / roundValueStart + 1);
		}


        // Worked example with 09:07 and a 15-minute interval: min = 547 and 547 / 15 = 36.47.
        // Nearest gives 36.97, cut to 36, so 540 (09:00); down gives 36, so 540; up gives 37, so
        // 555 (09:15). Up always adds a step, so an exact 09:00 also becomes 09:15.
        final int startTime = remainder * roundValueStart;

		int activityId = manager.getFastCheckInActivityId();



		OvertimeActivity activity = getEnableActivity(activityId);

		for (int i= 0; i<timeSheets.size(); i++){
			TimeSheet checkingSheet = timeSheets.get(i);
			checkingSheet.setCheckInBtnColor(TimeSheet.CheckInOutButtonColor.GREY);
			checkingSheet.setCheckOutBtnColor(TimeSheet.CheckInOutButtonColor.GREY);
		}
		
		if (activity == null){
			
			Util.showShortToast(getString(R.string.null_fast_check_in_waring), mContext);
			return;
		}

		Calendar currentDay = Calendar.getInstance();

		currentDay.setTime(currentDate);

		final int weekDay = currentDay.get(Calendar.DAY_OF_WEEK);
		
		int offset = schedule.getOffset();

		int min1 = -1;

		// Activities with a flat break get their default break; others get -1, meaning no break.
		if (activity.isBreakFlatHours()){
			min1 = activity.getBreakDefault();
		}
		
		int scheduleId = schedule.getId();
        // id -1 marks the sheet as new; updateDataSet inserts it and stores the returned row. A
        // green check-in button marks it as running.
        TimeSheet mTime = new TimeSheet(-1, "", -1, -1, offset, min1, 0, -1, scheduleId,
                TimeSheet.CheckInOutButtonColor.GREEN, TimeSheet.CheckInOutButtonColor.GREY);
		mTime.setActivityId(activity.getId());
		
		buttonLinear.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);

		int newStartTime = startTime;

		mTime.setStartTime(newStartTime);

		// The widget gets the exact current time, not the rounded start.
		manager.setWidgetCheckInTime(day.getTimeInMillis());

		timeSheets.add(mTime);
		
		currentPage = timeSheets.size() - 1;
		pagerAdapter.notifyDataSetChanged();
		updatePagerText(pagerAdapter, currentPage);
		estimateIndicators();
	}
	
	/**
	 * Fills the displayed day from the template saved for its weekday by insertWorkingDayTemplate.
	 * It takes the template's offset, copies the weekday's default working day item into new
	 * condition and item rows, links them to this schedule, inserts copies of the template sheets
	 * and reloads. With no template or an empty one, one blank sheet is added.
	 */
	public void onTodayTemplateBtnClicked(View view2){
		checkInApp();
		currentPage = 0;

		Calendar day = Calendar.getInstance();
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		day.setTime(currentDate);
		Vector<TimeSheet> timesheets = new Vector<>();
		int weekDay = day.get(Calendar.DAY_OF_WEEK);
    	SettingsDayTemplate sdt = database.getSettingsDayTemplate(weekDay);
		WorkingDayItem workingDayItem = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(weekDay);

		if (sdt != null) {
    		Schedule f = database.getSchedule(sdt.getScheduleId());
			this.schedule.setOffset(f.getOffset());

			Condition frst = workingDayItem.getCondition1();
			Condition sec = workingDayItem.getCondition2();

			frst.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(frst));
			sec.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(sec));

			workingDayItem.setCondition1Id(frst.getId());
			workingDayItem.setCondition2Id(sec.getId());

			workingDayItem.setId((int) MyOvertimeApplication.get().getDbManager().insertWorkingDayItem(workingDayItem));

			this.schedule.setWorkingDayItem(workingDayItem);
			this.schedule.setWorkingDayItemId(workingDayItem.getId());


			database.updateSchedule(this.schedule);

			if (f != null) {
    			timesheets = database.getAllTimeSheet(f);
    			if (timesheets != null) {
    				if (timesheets.size() > 0) {
						for (int i = 0; i < timesheets.size(); i++) {
							TimeSheet t = timesheets.get(i);
							t.setScheduleId(this.schedule.getId());
							database.insertTimesheet(t);
						}

						updatePagerView(dateTv, dayTv, currentDayTemplateBtn, buttonLinear, pager);
						pagerAdapter.notifyDataSetChanged();
						updatePagerText(pagerAdapter, currentPage);
					}
				}
    		}

		}
    	
        if (timesheets == null || timesheets.size() <=0) {
        	onAddTimeSheetBtnClicked(view2);
		} 
	}
	
	/**
	 * Opens the time picker at a stored time given in minutes, split into hour and minute by
	 * Util.getHourMinute. After a time is set, a start pick (isClockIn true) also stores today at
	 * that hour and minute as the widget check-in time, and the totals are recomputed.
	 */
	public void showTimePickerDialog(View v,int minutes,final int position, final boolean isStart,final boolean isClockIn) {
		final int[] hourMin = Util.getHourMinute(minutes);
        final TimePickerFragment timePicker = new TimePickerFragment(v, hourMin[0], hourMin[1],position,timeSheets,pagerAdapter, isStart,new TimePickerFragment.onSelectTimeListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (isClockIn){
					Calendar day = Calendar.getInstance();
					day.set(Calendar.HOUR_OF_DAY, hourOfDay);
					day.set(Calendar.MINUTE, minute);
					manager.setWidgetCheckInTime(day.getTimeInMillis());
				}
				estimateIndicators();
            }
        },isClockIn);
        
        timePicker.show(getActivity().getSupportFragmentManager(), "timePicker");
	}

    /**
     * Same picker, but opened on an explicit hour and minute; used with the current time when the
     * field has no value yet.
     */
    public void showTimePickerDialog(View v,final int hour, final int minute,final int position, final boolean isStart,final boolean isClockIn){
        final TimePickerFragment timePicker = new TimePickerFragment(v, hour, minute,position,timeSheets,pagerAdapter, isStart,new TimePickerFragment.onSelectTimeListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				if (isClockIn){
					Calendar day = Calendar.getInstance();
					day.set(Calendar.HOUR_OF_DAY, hourOfDay);
					day.set(Calendar.MINUTE, minute);
					manager.setWidgetCheckInTime(day.getTimeInMillis());
				}
				estimateIndicators();
            }
        },isClockIn);

        timePicker.show(getActivity().getSupportFragmentManager(), "timePicker");
    }

	/**
	 * Turns horizontal flings into day changes. A finger moving right to left goes to the next
	 * day, left to right to the previous one. Any exception during the change is swallowed, and
	 * false is always returned.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		public boolean onFling(MotionEvent event1, MotionEvent event2,
				float velocityX, float velocityY) {
			try {
				// Flings drifting more than SWIPE_MAX_OFF_PATH pixels vertically are ignored, so
				// vertical scrolling does not change the day.
				if (Math.abs(event1.getY() - event2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// right to left swipe
				if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					Animation rightToLeftAnim = AnimationUtils.loadAnimation(mContext, R.anim.left_to_right);
					baseView.startAnimation(rightToLeftAnim);
					rotate_to_right_left("right");
				} else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					Animation rightToLeftAnim = AnimationUtils.loadAnimation(mContext, R.anim.right_to_left);
					baseView.startAnimation(rightToLeftAnim);
					rotate_to_right_left("left");
				}

			} catch (Exception e) {
				// nothing
			}
			return false;
		}

	}
	
	/**
	 * Distances are in pixels and the velocity threshold in pixels per second; a fling must travel
	 * more than 120 px horizontally at more than 200 px/s.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;

	View.OnTouchListener gestureListener;
	
	/**
	 * Pages are built straight from the static timeSheets vector. getItemPosition returns
	 * POSITION_NONE, so every notifyDataSetChanged destroys and rebuilds all pages; that is how
	 * changed sheet values reach the screen.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		/**
		 * Appends a blank sheet and makes it the selected page; callers still call updatePagerText
		 * to move the pager and counter.
		 */
		public void addView() {
			timeSheets.add(getNewTimesheet());
			notifyDataSetChanged();
			currentPage = getCount() - 1;
		}
		
		/**
		 * A blank sheet: id -1, no activity, no times, the schedule's offset and schedule id, both
		 * buttons grey.
		 */
		public TimeSheet getNewTimesheet(){
			int offset = schedule.getOffset();
			int scheduleId = schedule.getId();
            return new TimeSheet(-1, "", -1, -1, offset, -1, 0, -1, scheduleId,
                    TimeSheet.CheckInOutButtonColor.GREY, TimeSheet.CheckInOutButtonColor.GREY);
		}

		@Override
		public int getCount() {
			return timeSheets.size();
		}

		public TimeSheet getItem(int position){
			return timeSheets.get(position);
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Builds the page of one sheet. Check-in, check-out and activity-settings buttons appear
		 * only when the displayed day is today. Which rows show depends on the sheet's activity:
		 * flat mode shows flat hours, time mode shows start and end plus break for flat-break
		 * activities, and the amount row follows isShowAmount. A value of -1 leaves its field at
		 * the layout's default.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.timesheet_input, null);
			final TextView activityTv = (TextView) view.findViewById(R.id.activityInputTv);
			final TextView startTv = (TextView) view.findViewById(R.id.startTv);
			final TextView endTv = (TextView) view.findViewById(R.id.endTv);
			final TextView breakTv = (TextView) view.findViewById(R.id.breakTv);
			final TextView flatHoursTv = (TextView) view.findViewById(R.id.flatHoursTv);
			final TextView nextTv = (TextView) view.findViewById(R.id.nextTv);
			final EditText amountEt = (EditText) view.findViewById(R.id.amountTv);
			final Button checkInBtn = (Button) view.findViewById(R.id.checkInBtn);
			final Button checkOutBtn = (Button) view.findViewById(R.id.checkOutBtn);
			final Button commentBtn = (Button) view.findViewById(R.id.commentBtn);
			final Button activitySettingsBtn = (Button) view.findViewById(R.id.btn_activity_settings);


            final TimeSheet sheet = getItem(position);
			
			// The comment icon is inactive when the sheet has no comment text.
			if (TextUtils.isEmpty(sheet.getComments())) {
				commentBtn.setBackgroundResource(R.drawable.comment_inactive);
			}else {
				
				commentBtn.setBackgroundResource(R.drawable.comment_normal);
			}
			
			if (isToday()) {

				checkInBtn.setVisibility(View.VISIBLE);
				checkOutBtn.setVisibility(View.VISIBLE);
				activitySettingsBtn.setVisibility(View.VISIBLE);

				// GREEN check-in marks a running sheet, RED check-out a closed one, GREY an idle
				// button.
				if (sheet.getCheckInBtnColor().equals(TimeSheet.CheckInOutButtonColor.GREY)){
					checkInBtn.setBackgroundResource(R.drawable.overlay_gray);
				}else if(sheet.getCheckInBtnColor().equals(TimeSheet.CheckInOutButtonColor.GREEN)){
					checkInBtn.setBackgroundResource(R.drawable.overlay_green);
				}else if(sheet.getCheckInBtnColor().equals(TimeSheet.CheckInOutButtonColor.RED)){
					checkInBtn.setBackgroundResource(R.drawable.overlay_red);
				}
				if (sheet.getCheckOutBtnColor().equals(TimeSheet.CheckInOutButtonColor.GREY)){
					checkOutBtn.setBackgroundResource(R.drawable.overlay_gray);
				}else if(sheet.getCheckOutBtnColor().equals(TimeSheet.CheckInOutButtonColor.GREEN)){
					checkOutBtn.setBackgroundResource(R.drawable.overlay_green);
				}else if(sheet.getCheckOutBtnColor().equals(TimeSheet.CheckInOutButtonColor.RED)){
					checkOutBtn.setBackgroundResource(R.drawable.overlay_red);
				}

				activitySettingsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TimeSheet currSheet = timeSheets.get(position);
						OvertimeActivity activity = getEnableActivity(currSheet.getActivityId());

						// A sheet with no activity, or with one that is now disabled, opens the
						// activity list instead of the editor.
						if (activity == null){
							startActivity(new Intent(getActivity(), OvertimeActListActivity.class));
						}else {
							Intent intent = new Intent(getActivity(), EditOvertimeActActivity.class);
							intent.putExtra("DefineOvertimeActivityAddActivity_key", activity);
							intent.putExtra("TIME_SHEET", currSheet);

							startActivityForResult(intent, ACTIVITY_UPDATE_RQST);
						}
					}
				});

			}else{
				activitySettingsBtn.setVisibility(View.INVISIBLE);
				checkInBtn.setVisibility(View.GONE);
				checkOutBtn.setVisibility(View.GONE);
			}

			// Screens up to 480 pixels wide hide the activity-settings button even on today.
			if (isSmallDevice()){
				activitySettingsBtn.setVisibility(View.GONE);
			}
            if (sheet != null) {
                // Looked up among all activities so a disabled activity still shows its title. A
                // new sheet has no activity, so start, end and break stay disabled until one is
                // chosen.
                OvertimeActivity activity = getActivity(sheet.getActivityId());
                if (activity == null) {
                    view.findViewById(R.id.startTv).setEnabled(false);
                    view.findViewById(R.id.endTv).setEnabled(false);
                    view.findViewById(R.id.breakTv).setEnabled(false);
                } else {

                    activityTv.setText(activity.getTitle());


                    view.findViewById(R.id.startTv).setEnabled(true);
                    view.findViewById(R.id.endTv).setEnabled(true);
                    view.findViewById(R.id.breakTv).setEnabled(true);
                    if (activity.isFlatMode()) {
                        view.findViewById(R.id.timesheetStartRelative).setVisibility(View.GONE);
                        view.findViewById(R.id.timesheetEndRelative).setVisibility(View.GONE);
                        view.findViewById(R.id.timesheetBreakRelative).setVisibility(View.GONE);
                        view.findViewById(R.id.timesheetFlatHrRelative).setVisibility(View.VISIBLE);

                        // The flat hours filled here are replaced below whenever the sheet has its
                        // own flat time.
                        if (activity.isUserDefault()) {
                            flatHoursTv.setText(Util.convertPeriodToString(sheet.getFlatTime(), false, totalValueFormat));
                        }

                        view.findViewById(R.id.timesheetBreakRelative).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.timesheetFlatHrRelative).setVisibility(View.GONE);
                        view.findViewById(R.id.timesheetStartRelative).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.timesheetEndRelative).setVisibility(View.VISIBLE);

                        if (activity.isBreakFlatHours()) {
                            view.findViewById(R.id.timesheetBreakRelative).setVisibility(View.VISIBLE);
                        } else {
                            view.findViewById(R.id.timesheetBreakRelative).setVisibility(View.GONE);
                        }
                    }
                    if (activity.isShowAmount()) {
                        view.findViewById(R.id.timesheetAmountRelative).setVisibility(View.VISIBLE);
                        // The activity's amount is shown first and replaced below by the sheet's
                        // own amount when that is set.
                        amountEt.setText(String.format("%.02f", activity.getAmount()));
                    } else {
                        view.findViewById(R.id.timesheetAmountRelative).setVisibility(View.GONE);
                    }

                    // The "next" link only appears on the last page of today and only for plain
                    // time-based activities.
                    if (!activity.isFlatMode() && !activity.isBreakFlatHours() && isToday() && position == getCount() - 1) {
                        nextTv.setVisibility(View.VISIBLE);
                    }
                }
				final TimeSheet sheetToSetValues = getItem(position);
				int startTimeInMinute = sheetToSetValues.getStartTime();
				// any time style other than 0 shows the 24 hour format
				int timeInEpochMinuts = manager.getTimeStyle()!= 0?1:0;
				if (startTimeInMinute != -1) {
					if (timeInEpochMinuts != 0){
						startTv.setText(Util.getTimeString(startTimeInMinute));
					}else {
						startTv.setText(Util.getTimeStringIn12HourFormat(startTimeInMinute));
					}
				}
				int endTimeInMinute = sheetToSetValues.getEndTime();
				if (endTimeInMinute != -1) {
					if (timeInEpochMinuts != 0){
						endTv.setText(Util.getTimeString(endTimeInMinute));
					}else {
						endTv.setText(Util.getTimeStringIn12HourFormat(endTimeInMinute));
					}
				}
				int breakInMinute = sheetToSetValues.getBreakTime();
				if (breakInMinute != -1) {
					breakTv.setText(Util.convertPeriodToString(breakInMinute, totalValueFormat));
				}
				int flatTimeInMinute = sheetToSetValues.getFlatTime();
				if (flatTimeInMinute != -1) {
					flatHoursTv.setText(Util.convertPeriodToString(flatTimeInMinute, totalValueFormat));
				}
				float amount = sheetToSetValues.getAmount();
				if (amount != -1) {
					amountEt.setText(String.format("%.02f", amount));
				}
			}
			// On a sheet that already has start and end, check-in starts a new sheet copied from
			// the last one. Otherwise it sets this sheet's start to the rounded current time,
			// assigns the fast check-in activity if the sheet has none, turns the check-in button
			// green and recomputes.
			checkInBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sheet.getStartTime() >= 0 && sheet.getEndTime() >= 0){
						manager.setWidgetCheckInTime(new Date().getTime());
						copyLastTimeSheet();
					}else{
						Calendar day = Calendar.getInstance();

						final int hour = day.get(Calendar.HOUR_OF_DAY);

						final int min = hour * 60 + day.get(Calendar.MINUTE);

						int roundValueStart = manager.getTimeIntervalStart();

						int roundingOptionsStart = manager.getRoundingOptionStart();

						int remainder = 0;

						if (roundingOptionsStart == 2) {
							// round to nearest
							remainder = (int) ((float) min / roundValueStart + 0.5);
						}else if (roundingOptionsStart == 1) {
							// round down
							remainder = (int) ((float) min / roundValueStart);
						}else {
							// round up
							remainder = (int) ((float) min / roundValueStart + 1);
						}


						int newStartTime = remainder * roundValueStart;

						TimeSheet currentSheet = getItem(position);

						if (currentSheet.getActivityId() == -1) {
							int activityId = manager.getFastCheckInActivityId();

							OvertimeActivity enableActivity = getEnableActivity(activityId);

							if (enableActivity != null) {
								getItem(position).setActivityId(enableActivity.getId());
								// Same break rule as fastCheckIn: default break for flat-break
								// activities, -1 otherwise.
								if (enableActivity.isBreakFlatHours()){
									getItem(position).setBreakTime(enableActivity.getBreakDefault());
								}else {
									getItem(position).setBreakTime(-1);
								}
							}
						}

						getItem(position).setStartTime(newStartTime);

						manager.setWidgetCheckInTime(day.getTimeInMillis());

						getItem(position).setCheckInBtnColor(TimeSheet.CheckInOutButtonColor.GREEN);
						notifyDataSetChanged();
						estimateIndicators();
					}
				}
			});
			// Sets the end to the current time rounded with the end interval and rounding option,
			// overwriting any earlier end, and marks the sheet closed (check-in grey, check-out
			// red) before recomputing.
			checkOutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Calendar day = Calendar.getInstance();

					final int hour = day.get(Calendar.HOUR_OF_DAY);
					final int min = hour * 60 + day.get(Calendar.MINUTE);

					int roundValueEnd = manager.getTimeIntervalEnd();
					int roundingOptionsEnd = manager.getRoundingOptionEnd();

					int remainder = 0;

					if (roundingOptionsEnd == 2) {
						// round to nearest
						remainder = (int) ((float) min / roundValueEnd + 0.5);
					}else if (roundingOptionsEnd == 1) {
						// round down
						remainder = (int) ((float) min / roundValueEnd);
					}else {
						// round up
						remainder = (int) ((float) min / roundValueEnd + 1);
					}

					int endTime = remainder * roundValueEnd;

					getItem(position).setEndTime(endTime);
					getItem(position).setCheckInBtnColor(TimeSheet.CheckInOutButtonColor.GREY);
					getItem(position).setCheckOutBtnColor(TimeSheet.CheckInOutButtonColor.RED);
					notifyDataSetChanged();
					estimateIndicators();
				}

			});

			// The watcher is added after the amount was filled in above, so filling the page does
			// not mark the amount as manual. Each edit that parses is stored and flagged manual so
			// estimateIndicators stops recalculating it; partial input such as "." fails to parse
			// and keeps the previous amount.
			amountEt.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 0) {
						float amountInHour;
						try {
							amountInHour = Float.parseFloat(amountEt.getText().toString());
							timeSheets.get(position).setAmount(amountInHour);
							timeSheets.get(position).setAmountManual(true);
						} catch (NumberFormatException e) {
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Calendar day = Calendar.getInstance();
					switch (v.getId()) {
					case R.id.activityInputTv:

						// Choosing a new activity clears the manual flag so the amount is
						// recalculated for it.
						ActivityList newFragment = new ActivityList(mContext, activityTv, position, enableActivities, timeSheets, schedule, pagerAdapter, new ActivityList.OnSelectActivityListener() {
							@Override
							public void onSelect(OvertimeActivity activity) {
								timeSheets.get(position).setAmountManual(false);
								estimateIndicators();
							}
						});
						newFragment.show(getActivity().getSupportFragmentManager(), "ActivityList");
						break;
					case R.id.startTv:
						// A start of 0 (00:00) is handled like an unset start: the picker opens at
						// the current time.
						if(sheet.getStartTime() <= 0){
							showTimePickerDialog(v, day.get(Calendar.HOUR_OF_DAY), day.get(Calendar.MINUTE), position, true,true);
						}else{
							TimeSheetFragment.this.showTimePickerDialog(v, sheet.getStartTime(), position, true,true);
						}
						break;
					case R.id.endTv:
						if(sheet.getEndTime() <= 0){
							showTimePickerDialog(v, day.get(Calendar.HOUR_OF_DAY), day.get(Calendar.MINUTE), position, true,false);
						}else{
							TimeSheetFragment.this.showTimePickerDialog(v, sheet.getEndTime(), position, true,false);
						}
						break;
					case R.id.breakTv:
						showBreakTimePicker((TextView) v, getItem(position).getBreakTime(), getItem(position));
						break;
					// Closes the last sheet with the rounded current time if it has no end yet (or
					// an end of 0), then starts a new sheet copied from it.
					case R.id.nextTv:
						TimeSheet currentTimeSheet = timeSheets.get(timeSheets.size()-1);
						if (currentTimeSheet.getEndTime() <= 0) {

							Calendar day1 = Calendar.getInstance();

							final int hour = day1.get(Calendar.HOUR_OF_DAY);
							final int min = hour * 60 + day1.get(Calendar.MINUTE);

							int roundValueEnd = manager.getTimeIntervalEnd();
							int roundingOptionsEnd = manager.getRoundingOptionEnd();

							int remainder = 0;

							if (roundingOptionsEnd == 2) {
								// round to nearest
								remainder = (int) ((float) min / roundValueEnd + 0.5);
							}else if (roundingOptionsEnd == 1) {
								// round down
								remainder = (int) ((float) min / roundValueEnd);
							}else {
								// round up
								remainder = (int) ((float) min / roundValueEnd + 1);
							}

							int endTime = remainder * roundValueEnd;


							currentTimeSheet.setEndTime(endTime);
						}

						manager.setWidgetCheckInTime(new Date().getTime());

						copyLastTimeSheet();
						break;
					case R.id.commentBtn:
						new CommentDialog(timeSheets.get(position), pagerAdapter).show(getActivity().getSupportFragmentManager(), getString(R.string.ACTIVITY_REPORT_HEADER_COMMENTS));
						break;
					case R.id.flatHoursTv:
						showNumberPicker(v, getItem(position).getFlatTime(), position);
						break;
					default:
						break;
					}
				}
			};
			activityTv.setOnClickListener(listener);
			startTv.setOnClickListener(listener);
			endTv.setOnClickListener(listener);
			breakTv.setOnClickListener(listener);
			commentBtn.setOnClickListener(listener);
			flatHoursTv.setOnClickListener(listener);
			nextTv.setOnClickListener(listener);
			((ViewPager) container).addView(view, 0);
			
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);

		}

		@Override
		public boolean isViewFromObject(View pageView, Object pageObject) {
			return pageView == ((View) pageObject);
		}

		/**
		 * Returning null keeps the pager from restoring pages; the day is reloaded from the
		 * database instead.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
		
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
	
	/**
	 * Starts a new running sheet that copies the last sheet's amount, flat time, break, activity
	 * and schedule, with its start at the current time rounded to the start interval; the new
	 * sheet becomes the selected page. Nothing happens when the list is empty.
	 */
	private void copyLastTimeSheet() {
		if (TimeSheetFragment.timeSheets.size() <= 0) {
			return ;
		}
		
		TimeSheet previousTimeSheet = TimeSheetFragment.timeSheets.get(TimeSheetFragment.timeSheets.size()-1);
		
		Calendar day = Calendar.getInstance();

		final int hour = day.get(Calendar.HOUR_OF_DAY);
		final int min = hour * 60 + day.get(Calendar.MINUTE);
		
		int roundValueStart = manager.getTimeIntervalStart();
		int roundingOptionsStart = manager.getRoundingOptionStart();

		int remainder = 0;

		if (roundingOptionsStart == 2) {
			// round to nearest
			remainder = (int) ((float) min / roundValueStart + 0.5);
		}else if (roundingOptionsStart == 1){
			// round down
			remainder = (int) ((float) min / roundValueStart);
		}else {
			// round up
			remainder = (int) ((float) min / roundValueStart + 1);
		}

		int rlusedRegularcheckInTime = remainder * roundValueStart;

		float amount = previousTimeSheet.getAmount();
		int flatTimeInMinute = previousTimeSheet.getFlatTime();
		int breakInMinute = previousTimeSheet.getBreakTime();
		int activityId = previousTimeSheet.getActivityId();
		int scheduleId = previousTimeSheet.getScheduleId();

        TimeSheet mTimesheet = new TimeSheet(amount, "", -1, rlusedRegularcheckInTime, flatTimeInMinute,
                breakInMinute, 0, activityId, scheduleId, TimeSheet.CheckInOutButtonColor.GREEN, TimeSheet.CheckInOutButtonColor.GREY);


		buttonLinear.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);

		TimeSheetFragment.timeSheets.add(mTimesheet);
		
		currentPage = TimeSheetFragment.timeSheets.size() - 1;
		pagerAdapter.notifyDataSetChanged();
		updatePagerText(pagerAdapter, currentPage);
		estimateIndicators();
	}
	
	/**
	 * True only when currentDate equals today's key to the millisecond; the key is built the same
	 * way as in initView.
	 */
	private boolean isToday(){
		Calendar day = Calendar.getInstance();
		day.set(Calendar.MILLISECOND, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		if (currentDate.getTime() ==  day.getTimeInMillis()) {
			return true;
		}
		return false;
	}

	/**
	 * Flat-hours picker: hours 0 to 999, minutes 0 to 59. OK stores the minutes on the sheet,
	 * shows them in the chosen format and recomputes; e.g. 7 h 30 gives 450 minutes.
	 */
	public void showNumberPicker(View v, int minutes, final int position) {
		final TextView target = ((TextView) v);

		LayoutInflater factory = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View timePickerView = factory.inflate(R.layout.number_picker_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		final NumberPicker hourPicker = (NumberPicker) timePickerView.findViewById(R.id.hourNumberPicker);
		final NumberPicker minPicker = (NumberPicker) timePickerView.findViewById(R.id.minNumberPicker);
		
		int[] date = Util.getHourMinute(minutes);

		hourPicker.setMaxValue(999);
		hourPicker.setMinValue(0);
		hourPicker.setValue(date[0]);

		minPicker.setMaxValue(59);
		minPicker.setMinValue(0);
		minPicker.setValue(date[1]);
		
		builder.setTitle(getString(R.string.flatTimeSelectMsg));
		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int hour = hourPicker.getValue();
				int min = minPicker.getValue();
				final int minutes = hour * 60 + min;
				final String time = Util.convertPeriodToString(minutes,totalValueFormat);

				timeSheets.get(position).setFlatTime(Util.getHoursToMinute(hour, min));
				target.setText(time);
				estimateIndicators();
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setView(timePickerView);
		builder.show();
		
	}
	
	/**
	 * Handles a date picked in the Caldroid dialog used below API 23. Like the platform picker, it
	 * saves the old day, loads the chosen one and then dismisses the dialog.
	 */
	final CaldroidListener calendarListener = new CaldroidListener() {

		@Override
		public void onSelectDate(Date date, View view,CaldroidFragment caldroidFragment) {
			Calendar day = Calendar.getInstance();

			// Here the date is set first and the zone switched afterwards, so the zeroed fields
			// are those of the selected instant as seen in GMT.
			day.setTime(date);

			day.setTimeZone(TimeZone.getTimeZone("GMT"));

			day.set(Calendar.MILLISECOND, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.HOUR_OF_DAY, 0);

			SimpleDateFormat dateFormat  = new SimpleDateFormat("dd-MM-yyyy");
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			String currenDateStr = dateFormat.format(day.getTime());

			try {
				currentDate = dateFormat.parse(currenDateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			String dateStr = formatter.format(currentDate);
			dateTv.setText(dateStr);

			database.updateSchedule(schedule);

			for(int i=0;i<timeSheets.size();i++){
				TimeSheet t = timeSheets.get(i);
				if (t.getId() == -1){
					database.insertTimesheet(t);
				}else{
					database.updateTimesheet(t);
				}
			}

			timeSheets.clear();

			jumpToDate(dateTv, dayTv, currentDayTemplateBtn, buttonLinear, pager);

			pagerAdapter.notifyDataSetChanged();

			currentPage = timeSheets.size() - 1;
			updatePagerText(pagerAdapter, currentPage);

			caldroidFragment.getDialog().dismiss();


		}

		@Override
		public void onChangeMonth(int month, int year) {
			// Month changes are only logged.
			Util.Log("month: " + month + " year: " + year);
		}

	};
	
	/**
	 * One line per date, in the order collected, newest first.
	 */
	private void showDateReminderAlert(ArrayList<Date> dates){
		
		String message = getString(R.string.REMINDER_MESSAGE_CONTENT);
		
		java.text.DateFormat formatter2 =  Util.getLongDateFormat(mContext);
		for (Date da : dates){
			String dateStr  = formatter2.format(da);
			message  =message+"\n"+dateStr;
		}
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext)
				.setTitle(getString(R.string.alert))
				.setMessage(message)
				.setPositiveButton(getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});
		alertDialogBuilder.show();
	
	}

	/**
	 * Loads the day in currentDate like jumpToDate but skips weekdays hidden in getShowDaysBol
	 * unless they already have sheets, moving on in the rightslide direction by recursion.
	 * Example: from Friday with Saturday and Sunday hidden and empty, next lands on Monday. After
	 * the recursion returns, the rest of this call reloads the final day again.
	 */
	protected void updatePagerView(TextView dateTv2,TextView dayTv2,Button dayTemplateBtn,LinearLayout buttonLinear2,ViewPager pager2) {

		Calendar day = Calendar.getInstance();
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		day.setTime(currentDate);

		int dayoftheweek = day.get(Calendar.DAY_OF_WEEK)-2;// -2 is because in Calendar life begins with sunday ;-)

		if (dayoftheweek<0){// manual adjust for workingday as sunday is in 0 day position.
			dayoftheweek = 6;
		}

		boolean discardDate = !manager.getShowDaysBol()[dayoftheweek];// checking for days selected at days Arrray; manual adjust to select the current day of the week.

		if (discardDate) {
			Schedule scheduleCheck = database.getSchedule(currentDate.getTime());
			schedule = scheduleCheck;
			if (scheduleCheck == null || database.getAllTimeSheet(scheduleCheck).size() <= 0) {

				if (rightslide)
					currentDate = new Date(currentDate.getTime() + TimeSheetFragment.singleDayMillis);
				else
					currentDate = new Date(currentDate.getTime() - TimeSheetFragment.singleDayMillis);

				updatePagerView(dateTv2,dayTv2,dayTemplateBtn,buttonLinear2,pager2);
				pagerAdapter.notifyDataSetChanged();
				updatePagerText(pagerAdapter, currentPage);

			}
		}

		schedule = database.getSchedule(currentDate.getTime());
		
		dateTv2.setText(formatter.format(currentDate.getTime()));

		SimpleDateFormat format = new SimpleDateFormat("EEEE", getResources().getConfiguration().locale);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		// The first letter is upper-cased because some locales give lower-case weekday names.
		char[] arr = format.format(currentDate.getTime()).toCharArray();
		arr[0] = Character.toUpperCase(arr[0]);
		final String currentDay = new String(arr);
		dayTv2.setText(currentDay);
		
		dayTemplateBtn.setText(currentDay+" "+getString(R.string.TEMPLATE));

		
		// A day without a schedule gets one built from its weekday's default working day item. The
		// conditions and the item are inserted as new rows, so later changes to this day's
		// parameters leave the weekday default unchanged.
		if (schedule == null) {
			WorkingDayItem workingDayItem = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(day.get(Calendar.DAY_OF_WEEK));
			int offset = workingDayItem.getOffset();

			Condition condition1 = workingDayItem.getCondition1();
			Condition condition2 = workingDayItem.getCondition2();

			condition1.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(condition1));
			condition2.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(condition2));

			workingDayItem.setCondition1Id(condition1.getId());
			workingDayItem.setCondition2Id(condition2.getId());

			workingDayItem.setId((int) MyOvertimeApplication.get().getDbManager().insertWorkingDayItem(workingDayItem));

            Schedule shift = new Schedule(-1, offset, currentDate.getTime(), workingDayItem.getId());
            schedule = database.insertSchedule(shift);
		}

		// The pager shows only when the day has sheets; otherwise the empty-day button panel
		// replaces it.
		timeSheets = database.getAllTimeSheet(schedule);
		if(timeSheets.size()>0){
			buttonLinear2.setVisibility(View.GONE);
			pager2.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.removeTimeSheetbtn).setVisibility(View.VISIBLE);
		}else{
			buttonLinear2.setVisibility(View.VISIBLE);
			pager2.setVisibility(View.GONE);
			getView().findViewById(R.id.removeTimeSheetbtn).setVisibility(View.INVISIBLE);
		}
		estimateIndicators();
	}

	/***
	 * Jump to the currentDay using currentDate and update views.
	 * @param dateTv2
	 * @param dayTv2
	 * @param dayTemplateBtn
	 * @param buttonLinear2
	 * @param pager2
	 */
	protected void jumpToDate(TextView dateTv2,TextView dayTv2,Button dayTemplateBtn,LinearLayout buttonLinear2,ViewPager pager2) {

		// Unlike updatePagerView, hidden weekdays are not skipped, so a date picked directly is
		// always shown.
		Calendar day = Calendar.getInstance();
		day.setTimeZone(TimeZone.getTimeZone("GMT"));
		day.setTime(currentDate);

		int dayoftheweek = day.get(Calendar.DAY_OF_WEEK);

		schedule = database.getSchedule(currentDate.getTime());

		dateTv2.setText(formatter.format(currentDate.getTime()));

		SimpleDateFormat format = new SimpleDateFormat("EEEE", getResources().getConfiguration().locale);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));

		char[] arr = format.format(currentDate.getTime()).toCharArray();
		arr[0] = Character.toUpperCase(arr[0]);
		final String currentDay = new String(arr);
		dayTv2.setText(currentDay);

		dayTemplateBtn.setText(currentDay+" "+getString(R.string.TEMPLATE));


		if (schedule == null) {
			int offset = 0;

			WorkingDayItem workingDayItem = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(day.get(Calendar.DAY_OF_WEEK));

			// With no default item for the weekday, the working day table is rebuilt and read
			// again, and the offset stays 0.
			if (workingDayItem == null){
				WorkingDayItemTable.addUpdateWorkingDayTable(database.getDatabase(),getActivity());
				workingDayItem = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(day.get(Calendar.DAY_OF_WEEK));

			}else{
				offset = workingDayItem.getOffset();
			}

			Condition condition1 = workingDayItem.getCondition1();
			Condition condition2 = workingDayItem.getCondition2();

			condition1.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(condition1));
			condition2.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(condition2));

			workingDayItem.setCondition1Id(condition1.getId());
			workingDayItem.setCondition2Id(condition2.getId());

			workingDayItem.setId((int) MyOvertimeApplication.get().getDbManager().insertWorkingDayItem(workingDayItem));

			Schedule shift = new Schedule(-1, offset, currentDate.getTime(), workingDayItem.getId());
			schedule = database.insertSchedule(shift);
		}

		timeSheets = database.getAllTimeSheet(schedule);

		if(timeSheets.size()>0){
			buttonLinear2.setVisibility(View.GONE);
			pager2.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.removeTimeSheetbtn).setVisibility(View.VISIBLE);
		}else{
			buttonLinear2.setVisibility(View.VISIBLE);
			pager2.setVisibility(View.GONE);
			getView().findViewById(R.id.removeTimeSheetbtn).setVisibility(View.INVISIBLE);
		}
		estimateIndicators();
	}
	
	public void showDatePickerDialog(View v) {
    	FragmentManager fm = getActivity().getSupportFragmentManager();
    	DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.show(fm, "datePicker");
    }
    
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            
			// The dialog opens on the current date as seen in GMT.
			Calendar day = Calendar.getInstance();

			day.setTimeZone(TimeZone.getTimeZone("GMT"));
			int year = day.get(Calendar.YEAR);
			int month = day.get(Calendar.MONTH);
			int date = day.get(Calendar.DAY_OF_MONTH);
             
            return new DatePickerDialog(getActivity(), this, year, month, date);
        }
        
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			
		}
    }
    
   
    
    /**
     * Recomputes the day's figures from the sheets. Only estimate-mode activities count: flat ones
     * add their flat minutes, or subtract them when they reduce overtime; timed ones with start
     * and end add their duration minus break, weighted by the hourly rate. Time bonuses are summed
     * per sheet and a worked-hours bonus is added on the unweighted minutes. The results are
     * shown, HOURLY amounts updated, and the day saved.
     */
    protected void estimateIndicators(){
    	int dailyTotalInMinute = 0; //hold daily pay
    	int dailyBonusInMinute = 0; //hold daily bonus
		int dailyTotalInMinuteWithpayedBreak = 0; //hold total worked minutes to calculate the worked hours bonus
    	boolean enableAmount = false;
    	boolean amountChanged = false;
    	
    	int totalOffset = schedule.getOffset();
        
    	Condition condition1 = null;
        Condition condition2 = null;
        WorkingDayItem workingDayItem  = null;
    	if (schedule != null) {

            workingDayItem = schedule.getWorkingDayItem();


            if (workingDayItem != null) {
                condition1 = workingDayItem.getCondition1();
                condition2 = workingDayItem.getCondition2();
            }
        }
    	
    	// enableAmount becomes true as soon as one estimate-mode sheet is counted; if none is, all
    	// fields show 0 and the balance shows the negated offset.
    	for(int i=0;i<timeSheets.size();i++){
    		TimeSheet t = timeSheets.get(i);
    		OvertimeActivity a = getActivity(t.getActivityId());
    		if (a != null && a.isEstimateMode()) {
				if (a.isFlatMode()) {
					int flatTime = t.getFlatTime();
					if(a.isEstimateMode()) {
						if (a.isFlatMode()) {
							if (a.isOvertimeReduce()) {
								dailyTotalInMinute -= t.getFlatTime();
								dailyTotalInMinuteWithpayedBreak -= t.getFlatTime();
							} else {
								dailyTotalInMinute += t.getFlatTime();
								dailyTotalInMinuteWithpayedBreak += t.getFlatTime();
							}
							if (a.isShowAmount() && a.getAmountStyle() == OvertimeActivity.AmountStyle.HOURLY ){
								if (t.isAmountManual()) {// check for amount manually changed.
									enableAmount = true;
								}else {
									// The flat amount is priced on the flat minutes plus the
									// worked-hours bonus for them.
									float flatHourAmount = HourBonusCalculator.getInstance().calculateBonus(condition1, condition2, flatTime);


									flatHourAmount = flatHourAmount + flatTime;

									amountChanged = true;
									t.setAmount(Util.convertMinToHour((int) flatHourAmount) * a.getAmount());
									enableAmount = true;
								}
							}else {
								enableAmount = true;
							}
						}
					}
				} else if (t.getStartTime() >= 0 && t.getEndTime()>=0) {
					
					if(a.isEstimateMode()){

						int timeTaken = 0;
						// An end before the start crosses midnight. Example: 22:00 (1320) to 02:00
						// (120) gives 1440 - 1320 + 120 = 240 minutes; a 30-minute break on a
						// flat-break activity leaves 210.
						if (t.getEndTime()<t.getStartTime()){
                            int  timeBeforeMidnight = 24 * 60-t.getStartTime();
                            timeTaken = timeBeforeMidnight+t.getEndTime();
                        }
						else{
                            timeTaken = t.getEndTime() - t.getStartTime();
                        }

                        if(t.getBreakTime() > 0 && a.isBreakFlatHours()){
							timeTaken = timeTaken-t.getBreakTime();
						}
						// Total is weighted by the activity's hourly rate while the worked-minutes
						// total is not: with a rate of 1.5, 210 minutes add 315 and 210.
						dailyTotalInMinute = (int) (dailyTotalInMinute + a.getHourlyRate() * (float) timeTaken);
                        dailyTotalInMinuteWithpayedBreak = dailyTotalInMinuteWithpayedBreak + timeTaken;
						// estimating bonuses

						if (condition1 != null && condition2 != null){
							// The time bonus minutes are added both to the day's bonus and to this
							// sheet's minutes, so its HOURLY amount below includes them.
							float secondaryPayTime = TimeBonusCalculator.getInstance().calculateBonus(condition1,condition2,t.getStartTime(),t.getEndTime(), t.getBreakTime());
							dailyBonusInMinute = (int) (dailyBonusInMinute + secondaryPayTime);
							timeTaken = (int) ((float) timeTaken + secondaryPayTime);
						}

						if (a.isShowAmount() && a.getAmountStyle()==OvertimeActivity.AmountStyle.HOURLY ) {
							if (t.isAmountManual()) {// check for amount manually changed.
								enableAmount = true;
							}else {
								enableAmount = true;
								amountChanged = true;
								t.setAmount(Util.convertMinToHour(timeTaken)*a.getAmount());
							}
						}else {
							enableAmount = true;
						}

					}
				}
			}

		}

        // The template-save button only shows when the day has sheets.
        if (timeSheets.size() > 0) {
			timesheetSaveBtn.setVisibility(View.VISIBLE);
		}else{
			timesheetSaveBtn.setVisibility(View.GONE);
		}
    	    	
    			// The worked-hours bonus is worked out once for the whole day, on the unweighted
    			// minutes.
    			if(condition1!= null && condition2!= null){
                    float workedHoursBonus = HourBonusCalculator.getInstance().calculateBonus(condition1,condition2,dailyTotalInMinuteWithpayedBreak);
                    dailyBonusInMinute = (int) (dailyBonusInMinute + workedHoursBonus);
                }
    
    			
    			// Everything from here, including the save and the notification update, only runs
    			// while the view and its bonus row exist.
    			if (getView() != null && !(getView().findViewById(R.id.daily_bonus_linear) == null)){
    				if (condition1 == null && condition2 == null){
    					getView().findViewById(R.id.daily_bonus_linear).setVisibility(View.GONE);
                        getView().findViewById(R.id.hours_worked_linear).setVisibility(View.GONE);
    				}else if(condition1 != null && condition2 != null){
                        if (condition1.getCondition() == Condition.WorkingDayConditionType.CONDITION_NONE && condition2.getCondition() == Condition.WorkingDayConditionType.CONDITION_NONE)
						{
							getView().findViewById(R.id.daily_bonus_linear).setVisibility(View.GONE);
							getView().findViewById(R.id.hours_worked_linear).setVisibility(View.GONE);
						}else{
							getView().findViewById(R.id.daily_bonus_linear).setVisibility(View.VISIBLE);
							getView().findViewById(R.id.hours_worked_linear).setVisibility(View.VISIBLE);
						}

					}
    
    				boolean decimalHoursEnabled;
    
    				// time style 2 shows decimal hours
    				if (manager.getTimeStyle() == 2) {
    					decimalHoursEnabled = true;
    				}else {
    					decimalHoursEnabled = false;
    				}


					// the bonus only counts towards the balance when the working day allows it
					int balanceBonusInMinute = (workingDayItem == null || workingDayItem.shouldAddToBalance()) ? dailyBonusInMinute : 0;

                        if (enableAmount){
                            totalTv.setText(Util.convertPeriodToString(
                                    dailyTotalInMinute,decimalHoursEnabled,totalValueFormat)
                            );
                            dailyBonusTv.setText(Util.convertPeriodToString(
                                    dailyBonusInMinute,decimalHoursEnabled,totalValueFormat)
                            );
                            dailyTotalWithBonus.setText(Util.convertPeriodToString(
                                    balanceBonusInMinute + dailyTotalInMinute,decimalHoursEnabled,totalValueFormat)
                            );
                            balanceTv.setText(Util.convertPeriodToString(
                                    balanceBonusInMinute + dailyTotalInMinute - totalOffset, decimalHoursEnabled,totalValueFormat));
                        }else{
                            totalTv.setText(Util.convertPeriodToString(
                                    0,decimalHoursEnabled, totalValueFormat));
                            dailyBonusTv.setText(Util.convertPeriodToString(
                                    0,decimalHoursEnabled, totalValueFormat));
                            dailyTotalWithBonus.setText(Util.convertPeriodToString(
                                    0,decimalHoursEnabled, totalValueFormat));

                            balanceTv.setText(Util.convertPeriodToString(0 - totalOffset,
                                            decimalHoursEnabled, totalValueFormat));
                        }

                        // With a single sheet whose amount was recalculated, the amount is priced
                        // on the day total plus the whole day's bonus.
                        if (amountChanged && timeSheets.size() == 1) {
                            TimeSheet t = timeSheets.get(0);
                            OvertimeActivity a = getActivity(t.getActivityId());
                            t.setAmount(Util.convertMinToHour(dailyTotalInMinute + dailyBonusInMinute)*a.getAmount());
                        }
                        // Saving on every recalculation is what stores edits made through pickers
                        // and buttons; the page rebuild then shows the new values.
                        updateDataSet();
						pagerAdapter.notifyDataSetChanged();

						updateNotificationService();

					}
    }
    
    /**
     * Writes the schedule and every sheet that has an activity: new sheets (id -1) are inserted
     * and replaced by the returned row so they are not inserted twice, others are updated. For
     * today the list is then reloaded from the database, and the last sheet, if it has no end
     * (-1), is recorded as the checked-in sheet; otherwise check-in is cleared.
     */
    private void updateDataSet(){
		database.updateSchedule(schedule);

		for(int i=0; i<timeSheets.size(); i++){
			TimeSheet t = timeSheets.get(i);
			if(t.getActivityId() != -1){
				if (t.getId() == -1){
					TimeSheet insertObj = database.insertTimesheet(t);
					timeSheets.set(i, insertObj);
				}else{
					database.updateTimesheet(t);
				}
			}
		}

		if (isToday()){
			timeSheets  = database.getAllTimeSheet(schedule);
			if (timeSheets.size() > 0) {
				TimeSheet sheetToCheckIn = timeSheets.get(timeSheets.size() - 1);

				if (sheetToCheckIn != null && sheetToCheckIn.getEndTime() == -1) {
					manager.setCheckIn(sheetToCheckIn.getId());
				} else {
					manager.setCheckIn(-1);
				}
			}else{
				manager.setCheckIn(-1);
			}
		}

		// Sent on every save, for today and other days alike.
		getActivity().sendBroadcast(new Intent(ACTION_DB_UPDATE));
	}

	private void updateNotificationService() {
		// Don't schedule notifications if this is not for today
		if (!isToday()) return;
		// Notifications are only rescheduled for today.
		AlertNotificationUpdater.getInstance()
				.update(getActivity(), database, schedule);
	}
    
	/**
	 * Moves the pager only when the page index exists and writes "n/count". Example: page 1 of 3
	 * gives "2/3"; with no sheets the number stays the raw index, so -1 shows "0/0". The remove
	 * button follows the pager's visibility.
	 */
	protected void updatePagerText(PagerAdapter pagerAdapter, int page) {
		if (timeSheets.size() > page) {
			pager.setCurrentItem(page);
		}
		
		String prefixStr = "";
		int number = page;

		if (pagerAdapter.getCount()>0) {
			number = page+1;
		}
		
		if (number == -1) {
			prefixStr = "0";
		}else {
			prefixStr = number+"";
		}
		pagerTv.setText(prefixStr+"/"+pagerAdapter.getCount());

		if (pager.getVisibility() != View.VISIBLE) {
			getView().findViewById(R.id.removeTimeSheetbtn).setVisibility(View.INVISIBLE);
		}else if(pager.getVisibility() == View.VISIBLE){
			getView().findViewById(R.id.removeTimeSheetbtn).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Overloads the fragment's getActivity() with an id lookup in all activities; returns null for
	 * -1 or an unknown id.
	 */
	protected OvertimeActivity getActivity(int id) {
		for (int i = 0; i < activities.size(); i++) {
			if(activities.get(i).getId() == id){
				return activities.get(i);
			}
		}
		return null;
	}

	/**
	 * Same lookup restricted to enabled activities.
	 */
	protected OvertimeActivity getEnableActivity(int id) {
		for (int i = 0; i < enableActivities.size(); i++) {
			if(enableActivities.get(i).getId() == id){
				return enableActivities.get(i);
			}
		}
		return null;
	}
	
	 /**
	  * Reloads the whole screen state (buttons, day, warning) when the broadcast carries
	  * DataLoaded set to true.
	  */
	 BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Boolean valueChangable = intent.getBooleanExtra("DataLoaded",false);
			if (valueChangable) {
				onResumeJob();
			}
		}
	};

	/**
	 * Reloads the activity lists and the displayed day on each notification-side database update.
	 */
	private BroadcastReceiver dbUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadDataSet();
		}
	};
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_daily_parameter:
                onDailyParamBtnClicked(view);
				break;
			case R.id.timesheetPrevBtn:
				onPrevBtnClicked(view);
				break;
			case R.id.timesheetNxtBtn:
				onNextBtnClicked(view);
				break;
			case R.id.fastChecInBtn:
                onFastCheckinBtnClicked(view);
				break;
			case R.id.inserMyTemplateBtn:
                onInsertTemplateBtnClicked(view);
				break;
			case R.id.copyLastSheetBtn:
                onCopyLastSheetBtnClicked(view);
				break;
			case R.id.timesheetSaveBtn:
                onTimeSheetSaveBtnClicked(view);
				break;
			case R.id.leftArrow:
                onPagerPreviousBtnClicked(view);
				break;
			case R.id.pagerNextBtn:
                onPagerNextBtnClicked(view);
				break;
			case R.id.addTimeSheetBtn:
                onAddTimeSheetBtnClicked(view);
				break;
			case R.id.removeTimeSheetbtn:
                onRemoveTimeSheetBtnClicked(view);
				break;

			case R.id.currentDayTemplateBtn:
                onTodayTemplateBtnClicked(view);
				break;
			case R.id.btn_my_activity_short_cut:
                onMyActivityBtnClicked(view);
				break;
			default:
				break;
		}
	}

    /**
     * show dailyParamHelper and set its dismiss listener.
     * @param view
     */
    public void onDailyParamBtnClicked(View view) {
        // Uses the schedule's loaded working day item, else the one stored under its id, else
        // copies the weekday default into new rows and links it. Closing the dialog clears every
        // sheet's manual amount so amounts are recalculated under the new parameters.
        WorkingDayItem workingDayItem = null;

        if (schedule.getWorkingDayItem() == null){
            int worksheduleItemId = schedule.getWorkingDayItemId();

            workingDayItem = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(worksheduleItemId);
        }else{
            workingDayItem = schedule.getWorkingDayItem();
        }


        if (workingDayItem == null){
            Calendar day = Calendar.getInstance();
            day.setTimeZone(TimeZone.getTimeZone("GMT"));
            day.setTime(currentDate);
            workingDayItem = MyOvertimeApplication.get().getDbManager().getWorkingDayItem(day.get(Calendar.DAY_OF_WEEK));

            Condition frst = workingDayItem.getCondition1();
            Condition sec = workingDayItem.getCondition2();

            frst.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(frst));
            sec.setId((int)MyOvertimeApplication.get().getDbManager().insertCondition(sec));

            workingDayItem.setCondition1Id(frst.getId());
            workingDayItem.setCondition2Id(sec.getId());

            workingDayItem.setId((int) MyOvertimeApplication.get().getDbManager().insertWorkingDayItem(workingDayItem));

            schedule.setWorkingDayItem(workingDayItem);
            schedule.setWorkingDayItemId(workingDayItem.getId());
        }

        DailyParamHelper helper = new DailyParamHelper(getActivity(),workingDayItem);
        helper.setOnDismissListener(new DailyParamHelper.OnDismissListener() {
            @Override
            public void onDismiss() {
                for(int i=0; i<timeSheets.size(); i++){
                    TimeSheet t = timeSheets.get(i);
                    t.setAmountManual(false);
                }
                estimateIndicators();
            }
        });
        helper.showDialog();
    }

	/**
	 * Adds a running sheet starting at the current time rounded to the start interval, with no
	 * activity yet, then opens the activity picker for it.
	 */
	private void onMyActivityBtnClicked(View view2) {
		Calendar day = Calendar.getInstance();
		
		final int hour = day.get(Calendar.HOUR_OF_DAY);
		final int min = hour * 60 + day.get(Calendar.MINUTE);
		
		int roundValueStart = manager.getTimeIntervalStart();
		int roundingOptionsStart = manager.getRoundingOptionStart();

		int remainder = 0;

		if (roundingOptionsStart == 2) {
			// round to nearest
			remainder = (int) ((float) min / roundValueStart + 0.5);
		}else if (roundingOptionsStart == 1){
			// round down
			remainder = (int) ((float) min / roundValueStart);
		}else {
			// round up
			remainder = (int) ((float) min / roundValueStart + 1);
		}

		
		int rlusedRegularcheckInTime = remainder * roundValueStart;

		// The sheet stays unsaved until an activity is picked, because updateDataSet skips sheets
		// with activity -1.
		int scheduleId = schedule.getId();

		int offset = schedule.getOffset();

        TimeSheet mTimesheet = new TimeSheet(-1, "", -1, -1, offset, -1,
								0,-1, scheduleId, TimeSheet.CheckInOutButtonColor.GREEN,
                TimeSheet.CheckInOutButtonColor.GREY);
		
		buttonLinear.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);

		mTimesheet.setStartTime(rlusedRegularcheckInTime);

		manager.setWidgetCheckInTime(day.getTimeInMillis());
		
		timeSheets.add(mTimesheet);
		
		currentPage = timeSheets.size() - 1;
		
		pagerAdapter.notifyDataSetChanged();
		updatePagerText(pagerAdapter, currentPage);


        TextView activityTv = (TextView) this.view.findViewById(R.id.activityInputTv);
        // The shortcut sits in buttonLinear, which shows only on a day without sheets, so the new
        // sheet is page 0 and its activity view the only one.
        ActivityList newFragment = new ActivityList(mContext, activityTv, 0, enableActivities, timeSheets, schedule, pagerAdapter, new ActivityList.OnSelectActivityListener() {
            @Override
            public void onSelect(OvertimeActivity activity) {
                estimateIndicators();
            }
        });
        newFragment.show(getActivity().getSupportFragmentManager(), "ActivityList");
        
        
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Offset picker for the given schedule: hours 0 to 999, minutes 0 to 59. OK writes the minutes
	 * to the label and the schedule and recomputes; estimateIndicators saves the change.
	 */
	private void showOffsetPicker(View v, final Schedule schedule){
		final TextView target = ((TextView) v);
		LayoutInflater factory = getActivity().getLayoutInflater();
		final View timePickerView = factory.inflate(R.layout.number_picker_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final NumberPicker hourPicker = (NumberPicker) timePickerView.findViewById(R.id.hourNumberPicker);
		final NumberPicker minPicker = (NumberPicker) timePickerView.findViewById(R.id.minNumberPicker);

		builder.setTitle(getString(R.string.offset));

		int[] date = Util.getHourMinute(schedule.getOffset());


		hourPicker.setMaxValue(999);
		hourPicker.setMinValue(0);
		hourPicker.setValue(date[0]);

		minPicker.setMaxValue(59);
		minPicker.setMinValue(0);
		minPicker.setValue(date[1]);

		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int hour = hourPicker.getValue();
				int min = minPicker.getValue();

				final int hoursToMin = Util.getHoursToMinute(hour, min);


				final String time = Util.convertPeriodToString(hoursToMin, totalValueFormat);
				target.setText(time);
				schedule.setOffset(hoursToMin);
				estimateIndicators();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setView(timePickerView);
		builder.show();
	}

	@SuppressWarnings("all")
	private boolean isSmallDevice(){
		
		  // Starts from the display metrics and replaces them with the real size including system
		  // bars: by reflection on getRawWidth/getRawHeight for API 14 to 16 and getRealSize from
		  // API 17. A failed call keeps the metrics values. Widths up to 480 pixels count as
		  // small.
		  Display display = getActivity().getWindowManager().getDefaultDisplay();
		  
		    DisplayMetrics metrics = new DisplayMetrics();

		    display.getMetrics(metrics);

		    int widthPixels = metrics.widthPixels;
		    int heightPixels = metrics.heightPixels;

		    // includes window decorations (statusbar bar/menu bar)
		    if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
		        try {
		            widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
		            heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
		        } catch (Exception ignored) {
		        }

		    // includes window decorations (statusbar bar/menu bar)
		    if (Build.VERSION.SDK_INT >= 17)
		        try {
		            Point realSize = new Point();
		            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
		            widthPixels = realSize.x;
		            heightPixels = realSize.y;
		        } catch (Exception ignored) {
		        }
		    if (widthPixels <= 480 ) {
		    	return true;
		    }
		    
		
		return false;
	}

	/**
	 * Shows the actSheet for editing break time of the sheet
	 */
	private void showBreakTimePicker(final TextView textView, final int time, final TimeSheet timeSheet){
		{
			// Break picker: hours 0 to 23 and minutes 0 to 59. OK stores the break on the passed
			// sheet object, updates the label, rebuilds the pages and recomputes, which also saves
			// the change.
			LayoutInflater factory = getActivity().getLayoutInflater();
			final View timePickerView = factory.inflate(R.layout.dialog_hourly_picker, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			final NumberPicker hourPicker = (NumberPicker) timePickerView.findViewById(R.id.hourNumberPicker);
			final NumberPicker minPicker = (NumberPicker) timePickerView.findViewById(R.id.minNumberPicker);

			int[] hourMin = Util.getHourMinute(time);

			hourPicker.setMaxValue(23);
			minPicker.setMaxValue(59);

			hourPicker.setValue(hourMin[0]);
			minPicker.setValue(hourMin[1]);

			builder.setTitle(R.string.flat_hours);
			builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int hour = hourPicker.getValue();
					int min = minPicker.getValue();

					final int time = Util.getHoursToMinute(hour, min);
					String timeStr = Util.convertPeriodToString(time, totalValueFormat);
					textView.setText(timeStr);

					timeSheet.setBreakTime(time);

					dialog.dismiss();
					pagerAdapter.notifyDataSetChanged();
					estimateIndicators();
				}
			});
			builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setView(timePickerView);
			builder.show();
		}
	}

}
