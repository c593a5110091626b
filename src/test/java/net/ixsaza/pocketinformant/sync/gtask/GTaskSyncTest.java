/*
 * Robolectric tests that run the Google Tasks account wizard and then sync rounds of
 * GTaskSyncAdapterTask against a Google Tasks server started locally for each test; setUp writes
 * the server's root URL into the app's preferences. A second Tasks client, mWeb, edits the same
 * server directly, as the user's browser would, and the helpers onDevice and onServer read each
 * side back after a round. The DeviceAccounts shadow answers token requests so that both the
 * Google token and the app account's token resolve. Three tests add the account through addAccount
 * before syncing; the mapping test drives GoogleTasksModels on an engine it builds by hand.
 */
package net.ixsaza.pocketinformant.sync.gtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.util.Hashtable;
import java.util.List;

import net.ixsaza.pocketinformant.Host;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.provider.TaskProvider;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;
import net.ixsaza.pocketinformant.stubs.GoogleTasksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Adding a Google Tasks account and syncing tasks with the stand-in Google Tasks server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GTaskSyncTest.DeviceAccounts.class)
public class GTaskSyncTest {
	/** The device's Google account, set up by the host. */
	static final Account GOOGLE = new Account("me@example.com", GTask.GOOGLE_ACCOUNT_TYPE);
	/**
	 * One day in milliseconds: 24 * 3600 = 86400 as an int, times 1000L gives 86,400,000 as a
	 * long, so the product does not overflow.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	final Context mCtx = RuntimeEnvironment.getApplication();
	/**
	 * A new server per test instance; setUp starts it and tearDown stops it, so no data carries
	 * over between tests.
	 */
	GoogleTasksServer mServer = new GoogleTasksServer();
	/** A second client of the same Google account, as the user's browser. */
	Tasks mWeb;
	MainDbInterface mDb;
	/**
	 * Id of the internal "Google" calendar made in setUp; the wizard picks it, and onDevice only
	 * returns tasks in it.
	 */
	long mCalendarId;

	/**
	 * The platform's account manager as far as the sync needs it: a Google account hands out a new
	 * token once the last one was invalidated, and a token of the app's own account type comes from
	 * the app's authenticator (and is cached until invalidated).
	 */
	@Implements(AccountManager.class)
	public static class DeviceAccounts extends ShadowAccountManager {
		/**
		 * Counts minted Google tokens; because setUp seeds google-token-0, the first one minted
		 * here is google-token-1.
		 */
		int mIssued;

		@Implementation
		protected String blockingGetAuthToken(Account account, String type, boolean notify) {
			// The superclass returns the token cached by setAuthToken, so a new token is made only
			// when none is cached, for example after invalidation.
			String token = super.blockingGetAuthToken(account, type, notify);
			if (token == null && account.type.equals(GTask.GOOGLE_ACCOUNT_TYPE)) {
				token = "google-token-" + ++mIssued;
			} else if (token == null && account.type.equals(GTask.ACCOUNT_TYPE)) {
				// A token for the app's own account type is obtained by calling
				// GTaskAuthenticator.getAuthToken directly, as the platform would on the app's
				// behalf.
				token = new GTaskAuthenticator(Robolectric.setupService(GTaskAuthService.class))
						.getAuthToken(null, account, type, null).getString(AccountManager.KEY_AUTHTOKEN);
			}
			// Caches the result so the next call for the same account and type gets it back from
			// super without minting again.
			setAuthToken(account, type, token);
			return token;
		}
	}

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		mServer.start();
		// Both the sync (through PREF_ROOT_URL) and mWeb use this root, so they read and write the
		// same server data.
		String root = "http://127.0.0.1:" + mServer.getPort() + "/";
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(GTask.PREF_ROOT_URL, root).commit();
		// Seeds a cached Google token for this scope string, so the sync's first token request
		// succeeds without minting one.
		AccountManager.get(mCtx).setAuthToken(GOOGLE, "Manage your tasks", "google-token-0");
		GoogleCredential web = new GoogleCredential().setAccessToken("web");
		mWeb = new Tasks.Builder(new NetHttpTransport(), new JacksonFactory(), web).setApplicationName("web")
				.setRootUrl(root).build();
		mDb = new MainDbInterface(mCtx);
		ModelCalendar calendar = new ModelCalendar();
		calendar.setName("Google");
		calendar.setType(ModelCalendar.TYPE_INTERNAL);
		// commit assigns the calendar its id, which is read on the next line.
		mDb.mTblCalendar.commit(calendar);
		mCalendarId = calendar.getId();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void wizardAddsAccountForThePickedGoogleAccountWithItsOptions() throws Exception {
		Account account = addAccount();
		AccountManager am = AccountManager.get(mCtx);
		assertEquals(GOOGLE.name, am.getUserData(account, GTask.PREF_ACCOUNT_NAME));
		assertEquals(mCalendarId, Long.parseLong(am.getUserData(account, GTask.PREF_CALENDAR_TASK)));
		// These stored values match the options addAccount picks (item 2 of the merge dialog and
		// the completed-tasks toggle).
		assertEquals("102", am.getUserData(account, GTask.PREF_MERGE_TASK));
		assertEquals("0", am.getUserData(account, GTask.PREF_PRIORITY));
		assertTrue(BaseSyncAdapter.getPrefBoolean(am, account, GTask.PREF_SYNC_FIRST_COMPLETED));
		assertTrue(ContentResolver.getSyncAutomatically(account, TaskProvider.AUTHORITY));
	}

