/*
 * Reads and writes recurrence exception rows through the content provider's exceptions path, and
 * caches exception dates per recurrence id. Each read builds one ContentResolver query from the
 * parent's context and closes the cursor before returning. getPatternExceptionDates fills the
 * cache lazily. commit and delete empty it through invalidateDatabaseCache before writing, so the
 * next date lookup asks the provider again.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Hashtable;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelException;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderException;

public class TableException extends BaseTable
{
    /**
     * Maps a recurrence id to its set of original dates. The inner values are only ever true, so
     * each inner table works as a set.
     */
    Hashtable<Long,Hashtable<Long,Boolean>> m_tblByEventDatesCache;
    
    public TableException( MainDbInterface mainDb )
    {
        super( mainDb );
        m_tblByEventDatesCache = new Hashtable<Long,Hashtable<Long,Boolean>>();
        invalidateDatabaseCache();
    }
    
    Uri getUri()
    {
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/exceptions");
    }

	@Override
	public void invalidateDatabaseCache()
	{
	    m_tblByEventDatesCache.clear();
	}
    
    public ModelException get( long nRow )
	{
        ModelException item = null;
        // An id of 0 means no row, and null is returned without a query.
        if (nRow != 0)
        {
			ContentResolver c = mParent.mCtx.getContentResolver();
	        Cursor cursor = c.query(getUri(), ProviderException.ALL_FIELDS, "exception_id=" + nRow, null, null);
	        if (cursor != null) {
	        	if (!cursor.moveToFirst()) {
	        		cursor.close();
	        	} else {
					item = new ModelException( cursor );
					cursor.close();
	        	}
	        }

		}
		return item;
	}

	// Get a Hashtable of exception dates for a recurrence, keyed by Longs.
	// Results are cached per recurrence id; the cache is cleared on every commit and delete.
    public synchronized Hashtable<Long,Boolean> getPatternExceptionDates(long lRecurID)
    {
        if (m_tblByEventDatesCache.containsKey(lRecurID) == false)
        {
            ContentResolver c = mParent.mCtx.getContentResolver();
            String [] lFieldList = new String[1];
            lFieldList[0] = "original_date";
            Cursor cursor = c.query(getUri(), lFieldList, "recur_id = " + lRecurID, null, null);
            // The table built here is also the one every later call for this id returns, as the
            // same instance, so callers share it until the cache is cleared.
            Hashtable<Long,Boolean> tblDates = getPatternExceptionDates(cursor);
            
            // keep the cache bounded by dropping arbitrary entries
            while (m_tblByEventDatesCache.size() > 128)
            {
                // Hashtable hands out keys in no set order, so the evicted entry is not
                // predictable. The loop stops at 128 entries, so after the put below the cache
                // holds up to 129.
                Long lFrontKey = m_tblByEventDatesCache.keys().nextElement();
                m_tblByEventDatesCache.remove(lFrontKey);
            }
            
            m_tblByEventDatesCache.put(lRecurID, tblDates);
        }

        return m_tblByEventDatesCache.get(lRecurID);
    }

	/**
	 * The cursor must be non-null. Each original_date is added once, and the cursor is closed even
	 * when empty, giving an empty table.
	 */
	public static synchronized Hashtable<Long,Boolean> getPatternExceptionDates(Cursor cursor)
    {
		Hashtable<Long,Boolean> tblDates = new Hashtable<Long,Boolean>();
		if (cursor.moveToFirst()) {
			do { 
				long lDate = cursor.getLong(cursor.getColumnIndexOrThrow( "original_date" ));
				if (tblDates.containsKey(lDate) == false) {
					tblDates.put(lDate, true);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return tblDates;
	}

	public void commit( ModelException item )
	{
		invalidateDatabaseCache();
		ContentResolver c = mParent.mCtx.getContentResolver();
		if (item.isNew()) {
			Uri result = c.insert(getUri(), item.getContentValues(false));
			// the new row id is the last path segment of the returned Uri
			String strResult = result.toString();
			if (strResult.lastIndexOf('/') != -1) {
				strResult = strResult.substring(strResult.lastIndexOf('/') + 1, strResult.length());
			}
			// For example, a Uri ending in /exceptions/42 yields the id 42.
			item.setId(Utils.strToLong(strResult));
		} else {
			c.update(getUri().buildUpon().appendPath("" + item.getId()).build(), item.getContentValues(false), null, null);
		}
	}

	public void delete( long nRow )
	{
		invalidateDatabaseCache();
		ContentResolver c = mParent.mCtx.getContentResolver();
		// Deletes with a where clause on exception_id against the base Uri, rather than appending
		// the id to the path.
		c.delete(getUri(), "exception_id=" + nRow, null);
	}
}
