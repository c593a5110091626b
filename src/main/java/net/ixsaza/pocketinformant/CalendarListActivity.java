/*
 * Lists calendars in a tree with two groups: the app's own calendars, sorted from the database,
 * and the Android calendars, which get a group only when at least one exists. Each row shows a
 * color swatch, the name, hidden or read-only details and icons for the default event and task
 * calendars. Tapping a row opens the calendar editor, and a long press opens a context menu to
 * edit, delete, show or hide, set defaults or reset the color. fillData rebuilds the whole tree
 * after every menu action, after any editor returns, and when a calendar-table update broadcast
 * arrives. That receiver is registered in onCreate and unregistered in onDestroy.
 */
package net.ixsaza.pocketinformant;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controls.ColorPicker;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.TouchDismissableActivity;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.drawable.ModelIconsDrawable;
import net.ixsaza.pocketinformant.controls.drawable.SimpleBackgroundDrawable;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableCalendarAndroid;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class CalendarListActivity extends TouchDismissableActivity implements View.OnClickListener, View.OnCreateContextMenuListener
{
	/**
	 * Rebuilt from scratch by fillData; every calendar row stores its ModelCalendar as the item
	 * cookie.
	 */
	TreeViewGroup mTree;
	MainDbInterface mDb;
	AppPreferences mPrefs;

  @Override
  	public void onCreate(Bundle savedInstanceState)
  	{
  		super.onCreate(savedInstanceState);
      // The title bar is dropped only on non-tablet hardware; requestWindowFeature has to run
      // before setContentView below.
      if ( !Utils.isTabletHardware() )
  		{
        requestWindowFeature(Window.FEATURE_NO_TITLE);
      }

  		mDb = new MainDbInterface(this);
  		mPrefs = new AppPreferences(this, false);
  		if (savedInstanceState == null) {
  			getIntent().getExtras();
  		}
  		setTitle(R.string.title_calendar_list);

	   // The New button opens the editor for a fresh, unsaved ModelCalendar.
	   Button buttonNew = FloatingButtonsLayout.initButton(this, R.string.menu_new_calendar, android.R.drawable.ic_menu_add, new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   openItem(new ModelCalendar());
		   }
	   });

	   mTree = new TreeViewGroup(this);
	   mTree.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      mTree.setBackgroundDrawable(new SimpleBackgroundDrawable(this, R.drawable.main_view_background));

	   FloatingButtonsLayout parent = new FloatingButtonsLayout(this, mTree, new Button[] {
			   buttonNew
	   });
	   setContentView(parent);

	   mTree.setPadding(0,0,0,0);

	   fillData();

	   // Paired with the unregisterReceiver in onDestroy; both must stay in step or the receiver
	   // outlives the activity.
	   registerReceiver(mDataUpdateReceiver, new IntentFilter("net.ixsaza.pocketinformant.updated"));
  	}

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    unregisterReceiver(mDataUpdateReceiver);
  }

  @Override
  	protected void onSaveInstanceState(Bundle outState)
  	{
  		super.onSaveInstanceState(outState);
  	}
  	
  	/**
  	 * Clears the tree and refills it: group 1 is always added, even when empty, and group 2 only
  	 * when Android calendars exist. commit is called once, after every group is filled.
  	 */
  	private void fillData()
  	{
	   mTree.reset();
	  TreeViewGroup.ItemGroup group = mTree.addGroup(1L, "1");

	  group.setDefaultHeader(this, R.string.label_pi_calendars, 1);
	  Vector<ModelCalendar> calendars = mDb.mTblCalendar.getSortedList();
	  addCalendars(group, calendars);

      {
        calendars = TableCalendarAndroid.getCalendars(this);
        if (calendars.size() != 0)
        {
			   group = mTree.addGroup(2L, "2");
			   group.setDefaultHeader(this, R.string.label_android_calendars, 1);
          addCalendars(group, calendars);
        }
      }

	   mTree.commit();
  	}

  /**
   * Appends one tree item per calendar to the group, in the vector's order, and wires every row to
   * this activity's click and context-menu handlers.
   */
  private void addCalendars(TreeViewGroup.ItemGroup  group, Vector<ModelCalendar> calendars)
	{
		TreeViewGroup.TreeItem item;
		// One buffer is shared across the loop and emptied with setLength(0) for each calendar.
		StringBuffer details = new StringBuffer();
		for(ModelCalendar calendar : calendars) {
 			// ORing in 0xFF000000 forces the alpha to full opacity, so a stored color of 0x336699
 			// is drawn as 0xFF336699.
 			ColorPicker.ColorPickerDrawable icon = new ColorPicker.ColorPickerDrawable(0xFF000000|Utils.strToInt(calendar.getColor()));
			Paint paint = new Paint();
			// The swatch height comes from the scaled default text size: a scaled size of 24 gives
			// 24 / 1.5 * 4 = 64, and the swatch is then 96 x 64.
			int size = (int)(Utils.scale(paint.getTextSize()) / 1.5f * 4);
			icon.setSize((int)(size * 1.5), size);
           item = new TreeViewGroup.TreeItem(this);
           item.getDefaultView().setIcon(icon);

			item.getDefaultView().setLabel(calendar.getName());
			details.setLength(0);
			// Details read "hidden", "read only" or both joined by ", ". Read-only applies only to
			// Android calendars that are not marked editable.
			if (!calendar.getVisible())
				details.append(getString(R.string.label_hidden));
			if (calendar.isAndroid() && !AppPreferences.getCalendarEditable(calendar.getId())) {
				if (details.length() != 0)
					details.append(", ");
				details.append(getString(R.string.label_read_only));
			}
			if (details.length() != 0)
				item.getDefaultView().setDetails(details.toString());

			// One calendar can be the default for both events and tasks and then gets both icons.
			// Otherwise it gets the icon for its one role, or no accessory at all.
			if (calendar.getId() == mPrefs.getLong("CalendarDefaultEvent") &&
				  calendar.getId() == mPrefs.getLong("CalendarDefaultTask")) {
				Vector<Drawable> icons = new Vector<Drawable>();
				icons.add(getResources().getDrawable(R.drawable.event_small));
				icons.add(getResources().getDrawable(R.drawable.task_small));
				item.getDefaultView().setAccessoryView(new ModelIconsDrawable(icons, 2));
			} else if (calendar.getId() == mPrefs.getLong("CalendarDefaultEvent")) {
				item.getDefaultView().setAccessoryView(getResources().getDrawable(R.drawable.event_small));
			} else if (calendar.getId() == mPrefs.getLong("CalendarDefaultTask")) {
				item.getDefaultView().setAccessoryView(getResources().getDrawable(R.drawable.task_small));
			}

				// onClick and onCreateContextMenu recover the calendar from this cookie.
				item.setCookie(calendar);

			group.getItems().add(item);

			item.getDefaultView().setOnClickListener(this);
			item.getDefaultView().setOnCreateContextMenuListener(this);
		}
	}

