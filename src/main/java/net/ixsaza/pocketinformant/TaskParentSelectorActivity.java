/*
 * Lets the user pick a parent for a task and returns the chosen task's id together with a cookie
 * from the caller. onCreate reads the current parent id, a comma-separated list of task ids to
 * exclude and the cookie, then builds a tree with only a Cancel button, and onSaveInstanceState
 * writes the same keys back. updateControls rebuilds the tree with a "None" entry followed by
 * every top-level task that is not excluded, and completed tasks appear only when the
 * "TaskParentComplete" preference is set. Tapping an entry returns RESULT_OK, and the options menu
 * toggles the preference and rebuilds the tree.
 */
package net.ixsaza.pocketinformant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class TaskParentSelectorActivity extends Activity
{
	MainDbInterface mDb;
    TreeViewGroup mTree;
    AppPreferences mPrefs;
    /**
     * The currently chosen parent id, used to highlight that entry; 0 highlights the "None" entry.
     */
    long mTaskId;
    /**
     * Holds ids as strings, matched against "" + model.getId(); for example "12,15" excludes tasks
     * 12 and 15.
     */
    String[] mExcludeTaskId;
    /**
     * Not read by this activity; it is only passed back in the result so the caller can match the
     * reply to its request.
     */
    String mCookie;

    @Override  
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mDb = new MainDbInterface(this);
        
        this.mTaskId = 0;
        
        Bundle extras = savedInstanceState;
        if (null == extras) {
            extras = getIntent().getExtras();
        }
        if (extras != null) {
            mTaskId = extras.getLong("rowId");
            mExcludeTaskId = extras.getString("excludeTaskId").split(",");
            mCookie = extras.getString("cookie");
        }
        
        mPrefs = new AppPreferences(this, false);
        
        // Set up buttons
        Button buttonCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel, android.R.drawable.ic_menu_revert, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
			}
		});
        
        mTree = new TreeViewGroup(this);
        mTree.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
       	setContentView(new FloatingButtonsLayout(this, mTree, new Button[] { buttonCancel }));
        mTree.setPadding(0, 0, 0, 0);
        
        setTitle(getString(R.string.title_task_selector));
		updateControls();

        // Set the default result
        Intent intent = new Intent();
        // Until an entry is tapped, every exit, including Back, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, intent);
    }
	
   	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	outState.putLong("rowId", mTaskId);
    	// Joining with "," mirrors the split in onCreate, so the exclusion array comes back
    	// unchanged after recreation.
    	outState.putString("excludeTaskId", Utils.strAssemble(",", mExcludeTaskId));
    	outState.putString("cookie", mCookie);
    }

    /**
     * A tree row that returns its own task as the selection; the model it wraps decides which id
     * is sent back.
     */
    class TaskTriggerTreeItemView extends TaskTreeItemView
    {
		public TaskTriggerTreeItemView(ModelTask model) {
			super(TaskParentSelectorActivity.this.mTree, model, TaskParentSelectorActivity.this.mPrefs, TaskParentSelectorActivity.this.mDb, null, false);
		}

	    /**
	     * The inherited context menu is suppressed here, because in this picker a row only makes a
	     * selection.
	     */
	    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    	// Ignore
	    }
	    
	    @Override public void onClick(View v) {
	    	// Result is task
	        Intent intent = new Intent();
	        // For the "None" row this is the id reported by the freshly constructed placeholder
	        // ModelTask, since it is never assigned one.
	        intent.putExtra("rowId", mModel.getId());
	        intent.putExtra("cookie", TaskParentSelectorActivity.this.mCookie);
	        TaskParentSelectorActivity.this.setResult(RESULT_OK, intent);
	        TaskParentSelectorActivity.this.finish();
	    }
    }
    
    void updateControls()
    {
        // The tree is cleared first so that rebuilding after a menu toggle does not duplicate
        // rows.
        mTree.reset();
        TreeViewGroup.ItemGroup group = mTree.getGroup(TreeViewGroup.ItemGroup.ID_DEFAULT);
        
        // Load data
        Vector<ModelTask> models = mDb.mTblTask.getAll(true);
        // Only real tasks set this flag, so the empty-list footer still appears when "None" is the
        // only row.
        boolean hasItems = false;
        
		// Entry for no parent task
		ModelTask fakeTask = new ModelTask();
		fakeTask.setSubject(getString(R.string.label_none));
		TaskTriggerTreeItemView noneItemView = new TaskTriggerTreeItemView(fakeTask);
		TreeViewGroup.TreeItem noneItem = new TreeViewGroup.TreeItem(this, noneItemView);
		if (0 == mTaskId) {
			noneItemView.setMultiselected(true);
		}
		group.getItems().add(noneItem);
        
        Enumeration<ModelTask> i = models.elements();
        while (i.hasMoreElements()) 
	    {
	    	ModelTask model = i.nextElement();
	    	// A task is listed only when all three checks pass; subtasks are never listed, and
	    	// with ids "12,15" excluded, task 15 is skipped even if it is a top-level active task.
	    	if ( (!model.isCompleted() || mPrefs.getBoolean("TaskParentComplete")) &&
	    			model.getParentId() == 0 && 
	    			!Utils.contains(mExcludeTaskId, "" + model.getId()) )
	    	{
	    		hasItems = true;
	    		TaskTriggerTreeItemView treeItemView = new TaskTriggerTreeItemView(model);
	    		TreeViewGroup.TreeItem treeItem = new TreeViewGroup.TreeItem(this, treeItemView);
	    		if (model.getId() == mTaskId) {
	    			treeItemView.setMultiselected(true);
	    		}
	    		group.getItems().add(treeItem);
	    	}
	    }
	     
        if (!hasItems)
		{
			TextView label = new TextView(this);
		    label.setText(R.string.label_no_tasks_exist);
			label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			label.setPadding(0, Utils.scale(10), 0, Utils.scale(10));
			label.setTextColor(0xff666666);
			label.setBackgroundColor(0);
			label.setGravity(Gravity.CENTER);
			// An empty result shows a centred grey message as the footer; otherwise the footer is
			// removed so an old message does not linger.
			mTree.setFooterView(label);
		}
        else {
			mTree.setFooterView(null);
        }
        
        // Rows added to the group take effect only after commit.
        mTree.commit();
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and rebuilt each time it opens, so its single item's label always
		// matches the current preference.
		menu.clear();
		
		MenuItem item = menu.add(0, 511, 0, 
				mPrefs.getBoolean("TaskParentComplete") ? R.string.menu_hide_completed : R.string.menu_show_completed);
		item.setIcon(R.drawable.toggle_completed_task);
		
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 511:
        	// Flipping the stored flag and rebuilding at once shows or hides completed tasks
        	// without reopening the picker.
        	mPrefs.setBoolean("TaskParentComplete", !mPrefs.getBoolean("TaskParentComplete"));
			updateControls();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
