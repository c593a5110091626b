/*
 * Wraps the tasks content provider. It builds SQL selections against the task, clear and alarm
 * URIs, turns cursor rows into ModelTask objects, and filters and orders them using preferences
 * read from mPrefs. Most queries skip templates, which are rows with a non-empty template_name.
 * Writes and deletes go through the content resolver and, unless told otherwise, start a task sync
 * for non-template items. Counter fields and per-id tables act as a cache: the update...Counts
 * methods fill them and the getters only read them, so an update call must come first.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivityUtils;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.BaseMainViewTask;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderTask;

public class TableTask extends BaseTable {
	public final static String KEY_VIRTUAL_DATE = "virtual_date"; 
	public final static String KEY_VIRTUAL_NEXT_ACTION = "virtual_next_action";
	public final static String KEY_VIRTUAL_COMPLETED = "virtual_completed"; 
	public final static String KEY_VIRTUAL_UNDATED = "virtual_undated"; 
	public final static String KEY_VIRTUAL_OVERDUE = "virtual_overdue";
	/**
	 * Lifetime in milliseconds of the just-completed marker, since getJustCompletedTask compares
	 * it with a System.currentTimeMillis difference.
	 */
	public final static long   LAST_COMPLETED_PERSISTS = 3000;
	
	/**
	 * Static, so one marker is shared by every TableTask instance; 0 means no task is marked.
	 */
	static long msJustCompletedTask;
	static long msJustCompletedLastChange;
	/**
	 * Records the task id together with the time it was set, which starts the
	 * LAST_COMPLETED_PERSISTS window.
	 */
	public static void setJustCompletedTask(long id) {
		msJustCompletedTask = id;
		msJustCompletedLastChange = System.currentTimeMillis();
	}
	/**
	 * Returns the marked id only while it is fresh. For example, a task set at t=10000 is still
	 * returned at t=12500, but at t=13001 the field is reset to 0 and stays 0 until the next set
	 * call.
	 */
	public static long getJustCompletedTask() {
		if (System.currentTimeMillis() - msJustCompletedLastChange > LAST_COMPLETED_PERSISTS) {
			msJustCompletedTask = 0;
		}
		return msJustCompletedTask;
	}

	public TableTask(MainDbInterface parent) {
		super(parent);
	}	
	
	///////////////////////////////////////////////////////////////////////////
	// Table wrapper 	
	///////////////////////////////////////////////////////////////////////////
	Uri getUri() {
	    return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/tasks");
	}
	/**
	 * Static twin of getUri for the static helpers that work on a ContentProvider and have no
	 * instance to call getUri on.
	 */
	static Uri getTaskUri() {
	    return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/tasks");
	}
	static Uri getAlarmUri() {
		return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/task_alarms");
	}
	/**
	 * Deletes for clearAll go through this separate path rather than the per-row task URI.
	 */
	Uri getClearUri() {
	    return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/taskClear");
	}
	
	/**
	 * Convenience overload that always applies the visible-calendar restriction.
	 */
	public Cursor getList(String[] projection, 
			              String strWhere, 
			              String[] whereArgs) {
		return getList(projection, strWhere, whereArgs, true);
	}
	/**
	 * When useFilter is set, the caller's clause is wrapped in parentheses and ANDed with the
	 * visibility subquery. For example, "progress < 100" becomes "(progress < 100) AND calendar_id
	 * IN (...)", while a null or empty clause becomes the subquery alone. The parentheses keep an
	 * OR in the caller's clause from escaping the restriction.
	 */
	public Cursor getList(String[] projection, 
            			  String strWhere, 
            			  String[] whereArgs, 
            			  boolean useFilter) {

		// Restrict to tasks of visible calendars
		if (useFilter) {
			if (strWhere == null) { strWhere = ""; }
			if (strWhere.length() != 0) {
				strWhere = "(" + strWhere + ") AND ";
			}
			strWhere += "calendar_id IN (SELECT calendar_id FROM calendar WHERE visible = 1)";
		}

		// Query
		return mParent.mCtx.getContentResolver().query(getUri(), projection, strWhere, whereArgs, null);
	}

	///////////////////////////////////////////////////////////////////////////
	// Sort list
	///////////////////////////////////////////////////////////////////////////
	public void sortList(Vector<ModelTask> vItems, boolean useHideFuture) {
		// Filter items by hide future
		if (useHideFuture) {
			// A non-positive or unparsable setting turns the hide-future step off entirely.
			long hideFuture = Utils.strToLong(mPrefs.getString("TaskHideFuture"));
			if (hideFuture > 0) {
				boolean useDue = mPrefs.getBoolean("TaskHideFutureDue");
				long now = Utils.getToday();
				
				// Walks backwards so that removing an element does not shift the items still to be
				// visited.
				for (int i = vItems.size() - 1; i >= 0; i--) {
					ModelTask item = vItems.elementAt(i);
					long date = item.getDateStart();
					// Falls back to the due date only when there is no start date and the
					// TaskHideFutureDue preference allows it; undated tasks are never removed.
					if (date == 0 && useDue) { date = item.getDateEnd(); }
					if (date != 0) {
						date = Utils.truncateDate(date);
						// A task is dropped only when its truncated date lies more than hideFuture
						// past today; dates in the past give a negative difference and are kept.
						if (date - now > hideFuture) {
							vItems.remove(i);
						}
					}
				}		
			}
		}
		
		// Sort items now
		String sSortSettings = mPrefs.getString("TaskSortOrder_1");
		// The sort keys are parsed once, outside the comparator, so each comparison only walks the
		// parsed vector.
		final Vector<AppPreferences.SortOrderInfo> vSortOrder = AppPreferences.SortOrderInfo.stringToVector(sSortSettings);
		
		Utils.insertionSort(vItems, new Comparator<ModelTask>(){
			// Compares on each configured key in order, and the first key that gives a non-zero
			// result decides. Unknown field names give 0 and fall through to the next key; if
			// every key ties, 0 is returned.
			public int compare(ModelTask object1, ModelTask object2) {
				int retVal = 0;
				for (Enumeration<AppPreferences.SortOrderInfo> e = vSortOrder.elements(); e.hasMoreElements();) {
					AppPreferences.SortOrderInfo info = e.nextElement();
					retVal = 0;
					
					if (info.mFieldName.equals("subject")) {
						retVal = object1.getSubject().compareTo(object2.getSubject());
					}
					else if (info.mFieldName.equals("starred")) {
						// In ascending order, unstarred tasks come before starred ones; a
						// descending key reverses this.
						if (object1.getStarred() == object2.getStarred()) {
							retVal = 0;
						} else if (object1.getStarred()) {
							retVal = 1;
						} else {
							retVal = -1;
						}
					}
					else if (info.mFieldName.equals(TableTask.KEY_VIRTUAL_DATE)) {
						long date1 = object1.getDate();
						long date2 = object2.getDate();
						// Untimed tasks are passed through truncateDate first, so their
						// time-of-day part does not affect the comparison.
						if (!object1.getDateTime()) { date1 = Utils.truncateDate(date1); }
						if (!object2.getDateTime()) { date2 = Utils.truncateDate(date2); }
						if (date1 > date2) {
							retVal = 1;
						}
						else if (date1 < date2) {
							retVal = -1;
						}
					}
					else if (info.mFieldName.equals("importance")) {
						int importance1 = object1.getImportance();
						int importance2 = object2.getImportance();
						if (importance1 < importance2) {
							retVal = -1;
						} else if (importance1 > importance2) {
							retVal = 1;
						}
					}
					else if (info.mFieldName.equals(TableTask.KEY_VIRTUAL_COMPLETED)) {
						// Only progress exactly 100 counts as completed, so completed tasks sort
						// after open ones when the key is ascending.
						boolean isCompleted1 = object1.getProgress() == 100;
						boolean isCompleted2 = object2.getProgress() == 100;
						if (isCompleted1 == isCompleted2) {
							retVal = 0;
						} else if (object1.getProgress() == 100) {
							retVal = 1;
						} else {
							retVal = -1;
						}
					}
					else if (info.mFieldName.equals(TableTask.KEY_VIRTUAL_UNDATED)) {
						// A date of 0 means undated, and such tasks sort after dated ones when the
						// key is ascending.
						boolean isUndated1 = object1.getDate() == 0;
						boolean isUndated2 = object2.getDate() == 0;
						if (isUndated1 == isUndated2) {
							retVal = 0;
						} else if (object1.getDate() == 0) {
							retVal = 1;
						} else {
							retVal = -1;
						}
					}
					else if (info.mFieldName.equals(TableTask.KEY_VIRTUAL_OVERDUE)) {
						boolean isOverdue1 = object1.isOverdue();
						boolean isOverdue2 = object2.isOverdue();
						if (isOverdue1 == isOverdue2) {
							retVal = 0;
						} else if (object1.isOverdue()) {
							retVal = 1;
						} else {
							retVal = -1;
						}
					}
					else if (info.mFieldName.equals(TableTask.KEY_VIRTUAL_NEXT_ACTION)) {
						boolean isNextAction1 = object1.isNextAction();
						boolean isNextAction2 = object2.isNextAction();
						if (isNextAction1 == isNextAction2) {
							retVal = 0;
						} else if (object1.isNextAction()) {
							retVal = 1;
						} else {
							retVal = -1;
						}
					}
			    	
					// Flips the sign for a descending key before the break test, so the direction
					// applies to whichever key decides.
					if (!info.mAsc)
	                {
	                    retVal = -retVal;
	                }
					if (retVal != 0) {
						break;
					}
				}
				return retVal;
			}
		});
	}
	
	///////////////////////////////////////////////////////////////////////////
	// CRUD methods 	
	///////////////////////////////////////////////////////////////////////////
	public void getFiltered(String topKey, 
			                long date, 
			                BaseMainView.CategoryFilterInfo categoryFilter, 
			                Vector<BaseModel> vItems,
							String overdueTaskSetting, 
							String undatedTaskSetting) {
		// Reads the overdue and undated modes as integer preference values, using the given key
		// names, and forwards them.
		getFiltered(topKey, date, categoryFilter, vItems, 
				    Utils.strToInt(mPrefs.getString(overdueTaskSetting)), 
				    Utils.strToInt(mPrefs.getString(undatedTaskSetting)));
	}
	/**
	 * Collects the tasks for one calendar day and merges them into vItems, which may already hold
	 * other models.
	 */
	public void getFiltered(String topKey, 
							long date, 
							BaseMainView.CategoryFilterInfo categoryFilter, 
							Vector<BaseModel> vItems,
							int overdueTasks, 
							int undatedTasks) {
		// Calculate dates
		long lDateFrom = Utils.truncateDate(date);
		// The end of the window is the start of the next day, so "< lDateTo" covers the whole
		// requested day.
		long lDateTo = Utils.addDays(lDateFrom, 1);
		
		// Build where statement for the query 
		String filter = "ifnull(date_start, 0) < " + lDateTo + " OR ifnull(date_end, 0) < " + lDateTo;
		
		// Run query
		Cursor cursor = getList(ProviderTask.ALL_FIELDS, filter, null);
		
		// Build the filter info
		BaseMainViewTask.StatusFilterInfo statusFilter = new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_CALENDAR, 0, date);

		// Create items array
		Vector<ModelTask> vTaskItems = new Vector<ModelTask>();

		if (cursor != null) {
			// Build task items
			if (cursor.moveToFirst()) {		
				int[] colIndexes = ModelTask.getColumnIndexes(cursor);
				do {
					// An interrupted thread stops reading rows early; the rows read so far are
					// still sorted and merged.
					if (Thread.currentThread().isInterrupted()) { break; }
					ModelTask item = new ModelTask(cursor, colIndexes);
						
					// Add task to the filtered list if it meets criteria
		            if (item.checkPrivacy(mPrefs)) {
		                if (!item.isTemplate()) {
		                    if (item.checkWithFilter(mPrefs, statusFilter, overdueTasks, undatedTasks)) {
		                        if (categoryFilter.check(item.getCategories())) {
		                        	vTaskItems.add(item);
								}
							}
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();				
		}
		
		// Sort items
		sortList(vTaskItems, false);
		
		// Add to the main list
		boolean top = mPrefs.getString(topKey).equals("1");		
		// With the top setting, tasks are inserted at a rising index, so they keep their sorted
		// order ahead of the existing items. For example, [A,B] plus tasks [t1,t2] gives
		// [t1,t2,A,B]; otherwise the result is [A,B,t1,t2].
		int i = 0;
		for (Enumeration<ModelTask> e = vTaskItems.elements(); e.hasMoreElements();) {
			if (top) {
				vItems.insertElementAt(e.nextElement(), i++);
			}
			else {
				vItems.add(e.nextElement());
			}
		}		
	}
	
	/**
	 * hideHidden decides whether tasks of hidden calendars are excluded. The result is sorted with
	 * the hide-future rule applied.
	 */
	public Vector<ModelTask> getAll(boolean hideHidden) {
		// Run query
		Cursor cursor = getList(ProviderTask.ALL_FIELDS, "length(ifnull(template_name, \"\")) = 0", null, hideHidden);
		
		// Create items array
		Vector<ModelTask> vTaskItems = new Vector<ModelTask>();

		if (cursor != null) {
			// Build task items
			if (cursor.moveToFirst()) {
				int[] colIndexes = ModelTask.getColumnIndexes(cursor);				
				do {
					if (Thread.currentThread().isInterrupted()) { break; }
					ModelTask item = new ModelTask(cursor, colIndexes);
					vTaskItems.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();				
		}
		
		// Sort items
		sortList(vTaskItems, true);
		
		return vTaskItems;			
	}

	/**
	 * Templates are read regardless of calendar visibility and are returned in cursor order,
	 * without sorting.
	 */
	public Vector<ModelTask> getTemplates() {
		// Run query
		Cursor cursor = getList(ProviderTask.ALL_FIELDS, "length(ifnull(template_name, \"\")) > 0", null, false);
		
		// Create items array
		Vector<ModelTask> vTemplates = new Vector<ModelTask>();

		if (cursor != null) {
			// Build template items
			if (cursor.moveToFirst()) {		
				int[] colIndexes = ModelTask.getColumnIndexes(cursor);				
				do {
					if (Thread.currentThread().isInterrupted()) { break; }
					ModelTask item = new ModelTask(cursor, colIndexes);
					vTemplates.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();				
		}

		return vTemplates;			
	}

	/**
	 * Direct children only, with no calendar-visibility, template or interrupt checks.
	 */
	public Vector<ModelTask> getChildren(long parentID) {
		// Run query
		Vector<ModelTask> vChildren = new Vector<ModelTask>(); 
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderTask.ALL_FIELDS, "parent_id=" + parentID, null, null);
		if (cursor != null) {
			// Build task items
			if (cursor.moveToFirst()) {
				int[] colIndexes = ModelTask.getColumnIndexes(cursor);				
				do {
					ModelTask item = new ModelTask(cursor, colIndexes);
					vChildren.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();				
		}
		return vChildren;
	}
	
	/**
	 * Returns true if any task in vModels has at least one child. Models that are not ModelTask
	 * are skipped, and ids are joined into an IN list, e.g. ids 3 and 7 give "parent_id in (3,7)".
	 * With no task ids, no query is run and false is returned.
	 */
	public boolean hasChildren(Vector<BaseModel> vModels) {
	    // Load all task ids into a comma separated list
	    StringBuffer buf = new StringBuffer();
	    for (Enumeration<BaseModel> e = vModels.elements(); e.hasMoreElements();) {
	        BaseModel model = e.nextElement();
	        if (model instanceof ModelTask) {
	            if (buf.length() > 0) { buf.append(","); }
	            buf.append(model.getId());
	        }
	    }

	    // Run query
	    boolean hasChildren = false;
	    if (buf.length() != 0) {
	        Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderTask.ALL_FIELDS, "parent_id in (" + buf.toString() + ")", null, null);
	        if (cursor != null) {
	            // Only whether a first row exists matters; the row contents are ignored.
	            hasChildren = cursor.moveToFirst();
	            cursor.close();
	        }
	    }
	    return hasChildren;
	}
	public boolean hasChildren(long parentID) {
		// Run query
		boolean hasChildren = false;
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderTask.ALL_FIELDS, "parent_id=" + parentID, null, null);
		if (cursor != null) {
			hasChildren = cursor.moveToFirst();
			cursor.close();
		}
		return hasChildren;
	}

	/**
	 * Id 0 is treated as "no task" and returns null without querying; an id with no matching row
	 * also yields null.
	 */
	public ModelTask get(long lRowId) {
		ModelTask item = null;
		if (lRowId != 0) {
			Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderTask.ALL_FIELDS, "task_id=" + lRowId, null, null);		
			item = get(cursor);
		}
		return item;
	}
	/**
	 * Takes ownership of the cursor: it reads only the first row and closes the cursor on both the
	 * empty and the found path.
	 */
	public static ModelTask get(Cursor cursor) {
	    ModelTask item = null;
		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			} else {
				item = new ModelTask(cursor);
				cursor.close();
			}
		}
		return item;
	}

	public Vector<ModelTask> getModifiedSince(long modifiedSince) {
		return getModifiedSince(modifiedSince, 0);
	}
	/**
	 * modified is compared with >=, so items changed exactly at modifiedSince are included.
	 * calendarID 0 means all calendars.
	 */
	public Vector<ModelTask> getModifiedSince(long modifiedSince, long calendarID) {
		// Run query
		Vector<ModelTask> vItems = new Vector<ModelTask>();
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderTask.ALL_FIELDS,
				          "length(ifnull(template_name, \"\")) = 0 AND modified>=" + modifiedSince +
				          (calendarID == 0 ? "" : " AND calendar_id = " + calendarID), null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int[] colIndexes = ModelTask.getColumnIndexes(cursor);				
				do {
					ModelTask item = new ModelTask(cursor, colIndexes);
					// Templates are already excluded by the SQL; isTemplate repeats the check on
					// the built model.
					if (!item.isTemplate()) {
						vItems.add(item);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return vItems;
	}
	
	public void buildExternalIndex(String uidLabel, Hashtable<String, ModelTask> tblItems) {
		buildExternalIndex(uidLabel, 0, tblItems);
	}
	/**
	 * Fills the caller's table keyed by each task's external UID for uidLabel. Tasks with an empty
	 * UID are skipped, a later row with the same UID replaces an earlier one, and existing entries
	 * with other keys are left in place.
	 */
	public void buildExternalIndex(String uidLabel, long calendarID, Hashtable<String, ModelTask> tblItems) {
		// Run query
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderTask.ALL_FIELDS, 
				        "length(ifnull(template_name, \"\")) = 0" +
				        (calendarID == 0 ? "" : " AND calendar_id = " + calendarID), null, null);		
		if (cursor != null) {
			if (cursor.moveToFirst()) {		
				int[] colIndexes = ModelTask.getColumnIndexes(cursor);				
				do {
					ModelTask item = new ModelTask(cursor, colIndexes);
					String uid = item.getExternalUID(uidLabel);
					if (uid.length() > 0) {
						tblItems.put(uid, item);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Commits and always requests a sync for non-template tasks.
	 */
	public void commit(ModelTask item) {
	    commit(item, true);
	}
	public void commit(ModelTask item, boolean notify) {
		try {
			// A new item is inserted, and its id is taken from the text after the last '/' of the
			// returned URI, e.g. ".../tasks/42" gives 42. An existing item is updated through its
			// id-specific URI.
			if (item.isNew()) {
				Uri uri = mParent.mCtx.getContentResolver().insert(getUri(), item.getContentValues(false));
				
				String strId = uri.toString();
				if (strId.lastIndexOf('/') != -1) {
					strId = strId.substring(strId.lastIndexOf('/') + 1, strId.length());
				}
				item.setId(Utils.strToLong(strId));
			} 
			else {
				mParent.mCtx.getContentResolver().update(getUri().buildUpon().appendPath("" + item.getId()).build(), item.getContentValues(false), null, null);
			}
			
		    if (notify && !item.isTemplate()) {
                MainActivityUtils.syncTasks(mParent.mCtx, false);
            }
		}
		catch (Exception e) {
			Utils.logException(e);
		}
	}

    /**
     * The where clause is passed as raw SQL with no selection arguments; callers must build it
     * fully.
     */
    public void update(String where, ContentValues values) {
        mParent.mCtx.getContentResolver().update(getUri(), values, where, null);
    }
	/**
	 * Same as update, but calls the given ContentProvider directly instead of going through a
	 * content resolver.
	 */
	public static void update(ContentProvider provider, String where, ContentValues values) {
        provider.update(getTaskUri(), values, where, null);
    }

	public void delete(long lRowId) {
		delete(lRowId, 0, true);
	}
	/**
	 * Deletes a task and, when lRemoteId is non-zero, records that id on the matching deleted-item
	 * entry.
	 */
	public void delete(long lRowId, long lRemoteId, boolean notify) {
		delete(lRowId, lRemoteId, notify, true);
	}
    public void delete(long lRowId, long lRemoteId, boolean notify, boolean useContentProvider) {
        try {
            // The task is loaded first; a missing id makes the call do nothing, with no delete and
            // no sync. The loaded item is also needed after the row is gone, for its external UID
            // and template flag.
            ModelTask item = get(lRowId);
            if (item != null) {
                mParent.mCtx.getContentResolver().delete(Uri.withAppendedPath(getUri(), "" + lRowId), null, null);
                if (lRemoteId != 0) {
                    // The deleted-item entry is found by task type and the task's external UID,
                    // then its id is replaced with lRemoteId.
                    ModelDeleted model = mParent.mTblDeleted.getByItemTypeId(ModelDeleted.TYPE_TASK, item.getExternalUID());
                    if (model != null) {
                        mParent.mTblDeleted.updateId(model, lRemoteId);
                    }
                }
                if (notify && !item.isTemplate()) {
                    MainActivityUtils.syncTasks(mParent.mCtx, false);
                }
            }
        }
        catch (Exception e) {
            Utils.logException(e);
        }
    }	
        
	public void clearAll(boolean clearTemplates) {
		clearAll(0, clearTemplates);
	}
	/**
	 * A non-zero calendarID removes only that calendar's non-template tasks and ignores
	 * clearTemplates. calendarID 0 removes every task, or every non-template task when
	 * clearTemplates is false.
	 */
	public void clearAll(long calendarID, boolean clearTemplates) {
		// Delete all tasks for the specified calendar id
		try {	
			if (calendarID != 0) {
				mParent.mCtx.getContentResolver().delete(getClearUri(), "length(ifnull(template_name, \"\")) = 0 AND calendar_id = " + calendarID, null);
			}
			else {
				if (clearTemplates) {
					mParent.mCtx.getContentResolver().delete(getClearUri(), null, null);
				}
				else {
					mParent.mCtx.getContentResolver().delete(getClearUri(), "length(ifnull(template_name, \"\")) = 0", null);
				}
			}
		}
		catch (Exception e) {
			Utils.logException(e);
		}
	}

	public void deleteCompleted(int iDaysAfter) {
		// Calculate the cutoff date
		try {
			Vector<Long> vTasksToDelete = new Vector<Long>();
			// The cast makes the multiplication long. iDaysAfter * lMsPerDay is then computed in
			// long, so e.g. 30 days gives 2,592,000,000 ms without int overflow.
			long lMsPerDay = (long)24 * 60 * 60 * 1000;
			// Tasks completed at or before this moment are removed; for iDaysAfter 0 that is every
			// completed task.
			long lCutoff = System.currentTimeMillis() - (iDaysAfter * lMsPerDay);
			
			Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), 
					new String[] { "task_id", "date_completed" }, 
					"date_completed > 0 AND date_completed<=" + lCutoff +
                    " AND length(ifnull(template_name, \"\")) = 0", null, null);
					        
			// Ids are gathered and the cursor closed before any delete, so rows are never removed
			// while the query cursor is still being read.
			if (cursor.moveToFirst()) {
				do {
					vTasksToDelete.add(cursor.getLong(0));		            
		        } while (cursor.moveToNext());
			}
			cursor.close();
		    
	        for (int i = 0; i < vTasksToDelete.size(); i++) {
	            long lTaskID = vTasksToDelete.elementAt(i);
	            // Each task is deleted separately with notify true, so each non-template deletion
	            // requests its own sync. An exception stops the remaining deletions.
	            delete(lTaskID, 0, true, false);
	        }
		}
		catch (Exception e) {
			Utils.logException(e);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Counts (smart todo)
	///////////////////////////////////////////////////////////////////////////
	int mCountInbox;
	int mCountStarred;
	int mCountAll;
	int mCountInProgress;
	int mCountOverdue;
	int mCountDueTodayTomorrow;
	int mCountUndated;
	int mCountCompleted;
	int mCountCompletedToday;
	
	/**
	 * These map a project id, context id or gtd_status value to the number of open tasks. They are
	 * rebuilt by the matching update method, and id 0 collects tasks without a value.
	 */
	Hashtable<Long, Integer> mTblProjectCount = new Hashtable<Long, Integer>(); 
	Hashtable<Long, Integer> mTblContextCount = new Hashtable<Long, Integer>(); 
	Hashtable<Long, Integer> mTblActionCount = new Hashtable<Long, Integer>(); 
	
	public int getCountInbox(){ 
		return mCountInbox;
	}
	public int getCountStarred(){ 
		return mCountStarred;
	}
	public int getCountAll(){
		return mCountAll;
	}	
	public int getCountInProgress(){ 
		return mCountInProgress;
	}
	public int getCountOverdue(){ 
		return mCountOverdue;
	}
	public int getCountDueTodayTomorrow(){ 
		return mCountDueTodayTomorrow;
	}
	public int getCountUndated(){
		return mCountUndated;
	}
	public int getCountCompleted(){ 
		return mCountCompleted;
	}
	public int getCountCompletedToday() {
		return mCountCompletedToday;
	}

	/**
	 * All counters are reset first, then one pass over non-template tasks with a non-zero
	 * calendar_id refills them.
	 */
	public void updateGtdCounts() {
		// Reset counts
		mCountInbox = 0; 
		mCountStarred = 0; 
		mCountAll = 0; 
		mCountInProgress = 0; 
		mCountOverdue = 0; 
		mCountDueTodayTomorrow = 0;
		mCountUndated = 0; 
		mCountCompleted = 0;
		mCountCompletedToday = 0;

		// Run query
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderTask.ALL_FIELDS, 
				        "length(ifnull(template_name, \"\")) = 0 AND calendar_id != 0", null, null);
		// Filters are built only when there is at least one row, since they are unused otherwise.
		if (cursor.moveToFirst()) {
			// Create filters
			BaseMainViewTask.StatusFilterInfo filterInbox = new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_INBOX, 0, 0);
			BaseMainViewTask.StatusFilterInfo filterStarred = new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_STARRED, 0, 0);
			BaseMainViewTask.StatusFilterInfo filterInProgress = new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_IN_PROGRESS, 0, 0);
			BaseMainViewTask.StatusFilterInfo filterOverdue = new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_OVERDUE, 0, 0);
			BaseMainViewTask.StatusFilterInfo filterDueTodayTomorrow = new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_DUE_TODAY_TOMORROW, 0, 0);
			BaseMainViewTask.StatusFilterInfo filterUndated = new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_UNDATED, 0, 0);
			
			// Build task items
			int[] colIndexes = ModelTask.getColumnIndexes(cursor);
			do  {
				ModelTask item = new ModelTask(cursor, colIndexes);

				// Add task to the counts
				if (!item.isTemplate()) {
    				// Each open task adds to mCountAll and to every filter it matches, so one task
    				// can raise several counters at once.
    				if (item.getProgress() != 100) {
    					mCountAll++;
    					if (item.checkWithFilter(mPrefs, filterInbox)) { mCountInbox++; }
    					if (item.checkWithFilter(mPrefs, filterStarred)) { mCountStarred++; }
    					if (item.checkWithFilter(mPrefs, filterInProgress)) { mCountInProgress++; }
    					if (item.checkWithFilter(mPrefs, filterOverdue)) { mCountOverdue++; }
    					if (item.checkWithFilter(mPrefs, filterDueTodayTomorrow)) { mCountDueTodayTomorrow++; }
    					if (item.checkWithFilter(mPrefs, filterUndated)) { mCountUndated++; }
    				}
    				else {
    					mCountCompleted++;
    					// A completed task counts as completed today when its truncated completion
    					// date equals Utils.getToday().
    					if (Utils.truncateDate(item.getDateCompleted()) == Utils.getToday()) { mCountCompletedToday++; }
    				}
				}
			} while (cursor.moveToNext());
		}
		cursor.close();				
	}
	
	public boolean isTemplatesPresent() {
		boolean retVal = false;
		// Asks the provider for COUNT(*) rather than rows, so only one integer is read.
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), new String[] { "COUNT(*)" }, "length(ifnull(template_name, \"\")) > 0", null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					retVal = true;
				}
			}
			cursor.close();		
		}

		return retVal;
	}

	/**
	 * Counts non-template tasks in all calendars, without the visibility filter.
	 */
	public int getSize() {
		int retVal = 0;
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), new String[] { "COUNT(*)" }, "length(ifnull(template_name, \"\")) = 0", null, null);
		if (cursor.moveToFirst()) {
			retVal = cursor.getInt(0);
		}
		cursor.close();		
		return retVal;
	}
	
	public void updateProjectCounts() {
		mTblProjectCount.clear();
		// Open tasks only: non-template, progress below 100 and status other than 1. Each returned
		// row adds one to its project id.
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), new String[] { "project_id" },
				"length(ifnull(template_name, \"\")) = 0 and progress < 100 and status != 1", null, null);
		if (cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(0);
				if (mTblProjectCount.containsKey(id)) {
					mTblProjectCount.put(id, mTblProjectCount.get(id) + 1);
				}
				else {
					mTblProjectCount.put(id, 1);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	/**
	 * Same counting rule as updateProjectCounts, keyed by context_id.
	 */
	public void updateContextCounts() {
		mTblContextCount.clear();
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), new String[] { "context_id" },
				"length(ifnull(template_name, \"\")) = 0 and progress < 100 and status != 1", null, null);
		if (cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(0);
				if (mTblContextCount.containsKey(id)) {
					mTblContextCount.put(id, mTblContextCount.get(id) + 1);
				}
				else {
					mTblContextCount.put(id, 1);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	/**
	 * Same counting rule, keyed by the gtd_status value.
	 */
	public void updateActionCounts() {
		mTblActionCount.clear();
		Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), new String[] { "gtd_status" },
				"length(ifnull(template_name, \"\")) = 0 and progress < 100 and status != 1", null, null);
		if (cursor.moveToFirst()) {
			do {
				long id = cursor.getLong(0);
				if (mTblActionCount.containsKey(id)) {
					mTblActionCount.put(id, mTblActionCount.get(id) + 1);
				}
				else {
					mTblActionCount.put(id, 1);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	/**
	 * metaID -1 asks for the total over all non-zero project ids. For example, {0:4, 5:2, 9:3}
	 * gives 5, and any id not in the table gives 0.
	 */
	public int getCountProject(long metaID) {
		if (metaID == -1) {
			int count = 0;
			for (Enumeration<Long> e = mTblProjectCount.keys(); e.hasMoreElements();) {
				long key = e.nextElement();
				if (key != 0) {
					count += mTblProjectCount.get(key);
				}
			}
			return count;
		}
		return (!mTblProjectCount.containsKey(metaID)) ? 0 : mTblProjectCount.get(metaID);
	}
	/**
	 * metaID -1 sums all non-zero context ids, as in getCountProject.
	 */
	public int getCountContext(long metaID) {
		if (metaID == -1) {
			int count = 0;
			for (Enumeration<Long> e = mTblContextCount.keys(); e.hasMoreElements();) {
				long key = e.nextElement();
				if (key != 0) {
					count += mTblContextCount.get(key);
				}
			}
			return count;
		}
		return (!mTblContextCount.containsKey(metaID)) ? 0 : mTblContextCount.get(metaID);
	}
	/**
	 * There is no -1 aggregate here; an absent status gives 0.
	 */
	public int getCountAction(long metaID) {
		return (!mTblActionCount.containsKey(metaID)) ? 0 : mTblActionCount.get(metaID);
	}

	/**
	 * Replaces the task's alarms: every existing alarm row for the task is deleted first. A new
	 * undismissed row is inserted only if alarmTime is not in the past and the task is not
	 * complete, so passing 0 just clears the alarms.
	 */
	public void updateAlarm(ModelTask task, long alarmTime) {
        try {
            mParent.mCtx.getContentResolver().delete(getAlarmUri(), "task_id = " + task.getId(), null);
            if (alarmTime >= System.currentTimeMillis() &&
                task.getProgress() != 100) {
                ContentValues values = new ContentValues();
                values.put("task_id", task.getId());
                values.put("date_alarm", alarmTime);
                values.put("dismissed", 0);
                mParent.mCtx.getContentResolver().insert(getAlarmUri(), values);
            }
        }
        catch (Exception e) {
            Utils.logException(e);
        }
    }
    /**
     * Same replace-then-insert rule as the instance version, applied directly to the given
     * ContentProvider.
     */
    public static void updateAlarm(ContentProvider provider, ModelTask task, long alarmTime) {
        try {
            provider.delete(getAlarmUri(), "task_id = " + task.getId(), null);
            if (alarmTime >= System.currentTimeMillis() &&
                task.getProgress() != 100) {
                ContentValues values = new ContentValues();
                values.put("task_id", task.getId());
                values.put("date_alarm", alarmTime);
                values.put("dismissed", 0);
                provider.insert(getAlarmUri(), values);
            }
        }
        catch (Exception e) {
            Utils.logException(e);
        }
    }
}
