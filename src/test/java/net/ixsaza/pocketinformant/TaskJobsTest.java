/*
 * Runs task features the way a user reaches them (MainActivity's options and item menus, TaskView,
 * TaskEdit and the pickers) and checks the outcome in the tables of MainDbInterface. setUp stores
 * the task view as the last opened view and only then builds MainActivity, so it opens on that
 * view. Steps shared with other job tests come from JobsSupport. The local helpers commit tasks
 * straight to the table, attach a recurrence pattern, find a date row by its caption and walk the
 * lookup picker. Dates are compared after truncateDate, so only the day counts.
 */
package net.ixsaza.pocketinformant;

import static net.ixsaza.pocketinformant.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Vector;

import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.actions.ActionTask;
import net.ixsaza.pocketinformant.controller.ControllerTaskEdit;
import net.ixsaza.pocketinformant.controller.utils.ImportanceControls;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.controls.LookupView;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.controls.ButtonScreenHeader;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.editor.LookupEdit;
import net.ixsaza.pocketinformant.editor.TaskEdit;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.viewer.TaskView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Task jobs from the screens where a user starts them, checked in the app's database. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
	final Context mCtx = RuntimeEnvironment.getApplication();
	AppPreferences mPrefs;
	MainDbInterface mDb;
	MainActivity mMain;
	long mDay;	// a week on, local midnight

	@Before
	public void setUp() {
		Host.setUp();
		mPrefs = new AppPreferences(mCtx, true);
		mPrefs.setInt("LastOpenedView", MainActivity.VIEW_TASK);
		mDb = db();
		mDay = Utils.addDays(Utils.getToday(), 7);
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// Jobs

	@Test
	public void createTaskChildTaskAndSiblingTask() {
		shadowOf(mMain).clickMenuItem(102);
		TaskEdit edit = next(mMain);
		type(edit, R.string.label_task_subject, "Write report");
		pick(edit, ImportanceControls.class, 3);
		date(edit, R.string.label_task_due).setDate(true, mDay, false);
		// mDay is local midnight, so this reminder is 9 a.m. on the due day, and saving must write
		// one row to task_alarms.
		date(edit, R.string.label_task_date_alarm).setDate(true, mDay + 9 * HOUR, true);	// a reminder
		click(edit, R.string.menu_save);
		ModelTask report = only(mDb.mTblTask.getAll(false));
		assertEquals("Write report", report.getSubject());
		assertEquals(3, report.getImportance());
		assertEquals(mDay, Utils.truncateDate(report.getDate()));
		assertEquals(1, count("task_alarms", "task_id = " + report.getId()));
		// With no calendar chosen, the task must land in the default task calendar.
		assertEquals(mPrefs.getLong("CalendarDefaultTask"), report.getCalendarId());

		itemMenu(mMain, mDb, report, R.id.Mnu_NewChildTask);
		edit = next(mMain);
		type(edit, R.string.label_task_subject, "Collect figures");
		click(edit, R.string.menu_save);
		assertEquals("Collect figures", only(mDb.mTblTask.getChildren(report.getId())).getSubject());

		// Mnu_NewTask on the report makes a sibling, not a child: there are three tasks in all
		// while the report keeps one child.
		itemMenu(mMain, mDb, report, R.id.Mnu_NewTask);
		edit = next(mMain);
		type(edit, R.string.label_task_subject, "Send report");
		click(edit, R.string.menu_save);
		assertEquals(3, mDb.mTblTask.getAll(false).size());
		assertEquals(1, mDb.mTblTask.getChildren(report.getId()).size());
	}

	@Test
	public void viewEditAndDeleteATask() {
		ModelTask t = task("Pay rent", mDay);
		TaskView view = view(t);
		assertTrue(text(view).contains("Pay rent"));
		click(view, R.string.menu_edit);
		TaskEdit edit = next(view);
		type(edit, R.string.label_task_subject, "Pay the rent");
		click(edit, R.string.menu_save);
		assertEquals("Pay the rent", mDb.mTblTask.get(t.getId()).getSubject());

		// The view is reopened from the stored row, so delete acts on the edited task.
		view = view(mDb.mTblTask.get(t.getId()));
		click(view, R.string.menu_delete);
		confirm();
		assertNull(mDb.mTblTask.get(t.getId()));
	}

	@Test
	public void completeAndReopenATask() {
		ModelTask t = task("Call mum", mDay);
		itemMenu(mMain, mDb, t, R.id.Mnu_MarkCompleted);
		// The task is reread so that the next Mnu_MarkCompleted sees it completed and reopens it;
		// the same menu item toggles both ways.
		t = mDb.mTblTask.get(t.getId());
		assertTrue(t.isCompleted());
		assertTrue(t.getDateCompleted() != 0);
		itemMenu(mMain, mDb, t, R.id.Mnu_MarkCompleted);
		assertFalse(mDb.mTblTask.get(t.getId()).isCompleted());
	}

	@Test
	public void completeARepeatingTaskRollsItForward() {
		ModelTask t = task("Water plants", mDay);
		repeat(t, ModelRecur.TYPE_DAILY, 2, 0);
		itemMenu(mMain, mDb, t, R.id.Mnu_MarkCompleted);
		Vector<ModelTask> all = mDb.mTblTask.getAll(false);
		assertEquals(2, all.size());
		ModelTask open = mDb.mTblTask.get(t.getId());
		assertFalse(open.isCompleted());
		// Worked case: due mDay, repeating every 2 days from due. Completing it moves the same row
		// to mDay + 2 and adds a completed copy as the second row.
		assertEquals(Utils.addDays(mDay, 2), Utils.truncateDate(open.getDate()));
		// The completed copy is whichever row does not have the original id.
		assertTrue(mDb.mTblTask.get(all.get(0).getId() == t.getId() ? all.get(1).getId() : all.get(0).getId()).isCompleted());

		mPrefs.setString("TaskAutoDeleteCompleted", "2");	// no completed copies
		itemMenu(mMain, mDb, open, R.id.Mnu_MarkCompleted);
		// The row count now stays at 2, with the earlier copy remaining, and the original moves on
		// again to mDay + 4.
		assertEquals(2, mDb.mTblTask.getAll(false).size());
		assertEquals(Utils.addDays(mDay, 4), Utils.truncateDate(mDb.mTblTask.get(t.getId()).getDate()));
	}

	@Test
	public void deleteAllCompletedTasks() throws InterruptedException {
		// completeTask is called directly to set up the completed tasks, one with a due date and
		// one without (0).
		ActionTask.completeTask(mMain, mDb, task("Done", mDay), true);
		ActionTask.completeTask(mMain, mDb, task("Done too", 0), true);
		task("Open", mDay);
		shadowOf(mMain).clickMenuItem(305);
		confirm();
		// Threads are matched by a class name beginning ActionTask$, so any thread class nested in
		// ActionTask is awaited.
		for (Thread t : Thread.getAllStackTraces().keySet())	// the deletion's thread, to its end
			if (t.getClass().getName().startsWith(ActionTask.class.getName() + "$"))
				t.join();
		assertEquals("Open", only(mDb.mTblTask.getAll(false)).getSubject());
	}

	@Test
	public void quickAdjustAndStarFromTheView() {
		ModelTask t = task("Renew passport", mDay);
		TaskView view = view(t);
		rowButton(view, mCtx.getString(R.string.label_task_due), 1);	// due a day later
		assertEquals(Utils.addDays(mDay, 1), Utils.truncateDate(mDb.mTblTask.get(t.getId()).getDateEnd()));
		// The first IconButton in the header toggles the star, and the item menu then toggles it
		// back off.
		first(find(view, ButtonScreenHeader.class), IconButton.class).performClick();	// star
		assertTrue(mDb.mTblTask.get(t.getId()).getStarred());
		itemMenu(mMain, mDb, mDb.mTblTask.get(t.getId()), R.id.Mnu_SetStarred);
		assertFalse(mDb.mTblTask.get(t.getId()).getStarred());
	}

	@Test
	public void setImportanceAndActionFromTheItemMenu() {
		ModelTask t = task("Book flights", mDay);
		itemMenu(mMain, mDb, t, R.id.Mnu_SetImportance);
		choose(4);
		itemMenu(mMain, mDb, t, R.id.Mnu_SetAction);
		choose(1);
		t = mDb.mTblTask.get(t.getId());
		// The numbers passed to choose are read back unchanged: 4 as the importance and 1 as the
		// GTD status.
		assertEquals(4, t.getImportance());
		assertEquals(1, t.getGtdStatus());
	}

	@Test
	public void setParentProjectAndContext() {
		ModelTask parent = task("Move house", mDay);
		ModelTask t = task("Pack books", mDay);
		itemMenu(mMain, mDb, t, R.id.Mnu_SetParent);
		TaskParentSelectorActivity parents = next(mMain);
		// Clicking the row of the intended parent selects it; the picker is then closed with
		// back() before the parent id is checked.
		for (TaskTreeItemView row : JobsSupport.<TaskTreeItemView>all(parents, TaskTreeItemView.class))
			if (row.getModel().getId() == parent.getId())
				row.onClick(row);
		back(mMain, parents);
		assertEquals(parent.getId(), mDb.mTblTask.get(t.getId()).getParentId());

		assertEquals("Boxes", setLookup(t, R.id.Mnu_SetProject, "Boxes").getValue());
		// Projects and contexts share the lookup table; the project is looked up with kind 2 and
		// the context below with kind 1.
		assertEquals(mDb.mTblTask.get(t.getId()).getProjectID(), mDb.mTblLookup.getLookupByValue("Boxes", 2).getId());
		setLookup(t, R.id.Mnu_SetContext, "Home");
		assertEquals(mDb.mTblTask.get(t.getId()).getContextID(), mDb.mTblLookup.getLookupByValue("Home", 1).getId());
	}

	@Test
	public void chooseTheSortOrder() {
		task("b", 0);
		task("c", 0);
		task("a", 0);
		mPrefs.setString("TaskSortOrder_1", "");
		TaskSortOrderActivity order = Robolectric.buildActivity(TaskSortOrderActivity.class).setup().get();
		first(order.getWindow().getDecorView(), ImageButton.class).performClick();
		choose(0);	// subject
		click(order, R.string.menu_save);
		Vector<ModelTask> all = mDb.mTblTask.getAll(false);
		// sortList applies the saved order, so subjects added as b, c, a come back as a, b, c.
		mDb.mTblTask.sortList(all, false);
		assertEquals("a", all.get(0).getSubject());
		assertEquals("c", all.get(2).getSubject());
	}

	@Test
	public void copyMoveAndClearTheDateOfATask() {
		ModelTask t = task("Dentist", mDay);
		TaskView view = view(t);
		shadowOf(view).clickMenuItem(405);
		TaskEdit copy = next(view);
		type(copy, R.string.label_task_subject, "Dentist again");
		// Saving the copy adds a row and leaves the original alone, giving two tasks.
		click(copy, R.string.menu_save);
		assertEquals(2, mDb.mTblTask.getAll(false).size());

		// With single-tap on, the test expects picking a day to move the task on its own, with no
		// further button.
		mPrefs.setBoolean("CommonDateSelectorSingleTap", true);
		itemMenu(mMain, mDb, t, R.id.Mnu_MoveToDate);
		((MonthGridDatePickerDialog) ShadowDialog.getLatestDialog()).daySelected(null, Utils.addDays(mDay, 3), true);
		assertEquals(Utils.addDays(mDay, 3), Utils.truncateDate(mDb.mTblTask.get(t.getId()).getDate()));
		itemMenu(mMain, mDb, mDb.mTblTask.get(t.getId()), R.id.Mnu_ClearDate);
		// A cleared date reads back as 0, the same value task() takes for no due date.
		assertEquals(0, mDb.mTblTask.get(t.getId()).getDate());
	}

	// Rules beneath

	@Test
	public void theRecurrenceLogicPicksTheBaseOfTheNextDate() {
		ModelTask fromDue = task("From due", mDay), fromCompletion = task("From completion", mDay);
		repeat(fromDue, ModelRecur.TYPE_DAILY, 5, 0);
		repeat(fromCompletion, ModelRecur.TYPE_DAILY, 5, 1);
		// Both tasks are due on mDay and repeat every 5 days. From due gives mDay + 5; from
		// completion gives today + 5, the day they are completed.
		ActionTask.completeTask(mMain, mDb, fromDue, true);
		ActionTask.completeTask(mMain, mDb, fromCompletion, true);
		assertEquals(Utils.addDays(mDay, 5), Utils.truncateDate(mDb.mTblTask.get(fromDue.getId()).getDate()));
		assertEquals(Utils.addDays(Utils.getToday(), 5), Utils.truncateDate(mDb.mTblTask.get(fromCompletion.getId()).getDate()));
	}

	@Test
	public void completionRollsForwardUntilThePatternEnds() {
		ModelTask t = task("Weekly report", mDay);
		repeat(t, ModelRecur.TYPE_WEEKLY, 1, 0);
		ModelRecur r = t.getPattern(mDb);
		// The pattern ends at mDay + 10, so one weekly step to mDay + 7 fits and the next, mDay +
		// 14, does not.
		r.setPatternDateEnd(Utils.addDays(mDay, 10));
		mDb.mTblRecur.commit(r);
		ActionTask.completeTask(mMain, mDb, mDb.mTblTask.get(t.getId()), true);
		ModelTask open = mDb.mTblTask.get(t.getId());
		assertEquals(Utils.addDays(mDay, 7), Utils.truncateDate(open.getDate()));
		assertFalse(open.isCompleted());
		ActionTask.completeTask(mMain, mDb, open, true);	// no later week within the pattern
		assertTrue(mDb.mTblTask.get(t.getId()).isCompleted());
		assertEquals(2, mDb.mTblTask.getAll(false).size());	// the task and the copy of its first completion

		mPrefs.setString("TaskAutoDeleteCompleted", "2");
		ModelTask once = task("Once", mDay);
		// With completed copies off, a task that does not repeat is deleted outright when
		// completed.
		ActionTask.completeTask(mMain, mDb, once, true);
		assertNull(mDb.mTblTask.get(once.getId()));
	}

	// Helpers

	ModelTask task(String subject, long due) {
		ModelTask t = new ModelTask();
		t.setSubject(subject);
		t.setDateEnd(due);
		t.setCalendarId(mPrefs.getLong("CalendarDefaultTask"));
		mDb.mTblTask.commit(t);
		return t;
	}

	/** Makes the task repeat (recurrence logic: 0 from due, 1 from completion, 2 from start). */
	void repeat(ModelTask t, int type, int interval, int logic) {
		ModelRecur r = new ModelRecur(ModelRecur.PARENT_TYPE_TASK);
		r.setType(type);
		r.setInterval(interval);
		r.setPatternDateStart(t.getDate());
		// The pattern and the task each need the other's id. The pattern is committed to get its
		// id, the task is committed with that id, and the pattern is committed again with the task
		// as parent.
		mDb.mTblRecur.commit(r);
		t.setRecurId(null, r.getId());
		t.setRecurDetails(logic);
		mDb.mTblTask.commit(t);
		r.setParent(t);
		mDb.mTblRecur.commit(r);
	}

	/**
	 * Finds the date-time row whose first TextView shows the given caption, so tests can address
	 * rows by label; if nothing matches, the test fails.
	 */
	static ControllerTaskEdit.DateTimeControls date(TaskEdit edit, int label) {
		for (ControllerTaskEdit.DateTimeControls d : all(edit, ControllerTaskEdit.DateTimeControls.class))
			if (first(d, TextView.class).getText().toString().equals(edit.getString(label)))
				return d;
		throw new AssertionError("no date " + edit.getString(label));
	}

	TaskView view(ModelTask t) {
		ActionModel.openItem(mMain, mDb, t);
		return next(mMain);
	}

	/** Picks a new project or context for the task from its item menu, creating it in the picker. */
	net.ixsaza.pocketinformant.model.ModelLookup setLookup(ModelTask t, int menu, String name) {
		itemMenu(mMain, mDb, t, menu);
		LookupSelectorActivity picker = next(mMain);
		click(picker, R.string.menu_new);
		LookupEdit edit = next(picker);
		find(edit, EditText.class).setText(name);
		click(edit, R.string.menu_save);
		// back() returns from the editor to the picker, whose rows are then searched for the new
		// value, and that row's control is clicked to choose it.
		back(picker, edit);
		for (LookupView row : JobsSupport.<LookupView>all(picker, LookupView.class))
			if (row.getModel() != null && name.equals(row.getModel().getValue()))
				row.getControl().performClick();
		back(mMain, picker);
		return mDb.mTblLookup.getLookupByValue(name);
	}
}
