package net.ixsaza.pocketinformant.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivityUtils;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelEventAndroid;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelRecurAndroid;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderEvent;

/** 
 * Database table for events
 * 
 */

public class TableEvent extends BaseTable {
	
	/**
	 * Shared by all instances and keyed by the date value exactly as passed in, not by its
	 * truncated day start. Two times on the same day are therefore cached separately.
	 */
	static volatile Hashtable<Long,Boolean> msHasEventsCache = new Hashtable<Long,Boolean>();
	static volatile Hashtable<Long,Vector<BaseModel>> msByDayCache = new Hashtable<Long,Vector<BaseModel>>();

	static volatile BaseMainView.CategoryFilterInfo msCacheFilter = new BaseMainView.CategoryFilterInfo();
	
	public TableEvent(MainDbInterface parent) {
		super(parent);
	}
	
	@Override
	public void invalidateDatabaseCache(){

		// Recurrence parsing caches are cleared along with the day caches.
		msHasEventsCache.clear();
		msByDayCache.clear();

		// Clear entity caches
		ModelRecurAndroid.invalidateParsingCache();
		ModelRecur.invalidateAllCache();
		
		if (Utils.log()) Log.i("MainDbInterface", "Event cache cleared");
	}

    Uri getUri(){
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/events");
    }

    Uri getInstanceUri(){
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/instances");
    }
    
    Uri getAlarmUri(){
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/instance_alarms");
    }

    
    public Cursor getList(String[] cols, String strWhereOps, String[] whereArgs) {
    	return getList(cols, strWhereOps, whereArgs, true);
    }

    /**
     * Return all events for a particular criteria.
     * 
     * @param filterCalendars	If true, then this filters by allowed calendar
     */
    public Cursor getList(String[] cols, String strWhereOps, String[] whereArgs, boolean filterCalendars){

        if (filterCalendars) {
        	// Filter calendar view types
        	if (strWhereOps == null) strWhereOps = "";
        	// The caller's clause is parenthesized so an OR inside it cannot bind to the appended
        	// calendar test. For example, "a=1 OR b=2" becomes "(a=1 OR b=2) AND calendar_id IN
        	// (...)".
        	if (strWhereOps.length() != 0) strWhereOps = "(" + strWhereOps + ") AND ";
        	strWhereOps += "calendar_id IN (SELECT calendar_id FROM calendar WHERE visible = 1)";
        }
    	
		ContentResolver cr = mParent.mCtx.getContentResolver();

        return cr.query(getUri(), cols,
               strWhereOps, whereArgs, null);
    }	    

  public Vector<ModelEvent> getTemplates(){
		
		// Templates are rows with a non-empty template_name, read from every calendar regardless
		// of visibility.
		Cursor cursor = getList(ProviderEvent.ALL_FIELDS, 
				"length(ifnull(template_name, \"\")) > 0", null, false);
		
		Vector<ModelEvent> vTemplates = new Vector<ModelEvent>();
		
	    if (cursor != null) {
	        if (cursor.moveToFirst()){
	        	int[] iIndexes = ModelEvent.getColumnIndexes(cursor);
	        	do{
		        	if (Thread.currentThread().isInterrupted()) break;
	        		// Get the field values
	        		ModelEvent item = new ModelEvent(cursor, iIndexes);
	        		vTemplates.add(item);
	        	}
	        	while (cursor.moveToNext());
	        	
	        }
	        cursor.close();
	    }
	    
	    return vTemplates;
	}    
	   
	public ModelEvent get(long id, int type){
		
		ModelEvent model = null;
		
		if (id == 0)
			return model;
	
	    
  	    Cursor cursor = null;
  	    // Type 0 reads the local provider and type 1 is delegated to TableEventAndroid; any other
  	    // type yields null.
  	    if (type == ModelEvent.TYPE_PI){

  	    	ContentResolver cr = mParent.mCtx.getContentResolver();
  	    	cursor = cr.query(getUri(), ProviderEvent.ALL_FIELDS, 
			    		 "event_id=" + id, null, null);
    	
  	    	model = get(cursor);

  	    }
  	    else if (type == ModelEvent.TYPE_ANDROID){
  	    	
  	    	   model = TableEventAndroid.get(id, mParent);
  	    	
  	    }
	    
	
	    return model;
	}
	
