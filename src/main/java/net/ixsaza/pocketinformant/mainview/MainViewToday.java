/*
 * Shows today's events and tasks, always pinned to the current date whatever day is requested. The
 * constructor builds a two-segment "new item" button and a fixed-size header placeholder, then
 * createControls adds an optional timeline summary and a collapsible tree. fillData hands
 * mDataLoader two Runnables: one loads today's events plus filtered tasks into mItems, the other
 * rebuilds the tree into an events group and a tasks group. Each group's expanded state is saved
 * to and restored from preferences across rebuilds. Segment clicks create a new task or event, and
 * group headers get a context menu dated today.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionEvent;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.actions.ActionTask;
import net.ixsaza.pocketinformant.controls.DayEventSummaryView;
import net.ixsaza.pocketinformant.controls.GradientSegmentButton;
import net.ixsaza.pocketinformant.controls.GradientSegmentButton.OnSegmentClickListener;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.TreeViewGroup.DefaultHeaderView;
import net.ixsaza.pocketinformant.controls.TreeViewGroup.ItemGroup;
import net.ixsaza.pocketinformant.controls.TreeViewGroup.TreeItem;
import net.ixsaza.pocketinformant.controls.model.EventTreeItemView;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;

public class MainViewToday extends BaseMainView 
							implements OnCreateContextMenuListener, OnSegmentClickListener {

	/**
	 * Keys passed to getGroup and getOrAddGroup, so saveExpandedState and fillData find the same
	 * two groups.
	 */
	public static final long GROUP_EVENTS = 0L;
	public static final long GROUP_TASKS = 1L;

	TreeViewGroup mTree;
	DayEventSummaryView mSummary;
    GradientSegmentButton mNewItem;
	
	/**
	 * Written by the loading Runnable in fillData and read by the Runnable that builds the tree.
	 */
	Vector<BaseModel> mItems;

	public MainViewToday(Context context, MainDbInterface db) {
		super(context, db, "FontToday", !Utils.isTabletSetting());
		setMultiselectEnabled(true);
		setSwipeNavigationSupported(false);
		mHeader.setShowYear(true);

        // New item buttons; the header's left control is an empty placeholder
        int segmentIconAdjustment = 0;
        // On Kindle the segment height shrinks by two before scaling, so it is 30 unscaled instead
        // of 32.
        if (Utils.isKindle())
            segmentIconAdjustment = 2;
        mNewItem = new GradientSegmentButton(context, Color.argb(255, 128, 128, 128), 
                new int [] { R.drawable.new_task, R.drawable.new_item }, 
                new int [] { Utils.scale(48), Utils.scale(36) }, 
                Utils.scale(32 - segmentIconAdjustment));
        mNewItem.setOnSegmentClickListener(this);
        // Reports a scaled 32 by 32 size whatever the measure spec says, so it keeps the header's
        // left slot a fixed size without drawing anything.
        View toolbarLeft = new View(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(Utils.scale(32), Utils.scale(32));
            }
        };
        toolbarLeft.setLayoutParams(new ViewGroup.LayoutParams(Utils.scale(32), Utils.scale(32)));
        mHeader.setLeftControl(toolbarLeft);
		
		createControls();
		
		// Initialize date without loading data
		setCurrentDay(Utils.getToday(), false);		
	}
	@Override
	public long getCurrentDay() {
		// Always today, independent of any day last passed to setCurrentDay.
		return Utils.getToday();
	}
	@Override
	public void setCurrentDay(long lDay) {
		setCurrentDay(lDay, true);
	}
	/**
	 * lDay never becomes the shown day: the base view and the header both get today, and lDay only
	 * reaches postSetCurrentDay, which runs after any reload.
	 */
	public void setCurrentDay(long lDay, boolean fillData) {
		super.setCurrentDay(Utils.getToday());
		mHeader.setCurrentDay(Utils.getToday());
		if (fillData)
			fillData();
		postSetCurrentDay(lDay);
	}
	@Override
	public boolean isObservedTable(String sTable) {
		// Exact, case-sensitive name matches; a null table name would throw here.
		return (sTable.equals("TableEvent") 
				|| sTable.equals("TableTask") 
                || sTable.equals("TableLookup"));
	}
	
	@Override
	public void createControls() {
		super.createControls();
		
		// Add day timeline summary
		mSummary = new DayEventSummaryView(getContext());
		// The summary is always created but joins the layout only when the preference is on, so
		// fillData can update it even while it is hidden.
		if (mPrefs.getBoolean("EventTodayShowTimeline"))
			mContentView.addView(mSummary);
		
		// Add event and task tree
		mTree = new TreeViewGroup(getContext());
		mTree.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
											   LinearLayout.LayoutParams.WRAP_CONTENT));
		mTree.setMultiselectChangeListener(this);
		mTree.setHeadersCollapsible(true);
		mContentView.addView(mTree);
		
		// Together with onCreateContextMenu below, this makes a long press on empty content show
		// the helper menu.
		mContentView.setOnCreateContextMenuListener(this);
		
		postCreateControls();
	}
	@Override
	public void addMenuItems(Menu menu) {
		int nGroupID = Menu.NONE;
		int nItemID = Menu.NONE;
		MenuItem menuItem;
		// The item IDs are literal numbers (101, 102 and 511 below), and menu selections are
		// matched against them.
		menuItem = menu.add(nGroupID, 101, nItemID, R.string.menu_new_event);
		menuItem.setIcon(android.R.drawable.ic_menu_add);
		menuItem = menu.add(nGroupID, 102, nItemID, R.string.menu_new_task);
		menuItem.setIcon(android.R.drawable.ic_menu_add);

        addShowHideCompletedMenuItems(menu);
	}
	@Override
	public void addShowHideCompletedMenuItems(Menu menu) {
		int nGroupID = Menu.NONE;
		int nItemID = Menu.NONE;

        MenuItem menuItem;
        // The title reflects the current preference: "hide" while completed items are shown,
        // "show" otherwise.
        menuItem = menu.add(nGroupID, 511, nItemID, 
                mPrefs.getBoolean("ShowCompleted") ? R.string.menu_hide_completed : R.string.menu_show_completed);
        menuItem.setIcon(R.drawable.toggle_completed_task);
    }
	
	//
	// Data
	//
	
	private Vector<BaseModel> getWithCurrentFilter() {
    	// Events for today come back already sorted and category-filtered. vItems is then passed
    	// into the task query, so the tasks end up in the same list this method returns. The
    	// overdue flag is 1 or 0, taken from a preference.
    	Vector<BaseModel> vItems = mDb.mTblEvent.getSortedList(Utils.getToday(), mCategoryFilter);
    	mDb.mTblTask.getFiltered("CommonFirstOthers", Utils.getToday(), mCategoryFilter, vItems, 
    			mPrefs.getBoolean("EventTodayShowOverdue") ? 1 : 0,
				0);
    	return vItems;
    } 
    
	@Override
	public void getToolbarButtons(Vector<View> vButtons) {
        // Adds the new-item button first, then the category filter.
        vButtons.add(mNewItem);
		vButtons.add(mCategoryFilterSelector);
	}

	@Override
	public void fillData() {
		super.fillData();

		mSummary.setCurrentDay(Utils.getToday(), Utils.getWorkHoursStart(mPrefs, Utils.getToday()), 
				Utils.getWorkHoursEnd(mPrefs, Utils.getToday()));
       
		mDataLoader.checkCompletion();
		// Show loading status
		mHeader.showProgress(true);
        // The first Runnable only fills mItems and the second only reads it, so the tree build
        // depends on mDataLoader finishing the load before running the second.
        mDataLoader.startDataLoad(new Runnable() {
            @Override
            public void run() {
                mItems = getWithCurrentFilter();
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Save events view expanded state before it is deleted
                saveExpandedState();
                boolean bTasksExpanded = mPrefs.getBoolean("EventTodayTasksExpanded");
                boolean bEventsExpanded = mPrefs.getBoolean("EventTodayEventsExpanded");
                int clrHeader = Utils.getDateColor(Utils.getToday(), mPrefs);
                int clrText = Utils.getContrastColor(clrHeader);

                // Generate event list
                mTree.reset();
                mTree.setShowNumber(true);
                
                // Display in summary view first
                if (mSummary != null)
                	mSummary.setModels(mItems);
                
                // Display details next
                Enumeration<BaseModel> eItems = mItems.elements();
                while (eItems.hasMoreElements()) {
                	BaseModel model = eItems.nextElement();

					// Event or task?
                    if (model instanceof ModelEvent) {
                    	EventTreeItemView eventItem;
                        
						// Set up the events group only when it is first created
						boolean bNew = (mTree.getGroup(GROUP_EVENTS) == null);
                        // The sort keys depend on "CommonFirstOthers". With "0", events get "0"
                        // and tasks get "1". Otherwise events get "9" and tasks "8", which
                        // reverses their relative order.
                        ItemGroup newGroup = mTree.getOrAddGroup(R.string.label_events, 1,
                                GROUP_EVENTS, (mPrefs.getString("CommonFirstOthers").equals("0") ? "0" : "9"));
                            if (bNew) {
                            newGroup.setExpanded(bEventsExpanded);
                            ((TreeViewGroup.DefaultHeaderView) newGroup.getHeaderView()).colorize(clrHeader, clrText);
                            addHeaderContextMenu(newGroup);
                        }

						// Add view to a list
                        eventItem = new EventTreeItemView(mTree, (ModelEvent) model, Utils.getToday(),
                            false, mPrefs, mDb, mFontSizeKey, true);
                        TreeItem item = new TreeItem(getContext(), eventItem);
                        newGroup.getItems().add(item);
						
                    } else if (model instanceof ModelTask) {
                    	TaskTreeItemView taskItem;

						// Add tasks to a separate group
                        ItemGroup newGroup = mTree.getOrAddGroup(R.string.label_tasks, 1,
                                GROUP_TASKS, mPrefs.getString("CommonFirstOthers").equals("0") ? "1" : "8");
                        newGroup.setExpanded(bTasksExpanded);
                        ((TreeViewGroup.DefaultHeaderView) newGroup.getHeaderView()).colorize(clrHeader, clrText);
                        addHeaderContextMenu(newGroup);

						// Add view to a list
						taskItem = new TaskTreeItemView(mTree, (ModelTask) model, mPrefs, 
								mDb, mFontSizeKey, true);
						TreeItem item = new TreeItem(getContext(), taskItem);
						newGroup.getItems().add(item);
                    }
                }
                
                // Applies all groups and items added since reset in one step.
                mTree.commit();
                
                // Hide loading status
                mHeader.showProgress(false);
            }
        });
	}
	
	//
	// UI Utils
	//
	
	public void saveExpandedState() {
		// A group exists only if items of its kind were loaded, so on a day without events or
		// tasks the saved preference stays as it was.
		ItemGroup eventsGroup = mTree.getGroup(GROUP_EVENTS);
		if (eventsGroup != null)
			mPrefs.setBoolean("EventTodayEventsExpanded", eventsGroup.isExpanded());
		ItemGroup tasksGroup = mTree.getGroup(GROUP_TASKS);
		if (tasksGroup != null)
			mPrefs.setBoolean("EventTodayTasksExpanded", tasksGroup.isExpanded());
	}
	
	/**
	 * Both group headers get the same menu, labelled and configured with today's date.
	 */
	public void addHeaderContextMenu(ItemGroup group) {
		((DefaultHeaderView)group.getHeaderView()).setOnCreateContextMenuListener(
          new OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                Context context = v.getContext(); 
                ActionMenu.createGroupHeaderContextMenu(context, menu, Utils.dateToWeekDayYearStr(Utils.getToday()), 
                        Utils.getToday(), true, true, new ActionMenu.ModelDateConfigurator(Utils.getToday()));
            }
          });
	}
    
    // 
    // BaseMainView
    //
	
	@Override
	public int getOrientation() {
		return mPrefs.getOrientation("OrientationToday");
	}
	
	@Override
	public boolean supportsToggle() {
		return false;
	}

	//
	// OnSegmentClickListener
	//
	
    public void segmentClicked(GradientSegmentButton view, int segment) {
        // Segment 0 (the new_task icon) creates a task dated today, and segment 1 creates an
        // event. Other segment numbers do nothing. The context is cast to MainActivity to get its
        // database.
        if (view == mNewItem) {
            switch (segment) {
                case 0: ActionTask.newTask(getContext(),((MainActivity)getContext()).getDb(), Utils.getToday()); break;
                case 1: ActionEvent.newEvent(getContext(),((MainActivity)getContext()).getDb()); break;
            }
        }
    }
    
    public void onCreateSegmentContextMenu(GradientSegmentButton view,
            int segment, ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        // no context menu
    }

	//
	// View
	//
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// Only fills a menu that nothing else has populated, so a long press on a child item keeps
		// its own menu.
		if (v == mContentView && menu.size() == 0)
			ActionMenu.createHelperContextMenu(getContext(), menu);
	}
	
}
