/*
 * Checks search end to end without the search box UI. Items go in through the app's database
 * tables or, for contacts and Android calendar events, through content providers. MainActivity's
 * searchable settings are read from the manifest, and the suggestion query is sent by reflection
 * through SearchManager's hidden getSuggestions. Each result row becomes the intent the platform
 * would send when it is chosen, and assertOpens starts MainActivity with that intent and checks
 * which viewer it launches and with which row id.
 */
package net.ixsaza.pocketinformant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.Vector;

import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.provider.SearchProvider;
import net.ixsaza.pocketinformant.viewer.ContactView;
import net.ixsaza.pocketinformant.viewer.EventView;
import net.ixsaza.pocketinformant.viewer.TaskView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Search through the system search box: MainActivity's searchable, SearchProvider's suggestions, and opening one. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
	/**
	 * One hour in milliseconds; each test event runs from mStart to mStart + HOUR.
	 */
	static final long HOUR = 3600000L;
	final Context mCtx = RuntimeEnvironment.getApplication();
	MainDbInterface mDb;
	long mStart = Utils.truncateDate(System.currentTimeMillis()) + 36 * HOUR;	// tomorrow, noon

	@Before
	public void setUp() {
		Host.setUp();
		mDb = new MainDbInterface(mCtx);
		mDb.mTblEvent.getSize();	// opens the database: a fresh one sets up the default calendars
	}

	// Job

	@Test
	public void searchSuggestsEventsTasksAndContactsAndOpensOne() throws Exception {
		long event = event("Boat trip", "Harbour", null);
		long task = task("Pay harbour fees", null);
		long contact = contact("Ada", "Harbourne");
		task("Water plants", null);

		assertTrue(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).clickMenuItem(303));	// search request; the search box itself doesn't run under Robolectric
		SearchableInfo searchable = searchable();
		assertEquals(SearchProvider.AUTHORITY, searchable.getSuggestAuthority());
		// The provider is only queried once two characters are typed.
		assertEquals(2, searchable.getSuggestThreshold());
		// Upper-case HARB still matches Harbour, harbour and Harbourne, while Water plants is left
		// out.
		Vector<String> found = suggestions(searchable, "HARB");
		// Rows come events first, then tasks, then contacts, each shown as its text, the table
		// named in its intent data, and its id.
		assertEquals("[Boat trip TableEvent/" + event + ", Pay harbour fees TableTask/" + task + ", Ada Harbourne TableContact/" + contact + "]", found.toString());
		assertOpens(EventView.class, event, chosen(searchable, found.get(0)));
		assertOpens(TaskView.class, task, chosen(searchable, found.get(1)));
		assertOpens(ContactView.class, contact, chosen(searchable, found.get(2)));
	}

	// Rules beneath

	/** Events match on subject, location or note, tasks on subject or note, contacts on name, Android events too; case aside; two letters at least. */
	@Test
	public void suggestionMatching() throws Exception {
		// There is one match per allowed field: an event note in another case, an event subject, a
		// task note and a task subject. The contact is matched by family name further down.
		long standup = event("Standup", null, "bring the BUDGET");
		long review = event("Budget review", null, null);
		long bank = task("Call bank", "about the budget");
		long budget = task("Budget", null);
		long bud = contact("Bud", "Spencer");
		ContentValues android = new ContentValues();
		android.put("calendar_id", HostProviders.msGoogleCalendar);
		android.put("title", "Budget day");
		android.put("dtstart", mStart);
		android.put("dtend", mStart + HOUR);
		android.put("eventTimezone", "UTC");
		// An event in the Android calendar provider; its suggestion id is the provider id negated,
		// as the expected string shows.
		long androidId = ContentUris.parseId(mCtx.getContentResolver().insert(HostProviders.EVENTS, android));

		SearchableInfo searchable = searchable();
		Vector<String> found = suggestions(searchable, "budget");
		// Android events follow the app's own events and come before tasks. Bud Spencer is absent
		// because no part of the name contains budget.
		assertEquals("[Standup TableEvent/" + standup + ", Budget review TableEvent/" + review + ", Budget day TableEventAndroid/" + -androidId
				+ ", Call bank TableTask/" + bank + ", Budget TableTask/" + budget + "]", found.toString());
		// The viewer for an Android event also receives the negated id as its rowId.
		assertOpens(EventView.class, -androidId, chosen(searchable, found.get(2)));
		assertEquals("[Bud Spencer TableContact/" + bud + "]", suggestions(searchable, "spenc").toString());
		assertEquals(0, suggestions(searchable, "b").size());	// below the threshold the provider returns nothing either
		Cursor c = query(searchable, "review");
		c.moveToFirst();
		// The second line is the start date followed by the start and end times, for the event
		// running from mStart to one hour later.
		assertEquals(Utils.dateToWeekDayYearShortStr(mStart) + " " + Utils.dateToHoursMinutesStr(mStart) + " - " + Utils.dateToHoursMinutesStr(mStart + HOUR),
				c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		c.close();
	}

	// Helpers

	long event(String subject, String location, String note) {
		ModelEvent e = new ModelEvent();
		e.setSubject(subject);
		e.setLocation(location);
		e.setNote(note);
		e.setDateStart(mStart);
		e.setDateEnd(mStart + HOUR);
		e.setCalendarId(mDb.mPrefs.getLong("CalendarDefaultEvent"));	// as the editor does
		e.modify();
		// commit returns an object whose id is that of the stored row.
		return mDb.mTblEvent.commit(e, false, false).getId();
	}

	long task(String subject, String note) {
		ModelTask t = new ModelTask();
		t.setSubject(subject);
		t.setNote(note);
		t.setCalendarId(mDb.mPrefs.getLong("CalendarDefaultTask"));
		t.modify();
		mDb.mTblTask.commit(t, false);
		return t.getId();
	}

	/** A contact as a sync adapter would add it; returns the contact id. */
	long contact(String given, String family) {
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, HostProviders.GOOGLE.name);
		values.put(RawContacts.ACCOUNT_TYPE, HostProviders.GOOGLE.type);
		// The raw contact is inserted under the account first, so that the name row can reference
		// it through RAW_CONTACT_ID.
		long raw = ContentUris.parseId(mCtx.getContentResolver().insert(RawContacts.CONTENT_URI, values));
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(CommonDataKinds.StructuredName.GIVEN_NAME, given);
		values.put(CommonDataKinds.StructuredName.FAMILY_NAME, family);
		mCtx.getContentResolver().insert(Data.CONTENT_URI, values);
		// Suggestions and viewers use the aggregate contact id, so it is looked up from the raw
		// one.
		return TableContact.getRaw(mCtx, raw).getContactId();
	}

	/** MainActivity's searchable as the platform reads it from the manifest meta-data. */
	SearchableInfo searchable() throws Exception {
		ActivityInfo activity = mCtx.getPackageManager().getActivityInfo(new ComponentName(mCtx, MainActivity.class), PackageManager.GET_META_DATA);
		// getActivityMetaData is a hidden platform method, reached by reflection, that parses the
		// searchable XML the manifest points to.
		return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
				ClassParameter.from(Context.class, mCtx), ClassParameter.from(ActivityInfo.class, activity), ClassParameter.from(int.class, 0));
	}

	/** The suggestion query the search box sends (SearchManager.getSuggestions). */
	Cursor query(SearchableInfo searchable, String typed) {
		SearchManager sm = (SearchManager) mCtx.getSystemService(Context.SEARCH_SERVICE);
		// getSuggestions is hidden too; calling it sends the query to SearchProvider as the search
		// box would.
		return ReflectionHelpers.callInstanceMethod(sm, "getSuggestions",
				ClassParameter.from(SearchableInfo.class, searchable), ClassParameter.from(String.class, typed));
	}

	/** Each suggestion as "text data", its data as the search dialog builds it: the row's intent data, "/", its data id. */
	Vector<String> suggestions(SearchableInfo searchable, String typed) {
		Vector<String> found = new Vector<String>();
		Cursor c = query(searchable, typed);
		while (c.moveToNext()) {
			// The id is encoded before joining, so the string matches the data URI the platform
			// builds and chosen() can parse it back.
			found.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + " " + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA))
					+ "/" + Uri.encode(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))));
		}
		c.close();
		return found;
	}

	/** The intent that choosing a suggestion sends. */
	static Intent chosen(SearchableInfo searchable, String suggestion) {
		// The data URI is everything after the last space, so subjects with spaces, such as Pay
		// harbour fees, do not split it.
		return new Intent(searchable.getSuggestIntentAction(), Uri.parse(suggestion.substring(suggestion.lastIndexOf(' ') + 1)))
				.setComponent(searchable.getSearchActivity());
	}

	/** MainActivity, started with the chosen suggestion's intent, opens the item's view. */
	static void assertOpens(Class<?> view, long id, Intent chosen) {
		// Building MainActivity with the chosen intent must itself launch the viewer, and
		// getNextStartedActivity returns that launch.
		Intent opened = shadowOf(Robolectric.buildActivity(MainActivity.class, chosen).setup().get()).getNextStartedActivity();
		assertEquals(view.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getLongExtra("rowId", 0));
	}
}
