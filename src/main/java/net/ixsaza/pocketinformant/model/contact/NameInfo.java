/*
 * Holds the eight parts of a structured contact name and copies them between a database cursor, a
 * saved-state Bundle, a string map and ContentValues, always under the same keys. Given, family,
 * prefix, middle and suffix use data2 to data6, phonetic given uses data7, phonetic middle data8
 * and phonetic family data9. Every path keeps that crossed data8/data9 pairing. The key, hint and
 * input-type arrays describe eight editable text fields, with given and family name as the compact
 * subset. Both init methods and save call the superclass version before handling the name parts.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.R;

public class NameInfo extends BaseInfo {
	/**
	 * Every name part starts as an empty string, but init(Bundle) and setValues can replace it
	 * with null when their source lacks the key.
	 */
	String mGivenName = "";
	String mFamilyName = "";
	String mPrefix = "";
	String mMiddleName = "";
	String mSuffix = "";
	String mPhoneticGivenName = "";
	String mPhoneticFamilyName = "";
	String mPhoneticMiddleName = "";
	
	public NameInfo() {
	}
	
	public NameInfo(Cursor cursor) {
		this();
		init(cursor);
	}
	
	@Override
	public void init(Cursor cursor) {
		super.init(cursor);
		// getColumnIndexOrThrow throws IllegalArgumentException if any of these eight columns is
		// missing from the cursor's projection, so the query must select data2 through data9.
		mGivenName = cursor.getString(cursor.getColumnIndexOrThrow("data2"));
		mFamilyName = cursor.getString(cursor.getColumnIndexOrThrow("data3"));
        mPrefix = cursor.getString(cursor.getColumnIndexOrThrow("data4"));
        mMiddleName = cursor.getString(cursor.getColumnIndexOrThrow("data5"));
        mSuffix = cursor.getString(cursor.getColumnIndexOrThrow("data6"));
        mPhoneticGivenName = cursor.getString(cursor.getColumnIndexOrThrow("data7"));
        // Phonetic family comes from data9 and phonetic middle from data8, the reverse of the
        // field order. Every other method in this class uses the same pairing.
        mPhoneticFamilyName = cursor.getString(cursor.getColumnIndexOrThrow("data9"));
        mPhoneticMiddleName = cursor.getString(cursor.getColumnIndexOrThrow("data8"));	
	}

	@Override
	public void init(Bundle state) {
		super.init(state);
		// A missing key yields null rather than the empty default. For example, a Bundle without
		// data4 sets mPrefix to null.
		mGivenName = state.getString("data2");
		mFamilyName = state.getString("data3");
        mPrefix = state.getString("data4");
        mMiddleName = state.getString("data5");
        mSuffix = state.getString("data6");
        mPhoneticGivenName = state.getString("data7");
        mPhoneticFamilyName = state.getString("data9");
        mPhoneticMiddleName = state.getString("data8");	
	}

	public String getGivenName() {
		return mGivenName;
	}

	public void setGivenName(String givenName) {
		this.mGivenName = givenName;
	}

	public String getFamilyName() {
		return mFamilyName;
	}

	public void setFamilyName(String familyName) {
		this.mFamilyName = familyName;
	}

	public String getPrefix() {
		return mPrefix;
	}

	public void setPrefix(String prefix) {
		this.mPrefix = prefix;
	}

	public String getMiddleName() {
		return mMiddleName;
	}

	public void setMiddleName(String middleName) {
		this.mMiddleName = middleName;
	}

	public String getSuffix() {
		return mSuffix;
	}

	public void setSuffix(String suffix) {
		this.mSuffix = suffix;
	}

	public String getPhoneticGivenName() {
		return mPhoneticGivenName;
	}

	public void setPhoneticGivenName(String phoneticGivenName) {
		this.mPhoneticGivenName = phoneticGivenName;
	}

	public String getPhoneticFamilyName() {
		return mPhoneticFamilyName;
	}

	public void setPhoneticFamilyName(String phoneticFamilyName) {
		this.mPhoneticFamilyName = phoneticFamilyName;
	}

	public String getPhoneticMiddleName() {
		return mPhoneticMiddleName;
	}

	public void setPhoneticMiddleName(String phoneticMiddleName) {
		this.mPhoneticMiddleName = phoneticMiddleName;
	}

	@Override
	public int[] getTypeKeys() {
		// Type field is not used
		return null;
	}

	@Override
	public int[] getTypeLabels() {
		// Type field is not used
		return null;
	}

	@Override
	public String[] getValueKeys() {
		// The order is prefix, given, middle, family, suffix, then phonetic given, middle and
		// family. The hint and input-type arrays below follow the same order, so index 6 means
		// data8 and the phonetic middle name in all three.
		return new String[] {
				"data4", 
				"data2", 
				"data5",
				"data3",
				"data6",
				"data7",
				"data8",
				"data9"
		};
	}

	@Override
	public String[] getValueCompactKeys() {
		// Compact subset: given and family name only.
		return new String[] {
				"data2", 
				"data3"
		};
	}

	@Override
	public int[] getValueHints() {
		return new int[] {
				R.string.label_contact_hint_name_prefix,
				R.string.label_contact_hint_given_name,
				R.string.label_contact_hint_middle_name,
				R.string.label_contact_hint_family_name,
				R.string.label_contact_hint_name_suffix,
				R.string.label_contact_hint_ph_given_name,
				R.string.label_contact_hint_ph_middle_name,
				R.string.label_contact_hint_ph_family_name
				};
	}

	@Override
	public int[] getValueInputTypes() {
		// Eight single-line text entries with each word capitalised, matching the key array by
		// position.
		return new int[] {
				// prefix
				InputType.TYPE_CLASS_TEXT 
                      | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                // given
				InputType.TYPE_CLASS_TEXT 
                      | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                // middle
				InputType.TYPE_CLASS_TEXT 
                      | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                // family
				InputType.TYPE_CLASS_TEXT 
                      | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                // suffix
				InputType.TYPE_CLASS_TEXT 
                      | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                // phonetic given
				InputType.TYPE_CLASS_TEXT 
                      | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                // phonetic middle
				InputType.TYPE_CLASS_TEXT 
                      | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                // phonetic family
				InputType.TYPE_CLASS_TEXT 
                      | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
		       };
	}

	@Override
	public Map<String, String> getValues() {
		// A new map is built on each call, and HashMap accepts null values, so a null name part is
		// stored as null instead of being dropped.
		Map<String, String> values = new HashMap<String, String>();
		values.put("data2", getGivenName());
		values.put("data3", getFamilyName());
		values.put("data4", getPrefix());
		values.put("data5", getMiddleName());
		values.put("data6", getSuffix());
		values.put("data7", getPhoneticGivenName());
		values.put("data9", getPhoneticFamilyName());
		values.put("data8", getPhoneticMiddleName());
		return values;
	}

	@Override
	public void setValues(Map<String, String> values) {
		// Keys absent from the map set the matching part to null. A map holding only the compact
		// keys data2 and data3 therefore clears prefix, middle, suffix and all three phonetic
		// parts.
		setGivenName(values.get("data2"));
		setFamilyName(values.get("data3"));
		setPrefix(values.get("data4"));
		setMiddleName(values.get("data5"));
		setSuffix(values.get("data6"));
		setPhoneticGivenName(values.get("data7"));
		setPhoneticFamilyName(values.get("data9"));
		setPhoneticMiddleName(values.get("data8"));
	}
	
	@Override
	public void save(Bundle outState) {
		super.save(outState);
		outState.putString("data2", mGivenName);
		outState.putString("data3", mFamilyName);
		outState.putString("data4", mPrefix);
		outState.putString("data5", mMiddleName);
		outState.putString("data6", mSuffix);
		outState.putString("data7", mPhoneticGivenName);
		outState.putString("data9", mPhoneticFamilyName);
		outState.putString("data8", mPhoneticMiddleName);
	}
	
	@Override
	public ContentValues getContentValues() {
		// Writes the same eight keys and pairing as save, and puts null parts as null values.
		ContentValues cv = new ContentValues();
		cv.put("data2", mGivenName);
		cv.put("data3", mFamilyName);
		cv.put("data4", mPrefix);
		cv.put("data5", mMiddleName);
		cv.put("data6", mSuffix);
		cv.put("data7", mPhoneticGivenName);
		cv.put("data9", mPhoneticFamilyName);
		cv.put("data8", mPhoneticMiddleName);
		return cv;
	}

}
