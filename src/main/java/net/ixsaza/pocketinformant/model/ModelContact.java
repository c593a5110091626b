package net.ixsaza.pocketinformant.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.drawable.ModelIconsDrawable;
import net.ixsaza.pocketinformant.model.contact.AddressInfo;
import net.ixsaza.pocketinformant.model.contact.BaseInfo;
import net.ixsaza.pocketinformant.model.contact.CompanyInfo;
import net.ixsaza.pocketinformant.model.contact.EmailInfo;
import net.ixsaza.pocketinformant.model.contact.EventInfo;
import net.ixsaza.pocketinformant.model.contact.GroupInfo;
import net.ixsaza.pocketinformant.model.contact.ImInfo;
import net.ixsaza.pocketinformant.model.contact.NicknameInfo;
import net.ixsaza.pocketinformant.model.contact.NoteInfo;
import net.ixsaza.pocketinformant.model.contact.PhoneInfo;
import net.ixsaza.pocketinformant.model.contact.RelationInfo;
import net.ixsaza.pocketinformant.model.contact.SipInfo;
import net.ixsaza.pocketinformant.model.contact.WebsiteInfo;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * One contact of the Android contacts provider (a row of ContactsContract.Contacts). Only the
 * list columns are held; the data rows are read from the provider on each request, and editing
 * goes through the contact's raw contacts. An id of 0 is a contact not stored yet.
 */
public class ModelContact extends BaseModel {
	/**
	 * Projection for every contact list query; the Cursor constructor reads these by name.
	 */
	public static final String[] MINIMUM_FIELDS = new String[] {
		Contacts._ID,
		Contacts.LOOKUP_KEY,
		Contacts.DISPLAY_NAME,
		Contacts.DISPLAY_NAME_ALTERNATIVE,
		Contacts.STARRED,
		Contacts.PHOTO_ID,
		Contacts.HAS_PHONE_NUMBER
	};
	
	String mLookupKey;
	String mDisplayName;
	String mDisplayNameAlternative;		// family name first
	String mCompareName;				// sort key set by TableContact
	boolean mStarred;
	long mPhotoId;
	boolean mHasPhone;
	
	public ModelContact() {
	}
	
