/*
 * Holds one calendar event and converts it between a database Cursor row (looked up by column name
 * or through a precomputed index array), an Android Bundle (save/load, with each attendee nested
 * as its own Bundle) and ContentValues for database writes. Dates are stored raw, but for all-day
 * events the start and end getters go through ModelEventCache, keyed by the event id. So setId,
 * setDateStart, setDateEnd and setAllDay clear that cache entry, and changes made by assigning
 * fields directly skip this. Display helpers build the subject with a year count, alarm
 * descriptions, a row of status icons and a color taken from the event, a category or its
 * calendar.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Set;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.drawable.ModelIconsDrawable;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Overrides the id, external UID, modified and Bundle-save hooks of BaseSyncableModel so the sync
 * layer works on event fields.
 */
public class ModelEvent extends BaseSyncableModel {
	/**
	 * Values of mType; getOriginal passes the type to the event table lookup so an event is
	 * re-read from the matching source.
	 */
	final static public int TYPE_PI = 0;
	final static public int TYPE_ANDROID = 1;
	
	/**
	 * Values of mStatus; a new event starts as STATUS_BUSY.
	 */
	final static public int STATUS_FREE = 0;
	final static public int STATUS_TENTATIVE = 1;
	final static public int STATUS_BUSY = 2;
	final static public int STATUS_OUT_OF_OFFICE = 3;

	/**
	 * These two keys exist only in the Bundle form, so type and recurrence-instance flag survive
	 * save/load and makeCopy but are never written by getContentValues or read from a Cursor.
	 */
	final static public String KEY_VIRTUAL_TYPE = "virtualType";
	final static public String KEY_VIRTUAL_RECUR_INSTANCE = "virtualRecurInstance";
	
	String mSubject;			// title of the event
	String mLocation;			// Location of the event
	/**
	 * Public, so a direct assignment here skips the cache clearing that setDateStart does.
	 */
	public long mDateStart;			// when the event starts
	public long mDateEnd;			// when the event ends
	boolean mAllDay;			// all day event or not
	/**
	 * Kept in step with mAttendeesList by setAttendeeList (list to string) and loadAttendees
	 * (string to list).
	 */
	String mAttendees;			// Comma separated attendee e-mails
	/**
	 * Read by getAlarmListFormatted, which turns each entry into milliseconds with minutes * 60 *
	 * 1000.
	 */
	String mAlarmList;			// Minutes to alert before Event starts. Comma separated, can have multiple alert times
	int mStatus;				// Is the time blocked out or just tentatively reserved
	String mNote;				// Note about the event
	/**
	 * Non-zero means isRecurring is true and getPattern does a table lookup; makeCopy resets it to
	 * 0.
	 */
	long mRecurId;				// Id of the recurrence pattern, 0 if not repeating
	String mCategories;			// Categories for the event
	int mPrivacy;				// 0 for no privacy, greater than 0 is the privacy level
	long mExceptionId;			// Exception id of a repeating event instance
	String mExternalUID;		// External source's UID
	long mModified;				// Date of the last modification
	/**
	 * A non-empty name makes isTemplate true; getTemplateName turns null into "".
	 */
	String mTemplateName;			// If this is an event template, then it has a name
	/**
	 * setModelIcon and setModelColor store null for an empty string, while their getters return ""
	 * for null, so the database may receive null but callers never see it.
	 */
	String mIcon;				// Icon assigned to this event or template
	String mColor;				// Color assigned to this event or template
	String mLinks;				// Links associated with this event 
	
	int mType;					// 0 = Pocket Informant event and 1 android event
	/**
	 * Passed negated to the all-day date cache and checked before adding the year count to the
	 * display subject.
	 */
	boolean mRecurInstance;		// if this is a repeating instance
	Vector<ModelAttendee> mAttendeesList;
    long mCalendarId;
    /**
     * Set to true only by setTempPattern; nothing here resets it, and neither field is saved to a
     * Bundle or the database.
     */
    boolean mHasTempPattern;
    String mTimezoneStart;
    String mTimezoneEnd;
    
    ModelRecur mTempPattern;
    