	@Test
	public void syncRoundsCarryListsAndTaskChangesBothWays() throws Exception {
		TaskList work = mWeb.tasklists().insert(new TaskList().setTitle("Work")).execute();
		// 20000 * DAY = 1,728,000,000,000 ms; DateTime with a zero shift keeps this millisecond
		// value, so it can be compared exactly with getDateEnd after the round.
		long due = 20000 * DAY;
		mWeb.tasks().insert(work.getId(), new Task().setTitle("Call Bob").setNotes("555").setDue(new DateTime(due, 0))).execute();
		mWeb.tasks().insert(work.getId(), new Task().setTitle("Old plan")).execute();
		mWeb.tasks().insert("@default", new Task().setTitle("Errand")).execute();
		ModelLookup home = new ModelLookup(ModelLookup.TYPE_PROJECT);
		home.setValue("Home");
		mDb.mTblLookup.commit(home);
		// Paint belongs to the local project Home, while Shop and Scrap have none and so are
		// expected to go to the server's default list.
		local("Paint", home.getId());
		local("Shop", 0);
		local("Scrap", 0);
		Account account = addAccount();

		// First round: the Work list arrives as a project and its tasks keep their notes and due
		// time, while Home becomes a server list that holds Paint.
		sync(account);
		assertEquals("Work", project(onDevice("Call Bob")));
		assertEquals("555", onDevice("Call Bob").getNote());
		assertEquals(due, onDevice("Call Bob").getDateEnd());
		assertNotNull(onDevice("Errand"));
		assertEquals("Paint", onServer("Home", "Paint").getTitle());
		assertNotNull(onServer(null, "Shop"));
		// Taken after the first round, this approximates the server time the round stored; the
		// wait before the web edits is measured from it.
		long firstEnd = System.currentTimeMillis();

		// Device-side changes for the second round: a rename, a completion, a delete and a new
		// task.
		ModelTask paint = onDevice("Paint");
		paint.setSubject("Paint fence");
		paint.modify();
		mDb.mTblTask.commit(paint, false);
		ModelTask shop = onDevice("Shop");
		shop.setProgress(100);
		shop.setDateCompleted(firstEnd);
		shop.modify();
		mDb.mTblTask.commit(shop, false);
		mDb.mTblTask.delete(onDevice("Scrap").getId(), 0, false);
		local("Mow", 0);
		// Server changes count from the server's clock at the end of the last sync plus 5 s.
		Thread.sleep(Math.max(0, firstEnd + 5000 - System.currentTimeMillis()));
		// Server-side changes are made after the wait, so their update times fall past the stored
		// mark plus 5 s and the next round picks them up.
		Task bob = onServer("Work", "Call Bob");
		mWeb.tasks().update(work.getId(), bob.getId(), bob.setTitle("Call Bob back")).execute();
		Task errand = onServer(null, "Errand");
		mWeb.tasks().update("@default", errand.getId(), errand.setStatus("completed")).execute();
		mWeb.tasks().delete(work.getId(), onServer("Work", "Old plan").getId()).execute();
		mWeb.tasks().insert(work.getId(), new Task().setTitle("Book flight")).execute();

		// Second round: a renamed task replaces the old subject rather than adding a copy, a
		// completed server task gets progress 100, and deletes reach both sides.
		sync(account);
		assertNull(onDevice("Call Bob"));
		assertEquals("Work", project(onDevice("Call Bob back")));
		assertEquals(100, onDevice("Errand").getProgress());
		assertNull(onDevice("Old plan"));
		assertEquals("Work", project(onDevice("Book flight")));
		assertFalse(Boolean.TRUE.equals(onServer("Home", "Paint fence").getDeleted()));
		assertEquals("completed", onServer(null, "Shop").getStatus());
		// Only a deleted entry of Scrap exists on the server, so onServer returns that tombstone.
		assertTrue(onServer(null, "Scrap").getDeleted());
		assertNotNull(onServer(null, "Mow"));
		assertNull(onDevice("Scrap"));
	}