	public ModelEvent getMostRecent(long id, int type){
	
		if (id == 0){
			return null;
		}
		
		ModelEvent retVal;
	    
  	    retVal = get(id, type);
  	    
		// Only type 1 recurring events are advanced to their most recent occurrence; type 0 events
		// are returned as stored.
		if (retVal != null && retVal.isRecurring()){
			
			if (type != ModelEvent.TYPE_PI){
				if (type == ModelEvent.TYPE_ANDROID){

					TableEventAndroid.updateToMostRecent(retVal, mParent);
					
				}
			}
		}
  	    
	    return retVal;
	}
	

	/**
	 * Reads only the first row and closes the cursor whenever it is non-null, so the caller must
	 * not reuse it.
	 */
	public static ModelEvent get(Cursor cursor){
		
		ModelEvent model = null;
		
	    if (cursor != null) {
	    	if (!cursor.moveToFirst()){
	        	cursor.close();
	    	}
	    	else{
	    		model = new ModelEvent(cursor);
	        	
	        	cursor.close();
	    	}
	    }
		
		return model;
	}
	
	public Vector<ModelEvent> getAll(boolean visibleOnly){
		
		// The flag is passed as filterCalendars: true keeps only events in visible calendars,
		// false returns every non-template event.
		Cursor cursor = getList(ProviderEvent.ALL_FIELDS, 
				"length(ifnull(template_name, \"\")) = 0", 
				null, visibleOnly);

		Vector<ModelEvent> models = new Vector<ModelEvent>();
		
	    if (cursor != null) {
	        if (cursor.moveToFirst()){
	        	int[] iIndexes = ModelEvent.getColumnIndexes(cursor);
	        	do{
	        		if (Thread.currentThread().isInterrupted()) break;
	        		// Get the field values
	        		ModelEvent item = new ModelEvent(cursor, iIndexes);
	        		models.add(item);
	        	}
	        	while (cursor.moveToNext());
	        	
	        }
	        cursor.close();
	    }
	    
	    return models;
	}	
	
	public Vector<ModelEvent> getModifiedSince(long lTime, long calendarId){
		
		Vector<ModelEvent> vItems = new Vector<ModelEvent>();
		
		ContentResolver cr = mParent.mCtx.getContentResolver();
		
        Cursor cursor = cr.query(getUri(), ProviderEvent.ALL_FIELDS,
               "length(ifnull(template_name, \"\")) = 0 AND modified>=" + lTime
		        + ((calendarId == 0) ? "" : " AND calendar_id = " + calendarId),
               null, null);
        
        if (cursor != null)
        {
        	if (cursor.moveToFirst()){
	        	int[] iIndexes = ModelEvent.getColumnIndexes(cursor);
        		do{
	        		// Get the field values
	        		ModelEvent item = new ModelEvent(cursor, iIndexes);
	        		// Don't include templates
	        		if (!item.isTemplate())
	        			vItems.add(item);
        				
        		}
        		while (cursor.moveToNext());
        		
        	}
        	
        	cursor.close();
        }
		
		return vItems;
	}		
	
