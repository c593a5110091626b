package net.ixsaza.pocketinformant.sync.wds;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelEventCache;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;

public class WdsUtils {
	private static final String VALUE_TRUE = "YES";
	private static final String VALUE_FALSE = "NO";

	public static Boolean stringToBoolean(String value) {
		// Only the exact text "YES" is true; any other value, "yes" included, is false.
		return value.equals(VALUE_TRUE);
	}

	public static String booleanToString(boolean value) {
		return value ? VALUE_TRUE : VALUE_FALSE;
	}

	// Converts a time to an ANSI date string with "Z" suffix.
	//
	// date: Date/Time
	// hasTime: true = store Time value, otherwise Time portion of Date is written as midnight
	public static String timeToString(long date, boolean hasTime) {
		SimpleDateFormat fmt;
		// Both patterns use the default time zone, and the trailing Z is literal text. Without
		// time, 2010-12-31 14:05 becomes "2010-12-31T00:00:00Z".
		if (hasTime)
			fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		else
			fmt = new SimpleDateFormat("yyyy-MM-dd'T00:00:00Z'", Locale.US);
		return fmt.format(new Date(date));
	}

	// Convert ANSI date string to milliseconds, 0 if missing or unparseable
	//
	// strDate: ANSI date string (yyyy-mm-ddThh:nn:ssZ).  The 'T' denotes time and the 'Z' denotes
	//          that the date string is in GMT.
	public static long stringToTime(String dt) {
		if (dt == null || dt.length() == 0)
			return 0;
		try {
			// Date-only or malformed strings fail to parse and yield 0, the same result as a
			// missing value.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			return fmt.parse(dt).getTime();
		}
		catch (Exception e) { }
		return 0;
	}

	// Convert a color to hex-string
	public static String colorToHexString(int color) {
		// Alpha is dropped, so 0xFF336699 gives "#336699".
		int iR = (color >> 16) & 0x000000FF;
		int iG = (color >> 8) & 0x000000FF;
		int iB = (color >> 0) & 0x000000FF;
		return String.format("#%02X%02X%02X", iR, iG, iB);
	}

	// Converts a hex string to a color
	// hex string is a 6 character string
	public static String hexStringToColor(String hex) {
		String strReturn = "";
		int iR, iG, iB;
		// Takes exactly six hex digits with no '#'. The result is the decimal text of the colour
		// with alpha forced to FF, so "336699" gives "-13408615". Any other input gives "".
		if (hex != null && hex.length() == 6) {
			try {
				iR = Integer.parseInt(hex.substring(0, 2), 16);
				iG = Integer.parseInt(hex.substring(2, 4), 16);
				iB = Integer.parseInt(hex.substring(4, 6), 16);
				strReturn += (0xFF000000 | iR << 16 | iG << 8 | iB);
			} catch (Exception e) {
			}
		}
		return strReturn;
	}

	// Get recurrence type in WDS code, given PI recur object
	public static int getRecurrenceType(ModelRecur recur) {
		// A null recurrence and types outside 0..5 both map to 0.
		if (recur == null) return 0;
		switch (recur.getType()) {
		case 0: return 4;	// daily
		case 1: return 1;	// weekly
		case 2: return 2;	// monthly on day of month
		case 3: return 10;	// monthly on nth weekday
		case 4: return 3;	// yearly on day of month
		case 5: return 11;	// yearly on nth weekday
		}
		return 0;
	}

