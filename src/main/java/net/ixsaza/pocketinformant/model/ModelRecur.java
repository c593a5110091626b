/*
 * Holds one recurrence rule for an event or task and expands it into concrete occurrence days. The
 * rule fields are persisted through Bundle, Cursor and ContentValues under the same column keys,
 * and toString renders them as a sentence built from string resources. isOnDateInternal walks the
 * pattern from its start day, branch by type, recording each non-excepted occurrence either into a
 * caller's vector or into static caches keyed by rule id and shared by every instance with that
 * id. isOnDate answers per-day queries from those caches and refills them up to 50 days past the
 * requested day when the request reaches the cached horizon; getTimesCache turns the cached days
 * into alarm times. getNextDate, checkDate and the nth-weekday helpers answer related questions
 * without touching the caches.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;

public class ModelRecur extends BaseModel {
	/**
	 * Type codes kept in mType; each selects one branch in isOnDateInternal, getNextDate,
	 * checkDate and toString. The two nth types pick the mInstance-th day of a month that matches
	 * the weekday mask instead of a fixed day number.
	 */
	public final static int TYPE_DAILY = 0;
	public final static int TYPE_WEEKLY = 1;
	public final static int TYPE_MONTHLY = 2;
	public final static int TYPE_MONTH_NTH = 3;
	public final static int TYPE_YEARLY = 4;
	public final static int TYPE_YEAR_NTH = 5;
	
	/**
	 * Supplies excluded dates: a date is excluded when it is a key of the returned table, whatever
	 * its Boolean value. isOnDateInternal asks for the table once per call.
	 */
	public interface ExceptionDatesCallback {
		public Hashtable<Long, Boolean> getDates();
	}
	
	/**
	 * Reads the exception dates for the rule's id from the database on every getDates call;
	 * nothing is kept between calls.
	 */
	public static class DefaultExceptionDatesCallback implements ExceptionDatesCallback {
		ModelRecur mRecur;
		MainDbInterface mDb;
		
		public DefaultExceptionDatesCallback(ModelRecur recur, MainDbInterface db) {
			mRecur = recur;
			mDb = db;
		}
		
		@Override
		public Hashtable<Long, Boolean> getDates() {
			return mRecur.getPatternExceptionDates(mDb);
		}
	};
	
	/**
	 * Single-bit weekday flags combined in mDayOfWeekMask; checkDayForTheMask maps weekday number
	 * 0 (Sunday) through 6 (Saturday) from Utils.dateToDayOfTheWeek to bits 1 through 64.
	 */
	public final static int DAY_SUNDAY = 1;
	public final static int DAY_MONDAY = 2;
	public final static int DAY_TUESDAY = 4;
	public final static int DAY_WEDNESDAY = 8;
	public final static int DAY_THURSDAY = 16;
	public final static int DAY_FRIDAY = 32;
	public final static int DAY_SATURDAY = 64;
	
	/**
	 * Combined masks: 62 is Monday through Friday (2+4+8+16+32) and 65 is Sunday plus Saturday
	 * (1+64); toString also treats 127 as every day.
	 */
	public final static int DAY_WEEKDAY = 62;
	public final static int DAY_WEEKEND = 65;
	
	/**
	 * Values of mParentType; getParent loads the parent from the event table for 0 and from the
	 * task table for 1.
	 */
	public final static int PARENT_TYPE_EVENT = 0;
	public final static int PARENT_TYPE_TASK = 1;
	
	/**
	 * Results of getPatternEndType, derived from the stored end date and occurrence count rather
	 * than stored.
	 */
	public final static int PATTERN_END_TYPE_NEVER = 0;
	public final static int PATTERN_END_TYPE_DATE = 1;
	public final static int PATTERN_END_TYPE_OCCURRENCES = 2;
	
	/**
	 * Per-rule flag, keyed by rule id, that is true while a cache fill runs. While it is set,
	 * isOnDate skips its refill test and records the requested day as the horizon, and
	 * isOnDateInternal clamps to the pattern end and skips its early exception and weekday
	 * rejections so the whole range gets recorded.
	 */
	static Hashtable<Long, Boolean> ms_bPreCalculatingCache = new Hashtable<Long, Boolean>();
	/**
	 * Per-rule set of occurrence days found by fills, keyed by rule id; only the keys are read.
	 */
	static Hashtable<Long, Hashtable<Long, Boolean>> ms_tblDatesCache = new Hashtable<Long, Hashtable<Long, Boolean>>();
	/**
	 * Per-rule horizon: the day up to which the last fill ran, or 0 when the cache is empty or has
	 * been invalidated.
	 */
	static Hashtable<Long, Long> ms_lMaxPreCalculatedDate = new Hashtable<Long, Long>();
	
	long mParentId;
	int mParentType;
	int mType;
	int mInterval;
    /**
     * Offsets in milliseconds from the start of the parent's first day, set by updateTimes;
     * mTimeEnd can exceed one day when an occurrence spans several days.
     */
    long mTimeStart;
    long mTimeEnd;
    /**
     * First day of the pattern, day-truncated by setPatternDateStart; 0 means unset, and
     * isOnDateInternal then finds no occurrences.
     */
    long mPatternStart;
    /**
     * Last millisecond of the final allowed day, or 0 for no end date.
     */
    long mPatternEnd;
    /**
     * Total occurrences counting the parent's own day; 0 means unlimited in every expansion loop.
     */
    int mOccurrences;
    int mDayOfWeekMask;
    int mDayOfMonth;
    int mMonthOfYear;
	/**
	 * Which matching day in the month the nth types pick; checkNthWeek and getNthWeek treat 6 as
	 * the last one.
	 */
	int mInstance;
	long mModified;
	/**
	 * Zone id; may be null or empty after loading, in which case getTimezone falls back to the
	 * device default.
	 */
	String mTimezone;

	/**
	 * Changing the id also creates the static cache entries for the new id, so later lookups by id
	 * find them.
	 */
	@Override
	public void setId(long lValue) {
		super.setId(lValue);
		initItemCache();
	}
	
	public long getParentId() {
		return mParentId;
	}

	public void setParentId(long lValue) {
		mParentId = lValue;
	}

	
	public int getParentType() {
		return mParentType;
	}

	
	public void setParentType(int iValue) {
		mParentType = iValue;
	}

	
	public int getType() {
		return mType;
	}

	
	public void setType(int iValue) {
		mType = iValue;
	}

	
	/**
	 * Stored values below 1, including 0 from an unset column, read as 1, so every stepping loop
	 * advances.
	 */
	public int getInterval() {
		return Math.max(mInterval, 1);
	}

	public void setInterval(int iValue) {
		mInterval = iValue;
	}

	
	public long getTimeStart() {
		return mTimeStart;
	}

	public void setTimeStart(long lValue) {
		mTimeStart = lValue;
	}

	
	public long getTimeEnd() {
		return mTimeEnd;
	}

	public void setTimeEnd(long lValue) {
		mTimeEnd = lValue;
	}

	
	public long getPatternDateStart() {
		return mPatternStart;
	}

	public void setPatternDateStart(long lValue) {
		// Keeps only the day part; 0 stays 0, meaning no start.
		mPatternStart = (lValue != 0) ? Utils.truncateDate(lValue) : lValue;
	}

	public void setPatternDateStartSync(long lValue) {
		// Stores the value as given, without the truncation setPatternDateStart applies.
		mPatternStart = lValue;
	}

	public long getPatternDateEnd() {
		return mPatternEnd;
	}

	public void setPatternDateEnd(long lValue) {
		// Stores the last millisecond of the given day: truncate, add one day, subtract 1 ms, so
		// any time on that day compares as not past the end. 0 stays 0 for no end.
		mPatternEnd =
			(lValue != 0) ? Utils.addDays(Utils.truncateDate(lValue), 1) - 1L : lValue;
	}
	
	public void setPatternDateEndSync(long lValue) {
		// Stores the value as given, without the end-of-day adjustment.
		mPatternEnd = lValue;
	}
	
	public int getOccurrences() {
		return mOccurrences;
	}

	public void setOccurrences(int iValue) {
		// Negative counts clamp to 0, which the expansion loops treat as unlimited.
		mOccurrences = iValue < 0 ? 0 : iValue;
	}
	
	public int getDayOfWeekMask() {
		return mDayOfWeekMask;
	}

	public void setDayOfWeekMask(int iValue) {
		mDayOfWeekMask = iValue;
	}

	
	public int getDayOfMonth() {
		return mDayOfMonth;
	}

	public void setDayOfMonth(int iValue) {
		mDayOfMonth = iValue;
	}

	
	public int getMonthOfYear() {
		return mMonthOfYear;
	}

	public void setMonthOfYear(int iValue) {
		mMonthOfYear = iValue;
	}

	
	public int getInstance() {
		return mInstance;
	}

	public void setInstance(int iValue) {
		mInstance = iValue;
	}

	
	public long getModified() {
		return mModified;
	}

	public void setModified(long lValue) {
		mModified = lValue;
	}

	public void modify() {
		setModified(System.currentTimeMillis());
	}
	
	
	public String getTimezone() {
		// A null or empty stored zone reads as the device default id.
		return TextUtils.isEmpty(mTimezone) ? TimeZone.getDefault().getID() : mTimezone;
	}



	public void setTimezone(String value) {
		mTimezone = value;
	}

	/**
	 * Label resource ids ordered by type code, so the index TYPE_DAILY through TYPE_YEAR_NTH picks
	 * the matching label.
	 */
	public static int[] getTypeLabels() {
		return new int [] {
        		R.string.label_recurrence_type_daily,
        		R.string.label_recurrence_type_weekly,
        		R.string.label_recurrence_type_monthly,
        		R.string.label_recurrence_type_monthly_nth,
        		R.string.label_recurrence_type_yearly,
        		R.string.label_recurrence_type_yearly_nth,
        };
	}
	
	/**
	 * Maps weekday number 0 (Sunday) through 6 (Saturday) to its bit; any other value falls
	 * through the default to DAY_SATURDAY.
	 */
	public static int weekdayToMask(int iDay) {
		switch (iDay) {
		default:
		case 6:
			return DAY_SATURDAY;
		case 5:
			return DAY_FRIDAY;
		case 4:
			return DAY_THURSDAY;
		case 3:
			return DAY_WEDNESDAY;
		case 2:
			return DAY_TUESDAY;
		case 1:
			return DAY_MONDAY;
		case 0:
			return DAY_SUNDAY;
		}
	}
	
	public ModelRecur() {
		mTimezone = TimeZone.getDefault().getID(); 
	}
	
	/**
	 * Type -1 matches no TYPE_ constant, so until a type is set isOnDateInternal finds nothing,
	 * getNextDate returns 0 and toString adds no type phrase.
	 */
	public ModelRecur(int iParentType) {
		this();
		setParentType(iParentType);
		setType(-1);
		setInterval(1);
		setModified(0);
	}

	/**
	 * Reports the id, modification stamp, parent link and the two time offsets as non-comparable
	 * keys; the pattern fields are not listed.
	 */
	@Override
	public String[] getNonComparableKeys() {
		return new String[] {
			"recur_id",
			"modified",
			"parent_id",
			"time_start",
			"time_end",
		};
	}
	
	/**
	 * load assigns mId directly rather than through setId, so the cache entries are created here.
	 */
	public ModelRecur(Bundle savedInstanceState) {
		this();
		load(savedInstanceState);
		initItemCache();
	}
	
	/**
	 * Column names must match those written by getContentValues; getColumnIndexOrThrow throws if a
	 * column is absent. mId is assigned directly, hence the initItemCache call at the end.
	 */
	public ModelRecur(Cursor recurCursor) {
		this();
	    mId = recurCursor.getLong(recurCursor.getColumnIndexOrThrow("recur_id"));
		mParentId = recurCursor.getLong(recurCursor.getColumnIndexOrThrow("parent_id"));
		mParentType = recurCursor.getInt(recurCursor.getColumnIndexOrThrow("parent_type"));
		mType = recurCursor.getInt(recurCursor.getColumnIndexOrThrow("type"));
		mInterval = recurCursor.getInt(recurCursor.getColumnIndexOrThrow("interval"));
	    mTimeStart = recurCursor.getLong(recurCursor.getColumnIndexOrThrow("time_start"));
	    mTimeEnd = recurCursor.getLong(recurCursor.getColumnIndexOrThrow("time_end"));
	    mPatternStart = recurCursor.getLong(recurCursor.getColumnIndexOrThrow("pattern_start"));
	    mPatternEnd = recurCursor.getLong(recurCursor.getColumnIndexOrThrow("pattern_end"));
	    mOccurrences = recurCursor.getInt(recurCursor.getColumnIndexOrThrow("occurrences"));
	    mDayOfWeekMask = recurCursor.getInt(recurCursor.getColumnIndexOrThrow("day_of_week_mask"));
	    mDayOfMonth = recurCursor.getInt(recurCursor.getColumnIndexOrThrow("day_of_month"));
	    mMonthOfYear = recurCursor.getInt(recurCursor.getColumnIndexOrThrow("month_of_year"));
	    mInstance = recurCursor.getInt(recurCursor.getColumnIndexOrThrow("instance"));
		mModified = recurCursor.getLong(recurCursor.getColumnIndexOrThrow("modified"));
		mTimezone = recurCursor.getString(recurCursor.getColumnIndexOrThrow("time_zone"));
		initItemCache();
	}
	
	/**
	 * Reads the keys written by save; missing keys give 0, or null for the zone. No cache entries
	 * are created here.
	 */
	public void load(Bundle savedInstanceState) {
	    mId = savedInstanceState.getLong("recur_id");
		mParentId = savedInstanceState.getLong("parent_id");
		mParentType = savedInstanceState.getInt("parent_type");
		mType = savedInstanceState.getInt("type");
		mInterval = savedInstanceState.getInt("interval");
	    mTimeStart = savedInstanceState.getLong("time_start");
	    mTimeEnd = savedInstanceState.getLong("time_end");
	    mPatternStart = savedInstanceState.getLong("pattern_start");
	    mPatternEnd = savedInstanceState.getLong("pattern_end");
	    mOccurrences = savedInstanceState.getInt("occurrences");
	    mDayOfWeekMask = savedInstanceState.getInt("day_of_week_mask");
	    mDayOfMonth = savedInstanceState.getInt("day_of_month");
	    mMonthOfYear = savedInstanceState.getInt("month_of_year");
	    mInstance = savedInstanceState.getInt("instance");
		mModified = savedInstanceState.getLong("modified");
		mTimezone = savedInstanceState.getString("time_zone");
	}

	@Override
	public void save(Bundle outState) {
	    outState.putLong("recur_id", mId);
	    outState.putLong("parent_id", mParentId);
	    outState.putInt("parent_type", mParentType);
	    outState.putInt("type", mType);
	    outState.putInt("interval", mInterval);
	    outState.putLong("time_start", mTimeStart);
	    outState.putLong("time_end", mTimeEnd);
	    outState.putLong("pattern_start", mPatternStart);
	    outState.putLong("pattern_end", mPatternEnd);
	    outState.putInt("occurrences", mOccurrences);
	    outState.putInt("day_of_week_mask", mDayOfWeekMask);
	    outState.putInt("day_of_month", mDayOfMonth);
	    outState.putInt("month_of_year", mMonthOfYear);
	    outState.putInt("instance", mInstance);
		outState.putLong("modified", mModified);
		outState.putString("time_zone", mTimezone);
	}

	/**
	 * Leaves recur_id out when bIncludeId is false; every other field is always written under its
	 * column name.
	 */
	public ContentValues getContentValues(boolean bIncludeId) {
		ContentValues values = new ContentValues();
		if (bIncludeId) {
			values.put("recur_id", mId);
		}
		values.put("parent_id", mParentId);
		values.put("parent_type", mParentType);
		values.put("type", mType);
		values.put("interval", mInterval);
		values.put("time_start", mTimeStart);
		values.put("time_end", mTimeEnd);
		values.put("pattern_start", mPatternStart);
		values.put("pattern_end", mPatternEnd);
		values.put("occurrences", mOccurrences);
		values.put("day_of_week_mask", mDayOfWeekMask);
		values.put("day_of_month", mDayOfMonth);
		values.put("month_of_year", mMonthOfYear);
		values.put("instance", mInstance);
		values.put("modified", mModified);
		values.put("time_zone", mTimezone);
		return values;
	}

	/**
	 * Copies every field, the id included, through a Bundle round trip, then clears the parent
	 * link and modification stamp, so a later setParent call will attach the copy to a parent.
	 */
	public void makeCopy(ModelRecur copyFrom) {
		Bundle bundle = new Bundle();
		copyFrom.save(bundle);
		load(bundle);
		setParentId(0);
		setModified(0);
	}

	/**
	 * Adds only missing entries for this id: not filling, an empty date set and horizon 0.
	 * Existing entries are kept, so repeated calls change nothing. Id 0 gets entries too.
	 */
	private void initItemCache() {
		if (!ms_bPreCalculatingCache.containsKey(getId())) {
			ms_bPreCalculatingCache.put(getId(), false);
		}
		if (!ms_tblDatesCache.containsKey(getId())) {
			ms_tblDatesCache.put(getId(), new Hashtable<Long, Boolean>());
		}
		if (!ms_lMaxPreCalculatedDate.containsKey(getId())) {
			ms_lMaxPreCalculatedDate.put(getId(), (long)0);
		}
	}
	
	/**
	 * Replaces the whole mask with the single bit of lDate's weekday; a weekday value outside 0 to
	 * 6 leaves DAY_MONDAY.
	 */
	public void setDayOfWeekMaskDate(long lDate)
	{
		int iDay = Utils.dateToDayOfTheWeek(lDate);
		int iMask = ModelRecur.DAY_MONDAY;
		switch (iDay)
		{
		case 0:
			iMask = ModelRecur.DAY_SUNDAY;
			break;
		case 1:
			iMask = ModelRecur.DAY_MONDAY;
			break;
		case 2:
			iMask = ModelRecur.DAY_TUESDAY;
			break;
		case 3:
			iMask = ModelRecur.DAY_WEDNESDAY;
			break;
		case 4:
			iMask = ModelRecur.DAY_THURSDAY;
			break;
		case 5:
			iMask = ModelRecur.DAY_FRIDAY;
			break;
		case 6:
			iMask = ModelRecur.DAY_SATURDAY;
			break;
		}
		setDayOfWeekMask(iMask);
	}
	
	public void setDayOfMonthDate(long lDate)
	{
		setDayOfMonth(Utils.dateToDayOfTheMonth(lDate));
	}
	
	public void setMonthOfYearDate(long lDate)
	{
		setMonthOfYear(Utils.dateToMonth(lDate));
	}
	
	/**
	 * Stores start and end as offsets from the start day: an event from 09:00 on one day to 11:00
	 * the next gives 9 h and 35 h. Both are measured from the start day, which lets isOnDate count
	 * how many days one occurrence covers.
	 */
	public void updateTimes(ModelEvent modelEvent)
	{
		long lTimeStart = modelEvent.getDateStart();
		long lDateStart = Utils.truncateDate(lTimeStart);
		long lTimeEnd = modelEvent.getDateEnd();
		lTimeStart -= lDateStart;
		lTimeEnd -= Utils.truncateDate(lDateStart);
		setTimeStart(lTimeStart);
		setTimeEnd(lTimeEnd);
	}
	
	/**
	 * Acts only while the rule is unlinked: links it, copies the time offsets, moves the pattern
	 * start forward to the event's start day when unset or earlier, and clears ModelEventCache for
	 * that event.
	 */
	public void setParent(ModelEvent event) {
		if (getParentId() == 0) {
			setParentId(event.getId());
			updateTimes(event);
			
			long lDateStart = Utils.truncateDate(event.getDateStart());
			if ((getPatternDateStart() == 0) || (getPatternDateStart() < lDateStart)) {
				setPatternDateStart(lDateStart);
			}
			ModelEventCache.clearCache(event.getId());
		}
	}

	/**
	 * Unlike the event variant, sets the start only when none is set and copies no time offsets.
	 */
	public void setParent(ModelTask task) {
		if (getParentId() == 0) {
			setParentId(task.getId());
			long lDateStart = task.getDate();
			if (getPatternDateStart() == 0) {
				setPatternDateStart(lDateStart);
			}
		}
	}
	
	public int getPatternEndType() {
		// An end date takes precedence; the occurrence count decides only when no end date is set.
		return ((getPatternDateEnd() != 0) ? PATTERN_END_TYPE_DATE :
			((getOccurrences() != 0) ? PATTERN_END_TYPE_OCCURRENCES : PATTERN_END_TYPE_NEVER));
	}

	/**
	 * Id 0 has no cache. Empties the date set and resets the horizon to 0, so the next isOnDate
	 * call refills; the in-progress flag is left as it is.
	 */
	public void invalidateCache() {
		if (getId() != 0) {
			if (ms_tblDatesCache.containsKey(getId())) {
				ms_tblDatesCache.get(getId()).clear();
			}
			ms_lMaxPreCalculatedDate.put(getId(), (long)0);
		}
	}

	/**
	 * Resets every rule's cached dates and horizon the same way.
	 */
	public static void invalidateAllCache() {
		for (Long lId : ms_tblDatesCache.keySet()) {
			ms_tblDatesCache.get(lId).clear();
		}
		for (Long lId : ms_lMaxPreCalculatedDate.keySet()) {
			ms_lMaxPreCalculatedDate.put(lId, (long)0);
		}
	}
	
	public boolean isCacheEmpty() {
		// A horizon of 0 marks the cache empty; the date set itself is not inspected.
		return ((getId() == 0) || (ms_lMaxPreCalculatedDate.get(getId()) == 0));
	}
	
	/**
	 * Fills localized templates by replacing the placeholders _interval_, _mask_, _day_, _month_
	 * and _instance_ with values derived from the fields; an interval of 1 picks the _1 template,
	 * which has no interval slot.
	 */
	public String toString(Context context) {
		String strRecur = "";
		
		int iInterval = getInterval();
		int iWeekMask = getDayOfWeekMask();
		int iDayOfMonth = getDayOfMonth();
		String strDayOfMonth = Utils.intToNumberStr(context, iDayOfMonth);
		int iMonthOfYear = getMonthOfYear();
		String strMonthOfYear = Utils.intToMonthStr(context, iMonthOfYear);
		int iInstance = getInstance();
		
	    String strInstance;
		// Instances 2 to 6 get their own labels; 1 and any other value read as first.
		switch (iInstance) {
		case 2:
			strInstance = context.getString(R.string.label_recur_instance_second);
			break;
		case 3:
			strInstance = context.getString(R.string.label_recur_instance_third);
			break;
		case 4:
			strInstance = context.getString(R.string.label_recur_instance_fourth);
			break;
		case 5:
			strInstance = context.getString(R.string.label_recur_instance_fifth);
			break;
		case 6:
			strInstance = context.getString(R.string.label_recur_instance_last);
			break;
		default:
		case 1:
			strInstance = context.getString(R.string.label_recur_instance_first);
			break;
		}

		strInstance = strInstance.toLowerCase();
		
		String strWeekMask = "";
		String strNthMask = "";
		
		// A full mask (127), weekdays (62) or weekend (65) is named by a single word for the nth
		// phrasing; other masks fall back to the listed day names below.
		if (iWeekMask == 127) {
			strNthMask = context.getString(R.string.label_weekday_day).toLowerCase();
		}
		else if (iWeekMask == DAY_WEEKDAY) {
			strNthMask = context.getString(R.string.label_weekday_weekday).toLowerCase();
		}
		else if (iWeekMask == DAY_WEEKEND) {
			strNthMask = context.getString(R.string.label_weekday_weekend_day).toLowerCase();
		}
		
		// Day names are appended Sunday first and joined by ", ".
		if ((iWeekMask & ModelRecur.DAY_SUNDAY) != 0) {
			if (strWeekMask.length() != 0) {
				strWeekMask += ", ";
			}
			strWeekMask += context.getString(R.string.label_weekday_sunday);
		}
		if ((iWeekMask & ModelRecur.DAY_MONDAY) != 0) {
			if (strWeekMask.length() != 0) {
				strWeekMask += ", ";
			}
			strWeekMask += context.getString(R.string.label_weekday_monday);
		}
		if ((iWeekMask & ModelRecur.DAY_TUESDAY) != 0) {
			if (strWeekMask.length() != 0) {
				strWeekMask += ", ";
			}
			strWeekMask += context.getString(R.string.label_weekday_tuesday);
		}
		if ((iWeekMask & ModelRecur.DAY_WEDNESDAY) != 0) {
			if (strWeekMask.length() != 0) {
				strWeekMask += ", ";
			}
			strWeekMask += context.getString(R.string.label_weekday_wednesday);
		}
		if ((iWeekMask & ModelRecur.DAY_THURSDAY) != 0) {
			if (strWeekMask.length() != 0) {
				strWeekMask += ", ";
			}
			strWeekMask += context.getString(R.string.label_weekday_thursday);
		}
		if ((iWeekMask & ModelRecur.DAY_FRIDAY) != 0) {
			if (strWeekMask.length() != 0) {
				strWeekMask += ", ";
			}
			strWeekMask += context.getString(R.string.label_weekday_friday);
		}
		if ((iWeekMask & ModelRecur.DAY_SATURDAY) != 0) {
			if (strWeekMask.length() != 0) {
				strWeekMask += ", ";
			}
			strWeekMask += context.getString(R.string.label_weekday_saturday);
		}
		
		// Replaces only the last comma with the "and" label: "Monday, Wednesday, Friday" becomes
		// "Monday, Wednesday and Friday"; the text after the comma keeps its leading space.
		int iLastComma = strWeekMask.lastIndexOf(',');
		if (iLastComma != -1) {
			strWeekMask = strWeekMask.substring(0, iLastComma) +
				" " + context.getString(R.string.label_recur_details_and) +
				strWeekMask.substring(iLastComma + 1, strWeekMask.length());
		}
		
		// For the nth phrasing any single listed day can be the match, so "and" is swapped for the
		// "or" label.
		if (strNthMask.length() == 0) {
			strNthMask = strWeekMask.replace(
				context.getString(R.string.label_recur_details_and),
				context.getString(R.string.label_recur_details_or));
		}
		
		
		// The nth types reuse the monthly and yearly type labels. Any other type, including -1,
		// adds no type phrase, and then the end clause is not preceded by a comma.
		switch (getType()) {
		case ModelRecur.TYPE_DAILY:
			strRecur += context.getString(R.string.label_recurrence_type_daily) + ", ";
			if (iInterval == 1) {
				strRecur += context.getString(R.string.label_recur_details_mask_daily_1);
			}
			else {
				strRecur += context.getString(R.string.label_recur_details_mask_daily_n).
					replace("_interval_", "" + iInterval);
			}
			break;
		case ModelRecur.TYPE_WEEKLY:
			strRecur += context.getString(R.string.label_recurrence_type_weekly) + ", ";
			if (iInterval == 1) {
				strRecur += context.getString(R.string.label_recur_details_mask_weekly_1);
			}
			else {
				strRecur += context.getString(R.string.label_recur_details_mask_weekly_n).
					replace("_interval_", "" + iInterval);
			}
			strRecur = strRecur.replace("_mask_",  strWeekMask);
			break;
		case ModelRecur.TYPE_MONTHLY:
			strRecur += context.getString(R.string.label_recurrence_type_monthly) + ", ";
			if (iInterval == 1)
			{
				strRecur += context.getString(R.string.label_recur_details_mask_monthly_1);
			}
			else {
				strRecur += context.getString(R.string.label_recur_details_mask_monthly_n).
					replace("_interval_", "" + iInterval);
			}

			strRecur = strRecur.replace("_day_", strDayOfMonth);
			break;
		case ModelRecur.TYPE_MONTH_NTH:
			strRecur += context.getString(R.string.label_recurrence_type_monthly) + ", ";
			if (iInterval == 1)
			{
				strRecur += context.getString(R.string.label_recur_details_mask_monthly_nth_1);
			}
			else {
				strRecur += context.getString(R.string.label_recur_details_mask_monthly_nth_n).
					replace("_interval_", "" + iInterval);
			}

			strRecur = strRecur.replace("_instance_", strInstance);
			strRecur = strRecur.replace("_mask_", strNthMask);
			break;
		case ModelRecur.TYPE_YEARLY:
			strRecur += context.getString(R.string.label_recurrence_type_yearly) + ", ";
			if (iInterval == 1)
			{
				strRecur += context.getString(R.string.label_recur_details_mask_yearly_1);
			}
			else {
				strRecur += context.getString(R.string.label_recur_details_mask_yearly_n).
					replace("_interval_", "" + iInterval);
			}

			strRecur = strRecur.replace("_month_", strMonthOfYear);
			strRecur = strRecur.replace("_day_", strDayOfMonth);
			break;
		case ModelRecur.TYPE_YEAR_NTH:
			strRecur += context.getString(R.string.label_recurrence_type_yearly) + ", ";
			if (iInterval == 1)
			{
				strRecur += context.getString(R.string.label_recur_details_mask_yearly_nth_1);
			}
			else {
				strRecur += context.getString(R.string.label_recur_details_mask_yearly_nth_n).
					replace("_interval_", "" + iInterval);
			}

			strRecur = strRecur.replace("_instance_", strInstance);
			strRecur = strRecur.replace("_mask_", strNthMask);
			strRecur = strRecur.replace("_month_", strMonthOfYear);
			break;
		}

		// Appends the end clause: the short end date, or the count with singular wording for
		// exactly one occurrence.
		int iEndType = getPatternEndType();
		if (iEndType != PATTERN_END_TYPE_NEVER) {
			if (strRecur.length() != 0) {
				strRecur += ", ";
			}
			switch (iEndType) {
			case PATTERN_END_TYPE_DATE:
				strRecur += context.getString(R.string.label_recur_details_ends_on) + " ";
				strRecur += Utils.dateToShortStr(getPatternDateEnd());
				break;
			case PATTERN_END_TYPE_OCCURRENCES:
				{
					strRecur += context.getString(R.string.label_recur_details_ends_after) + " ";
					int iOccurrences = getOccurrences();
					strRecur += iOccurrences;
					if (iOccurrences == 1)
					{
						strRecur += " " + context.getString(R.string.label_recur_details_occurrence);
					}
					else {
						strRecur += " " + context.getString(R.string.label_recur_details_occurrences);
					}
				}
				break;
			}
		}
		
		return strRecur;
	}
	
	/**
	 * An unknown parent type gives null.
	 */
	public BaseModel getParent(MainDbInterface db) {
		BaseModel parentModel = null;
		switch (getParentType()) {
		case PARENT_TYPE_EVENT:
			parentModel = db.mTblEvent.get(getParentId(), ModelEvent.TYPE_PI);
			break;
		case PARENT_TYPE_TASK:
			parentModel = db.mTblTask.get(getParentId());
			break;
		}
		return parentModel;
	}
	
	/**
	 * Returns, for each alarm in the parent event's comma-separated alarm list, one time per
	 * cached occurrence day: the day plus mTimeStart, minus the alarm lead when bAlarm is true.
	 * Task parents, id 0 or an empty alarm list give an empty vector. Order follows Hashtable
	 * enumeration, not date order.
	 */
	public Vector<Long> getTimesCache(MainDbInterface db, boolean bAlarm) {
		Vector<Long> vTimes = new Vector<Long>();

		if (getId() != 0) {
			BaseModel parentModel = getParent(db);
			if (parentModel instanceof ModelEvent) {
				ModelEvent event = (ModelEvent) parentModel;
				final String strAlarmList = event.getAlarmList();
				if ((strAlarmList != null) && (strAlarmList.length() > 0)) {
					String[] vAlarms = strAlarmList.split(",");
					if (!TextUtils.isEmpty(strAlarmList)) {
						// The whole cached set is listed once per alarm, so with two alarms each
						// day appears twice with different leads.
						for (String strAlarm : vAlarms) {
							int iAlarm = Utils.strToInt(strAlarm);
							// Alarm entries are minutes: "15" gives 15 * 1000 * 60 = 900000 ms
							// before the start.
							long lAlarmShift = iAlarm * 1000L * 60L;
							long lStartDate = getTimeStart();
	
							// pre-calculate occurrences for the next 50 days
							if (!ms_bPreCalculatingCache.get(getId()) && isCacheEmpty()) {
								ms_bPreCalculatingCache.put(getId(), true);
								// With the flag already set, isOnDate skips its own refill and
								// fills straight up to today plus 50 days, recording that day as
								// the horizon; clearing the flag afterwards lets later isOnDate
								// calls refill.
								isOnDate(new DefaultExceptionDatesCallback(this, db), Utils.getToday() + 50*24*60*60*1000L);
								ms_bPreCalculatingCache.put(getId(), false);
							}
							
							Enumeration<Long> eDays = ms_tblDatesCache.get(getId()).keys();
							while (eDays.hasMoreElements()) {
								long lDay = eDays.nextElement();
								vTimes.addElement(new Long(lDay + lStartDate - (bAlarm ? lAlarmShift : 0)));
							}
						}
					}
				}
			}
		}
		return vTimes;
	}
	
	/**
	 * Returns 0 when lFilter is no occurrence day, otherwise the 1-based day of the occurrence
	 * that covers lFilter. Cache hits need lFilter to equal the stored day values exactly. Id 0
	 * always gives 0.
	 */
	public long isOnDate(
		ExceptionDatesCallback callback,
		long lFilter) {
		if (getId() != 0) {
			initItemCache();
			
			// Refills when no fill is running and the cache is empty or lFilter has reached the
			// horizon. The nested call runs to lFilter plus 50 days, so a query for day D leaves
			// the horizon at D + 50 days and later days up to there are answered from the cache.
			if (!ms_bPreCalculatingCache.get(getId()) && (isCacheEmpty() ||
				((lFilter >= ms_lMaxPreCalculatedDate.get(getId()))))) {
				
				// The set is cleared before the fill, so it is rebuilt from the pattern start up
				// to the new horizon.
				if (!ms_tblDatesCache.get(getId()).isEmpty()) {
					invalidateCache();
				}
				
				ms_bPreCalculatingCache.put(getId(), true);
				isOnDate(callback, 50*24*60*60*1000L + lFilter);
				ms_bPreCalculatingCache.put(getId(), false);
			}
			
			// Only the nested fill call gets here. It records its lFilter as the new horizon,
			// which the refill test above compares against.
			if (ms_bPreCalculatingCache.get(getId())) {
				ms_lMaxPreCalculatedDate.put(getId(), lFilter);
			}
			
			// Days one occurrence touches, with mTimeEnd rounded up to whole days: 35 h gives 2,
			// so lFilter and the day before are checked; a hit on lFilter returns 1, a hit on the
			// day before returns 2. A zero mTimeEnd gives 0, but the do loop still checks lFilter
			// once.
			long lDays = (getTimeEnd() + 24*60*60*1000 - 1) / (24*60*60*1000);
			final long lInitialDays = lDays;
			long lCurDay = lFilter;
			do {
				if (ms_tblDatesCache.get(getId()).containsKey(lCurDay)) {
					return lInitialDays - lDays + 1;
				}
				lCurDay = Utils.addDays(lCurDay, -1);
				--lDays;
			} while (lDays > 0);

			// A cached day later than lFilter shows that the cache already covers lFilter, so its
			// absence there means no occurrence.
			Enumeration<Long> eKeys = ms_tblDatesCache.get(getId()).keys();
			while (eKeys.hasMoreElements()) {
				long lDate = eKeys.nextElement();
				if (lDate > lFilter) {
					return 0;
				}
			}
			
			// Below the horizon a miss is final; the direct computation is reached by the call
			// made while filling, and it stores the days it finds in the cache.
			if (lFilter < ms_lMaxPreCalculatedDate.get(getId()))
				return 0;
				
			boolean bRetVal = isOnDateInternal(callback, lFilter, null);
			return bRetVal ? 1 : 0;
		}
		else {
			return 0;
		}
	}
	
	Hashtable<Long, Boolean> getPatternExceptionDates(MainDbInterface db) {
		// Exception dates for this rule's id, as a table keyed by date.
		return db.mTblException.getPatternExceptionDates(getId());
	}
	
	/**
	 * Collects every occurrence after the pattern start up to lLastDate, clamped to the pattern
	 * end, into a new vector, without reading or changing the dates cache. Because a vector is
	 * passed, the early exception and weekday rejections for lLastDate are skipped.
	 */
	public Vector<Long> getTimes(
							final ExceptionDatesCallback callback,
							long lLastDate) {
		Vector<Long> vDays = new Vector<Long>();
		isOnDateInternal(callback, lLastDate, vDays); 
		return vDays;
	}
	
	/**
	 * Lists the cached days as month-day text, separated by ", ", in Hashtable order.
	 */
	public String getCache() {
		StringBuffer buf = new StringBuffer();
		Hashtable<Long, Boolean> tblDates = ms_tblDatesCache.get(getId());
		Enumeration<Long> e = tblDates.keys();

		while (e.hasMoreElements()) {
			if (buf.length() != 0) {
				buf.append(", ");
			}
			long date = e.nextElement();
			buf.append(Utils.dateToMonthDayStr(date));
		}
		
		return buf.toString();
	}
	
	/**
	 * Walks the pattern from its start day, recording each occurrence up to lDate that is not an
	 * exception: into vDays when given, else into the static dates cache. Returns true when the
	 * walk lands on lDate, and false when it passes lDate, reaches the occurrence limit or the
	 * thread is interrupted.
	 */
	private boolean isOnDateInternal(
							final ExceptionDatesCallback callback,
							long lDate,
							Vector<Long> vDays) {
		boolean bRetVal = false;
		
		lDate = Utils.truncateDate(lDate);
		
		long lPatternStart = getPatternDateStart();
		if (lPatternStart == 0)
			return false;
		// A query for the start day or earlier finds nothing, even in the branches whose range
		// test would accept the start day.
		if (lPatternStart >= lDate)
			return false;
		
		long lPatternEnd = getPatternDateEnd();
		if (lPatternEnd == 0) {
			lPatternEnd = Long.MAX_VALUE;
		}
		
		// Past the end, plain single-day queries fail at once, while fills and listings are cut to
		// the end day so they still record everything before it.
		if (lDate > lPatternEnd) {
			if ((vDays == null) && !ms_bPreCalculatingCache.get(getId())) {
				return false;
			}
			lDate = lPatternEnd;
		}

		Hashtable<Long, Boolean> tblExceptions = callback.getDates();
		// A plain query for an excepted day fails before any walking.
		if ((vDays == null) && !ms_bPreCalculatingCache.get(getId()) && !checkOnExceptions(tblExceptions, lDate)) {
			return false;
		}

		long lCurDate = lPatternStart;
		int iInterval = getInterval();
		int iDayOfMonth = getDayOfMonth();
		int iMask = getDayOfWeekMask();
		int iMonthOfYear = getMonthOfYear();
		int iInstance = getInstance();
		// Counting starts at 1 because the parent's own day is the first occurrence: with
		// getOccurrences() 3 at most two further days are produced.
		int iCurOccurrence = 1;
		int iMaxOccurrences = getOccurrences();
		if (iMaxOccurrences == 0)
			iMaxOccurrences = Integer.MAX_VALUE;
		switch (getType()) {
		case ModelRecur.TYPE_DAILY:
			while (iCurOccurrence < iMaxOccurrences) {
				// The interval is added before testing, so with interval 2 and start day S the
				// days S+2, S+4 and so on are produced.
				lCurDate = Utils.addDays(lCurDate, iInterval);

				if ((lCurDate >= lPatternStart) && (lCurDate <= lDate)) {
					if (checkOnExceptions(tblExceptions, lCurDate)) {
						initItemCache();
						if (vDays == null) {
							ms_tblDatesCache.get(getId()).put(lCurDate, new Boolean(true));
						} else {
							vDays.add(lCurDate);
						}
					}
				}

				// The walk ends on reaching or passing lDate; the interrupt check lets an
				// interrupted thread leave a long walk early with false.
				if (lCurDate == lDate) {
					bRetVal = true;
					break;
				}
				else if (lCurDate > lDate) {
					bRetVal = false;
					break;
				}
				++iCurOccurrence;
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
			}
			break;
		case ModelRecur.TYPE_WEEKLY:
			// A plain query for a day whose weekday is not in the mask fails before walking.
			if (vDays == null) {
				initItemCache();
				if (!ms_bPreCalculatingCache.get(getId()) && !checkDayForTheMask(lDate, iMask)) {
					break;
				}
			}

			// An empty mask has no occurrences.
			if (iMask == 0)
				break;

			{
				// Moves lCurDate to the first masked day on or after the start, giving up after
				// nine steps.
				int iCounter = 0;
				while (!checkDayForTheMask(lCurDate, iMask)) {
					lCurDate = Utils.addDays(lCurDate, 1);
					if (iCounter++ > 7) {
						break;
					}
				}
			}
			
			weeks:
			while (iCurOccurrence < iMaxOccurrences) {
				// Scans the seven days Utils.getDaysOfWeek gives for lCurDate's week; each masked
				// day after the start counts toward the limit and is recorded when not past lDate
				// and not excepted. The week then jumps interval * 7 days.
				long[] lDays = Utils.getDaysOfWeek(lCurDate);
				
				for (int i = 0; i < 7; ++i) {
					long lDay = lDays[i];

					if (checkDayForTheMask(lDay, iMask)) {
						if (lDay > lPatternStart) {
							if ((lDay > lPatternStart) && (lDay <= lDate)) {
								if (checkOnExceptions(tblExceptions, lDay)) {
									initItemCache();
									if (vDays == null) {
										ms_tblDatesCache.get(getId()).put(lDay, new Boolean(true));
									} else {
										vDays.add(lDay);
									}
								}
							}

							if (lDate == lDay) {
								bRetVal = true;
								break weeks;
							}
							else if (lDate < lDay)
							{
								break weeks;
							}
						
							++iCurOccurrence;
							// Reaching the limit leaves only the day loop; the while condition
							// then ends the walk.
							if (iCurOccurrence >= iMaxOccurrences)
								break;
						}
					}
				}

				lCurDate = Utils.addDays(lCurDate, iInterval * 7);

				if (Thread.currentThread().isInterrupted()) {
					break;
				}
			}
			
			break;
		case ModelRecur.TYPE_MONTHLY:
			// Caps the walk at 1200 steps, which is 100 years at interval 1, so an unlimited rule
			// still ends.
			if (iMaxOccurrences > 1200) {
				iMaxOccurrences = 1200;
			}
			while (iCurOccurrence < iMaxOccurrences) {
				// The chosen day number in lCurDate's month; here the start day itself passes the
				// range test.
				long lCurMonthDate = Utils.getDayOfMonth(lCurDate, iDayOfMonth);
				
				if ((lCurMonthDate >= lPatternStart) && (lCurMonthDate <= lDate)) {
					if (checkOnExceptions(tblExceptions, lCurMonthDate)) {
						initItemCache();
						if (vDays == null) {
							ms_tblDatesCache.get(getId()).put(lCurMonthDate, new Boolean(true));
						} else {
							vDays.add(lCurMonthDate);
						}
					}
				}

				if (lCurMonthDate == lDate) {
					bRetVal = true;
					break;
				}
				else if (lCurMonthDate > lDate) {
					bRetVal = false;
					break;
				}
				++iCurOccurrence;
				// Advances interval months by repeated addMonthToDate calls.
				for (int i = 0; i < iInterval; ++i) {
					lCurDate = Utils.addMonthToDate(lCurDate);
				}
				
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
			}
			break;
		case ModelRecur.TYPE_MONTH_NTH:
			if (iMaxOccurrences > 1200) {
				iMaxOccurrences = 1200;
			}
			
			if (vDays == null) {
				initItemCache();
				// A plain query for a day whose weekday is not in the mask fails before walking.
				if (!ms_bPreCalculatingCache.get(getId()) && !checkDayForTheMask(lDate, iMask)) {
					break;
				}
			}
			
			if (iMask == 0)
				break;
				
			while (iCurOccurrence < iMaxOccurrences) {
				// Works on the whole month holding lCurDate: its first day, and its last day as
				// the next month's first day minus one day.
				long lFirstMonthDay = Utils.getDayOfMonth(lCurDate, 1);
				long lLastMonthDay = Utils.addDays(Utils.addMonthToDate(lFirstMonthDay), -1);

				// checkNthWeek returns 0 when the month has no qualifying day after the start; 0
				// is below the start and so is never recorded.
				long lCalculatedDate = checkNthWeek(lFirstMonthDay, lLastMonthDay, lPatternStart, iMask, iInstance);
				
				if ((lCalculatedDate >= lPatternStart) && (lCalculatedDate <= lDate)) {
					if (checkOnExceptions(tblExceptions, lCalculatedDate)) {
						initItemCache();
						if (vDays == null) {
							ms_tblDatesCache.get(getId()).put(lCalculatedDate, new Boolean(true));
						} else {
							vDays.add(new Long(lCalculatedDate));
						}
					}
				}

				if (lDate == lCalculatedDate) {
					bRetVal = true;
					break;
				}
				++iCurOccurrence;
				// Steps from the month's first day, and stops once the next candidate month begins
				// after lDate.
				lCurDate = lFirstMonthDay;
				for (int i = 0; i < iInterval; ++i) {
					lCurDate = Utils.addMonthToDate(lCurDate);
				}

				if (lCurDate > lDate) {
					bRetVal = false;
					break;
				}
				
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
			}
			
			break;
		case ModelRecur.TYPE_YEARLY:
			// Caps the walk at 1000 years.
			if (iMaxOccurrences > 1000) {
				iMaxOccurrences = 1000;
			}
			while (iCurOccurrence < iMaxOccurrences) {
				// The fixed day and month in lCurDate's year.
				long lCurYearMonthDate = Utils.getDayMonthOfYear(lCurDate, iDayOfMonth, iMonthOfYear);

				if ((lCurYearMonthDate >= lPatternStart) && (lCurYearMonthDate <= lDate)) {
					if (checkOnExceptions(tblExceptions, lCurYearMonthDate)) {
						initItemCache();
						if (vDays == null) {
							ms_tblDatesCache.get(getId()).put(lCurYearMonthDate, new Boolean(true));
						} else {
							vDays.add(lCurYearMonthDate);
						}
					}
				}

				if (lCurYearMonthDate == lDate) {
					bRetVal = true;
					break;
				}
				else if (lCurYearMonthDate > lDate) {
					bRetVal = false;
					break;
				}
				++iCurOccurrence;
				for (int i = 0; i < iInterval; ++i) {
					lCurDate = Utils.addYearToDate(lCurDate);
				}
				
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
			}
			break;
		case ModelRecur.TYPE_YEAR_NTH:
			// Caps the walk at 100 years; unlike the monthly nth branch, no weekday pre-check is
			// made on lDate.
			if (iMaxOccurrences > 100) {
				iMaxOccurrences = 100;
			}

			if (iMask == 0)
				break;
				
			while (iCurOccurrence < iMaxOccurrences) {
				// Works on mMonthOfYear's month in lCurDate's year.
				long lFirstMonthDay = Utils.getDayMonthOfYear(lCurDate, 1, iMonthOfYear);
				long lLastMonthDay = Utils.addDays(Utils.addMonthToDate(lFirstMonthDay), -1);

				long lCalculatedDate = checkNthWeek(lFirstMonthDay, lLastMonthDay, lPatternStart, iMask, iInstance);
				
				if ((lCalculatedDate >= lPatternStart) && (lCalculatedDate <= lDate)) {
					if (checkOnExceptions(tblExceptions, lCalculatedDate)) {
						initItemCache();
						if (vDays == null) {
							ms_tblDatesCache.get(getId()).put(lCalculatedDate, new Boolean(true));
						} else {
							vDays.add(lCalculatedDate);
						}
					}
				}

				if (lDate == lCalculatedDate) {
					bRetVal = true;
					break;
				}
				++iCurOccurrence;
				for (int i = 0; i < iInterval; ++i) {
					lCurDate = Utils.addYearToDate(lCurDate);
				}
				
				// Stops once the next candidate year's date is after lDate.
				if (lCurDate > lDate) {
					bRetVal = false;
					break;
				}
				
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
			}
			
			break;
		}
		return bRetVal;
	}
	
	/**
	 * Checks only whether lDate fits the pattern's shape (weekday, day number, nth weekday,
	 * month), ignoring start, end, interval, occurrence limit and exceptions; the daily type
	 * accepts any date.
	 */
	public boolean checkDate(long lDate) {
		boolean bRetVal = false;
		
		lDate = Utils.truncateDate(lDate);
		
		int iDayOfMonth = getDayOfMonth();
		int iMask = getDayOfWeekMask();
		int iMonthOfYear = getMonthOfYear();
		int iInstance = getInstance();

		switch (getType()) {
		case ModelRecur.TYPE_DAILY:
			bRetVal = true;
			break;
		case ModelRecur.TYPE_WEEKLY:
			bRetVal = checkDayForTheMask(lDate, iMask);
			break;
		case ModelRecur.TYPE_MONTHLY:
			{
				long lCurMonthDate = Utils.getDayOfMonth(lDate, iDayOfMonth);
				bRetVal = (lDate == lCurMonthDate);
			}
			break;
		case ModelRecur.TYPE_MONTH_NTH:
			if (!checkDayForTheMask(lDate, iMask)) {
				bRetVal = false;
				break;
			}

			{
				long lFirstMonthDay = Utils.getDayOfMonth(lDate, 1);
				long lLastMonthDay = Utils.addDays(Utils.addMonthToDate(lFirstMonthDay), -1);

				// Passing lDate - 1 as the start lets lDate itself qualify, since checkNthWeek
				// accepts only days after the start, while earlier days of the month still count
				// toward the instance.
				long lCalculatedDate = checkNthWeek(lFirstMonthDay, lLastMonthDay, lDate - 1, iMask, iInstance);
				bRetVal = (lDate == lCalculatedDate);
			}
			break;
		case ModelRecur.TYPE_YEARLY:
			{
				long lCurYearMonthDate = Utils.getDayMonthOfYear(lDate, iDayOfMonth, iMonthOfYear);
				bRetVal = (lDate == lCurYearMonthDate);
			}
			break;
		case ModelRecur.TYPE_YEAR_NTH:
			{
				long lFirstMonthDay = Utils.getDayMonthOfYear(lDate, 1, iMonthOfYear);
				long lLastMonthDay = Utils.addDays(Utils.addMonthToDate(lFirstMonthDay), -1);

				// Same nth test in mMonthOfYear's month of lDate's year; there is no early weekday
				// check, so a non-matching weekday simply fails the equality.
				long lCalculatedDate = checkNthWeek(lFirstMonthDay, lLastMonthDay, lDate - 1, iMask, iInstance);
				bRetVal = (lDate == lCalculatedDate);
			}
			break;
		}
		return bRetVal;
	}
	
	/**
	 * Gives weekly and monthly nth rules with an empty mask the single weekday of the task's date,
	 * or of today when the task has none; weekday values outside 0 to 6 fall to Saturday. Other
	 * types and non-empty masks are left unchanged.
	 */
	public void verifyIntegrity(final ModelTask task) {
		switch (getType()) {
		case TYPE_WEEKLY:
		case TYPE_MONTH_NTH:
			if (getDayOfWeekMask() == 0) {
				long date = task.getDate();
				if (date == 0) {
					date = Utils.getToday();
				}
				switch (Utils.dateToDayOfTheWeek(date)) {
				default:
				case 6:
					setDayOfWeekMask(DAY_SATURDAY);
					break;
				case 5:
					setDayOfWeekMask(DAY_FRIDAY);
					break;
				case 4:
					setDayOfWeekMask(DAY_THURSDAY);
					break;
				case 3:
					setDayOfWeekMask(DAY_WEDNESDAY);
					break;
				case 2:
					setDayOfWeekMask(DAY_TUESDAY);
					break;
				case 1:
					setDayOfWeekMask(DAY_MONDAY);
					break;
				case 0:
					setDayOfWeekMask(DAY_SUNDAY);
					break;
				}
			}
			break;
		}
	}

	/**
	 * Returns the first occurrence strictly after lBaseDate's day, walking from that day rather
	 * than from the pattern start and ignoring exceptions; 0 when none is found or it lies past
	 * the pattern end. Every loop needs the counter, starting at 1, to stay below the limit, so an
	 * occurrence count of 1 always gives 0.
	 */
	public long getNextDate(long lBaseDate) {
		long lDate = 0;
		
		long lPatternStart = Utils.truncateDate(lBaseDate);
		long lPatternEnd = getPatternDateEnd();
		if (lPatternEnd == 0) {
			lPatternEnd = Long.MAX_VALUE;
		}
		
		// A base after the pattern end has no next date.
		if (lPatternStart > lPatternEnd)
			return 0;

		long lCurDate = lPatternStart;
		int iInterval = getInterval();
		int iDayOfMonth = getDayOfMonth();
		int iMask = getDayOfWeekMask();
		int iMonthOfYear = getMonthOfYear();
		int iInstance = getInstance();
		int iCurOccurrence = 1;
		int iMaxOccurrences = getOccurrences();
		if (iMaxOccurrences == 0)
			iMaxOccurrences = Integer.MAX_VALUE;
		
		switch (getType()) {
		case ModelRecur.TYPE_DAILY:
			while (iCurOccurrence < iMaxOccurrences) {
				// The interval is at least 1, so the first step is already after the base and is
				// returned: base day plus interval days.
				lCurDate = Utils.addDays(lCurDate, iInterval);
				if (lCurDate > lPatternStart) {
					lDate = lCurDate;
					break;
				}
				if (lCurDate > lPatternEnd) {
					break;
				}
			}
			break;
		case ModelRecur.TYPE_WEEKLY:
			if (iMask == 0)
				break;

			// Returns the first masked day after the base in the base's week, otherwise looks in
			// the weeks interval * 7 days later.
			weeks:
			while (iCurOccurrence < iMaxOccurrences) {
				long[] lDays = Utils.getDaysOfWeek(lCurDate);
				for (int i = 0; i < 7; ++i) {
					long lDay = lDays[i];
					if (checkDayForTheMask(lDay, iMask)) {
						if (lDay > lPatternStart) {
							if (lPatternStart < lDay) {
								lDate = lDay;
								break weeks;
							}
							++iCurOccurrence;
							if (iCurOccurrence >= iMaxOccurrences)
								break;
							if (lDay > lPatternEnd) {
								break;
							}
						}
					}
				}
				lCurDate = Utils.addDays(lCurDate, iInterval * 7);
			}
			
			break;
		case ModelRecur.TYPE_MONTHLY:
			if (iMaxOccurrences > 1200) {
				iMaxOccurrences = 1200;
			}
			while (iCurOccurrence < iMaxOccurrences) {
				// The chosen day number in the base's month; when it is not after the base,
				// interval months are added. With base the 20th and day 15, the 15th of the month
				// interval months later is returned.
				long lCurMonthDate = Utils.getDayOfMonth(lCurDate, iDayOfMonth);

				if (lCurMonthDate > lPatternStart) {
					lDate = lCurMonthDate;
					break;
				}
				++iCurOccurrence;
				for (int i = 0; i < iInterval; ++i) {
					lCurDate = Utils.addMonthToDate(lCurDate);
				}
				if (lCurDate > lPatternEnd) {
					break;
				}
			}
			break;
		case ModelRecur.TYPE_MONTH_NTH:
			if (iMaxOccurrences > 1200) {
				iMaxOccurrences = 1200;
			}
			while (iCurOccurrence < iMaxOccurrences) {
				long lFirstMonthDay = Utils.getDayOfMonth(lCurDate, 1);
				long lLastMonthDay = Utils.addDays(Utils.addMonthToDate(lFirstMonthDay), -1);

				// getNthWeek with the base as start gives that month's nth masked day only when it
				// falls after the base; otherwise it gives 0 and the next month is tried.
				lDate = getNthWeek(lFirstMonthDay, lLastMonthDay, lPatternStart, iMask, iInstance);

				if (lDate > lPatternStart) {
					break;
				}
				if (lDate > lPatternEnd) {
					break;
				}
				
				++iCurOccurrence;
				lCurDate = lFirstMonthDay;
				for (int i = 0; i < iInterval; ++i) {
					lCurDate = Utils.addMonthToDate(lCurDate);
				}
			}
			
			break;
		case ModelRecur.TYPE_YEARLY:
			// Caps the walk at 100 years.
			if (iMaxOccurrences > 100) {
				iMaxOccurrences = 100;
			}
			while (iCurOccurrence < iMaxOccurrences) {
				long lCurYearMonthDate = Utils.getDayMonthOfYear(lCurDate, iDayOfMonth, iMonthOfYear);

				if (lCurYearMonthDate > lPatternStart) {
					lDate = lCurYearMonthDate;
					break;
				}
				++iCurOccurrence;
				for (int i = 0; i < iInterval; ++i) {
					lCurDate = Utils.addYearToDate(lCurDate);
				}
				if (lCurDate > lPatternEnd) {
					break;
				}
			}
			break;
		case ModelRecur.TYPE_YEAR_NTH:
			if (iMaxOccurrences > 100) {
				iMaxOccurrences = 100;
			}
			while (iCurOccurrence < iMaxOccurrences) {
				long lFirstMonthDay = Utils.getDayMonthOfYear(lCurDate, 1, iMonthOfYear);
				long lLastMonthDay = Utils.addDays(Utils.addMonthToDate(lFirstMonthDay), -1);

				// Same nth search in mMonthOfYear's month of the candidate year, advancing
				// interval years when nothing after the base is found.
				lDate = getNthWeek(lFirstMonthDay, lLastMonthDay, lPatternStart, iMask, iInstance);

				if (lDate > lPatternStart) {
					break;
				}
				if (lDate > lPatternEnd) {
					break;
				}
				
				++iCurOccurrence;
				for (int i = 0; i < iInterval; ++i) {
					lCurDate = Utils.addYearToDate(lCurDate);
				}
			}
		}
		return (lDate > lPatternEnd) ? 0 : lDate;	// an occurrence past the pattern end is none
	}

	public static boolean checkOnExceptions(Hashtable<Long, Boolean> tblExceptions, long lDate) {
		// A date passes when it is not a key of the exception table; the Boolean values are
		// ignored.
		return !tblExceptions.containsKey(lDate);
	}

	private static boolean checkDayForTheMask(long lDay, int iMask) {
		boolean bRetVal = true;
		
		// Weekday values outside 0 to 6 reach the default case and fail.
		int iWeekDay = Utils.dateToDayOfTheWeek(lDay);
		switch (iWeekDay) {
		default:
			bRetVal = false;
			break;
		case 6:
			if ((iMask & ModelRecur.DAY_SATURDAY) == 0) {
				bRetVal = false;
			}
			break;
		case 5:
			if ((iMask & ModelRecur.DAY_FRIDAY) == 0) {
				bRetVal = false;
			}
			break;
		case 4:
			if ((iMask & ModelRecur.DAY_THURSDAY) == 0) {
				bRetVal = false;
			}
			break;
		case 3:
			if ((iMask & ModelRecur.DAY_WEDNESDAY) == 0) {
				bRetVal = false;
			}
			break;
		case 2:
			if ((iMask & ModelRecur.DAY_TUESDAY) == 0) {
				bRetVal = false;
			}
			break;
		case 1:
			if ((iMask & ModelRecur.DAY_MONDAY) == 0) {
				bRetVal = false;
			}
			break;
		case 0:
			if ((iMask & ModelRecur.DAY_SUNDAY) == 0) {
				bRetVal = false;
			}
			break;
		}

		return bRetVal;
	}

	// instance 6 means the last matching day, searched backwards from the end of the month
	public static long checkNthWeek(
			long lFirstMonthDay,
			long lLastMonthDay,
			long lPatternStart,
			int iMask,
			int iInstance) {
		// Scans week by week from the month's first day, or backwards from its last day for
		// instance 6, counting masked days that lie inside the month. The count includes days on
		// or before lPatternStart, so a match must be both the instance-th such day and after the
		// start: with mask DAY_MONDAY and instance 2 the month's second Monday is returned if it
		// is after lPatternStart, otherwise 0. Instance 6 returns the first masked in-month day
		// after the start met going backwards, which is the last one.
		long lCurMonthDay;
		int iDayNumber = 1;
		
		if (iInstance != 6) {
			lCurMonthDay = lFirstMonthDay;
		}
		else {
			lCurMonthDay = lLastMonthDay;
		}
		
		boolean bFound = false;
		int iCounter = 0;
		do {
			final long[] lCurWeekDays = Utils.getDaysOfWeek(lCurMonthDay);
			for (int i = ((iInstance != 6) ? 0 : 6);
				(iInstance != 6 && (i < 7)) ||
				(iInstance == 6 && (i >= 0));
				i += (iInstance != 6) ? 1 : -1) {
				long lDay = lCurWeekDays[i];
				if (checkDayForTheMask(lDay, iMask)) {
					// Days of the scanned week outside the month are skipped and not counted.
					if ((lDay >= lFirstMonthDay) && (lDay <= lLastMonthDay)) {
						if (lDay > lPatternStart)
						{
							if ((iDayNumber == iInstance) || (iInstance == 6)) {
								bFound = true;
								return lDay;
							}
						}
						++iDayNumber;
					}
				}
			}
			
			if (!bFound) {
				if (iInstance != 6) {
					lCurMonthDay = Utils.addDays(lCurMonthDay, 7);
				}
				else {
					lCurMonthDay = Utils.addDays(lCurMonthDay, -7);
				}
				
				// At most 11 weeks are scanned before giving up with 0, more than any month spans.
				if (iCounter++ >= 10)
					break;
			}
		} while (!bFound);
		
		return 0;
	}
	
	/**
	 * Same search as checkNthWeek, used by getNextDate; returns 0 when no day qualifies within 11
	 * weeks.
	 */
	public static long getNthWeek(
			long lFirstMonthDay,
			long lLastMonthDay,
			long lPatternStart,
			int iMask,
			int iInstance) {
		int iDayNumber = 1;
		
		long lCurMonthDay;
		if (iInstance != 6) {
			lCurMonthDay = lFirstMonthDay;
		}
		else {
			lCurMonthDay = lLastMonthDay;
		}

		int iCounter = 0;
		while (true) {
			long[] lCurWeekDays = Utils.getDaysOfWeek(lCurMonthDay);
			for (int i = ((iInstance != 6) ? 0 : 6);
					(iInstance != 6 && (i < 7)) ||
					(iInstance == 6 && (i >= 0));
					i += (iInstance != 6) ? 1 : -1) {
				long lDay = lCurWeekDays[i];
				if (checkDayForTheMask(lDay, iMask)) {
					if ((lDay >= lFirstMonthDay) && (lDay <= lLastMonthDay)) {
						if (lDay > lPatternStart) {
							if ((iDayNumber == iInstance) || (iInstance == 6)) {
								return lDay;
							}
						}
						++iDayNumber;
					}
				}
			}
			
			if (iInstance != 6) {
				lCurMonthDay = Utils.addDays(lCurMonthDay, 7);
			}
			else {
				lCurMonthDay = Utils.addDays(lCurMonthDay, -7);
			}

			if (iCounter++ >= 10)
				break;
		}
		
		return 0;
	}

	
}
