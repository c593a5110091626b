/*
 * Keeps records of deleted items in the content provider's "deleted" path, keyed by a timestamp
 * that also serves as the row id. get and delete match rows on that timestamp, getByItemTypeId
 * finds a record by type and external uid, and getDeletedSince lists the records of one type at or
 * after a given time. commit and updateId choose a free timestamp by stepping down one millisecond
 * at a time until get finds no row, then insert the model under it.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderDeleted;

/** 
 * Database table for entities which have been recently deleted.
 * 
 */

public class TableDeleted extends BaseTable {

	public TableDeleted(MainDbInterface parent) {
		super(parent);
	}

    Uri getUri(){
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/deleted");
    }
    
	public ModelDeleted get(long id){
		
		ModelDeleted model = null;
		
		// An id of zero means no record, so the query is skipped and null is returned.
		if (id == 0)
			return model;
	
	    //Column name as timestamp as the id is a timestamp value
	     ContentResolver cr = mParent.mCtx.getContentResolver();
         // Only the first matching row is read, since commit and updateId never insert a timestamp
         // that get already finds.
         Cursor cursor = cr.query(getUri(), ProviderDeleted.ALL_FIELDS, 
	    		 "timestamp=" + id, null, null);
	    		  
	    if (cursor != null) {
	        if (cursor.moveToFirst()){
	        	model = new ModelDeleted(cursor);
	           
	        }
	        cursor.close();
	    }
	
	    return model;
	}
	
	public ModelDeleted getByItemTypeId(int type, String externalId){
		
		ModelDeleted model = null;
			
			ContentResolver cr = mParent.mCtx.getContentResolver();
	        // The external uid is passed as a bound argument, while type is written straight into
	        // the selection.
	        Cursor cursor = cr.query(getUri(), ProviderDeleted.ALL_FIELDS, 
		    		 "type=" + type + " AND " +
		    		 "external_uid = ?", new String[] { String.valueOf(externalId) }, null);
		    		  
		    if (cursor != null) {
		        if (cursor.moveToFirst()){
		        	model = new ModelDeleted(cursor);
		           
		        }
		        cursor.close();
		    }
		
	    return model;
		
	}
	

	public Vector<ModelDeleted> getDeletedSince(int type, long lTime) {
		return getDeletedSince(type, lTime, 0);
	}	
	
	public Vector<ModelDeleted> getDeletedSince(int type, long lTime, long calendarId) {
		
		Vector<ModelDeleted> vItems = new Vector<ModelDeleted>();
		
		// A time of zero returns an empty vector without querying, so a caller with no previous
		// time gets nothing back.
		if (lTime != 0){
			ContentResolver cr = mParent.mCtx.getContentResolver();
	
	        // A calendarId of zero drops the calendar condition; for example type 1, time 1000 and
	        // calendar 0 give "timestamp>=1000 AND type=1".
	        Cursor cursor = cr.query(getUri(), ProviderDeleted.ALL_FIELDS,
	               "timestamp>=" + lTime + " AND " + 
	               "type=" + type
	               + ((calendarId == 0) ? "" : " AND calendar_id = " + calendarId),
	               null, null);
	        
	        if (cursor != null)
	        {
	        	if (cursor.moveToFirst()){
	        		do{
		        		// Get the field values
		        		ModelDeleted item = new ModelDeleted(cursor);
		        		vItems.add(item);
	        		}
	        		while (cursor.moveToNext());
	        		
	        	}
	        	
	        	cursor.close();
	        }
		}
		
		return vItems;
	}	

	
	public void commit(ModelDeleted model, long timeDesired){
		
		  	  long lId;
			  if (timeDesired == 0){
				  lId = System.currentTimeMillis();
			  }
			  else{
				  lId = timeDesired;
			  }
			  
			  // Example: if 5000 and 4999 are both taken, the model gets 4998; each step is a
			  // separate query.
			  while (get(lId) != null){
				  lId = lId - 1;
			  }
			  model.setId(lId);

			  ContentResolver cr = mParent.mCtx.getContentResolver();
			  cr.insert(getUri(), model.getContentValues(true));
	}
	
	public void updateId(ModelDeleted model, long newId){

		//Now re-insert to set the new timestamp id
		//Also deletes old entity
		delete(model.getId());

  	  long lId;
	  if (newId == 0){
		  lId = System.currentTimeMillis();
	  }
	  else{
		  lId = newId;
	  }

	  while (get(lId) != null){
		  lId = lId - 1;
	  }
	  
	  model.setId(lId);

	  ContentResolver cr = mParent.mCtx.getContentResolver();
	  cr.insert(getUri(), model.getContentValues(true));
		
	}
	
	public void delete(long id) {

        ContentResolver cr = mParent.mCtx.getContentResolver();

		cr.delete(getUri(), "timestamp=" + id, null);
		
	}
}
