/*
 * Builds one horizontal report row of fixed-size TextViews and fills it as a column header, a
 * timesheet row, a daily total or a footer. The constructor creates every label, sized from the
 * report text size, and looks up the currency symbol once. getView and getHeaderView rebuild the
 * shared LinearLayout from the same labels, in the same order, keeping only the columns switched
 * on in the boolean options array. The bind methods set label text and compute weighted minute
 * totals. bindTimeSheetToView and bindDataToView share state through totalValue/totalValue2 and
 * ownTotalValue/ownTotalValue2, so the total each produces depends on which was called earlier on
 * the same instance.
 */
package com.drarodex.myworktime.reports.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarodex.myworktime.R;
import com.drarodex.myworktime.model.Condition;
import com.drarodex.myworktime.model.OvertimeActivity;
import com.drarodex.myworktime.model.Schedule;
import com.drarodex.myworktime.model.TimeSheet;
import com.drarodex.myworktime.model.WorkingDayItem;
import com.drarodex.myworktime.utils.HourBonusCalculator;
import com.drarodex.myworktime.utils.PreferenceManager;
import com.drarodex.myworktime.utils.TimeBonusCalculator;
import com.drarodex.myworktime.utils.Util;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Owns a single LinearLayout that both getView and getHeaderView clear and refill, so one instance
 * backs one on-screen row.
 */
class ActivityReportRowView 
{
	/**
	 * Searched by id in getActivity to find the activity for each timesheet.
	 */
	private Vector<OvertimeActivity> activities;
	public TextView activityLabel;
	public TextView dayLabel;
	public TextView dateLabel;
	public TextView startLabel;
	public TextView endLabel;
	public TextView amountLabel;
	public TextView hourlyMultiplierlabel;
	private LinearLayout layout = null;
	private Context context = null;
	private int width = 0;
	private int height = 0;
	public String monthString = "";
	public String dayString = "";
	public String longDateString = "";
	public String dateString = "";
	/**
	 * Weighted minutes for the row: the value from bindTimeSheetToView (totalValue2) plus the
	 * value from bindDataToView (totalValue), or a caller-supplied value in bindTotalToView.
	 */
	public int total = 0;
	public int breakTime = 0;//in min
	public TextView ownAccountLabel;
	public int ownTotal = 0;
	public TextView breakLabel;
	public TextView balanceLabel;
	public TextView breakMinLabel;
	public TextView balanceMinLabel;
	public TextView bonusLabel;
	public TextView applyBonusLabel;
	public int offset = 0; //balance offset for the month
	public float currentOffset = 0; //balance offset at date
	public int balance = 0; //balance in min at date
	/**
	 * When true, bindDataToView also computes balance and balanceMinLabel from the schedule
	 * offset.
	 */
	public boolean isHeader = false;
	/**
	 * When true, neither layout method adds the balance column, and the footers leave the balance
	 * labels unset.
	 */
	private boolean filtered = false;
	/**
	 * Set in the constructor from the time style preference: any non-zero style means 24-hour.
	 */
	private boolean is24HourMode = false;
    /**
     * Time style 2 means decimal; where both flags apply, decimal takes precedence over 24-hour.
     */
    private boolean isDecimal = false;
    /**
     * Kept as the symbol when the system locale has no usable currency.
     */
    private String currencySymbol = "€"; 
    private int totalValueFormat;
    /**
     * Full weekday name, formatted in GMT rather than the device time zone.
     */
    private SimpleDateFormat sdf;
    
    /**
     * Maps each currency to one locale that uses it, so the symbol can be shown as that locale
     * writes it.
     */
    public static SortedMap<Currency, Locale> currencyLocaleMap;
    
    /**
     * Set to true by both bind methods for flat-mode activities; never reset here.
     */
    public boolean setTimeForFlatHours;
    /**
     * ownTotalValue and totalValue come from bindDataToView; the "2" variants come from
     * bindTimeSheetToView.
     */
    public int ownTotalValue;
    public int totalValue;
    public int ownTotalValue2;
    public int totalValue2;
    /**
     * Column switches indexed 0 to 16; both layout methods read every index, so the array needs at
     * least 17 entries.
     */
    boolean[] optionIndex;

    public TextView commentsLabel;
    public TextView condition1Label;
	public TextView condition1FromLabel;
	public TextView condition1FactorLabel;
	public TextView condition2Label;
	public TextView condition2FromLabel;
	public TextView condition2FactorLabel;
	
	/**
	 * Currency has no natural ordering, so the TreeMap orders currencies by ISO code. Locales
	 * without a country make Currency.getInstance throw, and those are skipped. Because put
	 * replaces the value for an existing key, each currency keeps the last available locale that
	 * reported it.
	 */
	static 
    {
        currencyLocaleMap = new TreeMap<Currency, Locale>(new Comparator<Currency>() 
        {
            public int compare(Currency c1, Currency c2) 
            {
                return c1.getCurrencyCode().compareTo(c2.getCurrencyCode());
            }
        });
        for (Locale locale : Locale.getAvailableLocales()) 
        {
        	try
        	{
                Currency currency = Currency.getInstance(locale);
                currencyLocaleMap.put(currency, locale);
        	}
        	catch(Exception e)
        	{
        		//ignore
        	}
        }
    }