	@Test
	public void serverChangesAreFetchedFromTheLastServerTimePlusFiveSeconds() throws Exception {
		Account account = addAccount();
		Task before = mWeb.tasks().insert("@default", new Task().setTitle("Before")).execute();
		Task after = mWeb.tasks().insert("@default", new Task().setTitle("After")).execute();
		AccountManager am = AccountManager.get(mCtx);
		// A previous sync start is recorded, so this round runs with the stored
		// PREF_LAST_SERVER_CHANGE as its lower bound.
		am.setUserData(account, GTask.PREF_LAST_SYNC_START, "" + System.currentTimeMillis());
		// The mark is set 5000 ms before After's update time, so mark + 5 s equals After's time:
		// After (at the bound) is fetched and the earlier Before is not, which shows the bound
		// includes its end point.
		am.setUserData(account, GTask.PREF_LAST_SERVER_CHANGE, "" + (after.getUpdated().getValue() - 5000));
		assertTrue(before.getUpdated().getValue() < after.getUpdated().getValue());
		long start = System.currentTimeMillis();
		sync(account);
		assertNull(onDevice("Before"));
		assertNotNull(onDevice("After"));
		long mark = Long.parseLong(am.getUserData(account, GTask.PREF_LAST_SERVER_CHANGE));
		// After the round the stored mark must be a recent time, within 1 s before the sync
		// started and no later than now.
		assertTrue(mark > start - 1000 && mark <= System.currentTimeMillis());
	}

	@Test
	public void modelMappingBetweenLocalAndGoogleTasks() throws Exception {
		// The engine is set up by hand with only the fields that the mapping reads: the sync id
		// label, the local task index keyed by Google id, the known lists and the task-to-list
		// index.
		GTaskSyncAdapterTask engine = new GTaskSyncAdapterTask(mCtx, true);
		engine.mSyncId = GTask.getIdLabel(GOOGLE.name);
		engine.mPiTaskIndex = new Hashtable<String, ModelTask>();
		ModelTask parent = local("Parent", 0);
		parent.setExternalUID(engine.mSyncId, "gParent");
		mDb.mTblTask.commit(parent, false);
		engine.mPiTaskIndex.put("gParent", parent);
		ModelLookup folder = new ModelLookup(ModelLookup.TYPE_PROJECT);
		folder.setValue("Work");
		folder.setExternalUID(engine.mSyncId, "gWork");
		mDb.mTblLookup.commit(folder);
		TaskList work = new TaskList().setId("gWork").setTitle("Work");
		engine.mTaskLists.add(work);
		// Maps Google task g1 to the Work list; updateInPI follows it to the folder whose external
		// UID is gWork.
		engine.mTaskListIndex.put("g1", work);

		Task google = new Task().setId("g1").setTitle("T").setParent("gParent").setNotes("N")
				.setDue(new DateTime(3 * DAY, 0)).setStatus("completed").setCompleted(new DateTime(2 * DAY, 0));
		ModelTask model = new ModelTask(false);
		// Google to device: parent gParent resolves through mPiTaskIndex to the local parent's id,
		// and status "completed" gives progress 100.
		GoogleTasksModels.updateInPI(engine, google, model);
		assertEquals("T", model.getSubject());
		assertEquals(parent.getId(), model.getParentId());
		assertEquals("N", model.getNote());
		assertEquals(3 * DAY, model.getDateEnd());
		assertEquals(100, model.getProgress());
		assertEquals(2 * DAY, model.getDateCompleted());
		assertEquals(folder.getId(), model.getProjectID());

		Task back = new Task();
		// Device to Google returns the list for the task's project (Work) and writes the parent
		// id, status, completion and due time back.
		assertEquals(work, GoogleTasksModels.updateInGoogle(engine, model, back));
		assertEquals("gParent", back.getParent());
		assertEquals("completed", back.getStatus());
		assertEquals(2 * DAY, back.getCompleted().getValue());
		assertEquals(3 * DAY, back.getDue().getValue());

		// Clearing the Google fields must reset the local ones to 0; with no project,
		// updateInGoogle returns null.
		GoogleTasksModels.updateInPI(engine, google.setStatus("needsAction").setCompleted(null).setDue(null)
				.setNotes(null).setParent(null), model);
		assertEquals(0, model.getProgress());
		assertEquals(0, model.getDateEnd());
		assertEquals(0, model.getParentId());
		model.setProjectID(0);
		assertNull(GoogleTasksModels.updateInGoogle(engine, model, back));
		assertEquals("needsAction", back.getStatus());
		assertNull(back.getCompleted());
		assertNull(back.getDue());
		assertNull(back.getNotes());
	}

