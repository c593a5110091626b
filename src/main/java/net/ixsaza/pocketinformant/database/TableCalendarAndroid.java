/*
 * Reads calendars from the system calendar provider and stores the app's visibility and color for
 * them in AppPreferences rather than in the provider. Column names are picked once, when the class
 * loads, from Utils.isIceCream(). Ids seen by the rest of the app are negative, as
 * TableCalendar.get routes them. So get negates the id to reach the provider's _id, and commit and
 * showHide negate the model id to build preference keys.
 */
package net.ixsaza.pocketinformant.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Comparator;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class TableCalendarAndroid {

	public static final String CALENDAR_FIELD_ID = "_id";
	/**
	 * Each name switches on Utils.isIceCream(), and both queries read CALENDAR_FIELDS, so the
	 * cursors passed to initFromAndroid carry these columns in this order.
	 */
	public static final String CALENDAR_FIELD_NAME = Utils.isIceCream() ? "calendar_displayName" : "displayName";
	public static final String CALENDAR_FIELD_COLOR = Utils.isIceCream() ? "calendar_color" : "color";
	public static final String CALENDAR_FIELD_ACCESS = Utils.isIceCream() ? "calendar_access_level" : "access_level";
	public static final String CALENDAR_FIELD_OWNER = "ownerAccount";
	public static final String CALENDAR_FIELD_SELECTED = Utils.isIceCream() ? "visible" : "selected";
	public static final String CALENDAR_FIELD_TIMEZONE = Utils.isIceCream() ? "calendar_timezone" : "timezone";

	public static final String[] CALENDAR_FIELDS = { 
		CALENDAR_FIELD_ID, CALENDAR_FIELD_NAME, CALENDAR_FIELD_COLOR, CALENDAR_FIELD_ACCESS, CALENDAR_FIELD_OWNER, 
		CALENDAR_FIELD_SELECTED, CALENDAR_FIELD_TIMEZONE 
	};
	
	public static Vector<ModelCalendar> getCalendars(Context ctx) {
		Vector<ModelCalendar> calendars = new Vector<ModelCalendar>();
		
		Uri calendarsUri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/calendars");
		Cursor c = ctx.getContentResolver().query(calendarsUri, CALENDAR_FIELDS, null, null, null);
		AppPreferences prefs = new AppPreferences(ctx, false);
		
		if (c != null && c.moveToFirst()) {
			do {
				ModelCalendar calendar = new ModelCalendar();
				calendar.initFromAndroid(prefs, c);
				calendars.add(calendar);
			} while (c.moveToNext());
		}
		
		if (c != null) c.close();
		
		// Sorted by name ignoring case. With no rows or a null cursor, an empty list is returned.
		Utils.insertionSort(calendars, new Comparator<ModelCalendar>() {
			@Override
			public int compare(ModelCalendar lhs, ModelCalendar rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		
		return calendars;
	}

	public static ModelCalendar get(Context ctx, long rowId) {
		ModelCalendar model = null;
		
		if (rowId != 0) {
			AppPreferences prefs = new AppPreferences(ctx, false);
			
			Uri calendarsUri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/calendars");
			// rowId is negative for Android calendars, so -rowId is the provider _id: get(-5)
			// queries _id = 5.
			Cursor cursor = ctx.getContentResolver().query(calendarsUri, CALENDAR_FIELDS, "_id = " + (-rowId), null, null);
	        
	        if (cursor != null) {
	        	if (cursor.moveToFirst()) {
	        		model = new ModelCalendar();
	        		model.initFromAndroid(prefs, cursor);
	        	}
	        	
	        	cursor.close();
	        }
		}
		
		return model;
	}

	public static void commit(Context ctx, ModelCalendar model) {
		AppPreferences prefs = new AppPreferences(ctx, false);
		// Unary minus binds before the string join, so a model id of -5 yields a key ending in 5.
		// The provider itself is not updated.
		prefs.setBoolean("CalendarGoogleVisible" + -model.getId(), model.getVisible());
		prefs.setInt("ColorCalendarAndroid" + -model.getId(), Utils.strToInt(model.getColor()));
	}

	public static void showHide(Context ctx, ModelCalendar model, boolean show) {
		AppPreferences prefs = new AppPreferences(ctx, false);
		prefs.setBoolean("CalendarGoogleVisible" + -model.getId(), show);
	}
}