	public void buildExternalIndex(String strUIDLabel, long calendarId, Hashtable<String,ModelEvent> tblIndex){
		
		ContentResolver cr = mParent.mCtx.getContentResolver();
        Cursor cursor = cr.query(getUri(), ProviderEvent.ALL_FIELDS,
 	               "length(ifnull(template_name, \"\")) = 0"
 	            + ((calendarId == 0) ? "" : " AND calendar_id = " + calendarId),
                null, null);
         
         if (cursor != null)
         {
         	if (cursor.moveToFirst()){
	        	int[] iIndexes = ModelEvent.getColumnIndexes(cursor);
         		do{
	        		// Get the field values
	        		ModelEvent event = new ModelEvent(cursor, iIndexes);
	        		// Events with an empty external UID are left out, and a later row with the
	        		// same UID replaces the earlier one.
	        		String strUID = event.getExternalUID(strUIDLabel);
	        		if (strUID.length() > 0){
	        			tblIndex.put(strUID, event);
	        		}
         				
         		}
         		while (cursor.moveToNext());
         		
         	}
         	
         	cursor.close();
         }
		
	}
	
	public ModelEvent getByInstanceId(long instanceId){
		
		ContentResolver cr = mParent.mCtx.getContentResolver();
		
		// Get instance
        Cursor cursor = cr.query(getInstanceUri(),
                new String[] { 
                	"event_id",
                	"begin",
                	"end"
                	},
               "instance_id = " + instanceId,
               null, null);
		
        ModelEvent eventModel = null;
        if (cursor != null) {
	        if (cursor.moveToFirst()){
	        	eventModel = get(cursor.getLong(0), 0);
	        	// If recurring
	        	if (eventModel != null && eventModel.getDateStart() != cursor.getLong(1)){
	        		eventModel.setDateStart(cursor.getLong(1));
	        		eventModel.setDateEnd(cursor.getLong(2));
	        		eventModel.setRecurInstance(true);
	        		eventModel.setId(0);
	        	}
	        }
	        cursor.close();
        }
        
        return eventModel;
        
	}	

	/**
	 * Return true if event has some content on this day
	 * 
	 * @param lDate
	 * @return
	 */
	synchronized public boolean hasEvents(long lDate, BaseMainView.CategoryFilterInfo categoryFilter) {
		
		// Sanity check: cache cannot be held over filter changes
		if (!categoryFilter.toString().equals(msCacheFilter.toString())){
			// Filters are compared by their string form. Any change clears both day caches and the
			// recurrence caches before the new filter is kept.
			invalidateDatabaseCache();
			msCacheFilter = categoryFilter;
		}
		
		// Check cache
		if (msHasEventsCache.containsKey(lDate)){
			// If the cache is cleared between containsKey and get, the null Boolean fails to
			// unbox. The exception is swallowed and the value is recomputed below.
			try{
				return msHasEventsCache.get(lDate);
			}
			catch (Exception e){
				// Ignore
			}
		}
			
		long lDateFrom = Utils.truncateDate(lDate);
	    long lDateTo = Utils.addDays(lDateFrom, 1);

	    boolean retVal = false;
	    
	    if (!Thread.currentThread().isInterrupted()){

		    // Do pocket entities first
		    
			ContentResolver cr = mParent.mCtx.getContentResolver();
		    
	        Cursor cursor = cr.query(getInstanceUri(),
	                new String[] { 
	                	"event_id"
	               },
	               "begin"
	                      	+ " < "
	                      	+ lDateTo
	                      + " AND end"
	                        + " > "
	                        + lDateFrom,
	               null, null);
	        
	        StringBuffer buf;
	        String eventIds = "";

	        if (cursor != null) {
	        	buf = new StringBuffer();
		        if (cursor.moveToFirst()){
		        	do{
		        		
		        		// If we're not filtering by category or have private info OFF we can be
		        		// more efficient
		        		if (Utils.privacyFilterActive() || !categoryFilter.isNoFilter()){
			        		if (buf.length() > 0)
			        			buf.append(",");
			        		buf.append(cursor.getString(0));
		        		}
		        		else{
		        			retVal = true; // Something will be shown
		        			break; // We don't need to query instances
		        		}
		        		
		        	}
		        	while (cursor.moveToNext());
		        }
		        cursor.close();
		        
		        eventIds = buf.toString();
	        }

	        // Query events now
	
	        if (!retVal && !Thread.currentThread().isInterrupted() && eventIds.length() > 0){
	
		        cursor = cr.query(getUri(), ProviderEvent.ALL_FIELDS,
		               "event_id IN (" + eventIds + ")" + " AND "
		            	+ "calendar_id IN (SELECT calendar_id FROM calendar WHERE visible = 1)",
		
		               null, null);
		        
		        if (cursor.moveToFirst()){
		        	int[] iIndexes = ModelEvent.getColumnIndexes(cursor);
		        	do{
		        		
		        		// Cancel if requested
		        		if (Thread.currentThread().isInterrupted()) break;
		        		
		        		// Get the field values
		        		ModelEvent model = new ModelEvent(cursor, iIndexes);
		        		// Check privacy
		        		if (!model.checkPrivacy(mPrefs))
		        			continue;
		        		// Check category
		        		if (!categoryFilter.check(model.getCategories()))
		        			continue;
		        		
		        		// If a real event, or instanced which occurs today, then simply return it as occurring
		        		if (model.getDateEnd() > lDateFrom){
			                retVal = true;
			                break;
		        		}
		        		
		        		// For other instances must query each one
		        		ModelRecur pattern = model.getPattern(mParent);
		        		if (pattern != null){
		        			if (pattern.isOnDate(new ModelRecur.DefaultExceptionDatesCallback(pattern, mParent), lDateFrom) != 0){
				                retVal = true;
				                break;
		        			}
		        		}
		                
		        	}
		        	while (cursor.moveToNext());
		        }
	        	
		        cursor.close();
	        }
	        
	    }
		
	    // Android events are queried only when local events gave no positive answer and the thread
	    // was not interrupted.
	    if (!Thread.currentThread().isInterrupted() && !retVal){
	    
	    	// First check to see if there's any android events for this day
	    	retVal = TableEventAndroid.hasEvents(lDateFrom, lDateTo, mParent, categoryFilter);

	    }
	    
	    // Only uninterrupted runs are cached, so a cancelled query never leaves a partial answer
	    // behind. Entries are dropped in Hashtable enumeration order, not by age, until 128
	    // remain; the put then brings the size to at most 129.
	    if (!Thread.currentThread().isInterrupted()){
		    // Clear old stuff from cache
			while (msHasEventsCache.size() > 128)
				msHasEventsCache.remove(msHasEventsCache.keys().nextElement());
		    // Cache result
			msHasEventsCache.put(lDate,retVal);
	    }
	    
		return retVal;
	}

