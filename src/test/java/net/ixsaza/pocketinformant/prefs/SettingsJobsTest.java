/*
 * Walks the settings along the paths a user takes. The main activity's menu opens
 * SettingsActivity, headers and event-screen rows open PreferenceFragments, list preferences are
 * picked through their dialogs, and back() returns a result so the main view reloads for checking.
 * settings() builds mMain once per test and reuses it, and keeps the settings intent that back()
 * answers. Each test starts from Host.setUp with the account type singleton cleared, and ends with
 * an unmount broadcast that closes the database. Two rule tests check that stored preference types
 * match what AppPreferences reads, and what an import restores or leaves out.
 */
package net.ixsaza.pocketinformant.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.ixsaza.pocketinformant.FileListActivity;
import net.ixsaza.pocketinformant.Host;
import net.ixsaza.pocketinformant.HostProviders;
import net.ixsaza.pocketinformant.JobsSupport;
import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.controls.preference.ColorPreference;
import net.ixsaza.pocketinformant.controls.preference.TimePreference;
import net.ixsaza.pocketinformant.controls.preference.WorkHoursPreference;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.ViewSelectorToolbar;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.model.ModelContactRaw;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.model.contact.GroupInfo;
import net.ixsaza.pocketinformant.model.google_contact.AccountTypeManager;
import net.ixsaza.pocketinformant.provider.database.MainDbDirect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Settings jobs through SettingsActivity, its screens and the main views that read them back. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Headers and rows name their fragments by binary class name, so nested classes of
	 * SettingsActivity carry a '$'.
	 */
	static final String FRAGMENT_PREFIX = "net.ixsaza.pocketinformant.prefs.SettingsActivity$";
	/**
	 * The card folder that exports, database copies and the database file pi_data are checked in.
	 */
	static final File DIR = new File(Host.SD_CARD, "PocketInformant");
	final Context mCtx = RuntimeEnvironment.getApplication();
	MainActivity mMain;
	Intent mSettingsIntent;

	@Before
	public void setUp() {
		Host.setUp();
		ReflectionHelpers.setStaticField(AccountTypeManager.class, "msInstance", null);	// holds an earlier test's context
	}

	@After
	public void tearDown() {
		unmount();	// closes the database, which the next test's Host.setUp deletes
	}

	// Jobs

	@Test
	public void openSettingsFromTheMenuAndEveryScreen() {
		SettingsActivity settings = settings(MainActivity.VIEW_EVENT_DAY);
		ListAdapter headers = settings.getListAdapter();
		// There are 14 headers, and each must open a screen that has at least one preference.
		assertEquals(14, headers.getCount());
		for (int i = 0; i < headers.getCount(); i++) {
			String fragment = ((PreferenceActivity.Header) headers.getItem(i)).fragment;
			assertTrue(fragment, open(settings, fragment).getPreferenceScreen().getPreferenceCount() > 0);
		}
		PreferenceGroup events = open(settings, FRAGMENT_PREFIX + "EventFragment").getPreferenceScreen();
		// Row 0 of the event screen is skipped; each later row names a sub-screen fragment, which
		// is opened in turn.
		for (int i = 1; i < events.getPreferenceCount(); i++)
			sub(settings, events.getPreference(i).getFragment().substring(FRAGMENT_PREFIX.length()));
		// This row starts another activity instead of showing a fragment.
		click(open(settings, FRAGMENT_PREFIX + "EventFragment"), "CalendarScreen");
		assertEquals("net.ixsaza.pocketinformant.CalendarListActivity",
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void calendarAndEventViewSettings() {
		SettingsActivity settings = settings(MainActivity.VIEW_EVENT_AGENDA);
		choose(sub(settings, "EventAgendaViewFragment"), "EventAgendaDays", "3");
		choose(sub(settings, "EventCalendarFragment"), "CalendarFirstWeekday", "0");
		back();

		assertEquals("3", new AppPreferences(mCtx, false).getString("EventAgendaDays"));
		// With 3 agenda days the view runs from the current day to 2 days later, that is 2 ×
		// 86,400,000 ms. The hour of tolerance covers a day lengthened or shortened by a clock
		// change.
		assertEquals(2 * 86400000L, mMain.getView().getDateTo() - mMain.getView().getCurrentDay(), 3600000L);
		assertEquals(0, Utils.getFirstWeekday());
	}

	@Test
	public void taskSettingsHideFutureTasks() throws Exception {
		// One task falls today and one 60 days out, so only the second can be hidden by a
		// one-month limit.
		task("Near task", Utils.getToday());
		task("Far task", Utils.addDays(Utils.getToday(), 60));
		SettingsActivity settings = settings(MainActivity.VIEW_TASK);
		String tasks = shown(mMain);
		assertTrue(tasks, tasks.contains("Near task") && tasks.contains("Far task"));
		// 2592000000 is 30 × 86,400,000 ms. The 60-day task lies beyond it and today's task within
		// it.
		choose(open(settings, FRAGMENT_PREFIX + "TaskFragment"), "TaskHideFuture", "2592000000");	// one month
		back();

		assertEquals("2592000000", new AppPreferences(mCtx, false).getString("TaskHideFuture"));
		tasks = shown(mMain);
		assertTrue(tasks, tasks.contains("Near task") && !tasks.contains("Far task"));
	}

	@Test
	public void contactDefaultAccountAndGroupLists() {
		PreferenceFragment contacts = open(settings(MainActivity.VIEW_CONTACT), FRAGMENT_PREFIX + "ContactFragment");
		ListPreference account = (ListPreference) contacts.findPreference("ContactDefaultAccount");
		ListPreference group = (ListPreference) contacts.findPreference("ContactDefaultGroup");
		assertEquals("[me@example.com (Google), me@work.example.com (Android)]", Arrays.toString(account.getEntries()));
		// The first listed account is the stored default.
		assertEquals("me@example.com", account.getValue());
		assertEquals("[None, My Contacts, Friends, Family, Coworkers]", Arrays.toString(group.getEntries()));

		// Entry values are group ids as strings. A new raw contact must then join the chosen
		// group.
		choose(contacts, "ContactDefaultGroup", (String) group.getEntryValues()[2]);	// Friends
		GroupInfo friends = (GroupInfo) new ModelContactRaw(mCtx).getData(GroupMembership.CONTENT_ITEM_TYPE).get(0);
		assertEquals(group.getEntryValues()[2], "" + friends.getGroupId());	// a new contact's group
		choose(contacts, "ContactDefaultAccount", HostProviders.EXCHANGE.name);
		assertEquals(1, group.getEntries().length);	// no groups in that account
		// New raw contacts then take the chosen account's name.
		assertEquals(HostProviders.EXCHANGE.name, new ModelContactRaw(mCtx).getAccountName());
	}

	@Test
	public void appearanceSettingOrientation() {
		SettingsActivity settings = settings(MainActivity.VIEW_EVENT_AGENDA);
		choose(open(settings, FRAGMENT_PREFIX + "OrientationFragment"), "OrientationAgenda", "2");
		back();
		// The value "2" for the agenda view must lead to landscape once back() lets the main view
		// rebuild.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mMain.getRequestedOrientation());
	}

	@Test
	public void toolbarAndMenuSettings() {
		SettingsActivity settings = settings(MainActivity.VIEW_EVENT_DAY);
		// The week button is shown before the setting is changed.
		assertTrue(toolbarModes().contains(MainActivity.VIEW_EVENT_WEEK));
		// Clicking a check box row toggles it, here switching the week button off.
		click(open(settings, FRAGMENT_PREFIX + "ToolbarFragment"), "ToolbarShowEventWeek");
		click(open(settings, FRAGMENT_PREFIX + "MenuFragment"), "MenuGoToDate");
		back();

		assertFalse(new AppPreferences(mCtx, false).getBoolean("ToolbarShowEventWeek"));
		assertFalse(toolbarModes().contains(MainActivity.VIEW_EVENT_WEEK));
		RoboMenu menu = new RoboMenu(mMain);
		mMain.onPrepareOptionsMenu(menu);
		// Once the go-to-date menu setting has been toggled, preparing the menu must show item
		// 510.
		assertNotNull(menu.findItem(510));
	}

	@Test
	public void exportTheDebugLog() throws IOException {
		// Button 0 of this row exports the log, which is then read from the database folder.
		button(open(settings(MainActivity.VIEW_EVENT_DAY), FRAGMENT_PREFIX + "ApplicationFragment"), "ExportLogTrigger", 0).performClick();
		assertEquals(mCtx.getString(R.string.dialog_log_exported), message());
		String log = new String(Files.readAllBytes(new File(MainDbDirect.DB_FILE_FOLDER, "log.txt").toPath()));
		assertTrue(log, log.contains("I/PI: Device timezone"));	// logged by the app as it started
	}

	@Test
	public void exportSettingsWithDataThenImportOnAFreshInstall() throws Exception {
		// Seeds a category, a project lookup and a task template so the export carries data as
		// well as settings.
		MainDbInterface db = new MainDbInterface(mCtx);
		ModelCategory category = new ModelCategory();
		category.setName("Garden");
		db.mTblCategory.commit(category);
		ModelLookup project = new ModelLookup();
		project.setType(ModelLookup.TYPE_PROJECT);
		project.setValue("House");
		db.mTblLookup.commit(project);
		ModelTask template = task("Weekly report", Utils.getToday());
		template.setTemplateName("Report");
		db.mTblTask.commit(template);
		SettingsActivity settings = settings(MainActivity.VIEW_EVENT_DAY);
		choose(open(settings, FRAGMENT_PREFIX + "FontFragment"), "FontAgenda", "4");
		PreferenceFragment app = open(settings, FRAGMENT_PREFIX + "ApplicationFragment");
		button(app, "SettingsExportTrigger", 0).performClick();
		// Confirming the dialog's positive button does the export, and its message names the file
		// pi_settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(String.format(mCtx.getString(R.string.dialog_settings_exported), "pi_settings"), message());

		File export = new File(DIR, "pi_settings");
		byte[] file = Files.readAllBytes(export.toPath());
		// The file's bytes are kept before freshInstall, then written back to the rebuilt folder
		// as though the card had kept them.
		freshInstall();
		DIR.mkdirs();
		Files.write(export.toPath(), file);
		// A fresh install reads FontAgenda as "2", so the "4" checked later can only come from the
		// import.
		assertEquals("2", new AppPreferences(mCtx, true).getString("FontAgenda"));

		// Clearing mMain makes settings() build a new main activity on the fresh install.
		mMain = null;
		settings = settings(MainActivity.VIEW_EVENT_DAY);
		// Button 1 of the same row imports, by starting FileListActivity for a result.
		button(open(settings, FRAGMENT_PREFIX + "ApplicationFragment"), "SettingsExportTrigger", 1).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		FileListActivity list = Robolectric.buildActivity(FileListActivity.class, pick).setup().get();
		ListView files = list.getListView();
		// Clicks the row whose display name is pi_settings; the list's result is then handed back
		// to the settings activity.
		for (int i = 0; i < files.getCount(); i++)
			if (((Map<?, ?>) files.getItemAtPosition(i)).get("displayName").equals("pi_settings"))
				shadowOf(files).performItemClick(i);
		shadowOf(settings).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(mCtx.getString(R.string.dialog_settings_import_ok), message());

		// Settings, category, project lookup and template must all come back from the single file.
		assertEquals("4", new AppPreferences(mCtx, false).getString("FontAgenda"));
		db = new MainDbInterface(mCtx);
		assertNotNull(db.mTblCategory.getCategoryByName("Garden"));
		assertNotNull(db.mTblLookup.getLookupByValue("House", ModelLookup.TYPE_PROJECT));
		assertEquals("Report", db.mTblTask.getTemplates().get(0).getTemplateName());
	}

	@Test
	public void duplicateTheDatabase() {
		button(open(settings(MainActivity.VIEW_EVENT_DAY), FRAGMENT_PREFIX + "ApplicationFragment"), "SettingsDuplicateTrigger", 0).performClick();
		// Idling lets the duplication run. It must leave exactly one pi_data.* copy, the same
		// length as pi_data.
		ShadowLooper.idleMainLooper();
		String[] copies = DIR.list((dir, name) -> name.startsWith("pi_data."));
		assertEquals(1, copies.length);
		assertEquals(new File(DIR, "pi_data").length(), new File(DIR, copies[0]).length());
	}

	// Rules

	/** Each preference stores the type AppPreferences reads back, and a list holds one of its values. */
	@Test
	public void everyPreferenceStoresWhatAppPreferencesReads() {
		SettingsActivity settings = settings(MainActivity.VIEW_EVENT_DAY);
		Map<String, ?> stored = PreferenceManager.getDefaultSharedPreferences(mCtx).getAll();
		ListAdapter headers = settings.getListAdapter();
		Vector<Preference> all = new Vector<Preference>();
		for (int i = 0; i < headers.getCount(); i++)
			collect(open(settings, ((PreferenceActivity.Header) headers.getItem(i)).fragment).getPreferenceScreen(), all);
		PreferenceGroup events = open(settings, FRAGMENT_PREFIX + "EventFragment").getPreferenceScreen();
		for (int i = 1; i < events.getPreferenceCount(); i++)
			collect(sub(settings, events.getPreference(i).getFragment().substring(FRAGMENT_PREFIX.length())).getPreferenceScreen(), all);
		int checked = 0;
		for (Preference p : all) {
			// Check boxes must store Boolean, list and text rows String, colours Integer, and time
			// and work-hours rows Long. Other kinds get null and are skipped.
			Class<?> type = p instanceof CheckBoxPreference ? Boolean.class : p instanceof ListPreference
					|| p instanceof EditTextPreference ? String.class : p instanceof ColorPreference ? Integer.class
					: p instanceof TimePreference || p instanceof WorkHoursPreference ? Long.class : null;
			// A work-hours preference is checked through its key with "Start" added.
			String key = p instanceof WorkHoursPreference ? p.getKey() + "Start" : p.getKey();
			if (type == null || stored.get(key) == null)
				continue;
			assertEquals(key, type, stored.get(key).getClass());
			// A stored list value must be one of the list's values. The ContactDefault lists are
			// exempt, since their values come from the device's accounts.
			if (p instanceof ListPreference)
				assertTrue(key + "=" + stored.get(key), ((ListPreference) p).findIndexOfValue((String) stored.get(key)) >= 0
						|| key.startsWith("ContactDefault"));
			checked++;
		}
		// More than 120 checked preferences shows that the walk reached the screens and did not
		// skip most rows.
		assertTrue("" + checked, checked > 120);
	}

	/** An import leaves out the view state and never takes the registration keys of the file. */
	@Test
	public void importSkipsViewStateAndRegistrationKeys() {
		AppPreferences prefs = new AppPreferences(mCtx, true);
		prefs.setInt(AppPreferences.LAST_OPENED_VIEW, MainActivity.VIEW_TASK);
		prefs.setBoolean(AppPreferences.REG_FULL_VERSION, true);
		prefs.setLong(AppPreferences.REG_TRIAL_LAST_CHECK, 123);
		prefs.setString(AppPreferences.REG_CODE, "code");
		prefs.setString(AppPreferences.EVENT_DURATION, "60");
		// export(false) writes the file into DIR and returns its name. The settings are cleared
		// next so only what the file brings back is seen.
		String name = prefs.export(false);
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().clear().commit();

		assertTrue(prefs.importFile(new File(DIR, name).getPath()));
		// The full-version flag, trial check and last opened view fall back to false or 0, while
		// the code and the event duration come back.
		assertFalse(prefs.getBoolean(AppPreferences.REG_FULL_VERSION));
		assertEquals(0, prefs.getLong(AppPreferences.REG_TRIAL_LAST_CHECK));
		assertEquals(0, prefs.getInt(AppPreferences.LAST_OPENED_VIEW));
		assertEquals("code", prefs.getString(AppPreferences.REG_CODE));
		assertEquals("60", prefs.getString(AppPreferences.EVENT_DURATION));
		// The database file is not a settings export, so the import must refuse it.
		assertFalse(prefs.importFile(new File(DIR, "pi_data").getPath()));
	}

	// The device and the app's screens

	/** Settings opened from the main menu, the main view first showing the given view. */
	SettingsActivity settings(int view) {
		// Only the first call sets the opening view and builds the main activity; later calls
		// reuse it and ignore view.
		if (mMain == null) {
			new AppPreferences(mCtx, true).setInt(AppPreferences.LAST_OPENED_VIEW, view);
			mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		shadowOf(mMain).clickMenuItem(302);
		// The started intent is kept so back() can answer that exact request.
		mSettingsIntent = shadowOf(mMain).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, mSettingsIntent).setup().get();
	}

	/** Back from settings to the main view, which rebuilds itself. */
	void back() {
		// RESULT_CANCELED is what pressing back gives. Idling runs the work the result handler
		// queued.
		shadowOf(mMain).receiveResult(mSettingsIntent, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
	}

	/** The screen of a header. */
	static PreferenceFragment open(SettingsActivity settings, String fragment) {
		ListAdapter headers = settings.getListAdapter();
		// Clicks the header whose fragment matches; shown() then checks that this fragment ended
		// up on top.
		for (int i = 0; i < headers.getCount(); i++)
			if (fragment.equals(((PreferenceActivity.Header) headers.getItem(i)).fragment))
				settings.onHeaderClick((PreferenceActivity.Header) headers.getItem(i), i);
		return shown(settings, fragment);
	}

	/** A sub-screen of the event screen, opened from its row there. */
	static PreferenceFragment sub(SettingsActivity settings, String name) {
		PreferenceFragment events = open(settings, FRAGMENT_PREFIX + "EventFragment");
		for (int i = 0; i < events.getPreferenceScreen().getPreferenceCount(); i++)
			if ((FRAGMENT_PREFIX + name).equals(events.getPreferenceScreen().getPreference(i).getFragment()))
				events.getPreferenceScreen().getPreference(i).performClick(events.getPreferenceScreen());
		return shown(settings, FRAGMENT_PREFIX + name);
	}

	/** The screen on top, each of its rows bound as the list shows it. */
	static PreferenceFragment shown(SettingsActivity settings, String fragment) {
		// Idling commits the fragment transaction, and the last fragment in the manager is taken
		// as the top one. Calling getView for each row binds it as the list would, so binding
		// errors surface here.
		ShadowLooper.idleMainLooper();
		List<Fragment> all = settings.getFragmentManager().getFragments();
		PreferenceFragment f = (PreferenceFragment) all.get(all.size() - 1);
		assertEquals(fragment, f.getClass().getName());
		ListAdapter rows = f.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			rows.getView(i, null, f.getListView());
		return f;
	}

	/** Picks a value from a list preference's dialog. */
	static void choose(PreferenceFragment screen, String key, String value) {
		ListPreference list = (ListPreference) screen.findPreference(key);
		// Opens the list dialog, then clicks the row at the value's index.
		list.performClick(screen.getPreferenceScreen());
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(items).performItemClick(list.findIndexOfValue(value));
		list.getDialog().dismiss();	// the dialog posts its own dismissal to a window Robolectric leaves idle
		ShadowLooper.idleMainLooper();
		assertEquals(value, list.getValue());
	}

	static void click(PreferenceFragment screen, String key) {
		screen.findPreference(key).performClick(screen.getPreferenceScreen());
	}

	/** A button of a button row, index 0 or 1. */
	static View button(PreferenceFragment screen, String key, int index) {
		Preference p = screen.findPreference(key);
		// A fresh row view is built. A single-button row has the single button id; otherwise index
		// selects the first or second button.
		View row = p.getView(null, screen.getListView());
		View b = row.findViewById(R.id.button_preference_button);
		return b != null ? b : row.findViewById(index == 0 ? R.id.button_preference_button_1 : R.id.button_preference_button_2);
	}

	static String message() {
		ShadowLooper.idleMainLooper();
		// Idling first lets any posted dialog appear before the latest one's message is read.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Depth first: each group is added before its children.
	 */
	static void collect(PreferenceGroup group, Vector<Preference> out) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			out.add(group.getPreference(i));
			if (group.getPreference(i) instanceof PreferenceGroup)
				collect((PreferenceGroup) group.getPreference(i), out);
		}
	}

	/** Texts and task subjects the activity shows, once the views' background loads are in. */
	static String shown(Activity a) throws InterruptedException {
		// Waits for the views' background loads, then gathers TextView texts and TaskTreeItemView
		// subjects, one per line.
		JobsSupport.loaded();
		StringBuilder all = new StringBuilder();
		for (View v : views(a))
			if (v instanceof TextView)
				all.append(((TextView) v).getText()).append('\n');
			else if (v instanceof TaskTreeItemView)
				all.append(((TaskTreeItemView) v).getModel().getSubject()).append('\n');
		return all.toString();
	}

	/** The views the toolbar's buttons switch to. */
	Vector<Object> toolbarModes() {
		Vector<Object> modes = new Vector<Object>();
		// A view counts as a toolbar button when its parent is ViewSelectorToolbar, and its tag is
		// the view it switches to.
		for (View v : views(mMain))
			if (v.getParent() instanceof ViewSelectorToolbar)
				modes.add(v.getTag());
		return modes;
	}

	static Vector<View> views(Activity a) {
		Vector<View> views = new Vector<View>();
		views.add(a.getWindow().getDecorView());
		// Breadth-first walk: children are appended while the index runs, so every view is visited
		// once, starting from the decor view.
		for (int i = 0; i < views.size(); i++)
			for (int c = 0; views.get(i) instanceof ViewGroup && c < ((ViewGroup) views.get(i)).getChildCount(); c++)
				views.add(((ViewGroup) views.get(i)).getChildAt(c));
		return views;
	}

	ModelTask task(String subject, long day) {
		ModelTask task = new ModelTask();
		task.setSubject(subject);
		task.setDateStart(day);
		task.setDateEnd(day);
		// The task is put in the calendar AppPreferences names as the default for tasks.
		task.setCalendarId(new AppPreferences(mCtx, true).getLong(AppPreferences.CALENDAR_DEFAULT_TASK));
		new MainDbInterface(mCtx).mTblTask.commit(task);
		return task;
	}

	/** The app's data gone: its settings, and its database on the card (closed as on an unmount). */
	void freshInstall() {
		// Clears the settings, closes the database through unmount, then lets Host.setUp rebuild
		// the device state, which deletes the database.
		PreferenceManager.getDefaultSharedPreferences(mCtx).edit().clear().commit();
		unmount();
		Host.setUp();
	}

	void unmount() {
		// The unmount broadcast for the card, delivered by idling the main looper, makes the app
		// close its database.
		mCtx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
		ShadowLooper.idleMainLooper();
	}
}
