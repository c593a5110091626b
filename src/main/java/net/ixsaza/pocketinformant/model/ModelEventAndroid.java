package net.ixsaza.pocketinformant.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.TimeZone;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableAlarmAndroid;
import net.ixsaza.pocketinformant.database.TableEventAndroid;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.database.ProviderEventExtra;

/**
 * An event of the Android calendar provider. Its id and calendar id are the provider's, negated,
 * so they never clash with this app's own rows. The fields the provider has no room for
 * (categories, status, privacy, icon, color, links) live in the event_android extras table. The
 * recurrence is the event's own RRULE, parsed into a ModelRecurAndroid, instead of a row of the
 * recurrence table.
 */
public class ModelEventAndroid extends ModelEvent {
	// Bundle keys of the fields ModelEvent does not save
	final static String KEY_SYNC_ID = "android_sync_id";
	final static String KEY_ANDROID_STATUS = "android_status";
	final static String KEY_RRULE = "android_rrule";
	
	// Positions in the array from getColumnIndexes, in the order of TableEventAndroid.ALL_FIELDS
	static final int COL_ID = 0;
	static final int COL_SYNC_ID = 1;
	static final int COL_CALENDAR_ID = 2;
	static final int COL_SUBJECT = 3;
	static final int COL_LOCATION = 4;
	static final int COL_DATE_START = 5;
	static final int COL_DATE_END = 6;
	static final int COL_DURATION = 7;
	static final int COL_ALL_DAY = 8;
	static final int COL_RRULE = 9;
	static final int COL_ANDROID_STATUS = 12;
	static final int COL_HAS_ALARM = 13;
	static final int COL_NOTE = 17;
	static final int COL_TIMEZONE = 18;
	
	// No initialisers: ModelEvent(Bundle) calls load() before they would run
	String mSyncId;				// provider _sync_id, null for events not synced yet
	int mAndroidStatus;			// provider eventStatus, 2 = canceled
	String mRrule;				// RRULE as read; null once setPattern replaces it
	ModelRecur mPattern;		// parsed or assigned recurrence, null if not repeating
	boolean mAttendeesLoaded;	// the attendee list is the full list, so saveAttendees may write it
	
	public ModelEventAndroid() {
		super();
		mType = TYPE_ANDROID;
	}
	
	/**
	 * Also takes the Bundle of a plain ModelEvent, which becomes an Android event.
	 */
	public ModelEventAndroid(Bundle state, MainDbInterface db) {
		super(state);
		mType = TYPE_ANDROID;
		initPattern(db);
	}
	
	public ModelEventAndroid(Cursor c, MainDbInterface db) {
		this(c, db, getColumnIndexes(c));
	}
	
	/**
	 * Reads a row of TableEventAndroid.ALL_FIELDS by the positions getColumnIndexes gave. The
	 * reminders are read only when the row says it has some.
	 */
	public ModelEventAndroid(Cursor c, MainDbInterface db, int[] aiColumns) {
		super();
		mType = TYPE_ANDROID;
		
		mId				= -c.getLong(aiColumns[COL_ID]);
		mSyncId			= c.getString(aiColumns[COL_SYNC_ID]);
		mCalendarId		= -c.getLong(aiColumns[COL_CALENDAR_ID]);
		mSubject		= nonNull(c.getString(aiColumns[COL_SUBJECT]));
		mLocation		= nonNull(c.getString(aiColumns[COL_LOCATION]));
		mDateStart		= c.getLong(aiColumns[COL_DATE_START]);
		// Repeating events have no dtend, only an RFC 2445 duration
		mDateEnd		= c.isNull(aiColumns[COL_DATE_END]) ?
				mDateStart + parseDuration(c.getString(aiColumns[COL_DURATION])) : c.getLong(aiColumns[COL_DATE_END]);
		mAllDay			= c.getInt(aiColumns[COL_ALL_DAY]) != 0;
		mRrule			= c.getString(aiColumns[COL_RRULE]);
		mAndroidStatus	= c.getInt(aiColumns[COL_ANDROID_STATUS]);
		mNote			= nonNull(c.getString(aiColumns[COL_NOTE]));
		mTimezoneStart	= c.getString(aiColumns[COL_TIMEZONE]);
		
		if (c.getInt(aiColumns[COL_HAS_ALARM]) != 0)
			mAlarmList = TableAlarmAndroid.getAlarmList(-mId, db);
		
		// Parsed now, while the dates are still the series' own; the day lists move them to the
		// instance afterwards.
		initPattern(db);
		ModelEventCache.clearCache(mId);
	}
	
