package net.ixsaza.pocketinformant.model;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.contact.BaseInfo;
import net.ixsaza.pocketinformant.model.contact.GroupInfo;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * One raw contact (a row of RawContacts, one per account) with its data rows, kept by MIME type.
 * The contact editor works on these. Account strings are never null; "" stands for the phone's
 * local account.
 */
public class ModelContactRaw extends BaseModel {
	static final String KEY_DATA = "data:";		// Bundle key prefix of one kind's rows
	
	long mContactId;
	String mAccountName = "";
	String mAccountType = "";
	boolean mStarred;
	/**
	 * Kinds handed out by getData (or restored from a Bundle). Callers edit these vectors in
	 * place, and updateData writes exactly these kinds back.
	 */
	Hashtable<String, Vector<BaseInfo>> mData = new Hashtable<String, Vector<BaseInfo>>();
	/**
	 * Rows read from the provider whose kind nobody asked for yet.
	 */
	Hashtable<String, Vector<BaseInfo>> mLoaded = new Hashtable<String, Vector<BaseInfo>>();
	
	/**
	 * A new raw contact in the default contact account, with the default group if one is set.
	 */
	public ModelContactRaw(Context ctx) {
		AppPreferences prefs = new AppPreferences(ctx, false);
		Account account = prefs.getAccountByName(prefs.getString(AppPreferences.CONTACT_DEFAULT_ACCOUNT));
		if (account != null) {
			mAccountName = account.name;
			mAccountType = account.type;
			long lGroupId = Utils.strToLong(prefs.getString(AppPreferences.CONTACT_DEFAULT_GROUP));
			if (lGroupId != 0) {
				GroupInfo group = new GroupInfo();
				group.setGroupId(lGroupId);
				getData(GroupMembership.CONTENT_ITEM_TYPE).add(group);
			}
		}
	}
	
