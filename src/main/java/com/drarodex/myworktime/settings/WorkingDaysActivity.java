/*
 * Lets the user edit the working-time template for one weekday as a stack of time sheets, one
 * pager page each. onResume opens the database and loads the day template, its schedule, that
 * schedule's time sheets and the activity lists, creating the settings row, schedule and template
 * if they are absent. Pickers, dialogs and page widgets write straight into the shared timeSheets
 * list, and currentPage tracks the page shown. onPause writes the schedule, template and every
 * sheet back, then closes the database, so onResume must always run before the handlers that touch
 * it.
 */
package com.drarodex.myworktime.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.drarodex.myworktime.AbsActivity;
import com.drarodex.myworktime.R;
import com.drarodex.myworktime.database.DataBase;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.Settings;
import com.drarodex.myworktime.model.SettingsDayTemplate;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.utils.Util;
import com.drarodex.myworktime.view.ActivityList;
import com.drarodex.myworktime.view.CommentDialog;
import com.drarodex.myworktime.view.TimePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

import net.simonvt.numberpicker.NumberPicker;

public class WorkingDaysActivity extends AbsActivity 
{
    /**
     * These values equal java.util.Calendar's DAY_OF_WEEK numbering (Sunday is 1, Monday is 2 and
     * so on), which is why the received day id can be passed to Calendar.set in onCreate.
     */
    public final static int DAY_MON = 2;
    public final static int DAY_TUE = 3;
    public final static int DAY_WED = 4;
    public final static int DAY_THU = 5;
    public final static int DAY_FRI = 6;
    public final static int DAY_SAT = 7;
    public final static int DAY_SUN = 1;

    public final static String KEY_WORKING_DAY_ITEM_ID = "KEY_WORKING_DAY_ITEM_ID";
   
    public final static String DAY_ID = "days_id";
    public final static String KEY_OFFSET = "offset_time";
        
    /**
     * Request code used when the settings button of a page starts EditOvertimeActActivity for a
     * result.
     */
    final int ACTIVITY_UPDATE_RQST = 99;    
    
    /**
     * Static, so the list outlives this activity and is shared with the pickers and activity lists
     * it is handed to. onResume() reloads it from this day's schedule.
     */
    protected static Vector<TimeSheet> timeSheets = new Vector<TimeSheet>();
    
	protected Vector<OvertimeActivity> activities = new Vector<OvertimeActivity>();
	protected Vector<OvertimeActivity> enableActivities = new Vector<OvertimeActivity>();
	private static MyPagerAdapter pagerAdapter;
	private DataBase database;
	private ViewPager pager;
	protected TextView pagerTv;
	private int currentPage = 0;
	
	/**
	 * Weekday number from the intent; it is used both as the template id to load and as the
	 * Calendar day of week for the title.
	 */
	private int templateId = -1;
	private int workingDayItemId = -1;
	private SettingsDayTemplate template = null;
	private Schedule schedule = null;
	/**
	 * Offset read from the launching intent; onResume uses it for a newly created schedule and
	 * onPause saves it with the schedule row.
	 */
	private int offset = -1;
	
	private int totalValueFormat;
	
	/**
	 * Remembered for the pre-API-11 dialog path, where onCreateDialog and timePickerListener
	 * cannot receive the view or time as arguments.
	 */
	private TextView timePickerView;
	private int timePickerTime;
	
