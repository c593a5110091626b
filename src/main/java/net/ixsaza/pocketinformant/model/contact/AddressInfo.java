/*
 * Models one postal-address entry of a contact: a formatted address, a type, a custom label and
 * seven address parts. It is filled from a contacts Data cursor or a saved Bundle and written out
 * as a Bundle or ContentValues, all keyed by the platform's StructuredPostal column names.
 * Index-aligned arrays describe the seven editable parts for a form, and getValues and setValues
 * move those parts through a map keyed by the same names. getTypeLabel turns the type, or the
 * custom label, into display text.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.R;

public class AddressInfo extends BaseInfo {
	/**
	 * The whole address as one string, returned by getMainValue; none of the part setters update
	 * it.
	 */
	String mFormattedAddress = "";
	public String getFormattedAddress() { return mFormattedAddress; }
	public void setFormattedAddress(String value) { mFormattedAddress = value; }
	
	/**
	 * One of the StructuredPostal TYPE_* constants; getTypeLabel maps it to text.
	 */
	int mType;
	@Override public int getType() { return mType; }
	@Override public void setType(int value) { mType = value; }
	
	/**
	 * Custom label text; when non-empty it takes precedence over the type in getTypeLabel.
	 */
	String mLabel = "";
	@Override public String getLabel() { return mLabel; }
	@Override public void setLabel(String value) { mLabel = value; }
	
	String mStreet = "";
	public String getStreet() { return mStreet; }
	public void setStreet(String value) { mStreet = value; }
	
	String mPOBox = "";
	public String getPOBox() { return mPOBox; }
	public void setPOBox(String value) { mPOBox = value; }
	
	String mNeighborhood = "";
	public String getNeighborhood() { return mNeighborhood; }
	public void setNeighborhood(String value) { mNeighborhood = value; }

	String mCity = "";
	public String getCity() { return mCity; }
	public void setCity(String value) { mCity = value; }

	String mRegion = "";
	public String getRegion() { return mRegion; }
	public void setRegion(String value) { mRegion = value; }

	String mPostCode = "";
	public String getPostCode() { return mPostCode; }
	public void setPostCode(String value) { mPostCode = value; }

	String mCountry = "";
	public String getCountry() { return mCountry; }
	public void setCountry(String value) { mCountry = value; }

	@Override
	public int[] getTypeKeys() {
		// Order matches getTypeLabels index for index, so position i names the same type in both
		// arrays; for example, index 1 is TYPE_WORK and label_address_work.
		int[] keys = { ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME
				, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK
				, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER
				, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM };
		return keys;
	}

	@Override
	public int[] getTypeLabels() {
		int[] labels = { R.string.label_address_home
				, R.string.label_address_work
				, R.string.label_address_other
				, R.string.label_address_custom };
		return labels;
	}

	@Override
	public String[] getValueKeys() {
		// This order fixes each part's index, which getValues, setValues and getValueHints all
		// rely on: index 0 is the street and index 6 the country.
		String[] keys = { ContactsContract.CommonDataKinds.StructuredPostal.STREET 
				, ContactsContract.CommonDataKinds.StructuredPostal.POBOX
				, ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD
				, ContactsContract.CommonDataKinds.StructuredPostal.CITY
				, ContactsContract.CommonDataKinds.StructuredPostal.REGION
				, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE
				, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY};
		return keys;
	}
	
	@Override
	public String[] getValueCompactKeys() {
		// A compact subset of four parts using the same column names, so each key also looks up
		// directly in the getValues map.
		String[] keys = { ContactsContract.CommonDataKinds.StructuredPostal.STREET 
				, ContactsContract.CommonDataKinds.StructuredPostal.CITY
				, ContactsContract.CommonDataKinds.StructuredPostal.REGION
				, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE};
		return keys;
	}
	
	@Override
	public int[] getValueHints() {
		// Seven hints in the same order as getValueKeys; for example, index 3 is the city hint for
		// the CITY key.
		int[] hints = { R.string.label_contact_hint_address_street
				, R.string.label_contact_hint_address_pobox
				, R.string.label_contact_hint_address_neighborhood
				, R.string.label_contact_hint_address_city
				, R.string.label_contact_hint_address_region
				, R.string.label_contact_hint_address_postcode
				, R.string.label_contact_hint_address_country };
		return hints;
	}
	
	@Override
	public int[] getValueInputTypes() {
		// A new int array is zero-filled, so every part gets input type 0.
		int[] inputTypes = new int[8];
		return inputTypes;
	}

	@Override
	public Map<String, String> getValues() {
		// Capacity is the key count of seven; a value may be null where that part was read as null
		// from a cursor or bundle.
		Map<String,String> values = new HashMap<String,String>(getValueKeys().length);
		String[] keys = getValueKeys();
		values.put(keys[0], getStreet());
		values.put(keys[1], getPOBox());
		values.put(keys[2], getNeighborhood());
		values.put(keys[3], getCity());
		values.put(keys[4], getRegion());
		values.put(keys[5], getPostCode());
		values.put(keys[6], getCountry());
		return values;
	}
	
	@Override
	public void setValues(Map<String, String> values) {
		// Map.get returns null for a missing key, so a part absent from the map becomes null
		// rather than keeping its old value.
		String[] keys = getValueKeys();
		setStreet(values.get(keys[0]));
		setPOBox(values.get(keys[1]));
		setNeighborhood(values.get(keys[2]));
		setCity(values.get(keys[3]));
		setRegion(values.get(keys[4]));
		setPostCode(values.get(keys[5]));
		setCountry(values.get(keys[6]));
	}
	
	@Override
	public String getMainValue() {
		return getFormattedAddress();
	}
	
	@Override
	public String getTypeLabel(Context ctx) {
		String label = "";
		// A non-empty custom label is returned as is; a null or empty label falls through to the
		// type.
		if (null != mLabel && mLabel.length() > 0) {
			label = mLabel;
		} else {
			// Fallback for TYPE_CUSTOM and for any type the switch does not list, such as 0.
			int id = R.string.label_address_custom;
			switch( mType ) {
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
				id = R.string.label_address_home;
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
				id = R.string.label_address_work;
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
				id = R.string.label_address_other;
				break;
			}
			// Only this branch uses ctx, so a null ctx fails only when there is no custom label.
			label = ctx.getString(id);
		}
		return label;
	}
	
	// Constructors ----------------------------------------------------------------------------------------------------------
	public AddressInfo() {
		
	}
	
	/**
	 * Reads the current row at once, so the cursor must already be positioned on an address row.
	 */
	public AddressInfo(Cursor cursor) {
		this();
		init( cursor );
	}
	
	// Initialization --------------------------------------------------------------------------------------------------------
	@Override 
	public void init(Cursor cursor) {
		// The parent reads the row id first; each later read throws if its column is missing, and
		// NULL text columns set the field to null.
		super.init(cursor);
		mFormattedAddress = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
		mType = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
		mLabel = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.LABEL));
		mStreet = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
		mPOBox = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
		mNeighborhood = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
		mCity = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
		mRegion = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
		mPostCode = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
		mCountry = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
	}
	
	@Override 
	public void init(Bundle state) {
		// For a missing key, Bundle.getString gives null and getInt gives 0, so a bundle not
		// written by save leaves those values.
		super.init(state);
		mFormattedAddress = state.getString(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
		mType = state.getInt(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
		mLabel = state.getString(ContactsContract.CommonDataKinds.StructuredPostal.LABEL);
		mStreet = state.getString(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
		mPOBox = state.getString(ContactsContract.CommonDataKinds.StructuredPostal.POBOX);
		mNeighborhood = state.getString(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD);
		mCity = state.getString(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
		mRegion = state.getString(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
		mPostCode = state.getString(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
		mCountry = state.getString(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY);
	}
	
	@Override
	public void save(Bundle outState) {
		// The parent writes the id first; the keys match init(Bundle), so saving and then
		// restoring gives back the same fields.
		super.save(outState);
		outState.putString(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, mFormattedAddress);
		outState.putInt(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, mType);
		outState.putString(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, mLabel);
		outState.putString(ContactsContract.CommonDataKinds.StructuredPostal.STREET, mStreet);
		outState.putString(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, mPOBox);
		outState.putString(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, mNeighborhood);
		outState.putString(ContactsContract.CommonDataKinds.StructuredPostal.CITY, mCity);
		outState.putString(ContactsContract.CommonDataKinds.StructuredPostal.REGION, mRegion);
		outState.putString(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, mPostCode);
		outState.putString(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, mCountry);
	}
	
	@Override
	public ContentValues getContentValues() {
		// The map carries no _ID and no MIME type key, only the ten address columns.
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, mFormattedAddress);
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, mType);
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, mLabel);
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, mStreet);
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, mPOBox);
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, mNeighborhood);
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, mCity);
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, mRegion);
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, mPostCode);
		cv.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, mCountry);
		return cv;
	}
}
