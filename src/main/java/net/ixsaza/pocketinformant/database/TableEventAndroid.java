/*
 * Reads and writes calendar events held by the platform calendar content provider and keeps each
 * event's app-specific fields in a separate table of the app's own DatabaseProvider. A listing
 * first asks the provider's instances view which event ids occur on a day. It then loads those
 * event rows, filters out canceled, private or category-excluded ones, and expands recurring
 * events into one model per instance. Writes go to the calendar provider first, followed by
 * attendees, alarms and the extra-fields row. The shared static msJustDeletedIds map hides freshly
 * deleted ids from reads made shortly after a delete.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.util.Hashtable;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelAttendee;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelEventAndroid;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderEventExtra;

/**
 * Event models from this table carry the negative of the provider row id, so every provider URI or
 * selection here negates getId(), and commit() stores the negated insert id.
 */
public class TableEventAndroid {
	public static final String TAG = "TableEventAndroid";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_UID = "uid";
	public static final String KEY_DTSTAMP = "dtstamp";
	public static final String KEY_SYNC_ID = "_sync_id";	
	/**
	 * The account column names depend on Utils.isIceCream(), so the same key works against either
	 * provider column set.
	 */
	public static final String KEY_SYNC_ACCOUNT = Utils.isIceCream() ? "account_name" : "_sync_account";
	public static final String KEY_SYNC_ACCOUNT_TYPE = Utils.isIceCream() ? "account_type" : "_sync_account_type";
	public static final String KEY_CALENDAR_ID = "calendar_id";
	public static final String KEY_EVENT_ID = "event_id";	
	public static final String KEY_SUBJECT = "title";
	public static final String KEY_LOCATION = "eventLocation";
	public static final String KEY_DATE_START = "dtstart";
	public static final String KEY_DATE_END = "dtend";
	public static final String KEY_INSTANCE_BEGIN = "begin";
	public static final String KEY_INSTANCE_END = "end";
	public static final String KEY_ALL_DAY = "allDay";
	public static final String KEY_ORIGINAL_ALL_DAY = "originalAllDay";
	public static final String KEY_RRULE = "rrule";
	/**
	 * Both the original-event column and the visibility column below switch names on
	 * Utils.isIceCream(), like the account columns above.
	 */
	public static final String KEY_ORIGINAL_EVENT = Utils.isIceCream() ? "original_sync_id" : "originalEvent";	
	public static final String KEY_ORIGINAL_INSTANCE_TIME = "originalInstanceTime";
	public static final String KEY_ORGANIZER = "organizer";	
	public static final String KEY_SELF_ATTENDEE_STATUS = "selfAttendeeStatus";
	public static final String KEY_VISIBILITY = Utils.isIceCream() ? "accessLevel" : "visibility";
	public static final String KEY_NOTE = "description";
	public static final String KEY_HAS_ATTENDEE_DATA = "hasAttendeeData";
	public static final String KEY_ATTENDEE = "attendee_";
	public static final String KEY_HAS_EXTENDED_PROPERTIES = "hasExtendedProperties";
	public static final String KEY_INSTANCE_START_DAY = "startDay";
	public static final String KEY_INSTANCE_END_DAY = "endDay";
	public static final String KEY_ANDROID_STATUS = "eventStatus";
	public static final String KEY_TIMEZONE = "eventTimezone";
	public static final String KEY_HAS_ALARM = "hasAlarm";
	public static final String KEY_DURATION = "duration";
	
