/*
 * Imitates the platform contacts provider over a private SQLite database, whose views work out
 * each contact's name, star, photo and phone flag from its raw contacts and data rows; the
 * database is opened with no file name, so unlike the platform provider's it lives in memory and
 * is lost with the provider.
 */
package net.ixsaza.pocketinformant.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.Vector;

/**
 * Stand-in for the platform contacts provider (authority com.android.contacts), for hosts that
 * have none. A private in-memory SQLite database holds raw contacts, their data rows and groups;
 * each new raw contact starts its own aggregate contact, and the contacts rows (name, starred,
 * photo, phone flag) are worked out from the raw contacts and data rows at every query. Only the
 * URIs, columns and selections the app uses are served.
 */
public class ContactsProviderStandIn extends ContentProvider {
	static final String NAME = "vnd.android.cursor.item/name";
	static final String PHOTO = "vnd.android.cursor.item/photo";
	static final String PHONE = "vnd.android.cursor.item/phone_v2";
	static final String EMAIL = "vnd.android.cursor.item/email_v2";
	static final String NICKNAME = "vnd.android.cursor.item/nickname";
	static final String ORGANIZATION = "vnd.android.cursor.item/organization";
	static final String MEMBERSHIP = "vnd.android.cursor.item/group_membership";
	static final String POSTAL = "vnd.android.cursor.item/postal-address_v2";

