/*
 * Shows every category from the database, except those flagged as Android calendar, as a checkable
 * row in a scrolling list. The checked names go back to the caller as a comma-separated
 * "categories" extra, along with the caller's "cookie". The result intent is rebuilt after each
 * list rebuild and each check change, so Save only has to finish, while Cancel replaces it with
 * RESULT_CANCELED. Long-pressing a row offers Edit or Delete. A return from the category editor
 * rebuilds the list and keeps the current checks. The selection is written to saved state, so it
 * survives recreation.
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.controls.CategoryView;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.editor.CategoryEdit;
import net.ixsaza.pocketinformant.model.ModelCategory;

public class CategorySelectorActivity
	extends Activity
	implements CompoundButton.OnCheckedChangeListener,
		View.OnCreateContextMenuListener,
		MenuItem.OnMenuItemClickListener
{
	
    public static final int DIALOG_MODE_EDIT = 0;
    public static final int DIALOG_MODE_FILTER = 1;

    int						mMode;
    MainDbInterface			mDb;
    boolean					mCanceled;
    /**
     * Read from the input extras or saved state and copied unchanged into every result intent and
     * saved state.
     */
    String					mCookie;
    
    LinearLayout			mParentView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDb = new MainDbInterface(this);
        
        Bundle extras = null;
        // On recreation the saved bundle replaces the launch extras, so the checks made before
        // recreation win over the original input.
        if (savedInstanceState == null)
        	extras = getIntent().getExtras();
        else
        	extras = savedInstanceState;
        // Stays empty when there are no extras, which updateControls treats as nothing checked.
        String categories = "";
        if (extras != null) {
        	categories = extras.getString("categories");
        	mCookie = extras.getString("cookie");
        }
        
		ScrollView scroller = new ScrollView(this);
		
		Button btnNew = FloatingButtonsLayout.initButton(this, R.string.menu_new,
			android.R.drawable.ic_menu_add,
			new View.OnClickListener() {
				public void onClick(View v) {
					editItem(new ModelCategory());
				}
			});
		Button btnSave = FloatingButtonsLayout.initButton(this, R.string.menu_save,
			android.R.drawable.ic_menu_save,
			new View.OnClickListener() {
				public void onClick(View v) {
					// No result is built here, because updateControls and onCheckedChanged have
					// already set RESULT_OK with the current checks.
					finish();
				}
			});
		Button btnCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel,
			android.R.drawable.ic_menu_revert,
			new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					mCanceled = true;
					finish();
				}
			});
        
        FloatingButtonsLayout parentView = new FloatingButtonsLayout(this,
        	scroller, new Button[] { btnNew, btnSave, btnCancel });
        setContentView(parentView);
		
		// All selection helpers walk this layout's children, so it must hold only the category
		// rows or the empty-list label.
		mParentView = new LinearLayout(this);
		mParentView.setOrientation(LinearLayout.VERTICAL);
		scroller.addView(mParentView);
		
		setTitle(getString(R.string.title_category_selector));
		
		updateControls(categories);
		// Overwrites the result updateControls just set with the raw input string, so a caller
		// that leaves without touching a box gets its input back verbatim, including names that
		// have no row.
		Intent intent = new Intent();
		intent.putExtra("categories", categories);
		intent.putExtra("cookie", mCookie);
		setResult(RESULT_OK, intent);
		mCanceled = false;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current checks, not the input, so the rows restore as the user left them.
        outState.putString("categories", getSelectedCategories());
        outState.putString("cookie", mCookie);
	}
    
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenu.ContextMenuInfo menuInfo) {
		if (!(v instanceof CategoryView))
			return;
		CategoryView control = (CategoryView)v;
		// Kept because the menu items carry no reference to the long-pressed row, and
		// onMenuItemClick acts on this model.
		mContextMenuModel = control.getModel();
		menu.setHeaderTitle(mContextMenuModel.getName());
		// Item ids 4 (edit) and 5 (delete) are matched in onMenuItemClick.
		MenuItem item = menu.add(Menu.NONE, 4, 0, R.string.menu_edit);
		item.setOnMenuItemClickListener(this);
		// Categories with FLAG_READ_ONLY set get Edit only, no Delete.
		if ((mContextMenuModel.getFlags() & ModelCategory.FLAG_READ_ONLY) == 0) {
			item = menu.add(Menu.NONE, 5, 0, R.string.menu_delete);
			item.setOnMenuItemClickListener(this);
		}
    }
    
    ModelCategory mContextMenuModel;
    
    public boolean onMenuItemClick(MenuItem item) {
    	if (mContextMenuModel == null)
    		return false;
    	
    	switch (item.getItemId()) {
        case 4:
        	editItem(mContextMenuModel);
        	return true;
        case 5:
        	mDb.mTblCategory.delete(mContextMenuModel.getId());
        	// The checks are read before the rebuild removes the rows, so other checks survive and
        	// the deleted name drops out because its row is gone.
        	updateControls(getSelectedCategories());
        	return true;
    	}
    	// Reached only for an unknown item id; the edit and delete branches return with the model
    	// still set.
    	mContextMenuModel = null;
    	return false;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Runs on every editor return, whatever the result code, so new or renamed categories
    	// appear. Checks are matched by name: if "Work" was checked and renamed to "Job", the new
    	// "Job" row comes back unchecked.
    	updateControls(getSelectedCategories());
    }
    
    /**
     * Opens the category editor for the given item
     */
    void editItem(ModelCategory item) {
    	Intent intent = new Intent(this, CategoryEdit.class);
    	intent.putExtra("rowId", item.getId());
    	
    	// Request code 104 is not checked in onActivityResult.
    	startActivityForResult(intent, 104);
    }
    
    /**
     * Rebuilds all rows from the sorted category list and checks each row whose name exactly
     * equals one entry of the comma-separated input. For example, "Work,Home" checks the rows
     * named Work and Home.
     */
    void updateControls(String categories) {
    	
    	mParentView.removeAllViews();
    	
    	Vector<ModelCategory> vCats = mDb.mTblCategory.getSortedList();
    	// Splitting on commas means a category name that contains a comma can never match.
    	String[] selectedCategoryList = categories.split(",");
    	Enumeration<ModelCategory> e = vCats.elements();
    	
    	while (e.hasMoreElements()) {
    		ModelCategory model = e.nextElement();
    		// FLAG_ANDROID_CALENDAR categories get no row, so their names can never appear in the
    		// result.
    		if ((model.getFlags() & ModelCategory.FLAG_ANDROID_CALENDAR) != 0)
    			continue;
    		
    		CategoryView control = new CategoryView(this, model);
    		control.setOnCheckedChangeListener(this);
    		control.setOnCreateContextMenuListener(this);
    		mParentView.addView(control);
    		
    		// "".split(",") yields one empty string, which could match a category with an empty
    		// name, so matching is skipped for empty input.
    		if (!TextUtils.isEmpty(categories)) {
				for (String selectedCategory : selectedCategoryList) {
					if (selectedCategory.equals(model.getName())) {
						control.setChecked(true);
						break;
					}
				}
    		}
    		
    		// A FLAG_READ_ONLY_CALENDAR row is disabled but can still arrive checked from the input.
    		if ((model.getFlags() & ModelCategory.FLAG_READ_ONLY_CALENDAR) != 0)
    			control.setEnabled(false);
    	}
    	
    	// The count is zero only when there are no categories or every category is
    	// calendar-flagged.
    	if (mParentView.getChildCount() == 0) {
			TextView noCategoriesText = new TextView(this);
			noCategoriesText.setText(R.string.label_no_categories_exist);
			noCategoriesText.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			noCategoriesText.setPadding(0, Utils.scale(10f), 0, Utils.scale(10f));
			noCategoriesText.setTextColor(0xFF666666);
			noCategoriesText.setBackgroundColor(0x0);
			noCategoriesText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			mParentView.addView(noCategoriesText);
        }
    	
		// Unlike onCreate, this result lists only names whose rows are checked.
		Intent intent = new Intent();
		intent.putExtra("categories", getSelectedCategories());
		intent.putExtra("cookie", mCookie);
		setResult(RESULT_OK, intent);
    }
    
    /**
     * A FLAG_SINGLE_SELECTION category can only be selected alone. Checking it clears every other
     * box, and checking any other box clears FLAG_SINGLE_SELECTION boxes. Unchecking cascades
     * nothing, but the result is refreshed on every change.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	if (isChecked) {
    		ModelCategory checkedCategory = getControlCategory(buttonView);
    		if (checkedCategory != null) {
    			for (int i = 0; i < mParentView.getChildCount(); i++) {
    				View v = mParentView.getChildAt(i);
    				if (v instanceof CategoryView) {
    					CategoryView categoryView = (CategoryView)v;
    					// buttonView is the row's inner button, not the CategoryView, so rows are
    					// compared through getControl. Checking a single-selection "None" unchecks
    					// Work and Home, and checking Work then unchecks "None".
    					if (categoryView.getControl() != buttonView) {
    						if ((checkedCategory.getFlags() & ModelCategory.FLAG_SINGLE_SELECTION) != 0) {
    							categoryView.setChecked(false);
    						}
    						else {
    							ModelCategory category = categoryView.getModel();
    							if ((category.getFlags() & ModelCategory.FLAG_SINGLE_SELECTION) != 0) {
    								categoryView.setChecked(false);
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    	
		Intent intent = new Intent();
		intent.putExtra("categories", getSelectedCategories());
		intent.putExtra("cookie", mCookie);
		setResult(RESULT_OK, intent);
    }
    
    /**
     * Maps an inner button back to its row's model, or returns null if no row owns it, in which
     * case onCheckedChanged clears nothing.
     */
    ModelCategory getControlCategory(CompoundButton control) {
		for (int i = 0; i < mParentView.getChildCount(); i++) {
			View v = mParentView.getChildAt(i);
			if (v instanceof CategoryView) {
				CategoryView categoryView = (CategoryView)v;
				if (categoryView.getControl() == control) {
					return categoryView.getModel();
				}
			}
		}
		return null;
    }
	
	/**
	 * Collects checked names in row order, which is the sorted list order, and joins them with
	 * Utils.strAssemble using a comma separator.
	 */
	String getSelectedCategories() {
		Vector<String> modelList = new Vector<String>();
		
		for (int i = 0; i < mParentView.getChildCount(); i++) {
			View v = mParentView.getChildAt(i);
			if (v instanceof CategoryView) {
				CategoryView categoryView = (CategoryView)v;
				if (categoryView.isChecked()) {
					ModelCategory category = categoryView.getModel();
					modelList.add(category.getName());
				}
			}
		}
    	
    	return Utils.strAssemble(",", modelList);
    }
}
