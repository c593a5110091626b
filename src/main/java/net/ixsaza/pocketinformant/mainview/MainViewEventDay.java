/*
 * Shows a single day, with an optional timeline summary above a tree whose default group lists the
 * day's events and, if enabled, its tasks. As in the agenda view, the constructor sets the day
 * without loading. fillData fetches the models in the data loader's first runnable into mItems,
 * and the second runnable feeds them to both the summary and the tree. When the day itself
 * changes, the summary is reset to the new day at once so that the old day's events are not shown
 * while loading.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.controls.DayEventSummaryView;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.model.EventTreeItemView;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;

public class MainViewEventDay extends BaseMainViewDay
	implements View.OnCreateContextMenuListener {
	Vector<BaseModel> mItems;
	long mCurrentDay;
	
	TreeViewGroup mTree;
	/**
	 * Always created, but added to the layout only when EventDayShowTimeline is set; it is updated
	 * either way.
	 */
	DayEventSummaryView mSummary;
	
	public MainViewEventDay(Context ctx, MainDbInterface db,
			long currentDay) {
		super(ctx, db, "FontDaySimple", true);
		setMultiselectEnabled(true);
		
		mHeader.setShowYear(true);
		
		createControls();
		
		setCurrentDay(currentDay, false);
	}

	@Override
    public void createControls() {
    	super.createControls();
    	
    	mSummary = new DayEventSummaryView(getContext());
    	if(mPrefs.getBoolean("EventDayShowTimeline"))
			mContentView.addView(mSummary);
    	
    	mTree = new TreeViewGroup(getContext());
		mTree.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mTree.setMultiselectChangeListener(this);
		
		mContentView.addView(mTree);

		// Long-clicking the content area shows the helper context menu
		mContentView.setOnCreateContextMenuListener(this);
		
    	postCreateControls();
	}
    
    @Override
    public long getCurrentDay() {
    	return mCurrentDay;
    }
    
	@Override
    public void setCurrentDay(long lDay) {
		setCurrentDay(lDay, true);
	}
	
	public void setCurrentDay(long lDay, boolean fillData) {
		super.setCurrentDay(lDay);
		
    	// Compared before mCurrentDay is overwritten; on the first call the field still holds its
    	// default of 0.
    	boolean dayChanged = mCurrentDay != lDay;
    	mCurrentDay = lDay;
    	
    	mHeader.setCurrentDay(mCurrentDay);
    	
    	if(fillData)
    		fillData(dayChanged);
    	
    	postSetCurrentDay(lDay);
    }
	
	@Override
	public void fillData() {
		// The plain entry point always clears the summary first.
		fillData(true);
	}
	
	public void fillData(boolean clear) {
		super.fillData();
		
		// Resets the summary to the current day's work hours with no events before loading starts.
		if(clear) {
			// Immediately clear old data
			mSummary.setCurrentDay(mCurrentDay, Utils.getWorkHoursStart(mPrefs, mCurrentDay),
					Utils.getWorkHoursEnd(mPrefs, mCurrentDay));
			mSummary.setEvents(null);
		}
		
		mDataLoader.checkCompletion();
		mHeader.showProgress(true);
		
		// Loads data in the background, then builds the tree from it
		mDataLoader.startDataLoad(new Runnable() {
			@Override
			public void run() {
				mItems = getWithCurrentFilter();
			}
		}, new Runnable() {
			@Override
			public void run() {
				mTree.reset();
				
				if(mSummary != null)
					mSummary.setModels(mItems);
				
				// Every item goes into the tree's default group, unlike the agenda's per-day
				// groups.
				TreeViewGroup.ItemGroup group = mTree.getGroup(TreeViewGroup.ItemGroup.ID_DEFAULT);
				
				for(Enumeration<BaseModel> e = mItems.elements(); e.hasMoreElements();) {
					final BaseModel model = e.nextElement();
					if(model instanceof ModelEvent) {
						// mCurrentDay is read when the tree is built, not when the load started.
						EventTreeItemView treeItemView = new EventTreeItemView(mTree,
							((ModelEvent)model), mCurrentDay, false,
							mPrefs, mDb, mFontSizeKey, true);
							
						TreeViewGroup.TreeItem treeItem = new TreeViewGroup.TreeItem(
							MainViewEventDay.this.getContext(), treeItemView);
						group.getItems().add(treeItem);
					} else if (model instanceof ModelTask) {
						TaskTreeItemView treeItemView = new TaskTreeItemView(mTree,
							((ModelTask)model), mPrefs, mDb,
							mFontSizeKey, true);
							
						TreeViewGroup.TreeItem treeItem = new TreeViewGroup.TreeItem(
							MainViewEventDay.this.getContext(), treeItemView);
						group.getItems().add(treeItem);
					}
				}
				
				mTree.commit();
				
				mHeader.showProgress(false);
			}
		});
	}
	
	private Vector<BaseModel> getWithCurrentFilter() {
		// The same event-then-task query as the agenda uses for one day, but with the EventDay
		// preference keys.
		Vector<BaseModel> vItems = mDb.mTblEvent.getSortedList(mCurrentDay, mCategoryFilter);
		if(mPrefs.getBoolean("EventDayShowTasks"))
			mDb.mTblTask.getFiltered("CommonFirstOthers", mCurrentDay, mCategoryFilter, vItems,
				"EventDayShowOverdueTasks", "EventDayShowUndatedTasks");
		
		return vItems;
	}
	
	@Override
	public void addMenuItems(Menu menu) {
		menu.add(Menu.NONE, 101, Menu.NONE, R.string.menu_new_event)
			.setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, 102, Menu.NONE, R.string.menu_new_task)
			.setIcon(android.R.drawable.ic_menu_add);
		
		// addShowHideCompletedMenuItems is not overridden in this class, so the inherited version
		// decides the completed toggle.
		addShowHideCompletedMenuItems(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only when nothing else has been added to the menu yet
		if(v == mContentView && menu.size() == 0)
			ActionMenu.createHelperContextMenu(getContext(), menu);
	}
}
