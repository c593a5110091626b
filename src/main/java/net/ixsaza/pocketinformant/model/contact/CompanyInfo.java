/*
 * Holds one organization row of a contact: company name, type, custom label, title, department,
 * job description, symbol and office location, mapped to the contact data columns DATA1 to DATA9
 * with DATA8 unused. An instance is filled from a cursor row or a saved Bundle, edited through the
 * key-to-string map that getValueKeys and getValueHints describe, and written back to a Bundle or
 * as ContentValues. getFullDetails and getCompanyLabel build display text from the same fields.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;

public class CompanyInfo extends BaseInfo {

	/**
	 * Every string starts as "" but can become null after init, because Cursor.getString and
	 * Bundle.getString return null for a missing value or key.
	 */
	String mCompany, mLabel, mTitle, mDepartment, mJobDescription, mSymbol, mOfficeLocation;
	/**
	 * Holds an Organization TYPE_* value and stays 0 until init or setType assigns it.
	 */
	int mType;

	// =========================================================================
	// CONSTRUCTORS
	// =========================================================================

	public CompanyInfo() {
		mCompany = "";
		mLabel = "";
		mTitle = "";
		mDepartment = "";
		mJobDescription = "";
		mSymbol = "";
		mOfficeLocation = "";
	}

	public CompanyInfo(Cursor c) {
		this();

		init(c);
	}

	public void init(Cursor c) {
		// The base class loads its own part of the row first; the fields below come from the same
		// cursor position.
		super.init(c);

		mCompany = c.getString(c.getColumnIndexOrThrow(Data.DATA1));
		mType = c.getInt(c.getColumnIndexOrThrow(Data.DATA2));
		mLabel = c.getString(c.getColumnIndexOrThrow(Data.DATA3));
		mTitle = c.getString(c.getColumnIndexOrThrow(Data.DATA4));
		mDepartment = c.getString(c.getColumnIndexOrThrow(Data.DATA5));
		mJobDescription = c.getString(c.getColumnIndexOrThrow(Data.DATA6));
		mSymbol = c.getString(c.getColumnIndexOrThrow(Data.DATA7));
		// DATA8 is never read; a missing column makes getColumnIndexOrThrow throw
		// IllegalArgumentException.
		mOfficeLocation = c.getString(c.getColumnIndexOrThrow(Data.DATA9));
	}

	public void init(Bundle b) {
		super.init(b);

		mCompany = b.getString(Data.DATA1);
		// A missing key yields 0 from getInt, so a Bundle without the type leaves mType at 0.
		mType = b.getInt(Data.DATA2);
		mLabel = b.getString(Data.DATA3);
		mTitle = b.getString(Data.DATA4);
		mDepartment = b.getString(Data.DATA5);
		mJobDescription = b.getString(Data.DATA6);
		mSymbol = b.getString(Data.DATA7);
		mOfficeLocation = b.getString(Data.DATA9);
	}

	// =========================================================================
	// GETTER/SETTERS
	// =========================================================================

	public String getCompany() {
		return mCompany;
	}

	public void setCompany(String mCompany) {
		this.mCompany = mCompany;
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

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getDepartment() {
		return mDepartment;
	}

	public void setDepartment(String mDepartment) {
		this.mDepartment = mDepartment;
	}

	public String getJobDescription() {
		return mJobDescription;
	}

	public void setJobDescription(String mJobDescription) {
		this.mJobDescription = mJobDescription;
	}

	public String getSymbol() {
		return mSymbol;
	}

	public void setSymbol(String mSymbol) {
		this.mSymbol = mSymbol;
	}

	public String getOfficeLocation() {
		return mOfficeLocation;
	}

	public void setOfficeLocation(String mOfficeLocation) {
		this.mOfficeLocation = mOfficeLocation;
	}

	// =========================================================================
	// ABSTRACT FUNCTIONS
	// =========================================================================

	public int[] getTypeKeys() {
		// The three type values pair by index with getTypeLabels, so both arrays must keep the
		// same order and length.
		int[] keys = {
				Organization.TYPE_WORK,
				Organization.TYPE_OTHER,
				Organization.TYPE_CUSTOM
		};

		return keys;
	}

	public int[] getTypeLabels() {
		int[] labels = {
				R.string.label_company_work,
				R.string.label_company_other,
				R.string.label_company_custom
		};

		return labels;
	}

	public String[] getValueKeys() {
		// Editable fields in display order; getValueHints gives the hint for each key at the same
		// index, so reordering one array means reordering the other.
		String[] keys = {
				Data.DATA1,
				Data.DATA7,
				Data.DATA9,
				Data.DATA4,
				Data.DATA5,
				Data.DATA6
		};

		return keys;
	}

	public String[] getValueCompactKeys() {
		// The compact form holds only the company name and the job title.
		String[] keys = {
				Data.DATA1,
				Data.DATA4
		};

		return keys;
	}

	public int[] getValueHints() {
		int[] hints = {
				R.string.label_contact_hint_company_company,
				R.string.label_contact_hint_company_symbol,
				R.string.label_contact_hint_company_office_location,
				R.string.label_contact_hint_company_title,
				R.string.label_contact_hint_company_department,
				R.string.label_contact_hint_company_job_description
		};

		return hints;
	}

	public int[] getValueInputTypes() {
		// Every entry is 0, since Java zero-fills a new int array.
		int[] types = new int[8];

		return types;
	}

	public Map<String, String> getValues() {
		// Only the six editable fields go into the map; type and label stay out and are changed
		// through their own setters.
		HashMap<String, String> values = new HashMap<String, String>();
		values.put(Data.DATA1, getCompany());
		values.put(Data.DATA4, getTitle());
		values.put(Data.DATA5, getDepartment());
		values.put(Data.DATA6, getJobDescription());
		values.put(Data.DATA7, getSymbol());
		values.put(Data.DATA9, getOfficeLocation());

		return values;
	}

	public void setValues(Map<String, String> values) {
		// A key absent from the map makes Map.get return null, so that field becomes null instead
		// of keeping its old value.
		setCompany(values.get(Data.DATA1));
		setTitle(values.get(Data.DATA4));
		setDepartment(values.get(Data.DATA5));
		setJobDescription(values.get(Data.DATA6));
		setSymbol(values.get(Data.DATA7));
		setOfficeLocation(values.get(Data.DATA9));
	}

	public String getFullDetails() {
		// The company name is left out; details are gathered in the order symbol, office location,
		// title, department, job description, skipping any that are null or empty.
		Vector<String> details = new Vector<String>();

		if (mSymbol != null && mSymbol.length() > 0)
			details.add(mSymbol);

		if (mOfficeLocation != null && mOfficeLocation.length() > 0)
			details.add(mOfficeLocation);

		if (mTitle != null && mTitle.length() > 0)
			details.add(mTitle);

		if (mDepartment != null && mDepartment.length() > 0)
			details.add(mDepartment);

		if (mJobDescription != null && mJobDescription.length() > 0)
			details.add(mJobDescription);

		// With only title and department set, the vector holds those two in that order and they
		// are joined with a newline; with none set the result is null, not "".
		return (details.size() == 0 ? null : Utils.strAssemble("\n", details));
	}

	public String getCompanyLabel(Context ctx) {
		String label = "", retVal = "";

		// A non-empty custom label overrides the type; otherwise only TYPE_WORK maps to a string,
		// so TYPE_OTHER and TYPE_CUSTOM without a label add no suffix.
		if (mLabel != null && mLabel.length() > 0)
			label = mLabel;
		else {
			int strID = 0;

			switch (mType) {
				case Organization.TYPE_WORK:
					strID = R.string.label_company_work;
					break;
			}

			if (strID != 0)
				label = ctx.getString(strID).toLowerCase();
		}

		// Example: company "Foo", empty label and TYPE_WORK give "Foo (" plus the lowercased work
		// label plus ")"; a null company becomes "", so the result is never null.
		retVal = (mCompany != null ? mCompany : "");

		if (label.length() != 0)
			retVal += " (" + label + ")";

		return retVal;
	}

	public void save(Bundle b) {
		// Uses the same keys as init(Bundle), so a Bundle written here reads back into the same
		// field values.
		super.save(b);

		b.putString(Data.DATA1, mCompany);
		b.putInt(Data.DATA2, mType);
		b.putString(Data.DATA3, mLabel);
		b.putString(Data.DATA4, mTitle);
		b.putString(Data.DATA5, mDepartment);
		b.putString(Data.DATA6, mJobDescription);
		b.putString(Data.DATA7, mSymbol);
		b.putString(Data.DATA9, mOfficeLocation);
	}

	@Override
	public ContentValues getContentValues() {
		// All eight columns are written, including type and label; a null string field is stored
		// as a null value.
		ContentValues cv = new ContentValues();

		cv.put(Data.DATA1, mCompany);
		cv.put(Data.DATA2, mType);
		cv.put(Data.DATA3, mLabel);
		cv.put(Data.DATA4, mTitle);
		cv.put(Data.DATA5, mDepartment);
		cv.put(Data.DATA6, mJobDescription);
		cv.put(Data.DATA7, mSymbol);
		cv.put(Data.DATA9, mOfficeLocation);

		return cv;
	}
}
