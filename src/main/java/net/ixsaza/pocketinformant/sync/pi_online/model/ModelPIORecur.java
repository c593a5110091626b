/*
 * Holds one recurrence rule as the server sends it and converts it to and from server JSON and a
 * device ModelRecur. The server keeps four base types plus optional nth-weekday entries, and the
 * device folds both into one type code from 0 to 5, so monthly and yearly each become two device
 * types. saveToDevice and loadFromDevice compare field by field, copy across only differing
 * values, and return true when anything changed. Lists are stored whole for JSON, but only their
 * first element reaches the device, except days of the week, which become a bit mask.
 */
package net.ixsaza.pocketinformant.sync.pi_online.model;

import android.text.TextUtils;
import android.text.format.Time;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.sync.pi_online.PIOnlineUtils;
import net.ixsaza.pocketinformant.sync.pi_online.PISyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONArray;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONException;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

public class ModelPIORecur {

	/**
	 * Server type codes. Device codes differ: 1 is weekly, 2 and 3 are monthly, 4 and 5 are
	 * yearly, and any other value is daily.
	 */
	public static final int TYPE_PIO_DAILY = 0;
	public static final int TYPE_PIO_WEEKLY = 1;
	public static final int TYPE_PIO_MONTHLY = 2;
	public static final int TYPE_PIO_YEARLY = 3;

	/**
	 * Server weekdays run from 1 (Sunday) to 7 (Saturday). The device uses one bit per day
	 * instead, from 1 for Sunday to 64 for Saturday.
	 */
	public static final int WEEKDAY_PIO_SUNDAY = 1;
	public static final int WEEKDAY_PIO_MONDAY = 2;
	public static final int WEEKDAY_PIO_TUESDAY = 3;
	public static final int WEEKDAY_PIO_WEDNESDAY = 4;
	public static final int WEEKDAY_PIO_THURSDAY = 5;
	public static final int WEEKDAY_PIO_FRIDAY = 6;
	public static final int WEEKDAY_PIO_SATURDAY = 7;

	public static final String JSON_TZ = "creationTz";
	public static final String JSON_TYPE = "type";
	public static final String JSON_INTERVAL = "interval";
	public static final String JSON_COUNT = "count";
	public static final String JSON_END_DATE = "endDate";
	public static final String JSON_DAYS_OF_WEEK = "daysOfWeek";
	public static final String JSON_DAYS_OF_MONTH = "daysOfMonth";
	public static final String JSON_MONTHS_OF_YEAR = "monthsOfYear";
	public static final String JSON_NTH_WEEK_DAYS = "nthWeekDays";

	String mTz;
	int mType;
	int mInterval;
	/**
	 * A count of 0 is left out of the JSON in toJson.
	 */
	int mCount;
	long mEndDate;
	/**
	 * Each list can hold several server values, but device sync reads only element 0 of the
	 * day-of-month and month lists.
	 */
	Vector<Integer> mDaysOfWeek = new Vector<Integer>();
	Vector<Integer> mDaysOfMonth = new Vector<Integer>();
	Vector<Integer> mMonthsOfYear = new Vector<Integer>();
	Vector<NthWeekInfo> mNthWeekDays = new Vector<NthWeekInfo>();

	public ModelPIORecur() {
	}

	/**
	 * One nth-weekday entry: a week number and a server weekday. Only the first entry in
	 * mNthWeekDays is synced with the device.
	 */
	public static class NthWeekInfo {
		public static final String JSON_NTH_WEEK_NUMBER = "weekNumber";
		public static final String JSON_NTH_DAY_OF_WEEK = "dayOfWeek";

		int mWeekNumber;
		int mDayOfWeek;

		public NthWeekInfo() {
		}

