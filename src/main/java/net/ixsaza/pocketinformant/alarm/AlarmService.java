/*
 * Keeps two status-bar notifications, one for due task alarms and one for due event-instance
 * alarms, in step with the alarm tables of the content provider. A time-tick receiver registered
 * in onCreate calls updateAlarms once a minute. updateAlarms queries rows whose alarm date has
 * passed and that are not dismissed, then hands their alarm ids and item ids to the per-type
 * notification updaters. Those updaters compare the ids against static vectors of displayed alarm
 * ids, which dismissAll and snoozeAll also read when onStartCommand receives an intent with an
 * action extra. initDatabase has to run first, because every path does nothing while mDb is null.
 */
package net.ixsaza.pocketinformant.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;

/**
 * Service that keeps the alarm notifications up to date and handles
 * dismiss/snooze requests coming from user interaction with them.
 *
 */
public class AlarmService extends Service {
	public static final String TAG = "PI.Alarms";
	
    /**
     * Extra keys read from the start intent by onStartCommand, dismissAll and snoozeAll;
     * KEY_ALARM_ID and KEY_SNOOZE_INTERVAL are optional.
     */
    public static final String KEY_ALARM_TYPE = "AlarmType";
    public static final String KEY_ALARM_ID = "AlarmItemId";    
    public static final String KEY_SNOOZE_INTERVAL = "SnoozeInterval";
    public static final String KEY_ACTION = "action"; 
    
    /**
     * Values of KEY_ACTION; onStartCommand ignores any other value.
     */
    public static final String SNOOZE_ACTION = "snooze";
    public static final String DELETE_ACTION = "delete";

    /**
     * Values of KEY_ALARM_TYPE; dismissAll and snoozeAll send any value other than the task type
     * down the event branch.
     */
    public static final String ALARM_TYPE_EVENT = "AlarmEvent";
    public static final String ALARM_TYPE_TASK = "AlarmTask";

    /**
     * Used as the notify/cancel ids and also as the request codes of the two delete
     * PendingIntents.
     */
    public static final int TASK_NOTIFICATION_ID = 101;
    public static final int EVENT_NOTIFICATION_ID = 102;
    
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

	/**
	 * Created lazily by initDatabase. Its context's content resolver serves every alarm query and
	 * update, and its tables resolve task and event items.
	 */
	MainDbInterface mDb;
	
	
	/**
	 * Static accessor for alarm uri.
	 */
	static Uri getEventAlarmUri() {
		// Event alarms are stored per event instance, keyed by instance_alarm_id together with
		// instance_id.
		return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/instance_alarms");
	}

	
	/**
	 * Static accessor for alarm uri.
	 */
	static Uri getTaskAlarmUri() {
		return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/task_alarms");
	}


