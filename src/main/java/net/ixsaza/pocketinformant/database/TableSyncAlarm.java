/*
 * Stores and retrieves sync alarm rows at the content provider's sync_alarms path as
 * ModelSyncAlarm objects. Each read issues one query, wraps the rows and closes the cursor;
 * nothing is cached. getList and getModifiedSince return an empty Vector rather than null when no
 * rows match, while get and getByExternalUID return null. commit inserts or updates depending on
 * whether the item is new.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelSyncAlarm;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderSyncAlarm;

public class TableSyncAlarm extends BaseTable
{
    public TableSyncAlarm( MainDbInterface mainDb )
    {
        super( mainDb );
    }

    Uri getUri()
    {
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/sync_alarms");
    }

    public ModelSyncAlarm get( long nRow )
	{
        ModelSyncAlarm item = null;
        // An id of 0 returns null without querying.
        if (nRow != 0)
        {
            ContentResolver c = mParent.mCtx.getContentResolver();
	        Cursor cursor = c.query(getUri(), ProviderSyncAlarm.ALL_FIELDS, "alarm_id=" + nRow, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item = new ModelSyncAlarm( cursor );
                }
                cursor.close();
            }
        }
		return item;
	}

	public Vector<ModelSyncAlarm> getModifiedSince( long lDate )
	{
        Vector<ModelSyncAlarm> vItems = new Vector<ModelSyncAlarm>();
        ContentResolver c = mParent.mCtx.getContentResolver();
        // The comparison is >=, so an alarm modified exactly at lDate is included.
        Cursor cursor = c.query(getUri(), ProviderSyncAlarm.ALL_FIELDS, "modified>=" + lDate, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
				do { 
		            vItems.add( new ModelSyncAlarm( cursor ));
		        } while (cursor.moveToNext());
            }
            cursor.close();
        }
	    return vItems;
	}

	// an event id of 0 returns alarms of all events
	public Vector<ModelSyncAlarm> getList( long nEventID )
	{
        Vector<ModelSyncAlarm> items = new Vector<ModelSyncAlarm>();
        ContentResolver c = mParent.mCtx.getContentResolver();
        // A null selection asks the provider for every row.
        Cursor cursor = c.query(getUri(), ProviderSyncAlarm.ALL_FIELDS, nEventID == 0 ? null : "event_id=" + nEventID, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
				do { 
		            items.add( new ModelSyncAlarm( cursor ));
		        } while (cursor.moveToNext());
            }
            cursor.close();
        }
	    return items;
	}

	public ModelSyncAlarm getByExternalUID( String strUIDLabel, String strUIDValue)
	{
		 ContentResolver c = mParent.mCtx.getContentResolver();
		 // With no selection, every alarm in the table is read and converted, not just one
		 // event's. The first whose external UID under strUIDLabel equals strUIDValue is returned
		 // after the cursor is closed.
		 Cursor cursor = c.query(getUri(), ProviderSyncAlarm.ALL_FIELDS, null, null, null);
		 if (cursor != null) {
			 if (cursor.moveToFirst()) {
		        do {
		        	ModelSyncAlarm alarm = new ModelSyncAlarm(cursor);
		        	if (alarm.getExternalUID(strUIDLabel).equals(strUIDValue))
		        	{
				        cursor.close();
		        		return alarm;
		        	}
		        } while (cursor.moveToNext());

			 }
			 cursor.close();
		 }
		 return null;
	}

	public void commit( ModelSyncAlarm item )
	{
		ContentResolver c = mParent.mCtx.getContentResolver();
		if (item.isNew()) {
			Uri result = c.insert(getUri(), item.getContentValues(false));
			// the new row id is the last path segment of the returned Uri
			String strResult = result.toString();
			if (strResult.lastIndexOf('/') != -1) {
				strResult = strResult.substring(strResult.lastIndexOf('/') + 1, strResult.length());
			}
			// For a Uri ending in /sync_alarms/23, the text after the last slash is 23, and that
			// becomes the id.
			item.setId(Utils.strToLong(strResult));
		} else {
			c.update(getUri().buildUpon().appendPath("" + item.getId()).build(), item.getContentValues(false), null, null);
		}
	}

	public void delete( long nRow )
	{
		ContentResolver c = mParent.mCtx.getContentResolver();
		// Deletes through a Uri ending in the row id, such as /sync_alarms/5, with no where
		// clause.
		c.delete(Uri.withAppendedPath(getUri(), "" + nRow), null, null);
	}
}
