/*
 * Holds one attendee of an event, identified by e-mail, and moves it between a database cursor,
 * ContentValues and the labelled external-UID string. Reading and writing use the same five column
 * names, so a row read and saved again keeps each column in place. The attendee id is written only
 * on request.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

public class ModelSyncAttendee extends BaseSyncableModel {
	// Event_Id
	long mEventId;
	public long getEventId() {
		return mEventId;
	}
	public void setEventId(long value) {
		mEventId = value;
	}
	
	String mEmail = "";
	public String getEmail() {
		return mEmail;
	}
	public void setEmail(String value) {
		mEmail = value;
	}
	
	String mExternalUID = "";
	@Override
	public String getExternalUID() {
		return mExternalUID;
	}
	@Override
	public void setExternalUID(String strValue) {
		mExternalUID = strValue;
	}
	
	long mModified;
	public long getModified() {
		return mModified;
	}
	@Override
	public void setModified(long lValue) {
		mModified = lValue;
	}
	/**
	 * Sets the timestamp to the current time in milliseconds, whereas setModified stores a given
	 * value.
	 */
	public void modify() {
		setModified(System.currentTimeMillis());
	}
	
	@Override
	public String toString() {
		// Shows the e-mail address, which is null if the email column was NULL.
		return mEmail;
	}
	
	
	public ModelSyncAttendee() { super(); }
	
	
	@Override
	public String[] getNonComparableKeys() {
		// Leaves the attendee id and timestamp out of comparisons, as two copies of one attendee
		// can differ in both.
		String[] keys = {"attendee_id"
				, "modified"};
		return keys;
	}
	
	public ModelSyncAttendee(Cursor cursor) {
		this();
		
		mId = cursor.getLong(cursor.getColumnIndexOrThrow("attendee_id"));
		mEventId = cursor.getLong(cursor.getColumnIndexOrThrow("event_id"));
		// getColumnIndexOrThrow throws if the column is missing, and getString gives null for a
		// NULL value, replacing the empty default.
		mEmail = cursor.getString(cursor.getColumnIndexOrThrow("email"));
		mExternalUID = cursor.getString(cursor.getColumnIndexOrThrow("external_uid"));
		mModified = cursor.getLong(cursor.getColumnIndexOrThrow("modified"));
	}
	
	public ContentValues getContentValues(boolean bIncludeId) {
		ContentValues values = new ContentValues();
		
		// Passing false keeps attendee_id out of the map, so the write does not set the id from
		// this object.
		if (bIncludeId)
			values.put("attendee_id", mId);
		values.put("event_id", mEventId);
		values.put("email", mEmail);
		values.put("external_uid", mExternalUID);
		values.put("modified", mModified);
		
		return values;
	}
	
	@Override
	public String getExternalUID(String strUIDLabel) {
		// Looks up one label's value inside the combined UID string through the inherited helper.
		return getExternalUID(getExternalUID(), strUIDLabel);
	}
	@Override
	public void setExternalUID(String strUIDLabel,String strUIDValue) {
		// The helper returns a rebuilt combined string, which replaces the stored external UID.
		setExternalUID(setExternalUID(getExternalUID(), strUIDLabel, strUIDValue));
	}
	
	@Override
	public void save(Bundle outState) {
		// Nothing to save.
	}
}