	private final int TIME_DIALOG_ID = 88;
	private final int TIME_DIALOG_ID_24 = 89;
	
    
	@Override
	protected void onCreate(Bundle savedState) 
	{
		super.onCreate(savedState);
		setContentView(R.layout.day_activity);
		
	    totalValueFormat = manager.getTotalValueFormat();
	    
	    Bundle extras = getIntent().getExtras();
	    if(extras != null)
	    {
	    	templateId = extras.getInt(DAY_ID);
	    	// Missing keys read as 0 here, so a caller must supply all three extras for the ids to
	    	// be meaningful.
	    	offset = extras.getInt(KEY_OFFSET);
	    	workingDayItemId = extras.getInt(KEY_WORKING_DAY_ITEM_ID);
	    	
	    	Calendar c = Calendar.getInstance();
	    	// Only the day of week changes, so the formatted date falls in the current week and
	    	// just its weekday name is used.
	    	c.set(Calendar.DAY_OF_WEEK, templateId);
	    	
			TextView tv = (TextView)findViewById(R.id.titleTv);
		    SimpleDateFormat s;
		    s = new SimpleDateFormat("EEEE",getResources().getConfiguration().locale);
		    String str = s.format(c.getTime()).toString(); 
		    char[] charArray = str.toCharArray();
		    // Upper-cases only the first letter of the locale's weekday name, e.g. "lundi" becomes
		    // "Lundi"; an empty name would throw here.
		    charArray[0]=Character.toUpperCase(charArray[0]);
		    str = new String(charArray); 
	    	tv.setText(str);
	    }
	    else
	    {
	    	// finish() does not return early; creating the database and initView still run below.
	    	finish();
	    }
	    
	    database = new DataBase(this);
	    
	    initView();
	}
	
    @Override
    protected void onResume() 
    {
    	// The root view is set before super.onResume() so the base activity already has it when
    	// its own onResume runs.
    	view  =  findViewById(R.id.rootlinear);
    	super.onResume();  	
    	database.open();

    	template = database.getSettingsDayTemplate(templateId);
    	activities = database.getAllActivity();
    	enableActivities = database.getAllEnabledActivity();
    	
    	Settings settings = database.getSettings();    
    	if(settings == null) {
    		settings =new Settings(0, "MyoverTimeSettings");
    		// Keeps the returned object, so settings.getId() below refers to the row just
    		// inserted.
    		settings = database.insertSetting(settings);
    	}
    	    	
    	if(template == null)
    	{
    		// First visit to this weekday: a schedule is inserted, then a template that points at
    		// its id, and neither is read back from the database.
    		schedule = new Schedule(offset,(long)-1);
    		schedule = database.insertSchedule(schedule);
    		int newScheduleId = schedule.getId(); 		
    		template = new SettingsDayTemplate(templateId, templateId, true, newScheduleId, settings.getId());
    		database.insertSettingsDayTemplate(template);
    	}
    	else
    	{	
    		schedule = database.getSchedule(template.getScheduleId());
    	}
    	// Replaces the static list every resume, so edits are only kept if onPause saved them
    	// before.
    	timeSheets = database.getAllTimeSheet(schedule);
    	
    	updatePagerText(pagerAdapter, currentPage); 
    }
	
    @Override
	protected void onPause() 
	{
		super.onPause();		
		// A fresh Schedule is built from the template's schedule id, so the stored offset is the
		// intent's value held in the offset field, not any value set on the schedule object by a
		// picker.
		Schedule schedule = new Schedule(template.getScheduleId(),offset,(long)-1, workingDayItemId);
		database.updateSchedule(schedule);
		database.updateSettingsDayTemplate(template);
		
		for(int i = 0; i < timeSheets.size(); i ++) {
			TimeSheet sheet = timeSheets.get(i);
			// Sheets added in this screen still carry id -1 and are inserted; all others already
			// have rows and are updated.
			if(sheet.getId() == -1) {
				database.insertTimesheet(sheet);
			}
			else {
				database.updateTimesheet(sheet);
			}		
		}
		
		database.close();
	}
    
	private void initView()
	{
		pager = (ViewPager)findViewById(R.id.templatePager);
		pagerTv = (TextView)findViewById(R.id.pagerNumberTv);
		pagerAdapter = new MyPagerAdapter();
		pager.setAdapter(pagerAdapter);
	}
	
	public void onBackBtnClicked(View view)
	{
		onBackPressed();
	}
	
