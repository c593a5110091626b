/*
 * Stores events and keeps their instance and instance-alarm rows in step. insert and update write
 * the event row through mDb.mDb, re-read each affected row with ALL_FIELDS, and turn it into a
 * ModelEvent with TableEvent.get. Unless the event is a template, they call updateInstances, then
 * broadcast an insert or update action per id. updateInstances rebuilds all instances of one event
 * in a transaction: one for the stored start and end, plus one per day from ModelRecur.getTimes
 * when getPattern finds a recurrence. Each instance is followed by updateAlarms for its future
 * alarm times.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.TableEvent;
import net.ixsaza.pocketinformant.database.TableException;
import net.ixsaza.pocketinformant.database.TableRecur;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;

public class ProviderEvent extends BaseProvider {

	
	public static final String TAG = "TableEvent";
	
	public static final String DATABASE_TABLE = "event";
	public static final String DATA_TYPE = "events";
	
	@Override
	public String getDataType() { return DATA_TYPE; }
	
	@Override
	public String getTableName() { return DATABASE_TABLE; }
	@Override
	public String getTableTag() { return TAG; }
	@Override
	public String getIdColumnName() { return KEY_ROWID; }
	
	
	
	
	public static final String KEY_ROWID = "event_id";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_DATE_START = "date_start";
	public static final String KEY_DATE_END = "date_end";
	public static final String KEY_ALL_DAY = "all_day";
	public static final String KEY_ATTENDEES = "attendees";
	public static final String KEY_ALARM = "alarm";
	public static final String KEY_STATUS = "status";
	public static final String KEY_NOTE = "note";
	public static final String KEY_RECUR_ID = "recur_id";
	public static final String KEY_CATEGORIES = "categories";
	public static final String KEY_PRIVACY = "privacy";
	public static final String KEY_EXCEPTION_ID = "exception_id";
	public static final String KEY_EXTERNAL_UID = "external_uid";
	public static final String KEY_MODIFIED = "modified";
	public static final String KEY_TEMPLATE_NAME = "template_name";
	public static final String KEY_ICON = "icon";
	public static final String KEY_COLOR = "color";
	public static final String KEY_LINKS = "links";
	public static final String KEY_CALENDAR_ID = "calendar_id";
	public static final String KEY_TIMEZONE_START = "time_zone";
	public static final String KEY_TIMEZONE_END = "time_zone_end";


	/**
	 * insert and update re-read rows with this projection before TableEvent.get, so a column
	 * missing here never reaches the ModelEvent used to build instances.
	 */
	public static final String[] ALL_FIELDS = { KEY_ROWID, KEY_SUBJECT,
			KEY_LOCATION, KEY_DATE_START, KEY_DATE_END, KEY_ALL_DAY,
			KEY_ATTENDEES, KEY_ALARM, KEY_STATUS, KEY_NOTE, KEY_RECUR_ID,
			KEY_CATEGORIES, KEY_PRIVACY, KEY_EXCEPTION_ID, KEY_EXTERNAL_UID,
			KEY_MODIFIED, KEY_TEMPLATE_NAME, KEY_ICON, KEY_COLOR, KEY_LINKS,
			KEY_CALENDAR_ID, KEY_TIMEZONE_START, KEY_TIMEZONE_END };
	
	public ProviderEvent(ContentProvider parent, MainDbDirect db) {
		super(parent, db, true);
	}

	/**
	 * Reads the row id, external UID and calendar id of each matching event through this class's
	 * own query, unsorted.
	 */
	@Override
	public Cursor queryInfoForDeletion(Uri uri, String selection,
			String[] selectionArgs) {
		return query(uri, 
				new String[] { getIdColumnName(), KEY_EXTERNAL_UID, KEY_CALENDAR_ID }, 
				selection, selectionArgs, null);
	}

    @Override
    public int getDeletedModelType() {
        return ModelDeleted.TYPE_EVENT;
    }

	/**
	 * SQLiteDatabase.insert gives the new row id, or -1 if the row was not written. The full row
	 * is then re-read by that id, so instances are built from the stored values rather than from
	 * initialValues.
	 */
	@Override
	public long insert(ContentValues initialValues) {
		long id = mDb.mDb.insert(getTableName(), null, initialValues);
		
		// Update instances
		Cursor c = mDb.mDb.query(getTableName(), ProviderEvent.ALL_FIELDS, 
				getIdColumnName() + "=" + id, null, null, null, null);
		ModelEvent me = TableEvent.get(c);
		
		if (me != null && !me.isTemplate())
			updateInstances(me);
		
		// Broadcast
		broadcastIntent(DatabaseProvider.AUTHORITY + "." + getDataType() + ".ACTION_INSERT",
				"" + id, CHANGE_ADDED, id, getTableTag());
		
		return id;
	}
	
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Ids are collected before the update because the new values may change the columns the
		// selection tests. Afterwards those rows might no longer match, and their instances would
		// not be rebuilt.
		Cursor c = query(uri, 
				new String[] { getIdColumnName() }, selection, 
				selectionArgs, null);
		
		Vector<Long> vIds = new Vector<Long>();
		if (c.moveToFirst()) {
			do {
				vIds.add(c.getLong(0));
			} while (c.moveToNext());
		}
		c.close();
		
		selection = updateSelectionWithId(uri, selection, getDataType(), getIdColumnName());
		
		// retVal is SQLiteDatabase.update's count of changed rows. The loop below runs over vIds
		// instead, giving one rebuild and one broadcast per id.
		int retVal = mDb.mDb.update(getTableName(), values, selection, selectionArgs);
		
		for (long id : vIds) {
			Cursor c1 = mDb.mDb.query(getTableName(), ProviderEvent.ALL_FIELDS, 
					getIdColumnName() + "=" + id, null, null, null, null);
			ModelEvent me = TableEvent.get(c1);
		
			if (me != null && !me.isTemplate())
				updateInstances(me);
		
		
			// Broadcast
			broadcastIntent(DatabaseProvider.AUTHORITY + "." + getDataType() + ".ACTION_UPDATE",
					"" + id, CHANGE_EDITED, id, getTableTag());
		}
		return retVal;
	}
	
	
	/**
	 * A recur id of 0 means the event does not repeat and gives null. Any other id loads that
	 * recur row with ProviderRecur.ALL_FIELDS and converts it with TableRecur.get.
	 */
	ModelRecur getPattern(ModelEvent me) {
    	// Pull out details for repeat pattern.
    	long lRecurID = me.getRecurId();
    	ModelRecur mr = null;
    	if (lRecurID != 0) {
    		Cursor c = mDb.mDb.query(ProviderRecur.DATABASE_TABLE, 
    				ProviderRecur.ALL_FIELDS, 
    				ProviderRecur.KEY_ROWID + "=" + lRecurID, null, null, null, null);
    		mr = TableRecur.get(c);
    	}
    	return mr;

	}
	
	

    /**
     * The event must already be stored, since its id keys every instance row. Everything runs in
     * one transaction: if a step throws, endTransaction runs without setTransactionSuccessful and
     * the delete of the old instances is rolled back.
     */
    public void updateInstances(ModelEvent me) {

    	mDb.mDb.beginTransaction();
    	// Old instances are removed first so a rebuild leaves no duplicates. Their alarm rows stay
    	// until ProviderInstanceAlarm.query purges them once they are older than a day before
    	// today.
    	try {
    		// Delete all existing for this event
    		mDb.mDb.delete(ProviderInstance.INSTANCE_TABLE, 
    				ProviderInstance.KEY_INSTANCE_EVENT_ID + " = " + me.getId(), null);
    	
    		
    		ModelRecur mr = getPattern(me);
    		
    		long startTime = me.getDateStart();
    		long endTime = me.getDateEnd();
    		
    		long startDay = Utils.truncateDate(startTime);
    		long endDay = Utils.truncateDate(endTime);
    		
    		// Clock offsets are measured from the start's truncated day. For example, a
    		// 09:30 start gives 34200000 ms, which is added to every recurrence day.
    		long startTimeInADay = startTime - startDay;
    		// An event from 22:00 to 01:00 the next day gives startTimeInADay 79200000 and
    		// endTimeInADay 97200000, which is 27 hours after the start's truncated day.
    		long endTimeInADay = endTime - startDay;
    		
    		// Negative offsets are clamped to 0. Repeats keep the original span, so an end on a
    		// later day than the start falls on the matching later day.
    		if (startTimeInADay < 0)
    			startTimeInADay = 0;
    		if (endTimeInADay < 0)
    			endTimeInADay = 0;
    		
    		// Add main instance
    		
    	
    		ContentValues values = new ContentValues();
    		// The first instance uses the stored start and end unchanged, not the clamped offsets,
    		// and is written whether or not the event repeats.
    		values.put(ProviderInstance.KEY_INSTANCE_EVENT_ID, me.getId());
    		values.put(ProviderInstance.KEY_INSTANCE_BEGIN, startTime);
    		values.put(ProviderInstance.KEY_INSTANCE_END, endTime);
    		
    		long lId = mDb.mDb.insert(ProviderInstance.INSTANCE_TABLE, 
    				null, values);
    		
    		// Add alarms for that day too
    		updateAlarms(lId, me.getAlarmList(), startTime);
    		
    		if (mr != null) {
    			// Calculate instances for the next 1068 days
    			
    			ModelRecur.ExceptionDatesCallback exceptionCallback = new ModelRecur.ExceptionDatesCallback() {
					
					// The exception table is queried when the callback is invoked, not when it is
					// built. It selects original_date for this pattern's recur id, and
					// TableException.getPatternExceptionDates turns the cursor into a table keyed
					// by date.
					@Override
					public Hashtable<Long, Boolean> getDates() {
						Cursor c = mDb.mDb.query(ProviderException.DATABASE_TABLE, 
								new String[] { ProviderException.KEY_ORIGINAL_DATE },
								ProviderException.KEY_RECUR_ID + " = " + mr.getId(), null, null, null, null);
				 		return TableException.getPatternExceptionDates(c);
					}
				};
				
    			
    			// The horizon is counted from the current clock, not from the event's start, so
    			// each rebuild reaches the same distance from now.
    			Vector<Long> 	vDays = mr.getTimes(exceptionCallback, System.currentTimeMillis() + 92275200000L);
    			
    			for (long day : vDays) {
    				
    	    		values = new ContentValues();
    	    		values.put(ProviderInstance.KEY_INSTANCE_EVENT_ID, me.getId());
    	    		// Each returned day gets the start's clock offsets. For example, day D with
    	    		// offsets 34200000 and 37800000 gives an instance from D + 34200000 to D +
    	    		// 37800000.
    	    		values.put(ProviderInstance.KEY_INSTANCE_BEGIN, day + startTimeInADay);
    	    		values.put(ProviderInstance.KEY_INSTANCE_END, day + endTimeInADay);

        			lId = mDb.mDb.insert(ProviderInstance.INSTANCE_TABLE, 
        					null, values);
    	    		
        			// Add alarms for that day too
        			updateAlarms(lId, me.getAlarmList(), day + startTimeInADay);	
    			}
    		}
    		mDb.mDb.setTransactionSuccessful();
    	} finally {
    		mDb.mDb.endTransaction();
    	}
    }
	
	/**
	 * alarmList holds comma-separated minute counts before the start, each multiplied by 60000 ms.
	 * For example, "15,60" with a 10:00 start asks for 09:45 and 09:00. Only times still in the
	 * future are inserted, undismissed and keyed to instanceId. Any exception stops the remaining
	 * entries and is dropped, so alarms inserted before it stay.
	 */
	private void updateAlarms(long instanceId, String alarmList, long startTime) {
		if (alarmList == null || alarmList.length() == 0) {
			return;
		}
		// Create instance alarms
		try {
			String[] vAlarms = alarmList.split(",");
			if (!TextUtils.isEmpty(alarmList)) {
				for (String alarm : vAlarms) {
					long alarmTime = startTime;
					alarmTime -= 60000L * Utils.strToInt(alarm);
					
					// Don't add alarms in the past
					if (alarmTime > System.currentTimeMillis()) {
						ContentValues values = new ContentValues();
						values.put(ProviderInstanceAlarm.KEY_ALARM_INSTANCE_ID, instanceId);
						values.put(ProviderInstanceAlarm.KEY_ALARM_TIME, 
								alarmTime);
						values.put(ProviderInstanceAlarm.KEY_ALARM_DISMISSED, 0);
						mDb.mDb.insert(ProviderInstanceAlarm.ALARM_TABLE, null, values);
					}
				}
			}
		} catch (Exception e) {
		}
		
		
	}
	
}
