package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;
import android.database.Cursor;
import android.net.Uri;

import net.ixsaza.pocketinformant.Utils;

/**
 * Provider for the task_alarm table. It shares ProviderTask's tag, and its date_alarm column has
 * the same name as the task column used in the purge.
 */
public class ProviderTaskAlarm extends BaseProvider {
	// *** TABLE AND COLUMN NAMES ***

	/** the table for this provider **/
	public static final String ALARM_TABLE = "task_alarm";

	/** the data type for this provider **/
	public static final String DATA_TYPE = "task_alarms";

	/** key to the id field **/
	public static final String KEY_ALARM_ID = "task_alarm_id";

	/** key to the alarm time field **/
	public static final String KEY_ALARM_TIME = "date_alarm";

	/** key to the dismissed field **/
	public static final String KEY_ALARM_DISMISSED = "dismissed";

	/** key to the task id field **/
	public static final String KEY_ALARM_TASK_ID = "task_id";

	// *** CONSTRUCTOR ***

	/**
	 * Create a new ProviderTaskAlarm object using the passed in parameters
	 * 
	 * @param parent
	 * @param db
	 */
	public ProviderTaskAlarm(ContentProvider parent, MainDbDirect db) {
		super(parent, db, false);
	}

	@Override
	public String getDataType() {
		return DATA_TYPE;
	}

	@Override
	public String getTableName() {
		return ALARM_TABLE;
	}

	@Override
	public String getTableTag() {
		return ProviderTask.TAG;
	}

	@Override
	public String getIdColumnName() {
		return KEY_ALARM_ID;
	}

	/**
	 * Every query first deletes alarm rows that are both dated before yesterday and whose task_id
	 * matches no row in the task table; an old alarm whose task still exists is kept.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// clean out any expired or orphaned alarms
		mDb.mDb.delete(ALARM_TABLE, ProviderTask.KEY_DATE_ALARM + " < "
				+ Utils.addDays(Utils.getToday(), -1) + " AND "
				+ KEY_ALARM_TASK_ID + " not in (select "
				+ ProviderTask.KEY_ROWID + " from "
				+ ProviderTask.DATABASE_TABLE + ")", null);

		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
