/*
 * Lets the user pick one lookup record of a single type (context or project) from the database, or
 * none, and returns its id as "rowId" together with the caller's "cookie" passed back unchanged.
 * Records are shown as a scrolling column of LookupView rows headed by a "none" row, with floating
 * New and Cancel buttons. The result is preset on create, and checking a row unchecks the others,
 * updates the result and finishes. updateControls rebuilds the rows from the database. Through the
 * context menu each record can be edited in LookupEdit or deleted, and the list is rebuilt with
 * the current selection kept.
 */
package net.ixsaza.pocketinformant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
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

import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.LookupView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.editor.LookupEdit;
import net.ixsaza.pocketinformant.model.ModelLookup;

public class LookupSelectorActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
	LinearLayout mParentView;
	MainDbInterface mDb;
	
	String mCookie;
	ModelLookup mContextMenuModel;
	boolean mUpdatingControls;
	int mType;
	boolean mCanceled;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mDb = new MainDbInterface(this);
		// Without extras, the default is TYPE_CONTEXT with nothing selected (id 0).
		long lLookupId = 0;
		mType = ModelLookup.TYPE_CONTEXT;
		
		// Saved state takes precedence over the intent extras; both use the same keys.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();

		if (savedInstanceState != null) {
    		lLookupId = savedInstanceState.getLong("rowId");
    		mType = savedInstanceState.getInt("type");
    		mCookie = savedInstanceState.getString("cookie");
    	}

		ScrollView scrollParent = new ScrollView(this);
		
		// New opens the editor on a fresh record of the current type; the list is refreshed when
		// the editor returns.
		Button buttonNew = FloatingButtonsLayout.initButton(this, R.string.menu_new, android.R.drawable.ic_menu_add, new View.OnClickListener() {
			public void onClick(View v) {
				editItem(new ModelLookup(mType));
			}
		});
		
		Button buttonCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel, android.R.drawable.ic_menu_revert, new View.OnClickListener() {
			public void onClick(View v) {
				LookupSelectorActivity.this.setResult(RESULT_CANCELED);
				mCanceled = true;
				finish();
			}
		});

		// The scroll view sits inside the floating-buttons layout, and mParentView inside the
		// scroll view holds the rows.
		setContentView(new FloatingButtonsLayout(this, scrollParent, new Button[] { buttonNew, buttonCancel }));

		mParentView = new LinearLayout(this);
		mParentView.setOrientation(LinearLayout.VERTICAL);
		
		scrollParent.addView(mParentView);

		int titleId = 0;
		// Any type other than TYPE_CONTEXT gets the project title.
		switch (mType) {
		case ModelLookup.TYPE_CONTEXT: titleId = R.string.title_context_selector; break;
		default: titleId = R.string.title_project_selector; break;
		}
		
		setTitle(getString(titleId));
		updateControls(lLookupId);
		
		// Presetting the result means leaving with back returns the id the picker was opened with,
		// plus the cookie.
		Intent i = new Intent();
		i.putExtra("rowId", lLookupId);
		i.putExtra("cookie", mCookie);
		setResult(RESULT_OK, i);

		mCanceled = false;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The currently checked id is saved rather than the launch id, so recreation restores the
    	// user's current check.
    	outState.putLong("rowId", getSelectedLookup());
    	outState.putInt("type", mType);
    	outState.putString("cookie", mCookie);
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The "none" row has a null model, so it gets no menu.
		if (!(v instanceof LookupView))
			return;
		
		LookupView control = (LookupView)v;
		mContextMenuModel = control.getModel(); 
		
		if (mContextMenuModel == null)
			return;

		menu.setHeaderTitle(mContextMenuModel.getValue());
		// Item ids 4 and 5 are matched in onMenuItemClick; the two must be changed together.
		menu.add(0, 4, 0, R.string.menu_edit).setOnMenuItemClickListener(this);
		menu.add(0, 5, 0, R.string.menu_delete).setOnMenuItemClickListener(this);
	}

	public boolean onMenuItemClick(MenuItem item) {
		if (mContextMenuModel == null)
			return false;

		switch (item.getItemId()) {
		case 4:
			editItem(mContextMenuModel);
			break;
		case 5:
			// The selection is read before deleting. If the deleted record was the selected one,
			// the rebuild selects "none" (0); otherwise the same record stays checked.
			long lSelected = getSelectedLookup();
			mDb.mTblLookup.delete(mContextMenuModel.getId());
			updateControls(lSelected == mContextMenuModel.getId() ? 0 : lSelected);
			break;
		default:
			mContextMenuModel = null;
			return false;
		}

		return true;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// The list is rebuilt for any result, including a canceled edit, so new or renamed records
    	// appear and the checked id is kept.
    	updateControls(getSelectedLookup());
    }
    
	void editItem(ModelLookup item) {
		Intent i = new Intent(LookupSelectorActivity.this, LookupEdit.class);
		i.putExtra("rowId", item.getId());
		i.putExtra("type", item.getType());
		startActivityForResult(i, 202);
	}

    void updateControls(long lSelectedLookup) {
    	// The rebuild calls setChecked, which fires onCheckedChanged. This flag lets that listener
    	// update the result without finishing the activity.
    	mUpdatingControls = true;
    	
    	mParentView.removeAllViews();

		LookupView viewNone = new LookupView(this, null);
		viewNone.getControl().setOnCheckedChangeListener(this);
		viewNone.setOnCreateContextMenuListener(this);
		mParentView.addView(viewNone);

		// Id 0 means no lookup. A nonzero id that matches no record leaves every row unchecked, so
		// getSelectedLookup then returns 0.
		if (lSelectedLookup == 0)
			viewNone.getControl().setChecked(true);
		
		Vector<ModelLookup> vLookups = mDb.mTblLookup.getSortedList(mType);
		
		for (Enumeration<ModelLookup> e = vLookups.elements(); e.hasMoreElements(); ) {
			ModelLookup model = e.nextElement();
			LookupView view = new LookupView(this, model);
			view.getControl().setOnCheckedChangeListener(this);
			view.setOnCreateContextMenuListener(this);
			mParentView.addView(view);

			if (model.getId() == lSelectedLookup)
				view.getControl().setChecked(true);
		}

		// The empty message appears below the "none" row, which is always present.
		if (vLookups.size() == 0) {
			TextView none = new TextView(this);
			none.setText(mType == ModelLookup.TYPE_PROJECT ? R.string.label_no_folders_exist : R.string.label_no_contexts_exist); 
			none.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			none.setPadding(0, Utils.scale(10), 0, Utils.scale(10));
			none.setTextColor(0xFF666666);
			none.setBackgroundColor(Color.TRANSPARENT);
			none.setGravity(Gravity.CENTER);
			mParentView.addView(none);
		}

		mUpdatingControls = false;
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The rows are not grouped by a radio group, so exclusivity is enforced here. Each
		// setChecked(false) below re-enters this listener with isChecked false and returns at
		// once.
		if (!isChecked)
			return;
		
		for (int i = 0; i < mParentView.getChildCount(); ++i) {
			View view = mParentView.getChildAt(i);
			if (!(view instanceof LookupView))
				continue;

			LookupView lookupView = (LookupView)view;
			if (lookupView.getControl() != buttonView)
				lookupView.getControl().setChecked(false);
		}

		Intent i = new Intent();
		i.putExtra("rowId", getSelectedLookup());
		i.putExtra("cookie", mCookie);
		setResult(RESULT_OK, i);
		
		// A tap by the user finishes at once with the chosen id; checks made during a rebuild do
		// not.
		if (!mUpdatingControls)
			finish();
	}
	
	/**
	 * Returns the first checked row's record id, or 0 when the "none" row is checked or nothing is
	 * checked.
	 */
	long getSelectedLookup() {
		for (int i = 0; i < mParentView.getChildCount(); ++i) {
			View view = mParentView.getChildAt(i);
			if (!(view instanceof LookupView))
				continue;

			LookupView lookupView = (LookupView)view;
			if (lookupView.getControl().isChecked()) {
				ModelLookup model = lookupView.getModel();
				return model != null ? model.getId() : 0;
			}
		}
		return 0;
	}
}
