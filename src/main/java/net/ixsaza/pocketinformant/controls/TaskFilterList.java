/*
 * Builds a tree of task filters with a count badge on each row: top-level entries with expandable
 * Projects and Contexts rows whose children come from the lookup table, then an indexed group of
 * filters by date and completion. The counts are read from the task table, and updateControls()
 * rebuilds the whole tree on three occasions: after a row is clicked, after a lookup is deleted,
 * and when a data-update broadcast names the task or lookup table. A click turns the row into a
 * StatusFilterInfo and offers it to the listener first, then to the MainActivity's task view.
 */
package net.ixsaza.pocketinformant.controls;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.drawable.BadgeDrawable;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.editor.LookupEdit;
import net.ixsaza.pocketinformant.mainview.BaseMainViewTask;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class TaskFilterList extends TreeViewGroup implements View.OnCreateContextMenuListener,
MenuItem.OnMenuItemClickListener, View.OnClickListener {
    
    /**
     * Id of the second group, which holds the filters by date and completion state.
     */
    public static final long ID_GROUP_FILTERS = 1;
	
	/**
	 * Return true to take over the selection; false lets onClick apply the filter to the
	 * MainActivity's view and rebuild the tree.
	 */
	public interface TaskFilterListSelectedListener {
		boolean onFilterSelected(BaseMainViewTask.StatusFilterInfo filter);
	}
    
	MainDbInterface mDb;
    AppPreferences mPrefs;
    
    BaseMainViewTask.StatusFilterInfo mCurrentFilter;
    TaskFilterListSelectedListener mListener;
    
    /**
     * Lookup whose context menu was opened last; onMenuItemClick acts on it.
     */
    ModelLookup mContextMenuModel;
    
    /**
     * Parent rows kept across rebuilds so that their expanded state can be carried into the next
     * tree.
     */
    TreeItem mProjects;
    TreeItem mContexts;
    /**
     * Rows that create a new lookup; onClick finds them by view identity, so they are reassigned
     * on each rebuild.
     */
    TreeItem mInsertProject;
    TreeItem mInsertContext;
    
    
    public TaskFilterList(Context context, BaseMainViewTask.StatusFilterInfo currentFilter) {
        super(context);

        mDb = new MainDbInterface(context);
        mPrefs = new AppPreferences(context, false);
        mPrefs.prepareDefaults();
        mPrefs.setDefaultInt("LastTaskGroupMode7", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode8", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode9", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode10", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode11", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode17", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode13", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode2", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode14", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode1", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode15", 0);
        mPrefs.setDefaultInt("LastTaskGroupMode16", 0);
        mPrefs.commitDefaults();
        mCurrentFilter = currentFilter;
        
        // The tree is built at once, so currentFilter must not be null: updateControls reads it
        // right away.
        updateControls();
    }
	
	
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration must stay paired with the unregister in onDetachedFromWindow; unregistering
        // a receiver that was never registered throws IllegalArgumentException.
        getContext().registerReceiver(mDataUpdateReceiver, new IntentFilter("net.ixsaza.pocketinformant.updated"));
        
    }
    

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(mDataUpdateReceiver);
        
    }

    
	public void setOnFilterSelectedListener(TaskFilterListSelectedListener listener) {
		mListener = listener;
	}

	/**
	 * Only records the filter; callers post updateControls() to move the highlight.
	 */
	private void setStatusFilter(BaseMainViewTask.StatusFilterInfo filter) {
		mCurrentFilter = filter;
	}
	
    
    private void updateControls() {
    	// On the first build the parents don't exist yet, so a parent is expanded only when the
    	// current filter is its type. Later rebuilds keep whatever the user chose. This must be
    	// read before reset().
    	boolean zoomProjects = (mProjects != null) ? mProjects.isExpanded() : 
    			(mCurrentFilter.getFilter() == ModelTask.FILTER_PROJECTS) ;
    	boolean zoomContexts = (mContexts != null) ? mContexts.isExpanded() : 
    			(mCurrentFilter.getFilter() == ModelTask.FILTER_CONTEXTS) ;
    	reset();
        
    	// Counts are refreshed before any getCount* call below reads them.
    	mDb.mTblTask.updateGtdCounts();
    	mDb.mTblTask.updateProjectCounts();
    	mDb.mTblTask.updateContextCounts();
        mDb.mTblTask.updateActionCounts();
        

    	TreeItem item;
    	
        addControl(new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_INBOX, 0, 0), R.string.label_filter_task_inbox, R.drawable.inbox, 
        		mDb.mTblTask.getCountInbox());
        
        // Status -1 marks a parent row: addControl neither highlights it nor gives it a click
        // listener.
        mProjects = addControl(new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_PROJECTS, -1, 0), R.string.label_filter_task_projects, R.drawable.folder, 
        		mDb.mTblTask.getCountProject(-1));
        
        mContexts = addControl(new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_CONTEXTS, -1, 0), R.string.label_filter_task_contexts, R.drawable.context, 
        		mDb.mTblTask.getCountContext(-1));
        
        addControl(new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_STARRED, 0, 0), R.string.label_filter_task_starred, R.drawable.star_group, 
        		mDb.mTblTask.getCountStarred());
        
        addControl(new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_ACTIONS, 1, 0), R.string.label_task_gtd_status_next_action, R.drawable.next_action, 
        		mDb.mTblTask.getCountAction(1));
        
        // Expansion is applied to the freshly created parents, restoring the state captured above.
        mProjects.setExpanded(zoomProjects);
        mContexts.setExpanded(zoomContexts);
        


        // Each project becomes a child row with a badge when its task count is nonzero. It is
        // highlighted when the current filter is FILTER_PROJECTS with a status equal to the lookup
        // id. The ModelLookup cookie lets onClick and the context menu recognise it.
        Vector<ModelLookup> vProjects = mDb.mTblLookup.getSortedList(ModelLookup.TYPE_PROJECT);
        Enumeration<ModelLookup> iter = vProjects.elements();
        ModelLookup model;
        while (iter.hasMoreElements()) {
        	model = iter.nextElement();
        	item = new TreeItem(getContext());
            item.getDefaultView().setIcon(R.drawable.folder);
            item.getDefaultView().setLabel(model.getValue());
            item.getDefaultView().setLabelMultiplier(0.8f);
        	int count = mDb.mTblTask.getCountProject(model.getId());
        	if (count != 0) {
        		// Spaces pad the badge text, e.g. a count of 3 shows " 3 ".
        		BadgeDrawable badge = new BadgeDrawable(" "+count+" ", false, true);
 	        	badge.setRightMargin(Utils.scale(5));
	            badge.setBgColor(0xFF808080);
	            item.getDefaultView().setAccessoryView(badge);
        	}
        	
        	
        	mProjects.getItems().add(item);
            if ( (mCurrentFilter.getFilter() == ModelTask.FILTER_PROJECTS) &&
            		(mCurrentFilter.getStatus() == model.getId()) ) {
            	item.getDefaultView().setSelectedItem(true);
            }
            item.setCookie(model);
            item.getDefaultView().setOnCreateContextMenuListener(this);
            item.getDefaultView().setOnClickListener(this);
        }
        // Added after every project so it stays last; it has no cookie and no context menu.
        mInsertProject = createControl(R.string.label_filter_task_project_create, R.drawable.insert_button);
        mInsertProject.getDefaultView().setLabelMultiplier(0.8f);
        mInsertProject.getDefaultView().setLabelItalic(true);
        mInsertProject.getDefaultView().setOnClickListener(this);
        mProjects.getItems().add(mInsertProject);


        // Contexts get the same treatment as projects, matched against FILTER_CONTEXTS.
        Vector<ModelLookup> vContexts = mDb.mTblLookup.getSortedList(ModelLookup.TYPE_CONTEXT);
        iter = vContexts.elements();
        while (iter.hasMoreElements()) {
        	model = iter.nextElement();
        	item = new TreeItem(getContext());
            item.getDefaultView().setIcon(R.drawable.context);
            item.getDefaultView().setLabel(model.getValue());
            item.getDefaultView().setLabelMultiplier(0.8f);
        	int count = mDb.mTblTask.getCountContext(model.getId());
        	if (count != 0) {
        		BadgeDrawable badge = new BadgeDrawable(" "+count+" ", false, true);
 	        	badge.setRightMargin(Utils.scale(5));
	            badge.setBgColor(0xFF808080);
	            item.getDefaultView().setAccessoryView(badge);
        	}
        	
        	
        	mContexts.getItems().add(item);
            if ( (mCurrentFilter.getFilter() == ModelTask.FILTER_CONTEXTS) &&
            		(mCurrentFilter.getStatus() == model.getId()) ) {
            	item.getDefaultView().setSelectedItem(true);
            }
            item.setCookie(model);
            item.getDefaultView().setOnCreateContextMenuListener(this);
            item.getDefaultView().setOnClickListener(this);
        }
    	mInsertContext = createControl(R.string.label_filter_task_context_create, R.drawable.insert_button);
    	mInsertContext.getDefaultView().setLabelMultiplier(0.8f);
    	mInsertContext.getDefaultView().setLabelItalic(true);
    	mInsertContext.getDefaultView().setOnClickListener(this);
    	mContexts.getItems().add(mInsertContext);

        
        ItemGroup group = addGroup(ID_GROUP_FILTERS, "1");
        group.setDefaultHeader(getContext(), R.string.label_filters, ItemGroup.HEADER_TYPE_INDEX);

        addControl(group, new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_ACTIVE, 0, 0), R.string.label_filter_task_all_active, R.drawable.all_tasks, mDb.mTblTask.getCountAll());
        addControl(group, new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_IN_PROGRESS, 0, 0), R.string.label_filter_task_in_progress, R.drawable.not_completed, mDb.mTblTask.getCountInProgress());
        addControl(group, new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_OVERDUE, 0, 0), R.string.label_filter_task_overdue, R.drawable.overdue, mDb.mTblTask.getCountOverdue());
        addControl(group, new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_DUE_TODAY_TOMORROW, 0, 0), R.string.label_filter_task_due_today_tomorrow, R.drawable.due_today, mDb.mTblTask.getCountDueTodayTomorrow());
        addControl(group, new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_UNDATED, 0, 0), R.string.label_filter_task_undated, R.drawable.undated, mDb.mTblTask.getCountUndated());
        addControl(group, new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_COMPLETED_TODAY, 0, 0), R.string.label_filter_task_completed_today, R.drawable.completed_today, mDb.mTblTask.getCountCompletedToday());
        addControl(group, new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_COMPLETED, 0, 0), R.string.label_filter_task_completed, R.drawable.completed, mDb.mTblTask.getCountCompleted());

        // Called once, after every group and item has been added.
        commit();
    }
    
    // Adds an item to the top-level group (id -1)
    private TreeItem addControl(BaseMainViewTask.StatusFilterInfo filter, int label, int icon, int count) {
    	// Rows here get a click listener only when their status is not -1.
    	ItemGroup group = getGroup(ItemGroup.ID_DEFAULT);
        TreeItem item = createControl(label, icon);
        if (count != 0) {
        	BadgeDrawable badge = new BadgeDrawable(" "+count+" ", false, true);
        	badge.setRightMargin(Utils.scale(5));
            badge.setBgColor(0xFF808080);
            item.getDefaultView().setAccessoryView(badge);
        }
        group.getItems().add(item);
        // Matching is by filter type only, so FILTER_INBOX highlights the Inbox row. Parent rows
        // (status -1) are excluded, so picking a project highlights the child row, not Projects.
        if (mCurrentFilter.getFilter() == filter.getFilter() && filter.getStatus() != -1)
        	item.getDefaultView().setSelectedItem(true);
        item.setCookie(filter);
        if (filter.getStatus() != -1)
        	item.getDefaultView().setOnClickListener(this);
        return item;
    }
    
    /**
     * Rows in a given group always get a click listener. The overdue and due-today/tomorrow badges
     * get their own background colors; the others use the color shared with the rest of the tree.
     */
    private TreeItem addControl(ItemGroup group, BaseMainViewTask.StatusFilterInfo filter, int label, int icon, int count) {
        TreeItem item = createControl(label, icon);
        if (count != 0) {
        	BadgeDrawable badge = new BadgeDrawable(" "+count+" ", false, true);
            badge.setRightMargin(Utils.scale(5));
            if (filter.getFilter() == ModelTask.FILTER_OVERDUE)
            	badge.setBgColor(0xFF990000);
            else if (filter.getFilter() == ModelTask.FILTER_DUE_TODAY_TOMORROW)
            	badge.setBgColor(0xFF66CC99);
            else
            	badge.setBgColor(0xFF808080);
            item.getDefaultView().setAccessoryView(badge);
        }
        group.getItems().add(item);
        if (mCurrentFilter.getFilter() == filter.getFilter() && filter.getStatus() != -1)
        	item.getDefaultView().setSelectedItem(true);
        item.setCookie(filter);
        item.getDefaultView().setOnClickListener(this);
        return item;
    }

    private TreeItem createControl(int label, int icon) {
        TreeItem item = new TreeItem(getContext());
        item.getDefaultView().setIcon(icon);
        item.getDefaultView().setLabel(label);
        return item;
    }
    
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) { 
		// Only lookup children get a menu; rows without a ModelLookup cookie show none. Ids 4 and
		// 5 are the ones onMenuItemClick switches on.
		TreeItem item = getItemByView(view);
		if (item != null && item.getCookie() instanceof ModelLookup) {
	        mContextMenuModel = (ModelLookup) item.getCookie();
	        menu.setHeaderTitle(mContextMenuModel.getValue());
	        menu.add(Menu.NONE, 4, 0, R.string.menu_edit).setOnMenuItemClickListener(this);
	        menu.add(Menu.NONE, 5, 0, R.string.menu_delete).setOnMenuItemClickListener(this);
		}
    }
            
	/**
	 * Returns true for edit (4) and delete (5). Any other id clears the remembered lookup and
	 * returns false.
	 */
	public boolean onMenuItemClick(MenuItem menuItem) {
		if (mContextMenuModel != null) {
	        switch (menuItem.getItemId()) {
	        case 4:
	        	editItem(mContextMenuModel);
	        	return true;
	        case 5:
	        	// The row is deleted at once. The view is then switched to FILTER_ACTIVE, so it
	        	// isn't left on the deleted lookup, and the rebuild is queued behind that switch.
	        	mDb.mTblLookup.delete(mContextMenuModel.getId());
	        	mHandler.post(new Runnable() {
					public void run() {
						BaseMainViewTask.StatusFilterInfo filter = 
								new BaseMainViewTask.StatusFilterInfo(ModelTask.FILTER_ACTIVE, 0, 0);
						
	        			if (getContext() instanceof MainActivity) {
	        				((BaseMainViewTask) ((MainActivity)getContext()).getView()).setStatusFilter(filter, true);
	        			}
						setStatusFilter(filter);
	        			
	        			mHandler.post(new Runnable() {
		    				public void run() {
		    	    	    	updateControls();
		    	    	    }	
		    	    	});
					}	
	        	});
	        	return true;
	        default:
	        	mContextMenuModel = null;
	        }
		}
        return false;
	}

	/**
	 * The context must be an Activity, or the cast throws ClassCastException. The result arrives
	 * there with request code 202. A new ModelLookup passes whatever id the constructor gives it.
	 */
	private void editItem(ModelLookup model) {
        Intent intent = new Intent(getContext(), LookupEdit.class);
        intent.putExtra("rowId", model.getId());
        intent.putExtra("type", model.getType());
        ((Activity) getContext()).startActivityForResult(intent, 202);
	}
	
	
	public void onClick(View view) {        
		// Clears the pressed look by hand before the tree may be rebuilt.
		view.setPressed(false);
	    view.postInvalidate();
	    // The insert rows are tested first because they carry no cookie.
	    if (view == mInsertProject.getView()) {
	    	editItem(new ModelLookup(ModelLookup.TYPE_PROJECT));
	    } else if (view == mInsertContext.getView()) {
	    	editItem(new ModelLookup(ModelLookup.TYPE_CONTEXT));
	    } else if (view instanceof DefaultTreeItemView) {
	    	Object cookie = ((DefaultTreeItemView) view).getTreeItem().getCookie();
	    	
			BaseMainViewTask.StatusFilterInfo filter = null;
	    	// A lookup cookie is mapped by its type, e.g. project id 12 becomes (FILTER_PROJECTS,
	    	// 12, 0). A StatusFilterInfo cookie is used as it is.
	    	if (cookie instanceof ModelLookup) {
	    		ModelLookup model = (ModelLookup)cookie;
        		filter = new BaseMainViewTask.StatusFilterInfo((model.getType() == ModelLookup.TYPE_PROJECT) ? 
        												ModelTask.FILTER_PROJECTS : ModelTask.FILTER_CONTEXTS,
        												model.getId(), 0);
        		
	    	} else if (cookie instanceof BaseMainViewTask.StatusFilterInfo) {
	    		filter = (BaseMainViewTask.StatusFilterInfo) cookie;
	    	}
        		
	    	if (filter != null) {
		    	boolean handled = false;
		    	if (mListener != null) {
		    		handled = mListener.onFilterSelected(filter);
		    	}
		    	
		    	// Used only when no listener claimed the click and the context is the
		    	// MainActivity. Its view is assumed to be a BaseMainViewTask.
		    	if (!handled && getContext() instanceof MainActivity) {
					((BaseMainViewTask) ((MainActivity)getContext()).getView()).setStatusFilter(filter, true);
					setStatusFilter(filter);
					
					// Posted so that the tree isn't rebuilt while its own click is still being
					// dispatched.
					mHandler.post(new Runnable() {
		    			public void run() {
							updateControls();
		    			}	
	        		});
		    	}
	    	}
	    }
	}
	
	
	// BROADCAST RECEIVERS
	
	BroadcastReceiver mDataUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String table = intent.getStringExtra("table");
			// Only task or lookup changes affect these rows and counts. post() runs the rebuild on
			// the view's UI thread.
			if (table.equals("TableLookup") || table.equals("TableTask")) {
				post(new Runnable() {
					public void run() {
				        updateControls();
					}
				});
			}
		}
	};
}