	private static Vector<BaseModel> copyVector(Vector<BaseModel> v){
		Vector<BaseModel> ret = new Vector<BaseModel>(v.size());
		Enumeration<BaseModel> e = v.elements();
		while (e.hasMoreElements()){
			ret.addElement(e.nextElement());
		}
		return ret;
	}

	/**
	 * Return a list of sorted events for a day
	 * 
	 * Driven by instances table to find out all events that will occur on this
	 * day, subsequently the actual model is returned.
	 * 
	 * @param lDate
	 * @return
	 */
	synchronized public Vector<BaseModel> getSortedList(long lDate, BaseMainView.CategoryFilterInfo categoryFilter) {
		
		// Sanity check: cache cannot be held over filter changes
		if (!categoryFilter.toString().equals(msCacheFilter.toString())){
			invalidateDatabaseCache();
			msCacheFilter = categoryFilter;
		}
		
		// Check cache
		if (msByDayCache.containsKey(lDate)){
			// Callers receive a copy, so changes to the returned list don't alter the cached one.
			// The models themselves are shared, not copied.
			try{
				return copyVector(msByDayCache.get(lDate));
			}
			catch (Exception e){
				// Ignore
			}
		}
		Vector<BaseModel> vItems = new Vector<BaseModel>();
	
	    long lDateFrom = Utils.truncateDate(lDate);
	    long lDateTo = Utils.addDays(lDateFrom, 1);
	    
	    if (!Thread.currentThread().isInterrupted()){
	    	
	    	// First do pocket entities
		    ContentResolver cr = mParent.mCtx.getContentResolver();
	        
	        Cursor cursor = cr.query(getInstanceUri(),
	                new String[] { 
	                	"event_id"
	                	},
	               "begin"
	                      	+ " < "
	                      	+ lDateTo
	                      + " AND end"
	                        + " > "
	                        + lDateFrom,
	               null, null);

	        
	        StringBuffer buf;
	        String eventIds = "";
	        
	        if (cursor != null) {
	        	buf = new StringBuffer();
		        if (cursor.moveToFirst()){
		        	do{
		        		
		        		if (buf.length() > 0)
		        			buf.append(",");
		        		buf.append(cursor.getString(0));
		        	}
		        	while (cursor.moveToNext());
		        }
		        cursor.close();
		        
		        eventIds = buf.toString();
	        }
	
	        if (!Thread.currentThread().isInterrupted() && eventIds.length() > 0){
	
		        cursor = cr.query(getUri(), ProviderEvent.ALL_FIELDS,
		               "event_id IN (" + eventIds + ")" + " AND "
		            	+ "calendar_id IN (SELECT calendar_id FROM calendar WHERE visible = 1)",
		
		               null, null);
		        
		        if (cursor.moveToFirst()){
		        	int[] iIndexes = ModelEvent.getColumnIndexes(cursor);
		        	do{
		        		
		        		// Cancel if requested
		        		if (Thread.currentThread().isInterrupted()) break;
		        		
		        		// Get the field values
		        		ModelEvent model = new ModelEvent(cursor, iIndexes);
		        		// Check privacy
		        		if (!model.checkPrivacy(mPrefs))
		        			continue;
		        		// Check category
		        		if (!categoryFilter.check(model.getCategories()))
		        			continue;
		        		
		        		// Clear any cached info
		        		model.clearCache();
		        		
		        		// If a real event, or instanced which occurs today, then simply return it as occurring
		        		if (model.getDateEnd() > lDateFrom){
		                    vItems.add(model);
		        		}
		        		else{
		        			// For other instances must query each one
		        			ModelRecur pattern = model.getPattern(mParent);
			        		if (pattern != null
			        				&& pattern.isOnDate(new ModelRecur.DefaultExceptionDatesCallback(pattern, mParent), lDateFrom) != 0){
			            		
			            		// Set start date to today
				        		model.setRecurInstance(true);
			                    // The occurrence is moved to lDate as passed, not to its truncated
			                    // day start.
			                    model.moveToDate(lDate);
			                    vItems.add(model);
			        		}
		        		}
		                
		        	}
		        	while (cursor.moveToNext());
		        }
	        	
		        cursor.close();
	        }
	    }
	        
	    if (!Thread.currentThread().isInterrupted()){
	        
	    	// Now do android entities
	    	TableEventAndroid.getSortedList(lDateFrom, lDateTo, mParent, vItems, categoryFilter);
	    	
	    }
        
	    if (!Thread.currentThread().isInterrupted()){
    	    
	    	// All-day events come first, sorted by display subject ignoring case, then timed
	    	// events by start. Android events were appended to the same list above, so both
	    	// sources are sorted together.
	    	Utils.insertionSort(vItems, new Comparator<ModelEvent>()
				{
					@Override
					public int compare(ModelEvent object1, ModelEvent object2) {
	
			              int result = -1;
			              
			              // Sort by all day
			              // All day, then non-alldays
			  			if (object1.getAllDay() == object2.getAllDay()){
	
				              // both entities are of same type, so compare titles
				              if (object1.getAllDay()){
				                  result = object1.getCompareDisplaySubject(mParent.mCtx, mParent).compareToIgnoreCase(
				                  		object2.getCompareDisplaySubject(mParent.mCtx, mParent));
				              }
				              else{
				            	  // Never returns 0: equal starts compare as 1 in either order.
				            	  result = (object1.getDateStart() >= object2.getDateStart()) ? 1 : -1;
				              }
	
			  			}
			  			else{
			  				result = (object1.getAllDay()) ? -1 : 1;
			  			}
			               
			              return result;
					}});
    	}
		    
	    // Same caching rule as hasEvents: a copy of the sorted list is stored, only when not
	    // interrupted, with at most 129 days kept.
	    if (!Thread.currentThread().isInterrupted()){
		    // Clear old stuff from cache
			while (msByDayCache.size() > 128)
				msByDayCache.remove(msByDayCache.keys().nextElement());
		    // Cache result
			msByDayCache.put(lDate, copyVector(vItems));
	    }
		    
	    return vItems;
	}
	    
