/*
 * Drives the alarm path end to end. Tasks and events with reminders are committed through
 * MainDbInterface, and tick() moves every stored alarm time back to stand for elapsed time, then
 * broadcasts ACTION_TIME_TICK. AlarmService then posts one task notification and one event
 * notification, whose content intents open the alarm list activities that dismiss or snooze rows.
 * Those actions reach the service as broadcasts and started-service intents, which deliver() pumps
 * by hand into the single service built in setUp. due() counts what AlarmService.getAlarmItems
 * reports for a type. The service's static displayed-id sets are reset first so counts start from
 * nothing.
 */
package net.ixsaza.pocketinformant.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.Proxy;
import java.util.Map;

import net.ixsaza.pocketinformant.Host;
import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.viewer.EventView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/** Alarm jobs: due reminders become notifications, whose alarm lists open, dismiss and snooze them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
	/**
	 * One minute in milliseconds; every offset in the tests is built from it.
	 */
	static final long MIN = 60000L;
	final Context mCtx = RuntimeEnvironment.getApplication();
	MainDbInterface mDb;
	AlarmService mService;
	ShadowNotificationManager mNotes;

	@Before
	public void setUp() {
		Host.setUp();
		AlarmService.mvDisplayedTaskAlarmIds = null;	// the service's memory of an earlier test's notifications
		AlarmService.mvDisplayedEventAlarmIds = null;
		mDb = new MainDbInterface(mCtx);
		// This single created service is the one every queued start intent is handed to in
		// deliver().
		mService = Robolectric.buildService(AlarmService.class).create().get();
		mNotes = shadowOf((NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// Jobs

	@Test
	public void dueEventAndTaskAlarmsAreNotified() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// Setting up the main activity must start AlarmService.
		assertEquals(AlarmService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// The event starts 30 minutes ahead with a reminder 15 minutes before it, so its alarm is
		// 15 minutes ahead; the task's alarm is 10 minutes ahead. Moving 20 minutes makes both
		// due.
		event("Dentist", 30 * MIN, "15");
		task("Pay rent");
		tick(20 * MIN);

		Notification task = mNotes.getNotification(AlarmService.TASK_NOTIFICATION_ID);
		assertEquals("1 " + mCtx.getString(R.string.label_alarm_task), task.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Pay rent", task.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Pay rent", task.tickerText.toString());
		assertEquals(Notification.DEFAULT_ALL, task.defaults);
		assertEquals(TaskAlarmListActivity.class.getName(), shadowOf(task.contentIntent).getSavedIntent().getComponent().getClassName());
		// Clearing the notification sends a broadcast, not an activity start. It carries the alarm
		// type so only that type's alarms are dismissed.
		Intent clear = shadowOf(task.deleteIntent).getSavedIntent();
		assertTrue(shadowOf(task.deleteIntent).isBroadcast());
		assertEquals(AlarmService.DELETE_ACTION, clear.getAction());
		assertEquals(AlarmService.ALARM_TYPE_TASK, clear.getStringExtra(AlarmService.KEY_ALARM_TYPE));

		Notification event = mNotes.getNotification(AlarmService.EVENT_NOTIFICATION_ID);
		assertEquals("1 " + mCtx.getString(R.string.label_alarm_event), event.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Dentist", event.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(EventAlarmListActivity.class.getName(), shadowOf(event.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(AlarmService.ALARM_TYPE_EVENT, shadowOf(event.deleteIntent).getSavedIntent().getStringExtra(AlarmService.KEY_ALARM_TYPE));
	}

	@Test
	public void alarmListShowsAlarmsAndOpensTheItem() {
		long id = event("Dentist", 30 * MIN, "15");
		tick(20 * MIN);
		AlarmListActivity list = open(AlarmService.EVENT_NOTIFICATION_ID);
		assertEquals(mCtx.getString(R.string.title_event_alarms), list.getTitle().toString());
		ListView rows = list.getListView();
		assertEquals("Dentist", ((Map<?, ?>) rows.getAdapter().getItem(0)).get(AlarmListActivity.KEY_ITEM_SUBJECT));
		// Tapping the row must open EventView with the event's row id.
		shadowOf(rows).performItemClick(0);
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(EventView.class.getName(), view.getComponent().getClassName());
		assertEquals(id, view.getLongExtra("rowId", 0));
		// Opening the item also sends a dismissal, which takes effect only after deliver() hands
		// it to the service. After that the notification is gone and the list finishes.
		deliver();
		assertEquals(0, due(AlarmService.ALARM_TYPE_EVENT));
		assertNull(mNotes.getNotification(AlarmService.EVENT_NOTIFICATION_ID));
		assertTrue(list.isFinishing());
	}

	@Test
	public void dismissOneAllOrByClearingTheNotification() {
		task("Pay rent");
		task("Water plants");
		event("Dentist", 30 * MIN, "15");
		tick(20 * MIN);
		AlarmListActivity list = open(AlarmService.TASK_NOTIFICATION_ID);
		((RoboMenuItem) menu(list, 0).findItem(Menu.FIRST + 1000)).click();
		deliver();
		assertEquals(1, due(AlarmService.ALARM_TYPE_TASK));
		assertEquals(1, list.getListView().getAdapter().getCount());
		list.onClick(list.mDismissAll);
		deliver();
		assertEquals(0, due(AlarmService.ALARM_TYPE_TASK));
		// Clearing the event notification is simulated by sending its delete intent, which leaves
		// no alarm due and no notification shown.
		send(mNotes.getNotification(AlarmService.EVENT_NOTIFICATION_ID).deleteIntent);
		deliver();
		assertEquals(0, due(AlarmService.ALARM_TYPE_EVENT));
		assertTrue(mNotes.getAllNotifications().isEmpty());
	}

	@Test
	public void snoozeOneForAnIntervalOrAllForTheDefault() {
		// Stored as a string. The Snooze all button shows it in its label, as checked just below.
		new AppPreferences(mCtx, true).setString(AppPreferences.ALARM_DEFAULT_SNOOZE, "10");
		task("Pay rent");
		task("Water plants");
		task("Call mum");
		tick(20 * MIN);
		AlarmListActivity list = open(AlarmService.TASK_NOTIFICATION_ID);
		assertTrue(list.mSnoozeAll.getText().toString().endsWith("(10 " + mCtx.getString(R.string.label_minutes) + ")"));
		// The first row's alarm id is taken before snoozing, so its time can be read back from the
		// task alarm table afterwards.
		long first = alarmIdAt(list, 0);
		((RoboMenuItem) menu(list, 0).findItem(Menu.FIRST + 1006)).click();	// 1 hour
		deliver();
		// The 2000 ms tolerance covers the time that passes between the snooze and this check.
		assertEquals(60 * MIN, alarmTime(first) - System.currentTimeMillis(), 2000);
		assertEquals(2, due(AlarmService.ALARM_TYPE_TASK));
		list.onClick(list.mSnoozeAll);
		deliver();
		assertEquals(0, due(AlarmService.ALARM_TYPE_TASK));
		assertEquals(10 * MIN, alarmTime(alarmIdAt(list, 0)) - System.currentTimeMillis(), 2000);
		// Moving 11 minutes passes the 10-minute snoozes of the two alarms snoozed together but
		// not the hour-long one. Two are due again and the title switches to the plural label.
		tick(11 * MIN);
		assertEquals(2, due(AlarmService.ALARM_TYPE_TASK));
		assertEquals("2 " + mCtx.getString(R.string.label_alarm_tasks),
				mNotes.getNotification(AlarmService.TASK_NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	// Rules beneath

	/** Due: set before now and not dismissed; the app stores no reminder that is already past, nor one of a completed task. */
	@Test
	public void whichAlarmsAreDue() {
		// With the start 30 minutes ahead, only the 15-minute reminder is stored; the completed
		// task (progress 100) gets no reminder. Nothing is due before the clock moves.
		event("Standup", 30 * MIN, "15,60");	// the 60 would be past
		task("Pay rent");
		ModelTask done = new ModelTask();
		done.setSubject("Done");
		done.setProgress(100);
		done.setDateAlarm(System.currentTimeMillis() + 10 * MIN);
		mDb.mTblTask.commit(done, false);
		assertEquals(0, due(AlarmService.ALARM_TYPE_EVENT) + due(AlarmService.ALARM_TYPE_TASK));
		tick(20 * MIN);
		assertEquals(1, due(AlarmService.ALARM_TYPE_EVENT));
		assertEquals(1, due(AlarmService.ALARM_TYPE_TASK));
		ContentValues dismissed = new ContentValues();
		dismissed.put("dismissed", 1);
		// A null selection marks every task alarm row dismissed at once, which must remove it from
		// the due count.
		mCtx.getContentResolver().update(AlarmService.getTaskAlarmUri(), dismissed, null, null);
		assertEquals(0, due(AlarmService.ALARM_TYPE_TASK));
	}

	/** Each snooze label's interval is the one applied; the notification alerts only for alarms not already shown. */
	@Test
	public void snoozeLabelsAndNotificationUpdates() {
		// Twelve tasks, one for each snooze menu item from 1001 to 1012, so each item can snooze
		// the row that is first at that point.
		for (int i = 0; i < 12; i++)
			task("Task " + i);
		tick(20 * MIN);
		assertEquals("12 " + mCtx.getString(R.string.label_alarm_tasks),
				mNotes.getNotification(AlarmService.TASK_NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		AlarmListActivity list = open(AlarmService.TASK_NOTIFICATION_ID);
		for (int id = Menu.FIRST + 1001; id <= Menu.FIRST + 1012; id++) {
			long alarm = alarmIdAt(list, 0);
			RoboMenuItem item = (RoboMenuItem) menu(list, 0).findItem(id);
			// Word 1 is the count and word 2 the unit. For example, "Snooze 2 hours" gives 2 × 60
			// × 60000 = 7,200,000 ms, which the alarm must lie ahead of now.
			String[] label = item.getTitle().toString().split(" ");	// "Snooze 2 hours"
			long unit = label[2].startsWith("min") ? MIN : label[2].startsWith("hour") ? 60 * MIN : 24 * 60 * MIN;
			item.click();
			deliver();
			assertEquals(item.getTitle().toString(), Long.parseLong(label[1]) * unit, alarmTime(alarm) - System.currentTimeMillis(), 2000);
			Notification n = mNotes.getNotification(AlarmService.TASK_NOTIFICATION_ID);
			if (n != null)
				assertEquals(0, n.defaults);	// fewer alarms: updated silently
		}
		// After all twelve alarms are snoozed none are due, so the task notification is removed.
		assertNull(mNotes.getNotification(AlarmService.TASK_NOTIFICATION_ID));
	}

	// Helpers

	long event(String subject, long startsIn, String alarms) {
		// Commits an event one hour long that starts startsIn from now, with the given
		// comma-separated reminder list, and returns its row id.
		ModelEvent e = new ModelEvent();
		e.setSubject(subject);
		e.setDateStart(System.currentTimeMillis() + startsIn);
		e.setDateEnd(e.getDateStart() + 60 * MIN);
		e.setAlarmList(alarms);
		e.modify();
		return mDb.mTblEvent.commit(e, false, false).getId();
	}

	/**
	 * Commits a task whose alarm is 10 minutes ahead and returns the id set on the model by the
	 * commit.
	 */
	long task(String subject) {
		ModelTask t = new ModelTask();
		t.setSubject(subject);
		t.setDateAlarm(System.currentTimeMillis() + 10 * MIN);
		t.modify();
		mDb.mTblTask.commit(t, false);
		return t.getId();
	}

	/** The clock moves on by the given time (every stored alarm moves back by it), and the minute ticks. */
	void tick(long passed) {
		// Each alarm row's date_alarm is lowered by passed, and the row is matched on its first
		// column's value. The tick broadcast then makes the app recheck against the unmoved clock,
		// and idling the looper delivers it.
		for (Uri uri : new Uri[] { AlarmService.getTaskAlarmUri(), AlarmService.getEventAlarmUri() }) {
			Cursor c = mCtx.getContentResolver().query(uri, null, null, null, null);
			while (c.moveToNext()) {
				ContentValues v = new ContentValues();
				v.put("date_alarm", c.getLong(c.getColumnIndex("date_alarm")) - passed);
				mCtx.getContentResolver().update(uri, v, c.getColumnName(0) + " = ?", new String[] { c.getString(0) });
			}
			c.close();
		}
		mCtx.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		ShadowLooper.idleMainLooper();
	}

	int due(String type) {
		return AlarmService.getAlarmItems(mDb, type).size();
	}

	long alarmTime(long alarmId) {
		// Reads only the task alarm table, so it serves task alarm ids alone.
		Cursor c = mCtx.getContentResolver().query(AlarmService.getTaskAlarmUri(), new String[] { "date_alarm" }, "task_alarm_id = ?", new String[] { "" + alarmId }, null);
		c.moveToFirst();
		long t = c.getLong(0);
		c.close();
		return t;
	}

	/** The alarm list that tapping the notification opens. */
	AlarmListActivity open(int notification) {
		Intent i = shadowOf(mNotes.getNotification(notification).contentIntent).getSavedIntent();
		// The expected list class follows from the notification id. The activity is built with the
		// notification's own intent so its extras reach the list.
		Class<? extends AlarmListActivity> cls = notification == AlarmService.EVENT_NOTIFICATION_ID ? EventAlarmListActivity.class : TaskAlarmListActivity.class;
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static long alarmIdAt(AlarmListActivity list, int row) {
		// Rows are maps of strings, so the alarm id is parsed back to a long.
		return Long.parseLong(list.mItems.get(row).get(AlarmListActivity.KEY_ALARM_ID));
	}

	/** The long-press menu of a row. */
	static RoboMenu menu(AlarmListActivity list, int row) {
		final RoboMenu menu = new RoboMenu(list);
		// A ContextMenu proxy lets onCreateContextMenu fill a RoboMenu. Methods declared on
		// ContextMenu itself do nothing and return the proxy, which keeps chained header setters
		// working, and Menu methods are forwarded to the RoboMenu.
		ContextMenu context = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
		ListView rows = list.getListView();
		// The menu info gives the row as both its position and its id.
		list.onCreateContextMenu(context, rows, new AdapterView.AdapterContextMenuInfo(rows, row, row));
		return menu;
	}

	/** What the platform does with a sent PendingIntent. */
	void send(PendingIntent pi) {
		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled intent fails the test instead of being ignored.
			throw new AssertionError(e);
		}
	}

	/** The platform hands the app's broadcasts to AlarmReceiver and the intents it starts to the running service. */
	void deliver() {
		// Idling first lets queued broadcasts reach AlarmReceiver, which queues service starts.
		// Each start is then passed to the one service, and the loop runs until none are left,
		// including starts queued while earlier ones are handled.
		ShadowLooper.idleMainLooper();
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			mService.onStartCommand(started, 0, 1);
	}
}