	public ModelEvent() {
		// Start at the current time, rounded down to the quarter hour
		long lStart = System.currentTimeMillis();
		// Truncates epoch milliseconds to a multiple of 900000 (15 minutes); for example
		// 1,000,950,000 becomes 1112 * 900000 = 1,000,800,000.
		lStart = (lStart / 900000L) * 900000L;
		// Setting the start through the setter also clears any cached all-day dates for the
		// current mId.
		setDateStart(lStart);

		// Use the default event length (minutes)
		setDateEnd(lStart + Utils.getDefaultDuration() * 60 * 1000);
		
		// Initialize the rest to blank values instead of null
		mSubject 		= "";
		mLocation		= "";
		mAttendees		= "";
		mNote 			= "";
		mCategories		= "";
		mAlarmList		= "";
		mExternalUID	= "";
		mTemplateName	= "";
		mIcon			= "";
		mColor			= "";
		mLinks			= "";
		
		// Pocket Informant only event and non-reoccurring
		mStatus			= STATUS_BUSY;
		mType			= TYPE_PI;
		mRecurInstance	= false;
		mAttendeesList = new Vector<ModelAttendee>();
		mCalendarId		= 0;
		
		// Apply the system default privacy
		setPrivacy(Utils.getPrivacyDefault());
    }

    /**
     * Defaults from the no-argument constructor are applied first, then load overwrites every
     * field; a key missing from the Bundle yields null, 0 or false, not the blank default.
     */
    public ModelEvent(Bundle state) {
    	this();
    	
    	load(state);
    }

    /**
     * Each getColumnIndexOrThrow throws if the row lacks that column, so the query must select all
     * of them. Type and recurrence-instance flag keep their defaults, and the attendee list stays
     * empty until loadAttendees runs.
     */
    public ModelEvent(Cursor cursor) {
    	this();
    	
		// Fields are assigned directly, so no setter runs and a null column replaces the ""
		// default.
		mId				= cursor.getLong(cursor.getColumnIndexOrThrow("event_id"));
		mSubject	 	= cursor.getString(cursor.getColumnIndexOrThrow("subject"));
		mLocation		= cursor.getString(cursor.getColumnIndexOrThrow("location"));
		mDateStart 		= cursor.getLong(cursor.getColumnIndexOrThrow("date_start"));
		mDateEnd 		= cursor.getLong(cursor.getColumnIndexOrThrow("date_end"));
		mAllDay 		= (cursor.getInt(cursor.getColumnIndexOrThrow("all_day")) != 0);
		mAttendees		= cursor.getString(cursor.getColumnIndexOrThrow("attendees"));
		mAlarmList		= cursor.getString(cursor.getColumnIndexOrThrow("alarm"));
		mStatus			= cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		mNote	 		= cursor.getString(cursor.getColumnIndexOrThrow("note"));
		mRecurId 		= cursor.getLong(cursor.getColumnIndexOrThrow("recur_id"));
		mCategories		= cursor.getString(cursor.getColumnIndexOrThrow("categories"));
		mPrivacy 		= cursor.getInt(cursor.getColumnIndexOrThrow("privacy"));
		mExceptionId	= cursor.getLong(cursor.getColumnIndexOrThrow("exception_id"));
		mExternalUID	= cursor.getString(cursor.getColumnIndexOrThrow("external_uid"));
		mModified		= cursor.getLong(cursor.getColumnIndexOrThrow("modified"));
		mTemplateName	= cursor.getString(cursor.getColumnIndexOrThrow("template_name"));
		mIcon			= cursor.getString(cursor.getColumnIndexOrThrow("icon"));
		mColor			= cursor.getString(cursor.getColumnIndexOrThrow("color"));
		mLinks			= cursor.getString(cursor.getColumnIndexOrThrow("links"));
		mCalendarId		= cursor.getLong(cursor.getColumnIndexOrThrow("calendar_id"));
		mTimezoneStart	= cursor.getString(cursor.getColumnIndexOrThrow("time_zone"));
		mTimezoneEnd	= cursor.getString(cursor.getColumnIndexOrThrow("time_zone_end"));
    }
    
