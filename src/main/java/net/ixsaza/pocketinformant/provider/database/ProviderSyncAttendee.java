package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;

/**
 * Maps the sync_attendee table onto BaseProvider; each row points to an event through event_id and
 * holds one email.
 */
public class ProviderSyncAttendee extends BaseProvider {
	public static final String TAG = "TableSyncAttendee";

	// *** TABLE AND COLUMN NAMES ***

	/** the table for this provider **/
	public static final String DATABASE_TABLE = "sync_attendee";

	/** the type for this provider **/
	public static final String DATA_TYPE = "sync_attendees";

	/** key to the id field **/
	public static final String KEY_ROWID = "attendee_id";

	/** key to the event id field **/
	public static final String KEY_EVENT_ID = "event_id";

	/** key to the email field **/
	public static final String KEY_EMAIL = "email";

	/** key to the external_uid field **/
	public static final String KEY_EXTERNAL_UID = "external_uid";

	/** key to the modified field **/
	public static final String KEY_MODIFIED = "modified";

	/** array of fields **/
	public static final String[] ALL_FIELDS = { KEY_ROWID, KEY_EVENT_ID,
			KEY_EMAIL, KEY_EXTERNAL_UID, KEY_MODIFIED };

	// *** CONSTRUCTOR ***

	/**
	 * Create a new ProviderSyncAttendee object using the passed in parameters
	 * 
	 * @param parent
	 * @param db
	 */
	public ProviderSyncAttendee(ContentProvider parent, MainDbDirect db) {
		// Passes false as the third BaseProvider flag, whereas ProviderTask passes true.
		super(parent, db, false);
	}

	@Override
	public String getDataType() {
		return DATA_TYPE;
	}

	@Override
	public String getTableName() {
		return DATABASE_TABLE;
	}

	@Override
	public String getTableTag() {
		return TAG;
	}

	@Override
	public String getIdColumnName() {
		// Row ids live in attendee_id, so lookups by id must use this column rather than a generic
		// _id.
		return KEY_ROWID;
	}
}