	public static int[] getColumnIndexes(Cursor c) {
		int[] aiColumns = new int[TableEventAndroid.ALL_FIELDS.length];
		for (int i = 0; i < aiColumns.length; i++)
			aiColumns[i] = c.getColumnIndexOrThrow(TableEventAndroid.ALL_FIELDS[i]);
		return aiColumns;
	}
	
	static String nonNull(String s) {
		return (s == null) ? "" : s;
	}
	
	/**
	 * RFC 2445 durations such as "P3600S", "PT1H" or "P1D", in milliseconds. Null gives 0.
	 */
	static long parseDuration(String strDuration) {
		long lTotal = 0, lNumber = 0;
		if (strDuration == null)
			return 0;
		for (char ch : strDuration.toCharArray()) {
			if (ch >= '0' && ch <= '9') {
				lNumber = lNumber * 10 + (ch - '0');
				continue;
			}
			switch (ch) {
			case 'W': lTotal += lNumber * 7 * ModelEventCache.DAY; break;
			case 'D': lTotal += lNumber * ModelEventCache.DAY; break;
			case 'H': lTotal += lNumber * 3600000L; break;
			case 'M': lTotal += lNumber * 60000L; break;
			case 'S': lTotal += lNumber * 1000L; break;
			}
			lNumber = 0;
		}
		return strDuration.startsWith("-") ? -lTotal : lTotal;
	}
	
	void initPattern(MainDbInterface db) {
		if (mPattern == null && !TextUtils.isEmpty(mRrule))
			mPattern = ModelRecurAndroid.createFromRFC2445String(this, mRrule, db.mCtx);
	}
	
	//
	// Accessors
	//
	
	public int getAndroidStatus() {
		return mAndroidStatus;
	}
	
	public String getSyncId() {
		return mSyncId;
	}
	
	public void setSyncId(String strSyncId) {
		mSyncId = strSyncId;
	}
	
	/**
	 * Replaces the recurrence; null makes the event a single one. The RRULE is rebuilt from it
	 * when the event is written.
	 */
	public void setPattern(ModelRecur pattern) {
		mPattern = pattern;
		mRrule = null;
	}
	
	@Override
	public ModelRecur getPattern(MainDbInterface db) {
		initPattern(db);
		return mPattern;
	}
	
	@Override
	public boolean isRecurring() {
		return mPattern != null || !TextUtils.isEmpty(mRrule);
	}
	
	/**
	 * A recurrence id of 0 cuts the event loose from its series (one instance edited or moved on
	 * its own), so the rule goes too.
	 */
	@Override
	public void setRecurId(long lRecurId) {
		super.setRecurId(lRecurId);
		if (lRecurId == 0)
			setPattern(null);
	}
	
	/**
	 * The rule belongs to the event itself, so unlike a Pocket Informant event a copy keeps it.
	 */
	@Override
	public void makeCopy(ModelEvent event) {
		super.makeCopy(event);
		if (event instanceof ModelEventAndroid) {
			mRrule = ((ModelEventAndroid) event).mRrule;
			mPattern = ((ModelEventAndroid) event).mPattern;
		}
	}
	
	@Override
	public boolean isReadOnly() {
		return !isNew() && !AppPreferences.getCalendarEditable(mCalendarId);
	}
	
