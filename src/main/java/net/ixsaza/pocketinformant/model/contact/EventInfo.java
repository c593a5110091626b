/*
 * Holds one event row of a contact, such as a birthday or anniversary: the start date text in
 * DATA1, type in DATA2 and custom label in DATA3. The date is kept as the raw string from the row
 * and never parsed. It loads from a cursor or Bundle, exposes the date as its single editable
 * value, and writes back to a Bundle or ContentValues; getTypeLabel produces the display name.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Event;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.R;

public class EventInfo extends BaseInfo {

	/**
	 * mStartDate starts as "" and becomes null if the row or Bundle has no value for it.
	 */
	String mStartDate, mLabel;
	int mType;

	// =========================================================================
	// CONSTRUCTORS
	// =========================================================================

	public EventInfo() {
		mStartDate = "";
		mLabel = "";
	}

	public EventInfo(Cursor c) {
		this();

		init(c);
	}

	public void init(Cursor c) {
		super.init(c);

		mStartDate = c.getString(c.getColumnIndexOrThrow(Event.DATA1));
		mType = c.getInt(c.getColumnIndexOrThrow(Event.DATA2));
		mLabel = c.getString(c.getColumnIndexOrThrow(Event.DATA3));
	}

	public void init(Bundle b) {
		super.init(b);

		mStartDate = b.getString(Event.DATA1);
		mType = b.getInt(Event.DATA2);
		mLabel = b.getString(Event.DATA3);
	}

	// =========================================================================
	// GETTER/SETTERS
	// =========================================================================

	public String getStartDate() {
		return mStartDate;
	}

	public void setStartDate(String mStartDate) {
		this.mStartDate = mStartDate;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String mLabel) {
		this.mLabel = mLabel;
	}

	// =========================================================================
	// ABSTRACT FUNCTIONS
	// =========================================================================

	public int[] getTypeKeys() {
		// Paired by index with getTypeLabels, so both arrays must keep the same order.
		int[] keys = {
				Event.TYPE_ANNIVERSARY,
				Event.TYPE_BIRTHDAY,
				Event.TYPE_OTHER,
				Event.TYPE_CUSTOM
		};

		return keys;
	}

	public int[] getTypeLabels() {
		int[] labels = {
				R.string.label_contact_event_anniversary,
				R.string.label_contact_event_birthday,
				R.string.label_contact_event_other,
				R.string.label_contact_event_custom
		};

		return labels;
	}

	public String[] getValueKeys() {
		String[] keys = {
				Event.DATA1,
		};

		return keys;
	}

	public String[] getValueCompactKeys() {
		return null;
	}

	public int[] getValueHints() {
		// A single 0 entry keeps this array the same length as getValueKeys; getValueInputTypes
		// does the same.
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

	public Map<String, String> getValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(Event.DATA1, getStartDate());

		return values;
	}

	public void setValues(Map<String, String> values) {
		setStartDate(values.get(Event.DATA1));
	}

	public String getTypeLabel(Context ctx) {
		String label = "";

		// A non-empty custom label wins over the type.
		if (mLabel != null && mLabel.length() > 0)
			label = mLabel;
		else {
			int strID = 0;

			// TYPE_OTHER and any unlisted type, including TYPE_CUSTOM with an empty label, show
			// the generic label_contact_event string, not the label_contact_event_other string
			// that getTypeLabels pairs with TYPE_OTHER.
			switch (mType) {
				case Event.TYPE_ANNIVERSARY:
					strID = R.string.label_contact_event_anniversary;
					break;

				case Event.TYPE_BIRTHDAY:
					strID = R.string.label_contact_event_birthday;
					break;

				case Event.TYPE_OTHER:
					strID = R.string.label_contact_event;
					break;

				default:
					strID = R.string.label_contact_event;
					break;
			}

			if (strID != 0)
				label = ctx.getString(strID);
		}

		return label;
	}

	public void save(Bundle b) {
		super.save(b);

		b.putString(Event.DATA1, mStartDate);
		b.putInt(Event.DATA2, mType);
		b.putString(Event.DATA3, mLabel);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		// Writes all three columns as they stand, nulls included.
		cv.put(Event.DATA1, mStartDate);
		cv.put(Event.DATA2, mType);
		cv.put(Event.DATA3, mLabel);

		return cv;
	}
}
