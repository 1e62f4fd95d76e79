/*
 * Persists the app's settings in one private SharedPreferences file and exposes them as typed
 * getter and setter pairs; every setter writes through one shared editor and commits at once. One
 * static instance is built on the first getInstance call and reused afterwards. Getters return a
 * fixed or computed default when a key is absent. Several settings are kept as seven per-weekday
 * keys that are packed from or unpacked into arrays. fromJson restores a whole settings set from a
 * JSON object by calling the setters one after another and ends by clearing the current check-in.
 */
package com.drarodex.myworktime.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PreferenceManager implements Constants {

	/**
	 * Backing store for every getter; opened once in the constructor.
	 */
	private SharedPreferences preferences;
	/**
	 * One editor shared by all setters, each of which calls commit, a synchronous write whose
	 * boolean result is ignored here. Any value put but not yet committed would be written by
	 * whichever commit runs next.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Null until the first getInstance call, then held for the rest of the process.
	 */
	private static PreferenceManager preferenceManager;

	/**
	 * Keys for the three purchase flags read and written below; the strings themselves are the
	 * stored keys and must stay unchanged for existing data to be found.
	 */
	private final String KEY_TIMESHEET = "oi_this_is_kin2_time_sheet";
	private final String KEY_EXPORT = "oi_this_is_kin2_export";
	private final String KEY_CLOUD = "oi_this_is_kin2_cloud";

	/**
	 * Private so that getInstance is the only way in; MODE_PRIVATE keeps the file readable only by
	 * this app.
	 */
	private PreferenceManager(Context context) {
		super();
		this.preferences = context.getSharedPreferences(
				"com.drarodex.myworktime", Context.MODE_PRIVATE);
		this.editor = preferences.edit();
	}

	/**
	 * Only the context given on the first call is used to open the file; contexts passed on later
	 * calls are ignored.
	 */
	public static PreferenceManager getInstance(Context context) {
		if (preferenceManager == null) {
			preferenceManager = new PreferenceManager(context);
		}
		return preferenceManager;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	/**
	 * Both values go out in a single commit, so name and company are written together.
	 */
	public void setHeading(String name, String company) {
		editor.putString("KEY_USER_NAME", name);
		editor.putString("KEY_USER_COMPANY_NAME", company);
		editor.commit();
	}

	/**
	 * putInt returns the same editor, so the commit can be chained onto it.
	 */
	public void setRangeDateSettingsOption(int option) {
		editor.putInt("range_date_settings", option).commit();
	}

	public int getRangeDateSettingsOption() {
		return preferences.getInt("range_date_settings", 0);
	}

	public String getHeadingUserName() {
		return preferences.getString("KEY_USER_NAME", "");
	}

	public String getHeadingCompanyName() {
		return preferences.getString("KEY_USER_COMPANY_NAME", "");
	}

	public String getBgImageName() {
		return preferences.getString("KEY_BACK_IMAGE", "");
	}

	public boolean isDefaultBackground() {
		return preferences.getBoolean("boolean_default_backgroud", true);
	}

	public void setDefaultBackground(boolean defaultBackground) {
		editor.putBoolean("boolean_default_backgroud", defaultBackground);
		editor.commit();
	}

	/**
	 * getLastBackup reports -1 until this has been called once.
	 */
	public void setLastBackup(long date) {
		editor.putLong("lkjaso_last_backup", date);
		editor.commit();
	}

	public long getLastBackup() {
		return preferences.getLong("lkjaso_last_backup", -1);
	}

	/**
	 * Maps arguments to keys in Monday to Sunday order, the same order getBackUpSchedulesBool uses
	 * for its indices.
	 */
	public void setBackUpScheduleDate(boolean isMon, boolean isTue,
			boolean isWed, boolean isThu, boolean isFri, boolean isSat,
			boolean isSun) {
		editor.putBoolean("KEY_BACK_UP_SCHEDULEMon", isMon);
		editor.putBoolean("KEY_BACK_UP_SCHEDULETue", isTue);
		editor.putBoolean("KEY_BACK_UP_SCHEDULEWed", isWed);
		editor.putBoolean("KEY_BACK_UP_SCHEDULEThu", isThu);
		editor.putBoolean("KEY_BACK_UP_SCHEDULEFri", isFri);
		editor.putBoolean("KEY_BACK_UP_SCHEDULESat", isSat);
		editor.putBoolean("KEY_BACK_UP_SCHEDULESun", isSun);
		editor.commit();
	}

	/**
	 * Index 0 is Monday and 6 is Sunday; the array needs at least seven entries, and extra entries
	 * are ignored. A shorter array throws ArrayIndexOutOfBoundsException after some values are
	 * already put, and those puts stay pending in the shared editor.
	 */
	public void setBackUpScheduleDate(boolean[] values) {
		editor.putBoolean("KEY_BACK_UP_SCHEDULEMon", values[0]);
		editor.putBoolean("KEY_BACK_UP_SCHEDULETue", values[1]);
		editor.putBoolean("KEY_BACK_UP_SCHEDULEWed", values[2]);
		editor.putBoolean("KEY_BACK_UP_SCHEDULEThu", values[3]);
		editor.putBoolean("KEY_BACK_UP_SCHEDULEFri", values[4]);
		editor.putBoolean("KEY_BACK_UP_SCHEDULESat", values[5]);
		editor.putBoolean("KEY_BACK_UP_SCHEDULESun", values[6]);
		editor.commit();
	}

	/**
	 * Returns a new seven-slot array, Monday first; any day never stored reads as false.
	 */
	public boolean[] getBackUpSchedulesBool() {
		boolean[] bool = new boolean[7];
		bool[0] = preferences.getBoolean("KEY_BACK_UP_SCHEDULEMon", false);
		bool[1] = preferences.getBoolean("KEY_BACK_UP_SCHEDULETue", false);
		bool[2] = preferences.getBoolean("KEY_BACK_UP_SCHEDULEWed", false);
		bool[3] = preferences.getBoolean("KEY_BACK_UP_SCHEDULEThu", false);
		bool[4] = preferences.getBoolean("KEY_BACK_UP_SCHEDULEFri", false);
		bool[5] = preferences.getBoolean("KEY_BACK_UP_SCHEDULESat", false);
		bool[6] = preferences.getBoolean("KEY_BACK_UP_SCHEDULESun", false);
		return bool;
	}

	public void setEmail(String email) {
		editor.putString("email_addrs", email);
		editor.commit();
	}

	public String getEmail() {
		return preferences.getString("email_addrs", "");
	}

	public boolean isTimerEnabled() {
		return preferences.getBoolean("is_timer_enabled", false);
	}

	public void setTimerEnabled(boolean timerEnabled) {
		editor.putBoolean("is_timer_enabled", timerEnabled);
		editor.commit();
	}

	/**
	 * Stores one int per weekday, Monday first; getDaysOffset falls back to 480 for any day not
	 * stored.
	 */
	public void setDaysOffset(int mon, int tue, int wed, int thu, int fri,
			int sat, int sun) {
		editor.putInt("MonOffset", mon);
		editor.putInt("TueOffset", tue);
		editor.putInt("WedOffset", wed);
		editor.putInt("ThuOffset", thu);
		editor.putInt("FriOffset", fri);
		editor.putInt("SatOffset", sat);
		editor.putInt("SunOffset", sun);
		editor.commit();
	}

	/**
	 * Same keys as the argument version; offsets[0] is Monday, and at least seven entries are
	 * required.
	 */
	public void setDaysOffset(int[] offsets) {
		editor.putInt("MonOffset", offsets[0]);
		editor.putInt("TueOffset", offsets[1]);
		editor.putInt("WedOffset", offsets[2]);
		editor.putInt("ThuOffset", offsets[3]);
		editor.putInt("FriOffset", offsets[4]);
		editor.putInt("SatOffset", offsets[5]);
		editor.putInt("SunOffset", offsets[6]);
		editor.commit();
	}

	public int[] getDaysOffset() {
		int[] offsets = new int[7];
		offsets[0] = preferences.getInt("MonOffset", 480);
		offsets[1] = preferences.getInt("TueOffset", 480);
		offsets[2] = preferences.getInt("WedOffset", 480);
		offsets[3] = preferences.getInt("ThuOffset", 480);
		offsets[4] = preferences.getInt("FriOffset", 480);
		offsets[5] = preferences.getInt("SatOffset", 480);
		offsets[6] = preferences.getInt("SunOffset", 480);
		return offsets;
	}

	/**
	 * Unlike the offset and visibility setters, the order here starts at Sunday.
	 * setDaysBreakTime(30, 60, ...) stores 30 under the Sunday key, so getDaysBreakTime()[0] is
	 * Sunday while getDaysOffset()[0] is Monday.
	 */
	public void setDaysBreakTime(int sun, int mon, int tue, int wed, int thu,
			int fri, int sat) {
		editor.putInt("Sunbreak", sun);
		editor.putInt("Monbreak", mon);
		editor.putInt("Tuebreak", tue);
		editor.putInt("Wedbreak", wed);
		editor.putInt("Thubreak", thu);
		editor.putInt("Fribreak", fri);
		editor.putInt("Satbreak", sat);
		editor.commit();
	}

	/**
	 * breaks[0] is Sunday and breaks[6] is Saturday; at least seven entries are required.
	 */
	public void setDaysBreakTime(int[] breaks) {
		editor.putInt("Sunbreak", breaks[0]);
		editor.putInt("Monbreak", breaks[1]);
		editor.putInt("Tuebreak", breaks[2]);
		editor.putInt("Wedbreak", breaks[3]);
		editor.putInt("Thubreak", breaks[4]);
		editor.putInt("Fribreak", breaks[5]);
		editor.putInt("Satbreak", breaks[6]);
		editor.commit();
	}

	/**
	 * Sunday-first array; each unset day defaults to 60.
	 */
	public int[] getDaysBreakTime() {
		int[] breaks = new int[7];
		breaks[0] = preferences.getInt("Sunbreak", 60);
		breaks[1] = preferences.getInt("Monbreak", 60);
		breaks[2] = preferences.getInt("Tuebreak", 60);
		breaks[3] = preferences.getInt("Wedbreak", 60);
		breaks[4] = preferences.getInt("Thubreak", 60);
		breaks[5] = preferences.getInt("Fribreak", 60);
		breaks[6] = preferences.getInt("Satbreak", 60);
		return breaks;
	}

	public void setShowDays(boolean mon, boolean tue, boolean wed, boolean thu,
			boolean fri, boolean sat, boolean sun) {
		editor.putBoolean("KEY_SHOW_DAY_MON", mon);
		editor.putBoolean("KEY_SHOW_DAY_TUE", tue);
		editor.putBoolean("KEY_SHOW_DAY_WED", wed);
		editor.putBoolean("KEY_SHOW_DAY_THU", thu);
		editor.putBoolean("KEY_SHOW_DAY_FRI", fri);
		editor.putBoolean("KEY_SHOW_DAY_SAT", sat);
		editor.putBoolean("KEY_SHOW_DAY_SUN", sun);
		editor.commit();
	}

	public void setShowDays(boolean[] show) {
		editor.putBoolean("KEY_SHOW_DAY_MON", show[0]);
		editor.putBoolean("KEY_SHOW_DAY_TUE", show[1]);
		editor.putBoolean("KEY_SHOW_DAY_WED", show[2]);
		editor.putBoolean("KEY_SHOW_DAY_THU", show[3]);
		editor.putBoolean("KEY_SHOW_DAY_FRI", show[4]);
		editor.putBoolean("KEY_SHOW_DAY_SAT", show[5]);
		editor.putBoolean("KEY_SHOW_DAY_SUN", show[6]);
		editor.commit();
	}

	/**
	 * Monday-first array; when nothing is stored, Monday to Friday read as true and Saturday and
	 * Sunday as false.
	 */
	public boolean[] getShowDaysBol() {
		boolean[] show = new boolean[7];
		show[0] = preferences.getBoolean("KEY_SHOW_DAY_MON", true);
		show[1] = preferences.getBoolean("KEY_SHOW_DAY_TUE", true);
		show[2] = preferences.getBoolean("KEY_SHOW_DAY_WED", true);
		show[3] = preferences.getBoolean("KEY_SHOW_DAY_THU", true);
		show[4] = preferences.getBoolean("KEY_SHOW_DAY_FRI", true);
		show[5] = preferences.getBoolean("KEY_SHOW_DAY_SAT", false);
		show[6] = preferences.getBoolean("KEY_SHOW_DAY_SUN", false);
		return show;
	}

	public void setSettingsTimeStyle(int style) {
		editor.putInt("time_style", style);
		editor.commit();
	}

	/**
	 * The default follows the device language at call time: 0 when it is "en", 1 otherwise. A
	 * stored value always wins.
	 */
	public int getTimeStyle() {
		int def = 1;
		if (Locale.getDefault().getLanguage().equals("en")) {
			def = 0;
		}
		return preferences.getInt("time_style", def);
	}

	public void setSettingsIntervalStart(int interval) {
		editor.putInt("time_interval", interval);
		editor.commit();
	}

	public int getTimeIntervalStart() {
		return preferences.getInt("time_interval", 1);
	}

	public void setSettingsIntervalEnd(int interval) {
		editor.putInt("time_interval_end", interval);
		editor.commit();
	}

	public int getTimeIntervalEnd() {
		return preferences.getInt("time_interval_end", 1);
	}

	public void setDayMissingReminder(boolean reminder) {
		editor.putBoolean("date_missing_reminder", reminder);
		editor.commit();
	}

	public boolean isDateMissingReminder() {
		return preferences.getBoolean("date_missing_reminder", false);
	}

	/**
	 * The fallback is computed on each call from Util.getMidNightDate(new Date()), so an unset
	 * range start moves with the current day.
	 */
	public long getReportStartDay() {
		return preferences.getLong("from_date_report", Util.getMidNightDate(new Date()).getTime());
	}

	/**
	 * Same moving fallback as getReportStartDay, so an unset range is a single day.
	 */
	public long getReportEndDay() {
		return preferences.getLong("to_date_report", Util.getMidNightDate(new Date()).getTime());
	}

	/**
	 * Stores the date's epoch milliseconds unchanged; a null date throws NullPointerException
	 * before anything is put.
	 */
	public void setReportStartDay(Date date) {
		editor.putLong("from_date_report", date.getTime());
		editor.commit();
	}

	public void setReportEndDay(Date date) {
		editor.putLong("to_date_report", date.getTime());
		editor.commit();
	}

	@Deprecated
	public void setLinkDropbox(boolean link) {
		editor.putBoolean("oielDropLIn", link);
		editor.commit();
	}

	@Deprecated
	public boolean isLinkDropBox() {
		return preferences.getBoolean("oielDropLIn", false);
	}

	/**
	 * The three purchase flags default to false when never set.
	 */
	public void setPurchaseItem1_TIMESHEET(boolean purchased) {
		editor.putBoolean(KEY_TIMESHEET, purchased);
		editor.commit();
	}

	public boolean isPurchasedItem1_TIMESHEET() {
		return preferences.getBoolean(KEY_TIMESHEET, false);
	}

	public void setPurchaseItem2_EXPORT(boolean purchased) {
		editor.putBoolean(KEY_EXPORT, purchased);
		editor.commit();
	}

	public boolean isPurchasedItem2_EXPORT() {
		return preferences.getBoolean(KEY_EXPORT, false);
	}

	public void setPurchaseItem3_CLOUD(boolean purchased) {
		editor.putBoolean(KEY_CLOUD, purchased);
		editor.commit();
	}

	public boolean isPurchasedItem3_CLOUD() {
		return preferences.getBoolean(KEY_CLOUD, false);
	}

	/**
	 * Arguments map to keys by position; each of the five getters below returns true when its key
	 * is absent.
	 */
	public void setShowHomeButtons(boolean show1Day, boolean show2MyTemplate,
			boolean show3CopyLastSheet, boolean show4FastCheckIn,
			boolean show5MyActivity) {
		editor.putBoolean("key_show_tinerplate", show1Day);
		editor.putBoolean("key_show_amartemplate", show2MyTemplate);
		editor.putBoolean("key_show_cp_lastshet", show3CopyLastSheet);
		editor.putBoolean("fast_checkin_aro_koto", show4FastCheckIn);
		editor.putBoolean("my_activity_short_key", show5MyActivity);
		editor.commit();
	}

	public boolean isShowDayTemplateEnable() {
		return preferences.getBoolean("key_show_tinerplate", true);
	}

	public boolean isShowMyActivityEnable() {
		return preferences.getBoolean("my_activity_short_key", true);
	}

	public boolean isShowMyTemplateEnable() {
		return preferences.getBoolean("key_show_amartemplate", true);
	}

	public boolean isShowCopyLastSheetEnable() {
		return preferences.getBoolean("key_show_cp_lastshet", true);
	}

	public boolean isFastCheckInEnable() {
		return preferences.getBoolean("fast_checkin_aro_koto", true);
	}

	/**
	 * getInstallDate returns -1 until a value is stored.
	 */
	public void setInstallDate(long lng) {
		editor.putLong("ukto_date_e_install_hoyeche", lng);
		editor.commit();
	}

	public long getInstallDate() {
		return preferences.getLong("ukto_date_e_install_hoyeche", -1);
	}

	/**
	 * Returns -1 when no activity has been chosen.
	 */
	public int getFastCheckInActivityId() {
		return preferences.getInt("iha_prothom_check_in_activity", -1);
	}

	public void setFastCheckInActivity(int id) {
		editor.putInt("iha_prothom_check_in_activity", id);
		editor.commit();
	}

	public void setShowHourToDaysReport(boolean show) {
		editor.putBoolean("KEY_HOUR_TO_DAY_SHOW_ON_REPORT", show);
		editor.commit();
	}

	public boolean isShowHourToDayReportEnable() {
		return preferences.getBoolean("KEY_HOUR_TO_DAY_SHOW_ON_REPORT", true);
	}

	public void setFormulaDayRate(int value) {
		editor.putInt("KEY_FORMULA_DAY_HOUR_RATE", value);
		editor.commit();
	}

	/**
	 * Falls back to 480 when unset.
	 */
	public int getFormulaDayRate() {
		return preferences.getInt("KEY_FORMULA_DAY_HOUR_RATE", 480);
	}

	public boolean isAppRated() {
		return preferences.getBoolean("KEY_APP_RATED", false);
	}

	/**
	 * Takes a boxed Boolean, so passing null throws NullPointerException when it is unboxed for
	 * putBoolean.
	 */
	public void setAppRated(Boolean isRated) {
		editor.putBoolean("KEY_APP_RATED", isRated);
		editor.commit();
	}

	/**
	 * Falls back to 30 when unset.
	 */
	public int getTimeMilestoneCount() {
		return preferences.getInt("KEY_APP_RATED_TO_SHOW", 30);
	}

	public void setTimeMileStoneSheetCount(int timeMilestoneCount) {
		editor.putInt("KEY_APP_RATED_TO_SHOW", timeMilestoneCount);
		editor.commit();
	}

	public int getTimeSheetCount() {
		return preferences.getInt("TimesheetCount", 0);
	}

	public void setTimeSheetCount(int count) {
		editor.putInt("TimesheetCount", count);
		editor.commit();
	}

	/**
	 * Reads the stored count and writes back one more, so an unset count becomes 1 and a stored 29
	 * becomes 30. At Integer.MAX_VALUE the addition wraps to Integer.MIN_VALUE.
	 */
	public void incTimeSheetCount() {
		setTimeSheetCount(getTimeSheetCount() + 1);
	}

	public boolean shouldAutoQuery() {
		return preferences.getBoolean("key_auto_q", false);
	}

	public void setShouldAutoQuery(boolean autoQuery) {
		editor.putBoolean("key_auto_q", autoQuery);
		editor.commit();
	}

	/**
	 * Restores the settings from the given JSON object and clears the
	 * current check-in.
	 */
	public void fromJson(JSONObject object) {
		// Nineteen slots are filled from the JSON, but setReportOptionsState reads only indices 0
		// to 16.
		boolean[] reportOptions = new boolean[19];
		// Dates in the JSON are month/day/four-digit-year strings parsed as midnight GMT, so the
		// stored milliseconds do not depend on the device time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		// optBoolean without a fallback returns false for a missing or non-boolean value; entries
		// 4 to 11 pass true so a missing key matches the defaults in getReportOptionsState.
		reportOptions[0] = object.optBoolean("activityReportFilterStartDate");
		reportOptions[1] = object.optBoolean("activityReportFilterEndDate");
		reportOptions[2] = object.optBoolean("activityReportFilterBreak");
		reportOptions[3] = object.optBoolean("activityReportFilterMultiplier");
		reportOptions[4] = object.optBoolean("activityReportFilterCondition1",
				true);
		reportOptions[5] = object.optBoolean("activityReportFilterCondition1From",
				true);
		reportOptions[6] = object.optBoolean(
				"activityReportFilterCondition1Factor", true);
		reportOptions[7] = object.optBoolean("activityReportFilterCondition2",
				true);
		reportOptions[8] = object.optBoolean("activityReportFilterCondition2From",
				true);
		reportOptions[9] = object.optBoolean(
				"activityReportFilterCondition2Factor", true);
		reportOptions[10] = object.optBoolean("activityReportFilterBonus", true);
		reportOptions[11] = object.optBoolean("activityReportFilterApplyBonus",
				true);
		reportOptions[12] = object.optBoolean("activityReportFilterOwnAccount");
		reportOptions[13] = object.optBoolean("activityRepotFilterAmount");
		reportOptions[14] = object.optBoolean("activityReportFilterBreakMin", false);
		reportOptions[15] = object.optBoolean("activityReportFilterBalanceMin", false);
		reportOptions[16] = object.optBoolean("activityReportFilterComments");
		reportOptions[17] = object.optBoolean("activityReportFilterBalanceMin", false);
		reportOptions[18] = object.optBoolean("activityReportFilterOffsetMin", false);
		// optString returns an empty string for a missing key; parsing that throws ParseException,
		// which is swallowed, so the stored install date stays as it was.
		String installDate = object.optString("liteFirstDate");
		if (installDate != null) {
			try {
				long date = sdf.parse(installDate).getTime();
				setInstallDate(date);
			} catch (ParseException e) {
			}
		}
		// A missing key stores -1, the same value getBonusCalcActivityId returns when nothing is
		// stored.
		setBonusCalcActivityId(object.optInt("bonusCalculatorActivityId", -1));
		// On a parse failure the stack trace is printed and the previous range start is kept.
		String sDate = object.optString("reportStartRangeDate");
		if (sDate != null) {
			try {
				setReportStartDay(sdf.parse(sDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		sDate = object.optString("reportEndRangeDate");
		if (sDate != null) {
			try {
				setReportEndDay(sdf.parse(sDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// Writes the 17 report flags in one commit; the settings before and after it are each
		// committed separately, so restoring is spread over many writes.
		setReportOptionsState(reportOptions);
		// -10 marks an absent timeStyle; in that case the locale rule from getTimeStyle is
		// applied, so "en" gives 0 and any other language gives 1.
		int timeStyle = object.optInt("timeStyle", -10);
		if (timeStyle == -10) {
			timeStyle = Locale.getDefault().getLanguage().equals("en") ? 0 : 1;
		}
		// optInt without a fallback yields 0 when the key is missing, so a missing interval is
		// stored as 0, not as the getter default of 1.
		setSettingsIntervalStart(object.optInt("timeDialIntervalStart"));
		setSettingsTimeStyle(timeStyle);
		setSettingsIntervalEnd(object.optInt("timeDialIntervalEnd"));
		setDayMissingReminder(object.optBoolean("missingTimeSheetReminder"));
		setShowHourToDaysReport(object.optBoolean("showDaysInReport"));
		// A missing key stores 0 here, which replaces the 480 that getFormulaDayRate would return
		// for an unset value.
		setFormulaDayRate(object.optInt("hrsToDayFormula"));
		// Each missing option becomes false, although the getters default to true when nothing is
		// stored.
		setShowHomeButtons(object.optBoolean("showButtonOption1"),
				object.optBoolean("showButtonOption2"),
				object.optBoolean("showButtonOption3"),
				object.optBoolean("showButtonOption4"),
				object.optBoolean("showButtonOption5"));
		setHeading(object.optString("userName"),
				object.optString("companyName"));
		setEmail(object.optString("defaultEmail"));

		// The split result is passed straight to the array setters, which need at least seven
		// entries.
		String temp = object.optString("workingDaysVisible");
		if (temp != null) {
			setShowDays(Util.splitStringToBoolArray(temp, ","));
		}

		temp = object.optString("workingDayStandardBreakTimes");
		if (temp != null) {
			setDaysBreakTime(Util.splitStringToIntArray(temp, ","));
		}

		temp = object.optString("workingDayStandardOffsets");
		if (temp != null) {
			setDaysOffset(Util.splitStringToIntArray(temp, ","));
		}

		temp = object.optString("backUpShedule");
		if (temp != null) {
			setBackUpScheduleDate(Util.splitStringToBoolArray(temp, ","));
		}

		// Maps the boolean onto the int sort order: ascending is stored as 1 and anything else as
		// 0.
		setSortOrder(object.optBoolean("sortReportAscending") ? 1 : 0);
		setUpdateAnnualAllowance(object.optBoolean("applyToAnnualAllowance",
				false));
		setAllowanceCalcOption(object.optInt("setAnnualAllowanceType", 0));
		// The JSON key saveReportToDropbox feeds the local-save flag.
		setSaveReportToLocalEnabled(object.optBoolean("saveReportToDropbox",
				false));
		// Arguments are given in pdf, csv, html, xls order, matching the setter's parameters.
		setDropboxReportEnabledFormat(object.optBoolean("isPdfEnabled", false),
				object.optBoolean("isCsvEnabled", false),
				object.optBoolean("isHtmlEnabled", false),
				object.optBoolean("isXLSEnabled", false));
		// Both rounding options fall back to 2, the same default as their getters.
		setRoundingOptionStart(object.optInt("roundingOptionStart", 2));
		setRoundingOptionEnd(object.optInt("roundingOptionEnd", 2));

		// Runs last so the restored settings never carry an active check-in; -1 is also the value
		// getCheckedInId returns when nothing is stored.
		setCheckIn(-1);
	}

	/**
	 * Index i maps to one fixed key; the array must have at least 17 entries, and any beyond index
	 * 16 are ignored.
	 */
	public void setReportOptionsState(boolean[] options) {
		editor.putBoolean("report_option_Start", options[0]);
		editor.putBoolean("report_option_end", options[1]);
		editor.putBoolean("report_option_break", options[2]);
		editor.putBoolean("report_option_multiplier", options[3]);
		editor.putBoolean("report_option_condition_1", options[4]);
		editor.putBoolean("report_option_condition_1_From", options[5]);
		editor.putBoolean("report_option_condition_1_Factor", options[6]);
		editor.putBoolean("report_option_condition_2", options[7]);
		editor.putBoolean("report_option_condition_2_From", options[8]);
		editor.putBoolean("report_option_condition_2_Factor", options[9]);
		editor.putBoolean("report_option_bonus_", options[10]);
		editor.putBoolean("report_option_apply_bonus", options[11]);
		editor.putBoolean("report_option_own_account", options[12]);
		editor.putBoolean("report_option_amount", options[13]);
		editor.putBoolean("report_option_break_min", options[14]);
		editor.putBoolean("report_option_balance_min", options[15]);
		editor.putBoolean("report_option_comments", options[16]);
		editor.commit();
	}

	/**
	 * Returns 17 flags in the same index order the setter writes; entries 4 to 11 default to true
	 * and the rest to false.
	 */
	public boolean[] getReportOptionsState() {
		boolean[] ret = new boolean[17];
		ret[0] = preferences.getBoolean("report_option_Start", false);
		ret[1] = preferences.getBoolean("report_option_end", false);
		ret[2] = preferences.getBoolean("report_option_break", false);
		ret[3] = preferences.getBoolean("report_option_multiplier", false);
		ret[4] = preferences.getBoolean("report_option_condition_1", true);
		ret[5] = preferences.getBoolean("report_option_condition_1_From", true);
		ret[6] = preferences
				.getBoolean("report_option_condition_1_Factor", true);
		ret[7] = preferences.getBoolean("report_option_condition_2", true);
		ret[8] = preferences.getBoolean("report_option_condition_2_From", true);
		ret[9] = preferences
				.getBoolean("report_option_condition_2_Factor", true);
		ret[10] = preferences.getBoolean("report_option_bonus_", true);
		ret[11] = preferences.getBoolean("report_option_apply_bonus", true);
		ret[12] = preferences.getBoolean("report_option_own_account", false);
		ret[13] = preferences.getBoolean("report_option_amount", false);
		ret[14] = preferences.getBoolean("report_option_break_min", false);
		ret[15] = preferences.getBoolean("report_option_balance_min", false);
		ret[16] = preferences.getBoolean("report_option_comments", false);
		return ret;
	}

	/**
	 * -1 means no activity is checked in; fromJson writes that value.
	 */
	public int getCheckedInId() {
		return preferences.getInt("is_checked_in", -1);
	}

	public void setCheckIn(int activityId) {
		editor.putInt("is_checked_in", activityId);
		editor.commit();
	}

	public int getAppVersion() {
		return preferences.getInt("app_version", -1);
	}

	public void setAppVersion(int appVersion) {
		editor.putInt("app_version", appVersion);
		editor.commit();
	}

	public int getSortOrder() {
		return preferences.getInt("report_sort_order", 0);
	}

	public void setSortOrder(int sortOrder) {
		editor.putInt("report_sort_order", sortOrder);
		editor.commit();
	}

	public void setAllowanceCalcOption(int calcOption) {
		editor.putInt("setAnnualAllowanceType", calcOption);
		editor.commit();
	}

	public int getAllowanceCalcOption() {
		return preferences.getInt("setAnnualAllowanceType", 0);
	}

	/**
	 * The ID of the activity whose information is used to update the annual
	 * allowance.
	 */
	public void setAllowanceActivityId(int activityId) {
		// Chained put and commit write the id in one step.
		editor.putInt("allowance_activity_id", activityId).commit();
	}

	public int getAllowanceActivityId() {
		return preferences.getInt("allowance_activity_id", -1);
	}

	public void setUpdateAnnualAllowance(boolean isUpdate) {
		editor.putBoolean("should_update_annual_allowance", isUpdate).commit();
	}

	public boolean shouldUpdateAnnualAllowance() {
		return preferences.getBoolean("should_update_annual_allowance", false);
	}

	public boolean isSaveReportToLocalEnabled() {
		return preferences.getBoolean("dropbox_report_enabled", false);
	}

	public void setSaveReportToLocalEnabled(boolean isDropbox) {
		editor.putBoolean("dropbox_report_enabled", isDropbox).commit();
	}

	public void setDropboxReportEnabledFormat(boolean pdf, boolean csv,
			boolean html, boolean xls) {
		// All four format flags are put on the shared editor and saved by one commit.
		editor.putBoolean("report_dropbox_format_pdf", pdf)
				.putBoolean("report_dropbox_format_csv", csv)
				.putBoolean("report_dropbox_format_html", html)
				.putBoolean("report_dropbox_format_xls", xls).commit();
	}

	/**
	 * The order matches the setter: pdf, csv, html, xls. When unset, pdf defaults to
	 * Util.hasKitkat() and html to its opposite, so exactly one of the two is on; csv and xls
	 * default to false.
	 */
	public boolean[] getDropboxReportEnabledFormat() {
		boolean[] enabled = new boolean[4];
		enabled[0] = preferences.getBoolean("report_dropbox_format_pdf",
				Util.hasKitkat());
		enabled[1] = preferences.getBoolean("report_dropbox_format_csv", false);
		enabled[2] = preferences.getBoolean("report_dropbox_format_html",
				Util.hasKitkat() ? false : true);
		enabled[3] = preferences.getBoolean("report_dropbox_format_xls", false);
		return enabled;
	}

	/**
	 * Check-in time used by the widget.
	 */
	public void setWidgetCheckInTime(long time) {
		// getWidgetCheckInTime returns -1 until this is called.
		editor.putLong("widget_time", time).commit();
	}

	public long getWidgetCheckInTime() {
		return preferences.getLong("widget_time", -1);
	}

	public boolean shouldAddSignatureToReport() {
		return preferences.getBoolean("signature_to_report", false);
	}

	public void setAddSignatureToReport(boolean add) {
		editor.putBoolean("signature_to_report", add).commit();
	}

	public int getBonusCalcActivityId() {
		return preferences.getInt("bonus_calc_act", -1);
	}

	public void setBonusCalcActivityId(int id) {
		editor.putInt("bonus_calc_act", id).commit();
	}

	public int getResetOvertimeBalanceActivityId() {
		return preferences.getInt("resetOvertimeBalanceActivityId", -1);
	}

	public void setResetOvertimeBalanceActivityId(int id) {
		editor.putInt("resetOvertimeBalanceActivityId", id).commit();
	}

	/**
	 * Falls back to 2 when unset.
	 */
	public int getTotalValueFormat() {
		return preferences.getInt("total_value_format", 2);
	}

	public void setTotalValueFormat(int format) {
		editor.putInt("total_value_format", format).commit();
	}

	public int getDataBackUpDestination() {
		return preferences.getInt("data_backup_destination", 0);
	}

	public void setDataBackUpDestination(int destination) {
		editor.putInt("data_backup_destination", destination).commit();
	}

	public void setLocalDirectory(String dir) {
		editor.putString("local_back_directory", dir).commit();
	}

	/**
	 * Ignores the stored directory and returns
	 * {@link com.drarodex.myworktime.utils.FileUtil#fileDir()}.
	 */
	@Deprecated
	public String getLocalDirectory() {
		return FileUtil.fileDir();
	}

	public void setBulkTemplate(int templateId) {
		editor.putInt("bulk_template", templateId).commit();
	}

	public int getBulkTemplate() {
		return preferences.getInt("bulk_template", -1);
	}

	/**
	 * Returns display name, package name and activity name, in that order; each slot falls back on
	 * its own, so a partly stored set mixes stored and default values.
	 */
	public String[] getSelectedMailApp() {
		final String[] tmp = new String[3];
		tmp[0] = preferences.getString("m_selected_app_name", "Email");
		tmp[1] = preferences.getString("m_selected_app_package_name",
				"com.android.email");
		tmp[2] = preferences.getString("m_selected_app_activity_name",
				"com.android.email.activity.Welcome");
		return tmp;
	}

	/**
	 * Expects the same three-entry order that getSelectedMailApp returns; all three are written in
	 * one commit.
	 */
	public void setSelectedMailApp(String[] appDetails) {
		editor.putString("m_selected_app_name", appDetails[0]);
		editor.putString("m_selected_app_package_name", appDetails[1]);
		editor.putString("m_selected_app_activity_name", appDetails[2]);
		editor.commit();
	}

	public String getReportLocalDirectory() {
		return FileUtil.fileDir();
	}

	public void setReportLocalDirectory(String dir) {
		editor.putString("reports_local_directory", dir).commit();
	}

	public boolean isDataBackupServiceStarted() {
		return preferences.getBoolean("is_data_back_service_started", false);
	}

	public void setDataBackupServiceStarted(boolean started) {
		editor.putBoolean("is_data_back_service_started", started).commit();
	}

	public int getRoundingOptionStart() {
		return preferences.getInt("rounding_option_value_start", 2);
	}

	public void setRoundingOptionStart(int option) {
		editor.putInt("rounding_option_value_start", option).commit();
	}

	public int getRoundingOptionEnd() {
		return preferences.getInt("rounding_option_value_end", 2);
	}

	public void setRoundingOptionEnd(int option) {
		editor.putInt("rounding_option_value_end", option).commit();
	}

	public void setAppLanguage(String language) {
		editor.putString("app_language", language).commit();
	}

	public String getAppLanguage() {
		// "do_nothing" is the value returned when no language has been stored.
		return preferences.getString("app_language", "do_nothing");
	}
	
	public void setFilenameForDropboxFutureBackup(String fileName,
			String reportType) {
		// Appends one "$name@type" record to the existing pending string. Starting from empty,
		// ("a.pdf", "PDF") gives "$a.pdf@PDF", and a later ("b.csv", "CSV") gives
		// "$a.pdf@PDF$b.csv@CSV", so the stored string always begins with "$".
		String sFile = getFilenamesForDropboxFutureBackup() + "$" + fileName
				+ "@" + reportType;
		editor.putString("mo_dropbox_pending", sFile).commit();
	}

	public String getFilenamesForDropboxFutureBackup() {
		// Returns the raw joined records, or an empty string when nothing is pending.
		return preferences.getString("mo_dropbox_pending", "");
	}

	/**
	 * Empties the pending list, so the next append starts a fresh sequence of records.
	 */
	public void setResetDropboxFileDataset() {
		editor.putString("mo_dropbox_pending", "").commit();
	}
}
