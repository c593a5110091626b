/*
 * Gives typed access to lookup rows at the content provider's lookups path. Each getter issues one
 * ContentResolver query, wraps rows in ModelLookup objects and closes the cursor. getByExternalUID
 * instead compares rows of a type one by one in memory. commit inserts or updates depending on
 * whether the item is new, and delete removes a row by appending its id to the Uri. Nothing is
 * cached, so every call reaches the provider.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderLookup;

public class TableLookup extends BaseTable
{
    public TableLookup( MainDbInterface mainDb )
    {
        super( mainDb );
    }

    Uri getUri()
    {
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/lookups");
    }

    public ModelLookup get( long nRow )
	{
        ModelLookup item = null;
        // An id of 0 means no row, and null comes back without a query.
        if (nRow != 0)
        {
            ContentResolver c = mParent.mCtx.getContentResolver();
	        Cursor cursor = c.query(getUri(), ProviderLookup.ALL_FIELDS, "lookup_id=" + nRow, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    item = new ModelLookup( cursor );
                }
                cursor.close();
            }
        }
		return item;
	}

    public ModelLookup getLookupByValue(String strValue)
    {
        ModelLookup item = null;
        ContentResolver c = mParent.mCtx.getContentResolver();
        // The value goes in as a bound selection argument rather than being spliced into the SQL,
        // so quotes in it need no escaping. If several rows match, the first in the provider's
        // default order is returned.
        Cursor cursor = c.query(getUri(), ProviderLookup.ALL_FIELDS, "value = ?", new String [] { strValue }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = new ModelLookup( cursor );
            }
            cursor.close();
        }
		return item;
	}

    public ModelLookup getLookupByValue(String strValue, int nType)
    {
        ModelLookup item = null;
        ContentResolver c = mParent.mCtx.getContentResolver();
        // Same as the one-argument form but also limited to one type. The type is an int
        // concatenated straight into the selection.
        Cursor cursor = c.query(getUri(), ProviderLookup.ALL_FIELDS, "value = ? AND type=" + nType, new String [] { strValue }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                item = new ModelLookup( cursor );
            }
            cursor.close();
        }
		return item;
	}

	public int getCount( int nType )
	{
	    int nCount = 0;
        ContentResolver c = mParent.mCtx.getContentResolver();
        // Projecting COUNT(*) gives a single row whose column 0 holds the count. The result is 0
        // when the cursor is null or empty.
        Cursor cursor = c.query(getUri(), new String [] { "COUNT(*)" }, "type=" + nType, null, null);
        if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			} else {
				nCount = cursor.getInt(0);
				cursor.close();
			}
		}
	    return nCount;
	}
	
	// returns true if ANY items of the given type were changed
	// after the given date.
	public boolean isModifiedSince( int nType, long lDate )
	{
		boolean bFound = false;
        ContentResolver c = mParent.mCtx.getContentResolver();
        // The comparison is strict, so a row modified exactly at lDate is not counted here, though
        // getModifiedSince below includes it. Only whether a first row exists matters.
        Cursor cursor = c.query(getUri(), ProviderLookup.ALL_FIELDS, "type=" + nType + " AND modified > " + lDate, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
            	bFound = true;
            cursor.close();
        }
	    return bFound;
	}

	public Vector<ModelLookup> getModifiedSince( int nType, long lDate )
	{
        Vector<ModelLookup> vItems = new Vector<ModelLookup>();
        ContentResolver c = mParent.mCtx.getContentResolver();
        Cursor cursor = c.query(getUri(), ProviderLookup.ALL_FIELDS, "type=" + nType + " AND modified>=" + lDate, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
				do { 
		            vItems.add( new ModelLookup( cursor ));
		        } while (cursor.moveToNext());
            }
            cursor.close();
        }
	    return vItems;
	}

	// a type of -1 returns lookups of all types
	public Vector<ModelLookup> getSortedList( int nType )
	{
        Vector<ModelLookup> vItems = new Vector<ModelLookup>();
        ContentResolver c = mParent.mCtx.getContentResolver();
        // Ordering by lower(value) sorts without regard to case, so apple comes before Banana.
        Cursor cursor = c.query(getUri(), ProviderLookup.ALL_FIELDS, nType == -1 ? null : "type=" + nType, null, "lower(value)");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
				do { 
		            vItems.add( new ModelLookup( cursor ));
		        } while (cursor.moveToNext());
            }
            cursor.close();
        }
	    return vItems;
	}

	public ModelLookup getByExternalUID( int iType, String strUIDLabel, String strUIDValue)
	{
		 ContentResolver c = mParent.mCtx.getContentResolver();
		 // The match is made on each ModelLookup's getExternalUID value, not in the query. Every
		 // row of the type is converted and compared in turn. The first match is returned after
		 // the cursor is closed, and null if none match.
		 Cursor cursor = c.query(getUri(), ProviderLookup.ALL_FIELDS, "type=" + iType, null, null);
		 if (cursor != null) {
			 if (cursor.moveToFirst()) {
		        do {
		        	ModelLookup lookup = new ModelLookup(cursor);
		        	if (lookup.getExternalUID(strUIDLabel).equals(strUIDValue))
		        	{
				        cursor.close();
		        		return lookup;
		        	}
		        } while (cursor.moveToNext());

			 }
			 cursor.close();
		 }
		 return null;
	}

	public void commit( ModelLookup item )
	{
		ContentResolver c = mParent.mCtx.getContentResolver();
		if (item.isNew()) {
			Uri result = c.insert(getUri(), item.getContentValues(false));
			// the new row id is the last path segment of the returned Uri
			String strResult = result.toString();
			if (strResult.lastIndexOf('/') != -1) {
				strResult = strResult.substring(strResult.lastIndexOf('/') + 1, strResult.length());
			}
			// A Uri ending in /lookups/17 gives the id 17.
			item.setId(Utils.strToLong(strResult));
		} else {
			c.update(getUri().buildUpon().appendPath("" + item.getId()).build(), item.getContentValues(false), null, null);
		}
	}

	public void delete( long nRow )
	{
		ContentResolver c = mParent.mCtx.getContentResolver();
		// For row 5 this builds a Uri ending in /lookups/5 and deletes with no extra selection.
		c.delete(Uri.withAppendedPath(getUri(), "" + nRow), null, null);
	}
}
