/*
 * Robolectric tests that create an online sync account (PISyncAdapter with the PIOnline wizard and
 * authenticator) and run sync rounds against a server started locally with one user. setUp points
 * the app's server URL preference at that server, opens a second session (mWeb) that writes items
 * as the website would, and makes AsyncTasks run inline so that wizard clicks finish
 * synchronously. The tests then change items on either side, call sync, and compare the device
 * database (through MainDbInterface) with the server's items. One test also checks that each JSON
 * model keeps its fields through toJson and through a device item and back. The helpers views,
 * click and edit find widgets by walking the window's view tree.
 */
package net.ixsaza.pocketinformant.sync.pi_online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import net.ixsaza.pocketinformant.Host;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.*;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.EventTaskProvider;
import net.ixsaza.pocketinformant.stubs.PIOnlineServer;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;
import net.ixsaza.pocketinformant.sync.pi_online.model.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** An online sync account (sync.pi_online) from the wizard and sync rounds against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PIOnlineSyncTest.AuthenticatingAccountManager.class)
public class PIOnlineSyncTest {
	static final String USER = "ann@example.com", PASSWORD = "secret";
	/**
	 * Used as an event's start in milliseconds; the web event in the first test starts exactly one
	 * day later.
	 */
	static final long START = 1893492000000L; // 2030-01-01 10:00 UTC

	/** What the platform does: a token request asks the account type's authenticator. */
	@Implements(AccountManager.class)
	public static class AuthenticatingAccountManager extends ShadowAccountManager {
		@Implementation
		protected String blockingGetAuthToken(Account account, String type, boolean notify) {
			// Every token request goes straight to PIOnlineAuthenticator and nothing is cached, so
			// each sync asks the server again.
			return new PIOnlineAuthenticator(Robolectric.setupService(PIOnlineAuthService.class)).getAuthToken(null, account, type, null)
				.getString(AccountManager.KEY_AUTHTOKEN);
		}
	}