	/**
	 * Projection used for every event-row query, so ModelEventAndroid can be built from any of
	 * those cursors.
	 */
	public static final String[] ALL_FIELDS = new String[] {
		KEY_ROWID,
		KEY_SYNC_ID,
		KEY_CALENDAR_ID,
		KEY_SUBJECT,
		KEY_LOCATION,
		KEY_DATE_START,
		KEY_DATE_END,
		KEY_DURATION,
		KEY_ALL_DAY,
		KEY_RRULE,
		KEY_ORIGINAL_EVENT,
		KEY_ORIGINAL_INSTANCE_TIME,
		KEY_ANDROID_STATUS,
		KEY_HAS_ALARM,
		KEY_SELF_ATTENDEE_STATUS,
		KEY_HAS_ATTENDEE_DATA,
		KEY_VISIBILITY,
		KEY_NOTE,
		KEY_TIMEZONE,
		KEY_ORGANIZER
	};
	
	/**
	 * One minute in milliseconds: an id deleted at time t is still left out of listings at t +
	 * 30000 and shows again from t + 60001 on.
	 */
	public static final long DELETE_CACHE_INTERVAL = 60000;
	/**
	 * Static and shared by all callers; keys are provider row ids (positive), values the
	 * System.currentTimeMillis() of the delete.
	 */
	public static Hashtable<Long, Long> msJustDeletedIds = new Hashtable<Long, Long>(); // items that were just deleted; map from id to time deleted
	
	/**
	 * Returns every event row sorted by start time, or null if the query throws; the caller owns
	 * and must close the cursor.
	 */
	public static Cursor getList(MainDbInterface parent, String[] fields) {
		Cursor cursor = null;
		Uri uri;
		
		try {
			uri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/events");
			cursor = parent.mCtx.getContentResolver().query(uri, fields, null, null,
				KEY_DATE_START);
		} catch (Exception ex) {
			Log.e("PI", "TableEventAndroid.getList: " + ex.toString());
		}
		
		return cursor;
	}
	
	/**
	 * For a model id of -42 this yields ".../events/42".
	 */
	public static Uri getEventUri(ModelEvent modelEvent) { 
		return Uri.parse("content://" + Utils.getCalendarContentProvider() + "/events/" + (-modelEvent.getId()));
	}
	
	/**
	 * Points at the app's own provider, not the calendar provider, so extra fields live apart from
	 * the platform event rows.
	 */
	static Uri getExtraUri() {
		return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/event_extra");
	}		
	