@Override
   public void onClick(View v) {
	  // Acts only on tree item views whose cookie is a calendar; any other view is ignored.
	  if (v instanceof TreeViewGroup.DefaultTreeItemView) {
		  TreeViewGroup.TreeItem item = ((TreeViewGroup.DefaultTreeItemView) v).getTreeItem();
		  if (item.getCookie() instanceof ModelCalendar) {
			  openItem((ModelCalendar) item.getCookie());
		  }
	  }
   }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		if (v instanceof TreeViewGroup.DefaultTreeItemView) {
			TreeViewGroup.TreeItem item = ((TreeViewGroup.DefaultTreeItemView) v).getTreeItem();
			if (item.getCookie() instanceof ModelCalendar) {
				final ModelCalendar model = (ModelCalendar) item.getCookie();
				menu.setHeaderTitle(model.getName());
				// One listener serves every item of this menu and dispatches on the ids added
				// below.
				final MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
   				   @Override
					public boolean onMenuItemClick(MenuItem item)
   				   {
   				   	switch (item.getItemId())
   				   	{
   				   		case 4: 
   				   			openItem(model);
   				   			return true;
   				   		case 5:
   				   			deleteItem(model);
  				   			return true;
						   // Making a calendar the default event calendar also forces it visible,
						   // because a visible default cannot be hidden later.
						   case 1101:
							   mPrefs.setLong("CalendarDefaultEvent", model.getId());
							   mDb.mTblCalendar.showHide(model, true);
 				   			fillData();
 				   			return true;
 				   		// Hiding is refused with a dialog while the calendar is visible and is the
 				   		// default for events or tasks. Showing a hidden calendar is always
 				   		// allowed.
 				   		case 1103:
								if (model.getVisible() &&
										(model.getId() == mPrefs.getLong("CalendarDefaultEvent") ||
										model.getId() == mPrefs.getLong("CalendarDefaultTask"))) {
									AlertDialog.Builder alert = new AlertDialog.Builder(CalendarListActivity.this);
				         		  	alert.setMessage(R.string.dialog_cannot_hide_default_calendar);
				         			alert.setPositiveButton(R.string.button_ok, null);
				         			alert.show();
								} else {
									mDb.mTblCalendar.showHide(model, !model.getVisible());
 				   				fillData();
								}
   				   			return true;
						   case 1102:
							   mPrefs.setLong("CalendarDefaultTask", model.getId());
							   mDb.mTblCalendar.showHide(model, true);
							   fillData();
							   return true;
						   // Writes the default color back as the calendar's color and refreshes
						   // the cached calendars before the tree is redrawn.
						   case 1104:
							   AppPreferences.setCalendarColor(CalendarListActivity.this, model.getId(), AppPreferences.getCalendarDefaultColor(model.getId()));
							   mPrefs.updateCachedCalendars();
							   fillData();
							   return true;
   				   	}
   				   	return false;
   				   }
   				};

				menu.add(Menu.NONE, 4, 0, R.string.menu_edit).setOnMenuItemClickListener(listener);
				menu.add(Menu.NONE, 5, 0, R.string.menu_delete).setOnMenuItemClickListener(listener);
				// The label follows the current visibility: a visible calendar offers Hide and a
				// hidden one offers Show.
				menu.add(Menu.NONE, 1103, 0, model.getVisible() ? R.string.menu_hide : R.string.menu_show).setOnMenuItemClickListener(listener);
				// Offered only if the calendar is not already the default event calendar and is
				// either the app's own or an editable Android calendar.
				if (model.getId() != mPrefs.getLong("CalendarDefaultEvent") &&
						(!model.isAndroid() || AppPreferences.getCalendarEditable(model.getId())))
					menu.add(Menu.NONE, 1101, 0, R.string.menu_set_default_event).setOnMenuItemClickListener(listener);
				// Only the app's own calendars can become the default task calendar.
				if (!model.isAndroid() && model.getId() != mPrefs.getLong("CalendarDefaultTask"))
					menu.add(Menu.NONE, 1102, 0, R.string.menu_set_default_task).setOnMenuItemClickListener(listener);
				// Reset is offered only for Android calendars whose color differs from their
				// default.
				if (model.isAndroid() && AppPreferences.getCalendarColor(model.getId()) != AppPreferences.getCalendarDefaultColor(model.getId()))
					menu.add(Menu.NONE, 1104, 0, R.string.menu_reset_color).setOnMenuItemClickListener(listener);

			}
		}
	}

	private void openItem(ModelCalendar model)
	{
		Intent i = new Intent(this, net.ixsaza.pocketinformant.editor.CalendarEdit.class);
		i.putExtra("rowId", model.getId());
		// onActivityResult rebuilds the list whatever the request code or result.
		startActivityForResult(i, 2500);
	}

	private void deleteItem(ModelCalendar model)
	{
		// Deletion is delegated entirely to ActionModel; this method does not refresh the tree
		// itself.
		ActionModel.deleteItem(this, mDb, model);
	}

	BroadcastReceiver mDataUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only updates to the calendar table trigger a rebuild. The rebuild goes through
			// runOnUiThread because it changes views.
			if (intent.getStringExtra("table").equals("TableCalendar")) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						fillData();
					}
				});
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Rebuilds unconditionally, so edits or cancellations in the editor are reflected in the
		// list either way.
		fillData();
	}

}
