/*
 * Static helpers that act on the app's data models from the UI: opening viewers or editors through
 * intents, copying, moving to another date, starring, saving as templates and deleting, each
 * choosing its branch by checking the model's concrete class. Recurring events share one pattern.
 * A single-choice dialog picks this instance, all, or this and future. A change to a single
 * instance of an internal event (type 0) is stored as an exception, with the pattern and the
 * original event committed again, while an Android event (type 1) goes through
 * TableEventAndroid.createException. Deletes send a "net.ixsaza.pocketinformant.updated" broadcast
 * so the main view refreshes. The static editSelection is shared between editItem's series dialog
 * and its edit runnable, so editItem must set it before that runnable runs. Viewers use request
 * codes 100, 300 and 350, and editors use 101, 301 and 351.
 */
package net.ixsaza.pocketinformant.actions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.database.TableEventAndroid;
import net.ixsaza.pocketinformant.editor.ContactEdit;
import net.ixsaza.pocketinformant.editor.EventEdit;
import net.ixsaza.pocketinformant.editor.TaskEdit;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelContactRaw;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelEventAndroid;
import net.ixsaza.pocketinformant.model.ModelException;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.database.BaseProvider;
import net.ixsaza.pocketinformant.viewer.ContactView;
import net.ixsaza.pocketinformant.viewer.EventView;
import net.ixsaza.pocketinformant.viewer.TaskView;

/*
 * Actions on tasks, events, contacts and other models:
 * open, edit, copy, move, star, save as template and delete.
 */

public class ActionModel
{
	
	/**
	 * Choice from the event-series edit dialog: 0 this instance, 1 all, 2 this and future. It stays
	 * -1 when no series prompt is shown, and editRunnable reads it when it runs.
	 */
	static int editSelection;
	
	/**
	 * Routes an activity result by its request code: 103 goes to the category helper, and 200, 201
	 * and 203 set a task's project, context and parent from the result extras. Returns true when
	 * the code was handled, so the caller can stop, and false for any other code. For the handled
	 * codes, data must be non-null because its extras are read.
	 */
	public static boolean processModelActions(int requestCode, final MainDbInterface db, Intent data)
	{
		switch (requestCode)
		{
			case 103:
				// Called when the category dialog is used from the details view  
				ActionCategory.postSetCategory(db,data.getExtras());
				return true;
				
			case 200:
			{
				ActionTask.postSetProject(db, data.getExtras());
				return true;
			}
				
			case 201:
			{
				ActionTask.postSetContext(db, data.getExtras());
				return true;
			}
				
			case 203:
			{
				ActionTask.postSetParent(db, data.getExtras());
				return true;
			}

		}
		
		return false;
	}
	
	/**
	 * Deletes with a confirmation or series prompt first.
	 */
	public static void deleteItem(Context ctx, MainDbInterface db, BaseModel model)
	{
		deleteItem(ctx, db, model, true);
	}
		
