/*
 * Reads and writes the app's own calendars through the DatabaseProvider calendars URI, turning
 * rows into ModelCalendar objects. Positive ids are looked up here and negative ids are handed to
 * TableCalendarAndroid. Visibility changes and commits for Android calendars also go there, where
 * they are kept in preferences. Lists come from this provider only and are not merged with Android
 * calendars.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Comparator;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderCalendar;

public class TableCalendar extends BaseTable { 

	public TableCalendar(MainDbInterface parent) {
		super(parent);
	}

	/*
	 * content://<authority>/calendars
	 */

	Uri getUri() {
		return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/calendars");
	}

	public ModelCalendar get(long rowId) {
		ModelCalendar model = null;

		// Same as rowId > 0, and an id of 0 returns null without a query. get(-5) goes to
		// TableCalendarAndroid.get, which queries the system calendar _id 5.
		if (rowId != 0 && rowId >= 0) {
			Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderCalendar.ALL_FIELDS, 
	        		"calendar_id=" + rowId, null, null);
	        
	        if (cursor != null) {
	        	if (cursor.moveToFirst()) model = new ModelCalendar(cursor);
	        	cursor.close();
	        }
		} else if (rowId < 0) {
			// negative ids refer to Android calendars
			model = TableCalendarAndroid.get(mParent.mCtx, rowId); 
		}
		
		return model;
	}

	public ModelCalendar getAny() {
		ModelCalendar retVal = null;
		
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderCalendar.ALL_FIELDS, null, null, null);
        
        if (cursor != null) {
        	// First row of an unfiltered query, or null when the table is empty or no cursor comes
        	// back.
        	if (cursor.moveToFirst()) retVal = new ModelCalendar(cursor);
        	cursor.close();
        }
        
		return retVal;
	}
	
	public Vector<ModelCalendar> getSortedList() {
		Vector<ModelCalendar> vItems = new Vector<ModelCalendar>();
		
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderCalendar.ALL_FIELDS, null, null, null);
        
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		do {
        			ModelCalendar item = new ModelCalendar(cursor);
        			vItems.add(item);
        		} while (cursor.moveToNext());
        	}
        	
        	cursor.close();
        	// Sorted by name ignoring case, after the cursor is closed. A null cursor gives an
        	// empty, unsorted list.
        	Utils.insertionSort(vItems, new Comparator<ModelCalendar>() {
				@Override
				public int compare(ModelCalendar object1, ModelCalendar object2) {
					return object1.getName().compareToIgnoreCase(object2.getName());
				}});
        }
		
		return vItems;
	}

	public Vector<ModelCalendar> getModifiedSince(long since) {
		Vector<ModelCalendar> vItems = new Vector<ModelCalendar>();
		
		// The bound is inclusive: rows whose modified equals since are returned.
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderCalendar.ALL_FIELDS, 
				"modified>=" + since, null, null);
        
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		do {
        			ModelCalendar item = new ModelCalendar(cursor);
        			vItems.add(item);
        		} while (cursor.moveToNext());
        	}
        	
        	cursor.close();
        }
		
		return vItems;
	}

	
	public void showHide(ModelCalendar model, boolean show) {
		// Skipped when the model already has the requested visibility, so no write happens.
		if (model.getVisible() != show) {
			if (model.isAndroid()) {
				TableCalendarAndroid.showHide(mParent.mCtx, model, show);
			} else {
				ContentValues cv = new ContentValues();
				cv.put("visible", show ? 1 : 0);

				mParent.mCtx.getContentResolver().update(getUri().buildUpon().appendPath("" + model.getId()).build(), 
						cv, null, null);
			}
		}
	}

	public void commit(ModelCalendar model) {
		// isNew is checked before isAndroid, so a new model is always inserted here. The id is
		// read from the last path segment of the returned URI; for example, ".../calendars/42"
		// gives 42.
		if (model.isNew()) {
			Uri newItem = mParent.mCtx.getContentResolver().insert(getUri(), model.getContentValues(false));
			
			String strId = newItem.toString();
		    if (strId.lastIndexOf('/') != -1) strId = strId.substring(strId.lastIndexOf('/') + 1, strId.length());
		    
		    model.setId(Utils.strToLong(strId));
		} else if (model.isAndroid()) {
			TableCalendarAndroid.commit(mParent.mCtx, model);
		} else {
			mParent.mCtx.getContentResolver().update(getUri().buildUpon().appendPath("" + model.getId()).build(), 
					model.getContentValues(false), null, null);
		}
	}
	
	public void delete(long rowId) {
		// The id is appended to this provider's URI as given, with no branch for negative ids.
		mParent.mCtx.getContentResolver().delete(Uri.withAppendedPath(getUri(), "" + rowId), null, null);
	}
}