    /**
     * Same mapping as the name-based constructor, but the indexes come from getColumnIndexes,
     * computed once per cursor and reused for every row. Slot n must hold the column that
     * getColumnIndexes puts at position n.
     */
    public ModelEvent(Cursor cursor, int [] aiColIndexes) {
    	this();
    	
		mId				= cursor.getLong(aiColIndexes[0]);
		mSubject	 	= cursor.getString(aiColIndexes[1]);
		mLocation		= cursor.getString(aiColIndexes[2]);
		mDateStart 		= cursor.getLong(aiColIndexes[3]);
		mDateEnd 		= cursor.getLong(aiColIndexes[4]);
		mAllDay 		= (cursor.getInt(aiColIndexes[5]) != 0);
		mAttendees		= cursor.getString(aiColIndexes[6]);
		mAlarmList		= cursor.getString(aiColIndexes[7]);
		mStatus			= cursor.getInt(aiColIndexes[8]);
		mNote	 		= cursor.getString(aiColIndexes[9]);
		mRecurId 		= cursor.getLong(aiColIndexes[10]);
		mCategories		= cursor.getString(aiColIndexes[11]);
		mPrivacy 		= cursor.getInt(aiColIndexes[12]);
		mExceptionId	= cursor.getLong(aiColIndexes[13]);
		mExternalUID	= cursor.getString(aiColIndexes[14]);
		mModified		= cursor.getLong(aiColIndexes[15]);
		mTemplateName	= cursor.getString(aiColIndexes[16]);
		mIcon			= cursor.getString(aiColIndexes[17]);
		mColor			= cursor.getString(aiColIndexes[18]);
		mLinks			= cursor.getString(aiColIndexes[19]);
		mCalendarId		= cursor.getLong(aiColIndexes[20]);
		mTimezoneStart	= cursor.getString(aiColIndexes[21]);
		mTimezoneEnd	= cursor.getString(aiColIndexes[22]);
    }
    
    /**
     * Array order defines the slots read by the index-based constructor; adding or reordering a
     * column here requires the same change there.
     */
    public static int[] getColumnIndexes(Cursor cursor) {
    	return new int[] {
    			cursor.getColumnIndexOrThrow("event_id"),
    			cursor.getColumnIndexOrThrow("subject"),
    			cursor.getColumnIndexOrThrow("location"),
    			cursor.getColumnIndexOrThrow("date_start"),
    			cursor.getColumnIndexOrThrow("date_end"),
    			cursor.getColumnIndexOrThrow("all_day"),
    			cursor.getColumnIndexOrThrow("attendees"),
    			cursor.getColumnIndexOrThrow("alarm"),
    			cursor.getColumnIndexOrThrow("status"),
    			cursor.getColumnIndexOrThrow("note"),
    			cursor.getColumnIndexOrThrow("recur_id"),
    			cursor.getColumnIndexOrThrow("categories"),
    			cursor.getColumnIndexOrThrow("privacy"),
    			cursor.getColumnIndexOrThrow("exception_id"),
    			cursor.getColumnIndexOrThrow("external_uid"),
    			cursor.getColumnIndexOrThrow("modified"),
    			cursor.getColumnIndexOrThrow("template_name"),
    			cursor.getColumnIndexOrThrow("icon"),
    			cursor.getColumnIndexOrThrow("color"),
    			cursor.getColumnIndexOrThrow("links"),
    			cursor.getColumnIndexOrThrow("calendar_id"),
    			cursor.getColumnIndexOrThrow("time_zone"),
    			cursor.getColumnIndexOrThrow("time_zone_end")
    	};
    }
    
	/*
	 * toString
	 */
	@Override
	public String toString() {
		// Shows the raw subject, which can be null when read from a Cursor or Bundle.
		return mSubject;
	}
	
