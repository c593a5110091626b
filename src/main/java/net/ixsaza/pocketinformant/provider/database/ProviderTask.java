package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.database.TableTask;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;

/**
 * Provider for the task table; insert and update are overridden so that every write also refreshes
 * the alarm of each affected task.
 */
public class ProviderTask extends BaseProvider {
	public static final String TAG = "TableTask";

	// *** TABLE AND COLUMN NAMES ***

	/** the table for this provider **/
	public static final String DATABASE_TABLE = "task";

	/** the type for the provider **/
	public static final String DATA_TYPE = "tasks";

	/** key to the id field **/
	public static final String KEY_ROWID = "task_id";

	/** key to the subject field **/
	public static final String KEY_SUBJECT = "subject";

	/** key to the date start field **/
	public static final String KEY_DATE_START = "date_start";

	/** key to the date end field **/
	public static final String KEY_DATE_END = "date_end";

	/** key to the starttime field **/
	public static final String KEY_DATE_START_TIME = "date_start_time";

	/** key to the endtime field **/
	public static final String KEY_DATE_END_TIME = "date_end_time";

	/** key to the alarmtime field **/
	public static final String KEY_DATE_ALARM = "date_alarm";

	/** key to the completed field **/
	public static final String KEY_DATE_COMPLETED = "date_completed";

	/** key to the status field **/
	public static final String KEY_STATUS = "status";

	/** key to the progress field **/
	public static final String KEY_PROGRESS = "progress";

	/** key to the importance field **/
	public static final String KEY_IMPORTANCE = "importance";

	/** key to the recur id field **/
	public static final String KEY_RECUR_ID = "recur_id";

	/** key to the recur details field **/
	public static final String KEY_RECUR_DETAILS = "recur_details";

	/** key to the categories field **/
	public static final String KEY_CATEGORIES = "categories";

	/** key to the note field **/
	public static final String KEY_NOTE = "note";

	/** key to the privacy field **/
	public static final String KEY_PRIVACY = "privacy";

	/** key to the external_uid field **/
	public static final String KEY_EXTERNAL_UID = "external_uid";

	/** key to the modified field **/
	public static final String KEY_MODIFIED = "modified";

	/** key to the project id field **/
	public static final String KEY_PROJECT_ID = "project_id";

	/** key to the context id field **/
	public static final String KEY_CONTEXT_ID = "context_id";

	/** key to the starred state field **/
	public static final String KEY_STARRED = "starred";

	/** key to the GTD status field **/
	public static final String KEY_GTD_STATUS = "gtd_status";

	/** key to the template name field **/
	public static final String KEY_TEMPLATE_NAME = "template_name";

	/** key to the icon field **/
	public static final String KEY_ICON = "icon";

	/** key to the color field **/
	public static final String KEY_COLOR = "color";

	/** key to the links field **/
	public static final String KEY_LINKS = "links";

	/** key to the calendar id field **/
	public static final String KEY_CALENDAR_ID = "calendar_id";

	/** key to the priority field **/
	public static final String KEY_PRIORITY = "priority";

	/** key to the parent id field **/
	public static final String KEY_PARENT_ID = "parent_id";

	/** array of fields **/
	public static final String[] ALL_FIELDS = { KEY_ROWID, KEY_SUBJECT,
			KEY_DATE_START, KEY_DATE_END, KEY_DATE_START_TIME,
			KEY_DATE_END_TIME, KEY_DATE_ALARM, KEY_DATE_COMPLETED, KEY_STATUS,
			KEY_PROGRESS, KEY_IMPORTANCE, KEY_RECUR_ID, KEY_RECUR_DETAILS,
			KEY_CATEGORIES, KEY_NOTE, KEY_PRIVACY, KEY_EXTERNAL_UID,
			KEY_MODIFIED, KEY_PROJECT_ID, KEY_CONTEXT_ID, KEY_STARRED,
			KEY_GTD_STATUS, KEY_TEMPLATE_NAME, KEY_ICON, KEY_COLOR,
			KEY_LINKS, KEY_PRIORITY, KEY_PARENT_ID, KEY_CALENDAR_ID };