	@Override
	public void setAttendeeList(Vector<ModelAttendee> attendees) {
		super.setAttendeeList(attendees);
		mAttendeesLoaded = true;
	}
	
	/**
	 * Makes sure the event names an Android calendar, taking the default event calendar when it
	 * does not.
	 */
	public void updateCalendar(MainDbInterface db) {
		if (mCalendarId >= 0)
			mCalendarId = db.mPrefs.getLong("CalendarDefaultEvent");
	}
	
	String getRRule() {
		if (mRrule != null || mPattern == null)
			return mRrule;
		ModelRecurAndroid rule;
		if (mPattern instanceof ModelRecurAndroid) {
			rule = (ModelRecurAndroid) mPattern;
		} else {
			rule = new ModelRecurAndroid();
			rule.makeCopy(mPattern);
		}
		return rule.toRFC2445String(mAllDay);
	}
	
	//
	// Bundle
	//
	
	@Override
	public void load(Bundle icicle) {
		super.load(icicle);
		mSyncId = icicle.getString(KEY_SYNC_ID);
		mAndroidStatus = icicle.getInt(KEY_ANDROID_STATUS);
		mRrule = icicle.getString(KEY_RRULE);
		mPattern = null;
	}
	
	@Override
	public void save(Bundle outState) {
		super.save(outState);
		outState.putString(KEY_SYNC_ID, mSyncId);
		outState.putInt(KEY_ANDROID_STATUS, mAndroidStatus);
		outState.putString(KEY_RRULE, getRRule());
	}
	
	//
	// Calendar provider
	//
	
	/**
	 * Events columns for insert and update. All-day events go in as UTC midnights with an
	 * exclusive end, as the provider wants them. A repeating event gets its rule and a duration
	 * instead of an end.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		long lStart = mDateStart;
		long lEnd = mDateEnd;
		String strTimezone = TextUtils.isEmpty(mTimezoneStart) ? TimeZone.getDefault().getID() : mTimezoneStart;
		if (mAllDay) {
			lStart = ModelEventCache.toUTCDay(getDateStart());
			lEnd = ModelEventCache.toUTCDay(getDateEnd()) + ModelEventCache.DAY;
			strTimezone = "UTC";
		}
		
		values.put(TableEventAndroid.KEY_CALENDAR_ID, -mCalendarId);
		values.put(TableEventAndroid.KEY_SUBJECT, mSubject);
		values.put(TableEventAndroid.KEY_LOCATION, mLocation);
		values.put(TableEventAndroid.KEY_NOTE, mNote);
		values.put(TableEventAndroid.KEY_DATE_START, lStart);
		values.put(TableEventAndroid.KEY_ALL_DAY, mAllDay ? 1 : 0);
		values.put(TableEventAndroid.KEY_TIMEZONE, strTimezone);
		values.put(TableEventAndroid.KEY_HAS_ALARM, TextUtils.isEmpty(mAlarmList) ? 0 : 1);
		
		String strRule = getRRule();
		if (TextUtils.isEmpty(strRule)) {
			values.put(TableEventAndroid.KEY_DATE_END, lEnd);
			values.putNull(TableEventAndroid.KEY_RRULE);
			values.putNull(TableEventAndroid.KEY_DURATION);
		} else {
			values.putNull(TableEventAndroid.KEY_DATE_END);
			values.put(TableEventAndroid.KEY_RRULE, strRule);
			values.put(TableEventAndroid.KEY_DURATION, mAllDay ?
					"P" + Math.max(1, (lEnd - lStart) / ModelEventCache.DAY) + "D" : "P" + Math.max(0, (lEnd - lStart) / 1000) + "S");
		}
		return values;
	}
	
	/**
	 * Reads an event_android row (ProviderEventExtra.EVENT_EXTRA_ALL_FIELDS). The sync id stays
	 * the provider's.
	 */
	public void initWithExtraFields(Cursor c) {
		mCategories	= nonNull(c.getString(c.getColumnIndexOrThrow(ProviderEventExtra.KEY_EVENT_EXTRA_CATEGORIES)));
		mStatus		= c.getInt(c.getColumnIndexOrThrow(ProviderEventExtra.KEY_EVENT_EXTRA_STATUS));
		mPrivacy	= c.getInt(c.getColumnIndexOrThrow(ProviderEventExtra.KEY_EVENT_EXTRA_PRIVACY));
		mIcon		= c.getString(c.getColumnIndexOrThrow(ProviderEventExtra.KEY_EVENT_EXTRA_ICON));
		mColor		= c.getString(c.getColumnIndexOrThrow(ProviderEventExtra.KEY_EVENT_EXTRA_COLOR));
		mLinks		= c.getString(c.getColumnIndexOrThrow(ProviderEventExtra.KEY_EVENT_EXTRA_LINKS));
	}
	
