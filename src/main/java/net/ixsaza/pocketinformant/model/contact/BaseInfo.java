/*
 * Base for each kind of contact data row: it holds the row id under ContactsContract.Data._ID and
 * maps a MIME type to a concrete subclass. constructInfo picks the class with mimeToClass, creates
 * it by reflection in newInstance, then fills it through init from a cursor or Bundle. Subclasses
 * extend init and save and call this class's version first. The default accessors return 0, null
 * or empty values, so a kind that does not override them reports no types, keys or values.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.Map;

import net.ixsaza.pocketinformant.model.BaseModel;

public abstract class BaseInfo extends BaseModel {
	@Override
	public String[] getNonComparableKeys() {
		// Only the Data row id is named as a key not to compare.
		String[] keys = {ContactsContract.Data._ID};
		return keys;
	}

	public void init(Cursor cursor) {
		// AddressInfo calls this before reading its own columns; it throws if the cursor has no
		// _ID column.
		mId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID));
	}

	public void init(Bundle state) {
		mId = state.getLong(ContactsContract.Data._ID);
	}

	/**
	 * Returns the subclass name for a known contact-data MIME type, or null for any other; mime
	 * must be non-null because equals is called on it. For example, StructuredPostal's item type
	 * gives AddressInfo's name.
	 */
	public static String mimeToClass(String mime) {
		String className = null;
		if (mime.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
			className = NameInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
			className = PhoneInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
			className = EmailInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE))
			className = PhotoInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE))
			className = CompanyInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE))
			className = ImInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE))
			className = NicknameInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE))
			className = NoteInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE))
			className = AddressInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE))
			className = GroupInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE))
			className = WebsiteInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE))
			className = EventInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE))
			className = RelationInfo.class.getName();
		else if (mime.equals(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE))
			className = SipInfo.class.getName();
		return className;
	}

	/**
	 * Defaults for kinds without types or labels: 0, null and setters that do nothing.
	 */
	public int getType() { return 0; }
	public void setType(int value) { }

	public String getLabel() { return null; }
	public void setLabel(String value) { }

	public int[] getTypeKeys() { return null; }
	public int[] getTypeLabels() { return null; }

	/**
	 * Null arrays and maps mean the kind exposes no editable parts, so callers must check for null
	 * before indexing.
	 */
	public String[] getValueKeys() { return null; }
	public String[] getValueCompactKeys() { return null; }
	public int[] getValueHints() { return null; }
	public int[] getValueInputTypes() { return null; }
	public Map<String, String> getValues() { return null; }
	public void setValues(Map<String, String> keyValues) { }
	public String getMainValue() { return ""; }
	public String getTypeLabel(Context ctx) { return ""; }
	public boolean isEmpty() { return false; }

	@Override
	public void save(Bundle outState) {
		// Subclasses call this first, so the id is stored under the same key that init(Bundle)
		// reads.
		outState.putLong(ContactsContract.Data._ID, mId);
	}

	/**
	 * Class.forName plus newInstance needs a public no-argument constructor; any failure to find
	 * or build the class is caught and gives null, as does an unknown MIME type.
	 */
	public static BaseInfo newInstance(String mime) {
		BaseInfo info = null;
		String className = mimeToClass(mime);
		try {
			if (null != className) {
				@SuppressWarnings("unchecked")
				Class<BaseInfo> infoClass = (Class<BaseInfo>)Class.forName(className);
				info = infoClass.newInstance();
			}
		} catch (Exception ex) {
			// Unknown or non-instantiable class: no info
		}
		return info;
	}

	public static BaseInfo constructInfo(String mime, Cursor cursor) {
		BaseInfo info = newInstance(mime);
		if (null != info) {
			// init is overridden, so the subclass version runs and fills its own fields after the
			// id.
			info.init(cursor);
		}
		return info;
	}

	public static BaseInfo constructInfo(String mime, Bundle state) {
		BaseInfo info = newInstance(mime);
		if (null != info) {
			info.init(state);
		}
		return info;
	}

	/**
	 * Each kind builds its own column map for writing its row.
	 */
	abstract public ContentValues getContentValues();
}
