/*
 * Shows a single-choice dialog of calendars and moves one or more events or tasks into the chosen
 * one. The list combines visible local calendars with visible, editable Android calendars, and
 * includes the Android ones only when no task is among the models. allCalendars and items are
 * filled in parallel, so a dialog position indexes both. On selection, each model whose calendar
 * differs is updated, committed and handed to the optional callback; a neutral button opens
 * calendar management.
 */
package net.ixsaza.pocketinformant.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Vector;

import net.ixsaza.pocketinformant.CalendarListActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableCalendarAndroid;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ActionCalendar {
	/**
	 * Wraps the single model in a vector and delegates to the list version.
	 */
	public static void setCalendar(final AppPreferences prefs, final MainDbInterface db, final BaseModel model,
			final Utils.CookieRunnable postSelectRunnable) {
		Vector<BaseModel> items = new Vector<BaseModel>();
		items.add(model);
		setCalendar(prefs, db, items, postSelectRunnable);
	}
	/**
	 * Appends each calendar that is visible and, for Android calendars, marked editable. Its label
	 * goes into items at the same index as the calendar in allCalendars.
	 */
	private static void addCalendars(Context ctx,
			Vector<ModelCalendar> allCalendars, Vector<CharSequence> items,
			Vector<ModelCalendar> c) {
		for(ModelCalendar calendar : c) {
			if(!calendar.getVisible()) continue;
			if(calendar.isAndroid() && !AppPreferences.getCalendarEditable(calendar.getId()))
				continue;
			allCalendars.add(calendar);
			items.add(calendar.getCharSequence(ctx.getString(
					calendar.isAndroid() ? R.string.label_android_calendar : R.string.label_pi_calendar)
			));			
		}
	}
	public static void setCalendar(final AppPreferences prefs, final MainDbInterface db, final Vector<BaseModel> models,
			final Utils.CookieRunnable postSelectRunnable) {
		final Context ctx = prefs.mCtx;
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.title_calendar_selector);
		Vector<CharSequence> items = new Vector<CharSequence>();
			
		final Vector<ModelCalendar> allCalendars = new Vector<ModelCalendar>();
		Vector<ModelCalendar> c = db.mTblCalendar.getSortedList();
			
		addCalendars(ctx, allCalendars, items, c);

		boolean hasTasks = false;
		for(BaseModel model : models) {
			if(model instanceof ModelTask) {
				hasTasks = true;
				break;
			}
		}
		// Android calendars are offered only when the selection contains no tasks.
		if(!hasTasks) {
			c = TableCalendarAndroid.getCalendars(ctx);
			if(c.size() != 0) {
				addCalendars(ctx, allCalendars, items, c);
			}
		}

		// The preselected row is the last calendar whose id matches the first model's calendar id,
		// and -1 leaves nothing checked. Example: if the first event has calendar id 3 and
		// position 2 holds calendar 3, row 2 is checked.
		int selectedIndex = -1;
		CharSequence tmpItems[] = new CharSequence[items.size()];
		for(int i=0; i<items.size(); i++) {
			tmpItems[i] = items.elementAt(i);
			final BaseModel model = models.elementAt(0);
			if(model instanceof ModelEvent) {
				if(allCalendars.elementAt(i).getId() == ((ModelEvent)model).getCalendarId()) {
					selectedIndex = i;
				}	
			}
			else if(model instanceof ModelTask) {
				if(allCalendars.elementAt(i).getId() == ((ModelTask)model).getCalendarId()) {
					selectedIndex = i;
				}
			}
		}
		builder.setSingleChoiceItems(tmpItems, selectedIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Models already in the chosen calendar are skipped, so the callback runs
						// once per model actually moved. For events it receives the model returned
						// by commit; for tasks it receives the task itself.
						for(BaseModel model : models) {
							if(model instanceof ModelEvent) {
								ModelEvent event = (ModelEvent)model; 
								if(allCalendars.elementAt(which).getId() != event.getCalendarId()) {
									event.setCalendarId(allCalendars.elementAt(which).getId());
									event.modify();
									ModelEvent rModel = db.mTblEvent.commit(event);
									if(postSelectRunnable != null) {
										postSelectRunnable.setCookie(rModel);
										postSelectRunnable.run();
									}
								}
							}
							else if(model instanceof ModelTask) {
								ModelTask task = (ModelTask)model;
								if(allCalendars.elementAt(which).getId() != task.getCalendarId()) {
									task.setCalendarId(allCalendars.elementAt(which).getId());
									task.modify();
									db.mTblTask.commit(task);
									if(postSelectRunnable != null) {
										postSelectRunnable.setCookie(task);
										postSelectRunnable.run();
									}
								}
							}
						}
						// The dialog closes after the whole loop, even when no model changed.
						dialog.dismiss();
					}
				});
		// Starts the calendar list without waiting for a result; the dialog itself closes on the
		// button press.
		builder.setNeutralButton(R.string.button_manage_calendars, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(ctx, CalendarListActivity.class);
				ctx.startActivity(i);
			}
		});
		builder.show();
	}
}