	/**
	 * Builds the listener that does the real deletion, then shows the series dialog for a saved
	 * recurring event, a plain confirmation, or nothing and deletes at once. The series dialog is
	 * shown even when askConfirmation is false; its title then names the event, so each event in a
	 * batch delete can be told apart.
	 */
	public static void deleteItem(final Context ctx, final MainDbInterface db, final BaseModel model, boolean askConfirmation)
	{
		// Choice from the event-series delete dialog, kept per call so that stacked dialogs of a
		// batch delete each act on their own choice. "All" is the default, so a non-recurring event
		// deletes its whole record without a series prompt.
		final int[] selection = { EventEdit.EVENT_EDIT_MODE_ALL };
		// The dialog argument is null when this is called directly without confirmation, so the
		// body never uses it.
		DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (model instanceof ModelContact)
				{
					// Contacts are removed by lookup key through TableContact, not through the db
					// tables.
					TableContact.delete(ctx, ((ModelContact) model).getLookupKey());

					// Force the main view to do a refresh
					
					Intent i = new Intent("net.ixsaza.pocketinformant.updated");
 					// Receivers get the table name, the CHANGE_DELETED kind and the row id of what
 					// changed.
 					i.putExtra("table", "TableContact");
					i.putExtra("change", BaseProvider.CHANGE_DELETED);
					i.putExtra("rowId", model.getId());
					ctx.sendBroadcast(i);
				}
				else if (model instanceof ModelContactRaw)
				{
					// A raw contact deletes the aggregated contact it belongs to. If no contact is
					// found, nothing is deleted, but the refresh broadcast is still sent with the
					// contact id.
					long contactId = ((ModelContactRaw) model).getContactId();
					ModelContact contact = TableContact.get(ctx, contactId);
					if (contact != null)
					{
						TableContact.delete(ctx, contact.getLookupKey());
					}
					
					// Force the main view to do a refresh
					Intent i = new Intent("net.ixsaza.pocketinformant.updated");
 					i.putExtra("table", "TableContact");
					i.putExtra("change", BaseProvider.CHANGE_DELETED);
					i.putExtra("rowId", contactId);
					ctx.sendBroadcast(i);
				}
				else if (model instanceof ModelTask)
					db.mTblTask.delete(model.getId());
				else if (model instanceof ModelCategory)
					db.mTblCategory.delete(model.getId());
				else if (model instanceof ModelLookup)
					db.mTblLookup.delete(model.getId());
				else if (model instanceof ModelCalendar)
					db.mTblCalendar.delete(model.getId());
				else if (model instanceof ModelEvent)
				{
					ModelEvent event = (ModelEvent) model;
					// The value is ALL unless the series dialog changed it, so a non-recurring
					// event always takes the whole-record branch.
					switch (selection[0])
					{
						case EventEdit.EVENT_EDIT_MODE_THIS:	// This event
							// Delete only this instance.
							if (event.getType() == 0)	// Internal event: add an exception to the pattern. Otherwise let the Android calendar create one.
							{
								// The instance's own start date keys the exception against the
								// original event and pattern id. After it is stored, the pattern's
								// cache is dropped and its modified time bumped. The original
								// event is also marked modified and committed, so the pattern, the
								// exception and the master record all persist.
								long originalDate = event.getDateStart();
								ModelRecur recur = event.getPattern(db);
								ModelEvent modelOriginal = event.getOriginal(db);
						        ModelException exception = new ModelException(modelOriginal, event.getRecurId(), originalDate, true);
						        db.mTblException.commit(exception);				
						        recur.invalidateCache();
						        recur.setModified(System.currentTimeMillis());
						        db.mTblRecur.commit(recur);
								modelOriginal.modify();
								db.mTblEvent.commit(modelOriginal);
							}
							else
								TableEventAndroid.createException((ModelEventAndroid) event, db);
							break;
						
						case EventEdit.EVENT_EDIT_MODE_ALL:	// All events
							// This works for both recurring and non recurring events.
							db.mTblEvent.delete(model.getId(), event.getType());
							break;
							
						case EventEdit.EVENT_EDIT_MODE_FUTURE:	// Future events
							// End the series on the day before this instance.
							{
								ModelEvent modelOriginal = event.getOriginal(db);
								ModelRecur recur = modelOriginal.getPattern(db);
								// Ends the pattern the day before this instance. For example, an
								// instance starting on the 10th sets the end to the 9th, so this
								// and every later occurrence disappear while earlier ones stay.
								recur.setPatternDateEnd(Utils.addDays(event.getDateStart(), -1));
						        recur.invalidateCache();
						        recur.setModified(System.currentTimeMillis());
						        // An internal pattern is committed on its own. An Android pattern
						        // is placed on the original event, which is committed below in
						        // both cases.
						        if (event.getType() == 0)
						        	db.mTblRecur.commit(recur);
						        else
						        	((ModelEventAndroid)modelOriginal).setPattern(recur);
								modelOriginal.modify();
								db.mTblEvent.commit(modelOriginal);
							}
							break;									
					}
					
					// Force the main view to do a refresh
					Intent i = new Intent("net.ixsaza.pocketinformant.updated");
 					// The broadcast carries the id of the event model that was passed in, which
 					// may be an instance.
 					i.putExtra("table", "TableEvent");
					i.putExtra("change", BaseProvider.CHANGE_DELETED);
					i.putExtra("rowId", model.getId());
					ctx.sendBroadcast(i);
				}
			}
		};
		
        // Set when the series dialog takes over; the deletion then waits for its Delete button.
        boolean alertDisplayed = false;
        
        // Templates and unsaved events skip the series prompt even when they recur.
        if (model instanceof ModelEvent && ((ModelEvent) model).isRecurring() && !model.isNew() && !((ModelEvent) model).isTemplate())
        {
        	AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        	boolean thisEnabled = true;         	
			if (((ModelEvent) model).getType() == 1)
			{
				// A single instance of an Android event needs a sync id
				String syncId = ((ModelEventAndroid)model).getSyncId();
				// Without a sync id, the "this instance" item stays in the list but cannot be
				// chosen.
				thisEnabled =  (syncId != null && syncId.length() != 0);
			}
			// Preselects "this instance" when allowed, otherwise "this and future".
			selection[0] = thisEnabled ? EventEdit.EVENT_EDIT_MODE_THIS : EventEdit.EVENT_EDIT_MODE_FUTURE;
			alertDisplayed = true;
			final boolean thisEnabledFinal = thisEnabled;
        	// A confirming delete uses a generic title. A batch delete (askConfirmation false)
        	// shows the event's subject so the user knows which series is asked about.
        	if (askConfirmation)
        		alert.setTitle(net.ixsaza.pocketinformant.R.string.dialog_delete_event_series);
        	else
        		alert.setTitle(((ModelEvent) model).getDisplaySubject(ctx,db)+": " + ctx.getString(net.ixsaza.pocketinformant.R.string.dialog_delete_event_series_short));
        	String choice_items[] =
        		{  ctx.getString(thisEnabled ? R.string.label_event_edit_this : R.string.label_event_edit_this_disabled)
        		 , ctx.getString(R.string.label_event_edit_all)
        		 , ctx.getString(R.string.label_event_edit_future)
				};
        	// The clicked index is stored directly as the mode, so the item order must match the
        	// EventEdit mode constants.
        	alert.setSingleChoiceItems(
				  choice_items
				, selection[0]
				, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// A click on the disabled item leaves selection unchanged and re-checks
						// "Future" in the list.
						if (which == 0 && !thisEnabledFinal)	// This event is disabled
						{
							if (dialog instanceof AlertDialog)
							{
								// Reset selection to "Future" and display it
						        AlertDialog alertDlg = (AlertDialog) dialog;
						        ListView lv = alertDlg.getListView();
						        if (lv != null)
						        	lv.setItemChecked(2, true);
							}
						}
						else
							selection[0] = which;
					}
				}
			);
       	    // A null listener only dismisses, so Cancel deletes nothing.
       	    alert.setNeutralButton(net.ixsaza.pocketinformant.R.string.button_cancel, null);
        	// Delete runs the listener with whatever selection holds at that moment.
        	alert.setPositiveButton(net.ixsaza.pocketinformant.R.string.button_delete, deleteListener);
            alert.show();
        }
        
        // Non-series models and non-recurring events come here.
        if (!alertDisplayed)
        {
			if (askConfirmation)
			{
            	AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        		// A titleId left at 0 means no dialog and no delete. For example, a ModelLookup
        		// whose type is neither context nor project is silently ignored when confirmation
        		// is asked.
        		int titleId = 0, messageId = R.string.dialog_delete_confirmation;
        		if (model instanceof ModelTask)
        			titleId = R.string.dialog_delete_task;
        		else if (model instanceof ModelEvent)
        			titleId = R.string.dialog_delete_event;
        		else if (model instanceof ModelContact || model instanceof ModelContactRaw)
        			titleId = R.string.dialog_delete_contact;
        		else if (model instanceof ModelCategory)
        			titleId = R.string.dialog_delete_category;
        		else if (model instanceof ModelLookup)
        		{
        			int type = ((ModelLookup)model).getType();
        			if (type == ModelLookup.TYPE_CONTEXT)
        				titleId = R.string.dialog_delete_context;
        			else if (type == ModelLookup.TYPE_PROJECT)
        				titleId = R.string.dialog_delete_folder;
        		}
        		else if (model instanceof ModelCalendar)
        		{
        			AppPreferences prefs = new AppPreferences(ctx,false);
        			// Negative calendar ids are treated as Android calendars, as in editItem's
        			// default-calendar check. Only an OK message is shown, and the method returns
        			// before any delete.
        			if (model.getId() < 0)
        			{
        				alert.setMessage(R.string.dialog_cannot_delete_android_calendar);
                    	alert.setPositiveButton(net.ixsaza.pocketinformant.R.string.button_ok, null);
                        alert.show();
    					return;
        			}
        			// Don't allow the user to delete the default calendars
        			if (model.getId() == prefs.getLong("CalendarDefaultEvent") ||
        				model.getId() == prefs.getLong("CalendarDefaultTask"))
        			{
                		// The default event and default task calendars are refused the same way.
                		alert.setMessage(R.string.dialog_cannot_delete_default_calendar);
                    	alert.setPositiveButton(net.ixsaza.pocketinformant.R.string.button_ok, null);
                        alert.show();
    					return;
        			}
        			titleId = R.string.dialog_delete_calendar;
        			// Calendars get their own message instead of the generic confirmation.
        			messageId = R.string.dialog_delete_calendar_message;
        		}
            	
        		if (titleId != 0)
        		{
	            	alert.setTitle(titleId);
	            	alert.setMessage(messageId);
		       	    alert.setNeutralButton(net.ixsaza.pocketinformant.R.string.button_cancel, null);
	            	alert.setPositiveButton(net.ixsaza.pocketinformant.R.string.button_delete, deleteListener);
	                alert.show();
        		}
			}
			else
			{
				// Without confirmation, the deletion runs at once with selection still ALL.
				deleteListener.onClick(null, 0);
			}
        }
	}
	
	/**
	 * Opens a month picker on the item's date and, once a date is chosen, moves the item with the
	 * three-argument moveToDate.
	 */
	public static void moveToDate(final Context ctx, final MainDbInterface db, final BaseModel model)
	{
		// Start from the item's date, or from now if it has none
		long date = 0;
		if (model instanceof ModelEvent)
			date = ((ModelEvent)model).getDateStart();
		else if (model instanceof ModelTask)
			date = ((ModelTask)model).getDate();
		if (date == 0)
			date = System.currentTimeMillis();
		// The picker is seeded with a day without its time part.
		date = Utils.truncateDate(date);
		
		MonthGridDatePickerDialog dlg = new MonthGridDatePickerDialog(ctx, new MonthGridDatePickerDialog.OnDateChangedListener()
			{
				public void dateChanged(long date)
				{
					moveToDate(db, model, date);
				}
				
			},
			date);
		dlg.show();
	}
	
	/**
	 * Opens one picker for several items and applies the chosen day to each of them.
	 */
	public static void moveItems(final MainDbInterface db, final Vector<BaseModel> models)
	{
		// See if all models point to the same day
		long date = 0;
		for (BaseModel model : models)
		{
			long curDate = 0;
			if (model instanceof ModelEvent)
				curDate = Utils.truncateDate(((ModelEvent)model).getDateStart());
			else if (model instanceof ModelTask)
				curDate = Utils.truncateDate(((ModelTask)model).getDate());
			// Keeps a common day while every dated item agrees. For example, two tasks on the same
			// Monday preselect that Monday, while a Monday task and a Tuesday event reset date to
			// 0. A model that is neither an event nor a task yields 0 and also resets the date
			// unless it comes before any dated item.
			if (curDate == date || date == 0)
				date = curDate;
			else
			{
				date = 0;
				break;
			}
		}
		// When the items disagree or none has a date, today is preselected.
		if (date == 0)
			date = Utils.getToday();	// Truncated to remove time
		
		// The database's context hosts the dialog, since no Context is passed in.
		MonthGridDatePickerDialog dlg = new MonthGridDatePickerDialog(db.mCtx, new MonthGridDatePickerDialog.OnDateChangedListener()
			{
				public void dateChanged(long date)
				{
					// Every model is moved to the same picked date, one commit each.
					for (BaseModel model : models)
						moveToDate(db, model, date);
				}
				
			},
			date);
		dlg.show();
	}
	
	/**
	 * A non-recurring event or a task is moved in place. A recurring instance is split off: its
	 * original date becomes an exception to the series, and the instance is saved as a separate
	 * one-off event on the new date.
	 */
	public static void moveToDate(MainDbInterface db, BaseModel model, long date)
	{
		if (model instanceof ModelEvent)
		{
			ModelEvent event = ((ModelEvent)model); 
			ModelRecur recur = event.getPattern(db);
			if (recur == null)
			{
				event.moveToDate(date);
				event.modify();
				db.mTblEvent.commit(event);
			}
			else
			{
				if (event.getType() == 0)	// Internal event: add an exception to the pattern. Otherwise let the Android calendar create one.
				{
					// The start is read before moveToDate changes it, because the exception must
					// name the occurrence's old date.
					long originalDate = event.getDateStart();
					ModelEvent modelOriginal = event.getOriginal(db);
			        ModelException exception = new ModelException(modelOriginal, event.getRecurId(), originalDate, true);
			        db.mTblException.commit(exception);				
			        recur.invalidateCache();
			        recur.setModified(System.currentTimeMillis());
			        db.mTblRecur.commit(recur);
					modelOriginal.modify();
					db.mTblEvent.commit(modelOriginal);
				}
				else
				{
					// For Android events, the sync id is cleared after the exception is made, so
					// the detached copy doesn't carry the instance's sync id.
					TableEventAndroid.createException((ModelEventAndroid) event, db);
					((ModelEventAndroid)event).setSyncId(null);
				}
		
				// Runs only after the exception exists; moving first would record the exception on
				// the new date.
				event.moveToDate(date);
				event.modify();
				
				// Turn into a new instance
				event.setId(0);
		        event.setRecurId(0);
		        db.mTblEvent.commit(event);
			}
		}
		else if (model instanceof ModelTask)
		{
			ModelTask task = ((ModelTask)model);

			// Tasks have no series handling here; the task itself is moved and committed.
			task.moveToDate(date, false);
			task.modify();
			{
				db.mTblTask.commit(task);	
			}
		}
	}
	
	/**
	 * Works like the date-only move, but sets an explicit start and end instead of shifting to a
	 * day. A recurring instance is again split off as a one-off event after an exception is added
	 * for its old start.
	 */
	public static void moveToDateTime(MainDbInterface db, BaseModel model, long newStart, long newEnd)
	{
		if (model instanceof ModelEvent)
		{
			ModelEvent event = ((ModelEvent)model); 
			ModelRecur recur = event.getPattern(db);
			if (recur == null)
			{
				event.setDateStart(newStart);
				event.setDateEnd(newEnd);
				event.modify();
				db.mTblEvent.commit(event);
			}
			else
			{
				if (event.getType() == 0)	// Internal event: add an exception to the pattern. Otherwise let the Android calendar create one.
				{
					// Read before setDateStart below, so the exception keeps the occurrence's old
					// date.
					long originalDate = event.getDateStart();
					ModelEvent modelOriginal = event.getOriginal(db);
			        ModelException exception = new ModelException(modelOriginal, event.getRecurId(), originalDate, true);
			        db.mTblException.commit(exception);				
			        recur.invalidateCache();
			        recur.setModified(System.currentTimeMillis());
			        db.mTblRecur.commit(recur);
					modelOriginal.modify();
					db.mTblEvent.commit(modelOriginal);
				}
				else
				{
					TableEventAndroid.createException((ModelEventAndroid) event, db);
					((ModelEventAndroid)event).setSyncId(null);
				}
		
				// The new times are applied only after the exception is stored.
				event.setDateStart(newStart);
				event.setDateEnd(newEnd);
				event.modify();
				
				// Turn into a new instance
				event.setId(0);
		        event.setRecurId(0);
		        db.mTblEvent.commit(event);
			}
		}
		else if (model instanceof ModelTask)
		{
			ModelTask task = ((ModelTask)model); 
			// Tasks take the start and end as given.
			task.setDateStart(newStart);
			task.setDateEnd(newEnd);
			task.modify();
			db.mTblTask.commit(task);
		}
	}
	
	/**
	 * Flips the starred flag on a task or contact and commits it. Any other model type is left
	 * unchanged.
	 */
	public static void setStarred(final MainDbInterface db, final BaseModel model)
	{
		// Toggle starred
		
		if (model instanceof ModelTask)
		{
			ModelTask task = (ModelTask) model;
			task.setStarred(!task.getStarred());
			task.modify();
			db.mTblTask.commit(task);
		}
		else if (model instanceof ModelContact)
		{
			ModelContact contact = (ModelContact) model;
			contact.setStarred(!contact.isStarred());
			// Only the "starred" column is written for contacts.
			TableContact.commit(db.mCtx, contact, new String[] {"starred"});
		}
	}
	
	/**
	 * Only models whose flag differs are changed and committed, so calling it twice with the same
	 * value writes nothing the second time.
	 */
	public static void setStarred(final MainDbInterface db, Vector<BaseModel> models, boolean modeSetStarred)
	{
		// Set starred to the given value on all models
		
		Enumeration<BaseModel> e = models.elements();
		while (e.hasMoreElements())
		{
			BaseModel model = e.nextElement();
			if (model instanceof ModelTask)
			{
				ModelTask task = (ModelTask) model;
				if (task.getStarred() != modeSetStarred)
				{
					task.setStarred(modeSetStarred);
					task.modify();
					db.mTblTask.commit(task);
				}
			}
			else if (model instanceof ModelContact)
			{
				ModelContact contact = (ModelContact) model;
				if (contact.isStarred() != modeSetStarred)
				{
					contact.setStarred(modeSetStarred);
					TableContact.commit(db.mCtx, contact, new String[] {"starred"});
				}
			}
		}
	}
		
	public static void openItem(Context ctx, MainDbInterface db, BaseModel model)
	{
		openItem(ctx, db, model, true);
	}
	
	/**
	 * Does nothing unless ctx is an Activity. When db is given, the "CommonEditOnTap" preference
	 * is on and the item is editable, the editor opens instead of the viewer. Read-only events
	 * always go to the viewer.
	 */
	public static void openItem(Context ctx, MainDbInterface db, BaseModel model, boolean forResult)
	{
		if (ctx instanceof Activity)
		{
			// Display the edit dialog, if preference is set and the item is editable
			
			if (db != null)
			{
				boolean editEnabled = true;
				if (model instanceof ModelEvent && ((ModelEvent) model).isReadOnly())
				{
					editEnabled = false;
				}
				
				if (editEnabled && new AppPreferences(ctx,false).getBoolean("CommonEditOnTap")) 
				{
					editItem(ctx, db, model, null, forResult);
					return;
				}
			}
		
			Activity activity = (Activity)ctx;
			if (model instanceof ModelTask)
			{
				ModelTask task = (ModelTask) model;
				Intent i = new Intent(activity, TaskView.class);
				i.putExtra("rowId", task.getId());
				if (forResult)
					activity.startActivityForResult(i, 100);
				else
					activity.startActivity(i);
			}
			else if (model instanceof ModelEvent)
			{
				ModelEvent event = (ModelEvent) model;
				// Attendees are loaded before the event is saved to the bundle, so the viewer
				// receives them. The Android variant needs the activity to load them.
				if (event instanceof ModelEventAndroid)
					((ModelEventAndroid)event).loadAttendees(activity);
				else
					event.loadAttendees();
				Intent i = new Intent(activity, EventView.class);
				Bundle state = new Bundle();
				// The viewer gets the in-memory event as a bundle, which keeps an occurrence's own
				// dates, plus its row id and virtual type.
				event.save(state);
				i.putExtra("eventTemporaryStorage", state);
				i.putExtra("rowId", event.getId());
				i.putExtra("virtualType", event.getType());
				if (forResult)
					activity.startActivityForResult(i, 300);
				else
					activity.startActivity(i);
			}
			else if (model instanceof ModelContact)
			{
				ModelContact contact = (ModelContact) model;
				Intent i = new Intent(activity, ContactView.class);
				i.putExtra("rowId", contact.getId());
				if (forResult)
					activity.startActivityForResult(i, 350);
				else
					activity.startActivity(i);
			}
		}		
    }
    		
	
	/**
	 * ctx must be an Activity. Tasks and contacts open their editor with rowId 0 and the source id
	 * under "copyFromId", so the editor builds a new item from that source.
	 */
	public static void copyItem(Context ctx, BaseModel copyFrom)
	{
		Activity activity = (Activity)ctx;
		
		if (copyFrom instanceof ModelTask)
		{
            Intent i = new Intent(activity, TaskEdit.class);
            i.putExtra("rowId", 0);
            i.putExtra("templateMode", false);
            i.putExtra("copyFromId", copyFrom.getId());
            activity.startActivityForResult(i, 101);
		}
		else if (copyFrom instanceof ModelEvent)
		{
			// With "CommonEditInCalendar" on, an Android event is copied by opening the system
			// calendar editor with the event's values instead of the built-in editor.
			if (new AppPreferences(ctx,false).getBoolean("CommonEditInCalendar") && ((ModelEvent)copyFrom).getType() == 1)
			{
                // If android calendar event is used, delegate editing of the event to the Android Calendar
                
                ModelEvent original = (ModelEvent) copyFrom;
                
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("net.ixsaza.pocketinformant.launched_from", true);
                
                // Each value is put as an extra of its boxed type. Values of any other type, such
                // as byte arrays or nulls, are skipped.
                ContentValues cv = original.getContentValues(false);
                
                // Copy all event values as extras
                
                for (Map.Entry<String, Object> entry : cv.valueSet())
                {
                	String key = entry.getKey();
                	Object value = cv.get(key);

                    if (value instanceof Byte)
                    	intent.putExtra(key, (Byte)value);
                    else if (value instanceof Integer)
                    	intent.putExtra(key, (Integer)value);
                    else if (value instanceof Float)
                    	intent.putExtra(key, (Float)value);
                    else if (value instanceof Short)
                    	intent.putExtra(key, (Short)value);
                    else if (value instanceof String)
                    	intent.putExtra(key, (String)value);
                    else if (value instanceof Double)
                    	intent.putExtra(key, (Double)value);
                    else if (value instanceof Long)
                    	intent.putExtra(key, (Long)value);
                    else if (value instanceof Boolean)
                    	intent.putExtra(key, (Boolean)value);
                }
                
                // Convert to local times if all-day event
                
                intent.putExtra("beginTime", original.getAllDay() ? Utils.fromGMT(original.mDateStart) : original.mDateStart);
                // All-day times are converted from GMT so the calendar app shows the intended day.
                intent.putExtra("endTime", original.getAllDay() ? Utils.fromGMT(original.mDateEnd) : original.mDateEnd);
                intent.putExtra("allDay", original.getAllDay());
                activity.startActivityForResult(intent, 301);
                return;
			}
			else
			{
	            Intent i = new Intent(activity, EventEdit.class);
	            // A blank event fills "eventOriginalEvent" and supplies the virtual type. The data
	            // to copy comes from "copyFromId".
	            ModelEvent event = new ModelEvent();
	            Bundle state = new Bundle();
	            event.save(state);
	            i.putExtra("templateMode", false);
	            i.putExtra("copyFromId", copyFrom.getId());
	            i.putExtra("eventOriginalEvent", state);
	            i.putExtra("rowId", 0);
	            i.putExtra("eventEditMode", EventEdit.EVENT_EDIT_MODE_ALL);
	            i.putExtra("virtualType", event.getType());
	            i.putExtra("templateMode", false);
	            activity.startActivityForResult(i, 301);
			}
		}
		else if (copyFrom instanceof ModelContact)
		{
	        Intent i = new Intent(activity, ContactEdit.class);
	        i.putExtra("rowId", 0);
	        i.putExtra("templateMode", false);	
	        i.putExtra("copyFromId", copyFrom.getId());
	        activity.startActivityForResult(i, 351);
		}
	}

	/**
	 * Edits with no follow-up and waits for a result.
	 */
	public static void editItem(Context ctx, MainDbInterface db, BaseModel model)
	{
		editItem(ctx, db, model, null, true);
	}
	/**
	 * Edits, runs postRunnable once the editor is started, and waits for a result.
	 */
	public static void editItem(Context ctx, MainDbInterface db, BaseModel model, Runnable postRunnable)
	{
		editItem(ctx, db, model, postRunnable, true);
	}
	/**
	 * ctx must be an Activity. Opens the editor matching the model's type. For recurring events, a
	 * series dialog first decides which occurrences the edit covers. postRunnable runs right after
	 * the editor activity is started, not when it returns.
	 */
	public static void editItem(Context ctx, MainDbInterface db, BaseModel model, Runnable postRunnable, boolean forResult)
	{
		Activity activity = (Activity)ctx;
		
		// Remember the date to use for new tasks or events
    	
    	long defaultDate = 0;
		// Only MainActivity records a default date: the task's day, else the view's current day,
		// else now. It is stored under "LastSelectedDate".
		if (activity instanceof MainActivity)
		{
			if (model instanceof ModelTask)
			{
				defaultDate = ((ModelTask)model).getDate();
				if (defaultDate != 0)
					defaultDate = Utils.truncateDate(defaultDate);
			}
			MainActivity mainActivity = (MainActivity) activity;
        	if (defaultDate == 0)
        	{
        		defaultDate =  mainActivity.getCurrentDay();
        		if (defaultDate == 0)
        			defaultDate = System.currentTimeMillis();
        	}
        	mainActivity.mPrefs.setLong("LastSelectedDate", defaultDate);
		}
		if (defaultDate == 0)
			defaultDate = System.currentTimeMillis();
		
		
		// Call the correct editor, based on the type of data being edited
		
		if (model instanceof ModelContact)
		{
            Intent i = new Intent(activity, ContactEdit.class);
            boolean isNew = model.isNew();
            i.putExtra("rowId", model.getId());
            i.putExtra("templateMode", false);	
    		if (forResult)
    			activity.startActivityForResult(i, 351);
    		else
    			activity.startActivity(i);
			// Runs as soon as the editor is launched.
			if (postRunnable != null)
				postRunnable.run();
		}
		else if (model instanceof ModelTask)
		{
            Intent i = new Intent(activity, TaskEdit.class);

            AppPreferences prefs = new AppPreferences(ctx,false);
            // A new task has no stored row, so it gets the default task calendar and travels to
            // the editor as a bundle.
            if (model.isNew())
            {
				// Set the calendar
				long defaultCalendar = prefs.getLong("CalendarDefaultTask");
            	((ModelTask)model).setCalendarId(defaultCalendar);
                Bundle state = new Bundle();
                model.save(state);
                i.putExtra("taskTemporaryStorage", state);
            }
            
            i.putExtra("rowId", model.getId());
            i.putExtra("templateMode", false);
    		if (forResult)
    			activity.startActivityForResult(i, 101);
    		else
    			activity.startActivity(i);
			if (postRunnable != null)
				postRunnable.run();
		}
		else if (model instanceof ModelEvent)
		{
			final ModelEvent modelFinal = (ModelEvent) model;

			AppPreferences prefs = new AppPreferences(ctx,false);
			// Handing off to the system calendar happens only when a result is expected.
			if (prefs.getBoolean("CommonEditInCalendar") && forResult)
			{
                // If android calendar event is used, delegate editing of the event to the Android Calendar
                
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                
                intent.putExtra("net.ixsaza.pocketinformant.launched_from", true);

                // Convert from GMT if all-day event, displays correct date but does not set time
                intent.putExtra("beginTime",modelFinal.getAllDay() ? Utils.fromGMT(modelFinal.mDateStart) : modelFinal.mDateStart);
        		intent.putExtra("endTime",modelFinal.getAllDay() ? Utils.fromGMT(modelFinal.mDateEnd) : modelFinal.mDateEnd);
        		
        		// An existing Android event opens by its content URI and returns at once, so
        		// postRunnable is not run on this path.
        		if (modelFinal.getType() == 1)
        		{
	                intent.setData(TableEventAndroid.getEventUri(modelFinal));
	                activity.startActivity(intent);
	                return;
        		}
        		else
        		{
        			// Just set the calendar for new events
        			if (modelFinal.isNew())
        			{
        				long defaultCalendar = prefs.getLong("CalendarDefaultEvent");
        				// A new event whose default calendar is negative goes to the system
        				// calendar with that calendar id. Otherwise the code falls through to the
        				// built-in editor, and the intent built so far is unused.
        				if (defaultCalendar < 0)
        				{
        	                intent.putExtra("calendar_id", defaultCalendar);
 	    			        // Move on - do not perform generic update
        	                activity.startActivity(intent);
        	                return;
        				}
        			}
        		}
			}
			
			// Reads editSelection when it runs, so the series dialog must store the choice before
			// calling it.
			Runnable editRunnable = new Runnable()
			{
				public void run()
				{
					Intent i = new Intent(activity, EventEdit.class);
			        ModelEvent event = modelFinal;

			        if (event instanceof ModelEventAndroid)
						((ModelEventAndroid)event).loadAttendees(activity);
					else
						event.loadAttendees();
			        
			        if (event.isNew())
			        {
						// Set the calendar
						long defaultCalendar = prefs.getLong("CalendarDefaultEvent");
						// A negative default calendar rebuilds the new event as a
						// ModelEventAndroid from its own bundle before the calendar id is set.
						if (defaultCalendar < 0)
						{
					        // This is an Android calendar - move the active event to this type
		                    Bundle state = new Bundle();
		                    event.save(state);
		                    event = new ModelEventAndroid(state, (db));
						}
						event.setCalendarId(defaultCalendar);
			        }
			       	else
			       	{
		    			// "All" edits the master record instead of the tapped occurrence.
		    			// Non-series edits keep editSelection at -1 and edit the event itself.
		    			if (editSelection == EventEdit.EVENT_EDIT_MODE_ALL)
		    			{
			                // If any instance is selected, point to the master record.
		    				event = event.getOriginal(db);
		    			}
			       	}

			        // A null event here means getOriginal found no master record.
			        if (event != null)
			        {
				        // Default alarm for new events
				        if (event.isNew())
				        {
							AppPreferences prefs = new AppPreferences(activity,false);
				        	// A default alarm of -1 sets no alarm.
				        	int defaultAlarm = Utils.strToInt(prefs.getString("EventDefaultAlarm"));
				        	if (defaultAlarm != -1)
				        		event.setAlarmList(""+defaultAlarm);
				        }
				        
			        	// Convert time to correct time zone
						if (event.getTimezone() != null && event.getTimezone().length() > 0 && !event.getTimezone().equals(java.util.TimeZone.getDefault()))
						{
							if (!event.getAllDay())
							{
								// Shifts timed events so they show in the device zone, using both
								// offsets taken at the start time. For example, for an event zone
								// of UTC+2 and a UTC device, 7,200,000 ms is added to both start
								// and end. All-day events keep their times.
								long dateStart = event.getDateStart(), dateEnd = event.getDateEnd();
				                int modelOffset = java.util.TimeZone.getTimeZone(event.getTimezone()).getOffset(dateStart);
				                int systemOffset = java.util.TimeZone.getDefault().getOffset(dateStart);
				                event.setDateStart(dateStart + modelOffset - systemOffset);
				                event.setDateEnd(dateEnd + modelOffset - systemOffset);
							}
						}
				        
				        // One bundle fills both the working copy and the original, so the editor
				        // starts with the two equal.
				        Bundle state = new Bundle();
				        event.save(state);
				        // Holds the modified version of the event
				        i.putExtra("eventTemporaryStorage", state);
				        // Holds the original version
				        i.putExtra("eventOriginalEvent", state);
				        i.putExtra("rowId", event.getId());
				        // -1 tells the editor that no series choice was made.
				        i.putExtra("eventEditMode", editSelection);
				        i.putExtra("virtualType", event.getType());
				        i.putExtra("templateMode", false);
				        if (forResult)
				        	activity.startActivityForResult(i, 301);
				        else
				        	activity.startActivity(i);
						if (postRunnable != null)
							postRunnable.run();
			        }
			        else
			        {
			    		// The table is told that a record was missing so it can deal with the
			    		// stale item.
			    		db.mTblEvent.ghostModelDetected();
			        }
				}
			};

			// If this is a recurring event, with an instance selected, prompt for editing only the specific instance,
			// all occurrences or this and future occurrences
			editSelection = -1;
			// Unlike delete, templates are not excluded here; any saved recurring event gets the
			// prompt.
			if (((ModelEvent) model).isRecurring() && !model.isNew())
	        {
	        	final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
    			boolean thisEnabled = true;
    			if (((ModelEvent) model).getType() == 1)
    			{
    				// A single instance of an Android event needs a sync id
    				String syncId = ((ModelEventAndroid)model).getSyncId();
    				thisEnabled =  (syncId != null && syncId.length() != 0);
    			}
    			// Preselects "this instance" when allowed, otherwise "this and future".
    			editSelection = thisEnabled ? EventEdit.EVENT_EDIT_MODE_THIS : EventEdit.EVENT_EDIT_MODE_FUTURE;
	        	alert.setTitle(ctx.getString(net.ixsaza.pocketinformant.R.string.dialog_edit_event_series));
	        	String[] choice_items =
	        		{  ctx.getString(thisEnabled ? R.string.label_event_edit_this : R.string.label_event_edit_this_disabled)
	        		 , ctx.getString(R.string.label_event_edit_all)
	        		 , ctx.getString(R.string.label_event_edit_future)
        		};
        		final boolean thisEnabledFinal = thisEnabled;
	        	// There are no buttons: tapping an enabled item stores the choice, runs the edit
	        	// at once and closes the dialog. Dismissing without a tap edits nothing.
	        	alert.setSingleChoiceItems(
			        choice_items
	    			, editSelection
					, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if (which == 0 && !thisEnabledFinal)	// This event is disabled
							{
								if (dialog instanceof AlertDialog)
								{
									// Reset selection to "Future" and display it
							        AlertDialog alertDlg = (AlertDialog) dialog;
							        ListView lv = alertDlg.getListView();
							        if (lv != null)
							        	lv.setItemChecked(2, true);
								}
							}
							else
							{
								editSelection = which;
				            	editRunnable.run();
				            	dialog.dismiss();
							}
						}
					}
				);
	            alert.show();
	        }
			else
			{
				// Non-recurring or new events open the editor at once with editSelection still -1.
				editRunnable.run();
			}
		}
	}
	
	/**
	 * A copy of the pattern is committed first so it has an id for the template to reference. The
	 * template is committed next so it has an id to be the pattern's parent. The pattern is
	 * committed again at the end to store that parent.
	 */
	public static void saveAsTemplate(MainDbInterface db, BaseModel model, ModelRecur recur, String templateName)
	{
		ModelRecur templateRecur = null; 
		if (recur != null)
		{
			// Save a copy of the recurrence pattern
			
			templateRecur = new ModelRecur();
			templateRecur.makeCopy(recur);
			// Id 0 makes the copy a separate pattern row instead of overwriting the source.
			templateRecur.setId(0);
			db.mTblRecur.commit(templateRecur);
		}
		
		// Create a template			
		
		if (model instanceof ModelTask)
		{
			ModelTask template = new ModelTask();
			template.makeCopy((ModelTask)model);
			template.setId(0);
			template.setTemplateName(templateName);
			if (templateRecur != null)
				template.setRecurId(null,templateRecur.getId());
			db.mTblTask.commit(template);
			if (templateRecur != null)
				templateRecur.setParent(template);
		}
		else if (model instanceof ModelEvent)
		{
			ModelEvent template = new ModelEvent();
			template.makeCopy((ModelEvent)model);
			template.setId(0);
			// Event templates drop their calendar and are stored as internal events whatever the
			// source type.
			template.setCalendarId(0);
			template.setType(0);	// Templates are stored as internal events
			template.setTemplateName(templateName);
			if (templateRecur != null)
				template.setRecurId(templateRecur.getId());
			db.mTblEvent.commit(template);
			if (templateRecur != null)
				templateRecur.setParent(template);
		}
		if (templateRecur != null)
			db.mTblRecur.commit(templateRecur);
	
		// Confirms with a toast once every commit has been issued.
		Toast.makeText(db.mCtx, db.mCtx.getString(R.string.label_template_saved), Toast.LENGTH_SHORT).show();			
	}	
		
	
	/**
	 * One confirmation covers the whole set, showing its size. Each model is then deleted with
	 * askConfirmation false, so recurring events still raise their own series dialog, titled with
	 * their subject.
	 */
	public static void deleteItems(final MainDbInterface db, final Vector<BaseModel> vModels)
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(db.mCtx);
		alert.setTitle(R.string.dialog_delete_models);
		alert.setMessage(String.format(db.mCtx.getString(R.string.dialog_delete_models_confirmation),vModels.size()));
		alert.setNeutralButton(net.ixsaza.pocketinformant.R.string.button_cancel, null);
    	alert.setPositiveButton(net.ixsaza.pocketinformant.R.string.button_delete, new DialogInterface.OnClickListener()
		{   
			public void onClick(DialogInterface dialog, int which)
			{
				// Created inside onClick on the UI thread, so posted runnables run there, where
				// deleteItem can show its dialogs.
				final Handler handler = new Handler();
				// Post each deletion to the UI thread from a background thread
				Thread th = new Thread()
				{
					public void run()
					{
						for (int i=0; i<vModels.size(); i++)
						{
							// Each iteration captures its own model for the posted runnable.
							final BaseModel model = vModels.elementAt(i);
							handler.post(new Runnable()
							{
								public void run()
								{
									deleteItem(db.mCtx, db, model, false); 
								}
							});
						}						
					}
				};
				th.start();
			}
		});
    	alert.show();
	}
}
