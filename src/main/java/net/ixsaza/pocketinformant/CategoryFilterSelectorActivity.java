/*
 * Lets the user build a category filter from a mode combo (and, or, not), a "no categories"
 * checkbox and one checkbox per stored category. The filter travels as the string form of
 * CategoryFilterInfo under "categoryFilter" in the launching extras, the saved state and the
 * result intent. A RESULT_OK result with the current filter is set in onCreate and set again after
 * every checkbox or mode change, so Save only has to finish. Cancel returns RESULT_CANCELED, and
 * Clear returns an empty filter. Categories can be created or edited in the category editor and
 * deleted from a context menu. Each rebuild keeps the current selection by passing
 * getSelectedFilter to updateControls.
 */
package net.ixsaza.pocketinformant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.controls.ButtonComboBox;
import net.ixsaza.pocketinformant.controls.CategoryView;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.BaseMainView.CategoryFilterInfo;
import net.ixsaza.pocketinformant.model.ModelCategory;

public class CategoryFilterSelectorActivity extends Activity
	  implements android.widget.CompoundButton.OnCheckedChangeListener,
	  View.OnCreateContextMenuListener,
	  MenuItem.OnMenuItemClickListener,
	  AdapterView.OnItemSelectedListener
{
	public static final int DIALOG_MODE_EDIT = 0;
	public static final int DIALOG_MODE_FILTER = 1;

	MainDbInterface mDb;
	LinearLayout mParentView;
	CategoryView mNoCategories;
	ButtonComboBox mFilterMode;
	boolean mCanceled;
	/**
	 * The category whose context menu was opened last; onMenuItemClick acts on it.
	 */
	ModelCategory mContextMenuModel;
	int mMode;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDb = new MainDbInterface(this);
		// Saved state takes precedence over the launching intent's extras, and both use the
		// "categoryFilter" key.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		// Used unchanged when there is neither saved state nor extras.
		CategoryFilterInfo filter = new CategoryFilterInfo();
  		if (savedInstanceState != null) {
			filter = new CategoryFilterInfo(savedInstanceState.getString("categoryFilter"));
		}
                                                                    
		ScrollView scrollParent = new ScrollView(this);

		Button buttonNew = FloatingButtonsLayout.initButton(this, R.string.menu_new, android.R.drawable.ic_menu_add, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editItem(new ModelCategory());
			}
		});


		Button buttonClear = FloatingButtonsLayout.initButton(this, R.string.menu_clear, android.R.drawable.ic_menu_delete, new View.OnClickListener() {
     		@Override
     		public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra("categoryFilter", (new CategoryFilterInfo()).toString());
        		setResult(RESULT_OK, i);
        		mCanceled = false;
        		finish();
     		}
     	});

		Button buttonSave = FloatingButtonsLayout.initButton(this, R.string.menu_save, android.R.drawable.ic_menu_save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button buttonCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel, android.R.drawable.ic_menu_revert, new View.OnClickListener() {
     		@Override
     		public void onClick(View v) {
        		setResult(RESULT_CANCELED);
        		mCanceled = true;
        		finish();
     		}
     	});

		// Only tablets get a floating New button; other devices reach New through options menu
		// item 3.
		FloatingButtonsLayout parent = new FloatingButtonsLayout(this, scrollParent, Utils.isTabletHardware() ? new Button[] {
				buttonNew, buttonClear, buttonSave, buttonCancel
		} : new Button[] {
				buttonClear, buttonSave, buttonCancel
		});
		setContentView(parent);

		mParentView = new LinearLayout(this);
		mParentView.setOrientation(LinearLayout.VERTICAL);
		scrollParent.addView(mParentView);

		setTitle(getString(R.string.title_category_selector));

		updateControls(filter);

		// Sets a result up front, so finishing without any change returns the incoming filter with
		// RESULT_OK.
		Intent i = new Intent();
		i.putExtra("categoryFilter", filter.toString());
		setResult(RESULT_OK, i);
		mCanceled = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the on-screen selection, not the launch filter, so recreation restores the user's
		// pending choices.
		outState.putString("categoryFilter", getSelectedFilter().toString());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and refilled on every prepare so the New item is never added twice.
		menu.clear();
		menu.add(0, 3, 0, R.string.menu_new).setIcon(android.R.drawable.ic_menu_add);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 3: {
				editItem(new ModelCategory());
				return true;
			}
			default:
				return false;
		}
	}

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
  	if (v instanceof CategoryView) {
  		CategoryView control = (CategoryView)v;
  		mContextMenuModel = control.getModel();
  		
  	  // Categories with FLAG_READ_ONLY set get no edit or delete items.
  	  if ((mContextMenuModel.getFlags() & ModelCategory.FLAG_READ_ONLY) == 0) {
  		menu.setHeaderTitle(mContextMenuModel.getName());

  		menu.add(Menu.NONE, 4, 0, R.string.menu_edit).setOnMenuItemClickListener(this);
 		menu.add(Menu.NONE, 5, 0, R.string.menu_delete).setOnMenuItemClickListener(this);
  	  }
  	}
  }

  	@Override
  	public boolean onMenuItemClick(MenuItem item) {
  		// this function is used as the listener for all context menu items, therefore the item
  		// id has to be checked, basically it should be unique
  		if (mContextMenuModel != null) {
  			switch (item.getItemId()) {
  				case 4: {
  					editItem(mContextMenuModel);
  					return true;
  				}
  				case 5: {
  					// After the delete, the list is rebuilt from the current selection; the
  					// deleted category no longer exists, so it drops out of the filter.
  					mDb.mTblCategory.delete(mContextMenuModel.getId());
  					updateControls(getSelectedFilter());
  					return true;
  				}
  			}
  			// Reached only for ids other than 4 and 5; for those two the model stays set until the
  			// next context menu replaces it.
  			mContextMenuModel = null;
  		}
  		return false;
  	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only an OK result from the editor triggers a rebuild.
		if (resultCode == RESULT_OK) {
			updateControls(getSelectedFilter());
		}
	}

	void editItem(ModelCategory item) {
		Intent i = new Intent(this, net.ixsaza.pocketinformant.editor.CategoryEdit.class);
		i.putExtra("rowId", item.getId());
		startActivityForResult(i, 104);
	}

	/**
	 * Removes every child and rebuilds the combo, the "no categories" box and one box per category
	 * from the database. A "not" filter selects combo index 2; otherwise the stored mode is used
	 * directly as the index.
	 */
	void updateControls(CategoryFilterInfo filter)
	{
		mParentView.removeAllViews();
		mFilterMode = new ButtonComboBox(this, R.string.label_category_filter_mode, new int[] {
				R.string.label_category_filter_mode_and,
				R.string.label_category_filter_mode_or,
				R.string.label_category_filter_mode_not
		});
		mFilterMode.setSelectedIndex(filter.getNot() ? 2 : filter.getMode());
		mFilterMode.setOnItemSelectedListener(this);
		mParentView.addView(mFilterMode);
		mNoCategories = new CategoryView(this, null);
		mNoCategories.setOnCheckedChangeListener(this);
		mNoCategories.setChecked(filter.getNone());
		mParentView.addView(mNoCategories);
		String strCategories = filter.getCategories();

		Vector<ModelCategory> vCategories = mDb.mTblCategory.getSortedList();
		// Boxes are matched by exact name. With "Work,Home", only categories named exactly Work or
		// Home are checked, and names with no matching category are dropped by the next
		// getSelectedFilter.
		String[] categoryNames = strCategories.split(",");
		for (Enumeration<ModelCategory> e = vCategories.elements();e.hasMoreElements(); ){
			ModelCategory model = e.nextElement();
			CategoryView view = new CategoryView(this, model);
			view.setOnCheckedChangeListener(this);
			view.setOnCreateContextMenuListener(this);
			mParentView.addView(view);
			// When "no categories" is set or the name list is empty, every category box is left
			// unchecked.
			if (!filter.getNone() && !TextUtils.isEmpty(strCategories)) {
				for (String name : categoryNames) {
					if (name.equals(model.getName())) {
						view.setChecked(true);
						break;
					}
				}
			}
		}

		// Shows a centered placeholder instead of an empty list when no categories exist.
		if (vCategories.size() == 0) {
			TextView label = new TextView(this);
			label.setText(R.string.label_no_categories_exist);
			label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			label.setPadding(0, Utils.scale(10.0f), 0, Utils.scale(10.0f));
			label.setTextColor(0xFF666666);
			label.setBackgroundColor(0x00000000);
			label.setGravity(Gravity.CENTER);
			mParentView.addView(label);
		}
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// "No categories" and the individual categories exclude each other. Checking one
			// unchecks the other side, and those programmatic unchecks come back here with
			// isChecked false and only refresh the result.
			if (buttonView == mNoCategories.getControl()) {
				// if "no categories" is checked, then clear all category checkboxes
				for (int i = 0 ; i < mParentView.getChildCount() ; i++) {
					View view = mParentView.getChildAt(i);
					if (view instanceof CategoryView && view != mNoCategories) {
						((CategoryView)view).setChecked(false);
					}
				}
			}
			else {
				mNoCategories.setChecked(false);
			}
		}

		// The result is refreshed after every check change, whether checked or unchecked.
		Intent i = new Intent();
		i.putExtra("categoryFilter", getSelectedFilter().toString());
       setResult(RESULT_OK, i);

	}

	/**
	 * Builds the filter from the controls. Combo index 2 means "not", and indexes 0 and 1 are
	 * taken as the mode itself. Checked category names are joined with "," unless "no categories"
	 * is checked, in which case the name list is empty and the none flag is set.
	 */
	CategoryFilterInfo getSelectedFilter() {
		Vector<String> vCategoryNames;
		int iMode;
		// Combo index 2 encodes "not" and is stored with MODE_AND; indexes 0 and 1 are the and/or
		// mode itself.
		boolean isNot = (mFilterMode.getSelectedIndex() == 2);
		if (!isNot) {
			iMode = mFilterMode.getSelectedIndex();
		}
		else {
			iMode = CategoryFilterInfo.MODE_AND;
		}

		CategoryFilterInfo filter;
		if (!mNoCategories.isChecked()) {
			vCategoryNames = new Vector<String>();
			for (int i = 0 ; i < mParentView.getChildCount() ; i++) {
				View view = mParentView.getChildAt(i);
				// mNoCategories is also a CategoryView, but this branch runs only while it is
				// unchecked, so its model is never read.
				if (view instanceof CategoryView) {
					CategoryView categoryView = (CategoryView)view;
					if (categoryView.isChecked()) {
						vCategoryNames.add(categoryView.getModel().getName());
					}
				}
			}

			filter = new CategoryFilterInfo(Utils.strAssemble(",", vCategoryNames), iMode, false, isNot);
		} else {
			filter = new CategoryFilterInfo("", iMode, true, isNot);
		}
		return filter;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// A mode change refreshes the result just as a checkbox change does.
		Intent i = new Intent();
		i.putExtra("categoryFilter", getSelectedFilter().toString());
		setResult(RESULT_OK, i);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