	/**
	 * boxes becomes optionIndex and decides which columns appear; activityWidth and commentsWidth
	 * set those two columns directly, and every other column gets the computed default width.
	 */
	public ActivityReportRowView(Context context, Vector<OvertimeActivity> activities, boolean filtered, boolean[] boxes, int activityWidth, int commentsWidth)
	{
		PreferenceManager prefManager = PreferenceManager.getInstance(context);
		// The field formatter uses the resource configuration locale, so weekday names follow the
		// app's language.
		sdf = new SimpleDateFormat("EEEE", context.getResources().getConfiguration().locale);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		optionIndex = boxes;
		
		is24HourMode = (prefManager.getTimeStyle() != 0);
        isDecimal = (prefManager.getTimeStyle() == 2);
        
        totalValueFormat = prefManager.getTotalValueFormat();
        
		this.activities= activities;
		this.context = context;

		this.filtered = filtered;
		layout = new LinearLayout(context);
		// The scale factor is an integer quotient of the text size over 10dp, so widths grow only
		// in whole steps. At density 1 with a 15px text size, 15/10 = 1 gives width 90 and height
		// 40; a 25px text size gives 2, so 180 and 80.
		width = Util.convertDpToPixel(90, context) * (context.getResources().getDimensionPixelSize(R.dimen.report_text_size) / Util.convertDpToPixel(10, context));
		height = Util.convertDpToPixel(40, context) * (context.getResources().getDimensionPixelSize(R.dimen.report_text_size) / Util.convertDpToPixel(10, context));

		// Devices that are not portrait-only widen columns by 10%, the rest narrow them to 85%;
		// the compound assignment truncates back to int, so 90 becomes 99 or 76.
		if (!context.getResources().getBoolean(R.bool.portrait_only))
			width *= 1.1;
		else 
			width *= 0.85;

		// Labels must be created after width and height are final, because getTv reads them.
		dayLabel = getTv();
		dateLabel = getTv();
		// The date column is 10% wider than the default.
		dateLabel.setWidth((int)(width * 1.1));

		activityLabel = getTv();
		activityLabel.setWidth(activityWidth);
		
		hourlyMultiplierlabel = getTv();

		ownAccountLabel = getTv();

		startLabel = getTv();
		endLabel = getTv();
		breakLabel = getTv();
		balanceLabel = getTv();
		breakMinLabel = getTv();
		balanceMinLabel = getTv();


		bonusLabel = getTv();

		applyBonusLabel = getTv();

		condition1Label = getTv();
		condition1FactorLabel = getTv();
		condition1FromLabel = getTv();

		condition2Label = getTv();
		condition2FactorLabel = getTv();
		condition2FromLabel = getTv();
		
		breakMinLabel.setGravity(Gravity.CENTER);
		balanceMinLabel.setGravity(Gravity.CENTER);
		balanceLabel.setGravity(Gravity.RIGHT);

		commentsLabel = getTv();
		commentsLabel.setWidth(commentsWidth);

		amountLabel = getTv();
		
		condition1Label.setGravity(Gravity.CENTER);
		condition1FromLabel.setGravity(Gravity.CENTER);
		condition1FactorLabel.setGravity(Gravity.CENTER);
		condition2Label.setGravity(Gravity.CENTER);
		condition2FromLabel.setGravity(Gravity.CENTER);
		condition2FactorLabel.setGravity(Gravity.CENTER);
		
		startLabel.setGravity(Gravity.RIGHT);
		endLabel.setGravity(Gravity.RIGHT);
		breakLabel.setGravity(Gravity.RIGHT);
		hourlyMultiplierlabel.setGravity(Gravity.RIGHT);
		bonusLabel.setGravity(Gravity.RIGHT);
		applyBonusLabel.setGravity(Gravity.RIGHT);
		ownAccountLabel.setGravity(Gravity.RIGHT);
		balanceLabel.setGravity(Gravity.RIGHT);
		amountLabel.setGravity(Gravity.RIGHT);
		commentsLabel.setGravity(Gravity.LEFT);
		// Left padding of 20dp separates the free-text comments from the previous numeric column.
		commentsLabel.setPadding(Util.convertDpToPixel(20, context), 0, 0, 0);
		
		layout.setLayoutParams(new ViewGroup.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		// The symbol is looked up for the system locale, not the app's configuration locale.
		Currency currency;
		try 
        {
            // Currency.getInstance throws IllegalArgumentException for a locale with no supported
            // country, which is caught below, leaving the default symbol.
            currency = Currency.getInstance(Resources.getSystem().getConfiguration().locale);
            if (currency != null)
                currencySymbol = currency.getSymbol(currencyLocaleMap.get(currency));
        } 
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
	}

	/**
	 * Fixed column order: day, date and activity always, then optional columns by optionIndex 0 to
	 * 12, balance unless filtered, then optional columns 13 to 16. Clearing first lets the same
	 * labels be added again without a duplicate-parent error.
	 */
	public LinearLayout getView()
	{

		layout.removeAllViews();


		layout.addView(dayLabel);
		layout.addView(dateLabel);
		layout.addView(activityLabel);
			
		if (optionIndex[0])
			layout.addView(startLabel);
		if (optionIndex[1])
			layout.addView(endLabel);
		if (optionIndex[2])
			layout.addView(breakLabel);
		if (optionIndex[3])
			layout.addView(hourlyMultiplierlabel);
		if (optionIndex[4])
			layout.addView(condition1Label);
		if (optionIndex[5])
			layout.addView(condition1FromLabel);
		if (optionIndex[6])
			layout.addView(condition1FactorLabel);
		if (optionIndex[7])
			layout.addView(condition2Label);
		if (optionIndex[8])
			layout.addView(condition2FromLabel);
		if (optionIndex[9])
			layout.addView(condition2FactorLabel);
		
		if (optionIndex[10])
			layout.addView(bonusLabel);
		if (optionIndex[11])
			layout.addView(applyBonusLabel);
		if (optionIndex[12])
			layout.addView(ownAccountLabel);
		// Balance has no option index; only the filtered flag controls it, and it always sits
		// between own account and amount.
		if (!filtered)
			layout.addView(balanceLabel);
		
		if (optionIndex[13])
		{
			layout.addView(amountLabel);
		}
		
		if (optionIndex[14])
			layout.addView(breakMinLabel);
		if (optionIndex[15])
			layout.addView(balanceMinLabel);
		if (optionIndex[16])
			layout.addView(commentsLabel);


		return layout;
	}
	
	/**
	 * Uses the same column order as getView so header cells line up with data rows; the one
	 * difference is the 5px right padding on the amount label.
	 */
	public LinearLayout getHeaderView()
	{
		layout.removeAllViews();

		layout.addView(dayLabel);
		layout.addView(dateLabel);
		
		layout.addView(activityLabel);
			
		if (optionIndex[0])
			layout.addView(startLabel);
		if (optionIndex[1])
			layout.addView(endLabel);
		
		if (optionIndex[2])
			layout.addView(breakLabel);
		
		if (optionIndex[3])
			layout.addView(hourlyMultiplierlabel);

		if (optionIndex[4])
			layout.addView(condition1Label);
		if (optionIndex[5])
			layout.addView(condition1FromLabel);
		if (optionIndex[6])
			layout.addView(condition1FactorLabel);
		if (optionIndex[7])
			layout.addView(condition2Label);
		if (optionIndex[8])
			layout.addView(condition2FromLabel);
		if (optionIndex[9])
			layout.addView(condition2FactorLabel);
		
		if (optionIndex[10])
			layout.addView(bonusLabel);

		if (optionIndex[11])
			layout.addView(applyBonusLabel);

		if (optionIndex[12])
			layout.addView(ownAccountLabel);
		if (!filtered)
			layout.addView(balanceLabel);
		
		if (optionIndex[13])
		{
			amountLabel.setPadding(0, 0, 5, 0);
			layout.addView(amountLabel);
		}

		if (optionIndex[14])
			layout.addView(breakMinLabel);
		
		if (optionIndex[15])
			layout.addView(balanceMinLabel);
		
		if (optionIndex[16])
			layout.addView(commentsLabel);

		return layout;
	}

	/**
	 * Header titles may wrap, so every label is switched to multi-line. The string fields get
	 * header texts so callers reading monthString or dateString on a header row get column titles
	 * instead of dates.
	 */
	public void bindDataForHeaderView()
	{

		dayLabel.setSingleLine(false);
		dateLabel.setSingleLine(false);
		activityLabel.setSingleLine(false);
		hourlyMultiplierlabel.setSingleLine(false);
		ownAccountLabel.setSingleLine(false);
		startLabel.setSingleLine(false);
		endLabel.setSingleLine(false);
		breakLabel.setSingleLine(false);
		balanceLabel.setSingleLine(false);
		commentsLabel.setSingleLine(false);
		amountLabel.setSingleLine(false);
		bonusLabel.setSingleLine(false);
		applyBonusLabel.setSingleLine(false);
		breakMinLabel.setSingleLine(false);
		balanceMinLabel.setSingleLine(false);
		
		condition1Label.setSingleLine(false);
		condition1FromLabel.setSingleLine(false);
		condition1FactorLabel.setSingleLine(false);
		condition2Label.setSingleLine(false);
		condition2FromLabel.setSingleLine(false);
		condition2FactorLabel.setSingleLine(false);

		dayLabel.setText(context.getString(R.string.ACTIVITY_REPORT_HEADER_DATE));
		dateLabel.setText("");
		
		activityLabel.setText(context.getString(R.string.ACTIVITY_REPORT_HEADER_ACTIVITY));
		hourlyMultiplierlabel.setText(context.getString(R.string.MULTIPLIER_REPORT_TITLE));
		ownAccountLabel.setText(R.string.ACTIVITY_REPORT_HEADER_OWN_ACCOUNT);
		
		startLabel.setText(context.getString(R.string.ACTIVITY_REPORT_HEADER_START));
		endLabel.setText(context.getString(R.string.ACTIVITY_REPORT_HEADER_END));
		
		breakLabel.setText(R.string.ACTIVITY_REPORT_HEADER_BREAK);
		balanceLabel.setText(context.getString(R.string.ACTIVITY_REPORT_HEADER_BALANCE));
		
		commentsLabel.setText(context.getString(R.string.ACTIVITY_REPORT_HEADER_COMMENTS));
		amountLabel.setText(context.getString(R.string.ACTIVITY_REPORT_HEADER_AMOUNT));
		bonusLabel.setText(R.string.ACTIVITY_REPORT_HEADER_BONUS);
		applyBonusLabel.setText(R.string.Apply_Bonus);
		breakMinLabel.setText(R.string.ACTIVITY_REPORT_HEADER_BREAK_MIN);
		balanceMinLabel.setText(R.string.ACTIVITY_REPORT_HEADER_BALANCE_MIN);
		
		condition1Label.setText(R.string.condition_1);
		condition1FromLabel.setText(R.string.from);
		condition1FactorLabel.setText(R.string.factor);
		condition2Label.setText(R.string.condition_2);
		condition2FromLabel.setText(R.string.from);
		condition2FactorLabel.setText(R.string.factor);

		monthString = context.getString(R.string.ACTIVITY_REPORT_HEADER_MONTH);
		// dayString gets the same month-header string as monthString.
		dayString = context.getString(R.string.ACTIVITY_REPORT_HEADER_MONTH);
		dateString = context.getString(R.string.ACTIVITY_BALANCE_HEADER_DATE);
		longDateString = context.getString(R.string.ACTIVITY_BALANCE_HEADER_DATE);

	}

	/**
	 * Affects only text set by later bind calls; labels already filled keep their format.
	 */
	public void set24HourMode(boolean mode)
	{
		is24HourMode = mode;
	}
	/**
	 * Each label has the row's default width and height in pixels and the report text size in raw
	 * pixels, so no further density scaling applies.
	 */
	private TextView getTv()
	{
		TextView tv = new TextView(context);
		// height is already in pixels.
		tv.setHeight(height);
		tv.setWidth(width);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.report_text_size));
		tv.setSingleLine(true);
		return tv;
	}
	
	/**
	 * Fills one timesheet row and computes its weighted minutes. Estimate-mode activities add to
	 * totalValue; own-account activities add to ownTotalValue instead. The activity for the
	 * timesheet's id must be in activities, because getActivity returns null otherwise and its
	 * title is read right away.
	 */
	public void bindDataToView(Schedule schedule, TimeSheet timeSheet, boolean showBonus, WorkingDayItem wdItem)
	{
		// Kept as a float; cast to int only when isHeader needs the balance.
		currentOffset = schedule.getOffset();

		int amount = 0;
		
		int ownAmount = 0;
		
		OvertimeActivity activity = getActivity(timeSheet);
		
		dateString = Util.getDateShortFormat().format(new Date(schedule.getScheduleDate()));
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(schedule.getScheduleDate()));
		
		// Month name comes from the default locale, not the resource locale used for the weekday,
		// so the two can differ in language.
		monthString = new DateFormatSymbols(Locale.getDefault()).getMonths()[cal.get(Calendar.MONTH)] +", " + cal.get(Calendar.YEAR); 
		dayString = sdf.format(new Date(schedule.getScheduleDate()));
		
		// This local formatter shadows the field, which keeps the full weekday name used for
		// dayString.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE", context.getResources().getConfiguration().locale);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		SimpleDateFormat sdf2 = new SimpleDateFormat("MMM", context.getResources().getConfiguration().locale);
		sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		// Example result: "Mon, Jan 5", built from short weekday, short month and day of month.
		longDateString = sdf.format(new Date(schedule.getScheduleDate()))+", " + sdf2.format(new Date(schedule.getScheduleDate())) + " " +cal.get(Calendar.DAY_OF_MONTH);
		

		dayLabel.setText(dayString);

		dateLabel.setText(dateString);

		activityLabel.setText(activity.getTitle());
		
		commentsLabel.setText(timeSheet.getComments());
		
		// Own account starts at zero and is overwritten below only for own-account activities.
		ownAccountLabel.setText(Util.convertPeriodToString(0, isDecimal, totalValueFormat));
		
		Condition timeConditon = null;
		Condition hourCondition = null;
		if(wdItem != null)
		{
			timeConditon = wdItem.getCondition1();
			hourCondition = wdItem.getCondition2();
		}
		
		setConditionText(condition1Label, condition1FromLabel, condition1FactorLabel, timeConditon);
		setConditionText(condition2Label, condition2FromLabel, condition2FactorLabel, hourCondition);

		// Flat entries have no clock times: start shows the flat marker and end shows the flat
		// duration.
		if (activity.isFlatMode())
		{
			setTimeForFlatHours = true;
			startLabel.setText(context.getString(R.string.FLAT_STRING));
			
			// Overtime-reduce activities show the flat time negated, for example 90 as a negative
			// 90-minute period.
			if (activity.isOvertimeReduce())
				endLabel.setText(Util.convertPeriodToString(timeSheet.getFlatTime() * (-1), isDecimal, totalValueFormat));
			else
				endLabel.setText(Util.convertPeriodToString(timeSheet.getFlatTime(), isDecimal, totalValueFormat));
		}
		else
		{
			String time = (isDecimal)?Util.getTimeStringInDecimal(timeSheet.getStartTime()):(is24HourMode ? Util.getTimeString(timeSheet.getStartTime()) : Util.getTimeStringIn12HourFormat(timeSheet.getStartTime()));
			startLabel.setText(time);
			time = (isDecimal)?Util.getTimeStringInDecimal(timeSheet.getEndTime()):(is24HourMode ? Util.getTimeString(timeSheet.getEndTime()) : Util.getTimeStringIn12HourFormat(timeSheet.getEndTime()));
			endLabel.setText(time);
			
			
			// Break columns are filled only when the activity deducts breaks; otherwise they keep
			// any earlier text.
			if(activity.isBreakFlatHours())
			{
				breakTime = timeSheet.getBreakTime();
				String breakString = Util.convertPeriodToString(breakTime, isDecimal, totalValueFormat);
				breakLabel.setText(breakString);
				breakMinLabel.setText("" + breakTime);
			}
			
			hourlyMultiplierlabel.setText(Util.formatHourlyRate(activity.getHourlyRate()));
		}

		if (activity.isShowAmount())
			amountLabel.setText(String.format("%s%.02f", currencySymbol, timeSheet.getAmount()));
	
			
		// Flat entries skip the negative-time check below, since their start and end are not used.
		if (activity.isFlatMode())
		{
			timeSheet.getFlatTime();
		}
		else if (timeSheet.getStartTime() < 0 || timeSheet.getEndTime() < 0)
		{
			total = 0; //ignore day, user ticked a holiday or other not paid leave
			if(activity.isOwnAccount())
			{
				ownAccountLabel.setText(Util.convertPeriodToString(0, isDecimal, totalValueFormat));
			}
			return;

		}
		
		long min = 0;
		int bonus = 0;

		// Only estimate mode fills amount and min; min feeds the hour bonus below.
		if (activity.isEstimateMode())
		{
			if (activity.isFlatMode())
			{
				if (activity.isOvertimeReduce())
				{
					amount = (int)(timeSheet.getFlatTime() * (-1));
					min = (timeSheet.getFlatTime() * (-1));
				}
				else
				{
					amount = (int)(timeSheet.getFlatTime());
					min = timeSheet.getFlatTime();
				}
			}
			else
			{
				// Overnight shifts wrap at 1440 minutes: start 1320 (22:00) and end 120 (02:00)
				// give 1440 - 1320 + 120 = 240 minutes; at rate 1.5 the amount is 360.
				if (timeSheet.getEndTime() < timeSheet.getStartTime()) //the actual end time is the next day
				{
					amount = (int)((1440 - timeSheet.getStartTime() + timeSheet.getEndTime()) * activity.getHourlyRate());
					min = 1440 - timeSheet.getStartTime() + timeSheet.getEndTime();
				}
				else
				{
					amount = (int)((timeSheet.getEndTime() - timeSheet.getStartTime()) * activity.getHourlyRate());
					min = timeSheet.getEndTime() - timeSheet.getStartTime();
				}
				


				// The break is weighted by the same rate; the compound assignment truncates to
				// int, so a 30-minute break at rate 1.5 removes 45.
				if(timeSheet.getBreakTime() > 0 && activity.isBreakFlatHours())
				{
					amount -= timeSheet.getBreakTime()* activity.getHourlyRate();
					min -= timeSheet.getBreakTime();
				}

				// The time-based bonus applies only to non-flat estimate entries and needs both
				// conditions, because it uses the clock times.
				if(timeConditon != null && hourCondition != null)
				{
					bonus += TimeBonusCalculator.getInstance().calculateBonus(timeConditon , hourCondition, timeSheet.getStartTime(), timeSheet.getEndTime(), timeSheet.getBreakTime());
				}

			}
		}
		else if (activity.isOwnAccount())
		{
			if (activity.isFlatMode())
			{
				if (activity.isOvertimeReduce())
					ownAmount = (int)(timeSheet.getFlatTime() * (-1));
				else
					ownAmount = (int)(timeSheet.getFlatTime());
			}
			else
			{
				if (timeSheet.getEndTime() < timeSheet.getStartTime()) //the actual end time is the next day
					ownAmount = (int)((1440 - timeSheet.getStartTime() + timeSheet.getEndTime()) * activity.getHourlyRate());
				else
					ownAmount = (int)((timeSheet.getEndTime() - timeSheet.getStartTime()) * activity.getHourlyRate());
				
				if(timeSheet.getBreakTime() > 0 && activity.isBreakFlatHours())
					ownAmount -= timeSheet.getBreakTime() * activity.getHourlyRate(); 
			}
		}

		// The hour bonus runs for every mode that reaches here, using min, which is the unweighted
		// worked minutes after the break.
		if(timeConditon != null && hourCondition != null)
		{
			bonus += HourBonusCalculator.getInstance().calculateBonus(timeConditon , hourCondition, (int)min);
		}

		// The bonus label is always shown when showBonus is set, but the bonus joins totalValue
		// only when the working day says to add it to the balance.
		if (showBonus)
		{
			if(wdItem != null && wdItem.shouldAddToBalance())
					totalValue = amount + bonus;	

			else
				totalValue = amount;
			
			bonusLabel.setText(Util.convertPeriodToString(bonus, isDecimal, totalValueFormat));
			
			if(wdItem != null)
			{
				if(wdItem.shouldAddToBalance())
					applyBonusLabel.setText(R.string.YES);
				else
					applyBonusLabel.setText(R.string.NO);
			}
		}
		else
			totalValue = amount;
		
		// Adds whatever bindTimeSheetToView left in totalValue2, so calling it first lets two
		// timesheets sum into one total.
		total = totalValue2 + totalValue;
		if(activity.isOwnAccount())
		{
			ownTotalValue = ownAmount;
			ownTotal = ownTotalValue2 + ownTotalValue;
			ownAccountLabel.setText(Util.convertPeriodToString(ownTotalValue2 + ownTotalValue, isDecimal, totalValueFormat));
		}
		// Example: totalValue 540 with offset 480.0 gives balance 60.
		if(isHeader)
		{
			offset = (int)currentOffset;
			balance = totalValue - offset;
			balanceLabel.setText(Util.convertPeriodToString(totalValue - offset, isDecimal, totalValueFormat));
			balanceMinLabel.setText("" + balance);
		}
	}

	/**
	 * Fills a further timesheet row of the same day and stores its weighted minutes in totalValue2
	 * or ownTotalValue2 with no bonus applied. The activity must be found in activities, as in
	 * bindDataToView.
	 */
	public void bindTimeSheetToView(TimeSheet timeSheet, WorkingDayItem wdItem)
	{
		int amount = 0;
		
		int ownAmount = 0;

		// Both cells show a pair of quote characters instead of repeating the day and date.
		dayLabel.setText("\"\"");
		dateLabel.setText("\"\"");

		OvertimeActivity activity = getActivity(timeSheet);
		activityLabel.setText(activity.getTitle());
		
		commentsLabel.setText(timeSheet.getComments());
		
		if (activity.isFlatMode())
		{
			setTimeForFlatHours = true;

		}
		
		if (activity.isShowAmount())
			amountLabel.setText(String.format("%s%.02f", currencySymbol, timeSheet.getAmount()));
		
		Condition timeConditon = null;
		Condition hourCondition = null;
		if(wdItem != null)
		{
			timeConditon = wdItem.getCondition1();
			hourCondition = wdItem.getCondition2();
		}
		
		setConditionText(condition1Label, condition1FromLabel, condition1FactorLabel, timeConditon);
		setConditionText(condition2Label, condition2FromLabel, condition2FactorLabel, hourCondition);
		
		// Flat entries show the flat marker and flat time instead of clock times, the same as in
		// bindDataToView.
		if (activity.isFlatMode())
		{
			startLabel.setText(context.getString(R.string.FLAT_STRING));
			if (activity.isOvertimeReduce())
				endLabel.setText(Util.convertPeriodToString(timeSheet.getFlatTime() * (-1), isDecimal, totalValueFormat));
			else
				endLabel.setText(Util.convertPeriodToString(timeSheet.getFlatTime(), isDecimal, totalValueFormat));

		}
		else
		{
			String time = (isDecimal)?Util.getTimeStringInDecimal(timeSheet.getStartTime()):(is24HourMode ? Util.getTimeString(timeSheet.getStartTime()) : Util.getTimeStringIn12HourFormat(timeSheet.getStartTime()));
			startLabel.setText(time);
			time = (isDecimal)?Util.getTimeStringInDecimal(timeSheet.getEndTime()):(is24HourMode ? Util.getTimeString(timeSheet.getEndTime()) : Util.getTimeStringIn12HourFormat(timeSheet.getEndTime()));
			endLabel.setText(time);
			
			
			if(activity.isBreakFlatHours())
			{
				breakTime = timeSheet.getBreakTime();
				String breakString = Util.convertPeriodToString(breakTime, isDecimal, totalValueFormat);
				breakLabel.setText(breakString);
				breakMinLabel.setText("" + breakTime);
			}
			
			hourlyMultiplierlabel.setText(Util.formatHourlyRate(activity.getHourlyRate()));
		}
		

		if (activity.isFlatMode())
		{
			timeSheet.getFlatTime();
		}
		else if (timeSheet.getStartTime() < 0 || timeSheet.getEndTime() < 0)
		{
			// The excluded day returns before totalValue2 is set, so any earlier value stays.
			total = 0; //ignore day, user ticked a holiday or other not paid leave
			return;

		}
		

		if (activity.isEstimateMode())
		{
			if (activity.isFlatMode())
			{
				if (activity.isOvertimeReduce())
					amount = (int)(timeSheet.getFlatTime() * (-1));
				else
					amount += (int)(timeSheet.getFlatTime());
			}
			else
			{
				
				// Same 1440-minute wrap as bindDataToView: start 1320 and end 120 give 240
				// minutes.
				if (timeSheet.getEndTime() < timeSheet.getStartTime()) //the actual end time is the next day
					amount = (int)((1440 - timeSheet.getStartTime() + timeSheet.getEndTime()) * activity.getHourlyRate());
				else
					amount = (int)((timeSheet.getEndTime() - timeSheet.getStartTime()) * activity.getHourlyRate());
				
				if(timeSheet.getBreakTime() > 0 && activity.isBreakFlatHours())
					amount -= timeSheet.getBreakTime()* activity.getHourlyRate();
			}
		}
		else if (activity.isOwnAccount())
		{
			if (activity.isFlatMode())
			{
				if (activity.isOvertimeReduce())
					ownAmount = (int)(timeSheet.getFlatTime() * (-1));
				else
					ownAmount = (int)(timeSheet.getFlatTime());
			}
			else
			{
				
				if (timeSheet.getEndTime() < timeSheet.getStartTime()) 
					ownAmount = (int)((1440 - timeSheet.getStartTime() + timeSheet.getEndTime()) * activity.getHourlyRate());
				else
					ownAmount = (int)((timeSheet.getEndTime() - timeSheet.getStartTime()) * activity.getHourlyRate());
				
				if(timeSheet.getBreakTime() > 0 && activity.isBreakFlatHours())
					ownAmount -= timeSheet.getBreakTime() * activity.getHourlyRate();
			}
		}
		
		// Both are stored even when zero, replacing earlier values for the next bindDataToView
		// call.
		totalValue2 = amount;
		ownTotalValue2 = ownAmount;
		
		ownAccountLabel.setText(Util.convertPeriodToString(0, isDecimal, totalValueFormat));
		// Own-account rows update ownTotal only; other rows update total only.
		if(activity.isOwnAccount())
		{
			ownTotal = ownTotalValue2 + ownTotalValue;
			ownAccountLabel.setText(Util.convertPeriodToString(ownTotal, isDecimal, totalValueFormat));
		}
		else
		{
			total = totalValue2 + totalValue;		
		}
	
	}





	/**
	 * Fills a daily total row from totals the caller has already summed. Day is widened to 130%
	 * and end narrowed to 70% so the longer label fits.
	 */
	public void bindTotalToView(Schedule schedule, int total, int ownTotal, float amount, int bonus)
	{
		dayLabel.setWidth((int)(width * 1.3));
		endLabel.setWidth((int)(width * 0.7));
		
		dayLabel.setText(R.string.ACTIVITY_REPORT_DAILY_TOTAL);
		
		monthString = context.getString(R.string.ACTIVITY_REPORT_DAILY_TOTAL);
		longDateString = context.getString(R.string.ACTIVITY_REPORT_DAILY_TOTAL);
		
		this.total = total;
		this.ownTotal = ownTotal;
		ownAccountLabel.setText(Util.convertPeriodToString(ownTotal, isDecimal, totalValueFormat));
		
		offset = (int)schedule.getOffset();
		// Offset is truncated to int before subtracting: total 540 with offset 480.7 gives balance
		// 60.
		balance = total - (int)schedule.getOffset();
		
		balanceLabel.setText(Util.convertPeriodToString(total - (int)schedule.getOffset(), isDecimal, totalValueFormat));
		this.balanceMinLabel.setText("" + balance);
		
		// The amount is a float of currency, formatted with two decimals after the symbol, for
		// example 12.5 as "€12.50".
		amountLabel.setText(String.format("%s%.02f", currencySymbol, amount)); 
		
		bonusLabel.setText(Util.convertPeriodToString(bonus, isDecimal, totalValueFormat));
	}
	
	

	/**
	 * Fills the grand-total footer in bold from caller-computed totals; break cells are emptied
	 * because no break total is shown, even though breakTotal is passed.
	 */
	public void bindFooterToViewwithHours(int total, int ownTotal, int offset, int balanceTotal, float amount, int breakTotal, int bonusTotal)
	{

		amountLabel.setTypeface(null, Typeface.BOLD);
		dateLabel.setTypeface(null, Typeface.BOLD);
		dayLabel.setTypeface(null, Typeface.BOLD);
		ownAccountLabel.setTypeface(null, Typeface.BOLD);
		balanceLabel.setTypeface(null, Typeface.BOLD);
		breakLabel.setTypeface(null, Typeface.BOLD);
		breakMinLabel.setTypeface(null, Typeface.BOLD);
		balanceMinLabel.setTypeface(null, Typeface.BOLD);
		bonusLabel.setTypeface(null, Typeface.BOLD);

		dayLabel.setText(R.string.BALANCE_REPORT_HEADER_TOTAL);
		monthString = context.getString(R.string.BALANCE_REPORT_HEADER_TOTAL);
		longDateString = context.getString(R.string.BALANCE_REPORT_HEADER_TOTAL);
		
		this.total = total;
		this.ownTotal = ownTotal;
		ownAccountLabel.setText(Util.convertPeriodToString(ownTotal, isDecimal, totalValueFormat));
		amountLabel.setText(String.format("%s%.02f", currencySymbol, amount)); 

		breakLabel.setText("");
		breakMinLabel.setText("");
		bonusLabel.setText(Util.convertPeriodToString(bonusTotal, isDecimal, totalValueFormat));

		// The balance text comes from balanceTotal as given, not from total minus offset.
		if (!filtered)
		{
			this.offset = offset;
			balanceLabel.setText(Util.convertPeriodToString(balanceTotal, isDecimal, totalValueFormat));
			this.balanceMinLabel.setText("" + balanceTotal);
		}
	}

	/**
	 * Shows per-day averages: balance, bonus and own account are each divided by count in float.
	 * With balanceTotal 300 and count 4 the balance shows "75.00". A count of 0 gives Infinity or
	 * NaN from float division, and that text is shown.
	 */
	public void bindFooterInTotalDays(int total, int ownTotal, int offset, int balanceTotal, float amount, int bonus,int count)
	{
		amountLabel.setTypeface(null, Typeface.BOLD);
		dateLabel.setTypeface(null, Typeface.BOLD);
		dayLabel.setTypeface(null, Typeface.BOLD);
		ownAccountLabel.setTypeface(null, Typeface.BOLD);
		balanceLabel.setTypeface(null, Typeface.BOLD);
		breakLabel.setTypeface(null, Typeface.BOLD);
		breakMinLabel.setTypeface(null, Typeface.BOLD);
		balanceMinLabel.setTypeface(null, Typeface.BOLD);
		

		dayLabel.setText(R.string.totalInDays);
		monthString = context.getString(R.string.totalInDays);
		longDateString = context.getString(R.string.totalInDays);
		
		// String.format uses the default locale, so the decimal separator follows it.
		float balanceAvg =  balanceTotal / (float)count;
		float bonusAvg = bonus / (float)count;
		
		bonusLabel.setText(String.format("%.02f", bonusAvg));
		this.ownTotal = ownTotal;
		ownAccountLabel.setText(String.format("%.02f", ownTotal / (float)count));
		amountLabel.setText(""); 

		
		if (!filtered)
		{
			this.offset = offset;
			balanceLabel.setText(String.format("%.02f", balanceAvg));
			// The minutes column shows the raw balance total, not the average.
			this.balanceMinLabel.setText("" + balanceTotal);
		}
	}
	

	/**
	 * Linear search; returns the first activity whose id matches, or null if none does.
	 */
	private OvertimeActivity getActivity(TimeSheet timeSheet)
	{
		
		OvertimeActivity tmpActivity = null;
		for (int i = 0; i < activities.size(); i++)
		{
			
			if (activities.get(i).getId() == timeSheet.getActivityId())
			{
				tmpActivity = activities.get(i);
				break;
			}
		}

		return tmpActivity;
	}
	
	/**
	 * Shows a dash in all three cells when there is no condition or its type is neither time nor
	 * hour.
	 */
	private void setConditionText(TextView conditionLabel, TextView conditionFromLabel, TextView conditionFactorLabel, Condition condition)
	{
		if(condition == null)
		{
			conditionLabel.setText(R.string.dash);
			conditionFromLabel.setText(R.string.dash);
			conditionFactorLabel.setText(R.string.dash);
		}
		else
		{
			if(condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_TIME)
			{
				conditionLabel.setText(R.string.time);
				conditionFactorLabel.setText(Util.formatHourlyRate(condition.getConditionFactor()));
				
				// Chooses only between 24-hour and 12-hour text; the decimal time style is not
				// applied to condition times.
				conditionFromLabel.setText(is24HourMode ? Util.getTimeString(condition.getConditionTime()) : Util.getTimeStringIn12HourFormat(condition.getConditionTime()));
				
			}
			else if(condition.getCondition() == Condition.WorkingDayConditionType.CONDITION_HOUR)
			{
				conditionLabel.setText(R.string.default_hours);
				
				
				// Hour conditions are shown as a duration using the two-argument overload, which
				// takes no decimal flag.
				conditionFromLabel.setText(Util.convertPeriodToString(condition.getConditionHour(), totalValueFormat));
				
				conditionFactorLabel.setText(Util.formatHourlyRate(condition.getConditionFactor()));
			}
			else
			{
				conditionLabel.setText(R.string.dash);
				conditionFromLabel.setText(R.string.dash);
				conditionFactorLabel.setText(R.string.dash);
			}
			
		}
	}
}
