/*
 * Robolectric tests that place the app's widgets through ShadowAppWidgetManager, fill the database
 * with events and tasks, redraw widgets by sending ACTION_APPWIDGET_UPDATE, and then read the
 * inflated views back. Helpers turn what is drawn into strings and lists: rows() walks
 * WidgetUtils.LAYOUT_TABLE, cells() walks LAYOUT_GRID, and tap() clicks a view and pops the
 * activity intent it started. Widget mode and orientation are stored in AppPreferences per widget
 * id, so a test sets them before the widget is drawn or redrawn. setUp opens the database and
 * turns on tasks in the agenda; tearDown puts the first weekday back and re-caches settings, so
 * later tests read the restored value.
 */
package net.ixsaza.pocketinformant.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.util.List;
import java.util.Vector;

import net.ixsaza.pocketinformant.DayViewSimplePopupActivity;
import net.ixsaza.pocketinformant.Host;
import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets as a launcher shows them: their rows and cells, their taps, configuring and refreshing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)	// the widgets' images are real PNG files that the launcher decodes
public class WidgetJobsTest {
	/**
	 * One hour in milliseconds; events are placed at multiples of it after mToday and last exactly
	 * this long.
	 */
	static final long HOUR = 3600000L;
	final Context mCtx = RuntimeEnvironment.getApplication();
	final AppWidgetManager mMgr = AppWidgetManager.getInstance(mCtx);
	/**
	 * The shadow hosts the widgets: createWidget binds an id and runs the provider's onUpdate, and
	 * getViewFor returns the views last set for that id.
	 */
	final ShadowAppWidgetManager mWidgets = shadowOf(mMgr);
	AppPreferences mPrefs;
	MainDbInterface mDb;
	long mToday;

	@Before
	public void setUp() {
		Host.setUp();
		mDb = new MainDbInterface(mCtx);
		mDb.mTblCalendar.getAny();	// the database's first open makes the default calendars
		mDb.invalidateDatabaseCache();	// the tables' static caches still hold an earlier test's database
		mPrefs = new AppPreferences(mCtx, true);
		// Set before any widget is drawn, so the lists are built with it on; the 4x4 test expects
		// its task among the rows.
		mPrefs.setBoolean(AppPreferences.EVENT_AGENDA_SHOW_TASKS, true);
		mToday = Utils.getToday();
	}

	@After
	public void tearDown() {
		// Restores the first weekday that widget4x1ListsTodaysItemsOrShowsTheWeek sets to Sunday,
		// and cacheSettings refreshes the copy Utils keeps, so later tests start from "1".
		mPrefs.setString(AppPreferences.CALENDAR_FIRST_WEEKDAY, "1");
		Utils.cacheSettings(mPrefs);
	}

	long event(String subject, long start) {
		ModelEvent e = new ModelEvent();
		e.setSubject(subject);
		e.setCalendarId(mPrefs.getLong(AppPreferences.CALENDAR_DEFAULT_EVENT));
		e.setDateStart(start);
		e.setDateEnd(start + HOUR);
		e.modify();
		// The event's id is taken from what commit returns; task() below reads the id from the
		// model after commit instead.
		return mDb.mTblEvent.commit(e).getId();
	}

	long task(String subject, long due) {
		ModelTask t = new ModelTask();
		t.setSubject(subject);
		t.setCalendarId(mPrefs.getLong(AppPreferences.CALENDAR_DEFAULT_TASK));
		t.setDateEnd(due);
		t.modify();
		mDb.mTblTask.commit(t);
		return t.getId();
	}

	/** Places a widget; mode 1 redraws it as a grid the way its configure activity does. */
	int widget(Class<? extends BaseAppWidget> cls, int mode) {
		// The widget starts from the loading layout and the provider's onUpdate draws it once in
		// its stored mode; mode 0 keeps that first drawing, which the tests read as the list.
		int id = mWidgets.createWidget(cls, R.layout.widget_loading);
		if (mode != 0) {
			// The mode is stored under the widget id, so it has to be written before the update
			// broadcast that reads it.
			mPrefs.setInt(AppPreferences.WIDGET_MODE, id, mode);
			update(cls, id);
		}
		return id;
	}

