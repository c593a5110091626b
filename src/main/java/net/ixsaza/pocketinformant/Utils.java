/*
 * Provides static helpers used across the application, covering day arithmetic, display text,
 * parsing, colours, pixel scaling, cached settings and logging. A day value is a local midnight
 * produced by truncateDate. getToday caches today's value, and the add helpers keep day values on
 * midnight across clock changes. Formatters, resources and the settings cache are static state
 * filled by initFormats and cacheSettings. Until those run, format falls back to java.text styles
 * and the settings getters return their field defaults. ExtraTagsHandler reads back the tags that
 * tagFontSize writes, and SignupDialog posts an address on a worker thread, then returns to the UI
 * thread through a Handler.
 */
package net.ixsaza.pocketinformant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.database.MainDbDirect;
import net.ixsaza.pocketinformant.sync.wds.WdsUtils;

import org.xml.sax.XMLReader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Static helpers shared by the whole application: day arithmetic in the default time zone,
 * display formatting, parsing, scaling, colours, cached settings and logging.
 */
public class Utils {
	/**
	 * Tag under which logException writes to the platform log.
	 */
	private static final String TAG = "PI";

	/** Sort key that orders after every real name, even with compareToIgnoreCase. */
	public static final String MAX_STRING = "\uFFFF\uFFFF\uFFFF";

	/**
	 * Fixed 24-hour length, used only to turn the gap between two midnights into a day count in
	 * formatIntervalDays; all calendar arithmetic goes through Calendar, so 23- and 25-hour days
	 * stay correct.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	// Beyond this (about year 292,000) Calendar arithmetic is not meaningful; values are kept.
	private static final long MAX_CALENDAR_DATE = 9000000000000000L;

	//*******************************************************************************************
	// Dates
	//*******************************************************************************************

	private static long msToday = 0, msTomorrow = 0;
	/**
	 * Today's midnight, the next midnight and the zone id they were computed in; the zeros and the
	 * empty id make sure the first getToday call computes them.
	 */
	private static String msTodayZone = "";

	/** Local midnight of today; recomputed by itself once the day or the time zone has changed. */
	public static synchronized long getToday() {
		long now = System.currentTimeMillis();
		String zone = TimeZone.getDefault().getID();
		// Recomputes when the clock passes the next midnight, when the clock is set back before
		// today's midnight, or when the default zone has changed since the cached values were
		// made.
		if (now < msToday || now >= msTomorrow || !zone.equals(msTodayZone)) {
			msTodayZone = zone;
			msToday = truncateDate(now);
			// msTomorrow comes from addDays rather than adding 24 h, so a 23- or 25-hour day still
			// ends at the real next midnight.
			msTomorrow = addDays(msToday, 1);
		}
		return msToday;
	}

	/**
	 * Zeroing the bounds forces the next getToday to recompute, since any current time is at or
	 * above a zero msTomorrow.
	 */
	public static synchronized void resetToday() {
		msToday = 0;
		msTomorrow = 0;
	}

	/**
	 * Calendar in the default time zone and locale at the given instant; every date helper builds
	 * its own, so none shares mutable Calendar state.
	 */
	private static Calendar cal(long date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		return c;
	}

