/*
 * Robolectric tests of what other apps reach: view and edit intents handled by MainActivity, how
 * the package manager resolves such intents, and the content provider under BASE. Intents are fed
 * by building MainActivity with them, after the last opened view is set to the task list, and the
 * activity it starts is taken with next(). Provider tests insert, query, update and delete through
 * the ContentResolver, then check the database, the recorded broadcasts, clearing, and how URIs
 * are routed.
 */
package net.ixsaza.pocketinformant;

import static net.ixsaza.pocketinformant.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.Vector;

import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.editor.EventEdit;
import net.ixsaza.pocketinformant.editor.TaskEdit;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.viewer.EventView;
import net.ixsaza.pocketinformant.viewer.TaskView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What other apps reach: the item intents of the main screen and the database content provider. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	/**
	 * Table paths are appended to this, optionally followed by "/" and a row id.
	 */
	static final String BASE = "content://" + DatabaseProvider.AUTHORITY + "/";
	final Context mCtx = RuntimeEnvironment.getApplication();
	final ContentResolver mResolver = mCtx.getContentResolver();
	MainDbInterface mDb;

	@Before
	public void setUp() {
		Host.setUp();
		mDb = db();
	}

	// Jobs

	@Test
	public void openAnEventOrATaskFromOutside() {
		ModelEvent e = new ModelEvent();
		e.setSubject("Concert");
		e.setCalendarId(1);
		e = mDb.mTblEvent.commit(e);
		// A bare "TableEvent/<id>" data URI, with no scheme, makes MainActivity start the event
		// viewer for that row.
		EventView event = next(caller(new Intent(Intent.ACTION_VIEW, Uri.parse("TableEvent/" + e.getId()))));
		assertTrue(text(event).contains("Concert"));
		TaskView task = next(caller(new Intent(Intent.ACTION_VIEW, Uri.parse("TableTask/" + task("Tickets").getId()))));
		assertTrue(text(task).contains("Tickets"));

		// HostProviders.install makes the EVENTS provider answer, so the insert below succeeds.
		HostProviders.install();
		ContentValues v = values("title", "Recital");
		v.put("calendar_id", HostProviders.msGoogleCalendar);
		v.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		// The event runs from 20:00 to 21:00 today.
		v.put("dtstart", Utils.getToday() + 20 * HOUR);
		v.put("dtend", Utils.getToday() + 21 * HOUR);
		Uri android = mResolver.insert(HostProviders.EVENTS, v);
		// The inserted row's URI, typed as a calendar event item, is the intent another app would
		// send.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android, "vnd.android.cursor.item/event");
		assertTrue(reachesMain(view));
		assertTrue(text((EventView) next(caller(view))).contains("Recital"));
	}

	@Test
	public void createOrEditAnItemFromOutside() {
		// Begins three days ahead at 18:00. The intent sets the end two hours later.
		long begin = Utils.addDays(Utils.getToday(), 3) + 18 * HOUR;
		Intent insert = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event").putExtra("beginTime", begin)
				.putExtra("endTime", begin + 2 * HOUR).putExtra("title", "Opera").putExtra("description", "Row 5");
		assertTrue(reachesMain(insert));
		// With ACTION_INSERT and the same type, or ACTION_EDIT with neither data nor type, the
		// intent does not resolve to the main screen.
		assertFalse(reachesMain(new Intent(insert).setAction(Intent.ACTION_INSERT)));
		assertFalse(reachesMain(new Intent(Intent.ACTION_EDIT)));
		caller(new Intent(Intent.ACTION_EDIT, Uri.parse("content://com.android.calendar/events/999")));	// gone: no editor, no crash
		EventEdit edit = next(caller(insert));
		click(edit, R.string.menu_save);
		// Reading row 1 relies on the saved event being the first event in the fresh database.
		ModelEvent opera = mDb.mTblEvent.get(1, 0);
		assertEquals("Opera", opera.getSubject());
		assertEquals("Row 5", opera.getNote());
		assertEquals(begin, opera.getDateStart());
		assertEquals(begin + 2 * HOUR, opera.getDateEnd());

		// Row id 0 opens an empty task editor, and saving it creates the task.
		TaskEdit newTask = next(caller(new Intent(Intent.ACTION_EDIT, Uri.parse("TableTask/0"))));
		type(newTask, R.string.label_task_subject, "Buy programme");
		click(newTask, R.string.menu_save);
		ModelTask t = only(mDb.mTblTask.getAll(false));
		TaskEdit edit2 = next(caller(new Intent(Intent.ACTION_EDIT, Uri.parse("TableTask/" + t.getId()))));
		type(edit2, R.string.label_task_subject, "Buy a programme");
		click(edit2, R.string.menu_save);
		assertEquals("Buy a programme", mDb.mTblTask.get(t.getId()).getSubject());
	}

	@Test
	public void everyPathInsertsQueriesUpdatesAndDeletes() {
		// path, a column, and a column the table needs filled (event_extra rows are keyed by the Android event id)
		String[][] paths = { { "tasks", "subject", "external_uid" }, { "events", "subject" }, { "rrules", "interval" }, { "exceptions", "original_date" },
				{ "lookups", "value", "external_uid" }, { "categories", "name" }, { "deleted", "external_uid", "type" }, { "instances", "begin" },
				{ "task_alarms", "task_id" }, { "instance_alarms", "instance_id" }, { "event_extra", "categories", "event_android_id" },
				{ "calendars", "name" }, { "sync_alarms", "minutes" }, { "sync_attendees", "email" }, { "sync_locations", "external_uid" } };
		// Each path gets the same cycle. Insert "7" and expect an id above 0, then read it back.
		// Update to "8" through the row URI and expect one row changed, then read it back. Delete
		// and expect one row, after which value() finds no row and gives null.
		for (String[] p : paths) {
			Uri table = Uri.parse(BASE + p[0]);
			ContentValues v = new ContentValues();
			v.put(p[1], "7");
			if (p.length > 2)
				v.put(p[2], "1");
			Uri row = mResolver.insert(table, v);
			assertTrue(p[0] + " " + row, Long.parseLong(row.getLastPathSegment()) > 0);
			assertEquals(p[0], "7", value(row, p[1]));
			v.put(p[1], "8");
			assertEquals(p[0], 1, mResolver.update(row, v, null, null));
			assertEquals(p[0], "8", value(row, p[1]));
			assertEquals(p[0], 1, mResolver.delete(row, null, null));
			assertEquals(p[0], null, value(row, p[1]));
		}
		ContentValues[] bulk = new ContentValues[3];
		for (int i = 0; i < 3; i++) {
			bulk[i] = new ContentValues();
			bulk[i].put("value", "Place " + i);
			bulk[i].put("type", 1);
			// All three rows have type 1. The count of 3 below holds only because no type-1
			// lookups existed before.
			bulk[i].put("external_uid", "");
		}
		assertEquals(3, mResolver.bulkInsert(Uri.parse(BASE + "lookups"), bulk));
		assertEquals(3, mDb.mTblLookup.getSortedList(1).size());
	}

	@Test
	public void changesAreBroadcast() {
		// Insert, update and delete each run once on a single task row, so each should send its
		// own broadcast.
		Uri row = mResolver.insert(Uri.parse(BASE + "tasks"), values("external_uid", ""));
		mResolver.update(row, values("subject", "Post it"), null, null);
		mResolver.delete(row, null, null);
		Vector<String> seen = new Vector<String>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			seen.add(i.getAction() + (i.hasExtra("change") ? " " + i.getStringExtra("table") + " " + i.getIntExtra("change", -1) : ""));
		String prefix = DatabaseProvider.AUTHORITY + ".tasks.";
		// containsAll ignores order and any extra broadcasts.
		assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(prefix + "ACTION_INSERT", prefix + "ACTION_UPDATE", prefix + "ACTION_DELETE",
				DatabaseProvider.AUTHORITY + ".ACTION_UPDATE", "net.ixsaza.pocketinformant.updated TableTask 1",
				"net.ixsaza.pocketinformant.updated TableTask 2", "net.ixsaza.pocketinformant.updated TableTask 0")));
	}

	@Test
	public void clearAllWipesAndRecreatesTheDatabase() {
		task("Old");
		mResolver.insert(Uri.parse(BASE + "categories"), values("name", "Old"));
		assertEquals(1, count("categories", "name = ?", "Old"));
		mDb.clearDatabase();
		assertEquals(0, count("tasks", null));
		assertEquals(0, count("categories", "name = ?", "Old"));
		// After the wipe, the recreated database again holds two calendars.
		assertEquals(2, count("calendars", null));
		// A new insert after the clear shows the database is usable again.
		task("New");
		assertEquals(1, count("tasks", null));
	}

	// Rules beneath

	@Test
	public void routingByPathAndRowAndUnknownUris() {
		long a = task("A").getId(), b = task("B").getId();
		assertEquals(2, count("tasks", null));
		// The selection matches every subject, yet only row b comes back because the URI names
		// that row.
		Cursor c = mResolver.query(Uri.parse(BASE + "tasks/" + b), new String[] { "subject" }, "subject LIKE ?", new String[] { "%" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("B", c.getString(0));
		c.close();
		// A "taskClear/<id>" URI deletes that one task, and a query on bare "taskClear" returns
		// null.
		assertEquals(1, mResolver.delete(Uri.parse(BASE + "taskClear/" + a), null, null));
		assertNull(mDb.mTblTask.get(a));
		assertNull(mResolver.query(Uri.parse(BASE + "taskClear"), null, null, null, null));
		// Each unknown path must throw IllegalStateException. fail() raises an AssertionError,
		// which this catch does not take, so a query that does not throw fails the test.
		for (String unknown : new String[] { "nothing", "tasks/x", "tasks/1/2" }) {
			try {
				mResolver.query(Uri.parse(BASE + unknown), null, null, null, null);
				fail(unknown);
			} catch (IllegalStateException expected) {
				assertTrue(expected.getMessage().startsWith("Unrecognized URI"));
			}
		}
	}

	// Helpers

	/** Whether another app's intent, naming no component, resolves to the main screen. */
	boolean reachesMain(Intent intent) {
		// MATCH_DEFAULT_ONLY keeps only filters carrying the DEFAULT category, as an implicit
		// startActivity requires.
		ResolveInfo r = mCtx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return r != null && r.activityInfo.name.equals(MainActivity.class.getName());
	}

	MainActivity caller(Intent intent) {
		new AppPreferences(mCtx, true).setInt("LastOpenedView", MainActivity.VIEW_TASK);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	ModelTask task(String subject) {
		ModelTask t = new ModelTask();
		t.setSubject(subject);
		// Tasks here go to calendar id 2, not to a preference.
		t.setCalendarId(2);
		mDb.mTblTask.commit(t);
		return t;
	}

	static ContentValues values(String key, String value) {
		ContentValues v = new ContentValues();
		v.put(key, value);
		return v;
	}

	String value(Uri row, String column) {
		Cursor c = mResolver.query(row, new String[] { column }, null, null, null);
		// Gives null when the query returns no row, and closes the cursor either way.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}
}