	/** Runs the wizard: picks the device's Google account, the calendar and the options. */
	Account addAccount() throws Exception {
		// setup() runs the activity to the resumed state, so its account selector is ready for the
		// pick below.
		GTaskAuthWizardCredentials wizard = Robolectric.buildActivity(GTaskAuthWizardCredentials.class).setup().get();
		wizard.mAccountSelector.setSelectedIndex(0);
		press(wizard, R.string.button_next);
		ShadowActivity.IntentForResult next = null;
		// Next does its work off the main thread; the loop runs the main looper and polls every 20
		// ms, for at most 10 s, until the options screen has been started.
		for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(wizard).getNextStartedActivityForResult();
			Thread.sleep(next == null ? 20 : 0);
		}
		// Checks that the wizard started the options screen with its request code.
		assertEquals(3000, next.requestCode);
		GTaskAuthWizardOptions options = Robolectric.buildActivity(GTaskAuthWizardOptions.class, next.intent).setup().get();
		options.mSyncToCalendar.setSelectedCalendar(mCalendarId);
		options.mTaskMerging.performClick();
		// Clicking task merging opens a list dialog; item 2 is the choice that the first test
		// reads back as "102".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		options.mTaskCompleted.performClick();
		press(options, R.string.button_finish);
		assertTrue(options.isFinishing());
		// Hands the options result back to the wizard, which then creates the account.
		shadowOf(wizard).receiveResult(next.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		// The wizard names the new account after the picked Google account, so an equal Account
		// can be built here instead of being looked up.
		return new Account(GOOGLE.name, GTask.ACCOUNT_TYPE);
	}

	void sync(Account account) {
		SyncResult result = new SyncResult();
		// A fresh adapter per round, as the platform would create it; any I/O exception counted
		// during the round fails the test.
		new GTaskSyncAdapterTask(mCtx, true).onPerformSync(account, new Bundle(), TaskProvider.AUTHORITY, null, result);
		assertEquals(0, result.stats.numIoExceptions);
	}

	ModelTask local(String subject, long projectId) {
		ModelTask task = new ModelTask(false);
		task.setSubject(subject);
		task.setCalendarId(mCalendarId);
		task.setProjectID(projectId);
		task.modify();
		mDb.mTblTask.commit(task, false);
		return task;
	}

	ModelTask onDevice(String subject) {
		for (ModelTask task : mDb.mTblTask.getAll(false)) {
			// Tasks in other calendars are skipped, so only items of the synced calendar are
			// matched.
			if (task.getSubject().equals(subject) && task.getCalendarId() == mCalendarId) {
				return task;
			}
		}
		return null;
	}

	String project(ModelTask task) {
		// Looks up the task's project row and returns its name; the task must have a project.
		return mDb.mTblLookup.get(task.getProjectID()).getValue();
	}

	/** The task of that title in the list of that title (any list if null); a live one before a tombstone. */
	Task onServer(String list, String title) throws Exception {
		Task found = null;
		// Lists every task list, including deleted tasks, up to 100 per list; items is null for an
		// empty list.
		for (TaskList taskList : mWeb.tasklists().list().execute().getItems()) {
			List<Task> items = mWeb.tasks().list(taskList.getId()).setShowDeleted(true).setMaxResults(100L).execute().getItems();
			if (items == null || list != null && !list.equals(taskList.getTitle())) {
				continue;
			}
			for (Task task : items) {
				// A later match replaces an earlier one unless it is a tombstone, so a live task
				// wins over a deleted one with the same title.
				if (task.getTitle().equals(title) && (found == null || !Boolean.TRUE.equals(task.getDeleted()))) {
					found = task;
				}
			}
		}
		return found;
	}

	static void press(Activity activity, int label) {
		// Fails the test if no button with that label is found anywhere under the window's decor
		// view.
		assertTrue(press(activity.getWindow().getDecorView(), activity.getString(label)));
	}

	static boolean press(View view, String label) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(label)) {
			return view.performClick();
		}
		// Searches depth-first through the children and stops at the first button whose click
		// reports being handled.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (press(((ViewGroup) view).getChildAt(i), label)) {
				return true;
			}
		}
		return false;
	}
}
