/*
 * Runs calendar jobs end to end under Robolectric. Tests insert events straight into the calendar
 * provider through the content resolver, as a sync adapter would, then drive the calendar list,
 * main activity, event editor and action helpers, and check the results in both the provider's
 * tables and the app's day list. setUp installs the host providers, stores the Google calendar as
 * the default for new events and picks mDay, so each test works on a known future Monday. The app
 * addresses Android-calendar rows by their negated provider id, so ids and calendar ids are
 * negated wherever the two sides meet. Tests that change the default time zone restore it
 * themselves, and tearDown restores it again if an assertion fails first.
 */
package net.ixsaza.pocketinformant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.ixsaza.pocketinformant.JobsSupport.DAY;
import static net.ixsaza.pocketinformant.JobsSupport.HOUR;
import static net.ixsaza.pocketinformant.JobsSupport.click;
import static net.ixsaza.pocketinformant.JobsSupport.find;
import static net.ixsaza.pocketinformant.JobsSupport.next;
import static net.ixsaza.pocketinformant.JobsSupport.only;
import static net.ixsaza.pocketinformant.JobsSupport.type;
import static net.ixsaza.pocketinformant.JobsSupport.views;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import net.ixsaza.pocketinformant.actions.ActionCalendar;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controller.utils.AttendeeControls;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.editor.EventEdit;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelEventAndroid;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Android calendar through the app's calendar list, main views and event editor, over the stand-in calendar provider. */
@RunWith(RobolectricTestRunner.class)
public class AndroidCalendarJobsTest {
	final Context mCtx = RuntimeEnvironment.getApplication();
	final ContentResolver mResolver = mCtx.getContentResolver();
	/**
	 * Captured when JUnit builds the instance for a test, before that test changes the default
	 * zone, so it is the zone to return to.
	 */
	final TimeZone mZone = TimeZone.getDefault();
	AppPreferences mPrefs;
	MainDbInterface mDb;
	long mDay;	// next Monday, local midnight

	@Before
	public void setUp() {
		Host.setUp();
		HostProviders.install();
		mPrefs = new AppPreferences(mCtx, true);
		// The negated id is how the app names an Android calendar, so new events go to the Google
		// calendar unless a test picks another.
		mPrefs.setLong("CalendarDefaultEvent", -HostProviders.msGoogleCalendar);
		Utils.cacheSettings(mPrefs);
		mDb = new MainDbInterface(mCtx);
		Calendar c = Calendar.getInstance();
		// Starts a week after today's midnight and steps forward a day at a time to a Monday, so
		// mDay lies 7 to 13 days ahead; a Wednesday today, for example, gives the Monday 12 days
		// later.
		c.setTimeInMillis(Utils.truncateDate(System.currentTimeMillis()) + 7 * DAY);
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			c.add(Calendar.DATE, 1);
		mDay = c.getTimeInMillis();
	}

	@After
	public void tearDown() {
		// Runs even when an assertion fails before a test's own restore line, so a changed zone
		// cannot carry into the next test.
		TimeZone.setDefault(mZone);
	}

	// Jobs

	@Test
	public void calendarListShowsHidesAndResetsColour() {
		// setup() takes the activity through create, start and resume, so the calendar rows are on
		// screen before they are read.
		CalendarListActivity list = Robolectric.buildActivity(CalendarListActivity.class).setup().get();
		String shown = ContactJobsTest.text(list.getWindow().getDecorView());
		assertTrue(shown, shown.contains("me@example.com") && shown.contains("Work (me@work.example.com)"));
		event(HostProviders.msWorkCalendar, "Standup", mDay + 9 * HOUR, HOUR, false, null);
		assertEquals("[Standup]", titles(mDay));

		((RoboMenuItem) contextMenu(list, "Work").findItem(1103)).click();	// hide
		// Settings are cached again, as setUp does, before the day list is read with the calendar
		// hidden.
		Utils.cacheSettings(mPrefs);
		assertEquals("[]", titles(mDay));
		// Runs the work posted to the main thread, so the row is redrawn with the hidden label
		// before its text is read.
		ShadowLooper.idleMainLooper();
		assertTrue(ContactJobsTest.text(list.getWindow().getDecorView()).contains(list.getString(R.string.label_hidden)));

		// Gives the calendar a custom colour first, so the reset has something to undo; the colour
		// is read back by the negated calendar id.
		AppPreferences.setCalendarColor(mCtx, HostProviders.msGoogleCalendar, 0xff00ff00);
		((RoboMenuItem) contextMenu(list, "me@example.com").findItem(1104)).click();	// reset colour
		assertEquals(0xff4986e7, AppPreferences.getCalendarColor(-HostProviders.msGoogleCalendar));
	}

