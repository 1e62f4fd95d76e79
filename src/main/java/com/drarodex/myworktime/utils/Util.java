/*
 * Collects static helpers: conversions between minutes, hours and display strings, plus small
 * Android chores such as toasts, logging, package lookup, file copying, the cached background
 * bitmap and help page addresses. The methods are independent of each other, except that
 * getBGBitmap fills bgBitmap and bgChanged empties it. The date helpers share one convention: a
 * day is stored as the GMT midnight that getMidNightDate builds, and it is shown through formats
 * that are also fixed to GMT.
 */
package com.drarodex.myworktime.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.TypedValue;
import android.widget.Toast;

import com.drarodex.myworktime.model.PInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers: period and time formatting, unit conversions, files and links.
 * Durations are in minutes. Day dates are GMT midnights, so the date formats work in GMT.
 */
public class Util {

	/**
	 * Tag of every debug line that Log writes.
	 */
	private static final String TAG = "MyWorktime";
	/**
	 * Base of the help page addresses. It ends in "/", so page names are appended directly.
	 */
	private static final String SITE = "https://myworktime.example.com/";
	/**
	 * Null until the first read and again after bgChanged. It is static, so all screens share it.
	 */
	private static Bitmap bgBitmap;

	/**
	 * Formats a period of minutes. valueFormat 0 gives "8h 30m", 1 gives "8:30 h", 2 gives "8:30";
	 * with decimal hours 1 gives "8.50 h" and 2 (and 0, which the settings offer only without
	 * decimal hours) gives "8.50".
	 */
	public static String convertPeriodToString(float min, boolean decimal, int valueFormat) {
		// Rounding comes first, so a fraction below half a minute disappears: -0.4 becomes 0 and
		// prints without a sign, while 89.6 becomes 90, which is "1h 30m" in format 0.
		int minutes = Math.round(min);
		// The sign is split off so that hours and minutes are formatted from the absolute value:
		// -90 gives "-1:30", not "-1:-30".
		String sign = minutes < 0 ? "-" : "";
		int abs = Math.abs(minutes);
		if (decimal) {
			// Locale.US keeps a point as the decimal separator whatever the device language: 90
			// minutes give "1.50".
			String hours = sign + String.format(Locale.US, "%.2f", abs / 60f);
			return valueFormat == 1 ? hours + " h" : hours;
		}
		int h = abs / 60;
		int m = abs % 60;
		if (valueFormat == 0) {
			// Minutes are padded to two digits but hours are not: 545 minutes give "9h 05m" and
			// 1500 give "25h 00m".
			return sign + h + "h " + String.format(Locale.US, "%02dm", m);
		}
		String time = sign + h + ":" + String.format(Locale.US, "%02d", m);
		return valueFormat == 1 ? time + " h" : time;
	}

	public static String convertPeriodToString(float min, int valueFormat) {
		return convertPeriodToString(min, false, valueFormat);
	}

	/**
	 * 8 hours and 30 minutes give 510.
	 */
	public static int getHoursToMinute(int hour, int minute) {
		return hour * 60 + minute;
	}

	/** A time of day in minutes as "HH:mm". */
	public static String getTimeString(int minutes) {
		// Hours are not wrapped at 24, so 1500 minutes give "25:00".
		int[] hm = getHourMinute(minutes);
		return getTimeString(hm[0], hm[1]);
	}

	public static String getTimeString(int hour, int minute) {
		return String.format(Locale.US, "%02d:%02d", hour, minute);
	}

	/** {hours, minutes} of a number of minutes. */
	public static int[] getHourMinute(int minutes) {
		// Integer division truncates toward zero, so a negative count keeps its sign in both
		// parts: -90 gives {-1, -30}.
		return new int[]{minutes / 60, minutes % 60};
	}

	public static String getTimeStringIn12HourFormat(int minutes) {
		int[] hm = getHourMinute(minutes);
		// Wrapping to one day lets a total past midnight print as a clock time: 1500 minutes give
		// hour 1, "1:00 AM".
		int hour = hm[0] % 24;
		String amPm = hour < 12 ? "AM" : "PM";
		// Midnight and noon both map to 12: 0 gives "12:00 AM", 720 gives "12:00 PM" and 780 gives
		// "1:00 PM".
		int h12 = hour % 12 == 0 ? 12 : hour % 12;
		return String.format(Locale.US, "%d:%02d %s", h12, hm[1], amPm);
	}

	public static String getTimeStringInDecimal(int minutes) {
		// Hours with two decimals and a point: 45 minutes give "0.75".
		return String.format(Locale.US, "%.2f", minutes / 60f);
	}

	public static float convertMinToHour(int minutes) {
		return minutes / 60f;
	}

