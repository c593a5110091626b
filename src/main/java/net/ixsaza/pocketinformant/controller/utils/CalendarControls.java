/*
 * Provides a calendar picker built on ButtonComboBox. Its options list visible calendars, the
 * app's own first and, for events, Android calendars after them. mCalendars runs parallel to the
 * option labels, so a selected index maps straight to a ModelCalendar. A replacement ButtonSpinner
 * adds a dialog button that opens CalendarListActivity and, when setDefault is true, one that
 * saves the selected calendar in AppPreferences as the default for events or tasks.
 */
package net.ixsaza.pocketinformant.controller.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.Vector;

import net.ixsaza.pocketinformant.CalendarListActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableCalendarAndroid;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class CalendarControls extends ButtonComboBox {
	MainDbInterface mDb;
	Vector<ModelCalendar> mCalendars;
	boolean mEvents;
	
	public CalendarControls(MainDbInterface db, boolean events) {
		this(db, events, false);
	}
	
	public CalendarControls(MainDbInterface db, boolean events, final boolean setDefault) {
		super(db.mCtx, R.string.label_calendar, null);
		
		mDb = db;
		mEvents = events;
		
		// The selector built by the superclass is swapped for one that adds buttons to its dialog.
		// The old one is removed first so only the new one remains a child.
		removeView(mSelector);
		mSelector = new ButtonSpinner(db.mCtx, null) {
			@Override
			public void configureBuilder(AlertDialog.Builder builder) {
				builder.setNeutralButton(R.string.button_manage_calendars, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
				    	final Intent i = new Intent(getContext(), CalendarListActivity.class);
				    	getContext().startActivity(i);
					}
				});
				
				if (setDefault) {
					builder.setPositiveButton(R.string.button_make_default, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AppPreferences prefs = new AppPreferences(getContext(), false);
							// Events and tasks keep separate defaults under different preference
							// keys, chosen by mEvents.
							long defaultCalendar = prefs.getLong(CalendarControls.this.mEvents ? "CalendarDefaultEvent" : "CalendarDefaultTask");
							long calendarId = CalendarControls.this.getSelectedCalendar();
							
							// If the selected calendar is already the default, only a notice is
							// shown. Otherwise its id is saved and a message naming the calendar
							// is shown.
							if (defaultCalendar == calendarId) {
								AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
				        		alert.setMessage(CalendarControls.this.mEvents ? R.string.alert_already_default_event_calendar : R.string.alert_already_default_task_calendar);
				        		alert.setNeutralButton(R.string.button_ok, null);
				        		alert.show();
							} else {
								prefs.setLong(CalendarControls.this.mEvents ? "CalendarDefaultEvent" : "CalendarDefaultTask", calendarId);
		
								AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
								
								String template = getContext().getString(CalendarControls.this.mEvents ? R.string.alert_set_default_event_calendar_template : R.string.alert_set_default_task_calendar_template);
				        		alert.setMessage(String.format(template, CalendarControls.this.getSelectedCalendarModel().getName()));
				        		alert.setNeutralButton(R.string.button_ok, null);
				        		alert.show();
							}
						}
					});
				}
			}
		};
		addView(mSelector);
		
        Vector<CharSequence> options = new Vector<CharSequence>();
        mCalendars = new Vector<ModelCalendar>();
        
        Vector<ModelCalendar> calendars = mDb.mTblCalendar.getSortedList();
        addCalendars(options, calendars);
        
        // Android calendars are offered only for events.
        if (mEvents) {
	        calendars = TableCalendarAndroid.getCalendars(getContext());    	
	    	if (calendars.size() != 0) {
	    		addCalendars(options, calendars);
	    	}
        }
        
        setOptions(options);
	}
	
	private void addCalendars(Vector<CharSequence> options, Vector<ModelCalendar> calendars) {
		for (ModelCalendar calendar: calendars) {
        	// Calendars that are not visible are skipped, and Android calendars are kept only if
        	// marked editable in preferences. Skipped ones never reach mCalendars or the options,
        	// which keeps the two lists aligned.
        	if (calendar.getVisible()
        			&& (!calendar.isAndroid() || AppPreferences.getCalendarEditable(calendar.getId()))) {
        		mCalendars.add(calendar);
        		
        		// Event options carry a label that tells app calendars and Android calendars
        		// apart.
        		if (mEvents) {
	        		options.add(calendar.getCharSequence(getContext().getString(calendar.isAndroid() ? R.string.label_android_calendar : R.string.label_pi_calendar)));
        		} else {
        			options.add(calendar.getCharSequence());
        		}
        	}
        }
	}
	
	public Vector<ModelCalendar> getCalendars() {
		return mCalendars;
	}
	
	/**
	 * Returns false and leaves the selection unchanged when no listed calendar has the id, e.g.
	 * one filtered out as not visible.
	 */
	public boolean setSelectedCalendar(long calendarId) {
		for (int i = 0; i < mCalendars.size(); i++) {
			ModelCalendar calendar = mCalendars.elementAt(i);
			if (calendar.getId() == calendarId) {
				setSelectedIndex(i);
				return true;
			}
		}
		
		return false;
	}
	
	public long getSelectedCalendar() {
		return getSelectedCalendarModel().getId();
	}
	
	public ModelCalendar getSelectedCalendarModel() {
		// Clamps the selected index into the list: -1 becomes 0, and 5 with three calendars
		// becomes 2.
		int index = getSelectedIndex();
		if (index < 0) {
			index = 0;
		}
		if (index >= mCalendars.size()) {
			index = mCalendars.size() - 1;
		}
		return mCalendars.elementAt(index);
	}
}
