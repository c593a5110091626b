/*
 * Records one deleted item as a type code, an external UID and a calendar id, with mId stored
 * under the "timestamp" key. Constructors read a record back from a Bundle or a database Cursor,
 * while save and getContentValues write it out under the same four keys. getItemType maps a live
 * model to the type code to record.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

public class ModelDeleted extends BaseModel {
	public ModelDeleted() { }
	
	int mType;
	/**
	 * Defaults to the empty string, but the Bundle and Cursor constructors can overwrite it with
	 * null.
	 */
	String mExternalUID = "";
	long mCalendarId;

	public int getType() {
		return mType;
	}
	public void setType(int iValue) {
		mType = iValue;
	}
	
	public String getExternalUID() {
		return mExternalUID;
	}
	public void setExternalUID(String strValue) {
		mExternalUID = strValue;
	}
	
	public long getCalendarId() {
		return mCalendarId;
	}
	public void setCalendarId(long value) {
		mCalendarId = value;
	}

	public final static int TYPE_TASK = 1;
	public final static int TYPE_EVENT = 2;
	public final static int TYPE_CALENDAR = 3;
	public final static int TYPE_CATEGORY = 4;
	public final static int TYPE_LOOKUP = 5;
	
	/**
	 * Returns -1 when the model matches none of the checked classes, including when it is null,
	 * since instanceof is false for null.
	 */
	public static int getItemType (BaseModel model) {
		int nDeletedItemType = -1;
		if (model instanceof ModelTask) nDeletedItemType = ModelDeleted.TYPE_TASK;
		else if (model instanceof ModelEvent) nDeletedItemType = ModelDeleted.TYPE_EVENT;
		else if (model instanceof ModelCalendar) nDeletedItemType = ModelDeleted.TYPE_CALENDAR;
		else if (model instanceof ModelCategory) nDeletedItemType = ModelDeleted.TYPE_CATEGORY;
		else if (model instanceof ModelLookup) nDeletedItemType = ModelDeleted.TYPE_LOOKUP;
		return nDeletedItemType;
	}

	public ModelDeleted(int type, String external_uid, long calendar_id) {
		this();
		mType = type;
		mExternalUID = external_uid;
		mCalendarId = calendar_id;
	}

	@Override
	public String[] getNonComparableKeys() {
		// The "timestamp" key carries mId, so comparison skips the record's id.
		String[] saKeys = { "timestamp" };
		return saKeys;
	}

	public ModelDeleted(Bundle savedValues) {
		this();
		// Keys must match those written by save; a missing "external_uid" yields null.
		mId = savedValues.getLong("timestamp");
		mType = savedValues.getInt("type");
		mExternalUID = savedValues.getString("external_uid");
		mCalendarId = savedValues.getLong("calendar_id");
	}
	public ModelDeleted(Cursor cursor) {
		this();
		// Throws IllegalArgumentException if the cursor lacks any of the four columns.
		mId = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
		mType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		mExternalUID = cursor.getString(cursor.getColumnIndexOrThrow("external_uid"));
		mCalendarId = cursor.getLong(cursor.getColumnIndexOrThrow("calendar_id"));
	}

	@Override
	public void save(Bundle savedValues) {
		savedValues.putLong("timestamp", mId);
		savedValues.putInt("type", mType);
		savedValues.putString("external_uid", mExternalUID);
		savedValues.putLong("calendar_id", mCalendarId);
	}

	public ContentValues getContentValues(boolean bIncludeId) {
		ContentValues values = new ContentValues();

		if (bIncludeId) {
			// mId is stored as text, so 42 becomes "42"; the key is left out when bIncludeId is
			// false.
			values.put("timestamp", ""+mId);
		}
		values.put("type", mType);
		values.put("external_uid", mExternalUID);
		values.put("calendar_id", mCalendarId);
		return values;
	}

	// Labelled values stored inside the external UID
	public String getExternalUID(String attribute) {
		return getExternalUID(getExternalUID(), attribute);
	}
	
	public void setExternalUID(String attribute, String value) {
		// Reads the whole UID, has the helper return it with the attribute set, then stores the
		// result.
		setExternalUID(setExternalUID(getExternalUID(), attribute, value));
	}
}
