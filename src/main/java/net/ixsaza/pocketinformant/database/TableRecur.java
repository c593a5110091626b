/*
 * Loads, saves and deletes recurrence rules at the content provider's rrules path as ModelRecur
 * objects. The id-based get builds a query and passes the cursor to the static get. That method
 * reads the first row and closes the cursor, so other code can hand it a cursor of its own.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderRecur;

public class TableRecur extends BaseTable
{
    public TableRecur( MainDbInterface mainDb )
    {
        super( mainDb );
    }

    Uri getUri()
    {
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/rrules");
    }

    public ModelRecur get( long nRow )
	{
        ModelRecur item = null;
        // An id of 0 skips the query and returns null.
        if (nRow != 0)
        {
            ContentResolver c = mParent.mCtx.getContentResolver();
	        Cursor cursor = c.query(getUri(), ProviderRecur.ALL_FIELDS, "recur_id=" + nRow, null, null);
	        item = get(cursor);
        }
		return item;
	}

	// Reads the first row of the cursor and closes it.
    public static ModelRecur get( Cursor cursor )
	{
        ModelRecur item = null;
        if (cursor != null) {
        	if (!cursor.moveToFirst()) {
        		cursor.close();
        	} else {
				item = new ModelRecur( cursor );
				cursor.close();
        	}
        }
		return item;
	}

	public void commit( ModelRecur item )
	{
		ContentResolver c = mParent.mCtx.getContentResolver();
		if (item.isNew()) {
			// New rules take the id parsed from the end of the returned Uri, so a Uri ending in
			// /rrules/8 gives 8.
			Uri result = c.insert(getUri(), item.getContentValues(false));
			// the new row id is the last path segment of the returned Uri
			String strResult = result.toString();
			if (strResult.lastIndexOf('/') != -1) {
				strResult = strResult.substring(strResult.lastIndexOf('/') + 1, strResult.length());
			}
			item.setId(Utils.strToLong(strResult));
		} else {
			// Only the update path calls invalidateCache on the item, and it does so before the
			// item's values are read for the write.
			item.invalidateCache();
			c.update(getUri().buildUpon().appendPath("" + item.getId()).build(), item.getContentValues(false), null, null);
		}
	}

	public void delete( long nRow )
	{
		ContentResolver c = mParent.mCtx.getContentResolver();
		c.delete(getUri(), "recur_id=" + nRow, null);
	}
}