	@Test
	public void androidEventsShowInTheMainViews() {
		event(HostProviders.msGoogleCalendar, "Dentist", mDay + 10 * HOUR, HOUR, false, null);
		// Opens the main activity straight into the event agenda on mDay, so the inserted event is
		// on the first screen shown.
		mPrefs.setInt("LastOpenedView", MainActivity.VIEW_EVENT_AGENDA);
		mPrefs.setLong("LastSelectedDate", mDay);
		MainActivity main = main();
		String shown = ContactJobsTest.text(main.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Dentist"));
	}

	@Test
	public void createEventInAndroidCalendarWithReminder() {
		// The new event should take this default reminder without the test touching any reminder
		// field.
		mPrefs.setString("EventDefaultAlarm", "15");
		MainActivity main = main();
		// Menu item 101 opens the event editor, which next() returns as the activity started from
		// main.
		shadowOf(main).clickMenuItem(101);
		EventEdit edit = next(main);
		type(edit, R.string.label_event_subject, "Lunch with Ada");
		click(edit, R.string.menu_save);

		// The row is found in the provider by its title, and must sit in the default calendar set
		// in setUp.
		Cursor c = mResolver.query(HostProviders.EVENTS, new String[] { "_id", "calendar_id" }, "title = ?", new String[] { "Lunch with Ada" }, null);
		assertTrue(c.moveToFirst());
		long id = c.getLong(0);
		assertEquals(HostProviders.msGoogleCalendar, c.getLong(1));
		c.close();
		assertEquals("15", mDb.mTblEvent.get(-id, 1).getAlarmList());
		assertEquals(1, count("reminders", "event_id = " + id + " AND method = 1"));
	}

	@Test
	public void editEventAndItsAttendees() {
		long id = event(HostProviders.msGoogleCalendar, "Review", mDay + 14 * HOUR, HOUR, false, null);
		MainActivity main = main();
		ActionModel.editItem(main, mDb, mDb.mTblEvent.get(-id, 1));
		EventEdit edit = next(main);
		ContactJobsTest.field(edit, "Review").setText("Design review");
		// The first image button inside the attendee controls starts the picker; the loop stops at
		// it so no other button is pressed.
		for (View v : views(find(edit, AttendeeControls.class), new Vector<View>())) {
			if (v instanceof ImageButton) {
				v.performClick();
				break;
			}
		}
		Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The test answers the picker's request itself with an email address in the data extra.
		shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", "bob@example.com"));
		click(edit, R.string.menu_save);

		assertEquals("Design review", mDb.mTblEvent.get(-id, 1).getSubject());
		assertEquals(1, count("attendees", "event_id = " + id + " AND attendeeEmail = 'bob@example.com'"));
	}

	@Test
	public void moveEventToAnotherCalendarAndDate() {
		long id = event(HostProviders.msGoogleCalendar, "Gym", mDay + 7 * HOUR, HOUR, false, null);
		Vector<BaseModel> models = new Vector<BaseModel>();
		models.add(mDb.mTblEvent.get(-id, 1));
		// setCalendar offers the calendars as a list dialog; the loop clicks the item whose label
		// names the work calendar.
		ActionCalendar.setCalendar(new AppPreferences(main(), false), mDb, models, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().contains("Work"))
				shadowOf(dialog).clickOnItem(i);
		}
		ModelEvent gym = only(day(mDay));
		assertEquals(-HostProviders.msWorkCalendar, gym.getCalendarId());

		// Moving keeps the time of day: 07:00 on mDay becomes 07:00 the next day, and mDay is left
		// empty.
		ActionModel.moveToDate(mDb, gym, mDay + DAY);
		assertEquals("[]", titles(mDay));
		assertEquals(mDay + DAY + 7 * HOUR, only(day(mDay + DAY)).getDateStart());
	}

	@Test
	public void deleteEventWithItsReminders() {
		long id = event(HostProviders.msGoogleCalendar, "Cancelled", mDay + 8 * HOUR, HOUR, false, null);
		ModelEvent event = mDb.mTblEvent.get(-id, 1);
		// Two alarms are committed through the app and read back, so the delete below runs on an
		// event that has reminders.
		event.setAlarmList("10,30");
		mDb.mTblEvent.commit(event);
		assertEquals("10,30", mDb.mTblEvent.get(-id, 1).getAlarmList());
		ActionModel.deleteItem(main(), mDb, mDb.mTblEvent.get(-id, 1));
		// The delete asks for confirmation; pressing the positive button and idling the looper
		// lets it finish before the tables are counted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A null selection counts every row, so both tables must be wholly empty.
		assertEquals(0, count("events", null));
		assertEquals(0, count("reminders", null));
	}