	/**
	 * The parameter currentPage shadows the field, so the increment below only changes the
	 * displayed number, e.g. index 0 of 3 pages shows "1/3" and an empty list shows "0/0".
	 */
	protected void updatePagerText(MyPagerAdapter adaper ,int currentPage)
	{
		// If The user removes timesheets before this 
		if(timeSheets.size() > currentPage)
			pager.setCurrentItem(currentPage);
		if(adaper.getCount() > 0) {
			currentPage++;
		}
		
		pagerTv.setText(""+currentPage+"/"+adaper.getCount());
		
		if(timeSheets.size() <= 0) {
			findViewById(R.id.removeTimeSheetbtn).setVisibility(View.INVISIBLE);
		}
		else{ 
			findViewById(R.id.removeTimeSheetbtn).setVisibility(View.VISIBLE);
		}
		
		// Because getItemPosition returns POSITION_NONE, this rebuilds every page from the current
		// sheets.
		adaper.notifyDataSetChanged();
	}
	
	
	/**
	 * Linear search over all activities; returns the first with a matching id, or null when none
	 * matches.
	 */
	protected OvertimeActivity getOvertimeActivity(int id)
	{
		int i = 0;
		OvertimeActivity item = null;
		while(i < activities.size()) 
		{
			if(activities.get(i).getId() == id) 
			{
				item = activities.get(i);
				break;
			}
			i++;
		}
		return item;
	}
	
	public void onPagerPreviousBtnClicked(View view)
	{
		if(pagerAdapter.getCount() >= 1)
		{
			if(currentPage >= 1)
				currentPage--;
		}
		updatePagerText(pagerAdapter, currentPage);
				
	}
	
	public void onPagerNextBtnClicked(View view)
	{
		// Stays on the last page; with no pages the test is -1 > 0 and so does nothing.
		if(pagerAdapter.getCount()-1 > currentPage)
		{		
			currentPage++;
		}
		updatePagerText(pagerAdapter,currentPage);
	}
	
	public void onAddTimeSheetBtnClicked(View view)
	{
		// addView has already moved currentPage to the new last index, so this call scrolls the
		// pager to it.
		pagerAdapter.addView();
		updatePagerText(pagerAdapter,currentPage);
	}
	
	public void onRemoveTimeSheetBtnClicked(View view)
	{
		if(timeSheets.size() >= 1) 
		{
			// The pager index is read first because a swipe can change the shown page without
			// updating currentPage.
			currentPage = pager.getCurrentItem();
			database.deleteTimesheet(timeSheets.get(currentPage));		
			timeSheets.remove(currentPage);
			pagerAdapter.notifyDataSetChanged();
			// Steps back one page after removal, e.g. removing index 1 of 3 leaves index 0 shown;
			// removing index 0 stays at 0.
			if(currentPage > 0)
				currentPage--;
		}
		updatePagerText(pagerAdapter,currentPage);
	}
	
	
	
	public void showTimePickerDialog(View tv, int time, int position, boolean hasBreakTime, boolean hasOffset)
	{
		int hoursMin[] = Util.getHourMinute(time);
		timePickerView = (TextView)tv;
		timePickerTime = time;
	    // From API 11 the fragment receives the list and adapter and applies the result itself,
	    // with an interval chosen by whether the tapped view is the end field.
	    if(Util.getApiLevel() >= 11)
	    	new TimePickerFragment(tv,hoursMin[0], hoursMin[1], position, timeSheets, pagerAdapter, hasBreakTime,tv.getId() == R.id.endTv ? manager.getTimeIntervalEnd() : manager.getTimeIntervalStart()).show(getFragmentManager(), "timePicker");
	    else
	    {
	    	if(!hasOffset)
	    		showDialog(TIME_DIALOG_ID);
	    	else
	    		showDialog(TIME_DIALOG_ID_24);
	    }
	}
	