	    public boolean isTemplatesPresent(){

			ContentResolver cr = mParent.mCtx.getContentResolver();
	        Cursor cursor  = cr.query(getUri(),
	                new String[] { "COUNT(*)" },  //cols
	                "length(ifnull(template_name, \"\")) > 0",
	                null, 
	                null);
	        
	        boolean val = false;
	        if (cursor !=null){
		        if (cursor.moveToFirst()){
		        	int count = cursor.getInt(0);
		        	if (count > 0)
		        		val = true;
		        }
		        
		        cursor.close();
	        }

	        return val;
	    }	    
	    
	    public int getSize(){

			ContentResolver cr = mParent.mCtx.getContentResolver();
	        Cursor cursor  = cr.query(getUri(),
	                new String[] { "COUNT(*)" },  //cols
	                "length(ifnull(template_name, \"\")) = 0",
	                null, 
	                null);
	        int val = 0;
	        
	        if (cursor.moveToFirst()){
	        	val = cursor.getInt(0);
	        }
	        
	        cursor.close();
	        
	        return val;
	    }
	    
		/**
		 * Convert from internal/android to the required storage location
		 */
		public ModelEvent convert(ModelEvent model){
			
			// Any exception stops conversion and returns the model as far as it was converted.
			try{
				boolean bNew = model.isNew();
			
				if (!model.isTemplate()){
					boolean bMovedToAndroid = false;
					
					// If this is an internal entity but we want it to be stored
					// against sync, then convert
					if (model.getCalendarId() < 0){
						
						Bundle b = new Bundle();
						model.save(b);
						
						ModelRecur r = model.getPattern(mParent);
						
						// Create android version
						ModelEventAndroid newModel = new ModelEventAndroid(b, mParent);
						newModel.setPattern(r);
						newModel.setId(0);
						
						if (model.getType() == ModelEvent.TYPE_PI){
							
							// If this was an existing entity we need to delete first
							if (!bNew)
								delete(model.getId(), ModelEvent.TYPE_PI);
			
							// Add the calendar ID from the entry
							newModel.updateCalendar(mParent);
	
							model = newModel;
						}
						else if (model.getType() == ModelEvent.TYPE_ANDROID){
							
							if (!bNew){
								
								// Check to see if the calendar has changed
								// If the entity has changed calendars, then we need to move it to the
								// new target
								ModelEventAndroid oldModel = (ModelEventAndroid)get(model.getId(), ModelEvent.TYPE_ANDROID);
								if (oldModel != null && oldModel.getCalendarId() != model.getCalendarId()){
									
									delete(model.getId(), ModelEvent.TYPE_ANDROID);
									
									// Create entity in new target location
						            model.setId(0); // reset ID to be new
						            ((ModelEventAndroid)model).setSyncId(null); // Android CalendarSync
						            model.modify();
								}
								
							}
							
						}
						
						bMovedToAndroid = true;
					}
	
					// If this is an android entity but we want it to be stored in the local
					// database, then convert
					if (!bMovedToAndroid && model.getType() == ModelEvent.TYPE_ANDROID){
						
						Bundle b = new Bundle();
						model.save(b);
						
						// Create pocket version
						ModelEvent newModel = new ModelEvent(b);
						
						// Delete old calendar version
						delete(model.getId(), ModelEvent.TYPE_ANDROID, 0, false);
						
						model = newModel;
						
						model.setType(ModelEvent.TYPE_PI);
						model.setId(0);
					}
				}
				
			}
			catch (Exception e){
				// Ignore
			}
		    
			return model;
		}
	    
