/*
 * Shows one day's events, plus tasks when hosted in month or week mode with the matching
 * preference on, as the default group of a TreeViewGroup. That group can be headed by the
 * ScreenHeader label, a DayEventSummaryView, or both. setCurrentDay stores the day, updates the
 * header and calls fillData. fillData hands getWithCurrentFilter to the DataLoader as a load step
 * and rebuilds the tree from mItems in the second runnable. cleanup rebuilds the same tree from an
 * empty list. Context menus for the view and its header come from ActionMenu.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.DataLoader;
import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.controls.model.EventSmallTreeItemView;
import net.ixsaza.pocketinformant.controls.model.TaskSmallTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class DayView extends LinearLayout implements View.OnCreateContextMenuListener {

	public ScreenHeader mHeader;
	long mDay;
	/**
	 * Assigned only by cleanup or by a finished load, so getItemCount needs one of them to have
	 * run first.
	 */
	Vector<BaseModel> mItems;
	MainDbInterface mDb;
	TreeViewGroup mTree;
	BaseMainView mParent;
	/**
	 * Null means no summary is shown. Once createControls sets it, each refill keeps it non-null
	 * by swapping in a fresh instance.
	 */
	DayEventSummaryView mSummary;
	AppPreferences mPrefs;
	/**
	 * Read only when fillData builds item views, so a change shows up on the next refill.
	 */
	boolean mSingleLine;
	String mFontSizeKey;
	boolean mShowHeader;
	boolean mShowSummary;
	/**
	 * Decided once, from the activity mode at construction. A host that is not MainActivity leaves
	 * tasks hidden.
	 */
	boolean mShowTasks;
	/**
	 * Shared by every refill. Its checkCompletion is called before each new load and in onClose.
	 */
	DataLoader mDayDataLoader;
	
	public DayView(Context context, BaseMainView parent, MainDbInterface db, String fontSizeKey, boolean showHeader) {
		// The shorter constructor always enables the summary.
		this(context, parent, db, fontSizeKey, showHeader, true);
	}
	
	public DayView(Context context, BaseMainView parent, MainDbInterface db, String fontSizeKey, boolean showHeader, boolean showSummary) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		mParent = parent;
		mDb = db;
		mShowHeader = showHeader;
		mShowSummary = showSummary;
		mPrefs = new AppPreferences(context, false);
		mSingleLine = false;
		mFontSizeKey = fontSizeKey;
		mShowTasks = false;
		if (context instanceof MainActivity) {
			MainActivity main = (MainActivity)context;
			// mode 2: month view, mode 1: week view
			if (main.getMode() == MainActivity.VIEW_EVENT_MONTH) {
				mShowTasks = mPrefs.getBoolean("EventMonthShowTasks");
			} else if (main.getMode() == MainActivity.VIEW_EVENT_WEEK) {
				mShowTasks = mPrefs.getBoolean("EventWeekShowTasks");
			}
		}
		mDayDataLoader = new DataLoader();
		mHeader = new ScreenHeader(context, mFontSizeKey);
		// Must come after mPrefs and mFontSizeKey are set, because createControls reads both.
		createControls();
	}
	
	public void setSingleLine(boolean singleLine) {
		mSingleLine = singleLine;
	}
	
	public void onClose() {
		mDayDataLoader.checkCompletion();
	}
	
	public void setHeaderFocusable(boolean focusable) {
		mHeader.setFocusable(focusable);
		mHeader.setClickable(focusable);
	}
	
	public void setHeaderIcon(int resourceId) {
		mHeader.setIcon(resourceId);
	}

	public void addHeaderContextMenu() {
		setHeaderFocusable(true);
		mHeader.setOnCreateContextMenuListener(this);
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Nothing is added while a fling has just happened. Otherwise the helper menu is built
		// only for this view or its header, and only if nothing else has filled the menu yet. Any
		// non-empty menu is then reported to BaseMainView.
		if (!BaseMainView.getFlingJustHappened()) {
			if (((v instanceof DayView) || (v instanceof ScreenHeader))) {
				if (menu.size() == 0) {
					ActionMenu.createHelperContextMenu(this.getContext(), menu, mDay);
				}
			}
			if (menu.size() > 0) {
				BaseMainView.setContextMenuShown();
			}
		}
	}
		
	public long getCurrentDay() {
		return mDay;
	}
	
	public ScreenHeader getHeader() {
		return mHeader;
	}
	
	public void setCurrentDay(long day, Runnable onFinish) {
		mDay = day;		
		// The header gets the new day before fillData runs, since the rebuild copies mHeader's
		// label and color into the group header.
		if (mShowHeader) {
			mHeader.setCurrentDay(mDay);
		}
		fillData(onFinish);
	}
	
	public void cleanup() {
		// Resets to an empty day: an empty list, a fresh summary if one is enabled, and a tree
		// holding only the header.
		mItems = new Vector<BaseModel>();
		if (mSummary != null) {
			mSummary = new DayEventSummaryView(getContext());
			mSummary.setCurrentDay(mDay, Utils.getWorkHoursStart(mPrefs, mDay), Utils.getWorkHoursEnd(mPrefs, mDay));
			mSummary.setModels(mItems);
		}

		mTree.reset();
		TreeViewGroup.ItemGroup group = mTree.getGroup(TreeViewGroup.ItemGroup.ID_DEFAULT);
		if (mShowHeader) {
			group.setDefaultHeader(mHeader.getLabel());
			((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).colorize(mHeader.getColor());
			((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setScale(mPrefs.getFontSizeMultiplierByKey(mFontSizeKey));
			if (mSummary != null) {
				((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setExtraView(mSummary);
			}
		} else if (mSummary != null) {
			group.setCustomHeader(mSummary);
		}
		mTree.commit();
	}
	
	public int getItemCount() {
		return mItems.size();
	}
	
	public void createControls() {
		// For example, key "FontWeek" with EventWeekShowTimeline false creates no summary. Any
		// other key creates one whenever mShowSummary is true.
		if (mShowSummary && (!mFontSizeKey.equals("FontWeek") || mPrefs.getBoolean("EventWeekShowTimeline"))) {
			mSummary = new DayEventSummaryView(getContext());
		}
		// createControls may run again, so the old tree is detached first and only one stays
		// attached.
		if (mTree != null) {
			removeView(mTree);
		}
		mTree = new TreeViewGroup(getContext());
		LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mTree.setLayoutParams(itemLayoutParams);
		addView(mTree);
		setOnCreateContextMenuListener(this);
	}
	
	public void fillData(final Runnable onFinish) {
		mDayDataLoader.checkCompletion();
		if (mSummary != null) {
			mSummary = new DayEventSummaryView(getContext());
			mSummary.setCurrentDay(mDay, Utils.getWorkHoursStart(mPrefs, mDay), Utils.getWorkHoursEnd(mPrefs, mDay));
			mSummary.setEvents(null);
		}		
		
		// The first runnable only fills mItems. The second reads mItems to rebuild the UI, so it
		// depends on the first having finished.
		mDayDataLoader.startDataLoad(new Runnable() {
			@Override
			public void run() {
				mItems = getWithCurrentFilter();
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (mSummary != null) {
					mSummary = new DayEventSummaryView(getContext());
					mSummary.setCurrentDay(mDay, Utils.getWorkHoursStart(mPrefs, mDay), Utils.getWorkHoursEnd(mPrefs, mDay));
					mSummary.setModels(mItems);
				}		
				
				// The tree is reset, the default group is refilled, and then commit is called; the
				// group contents are built between reset and commit.
				mTree.reset();
				TreeViewGroup.ItemGroup group = mTree.getGroup(TreeViewGroup.ItemGroup.ID_DEFAULT);
				if (mShowHeader) {
					group.setDefaultHeader(mHeader.getLabel());
					((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).colorize(mHeader.getColor());
					((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setScale(mPrefs.getFontSizeMultiplierByKey(mFontSizeKey));
					if (mSummary != null) {
						((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setExtraView(mSummary);
					}
					((TreeViewGroup.DefaultHeaderView)group.getHeaderView()).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
						
						@Override
						public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
							// mDay is read when the menu opens, not when the data loaded, so it
							// follows any later setCurrentDay.
							ActionMenu.createGroupHeaderContextMenu(v.getContext(), menu, 
									Utils.dateToWeekDayStr(mDay), 
									mDay, true, true, 
									new ActionMenu.ModelDateConfigurator(mDay));
						}
					});
				} else if (mSummary != null) {
					group.setCustomHeader(mSummary);
				}
				Enumeration<BaseModel> e = mItems.elements();
				while (e.hasMoreElements()) {
					BaseModel model = e.nextElement();
					// Events get the displayed day as well as the model, tasks get only the model,
					// and any other BaseModel subtype is skipped.
					if (model instanceof ModelEvent) {
						EventSmallTreeItemView tree = new EventSmallTreeItemView(
								mDb, mPrefs, (ModelEvent)model, mDay, mPrefs.getFontSizeMultiplierByKey(mFontSizeKey));
						tree.setSingleLine(mSingleLine);
						TreeViewGroup.TreeItem item = new TreeViewGroup.TreeItem(getContext(), tree);
						group.getItems().add(item);
					} else if (model instanceof ModelTask) {
						TaskSmallTreeItemView tree = new TaskSmallTreeItemView(
								mDb, mPrefs, (ModelTask)model, mPrefs.getFontSizeMultiplierByKey(mFontSizeKey));
						tree.setSingleLine(mSingleLine);
						TreeViewGroup.TreeItem item = new TreeViewGroup.TreeItem(getContext(), tree);
						group.getItems().add(item);
					}
				}
				mTree.commit();
				
				// The header shows the total list size, events plus any tasks.
				mHeader.setItemCount(mItems.size());
				if(onFinish != null) {
					onFinish.run();
				}
			}
		});
	}
	
	Vector<BaseModel> getWithCurrentFilter() {
		// The events come sorted for the day and the parent's category filter.
		Vector<BaseModel> vItems = mDb.mTblEvent.getSortedList(mDay, mParent.getCategoryFilter()); 
	    // The mode is read again here, so an activity that has since left month and week mode adds
	    // no tasks.
	    if (mShowTasks && getContext() instanceof MainActivity) {
	    	MainActivity main = (MainActivity)getContext();
        	if (main.getMode() == MainActivity.VIEW_EVENT_MONTH) {
		    	// vItems is passed to getFiltered along with the month view's overdue and undated
		    	// preference keys. The week branch below differs only in these keys.
		    	mDb.mTblTask.getFiltered("CommonFirstOthers", mDay, mParent.getCategoryFilter(), vItems,
		    			"EventMonthShowOverdueTasks", "EventMonthShowUndatedTasks");	    		
	    	} else if (main.getMode() == MainActivity.VIEW_EVENT_WEEK) {
		    	mDb.mTblTask.getFiltered("CommonFirstOthers", mDay, mParent.getCategoryFilter(), vItems, 
		    			"EventWeekShowOverdueTasks", "EventWeekShowUndatedTasks");				    			
	    	}
	    }

	    return vItems;
	}
}
