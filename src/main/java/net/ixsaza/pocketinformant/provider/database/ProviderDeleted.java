/*
 * Describes the deleted table, which records removed items by type and external UID. Its key
 * column is a millisecond timestamp: ProviderLookup.delete picks one by counting down from the
 * current time until unused, and it stores the lookup's type in calendar_id.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;

public class ProviderDeleted extends BaseProvider {
	
	public static final String TAG = "TableDeleted";
	/**
	 * Returns the same tag as getTableTag.
	 */
	public String getTag() { return TAG; }
	
	public static final String DATABASE_TABLE = "deleted";
	public static final String DATA_TYPE = "deleted";
	
	@Override
	public String getDataType() { return DATA_TYPE; }
	
	@Override
	public String getTableName() { return DATABASE_TABLE; }
	@Override
	public String getTableTag() { return TAG; }
	@Override
	public String getIdColumnName() { return KEY_ROWID; }
	
	
	
	public static final String KEY_ROWID = "timestamp";
	public static final String KEY_TYPE = "type";
	public static final String KEY_EXTERNAL_UID = "external_uid";
	public static final String KEY_CALENDAR_ID = "calendar_id";
	
	public static final String[] ALL_FIELDS = { KEY_ROWID, KEY_TYPE, 
			KEY_EXTERNAL_UID, KEY_CALENDAR_ID };
	
	public ProviderDeleted(ContentProvider parent, MainDbDirect db) {
		super(parent, db, false);
	}
}
