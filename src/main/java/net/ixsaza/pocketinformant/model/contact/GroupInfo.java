/*
 * Holds one group membership row of a contact: the group's row id and its source id. It is read
 * from a cursor or Bundle and saved back to a Bundle, but getContentValues writes only the row id.
 * getName looks up the group's title in the Groups table, so unlike the other fields it needs a
 * Context and a query.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Groups;

import net.ixsaza.pocketinformant.R;

public class GroupInfo extends BaseInfo {
	/**
	 * Stays 0 until init or setGroupId assigns it; Bundle.getLong also yields 0 for a missing key.
	 */
	long mGroupId;
	String mSourceId;

	// =========================================================================
	// CONSTRUCTORS
	// =========================================================================

	public GroupInfo() {
		mSourceId = null;
	}

	public GroupInfo(Cursor c) {
		this();

		init(c);
	}

	public void init(Cursor c) {
		super.init(c);

		mGroupId = c.getLong(c.getColumnIndexOrThrow(GroupMembership.GROUP_ROW_ID));
		mSourceId = c.getString(c.getColumnIndexOrThrow(GroupMembership.GROUP_SOURCE_ID));
	}

	public void init(Bundle b) {
		super.init(b);

		mGroupId = b.getLong(GroupMembership.GROUP_ROW_ID);
		mSourceId = b.getString(GroupMembership.GROUP_SOURCE_ID);
	}

	// =========================================================================
	// GETTER/SETTERS
	// =========================================================================

	public long getGroupId() {
		return mGroupId;
	}

	public void setGroupId(long mGroupId) {
		this.mGroupId = mGroupId;
	}

	public String getSourceId() {
		return mSourceId;
	}

	public void setSourceId(String mSourceId) {
		this.mSourceId = mSourceId;
	}

	// =========================================================================
	// ABSTRACT FUNCTIONS
	// =========================================================================

	public int[] getTypeKeys() {
		// Group memberships carry no type, so both type methods return null instead of arrays.
		return null;
	}

	public int[] getTypeLabels() {
		return null;
	}

	public String[] getValueKeys() {
		String[] keys = {
				GroupMembership.GROUP_ROW_ID,
		};

		return keys;
	}

	public String[] getValueCompactKeys() {
		return null;
	}

	public int[] getValueHints() {
		int[] hints = {
				0
		};

		return hints;
	}

	public int[] getValueInputTypes() {
		int[] types = {
				0
		};

		return types;
	}

	public String getName(Context ctx) {
		String retVal = null;

		// Selects only the TITLE column of the row whose _ID equals mGroupId; the id is a long and
		// is concatenated directly into the selection.
		Cursor c = ctx.getContentResolver().query(Groups.CONTENT_URI, new String[] { Groups.TITLE },
			Groups._ID + " = " + mGroupId, null, null);

		if (c != null) {
			// Only the first matching row is read, and the cursor is closed whether or not a row
			// was found.
			if (c.moveToFirst())
				retVal = c.getString(0);

			c.close();
		}

		// A null cursor, no matching row or a null title all fall back to the label_unknown
		// string, so the result is never null.
		if (retVal == null)
			retVal = ctx.getString(R.string.label_unknown);

		return retVal;
	}

	public void save(Bundle b) {
		super.save(b);

		b.putLong(GroupMembership.GROUP_ROW_ID, mGroupId);
		b.putString(GroupMembership.GROUP_SOURCE_ID, mSourceId);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		// Only the group row id is written; mSourceId goes into the Bundle in save but not into
		// these values.
		cv.put(GroupMembership.GROUP_ROW_ID, mGroupId);

		return cv;
	}
}