	public ModelContact(Cursor cursor) {
		mId = cursor.getLong(cursor.getColumnIndexOrThrow(Contacts._ID));
		mLookupKey = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.LOOKUP_KEY));
		mDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
		mDisplayNameAlternative = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME_ALTERNATIVE));
		mStarred = cursor.getInt(cursor.getColumnIndexOrThrow(Contacts.STARRED)) != 0;
		mPhotoId = cursor.getLong(cursor.getColumnIndexOrThrow(Contacts.PHOTO_ID));
		mHasPhone = cursor.getInt(cursor.getColumnIndexOrThrow(Contacts.HAS_PHONE_NUMBER)) != 0;
	}
	
	//
	// Accessors
	//
	
	public String getLookupKey() {
		return mLookupKey;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public void setDisplayName(String strName) {
		mDisplayName = strName;
	}
	
	/**
	 * The name in the ContactDisplayOrder setting: the provider's display name (given name first)
	 * for "0" and "1", its alternative form (family name first) for "2".
	 */
	public String getDisplayName(AppPreferences prefs) {
		if (AppPreferences.CONTACT_DISPLAY_ORDER_LAST_FIRST.equals(prefs.getString(AppPreferences.CONTACT_DISPLAY_ORDER))
				&& !TextUtils.isEmpty(mDisplayNameAlternative))
			return mDisplayNameAlternative;
		return mDisplayName;
	}
	
	/**
	 * Both forms of the name come with the list row, so the name is always known at once and
	 * onLoaded is not needed.
	 */
	public String getDisplayName(AppPreferences prefs, Utils.CookieRunnable onLoaded) {
		return getDisplayName(prefs);
	}
	
	public String getCompareName() {
		return mCompareName;
	}
	
	public void setCompareName(String strName) {
		mCompareName = strName;
	}
	
	public boolean isStarred() {
		return mStarred;
	}
	
	public void setStarred(boolean bStarred) {
		mStarred = bStarred;
	}
	
	/**
	 * Contacts have no categories.
	 */
	public String getCategories() {
		return "";
	}
	
	//
	// Bundle and provider values
	//
	
	@Override
	public String[] getNonComparableKeys() {
		return new String[] { Contacts._ID };
	}
	
	@Override
	public void save(Bundle outState) {
		outState.putLong(Contacts._ID, mId);
		outState.putString(Contacts.LOOKUP_KEY, mLookupKey);
		outState.putString(Contacts.DISPLAY_NAME, mDisplayName);
		outState.putBoolean(Contacts.STARRED, mStarred);
	}
	
	/**
	 * Only the listed columns; the starred flag is the one a contact row takes.
	 */
	public ContentValues getContentValues(String[] fields) {
		ContentValues cv = new ContentValues();
		for (String field : fields) {
			if (Contacts.STARRED.equals(field))
				cv.put(Contacts.STARRED, mStarred ? 1 : 0);
		}
		return cv;
	}
	
	//
	// Photo and icons
	//
	
	/**
	 * The contact's thumbnail, or null when it has none.
	 */
	public Bitmap getPhoto(Context ctx) {
		Bitmap bmp = null;
		if (mId != 0 && mPhotoId != 0) {
			try {
				InputStream in = Contacts.openContactPhotoInputStream(ctx.getContentResolver(),
						ContentUris.withAppendedId(Contacts.CONTENT_URI, mId));
				if (in != null) {
					bmp = BitmapFactory.decodeStream(in);
					in.close();
				}
			} catch (Exception ex) {
				Log.e("PI", "ModelContact.getPhoto: " + ex.toString());
			}
		}
		return bmp;
	}
	
	/**
	 * Row accessory icons as ModelEvent and ModelTask build them; null when none applies.
	 */
	public Drawable getIconsDrawable(Context ctx, boolean bSmallSize, boolean bUse2Rows) {
		Vector<Drawable> vIcons = new Vector<Drawable>();
		if (mStarred)
			vIcons.addElement(ctx.getResources().getDrawable(R.drawable.starred_small));
		
		if (vIcons.size() == 0)
			return null;
		ModelIconsDrawable drawable = new ModelIconsDrawable(vIcons, bUse2Rows ? 2 : 1);
		drawable.setMaxSize(Utils.scale(bSmallSize ? 10 : 16));
		return drawable;
	}
	
	//
	// Raw contacts and data
	//
	
	/**
	 * The contact's raw contacts with their data. A new contact has exactly one, new, in the
	 * default account.
	 */
	public Vector<ModelContactRaw> getRawContacts(Context ctx) {
		Vector<ModelContactRaw> vRaws = new Vector<ModelContactRaw>();
		if (isNew()) {
			vRaws.add(new ModelContactRaw(ctx));
			return vRaws;
		}
		Cursor c = ctx.getContentResolver().query(RawContacts.CONTENT_URI, null,
				RawContacts.CONTACT_ID + " = ? AND " + RawContacts.DELETED + " = 0", new String[] { "" + mId }, null);
		if (c != null) {
			while (c.moveToNext())
				vRaws.add(new ModelContactRaw(c));
			c.close();
		}
		for (ModelContactRaw raw : vRaws)
			raw.loadData(ctx);
		return vRaws;
	}
	
	/**
	 * All data rows of one kind over the contact's raw contacts.
	 */
	public Vector<BaseInfo> getDataFields(Context ctx, String mimeType) {
		Vector<BaseInfo> vFields = new Vector<BaseInfo>();
		if (isNew())
			return vFields;
		Cursor c = ctx.getContentResolver().query(Data.CONTENT_URI, null,
				Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] { "" + mId, mimeType }, null);
		if (c != null) {
			while (c.moveToNext()) {
				BaseInfo info = BaseInfo.constructInfo(mimeType, c);
				if (info != null)
					vFields.add(info);
			}
			c.close();
		}
		return vFields;
	}
	
	@SuppressWarnings("unchecked")
	<T extends BaseInfo> Vector<T> getTyped(Context ctx, String mimeType) {
		return (Vector<T>) (Vector<?>) getDataFields(ctx, mimeType);
	}
	
	public Vector<PhoneInfo> getPhones(Context ctx) {
		return getTyped(ctx, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
	}
	
	public Vector<SipInfo> getSips(Context ctx) {
		return getTyped(ctx, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
	}
	
	public Vector<EmailInfo> getEmails(Context ctx) {
		return getTyped(ctx, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
	}
	
	public Vector<ImInfo> getIms(Context ctx) {
		return getTyped(ctx, CommonDataKinds.Im.CONTENT_ITEM_TYPE);
	}
	
	public Vector<NicknameInfo> getNicknames(Context ctx) {
		return getTyped(ctx, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
	}
	
	public Vector<CompanyInfo> getCompanies(Context ctx) {
		return getTyped(ctx, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
	}
	
	public Vector<AddressInfo> getAddresses(Context ctx) {
		return getTyped(ctx, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
	}
	
	public Vector<WebsiteInfo> getWebsites(Context ctx) {
		return getTyped(ctx, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
	}
	
	public Vector<EventInfo> getEvents(Context ctx) {
		return getTyped(ctx, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
	}
	
	public Vector<RelationInfo> getRelations(Context ctx) {
		return getTyped(ctx, CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
	}
	
	public Vector<GroupInfo> getGroups(Context ctx) {
		return getTyped(ctx, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
	}
	
	/**
	 * The first note, or null when there is none.
	 */
	public String getNote(Context ctx) {
		Vector<NoteInfo> vNotes = getTyped(ctx, CommonDataKinds.Note.CONTENT_ITEM_TYPE);
		return vNotes.isEmpty() ? null : vNotes.elementAt(0).getNote();
	}
	
	public boolean hasPhone(Context ctx) {
		return mHasPhone;
	}
	
	public boolean hasEmail(Context ctx) {
		return !getEmails(ctx).isEmpty();
	}
	
	public boolean hasIm(Context ctx) {
		return !getIms(ctx).isEmpty();
	}
	
	public boolean hasAddress(Context ctx) {
		return !getAddresses(ctx).isEmpty();
	}
	
	public boolean hasWebsite(Context ctx) {
		return !getWebsites(ctx).isEmpty();
	}
}
