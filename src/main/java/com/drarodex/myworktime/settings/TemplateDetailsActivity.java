/*
 * Edits one stored template: it loads the template's schedule and that schedule's timesheets from
 * the database, shows one timesheet per page in a ViewPager, and writes the name, the schedule and
 * every timesheet back when the screen pauses. onCreate reads the template from the extras and
 * builds the views. onResume opens the database, loads the activity lists and the timesheets, then
 * syncs the pager. Page edits, pickers and dialogs all write into the static timeSheets vector,
 * which onPause persists before closing the database. Time input uses fragment dialogs on API 11
 * and later, and on older levels a managed dialog built in onCreateDialog and answered by
 * mTimeSetListener.
 */
package com.drarodex.myworktime.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drarodex.myworktime.AbsFragmentActivity;
import com.drarodex.myworktime.MyOvertimeApplication;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.help.NewFaqActivity;
import com.drarodex.myworktime.helper.DailyParamHelper;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.MyTemplate;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.view.ActivityList;
import com.drarodex.myworktime.view.CommentDialog;
import com.drarodex.myworktime.view.TimePickerFragment;

import java.util.Vector;

import net.simonvt.numberpicker.NumberPicker;

public class TemplateDetailsActivity extends AbsFragmentActivity implements
		View.OnClickListener {

	/**
	 * Extras key under which the template is expected as a Parcelable.
	 */
	public static final String KEY_TEMPLATE = "template_id";

	/**
	 * Class-level list of the sheets being edited, passed by reference to the pickers and dialogs
	 * so they write into the same objects; updateView replaces it on every resume.
	 */
	protected static Vector<TimeSheet> timeSheets = new Vector<TimeSheet>();

	/**
	 * Index of the page shown; the pager buttons change it, and updatePagerText moves the pager to
	 * it.
	 */
	private int currentPage = 0;
	protected TextView pagerTv;

	private ViewPager pager;
	private static MyPagerAdapter pagerAdapter;

	/**
	 * All activities, used to resolve the activity each page shows; enableActivities holds only
	 * enabled ones, offered by the activity picker and the settings button.
	 */
	protected Vector<OvertimeActivity> activities = new Vector<OvertimeActivity>();
	protected Vector<OvertimeActivity> enableActivities = new Vector<OvertimeActivity>();

	private MyTemplate template;
	private Schedule schedule;

	private DataBase database;

	private EditText nameEt;

	/**
	 * Id passed to showDialog on the pre-API-11 time picker path.
	 */
	static final int TIME_DIALOG_ID = 999;
	/**
	 * Time and target view saved by showTimePickerDialog so the later legacy dialog callbacks know
	 * what to show and which field to set.
	 */
	private int timePickerTime;
	private TextView timePickerView;
	/**
	 * Format code for period strings, read once from the manager in onCreate.
	 */
	private int totalValueFormat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.template_details);

		// The template arrives as a Parcelable extra; with no extras at all the activity is
		// finished.
		Bundle intent = getIntent().getExtras();
		if (intent != null) {
			template = intent.getParcelable(KEY_TEMPLATE);
		} else
			finish();

		totalValueFormat = manager.getTotalValueFormat();
		database = new DataBase(this);

		initView();
	}

	@Override
	protected void onResume() {
		view = findViewById(R.id.rootlinear);

		super.onResume();

		// The database is opened on each resume and closed at the end of onPause, so every read
		// and write here happens between the two.
		database.open();

		activities = database.getAllActivity();
		enableActivities = database.getAllEnabledActivity();

		schedule = database.getSchedule(this.template.getScheduleId());
		updateView();
		updatePagerText(pagerAdapter, currentPage);
	}

	private void updateView() {

		nameEt.setText(template.getName());

		schedule = database.getSchedule(this.template.getScheduleId());
		// The shared list is replaced with a fresh read of this schedule's timesheets.
		timeSheets = database.getAllTimeSheet(schedule);

		nameEt.setText(template.getName());

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// The name is taken from the edit field before the template is written, so typed changes
		// are kept.
		String name = nameEt.getText().toString();
		database.updateSchedule(schedule);
		
		template.setName(name);
		database.updateMyTemplate(template);

		
		// Sheets whose id is -1 have not been stored yet and are inserted; all others are updated
		// in place.
		for(int i = 0; i < timeSheets.size(); i++){
			TimeSheet t = timeSheets.get(i);
			if(t.getId() == -1){
				database.insertTimesheet(t);
			} else {
				database.updateTimesheet(t);
			}
		}
		
		// Closed last, because every write above needs the open connection.
		database.close();
	}

	public void onBackBtnClicked(View view) {
		onBackPressed();
	}
	
	private void initView() {
		nameEt = (EditText) findViewById(R.id.templateNameEt);

		pager = (ViewPager) findViewById(R.id.templatePager);
		pagerTv = (TextView) findViewById(R.id.pagerNumberTv);

		pagerAdapter = new MyPagerAdapter();
		pager.setAdapter(pagerAdapter);

		findViewById(R.id.btn_daily_parameter).setOnClickListener(this);
	}

	/**
	 * Moves the pager only when the page exists, then shows a 1-based counter: page 0 of 3 sheets
	 * reads "1/3", and an empty list reads "0/0". The remove button is hidden while there are no
	 * sheets.
	 */
	protected void updatePagerText(PagerAdapter adapter, int page) {
		if (timeSheets.size() > page)
			pager.setCurrentItem(page);

		int l = (adapter.getCount() > 0) ? page + 1 : page;

		pagerTv.setText(l + "/" + adapter.getCount());

		if (timeSheets.size() <= 0)
			findViewById(R.id.removeTimeSheetbtn).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.removeTimeSheetbtn).setVisibility(View.VISIBLE);

		// Because getItemPosition returns POSITION_NONE, this notification rebuilds every page
		// from the current sheet values.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Serves pages straight from the static timeSheets list, one timesheet_input layout per sheet.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		/**
		 * Appends a blank sheet and points currentPage at the new last index (with 2 sheets it
		 * becomes 2); the caller must then call updatePagerText to move the pager there.
		 */
		public 
		void
		addView() {

			timeSheets.add(getNewTimesheet());
			notifyDataSetChanged();
			currentPage = getCount() - 1;

		}

		/**
		 * Unset fields are passed as -1, and the page builder skips showing start, end, break and
		 * flat time that read -1; the sheet takes the schedule's offset time and id.
		 */
		public TimeSheet getNewTimesheet() {
			int offset = schedule.getOffsetTime();
			int scheduleId = schedule.getId();

			TimeSheet timeSheet = new TimeSheet(-1, "", -1, -1, offset, -1, 0,
					0, scheduleId, TimeSheet.CheckInOutButtonColor.GREY,
					TimeSheet.CheckInOutButtonColor.GREY);

			return timeSheet;
		}

		@Override
		public int getCount() {
			return timeSheets.size();
		}

		public TimeSheet getItem(int position) {
			return timeSheets.get(position);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Builds a page for one sheet; the next and check-in/out controls are hidden here because
		 * a template sheet has no live clocking.
		 */
		@Override
		public Object instantiateItem(View collection, final int position) {

			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.timesheet_input, null);

			final TextView activityTv = (TextView) view
					.findViewById(R.id.activityInputTv);
			final TextView startTv = (TextView) view.findViewById(R.id.startTv);
			final TextView endTv = (TextView) view.findViewById(R.id.endTv);
			final TextView breakTv = (TextView) view
					.findViewById(R.id.breakTv);
			final TextView flatHoursTv = (TextView) view
					.findViewById(R.id.flatHoursTv);
			final EditText amountEt = (EditText) view
					.findViewById(R.id.amountTv);
			final View nextTv = view.findViewById(R.id.nextTv);
			nextTv.setVisibility(View.GONE);

			View checkInBtn = view.findViewById(R.id.checkInBtn);
			checkInBtn.setVisibility(View.GONE);

			View checkOutBtn = view.findViewById(R.id.checkOutBtn);
			checkOutBtn.setVisibility(View.GONE);

			Button commentBtn = (Button) view.findViewById(R.id.commentBtn);

			Button activitySettingsBtn = (Button) view.findViewById(R.id.btn_activity_settings);
			// The activity settings button is dropped on screens 480 px wide or narrower.
			if (isSmallDevice())
				activitySettingsBtn.setVisibility(View.GONE);

			final TimeSheet sheet = getItem(position);
			if (sheet != null) {
				// The page's activity is looked up among all activities, while the settings button
				// looks only among enabled ones and opens the activity list when none matches.
				OvertimeActivity thisActivity = getOvertimeActivity(sheet.getActivityId());
				activitySettingsBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OvertimeActivity activity = getEnableActivity(sheet.getActivityId());
						if (activity == null) {
							startActivity(new Intent(TemplateDetailsActivity.this, OvertimeActListActivity.class));
						} else {
							Intent intentEditActivity = new Intent(TemplateDetailsActivity.this, EditOvertimeActActivity.class);
							intentEditActivity.putExtra("DefineOvertimeActivityAddActivity_key", activity);
							startActivity(intentEditActivity);
						}
						
					}
				});
				// With no matching activity, for example on a new sheet, the time fields cannot be
				// tapped.
				if (thisActivity == null) {
					view.findViewById(R.id.startTv).setEnabled(false);
					view.findViewById(R.id.endTv).setEnabled(false);
					view.findViewById(R.id.breakTv).setEnabled(false);
				} else {
					activityTv.setText(thisActivity.getTitle());

					view.findViewById(R.id.startTv).setEnabled(true);
					view.findViewById(R.id.endTv).setEnabled(true);
					view.findViewById(R.id.breakTv).setEnabled(true);
					// Flat mode shows only the flat-hours row; its text is set here only for
					// user-default activities, and otherwise by the flat-time block further down.
					if (thisActivity.isFlatMode()) {
						
						view.findViewById(R.id.timesheetStartRelative)
								.setVisibility(View.GONE);
						view.findViewById(R.id.timesheetEndRelative)
						.setVisibility(View.GONE);
						view.findViewById(R.id.timesheetBreakRelative)
						.setVisibility(View.GONE);
						
						view.findViewById(R.id.timesheetFlatHrRelative)
								.setVisibility(View.VISIBLE);
						
						if (thisActivity.isUserDefault())

							flatHoursTv.setText(Util.convertPeriodToString(
									sheet.getFlatTime(), false, totalValueFormat));

					} else {
						view.findViewById(R.id.timesheetFlatHrRelative)
								.setVisibility(View.GONE);
						view.findViewById(R.id.timesheetStartRelative)
								.setVisibility(View.VISIBLE);
						view.findViewById(R.id.timesheetEndRelative)
								.setVisibility(View.VISIBLE);

						// The break row is shown only when the sheet has a positive break and the
						// activity has isBreakFlatHours set.
						if (sheet.getBreakTime() > 0
								&& thisActivity.isBreakFlatHours())

							view.findViewById(R.id.timesheetBreakRelative)
									.setVisibility(View.VISIBLE);
						else
							view.findViewById(R.id.timesheetBreakRelative)
									.setVisibility(View.GONE);
					}

					// The activity's default amount is shown first; the sheet's own amount
					// replaces it below unless it is -1.
					if (thisActivity.isShowAmount()) {
						view.findViewById(R.id.timesheetAmountRelative)
								.setVisibility(View.VISIBLE);

						amountEt.setText("" + thisActivity.getAmount());
					} else {
						view.findViewById(R.id.timesheetAmountRelative)
								.setVisibility(View.GONE);
					}
				}

				TimeSheet timeSheetItem = getItem(position);
				// A time style of 0 selects 12-hour text; any other value selects 24-hour text.
				boolean is24View = manager.getTimeStyle() != 0;

				int time = timeSheetItem.getStartTime();
				if (time != -1) {
					startTv.setText(is24View ? Util.getTimeString(time)
							: Util.getTimeStringIn12HourFormat(time));
				}

				time = timeSheetItem.getEndTime();
				if (time != -1) {
					endTv.setText(is24View ? Util.getTimeString(time)
							: Util.getTimeStringIn12HourFormat(time));
				}

				time = timeSheetItem.getBreakTime();
				if (time != -1) {
					breakTv.setText(Util.convertPeriodToString(time, totalValueFormat));
				}

				time = timeSheetItem.getFlatTime();
				if (time != -1) {
					flatHoursTv.setText(Util.convertPeriodToString(time, totalValueFormat));
				}

				float am = timeSheetItem.getAmount();
				if (am != -1.0f) {
					amountEt.setText("" + am);
				}
			}

			// Typed amounts go straight into the shared sheet at this page's position; empty text
			// is skipped, so clearing the field leaves the stored amount unchanged.
			amountEt.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (s.length() > 0) {
						try {
							float amount = Float.parseFloat(amountEt.getText()
									.toString());
							timeSheets.get(position).setAmount(amount);
						} catch (NumberFormatException e) {
							// Incomplete input such as "." is ignored until it parses
						}
					}
				}

				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
			});

			// One listener serves every tappable field on the page and dispatches on the view id.
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					switch (v.getId()) {
					case R.id.activityInputTv:

						// API 11 and later get the fragment picker fed with enabled activities;
						// older levels get the legacy picker, which is handed all activities.
						if (Util.getApiLevel() >= 11) {
							ActivityList list = new ActivityList(
									TemplateDetailsActivity.this, activityTv,
									position, enableActivities, timeSheets,
									schedule, pagerAdapter);
							list.show(getFragmentManager(), "ActivityList");
						} else {
							new com.drarodex.myworktime.view.oldapi.ActivityList(
									TemplateDetailsActivity.this, v, position,
									activities, timeSheets, schedule,
									pagerAdapter).show();
						}

						break;

					case R.id.startTv:
						// Start and end pass true so the legacy dialog follows the user's
						// 12/24-hour style; break passes false, forcing 24-hour, and reuses the
						// start interval.
						showTimePickerDialog(v, getItem(position)
								.getStartTime(), position, true, manager.getTimeIntervalStart());

						break;
					case R.id.endTv:
						showTimePickerDialog(v, getItem(position).getEndTime(),
								position, true, manager.getTimeIntervalEnd());

						break;

					case R.id.breakTv:
						showTimePickerDialog(v, getItem(position)
								.getBreakTime(), position, false, manager.getTimeIntervalStart());

						break;

					case R.id.commentBtn:

						if (Util.getApiLevel() >= 11) {
							CommentDialog cm = new CommentDialog(
									timeSheets.get(position));
							cm.show(getFragmentManager(), "Comment");
						} else {
							new com.drarodex.myworktime.view.oldapi.CommentDialog(
									TemplateDetailsActivity.this, timeSheets
											.get(position)).show();
						}

						break;

					// Flat hours use the number picker, whose hour range goes well past 24.
					case R.id.flatHoursTv:
						showNumberPicker(v, getItem(position).getFlatTime(),
								position);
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

			((ViewPager) collection).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		// Forces every page to be rebuilt on notifyDataSetChanged
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	public void onPagerPreviousBtnClicked(View view) {
		// Stays put on the first page: currentPage 0 remains 0.
		if (pagerAdapter.getCount() >= 1 && currentPage >= 1)
			currentPage--;

		updatePagerText(pagerAdapter, currentPage);
	}

	public void onPagerNextBtnClicked(View view) {
		// Stops at the last index: with 3 sheets, currentPage never passes 2.
		if (pagerAdapter.getCount() - 1 > currentPage)
			currentPage++;

		updatePagerText(pagerAdapter, currentPage);
	}

	public void onAddTimeSheetBtnClicked(View view) {
		pagerAdapter.addView();
		updatePagerText(pagerAdapter, currentPage);
	}

	/**
	 * Deletes the visible sheet from the database at once, not on pause, then from the list;
	 * currentPage steps back unless it is 0. Removing index 2 of 3 shows index 1, while removing
	 * index 0 stays at 0, which now holds the former second sheet.
	 */
	public void onRemoveTimeSheetBtnClicked(View view) {
		if (timeSheets.size() >= 1) {
			currentPage = pager.getCurrentItem();
			database.deleteTimesheet(timeSheets.get(currentPage));
			timeSheets.remove(currentPage);
			if (currentPage > 0)
				currentPage--;

			pagerAdapter.notifyDataSetChanged();
		}

		updatePagerText(pagerAdapter, currentPage);
	}

	/**
	 * Splits the stored minutes with getHourMinute. On API 11 and later the fragment gets the list
	 * and adapter and writes the result itself; on older levels the view, time and format flag are
	 * saved for the managed dialog.
	 */
	public void showTimePickerDialog(View v, int time, int position,
			boolean checkTimeFormat,  int minutesInterval) {
		int hr_min[] = Util.getHourMinute(time);
		timePickerView = (TextView) v;
		timePickerTime = time;
		if (Util.getApiLevel() >= 11) {
			TimePickerFragment tp = new TimePickerFragment(v, hr_min[0],
					hr_min[1], position, timeSheets, pagerAdapter,
					checkTimeFormat, minutesInterval);
			tp.show(getFragmentManager(), "timePicker");
		} else {
			this.checkTimeFormat = checkTimeFormat;
			showDialog(TIME_DIALOG_ID);
		}

	}

	/**
	 * Read by onCreateDialog: true follows the user's time style, false forces a 24-hour picker.
	 */
	private boolean checkTimeFormat = true;



	/**
	 * Legacy-path result: the field is chosen by the id of the view saved in showTimePickerDialog,
	 * and the picked hour and minute are converted with getHoursToMinute into the sheet at
	 * currentPage.
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			switch (timePickerView.getId()) {
			case R.id.startTv:

				timeSheets.get(currentPage).setStartTime(
						Util.getHoursToMinute(hourOfDay, minute));
				break;

			case R.id.endTv:
				timeSheets.get(currentPage).setEndTime(
						Util.getHoursToMinute(hourOfDay, minute));

				break;
			case R.id.breakTv:
				timeSheets.get(currentPage).setBreakTime(
						Util.getHoursToMinute(hourOfDay, minute));
				break;
			case R.id.flatHoursTv:
				timeSheets.get(currentPage).setFlatTime(
						Util.getHoursToMinute(hourOfDay, minute));
				break;

			default:

				break;

			}
			
			// Rebuilds the pages so the new value appears as text.
			pagerAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Builds the legacy time picker for TIME_DIALOG_ID, starting from the saved timePickerTime;
	 * any other id gets null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TIME_DIALOG_ID:

			boolean is24Hour;
			if (checkTimeFormat) {
				is24Hour = (manager.getTimeStyle() != 0);
			} else
				is24Hour = true;

			int hr_min[] = Util.getHourMinute(timePickerTime);

			return new TimePickerDialog(this, mTimeSetListener, hr_min[0],
					hr_min[1], is24Hour);

		}
		return null;
	}

	public void RonInfoBtnClicked(View view) {
		startActivity(new Intent(TemplateDetailsActivity.this,
				NewFaqActivity.class));
	}

	/**
	 * For the daily parameter button: if the schedule has no working-day item yet, two default
	 * conditions are inserted first. It gives up if either insert returns -1; otherwise the item
	 * is inserted, gets the returned id and is attached to the schedule before the dialog opens.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_daily_parameter) {
			WorkingDayItem workingDayItem = schedule.getWorkingDayItem();
			if (workingDayItem == null) {
				Condition condition1 = Condition.defaultCondition();
				Condition condition2 = Condition.defaultCondition();
				condition1.setId((int) MyOvertimeApplication.get().getDbManager().insertCondition(condition1));
				condition2.setId((int) MyOvertimeApplication.get().getDbManager().insertCondition(condition2));
				if (condition1.getId() == -1 || condition2.getId() == -1) return;
				workingDayItem = new WorkingDayItem(-1, true, schedule.getOffset(), 60, condition1.getId(), condition2.getId(), true);
				workingDayItem.setCondition1(condition1);
				workingDayItem.setCondition2(condition2);
				workingDayItem.setId((int) MyOvertimeApplication.get().getDbManager().insertWorkingDayItem(workingDayItem));
				schedule.setWorkingDayItem(workingDayItem);
			}
			new DailyParamHelper(this, workingDayItem).showDialog();
		}
	}

	/**
	 * Flat-time picker with hours 0 to 100 and minutes 0 to 59. OK stores the total through
	 * getHoursToMinute and shows zero-padded text.
	 */
	public void showNumberPicker(View v, int time, final int position) {
		final TextView tv = (TextView) v;
		View layout = getLayoutInflater().inflate(R.layout.number_picker_dialog,
				null);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final NumberPicker hourNP = (NumberPicker) layout
				.findViewById(R.id.hourNumberPicker);
		final NumberPicker minNP = (NumberPicker) layout
				.findViewById(R.id.minNumberPicker);

		alert.setTitle(getString(R.string.flatTimeSelectMsg));

		int time_hr_min[] = Util.getHourMinute(time);

		hourNP.setMaxValue(100);
		hourNP.setMinValue(0);
		hourNP.setValue(time_hr_min[0]);

		minNP.setMaxValue(59);
		minNP.setMinValue(0);
		minNP.setValue(time_hr_min[1]);

		alert.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final int hour = hourNP.getValue();
						final int min = minNP.getValue();

						// For example, 7 hours 5 minutes is shown as "07 : 05", and 12 hours 30
						// minutes as "12 : 30".
						String time = (hour > 9 ? hour : "0" + hour) + " : "
								+ (min > 9 ? min : "0" + min);

						timeSheets.get(position).setFlatTime(
								Util.getHoursToMinute(hour, min));

						tv.setText(time);

						dialog.dismiss();
					}
				});

		alert.setNegativeButton(getString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alert.setView(layout);

		alert.show();

	}

	/**
	 * Linear search by id; returns null when the activity is not among the enabled ones.
	 */
	protected OvertimeActivity getEnableActivity(int id) {
		for (int i = 0; i < enableActivities.size(); i++) {
			if (enableActivities.get(i).getId() == id)
				return enableActivities.get(i);
		}
		return null;
	}

	/**
	 * Same search over all activities; null means no activity with that id was loaded.
	 */
	protected OvertimeActivity getOvertimeActivity(int activityId) {
		for (int i = 0; i < activities.size(); i++) {
			if (activities.get(i).getId() == activityId)
				return activities.get(i);
		}
		return null;
	}

	/**
	 * Offset picker with hours 0 to 999. OK writes the total to the given schedule, which onPause
	 * saves through updateSchedule, and shows it as a formatted period.
	 */
	private void showOffsetPicker(View v, final Schedule schedule) {
		final TextView tv = (TextView) v;
		View layout = getLayoutInflater().inflate(R.layout.number_picker_dialog,
				null);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		final NumberPicker hourNP = (NumberPicker) layout
				.findViewById(R.id.hourNumberPicker);
		final NumberPicker minNP = (NumberPicker) layout
				.findViewById(R.id.minNumberPicker);

		alert.setTitle(getString(R.string.offset));

		int time_hr_min[] = Util.getHourMinute(schedule.getOffset());

		hourNP.setMaxValue(999);
		hourNP.setMinValue(0);
		hourNP.setValue(time_hr_min[0]);

		minNP.setMaxValue(59);
		minNP.setMinValue(0);
		minNP.setValue(time_hr_min[1]);

		alert.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						final int time = Util.getHoursToMinute(
								hourNP.getValue(), minNP.getValue());

						String timeFormated = Util.convertPeriodToString(time,
								totalValueFormat);

						tv.setText(timeFormated);

						schedule.setOffset(time);

						dialog.dismiss();
					}
				});

		alert.setNegativeButton(getString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alert.setView(layout);

		alert.show();

	}

	/**
	 * Starts from the display metrics, then on API 14 to 16 reads the raw size through reflective
	 * getRawWidth and getRawHeight, and on 17 and later through getRealSize. Any reflection
	 * failure keeps the earlier values, and only the width is compared.
	 */
	@SuppressWarnings("deprecation")
	private boolean isSmallDevice() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
		    try {
		        widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
		        heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
		    } catch (Exception e) {}
		}
		
		if (Build.VERSION.SDK_INT >= 17) {
		    try {
		        Point realSize = new Point();
		        Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
		        widthPixels = realSize.x;
		        heightPixels = realSize.y;
		    } catch (Exception e) {}
		}
		
		return widthPixels <= 480;
	}
	
	/**
	 * Converts pixel width and height to inches by dividing by densityDpi: 1080 by 1920 at 480 dpi
	 * gives 2.25 by 4 inches, a diagonal of about 4.59.
	 */
	public double getDisplaySizeAsInch() {
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    int width = metrics.widthPixels;
	    int height = metrics.heightPixels;
	    int densityDpi = metrics.densityDpi;

	    double wInch = (double) width / densityDpi;
	    double hInch = (double) height / densityDpi;

	    // Use Pythagorean Theorem (c^2 = a^2 + b^2)
	    // To get diagonal size in inches

	    return Math.sqrt(Math.pow(wInch, 2) + Math.pow(hInch, 2));
	}
}