	// *** CONSTRUCTOR ***

	/**
	 * Create a new ProviderTask object using the passed in parameters
	 * 
	 * @param parent
	 * @param db
	 */
	public ProviderTask(ContentProvider parent, MainDbDirect db) {
		// Passes true as the notify flag, as the event, event extra, calendar, category and lookup
		// providers also do, so deletes and bulk inserts broadcast. insert and update below
		// broadcast on their own.
		super(parent, db, true);
	}

	@Override
	public String getDataType() {
		return DATA_TYPE;
	}

	@Override
	public String getTableName() {
		return DATABASE_TABLE;
	}

	@Override
	public String getTableTag() {
		return TAG;
	}

	@Override
	public String getIdColumnName() {
		return KEY_ROWID;
	}

	@Override
	public Cursor queryInfoForDeletion(Uri uri, String selection,
			String[] selectionArgs) {
		// Deletion info is limited to the row id, external uid and calendar id, with no sort
		// order.
		return query(uri, new String[] { getIdColumnName(), KEY_EXTERNAL_UID,
				KEY_CALENDAR_ID }, selection, selectionArgs, null);
	}

	@Override
	public int getDeletedModelType() {
		return ModelDeleted.TYPE_TASK;
	}
	
	@Override
	public long insert(ContentValues values) {
		long retVal = mDb.mDb.insert(DATABASE_TABLE, null, values);
		
		// The broadcast carries the new row id as a string, with type code 1 for an insert.
		broadcastIntent(DatabaseProvider.AUTHORITY + "." + DATA_TYPE
				+ ".ACTION_INSERT", "" + retVal, CHANGE_ADDED, retVal, TAG);
		
		// update any task alarms
		Cursor c = mDb.mDb.query(DATABASE_TABLE, ALL_FIELDS, KEY_ROWID + "=" + retVal, null, null, null, null);
		// Reads the stored row back instead of using values, so the alarm sees every column and
		// not only the supplied ones.
		ModelTask task = TableTask.get(c);
		// No task is found for a failed insert and nothing is done; templates never get an alarm.
		if (task != null && !task.isTemplate()) {
			TableTask.updateAlarm(mParent, task, task.getDateAlarm());
		}
		
		return retVal;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		// find all of the IDs to be modified
		Cursor ids = query(uri, new String[] { KEY_ROWID }, selection, selectionArgs, null);
		Vector<Long> vIds = new Vector<Long>();
		if (ids.moveToFirst()) {
			do {
				vIds.add(ids.getLong(0));
			} while (ids.moveToNext());
		}
		ids.close();
		
		// Folds the id from the uri into the selection, so an item uri updates only that row.
		String s = updateSelectionWithId(uri, selection, DATA_TYPE, KEY_ROWID);
		int retVal = mDb.mDb.update(DATABASE_TABLE, values, s,
				selectionArgs);
		
		// An mLastId of 0 sends a null id string; type code 2 marks an update.
		broadcastIntent(DatabaseProvider.AUTHORITY + "." + DATA_TYPE
				+ ".ACTION_UPDATE", mLastId == 0 ? null : "" + mLastId,
				CHANGE_EDITED, mLastId, TAG);
		
		// update any task alarms
		Enumeration<Long> e = vIds.elements();
		// Each row is read again after the update so its alarm uses the new values; a row that no
		// longer exists yields no task and is skipped.
		while (e.hasMoreElements()) {
			long id = e.nextElement();
			Cursor c = mDb.mDb.query(DATABASE_TABLE, ALL_FIELDS, KEY_ROWID + "=" + id, null, null, null, null);
			ModelTask task = TableTask.get(c);
			if (task != null && !task.isTemplate()) {
				TableTask.updateAlarm(mParent, task, task.getDateAlarm());
			}
		}
		
		return retVal;
	}
}
