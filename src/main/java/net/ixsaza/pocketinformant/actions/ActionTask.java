/*
 * Changes task fields for one task or for a selection of tasks. Project, context and parent
 * changes open a selector activity with a request code and a comma-separated cookie of task ids.
 * The matching post method receives the result extras, parses the cookie back into ids and commits
 * each task whose value changed. Importance and action use a single-choice dialog whose callback
 * reads the chosen index from the CookieRunnable cookie. Completion toggles a task between done
 * and not done, moves recurring tasks to their next date, and broadcasts an update after a delay.
 */
package net.ixsaza.pocketinformant.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.LookupSelectorActivity;
import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.TaskParentSelectorActivity;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableTask;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.BaseProvider;

public class ActionTask {
	
	static public void setParent(Context ctx, final MainDbInterface db, final ModelTask model) {
		// The task id as text goes out both as excludeTaskId and as the cookie. The cookie comes
		// back in the result extras that postSetParent reads, and request code 203 marks this
		// selection.
		String cookie = "" + model.getId();
		
		Intent i = new Intent(ctx, TaskParentSelectorActivity.class);
		i.putExtra("rowId", model.getParentId());
		i.putExtra("excludeTaskId", cookie);
		i.putExtra("cookie", cookie);
		((Activity)ctx).startActivityForResult(i, 203);
	}

	static public void setParent(final MainDbInterface db, final Vector<BaseModel> tasks) {
		// The merged parent starts at -2, meaning no task has been seen yet, and becomes -1 once
		// two tasks disagree. For parents 5, 5, 7 it goes -2, 5, 5, -1; ids of later tasks are
		// still appended to the cookie.
		long parentId = -2;
		StringBuffer cookie = new StringBuffer();

		Enumeration<BaseModel> e = tasks.elements();
		while (e.hasMoreElements()) {
			BaseModel model = e.nextElement();
			if (model instanceof ModelTask == false) continue;

			// A comma goes only between ids, giving a cookie such as "3,8,12".
			if (cookie.length() != 0) cookie.append(",");
			cookie.append(model.getId());
			
			if (parentId == -2) parentId = ((ModelTask)model).getParentId();
			else if (parentId == -1) continue;
			else if (((ModelTask)model).getParentId() != parentId) parentId = -1;
		}
		
		Intent i = new Intent(db.mCtx, TaskParentSelectorActivity.class);
		// The selector receives the shared parent, -1 for a mixed selection, or -2 when the vector
		// held no ModelTask.
		i.putExtra("rowId", parentId);
		i.putExtra("excludeTaskId", cookie.toString());
		i.putExtra("cookie", cookie.toString());
		((Activity)db.mCtx).startActivityForResult(i, 203);
	}	
	
	/**
	 * Writes whatever rowId the selector returned to every task named in the cookie; unlike
	 * postSetProject, no rowId value is skipped.
	 */
	static public void postSetParent(final MainDbInterface db, final Bundle extras) {
		String cookie = extras.getString("cookie");
		long parentId = extras.getLong("rowId");
		
		String vCookie[] = cookie.split(",");
		// Splitting an empty cookie yields one empty element, so this check keeps an empty id from
		// being looked up.
		if (TextUtils.isEmpty(cookie) == false) {
			for (String element : vCookie) {
				long id = Utils.strToLong(element);
				
				ModelTask task = db.mTblTask.get(id);
				// Ids that no longer resolve to a task are skipped.
				if (task == null) continue;
				
				// Only tasks whose value actually changes are marked modified and committed, so an
				// unchanged selection causes no writes.
				if (parentId != task.getParentId()) {
					task.setParentId(parentId);
					task.modify();
					db.mTblTask.commit(task);
				}
			} // foreach changed key
		}
	}	

	/**
	 * Opens the lookup selector with TYPE_PROJECT and request code 200; setContext uses
	 * TYPE_CONTEXT and code 201 for contexts.
	 */
	static public void setProject(Context ctx, final MainDbInterface db, final ModelTask model) {
		String cookie = "" + model.getId();
		
		Intent i = new Intent(ctx, LookupSelectorActivity.class);
		// The current project id preselects the entry in the selector.
		i.putExtra("rowId", model.getProjectID());
		i.putExtra("type", ModelLookup.TYPE_PROJECT);
		i.putExtra("cookie", cookie);
		((Activity)ctx).startActivityForResult(i, 200);
	}
	
