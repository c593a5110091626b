package net.ixsaza.pocketinformant.model;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import net.ixsaza.pocketinformant.Utils;

/**
 * Per-event-id memo of the local days an all-day event covers. The getters of ModelEvent ask for
 * them on every draw, and every setter that changes dates, the all-day flag or the id clears the
 * entry. An entry also remembers the raw values it was worked out from, so two models sharing an
 * id (an original and its edited copy) never read each other's days.
 */
public class ModelEventCache {
	static final long DAY = 86400000L;
	
	static Hashtable<Long, long[]> msStartDates = new Hashtable<Long, long[]>();	// id -> { raw start, day }
	static Hashtable<Long, long[]> msEndDates = new Hashtable<Long, long[]>();		// id -> { raw start, raw end, day }
	
	public static void clearCache(long eventId) {
		msStartDates.remove(eventId);
		msEndDates.remove(eventId);
	}
	
	/**
	 * Local midnight of the event's first day. Recurring instances share their parent's id, so
	 * they pass useCache false and are worked out each time.
	 */
	public static long getAllDayStartDate(long eventId, long rawDateStart, boolean useCache) {
		long[] entry = useCache ? msStartDates.get(eventId) : null;
		if (entry != null && entry[0] == rawDateStart)
			return entry[1];
		
		long lDay = Utils.truncateDate(toLocalTime(rawDateStart));
		if (useCache)
			msStartDates.put(eventId, new long[] { rawDateStart, lDay });
		return lDay;
	}
	
	/**
	 * The last moment of the event's last day. The stored end is exclusive (midnight starting the
	 * day after), so a stored end on the 4th gives the end of the 3rd; the day is never before the
	 * start day, which covers events whose start and end are equal. Callers test end > day start
	 * for "occurs on the day" and end < now for "past".
	 */
	public static long getAllDayEndDate(long eventId, long rawDateStart, long rawDateEnd, boolean useCache) {
		long[] entry = useCache ? msEndDates.get(eventId) : null;
		if (entry != null && entry[0] == rawDateStart && entry[1] == rawDateEnd)
			return entry[2];
		
		long lDay = Utils.addDays(Math.max(getAllDayStartDate(eventId, rawDateStart, false),
				Utils.truncateDate(toLocalTime(rawDateEnd) - 1)), 1) - 1;
		if (useCache)
			msEndDates.put(eventId, new long[] { rawDateStart, rawDateEnd, lDay });
		return lDay;
	}
	
	/**
	 * The Android calendar keeps all-day dates at UTC midnight, this app at local midnight. A
	 * local midnight is a UTC midnight only where the offset is 0, and there both read the same,
	 * so an exact UTC midnight is taken as that UTC date and anything else as local time.
	 */
	static long toLocalTime(long lDate) {
		if (lDate % DAY != 0)
			return lDate;
		
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(lDate);
		Calendar local = Calendar.getInstance();
		local.clear();
		local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
		return local.getTimeInMillis();
	}
	
	/**
	 * UTC midnight of the date of a local day, the form the Android calendar wants for all-day
	 * events.
	 */
	static long toUTCDay(long lLocalDay) {
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(lLocalDay);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		return utc.getTimeInMillis();
	}
}
