/*
 * Shows a multi-day agenda as a tree with one group per day, each group listing that day's events
 * and, if enabled, its tasks. The constructor builds the controls and sets the day without loading
 * anything. setCurrentDay(long) and fillData trigger a load. fillData computes the days in the
 * data loader's first runnable (the background load, per its comment) and builds the tree in the
 * second, with mItems handing the result from one to the other. The static getWithCurrentFilter
 * walks EventAgendaDays days forward from the current day, and navigation can jump by that whole
 * span.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.controls.DayEventSummaryView;
import net.ixsaza.pocketinformant.controls.GradientSegmentButton;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.model.EventTreeItemView;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class MainViewEventAgenda extends BaseMainViewEvent
	implements View.OnCreateContextMenuListener, GradientSegmentButton.OnSegmentClickListener {
	/**
	 * Written by the load runnable in fillData and read by the tree-building runnable; cleanup
	 * replaces it with an empty vector.
	 */
	Vector<DayInfo> mItems;
	long mCurrentDay;
	
	TreeViewGroup mTree;
	
	public MainViewEventAgenda(Context ctx, MainDbInterface db,
			long currentDay) {
		super(ctx, db, "FontAgenda", !Utils.isTabletSetting());
		setMultiselectEnabled(true);
		
		mHeader.setShowYear(true);
		mHeader.setShowWeekNumber(mPrefs.getBoolean("EventAgendaShowWeekNumber"));

		createControls();
		
		// Passing false skips loading here; data is loaded by a later setCurrentDay(long) or
		// fillData call.
		setCurrentDay(currentDay, false);
	}

	@Override
	public int getViewIndex() {
		return VIEW_INDEX_AGENDA;
	}

    @Override
	public void createControls() {
    	super.createControls();
    
    	mTree = new TreeViewGroup(getContext());
		mTree.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// This view is registered as the tree's multiselect listener, so selection changes in the
		// tree reach it.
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
		// The base class is updated first, then the field that getCurrentDay returns, then the
		// header.
		super.setCurrentDay(lDay);
		
    	mCurrentDay = lDay;
    	
    	mHeader.setCurrentDay(mCurrentDay);
    	
    	if(fillData)
    		fillData();
    	
    	postSetCurrentDay(lDay);
    }
	
	@Override
	public long getDateTo() {
		// The range includes the current day, hence the minus one; with EventAgendaDays "7" and
		// current day D this returns D plus 6 days.
		return Utils.addDays(getCurrentDay(), Utils.strToInt(mPrefs.getString("EventAgendaDays")) - 1);
	}
	
	@Override
	public void fillData() {
		super.fillData();
		
		mDataLoader.checkCompletion();
		mHeader.showProgress(true);
		
		// Loads data in the background, then builds the tree from it
		mDataLoader.startDataLoad(new Runnable() {
			@Override
			public void run() {
				// Runs in the first runnable; the second runnable reads mItems, so it must be
				// assigned before the tree is rebuilt.
				mItems = getWithCurrentFilter();
			}
		}, new Runnable() {
			@Override
			public void run() {
				// The tree is cleared first, so each load rebuilds every group rather than adding
				// to old ones.
				mTree.reset();
				for(final DayInfo dayInfo : mItems) {
					// Each DayInfo becomes one group, with its label as the title and its date
					// both as the date and, as text, the group id.
					TreeViewGroup.ItemGroup group = mTree.getOrAddGroup(dayInfo.mLabel, dayInfo.mDate, "" + dayInfo.mDate);
					
					((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						@Override
						public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
							ActionMenu.createGroupHeaderContextMenu(v.getContext(), menu,
									Utils.dateToWeekDayStr(dayInfo.mDate), dayInfo.mDate,
									true, true,
									new ActionMenu.ModelDateConfigurator(dayInfo.mDate));
						}
					});
					
					// Colour, scaling and the timeline are only applied when the header is the
					// default header type.
					if(group.getHeaderView() instanceof TreeViewGroup.DefaultHeaderView) {
						((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).colorize(dayInfo.mColor, dayInfo.mTextColor);
						((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setScale(mPrefs.getFontSizeMultiplierByKey(mFontSizeKey) / 1.1f);
						
						if(mPrefs.getBoolean("EventAgendaShowTimeline")) {
							DayEventSummaryView timeLine = new DayEventSummaryView(getContext());
							timeLine.setCurrentDay(dayInfo.mDate, Utils.getWorkHoursStart(mPrefs, dayInfo.mDate),
									Utils.getWorkHoursEnd(mPrefs, dayInfo.mDate));
							timeLine.setModels(dayInfo.mItems);
							((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setExtraView(timeLine);
						}
					}
					
					// Only ModelEvent and ModelTask entries produce tree items; models of any
					// other type are skipped.
					for(Enumeration<BaseModel> e = dayInfo.mItems.elements(); e.hasMoreElements();) {
						final BaseModel model = e.nextElement();
						if(model instanceof ModelEvent) {
							// The group's date is passed rather than mCurrentDay, so each event is
							// drawn for the day it is listed under.
							EventTreeItemView treeItemView = new EventTreeItemView(mTree,
								((ModelEvent)model), dayInfo.mDate, false,
								mPrefs, mDb, mFontSizeKey, true);
						
							TreeViewGroup.TreeItem treeItem = new TreeViewGroup.TreeItem(
								MainViewEventAgenda.this.getContext(), treeItemView);
							group.getItems().add(treeItem);
						} else if (model instanceof ModelTask) {
							TaskTreeItemView treeItemView = new TaskTreeItemView(mTree,
								((ModelTask)model), mPrefs, mDb,
								mFontSizeKey, true);
						
							TreeViewGroup.TreeItem treeItem = new TreeViewGroup.TreeItem(
								MainViewEventAgenda.this.getContext(), treeItemView);
							group.getItems().add(treeItem);
						}
					}
				}
				
				// Commit only after all groups are filled, so the tree takes in the whole rebuilt
				// set at once.
				mTree.commit();
				
				mHeader.showProgress(false);
			}
		});
	}

	@Override
	public void cleanup() {
		// Reset followed by commit, the same pairing fillData uses, so the emptied tree is
		// actually applied.
		mItems = new Vector<DayInfo>();
		mTree.reset();
		mTree.commit();
	}
	
	@Override
	public boolean supportsToggle() {
		return false;
	}

	@Override
	public int getOrientation() {
		return mPrefs.getOrientation("OrientationAgenda");
	}
	
	@Override
	public void onNavigate(int button) {
		// A setting of "0" keeps the base class's stepping; any other value makes previous and
		// next move by the whole agenda span.
		if(mPrefs.getString("EventAgendaScrollBy").equals("0"))
			super.onNavigate(button);
		else {
			MainActivity parent = (MainActivity)getContext();
			// The start day is read from the hosting activity rather than from mCurrentDay, so the
			// context must be a MainActivity.
			long curDay = parent.getCurrentDay();
			
			int totalDays = Utils.strToInt(mPrefs.getString("EventAgendaDays"));
			switch(button) {
				case NAV_PREV:
					// With EventAgendaDays "7", NAV_PREV moves 7 days back and NAV_NEXT 7 days
					// forward; setCurrentDay(long) then reloads the data.
					setCurrentDay(Utils.addDays(curDay, -totalDays));
					break;
				case NAV_NEXT:
					setCurrentDay(Utils.addDays(curDay, totalDays));
					break;
				default:
					super.onNavigate(button);
					break;
			}
		}
	}
	
	private Vector<DayInfo> getWithCurrentFilter() {
		return getWithCurrentFilter(mPrefs, mDb, mCurrentDay, Utils.strToInt(mPrefs.getString("EventAgendaDays")),
				mCategoryFilter);
	}
	
	public static Vector<DayInfo> getWithCurrentFilter(AppPreferences prefs, MainDbInterface db, long currentDay,
			int totalDays, BaseMainView.CategoryFilterInfo categoryFilter) {
		Vector<DayInfo> vDays = new Vector<DayInfo>();
		long lCurDay = currentDay;
		// The loop checks for interruption on each day and returns the days collected so far if
		// the loading thread is interrupted.
		for(int i=0; i<totalDays && !Thread.currentThread().isInterrupted(); i++) {
			Vector<BaseModel> vItems = db.mTblEvent.getSortedList(lCurDay, categoryFilter);
			// The task query receives the same vItems vector as the events, together with the
			// agenda's overdue and undated preference keys.
			if(prefs.getBoolean("EventAgendaShowTasks"))
				db.mTblTask.getFiltered("CommonFirstOthers", lCurDay, categoryFilter,
					vItems, "EventAgendaShowOverdueTasks", "EventAgendaShowUndatedTasks");
			
			// Days with no items are dropped unless EventAgendaShowEmpty is set, so the result can
			// hold fewer than totalDays entries and can skip dates.
			if(vItems.size() > 0 || prefs.getBoolean("EventAgendaShowEmpty")) {
				DayInfo day = new DayInfo(prefs, lCurDay);
				day.mItems.addAll(vItems);
				vDays.add(day);
			}
			lCurDay = Utils.addDays(lCurDay, 1);
		}
		
		return vDays;
	}
	
	@Override
	public void addMenuItems(Menu menu) {
		// Ids 101 and 102 are the new event and new task items; the completed toggle uses 511.
		menu.add(Menu.NONE, 101, Menu.NONE, R.string.menu_new_event)
			.setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, 102, Menu.NONE, R.string.menu_new_task)
			.setIcon(android.R.drawable.ic_menu_add);
		
		addShowHideCompletedMenuItems(menu);
	}

	@Override
	public void addShowHideCompletedMenuItems(Menu menu) {
		// The toggle appears only when tasks are part of the agenda; its title shows the action
		// opposite to the current ShowCompleted value.
		if(mPrefs.getBoolean("EventAgendaShowTasks")) {
			MenuItem miShowHide;
			miShowHide = menu.add(Menu.NONE,
					511, Menu.NONE,
					mPrefs.getBoolean("ShowCompleted") ? R.string.menu_hide_completed : R.string.menu_show_completed);
			miShowHide.setIcon(R.drawable.toggle_completed_task);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only when nothing else has been added to the menu yet
		if(v == mContentView && menu.size() == 0)
			ActionMenu.createHelperContextMenu(getContext(), menu);
	}
	
	/**
	 * Holds one agenda day: its date, header label, its models in query order, and the header's
	 * background and text colours.
	 */
	public static class DayInfo {
		public long mDate;
		public String mLabel;
		public Vector<BaseModel> mItems;
		
		int mColor, mTextColor;
	    
	    public DayInfo(AppPreferences prefs, long lDate) {
	        mDate = lDate;
	        mLabel = Utils.dateToWeekDayStr(mDate);
	        
	        // When week numbers are on, the label becomes the weekday text followed by " - w" and
	        // the week number.
	        if(prefs.getBoolean("EventAgendaShowWeekNumber"))
	        	mLabel += " - w" + Utils.dateToWeekOfTheYear(mDate);
	        
	        mItems = new Vector<BaseModel>();
	        
	        mColor = Utils.getDateColor(mDate, prefs);
	        // The text colour is derived from the day colour so the header label contrasts with
	        // its background.
	        mTextColor = Utils.getContrastColor(mColor);
	    }
	    
	    public long getDate() {
	    	return mDate;
	    }
	}
}
