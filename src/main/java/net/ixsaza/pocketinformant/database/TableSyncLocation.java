/*
 * Stores and retrieves sync location rows at the content provider's sync_locations path as
 * ModelSyncLocation objects. Each read runs one query, builds a model per row and closes the
 * cursor; results are not cached. List queries return an empty Vector when no rows match, and
 * single-item lookups return null. commit chooses insert or update from whether the item is new,
 * and delete addresses the row by its id in the Uri.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelSyncLocation;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderSyncLocation;

public class TableSyncLocation extends BaseTable
{
    public TableSyncLocation( MainDbInterface mainDb )
    {
        super( mainDb );
    }

    Uri getUri()
    {
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/sync_locations");
    }

    public ModelSyncLocation get( long nRow )
	{
        ModelSyncLocation item = null;
        // A row id of 0 is taken as no row, so no query is made and null is returned.
        if (nRow != 0)
        {
            ContentResolver c = mParent.mCtx.getContentResolver();
	        Cursor cursor = c.query(getUri(), ProviderSyncLocation.ALL_FIELDS, "location_id=" + nRow, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item = new ModelSyncLocation( cursor );
                }
                cursor.close();
            }
        }
		return item;
	}
    
	public Vector<ModelSyncLocation> getModifiedSince( long nDate )
	{
        Vector<ModelSyncLocation> vItems = new Vector<ModelSyncLocation>();
        ContentResolver c = mParent.mCtx.getContentResolver();
        // Uses >=, so a location modified exactly at nDate is part of the result.
        Cursor cursor = c.query(getUri(), ProviderSyncLocation.ALL_FIELDS, "modified>=" + nDate, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
				do { 
		            vItems.add( new ModelSyncLocation( cursor ));
		        } while (cursor.moveToNext());
            }
            cursor.close();
        }
	    return vItems;
	}

	// an event id of 0 returns locations of all events
	public Vector<ModelSyncLocation> getList( long nEventID )
	{
        Vector<ModelSyncLocation> items = new Vector<ModelSyncLocation>();
        ContentResolver c = mParent.mCtx.getContentResolver();
        // Passing 0 as the event id gives a null selection, which returns locations of every
        // event.
        Cursor cursor = c.query(getUri(), ProviderSyncLocation.ALL_FIELDS, nEventID == 0 ? null : "event_id=" + nEventID, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
				do { 
		            items.add( new ModelSyncLocation( cursor ));
		        } while (cursor.moveToNext());
            }
            cursor.close();
        }
	    return items;
	}

	public ModelSyncLocation getByExternalUID(String strUIDLabel, String strUIDValue)
	{
		 ContentResolver c = mParent.mCtx.getContentResolver();
		 // Every location row is loaded and converted because the match is on getExternalUID, not
		 // on a column in the selection. The cursor is closed before the first match is returned,
		 // and null comes back if none matches.
		 Cursor cursor = c.query(getUri(), ProviderSyncLocation.ALL_FIELDS, null, null, null);
		 if (cursor != null) {
			 if (cursor.moveToFirst()) {
		        do {
		        	ModelSyncLocation location = new ModelSyncLocation(cursor);
		        	if (location.getExternalUID(strUIDLabel).equals(strUIDValue))
		        	{
				        cursor.close();
		        		return location;
		        	}
		        } while (cursor.moveToNext());

			 }
			 cursor.close();
		 }
		 return null;
	}

	public void commit( ModelSyncLocation item )
	{
		ContentResolver c = mParent.mCtx.getContentResolver();
		if (item.isNew()) {
			Uri result = c.insert(getUri(), item.getContentValues(false));
			// the new row id is the last path segment of the returned Uri
			String strResult = result.toString();
			if (strResult.lastIndexOf('/') != -1) {
				strResult = strResult.substring(strResult.lastIndexOf('/') + 1, strResult.length());
			}
			// For example, a Uri ending in /sync_locations/12 gives the id 12.
			item.setId(Utils.strToLong(strResult));
		} else {
			c.update(getUri().buildUpon().appendPath("" + item.getId()).build(), item.getContentValues(false), null, null);
		}
	}

	public void delete( long nRow )
	{
		ContentResolver c = mParent.mCtx.getContentResolver();
		// The row id becomes the last path segment, e.g. /sync_locations/5, so no where clause is
		// needed.
		c.delete(Uri.withAppendedPath(getUri(), "" + nRow), null, null);
	}
}