	// Rules beneath

	@Test
	public void allDayEventsKeepTheirDateInEveryZone() {
		// All-day rows sit at UTC midnight: mDay is local midnight, and adding the zone's offset
		// moves it there, e.g. at UTC+2 local midnight is 22:00 UTC the day before, and adding 2
		// hours gives 00:00 UTC.
		long utcMidnight = mDay + mZone.getOffset(mDay);
		event(HostProviders.msGoogleCalendar, "Holiday", utcMidnight, DAY, true, null);
		// One zone west of UTC and one east; the holiday must show on the same local date in each
		// and not spill into the next day.
		for (String zone : new String[] { "America/Los_Angeles", "Asia/Tokyo" }) {
			TimeZone.setDefault(TimeZone.getTimeZone(zone));
			long local = localMidnight(mDay);
			assertEquals(zone, "[Holiday]", titles(local));
			assertEquals(zone, "[]", titles(local + DAY));
		}
		// Back in the original zone, an all-day event whose model start and end are both mDay +
		// DAY must be written with dtstart at that day's UTC midnight and dtend one day later.
		TimeZone.setDefault(mZone);
		ModelEvent created = new ModelEvent();
		created.setSubject("Trip");
		created.setAllDay(true);
		created.setDateStart(mDay + DAY);
		created.setDateEnd(mDay + DAY);
		created.setCalendarId(-HostProviders.msGoogleCalendar);
		// commit returns the app's id, which is the negated provider id, so it is negated again
		// for the provider query.
		long id = -mDb.mTblEvent.commit(created).getId();
		Cursor c = mResolver.query(ContentUris.withAppendedId(HostProviders.EVENTS, id), new String[] { "dtstart", "dtend" }, null, null, null);
		c.moveToFirst();
		assertEquals(utcMidnight + DAY, c.getLong(0));
		assertEquals(utcMidnight + 2 * DAY, c.getLong(1));
		c.close();
	}

	@Test
	public void weeklySeriesExpandsAndOneOccurrenceMovesOut() {
		// Weekly on Monday and Wednesday from Monday mDay, four times: days 0, 2, 7 and 9; day 14
		// would be a fifth and stays empty.
		long id = event(HostProviders.msGoogleCalendar, "Class", mDay + 18 * HOUR, HOUR, false, "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=4");
		ContentValues synced = new ContentValues();
		synced.put("_sync_id", "series-1");	// as the calendar's sync adapter would set it
		mResolver.update(ContentUris.withAppendedId(HostProviders.EVENTS, id), synced, null, null);
		for (int d : new int[] { 0, 2, 7, 9 })
			assertEquals("day " + d, "[Class]", titles(mDay + d * DAY));
		assertEquals("[]", titles(mDay + 14 * DAY));

		// Only the Wednesday occurrence moves to Thursday; it shows there as a single event, while
		// the next Monday still belongs to the series.
		ModelEvent wednesday = only(day(mDay + 2 * DAY));
		ActionModel.moveToDate(mDb, wednesday, mDay + 3 * DAY);
		assertEquals("[]", titles(mDay + 2 * DAY));
		assertEquals("[Class]", titles(mDay + 3 * DAY));
		assertTrue(only(day(mDay + 7 * DAY)).isRecurring());
		assertFalse(only(day(mDay + 3 * DAY)).isRecurring());

		// Three daily 50-hour shifts starting at 09:00 twenty days after mDay run until 11:00 on
		// days 22, 23 and 24.
		long later = Utils.addDays(mDay, 20);
		event(HostProviders.msGoogleCalendar, "Shift", later + 9 * HOUR, 50 * HOUR, false, "FREQ=DAILY;COUNT=3");
		assertEquals("[Shift, Shift, Shift]", titles(Utils.addDays(later, 2)));	// all three overlap the third day
	}

