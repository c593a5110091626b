/*
 * Connects the calendar table, which MainDbDirect adds in its 12-to-13 upgrade, to the shared
 * BaseProvider logic by supplying the table name, id column, log tag, data type and deleted-item
 * type through overrides.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;
import android.database.Cursor;
import android.net.Uri;

import net.ixsaza.pocketinformant.model.ModelDeleted;

public class ProviderCalendar extends BaseProvider {

	public static final String TAG = "TableCalendar";

	public static final String DATA_TYPE = "calendars";
	public static final String DATABASE_TABLE = "calendar";
	
	public static final String KEY_ROWID = "calendar_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ICON = "icon";
	public static final String KEY_COLOR = "color";
	public static final String KEY_NOTE = "note";
	public static final String KEY_VISIBLE = "visible";
	public static final String KEY_TIME_ZONE = "time_zone";
	public static final String KEY_MODIFIED = "modified";
	public static final String KEY_EXTERNAL_UID = "external_uid";
	
	/**
	 * Every column of the calendar table, in the order the table declares them.
	 */
	public static final String[] ALL_FIELDS = new String[] { 
			KEY_ROWID, KEY_NAME, KEY_TYPE,  
			KEY_ICON, KEY_COLOR, KEY_NOTE, 
			KEY_VISIBLE, KEY_TIME_ZONE, KEY_MODIFIED, 
			KEY_EXTERNAL_UID
		};

	public ProviderCalendar(ContentProvider contentProvider,MainDbDirect db) {
		super(contentProvider,db,true);
	}

	@Override
	public String getTableTag() {
		return TAG;
	}

	@Override
	public String getIdColumnName() {
		return KEY_ROWID;
	}
	
	@Override
	public String getTableName() {
		return DATABASE_TABLE;
	}

	@Override
	public Cursor queryInfoForDeletion(Uri uri, String selection, String[] selectionArgs) {
		// Deletion handling needs only each row's id and external_uid, so the projection is
		// limited to those two columns and no sort order is given.
		return query(uri, new String[] { getIdColumnName(), ProviderCalendar.KEY_EXTERNAL_UID }, selection, selectionArgs, null);
	}

	@Override
	public int getDeletedModelType() {
		return ModelDeleted.TYPE_CALENDAR;
	}
	
	@Override
	public String getDataType() {
		return DATA_TYPE;
	}
}