	public static int convertDpToPixel(float dp, Context context) {
		// Scales by the screen density and rounds to whole pixels, so at density 2, 10.3 dp gives
		// 21.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	public static float convertPixelsToDp(float px, Context context) {
		// The inverse of convertDpToPixel, but without rounding.
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static DateFormat getLongDateFormat(Context context) {
		// The pattern follows the user's date settings; only the zone is changed.
		DateFormat format = android.text.format.DateFormat.getLongDateFormat(context);
		// GMT matches the day keys built by getMidNightDate. A key therefore prints as its own
		// calendar day in every device zone, instead of moving to the previous day west of GMT.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	public static DateFormat getDateShortFormat() {
		// The same GMT rule as getLongDateFormat, using the short pattern of the JVM's default
		// locale.
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	public static String formatHourlyRate(float rate) {
		return String.format(Locale.US, "%.2f", rate);
	}

	public static String formatFloat(float value) {
		return String.format(Locale.US, "%.2f", value);
	}

	public static boolean hasKitkat() {
		return getApiLevel() >= Build.VERSION_CODES.KITKAT;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	/** The installed app's name and icon, or null when the package is not installed. */
	public static PInfo getPInfo(String packageName, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// Flags 0 asks for no extra metadata. NameNotFoundException is the only failure that
			// becomes null.
			ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
			PInfo pInfo = new PInfo();
			pInfo.appname = pm.getApplicationLabel(info).toString();
			pInfo.pname = packageName;
			pInfo.icon = pm.getApplicationIcon(info);
			return pInfo;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static void showShortToast(String message, Context context) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void Log(String message) {
		android.util.Log.d(TAG, message);
	}

	public static void copyFile(File source, File destination) throws IOException {
		// Both streams are opened here, and the overload below closes them.
		copyFile(new FileInputStream(source), new FileOutputStream(destination));
	}

	/** Copies the stream and closes both. */
	public static void copyFile(FileInputStream input, FileOutputStream output) throws IOException {
		try {
			// A single transferTo from position 0, for the source's size at that moment. The
			// destination starts empty because FileOutputStream truncates it on opening.
			input.getChannel().transferTo(0, input.getChannel().size(), output.getChannel());
		} finally {
			// Closing in finally releases both files even when the transfer throws.
			input.close();
			output.close();
		}
	}

	public static String join(boolean[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// No separator goes before the first value: {true, false} with "," gives "true,false",
			// and an empty array gives "".
			sb.append(i == 0 ? "" : separator).append(values[i]);
		}
		return sb.toString();
	}

	public static String join(int[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			sb.append(i == 0 ? "" : separator).append(values[i]);
		}
		return sb.toString();
	}

	public static boolean[] splitStringToBoolArray(String text, String separator) {
		// String.split treats the separator as a regular expression, so "|" or "." must be
		// escaped. Trailing empty parts are dropped.
		String[] parts = text.split(separator);
		boolean[] values = new boolean[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// parseBoolean ignores case and gives false for anything other than "true", so an
			// empty text yields {false} rather than an error.
			values[i] = Boolean.parseBoolean(parts[i].trim());
		}
		return values;
	}

	public static int[] splitStringToIntArray(String text, String separator) {
		String[] parts = text.split(separator);
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Unlike the boolean version, a blank or non-numeric part throws
			// NumberFormatException.
			values[i] = Integer.parseInt(parts[i].trim());
		}
		return values;
	}

	/** The chosen background (background.png in the app's folder), read once until it changes. */
	public static Bitmap getBGBitmap() {
		if (bgBitmap == null) {
			// decodeFile returns null when the file is missing, so the read is tried again on
			// every call until an image exists.
			bgBitmap = BitmapFactory.decodeFile(FileUtil.fileDir() + "background.png");
		}
		return bgBitmap;
	}

	public static void bgChanged() {
		// Makes the next getBGBitmap decode the file again once the image has been replaced.
		bgBitmap = null;
	}

	public static String firstCharterToUpper(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		// Only the first char is uppercased, using the default locale: "monday" gives "Monday".
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/**
	 * The day key of the given date: GMT midnight of its local calendar date, as SplashActivity
	 * stores the report end day.
	 */
	public static Date getMidNightDate(Date date) {
		// The calendar starts in the device zone, so the day fields below describe the local date.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The zone is switched after the time is zeroed, so getTime reads the local year, month
		// and day as a GMT date. At 02:00 in Tokyo, when it is still the previous evening in GMT,
		// the result is the GMT midnight of the Tokyo date.
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		return cal.getTime();
	}

	/** Keeps media scanners out of the app's folder (exports, backups, background image). */
	public static void markHomeDirectoryAsNoMedia() {
		File noMedia = new File(FileUtil.fileDir(), ".nomedia");
		try {
			// createNewFile leaves an existing file alone and returns false, so repeated calls
			// change nothing. Failures are only printed.
			noMedia.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getFAQLangUrl(Context context) {
		return SITE + "faq?lang=" + language(context);
	}

	public static String getPrivacyLangUrl(Context context) {
		return SITE + "privacy?lang=" + language(context);
	}

	public static String getSTLink(Context context) {
		return SITE + "tips?lang=" + language(context);
	}

	public static String getSupportLangUrl(Context context) {
		return SITE + "support?lang=" + language(context);
	}

	private static String language(Context context) {
		// The language code of the resources' configuration, such as "en", with no country part.
		// The address builders above append it as lang.
		return context.getResources().getConfiguration().locale.getLanguage();
	}
}
