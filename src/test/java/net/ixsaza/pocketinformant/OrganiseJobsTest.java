/*
 * Robolectric tests that drive the app's screens to run batch actions on selected tasks and
 * events, and to manage calendars, categories, projects and contexts, and templates. Each test
 * first puts its rows straight into the database with commit. It then builds the activities and
 * works them by finding views in their hierarchy, and checks the outcome by reading the database
 * or the preferences back. Work the app finishes after a press returns is awaited with bounded
 * loops that sleep and idle the main looper until the database shows the change.
 */
package net.ixsaza.pocketinformant;

import static net.ixsaza.pocketinformant.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Vector;

import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controls.CategoryView;
import net.ixsaza.pocketinformant.controls.LookupView;
import net.ixsaza.pocketinformant.controls.ModelMultiselectToolbar;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.controls.model.EventTreeItemView;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.editor.CalendarEdit;
import net.ixsaza.pocketinformant.editor.CategoryEdit;
import net.ixsaza.pocketinformant.editor.EventEdit;
import net.ixsaza.pocketinformant.editor.LookupEdit;
import net.ixsaza.pocketinformant.editor.TaskEdit;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Multi-select and the organising lists (calendars, categories, projects, contexts, templates). */
@RunWith(RobolectricTestRunner.class)
public class OrganiseJobsTest {
	/**
	 * Application context shared by the preferences and by every resource string the assertions
	 * build.
	 */
	final Context mCtx = RuntimeEnvironment.getApplication();
	AppPreferences mPrefs;
	MainDbInterface mDb;
	long mDay;

	@Before
	public void setUp() {
		Host.setUp();
		mPrefs = new AppPreferences(mCtx, true);
		// The main screen opens on the task view unless a test overwrites this key before calling
		// main(), as the event test does.
		mPrefs.setInt("LastOpenedView", MainActivity.VIEW_TASK);
		mDb = db();
		// Seven days after today. Events made by event() land on this day, and the event batch
		// test later moves them to mDay plus two days.
		mDay = Utils.addDays(Utils.getToday(), 7);
	}

	// Jobs

