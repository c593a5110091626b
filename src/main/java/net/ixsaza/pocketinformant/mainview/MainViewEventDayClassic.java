/*
 * Shows one day of the calendar as an optional timeline summary at the top, then a list of all-day
 * items, then a scrollable grid of timed events. setCurrentDay stores the day, updates the header
 * and usually calls fillData. fillData clears the child views and starts a two-step load through
 * mDataLoader. The first step splits the items and builds a new ClassicDayView. The second step
 * hands the views to the inner DayViewClassicLayout, which stacks them and applies the preferred
 * initial scroll once after each swap. The constructor must call createControls before
 * setCurrentDay, because fillData reaches mLayout.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ClassicDayView;
import net.ixsaza.pocketinformant.controls.DayEventSummaryView;
import net.ixsaza.pocketinformant.controls.EventListView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;

public class MainViewEventDayClassic extends BaseMainViewDay implements View.OnTouchListener
{
	long				mCurrentDay;
	EventListView		mAllDayView;
	ClassicDayView		mDayView;
	DayViewClassicLayout mLayout;
	boolean				mIsHelper;
	Vector<BaseModel>	mItems;
	
    /**
     * isHelper hides tasks in getWithCurrentFilter and, on tablets, turns off fling. Passing
     * fillData=false means construction does not start a data load.
     */
    public MainViewEventDayClassic(Context context, MainDbInterface db, long lDay, boolean isHelper)
    {
    	super(context, db, "FontDay", !Utils.isTabletSetting());
    	mIsHelper = isHelper;
    	mHeader.setShowYear(true);
    	// Fling stays on unless the view is a helper and the tablet setting is on.
    	mFlingEnabled = !isHelper || !Utils.isTabletSetting();
    	createControls();
    	setCurrentDay(lDay, false);
    }
    
    @Override
    public long getCurrentDay() {
    	return mCurrentDay;
    }

    @Override
    public void setCurrentDay(long lDay) {
    	setCurrentDay(lDay, true);
    }

    /**
     * dayChanged is taken before mCurrentDay is overwritten. It tells fillData whether to empty
     * the views first, so re-setting the same day keeps the old items visible until the load
     * finishes.
     */
    public void setCurrentDay(long lDay, boolean fillData) {
    	super.setCurrentDay(lDay);
    	boolean dayChanged = mCurrentDay != lDay;
    	
    	mCurrentDay = lDay;
    	mHeader.setCurrentDay(mCurrentDay);
    	
    	if (fillData) fillData(dayChanged);
    	postSetCurrentDay(lDay);
    }
    
    @Override
    public void applySettings(BaseMainView view) {
    	super.applySettings(view);

    	if (view instanceof MainViewEventDayClassic) {
    		// Copies the scroll offset of another instance of this view, so the visible hour range
    		// is kept when one replaces the other.
    		int scrollPosX = ((MainViewEventDayClassic)view).mLayout.mDayParent.getScrollX();
    		int scrollPosY = ((MainViewEventDayClassic)view).mLayout.mDayParent.getScrollY();
    		mLayout.mDayParent.scrollTo(scrollPosX, scrollPosY);
    	}
    }

	@Override
	public void createControls() {
		super.createControls();

		mLayout = new DayViewClassicLayout(getContext());
    	mContentView.addView(mLayout);
    	
    	postCreateControls();
	}
    
    @Override
    public void fillData() {
    	fillData(true);
    }

    /**
     * With clear, the all-day list and the day grid are emptied at once. mAllDayView is created
     * here on the first call because the loader's first step calls init on it. mDayView only
     * exists after a load, because each load replaces it.
     */
    public void fillData(boolean clear) {
    	super.fillData();
    	
    	mLayout.getSummaryView().setCurrentDay(mCurrentDay, Utils.getWorkHoursStart(mPrefs, mCurrentDay), Utils.getWorkHoursEnd(mPrefs, mCurrentDay));
		// The timeline shows no events until the second load step supplies them.
		mLayout.getSummaryView().setEvents(null);
		if (clear) {
	    	if (mAllDayView != null) {
	    		mAllDayView.init(mCurrentDay, new Vector<BaseModel>());
	    	} else {
	    		mAllDayView = new EventListView(getContext(), this, mDb, mCurrentDay, new Vector<BaseModel>(), "FontDay");
	    	}
	    	if (mDayView != null) {
	    		mDayView.init(mCurrentDay, new Vector<ModelEvent>());
	    	}
		}
    	
    	mDataLoader.checkCompletion();
    	mHeader.showProgress(true);
    	mDataLoader.startDataLoad(new Runnable() {
        	public void run() {
        		// The loaded list is kept in mItems. Events and tasks share one vector, see
        		// getWithCurrentFilter.
        		mItems = getWithCurrentFilter();

        		Vector<BaseModel> allDayItems = new Vector<BaseModel>();
        		Vector<ModelEvent> regularItems = new Vector<ModelEvent>();
        		Enumeration<BaseModel> e = mItems.elements();
        		while (e.hasMoreElements()) {
        			BaseModel model = e.nextElement();
        			// Events are split by getAllDay. Tasks always go to the all-day list. Any
        			// other model type is dropped.
        			if (model instanceof ModelEvent) {
        				ModelEvent event = (ModelEvent)model;
        				if (event.getAllDay()) {
        					allDayItems.add(event);
        				} else {
        					regularItems.add(event);
        				}
        			} else if (model instanceof ModelTask) {
        				allDayItems.add(model);
        			}
        		}
        		mAllDayView.init(mCurrentDay, allDayItems);
        		// A fresh grid is built on every load, and setViews swaps it into the scroll view.
        		mDayView = new ClassicDayView(getContext(), mDb, mCurrentDay, regularItems, true);
        	}
        }, new Runnable() {
        	public void run() {
        		// This step reads the mDayView built in the first step, so the two must run in
        		// this order.
        		mLayout.getSummaryView().setEvents(mDayView.getItems());
        		mLayout.setViews(mAllDayView, mDayView);
        		mHeader.showProgress(false);
        	}
        });
    }
    
    /**
     * Events for the day and the category filter are loaded first. When EventDayShowTasks is on
     * and this is not a helper view, getFiltered appends tasks into the same vector. It is passed
     * the preference keys that control overdue and undated tasks.
     */
    private Vector<BaseModel> getWithCurrentFilter() {
    	Vector<BaseModel> vItems;
    		
    	vItems = mDb.mTblEvent.getSortedList(mCurrentDay, mCategoryFilter);
    	if (mPrefs.getBoolean("EventDayShowTasks") && !mIsHelper) {
        	mDb.mTblTask.getFiltered("CommonFirstAllDay", mCurrentDay, mCategoryFilter, vItems, "EventDayShowOverdueTasks", "EventDayShowUndatedTasks");
        }
    	
    	return vItems;
    }
    
    /**
     * Asks the grid to lay out again. It does nothing before the first load has created mDayView.
     */
    public void updateTime() {
    	if (mDayView != null) {
    		mDayView.requestLayout();
    	}
    }
    
    /**
     * Items 101 and 102 create a new event and a new task. Their ids are matched elsewhere.
     */
    public void addMenuItems(Menu menu) {
    	menu.add(0, 101, 0, R.string.menu_new_event).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, 102, 0, R.string.menu_new_task).setIcon(android.R.drawable.ic_menu_add);

		addShowHideCompletedMenuItems(menu);
    }
    
    /**
     * Registered on the day grid in setViews, so touches over the grid reach this view's own touch
     * handling.
     */
    public boolean onTouch(View v, MotionEvent event) {
    	return onTouchEvent(event);
    }
    
    private class DayViewClassicLayout extends ViewGroup
    {
    	/**
    	 * justAdded is set by setViews and cleared by the next onLayout, so the preferred scroll
    	 * is applied once for each new grid.
    	 */
    	boolean justAdded;
    	EventListView 	mAllDayView;
    	ClassicDayView 	mDayView;
    	ScrollView		mDayParent;
    	DayEventSummaryView	mSummary;
    	View			mBottomBorder;
    	
    	public DayViewClassicLayout(Context ctx) {
    		super(ctx);
    		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    		setBackgroundColor(0);

    		mSummary = new DayEventSummaryView(ctx);
    		// The summary is always created, so getSummaryView never returns null, but it is only
    		// added as a child on phones with EventDayShowTimeline on.
    		if (!Utils.isTabletSetting() && mPrefs.getBoolean("EventDayShowTimeline")) addView(mSummary);
    		
    		mBottomBorder = BaseMainViewWeek.getBorderStatic(getContext());
    		addView(mBottomBorder);
    		
    		mDayParent = new ScrollView(ctx);
			addView(mDayParent);
    	}
    	
    	/**
    	 * The previous views are removed first. mAllDayView is usually the same object
    	 * re-initialised, so it is removed and re-added. Index 1 places it after the summary or
    	 * the border in child order, but onLayout sets the actual positions.
    	 */
    	public void setViews(EventListView allDayView, ClassicDayView dayView) {
    		if (mAllDayView != null) removeView(mAllDayView);
    		if (mDayView != null) mDayParent.removeView(mDayView);
    		mAllDayView = allDayView;
    		mDayView = dayView;
    		mDayView.setOnTouchListener(MainViewEventDayClassic.this);
    		mDayParent.addView(mDayView);

        	justAdded = true;
    		
    		addView(mAllDayView, 1);
    	}

		public DayEventSummaryView getSummaryView() {
			return mSummary;
		}

		/**
		 * Summary and all-day list each get at most a quarter of the height, and the scroll view
		 * takes the rest. Example: height 800, summary 150, all-day list 120 and a 1px border
		 * leave 529 for the scroll view.
		 */
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    		int width = MeasureSpec.getSize(widthMeasureSpec);
    		int height = MeasureSpec.getSize(heightMeasureSpec);

    		int h = height;
    		
    		if (!Utils.isTabletSetting() && mPrefs.getBoolean("EventDayShowTimeline") && mSummary != null) {
        		measureChild(mSummary, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height / 4, MeasureSpec.AT_MOST));
        		h -= mSummary.getMeasuredHeight();
    		}

    		
    		if (mAllDayView != null) {
        		measureChild(mAllDayView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height / 4, MeasureSpec.AT_MOST));
        		h -= mAllDayView.getMeasuredHeight();

        		// The border is only measured and counted when the all-day list has some height.
        		// onLayout uses the same test.
        		if (mAllDayView.getMeasuredHeight() > 0) {
        			mBottomBorder.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));
        			h -= 1;
        		}
        	}
    		
    		mDayParent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

    		setMeasuredDimension(width, height);
    	}
    	
    	protected void onLayout(boolean changed, int l, int t, int r, int b) {
    		int x = 0;
    		int y = 0;
    		
    		// Children are placed top to bottom in the same order and with the same conditions as
    		// in onMeasure, so y matches the heights subtracted there.
    		if (!Utils.isTabletSetting() && mPrefs.getBoolean("EventDayShowTimeline")) {
    			mSummary.layout(x, y, x + mSummary.getMeasuredWidth(), y + mSummary.getMeasuredHeight());
    			y += mSummary.getMeasuredHeight();
    		}
    		
    		if (mAllDayView != null) {
    			mAllDayView.layout(x, y, x + mAllDayView.getMeasuredWidth(), y + mAllDayView.getMeasuredHeight());
    			y += mAllDayView.getMeasuredHeight();
    			
    			if (mAllDayView.getMeasuredHeight() > 0) {
	    			mBottomBorder.layout(x, y, x + mBottomBorder.getMeasuredWidth(), y + mBottomBorder.getMeasuredHeight());
	    			y += 1;
    			}
    		}
    			
    		mDayParent.layout(x, y, x + mDayParent.getMeasuredWidth(), y + mDayParent.getMeasuredHeight());
    		
    		// Apply the preferred initial scroll position, but only when the view hasn't been scrolled yet
    		if (justAdded) {
	    		if (mDayParent.getScrollY() == 0) {
	    			String scrollTo = mPrefs.getString("EventDayScrollTo");
	    			// "0" scrolls to the first work hour and "1" to the current time. Any other
	    			// value leaves the grid at the top.
	    			if (scrollTo.equals("0")) {
	    				mDayParent.scrollTo(0, mDayView.getFirstWorkhourOffset());
	    			} else if (scrollTo.equals("1")) {
	    				mDayParent.scrollTo(0, mDayView.getCurrentTimeOffset());
	    			}
	    		}
		        justAdded = false;
    		}
    	}
    }
}