		/**
		 * Missing keys leave the field at 0. A read failure is printed and swallowed, so fields
		 * read before it keep their values.
		 */
		public NthWeekInfo(PIJSONObject json) {
			try {
				if (json.has(JSON_NTH_DAY_OF_WEEK))
					mDayOfWeek = json.getInt(JSON_NTH_DAY_OF_WEEK);
				if (json.has(JSON_NTH_WEEK_NUMBER))
					mWeekNumber = json.getInt(JSON_NTH_WEEK_NUMBER);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public PIJSONObject toJson() {
			PIJSONObject json = new PIJSONObject();
			try {
				json.put(JSON_NTH_DAY_OF_WEEK, mDayOfWeek);
				json.put(JSON_NTH_WEEK_NUMBER, mWeekNumber);
			} catch (Exception e) {
				Utils.logException(e);
			}
			return json;
		}
	}

	/**
	 * Any exception stops parsing at that point, so later fields stay at their defaults. baseDate
	 * supplies the day of the month when the JSON gives none.
	 */
	public ModelPIORecur(PIJSONObject json, Time baseDate) {
		this();
		try {
			if (json.has(JSON_TZ))
				mTz = json.getString(JSON_TZ);
			if (json.has(JSON_TYPE))
				mType = json.getInt(JSON_TYPE);
			if (json.has(JSON_INTERVAL))
				mInterval = json.getInt(JSON_INTERVAL);
			if (json.has(JSON_COUNT))
				mCount = json.getInt(JSON_COUNT);
			if (json.has(JSON_END_DATE))
				mEndDate = PIOnlineUtils.stringToDate(json.getString(JSON_END_DATE));

			loadArray(json, JSON_DAYS_OF_WEEK, mDaysOfWeek);
			loadArray(json, JSON_DAYS_OF_MONTH, mDaysOfMonth);
			// This gives monthly and yearly rules a day to map to the device, e.g. a base date on
			// the 15th yields [15].
			if (mDaysOfMonth.isEmpty()) mDaysOfMonth.add(baseDate.monthDay);
			loadArray(json, JSON_MONTHS_OF_YEAR, mMonthsOfYear);

			if (json.has(JSON_NTH_WEEK_DAYS)) {
				PIJSONArray array = json.getJSONArray(JSON_NTH_WEEK_DAYS);
				for (int i=0; i<array.length(); i++) {
					mNthWeekDays.add(new NthWeekInfo(array.getJSONObject(i)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The end date and all four arrays are always written, empty or not. Only the count is dropped
	 * when 0.
	 */
	public PIJSONObject toJson() {
		PIJSONObject json = new PIJSONObject();
		try {
			json.put(JSON_TZ, mTz);
			json.put(JSON_TYPE, mType);
			json.put(JSON_INTERVAL, mInterval);
			if (mCount != 0) {
				json.put(JSON_COUNT, mCount);
			}
			json.put(JSON_END_DATE, PIOnlineUtils.dateToString(mEndDate));

			saveArray(json, JSON_DAYS_OF_WEEK, mDaysOfWeek);
			saveArray(json, JSON_DAYS_OF_MONTH, mDaysOfMonth);
			saveArray(json, JSON_MONTHS_OF_YEAR, mMonthsOfYear);

			PIJSONArray array = new PIJSONArray();
			for (NthWeekInfo info : mNthWeekDays) {
				array.put(info.toJson());
			}
			json.put(JSON_NTH_WEEK_DAYS, array);
		} catch (Exception e) {
			Utils.logException(e);
		}
		return json;
	}

	/**
	 * Field changes go to deviceModel in place. The return value tells the caller whether the
	 * device record needs saving.
	 */
	public boolean saveToDevice(PISyncAdapter parent, ModelRecur deviceModel) {
		boolean retVal = false;

		if (!TextUtils.equals(deviceModel.getTimezone(), mTz)) {
			deviceModel.setTimezone(mTz);
			retVal = true;
		}
		// Nth entries choose the device subtype, e.g. server MONTHLY with one nth entry gives 3
		// and without one gives 2.
		if (deviceModel.getType() != typeServerToDevice(mType, mNthWeekDays.size() != 0)) {
			deviceModel.setType(typeServerToDevice(mType, mNthWeekDays.size() == 0 ? false : true));
			retVal = true;
		}
		if (deviceModel.getInterval() != mInterval) {
			deviceModel.setInterval(mInterval);
			retVal = true;
		}
		if (deviceModel.getOccurrences() != mCount) {
			deviceModel.setOccurrences(mCount);
			retVal = true;
		}
		if (deviceModel.getPatternDateEnd() != mEndDate) {
			deviceModel.setPatternDateEnd(mEndDate);
			retVal = true;
		}
		// Skipped when nth entries exist, because the block below sets the mask to that entry's
		// single weekday.
		if ((mNthWeekDays.size() == 0) && (deviceModel.getDayOfWeekMask() != dayOfWeekServerToDevice(mDaysOfWeek))) {
			deviceModel.setDayOfWeekMask(dayOfWeekServerToDevice(mDaysOfWeek));
			retVal = true;
		}
		if (deviceModel.getDayOfMonth() != getDayOfMonthServerToDevice(getFirstArrayElement(mDaysOfMonth))) {
			deviceModel.setDayOfMonth(getDayOfMonthServerToDevice(getFirstArrayElement(mDaysOfMonth)));
			retVal = true;
		}
		// Server months are 1-based and the device's are 0-based, so server 3 is stored as 2.
		if (deviceModel.getMonthOfYear() != getMonthServerToDevice(getFirstArrayElement(mMonthsOfYear))) {
			deviceModel.setMonthOfYear(getMonthServerToDevice(getFirstArrayElement(mMonthsOfYear)));
			retVal = true;
		}

		if (mNthWeekDays.size() != 0) {
			NthWeekInfo weekInfo = mNthWeekDays.elementAt(0);
			if (deviceModel.getDayOfWeekMask() != dayOfWeekServerToDevice(weekInfo.mDayOfWeek)) {
				deviceModel.setDayOfWeekMask(dayOfWeekServerToDevice(weekInfo.mDayOfWeek));
				retVal = true;
			}
			// Week numbers pass through unchanged.
			if (deviceModel.getInstance() != instanceServerToDevice(weekInfo.mWeekNumber)) {
				deviceModel.setInstance(instanceServerToDevice(weekInfo.mWeekNumber));
				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * Types 2, 4 and 5 carry a day of the month, types 4 and 5 a month, and types 3 and 5 an nth
	 * weekday. Other fields stay untouched for the types that lack them.
	 */
	public boolean loadFromDevice(PISyncAdapter parent, ModelRecur deviceModel) {
		boolean retVal = false;

		if (!TextUtils.equals(deviceModel.getTimezone(), mTz)) {
			mTz = deviceModel.getTimezone();
			retVal = true;
		}
		// Subtypes collapse here, e.g. device 3 and 2 both give MONTHLY. The nth entry below keeps
		// the difference.
		if (mType != typeDeviceToServer(deviceModel.getType())) {
			mType = typeDeviceToServer(deviceModel.getType());
			retVal = true;
		}
		if (deviceModel.getInterval() != mInterval) {
			mInterval = deviceModel.getInterval();
			retVal = true;
		}
		if (deviceModel.getOccurrences() != mCount) {
			mCount = deviceModel.getOccurrences();
			retVal = true;
		}
		if (deviceModel.getPatternDateEnd() != mEndDate) {
			mEndDate = deviceModel.getPatternDateEnd();
			retVal = true;
		}
		// Nth-weekday device types (3, 5) keep their weekday in mNthWeekDays instead
		if ((deviceModel.getType() == 3) || (deviceModel.getType() == 5)) {
			if (mDaysOfWeek.size() > 0) {
				mDaysOfWeek.clear();
				retVal = true;
			}
		} else if (deviceModel.getDayOfWeekMask() != dayOfWeekServerToDevice(mDaysOfWeek)) {
			dayOfWeekDeviceToServer(mDaysOfWeek, deviceModel.getDayOfWeekMask());
			retVal = true;
		}
		// setFirstArrayElement replaces the whole list, so extra server days of the month are
		// dropped once a value differs.
		if (((deviceModel.getType() == 2) || (deviceModel.getType() == 5) || (deviceModel.getType() == 4)) &&
			(getDayOfMonthDeviceToServer(deviceModel.getDayOfMonth()) != getFirstArrayElement(mDaysOfMonth))) {
			setFirstArrayElement(mDaysOfMonth, getDayOfMonthDeviceToServer(deviceModel.getDayOfMonth()));
			retVal = true;
		}
		// Device month 0 compares as server month 1.
		if (((deviceModel.getType() == 5) || (deviceModel.getType() == 4)) &&
			(getMonthDeviceToServer(deviceModel.getMonthOfYear()) != getFirstArrayElement(mMonthsOfYear))) {
			setFirstArrayElement(mMonthsOfYear, getMonthDeviceToServer(deviceModel.getMonthOfYear()));
			retVal = true;
		}
		if ((deviceModel.getType() == 3) || (deviceModel.getType() == 5)) {
			// An empty entry is added so the weekday and week number below have somewhere to go.
			// It counts as a change.
			if (mNthWeekDays.size() == 0) {
				mNthWeekDays.add(new NthWeekInfo());
				retVal = true;
			}
			NthWeekInfo weekInfo = mNthWeekDays.elementAt(0);
			// The whole device mask goes through the single-value converter, which maps only one
			// exact flag to a weekday.
			if (deviceModel.getDayOfWeekMask() != dayOfWeekServerToDevice(weekInfo.mDayOfWeek)) {
				weekInfo.mDayOfWeek = dayOfWeekDeviceToServer(deviceModel.getDayOfWeekMask());
				retVal = true;
			}
			if (deviceModel.getInstance() != instanceServerToDevice(weekInfo.mWeekNumber)) {
				weekInfo.mWeekNumber = instanceDeviceToServer(deviceModel.getInstance());
				retVal = true;
			}
		} else if (mNthWeekDays.size() > 0) {
			mNthWeekDays.clear();
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Appends to output without clearing it. A missing key leaves output unchanged.
	 */
	private void loadArray(PIJSONObject json, String name, Vector<Integer> output) throws PIJSONException {
		if (json.has(name)) {
			PIJSONArray array = json.getJSONArray(name);
			for (int i=0; i<array.length(); i++) {
				output.add(array.getInt(i));
			}
		}
	}

	/**
	 * Always writes the key, as an empty array when values is empty.
	 */
	private void saveArray(PIJSONObject json, String name, Vector<Integer> values) throws PIJSONException {
		PIJSONArray array = new PIJSONArray();
		for (Integer value : values) {
			array.put(value);
		}
		json.put(name, array);
	}

	/**
	 * Device 0 and any unknown code map to DAILY.
	 */
	private int typeDeviceToServer(int type) {
		switch (type) {
		case 1: return TYPE_PIO_WEEKLY;
		case 2: return TYPE_PIO_MONTHLY;
		case 3: return TYPE_PIO_MONTHLY;
		case 4: return TYPE_PIO_YEARLY;
		case 5: return TYPE_PIO_YEARLY;
		default: return TYPE_PIO_DAILY;
		}
	}

	/**
	 * nthWeekdays matters only for monthly and yearly. Daily and unknown types give 0.
	 */
	private int typeServerToDevice(int type, boolean nthWeekdays) {
		switch (type) {
		case TYPE_PIO_WEEKLY: return 1;
		case TYPE_PIO_MONTHLY: return nthWeekdays ? 3 : 2;
		case TYPE_PIO_YEARLY: return nthWeekdays ? 5 : 4;
		default: return 0;
		}
	}

	/**
	 * An empty list reads as 0, which the callers treat as a real value.
	 */
	private int getFirstArrayElement(Vector<Integer> array) {
		return (array.size() == 0) ? 0 : array.elementAt(0);
	}

	private void setFirstArrayElement(Vector<Integer> array, int value) {
		array.removeAllElements();
		array.add(value);
	}

	/**
	 * ORs one flag per server day, e.g. [2, 4] (Monday, Tuesday) gives 2|4 = 6. An empty list
	 * gives 0.
	 */
	private int dayOfWeekServerToDevice(Vector<Integer> input) {
		int output = 0;

		for (int dayPio : input) {
			output |= dayOfWeekServerToDevice(dayPio);
		}

		return output;
	}

	/**
	 * Tests each bit in Sunday-to-Saturday order, e.g. mask 6 gives [2, 3]. A mask of 0 leaves
	 * output empty.
	 */
	private void dayOfWeekDeviceToServer(Vector<Integer> output, int input) {
		output.clear();
		// Device weekday bit flags, Sunday through Saturday
		int [] inputArray = {1, 2, 4, 8, 16, 32, 64};

		for (int current : inputArray) {
			if ((current & input) == current) {
				output.add(dayOfWeekDeviceToServer(current));
			}
		}
	}

	/**
	 * Sunday and any value outside 2 to 7 both map to flag 1.
	 */
	private int dayOfWeekServerToDevice(int input) {

		switch (input) {
		case WEEKDAY_PIO_MONDAY: return 2;
		case WEEKDAY_PIO_TUESDAY: return 4;
		case WEEKDAY_PIO_WEDNESDAY: return 8;
		case WEEKDAY_PIO_THURSDAY: return 16;
		case WEEKDAY_PIO_FRIDAY: return 32;
		case WEEKDAY_PIO_SATURDAY: return 64;
		default: return 1;
		}
	}

	/**
	 * Only exact single flags match. Anything else, including combined masks, gives Sunday.
	 */
	private int dayOfWeekDeviceToServer(int input) {
		switch (input) {
		case 2: return WEEKDAY_PIO_MONDAY;
		case 4: return WEEKDAY_PIO_TUESDAY;
		case 8: return WEEKDAY_PIO_WEDNESDAY;
		case 16: return WEEKDAY_PIO_THURSDAY;
		case 32: return WEEKDAY_PIO_FRIDAY;
		case 64: return WEEKDAY_PIO_SATURDAY;
		default: return WEEKDAY_PIO_SUNDAY;
		}
	}

	/**
	 * Both sides number days of the month the same way, so no shift is needed.
	 */
	private int getDayOfMonthDeviceToServer(int deviceDayOfMonth) {
		return deviceDayOfMonth;
	}

	private int getDayOfMonthServerToDevice(int serverDayOfMonth) {
		return serverDayOfMonth;
	}

	private int getMonthDeviceToServer(int deviceMonth) { // Months are 0-based on the device.
		return deviceMonth + 1;
	}

	/**
	 * Reverses getMonthDeviceToServer, e.g. server 12 becomes device 11.
	 */
	private int getMonthServerToDevice(int serverMonth) {
		return serverMonth - 1;
	}

	private int instanceDeviceToServer(int deviceInstance) {
		return deviceInstance;
	}

	private int instanceServerToDevice(int serverInstance) {
		return serverInstance;
	}
}
