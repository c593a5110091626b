/*
 * Names the instance table of concrete occurrences, where each row holds an event id and begin and
 * end times in milliseconds. ProviderEvent.updateInstances deletes and rewrites all rows of an
 * event after each insert or update of a non-template event.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;

public class ProviderInstance extends BaseProvider {

	public static final String DATA_TYPE = "instances";
	
	@Override
	public String getDataType() { return DATA_TYPE; }
	
	public static final String INSTANCE_TABLE = "instance";
	
	@Override
	public String getTableName() { return INSTANCE_TABLE; }
	@Override
	public String getTableTag() { return "TableEvent"; }
	@Override
	public String getIdColumnName() { return KEY_INSTANCE_ROW_ID; }
	
	public static final String KEY_INSTANCE_ROW_ID = "instance_id";
	public static final String KEY_INSTANCE_EVENT_ID = "event_id";
	public static final String KEY_INSTANCE_BEGIN = "begin";
	public static final String KEY_INSTANCE_END = "end";
	
	
	public ProviderInstance(ContentProvider parent, MainDbDirect db) {
		super(parent, db, false);
	}
}
