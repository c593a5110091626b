package net.ixsaza.pocketinformant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Vector;

import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.MainViewEventAgenda;
import net.ixsaza.pocketinformant.mainview.MainViewEventDay;
import net.ixsaza.pocketinformant.mainview.MainViewEventMonth;
import net.ixsaza.pocketinformant.mainview.MainViewTask;
import net.ixsaza.pocketinformant.mainview.MainViewToday;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen as a user opens and drives it: start-up, switching views, dates, and what each view shows. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Context mCtx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.setUp();
	}

	private org.robolectric.android.controller.ActivityController<MainActivity> mController;

	private MainActivity start() {
		Intent launch = mCtx.getPackageManager().getLaunchIntentForPackage(mCtx.getPackageName());
		mController = Robolectric.buildActivity(MainActivity.class, launch).setup();
		settle();
		return mController.get();
	}

	/** Lets the views' background loads finish and their results reach the screen. */
	static void settle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The subjects of the items the current screen shows. */
	static Vector<String> shown(View root, Vector<String> out) {
		try {
			Object model = root.getClass().getMethod("getModel").invoke(root);
			if (root.isShown() && model instanceof ModelEvent) {
				out.add(((ModelEvent) model).getSubject());
			} else if (root.isShown() && model instanceof ModelTask) {
				out.add(((ModelTask) model).getSubject());
			}
		} catch (ReflectiveOperationException e) {
			// not an item view
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				shown(((ViewGroup) root).getChildAt(i), out);
			}
		}
		return out;
	}

	static Vector<String> shown(MainActivity a) {
		return shown(a.getWindow().getDecorView(), new Vector<String>());
	}

	/** Opens the options menu as the platform does and picks the item. */
	static void menu(MainActivity a, int id) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertTrue("menu item " + id, menu.findItem(id) != null);
		a.onOptionsItemSelected(menu.findItem(id));
		settle();
	}

	static void toolbar(MainActivity a, int mode) {
		for (View v : JobsSupportViews.all(a.getWindow().getDecorView())) {
			if (v instanceof IconButton && Integer.valueOf(mode).equals(v.getTag())) {
				v.performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no toolbar button for view " + mode);
	}

	/** The app's database, opened: a fresh database gets its default calendars on opening. */
	static MainDbInterface db() {
		MainDbInterface db = new MainDbInterface(RuntimeEnvironment.getApplication());
		db.mTblCalendar.getAny();
		return db;
	}

	static void event(String subject, long start, long end, boolean allDay) {
		ModelEvent e = new ModelEvent();
		e.setSubject(subject);
		e.setAllDay(allDay);
		e.setDateStart(start);
		e.setDateEnd(end);
		MainDbInterface db = db();
		e.setCalendarId(db.mPrefs.getLong("CalendarDefaultEvent"));
		db.mTblEvent.commit(e);
	}

	static void task(String subject, boolean completed) {
		ModelTask t = new ModelTask();
		t.setSubject(subject);
		if (completed) {
			t.setProgress(100);
		}
		MainDbInterface db = db();
		t.setCalendarId(db.mPrefs.getLong("CalendarDefaultTask"));
		db.mTblTask.commit(t);
	}

	@Test
	public void firstLaunchCreatesTheDatabaseOpensTheTaskListAndRunsTheTrial() {
		MainActivity a = start();
		assertTrue(new File("/sdcard/PocketInformant/pi_data").isFile());
		assertTrue(a.getView() instanceof MainViewTask);
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		String trial = RuntimeEnvironment.getApplication().getString(R.string.dialog_trial_template, 30).substring(0, 20);
		boolean trialShown = false;
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
			if (d instanceof android.app.AlertDialog) {
				CharSequence msg = org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage();
				trialShown |= msg != null && msg.toString().startsWith(trial);
			}
		}
		assertTrue("trial dialog", trialShown);
		assertFalse(a.isFinishing());
	}

	@Test
	public void theToolbarMenuAndBackKeySwitchViewsAndTheLastViewComesBack() {
		new AppPreferences(mCtx).setBoolean("MenuGoToTodayTomorrow", true);
		MainActivity a = start();
		toolbar(a, MainActivity.VIEW_EVENT_DAY);
		assertTrue(a.getView() instanceof net.ixsaza.pocketinformant.mainview.MainViewEventDayClassic);
		toolbar(a, MainActivity.VIEW_EVENT_MONTH);
		assertTrue(a.getView() instanceof MainViewEventMonth);
		toolbar(a, MainActivity.VIEW_EVENT_AGENDA);
		assertTrue(a.getView() instanceof MainViewEventAgenda);
		toolbar(a, MainActivity.VIEW_TODAY);
		assertTrue(a.getView() instanceof MainViewToday);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertTrue(a.getView() instanceof MainViewEventAgenda);
		toolbar(a, MainActivity.VIEW_EVENT_DAY);
		menu(a, 508);
		assertEquals(Utils.addDays(Utils.getToday(), 1), a.getView().getCurrentDay());
		menu(a, 509);
		assertEquals(Utils.getToday(), a.getView().getCurrentDay());
		mController.pause().saveInstanceState(new android.os.Bundle()).stop().destroy();
		assertEquals(MainActivity.VIEW_EVENT_DAY, new AppPreferences(mCtx).getInt("LastOpenedView"));
		assertEquals(MainActivity.VIEW_EVENT_DAY, start().getMode());
	}

	@Test
	public void theDayViewShowsTheDaysEventsAndTheTaskListItsTasks() {
		long today = Utils.getToday();
		event("Dentist", today + 10 * 3600000L, today + 11 * 3600000L, false);
		event("Trip", Utils.addDays(today, 1), Utils.addDays(today, 1), true);
		task("Buy milk", false);
		task("Paid rent", true);
		new AppPreferences(mCtx).setString("EventDayViewMode", "0");
		new AppPreferences(mCtx).setBoolean("MenuGoToTodayTomorrow", true);
		MainActivity a = start();
		assertEquals("[Buy milk]", shown(a).toString());
		toolbar(a, MainActivity.VIEW_EVENT_DAY);
		assertTrue(a.getView() instanceof MainViewEventDay);
		assertTrue(shown(a).toString(), shown(a).contains("Dentist"));
		assertFalse(shown(a).contains("Trip"));
		menu(a, 508);
		assertTrue(shown(a).toString(), shown(a).contains("Trip"));
		assertFalse(shown(a).contains("Dentist"));
	}

	@Test
	public void theCategoryFilterKeepsItemsByAndOrNotAndNone() {
		BaseMainView.CategoryFilterInfo and = new BaseMainView.CategoryFilterInfo("Work,Home", BaseMainView.CategoryFilterInfo.MODE_AND, false, false);
		assertTrue(and.check("Home,Work"));
		assertFalse(and.check("Work"));
		BaseMainView.CategoryFilterInfo or = new BaseMainView.CategoryFilterInfo("Work,Home", BaseMainView.CategoryFilterInfo.MODE_OR, false, false);
		assertTrue(or.check("Work"));
		assertFalse(or.check("Play"));
		BaseMainView.CategoryFilterInfo not = new BaseMainView.CategoryFilterInfo("Work", BaseMainView.CategoryFilterInfo.MODE_OR, false, true);
		assertFalse(not.check("Work"));
		assertTrue(not.check("Play"));
		BaseMainView.CategoryFilterInfo none = new BaseMainView.CategoryFilterInfo("", BaseMainView.CategoryFilterInfo.MODE_OR, true, false);
		assertTrue(none.check(""));
		assertFalse(none.check("Work"));
		assertEquals(and.toString(), new BaseMainView.CategoryFilterInfo(and.toString()).toString());
	}
}
