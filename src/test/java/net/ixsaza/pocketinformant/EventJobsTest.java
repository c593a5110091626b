/*
 * Drives event jobs through the app's screens under Robolectric and checks the outcome in the
 * app's database. setUp resets the device with Host.setUp, sets preferences, then builds
 * MainActivity, so every test starts on a fresh install with the day view open. Tests move from
 * screen to screen with next(), fill fields found by hint, press buttons by label and answer
 * dialogs with choose and confirm, all from JobsSupport. They read results through day(), which
 * lists one day's events from the event table, and subjects(), which joins those lists over a run
 * of days counted from mDay. event() and recur() write events straight into the database to set up
 * a case.
 */
package net.ixsaza.pocketinformant;

import static net.ixsaza.pocketinformant.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Vector;

import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controller.utils.AlarmControls;
import net.ixsaza.pocketinformant.controller.utils.AttendeeControls;
import net.ixsaza.pocketinformant.controller.utils.PrivacyControls;
import net.ixsaza.pocketinformant.controller.utils.RecurrenceControls;
import net.ixsaza.pocketinformant.controller.utils.TimezoneControls;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.editor.EventEdit;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.viewer.EventView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Event jobs from the screens where a user starts them, checked in the app's database. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {
	/**
	 * Robolectric's application, used for strings and for the content resolver.
	 */
	final Context mCtx = RuntimeEnvironment.getApplication();
	AppPreferences mPrefs;
	MainDbInterface mDb;
	MainActivity mMain;
	long mDay;	// a week on, local midnight

	@Before
	public void setUp() {
		// Must run before the activity is built, so MainActivity opens the database on the wiped
		// card with the providers in place.
		Host.setUp();
		mPrefs = new AppPreferences(mCtx, true);
		// Set before buildActivity so the main screen opens on the event day view;
		// createEventFromTheMenu reads its new event from the day that view shows.
		mPrefs.setInt("LastOpenedView", MainActivity.VIEW_EVENT_DAY);
		mPrefs.setBoolean("CommonDateSelectorSingleTap", true);
		mDb = db();
		// Offsets in subjects() and the helpers count from here, so mDay - DAY in the nudge test
		// is still six days ahead of today.
		mDay = Utils.addDays(Utils.getToday(), 7);
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// Jobs

	@Test
	public void createEventFromTheMenu() {
		shadowOf(mMain).clickMenuItem(101);
		EventEdit edit = next(mMain);
		type(edit, R.string.label_event_subject, "Lunch with Ada");
		type(edit, R.string.label_event_location, "Cafe");
		click(edit, R.string.menu_save);
		// only() fails unless exactly one event is listed.
		ModelEvent lunch = only(day(Utils.getToday()));	// the day the view shows
		assertEquals("Lunch with Ada", lunch.getSubject());
		assertEquals("Cafe", lunch.getLocation());
		// A new event is filed under the calendar that this preference names as default.
		assertEquals(mPrefs.getLong("CalendarDefaultEvent"), lunch.getCalendarId());
	}

	@Test
	public void viewEditAndDeleteAnEvent() {
		ModelEvent e = event("Dentist", mDay + 9 * HOUR, null);
		EventView view = view(e);
		assertTrue(text(view).contains("Dentist"));
		click(view, R.string.menu_edit);
		EventEdit edit = next(view);
		type(edit, R.string.label_event_subject, "Dentist again");
		click(edit, R.string.menu_save);
		assertEquals("Dentist again", only(day(mDay)).getSubject());

		// The view is reopened from a fresh read, so delete works on the saved event.
		view = view(only(day(mDay)));
		click(view, R.string.menu_delete);
		confirm();
		assertEquals(0, day(mDay).size());
		// A null selection counts every row, so zero means no instance rows are left for the
		// deleted event.
		assertEquals(0, count("instances", null));
	}

	@Test
	public void editOneAllOrFutureOccurrences() {
		event("Standup", mDay + 9 * HOUR, recur(ModelRecur.TYPE_DAILY, 1));
		editOccurrence(1, EventEdit.EVENT_EDIT_MODE_ALL, "Daily");
		assertEquals("[Daily, Daily, Daily, Daily]", subjects(0, 4));

		// THIS on day 2 detaches that occurrence, so it no longer recurs while days 0, 1 and 3
		// keep the series subject.
		editOccurrence(2, EventEdit.EVENT_EDIT_MODE_THIS, "Moved");
		assertEquals("[Daily, Daily, Moved, Daily]", subjects(0, 4));
		assertFalse(only(day(mDay + 2 * DAY)).isRecurring());

		// FUTURE from day 3 renames the tail: days 3 and 4 read "Later", days 0 to 2 are
		// unchanged.
		editOccurrence(3, EventEdit.EVENT_EDIT_MODE_FUTURE, "Later");
		assertEquals("[Daily, Daily, Moved, Later, Later]", subjects(0, 5));
	}

	@Test
	public void deleteOneOrFutureOccurrencesOrTheSeries() {
		event("Gym", mDay + 7 * HOUR, recur(ModelRecur.TYPE_DAILY, 1));
		// The dialog index picks the scope. Index 0 on day 1 removes only that day, leaving days 0
		// and 2 in the first three days.
		deleteOccurrence(1, 0);
		assertEquals("[Gym, Gym]", subjects(0, 3));
		// Index 2 on day 3 removes day 3 onward, so six days still list only days 0 and 2.
		deleteOccurrence(3, 2);
		assertEquals("[Gym, Gym]", subjects(0, 6));
		// Index 1 on day 0 leaves nothing in the six days.
		deleteOccurrence(0, 1);
		assertEquals("[]", subjects(0, 6));
	}

	@Test
	public void copyAnEventFromItsView() {
		EventView view = view(event("Review", mDay + 14 * HOUR, null));
		shadowOf(view).clickMenuItem(405);
		EventEdit copy = next(view);
		type(copy, R.string.label_event_subject, "Review 2");
		click(copy, R.string.menu_save);
		// The copy is saved beside the original on mDay, so the day lists two events.
		assertEquals(2, day(mDay).size());
		assertTrue(subjects(0, 1).contains("Review 2"));
	}

	@Test
	public void moveAnEventToADate() {
		EventView view = view(event("Trip", mDay + 8 * HOUR, null));
		shadowOf(view).clickMenuItem(404);
		((MonthGridDatePickerDialog) ShadowDialog.getLatestDialog()).daySelected(null, mDay + 3 * DAY, true);
		assertEquals("[Trip]", subjects(3, 1));
		// The move keeps the time of day: 08:00 on the new date.
		assertEquals(mDay + 3 * DAY + 8 * HOUR, only(day(mDay + 3 * DAY)).getDateStart());

		ModelEvent holiday = new ModelEvent();
		holiday.setSubject("Holiday");
		holiday.setAllDay(true);
		holiday.setDateStart(Utils.addDays(mDay, 5));
		// An all-day event from the start of day 5 to the start of day 7, listed on two days.
		holiday.setDateEnd(Utils.addDays(mDay, 7));
		holiday.setCalendarId(mPrefs.getLong("CalendarDefaultEvent"));
		// commit returns the stored event, which opens directly in its view.
		shadowOf(view(mDb.mTblEvent.commit(holiday))).clickMenuItem(404);
		((MonthGridDatePickerDialog) ShadowDialog.getLatestDialog()).daySelected(null, Utils.addDays(mDay, 10), true);
		// Moved to day 10, it is listed twice in days 9 to 12, so the move keeps its two-day span.
		assertEquals("[Holiday, Holiday]", subjects(9, 4));
	}

	@Test
	public void nudgeStartAndDurationFromTheView() {
		EventView view = view(event("Call", mDay + 10 * HOUR, null));
		rowButton(view, mCtx.getString(R.string.label_event_from), 0);	// a day earlier
		ModelEvent call = only(day(mDay - DAY));
		assertEquals(mDay - DAY + 10 * HOUR, call.getDateStart());
		view = view(call);
		rowButton(view, mCtx.getString(R.string.label_event_duration), 1);	// 15 minutes longer
		// Read again by id, since the model held by the view predates the nudge.
		call = mDb.mTblEvent.get(call.getId(), 0);
		// One hour plus 15 minutes: 3,600,000 + 900,000 = 4,500,000 ms.
		assertEquals(HOUR + 15 * 60000L, call.getDateEnd() - call.getDateStart());
	}

	@Test
	public void eventEditorStoresRecurrenceRemindersZoneAndPrivacy() {
		mPrefs.setBoolean("AdvancedEventTimezone", true);
		// The editor takes the new event's day from the view's current day, so the event lands on
		// mDay.
		mMain.getView().setCurrentDay(mDay);
		shadowOf(mMain).clickMenuItem(101);
		EventEdit edit = next(mMain);
		type(edit, R.string.label_event_subject, "Board meeting");
		RecurrenceControls recurrence = find(edit, RecurrenceControls.class);
		first(recurrence, ImageButton.class).performClick();	// repeat
		first(recurrence, ButtonSpinner.class).performClick();
		choose(1);	// weekly
		AlarmControls alarms = find(edit, AlarmControls.class);
		first(alarms, ImageButton.class).performClick();	// one more reminder, 15 minutes
		pick(edit, PrivacyControls.class, 2);
		find(edit, TimezoneControls.class).setTimezone(System.currentTimeMillis(), "Asia/Tokyo");
		click(edit, R.string.menu_save);

		ModelEvent e = only(day(mDay));
		// Weekly from mDay: days 0 to 13 hold two occurrences, day 14 the third.
		assertEquals("[Board meeting, Board meeting]", subjects(0, 14));
		assertEquals("[Board meeting]", subjects(14, 1));
		assertEquals(2, e.getPrivacy());
		assertEquals("Asia/Tokyo", e.getTimezone());
		// The default reminder plus the one added with a 15-minute lead, joined by a comma.
		assertEquals(mPrefs.getString("EventDefaultAlarm") + ",15", e.getAlarmList());
		assertTrue(count("instance_alarms", null) > 2);
		mPrefs.setBoolean("PrivacyShowPrivate", false);	// hide private items
		// The list reads the cached setting, so without this call the private event would still be
		// listed.
		Utils.cacheSettings(mPrefs);
		assertEquals("[]", subjects(0, 1));
	}

	@Test
	public void inviteAndMailAnAttendee() {
		ModelEvent e = event("Planning", mDay + 11 * HOUR, null);
		ActionModel.editItem(mMain, mDb, e);
		EventEdit edit = next(mMain);
		AttendeeControls attendees = find(edit, AttendeeControls.class);
		first(attendees, ImageButton.class).performClick();
		// The add button starts a picker for a result; receiveResult hands back the address in the
		// "data" extra.
		Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("data", "bob@example.com"));
		click(edit, R.string.menu_save);
		assertTrue(mDb.mTblEvent.get(e.getId(), 0).getAttendees().contains("bob@example.com"));

		HostProviders.install();	// the view lists the attendees of calendar-provider events
		e = new ModelEvent();
		// Provider calendars and events carry negated ids in the app's model, so the attendee row
		// points at -e.getId().
		e.setCalendarId(-HostProviders.msGoogleCalendar);
		e = mDb.mTblEvent.commit(e);
		ContentValues bob = new ContentValues();
		bob.put("event_id", -e.getId());
		bob.put("attendeeEmail", "bob@example.com");
		bob.put("attendeeStatus", 3);
		mCtx.getContentResolver().insert(Uri.parse("content://" + Utils.getCalendarContentProvider() + "/attendees"), bob);
		EventView view = view(mDb.mTblEvent.get(e.getId(), 1));
		// Index 0 is the first small button on the attendee's row; the mail intent it starts
		// carries the address as its data.
		rowButton(view, "bob@example.com", 0);	// e-mail the attendee
		assertEquals("bob@example.com", shadowOf(view).getNextStartedActivity().getData().getSchemeSpecificPart());
	}

	@Test
	public void saveAsTemplateAndApplyIt() {
		ActionModel.editItem(mMain, mDb, event("Weekly sync", mDay + 15 * HOUR, null));
		EventEdit edit = next(mMain);
		type(edit, R.string.label_event_location, "Room 4");
		shadowOf(edit).clickMenuItem(507);
		// The template menu entry opens this screen to ask for the template's name.
		SingleValueEnterActivity name = next(edit);
		find(name, EditText.class).setText("Sync");
		click(name, R.string.menu_save);
		// Without handing the name back, the editor would never store the template.
		back(edit, name);
		ModelEvent template = only(mDb.mTblEvent.getTemplates());
		assertEquals("Sync", template.getTemplateName());
		assertEquals("Room 4", template.getLocation());

		mPrefs.setLong("TemplateDefaultEvent", template.getId());
		shadowOf(mMain).clickMenuItem(101);
		edit = next(mMain);
		click(edit, R.string.menu_save);
		// The empty template_name filter skips the template row; the edited "Weekly sync" was
		// never saved, so the one match is the event the template filled in.
		assertEquals(1, count("events", "location = ? AND length(template_name) = 0", "Room 4"));
	}

	@Test
	public void configureTheEditorFields() {
		shadowOf(mMain).clickMenuItem(101);
		EventEdit edit = next(mMain);
		shadowOf(edit).clickMenuItem(502);
		tick(0);	// Location off
		confirm();
		assertTrue(mPrefs.getString("EventVisibleFields_6"), mPrefs.getString("EventVisibleFields_6").contains("Location:0"));
		// field() returns null for a hidden field.
		assertEquals(null, field(edit, R.string.label_event_location));
		shadowOf(edit).clickMenuItem(503);	// show all optional fields
		// Throws if the Location field is still hidden, so this line checks that it is shown
		// again.
		type(edit, R.string.label_event_location, "Hall");
	}

	// Rules beneath

	@Test
	public void recurrenceExpandsByItsPattern() {
		ModelRecur everyOther = recur(ModelRecur.TYPE_DAILY, 2);
		everyOther.setOccurrences(3);
		event("Run", mDay + 6 * HOUR, everyOther);
		// Every second day, three times: days 0, 2 and 4 within eight days.
		assertEquals("[Run, Run, Run]", subjects(0, 8));
		assertEquals(1, day(mDay + 4 * DAY).size());

		ModelRecur weekly = recur(ModelRecur.TYPE_WEEKLY, 1);
		weekly.setDayOfWeekMask(ModelRecur.weekdayToMask(Utils.dateToDayOfTheWeek(mDay))
				| ModelRecur.weekdayToMask(Utils.dateToDayOfTheWeek(mDay + 2 * DAY)));
		// The pattern ends on day 9, so weeks one and two give days 0, 2, 7 and 9 and nothing from
		// day 14.
		weekly.setPatternDateEnd(mDay + 9 * DAY);
		event("Swim", mDay + 20 * HOUR, weekly);
		for (int d : new int[] { 0, 2, 7, 9 })
			assertTrue("day " + d, subjects(d, 1).contains("Swim"));
		assertFalse(subjects(1, 1).contains("Swim"));
		assertFalse(subjects(14, 3).contains("Swim"));

		ModelRecur monthly = recur(ModelRecur.TYPE_MONTHLY, 1);
		monthly.setDayOfMonth(Utils.dateToDayOfTheMonth(mDay));
		event("Rent", mDay + 8 * HOUR, monthly);
		long nextMonth = Utils.addMonthToDate(mDay);
		// Adding an hour before dividing absorbs a daylight-saving shift: a 30-day gap an hour
		// short still gives (30 × DAY - HOUR + HOUR) / DAY = 30.
		assertEquals("[Rent]", subjects((int) ((nextMonth - mDay + HOUR) / DAY), 1));
		assertEquals("[]", subjects((int) ((nextMonth - mDay + HOUR) / DAY) + 1, 1));

		ModelRecur twice = recur(ModelRecur.TYPE_DAILY, 1);
		twice.setOccurrences(2);
		event("Night", Utils.addDays(mDay, 40) + 23 * HOUR + HOUR / 2, twice);	// each ends 00:30 the next day
		// Day 42 lists only the second occurrence, which runs past midnight, and no third
		// occurrence follows it.
		assertEquals("[Night]", subjects(42, 1));
	}

	// Helpers

	ModelRecur recur(int type, int interval) {
		ModelRecur r = new ModelRecur(ModelRecur.PARENT_TYPE_EVENT);
		r.setType(type);
		r.setInterval(interval);
		return r;
	}

	/** An event in the default calendar, an hour long, repeating by the pattern when one is given. */
	ModelEvent event(String subject, long start, ModelRecur r) {
		ModelEvent e = new ModelEvent();
		e.setSubject(subject);
		e.setDateStart(start);
		e.setDateEnd(start + HOUR);
		e.setCalendarId(mPrefs.getLong("CalendarDefaultEvent"));
		if (r != null) {
			r.setPatternDateStart(start);
			// Committed first so its id exists to store on the event.
			mDb.mTblRecur.commit(r);
			e.setRecurId(r.getId());
		}
		e = mDb.mTblEvent.commit(e);
		if (r != null) {
			r.setParent(e);
			// Committed again to link the recurrence to its parent, which exists only after the
			// event commit.
			mDb.mTblRecur.commit(r);
		}
		return e;
	}

	/** Taps the event in a list: its view opens. */
	EventView view(ModelEvent e) {
		// openItem starts the view from the main activity; next() builds the activity it started.
		ActionModel.openItem(mMain, mDb, e);
		return next(mMain);
	}

	void editOccurrence(int dayOffset, int mode, String subject) {
		EventView view = view(only(day(mDay + dayOffset * DAY)));
		click(view, R.string.menu_edit);
		// The mode constant is used as the entry's index in the scope dialog.
		choose(mode);
		EventEdit edit = next(view);
		type(edit, R.string.label_event_subject, subject);
		click(edit, R.string.menu_save);
	}

	void deleteOccurrence(int dayOffset, int mode) {
		EventView view = view(only(day(mDay + dayOffset * DAY)));
		click(view, R.string.menu_delete);
		choose(mode);
		confirm();
	}

	Vector<ModelEvent> day(long dayStart) {
		// Drops the table's cached lists so each call reads events as they are stored after the
		// last screen action.
		mDb.mTblEvent.invalidateDatabaseCache();
		Vector<ModelEvent> events = new Vector<ModelEvent>();
		for (BaseModel m : mDb.mTblEvent.getSortedList(dayStart, new BaseMainView.CategoryFilterInfo()))
			events.add((ModelEvent) m);
		return events;
	}

	/** The subjects shown on the days from mDay + first, in order. */
	String subjects(int first, int days) {
		Vector<String> all = new Vector<String>();
		// Steps of DAY from mDay; subjects(3, 1) reads only mDay + 3 × DAY, and an empty run gives
		// "[]".
		for (int d = first; d < first + days; d++)
			for (ModelEvent e : day(mDay + d * DAY))
				all.add(e.getSubject());
		return all.toString();
	}
}
