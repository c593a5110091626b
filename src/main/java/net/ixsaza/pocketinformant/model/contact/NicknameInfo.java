/*
 * Holds one nickname with a numeric type and an optional free-text label, copied between a cursor,
 * a Bundle, a string map and ContentValues under data1 (name), data2 (type) and data3 (label).
 * Only the name is an editable value. Type and label are handled through the type key and label
 * arrays and through getTypeLabel, which prefers a non-empty custom label over the type's resource
 * string.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.R;

public class NicknameInfo extends BaseInfo {
	String mName = "";
	int mType;
	String mLabel = "";
	
	public NicknameInfo() {
		
	}
	
	public NicknameInfo(Cursor cursor) {
		this();
		init(cursor);
	}
	
	@Override
	public void init(Cursor cursor) {
		super.init(cursor);
		mName = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
		mType = cursor.getInt(cursor.getColumnIndexOrThrow("data2"));
		mLabel = cursor.getString(cursor.getColumnIndexOrThrow("data3"));	
	}
	
	@Override
	public void init(Bundle state) {
		super.init(state);
		mName = state.getString("data1");
		// Bundle.getInt returns 0 when data2 is absent, and 0 is the custom entry in getTypeKeys.
		mType = state.getInt("data2");
		mLabel = state.getString("data3");	
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	@Override
	public int getType() {
		return mType;
	}

	@Override
	public void setType(int type) {
		this.mType = type;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public void setLabel(String label) {
		this.mLabel = label;
	}

	@Override
	public boolean isEmpty() {
		// Only a null or zero-length name is empty. A name made only of spaces still counts as
		// present.
		return mName == null || mName.length() == 0;
	}

	/**
	 * Keys pair with getTypeLabels by position: key 1 goes with label_nickname_default, and key 0
	 * (custom) comes last at index 5.
	 */
	@Override
	public int[] getTypeKeys() {
		// default, other name, maiden name, short name, initials, custom
		return new int[] {
				1,
				2,
				3,
				4,
				5,
				0
		};
	}

	@Override
	public int[] getTypeLabels() {
		return new int[] {
			R.string.label_nickname_default,
			R.string.label_nickname_other_name,
			R.string.label_nickname_maiden_name,
			R.string.label_nickname_short_name,
			R.string.label_nickname_initials,
			R.string.label_nickname_custom,
		};
	}

	@Override
	public String[] getValueKeys() {
		return new String[] {
				"data1"    
		};
	}

	@Override
	public String[] getValueCompactKeys() {
		return null;
	}

	@Override
	public int[] getValueHints() {
		return new int[] {
				R.string.label_contact_hint_nickname
		};
	}

	@Override
	public int[] getValueInputTypes() {
		return new int[] {
				InputType.TYPE_CLASS_TEXT 
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
		};
	}

	@Override
	public Map<String, String> getValues() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("data1", getName());
		return values;
	}

	@Override
	public void setValues(Map<String, String> values) {
		setName(values.get("data1"));
	}
	
	@Override
	public String getTypeLabel(Context context) {
		String out;
		// A non-empty custom label wins regardless of mType.
		if (mLabel != null && mLabel.length() > 0) {
			out = mLabel;
		}
		else {
			int id;
			// Type 1 and any unlisted value, including 0, resolve to label_nickname. For example,
			// mType 0 with an empty mLabel returns the label_nickname string.
			switch (mType) {
			case 1:
				id = R.string.label_nickname;
				break;
			case 2:
				id = R.string.label_nickname_other_name;
				break;
			case 3:
				id = R.string.label_nickname_maiden_name;
				break;
			case 4:
				id = R.string.label_nickname_short_name;
				break;
			case 5:
				id = R.string.label_nickname_initials;
				break;
			default:
				id = R.string.label_nickname;
			}
			out = context.getString(id);
		}
		return out;
	}
	
	@Override
	public void save(Bundle outState) {
		super.save(outState);
		outState.putString("data1", mName);
		outState.putInt("data2", mType);
		outState.putString("data3", mLabel);
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("data1", mName);
		cv.put("data2", mType);
		cv.put("data3", mLabel);
		return cv;
	}	
}
