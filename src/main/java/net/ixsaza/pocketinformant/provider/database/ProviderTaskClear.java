/*
 * Exposes the task table under the taskClear data type for deletion only; delete narrows the
 * selection by the URI's row id and removes matching task rows directly, while query, insert and
 * update do nothing.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ProviderTaskClear extends BaseProvider {
	public static final String DATA_TYPE = "taskClear";

	// *** CONSTRUCTOR ***

	/**
	 * Create a new ProviderTaskClear object using the passed in parameters
	 * 
	 * @param parent
	 * @param db
	 */
	public ProviderTaskClear(ContentProvider parent, MainDbDirect db) {
		super(parent, db, false);
	}

	@Override
	public String getDataType() {
		return DATA_TYPE;
	}

	@Override
	public String getTableName() {
		return ProviderTask.DATABASE_TABLE;
	}

	@Override
	public String getTableTag() {
		return ProviderTask.TAG;
	}

	@Override
	public String getIdColumnName() {
		return ProviderTask.KEY_ROWID;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Callers get a null cursor, not an empty one, so they must check for null.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// replace wildcard with ID for this specific row
		String s = updateSelectionWithId(uri, selection, DATA_TYPE,
				getIdColumnName());

		// Deletes straight from the task table without calling broadcastIntent or touching task
		// alarms, as ProviderTask's insert and update do.
		return mDb.mDb.delete(getTableName(), s, selectionArgs);
	}

	@Override
	public long insert(ContentValues values) {
		// Nothing is inserted; 0 is returned as the row id.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
