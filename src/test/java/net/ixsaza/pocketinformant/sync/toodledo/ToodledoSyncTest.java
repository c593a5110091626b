/*
 * Runs the Toodledo sync end to end under Robolectric against a local ToodledoServer that the app
 * reaches through ToodledoURL.msBaseUrl. Each test stores an account, either through the wizard
 * activities or with account(). It then seeds tasks on the device through MainDbInterface and on
 * the server through mServer.call, runs sync(), and checks both sides with onDevice and onServer.
 * Server time moves only through mServer.advance, in seconds, which places edits inside or past
 * the sync window and expires keys. Token requests go through the shadow account manager to the
 * real ToodledoAuthenticator. task() reads the first Toodledo account, so an account must exist
 * before it is called.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixsaza.pocketinformant.Host;
import net.ixsaza.pocketinformant.NamespaceAwareSAXParserFactory;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.TaskProvider;
import net.ixsaza.pocketinformant.stubs.ToodledoServer;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A Toodledo account and a sync round against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToodledoSyncTest.AuthenticatingAccountManager.class)
public class ToodledoSyncTest {
	/**
	 * The server user is created with these in setUp, and the wizard and account() sign in with
	 * them.
	 */
	static final String EMAIL = "ann@example.com", PASSWORD = "secret";
	/**
	 * HOUR and DUE are in milliseconds. The server takes seconds, so DUE is divided by 1000
	 * wherever it is sent.
	 */
	static final long HOUR = 3600000L, DUE = 1893492000000L; // 2030-01-01 10:00 UTC

	/**
	 * What the platform does: a token request asks the account type's authenticator, and an
	 * answer that asks for the user becomes a notification (its intent is kept here).
	 */
	@Implements(AccountManager.class)
	public static class AuthenticatingAccountManager extends ShadowAccountManager {
		/**
		 * Static, because the test reads it outside the shadow instance. It is set only when
		 * notify is true and the reply carries KEY_INTENT, and the re-login step builds its
		 * activity from it.
		 */
		static Intent msNotified;

		@Implementation
		protected String blockingGetAuthToken(Account account, String type, boolean notify) {
			// A fresh authenticator on a newly set up service, so each token comes from the same
			// code the platform would call. The response and options are null.
			Bundle reply = new ToodledoAuthenticator(Robolectric.setupService(ToodledoAuthService.class)).getAuthToken(null, account, type, null);
			if (notify && reply.containsKey(AccountManager.KEY_INTENT))
				msNotified = reply.getParcelable(AccountManager.KEY_INTENT);
			// Bundle.getString gives null when the authenticator answered with an intent instead
			// of a token.
			return reply.getString(AccountManager.KEY_AUTHTOKEN);
		}
	}

	/**
	 * Started in setUp and stopped in tearDown. JUnit makes a new test instance, and so a new
	 * server, for each test.
	 */
	ToodledoServer mServer = new ToodledoServer();
	/**
	 * The server's id for EMAIL, so tests can act on the server as this user through mServer.call
	 * without going through the app.
	 */
	String mUserId;
	Context mCtx;
	MainDbInterface mDb;
	/**
	 * Kept from the last sync() so a test can read mErrorContext after a failed round.
	 */
	ToodledoSyncAdapterTask mAdapter;
	SyncResult mResult;

	@Before
	public void setUp() throws Exception {
		// Until Host.setUp() does it: Android's SAX parser reports local names.
		System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceAwareSAXParserFactory.class.getName());
		Host.setUp();
		// With UTC as the default zone, times sent to the server as seconds come back at the same
		// wall-clock time. tearDown passes null to restore the default zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// AsyncTask work runs inline on the calling thread, so the wizard's background login is
		// done when click() idles the main looper for its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mServer.start();
		// Set after start() so the base URL carries the port the server actually bound.
		ToodledoURL.msBaseUrl = mServer.getBaseUrl();
		mUserId = mServer.addUser(EMAIL, PASSWORD);
		mCtx = RuntimeEnvironment.getApplication();
		mDb = new MainDbInterface(mCtx);
	}

	@After
	public void tearDown() {
		// Static, so it is cleared rather than left pointing at the stopped server.
		ToodledoURL.msBaseUrl = null;
		TimeZone.setDefault(null);
		mServer.stop();
	}

	@Test
	public void addAccountInTheWizardThenReenterThePassword() {
		ToodledoAuthWizardCredentials wizard = Robolectric.buildActivity(ToodledoAuthWizardCredentials.class).setup().get();
		click(wizard, R.string.button_signup);
		Intent signup = shadowOf(wizard).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, signup.getAction());
		assertEquals(Toodledo.SIGNUP_URL, signup.getDataString());

		// The indexes count EditTexts in layout order: 0 is the email field, 1 the password field.
		edit(wizard, 0).setText(EMAIL);
		edit(wizard, 1).setText("wrong");
		click(wizard, R.string.button_next);
		// A refused login leaves the wizard on the credentials step, so no activity is started.
		assertNull(shadowOf(wizard).getNextStartedActivity());
		edit(wizard, 1).setText(PASSWORD);
		click(wizard, R.string.button_next);
		Intent next = shadowOf(wizard).getNextStartedActivityForResult().intent;

		ToodledoAuthWizardOptions options = Robolectric.buildActivity(ToodledoAuthWizardOptions.class, next).setup().get();
		click(options, R.string.label_sync_options_no); // completed tasks: yes
		click(options, R.string.label_sync_options_merge_s_p);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2); // merge
		click(options, R.string.button_finish);
		// The options activity was built by hand, so its result is handed back to the wizard the
		// way the platform would hand it back.
		shadowOf(wizard).receiveResult(next, Activity.RESULT_OK, shadowOf(options).getResultIntent());

		AccountManager am = AccountManager.get(mCtx);
		Account account = am.getAccountsByType(Toodledo.ACCOUNT_TYPE)[0];
		assertEquals(EMAIL, account.name);
		assertEquals(PASSWORD, am.getPassword(account));
		// The merge choice as stored. account() stores the same value directly.
		assertEquals("102", am.getUserData(account, Toodledo.PREF_MERGE_TASK));
		assertEquals("1", am.getUserData(account, Toodledo.PREF_SYNC_FIRST_COMPLETED));
		assertEquals("1", am.getUserData(account, Toodledo.PREF_SYNC_ALARMS));
		assertTrue(ContentResolver.getSyncAutomatically(account, TaskProvider.AUTHORITY));
		// PeriodicSync.period is in seconds, so 1800 is a sync every 30 minutes.
		assertEquals(1800, ContentResolver.getPeriodicSyncs(account, TaskProvider.AUTHORITY).get(0).period);
		assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

		// The password was changed on the website: the sync fails with the server's error and the
		// user is asked for the password again.
		mServer.addUser(EMAIL, "changed");
		task("Buy milk", 0, 0, 0, 0);
		// The stored password no longer matches, so the key request fails and the round reports
		// I/O errors.
		assertTrue(sync(account).stats.numIoExceptions > 0);
		assertEquals(ToodledoSyncAdapterTask.ERROR_INVALID_KEY, mAdapter.mErrorContext.mError);
		// Error id 2, the same id that an altered key gets in the key test.
		assertEquals(2, mAdapter.mErrorContext.mErrorId);
		// The failed round sent nothing, so the device task is not on the server.
		assertNull(onServer("Buy milk"));
		// The intent the shadow kept when the authenticator asked for the user; it opens the login
		// screen with the email already filled in.
		ToodledoAuthActivity login = Robolectric.buildActivity(ToodledoAuthActivity.class, AuthenticatingAccountManager.msNotified).setup().get();
		assertEquals(EMAIL, edit(login, 0).getText().toString());
		edit(login, 1).setText("changed");
		click(login, R.string.button_ok);
		assertEquals("changed", am.getPassword(account));
		assertTrue(login.isFinishing());
		// With the new password stored, the next round gets a key and pushes the pending task.
		assertEquals(0, sync(account).stats.numIoExceptions);
		assertNotNull(onServer("Buy milk"));
	}

	@Test
	public void aSyncRoundCarriesTasksFoldersContextsChangesDeletionsAndAlarms() {
		Account account = account();
		// id() takes the first <id> in the add reply, which is the new folder's id.
		String strWork = id(mServer.call(mUserId, "folders/add.php", "name", "Work"));
		String strPhone = id(mServer.call(mUserId, "contexts/add.php", "name", "Phone"));
		// Due date and time are in seconds. The remind value is minutes before the due time, so 15
		// should give an alarm at DUE - 900000 ms, as checked below.
		mServer.call(mUserId, "tasks/add.php", "tasks", "{\"title\":\"Call Bob\",\"folder\":\"" + strWork + "\",\"context\":\""
			+ strPhone + "\",\"duedate\":\"" + DUE / 1000 + "\",\"duetime\":\"" + DUE / 1000 + "\",\"remind\":\"15\",\"priority\":\"2\",\"star\":\"1\"}");
		// Lookup type 2 becomes the task's folder and type 1 its context. The alarm is half an
		// hour before DUE.
		ModelTask mine = task("Buy milk", lookup(2, "Home"), lookup(1, "Errand"), DUE, DUE - HOUR / 2);

		assertEquals(0, sync(account).stats.numIoExceptions);
		ModelTask bob = onDevice("Call Bob");
		assertEquals("Work", mDb.mTblLookup.get(bob.getProjectID()).getValue());
		assertEquals("Phone", mDb.mTblLookup.get(bob.getContextID()).getValue());
		assertEquals(DUE, bob.getDateEnd());
		// DUE - HOUR / 4 is the 15-minute remind traced back from the due time.
		assertEquals(DUE - HOUR / 4, bob.getDateAlarm());
		assertTrue(bob.getStarred());
		String milk = onServer("Buy milk");
		assertEquals(serverId("folders", "Home"), field(milk, "folder"));
		assertEquals(serverId("contexts", "Errand"), field(milk, "context"));
		// The device alarm at DUE - HOUR / 2 goes out as a 30-minute remind.
		assertEquals("30", field(milk, "remind"));
		assertEquals("" + DUE / 1000, field(milk, "duetime"));

		// Changes on both sides, a folder renamed on the server and a context renamed on the device
		mServer.advance(60);
		edit("Call Bob", "Call Bob today", null);
		mServer.call(mUserId, "folders/edit.php", "id", strWork, "name", "Office");
		mine = onDevice("Buy milk");
		mine.setSubject("Buy oat milk");
		commit(mine);
		// Renaming the context on the device goes through modify() then commit(), as task saves
		// do.
		ModelLookup errand = mDb.mTblLookup.get(mine.getContextID());
		errand.setValue("Errands");
		errand.modify();
		mDb.mTblLookup.commit(errand);
		assertEquals(0, sync(account).stats.numIoExceptions);
		assertEquals("Office", mDb.mTblLookup.get(onDevice("Call Bob today").getProjectID()).getValue());
		// The server now has a context named Errands, and the renamed task points at it.
		assertEquals(serverId("contexts", "Errands"), field(onServer("Buy oat milk"), "context"));

		// Deletions on both sides
		mServer.advance(60);
		// delete.php takes a list of quoted ids.
		mServer.call(mUserId, "tasks/delete.php", "tasks", "\"" + field(onServer("Buy oat milk"), "id") + "\"");
		mDb.mTblTask.delete(onDevice("Call Bob today").getId());
		assertEquals(0, sync(account).stats.numIoExceptions);
		assertNull(onDevice("Buy oat milk"));
		assertNull(onServer("Call Bob today"));
	}

	@Test
	public void theKeyIsDerivedFromPasswordApiKeyAndTokenAndRenewedWhenItExpires() {
		ToodledoNetUtils.ErrorContext error = new ToodledoNetUtils.ErrorContext();
		// A wrong password yields no usable key.
		assertEquals("", ToodledoNetUtils.authenticateNoCache(EMAIL, "wrong", error));
		String strKey = ToodledoNetUtils.authenticateNoCache(EMAIL, PASSWORD, error);
		assertEquals(mUserId, ToodledoNetUtils.getAccountInfo(strKey, error).getUserId());
		// A key with a digit appended is refused, and error id 2 is recorded in the same
		// ErrorContext.
		assertNull(ToodledoNetUtils.getAccountInfo(strKey + "0", error));
		assertEquals(2, error.mErrorId);

		// The server forgets the key after 4 hours; the sync gets a new one and goes on.
		Account account = account();
		task("Buy milk", 0, 0, 0, 0);
		sync(account);
		// 5 * 3600 s is five hours, past the four hours after which the server forgets the key.
		mServer.advance(5 * 3600);
		task("Buy bread", 0, 0, 0, 0);
		assertEquals(0, sync(account).stats.numIoExceptions);
		assertNotNull(onServer("Buy bread"));
	}

	@Test
	public void serverChangesAreFetchedOnlyPastTheFiveSecondWindow() {
		Account account = account();
		mServer.call(mUserId, "tasks/add.php", "tasks", "[{\"title\":\"A\"},{\"title\":\"B\"}]");
		sync(account);
		mServer.advance(3);
		edit("A", "A2", null);
		sync(account);
		mServer.advance(60);
		edit("B", "B2", null);
		sync(account);
		assertNotNull(onDevice("A"));
		assertNotNull(onDevice("B2"));
	}

	@Test
	public void conflictsGoToTheSideWithPriorityAndDeletionsWin() {
		Account account = account();
		task("A", 0, 0, 0, 0);
		task("B", 0, 0, 0, 0);
		sync(account);
		mServer.advance(60);
		edit("A", "A server", "A device");
		sync(account);
		assertNotNull(onDevice("A server"));
		assertNull(onServer("A device"));

		mServer.advance(60);
		// This setting is read by the next sync() and by every round after it.
		BaseSyncAdapter.setPref(AccountManager.get(mCtx), account, Toodledo.PREF_PRIORITY, 1);
		edit("A server", "A server 2", "A device 2");
		sync(account);
		assertNotNull(onServer("A device 2"));
		assertNull(onDevice("A server 2"));

		// Edited on one side, deleted on the other: the deletion wins.
		mServer.advance(60);
		edit("B", "B2", null);
		// B is renamed on the server and deleted on the device within the same interval.
		mDb.mTblTask.delete(onDevice("B").getId());
		assertEquals(0, sync(account).stats.numIoExceptions);
		assertNull(onServer("B2"));
		assertNull(onDevice("B2"));
	}

	@Test
	public void aServerErrorFailsTheSyncWithItsMessage() {
		Account account = account();
		task("A", 0, 0, 0, 0);
		sync(account);
		// Deleted on the server inside the window, so the device edits a task the server no longer has
		mServer.advance(3);
		mServer.call(mUserId, "tasks/delete.php", "tasks", "\"" + field(onServer("A"), "id") + "\"");
		edit("A", null, "A2");
		assertTrue(sync(account).stats.numIoExceptions > 0);
		assertEquals("Invalid task ID", mAdapter.mErrorContext.mError);
		assertEquals(605, mAdapter.mErrorContext.mErrorId);
	}

	/** An account as the wizard stores it, set to merge and to sync alarms. */
	Account account() {
		Account account = new Account(EMAIL, Toodledo.ACCOUNT_TYPE);
		AccountManager am = AccountManager.get(mCtx);
		// The password is stored on the account, where the authenticator reads it for the key.
		am.addAccountExplicitly(account, PASSWORD, null);
		BaseSyncAdapter.setPref(am, account, Toodledo.PREF_MERGE_TASK, 102);
		BaseSyncAdapter.setPref(am, account, Toodledo.PREF_SYNC_ALARMS, true);
		// The app's default task calendar. task() reads it back, so device tasks land in the
		// calendar this account syncs.
		BaseSyncAdapter.setPref(am, account, Toodledo.PREF_CALENDAR_TASK, new AppPreferences(mCtx, true).getLong(AppPreferences.CALENDAR_DEFAULT_TASK));
		return account;
	}

	/** What the sync manager does for a requested sync. */
	SyncResult sync(Account account) {
		mResult = new SyncResult();
		// A new adapter for each round, so mAdapter's error context describes this round only.
		mAdapter = new ToodledoSyncAdapterTask(mCtx, true);
		// The provider client is null; the adapter works through its own database access.
		mAdapter.onPerformSync(account, new Bundle(), TaskProvider.AUTHORITY, null, mResult);
		return mResult;
	}

	/**
	 * A zero project, context, due date or alarm means none. The time part is flagged only when a
	 * due date is given.
	 */
	ModelTask task(String strSubject, long lProject, long lContext, long lDue, long lAlarm) {
		ModelTask task = new ModelTask(false);
		AccountManager am = AccountManager.get(mCtx);
		// Throws ArrayIndexOutOfBoundsException when no Toodledo account is stored yet.
		task.setCalendarId(BaseSyncAdapter.getPrefLong(am, am.getAccountsByType(Toodledo.ACCOUNT_TYPE)[0], Toodledo.PREF_CALENDAR_TASK));
		task.setSubject(strSubject);
		task.setProjectID(lProject);
		task.setContextID(lContext);
		task.setDateEnd(lDue);
		task.setTimeEnd(lDue != 0);
		task.setDateAlarm(lAlarm);
		commit(task);
		return task;
	}

	void commit(ModelTask task) {
		// Each device save in these tests calls modify() before commit().
		task.modify();
		mDb.mTblTask.commit(task);
	}

	/** Renames the task on the server and on the device (each unless null). */
	void edit(String strTitle, String strOnServer, String strOnDevice) {
		if (strOnServer != null)
			mServer.call(mUserId, "tasks/edit.php", "tasks", "{\"id\":\"" + field(onServer(strTitle), "id") + "\",\"title\":\"" + strOnServer + "\"}");
		if (strOnDevice != null) {
			ModelTask task = onDevice(strTitle);
			task.setSubject(strOnDevice);
			commit(task);
		}
	}

	long lookup(int iType, String strName) {
		ModelLookup lookup = new ModelLookup(iType);
		lookup.setValue(strName);
		lookup.modify();
		mDb.mTblLookup.commit(lookup);
		return lookup.getId();
	}

	ModelTask onDevice(String strSubject) {
		// getModifiedSince(0) serves here as a list of all device tasks. The first task with an
		// equal subject is returned, or null if none matches.
		for (ModelTask task : mDb.mTblTask.getModifiedSince(0))
			if (task.getSubject().equals(strSubject))
				return task;
		return null;
	}

	/** The server's record of the task with this title, or null. */
	String onServer(String strTitle) {
		// The tempered (?!</task>) part keeps the match inside a single <task> element, so a title
		// is never paired with an earlier task's start. Group 1 is that task's inner XML, which
		// field() reads.
		Matcher m = Pattern.compile("<task>((?:(?!</task>).)*<title>" + Pattern.quote(strTitle) + "</title>.*?)</task>").matcher(
			mServer.call(mUserId, "tasks/get.php", "fields", "folder,context,duedate,duetime,remind"));
		return m.find() ? m.group(1) : null;
	}

	String serverId(String strList, String strName) {
		// strName goes into the pattern unquoted. The reply must have <name> directly after <id>.
		Matcher m = Pattern.compile("<id>(\\d+)</id><name>" + strName + "</name>").matcher(mServer.call(mUserId, strList + "/get.php"));
		return m.find() ? m.group(1) : null;
	}

	static String id(String xml) {
		return field(xml, "id");
	}

	static String field(String xml, String strName) {
		// The lazy match takes the first element with this name. For example,
		// field("<task><id>7</id><id>9</id>", "id") gives "7"; a missing element gives null.
		Matcher m = Pattern.compile("<" + strName + ">(.*?)</" + strName + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static List<View> views(Activity activity) {
		// A breadth-first walk from the decor view. The list grows while the index loop runs, so
		// the children of each added group are visited in turn.
		List<View> views = new ArrayList<View>();
		views.add(activity.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++)
			if (views.get(i) instanceof ViewGroup)
				for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++)
					views.add(((ViewGroup) views.get(i)).getChildAt(j));
		return views;
	}

	/** Taps the view that shows this string, then lets the app's background work and replies run. */
	static void click(Activity activity, int iText) {
		// String resources may carry markup. fromHtml strips it, so the text compares equal to
		// what the TextView shows.
		String strText = Html.fromHtml(activity.getString(iText)).toString();
		for (View view : views(activity)) {
			if (view instanceof TextView && ((TextView) view).getText().toString().equals(strText)) {
				view.performClick();
				// Runs the work posted to the main thread, such as AsyncTask results, before the
				// test checks anything.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("nothing shows " + strText);
	}

	/**
	 * The index counts EditTexts in the breadth-first order that views() returns.
	 */
	static EditText edit(Activity activity, int iIndex) {
		List<EditText> edits = new ArrayList<EditText>();
		for (View view : views(activity))
			if (view instanceof EditText)
				edits.add((EditText) view);
		return edits.get(iIndex);
	}
}
