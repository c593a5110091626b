/*
 * Holds one phone number with a numeric type and an optional custom label. It reads them from a
 * cursor or Bundle and writes them to a Bundle, a string map or ContentValues under data1
 * (number), data2 (type) and data3 (label). The number is the only editable value and also serves
 * as the main value. getTypeKeys and getTypeLabels list twenty-one choices in matching positions.
 * getTypeLabel turns the stored type into display text, preferring a non-empty custom label.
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

public class PhoneInfo extends BaseInfo {
	String mNumber = "";
	int mType;
	String mLabel = "";
	
	public PhoneInfo() {
		
	}
	
	public PhoneInfo(Cursor cursor) {
		this();
		init(cursor);
	}
	
	@Override
	public void init(Cursor cursor) {
		super.init(cursor);
		// All three columns must be in the cursor's projection, or getColumnIndexOrThrow throws.
		mNumber = cursor.getString(cursor.getColumnIndexOrThrow("data1"));	
		mType = cursor.getInt(cursor.getColumnIndexOrThrow("data2"));	
		mLabel = cursor.getString(cursor.getColumnIndexOrThrow("data3"));	
	}
	
	@Override
	public void init(Bundle state) {
		super.init(state);
		mNumber = state.getString("data1");	
		// An absent data2 gives 0, which is the custom key.
		mType = state.getInt("data2");	
		mLabel = state.getString("data3");	
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		this.mNumber = number;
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
		// Only a null or zero-length number counts as empty, so any non-empty string, even one
		// without digits, is treated as a number.
		return mNumber == null || mNumber.length() == 0;
	}

	/**
	 * Position i here pairs with position i of getTypeLabels. For example, index 1 holds key 2
	 * with label_phone_mobile, and index 20 holds key 0 with label_phone_custom.
	 */
	@Override
	public int[] getTypeKeys() {
		// phone types 1..20, followed by custom (0)
		return new int[] {
				1,
				2,
				3,
				4,
				5,
				6,
				7,
				8,
				9,
				10,
				11,
				12,
				13,
				14,
				15,
				16,
				17,
				18,
				19,
				20,
				0
		};
	}

	@Override
	public int[] getTypeLabels() {
		return new int[] {
			    R.string.label_phone_home,
			    R.string.label_phone_mobile,
			    R.string.label_phone_work,
			    R.string.label_phone_fax_work,
			    R.string.label_phone_fax_home,
			    R.string.label_phone_pager,
			    R.string.label_phone_other,
			    R.string.label_phone_callback,
			    R.string.label_phone_car,
			    R.string.label_phone_company_main,
			    R.string.label_phone_isdn,
			    R.string.label_phone_main,
			    R.string.label_phone_other_fax,
			    R.string.label_phone_radio,
			    R.string.label_phone_telex,
			    R.string.label_phone_tty_tdd,
			    R.string.label_phone_work_mobile,
			    R.string.label_phone_work_pager,
			    R.string.label_phone_assistant,
			    R.string.label_phone_mms,
			    R.string.label_phone_custom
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
				R.string.label_contact_hint_phone
		};
	}

	@Override
	public int[] getValueInputTypes() {
		// A single phone-number input type for the single key.
		return new int[] {
				InputType.TYPE_CLASS_PHONE
		};
	}

	@Override
	public Map<String, String> getValues() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("data1", getNumber());
		return values;
	}

	@Override
	public void setValues(Map<String, String> values) {
		setNumber(values.get("data1"));
	}
	
	@Override
	public String getMainValue() {
		// The number doubles as the main value, returned as the raw stored string, which may be
		// null.
		return getNumber();
	}
	
	@Override
	public String getTypeLabel(Context context) {
		String out;
		// A non-empty custom label wins over the type.
		if (mLabel != null && mLabel.length() > 0) {
			out = mLabel;
		}
		else {
			int id;
			// Keys 1 to 20 get the same label that getTypeLabels pairs with them. 0 and any value
			// outside 1 to 20 fall to label_phone_custom; for example, mType 25 with an empty
			// mLabel returns the custom string.
			switch (mType) {
			case 1:
				id = R.string.label_phone_home;
				break;
			case 2:
				id = R.string.label_phone_mobile;
				break;
			case 3:
				id = R.string.label_phone_work;
				break;
			case 4:
				id = R.string.label_phone_fax_work;
				break;
			case 5:
				id = R.string.label_phone_fax_home;
				break;
			case 6:
				id = R.string.label_phone_pager;
				break;
			case 7:
				id = R.string.label_phone_other;
				break;
			case 8:
				id = R.string.label_phone_callback;
				break;
			case 9:
				id = R.string.label_phone_car;
				break;
			case 10:
				id = R.string.label_phone_company_main;
				break;
			case 11:
				id = R.string.label_phone_isdn;
				break;
			case 12:
				id = R.string.label_phone_main;
				break;
			case 13:
				id = R.string.label_phone_other_fax;
				break;
			case 14:
				id = R.string.label_phone_radio;
				break;
			case 15:
				id = R.string.label_phone_telex;
				break;
			case 16:
				id = R.string.label_phone_tty_tdd;
				break;
			case 17:
				id = R.string.label_phone_work_mobile;
				break;
			case 18:
				id = R.string.label_phone_work_pager;
				break;
			case 19:
				id = R.string.label_phone_assistant;
				break;
			case 20:
				id = R.string.label_phone_mms;
				break;
			default:
				id = R.string.label_phone_custom;
			}
			out = context.getString(id);
		}
		return out;
	}
	
	@Override
	public void save(Bundle outState) {
		super.save(outState);
		outState.putString("data1", mNumber);
		outState.putInt("data2", mType);
		outState.putString("data3", mLabel);
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("data1", mNumber);
		// The type goes in as an Integer, while the number and label may be put as null.
		cv.put("data2", mType);
		cv.put("data3", mLabel);
		return cv;
	}
}