	/**
	 *  Static accessor for a list of alarm items
	 */
	public static Vector<AlarmInfo> getAlarmItems(MainDbInterface db, String strType) {
		// Builds one AlarmInfo for each due, undismissed alarm of the given type whose item still
		// resolves; rows whose lookup returns null are skipped, and a null db or an unrecognised
		// type gives an empty vector.
		Vector<AlarmInfo> items = new Vector<AlarmInfo>();
		
		if (db != null) {
			if (strType.equals(ALARM_TYPE_TASK)) {
				// The selection embeds the current time in milliseconds, so each call sees exactly
				// the alarms due up to that moment and not yet dismissed.
				Cursor cur = db.mCtx.getContentResolver().query(getTaskAlarmUri(),
						new String[] { 
							"task_alarm_id",
							"task_id" },
						"date_alarm<" + System.currentTimeMillis() + " AND dismissed = 0", 
						null, 
						null);
	    		
				if (cur != null) {
					if (cur.moveToFirst()) {
						do {
							// Column 1 is task_id and column 0 is task_alarm_id, following the
							// projection order.
							ModelTask modelTask = db.mTblTask.get(cur.getLong(1));
							if (modelTask != null) {
								items.add(new AlarmInfo(modelTask, cur.getLong(0)));
							}
						}
						while (cur.moveToNext());
					}				
					cur.close();
				} 
			}
			else if (strType.equals(ALARM_TYPE_EVENT)) {
				Cursor cur = db.mCtx.getContentResolver().query(getEventAlarmUri(),
						new String[] { 
							"instance_alarm_id",
							"instance_id" },
						"date_alarm<" + System.currentTimeMillis() + " AND dismissed = 0", 
						null, 
						null);
	    		
				if (cur != null) {
					if (cur.moveToFirst()) {
						do {
							ModelEvent modelEvent = db.mTblEvent.getByInstanceId(cur.getLong(1));
							if (modelEvent != null) {
								// The model's id is overwritten with the instance id, so the
								// AlarmInfo carries the instance rather than the event's own id.
								modelEvent.setId(cur.getLong(1));
								if (modelEvent != null) {
									items.add(new AlarmInfo(modelEvent, cur.getLong(0)));
								}
							}
						}
						while (cur.moveToNext());
					}				
					cur.close();
				}
			}
		}
		
		return items;
	}
	
	
    /**
     * Alarm ids currently shown in each notification, with null meaning none shown. The updaters
     * compare against and replace them, and dismiss or snooze without an alarm id acts on all of
     * them; being static, they are shared by every instance in the process.
     */
    static volatile Vector<Long> mvDisplayedTaskAlarmIds;
    static volatile Vector<Long> mvDisplayedEventAlarmIds;
    
	
	/**
	 * Query the due, undismissed alarms and update the notifications for them.
	 */
	private void updateAlarms() {
		// Update event and task alarms
		if (mDb != null) {
			// Tasks
			Cursor alarmCur = mDb.mCtx.getContentResolver().query(
					getTaskAlarmUri(),
					new String[] { 
						"task_alarm_id",
						"task_id" },
					"date_alarm<" + System.currentTimeMillis() + " AND dismissed = 0", 
					null, 
					null);
    		
			if (alarmCur != null) {
				// Parallel vectors: the same index holds the alarm id and item id from one row.
				Vector<Long> vAlarmIds = new Vector<Long>();
				Vector<Long> vModelIds = new Vector<Long>();
				if (alarmCur.moveToFirst()) {
					do {
						vAlarmIds.add(alarmCur.getLong(0));
						vModelIds.add(alarmCur.getLong(1));
					}
					while (alarmCur.moveToNext());
				}				
				alarmCur.close();
				// Called even when the cursor is empty, so an empty result cancels a notification
				// that is showing.
				updateTaskNotifications(vAlarmIds, vModelIds);
			}
		
			// Events
			alarmCur = mDb.mCtx.getContentResolver().query(
					getEventAlarmUri(),
					new String[] { 
						"instance_alarm_id",
						"instance_id" },
					"date_alarm<" + System.currentTimeMillis() + " AND dismissed = 0", 
					null, 
					null);
    		
			if (alarmCur != null) {
				Vector<Long> vAlarmIds = new Vector<Long>();
				Vector<Long> vModelIds = new Vector<Long>();
				if (alarmCur.moveToFirst()) {
					do {
						vAlarmIds.add(alarmCur.getLong(0));
						vModelIds.add(alarmCur.getLong(1));
					}
					while (alarmCur.moveToNext());
				}				
				alarmCur.close();
				updateEventNotifications(vAlarmIds, vModelIds);
			}
		}		
	}
	
	
	/**
	 * Action taken to dismiss specified alarms.
	 */
	void dismissAll(Bundle data) {
		if (mDb != null) {
			// Zero stands for "no KEY_ALARM_ID extra" and selects every displayed alarm of the
			// type.
			long alarmId = 0;
			if (data.containsKey(KEY_ALARM_ID)) {
				alarmId = data.getLong(KEY_ALARM_ID);
			}		
			
			String strType = data.getString(KEY_ALARM_TYPE);
			// Dismissing tasks...
			if (strType.equals(ALARM_TYPE_TASK)) {
				if (mvDisplayedTaskAlarmIds != null) {
					Log.i(TAG, "Dismissing " + mvDisplayedTaskAlarmIds.size() + " tasks");
					String alarmIds;
					// The displayed ids are turned into strings and passed with a comma separator
					// to Utils.strAssemble to form the IN list.
					if (alarmId == 0) {
						alarmIds =  "";
						Vector<String> vIds = new Vector<String>();
						Enumeration<Long> eNum = mvDisplayedTaskAlarmIds.elements();				
						while (eNum.hasMoreElements()) {
							vIds.add(eNum.nextElement() + "");
						}
						
						if (vIds.size() != 0) {
							alarmIds = Utils.strAssemble(",", vIds);
						}
					}
					else {
						alarmIds = "" + alarmId;
					}
					
					ContentValues cv = new ContentValues();
					cv.put("dismissed", 1);
					// Setting dismissed to 1 removes the rows from the "dismissed = 0" query, and
					// the immediate updateAlarms refreshes the notification without waiting for
					// the next tick.
					mDb.mCtx.getContentResolver().update(getTaskAlarmUri(), cv, "task_alarm_id IN (" + alarmIds + ")", null);
					updateAlarms();
				}
			}
			// Dismissing events...
			else {
				if (mvDisplayedEventAlarmIds != null) {
					Log.i(TAG, "Dismissing " + mvDisplayedEventAlarmIds.size() + " events");
					String alarmIds;
					if (alarmId == 0) {
						alarmIds =  "";
						Vector<String> vIds = new Vector<String>();
						Enumeration<Long> eNum = mvDisplayedEventAlarmIds.elements();				
						while (eNum.hasMoreElements()) {
							vIds.add(eNum.nextElement() + "");
						}
						
						if (vIds.size() != 0) {
							alarmIds = Utils.strAssemble(",", vIds);
						}
					}
					else {
						alarmIds =	"" + alarmId;
					}
					
					ContentValues cv = new ContentValues();
					cv.put("dismissed", 1);
					mDb.mCtx.getContentResolver().update(getEventAlarmUri(), cv, "instance_alarm_id IN (" + alarmIds + ")", null);
					updateAlarms();
				}
			}				
		}
	}

	
	/**
	 * Action taken to snooze specified alarms.
	 */
	void snoozeAll(Bundle data) {
		if (mDb != null) {
			long lAlarmId = 0;
			if (data.containsKey(KEY_ALARM_ID)) {
				lAlarmId = data.getLong(KEY_ALARM_ID);
			}		

			// Snooze interval in minutes, defaulting to 5 when the extra is absent.
			int iInterval = 5;
			if (data.containsKey(KEY_SNOOZE_INTERVAL)) {
				iInterval = data.getInt(KEY_SNOOZE_INTERVAL);
			}		

			String strType = data.getString(KEY_ALARM_TYPE);
			// Snoozing tasks...
			if (strType.equals(ALARM_TYPE_TASK)) {
				if (mvDisplayedTaskAlarmIds != null) {
					Log.i(TAG, "Snoozing " + mvDisplayedTaskAlarmIds.size() + " tasks");
					String alarmIds;
					if (lAlarmId == 0) {
						alarmIds =  "";
						Vector<String> vIds = new Vector<String>();
						Enumeration<Long> eNum = mvDisplayedTaskAlarmIds.elements();				
						while (eNum.hasMoreElements()) {
							vIds.add(eNum.nextElement() + "");
						}
						
						if (vIds.size() != 0) {
							alarmIds = Utils.strAssemble(",", vIds);
						}
					}
					else {
						alarmIds = "" + lAlarmId;
					}
					
					ContentValues cv = new ContentValues();
					// New alarm time = now + interval minutes in ms; for the default of 5 that is
					// 5 × 60 × 1000 = 300000 ms ahead. The long cast keeps large intervals from
					// overflowing int, and the rows drop out of the due query until that time
					// passes.
					cv.put("date_alarm", System.currentTimeMillis() + ((long)iInterval * 60L * 1000L));
					mDb.mCtx.getContentResolver().update(getTaskAlarmUri(), cv, "task_alarm_id IN (" + alarmIds + ")", null);
					updateAlarms();
				}
			}
			// Snoozing events...
			else {
				if (mvDisplayedEventAlarmIds != null) {
					Log.i(TAG, "Snoozing " + mvDisplayedEventAlarmIds.size() + " events");
					String alarmIds;
					if (lAlarmId == 0) {
						alarmIds =  "";
						Vector<String> vIds = new Vector<String>();
						Enumeration<Long> eNum = mvDisplayedEventAlarmIds.elements();				
						while (eNum.hasMoreElements()) {
							vIds.add(eNum.nextElement() + "");
						}
						
						if (vIds.size() != 0) {
							alarmIds = Utils.strAssemble(",", vIds);
						}
					}
					else {
						alarmIds =	"" + lAlarmId;
					}
					
					ContentValues cv = new ContentValues();
					cv.put("date_alarm", System.currentTimeMillis() + ((long)iInterval * 60L * 1000L));
					mDb.mCtx.getContentResolver().update(getEventAlarmUri(), cv, "instance_alarm_id IN (" + alarmIds + ")", null);
					updateAlarms();
				}
			}				
		}
	}

	
    /**
     * Registered in onCreate for ACTION_TIME_TICK. It calls initDatabase first because a tick can
     * arrive before onStartCommand has created mDb.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            // ensure database is up and running
            initDatabase();
            
            if (action.equals(Intent.ACTION_TIME_TICK)) {
            	if (mDb != null) {
            		updateAlarms();
            	}
            }
        }
    };
        
	
    /**
     * Message handler; not used at the moment.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {			
        }
    }
    

	/* 
	 * Create or cancel the notification as needed, based upon the given
	 * vectors of alarm ids and business object ids for their respective
	 * alarms.
	 */
	private void updateTaskNotifications(Vector<Long> vAlarmIds, Vector<Long> vBoIds) {
		// Vector.equals compares element by element in order, so the same ids in a different order
		// still count as a change and rebuild the notification.
		if (mDb != null) {
			if (mvDisplayedTaskAlarmIds == null) {
				mvDisplayedTaskAlarmIds = new Vector<Long>();
			}
			
			// If the alarm list has not changed do nothing, otherwise adjust
			// the notification listing...
			if (!vAlarmIds.equals(mvDisplayedTaskAlarmIds)) {		 	    
				// Prepare for notification changes...			
			    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			 		    
				// Prepare for what will happen on a click...
				Intent notifIntent = new Intent();
				// Tapping the notification opens the task alarm list; NEW_TASK is set because the
				// activity is started from outside any activity.
				notifIntent.setClass(this, TaskAlarmListActivity.class);
				notifIntent.setFlags(notifIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
				notifIntent.putExtra(KEY_ALARM_TYPE, ALARM_TYPE_TASK);
				
				// Prepare what will happen if it is cleared...
				Intent clearIntent = new Intent();
				// Clearing the notification broadcasts DELETE_ACTION to AlarmReceiver with the
				// task type and no alarm id.
				clearIntent.setClass(this, AlarmReceiver.class);
				clearIntent.setAction(DELETE_ACTION);
				clearIntent.putExtra(KEY_ALARM_TYPE, ALARM_TYPE_TASK);
			    
				// If there are alarms to notify about, setup and display the
				// notification...
				if (vBoIds.size() != 0) {
					// Prepare notification info...
					String strTitle = "";
					String strText = "";
					// With one item, the title reads "1" plus the singular label and the text is
					// the task subject. With several, the title is the count plus the plural label
					// and the text stays empty.
					if (vBoIds.size() == 1) {
						strTitle = "1 " + getString(R.string.label_alarm_task);
						ModelTask modelTask =mDb.mTblTask.get(vBoIds.elementAt(0).longValue());
						if (modelTask != null) {
							strText = modelTask.getDisplaySubject(this);
						}
					}
					else {
						strTitle =	vBoIds.size() + " " + getString(R.string.label_alarm_tasks);								
					}

					// The ticker shows the subject when there is one, otherwise the title.
					Notification notif = new Notification(R.drawable.task_notif, strText.length() == 0 ? strTitle : strText, System.currentTimeMillis());
					notif.setLatestEventInfo(AlarmService.this, strTitle, strText, PendingIntent.getActivity(AlarmService.this, 0, notifIntent, 0));
					// Own request code so the task and event clear intents stay distinct
					notif.deleteIntent = PendingIntent.getBroadcast(AlarmService.this, TASK_NOTIFICATION_ID, clearIntent, 0);
					
					// If any of the alarms currently notified about is new,
					// alert the user...
					Enumeration<Long> eNum = vAlarmIds.elements();
					// Sound, vibration and lights are turned on only if some id was not already
					// displayed. For example, displayed {3,4} becoming {4} redraws silently, while
					// {4,5} alerts because 5 is new.
					while (eNum.hasMoreElements()) {
						if (!mvDisplayedTaskAlarmIds.contains(eNum.nextElement())) {
							notif.defaults = Notification.DEFAULT_ALL;
							break;
						}
					}					

					// Complete notification setup and display...
					notif.number = vBoIds.size();
					nm.notify(TASK_NOTIFICATION_ID, notif);
					Log.i(TAG, "Task Notifications: Notification displayed");
				}
				else {
					Log.i(TAG, "Task Notifications: Notification canceled");
					nm.cancel(TASK_NOTIFICATION_ID);					
					// Reset to null after cancelling; the next call starts again from an empty
					// vector, so any later alarm counts as new.
					mvDisplayedTaskAlarmIds = null;
					return;
				}
				
				// Save new displayed list...
				mvDisplayedTaskAlarmIds = vAlarmIds;
			}			
		}
	}

	
	/* 
	 * Create or cancel the notification as needed, based upon the given
	 * vectors of alarm ids and business object ids for their respective
	 * alarms.
	 */
	private void updateEventNotifications(Vector<Long> vAlarmIds, Vector<Long> vBoIds) {
		if (mDb != null) {
			if (mvDisplayedEventAlarmIds == null) {
				mvDisplayedEventAlarmIds = new Vector<Long>();
			}

			// If the alarm list has not changed do nothing, otherwise adjust
			// the notification listing...
			if (!vAlarmIds.equals(mvDisplayedEventAlarmIds)) {		 	    
				// Prepare for notification changes...			
			    NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			 		    
				// Prepare for what will happen on a click...
				Intent notifIntent = new Intent();
				// Same structure as the task path, but it opens the event alarm list and carries
				// the event type.
				notifIntent.setClass(this, EventAlarmListActivity.class);
				notifIntent.setFlags(notifIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
				notifIntent.putExtra(KEY_ALARM_TYPE, ALARM_TYPE_EVENT);
				
				// Prepare what will happen if it is cleared...
				Intent clearIntent = new Intent();
				clearIntent.setClass(this, AlarmReceiver.class);
				clearIntent.setAction(DELETE_ACTION);
				clearIntent.putExtra(KEY_ALARM_TYPE, ALARM_TYPE_EVENT);
			    
				// If there are alarms to notify about, setup and display the
				// notification...
				if (vBoIds.size() != 0) {
					// Prepare notification info...
					String strTitle = "";
					String strText = "";
					if (vBoIds.size() == 1) {
						strTitle =	"1 " + getString(R.string.label_alarm_event);
						// Item ids here are instance ids from instance_alarms, so the lookup goes
						// by instance.
						ModelEvent modelEvent = mDb.mTblEvent.getByInstanceId(vBoIds.elementAt(0).longValue());
						if (modelEvent != null) {
							strText = modelEvent.getDisplaySubject(this, mDb);
						}
					}
					else {
						strTitle = vBoIds.size() + " " + getString(R.string.label_alarm_events);								
					}

					// As for tasks, the ticker falls back to the title when no subject was found.
					Notification notif = new Notification(R.drawable.event_notif, strText.length() == 0 ? strTitle : strText, System.currentTimeMillis());
					notif.setLatestEventInfo(AlarmService.this, strTitle, strText, PendingIntent.getActivity(AlarmService.this, 0, notifIntent, 0));
					// Own request code so the task and event clear intents stay distinct
					notif.deleteIntent = PendingIntent.getBroadcast(AlarmService.this, EVENT_NOTIFICATION_ID, clearIntent, 0);
					
					// If any of the alarms currently notified about is new,
					// alert the user...
					Enumeration<Long> eNum = vAlarmIds.elements();
					// Alerts with DEFAULT_ALL only when an event alarm id not previously displayed
					// is present.
					while (eNum.hasMoreElements()) {
						if (!mvDisplayedEventAlarmIds.contains(eNum.nextElement())) {
							notif.defaults = Notification.DEFAULT_ALL;
							break;
						}
					}					

					// Complete notification setup and display...
					notif.number = vBoIds.size();
					nm.notify(EVENT_NOTIFICATION_ID, notif);
					Log.i(TAG, "Event Notifications: Notification displayed");
				}
				else {
					Log.i(TAG, "Event Notifications: Notification canceled");
					nm.cancel(EVENT_NOTIFICATION_ID);					
					// Null marks that no event notification is shown.
					mvDisplayedEventAlarmIds = null;
					return;
				}
				
				// Save new displayed list...
				mvDisplayedEventAlarmIds = vAlarmIds;
			}			
		}
	}

	
	/**
	 * Registers the minute tick receiver, which drives all periodic notification refreshes.
	 */
	@Override
	public void onCreate() {
        // Receive time tick event
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(mIntentReceiver, filter);
	}
	
	
	/**
	 * Creates the database interface once; later calls reuse it.
	 */
	public void initDatabase() {
		if (mDb == null) {
			mDb = new MainDbInterface(this);
		}
	}
	
		    
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service works only through start intents and the tick
		// receiver.
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Every start also makes sure the database exists, so the tick receiver has something to
    	// query.
    	Log.i(TAG, "Service started");
    	
    	initDatabase();
    	
		// Handle dismiss/snooze commands sent on the user's behalf...
		if (intent != null) {
			if (mDb != null) {				
				Bundle data = intent.getExtras();
				if (data != null) {
					// Snooze or dismiss alarms as per user request...
					if (data.containsKey(KEY_ACTION)) {
						String action = data.getString(KEY_ACTION);					
						if (action.equals(DELETE_ACTION)) {
					    	Log.i(TAG, "Service received DISMISS command, proceeding");
							dismissAll(data);
						}
						else if (action.equals(SNOOZE_ACTION)) {
					    	Log.i(TAG, "Service received SNOOZE command, proceeding");
							snoozeAll(data);
						}
					}
				}
			}
		}
		// START_STICKY asks the system to recreate the service if it is killed, which re-registers
		// the tick receiver in onCreate.
		return Service.START_STICKY;
	}

	
	/**
	 * Pairs a task or event model with the id of its alarm row, as built by getAlarmItems.
	 */
	public static class AlarmInfo {
		public BaseModel mModel;
		public long mAlarmId;
		
		public AlarmInfo(BaseModel item, long id) {
			mModel = item;
			mAlarmId = id;
		}
	}
	
	    
	@Override
	public void onDestroy() {
	}
}
