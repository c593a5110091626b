package net.ixsaza.pocketinformant.sync.wds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.jmdns.impl.constants.DNSConstants;

import net.ixsaza.pocketinformant.Host;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.provider.EventTaskProvider;
import net.ixsaza.pocketinformant.stubs.WdsDesktop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Pairing with the desktop (WdsDesktop stand-in on 127.0.0.1) and syncing tasks
 * and events both ways; then the protocol rules beneath. The desktop is reached by the host and
 * port on the account only; mDNS discovery is WdsDiscoveryTest's, inside its own network.
 */
@RunWith(RobolectricTestRunner.class)
public class WdsSyncTest {
	static final String DESKTOP = "Office PC";
	static final String PHRASE = "open sesame";

	/**
	 * A new desktop for each test, started in setUp and stopped in tearDown.
	 */
	WdsDesktop mDesktop;
	Context mCtx;
	MainDbInterface mDb;
	long mTaskCal;
	long mEventCal;

	@Before
	public void setUp() throws Exception {
		// JmDNS (the wizard, lookupHost) can't open its multicast socket here
		System.setProperty("net.mdns.port", "-1");
		// Confirms the property took effect, which holds only if DNSConstants had not been loaded
		// before this line.
		assertEquals(-1, DNSConstants.MDNS_PORT);
		Host.setUp();
		mCtx = RuntimeEnvironment.getApplication();
		mDb = new MainDbInterface(mCtx);
		Settings.Secure.putString(mCtx.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// The app's own two calendars: one for events, one for tasks
		mEventCal = mDb.mTblCalendar.getSortedList().get(0).getId();
		mTaskCal = mDb.mTblCalendar.getSortedList().get(1).getId();
		mDesktop = new WdsDesktop(DESKTOP, PHRASE);
		mDesktop.start();
	}

	@After
	public void tearDown() throws Exception {
		mDesktop.stop();
	}

	@Test
	public void pairsThenSyncsBothWays() throws Exception {
		long t = task("Call Bob").getId();
		long e = event("Dentist").getId();
		String dt = mDesktop.put("tasks", null, fields("title", "Buy milk"));
		String de = mDesktop.put("events", null, fields("title", "Team meeting", "allDay", "NO",
				"startTime", "2030-01-02T10:00:00Z", "end", "2030-01-02T11:00:00Z"));

		// The pairing as the wizard keeps it (desktop, pass-phrase, address, advertised port)
		Bundle paired = new Bundle();
		paired.putString("hostName", DESKTOP);
		paired.putString("hostPass", PHRASE);
		// The address as a string made by Utils.arrayToString from the four bytes, the same form
		// account() stores.
		paired.putString("hostAddress", Utils.arrayToString(new byte[] { 127, 0, 0, 1 }));
		// The port in the byte-swapped form the wizard would have received from the advertisement.
		paired.putInt("hostPort", advertisedPort(mDesktop));
		// The Bundle is passed as saved state, so the wizard restores itself as already paired.
		Account a = finish(Robolectric.buildActivity(WdsAuthWizardCredentials.class).setup(paired).get(), mEventCal, mTaskCal);
		AccountManager am = AccountManager.get(mCtx);
		assertEquals(PHRASE, am.getPassword(a));
		assertEquals("" + mEventCal, am.getUserData(a, Wds.PREF_CALENDAR_EVENT));
		assertTrue(ContentResolver.getSyncAutomatically(a, EventTaskProvider.AUTHORITY));

		// Made on either side
		assertEquals(0, sync(a).stats.numIoExceptions);
		// The label under which device records keep their desktop uid.
		String id = Wds.getIdLabel(DESKTOP);
		String tUid = mDb.mTblTask.get(t).getExternalUID(id);
		String eUid = mDb.mTblEvent.get(e, 0).getExternalUID(id);
		assertEquals("Call Bob", mDesktop.get("tasks", tUid).get("title"));
		assertEquals("Dentist", mDesktop.get("events", eUid).get("title"));
		assertNotNull(deviceTask("Buy milk"));
		assertNotNull(deviceEvent("Team meeting"));

		// Changed and deleted on either side
		ModelTask task = mDb.mTblTask.get(t);
		task.setSubject("Call Bob at 5");
		task.modify();
		mDb.mTblTask.commit(task, false);
		// Deletes the device event; the desktop must then drop its copy as well.
		mDb.mTblEvent.delete(e, 0);
		Hashtable<String, String> meeting = mDesktop.get("events", de);
		meeting.put("title", "Team lunch");
		mDesktop.put("events", de, meeting);
		mDesktop.delete("tasks", dt);
		assertEquals(0, sync(a).stats.numIoExceptions);
		assertEquals("Call Bob at 5", mDesktop.get("tasks", tUid).get("title"));
		assertNull(mDesktop.get("events", eUid));
		assertNull(deviceEvent("Team meeting"));
		assertNotNull(deviceEvent("Team lunch"));
		assertNull(deviceTask("Buy milk"));
		// One task and one event are left on the desktop: the renamed device task and the renamed
		// desktop event.
		assertEquals(2, mDesktop.getUids("tasks").size() + mDesktop.getUids("events").size());
	}

	@Test
	public void clientFramesOneMessageAtATime() throws Exception {
		WdsNetUtils.SyncSessionInfo s = new WdsNetUtils.SyncSessionInfo(new WdsSyncAdapter(mCtx, true), account(PHRASE));
		s.mInput = new InputStreamReader(new ByteArrayInputStream(
				"x<?xml version='1.0' ?><webissync session=\"1\"/></webissync><webissync session=\"2\"></webissync>".getBytes()));
		WdsNetUtils.readFromDesktop(s);
		assertEquals("<?xml version='1.0' ?><webissync session=\"1\"/></webissync>", WdsNetUtils.getNextChunk(s));
		WdsNetUtils.readFromDesktop(s);
		assertEquals("<webissync session=\"2\"></webissync>", WdsNetUtils.getNextChunk(s));
		// Closes the socket the session holds.
		s.mSocket.close();
	}

	@Test
	public void newIdsMapAndBatchesComeInParts() throws Exception {
		// One record per batch, so the desktop's three records take several parts to arrive.
		mDesktop.mBatchSize = 1;
		for (String title : new String[] { "A", "B", "C" }) {
			mDesktop.put("tasks", null, fields("title", title));
		}
		long t = task("Mine").getId();
		Account a = account(PHRASE);
		assertEquals(0, sync(a).stats.numIoExceptions);
		// Four device tasks: the three from the desktop plus the one made here.
		assertEquals(4, mDb.mTblTask.getModifiedSince(0, mTaskCal).size());
		String uid = mDb.mTblTask.get(t).getExternalUID(Wds.getIdLabel(DESKTOP));
		assertEquals("Mine", mDesktop.get("tasks", uid).get("title"));

		// Known to the desktop by that uid, a change goes out as such, not as a new copy
		ModelTask task = mDb.mTblTask.get(t);
		task.setSubject("Mine too");
		task.modify();
		mDb.mTblTask.commit(task, false);
		assertEquals(0, sync(a).stats.numIoExceptions);
		// Still four uids on the desktop, so the edit updated the known record rather than adding
		// a copy.
		assertEquals(4, mDesktop.getUids("tasks").size());
		assertEquals("Mine too", mDesktop.get("tasks", uid).get("title"));
		assertEquals(4, mDb.mTblTask.getModifiedSince(0, mTaskCal).size());
	}

	@Test
	public void wrongPassPhraseIsRefused() throws Exception {
		task("Secret");
		Account a = account("not the phrase");
		// A single I/O error for the round. The assertions that follow check that no task was sent
		// and that neither the validation key nor the sync start time was stored.
		assertEquals(1, sync(a).stats.numIoExceptions);
		assertTrue(mDesktop.getUids("tasks").isEmpty());
		assertNull(AccountManager.get(mCtx).getUserData(a, Wds.PREF_VALIDATION_KEY));
		assertNull(AccountManager.get(mCtx).getUserData(a, Wds.PREF_LAST_SYNC_START));
	}

	/** Next on the paired wizard, calendars and merging on the options step, Finish: the account. */
	static Account finish(WdsAuthWizardCredentials wizard, long eventCal, long taskCal) throws Exception {
		click(wizard, R.string.button_next);
		ShadowActivity.IntentForResult next = null;
		// Polls for up to 500 × 20 ms, 10 s, idling the main looper, until the wizard starts the
		// options step.
		for (int i = 0; i < 500 && (next = shadowOf(wizard).getNextStartedActivityForResult()) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		WdsAuthWizardOptions options = Robolectric.buildActivity(WdsAuthWizardOptions.class, next.intent).setup().get();
		assertTrue(options.mEventCalendar.setSelectedCalendar(eventCal));
		assertTrue(options.mTaskCalendar.setSelectedCalendar(taskCal));
		options.mMerging.setSelectedIndex(2); // merge both sides
		click(options, R.string.button_finish);
		shadowOf(wizard).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(options).getResultIntent());
		// The tests store one Wds account, so index 0 is the one just made.
		return AccountManager.get(wizard).getAccountsByType(Wds.ACCOUNT_TYPE)[0];
	}

	static void click(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches text containing the string, ignoring case, and only the first
		// Button among the matches is clicked. Unlike the Toodledo helper, this one does not idle
		// the looper afterwards.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + activity.getString(text));
	}

	static SyncResult sync(Account a) {
		SyncResult result = new SyncResult();
		// A fresh adapter on the application context for each round; the provider client is null.
		new WdsSyncAdapter(RuntimeEnvironment.getApplication(), true).onPerformSync(a, new Bundle(), EventTaskProvider.AUTHORITY, null, result);
		return result;
	}

	/** The port as the desktop advertises it: byte-swapped (WdsDesktop.advertise). */
	static int advertisedPort(WdsDesktop desktop) {
		// Swapping the two bytes and masking to 16 bits gives an unsigned value. For example, port
		// 8080 (0x1F90) becomes 0x901F, a negative short that the mask turns into 36895.
		return Utils.ByteSwapper.swap((short) desktop.getPort()) & 0xFFFF;
	}

	/** An account as pairing leaves it, made directly. */
	Account account(String passPhrase) {
		Account a = new Account(DESKTOP, Wds.ACCOUNT_TYPE);
		AccountManager am = AccountManager.get(mCtx);
		am.addAccountExplicitly(a, passPhrase, null);
		// Host, port and both calendar ids are stored as strings, as the wizard stores them.
		am.setUserData(a, Wds.PREF_LAST_HOST_ADDRESS, Utils.arrayToString(new byte[] { 127, 0, 0, 1 }));
		am.setUserData(a, Wds.PREF_LAST_HOST_PORT, "" + advertisedPort(mDesktop));
		am.setUserData(a, Wds.PREF_CALENDAR_TASK, "" + mTaskCal);
		am.setUserData(a, Wds.PREF_CALENDAR_EVENT, "" + mEventCal);
		return a;
	}

	static Hashtable<String, String> fields(String... pairs) {
		Hashtable<String, String> f = new Hashtable<String, String>();
		// Arguments alternate between key and value. An odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < pairs.length; i += 2) {
			f.put(pairs[i], pairs[i + 1]);
		}
		return f;
	}

	ModelTask task(String title) {
		ModelTask t = new ModelTask();
		t.setSubject(title);
		t.setCalendarId(mTaskCal);
		t.modify();
		mDb.mTblTask.commit(t, false);
		return t;
	}

	ModelEvent event(String title) {
		ModelEvent e = new ModelEvent();
		e.setSubject(title);
		e.setCalendarId(mEventCal);
		// The event starts now and lasts one hour.
		e.setDateStart(System.currentTimeMillis());
		e.setDateEnd(System.currentTimeMillis() + 3600000);
		e.modify();
		// Returns the model as committed, whose id the tests use.
		return mDb.mTblEvent.commit(e, false, false);
	}

	ModelTask deviceTask(String title) {
		// Searches only the account's task calendar; the first task with an equal subject is
		// returned, or null.
		for (ModelTask t : mDb.mTblTask.getModifiedSince(0, mTaskCal)) {
			if (title.equals(t.getSubject())) return t;
		}
		return null;
	}

	ModelEvent deviceEvent(String title) {
		// Searches only the event calendar, in the same way as deviceTask.
		for (ModelEvent e : mDb.mTblEvent.getModifiedSince(0, mEventCal)) {
			if (title.equals(e.getSubject())) return e;
		}
		return null;
	}
}