    /** Model check has been requested */
	public void ghostModelDetected(){
		invalidateDatabaseCache();
	}
	    
	    /**
	     * Use this if you want to save an entity & sub completely agnostic to back end storage
	     */
    public ModelEvent commit(ModelEvent model){
    	return commit(model, false, true);
    }
    
    /**
     * Method for committing an event to storage
     * 
     * @param onlyExtraData	If true, only updates event data where accepting limited amount of info
     * @param triggerSync	If true, then triggers full sync
     */
    public ModelEvent commit(ModelEvent model, boolean onlyExtraData, boolean triggerSync)
    {
		try{
			// Conversion runs first so the type checked below reflects the target storage.
			model = convert(model);
			
			if (model.getType() == ModelEvent.TYPE_ANDROID && !model.isTemplate()){

				TableEventAndroid.commit(model, mParent, onlyExtraData);
				
			}
			else{				
				
				// Update or insert
				if (model.isNew()){
					
					ContentResolver cr = mParent.mCtx.getContentResolver();
					Uri rowUri = cr.insert(getUri(), model.getContentValues(false));
					
					// The new id is taken from the last path segment of the returned row uri.
					String strId = rowUri.toString();
					if (strId.lastIndexOf('/') != -1){
						strId = strId.substring(strId.lastIndexOf('/') + 1, strId.length());
					}
					model.setId(Utils.strToLong(strId));
				}
				else{
					ContentResolver cr= mParent.mCtx.getContentResolver();
					cr.update(
							getUri().buildUpon().appendPath(
									"" + model.getId()
									).build(), model.getContentValues(false), null, null);
				}
				
				// Only sync if a real entity
				if (!model.isTemplate() && triggerSync){
				    // Now invoke sync
					// If these are internal events, then sync
					MainActivityUtils.syncEvents(mParent.mCtx, false);
				}
			}
	
			invalidateDatabaseCache();
		}
		catch (Exception e){
			Utils.logException(e);
			invalidateDatabaseCache();
		}
    	
    	return model;
    }
    