	/**
	 * Managed dialogs created through showDialog are built once per id and then reused, so the
	 * initial time comes from timePickerTime at the first call for each id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch(id) 
		{
			case TIME_DIALOG_ID:
			{
				int hoursMin[] = Util.getHourMinute(timePickerTime);
				// The last argument selects the clock style: false gives the 12-hour picker for
				// TIME_DIALOG_ID, true the 24-hour one below.
				TimePickerDialog dialog = new TimePickerDialog(this, timePickerListener, hoursMin[0], hoursMin[1], false);
				return dialog;
			}
			case TIME_DIALOG_ID_24:
			{
				int hoursMin[] = Util.getHourMinute(timePickerTime);
				TimePickerDialog dialog = new TimePickerDialog(this, timePickerListener, hoursMin[0], hoursMin[1], true);
				return dialog;
			}
		}
		return null;
	}
	
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() 
	{
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		{
			// The tapped view decides which field is written, and the sheet changed is the one at
			// currentPage rather than at the page that opened the picker.
			switch(timePickerView.getId())
			{
			case R.id.startTv:
				timeSheets.get(currentPage).setStartTime(Util.getHoursToMinute(hourOfDay, minute));
				break;
			case R.id.endTv:
				timeSheets.get(currentPage).setEndTime(Util.getHoursToMinute(hourOfDay, minute));
				break;
			case R.id.breakTv:
				timeSheets.get(currentPage).setBreakTime(Util.getHoursToMinute(hourOfDay, minute));
				break;
			case R.id.flatHoursTv:
				timeSheets.get(currentPage).setFlatTime(Util.getHoursToMinute(hourOfDay, minute));
				break;
			case R.id.offsetTv:
				if(schedule != null) {
					schedule.setOffset(Util.getHoursToMinute(hourOfDay, minute));
					timePickerView.setText(Util.getTimeString(hourOfDay,minute));
					// The offset case writes the schedule and its text directly and returns, so
					// the pages are not rebuilt.
					return;
				}
				break;
			}
			// Rebuilds the pages so the new time is shown in its formatted text.
			pagerAdapter.notifyDataSetChanged();	
		}		
	};
	
	public void showNumberPicker(View tv, int time, final int position)
	{
		final TextView flatTv = (TextView)tv;
		View contentView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final NumberPicker hourNumPicker = (NumberPicker)contentView.findViewById(R.id.hourNumberPicker);
		final NumberPicker minNumPicker = (NumberPicker)contentView.findViewById(R.id.minNumberPicker);
		builder.setTitle(getString(R.string.flatTimeSelectMsg));	
		int hoursMin[] = Util.getHourMinute(time);
		
		// Flat time allows 0 to 100 hours and 0 to 59 minutes.
		hourNumPicker.setMaxValue(100);
		hourNumPicker.setMinValue(0);
		hourNumPicker.setValue( hoursMin[0] );

		minNumPicker.setMaxValue(59);
		minNumPicker.setMinValue(0);
		minNumPicker.setValue( hoursMin[1] );

		builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				int hours = hourNumPicker.getValue();
				int min = minNumPicker.getValue();
		    	// Pads each part to two digits, e.g. 7 hours 5 minutes shows "07 : 05".
		    	String str = (hours > 9 ? hours : "0"+ hours) + " : " +
						     (min > 9 ? min : "0" + min);
				// Writes to the sheet at the page's own position, which the closure captured.
				timeSheets.get(position).setFlatTime(Util.getHoursToMinute(hours, min));
		    	flatTv.setText(str);    	
		    	dialog.dismiss();    	
			}
		});
      
		builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
        
		builder.setView(contentView);
		builder.show();
	}
	
	private void showOffsetPicker(View tv, final Schedule schedule)
	{
        final TextView offsetTv = (TextView)tv;
        View contentView = getLayoutInflater().inflate(R.layout.number_picker_dialog, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final NumberPicker hourNumPicker = (NumberPicker)contentView.findViewById(R.id.hourNumberPicker);
        final NumberPicker minNumPicker = (NumberPicker)contentView.findViewById(R.id.minNumberPicker);
        builder.setTitle(getString(R.string.offset));	
        int hoursMin[] = Util.getHourMinute(schedule.getOffset());
        
        // The offset allows up to 999 hours, wider than the 100-hour flat time picker.
        hourNumPicker.setMaxValue(999);
        hourNumPicker.setMinValue(0);
        hourNumPicker.setValue( hoursMin[0] );

        minNumPicker.setMaxValue(59);
        minNumPicker.setMinValue(0);
        minNumPicker.setValue( hoursMin[1] );

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() 
        {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				int hours = hourNumPicker.getValue();
				int min = minNumPicker.getValue();
				int time = Util.getHoursToMinute(hours, min);				
				// The label uses the user's total-value format rather than the two-digit form of
				// the flat time picker.
				String str = Util.convertPeriodToString(time,totalValueFormat);
				offsetTv.setText(str);
		    	// Changes only the schedule object that was passed in; nothing is written to the
		    	// database here.
		    	schedule.setOffset(time);
		    	dialog.dismiss();    	
			}
		});
      
		builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
        
		builder.setView(contentView);
		builder.show();
	}	
	
	/**
	 * Pages mirror the static timeSheets list one to one, and every page is rebuilt on each change
	 * because getItemPosition always reports POSITION_NONE.
	 */
	private class MyPagerAdapter extends PagerAdapter
	{
		public void addView()
		{
			timeSheets.add(getNewTimesheet());
			notifyDataSetChanged();
			// currentPage is set after the notify so the caller's updatePagerText jumps to the
			// page just added.
			currentPage = getCount() - 1;
		}
		
			
		public TimeSheet getNewTimesheet() {
			// Needs schedule to be loaded, which onResume does, and takes its offset time and id
			// for the new sheet.
			int offset = schedule.getOffsetTime();
			int scheduleId = schedule.getId();
			
			return new TimeSheet(-1f,"", -1, -1, offset, -1, 0, 0, scheduleId, TimeSheet.CheckInOutButtonColor.GREY,TimeSheet.CheckInOutButtonColor.GREEN);
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			return POSITION_NONE;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			((ViewPager)container).removeView((View)object); 
		}

