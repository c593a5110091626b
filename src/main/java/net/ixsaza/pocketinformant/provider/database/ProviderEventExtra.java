/*
 * Describes the event_android table of extra event attributes, keyed by event_android_id. Only the
 * naming hooks are overridden, so queries, inserts, updates and deletes come from BaseProvider.
 * Its table tag is TableEvent, the same one ProviderInstance and ProviderInstanceAlarm report,
 * while its data type is event_extra.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;

public class ProviderEventExtra extends BaseProvider {


	public static final String DATA_TYPE = "event_extra";
	
	@Override
	public String getDataType() { return DATA_TYPE; }
	
	public static final String EVENT_EXTRA_TABLE = "event_android";
	
	@Override
	public String getTableName() { return EVENT_EXTRA_TABLE; }
	@Override
	public String getTableTag() { return "TableEvent"; }
	@Override
	public String getIdColumnName() { return KEY_EVENT_EXTRA_ROWID; }
	
	public static final String KEY_EVENT_EXTRA_ROWID = "event_android_id";
	public static final String KEY_EVENT_EXTRA_CATEGORIES = "categories";
	public static final String KEY_EVENT_EXTRA_STATUS = "status";
	public static final String KEY_EVENT_EXTRA_PRIVACY = "privacy";
	public static final String KEY_EVENT_EXTRA_ICON = "icon";
	public static final String KEY_EVENT_EXTRA_COLOR = "color";
	public static final String KEY_EVENT_EXTRA_LINKS = "links";
	public static final String KEY_EVENT_EXTRA_SYNC_ID = "sync_id";

	public static final String[] EVENT_EXTRA_ALL_FIELDS = { KEY_EVENT_EXTRA_ROWID, KEY_EVENT_EXTRA_CATEGORIES, 
			KEY_EVENT_EXTRA_STATUS, KEY_EVENT_EXTRA_PRIVACY, 
			KEY_EVENT_EXTRA_ICON, KEY_EVENT_EXTRA_COLOR, 
			KEY_EVENT_EXTRA_LINKS, KEY_EVENT_EXTRA_SYNC_ID };
	
	
	public ProviderEventExtra(ContentProvider parent, MainDbDirect db) {
		super(parent, db, true);
	}
}
