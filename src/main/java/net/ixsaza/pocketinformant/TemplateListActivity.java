/*
 * Shows the saved event or task templates (rows whose template_name is non-empty) as a tree list
 * and lets the user edit, delete or mark one as default, or, in select mode, return a chosen
 * template's id to the caller. onCreate reads the template type and mode from saved state or the
 * launching intent, builds the tree inside a floating-button layout, calls fillData and registers
 * a receiver that rebuilds the list whenever an update broadcast names the event or task table.
 * fillData turns the maps from getWithCurrentFilter into tree items whose cookie is the record id.
 * Clicks and context-menu actions reload the model by that id through getModel.
 */
package net.ixsaza.pocketinformant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.TouchDismissableActivity;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.drawable.SimpleBackgroundDrawable;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.editor.EventEdit;
import net.ixsaza.pocketinformant.editor.TaskEdit;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class TemplateListActivity extends TouchDismissableActivity implements View.OnClickListener, View.OnCreateContextMenuListener {
	public final static int TEMPLATE_TYPE_EVENT = 1;
	public final static int TEMPLATE_TYPE_TASK = 2;
	/**
	 * MODE_CONFIGURE opens a clicked template for editing; MODE_SELECT returns its id with
	 * RESULT_OK and adds a Cancel button.
	 */
	public final static int MODE_CONFIGURE = 1;
	public final static int MODE_SELECT = 2;
	
	int mType;
	int mMode;
	TreeViewGroup mTree;
	/**
	 * Rows from the last query, each a map with keys id, icon (a drawable resource id held as a
	 * string) and name, sorted by name.
	 */
	Vector<HashMap<String,String>> mItems;
	MainDbInterface mDb;
	AppPreferences mPrefs;
	
	/**
	 * Rebuilds the list on the UI thread only when the broadcast's table extra is TableEvent or
	 * TableTask; updates to other tables are ignored.
	 */
	BroadcastReceiver mDataUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent i) {
			String table = i.getStringExtra("table");
			if(table.equals("TableEvent") || table.equals("TableTask")) {
				runOnUiThread(new Runnable() {
					public void run() {
						fillData();
					}
				});
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDb = new MainDbInterface(this);
		mPrefs = new AppPreferences(this, false);
		
		// Saved state wins over intent extras. If neither exists, mType and mMode stay 0, so the
		// title falls to the task string, New creates a task, and neither mode branch in onClick
		// runs.
		if(savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		if(savedInstanceState != null) {
			mType = savedInstanceState.getInt("templateType");
			mMode = savedInstanceState.getInt("mode");
		}
		
		setTitle(getString(mType == TEMPLATE_TYPE_EVENT ? R.string.title_template_list_event : R.string.title_template_list_task));
		
		Button buttonNew = FloatingButtonsLayout.initButton(this, R.string.menu_new_template,
					android.R.drawable.ic_menu_add,
			new View.OnClickListener() {
				public void onClick(View v) {
					if(mType == TEMPLATE_TYPE_EVENT) {
						openItem(new ModelEvent());
					}
					else {
						openItem(new ModelTask());
					}
				}
			});
		
		Button buttonCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel,
					 android.R.drawable.ic_menu_revert,
			new View.OnClickListener() {
				public void onClick(View v) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			});
		

		mTree = new TreeViewGroup(this);
		mTree.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mTree.setBackgroundDrawable(new SimpleBackgroundDrawable(this, R.drawable.main_view_background));

		// Only select mode gets a Cancel button, which finishes with RESULT_CANCELED.
		if(mMode == MODE_SELECT) {
			setContentView(new FloatingButtonsLayout(this, mTree, new Button[] { buttonNew, buttonCancel }));
		}
		else {
			setContentView(new FloatingButtonsLayout(this, mTree, new Button[] { buttonNew }));
		}

		mTree.setPadding(0,0,0,0);

		// The first fill runs before the receiver is registered; later database changes reach the
		// list through the broadcast.
		fillData();

		registerReceiver(mDataUpdateReceiver, new IntentFilter("net.ixsaza.pocketinformant.updated"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration at the end of onCreate.
		unregisterReceiver(mDataUpdateReceiver);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys onCreate reads, so type and mode survive recreation.
		outState.putInt("templateType", mType);
		outState.putInt("mode", mMode);
	}
	
	/**
	 * Queries only rows with a non-empty template_name, since ifnull turns NULL into an empty
	 * string whose length 0 fails the filter. It picks the default or normal icon by comparing
	 * each id with the stored default preference, closes the cursor, then sorts case-insensitively
	 * by name.
	 */
	private Vector<HashMap<String,String>> getWithCurrentFilter() {
		Cursor c;
		if(mType == TEMPLATE_TYPE_EVENT) {
			c = mDb.mTblEvent.getList(new String[] { "event_id", "template_name" }, 
					"length(ifnull(template_name, \"\")) > 0", null, false);
		}
		else {
			c = mDb.mTblTask.getList(new String[] { "task_id", "template_name" }, 
					"length(ifnull(template_name, \"\")) > 0", null, false);
		}
		
		Vector<HashMap<String,String>> result = new Vector<HashMap<String,String>>();
		
		int iId = c.getColumnIndexOrThrow(mType == TEMPLATE_TYPE_EVENT ? "event_id" : "task_id");
		if(mType == TEMPLATE_TYPE_EVENT) {
		}
		int iName = c.getColumnIndexOrThrow("template_name");

		if(c.moveToFirst()) {
			do {
				long id = c.getLong(iId);
				
				String name = c.getString(iName);
				int icon;
				
				if(mType == TEMPLATE_TYPE_EVENT) {
					// Example: if TemplateDefaultEvent holds 7, the row with event_id 7 gets
					// event_default and every other row gets event.
					long defaultId = mPrefs.getLong("TemplateDefaultEvent");
					if(defaultId == id) icon = R.drawable.event_default;
					else {
						icon = R.drawable.event;
					}
				}
				else {
					long defaultId = mPrefs.getLong("TemplateDefaultTask");
					if(defaultId == id) icon = R.drawable.task_default;
					else {
						icon = R.drawable.task;
					}
				}
				
				HashMap<String,String> o = new HashMap<String,String>();
				// Values are stored as strings; fillData converts id and icon back with
				// Utils.strToLong and Utils.strToInt.
				o.put("id", ""+id);
				o.put("icon", ""+icon);
				o.put("name", name);
				
				result.add(o);
			} while(c.moveToNext());
		}
		
		c.close();
		
		Utils.insertionSort(result, new Comparator<HashMap<String,String>>() {
			public int compare(HashMap<String,String> o1, HashMap<String,String> o2) {
				return o1.get("name").compareToIgnoreCase(o2.get("name"));
			}
		});
		
		return result;
	}
	
	/**
	 * Clears the tree, then adds one item per template to the default group, with this activity as
	 * click and context-menu listener. It shows a "no templates" footer only when the list is
	 * empty and commits the tree last, so reset comes before any item is added and commit after
	 * all of them.
	 */
	private void fillData() {		
		mItems = getWithCurrentFilter();

		mTree.reset();
		
		TreeViewGroup.ItemGroup root = mTree.getGroup(TreeViewGroup.ItemGroup.ID_DEFAULT);
		
		Iterator<HashMap<String,String>> e = mItems.iterator();
		while(e.hasNext()) {
			HashMap<String,String> o =e.next();
			TreeViewGroup.TreeItem item = new TreeViewGroup.TreeItem(this);
			item.getDefaultView().setIcon(Utils.strToInt(o.get("icon")));
			item.getDefaultView().setLabel(o.get("name"));
			// The cookie carries the record id as a Long; onClick and onCreateContextMenu cast it
			// back and reload the model through getModel.
			item.setCookie(Utils.strToLong(o.get("id")));
			root.getItems().add(item);

			item.getDefaultView().setOnClickListener(this);
			item.getDefaultView().setOnCreateContextMenuListener(this);
		}
		
		if(mItems.size() == 0) {
			TextView v = new TextView(this);
			v.setText(R.string.label_no_templates_exist);
			v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			v.setPadding(0, Utils.scale(10), 0, Utils.scale(10));
			v.setTextColor(0xff666666);
			v.setBackgroundColor(Color.TRANSPARENT);
			v.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			mTree.setFooterView(v);
		}
		else {
			// Removes a footer left over from an earlier empty fill.
			mTree.setFooterView(null);
		}
		
		mTree.commit();
	}
	
	/**
	 * Events are fetched with a second argument of 0 and tasks by id alone; both callers check the
	 * result for null before using it.
	 */
	BaseModel getModel(long id) {
		return mType == TEMPLATE_TYPE_EVENT ? mDb.mTblEvent.get(id, 0) : mDb.mTblTask.get(id);
	}

	@Override
	public void onClick(View v) {
		if(v instanceof TreeViewGroup.DefaultTreeItemView) {
			TreeViewGroup.TreeItem item = ((TreeViewGroup.DefaultTreeItemView)v).getTreeItem();
			final long id = (Long) item.getCookie();
			
			final BaseModel model = getModel(id);
			
			// If no model comes back, the click does nothing.
			if(model != null) {
				if(mMode == MODE_CONFIGURE) {
					openItem(model);
				}
				else if(mMode == MODE_SELECT) {
					// The caller receives the template's id under the key templateId.
					Intent i = new Intent();
					i.putExtra("templateId", model.getId());
					setResult(RESULT_OK, i);
					finish();
				}
			}
		}
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(v instanceof TreeViewGroup.DefaultTreeItemView) {
			TreeViewGroup.TreeItem item = ((TreeViewGroup.DefaultTreeItemView)v).getTreeItem();
			final long id = (Long) item.getCookie();

			final BaseModel model = getModel(id);
			
			if(model != null) {
				// The header name and the default flag come from the reloaded model rather than
				// the list map. The flag is copied to a final variable so the listener can use it.
				String name = "";
				boolean isDefault = false;

				if(model instanceof ModelEvent) {
					name = ((ModelEvent)model).getTemplateName();
					isDefault = (model.getId() == mPrefs.getLong("TemplateDefaultEvent"));
				}
				else if(model instanceof ModelTask) {
					name = ((ModelTask)model).getTemplateName();
					isDefault = (model.getId() == mPrefs.getLong("TemplateDefaultTask"));
				}

				final boolean finalIsDefault = isDefault;

				menu.setHeaderTitle(name);
				MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
				        public boolean onMenuItemClick(MenuItem item) {
				        	switch (item.getItemId()) {
					            case 504:
					            	openItem(model);
					                return true;
					            case 505:
					            	deleteItem(model);
					                return true;
					            case 506:
					            	// Toggles the default. For example, a model with id 12 that is
					            	// not the default stores 12, while choosing this on the
					            	// current default stores 0. fillData then redraws the icons.
					            	if(model instanceof ModelEvent) {
					            		mPrefs.setLong("TemplateDefaultEvent",
					            			!finalIsDefault ? model.getId() : 0);
					            	}
					            	else if(model instanceof ModelTask) {
					            		mPrefs.setLong("TemplateDefaultTask",
					            				!finalIsDefault ? model.getId() : 0);
					            	}
					            	fillData();
					            	return true;
					        }
					        return false;
					    }
					};
					
				// Item ids 504 to 506 are matched in the listener's switch; any other id makes it
				// return false.
				menu.add(0, 504, 0, R.string.menu_edit).setOnMenuItemClickListener(listener);
				menu.add(0, 505, 0, R.string.menu_delete).setOnMenuItemClickListener(listener);
				menu.add(0, 506, 0, isDefault ? R.string.menu_clear_default : R.string.menu_set_default)
					.setOnMenuItemClickListener(listener);
			}
		}
	}
	
	/**
	 * Saves the model into a Bundle and launches the matching editor in template mode with rowId
	 * 0. For events, the same bundle is passed as both the temporary storage and the original
	 * event. It serves both new templates (an empty model from the New button) and existing ones.
	 */
	private void openItem(BaseModel model) {
		if(model instanceof ModelEvent) {
			Intent i = new Intent(this, EventEdit.class);
			Bundle state = new Bundle();
			((ModelEvent)model).save(state);
			i.putExtra("eventTemporaryStorage", state);
			i.putExtra("templateMode", true);
			i.putExtra("eventOriginalEvent", state);
			i.putExtra("rowId", 0);
			i.putExtra("eventEditMode", -1);
			i.putExtra("virtualType", 0);
			this.startActivityForResult(i, 301);
		}
		else if(model instanceof ModelTask) {
			Intent i = new Intent(this, TaskEdit.class);
			Bundle state = new Bundle();
			((ModelTask)model).save(state);
			i.putExtra("taskTemporaryStorage", state);
			i.putExtra("rowId", 0);
			i.putExtra("templateMode", true);
			this.startActivityForResult(i, 101);
		}
	}
	
	/**
	 * Deletes by id; events pass 0 as the second argument, as the event lookup in getModel does.
	 */
	private void deleteItem(BaseModel model) {
		if(model instanceof ModelEvent) {
			mDb.mTblEvent.delete(model.getId(), 0);
		}
		else if(model instanceof ModelTask) {
			mDb.mTblTask.delete(model.getId());
		}
	}
}