	// Converts a recurrence to an RFC2445 rule string
	public static String toRFC2445String(ModelRecur recur)
	{
		Hashtable<String, String> values = new Hashtable<String, String>();

		// Types: 0 daily, 1 weekly, 2 monthly by day, 3 monthly by nth weekday, 4 yearly by day, 5
		// yearly by nth weekday. Any other type gets no FREQ.
		switch (recur.getType()) {
		case 0:
			// DAILY
			values.put("FREQ", "DAILY");
			break;
		case 1:
			values.put("FREQ", "WEEKLY");
			break;
		case 2:
		case 3:
			values.put("FREQ", "MONTHLY");
			break;
		case 4:
		case 5:
			values.put("FREQ", "YEARLY");
			break;
		}

		// Preferences for first day of week (0 = Sunday)
		switch (Utils.getFirstWeekday()) {
		case 0:
			values.put("WKST", "SU");
			break;
		case 1:
			values.put("WKST", "MO");
			break;
		case 2:
			values.put("WKST", "TU");
			break;
		case 3:
			values.put("WKST", "WE");
			break;
		case 4:
			values.put("WKST", "TH");
			break;
		case 5:
			values.put("WKST", "FR");
			break;
		case 6:
			values.put("WKST", "SA");
			break;				
		}

		// An end date wins over a count; when both are 0 the rule has no end.
		if (recur.getPatternDateEnd() != 0)
			values.put("UNTIL", formatDate(recur.getPatternDateEnd()));
		else if (recur.getOccurrences() != 0)
			values.put("COUNT", "" + recur.getOccurrences());

		// 1 is the RFC default, so INTERVAL is written only for other values.
		if (recur.getInterval() != 1)
			values.put("INTERVAL", "" + recur.getInterval());

		Vector<String> weekdays = new Vector<String>();
		String strPrefix = "";

		// Week instance of day of week (instance 6 means last)
		if (recur.getType() == 3 || recur.getType() == 5) {
			// Instance 6 means last and becomes -1; otherwise instance 2 with Monday gives "2MO".
			if (recur.getInstance() == 6)
				strPrefix = "-1";
			else
				strPrefix = "" + recur.getInstance();
		}

		// Day of week settings
		int iMask = recur.getDayOfWeekMask();
		// Mask bits run from 0x01 Sunday to 0x40 Saturday; days are listed Monday first and Sunday
		// last.
		if ((iMask & 0x02) != 0)
			weekdays.add(strPrefix + "MO");
		if ((iMask & 0x04) != 0)
			weekdays.add(strPrefix + "TU");
		if ((iMask & 0x08) != 0)
			weekdays.add(strPrefix + "WE");
		if ((iMask & 0x10) != 0)
			weekdays.add(strPrefix + "TH");
		if ((iMask & 0x20) != 0)
			weekdays.add(strPrefix + "FR");
		if ((iMask & 0x40) != 0)
			weekdays.add(strPrefix + "SA");
		if ((iMask & 0x01) != 0)
			weekdays.add(strPrefix + "SU");
		String weekMask = Utils.strAssemble(",", weekdays);

		// Types 0 and 4 write no BY parts.
		switch (recur.getType()) {
		case 1:
			values.put("BYDAY", weekMask);
			break;
		case 2:
			values.put("BYMONTHDAY", "" + recur.getDayOfMonth());
			break;
		case 3:
			values.put("BYDAY", weekMask);
			// With several days the prefix also goes to BYSETPOS: instance 2 with Monday and
			// Wednesday gives BYDAY=2MO,2WE;BYSETPOS=2.
			if (weekdays.size() > 1)
				values.put("BYSETPOS", strPrefix);
			break;
		case 5:
			values.put("BYDAY", weekMask);
			// Months are 0-based here and 1-based in the rule.
			values.put("BYMONTH", "" + (recur.getMonthOfYear() + 1));
			if (weekdays.size() > 1)
				values.put("BYSETPOS", strPrefix);
			break;
		}

		// Hashtable order is unspecified, so only FREQ has a fixed position in the result.
		String result = assembleString(values);
		if (Utils.log()) Log.i("PI", "Assembled rule: " + result);
		return result;
	}

	// Parses an RFC2445 rule into the recurrence
	//
	// Returns false if parsing failed
	public static boolean fromRFC2445String(ModelRecur recur, BaseModel parent, String rule)
	{
		String rrule = "RRULE:";
		// Everything up to and including "RRULE:" is dropped, so a full property line is accepted
		// too.
		if (rule.contains(rrule))
			rule = rule.substring(rule.indexOf(rrule) + rrule.length());

		Hashtable<String, String> values = parseString(rule);
		String freq = values.get("FREQ");

		if (freq == null)
			return false;

		// Tasks and events supply their own start date; any other parent falls back to today.
		long dateStart = Utils.getToday();
		if (parent instanceof ModelTask)
			dateStart = ((ModelTask)parent).getDateStart();
		else if (parent instanceof ModelEvent)
			dateStart = ((ModelEvent)parent).getDateStart();

		if (freq.equals("DAILY"))
			recur.setType(0);
		else if (freq.equals("WEEKLY"))
			recur.setType(1);
		else if (freq.equals("MONTHLY"))
			recur.setType(2);
		else if (freq.equals("YEARLY")) {
			// Yearly rules take month and day from the start date; BYMONTH and BYMONTHDAY below
			// override them when present.
			recur.setType(4);
			recur.setMonthOfYear(Utils.dateToMonth(dateStart));
			recur.setDayOfMonth(Utils.dateToDayOfTheMonth(dateStart));
			if (Utils.log()) Log.i("PI", "Day/month assigned: " + recur.getDayOfMonth() + "/" + recur.getMonthOfYear());
			ModelEventCache.clearCache(parent.getId());
		}
		else
			return false;

		String input = values.get("INTERVAL");
		int interval = (input == null)
				? 1
						: Utils.strToInt(input);
		recur.setInterval(interval);

		input = values.get("UNTIL");
		if (input != null)
			recur.setPatternDateEnd(parseDate(input));

		input = values.get("COUNT");
		if (input != null)
			recur.setOccurrences(Utils.strToInt(input));

		input = values.get("BYMONTH");
		if (input != null)
			recur.setMonthOfYear(Utils.strToInt(input) - 1);

		input = values.get("BYMONTHDAY");
		if (input != null)
			recur.setDayOfMonth(Utils.strToInt(input));

		// Parse BYDAY for day-of-week and instance
		int iMask = 0;
		input = values.get("BYDAY");
		if (input != null) {
			String[] vByDay = input.split(",");

			for (String byDayItem : vByDay) {
				char firstByte = byDayItem.charAt(0);
				// A bare digit gets a "+" so "2MO" is read like "+2MO". The length check keeps a
				// plain "MO" from counting as prefixed.
				if (firstByte >= '0' && firstByte <= '9')
					byDayItem = "+" + byDayItem;

				if ((byDayItem.startsWith("-") || byDayItem.startsWith("+")) && byDayItem.length() > 2) {
					// An instance prefix turns day-of-month types into nth-weekday types
					if (recur.getType() == 2)
						recur.setType(3);
					if (recur.getType() == 4)
						recur.setType(5);

					// Any negative instance is stored as 6 (last), so "-2FR" also means last.
					// Positive instances use only the first digit.
					if (byDayItem.startsWith("-"))
						recur.setInstance(6);
					else
						recur.setInstance(Utils.strToInt(byDayItem.substring(1, 2)));
				}
				if (byDayItem.endsWith("MO"))
					iMask = iMask | 0x02;
				else if (byDayItem.endsWith("TU"))
					iMask = iMask | 0x04;
				else if (byDayItem.endsWith("WE"))
					iMask = iMask | 0x08;
				else if (byDayItem.endsWith("TH"))
					iMask = iMask | 0x10;
				else if (byDayItem.endsWith("FR"))
					iMask = iMask | 0x20;
				else if (byDayItem.endsWith("SA"))
					iMask = iMask | 0x40;
				else if (byDayItem.endsWith("SU"))
					iMask = iMask | 0x01;
			}
		}

		// If day-of-week mask has not been set, base the
		// day-of-week mask on the start date.
		if (iMask == 0)
			recur.setDayOfWeekMaskDate(dateStart);
		else
			recur.setDayOfWeekMask(iMask);

		return true;
	}

