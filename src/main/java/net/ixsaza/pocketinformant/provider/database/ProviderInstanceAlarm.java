/*
 * Names the instance_alarm table, where each row is one alarm time for an instance plus a
 * dismissed flag that ProviderEvent writes as 0. Every query first prunes old orphaned alarms,
 * then reads through BaseProvider.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;
import android.database.Cursor;
import android.net.Uri;

import net.ixsaza.pocketinformant.Utils;

public class ProviderInstanceAlarm extends BaseProvider {

	public static final String DATA_TYPE = "instance_alarms";
	
	@Override
	public String getDataType() { return DATA_TYPE; }
	
	public static final String ALARM_TABLE = "instance_alarm";
	
	@Override
	public String getTableName() { return ALARM_TABLE; }
	@Override
	public String getTableTag() { return "TableEvent"; }
	@Override
	public String getIdColumnName() { return KEY_ALARM_ID; }
	
	public static final String KEY_ALARM_ID = "instance_alarm_id";
	public static final String KEY_ALARM_INSTANCE_ID = "instance_id";
	public static final String KEY_ALARM_TIME = "date_alarm";
	public static final String KEY_ALARM_DISMISSED = "dismissed";
	
	public ProviderInstanceAlarm(ContentProvider parent, MainDbDirect db) {
		super(parent, db, false);
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Deletes rows whose alarm time is before one day prior to Utils.getToday() and whose
		// instance_id is no longer in the instance table. Both conditions must hold, so recent
		// orphans and old alarms of existing instances stay.
		mDb.mDb.delete(ALARM_TABLE, KEY_ALARM_TIME +  
				" < " + Utils.addDays(Utils.getToday(), -1) + 
				" AND "
				+ KEY_ALARM_INSTANCE_ID + " not in (select " +
						ProviderInstance.KEY_INSTANCE_ROW_ID + " from " +
						ProviderInstance.INSTANCE_TABLE + ")", null);
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