		@Override
		public int getCount() 
		{
			return timeSheets.size();
		}
		
		public TimeSheet getItem(int position)
		{
			return timeSheets.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return view == ((View)object); 
		}
		
		/**
		 * Adds no behavior; it just calls the base class.
		 */
		@Override
		public void notifyDataSetChanged() 
		{		
			super.notifyDataSetChanged();
		}

		@Override
		public Object instantiateItem(View container, final int position) 
		{
			LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a fresh page, so no state survives between rebuilds apart from
			// what is in the TimeSheet.
			View pagerView = inflater.inflate(R.layout.timesheet_input, null);
			
			final TextView activityTv = (TextView)pagerView.findViewById(R.id.activityInputTv);
			final TextView startTv = (TextView)pagerView.findViewById(R.id.startTv);
			final TextView endTv = (TextView)pagerView.findViewById(R.id.endTv);
			final TextView breakTv = (TextView)pagerView.findViewById(R.id.breakTv);
			final TextView flatTv = (TextView)pagerView.findViewById(R.id.flatHoursTv);
			final EditText amountEt = (EditText)pagerView.findViewById(R.id.amountTv);
			
			
	        pagerView.findViewById(R.id.checkInBtn).setVisibility(View.GONE);
	        pagerView.findViewById(R.id.checkOutBtn).setVisibility(View.GONE);
			
			// Comment Button
			final Button commentBtn = (Button)pagerView.findViewById(R.id.commentBtn);
			
			// Special activity button
			final Button settingsBtn = (Button)pagerView.findViewById(R.id.btn_activity_settings);
			TimeSheet timeSheet = getItem(position);
			settingsBtn.setVisibility(View.GONE);
			
			
			// A page whose sheet is null keeps the settings button hidden and its rows as the
			// layout defines them.
			if(timeSheet != null)
			{
				settingsBtn.setVisibility(View.VISIBLE);
				settingsBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The sheet is read again at click time, so the button acts on the list as
						// it stands when tapped.
						TimeSheet demoTS = timeSheets.get(position);
						OvertimeActivity overtimeAct = getEnableActivity(demoTS.getActivityId());

						// With no enabled activity for the sheet, the user is sent to the activity
						// list instead of the editor.
						if(overtimeAct == null) {
							Intent intent = new Intent(WorkingDaysActivity.this, OvertimeActListActivity.class);
							startActivity(intent);
						}
						else {
							Intent i = new Intent(WorkingDaysActivity.this, EditOvertimeActActivity.class);
							i.putExtra("DefineOvertimeActivityAddActivity_key", overtimeAct);
							i.putExtra("TIME_SHEET", demoTS);		
							startActivityForResult(i, ACTIVITY_UPDATE_RQST);
						}	
					}
				});
				
