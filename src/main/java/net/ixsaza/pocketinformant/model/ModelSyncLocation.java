/*
 * Holds one location title for an event and moves it between a database cursor, ContentValues and
 * the labelled external-UID string. The cursor constructor and getContentValues share five column
 * names, so a row round-trips unchanged. The location id is included in the map only when asked
 * for.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

public class ModelSyncLocation extends BaseSyncableModel {
	// Event_Id
	long mEventId;
	public long getEventId() {
		return mEventId;
	}
	public void setEventId(long value) {
		mEventId = value;
	}
	
	// TITLE
	String mTitle;
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String value) {
		mTitle = value;
	}
	
	// External Uid
	String mExternalUID = "";
	@Override
	public String getExternalUID() {
		return mExternalUID;
	}
	@Override
	public void setExternalUID(String strValue) {
		mExternalUID = strValue;
	}
	
	// Modified Timestamp
	long mModified;
	public long getModified() {
		return mModified;
	}
	@Override
	public void setModified(long lValue) {
		mModified = lValue;
	}
	/**
	 * Stamps the row with the current time in milliseconds.
	 */
	public void modify() {
		setModified(System.currentTimeMillis());
	}
	
	@Override
	public String toString() {
		// mTitle starts as null, unlike the other strings, so this returns null until a title is
		// set or read.
		return mTitle;
	}
	
	
	public ModelSyncLocation() { super(); }
	
	
	@Override
	public String[] getNonComparableKeys() {
		// The location id and modified time are excluded from comparisons, since copies of one
		// location differ there.
		String[] keys = {"location_id"
				, "modified"};
		return keys;
	}
	
	public ModelSyncLocation(Cursor cursor) {
		this();

		// Each read throws if the column is missing from the cursor; NULL text columns give null
		// fields.
		mId = cursor.getLong(cursor.getColumnIndexOrThrow("location_id"));
		mEventId = cursor.getLong(cursor.getColumnIndexOrThrow("event_id"));
		mTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		mExternalUID = cursor.getString(cursor.getColumnIndexOrThrow("external_uid"));
		mModified = cursor.getLong(cursor.getColumnIndexOrThrow("modified"));
	}
	
	public ContentValues getContentValues(boolean bIncludeId) {
		ContentValues values = new ContentValues();

		// false omits location_id, so a write leaves the id to the database or the existing row.
		if (bIncludeId)
			values.put("location_id", mId);
		values.put("event_id", mEventId);
		values.put("title", mTitle);
		values.put("external_uid", mExternalUID);
		values.put("modified", mModified);
		
		return values;
	}

	@Override
	public String getExternalUID(String strUIDLabel) {
		// Extracts the value stored under one label from the combined UID string via the inherited
		// helper.
		return getExternalUID(getExternalUID(), strUIDLabel);
	}
	@Override
	public void setExternalUID(String strUIDLabel,String strUIDValue) {
		// Replaces the stored UID with the combined string that the inherited helper rebuilds for
		// this label and value.
		setExternalUID(setExternalUID(getExternalUID(), strUIDLabel, strUIDValue));
	}

	@Override
	public void save(Bundle outState) {
		// Nothing to save.
	}}
