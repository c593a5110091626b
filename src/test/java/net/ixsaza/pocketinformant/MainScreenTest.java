/*
 * Robolectric tests that launch the app's main activity and drive it through the helpers below.
 * Data is committed straight to the app's database or content providers, and preferences pick the
 * first view, all before start(). Toolbar, menu, touch and popup helpers then act on the screen,
 * and settle() runs the main looper and the loader threads before the shown items are read back by
 * reflection. Every screen opened goes into mOpened, which tearDown() closes in reverse order. The
 * readers (shown, headers, row, button) walk the view tree depth first, so the order in assertions
 * follows the tree's order.
 */
package net.ixsaza.pocketinformant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.Vector;

import net.ixsaza.pocketinformant.controls.CategoryView;
import net.ixsaza.pocketinformant.controls.DayView;
import net.ixsaza.pocketinformant.controls.EndlessCalendarView;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.controls.ItemSelectView;
import net.ixsaza.pocketinformant.controls.MonthGridView;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.editor.EventEdit;
import net.ixsaza.pocketinformant.editor.TaskEdit;
import net.ixsaza.pocketinformant.mainlayout.MainLayoutTablet;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.BaseMainViewEvent;
import net.ixsaza.pocketinformant.mainview.MainViewEventAgenda;
import net.ixsaza.pocketinformant.mainview.MainViewEventDay;
import net.ixsaza.pocketinformant.mainview.MainViewEventDayClassic;
import net.ixsaza.pocketinformant.mainview.MainViewEventMonth;
import net.ixsaza.pocketinformant.mainview.MainViewEventWeek;
import net.ixsaza.pocketinformant.mainview.MainViewEventWeekDay;
import net.ixsaza.pocketinformant.mainview.MainViewTask;
import net.ixsaza.pocketinformant.mainview.MainViewToday;
import net.ixsaza.pocketinformant.mainview.ViewSelectorTablet;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.prefs.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen as a user opens and drives it: start-up, switching views, dates, and what each view shows. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000, so today + 10 * HOUR places an item
	 * ten hours after Utils.getToday().
	 */
	static final long HOUR = 3600000L;
	private final Context mCtx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.setUp();
		Utils.initFormats(mCtx);	// a new process holds no screen of an earlier test's device
	}

	/** The user leaves the app: the screens close and the main screen drops its caches. */
	@After
	public void tearDown() {
		// Walks backwards, so screens opened later, such as popups started from the main screen,
		// close before the screen that opened them. A controller that a test has already destroyed
		// itself is skipped rather than driven through the lifecycle a second time.
		for (int i = mOpened.size() - 1; i >= 0; i--) {
			if (!mOpened.get(i).get().isDestroyed()) {
				// finish() comes first, so the pause, stop and destroy callbacks run with
				// isFinishing() true, as when the user leaves.
				mOpened.get(i).get().finish();
				mOpened.get(i).pause().stop().destroy();
			}
		}
	}

	/**
	 * The most recent MainActivity from start(). A test that closes it by hand and calls start()
	 * again gets a new controller here, while the old one stays in mOpened.
	 */
	private org.robolectric.android.controller.ActivityController<MainActivity> mController;
	/**
	 * Every controller opened by start() or open(), in opening order; tearDown() relies on that
	 * order.
	 */
	private final Vector<org.robolectric.android.controller.ActivityController<? extends android.app.Activity>> mOpened = new Vector<>();

	/** Opens the screen that the activity has just started, with the intent it sent. */
	@SuppressWarnings("unchecked")
	<T extends android.app.Activity> T next(android.app.Activity from) {
		// Takes the next started intent from the activity's shadow. The class named in its
		// component is loaded and opened with that same intent, so its extras reach the new
		// screen. A class name that cannot be loaded becomes an AssertionError, so the test fails
		// here.
		Intent i = shadowOf(from).getNextStartedActivity();
		try {
			return open((Class<T>) Class.forName(i.getComponent().getClassName()), i);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	<T extends android.app.Activity> T open(Class<T> cls, Intent i) {
		// setup() drives the activity through create, start and resume and makes it visible, as a
		// launch would. The controller is recorded so that tearDown() closes it.
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
		mOpened.add(c);
		settle();
		return c.get();
	}

	private MainActivity start() {
		// The launcher intent of the app's own package, so MainActivity starts as it would from
		// the home screen.
		Intent launch = mCtx.getPackageManager().getLaunchIntentForPackage(mCtx.getPackageName());
		// The activity reads the data and preferences present at this point as it is created,
		// which is why tests write them before calling start().
		mController = Robolectric.buildActivity(MainActivity.class, launch).setup();
		mOpened.add(mController);
		settle();
		return mController.get();
	}

	/** Lets the views' background loads finish and their results reach the screen. */
	static void settle() {
		// Up to ten rounds. Each round runs the main-looper work due within 20 ms, then waits up
		// to 10 s for each thread that has the default "Thread-N" name. Results those threads post
		// create new looper work, which the next round runs, so chains of load, post and reload
		// get time to finish.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
			for (Thread t : Thread.getAllStackTraces().keySet()) {	// the views' data loaders
				if (t.getName().startsWith("Thread-")) {
					try {
						t.join(10000);
					} catch (InterruptedException e) {
						// An interrupt stops settling at once and skips the final idle pass.
						return;
					}
				}
			}
		}
		// A last pass runs whatever the final joins posted.
		ShadowLooper.idleMainLooper();
	}

	/** The subjects of the items the current screen shows. */
	static Vector<String> shown(View root, Vector<String> out) {
		try {
			// Only the view's own class is searched, unlike field(), so a view that inherits
			// mModel is not read. A view without the field throws, and the catch below passes it
			// over.
			java.lang.reflect.Field f = root.getClass().getDeclaredField("mModel");	// list rows and the hour grid's boxes
			f.setAccessible(true);
			Object model = f.get(root);
			// Only shown items count, so rows inside collapsed groups or hidden panes are left
			// out. The model's type decides what is read: the subject for events and tasks, the
			// display name for contacts.
			if (root.isShown() && model instanceof ModelEvent) {
				out.add(((ModelEvent) model).getSubject());
			} else if (root.isShown() && model instanceof ModelTask) {
				out.add(((ModelTask) model).getSubject());
			} else if (root.isShown() && model instanceof ModelContact) {
				out.add(((ModelContact) model).getDisplayName());
			}
		} catch (ReflectiveOperationException e) {
			// not an item view
		}
		// Children are visited whatever their parent held, in child index order, so the list keeps
		// the tree order that assertions such as "[Late, Plan, Book hall, Someday]" depend on.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				shown(((ViewGroup) root).getChildAt(i), out);
			}
		}
		// The vector passed in is the one returned, so callers can gather several roots into one
		// list.
		return out;
	}

	static Vector<String> shown(MainActivity a) {
		return shown(a.getWindow().getDecorView(), new Vector<String>());
	}

	/** Opens the options menu as the platform does and picks the item. */
	static void menu(MainActivity a, int id) {
		// A fresh menu is built on each call. onCreateOptionsMenu runs before
		// onPrepareOptionsMenu, the platform's order, so items added or hidden at prepare time
		// match what a user would see.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		// The item is checked before it is picked, so a missing item fails with its id instead of
		// passing null to onOptionsItemSelected.
		assertTrue("menu item " + id, menu.findItem(id) != null);
		a.onOptionsItemSelected(menu.findItem(id));
		settle();
	}

	static void toolbar(MainActivity a, int mode) {
		// Taps the found button through performClick rather than touch events, then settles.
		tap(button(a, mode));
	}

	/** The phone toolbar's button for a view, or the tablet's tab that opens it. */
	static View button(MainActivity a, int mode) {
		// The first match in depth-first order wins. A tablet tab compares its own mode. A phone
		// IconButton compares its tag, which must be an Integer equal to mode: a tag of any other
		// type never equals it.
		for (View v : JobsSupportViews.all(a.getWindow().getDecorView())) {
			if (v instanceof ViewSelectorTablet.TabButton ? ((ViewSelectorTablet.TabButton) v).getMode() == mode
					: v instanceof IconButton && Integer.valueOf(mode).equals(v.getTag()))
				return v;
		}
		throw new AssertionError("no toolbar button for view " + mode);
	}

	/** Long-presses the view as the platform does: a touch goes down, the context menu is built up the view chain, and the item is tapped. */
	static void longPress(View v, int id) {
		// The touch lands 1 px inside the view's top-left corner, in window coordinates. It goes
		// in through the root, so each parent on the way sees it as it would a real press.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
		// A CANCEL 600 ms after the DOWN ends the gesture without an UP, so no click fires. The
		// context menu is then built directly rather than through a long-press timeout.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_CANCEL, at[0] + 1, at[1] + 1, 0));
		ContextMenuBuilder menu = new ContextMenuBuilder(v.getContext());
		v.createContextMenu(menu);
		// performIdentifierAction runs the item the way a tap on it would, and settle() lets the
		// result reach the screen.
		assertTrue("menu item " + id, menu.findItem(id) != null);
		menu.performIdentifierAction(id, 0);
		settle();
	}

	/** A finger drawn across the view: DOWN, MOVE, UP. */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		// The events are timed 0, 20 and 40 ms from now, in v's own coordinates, with the MOVE
		// halfway. For example, a drag from (900, 200) to (100, 200) moves through (500, 200).
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	/** Swipes the main view right to left (forward) or left to right. */
	static void swipe(MainActivity a, boolean forward) {
		// The swipe covers 80% of the width at y = 200: forward on a 1000 px view runs from 900 to
		// 100. A view not yet laid out has width 0, so all the points coincide and nothing is
		// swiped.
		float w = a.getView().getWidth();
		drag(a.getView(), forward ? w * 0.9f : w * 0.1f, 200, forward ? w * 0.1f : w * 0.9f, 200);
	}

	/** Picks the view in the menu's view picker. */
	static void pick(MainActivity a, int mode) {
		// Opens the menu's view picker and chooses mode's row. The list gives the picker's row
		// order, so mode 0 is row 1 and mode 6 is row 0; a mode not in the list gives -1.
		menu(a, 301);
		JobsSupport.choose(java.util.Arrays.asList(6, 0, 1, 2, 3, 5, 4).indexOf(mode));
		settle();
	}

	/** Taps segment i of a segmented button. */
	static void segment(Object button, int i) {
		// The button must be a ViewGroup whose children are its segments in order, with i counting
		// from 0.
		tap(((ViewGroup) button).getChildAt(i));
	}

	/**
	 * Takes an Object so that the untyped results of field() need no cast; the argument must still
	 * be a View.
	 */
	static void tap(Object view) {
		((View) view).performClick();
		settle();
	}

	/** Taps the middle of a month of the endless calendar; returns that month's date. */
	static long tapMonth(EndlessCalendarView.MonthControl month) {
		// Start and end are the same point, half the width across and 60% of the height down, so
		// the DOWN, MOVE and UP all land there. This makes a tap through touch handling rather
		// than performClick. The date is read after settle().
		drag(month, month.getWidth() / 2f, month.getHeight() * 0.6f, month.getWidth() / 2f, month.getHeight() * 0.6f);
		return month.getDate();
	}

	/** Picks the task list's grouping in its group selector. */
	static void group(MainActivity a, int mode) {
		// Segment 0 of the right selector opens the group list. Every item whose value equals mode
		// is then tapped, and each tap settles.
		segment(field(a.getView(), "mRightSelector"), 0);
		for (ItemSelectView.ItemView v : JobsSupport.all(a, ItemSelectView.ItemView.class))
			if (v.getValue() == mode)
				tap(v);
	}

	/** Leaves the picker by the button (0: as it stands) and hands its result to the main screen. */
	static void answer(MainActivity a, android.app.Activity picker, int button) {
		// Button 0 skips the click, so the picker is left with whatever its rows were set to.
		if (button != 0)
			JobsSupport.click(picker, button);
		JobsSupport.back(a, picker);
		settle();
	}

	/**
	 * Walks the tree depth first, like JobsSupportViews.all, and keeps only instances of cls;
	 * returns an empty vector when there are none.
	 */
	static <T> Vector<T> all(View root, Class<T> cls) {
		Vector<T> found = new Vector<T>();
		for (View v : JobsSupportViews.all(root))
			if (cls.isInstance(v))
				found.add(cls.cast(v));
		return found;
	}

	static String started(android.app.Activity a) {
		// Takes the next started intent from the activity's shadow and returns its target class
		// name. Each call uses up one start.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** A control the screen keeps in a field, found by name. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		// Walks from the runtime class up through every superclass, so private fields of a base
		// class are found, and the nearest declaration wins when a name repeats. Because of the
		// unchecked cast, a wrong T fails only where the caller uses the value.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// further up
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** The labels of the shown group headers. */
	static Vector<String> headers(MainActivity a) {
		// Only shown group headers are read, through getLabel(), in tree order.
		Vector<String> out = new Vector<String>();
		for (View v : JobsSupportViews.all(a.getWindow().getDecorView()))
			if (v instanceof TreeViewGroup.DefaultHeaderView && v.isShown())
				out.add(((TreeViewGroup.DefaultHeaderView) v).getLabel());
		return out;
	}

	/** The shown side-panel or picker row that reads the label. */
	static View row(android.app.Activity a, String label) {
		// Returns the first shown tree row whose text matches the label exactly. The row is read
		// as a TextView, and hidden rows with the same label are passed over.
		for (View v : JobsSupportViews.all(a.getWindow().getDecorView()))
			if (v instanceof TreeViewGroup.DefaultTreeItemView && v.isShown() && ((TextView) v).getText().toString().equals(label))
				return v;
		throw new AssertionError("no row " + label);
	}

	static int count(Vector<String> shown, String subject) {
		// Counts how often a subject appears in a shown() list; for example, a daily series gives
		// 7 across a seven-day week.
		return java.util.Collections.frequency(shown, subject);
	}

	/** The app's database, opened: a fresh database gets its default calendars on opening. */
	static MainDbInterface db() {
		// Builds a new interface on each call. Calling getAny() on the calendar table opens the
		// database, so the CalendarDefaultEvent and CalendarDefaultTask preferences can be read
		// afterwards.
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
		// The calendar id is read only after db() has opened the database, so a fresh database's
		// default calendar is already recorded.
		e.setCalendarId(db.mPrefs.getLong("CalendarDefaultEvent"));
		db.mTblEvent.commit(e);
	}

	static void task(String subject, boolean completed) {
		// A completed task gets progress 100 and an open one 0. Both are undated (due 0) and top
		// level (parent 0).
		task(subject, completed ? 100 : 0, 0, 0);
	}

	/** A task with that progress, due (and starting) on the day, under the parent (0: none). */
	static ModelTask task(String subject, int progress, long due, long parent) {
		ModelTask t = new ModelTask();
		t.setSubject(subject);
		t.setProgress(progress);
		// Start and end are both set to due, so a task with due 0 has no dates, and a task due
		// today starts and ends today.
		t.setDateStart(due);
		t.setDateEnd(due);
		t.setParentId(parent);
		MainDbInterface db = db();
		t.setCalendarId(db.mPrefs.getLong("CalendarDefaultTask"));
		db.mTblTask.commit(t);
		// The committed task is returned, so its id can serve as another task's parent.
		return t;
	}

	/** An event of the default calendar repeating every day from the start. */
	static void daily(String subject, long start) {
		MainDbInterface db = db();
		// The recurrence is committed before the event so that it has an id for setRecurId.
		// Afterwards the committed event becomes its parent and the recurrence is committed again,
		// because each side needs the other's id.
		ModelRecur r = new ModelRecur(ModelRecur.PARENT_TYPE_EVENT);
		r.setType(ModelRecur.TYPE_DAILY);
		r.setInterval(1);
		r.setPatternDateStart(start);
		db.mTblRecur.commit(r);
		ModelEvent e = new ModelEvent();
		e.setSubject(subject);
		e.setDateStart(start);
		// Each occurrence lasts 1,800,000 ms, which is 30 minutes from its start.
		e.setDateEnd(start + 1800000L);
		e.setCalendarId(db.mPrefs.getLong("CalendarDefaultEvent"));
		e.setRecurId(r.getId());
		// commit's return value replaces e, and that instance is the one the recurrence takes as
		// its parent.
		e = db.mTblEvent.commit(e);
		r.setParent(e);
		db.mTblRecur.commit(r);
	}

	@Test
	public void firstLaunchCreatesTheDatabaseOpensTheTaskListAndRunsTheTrial() {
		MainActivity a = start();
		assertTrue(new File("/sdcard/PocketInformant/pi_data").isFile());
		assertTrue(a.getView() instanceof MainViewTask);
		// Four seconds of main-looper time let dialogs posted with a delay after start-up appear;
		// settle() advances only 20 ms per round.
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		// The template is formatted with 30 and cut to its first 20 characters, so only the fixed
		// opening of the message is compared. Every shown AlertDialog is checked, not just the
		// latest one.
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
		// Back is sent as key down followed by key up, as a hardware key delivers it. After it,
		// the previous view, the agenda, is shown again.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertTrue(a.getView() instanceof MainViewEventAgenda);
		toolbar(a, MainActivity.VIEW_EVENT_DAY);
		menu(a, 508);
		assertEquals(Utils.addDays(Utils.getToday(), 1), a.getView().getCurrentDay());
		menu(a, 509);
		assertEquals(Utils.getToday(), a.getView().getCurrentDay());
		// The lifecycle is run by hand, with saveInstanceState between pause and stop as on a real
		// exit, so the last view is stored. This controller is then destroyed, and tearDown()
		// skips it.
		mController.pause().saveInstanceState(new android.os.Bundle()).stop().destroy();
		assertEquals(MainActivity.VIEW_EVENT_DAY, new AppPreferences(mCtx).getInt("LastOpenedView"));
		assertEquals(MainActivity.VIEW_EVENT_DAY, start().getMode());
	}

	@Test
	public void theDayViewShowsTheDaysEventsAndTheTaskListItsTasks() {
		long today = Utils.getToday();
		// Dentist runs from ten to eleven hours after today's start. Trip is all day tomorrow,
		// with start equal to end, so only tomorrow's day view lists it.
		event("Dentist", today + 10 * 3600000L, today + 11 * 3600000L, false);
		event("Trip", Utils.addDays(today, 1), Utils.addDays(today, 1), true);
		task("Buy milk", false);
		task("Paid rent", true);
		// With EventDayViewMode set to "0", the day button opens MainViewEventDay, the class
		// checked below.
		new AppPreferences(mCtx).setString("EventDayViewMode", "0");
		new AppPreferences(mCtx).setBoolean("MenuGoToTodayTomorrow", true);
		MainActivity a = start();
		// The task list opens first and leaves out completed tasks, so only the open one is
		// listed.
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
		// The constructor takes the category list, a match mode and two flags. MODE_AND needs
		// every listed category to be present; MODE_OR needs any one of them.
		BaseMainView.CategoryFilterInfo and = new BaseMainView.CategoryFilterInfo("Work,Home", BaseMainView.CategoryFilterInfo.MODE_AND, false, false);
		assertTrue(and.check("Home,Work"));
		assertFalse(and.check("Work"));
		BaseMainView.CategoryFilterInfo or = new BaseMainView.CategoryFilterInfo("Work,Home", BaseMainView.CategoryFilterInfo.MODE_OR, false, false);
		assertTrue(or.check("Work"));
		assertFalse(or.check("Play"));
		// With the last flag set, the result is inverted: items carrying Work fail and all others
		// pass.
		BaseMainView.CategoryFilterInfo not = new BaseMainView.CategoryFilterInfo("Work", BaseMainView.CategoryFilterInfo.MODE_OR, false, true);
		assertFalse(not.check("Work"));
		assertTrue(not.check("Play"));
		// With the third flag set and no categories listed, only items that have no category pass.
		BaseMainView.CategoryFilterInfo none = new BaseMainView.CategoryFilterInfo("", BaseMainView.CategoryFilterInfo.MODE_OR, true, false);
		assertTrue(none.check(""));
		assertFalse(none.check("Work"));
		// toString() and the String constructor round-trip, so a filter stored as text reads back
		// unchanged.
		assertEquals(and.toString(), new BaseMainView.CategoryFilterInfo(and.toString()).toString());
	}

	@Test
	public void theToggleMenusPickEachWeekLayoutAndTheDayVariant() {
		AppPreferences prefs = new AppPreferences(mCtx);
		prefs.setInt("LastOpenedView", MainActivity.VIEW_EVENT_WEEK);
		MainActivity a = start();
		// The number of days for each layout index 0 to 6. The range from getDateFrom() to
		// getDateTo() must span that many days; for example, layout 2 has 5 days, so dateTo =
		// dateFrom + 4.
		int[] days = { 3, 3, 5, 5, 7, 7, 7 };
		for (int i = 0; i < 7; i++) {
			// Context items 801 to 807 pick layouts 0 to 6 in turn, and each is stored as its
			// index in EventWeekViewMode_1. Layouts 1, 3 and 6 use MainViewEventWeekDay; the
			// others use MainViewEventWeek.
			longPress(button(a, MainActivity.VIEW_EVENT_WEEK), 801 + i);
			assertEquals("" + i, prefs.getString("EventWeekViewMode_1"));
			assertEquals(i == 1 || i == 3 || i == 6 ? MainViewEventWeekDay.class : MainViewEventWeek.class, a.getView().getClass());
			assertEquals("days of layout " + i, Utils.addDays(a.getView().getDateFrom(), days[i] - 1), a.getView().getDateTo());
		}
		toolbar(a, MainActivity.VIEW_EVENT_WEEK);	// a tap on the shown view's button steps to the next layout
		// After layout 6, the step wraps around to 0.
		assertEquals("0", prefs.getString("EventWeekViewMode_1"));
		// On the day button, the first tap opens the classic day view, a second tap on the shown
		// view switches to the other variant, and context item 701 switches back.
		toolbar(a, MainActivity.VIEW_EVENT_DAY);
		assertEquals(MainViewEventDayClassic.class, a.getView().getClass());
		toolbar(a, MainActivity.VIEW_EVENT_DAY);
		assertEquals(MainViewEventDay.class, a.getView().getClass());
		longPress(button(a, MainActivity.VIEW_EVENT_DAY), 701);
		assertEquals(MainViewEventDayClassic.class, a.getView().getClass());
		toolbar(a, MainActivity.VIEW_EVENT_MONTH);
		// The pane key comes from AppPreferences and is read before the second month tap, which
		// flips the stored value.
		String pane = AppPreferences.monthViewDayVisibleKey(mCtx);
		boolean paneShown = prefs.getBoolean(pane);
		toolbar(a, MainActivity.VIEW_EVENT_MONTH);
		assertEquals(!paneShown, prefs.getBoolean(pane));
		// If the pane was shown, the tap hid it, so a drag up from y 300 to 60 shows it again. If
		// it was hidden, the drag runs down from 60 to 300 and hides it. Either way, the
		// preference ends at its first value.
		drag(a.getView(), 100, paneShown ? 300 : 60, 100, paneShown ? 60 : 300);	// a swipe up shows the day pane, down hides it
		assertEquals(paneShown, prefs.getBoolean(pane));
	}

	@Test
	public void swipingPagesByDayWeekMonthAndAgendaStep() {
		new AppPreferences(mCtx).setInt("LastOpenedView", MainActivity.VIEW_EVENT_DAY);
		new AppPreferences(mCtx).setBoolean("ToolbarShowToolbar", false);	// views come from the menu's picker
		MainActivity a = start();
		long today = Utils.getToday();
		// A forward swipe from today gives today + 1, and two backward swipes then give today − 1.
		swipe(a, true);
		assertEquals(Utils.addDays(today, 1), a.getView().getCurrentDay());
		swipe(a, false);
		swipe(a, false);
		assertEquals(Utils.addDays(today, -1), a.getView().getCurrentDay());
		pick(a, MainActivity.VIEW_EVENT_WEEK);
		// The week view keeps today − 1 as its day, so one forward page adds 7 days and lands on
		// today + 6.
		swipe(a, true);
		assertEquals(Utils.addDays(today, 6), a.getView().getCurrentDay());
		pick(a, MainActivity.VIEW_EVENT_MONTH);
		swipe(a, false);
		// Month numbers wrap through % 12, so one month back from month 0 gives 11.
		assertEquals((Utils.dateToMonth(today) + 11) % 12, Utils.dateToMonth(a.getView().getCurrentDay()));
		pick(a, MainActivity.VIEW_EVENT_AGENDA);
		// The agenda's day is read after the switch, and one forward swipe adds one day to it.
		long day = a.getView().getCurrentDay();
		swipe(a, true);
		assertEquals(Utils.addDays(day, 1), a.getView().getCurrentDay());
	}

	@Test
	public void aDateComesFromTheMonthGridTheEndlessCalendarAndTheHelperMenu() {
		AppPreferences prefs = new AppPreferences(mCtx);
		prefs.setInt("LastOpenedView", MainActivity.VIEW_EVENT_DAY);
		prefs.setString("EventDayViewMode", "0");
		prefs.setBoolean("MenuGoToDate", true);
		MainActivity a = start();
		menu(a, 510);
		// Item 510 opens a MonthGridDatePickerDialog, which is read as the latest dialog.
		MonthGridDatePickerDialog picker = (MonthGridDatePickerDialog) ShadowDialog.getLatestDialog();
		Vector<MonthGridView.DayCell> cells = all(picker.getWindow().getDecorView(), MonthGridView.DayCell.class);
		// The last day cell in tree order is tapped, then the button whose text is the OK label.
		// The picker must then be closed and the view moved to that cell's date.
		MonthGridView.DayCell cell = cells.lastElement();
		tap(cell);
		for (Button b : all(picker.getWindow().getDecorView(), Button.class))
			if (b.getText().toString().equals(a.getString(R.string.button_ok)))
				tap(b);
		assertFalse(picker.isShowing());
		assertEquals(cell.getDate(), a.getView().getCurrentDay());

		// The calendar selector starts the endless-calendar popup. After a month is tapped and the
		// popup is left, its dateSelected extra (0 when missing) must fall in that month and
		// become the current day.
		tap(field(a.getView(), "mButtonCalendarSelector"));
		EndlessCalendarPopupActivity popup = next(a);
		long month = tapMonth(JobsSupport.find(popup, EndlessCalendarView.MonthControl.class));
		JobsSupport.back(a, popup);
		long picked = shadowOf(popup).getResultIntent().getLongExtra("dateSelected", 0);
		assertEquals(Utils.dateToMonth(month), Utils.dateToMonth(picked));
		assertEquals(picked, a.getView().getCurrentDay());

		// On the content area's context menu, Mnu_GotoToday and Mnu_GotoTomorrow set the day, 510
		// reopens the date picker, Mnu_NewEvent starts EventEdit and 302 starts SettingsActivity.
		View area = field(a.getView(), "mContentView");
		longPress(area, R.id.Mnu_GotoToday);
		assertEquals(Utils.getToday(), a.getView().getCurrentDay());
		longPress(area, R.id.Mnu_GotoTomorrow);
		assertEquals(Utils.addDays(Utils.getToday(), 1), a.getView().getCurrentDay());
		longPress(area, 510);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MonthGridDatePickerDialog);
		longPress(area, R.id.Mnu_NewEvent);
		assertEquals(EventEdit.class.getName(), started(a));
		longPress(area, 302);
		assertEquals(SettingsActivity.class.getName(), started(a));
		toolbar(a, MainActivity.VIEW_EVENT_AGENDA);
		longPress(field(a.getView(), "mContentView"), 501);	// open day
		assertEquals(MainActivity.VIEW_EVENT_DAY, a.getMode());
		toolbar(a, MainActivity.VIEW_EVENT_WEEK);
		// The first DayView of the week. Long-pressing its header with 501 switches to the day
		// view on that DayView's own date.
		DayView weekDay = JobsSupport.first(a.getView(), DayView.class);
		tap(field(weekDay.getHeader(), "mIcon"));	// the day header's date icon
		assertTrue(ShadowDialog.getLatestDialog() instanceof MonthGridDatePickerDialog);
		longPress(weekDay.getHeader(), 501);
		assertEquals(MainActivity.VIEW_EVENT_DAY, a.getMode());
		assertEquals(weekDay.getCurrentDay(), a.getView().getCurrentDay());
		toolbar(a, MainActivity.VIEW_EVENT_MONTH);
		// Item 501 on the first day cell of the month grid moves the view to that cell's date.
		cell = JobsSupport.first(a.getView(), MonthGridView.DayCell.class);
		longPress(cell, 501);
		assertEquals(cell.getDate(), a.getView().getCurrentDay());
		toolbar(a, MainActivity.VIEW_TASK);
		longPress(field(a.getView(), "mContentView"), R.id.Mnu_NewTask);
		assertEquals(TaskEdit.class.getName(), started(a));
	}

	@Test
	public void completedTasksAndCategoriesFilterTheCalendarViews() {
		// The Work category is committed, and the open task is tagged with it and committed again;
		// the completed task has no category.
		ModelCategory work = new ModelCategory();
		work.setName("Work");
		db().mTblCategory.commit(work);
		ModelTask open = task("Open task", 0, Utils.getToday(), 0);
		open.setCategories("Work");
		db().mTblTask.commit(open);
		task("Done task", 100, Utils.getToday(), 0);
		AppPreferences prefs = new AppPreferences(mCtx);
		prefs.setInt("LastOpenedView", MainActivity.VIEW_EVENT_DAY);
		prefs.setString("EventDayViewMode", "0");
		// The day view is set to list tasks, so both of today's tasks count as shown items.
		prefs.setBoolean("EventDayShowTasks", true);
		MainActivity a = start();
		assertEquals(2, shown(a).size());
		// Menu item 511 turns ShowCompleted off and the completed task disappears. The same id on
		// the content area's context menu turns it back on.
		menu(a, 511);
		assertFalse(prefs.getBoolean("ShowCompleted"));
		assertEquals("[Open task]", shown(a).toString());
		longPress(field(a.getView(), "mContentView"), 511);
		assertTrue(shown(a).toString(), shown(a).contains("Done task"));
		tap(field(a.getView(), "mCategoryFilterSelector"));
		CategoryFilterSelectorActivity categories = next(a);
		// Only the row whose model is named Work gets its control tapped; rows without a model are
		// skipped.
		for (CategoryView v : JobsSupport.all(categories, CategoryView.class))
			if (v.getModel() != null && "Work".equals(v.getModel().getName()))
				tap(v.getControl());
		answer(a, categories, R.string.menu_save);
		assertEquals("[Open task]", shown(a).toString());
		tap(field(a.getView(), "mCategoryFilterSelector"));
		// Clearing the filter brings both tasks back.
		answer(a, next(a), R.string.menu_clear);
		assertEquals(2, shown(a).size());
	}

	@Test
	public void theTimerTheClockAndDataChangesKeepTheScreenCurrent() {
		long today = Utils.getToday();
		new AppPreferences(mCtx).setInt("LastOpenedView", MainActivity.VIEW_EVENT_DAY);
		MainActivity a = start();
		// run() is called here on the test thread, so its work is posted to the main looper, which
		// stays busy until settle().
		a.mMainTimerTask.run();	// the 10-second tick hands the time to the screen
		assertFalse(shadowOf(android.os.Looper.getMainLooper()).isIdle());
		settle();
		java.util.TimerTask before = a.mMainTimerTask;
		// A date-change broadcast must replace the timer task; the old reference is kept so the
		// two can be compared by identity.
		mCtx.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		settle();
		assertTrue(before != a.mMainTimerTask);
		event("Added elsewhere", today + 9 * HOUR, today + 10 * HOUR, false);	// the provider broadcasts the change
		settle();
		assertTrue(shown(a).toString(), shown(a).contains("Added elsewhere"));
		android.content.ContentValues values = new android.content.ContentValues();
		// The row goes into the events table of the HostProviders calendar, with a timezone id,
		// from twelve to thirteen hours after today's start. The day view shows it once its
		// observer has reloaded.
		values.put("calendar_id", HostProviders.msGoogleCalendar);
		values.put("title", "Synced in");
		values.put("dtstart", today + 12 * HOUR);
		values.put("dtend", today + 13 * HOUR);
		values.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		mCtx.getContentResolver().insert(HostProviders.EVENTS, values);	// the calendar observer sees it
		settle();
		assertTrue(shown(a).toString(), shown(a).contains("Synced in"));
	}

	@Test
	public void theWeekMonthAgendaAndTodayViewsShowEventsSeriesAndTasks() {
		long today = Utils.getToday();
		event("Dentist", today + 10 * HOUR, today + 11 * HOUR, false);
		// Standup starts 20 days back, nine hours after that day's start, and repeats daily, so
		// every day in view has one occurrence.
		daily("Standup", Utils.addDays(today, -20) + 9 * HOUR);
		task("Report", 0, today, 0);
		AppPreferences prefs = new AppPreferences(mCtx);
		// Tasks are turned on for the week, month and agenda views, so Report is counted in each
		// of them.
		for (String key : new String[] { "EventWeekShowTasks", "EventMonthShowTasks", "EventAgendaShowTasks" })
			prefs.setBoolean(key, true);
		prefs.setInt("LastOpenedView", MainActivity.VIEW_EVENT_WEEK);
		MainActivity a = start();
		Vector<String> week = shown(a);
		// Seven occurrences show that the week spans seven days; Dentist and the task each appear
		// once.
		assertEquals(week.toString(), 7, count(week, "Standup"));
		assertEquals(1, count(week, "Dentist"));
		assertEquals(1, count(week, "Report"));
		longPress(button(a, MainActivity.VIEW_EVENT_WEEK), 807);	// the 7-day hour grid
		week = shown(a);
		assertEquals(week.toString(), 7, count(week, "Standup"));
		assertEquals(1, count(week, "Dentist"));
		toolbar(a, MainActivity.VIEW_EVENT_MONTH);
		assertTrue(shown(a).toString(), shown(a).containsAll(java.util.Arrays.asList("Dentist", "Standup", "Report")));
		toolbar(a, MainActivity.VIEW_EVENT_AGENDA);
		Vector<String> agenda = shown(a);
		// Fourteen occurrences of a daily series mean that the agenda lists fourteen days.
		assertEquals(agenda.toString(), 14, count(agenda, "Standup"));
		assertEquals(1, count(agenda, "Dentist"));
		assertEquals(1, count(agenda, "Report"));
		toolbar(a, MainActivity.VIEW_TODAY);
		// The today view lists events in time order, Standup before Dentist, then tasks, under one
		// events header and one tasks header.
		assertEquals("[Standup, Dentist, Report]", shown(a).toString());
		assertEquals("[" + a.getString(R.string.label_events) + ", " + a.getString(R.string.label_tasks) + "]", headers(a).toString());
	}

	@Test
	public void theTaskListFiltersGroupsIndentsAndSorts() {
		long today = Utils.getToday();
		// Plan and its child Book hall are due in 3 days, Late is 2 days overdue, Done is
		// completed and Someday is undated.
		ModelTask parent = task("Plan", 0, Utils.addDays(today, 3), 0);
		task("Book hall", 0, Utils.addDays(today, 3), parent.getId());
		task("Late", 0, Utils.addDays(today, -2), 0);
		task("Done", 100, Utils.addDays(today, -2), 0);
		task("Someday", 0, 0, 0);
		new AppPreferences(mCtx).setString("TaskSortOrder_1", "");
		MainActivity a = start();
		Vector<String> all = shown(a);
		// The child must come straight after its parent, and its row is indented one level, where
		// top-level rows have level 0.
		assertEquals(all.indexOf("Plan") + 1, all.indexOf("Book hall"));
		for (TaskTreeItemView v : JobsSupport.all(a, TaskTreeItemView.class))
			assertEquals(v.getModel().getSubject(), v.getModel().getParentId() == 0 ? 0 : 1, v.getIndentLevel());
		// Each status list is picked in the filter selector and the picker is left as it stands
		// (button 0): Overdue keeps Late, and Completed keeps Done.
		String[] lists = { "Overdue", "Completed" }, expected = { "[Late]", "[Done]" };
		for (int i = 0; i < lists.length; i++) {
			tap(field(a.getView(), "mFilterSelector"));
			TaskFilterSelectorActivity filters = next(a);
			tap(row(filters, lists[i]));
			answer(a, filters, 0);
			assertEquals(expected[i], shown(a).toString());
		}
		tap(field(a.getView(), "mFilterSelector"));
		answer(a, next(a), R.string.menu_clear);

		// Grouping by progress gives headers for overdue, undated and due-this-week tasks, among
		// any others.
		group(a, MainViewTask.GROUP_PROGRESS);
		assertTrue(headers(a).toString(), headers(a).containsAll(java.util.Arrays.asList(a.getString(R.string.label_task_progress_overdue),
				a.getString(R.string.label_task_progress_undated), a.getString(R.string.label_task_progress_due_week))));
		toolbar(a, MainActivity.VIEW_TASK);	// collapse all
		assertEquals("[]", shown(a).toString());
		toolbar(a, MainActivity.VIEW_TASK);	// expand all
		// Expanding shows four items: every task except the completed one.
		assertEquals(4, shown(a).size());

		// Item 302 starts the settings screen, and that intent is taken so the canceled result
		// below can be delivered for it. The sort-order screen is opened directly: its image
		// button opens a chooser whose row 0 is subject, and save stores the choice.
		menu(a, 302);
		Intent settings = shadowOf(a).getNextStartedActivity();
		TaskSortOrderActivity order = open(TaskSortOrderActivity.class, new Intent());
		tap(JobsSupport.find(order, android.widget.ImageButton.class));
		JobsSupport.choose(0);	// subject
		JobsSupport.click(order, R.string.menu_save);
		// The canceled result for the settings intent returns control to the main screen before
		// the list is read again.
		shadowOf(a).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
		group(a, MainViewTask.GROUP_NONE);
		// Sorted by subject with no grouping: Late, Plan and Someday, with Book hall kept under
		// its parent rather than sorted first.
		assertEquals("[Late, Plan, Book hall, Someday]", shown(a).toString());
	}

	@Test
	public void theContactListNarrowsByAccountGroupStarAndSearch() {
		ContactJobsTest contacts = new ContactJobsTest();
		// One contact is created in the first account, joined to the Friends group and starred
		// through its raw contact. The other contact is in a second account and has no group.
		long ada = contacts.contact(HostProviders.GOOGLE, "Ada", "Lovelace");
		long raw = TableContact.get(mCtx, ada).getRawContacts(mCtx).get(0).getId();
		contacts.data(raw, android.provider.ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, "" + contacts.group("Friends"));
		android.content.ContentValues star = new android.content.ContentValues();
		star.put(android.provider.ContactsContract.RawContacts.STARRED, 1);
		mCtx.getContentResolver().update(android.provider.ContactsContract.RawContacts.CONTENT_URI, star, "_id = ?", new String[] { "" + raw });
		contacts.contact(HostProviders.EXCHANGE, "Bob", "Babbage");
		AppPreferences prefs = new AppPreferences(mCtx);
		// CONTACT_SHOW_UNGROUPED lets the ungrouped contact appear in the list.
		prefs.setBoolean(AppPreferences.CONTACT_SHOW_UNGROUPED, true);
		prefs.setInt("LastOpenedView", MainActivity.VIEW_CONTACT);
		MainActivity a = start();
		assertEquals("[Ada Lovelace, Bob Babbage]", shown(a).toString());
		tap(field(a.getView(), "mCategoryFilterSelector"));
		ContactFilterSelectorActivity accounts = next(a);
		// Unticking the first account's entry, found by its account name, hides that account's
		// contact; Show all then restores both.
		JobsSupport.click(accounts, HostProviders.GOOGLE.name);	// untick
		answer(a, accounts, R.string.menu_save);
		assertEquals("[Bob Babbage]", shown(a).toString());
		tap(field(a.getView(), "mCategoryFilterSelector"));
		answer(a, next(a), R.string.menu_show_all);
		// Segment 0 of the filter selector opens the group picker, and picking Friends leaves only
		// its member.
		segment(field(a.getView(), "mFilterSelector"), 0);
		ContactGroupFilterSelectorActivity groups = next(a);
		tap(row(groups, "Friends"));
		answer(a, groups, 0);
		assertEquals("[Ada Lovelace]", shown(a).toString());
		segment(field(a.getView(), "mFilterSelector"), 0);
		answer(a, next(a), R.string.menu_show_all);
		assertEquals("[Ada Lovelace, Bob Babbage]", shown(a).toString());

		contacts.contact(HostProviders.GOOGLE, "Cy", "Clops");	// synced in: the contacts observer refreshes the list
		settle();
		assertEquals("[Ada Lovelace, Bob Babbage, Cy Clops]", shown(a).toString());
		// The favorite selector toggles: the first tap lists only starred contacts, and the second
		// tap turns that off.
		tap(field(a.getView(), "mFavoriteSelector"));
		assertEquals("[Ada Lovelace]", shown(a).toString());
		tap(field(a.getView(), "mFavoriteSelector"));
		// Typing into the first EditText filters by name; "bab" matches only the second contact,
		// whatever the case.
		JobsSupport.first(a.getView(), android.widget.EditText.class).setText("bab");
		settle();
		assertEquals("[Bob Babbage]", shown(a).toString());
	}

	@Test
	public void theTabletShowsSidePanelsHeaderButtonsAndTheDayListPopup() {
		// Qualifiers set before start() give a large landscape screen, and with COMMON_USE_TABLET
		// on, the activity uses MainLayoutTablet.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
		long today = Utils.getToday();
		event("Dentist", today + 10 * HOUR, today + 11 * HOUR, false);
		task("Late", 0, Utils.addDays(today, -2), 0);
		task("Someday", 0, 0, 0);
		new AppPreferences(mCtx).setBoolean(AppPreferences.COMMON_USE_TABLET, true);
		MainActivity a = start();
		assertTrue(a.getLayout() instanceof MainLayoutTablet);
		tap(row(a, "Overdue"));	// the side panel's status lists
		assertEquals("[Late]", shown(a).toString());

		// The calendar tab is found by the mode stored in LastCalendarView, and then the month
		// segment is picked in the view selector.
		toolbar(a, new AppPreferences(mCtx).getInt("LastCalendarView"));	// the calendar tab
		segment(field(a.getView(), "mCurrentView"), BaseMainViewEvent.VIEW_INDEX_MONTH);
		assertTrue(a.getView() instanceof MainViewEventMonth);
		swipe(a, true);
		// A forward swipe in the month view moves one month on, wrapping from 11 to 0.
		assertEquals((Utils.dateToMonth(today) + 1) % 12, Utils.dateToMonth(a.getView().getCurrentDay()));
		segment(field(a.getView(), "mDateNavigation"), 1);	// today
		assertEquals(today, a.getView().getCurrentDay());
		// Tapping today's shown cell starts a popup that lists that day's events.
		for (MonthGridView.DayCell cell : JobsSupport.all(a, MonthGridView.DayCell.class))
			if (cell.getDate() == today && cell.isShown())
				tap(cell);
		DayViewSimplePopupActivity dayList = next(a);
		assertEquals("[Dentist]", shown(dayList.getWindow().getDecorView(), new Vector<String>()).toString());
		// Tapping a month in the helper panel's endless calendar moves the view into that month.
		long month = tapMonth(JobsSupport.first(a.getHelper().getView(), EndlessCalendarView.MonthControl.class));
		assertEquals(Utils.dateToMonth(month), Utils.dateToMonth(a.getView().getCurrentDay()));

		Object header = field(a.getLayout(), "mRightView");
		// The view returns to today only if it is elsewhere, so that Mnu_GotoTomorrow from the
		// title's context menu gives exactly today + 1.
		if (a.getView().getCurrentDay() != today)
			segment(field(a.getView(), "mDateNavigation"), 1);	// today
		longPress(field(header, "mTitle"), R.id.Mnu_GotoTomorrow);
		assertEquals(Utils.addDays(today, 1), a.getView().getCurrentDay());
		segment(field(a.getView(), "mNewItem"), 1);
		assertEquals(EventEdit.class.getName(), started(a));
		segment(field(a.getView(), "mCurrentView"), BaseMainViewEvent.VIEW_INDEX_WEEK);
		// Item 807 on the week segment's own context menu picks MainViewEventWeekDay.
		longPress(((ViewGroup) field(a.getView(), "mCurrentView")).getChildAt(BaseMainViewEvent.VIEW_INDEX_WEEK), 807);
		assertEquals(MainViewEventWeekDay.class, a.getView().getClass());
		tap(field(header, "mSettings"));
		assertEquals(SettingsActivity.class.getName(), started(a));
		tap(field(header, "mSync"));
		tap(field(header, "mSearch"));
		toolbar(a, MainActivity.VIEW_TODAY);
		assertEquals(2, count(shown(a), "Dentist"));	// the today list and the side panel's day
		toolbar(a, MainActivity.VIEW_CONTACT);
		tap(row(a, "Friends"));
		assertEquals("Friends", a.getView().getHeader().getLabel());
	}

	@Test
	public void theTabletInPortraitOpensItsSidePanelsAsPopups() {
		// With portrait qualifiers, the header's left selector button opens the current view's
		// side panel as a popup activity.
		RuntimeEnvironment.setQualifiers("w800dp-h1280dp-xlarge-port");
		event("Dentist", Utils.getToday() + 10 * HOUR, Utils.getToday() + 11 * HOUR, false);
		AppPreferences prefs = new AppPreferences(mCtx);
		prefs.setBoolean(AppPreferences.COMMON_USE_TABLET, true);
		prefs.setInt("LastOpenedView", MainActivity.VIEW_TODAY);
		MainActivity a = start();
		View panel = field(field(a.getLayout(), "mRightView"), "mButtonLeftSelector");
		tap(panel);
		DayViewClassicPopupActivity today = next(a);
		settle();
		assertEquals("[Dentist]", shown(today.getWindow().getDecorView(), new Vector<String>()).toString());
		// For the calendar, task and contact views, the same button starts the endless calendar,
		// the task filter selector and the group filter selector, in that order.
		int[] modes = { prefs.getInt("LastCalendarView"), MainActivity.VIEW_TASK, MainActivity.VIEW_CONTACT };
		Class<?>[] popups = { EndlessCalendarPopupActivity.class, TaskFilterSelectorActivity.class, ContactGroupFilterSelectorActivity.class };
		for (int i = 0; i < modes.length; i++) {
			toolbar(a, modes[i]);
			tap(panel);
			assertEquals(popups[i].getName(), started(a));
		}
	}

	@Test
	public void aLaterFreshLaunchOffersTheAccountFixApp() {
		// With SubscriptionRequest set before start, a dialog titled title_account_fix appears
		// within the four seconds idled. Its positive button starts a view intent for the store
		// address, and AccountFixDisplayed is stored.
		new AppPreferences(mCtx).setBoolean("SubscriptionRequest", true);
		MainActivity a = start();
		ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && a.getString(R.string.title_account_fix).equals("" + shadowOf((android.app.AlertDialog) d).getTitle()))
				tap(((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		assertEquals("https://play.google.com/store/apps/details?id=net.ixsaza.pifix", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(new AppPreferences(mCtx).getBoolean("AccountFixDisplayed"));
	}

	@Test
	public void theStatusListsBadgeTheirTaskCounts() {
		long today = Utils.getToday();
		task("Late", 0, Utils.addDays(today, -2), 0);
		task("Later", 0, Utils.addDays(today, -1), 0);
		MainActivity a = start();
		// The status filter is opened directly, and the Overdue row's accessory text must read " 2
		// ", with a space on each side, for the two overdue tasks.
		a.showStatusFilter();
		TaskFilterSelectorActivity lists = JobsSupport.next(a);
		String overdue = mCtx.getString(R.string.label_filter_task_overdue);
		for (TreeViewGroup.DefaultTreeItemView row : JobsSupport.all(lists, TreeViewGroup.DefaultTreeItemView.class)) {
			if (overdue.equals(field(row, "mLabel"))) {
				assertEquals(" 2 ", field(field(row, "mAccessory"), "mText"));
				// The test ends at the first matching row; running out of rows fails it.
				return;
			}
		}
		throw new AssertionError("no " + overdue + " row");
	}
}