				OvertimeActivity overtimeActvity = getOvertimeActivity(timeSheet.getActivityId());
				if(overtimeActvity != null)
				{
					activityTv.setText(overtimeActvity.getTitle());
					
					pagerView.findViewById(R.id.startTv).setEnabled(true);
					pagerView.findViewById(R.id.endTv).setEnabled(true);
					pagerView.findViewById(R.id.breakTv).setEnabled(true);
					
					// If it's flat mode hide break, end and start
					if(overtimeActvity.isFlatMode())
					{
						pagerView.findViewById(R.id.timesheetStartRelative).setVisibility(View.GONE);
						pagerView.findViewById(R.id.timesheetEndRelative).setVisibility(View.GONE);
						pagerView.findViewById(R.id.timesheetBreakRelative).setVisibility(View.GONE);
						pagerView.findViewById(R.id.timesheetFlatHrRelative).setVisibility(View.VISIBLE);
						// The flat text here is shown only for user-default activities, but a flat
						// time other than -1 further down overwrites it.
						if(overtimeActvity.isUserDefault()) {
							flatTv.setText(Util.convertPeriodToString(timeSheet.getFlatTime(), false, totalValueFormat));
						}	
						pagerView.findViewById(R.id.timesheetBreakRelative).setVisibility(View.GONE);
					}
					else
					{
						pagerView.findViewById(R.id.timesheetFlatHrRelative).setVisibility(View.GONE);
						pagerView.findViewById(R.id.timesheetStartRelative).setVisibility(View.VISIBLE);
						pagerView.findViewById(R.id.timesheetEndRelative).setVisibility(View.VISIBLE);
						
						// The break row is shown only when a break is set and the activity counts
						// breaks in flat hours.
						if(timeSheet.getBreakTime() > 0 && overtimeActvity.isBreakFlatHours()) {
						pagerView.findViewById(R.id.timesheetBreakRelative).setVisibility(View.VISIBLE);
						}
						else {
							pagerView.findViewById(R.id.timesheetBreakRelative).setVisibility(View.GONE);
						}
					}
					
					if(overtimeActvity.isShowAmount())
					{
						pagerView.findViewById(R.id.timesheetAmountRelative).setVisibility(View.VISIBLE);
						// Starts from the activity's amount; a sheet amount other than -1 replaces
						// it further down.
						amountEt.setText(""+overtimeActvity.getAmount());
					}
					else
					{
						pagerView.findViewById(R.id.timesheetAmountRelative).setVisibility(View.GONE);
					}
				}

				int startTime = timeSheet.getStartTime();
				int endTime = timeSheet.getEndTime();
				int breakTime = timeSheet.getBreakTime();
				int flatTime = timeSheet.getFlatTime();
				float amount = timeSheet.getAmount();
				
				boolean is24h;
			    // Any time style other than 0 means 24-hour display.
			    if(manager.getTimeStyle() != 0) {
			    	is24h = true;
			    }			    
			    else {
			    	is24h = false;
			    }
	