	/**
	 * Merges project ids with the same -2/-1 rule as setParent, then opens the project selector
	 * with request code 200.
	 */
	static public void setProject(final MainDbInterface db, final Vector<BaseModel> tasks) {
		long lookupId = -2;
		StringBuffer cookie = new StringBuffer();

		Enumeration<BaseModel> e = tasks.elements();
		while (e.hasMoreElements()) {
			BaseModel model = e.nextElement();
			if (model instanceof ModelTask == false) continue;

			if (cookie.length() != 0) cookie.append(",");
			cookie.append(model.getId());
			
			if (lookupId == -2) lookupId = ((ModelTask)model).getProjectID();
			else if (lookupId == -1) continue; 
			else if (((ModelTask)model).getProjectID() != lookupId) lookupId = -1;
		}
		
		Intent i = new Intent(db.mCtx, LookupSelectorActivity.class);
		i.putExtra("rowId", lookupId);
		i.putExtra("type", ModelLookup.TYPE_PROJECT);
		i.putExtra("cookie", cookie.toString());
		((Activity)db.mCtx).startActivityForResult(i, 200);
	}
	
	static public void postSetProject(final MainDbInterface db, final Bundle extras) {
		String cookie = extras.getString("cookie");
		long projectId = extras.getLong("rowId");
		// A returned -1, the same value used for a mixed selection, leaves every task unchanged.
		if (projectId == -1) return;
		
		String vCookie[] = cookie.split(",");
		if (TextUtils.isEmpty(cookie) == false) {
			for (String element : vCookie) {
				long id = Utils.strToLong(element);
				
				ModelTask task = db.mTblTask.get(id);
				if (task == null) continue;
				
				if (projectId != task.getProjectID()) {
					task.setProjectID(projectId);
					task.modify();
					db.mTblTask.commit(task);
				}
			}
		}
	}

	static public void setContext(Context ctx, final MainDbInterface db, final ModelTask model) {
		String cookie = "" + model.getId();
		
		Intent i = new Intent(ctx, LookupSelectorActivity.class);
		// The current context id preselects the entry in the selector.
		i.putExtra("rowId", model.getContextID());
		i.putExtra("type", ModelLookup.TYPE_CONTEXT);
		i.putExtra("cookie", cookie);
		((Activity)ctx).startActivityForResult(i, 201);
	}

	/**
	 * Merges context ids with the same -2/-1 rule, then opens the context selector with request
	 * code 201.
	 */
	static public void setContext(final MainDbInterface db, final Vector<BaseModel> tasks) {
		long lookupId = -2;
		StringBuffer cookie = new StringBuffer();

		Enumeration<BaseModel> e = tasks.elements();
		while (e.hasMoreElements()) {
			BaseModel model = e.nextElement();
			if (model instanceof ModelTask == false) continue;

			if (cookie.length() != 0) cookie.append(",");
			cookie.append(model.getId());
			
			if (lookupId == -2) lookupId = ((ModelTask)model).getContextID();
			else if (lookupId == -1) continue; 
			else if (((ModelTask)model).getContextID() != lookupId) lookupId = -1;
		}
		
		Intent i = new Intent(db.mCtx, LookupSelectorActivity.class);
		i.putExtra("rowId", lookupId);
		i.putExtra("type", ModelLookup.TYPE_CONTEXT);
		i.putExtra("cookie", cookie.toString());
		((Activity)db.mCtx).startActivityForResult(i, 201);
	}
	
	static public void postSetContext(final MainDbInterface db, final Bundle extras) {
		String cookie = extras.getString("cookie");
		long contextId = extras.getLong("rowId");
		// A returned -1 leaves every task unchanged, as in postSetProject.
		if (contextId == -1) return;
		
		String vCookie[] = cookie.split(",");
		if (TextUtils.isEmpty(cookie) == false) {
			for (String element : vCookie) {
				long id = Utils.strToLong(element);
				
				ModelTask task = db.mTblTask.get(id);
				if (task == null) continue;
				
				if (contextId != task.getContextID()) {
					task.setContextID(contextId);
					task.modify();
					db.mTblTask.commit(task);
				}
			}
		}
	}
	