	@Override
	public void setId(long lId) {
		// Clears the cache under the old id and again under the new one, so neither key keeps
		// all-day dates computed for different values.
		ModelEventCache.clearCache(getId());
		super.setId(lId);
		ModelEventCache.clearCache(getId());
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}
	
	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String mSubject) {
		this.mSubject = mSubject;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String mLocation) {
		this.mLocation = mLocation;
	}

	public long getDateStart() {
		// For all-day events the returned start is computed and cached by ModelEventCache from the
		// id and raw start, so it can differ from mDateStart; timed events return the raw value.
		if (getAllDay()) {
			// The flag is true for a stored event and false for a generated repeating instance.
			return ModelEventCache.getAllDayStartDate(mId, mDateStart, !isRecurInstance());
		}
		return mDateStart;
	}

	public void setDateStart(long mDateStart) {
		this.mDateStart = mDateStart;

		ModelEventCache.clearCache(mId);
	}

	public long getDateEnd() {
		if (getAllDay()) {
			// The all-day end depends on both raw dates, which is why setDateStart, setDateEnd and
			// setAllDay each clear the cache.
			return ModelEventCache.getAllDayEndDate(mId, mDateStart, mDateEnd, !isRecurInstance());
		}
		return mDateEnd;
	}

	public String getTimezone() {
		return mTimezoneStart;
	}
	
	/**
	 * There is only one start-zone field; setTimezone/setTimezoneStart and
	 * getTimezone/getTimezoneStart are aliases of each other.
	 */
	public void setTimezone(String timezone) {
		mTimezoneStart = timezone;
	}
	
	public String getTimezoneStart() {
		return getTimezone();
	}
	
	public String getTimezoneEnd() {
		return mTimezoneEnd;
	}
	
	public void setTimezoneStart(String timezone) {
		setTimezone(timezone);
	}
	
	public void setTimezoneEnd(String timezone) {
		mTimezoneEnd = timezone;
	}
	
	public void clearCache() {
		ModelEventCache.clearCache(mId);
	}

	public void setDateEnd(long mDateEnd) {
		this.mDateEnd = mDateEnd;
		
		ModelEventCache.clearCache(mId);
	}

	public boolean getAllDay() {
		return mAllDay;
	}

	public void setAllDay(boolean mAllDay) {
		this.mAllDay = mAllDay;

		// Clear any prior cached values
		ModelEventCache.clearCache(mId);
	}

	public String getAttendees() {
		return mAttendees;
	}

	public void setAttendees(String mAttendees) {
		this.mAttendees = mAttendees;
	}

	public String getAlarmList() {
		return mAlarmList;
	}

	public void setAlarmList(String mAlarmList) {
		this.mAlarmList = mAlarmList;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int mStatus) {
		this.mStatus = mStatus;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String mNote) {
		// Unlike the other string setters, the note is trimmed and null becomes "".
		this.mNote= (mNote != null) ? mNote.trim() : "";
	}

	public long getRecurId() {
		return mRecurId;
	}

	public void setRecurId(long mRecurId) {
		this.mRecurId = mRecurId;
	}

	public String getCategories() {
		return mCategories;
	}

	public void setCategories(String mCategories) {
		this.mCategories = mCategories;
	}

	public int getPrivacy() {
		return mPrivacy;
	}

	public void setPrivacy(int mPrivacy) {
		this.mPrivacy = mPrivacy;
	}

	public long getExceptionID() {
		return mExceptionId;
	}

	public void setExceptionID(long mExceptionID) {
		this.mExceptionId = mExceptionID;
	}

	@Override
	public String getExternalUID() {
		return mExternalUID;
	}

	@Override
	public void setExternalUID(String mExternalUID) {
		this.mExternalUID = mExternalUID;
	}

	public long getModified() {
		return mModified;
	}

	@Override
	public void setModified(long mModified) {
		this.mModified = mModified;
	}
	
	public void modify() {
		setModified(System.currentTimeMillis());
	}

	public String getTemplateName() {
		// Null-safe: never returns null, even after a Cursor or Bundle supplied null.
		return (mTemplateName == null) ? "" : mTemplateName;
	}

	public void setTemplateName(String mTemplate) {
		this.mTemplateName = mTemplate;
	}

	public String getModelIcon() {
		return (mIcon == null) ? "" : mIcon;
	}

	public void setModelIcon(String mIcon) {
		// An empty icon is stored as null.
		this.mIcon = (mIcon == null || mIcon.length() == 0) ? null : mIcon;
	}

	public String getModelColor() {
		return (mColor == null) ? "" : mColor;
	}

	public void setModelColor(String mColor) {
		this.mColor = (mColor == null || mColor.length() == 0) ? null : mColor;
	}

	public String getLinks() {
		return mLinks;
	}

	public void setLinks(String mLinks) {
		this.mLinks = mLinks;
	}
	
	public void setRecurInstance(boolean bRecurring) {
		mRecurInstance = bRecurring;
	}

	public boolean isRecurInstance() {
		return mRecurInstance;
	}
	
	public boolean hasTempPattern() {
		return mHasTempPattern;
	}
	
	/**
	 * Storing a pattern, even a null one, marks the event as having a temporary pattern.
	 */
	public void setTempPattern(ModelRecur recur) {
		mTempPattern = recur;
		mHasTempPattern = true;
	}
	
	public ModelRecur getTempPattern() {
		return mTempPattern;
	}
	
	/**
	 * Always false for this class.
	 */
	public boolean isReadOnly() {
		return false;
	}

	public long getCalendarId() {
		return mCalendarId;
	}

	public void setCalendarId(long mCalendarId) {
		this.mCalendarId = mCalendarId;
	}
		
	public Vector<ModelAttendee> getAttendeeList() {
		return mAttendeesList;
	}

	/**
	 * Replaces the list and rebuilds mAttendees as comma-joined emails, e.g. attendees a@x and b@y
	 * give "a@x,b@y"; an empty list gives "". A null list throws in the loop below.
	 */
	public void setAttendeeList(Vector<ModelAttendee> mAttendeesList) {
		this.mAttendeesList = mAttendeesList;
		
		// Update completed attendee list
		StringBuilder sb = new StringBuilder();
		for (ModelAttendee attendee: mAttendeesList) {
			if (sb.length() != 0) {
				sb.append(",");
			}
			
			sb.append(attendee.getEmail());
		}
		this.mAttendees = sb.toString();
	}
	
	@Override
	public String [] getNonComparableKeys() {
		// A new array is built on every call, holding the id and modification-time keys.
		String [] values = {
				"event_id",
				"modified"
		};
		
		return values;
	}

	/**
	 * Blank and null names both count as not a template.
	 */
	public boolean isTemplate() {
		return (mTemplateName != null && mTemplateName.length() > 0);
	}
	
    /*
     * Load and save from a Bundle
     */
	public void load(Bundle icicle) {
		// Keys match those written by save; getString returns null for absent keys, so fields may
		// end up null.
		mId					= icicle.getLong("event_id");
		mSubject 	 		= icicle.getString("subject");
		mLocation			= icicle.getString("location");	
		mDateStart			= icicle.getLong("date_start");	
		mDateEnd			= icicle.getLong("date_end");	
		mAllDay 			= icicle.getBoolean("all_day");	
		mAttendees			= icicle.getString("attendees");
		mAlarmList			= icicle.getString("alarm");
		mStatus 			= icicle.getInt("status");
		mNote				= icicle.getString("note");
		mRecurId		 	= icicle.getLong("recur_id");
		mCategories 		= icicle.getString("categories");
		mPrivacy 			= icicle.getInt("privacy");
		mExceptionId 		= icicle.getLong("exception_id");
		mExternalUID		= icicle.getString("external_uid");
		mModified 			= icicle.getLong("modified");
		mTemplateName 		= icicle.getString("template_name");
		mIcon 				= icicle.getString("icon");
		mColor 				= icicle.getString("color");
		mLinks				= icicle.getString("links");
		
		mType				= icicle.getInt(KEY_VIRTUAL_TYPE);
		mRecurInstance		= icicle.getBoolean(KEY_VIRTUAL_RECUR_INSTANCE);
		mCalendarId 		= icicle.getLong("calendar_id");
		mTimezoneStart 		= icicle.getString("time_zone");
		mTimezoneEnd 		= icicle.getString("time_zone_end");
		
		// Handle all the attendees
		mAttendeesList = new Vector<ModelAttendee>();
		Bundle bundle;
		// The scan stops at the first missing index; with attendee_0, attendee_1 and attendee_3
		// present, only two attendees are read.
		Set<String> set = icicle.keySet();
		// Keys "attendee_0", "attendee_1", ... are read as attendee bundles, in saved index
		// order.
		for (int i = 0; set.contains("attendee_" + i); i++) {
			bundle = icicle.getBundle("attendee_" + i);
			ModelAttendee attendee = new ModelAttendee(bundle);
			mAttendeesList.add(attendee);
		}
	}
	
	@Override
	public void save(Bundle outState) {
		// Writes plain fields, the two virtual keys, then one nested Bundle per attendee under
		// attendee_0, attendee_1, and so on.
		outState.putLong("event_id", mId);
		outState.putString("subject", mSubject);
		outState.putString("location", mLocation);
		outState.putLong("date_start", mDateStart);
		outState.putLong("date_end", mDateEnd);
		outState.putBoolean("all_day", mAllDay);
		outState.putString("attendees", mAttendees);
		outState.putString("alarm", mAlarmList);
		outState.putInt("status", mStatus);
		outState.putString("note", mNote);
		outState.putLong("recur_id", mRecurId);
		outState.putString("categories", mCategories);
		outState.putInt("privacy", mPrivacy);
		outState.putLong("exception_id", mExceptionId);
		outState.putString("external_uid", mExternalUID);
		outState.putLong("modified", mModified);
		outState.putString("template_name", mTemplateName);
		outState.putString("icon", mIcon);
		outState.putString("color", mColor);
		outState.putString("links", mLinks);
		
		outState.putInt(KEY_VIRTUAL_TYPE, mType);
		outState.putBoolean(KEY_VIRTUAL_RECUR_INSTANCE, mRecurInstance);
		outState.putLong("calendar_id", mCalendarId);
		outState.putString("time_zone", mTimezoneStart);
		outState.putString("time_zone_end", mTimezoneEnd);
		
		// Handle all the attendees
		if (mAttendeesList == null || mAttendeesList.size() == 0) {
			// No attendee keys are written for a null or empty list, and load then produces an
			// empty list.
			return;
		}
		Bundle bundle;
		ModelAttendee attendee;
		// Indexes run from 0 with no gaps, which is what the contiguous scan in load requires.
		for (int i = 0; i < mAttendeesList.size(); i++)	{
			bundle = new Bundle();
			attendee = mAttendeesList.elementAt(i);
			attendee.save(bundle);
			outState.putBundle("attendee_" + i, bundle);
		}
	}
    
	/**
	 * With bIncludeId false the row id is left out so the database can assign it. The virtual
	 * type, recurrence-instance flag and temporary pattern are not included.
	 */
	public ContentValues getContentValues(boolean bIncludeId) {
		ContentValues values = new ContentValues();
		
		if (bIncludeId) {
			// The id is put as a String, not a long.
			values.put("event_id", "" + mId);
		}
		values.put("subject", mSubject);
		values.put("location", mLocation);
		values.put("date_start", mDateStart);
		values.put("date_end", mDateEnd);
		values.put("all_day", mAllDay);
		values.put("attendees", mAttendees);
		values.put("alarm", mAlarmList);
		values.put("status", mStatus);
		values.put("note", mNote);
		values.put("recur_id", mRecurId);
		values.put("categories", mCategories);
		values.put("privacy", mPrivacy);
		values.put("exception_id", mExceptionId);
		values.put("external_uid", mExternalUID);
		values.put("modified", mModified);
		values.put("template_name", mTemplateName);
		values.put("icon", mIcon);
		values.put("color", mColor);
		values.put("links", mLinks);
		values.put("calendar_id", mCalendarId);
		values.put("time_zone", mTimezoneStart);
		values.put("time_zone_end", mTimezoneEnd);
		
		return values;
	}

	public void loadAttendees() {
		mAttendeesList = new Vector<ModelAttendee>();
		// A null or empty string leaves the freshly created empty list.
		if (mAttendees == null || mAttendees.length() <= 0) {
			return;
		}

		// String.split drops trailing empty parts: "a,,b" gives three entries, "a,b," gives two,
		// and nothing is trimmed, so "a, b" yields " b".
		String[] attendeesParts = mAttendees.split(",");
		if (!TextUtils.isEmpty(mAttendees)) {
			// Each part becomes an attendee with only the email set.
			for (String attendeesPart : attendeesParts) {
				ModelAttendee modelAttendee = new ModelAttendee();
				modelAttendee.setEmail(attendeesPart);
				mAttendeesList.add(modelAttendee);
			}
		}
	}

	/**
	 * Copies by a Bundle round trip, so every field that save writes, including the id and rebuilt
	 * attendees, is copied; the temporary pattern is not.
	 */
	public void makeCopy(ModelEvent event) {
		Bundle bundle = new Bundle();
		event.save(bundle);
		load(bundle);
		
		// Change some basic values
		setExternalUID("");
		// The copy then loses its external link, its recurrence and its modification stamp, while
		// the id is kept.
		setRecurId(0);
		setModified(0);
	}
	
	public boolean isRecurring() {
		return getRecurId() != 0;
	}

	public void moveToDate(long lDate) {
		// Spans use the raw fields rather than the cached all-day getters.
		if (getAllDay()) {
			// An all-day event starts at lDate and keeps its number of days, counted on the raw
			// fields in whole days, so a daylight-saving change in between adds none.
			int iDays = (int) Math.round((mDateEnd - mDateStart) / (double) ModelEventCache.DAY);
			// Example: a span of 2.96 DAY units, one hour short of three days, rounds to 3, so the
			// end is set three days after lDate.
			setDateStart(lDate);
			setDateEnd(Utils.addDays(lDate, iDays));
		} else {
			long lDateStart = mDateStart;
			long lDateEnd = mDateEnd;
			
			// Times are kept as offsets from the start's day, and lDate is used as the new day
			// start; any time of day in lDate is added on top.
			long lDayStart = Utils.truncateDate(lDateStart);

			// Move start time
			lDateStart = lDateStart - lDayStart + lDate;
			// Example: start Monday 10:30, end Monday 11:30, lDate Thursday's day start gives
			// Thursday 10:30 to 11:30.
			setDateStart(lDateStart);

			// Move end time
			lDateEnd = lDateEnd - lDayStart + lDate;
			// The end offset is measured from the start's day too, so a multi-day event keeps its
			// length.
			setDateEnd(lDateEnd);
		}

		// Each move stamps the current time as the modification time.
		modify();
	}
	
	public void moveToDateTime(long newDate) {
    	// Duration comes from the getters, so an all-day event uses its cached computed dates
    	// here, while the setters below take raw values. Example: a 90-minute event moved to 14:00
    	// ends at 15:30.
    	long duration = getDateEnd() - getDateStart();
    	setDateStart(newDate);
    	
    	// Set end date...
    	setDateEnd(newDate + duration);
    	
    	modify();
    }
    
	/**
	 * Needs a database read whenever the event has a recurrence id.
	 */
	public boolean isYearlyRecurrence(MainDbInterface dbTables) {
    	ModelRecur recur = getPattern(dbTables);
    	
    	// True only when a pattern exists and its type is TYPE_YEARLY.
    	return (recur != null && recur.getType() == ModelRecur.TYPE_YEARLY);
    }

	public ModelRecur getPattern(MainDbInterface dbTables) {
    	// Check if event is marked with a recurrence pattern
    	long lRecurID = getRecurId();
    	// A zero id means no pattern, and the table is not queried.
    	if (lRecurID == 0) {
    		return null;
    	}
    	
    	return dbTables.mTblRecur.get(lRecurID);
    }

    /**
     * Each comma-separated minute value becomes one line reading "interval (in X)" or "interval
     * (passed)", and lines are joined with newlines.
     */
    public String getAlarmListFormatted(Context context) {
		StringBuffer sb = new StringBuffer();
		if (mAlarmList != null && mAlarmList.length() > 0) {
			String [] asList = mAlarmList.split(",");
			if (!TextUtils.isEmpty(mAlarmList)) {
				for (String item : asList) {
					if (sb.length() != 0) {
						sb.append("\n");
					}
					
					// Example: "15" becomes 900,000 ms.
					long lAlarmInMs = Utils.strToLong(item) * 1000 * 60;
					
					sb.append(Utils.formatInterval(context, lAlarmInMs, false));
					sb.append(" (");
					// Alarm time is start minus the offset. With start 10:00, a 15-minute alarm
					// and now 9:00, the alarm is at 9:45, so the line shows "in" 45 minutes.
					if ((getDateStart() - lAlarmInMs) > System.currentTimeMillis()) {
						sb.append(context.getString(R.string.label_alarms_in));
						sb.append(" ");
						sb.append(Utils.formatInterval(context, (getDateStart() - lAlarmInMs) - System.currentTimeMillis(), false));
					} else {
						// An alarm time equal to or before now counts as passed.
						sb.append(context.getString(R.string.label_alarms_passed));
					}
					sb.append(")");
				}
			}
		}
		
		return sb.toString();
    }

    public ModelEvent getOriginal(MainDbInterface dbTables) {
    	// An unsaved event (id 0) is its own original; otherwise it is re-read by id and type,
    	// which can return null.
    	return (getId() != 0) ? dbTables.mTblEvent.get(getId(), getType()) : this;
    }
    
    public String getDisplaySubject(Context context, MainDbInterface dbTables) {
		String strSubject = getSubject();
		if (strSubject == null || strSubject.length() == 0) {
			strSubject = context.getString(R.string.label_no_subject);
		}
		
		// Append the number of years for yearly repeating instances
		if (Utils.showYears() && isRecurInstance() && isYearlyRecurrence(dbTables)) {
			// Example: if the original starts in year Y and this instance in year Y+14, " (14)" is
			// appended; a difference of zero or less, as for the first occurrence, adds nothing.
			ModelRecur recur = getPattern(dbTables);
			if (recur != null && recur.getType() == ModelRecur.TYPE_YEARLY) {
				ModelEvent originalEvent = getOriginal(dbTables);
				if (originalEvent != null) {
					// Compares only the year numbers of the two start dates.
					int iYears = Utils.dateToYear(getDateStart()) - Utils.dateToYear(originalEvent.getDateStart());
					if (iYears > 0) {
						strSubject += " (" + iYears + ")";
					}
				}
			}
		}
		
		return strSubject;
    }
    
    /**
     * Same empty-subject fallback as getDisplaySubject but without the year count and without
     * database reads.
     */
    public String getCompareDisplaySubject(Context context, MainDbInterface dbTables) {
		String strSubject = getSubject();
		if (strSubject == null || strSubject.length() == 0) {
			strSubject = context.getString(R.string.label_no_subject);
		}
		
		return strSubject;
    }
    
	public Drawable getIconsDrawable(Context context, AppPreferences theAppPreferences, boolean bSmallSize, boolean bInvertBw, boolean bUse2Rows) {
		// Returns null when the preference is off or when no icon applies.
		if (theAppPreferences.getBoolean("EventShowIcons")) {
			Vector<Drawable> vIcons = getIconsDrawableVector(context, theAppPreferences, bInvertBw);
			if (vIcons.size() != 0) {
				// Icons are laid out in two rows or one, as bUse2Rows selects.
				ModelIconsDrawable drawable = new ModelIconsDrawable(vIcons, (bUse2Rows) ? 2 : 1);
				// Maximum icon size is 10 or 16 before scaling.
				drawable.setMaxSize(Utils.scale(bSmallSize ? 10 : 16));
				return drawable;
			}
		}

		return null;
	}

	public Vector<Drawable> getIconsDrawableVector(Context context, AppPreferences theAppPreferences, boolean bInvertBw) {
		Vector<Drawable> vIcons = new Vector<Drawable>();
		// Icons are added in a fixed order: alarm, note, recurrence, privacy lock. bInvertBw picks
		// the white variants.
		if (theAppPreferences.getBoolean("EventShowIcons")) {
			Resources res = context.getResources();
			
			if (getAlarmList() != null && getAlarmList().length() > 0) {
				vIcons.addElement(res.getDrawable(bInvertBw ? R.drawable.alarm_white_small : R.drawable.alarm_small));
			}
			
			if (getNote() != null && getNote().trim().length() != 0) {
				vIcons.addElement(res.getDrawable(bInvertBw ? R.drawable.note_small_white : R.drawable.note_small));
			}
			
			if (isRecurring()) {
				vIcons.addElement(res.getDrawable(bInvertBw ? R.drawable.recur_small_white : R.drawable.recur_small));
			}
			
			if (getPrivacy() != 0) {
				// Privacy level non-zero shows the lock unless PrivacyIndication is "1".
				if (!theAppPreferences.getString("PrivacyIndication").equals("1")) {
					vIcons.addElement(res.getDrawable(bInvertBw ? R.drawable.lock_small_white : R.drawable.lock_small));
				}
			}
		}
		
		return vIcons;
	}
	
	public int getColor(MainDbInterface dbInterface) {
    	int iEventColor;
    	
    	// Precedence: the event's own color string, then a category color, then the calendar color
    	// when that option is on; 0 means none was found.
    	if (mColor != null && mColor.length() != 0) {
    		iEventColor = Utils.strToInt(mColor);
    	} else {
	    	// See if a category is assigned that has a color.
	    	iEventColor = getCategoryColor(dbInterface, getCategories());
	    	// Zero from the category step is treated as "no color", so the calendar fallback is
	    	// tried.
	    	if (iEventColor == 0) {
	    		if (Utils.isEventColorCalendar()) {
	    			// No category color so use the calendar color
	    			if (this.mCalendarId != 0) {
	    				// Calendar id 0 keeps 0. Negative ids take their color from preferences,
	    				// and positive ids look up the calendar row.
	    				if (this.mCalendarId < 0) {
	    					// Special internal calendar
		    				iEventColor = AppPreferences.getCalendarColor(this.mCalendarId);
	    				} else {
	    					// Regular calendar
		    				ModelCalendar calendar = dbInterface.mTblCalendar.get(this.mCalendarId);
		    				// A missing calendar row leaves the color at 0.
		    				if (calendar != null) {
		    					iEventColor = Utils.strToInt(calendar.getColor());
		    				}
	    				}
	    			}
	    		}
	    	}
    	}
    	
    	return iEventColor;
	}
    
	/*
     * Get the text color with privacy effects applied
     */
    public int getTextColor(AppPreferences theAppPreferences) {
    	// Apply privacy effects
    	return getPrivacyColor(theAppPreferences, getPrivacy());
    }
    
    /*
     * Functions to support Privacy status.
     */
    public boolean checkPrivacy(AppPreferences appPrefs) {
    	// When the privacy filter is off this returns true without looking at the event's privacy
    	// level.
    	return Utils.privacyFilterActive() ? checkPrivacy(appPrefs, getPrivacy()) : true;
    }
    
}