	void update(Class<? extends BaseAppWidget> cls, int id) {
		mCtx.sendBroadcast(new Intent(mCtx, cls).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// The broadcast is only queued; idling the main looper runs the provider's receiver before
		// the caller reads the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	ImageView image(int id, int viewId) {
		return (ImageView) mWidgets.getViewFor(id).findViewById(viewId);
	}

	/** Taps a view of the widget: the activity intent it sends, or null when it has no tap. */
	Intent tap(int id, int viewId) {
		View v = image(id, viewId);
		// getNextStartedActivity removes the intent it returns, so each tap sees only its own
		// intent; a click that starts no activity also gives null.
		return v.hasOnClickListeners() && v.performClick() ? shadowOf((Application) mCtx).getNextStartedActivity() : null;
	}

	/** The list rows: the item each opens, "-" for a row without a tap (day header, no items). */
	String rows(int id) {
		Vector<String> rows = new Vector<String>();
		// Each slot is one list row: slot[1] is the row image that opens the item, and slot[0] is
		// the view tapped to complete a task (see the 4x4 test). Slots whose image has no drawable
		// are unused and left out, so "[TableEvent/5, -, TableEvent/6]" reads as an event today, a
		// header for a later day and that day's event.
		for (int[] slot : WidgetUtils.LAYOUT_TABLE) {
			if (image(id, slot[1]).getDrawable() != null) {
				Intent i = tap(id, slot[1]);
				rows.add(i == null ? "-" : i.getDataString());
			}
		}
		return rows.toString();
	}

	/** The dates that the grid's day cells open in the day popup. */
	Vector<Long> cells(int id) {
		Vector<Long> dates = new Vector<Long>();
		for (int[] week : WidgetUtils.LAYOUT_GRID) {
			for (int cell : week) {
				// Cells without a drawable lie outside the drawn grid and are skipped; any drawn
				// cell with a tap must open the day popup.
				Intent i = image(id, cell).getDrawable() == null ? null : tap(id, cell);
				if (i != null) {
					assertEquals(DayViewSimplePopupActivity.class.getName(), i.getComponent().getClassName());
					dates.add(i.getLongExtra("date", 0));
				}
			}
		}
		return dates;
	}

	/**
	 * Checks a grid of whole weeks: for weeks = 2 there must be 14 dates, the first on the
	 * configured first weekday and each one day after the one before.
	 */
	void assertWeeks(Vector<Long> dates, int weeks) {
		assertEquals(7 * weeks, dates.size());
		assertTrue(Utils.isFirstWeekDay(dates.firstElement()));
		for (int i = 1; i < dates.size(); i++)
			assertEquals(Utils.addDays(dates.get(i - 1), 1), (long) dates.get(i));
	}

	/** What a tap starts: activity, action and data. */
	String tapped(int id, int viewId) {
		Intent i = tap(id, viewId);
		// Gives strings such as ".MainActivity android.intent.action.VIEW TableEvent/3", so one
		// assertEquals checks all three parts.
		return i.getComponent().getShortClassName() + " " + i.getAction() + " " + i.getDataString();
	}

	/** The header buttons: open app, new event, new task, configure this widget. */
	void assertHeader(int id, Class<?> configure) {
		assertEquals(".MainActivity " + Intent.ACTION_MAIN + " PI", tapped(id, R.id.header_1));
		assertEquals(".MainActivity " + Intent.ACTION_EDIT + " TableEvent/0", tapped(id, R.id.header_2));
		assertEquals(".MainActivity " + Intent.ACTION_EDIT + " TableTask/0", tapped(id, R.id.header_3));
		// The last header button names the widget's own configure activity and carries this
		// widget's id; 0 is what getIntExtra gives when the extra is missing.
		Intent i = tap(id, R.id.header_4);
		assertEquals(configure.getName() + " " + AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, i.getComponent().getClassName() + " " + i.getAction());
		assertEquals(id, i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void widget4x1ListsTodaysItemsOrShowsTheWeek() {
		long dentist = event("Dentist", mToday + 10 * HOUR);
		int id = widget(App4x1Widget.class, 0);
		assertHeader(id, Configure4x1Activity.class);
		// In list mode the first row opens the only event, ten hours after mToday.
		assertEquals(".MainActivity " + Intent.ACTION_VIEW + " TableEvent/" + dentist, tapped(id, WidgetUtils.LAYOUT_TABLE[0][1]));
		mPrefs.setString(AppPreferences.CALENDAR_FIRST_WEEKDAY, "0");	// Sunday, read by the widget itself
		// The widget reads the first weekday only when drawn, so the setting comes before this
		// grid widget is placed.
		Vector<Long> week = cells(widget(App4x1Widget.class, 1));
		assertWeeks(week, 1);
		// 0 is Sunday, per the comment above: the week starts on Sunday and holds today.
		assertEquals(0, Utils.dateToDayOfTheWeek(week.firstElement()));
		assertTrue(week.contains(mToday));
	}

	@Test
	public void widget4x2ListsDaysWithHeadersOrShowsTwoWeeks() {
		long today = event("Dentist", mToday + 10 * HOUR), later = event("Review", Utils.addDays(mToday, 3) + 9 * HOUR);
		int id = widget(App4x2Widget.class, 0);
		assertHeader(id, Configure4x2Activity.class);
		// Today's event, then a header for the day three days on (no tap, hence "-"), then that
		// day's event; the empty days between get no row.
		assertEquals("[TableEvent/" + today + ", -, TableEvent/" + later + "]", rows(id));
		Vector<Long> weeks = cells(widget(App4x2Widget.class, 1));
		assertWeeks(weeks, 2);
		// The two weeks start with the current week, so today falls within the first seven cells.
		assertTrue(weeks.indexOf(mToday) < 7);
	}

	@Test
	public void widget4x4TaskTapCompletesTheTaskAndGridShowsTheMonth() throws Exception {
		long bills = task("Pay bills", mToday);
		int id = widget(App4x4Widget.class, 0);
		assertHeader(id, Configure4x4Activity.class);
		assertEquals("[TableTask/" + bills + "]", rows(id));
		// Tapping the row's first view does not complete the task by itself: it sends MainActivity
		// an intent with the task_complete action, and the task stays open until that activity
		// handles it.
		Intent complete = tap(id, WidgetUtils.LAYOUT_TABLE[0][0]);
		assertEquals("net.ixsaza.pocketinformant.task_complete TableTask/" + bills, complete.getAction() + " " + complete.getDataString());
		assertFalse(mDb.mTblTask.get(bills).isCompleted());
		// setup() takes the activity through to resumed; idling the looper then runs the work it
		// queued, after which the task reads as completed.
		Robolectric.buildActivity(MainActivity.class, complete).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mDb.mTblTask.get(bills).isCompleted());
		Thread.sleep(3500);	// completeTask announces the change from a thread 3 s later: not into the next test

		Vector<Long> month = cells(widget(App4x4Widget.class, 1));
		// The number of weeks depends on the month and the first weekday, so it is taken from the
		// cells and only their order and start are checked.
		assertWeeks(month, month.size() / 7);
		long first = Utils.getDayOfMonth(mToday, 1), last = Utils.addDays(Utils.addMonthToDate(first), -1);
		// The grid starts less than a week before the 1st and ends less than a week after the last
		// day; if the 1st falls three days after the first weekday, the first cell is three days
		// before it.
		assertTrue(month.firstElement() > Utils.addDays(first, -7) && month.contains(first));
		assertTrue(month.lastElement() < Utils.addDays(last, 7) && month.contains(last));
	}

	@Test
	public void configureSwitchesListAndGridAndOrientation() {
		event("Dentist", mToday + 10 * HOUR);
		int id = widget(App4x2Widget.class, 0);
		// The list layout has no weekday views at all, so findViewById gives null before the
		// switch.
		assertNull(mWidgets.getViewFor(id).findViewById(R.id.weekday_1));
		// The configure intent is the one the header's last button sends, as a launcher would
		// deliver it.
		Activity configure = Robolectric.buildActivity(Configure4x2Activity.class, tap(id, R.id.header_4)).setup().get();
		Vector<ButtonComboBox> combos = new Vector<ButtonComboBox>();
		Vector<Button> buttons = new Vector<Button>();
		collect(configure.getWindow().getDecorView(), combos, buttons);
		// Combos are collected in layout order: the first picks the mode and the second the
		// orientation.
		combos.get(0).setSelectedIndex(AppPreferences.WIDGET_MODE_GRID);
		combos.get(1).setSelectedIndex(AppPreferences.WIDGET_ORIENTATION_PORTRAIT);
		// The OK button is found by its label; pressing it stores the choices, sets RESULT_OK and
		// redraws the widget, as the assertions below check.
		for (Button b : buttons)
			if (b.getText().toString().equals(mCtx.getString(R.string.button_ok)))
				b.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(AppPreferences.WIDGET_ORIENTATION_PORTRAIT, mPrefs.getInt(AppPreferences.WIDGET_ORIENTATION, id));
		// After the switch the weekday row is drawn and the widget shows two weeks, as a grid
		// placed directly in mode 1 does.
		assertTrue(image(id, R.id.weekday_1).getDrawable() != null);
		assertWeeks(cells(id), 2);
	}

	static void collect(View v, Vector<ButtonComboBox> combos, Vector<Button> buttons) {
		if (v instanceof ButtonComboBox) combos.add((ButtonComboBox) v);
		if (v instanceof Button) buttons.add((Button) v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), combos, buttons);
	}

	@Test
	public void refreshAlarmRedrawsAndStaleImagesGo() throws Exception {
		// An image file named for widget id 99, which no placed widget has; drawing a widget
		// removes it, as checked below.
		File stale = new File(mCtx.getFilesDir(), "temp_widget_99_0_1.png");
		stale.createNewFile();
		int id = widget(App4x1Widget.class, 0);
		AlarmManager alarms = (AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// The regular refresh is set at most thirty minutes ahead on the elapsed-realtime clock.
		assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 30 * 60 * 1000);
		Intent refresh = shadowOf(alarm.operation).getSavedIntent();
		// The refresh intent carries the widget id in its data URI.
		assertEquals(App4x1Widget.URI_SCHEME + "://id/" + id, refresh.getDataString());
		assertFalse(stale.exists());
		// The image just drawn is named after the new widget's id.
		assertTrue(new File(mCtx.getFilesDir(), "temp_widget_" + id + "_-1_0.png").exists());
		assertEquals("[-]", rows(id));	// no items

		// A change of data brings the refresh forward to seconds
		long dentist = event("Dentist", mToday + 10 * HOUR);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs() <= SystemClock.elapsedRealtime() + 3000);
		// Robolectric registers manifest receivers without their data filters: its package manager
		// resolves the alarm's URI to the receiver, the test delivers it there.
		List<ResolveInfo> receivers = mCtx.getPackageManager().queryBroadcastReceivers(refresh, 0);
		assertEquals(App4x1Widget.class.getName(), receivers.get(0).activityInfo.name);
		// Making the intent explicit delivers it to the widget class the package manager resolved.
		mCtx.sendBroadcast(refresh.setClassName(mCtx, receivers.get(0).activityInfo.name));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[TableEvent/" + dentist + "]", rows(id));
	}