	/**
	 * A RawContacts row; the data rows come with loadData.
	 */
	public ModelContactRaw(Cursor cursor) {
		mId = cursor.getLong(cursor.getColumnIndexOrThrow(RawContacts._ID));
		mContactId = cursor.getLong(cursor.getColumnIndexOrThrow(RawContacts.CONTACT_ID));
		mAccountName = nonNull(cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.ACCOUNT_NAME)));
		mAccountType = nonNull(cursor.getString(cursor.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE)));
		mStarred = cursor.getInt(cursor.getColumnIndexOrThrow(RawContacts.STARRED)) != 0;
	}
	
	/**
	 * A deep copy of what save() wrote: every kind comes back as handed out, and nothing is read
	 * from the provider.
	 */
	public ModelContactRaw(Bundle state) {
		mId = state.getLong(RawContacts._ID);
		mContactId = state.getLong(RawContacts.CONTACT_ID);
		mAccountName = nonNull(state.getString(RawContacts.ACCOUNT_NAME));
		mAccountType = nonNull(state.getString(RawContacts.ACCOUNT_TYPE));
		mStarred = state.getBoolean(RawContacts.STARRED);
		
		for (String key : state.keySet()) {
			if (key.startsWith(KEY_DATA)) {
				String mime = key.substring(KEY_DATA.length());
				Bundle rows = state.getBundle(key);
				Vector<BaseInfo> data = getData(mime);
				for (int i = 0; rows.containsKey("" + i); i++) {
					BaseInfo info = BaseInfo.constructInfo(mime, rows.getBundle("" + i));
					if (info != null)
						data.add(info);
				}
			}
		}
	}
	
	static String nonNull(String s) {
		return (s == null) ? "" : s;
	}
	
	/**
	 * Reads all data rows of this raw contact in one query, grouped by MIME type.
	 */
	void loadData(Context ctx) {
		Cursor c = ctx.getContentResolver().query(Data.CONTENT_URI, null,
				Data.RAW_CONTACT_ID + " = ?", new String[] { "" + mId }, null);
		if (c != null) {
			int iMime = c.getColumnIndexOrThrow(Data.MIMETYPE);
			while (c.moveToNext()) {
				String mime = c.getString(iMime);
				BaseInfo info = (mime == null) ? null : BaseInfo.constructInfo(mime, c);
				if (info != null) {
					if (!mLoaded.containsKey(mime))
						mLoaded.put(mime, new Vector<BaseInfo>());
					mLoaded.get(mime).add(info);
				}
			}
			c.close();
		}
	}
	
	//
	// Accessors
	//
	
	public long getContactId() {
		return mContactId;
	}
	
	public String getAccountName() {
		return mAccountName;
	}
	
	public void setAccountName(String strName) {
		mAccountName = nonNull(strName);
	}
	
	public String getAccountType() {
		return mAccountType;
	}
	
	public void setAccountType(String strType) {
		mAccountType = nonNull(strType);
	}
	
	public boolean getStarred() {
		return mStarred;
	}
	
	public void setStarred(boolean bStarred) {
		mStarred = bStarred;
	}
	
	/**
	 * The model's own vector of this kind, never null; changes to it are what updateData writes.
	 */
	public Vector<BaseInfo> getData(String mimeType) {
		Vector<BaseInfo> data = mData.get(mimeType);
		if (data == null) {
			data = mLoaded.remove(mimeType);
			if (data == null)
				data = new Vector<BaseInfo>();
			mData.put(mimeType, data);
		}
		return data;
	}
	
	/**
	 * True for a row with nothing in it: isEmpty, or every edited value null or "" (type and label
	 * do not count).
	 */
	static boolean isBlank(BaseInfo info) {
		if (info.isEmpty())
			return true;
		Map<String, String> values = info.getValues();
		if (values == null)
			return false;
		for (String value : values.values()) {
			if (!TextUtils.isEmpty(value))
				return false;
		}
		return true;
	}
	
	public void cleanEmptyFields() {
		for (Vector<BaseInfo> data : mData.values()) {
			for (int i = data.size() - 1; i >= 0; i--) {
				if (isBlank(data.elementAt(i)))
					data.remove(i);
			}
		}
	}
	
	//
	// Bundle and provider values
	//
	
	@Override
	public String[] getNonComparableKeys() {
		return new String[] { RawContacts._ID, RawContacts.CONTACT_ID };
	}
	
	/**
	 * Writes all data, handed out or not, one Bundle per kind holding one Bundle per row ("0",
	 * "1", ...). Empty kinds are left out, so asking for a kind does not count as a change.
	 */
	@Override
	public void save(Bundle outState) {
		outState.putLong(RawContacts._ID, mId);
		outState.putLong(RawContacts.CONTACT_ID, mContactId);
		outState.putString(RawContacts.ACCOUNT_NAME, mAccountName);
		outState.putString(RawContacts.ACCOUNT_TYPE, mAccountType);
		outState.putBoolean(RawContacts.STARRED, mStarred);
		
		Hashtable<String, Vector<BaseInfo>> all = new Hashtable<String, Vector<BaseInfo>>(mLoaded);
		all.putAll(mData);
		for (Map.Entry<String, Vector<BaseInfo>> kind : all.entrySet()) {
			if (kind.getValue().isEmpty())
				continue;
			Bundle rows = new Bundle();
			for (int i = 0; i < kind.getValue().size(); i++) {
				Bundle row = new Bundle();
				kind.getValue().elementAt(i).save(row);
				rows.putBundle("" + i, row);
			}
			outState.putBundle(KEY_DATA + kind.getKey(), rows);
		}
	}
	
	/**
	 * RawContacts columns; the local account goes in as null name and type.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(RawContacts.ACCOUNT_NAME, TextUtils.isEmpty(mAccountName) ? null : mAccountName);
		cv.put(RawContacts.ACCOUNT_TYPE, TextUtils.isEmpty(mAccountType) ? null : mAccountType);
		cv.put(RawContacts.STARRED, mStarred ? 1 : 0);
		return cv;
	}
	
	public ContentValues getContentValues(String[] fields) {
		ContentValues cv = getContentValues();
		List<String> keep = Arrays.asList(fields);
		for (String key : new HashSet<String>(cv.keySet())) {
			if (!keep.contains(key))
				cv.remove(key);
		}
		return cv;
	}
	
	/**
	 * Writes the handed-out kinds back after the raw contact row exists. Rows are matched by id
	 * with what the provider holds now: unchanged ones are left alone, changed ones updated (or
	 * deleted once blank), new non-blank ones inserted, and stored rows no longer listed deleted.
	 * Kinds never handed out are not touched.
	 */
	public void updateData(Context ctx) {
		ContentResolver resolver = ctx.getContentResolver();
		Hashtable<Long, BaseInfo> stored = new Hashtable<Long, BaseInfo>();
		Cursor c = resolver.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + " = ?", new String[] { "" + mId }, null);
		if (c != null) {
			int iMime = c.getColumnIndexOrThrow(Data.MIMETYPE);
			while (c.moveToNext()) {
				String mime = c.getString(iMime);
				BaseInfo info = (mime != null && mData.containsKey(mime)) ? BaseInfo.constructInfo(mime, c) : null;
				if (info != null)
					stored.put(info.getId(), info);
			}
			c.close();
		}
		
		for (Enumeration<String> e = mData.keys(); e.hasMoreElements();) {
			String mime = e.nextElement();
			for (BaseInfo info : mData.get(mime)) {
				BaseInfo old = stored.remove(info.getId());
				ContentValues cv = info.getContentValues();
				if (old == null) {
					if (!isBlank(info)) {
						cv.put(Data.RAW_CONTACT_ID, mId);
						cv.put(Data.MIMETYPE, mime);
						Uri uri = resolver.insert(Data.CONTENT_URI, cv);
						if (uri != null)
							info.setId(ContentUris.parseId(uri));
					}
				} else if (!cv.equals(old.getContentValues())) {
					if (isBlank(info))
						resolver.delete(ContentUris.withAppendedId(Data.CONTENT_URI, info.getId()), null, null);
					else
						resolver.update(ContentUris.withAppendedId(Data.CONTENT_URI, info.getId()), cv, null, null);
				}
			}
		}
		
		for (BaseInfo old : stored.values())
			resolver.delete(ContentUris.withAppendedId(Data.CONTENT_URI, old.getId()), null, null);
	}
}