	// Parses a string of key value pairs into a hashtable
	public static Hashtable<String, String> parseString(String input)
	{
		Hashtable<String, String> values = new Hashtable<String, String>();
		// Pairs without exactly one '=' are dropped, and a repeated key keeps its last value.
		String[] vNV = input.split(";");

		for (String item : vNV)
		{
			String[] vI = item.split("=");
			if (vI.length == 2)
				values.put(vI[0], vI[1]);
		}
		return values;
	}

	// Converts hashtable to a key value paired representation
	public static String assembleString(Hashtable<String, String> values)
	{
		// FREQ key goes first
		Vector<String> vValues = new Vector<String>();
		if (values.containsKey("FREQ"))
			vValues.add("FREQ=" + values.get("FREQ"));

		for (Enumeration<String> e = values.keys(); e.hasMoreElements();)
		{
			String key = e.nextElement();
			if (!key.equals("FREQ")) {
				vValues.add(key + "=" + values.get(key));
			}
		}

		return Utils.strAssemble(";", vValues);
	}

	public static String formatDate(long dt) {
		// Both parts use the default time zone with a literal Z, the same zone parseDate reads
		// them back in.
		SimpleDateFormat fmtDate = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat fmtTime = new SimpleDateFormat("HHmmss");
		return fmtDate.format(new Date(dt)) + "T" + fmtTime.format(new Date(dt)) + "Z";  
	}

	// Parses string into milliseconds
	// input format: yyyyMMdd, optionally followed by a separator and hhnnss
	//   yyyy = year
	//   MM = month
	//   dd = day
	//   hh = hour
	//   nn = minute
	//   ss = second
	// example:
	//   20101231T103011Z
	public static long parseDate(String input)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.MILLISECOND, 0);		

		// Fields sit at fixed offsets with one separator at index 8: "20101231T103011Z" gives
		// 2010-12-31 10:30:11. Inputs shorter than 15 get midnight, and inputs shorter than 8 keep
		// today's date.
		if (input.length() >= 8)
		{
			cal.set(Calendar.YEAR		, Utils.strToInt(input.substring(0, 4)));
			cal.set(Calendar.MONTH		, Utils.strToInt(input.substring(4, 6)) - 1);
			cal.set(Calendar.DAY_OF_MONTH	, Utils.strToInt(input.substring(6, 8)));
		}
		if (input.length() >= 15)
		{
			cal.set(Calendar.HOUR_OF_DAY, Utils.strToInt(input.substring(9, 11)));
			cal.set(Calendar.MINUTE, Utils.strToInt(input.substring(11, 13)));
			cal.set(Calendar.SECOND, Utils.strToInt(input.substring(13, 15)));
		}
		else
		{
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		}

		return cal.getTimeInMillis();
	}

}