	@Test
	public void rulesListTakesWhatFitsWithinAMonth() {
		// Eight one-hour meetings today, starting eight hours after mToday and one hour apart.
		for (int i = 0; i < 8; i++)
			event("Meeting " + i, mToday + (8 + i) * HOUR);
		// One event a month and a day after today, beyond the month the lists may cover.
		event("Far away", Utils.addDays(Utils.addMonthToDate(mToday), 1));
		int small = widget(App4x1Widget.class, 0), medium = widget(App4x2Widget.class, 0), large = widget(App4x4Widget.class, 0);
		int n1 = rows(small).split(",").length, n2 = rows(medium).split(",").length, n4 = rows(large).split(",").length;
		// The message shows the three counts on failure: each larger widget lists more rows, and
		// the largest lists exactly the eight meetings.
		assertTrue(n1 + " " + n2 + " " + n4, 1 < n1 && n1 < n2 && n2 < n4 && n4 == 8);
		assertFalse(rows(large).contains("-"));	// one day only: no day headers, no row past the month
		for (int id : new int[] { small, medium, large })	// rows span the widget: 4 cells of 74 dp less 2
			assertEquals(Utils.scale(294), image(id, WidgetUtils.LAYOUT_TABLE[0][1]).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void rulesOrientationPicksTheLaunchersSize() {
		event("Dentist", mToday + 10 * HOUR);
		// Landscape qualifiers make the device report landscape when the widget is drawn.
		RuntimeEnvironment.setQualifiers("land");
		int id = widget(App4x1Widget.class, 0);
		Bundle sizes = new Bundle();
		sizes.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
		sizes.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
		// The launcher reports 200 to 400 dp of width; in landscape the rows are drawn for the
		// larger figure.
		mMgr.updateAppWidgetOptions(id, sizes);
		update(App4x1Widget.class, id);
		assertEquals(Utils.scale(400), image(id, WidgetUtils.LAYOUT_TABLE[0][1]).getDrawable().getIntrinsicWidth());
		// A portrait setting for this widget overrides the device's landscape, and the rows are
		// drawn for the minimum width of 200.
		mPrefs.setInt(AppPreferences.WIDGET_ORIENTATION, id, AppPreferences.WIDGET_ORIENTATION_PORTRAIT);
		update(App4x1Widget.class, id);
		assertEquals(Utils.scale(200), image(id, WidgetUtils.LAYOUT_TABLE[0][1]).getDrawable().getIntrinsicWidth());
	}
}