	/**
	 * The row id (the provider id) is written only for inserts.
	 */
	public ContentValues getExtraFieldContentValues(boolean bIncludeId) {
		ContentValues values = new ContentValues();
		if (bIncludeId)
			values.put(ProviderEventExtra.KEY_EVENT_EXTRA_ROWID, -mId);
		values.put(ProviderEventExtra.KEY_EVENT_EXTRA_CATEGORIES, mCategories);
		values.put(ProviderEventExtra.KEY_EVENT_EXTRA_STATUS, mStatus);
		values.put(ProviderEventExtra.KEY_EVENT_EXTRA_PRIVACY, mPrivacy);
		values.put(ProviderEventExtra.KEY_EVENT_EXTRA_ICON, mIcon);
		values.put(ProviderEventExtra.KEY_EVENT_EXTRA_COLOR, mColor);
		values.put(ProviderEventExtra.KEY_EVENT_EXTRA_LINKS, mLinks);
		values.put(ProviderEventExtra.KEY_EVENT_EXTRA_SYNC_ID, mSyncId);
		return values;
	}
	
	static Uri getAttendeesUri() {
		return Uri.parse("content://" + Utils.getCalendarContentProvider() + "/attendees");
	}
	
	/**
	 * Reads the provider's attendees of this event. A new event keeps the list it has.
	 */
	public void loadAttendees(Context ctx) {
		if (isNew())
			return;
		Vector<ModelAttendee> attendees = new Vector<ModelAttendee>();
		try {
			Cursor c = ctx.getContentResolver().query(getAttendeesUri(),
					new String[] { ModelAttendee.FIELD_EVENT_ID, ModelAttendee.FIELD_NAME, ModelAttendee.FIELD_EMAIL,
						ModelAttendee.FIELD_STATUS, ModelAttendee.FIELD_RELATIONSHIP, ModelAttendee.FIELD_TYPE },
					ModelAttendee.FIELD_EVENT_ID + " = ?", new String[] { "" + (-mId) }, null);
			if (c != null) {
				while (c.moveToNext())
					attendees.add(new ModelAttendee(c));
				c.close();
			}
		} catch (Exception ex) {
			Log.e("PI", "ModelEventAndroid.loadAttendees: " + ex.toString());
			return;
		}
		setAttendeeList(attendees);
	}
	
	/**
	 * Replaces the provider's attendees with the list. An empty list that was never loaded or set
	 * is left alone, so committing an event read from a day list keeps its attendees.
	 */
	public void saveAttendees(Context ctx) {
		if (getAttendeeList().isEmpty() && !mAttendeesLoaded)
			return;
		try {
			ContentResolver resolver = ctx.getContentResolver();
			resolver.delete(getAttendeesUri(), ModelAttendee.FIELD_EVENT_ID + " = ?", new String[] { "" + (-mId) });
			for (ModelAttendee attendee : getAttendeeList()) {
				attendee.setEventId(-mId);
				resolver.insert(getAttendeesUri(), attendee.getContentValues());
			}
		} catch (Exception ex) {
			Log.e("PI", "ModelEventAndroid.saveAttendees: " + ex.toString());
		}
	}
}
