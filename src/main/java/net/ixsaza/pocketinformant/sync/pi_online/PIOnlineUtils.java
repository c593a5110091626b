package net.ixsaza.pocketinformant.sync.pi_online;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text of the online service. Times are sent as UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" (second
 * precision) and dates without time as the local calendar date "yyyy-MM-dd", which is read back
 * as local midnight. 0 stands for no date and is sent as "".
 */
public class PIOnlineUtils
{
	private static SimpleDateFormat getFormat(boolean hasTime)
	{
		if (!hasTime)
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static long stringToDate(String date)
	{
		return stringToDate(date, true);
	}

	/**
	 * Returns 0 for an empty or unreadable value. A date-only value, or any value when hasTime is
	 * false, gives local midnight of that date.
	 */
	public static long stringToDate(String date, boolean hasTime)
	{
		if (TextUtils.isEmpty(date))
			return 0;
		try {
			if (!hasTime || date.length() <= 10)
				return getFormat(false).parse(date.substring(0, Math.min(10, date.length()))).getTime();
			return getFormat(true).parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	public static String dateToString(long date)
	{
		return dateToString(date, true);
	}

	public static String dateToString(long date, boolean hasTime)
	{
		if (date == 0)
			return "";
		return getFormat(hasTime).format(date);
	}
}
