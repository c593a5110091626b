/*
 * Static helpers that read and write event reminders in the system calendar provider's reminders
 * table. getAlarmList turns reminders with method 1 into a comma-separated list of minutes.
 * setAlarmList replaces an event's reminders by deleting them all through deleteAlarm and
 * inserting one per list entry through addAlarm, which always uses method 1. Every method catches
 * and logs its own exceptions instead of passing them to the caller.
 */
package net.ixsaza.pocketinformant.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;

public class TableAlarmAndroid  {

	public static final String KEY_ROWID = "_id";
	public static final String KEY_EVENT_ID = "event_id";
	public static final String KEY_MINUTES = "minutes";
	public static final String KEY_METHOD = "method";

	public static final String[] ALL_FIELDS = new String[] {
		KEY_ROWID, KEY_EVENT_ID, KEY_MINUTES, KEY_METHOD
	};

	public static String getAlarmList(long eventId, MainDbInterface parent) {
		String alarmList = "";
		
		try {
			Uri alarmsUri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/reminders");
			Cursor cursor = parent.mCtx.getContentResolver().query(alarmsUri, 
					new String[] { "minutes", "method" }, 
					"event_id = " + eventId, 
					null, null);

			// Only method 1 rows are kept: for rows (15,1), (30,2) and (60,1), vMinutes holds "15"
			// and "60". With no rows the result stays the empty string, and a null cursor throws
			// into the catch, which also leaves it empty.
			if (cursor.moveToFirst()) {
				Vector<String> vMinutes = new Vector<String>();
						
				do {
					int method = cursor.getInt(1);
					
					if (method == 1) {
						vMinutes.add("" + cursor.getInt(0));
					}
				} while (cursor.moveToNext());

				alarmList = Utils.strAssemble(",", vMinutes);
			}

			cursor.close();
		} catch (Exception e) {
			Log.e("PI", "TableAlarmAndroid.getAlarmList: " + e.toString());
		}
		
		return alarmList;
	}

	public static void setAlarmList(long eventId, MainDbInterface parent, String alarmList) {
		try {
			String[] vAlarmList = null;
			
			if (!TextUtils.isEmpty(alarmList)) {
				vAlarmList = alarmList.split(",");
			}
			
			/*
			 * Remove the event's existing alarms from the calendar
			 */
			Uri alarmsUri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/reminders");
			Cursor cursor = parent.mCtx.getContentResolver().query(alarmsUri, 
					new String[] { "_id", "minutes" }, 
					"event_id = " + eventId, 
					null, null);

			// Every reminder of the event is deleted whatever its method, including ones
			// getAlarmList leaves out. deleteAlarm logs its own failures, so the loop continues.
			if (cursor.moveToFirst()) {
				do {
					deleteAlarm(cursor.getLong(0), parent);
				} while (cursor.moveToNext());
			}
			cursor.close();

			// A null or empty alarmList leaves the event with no reminders. "10,30" inserts two
			// reminders, of 10 and 30 minutes, each parsed by Utils.strToInt.
			if (vAlarmList != null) {
				for (String alarm : vAlarmList) {
					addAlarm(eventId, Utils.strToInt(alarm), parent);
				}
			}
		} catch (Exception e) {
			Log.e("PI", "TableAlarmAndroid.setAlarmList: " + e.toString());
		}
	}
	
	public static void addAlarm(long eventId, int minutes, MainDbInterface parent) {
		try {
			Uri alarmsUri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/reminders");

			ContentValues values = new ContentValues();
			values.put(KEY_EVENT_ID, eventId);
			values.put(KEY_MINUTES, minutes);
			values.put(KEY_METHOD, 1);
			parent.mCtx.getContentResolver().insert(alarmsUri, values);
		} catch (Exception e) {
			Log.e("PI", "TableAlarmAndroid.addAlarm: " + e.toString());
		}
	}
	
	public static void updateAlarm(long rowId, int minutes, MainDbInterface parent) {
		try {
			// Only the minutes column of the row with this id changes; its event and method stay
			// as they are.
			Uri existingAlarm = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/reminders/" + rowId);
	
			ContentValues values = new ContentValues();
			values.put(KEY_MINUTES, minutes);
			parent.mCtx.getContentResolver().update(existingAlarm, values, 
	                null, null);
		} catch (Exception e) {
			Log.e("PI", "TableAlarmAndroid.updateAlarm: " + e.toString());
		}
	}
	
	public static void deleteAlarm(long rowId, MainDbInterface parent) {
		try {
			Uri alarmsUri = Uri.parse("content://" + Utils.getCalendarContentProvider() + "/reminders/" + rowId);
			parent.mCtx.getContentResolver().delete(alarmsUri, null, null);
		} catch (Exception e) {
			Log.e("PI", "TableAlarmAndroid.deleteAlarm: " + e.toString());
		}
	}	
}
