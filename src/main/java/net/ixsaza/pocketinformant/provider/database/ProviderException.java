/*
 * Names the exception table, whose rows tie an original_date to a recurrence through recur_id.
 * ProviderEvent.updateInstances reads original_date for a pattern's recur id and hands the dates
 * to ModelRecur.getTimes through its callback. This class overrides only the naming hooks, so its
 * row operations come from BaseProvider.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;

public class ProviderException extends BaseProvider {

	
	public static final String TAG = "TableException";
	
	public static final String DATABASE_TABLE = "exception";
	public static final String DATA_TYPE = "exceptions";
	
	@Override
	public String getDataType() { return DATA_TYPE; }
	
	@Override
	public String getTableName() { return DATABASE_TABLE; }
	@Override
	public String getTableTag() { return TAG; }
	@Override
	public String getIdColumnName() { return KEY_ROWID; }
	
	

	public static final String KEY_ROWID = "exception_id";
		public static final String KEY_RECUR_ID = "recur_id";
		public static final String KEY_PARENT_ID = "parent_id";
		public static final String KEY_ORIGINAL_DATE = "original_date";
		public static final String KEY_FLAGS = "flags";
		public static final String KEY_MODIFIED = "modified";
		
		
		public static final String[] ALL_FIELDS = { KEY_ROWID, KEY_RECUR_ID, 
			KEY_PARENT_ID, KEY_ORIGINAL_DATE, KEY_FLAGS, KEY_MODIFIED };
		
		public ProviderException(ContentProvider parent, MainDbDirect db) {
			super(parent, db, false);
		}
	
	
}