	/**
	 * Clears the time fields of the Calendar in place and returns the resulting instant; callers
	 * pass a Calendar they own.
	 */
	private static long midnight(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Local midnight of the day holding date (the canonical day value). */
	public static long truncateDate(long date) {
		if (date > MAX_CALENDAR_DATE || date < -MAX_CALENDAR_DATE) return date;
		return midnight(cal(date));
	}

	/** Local midnight of the 1st of date's month, computed like MonthGridView does. */
	public static long truncateToMonth(long date) {
		// Truncating first zeroes the time, and moving to day 1 keeps that midnight, so the result
		// is itself a day value.
		Calendar c = cal(truncateDate(date));
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	public static long truncateToYear(long date) {
		Calendar c = cal(truncateDate(date));
		// DAY_OF_YEAR 1 moves to the first of January of date's year, keeping the midnight from
		// truncateDate.
		c.set(Calendar.DAY_OF_YEAR, 1);
		return c.getTimeInMillis();
	}

	private static long add(long date, int field, int amount) {
		if (date > MAX_CALENDAR_DATE || date < -MAX_CALENDAR_DATE) return date;
		Calendar c = cal(date);
		// Calendar.add clamps the day of the month, so one month after the 31st lands on the 30th
		// when the next month has 30 days.
		c.add(field, amount);
		// A day value stays a day value, also where a day starts at 1:00 (clocks set forward at midnight).
		return date == truncateDate(date) ? midnight(c) : c.getTimeInMillis();
	}

	/** Calendar-day arithmetic: keeps the wall-clock time, so a day may be 23 or 25 hours. */
	public static long addDays(long date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static long addMonthToDate(long date) {
		return add(date, Calendar.MONTH, 1);
	}

	public static long addMonthsToDate(long date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	public static long addYearToDate(long date) {
		return add(date, Calendar.YEAR, 1);
	}

	public static long subMonthFromDate(long date) {
		return add(date, Calendar.MONTH, -1);
	}

	public static long subYearFromDate(long date) {
		return add(date, Calendar.YEAR, -1);
	}

	/** Local midnight of day/month(1-12)/year. */
	public static long getDate(int day, int month, int year) {
		// clear() zeroes every field, the time included, so the result is midnight; month - 1
		// converts to Calendar's 0-based months, and the lenient Calendar rolls day 0 or 32 into
		// the neighbouring month.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day);
		return c.getTimeInMillis();
	}

	/** Local midnight of day number dayOfMonth of date's month, clamped to the month's last day. */
	public static long getDayOfMonth(long date, int dayOfMonth) {
		Calendar c = cal(truncateDate(date));
		// Moving to day 1 first makes getActualMaximum report the length of date's month; the
		// clamp then turns a request for 31 into 30 in a 30-day month, and 0 or a negative request
		// into 1.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(dayOfMonth, c.getActualMaximum(Calendar.DAY_OF_MONTH))));
		return c.getTimeInMillis();
	}

	/** Local midnight of dayOfMonth in month (0 = January) of date's year, clamped to the month. */
	public static long getDayMonthOfYear(long date, int dayOfMonth, int month) {
		Calendar c = cal(truncateDate(date));
		// Day 1 is set before the month so that a source day of 31 cannot overflow past the target
		// month; the clamp then uses the target's length, so 29 requested in a 28-day February
		// gives 28.
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(dayOfMonth, c.getActualMaximum(Calendar.DAY_OF_MONTH))));
		return c.getTimeInMillis();
	}

	/** The seven day values of date's week, starting on getFirstWeekday(). */
	public static long[] getDaysOfWeek(long date) {
		// Walks back at most six days to the first weekday, then steps forward with addDays so
		// every entry is a midnight, even across a clock change.
		long day = truncateDate(date);
		while (!isFirstWeekDay(day)) {
			day = addDays(day, -1);
		}
		long[] days = new long[7];
		for (int i = 0; i < 7; i++) {
			days[i] = day;
			day = addDays(day, 1);
		}
		return days;
	}

	/** Weekday indexes (0 = Sunday) in display order, starting with the first weekday. */
	public static int[] getDaysOfWeekNames() {
		int[] names = new int[7];
		for (int i = 0; i < 7; i++) {
			// Example: with first weekday 1 (Monday) the result is 1, 2, 3, 4, 5, 6, 0.
			names[i] = (getFirstWeekday() + i) % 7;
		}
		return names;
	}

	/** First day of the week, 0 = Sunday ... 6 = Saturday. */
	public static int getFirstWeekday() {
		// Holds the value cacheSettings copied, normalised to 0..6; it is 1 until then.
		return msFirstWeekday;
	}

	public static boolean isFirstWeekDay(long date) {
		return dateToDayOfTheWeek(date) == getFirstWeekday();
	}

	public static boolean isLastWeekDay(long date) {
		// The last weekday is the day before the first: with first weekday 1 it is (1 + 6) % 7 =
		// 0, Sunday.
		return dateToDayOfTheWeek(date) == (getFirstWeekday() + 6) % 7;
	}

	public static boolean isWeekend(long date) {
		return isWeekdayWeekend(dateToDayOfTheWeek(date));
	}

	/** True for a non-working weekday (0 = Sunday); Saturday and Sunday if no day works. */
	public static boolean isWeekdayWeekend(int weekday) {
		// Indexes outside 0..6 are never weekend.
		if (weekday < 0 || weekday > 6) return false;
		// Once any day is marked as working, the marks decide; the fallback below applies only
		// when all seven marks are false.
		for (int i = 0; i < 7; i++) {
			if (msWorkdays[i]) return !msWorkdays[weekday];
		}
		return weekday == 0 || weekday == 6;
	}

	/** 0 = Sunday ... 6 = Saturday. */
	public static int dateToDayOfTheWeek(long date) {
		// Calendar.DAY_OF_WEEK runs from 1 (SUNDAY) to 7, so subtracting SUNDAY maps it to 0..6.
		return cal(date).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	public static int dateToDayOfTheMonth(long date) {
		return cal(date).get(Calendar.DAY_OF_MONTH);
	}

	public static int dateToDayOfTheYear(long date) {
		return cal(date).get(Calendar.DAY_OF_YEAR);
	}

	/** 0 = January. */
	public static int dateToMonth(long date) {
		return cal(date).get(Calendar.MONTH);
	}

	public static int dateToYear(long date) {
		return cal(date).get(Calendar.YEAR);
	}

	public static int dateToHours(long date) {
		return cal(date).get(Calendar.HOUR_OF_DAY);
	}

	/** Week number; weeks start on the first weekday and week 1 holds at least 4 days (ISO for Monday). */
	public static int dateToWeekOfTheYear(long date) {
		Calendar c = cal(date);
		// setFirstDayOfWeek takes Calendar's 1..7 constants, hence the + SUNDAY on the 0-based
		// setting; with Monday first and 4 minimal days, a year that starts on a Friday puts its
		// first days in the previous year's last week.
		c.setFirstDayOfWeek(getFirstWeekday() + Calendar.SUNDAY);
		c.setMinimalDaysInFirstWeek(4);
		return c.get(Calendar.WEEK_OF_YEAR);
	}

	public static int getHoursInDay(long day) {
		long start = truncateDate(day);
		// Rounds the midnight-to-midnight span to whole hours by adding half an hour before
		// dividing: a 23-hour day gives (23 h + 0.5 h) / 1 h = 23, a normal day gives 24 and a
		// 25-hour day gives 25.
		return (int) ((addDays(start, 1) - start + 30 * 60 * 1000) / (60 * 60 * 1000));
	}

	/** UTC instant to local wall time written as UTC. */
	public static long fromGMT(long date) {
		// Adds the zone's offset at that instant, daylight saving included: with +2 h in force, an
		// instant at 10:00 UTC becomes a value that reads 12:00.
		return date + TimeZone.getDefault().getOffset(date);
	}

	/**
	 * Exact inverse of fromGMT. Where two instants give the same value (clocks set back), the
	 * earlier one is returned; a value fromGMT never gives (clocks set forward) uses the earlier offset.
	 */
	public static long toGMT(long date) {
		TimeZone tz = TimeZone.getDefault();
		// Offsets lie within -12..+14 h, so the instant lies between these two probes.
		long before = date - tz.getOffset(date - 15 * 3600000L);
		long after = date - tz.getOffset(date + 15 * 3600000L);
		// A candidate counts only if fromGMT maps it back to date exactly.
		boolean bBefore = fromGMT(before) == date, bAfter = fromGMT(after) == date;
		// Example: clocks set back from +2 h to +1 h make a wall time in the repeated hour valid
		// for both candidates, before = date - 2 h and after = date - 1 h, so before is returned.
		// When neither candidate checks out, before is returned as well.
		return bAfter && (!bBefore || after < before) ? after : before;
	}

	public static int getGMTOffset(long date) {
		return TimeZone.getDefault().getOffset(date);
	}

	public static int getGMTOffset(TimeZone tz, long date) {
		return tz.getOffset(date);
	}

	//*******************************************************************************************
	// Formatting
	//*******************************************************************************************

	private static DateFormat msTimeFormat, msShortDateFormat;
	private static SimpleDateFormat msMonthDay, msMonth, msMonthYear, msShortWeekDay, msWeekDateMonth,
		msWeekDay, msWeekDayYearShort, msWeekDayYear, msWeekdayFull;
	private static String[] msShortWeekdays, msMonths;

	/** Prepares formatters (locale, 12/24 h), display metrics and the tablet flag. */
	public static synchronized void initFormats(Context ctx) {
		// android.text.format.DateFormat follows the user's 12/24-hour and date-order settings,
		// unlike the java.text fallback in format.
		msTimeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
		msShortDateFormat = android.text.format.DateFormat.getDateFormat(ctx);
		initDateFormats();
		Context app = ctx.getApplicationContext();
		// Keeps the application's resources when there is an application context, so scaling and
		// tablet checks read the app's live display metrics and configuration.
		msResources = (app != null ? app : ctx).getResources();
	}

	private static void initDateFormats() {
		// Patterns take the default locale at the time of the call, so month and weekday names
		// follow the locale that was current when this ran.
		msMonthDay = new SimpleDateFormat("MMM d");
		msMonth = new SimpleDateFormat("MMM");
		msMonthYear = new SimpleDateFormat("MMMM yyyy");
		msShortWeekDay = new SimpleDateFormat("EEE d");
		msWeekDateMonth = new SimpleDateFormat("EEE, MMM d");
		msWeekDay = new SimpleDateFormat("EEEE, MMMM d");
		msWeekDayYearShort = new SimpleDateFormat("EEE, MMM d, yyyy");
		msWeekDayYear = new SimpleDateFormat("EEEE, MMMM d, yyyy");
		msWeekdayFull = new SimpleDateFormat("EEEE");
		// getShortWeekdays is indexed by Calendar constants (SUNDAY = 1) and getMonths by Calendar
		// months (JANUARY = 0); the name lookups below rely on this.
		DateFormatSymbols symbols = new DateFormatSymbols();
		msShortWeekdays = symbols.getShortWeekdays();
		msMonths = symbols.getMonths();
	}

	/**
	 * Synchronized because the shared DateFormat objects keep internal state and are not safe for
	 * concurrent use.
	 */
	private static synchronized String format(int which, long date) {
		// The lazy set-up lets format work before initFormats has run.
		if (msMonthDay == null) {
			initDateFormats();
		}
		if (msTimeFormat == null) {
			// The fallback uses java.text short styles in the default locale, which do not follow
			// the user's 24-hour setting.
			msTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			msShortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		}
		// The position of each formatter here is the number that the public dateTo... methods
		// pass, so this order must stay in step with them.
		DateFormat[] formats = { msTimeFormat, msShortDateFormat, msMonthDay, msMonth, msMonthYear,
			msShortWeekDay, msWeekDateMonth, msWeekDay, msWeekDayYearShort, msWeekDayYear, msWeekdayFull };
		DateFormat f = formats[which];
		// Setting the zone on every call picks up any time zone change made after the formatter
		// was built.
		f.setTimeZone(TimeZone.getDefault());
		return f.format(new Date(date));
	}

	public static String dateToHoursMinutesStr(long date) {
		return format(0, date);
	}

	public static String dateToShortStr(long date) {
		return format(1, date);
	}

	public static String dateToMonthDayStr(long date) {
		return format(2, date);
	}

	public static String dateToMonthStr(long date) {
		return format(3, date);
	}

	public static String dateToMonthYearStr(long date) {
		return format(4, date);
	}

	public static String dateToShortWeekDayStr(long date) {
		return format(5, date);
	}

	public static String dateToWeekDateMonth(long date) {
		return format(6, date);
	}

	public static String dateToWeekDateTimeStr(long date) {
		// Built from two separate formatting calls, joined with a comma.
		return format(6, date) + ", " + format(0, date);
	}

	public static String dateToWeekDayStr(long date) {
		return format(7, date);
	}

	public static String dateToWeekDayYearShortStr(long date) {
		return format(8, date);
	}

	public static String dateToWeekDayYearStr(long date) {
		return format(9, date);
	}

	public static String dateToWeekdayFullString(long date) {
		return format(10, date);
	}

	/** Abbreviated weekday name, 0 = Sunday. */
	public static synchronized String dayOfTheWeekToStr(int weekday) {
		if (msShortWeekdays == null) initDateFormats();
		// Normalises any int to 0..6 (-1 gives 6, Saturday; 8 gives 1), then shifts by SUNDAY
		// because the symbol array is indexed by Calendar constants.
		return msShortWeekdays[Calendar.SUNDAY + ((weekday % 7) + 7) % 7];
	}

	/** Month name, 0 = January. */
	public static synchronized String intToMonthStr(Context ctx, int month) {
		if (msMonths == null) initDateFormats();
		// Wraps any int into 0..11: 12 gives 0 (January) and -1 gives 11. ctx is not used.
		return msMonths[((month % 12) + 12) % 12];
	}

	/** Ordinal text ("1st", "2nd", ...) from the format_number_ordinal_* templates (%d). */
	public static String intToNumberStr(Context ctx, int number) {
		// Example: 11, 12, 13 and 111 keep the "more" form; 1, 21 and 101 take _1; 22 takes _2; 3
		// and 43 take _3. Negative numbers leave negative remainders, so they fall to "more".
		int res = R.string.format_number_ordinal_more;
		if (number % 100 < 11 || number % 100 > 13) {
			switch (number % 10) {
				case 1: res = R.string.format_number_ordinal_1; break;
				case 2: res = R.string.format_number_ordinal_2; break;
				case 3: res = R.string.format_number_ordinal_3; break;
			}
		}
		// The template receives number as its %d argument.
		return ctx.getString(res, number);
	}

	/** Header label built like ScreenHeader's own labels. */
	public static String formatHeaderDate(long day, boolean showDay, boolean showMonth, boolean showYear,
			boolean showDayNumber, boolean showWeekNumber) {
		// Parts are added in this order: the weekday text, then the year (or month and year), in
		// parentheses when something precedes it, then the day of the year and/or the week number
		// in parentheses.
		String label = "";
		if (showDay) {
			label += dateToWeekDayStr(day);
		}
		if (showYear) {
			String year = showMonth ? dateToMonthYearStr(day) : ("" + dateToYear(day));
			// With no weekday text before it, the year stands alone without parentheses.
			label += label.length() != 0 ? " (" + year + ")" : year;
		}
		if (showDayNumber) {
			// With both flags set this appends " (N wM)", where N is the day of the year and M the
			// week number.
			label += " (" + dateToDayOfTheYear(day) + (showWeekNumber ? (" w" + dateToWeekOfTheYear(day)) : "") + ")";
		} else if (showWeekNumber) {
			label += " (w" + dateToWeekOfTheYear(day) + ")";
		}
		return label;
	}

	private static void appendUnit(Context ctx, StringBuilder sb, long count, int one, int many) {
		// Zero counts are left out and a space separates the units; a count of 1 picks the
		// singular resource.
		if (count == 0) return;
		if (sb.length() != 0) sb.append(' ');
		sb.append(count).append(' ').append(ctx.getString(count == 1 ? one : many));
	}

	/** Duration as text, e.g. "1 hour 30 minutes"; withSeconds adds the seconds. */
	public static String formatInterval(Context ctx, long millis, boolean withSeconds) {
		// The sign is dropped, so -90 minutes reads the same as 90 minutes.
		long secs = Math.abs(millis) / 1000;
		StringBuilder sb = new StringBuilder();
		// Each unit keeps only its remainder below the next larger unit: 5,400,000 ms is 5,400 s,
		// which gives 0 weeks, 0 days, 1 hour and 30 minutes.
		appendUnit(ctx, sb, secs / (7 * 24 * 3600), R.string.label_week, R.string.label_weeks);
		appendUnit(ctx, sb, secs / (24 * 3600) % 7, R.string.label_day, R.string.label_days);
		appendUnit(ctx, sb, secs / 3600 % 24, R.string.label_hour, R.string.label_hours);
		appendUnit(ctx, sb, secs / 60 % 60, R.string.label_minute, R.string.label_minutes);
		if (withSeconds) {
			appendUnit(ctx, sb, secs % 60, R.string.label_second, R.string.label_seconds);
		}
		// An empty builder means every unit was zero, for example 40 s without seconds; the text
		// then reads 0 minutes, or 0 seconds.
		if (sb.length() == 0) {
			sb.append("0 ").append(ctx.getString(withSeconds ? R.string.label_seconds : R.string.label_minutes));
		}
		return sb.toString();
	}

	/** Number of calendar days between the days of date and now, as text. */
	public static String formatIntervalDays(Context ctx, long date, long now) {
		// Rounding absorbs days of 23 or 25 hours: six days across a clocks-forward night are 143
		// h, and 143 / 24 = 5.96 rounds to 6.
		long days = Math.abs(Math.round((truncateDate(date) - truncateDate(now)) / (double) DAY));
		return days + " " + ctx.getString(days == 1 ? R.string.label_day : R.string.label_days);
	}

	//*******************************************************************************************
	// Strings
	//*******************************************************************************************

	public static int strToInt(String s) {
		// Surrounding spaces are ignored; null, empty or non-numeric text and values out of int
		// range all raise an exception, which is caught and gives 0.
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long strToLong(String s) {
		return strToLong(s, 0);
	}

	/**
	 * Follows the same rules as strToInt, with the fallback value chosen by the caller.
	 */
	public static long strToLong(String s, long defaultValue) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static float strToFloat(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** True for "1" or "true" (any case). */
	public static boolean strToBoolean(String s) {
		// Anything else, including null, "yes" or "2", is false.
		return s != null && (s.trim().equals("1") || s.trim().equalsIgnoreCase("true"));
	}

	public static String booleanToStr(boolean value) {
		return value ? "1" : "0";
	}

	public static String strAssemble(String separator, Vector<String> items) {
		// A null vector joins to the empty string.
		return strAssemble(separator, items == null ? new String[0] : items.toArray(new String[items.size()]));
	}

	public static String strAssemble(String separator, String[] items) {
		StringBuilder sb = new StringBuilder();
		// The separator goes only between items, so a single item gets none; a null item appends
		// as "null".
		for (int i = 0; items != null && i < items.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/** Splits s at every separator; tokens are trimmed. Null gives an empty vector. */
	public static Vector<String> strManualExplode(char separator, String s) {
		Vector<String> v = new Vector<String>();
		if (s == null) return v;
		int start = 0, pos;
		// Every separator ends a token, so "a,,b" gives a, an empty token and b; a trailing
		// separator leaves a final empty token, and "" gives one empty token.
		while ((pos = s.indexOf(separator, start)) >= 0) {
			v.add(s.substring(start, pos).trim());
			start = pos + 1;
		}
		v.add(s.substring(start).trim());
		return v;
	}

	public static String strManualReplace(String s, String find, String replacement) {
		// An empty find returns s unchanged, since it would match at every position.
		if (s == null || find == null || find.length() == 0) return s;
		StringBuilder sb = new StringBuilder();
		int start = 0, pos;
		// Matches are taken from left to right without overlap: replacing "aa" in "aaa" makes one
		// replacement and keeps the last a.
		while ((pos = s.indexOf(find, start)) >= 0) {
			sb.append(s, start, pos).append(replacement);
			start = pos + find.length();
		}
		return sb.append(s.substring(start)).toString();
	}

	public static String strNull(String s) {
		return s == null ? "" : s;
	}

	public static String capitalize(String s) {
		if (s == null || s.length() == 0) return s;
		// Only the first character changes, using the default locale's upper case.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	public static boolean contains(String[] array, String value) {
		for (int i = 0; array != null && i < array.length; i++) {
			// A null entry matches a null value; other entries are compared with equals.
			if (array[i] == null ? value == null : array[i].equals(value)) return true;
		}
		return false;
	}

	/** Case-insensitive "text contains query"; false for null text. */
	public static boolean findIn(String text, String query) {
		if (text == null || query == null) return false;
		// Both sides are lower-cased in the default locale before the substring test, so an empty
		// query matches any non-null text.
		return text.toLowerCase().contains(query.toLowerCase());
	}

	public static Vector<String> asVector(String[] array) {
		Vector<String> v = new Vector<String>();
		for (int i = 0; array != null && i < array.length; i++) {
			v.add(array[i]);
		}
		return v;
	}

	/** MD5 of the UTF-8 bytes as 32 lower-case hex digits. */
	public static String getMD5Digest(String s) {
		try {
			// Null is hashed as the empty string. Each byte is masked to 0..255 so that %02x
			// prints two hex digits rather than a sign-extended value.
			byte[] digest = MessageDigest.getInstance("MD5").digest(strNull(s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			// On failure the empty string is returned after logging.
			logException(e);
			return "";
		}
	}

	public static String formatPhoneForDialing(String number) {
		// Null becomes empty; separators such as spaces and dashes are removed, and the characters
		// a dialer uses are kept.
		return PhoneNumberUtils.stripSeparators(strNull(number));
	}

	/** Readable name of an account type, e.g. "com.google" gives "Google". */
	public static String formatAccountType(String accountType) {
		if (accountType == null) return "";
		if (accountType.equals("com.google")) return "Google";
		// These are substring checks, so any type that contains either text is shown as Exchange.
		if (accountType.contains("exchange") || accountType.contains("eas")) return "Exchange";
		// Otherwise the part after the last dot is capitalised, so "a.b.sync" gives "Sync"; a type
		// with no dot is used whole, because lastIndexOf gives -1 and the substring starts at 0.
		return capitalize(accountType.substring(accountType.lastIndexOf('.') + 1));
	}

	public static String tag(String text, String tag) {
		return "<" + tag + ">" + text + "</" + tag + ">";
	}

	public static String tag(String text, String tag, String attributes) {
		return "<" + tag + " " + attributes + ">" + text + "</" + tag + ">";
	}

	public static void tag(StringBuilder sb, String tag) {
		// Wraps the builder's current content in place.
		sb.insert(0, "<" + tag + ">").append("</" + tag + ">");
	}

	// The size factor in percent is carried in the tag name, read back by ExtraTagsHandler.
	private static final String FONT_SIZE_TAG = "fontsize";

	public static String tagFontSize(String text, float multiplier) {
		// Example: multiplier 1.5 gives the tag fontsize150, which ExtraTagsHandler reads back as
		// 150 / 100 = 1.5.
		return tag(text, FONT_SIZE_TAG + Math.round(multiplier * 100));
	}

	public static void tagFontSize(StringBuilder sb, float multiplier) {
		tag(sb, FONT_SIZE_TAG + Math.round(multiplier * 100));
	}

	//*******************************************************************************************
	// Colours
	//*******************************************************************************************

	public static boolean isDarkColor(int color) {
		// Takes a weighted sum of the channels, with green counting most and blue least, and
		// compares it with 128 times the weight total of 1000, so a colour is dark when its
		// brightness falls below the middle of 0..255.
		return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
	}

	/** Opaque white on dark colours, opaque black on light ones. */
	public static int getContrastColor(int color) {
		return isDarkColor(color) ? Color.WHITE : Color.BLACK;
	}

	public static int getDarkerColor(int color) {
		// Each channel drops to 80% with integer division (200 becomes 160), and alpha is kept.
		return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
	}

	public static int getLighterColor(int color) {
		return Color.argb(Color.alpha(color), lighter(Color.red(color)), lighter(Color.green(color)), lighter(Color.blue(color)));
	}

	private static int lighter(int c) {
		// Moves a channel 30% of the way toward 255: 100 becomes 100 + 155 * 3 / 10 = 146, and 255
		// stays 255.
		return c + (255 - c) * 3 / 10;
	}

	/** "#RRGGBB". */
	public static String htmlColor(int color) {
		return WdsUtils.colorToHexString(color);
	}

	public static String intToHexColor(int color, int digits) {
		// The mask keeps 4 bits per digit: 6 digits keep RGB, so 0xFF336699 prints 336699, while 8
		// or more keep all 32 bits even though color sign-extends into the long.
		long mask = digits >= 8 ? 0xFFFFFFFFL : (1L << (4 * digits)) - 1;
		return String.format("%0" + digits + "X", color & mask);
	}

	//*******************************************************************************************
	// Scaling and views
	//*******************************************************************************************

	// The application's resources once initFormats ran, read live; the system's before that.
	private static Resources msResources;

	private static Resources resources() {
		// Before initFormats runs, the system resources supply system display metrics rather than
		// the app's own.
		return msResources != null ? msResources : Resources.getSystem();
	}

	private static float density() {
		DisplayMetrics dm = resources().getDisplayMetrics();
		// A non-positive density falls back to 1, so scaling never multiplies by zero and
		// unScaleFloat never divides by it.
		return dm.density > 0 ? dm.density : 1;
	}

	public static int scale(int dp) {
		// Rounds to the nearest pixel: at density 1.5, 10 dp gives 15 px, and 3 dp gives 4.5,
		// which rounds to 5.
		return Math.round(dp * density());
	}

	public static int scale(float dp) {
		return Math.round(dp * density());
	}

	public static float scaleFloat(float dp) {
		return dp * density();
	}

	public static float unScaleFloat(float px) {
		// Inverse of scaleFloat: 15 px at density 1.5 gives 10.
		return px / density();
	}

	/** Splits total into parts integers that sum to total. */
	public static int[] getSizeArray(int total, int parts) {
		// Zero or negative parts give an empty array, so the loop never divides by zero.
		int[] sizes = new int[Math.max(parts, 0)];
		for (int i = 0; i < sizes.length; i++) {
			// Each size is the difference between two floored positions, so the sizes add up to
			// total exactly: 10 in 3 parts gives 3, 3 and 4.
			sizes[i] = total * (i + 1) / parts - total * i / parts;
		}
		return sizes;
	}

	public static View getSeparatorView(Context ctx) {
		return getWideSeparatorView(ctx, 1);
	}

	public static View getWideSeparatorView(Context ctx, int heightPx) {
		View v = new View(ctx);
		v.setBackgroundColor(Color.GRAY);
		// The separator fills the parent's width and is heightPx tall.
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, heightPx));
		v.setMinimumHeight(heightPx);
		return v;
	}

	public static TextView getTextLabel(Context ctx, int stringResId) {
		TextView label = new TextView(ctx);
		if (stringResId != 0) {
			label.setText(stringResId);
		}
		// The horizontal side follows the layout direction, and the text is centred vertically.
		label.setGravity(getAlignment(ctx) | Gravity.CENTER_VERTICAL);
		return label;
	}

	public static TextView getTextLabel(Context ctx, int stringResId, float textSizeFactor) {
		TextView label = getTextLabel(ctx, stringResId);
		// getTextSize is in pixels while setTextSize takes scaled units, so the multiplied pixel
		// size is divided by the density before it is set.
		label.setTextSize(unScaleFloat(label.getTextSize() * textSizeFactor));
		return label;
	}

	public static View getPlaceholder(Context ctx, int widthPx, int heightPx) {
		View v = new View(ctx);
		v.setLayoutParams(new ViewGroup.LayoutParams(widthPx, heightPx));
		v.setMinimumWidth(widthPx);
		v.setMinimumHeight(heightPx);
		return v;
	}

	/** Gravity.RIGHT for right-to-left layouts, else Gravity.LEFT. */
	public static int getAlignment(Context ctx) {
		// Layout direction exists only from API 17, so older systems always get LEFT.
		if (Build.VERSION.SDK_INT >= 17
				&& ctx.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			return Gravity.RIGHT;
		}
		return Gravity.LEFT;
	}

	public static int getAdvance(Paint paint, String text) {
		// Rounded up so the text gets at least its measured width; null measures as empty.
		return (int) Math.ceil(paint.measureText(strNull(text)));
	}

	public static int getHeight(Paint paint, String text) {
		Rect bounds = new Rect();
		String s = strNull(text);
		paint.getTextBounds(s, 0, s.length(), bounds);
		// Height of the glyphs actually present (their ink bounds), not of the font's full line.
		return bounds.height();
	}

	public static Bitmap getResizedBitmap(Bitmap source, int width, int height) {
		// Sizes are raised to at least 1 because createScaledBitmap rejects zero or negative
		// sizes.
		return Bitmap.createScaledBitmap(source, Math.max(width, 1), Math.max(height, 1), true);
	}

	public static Bitmap getResizedBitmap(Context ctx, int drawableResId, int width, int height) {
		return getResizedBitmap(BitmapFactory.decodeResource(ctx.getResources(), drawableResId), width, height);
	}

	/** The drawable resource at its display size, with bounds set. */
	public static BitmapDrawable getScaledIcon(Context ctx, int drawableResId) {
		BitmapDrawable d = new BitmapDrawable(ctx.getResources(),
			BitmapFactory.decodeResource(ctx.getResources(), drawableResId));
		// Bounds are set to the intrinsic size, which BitmapDrawable derives from the density of
		// the resources; a drawable with empty bounds draws nothing.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}

	public static boolean isPortrait(Context ctx) {
		// Every orientation other than landscape, square or undefined included, counts as
		// portrait.
		return ctx.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	//*******************************************************************************************
	// Device and version checks
	//*******************************************************************************************

	/** Large-screen hardware, from the screen configuration. */
	public static boolean isTabletHardware() {
		Configuration conf = resources().getConfiguration();
		// Extra-large screens count, and from API 13 so does a smallest width of 600 dp or more;
		// smallestScreenWidthDp is read only behind that check.
		return (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE
			|| (isAPI(13) && conf.smallestScreenWidthDp >= 600);
	}

	public static boolean isKindle() {
		return "Amazon".equals(Build.MANUFACTURER);
	}

	public static boolean isFroyo() {
		return isAPI(8);
	}

	public static boolean isHoneycomb() {
		return isAPI(11);
	}

	public static boolean isIceCream() {
		return isAPI(14);
	}

	public static boolean isAPI(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public static boolean isAppInstalled(Context ctx, String packageName) {
		try {
			// The lookup throws when no package has this name; flags 0 ask for no extra data.
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getCalendarContentProvider() {
		// From API 8 the calendar provider is reached under this authority, and earlier systems
		// use the short one.
		return isFroyo() ? "com.android.calendar" : "calendar";
	}

	//*******************************************************************************************
	// Cached settings
	//*******************************************************************************************

	private static Boolean msTabletSetting = null;
	/**
	 * Defaults that hold until cacheSettings first runs: Monday as first weekday, Monday to Friday
	 * as working days and all calendars visible.
	 */
	private static boolean msLog = false;
	private static int msFirstWeekday = 1;
	private static boolean[] msWorkdays = { false, true, true, true, true, true, false };
	private static String msVisibleCalendars = "";
	private static boolean msAllCalendarsVisible = true;
	/**
	 * Null until cacheSettings runs, so that the getter can fall back to isKindle.
	 */
	private static Boolean msContactShowUngrouped = null;
	private static int msPrivacyDefault = 0, msPrivacyDefaultNonWorking = 0;
	private static boolean msPrivacyFilterActive = false;
	private static boolean msEventCategoryColorText = false, msTaskCategoryColorText = false;
	private static boolean msEventColorCalendar = true, msShowYears = true, msIncludeTasksInProgress = true;
	private static int msDefaultDuration = 30;
	private static boolean msTaskStartDateDefault = true, msTaskEndDateDefault = true, msTaskTimeDefault = false;
	/**
	 * Default task start and end times, as milliseconds after midnight: 8:00 and 17:00.
	 */
	private static long msTaskStartTime = 8 * 60 * 60 * 1000, msTaskEndTime = 17 * 60 * 60 * 1000;
	private static int msColorPICalendar = 0;

	private static String str(AppPreferences prefs, String key, String def) {
		// Null and empty text both give def.
		String s = prefs.getString(key);
		return s == null || s.length() == 0 ? def : s;
	}

	/** Copies the settings that the argument-less getters return. */
	public static synchronized void cacheSettings(AppPreferences prefs) {
		// Stored boxed, so from now on isTabletSetting returns this choice instead of the hardware
		// check.
		msTabletSetting = prefs.getBoolean(AppPreferences.COMMON_USE_TABLET);
		msLog = prefs.getBoolean(AppPreferences.COMMON_LOG);
		// Wrapped into 0..6 so that any stored number is a valid weekday: "8" gives 1, "-1" gives
		// 6 and an empty value gives 1.
		msFirstWeekday = ((strToInt(str(prefs, AppPreferences.CALENDAR_FIRST_WEEKDAY, "1")) % 7) + 7) % 7;
		String[] workKeys = { AppPreferences.CALENDAR_WORKDAY_SUNDAY, AppPreferences.CALENDAR_WORKDAY_MONDAY,
			AppPreferences.CALENDAR_WORKDAY_TUESDAY, AppPreferences.CALENDAR_WORKDAY_WEDNESDAY,
			AppPreferences.CALENDAR_WORKDAY_THURSDAY, AppPreferences.CALENDAR_WORKDAY_FRIDAY,
			AppPreferences.CALENDAR_WORKDAY_SATURDAY };
		for (int i = 0; i < 7; i++) {
			// workKeys runs from Sunday, matching weekday index 0 = Sunday.
			msWorkdays[i] = prefs.getBoolean(workKeys[i]);
		}
		long[] visible = prefs.getCalendarIds(true);
		String[] ids = new String[visible.length];
		for (int i = 0; i < visible.length; i++) {
			// Ids are stored as absolute values and joined with commas; an empty list gives the
			// empty string, which anyAndroidCalendarsVisible reads as none visible.
			ids[i] = "" + Math.abs(visible[i]);
		}
		msVisibleCalendars = strAssemble(",", ids);
		// All calendars count as visible when the visible list is as long as the full list; only
		// the two counts are compared.
		msAllCalendarsVisible = visible.length == prefs.getCalendarIds(false).length;
		msContactShowUngrouped = prefs.getBoolean(AppPreferences.CONTACT_SHOW_UNGROUPED);
		msPrivacyDefault = strToInt(prefs.getString(AppPreferences.PRIVACY_DEFAULT));
		msPrivacyDefaultNonWorking = strToInt(prefs.getString(AppPreferences.PRIVACY_DEFAULT_NON_WORKING));
		// Filtering is active as soon as any one of the three privacy classes is hidden.
		msPrivacyFilterActive = !prefs.getBoolean(AppPreferences.PRIVACY_SHOW_PERSONAL)
			|| !prefs.getBoolean(AppPreferences.PRIVACY_SHOW_PRIVATE)
			|| !prefs.getBoolean(AppPreferences.PRIVACY_SHOW_CONFIDENTIAL);
		msEventCategoryColorText = AppPreferences.EVENT_CATEGORY_COLOR_TEXT.equals(prefs.getString(AppPreferences.EVENT_CATEGORY_COLOR));
		msTaskCategoryColorText = AppPreferences.TASK_CATEGORY_COLOR_TEXT.equals(prefs.getString(AppPreferences.TASK_CATEGORY_COLOR));
		// An unset colour mode counts as calendar colour, because str supplies
		// EVENT_COLOR_CALENDAR as the default.
		msEventColorCalendar = AppPreferences.EVENT_COLOR_CALENDAR.equals(str(prefs, AppPreferences.EVENT_PI_COLOR, AppPreferences.EVENT_COLOR_CALENDAR));
		msShowYears = prefs.getBoolean(AppPreferences.EVENT_SHOW_YEARS);
		msIncludeTasksInProgress = AppPreferences.TASKS_LOGIC_IN_PROGRESS.equals(
			str(prefs, AppPreferences.EVENT_SHOW_TASKS_LOGIC, AppPreferences.TASKS_LOGIC_IN_PROGRESS));
		// An unset duration gives 30, and text that is not a number gives 0.
		msDefaultDuration = strToInt(str(prefs, AppPreferences.EVENT_DURATION, "30"));
		msTaskStartDateDefault = prefs.getBoolean(AppPreferences.TASK_START_DATE);
		msTaskEndDateDefault = prefs.getBoolean(AppPreferences.TASK_END_DATE);
		msTaskStartTime = prefs.getLong(AppPreferences.TASK_START_TIME);
		msTaskEndTime = prefs.getLong(AppPreferences.TASK_END_TIME);
		String showTime = str(prefs, AppPreferences.TASK_SHOW_TIME_V2, AppPreferences.TASK_SHOW_TIME_OPTIONAL_OFF);
		// Tasks get a time by default in the ALWAYS and OPTIONAL_ON modes; an unset mode counts as
		// OPTIONAL_OFF.
		msTaskTimeDefault = AppPreferences.TASK_SHOW_TIME_ALWAYS.equals(showTime)
			|| AppPreferences.TASK_SHOW_TIME_OPTIONAL_ON.equals(showTime);
		msColorPICalendar = prefs.getInt(AppPreferences.COLOR_CALENDAR_PI);
	}

	public static boolean isTabletSetting() {
		// Before cacheSettings runs, the hardware check decides.
		return msTabletSetting != null ? msTabletSetting.booleanValue() : isTabletHardware();
	}

	public static String getVisibleCalendars() {
		return msVisibleCalendars;
	}

	public static boolean anyAndroidCalendarsVisible() {
		return msVisibleCalendars.length() > 0;
	}

	public static boolean allAndroidCalendarsVisible() {
		return msAllCalendarsVisible;
	}

	public static boolean getContactShowUngrouped() {
		return msContactShowUngrouped != null ? msContactShowUngrouped.booleanValue() : isKindle();
	}

	public static int getPrivacyDefault() {
		return msPrivacyDefault;
	}

	public static int getPrivacyDefaultNonWorking() {
		return msPrivacyDefaultNonWorking;
	}

	public static boolean privacyFilterActive() {
		return msPrivacyFilterActive;
	}

	public static boolean isEventCategoryColorText() {
		return msEventCategoryColorText;
	}

	public static boolean isTaskCategoryColorText() {
		return msTaskCategoryColorText;
	}

	public static boolean isEventColorCalendar() {
		return msEventColorCalendar;
	}

	public static boolean showYears() {
		return msShowYears;
	}

	public static boolean includeTasksInProgress() {
		return msIncludeTasksInProgress;
	}

	public static int getDefaultDuration() {
		return msDefaultDuration;
	}

	public static boolean getTaskStartDateDefault() {
		return msTaskStartDateDefault;
	}

	public static boolean getTaskEndDateDefault() {
		return msTaskEndDateDefault;
	}

	public static long getTaskStartTime() {
		return msTaskStartTime;
	}

	public static long getTaskEndTime() {
		return msTaskEndTime;
	}

	public static boolean getTaskTimeDefault() {
		return msTaskTimeDefault;
	}

	public static int getColorPICalendar() {
		return msColorPICalendar;
	}

	/** Start of working hours on date's weekday, in minutes after midnight. */
	public static int getWorkHoursStart(AppPreferences prefs, long date) {
		// The stored value is in milliseconds after midnight, so 8 h (28,800,000 ms) gives 480.
		return (int) (prefs.getWorkHoursStart(date) / 60000);
	}

	/** End of working hours on date's weekday, in minutes after midnight. */
	public static int getWorkHoursEnd(AppPreferences prefs, long date) {
		return (int) (prefs.getWorkHoursEnd(date) / 60000);
	}

	/** Today, weekend or workday colour, in that order of precedence (as ScreenHeader). */
	public static int getDateColor(long date, AppPreferences prefs) {
		// date is compared exactly with today's midnight, so it must be a day value; any other
		// instant today gets the weekend or workday colour.
		if (date == getToday()) {
			return prefs.getInt(AppPreferences.COLOR_TODAY);
		}
		return prefs.getInt(isWeekend(date) ? AppPreferences.COLOR_WEEKEND : AppPreferences.COLOR_WORKDAY);
	}

	//*******************************************************************************************
	// Logging
	//*******************************************************************************************

	public static boolean log() {
		return msLog;
	}

	public static void logException(Exception e) {
		try {
			// Any Throwable from logging is swallowed, so a failing log call cannot replace the
			// exception being reported.
			Log.e(TAG, "Exception", e);
		} catch (Throwable t) {
			// Logging must never throw.
		}
	}

	/** Writes this process's log to log.txt in the app's folder on the SD card. */
	public static void exportLog(Context ctx) {
		try {
			// Without an SD card nothing is written.
			if (!MainDbDirect.sdCardAvailable()) return;
			File folder = new File(MainDbDirect.DB_FILE_FOLDER);
			folder.mkdirs();
			// logcat -d dumps the buffered log and then exits, so reading ends with its output; -v
			// time adds a timestamp to each line.
			Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			FileWriter out = null;
			try {
				// Overwrites any earlier log.txt.
				out = new FileWriter(new File(folder, "log.txt"));
				String line;
				while ((line = in.readLine()) != null) {
					out.write(line + "\n");
				}
			} finally {
				// The nested finally blocks close the reader and destroy the process even when
				// closing the writer throws.
				try {
					if (out != null) out.close();
				} finally {
					in.close();
					p.destroy();
				}
			}
		} catch (Exception e) {
			logException(e);
		}
	}

	//*******************************************************************************************
	// Misc
	//*******************************************************************************************

	/** Stable in-place insertion sort; needs no consistent comparator. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void insertionSort(Vector vector, Comparator comparator) {
		// Each element is lifted out, and larger predecessors shift one place to the right until
		// its slot is found. Example: 3,1,2 becomes 1,3,2 and then 1,2,3.
		for (int i = 1; i < vector.size(); i++) {
			Object item = vector.elementAt(i);
			int j = i - 1;
			// The test is strictly greater, so an equal neighbour stops the shift and tied
			// elements keep their order.
			while (j >= 0 && comparator.compare(vector.elementAt(j), item) > 0) {
				vector.setElementAt(vector.elementAt(j), j + 1);
				j--;
			}
			vector.setElementAt(item, j + 1);
		}
	}

	/** Null-safe equality; null equals "". */
	public static boolean equals(String a, String b) {
		// Null and the empty string count as equal.
		return strNull(a).equals(strNull(b));
	}

	/** Deep equality of two bundles; nested bundles are compared the same way. */
	public static boolean isEqual(Bundle a, Bundle b) {
		// Two nulls are equal; a single null is not.
		if (a == null || b == null) return a == b;
		Set<String> keys = a.keySet();
		// Differing key sets fail at once, so every key checked below exists in both bundles.
		if (!keys.equals(b.keySet())) return false;
		for (String key : keys) {
			Object va = a.get(key), vb = b.get(key);
			if (va instanceof Bundle && vb instanceof Bundle) {
				if (!isEqual((Bundle) va, (Bundle) vb)) return false;
			} else if (va == null ? vb != null : !va.equals(vb)) {
				return false;
			}
		}
		return true;
	}

	/** Bytes as comma-separated decimal numbers, read back by stringToByteArray. */
	public static String arrayToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; bytes != null && i < bytes.length; i++) {
			if (i > 0) sb.append(',');
			// Bytes are signed, so {-1, 16} gives "-1,16".
			sb.append(bytes[i]);
		}
		return sb.toString();
	}

	public static byte[] stringToByteArray(String s) {
		// Null and empty text give no bytes.
		if (s == null || s.length() == 0) return new byte[0];
		Vector<String> parts = strManualExplode(',', s);
		byte[] bytes = new byte[parts.size()];
		for (int i = 0; i < bytes.length; i++) {
			// Tokens are parsed as ints and then cast, so an unparsable token gives 0 and 300
			// wraps to 44.
			bytes[i] = (byte) strToInt(parts.elementAt(i));
		}
		return bytes;
	}

	//*******************************************************************************************
	// Nested types
	//*******************************************************************************************

	/** A Runnable carrying one value set by whoever triggers it. */
	public static abstract class CookieRunnable implements Runnable {
		private Object mCookie;

		/**
		 * Returns this, so the cookie can be set inline where the runnable is handed over.
		 */
		public CookieRunnable setCookie(Object cookie) {
			mCookie = cookie;
			return this;
		}

		public Object getCookie() {
			return mCookie;
		}
	}

	/** A run() that may throw. */
	public interface ThrowableRunnable {
		void run() throws Exception;
	}

	/** Mutable int, used as an in/out offset. */
	public static class IntegerArg {
		private int mValue;

		public IntegerArg(int initialValue) {
			mValue = initialValue;
		}

		public int getValue() {
			return mValue;
		}

		public void inc() {
			mValue++;
		}
	}

	/** An id with its display value. */
	public static class ModelIdValue {
		private final long mId;
		private final String mValue;

		public ModelIdValue(long id, String value) {
			mId = id;
			mValue = value;
		}

		public long getId() {
			return mId;
		}

		public String getValue() {
			return mValue;
		}
	}

	public static class ByteSwapper {
		public static short swap(short value) {
			// Reverses the two bytes: 0x1234 becomes 0x3412.
			return Short.reverseBytes(value);
		}
	}

	/**
	 * Handles the tags Html ignores: "ssmall" (a very small line), the tags of tagFontSize and the
	 * custom tags given at construction, whose marks are replaced by the matching spans.
	 */
	public static class ExtraTagsHandler implements Html.TagHandler {
		/**
		 * Parallel arrays: index i pairs a custom tag name with the mark placed when the tag opens
		 * and the span applied when it closes.
		 */
		private final String[] mTags;
		private final Object[] mMarks;
		private final Object[] mSpans;

		public ExtraTagsHandler() {
			this(new String[0], new Object[0], new Object[0]);
		}

		public ExtraTagsHandler(String[] tags, Object[] marks, Object[] spans) {
			mTags = tags;
			mMarks = marks;
			mSpans = spans;
		}

		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			Object mark = null, span = null;
			// Built-in tags are matched in lower case, while custom tags below are matched
			// ignoring case.
			String name = tag.toLowerCase();
			if (name.equals("ssmall") || name.startsWith(FONT_SIZE_TAG)) {
				if (opening) {
					// Each opening of a built-in tag gets its own mark object, which carries the
					// tag name.
					mark = new BuiltInMark(name);
				} else {
					// The innermost open mark of this tag is the one this tag closes.
					BuiltInMark[] marks = output.getSpans(0, output.length(), BuiltInMark.class);
					for (int i = marks.length - 1; i >= 0 && mark == null; i--) {
						if (marks[i].mTag.equals(name)) mark = marks[i];
					}
					// ssmall shrinks the text to 0.3 of its size; fontsizeN uses N / 100, and a
					// non-numeric N gives 0.
					span = new RelativeSizeSpan(name.equals("ssmall") ? 0.3f
						: strToInt(name.substring(FONT_SIZE_TAG.length())) / 100.0f);
				}
			} else {
				for (int i = 0; i < mTags.length; i++) {
					if (mTags[i].equalsIgnoreCase(tag)) {
						// Custom tags reuse the single mark and span objects given for them at
						// construction.
						mark = mMarks[i];
						span = mSpans[i];
						break;
					}
				}
			}
			// Unknown tags, and closing built-in tags that have no open mark, are ignored.
			if (mark == null) return;
			int end = output.length();
			if (opening) {
				// A zero-width mark at the current end records where the tagged text starts;
				// SPAN_MARK_MARK keeps it at that position while text is appended after it.
				output.setSpan(mark, end, end, Spannable.SPAN_MARK_MARK);
			} else {
				// The start is read before the mark is removed; an empty range or a missing span
				// leaves the text unstyled.
				int start = output.getSpanStart(mark);
				output.removeSpan(mark);
				if (start >= 0 && start < end && span != null) {
					// EXCLUSIVE_EXCLUSIVE keeps text appended later from joining the span.
					output.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		/**
		 * Being private, this type lets getSpans find only the marks that this handler placed.
		 */
		private static class BuiltInMark {
			final String mTag;

			BuiltInMark(String tag) {
				mTag = tag;
			}
		}
	}

	/**
	 * Newsletter sign-up: sends the entered address to the service whose URL is the
	 * NEWSLETTER_URL setting (DEFAULT_NEWSLETTER_URL when unset).
	 */
	public static class SignupDialog extends Dialog implements View.OnClickListener {
		public static final String NEWSLETTER_URL = "NewsletterUrl";
		public static final String DEFAULT_NEWSLETTER_URL = "http://newsletter.invalid/subscribe";

		public SignupDialog(Context ctx) {
			super(ctx);
			setTitle(R.string.mc_dialog_title);
			setContentView(R.layout.mc_dialog);
			findViewById(R.id.SubscribeButton).setOnClickListener(this);
			findViewById(R.id.CancelButton).setOnClickListener(this);
		}

		public void onClick(View v) {
			// The dialog closes on either button; only Subscribe with a non-empty address goes on
			// to send a request.
			dismiss();
			if (v.getId() != R.id.SubscribeButton) return;
			final String email = ((EditText) findViewById(R.id.EMailField)).getText().toString().trim();
			if (email.length() == 0) return;
			final Context ctx = getContext();
			final String url = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
				.getString(NEWSLETTER_URL, DEFAULT_NEWSLETTER_URL);
			// Indeterminate progress, shown until the request has finished.
			final ProgressDialog progress = ProgressDialog.show(ctx, ctx.getString(R.string.mc_dialog_uploading_title),
				ctx.getString(R.string.mc_dialog_uploading_desc), true);
			// Created here on the UI thread, so the runnable posted below dismisses the progress
			// dialog on that thread.
			final Handler handler = new Handler();
			new Thread() {
				@Override
				public void run() {
					// The request blocks, so it runs on this worker thread.
					subscribe(url, email);
					handler.post(new Runnable() {
						public void run() {
							try {
								progress.dismiss();
							} catch (Exception e) {
								// The window may be gone already.
							}
						}
					});
				}
			}.start();
		}

		/** POSTs email=address; returns whether the service answered 2xx. */
		static boolean subscribe(String url, String email) {
			HttpURLConnection conn = null;
			try {
				// Both timeouts are 15 s, so a silent server ends the attempt instead of holding
				// the worker thread indefinitely.
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				// The address is URL-encoded as UTF-8 into a form body, so a plus sign is sent as
				// %2B.
				out.write(("email=" + URLEncoder.encode(email, "UTF-8")).getBytes("UTF-8"));
				out.close();
				// getResponseCode completes the request if needed and waits for the status line.
				int code = conn.getResponseCode();
				return code >= 200 && code < 300;
			} catch (Exception e) {
				logException(e);
				// Any failure, a malformed URL included, is logged and counts as not subscribed.
				return false;
			} finally {
				// The connection is released on every path, whether the request succeeded or
				// failed.
				if (conn != null) conn.disconnect();
			}
		}
	}
}
