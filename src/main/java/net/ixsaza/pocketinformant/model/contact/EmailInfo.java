/*
 * Holds one email row of a contact: address in DATA1, type in DATA2 and custom label in DATA3. It
 * is loaded from a cursor or Bundle, edited through a one-entry value map whose key, hint and
 * input-type arrays line up by index, and written back to a Bundle or ContentValues. getTypeLabel
 * turns type and label into display text.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.InputType;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.R;

public class EmailInfo extends BaseInfo {
	/**
	 * Both strings start as "" but become null when init reads a missing value.
	 */
	String mAddress, mLabel;
	int mType;

	// =========================================================================
	// CONSTRUCTORS
	// =========================================================================

	public EmailInfo() {
		mAddress = "";
		mLabel = "";
	}

	public EmailInfo(Cursor c) {
		this();

		init(c);
	}

	public void init(Cursor c) {
		super.init(c);

		mAddress = c.getString(c.getColumnIndexOrThrow(Email.DATA1));
		mType = c.getInt(c.getColumnIndexOrThrow(Email.DATA2));
		mLabel = c.getString(c.getColumnIndexOrThrow(Email.DATA3));
	}

	public void init(Bundle b) {
		super.init(b);

		mAddress = b.getString(Email.DATA1);
		mType = b.getInt(Email.DATA2);
		mLabel = b.getString(Email.DATA3);
	}

	// =========================================================================
	// GETTER/SETTERS
	// =========================================================================

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String mAddress) {
		this.mAddress = mAddress;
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
	// OVERRIDES
	// =========================================================================

	@Override
	public boolean isEmpty() {
		// Emptiness depends on the address alone; a type or label without an address still counts
		// as empty.
		return (mAddress == null || mAddress.length() == 0);
	}

	// =========================================================================
	// ABSTRACT FUNCTIONS
	// =========================================================================

	public int[] getTypeKeys() {
		// Pairs by index with getTypeLabels, so the two arrays must stay the same length and
		// order.
		int[] keys = {
				Email.TYPE_HOME,
				Email.TYPE_MOBILE,
				Email.TYPE_WORK,
				Email.TYPE_OTHER,
				Email.TYPE_CUSTOM
		};

		return keys;
	}

	public int[] getTypeLabels() {
		int[] labels = {
				R.string.label_email_home,
				R.string.label_email_mobile,
				R.string.label_email_work,
				R.string.label_email_other,
				R.string.label_email_custom
		};

		return labels;
	}

	public String[] getValueKeys() {
		String[] keys = {
				Email.DATA1,
		};

		return keys;
	}

	public String[] getValueCompactKeys() {
		// Returns null, not an empty array.
		return null;
	}

	public int[] getValueHints() {
		int[] hints = {
				R.string.label_contact_hint_email,
		};

		return hints;
	}

	public int[] getValueInputTypes() {
		// Single entry aligned with the one value key, requesting an email-address text input.
		int[] types = {
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
		};

		return types;
	}

	public Map<String, String> getValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(Email.DATA1, getAddress());

		return values;
	}

	public void setValues(Map<String, String> values) {
		// An absent DATA1 key makes the address null, which isEmpty then reports as empty.
		setAddress(values.get(Email.DATA1));
	}

	@Override
	public String getMainValue() {
		return getAddress();
	}

	public String getTypeLabel(Context ctx) {
		String label = "";

		// A non-empty custom label is returned exactly as stored, not lowercased.
		if (mLabel != null && mLabel.length() > 0)
			label = mLabel;
		else {
			int strID = 0;

			// The default branch sits before TYPE_WORK, but switch matching does not depend on
			// case order: TYPE_WORK still reaches its own case, and any other value, including
			// TYPE_CUSTOM with an empty label, falls to the custom label string.
			switch (mType) {
				case Email.TYPE_HOME:
					strID = R.string.label_email_home;
					break;

				case Email.TYPE_MOBILE:
					strID = R.string.label_email_mobile;
					break;

				case Email.TYPE_OTHER:
					strID = R.string.label_email_other;
					break;

				default:
					strID = R.string.label_email_custom;
					break;

				case Email.TYPE_WORK:
					strID = R.string.label_email_work;
					break;
			}

			label = ctx.getString(strID);
		}

		return label;
	}

	public void save(Bundle b) {
		super.save(b);

		b.putString(Email.DATA1, mAddress);
		b.putInt(Email.DATA2, mType);
		b.putString(Email.DATA3, mLabel);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		// Writes address, type and label; a null string is stored as a null value.
		cv.put(Email.DATA1, mAddress);
		cv.put(Email.DATA2, mType);
		cv.put(Email.DATA3, mLabel);

		return cv;
	}
}
