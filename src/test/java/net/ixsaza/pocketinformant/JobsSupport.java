package net.ixsaza.pocketinformant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.Vector;

import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the event, task and organising job tests share: opening screens as the app does, finding and working their views, reading the database. */
public final class JobsSupport {
	static final long HOUR = 3600000L, DAY = 24 * HOUR;

	private JobsSupport() {}

	static MainDbInterface db() {
		return new MainDbInterface(RuntimeEnvironment.getApplication());
	}

	/** Runs the main thread until the views' background loads are in and shown. */
	public static void loaded() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(DataLoader.class.getName()))
				t.join();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the screen that the activity has just started, with the intent it sent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) {
		Intent i = shadowOf(from).getNextStartedActivity();
		try {
			T a = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
			ShadowLooper.idleMainLooper();
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Vector<View> views(View root, Vector<View> out) {
		out.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				views(((ViewGroup) root).getChildAt(i), out);
		}
		return out;
	}

	static Vector<View> views(Activity a) {
		return views(a.getWindow().getDecorView(), new Vector<View>());
	}

	static <T> Vector<T> all(Activity a, Class<T> cls) {
		Vector<T> found = new Vector<T>();
		for (View v : views(a))
			if (cls.isInstance(v))
				found.add(cls.cast(v));
		return found;
	}

	static <T> T find(Activity a, Class<T> cls) {
		return first(a.getWindow().getDecorView(), cls);
	}

	static <T> T first(View root, Class<T> cls) {
		for (View v : views(root, new Vector<View>())) {
			if (cls.isInstance(v))
				return cls.cast(v);
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/** The texts a screen shows, one a line. */
	static String text(Activity a) {
		StringBuilder all = new StringBuilder();
		for (View v : views(a)) {
			if (v instanceof TextView && v.isShown())
				all.append(((TextView) v).getText()).append('\n');
		}
		return all.toString();
	}

	/** The shown field whose hint is the given string, or null. */
	static EditText field(Activity a, int hint) {
		String wanted = a.getString(hint);
		for (View v : views(a)) {
			if (v instanceof EditText && v.isShown() && ((EditText) v).getHint() != null && wanted.equals(((EditText) v).getHint().toString()))
				return (EditText) v;
		}
		return null;
	}

	static void type(Activity a, int hint, String text) {
		field(a, hint).setText(text);
	}

	/** Ticks or unticks the index-th entry of the multiple-choice dialog on screen. */
	static void tick(int index) {
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
	}

	static void click(Activity a, int label) {
		click(a, a.getString(label));
	}

	/** Clicks the first shown button whose text holds the label. */
	static void click(Activity a, String label) {
		for (View v : views(a)) {
			if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().contains(label)) {
				v.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** Opens the picker list of the chooser (a ButtonComboBox of that class) and taps its index-th entry. */
	static void pick(Activity a, Class<? extends ButtonComboBox> chooser, int index) {
		find(a, chooser).getControl().performClick();
		choose(index);
	}

	/** Taps the index-th entry of the list dialog on screen. */
	static void choose(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	/** Confirms the dialog on screen. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the index-th small button beside the detail row whose text starts with the label. */
	static void rowButton(Activity a, String label, int index) {
		for (View v : views(a)) {
			if (v instanceof Button && ((Button) v).getText().toString().startsWith(label)) {
				Vector<View> buttons = new Vector<View>();
				for (View b : views(((View) v.getParent()), new Vector<View>()))
					if (b instanceof ImageButton)
						buttons.add(b);
				buttons.get(index).performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** Hands the result the picker set back to the screen that started it, as the platform does. */
	static void back(Activity from, Activity picker) {
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses an item in a list: the app's item menu, and taps the entry with that id. */
	static void itemMenu(Activity a, MainDbInterface db, BaseModel model, int id) {
		RoboMenu menu = new RoboMenu(a);
		ActionMenu.createContextMenu(a, contextMenu(menu), db, model);
		tap(menu, id);
	}

	/** Long-presses a row of the screen: its menu, and taps the entry with that id. */
	static void longPress(Activity a, View row, int id) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateContextMenu(contextMenu(menu), row, null);
		tap(menu, id);
	}

	static ContextMenu contextMenu(final RoboMenu menu) {
		return (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
	}

	static void tap(RoboMenu menu, int id) {
		((RoboMenuItem) menu.findItem(id)).click();
		ShadowLooper.idleMainLooper();
	}

	/** The shown row of a list whose text starts with the label. */
	static View row(Activity a, Class<? extends View> cls, String label) {
		for (View v : views(a))
			if (cls.isInstance(v) && v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().startsWith(label))
				return v;
		throw new AssertionError("no row " + label);
	}

	/** Taps the entry of the list dialog on screen that reads the string. */
	static void choose(Activity a, int label) {
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(a.getString(label))) {
				choose(i);
				return;
			}
		throw new AssertionError("no entry " + a.getString(label));
	}

	/** Picks the named template with the template button beside the subject field of an editor. */
	static void applyTemplate(Activity edit, int subjectHint, String name) {
		Vector<View> row = views((View) field(edit, subjectHint).getParent(), new Vector<View>());
		row.lastElement().performClick();	// the trigger sits right of the field
		Activity select = next(edit);
		row(select, TreeViewGroup.DefaultTreeItemView.class, name).performClick();
		back(edit, select);
	}

	static int count(String path, String selection, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/" + path), null, selection, args, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static <T> T only(Vector<T> list) {
		assertEquals(list.toString(), 1, list.size());
		return list.get(0);
	}
}
