/*
 * Stores and retrieves sync attendee rows at the content provider's sync_attendees path as
 * ModelSyncAttendee objects. Every read runs a single ContentResolver query, converts the rows and
 * closes the cursor before returning; no results are kept. The list methods return an empty Vector
 * when nothing matches, and the single-item methods return null. New items are inserted and
 * receive their id from the returned Uri, while existing ones are updated at their id's Uri.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelSyncAttendee;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderSyncAttendee;

public class TableSyncAttendee extends BaseTable
{
    public TableSyncAttendee( MainDbInterface mainDb )
    {
        super( mainDb );
    }

    Uri getUri()
    {
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/sync_attendees");
    }

    public ModelSyncAttendee get( long nRow )
	{
        ModelSyncAttendee item = null;
        // A row id of 0 is treated as no row, and null is returned at once.
        if (nRow != 0)
        {
            ContentResolver c = mParent.mCtx.getContentResolver();
	        Cursor cursor = c.query(getUri(), ProviderSyncAttendee.ALL_FIELDS, "attendee_id=" + nRow, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item = new ModelSyncAttendee( cursor );
                }
                cursor.close();
            }
        }
		return item;
	}
    
	public Vector<ModelSyncAttendee> getModifiedSince( long nDate )
	{
        Vector<ModelSyncAttendee> vItems = new Vector<ModelSyncAttendee>();
        ContentResolver c = mParent.mCtx.getContentResolver();
        // Inclusive bound: an attendee whose modified value equals nDate is returned too.
        Cursor cursor = c.query(getUri(), ProviderSyncAttendee.ALL_FIELDS, "modified>=" + nDate, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
				do { 
		            vItems.add( new ModelSyncAttendee( cursor ));
		        } while (cursor.moveToNext());
            }
            cursor.close();
        }
	    return vItems;
	}

	// an event id of 0 returns attendees of all events
	public Vector<ModelSyncAttendee> getList( long nEventID )
	{
        Vector<ModelSyncAttendee> items = new Vector<ModelSyncAttendee>();
        ContentResolver c = mParent.mCtx.getContentResolver();
        // With nEventID of 0 the selection is null and the provider returns the whole table.
        Cursor cursor = c.query(getUri(), ProviderSyncAttendee.ALL_FIELDS, nEventID == 0 ? null : "event_id=" + nEventID, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
				do { 
		            items.add( new ModelSyncAttendee( cursor ));
		        } while (cursor.moveToNext());
            }
            cursor.close();
        }
	    return items;
	}

	public ModelSyncAttendee getByExternalUID( String strUIDLabel, String strUIDValue)
	{
		 ContentResolver c = mParent.mCtx.getContentResolver();
		 // The search runs over the whole table, since the external UID is compared on each
		 // converted attendee rather than in the query. The first match is returned after the
		 // cursor is closed, and null otherwise.
		 Cursor cursor = c.query(getUri(), ProviderSyncAttendee.ALL_FIELDS, null, null, null);
		 if (cursor != null) {
			 if (cursor.moveToFirst()) {
		        do {
		        	ModelSyncAttendee attendee = new ModelSyncAttendee(cursor);
		        	if (attendee.getExternalUID(strUIDLabel).equals(strUIDValue))
		        	{
				        cursor.close();
		        		return attendee;
		        	}
		        } while (cursor.moveToNext());

			 }
			 cursor.close();
		 }
		 return null;
	}
	
	public void commit( ModelSyncAttendee item )
	{
		ContentResolver c = mParent.mCtx.getContentResolver();
		if (item.isNew()) {
			Uri result = c.insert(getUri(), item.getContentValues(false));
			// the new row id is the last path segment of the returned Uri
			String strResult = result.toString();
			if (strResult.lastIndexOf('/') != -1) {
				strResult = strResult.substring(strResult.lastIndexOf('/') + 1, strResult.length());
			}
			// A returned Uri ending in /sync_attendees/31 leaves 31 after the last slash, which
			// becomes the id.
			item.setId(Utils.strToLong(strResult));
		} else {
			c.update(getUri().buildUpon().appendPath("" + item.getId()).build(), item.getContentValues(false), null, null);
		}
	}

	public void delete( long nRow )
	{
		ContentResolver c = mParent.mCtx.getContentResolver();
		// The id is appended to the path, e.g. /sync_attendees/5, and no selection is passed.
		c.delete(Uri.withAppendedPath(getUri(), "" + nRow), null, null);
	}
}