	@Test
	public void seriesEndKeepsItsDayWestOfUtc() {
		// New York is west of UTC, so late evening there and the end of a local day fall on the
		// next UTC date.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		long day = localMidnight(mDay);
		// Builds one timed series running 21:00 to 22:00 and one all-day series, each with a daily
		// pattern from day to day + 2.
		for (boolean allDay : new boolean[] { false, true }) {
			ModelEvent created = new ModelEvent();
			created.setSubject(allDay ? "Leave" : "Late shift");
			created.setAllDay(allDay);
			created.setDateStart(allDay ? day : day + 21 * HOUR);
			created.setDateEnd(allDay ? day : day + 22 * HOUR);
			created.setCalendarId(-HostProviders.msGoogleCalendar);
			ModelEventAndroid series = (ModelEventAndroid) mDb.mTblEvent.get(mDb.mTblEvent.commit(created).getId(), 1);
			ModelRecur daily = new ModelRecur(ModelRecur.PARENT_TYPE_EVENT);
			daily.setType(ModelRecur.TYPE_DAILY);
			daily.setInterval(1);
			daily.setPatternDateStart(day);
			daily.setPatternDateEnd(Utils.addDays(day, 2));
			series.setPattern(daily);
			mDb.mTblEvent.commit(series);
			// The stored pattern end is the last millisecond of the third day, addDays(day, 3) -
			// 1, for the timed series as well as the all-day one.
			assertEquals(Utils.addDays(day, 3) - 1, mDb.mTblEvent.get(series.getId(), 1).getPattern(mDb).getPatternDateEnd());
		}
		assertEquals("[Leave, Late shift]", titles(Utils.addDays(day, 2)));	// the end day is whole
		assertEquals("[]", titles(Utils.addDays(day, 3)));
		TimeZone.setDefault(mZone);
	}

	// Helpers

	MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** An event as the calendar's sync adapter would add it; returns the provider id. */
	long event(long calendar, String title, long start, long length, boolean allDay, String rrule) {
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendar);
		values.put("title", title);
		values.put("dtstart", start);
		values.put("allDay", allDay ? 1 : 0);
		// All-day rows carry the UTC zone, as the Android calendar provider expects; timed rows
		// use the zone the test began in.
		values.put("eventTimezone", allDay ? "UTC" : mZone.getID());
		// A single event gets an end time; a series gets its rule and a duration instead, and the
		// provider takes each occurrence's end from that duration.
		if (rrule == null) {
			values.put("dtend", start + length);
		} else {
			values.put("rrule", rrule);
			// length is read as milliseconds and written as seconds, so 3,600,000 becomes P3600S.
			values.put("duration", "P" + length / 1000 + "S");
		}
		return ContentUris.parseId(mResolver.insert(HostProviders.EVENTS, values));
	}

	/** The events the day views list on the local day starting at dayStart. */
	Vector<ModelEvent> day(long dayStart) {
		// Clears the table's cache on each call, since tests change rows straight through the
		// resolver between reads.
		mDb.mTblEvent.invalidateDatabaseCache();
		Vector<ModelEvent> events = new Vector<ModelEvent>();
		for (BaseModel m : mDb.mTblEvent.getSortedList(dayStart, new BaseMainView.CategoryFilterInfo()))
			events.add((ModelEvent) m);
		return events;
	}

	String titles(long dayStart) {
		Vector<String> titles = new Vector<String>();
		for (ModelEvent e : day(dayStart))
			titles.add(e.getSubject());
		// Gives the bracketed form the asserts compare, such as [Shift, Shift, Shift], or [] for
		// an empty day.
		return titles.toString();
	}

	/**
	 * Maps an instant to local midnight of its date in the current default zone. Adding 12 hours
	 * and reading the date in UTC recovers that date while the source zone is within 12 hours of
	 * UTC: Monday 00:00 at UTC+2 is Sunday 22:00 UTC, plus 12 hours is Monday 10:00 UTC, so
	 * Monday.
	 */
	static long localMidnight(long sameDateElsewhere) {
		Calendar from = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		from.setTimeInMillis(sameDateElsewhere + 12 * HOUR);
		Calendar c = Calendar.getInstance();
		// clear() drops the time fields, so set() yields 00:00:00.000 of that date in whatever
		// default zone the test has set.
		c.clear();
		c.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DATE));
		return c.getTimeInMillis();
	}

	int count(String table, String selection) {
		// Addresses the table by name under the calendar provider's authority; a null selection
		// counts all its rows.
		Cursor c = mResolver.query(Uri.parse("content://" + Utils.getCalendarContentProvider() + "/" + table), null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Opens the long-press menu of the calendar row whose label starts with the name. */
	static RoboMenu contextMenu(Activity a, String name) {
		// Collects the items the activity adds, so findItem can look them up by id.
		final RoboMenu menu = new RoboMenu(a);
		// The proxy implements ContextMenu: methods declared on ContextMenu itself return the
		// proxy so that chained header calls keep working, and every other call is passed on to
		// the RoboMenu.
		ContextMenu context = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
		for (View v : views(a.getWindow().getDecorView(), new Vector<View>())) {
			if (v instanceof TreeViewGroup.DefaultTreeItemView && ContactJobsTest.text(v).startsWith(name)) {
				a.onCreateContextMenu(context, v, null);
				return menu;
			}
		}
		throw new AssertionError("no calendar " + name);
	}
}