    public void delete(long id, int type){
    	delete(id, type, 0, true);
    }

    public void delete(long id, int type, long timestamp, boolean triggerSync) {

		try{

	    	// If an android entity, then pass on
	    	if (type == ModelEvent.TYPE_ANDROID){
	    		
	    		TableEventAndroid.delete(id, mParent);
	    		
	    	}
	    	else{
	
	    		// ********** POCKET ***********
	    		
	    		// Get details of entity first
	    		ModelEvent event = get(id, ModelEvent.TYPE_PI);
	    	
	            ContentResolver cr = mParent.mCtx.getContentResolver();
	
	            Uri rowUri = 
	            		Uri.withAppendedPath(getUri(), "" + id);
	
	            cr.delete(rowUri, null, null);
	            
	            // Re-stamp an existing deleted record with the given time
	            if (timestamp != 0 && event != null){
	            	// The event was read before its row was deleted, because its external UID is
	            	// needed here to find the deleted record, looked up with item type 2.
	            	ModelDeleted deletedModel = mParent.mTblDeleted.getByItemTypeId
	            			(ModelDeleted.TYPE_EVENT, event.getExternalUID());
	            	if (deletedModel != null){
	            		mParent.mTblDeleted.updateId(deletedModel, timestamp);
	            	}
	            }
	
				// Only sync if a real entity
				if ((event == null || !event.isTemplate()) && triggerSync){
				    // Now invoke sync
					// If these are internal events, then sync
					MainActivityUtils.syncEvents(mParent.mCtx, false);
				}
	            
	    	}
	    	
	    	// Caches are cleared after either storage path so cached days stop showing the removed
	    	// event.
	    	invalidateDatabaseCache();
	    	
		}
		catch (Exception e){
			// Ignore
		}
    }
	    
}