	PIOnlineServer mServer = new PIOnlineServer();
	Context mCtx;
	MainDbInterface mDb;
	/** A session of the user's other client (the website), writing straight to the server. */
	String mWeb;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		// Fixes the default zone to UTC so that dates stored on the device and ISO strings on the
		// server compare exactly; tearDown resets it.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Runs AsyncTasks on the calling thread, so a click in the wizard has finished its network
		// work when the click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mServer.start(0);
		mCtx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(PIOnline.PREF_SERVER_URL, mServer.getUrl()).commit();
		// The server returns the new user's id, which is then used to open the website's session.
		String userId = mServer.addUser(USER, PASSWORD);
		mDb = new MainDbInterface(mCtx);
		// The website's own session id; web() and the delete calls send it so their edits come
		// from a client other than the device.
		mWeb = PIOnlineNetUtils.startSession(mCtx, userId, new PIOnlineNetUtils.ErrorContext()).getSessionId();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(null);
		mServer.stop();
	}

	@Test
	public void wizardAddsTheAccountThenRoundsCarryEventsAndTasksBothWays() throws Exception {
		Account account = addAccountInWizard();
		AccountManager am = AccountManager.get(mCtx);
		assertEquals(PASSWORD, am.getPassword(account));
		// The merge value and the completed-tasks flag come from the options addAccountInWizard
		// picks.
		assertEquals("102", am.getUserData(account, PIOnline.PREF_MERGE));
		assertEquals("1", am.getUserData(account, PIOnline.PREF_SYNC_FIRST_COMPLETED));
		assertTrue(ContentResolver.getSyncAutomatically(account, EventTaskProvider.AUTHORITY));

		// Made on the web: a calendar, folder and context, with an event and a task in them
		String work = web("calendars", "{'title':'Work'}");
		String office = web("folders", "{'title':'Office'}"), phone = web("contexts", "{'title':'Phone'}");
		web("tasks", "{'title':'Call Bob','project':'" + office + "','context':'" + phone + "'}");
		String meeting = web("events", "{'title':'Team meeting','cal':'" + work + "','isAllDay':0,"
			+ "'startDate':'2030-01-02T10:00:00Z','endDate':'2030-01-02T11:00:00Z'}");
		// ... and on the device
		ModelTask task = new ModelTask(false);
		// The task goes into the app's default task calendar, and its project and context are new
		// local lookups that the sync must create on the server.
		task.setCalendarId(new AppPreferences(mCtx, false).getLong(AppPreferences.CALENDAR_DEFAULT_TASK));
		task.setSubject("Buy milk");
		task.setProjectID(lookup(ModelLookup.TYPE_PROJECT, "Home"));
		task.setContextID(lookup(ModelLookup.TYPE_CONTEXT, "Errand"));
		task.modify();
		mDb.mTblTask.commit(task, false);
		long eventCal = new AppPreferences(mCtx, false).getLong(AppPreferences.CALENDAR_DEFAULT_EVENT);
		ModelEvent event = new ModelEvent();
		event.setSubject("Dentist");
		event.setCalendarId(eventCal);
		event.setDateStart(START);
		event.setDateEnd(START + 3600000L);
		// A zone other than UTC is set on purpose, so the server should get the start in UTC
		// together with this zone's offset.
		event.setTimezoneStart("Asia/Tokyo");
		event.modify();
		mDb.mTblEvent.commit(event, false, false);

		assertEquals(0, sync(account).stats.numIoExceptions);
		ModelTask bob = onDevice("Call Bob");
		assertEquals("Office", mDb.mTblLookup.get(bob.getProjectID()).getValue());
		assertEquals("Phone", mDb.mTblLookup.get(bob.getContextID()).getValue());
		ModelEvent team = onDeviceEvent("Team meeting");
		assertEquals("Work", mDb.mTblCalendar.get(team.getCalendarId()).getName());
		// The web event's start arrives in the UTC device zone as START plus one day (86,400,000
		// ms).
		assertEquals(START + 24 * 3600000L, team.getDateStart());
		JSONObject milk = onServer("tasks", "Buy milk");
		assertEquals("Home", onServer("folders", "uid", milk.getString("project")).getString("title"));
		assertEquals("Errand", onServer("contexts", "uid", milk.getString("context")).getString("title"));
		JSONObject dentist = onServer("events", "Dentist");
		assertEquals(mDb.mTblCalendar.get(eventCal).getName(), onServer("calendars", "uid", dentist.getString("cal")).getString("title"));
		assertEquals("2030-01-01T10:00:00Z", dentist.getString("startDate"));
		// Tokyo is 9 hours ahead of UTC: 9 * 3600 = 32400 seconds.
		assertEquals("32400", dentist.getString("startDateTz"));	// the zone's offset in seconds

		// Changed and deleted on either side
		ModelTask mine = onDevice("Buy milk");
		mine.setSubject("Buy oat milk");
		mine.modify();
		mDb.mTblTask.commit(mine, false);
		mDb.mTblEvent.delete(onDeviceEvent("Dentist").getId(), 0);
		// Sending the item's own JSON back with a new title, including its uid, rewrites the
		// existing server item instead of adding one.
		web("events", onServer("events", "Team meeting").put("title", "Team lunch").toString());
		PIOnlineNetUtils.deleteTask(mWeb, onServer("tasks", "Call Bob").getString("uid"), new PIOnlineNetUtils.ErrorContext());
		assertEquals(0, sync(account).stats.numIoExceptions);
		// The rename keeps the task's server uid, so the device updated the item rather than
		// creating a new one.
		assertEquals(milk.getString("uid"), onServer("tasks", "Buy oat milk").getString("uid"));
		assertNull(onServer("events", "Dentist"));
		// The web rename updates the same device event, whose external UID under this user's id
		// label is still the uid the web gave it.
		assertEquals(team.getId(), onDeviceEvent("Team lunch").getId());
		assertEquals(meeting, team.getExternalUID(PIOnline.getIdLabel(USER)));
		assertNull(onDevice("Call Bob"));
		// Exactly one task (Buy oat milk) and one event (Team lunch) remain, so the deletes from
		// both sides took effect and nothing was duplicated.
		assertEquals(1, mServer.getItems(USER, "tasks").size());
		assertEquals(1, mServer.getItems(USER, "events").size());
	}

	@Test
	public void eachKindKeepsItsFieldsThroughJsonAndTheDevice() throws Exception {
		String[][] kinds = {
			{ "calendars", "{'uid':'c1','title':'Work','notes':'n','tz':'','color':'#336699'}" },
			{ "tags", "{'uid':'g1','title':'Red','color':'#FF0000'}" },
			{ "contexts", "{'uid':'x1','title':'Phone'}" },
			{ "folders", "{'uid':'f1','title':'Office'}" },
			{ "alarms", "{'uid':'a1','item':'t1','triggerDate':'2030-01-01T09:45:00Z','relativeTrigger':900}" },
			{ "attendees", "{'uid':'p1','event':'e1','email':'bob@example.com'}" },
			{ "locations", "{'uid':'l1','item':'e1','title':'Room 4'}" },
			{ "tasks", "{'uid':'t1','cal':'c1','title':'Plan','startDate':'2030-01-01','startDateHasTime':0,'dueDate':'2030-01-01T10:00:00Z',"
				+ "'dueDateHasTime':1,'recurrenceType':1,'action':1,'flagged':1,'priority':5,'complete':50,'sensitivity':2,"
				+ "'compDate':'','note':'n','recurrence':{'type':1,'interval':2,'endDate':'','daysOfWeek':[2,6],"
				+ "'monthsOfYear':[],'nthWeekDays':[]}}" },
			{ "events", "{'uid':'e1','cal':'c1','title':'Meet','location':'Room 4','startDate':'2030-01-01T10:00:00Z',"
				+ "'endDate':'2030-01-01T11:00:00Z','isAllDay':0,'busyStatus':2,'sensitivity':1,'note':'n',"
				+ "'recurrence':{'type':2,'interval':1,'count':3,'endDate':'','daysOfWeek':[],"
				+ "'monthsOfYear':[],'nthWeekDays':[{'dayOfWeek':3,'weekNumber':2}]}}" } };
		// Only the adapter fields that the models read are set; all five indexes are one shared
		// table, so the single "c1" entry serves every lookup.
		PISyncAdapter adapter = new PISyncAdapter(mCtx, true);
		adapter.mSyncId = PIOnline.getIdLabel(USER);
		adapter.mDeviceCalendarIndex = adapter.mDeviceCategoryIndex = adapter.mDeviceContextIndex = new Hashtable<>();
		adapter.mDeviceFolderIndex = adapter.mDeviceTaskIndex = adapter.mDeviceCalendarIndex;
		// The first sorted calendar is given the external UID c1, which the task and event JSON
		// refer to through 'cal'.
		ModelCalendar calendar = mDb.mTblCalendar.getSortedList().get(0);
		calendar.setExternalUID(adapter.mSyncId, "c1");
		mDb.mTblCalendar.commit(calendar);
		adapter.mDeviceCalendarIndex.put("c1", calendar);
		for (String[] kind : kinds) {
			JSONObject in = new JSONObject(kind[1]);
			BasePIOModel model = model(kind[0], new PIJSONObject(kind[1]));
			// Parsing then printing must give back every field of the input; nested objects such
			// as recurrence are compared key by key.
			assertSameFields(kind[0], in, new JSONObject(model.toJson().toString()));
			if (kind[0].equals("tasks") || kind[0].equals("events")) {
				// Into a device item and back into a new server item
				BaseSyncableModel device = kind[0].equals("tasks") ? new ModelTask() : new ModelEvent();
				// saveToDevice must report success before the item is committed and read back from
				// the database, so the round trip goes through real storage.
				assertTrue(model.saveToDevice(adapter, device));
				adapter.commitDeviceModel(device, false);
				device = kind[0].equals("tasks") ? mDb.mTblTask.get(device.getId()) : mDb.mTblEvent.get(device.getId(), 0);
				BasePIOModel back = model(kind[0], null);
				// A new empty model filled from the stored device item must print the same fields
				// as the original JSON, so nothing is lost on the device.
				back.loadFromDevice(adapter, device);
				assertSameFields(kind[0], in, new JSONObject(back.toJson().toString()));
			}
		}
		ModelSession session = new ModelSession(new PIJSONObject("{'sessionID':'s','lastTaskEdit':'2030-01-01T10:00:00Z','lastEventDelete':'2030-01-01T10:00:05Z'}"));
		// lastEventDelete is 5000 ms after lastTaskEdit, and the session's last change date is the
		// later of the two: START + 5000.
		assertEquals(START + 5000, session.getLastModDate());
	}

	@Test
	public void deletionsOfCalendarsFoldersAndContextsFollowBothWays() throws Exception {
		// The account is added directly rather than through the wizard, which keeps this test to
		// the sync itself.
		Account account = account();
		long errand = lookup(ModelLookup.TYPE_CONTEXT, "Errand");
		ModelCalendar home = new ModelCalendar();
		home.setName("Home");
		home.setType(ModelCalendar.TYPE_INTERNAL);
		mDb.mTblCalendar.commit(home);
		String office = web("folders", "{'title':'Office'}"), work = web("calendars", "{'title':'Work'}");
		// First round: the local context and calendar go up to the server, and the web folder
		// comes down as a project.
		sync(account);
		assertNotNull(onServer("contexts", "Errand"));
		assertNotNull(onServer("calendars", "Home"));
		assertTrue(onDevice(ModelLookup.TYPE_PROJECT, "Office"));
		mDb.mTblLookup.delete(errand);
		mDb.mTblCalendar.delete(home.getId());
		PIOnlineNetUtils.deleteFolder(mWeb, office, new PIOnlineNetUtils.ErrorContext());
		PIOnlineNetUtils.deleteCalendar(mWeb, work, new PIOnlineNetUtils.ErrorContext());
		// Second round: deletions on each side remove the matching item on the other side.
		assertEquals(0, sync(account).stats.numIoExceptions);
		assertNull(onServer("contexts", "Errand"));
		assertNull(onServer("calendars", "Home"));
		assertFalse(onDevice(ModelLookup.TYPE_PROJECT, "Office"));
		assertFalse(mDb.mTblCalendar.getSortedList().stream().anyMatch(c -> "Work".equals(c.getName())));
	}

	@Test
	public void anExpiredAccountIsRemovedFromTheDevice() throws Exception {
		Account account = account();
		// Marks the user as expired on the server; the sync must count an I/O error and remove the
		// account from the device.
		mServer.setExpired(USER, true);
		assertTrue(sync(account).stats.numIoExceptions > 0);
		assertEquals(0, AccountManager.get(mCtx).getAccountsByType(PIOnline.ACCOUNT_TYPE).length);
	}

	/** User and password typed in, Next (a wrong password first), merge and completed tasks picked, Finish. */
	Account addAccountInWizard() {
		PIOnlineAuthWizardCredentials wizard = Robolectric.buildActivity(PIOnlineAuthWizardCredentials.class).setup().get();
		// EditTexts are found in tree order: index 0 is the user name field and index 1 the
		// password field.
		edit(wizard, 0).setText(USER);
		edit(wizard, 1).setText("wrong");
		click(wizard, R.string.button_next);
		// A wrong password must keep the wizard on its screen, so no activity is started.
		assertNull(shadowOf(wizard).getNextStartedActivity());
		edit(wizard, 1).setText(PASSWORD);
		click(wizard, R.string.button_next);
		// The right password starts the options screen for a result; its intent is reused to build
		// that activity.
		Intent next = shadowOf(wizard).getNextStartedActivityForResult().intent;
		PIOnlineAuthWizardOptions options = Robolectric.buildActivity(PIOnlineAuthWizardOptions.class, next).setup().get();
		click(options, R.string.label_sync_options_merge_s_p);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // merge
		click(options, R.string.label_sync_options_no); // completed tasks: yes
		click(options, R.string.button_finish);
		// Feeding the options result back makes the wizard create the account and finish with
		// RESULT_OK.
		shadowOf(wizard).receiveResult(next, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
		// The only account of this type is the one the wizard just created.
		return AccountManager.get(mCtx).getAccountsByType(PIOnline.ACCOUNT_TYPE)[0];
	}

	/** An account as the wizard stores it, set to merge. */
	Account account() {
		Account account = new Account(USER, PIOnline.ACCOUNT_TYPE);
		AccountManager am = AccountManager.get(mCtx);
		am.addAccountExplicitly(account, PASSWORD, null);
		// The same merge value that the wizard stores when item 2 is chosen.
		BaseSyncAdapter.setPref(am, account, PIOnline.PREF_MERGE, 102);
		return account;
	}

	SyncResult sync(Account account) {
		SyncResult result = new SyncResult();
		new PISyncAdapter(mCtx, true).onPerformSync(account, new Bundle(), EventTaskProvider.AUTHORITY, null, result);
		return result;
	}

	/**
	 * Maps a collection name to its model class; tasks and events get an empty model when json is
	 * null, and any name not listed falls to events.
	 */
	static BasePIOModel model(String kind, PIJSONObject json) {
		switch (kind) {
			case "calendars": return new ModelPIOCalendar(json);
			case "tags": return new ModelPIOTag(json);
			case "contexts": return new ModelPIOContext(json);
			case "folders": return new ModelPIOFolder(json);
			case "alarms": return new ModelPIOAlarm(json);
			case "attendees": return new ModelPIOAttendee(json);
			case "locations": return new ModelPIOLocation(json);
			case "tasks": return json == null ? new ModelPIOTask() : new ModelPIOTask(json);
			default: return json == null ? new ModelPIOEvent() : new ModelPIOEvent(json);
		}
	}

	/**
	 * Only keys of the expected object are checked, so extra keys in the actual output are
	 * allowed; a missing key throws, and values, arrays included, are compared by their string
	 * form.
	 */
	static void assertSameFields(String kind, JSONObject expected, JSONObject actual) throws Exception {
		for (Iterator<String> keys = expected.keys(); keys.hasNext();) {
			String key = keys.next();
			if (expected.get(key) instanceof JSONObject)
				assertSameFields(kind + "." + key, expected.getJSONObject(key), actual.getJSONObject(key));
			else
				assertEquals(kind + "." + key, expected.get(key).toString(), actual.get(key).toString());
		}
	}

	/** Writes an item as the website does and returns its uid. */
	String web(String kind, String json) throws Exception {
		// org.json accepts the single-quoted test strings and re-serialises them as standard JSON
		// before the PUT; the reply carries the uid the server assigned or kept.
		String reply = PIOnlineNetUtils.request("PUT", kind, PIOnlineNetUtils.session(mWeb), new JSONObject(json).toString(), new PIOnlineNetUtils.ErrorContext());
		return new JSONObject(reply).getString("uid");
	}

	JSONObject onServer(String kind, String title) {
		return onServer(kind, "title", title);
	}

	JSONObject onServer(String kind, String key, String value) {
		// Returns the first of the user's items whose field equals the value; optString yields an
		// empty string for a missing field, so such items never match a real value.
		return mServer.getItems(USER, kind).stream().filter(item -> value.equals(item.optString(key))).findFirst().orElse(null);
	}

	long lookup(int type, String name) {
		ModelLookup lookup = new ModelLookup(type);
		lookup.setValue(name);
		lookup.modify();
		mDb.mTblLookup.commit(lookup);
		return lookup.getId();
	}

	boolean onDevice(int type, String name) {
		// True when any lookup of that type has exactly this name.
		return mDb.mTblLookup.getSortedList(type).stream().anyMatch(lookup -> name.equals(lookup.getValue()));
	}

	ModelTask onDevice(String title) {
		// Modified since 0 covers every stored task, so this searches all tasks by subject.
		return mDb.mTblTask.getModifiedSince(0).stream().filter(task -> title.equals(task.getSubject())).findFirst().orElse(null);
	}

	ModelEvent onDeviceEvent(String title) {
		return mDb.mTblEvent.getModifiedSince(0, 0).stream().filter(e -> title.equals(e.getSubject())).findFirst().orElse(null);
	}

	/** The views of the screen that are of this class and show this text (any text if null). */
	static <T extends View> List<T> views(Activity activity, Class<T> cls, String text) {
		// Breadth-first walk: children are appended to the list while it is being scanned, so the
		// loop reaches every view in the tree.
		List<View> views = new ArrayList<View>(List.of(activity.getWindow().getDecorView()));
		List<T> found = new ArrayList<T>();
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			for (int j = 0; view instanceof ViewGroup && j < ((ViewGroup) view).getChildCount(); j++)
				views.add(((ViewGroup) view).getChildAt(j));
			// Text is compared only when it is given, and then the view is cast to TextView, so
			// cls must be a TextView type whenever text is non-null.
			if (cls.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
				found.add(cls.cast(view));
		}
		return found;
	}

	/** Taps the view that shows this string, then lets the background work and replies run. */
	static void click(Activity activity, int text) {
		// Html.fromHtml removes any markup from the string resource so it matches the text shown;
		// the first matching view is tapped, and get(0) throws when there is none.
		views(activity, TextView.class, Html.fromHtml(activity.getString(text)).toString()).get(0).performClick();
		// Runs the tasks posted to the main looper, such as dialogs and replies, before the test
		// goes on.
		ShadowLooper.idleMainLooper();
	}

	static EditText edit(Activity activity, int index) {
		return views(activity, EditText.class, null).get(index);
	}
}