	static final int CONTACTS = 1, CONTACTS_FILTER = 2, CONTACTS_LOOKUP = 3, CONTACTS_PHOTO = 4, RAW_CONTACTS = 5,
			DATA = 6, DATA_ID = 7, DATA_EMAILS = 8, GROUPS = 9;
	static final UriMatcher msMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		msMatcher.addURI(a, "contacts", CONTACTS);
		msMatcher.addURI(a, "contacts/filter", CONTACTS_FILTER);
		msMatcher.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
		msMatcher.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
		msMatcher.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP);
		msMatcher.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
		msMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		msMatcher.addURI(a, "data", DATA);
		msMatcher.addURI(a, "data/#", DATA_ID);
		msMatcher.addURI(a, "data/emails", DATA_EMAILS);
		msMatcher.addURI(a, "groups", GROUPS);
	}

	SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
						+ " account_type TEXT, sourceid TEXT, starred INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
						+ " display_name TEXT, display_name_alt TEXT, display_name_source INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
						+ " is_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT,"
						+ " data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " sourceid TEXT, title TEXT, notes TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0,"
						+ " deleted INTEGER NOT NULL DEFAULT 0)");
				// Live raw contacts of a contact, best display name first
				String raws = " FROM raw_contacts r WHERE r.contact_id = c._id AND r.deleted = 0";
				String rows = " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id WHERE r.contact_id = c._id AND r.deleted = 0";
				db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, c.lookup AS lookup,"
						+ " (SELECT r.display_name" + raws + " ORDER BY r.display_name_source DESC, r._id LIMIT 1) AS display_name,"
						+ " (SELECT r.display_name_alt" + raws + " ORDER BY r.display_name_source DESC, r._id LIMIT 1) AS display_name_alt,"
						+ " (SELECT max(r.starred)" + raws + ") AS starred,"
						+ " (SELECT d._id" + rows + " AND d.mimetype = '" + PHOTO + "' AND d.data15 IS NOT NULL LIMIT 1) AS photo_id,"
						+ " EXISTS (SELECT 1" + rows + " AND d.mimetype = '" + PHONE + "') AS has_phone_number"
						+ " FROM contacts c WHERE EXISTS (SELECT 1" + raws + ")");
				db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
						+ " r.account_type AS account_type, g.sourceid AS group_sourceid FROM data d"
						+ " JOIN raw_contacts r ON r._id = d.raw_contact_id"
						+ " LEFT JOIN groups g ON d.mimetype = '" + MEMBERSHIP + "' AND g._id = d.data1 WHERE r.deleted = 0");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, where the platform contacts provider returns the MIME type of
		// contacts, raw contacts, data and groups URIs.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		switch (msMatcher.match(uri)) {
		case CONTACTS:
			return db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case CONTACTS_FILTER:
			// The filter matches the start of any word of the name, or the start of an e-mail
			// address, nickname or company; no filter text matches nothing.
			String filter = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment().trim() : "";
			String where = "_id IN (SELECT contact_id FROM view_data WHERE (mimetype = ? AND (data1 LIKE ? OR data1 LIKE ?))"
					+ " OR (mimetype IN (?, ?, ?) AND data1 LIKE ?))";
			String[] args = { NAME, filter + "%", "% " + filter + "%", EMAIL, NICKNAME, ORGANIZATION, filter + "%" };
			if (filter.length() == 0)
				where = "0";
			return db.query("view_contacts", projection, and(selection, where), join(selectionArgs, filter.length() == 0 ? null : args),
					null, null, sortOrder);
		case CONTACTS_PHOTO:
			return db.query("view_data", projection, "_id = (SELECT photo_id FROM view_contacts WHERE _id = ?)",
					new String[] { uri.getPathSegments().get(1) }, null, null, null);
		case RAW_CONTACTS:
			return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA:
			return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA_EMAILS:
			return db.query("view_data", projection, and(selection, "mimetype = ?"), join(selectionArgs, new String[] { EMAIL }),
					null, null, sortOrder);
		case GROUPS:
			return db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id;
		switch (msMatcher.match(uri)) {
		case RAW_CONTACTS:
			id = db.insertOrThrow("raw_contacts", null, values);
			// Each raw contact inserted without a contact_id gets a contact of its own, whereas
			// the platform provider may aggregate raw contacts with matching names or details into
			// one contact.
			if (!values.containsKey("contact_id")) {
				// A raw contact of its own: it starts a new aggregate contact
				ContentValues contact = new ContentValues();
				contact.put("lookup", "0r" + id);
				ContentValues raw = new ContentValues();
				raw.put("contact_id", db.insertOrThrow("contacts", null, contact));
				db.update("raw_contacts", raw, "_id = ?", new String[] { "" + id });
			}
			break;
		case DATA:
			id = db.insertOrThrow("data", null, values);
			dataChanged(db, "_id = ?", new String[] { "" + id });
			break;
		case GROUPS:
			id = db.insertOrThrow("groups", null, values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (msMatcher.match(uri)) {
		// Only the starred value is taken from the values; the platform provider also writes other
		// contact options given here, such as a custom ringtone or sending to voicemail.
		case CONTACTS:
			// Starring a contact stars all of its raw contacts
			ContentValues starred = new ContentValues();
			starred.put("starred", values.getAsInteger("starred"));
			count = db.update("raw_contacts", starred, "contact_id IN (SELECT _id FROM view_contacts"
					+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
			break;
		case RAW_CONTACTS:
			count = db.update("raw_contacts", values, selection, selectionArgs);
			break;
		case DATA_ID:
			String[] args = { uri.getLastPathSegment() };
			count = db.update("data", values, "_id = ?", args);
			dataChanged(db, "_id = ?", args);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = 0;
		switch (msMatcher.match(uri)) {
		// Removes the contact, its raw contacts and their data rows outright, where the platform
		// provider, for a caller that is not a sync adapter, only marks the raw contacts as
		// deleted until their account syncs.
		case CONTACTS_LOOKUP:
			Cursor c = db.query("contacts", new String[] { "_id" }, "lookup = ?", new String[] { uri.getPathSegments().get(2) },
					null, null, null);
			while (c.moveToNext()) {
				String[] args = { c.getString(0) };
				db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", args);
				db.delete("raw_contacts", "contact_id = ?", args);
				count += db.delete("contacts", "_id = ?", args);
			}
			c.close();
			break;
		case DATA:
		case DATA_ID:
			if (msMatcher.match(uri) == DATA_ID) {
				selection = "_id = ?";
				selectionArgs = new String[] { uri.getLastPathSegment() };
			}
			Vector<String> raws = rawIds(db, selection, selectionArgs);
			count = db.delete("data", selection, selectionArgs);
			for (String raw : raws)
				updateDisplayName(db, raw);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return count;
	}

	/**
	 * A data change alters the aggregate contacts; observers of the contacts see it.
	 */
	void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	static String and(String selection, String where) {
		return TextUtils.isEmpty(selection) ? where : "(" + selection + ") AND " + where;
	}

	static String[] join(String[] first, String[] second) {
		if (first == null)
			return second;
		if (second == null)
			return first;
		String[] all = new String[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	static Vector<String> rawIds(SQLiteDatabase db, String selection, String[] selectionArgs) {
		Vector<String> ids = new Vector<String>();
		Cursor c = db.query(true, "data", new String[] { "raw_contact_id" }, selection, selectionArgs, null, null, null, null);
		while (c.moveToNext())
			ids.add(c.getString(0));
		c.close();
		return ids;
	}

	/**
	 * After data rows were written: a structured name's full form (data1) is rebuilt from its
	 * parts, an empty formatted postal address (data1) is built from the address's parts (street,
	 * P.O. box, neighbourhood, "city, region postcode", country, one a line), and the display
	 * names of the raw contacts concerned are worked out again.
	 */
	void dataChanged(SQLiteDatabase db, String selection, String[] selectionArgs) {
		Cursor c = db.query("data", new String[] { "_id", "data4", "data2", "data5", "data3", "data6" },
				and(selection, "mimetype = ?"), join(selectionArgs, new String[] { NAME }), null, null, null);
		while (c.moveToNext()) {
			String full = words(c.getString(1), c.getString(2), c.getString(3), c.getString(4));
			if (!TextUtils.isEmpty(c.getString(5)))
				full = full.length() == 0 ? c.getString(5) : full + ", " + c.getString(5);
			if (full.length() > 0) {
				ContentValues values = new ContentValues();
				values.put("data1", full);
				db.update("data", values, "_id = ?", new String[] { c.getString(0) });
			}
		}
		c.close();
		c = db.query("data", new String[] { "_id", "data4", "data5", "data6", "data7", "data8", "data9", "data10" },
				and(selection, "mimetype = ? AND IFNULL(data1, '') = ''"), join(selectionArgs, new String[] { POSTAL }), null, null, null);
		while (c.moveToNext()) {
			String area = words(c.getString(5), c.getString(6));
			String town = TextUtils.isEmpty(c.getString(4)) ? area : area.length() == 0 ? c.getString(4) : c.getString(4) + ", " + area;
			StringBuilder full = new StringBuilder();
			for (String line : new String[] { c.getString(1), c.getString(2), c.getString(3), town, c.getString(7) }) {
				if (!TextUtils.isEmpty(line))
					full.append(full.length() == 0 ? "" : "\n").append(line);
			}
			ContentValues values = new ContentValues();
			values.put("data1", full.toString());
			db.update("data", values, "_id = ?", new String[] { c.getString(0) });
		}
		c.close();
		for (String raw : rawIds(db, selection, selectionArgs))
			updateDisplayName(db, raw);
	}

	static String words(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			if (!TextUtils.isEmpty(part))
				text.append(text.length() == 0 ? "" : " ").append(part);
		}
		return text.toString();
	}

	/**
	 * A raw contact's display name comes from its best data row: the structured name, then a
	 * nickname, company, phone number and e-mail address. The alternative form puts the family
	 * name first ("Family, Given Middle").
	 */
	static void updateDisplayName(SQLiteDatabase db, String rawId) {
		String[] kinds = { EMAIL, PHONE, ORGANIZATION, NICKNAME, NAME };
		int[] sources = { 10, 20, 30, 35, 40 };
		String name = null, alternative = null;
		int best = 0;
		Cursor c = db.query("data", new String[] { "mimetype", "data1", "data2", "data5", "data3" }, "raw_contact_id = ?",
				new String[] { rawId }, null, null, "_id");
		while (c.moveToNext()) {
			for (int i = 0; i < kinds.length; i++) {
				if (kinds[i].equals(c.getString(0)) && sources[i] > best && !TextUtils.isEmpty(c.getString(1))) {
					best = sources[i];
					name = alternative = c.getString(1);
					String given = words(c.getString(2), c.getString(3));
					if (i == kinds.length - 1 && !TextUtils.isEmpty(c.getString(4)) && given.length() > 0)
						alternative = c.getString(4) + ", " + given;
				}
			}
		}
		c.close();
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		values.put("display_name_alt", alternative);
		values.put("display_name_source", best);
		db.update("raw_contacts", values, "_id = ?", new String[] { rawId });
	}

	@Override
	public void shutdown() {
		mHelper.close();
	}
}