				String time;
				// -1 marks an unset time, so the field keeps the layout's text.
				if(startTime != -1) {
					if(is24h) {
						time = Util.getTimeString(startTime);
					}
					else {
						time = Util.getTimeStringIn12HourFormat(startTime);
					}
					startTv.setText(time);
				}
				if(endTime != -1)
				{
					if(is24h) {
						time = Util.getTimeString(endTime);
					}
					else {
						time = Util.getTimeStringIn12HourFormat(endTime);
					}
					endTv.setText(time);
				}
				// Break and flat times are always shown with getTimeString, whatever the 12 or 24
				// hour setting.
				if(breakTime != -1)
					breakTv.setText(Util.getTimeString(breakTime));
	
				if(flatTime != -1)
				flatTv.setText(Util.getTimeString(flatTime));
				
				if(amount != -1f) {
					amountEt.setText(""+amount);
				}
			}

			// The watcher is added after the amount is filled in above, so that initial text is
			// not written back into the sheet.
			amountEt.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					// Clearing the field does not reset the amount; the last value that parsed
					// stays in the sheet.
					if(s.length() > 0)
					{
						try {
							float amount = Float.parseFloat(amountEt.getText().toString());
							timeSheets.get(position).setAmount(amount);
						}
						catch(NumberFormatException e) {
							// Incomplete input such as "." or "-" is ignored until it parses
						}
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{				
				}
				
				@Override
				public void afterTextChanged(Editable s) 
				{				
				}
				
			});			
			
			View.OnClickListener clickList = new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					switch (v.getId()) 
					{
						case R.id.activityInputTv:
							// Before API 11 the picker is given every activity rather than only
							// the enabled ones.
							if(Util.getApiLevel() >= 11)
								new ActivityList(WorkingDaysActivity.this, activityTv, position, enableActivities, timeSheets,schedule,pagerAdapter)
							.show(getFragmentManager(), "ActivityList");
							else
								new com.drarodex.myworktime.view.oldapi.ActivityList(WorkingDaysActivity.this, v, position, activities, timeSheets,schedule, pagerAdapter)
							.show();				
							break;
						case R.id.startTv:
						case R.id.breakTv:
						case R.id.endTv:
						{						
							int time = 0;
							boolean timeIntervalStart = false;
							if(v.getId() == R.id.startTv) {
								time = getItem(position).getStartTime();
								timeIntervalStart = true;
							}
							else if(v.getId() == R.id.endTv) {
								time = getItem(position).getEndTime();									
								// Both start and end pass true, so only the break field opens the
								// 24-hour dialog on old API levels.
								timeIntervalStart = true;
							}
							else
								time = getItem(position).getBreakTime();
							// Break time uses the 24h dialog on old API levels
							showTimePickerDialog(v, time, position, timeIntervalStart, !timeIntervalStart);
						}
						break;
						case R.id.flatHoursTv:
						{							
							int time = getItem(position).getFlatTime();
							showNumberPicker(v, time, position);
						}	
					break;
					case R.id.commentBtn:
							if(Util.getApiLevel() >= 11)
								new CommentDialog(timeSheets.get(position)).show(getFragmentManager(), "Comment");
							else
								new com.drarodex.myworktime.view.oldapi.CommentDialog(WorkingDaysActivity.this, timeSheets.get(position)).show();
							break;			
					}
				}
			};
			
			activityTv.setOnClickListener(clickList);
			startTv.setOnClickListener(clickList);
			endTv.setOnClickListener(clickList);
			breakTv.setOnClickListener(clickList);
			commentBtn.setOnClickListener(clickList);
			flatTv.setOnClickListener(clickList);
			
			((ViewPager)container).addView(pagerView,0);
			return pagerView;
		}

		@Override
		public Parcelable saveState() 
		{
			// Returns no state, so pages are rebuilt from timeSheets after a restore.
			return null;
		}
		
		
	}
	
	/**
	 * Same first-match search as getOvertimeActivity, but over enabled activities only, returning
	 * null when the id is absent.
	 */
	protected OvertimeActivity getEnableActivity(int id)
	{
		int i = 0;
		OvertimeActivity item = null;
		while(i < enableActivities.size()) 
		{
			if(enableActivities.get(i).getId() == id) 
			{
				item = enableActivities.get(i);
				break;
			}
			i++;
		}
		return item;
	}
	

}