	/**
	 * Fills items with the visible events of the day holding lDateFrom, one model per instance.
	 * Nothing is added when no Android calendar is visible, and a thrown exception is logged and
	 * ends the fill with whatever was added so far.
	 */
	public static void getSortedList(
				  long lDateFrom,
				  long lDateTo,
				  MainDbInterface parent,
				  Vector<BaseModel> items,
				  BaseMainView.CategoryFilterInfo categoryFilter) {
		
		try {
			if (!Utils.anyAndroidCalendarsVisible())
				return;
			Cursor c;
			Uri uri;
			Uri.Builder oUriBuilder = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/instances/whenbyday").buildUpon();
			long id;
			int i;
			// The GMT offset is divided by 1000 because getJulianDay takes the offset in seconds;
			// this gives the local day number of lDateFrom.
			int iJulDay = Time.getJulianDay(lDateFrom, Utils.getGMTOffset(lDateFrom) / 1000);
			ModelEventAndroid item;
			boolean bAllowItem;
			
			// The same Julian day is appended as both start and end, so the whenbyday query covers
			// just that one day.
			ContentUris.appendId(oUriBuilder, iJulDay);
			ContentUris.appendId(oUriBuilder, iJulDay);
		
			// For each provider event id, the first instance is stored as a Long; a second
			// instance turns it into a Vector holding both, and later instances are appended, so
			// event 5 with begins 9:00, 13:00 and 17:00 ends as a three-element Vector.
			Hashtable<Long, Object> instanceBegins = new Hashtable<Long, Object>(); // either a Long start or a vector of Longs start times
			Hashtable<Long, Object> instanceEnds = new Hashtable<Long, Object>(); // matches instanceBegins
			
			c = parent.mCtx.getContentResolver().query(
			  oUriBuilder.build(),
			  new String[] { KEY_EVENT_ID, KEY_INSTANCE_BEGIN, KEY_INSTANCE_END },
			  null,
			  null,
			  KEY_INSTANCE_BEGIN);
		
			String strList = "";
			
			if (c != null) {
				StringBuffer buf = new StringBuffer();
				
				if (c.moveToFirst()) {
					do {
						id = c.getLong(0);
						
						boolean bAllowId = true;
						
						// An id removed less than DELETE_CACHE_INTERVAL ago is skipped, because
						// the provider may still report instances of it.
						if (msJustDeletedIds.containsKey(id))
							bAllowId = (System.currentTimeMillis() - msJustDeletedIds.get(id)) > DELETE_CACHE_INTERVAL;
						
						if (bAllowId) {
							if (buf.length() > 0)
								buf.append(",");
							// A recurring event with several instances that day adds its id once
							// per instance; the IN clause below still matches that event row only
							// once.
							buf.append(c.getString(0));
							
							if (!instanceBegins.containsKey(id)) {
								instanceBegins.put(id, c.getLong(1));
								instanceEnds.put(id, c.getLong(2));
							}
							else if (instanceBegins.get(id) instanceof Long) {
								Vector<Long> vecBegins = new Vector<Long>();
								Vector<Long> vecEnds = new Vector<Long>();
								vecBegins.add((Long)instanceBegins.get(id));
								vecBegins.add(c.getLong(1));
								vecEnds.add((Long)instanceEnds.get(id));
								vecEnds.add(c.getLong(2));
								instanceBegins.put(id, vecBegins);
								instanceEnds.put(id, vecEnds);
							}
							else {
								((Vector<Long>)instanceBegins.get(id)).add(c.getLong(1));
								((Vector<Long>)instanceEnds.get(id)).add(c.getLong(2));
							}
						}
					} while (c.moveToNext());
				}
				c.close();
				
				strList = buf.toString();
			}
			
			// With no instance ids left there is nothing to load, and the events query is skipped.
			if (strList.length() > 0) {
				uri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/events");
				c = parent.mCtx.getContentResolver().query(
				  uri,
				  ALL_FIELDS,
				  (Utils.isFroyo() ? "" : "Events.") + KEY_ROWID + " IN (" + strList + ")" +
				  "AND " +
				  KEY_CALENDAR_ID + " IN (" + Utils.getVisibleCalendars() + ")",
				  null,
				  KEY_DATE_START);
				if (c.moveToFirst()) {
					// Column indexes are looked up once per cursor and reused for every row.
					int columns[] = ModelEventAndroid.getColumnIndexes(c);
					do {
						// An interrupted thread stops the loop, leaving items with only the events
						// built so far.
						if (Thread.currentThread().isInterrupted())
							break;
						
						item = new ModelEventAndroid(c, parent, columns);
						
						// status 2 marks a canceled event
						bAllowItem = (item.getAndroidStatus() != 2);
						
						boolean bLoadedEvent = false;
						
						// Extra fields are loaded only when a privacy or category filter needs
						// them; bLoadedEvent records this so they are not loaded a second time
						// below.
						if (bAllowItem && (Utils.privacyFilterActive() || !categoryFilter.isNoFilter())) {
							loadExtraFields(item, parent);
							bLoadedEvent = true;
							bAllowItem = item.checkPrivacy(parent.mPrefs) &&
							  categoryFilter.check(item.getCategories());
						}
						
						if (bAllowItem) {
							// one item per instance; further instances are copies of the cursor row
							if (instanceBegins.get(-item.getId()) instanceof Long) {
								item.clearCache();
								if (!bLoadedEvent)
									loadExtraFields(item, parent);
								
								if (((Long)instanceBegins.get(-item.getId())) != item.getDateStart() && item.isRecurring()) {
									item.setRecurInstance(true);
									if (instanceBegins.containsKey(-item.getId())) {
										item.setDateStart((Long)instanceBegins.get(-item.getId()));
										item.setDateEnd((Long)instanceEnds.get(-item.getId()));
									}
									else
										item.moveToDate(lDateFrom);
								}
								
								items.add(item);
							}
							else {
								// The cursor-built model serves the first instance; each later
								// instance gets a fresh makeCopy of it, so no two list entries
								// share one object.
								ModelEventAndroid curUseItem = item;
								@SuppressWarnings("unchecked")
								Vector<Long> vecBegins = (Vector<Long>)instanceBegins.get(-item.getId());
								@SuppressWarnings("unchecked")
								Vector<Long> vecEnds = (Vector<Long>)instanceEnds.get(-item.getId());
								
								for (i = 0; i < vecBegins.size(); i++) {
									if (curUseItem == null) {
										curUseItem = new ModelEventAndroid();
										curUseItem.makeCopy(item);
									}
									curUseItem.clearCache();
									if (!bLoadedEvent)
										loadExtraFields(curUseItem, parent);
									// An instance starting at the event's own start is the series'
									// first occurrence and is flagged as not a recurring instance;
									// others take the instance begin and end.
									if (vecBegins.elementAt(i) != item.getDateStart()) {
										curUseItem.setRecurInstance(true);
										curUseItem.setDateStart(vecBegins.elementAt(i));
										curUseItem.setDateEnd(vecEnds.elementAt(i));
									}
									else
										curUseItem.setRecurInstance(false);
									items.add(curUseItem);
									// Clearing the reference forces a new copy on the next pass,
									// so setting dates never changes an entry already added.
									curUseItem = null; // to copy on the next iteration
								}
							}
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception ex) {
			Log.e("PI", "TableEventAndroid.getSortedList: " + ex.toString());
		}
	}

	/**
	 * Same day lookup and filters as getSortedList, but it only reports whether at least one event
	 * passes, stopping at the first match; any exception is logged and yields false.
	 */
	public static boolean hasEvents(long lDateFrom,
    		long lDateTo,
    		MainDbInterface parent,
    		BaseMainView.CategoryFilterInfo categoryFilter) {
		
		if (!Utils.anyAndroidCalendarsVisible())
			return false;
		
		boolean bRetVal = false;
		
		try {
			Cursor c;
			Uri uri;
			Uri.Builder oUriBuilder = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/instances/whenbyday").buildUpon();
			long id;
			int iJulDay = Time.getJulianDay(lDateFrom, Utils.getGMTOffset(lDateFrom) / 1000);
			ModelEventAndroid item;
			boolean bAllowItem;
			
			ContentUris.appendId(oUriBuilder, iJulDay);
			ContentUris.appendId(oUriBuilder, iJulDay);
		
			c = parent.mCtx.getContentResolver().query(
			  oUriBuilder.build(),
			  new String[] { KEY_EVENT_ID },
			  null,
			  null,
			  KEY_INSTANCE_BEGIN);
		
			String strList = "";
			
			if (c != null) {
				StringBuffer buf = new StringBuffer();
				
				if (c.moveToFirst()) {
					do {
						id = c.getLong(0);
						boolean bAllowId = true;
						
						if (msJustDeletedIds.containsKey(id))
							bAllowId = (System.currentTimeMillis() - msJustDeletedIds.get(id)) > DELETE_CACHE_INTERVAL;
						
						if (bAllowId) {
							if (buf.length() > 0)
								buf.append(",");
							buf.append(c.getString(0));
						}
					} while (c.moveToNext());
				}
				c.close();
				
				strList = buf.toString();
			}
			
			if (!bRetVal && strList.length() > 0) {
				uri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/events");
				c = parent.mCtx.getContentResolver().query(
				  uri,
				  ALL_FIELDS,
				  (Utils.isFroyo() ? "" : "Events.") + KEY_ROWID + " IN (" + strList + ")" +
				  (Utils.allAndroidCalendarsVisible() ? "" :
				  "AND " +
				  KEY_CALENDAR_ID + " IN (" + Utils.getVisibleCalendars() + ")"),
				  null,
				  KEY_DATE_START);
				if (c.moveToFirst()) {
					do {
						if (Thread.currentThread().isInterrupted())
							break;
						
						item = new ModelEventAndroid(c, parent);
						
						// status 2 marks a canceled event
						bAllowItem = (item.getAndroidStatus() != 2);
						
						if (bAllowItem && (Utils.privacyFilterActive() || !categoryFilter.isNoFilter())) {
							loadExtraFields(item, parent);
							bAllowItem = item.checkPrivacy(parent.mPrefs) &&
							  categoryFilter.check(item.getCategories());
						}
						
						if (bAllowItem) {
							bRetVal = true;
							break;
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		} catch (Exception ex) {
			Log.e("PI", "TableEventAndroid.hasEvents: " + ex.toString());
		}
		
		return bRetVal;
	}
	
	/**
	 * rowId is the negative model id. This returns null when the provider id was ever recorded in
	 * msJustDeletedIds (however long ago), when no row matches, or when the query throws;
	 * otherwise the model is returned with its extra fields loaded.
	 */
	public static ModelEvent get(long rowId, MainDbInterface parent) {
		ModelEventAndroid item = null;
		
		if (msJustDeletedIds == null || !msJustDeletedIds.containsKey(-rowId)) {
			try {
				Uri uri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/events");
				Cursor c = parent.mCtx.getContentResolver().query(
				  uri,
				  ALL_FIELDS,
				  (Utils.isFroyo() ? "" : "Events.") + KEY_ROWID + "=" + (-rowId),
				  null,
				  null);
				if (c != null) {
					if (!c.moveToFirst()) {
						c.close();
						return null;
					}
			
					item = new ModelEventAndroid(c, parent);
					c.close();
					
					loadExtraFields(item, parent);
				}
			} catch (Exception ex) {
				Log.e("PI", ex.toString());
				item = null;
			}
		}
		return item;
	}

	/**
	 * Moves a recurring event model to its instance whose start lies closest to now, searching 100
	 * days before and after; the model is left unchanged if no instance is found.
	 */
	public static void updateToMostRecent(ModelEvent itemToUpdate,
							       MainDbInterface parent) {
		try {
			long lNow = System.currentTimeMillis();
			Cursor c;
			Uri.Builder uriBuilder = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/instances/when").buildUpon();
			long lId = itemToUpdate.getId();
			long lMatchingBegin = Long.MIN_VALUE;
			long lMatchingEnd = Long.MIN_VALUE;
			long lMatchingDiff = Long.MAX_VALUE;
			
			// 100L forces long arithmetic: 100 * 24 * 60 * 60 * 1000 is 8,640,000,000 ms, past the
			// int range.
			ContentUris.appendId(uriBuilder, System.currentTimeMillis() - 100L * 24 * 60 * 60 * 1000);
			ContentUris.appendId(uriBuilder, System.currentTimeMillis() + 100L * 24 * 60 * 60 * 1000);
			
			c = parent.mCtx.getContentResolver().query(
			  uriBuilder.build(),
			  new String[] { KEY_INSTANCE_BEGIN, KEY_INSTANCE_END },
			  KEY_EVENT_ID + "=" + (-lId),
			  null,
			  "begin");
		
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						long lInstanceBegin = c.getLong(0);
						long lInstanceEnd = c.getLong(1);
						
						// Instances arrive sorted by begin and the test is strict, so on a tie the
						// earlier instance wins; with now at 10:00 and instances at 9:00 and
						// 12:00, 9:00 is kept.
						if (Math.abs(lNow - lInstanceBegin) < lMatchingDiff) {
							lMatchingBegin = lInstanceBegin;
							lMatchingEnd = lInstanceEnd;
							lMatchingDiff = Math.abs(lNow - lInstanceBegin);
						}
						
					} while (c.moveToNext());
				}
				c.close();
			}
			
			if (lMatchingBegin != Long.MIN_VALUE && lMatchingEnd != Long.MIN_VALUE) {
				itemToUpdate.clearCache();
				itemToUpdate.setRecurInstance(true);
				itemToUpdate.setDateStart(lMatchingBegin);
				itemToUpdate.setDateEnd(lMatchingEnd);
			}
		} catch (Exception ex) {
			Log.e("PI", ex.toString());
		}
	}
	
	/**
	 * Matches the extras row of this provider event whose sync_id equals the event's sync id or is
	 * null or empty; sqlEscapeString quotes the sync id for the SQL text.
	 */
	private static Cursor getExtrasCursor(MainDbInterface parent, ModelEventAndroid androidEvent) {
		return parent.mCtx.getContentResolver().query(
		  getExtraUri(),
		  ProviderEventExtra.EVENT_EXTRA_ALL_FIELDS,
		  "event_android_id" + "=" + (-androidEvent.getId()) +
		  " AND (" + "sync_id" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(androidEvent.getSyncId())) +
		  " OR length(ifnull(" + "sync_id" + ", \"\")) = 0)",
		  null,
		  null);
	}
	
	/**
	 * Only the first matching extras row is used; with no row the model's extra fields stay as
	 * they were.
	 */
	private static void loadExtraFields(ModelEventAndroid androidEvent,
								 MainDbInterface parent) {
		Cursor c = getExtrasCursor(parent, androidEvent);
		if (c != null) {
			if (c.moveToFirst())
				androidEvent.initWithExtraFields(c);
			c.close();
		}
	}
	
	/**
	 * With jobExtra true, only the extras row is written and the calendar provider, attendees and
	 * alarms are left alone. Any exception is logged and ends the commit at that step.
	 */
	public static void commit(ModelEvent model, MainDbInterface parent, boolean jobExtra /*if we're not diverting the data anywhere else besides our own extra tables*/) {
		try {
			ModelEventAndroid eventModel = (ModelEventAndroid)model;
			
			if (!jobExtra) {
				Uri uri;
				Cursor c;
				ContentResolver resolver = parent.mCtx.getContentResolver();
				
				if (model.isNew()) {
					uri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/events");
					
					ContentValues contentValues = eventModel.getContentValues();
					
					// When Utils.isIceCream() is false, the new event row gets the account name
					// and type copied from its calendar row.
					if (!Utils.isIceCream()) {
						String projection[] = { KEY_SYNC_ACCOUNT, KEY_SYNC_ACCOUNT_TYPE };
						String strSyncAccount = null;
						String strSyncAccountType = null;
						
						Uri calendarUri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/calendars/" + Math.abs(model.getCalendarId()));
						c = resolver.query(calendarUri, projection, null, null, null);
						if (c != null) {
							if (c.moveToFirst()) {
								strSyncAccount = c.getString(0);
								strSyncAccountType = c.getString(1);
								contentValues.put(KEY_SYNC_ACCOUNT, strSyncAccount);
								contentValues.put(KEY_SYNC_ACCOUNT_TYPE, strSyncAccountType);
							}
							c.close();
						}
					}
					
					// The provider returns the new row's URI, whose last path segment is the new
					// id.
					Uri result = resolver.insert(uri, contentValues);
					
	                String strPath = result.toString();
	                
	                // For ".../events/42" the text after the last '/' is "42", so the model id
	                // becomes -42.
	                if (strPath.lastIndexOf('/') != -1)
	                	strPath = strPath.substring(strPath.lastIndexOf('/') + 1, strPath.length());
					
					model.setId(-Utils.strToLong(strPath));
					
					setUID(strPath, resolver);
					setDTSTAMP(strPath, resolver);
					setExtended(strPath, resolver);
					
	                Uri calendarsUri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/calendars");
	                c = resolver.query(
	                  Uri.withAppendedPath(calendarsUri, "" + -eventModel.getCalendarId()),
	                  null,
					  null,
					  null,
					  null);//only have one row anyway, so no sort needed
						
					// The calendar row is read with all columns, and the account-type column is
					// looked up under either of its two names.
					if (c.moveToFirst()) {
						// on exchange calendars, make sure the calendar owner
						// is listed as an attendee
	                	int iType, iOwner;
	                	String strAccountType = null;
	                	String strOwner = null;
						boolean bFoundOwner;
	                	
	                	if ((iType = c.getColumnIndex("_sync_account_type")) != -1)
	                		strAccountType = c.getString(iType);
      					else if ((iType = c.getColumnIndex("account_type")) != -1)
      						strAccountType = c.getString(iType);
							
						if ((iOwner = c.getColumnIndex("ownerAccount")) != -1)
							strOwner = c.getString(iOwner);
						
						// Only for an owner holding an '@' on an account type containing
						// "exchange": if no attendee has that email, the owner is inserted first
						// as an accepted, required organizer.
						if (!TextUtils.isEmpty(strOwner) && strOwner.indexOf('@') != -1 &&
						  !TextUtils.isEmpty(strAccountType) &&
						  strAccountType.toLowerCase().contains("exchange")) {
							bFoundOwner = false;
							for (ModelAttendee curAttendee : eventModel.getAttendeeList()) {
								if (strOwner.equals(curAttendee.getEmail())) {
									bFoundOwner = true;
									break;
								}
							}
							
							if (!bFoundOwner) {
								ModelAttendee ownerAttendee = new ModelAttendee();
								ownerAttendee.setEmail(strOwner);
								ownerAttendee.setRelationship(ModelAttendee.RELATIONSHIP_ORGANIZER);
								ownerAttendee.setStatus(ModelAttendee.STATUS_ACCEPTED);
								ownerAttendee.setType(ModelAttendee.TYPE_REQUIRED);
		
								eventModel.getAttendeeList().add(0,
								  ownerAttendee);
							}
						}
					}
					c.close();

					// Both availability updates run after the insert, keyed by the new row id;
					// all-day events get availability 1 and availabilityStatus 0, others 0 and 2.
					// Errors are swallowed so the rest of the commit still runs.
					try {
						// set exchange busy availability and status
		                ContentValues values = new ContentValues();
		                values.put("availability", eventModel.getAllDay() ? 1 : 0);
		                resolver.update(uri.buildUpon().appendPath("" + -eventModel.getId()).build(),
		                  values,
		                  null,
		                  null);

		                values = new ContentValues();
		                values.put("availabilityStatus", eventModel.getAllDay() ? 0 : 2);
		                resolver.update(uri.buildUpon().appendPath("" + -eventModel.getId()).build(),
		                  values,
		                  null,
		                  null);
	                } catch (Exception ex) {
	                	// failures here are ignored
	                }
	                
					// The new row's id is removed from the deleted map so get() and listings do
					// not hide it.
					msJustDeletedIds.remove(Long.valueOf(-model.getId()));
				}
				else {
					// Existing events are updated in place by provider id with the model's full
					// content values.
					uri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/events/" +
					  (-model.getId()));
					
					ContentValues contentValues = eventModel.getContentValues();
					
					resolver.update(uri, contentValues, null, null);
					setDTSTAMP("" + -model.getId(), resolver);
				}
				
				// Attendees are saved after the insert or update, so an owner added above is
				// stored too.
				eventModel.saveAttendees(parent.mCtx);
				
				if (eventModel.getPattern(parent) != null)
					eventModel.getPattern(parent).invalidateCache();
				
				// Alarms are keyed by the provider row id, not the negative model id.
				TableAlarmAndroid.setAlarmList(-model.getId(),
	    		  parent,
	    		  model.getAlarmList());
			}
			
			// The extras row is updated if one matches the event (by the same sync-id rule as
			// loading) and inserted otherwise; the update selection uses only event_android_id.
			Cursor c = getExtrasCursor(parent, eventModel);
			boolean bUpdatingRecord = false;
			
			if (c != null) {
				if (c.moveToFirst())
					bUpdatingRecord = true;
				c.close();
			}
			
			if (bUpdatingRecord)
				parent.mCtx.getContentResolver().update(
				  getExtraUri(),
				  eventModel.getExtraFieldContentValues(false),
				  "event_android_id" + "=" + (-eventModel.getId()),
				  null);
			else
				parent.mCtx.getContentResolver().insert(
				  getExtraUri(),
				  eventModel.getExtraFieldContentValues(true));
			
		} catch(Exception ex) {
			Log.e("PI", ex.toString());
		}
	}
	
	public static void setUID(String strId, ContentResolver oResolver) {
	}
	
	public static void setDTSTAMP(String strId, ContentResolver oResolver) {
	}
	
	public static void setExtended(String strId, ContentResolver oResolver) {
	}
	
	/**
	 * Cancels one instance of a recurring event by inserting a new event row that points at the
	 * series through its sync id and the instance start. Status 2 makes getSortedList and
	 * hasEvents drop it. A failing insert throws to the caller, since nothing here catches it.
	 */
	public static void createException(ModelEventAndroid instance, MainDbInterface parent) {
		ContentResolver resolver = parent.mCtx.getContentResolver();
		Uri uri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/events");
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_SUBJECT, instance.getSubject());
		contentValues.put(KEY_TIMEZONE, instance.getTimezone());
		contentValues.put(KEY_ALL_DAY, instance.getAllDay() ? 1 : 0);
		contentValues.put(KEY_CALENDAR_ID, -instance.getCalendarId());
		contentValues.put(KEY_DATE_START, instance.mDateStart);
		contentValues.put(KEY_DATE_END, instance.mDateEnd);
		contentValues.put(KEY_ORIGINAL_EVENT,
		  instance.getSyncId());
		// to specify which instance you are modifying with the exception,
		// we set the original instance time to the old time
		contentValues.put(KEY_ORIGINAL_INSTANCE_TIME, instance.mDateStart);
		if (Utils.isIceCream())
		  contentValues.put(KEY_ORIGINAL_ALL_DAY, instance.getAllDay() ? 1 : 0);
		// status 2 marks the instance as canceled
		contentValues.put(KEY_ANDROID_STATUS,
		  2);
	
		// The inserted row's id is taken from the last segment of the returned URI, as in
		// commit().
		Uri result = resolver.insert(uri, contentValues);
		
        String strPath = result.toString();
        
        if (strPath.lastIndexOf('/') != -1)
        	strPath = strPath.substring(strPath.lastIndexOf('/') + 1, strPath.length());
		
		setUID(strPath, resolver);
		setDTSTAMP(strPath, resolver);
		setExtended(strPath, resolver);
	}
	
	/**
	 * Deletes the provider event and all its extras rows, then records the delete time. Any
	 * exception is logged, and in that case the id is not recorded.
	 */
	public static void delete(long rowId, MainDbInterface parent) {
		try {
			Uri uri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/events/" +
			  (-rowId));
			parent.mCtx.getContentResolver().delete(uri, null, null);
				  
			parent.mCtx.getContentResolver().delete(
			  getExtraUri(),
			  "event_android_id" + "=" + (-rowId),
			  null);
			
			// Recording the provider id hides it from listings for DELETE_CACHE_INTERVAL and from
			// get() until commit() removes it.
			msJustDeletedIds.put(-rowId, System.currentTimeMillis());

		} catch (Exception ex) {
			Log.e("PI", "TableEventAndroid.delete: " + ex.toString());
		}
	}
}