	/**
	 * Builds one label per entry of LABELS_IMPORTANCE, each drawn at a scaled 24 by 24 size. The
	 * selection argument picks which entry starts checked.
	 */
	static private void setImportanceInternal(Context ctx, int selection, final Utils.CookieRunnable runOnSelection) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.title_importance_selector);
    	final AppPreferences prefs = new AppPreferences(ctx, false);
    	CharSequence[] names = new CharSequence[ModelTask.LABELS_IMPORTANCE.length];
    	for (int i = 0; i < ModelTask.LABELS_IMPORTANCE.length; i++)
    		names[i] = ModelTask.getImportanceCharSequence(prefs, i, Utils.scale(24.0F), Utils.scale(24.0F));
    	builder.setSingleChoiceItems(names, selection, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	//
		    	// Pass the selection to the callback and run it
		    	//
		    	runOnSelection.setCookie(which);
		    	runOnSelection.run();
		    	dialog.dismiss();
		    }
    	});
    	builder.show();
	}
	
	static public void setImportance(Context ctx, final MainDbInterface db, final ModelTask model) {
    	// Preselects the task's importance, and commits only when the chosen index differs from
    	// it.
    	setImportanceInternal(ctx, model.getImportance(), new Utils.CookieRunnable(){
    		public void run() {
    	    	int which = (Integer) getCookie();
    	    	if (which != model.getImportance()) {
    	    		model.setImportance( which );
    	    		model.modify();
    	    		db.mTblTask.commit(model);
    	    	}
    		}
    	});
	}
	
	static public void setImportance(final MainDbInterface db, final Vector<BaseModel> tasks) {
		// Uses the same merge as the selectors: -2 while no task has been seen, -1 once
		// importances differ. The result is passed as the dialog's preselection.
		int importance = -2;

		Enumeration<BaseModel> e = tasks.elements();
		while (e.hasMoreElements()) {
			BaseModel model = e.nextElement();
			if (model instanceof ModelTask == false) continue;
			
			if (importance == -2) importance = ((ModelTask)model).getImportance();
			else if (importance == -1) continue; 
			else if (((ModelTask)model).getImportance() != importance) importance = -1;
		}
    	setImportanceInternal(db.mCtx, importance, new Utils.CookieRunnable(){
    		public void run() {
    	    	int which = (Integer) getCookie();
    	    	
        		// The vector is walked again when the user clicks, so its contents at that moment
        		// are what gets updated. Each task whose importance differs is committed
        		// separately.
        		Enumeration<BaseModel> e = tasks.elements();
        		while (e.hasMoreElements()) {
        			BaseModel model = e.nextElement();
        			if (model instanceof ModelTask == false) continue;
        			
        			if (which != ((ModelTask)model).getImportance()) {
        				((ModelTask)model).setImportance( which );
        				((ModelTask)model).modify();
        				db.mTblTask.commit((ModelTask)model);
        			}
        		}
    		}
    	});
	}
	
	/**
	 * Works like setImportanceInternal, but the labels come from LABELS_GTD_STATUS through
	 * getActionCharSequence.
	 */
	static private void setActionInternal(Context ctx, int selection, final Utils.CookieRunnable runOnSelection) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.title_action_selector);
    	CharSequence[] names = new CharSequence[ModelTask.LABELS_GTD_STATUS.length];
    	for (int i = 0; i < ModelTask.LABELS_GTD_STATUS.length; i++)
    		names[i] = ModelTask.getActionCharSequence(ctx, i);
    	builder.setSingleChoiceItems(names, selection, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	//
		    	// Pass the selection to the callback and run it
		    	//
		    	runOnSelection.setCookie(which);
		    	runOnSelection.run();
		    	dialog.dismiss();
		    }
    	});
    	builder.show();
	}
	
	static public void setAction(Context ctx, final MainDbInterface db, final ModelTask model) {
    	// Preselects the task's GTD status, and commits only when the chosen index differs from
    	// it.
    	setActionInternal(ctx, model.getGtdStatus(), new Utils.CookieRunnable(){
    		public void run() {
    	    	int which = (Integer) getCookie();
    	    	if (which != model.getGtdStatus()) {
    	    		model.setGtdStatus( which );
    	    		model.modify();
    	    		db.mTblTask.commit(model);
    	    	}
    		}
    	});
		
	}
	
	static public void setAction(final MainDbInterface db, final Vector<BaseModel> tasks) {
		// Merges GTD status across the selection with the same -2/-1 rule before the dialog opens.
		int action = -2;

		Enumeration<BaseModel> e = tasks.elements();
		while (e.hasMoreElements()) {
			BaseModel model = e.nextElement();
			if (model instanceof ModelTask == false) continue;
			
			if (action == -2) action = ((ModelTask)model).getGtdStatus();
			else if (action == -1) continue; 
			else if (((ModelTask)model).getGtdStatus() != action) action = -1;
		}
		
    	setActionInternal(db.mCtx, action, new Utils.CookieRunnable(){
    		public void run() {
    	    	int which = (Integer) getCookie();
    	    	
        		// Applies the chosen status to every ModelTask in the vector whose status differs.
        		Enumeration<BaseModel> e = tasks.elements();
        		while (e.hasMoreElements()) {
        			BaseModel model = e.nextElement();
        			if (model instanceof ModelTask == false) continue;
        			
        			if (which != ((ModelTask)model).getGtdStatus()) {
        				((ModelTask)model).setGtdStatus( which );
        				((ModelTask)model).modify();
        				db.mTblTask.commit((ModelTask)model);
        			}
        		}
    		}
    	});		
		
		
		
	}
	
	/**
	 * Toggles completion, treating progress 100 as completed and any other value as incomplete.
	 * bSetFields decides whether a completion timestamp is written.
	 */
	static public void completeTask(final Context ctx, final MainDbInterface db, final ModelTask task, boolean bSetFields) {
		AppPreferences prefs = new AppPreferences(ctx, false);
		
		int iProgress = task.getProgress();
		if (iProgress == 100) {
			//
			// Mark task incomplete
			// 
			task.setProgress(0);
			// Reopening a task resets its progress and clears its completion date.
			task.setDateCompleted(0);
		} else {
			//
			// Completing task
			//
			TableTask.setJustCompletedTask(task.getId());
	
			// Completed tasks are kept unless the TaskAutoDeleteCompleted preference equals the
			// on-completion auto-delete value.
			boolean bLeaveCompleted = (prefs.getString("TaskAutoDeleteCompleted").equals(AppPreferences.TASK_AUTO_DELETE_COMPLETED_ON_COMPLETION) == false);
			
			// Create shadow task copy for long term record if auto-delete is turned off
			ModelTask taskCopy = null;
			
			boolean bProcessed = false; 
	
			// Generate next recurring instance if this task was a repeating task
			ModelRecur recur = task.getPattern(db);
			
			long lNow = System.currentTimeMillis();
			if (recur != null) {
				// The pattern is checked against the task before the next date is computed.
				recur.verifyIntegrity( task );
				long lBaseDate = task.getDate();
				// The next occurrence is counted from the due date by default, from the start date
				// when recurDetails is RECUR_START and a start exists, and from today when
				// recurDetails is RECUR_COMPLETED or no base date is set.
				if (task.getRecurDetails() == ModelTask.RECUR_START && task.getDateStart() != 0 )
					lBaseDate = task.getDateStart();
	
				if (task.getRecurDetails() == ModelTask.RECUR_COMPLETED)
					lBaseDate = Utils.getToday();
				
				if (lBaseDate == 0)
					lBaseDate = Utils.getToday();
					
				// A next date of 0 means the pattern yields no further occurrence. bProcessed then
				// stays false, and the task is completed like a non-repeating one.
				long lNewDate = recur.getNextDate(lBaseDate);
				
				if (lNewDate != 0) {
					if (bLeaveCompleted == true) {
						taskCopy = new ModelTask();
						taskCopy.makeCopy(task); 
						
						// Clearing the id and external UID keeps the copy from carrying the
						// original task's identity. The copy records the completed occurrence,
						// while the original moves on.
						taskCopy.setId(0);
						taskCopy.setExternalUID("");
						taskCopy.setProgress(100);
						
						// Record time completed if separate copies will be maintained
						if (bSetFields == true) {
							taskCopy.setDateCompleted(lNow); // MUST SET AFTER makeCopy
						}
						
						// Mark task completed to be put in db later as done
						taskCopy.modify(); 
					}
	
					// The original task moves to the next occurrence and is then reset to not
					// completed.
					task.updateRecurringDate(lNewDate);
					bProcessed = true;
					
					// Clear task's completion fields as it isn't completed
					task.setProgress(0); // MUST SET BEFORE setDateCompleted
					task.setDateCompleted(0);				
				}
			}
	
			if (bProcessed == false) {
				// Process as nonrepeating task
				if (bLeaveCompleted == false) {
					// Completed tasks are auto-deleted
					ActionModel.deleteItem(ctx, db, task, false);
					// Returning here skips the commit and the delayed broadcast below.
					return;
				}
				
				// A non-repeating task that is kept gets progress 100, and a completion time only
				// when bSetFields is true.
				task.setProgress(100);
				if (bSetFields == true)
					task.setDateCompleted(lNow);
			} else {
				// Put copy of repeating task that was just completed in database if required
				if (bLeaveCompleted == true) {
					db.mTblTask.commit(taskCopy, false);
					// After the copy is committed, its id becomes the just-completed task, so the
					// delayed broadcast names the copy rather than the rescheduled task.
					TableTask.setJustCompletedTask(taskCopy.getId());
				}
			}
		} // task was incomplete and was toggled to completed
	
		// This commit covers every path that did not return early, including reopening a task.
		task.modify();
		db.mTblTask.commit(task);
		
		// Broadcast a delayed update for the last completed task
		final long lastId = TableTask.getJustCompletedTask();
		Thread t = new Thread() {
			public void run () {
				// A background thread waits three seconds before broadcasting, and an interrupted
				// sleep still goes on to the broadcast.
				try { sleep(3000); } catch (Exception e) { /* Don't care */ }
				// The action string is the provider authority followed by ".tasks.ACTION_UPDATE",
				// sent with the id as a CHANGE_EDITED change for TableTask.
				BaseProvider.broadcastIntent(ctx
										, DatabaseProvider.AUTHORITY+"."+"tasks"+".ACTION_UPDATE"
										, ""+lastId
										, BaseProvider.CHANGE_EDITED
										, lastId
										, "TableTask");					
			}
		};
		t.start();
	}

	static public void completeTasks(MainDbInterface db, Vector<BaseModel> tasks, boolean complete) {
		for(BaseModel m : tasks) {
			if (m instanceof ModelTask == false) continue;
			ModelTask task = (ModelTask) m;
			// completeTask toggles, so tasks already in the requested state are skipped. Without
			// this, passing complete=true would reopen tasks that are already done.
			if (task.isCompleted() == complete) continue;
			// Each call starts its own delayed broadcast thread.
			ActionTask.completeTask(db.mCtx, db, task, true);
		}
	}

	static public void clearDate(MainDbInterface db, final ModelTask task) {
		// Clearing the date zeroes both the start and end dates, then commits.
		task.setDateStart(0);
		task.setDateEnd(0);
		task.modify();
		db.mTblTask.commit(task);
	}
	
	static public void clearDate(MainDbInterface db, final Vector<BaseModel> tasks) {
		Enumeration<BaseModel> e = tasks.elements();
		while (e.hasMoreElements()) {
			BaseModel model = e.nextElement();
			if (model instanceof ModelTask == false) continue;
			
			// Each ModelTask in the selection is cleared and committed on its own.
			ActionTask.clearDate(db, (ModelTask)model);
		}
	}

	static public void newTask(Context ctx, MainDbInterface db) {
		// A date of 0 creates the task without moving it to any date.
		ActionTask.newTask(ctx, db, 0); 
	}

	static public void newTask(Context ctx, MainDbInterface db, long date) {
		ModelTask task = new ModelTask();
		if (date != 0)
			task.moveToDate(date, true);
		// When opened from MainActivity, its current view adjusts the new task before the editor
		// opens.
		if (ctx instanceof MainActivity)
			((MainActivity)ctx).getView().adjustNewItem(task);
		ActionModel.editItem(ctx, db, task);
	}

	static public void deleteCompletedTasks(final Context ctx, final MainDbInterface db) {
	    AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
	    
	    alert.setTitle(R.string.dialog_delete_completed_tasks);
	    alert.setMessage(R.string.dialog_delete_completed_confirmation);
	    // The cancel button has no listener, so it only closes the dialog.
	    alert.setNeutralButton(R.string.button_cancel, null);
	    
	    // Set an OK button handler that deletes completed tasks in the background.
	    alert.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	Thread thread = new Thread() {
					public void run() {
						// Completed tasks are deleted on a separate thread, so the UI thread is
						// not blocked after the user confirms.
						db.mTblTask.deleteCompleted(0);
						return;
					}
				};
				thread.start();	        	
	        }
	    });
	    alert.show();
	}
}