	@Test
	public void selectSeveralTasksAndDeleteThem() throws InterruptedException {
		task("One");
		task("Two");
		task("Three");
		MainActivity main = main();
		// Only two of the three tasks are selected, so the toolbar count is 2 and "Three" is the
		// row expected to survive.
		select(main, "One", "Two");
		ModelMultiselectToolbar toolbar = toolbar(main);
		assertEquals(String.format(mCtx.getString(R.string.label_selected_tasks), 2) + " " + mCtx.getString(R.string.label_selected),
				text(toolbar));
		press(toolbar, mCtx.getString(R.string.menu_delete));
		confirm();
		// The delete may finish after the press returns. The loop polls at most 50 times, 50 ms
		// apart (about 2.5 s), idling the looper each pass, and stops once a single task is left.
		// If time runs out, the assertion below fails.
		for (int i = 0; i < 50 && mDb.mTblTask.getAll(false).size() > 1; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Three", only(mDb.mTblTask.getAll(false)).getSubject());
	}

	@Test
	public void batchChangeSelectedTasks() throws InterruptedException {
		// Both models are kept so their ids can be read back from the database after the batch
		// edits.
		ModelTask a = task("Alpha"), b = task("Beta");
		MainActivity main = main();
		select(main, "Alpha", "Beta");
		// The quick-edit menu is opened again before each choice, because each choose call acts on
		// the menu the press just opened.
		press(toolbar(main), mCtx.getString(R.string.button_quick_edit));
		choose(main, R.string.menu_set_starred);
		press(toolbar(main), mCtx.getString(R.string.button_quick_edit));
		choose(main, R.string.menu_set_importance);
		// The entry at index 2 of the list that follows is the one the assertions expect to give
		// importance 2.
		choose(2);
		press(toolbar(main), mCtx.getString(R.string.button_quick_edit));
		choose(main, R.string.button_complete);
		for (ModelTask t : new ModelTask[] { a, b }) {
			// Each task is re-read by id so the assertions check what was stored, not the objects
			// made before the edits.
			t = mDb.mTblTask.get(t.getId());
			assertTrue(t.getStarred());
			assertEquals(2, t.getImportance());
			assertTrue(t.isCompleted());
		}
	}

	@Test
	public void batchChangeSelectedEvents() throws InterruptedException {
		// The agenda opens on mDay, the day both events are placed on, so their rows are on screen
		// for select().
		mPrefs.setInt("LastOpenedView", MainActivity.VIEW_EVENT_AGENDA);
		mPrefs.setLong("LastSelectedDate", mDay);
		mPrefs.setBoolean("CommonDateSelectorSingleTap", true);
		ModelEvent a = event("Match"), b = event("Training");
		ModelCategory sport = new ModelCategory();
		sport.setName("Sport");
		mDb.mTblCategory.commit(sport);
		MainActivity main = main();
		select(main, "Match", "Training");
		press(toolbar(main), mCtx.getString(R.string.button_quick_edit));
		choose(main, R.string.menu_set_categories);
		// next() gives the activity that main started, here the category picker.
		CategorySelectorActivity picker = next(main);
		category(picker, "Sport").getControl().performClick();
		click(picker, R.string.menu_save);
		back(main, picker);
		// Polls at most 100 times, 20 ms apart (about 2 s), until the first row's model carries
		// "Sport".
		for (int i = 0; i < 100 && !"Sport".equals(((EventTreeItemView) rows(main).get(0)).getModel().getCategories()); i++) {
			Thread.sleep(20);	// the list reloads the changed events, without the selection
			ShadowLooper.idleMainLooper();
		}
		// The events are selected again because the reload dropped the earlier selection.
		select(main, "Match", "Training");
		press(toolbar(main), mCtx.getString(R.string.button_quick_edit));
		choose(main, R.string.menu_move_to_date);
		((MonthGridDatePickerDialog) ShadowDialog.getLatestDialog()).daySelected(null, Utils.addDays(mDay, 2), true);
		for (ModelEvent e : new ModelEvent[] { a, b }) {
			e = mDb.mTblEvent.get(e.getId(), 0);
			assertEquals("Sport", e.getCategories());
			// Only the day is compared, because truncateDate drops the time of the stored start.
			assertEquals(Utils.addDays(mDay, 2), Utils.truncateDate(e.getDateStart()));
		}
	}

	@Test
	public void manageCalendars() {
		// setup() takes the activity through create, start and resume before get() returns it.
		CalendarListActivity list = Robolectric.buildActivity(CalendarListActivity.class).setup().get();
		click(list, R.string.menu_new_calendar);
		CalendarEdit edit = next(list);
		type(edit, R.string.label_calendar_name, "Family");
		click(edit, R.string.menu_save);
		back(list, edit);
		// Kept so the later rename can be checked by id rather than by name.
		ModelCalendar family = calendar("Family");

		// The row is found by its label, so after the save it is looked up under the new name.
		row(list, TreeViewGroup.DefaultTreeItemView.class, "Family").performClick();
		edit = next(list);
		type(edit, R.string.label_calendar_name, "Home");
		click(edit, R.string.menu_save);
		back(list, edit);
		assertEquals("Home", mDb.mTblCalendar.get(family.getId()).getName());

		longPress(list, row(list, TreeViewGroup.DefaultTreeItemView.class, "Home"), 1101);	// default for events
		// After the long-press, the renamed calendar's id is stored as the events default.
		assertEquals(family.getId(), mPrefs.getLong("CalendarDefaultEvent"));
		longPress(list, row(list, TreeViewGroup.DefaultTreeItemView.class, "My events"), 1103);	// hide
		// calendar() searches the database's sorted list on each call, so it sees each change as
		// soon as it is made.
		assertFalse(calendar("My events").getVisible());
		longPress(list, row(list, TreeViewGroup.DefaultTreeItemView.class, "My events"), 5);	// delete
		confirm();
		// calendar() returns null when no calendar has the name, so this shows the row is gone.
		assertNull(calendar("My events"));
	}

	@Test
	public void moveAnEventAndATaskToAnotherCalendar() {
		MainActivity main = main();
		ModelEvent e = event("Picnic");
		itemMenu(main, mDb, e, R.id.Mnu_SetCalendar);
		choose(1);	// My tasks
		assertEquals(calendar("My tasks").getId(), mDb.mTblEvent.get(e.getId(), 0).getCalendarId());
		ModelTask t = task("Buy bread");
		itemMenu(main, mDb, t, R.id.Mnu_SetCalendar);
		choose(0);	// My events
		assertEquals(calendar("My events").getId(), mDb.mTblTask.get(t.getId()).getCalendarId());
	}

	@Test
	public void manageCategoriesAndSetThemOnAnEvent() {
		MainActivity main = main();
		ModelEvent e = event("Match");
		itemMenu(main, mDb, e, R.id.Mnu_SetCategories);
		CategorySelectorActivity picker = next(main);
		// Two categories are made so one can be deleted and the other renamed.
		for (String name : new String[] { "Sport", "Spare" }) {
			click(picker, R.string.menu_new);
			CategoryEdit edit = next(picker);
			find(edit, EditText.class).setText(name);
			click(edit, R.string.menu_save);
			back(picker, edit);
		}
		longPress(picker, category(picker, "Spare"), 5);	// delete
		// Unlike the calendar delete, no confirm() comes before this check.
		assertNull(mDb.mTblCategory.getCategoryByName("Spare"));
		longPress(picker, category(picker, "Sport"), 4);	// edit
		CategoryEdit edit = next(picker);
		find(edit, EditText.class).setText("Football");
		click(edit, R.string.menu_save);
		back(picker, edit);
		// Ticks the renamed category. Saving the picker then writes "Football" onto the event.
		category(picker, "Football").getControl().performClick();
		click(picker, R.string.menu_save);
		back(main, picker);
		assertEquals("Football", mDb.mTblEvent.get(e.getId(), 0).getCategories());
	}

	@Test
	public void manageProjectsAndContexts() {
		// The lookup type given here must match the picker's "type" extra below, or "Garden" would
		// not be listed.
		ModelLookup p = new ModelLookup(2);
		p.setValue("Garden");
		mDb.mTblLookup.commit(p);
		LookupSelectorActivity picker = Robolectric.buildActivity(LookupSelectorActivity.class,
				new Intent(mCtx, LookupSelectorActivity.class).putExtra("type", 2).putExtra("cookie", "")).setup().get();
		longPress(picker, lookup(picker, "Garden"), 4);	// edit
		LookupEdit edit = next(picker);
		find(edit, EditText.class).setText("Allotment");
		click(edit, R.string.menu_save);
		back(picker, edit);
		assertEquals("Allotment", mDb.mTblLookup.get(p.getId()).getValue());
		longPress(picker, lookup(picker, "Allotment"), 5);	// delete
		assertNull(mDb.mTblLookup.get(p.getId()));
	}

	@Test
	public void manageTemplatesAndApplyOne() {
		// Opens the event template list in configure mode, where new templates can be added and
		// edited.
		TemplateListActivity list = Robolectric.buildActivity(TemplateListActivity.class, new Intent(mCtx, TemplateListActivity.class)
				.putExtra("templateType", TemplateListActivity.TEMPLATE_TYPE_EVENT).putExtra("mode", TemplateListActivity.MODE_CONFIGURE)).setup().get();
		click(list, R.string.menu_new_template);
		EventEdit edit = next(list);
		// The editor's first EditText gets the name, which then labels the template's row in the
		// list.
		find(edit, EditText.class).setText("Lecture");
		type(edit, R.string.label_event_location, "Hall B");
		click(edit, R.string.menu_save);
		back(list, edit);
		ModelEvent template = only(mDb.mTblEvent.getTemplates());
		// The same long-press item is used twice: the first sets the template as default, the
		// second clears it, leaving the stored id 0.
		longPress(list, row(list, TreeViewGroup.DefaultTreeItemView.class, "Lecture"), 506);	// default
		assertEquals(template.getId(), mPrefs.getLong("TemplateDefaultEvent"));
		longPress(list, row(list, TreeViewGroup.DefaultTreeItemView.class, "Lecture"), 506);	// not default
		assertEquals(0, mPrefs.getLong("TemplateDefaultEvent"));

		MainActivity main = main();
		// Menu item 101 opens an event editor, which next() returns as an EventEdit.
		shadowOf(main).clickMenuItem(101);
		edit = next(main);
		applyTemplate(edit, R.string.label_event_subject, "Lecture");
		assertEquals("Hall B", field(edit, R.string.label_event_location).getText().toString());

		// The template list built earlier is still used here, after the main screen was opened.
		longPress(list, row(list, TreeViewGroup.DefaultTreeItemView.class, "Lecture"), 505);	// delete
		assertEquals(0, mDb.mTblEvent.getTemplates().size());
	}

	// Rules beneath

	@Test
	public void aTemplateFillsWhatItHoldsAndKeepsTheRest() {
		// The model holds a note, an importance and a recurrence of every 3 days, but no subject.
		ModelTask model = new ModelTask();
		model.setNote("Bring ID");
		model.setImportance(4);
		ModelRecur every3 = new ModelRecur(ModelRecur.PARENT_TYPE_TASK);
		every3.setType(ModelRecur.TYPE_DAILY);
		every3.setInterval(3);
		ActionModel.saveAsTemplate(mDb, model, every3, "Errand");
		MainActivity main = main();
		shadowOf(main).clickMenuItem(102);
		TaskEdit edit = next(main);
		// The subject is typed before the template is applied. The assertions show it survives,
		// while note, importance and recurrence come from the template.
		type(edit, R.string.label_task_subject, "Post letter");
		applyTemplate(edit, R.string.label_task_subject, "Errand");
		click(edit, R.string.menu_save);

		ModelTask t = null;
		// The loop skips template rows, so t ends as the saved task. If no such task exists, t
		// stays null and the next line throws.
		for (ModelTask m : mDb.mTblTask.getAll(false))
			if (!m.isTemplate())
				t = m;
		assertEquals("Post letter", t.getSubject());
		assertEquals("Bring ID", t.getNote());
		assertEquals(4, t.getImportance());
		assertEquals(3, t.getPattern(mDb).getInterval());
		// The saved task has its own recurrence record rather than the template's id.
		assertTrue(t.getRecurId() != only(mDb.mTblTask.getTemplates()).getRecurId());
	}

	// Helpers

	MainActivity main() {
		// Idling lets work posted during setup run before the test touches the views.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	ModelTask task(String subject) {
		ModelTask t = new ModelTask();
		t.setSubject(subject);
		// Tasks take the calendar stored as the task default.
		t.setCalendarId(mPrefs.getLong("CalendarDefaultTask"));
		mDb.mTblTask.commit(t);
		return t;
	}

	ModelEvent event(String subject) {
		ModelEvent e = new ModelEvent();
		e.setSubject(subject);
		e.moveToDate(mDay);
		e.setCalendarId(mPrefs.getLong("CalendarDefaultEvent"));
		// Returns the model that commit gives back.
		return mDb.mTblEvent.commit(e);
	}

	ModelCalendar calendar(String name) {
		for (ModelCalendar c : mDb.mTblCalendar.getSortedList())
			if (c.getName().equals(name))
				return c;
		return null;
	}

	/** Taps the selection mark of the named task or event rows of the main view. */
	static void select(MainActivity main, String... subjects) throws InterruptedException {
		loaded();	// the list loads on a thread of its own
		// Rows are collected once, before any tap.
		Vector<View> rows = rows(main);
		for (String subject : subjects)
			for (View row : rows)
				if (subject.equals(row instanceof TaskTreeItemView ? ((TaskTreeItemView) row).getModel().getSubject()
						: ((EventTreeItemView) row).getModel().getSubject())) {
					Vector<ImageButton> buttons = new Vector<ImageButton>();
					for (View v : views(row, new Vector<View>()))
						if (v instanceof ImageButton)
							buttons.add((ImageButton) v);
					// The selection mark is taken to be the last ImageButton found in the row's
					// hierarchy.
					buttons.lastElement().performClick();
				}
		ShadowLooper.idleMainLooper();
	}

	static Vector<View> rows(MainActivity main) {
		// Task rows come first, then event rows. The event test reads element 0 as an
		// EventTreeItemView, which works because the agenda shows no task rows.
		Vector<View> rows = new Vector<View>(all(main, TaskTreeItemView.class));
		rows.addAll(all(main, EventTreeItemView.class));
		return rows;
	}

	/** The batch toolbar of the view on screen: it slides in by a view animation, which Robolectric does not run, so its buttons are pressed as they stand. */
	static ModelMultiselectToolbar toolbar(MainActivity main) {
		// Returns the first toolbar with non-blank text, which only a toolbar with a selection
		// has.
		for (ModelMultiselectToolbar t : all(main, ModelMultiselectToolbar.class))
			if (text(t).trim().length() > 0)
				return t;
		throw new AssertionError("no selection");
	}

	static void press(View root, String label) {
		// Clicks the first Button whose text equals the label exactly, then idles the looper so
		// the click's effects run.
		for (View v : views(root, new Vector<View>()))
			if (v instanceof Button && ((Button) v).getText().toString().equals(label)) {
				v.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no button " + label);
	}

	static String text(View root) {
		StringBuilder all = new StringBuilder();
		for (View v : views(root, new Vector<View>()))
			if (v instanceof TextView && !(v instanceof Button))
				all.append(((TextView) v).getText());
		return all.toString();
	}

	static CategoryView category(CategorySelectorActivity picker, String name) {
		for (CategoryView v : all(picker, CategoryView.class))
			if (v.getModel().getName().equals(name))
				return v;
		throw new AssertionError("no category " + name);
	}

	static LookupView lookup(LookupSelectorActivity picker, String name) {
		// Views with no model are skipped.
		for (LookupView v : all(picker, LookupView.class))
			if (v.getModel() != null && v.getModel().getValue().equals(name))
				return v;
		throw new AssertionError("no lookup " + name);
	}
}
